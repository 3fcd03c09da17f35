/*
 * Runs one race stage from loading to result. advance loads the stage one step per call. update
 * and handleInput then drive a per-frame state machine, and drawBattleScene paints the track,
 * agents, effects and HUD. The state field goes from the hint (9) through the countdown (10) to
 * racing (11), or into the tutorial (1); endRace sets one of the result states 12, 13 or 14, and
 * 15 asks update for a full reset. The stage being played is found from gameType with
 * initialValue, stage or tick, so getCurrentUnit and getCurrentUnitType need those indexes set
 * before loading. setupPlayer, setupRivals, initFinish and buildRing build the board and the agent
 * pools and register them with addListener; a pool of 20 effect slots holds short sprite
 * animations, drawn by sequence name.
 */
package com.ixtatec.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * In-race scene: draws the track, the objective markers and the HUD, and
 * manages the track-side agents spawned from tile data.
 * <p>
 * Runs one stage: the hint and countdown, per-frame simulation, energy gain, the tutorial script,
 * and picking the result state and message. Most fields are static, so they are shared by all
 * instances and keep their values between stages.
 * <p>
 * Battle scene state. Most of it is static and shared, so only one race is live at a time. The
 * instance holds the player board, the rival and marker agents and the camera target.
 * <p>
 * The stage tables stay null until initTables runs.
 */
public final class BattleScene {
    /**
     * Built as an empty table in the static block.
     */
    protected static final int[][] moveTable;
    /**
     * Read by the tutorial in update one row at a time, with scriptStep as the row index.
     */
    private static final int[][] introScript;

    /**
     * Indexed by the region (low nibble of flags2 minus 1) in setupPlayer, for gameType 1 and for
     * every gameType 3 stage except unit type 11.
     */
    protected static final int[][] startSlots;

    /**
     * Career table walked by the flag, slot and percent helpers. eventIndex points at the selected
     * group header; in gameType 2, stage is the row being played, and in gameType 1 it is
     * initialValue.
     */
    protected static final int[][] eventTable;

    /**
     * buildRing reads the row for the current region from this table on normal stages.
     */
    protected static final int[][] altLanes;

    /**
     * Same shape as altLanes; buildRing reads it instead when flags2 has bit 0x80 set (a bonus
     * stage).
     */
    protected static final int[][] lanes;

    /**
     * Bonus table: turnEventIndex selects a group header and tick is the row played in gameType 3.
     */
    protected static final int[][] turnEvents;

	/**
	 * Passed whole to stages[4].addSubItem in initTables, in the same two-int form as a paths row.
	 */
	protected static final int[] rangeTable;

	/**
	 * Rows of these tables go to MenuScreen.addSubItem in initTables: pathsR to pathsU feed the
	 * plain race stages, pathsV the single-target stages, and pathsA to pathsD the bonus stages.
	 */
	protected static final int[][] pathsR;
	protected static final int[][] pathsS;
	protected static final int[][] pathsT;
	protected static final int[][] pathsU;
	protected static final int[][] pathsV;
	protected static final int[][] pathsA;
	protected static final int[][] pathsB;
	protected static final int[][] pathsC;
	protected static final int[][] pathsD;

    /**
     * Pool of 20 effect players, created by initSlots. A slot is free while effectActive holds -1;
     * the parallel arrays below keep each slot's name, mode, velocity, acceleration and priority
     * under the same index.
     */
    private static AnimationPlayer[] effects = new AnimationPlayer[20];

    /**
     * spawnEffect sets 0 when it takes a slot. updateEffects puts -1 back when the sequence ends
     * or, in mode 1, when the effect leaves the screen; clearSlotIds frees all 20 at once.
     */
    private static int[] effectActive = new int[20];

    /**
     * The sequence name given to spawnEffect. drawEffects draws only the slots whose name matches,
     * so every name forms its own drawing layer.
     */
    private static String[] effectNames = new String[20];

    /**
     * 0 keeps the position in world units and converts it only while drawing; 1 keeps screen
     * pixels, applies vertical acceleration and frees the slot off screen.
     */
    private static int[] effectMode = new int[20];

    /**
     * Horizontal velocity per second. updateEffects moves by effectX * dt / 1000, so 200 over a 50
     * ms frame moves 10.
     */
    private static int[] effectX = new int[20];

    /**
     * Despite the name, this holds the vertical velocity: spawnEffect stores velY here, and in
     * mode 1 updateEffects raises it by effectSpeed every second.
     */
    private static int[] effectFrames = new int[20];

    /**
     * Vertical acceleration for mode 1, stored from spawnEffect's maxFrames argument.
     */
    private static int[] effectSpeed = new int[20];

    /**
     * Priority of each slot. When no slot is free, spawnEffect replaces the first one with a
     * larger value, so smaller numbers are harder to displace.
     */
    private static int[] effectColors = new int[20];

    /**
     * Tuning row loaded as the player's third sprite value. setupPlayer starts it from startIndex
     * plus 6 on bonus stages, then sets it for each game type.
     */
    static int lastIndex;
    /**
     * Layout of the play area under the dash strip, worked out in advance step 15 from the screen
     * size and dashHeight. The HUD, hint, countdown and result messages are all placed from these
     * values.
     */
    public static int viewWidth;
    public static int viewHeight;
    public static int halfViewWidth;
    public static int halfViewHeight;
    public static int viewTop;
    public static int viewBottom;
    public static int centerX;
    public static int centerY;
    public static int messageWidth;
    public static int dashHeight;
    public static int cursor;
    public static int lineStart;
    public static int lineEnd;
    /**
     * Nitro sprite set loaded in advance step 15; it stays null when loading throws.
     */
    public static SpriteSet activeDisplay;
    /**
     * One player per sequence of activeDisplay, each set to its sequence by name.
     */
    public static AnimationPlayer[] nitroSprites;
    public static int pendingRow;
    public static int randomSeed;
    /**
     * Game time at which the race clock started. restartStage sets it, and the countdown sets it
     * again when racing begins.
     */
    public static int startTime;
    /**
     * Game time when endRace ran; in result states the HUD shows stopTime - startTime, so the
     * clock stops there.
     */
    public static int stopTime;
    /**
     * Spawn switches. Bit 2 lets tryFire use finish markers and bit 4 ring segments; bit 16 skips
     * entries near the view, bit 32 skips entries behind the player, and bit 64 culls ring
     * segments behind the car that are off screen. restartStage and the tutorial pass it briefly
     * through 258 and 4 around updateVisibleRange calls.
     */
    public static int flags;
    /**
     * Stage flags from the constructor. The low nibble is the region (1 to 5) and indexes
     * startSlots, lanes and the time limits in endRace; bit 0x80 marks a bonus stage.
     */
    public static int flags2;
    /**
     * Scene state: 1 tutorial, 5 waiting on a Director script, 9 hint, 10 countdown, 11 racing, 12
     * to 14 results chosen by endRace, and 15 a reset request that update carries out.
     */
    public static int state;
    /**
     * Step of the tutorial inside state 1, used as the switch value in update.
     */
    public static int subState;
    /**
     * Row of introScript that the tutorial runs next.
     */
    public static int scriptStep;
    /**
     * Set when the tutorial hands over to racing, and cleared on the first frame in state 12.
     */
    public static boolean resultPending;
    /**
     * Starts at 4 on bonus stages. update lowers it by one each time the previous countdown
     * message has gone, and racing starts once it drops below 0.
     */
    public static int countdown;
    /** Tutorials played through, saved with the game: at 0 a career stage starts with the tutorial. */
    public static int playCount;
    /**
     * Tuning row chosen by the last career stage that unlocked a car; setupPlayer starts lastIndex
     * from it.
     */
    public static int startIndex;
    /**
     * Model (lastIndex2) and palette (secondaryIndex) of the car last unlocked in gameType 2,
     * loaded again for stages that give no car of their own.
     */
    public static int lastIndex2;
    public static int secondaryIndex;
    /**
     * 1, 2 or 3. It picks both the table and the index that describe the current row (see
     * getCurrentEventType), and it changes the result rules, the progress gain and what endRace
     * stores.
     */
    public static int gameType;
    /**
     * Row of eventTable played in gameType 2; the news and group helpers also read it as the
     * current position in the career.
     */
    public static int stage;
    /**
     * Row of the selected group header in eventTable. Most scan methods start at eventIndex + 1
     * and stop at the next header.
     */
    public static int eventIndex;
    /**
     * Set by setTurnType; the count and find methods compare it with column 2 of stage rows.
     */
    public static int flagType;
    /**
     * Running total: a gameType 2 win adds the stage's selectedTab, raiseModeCount adds 1000, and
     * initFlags sets it from a group header.
     */
    public static int modeCount;
    /**
     * Charge from 0 to 100, gained in update over time and from hits; the first time an attempt
     * reaches 100, energy is filled and skillUsed is set.
     */
    public static int progress;
    /**
     * Career stage descriptions built by initTables and indexed by column 3 of eventTable stage
     * rows; visited marks a cleared stage.
     */
    public static MenuScreen[] stages;
    /**
     * Set in handleInput when the hint is dismissed; while set, update skips that hint and goes
     * straight to the countdown.
     */
    public static boolean firstHintShown;
    public static boolean secondHintShown;
    public static boolean thirdHintShown;
    /**
     * Row of turnEvents played in gameType 3.
     */
    public static int tick;
    /**
     * Row of the selected group header in turnEvents.
     */
    public static int turnEventIndex;
    /**
     * Bonus stage descriptions built by initTables and indexed by column 3 of turnEvents stage
     * rows.
     */
    public static MenuScreen[] bonusStages;
    /**
     * Row of eventTable played in gameType 1; endRace copies it into currentValue on a win.
     */
    public static int initialValue;
    /**
     * Last quick race won; findStageEnd offers the row after it while that row is still in the
     * quick-race run.
     */
    public static int currentValue;
    /**
     * Time of the last finished run (lastTime) and the stage's previous best (bestTime), both
     * written just before endRace.
     */
    public static int lastTime;
    public static int bestTime;
    /**
     * Every vehicle registered by addListener, each at most once; clearRace drops the whole list.
     */
    public static Vector listeners;
    public static boolean pausePending;
    public static boolean resumePending;
    /**
     * Makes the progress fill happen once per attempt. restartStage clears it.
     */
    static boolean skillUsed;
    static boolean completed;
    /**
     * Set to -1 by the two-argument constructor; it is static, so the value is shared.
     */
    static int selectedIndex;
    /**
     * Toggled by onCheat; while it is set, update grants no progress at all.
     */
    private boolean stopped;
    /**
     * Game time of the last interval grant of progress, or -1 before the first pass of an attempt.
     */
    private int lastHitTime;
    /**
     * Loaded in advance only for bonus stages, so every draw path first checks it, or arrowSprite,
     * for null.
     */
    private SpriteSet arrowAnim;
    private AnimationPlayer arrowSprite;
    /**
     * Dash sprite set: part 0 is the speed dial, part 16 the icon panel, and parts 1 to 15 the
     * status icons.
     */
    public SpriteSet dashAnim;
    /**
     * Toggled by onCheat; while set, drawBattleScene prints Director.debugInfo and debugDetail
     * above the HUD.
     */
    public boolean flagToggle;
    public boolean doubleSpeed;
    /**
     * Forces the winning branch of nearly every result check, because it is tested next to or
     * before the other conditions. reset clears it.
     */
    public boolean cheatOne;
    /**
     * Ends the stage early in most result checks, usually as a loss. reset clears it.
     */
    public boolean actionPressed;
    /**
     * Load step counter for advance. Each call runs the case for the current value and then raises
     * it, so values without a case only cost a call, and 19 ends the load.
     */
    public int bestScore;
    public int viewIndex;
    /**
     * Progress as it stood when the last restartStage began; reset and, in gameType 1, enterState
     * roll progress back to it.
     */
    public int anchor;
    /**
     * Rivals or targets built by setupRivals, one per itemCosts entry found on the map; the result
     * checks read their finished, retired, triggerHit and finished2 fields.
     */
    public UnitAgent[] companions;
    /**
     * Ring segments: traffic that tryFire spawns from spawn entries and collideRing culls again;
     * null unless buildRing ran.
     */
    public UnitAgent[] ringSegments;
    /**
     * Three agents created by initFinish when the stage has params, spawned through fireMarker;
     * null otherwise.
     */
    public UnitAgent[] finishMarkers;
    /**
     * Agent the camera follows instead of the board, chosen by selectFocus; null follows the
     * board.
     */
    public Vehicle cameraTarget;
    /**
     * Soft key values kept by captureHud for restoreHud; 41 and 1000 are the defaults.
     */
    int softKeyRight;
    int softKeyLeft;
    int offsetX;
    int offsetY;
    /**
     * Player vehicle, created anew by every setupPlayer call.
     */
    Wanderer board;
    /**
     * Set when progress fills on a lap race stage. updateMarkers keeps calling respawnPlayer until
     * that call succeeds, then clears it.
     */
    boolean bonusUnlocked;
    /**
     * Agents updated in the current frame. update resets it, and tryFire looks for a free ring
     * slot only while it is below 6.
     */
    int frameCounter;
    /**
     * Ring segments that survived the last collideRing; resolveCollisions subtracts it from the
     * pool size to get the free slots.
     */
    int lastFrame;
    /**
     * Markers fired so far, capped at 3. For non-marker kinds it picks the order in fireMarker,
     * and compared with energy it decides whether tryFire may use a marker slot.
     */
    int focusMark;
    int isometricAngle;
    /**
     * Upper limit for focusMark before non-marker kinds stop taking finish marker slots; reset
     * clears it and fireMarker only raises it.
     */
    int energy;
    /**
     * Last ring spawn point outside bonus stages, or -1 before any. tryFire keeps it while it is
     * still visible.
     */
    int pickX;
    int pickY;
    /**
     * Earlier spawn point kept once it went out of view. updateMarkers moves a far marker here and
     * then sets it to 0 so it is used only once.
     */
    int dropX;
    int dropY;

    /*
     * The tables in their plainest working form: a short career of three groups that reaches a
     * stage of every unit type, the four boards' stages and all five regions, and one bonus group
     * with a challenge of each kind.
     */
    static {
        moveTable = new int[0][];
        // [command, argument]: a text id and its portrait (see showPortraitMessage); 0 ends a section.
        introScript = new int[][] {{60, 1}, {0, 0}, {61, 2}, {0, 0}, {62, 1}, {0, 0}};
        // Per level (low nibble of flags2, from 1): [model, palette, tuning row] of the player.
        startSlots = new int[][] {{0, -1, 0}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}};
        // Rows [3 group, title text, money the main race needs, 0, 0, 0],
        // [0 stage, flags2 (low nibble: the region, 1 to 5), -1 main race, 0 plain race or 1/2 the
        // target of menu entry 1008/1009, stage index, title text, portraits won | lost << 4]
        // and [2 news, kind (1/5 before, 2/4/6 after), text, portraits left | right << 4, 0, 0].
        // Unit types: stages 0 and 1 are 0, 4 is 1, 5 and 6 are 2, 9 is 3, 15 is 4, 23 and 35
        // are 5, 7 and 14 are 6; stages 0, 1, 23 and 35 unlock boards 0 to 3. The plain races
        // right after a group's row are also the quick races, which decide no result for unit
        // types 0 and 1.
        eventTable = new int[][] {
            {3, 57, 0, 0, 0, 0},
            {0, 1, 0, 5, 88, 0x10},
            {0, 3, 1, 1, 95, 0x10},
            {0, 2, 0, 0, 94, 0x10},
            {0, 4, 2, 7, 96, 0x10},
            {2, 1, 200, 0x21, 0, 0},
            {0, 1, -1, 6, 89, 0x21},
            {2, 2, 201, 0x12, 0, 0},
            {3, 58, 0, 0, 0, 0},
            {0, 4, 0, 23, 98, 0x10},
            {0, 2, 1, 4, 97, 0x10},
            {2, 5, 202, 0, 0, 0},
            {0, 1, -1, 9, 90, 0x13},
            {3, 59, 0, 0, 0, 0},
            {0, 5, 0, 35, 99, 0x10},
            {0, 5, 1, 14, 102, 0x10},
            {0, 5, -1, 15, 100, 0x10}};
        // Per level: [model, palette] pairs of the ring cars.
        altLanes = new int[][] {{5, -1}, {5, -1}, {5, -1}, {5, -1}, {5, -1}};
        // Same rows as altLanes; buildRing reads this table on bonus stages.
        lanes = new int[][] {{5, -1}, {5, -1}, {5, -1}, {5, -1}, {5, -1}};
        // Rows [3 group, title text of the eventTable group it belongs to, 0, 0, 0, 0] and
        // [0 stage, flags2 (0x80 a bonus stage, low nibble the region), kind (0 to 3), bonus stage
        // index, title text, portraits]. Kinds 0 to 3 (actions 532 to 535) lead here to bonus
        // unit types 11, 8, 10 and 9.
        turnEvents = new int[][] {
            {3, 57, 0, 0, 0, 0},
            {0, 0x82, 0, 0, 91, 0},
            {0, 0x83, 1, 12, 92, 0},
            {0, 0x84, 2, 28, 93, 0},
            {0, 0x85, 3, 13, 101, 0}};
        // Given whole to stage 4 as a sub item.
        rangeTable = new int[] {2, -1};
        // [model, palette] of the rivals.
        pathsR = new int[][] {{1, -1}, {2, -1}, {3, -1}};
        pathsS = new int[][] {{1, -1}, {2, -1}, {3, -1}};
        pathsT = new int[][] {{1, -1}, {2, -1}, {3, -1}};
        pathsU = new int[][] {{1, -1}, {2, -1}, {3, -1}};
        // Eight rows, used one at a time as the lone target of stages 7 to 39.
        pathsV = new int[][] {{3, -1}, {3, -1}, {3, -1}, {3, -1}, {3, -1}, {3, -1}, {3, -1}, {3, -1}};
        pathsA = new int[][] {{1, -1}, {2, -1}, {3, -1}};
        pathsB = new int[][] {{1, -1}, {2, -1}, {3, -1}};
        pathsC = new int[][] {{1, -1}, {2, -1}, {3, -1}};
        pathsD = new int[][] {{1, -1}, {2, -1}, {3, -1}};
    }

    /**
     * Returns the goal text for the current stage's unit type. Types 2, 3, 4 and 6 have fixed
     * string ids, and type 5 picks by lastValue. Types 8 to 11 join a title, a label and the
     * stage's best time from menuLength with newlines. Any other type, and type 5 with a lastValue
     * other than 1 or 2, gives null.
     */
    public static String playStatusLabel() {
        int currentUnitType = getCurrentUnitType();
        MenuScreen currentUnit = getCurrentUnit();
        if (currentUnitType != 2) {
            if (currentUnitType != 6) {
                if (currentUnitType != 3) {
                    if (currentUnitType != 4) {
                        if (currentUnitType != 5) {
                            if (currentUnitType == 8) {
                                return IsoGameCanvas.getString(299) + "\n" + IsoGameCanvas.getString(52) + "\n" + IsoGameCanvas.formatTime(currentUnit.menuLength, true, true);
                            }
                            if (currentUnitType == 9) {
                                return IsoGameCanvas.getString(300) + "\n" + IsoGameCanvas.getString(52) + "\n" + IsoGameCanvas.formatTime(currentUnit.menuLength, true, true);
                            }
                            if (currentUnitType == 10) {
                                return IsoGameCanvas.getString(298) + "\n" + IsoGameCanvas.getString(52) + "\n" + IsoGameCanvas.formatTime(currentUnit.menuLength, true, true);
                            }
                            if (currentUnitType == 11) {
                                return IsoGameCanvas.getString(53) + "\n" + IsoGameCanvas.getString(52) + "\n" + IsoGameCanvas.formatTime(currentUnit.menuLength, true, true);
                            }
                        } else {
                            if (currentUnit.lastValue == 1) {
                                return IsoGameCanvas.getString(304);
                            }
                            if (currentUnit.lastValue == 2) {
                                return IsoGameCanvas.getString(305);
                            }
                        }
                        return null;
                    }
                    return IsoGameCanvas.getString(302);
                }
                return IsoGameCanvas.getString(301);
            }
            return IsoGameCanvas.getString(303);
        }
        return IsoGameCanvas.getString(306);
    }

    /**
     * Paints one frame back to front: the background, then objective arrows for the unit type,
     * ground effects, agents, tile markers, the board, overlay effects and the tile overlay. After
     * that come the dash strip with its speed needle and status icons, the progress bar, the
     * timers, the lap, rank and waypoint counters, and last the message box and soft keys. The
     * order of the drawEffects calls decides which effects sit under or over the cars.
     */
    public final void drawBattleScene(Graphics graphics) {
        graphics.setColor(0);
        Director.tileMap.paintBackground(graphics);
        int currentUnitType = getCurrentUnitType();
        // Waypoint stages (types 5 and 8) use the tile object whose type is the stage's anchorX;
        // lastValue picks which of its points get an arrow.
        if (currentUnitType == 5 || currentUnitType == 8) {
            MenuScreen currentUnit = getCurrentUnit();
            int waypointObject = Director.tileMap.findObjectByType(currentUnit.anchorX);
            if (waypointObject != -1 && arrowAnim != null) {
                int pointCount = Director.tileMap.getPointCount(waypointObject);
                graphics.setColor(16711680);
                switch (currentUnit.lastValue) {
                    case 1:
                        // Mode 1 marks only point 0, and only until that point is reached.
                        if (board.waypointsReached != null && !board.waypointsReached[0]) {
                            int pixelX = Director.pointScreenX(waypointObject, 0);
                            int pixelY = Director.pointScreenY(waypointObject, 0);
                            arrowAnim.drawPart(graphics, 0, pixelX, pixelY, false);
                            arrowSprite.setPosition(pixelX, pixelY);
                            arrowSprite.drawFrame(graphics);
                        }
                        break;
                    case 2:
                        // only the first point not yet reached
                        if (board.waypointsReached != null) {
                            // The loop bound comes from the tile object, not from reached.length.
                            // reached must hold at least pointCount entries.
                            for (int point = 0; point < pointCount; point++) {
                                if (!board.waypointsReached[point]) {
                                    int pixelX = Director.pointScreenX(waypointObject, point);
                                    int pixelY = Director.pointScreenY(waypointObject, point);
                                    arrowAnim.drawPart(graphics, 0, pixelX, pixelY, false);
                                    arrowSprite.setPosition(pixelX, pixelY);
                                    arrowSprite.drawFrame(graphics);
                                    break;
                                }
                            }
                        }
                        break;
                    case 3:
                        // every point not yet reached
                        if (board.waypointsReached != null) {
                            for (int point = 0; point < pointCount; point++) {
                                if (!board.waypointsReached[point]) {
                                    int pixelX = Director.pointScreenX(waypointObject, point);
                                    int pixelY = Director.pointScreenY(waypointObject, point);
                                    arrowAnim.drawPart(graphics, 0, pixelX, pixelY, false);
                                    arrowSprite.setPosition(pixelX, pixelY);
                                    arrowSprite.drawFrame(graphics);
                                }
                            }
                        }
                        break;
                    // Any other lastValue behaves like mode 2 and marks just the first point not
                    // yet reached.
                    default:
                        if (board.waypointsReached != null) {
                            for (int point = 0; point < pointCount; point++) {
                                if (!board.waypointsReached[point]) {
                                    int pixelX = Director.pointScreenX(waypointObject, point);
                                    int pixelY = Director.pointScreenY(waypointObject, point);
                                    arrowAnim.drawPart(graphics, 0, pixelX, pixelY, false);
                                    arrowSprite.setPosition(pixelX, pixelY);
                                    arrowSprite.drawFrame(graphics);
                                    break;
                                }
                            }
                        }
                        break;
                }
            }
        }
        // Trigger stages (type 6) mark every point of the anchor object without checking any
        // reached flags.
        if (arrowAnim != null && getCurrentUnitType() == 6) {
            MenuScreen unit = getCurrentUnit();
            int targetObject = Director.tileMap.findObjectByType(unit.anchorX);
            if (targetObject != -1) {
                int point = 0;
                int pointCount = Director.tileMap.getPointCount(targetObject);
                graphics.setColor(16711680);
                for (; point < pointCount; point++) {
                    int pixelX = Director.pointScreenX(targetObject, point);
                    int pixelY = Director.pointScreenY(targetObject, point);
                    arrowAnim.drawPart(graphics, 0, pixelX, pixelY, false);
                    arrowSprite.setPosition(pixelX, pixelY);
                    arrowSprite.drawFrame(graphics);
                }
            }
        }
        // Type 3 with maxTextWidth 2 marks the last point of the object named by each companion's
        // targetId.
        if (getCurrentUnitType() == 3 && getCurrentUnit().maxTextWidth == 2) {
            for (int c = 0; c < companions.length; c++) {
                int targetObject = Director.tileMap.findObjectByType(companions[c].targetId);
                if (targetObject != -1 && arrowAnim != null) {
                    int pointCount = Director.tileMap.getPointCount(targetObject);
                    graphics.setColor(16711680);
                    int pixelX = Director.pointScreenX(targetObject, pointCount - 1);
                    int pixelY = Director.pointScreenY(targetObject, pointCount - 1);
                    arrowAnim.drawPart(graphics, 0, pixelX, pixelY, false);
                    arrowSprite.setPosition(pixelX, pixelY);
                    arrowSprite.drawFrame(graphics);
                }
            }
        }
        // Type 4 marks point 0 of the anchor object, but only when the stage's lastAction is 2.
        if (arrowAnim != null && getCurrentUnitType() == 4) {
            MenuScreen unit = getCurrentUnit();
            if (getCurrentUnit().lastAction == 2) {
                int targetObject = Director.tileMap.findObjectByType(unit.anchorX);
                if (targetObject != -1) {
                    graphics.setColor(16711680);
                    int pixelX = Director.pointScreenX(targetObject, 0);
                    int pixelY = Director.pointScreenY(targetObject, 0);
                    arrowAnim.drawPart(graphics, 0, pixelX, pixelY, false);
                    arrowSprite.setPosition(pixelX, pixelY);
                    arrowSprite.drawFrame(graphics);
                }
            }
        }
        // dust and tyresmoke are drawn before the agents and sparks and hoodsmoke after the board,
        // so the first pair sits under the cars and the second over them.
        drawEffects(graphics, "dust");
        drawEffects(graphics, "tyresmoke");
        // Only agents with a target are drawn; idle pool slots stay hidden.
        if (ringSegments != null) {
            for (int i = 0; i < ringSegments.length; i++) {
                if (ringSegments[i].hasTarget()) {
                    ringSegments[i].draw(graphics);
                }
            }
        }
        if (finishMarkers != null) {
            for (int i = 0; i < finishMarkers.length; i++) {
                if (finishMarkers[i].hasTarget()) {
                    finishMarkers[i].draw(graphics);
                }
            }
        }
        if (companions != null) {
            for (int i = 0; i < companions.length; i++) {
                if (companions[i].hasTarget()) {
                    companions[i].draw(graphics);
                }
            }
        }
        Director.tileMap.drawMarkers(graphics);
        board.draw(graphics);
        // During the countdown the arrow sprite is drawn on the centre of the player's car.
        if (state == 10 && arrowSprite != null) {
            arrowSprite.setPosition(Director.worldToScreenX(board.midX()), Director.worldToScreenY(board.midY()));
            arrowSprite.drawFrame(graphics);
        }
        drawEffects(graphics, "sparks");
        drawEffects(graphics, "hoodsmoke");
        Director.tileMap.paint(graphics);
        // Reversing speed is shown as 0, so the needle never moves back past its start mark.
        int speed = board.speed;
        if (speed < 0) {
            speed = 0;
        }
        // The dash strip fills the top dashHeight pixels: the dial is drawn left of centre and the
        // icon panel against the right edge.
        if (dashAnim != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, IsoGameCanvas.screenWidth, dashHeight);
            int dialHeight = dashAnim.getHeight(0);
            int dialWidth = dashAnim.getWidth(0);
            int iconPanelHeight = dashAnim.getHeight(16);
            int iconPanelWidth = dashAnim.getWidth(16);
            int dialX = (IsoGameCanvas.screenWidth - iconPanelWidth) / 2;
            int needleY = iconPanelHeight / 2;
            dashAnim.drawPart(graphics, 0, (dialX - (dialWidth / 2)) - dashAnim.offsetX[0], 0 - dashAnim.offsetY[0], false);
            int needleX = dialX - (dashAnim.offsetX[0] / 2);
            int needleLength = dialHeight / 2;
            // speedometer needle sweeps 265 degrees down from 225 as the speed rises
            int needleAngle = 225 - ((speed * 265) / board.maxSpeed);
            // The two fixed lines mark the ends of the sweep, blue at 225 degrees for zero speed
            // and red at -40 for maxSpeed; the cos and sin products are fixed-point, so they are
            // divided by 256. Example: half of maxSpeed gives 225 - 132 = 93 degrees, nearly
            // straight up, and a speed above maxSpeed carries the needle past the red mark.
            int minX = ((FF42D.cos(225) * needleLength) / 256) + needleX;
            int minY = needleY - ((FF42D.sin(225) * needleLength) / 256);
            graphics.setColor(255);
            graphics.drawLine(needleX, needleY, minX, minY);
            int maxX = ((FF42D.cos(-40) * needleLength) / 256) + needleX;
            int maxY = needleY - ((FF42D.sin(-40) * needleLength) / 256);
            graphics.setColor(16711680);
            graphics.drawLine(needleX, needleY, maxX, maxY);
            int tipX = ((FF42D.cos(needleAngle) * needleLength) / 256) + needleX;
            int tipY = needleY - ((FF42D.sin(needleAngle) * needleLength) / 256);
            graphics.setColor(16777215);
            graphics.drawLine(needleX, needleY, tipX, tipY);
            int iconPanelX = IsoGameCanvas.screenWidth - (iconPanelWidth / 2);
            int iconPanelY = iconPanelHeight / 2;
            dashAnim.drawPart(graphics, 16, iconPanelX - (iconPanelWidth / 2), iconPanelY - (iconPanelHeight / 2), false);
            int iconsWidth = (90 * iconPanelWidth) / 100;
            int iconsLeft = IsoGameCanvas.screenWidth - iconsWidth;
            int iconWidth = dashAnim.getWidth(1);
            int iconHeight = dashAnim.getHeight(1);
            // Five icons share 90% of the second panel's width, with six equal gaps. Example:
            // iconPanelWidth 100 and icon width 12 give iconsWidth 90 and a gap of
            // (90 - 60) / 6 = 5.
            int gap = (iconsWidth - (5 * iconWidth)) / 6;
            int iconX = iconsLeft + gap + (iconWidth / 2);
            int iconY = (40 * iconPanelHeight) / 100;
            // Boost 1 to 3 shows frames 2 to 4; any other value, including 0, shows frame 1.
            int boostFrame = 1;
            if (board.boost == 3) {
                boostFrame = 4;
            } else if (board.boost == 2) {
                boostFrame = 3;
            } else if (board.boost == 1) {
                boostFrame = 2;
            }
            dashAnim.drawPart(graphics, boostFrame, iconX - (iconWidth / 2), iconY - (iconHeight / 2), false);
            int secondX = iconX + gap + iconWidth;
            int thirdX = secondX + gap + iconWidth;
            // The second icon is frame 5 with no boost and frame 6 with any boost above 0.
            dashAnim.drawPart(graphics, board.boost <= 0 ? 5 : 6, secondX - (iconWidth / 2), iconY - (iconHeight / 2), false);
            // The last three icons add their count to base frames 7, 10 and 13. A count of 3 goes
            // through pickRandomCode and blinks between offsets 0 and 2.
            dashAnim.drawPart(graphics, 7 + pickRandomCode(board.approachCount), thirdX - (iconWidth / 2), iconY - (iconHeight / 2), false);
            int fourthX = thirdX + gap + iconWidth;
            dashAnim.drawPart(graphics, 10 + pickRandomCode(board.strikeCount), fourthX - (iconWidth / 2), iconY - (iconHeight / 2), false);
            dashAnim.drawPart(graphics, 13 + pickRandomCode(board.idleCount), (fourthX + gap + iconWidth) - (iconWidth / 2), iconY - (iconHeight / 2), false);
            int currentUnitType2 = getCurrentUnitType();
            // The progress bar on the right edge appears for types 0, 1 and 11 outside the
            // tutorial, and only when both tile objects 98 (start) and 99 (finish) exist. It
            // compares world y positions, so it fits tracks that run along y.
            if (state != 1 && (currentUnitType2 == 0 || currentUnitType2 == 1 || currentUnitType2 == 11)) {
                int finishObject = Director.findObjectInCurrent(99);
                int startObject = Director.findObjectInCurrent(98);
                if (finishObject != -1 && startObject != -1) {
                    int finishY = Director.pointWorldY(finishObject, 0);
                    int startY = Director.pointWorldY(startObject, 0);
                    int barX = viewWidth - 5;
                    int barTop = viewTop + 5;
                    int barBottom = viewBottom - 5;
                    graphics.setColor(0);
                    graphics.drawLine(barX, barTop, barX, barBottom);
                    int barHeight = barBottom - barTop;
                    graphics.fillRect(barX - 2, barTop - 2, 5, 5);
                    graphics.fillRect(barX - 2, barBottom - 2, 5, 5);
                    if ((currentUnitType2 == 11 || currentUnitType2 == 1) && companions != null) {
                        for (int c = 0; c < companions.length; c++) {
                            if (!companions[c].retired) {
                                // The product is computed in long, so 100 times a track coordinate
                                // cannot overflow int. Example: startY 0, finishY 2000, y
                                // 500 gives 25, placing the dot a quarter of the way down the bar.
                                // Unlike the player below, companions are not clamped at 0.
                                int percent = (int) (((long) 100 * (companions[c].midY() - startY)) / (finishY - startY));
                                graphics.setColor(16711680);
                                graphics.fillRect(barX - 2, (barTop + ((percent * barHeight) / 100)) - 2, 5, 5);
                                graphics.setColor(0);
                                graphics.drawRect(barX - 2, (barTop + ((percent * barHeight) / 100)) - 2, 5, 5);
                            }
                        }
                    }
                    int playerY = board.midY();
                    int percent = 0;
                    if (playerY > startY) {
                        percent = (int) (((long) 100 * (playerY - startY)) / (finishY - startY));
                    }
                    graphics.setColor(16777215);
                    graphics.fillRect(barX - 2, (barTop + ((percent * barHeight) / 100)) - 2, 5, 5);
                    graphics.setColor(0);
                    graphics.drawRect(barX - 2, (barTop + ((percent * barHeight) / 100)) - 2, 5, 5);
                }
            }
        }
        int currentUnitType3 = getCurrentUnitType();
        MenuScreen currentUnit4 = getCurrentUnit();
        // elapsed is 0 during the hint and the countdown, frozen at the end in the result states,
        // and otherwise counted from startTime.
        int elapsed = IsoGameCanvas.getGameTime() - startTime;
        if (state == 10 || state == 9) {
            elapsed = 0;
        } else if (state == 12 || state == 13 || state == 14) {
            elapsed = stopTime - startTime;
        }
        // Types 3, 4 and 5 count the time left against visibleLines, clamped at 0, except type 3
        // with maxTextWidth 2 and type 4 with lastAction 2, which show no clock. Time trial types
        // 8 to 11 count up.
        if (currentUnitType3 == 5 || currentUnitType3 == 3 || currentUnitType3 == 4) {
            if ((currentUnitType3 != 3 || currentUnit4.maxTextWidth != 2) && (currentUnitType3 != 4 || currentUnit4.lastAction != 2)) {
                int remaining = currentUnit4.visibleLines - elapsed;
                if (remaining < 0) {
                    remaining = 0;
                }
                IsoGameCanvas.drawAligned(graphics, IsoGameCanvas.formatTime(remaining, true, true), 0, viewTop, 4);
            }
        } else if (currentUnitType3 == 8 || currentUnitType3 == 10 || currentUnitType3 == 9 || currentUnitType3 == 11) {
            IsoGameCanvas.drawAligned(graphics, IsoGameCanvas.formatTime(elapsed, true, true), 0, viewTop, 4);
            // Type 10 also shows a best time: the stored best, or this run's bestLap when none is
            // stored or the lap is shorter. Example: stored 40000 and bestLap 38000 shows 38000;
            // stored 0 and bestLap 0 shows nothing.
            if (currentUnitType3 == 10) {
                int bestTime = currentUnit4.menuLength;
                if (bestTime == 0 || board.bestLap != 0 && board.bestLap < bestTime) {
                    bestTime = board.bestLap;
                }
                if (bestTime != 0) {
                    // The second HUD line sits 1.5 text heights below viewTop, because height * 6
                    // / 4 is 1.5 times height.
                    IsoGameCanvas.drawAligned(graphics, IsoGameCanvas.formatTime(bestTime, true, true), 0, viewTop + ((IsoGameCanvas.height * 6) / 4), 4);
                }
            }
        }
        int currentUnitType4 = getCurrentUnitType();
        // Lap races (types 2 and 10) show lap/lapCount at the top right. Type 2 adds a rank out of
        // the companions plus the player, and a finished board brings up a centred message.
        if (currentUnitType4 == 2 || currentUnitType4 == 10) {
            String str = IsoGameCanvas.getString(327) + " " + board.lap + "/" + board.lapCount;
            IsoGameCanvas.drawAligned(graphics, str, IsoGameCanvas.screenWidth, viewTop, 8);
            if (currentUnitType4 == 2) {
                int racers = companions.length + 1;
                IsoGameCanvas.drawAligned(graphics, IsoGameCanvas.getString(326) + " " + board.rank + "/" + racers, IsoGameCanvas.screenWidth, viewTop + ((IsoGameCanvas.height * 6) / 4), 8);
            }
            if (board.finished) {
                int margin = IsoGameCanvas.screenWidth / 20;
                MenuScreen.drawLines(graphics, IsoGameCanvas.wrapTextPx(IsoGameCanvas.getString(325), margin, IsoGameCanvas.screenWidth), 0, centerY, 1);
            }
        }
        // The waypoint counter shows reached/total for types 5 and 8; the three branches count the
        // same way, so lastValue only changes the arrows.
        int currentUnitType5 = getCurrentUnitType();
        if (currentUnitType5 == 5 || currentUnitType5 == 8) {
            MenuScreen currentUnit5 = getCurrentUnit();
            if (currentUnit5.lastValue == 2) {
                if (board.waypointsReached != null) {
                    int reached = 0;
                    int length = board.waypointsReached.length;
                    for (int i = 0; i < length; i++) {
                        if (board.waypointsReached[i]) {
                            reached++;
                        }
                    }
                    IsoGameCanvas.drawAligned(graphics, "" + reached + "/" + length, IsoGameCanvas.screenWidth, viewTop, 8);
                }
            } else if (currentUnit5.lastValue == 3) {
                if (board.waypointsReached != null) {
                    int reached = 0;
                    int length2 = board.waypointsReached.length;
                    for (int i = 0; i < length2; i++) {
                        if (board.waypointsReached[i]) {
                            reached++;
                        }
                    }
                    IsoGameCanvas.drawAligned(graphics, "" + reached + "/" + length2, IsoGameCanvas.screenWidth, viewTop, 8);
                }
            } else if (board.waypointsReached != null) {
                int length3 = board.waypointsReached.length;
                int reached = 0;
                for (int i = 0; i < length3; i++) {
                    if (board.waypointsReached[i]) {
                        reached++;
                    }
                }
                IsoGameCanvas.drawAligned(graphics, "" + reached + "/" + length3, IsoGameCanvas.screenWidth, viewTop, 8);
            }
        }
        // Debug text from the Director, placed one text line above hudY.
        if (flagToggle) {
            IsoGameCanvas.drawString(graphics, Director.debugInfo + "," + Director.debugDetail, 0, IsoGameCanvas.hudY - IsoGameCanvas.height - 2);
        }
        IsoGameCanvas.drawMessageBox(graphics);
        IsoGameCanvas.drawSoftKeys(graphics);
    }

    /**
     * Steps the ring segments for one frame and drops the ones no longer needed. A segment goes
     * when it is outside the tile map's view, or, with flags bit 64, when it is neither ahead of
     * the vehicle nor on screen. Dropped segments give back their sector flag, lose their order
     * and leave the listeners; the rest count into lastFrame and frameCounter.
     */
    final void collideRing(Vehicle vehicle, int delta) {
        boolean culled;
        UnitAgent.advancePhase();
        // lastFrame is counted again from zero every call, so it always holds the segments kept by
        // this pass.
        this.lastFrame = 0;
        if (this.ringSegments != null) {
            TileMap tileMap = Director.getTileMap();
            for (int i = 0; i < this.ringSegments.length; i++) {
                if (this.ringSegments[i].hasTarget()) {
                    boolean isOutsideView = tileMap.isOutsideView(Director.worldToPixelX(this.ringSegments[i].midX()), Director.worldToPixelY(this.ringSegments[i].midY()));
                    if ((flags & 64) != 0 && !this.ringSegments[i].isAheadOf(vehicle) && !this.ringSegments[i].isOnScreen()) {
                        culled = true;
                    } else {
                        culled = isOutsideView;
                    }
                    if (culled) {
                        // lifeTimer holds the spawn offset that tryFire stored for this segment,
                        // so the tile map clears the flag of that same entry.
                        tileMap.setSectorFlag(this.ringSegments[i].lifeTimer, false);
                        this.ringSegments[i].assignOrder(-1, -1, 0, false);
                        removeListener(this.ringSegments[i]);
                    }
                    if (!culled) {
                        this.lastFrame++;
                        this.frameCounter++;
                        // delta of 0 keeps and counts segments without advancing them.
                        if (delta != 0) {
                            this.ringSegments[i].update(delta);
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides for each spawn entry the caller passes whether a ring segment or a marker is started
     * there, and writes 1 or 0 into the entry's result slot. With flags bit 16, entries near the
     * view are skipped; with bit 32, entries behind the player's heading are skipped. Every other
     * entry hands its kind, track and extra bytes from spec to tryFire.
     */
    final void resolveCollisions(byte[] spec, int count, int[] entries) {
        int[] order;
        boolean shuffled;
        Vehicle player = IsoGameCanvas.gameLogic.board;
        int playerX = player.midX();
        int playerY = player.midY();
        int[] toEntry = new int[2];
        int[] heading = player.heading;
        // Ring spawns are capped by free ring slots (length minus the lastFrame segments kept by
        // collideRing). When more entries arrive than slots, they are visited in shuffled order so
        // the free slots do not always go to the first entries. Example: 8 segments, 6 kept,
        // count = 5 gives shuffling.
        if (this.ringSegments == null || count <= this.ringSegments.length - this.lastFrame) {
            order = null;
            shuffled = false;
        } else {
            shuffled = true;
            order = IsoGameCanvas.shuffledIndices(entries.length / 4, true);
        }
        // Each entry takes four ints: encoded x, encoded y, a byte offset into spec, and a result
        // slot written below. count must not exceed entries.length / 4, because the shuffled
        // index array has only that many entries.
        for (int n = 0; n < count; n++) {
            // base is the entry's first int. When shuffled, order[n] decides which entry the n-th
            // pass visits, so every entry still gets exactly one result.
            int base = shuffled ? order[n] * 4 : n * 4;
            int mapX = entries[base + 0];
            int mapY = entries[base + 1];
            // Entries arrive in pixel units and become world coordinates before the visibility and
            // heading tests.
            int decodeX = Director.pixelToWorldX(mapX);
            int decodeY = Director.pixelToWorldY(mapY);
            boolean fired = false;
            if ((flags & 16) != 0 && Director.isVisibleAt(decodeX, decodeY, 15)) {
                fired = false;
            } else {
                boolean behind = false;
                if ((flags & 32) != 0) {
                    toEntry[0] = decodeX - playerX;
                    toEntry[1] = decodeY - playerY;
                    FF42D.normalize(toEntry);
                    // entries behind the player's heading are skipped
                    if (FF42D.dot(heading, toEntry) < 0) {
                        behind = true;
                    }
                }
                if (!behind) {
                    int offset = entries[base + 2];
                    // The spec bytes at offset + 2, + 3 and + 4 are read unsigned as kind, track
                    // and extra; offset itself is stored in a ring segment's lifeTimer so
                    // collideRing can clear the right entry.
                    if (tryFire(spec[offset + 2] & 255, decodeX, decodeY, spec[offset + 3] & 255, spec[offset + 4] & 255, offset)) {
                        fired = true;
                    }
                }
            }
            entries[base + 3] = fired ? 1 : 0;
        }
    }

    /**
     * Places finish marker slot at (x, y), facing along the board's heading, and starts it with an
     * order from -11 to -13. For marker kinds the order comes from kind; for other kinds it comes
     * from focusMark. The order also picks the stage field that configures the marker: padding for
     * -12, centerX for -13 and pendingIndex otherwise. It always returns true.
     */
    final boolean fireMarker(boolean isMarkerKind, int slot, int kind, int x, int y, int track) {
        boolean flagged;
        int order;
        UnitAgent marker = this.finishMarkers[slot];
        marker.place(x, y, this.board.heading[0], this.board.heading[1]);
        // A track is kept only for marker kinds, and only when the current tile map has that
        // object; otherwise assignOrder gets -1.
        if (!isMarkerKind || Director.findObjectInCurrent(track) == -1) {
            track = -1;
        }
        if (isMarkerKind) {
            // Kinds 12 and 15 take -12, 13 and 16 take -13, 11 and 14 take -11, and 40 and 41 are
            // flagged and take -11 and -12.
            if (kind == 15 || kind == 12) {
                order = -12;
            } else {
                order = -11;
            }
            if (kind == 16 || kind == 13) {
                order = -13;
            }
            switch (kind) {
                case 40:
                    flagged = true;
                    order = -11;
                    break;
                case 41:
                    order = -12;
                    flagged = true;
                    break;
                default:
                    flagged = false;
                    break;
            }
        } else if ((flags2 & 128) != 0) {
            flagged = true;
            order = -11;
            switch (this.focusMark) {
                case 1:
                    order = -12;
                    break;
                case 2:
                    order = -11;
                    break;
            }
        } else {
            order = -11;
            flagged = false;
            switch (this.focusMark) {
                case 1:
                    order = -12;
                    break;
                case 2:
                    order = -13;
                    break;
            }
        }
        // The config value depends only on the order chosen above, so changing an order also
        // changes which stage field the marker reads.
        MenuScreen currentUnit = getCurrentUnit();
        int config = currentUnit.pendingIndex;
        switch (order) {
            case -12:
                config = currentUnit.padding;
                break;
            case -11:
            default:
                config = currentUnit.pendingIndex;
                break;
            case -13:
                config = currentUnit.centerX;
                break;
        }
        marker.configure(config);
        marker.assignOrder(order, track, 0, flagged);
        marker.setMode(3);
        addListener(marker);
        // focusMark stops at 3, and energy is raised to at least focusMark. So tryFire's energyLeft
        // is 1 only while focusMark is below an energy set by other code.
        this.focusMark++;
        if (this.focusMark >= 3) {
            this.focusMark = 3;
        }
        if (this.energy < this.focusMark) {
            this.energy = this.focusMark;
        }
        return true;
    }

    /**
     * Starts one agent for a spawn entry at (x, y) and returns whether it started. A free finish
     * marker slot goes to marker kinds, and to other kinds while focusMark is below energy,
     * through fireMarker. Other entries may take a free ring segment. Outside bonus stages this
     * path also records x and y as the pick point, unless the old pick point is still visible.
     */
    protected final boolean tryFire(int kind, int x, int y, int track, int extra, int offset) {
        boolean isMarkerKind;
        int energyLeft;
        boolean markersOn;
        boolean canMark;
        int nextMarker;
        int markerSlot;
        int ringsOn;
        int ringSlot;
        boolean hasPick;
        // Kinds 11 to 16, 40 and 41 are marker kinds; every other kind can only become a ring
        // segment.
        if (kind == 14 || kind == 15 || kind == 16 || kind == 11 || kind == 12 || kind == 13 || kind == 40 || kind == 41) {
            isMarkerKind = true;
        } else {
            isMarkerKind = false;
        }
        if (this.focusMark >= this.energy) {
            energyLeft = 0;
        } else {
            energyLeft = 1;
        }
        if ((flags & 2) != 0) {
            markersOn = true;
        } else {
            markersOn = false;
        }
        if (this.finishMarkers == null || !markersOn) {
            canMark = false;
        } else {
            canMark = true;
        }
        if (canMark) {
            nextMarker = 0;
            while (true) {
                int markerIndex = nextMarker;
                if (markerIndex >= this.finishMarkers.length) {
                    markerSlot = -1;
                    break;
                } else if (!this.finishMarkers[markerIndex].hasTarget()) {
                    markerSlot = markerIndex;
                    break;
                } else {
                    nextMarker = markerIndex + 1;
                }
            }
        } else {
            markerSlot = -1;
        }
        // Because && binds before ||, this reads (!isMarkerKind && energyLeft == 0) ||
        // markerSlot == -1. So a free finish-marker slot also takes non-marker kinds while
        // focusMark is below energy.
        if (!isMarkerKind && energyLeft == 0 || markerSlot == -1) {
            // A marker kind with no free marker slot, or an entry at x or y 0, starts nothing.
            if (isMarkerKind || x == 0 || y == 0) {
                return false;
            }
            boolean fired = false;
            if (this.ringSegments != null && (flags & 4) != 0) {
                ringsOn = 1;
            } else {
                ringsOn = 0;
            }
            // A ring slot is only looked for while fewer than six agents have been updated this
            // frame, which limits new traffic.
            if (this.ringSegments != null && this.frameCounter < 6) {
                int nextRing = 0;
                while (true) {
                    int ringIndex = nextRing;
                    if (ringIndex >= this.ringSegments.length) {
                        ringSlot = -1;
                        break;
                    } else if (!this.ringSegments[ringIndex].hasTarget()) {
                        ringSlot = ringIndex;
                        break;
                    } else {
                        nextRing = ringIndex + 1;
                    }
                }
            } else {
                ringSlot = -1;
            }
            if (ringSlot != -1 && ringsOn != 0) {
                int order = -1;
                // A track of 0, or one that the tile map does not have, becomes -1.
                int trackObject = Director.findObjectInCurrent(track);
                if (track == 0 || trackObject == -1) {
                    track = -1;
                }
                // Kinds 9 and 10 give the fixed-direction orders -2 and -3; every other kind keeps
                // -1.
                switch (kind) {
                    case 9:
                        order = -2;
                        break;
                    case 10:
                        order = -3;
                        break;
                }
                if (ringSlot != -1) {
                    this.ringSegments[ringSlot].lifeTimer = offset;
                    if (order != -1) {
                        // vertical direction of the segment: down for -2, up for -3
                        int dirY = 0;
                        if (order == -2) {
                            dirY = 1;
                        } else if (order == -3) {
                            dirY = -1;
                        }
                        // Without a track, a directed segment is placed at the spawn point and its
                        // target is set 196608 world units straight below or above its centre.
                        // With a track it is not placed here.
                        if (track == -1) {
                            this.ringSegments[ringSlot].place(x, y, 0, dirY);
                            this.ringSegments[ringSlot].targetX = x;
                            this.ringSegments[ringSlot].targetY = this.ringSegments[ringSlot].midY() + (196608 * dirY);
                        }
                    }
                    this.ringSegments[ringSlot].assignOrder(order, track, extra, false);
                    // Only the directed segments switch to mode 3.
                    if (order != -1) {
                        this.ringSegments[ringSlot].setMode(3);
                    }
                    fired = true;
                    addListener(this.ringSegments[ringSlot]);
                } else {
                    fired = false;
                }
            }
            // Bonus stages keep no pick point, so updateMarkers never moves their markers.
            if ((flags2 & 128) != 0) {
                return fired;
            }
            if (this.pickX != -1 && this.pickY != -1) {
                hasPick = true;
            } else {
                hasPick = false;
            }
            // While the last pick point is still visible, it stays and this spawn point is not
            // recorded. Once it is out of view, it becomes the drop point.
            if (hasPick) {
                if (Director.isVisibleAt(this.pickX, this.pickY, 15)) {
                    return fired;
                }
                this.dropX = this.pickX;
                this.dropY = this.pickY;
            }
            this.pickX = x;
            this.pickY = y;
            return fired;
        }
        return fireMarker(isMarkerKind, markerSlot, kind, x, y, track);
    }

    /**
     * Steps every active finish marker and companion by delta and counts each into frameCounter.
     * Outside bonus stages, a marker more than 1966080 from the board is moved to the drop point
     * when one is stored and out of view, facing the board; the drop point is then used up. An
     * idle marker flagged paused2, and a pending bonusUnlocked, each call respawnPlayer every
     * frame until it succeeds.
     */
    final void updateMarkers(int delta) {
        if (this.finishMarkers != null) {
            for (int m = 0; m < this.finishMarkers.length; m++) {
                if (this.finishMarkers[m].hasTarget()) {
                    if ((flags2 & 128) == 0 && !this.finishMarkers[m].isNear(this.board, 1966080)) {
                        int dx = this.board.midX() - this.dropX;
                        int dy = this.board.midY() - this.dropY;
                        Vehicle vehicle = this.finishMarkers[m];
                        if (this.dropX > 0 && this.dropY > 0 && !Director.isVisibleAt(this.dropX, this.dropY, 15)) {
                            vehicle.place(this.dropX, this.dropY, dx, dy);
                            this.dropX = 0;
                            this.dropY = 0;
                        }
                    }
                    this.finishMarkers[m].update(delta);
                    this.frameCounter++;
                } else if (this.finishMarkers[m].paused2 && respawnPlayer()) {
                    this.finishMarkers[m].paused2 = false;
                }
            }
        }
        // bonusUnlocked fires one extra marker the same way, and is cleared only when that works.
        if (this.bonusUnlocked && respawnPlayer()) {
            this.bonusUnlocked = false;
        }
        if (this.companions != null) {
            for (int c = 0; c < this.companions.length; c++) {
                if (this.companions[c].hasTarget()) {
                    this.companions[c].update(delta);
                    this.frameCounter++;
                }
            }
        }
    }
    /** Ends the current run with the given result state and shows the result message. */
    private void endRace(int nextState, int messageId) {
        if (nextState == 12) {
            int hudDelay;
            // A win sets soft key 33 with 1000 as the second value in gameType 2 and 70 elsewhere;
            // losses always use 70.
            if (gameType == 2) {
                hudDelay = 1000;
            } else {
                hudDelay = 70;
            }
            IsoGameCanvas.setSoftKeys(33, hudDelay);
            if ((flags2 & 0x80) == 0) {
                // time limits for the score bonus, chosen by the low bits of the stage flags
                int[] timeLimits = new int[5];
                timeLimits[0] = 120000;
                timeLimits[1] = 240000;
                timeLimits[2] = 480000;
                timeLimits[3] = 960000;
                timeLimits[4] = 1920000;
                // The low four bits of flags2 must be 1 to 5, or the array access throws.
                // Example: flags2 0x03 gives index 2 and a limit of 480000.
                int limitIndex = (flags2 & 0xf) - 1;
                int usedTime = IsoGameCanvas.getGameTime() - startTime;
                if (usedTime <= timeLimits[limitIndex]) {
                    // Faster runs and lower icon counts pay more. Example: limit 240000, run
                    // 200000 and counts summing to 3 give 40000 * 6 / 100 = 2400 points.
                    int bonus = (timeLimits[limitIndex] - usedTime) * (9 - (board.approachCount
                            + board.strikeCount + board.idleCount));
                    IsoGameCanvas.score += bonus / 100;
                }
            }
            MenuScreen stage = getCurrentUnit();
            // Per gameType: 1 stores the initialValue reached; 2 clears the stage, pays its reward and
            // caps progress at 75; 3 only clears the stage.
            if (gameType != 1) {
                if (gameType != 2) {
                    if (gameType == 3) {
                        stage.visited = true;
                    }
                } else {
                    stage.visited = true;
                    modeCount += stage.selectedTab;
                    if (progress > 75) {
                        progress = 75;
                    }
                }
            } else {
                currentValue = initialValue;
            }
            // Only 12, 13 and 14 change state. Any other value still sets stopTime and shows the
            // message.
            state = nextState;
        } else if (nextState == 13 || nextState == 14) {
            IsoGameCanvas.setSoftKeys(33, 70);
            state = nextState;
        }
        // stopTime is set on every call, so the HUD clock and the result screens stop here.
        stopTime = IsoGameCanvas.getGameTime();
        // The message is placed a quarter of the screen height below viewTop, with a duration of
        // 7000.
        IsoGameCanvas.showCenteredMessage(IsoGameCanvas.getString(messageId), centerX, viewTop + (viewHeight >> 2), messageWidth, 7000);
        boolean actorsStay;
        // Unit types 0 and 1 leave the actors as they are. All other types set status 1 and action
        // -15 on the finishMarkers, and type 4 does the same to the companions.
        if (getCurrentUnitType() != 1 && getCurrentUnitType() != 0) {
            actorsStay = false;
        } else {
            actorsStay = true;
        }
        // Finish markers, and in type 4 also the companions, get order -15 with finished2 set to
        // 1.
        if (!actorsStay) {
            if (finishMarkers != null) {
                for (int k = 0; k < finishMarkers.length; k++) {
                    finishMarkers[k].finished2 = 1;
                    finishMarkers[k].assignOrder(-15, -1, 0, false);
                }
            }
            if (getCurrentUnitType() == 4 && companions != null) {
                for (int k = 0; k < companions.length; k++) {
                    companions[k].finished2 = 1;
                    companions[k].assignOrder(-15, -1, 0, false);
                }
            }
        }
    }

    /** Starts the stage clock: the HUD and the results time the run from startTime. */
    private static void resetClock() {
        startTime = IsoGameCanvas.getGameTime();
    }

    /**
     * Records the run's time as lastTime, keeps the stage's old best in bestTime, and stores the
     * run as the stage's best when there is none yet or the run beats it (a longer time when
     * longerIsBetter is set, else a shorter one).
     */
    private void commitRecord(boolean longerIsBetter) {
        MenuScreen stage = getCurrentUnit();
        lastTime = IsoGameCanvas.getGameTime() - startTime;
        bestTime = stage.menuLength;
        // Example with longerIsBetter false: stored best 50000 and a run of 48000 store 48000,
        // while a stored 0 always takes the run.
        if (stage.menuLength == 0 || (longerIsBetter ? lastTime > stage.menuLength : lastTime < stage.menuLength)) {
            stage.menuLength = lastTime;
        }
    }

    /**
     * Puts the current stage back at its start for a new attempt. It clears effect slots, key
     * flags and messages, resets the board and companions, snaps the camera, then chooses the next
     * state and the spawn flags, restarts the timers and clock, and resets the tile map. The next
     * state is 11 by default, 1 for a due tutorial, and 9 (hint) on bonus stages.
     */
    private void restartStage() {
        // anchor keeps the value from before this restart's adjustment.
        anchor = progress;
        int newEnergy;
        // Mode 1 starts each attempt at 0 progress. Mode 2 with unit type 2 adds 15, which is not
        // capped here.
        if (gameType != 1) {
            if (gameType == 2 && getCurrentUnitType() == 2) {
                newEnergy = progress + 15;
                progress = newEnergy;
            }
        } else {
            newEnergy = 0;
            progress = newEnergy;
        }
        skillUsed = false;
        // Every effect slot is freed, so no effect from the last attempt carries over.
        clearSlotIds();
        IsoGameCanvas.clearKeyFlags();
        IsoGameCanvas.clearMessage();
        board.reset();
        if (companions != null) {
            for (int k = 0; k < companions.length; k++) {
                companions[k].reset();
            }
        }
        Director.updateCamera(board, true);
        state = 11;
        boolean bonusStage;
        if ((flags2 & 0x80) != 0) {
            bonusStage = true;
        } else {
            bonusStage = false;
        }
        // the first chase stage starts with the tutorial
        if (gameType == 2 && !bonusStage && playCount == 0) {
            Director.resetScript();
            state = 1;
            subState = 0;
            board.setFollowMode(companions[0], 2);
            scriptStep = 0;
        }
        int nextFlags;
        // Bonus stages start at the hint with a countdown of 4. Markers (2) are on, and ring
        // segments (4) too unless entryCount is 2.
        if (bonusStage) {
            countdown = 4;
            state = 9;
            flags = 8;
            flags |= 2;
            Director.tileMap.updateVisibleRange(true, true);
            if (getCurrentUnit().entryCount != 2) {
                nextFlags = flags | 4;
                flags = nextFlags;
            }
        } else {
            // Outside the tutorial the visible range is refreshed twice, with flags 258 and then
            // 4, before flags settles at 70 = 64 + 4 + 2. That turns on markers, ring segments and
            // culling behind the player.
            if (state != 1) {
                flags = 258;
                Director.tileMap.updateVisibleRange(false, true);
                flags = 4;
                Director.tileMap.updateVisibleRange(true, true);
                nextFlags = 70;
            } else {
                // The tutorial starts with no spawning; its script sets 70 itself when it reaches
                // the free driving part.
                nextFlags = 0;
            }
            flags = nextFlags;
        }
        IsoGameCanvas.resetTimers();
        resetClock();
        // Setting -1 makes the next progress pass take the current time as its start point without
        // granting progress.
        lastHitTime = -1;
        // Bits 16 and 32 are added in every case, so spawn entries near the view or behind the
        // player are skipped from the first frame.
        flags |= 0x30;
        Director.getTileMap().reset();
    }

    /**
     * Runs one frame. It steps the simulation while racing or in a result state with no dialog
     * open, then grants progress, then runs the state logic that picks results, counts down or
     * shows the hint. After that come the tutorial and script states, and last the actors go to
     * the Director. Only state 11 chooses a result, by rules that depend on gameType and unit
     * type.
     */
    public final void update() {
        // The agent updates below count up frameCounter, and tryFire reads it to limit ring
        // spawns, so it must start every frame at 0.
        frameCounter = 0;
        // The timers stay frozen during the hint and the result states.
        if (state != 12 && state != 13 && state != 14 && state != 9) {
            IsoGameCanvas.updateTimers();
        }
        if ((state == 11 || state == 12 || state == 13 || state == 14) && !IsoGameCanvas.isDialogOpen()) {
            int delta = IsoGameCanvas.getFrameDelta();
            Director.refreshCurrent();
            board.update(delta);
            updateMarkers(delta);
            collideRing(board, delta);
            // Ranks are worked out after every car has moved this frame.
            rankRacers();
            Vehicle target;
            if (this.cameraTarget != null) {
                target = this.cameraTarget;
            } else {
                target = board;
            }
            Director.updateCamera(target, false);
            if (arrowSprite != null) {
                arrowSprite.advance(false);
            }
            updateEffects();
        }
        // progress gain over time and from hits
        if ((gameType == 1 || gameType == 2) && !stopped) {
            int param = getCurrentParam();
            // Only params with bit 0x80 gain progress. Values 129 to 132 set the interval and the
            // per-hit bonuses.
            if ((param & 0x80) != 0) {
                int now = IsoGameCanvas.getGameTime();
                if (lastHitTime != -1) {
                    int hitBonus;
                    int interval;
                    int opponentBonus;
                    switch (param) {
                        case 129:
                            hitBonus = 1;
                            interval = 5000;
                            opponentBonus = 1;
                            break;
                        case 130:
                            opponentBonus = 2;
                            hitBonus = 2;
                            interval = 4000;
                            break;
                        case 131:
                            opponentBonus = 2;
                            hitBonus = 2;
                            interval = 3000;
                            break;
                        case 132:
                            opponentBonus = 1;
                            interval = 2000;
                            hitBonus = 1;
                            break;
                        // Any other param with bit 0x80 gets interval 0, so progress grows by 1 on
                        // every update.
                        default:
                            hitBonus = 0;
                            interval = 0;
                            opponentBonus = 0;
                            break;
                    }
                    // Example: param 130 adds 1 every 4000 ms, 2 on a frame with a hit and 2 more
                    // when an opponent is hit, capped at 100.
                    if (now - lastHitTime >= interval) {
                        progress++;
                        lastHitTime = now;
                    }
                    if (board.hitThisFrame) {
                        progress += hitBonus;
                    }
                    if (board.hitOpponent) {
                        progress += opponentBonus;
                    }
                    if (progress > 100) {
                        progress = 100;
                    }
                    // Only an exact 100 starts this, and the cap above makes 100 the only value
                    // once it is passed.
                    if (!skillUsed && progress == 100) {
                        IsoGameCanvas.playTrack(5, 1 | IsoGameCanvas.trackPriorityRange, false);
                        // The subtraction and addition cancel, so this sets energy to
                        // maxProgress.
                        energy = getCurrentUnit().screenId - energy + energy;
                        if (energy > getCurrentUnit().screenId) {
                            energy = getCurrentUnit().screenId;
                        }
                        skillUsed = true;
                        if (getCurrentUnitType() == 2) {
                            bonusUnlocked = true;
                        }
                    }
                } else {
                    lastHitTime = now;
                }
            }
        }
        // The labelled block lets each result branch leave with break stateLogic once it has
        // decided, or decided to keep waiting.
        stateLogic: {
            if (state != 9) {
                if (state != 10) {
                    if (state == 11) {
                        if (!IsoGameCanvas.isDialogOpen() && state == 11) {
                            // Mode 1, and the unit types not handled under modes 2 and 3, break
                            // out of the switch and reach the type checks after it. Any other gameType
                            // decides no result here.
                            switch (gameType) {
                                case 1:
                                    break;
                                case 2:
                                    {
                                        int type = getCurrentUnitType();
                                        if (type != 0) {
                                            // Type 1 wins once every companion has retired and
                                            // loses as soon as any companion has finished.
                                            if (type == 1) {
                                                if (companions != null) {
                                                    int count = companions.length;
                                                    boolean allDefeated = true;
                                                    boolean anyArrived = false;
                                                    for (int k = 0; k < count; k++) {
                                                        if (companions[k].finished) {
                                                            anyArrived = true;
                                                        }
                                                        if (!companions[k].retired) {
                                                            allDefeated = false;
                                                        }
                                                    }
                                                    int resultMessage;
                                                    int resultState;
                                                    // cheatOne is tested first, so it decides the result
                                                    // when both force flags are set. Null companions
                                                    // decide nothing.
                                                    if (!allDefeated && !cheatOne) {
                                                        if (!anyArrived && !actionPressed) {
                                                            break stateLogic;
                                                        }
                                                        resultMessage = 81;
                                                        resultState = 13;
                                                    } else {
                                                        resultState = 12;
                                                        resultMessage = 80;
                                                    }
                                                    endRace(resultState, resultMessage);
                                                }
                                                break stateLogic;
                                            }
                                            break;
                                        }
                                        // Type 0: a finished board wins and its time is recorded;
                                        // a retired board, or actionPressed, gives result 14.
                                        if (!board.finished && !cheatOne) {
                                            if (!board.retired && !actionPressed) {
                                                break stateLogic;
                                            }
                                            // captureHud runs before endRace whenever the result
                                            // is 14.
                                            captureHud();
                                            endRace(14, 82);
                                            break stateLogic;
                                        }
                                        // Energy is emptied before endRace, so the cap of 75 that
                                        // endRace applies in gameType 2 sees 0.
                                        commitRecord(false);
                                        progress = 0;
                                        endRace(12, 83);
                                        break stateLogic;
                                    }
                                case 3:
                                    {
                                        int type = getCurrentUnitType();
                                        MenuScreen stage = getCurrentUnit();
                                        // Type 11 times the run once every companion has retired.
                                        // It wins only by beating the stored best or when none is
                                        // stored. Example: best 60000 and a run of 58000 win and
                                        // store 58000; an equal or longer run loses with message
                                        // 51.
                                        if (type == 11) {
                                            if (companions != null) {
                                                boolean allDefeated = true;
                                                int count = companions.length;
                                                boolean anyArrived = false;
                                                for (int k = 0; k < count; k++) {
                                                    if (companions[k].finished) {
                                                        anyArrived = true;
                                                    }
                                                    if (!companions[k].retired) {
                                                        allDefeated = false;
                                                    }
                                                }
                                                if (!allDefeated && !cheatOne) {
                                                    if (anyArrived || actionPressed) {
                                                        endRace(13, 51);
                                                    }
                                                } else {
                                                    int usedTime = IsoGameCanvas.getGameTime() - startTime;
                                                    lastTime = usedTime;
                                                    bestTime = stage.menuLength;
                                                    int resultMessage;
                                                    int resultState;
                                                    if (usedTime >= stage.menuLength && stage.menuLength != 0 && !cheatOne) {
                                                        resultMessage = 51;
                                                        resultState = 13;
                                                    } else {
                                                        stage.menuLength = usedTime;
                                                        resultState = 12;
                                                        resultMessage = 50;
                                                    }
                                                    endRace(resultState, resultMessage);
                                                }
                                            }
                                            break stateLogic;
                                        }
                                        break;
                                    }
                                default:
                                    break stateLogic;
                            }
                            int type = getCurrentUnitType();
                            int nextState;
                            int messageId;
                            resultChosen: {
                                if (type != 2) {
                                    // Type 5 wins when the board has done its waypoints. When the
                                    // time in visibleLines runs out first, a high nibble of 2 in
                                    // column 5 gives result 14, and any other value a loss.
                                    if (type == 5) {
                                        int usedTime = IsoGameCanvas.getGameTime() - startTime;
                                        int resultState;
                                        int resultMessage;
                                        if (!board.waypointsDone && !cheatOne) {
                                            if (usedTime <= getCurrentUnit().visibleLines && !actionPressed) {
                                                break stateLogic;
                                            }
                                            if (getCurrentHighNibble() == 2) {
                                                resultState = 14;
                                                resultMessage = 82;
                                                captureHud();
                                            } else {
                                                resultState = 13;
                                                resultMessage = 323;
                                            }
                                        } else {
                                            resultState = 12;
                                            resultMessage = 84;
                                        }
                                        endRace(resultState, resultMessage);
                                        break stateLogic;
                                    }
                                    if (type != 6) {
                                        // Type 3 wins when every companion has retired. With
                                        // maxTextWidth 2 it also ends once every companion has
                                        // finished2 set to 1; with maxTextWidth 1 it ends when
                                        // visibleLines runs out. Either ending loses, or gives
                                        // result 14 when the high nibble of column 5 is 2.
                                        if (type == 3) {
                                            if (companions != null) {
                                                boolean allDefeated = true;
                                                for (int k = 0; k < companions.length; k++) {
                                                    if (!companions[k].retired) {
                                                        allDefeated = false;
                                                        break;
                                                    }
                                                }
                                                if (allDefeated || cheatOne) {
                                                    endRace(12, 84);
                                                }
                                                MenuScreen stage = getCurrentUnit();
                                                if (stage.maxTextWidth == 2) {
                                                    boolean allStopped = true;
                                                    for (int k = 0; k < companions.length; k++) {
                                                        if (companions[k].finished2 != 1) {
                                                            allStopped = false;
                                                            break;
                                                        }
                                                    }
                                                    if (allStopped || actionPressed) {
                                                        int resultMessage;
                                                        int resultState;
                                                        if (getCurrentHighNibble() == 2) {
                                                            captureHud();
                                                            resultMessage = 82;
                                                            resultState = 14;
                                                        } else {
                                                            resultMessage = 81;
                                                            resultState = 13;
                                                        }
                                                        endRace(resultState, resultMessage);
                                                    }
                                                } else if (stage.maxTextWidth == 1
                                                        && (IsoGameCanvas.getGameTime() - startTime > getCurrentUnit().visibleLines || actionPressed)) {
                                                    int resultState;
                                                    int resultMessage;
                                                    if (getCurrentHighNibble() == 2) {
                                                        resultState = 14;
                                                        captureHud();
                                                        resultMessage = 82;
                                                    } else {
                                                        resultState = 13;
                                                        resultMessage = 323;
                                                    }
                                                    endRace(resultState, resultMessage);
                                                }
                                            }
                                            break stateLogic;
                                        }
                                        // Type 4 with lastAction 1 wins once the time passes
                                        // visibleLines, and a retired board loses. With lastAction
                                        // 2 it wins as soon as the board is armed. Any other
                                        // lastAction decides nothing.
                                        if (type == 4) {
                                            MenuScreen stage = getCurrentUnit();
                                            int resultState;
                                            int resultMessage;
                                            if (stage.lastAction != 2) {
                                                if (stage.lastAction != 1) {
                                                    break stateLogic;
                                                }
                                                if (IsoGameCanvas.getGameTime() - startTime > getCurrentUnit().visibleLines || cheatOne) {
                                                    resultState = 12;
                                                    resultMessage = 84;
                                                } else {
                                                    if (!board.retired && !actionPressed) {
                                                        break stateLogic;
                                                    }
                                                    if (getCurrentHighNibble() != 2) {
                                                        resultState = 13;
                                                        resultMessage = 81;
                                                    } else {
                                                        resultState = 14;
                                                        captureHud();
                                                        resultMessage = 82;
                                                    }
                                                }
                                            } else if (board.armed || cheatOne) {
                                                resultState = 12;
                                                resultMessage = 84;
                                            } else {
                                                if (!board.retired && !actionPressed) {
                                                    break stateLogic;
                                                }
                                                if (getCurrentHighNibble() != 2) {
                                                    resultState = 13;
                                                    resultMessage = 81;
                                                } else {
                                                    resultState = 14;
                                                    captureHud();
                                                    resultMessage = 82;
                                                }
                                            }
                                            endRace(resultState, resultMessage);
                                            break stateLogic;
                                        }
                                        if (type != 8) {
                                            if (type != 10) {
                                                if (type != 9) {
                                                    break stateLogic;
                                                }
                                                int usedTime = IsoGameCanvas.getGameTime() - startTime;
                                                // times after which the finishMarkers are released one by one
                                                int[] releaseTimes = new int[3];
                                                releaseTimes[0] = 0;
                                                releaseTimes[1] = 30000;
                                                releaseTimes[2] = 60000;
                                                int count = releaseTimes.length;
                                                if (finishMarkers.length < count) {
                                                    count = finishMarkers.length;
                                                }
                                                // At most one helper is released per frame: the
                                                // first inactive one whose time has come. count is
                                                // cut to the helper count, and finishMarkers must not be
                                                // null.
                                                for (int k = 0; k < count; k++) {
                                                    if (!finishMarkers[k].hasTarget() && usedTime >= releaseTimes[k]) {
                                                        finishMarkers[k].paused2 = true;
                                                        break;
                                                    }
                                                }
                                                // Type 9 ends when the board retires, and here a
                                                // longer run wins. Example: best 45000 and a run of
                                                // 50000 win and store 50000; a run of 40000 loses.
                                                if (board.retired || cheatOne) {
                                                    MenuScreen stage = getCurrentUnit();
                                                    lastTime = usedTime;
                                                    bestTime = stage.menuLength;
                                                    if (usedTime <= stage.menuLength && stage.menuLength != 0 && !cheatOne) {
                                                        endRace(13, 51);
                                                    } else {
                                                        endRace(12, 50);
                                                        stage.menuLength = usedTime;
                                                    }
                                                    break stateLogic;
                                                }
                                                if (!actionPressed) {
                                                    break stateLogic;
                                                }
                                            } else {
                                                // Type 10 ends when board.checkpoint becomes -1 and
                                                // is timed by board.elapsed, not the scene clock; a
                                                // shorter time than the stored best wins.
                                                if (board.checkpoint == -1 || cheatOne) {
                                                    MenuScreen stage = getCurrentUnit();
                                                    lastTime = board.elapsed;
                                                    bestTime = stage.menuLength;
                                                    if (board.elapsed >= stage.menuLength && stage.menuLength != 0 && !cheatOne) {
                                                        endRace(13, 51);
                                                        break stateLogic;
                                                    }
                                                    endRace(12, 50);
                                                    stage.menuLength = board.elapsed;
                                                    break stateLogic;
                                                }
                                                if (!actionPressed) {
                                                    break stateLogic;
                                                }
                                            }
                                        } else {
                                            // Type 8 ends when every waypoint is done; a shorter
                                            // time than the stored best, or no stored best, wins.
                                            if (board.waypointsDone || cheatOne) {
                                                MenuScreen stage = getCurrentUnit();
                                                int usedTime = IsoGameCanvas.getGameTime() - startTime;
                                                lastTime = usedTime;
                                                bestTime = stage.menuLength;
                                                if (usedTime >= stage.menuLength && stage.menuLength != 0 && !cheatOne) {
                                                    endRace(13, 51);
                                                    break stateLogic;
                                                }
                                                endRace(12, 50);
                                                stage.menuLength = usedTime;
                                                break stateLogic;
                                            }
                                            if (!actionPressed) {
                                                break stateLogic;
                                            }
                                        }
                                        // Only actionPressed reaches here, from types 8, 9 and 10.
                                        nextState = 13;
                                        messageId = 51;
                                    } else {
                                        // Type 6 wins when the board hits its trigger. A companion
                                        // hitting one, or actionPressed, ends it with message 81,
                                        // as result 14 when the high nibble of column 5 is 2 and
                                        // as a loss otherwise.
                                        if (!board.triggerHit && !cheatOne) {
                                            if (companions != null) {
                                                int k = 0;
                                                while (k < companions.length) {
                                                    // actionPressed is only seen inside this loop, so with
                                                    // null or empty companions it has no effect in this
                                                    // type.
                                                    if (!companions[k].triggerHit && !actionPressed) {
                                                        k++;
                                                        continue;
                                                    }
                                                    if (getCurrentHighNibble() == 2) {
                                                        messageId = 81;
                                                        nextState = 14;
                                                        captureHud();
                                                        break resultChosen;
                                                    }
                                                    messageId = 81;
                                                    nextState = 13;
                                                    break resultChosen;
                                                }
                                            }
                                            break stateLogic;
                                        }
                                        messageId = 84;
                                        nextState = 12;
                                    }
                                } else if (board.checkpoint != -1 && !cheatOne) {
                                    if (!actionPressed) {
                                        if (!board.retired) {
                                            break stateLogic;
                                        }
                                        nextState = 14;
                                        captureHud();
                                        messageId = 82;
                                    } else {
                                        messageId = 81;
                                        nextState = 13;
                                    }
                                } else if (board.rank != 1 && !cheatOne) {
                                    nextState = 13;
                                    messageId = 81;
                                } else {
                                    nextState = 12;
                                    messageId = 80;
                                }
                            }
                            endRace(nextState, messageId);
                        }
                    } else if (state != 12) {
                        if (state != 13 && state != 14) {
                            if (state == 15) {
                                reset();
                            }
                        } else {
                            // In the result states the board rolls on without throttle and never
                            // reverses; state 12 skips this for unit type 0.
                            board.forceSlide(IsoGameCanvas.getFrameDelta());
                        }
                    } else {
                        // resultPending is cleared on the first frame in state 12.
                        resultPending = false;
                        if (getCurrentUnitType() != 0) {
                            board.forceSlide(IsoGameCanvas.getFrameDelta());
                        }
                    }
                } else {
                    // start countdown
                    if (getCurrentUnitType() == 2) {
                        // In lap races each car follows the track in anchorX on every countdown
                        // frame, and the ranks are filled in before the start.
                        int seed = getCurrentUnit().anchorX;
                        board.followTrack(seed);
                        for (int k = 0; k < companions.length; k++) {
                            companions[k].followTrack(seed);
                        }
                        rankRacers();
                    }
                    if (arrowSprite != null) {
                        arrowSprite.advance(false);
                    }
                    // One countdown step is taken each time the previous message has closed, so
                    // every number stays up for its message's duration.
                    if (!IsoGameCanvas.isMessageVisible()) {
                        countdown--;
                        if (countdown >= 0) {
                            int type = getCurrentUnitType();
                            // Only types 2, 8, 9 and 10 count down. Example: from 4 they show 3,
                            // 2, 1 and the start text, and racing begins when countdown drops to
                            // -1; other types show the start text at once.
                            if (type != 2 && type != 8 && type != 9 && type != 10) {
                                countdown = 0;
                            }
                            int left = viewWidth >> 4;
                            int width = viewWidth - (left << 1);
                            int top = viewTop + (viewHeight >> 4);
                            String text;
                            if (countdown > 0) {
                                text = new StringBuffer().append("").append(countdown).toString();
                                IsoGameCanvas.playTrack(1, countdown + 1 | IsoGameCanvas.trackPriorityRange, false);
                            } else {
                                text = IsoGameCanvas.getString(324);
                                IsoGameCanvas.playTrack(2, 1 | IsoGameCanvas.trackPriorityRange, false);
                            }
                            IsoGameCanvas.showMessageAt(text, left, top, width, 1000);
                        } else {
                            state = 11;
                            resetClock();
                        }
                    }
                }
            } else {
                // hint screen before the start
                int type = getCurrentUnitType();
                // The hint shows for gameType 1 until firstHintShown is set, for gameType 2 lap
                // races until secondHintShown, and for gameType 2 types 3 to 6 until
                // thirdHintShown. Otherwise the countdown follows. The text is string 306 in every
                // case.
                if (gameType == 1 && !firstHintShown || gameType == 2 && type == 2 && !secondHintShown
                        || gameType == 2 && (type == 3 || type == 5 || type == 4 || type == 6) && !thirdHintShown) {
                    if (!IsoGameCanvas.isMessageVisible()) {
                        IsoGameCanvas.setSoftKeys(33, 1000);
                        String hint = IsoGameCanvas.getString(306);
                        int textWidth = viewWidth - 10;
                        // Example: three wrapped lines at height 12 give 3 * 15 - 3 = 42 pixels,
                        // centred in the space above hudY.
                        int textHeight = IsoGameCanvas.wrapText(hint, 0, textWidth).length * (IsoGameCanvas.height + 3) - 3;
                        int top = (IsoGameCanvas.hudY - textHeight) / 2;
                        if (hint != null) {
                            IsoGameCanvas.showMessageAt(hint, 5, top, textWidth, 1000);
                        }
                    }
                } else {
                    state = 10;
                }
            }
        }
        // tutorial
        if (state == 1) {
            int delta = IsoGameCanvas.getFrameDelta();
            Director.refreshCurrent();
            // Case 0 only moves on to the first script section.
            switch (subState) {
                case 0:
                    subState = 2;
                    scriptStep = 0;
                    break;
                // Case 1 follows an opening message when a companion finished first: the board
                // rolls until the message is closed, and then the stage and the script start
                // again.
                case 1:
                    if (!IsoGameCanvas.isMessageVisible()) {
                        // While restartStage's tutorial conditions still hold (gameType 2, not a bonus
                        // stage, playCount 0), it puts state back to 1 and subState to 0. The
                        // lines below then set subState 2 directly, so the replay restarts the
                        // script without passing through case 0.
                        restartStage();
                        subState = 2;
                        scriptStep = 0;
                        board.resetState();
                        placeOnTrack(board, getCurrentUnit().cursor);
                        board.reset();
                        board.setFollowMode(companions[0], 2);
                        if (companions != null) {
                            int k = 0;
                            IsoGameCanvas.setPopupTimer(1000);
                            for (; k < companions.length; k++) {
                                companions[k].resetState();
                                companions[k].finished = false;
                                placeOnTrack(companions[k], getCurrentUnit().itemCosts[k]);
                                // As setupRivals gives it: the path again from its first point.
                                companions[k].assignOrder(-1, getCurrentUnit().itemCosts[k], 0, false);
                                companions[k].loopCount = 0;
                            }
                        }
                    } else {
                        board.forceSlide(delta);
                    }
                    board.update(delta);
                    updateMarkers(delta);
                    collideRing(board, delta);
                    Director.updateCamera(board, false);
                    break;
                case 2:
                case 5:
                case 7:
                    // Script rows run only while no message or popup is showing, so each row waits
                    // until the player has closed the last one.
                    if (!IsoGameCanvas.isMessageVisible() && !IsoGameCanvas.isPopupVisible()) {
                        // Each introScript row is a command and an argument. Command 0 ends a
                        // section and moves subState on, and any other command goes to
                        // openDialog. scriptStep advances after every row, so the script must
                        // not run past its last row.
                        int command = introScript[scriptStep][0];
                        int argument = introScript[scriptStep][1];
                        if (command == 0) {
                            // The first section end resets the board and hands over to subState 3
                            // for the first run.
                            if (subState == 2) {
                                board.reset();
                                board.startInvulnerability(0);
                                board.inputEnabled = false;
                                subState = 3;
                            }
                            // The last section end drops the two extra markers' orders, moves the
                            // board to object 89 and sets up spawning as restartStage does. Then
                            // subState 8 waits for the script to finish.
                            if (subState == 7) {
                                if (finishMarkers != null && finishMarkers.length > 2) {
                                    finishMarkers[1].assignOrder(-1, -1, 0, false);
                                    finishMarkers[2].assignOrder(-1, -1, 0, false);
                                }
                                placeOnTrack(board, 89);
                                flags = 258;
                                Director.tileMap.updateVisibleRange(false, true);
                                flags = 4;
                                Director.tileMap.updateVisibleRange(true, true);
                                flags = 70;
                                board.setFollowMode(companions[0], 0);
                                board.reset();
                                subState = 8;
                            }
                            // Checked after the subState 7 test on purpose. With fewer than three
                            // finishMarkers, 5 moves straight to 7, and because 7 was already tested,
                            // this same command-0 row does not also run the subState 7 setup; the
                            // next command-0 row does.
                            if (subState == 5) {
                                subState = 7;
                                if (finishMarkers != null && finishMarkers.length > 2) {
                                    subState = 6;
                                    Director.playScript(52, 0);
                                    board.resetState();
                                    placeOnTrack(board, 12);
                                    finishMarkers[1].assignOrder(-1, 13, 0, false);
                                    finishMarkers[2].assignOrder(-1, 14, 0, false);
                                    companions[0].assignOrder(-1, -1, 0, false);
                                }
                            }
                        } else {
                            openDialog(command, argument);
                        }
                        scriptStep++;
                    }
                    // Here the agents get refresh calls, not update calls, so the simulation does
                    // not step while the script is talking.
                    board.refresh();
                    if (finishMarkers != null && finishMarkers.length > 2) {
                        finishMarkers[1].refresh();
                        finishMarkers[2].refresh();
                    }
                    companions[0].refresh();
                    updateEffects();
                    break;
                // Case 3 is the first run. Finishing leads to case 4 when there are companions, or
                // straight to section 5. A companion finishing first opens message 66 and goes to
                // case 1 for a retry.
                case 3:
                    board.update(delta);
                    updateMarkers(delta);
                    collideRing(board, delta);
                    Director.updateCamera(board, false);
                    updateEffects();
                    if (board.finished) {
                        subState = 5;
                        if (companions != null && companions.length > 0) {
                            subState = 4;
                            Director.playScript(51, 0);
                            placeOnTrack(companions[0], 11);
                            companions[0].assignOrder(-1, 11, 0, false);
                            companions[0].startInvulnerability(3600);
                        }
                        break;
                    }
                    if (companions != null) {
                        for (int k = 0; k < companions.length; k++) {
                            if (companions[k].finished) {
                                openDialog(66, 2);
                                subState = 1;
                            }
                        }
                    }
                    break;
                // The board coasts while companion 0 drives toward its target, and the part ends
                // once companion 0 registers a hit. With no companions it ends at once.
                case 4:
                    if (companions != null) {
                        board.forceSlide(delta);
                        companions[0].startInvulnerability(3600);
                        companions[0].driveToTarget(delta, -1);
                        board.update(delta);
                        updateMarkers(delta);
                        updateEffects();
                        if (!companions[0].hitThisFrame) {
                            break;
                        }
                    }
                    IsoGameCanvas.setPopupTimer(1000);
                    subState = 5;
                    break;
                // Case 6 turns the board's input on, turns off companion 0's input and ends its
                // invulnerability.
                case 6:
                    {
                        board.inputEnabled = true;
                        companions[0].startInvulnerability(0);
                        companions[0].inputEnabled = false;
                        board.update(delta);
                        updateMarkers(delta);
                        updateEffects();
                        // Both finishMarkers' distance must be below 10 before the next section.
                        if (finishMarkers[1].distance < 10 && finishMarkers[2].distance < 10) {
                            IsoGameCanvas.setPopupTimer(1000);
                            subState = 7;
                        }
                        break;
                    }
                // When the closing script is done, racing begins and playCount goes up, so
                // restartStage no longer starts the tutorial.
                case 8:
                    if (Director.isScriptDone()) {
                        state = 11;
                        subState = 9;
                        playCount++;
                        resultPending = true;
                        board.finished = false;
                    }
                    break;
                // Any other subState drops straight into racing.
                default:
                    state = 11;
                    board.finished = false;
                    break;
            }
            // cheatOne leaves the tutorial at once. The result is then picked by the state 11
            // checks on the next frame.
            if (cheatOne) {
                state = 11;
            }
        }
        // State 5 waits for a Director script. collideRing with delta 0 still culls segments that
        // are out of view, but moves none.
        if (state == 5) {
            Director.refreshCurrent();
            collideRing(board, 0);
            if (Director.isScriptDone()) {
                state = 11;
            }
        }
        // updateActors gets the same three pools every frame, whatever the state.
        Director.updateActors(board, finishMarkers, companions);
    }
    /*******************************************************************************
     * LOAD THE LEVEL LOOP
     **/
    public final boolean advance() {
        boolean finished = false;
        System.gc();
        MenuScreen m;
        m = getCurrentUnit();
        switch (bestScore) {
            case 0:
                IsoGameCanvas.setProgressAndGc(0);
                break;
            case 3:
                int eventValue = -1;
                // Only a stage row passes its savedIndex to loadTrack; any other row passes -1.
                if (getCurrentEventType() == 0)
                    eventValue = getCurrentUnit().savedIndex;
                Director.loadTrack(flags2, eventValue);
                IsoGameCanvas.setProgressAndGc(20);
                break;
            case 5:
                IsoGameCanvas.initSlots();
                setupPlayer(m);
                IsoGameCanvas.setProgressAndGc(40);
                break;
            case 7:
                dashAnim = new SpriteSet();
                dashAnim.setImage(IsoGameCanvas.loadImage("dash.png"));
                dashAnim.loadParts("dash.dat");
                // The arrow sign is loaded only for bonus stages, so arrowAnim and arrowSprite
                // stay null on other stages.
                if ((flags2 & 0x80) != 0) {
                    arrowAnim = new SpriteSet();
                    arrowAnim.loadSprite("arrowsign.ani", "arrowsign.png",
                            "arrowsign.dat");
                    arrowAnim.shift(arrowAnim.getOriginX() / 2,
                            arrowAnim.getOriginY());
                    arrowSprite = new AnimationPlayer(arrowAnim);
                    arrowSprite.setSequence("arrow");
                }
                IsoGameCanvas.setProgressAndGc(50);
                break;
            case 9:
                initFinish(m);
                IsoGameCanvas.setProgressAndGc(60);
                break;
            case 11:
                // Game types 1 to 3 all get their rivals, as long as the current row is a stage.
                if (((gameType == 1) || (gameType == 2) || (gameType == 3))
                        && m != null)
                    setupRivals(m);
                IsoGameCanvas.setProgressAndGc(70);
                break;
            // This is the same rule reset uses for building ring segments.
            case 13:
                if ((gameType == 2)
                        || ((gameType == 3) && (getCurrentUnitType() != 10)))
                    buildRing(6);
                IsoGameCanvas.setProgressAndGc(80);
                break;
            case 15:
                // A failure while loading the nitro sprites leaves activeDisplay and nitroSprites
                // null instead of stopping the load.
                try {
                    activeDisplay = new SpriteSet();
                    activeDisplay.loadSprite("nitro.ani", "nitro.png",
                            "nitro.dat");
                    activeDisplay.shift(activeDisplay.getOriginX() / 2,
                            activeDisplay.getOriginY() / 2);
                    int count = activeDisplay.getSequenceCount();
                    nitroSprites = new AnimationPlayer[count];
                    for (int i = 0; i < count; i++) {
                        nitroSprites[i] = new AnimationPlayer(activeDisplay);
                        nitroSprites[i].setSequence(activeDisplay
                                .getSequence(i).getName());
                    }
                } catch (Throwable e) {
                    activeDisplay = null;
                    nitroSprites = null;
                }
                dashHeight = 0;
                // Screen layout derived from the dash strip height. For example, with a 240x320
                // screen and a height of 20: viewHeight 300, halfViewWidth 120, halfViewHeight 150,
                // viewBottom 320, centerY 170, messageWidth 240 - 30 = 210.
                dashHeight = dashAnim.getHeight(16);
                viewWidth = IsoGameCanvas.screenWidth - 0;
                viewHeight = IsoGameCanvas.screenHeight - dashHeight;
                halfViewWidth = viewWidth >> 1;
                halfViewHeight = viewHeight >> 1;
                viewTop = dashHeight;
                viewBottom = viewTop + viewHeight;
                centerX = 0 + halfViewWidth;
                centerY = viewTop + halfViewHeight;
                messageWidth = viewWidth
                        - (viewWidth >> 3);
                IsoGameCanvas.setProgressAndGc(90);
                break;
            case 17:
                Director.startLevel(m);
                restartStage();
                IsoGameCanvas.setProgressAndGc(100);
                break;
            case 19:
                finished = true;
                break;
        }
        System.gc();
        ++bestScore;
        return finished;
    }

    /**
     * Rebuilds the current stage for a retry. It clears the cheat switches and marker counters,
     * drops every agent, builds the player, finish markers, rivals and ring again in the same
     * order as advance, restores progress to anchor and runs restartStage.
     */
    final void reset() {
        IsoGameCanvas.clearMessage();
        cheatOne = false;
        actionPressed = false;
        focusMark = 0;
        energy = 0;
        clearRace();
        Director.tileMap.reset();
        MenuScreen md = getCurrentUnit();
        setupPlayer(md);
        initFinish(md);
        setupRivals(md);
        if ((gameType == 2)
                || ((gameType == 3) && (getCurrentUnitType() != 10))) {
            buildRing(6);
        }
        IsoGameCanvas.setSoftKeys(41, 1000);
        // progress goes back to the value from the last restart before restartStage saves it into
        // anchor again.
        progress = anchor;
        restartStage();
        // restartStage sets state 1 only when the tutorial is due; subState 1 then restarts the
        // script once no message is showing.
        if (state == 1) {
            subState = 1;
        }
        softKeyRight = 41;
        softKeyLeft = 1000;
    }

    /**
     * Reads the keys once per frame. In result states key 1 leaves the scene and key 2 asks for a
     * retry through state 15. In the hint state key 1 closes the hint and starts the countdown.
     * Otherwise key 1 closes a dialog or asks for a pause, and while racing or in the tutorial's
     * first run the direction keys drive the board, or pan the camera when Director.freeCamera is
     * set.
     */
    public final void handleInput() {
        if ((state == 12) || (state == 13) || (state == 14)) {
            if (IsoGameCanvas.consumePressed(1)) {
                enterState(false);
                return;
            } else if (IsoGameCanvas.consumePressed(2)) {
                // A gameType 2 win ignores key 2, so only key 1 leaves that result.
                if ((gameType == 2) && (state == 12)) {
                } else {
                    state = 15;
                }
                return;
            }
        }
        if ((state == 9)
                && IsoGameCanvas.consumePressed(1)) {
            IsoGameCanvas.setSoftKeys(41, 1000);
            IsoGameCanvas.clearMessage();
            // Which hint flag is set depends on gameType and unit type, in the same way as the
            // hint test in update.
            if (gameType == 1) {
                firstHintShown = true;
            } else if (getCurrentUnitType() != 2) {
                thirdHintShown = true;
            } else {
                secondHintShown = true;
            }
            state = 10;
            return;
        }
        if (IsoGameCanvas.consumePressed(1)) {
            if (IsoGameCanvas.isDialogOpen()) {
                IsoGameCanvas
                        .setSoftKeys(41, 1000);
                IsoGameCanvas.clearMessage();
                IsoGameCanvas.setRunning(true);
            } else {
                IsoGameCanvas.pauseRequested = true;
            }
        }
        if ((state == 11)
                || ((state == 1) && (subState == 3))) {
            int dt = IsoGameCanvas.getFrameDelta();
            if (Director.freeCamera) {
                // The camera pans 5 units per 50 ms of frame time. Example: a 100 ms frame moves
                // 10.
                int dc = 5 * dt / (1000 / 20);
                if (IsoGameCanvas.isKeyHeld(6))
                    Director.cameraY += dc;
                if (IsoGameCanvas.isKeyActive(3))
                    Director.cameraX -= dc;
                if (IsoGameCanvas.isKeyActive(4))
                    Director.cameraX += dc;
                if (IsoGameCanvas.isKeyHeld(5))
                    Director.cameraY -= dc;
            } else {
                if (IsoGameCanvas.isKeyHeld(6))
                    board.brake(dt);
                // turnRight raises the steer angle, which turns toward sideHeading: with y growing
                // down the screen that is the car's left, so key 3 (left) calls it.
                if (IsoGameCanvas.isKeyActive(3))
                    board.turnRight(dt);
                if (IsoGameCanvas.isKeyActive(4))
                    board.turnLeft(dt);
                if (IsoGameCanvas.isKeyHeld(5))
                    board.accelerate(dt, true);
                // Key 7 asks for a boost; the sound plays only when tryBoost reports that one was
                // used.
                if (IsoGameCanvas.consumePressed(7)) {
                    if (board.tryBoost())
                        IsoGameCanvas.playTrack(4, 2 | IsoGameCanvas.trackPriorityRange,
                                false);
                }
            }
        }
    }

    /**
     * Maps a numeric code to a debug switch. The switches force a win or an early end, toggle the
     * debug text, fill progress, freeze progress gain, toggle the board's debug view or the free
     * camera, or cycle the camera through companions, finish markers or ring segments. Any other
     * number does nothing.
     */
    public final void onCheat(int number) {
        if (number == 9464)
            cheatOne = true;
        if (number == 3384)
            actionPressed = true;
        if (number == 6272)
            flagToggle = !flagToggle;
        if (number == 2677)
            progress = 100;
        if (number == 3739)
            stopped = !stopped;
        if (number == 4278)
            if (board != null)
                board.showDebug = !board.showDebug;
        if (number == 6226)
            Director.freeCamera = !Director.freeCamera;
        if (number == 7226)
            selectFocus(companions);
        if (number == 9999)
            selectFocus(finishMarkers);
        if (number == 7777)
            selectFocus(ringSegments);
    }

    /**
     * Creates segments ring agents of kind 3 and loads their sprites from the region's lane row.
     * The first len2 segments take the row's [model, palette] pairs in order; later ones copy the
     * sprite of segment 2 * slot. Example: a two-int row gives len2 1, so segment 0 loads the pair
     * and every later one copies segment 0. A count of 0 or less leaves ringSegments as it was.
     */
    final void buildRing(int segments) {
        if (segments > 0) {
            int[] array;
            if ((flags2 & 0x80) != 0) {
                array = lanes[((flags2 & 0xF) - 1)];
            } else {
                array = altLanes[((flags2 & 0xF) - 1)];
            }
            ringSegments = new UnitAgent[segments];
            for (int i = 0; i < ringSegments.length; i++) {
                ringSegments[i] = new UnitAgent(3);
                int len2 = array.length / 2;
                int slot = i % len2;
                if (i < len2) {
                    ringSegments[i].loadSprite(array[2 * slot],
                            array[2 * slot + 1], -1);
                } else {
                    ringSegments[i].copySprite(ringSegments[2 * slot],
                            -1);
                }
            }
        }
    }

    /**
     * Creates three finish markers of kind 4 when the stage has params. The first loads its sprite
     * from params[0] and params[1], and the others copy it. On type 0 stages all three are marked
     * dead.
     */
    final void initFinish(MenuScreen md) {
        if (md
                .params != null) {
            finishMarkers = new UnitAgent[3];
            for (int i = 0; i < finishMarkers.length; i++) {
                finishMarkers[i] = new UnitAgent(4);
            }
        }
        if (finishMarkers != null) {
            finishMarkers[0].loadSprite(md.params[0],
                    md.params[1], 0);
            for (int i = 0; i < finishMarkers.length; i++) {
                if (i != 0) {
                    finishMarkers[i].copySprite(finishMarkers[0],
                            0);
                }
                if (getCurrentUnitType() == 0)
                    finishMarkers[i].dead = true;
            }
            // Type 9 stages fire marker 0 at once as kind 40, at point 0 of the object named by
            // paramCount.
            if (getCurrentUnitType() == 9) {
                int lastSlot = Director.findObjectInCurrent(getCurrentUnit().paramCount);
                fireMarker(true, 0, 40, Director.pointWorldX(lastSlot, 0), Director.pointWorldY(
                        lastSlot, 0), 0);
            }
        }
    }

    /**
     * Creates the player board and loads its sprite with a model, palette and tuning row chosen by
     * gameType. gameType 1 and most gameType 3 stages read startSlots by region, gameType 3 type
     * 11 uses fixed values, and gameType 2 uses the stage's leftX and charWidth or the car
     * remembered from an earlier stage. The board is then placed at the stage's cursor object,
     * registered, and given the goal flags of its unit type.
     */
    final void setupPlayer(MenuScreen md) {
        board = new Wanderer();
        // On bonus stages the tuning row is shifted by 6.
        lastIndex = startIndex;
        if ((flags2 & 0x80) != 0)
            lastIndex += 6;
        // other game types leave the board where it is
        Vehicle loader = null;
        int idx1 = 0, idx2 = 0, idx3 = 0;
        if (gameType == 1) {
            int idx = (flags2 & 0xF) - 1;
            lastIndex = startSlots[idx][2];
            idx1 = startSlots[idx][0];
            idx2 = startSlots[idx][1];
            idx3 = startSlots[idx][2];
            loader = board;
        } else if (gameType == 2) {
            // A leftX of -1 keeps the remembered car. A leftX not yet in cleared is marked,
            // remembered in lastIndex2 with palette -1 and tuning row charWidth, and loaded; once
            // cleared, the remembered car loads instead. A leftX past the table is loaded for this
            // stage only.
            if (md.leftX != -1) {
                if (md.leftX < MenuScreen.cleared.length) {
                    if (!MenuScreen.cleared[md.leftX]) {
                        MenuScreen.cleared[md.leftX] = true;
                        lastIndex2 = md.leftX;
                        secondaryIndex = -1;
                        lastIndex = startIndex = md.charWidth;
                        if ((flags2 & 0x80) != 0) {
                            lastIndex += 6;
                        }
                        idx1 = lastIndex2;
                        idx2 = secondaryIndex;
                        idx3 = lastIndex;
                        loader = board;
                    } else {
                        idx1 = lastIndex2;
                        idx2 = secondaryIndex;
                        idx3 = lastIndex;
                        loader = board;
                    }
                } else {
                    idx3 = lastIndex = md.charWidth;
                    idx1 = md.leftX;
                    idx2 = -1;
                    loader = board;
                }
            } else {
                idx1 = lastIndex2;
                idx2 = secondaryIndex;
                idx3 = lastIndex;
                loader = board;
            }
        } else if (gameType == 3) {
            if (getCurrentUnitType() == 11) {
                lastIndex = 2;
                idx1 = 4;
                idx2 = -1;
                idx3 = 2;
                loader = board;
            } else {
                int idx = (flags2 & 0xF) - 1;
                lastIndex = startSlots[idx][2];
                idx1 = startSlots[idx][0];
                idx2 = startSlots[idx][1];
                idx3 = startSlots[idx][2];
                loader = board;
            }
        }
        if (loader != null)
            loader.loadSprite(idx1, idx2, idx3);
        // cursor names the tile object whose first two points give the start position and
        // direction.
        placeOnTrack(board, md.cursor);
        addListener(board);
        switch (getCurrentUnitType()) {
            case 2:
                board.aiActive = true;
                board.lapCount = md.focus;
                break;
            case 0:
                board.dead = true;
                break;
            case 5:
            case 8:
                board.waypointTarget = true;
                break;
            case 6:
                board.triggerTarget = true;
                break;
            case 10:
                board.aiActive = true;
                board.lapCount = 3;
                break;
            case 4:
                if (getCurrentUnit().lastAction == 2)
                    board.targeting = true;
                break;
        }
    }

    final void setupRivals(MenuScreen md) {
        // The first pass marks entries of md.itemCosts that are not on the map with -1.
        // This changes md for every later call. The second pass skips those entries, so companions
        // has exactly count entries and none of them are null.
        int count = 0;
        for (int i = 0; i < md.scrollOffset; i++) {
            if (Director.findObjectInCurrent(md.itemCosts[i]) == -1) {
                md.itemCosts[i] = -1;
            } else {
                count++;
            }
        }
        companions = new UnitAgent[count];
        if (count != 0) {
            int idx = 0;
            for (int i = 0; i < md.scrollOffset; i++) {
                if (md.itemCosts[i] == -1) continue;
                // Stages of kind 2 use agent kind 2 and all others kind 5. items[i] holds the
                // model and palette, and itemSubValues[i] the tuning row.
                if (md.kind != 2) {
                    companions[idx] = new UnitAgent(5);
                } else {
                    companions[idx] = new UnitAgent(2);
                }
                companions[idx].loadSprite(md.items[i][0],
                        md.items[i][1], md.itemSubValues[i]);
                addListener(companions[idx]);
                placeOnTrack(companions[idx],
                        md.itemCosts[i]);
                // Each unit type gives its rivals their order, mode and goal flags. Types 1, 11
                // and 3 show a bar whose maxProgress is the stage's screenId, type 2 makes them
                // lap racers, and types 0 and 6 make them trigger targets.
                switch (getCurrentUnitType()) {
                    case 1:
                    case 11:
                        companions[idx].assignOrder(-1, md.itemCosts[i], 0, false);
                        companions[idx].setMode(0);
                        companions[idx].showingBar = true;
                        companions[idx].maxProgress = md.screenId;
                        companions[idx].dead = true;
                        break;
                    case 0:
                        companions[idx].assignOrder(-1, md.itemCosts[i], 0, false);
                        companions[idx].setMode(1);
                        companions[idx].triggerTarget = true;
                        break;
                    case 2:
                        companions[idx].assignOrder(-1, md.itemCosts[i], 0, false);
                        companions[idx].setMode(1);
                        companions[idx].aiActive = true;
                        companions[idx].lapCount = getCurrentUnit().focus;
                        break;
                    case 3:
                        companions[idx].assignOrder(-1, md.itemCosts[i], 0, false);
                        if (md.maxTextWidth == 2) {
                            companions[idx].setMode(0);
                        } else if (md.maxTextWidth == 1) {
                            companions[idx].setMode(1);
                        }
                        companions[idx].showingBar = true;
                        companions[idx].maxProgress = md.screenId;
                        break;
                    case 4:
                        companions[idx].assignOrder(-11, -1, 0, true);
                        companions[idx].setMode(3);
                        break;
                    case 5:
                        companions[idx].waypointTarget = true;
                        break;
                    case 6:
                        companions[idx].assignOrder(-1, md.itemCosts[i], 0, false);
                        companions[idx].setMode(1);
                        companions[idx].triggerTarget = true;
                        break;
                }
                idx++;
            }
        }
    }

    /**
     * For lap races, sets each racer's rank to 1 plus the number of racers ahead of it. A racer is
     * ahead when on a higher lap, or on the same lap with a negative checkpoint, a higher
     * checkpoint, or the same checkpoint and a smaller distance. Example: board on lap 2 at
     * checkpoint 3, one rival on lap 2 at checkpoint 5 and one on lap 1 gives the board rank 2.
     */
    final void rankRacers() {
        if (getCurrentUnitType() == 2) {
            int ownJ = board.checkpoint;
            if (ownJ >= 0) {
                board.rank = 1;
                for (int i = 0; i < companions.length; i++) {
                    if (board.lap < companions[i].lap || (board.lap == companions[i].lap &&
                            (companions[i].checkpoint < 0 || (ownJ < companions[i].checkpoint ||
                                    (ownJ == companions[i].checkpoint && companions[i].distance < board.distance))))) {
                        board.rank++;
                    }
                }
            }
            // Racers whose own checkpoint is negative are skipped and keep their last rank.
            for (int i = 0; i < companions.length; i++) {
                int otherJ = companions[i].checkpoint;
                if (otherJ >= 0) {
                    companions[i].rank = 1;
                    if (companions[i].lap < board.lap || (companions[i].lap ==
                            board.lap && (ownJ < 0 || otherJ < ownJ ||
                            (ownJ == otherJ && board.distance < companions[i].distance)))) {
                        companions[i].rank++;
                    }
                    for (int j = 0; j < companions.length; j++) {
                        if ((i != j)
                                && (companions[i].lap < companions[j].lap || (companions[i].lap == companions[j].lap &&
                                (companions[j].checkpoint < 0 || otherJ < companions[j].checkpoint ||
                                        (otherJ == companions[j].checkpoint && companions[j].distance < companions[i].distance))))) {
                            companions[i].rank++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops every agent and the listener list, so the next build starts from empty pools; reset
     * and dispose both call it.
     */
    final void clearRace() {
        board = null;
        if (finishMarkers != null) {
            for (int i = 0; i < finishMarkers.length; i++) {
                finishMarkers[i] = null;
            }
            finishMarkers = null;
        }
        if (companions != null) {
            companions = null;
        }
        if (ringSegments != null) {
            for (int i = 0; i < ringSegments.length; i++) {
                ringSegments[i] = null;
            }
            ringSegments = null;
        }
        listeners = null;
    }

    /**
     * Gives order -14 to the first finish marker that has a target and leaves the others alone.
     */
    final void releaseFinishMarker() {
        if (finishMarkers != null) {
            for (int i = 0; i < finishMarkers.length; i++) {
                if (finishMarkers[i].hasTarget()) {
                    finishMarkers[i].assignOrder(-14, -1, 0, false);
                    break;
                }
            }
        }
    }

    /**
     * Cycles the camera through a pool. It starts after the current target when that is in this
     * pool, or else from the start, and takes the next agent with a target. When none is left,
     * cameraTarget becomes null and update follows the board again.
     */
    private void selectFocus(UnitAgent[] pool) {
        if (pool != null) {
            int idx = 0;
            if (cameraTarget != null)
                for (int i = 0; i < pool.length; i++) {
                    if (pool[i] == cameraTarget) {
                        idx = i + 1;
                    }
                }
            cameraTarget = null;
            for (int i = idx; i < pool.length; i++) {
                if (pool[i].hasTarget()) {
                    cameraTarget = pool[i];
                    break;
                }
            }
        } else {
            cameraTarget = null;
        }
    }

    /**
     * Moves each live effect by its velocity times the frame time in milliseconds and frees it
     * when its sequence has ended. Mode 1 effects also speed up vertically and are freed when they
     * leave the screen. Example: effectX 200 and a 50 ms frame move 10.
     */
    public static void updateEffects() {
        int dt = IsoGameCanvas.getFrameDelta();
        for (int i = 0; i < 20; i++) {
            if (effectActive[i] != -1) {
                AnimationPlayer player = effects[i];
                player.advance(false);
                int posX = player.getDrawX();
                int posY = player.getDrawY();
                int nextX = posX + (effectX[i] * dt / 1000);
                int nextY = posY + (effectFrames[i] * dt / 1000);
                if (effectMode[i] == 1) {
                    // In mode 1 the vertical velocity grows by effectSpeed per second, after this
                    // frame's move has used the old value.
                    int nextFrame = effectFrames[i];
                    int velFrame = effectSpeed[i];
                    effectFrames[i] = nextFrame + velFrame * dt / 1000;
                    player.setPosition(nextX, nextY);
                    boolean out = (nextX < 0) || (nextX > IsoGameCanvas.screenWidth) || (nextY < 0) || (nextY > IsoGameCanvas.screenHeight);
                    if ((effects[i].currentSequence() == null) || out)
                        effectActive[i] = -1;
                } else if (effectMode[i] == 0) {
                    player.setPosition(nextX, nextY);
                    if (effects[i].currentSequence() == null)
                        effectActive[i] = -1;
                }
            }
        }
    }

    /**
     * Starts an effect in the first free slot. When all 20 are busy, it takes the first slot
     * holding a larger priority value, and it returns false when there is none. Example: priority
     * 2 can replace a slot holding 5 but not one holding 2. The position is in world units for
     * mode 0 and screen pixels for mode 1.
     */
    public static boolean spawnEffect(String seqName, int x, int y, int velX, int velY, int maxFrames, int priority, int mode) {
        int slot = -1;
        for (int i = 0; i < 20; i++) {
            if (effectActive[i] == -1) {
                slot = i;
                break;
            }
        }
        // Taking a busy slot cuts its running effect off without notice.
        if (slot == -1) {
            for (int i = 0; i < 20; i++) {
                if (effectColors[i] > priority) {
                    slot = i;
                    break;
                }
            }
        }
        if (slot != -1) {
            effectActive[slot] = 0;
            effectNames[slot] = seqName;
            effectX[slot] = velX;
            effectFrames[slot] = velY;
            effectColors[slot] = priority;
            effectMode[slot] = mode;
            effects[slot].setPosition(x, y);
            effects[slot].setSequence(seqName);
            effectSpeed[slot] = maxFrames;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws the live effects whose sequence name matches, so each call draws one layer.
     */
    public static void drawEffects(Graphics g, String sequence) {
        for (int i = 0; i < 20; i++) {
            if ((effectActive[i] != -1)
                    && (effectNames[i].equals(sequence))) {
                // Mode 0 effects are moved to screen coordinates only for the draw and then put
                // back, so their stored position stays in world units for updateEffects.
                if (effectMode[i] == 1) {
                    effects[i].drawFrame(g);
                } else if (effectMode[i] == 0) {
                    int px = effects[i].getDrawX();
                    int py = effects[i].getDrawY();
                    effects[i].setPosition(Director.worldToScreenX(px), Director.worldToScreenY(py));
                    effects[i].drawFrame(g);
                    effects[i].setPosition(px, py);
                }
            }
        }
    }

    private static void showPortraitMessage(int textId, int portrait) {
        int portraitNumber;
        // The sign of portrait picks the side of the icon: 0 or more puts it on the left, with
        // the text shifted by the icon width; a negative value puts it on the right. The icon
        // frame is |portrait| - 1. A value of 0, or no portrait sprites, shows a plain centered
        // message.
        if (portrait < 0) {
            portraitNumber = -portrait;
        } else {
            portraitNumber = portrait;
        }
        // For example, viewWidth 240 gives a margin of 7 and a box width of 226.
        int boxX = viewWidth >> 5;
        int boxW = viewWidth - (boxX << 1);
        int boxY = viewTop + (viewHeight >> 4);
        int iconFrame = portraitNumber - 1;
        if ((MenuScreen.portraitSprites == null)
                || (portrait == 0)) {
            IsoGameCanvas.showCenteredMessage(
                    IsoGameCanvas.getString(textId), centerX, viewTop + (viewHeight >> 2),
                    messageWidth, 2000);
        } else {
            // One pixel is added to the icon width. The text then gets boxW minus that width and
            // starts after the icon when the icon is on the left.
            int iconWidth = MenuScreen.portraitSprites.getWidth(iconFrame) + 1;
            int iconX = 0;
            if (portrait >= 0) {
                iconX = 0;
                IsoGameCanvas.showBoxMessage(IsoGameCanvas.getString(textId),
                        boxX, boxY, boxW,
                        1, iconX + iconWidth, 0, boxW - iconWidth, 2000);
                iconX = 0;
            } else {
                iconX = boxW - iconWidth;
                IsoGameCanvas.showBoxMessage(IsoGameCanvas.getString(textId),
                        boxX, boxY, boxW,
                        1, 0, 0, boxW - iconWidth, 2000);
            }
            IsoGameCanvas.showMessageIcon(iconFrame, iconX, 0);
        }
    }

    /**
     * Leaves the race for the menus. gameType 1 rolls progress back to anchor, and resumeScreen is
     * 0 for a short exit or 545 otherwise. A win on a type 0 or 1 stage sets dirtyFlag before the
     * canvas resets and changes to state 5.
     */
    public final void enterState(boolean short_) {
        if (gameType == 1)
            progress = anchor;
        IsoGameCanvas.clearMessage();
        IsoGameCanvas.resumeScreen = (short_ ? 0 : 545);
        clearSlotIds();
        boolean canChangeCar = (getCurrentUnitType() == 1)
                || (getCurrentUnitType() == 0);
        if ((state == 12) && canChangeCar) {
            IsoGameCanvas.dirtyFlag = true;
        }
        IsoGameCanvas.instance.reset();
        IsoGameCanvas.changeState(5);
        IsoGameCanvas.playTrack(0, 1, true);
    }

    /**
     * Puts a car on the first point of the tile object of the given type, facing its second point.
     * It returns false without moving the car when the object is missing. Example: points (10, 10)
     * and (10, 30) give the direction (0, 20), normalized, so the car faces down.
     */
    static boolean placeOnTrack(Vehicle car, int eventType) {
        TileMap layer = Director.getTileMap();
        int targetIndex = layer.findObjectByType(eventType);
        boolean result = (targetIndex != -1);
        if (result) {
            int iX = layer.getRecordPixelX(targetIndex, 0);
            int iY = layer.getRecordPixelY(targetIndex, 0);
            int fX = layer.getRecordPixelX(targetIndex, 1);
            int fY = layer.getRecordPixelY(targetIndex, 1);
            int[] direction = {fX - iX, fY - iY};
            FF42D.normalize(direction);
            car.place(Director.pixelToWorldX(iX), Director.pixelToWorldY(iY),
                    direction[0], direction[1]);
        }
        return result;
    }

    /**
     * Fires a kind 40 marker at the last point, from the end backward, of the point list -2 that
     * is out of view, and returns false when every point is visible.
     */
    final boolean respawnPlayer() {
        for (int i = Director.getPointCountInCurrent(-2) - 1; i >= 0; i--) {
            int newX = Director.pointWorldX(-2, i);
            int newY = Director.pointWorldY(-2, i);
            if (!Director.isVisibleAt(newX, newY, 15)) {
                tryFire(40, newX, newY, 0, 0, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Moves eventIndex to the previous group header; with the flag set, it falls back to the last
     * header in the table. It returns false, leaving eventIndex alone, when no header is found.
     */
    public static boolean prevFlag(boolean nextLevelIfSailed) {
        boolean result = false;
        for (int i = eventIndex - 1; i >= 0; i--) {
            if (eventTable[i][0] == 3) {
                eventIndex = i;
                result = true;
                break;
            }
        }
        if ((nextLevelIfSailed) && (!result)) {
            for (int i = eventTable.length - 1; i >= 0; i--) {
                if (eventTable[i][0] == 3) {
                    eventIndex = i;
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Moves eventIndex to the next group header; with the flag set, it wraps to the first header.
     * It returns false, leaving eventIndex alone, when no header is found.
     */
    public static boolean nextFlag(boolean firstIfLast) {
        boolean result = false;
        for (int i = eventIndex + 1; i < eventTable.length; i++) {
            if (eventTable[i][0] == 3) {
                eventIndex = i;
                result = true;
                break;
            }
        }
        if ((firstIfLast) && (!result)) {
            for (int i = 0; i < eventTable.length; i++) {
                if (eventTable[i][0] == 3) {
                    eventIndex = i;
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Selects the group header whose column 1 (title text) equals typeIndex; eventIndex stays as
     * it was when none matches.
     */
    private static boolean selectFlagOfType(int typeIndex) {
        boolean result = false;
        for (int i = 0; i < eventTable.length; i++) {
            if ((eventTable[i][0] == 3)
                    && (eventTable[i][1] == typeIndex)) {
                eventIndex = i;
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Counts stage rows in the selected group whose column 2 equals flagType; the scan stops at
     * the next header.
     */
    public static int countTargetsAhead() {
        int result = 0;
        for (int i = eventIndex + 1; i < eventTable.length; i++) {
            if ((eventTable[i][0] == 0)
                    && (eventTable[i][2] == flagType)) {
                result++;
            } else if (eventTable[i][0] == 3)
                break;
        }
        return result;
    }

    /**
     * Counts the plain races (column 2 of 0) in the selected group.
     */
    public static int countPlainAhead() {
        int result = 0;
        for (int i = eventIndex + 1; i < eventTable.length; i++) {
            if ((eventTable[i][0] == 0)
                    && (eventTable[i][2] == 0)) {
                result++;
            } else if (eventTable[i][0] == 3)
                break;
        }
        return result;
    }

    /**
     * Returns column 2 of the last stage row in the group with a value of 1 or more, or 0; this is
     * the last such value, not the largest.
     */
    public static int maxValueAhead() {
        int result = 0;
        for (int i = eventIndex + 1; i < eventTable.length; i++) {
            if ((eventTable[i][0] == 0)
                    && (eventTable[i][2] >= 1)) {
                result = eventTable[i][2];
            } else if (eventTable[i][0] == 3)
                break;
        }
        return result;
    }
    /**
     * Counts stage rows of kind 2 in the selected turn group.
     */
    public static int countTurnSlots() {
        int count = 0;
        for (int i = turnEventIndex + 1; i < turnEvents.length; i++) {
            if (turnEvents[i][0] == 0 && turnEvents[i][2] == 2) {
                count++;
            } else if (turnEvents[i][0] == 3) {
                return count;
            }
        }
        return count;
    }

    /**
     * Moves turnEventIndex to the next group header and wraps to the first one; it returns false
     * only when turnEvents has no header.
     */
    public static boolean selectNextTurnGroup() {
        for (int i = turnEventIndex + 1; i < turnEvents.length; i++) {
            if (turnEvents[i][0] == 3) {
                turnEventIndex = i;
                return true;
            }
        }
        // 到末尾仍未找到时从头开始
        for (int i = 0; i < turnEvents.length; i++) {
            if (turnEvents[i][0] == 3) {
                turnEventIndex = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Moves turnEventIndex to the previous group header and wraps to the last one; it returns
     * false only when turnEvents has no header.
     */
    public static boolean selectPrevTurnGroup() {
        for (int i = turnEventIndex - 1; i >= 0; i--) {
            if (turnEvents[i][0] == 3) {
                turnEventIndex = i;
                return true;
            }
        }
        // 到开头仍未找到时从末尾开始
        for (int i = turnEvents.length - 1; i >= 0; i--) {
            if (turnEvents[i][0] == 3) {
                turnEventIndex = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the group before the selected one. It returns true when there is no earlier group or
     * every main race in it is visited, and false when one is still open. eventIndex goes back one
     * header and then forward one, so it ends on the header after the earlier group.
     */
    public static boolean tryAdvanceStage() {
        boolean enterLate = false;
        if (prevFlag(false)) {
            int targetEnd = -1;

            for (int i = eventIndex + 1; i < eventTable.length; i++) {
                if (eventTable[i][0] == 0
                        && eventTable[i][2] == -1) {
                    if (!stages[eventTable[i][3]].visited) {
                        // Here targetEnd only matters for being -1 or not; the rows it works out
                        // are not returned.
                        int gEnd = i - 1;
                        int gStart = -1;
                        while (gEnd >= 0
                                && eventTable[gEnd][0] == 2
                                && (eventTable[gEnd][1] == 1
                                || eventTable[gEnd][1] == 5)) {
                            gStart = gEnd;
                            gEnd--;
                        }
                        if (gStart != -1) {
                            if (stage < gStart) {
                                targetEnd = gStart;
                            } else if (stage < i) {
                                targetEnd = stage + 1;
                            } else {
                                targetEnd = gStart;
                            }
                        } else {
                            targetEnd = i;
                        }
                        break;
                    }
                } else if (eventTable[i][0] == 3) {
                    break;
                }
            }
            if (targetEnd == -1) {
                enterLate = true;
            }

            nextFlag(false);
        } else {
            enterLate = true;
        }

        return enterLate;
    }

    /**
     * Returns the row of the next quick race to offer, from the run of plain races right after the
     * header that follows the last visited main race. The row after currentValue is used while it
     * lies inside that run past its first row; otherwise the run's first row is used. Example:
     * with the table as built and nothing visited, the header at row 0 gives row 1.
     */
    public static int findStageEnd() {
        // 第一个未访问目标之前最后一个已访问目标
        int delimiterStart = 0;
        for (int i = 0; i < eventTable.length; i++) {
            if (eventTable[i][0] == 0 && eventTable[i][2] == -1) {
                if (!stages[eventTable[i][3]].visited) {
                    break;
                }
                delimiterStart = i;
            }
        }
        int end = -1;
        for (int j = delimiterStart; j < eventTable.length; j++) {
            if (eventTable[j][0] == 3) {
                end = j;
                break;
            }
        }
        if (end == -1) {
            for (int j = delimiterStart; j >= 0; j--) {
                if (eventTable[j][0] == 3) {
                    end = j;
                    break;
                }
            }
        }
        // swapEnd stays at delimiterEnd when the run is empty, so then delimiterEnd is always
        // returned.
        int delimiterEnd = end + 1;
        int swapStart = delimiterEnd;
        int swapEnd = delimiterEnd;
        for (int k = swapStart;
        k < eventTable.length
                && eventTable[k][0] == 0
                && eventTable[k][2] == 0; k++) {
            swapEnd = k;
        }
        if (currentValue + 1 <= delimiterEnd
                || currentValue + 1 > swapEnd) {
            return delimiterEnd;
        }
        return currentValue + 1;
    }

    /**
     * Returns the row to play for the index-th main race, counting from 0 from the table start, or
     * the first one from eventIndex when index is -1. The result is the first news row leading
     * into the race, or the row after stage while stage is inside that lead-in. With dimmed set,
     * or with no lead-in, it is the race row itself. Example: news at row 5 before a race at row 6
     * gives 5, and stage 5 gives 6.
     */
    public static int findSlotEvent(int index, boolean dimmed) {
        int prevPart = -1;
        int start = 0;
        if (index == -1) {
            start = eventIndex;
        }
        for (int i = start; i < eventTable.length; i++) {
            if (eventTable[i][0] == 0 && eventTable[i][2] == -1) {
                if (index <= 0) {
                    int partIdx;
                    if (!dimmed) {
                        partIdx = i - 1;
                        while (partIdx >= 0
                                && eventTable[partIdx][0] == 2
                                && (eventTable[partIdx][1] == 1
                                || eventTable[partIdx][1] == 5)) {
                            prevPart = partIdx;
                            partIdx--;
                        }
                    }
                    if (prevPart != -1) {
                        if (stage >= prevPart && stage < i) {
                            return stage + 1;
                        } else {
                            return prevPart;
                        }
                    } else {
                        return i;
                    }
                } else {
                    index--;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the row of the slotIndex-th bonus row, counting from 1, with the given kind in the
     * selected turn group, or -1 when the group ends first.
     */
    public static int findTurnEvent(int slotIndex, int eventType) {
        int count = 0;
        for (int i = turnEventIndex + 1; i < turnEvents.length; i++) {
            if (turnEvents[i][0] == 0
                    && turnEvents[i][2] == eventType) {
                count++;
                if (count == slotIndex) {
                    return i;
                }
            } else if (turnEvents[i][0] == 3) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Same search as findTurnEvent, returning that bonus stage's best time in menuLength, or -1.
     */
    public static int getTurnEventValue(int slotIndex, int eventType) {
        int count = 0;
        for (int i = turnEventIndex + 1;
             i < turnEvents.length; i++) {
            if (turnEvents[i][0] == 0
                    && turnEvents[i][2] == eventType) {
                count++;
                if (count == slotIndex) {
                    return bonusStages[turnEvents[i][3]].menuLength;
                }
            } else if (turnEvents[i][0] == 3) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Same search as findTurnEvent, returning whether that bonus stage is visited; false when not
     * found.
     */
    public static boolean isTurnEventFlagged(int slotIndex, int eventType) {
        int count = 0;
        for (int i = turnEventIndex + 1; i < turnEvents.length; i++) {
            if (turnEvents[i][0] == 0
                    && turnEvents[i][2] == eventType) {
                count++;
                if (count == slotIndex) {
                    return bonusStages[turnEvents[i][3]].visited;
                }
            } else if (turnEvents[i][0] == 3) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the title text (column 4) of the slotIndex-th kind 2 row in the selected turn group,
     * or -1.
     */
    public static int getTurnEventParam(int slotIndex) {
        int count = 0;
        for (int i = turnEventIndex + 1; i < turnEvents.length; i++) {
            if (turnEvents[i][0] == 0 && turnEvents[i][2] == 2) {
                count++;
                if (count == slotIndex) {
                    return turnEvents[i][4];
                }
            } else if (turnEvents[i][0] == 3) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Returns the title text of the stageSlot-th plain race in the selected group, counting from
     * 1, or -1.
     */
    public static int getStageParam(int stageSlot) {
        int count = 0;
        for (int i = eventIndex + 1; i < eventTable.length; i++) {
            if (eventTable[i][0] == 0 && eventTable[i][2] == 0) {
                count++;
                if (count == stageSlot) {
                    return eventTable[i][4];
                }
            } else if (eventTable[i][0] == 3) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Returns the row of the stageSlot-th plain race in the selected group, counting from 1, or
     * -1.
     */
    public static int findStageSlot(int stageSlot) {
        int count = 0;
        for (int i = eventIndex + 1; i < eventTable.length; i++) {
            if (eventTable[i][0] == 0 && eventTable[i][2] == 0) {
                count++;
                if (count == stageSlot) {
                    return i;
                }
            } else if (eventTable[i][0] == 3) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Returns the row of the slotIndex-th stage whose column 2 equals flagType in the selected
     * group, counting from 1, or -1.
     */
    public static int findEventOfType(int slotIndex) {
        int count = 0;
        for (int i = eventIndex + 1; i < eventTable.length; i++) {
            if (eventTable[i][0] == 0
                    && eventTable[i][2] == flagType) {
                count++;
                if (count == slotIndex) {
                    return i;
                }
            } else if (eventTable[i][0] == 3) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Marks every entry of MenuScreen.cleared, so setupPlayer no longer treats any leftX as newly
     * earned.
     */
    public static void resetUnitFlags() {
        for (int i = 0; i < MenuScreen.cleared.length; i++) {
            MenuScreen.cleared[i] = true;
        }
    }

    /**
     * Frees all 20 effect slots; their players are kept for later spawns.
     */
    public static void clearSlotIds() {
        for (int i = 0; i < 20; i++) {
            effectActive[i] = -1;
        }
    }

    /**
     * Creates the 20 effect players on one shared sprite set. It must run before spawnEffect,
     * updateEffects or drawEffects use a slot.
     */
    public static void initSlots(SpriteSet spriteSet) {
        for (int i = 0; i < 20; i++) {
            effects[i] = new AnimationPlayer(spriteSet);
            effectActive[i] = -1;
        }
    }

    /**
     * Picks the next row in the flagType chain. While the current stage is inside the chain's
     * span, from the kind 3 news before its first stage to the kind 4 news after its last, it
     * gives the row after the stage. Once all its stages are visited it gives the span start, and
     * otherwise the lead-in of the first unvisited stage.
     */
    public static int findNextTargetSlot() {
        int gStart = findGroupStart(1);
        int groupSlot = findEventOfType(countTargetsAhead());
        int i = groupSlot + 1;
        int groupEnd = -1;
        while (i < eventTable.length && eventTable[i][0] == 2 && eventTable[i][1] == 4) {
            groupEnd = i++;
        }
        int finalGroupEnd = (groupEnd == -1 ? groupSlot : groupEnd);
        int first;
        // Sitting on the span's last row, or on the table's last row, picks nothing and gives -1.
        if (stage != eventTable.length - 1 && stage != finalGroupEnd) {
            if (stage >= gStart && stage < finalGroupEnd) {
                return stage + 1;
            }

            if (getTypePercentAlive(flagType) == 100) {
                return gStart;
            }

            for (first = 1; first <= countTargetsAhead(); first++) {
                if (!stages[eventTable[findEventOfType(first)][3]].visited) {
                    return findGroupStart(first);
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first plain race in the selected group that is not visited, or -1.
     */
    public static int findNextUnitIndex() {
        for (int i = eventIndex + 1; i < eventTable.length; i++) {
            if (eventTable[i][0] == 0 && eventTable[i][2] == 0) {
                if (!stages[eventTable[i][3]].visited) {
                    return i;
                }
            } else if (eventTable[i][0] == 3) {
                break;
            }
        }
        return -1;
    }

    /**
     * Share of visited plain races in the selected group, rounded down, or -1 when the group has
     * none. Example: one of three gives 33.
     */
    public static int getStagePercentDone() {
        int total = 0;
        int done = 0;
        for (int i = eventIndex + 1; i < eventTable.length; i++) {
            if (eventTable[i][0] == 0 && eventTable[i][2] == 0) {
                total++;
                if (stages[eventTable[i][3]].visited) {
                    done++;
                }
            } else if (eventTable[i][0] == 3) {
                break;
            }
        }
        return total != 0 ? (100 * done) / total : -1;
    }

    /**
     * Looks from the header with the given title text to the end of the table, past its own group,
     * for any visited main race. eventIndex is saved and put back.
     */
    public static boolean hasLivingUnitAfter(int slotInType) {
        int savedIndex = eventIndex;
        selectFlagOfType(slotInType);
        boolean found = false;
        for (int j = eventIndex + 1; j < eventTable.length; j++) {
            if (eventTable[j][0] == 0
                    && eventTable[j][2] == -1
                    && stages[eventTable[j][3]].visited) {
                found = true;
                break;
            }
        }
        eventIndex = savedIndex;
        return found;
    }

    /**
     * Marks every stage and bonus stage named in the tables as visited and sets modeCount from
     * column 2 of each group header in turn, so the last one wins. When stage is 0 it first
     * selects the next group header.
     */
    public static void initFlags() {
        if (stage == 0) {
            nextFlag(false);
        }
        for (int i = 0; i < eventTable.length; i++) {
            if (eventTable[i][0] == 0) {
                int visitedIndex = eventTable[i][3];
                stages[visitedIndex].visited = true;
            } else if (eventTable[i][0] == 3) {
                modeCount = eventTable[i][2];
            }
        }

        for (int i = 0; i < turnEvents.length; i++) {
            if (turnEvents[i][0] == 0) {
                int visitedIndex = turnEvents[i][3];
                bonusStages[visitedIndex].visited = true;
            }
        }
    }

    /**
     * Adds an actor once, creating the Vector on first use.
     */
    public static void addListener(Vehicle actor) {
        if (listeners == null) {
            listeners = new Vector();
        }
        if (!listeners.contains(actor)) {
            listeners.addElement(actor);
        }
    }

    /**
     * Returns false when there is no list or the actor is not in it.
     */
    public static boolean removeListener(Vehicle actor) {
        return listeners != null && listeners.removeElement(actor);
    }

    /**
     * For a news row at stage, the low nibble of column 3 (the left portrait); -1 for any other
     * row.
     */
    public static int getEventLowNibble() {
        if (eventTable[stage][0] == 2) {
            return eventTable[stage][3] & 0x0f;
        } else {
            return -1;
        }
    }

    /**
     * For a news row at stage, the high nibble of column 3 (the right portrait); -1 for any other
     * row.
     */
    public static int getEventHighNibble() {
        if (eventTable[stage][0] == 2) {
            return (eventTable[stage][3] & 0xf0) >> 4;
        } else {
            return -1;
        }
    }

    /**
     * The kind of the news row at stage (1 or 5 before a race, 2, 4 or 6 after); -1 for any other
     * row.
     */
    public static int getEventType1() {
        if (eventTable[stage][0] == 2) {
            return eventTable[stage][1];
        } else {
            return -1;
        }
    }

    /**
     * The text id of the news row at stage; -1 for any other row.
     */
    public static int getEventType2() {
        if (eventTable[stage][0] == 2) {
            return eventTable[stage][2];
        } else {
            return -1;
        }
    }

    /**
     * Returns the next row when it is news of kind 2, 4 or 6, and -1 otherwise, including at the
     * last row.
     */
    public static int findFollowingEventIndex() {
        if (stage != eventTable.length - 1
                && eventTable[stage + 1][0] == 2
                && (eventTable[stage + 1][1] == 2
                || eventTable[stage + 1][1] == 4
                || eventTable[stage + 1][1] == 6)) {
            return stage + 1;
        }
        return -1;
    }

    /**
     * Row of the slotInType-th flagType stage, or of the first of the kind 3 news rows just before
     * it; -1 when no such stage exists.
     */
    public static int findGroupStart(int slotInType) {
        int targetIdx = findEventOfType(slotInType);
        int groupStart = -1;
        int scanIdx = targetIdx - 1;
        while (scanIdx >= 0) {
            if (eventTable[scanIdx][0] == 2
                    && eventTable[scanIdx][1] == 3) {
                groupStart = scanIdx;
                scanIdx--;
            } else {
                break;
            }
        }
        return groupStart == -1 ? targetIdx : groupStart;
    }

    /**
     * Percent of visited stage rows with column 2 equal to type in the selected group. It is -1
     * when type is above maxValueAhead or there are no such rows. Example: two rows with one
     * visited give 50.
     */
    public static int getTypePercentAlive(int type) {
        if (type <= maxValueAhead()) {
            int total = 0;
            int visited = 0;
            for (int i = eventIndex + 1; i < eventTable.length; i++) {
                if (eventTable[i][0] == 0 && eventTable[i][2] == type) {
                    total++;
                    int stageIdx = eventTable[i][3];
                    if (stages[stageIdx].visited) {
                        visited++;
                    }
                } else if (eventTable[i][0] == 3) {
                    break;
                }
            }
            return total == 0 ? -1 : (100 * visited) / total;
        }
        return -1;
    }

    /**
     * Kind column of the current row: eventTable at initialValue in gameType 1, at stage in
     * gameType 2, and turnEvents at tick in gameType 3. It is -1 for an index out of range or any
     * other gameType. The other getCurrent methods build on this.
     */
    public static int getCurrentEventType() {
        return gameType == 1
                && initialValue >= 0
                && initialValue < eventTable.length ?
                eventTable[initialValue][0]
                : gameType == 2
                && stage >= 0
                && stage < eventTable.length ?
                eventTable[stage][0]
                : gameType == 3
                && tick >= 0
                && tick < turnEvents.length ?
                turnEvents[tick][0] : -1;
    }

    /**
     * Shows a portrait message, marks the dialog open and stops the game; in handleInput, key 1
     * clears the message and sets the canvas running again.
     */
    public static void openDialog(int textId, int portrait) {
        showPortraitMessage(textId, portrait);
        IsoGameCanvas.setDialogOpen(true);
        IsoGameCanvas.setSoftKeys(33, 1000);
        IsoGameCanvas.setRunning(false);
    }

    /**
     * Column 1 of the current stage row, or -1 when the row is not a stage; update reads bit 0x80
     * and the values 129 to 132 from it.
     */
    public static int getCurrentParam() {
        return gameType == 1   && getCurrentEventType() == 0 ?
                eventTable[initialValue][1]
                : gameType == 2  && getCurrentEventType() == 0 ?
                eventTable[stage][1]
                : gameType == 3  && getCurrentEventType() == 0 ?
                turnEvents[tick][1] : -1;
    }

    /**
     * The description of the stage being played, found through column 3 of its row. It is null
     * when the current row is not a stage, so any caller that reads fields needs a stage row.
     */
    public static MenuScreen getCurrentUnit() {
        if (gameType == 1
                && getCurrentEventType() == 0) {
            return stages[eventTable[initialValue][3]];
        }
        if (gameType == 2
                && getCurrentEventType() == 0) {
            return stages[eventTable[stage][3]];
        }
        if (gameType == 3
                && getCurrentEventType() == 0) {
            return bonusStages[turnEvents[tick][3]];
        }
        return null;
    }

    /**
     * Title text: the row's own column 4 in gameType 1, for gameType 2 lap races and for gameType
     * 3 type 10; otherwise the title of the selected group header.
     */
    public static int getCurrentTitleId() {
        int unitType = BattleScene.getCurrentUnitType();
        if (gameType == 1) {
            return eventTable[initialValue][4];
        }
        if (gameType == 2) {
            return unitType == 2 ?
                    eventTable[stage][4]
                    : getStageEventValue1();
        }
        if (gameType == 3) {
            return unitType == 10 ?
                    turnEvents[tick][4]
                    : getTurnEventValue1();
        }

        return -1;
    }

    /**
     * Low nibble of column 5 of the current row in the table gameType picks. The index is used
     * with no range check, so it must name a valid row.
     */
    public static int getCurrentLowNibble() {
        int[][] fullIndex = gameType == 3 ?
                turnEvents : eventTable;
        int index = gameType == 1 ?
                initialValue : gameType == 3 ? tick : stage;
        return fullIndex[index][5] & 0x0f;
    }

    /**
     * High nibble of the same column 5. The result checks use a value of 2 to choose result 14.
     */
    public static int getCurrentHighNibble() {
        int[][] fullIndex = gameType == 3 ?
                turnEvents : eventTable;
        int index = gameType == 1 ?
                initialValue : gameType == 3 ? tick : stage;
        return (fullIndex[index][5] & 0xf0) >> 4;
    }

    /**
     * Releases the dash and nitro sprites, the Director's current level, all agents and the canvas
     * slots, then runs the garbage collector; it always returns true.
     */
    public final boolean dispose() {
        dashAnim = null;
        activeDisplay = null;
        if (nitroSprites != null) {
            for (int i = 0; i < nitroSprites.length; i++) {
                nitroSprites[i] = null;
            }
            nitroSprites = null;
        }
        Director.clearCurrent();
        clearRace();
        IsoGameCanvas.clearSlots();
        System.gc();
        return true;
    }

    /**
     * Selects the group titled slotInType, checks that every stage whose column 2 equals
     * maxValueAhead is visited, and puts eventIndex back. When the group has no menu-target
     * stages, maxValueAhead is 0, so its plain races are checked.
     */
    public static boolean isStageCleared(int slotInType) {
        int savedIndex = eventIndex;
        boolean cleared = false;
        selectFlagOfType(slotInType);
        if (getTypePercentAlive(maxValueAhead()) == 100) {
            cleared = true;
        }
        eventIndex = savedIndex;
        return cleared;
    }

    /**
     * Returns a unchanged, except 3, which alternates with game time: 0 for the first 167 ms of
     * every 333 and 2 for the rest, so the icon blinks.
     */
    private static int pickRandomCode(int a) {
        if (a == 3) {
            return (IsoGameCanvas.getGameTime() % 333) * 2 < 333
                    ? 0 : 2;
        }
        return a;
    }

    /**
     * The kind of the current stage, or -1 when the current row is not a stage.
     */
    public static int getCurrentUnitType() {
        return getCurrentEventType() == 0 ?
                getCurrentUnit().kind : -1;
    }

    // 首字符为数量，其后每个字符为一个值，大于 32767 的按 32767 - 值 还原
    public static int[] readIntArray(int offset, String data) {
        // Example: the chars 2, 5, 32770 starting at offset give [5, -3].
        int pos = offset + 1;
        char count = data.charAt(offset);
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            int value = data.charAt(pos);
            pos++;
            if (value > 32767) {
                value = 32767 - value;
            }
            values[i] = value;
        }
        return values;
    }

    /**
     * Chains through the no-arg constructor first. The soft key defaults match
     * getDefaultSoftKeyRight and getDefaultSoftKeyLeft. selectedIndex is static, so this resets it
     * for every instance.
     */
    BattleScene(int type, int param) {
        this();
        softKeyRight = 41;
        softKeyLeft = 1000;
        selectedIndex = -1;
        gameType = type;
        flags2 = param;
        // The Director is constructed here for its side effects; no reference to it is kept.
        new Director();
    }

    /**
     * Sets nothing; the no-argument constructor chains to it.
     */
    BattleScene(boolean flag) {}

    /**
     * Sets the stage kind that the count, find and percent helpers compare with column 2.
     */
    public static void setTurnType(int type) {
        flagType = type;
    }

    /**
     * Rolls progress back to anchor, the same step that reset and enterState take.
     */
    private void syncProgress() {
        progress = anchor;
    }

    /**
     * The pick and drop points start at -1, meaning none yet; tryFire tests for -1 and
     * updateMarkers needs a value above 0.
     */
    BattleScene() {
        this(false);
        pickX = -1;
        pickY = -1;
        dropX = -1;
        dropY = -1;
    }

    /**
     * Saves the canvas soft keys for restoreHud. Result branches call it before endRace sets soft
     * key 33.
     */
    public final void captureHud() {
        softKeyRight = IsoGameCanvas.softKeyRight;
        softKeyLeft = IsoGameCanvas.softKeyLeft;
    }

    /**
     * Puts back the soft keys saved by captureHud and refreshes the canvas.
     */
    public final void restoreHud() {
        IsoGameCanvas.setSoftKeys(softKeyRight, softKeyLeft);
        IsoGameCanvas.refresh();
    }

    /**
     * Adds 1000 to the running total in modeCount.
     */
    public static void raiseModeCount() {
        modeCount += 1000;
    }

    /**
     * Title text of the selected group header.
     */
    public static int getStageEventValue1() {
        return eventTable[eventIndex][1];
    }

    /**
     * Column 2 of the selected group header: the money its main race needs.
     */
    public static int getStageEventValue2() {
        return eventTable[eventIndex][2];
    }

    /**
     * Title text of the eventTable group that the selected bonus group belongs to.
     */
    public static int getTurnEventValue1() {
        return turnEvents[turnEventIndex][1];
    }

    public static int getDefaultSoftKeyRight() {
        return 41;
    }

    public static int getFirstHighNibble() {
        return getCurrentHighNibble();
    }

    public static int getDefaultSoftKeyLeft() {
        return 1000;
    }

    public static void captureSeed() {
        randomSeed = IsoGameCanvas.getGameTime();
    }

    /**
     * Selects the eventTable group that the current bonus group belongs to, asks tryAdvanceStage
     * about it, and then puts eventIndex back.
     */
    public static boolean canAdvanceAfterTurn() {
        int saved = eventIndex;
        selectFlagOfType(getTurnEventValue1());
        boolean CanAdvance = tryAdvanceStage();
        eventIndex = saved;
        return CanAdvance;
    }
	// Builds the stage and bonus stage tables on first call.
	public static void initTables() {
		if ( stages == null ) {
		// 40 entries, indexed by column 3 of eventTable stage rows; the first constructor argument
		// is the unit kind that getCurrentUnitType reports.
		stages = new MenuScreen[ 40 ];
		final int[] screenToCond = {
			2, -1 };
		final int[] condToDialog = {
			4, -1 };
		stages[  0 ] = new MenuScreen( 0, 5, 99, 3 );
		stages[ 0 ].setLeftAndGap( 0, 0 );
		stages[ 0 ].addSubItem(screenToCond, 1, 2);
		stages[ 0 ].setRange( 2, 0 );
		stages[ 0 ].setParamsArray(condToDialog, 0, 1, 2);
		stages[  1 ] = new MenuScreen( 0, 5, 99, 3 );
		stages[ 1 ].setLeftAndGap( 1, 1 );
		stages[ 1 ].setParamsArray(condToDialog, 0, 1, 2);
		stages[  2 ] = new MenuScreen( 0, 5, 99, 3 );
		stages[ 2 ].setLeftAndGap( 6, 1 );
		stages[ 2 ].setParamsArray(condToDialog, 3, 4, 5);
		stages[  3 ] = new MenuScreen( 0, 5, 99, 3 );
		stages[ 3 ].setLeftAndGap( 3, 3 );
		stages[ 3 ].setParamsArray(condToDialog, 6, 7, 8);
		// Stage 4 is the only kind 1 stage; its screenId of 20 becomes its rivals' maxProgress in
		// setupRivals.
		stages[  4 ] = new MenuScreen( 1, 3, 99, 3 );
		stages[ 4 ].setLeftAndGap( 4, 2 );
		stages[ 4 ].addSubItem(rangeTable, 0, 160);
		stages[ 4 ].screenId = 20;
		MenuScreen.setPendingItems(condToDialog, 12, 13);
		stages[  5 ] = new MenuScreen( 2, 3, 99, 1 );
		stages[ 5 ].addSubItem(pathsR[0], 1, 101);
		stages[ 5 ].addSubItem(pathsR[1], 2, 102);
		stages[ 5 ].addSubItem(pathsR[2], 3, 103);
		stages[ 5 ].setPosition( 100, 3, 200 );
		stages[  6 ] = new MenuScreen( 2, 5, 99, 1 );
		stages[ 6 ].addSubItem(pathsR[0], 1, 101);
		stages[ 6 ].addSubItem(pathsR[1], 2, 102);
		stages[ 6 ].addSubItem(pathsR[2], 3, 103);
		stages[ 6 ].setPosition( 100, 3, 250 );
		stages[  7 ] = new MenuScreen( 6, 97, 121, 1 );
		stages[ 7 ].setRange( 120, 0 );
		stages[ 7 ].addSubItem(pathsV[0], 13, 122);
		stages[ 7 ].addSubItem(pathsV[0], 14, 123);
		stages[  8 ] = new MenuScreen( 5, 97, 126, 2 );
		stages[ 8 ].setSlotBox( 2, 125, 90000, 0 );
		stages[  9 ] = new MenuScreen( 3, 97, 130, 2 );
		stages[ 9 ].addSubItem(pathsV[1], 15, 132);
		stages[ 9 ].setBox( 1, 6, 120000, 175 );
		MenuScreen.setPendingItems(condToDialog, 14, 15);
		stages[ 10 ] = new MenuScreen( 2, 3, 99, 1 );
		stages[ 10 ].addSubItem(pathsS[0], 4, 101);
		stages[ 10 ].addSubItem(pathsS[1], 5, 102);
		stages[ 10 ].addSubItem(pathsS[2], 6, 103);
		stages[ 10 ].setPosition( 100, 3, 1000 );
		stages[ 11 ] = new MenuScreen( 2, 5, 99, 1 );
		stages[ 11 ].addSubItem(pathsS[0], 4, 101);
		stages[ 11 ].addSubItem(pathsS[1], 5, 102);
		stages[ 11 ].addSubItem(pathsS[2], 6, 103);
		stages[ 11 ].setPosition( 100, 3, 1200 );
		stages[ 12 ] = new MenuScreen( 2, 9, 99, 1 );
		stages[ 12 ].addSubItem(pathsS[0], 4, 101);
		stages[ 12 ].addSubItem(pathsS[1], 5, 102);
		stages[ 12 ].addSubItem(pathsS[2], 6, 103);
		stages[ 12 ].setPosition( 100, 3, 1300 );
		stages[ 13 ] = new MenuScreen( 5, 97, 126, 2 );
		stages[ 13 ].setSlotBox( 1, 125, 31000, 0 );
		stages[ 14 ] = new MenuScreen( 6, 97, 121, 2 );
		stages[ 14 ].setRange( 120, 0 );
		stages[ 14 ].addSubItem(pathsV[2], 16, 122);
		stages[ 15 ] = new MenuScreen( 4, 97, 135, 2 );
		stages[ 15 ].addSubItem(pathsV[2], 17, 136);
		stages[ 15 ].setIndices( 1, -1, 80000, 1000 );
		stages[ 16 ] = new MenuScreen( 5, 161, 126, 2 );
		stages[ 16 ].setSlotBox( 1, 125, 30000, 0 );
		stages[ 17 ] = new MenuScreen( 6, 161, 121, 2 );
		stages[ 17 ].setRange( 120, 0 );
		stages[ 17 ].addSubItem(pathsV[3], 18, 122);
		stages[ 17 ].addSubItem(pathsV[3], 18, 123);
		stages[ 18 ] = new MenuScreen( 3, 161, 130, 2 );
		stages[ 18 ].addSubItem(pathsV[3], 19, 132);
		stages[ 18 ].setBox( 1, 9, 85000, 0 );
		stages[ 18 ].setLeftAndGap( 6, 7 );
		stages[ 19 ] = new MenuScreen( 5, 161, 133, 2 );
		stages[ 19 ].setSlotBox( 1, 134, 30000, 1200 );
		stages[ 19 ].setLeftAndGap( 6, 7 );
		MenuScreen.setPendingItems(condToDialog, 16, 17);
		stages[ 20 ] = new MenuScreen( 2, 3, 99, 1 );
		stages[ 20 ].setLeftAndGap( 2, 2 );
		stages[ 20 ].addSubItem(pathsT[0], 7, 101);
		stages[ 20 ].addSubItem(pathsT[1], 8, 102);
		stages[ 20 ].addSubItem(pathsT[2], 9, 103);
		stages[ 20 ].setPosition( 100, 3, 5000 );
		stages[ 21 ] = new MenuScreen( 2, 5, 99, 1 );
		stages[ 21 ].addSubItem(pathsT[0], 7, 101);
		stages[ 21 ].addSubItem(pathsT[1], 8, 102);
		stages[ 21 ].addSubItem(pathsT[2], 9, 103);
		stages[ 21 ].setPosition( 100, 3, 5200 );
		stages[ 22 ] = new MenuScreen( 2, 9, 99, 1 );
		stages[ 22 ].addSubItem(pathsT[0], 7, 101);
		stages[ 22 ].addSubItem(pathsT[1], 8, 102);
		stages[ 22 ].addSubItem(pathsT[2], 9, 103);
		stages[ 22 ].setPosition( 100, 3, 5300 );
		stages[ 23 ] = new MenuScreen( 5, 97, 126, 2 );
		stages[ 23 ].setLeftAndGap( 2, 2 );
		stages[ 23 ].setSlotBox( 1, 125, 28000, 0 );
		stages[ 24 ] = new MenuScreen( 4, 97, 135, 2 );
		stages[ 24 ].addSubItem(pathsV[3], 20, 136);
		stages[ 24 ].setIndices( 1, -1, 120000, 0 );
		stages[ 25 ] = new MenuScreen( 6, 97, 121, 2 );
		stages[ 25 ].setRange( 120, 4500 );
		stages[ 25 ].addSubItem(pathsV[3], 21, 122);
		stages[ 25 ].addSubItem(pathsV[3], 21, 123);
		stages[ 25 ].addSubItem(pathsV[3], 21, 124);
		stages[ 26 ] = new MenuScreen( 5, 161, 126, 2 );
		stages[ 26 ].setSlotBox( 1, 125, 30000, 0 );
		stages[ 27 ] = new MenuScreen( 4, 161, 135, 2 );
		stages[ 27 ].addSubItem(pathsV[5], 22, 136);
		stages[ 27 ].setIndices( 1, -1, 90000, 0 );
		stages[ 28 ] = new MenuScreen( 3, 161, 130, 2 );
		stages[ 28 ].addSubItem(pathsV[5], 23, 132);
		stages[ 28 ].setBox( 1, 11, 140000, 0 );
		stages[ 28 ].setLeftAndGap( 6, 7 );
		stages[ 29 ] = new MenuScreen( 5, 161, 133, 2 );
		stages[ 29 ].setSlotBox( 1, 134, 28000, 0 );
		stages[ 30 ] = new MenuScreen( 3, 161, 137, 2 );
		stages[ 30 ].addSubItem(pathsV[5], 24, 139);
		stages[ 30 ].setBox( 1, 11, 130000, 5500 );
		MenuScreen.setPendingItems(condToDialog, 18, 19);
		stages[ 31 ] = new MenuScreen( 2, 3, 99, 1 );
		stages[ 31 ].setLeftAndGap( 3, 3 );
		stages[ 31 ].addSubItem(pathsU[0], 10, 101);
		stages[ 31 ].addSubItem(pathsU[1], 11, 102);
		stages[ 31 ].addSubItem(pathsU[2], 12, 103);
		stages[ 31 ].setPosition( 100, 3, 6000 );
		stages[ 32 ] = new MenuScreen( 2, 5, 99, 1 );
		stages[ 32 ].addSubItem(pathsU[0], 10, 101);
		stages[ 32 ].addSubItem(pathsU[1], 11, 102);
		stages[ 32 ].addSubItem(pathsU[2], 12, 103);
		stages[ 32 ].setPosition( 100, 3, 6000 );
		stages[ 33 ] = new MenuScreen( 2, 9, 99, 1 );
		stages[ 33 ].addSubItem(pathsU[0], 10, 101);
		stages[ 33 ].addSubItem(pathsU[1], 11, 102);
		stages[ 33 ].addSubItem(pathsU[2], 12, 103);
		stages[ 33 ].setPosition( 100, 3, 6000 );
		stages[ 34 ] = new MenuScreen( 2, 17, 99, 1 );
		stages[ 34 ].addSubItem(pathsU[0], 10, 101);
		stages[ 34 ].addSubItem(pathsU[1], 11, 102);
		stages[ 34 ].addSubItem(pathsU[2], 12, 103);
		stages[ 34 ].setPosition( 100, 3, 6000 );
		stages[ 35 ] = new MenuScreen( 5, 97, 126, 2 );
		stages[ 35 ].setLeftAndGap( 3, 3 );
		stages[ 35 ].setSlotBox( 1, 125, 30000, 0 );
		stages[ 36 ] = new MenuScreen( 3, 97, 130, 2 );
		stages[ 36 ].addSubItem(pathsV[1], 25, 132);
		stages[ 36 ].setBox( 1, 13, 180000, 0 );
		stages[ 37 ] = new MenuScreen( 4, 97, 135, 2 );
		stages[ 37 ].addSubItem(pathsV[6], 26, 136);
		stages[ 37 ].setIndices( 1, -1, 90000, 0 );
		stages[ 38 ] = new MenuScreen( 5, 97, 133, 2 );
		stages[ 38 ].setSlotBox( 1, 134, 35000, 0 );
		stages[ 39 ] = new MenuScreen( 6, 97, 121, 2 );
		stages[ 39 ].setRange( 120, 90000 );
		stages[ 39 ].addSubItem(pathsV[1], 27, 122);
		stages[ 39 ].addSubItem(pathsV[6], 28, 123);
		stages[ 39 ].addSubItem(pathsV[7], 29, 124);
		}
		if ( bonusStages == null ) {
		// 32 entries, indexed by column 3 of turnEvents stage rows.
		bonusStages = new MenuScreen[ 32 ];
		final int[] condToDialog = {
			4, -1 };
		// Bonus stages 0 to 11 are kind 11 with one to three rivals. screenId becomes the rivals'
		// maxProgress, which setupRivals gives to type 11.
		bonusStages[  0 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 0 ].setLeftAndGap( 4, 2 );
		bonusStages[ 0 ].addSubItem(pathsA[0], 33, 160);
		bonusStages[ 0 ].screenId = 6;
		bonusStages[ 1 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 1 ].setLeftAndGap( 4, 2 );
		bonusStages[ 1 ].addSubItem(pathsA[0], 33, 160);
		bonusStages[ 1 ].addSubItem(pathsA[1], 34, 161);
		bonusStages[ 1 ].screenId = 6;
		bonusStages[ 2 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 2 ].setLeftAndGap( 4, 2 );
		bonusStages[ 2 ].addSubItem(pathsA[0], 33, 160);
		bonusStages[ 2 ].addSubItem(pathsA[1], 34, 161);
		bonusStages[ 2 ].addSubItem(pathsA[2], 35, 162);
		bonusStages[ 2 ].screenId = 6;
		bonusStages[ 3 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 3 ].setLeftAndGap( 4, 2 );
		bonusStages[ 3 ].addSubItem(pathsB[0], 36, 160);
		bonusStages[ 3 ].screenId = 10;
		bonusStages[ 4 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 4 ].setLeftAndGap( 4, 2 );
		bonusStages[ 4 ].addSubItem(pathsB[0], 36, 160);
		bonusStages[ 4 ].addSubItem(pathsB[1], 37, 161);
		bonusStages[ 4 ].screenId = 10;
		bonusStages[ 5 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 5 ].setLeftAndGap( 4, 2 );
		bonusStages[ 5 ].addSubItem(pathsB[0], 36, 160);
		bonusStages[ 5 ].addSubItem(pathsB[1], 37, 161);
		bonusStages[ 5 ].addSubItem(pathsB[2], 38, 162);
		bonusStages[ 5 ].screenId = 10;
		bonusStages[ 6 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 6 ].setLeftAndGap( 4, 2 );
		bonusStages[ 6 ].addSubItem(pathsC[0], 39, 160);
		bonusStages[ 6 ].screenId = 15;
		bonusStages[ 7 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 7 ].setLeftAndGap( 4, 2 );
		bonusStages[ 7 ].addSubItem(pathsC[0], 39, 160);
		bonusStages[ 7 ].addSubItem(pathsC[1], 40, 161);
		bonusStages[ 7 ].screenId = 15;
		bonusStages[ 8 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 8 ].setLeftAndGap( 4, 2 );
		bonusStages[ 8 ].addSubItem(pathsC[0], 39, 160);
		bonusStages[ 8 ].addSubItem(pathsC[1], 40, 161);
		bonusStages[ 8 ].addSubItem(pathsC[2], 41, 162);
		bonusStages[ 8 ].screenId = 15;
		bonusStages[ 9 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 9 ].setLeftAndGap( 4, 2 );
		bonusStages[ 9 ].addSubItem(pathsD[0], 42, 160);
		bonusStages[ 9 ].screenId = 15;
		bonusStages[ 10 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 10 ].setLeftAndGap( 4, 2 );
		bonusStages[ 10 ].addSubItem(pathsD[0], 42, 160);
		bonusStages[ 10 ].addSubItem(pathsD[1], 43, 161);
		bonusStages[ 10 ].screenId = 15;
		bonusStages[ 11 ] = new MenuScreen( 11, 3, 99, 3 );
		bonusStages[ 11 ].setLeftAndGap( 4, 2 );
		bonusStages[ 11 ].addSubItem(pathsD[0], 42, 160);
		bonusStages[ 11 ].addSubItem(pathsD[1], 43, 161);
		bonusStages[ 11 ].addSubItem(pathsD[2], 44, 162);
		bonusStages[ 11 ].screenId = 15;
		MenuScreen.setPendingItems(condToDialog, 20, -1);
		// From here the groups mix kinds 8, 9 and 10. anchorX names the tile object that type 8
		// waypoint arrows use, and paramCount names the object at which initFinish fires the first
		// type 9 marker.
		bonusStages[ 12 ] = new MenuScreen( 8, 161, 155, 0 );
		bonusStages[ 12 ].anchorX = 156;
		bonusStages[ 13 ] = new MenuScreen( 9, 161, 151, 3 );
		bonusStages[ 13 ].setParamCount( 152 );
		bonusStages[ 14 ] = new MenuScreen( 10, 3, 101, 0 );
		bonusStages[ 14 ].anchorX = 100;
		bonusStages[ 15 ] = new MenuScreen( 10, 5, 101, 0 );
		bonusStages[ 15 ].anchorX = 100;
		MenuScreen.setPendingItems(condToDialog, 21, -1);
		bonusStages[ 16 ] = new MenuScreen( 8, 161, 155, 0 );
		bonusStages[ 16 ].anchorX = 156;
		bonusStages[ 17 ] = new MenuScreen( 9, 161, 151, 3 );
		bonusStages[ 17 ].setParamCount( 152 );
		bonusStages[ 18 ] = new MenuScreen( 10, 3, 101, 0 );
		bonusStages[ 18 ].anchorX = 100;
		bonusStages[ 19 ] = new MenuScreen( 10, 5, 101, 0 );
		bonusStages[ 19 ].anchorX = 100;
		bonusStages[ 20 ] = new MenuScreen( 10, 5, 101, 0 );
		bonusStages[ 20 ].anchorX = 100;
		MenuScreen.setPendingItems(condToDialog, 22, -1);
		bonusStages[ 21 ] = new MenuScreen( 8, 161, 155, 0 );
		bonusStages[ 21 ].anchorX = 156;
		bonusStages[ 22 ] = new MenuScreen( 9, 161, 151, 3 );
		bonusStages[ 22 ].setParamCount( 152 );
		bonusStages[ 23 ] = new MenuScreen( 10, 3, 101, 0 );
		bonusStages[ 23 ].anchorX = 100;
		bonusStages[ 24 ] = new MenuScreen( 10, 5, 101, 0 );
		bonusStages[ 24 ].anchorX = 100;
		bonusStages[ 25 ] = new MenuScreen( 10, 5, 101, 0 );
		bonusStages[ 25 ].anchorX = 100;
		MenuScreen.setPendingItems(condToDialog, 23, -1);
		bonusStages[ 26 ] = new MenuScreen( 8, 161, 155, 0 );
		bonusStages[ 26 ].anchorX = 156;
		bonusStages[ 27 ] = new MenuScreen( 9, 161, 151, 3 );
		bonusStages[ 27 ].setParamCount( 152 );
		bonusStages[ 28 ] = new MenuScreen( 10, 3, 101, 0 );
		bonusStages[ 28 ].anchorX = 100;
		bonusStages[ 29 ] = new MenuScreen( 10, 5, 101, 0 );
		bonusStages[ 29 ].anchorX = 100;
		bonusStages[ 30 ] = new MenuScreen( 10, 5, 101, 0 );
		bonusStages[ 30 ].anchorX = 100;
		bonusStages[ 31 ] = new MenuScreen( 10, 5, 101, 0 );
		bonusStages[ 31 ].anchorX = 100;
		}
	}}
