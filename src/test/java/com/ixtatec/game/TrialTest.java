package com.ixtatec.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialTest {
    /**
     * With a name entered, the trial is on. In the career, past its first race and tutorial, the
     * stage of unit type 0 is driven to its finish line; its points pass the trial's limit, so
     * leaving the result tries the purchase instead of the next menu. It answers unpaid, and
     * every later screen is refused the same way.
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
        phone.setStatic("BattleScene", "stage", 1);
        phone.setStatic("BattleScene", "playCount", 1);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitForScreen(18);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitFor("BattleScene", "state", 11);
        assertEquals(0, phone.callStatic("BattleScene", "getCurrentUnitType"));
        phone.driveStraightOn();
        assertEquals(12, phone.get("BattleScene", "state"));
        assertTrue((Integer) phone.get("IsoGameCanvas", "score") > (Integer) phone.get("GameConfig", "trialLimit"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(61);
        assertFalse((Boolean) phone.get("GameConfig", "storedFlag"));
        phone.press(Phone.SOFT_RIGHT);
        Thread.sleep(300);
        assertEquals(61, phone.screen());
    }
}
