package com.ixtatec.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SaveTest {
    /**
     * Choosing another language in the settings saves the career, with the tutorials played, to
     * the record store; the next start reads it back, asks no language and goes to the splash
     * screens.
     */
    @Test(timeout = 120000)
    public void careerSavedAndReadBack() throws Exception {
        File home = File.createTempFile("phone", "");
        assertTrue(home.delete() && home.mkdir());
        System.setProperty("user.home", home.getPath());
        Phone first = Phone.start("file");
        first.toMainMenu();
        Object[] stages = (Object[]) first.get("BattleScene", "stages");
        first.set(stages[6], "visited", true);
        first.setStatic("BattleScene", "modeCount", 777);
        first.setStatic("BattleScene", "playCount", 1);
        first.press(Phone.DOWN);
        first.press(Phone.DOWN);
        first.press(Phone.DOWN);
        first.press(Phone.SELECT);
        first.waitForScreen(2);
        first.press(Phone.SELECT);
        first.waitForScreen(11);
        // A press shorter than a slow frame can be missed: press until the focus is on DE.
        Object chooser = first.get("IsoGameCanvas", "currentScene");
        while (((Integer) first.get(chooser, "focus")).intValue() != 1) {
            first.press(Phone.DOWN);
        }
        first.press(Phone.SELECT);
        first.waitForScreen(2);

        Phone second = Phone.start("file");
        second.waitFor("IsoGameCanvas", "state", 7);
        assertEquals("DE", second.get("IsoGameCanvas", "language"));
        Object[] loaded = (Object[]) second.get("BattleScene", "stages");
        assertTrue((Boolean) second.get(loaded[6], "visited"));
        assertEquals(777, second.get("BattleScene", "modeCount"));
        assertEquals(1, second.get("BattleScene", "playCount"));
    }
}
