package au.com.rendador.viperbyte;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * Plays the device under Robolectric: an accelerometer, media info, sound loads that complete,
 * valid surfaces with their callbacks, the main looper run in step with real time, activities
 * started and finished as the system would, and a person's touches, back key, tilts and eyes.
 * Needs @GraphicsMode(NATIVE) and the ShadowBitmapSurfaceView shadow.
 */
public class Host {
    final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    final Set<SurfaceView> surfaced = new HashSet<>();
    ActivityController<? extends Activity> away;
    Dialog shownDialog;
    Bitmap window;
    long drawn;

    public Host() {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Robolectric's player posts a looping track's events twice over at each turn of it: a
        // track of a day never turns in a game, so the queue stays short however long it lasts.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
    }

    /** A setting or saved value, as the launcher's pref lines give them: whole numbers as ints. */
    public static void pref(String key, String value) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value.matches("-?\\d+")) {
            e.putInt(key, Integer.parseInt(value));
        } else {
            e.putString(key, value);
        }
        e.commit();
    }

    /** Starts the launcher with the help seen and the settings or saved values given, past its splash. */
    public MultiplayerActivity launch(String... prefs) {
        pref("first_time", "0");
        for (int i = 0; i < prefs.length; i += 2) {
            pref(prefs[i], prefs[i + 1]);
        }
        MultiplayerActivity m = start();
        step(700);
        return m;
    }

    public MultiplayerActivity start() {
        stack.push(Robolectric.buildActivity(MultiplayerActivity.class).setup());
        MultiplayerActivity m = (MultiplayerActivity) front();
        loadSounds(m);
        step(50);
        return m;
    }

    /** Each sound is loaded into one of the two pools: every load completes. */
    private static void loadSounds(MultiplayerActivity m) {
        for (java.lang.reflect.Field f : R.raw.class.getFields()) {
            for (android.media.SoundPool pool : new android.media.SoundPool[]{m.sound, m.sound2}) {
                try {
                    shadowOf(pool).notifyResourceLoaded(f.getInt(null), true);
                } catch (IllegalArgumentException notInThisPool) {
                    // loaded into the other pool, or music
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the main looper for ms of real time, taking each activity change as the system would. */
    public void step(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            long slice = Math.min(10, Math.max(1, end - System.currentTimeMillis()));
            try {
                Thread.sleep(slice);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice));
            manage();
        } while (System.currentTimeMillis() < end);
    }

    private void manage() {
        if (stack.isEmpty()) {
            return;
        }
        Activity top = front();
        Intent next = shadowOf(top).getNextStartedActivity();
        if (next != null) {
            stack.peek().pause().stop();
            Class<? extends Activity> cls = cls(next);
            stack.push(Robolectric.buildActivity(cls, next).setup());
            window = null;
        } else if (top.isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            if (done != away) {
                done.pause().stop();
            }
            done.destroy();
            surfaced.clear();
            window = null;
            if (!stack.isEmpty()) {
                stack.peek().restart().start().resume();
            }
        }
        Dialog d = ShadowDialog.getLatestDialog();
        shownDialog = d != null && d.isShowing() ? d : null;
        if (!stack.isEmpty()) {
            View screen = front().getWindow().getDecorView();
            surface(screen);
            if (System.currentTimeMillis() - drawn >= 16 && dirty(screen)) {
                draw(screen);
            }
        }
    }

    /** The device draws the window when a view in it asks, at most once a frame. */
    private static boolean dirty(View v) {
        if (v.isDirty()) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (dirty(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void draw(View screen) {
        drawn = System.currentTimeMillis();
        if (window == null || window.getWidth() != screen.getWidth() || window.getHeight() != screen.getHeight()) {
            window = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        }
        Canvas c = new Canvas(window);
        c.drawColor(Color.BLACK);
        screen.draw(c);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> cls(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Gives each laid-out SurfaceView its surface callbacks once, with its size. */
    private void surface(View v) {
        if (v instanceof SurfaceView && v.getWidth() > 0 && surfaced.add((SurfaceView) v)) {
            ShadowBitmapSurfaceView s = Shadow.extract(v);
            ShadowBitmapSurfaceView.BitmapHolder h = (ShadowBitmapSurfaceView.BitmapHolder) s.getFakeSurfaceHolder();
            for (SurfaceHolder.Callback cb : h.getCallbacks()) {
                cb.surfaceCreated(h);
            }
            h.emitSurfaceChanged(PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                surface(g.getChildAt(i));
            }
        }
    }

    private View target() {
        return shownDialog != null ? shownDialog.getWindow().getDecorView() : front().getWindow().getDecorView();
    }

    private int[] offset(View target) {
        View screen = front().getWindow().getDecorView();
        if (target == screen) {
            return new int[]{0, 0};
        }
        return new int[]{(screen.getWidth() - target.getWidth()) / 2, (screen.getHeight() - target.getHeight()) / 2};
    }

    private void touch(int action, float x, float y, long down) {
        View t = target();
        int[] o = offset(t);
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x - o[0], y - o[1], 0);
        t.dispatchTouchEvent(e);
        e.recycle();
    }

    public void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        step(50);
        touch(MotionEvent.ACTION_UP, x, y, down);
        step(50);
    }

    public void swipe(float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x1, y1, down);
        for (int i = 1; i <= 5; i++) {
            step(20);
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, down);
        }
        touch(MotionEvent.ACTION_UP, x2, y2, down);
        step(50);
    }

    public void hold(float x, float y, long ms) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        step(ms);
        touch(MotionEvent.ACTION_UP, x, y, down);
        step(50);
    }

    public void back() {
        if (shownDialog != null) {
            shownDialog.dismiss();
        } else {
            front().onBackPressed();
        }
        step(50);
    }

    /** The user leaves the front activity (home key, a call): it is paused and stopped. */
    public void leave() {
        away = stack.peek();
        away.pause().stop();
    }

    /** The user leaves the front activity for ms of real time, then comes back to it. */
    public void pause(long ms) {
        leave();
        step(ms);
        if (stack.peek() == away) {
            away.restart().start().resume();
        }
        away = null;
        step(50);
    }

    /** An accelerometer reading, as a device held that way gives it, to each activity's listeners. */
    public void tilt(float ax, float ay) {
        for (ActivityController<? extends Activity> c : stack) {
            SensorManager sensors = (SensorManager) c.get().getSystemService(Context.SENSOR_SERVICE);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{ax, ay, 0}).build());
        }
        step(50);
    }

    /** What the screen shows: the view tree, the game panel's last frame, and a dialog over them. */
    public Bitmap shot() {
        View screen = front().getWindow().getDecorView();
        if (window == null) {
            draw(screen);
        }
        Bitmap b = window.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(b);
        for (SurfaceView v : surfaced) {
            Bitmap frame = ((ShadowBitmapSurfaceView) Shadow.extract(v)).getLatestFrame();
            if (frame != null && v.isAttachedToWindow()) {
                int[] at = new int[2];
                v.getLocationInWindow(at);
                c.drawBitmap(frame, at[0], at[1], null);
            }
        }
        if (shownDialog != null) {
            View d = shownDialog.getWindow().getDecorView();
            int[] o = offset(d);
            c.translate(o[0], o[1]);
            d.draw(c);
        }
        return b;
    }

    /** The words a dialog or the front screen shows, for a reader of the launcher's log. */
    public String describe() {
        StringBuilder s = new StringBuilder(front() == null ? "none" : front().getClass().getSimpleName());
        if (shownDialog != null) {
            s.append(" + dialog:");
            texts(shownDialog.getWindow().getDecorView(), s);
        }
        return s.toString();
    }

    private static void texts(View v, StringBuilder s) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            s.append(" [").append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), s);
            }
        }
    }
}
