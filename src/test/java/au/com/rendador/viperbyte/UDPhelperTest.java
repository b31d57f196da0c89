/*
 * Checks the UDP helper with real loopback sockets on ports found free just before, polling the
 * panel from the test thread because datagrams arrive on another thread. Every helper is killed at
 * the end so its port is released.
 */
package au.com.rendador.viperbyte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The UDP channel on loopback: a helper bound to port P sends to 127.0.0.1 port P, so it receives
 * its own datagrams, as each game's helper would receive the relayed ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UDPhelperTest {

    final MainGamePanel p = new Rig().panel();

    /**
     * Lets the system choose a free port, then closes the socket so the helper can bind it.
     */
    static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Polls every 10 ms for about 5 seconds; on timeout it simply returns, so the next assertion
     * reports the failure.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void datagramsReachTheEngineInTheOrderSent() throws Exception {
        UDPhelper udp = new UDPhelper(p, "127.0.0.1", freePort());
        try {
            // Send returns true once the datagram went out.
            assertTrue(udp.Send("{\"msg\":\"move\",\"x\":10,\"y\":5,\"tick\":1}"));
            assertTrue(udp.Send("{\"msg\":\"move\",\"x\":9,\"y\":5,\"tick\":2}"));
            await(() -> p.remote_moves.size() == 2);
            assertTrue(p.received_UDP);
            // tick 2 is taken only after tick 1
            assertArrayEquals(new int[]{1, 2}, p.remote_moves.stream().mapToInt(m -> m.tick).toArray());
        } finally {
            udp.kill();
        }
    }

    @Test
    public void aHelperThatIsClosedOrCouldNotBindRefusesToSend() throws Exception {
        int port = freePort();
        UDPhelper first = new UDPhelper(p, "127.0.0.1", port);
        // The port is already bound by the first helper, so the second cannot bind and refuses to
        // send.
        UDPhelper second = new UDPhelper(p, "127.0.0.1", port);
        assertFalse(second.Send("x"));
        first.kill();
        // The socket may be cleared only some time after kill, so the test waits for null.
        await(() -> first.socket == null);
        assertFalse(first.Send("x"));
        // Nothing was sent successfully, so no datagram came back.
        assertFalse(p.received_UDP);
    }
}
