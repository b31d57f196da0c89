/*
 * A stand-in for the game's server, written from what the client code sends and reads
 * (MainGamePanel, myWebSocket, UDPhelper). A wss server on port 43210 that keeps a record per
 * player id in memory, pairs two joins, starts their game, picks the network master, relays the
 * game's messages between the pair and answers player_stats and game_over; two UDP relays (43220
 * for the player that is not the game master, 43221 for the game master) pass datagrams on to the
 * partner. Run: java gameserver.GameServer [bind address] [PKCS12 keystore, password changeit].
 */
package gameserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class GameServer extends WebSocketServer {

    public static final int PORT = 43210;
    public static final int UDP_PORT = 43220;          // bound by the player that is not the game master
    public static final int UDP_MASTER_PORT = 43221;   // bound by the game master
    public static final int START_VENOM = 100000;

    /** What the server keeps per player id; the solo values are the ones a solo_join reports. */
    static class Record {
        int venom = START_VENOM, level, stage, winTotal, loseTotal, gamesPlayed;
        int soloLevel, soloStage, soloGamesPlayed;
    }

    /** One game connection (attached to its websocket). */
    static class Player {
        final WebSocket ws;
        final InetAddress address;
        String id;
        String opponent;
        Game game;
        int fps;
        InetSocketAddress udp;   // learned from its first datagram

        Player(WebSocket ws) {
            this.ws = ws;
            address = ws.getRemoteSocketAddress().getAddress();
        }

        Player partner() {
            return game == null ? null : game.master == this ? game.other : game.master;
        }

        int udpPort() {
            return game != null && game.master == this ? UDP_MASTER_PORT : UDP_PORT;
        }
    }

    static class Game {
        Player master, other;
        boolean running = true;
    }

    private static final Pattern MEMBER = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|([^,}\\s]*))");

    private final Map<String, Record> records = new HashMap<>();
    private final Map<String, Integer> waiting = new HashMap<>();   // want_to_play: player id -> level
    private final Set<Player> players = new LinkedHashSet<>();     // joined and still connected
    private final List<Player> unpaired = new ArrayList<>();
    private final Random random = new Random();
    private final Object lock = new Object();   // not the server itself: its stop() holds that while closing
    private final boolean udpRelay;
    private final DatagramSocket[] relays = new DatagramSocket[2];  // [0] on 43220, [1] on 43221
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    /**
     * A wss server on address; with udpRelay the UDP relays bind the same host at 43220 and 43221
     * (leave them off when the clients run on the server's own host: they bind those ports).
     */
    public GameServer(InetSocketAddress address, SSLContext ssl, boolean udpRelay) {
        super(address);
        this.udpRelay = udpRelay;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
    }

    public GameServer(InetSocketAddress address, SSLContext ssl) {
        this(address, ssl, true);
    }

    /** TLS context serving the key of a PKCS12 keystore whose password is "changeit". */
    public static SSLContext sslContext(String keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "0.0.0.0";
        String keystore = args.length > 1 ? args[1] : "target/gameserver.p12";
        new GameServer(new InetSocketAddress(host, PORT), sslContext(keystore)).start();
        System.out.println("game server stand-in: wss://" + host + ":" + PORT + ", UDP " + UDP_PORT + " and " + UDP_MASTER_PORT);
    }

    /** Starts the relays and the websocket server, and returns once it listens. */
    @Override
    public void start() {
        if (udpRelay) {
            for (int i = 0; i < 2; i++) {
                try {
                    relays[i] = new DatagramSocket(new InetSocketAddress(getAddress().getAddress(), UDP_PORT + i));
                } catch (IOException e) {
                    closeRelays();
                    throw new UncheckedIOException(e);
                }
                DatagramSocket socket = relays[i];
                int port = UDP_PORT + i;
                Thread t = new Thread(() -> relay(socket, port), "udp-relay-" + port);
                t.setDaemon(true);
                t.start();
            }
        }
        super.start();
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure != null) {
            closeRelays();
            throw new IllegalStateException(failure);
        }
    }

    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        closeRelays();
        super.stop(timeout, closeMessage);
    }

    private void closeRelays() {
        for (DatagramSocket socket : relays) {
            if (socket != null) {
                socket.close();
            }
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
        if (conn == null && started.getCount() > 0) {
            failure = ex;
            started.countDown();
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Player(conn));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Player p = conn.getAttachment();
        if (p != null) {
            synchronized (lock) {
                endGame(p);   // a player that drops out of a running game forfeits it
                players.remove(p);
                unpaired.remove(p);
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        synchronized (lock) {
            handle(conn.getAttachment(), text);
        }
    }

    private void handle(Player p, String text) {
        Map<String, String> m = parse(text);
        String msg = String.valueOf(m.get("msg"));
        if (msg.equals("join") || msg.equals("solo_join")) {
            join(p, m, msg.equals("solo_join"));
        } else if (msg.equals("want_to_play")) {
            record(m.get("player_id"));
            waiting.put(m.get("player_id"), number(m, "level"));
        } else if (p.id == null) {
            return;   // everything else comes after a join
        } else if (msg.equals("move") || msg.equals("ping")) {
            Player q = p.partner();
            if (q != null && q.ws.isOpen()) {
                q.ws.send(text);
            }
        } else if (msg.equals("fps_sample")) {
            fpsSample(p, number(m, "f"));
        } else if (msg.equals("end_game")) {
            endGame(p);
        } else if (msg.equals("game_finished")) {
            gameFinished(p, m);
        } else if (msg.equals("solo_game_finished")) {
            record(p.id).venom -= number(m, "l_venom");
            p.ws.send(message("game_over", 0));
        } else if (msg.equals("check_venom")) {
            p.ws.send(data(p, "player_stats", 0));
        }
    }

    private void join(Player p, Map<String, String> m, boolean solo) {
        p.id = m.get("player_id");
        p.opponent = m.getOrDefault("opponent_id", "anyone");
        waiting.remove(p.id);
        Record r = record(p.id);
        if (solo) {
            r.soloGamesPlayed = number(m, "games_played");
            r.soloLevel = number(m, "level");
            r.soloStage = number(m, "stage");
        }
        players.add(p);
        p.ws.send(data(p, "player_stats", 0));
        if (solo) {
            return;
        }
        for (Player q : unpaired) {
            if (q != p && (p.opponent.equals("anyone") && q.opponent.equals("anyone")
                    || p.opponent.equals(q.id) && q.opponent.equals(p.id))) {
                unpaired.remove(q);
                Game g = new Game();
                g.master = q;   // the one that waited is the game master
                g.other = p;
                q.game = p.game = g;
                long seed = random.nextLong();
                q.ws.send(data(q, "start_game", seed));
                p.ws.send(data(p, "start_game", seed));
                System.out.println("game: " + q.id + " (game master) and " + p.id);
                return;
            }
        }
        unpaired.add(p);
    }

    /** Once both samples are in, the game master becomes the network master at the lower rate. */
    private void fpsSample(Player p, int fps) {
        p.fps = fps;
        Player q = p.partner();
        if (q != null && q.fps > 0 && p.game.running) {
            int target = Math.max(10, Math.min(25, Math.min(p.fps, q.fps)));
            p.game.master.ws.send(message("network_master", target));
        }
    }

    private void endGame(Player p) {
        unpaired.remove(p);
        if (p.game != null && p.game.running) {
            p.game.running = false;
            Player q = p.partner();
            if (q.ws.isOpen()) {
                q.ws.send(message("forfeit_game", 0));
            }
        }
    }

    /** A win moves the stage on (three stages make a level), a loss puts it back to 0. */
    private void gameFinished(Player p, Map<String, String> m) {
        Record r = record(p.id);
        r.gamesPlayed++;
        r.venom -= number(m, "l_venom");
        if (number(m, "l_score") > number(m, "r_score")) {
            r.winTotal++;
            if (++r.stage == 3) {
                r.level++;
                r.stage = 0;
            }
        } else {
            r.loseTotal++;
            r.stage = 0;
        }
        if (p.game != null) {
            p.game.running = false;
        }
        p.ws.send(data(p, "player_stats", 0));
        p.ws.send(message("game_over", 0));
    }

    /** Passes a datagram on to the partner of the player it came from. */
    private void relay(DatagramSocket socket, int port) {
        byte[] buf = new byte[2048];
        DatagramPacket dp = new DatagramPacket(buf, buf.length);
        try {
            while (true) {
                dp.setLength(buf.length);
                socket.receive(dp);
                InetSocketAddress to = udpTarget((InetSocketAddress) dp.getSocketAddress(), port);
                if (to != null) {
                    relays[to.getPort() == UDP_MASTER_PORT ? 1 : 0].send(new DatagramPacket(buf, dp.getLength(), to));
                }
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    /**
     * The sender is the paired player already seen at that address and port, or else one not seen
     * yet whose websocket comes from that address and whose role binds that port.
     */
    private InetSocketAddress udpTarget(InetSocketAddress from, int port) {
        synchronized (lock) {
            Player sender = null;
            for (Player p : players) {
                if (p.game != null && p.udpPort() == port) {
                    if (from.equals(p.udp)) {
                        sender = p;
                        break;
                    }
                    if (p.udp == null && p.address.equals(from.getAddress())) {
                        sender = p;
                    }
                }
            }
            if (sender == null) {
                return null;
            }
            sender.udp = from;
            Player q = sender.partner();
            return q.udp != null ? q.udp : new InetSocketAddress(q.address, q.udpPort());
        }
    }

    private Record record(String id) {
        return records.computeIfAbsent(id, k -> new Record());
    }

    /** A session message, members in the order DataDecodeMessage reads them. */
    private String data(Player p, String name, long seed) {
        Record r = record(p.id);
        Player q = p.partner();
        StringBuilder s = new StringBuilder("{\"msg\":\"" + name + "\"");
        s.append(",\"player_id\":\"").append(p.id).append('"');
        s.append(",\"opponent_id\":\"").append(q != null ? q.id : p.opponent).append('"');
        s.append(",\"is_game_master\":").append(q != null && p.game.master == p);
        s.append(",\"seed\":").append(seed);
        s.append(",\"l_venom\":").append(r.venom);
        s.append(",\"r_venom\":").append(q != null ? record(q.id).venom : 0);
        s.append(",\"level\":").append(r.level);
        s.append(",\"stage\":").append(r.stage);
        s.append(",\"win_total\":").append(r.winTotal);
        s.append(",\"lose_total\":").append(r.loseTotal);
        s.append(",\"games_played\":").append(r.gamesPlayed);

        // Levels 0..the highest known: known players at each, and connected or waiting ones.
        int n = 1;
        for (Record x : records.values()) {
            n = Math.max(n, x.level + 1);
        }
        for (int level : waiting.values()) {
            n = Math.max(n, level + 1);
        }
        n = Math.min(n, 100);
        int[] total = new int[n];
        int[] active = new int[n];
        for (Record x : records.values()) {
            if (x.level < n) {
                total[x.level]++;
            }
        }
        Set<String> counted = new HashSet<>();
        for (Player x : players) {
            int level = record(x.id).level;
            if (counted.add(x.id) && level < n) {
                active[level]++;
            }
        }
        for (Map.Entry<String, Integer> e : waiting.entrySet()) {
            if (counted.add(e.getKey()) && e.getValue() >= 0 && e.getValue() < n) {
                active[e.getValue()]++;
            }
        }
        s.append(",\"total_count\":").append(n);
        for (int i = 0; i < n; i++) {
            s.append(",\"total_players").append(i).append("\":").append(total[i]);
            s.append(",\"active_total_players").append(i).append("\":").append(active[i]);
        }
        return s.append('}').toString();
    }

    /** A game message, members in the order EncodeMessage writes them, all zero but f. */
    private static String message(String name, int f) {
        return "{\"msg\":\"" + name + "\",\"x\":0,\"y\":0,\"c\":0,\"d\":0,\"cnt\":0,\"a\":false,\"s\":false,"
                + "\"e\":false,\"i\":false,\"b\":0,\"at\":false,\"f\":" + f + ",\"tick\":0,\"rx\":0,\"p\":0,"
                + "\"lp\":0,\"d2\":0,\"x2\":0,\"y2\":0,\"d3\":0,\"x3\":0,\"y3\":0,\"bt\":0,\"bx\":0,\"by\":0}";
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> m = new HashMap<>();
        Matcher x = MEMBER.matcher(text);
        while (x.find()) {
            m.put(x.group(1), x.group(2) != null ? x.group(2) : x.group(3));
        }
        return m;
    }

    private static int number(Map<String, String> m, String key) {
        try {
            return Integer.parseInt(m.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
