package com.ixtatec.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
    /**
     * The career's first group: the news before the race, the race itself (cheat 9464 leaves its
     * tutorial at once and wins it), the reward, the news after it, and the career menu.
     */
    @Test(timeout = 120000)
    public void careerEventAdvances() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitForScreen(19);
        assertEquals(2, phone.get("BattleScene", "stage"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("IsoGameCanvas", "state", 4);
        assertEquals(3, phone.get("BattleScene", "stage"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("IsoGameCanvas", "state", 0);
        phone.cheat(9464);
        phone.waitFor("BattleScene", "state", 11);
        if ((Boolean) phone.get("IsoGameCanvas", "dialogOpen")) {
            phone.press(Phone.SOFT_RIGHT);
        }
        phone.waitFor("BattleScene", "state", 12);
        Object[] stages = (Object[]) phone.get("BattleScene", "stages");
        assertTrue((Boolean) phone.get(stages[6], "visited"));
        assertEquals(250, phone.get("BattleScene", "modeCount"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(26);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(19);
        assertEquals(4, phone.get("BattleScene", "stage"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(18);
    }
}
