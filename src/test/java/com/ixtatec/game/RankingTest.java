package com.ixtatec.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RankingTest {
    /** The name prompt after the sound prompt: a name typed on the digit keys enters the rankings. */
    @Test(timeout = 120000)
    public void rankingEnteredWithAName() throws Exception {
        Phone phone = Phone.start();
        phone.toNamePrompt();
        phone.press(Phone.SELECT);
        phone.waitForScreen(45);
        phone.press('2');
        phone.press('2');
        phone.press('6');
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(44);
        Object rankings = phone.get("GameConfig", "rankings");
        assertEquals(1, phone.get(rankings, "count"));
        assertEquals("BM", ((String[]) phone.get(rankings, "names"))[0]);
        assertEquals("BM", phone.get("GameConfig", "playerName"));
    }
}
