package com.ixtatec.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TrialTest {
    /**
     * Past the trial's points, after a won stage, a menu screen is refused: the purchase is
     * tried instead, answers unpaid, and every later screen is refused the same way.
     */
    @Test(timeout = 120000)
    public void trialLimitRefusesTheMenus() throws Exception {
        Phone phone = Phone.start();
        phone.toNamePrompt();
        phone.press(Phone.SELECT);
        phone.waitForScreen(45);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(44);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(43);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(0);
        phone.setStatic("IsoGameCanvas", "score", 1001);
        phone.setStatic("IsoGameCanvas", "dirtyFlag", true);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitForScreen(61);
        assertFalse((Boolean) phone.get("GameConfig", "storedFlag"));
        phone.press(Phone.SOFT_RIGHT);
        Thread.sleep(300);
        assertEquals(61, phone.screen());
    }
}
