package com.ixtatec.game;

import java.util.Vector;

public final class BattleScene {
    protected static final int[][] eventTable;

    protected static final int[][] turnEvents;

    /**
     * There are 20 parallel effect slots, and an effectActive value of -1 marks a slot free.
     */
    private static AnimationPlayer[] effects = new AnimationPlayer[20];
    private static int[] effectActive = new int[20];
    private static String[] effectNames = new String[20];
    private static int[] effectMode = new int[20];
    private static int[] effectX = new int[20];
    private static int[] effectFrames = new int[20];
    private static int[] effectColors = new int[20];

    public static int panelWidth;
    public static int halfH;
    public static int maxStage;
    public static int centerX;
    public static int centerY;
    public static int panelRight;
    public static int targetSlot;
    public static int cursor;
    public static int lineStart;
    public static int lineEnd;
    public static SpriteSet activeDisplay;
    public static AnimationPlayer[] nitroSprites;
    public static int randomSeed;
    public static int flags2;
    public static int secondaryIndex;
    public static int gameType;
    public static int stage;
    public static int eventIndex;
    public static int flagType;
    public static int modeCount;
    public static int progress;
    public static MenuScreen[] stages;
    public static boolean firstHintShown;
    public static boolean secondHintShown;
    public static boolean thirdHintShown;
    public static int tick;
    public static int turnEventIndex;
    public static MenuScreen[] bonusStages;
    public static int initialValue;
    public static int currentValue;
    public static int bestTime;
    public static int trackBottom;
    public static Vector listeners;
    static boolean completed;
    static int selectedIndex;

    // 通用字段
    public SpriteSet dashAnim;
    public int anchor;
    public UnitAgent[] companions;

    int cursorX;
    int cursorY;
    Board board;
    int focusMark;
    int pickX;
    int pickY;
    int dropX;
    int dropY;

    /**
     * Counts type-2 turn slots in the current group only and stops at the next delimiter. Returns
     * 0 when the group has none.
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
     * Wraps to the table start, so a lone delimiter can select itself again. Returns false and
     * leaves turnEventIndex unchanged only when no row has type 3.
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
     * Wraps to the table end in the same way as selectNextTurnGroup.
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
     * Returns true when prevFlag(false) fails or no unvisited target is found before the next
     * delimiter. Whenever prevFlag(false) succeeds, nextFlag(false) is called after the scan.
     */
    public static boolean tryAdvanceStage() {
        boolean enterLate = false;
        if (prevFlag(false)) {
            int targetEnd = -1;

            for (int i = eventIndex + 1; i < eventTable.length; i++) {
                if (eventTable[i][0] == 0
                        && eventTable[i][2] == -1) {
                    if (!stages[eventTable[i][3]].visited) {
                        int gEnd = i - 1;
                        int gStart = -1;
                        // Walks back over the unbroken run of event rows with subtype 1 or 5 just
                        // before the target, so gStart ends on the earliest row of that run.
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
     * Finds the last visited type -1 target before the first unvisited one (row 0 when none
     * qualifies). It then takes the next row after the first delimiter at or after that target; if
     * none lies ahead it takes one behind it, and with no delimiter at all it uses row 0.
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
        int delimiterEnd = end + 1;
        // The swap range is the run of type-0 rows right after the delimiter; with no such run,
        // swapEnd stays equal to delimiterEnd.
        int swapStart = delimiterEnd;
        int swapEnd = delimiterEnd;
        for (int k = swapStart;
        k < eventTable.length
                && eventTable[k][0] == 0
                && eventTable[k][2] == 0; k++) {
            swapEnd = k;
        }
        // Steps through the swap range and wraps. With delimiterEnd 5 and swapEnd 8, currentValue
        // 6 gives 7, and currentValue 8 gives 5.
        if (currentValue + 1 <= delimiterEnd
                || currentValue + 1 > swapEnd) {
            return delimiterEnd;
        }
        return currentValue + 1;
    }

    /**
     * An index of -1 starts at eventIndex and takes the first target, and an index of n skips n
     * targets. When dimmed is true, the lead-in lookback is skipped and the target row itself is
     * returned.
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
                        // While stage is inside the lead-in run, this advances one row at a time;
                        // otherwise it restarts at the run's first row.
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
     * slotIndex is 1-based, so 0 or a negative value never matches. Only rows up to the next
     * delimiter after turnEventIndex are counted.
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

    public static void resetUnitFlags() {
        for (int i = 0; i < MenuScreen.cleared.length; i++) {
            MenuScreen.cleared[i] = true;
        }
    }

    /**
     * Only the ids are reset, so the existing AnimationPlayer objects are reused.
     */
    public static void clearSlotIds() {
        for (int i = 0; i < 20; i++) {
            effectActive[i] = -1;
        }
    }

    public static void initSlots(SpriteSet spriteSet) {
        for (int i = 0; i < 20; i++) {
            effects[i] = new AnimationPlayer(spriteSet);
            effectActive[i] = -1;
        }
    }

    /**
     * The group runs from findGroupStart(1) to the last subtype-4 event row after the target.
     * Returns -1 when stage is the table's last row or the group end.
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
        if (stage != eventTable.length - 1 && stage != finalGroupEnd) {
            if (stage >= gStart && stage < finalGroupEnd) {
                return stage + 1;
            }

            // Once every flagType target is visited, this returns to the group start; otherwise it
            // jumps to the group of the first unvisited target.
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
     * Returns -1 when the group has no type-0 entries. Integer division truncates, so 2 of 3 gives
     * 66.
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
     * eventIndex is restored because selectFlagOfType moves it. Unlike the other scans, this one
     * does not stop at a delimiter row.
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
     * Every stage and bonus stage referenced by either table is marked visited. modeCount ends as
     * column 2 of the last delimiter row.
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
     * The vector is created on first use, and a duplicate actor is ignored.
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
     * Returns false when no listener was ever added.
     */
    public static boolean removeListener(Vehicle actor) {
        return listeners != null && listeners.removeElement(actor);
    }

    public static int getEventLowNibble() {
        if (eventTable[stage][0] == 2) {
            return eventTable[stage][3] & 0x0f;
        } else {
            return -1;
        }
    }

    /**
     * Column 3 packs two 4-bit values: 0x2A gives a low nibble of 10 and a high nibble of 2. Rows
     * that are not type 2 give -1.
     */
    public static int getEventHighNibble() {
        if (eventTable[stage][0] == 2) {
            return (eventTable[stage][3] & 0xf0) >> 4;
        } else {
            return -1;
        }
    }

    public static int getEventType1() {
        if (eventTable[stage][0] == 2) {
            return eventTable[stage][1];
        } else {
            return -1;
        }
    }

    public static int getEventType2() {
        if (eventTable[stage][0] == 2) {
            return eventTable[stage][2];
        } else {
            return -1;
        }
    }

    /**
     * Checking for the last row first keeps stage + 1 inside the table.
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
     * Walks back over the unbroken run of subtype-3 event rows before the target and returns the
     * target itself when there is none. When findEventOfType returns -1, the result is also -1.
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
            return (100 * visited) / total;
        }
        return -1;
    }

    /**
     * gameType selects the cursor and table: 1 uses initialValue in eventTable, 2 uses stage in
     * eventTable, 3 uses tick in turnEvents. An index out of range or any other gameType gives -1.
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

    public static void enterScene(int arg1, int arg2) {
        drawSpeedBar(arg1, arg2);
        IsoGameCanvas.setDialogOpen(true);
        IsoGameCanvas.setHudValues(33, 1000);
        IsoGameCanvas.setRunning(false);
    }

    /**
     * Indexing is only reached after getCurrentEventType has bounds-checked the same cursor.
     */
    public static int getCurrentParam() {
        return gameType == 1   && getCurrentEventType() == 0 ?
                eventTable[initialValue][1]
                : gameType == 2  && getCurrentEventType() == 0 ?
                eventTable[stage][1]
                : gameType == 3  && getCurrentEventType() == 0 ?
                turnEvents[tick][1] : -1;
    }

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

    public static int getCurrentDelay() {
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

    public static int getCurrentLowNibble() {
        int[][] fullIndex = gameType == 1 ?
                eventTable : eventTable;
        int index = gameType == 1 ?
                initialValue : stage;
        return fullIndex[index][5] & 0x0f;
    }

    public static int getCurrentHighNibble() {
        int[][] fullIndex = gameType == 1 ?
                eventTable : eventTable;
        int index = gameType == 1 ?
                initialValue : stage;
        return (fullIndex[index][5] & 0xf0) >> 4;
    }

    /**
     * Drops static sprite references before System.gc, which only requests a collection. Always
     * returns true.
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
        Director.clear();
        clearRace();
        IsoGameCanvas.clearSlots();
        System.gc();
        return true;
    }

    /**
     * eventIndex is saved and restored around selectFlagOfType so callers keep their current
     * group.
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
     * For code 3, game time 0 to 166 within each 333-tick cycle gives 0 and the rest gives 2; for
     * example, time 100 gives 0 and 200 gives 2. Other codes pass through unchanged.
     */
    private static int pickRandomCode(int a) {
        if (a == 3) {
            return (IsoGameCanvas.getGameTime() % 333) * 2 < 333
                    ? 0 : 2;
        }
        return a;
    }

    /**
     * getCurrentUnit is non-null whenever the event type is 0, because it tests the same
     * conditions.
     */
    public static int getCurrentUnitType() {
        return getCurrentEventType() == 0 ?
                getCurrentUnit().kind : -1;
    }

    // 首字符为数量，其后每个字符为一个值，大于 32767 的按 32767 - 值 还原
    public static int[] readIntArray(int offset, String data) {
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
     * Chains through the no-arg constructor first. The cursor defaults match getDefaultCursorX and
     * getDefaultCursorY. selectedIndex is static, so this resets it for every instance.
     */
    BattleScene(int type, int param) {
        this();
        cursorX = 41;
        cursorY = 1000;
        selectedIndex = -1;
        gameType = type;
        flags2 = param;
        new Director();
    }

    BattleScene(boolean flag) {}

    public static void setTurnType(int type) {
        flagType = type;
    }

    private void syncProgress() {
        progress = anchor;
    }

    BattleScene() {
        this(false);
        pickX = -1;
        pickY = -1;
        dropX = -1;
        dropY = -1;
    }

    public final void captureHud() {
        cursorX = IsoGameCanvas.hudX;
        cursorY = IsoGameCanvas.hudY;
    }

    /**
     * Writes back the values saved by captureHud, then refreshes the canvas.
     */
    public final void restoreHud() {
        IsoGameCanvas.setHudValues(cursorX, cursorY);
        IsoGameCanvas.refresh();
    }

    public static void raiseModeCount() {
        modeCount += 1000;
    }

    public static int getStageEventValue1() {
        return eventTable[eventIndex][1];
    }

    public static int getStageEventValue2() {
        return eventTable[eventIndex][2];
    }

    public static int getTurnEventValue1() {
        return turnEvents[turnEventIndex][1];
    }

    public static int getDefaultCursorX() {
        return 41;
    }

    public static int getFirstHighNibble() {
        return getCurrentHighNibble();
    }

    public static int getDefaultCursorY() {
        return 1000;
    }

    public static void captureSeed() {
        randomSeed = IsoGameCanvas.getGameTime();
    }

    /**
     * eventIndex is restored even though both selectFlagOfType and tryAdvanceStage may move it.
     */
    public static boolean canAdvanceAfterTurn() {
        int saved = eventIndex;
        selectFlagOfType(getTurnEventValue1());
        boolean CanAdvance = tryAdvanceStage();
        eventIndex = saved;
        return CanAdvance;
    }
}
