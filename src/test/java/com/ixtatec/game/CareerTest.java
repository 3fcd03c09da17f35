package com.ixtatec.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
    /**
     * The career's first group by keys: the news, the race's tutorial driven through (the run to
     * the finish line, the companion's scene, the closing texts), the race, its reward and the
     * news after it; the next career race then starts without the tutorial.
     */
    @Test(timeout = 180000)
    public void careerTutorialThenRaces() throws Exception {
        Phone phone = toTutorial();
        Object board = phone.get(phone.get("IsoGameCanvas", "gameLogic"), "board");
        Object topSpeed = phone.get(board, "baseSpeed");
        boolean companionScene = false;
        long end = System.currentTimeMillis() + 60000;
        while (((Integer) phone.get("BattleScene", "state")).intValue() == 1) {
            assertTrue("the tutorial ends", System.currentTimeMillis() < end);
            int subState = ((Integer) phone.get("BattleScene", "subState")).intValue();
            companionScene |= subState == 4;
            if ((Boolean) phone.get("IsoGameCanvas", "dialogOpen")) {
                phone.press(Phone.SOFT_RIGHT);
            } else if (subState == 3) {
                phone.hold(Phone.UP, 300);
            } else {
                Thread.sleep(50);
            }
        }
        assertTrue(companionScene);
        assertEquals(11, phone.get("BattleScene", "state"));
        assertEquals(1, phone.get("BattleScene", "playCount"));
        assertEquals(topSpeed, phone.get(board, "baseSpeed"));

        phone.passCheckpoints(board, 3);
        phone.waitFor("BattleScene", "state", 12);
        for (int i = 0; i < 20; i++) {
            assertTrue((Integer) phone.get(board, "speed") >= 0);
            Thread.sleep(50);
        }
        Object[] stages = (Object[]) phone.get("BattleScene", "stages");
        assertTrue((Boolean) phone.get(stages[6], "visited"));
        assertEquals(250, phone.get("BattleScene", "modeCount"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(26);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(19);
        assertEquals(7, phone.get("BattleScene", "stage"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(18);
        phone.press(Phone.SELECT);
        phone.waitFor("IsoGameCanvas", "state", 4);
        assertEquals(1, phone.get("BattleScene", "stage"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("IsoGameCanvas", "state", 0);
        Thread.sleep(500);
        assertEquals(11, phone.get("BattleScene", "state"));
    }

    /**
     * The tutorial lost: a companion arrives first and #66 stays up until the companions' paths
     * have ended. After #66 the replay's companions drive their path again, and the player's car,
     * which follows the first of them, moves with up held; the tutorial is then won into the race.
     */
    @Test(timeout = 180000)
    public void careerTutorialReplayAfterLoss() throws Exception {
        Phone phone = toTutorial();
        readTextsUntil(phone, 1);
        Object scene = phone.get("IsoGameCanvas", "gameLogic");
        Object[] companions = (Object[]) phone.get(scene, "companions");
        while (((Integer) phone.get(companions[0], "finished2")).intValue() != 1) {
            Thread.sleep(50);
        }
        phone.press(Phone.SOFT_RIGHT);
        readTextsUntil(phone, 3);
        Object board = phone.get(scene, "board");
        int companionY = (Integer) phone.call(companions[0], "midY");
        int boardY = (Integer) phone.call(board, "midY");
        phone.hold(Phone.UP, 1500);
        assertTrue((Integer) phone.call(companions[0], "midY") != companionY);
        assertTrue((Integer) phone.call(board, "midY") != boardY);
        while (((Integer) phone.get("BattleScene", "state")).intValue() == 1) {
            if ((Boolean) phone.get("IsoGameCanvas", "dialogOpen")) {
                phone.press(Phone.SOFT_RIGHT);
            } else {
                phone.hold(Phone.UP, 300);
            }
        }
        assertEquals(11, phone.get("BattleScene", "state"));
    }

    /** Dismisses each text of the tutorial as it shows, until its subState is reached. */
    private static void readTextsUntil(Phone phone, int subState) throws Exception {
        while (((Integer) phone.get("BattleScene", "subState")).intValue() != subState) {
            if ((Boolean) phone.get("IsoGameCanvas", "dialogOpen")) {
                phone.press(Phone.SOFT_RIGHT);
            }
            Thread.sleep(50);
        }
    }

    /** A first run up to the career's first race, its tutorial begun (BattleScene state 1). */
    private static Phone toTutorial() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitForScreen(19);
        assertEquals(5, phone.get("BattleScene", "stage"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("IsoGameCanvas", "state", 4);
        assertEquals(6, phone.get("BattleScene", "stage"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("BattleScene", "state", 1);
        return phone;
    }
}
