/*
 * Sets up the game's drawing surface and carries its network traffic. Initialize sizes the score
 * text, the toolbar button rectangles and the grid arrays from screen density and the activity's
 * scale values. surfaceChanged runs it once, then opens the server connection and schedules the
 * runnable. Game messages are flattened to JSON-like text by EncodeMessage and read back by
 * DecodeMessage, which walks the text with get_member_value in a fixed member order. Message
 * dispatches server messages under _message_mutex, and path and message objects are recycled
 * through free lists guarded by _mutex.
 */
package au.com.rendador.viperbyte;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.hardware.SensorManager;
import android.os.Handler;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;

import org.java_websocket.client.WebSocketClient;

public class MainGamePanel extends SurfaceView implements SurfaceHolder.Callback {

    Rect bomb_button_rect;
    Rect exit_button_rect;
    path_obj[][] field;
    orb_obj[][] orbs;
    Rect sacrifice_button_rect;
    Rect shield_button_rect;
    /**
     * Minimum swipe length in pixels, set in Initialize to the larger screen density divided by
     * 4.5; for example 450 dpi gives 100 pixels.
     */
    int swipe_distance;
    Rect venom1_button_rect;
    Rect venom2_button_rect;

    /**
     * Read once when the panel is built; every grid size, scale and player setting used here comes
     * through this reference.
     */
    MultiplayerActivity M = MultiplayerActivity.activity;

    Handler handler = new Handler();

    boolean solo_mode = false;

    int WINNING_SCORE = 25;

    WebSocketClient connection;
    boolean server_connected;
    /**
     * Index into server_port of the endpoint now in use; wrong_version handling moves on to the
     * next entry through TryAnotherPort.
     */
    int server_try_count;

    String[] server_port;

    UDPhelper udp;
    /**
     * Whether UDP traffic has been confirmed from each side; SendGMessage keeps duplicating moves
     * over the websocket until both are true.
     */
    boolean received_UDP;
    boolean opponent_received_UDP;
    long UDP_connect_time;

    Paint paint;
    Paint butterfly_paint;
    TextPaint scorePaint;
    Paint shaderPaint;
    float score_y_base;
    /**
     * Two grid-column positions, left and right, where the score text is drawn; filled in
     * Initialize.
     */
    float[] score_offset;
    Rect scoreBounds;
    int score_width;
    int venom_width;
    int venom_height;

    boolean game_initialized;
    boolean game_over;
    /**
     * Set to 1 when the server reports a forfeit.
     */
    int game_forfeited;
    boolean is_network_master;
    boolean solo_mode_initialised;

    /**
     * Free lists of recycled objects: msg_store and path_store are guarded by _mutex, and
     * tx_msg_store is used while SendGMessage holds _tx_mutex.
     */
    LinkedList<msg_obj> msg_store;
    LinkedList<path_obj> path_store;
    LinkedList<tx_msg> transmit_que;
    LinkedList<tx_msg> tx_msg_store;

    /**
     * Scores indexed 0 and 1; the forfeit handling in Message compares and rewrites both entries.
     */
    int[] engine_score;
    /**
     * Time of the last periodic resend, used by SendGMessage to throttle null calls to one per 300
     * ms.
     */
    long last_SendGMessage_time;
    int waiting_fps;

    /**
     * _mutex guards the path and message pools, _message_mutex makes Message handle one server
     * message at a time, and _tx_mutex guards transmit_que while it is appended to and resent.
     */
    private final Lock _mutex;
    private final Lock _message_mutex;
    private final Lock _tx_mutex;

    int target_fps;

    private Runnable runnable;

    /**
     * An encoded game message tagged with the tick it belongs to, kept in transmit_que so it can
     * be resent.
     */
    class tx_msg {
        int tick;
        public String tx_str;

        public tx_msg(int _tick, String _tx_str) {
            tick = _tick;
            tx_str = _tx_str;
        }
    }

    /**
     * An item on the orb grid; cnt starts negative at a third of the frame rate, so at 30 fps it
     * begins at -10, and data starts equal to type.
     */
    class orb_obj {
        public int owner;
        public int x;
        public int y;
        public int type;
        public int data;
        public int cnt;

        public orb_obj(int owner, int x, int y, int type) {
            this.owner = owner;
            this.x = x;
            this.y = y;
            this.type = type;
            data = type;
            cnt = -target_fps / 3;
        }
    }

    /**
     * Must run before any drawing or grid use. The paint objects, scoreBounds and score_offset
     * have to exist already, because this method only configures them. prime_paths runs last,
     * after field has been rebuilt with every cell empty.
     */
    public void Initialize()
    {

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Takes the larger of the horizontal and vertical densities so the swipe threshold matches
        // the denser axis.
        int dpi = (int)((dm.xdpi > dm.ydpi) ? dm.xdpi : dm.ydpi);

        swipe_distance = (int)(dpi/4.5);

        paint.setAntiAlias(true);
        butterfly_paint.setAntiAlias(true);
        scorePaint.setAntiAlias(true);
        shaderPaint.setAntiAlias(true);

        // The gradient spans one grid row in height and is clamped beyond it, so every row-tall
        // shape gets the same light-to-grey fade.
        Shader shader = new LinearGradient(0, 0, 0, M.Y_SCALE + 1, 0xfff0f0f0, 0xffb0b0b0, Shader.TileMode.CLAMP);

        shaderPaint.setShader(shader);

        scorePaint.setStyle(Paint.Style.FILL);
        scorePaint.setTextSize(M.Y_SCALE);

        // Measures four of the widest digits at full row height to size the score area.
        // score_width rounds up to whole grid columns: a 100-pixel width with X_SCALE 40 gives
        // 100/40 = 2, plus 1, for 3 columns.
        scorePaint.getTextBounds("8888", 0, 4, scoreBounds);

        score_y_base = (M.Y_SCALE - scoreBounds.height()) / 2;
        score_width  = (scoreBounds.width() / M.X_SCALE) + 1;

        score_offset[0] = 1.f;
        // Right-hand score starts score_width columns in from the right edge; with X_GRID 20 and a
        // width of 3 it sits at column 17.5.
        score_offset[1] = (M.X_GRID - score_width) + 0.5f;

        // Switches to 0.4 of a row for the small venom marks and measures a single "o" to get
        // their size.
        scorePaint.setTextSize(M.Y_SCALE * 0.4f);

        scorePaint.getTextBounds("o", 0, 1, scoreBounds);

        venom_width  = scoreBounds.width();
        venom_height = scoreBounds.height();

        // Buttons are laid left to right from column 6.25, each 2 columns wide with a 0.3-column
        // gap and 1.5 rows tall: shield at 6.25–8.25, bomb at 8.55–10.55, exit at 10.85–12.85,
        // sacrifice at 13.15–15.15.
        float pos = 6.25f;
        float width = 2.f;

        float border = 0.3f;

        shield_button_rect    = new Rect((int)(pos*M.X_SCALE),0,(int)((pos+width)*M.X_SCALE),(int)(1.5*M.Y_SCALE));  pos += width + border;
        bomb_button_rect      = new Rect((int)(pos*M.X_SCALE),0,(int)((pos+width)*M.X_SCALE),(int)(1.5*M.Y_SCALE));  pos += width + border;
        exit_button_rect      = new Rect((int)(pos*M.X_SCALE),0,(int)((pos+width)*M.X_SCALE),(int)(1.5*M.Y_SCALE));  pos += width + border;
        sacrifice_button_rect = new Rect((int)(pos*M.X_SCALE),0,(int)((pos+width)*M.X_SCALE),(int)(1.5*M.Y_SCALE));  pos += width + border;

        // The venom buttons use fixed columns 8–11 and 12–15 rather than following pos.
        venom1_button_rect    = new Rect(8*M.X_SCALE,0,11*M.X_SCALE,(int)(1.5*M.Y_SCALE));
        venom2_button_rect    = new Rect(12*M.X_SCALE,0,15*M.X_SCALE,(int)(1.5*M.Y_SCALE));

        field = new path_obj[M.X_GRID][M.Y_GRID];

        orbs  = new orb_obj[M.X_GRID][M.Y_GRID];

        for (int i=0; i < M.X_GRID; i++) {
            for (int j=0; j < M.Y_GRID; j++) {
                field[i][j] = null;
                orbs[i][j]  = null;
            }
        }

        prime_paths();

        // Starts the waiting frame rate at the game's target rate.
        waiting_fps = target_fps;
    }

    /**
     * Runs setup only while there is no connection and solo mode is not yet initialised, so later
     * size changes leave the game untouched. In solo mode the game is started locally first, and
     * the websocket is still opened afterwards. The runnable is posted to start the periodic loop
     * 1 ms later.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        if (connection == null && !solo_mode_initialised) {
            Initialize();
            server_connected = false;

            if (solo_mode) {
                solo_mode_initialised = true;
                netstartgame(null);
                game_initialized = true;
            }

            connection = connectWebSocket(this, server_port[server_try_count]);

            handler.postDelayed(runnable, 1);

        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Registers the activity itself as the accelerometer listener each time the surface is
        // created.
        M.mSensorManager.registerListener(M, M.mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Sends raw text over the websocket. It does nothing in solo mode, and any send failure ends
     * the session through Close.
     */
    public void SendMessage(String tx_str) {

        if (!solo_mode) {
            try {
                connection.send(tx_str);
            } catch (Exception e) {
                e.printStackTrace();
                Close();
            }
        }
    }

    /**
     * Picks the peer channel: when a specific opponent is set, the activity's broadcastData is
     * used, and for "anyone" the UDP helper is used. A false result from either ends the session.
     */
    public void SendGplusMessage(String tx_str) {

        if (!solo_mode) {
            if (M.OpponentID != "anyone") {
                if (!M.broadcastData(tx_str)) {
                    Close();
                }
            }
            else {
                if (!udp.Send(tx_str)) {
                    Close();
                }
            }
        }
    }

    /**
     * A null msg asks only for a periodic resend and goes ahead at most every 300 ms; for example
     * a null call at 1000 ms after a send at 800 ms is skipped. A real message always goes ahead
     * and is also sent over the websocket while UDP is unconfirmed either way for an "anyone"
     * match. The whole transmit_que is then resent over the peer channel during the first 10 s
     * after UDP_connect_time, once UDP is confirmed both ways, or always for a named opponent.
     */
    public void SendGMessage(msg_obj msg) {

        if (!solo_mode) {

            long now = System.currentTimeMillis();

            if (msg != null || (now - last_SendGMessage_time) >= 300) {
                last_SendGMessage_time = now;

                String tx_str = null;

                if (msg != null) {
                    tx_str = EncodeMessage(msg);

                    if ((!received_UDP || !opponent_received_UDP) && M.OpponentID == "anyone") {
                        SendMessage(tx_str);
                    }
                }

                if ((now - UDP_connect_time) < 10000 || (received_UDP && opponent_received_UDP) || M.OpponentID != "anyone") {

                    _tx_mutex.lock();

                    if (msg != null) {
                        tx_msg mess = new_tx_msg(msg.tick, tx_str);
                        transmit_que.addLast(mess);                // queued so it is sent again on later calls
                    }

                    for (int i = 0; i < transmit_que.size(); i++) {
                        tx_msg txmsg = transmit_que.get(i);

                        SendGplusMessage(txmsg.tx_str);
                    }

                    _tx_mutex.unlock();
                }
            }
        }
    }


    /**
     * Sends lobby and session data over the websocket. Unlike SendMessage it has no solo check,
     * because joining in solo mode also goes through the server.
     */
    public void DataSendMessage(data_msg_obj msg) {
        try {
            connection.send(DataEncodeMessage(msg));
        } catch (Exception e) {
            e.printStackTrace();

            Close();
        }
    }


    /**
     * Marks the game initialised and asks the server to join: "solo_join" in solo mode, "join"
     * otherwise, with the user and opponent ids. Solo joins also carry the stored games played,
     * level and stage.
     */
    public void Open()
    {
        game_initialized = true;

        data_msg_obj msg;

        msg = new data_msg_obj();

        if (M.solo_mode) {
            msg.msg = "solo_join";
        }
        else {
            msg.msg = "join";
        }
        msg.player_id = M.getUserID();
        msg.opponent_id = M.OpponentID;
        msg.l_score = 30;
        msg.l_venom = 0;

        if (M.solo_mode) {
            msg.games_played = M.solo_player_games_played;
            msg.level        = M.solo_player_level;
            msg.stage        = M.solo_player_stage;
        }

        DataSendMessage(msg);
    }

    /**
     * One game message. Its fields mirror the keys written by EncodeMessage, and st with the four
     * fields after it are only written when st is non-zero.
     */
    class msg_obj {
        public String msg;
        int x;
        int y;
        int c;
        int d;
        int cnt;
        boolean a;
        boolean s;
        boolean e;
        boolean i;
        int b;
        boolean at;
        int f;
        int tick;
        int rx;
        long p;
        int lp;
        int d2;
        int x2;
        int y2;
        int d3;
        int x3;
        int y3;
        int bt;
        int bx;
        int by;

        int st;
        int lv;
        int rv;
        int ls;
        int rs;
    }

    /**
     * One lobby or session message; the player total arrays hold at most 100 entries, and
     * DataDecodeMessage clamps total_count to fit.
     */
    class data_msg_obj {
        public String msg;
        int l_venom;
        int r_venom;
        public String opponent_id;                                 // the opponent's id
        public String player_id;
        int l_score;
        int r_score;
        int level;
        int stage;

        boolean is_game_master;
        long seed;

        int games_played;

        int win_total;
        int lose_total;

        int  total_count = 0;
        int[] total_players = new int[100];
        int[] active_total_players = new int[100];
    }

    /**
     * Reads only the next member of flat JSON-like text. The name is the text between the first
     * two double quotes. If there is no closing quote or the name differs from member, it returns
     * the input unchanged with an empty value, so an absent member consumes nothing. Otherwise the
     * value runs from after ':' to the next ',' or '}'. For example, asking for "x" in
     * {"x":5,"y":7} gives "5" and the rest ,"y":7}. Callers must therefore ask in the order the
     * members were written.
     */
    public String[] get_member_value(String member,String s)
    {
        String m = "";
        String v = "";
        boolean in_member = false;
        boolean in_value = false;
        int i;
        int j;

        String ret_val[] = {"",""};

        for (i=0; i < s.length(); i++) {
            char c = s.charAt(i);

            if (c == '\"') {
                if (in_member) {
                    break;
                }
                in_member = true;
            }
            else
            if (in_member) {
                m = m + c;
            }
        }
        if (i == s.length() || !m.equals(member)) {
            ret_val[0] = s;                   // return the input.
            return ret_val;
        }

        for (j=i+1; j < s.length(); j++) {
            char c = s.charAt(j);

            if (c == ',' || c == '}') {
                break;
            }
            if (c == ':') {
                in_value = true;
            }
            else
            if (in_value) {
                v = v+c;
            }
        }
        // A quoted value loses its first and last characters, so string members come back without
        // their quotes.
        if (v.charAt(0) == '"') {
            v = v.substring(1,v.length()-1);
        }
        // The remainder starts at the delimiter; that leading comma lies outside any quotes, so
        // the next scan ignores it.
        ret_val[0] = s.substring(j);
        ret_val[1] = v;

        return ret_val;
    }

    /**
     * Fills a pooled msg_obj by asking for each member in EncodeMessage's order. Members that are
     * missing are skipped without losing the rest, but a member written out of order stops every
     * later lookup from matching. Recycled objects are not cleared, so members absent from s keep
     * the values they already held. A parse error is printed and the partly filled message is
     * returned.
     */
    public msg_obj DecodeMessage(String s)
    {
        String ret_val[];

        msg_obj msg = new_msg();

        try {


            ret_val = get_member_value("msg",s);
            if (!ret_val[1].equals("")) {
                msg.msg = ret_val[1];
            }
            ret_val = get_member_value("x",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.x = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("y",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.y = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("c",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.c = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("d",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.d = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("cnt",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.cnt = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("a",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.a = ret_val[1].equals("true");
            }
            ret_val = get_member_value("s",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.s = ret_val[1].equals("true");
            }
            ret_val = get_member_value("e",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.e = ret_val[1].equals("true");
            }
            ret_val = get_member_value("i",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.i = ret_val[1].equals("true");
            }
            ret_val = get_member_value("b",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.b = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("at",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.at = ret_val[1].equals("true");
            }
            ret_val = get_member_value("f",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.f = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("tick",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.tick = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("rx",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.rx = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("p",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.p = Long.parseLong(ret_val[1]);
            }
            ret_val = get_member_value("lp",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.lp = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("d2",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.d2 = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("x2",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.x2 = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("y2",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.y2 = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("d3",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.d3 = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("x3",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.x3 = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("y3",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.y3 = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("bt",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.bt = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("bx",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.bx = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("by",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.by = Integer.parseInt(ret_val[1]);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }


        return msg;
    }

    public String EncodeMessage(msg_obj msg)
    {
        String s;

        // The message name is quoted, numbers are written bare and booleans as true or false,
        // matching what DecodeMessage parses back.
        s = "{\"msg\":\""+msg.msg+"\",";
        s = s + "\"x\":"+msg.x+",";
        s = s + "\"y\":"+msg.y+",";
        s = s + "\"c\":"+msg.c+",";
        s = s + "\"d\":"+msg.d+",";
        s = s + "\"cnt\":"+msg.cnt+",";
        s = s + "\"a\":"+(msg.a?"true":"false")+",";
        s = s + "\"s\":"+(msg.s?"true":"false")+",";
        s = s + "\"e\":"+(msg.e?"true":"false")+",";
        s = s + "\"i\":"+(msg.i?"true":"false")+",";
        s = s + "\"b\":"+msg.b+",";
        s = s + "\"at\":"+(msg.at?"true":"false")+",";
        s = s + "\"f\":"+(msg.f)+",";
        s = s + "\"tick\":"+msg.tick+",";
        s = s + "\"rx\":"+msg.rx+",";
        s = s + "\"p\":"+msg.p+",";
        s = s + "\"lp\":"+msg.lp+",";
        s = s + "\"d2\":"+msg.d2+",";
        s = s + "\"x2\":"+msg.x2+",";
        s = s + "\"y2\":"+msg.y2+",";
        s = s + "\"d3\":"+msg.d3+",";
        s = s + "\"x3\":"+msg.x3+",";
        s = s + "\"y3\":"+msg.y3+",";
        s = s + "\"bt\":"+msg.bt+",";
        s = s + "\"bx\":"+msg.bx+",";
        s = s + "\"by\":"+msg.by;

        // The st block is appended only for a non-zero st; its leading comma keeps the text
        // well-formed after "by".
        if (msg.st != 0) {
            s = s + ",\"st\":" + msg.st + ",";

            s = s + "\"lv\":" + msg.lv + ",";
            s = s + "\"rv\":" + msg.rv + ",";
            s = s + "\"ls\":" + msg.ls + ",";
            s = s + "\"rs\":" + msg.rs;
        }

        s+= "}";

        return s;
    }

    /**
     * Reads session members in a fixed order into a new object, so unset members stay at their
     * defaults.
     */
    public data_msg_obj DataDecodeMessage(String s)
    {
        data_msg_obj msg = new data_msg_obj();
        String ret_val[];

        ret_val = get_member_value("msg",s);
        if (!ret_val[1].equals("")) {
            msg.msg = ret_val[1];
        }

        ret_val = get_member_value("player_id",ret_val[0]);
        if (!ret_val[1].equals("")) {
            msg.player_id = ret_val[1];
        }

        ret_val = get_member_value("opponent_id",ret_val[0]);
        if (!ret_val[1].equals("")) {
            msg.opponent_id = ret_val[1];
        }

        ret_val = get_member_value("is_game_master",ret_val[0]);
        if (!ret_val[1].equals("")) {
            msg.is_game_master = ret_val[1].equals("true");
        }

        ret_val = get_member_value("seed",ret_val[0]);
        if (!ret_val[1].equals("")) {
            msg.seed = Long.parseLong(ret_val[1]);
        }

        ret_val = get_member_value("l_venom",ret_val[0]);
        if (!ret_val[1].equals("")) {
            msg.l_venom = Integer.parseInt(ret_val[1]);
        }

        ret_val = get_member_value("r_venom",ret_val[0]);
        if (!ret_val[1].equals("")) {
            msg.r_venom = Integer.parseInt(ret_val[1]);
        }

        ret_val = get_member_value("level",ret_val[0]);
        if (!ret_val[1].equals("")) {
            msg.level = Integer.parseInt(ret_val[1]);
        }

        ret_val = get_member_value("stage",ret_val[0]);
        if (!ret_val[1].equals("")) {
            msg.stage = Integer.parseInt(ret_val[1]);
        }

        ret_val = get_member_value("win_total",ret_val[0]);
        if (!ret_val[1].equals("")) {
            msg.win_total = Integer.parseInt(ret_val[1]);
        }

        ret_val = get_member_value("lose_total",ret_val[0]);
        if (!ret_val[1].equals("")) {
            msg.lose_total = Integer.parseInt(ret_val[1]);
        }

        ret_val = get_member_value("games_played",ret_val[0]);
        if (!ret_val[1].equals("")) {
            msg.games_played = Integer.parseInt(ret_val[1]);
        }

        ret_val = get_member_value("total_count",ret_val[0]);
        if (!ret_val[1].equals("")) {
            msg.total_count = Integer.parseInt(ret_val[1]);

            // total_count is clamped to 0..100 before looping; a count of 150 is read as 100, so
            // the arrays are never overrun.
            if (msg.total_count < 0) {
                msg.total_count = 0;
            }
            if (msg.total_count > msg.total_players.length) {
                msg.total_count = msg.total_players.length;
            }

            // Per-player entries are expected as interleaved pairs named total_players0,
            // active_total_players0, total_players1, and so on.
            for (int i=0; i < msg.total_count; i++) {
                ret_val = get_member_value(("total_players"+i),ret_val[0]);
                msg.total_players[i] = Integer.parseInt(ret_val[1]);
                ret_val = get_member_value(("active_total_players"+i),ret_val[0]);
                msg.active_total_players[i] = Integer.parseInt(ret_val[1]);
            }
        }

        return msg;
    }

    /**
     * Writes only the members a join request needs; is_game_master, seed and the player totals are
     * never sent from here.
     */
    public String DataEncodeMessage(data_msg_obj msg)
    {
        String s;

        s = "{\"msg\":\""+msg.msg+"\",";
        s = s + "\"player_id\":\""+msg.player_id+"\",";
        s = s + "\"opponent_id\":\""+msg.opponent_id+"\",";
        s = s + "\"l_venom\":"+msg.l_venom+",";
        s = s + "\"l_score\":"+msg.l_score+",";
        s = s + "\"r_venom\":"+msg.r_venom+",";
        s = s + "\"r_score\":"+msg.r_score+",";
        s = s + "\"games_played\":"+msg.games_played+",";
        s = s + "\"level\":"+msg.level+",";
        s = s + "\"stage\":"+msg.stage;

        s+= "}";

        return s;
    }

    /**
     * Decodes one server message and dispatches on its name. The mutex is released after the
     * catch, so a message that throws still frees the lock for the next one.
     */
    public void Message(String s)   {

        _message_mutex.lock();

        try {

            msg_obj msg = DecodeMessage(s);

            if (msg.msg.equals("move")) {
                netinputmove(msg);
            }
            else
            if (msg.msg.equals("ping")) {
                netinputping(msg);
            }
            else
            if (msg.msg.equals("start_game")) {
                data_msg_obj dmsg = DataDecodeMessage(s);

                netstartgame(dmsg);
            }
            else
            if (msg.msg.equals("network_master")) {
                // The server also supplies the frame rate in f, which replaces target_fps.
                is_network_master = true;	// this client is the network master

                target_fps = msg.f;
            }
            else
            if (msg.msg.equals("player_stats")) {                                // server sending player stats
                data_msg_obj dmsg = DataDecodeMessage(s);

                set_player_stats(dmsg);
            }
            else
            if (msg.msg.equals("forfeit_game")) {
                game_over = true;
                game_forfeited = 1;

                // Adjusts scores on a forfeit. With WINNING_SCORE 25 the threshold is 25*4/5 = 20,
                // so scores {22,10} become {25,10}. Otherwise player 1 is raised to player 0's
                // score if it is above player 0 minus 12: {15,10} becomes {15,15}, while {15,2}
                // stays unchanged.
                if (engine_score[1] < engine_score[0] && engine_score[0] > WINNING_SCORE*4/5) {
                    engine_score[0] = WINNING_SCORE;
                }
                else if (engine_score[1] > (engine_score[0] - WINNING_SCORE / 2)) {
                    engine_score[1] = engine_score[0];
                }
                DoGameOver();
            }
            else
            if (msg.msg.equals("wrong_version")) {
                // The wrong-version notice is shown only when the last port has been tried;
                // otherwise the connection is closed and the next port is tried.
                if ((server_try_count + 1) == server_port.length) {
                    M.show_wrong_version = true;
                }
                try {
                    connection.close();
                }
                catch (Exception e) {
                }

                server_connected = false;
                TryAnotherPort();
            }
            else
            if (msg.msg.equals("end_game")) {
                Close();
            }
            else
            if (msg.msg.equals("game_over")) {
                // At the end of a solo game the consumed venom count is reported and reset before
                // closing.
                if (M.solo_mode) {
                    UpdateSoloVenomConsumed(0);
                    M.solo_venom_consumed = 0;
                }

                Close();
            }
            else {  // unknown message
                // Any unrecognised message name ends the session.
                Close();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        _message_mutex.unlock();
    }

    /**
     * Reuses a pooled path when one is free and re-initialises it with Initialise; it only
     * constructs a new path when the pool is empty. Both paths run under _mutex.
     */
    path_obj new_path(path_obj[][] field,int owner,int type,int x,int y,int direction,int color)
    {
        path_obj retval;

        _mutex.lock();

        if (path_store.size() == 0) {
            retval = new path_obj(field,owner,type,x,y,direction,color);
        }
        else {
            retval = path_store.removeFirst();

            retval.Initialise(field,owner,type,x,y,direction,color);
        }

        _mutex.unlock();

        return retval;
    }

    /**
     * Returns a path to the pool; the caller must not use it afterwards, since new_path can hand
     * it out again.
     */
    void delete_path(path_obj obj)
    {
        _mutex.lock();

        path_store.addLast(obj);

        _mutex.unlock();
    }


    /**
     * Has no lock of its own; SendGMessage calls it while holding _tx_mutex. A recycled entry has
     * its tick and text overwritten.
     */
    tx_msg new_tx_msg(int tick,String msg)
    {
        tx_msg retval;

        if (tx_msg_store.size() == 0) {
            retval = new tx_msg(tick,msg);
        }
        else {
            retval = tx_msg_store.removeFirst();

            retval.tick = tick;
            retval.tx_str = msg;
        }

        return (retval);
    }


    void delete_tx_msg(tx_msg msg)
    {
        tx_msg_store.addLast(msg);
    }

    /**
     * Gives every path in dst back to the pool, then fills dst with deep copies of src made
     * through new_path and Copy, with no field attached. src and dst must be different lists: with
     * the same list, the first loop would empty it and the result would be empty.
     */
    void PathCopy(LinkedList<path_obj> src_path,LinkedList<path_obj> dst_path)
    {
        while (dst_path.size() != 0) {
            delete_path(dst_path.removeLast());
        }

        for (path_obj obj: src_path) {

            path_obj opath = new_path(null,obj.owner,obj.type,obj.x,obj.y,obj.direction,obj.color);

            opath.Copy(obj);

            dst_path.addLast(opath);
        }
    }

    /**
     * Recycled messages come back with their old field values, so callers such as DecodeMessage
     * may see leftover data in members they do not set.
     */
    msg_obj new_msg()
    {
        msg_obj retval;
        _mutex.lock();

        if (msg_store.size() == 0) {
            retval = new msg_obj();
        }
        else {
            retval = msg_store.removeFirst();
        }

        _mutex.unlock();

        return(retval);
    }


    /**
     * Returns a message to the pool under _mutex; the caller must drop its reference.
     */
    void delete_msg(msg_obj msg)
    {
        _mutex.lock();
        msg_store.addLast(msg);
        _mutex.unlock();
    }

}
