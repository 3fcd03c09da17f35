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
        int track = (Integer) phone.callStatic("Director", "findEntryInCurrent", 100);
        int nodes = (Integer) phone.callStatic("Director", "getKindInCurrent", track);
        for (int lap = 0; lap < 3; lap++) {
            for (int node = 0; node < nodes; node++) {
                int x = (Integer) phone.callStatic("Director", "cellCenterXScaled", track, node);
                int y = (Integer) phone.callStatic("Director", "cellCenterYScaled", track, node);
                phone.call(board, "place", x, y, 0, -256);
                Thread.sleep(150);
            }
        }
        phone.waitFor("BattleScene", "state", 12);
        assertEquals(1, phone.get(board, "rank"));
        assertEquals(-1, phone.get(board, "checkpoint"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(28);
    }
}
