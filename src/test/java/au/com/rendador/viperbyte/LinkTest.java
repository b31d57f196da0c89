/*
 * Tests the panel's network link by itself. A Rig-built panel gets outgoing moves placed straight
 * into its transmit queue and incoming move and ping messages fed in directly, and assertions
 * check which remote moves it keeps, what it echoes back and what stays queued. online() adds a
 * second member, "rival", to the Play Games room named for the local user and rival, and decodes
 * each arrival into heard, so a test can see what the panel sent. leave() takes rival out again
 * after each test.
 */
package au.com.rendador.viperbyte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import playgames.PlayGames;

/** The link between the two games: moves taken in tick order, acknowledgements, pings, resends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkTest {

    final Rig rig = new Rig();
    final MainGamePanel p = rig.panel();
    /**
     * Messages that reached rival, decoded and in arrival order; this stays empty unless online()
     * joined the room.
     */
    final List<MainGamePanel.msg_obj> heard = new ArrayList<>();
    String room;

    /** An online game against the named player "rival", whose side of the room records what arrives. */
    void online() {
        p.solo_mode = false;
        rig.m.OpponentID = "rival";
        room = PlayGames.roomOf(rig.m.getUserID(), "rival");
        // Decoding with this same panel's DecodeMessage makes each heard entry directly comparable
        // with what the panel encoded.
        PlayGames.join(room, "rival", rtm -> heard.add(p.DecodeMessage(new String(rtm.getMessageData(), StandardCharsets.UTF_8))));
    }

    @After
    public void leave() {
        // Only online() sets room, so a test that never went online has nothing to leave.
        if (room != null) {
            PlayGames.leave(room, "rival");
        }
    }

    /**
     * Only msg, tick, the send time p and the acknowledged rx are set; every other field keeps
     * what a new msg_obj holds.
     */
    MainGamePanel.msg_obj move(int tick, long sent, int rx) {
        MainGamePanel.msg_obj m = p.new msg_obj();
        m.msg = "move";
        m.tick = tick;
        m.p = sent;
        m.rx = rx;
        return m;
    }

    /**
     * Entries go in argument order, so queue(3, 4, 7, 5) makes an unsorted queue, which clearTxQue
     * depends on.
     */
    void queue(int... ticks) {
        for (int t : ticks) {
            p.transmit_que.addLast(p.new tx_msg(t, "t" + t));
        }
    }

    int[] queued() {
        return p.transmit_que.stream().mapToInt(t -> t.tick).toArray();
    }

    /**
     * With last_rx at 7, tick 8 is the only tick taken: it becomes last_rx and the single remote
     * move, and it gets one ping back that carries its p of 1234 and rx 8. The first move's rx of
     * 0 acknowledges nothing.
     */
    @Test
    public void onlyTheNextTickIsTakenAndEachTakenMoveWithATimeIsEchoed() {
        online();
        p.last_rx = 7;
        queue(5, 6);
        MainGamePanel.msg_obj eight = move(8, 1234, 0);
        p.netinputmove(eight);
        assertEquals(8, p.last_rx);
        assertEquals(1, p.remote_moves.size());
        assertSame(eight, p.remote_moves.getFirst());
        assertEquals(1, heard.size());
        MainGamePanel.msg_obj ping = heard.get(0);
        assertEquals("ping", ping.msg);
        assertEquals(1234, ping.p);
        assertEquals(8, ping.rx);
        assertFalse(ping.at);

        // a second 8 and a 10 are dropped, but the 10 still acknowledges up to its rx
        MainGamePanel.msg_obj again = move(8, 1234, 0);
        MainGamePanel.msg_obj ten = move(10, 1234, 5);
        p.netinputmove(again);
        p.netinputmove(ten);
        assertEquals(8, p.last_rx);
        assertEquals(1, p.remote_moves.size());
        assertEquals(1, heard.size());
        // Dropped moves are handed back to msg_store for reuse rather than kept.
        assertTrue(p.msg_store.contains(again) && p.msg_store.contains(ten));
        // The ten's rx of 5 clears queued tick 5 even though the move itself is dropped, so only 6
        // remains.
        assertArrayEquals(new int[]{6}, queued());
    }

    @Test
    public void anAcknowledgementDropsQueuedMovesUpToTheFirstNewerOne() throws Exception {
        queue(3, 4, 7, 5);
        // On 3, 4, 7, 5, ticks are removed from the head while they are at most 4, and removal
        // stops at 7, so 5 stays behind it. The two removed entries land in tx_msg_store.
        p.clearTxQue(4);
        assertArrayEquals(new int[]{7, 5}, queued());
        assertEquals(2, p.tx_msg_store.size());
        p.clearTxQue(6);
        assertArrayEquals(new int[]{7, 5}, queued());
        p.clearTxQue(7);
        assertArrayEquals(new int[0], queued());
        // The private lock is read by reflection to show that no clearTxQue call leaves it held.
        Field lock = MainGamePanel.class.getDeclaredField("_tx_mutex");
        lock.setAccessible(true);
        assertFalse(((ReentrantLock) lock.get(p)).isLocked());
    }

    @Test
    public void thePingAverageIsTakenOverMoreThanTwiceXGridNonZeroSamples() {
        // Every ping below carries rx 2, so tick 2 is acknowledged and only 9 remains queued.
        queue(2, 9);
        long sum = 0;
        int n = 0;
        // n counts only the calls after which last_ping reads nonzero, and sum adds those, so sum
        // / 41 is the expected mean once the 41st counted sample is taken.
        for (int i = 0; n < 41; i++) {
            // every tenth is sent "in the future": half of a round trip of -1 to 2 ms is 0, which is not counted
            long sent = i % 10 == 5 ? System.currentTimeMillis() + 1 : System.currentTimeMillis() - 100 - 10 * i;
            p.netinputping(move(0, sent, 2));
            if (p.last_ping != 0) {
                n++;
                sum += p.last_ping;
            }
            // At 40 counted samples the average is still unset. The 41st sets it and resets the
            // count and total to 0.
            if (n == 40) {
                assertEquals(40, p.last_ping_count);
                assertEquals(0, p.last_ping_average);
            }
        }
        assertEquals(sum / 41, p.last_ping_average);
        assertEquals(0, p.last_ping_count);
        assertEquals(0, p.last_ping_total);
        assertArrayEquals(new int[]{9}, queued());

        MainGamePanel.msg_obj withUdp = move(0, System.currentTimeMillis(), 2);
        withUdp.at = true;
        p.netinputping(withUdp);
        assertTrue(p.opponent_received_UDP);
    }

    /**
     * The throttle trace runs as follows. Move 1 goes out (1). The immediate null and the one at
     * 250 ms send nothing. At 300 ms the queue [1] is resent (1). Move 2 sends the whole queue [1,
     * 2]. After tick 1 is acknowledged, the last resend carries [2]. Together this gives 1, 1, 1,
     * 2, 2, with nothing on the websocket.
     */
    @Test
    public void emptyResendsAreThrottledTo300MsAndANamedOpponentGetsTheWholeQueue() {
        online();
        Rig.Socket server = new Rig.Socket();
        p.connection = server;
        p.SendGMessage(move(1, 0, 0));
        p.SendGMessage(null);
        p.last_SendGMessage_time = System.currentTimeMillis() - 250;
        p.SendGMessage(null);
        p.last_SendGMessage_time = System.currentTimeMillis() - 300;
        p.SendGMessage(null);
        p.SendGMessage(move(2, 0, 0));
        p.clearTxQue(1);
        p.last_SendGMessage_time = System.currentTimeMillis() - 300;
        p.SendGMessage(null);
        assertArrayEquals(new int[]{1, 1, 1, 2, 2}, heard.stream().mapToInt(m -> m.tick).toArray());
        assertEquals(0, server.sent.size());
    }

    @Test
    public void againstAnyoneAMoveGoesByWebsocketAloneWhileUdpIsUnconfirmed() {
        p.solo_mode = false;
        Rig.Socket server = new Rig.Socket();
        p.connection = server;
        p.SendGMessage(move(1, 0, 0));
        // Exactly one text goes to the recording socket, and decoding it gives back tick 1.
        assertEquals(1, server.sent.size());
        assertEquals(1, p.DecodeMessage(server.sent.get(0)).tick);
        // more than 10 s after the UDP set-up (here never), unconfirmed UDP carries and queues nothing
        assertEquals(0, p.transmit_que.size());
    }
}
