package au.com.rendador.viperbyte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The computer opponent (player 1): when it may charge, how it steers round its own bomb, and the bonuses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComputerOpponentTest {

    final Rig rig = new Rig();

    MainGamePanel.orb_obj orb(MainGamePanel p, int owner, int x, int y, int type, int data) {
        MainGamePanel.orb_obj o = p.new orb_obj(owner, x, y, type);
        o.data = data;
        p.orbs[x][y] = o;
        p.orblist.add(o);
        return o;
    }

    @Test
    public void aChargeNeedsMoreVenomThanItsCostAndNoOwnCellOnTheWay() {
        MainGamePanel p = rig.panel();
        // the local snake: head (8,1) heading up, body down column 8 and along row 9, 12 cells
        p.local_path.clear();
        p.local_path.add(p.new_path(null, 0, 1, 8, 1, 0, 0));
        for (int y = 2; y <= 9; y++) {
            p.local_path.add(p.new_path(null, 0, 2, 8, y, 0, 0));
        }
        for (int x = 9; x <= 11; x++) {
            p.local_path.add(p.new_path(null, 0, 2, x, 9, 3, 0));
        }
        // from (2,3) heading right the first body cell in line is (8,3): 6 cells, (3 + 6) * 12 / 3 = 36 venom
        p.venom[1] = 36;
        assertEquals(0, p.CheckCharge(1, 1, 2, 3, false, false));
        p.venom[1] = 37;
        assertEquals(2, p.CheckCharge(1, 1, 2, 3, false, false));
        // its own newer cell at (5,3) lies on the way
        p.remote_path.addLast(p.new_path(null, 1, 2, 5, 3, 1, 0));
        assertEquals(0, p.CheckCharge(1, 1, 2, 3, false, false));
    }

    @Test
    public void theComputerTurnsClockwiseThenAnticlockwiseAroundItsOwnBomb() {
        // ahead of the computer's head (10,5) heading left is (9,5); then up (10,4), then down (10,6)
        int[][][] bombs = {{{9, 5, 1}}, {{9, 5, 1}, {10, 4, 1}}, {{9, 5, 0}}};
        int[][] next = {{0, 10, 4}, {2, 10, 6}, {3, 9, 5}};   // the player's own bomb is not avoided
        for (int i = 0; i < bombs.length; i++) {
            MainGamePanel p = rig.panel();
            for (int[] b : bombs[i]) {
                orb(p, b[2], b[0], b[1], 0, 4);
            }
            p.ComputeOpponent();
            MainGamePanel.msg_obj m = p.remote_moves.getLast();
            assertArrayEquals("case " + i, next[i], new int[]{m.d, m.x2, m.y2});
            assertArrayEquals(new int[]{10, 5, 1}, new int[]{m.x, m.y, m.cnt});
        }
    }

    @Test
    public void theGameMasterAloneLaysAGrenadeAfter15QuietSecondsElseASpiderComes() {
        MainGamePanel p = rig.panel();             // level 0: 50 venom each
        p.last_charge_time = System.currentTimeMillis() - 16000;
        MainGamePanel.msg_obj m = p.new msg_obj();
        m.bt = -1;
        p.GenerateHeart(m);
        assertEquals(9, m.bt);
        assertTrue(p.grenade_active);
        assertTrue(m.bx >= 0 && m.bx < 20 && m.by >= 0 && m.by < 10);

        p = rig.panel();
        p.is_game_master = false;
        p.last_charge_time = System.currentTimeMillis() - 16000;
        m.bt = -1;
        p.GenerateHeart(m);
        assertEquals(-1, m.bt);
        assertEquals(1, p.spiders.size());
        spider_obj s = p.spiders.get(0);
        assertTrue(s.body_position.x < 0 || s.body_position.x > rig.m.X_SIZE || s.body_position.y < 0 || s.body_position.y > rig.m.Y_SIZE);

        // with 0*2 + 5 things on the board the first live spider is squished instead
        for (int i = 0; i < 4; i++) {
            orb(p, 0, i, 0, 0, 0);
        }
        p.GenerateHeart(m);
        assertEquals(1, p.spiders.size());
        assertTrue(s.spider_squished);
    }

    static spider_obj squished(float x, float y, float size, long at) {
        spider_obj s = new spider_obj(x, y, 0, 2, size / 3, 0, size, 4);
        s.spider_squished = true;
        s.squished_time = at;
        return s;
    }

    @Test
    public void aSquishedSpiderBecomesABonusASecondLaterAndABigOneFour() {
        MainGamePanel p = rig.panel();
        long now = System.currentTimeMillis();
        spider_obj fresh = squished(95, 200, 60, now - 500);
        p.spiders.add(fresh);
        MainGamePanel.msg_obj m = p.new msg_obj();
        m.bt = -1;
        p.CheckHeart(m);
        assertEquals(-1, m.bt);

        // a spider squished long ago leaves the board, and the one after it still gives its bonus;
        // solo level 0 stage 0 gives colour 0; the cell is (95/40, 200/40 - 1)
        spider_obj old = squished(0, 0, 60, now - 5000);
        old.processed = true;
        p.spiders.addFirst(old);
        fresh.squished_time = now - 1500;
        p.CheckHeart(m);
        assertFalse(p.spiders.contains(old));
        assertArrayEquals(new int[]{0, 2, 4}, new int[]{m.bt, m.bx, m.by});
        assertTrue(fresh.processed);
        m.bt = -1;
        p.CheckHeart(m);
        assertEquals(-1, m.bt);

        // larger than 3 cells: one bonus on each corner, one a call
        spider_obj big = squished(95, 200, 150, now - 1500);
        p.spiders.add(big);
        int[][] corners = {{2, 4}, {3, 4}, {3, 5}, {2, 5}};
        for (int[] c : corners) {
            assertFalse(big.processed);
            p.CheckHeart(m);
            assertArrayEquals(c, new int[]{m.bx, m.by});
        }
        assertTrue(big.processed);
    }
}
