package com.ixtatec.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SaveTest {
    /**
     * The career is saved to the record store and read back by the next start, which then asks
     * no language and goes to the splash screens.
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
        first.call(first.get("IsoGameCanvas", "instance"), "saveGame");

        Phone second = Phone.start("file");
        second.waitFor("IsoGameCanvas", "state", 7);
        assertEquals("EN", second.get("IsoGameCanvas", "language"));
        Object[] loaded = (Object[]) second.get("BattleScene", "stages");
        assertTrue((Boolean) second.get(loaded[6], "visited"));
        assertEquals(777, second.get("BattleScene", "modeCount"));
    }
}
