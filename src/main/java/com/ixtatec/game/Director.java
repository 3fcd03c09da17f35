package com.ixtatec.game;

/**
 * Two things under one name, told apart by their constructors.
 * <p>
 * new Director(String) is one sequence of an .ani file: its name, its two shorts (the time each
 * frame shows, in ms, and what happens after the last frame: 0 chain on, 1 loop, 2 hold), its
 * frame list and its labels, indexed by frame position.
 * <p>
 * new Director() sets up the static world over one TileMap: the level, the scales between world
 * units, map pixels and the screen, the camera, the map's paths and the tutorial script.
 */
public class Director {
    private static final String[] trackNames;
    private static int camLagY;
    private static int camLagX;
    public static int cameraY;
    public static int cameraX;
    /** When on (cheat 6226), the camera stays where the keys move cameraX and cameraY. */
    public static boolean freeCamera;
    static int baseScaleX;
    static int unitY;
    static TileMap tileMap;
    static int unitX;
    static int baseScaleY;
    /** The debug line of unit types 5 and 8 shows the camera centre. */
    static int debugInfo;
    static int debugDetail;

    private final String name;
    private short frameDuration;
    private short loopMode;
    int[] frameIds;
    String[] labels;

    static {
        trackNames = new String[] { "LAtut", "LAtut", "LAint_spr", "LAint", "LAint", "LAint_spr", "SFint",
                "SFint", "LAint_spr", "BRint", "BRint", "LAint_spr", "FCint", "FCint", "LAint_spr" };
        unitX = 1;
        unitY = 1;
    }

    public Director(String name) {
        this.name = name;
    }

    public Director() {
        // Creates the shared map instance.
        tileMap = new TileMap();
        name = null;
    }

    public final String getName() {
        return name;
    }

    final void setDuration(short value) {
        frameDuration = value;
    }

    final void setLoopType(short value) {
        loopMode = value;
    }

    final int duration() {
        return frameDuration;
    }

    final int loopType() {
        return loopMode;
    }

    public static int[] toScreenPoint(int x, int y) {
        return new int[] { worldToScreenX(x), worldToScreenY(y) };
    }

    public static TileMap getTileMap() {
        return tileMap;
    }

    public static void clearCurrent() {
        tileMap = null;
    }

    public static int worldToPixelX(int i) {
        return i / unitX;
    }

    public static int findObjectInCurrent(int type) {
        if (tileMap != null) {
            return tileMap.findObjectByType(type);
        }
        return -1;
    }

    public static int getPointCountInCurrent(int record) {
        if (tileMap != null && record != -1) {
            return tileMap.getPointCount(record);
        }
        return 0;
    }

    public static boolean isVisibleAt(int wx, int wy, int margin) {
        int sx = worldToScreenX(wx);
        int sy = worldToScreenY(wy);
        if (sx + margin >= 0 && sx - margin < IsoGameCanvas.screenWidth && sy + margin >= BattleScene.viewTop
                && sy - margin < IsoGameCanvas.screenHeight) {
            return true;
        }
        return false;
    }

    public static void refreshCurrent() {
        if (tileMap != null) {
            tileMap.updateVisibleRange(true, false);
        }
    }

    public static int pixelToWorldX(int i) {
        return i * unitX;
    }

    public static int pixelToWorldY(int i) {
        return i * unitY;
    }

    public static int worldToPixelY(int i) {
        return i / unitY;
    }

    public static int worldToScreenY(int worldY) {
        return worldY / unitY - tileMap.viewY + BattleScene.dashHeight;
    }

    public static int worldToScreenX(int worldX) {
        return worldX / unitX - tileMap.viewX;
    }

    /**
     * World position of a point of a map record; record -2 is the recorded trail, whose points are
     * already in world units.
     */
    public static int pointWorldX(int record, int point) {
        if (record == -2) {
            return tileMap.getPathX(point);
        }
        return tileMap.getRecordPixelX(record, point) * unitX;
    }

    public static int pointWorldY(int record, int point) {
        if (record == -2) {
            return tileMap.getPathY(point);
        }
        return tileMap.getRecordPixelY(record, point) * unitY;
    }

    /** The same point on the screen. */
    public static int pointScreenX(int record, int point) {
        return worldToScreenX(pointWorldX(record, point));
    }

    public static int pointScreenY(int record, int point) {
        return worldToScreenY(pointWorldY(record, point));
    }

    /** A tile vertex (in tiles) in world units. */
    public static int vertexFixedX(short v) {
        return v * baseScaleX;
    }

    public static int vertexFixedY(short v) {
        return v * baseScaleY;
    }

    /** The type of the tile under a world point; 128 outside the map. */
    public static int surfaceAt(int x, int y) {
        int px = x / unitX;
        int py = y / unitY;
        return tileMap.blockMode ? tileMap.getLayerTypeAt(px, py) : tileMap.getTileTypeAt(px, py);
    }

    // Returns (tile, x, y) triples for the cells crossed between two world points.
    public static int[] cellsAlongLine(int sx, int sy, int ex, int ey) {
        // A move under half a tile on both axes gives one sample; otherwise samples start at the
        // end point and step one tile toward the start along the longer axis, span / tile + 2
        // times: 40 px at tileW 16 gives 4. Cells outside the map are -1.
        int px = sx / unitX;
        int py = sy / unitY;
        int qx = ex / unitX;
        int qy = ey / unitY;
        int dx = px - qx;
        int adx = FF42D.abs(dx);
        int dy = py - qy;
        int ady = FF42D.abs(dy);
        int[] cells;
        if (adx < tileMap.tileWidth / 2 && ady < tileMap.tileHeight / 2) {
            cells = new int[3];
            int tile;
            if (!tileMap.blockMode) {
                tile = tileMap.getTileIndexAt(px, py);
            } else {
                tile = tileMap.getLayerTileAt(px, py);
            }
            cells[0] = tile;
            cells[1] = px;
            cells[2] = py;
        } else if (adx >= ady) {
            int steps = adx / tileMap.tileWidth + 2;
            cells = new int[steps * 3];
            for (int j = 0; j < steps; j++) {
                int tile;
                if (!tileMap.blockMode) {
                    tile = tileMap.getTileIndexAt(qx, qy);
                } else {
                    tile = tileMap.getLayerTileAt(qx, qy);
                }
                cells[j * 3] = tile;
                cells[j * 3 + 1] = qx;
                cells[j * 3 + 2] = qy;
                qx += dx > 0 ? tileMap.tileWidth : -tileMap.tileWidth;
                qy += dy * tileMap.tileWidth / adx;
            }
        } else {
            int steps = ady / tileMap.tileHeight + 2;
            cells = new int[steps * 3];
            for (int j = 0; j < steps; j++) {
                int tile;
                if (tileMap.blockMode) {
                    tile = tileMap.getLayerTileAt(qx, qy);
                } else {
                    tile = tileMap.getTileIndexAt(qx, qy);
                }
                cells[j * 3] = tile;
                cells[j * 3 + 1] = qx;
                cells[j * 3 + 2] = qy;
                qy += dy > 0 ? tileMap.tileHeight : -tileMap.tileHeight;
                qx += dx * tileMap.tileHeight / ady;
            }
        }
        return cells;
    }

    public static void loadTrack(int regionId, int layerMask) {
        // The low nibble of regionId picks a (map, tiles, map sprites) triple: region 1 uses
        // index 0, and 1 to 5 stay within the table. layerMask selects the layers of the map records.
        int triple = ((regionId & 0xf) - 1) * 3;
        tileMap.load(trackNames[triple], trackNames[triple + 1], trackNames[triple + 2], layerMask);
        baseScaleX = 65536;
        baseScaleY = 65536;
        camLagX = 0;
        camLagY = 0;
        // One tile is 65536 world units per axis: with tileW 16 a pixel is 4096.
        unitX = baseScaleX / tileMap.tileWidth;
        unitY = baseScaleY / tileMap.tileHeight;
    }

    /** Starts the loaded level: the camera follows the player again and the trail is empty. */
    static void startLevel(MenuScreen stage) {
        freeCamera = false;
        tileMap.reset();
    }

    public static void updateCamera(Vehicle car, boolean centered) {
        if (tileMap != null) {
            int windowMarginX = BattleScene.viewWidth * 33 / 100;
            int windowMarginY = BattleScene.viewHeight * 33 / 100;
            int clampMarginX = BattleScene.viewWidth * 50 / 100;
            int clampMarginY = BattleScene.viewHeight * 50 / 100;
            int maxX = BattleScene.viewWidth - clampMarginX;
            int maxY = BattleScene.viewHeight - clampMarginY;
            if (!freeCamera) {
                int carX = car.midX();
                int carY = car.midY();
                int lagY;
                if (!centered) {
                    int speed = car.speed;
                    // Look-ahead reaches 33% of the view at speed 3000: heading (256, 0) and
                    // viewWidth 240 give 79 pixels. The lag closes a quarter of the gap per call.
                    if (speed > 3000) {
                        speed = 3000;
                    }
                    int aheadX = car.heading[0] * speed * windowMarginX;
                    int aheadY = car.heading[1] * speed * windowMarginY;
                    int leadX = aheadX / 3000 >> 8;
                    int leadY = aheadY / 3000 >> 8;
                    camLagX += leadX - camLagX >> 2;
                    lagY = camLagY + (leadY - camLagY >> 2);
                } else {
                    lagY = 0;
                    camLagX = 0;
                }
                camLagY = lagY;
                cameraX = carX / unitX + camLagX;
                cameraY = carY / unitY + camLagY;
            }
            // The camera centre stays half a view from each map edge.
            if (cameraX < clampMarginX) {
                cameraX = clampMarginX;
            }
            if (cameraX > tileMap.pixelWidth - 1 - maxX) {
                cameraX = tileMap.pixelWidth - 1 - maxX;
            }
            if (cameraY < clampMarginY) {
                cameraY = clampMarginY;
            }
            if (cameraY > tileMap.pixelHeight - 1 - maxY) {
                cameraY = tileMap.pixelHeight - 1 - maxY;
            }
            // viewX and viewY are the top-left scroll in pixels.
            tileMap.viewX = cameraX - clampMarginX;
            tileMap.viewY = cameraY - clampMarginY;
            debugInfo = cameraX;
            debugDetail = cameraY;
        }
    }

    /** Runs every frame: the player's board leaves the trail that cars on path -2 follow. */
    static void updateActors(Vehicle board, UnitAgent[] helpers, UnitAgent[] companions) {
        if (tileMap != null && board != null) {
            tileMap.recordPathPoint(board);
        }
    }

    /**
     * Weighs one lap in UnitAgent's race progress (node + lap * roll): the nodes of the stage's
     * track path plus the extra given, so a lap always counts more than any node.
     */
    static int roll(int extra) {
        return getPointCountInCurrent(findObjectInCurrent(BattleScene.getCurrentUnit().anchorX)) + extra;
    }

    /**
     * Plays one script row as BattleScene's introScript rows do: a text and its portrait, with
     * the clock stopped until the player dismisses it.
     */
    static void playScript(int textId, int portrait) {
        BattleScene.openDialog(textId, portrait);
    }

    static boolean isScriptDone() {
        return !IsoGameCanvas.isDialogOpen() && !IsoGameCanvas.isMessageVisible();
    }

    static void resetScript() {
        IsoGameCanvas.setDialogOpen(false);
        IsoGameCanvas.clearMessage();
    }
}
