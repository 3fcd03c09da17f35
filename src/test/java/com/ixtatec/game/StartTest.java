package com.ixtatec.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    /** A first run: language chooser, splash screens, sound prompt, the name prompt, the main menu. */
    @Test(timeout = 120000)
    public void firstRunReachesTheMainMenuAndSaves() throws Exception {
        Phone phone = Phone.start();
        phone.waitForScreen(11);
        phone.press(Phone.SELECT);
        while (phone.screen() != 1) {
            phone.press(Phone.SELECT);
        }
        assertEquals("EN", phone.get("IsoGameCanvas", "language"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(46);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitForScreen(0);
        String[] stores = RecordStore.listRecordStores();
        assertTrue(stores != null && java.util.Arrays.asList(stores).contains("ISOGAME"));
    }
}
