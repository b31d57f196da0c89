/*
 * Robolectric tests of the career on an 800 by 480 landscape mdpi screen, which gives 40-pixel
 * cells. One test drives ScorePanel.onDraw frame by frame and logs which animations start, to
 * check how the shown stage walks to a new target. The others feed game results through
 * MainGamePanel.SendGameOverData and server statistics through set_player_stats, then check the
 * activity's fields, the saved preferences, the message sent and the score screen's targets.
 */
package au.com.rendador.viperbyte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The career: stages and levels won, saved, reported by the server and walked on the score screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CareerTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own rig and activity.
     */
    final Rig rig = new Rig();
    final MultiplayerActivity m = rig.m;
    /**
     * Reads the same default preferences the activity writes, to check what was saved.
     */
    final SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(m);

    /** Draws the score screen frame by frame until it shows the target; T tick, A ability, M medal, C cross, P play. */
    static String walk(ScorePanel v) {
        // The canvas matches the configured screen size.
        Canvas c = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
        StringBuilder log = new StringBuilder();
        // The 2000-frame cap ends a walk that never reaches its target; the shorter or longer log
        // then fails the assertion.
        for (int i = 0; i < 2000; i++) {
            v.onDraw(c);
            float f = v.fps_step;
            // A letter is logged on the frame where its counter equals fps_step, so each animation
            // start adds one letter.
            log.append(v.animate_tick == f ? "T" : "").append(v.animate_ability == f ? "A" : "")
                    .append(v.animate_medal == f ? "M" : "").append(v.animate_cross == f ? "C" : "").append(v.animate_play == f ? "P" : "");
            boolean busy = v.animate_tick > 0 || v.animate_ability > 0 || v.animate_medal > 0 || v.animate_cross > 0 || v.animate_play > 0;
            // Stops once no animation counter is positive and the shown level and stage equal the
            // target.
            if (!busy && v.stage == v.set_stage && v.level == v.set_level) {
                break;
            }
        }
        return log.toString();
    }

    /**
     * set_stages takes the first pair as what is shown, then set_new_stages takes the second as
     * the target, so the walk runs from one to the other.
     */
    String walk(int level, int stage, int toLevel, int toStage) {
        m.solo_player_level = level;
        m.solo_player_stage = stage;
        m.scoreView.set_stages();
        m.solo_player_level = toLevel;
        m.solo_player_stage = toStage;
        m.scoreView.set_new_stages();
        return walk(m.scoreView);
    }

    @Test
    public void theScoreScreenTicksStagesAwardsLevelsAndCrossesOutALostLevel() {
        rig.host.step(600);
        ScorePanel v = m.scoreView;
        // One stage forward, 0,0 to 0,1: a tick and then the play cell.
        assertEquals("TP", walk(0, 0, 0, 1));
        assertArrayEquals(new int[]{0, 1}, new int[]{v.level, v.stage});

        // The third stage completes level 0: tick, ability, bronze medal, play.
        assertEquals("TAMP", walk(0, 2, 1, 0));
        assertArrayEquals(new int[]{1, 0}, new int[]{v.level, v.stage});
        assertSame(v.tick_shieldImage, v.animate_ability_img);
        assertSame(v.bronzeImage, v.animate_medal_img);

        // from level 4 there is no new ability: a diamond ring follows the tick
        assertEquals("TMP", walk(4, 2, 5, 0));
        assertEquals(5, v.level);
        assertSame(v.diamondRingImage, v.animate_medal_img);

        // shown ahead of the target, the level's stages are all crossed out, one flash each from the play cell
        assertEquals("CCCP", walk(1, 2, 1, 1));
        assertArrayEquals(new int[]{1, 0, 0}, new int[]{v.level, v.stage, v.set_stage});
    }

    @Test
    public void aSoloWinMovesOneStageOnThreeMakeALevelAndEveryGameCounts() {
        // 40 venom consumed should come back as l_venom in each message to the server.
        MainGamePanel p = rig.panel();
        Rig.Socket server = new Rig.Socket();
        p.connection = server;
        m.solo_venom_consumed = 40;
        // stage, level, local score, computer score -> stage, level
        int[][] cases = {{1, 0, 25, 3, 2, 0}, {2, 0, 25, 3, 0, 1}, {2, 0, 10, 10, 2, 0}};
        // Wins at 25 to 3 move stage 1 to 2, then stage 2 to level 1 stage 0; a 10 to 10 draw
        // leaves stage 2 level 0, but each game still counts as played.
        for (int i = 0; i < cases.length; i++) {
            int[] c = cases[i];
            m.solo_player_stage = c[0];
            m.solo_player_level = c[1];
            p.engine_score[0] = c[2];
            p.engine_score[1] = c[3];
            p.SendGameOverData();
            assertArrayEquals(new int[]{c[4], c[5], i + 1}, new int[]{m.solo_player_stage, m.solo_player_level, m.solo_player_games_played});
            // Each result is saved at once, with player_venom written as 100000.
            assertArrayEquals(new int[]{c[4], c[5], i + 1, 100000}, new int[]{saved.getInt("solo_player_stage", -1),
                    saved.getInt("solo_player_level", -1), saved.getInt("solo_player_games_played", -1), saved.getInt("player_venom", -1)});
            // The score screen's target follows each result.
            assertArrayEquals(new int[]{c[4], c[5]}, new int[]{m.scoreView.set_stage, m.scoreView.set_level});
            String sent = server.sent.get(i);
            assertTrue(sent, sent.startsWith("{\"msg\":\"solo_game_finished\",") && sent.contains("\"l_venom\":40,")
                    && sent.contains("\"l_score\":" + c[2] + ",") && sent.contains("\"r_score\":" + c[3] + ","));
        }
        // Reaching level 1 in the second case unlocks bronze through UnlockAchievement.
        assertTrue(m.games.getAchievements().contains("bronze"));
    }

    @Test
    public void theServersStatsAreClampedSavedAndShownOnlyBeforeAGameRuns() {
        MainGamePanel p = rig.panel();
        m.solo_mode = false;
        m.solo_venom_consumed = 300;
        MainGamePanel.data_msg_obj d = p.new data_msg_obj();
        d.level = 2;
        d.stage = 1;
        d.win_total = 5;
        d.lose_total = 3;
        d.games_played = 8;
        // 150 entries exceed the 100-slot arrays, so the count must be clamped.
        d.total_count = 150;
        for (int i = 0; i < 100; i++) {
            d.total_players[i] = i + 1;
            d.active_total_players[i] = i;
        }
        p.set_player_stats(d);
        // total_count is clamped to 100, and slot 99 holds the values 100 and 99 set in the loop.
        assertArrayEquals(new int[]{100000, 2, 1, 5, 3, 8, 100, 100, 99}, new int[]{m.player_venom, m.player_level, m.player_stage,
                m.player_win_total, m.player_lose_total, m.player_games_played, m.total_count, m.total_players[99], m.active_total_players[99]});
        assertArrayEquals(new int[]{100000, 2, 1, 5, 3, 8, 100, 100, 99}, new int[]{saved.getInt("player_venom", -1),
                saved.getInt("player_level", -1), saved.getInt("player_stage", -1), saved.getInt("player_win_total", -1),
                saved.getInt("player_lose_total", -1), saved.getInt("player_games_played", -1), saved.getInt("total_count", -1),
                saved.getInt("total_players99", -1), saved.getInt("active_total_players99", -1)});
        // 100000 venom less the 300 consumed gives 99700 for both the local venom and the starting
        // venom.
        assertArrayEquals(new int[]{99700, 99700}, new int[]{p.venom_points[0], p.venom_start});
        ScorePanel v = m.scoreView;
        // Before a game starts both the shown and target stages jump to the server's.
        assertArrayEquals(new int[]{2, 1, 2, 1}, new int[]{v.level, v.stage, v.set_level, v.set_stage});

        // Once the game has started, new stats move only the target, and a negative count is
        // clamped to 0.
        p.game_started = true;
        d.level = 3;
        d.stage = 0;
        d.total_count = -4;
        p.set_player_stats(d);
        assertEquals(0, m.total_count);
        assertEquals(0, saved.getInt("total_count", -1));
        assertArrayEquals(new int[]{2, 1, 3, 0}, new int[]{v.level, v.stage, v.set_level, v.set_stage});
    }
}
