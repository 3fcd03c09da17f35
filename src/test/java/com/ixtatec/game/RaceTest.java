package com.ixtatec.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RaceTest {
    /**
     * A quick race from the main menu: the player's car passes every checkpoint of track 100
     * three times, wins and comes back to the quick race's result screen.
     */
    @Test(timeout = 120000)
    public void quickRaceDrivenToItsFinish() throws Exception {
        Phone phone = Phone.start();
        phone.toQuickRace();
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("BattleScene", "state", 11);
        Object board = phone.get(phone.get("IsoGameCanvas", "gameLogic"), "board");
        phone.passCheckpoints(board, 3);
        phone.waitFor("BattleScene", "state", 12);
        assertEquals(1, phone.get(board, "rank"));
        assertEquals(-1, phone.get(board, "checkpoint"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(28);
    }
}
