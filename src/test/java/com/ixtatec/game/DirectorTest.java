package com.ixtatec.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DirectorTest {
    /**
     * The cells a wheel crosses are sampled between its two positions whichever way it moves, so
     * a car driving left or up meets the walls on its way.
     */
    @Test(timeout = 120000)
    public void cellsAlongLineStayBetweenTheEnds() throws Exception {
        Phone phone = Phone.start();
        phone.toQuickRace();
        int unitX = (Integer) phone.get("Director", "unitX");
        int unitY = (Integer) phone.get("Director", "unitY");
        int[][] moves = {{100, 160, 200, 160}, {200, 160, 100, 160}, {160, 100, 160, 200}, {160, 200, 160, 100}};
        for (int[] m : moves) {
            int[] cells = (int[]) phone.callStatic("Director", "cellsAlongLine", m[0] * unitX, m[1] * unitY, m[2] * unitX, m[3] * unitY);
            for (int k = 0; k < cells.length; k += 3) {
                assertTrue(cells[k + 1] >= 100 - 16 && cells[k + 1] <= 200 + 16);
                assertTrue(cells[k + 2] >= 100 - 16 && cells[k + 2] <= 200 + 16);
            }
        }
    }
}
