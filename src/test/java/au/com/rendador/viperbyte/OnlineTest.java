package au.com.rendador.viperbyte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;
import playgames.PlayGames;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Online play through the game server stand-in: a quick game, the server's notices, Play Games rooms. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineTest {

    /**
     * The relative path is used both by the in-JVM server's sslContext and by the child server
     * process, which starts in the same working directory.
     */
    static final String KEYSTORE = "target/gameserver.p12";

    Host host = new Host();
    /**
     * until() steps every Host in this array. It holds one host until the two-player test replaces
     * it.
     */
    Host[] hosts = {host};
    GameServer server;
    /**
     * A copy-on-write list lets until() read it while the server's callbacks add to it.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();   // what the local stand-in received

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            // stop waits up to 1000 ms for the server to close, so the next test can bind the same
            // port.
            server.stop(1000);
        }
    }

    /** Steps every host in turn until done, failing after ms. */
    void until(BooleanSupplier done, long ms) {
        // done is checked before each round, so a condition that already holds costs no step. The
        // deadline is tested only between rounds, and each round calls step(25) on every host.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (Host h : hosts) {
                h.step(25);
            }
        }
    }

    static SharedPreferences prefs() {
        // Reads whatever MultiplayerActivity.activity refers to at call time, so it needs a
        // launcher to have been started first.
        return PreferenceManager.getDefaultSharedPreferences(MultiplayerActivity.activity);
    }

    /** The stand-in in this JVM on loopback (its UDP relays off), and the settings pointing at it. */
    MultiplayerActivity local(String... prefs) throws Exception {
        server = new GameServer(new InetSocketAddress("127.0.0.1", GameServer.PORT), GameServer.sslContext(KEYSTORE), false) {
            @Override
            public void onMessage(WebSocket conn, String text) {
                // The text is recorded before the server handles it, so heard contains it even if
                // handling throws.
                heard.add(text);
                super.onMessage(conn, text);
            }
        };
        server.start();
        // Both hosts are set before launch so the launcher reads the loopback address from its
        // first start.
        Host.pref("game_server_host", "127.0.0.1");
        Host.pref("server_host", "127.0.0.1");
        return host.launch(prefs);
    }

    /** The game that the front activity of h shows, once its websocket is set up. */
    MainGamePanel game(Host h) {
        // Waits for a GameActivity to reach the front with its websocket in place, failing after 5
        // s.
        until(() -> h.front() instanceof GameActivity && ((GameActivity) h.front()).game.connection != null, 5000);
        return ((GameActivity) h.front()).game;
    }

    /** A multiplayer game started from the launcher, once the server's player_stats reached it. */
    MainGamePanel joined(MultiplayerActivity m) {
        m.startQuickGame();
        MainGamePanel p = game(host);
        // venom_start reaching START_VENOM is taken as the sign that player_stats arrived.
        until(() -> p.venom_start == GameServer.START_VENOM, 5000);
        return p;
    }

    static String notice(String name) {
        // Lists every move member in encoding order with zeros, so DecodeMessage reads the whole
        // text, and only the msg name varies.
        return "{\"msg\":\"" + name + "\",\"x\":0,\"y\":0,\"c\":0,\"d\":0,\"cnt\":0,\"a\":false,\"s\":false,\"e\":false,"
                + "\"i\":false,\"b\":0,\"at\":false,\"f\":0,\"tick\":0,\"rx\":0,\"p\":0}";
    }

    /** Four won games for player id in the server's record: level 1, stage 1. */
    void fourWins(String id) throws Exception {
        // A bare websocket client joins solo as id against "anyone" and reports four finished
        // games, each won 1 to 0 with no venom left.
        List<String> got = new CopyOnWriteArrayList<>();
        WebSocketClient c = new WebSocketClient(URI.create("wss://127.0.0.1:" + GameServer.PORT)) {
            @Override public void onOpen(ServerHandshake h) { }
            @Override public void onMessage(String s) { got.add(s); }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception e) { e.printStackTrace(); }
        };
        assertTrue(c.connectBlocking());
        c.send("{\"msg\":\"solo_join\",\"player_id\":\"" + id + "\",\"opponent_id\":\"anyone\"}");
        for (int i = 0; i < 4; i++) {
            c.send("{\"msg\":\"game_finished\",\"l_venom\":0,\"l_score\":1,\"r_score\":0}");
        }
        // Waiting for four game_over replies makes sure each result was recorded before the client
        // closes.
        until(() -> got.stream().filter(s -> s.contains("\"game_over\"")).count() == 4, 5000);
        c.closeBlocking();
    }

    @Test
    public void multiplayerJoinStoresThePlayerStatsAndSetsTheScoreScreen() throws Exception {
        MultiplayerActivity m = local("solo_mode", "0");
        fourWins(m.getUserID());
        // Column 2, row 0 of the score screen is the cell that starts the game here.
        host.tap(ScoreScreenTest.column(2), ScoreScreenTest.row(0));
        MainGamePanel p = game(host);
        // set_stage is the last thing that player_stats sets, on the socket's thread
        until(() -> m.scoreView.set_stage == 1 && prefs().getInt("player_level", 0) == 1 && prefs().getInt("player_stage", 0) == 1, 5000);
        // These stored values are expected from the four recorded wins: 4 won, 4 played, and the
        // counts that the server reports.
        SharedPreferences s = prefs();
        assertEquals(GameServer.START_VENOM, s.getInt("player_venom", 0));
        assertEquals(4, s.getInt("player_win_total", 0));
        assertEquals(4, s.getInt("player_games_played", 0));
        assertEquals(2, s.getInt("total_count", 0));
        assertEquals(1, s.getInt("total_players1", 0));
        assertEquals(1, m.scoreView.set_level);
        assertEquals(1, m.scoreView.set_stage);
        assertEquals(1 * 3 + 1, m.games.getScore("career"));
        // Joining has stored the statistics but has not started play.
        assertFalse(p.game_started);

        // two want_to_play notices in quick succession: each goes on a link of its own and reaches the server
        String first = "{\"msg\":\"want_to_play\",\"player_id\":\"x1\",\"level\":0}";
        String second = "{\"msg\":\"want_to_play\",\"player_id\":\"x2\",\"level\":1}";
        m.scoreView.notify_quickgame.SendMessage(first);
        m.scoreView.notify_quickgame.SendMessage(second);
        // Each notice has to reach the server, in either order.
        until(() -> heard.contains(first) && heard.contains(second), 5000);
    }

    @Test
    public void soloGameGetsPlayerStatsAndItsFinishGetsGameOver() throws Exception {
        // Solo mode with 7 venom already marked as consumed in the preferences.
        MultiplayerActivity m = local("solo_mode", "1", "solo_venom_consumed", "7");
        host.tap(ScoreScreenTest.column(2), ScoreScreenTest.row(0));
        MainGamePanel p = game(host);
        until(() -> p.game_started && prefs().getInt("player_venom", 0) == GameServer.START_VENOM, 8000);
        // The game starts with the consumed 7 taken off the server's starting venom.
        assertEquals(GameServer.START_VENOM - 7, p.venom_start);
        assertEquals(7, m.solo_venom_consumed);

        // Raising the local score to WINNING_SCORE ends the game. After the server's game_over,
        // the consumed venom is expected back at 0 in both the field and the preferences.
        p.engine_score[p.LOCAL] = p.WINNING_SCORE;
        until(() -> p.game_over, 3000);
        until(() -> m.solo_venom_consumed == 0 && prefs().getInt("solo_venom_consumed", -1) == 0, 5000);
    }

    @Test
    public void forfeitEndGameAndWrongVersionNotices() throws Exception {
        MultiplayerActivity m = local("solo_mode", "0");

        // forfeit_game: the partner gave up; a near win becomes a win, a close score a draw
        MainGamePanel p = joined(m);
        // Traced here: at 15 to 10 the forfeit raises index 1 to 15, giving a draw. At 22 to 10 it
        // raises index 0 to 25, giving a win, and index 1 keeps 10.
        p.engine_score[0] = 15;
        p.engine_score[1] = 10;
        p.Message(notice("forfeit_game"));
        assertTrue(p.game_over);
        assertEquals(1, p.game_forfeited);
        assertEquals(15, p.engine_score[1]);
        p.engine_score[0] = 22;
        p.engine_score[1] = 10;
        p.Message(notice("forfeit_game"));
        assertEquals(25, p.engine_score[0]);
        assertEquals(10, p.engine_score[1]);
        // After the dialog appears on the launcher, back closes it before the next game is joined.
        backToScoreScreen(m);
        host.back();

        // end_game: the server closes the game
        MainGamePanel q = joined(m);
        // The game is still running until end_game arrives.
        assertFalse(q.game_finished);
        q.Message(notice("end_game"));
        assertTrue(q.game_finished);
        backToScoreScreen(m);
        host.back();

        // wrong_version with one port: no port left to try, the version dialog on the score screen
        MainGamePanel r = joined(m);
        // With a single port configured, wrong_version has nothing left to try. It flags the
        // launcher to show the version dialog and finishes the game.
        r.Message(notice("wrong_version"));
        assertTrue(m.show_wrong_version);
        assertEquals(1, r.server_try_count);
        assertTrue(r.game_finished);
        backToScoreScreen(m);
        // The newest AlertDialog carries the version message.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("version"));
    }

    /** The finished game returns to the launcher, which shows a dialog. */
    void backToScoreScreen(MultiplayerActivity m) {
        // Done once the launcher m is in front again and showing a dialog.
        until(() -> host.front() == m && host.shownDialog != null, 5000);
    }

    @Test
    public void namedOpponentMovesAndPingsGoThroughThePlayGamesRoom() throws Exception {
        MultiplayerActivity m = local("solo_mode", "0");
        m.startGame("friend");
        MainGamePanel p = game(host);
        // The panel has to be connected to the server before the room is used.
        until(() -> p.server_connected, 5000);
        String room = PlayGames.roomOf(m.getUserID(), "friend");
        List<String> friend = new CopyOnWriteArrayList<>();
        // friend joins the room named for the two ids and records every text it receives.
        PlayGames.join(room, "friend", (RealTimeMessage msg) -> friend.add(new String(msg.getMessageData(), StandardCharsets.UTF_8)));
        try {
            MainGamePanel.msg_obj move = p.new_msg();
            move.msg = "move";
            move.tick = 1;
            move.p = 4242;
            assertTrue(PlayGames.sendToRoom(room, "friend", p.EncodeMessage(move)));
            // last_rx and remote_moves are checked with no step in between, so the panel took the
            // move as part of sendToRoom itself.
            assertEquals(1, p.last_rx);
            assertEquals(1, p.remote_moves.size());
            // The ping reply is awaited while the host steps.
            until(() -> !friend.isEmpty(), 2000);
            String ping = friend.get(0);
            // The ping echoes the move's rx of 1 and its send time of 4242.
            assertTrue(ping, ping.startsWith("{\"msg\":\"ping\"") && ping.contains("\"rx\":1,\"p\":4242,"));
        } finally {
            PlayGames.leave(room, "friend");
        }
    }

    // Two players in this JVM, the stand-in on a test host of its own (network namespace gs)

    static int sh(String command) throws Exception {
        // The command is split on single spaces, so no argument may contain a space. Output is
        // discarded, and the exit code is returned.
        return new ProcessBuilder(command.split(" ")).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    /**
     * Exit codes are ignored, so this succeeds whether or not the link and namespace exist, which
     * lets it run both before and after the test.
     */
    static void dropNamespace() throws Exception {
        sh("ip link del vgs0");
        sh("ip netns del gs");
    }

    static String head(MainGamePanel p, int who) {
        // who 0 reads the local path and any other value the remote path, each at that side's head
        // index, giving x, y and direction as text.
        MainGamePanel.path_obj h = (who == 0 ? p.local_path : p.remote_path).get(p.head[who]);
        return h.x + "," + h.y + "," + h.direction;
    }

    @Test
    public void quickGameBetweenTwoPlayersThroughTheServerOnItsOwnHostUntilOneStaysAway() throws Exception {
        Process gs = null;
        MainGamePanel[] ps = new MainGamePanel[2];
        try {
            // Leftovers from an earlier run would make the setup commands below fail.
            dropNamespace();
            for (String c : new String[]{"ip netns add gs", "ip link add vgs0 type veth peer name vgs1",
                    "ip link set vgs1 netns gs", "ip addr add 10.77.0.1/24 dev vgs0", "ip link set vgs0 up",
                    "ip netns exec gs ip addr add 10.77.0.2/24 dev vgs1", "ip netns exec gs ip link set vgs1 up",
                    "ip netns exec gs ip link set lo up"}) {
                assertEquals(c, 0, sh(c));
            }
            gs = new ProcessBuilder("ip", "netns", "exec", "gs", System.getProperty("java.home") + "/bin/java",
                    "-cp", System.getProperty("java.class.path"), "gameserver.GameServer", "10.77.0.2", KEYSTORE)
                    .redirectErrorStream(true).redirectOutput(new File("target/gameserver-online.log")).start();
            long end = System.currentTimeMillis() + 30000;
            // Tries a TCP connect every 100 ms with a 250 ms timeout, failing if the process exits
            // or 30 s pass.
            for (boolean open = false; !open; ) {
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress("10.77.0.2", GameServer.PORT), 250);
                    open = true;
                } catch (IOException e) {
                    assertTrue("the stand-in listens", gs.isAlive() && System.currentTimeMillis() < end);
                    Thread.sleep(100);
                }
            }

            // The preferences are set before either host starts, so both launchers use the
            // namespaced server in multiplayer mode.
            Host.pref("game_server_host", "10.77.0.2");
            Host.pref("server_host", "10.77.0.2");
            Host.pref("solo_mode", "0");
            Host.pref("first_time", "0");
            hosts = new Host[]{host, new Host()};
            // each panel keeps the launcher that was the latest when it was built
            for (int i = 0; i < 2; i++) {
                // Each host is started, stepped 700 and tapped on the start cell in turn, and its
                // panel is taken once its websocket is set.
                MultiplayerActivity m = hosts[i].start();
                hosts[i].step(700);
                hosts[i].tap(ScoreScreenTest.column(2), ScoreScreenTest.row(0));
                ps[i] = game(hosts[i]);
                assertEquals(m, ps[i].M);
            }
            MainGamePanel a = ps[0], b = ps[1];
            until(() -> a.game_started && b.game_started, 20000);
            // Exactly one of the two sides is game master.
            assertNotEquals(a.is_game_master, b.is_game_master);

            // b steers down; a sees b's snake as its remote one, cell for cell, turn for turn
            int ta = a.turn_tick, tb = b.turn_tick;
            String start = head(a, 1);
            // A swipe from y 200 down to y 360 on b's host.
            hosts[1].swipe(400, 200, 400, 360);
            Map<Integer, String> seenByA = new HashMap<>(), bItself = new HashMap<>();
            String down = "," + b.DOWN;
            // The heads are recorded per turn tick on both sides. The wait ends once both have
            // advanced more than 8 turns, a's view of b has moved, some tick where a saw b heading
            // down matches b's own head for that tick, and both sides have received UDP.
            until(() -> {
                seenByA.put(a.turn_tick, head(a, 1));
                bItself.put(b.turn_tick, head(b, 0));
                return a.turn_tick > ta + 8 && b.turn_tick > tb + 8 && !head(a, 1).equals(start)
                        && seenByA.entrySet().stream().anyMatch(e -> e.getValue().endsWith(down) && e.getValue().equals(bItself.get(e.getKey())))
                        && a.received_UDP && b.received_UDP;
            }, 25000);

            // b's player leaves the game (home key); away over 30 s, b forfeits and a sees it
            hosts[1].leave();
            // Leaving the host pauses b's game.
            assertTrue(b.game_paused);
            // Moving the pause time 30 s back stands for a long absence without waiting for it.
            b.game_paused_time -= 30000;
            until(() -> a.game_forfeited == 1 && a.game_over && b.game_finished, 15000);
        } finally {
            for (MainGamePanel p : ps) {
                // The UDP links, the server process and the namespace are torn down even when an
                // assertion failed.
                if (p != null && p.udp != null) {
                    p.udp.kill();
                }
            }
            if (gs != null) {
                gs.destroyForcibly().waitFor();
            }
            dropNamespace();
        }
    }
}
