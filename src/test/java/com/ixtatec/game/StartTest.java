package com.ixtatec.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    /** A first run: language chooser, splash screens, sound prompt, the name prompt, the main menu. */
    @Test(timeout = 120000)
    public void firstRunReachesTheMainMenuAndSaves() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        assertEquals("EN", phone.get("IsoGameCanvas", "language"));
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("ISOGAME"));
    }
}
