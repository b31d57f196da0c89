/*
 * Checks the panel's hand-written text codec. EncodeMessage writes members under fixed names in a
 * fixed order, and DecodeMessage and DataDecodeMessage read them back by walking that same order,
 * so a member out of place or a value that is not a number ends the reading. Messages passed to
 * delete_msg are reused by the next decode and keep whatever fields the new text leaves out.
 * get_member_value reads one named member and returns it together with the text that follows.
 */
package au.com.rendador.viperbyte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The game messages' text: what EncodeMessage writes and what the decoders read back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest {

    final MainGamePanel p = new Rig().panel();

    @Test
    public void aMoveRoundTripsAndCarriesTheStatisticOnlyWhenThereIsOne() {
        // s and i stay false yet still appear in the text, so booleans are written whatever their
        // value. p exceeds the int range and is carried whole.
        MainGamePanel.msg_obj a = p.new msg_obj();
        a.msg = "move"; a.x = 3; a.y = 4; a.c = 2; a.d = 1; a.cnt = 3; a.a = true; a.e = true; a.b = 2; a.at = true;
        a.f = 30; a.tick = 17; a.rx = 16; a.p = 1234567890123L; a.lp = 250; a.d2 = 2; a.x2 = 3; a.y2 = 5;
        a.d3 = 3; a.x3 = 2; a.y3 = 5; a.bt = -1; a.bx = 7; a.by = 8;
        String plain = "{\"msg\":\"move\",\"x\":3,\"y\":4,\"c\":2,\"d\":1,\"cnt\":3,\"a\":true,\"s\":false,\"e\":true,"
                + "\"i\":false,\"b\":2,\"at\":true,\"f\":30,\"tick\":17,\"rx\":16,\"p\":1234567890123,\"lp\":250,"
                + "\"d2\":2,\"x2\":3,\"y2\":5,\"d3\":3,\"x3\":2,\"y3\":5,\"bt\":-1,\"bx\":7,\"by\":8";
        assertEquals(plain + "}", p.EncodeMessage(a));

        // Once these five are set, their group is appended after by. The plain encoding above
        // shows that the group is left out while they hold their defaults.
        a.st = 4; a.lv = 10; a.rv = 20; a.ls = 5; a.rs = 6;
        String withStat = p.EncodeMessage(a);
        assertEquals(plain + ",\"st\":4,\"lv\":10,\"rv\":20,\"ls\":5,\"rs\":6}", withStat);

        MainGamePanel.msg_obj b = p.DecodeMessage(withStat);
        assertEquals("move", b.msg);
        // The fields are compared as longs so that the long p can sit beside the int fields in one
        // array.
        assertArrayEquals(new long[]{3, 4, 2, 1, 3, 2, 30, 17, 16, 1234567890123L, 250, 2, 3, 5, 3, 2, 5, -1, 7, 8, 4, 10, 20, 5, 6},
                new long[]{b.x, b.y, b.c, b.d, b.cnt, b.b, b.f, b.tick, b.rx, b.p, b.lp, b.d2, b.x2, b.y2, b.d3, b.x3, b.y3, b.bt, b.bx, b.by,
                        b.st, b.lv, b.rv, b.ls, b.rs});
        assertTrue(b.a && !b.s && b.e && !b.i && b.at);
    }

    @Test
    public void missingMembersAreSkippedAndOneOutOfOrderStopsTheRest() {
        // y, c and the other absent members are skipped. x, d and tick are still found because
        // they come in encoding order, and y stays 0.
        MainGamePanel.msg_obj m = p.DecodeMessage("{\"msg\":\"move\",\"x\":5,\"d\":2,\"tick\":9}");
        assertEquals("move", m.msg);
        assertArrayEquals(new int[]{5, 0, 2, 9}, new int[]{m.x, m.y, m.d, m.tick});

        // a recycled message keeps what the new text leaves out
        p.delete_msg(m);
        MainGamePanel.msg_obj again = p.DecodeMessage("{\"msg\":\"ping\",\"p\":77}");
        // DecodeMessage hands back the very message just deleted rather than a new one.
        assertSame(m, again);
        assertEquals("ping", again.msg);
        assertEquals(77, again.p);
        // x 5, d 2 and tick 9 remain from the earlier move because the ping text names none of
        // them.
        assertArrayEquals(new int[]{5, 2, 9}, new int[]{again.x, again.d, again.tick});

        // y before x: y is read, then x, d and all later members no longer match
        m = p.DecodeMessage("{\"msg\":\"move\",\"y\":7,\"x\":5,\"d\":2}");
        // y is read as 7. x then no longer matches, since it comes before y, and every member
        // after it is missed, so x and d stay 0.
        assertArrayEquals(new int[]{0, 7, 0}, new int[]{m.x, m.y, m.d});

        // a value that is no number ends the decoding there
        m = p.DecodeMessage("{\"msg\":\"move\",\"x\":five,\"y\":3}");
        // msg comes before x, so it is still read. Decoding stops at "five", which leaves x at 0
        // and y unread.
        assertEquals("move", m.msg);
        assertArrayEquals(new int[]{0, 0}, new int[]{m.x, m.y});
    }

    @Test
    public void sessionDataIsReadInOrderAndItsPlayerCountIsClamped() {
        // seed 12345678901 exceeds the int range. total_count claims 150 players, and 150 index
        // pairs follow.
        StringBuilder s = new StringBuilder("{\"msg\":\"player_stats\",\"player_id\":\"p1\",\"opponent_id\":\"p2\",\"is_game_master\":true,"
                + "\"seed\":12345678901,\"l_venom\":300,\"r_venom\":200,\"level\":2,\"stage\":1,\"win_total\":4,"
                + "\"lose_total\":3,\"games_played\":7,\"total_count\":150");
        // Each index i writes total_players as 2i and active_total_players as i, so index 99
        // should read 198 and 99.
        for (int i = 0; i < 150; i++) {
            s.append(",\"total_players").append(i).append("\":").append(2 * i).append(",\"active_total_players").append(i).append("\":").append(i);
        }
        MainGamePanel.data_msg_obj d = p.DataDecodeMessage(s + "}");
        assertEquals("player_stats|p1|p2|true|12345678901", d.msg + "|" + d.player_id + "|" + d.opponent_id + "|" + d.is_game_master + "|" + d.seed);
        assertArrayEquals(new int[]{300, 200, 2, 1, 4, 3, 7}, new int[]{d.l_venom, d.r_venom, d.level, d.stage, d.win_total, d.lose_total, d.games_played});
        // The count of 150 is clamped to 100, and the arrays are filled up to index 99.
        assertEquals(100, d.total_count);
        assertEquals(198, d.total_players[99]);
        assertEquals(99, d.active_total_players[99]);

        // A negative count is clamped up to 0.
        assertEquals(0, p.DataDecodeMessage("{\"msg\":\"player_stats\",\"total_count\":-5}").total_count);
    }

    @Test
    public void aQuotedValueComesBackWithoutItsQuotes() {
        // The result is the text after the value, then the value with its quotes removed. Passing
        // r[0] back in reads the next member, leaving "}".
        String[] r = p.get_member_value("player_id", "{\"player_id\":\"p42\",\"level\":3}");
        assertArrayEquals(new String[]{",\"level\":3}", "p42"}, r);
        assertArrayEquals(new String[]{"}", "3"}, p.get_member_value("level", r[0]));
    }
}
