package au.com.rendador.viperbyte;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game as a device would, under Robolectric, and plays a person's input from the file
 * that -Dlaunch.input (or the first argument of main) names, one step a line:
 * pref KEY VALUE (before the start), tap X Y, swipe X1 Y1 X2 Y2, hold X Y MS, back, wait MS,
 * pause MS, tilt AX AY, shot NAME (NAME.png in -Dlaunch.out, default the working folder).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("launch.input", args[0]);
        }
        List<Failure> failures = new JUnitCore().run(Launcher.class).getFailures();
        for (Failure f : failures) {
            System.out.println(f.getTrace());
        }
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(new File(System.getProperty("launch.input")).toPath());
        File out = new File(System.getProperty("launch.out", "."));
        out.mkdirs();
        Host host = new Host();
        boolean started = false;
        for (String line : lines) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            if (w[0].equals("pref") && !started) {
                Host.pref(w[1], w[2]);
                System.out.println("> " + line.trim());
                continue;
            }
            if (!started) {
                started = true;
                host.start();
                System.out.println("started: " + host.describe());
            }
            switch (w[0]) {
                case "tap": host.tap(f(w[1]), f(w[2])); break;
                case "swipe": host.swipe(f(w[1]), f(w[2]), f(w[3]), f(w[4])); break;
                case "hold": host.hold(f(w[1]), f(w[2]), Long.parseLong(w[3])); break;
                case "back": host.back(); break;
                case "wait": host.step(Long.parseLong(w[1])); break;
                case "pause": host.pause(Long.parseLong(w[1])); break;
                case "tilt": host.tilt(f(w[1]), f(w[2])); break;
                case "shot":
                    try (FileOutputStream o = new FileOutputStream(new File(out, w[1] + ".png"))) {
                        host.shot().compress(Bitmap.CompressFormat.PNG, 100, o);
                    }
                    break;
                default: throw new IllegalArgumentException("unknown step: " + line);
            }
            System.out.println("> " + line.trim() + "   [" + host.describe() + "]");
            if (host.front() == null) {
                break;
            }
        }
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }
}
