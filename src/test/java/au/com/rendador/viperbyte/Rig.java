/*
 * Gives the rule tests a started launcher activity, fresh solo game panels on it, reflective calls
 * to private methods, and a websocket client whose send only records the text. The constructor
 * sets the first-use preference before starting the host; each panel() call then builds,
 * initialises and starts a new board on the same activity.
 */
package au.com.rendador.viperbyte;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/** For the rule tests: the launcher, solo game panels on its 20x10 grid, a server socket that only records, private calls. */
class Rig {
    final Host host = new Host();
    final MultiplayerActivity m;

    Rig() {
        // Written before start(): with "1" the launcher brings the help screen to the front, as
        // ScoreScreenTest shows.
        Host.pref("first_time", "0");
        m = host.start();
    }

    /** A solo board: local head (10,3) heading right, the computer's head (10,5) heading left. */
    MainGamePanel panel() {
        MainGamePanel p = new MainGamePanel(m);
        p.Initialize();
        p.netstartgame(null);
        return p;
    }

    /**
     * Takes the first method with this name and argument count that the target's own class
     * declares; inherited methods are not searched, and overloads with equal counts cannot be told
     * apart. An exception thrown inside the method is rethrown with its real cause, and a missing
     * method fails the test.
     */
    static Object call(Object target, String name, Object... args) {
        for (Method f : target.getClass().getDeclaredMethods()) {
            if (f.getName().equals(name) && f.getParameterCount() == args.length) {
                // Needed because the methods reached this way are private.
                f.setAccessible(true);
                try {
                    return f.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /**
     * Keeps every text passed to send in sent instead of writing it; nothing here connects it.
     */
    static class Socket extends WebSocketClient {
        final List<String> sent = new ArrayList<>();

        Socket() {
            // The address only satisfies the superclass constructor.
            super(URI.create("wss://127.0.0.1:1"));
        }

        @Override public void send(String text) { sent.add(text); }
        @Override public void onOpen(ServerHandshake h) { }
        @Override public void onMessage(String s) { }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception e) { }
    }
}
