/*
 * Drives the game by key presses from the main menu into the career's paint shop, picks the next
 * colour with RIGHT, buys it and checks the result in static fields. Each step waits for the
 * screen id it expects before the next press.
 */
package com.ixtatec.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {
    /** The career's paint shop: a colour picked with the arrows is bought and becomes the board's. */
    @Test(timeout = 120000)
    public void boardPaintedInTheShop() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        // Both values are set while on the main menu, before the career opens, so the shop starts
        // with 5000 in modeCount.
        phone.setStatic("BattleScene", "stage", 3);
        phone.setStatic("BattleScene", "modeCount", 5000);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitForScreen(18);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitForScreen(35);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitForScreen(34);
        phone.press(Phone.SELECT);
        phone.waitForScreen(37);
        phone.press(Phone.RIGHT);
        phone.press(Phone.SELECT);
        phone.waitForScreen(38);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(37);
        // 5000 set above minus the 4900 left means the colour cost 100.
        assertEquals(4900, phone.get("BattleScene", "modeCount"));
        assertEquals(1, phone.get("BattleScene", "secondaryIndex"));
        assertEquals(1, phone.get("IsoGameCanvas", "savedSecondaryIndex"));
    }
}
