package com.ixtatec.game;

/**
 * Runs one stage: the hint and countdown, per-frame simulation, energy gain, the tutorial script,
 * and picking the result state and message. Most fields are static, so they are shared by all
 * instances and keep their values between stages.
 */
public final class BattleScene {
    protected static final int[][] moveTable;
    private static final int[][] introScript;
    private static SpriteSet[] effectSprites = new SpriteSet[20];
    private static int[] effectIds = new int[20];
    private static String[] effectTexts = new String[20];
    private static int[] effectX = new int[20];
    private static int[] effectY = new int[20];
    private static int[] effectStart = new int[20];
    private static int[] effectLength = new int[20];
    public static int screenWidth;
    public static int screenHeight;
    public static int screenTop;
    public static int messageX;
    public static int messageWidth;
    public static TrackData defaultTrack;
    public static int startTime;
    public static int endTime;
    public static int hudFlags;
    public static int stageFlags;
    public static int state;
    public static int subState;
    public static int scriptStep;
    public static boolean resultPending;
    public static int countdown;
    public static int mode;
    public static int playCount;
    public static int money;
    public static int energy;
    public static boolean raceHintShown;
    public static boolean chaseHintShown;
    public static boolean missionHintShown;
    public static int cursorX;
    public static int cursorY;
    public static int checkpoint;
    public static int savedCheckpoint;
    public static int lastTime;
    public static int recordTime;
    static boolean skillUsed;
    private boolean stopped;
    /**
     * -1 means there is no reference time yet. The energy code then only records the current time
     * on its first pass.
     */
    private int lastHitTime;
    private SpriteSet dashAnim;
    public TrackData track;
    public boolean forceWin;
    public boolean forceLose;
    public int viewIndex;
    public int savedEnergy;
    public UnitAgent[] companions;
    public UnitAgent[] helpers;
    public Vehicle cameraTarget;
    int offsetX;
    int offsetY;
    PlayerVehicle board;
    boolean bonusUnlocked;
    int frameCounter;
    int focusMark;
    int isometricAngle;
    int progress;

    /** Ends the current run with the given result state and shows the result message. */
    private void endRace(int nextState, int messageId) {
        if (nextState == 12) {
            int hudDelay;
            if (mode == 2) {
                hudDelay = 1000;
            } else {
                hudDelay = 70;
            }
            IsoGameCanvas.setHudValues(33, hudDelay);
            // Bonus stages (bit 0x80) never get the time bonus.
            if ((stageFlags & 0x80) == 0) {
                // time limits for the score bonus, chosen by the low bits of the stage flags
                int[] timeLimits = new int[5];
                timeLimits[0] = 120000;
                timeLimits[1] = 240000;
                timeLimits[2] = 480000;
                timeLimits[3] = 960000;
                timeLimits[4] = 1920000;
                // The low four bits of stageFlags must be 1 to 5, or the array access throws.
                // Example: stageFlags 0x03 gives index 2 and a limit of 480000.
                int limitIndex = (stageFlags & 0xf) - 1;
                int usedTime = IsoGameCanvas.getGameTime() - startTime;
                if (usedTime <= timeLimits[limitIndex]) {
                    // Finishing under the limit scales the time left by 9 minus the three ranks.
                    // Example: limit 120000, usedTime 100000 and ranks summing to 3 give 20000 * 6
                    // = 120000, so score rises by 1200. A rank sum above 9 makes the bonus
                    // negative, and finishing exactly on the limit adds 0.
                    int bonus = (timeLimits[limitIndex] - usedTime) * (9 - (IsoGameCanvas.gameLogic.settings.firstRank
                            + IsoGameCanvas.gameLogic.settings.secondRank + IsoGameCanvas.gameLogic.settings.thirdRank));
                    IsoGameCanvas.score += bonus / 100;
                }
            }
            MenuScreen stage = getCurrentUnit();
            // Per mode: 1 stores the checkpoint reached; 2 clears the stage, pays its reward and
            // caps energy at 75; 3 only clears the stage.
            if (mode != 1) {
                if (mode != 2) {
                    if (mode == 3) {
                        stage.cleared = true;
                    }
                } else {
                    stage.cleared = true;
                    money += stage.reward;
                    if (energy > 75) {
                        energy = 75;
                    }
                }
            } else {
                savedCheckpoint = checkpoint;
            }
            // Only 12, 13 and 14 change state. Any other value still sets endTime and shows the
            // message.
            state = nextState;
        } else if (nextState == 13 || nextState == 14) {
            IsoGameCanvas.setHudValues(33, 70);
            state = nextState;
        }
        endTime = IsoGameCanvas.getGameTime();
        // The message is placed a quarter of the screen height below screenTop, with a duration of
        // 7000.
        IsoGameCanvas.showResult(IsoGameCanvas.getString(messageId), messageX, screenTop + (screenHeight >> 2), messageWidth, 7000);
        boolean actorsStay;
        // Unit types 0 and 1 leave the actors as they are. All other types set status 1 and action
        // -15 on the helpers, and type 4 does the same to the companions.
        if (getCurrentUnitType() != 1 && getCurrentUnitType() != 0) {
            actorsStay = false;
        } else {
            actorsStay = true;
        }
        if (!actorsStay) {
            if (helpers != null) {
                for (int k = 0; k < helpers.length; k++) {
                    helpers[k].status = 1;
                    helpers[k].setAction(-15, -1, 0, false);
                }
            }
            if (getCurrentUnitType() == 4 && companions != null) {
                for (int k = 0; k < companions.length; k++) {
                    companions[k].status = 1;
                    companions[k].setAction(-15, -1, 0, false);
                }
            }
        }
    }

    private void restartStage() {
        // savedEnergy keeps the value from before this restart's adjustment.
        savedEnergy = energy;
        int newEnergy;
        // Mode 1 starts each attempt at 0 energy. Mode 2 with unit type 2 adds 15, which is not
        // capped here.
        if (mode != 1) {
            if (mode == 2 && getCurrentUnitType() == 2) {
                newEnergy = energy + 15;
                energy = newEnergy;
            }
        } else {
            newEnergy = 0;
            energy = newEnergy;
        }
        skillUsed = false;
        resetStageTimers();
        IsoGameCanvas.resetKeys();
        IsoGameCanvas.clearMessages();
        board.reset();
        if (companions != null) {
            for (int k = 0; k < companions.length; k++) {
                companions[k].reset();
            }
        }
        Director.focusCamera(board, true);
        state = 11;
        boolean bonusStage;
        if ((stageFlags & 0x80) != 0) {
            bonusStage = true;
        } else {
            bonusStage = false;
        }
        // the first chase stage starts with the tutorial
        if (mode == 2 && !bonusStage && playCount == 0) {
            Director.resetScript();
            state = 1;
            subState = 0;
            // The tutorial needs at least one companion, because companions[0] is read here.
            board.setFollowMode(companions[0], 2);
            scriptStep = 0;
        }
        int flags;
        // Bonus stages skip the tutorial and go to hint state 9 with countdown 4. Since the
        // countdown decrements before it is shown, 3, 2 and 1 appear and then the start text.
        if (bonusStage) {
            countdown = 4;
            state = 9;
            hudFlags = 8;
            hudFlags |= 2;
            Director.hud.refresh(true, true);
            if (getCurrentUnit().category != 2) {
                flags = hudFlags | 4;
                hudFlags = flags;
            }
        } else {
            // Outside the tutorial the hud is refreshed with 258 and then 4 before settling on 70.
            // The tutorial starts with no hud flags.
            if (state != 1) {
                hudFlags = 258;
                Director.hud.refresh(false, true);
                hudFlags = 4;
                Director.hud.refresh(true, true);
                flags = 70;
            } else {
                flags = 0;
            }
            hudFlags = flags;
        }
        IsoGameCanvas.resetTimers();
        resetClock();
        // Setting -1 makes the next energy pass take the current time as its start point without
        // granting energy.
        lastHitTime = -1;
        // Applies after every branch above, including the tutorial and bonus cases.
        hudFlags |= 0x30;
        Director.getInput().reset();
    }

    public final void update() {
        frameCounter = 0;
        // Timers stand still in the result states 12 to 14 and in hint state 9.
        if (state != 12 && state != 13 && state != 14 && state != 9) {
            IsoGameCanvas.updateTimers();
        }
        // World simulation runs only in state 11 and the result states, and pauses while a dialog
        // is open.
        if ((state == 11 || state == 12 || state == 13 || state == 14) && !IsoGameCanvas.isDialogOpen()) {
            int delta = IsoGameCanvas.getFrameDelta();
            Director.beginFrame();
            board.update(delta);
            applyTime(delta);
            syncBoard(board, delta);
            rankRacers();
            Vehicle target;
            if (this.cameraTarget != null) {
                target = this.cameraTarget;
            } else {
                target = board;
            }
            Director.focusCamera(target, false);
            if (dashAnim != null) {
                dashAnim.animate(false);
            }
            updateEffects();
        }
        // energy gain over time and from hits
        if ((mode == 1 || mode == 2) && !stopped) {
            int param = getCurrentParam();
            // Only params with bit 0x80 gain energy. Values 129 to 132 set the interval and the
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
                        // Any other param with bit 0x80 gets interval 0, so energy grows by 1 on
                        // every update.
                        default:
                            hitBonus = 0;
                            interval = 0;
                            opponentBonus = 0;
                            break;
                    }
                    // Gives at most one point per call however long the gap was: a gap of 12000
                    // with interval 5000 still adds only 1.
                    if (now - lastHitTime >= interval) {
                        energy++;
                        lastHitTime = now;
                    }
                    if (board.hitThisFrame) {
                        energy += hitBonus;
                    }
                    if (board.hitOpponent) {
                        energy += opponentBonus;
                    }
                    // Capped before the check below, so any total reaching 100 lands exactly on
                    // 100.
                    if (energy > 100) {
                        energy = 100;
                    }
                    // Fires once per attempt; restartStage clears skillUsed.
                    if (!skillUsed && energy == 100) {
                        IsoGameCanvas.playTrack(5, 1 | IsoGameCanvas.musicPeriod, false);
                        // The subtraction and addition cancel, so this sets progress to
                        // maxProgress.
                        progress = getCurrentUnit().maxProgress - progress + progress;
                        if (progress > getCurrentUnit().maxProgress) {
                            progress = getCurrentUnit().maxProgress;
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
        // Breaking out of stateLogic skips only the result checks. The tutorial, state 5 and
        // updateActors below still run in the same frame.
        stateLogic: {
            if (state != 9) {
                if (state != 10) {
                    if (state == 11) {
                        if (!IsoGameCanvas.isDialogOpen() && state == 11) {
                            // Mode 1, and the unit types not handled under modes 2 and 3, break
                            // out of the switch and reach the type checks after it. Any other mode
                            // decides no result here.
                            switch (mode) {
                                case 1:
                                    break;
                                case 2:
                                    {
                                        int type = getCurrentUnitType();
                                        if (type != 0) {
                                            if (type == 1) {
                                                if (companions != null) {
                                                    int count = companions.length;
                                                    boolean allDefeated = true;
                                                    boolean anyArrived = false;
                                                    for (int k = 0; k < count; k++) {
                                                        if (companions[k].arrived) {
                                                            anyArrived = true;
                                                        }
                                                        if (!companions[k].defeated) {
                                                            allDefeated = false;
                                                        }
                                                    }
                                                    int resultMessage;
                                                    int resultState;
                                                    // forceWin is tested first, so it decides the result
                                                    // when both force flags are set. Null companions
                                                    // decide nothing.
                                                    if (!allDefeated && !forceWin) {
                                                        if (!anyArrived && !forceLose) {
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
                                        // Reached for unit type 0 only.
                                        if (!board.arrived && !forceWin) {
                                            if (!board.defeated && !forceLose) {
                                                break stateLogic;
                                            }
                                            // saveCursor runs before endRace whenever the result
                                            // is 14.
                                            saveCursor();
                                            endRace(14, 82);
                                            break stateLogic;
                                        }
                                        // Energy is emptied before endRace, so the cap of 75 that
                                        // endRace applies in mode 2 sees 0.
                                        commitRecord(false);
                                        energy = 0;
                                        endRace(12, 83);
                                        break stateLogic;
                                    }
                                case 3:
                                    {
                                        int type = getCurrentUnitType();
                                        MenuScreen stage = getCurrentUnit();
                                        if (type == 11) {
                                            if (companions != null) {
                                                boolean allDefeated = true;
                                                int count = companions.length;
                                                boolean anyArrived = false;
                                                for (int k = 0; k < count; k++) {
                                                    if (companions[k].arrived) {
                                                        anyArrived = true;
                                                    }
                                                    if (!companions[k].defeated) {
                                                        allDefeated = false;
                                                    }
                                                }
                                                if (!allDefeated && !forceWin) {
                                                    if (anyArrived || forceLose) {
                                                        endRace(13, 51);
                                                    }
                                                } else {
                                                    int usedTime = IsoGameCanvas.getGameTime() - startTime;
                                                    lastTime = usedTime;
                                                    recordTime = stage.bestTime;
                                                    int resultMessage;
                                                    int resultState;
                                                    // A bestTime of 0 means no record yet. A lower time
                                                    // beats the record, while matching it counts as not
                                                    // beaten. recordTime keeps the old best before it is
                                                    // overwritten.
                                                    if (usedTime >= stage.bestTime && stage.bestTime != 0 && !forceWin) {
                                                        resultMessage = 51;
                                                        resultState = 13;
                                                    } else {
                                                        stage.bestTime = usedTime;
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
                                    if (type == 5) {
                                        int usedTime = IsoGameCanvas.getGameTime() - startTime;
                                        int resultState;
                                        int resultMessage;
                                        if (!board.goalReached && !forceWin) {
                                            // Losing needs the time to be strictly past lapLimit;
                                            // at exactly lapLimit the run goes on.
                                            if (usedTime <= getCurrentUnit().lapLimit && !forceLose) {
                                                break stateLogic;
                                            }
                                            // A high nibble of 2 picks result 14 and saves the
                                            // cursor first. Otherwise the result is 13 with
                                            // message 323.
                                            if (getCurrentHighNibble() == 2) {
                                                resultState = 14;
                                                resultMessage = 82;
                                                saveCursor();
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
                                        if (type == 3) {
                                            if (companions != null) {
                                                boolean allDefeated = true;
                                                for (int k = 0; k < companions.length; k++) {
                                                    if (!companions[k].defeated) {
                                                        allDefeated = false;
                                                        break;
                                                    }
                                                }
                                                if (allDefeated || forceWin) {
                                                    endRace(12, 84);
                                                }
                                                MenuScreen stage = getCurrentUnit();
                                                // goalType 2 loses when every companion has status
                                                // 1, and goalType 1 loses once time passes lapLimit.
                                                if (stage.goalType == 2) {
                                                    boolean allStopped = true;
                                                    for (int k = 0; k < companions.length; k++) {
                                                        if (companions[k].status != 1) {
                                                            allStopped = false;
                                                            break;
                                                        }
                                                    }
                                                    if (allStopped || forceLose) {
                                                        int resultMessage;
                                                        int resultState;
                                                        if (getCurrentHighNibble() == 2) {
                                                            saveCursor();
                                                            resultMessage = 82;
                                                            resultState = 14;
                                                        } else {
                                                            resultMessage = 81;
                                                            resultState = 13;
                                                        }
                                                        endRace(resultState, resultMessage);
                                                    }
                                                } else if (stage.goalType == 1
                                                        && (IsoGameCanvas.getGameTime() - startTime > getCurrentUnit().lapLimit || forceLose)) {
                                                    int resultState;
                                                    int resultMessage;
                                                    if (getCurrentHighNibble() == 2) {
                                                        resultState = 14;
                                                        saveCursor();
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
                                        if (type == 4) {
                                            MenuScreen stage = getCurrentUnit();
                                            int resultState;
                                            int resultMessage;
                                            // winRule 1 turns passing lapLimit into success, and
                                            // winRule 2 needs objectiveDone. Any other winRule
                                            // decides nothing.
                                            if (stage.winRule != 2) {
                                                if (stage.winRule != 1) {
                                                    break stateLogic;
                                                }
                                                if (IsoGameCanvas.getGameTime() - startTime > getCurrentUnit().lapLimit || forceWin) {
                                                    resultState = 12;
                                                    resultMessage = 84;
                                                } else {
                                                    if (!board.defeated && !forceLose) {
                                                        break stateLogic;
                                                    }
                                                    if (getCurrentHighNibble() != 2) {
                                                        resultState = 13;
                                                        resultMessage = 81;
                                                    } else {
                                                        resultState = 14;
                                                        saveCursor();
                                                        resultMessage = 82;
                                                    }
                                                }
                                            } else if (board.objectiveDone || forceWin) {
                                                resultState = 12;
                                                resultMessage = 84;
                                            } else {
                                                if (!board.defeated && !forceLose) {
                                                    break stateLogic;
                                                }
                                                if (getCurrentHighNibble() != 2) {
                                                    resultState = 13;
                                                    resultMessage = 81;
                                                } else {
                                                    resultState = 14;
                                                    saveCursor();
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
                                                // times after which the helpers are released one by one
                                                int[] releaseTimes = new int[3];
                                                releaseTimes[0] = 0;
                                                releaseTimes[1] = 30000;
                                                releaseTimes[2] = 60000;
                                                int count = releaseTimes.length;
                                                if (helpers.length < count) {
                                                    count = helpers.length;
                                                }
                                                // At most one helper is released per frame: the
                                                // first inactive one whose time has come. count is
                                                // cut to the helper count, and helpers must not be
                                                // null.
                                                for (int k = 0; k < count; k++) {
                                                    if (!helpers[k].isActive() && usedTime >= releaseTimes[k]) {
                                                        helpers[k].released = true;
                                                        break;
                                                    }
                                                }
                                                if (board.defeated || forceWin) {
                                                    MenuScreen stage = getCurrentUnit();
                                                    lastTime = usedTime;
                                                    recordTime = stage.bestTime;
                                                    // Unlike the other timed types, a longer time is
                                                    // better here: a time at or below a stored best
                                                    // gives 13.
                                                    if (usedTime <= stage.bestTime && stage.bestTime != 0 && !forceWin) {
                                                        endRace(13, 51);
                                                    } else {
                                                        endRace(12, 50);
                                                        stage.bestTime = usedTime;
                                                    }
                                                    break stateLogic;
                                                }
                                                if (!forceLose) {
                                                    break stateLogic;
                                                }
                                            } else {
                                                // This type is timed with board.elapsed rather than
                                                // game time.
                                                if (board.targetIndex == -1 || forceWin) {
                                                    MenuScreen stage = getCurrentUnit();
                                                    lastTime = board.elapsed;
                                                    recordTime = stage.bestTime;
                                                    if (board.elapsed >= stage.bestTime && stage.bestTime != 0 && !forceWin) {
                                                        endRace(13, 51);
                                                        break stateLogic;
                                                    }
                                                    endRace(12, 50);
                                                    stage.bestTime = board.elapsed;
                                                    break stateLogic;
                                                }
                                                if (!forceLose) {
                                                    break stateLogic;
                                                }
                                            }
                                        } else {
                                            if (board.goalReached || forceWin) {
                                                MenuScreen stage = getCurrentUnit();
                                                int usedTime = IsoGameCanvas.getGameTime() - startTime;
                                                lastTime = usedTime;
                                                recordTime = stage.bestTime;
                                                if (usedTime >= stage.bestTime && stage.bestTime != 0 && !forceWin) {
                                                    endRace(13, 51);
                                                    break stateLogic;
                                                }
                                                endRace(12, 50);
                                                stage.bestTime = usedTime;
                                                break stateLogic;
                                            }
                                            if (!forceLose) {
                                                break stateLogic;
                                            }
                                        }
                                        // Only forceLose reaches here, from types 8, 9 and 10.
                                        nextState = 13;
                                        messageId = 51;
                                    } else {
                                        if (!board.caught && !forceWin) {
                                            if (companions != null) {
                                                int k = 0;
                                                while (k < companions.length) {
                                                    // forceLose is only seen inside this loop, so with
                                                    // null or empty companions it has no effect in this
                                                    // type.
                                                    if (!companions[k].caught && !forceLose) {
                                                        k++;
                                                        continue;
                                                    }
                                                    if (getCurrentHighNibble() == 2) {
                                                        messageId = 81;
                                                        nextState = 14;
                                                        saveCursor();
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
                                } else if (board.targetIndex != -1 && !forceWin) {
                                    if (!forceLose) {
                                        if (!board.defeated) {
                                            break stateLogic;
                                        }
                                        nextState = 14;
                                        saveCursor();
                                        messageId = 82;
                                    } else {
                                        messageId = 81;
                                        nextState = 13;
                                    }
                                } else if (board.rank != 1 && !forceWin) {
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
                                finish();
                            }
                        } else {
                            // The result states keep the board moving; state 12 skips this for
                            // unit type 0.
                            board.simulate(IsoGameCanvas.getFrameDelta());
                        }
                    } else {
                        resultPending = false;
                        if (getCurrentUnitType() != 0) {
                            board.simulate(IsoGameCanvas.getFrameDelta());
                        }
                    }
                } else {
                    // start countdown
                    if (getCurrentUnitType() == 2) {
                        // Places the racers along the track from the stage's randomSeed on every
                        // countdown frame, then ranks them.
                        int seed = getCurrentUnit().randomSeed;
                        board.followTrack(seed);
                        for (int k = 0; k < companions.length; k++) {
                            companions[k].followTrack(seed);
                        }
                        rankRacers();
                    }
                    if (dashAnim != null) {
                        dashAnim.animate(false);
                    }
                    // One countdown step per message: the next step waits until the previous
                    // message, shown for 1000, is gone.
                    if (!IsoGameCanvas.isMessageVisible()) {
                        countdown--;
                        if (countdown >= 0) {
                            int type = getCurrentUnitType();
                            // Only types 2, 8, 9 and 10 show the numbers. Other types jump
                            // straight to the start text.
                            if (type != 2 && type != 8 && type != 9 && type != 10) {
                                countdown = 0;
                            }
                            int left = screenWidth >> 4;
                            int width = screenWidth - (left << 1);
                            int top = screenTop + (screenHeight >> 4);
                            String text;
                            if (countdown > 0) {
                                text = new StringBuffer().append("").append(countdown).toString();
                                IsoGameCanvas.playTrack(1, countdown + 1 | IsoGameCanvas.musicPeriod, false);
                            } else {
                                text = IsoGameCanvas.getString(324);
                                IsoGameCanvas.playTrack(2, 1 | IsoGameCanvas.musicPeriod, false);
                            }
                            IsoGameCanvas.showMessageAt(text, left, top, width, 1000);
                        } else {
                            // A countdown below 0 means the start text has already been shown.
                            state = 11;
                            resetClock();
                        }
                    }
                }
            } else {
                // hint screen before the start
                int type = getCurrentUnitType();
                // The hint stays up while the matching shown flag is false. Otherwise the stage
                // moves on to the countdown.
                if (mode == 1 && !raceHintShown || mode == 2 && type == 2 && !chaseHintShown
                        || mode == 2 && (type == 3 || type == 5 || type == 4 || type == 6) && !missionHintShown) {
                    if (!IsoGameCanvas.isMessageVisible()) {
                        IsoGameCanvas.setHudValues(33, 1000);
                        String hint = IsoGameCanvas.getString(306);
                        int textWidth = screenWidth - 10;
                        // Height of the wrapped hint is the line count times (lineHeight + 3),
                        // less the last gap. Example: 4 lines at lineHeight 12 give 57, which is
                        // then centred above hudY.
                        int textHeight = IsoGameCanvas.wrapText(hint, 5, 5 + textWidth).length * (IsoGameCanvas.lineHeight + 3) - 3;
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
            Director.beginFrame();
            switch (subState) {
                case 0:
                    subState = 2;
                    scriptStep = 0;
                    break;
                case 1:
                    if (!IsoGameCanvas.isMessageVisible()) {
                        // While restartStage's tutorial conditions still hold (mode 2, not a bonus
                        // stage, playCount 0), it puts state back to 1 and subState to 0. The
                        // lines below then set subState 2 directly, so the replay restarts the
                        // script without passing through case 0.
                        restartStage();
                        subState = 2;
                        scriptStep = 0;
                        board.resetState();
                        placeOnTrack(board, getCurrentUnit().startSlot);
                        board.reset();
                        board.setFollowMode(companions[0], 2);
                        if (companions != null) {
                            int k = 0;
                            IsoGameCanvas.startFade(1000);
                            for (; k < companions.length; k++) {
                                companions[k].resetState();
                                companions[k].arrived = false;
                                // rivalSlots needs at least one entry per companion.
                                placeOnTrack(companions[k], getCurrentUnit().rivalSlots[k]);
                            }
                        }
                    } else {
                        board.simulate(delta);
                    }
                    board.update(delta);
                    applyTime(delta);
                    syncBoard(board, delta);
                    Director.focusCamera(board, false);
                    break;
                case 2:
                case 5:
                case 7:
                    // Script rows wait until any message or fade has finished.
                    if (!IsoGameCanvas.isMessageVisible() && !IsoGameCanvas.isFading()) {
                        // Each introScript row is a command and an argument. Command 0 ends a
                        // section and moves subState on, and any other command goes to
                        // runScriptStep. scriptStep advances after every row, so the script must
                        // not run past its last row.
                        int command = introScript[scriptStep][0];
                        int argument = introScript[scriptStep][1];
                        if (command == 0) {
                            if (subState == 2) {
                                board.reset();
                                board.setTimer(0);
                                board.inputEnabled = false;
                                subState = 3;
                            }
                            if (subState == 7) {
                                if (helpers != null && helpers.length > 2) {
                                    helpers[1].setAction(-1, -1, 0, false);
                                    helpers[2].setAction(-1, -1, 0, false);
                                }
                                placeOnTrack(board, 89);
                                hudFlags = 258;
                                Director.hud.refresh(false, true);
                                hudFlags = 4;
                                Director.hud.refresh(true, true);
                                hudFlags = 70;
                                board.setFollowMode(companions[0], 0);
                                board.reset();
                                subState = 8;
                            }
                            // Checked after the subState 7 test on purpose. With fewer than three
                            // helpers, 5 moves straight to 7, and because 7 was already tested,
                            // this same command-0 row does not also run the subState 7 setup; the
                            // next command-0 row does.
                            if (subState == 5) {
                                subState = 7;
                                if (helpers != null && helpers.length > 2) {
                                    subState = 6;
                                    Director.playScript(52, 0);
                                    board.resetState();
                                    placeOnTrack(board, 12);
                                    helpers[1].setAction(-1, 13, 0, false);
                                    helpers[2].setAction(-1, 14, 0, false);
                                    companions[0].setAction(-1, -1, 0, false);
                                }
                            }
                        } else {
                            runScriptStep(command, argument);
                        }
                        scriptStep++;
                    }
                    board.animate();
                    if (helpers != null && helpers.length > 2) {
                        helpers[1].animate();
                        helpers[2].animate();
                    }
                    companions[0].animate();
                    updateEffects();
                    break;
                case 3:
                    board.update(delta);
                    applyTime(delta);
                    syncBoard(board, delta);
                    Director.focusCamera(board, false);
                    updateEffects();
                    // If the board arrives first, subState 4 runs the companion scene, or subState
                    // 5 when there are no companions. A companion arriving first replays the
                    // section through subState 1.
                    if (board.arrived) {
                        subState = 5;
                        if (companions != null && companions.length > 0) {
                            subState = 4;
                            Director.playScript(51, 0);
                            placeOnTrack(companions[0], 11);
                            companions[0].setAction(-1, 11, 0, false);
                            companions[0].setTimer(3600);
                        }
                        break;
                    }
                    if (companions != null) {
                        for (int k = 0; k < companions.length; k++) {
                            if (companions[k].arrived) {
                                runScriptStep(66, 2);
                                subState = 1;
                            }
                        }
                    }
                    break;
                case 4:
                    if (companions != null) {
                        board.simulate(delta);
                        // The companion's timer is pinned at 3600 every frame until it reports a
                        // hit.
                        companions[0].setTimer(3600);
                        companions[0].simulate(delta);
                        board.update(delta);
                        applyTime(delta);
                        updateEffects();
                        if (!companions[0].hitThisFrame) {
                            break;
                        }
                    }
                    IsoGameCanvas.startFade(1000);
                    subState = 5;
                    break;
                case 6:
                    {
                        board.inputEnabled = true;
                        companions[0].setTimer(0);
                        companions[0].inputEnabled = false;
                        board.update(delta);
                        applyTime(delta);
                        updateEffects();
                        // Both helpers' distance must be below 10 before the next section.
                        if (helpers[1].distance < 10 && helpers[2].distance < 10) {
                            IsoGameCanvas.startFade(1000);
                            subState = 7;
                        }
                        break;
                    }
                case 8:
                    // Leaves the tutorial for normal play with resultPending set.
                    if (Director.isScriptDone()) {
                        state = 11;
                        subState = 9;
                        resultPending = true;
                        board.arrived = false;
                    }
                    break;
                default:
                    state = 11;
                    board.arrived = false;
                    break;
            }
            // forceWin leaves the tutorial at once. The result is then picked by the state 11
            // checks on the next frame.
            if (forceWin) {
                state = 11;
            }
        }
        // Plays a script with the board synced at delta 0, then returns to state 11 once the
        // script is done.
        if (state == 5) {
            Director.beginFrame();
            syncBoard(board, 0);
            if (Director.isScriptDone()) {
                state = 11;
            }
        }
        // Runs on every frame, whatever the state.
        Director.updateActors(board, helpers, companions);
    }
}
