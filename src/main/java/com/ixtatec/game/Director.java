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
    private short originX;
    private short originY;
    int[] frameIds;
    String[] labels;

    static {
        String[] trackFolders = { "la", "la_spr", "santafe", "santafe_spr", "batonrouge", "batonrouge_spr",
                "miami", "miami_spr" };
        trackNames = new String[] { "LAtut", "LAtut", "LAint_spr", "LAint", "LAint", "LAint_spr", "SFint",
                "SFint", "LAint_spr", "BRint", "BRint", "LAint_spr", "FCint", "FCint", "LAint_spr" };
        int[] trackIds = { 76, 77, 78, -1, -1 };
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

    final void setOriginX(short value) {
        originX = value;
    }

    final void setOriginY(short value) {
        originY = value;
    }

    final int duration() {
        return originX;
    }

    final int loopType() {
        return originY;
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

    public static int findEntryInCurrent(int i) {
        if (tileMap != null) {
            return tileMap.findObjectByType(i);
        }
        return -1;
    }

    public static int getKindInCurrent(int i) {
        if (tileMap != null && i != -1) {
            return tileMap.getObjectType(i);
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

    public static int worldToScreenY(int wordY) {
        return wordY / unitY - tileMap.viewY + BattleScene.dashHeight;
    }

    public static int worldToScreenX(int wordX) {
        return wordX / unitX - tileMap.viewX;
    }

    /**
     * World position of point row of map record col; col -2 is the recorded trail, whose points
     * are already in world units.
     */
    public static int cellCenterXScaled(int col, int row) {
        if (col == -2) {
            return tileMap.getPathX(row);
        }
        return tileMap.getRecordPixelX(col, row) * unitX;
    }

    public static int cellCenterYScaled(int col, int row) {
        if (col == -2) {
            return tileMap.getPathY(row);
        }
        return tileMap.getRecordPixelY(col, row) * unitY;
    }

    /** The same point on the screen. */
    public static int pixelX(int col, int row) {
        return worldToScreenX(cellCenterXScaled(col, row));
    }

    public static int pixelY(int col, int row) {
        return worldToScreenY(cellCenterYScaled(col, row));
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
        int[] ad;
        if (adx < tileMap.tileWidth / 2 && ady < tileMap.tileHeight / 2) {
            ad = new int[3];
            int i;
            if (!tileMap.blockMode) {
                i = tileMap.getTileIndexAt(px, py);
            } else {
                i = tileMap.getLayerTileAt(px, py);
            }
            ad[0] = i;
            ad[1] = px;
            ad[2] = py;
        } else if (adx >= ady) {
            int c = adx / tileMap.tileWidth + 2;
            ad = new int[c * 3];
            for (int j = 0; j < c; j++) {
                int i;
                if (!tileMap.blockMode) {
                    i = tileMap.getTileIndexAt(qx, qy);
                } else {
                    i = tileMap.getLayerTileAt(qx, qy);
                }
                ad[j * 3] = i;
                ad[j * 3 + 1] = qx;
                ad[j * 3 + 2] = qy;
                qx += dx > 0 ? tileMap.tileWidth : -tileMap.tileWidth;
                qy += dy * tileMap.tileWidth / adx;
            }
        } else {
            int c = ady / tileMap.tileHeight + 2;
            ad = new int[c * 3];
            for (int j = 0; j < c; j++) {
                int i;
                if (tileMap.blockMode) {
                    i = tileMap.getLayerTileAt(qx, qy);
                } else {
                    i = tileMap.getTileIndexAt(qx, qy);
                }
                ad[j * 3] = i;
                ad[j * 3 + 1] = qx;
                ad[j * 3 + 2] = qy;
                qy += dy > 0 ? tileMap.tileHeight : -tileMap.tileHeight;
                qx += dx * tileMap.tileHeight / ady;
            }
        }
        return ad;
    }

    public static void loadTrack(int regionId, int s) {
        // The low nibble of regionId picks a (map, tiles, map sprites) triple: region 1 uses
        // index 0, and 1 to 5 stay within the table. s is the layer mask of the map records.
        int triple = ((regionId & 0xf) - 1) * 3;
        tileMap.load(trackNames[triple], trackNames[triple + 1], trackNames[triple + 2], s);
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

    public static void updateCamera(Vehicle g, boolean flag) {
        if (tileMap != null) {
            int windowMarginX = BattleScene.viewWidth * 33 / 100;
            int windowMarginY = BattleScene.viewHeight * 33 / 100;
            int clampMarginX = BattleScene.viewWidth * 50 / 100;
            int clampMarginY = BattleScene.viewHeight * 50 / 100;
            int maxX = BattleScene.viewWidth - clampMarginX;
            int maxY = BattleScene.viewHeight - clampMarginY;
            if (!freeCamera) {
                int i5 = g.midX();
                int j5 = g.midY();
                int j6;
                if (!flag) {
                    int k6 = g.speed;
                    // Look-ahead reaches 33% of the view at speed 3000: heading (256, 0) and
                    // viewWidth 240 give 79 pixels. The lag closes a quarter of the gap per call.
                    if (k6 > 3000) {
                        k6 = 3000;
                    }
                    int l6 = g.heading[0] * k6 * windowMarginX;
                    int i7 = g.heading[1] * k6 * windowMarginY;
                    int leadX = l6 / 3000 >> 8;
                    int leadY = i7 / 3000 >> 8;
                    camLagX += leadX - camLagX >> 2;
                    j6 = camLagY + (leadY - camLagY >> 2);
                } else {
                    j6 = 0;
                    camLagX = 0;
                }
                camLagY = j6;
                cameraX = i5 / unitX + camLagX;
                cameraY = j5 / unitY + camLagY;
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
        return getKindInCurrent(findEntryInCurrent(BattleScene.getCurrentUnit().anchorX)) + extra;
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
