package com.ixtatec.game;

import static org.junit.Assert.assertEquals;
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

    /**
     * The player's car driven straight on lays its trail (the path cars away from it follow) a
     * point each time it has gone moveThreshold: the heading it keeps is no turn. A car off to
     * the side of the newest point, nearer to it than to the one before, joins the trail there.
     */
    @Test(timeout = 120000)
    public void straightDriveLaysTrailPointsAThresholdApart() throws Exception {
        Phone phone = Phone.start();
        phone.toQuickRace();
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("BattleScene", "state", 11);
        phone.hold(Phone.UP, 6000);
        Object map = phone.get("Director", "tileMap");
        int[] points = (int[]) phone.get(map, "pathPoints");
        int length = (Integer) phone.get(map, "pathLength");
        assertTrue(length > 1);
        for (int k = 1; k < length; k++) {
            int d2 = (Integer) phone.callStatic("FF42D", "lengthSquared", points[2 * k] - points[2 * k - 2], points[2 * k + 1] - points[2 * k - 1]);
            assertTrue(d2 > (Integer) phone.get("TileMap", "moveThreshold"));
        }
        phone.call(phone.get("IsoGameCanvas", "instance"), "hideNotify");
        Object board = phone.get(phone.get("IsoGameCanvas", "gameLogic"), "board");
        int newest = length - 1;
        phone.call(board, "place", points[2 * newest] + 6 * 65536, points[2 * newest + 1] + 2 * 65536, 0, -256);
        assertEquals(newest, phone.call(map, "findPathIndex", board));
    }
}
