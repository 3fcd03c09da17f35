/*
 * Runs a top-down car with two axles and, through the static current instance, a tile map with
 * sprite cells. Both roles live in this one class, and several fields mean different things in
 * each role. For a car, tileH and anchorY hold the midpoint of two corners and mapHeight holds the
 * tick nitro started. For a map, kind is the pixel width and sideVector is the table of tile-group
 * offsets. A car starts at placeAt; each frame, updateMotion corrects both axle velocities toward
 * the steering, moves both points, rebuilds heading and corners, sweeps the corners against wall
 * tiles and the map border, and pushes apart from other racers. A map reads its parts with
 * loadFrames, draws with drawTiles, and refreshCells releases and inserts cell sprites into a list
 * sorted by y and queues their events.
 */
package com.ixtatec.game;

import static com.ixtatec.game.Director.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The 003 phone build's vehicle: its car, sprite sheet and map in one class. The program's car
 * is Vehicle, its sheets SpriteSet, its map TileMap and its world Director; this class stays as
 * that build's own and is used by none of them.
 */
public class LowVehicle {
	/** This build's own map; the program's map is Director.tileMap. */
	static LowVehicle current;
	/**
	 * Base names of tile-set files, indexed by coarse id; loadTileSet appends .png, .pal, .dat and
	 * .dtm to them.
	 */
	String[] tileSetNames;
	/**
	 * For each coarse id, a {parent coarse, parent fine} pair; loadTileSet follows these pairs
	 * until it finds an image or reaches id 0.
	 */
	int[][] tileSetParents;
	/**
	 * For a map, the number of queued events in corners, four ints each and at most 20;
	 * refreshCells resets it to 0. For a car, updateMotion passes it as the point index of the
	 * finish check.
	 */
	protected int eventCount;
	protected int markerIndex;
	/**
	 * Index into the MainGameCanvas slot arrays (sprites, sizes, corner points, direction
	 * thresholds), set by loadTileSet or copyKindFrom.
	 */
	protected int slot;
	/**
	 * The map that the wall sweep reads tiles, attributes and collision data from; the constructor
	 * takes it from current.
	 */
	protected LowVehicle track;
	protected boolean offScreen;
	/**
	 * Rear-axle velocity in world units per 1000 ticks; frontVelocity holds the same for the front
	 * axle.
	 */
	protected int[] velocity;
	protected int[] frontVelocity;
	/**
	 * Forward and backward links between the 64 cell-sprite slots, with -1 ending a list; freed
	 * slots are chained through nextLink from spriteCount.
	 */
	protected byte[] nextLink;
	protected byte[] prevLink;
	protected byte[] spriteFlags;
	protected boolean checkFinish;
	protected boolean finished;
	protected boolean drifting;
	/**
	 * The limit clampSpeed applies: topSpeed, raised by tryNitro, and brought back to topSpeed
	 * after the nitro ramp-down in updateMotion.
	 */
	protected int speedCap;
	protected boolean nitroOn;
	/**
	 * Set when nitro ends. While it is set, throttle adds nothing and updateMotion lowers speed
	 * toward topSpeed.
	 */
	protected boolean nitroEnding;
	/**
	 * topSpeed scaled by 160%, or 165% when BattleScene.flags2 bit 7 is set; 3600 gives 5760.
	 */
	protected int handling;
	/**
	 * Attribute of the tile under the car, read in updateMotion; bits 1 and 2 set slowed, and 128
	 * means off map.
	 */
	protected int surface;
	/**
	 * Set to 100 for kind 1 and 300 otherwise. Car contacts compare it between the two cars. In
	 * state 5, handleEvent also counts with it the event-18 points stored in prevCorners, up to
	 * five.
	 */
	protected int weight;
	/**
	 * Map size in blocks. With usesOffsets, each block holds subCols by subRows tiles, reached
	 * through subShift and the two masks; without it, each block byte is itself a tile.
	 */
	private short blockCols;
	private short blockRows;
	private short frameCount;
	private short mapFlags;
	private short subCols;
	private short subRows;
	private short subShift;
	private short subMaskX;
	private short subMaskY;
	private short cellCount;
	private short cellScaleX;
	private short cellScaleY;
	private short cellShift;
	/**
	 * Map bytes: the block table first, then tile groups whose start offsets sit in sideVector. In
	 * a tile, bit 7 mirrors it and the low seven bits give its row in the strip image.
	 */
	private byte[] tileData;
	private short[] entryStarts;
	/**
	 * Packed map entries at the offsets in entryStarts. Word 0 is a layer mask, the high byte of
	 * word 1 is the type and the low byte the kind, and tile x,y pairs follow from word 2 with
	 * their low 14 bits used.
	 */
	private short[] entryData;
	/**
	 * Cell-object data. It starts with a big-endian 2-byte list offset per column; each list holds
	 * a 2-byte entry count, then row-marker bytes and entries. In an entry's state byte, bit 0
	 * marks the object as loaded.
	 */
	private byte[] cellFlags;
	/**
	 * Attributes per masked tile index. Bit 7 marks a wall tile that has four collisionData
	 * values; bits 1 and 2 mark a slowing surface.
	 */
	private byte[] tileAttrs;
	private short triggerCount;
	private short paletteCount;
	/**
	 * Tick after which updateMotion clears usesOffsets again; scheduleRelease sets it.
	 */
	private int releaseTime;
	/**
	 * Set when the surface bits 1 or 2 are on; clampSpeed then caps speed at 99% of its limit.
	 */
	private boolean slowed;
	private int collidedIndex;
	/**
	 * Correction from the last wall or border contact. recomputeCorners adds it to both points and
	 * zeroes it, and updateMotion zeroes it before each sweep.
	 */
	private int pushX;
	private int pushY;
	private Image image;
	/**
	 * Sprite sheet: whether part x offsets apply. Map: whether it uses the block-and-subtile
	 * layout. Car: set by scheduleRelease until releaseTime passes.
	 */
	public boolean usesOffsets;
	public String[] paletteSuffixes;
	/**
	 * Car: the type (1 to 5) that selects branches in initVehicle and updateMotion. Map: the pixel
	 * width bound that tileIndexAt and the terrain lookup check.
	 */
	public int kind;
	public boolean isRacer;
	/**
	 * Car: the direction frame from frameFromHeading, from 0 to slotDirections - 1. Map:
	 * horizontal scroll in pixels.
	 */
	public int frame;
	/**
	 * 0 normally; 1 or 2 makes drawSelf draw a second part from a later row block of a stacked
	 * sheet.
	 */
	public int stackOffset;
	/**
	 * Map: tile width in pixels. Car: the multiplier on the front axle's forward correction.
	 */
	public int tileW;
	/**
	 * Map: vertical scroll in pixels. Car: the multiplier on the front axle's sideways correction.
	 */
	public int scrollY;
	/**
	 * Map: mask applied to tile values before attribute and collision lookups. Car: the multiplier
	 * on the rear axle's forward correction.
	 */
	public int tileMask;
	public short[] frameOffsetX;
	/**
	 * Map: the first visible cell column of the last refreshCells scan. Car: the multiplier on the
	 * rear axle's sideways correction.
	 */
	public int frameSpan;
	/**
	 * Rear reference point in world units. After each updateHeading, positionAhead sits exactly
	 * 65536 units ahead of it along heading.
	 */
	public int[] position;
	public int[] positionAhead;
	/**
	 * Direction from position to positionAhead, kept at length 256 by FF42D.normalize.
	 */
	public int[] heading;
	public short entryCount;
	public short animCount;
	public short[] collisionData;
	public short[] animOffsets;
	public byte[] frameDefs;
	public short[] offsetX;
	public short[] offsetY;
	public short[] spriteX;
	public short[] spriteY;
	/**
	 * Sheet: number of parts. Map: head of the free sprite-slot list. Car: a random phase for
	 * updateStackOffset.
	 */
	public int spriteCount;
	public int turnRate;
	/**
	 * Car: midpoint of corners 0 and 2, with anchorY its y. Map: tileH is the tile height and
	 * anchorY the head of the sorted sprite list.
	 */
	public int tileH;
	public int anchorY;
	/**
	 * Car: the same midpoint before the last corner rebuild. Map: prevAnchorX is the last first
	 * visible row, and prevAnchorY is the layer mask tested by findEntry and updateCellFlags.
	 */
	public int prevAnchorX;
	public int prevAnchorY;
	/**
	 * Car: heading turned a quarter (y, -x). Map: start offsets of tile groups in tileData,
	 * indexed by the block byte.
	 */
	public int[] sideVector;
	/**
	 * Steering change per 50 ticks in brakeSteer and accelerateSteer.
	 */
	public int accel;
	/**
	 * Steering relaxes toward 0 by frameDelta * drag / 256 each update.
	 */
	public int drag;
	/**
	 * Bound on steer in both directions, applied by setSteer.
	 */
	public int maxTurnRate;
	public int steer;
	/**
	 * Divides contact vectors in applyThrust and scales the axle target speed in updateMotion;
	 * updateMotion resets it to 65.
	 */
	public int traction;
	/**
	 * Speed gained per 50 ticks of throttle; brakeRate is the base loss per 50 ticks of braking.
	 */
	public int throttleRate;
	public int brakeRate;
	/**
	 * Lowest speed clampSpeed allows, negative for reverse.
	 */
	public int minSpeed;
	public int topSpeed;
	public int speed;
	/**
	 * Remaining nitro charges; tryNitro spends one.
	 */
	public int nitroCount;
	/**
	 * Map: pixel height bound. Car: the tick when nitro started or began to ramp down.
	 */
	public int mapHeight;
	public boolean hitWall;
	public boolean hitCar;
	/**
	 * Set to 6 on a wall or car contact and counted down on clear updates; while it is nonzero,
	 * kind 1 gets no doubled sideways correction.
	 */
	public int cooldown;
	public boolean followsPlayer;
	/**
	 * Car: six corner points as x,y pairs. Map: the event queue, four ints per event.
	 */
	public int[] corners;
	/**
	 * Car: corners before the last rebuild, used as sweep start points. Map: up to five event-18
	 * points in world units.
	 */
	public int[] prevCorners;
	/**
	 * When set, drawFrame restores the full-screen clip after each part.
	 */
	boolean needsRedraw;
	/**
	 * Set by coast and cleared at the end of updateMotion; while it is set, throttle does nothing.
	 */
	boolean inUpdate;
	/**
	 * Percent of towTarget's speed that clampSpeed uses as the cap while a tow target is set.
	 */
	int scalePct;
	LowVehicle towTarget;

	// Rotates a local (side, forward) vector into world space.
	private final void rotateInto(int[] local, int[] out) {
		// The forward part scales heading by local[1]/256 and the side part scales sideVector by
		// local[0]/256, so a local (0, 256) yields heading itself.
		out[0] = heading[0];
		out[1] = heading[1];
		out[0] = out[0] * local[1] / 256;
		out[1] = out[1] * local[1] / 256;
		int[] side = { sideVector[0], sideVector[1] };
		side[0] = side[0] * local[0] / 256;
		side[1] = side[1] * local[0] / 256;
		out[0] += side[0];
		out[1] += side[1];
	}

	/**
	 * Places the car at rest at (x, y) facing (dx, dy). positionAhead lands 65536 along the
	 * normalized heading, since 65536 * 256 / 256 = 65536, and all speed, steering and drift are
	 * cleared.
	 */
	public final void placeAt(int x, int y, int dx, int dy) {
		heading[0] = dx;
		heading[1] = dy;
		FF42D.normalize(heading);
		position[0] = x;
		position[1] = y;
		positionAhead[0] = position[0] + 65536 * heading[0] / 256;
		positionAhead[1] = position[1] + 65536 * heading[1] / 256;
		velocity[0] = 0;
		velocity[1] = 0;
		frontVelocity[0] = velocity[0];
		frontVelocity[1] = velocity[1];
		steer = 0;
		speed = 0;
		drifting = false;
		// updateHeading already runs saveAndRecomputeCorners. The second call copies the fresh
		// corners into prevCorners, so the first sweep sees no movement from an earlier pose.
		updateHeading();
		saveAndRecomputeCorners();
	}

	/**
	 * Derives heading from the two points, then makes the side vector. Heading (0, -256) gives
	 * side (-256, 0). Through projectVelocities, positionAhead is snapped back to 65536 ahead,
	 * which keeps the axle spacing fixed. The corners are rebuilt last, and the old ones move into
	 * prevCorners for the sweep.
	 */
	public final void updateHeading() {
		FF42D.assign(heading, positionAhead);
		FF42D.subtract(heading, position);
		FF42D.normalize(heading);
		sideVector[0] = heading[1];
		sideVector[1] = -heading[0];
		projectVelocities();
		frame = frameFromHeading();
		saveAndRecomputeCorners();
	}

	/**
	 * Keeps the front velocity's sideways part and replaces its forward part with the rear
	 * velocity's forward part. Example: heading (0, 256), velocity (10, 300) and frontVelocity
	 * (50, 200) give rear forward (0, 300) and front side (50, 0), so frontVelocity becomes (50,
	 * 300).
	 */
	private void projectVelocities() {
		// Re-anchors positionAhead 65536 ahead of position along the new heading.
		FF42D.assign(positionAhead, heading);
		FF42D.scale(positionAhead, 65536);
		FF42D.divide(positionAhead, 256);
		FF42D.add(positionAhead, position);
		int rearAlong = FF42D.dot(velocity, heading) / 256;
		int[] rearPart = new int[2];
		FF42D.assign(rearPart, heading);
		FF42D.scale(rearPart, rearAlong);
		FF42D.divide(rearPart, 256);
		int frontAlong = FF42D.dot(frontVelocity, heading) / 256;
		int[] frontPart = new int[2];
		FF42D.assign(frontPart, heading);
		FF42D.scale(frontPart, frontAlong);
		FF42D.divide(frontPart, 256);
		int[] frontSide = new int[2];
		FF42D.assign(frontSide, frontVelocity);
		FF42D.subtract(frontSide, frontPart);
		FF42D.assign(frontVelocity, rearPart);
		FF42D.add(frontVelocity, frontSide);
	}

	/**
	 * entry is an offset into entryData, and point pairs start at word 2. The result is the pixel
	 * center of the tile: column 3 with tileW 16 gives 3 * 16 + 8 = 56.
	 */
	public int cellCenterX(int entry, int point) {
		return (entryData[entry + point * 2 + 2] & 0x3fff) * tileW + (tileW >> 1);
	}

	public int cellCenterY(int entry, int point) {
		return (entryData[entry + point * 2 + 3] & 0x3fff) * tileH + (tileH >> 1);
	}

	/**
	 * Subtracts 2 * along * normal / 256 (a shift by 7). When along is the dot with a normal of
	 * length 256, divided by 256, this mirrors the vector across the surface. Vector (0, -100)
	 * with normal (0, 256) and along -100 becomes (0, 100).
	 */
	protected static void applyDrag(int[] vector, int along, int normalX, int normalY) {
		int x = vector[0] - (along * normalX >> 7);
		int y = vector[1] - (along * normalY >> 7);
		vector[0] = x;
		vector[1] = y;
	}

	/**
	 * The offset from this car's center to the other car's center.
	 */
	public final int[] deltaTo(LowVehicle other) {
		return new int[] { other.centerX() - centerX(), other.centerY() - centerY() };
	}

	/**
	 * The midpoint of the two axle points; the shift binds after the addition.
	 */
	final int centerY() {
		return positionAhead[1] + position[1] >> 1;
	}

	final int centerX() {
		return positionAhead[0] + position[0] >> 1;
	}

	public int getEventCount() {
		return eventCount;
	}

	public int getFrameSpan() {
		return frameSpan;
	}

	private final int frameDy(int corner) {
		// Six points per frame; y comes from slotPointsY, x from slotPointsX.
		return MainGameCanvas.slotPointsY[slot][frame * 6 + corner];
	}

	private final int frameDx(int corner) {
		return MainGameCanvas.slotPointsX[slot][frame * 6 + corner];
	}

	public int getOffsetX(int index) {
		return offsetX[index];
	}

	/**
	 * A negative tile, as returned off the map, has attribute 0, so it never counts as a wall.
	 */
	public int tileAttr(int tile) {
		if (tile >= 0) {
			return tileAttrs[tile & tileMask];
		}
		return 0;
	}

	/**
	 * True when the other car's heading has a positive dot with the direction from its center to
	 * this center, that is, when this car lies in the half-plane ahead of it. A null other gives
	 * false.
	 */
	final boolean overlaps(LowVehicle other) {
		if (other != null) {
			int[] d = { centerX() - other.centerX(), centerY() - other.centerY() };
			FF42D.normalize(d);
			if (FF42D.dot(other.heading, d) > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The same half-plane test against a given point and direction.
	 */
	final boolean overlapsPoint(int x, int y, int[] dir) {
		int[] d = { centerX() - x, centerY() - y };
		FF42D.normalize(d);
		if (FF42D.dot(dir, d) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Pads the center's screen point by the slot's full sprite width and height before comparing
	 * against the BattleScene view bounds.
	 */
	final boolean isOnScreen() {
		int[] coords = toScreenPoint(centerX(), centerY());
		int width = MainGameCanvas.slotWidths[slot];
		int height = MainGameCanvas.slotHeights[slot];
		if (coords[0] + width >= 0 && coords[0] - width <= BattleScene.viewWidth
				&& coords[1] + height >= BattleScene.viewTop && coords[1] - height <= BattleScene.viewBottom) {
			return true;
		}
		return false;
	}

	/**
	 * Compares squared distances, so no root is needed; a distance exactly equal to range is not
	 * near.
	 */
	public final boolean isNear(LowVehicle other, int range) {
		int[] delta = deltaTo(other);
		if (FF42D.square(delta[0]) + FF42D.square(delta[1]) < FF42D.square(range)) {
			return true;
		}
		return false;
	}

	/**
	 * Block-and-subtile lookup. With tileW and tileH 16, subShift 2, masks 3 and subCols 4, pixel
	 * (100, 40) is tile (6, 2); that gives block x 1, sub x 2, sub-row offset 8 and block index 1.
	 * Points off the map give -1.
	 */
	public int tileIndexAt(int x, int y) {
		if (x >= 0 && y >= 0 && x < kind && y < mapHeight) {
			int tileX = x / tileW;
			int tileY = y / tileH;
			int subX = tileX & subMaskX;
			int blockX = tileX >> subShift;
			int subRowOffset = (tileY & subMaskY) * subCols;
			int blockIndex = (tileY >> subShift) * blockCols + blockX;
			byte group = tileData[blockIndex];
			return tileData[sideVector[group] + subRowOffset + subX] & 0xff;
		}
		return -1;
	}

	/**
	 * Flat-layout lookup, one byte per tile; points off the map give -1.
	 */
	public int blockIndexAt(int x, int y) {
		if (x >= 0 && y >= 0 && x < kind && y < mapHeight) {
			int block = x / tileW + y / tileH * blockCols;
			return tileData[block] & 0xff;
		}
		return -1;
	}

	/**
	 * Clears bit 0 (loaded) and, when newExists, sets bit 1. Bit 1 is only ever set here. Without
	 * cell data, nothing happens.
	 */
	public void setCellFlag(int cell, boolean newExists) {
		if (cellFlags != null) {
			cellFlags[cell] &= ~1;
			if (newExists) {
				cellFlags[cell] |= 2;
			}
		}
	}

	/**
	 * Map-side storage: 64 sprite slots, an 80-int event queue for 20 events of four ints, and 10
	 * ints for five points.
	 */
	public LowVehicle(boolean unused, boolean unused2) {
		nextLink = new byte[64];
		prevLink = new byte[64];
		offsetX = new short[64];
		offsetY = new short[64];
		spriteX = new short[64];
		spriteY = new short[64];
		spriteFlags = new byte[64];
		corners = new int[80];
		prevCorners = new int[10];
	}

	/**
	 * Car-side storage. positionAhead starts 65536 along +x, and the corner arrays hold six x,y
	 * points.
	 */
	public LowVehicle() {
		this(false);
		isRacer = true;
		position = new int[] { 0, 0 };
		positionAhead = new int[] { 65536, 0 };
		velocity = new int[] { 0, 0 };
		frontVelocity = new int[] { 0, 0 };
		heading = new int[] { 0, 0 };
		sideVector = new int[] { 0, 0 };
		corners = new int[12];
		prevCorners = new int[12];
	}

	public int offsetSpriteY(int baseY, int index) {
		return baseY + spriteY[index];
	}

	/**
	 * True when the point lies more than two cells beyond any screen edge, the same margin
	 * refreshCells uses to release sprites.
	 */
	public boolean isOutsideView(int x, int y) {
		if (cellFlags != null) {
			int marginX = tileW * cellScaleX << 1;
			int marginY = tileH * cellScaleY << 1;
			int dx = x - frame;
			int dy = y - scrollY;
			if (dx < -marginX || dx > marginX + MainGameCanvas.screenWidth || dy < -marginY || dy > marginY + MainGameCanvas.screenHeight) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches on a shared layer bit in word 0 and type in the high byte of word 1; returns the offset
	 * in entryData, not the entry index.
	 */
	public int findEntry(int type) {
		// Scans in entry order and returns the first match; it returns -1 when nothing matches,
		// including when entryCount is 0.
		for (int j = 0; j < entryCount; j++) {
			short start = entryStarts[j];
			if ((entryData[start] & prevAnchorY) != 0 && (entryData[start + 1] >> 8 & 0xff) == type) {
				return start;
			}
		}
		return -1;
	}

	/**
	 * Mirrored parts are placed from their right edge. With spriteX 4, width 10 and base 100, the
	 * part starts at 104 normally and at 86 mirrored.
	 */
	public int adjustX(int baseX, int index, boolean flipped) {
		if (usesOffsets) {
			if (!flipped) {
				return baseX + spriteX[index];
			}
			return baseX - spriteX[index] - offsetX[index];
		}
		return baseX;
	}

	/**
	 * slotAngles holds cosine thresholds for half the ring; -heading[1] is compared, so frame 0
	 * faces -y. With 16 directions direction stops at 8, and negative x maps it to 16 - direction.
	 */
	public final int frameFromHeading() {
		// Moves direction forward while facing is below that direction's threshold; if facing is
		// below every threshold, direction becomes half. With 16 directions, a negative x and
		// direction 3 return 13.
		int direction = 0;
		int facing = -heading[1];
		int half = MainGameCanvas.slotDirections[slot] / 2;
		while (true) {
			if (direction >= half) {
				direction = half;
				break;
			}
			if (MainGameCanvas.slotAngles[slot][direction] <= facing) {
				break;
			}
			direction++;
		}
		if (heading[0] < 0 && direction > 0) {
			return MainGameCanvas.slotDirections[slot] - direction;
		}
		return direction;
	}

	/**
	 * Moves every part's offsets by the same amount; the short casts wrap on overflow.
	 */
	public void shiftSprites(int dx, int dy) {
		for (int i = 0; i < spriteX.length; i++) {
			spriteX[i] = (short) (spriteX[i] - dx);
			spriteY[i] = (short) (spriteY[i] - dy);
		}
	}

	/**
	 * Stores speed and then clamps it. At or below minSpeed, speed becomes minSpeed and the result
	 * is true. Otherwise the cap is speedCap, or towTarget.speed * scalePct / 100 while towing,
	 * cut to 99% when slowed. With speedCap 3600, slowed on and speed 3700, speed becomes 3564 and
	 * the result is true.
	 */
	protected final boolean clampSpeed(int speed) {
		this.speed = speed;
		if (this.speed > minSpeed) {
			int cap = this.speedCap;
			if (towTarget != null) {
				cap = towTarget.speed * scalePct / 100;
			}
			if (slowed) {
				cap = cap * 99 / 100;
			}
			if (this.speed > cap) {
				this.speed = cap;
				return true;
			}
			return false;
		}
		this.speed = minSpeed;
		return true;
	}

	public int getOffsetY(int index) {
		return offsetY[index];
	}

	/**
	 * The low byte of the entry's second word.
	 */
	public int getEntryKind(int entry) {
		return entryData[entry + 1] & 0xff;
	}

	/**
	 * Sets usesOffsets until the given number of ticks has passed; updateMotion clears it once
	 * releaseTime is below the elapsed ticks.
	 */
	public final void scheduleRelease(int ticks) {
		releaseTime = MainGameCanvas.getElapsedTicks() + ticks;
		usesOffsets = true;
	}

	public LowVehicle(boolean unused, boolean unused2, boolean unused3) {
		usesOffsets = true;
		needsRedraw = true;
	}

	public LowVehicle(boolean unused) {
	}

	public void setScrolled(boolean scrolled) {
		usesOffsets = scrolled;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	/**
	 * Empty here; updateMotion calls it on both cars after a car contact.
	 */
	public void onCollide(LowVehicle other) {
	}

	/**
	 * Shares the other car's slot, then reloads handling for lodIndex.
	 */
	public final void copyKindFrom(LowVehicle other, int lodIndex) {
		slot = other.slot;
		initVehicle(lodIndex);
	}

	final void setTowTarget(LowVehicle target, int pct) {
		scalePct = pct;
		towTarget = target;
	}

	public void reset() {
		needsRedraw = false;
		finished = false;
	}

	/**
	 * Ends nitro at once with no ramp-down. Wall contacts, braking and low speed in applyThrust
	 * all call it.
	 */
	private void resetNitro() {
		nitroOn = false;
		nitroEnding = false;
		speedCap = topSpeed;
	}

	/**
	 * Moves active nitro into its ramp-down phase and restarts the timer in mapHeight.
	 */
	private void endNitro() {
		if (nitroOn) {
			nitroOn = false;
			nitroEnding = true;
			mapHeight = MainGameCanvas.getElapsedTicks();
		}
	}

	/**
	 * Sets inUpdate so throttle is ignored until updateMotion ends, then brakes and floors speed
	 * at 0.
	 */
	public final void coast(int dt) {
		inUpdate = true;
		brakeSpeed(dt);
		if (speed < 0) {
			speed = 0;
		}
	}

	/**
	 * Adds the vector's part along the normal to speed: the vector is divided by traction, dotted
	 * with the length-256 normal, then shifted by 9. Vector (0, 6500), traction 65 and normal (0,
	 * 256) add 50. Below 500, speed floors at 0 and drifting and nitro end.
	 */
	protected final void applyThrust(int[] vector, int normalX, int normalY) {
		int[] scaled = new int[2];
		FF42D.assign(scaled, vector);
		FF42D.divide(scaled, traction);
		clampSpeed((scaled[0] * normalX + scaled[1] * normalY >> 9) + speed);
		if (speed < 500) {
			if (speed < 0) {
				speed = 0;
			}
			drifting = false;
			resetNitro();
		}
	}

	/**
	 * Multiplies speed by 1 plus the cosine between the vector and the normal. A head-on vector,
	 * cosine -256, stops the car; a grazing one leaves speed as it is. Speed 3000 at cosine -128
	 * becomes 1500.
	 */
	protected final void applyLateralDrag(int[] vector, int normalX, int normalY) {
		int[] direction = new int[2];
		FF42D.assign(direction, vector);
		FF42D.normalize(direction);
		clampSpeed((256 + (direction[0] * normalX + direction[1] * normalY) / 256) * speed / 256);
		if (speed < 500) {
			if (speed < 0) {
				speed = 0;
			}
			drifting = false;
		}
	}

	/**
	 * Acts only with a nonzero vector and speed of at least 50. In the contact paths the vector
	 * has already been mirrored by applyDrag. Unless along reaches 180 of 256, heading is turned
	 * toward the vector by along/512 of it and renormalized: direction (256, 0) with along 128
	 * adds 64 to heading x.
	 */
	protected final void applyBounce(int[] vector, int normalX, int normalY) {
		if ((vector[0] != 0 || vector[1] != 0) && speed >= 50) {
			int[] direction = new int[2];
			FF42D.assign(direction, vector);
			FF42D.normalize(direction);
			int along = direction[0] * normalX + direction[1] * normalY >> 8;
			if (along < 180) {
				direction[0] = direction[0] * along >> 9;
				direction[1] = direction[1] * along >> 9;
				heading[0] += direction[0];
				heading[1] += direction[1];
				FF42D.normalize(heading);
			}
		}
	}

	/**
	 * Reads the part file: part count, a short into tileMask, then frameSpan and eventCount bytes.
	 * For each part it reads x and y offsets, unsigned width and height bytes, and the source x
	 * and y in the image. Any error is swallowed, and the arrays keep whatever had been read.
	 */
	public void loadFrames(String name) {
		try {
			DataInputStream dis = MainGameCanvas.openStream(name);
			try {
				spriteCount = dis.readShort();
				tileMask = dis.readShort();
				frameSpan = dis.readByte() & 0xff;
				eventCount = dis.readByte() & 0xff;
				spriteX = new short[spriteCount];
				spriteY = new short[spriteCount];
				offsetX = new short[spriteCount];
				offsetY = new short[spriteCount];
				frameOffsetX = new short[spriteCount];
				animOffsets = new short[spriteCount];
				for (int i = 0; i < spriteCount; i++) {
					spriteX[i] = dis.readShort();
					spriteY[i] = dis.readShort();
					offsetX[i] = (short) (dis.readByte() & 0xff);
					offsetY[i] = (short) (dis.readByte() & 0xff);
					frameOffsetX[i] = dis.readShort();
					animOffsets[i] = dis.readShort();
				}
			} finally {
				dis.close();
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Resolves the (coarse, fine) tile-set key, then reuses a matching slot or fills a new one
	 * with image, parts, corner points and direction thresholds. It then sets slot and
	 * reinitializes handling.
	 */
	public final void loadTileSet(int coarse, int fine, int lodIndex) {
		// Coarse id 6 always uses fine 5.
		if (coarse == 6) {
			fine = 5;
		}
		int[] key = new int[2];
		key[0] = coarse;
		// Fall back to parent tile sets until one has an image.
		while (true) {
			key[1] = fine;
			// Id 0 ends the walk even without an image. Coarse 3 without an image moves to fine 4
			// and then checks id 2.
			if (key[0] == 0 || MainGameCanvas.resourceExists(tileSetNames[key[0]] + ".png")) {
				break;
			}
			// fine has to be read before key[0] changes, because both values come from the current
			// id's row.
			fine = tileSetParents[key[0]][1];
			key[0] = tileSetParents[key[0]][0];
		}
		// An exact match reuses a loaded slot. Otherwise a new slot is allocated and filled; if
		// allocation returns -1, findFreeSlot picks one for the coarse id.
		int idx = MainGameCanvas.findSlotExact(key[0], key[1]);
		if (idx == -1) {
			idx = MainGameCanvas.allocSlot(key[0], key[1]);
			if (idx != -1) {
				String cacheKey = tileSetNames[key[0]];
				String palFile = null;
				int palSuffixIdx = key[1];
				// A fine of -1 means no palette, and the plain image is loaded.
				if (palSuffixIdx != -1) {
					palFile = cacheKey + paletteSuffixes[palSuffixIdx] + ".pal";
				}
				String imgFile = cacheKey + ".png";
				String scanFile = cacheKey + ".dat";
				String mapFile = cacheKey + ".dtm";
				Image img;
				if (palFile != null) {
					img = MainGameCanvas.loadPng(imgFile, palFile);
				} else {
					img = MainGameCanvas.loadImage(imgFile);
				}
				boolean loaded;
				// Each failing step leaves the block with loaded false, and copySlot then fills
				// the slot.
				load: {
					if (img == null) {
						loaded = false;
						break load;
					}
					int slotW;
					int slotH;
					int tileRows;
					int span;
					try {
						MainGameCanvas.slotSprites[idx] = new SpriteSet();
						MainGameCanvas.slotSprites[idx].setImage(img);
						MainGameCanvas.slotSprites[idx].loadParts(scanFile);
						slotW = MainGameCanvas.slotSprites[idx].getOriginX();
						slotH = MainGameCanvas.slotSprites[idx].getOriginY();
						MainGameCanvas.slotWidths[idx] = slotW;
						MainGameCanvas.slotHeights[idx] = slotH;
						MainGameCanvas.slotSprites[idx].shift(slotW >> 1, slotH >> 1);
						// Only tileRows direction rows are stored; the rest are drawn mirrored, so
						// the ring has 2 * (rows - 1) directions. Nine rows give 16 directions,
						// with frames 0 and 8 never mirrored.
						tileRows = MainGameCanvas.slotSprites[idx].getDuration();
						int frameTotal = MainGameCanvas.slotSprites[idx].getCount();
						MainGameCanvas.slotRows[idx] = tileRows;
						span = (tileRows - 1) * 2;
						MainGameCanvas.slotDirections[idx] = span;
						// More parts than rows means extra row blocks exist, which drawSelf uses
						// through stackOffset.
						if (frameTotal > tileRows) {
							MainGameCanvas.slotStacked[idx] = 1;
						}
					} catch (Throwable t) {
						MainGameCanvas.slotSprites[idx] = null;
						loaded = false;
						break load;
					}
					try {
						DataInputStream dis = MainGameCanvas.openStream(mapFile);
						try {
							// The first byte is the number of stored frames, and values past span
							// are ignored. Each frame then gives a count of x,y byte pairs,
							// written at frame * 6.
							int stored = dis.readByte() & 0xff;
							int frames;
							if (stored > span) {
								frames = span;
							} else {
								frames = stored;
							}
							int[] pointsX = new int[span * 6];
							int[] pointsY = new int[span * 6];
							for (int f = 0; f < frames; f++) {
								int points = dis.readByte() & 0xff;
								for (int p = 0; p < points; p++) {
									pointsX[f * 6 + p] = dis.readByte() & 0xff;
									pointsY[f * 6 + p] = dis.readByte() & 0xff;
								}
							}
							// Mirror the stored half of the frames around the center column.
							int centre = pointsX[0] + (pointsX[1] - pointsX[0]) / 2;
							// centre is the midpoint of frame 0's points 0 and 1; frame j copies
							// frame span - j with x reflected and pairs 0/1, 2/3, 4/5 swapped to
							// keep point order after flipping. Centre 20 turns x 14 into 26.
							for (int f = tileRows; f < span; f++) {
								int m = (span - f) * 6;
								pointsX[f * 6 + 0] = centre + (centre - pointsX[m + 1]);
								pointsY[f * 6 + 0] = pointsY[m + 1];
								pointsX[f * 6 + 1] = centre + (centre - pointsX[m + 0]);
								pointsY[f * 6 + 1] = pointsY[m + 0];
								pointsX[f * 6 + 3] = centre + (centre - pointsX[m + 2]);
								pointsY[f * 6 + 3] = pointsY[m + 2];
								pointsX[f * 6 + 2] = centre + (centre - pointsX[m + 3]);
								pointsY[f * 6 + 2] = pointsY[m + 3];
								pointsX[f * 6 + 5] = centre + (centre - pointsX[m + 4]);
								pointsY[f * 6 + 5] = pointsY[m + 4];
								pointsX[f * 6 + 4] = centre + (centre - pointsX[m + 5]);
								pointsY[f * 6 + 4] = pointsY[m + 5];
							}
							// Recentres each point on the slot middle and converts it to world
							// units, so frameDx and frameDy add straight onto a world center. With
							// slotW 40, x 26 becomes 6 * unitX.
							for (int p = 0; p < span * 6; p++) {
								int rx = pointsX[p] - (slotW >> 1);
								int ry = pointsY[p] - (slotH >> 1);
								pointsX[p] = rx * unitX;
								pointsY[p] = ry * unitY;
							}
							MainGameCanvas.slotPointsX[idx] = pointsX;
							MainGameCanvas.slotPointsY[idx] = pointsY;
						} finally {
							dis.close();
						}
					} catch (Throwable e) {
						MainGameCanvas.slotSprites[idx] = null;
						MainGameCanvas.slotPointsX[idx] = null;
						MainGameCanvas.slotPointsY[idx] = null;
						loaded = false;
						break load;
					}
					// Thresholds cover half the ring: half a step rounded up, then one full step
					// per direction, each passed to FF42D.cos. With 16 directions the angles are
					// 11, 33, 56, 78, 101, 123, 146 and 168, so each frame is centered on its
					// direction.
					int half = MainGameCanvas.slotDirections[idx] / 2;
					MainGameCanvas.slotAngles[idx] = new int[half];
					int firstAngle = (360 / MainGameCanvas.slotDirections[idx] + 1) / 2;
					for (int d = 0; d < half; d++) {
						int angle = firstAngle + d * 360 / MainGameCanvas.slotDirections[idx];
						MainGameCanvas.slotAngles[idx][d] = FF42D.cos(angle);
					}
					loaded = true;
				}
				if (!loaded) {
					MainGameCanvas.copySlot(idx);
				}
			} else {
				idx = MainGameCanvas.findFreeSlot(key[0]);
			}
		}
		slot = idx;
		initVehicle(lodIndex);
	}

	/**
	 * For each object in every column, clears the state's low four bits and sets bit 2 when the
	 * object's definition shares no layer bit with prevAnchorY. Entries with the event bit take
	 * five bytes after the header and others two; row-marker headers take one byte and do not
	 * count as entries.
	 */
	public void updateCellFlags() {
		if (cellFlags != null) {
			for (int column = 0; column < cellCount; column++) {
				// Big-endian offset of the column's list; 0 means the column is empty.
				int list = (cellFlags[column << 1] & 0xff) << 8 | cellFlags[(column << 1) + 1] & 0xff;
				if (list > 0) {
					int countLow = list + 1;
					// The entry count is a big-endian 16-bit value at the start of the list.
					int count = (short) ((cellFlags[list] & 0xff) << 8) | (short) (cellFlags[countLow] & 0xff);
					int pos = countLow + 1;
					while (count > 0) {
						byte header = cellFlags[pos];
						pos++;
						if (header >= 0) {
							if ((header & 8) != 0) {
								cellFlags[pos] &= ~0xf;
								// Definitions are nine bytes each in frameDefs, and byte 1 is the
								// layer mask.
								int def = (cellFlags[pos + 1] & 0xff) * 9 + 1;
								if ((frameDefs[def] & prevAnchorY) == 0) {
									cellFlags[pos] |= 4;
								}
								pos += 5;
							} else {
								cellFlags[pos] &= ~0xf;
								int def = (cellFlags[pos + 1] & 0xff) * 9 + 1;
								if ((frameDefs[def] & prevAnchorY) == 0) {
									cellFlags[pos] |= 4;
								}
								pos += 2;
							}
							count--;
						}
					}
				}
			}
		}
	}

	/**
	 * Clips to the part's rectangle at its screen spot and draws the whole sheet shifted so the
	 * part's source corner lands there: source (32, 0) drawn at 100 puts the image at 68. When
	 * needsRedraw is set, the full-screen clip is restored afterwards.
	 */
	public void drawFrame(Graphics g, int part, int x, int y, boolean flipped) {
		if (part >= 0) {
			short srcX = frameOffsetX[part];
			short srcY = animOffsets[part];
			short w = offsetX[part];
			short h = offsetY[part];
			int sx = adjustX(x, part, flipped);
			int sy = offsetSpriteY(y, part);
			BaseCanvas.setClipRect(g, sx, sy, w, h);
			if (flipped) {
				// Mirroring moves source column srcX to width - srcX - w. With image width 128,
				// srcX 32, w 16 and sx 100, the image goes at 20, and the part's mirrored left
				// edge, 80, lands on 100.
				int flippedX = sx + srcX - image.getWidth() + w;
				BaseCanvas.drawMirrored(g, image, flippedX, sy - srcY, true);
			} else {
				g.drawImage(image, sx - srcX, sy - srcY, Graphics.TOP | Graphics.LEFT);
			}
			if (needsRedraw) {
				BaseCanvas.setClipRect(g, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
			}
		}
	}

	/**
	 * Records offScreen, which updateMotion uses to skip the terrain lookup and car contacts.
	 */
	void drawSelf(Graphics g) {
		int[] screenXY = toScreenPoint(centerX(), centerY());
		if (isOnScreen()) {
			offScreen = false;
			int x = screenXY[0];
			int y = screenXY[1];
			SpriteSet sprites = MainGameCanvas.slotSprites[slot];
			if (sprites != null) {
				int part = frame;
				boolean flipped = false;
				// Frames from slotRows on draw as the mirror of slotDirections - frame: 9 rows and
				// 16 directions make frame 12 draw stored frame 4 flipped.
				if (frame >= MainGameCanvas.slotRows[slot]) {
					part = MainGameCanvas.slotDirections[slot] - frame;
					flipped = true;
				}
				sprites.drawPart(g, part, x, y, flipped);
				// Draws the matching part from the stacked row block selected by stackOffset over
				// the base part.
				if (stackOffset > 0 && MainGameCanvas.slotStacked[slot] > 0) {
					sprites.drawPart(g, part + MainGameCanvas.slotRows[slot] * stackOffset, x, y, flipped);
				}
			}
			return;
		}
		offScreen = true;
	}

	/**
	 * Tests a wall tile. Its four collisionData values are a normal and a line offset inside the
	 * tile, and the point is measured from the tile's world corner in units of 256.
	 */
	private final int collideSegment(int tile, int x, int y, int[] point, int[] vector) {
		if (track.collisionData != null) {
			int base = (tile & track.tileMask) * 4;
			int normalX = track.collisionData[base + 0];
			short normalY = track.collisionData[base + 1];
			int lineX = track.collisionData[base + 2];
			int lineY = track.collisionData[base + 3];
			int cellX = x / track.tileW * track.tileW;
			int cellY = y / track.tileH * track.tileH;
			int worldX = cellX * unitX;
			int worldY = cellY * unitY;
			int dx = point[0] - worldX >> 8;
			int dy = point[1] - worldY >> 8;
			// Bit 7 mirrors the tile, so the normal's x is flipped and the line's x is reflected
			// across the tile width.
			if ((tile & 0x80) != 0) {
				normalX = -normalX;
				lineX = -256 - lineX;
			}
			// When baseScaleX is 32768, the line offsets are halved.
			if (baseScaleX == 32768) {
				lineY >>= 1;
				lineX >>= 1;
			}
			// depth >= 0 means the point is on or behind the line; the push is that depth plus 1638
			// along the normal. Returns 0 when clear, 1 when moving away, 2 when moving in and
			// bounced.
			int depth = -((dx + lineX) * normalX + (dy + lineY) * normalY);
			if (depth >= 0) {
				pushX = (depth + 1638) * normalX >> 8;
				pushY = (depth + 1638) * normalY >> 8;
				resetNitro();
				// A negative along means the vector heads into the wall. Speed is cut by the
				// angle, the vector is mirrored, and then heading is nudged.
				int along = normalX * vector[0] + normalY * vector[1] >> 8;
				boolean movingIn = along < 0;
				if (movingIn) {
					applyLateralDrag(vector, normalX, normalY);
					applyDrag(vector, along, normalX, normalY);
					applyBounce(vector, normalX, normalY);
					return 2;
				}
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Tests the map edge for a point off the map. It picks an inward normal of 256 or -256 per
	 * axis and measures how far past the edge the point is. A point above the top returns 0 at
	 * once unless BattleScene.flags2 bit 7 is set. It returns 2 when the vector pushes into the
	 * edge and 1 otherwise.
	 */
	private final int collideBorder(int[] point, int[] vector) {
		int overY = 0;
		int pixelX = point[0] / unitX;
		int pixelY = point[1] / unitY;
		int mapRight = track.kind * unitX;
		int mapBottom = track.mapHeight * unitY;
		int overX = 0;
		int nx = 0;
		int ny = 0;
		if (pixelY >= 0) {
			if (pixelY > track.mapHeight - 1) {
				overY = point[1] - mapBottom;
				ny = -256;
			}
		} else {
			if ((BattleScene.flags2 & 0x80) == 0) {
				return 0;
			}
			ny = 256;
			overY = point[1];
		}
		if (pixelX >= 0) {
			if (pixelX > track.kind - 1) {
				nx = -256;
				overX = point[0] - mapRight;
			}
		} else {
			overX = point[0];
			nx = 256;
		}
		// depth is the overshoot in world units. Ten units of 256 past the right edge give depth
		// 2560 and pushX -4198, which is 1638 further back inside.
		int depth = -(overX >> 8) * nx - (overY >> 8) * ny;
		pushX = (depth + 1638) * nx / 256;
		pushY = (depth + 1638) * ny / 256;
		resetNitro();
		int along = (nx * vector[0] + ny * vector[1]) / 256;
		boolean movingIn = along < 0;
		if (movingIn) {
			applyLateralDrag(vector, nx, ny);
			applyDrag(vector, along, nx, ny);
			applyBounce(vector, nx, ny);
			return 2;
		}
		return 1;
	}

	// Takes a free sprite slot and links it into the list sorted by y, then x.
	private boolean insertIntoCell(int x, int y, int def, int record, int state) {
		if (cellFlags != null) {
			// spriteCount heads the free list; a head outside 0..63 means no slot is free, and the
			// object is not inserted.
			int sprite = this.spriteCount;
			if (sprite >= 0 && sprite < 64) {
				this.spriteCount = nextLink[sprite];
				// Pixel x goes into offsetY and pixel y into spriteX, the layout that refreshCells
				// reads back.
				offsetY[sprite] = (short) x;
				spriteX[sprite] = (short) y;
				spriteY[sprite] = (short) record;
				offsetX[sprite] = (short) def;
				// Flags are the low six bits of definition byte 3, plus 0x40 when the state
				// carries the event bit 8.
				int flags = frameDefs[def + 3] & 0x3f;
				if ((state & 8) != 0) {
					flags |= 0x40;
				}
				spriteFlags[sprite] = (byte) flags;
				if (this.anchorY != -1) {
					boolean searching = true;
					int previous = -1;
					int node = this.anchorY;
					// Inserts before the first node with a larger y, or an equal y and a larger x,
					// so an equal position goes after the existing ones.
					while (node != -1 && searching) {
						if (spriteX[node] > y || spriteX[node] == y && offsetY[node] > x) {
							prevLink[sprite] = (byte) previous;
							nextLink[sprite] = (byte) node;
							if (previous != -1) {
								nextLink[previous] = (byte) sprite;
							} else {
								this.anchorY = sprite;
							}
							if (node != -1) {
								prevLink[node] = (byte) sprite;
							}
							searching = false;
						}
						previous = node;
						node = nextLink[node];
					}
					if (!searching) {
						return true;
					}
					// No larger node was found, so the sprite is appended after the last one, or
					// becomes the head of an empty walk.
					prevLink[sprite] = (byte) previous;
					if (previous != -1) {
						nextLink[previous] = (byte) sprite;
					} else {
						this.anchorY = sprite;
					}
					nextLink[sprite] = -1;
				} else {
					this.anchorY = sprite;
					nextLink[sprite] = -1;
					prevLink[sprite] = -1;
				}
				return true;
			}
		}
		return false;
	}

	public void refreshCells(boolean visibleOnly, boolean force) {
		// Sprites are released beyond two cells outside the view and loaded within one; with visibleOnly
		// false the whole map is scanned. On the map, offsetY and spriteX are a sprite's pixel x
		// and y, offsetX its definition offset and spriteY the position of its record's state
		// byte.
		if (cellFlags != null) {
			int node = this.anchorY;
			// One cell in pixels. Release uses two cells of margin, and the load range below uses
			// one.
			int visX = tileW * cellScaleX;
			int viewXBase = visX << 1;
			int visY = tileH * cellScaleY;
			int col = blockCols;
			int viewYBase = visY << 1;
			int row = blockRows;
			// Grid size in cells: blockCols and blockRows as they are with usesOffsets, otherwise
			// divided by the cell scale.
			if (!usesOffsets) {
				col /= cellScaleX;
				row /= cellScaleY;
			}
			// Release sprites that have left the extended view.
			while (node != -1) {
				int sprite = node;
				// The next link is read before this slot is unlinked, so the walk can continue.
				node = nextLink[sprite];
				int dx = offsetY[sprite] - frame;
				int dy = spriteX[sprite] - scrollY;
				if (dx >= -viewXBase && dx <= viewXBase + MainGameCanvas.screenWidth && dy >= -viewYBase
						&& dy <= viewYBase + MainGameCanvas.screenHeight || cellFlags == null) {
					continue;
				}
				byte next = nextLink[sprite];
				short record = spriteY[sprite];
				// Clearing the loaded bit lets the object load again when it comes back into
				// range.
				cellFlags[record] &= ~1;
				// Pushes the freed slot onto the front of the free list.
				byte freeHead = (byte) spriteCount;
				spriteCount = sprite;
				nextLink[sprite] = freeHead;
				byte previous = prevLink[sprite];
				if (previous != -1) {
					nextLink[previous] = next;
				} else {
					this.anchorY = next;
				}
				if (next != -1) {
					prevLink[next] = previous;
				}
			}
			int column = 0;
			int firstRow = 0;
			int cellGridRows = row - 1;
			int cellGridCols = col - 1;
			if (visibleOnly) {
				// The range runs one cell past each screen edge and is clamped to the grid.
				// Columns are narrowed only when getCurrentUnitType is nonzero. With scrollY 100,
				// visY 32 and screenHeight 160, rows 2 to 10 are scanned.
				firstRow = (scrollY - visY) / visY;
				cellGridRows = (scrollY + visY + MainGameCanvas.screenHeight) / visY + 1;
				if (BattleScene.getCurrentUnitType() != 0) {
					column = (frame - visX) / visX;
					cellGridCols = (frame + visX + MainGameCanvas.screenWidth) / visX + 1;
				}
				if (column < 0) {
					column = 0;
				}
				if (firstRow < 0) {
					firstRow = 0;
				}
				if (cellGridCols > col - 1) {
					cellGridCols = col - 1;
				}
				if (cellGridRows > row - 1) {
					cellGridRows = row - 1;
				}
				// Nothing is rescanned while the first visible cell is unchanged, unless force is
				// set.
				if (frameSpan == column && prevAnchorX == firstRow && !force) {
					return;
				}
			}
			// Remembered for the early-return test on the next call.
			frameSpan = column;
			prevAnchorX = firstRow;
			for (; column <= cellGridCols; column++) {
				int list = (cellFlags[column << 1] & 0xff) << 8 | cellFlags[(column << 1) + 1] & 0xff;
				if (list > 0) {
					short high = (short) ((cellFlags[list] & 0xff) << 8);
					int lowPos = list + 1;
					int pos = lowPos + 1;
					int entries = high | (short) (cellFlags[lowPos] & 0xff);
					// The first tile column of this cell.
					int left = column << cellShift;
					int cellRow = 0;
					while (true) {
						int at = pos;
						if (entries <= 0) {
							break;
						}
						pos = at + 1;
						byte header = cellFlags[at];
						boolean hasEvent = (header & 8) != 0;
						// A header with bit 7 starts a cell row. Once the row is past the last
						// visible row, the rest of the column is skipped.
						if ((header & 0x80) != 0) {
							cellRow = header & 0x7f;
							if (cellRow >= firstRow && cellRow > cellGridRows) {
								break;
							}
						} else {
							int next;
							if (cellRow >= firstRow) {
								// The header byte is followed by the state byte and a definition
								// byte, plus three event bytes when header bit 3 is set.
								int stateByte = cellFlags[pos] & 0xff;
								int defPos = pos + 1;
								// Only objects whose state has its low three bits clear are
								// loaded. Header bits 4-6 give the tile row in the cell and bits
								// 0-2 the tile column.
								if ((stateByte & 7) == 0) {
									int tileRow = (cellRow << cellShift) + (header >> 4 & 7);
									int px = (left + (header & 7)) * tileW;
									int py = tileRow * tileH;
									int cx = px + (tileW >> 1);
									int cy = py + (tileH >> 1);
									int def = (cellFlags[defPos] & 0xff) * 9;
									int state = stateByte | 1;
									next = defPos + 1;
									// A definition with bytes 5 and 7 both -1 has no sprite, so
									// only its event runs; a refused event leaves bit 0 clear, and
									// the object is retried on a later scan.
									if (frameDefs[def + 5] == -1 && frameDefs[def + 7] == -1) {
										if (hasEvent && !handleEvent(cellFlags[next] & 0xff, cx, cy, pos)) {
											state &= ~1;
										}
										cellFlags[pos] = (byte) state;
									} else if (hasEvent) {
										// With a sprite and an event, the event runs only once a
										// slot is taken; with no free slot, the state stays
										// unloaded.
										if (insertIntoCell(cx, cy, def, pos, state)) {
											handleEvent(cellFlags[next] & 0xff, cx, cy, pos);
											cellFlags[pos] = (byte) state;
										}
									} else if (insertIntoCell(cx, cy, def, pos, state)) {
										cellFlags[pos] = (byte) state;
									}
								} else {
									next = defPos + 1;
								}
							} else {
								next = pos + 2;
							}
							pos = next;
							if (hasEvent) {
								// Event entries carry three more bytes, the first of which is the
								// event kind.
								pos += 3;
							}
							entries--;
						}
					}
				}
			}
			int event = 0;
			MainGameCanvas.menuScreen.resolveCollisions(cellFlags, eventCount, corners);
			// Each event whose fourth word is still 0 after resolveCollisions has its object's
			// loaded bit cleared, so it can fire again; the queue is then emptied.
			for (; event < eventCount; event++) {
				int base = event * 4;
				if (0 == corners[base + 3]) {
					int cellPos = corners[base + 2];
					byte cleared = (byte) (cellFlags[cellPos] & 0xff & ~1);
					cellFlags[cellPos] = cleared;
				}
			}
			eventCount = 0;
			return;
		}
	}

	/**
	 * Draws the visible part of the current map. Each tile is clipped to its cell, and the whole
	 * strip image is drawn shifted up by the tile's row, mirrored when bit 7 is set. Rows and
	 * columns run one past the view and are clamped to the map, and the full-screen clip is
	 * restored at the end.
	 */
	public static void drawTiles(Graphics g) {
		if (LowVehicle.current != null) {
			LowVehicle map = LowVehicle.current;
			if (map.image != null) {
				if (map.usesOffsets) {
					int firstCol = map.frame / map.tileW;
					int lastCol = firstCol + BattleScene.viewWidth / map.tileW + 1;
					// Clamped to the map width in tiles, blocks times subCols.
					if (lastCol > map.blockCols * map.subCols - 1) {
						lastCol = map.blockCols * map.subCols - 1;
					}
					int row = map.scrollY / map.tileH;
					int lastRow = row + BattleScene.viewHeight / map.tileH + 1;
					if (lastRow > map.blockRows * map.subRows - 1) {
						lastRow = map.blockRows * map.subRows - 1;
					}
					// Offset of the first, partly hidden column: frame 37 with tileW 16 starts at
					// -5.
					int startX = 0 - map.frame % map.tileW;
					int y = BattleScene.viewTop - map.scrollY % map.tileH;
					while (row <= lastRow) {
						int blockRowBase = (row >> map.subShift) * map.blockCols;
						int subRowOffset = (row & map.subMaskY) * map.subCols;
						int x = startX;
						for (int col = firstCol; col <= lastCol; col++) {
							byte group = map.tileData[blockRowBase + (col >> map.subShift)];
							byte tile = map.tileData[map.sideVector[group] + subRowOffset + (col & map.subMaskX)];
							int stripRow = tile & 0x7f;
							int mirrored = tile & 0x80;
							BaseCanvas.setClipRect(g, x, y, map.tileW, map.tileH);
							if (mirrored != 0) {
								BaseCanvas.drawMirrored(g, map.image, x, y - stripRow * map.tileH, true);
							} else {
								g.drawImage(map.image, x, y - stripRow * map.tileH, Graphics.TOP | Graphics.LEFT);
							}
							x += map.tileW;
						}
						row++;
						y += map.tileH;
					}
				} else {
					// In the flat layout, each block byte is a tile, so the clamps use the block
					// counts directly.
					int firstCol = map.frame / map.tileW;
					int lastCol = firstCol + BattleScene.viewWidth / map.tileW + 1;
					if (lastCol > map.blockCols - 1) {
						lastCol = map.blockCols - 1;
					}
					int row = map.scrollY / map.tileH;
					int lastRow = row + BattleScene.viewHeight / map.tileH + 1;
					if (lastRow > map.blockRows - 1) {
						lastRow = map.blockRows - 1;
					}
					int startX = 0 - map.frame % map.tileW;
					int y = BattleScene.viewTop - map.scrollY % map.tileH;
					for (; row <= lastRow; row++) {
						int rowBase = row * map.blockCols;
						int col = firstCol;
						int x = startX;
						while (col <= lastCol) {
							int tile = map.tileData[rowBase + col] & 0xff;
							int stripRow = tile & 0x7f;
							int mirrored = tile & 0x80;
							BaseCanvas.setClipRect(g, x, y, map.tileW, map.tileH);
							if (mirrored != 0) {
								BaseCanvas.drawMirrored(g, map.image, x, y - stripRow * map.tileH, true);
							} else {
								g.drawImage(map.image, x, y - stripRow * map.tileH, Graphics.TOP | Graphics.LEFT);
							}
							col++;
							x += map.tileW;
						}
						y += map.tileH;
					}
				}
			}
			BaseCanvas.setClipRect(g, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
		}
	}

	/**
	 * Appends (x, y, record position, 0) to the queue. It refuses once 20 events are queued, and,
	 * when BattleScene.flags has bits 1 and 8 both set, refuses every kind except 11, 12 and 13.
	 */
	private boolean queueEvent(int kind, int x, int y, int listKind) {
		boolean isMarkerKind = kind == 11 || kind == 12 || kind == 13;
		boolean markersOnly = (BattleScene.flags & 0x102) == 258;
		if (!isMarkerKind && markersOnly || eventCount >= 20) {
			return false;
		}
		int offset = eventCount * 4;
		corners[offset + 0] = x;
		corners[offset + 1] = y;
		corners[offset + 2] = listKind;
		corners[offset + 3] = 0;
		eventCount++;
		return true;
	}

	/**
	 * Outside state 5, kind 17 in state 11 releases the finish marker, kind 17 in any other state
	 * returns false, and every other kind is queued. In state 5, kind 18 stores up to five points
	 * in world units, counted by weight; the listed special kinds are queued, and everything else
	 * returns false.
	 */
	private boolean handleEvent(int eventKind, int x, int y, int listKind) {
		boolean isSpecial = eventKind == 9 || eventKind == 10 || eventKind == 20 || eventKind == 21
				|| eventKind == 22 || eventKind == 23;
		if (BattleScene.state != 5) {
			switch (eventKind) {
			case 17:
				if (BattleScene.state == 11) {
					MainGameCanvas.menuScreen.releaseFinishMarker();
					return true;
				}
				break;
			default:
				return queueEvent(eventKind, x, y, listKind);
			}
		} else {
			if (eventKind == 18 && weight < 5) {
				int offset = 2 * weight;
				prevCorners[offset + 0] = x * unitX;
				prevCorners[offset + 1] = y * unitY;
				weight++;
				return true;
			}
			if (isSpecial) {
				return queueEvent(eventKind, x, y, listKind);
			}
		}
		return false;
	}

	/**
	 * Builds a car of type carKind on the current map. spriteCount gets a random flash phase, and
	 * weight is 100 for kind 1 and 300 otherwise.
	 */
	public LowVehicle(int carKind, boolean unused, boolean unused2) {
		this();
		spriteCount = FF42D.nextRandom();
		tileSetNames = new String[] { "ec", "tu", "hp", "ex", "po", "su", "tu" };
		paletteSuffixes = new String[] { "_b", "_g", "_r", "_s", "_y", "_p" };
		tileSetParents = new int[][] { { 0, -1 }, { 0, 0 }, { 1, 3 }, { 2, 4 }, { 0, 0 }, { 0, 2 }, { 0, 5 } };
		track = LowVehicle.current;
		kind = carKind;
		usesOffsets = false;
		releaseTime = -1;
		checkFinish = false;
		this.finished = false;
		markerIndex = -1;
		weight = kind == 1 ? 100 : 300;
	}

	/**
	 * Rows by car type: [0] accel, [1] drag, [2] maxTurnRate, [4] minSpeed, [5] throttleRate, [6]
	 * brakeRate, [7] topSpeed, then [8..11] the axle correction multipliers used by kind 1. An
	 * index outside 0..5 throws ArrayIndexOutOfBoundsException.
	 */
	protected static int[] getVehicleParams(int carType) {
		int[][] carparams = { { 12800, 14080, 8960, 64, -1500, 100, 100, 3400, 6, 8, 6, 6 },
				{ 14080, 15360, 9216, 64, -1500, 110, 120, 3500, 7, 8, 7, 8 },
				{ 14080, 19200, 9728, 64, -1500, 220, 185, 4000, 8, 8, 7, 7 },
				{ 15360, 25600, 10240, 64, -1500, 300, 250, 6000, 6, 8, 8, 5 },
				{ 12800, 14080, 8960, 64, -1500, 300, 250, 6000, 6, 8, 6, 6 },
				{ 11520, 14080, 7680, 64, -1500, 150, 100, 3600, 6, 8, 6, 8 } };
		return carparams[carType];
	}

	/**
	 * Resets every handling value to its default, then overrides by kind; row selects the
	 * parameter row, and -1 keeps the defaults for kinds 1, 2, 4 and 5.
	 */
	public final void initVehicle(int row) {
		tileW = 6;
		scrollY = 8;
		tileMask = 6;
		frameSpan = 8;
		nitroCount = 0;
		surface = 0;
		nitroOn = false;
		nitroEnding = false;
		traction = 50;
		accel = 12800;
		drag = 14080;
		maxTurnRate = 8960;
		minSpeed = -1500;
		throttleRate = 140;
		brakeRate = 40;
		topSpeed = 3600;
		turnRate = 21845;
		// Kind 3 is slower and brakes harder, and turns at the full rate only when flags2 bit 7 is
		// set.
		if (kind == 3) {
			topSpeed = 2000;
			brakeRate = 200;
			turnRate = ((BattleScene.flags2 & 0x80) != 0) ? 65536 : 21845;
		}
		// row of -1 keeps the defaults.
		if ((kind == 4 || kind == 1 || kind == 2 || kind == 5) && row != -1) {
			int[] params = null;
			if (kind == 1) {
				params = getVehicleParams(row);
				tileW = params[8];
				scrollY = params[9];
				tileMask = params[10];
				frameSpan = params[11];
			} else if (kind == 4) {
				// Kind 4 takes its parameter row from BattleScene.lastIndex, while row still
				// selects its chase row below.
				params = getVehicleParams(BattleScene.lastIndex);
			} else if (kind == 2 || kind == 5) {
				// This table has a single row, so types 2 and 5 need row 0.
				params = (new int[][] { { 12800, 14080, 8960, 64, -1500, 160, 160, 3000, 131072 } })[row];
			}
			accel = params[0];
			drag = params[1];
			maxTurnRate = params[2];
			minSpeed = params[4];
			throttleRate = params[5];
			brakeRate = params[6];
			topSpeed = params[7];
			if (kind == 2 || kind == 5) {
				turnRate = params[8];
			} else if (kind == 4) {
				turnRate = 65536;
			}
		}
		if (kind == 4) {
			// One row per level tunes the shared Seeker fields; the first value also raises
			// topSpeed.
			int[][] chaseRows = { { 350, 450, 5000, 1000, 262144 }, { 300, 450, 5000, 1000, 196608 },
					{ 700, 700, 5000, 1000, 196608 }, { 350, 450, 5000, 1000, 262144 },
					{ 600, 750, 5000, 1000, 131072 }, { 700, 700, 5000, 1000, 196608 },
					{ 550, 700, 6000, 1000, 196608 }, { 600, 750, 6000, 1000, 196608 },
					{ 750, 750, 6000, 1000, 196608 }, { 650, 750, 5000, 1000, 196608 },
					{ 700, 800, 5000, 1000, 196608 }, { 750, 850, 5000, 1000, 131072 } };
			// row must be 0..11 here for kind 4.
			int[] chaseRow = chaseRows[row];
			Seeker.chaseSetting = chaseRow[0];
			Seeker.speedBonus = chaseRow[1];
			Seeker.retargetDelay = chaseRow[2];
			Seeker.retargetJitter = chaseRow[3];
			Seeker.pursuitRange = chaseRow[4];
			this.topSpeed += Seeker.chaseSetting;
			speedCap = this.topSpeed;
		}
		// Runs for every kind, so no raised nitro cap carries over into the new handling.
		speedCap = this.topSpeed;
		handling = this.topSpeed * ((BattleScene.flags2 & 0x80) == 0 ? 160 : 165) / 100;
	}

	/**
	 * Spends one charge when none is active and starts the timer in mapHeight. topSpeed 3600 gives
	 * a cap of 5940 with flags2 bit 7, or 5760 without.
	 */
	public final boolean tryNitro() {
		if (nitroCount >= 1 && !nitroOn) {
			nitroCount--;
			nitroOn = true;
			nitroEnding = false;
			mapHeight = MainGameCanvas.getElapsedTicks();
			boolean isCar = (BattleScene.flags2 & 0x80) != 0;
			int nitroBoostPct = isCar ? 65 : 60;
			speedCap = topSpeed * (100 + nitroBoostPct) / 100;
			return true;
		}
		return false;
	}

	/**
	 * Alternates between stacks 1 and 2 every 512 ticks, phase-shifted by the car's random value,
	 * and only when flashing on a slot with stacked frames.
	 */
	public final void updateStackOffset(boolean flashing) {
		int offset;
		if (flashing && MainGameCanvas.slotStacked[slot] > 0) {
			offset = (spriteCount + MainGameCanvas.getElapsedTicks() >> 9 & 1) + 1;
		} else {
			offset = 0;
		}
		stackOffset = offset;
	}

	/**
	 * Clamps to the range -maxTurnRate..maxTurnRate.
	 */
	public final void setSteer(int angle) {
		int max = this.maxTurnRate;
		if (angle >= -max) {
			if (angle > max) {
				angle = max;
			}
		} else {
			angle = -max;
		}
		this.steer = angle;
	}

	public final void brakeSteer(int dt) {
		int positive;
		// Positive steering is flipped rather than reduced; otherwise it moves by accel*dt/50,
		// clamped to maxTurnRate.
		if (steer <= 0) {
			positive = 0;
		} else {
			positive = 1;
		}
		if (positive == 0) {
			// accel 12800 with dt 50 moves steer down by 12800, and setSteer then caps it at
			// -maxTurnRate.
			int step = accel * dt / 50;
			steer -= step;
		} else {
			steer = -steer;
		}
		setSteer(steer);
	}

	/**
	 * The mirror of brakeSteer: negative steering is flipped to positive, otherwise steer rises by
	 * accel * dt / 50, clamped by setSteer.
	 */
	public final void accelerateSteer(int dt) {
		boolean negative;
		if (steer < 0) {
			negative = true;
		} else {
			negative = false;
		}
		int step;
		if (!negative) {
			step = accel * dt / 50;
			steer += step;
		} else {
			steer = -steer;
		}
		setSteer(steer);
	}

	/**
	 * Ignored while inUpdate is set, during the nitro ramp-down, and when sustain is given while
	 * drifting. Kinds 1 and 4 set drifting, which makes updateMotion keep throttling every frame.
	 */
	public final void throttle(int dt, boolean sustain) {
		if (!inUpdate) {
			boolean held = drifting && sustain;
			if (!nitroEnding && !held) {
				if (kind == 1 || kind == 4) {
					drifting = true;
				}
				// throttleRate 140 with dt 50 adds 140 before the clamp.
				speed = throttleRate * dt / 50 + speed;
				clampSpeed(speed);
			}
		}
	}

	/**
	 * Ends nitro and brakes harder at lower speed; below 200 the car stops.
	 */
	public final void coastSpeed(int dt) {
		endNitro();
		// The weight is 128 at topSpeed and rises as speed drops; topSpeed 3600 and speed 2300
		// give 128 + 1300 * 128 / 2600 = 192. brakeRate 40 and dt 50 then take 60 off speed.
		// topSpeed must not be 1000.
		int brakeWeight = 128 + (topSpeed - speed) * 128 / (topSpeed - 1000);
		speed -= brakeRate * dt / 50 * brakeWeight / 128;
		clampSpeed(speed);
		drifting = false;
		if (speed < 200) {
			speed = 0;
		}
	}

	/**
	 * Forward, this uses the same weight over 256, half of coastSpeed's loss: 192 * 40 / 256 = 30.
	 * In reverse it subtracts 160 * dt / 50, and clampSpeed stops it at minSpeed.
	 */
	public final void brakeSpeed(int dt) {
		int amount;
		int divisor;
		if (speed >= 0) {
			amount = (128 + (topSpeed - speed) * 128 / (topSpeed - 1000)) * (brakeRate * dt / 50);
			divisor = 256;
		} else {
			// Reversing brakes at a fixed 160*dt/50.
			amount = 160 * dt;
			divisor = 50;
		}
		int loss = amount / divisor;
		speed -= loss;
		clampSpeed(speed);
		resetNitro();
		drifting = false;
	}

	public void updateMotion(int elapsed) {
		// Reset on each update; here it scales both axle target speeds.
		traction = 65;
		if (drifting) {
			throttle(elapsed, false);
		}
		// Nitro for kind 1: while active (1200 or 2000 ticks) it keeps throttling; after that, the
		// ramp-down (700 or 3500 ticks) lowers speed by frameDelta * (speedCap - topSpeed) /
		// duration each frame. With speedCap 5940, topSpeed 3600, duration 700 and delta 35, that
		// is 117 per frame.
		if (kind == 1) {
			boolean isCar = (BattleScene.flags2 & 0x80) != 0;
			boolean boosting = nitroOn || nitroEnding;
			if (boosting) {
				if (!nitroOn) {
					int nitroDurationMs = isCar ? 700 : 3500;
					boolean expired = MainGameCanvas.getElapsedTicks() - mapHeight > nitroDurationMs;
					if (!expired) {
						int dspeed = MainGameCanvas.getFrameDelta() * (speedCap - topSpeed) / nitroDurationMs;
						speed -= dspeed;
						clampSpeed(speed);
					} else {
						nitroEnding = false;
						speedCap = topSpeed;
					}
				} else {
					int boostMs = isCar ? 1200 : 2000;
					boolean expired = MainGameCanvas.getElapsedTicks() - mapHeight > boostMs;
					if (!expired) {
						throttle(MainGameCanvas.getFrameDelta(), false);
					} else {
						endNitro();
					}
				}
			} else {
				speedCap = topSpeed;
			}
		}
		if (speed > 200) {
			int[] frontDirection = new int[2];
			FF42D.assign(frontDirection, frontVelocity);
			FF42D.normalize(frontDirection);
			int[] rearDirection = new int[2];
			FF42D.assign(rearDirection, velocity);
			FF42D.normalize(rearDirection);
			FF42D.dot(frontDirection, rearDirection);
		}
		// Front axle: steering direction against the current front velocity.
		int frontSpeed = speed * traction;
		// steer / 256 is the angle passed to FF42D.sin and cos, on the same 360 scale loadTileSet
		// uses; maxTurnRate 8960 gives 35.
		int theta = steer / 256;
		int[] frontTarget = { FF42D.sin(theta), FF42D.cos(theta) };
		FF42D.scale(frontTarget, frontSpeed / 256);
		// The front velocity split into (side, forward) parts in the car's own frame.
		int[] frontLocal = { FF42D.dot(frontVelocity, sideVector) / 256, FF42D.dot(frontVelocity, heading) / 256 };
		int[] frontFix = new int[2];
		frontFix[0] = frontTarget[0] - frontLocal[0];
		frontFix[1] = frontTarget[1] - frontLocal[1];
		// With no recent contact, kind 1 doubles the sideways correction at the front while
		// |steer| is below 2048, and at the rear below 4096.
		if (kind == 1 && cooldown == 0 && Math.abs(steer) < 2048) {
			frontFix[0] <<= 1;
		}
		// Per-axle weights: tileW, scrollY, tileMask and frameSpan, from initVehicle or from the
		// surface reset further down.
		frontFix[0] *= scrollY;
		frontFix[1] *= tileW;
		// Rear axle: straight ahead against the current velocity.
		int rearSpeed = speed * traction;
		int[] rearTarget = { 0, rearSpeed };
		int[] rearLocal = { FF42D.dot(velocity, sideVector) / 256, FF42D.dot(velocity, heading) / 256 };
		int[] rearFix = new int[2];
		rearFix[0] = rearTarget[0] - rearLocal[0];
		rearFix[1] = rearTarget[1] - rearLocal[1];
		if (kind == 1 && cooldown == 0 && Math.abs(steer) < 4096) {
			rearFix[0] <<= 1;
		}
		rearFix[0] *= frameSpan;
		rearFix[1] *= tileMask;
		// The two forward corrections are summed and given to both axles, so both points get the
		// same forward push while the sideways corrections stay per axle.
		int frontForward = frontFix[1];
		frontFix[1] += rearFix[1];
		rearFix[1] += frontForward;
		int[] frontWorld = new int[2];
		rotateInto(frontFix, frontWorld);
		int[] rearWorld = new int[2];
		rotateInto(rearFix, rearWorld);
		int ticks = MainGameCanvas.getFrameDelta();
		pushX = 0;
		pushY = 0;
		// Each update adds a sixteenth of the rotated correction to the velocities.
		frontVelocity[0] += frontWorld[0] >> 4;
		frontVelocity[1] += frontWorld[1] >> 4;
		velocity[0] += rearWorld[0] >> 4;
		velocity[1] += rearWorld[1] >> 4;
		// Velocities are per 1000 ticks; 3600 over a 50-tick frame moves 180 units.
		positionAhead[0] += frontVelocity[0] * ticks / 1000;
		positionAhead[1] += frontVelocity[1] * ticks / 1000;
		position[0] += velocity[0] * ticks / 1000;
		position[1] += velocity[1] * ticks / 1000;
		// Rebuilds heading and corners, saving the old corners into prevCorners for the sweep
		// below.
		updateHeading();
		// Terrain under the corner midpoint: the same lookup as tileIndexAt or blockIndexAt, with
		// tileMask applied. Off the map reads as 128.
		if (!offScreen) {
			int ax = this.tileH;
			int ay = this.anchorY;
			int px = ax / unitX;
			int py = ay / unitY;
			int cell;
			if (LowVehicle.current.usesOffsets) {
				LowVehicle map = LowVehicle.current;
				if (px >= 0 && py >= 0 && px < map.kind && py < map.mapHeight) {
					int tileX = px / map.tileW;
					int tileY = py / map.tileH;
					int subX = tileX & map.subMaskX;
					int blockX = tileX >> map.subShift;
					int subRowOffset = (tileY & map.subMaskY) * map.subCols;
					int blockIndex = (tileY >> map.subShift) * map.blockCols + blockX;
					byte group = map.tileData[blockIndex];
					int tile = map.tileData[map.sideVector[group] + subRowOffset + subX] & map.tileMask;
					cell = map.tileAttrs[tile];
				} else {
					cell = 128;
				}
			} else {
				LowVehicle map = LowVehicle.current;
				if (px >= 0 && py >= 0 && px < map.kind && py < map.mapHeight) {
					int block = px / map.tileW + py / map.tileH * map.blockCols;
					int tile = map.tileData[block] & map.tileMask;
					cell = map.tileAttrs[tile];
				} else {
					cell = 128;
				}
			}
			surface = cell;
			slowed = false;
			// The rear multipliers go back to 6 and 8 on every on-screen update.
			tileMask = 6;
			frameSpan = 8;
			// Bits 1 and 2 mark a slowing surface, read by clampSpeed.
			if ((surface & 6) != 0) {
				slowed = true;
			}
		}
		hitWall = false;
		hitWall = false;
		int[] point = new int[2];
		int[] previous = new int[2];
		boolean hit = false;
		// Sweep each tracked corner from its previous position to its new one.
		sweep: {
			// Sweeps corners 0, 1, 3 and 2 in that order, and the first stopping contact ends the
			// whole sweep. Triples are (tile, x, y), where -1 means off the map: only kind 1 tests
			// the border there, and for other cars tileAttr(-1) is 0, so they never collide off
			// the map. A wall result of 1 sets a push but does not stop the sweep.
			point[0] = corners[0];
			point[1] = corners[1];
			previous[0] = prevCorners[0];
			previous[1] = prevCorners[1];
			int[] firstCells = cellsAlongLine(point[0], point[1], previous[0], previous[1]);
			for (int k = 0; k < firstCells.length; k += 3) {
				int tile = firstCells[k];
				if (tile == -1 && kind == 1) {
					if (collideBorder(point, frontVelocity) != 0) {
						hit = true;
						break sweep;
					}
				} else if ((track.tileAttr(tile) & 0x80) != 0
						&& collideSegment(tile, firstCells[k + 1], firstCells[k + 2], point, frontVelocity) == 2) {
					hit = true;
					break sweep;
				}
			}
			point[0] = corners[2];
			point[1] = corners[3];
			previous[0] = prevCorners[2];
			previous[1] = prevCorners[3];
			int[] secondCells = cellsAlongLine(point[0], point[1], previous[0], previous[1]);
			for (int k = 0; k < secondCells.length; k += 3) {
				int tile = secondCells[k];
				if (tile == -1 && kind == 1) {
					if (collideBorder(point, frontVelocity) != 0) {
						hit = true;
						break sweep;
					}
				} else if ((track.tileAttr(tile) & 0x80) != 0
						&& collideSegment(tile, secondCells[k + 1], secondCells[k + 2], point, frontVelocity) == 2) {
					hit = true;
					break sweep;
				}
			}
			point[0] = corners[6];
			point[1] = corners[7];
			previous[0] = prevCorners[6];
			previous[1] = prevCorners[7];
			int[] thirdCells = cellsAlongLine(point[0], point[1], previous[0], previous[1]);
			for (int k = 0; k < thirdCells.length; k += 3) {
				int tile = thirdCells[k];
				if (tile == -1 && kind == 1) {
					if (collideBorder(point, frontVelocity) != 0) {
						hit = true;
						break sweep;
					}
				} else if ((track.tileAttr(tile) & 0x80) != 0
						&& collideSegment(tile, thirdCells[k + 1], thirdCells[k + 2], point, frontVelocity) == 2) {
					hit = true;
					break sweep;
				}
			}
			point[0] = corners[4];
			point[1] = corners[5];
			previous[0] = prevCorners[4];
			previous[1] = prevCorners[5];
			int[] fourthCells = cellsAlongLine(point[0], point[1], previous[0], previous[1]);
			for (int k = 0; k < fourthCells.length; k += 3) {
				int tile = fourthCells[k];
				if (tile == -1 && kind == 1) {
					if (collideBorder(point, frontVelocity) != 0) {
						hit = true;
						break sweep;
					}
				} else if ((track.tileAttr(tile) & 0x80) != 0
						&& collideSegment(tile, fourthCells[k + 1], fourthCells[k + 2], point, frontVelocity) == 2) {
					hit = true;
					break sweep;
				}
			}
		}
		// Applies the push and rebuilds the corners, leaving prevCorners as they are.
		if (hit) {
			hitWall = true;
			recomputeCorners();
		}
		followsPlayer = false;
		// Car contact: the first other racer with a nonzero heading whose corner midpoint lies
		// within reach, 20 * unitX. A box test of 524288 per axis runs before the squared
		// distance.
		if (!offScreen) {
			collidedIndex = -1;
			if (BattleScene.listeners != null) {
				int count = BattleScene.listeners.size();
				int midX = this.tileH;
				int midY = this.anchorY;
				int prevMidX = this.prevAnchorX;
				int prevMidY = this.prevAnchorY;
				int reach = 20 * unitX;
				for (int n = 0; n < count; n++) {
					LowVehicle other = (LowVehicle) BattleScene.listeners.elementAt(n);
					if (!equals(other) && other.isRacer && (other.heading[0] != 0 || other.heading[1] != 0)) {
						int otherX = other.tileH;
						int dx = midX - otherX;
						int otherY = other.anchorY;
						int dy = midY - otherY;
						if (FF42D.abs(dx) <= 524288 && FF42D.abs(dy) <= 524288) {
							// Positive means the midpoints are closer than reach.
							int overlap = FF42D.square(reach) - FF42D.lengthSquared(dx, dy);
							if (overlap > 0) {
								int[] direction = new int[2];
								collidedIndex = n;
								// Separation follows the line from the other car to this car's
								// previous midpoint.
								direction[0] = prevMidX - otherX;
								direction[1] = prevMidY - otherY;
								FF42D.normalize(direction);
								// Half the root of the overlap, plus reach >> 10 when the current
								// offset points against that line.
								int push = FF42D.sqrt(overlap) >> 1;
								int[] offset = { midX - otherX, midY - otherY };
								if (direction[0] * offset[0] + direction[1] * offset[1] < 0) {
									push += reach >> 10;
								}
								int selfX = direction[0] * push;
								int shareY = direction[1] * push;
								int selfY;
								int otherPushY;
								int otherPushX;
								// Two cars that are not kind 1 each move the full push. A kind-1
								// car never moves here; the other car moves double instead.
								if (kind != 1) {
									if (other.kind != 1) {
										selfY = shareY;
										otherPushY = shareY;
										otherPushX = selfX;
									} else {
										selfY = shareY * 2;
										otherPushY = 0;
										selfX *= 2;
										otherPushX = 0;
									}
								} else {
									otherPushY = shareY * 2;
									otherPushX = selfX * 2;
									selfX = 0;
									selfY = 0;
								}
								positionAhead[0] += selfX;
								positionAhead[1] += selfY;
								position[0] += selfX;
								position[1] += selfY;
								other.positionAhead[0] -= otherPushX;
								other.positionAhead[1] -= otherPushY;
								other.position[0] -= otherPushX;
								other.position[1] -= otherPushY;
								int[] otherVelocity = new int[2];
								otherVelocity[0] = (other.frontVelocity[0] + other.velocity[0]) / 2;
								otherVelocity[1] = (other.frontVelocity[1] + other.velocity[1]) / 2;
								int[] ownVelocity;
								// Takes the rear velocity when the separation line points along
								// heading, and the front velocity otherwise.
								if (direction[0] * heading[0] + direction[1] * heading[1] >= 0) {
									ownVelocity = velocity;
								} else {
									ownVelocity = frontVelocity;
								}
								int[] relative = new int[2];
								relative[0] = ownVelocity[0] - otherVelocity[0];
								relative[1] = ownVelocity[1] - otherVelocity[1];
								// along is measured before the extra 150 push is added.
								int along = (direction[0] * relative[0] + direction[1] * relative[1]) / 256;
								int boostScale;
								// Equal weights scale the push by 100; otherwise this car's weight
								// is used, so a weight of 300 adds direction * 450.
								if (weight == other.weight) {
									boostScale = 100;
								} else {
									boostScale = weight;
								}
								relative[0] += direction[0] * 150 * boostScale / 100;
								relative[1] += direction[1] * 150 * boostScale / 100;
								// Both speeds change by half the relative vector's projection:
								// this car's along the line, the other car's against it.
								applyThrust(relative, direction[0], direction[1]);
								other.applyThrust(relative, -direction[0], -direction[1]);
								applyDrag(relative, along, direction[0], direction[1]);
								applyDrag(relative, along, -direction[0], -direction[1]);
								// Only the first contact found is resolved in each update.
								break;
							}
						}
					}
				}
			}
			hitCar = collidedIndex != -1;
			if (hitCar) {
				// Both cars' onCollide run, and followsPlayer is set when the other car is
				// menuScreen.board.
				LowVehicle other = (LowVehicle) BattleScene.listeners.elementAt(collidedIndex);
				other.onCollide(this);
				this.onCollide(other);
				if ((Object) other == MainGameCanvas.menuScreen.board) {
					followsPlayer = true;
				}
				recomputeCorners();
			}
		} else {
			hitCar = false;
		}
		// Any contact resets cooldown to 6; clear updates count it down to 0.
		if (!hitWall && !hitCar) {
			if (cooldown > 0) {
				cooldown = cooldown - 1;
			}
		} else {
			cooldown = 6;
		}
		// Steering relaxes toward 0 without crossing it; drag 14080 over 50 ticks takes off 2750.
		int relax = ticks * drag / 256;
		int newSteer = steer - FF42D.sign(steer) * relax;
		if (newSteer * steer < 0) {
			newSteer = 0;
		}
		steer = newSteer;
		inUpdate = false;
		if (this.releaseTime < MainGameCanvas.getElapsedTicks()) {
			usesOffsets = false;
		}
		// Sets finished once the center's y is at or above, that is at most, the y of point
		// eventCount of the type-98 object.
		if (checkFinish) {
			int pair = eventCount;
			int finishObject = findObjectInCurrent(98);
			if (finishObject != -1 && centerY() <= pointWorldY(finishObject, pair)) {
				this.finished = true;
			}
		}
	}

	/**
	 * Adds the pending push to both points, then rebuilds the side vector, the velocity split, the
	 * frame and the six corners around the center. Unlike saveAndRecomputeCorners, it leaves
	 * prevCorners untouched.
	 */
	public final void recomputeCorners() {
		positionAhead[0] += pushX;
		positionAhead[1] += pushY;
		position[0] += pushX;
		position[1] += pushY;
		pushX = 0;
		pushY = 0;
		sideVector[0] = heading[1];
		sideVector[1] = -heading[0];
		projectVelocities();
		frame = frameFromHeading();
		int cx = centerX();
		int cy = centerY();
		for (int p = 0; p < 6; p++) {
			corners[p * 2] = cx + frameDx(p);
			corners[p * 2 + 1] = cy + frameDy(p);
		}
		int x0 = corners[0];
		int y0 = corners[1];
		// Midpoint of corners 0 and 2, with the shift after the subtraction: 100 and 140 give 120.
		tileH = x0 + (corners[4] - x0 >> 1);
		anchorY = y0 + (corners[5] - y0 >> 1);
	}

	/**
	 * Moves the current corners into prevCorners and rebuilds them for the new center. It stores
	 * both midpoints; the previous one sets the separation line in car contacts.
	 */
	protected final void saveAndRecomputeCorners() {
		int cx = centerX();
		int cy = centerY();
		for (int k = 0; k < 12; k++) {
			prevCorners[k] = corners[k];
		}
		for (int p = 0; p < 6; p++) {
			corners[p * 2] = cx + frameDx(p);
			corners[p * 2 + 1] = cy + frameDy(p);
		}
		int x0 = corners[0];
		int y0 = corners[1];
		tileH = x0 + (corners[4] - x0 >> 1);
		anchorY = y0 + (corners[5] - y0 >> 1);
		int px0 = prevCorners[0];
		int py0 = prevCorners[1];
		prevAnchorX = px0 + (prevCorners[4] - px0 >> 1);
		prevAnchorY = py0 + (prevCorners[5] - py0 >> 1);
	}
}
