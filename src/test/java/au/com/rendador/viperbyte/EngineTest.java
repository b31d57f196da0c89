/*
 * Exercises the panel's Animate turn directly, one turn at a time. board builds a started solo
 * panel through the Rig, and move builds a one-step move message for either player, stamped with
 * the next turn_tick. turn queues exactly the given moves, sets tick to the last frame before a
 * turn and calls Animate through Rig.call. Each test then reads the panel's fields (heads, venom,
 * scores, S_GRID, SCAN_AHEAD) to see what the turn did. Moves must be built before turn runs,
 * because move reads the current head and turn_tick.
 */
package au.com.rendador.viperbyte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The engine's turn (Animate): both moves applied in lockstep, abilities, forfeits, the end, the pace. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {

    /**
     * One Rig serves the whole test; board sets the solo level and stage on rig.m before each
     * rig.panel() call.
     */
    final Rig rig = new Rig();

    /** A started solo game at this level and stage: heads (10,3) heading right and (10,5) heading left. */
    MainGamePanel board(int level, int stage) {
        // The level is set before the panel is built because WINNING_SCORE depends on it: 25, 40
        // and 50 at levels 0, 3 and 6, as a test below checks.
        rig.m.solo_player_level = level;
        rig.m.solo_player_stage = stage;
        MainGamePanel p = rig.panel();
        // A connection and game_started put the panel in the started state the tests need; board
        // runs no frame itself.
        p.connection = new Rig.Socket();
        p.game_started = true;
        return p;
    }

    /** A move of one step from the player's head: the local player right, the computer left. */
    static MainGamePanel.msg_obj move(MainGamePanel p, int player) {
        // head[player] indexes the player's own path list (0 local_path, 1 remote_path), so the
        // move starts from where that snake is now.
        MainGamePanel.path_obj h = (player == 0 ? p.local_path : p.remote_path).get(p.head[player]);
        MainGamePanel.msg_obj m = p.new msg_obj();
        m.msg = "move";
        m.x = h.x;
        m.y = h.y;
        // Direction 1 raises x by one and 3 lowers it, as the first test shows: (10,3) goes to
        // (11,3) and (10,5) goes to (9,5).
        m.d = player == 0 ? 1 : 3;
        m.c = h.color;
        m.cnt = 1;
        m.f = 25;
        m.bt = -1;
        // The move is built before turn() runs Animate, so turn_tick + 1 names the turn about to
        // be taken.
        m.tick = p.turn_tick + 1;
        return m;
    }

    /** Runs the frame on which a turn is due with exactly these moves queued. */
    static void turn(MainGamePanel p, MainGamePanel.msg_obj local, MainGamePanel.msg_obj remote) {
        // Both queues are cleared so only the given moves exist; a null local move leaves the
        // local queue empty, which is how the waiting case is built.
        p.local_moves.clear();
        p.remote_moves.clear();
        if (local != null) {
            p.local_moves.add(local);
        }
        p.remote_moves.add(remote);
        // Setting tick to S_GRID - 1 makes the turn due, so a single Animate call reaches it;
        // after a turn tick is back at 0.
        p.tick = p.S_GRID - 1;
        Rig.call(p, "Animate");
    }

    static int[] head(MainGamePanel p, int player) {
        MainGamePanel.path_obj h = (player == 0 ? p.local_path : p.remote_path).get(p.head[player]);
        return new int[]{h.x, h.y};
    }

    @Test
    public void aTurnWaitsUntilBothPlayersHaveAMove() {
        MainGamePanel p = board(0, 0);
        MainGamePanel.msg_obj computer = move(p, 1);
        // With no local move queued Animate does not take the turn: turn_tick stays 0,
        // empty_messages counts the miss, tick holds at S_GRID - 1 and the computer's move stays
        // queued unapplied.
        turn(p, null, computer);
        assertEquals(0, p.turn_tick);
        assertEquals(1, p.empty_messages);
        assertEquals(p.S_GRID - 1, p.tick);
        assertSame(computer, p.remote_moves.getFirst());
        assertArrayEquals(new int[]{10, 5}, head(p, 1));
        assertEquals(1, p.local_moves.size());      // the engine made the local player's next move meanwhile
        // The next Animate takes the turn using the move the engine queued meanwhile: both heads
        // advance one cell and tick resets to 0.
        Rig.call(p, "Animate");
        assertEquals(1, p.turn_tick);
        assertEquals(0, p.tick);
        assertArrayEquals(new int[]{9, 5}, head(p, 1));
        assertArrayEquals(new int[]{11, 3}, head(p, 0));
    }

    @Test
    public void aChargeCostsChargeRateOnceATurnAndIsRefusedOnTimeoutOrLowVenom() {
        // venom, venom_charging, charge_timeout -> charging, venom, venom points, head x
        int[][] cases = {
            {50, 50, 0, 1, 38, 99988, 7},   // three steps (10,5)->(7,5) for one charge of 12
            {50, 50, 2, 0, 50, 100000, 9},
            {50, 24, 0, 0, 50, 100000, 9},
            {12, 50, 0, 0, 0, 99988, 9},    // the last 12 venom: charging stops
        };
        for (int[] c : cases) {
            MainGamePanel p = board(0, 0);
            assertEquals(12, p.CHARGE_RATE);   // (100 / (20 + 10)) * 4
            p.venom[1] = c[0];
            p.venom_charging[1] = c[1];
            p.charge_timeout = c[2];
            MainGamePanel.msg_obj m = move(p, 1);
            // a marks the move as a charge, and cnt 3 with the second and third positions makes it
            // three steps in one turn.
            m.a = true;
            m.cnt = 3;
            m.x2 = 9; m.y2 = 5; m.d2 = 3;
            m.x3 = 8; m.y3 = 5; m.d3 = 3;
            // In the first case charging is allowed, so the head goes from x 10 to 7 and venom 50
            // drops once by 12 to 38, with venom_points 100000 - 12. In the refused cases only one
            // step is taken, leaving the head at x 9.
            turn(p, move(p, 0), m);
            assertEquals(c[3] == 1, p.player_charging[1]);
            assertArrayEquals(new int[]{c[4], c[5], c[6]}, new int[]{p.venom[1], p.venom_points[1], head(p, 1)[0]});
        }
    }

    @Test
    public void abilitiesAreGrantedFromTheirLevelWithEnoughVenom() {
        // request, game level, venom, granted
        Object[][] cases = {
            {'s', 0, 100, false}, {'s', 1, 24, false}, {'s', 1, 25, true},
            {'b', 1, 100, false}, {'b', 2, 24, false}, {'b', 2, 25, true},
            {'e', 2, 100, false}, {'e', 3, 49, false}, {'e', 3, 50, true},
            {'i', 3, 50, false}, {'i', 4, 100, false}, {'i', 4, 99, true},
        };
        for (Object[] c : cases) {
            char what = (Character) c[0];
            int venom = (Integer) c[2];
            boolean granted = (Boolean) c[3];
            MainGamePanel p = board(0, 0);
            p.game_level = (Integer) c[1];
            p.venom[1] = venom;
            // engine_score 5 and two more remote path cells at x 11 and 12 give the 'i' ability
            // something to act on; when granted the test expects 2 path entries and a score of 3.
            p.engine_score[1] = 5;
            for (int x = 11; x <= 12; x++) {
                p.remote_path.add(p.new_path(p.field, 1, 2, x, 5, 3, 0));
            }
            MainGamePanel.msg_obj m = move(p, 1);
            m.s = what == 's';
            m.b = what == 'b' ? 1 : 0;
            m.e = what == 'e';
            m.i = what == 'i';
            turn(p, move(p, 0), m);
            String at = what + " at level " + c[1] + " with " + venom;
            boolean done;
            int cost;
            if (what == 's') {
                done = p.player_shielded[1];
                cost = 25;
            } else if (what == 'b') {
                // A granted bomb is looked for as an orb at (10,5), the computer's starting head
                // cell, with data 4 and owner 1.
                MainGamePanel.orb_obj bomb = p.orbs[10][5];
                done = bomb != null && bomb.data == 4 && bomb.owner == 1;
                cost = 25;
            } else if (what == 'e') {
                done = p.player_exitable[1] == 20;
                cost = 50;
            } else {
                done = p.remote_path.size() == 2 && p.engine_score[1] == 3;
                cost = -1;                   // +10, capped at 100
            }
            assertEquals(at, granted, done);
            // For example, 'e' at level 3 with 50 venom is granted: venom becomes 50 - 50 = 0 and
            // venom_points 100000 - 50. 'i' with 99 gives venom 99 + 1 = 100, and venom_points
            // change only for a positive cost.
            assertEquals(at, granted ? venom - cost : venom, p.venom[1]);
            assertEquals(at, granted && cost > 0 ? 100000 - cost : 100000, p.venom_points[1]);
        }
    }

    @Test
    public void aForfeitSettlesTheScoresAndEndsTheGame() {
        // the local player forfeits in its move: local, computer -> final
        int[][] sent = {{10, 22, 10, 25}, {10, 15, 15, 15}, {2, 15, 2, 15}};
        for (int[] c : sent) {
            MainGamePanel p = board(0, 0);
            p.engine_score[0] = c[0];
            p.engine_score[1] = c[1];
            MainGamePanel.msg_obj m = move(p, 0);
            // b = 3 in the local player's own move is the forfeit, and game_forfeited stays 0 for
            // it.
            m.b = 3;
            turn(p, m, move(p, 1));
            assertEquals(0, p.game_forfeited);
            assertTrue(p.game_over && p.done_game_over);
            assertArrayEquals(new int[]{c[2], c[3]}, p.final_engine_score);
            assertArrayEquals(new int[]{c[2], c[3]}, p.engine_score);
        }
        // the server reports that the opponent forfeited
        int[][] told = {{22, 10, 25, 10}, {15, 10, 15, 15}, {15, 2, 15, 2}};
        for (int[] c : told) {
            MainGamePanel p = board(0, 0);
            p.engine_score[0] = c[0];
            p.engine_score[1] = c[1];
            // The opponent's forfeit arrives as a server message through Message rather than
            // through a turn, and sets game_forfeited to 1.
            p.Message("{\"msg\":\"forfeit_game\"}");
            assertEquals(1, p.game_forfeited);
            assertTrue(p.game_over && p.done_game_over);
            assertArrayEquals(new int[]{c[2], c[3]}, p.final_engine_score);
        }
    }

    @Test
    public void theGameEndsWhenAScoreReachesTheWinningScoreOfTheLevel() {
        assertEquals(40, board(3, 0).WINNING_SCORE);
        assertEquals(50, board(6, 0).WINNING_SCORE);
        MainGamePanel p = board(0, 0);
        assertEquals(25, p.WINNING_SCORE);
        p.engine_score[0] = 23;
        // Orbs on the local head's next two cells, (11,3) and (12,3), are entered in both orbs and
        // orblist; each turn eats one, so 23 becomes 24 and then 25, the winning score.
        for (int x = 11; x <= 12; x++) {
            MainGamePanel.orb_obj o = p.new orb_obj(0, x, 3, 0);
            p.orbs[x][3] = o;
            p.orblist.add(o);
        }
        turn(p, move(p, 0), move(p, 1));
        assertEquals(24, p.engine_score[0]);
        assertFalse(p.game_over);
        turn(p, move(p, 0), move(p, 1));
        assertTrue(p.game_over && p.done_game_over);
        assertArrayEquals(new int[]{25, 0}, p.final_engine_score);
        assertArrayEquals(new int[]{25, 0}, p.score);
        // 25 fps * (6 - 1) / 20 = 6 frames a turn, doubled once the game is over
        assertEquals(12, p.S_GRID);
    }

    @Test
    public void theTurnLengthFollowsScoresAndTheLookAheadFollowsPing() {
        MainGamePanel p = board(0, 0);
        // 400 ms against 300 ms turns: 400/300*1.3+2 = 3, reached one step per change of ping;
        // 100 ms gives 2, one step down from 5
        int[] pings = {400, 400, 100};
        int[] scanAhead = {2, 2, 4};
        for (int i = 0; i < pings.length; i++) {
            MainGamePanel.msg_obj local = move(p, 0), remote = move(p, 1);
            local.lp = pings[i];
            remote.lp = pings[i];
            remote.f = 30;
            if (i == 2) {
                p.SCAN_AHEAD = 5;
            }
            turn(p, local, remote);
            assertEquals(9, p.S_GRID);      // 30 fps * 6 / 20
            assertEquals("turn " + i, scanAhead[i], p.SCAN_AHEAD);
        }

        // no ping from one side: 2 + 1 + (MAX_S_GRID 20 - S_GRID 18) / 2 at 60 fps
        p = board(0, 0);
        MainGamePanel.msg_obj remote = move(p, 1);
        remote.lp = 50;
        remote.f = 60;
        turn(p, move(p, 0), remote);
        assertEquals(18, p.S_GRID);
        assertEquals(4, p.SCAN_AHEAD);

        // solo level 3 stage 2 (rate 2.1) at 39 of 40 points: 6 - 0.975 * 2.1 is below the floor of 4
        p = board(3, 2);
        // The two scores together make the 39 of 40 points the comment above works from.
        p.engine_score[0] = 30;
        p.engine_score[1] = 9;
        remote = move(p, 1);
        remote.f = 30;
        turn(p, move(p, 0), remote);
        assertEquals(6, p.S_GRID);
    }
}
