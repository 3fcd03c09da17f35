/*
 * Loads a tile map from resources, answers tile and trigger queries on it, and draws its
 * background tiles and the objects placed in its sectors. load must run first, since it fills
 * every array the other methods index and builds a pool of 64 object slots as a free list.
 * updateVisibleRange moves sector objects into and out of that pool as the view scrolls, keeping
 * the active list ordered by y and then x. paintBackground draws the layer-0 objects and paint
 * draws the layer-2 objects. recordPathPoint, findPathIndex and updatePathFollow share pathPoints
 * and pathShift, so agents can follow a short recorded trail behind an actor.
 */
package com.ixtatec.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Squared distance, compared with FF42D.lengthSquared in recordPathPoint: once an actor has
     * moved farther than this, a point is recorded even if its heading has not changed.
     */
    public static final int moveThreshold = FF42D.square(524288);
    /**
     * Squared minimum move: unless the path is empty, no point is recorded until the actor has
     * moved farther than this.
     */
    public static final int moveMinDistance = FF42D.square(196608);
    /**
     * The three padding values are set at the end of load as 6, 3 and 3 tile widths, so they only
     * hold after a load.
     */
    public static int screenPadX;
    public static int screenPadY;
    public static int screenPadBottom;

    /**
     * Draws static object frames and backs every AnimationPlayer in objectBubble; it is set to
     * null when sprite loading throws, and drawObjectsLayer then draws nothing.
     */
    protected SpriteSet animator;

    /**
     * Links for the 64 pool slots: free slots are chained through nextIndex from freeObject, and
     * active slots are doubly linked from firstObject, with -1 ending both chains; byte storage is
     * enough because slot numbers stay below 64.
     */
    protected byte[] nextIndex = new byte[64];
    protected byte[] prevIndex = new byte[64];

    /**
     * Per-slot parallel arrays: objectOffset is the start of the object's 9-byte entry in
     * objectSpec, objectX and objectY are its centre in map pixels, and objectCellIndex is the
     * position in sectorData of the record's flag byte.
     */
    protected short[] objectOffset = new short[64];
    protected short[] objectX = new short[64];
    protected short[] objectY = new short[64];
    protected short[] objectCellIndex = new short[64];
    /**
     * Bits 0-5 come from spec byte 3; bit 64 marks the triggered state that selects spec frame 6
     * and the byte-8 bubble, bit 16 enables hit tests and bit 4 allows the bubble to reset after
     * playing.
     */
    protected byte[] objectFlags = new byte[64];
    protected AnimationPlayer[] objectBubble = new AnimationPlayer[64];

    private Image tileSheet;
    /**
     * Layer filter passed to load, tested against spec byte 1, the first word of each object
     * record and the high byte of each trigger's first word.
     */
    private int layerMask;
    private short mapWidth, mapHeight;
    private short layerCount;
    private short flagBits;
    /**
     * In block mode the map grid holds block ids and each block is a blockWidth by blockHeight
     * sub-grid; the same blockShift divides both columns and rows, and the masks work only for
     * power-of-two sizes.
     */
    private short blockWidth, blockHeight, blockShift;
    private short blockMaskX, blockMaskY;

    /**
     * Each entry packs three bytes read in order into one int: the first byte in bits 16-23, the
     * second in bits 8-15, the third in bits 0-7.
     */
    private int[] tileCodes;
    /**
     * sectorCount is the number of sector columns across the map, mapWidth*blockWidth/sectorWidth,
     * and sectorShift is log2(sectorWidth) for turning a sector column or row into a tile index.
     */
    private short sectorCount, sectorWidth, sectorHeight, sectorShift;
    /**
     * Start of each block's tile sub-grid in tileIndices, placed after the mapWidth*mapHeight
     * grid.
     */
    private int[] layerOffsets;
    private byte[] tileIndices;
    /**
     * Offsets into objectRecords; each record is a layer-mask word, a word with the type in its
     * high byte and the point count in its low byte, then one word pair per point.
     */
    private short[] objectRecordStarts;
    private short[] objectRecords;
    private short[] triggerIndex;
    /**
     * Begins with a big-endian 2-byte offset for each sector column (0 means empty); each list
     * starts with a 16-bit count, followed by row headers and object entries.
     */
    private byte[] sectorData;
    private byte[] tileTypes;

    private short objectCount;
    private short labelCount;
    /**
     * currentObject is the rewind/next cursor, freeObject heads the free slot chain and
     * firstObject heads the active draw list; -1 means empty.
     */
    private int currentObject, freeObject, firstObject;
    /**
     * Column and row starts of the last sector scan; load sets them to -1 so the first clipped
     * scan always runs.
     */
    private int viewStartX, viewStartY;
    /**
     * Caps the recorded path at 10 points and sizes pathPoints for 10 x,y pairs.
     */
    private int maxObjects;
    private int pathLength;
    private int lastHeading;
    /**
     * x,y pairs in order from oldest to newest; the first pathLength pairs are valid.
     */
    private int[] pathPoints;
    /**
     * How many points the last recordPathPoint dropped from the front (0 or 1); it is reset on
     * every call, and updatePathFollow uses it to shift agent indices.
     */
    public int pathShift;
    public int viewX, viewY;
    public int tileWidth, tileHeight;
    public int pixelWidth, pixelHeight;
    public short entryCount;
    public short triggerCount;
    public boolean blockMode;
    /**
     * Set to 255 by load and applied to tile bytes before they index tileTypes.
     */
    public int tileMask;

    /**
     * Each entry is a signed byte from the tile data shifted left by 2; this stays null when the
     * count is zero or less.
     */
    public short[] auxTable;
    /**
     * Trigger layout: word 0 has the side count in its low byte and a layer mask in its high byte;
     * words 1-4 are the min x, min y, max x and max y cells; then come five words per side: vertex
     * x, vertex y, packed offset, normal x, normal y.
     */
    public short[] triggerData;
    /**
     * Nine bytes per object type: byte 1 layer mask, 2 hit radius, 3 behaviour flags, 4 draw flags
     * (bit 1 layer, bit 0 anchor), 5 idle frame, 6 triggered frame, 7 and 8 label indices for the
     * bubble sequences.
     */
    public byte[] objectSpec;
    public String[] labels;

    /**
     * Four ints per queued event: x, y, the sectorData position of the record's flag byte, and a
     * result word; 80 ints hold the 20 events queueEvent allows.
     */
    int[] pendingEvents;
    int pendingCount;
    int markerCount;
    /**
     * World-coordinate pairs; 10 ints hold the 5 markers handleEvent accepts.
     */
    int[] markers;
    boolean enabled = true;

    /**
     * record is an offset into objectRecords, and slot picks a word pair after the two header
     * words; the result is the low 14 bits of the pair's first word.
     */
    public final int getRecordSprite(int record, int slot) {
        return objectRecords[record + slot * 2 + 2] & 0x3fff;
    }

    /**
     * Combines the top two bits of both words into one 4-bit value, with bits 0-1 from the first
     * word and bits 2-3 from the second; for example 0xC000 and 0x4000 give 3 | 4 = 7.
     */
    public final int getRecordFlags(int record, int slot) {
        int pos = record + slot * 2 + 2;
        return (objectRecords[pos] & 0xC000) >> 14 | (objectRecords[pos + 1] & 0xC000) >> 12;
    }

    public TileMap() {
        maxObjects = 10;
        pathPoints = new int[maxObjects * 2];
        pendingEvents = new int[80];
        markers = new int[10];
    }

    /**
     * Only pathLength and pathShift are cleared; old coordinates stay in pathPoints but are
     * ignored.
     */
    public final void reset() {
        pathLength = 0;
        pathShift = 0;
    }

    protected final int getPathY(int index) {
        return pathPoints[index * 2 + 1];
    }

    /**
     * Draws the layer-2 objects (spec draw flag bit 1 set) over the full screen; this is the pass
     * after paintBackground has drawn the tiles and the layer-0 objects.
     */
    public final void paint(Graphics graphics) {
        SpriteCanvas.setClipRect(graphics, 0, 0, IsoGameCanvas.screenWidth, IsoGameCanvas.screenHeight);
        drawObjectsLayer(graphics, 2);
    }

    protected final int getPathX(int index) {
        return pathPoints[index * 2];
    }

    public final int getRecordFrame(int record, int slot) {
        return objectRecords[record + slot * 2 + 3] & 0x3fff;
    }

    /**
     * Returns the pixel centre of the tile row held in the pair's second word; with 16-pixel
     * tiles, row 3 gives 3*16+8 = 56.
     */
    public final int getRecordPixelY(int record, int slot) {
        return (objectRecords[record + slot * 2 + 3] & 0x3fff) * tileHeight + (tileHeight >> 1);
    }

    public final int getRecordPixelX(int record, int slot) {
        return (objectRecords[record + slot * 2 + 2] & 0x3fff) * tileWidth + (tileWidth >> 1);
    }

    /**
     * rewind and next walk the active list in draw order; next keeps returning -1 once the end is
     * reached.
     */
    public final int rewind() {
        currentObject = firstObject;
        return currentObject;
    }

    public final int next() {
        if (currentObject != -1)
            currentObject = nextIndex[currentObject];
        return currentObject;
    }

    /**
     * Uses the same margin as the culling in updateVisibleRange: two sector spans beyond each
     * screen edge, so with 16-pixel tiles and 4-tile sectors the margin is 128 pixels. Without
     * sector data nothing counts as outside.
     */
    public final boolean isOutsideView(int x, int y) {
        if (sectorData != null) {
            int marginX = tileWidth * sectorWidth << 1;
            int marginY = tileHeight * sectorHeight << 1;
            int dx = x - viewX, dy = y - viewY;
            if (dx < -marginX || dx > marginX + IsoGameCanvas.screenWidth
                    || dy < -marginY || dy > marginY + IsoGameCanvas.screenHeight)
                return true;
        }
        return false;
    }

    /**
     * -2 clears bit 0 (the spawned mark), so the record is considered again on the next scan; a
     * true flag sets bit 1, which keeps bits 0-2 nonzero and stops spawning. false only clears bit
     * 0.
     */
    public final void setSectorFlag(int sector, boolean flag) {
        if (sectorData != null) {
            sectorData[sector] &= -2;
            if (flag)
                sectorData[sector] |= 2;
        }
    }

    public final boolean hasPathPoint(int index) {
        if (index < pathLength)
            return true;
        return false;
    }

    /**
     * A negative index gives 0; otherwise the index is masked with tileMask before the lookup.
     */
    public final int getTileType(int i) {
        if (i >= 0)
            return tileTypes[i & tileMask];
        return 0;
    }

    /**
     * Reads the flat grid as mapWidth columns; a point outside the map gives 128.
     */
    public final int getTileTypeAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < pixelWidth && y < pixelHeight) {
            int cell = (x / tileWidth) + (y / tileHeight) * mapWidth;
            int tile = tileIndices[cell] & tileMask;
            return tileTypes[tile];
        }
        return 128;
    }

    /**
     * Returns the unsigned tile byte from the flat grid, or -1 outside the map.
     */
    public final int getTileIndexAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < pixelWidth && y < pixelHeight) {
            int cell = (x / tileWidth) + (y / tileHeight) * mapWidth;
            return tileIndices[cell] & 255;
        }
        return -1;
    }

    /**
     * Goes through the block grid. For example, with 4x4 blocks (blockShift 2), cell (9,6) gives
     * inBlockX 1, blockX 2, inBlockY (6&3)*4 = 8 and blockIndex 1*mapWidth+2; the tile is then at
     * layerOffsets[blockId]+9.
     */
    public final int getLayerTileAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < pixelWidth && y < pixelHeight) {
            int cellX = x / tileWidth;
            int cellY = y / tileHeight;
            int inBlockX = cellX & blockMaskX;
            int blockX = cellX >> blockShift;
            int inBlockY = (cellY & blockMaskY) * blockWidth;
            int blockIndex = (cellY >> blockShift) * mapWidth + blockX;
            byte blockId = tileIndices[blockIndex];
            return tileIndices[layerOffsets[blockId] + inBlockY + inBlockX] & 255;
        }
        return -1;
    }

    /**
     * Same block lookup as getLayerTileAt, but returns the tile's type, or 128 outside the map.
     */
    public final int getLayerTypeAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < pixelWidth && y < pixelHeight) {
            int cellX = x / tileWidth;
            int cellY = y / tileHeight;
            int inBlockX = cellX & blockMaskX;
            int blockX = cellX >> blockShift;
            int inBlockY = (cellY & blockMaskY) * blockWidth;
            int blockIndex = (cellY >> blockShift) * mapWidth + blockX;
            byte blockId = tileIndices[blockIndex];
            int tile = tileIndices[layerOffsets[blockId] + inBlockY + inBlockX] & tileMask;
            return tileTypes[tile];
        }
        return 128;
    }

    /**
     * Types 9, 10 and 20-23 count as unit events. In state 5, type 18 stores up to five markers
     * and unit events are queued; in any other state, type 17 calls releaseFinishMarker only in
     * state 11, and all other types are queued. The result tells updateVisibleRange whether to
     * keep the record's bit 0.
     */
    private boolean handleEvent(int type, int x, int y, int record) {
        int isUnit;
        if (type != 9 && type != 10
                && type != 20 && type != 21
                && type != 22 && type != 23)
            isUnit = 0;
        else
            isUnit = 1;
        if (BattleScene.state == 5) {
            if (type == 18 && markerCount < 5) {
                int base = 2 * markerCount;
                markers[base + 0] = Director.pixelToWorldX(x);
                markers[base + 1] = Director.pixelToWorldY(y);
                markerCount++;
                return true;
            }
            if (isUnit != 0)
                return queueEvent(type, x, y, record);
        } else {
            switch (type) {
                case 17:
                    if (BattleScene.state == 11) {
                        IsoGameCanvas.gameLogic.releaseFinishMarker();
                        return true;
                    }
                    break;
                default:
                    return queueEvent(type, x, y, record);
            }
        }
        return false;
    }

    /**
     * Types 11-13 always pass; other types are refused while BattleScene.flags has both bits 2 and
     * 256 set. Every type is refused once 20 events are pending.
     */
    private boolean queueEvent(int type, int x, int y, int record) {
        int isUnit;
        if (type != 11 && type != 12 && type != 13)
            isUnit = 0;
        else
            isUnit = 1;
        int flagged;
        if ((BattleScene.flags & 258) == 258)
            flagged = 1;
        else
            flagged = 0;
        if (isUnit == 0 && flagged != 0 || pendingCount >= 20)
            return false;
        int base = pendingCount * 4;
        pendingEvents[base + 0] = x;
        pendingEvents[base + 1] = y;
        pendingEvents[base + 2] = record;
        // The result word starts at 0; if it is still 0 after resolveCollisions,
        // updateVisibleRange clears the record's bit 0.
        pendingEvents[base + 3] = 0;
        pendingCount++;
        return true;
    }

    /**
     * Runs once from load, before the pool exists. Every object entry in every sector column gets
     * the low four bits of its flag byte cleared, and bit 4 set when spec byte 1 does not overlap
     * layerMask, so records on another layer never meet the spawn test (bits 0-2 clear).
     */
    public final void updateObjects() {
        if (this.sectorData != null) {
            for (int sector = 0; sector < sectorCount; sector++) {
                // Big-endian 16-bit offset of this column's list; 0 means the column has no
                // objects.
                int start = (this.sectorData[sector << 1] & 255) << 8 | this.sectorData[(sector << 1) + 1] & 255;
                if (start > 0) {
                    short hi = (short) ((this.sectorData[start] & 255) << 8);
                    short count = (short) (this.sectorData[start + 1] & 255);
                    int pos = start + 2;
                    count = (short) (hi | count);
                    while (count > 0) {
                        byte flag = this.sectorData[pos++];
                        // negative headers mark a new row and are not counted as objects
                        if (flag >= 0) {
                            if ((flag & 8) == 0) {
                                this.sectorData[pos] &= -16;
                                // Index of spec byte 1 (the layer mask) for the object type in the
                                // byte after the flag byte.
                                int specIdx = (this.sectorData[pos + 1] & 255) * 9 + 1;
                                if ((objectSpec[specIdx] & layerMask) == 0)
                                    this.sectorData[pos] |= 4;
                                pos += 2;
                            } else {
                                this.sectorData[pos] &= -16;
                                int specIdx = (this.sectorData[pos + 1] & 255) * 9 + 1;
                                if ((objectSpec[specIdx] & layerMask) == 0)
                                    this.sectorData[pos] |= 4;
                                // Entries whose header has bit 8 set carry three more bytes: flag,
                                // type and three trailing bytes make 5, compared with 2 for a
                                // plain entry.
                                pos += 5;
                            }
                            count--;
                        }
                    }
                }
            }
        }
    }

    /**
     * The tile position is converted to map pixels, including the dashHeight offset that drawing
     * adds. true means the circles overlap, even if the object was already hit.
     */
    public final boolean checkObjectHit(int index, int tileX, int tileY, int radius) {
        // index is a pool slot, and only slots with flag bit 16 are tested. The reach is spec
        // radius plus radius, and the overlap is strict: radius 10 + 6 = 16 against dx 9, dy 12
        // gives 256-225 > 0, a hit.
        if (sectorData != null && index != -1) {
            int objX = Director.worldToScreenX(tileX) + viewX;
            int objY = Director.worldToScreenY(tileY) + viewY - BattleScene.dashHeight;
            byte flags = objectFlags[index];
            if ((flags & 16) != 0) {
                short specBase = objectOffset[index];
                short dstX = objectX[index], dstY = objectY[index];
                int range = objectSpec[specBase + 2] + radius;
                int dx2 = dstX - objX, dy2 = dstY - objY;
                if (range * range - (dx2 * dx2 + dy2 * dy2) > 0) {
                    // The first hit on a spec with byte-3 bit 64 switches the bubble to the byte-8
                    // sequence, or drops it when that byte is -1, and sets the triggered bit 64 so
                    // the switch does not repeat.
                    if ((objectSpec[specBase + 3] & 64) != 0 && (objectFlags[index] & 64) == 0) {
                        byte bubbleIdx = objectSpec[specBase + 8];
                        if (bubbleIdx != -1) {
                            if (objectBubble[index] == null)
                                objectBubble[index] = new AnimationPlayer(animator);
                            objectBubble[index].setPosition(dstX, dstY);
                            objectBubble[index].setSequence(labels[bubbleIdx]);
                        } else
                            objectBubble[index] = null;
                        objectFlags[index] |= 64;
                        // -49 clears bits 16 and 32, so an object whose record had bit 8 set stops
                        // taking hit tests.
                        if ((flags & 8) != 0)
                            objectFlags[index] &= -49;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes the head of the free chain and fails when there is no sector data or the pool is used
     * up (freeObject reaches -1 after slot 0). The slot's flags are spec byte 3 bits 0-5 plus 64
     * when the record flags have bit 8, and the bubble starts on the spec byte-7 sequence.
     */
    private boolean insertObject(int x, int y, int spec, int record, int flags) {
        if (sectorData != null) {
            int slot = freeObject;
            if (slot >= 0 && slot < 64) {
                freeObject = nextIndex[slot];
                objectX[slot] = (short) x;
                objectY[slot] = (short) y;
                objectCellIndex[slot] = (short) record;
                objectOffset[slot] = (short) spec;
                int bits = objectSpec[spec + 3] & 63;
                byte bubble = objectSpec[spec + 7];
                if (bubble != -1) {
                    objectBubble[slot] = new AnimationPlayer(animator);
                    objectBubble[slot].setPosition(x, y);
                    objectBubble[slot].setSequence(labels[bubble]);
                } else
                    objectBubble[slot] = null;
                if ((flags & 8) != 0)
                    bits |= 64;
                objectFlags[slot] = (byte) bits;
                // keep the active list sorted by y, then x, for drawing order
                if (firstObject != -1) {
                    int cur = firstObject, prev = -1;
                    boolean inserted = true;
                    // inserted stays true until a place is found. The new slot goes before the
                    // first entry with a larger y, or with an equal y and larger x, so equal
                    // positions go after existing ones; y values 10 and 20 with a new y of 15 give
                    // 10, 15, 20.
                    while (cur != -1 && inserted) {
                        if (objectY[cur] > y || objectY[cur] == y && objectX[cur] > x) {
                            prevIndex[slot] = (byte) prev;
                            nextIndex[slot] = (byte) cur;
                            if (prev != -1)
                                nextIndex[prev] = (byte) slot;
                            else
                                firstObject = slot;
                            if (cur != -1)
                                prevIndex[cur] = (byte) slot;
                            inserted = false;
                        }
                        prev = cur;
                        cur = nextIndex[cur];
                    }
                    // When no larger entry was found, prev is the tail and the new slot is
                    // appended there.
                    if (cur != -1 || !inserted)
                        return true;
                    prevIndex[slot] = (byte) prev;
                    if (prev != -1)
                        nextIndex[prev] = (byte) slot;
                    else
                        firstObject = slot;
                    nextIndex[slot] = -1;
                } else {
                    firstObject = slot;
                    nextIndex[slot] = -1;
                    prevIndex[slot] = -1;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Draws, in list order, the active objects whose spec byte 4 bit 1 equals layer (0 or 2).
     * dashHeight is added here and subtracted in checkObjectHit, so both use the same offset. The
     * frame comes from spec byte 6 when triggered and byte 5 otherwise. A frame of -1 draws the
     * bubble animation instead, and spec byte 4 bit 0 selects anchor mode 2 rather than 1.
     */
    private void drawObjectsLayer(Graphics graphics, int layer) {
        if (sectorData != null && animator != null) {
            for (int cur = firstObject; cur != -1; cur = nextIndex[cur]) {
                short spec = objectOffset[cur];
                byte specFlags = objectSpec[spec + 4];
                if ((specFlags & 2) == layer) {
                    int sx = objectX[cur] - viewX;
                    int sy = objectY[cur] - viewY + BattleScene.dashHeight;
                    byte[] src;
                    int srcOffset;
                    if ((objectFlags[cur] & 64) != 0) {
                        src = objectSpec;
                        srcOffset = 6;
                    } else {
                        srcOffset = 5;
                        src = objectSpec;
                    }
                    byte frame = src[spec + srcOffset];
                    if (frame == -1) {
                        if (objectBubble[cur] != null) {
                            objectBubble[cur].setPosition(sx, sy);
                            int mode;
                            AnimationPlayer bubble;
                            if ((specFlags & 1) != 0) {
                                mode = 2;
                                bubble = objectBubble[cur];
                            } else {
                                bubble = objectBubble[cur];
                                mode = 1;
                            }
                            bubble.drawFrameAnchored(graphics, mode);
                        }
                    } else if ((specFlags & 1) == 0)
                        animator.drawPartAnchored(graphics, frame, sx, sy, 1);
                    else
                        animator.drawPartAnchored(graphics, frame, sx, sy, 2);
                }
            }
        }
    }

    /**
     * Culls active objects beyond the two-sector margin and returns their slots, advances the
     * bubbles of the rest, scans the sector columns in range to spawn records whose bits 0-2 are
     * clear, and then hands queued events to resolveCollisions.
     */
    public final void updateVisibleRange(boolean clipToView, boolean forceRefresh) {
        if (sectorData != null) {
            int cur = firstObject;
            int tileSpanX = tileWidth * sectorWidth;
            int tileSpanY = tileHeight * sectorHeight;
            int marginY = tileSpanY << 1;
            int cols = mapWidth;
            int rows = mapHeight;
            int marginX = tileSpanX << 1;
            if (!blockMode) {
                cols /= sectorWidth;
                rows /= sectorHeight;
            }
            while (cur != -1) {
                int next = cur;
                // The successor is read before the slot can be freed, because freeing overwrites
                // nextIndex with the free-chain link.
                cur = nextIndex[cur];
                int dx = objectX[next] - viewX, dy = objectY[next] - viewY;
                if (dx < -marginX || dx > marginX + IsoGameCanvas.screenWidth
                        || dy < -marginY || dy > marginY + IsoGameCanvas.screenHeight) {
                    // out of range: unlink and return the slot to the free list
                    if (sectorData != null) {
                        byte after = nextIndex[next];
                        short sec = objectCellIndex[next];
                        // Clearing bit 0 of the record's flag byte lets a later scan spawn it
                        // again once it is back in range.
                        sectorData[sec] &= -2;
                        byte before = (byte) freeObject;
                        freeObject = next;
                        nextIndex[next] = before;
                        byte prev = prevIndex[next];
                        if (prev != -1)
                            nextIndex[prev] = after;
                        else
                            firstObject = after;
                        if (after != -1)
                            prevIndex[after] = prev;
                    }
                } else {
                    // When advance(false) returns true on a slot with bits 4 and 64 set, the
                    // bubble goes back to the spec byte-7 sequence and bit 64 is cleared (-65), so
                    // drawing goes back to frame byte 5.
                    if (objectBubble[next] != null && objectBubble[next].advance(false) && (objectFlags[next] & 4) != 0)
                        if ((objectFlags[next] & 64) != 0) {
                            byte bubbleIdx = objectSpec[objectOffset[next] + 7];
                            if (bubbleIdx != -1)
                                objectBubble[next].setSequence(labels[bubbleIdx]);
                            else
                                objectBubble[next] = null;
                            objectFlags[next] &= -65;
                        }
                }
            }
            // Without clipping every column and row is scanned. Outside block mode, cols and rows
            // count sectors; in block mode they are mapWidth and mapHeight.
            int colStart = 0, colEnd = cols - 1;
            int rowEnd = rows - 1;
            int rowStart = 0;
            if (clipToView) {
                // The range extends one sector span past each edge, plus one row. With 16-pixel
                // tiles and 4-tile sectors (a 64-pixel span), viewY 200 and a 320-pixel screen
                // give rows 136/64 = 2 to 584/64+1 = 10. Columns are narrowed only when
                // getCurrentUnitType is nonzero.
                rowStart = (viewY - tileSpanY) / tileSpanY;
                rowEnd = (viewY + tileSpanY + IsoGameCanvas.screenHeight) / tileSpanY + 1;
                if (BattleScene.getCurrentUnitType() != 0) {
                    colStart = (viewX - tileSpanX) / tileSpanX;
                    colEnd = (viewX + tileSpanX + IsoGameCanvas.screenWidth) / tileSpanX + 1;
                }
                if (colStart < 0)
                    colStart = 0;
                if (rowStart < 0)
                    rowStart = 0;
                if (colEnd > cols - 1)
                    colEnd = cols - 1;
                if (rowEnd > rows - 1)
                    rowEnd = rows - 1;
                // An unchanged range returns early unless forceRefresh is set; nothing spawns, and
                // queued events are kept for the next full pass.
                if (viewStartX == colStart && viewStartY == rowStart && !forceRefresh)
                    return;
            }
            viewStartX = colStart;
            viewStartY = rowStart;
            for (; colStart <= colEnd; colStart++) {
                int start = (sectorData[colStart << 1] & 255) << 8 | sectorData[(colStart << 1) + 1] & 255;
                if (start > 0) {
                    int p1 = start + 1;
                    int count = (short) ((sectorData[start] & 255) << 8) | (short) (sectorData[p1] & 255);
                    int pos = p1 + 1;
                    // First tile column of this sector column.
                    int baseCol = colStart << sectorShift;
                    int curRow = 0;
                    while (count > 0) {
                        int objPos = pos + 1;
                        byte header = sectorData[pos];
                        int hasFollow;
                        if ((header & 8) == 0)
                            hasFollow = 0;
                        else
                            hasFollow = 1;
                        // a header with the high bit set starts a new row
                        if ((header & 128) != 0) {
                            curRow = header & 127;
                            // A row header only sets curRow and is not counted; scanning continues
                            // while curRow is at most rowEnd or below rowStart, and any other row
                            // ends this column.
                            if (curRow < rowStart || curRow <= rowEnd) {
                                pos = objPos;
                                continue;
                            }
                            break;
                        }
                        if (curRow >= rowStart) {
                            int recFlags = sectorData[objPos] & 255;
                            int tranIdx = objPos + 1;
                            // Bit 0 marks a live record, bit 1 is set by setSectorFlag and bit 2
                            // by updateObjects; any of them blocks spawning.
                            if ((recFlags & 7) == 0) {
                                // Header bits 4-6 give the row inside the sector and bits 0-2 the
                                // column. With sectorShift 2, curRow 3, header 0x21 and colStart
                                // 2, this is tile column 9, row 14; with 16-pixel tiles the centre
                                // is (152,232).
                                int worldCol = (curRow << sectorShift) + (header >> 4 & 7);
                                int px0 = (baseCol + (header & 7)) * tileWidth;
                                int py0 = worldCol * tileHeight;
                                int cx = px0 + (tileWidth >> 1);
                                int cy = py0 + (tileHeight >> 1);
                                int newFlags = recFlags | 1;
                                int specBase = (sectorData[tranIdx++] & 255) * 9;
                                // A spec with neither a frame nor a bubble gets no slot; only its
                                // event runs, and bit 0 is dropped again when handleEvent refuses,
                                // so the record can retry.
                                if (objectSpec[specBase + 5] == -1 && objectSpec[specBase + 7] == -1) {
                                    if (hasFollow != 0 && false == handleEvent(sectorData[tranIdx] & 255, cx, cy, objPos))
                                        newFlags &= -2;
                                    sectorData[objPos] = (byte) newFlags;
                                } else if (hasFollow != 0) {
                                    // The event runs only after a slot is obtained; when the pool
                                    // is full the flags are left unchanged, so the record is tried
                                    // again on a later scan.
                                    if (insertObject(cx, cy, specBase, objPos, newFlags)) {
                                        handleEvent(sectorData[tranIdx] & 255, cx, cy, objPos);
                                        sectorData[objPos] = (byte) newFlags;
                                    }
                                } else if (insertObject(cx, cy, specBase, objPos, newFlags))
                                    sectorData[objPos] = (byte) newFlags;
                            } else
                                tranIdx++;
                            pos = tranIdx;
                        } else
                            pos = objPos + 2;
                        // The three trailing bytes of an entry with bit 8 set, the first of which
                        // is the event type passed to handleEvent.
                        if (hasFollow != 0)
                            pos += 3;
                        count--;
                    }
                }
            }
            // Events whose result word is still 0 after resolution have bit 0 of their record
            // cleared, so they fire again on a later scan; the queue is then emptied.
            IsoGameCanvas.gameLogic.resolveCollisions(sectorData, pendingCount, pendingEvents);
            for (int ev = 0; ev < pendingCount; ev++) {
                int base = ev * 4;
                if (0 == pendingEvents[base + 3]) {
                    int rec = pendingEvents[base + 2];
                    byte flagsByte = (byte) (sectorData[rec] & 255 & -2);
                    sectorData[rec] = flagsByte;
                }
            }
            pendingCount = 0;
        }
    }

    /**
     * x and y carry 8 fractional bits. A trigger needs at least two sides, a layer mask that
     * overlaps layerMask and a cell inside its bounding box, and then it must pass every side's
     * half-plane test. The result is the first match's offset into triggerData, or -1.
     */
    public final int findTriggerAt(int x, int y) {
        int yShift = y >> 8;
        int cellX = x / Director.baseScaleX;
        int cellY = y / Director.baseScaleY;
        int xHi = x >> 8;
        for (int t = 0; t < triggerCount; t++) {
            short entry = triggerIndex[t];
            int sides = triggerData[entry] & 255;
            int mask = (triggerData[entry] & 65280) >> 8;
            if (sides >= 2 && (mask & layerMask) != 0
                    && cellX <= triggerData[entry + 3] && cellY <= triggerData[entry + 4]
                    && cellX >= triggerData[entry + 1] && cellY >= triggerData[entry + 2]) {
                int pt = entry + 5;
                short[] data = triggerData;
                // the point must lie on the inner side of every edge
                for (int side = 0; side < sides; side++) {
                    short px = data[pt++], py = data[pt++];
                    // The packed offset holds x in its high byte and y in its low byte, each
                    // scaled by baseScale and shifted right by 16 before being added to the
                    // vertex.
                    int offset = data[pt] & 65535;
                    int ox = Director.vertexFixedX(px) >> 8;
                    int oy = Director.vertexFixedY(py) >> 8;
                    int ax = ox + ((offset >> 8) * Director.baseScaleX >> 16);
                    int ay = oy + ((offset & 0xFF) * Director.baseScaleY >> 16);
                    pt++;
                    short normalX = data[pt++], normalY = data[pt++];
                    // Compares the point's projection on the side normal with the side point's
                    // projection; a smaller side value puts the point outside and rejects this
                    // trigger.
                    if (normalY * ay + normalX * ax >> 8 < normalY * yShift + normalX * xHi >> 8) {
                        entry = -1;
                        break;
                    }
                }
                if (entry != -1)
                    return entry;
            }
        }
        return -1;
    }

    /**
     * The tile range starts at the view and spans BattleScene.viewWidth by viewHeight, clamped to
     * the map's last tile. Rows are drawn from BattleScene.viewTop down.
     */
    public final void paintBackground(Graphics graphics) {
        if (tileSheet != null) {
            if (blockMode) {
                // Column and row counts cover every tile across the blocks, so the clamps use
                // mapWidth*blockWidth and mapHeight*blockHeight.
                int startCol = viewX / tileWidth;
                int endCol = startCol + BattleScene.viewWidth / tileWidth + 1;
                if (endCol > mapWidth * blockWidth - 1)
                    endCol = mapWidth * blockWidth - 1;
                int startRow = viewY / tileHeight;
                int endRow = startRow + BattleScene.viewHeight / tileHeight + 1;
                if (endRow > mapHeight * blockHeight - 1)
                    endRow = mapHeight * blockHeight - 1;
                int lastIndex2 = BattleScene.lastIndex2;
                // A negative start offset draws the first, partly scrolled tile; viewX 37 with
                // 16-pixel tiles gives column 2 starting at x = -5.
                int startX = 0 - viewX % tileWidth;
                int startY = BattleScene.viewTop - viewY % tileHeight;
                while (startRow <= endRow) {
                    int x = startX;
                    int rowBase = (startRow >> blockShift) * mapWidth;
                    int inBlockRow = (startRow & blockMaskY) * blockWidth;
                    int col = startCol;
                    for (; col <= endCol; x += tileWidth) {
                        byte blockId = tileIndices[rowBase + (col >> blockShift)];
                        int tileId = tileIndices[layerOffsets[blockId] + inBlockRow + (col & blockMaskX)] & 255;
                        // The sheet is a single column of tiles, so tile n is the region at y =
                        // n*tileHeight.
                        SpriteCanvas.drawRegion(graphics, tileSheet, 0, tileId * tileHeight, tileWidth, tileHeight, 0, x, startY, Graphics.TOP | Graphics.LEFT);
                        col++;
                    }
                    startRow++;
                    startY += tileHeight;
                }
            } else {
                // Flat layout: each grid byte is a tile id in the sheet.
                int startCol = viewX / tileWidth;
                int endCol = startCol + BattleScene.viewWidth / tileWidth + 1;
                if (endCol > mapWidth - 1)
                    endCol = mapWidth - 1;
                int startRow = viewY / tileHeight;
                int endRow = startRow + BattleScene.viewHeight / tileHeight + 1;
                if (endRow > mapHeight - 1)
                    endRow = mapHeight - 1;
                int lastIndex2 = BattleScene.lastIndex2;
                int startX = 0 - viewX % tileWidth;
                int startY = BattleScene.viewTop - viewY % tileHeight;
                while (startRow <= endRow) {
                    int rowBase = startRow * mapWidth, x = startX;
                    for (int col = startCol; col <= endCol; col++) {
                        int tileId = tileIndices[rowBase + col] & 255 & 255;
                        SpriteCanvas.drawRegion(graphics, tileSheet, 0, tileId * tileHeight, tileWidth, tileHeight, 0, x, startY, Graphics.TOP | Graphics.LEFT);
                        x += tileWidth;
                    }
                    startRow++;
                    startY += tileHeight;
                }
            }
        }
        // The clip is reset after the tile loops, and the layer-0 objects are drawn here, below
        // the layer-2 objects that paint draws.
        SpriteCanvas.setClipRect(graphics, 0, 0, IsoGameCanvas.screenWidth, IsoGameCanvas.screenHeight);
        drawObjectsLayer(graphics, 0);
    }

    /**
     * Plots a 32x32 window of map cells starting at (tileX,tileY), one pixel per cell, at (3,3);
     * cells off the map stay in the fill colour, and cells whose tile type has bit 0 set are drawn
     * in the second colour. The translation is left on graphics.
     */
    public final void drawMinimap(Graphics graphics, int tileX, int tileY) {
        graphics.translate(3, 3);
        graphics.setColor(12632256);
        graphics.fillRect(0, 0, 32, 32);
        graphics.setColor(4210752);
        for (int dy = 0; dy < 32; dy++) {
            int row = tileY + dy;
            if (row >= 0 && row < mapHeight) {
                int col = tileX;
                int dx = 0;
                int rowBase = row * mapWidth;
                while (dx < 32) {
                    if (col >= 0 && col < mapWidth) {
                        int tile = tileIndices[rowBase + col] & tileMask;
                        if ((tileTypes[tile] & 1) != 0)
                            graphics.fillRect(dx, dy, 1, 1);
                    }
                    dx++;
                    col++;
                }
            }
        }
    }

    /**
     * Walks back from the newest point while the distance to the actor does not grow, and returns
     * the last index before it grows; ties keep walking. Distances of 50, 30 and 40 from the
     * newest point back return the middle index, and an empty path returns -1.
     */
    public final int findPathIndex(Vehicle actor) {
        int best = -1;
        int bestDist = FF42D.square(FF42D.square(655360));
        int idx = pathLength - 1;
        while (true) {
            int result = best;
            best = idx;
            if (best < 0)
                return result;
            int px = pathPoints[best * 2];
            int dist = FF42D.lengthSquared(px - actor.midX(), pathPoints[best * 2 + 1] - actor.midY());
            if (bestDist < dist)
                return result;
            idx = best - 1;
            bestDist = dist;
        }
    }

    /**
     * A point is recorded when the path is empty, or when the actor has moved past moveMinDistance
     * and either its heading changed by more than 14 or it moved past moveThreshold. When the path
     * is full, the oldest pair is dropped and pathShift becomes 1.
     */
    public final void recordPathPoint(Vehicle actor) {
        int heading = UnitAgent.angleToTarget(actor.midX(), actor.midY(),
                actor.midX(), actor.midY() + 65536, actor.heading[0], actor.heading[1]);
        int last = pathLength - 1;
        boolean empty = false;
        // On an empty path slot 0 is measured anyway, but empty forces the point to be recorded
        // whatever that distance is.
        if (last == -1) {
            last = 0;
            empty = true;
        }
        int moved = FF42D.lengthSquared(actor.midX() - pathPoints[last * 2],
                actor.midY() - pathPoints[last * 2 + 1]);
        pathShift = 0;
        if (empty || (Math.abs(lastHeading - heading) > 14 || moved > moveThreshold) && moved > moveMinDistance) {
            lastHeading = heading;
            if (pathLength == maxObjects) {
                pathShift++;
                for (int k = 0; k < maxObjects * 2 - 2; k++)
                    pathPoints[k] = pathPoints[k + 2];
                pathLength = maxObjects - 1;
                pathPoints[pathLength * 2] = actor.midX();
                pathPoints[pathLength * 2 + 1] = actor.midY();
            } else {
                pathPoints[pathLength * 2] = actor.midX();
                pathPoints[pathLength * 2 + 1] = actor.midY();
                pathLength++;
            }
        }
    }

    /**
     * Moves the agent's index back by the points just dropped. If that takes it below 0, the index
     * becomes 0, and an off-screen agent is placed on the point just before the first visible one,
     * or on the last point when none is visible; it is not placed when point 0 is visible. After a
     * shift the agent aims at its index again.
     */
    public final void updatePathFollow(UnitAgent agent) {
        int shifted = 0;
        if (pathShift != 0) {
            shifted = 1;
            agent.nextIndex -= pathShift;
        }
        if (agent.nextIndex < 0) {
            agent.nextIndex = 0;
            if (!agent.isOnScreen()) {
                int bestIdx;
                int found = -1;
                int idx = 0;
                while (true) {
                    bestIdx = found;
                    found = idx;
                    if (found >= pathLength || Director.isVisibleAt(pathPoints[found * 2], pathPoints[found * 2 + 1], 15))
                        break;
                    idx = found + 1;
                }
                if (bestIdx != -1)
                    agent.placeOnPath(-2, bestIdx);
            }
        }
        if (shifted != 0) {
            if (agent.nextIndex == -1)
                agent.nextIndex = 0;
            agent.aimAtPathPoint(-2, agent.nextIndex);
        }
    }

    /**
     * -2 stands for the recorded path; any other value is a record offset whose point count is the
     * low byte of its second word.
     */
    public final int getPointCount(int record) {
        if (record != -2)
            return objectRecords[record + 1] & 255;
        return pathLength;
    }

    /**
     * Returns the offset of the first record whose layer word overlaps layerMask and whose type
     * byte equals type, or -1; -2 passes through unchanged as the path's id.
     */
    public final int findObjectByType(int type) {
        if (type != -2) {
            for (int idx = 0; idx < entryCount; idx++) {
                short rec = objectRecordStarts[idx];
                if ((objectRecords[rec] & layerMask) != 0 && (objectRecords[rec + 1] >> 8 & 255) == type)
                    return rec;
            }
            return -1;
        }
        return -2;
    }

    /**
     * Draws only in state 5 with a first finish marker present, placing each stored world marker
     * with finishMarkers[0].
     */
    final void drawMarkers(Graphics graphics) {
        if (BattleScene.state == 5 && IsoGameCanvas.gameLogic.finishMarkers != null
                && IsoGameCanvas.gameLogic.finishMarkers[0] != null) {
            for (int idx = 0; idx < markerCount; idx++) {
                int base = 2 * idx;
                int sx = Director.worldToScreenX(markers[base + 0]);
                int sy = Director.worldToScreenY(markers[base + 1]);
                IsoGameCanvas.gameLogic.finishMarkers[0].draw(graphics, sx, sy);
            }
        }
    }

    /**
     * Runs five stages in order (tile data, map, tile sheet, trigger and sector data, sprites and
     * pool) in separate try blocks; a failing stage is skipped and the fields it sets keep their
     * earlier values. Tile size and count come first because the map's pixel size and the sheet
     * image need them.
     */
    public final void load(String mapName, String tileName, String spriteName, int mask) {
        short tileCountFallback = 0;
        layerMask = mask;
        tileMask = 255;
        short tileCount;
        try {
            DataInputStream stream = IsoGameCanvas.openResource(tileName + ".dat");
            try {
                tileWidth = stream.readByte();
                tileHeight = stream.readByte();
                tileCount = stream.readShort();
                tileCountFallback = tileCount;
                tileTypes = new byte[tileCount];
                for (int idx = 0; idx < tileCount; idx++)
                    tileTypes[idx] = stream.readByte();
                short extraCount = stream.readShort();
                auxTable = null;
                if (extraCount > 0) {
                    int idx = 0;
                    auxTable = new short[extraCount];
                    for (; idx < extraCount; idx++) {
                        short extra = (short) (stream.readByte() << 2);
                        auxTable[idx] = extra;
                    }
                }
            } finally {
                stream.close();
            }
        } catch (Throwable th) {
            // Keeps the count read so far, so the sheet image below can still be sized.
            tileCount = tileCountFallback;
        }
        System.gc();
        try {
            DataInputStream stream = IsoGameCanvas.openResource(mapName + ".map");
            try {
                mapWidth = stream.readShort();
                mapHeight = stream.readShort();
                entryCount = stream.readShort();
                triggerCount = stream.readShort();
                layerCount = (short) (stream.readByte() & 255);
                flagBits = (short) (stream.readByte() & 255);
                blockWidth = (short) (stream.readByte() & 255);
                blockHeight = (short) (stream.readByte() & 255);
                boolean blockModeFlag;
                if ((flagBits & 1) != 0)
                    blockModeFlag = true;
                else
                    blockModeFlag = false;
                blockMode = blockModeFlag;
                if (!blockMode) {
                    blockWidth = 1;
                    blockHeight = 1;
                }
                blockMaskX = (short) (blockWidth - 1);
                blockMaskY = (short) (blockHeight - 1);
                // blockShift and sectorShift come from FF42D.log2 and are used with the masks in
                // place of division.
                blockShift = (short) FF42D.log2(blockWidth);
                sectorWidth = (short) (stream.readByte() & 255);
                sectorHeight = (short) (stream.readByte() & 255);
                // Sector columns span the whole tile width: with 8 blocks of 4 tiles and 4-tile
                // sectors that is 8 columns.
                sectorCount = (short) (mapWidth * blockWidth / sectorWidth);
                sectorShift = (short) FF42D.log2(sectorWidth);
                stream.readByte();
                int paletteCount = stream.readByte() & 255;
                tileCodes = new int[paletteCount];
                for (int pIdx = 0; pIdx < paletteCount; pIdx++) {
                    int color = ((stream.readByte() & 255) << 16)
                            + ((stream.readByte() & 255) << 8)
                            + (stream.readByte() & 255);
                    tileCodes[pIdx] = color;
                }
                pixelWidth = mapWidth * blockWidth * tileWidth;
                pixelHeight = mapHeight * blockHeight * tileHeight;
                layerOffsets = new int[layerCount];
                int cellCount = mapWidth * mapHeight;
                // Block sub-grids follow the map grid; an 8x6 grid with 4x4 blocks puts block 0 at
                // 48 and block 1 at 64.
                for (int layer = 0; layer < layerCount; layer++) {
                    layerOffsets[layer] = cellCount;
                    cellCount += blockWidth * blockHeight;
                }
                tileIndices = new byte[cellCount];
                for (int cell = 0; cell < cellCount; cell++)
                    tileIndices[cell] = stream.readByte();
                short recordCount = stream.readShort();
                objectRecordStarts = new short[entryCount];
                objectRecords = new short[recordCount];
                for (int recordIdx = 0; recordIdx < recordCount; recordIdx++)
                    objectRecords[recordIdx] = stream.readShort();
                // Each record takes 2 header words plus 2 words per point.
                for (int entry = 0, recordStart = 0; entry < entryCount; entry++) {
                    objectRecordStarts[entry] = (short) recordStart;
                    recordStart += ((objectRecords[recordStart + 1] & 255) << 1) + 2;
                }
                short triggerDataLen = stream.readShort();
                triggerIndex = new short[triggerCount];
                triggerData = new short[triggerDataLen];
                for (int triggerIdx = 0; triggerIdx < triggerDataLen; triggerIdx++)
                    triggerData[triggerIdx] = stream.readShort();
                // Each trigger takes 5 header words plus 5 words per side.
                for (int trig = 0, trigStart = 0; trig < triggerCount; trig++) {
                    triggerIndex[trig] = (short) trigStart;
                    trigStart += (short) 5 + (triggerData[trigStart] & 255) * 5;
                }
            } finally {
                stream.close();
            }
        } catch (Throwable th) {
        }
        System.gc();
        try {
            String pngName = tileName + ".png";
            // The composed sheet has room for tileCount tiles; the PNG is copied to its top, and
            // the extra tiles from the .tff data are drawn below.
            Image image = Image.createImage(tileWidth, tileCount * tileHeight);
            Graphics graphics = image.getGraphics();
            tileSheet = IsoGameCanvas.loadImage(pngName);
            graphics.drawImage(tileSheet, 0, 0, 0);
            DataInputStream stream = IsoGameCanvas.openResource(tileName + ".tff");
            try {
                if (stream != null) {
                    short tffSize = stream.readShort();
                    if (tffSize > 2) {
                        int tffCount, tffRow = stream.readShort();
                        // The size counts bytes; the row word takes 2, and each remaining 2-byte
                        // entry adds one extra tile.
                        tffCount = (tffSize >> 1) - 1;
                        byte[] widths = new byte[tffCount];
                        for (int idx = 0; idx < tffCount; idx++) {
                            stream.readByte();
                            widths[idx] = stream.readByte();
                        }
                        // build extra tiles as horizontally mirrored copies of existing ones
                        for (int idx = 0; idx < tffCount; idx++) {
                            int rowWidth = widths[idx] & 255;
                            for (int x = 0; x < tileWidth; x++) {
                                SpriteCanvas.setClipRect(graphics, x, tffRow * tileHeight, 1, tileHeight);
                                graphics.drawImage(tileSheet, x - tileWidth + 1 + x, tffRow * tileHeight - rowWidth * tileHeight, 0);
                            }
                            tffRow++;
                        }
                    }
                }
                tileSheet = image;
            } finally {
                stream.close();
            }
        } catch (Throwable e) {
        }
        System.gc();
        try {
            viewX = 0;
            viewY = 0;
            DataInputStream stream = IsoGameCanvas.openResource(mapName + ".trg");
            try {
                objectCount = stream.readShort();
                objectSpec = new byte[objectCount * 9];
                for (int idx = 0; idx < objectCount * 9; idx++)
                    objectSpec[idx] = stream.readByte();
                labelCount = stream.readShort();
                labels = new String[labelCount];
                for (int idx = 0; idx < labelCount; idx++)
                    labels[idx] = stream.readUTF();
                short sectorDataLen = stream.readShort();
                // A zero length leaves sectorData null, which turns off spawning, culling, hit
                // tests and object drawing.
                if (sectorDataLen > 0) {
                    sectorData = new byte[sectorDataLen];
                    for (int idx = 0; idx < sectorDataLen; idx++)
                        sectorData[idx] = stream.readByte();
                } else
                    sectorData = null;
            } finally {
                stream.close();
            }
        } catch (Throwable e) {
        }
        System.gc();
        try {
            animator = new SpriteSet();
            if (labelCount > 0)
                animator.loadSprite(spriteName + ".ani", spriteName + ".png", spriteName + ".dat");
            else {
                Image image = IsoGameCanvas.loadImage(spriteName + ".png");
                String datPath = spriteName + ".dat";
                animator.setImage(image);
                animator.loadParts(datPath);
                animator.shift(0, 0);
            }
            // updateObjects has to run before the pool is built and before any scan, because it
            // prepares every record's flag bits.
            updateObjects();
            for (int idx = 0; idx < 64; idx++) {
                objectOffset[idx] = 0;
                // Chains the free slots as 63, 62, …, 0, -1, so freeObject starts at 63.
                nextIndex[idx] = (byte) (idx - 1);
                objectBubble[idx] = null;
            }
            freeObject = 63;
            firstObject = -1;
            // -1 never equals a real column or row start, so the first clipped scan runs.
            viewStartX = -1;
            viewStartY = -1;
            currentObject = -1;
        } catch (Throwable err) {
            animator = null;
        }
        screenPadX = tileWidth * 6;
        screenPadY = tileWidth * 3;
        screenPadBottom = tileWidth * 3;
    }
}
