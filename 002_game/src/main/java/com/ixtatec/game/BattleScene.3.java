package com.ixtatec.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Battle scene state. Most of it is static and shared, so only one race is live at a time. The
 * instance holds the player board, the rival and marker agents and the camera target.
 */
public final class BattleScene {

    protected static final int[][] startSlots;

    protected static final int[][] eventTable;

    protected static final int[][] altLanes;

    protected static final int[][] lanes;

    /**
     * The effect arrays are parallel and share one index over 20 slots. A slot is free when
     * effectActive holds -1. The effects entries must already hold players, because spawnEffect
     * and updateEffects call them without a null check.
     */
    private static AnimationPlayer[] effects = new AnimationPlayer[20];

    private static int[] effectActive = new int[20];

    private static String[] effectNames = new String[20];

    private static int[] effectMode = new int[20];

    private static int[] effectX = new int[20];

    private static int[] effectFrames = new int[20];

    private static int[] effectSpeed = new int[20];

    private static int[] effectColors = new int[20];

    static int lastIndex;

    public static int panelWidth;

    public static int cursorRow;

    public static int cursorCol;

    public static int halfH;

    public static int maxStage;

    public static int trackBottom;

    public static int centerX;

    public static int centerY;

    public static int panelRight;

    public static int targetSlot;

    public static SpriteSet activeDisplay;

    public static AnimationPlayer[] nitroSprites;

    public static int pendingRow;

    public static int flags2;

    public static int state;

    public static int subState;

    public static int startIndex;

    public static int lastIndex2;

    public static int secondaryIndex;

    public static int gameType;

    public static int eventIndex;

    public static int flagType;

    public static int modeCount;

    public static int progress;

    public static boolean firstHintShown;

    public static boolean pendingB;

    public static boolean pendingC;

    public static int tick;

    public static MenuScreen[] bonusStages;

    public static Vector listeners;

    private boolean stopped;

    private SpriteSet arrowAnim;

    private AnimationPlayer arrowSprite;

    public SpriteSet dashAnim;

    public boolean flagToggle;

    public boolean cheatOne;

    public boolean actionPressed;

    public int bestScore;

    public int anchor;

    public UnitAgent[] companions;

    public UnitAgent[] ringSegments;

    public UnitAgent[] finishMarkers;

    public Vehicle cameraTarget;

    int cursorX;

    int cursorY;

    Board board;

    int lastFrame;

    int focusMark;

    int energy;

    /*******************************************************************************
     * LOAD THE LEVEL LOOP
     **/
    public final boolean advance() {
        // Loads the level one step per call, using bestScore as the step counter. Only the odd
        // steps 3 to 17 and step 0 do work; the other calls just collect garbage and move on. The
        // method returns true only on the call that sees 19.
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
                if (getCurrentEventType() == 0)
                    eventValue = getCurrentUnit().savedIndex;
                Director.loadLevel(flags2, eventValue);
                IsoGameCanvas.setProgressAndGc(20);
                break;
            case 5:
                IsoGameCanvas.initSlots();
                setupPlayer(m);
                IsoGameCanvas.setProgressAndGc(40);
                break;
            case 7:
                // This step must run before step 15, which reads dashAnim's height to lay out the
                // screen.
                dashAnim = new SpriteSet();
                dashAnim.setImage(IsoGameCanvas.loadImage("dash.png"));
                dashAnim.loadParts("dash.dat");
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
                // Rivals are only created for game types 1 to 3, and only when a current unit
                // exists.
                if (((gameType == 1) || (gameType == 2) || (gameType == 3))
                        && m != null)
                    setupRivals(m);
                IsoGameCanvas.setProgressAndGc(70);
                break;
            case 13:
                if ((gameType == 2)
                        || ((gameType == 3) && (getCurrentUnitType() != 10)))
                    buildRing(6);
                IsoGameCanvas.setProgressAndGc(80);
                break;
            case 15:
                // The nitro sprites are optional. Any failure leaves activeDisplay and
                // nitroSprites null, so their users must allow null.
                try {
                    activeDisplay = new SpriteSet();
                    activeDisplay.loadSprite("nitro.ani", "nitro.png",
                            "nitro.dat");
                    activeDisplay.shift(activeDisplay.getOriginX() / 2,
                            activeDisplay.getOriginY() / 2);
                    int count = activeDisplay.getFrameCount();
                    nitroSprites = new AnimationPlayer[count];
                    for (int i = 0; i < count; i++) {
                        nitroSprites[i] = new AnimationPlayer(activeDisplay);
                        nitroSprites[i].setSequence(activeDisplay
                                .getFrame(i).getName());
                    }
                } catch (Throwable e) {
                    activeDisplay = null;
                    nitroSprites = null;
                }
                targetSlot = 0;
                // Screen layout derived from the dash strip height. For example, with a 240x320
                // screen and a height of 20: cursorRow 300, cursorCol 120, halfH 150, trackBottom
                // 320, centerY 170, panelRight 240 - 30 = 210.
                targetSlot = dashAnim.getHeight(16);
                panelWidth = IsoGameCanvas.screenWidth - 0;
                cursorRow = IsoGameCanvas.screenHeight - targetSlot;
                cursorCol = panelWidth >> 1;
                halfH = cursorRow >> 1;
                maxStage = targetSlot;
                trackBottom = maxStage + cursorRow;
                centerX = 0 + cursorCol;
                centerY = maxStage + halfH;
                panelRight = panelWidth
                        - (panelWidth >> 3);
                IsoGameCanvas.setProgressAndGc(90);
                break;
            case 17:
                Director.startLevel(m);
                restartLevel();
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

    final void reset() {
        // Restarts the current level in place, without going through the staged loader. clearRace
        // runs first so that setupPlayer and the others build fresh agents.
        IsoGameCanvas.clearMessage();
        cheatOne = false;
        actionPressed = false;
        focusMark = 0;
        energy = 0;
        clearRace();
        Director.units.reset();
        MenuScreen md = getCurrentUnit();
        setupPlayer(md);
        initFinish(md);
        setupRivals(md);
        if ((gameType == 2)
                || ((gameType == 3) && (getCurrentUnitType() == 11))) {
            buildRing(6);
        }
        IsoGameCanvas.setHudValues(41, 1000);
        progress = anchor;
        restartLevel();
        if (state == 1) {
            subState = 1;
        }
        cursorX = 41;
        cursorY = 1000;
    }

    public final void handleInput() {
        // In states 12 to 14, key 1 leaves the scene and key 2 moves to state 15. In game type 2,
        // state 12 ignores key 2.
        if ((state == 12) || (state == 13) || (state == 14)) {
            if (IsoGameCanvas.consumePressed(1)) {
                enterState(false);
                return;
            } else if (IsoGameCanvas.consumePressed(2)) {
                if ((gameType == 2) && (state == 12)) {
                } else {
                    state = 15;
                }
                return;
            }
        }
        // In state 9, key 1 dismisses the hint and records which hint was seen, then moves on to
        // state 10.
        if ((state == 9)
                && IsoGameCanvas.consumePressed(1)) {
            IsoGameCanvas.setHudValues(41, 1000);
            IsoGameCanvas.clearMessage();
            if (gameType == 1) {
                firstHintShown = true;
            } else if (getCurrentUnitType() != 2) {
                pendingC = true;
            } else {
                pendingB = true;
            }
            state = 10;
            return;
        }
        if (IsoGameCanvas.consumePressed(1)) {
            if (IsoGameCanvas.isDialogOpen()) {
                IsoGameCanvas
                        .setHudValues(41, 1000);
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
                // Camera speed is 5 pixels per 50 ms. For example, dt 100 gives 10 pixels. Because
                // of integer division, dt below 10 gives 0.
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
                if (IsoGameCanvas.isKeyActive(3))
                    board.steerLeft(dt);
                if (IsoGameCanvas.isKeyActive(4))
                    board.steerRight(dt);
                if (IsoGameCanvas.isKeyHeld(5))
                    board.accelerate(dt, true);
                // The boost sound plays only when the board accepted the boost.
                if (IsoGameCanvas.consumePressed(7)) {
                    if (board.useBoost())
                        IsoGameCanvas.playTrack(4, 2 | IsoGameCanvas.musicPeriod,
                                false);
                }
            }
        }
    }

    public final void onCheat(int number) {
        // Codes are matched exactly. Several of them toggle, so entering the same code twice
        // restores the earlier state.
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
     * The low nibble of flags2 is a 1-based lane index, so it must be between 1 and the table
     * length. Bit 0x80 chooses lanes over altLanes. The lane row must be non-empty, or i % len2
     * divides by zero.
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
                // The first len2 segments load sprites from pairs in the row. Later segments
                // follow segment 2*slot, which always has a lower index and so is already built.
                // For example, a row of length 6 gives: 3 follows 0, 4 follows 2, 5 follows 4.
                int len2 = array.length / 2;
                int slot = i % len2;
                if (i < len2) {
                    ringSegments[i].loadSprite(array[2 * slot],
                            array[2 * slot + 1], -1);
                } else {
                    ringSegments[i].follow(ringSegments[2 * slot],
                            -1);
                }
            }
        }
    }

    final void initFinish(MenuScreen md) {
        // There are three markers. Marker 0 is loaded from params[0] and params[1], and the others
        // follow it. In unit type 0, every marker collects.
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
                    finishMarkers[i].follow(finishMarkers[0],
                            0);
                }
                if (getCurrentUnitType() == 0)
                    finishMarkers[i].collectMode = true;
            }
            // Unit type 9 also queues event 40 at the first point of the path found from
            // paramCount.
            if (getCurrentUnitType() == 9) {
                int lastSlot = Director.findPath(getCurrentUnit().paramCount);
                queueEvent(true, 0, 40, Director.pointX(lastSlot, 0), Director.pointY(
                        lastSlot, 0), 0);
            }
        }
    }

    final void setupPlayer(MenuScreen md) {
        board = new Board();
        // Bit 0x80 of flags2 shifts the start index by 6. Game types 1 and 3 then overwrite it
        // from startSlots.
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
            // In game type 2, the first visit to an entry of cleared records leftX and charWidth
            // as the start and marks the entry. Later visits, and units with leftX -1, reuse the
            // stored indices. A leftX beyond cleared is used directly and is not recorded.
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
        // Only game types 1 to 3 load a sprite. Every type is still placed on the track at
        // md.cursor.
        if (loader != null)
            loader.loadSprite(idx1, idx2, idx3);
        placeOnTrack(board, md.cursor);
        prepareVehicle(board);
        switch (getCurrentUnitType()) {
            case 2:
                board.lapRace = true;
                board.lapCount = md.focus;
                break;
            case 0:
                board.collectMode = true;
                break;
            case 5:
            case 8:
                board.pursuitMode = true;
                break;
            case 6:
                board.chaseMode = true;
                break;
            case 10:
                board.lapRace = true;
                board.lapCount = 3;
                break;
            case 4:
                if (getCurrentUnit().lastAction == 2)
                    board.escortMode = true;
                break;
        }
    }

    final void setupRivals(MenuScreen md) {
        // The first pass marks entries of md.itemCosts that are not in Director.units with -1.
        // This changes md for every later call. The second pass skips those entries, so companions
        // has exactly count entries and none of them are null.
        int count = 0;
        for (int i = 0; i < md.scrollOffset; i++) {
            if (Director.units.indexOf(md.itemCosts[i]) == -1) {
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
                // Kind 2 builds agents of type 2; every other kind builds type 5.
                if (md.kind != 2) {
                    companions[idx] = new UnitAgent(5);
                } else {
                    companions[idx] = new UnitAgent(2);
                }
                companions[idx].loadSprite(md.items[i][0],
                        md.items[i][1], md.itemSubValues[i]);
                prepareVehicle(companions[idx]);
                placeOnTrack(companions[idx],
                        md.itemCosts[i]);
                switch (getCurrentUnitType()) {
                    case 1:
                    case 11:
                        companions[idx].assignOrder(-1, md.itemCosts[i], 0, false);
                        companions[idx].frameX(0);
                        companions[idx].showingBar = true;
                        companions[idx].maxProgress = md.screenId;
                        companions[idx].collectMode = true;
                        break;
                    case 0:
                        companions[idx].assignOrder(-1, md.itemCosts[i], 0, false);
                        companions[idx].frameX(1);
                        companions[idx].chaseMode = true;
                        break;
                    case 2:
                        companions[idx].assignOrder(-1, md.itemCosts[i], 0, false);
                        companions[idx].frameX(1);
                        companions[idx].lapRace = true;
                        companions[idx].lapCount = getCurrentUnit().focus;
                        break;
                    case 3:
                        companions[idx].assignOrder(-1, md.itemCosts[i], 0, false);
                        if (md.maxTextWidth == 2) {
                            companions[idx].frameX(0);
                        } else if (md.maxTextWidth == 1) {
                            companions[idx].frameX(1);
                        }
                        companions[idx].showingBar = true;
                        companions[idx].maxProgress = md.screenId;
                        break;
                    case 4:
                        companions[idx].assignOrder(-11, -1, 0, true);
                        companions[idx].frameX(3);
                        break;
                    case 5:
                        companions[idx].pursuitMode = true;
                        break;
                    case 6:
                        companions[idx].assignOrder(-1, md.itemCosts[i], 0, false);
                        companions[idx].frameX(1);
                        companions[idx].chaseMode = true;
                        break;
                }
                idx++;
            }
        }
    }

    final void rankRacers() {
        // Only lap races (unit type 2) are ranked. A rank is 1 plus the number of racers ahead. A
        // racer is ahead with more laps, or with equal laps and either a negative checkpoint, a
        // later checkpoint, or the same checkpoint and less distance left. Exact ties are not
        // counted, so two racers can share a rank. A racer with a negative checkpoint keeps its
        // old rank.
        if (getCurrentUnitType() == 2) {
            int ownJ = board.checkpoint;
            if (ownJ >= 0) {
                board.rank = 1;
                for (int i = 0; i < companions.length; i++) {
                    // For example, with equal laps, a rival at checkpoint 5 against the board at 3
                    // counts as ahead, so the board's rank becomes 2.
                    if (board.lapsDone < companions[i].lapsDone || (board.lapsDone == companions[i].lapsDone &&
                            (companions[i].checkpoint < 0 || (ownJ < companions[i].checkpoint ||
                                    (ownJ == companions[i].checkpoint && companions[i].distanceLeft < board.distanceLeft))))) {
                        board.rank++;
                    }
                }
            }
            for (int i = 0; i < companions.length; i++) {
                int otherJ = companions[i].checkpoint;
                if (otherJ >= 0) {
                    companions[i].rank = 1;
                    if (companions[i].lapsDone < board.lapsDone || (companions[i].lapsDone ==
                            board.lapsDone && (ownJ < 0 || otherJ < ownJ ||
                            (ownJ == otherJ && board.distanceLeft < companions[i].distanceLeft)))) {
                        companions[i].rank++;
                    }
                    for (int j = 0; j < companions.length; j++) {
                        if ((i != j)
                                && (companions[i].lapsDone < companions[j].lapsDone || (companions[i].lapsDone == companions[j].lapsDone &&
                                (companions[j].checkpoint < 0 || otherJ < companions[j].checkpoint ||
                                        (otherJ == companions[j].checkpoint && companions[j].distanceLeft < companions[i].distanceLeft))))) {
                            companions[i].rank++;
                        }
                    }
                }
            }
        }
    }

    final void clearRace() {
        // The finish markers and ring segments are nulled one by one, then dropped. The companions
        // array is only dropped.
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

    final void releaseFinishMarker() {
        if (finishMarkers != null) {
            for (int i = 0; i < finishMarkers.length; i++) {
                // Only the first marker that still has a target gets order -14.
                if (finishMarkers[i].hasTarget()) {
                    finishMarkers[i].assignOrder(-14, -1, 0, false);
                    break;
                }
            }
        }
    }

    /**
     * Cycles the camera through the pool, starting after the current target. It lands on null
     * after the last agent with a target, so the next call starts again from the beginning.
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

    public static void updateEffects() {
        int dt = IsoGameCanvas.getFrameDelta();
        for (int i = 0; i < 20; i++) {
            if (effectActive[i] != -1) {
                AnimationPlayer player = effects[i];
                player.advance(false);
                int posX = player.getDrawX();
                int posY = player.getDrawY();
                // Velocities are in pixels per second. For example, velX 100 with dt 50 moves the
                // effect 5 pixels. effectFrames holds the vertical velocity.
                int nextX = posX + (effectX[i] * dt / 1000);
                int nextY = posY + (effectFrames[i] * dt / 1000);
                // Mode 1 is in screen space: its vertical velocity changes every frame, and it
                // ends when the sequence ends or it leaves the screen. Mode 0 is in world space
                // and ends only when its sequence ends.
                if (effectMode[i] == 1) {
                    int nextFrame = effectFrames[i];
                    int velFrame = effectSpeed[effectActive[i]];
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

    public static boolean spawnEffect(String seqName, int x, int y, int velX, int velY, int maxFrames, int priority, int mode) {
        int slot = -1;
        // Takes the first free slot. Otherwise it replaces the first slot whose priority value is
        // greater than the new one, so lower values win. It returns false when all 20 slots hold
        // an equal or lower value.
        for (int i = 0; i < 20; i++) {
            if (effectActive[i] == -1) {
                slot = i;
                break;
            }
        }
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

    public static void drawEffects(Graphics g, String sequence) {
        for (int i = 0; i < 20; i++) {
            if ((effectActive[i] != -1)
                    && (effectNames[i].equals(sequence))) {
                // A mode 0 effect is moved to screen coordinates only while it is drawn, then
                // moved back. This keeps updateEffects working in world coordinates.
                if (effectMode[i] == 1) {
                    effects[i].drawFrame(g);
                } else if (effectMode[i] == 0) {
                    int px = effects[i].getDrawX();
                    int py = effects[i].getDrawY();
                    effects[i].setPosition(Director.toScreenX(px), Director.toScreenY(py));
                    effects[i].drawFrame(g);
                    effects[i].setPosition(px, py);
                }
            }
        }
    }

    private static void drawSpeedBar(int msgId, int flagTypeId) {
        int fType;
        // The sign of flagTypeId picks the side of the icon: 0 or more puts it on the left, with
        // the text shifted by the icon width; a negative value puts it on the right. The icon
        // frame is |flagTypeId| - 1. A value of 0, or no portrait sprites, shows a plain centered
        // message.
        if (flagTypeId < 0) {
            fType = -flagTypeId;
        } else {
            fType = flagTypeId;
        }
        // For example, panelWidth 240 gives a margin of 7 and a box width of 226.
        int panelX = panelWidth >> 5;
        int panelW = panelWidth - (panelX << 1);
        int labelY = maxStage + (cursorRow >> 4);
        int iconFrame = fType - 1;
        if ((MenuScreen.portraitSprites == null)
                || (flagTypeId == 0)) {
            IsoGameCanvas.showCenteredMessage(
                    IsoGameCanvas.getString(msgId), centerX, maxStage + (cursorRow >> 2),
                    panelRight, 2000);
        } else {
            int iconW = MenuScreen.portraitSprites.getFrameWidth(iconFrame) + 1;
            int barX = 0;
            if (flagTypeId >= 0) {
                barX = 0;
                IsoGameCanvas.showBoxMessage(IsoGameCanvas.getString(msgId),
                        panelX, labelY, panelW,
                        1, barX + iconW, 0, panelW - iconW, 2000);
                barX = 0;
            } else {
                barX = panelW - iconW;
                IsoGameCanvas.showBoxMessage(IsoGameCanvas.getString(msgId),
                        panelX, labelY, panelW,
                        1, 0, 0, panelW - iconW, 2000);
            }
            IsoGameCanvas.showMessageIcon(iconFrame, barX, 0);
        }
    }

    public final void enterState(boolean short_) {
        if (gameType == 1)
            progress = anchor;
        IsoGameCanvas.clearMessage();
        // The screen after leaving is 545, or 0 when short_ is set.
        IsoGameCanvas.nextScreenState = (short_ ? 0 : 545);
        clearSlotIds();
        boolean canChangeCar = (getCurrentUnitType() == 1)
                || (getCurrentUnitType() == 0);
        // Leaving from state 12 in unit types 0 or 1 sets dirtyFlag.
        if ((state == 12) && canChangeCar) {
            IsoGameCanvas.dirtyFlag = true;
        }
        IsoGameCanvas.instance.reset();
        IsoGameCanvas.changeState(5);
        IsoGameCanvas.playTrack(0, 1, true);
    }

    /**
     * Record points 0 and 1 of the first object of this type give the start position and the
     * facing direction. If no such object exists, it returns false and leaves the car where it
     * was.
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
            car.place(Director.toWorldX(iX), Director.toWorldY(iY),
                    direction[0], direction[1]);
        }
        return result;
    }

    final boolean respawnPlayer() {
        // Scans path -2 from its last point back to its first, and queues event 40 at the first
        // point that is not occupied. It returns false if every point is occupied.
        for (int i = Director.pointCount(-2) - 1; i >= 0; i--) {
            int newX = Director.pointX(-2, i);
            int newY = Director.pointY(-2, i);
            if (!Director.isOccupied(newX, newY, 15)) {
                pushEvent(40, newX, newY, 0, 0, 0);
                return true;
            }
        }
        return false;
    }

    public static boolean prevFlag(boolean nextLevelIfSailed) {
        boolean result = false;
        // Entries of type 3 in eventTable are flags. If no flag is found, eventIndex is left
        // unchanged. The boolean parameter lets the search wrap around to the other end.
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

    public static int countTargetsAhead() {
        int result = 0;
        // Counts type 0 entries whose column 2 equals flagType, from eventIndex up to but not
        // including the next flag.
        for (int i = eventIndex + 1; i < eventTable.length; i++) {
            if ((eventTable[i][0] == 0)
                    && (eventTable[i][2] == flagType)) {
                result++;
            } else if (eventTable[i][0] == 3)
                break;
        }
        return result;
    }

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

    public static int maxValueAhead() {
        int result = 0;
        // This returns the last value of 1 or more before the next flag, not the largest. It
        // returns 0 when there is none.
        for (int i = eventIndex + 1; i < eventTable.length; i++) {
            if ((eventTable[i][0] == 0)
                    && (eventTable[i][2] >= 1)) {
                result = eventTable[i][2];
            } else if (eventTable[i][0] == 3)
                break;
        }
        return result;
    }
}
