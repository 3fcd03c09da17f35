package com.ixtatec.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
    /** The phone hides the game in a race: the pause menu opens, and its first entry resumes the race. */
    @Test(timeout = 120000)
    public void raceHiddenPausesAndResumes() throws Exception {
        Phone phone = Phone.start();
        phone.toQuickRace();
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("BattleScene", "state", 11);
        Object canvas = phone.get("IsoGameCanvas", "instance");
        phone.call(canvas, "hideNotify");
        phone.waitForScreen(4);
        assertEquals(false, phone.get("IsoGameCanvas", "running"));
        phone.call(canvas, "showNotify");
        phone.press(Phone.SELECT);
        phone.waitFor("IsoGameCanvas", "state", 0);
        assertEquals(true, phone.get("IsoGameCanvas", "running"));
        assertEquals(11, phone.get("BattleScene", "state"));
    }
}
