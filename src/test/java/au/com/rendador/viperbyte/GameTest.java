/*
 * Plays solo games end to end through Host. play launches the launcher with the level and stage
 * saved, taps that stage on the score screen, and waits for the GameActivity's panel to report
 * game_started. Tests then run the real main looper with steps, taps and swipes, and check the
 * panel's fields, saved preferences and the front activity. BillingHelper.store is a shared static
 * that some tests replace; unpaid puts back a store that owns nothing after every test.
 */
package au.com.rendador.viperbyte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import billing.BillingHelper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A solo game from the play button: turns, the computer, input, abilities, pause, back, purchase. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

    Host host = new Host();
    /**
     * Set by play and read afterwards for preferences, achievements, the purchase flag and the
     * score screen.
     */
    MultiplayerActivity m;

    @After
    public void unpaid() {
        // Restores a store that owns nothing so a paid store from one test never reaches the next.
        BillingHelper.store = sku -> false;
    }

    /**
     * Checks the condition before each 50 ms step, so a condition that already holds costs no
     * time; the test fails once ms of real time have passed.
     */
    void until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.step(50);
        }
    }

    /** Starts a solo game at the level and stage given, from the play button, and waits for its start. */
    MainGamePanel play(int level, int stage) {
        m = host.launch("solo_mode", "1", "solo_player_level", "" + level, "solo_player_stage", "" + stage);
        // Taps the score screen cell in column stage + 2 and row min(level, 3), so levels above 3
        // all use row 3.
        host.tap(ScoreScreenTest.column(stage + 2), ScoreScreenTest.row(Math.min(level, 3)));
        host.step(200);
        GameActivity g = (GameActivity) host.front();
        MainGamePanel p = g.game;
        // The panel's G must point back at the GameActivity that holds it.
        assertSame(g, p.G);
        until(() -> p.game_started, 6000);
        return p;
    }

    @Test
    public void soloGameRunsToTheNewStageOnTheScoreScreen() {
        MainGamePanel p = play(0, 2);
        // The head's coordinates are copied as ints, so the check after 1500 ms compares against
        // where the computer started.
        int[] computer = {p.remote_path.get(p.head[1]).x, p.remote_path.get(p.head[1]).y};
        host.step(1500);
        assertTrue(p.turn_tick > 2);
        MainGamePanel.path_obj computerHead = p.remote_path.get(p.head[1]);
        assertFalse("the computer moved", computerHead.x == computer[0] && computerHead.y == computer[1]);

        // A downward swipe from (400,200) to (400,360) turns the local snake DOWN.
        host.swipe(400, 200, 400, 360);
        host.step(700);
        assertEquals(p.DOWN, p.last_player_direction[p.LOCAL]);

        // stage 2 starts brown, the last of the three colours it offers
        assertEquals(p.BROWN, p.local_snake_color);
        // A tap near the bottom centre moves the colour on from BROWN to BLUE.
        host.tap(400, 380);
        assertEquals(p.BLUE, p.local_snake_color);

        // Setting the local score to WINNING_SCORE lets the running game end itself within the
        // next turns.
        p.engine_score[p.LOCAL] = p.WINNING_SCORE;
        until(() -> p.game_over, 2000);
        // the third stage won makes the next level, with its medal
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(m).getInt("solo_player_stage", -1));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(m).getInt("solo_player_level", 0));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(m).getInt("solo_player_games_played", 0));
        assertTrue(m.games.getAchievements().contains("bronze"));
        // After the end a centre tap returns to the launcher, whose score screen then shows level
        // 1, stage 0.
        host.step(2100);
        host.tap(400, 240);
        host.step(200);
        assertSame(m, host.front());
        until(() -> m.scoreView.level == 1 && m.scoreView.stage == 0, 9000);
    }

    @Test
    public void shieldCostsVenomAtLevelOneAndTheBombIsRefused() {
        MainGamePanel p = play(1, 0);
        assertEquals(25, p.venom[p.LOCAL]);
        // The shield's cost of 25 uses all 25 venom the player starts with at level 1.
        host.tap(290, 30);
        until(() -> p.player_shielded[p.LOCAL], 2000);
        assertEquals(0, p.venom[p.LOCAL]);
        p.venom[p.LOCAL] = 50;
        // The test waits for waiting_bomb_response to clear; the bomb is refused at level 1, so no
        // bomb is active and venom stays 50.
        host.tap(380, 30);
        until(() -> !p.waiting_bomb_response, 2000);
        assertFalse(p.bomb_active[p.LOCAL]);
        assertEquals(50, p.venom[p.LOCAL]);

        // a button's flash grows about the button's centre: at scale 1 a 10-pixel image at (0,100) covers 95..115
        Bitmap frame = Bitmap.createBitmap(20, 240, Bitmap.Config.ARGB_8888);
        Bitmap image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        p.FlashBitmap(new Canvas(frame), image, 0, 100, 1f, new Paint());
        // (5,105) lies inside the drawn rows 95..115 and (5,200) lies outside them.
        assertNotEquals(0, Color.alpha(frame.getPixel(5, 105)));
        assertEquals(0, Color.alpha(frame.getPixel(5, 200)));
    }

    @Test
    public void pauseHoldsTheGameAndBackAbortsIt() {
        MainGamePanel p = play(0, 0);
        // The controller is paused directly; turn_tick is read only after 300 ms, so a turn
        // already under way can finish before the comparison.
        host.stack.peek().pause();
        host.step(300);
        int tick = p.turn_tick;
        host.step(1500);
        assertEquals(tick, p.turn_tick);
        host.stack.peek().resume();
        host.step(1500);
        assertNotEquals(tick, p.turn_tick);

        // Back during a game sets user_abort and game_finished; after 2100 ms a centre tap returns
        // to the launcher.
        host.back();
        assertTrue(p.user_abort);
        assertTrue(p.game_finished);
        host.step(2100);
        host.tap(400, 240);
        host.step(200);
        assertSame(m, host.front());
    }

    @Test
    public void venomPurchaseIsUnpaidAndAPaidOneAsksForTheVenom() {
        MainGamePanel p = play(0, 0);
        List<String> sent = new ArrayList<>();
        // This client records what is sent instead of sending it, and is never connected.
        p.connection = new WebSocketClient(URI.create("wss://localhost:1")) {
            @Override public void send(String text) { sent.add(text); }
            @Override public void onOpen(ServerHandshake h) { }
            @Override public void onMessage(String s) { }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception e) { }
        };
        // the venom buttons take the touch where the ability buttons stand aside
        p.ability_transition = 0;
        // With the unpaid store this tap starts no purchase and sends no check_venom message.
        host.tap(p.venom1_button_rect.centerX(), p.venom1_button_rect.centerY());
        host.step(200);
        assertFalse(m.doing_game_purchase);
        assertFalse(p.do_check_venom);
        assertTrue(sent.stream().noneMatch(s -> s.contains("check_venom")));

        // The store now reports viper_venom_2 as owned, so the second button sends check_venom.
        BillingHelper.store = sku -> sku.equals("viper_venom_2");
        host.tap(p.venom2_button_rect.centerX(), p.venom2_button_rect.centerY());
        host.step(300);
        assertTrue(sent.stream().anyMatch(s -> s.contains("\"msg\":\"check_venom\"")));
    }

    @Test
    public void spidersAreDraggedKeptApartAndASquishedOneBecomesAnOrb() {
        MainGamePanel p = play(0, 0);
        // The test waits for add_heart to reach 0, then clears the spiders so only the two placed
        // here exist.
        until(() -> p.add_heart == 0, 5000);
        p.spiders.clear();
        // speed 0: neither walks between the release and the check
        spider_obj s = new spider_obj(200, 240, 0, 0, 80 / 3f, 0, 80, 4);
        spider_obj other = new spider_obj(210, 250, 0, 0, 80 / 3f, 0, 80, 4);
        p.spiders.add(s);
        p.spiders.add(other);
        // Swipes 300 pixels one way and then back, at most 20 times, until the spider has lost a
        // leg.
        for (int i = 0; i < 20 && s.legs_lost == 0; i++) {
            host.swipe(s.body_position.x, s.body_position.y, s.body_position.x + (i % 2 == 0 ? 300 : -300), s.body_position.y);
        }
        assertTrue(s.legs_lost > 0);
        float dx = s.body_position.x - other.body_position.x, dy = s.body_position.y - other.body_position.y;
        // The two spiders start about 14 pixels apart and must end at least 79 pixels apart.
        assertTrue(Math.sqrt(dx * dx + dy * dy) >= 79);

        host.tap(s.body_position.x, s.body_position.y);
        assertTrue(s.spider_squished);
        // The orb's cell is the body position divided by the screen scale, one row above the
        // spider's y.
        int bx = (int) (s.body_position.x / m.X_SCALE), by = (int) (s.body_position.y / m.Y_SCALE) - 1;
        until(() -> s.processed, 3000);
        until(() -> p.orbs[bx][by] != null, 3000);
    }

    @Test
    public void hueFilterTurnsRedTowardGreenFor120Degrees() {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(android.graphics.Color.RED);
        paint.setColorFilter(ColorFilterGenerator.adjustHue(120, 0));
        new android.graphics.Canvas(b).drawPaint(paint);
        int c = b.getPixel(0, 0);
        // luminance kept: pure red turns to a darker green
        assertTrue(android.graphics.Color.green(c) > 100);
        // Red and blue must each be within 20 of 0.
        assertEquals(0, android.graphics.Color.red(c), 20);
        assertEquals(0, android.graphics.Color.blue(c), 20);
    }
}
