/*
 * Drives the launcher's score screen on an 800x480 landscape screen, tapping grid cells by pixel
 * and reading rendered frames through the bitmap surface shadow. Each test launches with saved
 * preference pairs, then checks the view's fields, stored preferences, the front activity or pixel
 * colours.
 */
package au.com.rendador.viperbyte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The score screen's jobs: launch, mode switch, help, settings, licence, device turning. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScoreScreenTest {

    // the score screen's 800x480 grid: cells of 104 pixels, gaps of 58 across and 21 down
    static final int CELL = 104, ROW = 125;

    /**
     * Centre x of column c: the first two sit 162 apart from 52, later ones 104 apart with 116
     * added, e.g. column(0)=52, column(1)=214, column(2)=2*104+116+52=376, column(4)=584.
     */
    static float column(int c) {
        return c < 2 ? c * 162 + 52 : c * CELL + 116 + 52;
    }

    /**
     * Centre y of row r, 125 apart from 52: rows 0, 1 and 2 give 52, 177 and 302.
     */
    static float row(int r) {
        return r * ROW + 52;
    }

    Host host = new Host();

    /**
     * Counts pixels with red above 200 and blue below 80 in the 100x100 square around (cx, cy);
     * the square must lie inside the bitmap, since getPixel throws outside it.
     */
    static int reddish(Bitmap b, float cx, float cy) {
        int n = 0;
        for (int x = (int) cx - 50; x < cx + 50; x++) {
            for (int y = (int) cy - 50; y < cy + 50; y++) {
                int p = b.getPixel(x, y);
                if (Color.red(p) > 200 && Color.blue(p) < 80) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void launchShowsTheSavedProgress() {
        // Arguments are preference key and value pairs; here the solo progress is level 1, stage
        // 2.
        MultiplayerActivity m = host.launch("solo_mode", "1", "solo_player_level", "1", "solo_player_stage", "2");
        assertSame(m, host.front());
        assertTrue(m.scoreView.initialized);
        assertEquals(1, m.scoreView.level);
        assertEquals(2, m.scoreView.stage);
        Bitmap shot = host.shot();
        // level 0 fully ticked, level 1 ticked up to its stage: orange solo ticks; level 2 grey rings
        assertTrue(reddish(shot, column(4), row(0)) > 100);
        assertTrue(reddish(shot, column(3), row(1)) > 100);
        assertEquals(0, reddish(shot, column(4), row(2)));
        // a button image already at the cell size is kept, not recycled
        assertFalse(m.scoreView.getImage(R.drawable.info, 128, 128).isRecycled());
    }

    @Test
    public void modeSwitchIsSavedAndShowsThatModesProgress() {
        MultiplayerActivity m = host.launch("solo_mode", "1", "player_level", "3", "player_stage", "1");
        assertEquals(0, m.scoreView.level);
        // Column 0, row 0 switches mode; the non-solo progress (player_level 3) then shows instead
        // of the unset solo one, which read as level 0.
        host.tap(column(0), row(0));
        host.step(100);
        assertFalse(m.solo_mode);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(m).getInt("solo_mode", -1));
        assertEquals(3, m.scoreView.level);
        assertEquals(1, m.scoreView.stage);
    }

    @Test
    public void infoButtonOpensHelpAndFirstUseOpensItOnce() {
        // Set before start, so the first launch opens help by itself within the 700 ms stepped
        // next.
        Host.pref("first_time", "1");
        host.start();
        host.step(700);
        assertTrue(host.front() instanceof InfoActivity);
        TextView help = host.front().findViewById(R.id.help_text);
        assertTrue(help.getText().toString().contains("Swipe"));
        host.back();
        host.step(300);
        assertTrue(host.front() instanceof MultiplayerActivity);
        // After help has been shown and left, the flag reads 0, so only the button at column 0,
        // row 1 reopens help.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("first_time", 1));
        host.tap(column(0), row(1));
        host.step(100);
        assertTrue(host.front() instanceof InfoActivity);
    }

    @Test
    public void settingsShowsTheMainScreenAndBack() {
        MultiplayerActivity m = host.launch();
        // Column 0, row 2 shows the settings screen, which detaches the score view until back is
        // pressed.
        host.tap(column(0), row(2));
        host.step(100);
        assertNull(m.scoreView.getParent());
        m.findViewById(R.id.back_button).performClick();
        host.step(100);
        assertNotNull(m.scoreView.getParent());
    }

    @Test
    public void unownedGameStaysLockedAfterBuyNow() {
        MultiplayerActivity m = host.launch("solo_mode", "1", "solo_player_level", "2");
        // At solo level 2, column 2, row 2 opens a buy dialog and leaves the launcher in front.
        host.tap(column(2), row(2));
        host.step(100);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertSame(m, host.front());
        // Buy now goes to BillingHelper, whose store answers unpaid, so the licence stays unowned
        // and a second tap again starts nothing.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step(100);
        assertFalse(m.own_game);
        assertFalse(m.mHelper.isOwned("viperbyte_license"));
        host.tap(column(2), row(2));
        host.step(100);
        assertSame(m, host.front());
    }

    @Test
    public void tiltTurnsTheScoreScreen() {
        MultiplayerActivity m = host.launch();
        Bitmap upright = host.shot();
        // Gravity along y sets the target angle to -90 at once; the shown angle reaches it within
        // 1500 ms of steps, and the frame then differs.
        host.tilt(0, 9.8f);
        assertEquals(-90f, m.targetAngle, 0);
        host.step(1500);
        assertEquals(-90f, m.deviceAngle, 0);
        assertFalse(upright.sameAs(host.shot()));
    }
}
