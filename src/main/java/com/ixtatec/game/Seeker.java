/*
 * Drives a computer vehicle either along a path object of the current level, point by point, or,
 * when it has no path, relative to the player vehicle held in MainGameCanvas.menuScreen.board.
 * switchPath sets pathId and mode together and puts the vehicle on its start point; update runs
 * every frame and takes, in order, the chase branch (modes -11 to -14), the straight drift modes
 * -2 and -3, then path following. All three branches steer through moveTowardTarget toward targetX
 * and targetY. A set health bar lets hits from type 1 vehicles wear the seeker down until it
 * retires.
 */
package com.ixtatec.game;

import javax.microedition.lcdui.Graphics;

// Vehicle that follows a level path or chases the player.
public final class Seeker extends Vehicle {
    
    /**
     * 0 while moving; 1 after a path ends with pathMode 0, a lap limit is reached or the seeker
     * retires, after which update coasts and brakes each frame.
     */
    protected int state;
    /**
     * -1 means no path; update then uses only mode.
     */
    protected int pathId;
    /**
     * -1 is none; -11 to -14 are chase variants and -2 or -3 straight drives, all read only while
     * pathId is -1.
     */
    private int mode;
    public int attackPower;
    
    /**
     * progress counts counted hits out of maxProgress; the bar shows what is left, so maxProgress
     * must be non-zero while the bar is shown.
     */
    public boolean showHealthBar;
    public int progress;
    public int maxProgress;
    
    
    /**
     * switchPath(-1, -1, ...) clears both fields, which is how a retired or given-up seeker
     * reports no target.
     */
    public final boolean hasTarget() {
        if (pathId != -1 || mode != -1) {
            return true;
        }
        return false;
    }
    
    /**
     * diff points from the second point back to the first and the heading is negated too, so the
     * two flips cancel: the result is the signed FF42D angle from the heading to the direction of
     * (x2, y2), and its sign picks the turn in moveTowardTarget.
     */
    static int angleBetween(int x1, int y1, int x2, int y2, int headX, int headY) {
        int[] diff = new int[] {x1 - x2, y1 - y2};
        FF42D.normalize(diff);
        return FF42D.angleDiff(FF42D.atan2(diff[0], diff[1]), FF42D.atan2(-headX, -headY));
    }
    
    public final void reset() {
        super.reset();
    }
    
    /**
     * At a path end update stops for 0, wraps for 1, drops the path for 3 and reverses for any
     * other value.
     */
    public final void setPathMode(int pathMode) {
        this.pathMode = pathMode;
    }
    
    /**
     * The chained constructor sets pathStep, and pathMode for type 3 when bit 0x80 of
     * BattleScene.flags2 is set; the -1 values here mark no pause, no pending check, no mode and
     * no path.
     */
    public Seeker(int type) {
        this(type, true, true, true, true, true);
        nextCheckTime = -1;
        pauseUntil = -1;
        finishNode = 1;
        mode = -1;
        pathId = -1;
    }
    
    public Seeker(int type, boolean useDust, boolean useSmoke, boolean useHoodSmoke, boolean useSparks, boolean useSkids) {
        super(type, true, true, true, true, true);
        if (type == 3 && (BattleScene.flags2 & 0x80) != 0) {
            pathMode = 1;
        }
        pathStep = 1;
    }
    
    
    
    /**
     * Clamps startIndex into the path and places the vehicle on that point facing the next one, or
     * the previous one when it starts on the last point. Example: 5 points and startIndex 9 give
     * index 4; pathIndex 5 is past the end, so it becomes 3 and the vehicle faces back. It returns
     * false only when the path object is not found, yet mode and pathId are stored in every case.
     */
    public final boolean switchPath(int mode, int newPathId, int startIndex) {
        int index;
        boolean result = true;
        if (newPathId != -1 && newPathId != -1) {
            int pathHandle;
            pathHandle = Director.findObjectInCurrent(newPathId);
            if (pathHandle != -1) {
                if (startIndex < 0) {
                    startIndex = 0;
                }
                int last = Director.getPointCountInCurrent(pathHandle) - 1;
                if (startIndex <= last) {
                    index = startIndex;
                } else {
                    index = last;
                }
                // Clearing state lets a stopped seeker move again on its new path.
                state = 0;
                currentIndex = index;
                pathIndex = index + 1;
                if (pathIndex > last) {
                    pathIndex = index - 1;
                }
                pathStep = 1;
                int sx = Director.pointWorldX(pathHandle, index);
                int sy = Director.pointWorldY(pathHandle, index);
                // On a one-point path pathIndex is -1, so the old target stays and place faces
                // toward it.
                if (pathIndex >= 0) {
                    targetX = Director.pointWorldX(pathHandle, pathIndex);
                    targetY = Director.pointWorldY(pathHandle, pathIndex);
                }
                place(sx, sy, targetX - sx, targetY - sy);
            } else {
                result = false;
            }
        }
        this.mode = mode;
        pathId = newPathId;
        return result;
    }
    
    /**
     * The dead band of 7 keeps it from turning while nearly aligned; it accelerates on every call.
     * nearThreshold is compared with a sum of squares, so it is a squared distance, and a value of
     * 0 or less always returns false.
     */
    public final boolean moveTowardTarget(int dt, int nearThreshold) {
        int x = midX();
        int y = midY();
        int angle = angleBetween(x, y, targetX, targetY, heading[0], heading[1]);
        if (Math.abs(angle) > 7) {
            if (angle >= 0) {
                turnRight(dt);
            } else {
                turnLeft(dt);
            }
        }
        accelerate(dt, true);
        if (nearThreshold > 0) {
            int dx = targetX - midX();
            int dy = targetY - midY();
            if (FF42D.square(dx) + FF42D.square(dy) < nearThreshold) {
                return true;
            }
        }
        return false;
    }
    
    public final void draw(Graphics g) {
        super.draw(g);
        int x = Director.worldToScreenX(midX());
        int y = Director.worldToScreenY(midY());
        if (showHealthBar && !retired) {
            int barWidth = MainGameCanvas.slotSprites[type].getOriginX() / 2;
            // filled is the remaining share: barWidth 20, maxProgress 4 and progress 1 give 15,
            // drawn green; progress 3 gives 5, which is 25 percent and drawn red.
            int filled = barWidth * (maxProgress - progress) / maxProgress;
            x -= barWidth / 2;
            int barY = y - (MainGameCanvas.slotSprites[type].getOriginY() / 2);
            g.setColor(0);
            g.fillRect(x, barY, barWidth, 2);
            g.setColor(100 * filled / barWidth <= 33 ? 0xFF0000 : 0xFF00);
            g.fillRect(x, barY, filled, 2);
        }
    }
    
    /**
     * Only type 1 vehicles count, and each counted hit starts 1000 of invulnerability, so one long
     * contact counts once. On the last hit the seeker stops, clears path and mode and leaves the
     * BattleScene listeners.
     */
    public final void onCollide(Vehicle sender) {
        if (sender.type == 1 && showHealthBar && !immortal) {
            progress++;
            if (progress >= maxProgress) {
                retired = true;
                state = 1;
                switchPath(-1, -1, 0);
                BattleScene.removeListener(this);
            }
            startInvulnerability(1000);
        }
    }
    
    public final void update(int dt) {
        super.update(dt);
        if (state == 1) {
            coast(dt);
        }
        if (state == 1) {
            brake(dt);
        }
        // Read once up front as the squared reach distance used by path following.
        int reach = this.reachDistance;
        boolean chasing = mode == -11 || mode == -12 || mode == -13 || mode == -14;
        if (pathId == -1 && chasing) {
            // A type 4 seeker stops chasing and brakes in BattleScene states 13 and 14 or once
            // finished.
            if (type != 4 || (BattleScene.state != 13 && BattleScene.state != 14 && !finished)) {
                Vehicle player = MainGameCanvas.menuScreen.board;
                int px = player.midX();
                int py = player.midY();
                int[] playerHeading = player.heading;
                // With the player almost still, every chase mode heads straight at the player and
                // drops any leader.
                boolean playerNotMoving = player.speed < 500;
                boolean isNear = true;
                boolean patrols = type == 4;
                if (playerNotMoving) {
                    // project to player
                    targetX = px;
                    targetY = py;
                    moveTowardTarget(dt, -1);
                    setLeader(null, 100);
                } else {
                    // When off screen and farther than 0x00050000 (compared squared), the seeker
                    // gives up for good: path and mode are cleared, it unregisters and focusMark
                    // drops by one.
                    if (type == 4 && mode == -14) {
                        targetX = px;
                        targetY = py;
                        moveTowardTarget(dt, -1);
                        setLeader(player, 50);
                        boolean onview = isOnScreen();
                        // off screen and far enough away: drop out of the chase
                        if (!onview) {
                            int[] d = offsetTo(player);
                            if (FF42D.square(d[0]) + FF42D.square(d[1]) > FF42D.square(0x00050000)) {
                                switchPath(-1, -1, 0);
                                BattleScene.removeListener(this);
                                MainGameCanvas.menuScreen.focusMark--;
                                setLeader(null, 100);
                            }
                        }
                    } else {
                        // Rams the player's position; after a hit it sets a 1000-tick pause and
                        // coasts, and while hitPlayer stays set each elapsed pause starts another.
                        if (mode == -11) {
                            if (pauseUntil == -1 || MainGameCanvas.getElapsedTicks() >= pauseUntil) {
                                if (!hitPlayer) {
                                    targetX = player.position[0];
                                    targetY = player.position[1];
                                    moveTowardTarget(dt, -1);
                                } else {
                                    pauseUntil = MainGameCanvas.getElapsedTicks() + 1000;
                                }
                            } else {
                                coast(dt);
                            }
                        }

                        // Targets set here are steered to on the next frame, since
                        // moveTowardTarget runs first. The offset is heading times 256, so a
                        // heading of (256, 0) gives 65536; the side point uses the heading turned
                        // a quarter, and once within 98304 squared and ahead of the player the
                        // target moves in front of the player with the player as leader.
                        if (mode == -12) {
                            Vehicle leader;
                            if (moveTowardTarget(dt, 98304) && (isAheadOf(player))) {
                                targetX = px + playerHeading[0] * 65536 / 256;
                                targetY = py + playerHeading[1] * 65536 / 256;
                                leader = player;
                            } else {
                                targetX = px + playerHeading[1] * 65536 / 256;
                                targetY = py - playerHeading[0] * 65536 / 256;
                                leader = null;
                            }
                            setLeader(leader, 100);
                        }
                        if (mode == -13) {
                            int radius = 65536;
                            int aheadY = py + playerHeading[1] * radius * 3 / 256;
                            int checkY = py + playerHeading[1] * radius * 2 / 256;
                            // turning latches: once in the second branch it stays there while the
                            // seeker is ahead of the player, even if the in-front check fails.
                            boolean apart = !isAheadOf(player);
                            boolean chase = !apart && isInFront(px, checkY, player.heading);
                            int newTargetX;
                            if (!chase && (apart || !turning)) {
                                turning = false;
                                setLeader(null, 100);
                                // Two units beside the player on the seeker's own side, at a Y
                                // three units along the player's heading.
                                newTargetX = px + 2 * 65536 * ((midX() - px) < 0 ? -1 : 1);
                            } else {
                                turning = true;
                                setLeader(player, 100);
                                newTargetX = (px + midX()) / 2;
                            }
                            targetX = newTargetX;
                            targetY = aheadY;
                            moveTowardTarget(dt, -1);
                        }
                        // Type 4 boosts when the player is out of pursuitRange: at most once per
                        // retargetDelay ticks it sets nextCheckTime and, if the player lies within
                        // 32 of its heading and it is not ahead, raises maxSpeed by speedBonus.
                        // The first check passes at once because nextCheckTime starts at -1.
                        if (patrols) {
                            // check if the vehicle is near
                            isNear = isNear(MainGameCanvas.menuScreen.board, pursuitRange);
                            if (!isNear) {
                                boolean timeToCheck = MainGameCanvas.getElapsedTicks() - nextCheckTime > retargetDelay;
                                if (timeToCheck) {
                                    // set the nextCheckTime
                                    nextCheckTime = MainGameCanvas.getElapsedTicks() + retargetJitter;
                                }
                                // schedule acceleration
                                if (timeToCheck) {
                                    boolean isVisible = Math.abs(angleBetween(midX(), midY(),
                                            player.midX(), player.midY(),
                                            heading[0], heading[1])) < 32;
                                    if (isVisible) {
                                        if (!isAheadOf(player)) {
                                            // accelerate
                                            maxSpeed = baseSpeed + speedBonus;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Ends the boost once the player is near or the check time has passed.
                if (patrols && nextCheckTime != -1 && (isNear || MainGameCanvas.getElapsedTicks() > nextCheckTime)) {
                    // cancel acceleration
                    maxSpeed = baseSpeed;
                }
                if (type == 4) {
                    updateSmoke(true);
                }
            } else {
                brake(dt);
            }
        }
        // Drift modes keep the target 196608 above (-3) or below (-2) the current midpoint, so the
        // vehicle drives straight on; any other mode without a path does nothing more.
        if (pathId == -1) {
            switch (mode) {
                case -3:
                    moveTowardTarget(dt, -1);
                    targetY = midY() - 196608;
                    return;
                case -2:
                    moveTowardTarget(dt, -1);
                    targetY = midY() + 196608;
                    return;
            }
            return;
        }
        {
            // move to the next index, etc
            int index;
            int currentPathId = pathId;
            int pathHandle;
            pathHandle = Director.findObjectInCurrent(currentPathId);
            if (pathHandle == -1) {
                return;
            } else {
                // On reaching the target the next point is pathIndex plus pathStep. Example with 4
                // points going forward from point 3: index 4 is past the end, so pathMode 1 wraps
                // to 0 and counts a loop (lapCount -1 means no limit), and any other pathMode not
                // 0 or 3 reverses to point 2 with pathStep -1.
                if (moveTowardTarget(dt, reach)) {
                    currentIndex = pathIndex;
                    index = currentIndex + pathStep;
                    if (index >= 0) {
                        if (index >= Director.getPointCountInCurrent(pathHandle)) {
                            switch (pathMode) {
                                case 0:
                                    state = 1;
                                    break;
                                case 1:
                                    // A counted lap end stops with state 1 and leaves index out of
                                    // range.
                                    if (lapCount != -1) {
                                        loopCount++;
                                        if (loopCount == lapCount) {
                                            state = 1;
                                            break;
                                        }
                                    }
                                    index = 0;
                                    break;
                                case 3:
                                    // The next frame then takes the no-path branch with the
                                    // current mode.
                                    pathId = -1;
                                    break;
                                default:
                                    pathStep = -1;
                                    index = Director.getPointCountInCurrent(pathHandle) - 2;
                                    break;
                            }
                        }
                    } else {
                        switch (pathMode) {
                            case 0:
                                state = 1;
                                break;
                            case 1:
                                index = Director.getPointCountInCurrent(pathHandle) - 1;
                                if (lapCount != -1) {
                                    // Going backward past point 0 counts a lap down, not up.
                                    loopCount--;
                                }
                                break;
                            case 3:
                                pathId = -1;
                                break;
                            default:
                                pathStep = 1;
                                index = 1;
                                break;
                        }
                    }
                    int newHandle = Director.findObjectInCurrent(currentPathId);
                    // The target changes only for an index inside the path, so a stop, a lap end
                    // or a dropped path keeps the last target.
                    if (newHandle != -1 && index >= 0 && index < Director.getPointCountInCurrent(newHandle)) {
                        pathIndex = index;
                        targetX = Director.pointWorldX(newHandle, pathIndex);
                        targetY = Director.pointWorldY(newHandle, pathIndex);
                    }
                    return;
                }
                return;
            }
        }
    }

    int pathMode = 0;
    int pathIndex;
    int targetX;
    int targetY;
    int pathStep;
    int currentIndex;
    int loopCount;
    boolean turning;
    static int chaseSetting;

    /**
     * -1 means no retarget check is pending; a boost is cancelled only once it is set.
     */
    int nextCheckTime;
    /**
     * Tick after which mode -11 charges again; -1 means no pause.
     */
    int pauseUntil;
    /**
     * Shared by all seekers: the boost added to baseSpeed, the minimum ticks between checks, the
     * boost length in ticks and the distance counted as near.
     */
    static int speedBonus;
    static int retargetDelay;
    static int retargetJitter;
    static int pursuitRange;

}
