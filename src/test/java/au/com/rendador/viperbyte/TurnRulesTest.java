/*
 * Checks one game step's rules on a fresh solo board per test, calling the panel's private methods
 * through Rig.call and placing path cells and orbs directly into its grids. Each helper writes
 * both the object and its grid slot, so the rules see what a running game would hold. Input
 * results read as [x, y, direction] and FindSpace results as [direction, x, y], with NONE for a
 * refused or impossible step; directions are 0 up, 1 right, 2 down, 3 left, as the returned cells
 * show.
 */
package au.com.rendador.viperbyte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules of one step: input checks, where a blocked snake goes, moving, cutting and eating. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TurnRulesTest {

    /**
     * JUnit makes a new instance per test, so every test gets a new Rig and board.
     */
    final MainGamePanel p = new Rig().panel();
    final MainGamePanel.path_obj head = p.local_path.get(0);   // (10,3) heading right, colour 0

    /**
     * Turns one key into the next cell and direction; the tests steer it through the head's x3, y3
     * and d3 fields.
     */
    int[] input(char c) {
        return (int[]) Rig.call(p, "validateinput", c);
    }

    /**
     * Asks where player 0 can step from (x, y) in direction d; overlap is passed through
     * unchanged.
     */
    int[] space(int x, int y, int d, boolean overlap) {
        return (int[]) Rig.call(p, "FindSpace", 0, d, x, y, overlap);
    }

    /**
     * new_path gets no field here, so the grid slot is written by hand; type 2 marks body cells,
     * as a moved head shows.
     */
    MainGamePanel.path_obj cell(int owner, int type, int x, int y) {
        MainGamePanel.path_obj c = p.new_path(null, owner, type, x, y, 3, 0);
        p.field[x][y] = c;
        return c;
    }

    /**
     * Listed in both the orb grid and orblist, since the hit rules clear both.
     */
    MainGamePanel.orb_obj orb(int owner, int x, int y, int type, int data) {
        MainGamePanel.orb_obj o = p.new orb_obj(owner, x, y, type);
        o.data = data;
        p.orbs[x][y] = o;
        p.orblist.add(o);
        return o;
    }

    /**
     * Puts the local head on the orb's square before handling the hit for player 0.
     */
    void hit(MainGamePanel.orb_obj o) {
        head.x = o.x;
        head.y = o.y;
        p.ProcessOrbHit(0, o, head, p.local_path);
    }

    static final int[] NONE = {-1, -1, -1};

    @Test
    public void inputRefusesTapsReversalsRepeatsAndTheGridEdge() {
        // From (10,3) heading right, A would reverse, D repeats the heading, and H and Q are not
        // moves, so all four are refused.
        assertArrayEquals(NONE, input('A'));
        assertArrayEquals(NONE, input('D'));
        assertArrayEquals(NONE, input('H'));
        assertArrayEquals(NONE, input('Q'));
        assertArrayEquals(new int[]{10, 2, 0}, input('W'));
        assertArrayEquals(new int[]{10, 4, 2}, input('S'));
        // At the top row W would leave the grid; at y3 9, the bottom of 10 rows, S would.
        head.y3 = 0;
        assertArrayEquals(NONE, input('W'));
        head.y3 = 9;
        assertArrayEquals(NONE, input('S'));
        // Heading up at x3 19 with y3 still 9, D leaves the grid while A gives (18,9) heading
        // left.
        head.d3 = 0;
        head.x3 = 19;
        assertArrayEquals(NONE, input('D'));
        assertArrayEquals(new int[]{18, 9, 3}, input('A'));
        head.x3 = 0;
        assertArrayEquals(NONE, input('A'));
    }

    @Test
    public void aTapCyclesTheColoursOfTheLevelAndSwipesQueueAtMostScanAheadPlusTwo() {
        // Each tap moves the head to the next colour of the level: with two colours, starting from
        // 0, it goes 1, 0, 1.
        p.game_stage = 1;                     // solo level 0 stage 1: colours 0 and 1
        int[] seen = new int[3];
        for (int i = 0; i < 3; i++) {
            Rig.call(p, "processinput", 'H');
            seen[i] = head.color;
        }
        assertArrayEquals(new int[]{1, 0, 1}, seen);
        // With three colours and the colour left at 1, taps give 2, 0, 1.
        p.game_level = 1;
        p.game_stage = 2;                     // 3 colours at most
        for (int i = 0; i < 3; i++) {
            Rig.call(p, "processinput", 'H');
            seen[i] = p.local_snake_color;
        }
        assertArrayEquals(new int[]{2, 0, 1}, seen);

        // Four swipes but only three queue (SCAN_AHEAD 1 plus 2): W to (10,2), D to (11,2), W to
        // (11,1); the last D is dropped, so the path grows from 1 to 4 cells.
        for (char c : "WDWD".toCharArray()) {
            Rig.call(p, "processinput", c);
        }
        assertEquals(3, p.head[0]);           // SCAN_AHEAD is 1 in solo
        assertEquals(4, p.local_path.size());
        MainGamePanel.path_obj last = p.local_path.get(0);
        assertArrayEquals(new int[]{11, 1, 0, 1}, new int[]{last.x, last.y, last.direction, last.color});
    }

    @Test
    public void aBlockedStepTriesSidewaysThenTheOtherSideThenBackThenGivesUp() {
        // Empties the grid, heads included, so only the cells placed below block.
        for (int x = 0; x < 20; x++) {
            java.util.Arrays.fill(p.field[x], null);
        }
        // heading up from (10,3), level with the opponent's head (10,5): the first side tried is right
        assertArrayEquals(new int[]{0, 10, 2}, space(10, 3, 0, true));
        // Straight ahead blocked, the right side (11,3) is tried first.
        cell(1, 1, 10, 2);
        assertArrayEquals(new int[]{1, 11, 3}, space(10, 3, 0, true));
        // Right blocked too, the left side (9,3) is next.
        cell(1, 1, 11, 3);
        assertArrayEquals(new int[]{3, 9, 3}, space(10, 3, 0, true));
        // Both sides blocked, the step goes back to (10,4), which is allowed because the head is
        // the path's only cell.
        cell(1, 1, 9, 3);
        assertArrayEquals(new int[]{2, 10, 4}, space(10, 3, 0, true));
        cell(1, 1, 10, 4);
        // Walled in on all four sides: NONE with overlap, while without it the straight step
        // (10,2) still comes back.
        assertArrayEquals(NONE, space(10, 3, 0, true));
        assertArrayEquals(new int[]{0, 10, 2}, space(10, 3, 0, false));
        // back is tried only from the last cell of the path
        p.field[10][4] = null;
        // With a body cell after the head, back is not tried, so even with (10,4) cleared the
        // answer is NONE.
        p.local_path.addLast(p.new_path(null, 0, 2, 11, 3, 3, 0));
        assertArrayEquals(NONE, space(10, 3, 0, true));
        // the grid edge blocks like a cell
        assertArrayEquals(new int[]{1, 11, 0}, space(10, 0, 0, true));
        // an orb of the head's colour at the left draws the first side try that way
        p.field[9][3] = null;
        // A colour-0 orb at (4,3), left of the head, makes the left side, cleared just above, the
        // first one tried.
        orb(0, 4, 3, 0, 0);
        assertArrayEquals(new int[]{3, 9, 3}, space(10, 3, 0, true));
    }

    @Test
    public void chargingPassesAnUnshieldedBodyAndAGrenadeAndAnExitAllowsTheOwnBody() {
        // An opponent body cell ahead blocks, so the step turns right.
        cell(1, 2, 10, 2);
        assertArrayEquals(new int[]{1, 11, 3}, space(10, 3, 0, true));
        // Charging passes through it, but not while the opponent is shielded.
        p.player_charging[0] = true;
        assertArrayEquals(new int[]{0, 10, 2}, space(10, 3, 0, true));
        p.player_shielded[1] = true;
        assertArrayEquals(new int[]{1, 11, 3}, space(10, 3, 0, true));

        p.field[10][2] = null;
        // An orb of type 9 ahead is passed only while charging.
        orb(0, 10, 2, 9, 9);
        assertArrayEquals(new int[]{0, 10, 2}, space(10, 3, 0, true));
        p.player_charging[0] = false;
        assertArrayEquals(new int[]{1, 11, 3}, space(10, 3, 0, true));

        // walled in by its own body, an exitable snake takes the last own cell it tried
        p.orbs[10][2] = null;
        // Own body on all four sides: with exitable set to 5 the snake takes (10,4), the last own
        // cell it tried.
        cell(0, 2, 10, 2);
        cell(0, 2, 11, 3);
        cell(0, 2, 9, 3);
        cell(0, 2, 10, 4);
        p.player_exitable[0] = 5;
        assertArrayEquals(new int[]{2, 10, 4}, space(10, 3, 0, true));
        p.player_exitable[0] = 0;
        // With a held exit instead, the same cell is taken, the exit is used up and the counters
        // become 20 and 25.
        p.player_has_exit[0] = true;
        assertArrayEquals(new int[]{2, 10, 4}, space(10, 3, 0, true));
        assertFalse(p.player_has_exit[0]);
        assertEquals(20, p.player_exitable[0]);
        assertEquals(25, p.flash_exitable[0]);
    }

    @Test
    public void aMoveKeepsTheLengthAndRecoloursFromTheHeadBack() {
        // a prediction in front of the head (10,3) and a body to (13,3)
        MainGamePanel.path_obj predicted = p.new_path(null, 0, 0, 9, 3, 3, 0);
        // A predicted cell sits before the head at the front of the path.
        p.local_path.addFirst(predicted);
        MainGamePanel.path_obj b1 = cell(0, 2, 11, 3), b2 = cell(0, 2, 12, 3), tail = cell(0, 2, 13, 3);
        p.local_path.add(b1);
        p.local_path.add(b2);
        p.local_path.add(tail);
        MainGamePanel.path_obj moved = p.new_path(p.field, 0, 1, 10, 2, 0, 2);
        // MovePath at index 1 puts the moved head after the prediction, drops the tail (13,3) and
        // clears its slot to keep five cells, turns the old head into body, and colours every cell
        // from the new head back with 2, while the prediction keeps 0.
        Rig.call(p, "MovePath", p.local_path, 1, moved);
        assertEquals(java.util.Arrays.asList(predicted, moved, head, b1, b2), p.local_path);
        assertNull(p.field[13][3]);
        assertSame(moved, p.field[10][2]);
        assertSame(head, p.field[10][3]);
        assertEquals(2, head.type);
        assertArrayEquals(new int[]{0, 2, 2, 2, 2}, p.local_path.stream().mapToInt(c -> c.color).toArray());
    }

    @Test
    public void cuttingATailMovesEachCellsPointToTheCutter() {
        LinkedList<MainGamePanel.path_obj> enemy = p.remote_path;   // head (10,5)
        MainGamePanel.path_obj b1 = cell(1, 2, 11, 5), b2 = cell(1, 2, 12, 5), b3 = cell(1, 2, 13, 5);
        enemy.add(b1);
        enemy.add(b2);
        enemy.add(b3);
        p.engine_score[0] = 3;
        p.engine_score[1] = 5;
        p.score[0] = 3;
        p.score[1] = 1;
        // Cutting at b2 drops b2 and b3 from the enemy path, clears their slots and appends them
        // after the first entry of local_last_path.
        Rig.call(p, "CutTail", 0, b2, enemy, p.local_last_path);
        assertEquals(2, enemy.size());
        assertNull(p.field[12][5]);
        assertNull(p.field[13][5]);
        assertSame(b1, p.field[11][5]);
        assertEquals(java.util.Arrays.asList(b2, b3), p.local_last_path.subList(1, 3));
        // Each of the two cut cells moves one engine point from player 1 to player 0: 3,5 becomes
        // 5,3.
        assertArrayEquals(new int[]{5, 3}, p.engine_score);
        assertArrayEquals(new int[]{3, 0}, p.score);
        // one scoring cell each, 25/4 = 6 frames apart, the even score (4) marked -1
        assertEquals(2, p.score_path.size());
        MainGamePanel.path_obj s1 = p.score_path.get(0), s2 = p.score_path.get(1);
        assertArrayEquals(new int[]{0, 2, 12, 0, -1}, new int[]{s1.owner, s1.type, s1.x, s1.cnt, s1.x2});
        assertArrayEquals(new int[]{0, 2, 13, -6, 0}, new int[]{s2.owner, s2.type, s2.x, s2.cnt, s2.x2});
        // The cut also sets shake_stage to 4 and marks the hit for both sides.
        assertEquals(4, p.shake_stage);
        assertTrue(p.hit_time[1] > 0 && p.charge_hit[0]);
    }

    @Test
    public void anOrbOfTheHeadsColourScoresAndGrowsOnEvenScoresAndAnotherColourCreditsTheOpponent() {
        MainGamePanel.path_obj b1 = cell(0, 2, 11, 3);
        p.local_path.add(b1);
        p.engine_score[0] = 3;
        p.venom[0] = 95;
        p.venom_charging[0] = 50;
        MainGamePanel.orb_obj own = orb(0, 10, 3, 0, 0);
        // Own-colour orb: the score goes 3 to 4, and on that even score the path grows a body cell
        // at (11,3); venom rises 95 to 100, venom_charging 50 to 60, and the orb is counted eaten
        // and leaves the grid.
        hit(own);
        assertEquals(4, p.engine_score[0]);
        assertEquals(3, p.local_path.size());
        MainGamePanel.path_obj grown = p.local_path.getLast();
        assertArrayEquals(new int[]{11, 3, 2}, new int[]{grown.x, grown.y, grown.type});
        assertArrayEquals(new int[]{100, 60, 0, 1}, new int[]{p.venom[0], p.venom_charging[0], own.cnt, p.orbs_eaten});
        assertNull(p.orbs[10][3]);

        // At the odd score 5 the path keeps its three cells.
        hit(orb(0, 10, 3, 0, 0));
        assertEquals(5, p.engine_score[0]);
        assertEquals(3, p.local_path.size());

        p.engine_score[1] = 2;
        // An orb of type 1 under a colour-0 head credits the opponent: its score goes 2 to 3, its
        // venom and charge become 60, and a score cell is queued for player 1.
        MainGamePanel.orb_obj wrong = orb(0, 10, 3, 1, 1);
        hit(wrong);
        assertArrayEquals(new int[]{5, 3}, p.engine_score);
        assertArrayEquals(new int[]{60, 60}, new int[]{p.venom[1], p.venom_charging[1]});
        MainGamePanel.path_obj credit = p.score_path.getLast();
        assertArrayEquals(new int[]{1, 0, 0}, new int[]{credit.owner, credit.cnt, credit.x2});
        assertFalse(p.orblist.contains(wrong));
        assertNull(p.orbs[10][3]);
    }

    @Test
    public void abilityOrbsGiveVenomShieldExitAndABomb() {
        // Type 3 raises venom_points to 100100 and queues a type-3 score cell at 40 fps.
        hit(orb(0, 10, 3, 3, 3));
        assertEquals(100100, p.venom_points[0]);
        MainGamePanel.path_obj v = p.score_path.getLast();
        assertArrayEquals(new int[]{3, 40, 0}, new int[]{v.type, v.fps, v.x2});
        // Types 6, 8 and 7 give a shield, an exit and an armed bomb with countdown 1 at 25 fps;
        // each eaten orb leaves orblist and the grid.
        hit(orb(0, 10, 3, 6, 6));
        assertTrue(p.player_shielded[0]);
        assertEquals(0, p.shield_countdown[0]);
        hit(orb(0, 10, 3, 8, 8));
        assertTrue(p.player_has_exit[0]);
        hit(orb(0, 10, 3, 7, 7));
        assertTrue(p.bomb_active[0]);
        assertArrayEquals(new int[]{1, 25, 10}, new int[]{p.bomb_countdown[0], p.bomb_countdown_fps[0], p.last_count_down[0]});
        assertTrue(p.orblist.isEmpty());
        assertNull(p.orbs[10][3]);
    }

    @Test
    public void aGrenadeBurstsOnlyUnderAChargeAndAPlacedBombIsTakenOrPickedUp() {
        MainGamePanel.orb_obj grenade = orb(0, 10, 3, 9, 9);
        p.grenade_active = true;
        // Without a charge the grenade stays on its square and no shrapnel starts.
        hit(grenade);
        assertSame(grenade, p.orbs[10][3]);
        assertEquals(0, p.shrapnel_stage);
        p.player_charging[0] = true;
        // Charging bursts it: shrapnel stage 1 for player 0 heading right (1), shake 6, and the
        // grenade is gone.
        hit(grenade);
        assertNull(p.orbs[10][3]);
        assertFalse(p.orblist.contains(grenade) || p.grenade_active);
        assertArrayEquals(new int[]{1, 0, 1, 6}, new int[]{p.shrapnel_stage, p.shrapnel_owner, p.shrapnel_direction, p.shake_stage});

        // Charging into the opponent's bomb (type 2) removes it without arming one.
        MainGamePanel.orb_obj bomb = orb(1, 10, 3, 2, 4);
        hit(bomb);
        assertFalse(p.bomb_active[0]);
        assertFalse(p.orblist.contains(bomb));
        p.player_charging[0] = false;
        bomb = orb(1, 10, 3, 2, 4);
        // Without a charge the bomb is picked up: player 0's own bomb arms with countdown 1.
        hit(bomb);
        assertTrue(p.bomb_active[0]);
        assertEquals(1, p.bomb_countdown[0]);
        assertEquals(0, bomb.cnt);
        assertNull(p.orbs[10][3]);
    }

    @Test
    public void aScatteredOrbWaitsForItsTurn() {
        MainGamePanel.orb_obj later = orb(4, 10, 3, 0, 5);
        p.turn_tick = 4;
        // At turn_tick 4 the owner-4 orb with data 5 is ignored; at tick 5 it turns into player
        // 0's plain orb and scores.
        hit(later);
        assertSame(later, p.orbs[10][3]);
        assertEquals(0, p.engine_score[0]);
        p.turn_tick = 5;
        hit(later);
        assertArrayEquals(new int[]{0, 0}, new int[]{later.owner, later.data});
        assertEquals(1, p.engine_score[0]);
    }
}
