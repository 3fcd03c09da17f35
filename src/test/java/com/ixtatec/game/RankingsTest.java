package com.ixtatec.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RankingsTest {
    /** The rankings keep the ten best scores, best first; a lower one drops out but still counts. */
    @Test
    public void tenBestKeptInOrder() {
        GameConfig.Rankings rankings = new GameConfig.Rankings();
        for (int score = 1; score <= 11; score++) {
            rankings.add("P" + score, score * 10);
        }
        rankings.add("LOW", 5);
        rankings.add("MID", 55);
        assertEquals(10, rankings.count);
        assertEquals(13, rankings.size);
        assertArrayEquals(new int[] {110, 100, 90, 80, 70, 60, 55, 50, 40, 30}, rankings.scores);
        assertEquals("MID", rankings.names[6]);
    }
}
