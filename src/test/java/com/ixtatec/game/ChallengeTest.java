package com.ixtatec.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The challenges (main menu entry 86, screen 22), one of each kind, played to their results. */
public class ChallengeTest {
    /** To the challenges menu, once the career's stages given are won, which unlocks its entries. */
    private static Phone toChallenges(int... wonStages) throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        Object[] stages = (Object[]) phone.get("BattleScene", "stages");
        for (int stage : wonStages) {
            phone.set(stages[stage], "visited", true);
        }
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitForScreen(22);
        return phone;
    }

    /** Past the hint and the countdown: the challenge's board, once the race runs. */
    private static Object start(Phone phone) throws Exception {
        phone.waitFor("BattleScene", "state", 9);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("BattleScene", "state", 11);
        return phone.get(phone.get("IsoGameCanvas", "gameLogic"), "board");
    }

    /** Its result is the challenge's first record, shown on the challenge result screen. */
    private static void won(Phone phone, int bonusStage) throws Exception {
        phone.waitFor("BattleScene", "state", 12);
        Object[] bonusStages = (Object[]) phone.get("BattleScene", "bonusStages");
        assertTrue((Integer) phone.get(bonusStages[bonusStage], "menuLength") > 0);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(32);
    }

    /** Kind 0 (action 532): the rival that stops ahead is rammed until it is wrecked. */
    @Test(timeout = 120000)
    public void rivalRammedToAWreck() throws Exception {
        Phone phone = toChallenges(6);
        phone.press(Phone.SELECT);
        Object board = start(phone);
        Object rival = ((Object[]) phone.get(phone.get("IsoGameCanvas", "gameLogic"), "companions"))[0];
        while (((Integer) phone.get("BattleScene", "state")).intValue() == 11) {
            phone.steerAt(board, rival);
        }
        assertEquals(6, phone.get(rival, "progress"));
        won(phone, 0);
    }

    /** Kind 1 (action 533): the waypoints are passed in order. */
    @Test(timeout = 120000)
    public void waypointsPassedInOrder() throws Exception {
        Phone phone = toChallenges(6);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        Object board = start(phone);
        phone.driveStraightOn();
        assertTrue((Boolean) phone.get(board, "waypointsDone"));
        won(phone, 12);
    }

    /** Kind 1 restarted from the pause menu (screen 4, then 17): the race is built again with its ring. */
    @Test(timeout = 120000)
    public void waypointsRestartedWithTheirRing() throws Exception {
        Phone phone = toChallenges(6);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        start(phone);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(4);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitForScreen(17);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("BattleScene", "state", 10);
        assertEquals(6, ((Object[]) phone.get(phone.get("IsoGameCanvas", "gameLogic"), "ringSegments")).length);
    }

    /** Kind 2 (action 534, picked from screen 23's list): three laps against the clock. */
    @Test(timeout = 120000)
    public void lapsAgainstTheClock() throws Exception {
        Phone phone = toChallenges(6);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitForScreen(23);
        phone.press(Phone.SELECT);
        phone.passCheckpoints(start(phone), 3);
        won(phone, 28);
    }

    /**
     * Kind 3 (action 535, screen 24, open once the group's last target stage is won): the police
     * chase the car, driven at them, until it is wrecked; the time held out is the record.
     */
    @Test(timeout = 120000)
    public void policeChaseToAWreck() throws Exception {
        Phone phone = toChallenges(7);
        phone.press(Phone.SELECT);
        phone.waitForScreen(24);
        phone.press(Phone.SELECT);
        Object board = start(phone);
        Object police = ((Object[]) phone.get(phone.get("IsoGameCanvas", "gameLogic"), "finishMarkers"))[0];
        while (((Integer) phone.get("BattleScene", "state")).intValue() == 11) {
            phone.steerAt(board, police);
        }
        assertTrue((Boolean) phone.get(board, "retired"));
        won(phone, 13);
    }
}
