/*
 * Drives the game through the Phone harness to check board unlocking. It presets the career as if
 * its first group were won, then races the next group's plain stage from screen 18 to the finish.
 * It returns through the result screens to the shop's board screen 36, where board 2 is taken and
 * board 3 is not.
 */
package com.ixtatec.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest {
    /**
     * Past the career's first group, the next group's plain race is the stage that unlocks board
     * 2: once it has run, the shop's board screen (36) takes board 2, and still refuses board 3.
     */
    @Test(timeout = 120000)
    public void boardUnlockedByItsStageIsChosen() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        Object[] stages = (Object[]) phone.get("BattleScene", "stages");
        // Stage 6 visited and playCount 1 match the state the career test reaches after its first
        // group.
        phone.set(stages[6], "visited", true);
        phone.setStatic("BattleScene", "stage", 6);
        phone.setStatic("BattleScene", "playCount", 1);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitForScreen(18);
        phone.press(Phone.RIGHT);
        phone.press(Phone.SELECT);
        phone.waitFor("IsoGameCanvas", "state", 4);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("BattleScene", "state", 11);
        phone.driveStraightOn();
        // State 12 is the finished race, as in the other tests.
        assertEquals(12, phone.get("BattleScene", "state"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(27);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(18);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitForScreen(35);
        phone.press(Phone.SELECT);
        phone.waitForScreen(36);
        // Two steps right from the first entry reach board 2.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.SELECT);
        assertEquals(2, phone.get("BattleScene", "lastIndex2"));
        // One more step reaches board 3, whose refusal leaves lastIndex2 at 2.
        phone.press(Phone.RIGHT);
        phone.press(Phone.SELECT);
        assertEquals(2, phone.get("BattleScene", "lastIndex2"));
        assertTrue(((boolean[]) phone.get("MenuScreen", "cleared"))[2]);
    }
}
