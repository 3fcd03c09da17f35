/*
 * Drives an AI car on top of Vehicle. update first may change maxSpeed by how far the car is from
 * the player's car. It then runs Vehicle.update and picks one behaviour: tile-map path following
 * when autoMove is set, a chase order (-11 to -14) aimed at the player's car, stepping through the
 * points of a path object, or a plain vertical drive for orders -2 and -3. The static fields
 * phase, speedBonus and the retarget settings are shared by every agent. onCollide counts hits
 * from type-1 vehicles against maxProgress, and draw shows what is left of that count as a bar.
 */
package com.ixtatec.game;

import javax.microedition.lcdui.Graphics;

/**
 * AI-controlled car that follows paths or pursues the player's car.
 */
public final class UnitAgent extends Vehicle {

	int pathIndex;
	boolean engaged;
	protected int targetId;
	public boolean autoMove;
	private int orderId;
	public boolean showingBar;
	
	public int progress;
	public int maxProgress;
	
	/**
	 * When this is 1, update makes the car slide and brake on every frame. It is set at a path end
	 * and when the car retires.
	 */
	protected int finished2;
	public boolean paused2;
	public int lifeTimer;

	/**
	 * Chooses what happens at a path end: NONE finishes, LOOP wraps to the start, 3 drops the
	 * target, and any other value turns back along the path.
	 */
	int mode;
	static final int NONE = 0;
	static final int LOOP = 1;

	static int chaseSetting;

	// 初始化追逐速度加成
	static int speedBonus = 0;
	
	// 速度调整参数
	static final int[] stepCosts = {0x80000, 0xA0000, 0xA0000, 0xA0000};
	/**
	 * Both tables are indexed by the low four bits of BattleScene.flags2 minus one, so only bit
	 * values 1 to 4 index inside them.
	 */
	static final int[] bonusScales = {80, 75, 85, 85};
	static final int[] penaltyScales = {55, 65, 60, 60};

	// 目标重选间隔配置
	static int retargetDelay;
	static int retargetJitter;
	int retargetTick;
	static int pursuitRange;
	int waitUntil;

	
	
	
	/**
	 * A side-3 car starts in LOOP mode when bit 0x80 of BattleScene.flags2 is set.
	 */
	public UnitAgent(int side, boolean rl, boolean rd, boolean ru, boolean lights, boolean damageMask) {
        super(side, rl, rd, ru, lights, damageMask);
		this.mode = NONE;
		
		if(side == 3) {
			if((BattleScene.flags2 & 0x80) != 0) {
				this.mode = LOOP;
			}
		}
		this.step = 1;
	}

	public final void reset() {
		super.reset();

	}
	
	public final void setMode(int mode) {
		this.mode = mode;
	}

	
	/**
	 * Sets target and order to -1, meaning none. For side 3 it also turns off every visual effect.
	 */
	public UnitAgent(int side) {
        this(side, true, true, true, true, true);
        
		retargetTick = -1;
		waitUntil = -1;
		
		this.finishNode = 1;
		this.orderId = -1;
		this.targetId = -1;
		
		if(side == 3) {
			this.useDust = false;
			this.useSmoke = false;
			this.useHoodSmoke = false;
			this.useSparks = false;
			this.useSkids = false;
		}
	}
	
	int nextIndex;
	int step;
	int targetX;
	int targetY;
	int loopCount;
	
	static int phase = 1;
	static int nextSpawnTick = 0;
	
	/**
	 * Moves phase through 1, 2, 3, 4 and back to 1, once per call at most, and only after 6000 ms
	 * of game time have passed. update uses phase to hold type-3 cars at path points.
	 */
	static void advancePhase() {
		if(IsoGameCanvas.getGameTime() > nextSpawnTick) {
			nextSpawnTick = IsoGameCanvas.getGameTime() + 6000;
			phase++;
			if(phase > 4) {
				phase = 1;
			}
		}
		
	}
	
	/**
	 * With target -1 no placement is tried and the result is true. Otherwise the result is what
	 * placeOnPath returns.
	 */
	public final boolean assignOrder(int order, int target, int node, boolean flag) {
		boolean result = true;
		if(target != -1 && target != -1) {
			result = placeOnPath(target, node);
		}
		this.orderId = order;
		this.targetId = target;
		this.autoMove = flag;
		return result;
	}

	public final boolean hasTarget() {
		return (this.targetId != -1 || this.orderId != -1);
	}
	
	
	public final void draw(Graphics g) {
        super.draw(g);
        
		int sx = Director.worldToScreenX(this.midX());
		int sy = Director.worldToScreenY(this.midY());

		if (showingBar && !retired) {
			int w = IsoGameCanvas.slotSprites[spriteSlot].getOriginX() / 2;
			int h = 2;
			// cur is the part of width w that is left. With w 20 and maxProgress 4: one hit gives
			// cur 15 and r 75, drawn green; three hits give cur 5 and r 25, drawn red.
			int cur = w * (maxProgress - progress) / maxProgress;
			
			int x = sx - w / 2;
			int y = sy - IsoGameCanvas.slotSprites[spriteSlot].getOriginY() / 2;
			
			g.setColor(0);
			g.fillRect(x, y, w, h);
			
			int r = 100 * cur / w;
			int color = 0x00FF00;

			if (r <= 33) {
				color = 0xFF0000;
			}
			g.setColor(color);
			g.fillRect(x, y, cur, h);
		}
	}

	public final void onCollide(Vehicle other) {
		// Only type-1 vehicles count, and only while the bar is shown. 1000 ms of invulnerability
		// after each hit keeps one contact from counting many times.
		if(other.type == 1 && this.showingBar) {
			if(!immortal) {
				progress++;
				
				if (progress >= maxProgress) {
					retired = true;
					this.finished2 = 1;
					this.assignOrder(-1, -1, 0, false);
					BattleScene.removeListener(this);
				}
				startInvulnerability(1000);
			}
		}
	}
	public final boolean placeOnPath(int pathId, int startNode) {
		int idx = Director.findObjectInCurrent(pathId);
		if(idx != -1) {
			// Clamps startNode into the path. With five points and startNode 9, the car starts at
			// point 4 and, since point 5 does not exist, heads to point 3.
			if(startNode < 0) {
				startNode = 0;
			}
			int maxIdx = Director.getPointCountInCurrent(idx) - 1;
			if(startNode > maxIdx) {
				startNode = maxIdx;
			}
			
			this.finished2 = 0;
			this.disableTrails = true;
			this.pathIndex = startNode;
			this.nextIndex = this.pathIndex + 1;
			
			if(this.nextIndex > maxIdx) {
				this.nextIndex = this.pathIndex - 1;
			}
			this.step = 1;
			
			int sx = Director.pointWorldX(idx, startNode);
			int sy = Director.pointWorldY(idx, startNode);
			
			// A one-point path leaves nextIndex at -1, and targetX and targetY keep their earlier
			// values.
			if(this.nextIndex >= 0) {
				this.targetX = Director.pointWorldX(idx, this.nextIndex);
				this.targetY = Director.pointWorldY(idx, this.nextIndex) ; 
			}
			place(sx, sy, this.targetX - sx, this.targetY - sy);
			return true;
		}
		return false;
	}
	
	
	// Signed angle between the (from - to) direction and the reversed heading.
	static int angleToTarget(int fromX, int fromY, int toX, int toY, int targetDx, int targetDy) {
		int[] direction = new int[] { fromX - toX, fromY - toY };
		FF42D.normalize(direction);

		// The result's sign picks the turn direction in driveToTarget.
		int diff = FF42D.angleDiff(FF42D.atan2(direction[0], direction[1]), FF42D.atan2(-targetDx, -targetDy));

		return diff;
	}
	/**
	 * Steers toward the target point and accelerates; returns true once the
	 * squared distance to the target is below stopDistance.
	 */
	public final boolean driveToTarget(int throttlePercent, int stopDistance) {

		int diff = angleToTarget(this.midX(), this.midY(), this.targetX, this.targetY, this.heading[0], this.heading[1]);
		
		int angle = diff;
		if (angle < 0) {
			angle = -angle;
		}
		
		// Angle differences of 7 or less leave the steering alone.
		if (angle > 7) {
			if (diff < 0) {
				this.turnLeft(throttlePercent);
			} else {
				this.turnRight(throttlePercent);
			}
		}
		this.accelerate(throttlePercent, true);
		
		
		// stopDistance is compared with a squared distance, so callers pass squared values. A
		// value of 0 or -1 never reports arrival.
		if (stopDistance > 0) {

			final int dx = this.targetX - this.midX();
			final int dy = this.targetY - this.midY();
			
			final int dist = FF42D.square(dx) + FF42D.square(dy);
			if (dist < stopDistance) {
				return true;
			}
		}
		
		return false;
	}
	
	final void aimAtPathPoint(final int pathId, final int startNode) {
		
		int idx = Director.findObjectInCurrent(pathId);
		
		// A missing path or an out-of-range node leaves the target unchanged. update relies on
		// this after a path end.
		if(idx != -1 && startNode >= 0 && startNode < Director.getPointCountInCurrent(idx)) {
			nextIndex = startNode;	
			this.targetX = Director.pointWorldX(idx, nextIndex);
			this.targetY = Director.pointWorldY(idx, nextIndex);			
		}
		
	}
	
	
	
	public final void update(int throttlePercent) {
        Vehicle player = IsoGameCanvas.gameLogic.board;
		
		// Catch-up speed for types 2 and 5. Both cars' progress use the same lapWeight, so a
		// positive lead means this car is ahead.
		boolean active = ((BattleScene.flags2 & 0x80) == 0) ? false : true;
		if(active) {
			if(type == 2 || type == 5) {
				final int[] dis = offsetTo(player);
				int dist = FF42D.square(dis[0]) + FF42D.square(dis[1]);
				
				
				// lapWeight is drawn anew on each call, but the same value is used for both cars
				// within the call.
				int lapWeight = Director.roll(FF42D.randomInt(100));
				//计算累计里程
				int ownProgress = this.node + this.lap * lapWeight;
				int playerProgress = player.node + player.lap * lapWeight;
				
				int lead = ownProgress - playerProgress;
				
				int cost = (BattleScene.flags2 & 0xf) - 1;
				int stepCost = FF42D.square(stepCosts[cost]);
				
				
				boolean ahead = lead > 0;
				// The division runs before the multiplication, so percent is 0 until dist reaches
				// stepCost, and 100 from there on. Behind with cost 0: k = 80, so maxSpeed = 1.8 ×
				// baseSpeed. Ahead: k = -55, so maxSpeed = 0.45 × baseSpeed.
				int percent = dist / stepCost * 100;
				if(percent > 100) {
					percent = 100;
				}
				int[] scales = null;
				if(ahead) {
					percent = -percent;
					scales = penaltyScales;
				} else {
					scales = bonusScales;
				}
				int k = percent * scales[cost] / 100;
				maxSpeed = baseSpeed + k * baseSpeed / 100;
			}
		}

		 super.update(throttlePercent);
		
		if(this.finished2 == 1) {
			this.forceSlide(throttlePercent);
		}
		if(this.finished2 == 1) {
			this.brake(throttlePercent);
		}
		
		// reachDistance is the usual arrival radius. Tile-map following widens it to 0x60000.
		int limit = this.reachDistance;

		if(this.autoMove) {
			boolean noPathPoint = !Director.tileMap.hasPathPoint(this.nextIndex);
			
			// targetId -2 marks tile-map following. This runs when the tile map has a point at
			// nextIndex and the player's car is not within 0x40000. The first time, it aims at the
			// index that findPathIndex returns.
			if(!noPathPoint && !isNear(player, 0x40000)) {
				if(this.targetId != -2) {
					this.targetId = -2;
					int x = Director.tileMap.findPathIndex(this);
					if(x != -1) {
						this.aimAtPathPoint(-2, x);
					}
				}
				limit = 0x60000;
				Director.tileMap.updatePathFollow(this);
			} else {
				// Going back to -1 lets the chase orders below run again once the car is near the
				// player's car.
				if(this.targetId == -2) {
					this.targetId = -1;
				}
			}
		}

		
		boolean chaseOrder = this.orderId == -11 || this.orderId == -12 || this.orderId == -13 || this.orderId == -14;
		
		
		if(this.targetId == -1 && chaseOrder) {
			// A type-4 car stops chasing and brakes in scene states 13 and 14, or once it is
			// finished.
			if(this.type == 4 && (BattleScene.state == 13  || BattleScene.state == 14 || this.finished)) {
				this.brake(throttlePercent);
			} else {
				int px = player.midX();
				int py = player.midY();
				
				int[] pdir = player.heading;
				// When the player's car is slower than 500, every order just drives at the
				// player's centre (the "跟随" branch below).
				boolean nearStopped = player.speed < 500;
				boolean spawnPatrol = true;
				
				boolean patrolGroup = false;
				if(this.type == 4) {
					patrolGroup = true;
				}
				if(!nearStopped) {
					// Order -14 follows the player's car directly. Once this car is off screen and
					// more than 0x50000 away, it drops the order, unregisters, and lowers
					// focusMark.
					if(this.type == 4 && this.orderId == -14) {
						this.targetX = px;
						this.targetY = py;
						this.driveToTarget(throttlePercent, -1);
						
						setLeader(player, 50);
						
						if(!isOnScreen()) {
							final int[] dis = this.offsetTo(player);
							if(FF42D.square(dis[0]) + FF42D.square(dis[1]) > FF42D.square(0x50000)) {
								this.assignOrder(-1, -1, 0, false);
								BattleScene.removeListener(this);
								IsoGameCanvas.gameLogic.focusMark--;
								setLeader(null, 100);
							}
						}
					} else {
						if(this.orderId == -11) {
							//等待
							if ((waitUntil == -1 || IsoGameCanvas.getGameTime() >= waitUntil)) {
								if (!hitPlayer) {
									this.targetX = player.position[0];
									this.targetY = player.position[1];
									this.driveToTarget(throttlePercent, -1);
								} else {
									waitUntil = IsoGameCanvas.getGameTime() + 1000;
								}	
							} else {
								this.forceSlide(throttlePercent);
							}
						}
						if(this.orderId == -12)
						{
							int d = 65536;
							
							// Headings are scaled by 256, so d × pdir / 256 is one unit of
							// distance along the heading. When the car is close and ahead, it aims
							// one unit in front of the player's car; otherwise it aims one unit to
							// the side.
							boolean inFar = this.driveToTarget(throttlePercent, d * 3 / 2);
							if(inFar && this.isAheadOf(player)) {
								this.targetX = px + d * pdir[0] / 256;
								this.targetY = py + d * pdir[1] / 256;
								
								setLeader(player, 100);
							} else {
								this.targetX = px + d * pdir[1] / 256;
								this.targetY = py - d * pdir[0] / 256;
								
								setLeader(null, 100);
							}
						}
						if(this.orderId == -13) {
							int x;
							int d = 65536;
							// Order -13 always aims three units ahead of the player's car in y. It
							// aims two units to this car's side in x, or halfway between the two
							// cars once engaged.
							int a = py + d * pdir[1] * 3 / 256;
							boolean ahead = !this.isAheadOf(player);
							
							int b = py + d * pdir[1] * 2 / 256;
							boolean inFront = !ahead && this.isInFront(px, b, player.heading);
							if(!inFront && (ahead || !this.engaged)) {
								this.engaged = false;
								x = (midX() - px) < 0 ? -1 : 1;
								x = px + d * 2 * x;
								
								setLeader(null, 100);
							} 
							else {
								this.engaged = true;
								x = (px + this.midX()) / 2;
								
								setLeader(player, 100);
							}
							this.targetX = x;
							this.targetY = a;
							this.driveToTarget(throttlePercent, -1);
						}
						
						if(patrolGroup) {
                            // A type-4 car outside pursuitRange checks at most once per
                            // retargetDelay ms. If its heading differs by less than 0x20 and it is
                            // not ahead, it gains speedBonus.
                            spawnPatrol = isNear(IsoGameCanvas.gameLogic.board, pursuitRange);
							if(!spawnPatrol) {
								boolean timeOk = false;
								
								if(IsoGameCanvas.getGameTime() - retargetTick > retargetDelay) {
									timeOk = true;
									retargetTick = IsoGameCanvas.getGameTime() + retargetJitter;
								}
								if(timeOk) {
									int d = this.angleToTarget(this.midX(), this.midY(), player.midX(), player.midY(), this.heading[0], this.heading[1]);
									boolean samAngle = Math.abs(d) < 0x20;
									if(samAngle) {
										boolean notBefore = !this.isAheadOf(player);
										if(notBefore) {
											this.maxSpeed = this.baseSpeed + speedBonus;
										}
									}
								}
							}
                        }
					}
				} else {
					//跟随
					this.targetX = px;
					this.targetY = py;
					this.driveToTarget(throttlePercent, -1);
					setLeader(null, 100);
				}
				if(patrolGroup && retargetTick != -1) {
					if (spawnPatrol || IsoGameCanvas.getGameTime() > retargetTick) {
						this.maxSpeed = this.baseSpeed;
					}
				}
				if(this.type == 4) {
					updateSmoke(true);
				}
			}
		}
		if(this.targetId != -1) {
			boolean go = true;
			
			if(this.type == 3) {
				int v = this.pathIndex;
				int index = Director.tileMap.findObjectByType(this.targetId);
				
				int flags;
				boolean hide = false;
				if(index != -1) {
					flags = Director.tileMap.getRecordFlags(index, v);

					if (flags != 0) {
						// A type-3 car brakes at a path point whose record flag bit matches the
						// current phase, so each flag bit holds it during one of the four phases.
						hide |= ((flags & 1) != 0 && phase == 1);
						hide |= ((flags & 2) != 0 && phase == 2);
						hide |= ((flags & 4) != 0 && phase == 3);
						hide |= ((flags & 8) != 0 && phase == 4);
					}
				}
				if(hide) {
					go = false;
					this.brake(throttlePercent);
				}
			}
			if(go) {
				int targetPathId = this.targetId;
				int pathIndex = Director.findObjectInCurrent(targetPathId);
				// On arrival, pathIndex moves to the point just reached and the next point is that
				// index plus step.
				if(pathIndex != -1 && this.driveToTarget(throttlePercent, limit)) {
					this.pathIndex = nextIndex;
					int next = this.pathIndex + step;
					if(next >= 0) {
						if(next >= Director.getPointCountInCurrent(pathIndex)) {
							// Past the last point: LOOP with lapCount -1 wraps to point 0 without
							// end. Other modes turn back: with five points, next becomes 3 and
							// step becomes -1.
							switch(this.mode) {
							case NONE:
								this.finished2 = 1;
								break;
							case LOOP:
							{
								if(this.lapCount == -1) {
									next = 0;
								} else {
									this.loopCount++;
									if(this.loopCount == this.lapCount) {
										this.finished2 = 1;
									} else {
										next = 0;
									}
								}
								break;
							}
							case 3:
								this.targetId = -1;
								break;
							default:
								this.step = -1;
								next = Director.getPointCountInCurrent(pathIndex) - 2;
								break;
							}
						}
					} else {
						// Before the first point, which only happens with step -1: LOOP jumps to
						// the last point and lowers loopCount. The default case turns forward to
						// point 1.
						switch(this.mode) {
						case NONE:
							this.finished2 = 1;
							break;
						case LOOP:
						{
							next = Director.getPointCountInCurrent(pathIndex) - 1;
							if(this.lapCount != -1) {
								this.loopCount--;
							}
							break;
						}
						case 3:
							this.targetId = -1;
							break;
						default:
							next = 1;
							this.step = 1;
							break;
						}
					}
					this.aimAtPathPoint(targetPathId, next);
					return;
				}
			}
		}		
		else {
			int nextY;
			// With no target, orders -2 and -3 drive toward the current target and then move
			// targetY 0x30000 down or up from the car. Any other order does nothing.
			switch(this.orderId) {
			case -2:
				this.driveToTarget(throttlePercent, -1);
				nextY = this.midY() + 0x30000;
				break;
			case -3:
				this.driveToTarget(throttlePercent, -1);
				nextY = this.midY() - 0x30000;
				break;
			default:
				return;
			}
			this.targetY = nextY;
		}
	}

}
