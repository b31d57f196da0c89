/*
 * Holds the state of a SurfaceView-based multiplayer game panel. This includes per-player arrays,
 * tick counters, grid arrays of path and orb cells, and linked lists that queue incoming message
 * objects, outgoing strings, moves, paths and history. Four separate Lock fields sit beside these
 * queues, so different lists can be guarded independently. Several defaults are computed from one
 * another in field-initializer order. The grid sizes are read from the static
 * MultiplayerActivity.activity, which must already be set when the panel is constructed.
 */
package au.com.rendador.viperbyte;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class MainGamePanel extends SurfaceView implements SurfaceHolder.Callback
{
	SurfaceHolder surfaceHolder;

	// game settings
	GameActivity G;
	/**
	 * Read once at construction. CHARGE_RATE below dereferences it, and Java runs field
	 * initializers top to bottom, so this declaration must stay above CHARGE_RATE.
	 *
	 * Read once from the activity's static field when the panel is built. It must already be set
	 * then, because media_player and the constructor dereference it.
	 *
	 * Read once when the panel is built; every grid size, scale and player setting used here comes
	 * through this reference.
	 *
	 * Read once when the panel is created, so it keeps whatever MultiplayerActivity.activity held
	 * at that moment.
	 *
	 * Holds the activity's static reference, read on every draw for targetAngle and deviceAngle.
	 *
	 * Activity singleton, captured when the panel is built; screen sizes, grid scales, bitmaps
	 * and sounds are all read through it.
	 */
	MultiplayerActivity M = MultiplayerActivity.activity;

	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that constructs the
	 * panel, and the game loop runs on that thread.
	 */
	Handler handler = new Handler();
	Random rand;

	// game states
	/**
	 * Only checked just before the loop reposts itself in the running branch, so the pass already
	 * under way always finishes.
	 */
	boolean die = false; // stops the game loop when true

	boolean game_paused = false;
	/**
	 * In multiplayer, a pause that lasts more than 30000 ms past this time sets forfeit and
	 * forfeit_time.
	 */
	long game_paused_time = 0;
	
	/**
	 * MAX_FPS seeds FPS, which in turn fixes INTERVAL, so these initializers depend on their
	 * declaration order.
	 */
	int MAX_FPS = 30;	
	/**
	 * Recomputed from the fps in incoming messages as target_fps*10/30 with a floor of 5, so 30
	 * fps gives 10.
	 */
	int MAX_S_GRID = 10;
	int MIN_SCAN_AHEAD = 2;
	/**
	 * Divisor for the score bar, the percentage text, the hum effect and the butterfly overlay
	 * alpha.
	 */
	int WINNING_SCORE = 25;
	/**
	 * Initialized at construction: with MIN_SCAN_AHEAD at 2 this is 3. prime_paths and Animate
	 * assign it again later.
	 *
	 * The loop treats SCAN_AHEAD / 2 (integer division) as the target length of the remote move
	 * queue when pacing FPS.
	 *
	 * Starts one above MIN_SCAN_AHEAD; prime_paths lowers it to 1 in solo mode.
	 *
	 * processinput only buffers a move while head[0] is below SCAN_AHEAD+2, so this caps how many
	 * turns can be queued ahead of the snake.
	 *
	 * Number of path entries before the head index at which snake drawing starts.
	 */
	int SCAN_AHEAD = MIN_SCAN_AHEAD+1;
	int FPS = MAX_FPS;
	/**
	 * Whole milliseconds per frame, taken from the initial FPS: 1000 / 30 truncates to 33, so
	 * frames run slightly faster than a true 30 per second.
	 *
	 * Recomputed on every started pass; for example FPS 25 gives 40 ms and the cap of 30 gives 33
	 * ms, so FPS must stay positive for this division.
	 */
	int INTERVAL = 1000 / FPS; // Number of millis between control/action handler
	float SOUND_RATE = 1.0f;

	/**
	 * Integer division happens before the multiply, so the rate moves in coarse steps. For
	 * example, X_GRID + Y_GRID of 40 gives 100 / 40 = 2, then 2 * 4 = 8, and any sum above 100
	 * gives 0.
	 *
	 * Integer division happens before the multiply: with X_GRID+Y_GRID=40, 100/40 is 2, so each
	 * charging turn costs 8 venom.
	 *
	 * Integer division happens first, so a grid sum of 40 gives 100/40 = 2 and a rate of 8, while
	 * a sum above 100 gives 0.
	 */
	int CHARGE_RATE = (100 / (M.X_GRID + M.Y_GRID)) * 4;

	/**
	 * Frames per turn; tick is compared against it modulo to decide when a turn runs.
	 */
	int S_GRID = MAX_S_GRID;

	/**
	 * With WINNING_SCORE 25, the heartbeat starts once either score reaches 18, because 18/25 =
	 * 0.72 is at least 0.7 while 17/25 = 0.68 is not.
	 */
	final float PULSE_RATIO = 0.7f; // score ratio from which the heart beat sound plays
	
	// ******************************************************UPDATE*************************************************************
	
	int smooth_tick = 0;
	
	boolean reset_fps_sample = false;
	/**
	 * Sent as msg.f in each move; a zero sample is sent as 25.
	 *
	 * While zero, a faint grid of orb images is drawn over the board.
	 */
	long fps_sample = 0;
	long fps_sample_tick = 0;
	/**
	 * Start time in milliseconds of the current frame-rate sampling window. It is reset whenever
	 * reset_fps_sample is set and again after each completed window longer than one second.
	 */
	long fps_sample_start;
	/**
	 * Progress added per frame to the highlight_* flashes. It is set to 1/(2*target_fps), so a
	 * flash that runs from fps_step to past 2.0 lasts about 4*target_fps frames, which is 120
	 * frames at 30 fps.
	 */
	float fps_step;
	boolean sent_fps_sample = false;

	/**
	 * Starts at 0. orb_obj reads it when an orb is built, so orbs created before it is set get no
	 * start delay.
	 */
	int target_fps = 0;

	/**
	 * last_ping is half a round trip; the average is taken over batches of more than 2 * X_GRID
	 * non-zero samples.
	 */
	long last_ping = 0;
	long last_ping_count = 0;
	long last_ping_total = 0;
	/**
	 * An average above 600 shows the slow-connection warning.
	 */
	long last_ping_average = 0;

	long remote_last_ping_average = 0;
	long local_last_ping_average = 0;

	int last_rx = 0;

	// Last horizontal flip state used for each player
	boolean last_flip[];

	// *******************************************************************************************************************

	//	CONNECTIVITY
	// WEBSOCKET THINGS
	WebSocketClient connection = null;
	boolean server_connected = false;
	/**
	 * Index into server_port of the endpoint now in use; wrong_version handling moves on to the
	 * next entry through TryAnotherPort.
	 */
	int server_try_count = 0;
	/**
	 * Ports tried in array order, indexed by server_try_count, until one opens or all have failed.
	 */
	String[] server_port = {"43210"};

	// UDP helper
	UDPhelper udp = null;
	/**
	 * Whether UDP traffic has been confirmed from each side; SendGMessage keeps duplicating moves
	 * over the websocket until both are true.
	 *
	 * The status line reports UDP only when both flags are set, and the send gate below loosens
	 * when either is false.
	 */
	boolean received_UDP = false;
	boolean opponent_received_UDP = false;
	long UDP_connect_time = 0;
	
	/**
	 * One-shot flag: the loop clears it and calls CheckVenom only after that pass has drawn.
	 */
	boolean do_check_venom = false;
	boolean solo_mode = false;
	float SOLO_RATING = 0.5f;
	int venom_consumed = 0;

	// ******************************************************PAINT*************************************************************

	/**
	 * Hue angle in degrees for butterfly_paint's colour filter. It advances every live frame and
	 * wraps from above 180 back to -179.
	 */
	float butterflyimg_idx = 0;
	
	// game
	final int LOCAL = 0;
	/**
	 * Index 0 is always the local player and index 1 the remote one, in every two-element
	 * per-player array.
	 */
	final int REMOTE = 1;

	// directions
	/**
	 * STILL means no movement, and the four headings are numbered clockwise from UP.
	 */
	final int STILL = -1;
	final int UP = 0;
	final int RIGHT = 1;
	final int DOWN = 2;
	final int LEFT = 3;

	final int SCAN = 0;

	// snake parts
	final int HEAD = 1;
	final int TAIL = 2;

	// snake colours
	/**
	 * BLUE, GREEN and BROWN also index SNAKE_COLOR, and the constructor starts the local snake as
	 * BLUE.
	 */
	final int BLUE = 0;
	final int GREEN = 1;
	final int BROWN = 2;
	final int VENOM = 3;

	// phase values
	final int BOMB = 4;

	final int SACRIFICE = 5;
	final int SHIELD_ABILITY = 6;  // Just an indicator that orb was created by shield ability
	final int BOMB_ABILITY = 7;    // Just an indicator that orb was created by bomb ability
	final int ESCAPE_ABILITY = 8;  // Just an indicator that orb was created by escape ability

	final int GRENADE = 9;         // Just a little grenade for the laying of the bomb

	// Stages of explosive bomb blast
	final int BOMB_PHASE_1 = 1;
	final int BOMB_PHASE_2 = 2;

	final int FORFEIT_GAME = 3;
	
	final int PLAYER_ABSENT = 4; // just to signal to us that player is not in the current game

	final int SHIELD_COST = 25;
	final int BOMB_COST = 25;
	final int ESCAPE_COST = 50;

	final int BRONZE = 0;
	final int SILVER = 1;
	final int GOLD = 2;
	final int DIAMOND = 3;
	/**
	 * ARGB values with one entry per snake color code from BLUE to BROWN, so codes VENOM and above
	 * have no entry here.
	 */
	int[] SNAKE_COLOR = {0xFF0040FF, 0xFF00E000, 0xFFE06A00};

	final int ORB_RATE = 18;  // 1:ORB_RATE chance for non-venom orb to show each tick
	final int ABILITY_RATE = 10;  // 1:ABILITY_RATE chance for non-venom orb to be replaced by special ability orb

	final int CHARGE_NO_ACTION = 0;
	final int CHARGE_CHANGE_COLOR = 1;
	final int CHARGE_ATTACK = 2;

	/**
	 * Cooldowns counted down once per ComputeOpponent call; an action is allowed once its counter
	 * drops below zero.
	 */
	int charge_down = 0;
	int shield_down = 0;
	int bomb_down = 0;
	int solo_escape_down = 0;   // handle soloing ending game
	boolean do_solo_escape = false;
	
	/**
	 * Every draw method resets this before use, so no transform carries over from an earlier call.
	 */
	Matrix matrix = new Matrix();
	Paint paint = new Paint();
	Paint butterfly_paint = new Paint();
	TextPaint scorePaint = new TextPaint();
	Paint shaderPaint = new Paint();

	float score_y_base = 0.0f;
	/**
	 * Two grid-column positions, left and right, where the score text is drawn; filled in
	 * Initialize.
	 */
	float[] score_offset = {0.0f, 0.0f};
	Rect scoreBounds = new Rect();
	Rect scoreBounds2 = new Rect();
	int score_width = 0;
	int venom_width = 0;
	int venom_height = 0;

	/**
	 * Combined engine score as a fraction of WINNING_SCORE, capped at 1; drives music volume,
	 * sound pitch and turn speed.
	 */
	float game_rate = 1;

	private Runnable runnable;

	/**
	 * These lock fields are final, so each lock object is fixed for the panel's lifetime. Holding
	 * one of them does not exclude code that holds a different one.
	 *
	 * _mutex guards the path and message pools, _message_mutex makes Message handle one server
	 * message at a time, and _tx_mutex guards transmit_que while it is appended to and resent.
	 */
	private final Lock _mutex;
	private final Lock _message_mutex;
	/**
	 * Guards remote_moves, which is read here under the lock on every peek and removal.
	 */
	private final Lock _moves_mutex;
	private final Lock _tx_mutex;

	int tick = 0;	//engine tick
	int volume_tick = 0;
	/**
	 * Orbs with owner 4 stay hidden until this value reaches their data field.
	 */
	int turn_tick = 0;
	int message_tick = 0;
	int solo_message_tick = 0;
	int empty_messages = 0;
	
	int venom_butterfly_count = 0;
	
	/**
	 * Per-player arrays below use index 0 for the snake in local_path and 1 for the one in
	 * remote_path, as FindSpace pairs them.
	 *
	 * Per-player arrays are indexed 0 for the local snake and 1 for the remote one.
	 */
	boolean[] player_charging = {false, false};
	boolean[] charge_hit = {false, false}; //flash when hit orb
	boolean[] player_shielded = {false, false};
	boolean[] player_has_exit = {false, false};
	int[] shield_countdown = {0, 0};
	// is player exitable
	// 0 = no
	// 1 = yes and ui can display
	// 2 = yes and ui cannot display
	/**
	 * A positive value, or player_has_exit, lets FindSpace treat the player's own body as a
	 * last-resort exit; FindSpace sets it to M.X_GRID when a held exit is spent.
	 */
	int[] player_exitable = {0, 0};	//for visual display
	int[] flash_shield = {0, 0};
	int[] flash_exitable = {0, 0};
	// for handling scripted opponent
	int[] last_player_direction = {0, 0};

	// *** BUTTON TOUCH STUFF ***
	boolean charging_active = false;
	// ability requests
	/**
	 * Each send flag is consumed by the next outgoing move, which sets the matching waiting flag;
	 * processing the local message clears it again.
	 */
	boolean send_shield_request = false;
	boolean send_bomb_request = false;
	boolean send_exitable_request = false;
	boolean send_sacrifice_request = false;
	boolean waiting_shield_response = false;
	boolean waiting_bomb_response = false;
	boolean waiting_exitable_response = false;
	boolean waiting_sacrifice_response = false;
	
	//local only resources
	/**
	 * Like the other two-element arrays below, index 0 is the local player and index 1 the remote
	 * one.
	 *
	 * Only index 0 is read here; each outgoing move carries at=true once while the count is
	 * positive.
	 *
	 * Incremented per player each time a type-1 score item finishes its return trip.
	 */
	int[] add_tail = {0, 0};
	/**
	 * Timestamp that starts a 2000 ms red flash around the local venom bar.
	 */
	long flash_venom = 0; // flash counter after touching venom
	
	//buttons anim
	/**
	 * Flash progress for each ability button: 0 is idle, and any positive value runs the flash
	 * until it passes 2.0.
	 */
	float highlight_shield = 0;
	float highlight_bomb = 0;
	float highlight_exit = 0;
	float highlight_sacrifice = 0;

	/**
	 * At 255 a touch is checked against the ability buttons; any other value checks the venom
	 * purchase buttons instead.
	 *
	 * Alpha used for the four ability buttons; 0 hides the whole group.
	 */
	int ability_transition = 255;
	
	//Shake
	/**
	 * Shake amplitude in pixels, lowered by one every 100 ms; shake_time holds the moment of the
	 * last step.
	 */
	int shake_stage = 0;
	long shake_time = 0;
	
	long last_charge_time = 0; // remove wobble on charge
	int orb_direction = 0;

	boolean grenade_active = false;
	/**
	 * Cell where the last registered message with orb type 9 was placed; shrapnel rays are
	 * measured from it.
	 */
	int grenade_x;
	int grenade_y;
	/**
	 * Player whose shrapnel is active; only body cells of the other player are cut by it.
	 */
	int shrapnel_owner;
	/**
	 * Zero when no shrapnel is active; otherwise it grows by one per turn and resets after
	 * (X_GRID+Y_GRID)/3 turns.
	 */
	int shrapnel_stage = 0;
	int shrapnel_direction = 0;
	final int SHRAPNEL_SPEED = 3; // one tile every 3 ticks
	final int LETHAL_SHRAPNEL = 6; // Shrapnel bombs lethal for first 6 game ticks
	/**
	 * 0 hides the charge hint, 1 shows changeimg, and 2 shows chargeimg and also forces the local
	 * head into image 3.
	 */
	int can_charge = 0;

	/**
	 * Opacity of the charge hint from 0 to 1, faded in and out a little each frame.
	 */
	float charge_alpha = 0;

	/**
	 * Counts only player 0's own-colour orbs.
	 */
	int orbs_eaten = 0;
	
	Bitmap charge_img;
	
	Rect exit_button_rect;

	Rect bomb_button_rect;
	Rect shield_button_rect;
	Rect venom1_button_rect;
	Rect venom2_button_rect;
	Rect sacrifice_button_rect;

	/**
	 * Minimum swipe length in pixels, set in Initialize to the larger screen density divided by
	 * 4.5; for example 450 dpi gives 100 pixels.
	 */
	int swipe_distance;
	
	/**
	 * Grid indexed [x][y] that holds the cells of both snakes; null means the cell is empty.
	 */
	path_obj[][] field;
	/**
	 * Orbs indexed [x][y]; checked at each new head position and on every cell the shrapnel
	 * covers.
	 *
	 * Indexed [x][y] and null where empty; types below 3 are colours compared with path colours,
	 * type 9 is the grenade, and data 4 with an owner marks that player's bomb.
	 */
	orb_obj[][] orbs;

/**
 * Remote messaging queue (from server)
 *
 * One game message. Its fields mirror the keys written by EncodeMessage, and st with lv, rv, ls
 * and rs are only written when st is non-zero.
 *
 * Carries one game message; tick drives ordering in netinputmove and rx acknowledges queued
 * transmissions.
 *
 * One turn's move for one player: x, y and d give the step, x2..d3 give extra steps while
 * charging with cnt steps in total, and the flags and b carry charge, shield, exitable,
 * sacrifice, bomb, forfeit and absence. bt, bx and by register an orb, lp and f carry ping and
 * fps, and st, lv, rv, ls and rs carry one score statistic.
 *
 * x/y give the current position, x2/y2/d2 the first step and x3/y3/d3 the last step; cnt
 * counts the steps covered.
 */
class msg_obj
{
	/**
	 * The tick of this entry. The remaining single-letter fields are plain values with no defaults
	 * beyond Java's zero and false.
	 */
	int tick;
	public String msg;

	// sacrifice
	boolean i;
	// shield
	boolean s;
	// charging
	boolean a;
	// engage retreat
	boolean e;

	long p;

	int x;
	int y;

	int x2;
	int y2;

	int x3;
	int y3;

	int bx;
	int by;

	// bomb? 0 = no, 1 = active, 2 = exploded
	int b;
	// fps
	int f;
	int c;

	int d;
	int d2;
	int d3;
	
	// if bt is filled, sending a bonus
	int bt;
	// add tail
	boolean at;

	int rx;

	int lp;
	int ls;
	int lv;
	int rs;
	int rv;
	
	int st;

	int cnt;
}

/**
 * Transmission messaging queue
 *
 * An encoded game message tagged with the tick it belongs to, kept in transmit_que so it can
 * be resent.
 *
 * Ties an encoded message to its tick so it can be dropped once the peer acknowledges that
 * tick.
 */
class tx_msg
{
	int tick;
	public String tx_str;
	
	/**
	 * Stores both arguments by reference without checks, so a null string is kept as null.
	 */
	public tx_msg(int _tick, String _tx_str)
	{
		tick = _tick;
		tx_str = _tx_str;
	}
	
}

    /**
     * One lobby or session message; the player total arrays hold at most 100 entries, and
     * DataDecodeMessage clamps total_count to fit.
     *
     * Holds data exchanged with the server; the 100-slot player arrays bound how many entries
     * set_player_stats will copy.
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

	class path_obj {
		public int x, y, color;

public int x2, y2, d2;
public int x3, y3, d3;

public int cnt = 1;

		public int direction;
		public int type;
		public int owner;

		int fps;
		
		public path_obj(path_obj[][] field, int _owner, int _type, int _x, int _y, int d, int _color) {
			Initialise(field, _owner, _type, _x, _y, d, _color);
		}

		/**
		 * Registers this object in field only for a non-zero type and non-null field; all three
		 * step positions start at the given cell, with fps taken from target_fps.
		 */
		public void Initialise(path_obj[][] field, int _owner, int _type, int _x, int _y, int d, int _color) {
			if ((_type != 0) && (field != null))
				field[_x][_y] = this;

				owner = _owner;
				type = _type;
				direction = d;

				x = _x;
				y = _y;

				
				color = _color;

x2 = x; y2 = y; d2 = d;

x3 = x; y3 = y; d3 = d;

cnt = 1;				fps = target_fps;

			
		}

		/**
		 * Copies only the step fields and cnt, not position, colour or owner.
		 */
		public void Copy(path_obj p) {
				cnt = p.cnt;
				x2 = p.x2; y2 = p.y2; d2 = p.d2;
				x3 = p.x3; y3 = p.y3; d3 = p.d3;
		}
	}
	
	int waiting_text_anim;
	float waiting_image_transition;
	
	int waiting_fps;
	
	int game_finished_anim;
	int game_finished_fps;

	/**
	 * One point of a player's trail in screen coordinates, with the colour taken from SNAKE_COLOR.
	 *
	 * One trail sample: a pixel position x, y and a colour c.
	 */
	class history_obj
	{
		public int x;
		public int y;
		public int c;

		/**
		 * The colour argument is stored in field c, so code reading history entries must use c.
		 */
		public history_obj(int x, int y, int colour)
		{
			this.x = x;
			this.y = y;
			this.c = colour;
		}
	}

	// ******************************************************ENGINE*************************************************************

	/**
	 * score is the displayed score, raised by one as each score item lands and never above
	 * engine_score; last_score is last frame's value and is used to start the up and down
	 * animations.
	 */
	int score[];
	/**
	 * Scores indexed 0 and 1; the forfeit handling in Message compares and rewrites both entries.
	 *
	 * Its parity decides growth: the snake gains a tail cell on every second own-colour orb.
	 *
	 * These per-player arrays are indexed 0 for the local player and 1 for the remote or computer
	 * player; venom is tested against 50 and 100.
	 */
	int engine_score[];
	int final_engine_score[];
	int last_score[];
	int last_engine_score[];
	int score_up_anim[];
	int score_down_anim[];

	/**
	 * Venom level as a percentage from 0 to 100; it sets how much of the bar is filled.
	 */
	int venom[];
	int venom_charging[];
	int venom_points[];
	int score_venom;
	int venom_start;
	int venom_anim;
	
	/**
	 * Bound to the activity's player when the panel is created, so it does not follow later
	 * changes to M.MediaPlayer1.
	 */
	MediaPlayer media_player = M.MediaPlayer1;
	
	int media_volume = 0;

	Rect src_rect = new Rect();
	Rect dst_rect = new Rect();

	/**
	 * Fraction of the current grid step, recomputed each frame as (tick % S_GRID) / S_GRID; with
	 * S_GRID 4 and tick 10 it is 0.5. Snake segments and shrapnel rings are placed that far
	 * between their previous and current positions.
	 */
	double INC;

	String log_message = "Starting game...";
	boolean show_log = false;
	String log_error = null;

	int[] sync_error = {0, 0};
	/**
	 * Interpolated grid position of the last path entry drawn for each player; type-1 score items
	 * fly from here.
	 */
	float last_tail_pos_x[] = {0, 0};
	float last_tail_pos_y[] = {0, 0};
	/**
	 * Pixel position of each head as last drawn; the bomb countdown digit is placed beside it.
	 */
	int head_pos_x[] = new int[2];
	int head_pos_y[] = new int[2];

	/**
	 * CutTail stamps the victim's slot (1-p) with the time its tail was cut.
	 *
	 * Millisecond timestamps; for 1000 ms after a hit the head's eyes flash, and after a grenade
	 * hit the snake uses image 3.
	 */
	long[] hit_time = {0, 0};  // time of head hits for angry face
	long[] grenade_hit_time = {0, 0};  // time of grenade hits for angry face

	int add_heart = 0;

	boolean game_initialized = false; // used to trigger threads when playing multi-player

	boolean game_started = false;     // used in multi-player when starting later
	boolean game_starting = false;     // used in multi-player when starting later
	boolean game_over = false;
	boolean done_game_over = false;

	boolean game_finished = false;
	boolean user_abort = false;

	/**
	 * For sound, the loop plays the win sounds when this is 1 and engine_score[1] is below
	 * engine_score[0].
	 *
	 * Set to 1 when the server reports a forfeit.
	 *
	 * In solo mode DoGameOver gives back the starting venom when this is anything other than -1,
	 * and charges the venom used only when it is -1.
	 *
	 * -1 while nobody has forfeited, otherwise the index of the player who sent a forfeit message.
	 */
	int game_forfeited = -1; // remote if 0

	boolean log_absent = false;

	boolean forfeit = false;
	long forfeit_time = 0;

	/**
	 * The game master handles player 1 first in each turn; the network master takes target_fps
	 * from the remote message.
	 */
	boolean is_game_master = false;
	/**
	 * Only the network master adapts FPS to the remote move queue, and other players keep the FPS
	 * they have.
	 */
	boolean is_network_master = false;

	int game_level = 0; // 0=bronze 1=silver 2=gold
	int game_stage = 0; // 0=relaxed, 1=normal, 2=fast, 3=superfast
	
	boolean solo_mode_initialised = false;
	
	int charge_count = 0;
	int charge_timeout = 0;
	/**
	 * Counts delayed redraws posted by touch-down; onDraw resets it to zero when it handles them.
	 *
	 * Both input handlers clear this, and vertical drags in getinputmove only count while it is
	 * positive.
	 */
	int timeouts_active = 0;
	LinkedList<spider_obj> spiders = new LinkedList<spider_obj>();
	
	int spider_ai_update_tick = 0;

	/**
	 * Free lists of recycled objects: msg_store and path_store are guarded by _mutex, and
	 * tx_msg_store is used while SendGMessage holds _tx_mutex.
	 */
	LinkedList<msg_obj> msg_store = new LinkedList<msg_obj>();
	LinkedList<path_obj> path_store = new LinkedList<path_obj>();

	LinkedList<msg_obj> local_moves = new LinkedList<msg_obj>();
	/**
	 * Its size is read by the loop every S_GRID ticks to speed up or slow down the frame rate.
	 *
	 * Guarded by _moves_mutex, because netinputmove appends here from the message path.
	 */
	LinkedList<msg_obj> remote_moves = new LinkedList<msg_obj>();

	/**
	 * Both transmit_que and tx_msg_store hold tx_msg entries, each pairing an engine tick with an
	 * outgoing string.
	 *
	 * Guarded by _tx_mutex and kept in rising tick order, since clearTxQue stops at the first
	 * entry newer than the acknowledged tick.
	 */
	LinkedList<tx_msg> transmit_que = new LinkedList<tx_msg>();
	LinkedList<tx_msg> tx_msg_store = new LinkedList<tx_msg>();
	LinkedList<msg_obj> stats_que = new LinkedList<msg_obj>();

	/**
	 * The four path lists are guarded by _mutex; prime_paths empties and reseeds all of them
	 * together.
	 *
	 * head[p] indexes these paths; entries before the head are predicted cells, and body cells of
	 * type 2 sit toward the tail end.
	 *
	 * Player 0 uses local_path and player 1 uses remote_path; head[p] indexes that player's
	 * current head, and entries after it are scanned as the newer segments.
	 */
	LinkedList<path_obj> local_path;
	LinkedList<path_obj> remote_path;

	LinkedList<path_obj> local_last_path;
	LinkedList<path_obj> remote_last_path;

	LinkedList<orb_obj> orblist;

	/**
	 * An item on the orb grid; cnt starts negative at a third of the frame rate, so at 30 fps it
	 * begins at -10, and data starts equal to type.
	 *
	 * Grid orb; data starts equal to type but AddOrb and ProcessOrbHit overwrite it, and cnt
	 * starts at -target_fps/3.
	 *
	 * Orb on the board. cnt starts at -target_fps/3 so the orb grows in over about a third of a
	 * second; data starts equal to type.
	 */
	class orb_obj
	{
		public int owner;
		public int type;

		// grid positions
		public int x;
		public int y;

		public int data;

		public int cnt;

		public orb_obj(int play, int xcord, int ycord, int orbtype)
		{
			this.owner = play;
			this.x = xcord;
			this.y = ycord;

			this.type = orbtype;

			// data starts equal to type but is a separate int, so later writes to data leave the
			// orb's type intact. The count set next is negative one third of target_fps: 30 gives
			// -10, while a target_fps still at 0 gives 0 and therefore no delay.
			this.data = orbtype;

			// negative count delays the orb by a third of a second
			// The counter starts negative by a third of target_fps, so at 30 fps it starts at -10.
			// cnt starts negative, for example -20 at 60 fps, and data starts equal to type.
			this.cnt = -(target_fps / 3);
		}
	}

	//add visible score path
	/**
	 * Cells queued for scoring by CutTail and ProcessOrbHit; their x2 alternates between 0 and -1
	 * with the parity of the credited engine_score.
	 *
	 * Items animating between the board, the score display and the tail. Each has an owner, a
	 * type, a frame counter cnt and a length fps.
	 */
	LinkedList<path_obj> score_path;

	/**
	 * Trail samples drawn as fading circles. Alpha and radius fall with list index, and the list
	 * loses one entry per frame while it holds more than five.
	 */
	LinkedList<history_obj> local_history;
	LinkedList<history_obj> remote_history;

	int stat_count;

	long last_no_sound;
	long hum_timer;
	long win_timer;
	int winsound_count;

	long lose_timer;

	/**
	 * Time of the last periodic resend, used by SendGMessage to throttle null calls to one per 300
	 * ms.
	 */
	long last_SendGMessage_time;

	long game_over_time;

	long game_finished_time;

	int game_over_anim;
	int game_over_fps;

	boolean bomb_active[];
	/**
	 * Frames counted since the bomb was armed. The digit shown is 9 minus this value divided by
	 * bomb_countdown_fps, and the field becomes -1 once the count passes ten steps.
	 */
	int bomb_countdown[];
	int bomb_countdown_fps[];

	/**
	 * Digit shown last frame, kept so the tick sound plays once per change rather than every
	 * frame.
	 */
	int last_count_down[];

	/**
	 * Null whenever no drag is in progress; getinputup always clears it at release.
	 */
	Point start_point;

	Point delayed_input;
	/**
	 * Holds the drag's start point alongside delayed_input when getinputup defers a swipe that
	 * move_assist found worth holding.
	 *
	 * Becomes start_point when a held touch input is replayed after a new prediction step.
	 */
	Point delayed_start_input;
	char start_point_lastkey;

	/**
	 * Index of each player's head entry in its path list; prime_paths sets it to the last entry it
	 * added.
	 *
	 * Used by FindSpace as the index of the player's current cell in its path, and by processinput
	 * as the count of buffered moves.
	 *
	 * Index of each player's current head cell inside its path; for the local path it also counts
	 * the predictions in front of it.
	 *
	 * Indexes of each snake's head in the current and previous path lists; the two are paired to
	 * interpolate movement.
	 */
	int head[];
	int last_head[];

	int local_snake_color;

    /*
     * Drives a two-player snake game on a SurfaceView, where the opponent is a networked player or, in
     * solo mode, a scripted one. The constructor builds per-player state arrays indexed by LOCAL and
     * REMOTE, creates four fair locks, and builds a Runnable that acts as the game loop on the
     * Handler's thread. Each pass of the loop samples the frame rate and eases the device angle toward
     * its target. When the game has started, it also paces FPS against queued remote moves, plays the
     * win, lose or heartbeat sounds, and calls Animate before myDraw. The loop then reposts itself
     * after INTERVAL minus the time the pass took, so it only needs posting once, and it stops
     * rescheduling after die is set.
     */

    /**
     * Creates fresh per-game collections and counters, builds the loop, and registers the panel
     * for surface callbacks, but it does not post the loop.
     */
    public MainGamePanel(Context context) {
        super(context);

        // Local data structures for game simulation

        local_path = new LinkedList<path_obj>();
        remote_path = new LinkedList<path_obj>();
        local_last_path = new LinkedList<path_obj>();
        remote_last_path = new LinkedList<path_obj>();
        orblist = new LinkedList<orb_obj>();
        score_path = new LinkedList<path_obj>();

        local_history = new LinkedList<history_obj>();
        remote_history = new LinkedList<history_obj>();

        score = new int[]{0, 0};
        engine_score = new int[]{0, 0};
        final_engine_score = new int[]{0, 0}; // ONLY for gameover animation
        last_score = new int[]{0, 0};
        score_up_anim = new int[]{0, 0};
        score_down_anim = new int[]{0, 0};
        venom = new int[]{0, 0};
        venom_charging = new int[]{0, 0};
        // The local venom starts from the activity's stored player venom and the remote venom from
        // zero.
        venom_points = new int[]{M.player_venom, 0};
        score_venom = M.player_venom;
        venom_start = 0;
        venom_anim = 0;
        stat_count = 0;
        last_engine_score = new int[]{0, 0};

        last_no_sound = 0;
        hum_timer = 0;
        win_timer = 0;
        // Starting at 1 means the first increment in the loop makes it even, so win1Sound plays
        // first and the two win sounds then alternate.
        winsound_count = 1;
        lose_timer = 0;
        last_SendGMessage_time = 0;
        game_over_time = 0;
        game_finished_time = 0;
        game_over_anim = 0;
        game_over_fps = 0;

        waiting_text_anim = 0;
        waiting_image_transition = 0;
        waiting_fps = 0;

        game_finished_anim = 0;
        game_finished_fps = 0;

        bomb_active = new boolean[]{false, false};
        bomb_countdown = new int[]{0, 0};
        bomb_countdown_fps = new int[]{0, 0};
        last_count_down = new int[]{0, 0};

        start_point = null;
        delayed_input = null;

        start_point_lastkey = '?';

        head = new int[]{2, 0}; // current head (either local or remote, or BOTH)
        last_head = new int[]{2, 0};
        local_snake_color = BLUE;

        // Passing true makes each lock grant access to the longest-waiting thread first.
        _mutex = new ReentrantLock(true);
        _message_mutex = new ReentrantLock(true);
        _moves_mutex = new ReentrantLock(true);
        _tx_mutex = new ReentrantLock(true);

        smooth_tick = 0;
        // True so that the first pass of the loop opens a sampling window.
        reset_fps_sample = true;
        fps_sample = 0;
        fps_sample_tick = 0;
        sent_fps_sample = false;
        // With target 25, adjust = 25 / 10 = 2, so the network master keeps FPS between 23 and 27.
        target_fps = 25;

        last_ping = 0;

        last_ping_count = 0;
        last_ping_total = 0;
        last_ping_average = 0;
        remote_last_ping_average = 0;
        local_last_ping_average = 0;

        last_rx = 0;

        // Game loop body; each run schedules the next one itself through handler.postDelayed.
        runnable = new Runnable() {
            public void run() {
                long debounce = 0;
                long now = System.currentTimeMillis();

                // A paused solo game only polls once a second and draws nothing. The resample flag
                // discards the long gaps, which would otherwise drag the measured rate down.
                if (solo_mode && game_paused) {
                    handler.postDelayed(this, 1000);
                    // reset FPS counting in case it went really slow when paused
                    reset_fps_sample = true;
                } else {
                    // The !forfeit test makes the forfeit trigger once, so forfeit_time keeps the
                    // moment the 30 s limit was first passed.
                    if (!forfeit && !solo_mode && game_paused) {
                        if (now - game_paused_time > 30000) {
                            forfeit_time = now;
                            forfeit = true;
                        }
                    }

                    // sample fps
                    if (reset_fps_sample) {
                        reset_fps_sample = false;
                        fps_sample_start = now;
                        fps_sample_tick = 0;
                    }

                    // for fps
                    fps_sample_tick += 1;

                    long period = now - fps_sample_start;

                    // Example: 30 ticks over a 1200 ms window give 30 * 1000 / 1200 = 25 fps, and
                    // any result under 10 is stored as 10.
                    if (period > 1000) {
                        // 1 second sampling interval

                        long fps = (fps_sample_tick * 1000) / period;

                        // put a 10 fps floor
                        if (fps < 10) {
                            fps = 10;
                        }
                        fps_sample = fps;
                        // reset counting
                        fps_sample_start = now;
                        fps_sample_tick = 0;
                    }

                    // Turns the angle 5 degrees per pass toward targetAngle, taking the shorter
                    // way round. For example, going from 170 to -170 the angle steps through 175
                    // and 180, wraps to -175 once it would exceed 180, and then reaches -170.
                    if (M.deviceAngle != M.targetAngle) {
                        if (Math.abs(M.deviceAngle - M.targetAngle) < 180.0) {
                            if (M.deviceAngle < M.targetAngle) {
                                M.deviceAngle += 5.0f;
                            } else {
                                M.deviceAngle -= 5.0f;
                            }
                        } else {
                            if (M.deviceAngle > M.targetAngle) {
                                M.deviceAngle += 5.0f;
                                if (M.deviceAngle > 180.0) {
                                    M.deviceAngle = -175.0f;
                                }
                            } else {
                                M.deviceAngle -= 5.0f;
                                if (M.deviceAngle < -180.0f) {
                                    M.deviceAngle = 175.0f;
                                }
                            }
                        }
                    }

                    // Only a solo game during a purchase skips sound and animation, and every
                    // other case still draws through myDraw.
                    if (game_started && (!M.doing_game_purchase || !solo_mode)) {

                        // send fps sample (once only)

                        if (!sent_fps_sample && fps_sample != 0) {
                            sent_fps_sample = true;
                            msg_obj msg = new_msg();
                            msg.msg = "fps_sample";
                            msg.f = (int) fps_sample;
                            SendMessage(EncodeMessage(msg));
                            delete_msg(msg);
                        }

                        // adjust frame rate to keep pace with the remote moves
                        if (is_network_master) {
                            smooth_tick += 1;

                            // adjust only once every S_GRID ticks
                            if (smooth_tick % S_GRID == 0) {

                                int adjust = target_fps / 10;
                                if (adjust < 1) {
                                    adjust = 1;
                                }

                                // A queue exactly at half of SCAN_AHEAD leaves FPS unchanged.
                                if (remote_moves.size() > SCAN_AHEAD / 2) {
                                    // more than SCAN_AHEAD/2 remote moves queued - speed up
                                    FPS += 1;
                                } else if (remote_moves.size() < SCAN_AHEAD / 2) {
                                    // fewer than SCAN_AHEAD/2 remote moves queued - slow down
                                    FPS -= 1;
                                }

                                // keep FPS within adjust of target_fps
                                if (FPS > target_fps + adjust) {
                                    FPS -= 1;
                                } else if (FPS < target_fps - adjust) {
                                    FPS += 1;
                                }
                            }
                        }

                        // Applies on every started pass, even when FPS is not being adjusted, so
                        // INTERVAL never drops below 33 ms.
                        if (FPS > MAX_FPS) {
                            FPS = MAX_FPS;
                        }

                        // set rate according to fps
                        INTERVAL = 1000 / FPS;  // millis between calls to control handler

                        // Sounds play only once the activity reports every sound loaded.
                        if (M.sounds_loaded == M.LOADED_SOUNDS) {

                            // play win, lose or hum sounds depending on the game state
                            if ((game_over && engine_score[0] >= WINNING_SCORE) || (game_forfeited == 1 && engine_score[1] < engine_score[0])) {
                                // win_timer holds the time the current win sound ends, and the
                                // next one starts only after that.
                                if (win_timer < now) {
                                    winsound_count += 1;

                                    if (winsound_count % 2 == 0) {
                                        M.sound.play(M.win1Sound, 1.0f, 1.0f, 0, 0, 1.0f);
                                        win_timer = 5381 + now; // 5381ms length
                                    } else {
                                        M.sound.play(M.win2Sound, 1.0f, 1.0f, 0, 0, 1.0f);
                                        win_timer = 5350 + now; // 5350ms length
                                    }
                                }
                            } else if (game_over) {

                                // lose
                                if (lose_timer == 0) {
                                    M.sound.play(M.loseSound, 1.0f, 1.0f, 0, 0, 1.0f);
                                    lose_timer = now;
                                }
                            } else {
                                // if either snake > 70% of winning score, play the heart beat thingy

                                if (hum_timer < now) {
                                    // Scores are taken as a fraction of WINNING_SCORE and clamped
                                    // to 1 for use as volumes.
                                    float l_vol = (float) engine_score[LOCAL] / (float) WINNING_SCORE;
                                    if (l_vol > 1) {
                                        l_vol = 1;
                                    }
                                    float r_vol = (float) engine_score[REMOTE] / (float) WINNING_SCORE;
                                    if (r_vol > 1) {
                                        r_vol = 1;
                                    }

                                    // Play hum
                                    float hum_pitch = 1;
                                    if (l_vol >= PULSE_RATIO || r_vol >= PULSE_RATIO) {
                                        float vol = 0;
                                        if (l_vol > r_vol) {
                                            // The louder side sets vol and pitch. For example, a
                                            // score of 22 gives 0.88, so vol = (0.88 - 0.7) / 0.3
                                            // = 0.6 and pitch = 1.15.
                                            vol = (l_vol - PULSE_RATIO) / (1 - PULSE_RATIO);
                                        } else {
                                            vol = (r_vol - PULSE_RATIO) / (1 - PULSE_RATIO);
                                        }
                                        hum_pitch = 1.0f + 0.25f * vol;

                                        M.sound.play(M.humendSound, vol, vol, 0, 0, hum_pitch);
                                    }
                                    // The local ratio drives the left channel and the remote ratio
                                    // the right, each raised to the fourth power, so a half-way
                                    // score of 0.5 plays at 0.0625.
                                    M.sound.play(M.humSound, l_vol * l_vol * l_vol * l_vol, r_vol * r_vol * r_vol * r_vol, 0, 0, hum_pitch);

                                    // A higher pitch shortens the wait before the next hum; pitch
                                    // 1.15 gives 5000 / 1.15, about 4347 ms.
                                    hum_timer = (int) (5000f / hum_pitch) + now;
                                }

                            }
                        }

                        Animate();

                        // perform drawing operations on canvas

                        myDraw();

                    } else {

                        myDraw();
                    }

                    // do venom check after drawing
                    if (do_check_venom) {
                        do_check_venom = false;
                        CheckVenom();
                    }

                    // Subtracts the time this pass took from INTERVAL: with 40 ms and a 15 ms pass
                    // the next run comes in 25 ms, and a pass of 50 ms gives 1 ms.
                    debounce = INTERVAL + now - System.currentTimeMillis();
                    if (debounce < 1) {
                        debounce = 1; // at least, defer for 1 milliseconds, if this routine is chugging
                    }

                    if (!die) {
                        handler.postDelayed(this, debounce);
                    }
                }
            }
        };

        last_flip = new boolean[2];

        // add callback

        surfaceHolder = getHolder();
        // Registers this panel for the surface lifecycle callbacks of SurfaceHolder.Callback.
        surfaceHolder.addCallback(this);

        // make the GamePanel focusable so it can handle events
        this.setFocusable(true);
        // SurfaceView skips drawing by default, and clearing the flag lets the view system call
        // this panel's onDraw.
        setWillNotDraw(false);

        // Copied once at construction, so later changes to M.solo_mode do not reach this panel.
        solo_mode = M.solo_mode;

        // print any uncaught exception and close the game
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable exception) {
                exception.printStackTrace();
                Close();
            }
        });
    }

    public int abs(int x) {
        // For Integer.MIN_VALUE the negation overflows and the same negative value is returned.
        return x < 0 ? -x : x;
    }

    /*
     * Sets up the game's drawing surface and carries its network traffic. Initialize sizes the score
     * text, the toolbar button rectangles and the grid arrays from screen density and the activity's
     * scale values. surfaceChanged runs it once, then opens the server connection and schedules the
     * runnable. Game messages are flattened to JSON-like text by EncodeMessage and read back by
     * DecodeMessage, which walks the text with get_member_value in a fixed member order. Message
     * dispatches server messages under _message_mutex, and path and message objects are recycled
     * through free lists guarded by _mutex.
     */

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
            ret_val = get_member_value("st",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.st = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("lv",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.lv = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("rv",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.rv = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("ls",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.ls = Integer.parseInt(ret_val[1]);
            }
            ret_val = get_member_value("rs",ret_val[0]);
            if (!ret_val[1].equals("")) {
                msg.rs = Integer.parseInt(ret_val[1]);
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

	/*
	 * Runs one round of a two-player snake game on a SurfaceView, either solo or against a remote
	 * opponent. For network play it opens a websocket, trying each server port in turn, and hands
	 * every incoming text to Message. Remote moves are accepted strictly in tick order into a
	 * lock-guarded queue. Outgoing messages wait in a transmit queue until an incoming move or ping
	 * acknowledges their tick. netstartgame seeds the random source, sets per-level tallies and calls
	 * prime_paths for the starting layout, while DoGameOver and Close each finish a round only once,
	 * saving venom use to shared preferences.
	 */

	/**
	 * Decodes the bytes as UTF-8 and sends them through the same Message path as websocket text.
	 * Every Java platform supports UTF-8, so the empty catch never drops a message.
	 */
	public void onRealTimeMessageReceived(RealTimeMessage rtm) {
		byte[] buf = rtm.getMessageData();
		try {
			String msg = new String(buf, "UTF-8");
			Message(msg);
		} catch (UnsupportedEncodingException e) {
		}
	}

	/**
	 * apply() writes in the background, so the value is in memory at once but may reach disk
	 * later.
	 */
	void UpdateSoloVenomConsumed(int _solo_venom_consumed) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(M.getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("solo_venom_consumed", _solo_venom_consumed);
		editor.apply();
	}

	/**
	 * Guarded by done_game_over, so only the first call acts. Heads and paths are copied into the
	 * last_ copies so the final board stays frozen for drawing, and the game-over screen runs at
	 * twice the target frame rate.
	 */
	void DoGameOver() {
		if (!done_game_over) {
			last_head[0] = head[0];
			last_head[1] = head[1];
			PathCopy(local_path, local_last_path);
			PathCopy(remote_path, remote_last_path);
			game_over_fps = target_fps * 2;
			game_over_time = System.currentTimeMillis();
			if (M.solo_mode == true) {
				if (game_forfeited != -1)
					venom_points[0] = venom_start;
				else
					M.solo_venom_consumed += venom_start - venom_points[0];
				UpdateSoloVenomConsumed(M.solo_venom_consumed);
			}
			else {
				venom_consumed = venom_start - venom_points[0];
			}
			// Scores are frozen before SendGameOverData, which reports them.
			final_engine_score[0] = engine_score[0];
			final_engine_score[1] = engine_score[1];
			SendGameOverData();
			done_game_over = true;
		}
	}

	/**
	 * Moves to the next port before the check. With three ports, an error on index 2 raises the
	 * count to 3, and Close runs unless the game is solo.
	 */
	public void TryAnotherPort() {
		server_try_count++;
		if (server_connected == false && server_try_count < server_port.length)
			connection = connectWebSocket(this, server_port[server_try_count]);
		else if (M.solo_mode == false) {
			Close();
		}
	}

	/**
	 * The game server's host, a setting whose default is the name the game was built for.
	 */
	String game_server_host() {
		return PreferenceManager.getDefaultSharedPreferences(M).getString("game_server_host", "game-server.example");
	}

	/**
	 * Each callback of the client forwards to the engine: open marks the connection and calls
	 * Open, text goes to Message, an error tries the next port and a close ends the game.
	 * connect() returns without waiting, so the returned client may not be open yet.
	 */
	WebSocketClient connectWebSocket(MainGamePanel _engine, String port) {
		final MainGamePanel engine = _engine;
		URI uri;
		try {
			uri = new URI("wss://" + game_server_host() + ":" + port);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			engine.Close();
			return null;
		}
		WebSocketClient client = new WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake serverHandshake) {
				engine.server_connected = true;
				engine.Open();
			}

			@Override
			public void onMessage(String s) {
				engine.Message(s);
			}

			@Override
			public void onClose(int i, String s, boolean b) {
				engine.Close();
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				engine.TryAnotherPort();
			}
		};
		client.connect();
		return client;
	}

	/**
	 * Acts only in network play or after a user abort, and only once a connection has opened or
	 * every port has failed. The game_finished flag makes the shutdown run once. The end_game
	 * message with the current venom goes out before the socket closes.
	 */
	public void Close() {
		if ((solo_mode == false || user_abort == true)
				&& (server_connected == true || server_try_count >= server_port.length)) {
			if (game_finished == false) {
				game_finished = true;
				game_finished_time = System.currentTimeMillis();
				game_finished_fps = target_fps;
				msg_obj msg = new_msg();
				msg.msg = "end_game";
				msg.d = venom_points[0];
				SendMessage(EncodeMessage(msg));
				try {
					connection.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (udp != null)
					udp.kill();
				// If the round never started and the user did not abort, the connection is treated
				// as lost: a flag is raised for the main screen and the player is sent back there.
				if (game_started == false && user_abort == false) {
					M.show_internet_down = true;
                    G.GoToMainScreen();
				}
			}
		}
	}

	public void set_player_stats(data_msg_obj msg) {
		M.player_venom = 100000;
		M.player_level = msg.level;
		M.player_stage = msg.stage;
		M.UnlockAchievement();
		M.SetLeaderBoardScore();
		M.player_win_total = msg.win_total;
		M.player_lose_total = msg.lose_total;
		M.player_games_played = msg.games_played;

		// The count is clamped to the smallest of the message's count and all four array lengths,
		// and never below zero. For example, a count of 150 with 100-slot arrays copies 100
		// entries, and a negative count copies none.
		int count = Math.min(msg.total_count, Math.min(msg.total_players.length, msg.active_total_players.length));
		count = Math.min(count, Math.min(M.total_players.length, M.active_total_players.length));
		M.total_count = Math.max(0, count);
        for (int i = 0; i < M.total_count; i++) {
            M.total_players[i] = msg.total_players[i];
            M.active_total_players[i] = msg.active_total_players[i];
        }

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(M.getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("player_venom", M.player_venom);
		editor.putInt("player_level", M.player_level);
		editor.putInt("player_stage", M.player_stage);
		editor.putInt("player_win_total", M.player_win_total);
		editor.putInt("player_lose_total", M.player_lose_total);
		editor.putInt("player_games_played", M.player_games_played);
		editor.putInt("total_count", M.total_count);
        for (int i = 0; i < M.total_count; i++)
        {
            // Each entry is stored under its own indexed key, so total_count tells a reader how
            // many keys to load.
            editor.putInt("total_players" + i, M.total_players[i]);
            editor.putInt("active_total_players" + i, M.active_total_players[i]);
        }
		editor.apply();

		// Venom left is the stored total minus what solo play has used, and this value is also the
		// baseline DoGameOver measures consumption from.
		venom_points[0] = M.player_venom - M.solo_venom_consumed;
		venom_start = venom_points[0];
		if (M.solo_mode == false) {
			// The displayed level and stage change only before play starts, while the target
			// values are always updated.
			if (game_started == false) {
				M.scoreView.level = M.player_level;
				M.scoreView.stage = M.player_stage;
			}
			M.scoreView.set_level = M.player_level;
			M.scoreView.set_stage = M.player_stage;
		}
	}

	/**
	 * Runs entirely under _mutex. Every existing entry is handed to delete_path before new
	 * starting entries are laid down, so no old segment survives into the new round.
	 */
	public void prime_paths() {
		_mutex.lock();
		while (local_path.size() != 0) {
			delete_path(local_path.removeLast());
		}
		while (local_last_path.size() != 0) {
			delete_path(local_last_path.removeLast());
		}
		while (remote_path.size() != 0) {
			delete_path(remote_path.removeLast());
		}
		while (remote_last_path.size() != 0) {
			delete_path(remote_last_path.removeLast());
		}
		if (solo_mode)
            SCAN_AHEAD = 1;
		int start_col;
		if (solo_mode)
			start_col = game_level + game_stage;
		else
            start_col = game_level;
		// Colour follows difficulty but is capped at 2; for example, solo level 1 stage 2 gives 3,
		// which is clamped to 2.
		if (start_col > 2)
			start_col = 2;
		local_snake_color = start_col;
		// The game master's snake starts two rows above centre facing direction 1, and the
		// opponent's starts at centre facing direction 3. The other branch mirrors this, so both
		// devices build the same board from opposite sides. Network snakes start with three
		// entries, solo snakes with one.
		if (is_game_master == true) {
			if (solo_mode == false)
				local_path.add(new_path(field, 0, 0, M.X_GRID / 2 + 2, M.Y_GRID / 2 - 2, 1, start_col));
			if (solo_mode == false)
				local_path.add(new_path(field, 0, 0, M.X_GRID / 2 + 1, M.Y_GRID / 2 - 2, 1, start_col));
			local_path.add(new_path(field, 0, 1, M.X_GRID / 2, M.Y_GRID / 2 - 2, 1, start_col));
			if (solo_mode == false)
				local_last_path.add(new_path(field, 0, 0, M.X_GRID / 2 + 2, M.Y_GRID / 2 - 2, 1, start_col));
			if (solo_mode == false)
				local_last_path.add(new_path(field, 0, 0, M.X_GRID / 2 + 1, M.Y_GRID / 2 - 2, 1, start_col));
			local_last_path.add(new_path(field, 0, 1, M.X_GRID / 2, M.Y_GRID / 2 - 2, 1, start_col));
			remote_path.add(new_path(field, 1, 1, M.X_GRID / 2, M.Y_GRID / 2, 3, start_col));
			remote_last_path.add(new_path(field, 1, 1, M.X_GRID / 2, M.Y_GRID / 2, 3, start_col));
			last_player_direction[0] = 1;
			last_player_direction[1] = 3;
		} else {
			if (solo_mode == false)
				local_path.add(new_path(field, 0, 0, M.X_GRID / 2 - 2, M.Y_GRID / 2, 3, start_col));
			if (solo_mode == false)
				local_path.add(new_path(field, 0, 0, M.X_GRID / 2 - 1, M.Y_GRID / 2, 3, start_col));
			local_path.add(new_path(field, 0, 1, M.X_GRID / 2, M.Y_GRID / 2, 3, start_col));
			if (solo_mode == false)
				local_last_path.add(new_path(field, 0, 0, M.X_GRID / 2 - 2, M.Y_GRID / 2, 3, start_col));
			if (solo_mode == false)
				local_last_path.add(new_path(field, 0, 0, M.X_GRID / 2 - 1, M.Y_GRID / 2, 3, start_col));
			local_last_path.add(new_path(field, 0, 1, M.X_GRID / 2, M.Y_GRID / 2, 3, start_col));
			remote_path.add(new_path(field, 1, 1, M.X_GRID / 2, M.Y_GRID / 2 - 2, 1, start_col));
			remote_last_path.add(new_path(field, 1, 1, M.X_GRID / 2, M.Y_GRID / 2 - 2, 1, start_col));
			last_player_direction[0] = 3;
			last_player_direction[1] = 1;
		}
		// Points at the last local entry added: index 2 when three entries were added and index 0
		// for the single solo entry.
		head[0] = solo_mode ? 0 : 2;
		head[1] = 0;
		_mutex.unlock();
	}

	public void CheckVenom() {
		data_msg_obj msg = new data_msg_obj();
		msg.msg = "check_venom";
		DataSendMessage(msg);
	}

	/**
	 * Returns early once the game has finished. A solo round seeds from the clock; a network round
	 * seeds from msg.seed, so both devices draw the same random sequence.
	 */
	public void netstartgame(data_msg_obj msg) {
		if (game_finished == true)
			return;
		if (M.sounds_loaded == M.LOADED_SOUNDS)
			M.sound.play(M.introSound, 1, 1, 0, 0, 1);
		if (solo_mode) {
			rand = new Random(System.currentTimeMillis());
			is_network_master = true;
			is_game_master = true;
			venom_points[1] = 100000;
			game_level = M.solo_player_level;
			game_stage = M.solo_player_stage;
		} else {
			rand = new Random(msg.seed);
			is_game_master = msg.is_game_master;
			venom_points[0] = msg.l_venom - M.solo_venom_consumed;
			venom_points[1] = msg.r_venom;
			M.player_level = msg.level;
			game_level = M.player_level;
			game_stage = M.player_stage;
			if (M.OpponentID == "anyone") {
				M.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int UDP_Port = 43220;
						UDP_connect_time = System.currentTimeMillis();
						if (is_game_master)
							udp = new UDPhelper(G.game, game_server_host(), 43221);
						else
							udp = new UDPhelper(G.game, game_server_host(), UDP_Port);
					}
				});
			}
		}
		venom_points[0] = 100000;
		venom_points[1] = 100000;
		// For example, level 3 gives 40 and level 5 would give 50, which is also the cap.
		WINNING_SCORE = ((game_level * 5) + 25);
		if (WINNING_SCORE > 50)
            WINNING_SCORE = 50;
		prime_paths();
		fps_sample_start = System.currentTimeMillis();
		fps_sample_tick = 0;
		fps_sample = 0;
		// Only levels 0 and 1 set these tallies; at other levels they keep their earlier values.
		if (game_level == 0) {
			add_tail[0] = 10;
			venom_charging[0] = 50;
			venom[0] = 50;
			add_tail[1] = 10;
			venom_charging[1] = 50;
			venom[1] = 50;
			if (solo_mode)
				add_heart = 5;
			else
				add_heart = 3;
		}
		if (game_level == 1) {
			add_tail[0] = 5;
			venom_charging[0] = 25;
			venom[0] = 25;
			add_tail[1] = 5;
			venom_charging[1] = 25;
			venom[1] = 25;
		}
		venom_start = venom_points[0];
		last_charge_time = System.currentTimeMillis();
		// Set last, after the paths and counters are ready for the first frame.
		game_starting = true;
	}

	public void SendGameOverData() {
		data_msg_obj msg = new data_msg_obj();
		if (M.solo_mode)
			msg.msg = "solo_game_finished";
		else
			msg.msg = "game_finished";
		if (M.solo_mode)
			msg.l_venom = M.solo_venom_consumed;
		else
			msg.l_venom = venom_consumed;
		msg.r_venom = venom_points[1];
		msg.l_score = engine_score[0];
		msg.r_score = engine_score[1];
		DataSendMessage(msg);
		if (M.solo_mode) {
			// A solo win moves up one stage, and three stages make a level. A win at stage 2 gives
			// stage 0 of the next level.
			if (engine_score[0] > engine_score[1]) {
				M.solo_player_stage++;
				if (M.solo_player_stage == 3) {
					M.solo_player_level++;
					M.solo_player_stage=0;
				}
				M.UnlockAchievement();
			}
			M.solo_player_games_played++;

			M.player_venom = venom_points[0];
			M.scoreView.set_level = M.solo_player_level;
			M.scoreView.set_stage = M.solo_player_stage;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(M.getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("solo_player_games_played", M.solo_player_games_played);
			editor.putInt("player_venom", M.player_venom);
			editor.putInt("solo_player_level", M.solo_player_level);
			editor.putInt("solo_player_stage", M.solo_player_stage);
			editor.apply();
		}
	}

	/**
	 * Acknowledges queued transmissions first. For example, a value of 1000 in p, received back at
	 * 1080, records a ping of 40. Zero readings are not counted.
	 */
	public void netinputping(msg_obj msg) {
		clearTxQue(msg.rx);
		last_ping = (System.currentTimeMillis() - msg.p) / 2;
		if (last_ping != 0) {
			last_ping_count++;
			last_ping_total += last_ping;
		}
		if (last_ping_count > (M.X_GRID * 2)) {
			last_ping_average = last_ping_total / last_ping_count;
			last_ping_total = 0;
			last_ping_count = 0;
		}

		opponent_received_UDP = msg.at;
		delete_msg(msg);
	}

	/**
	 * Removes entries from the front while their tick is at or below rx, and stops at the first
	 * newer entry.
	 */
	public void clearTxQue(int rx) {
		while (true) {
			_tx_mutex.lock();
			if (transmit_que.size() == 0)
				break;
			tx_msg txmsg = transmit_que.getFirst();
			if (txmsg.tick <= rx) {
				transmit_que.removeFirst();
				delete_tx_msg(txmsg);
				_tx_mutex.unlock();
			} else {
				break;
			}
		}
		_tx_mutex.unlock();
	}

	/**
	 * Only the next tick in sequence is accepted. With last_rx at 7, tick 8 is queued, while a
	 * second tick 8 or a tick 10 is dropped.
	 */
	public void netinputmove(msg_obj msg) {
		clearTxQue(msg.rx);
		if (msg.tick == last_rx + 1) {
			last_rx++;
		} else {
			delete_msg(msg);
			return;
		}
		// A non-zero p is echoed back with the current acknowledgement and this side's UDP state.
		// With an "anyone" opponent, the websocket carries it until both sides have UDP, and the
		// other send path carries it during the first 10 seconds after UDP setup or once both
		// sides have UDP.
		if (msg.p != 0) {
			msg_obj pmsg = new_msg();
			pmsg.msg = "ping";
			pmsg.p = msg.p;
			pmsg.rx = last_rx;
			pmsg.at = received_UDP;
			String message = EncodeMessage(pmsg);
			if (M.OpponentID != "anyone") {
				SendGplusMessage(message);
			} else {
				if (received_UDP == false || opponent_received_UDP == false) {
					SendMessage(message);
				}
				if (System.currentTimeMillis() - UDP_connect_time < 10000 || (received_UDP == true && opponent_received_UDP == true)) {
					SendGplusMessage(message);
				}
			}
			delete_msg(pmsg);
		}

		_moves_mutex.lock();
		remote_moves.addLast(msg);
		_moves_mutex.unlock();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret;
		if (event.getActionIndex() == 1) {
		}
		Point point = new Point((int) event.getX(), (int) event.getY());

		// Touches are handled only while a round is running or ending. Extra pointers going down
		// or up are treated like the primary pointer.
		if (game_started || game_over || game_finished) {
			ret = true;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				getinputdown(event, point);
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				getinputup(point);
				break;
			case MotionEvent.ACTION_MOVE:
				getinputmove(point);
				break;
			default:
				ret = super.onTouchEvent(event);
			}
		} else {
			ret = super.onTouchEvent(event);
		}

		return ret;
	}

	/**
	 * Once a round has ended, a tap after 2 seconds closes the connection and returns to the main
	 * screen. During play, spiders get the touch first: after one reports an interaction, the rest
	 * are not asked.
	 */
	private void getinputdown(MotionEvent event, Point point) {
		boolean spider_interaction = false;
		if (game_over || game_finished) {
			if ((game_over && System.currentTimeMillis() - game_over_time > 2000)
					|| (game_finished && System.currentTimeMillis() - game_finished_time > 2000)) {
				Close();
				G.GoToMainScreen();
			}
		} else {
			for (int i = 0; i < spiders.size(); i++) {
				if (spider_interaction == true
						|| spiders.get(i).spider_AI(point.x, point.y, 1) == true)
					spider_interaction = true;
			}
			spider_obj.prevent_collisions(spiders);

			// With no spider hit, the touch goes to the ability buttons or the purchase buttons,
			// depending on ability_transition. Any other touch is stored as a press start.
			if (spider_interaction == false) {
				if (ability_transition == 255) {
					if (ability_transition == 255) {
						if (shield_button_rect.contains(point.x, point.y)) {
							send_shield_request = true;
							if (M.sounds_loaded == M.LOADED_SOUNDS)
								M.sound.play(M.buttonSound, 1, 1, 0, 0, 1);
							return;
						}
						if (bomb_button_rect.contains(point.x, point.y)) {
							send_bomb_request = true;
							if (M.sounds_loaded == M.LOADED_SOUNDS)
								M.sound.play(M.buttonSound, 1, 1, 0, 0, 1);
							return;
						}
						if (exit_button_rect.contains(point.x, point.y)) {
							send_exitable_request = true;
							if (M.sounds_loaded == M.LOADED_SOUNDS)
								M.sound.play(M.buttonSound, 1, 1, 0, 0, 1);
							return;
						}
						if (sacrifice_button_rect.contains(point.x, point.y)) {
							send_sacrifice_request = true;
							if (M.sounds_loaded == M.LOADED_SOUNDS)
								M.sound.play(M.buttonSound, 1, 1, 0, 0, 1);
							return;
						}
					}
				} else {
					if (venom1_button_rect.contains(point.x, point.y)) {
						if (M.sounds_loaded == M.LOADED_SOUNDS)
							M.sound.play(M.buttonSound, 1, 1, 0, 0, 1);
						M.doing_game_purchase = true;
						M.mHelper = G.mHelper;
						G.StartPurchase("viperbyte_venom");
						return;
					}
					if (venom2_button_rect.contains(point.x, point.y)) {
						if (M.sounds_loaded == M.LOADED_SOUNDS)
							M.sound.play(M.buttonSound, 1, 1, 0, 0, 1);
						M.doing_game_purchase = true;
						M.mHelper = G.mHelper;
						G.StartPurchase("viper_venom_2");
						return;
					}

				}
				// The '?' marker records a press that has not moved. The delayed redraw lets
				// onDraw test whether it is still unmoved after 300 ms.
				start_point = point;
				start_point_lastkey = '?';
				timeouts_active++;
				// onDraw turns a press that has not moved by then into charging
				postInvalidateDelayed(300);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Clears all pending delayed checks in one pass. A press still marked '?' becomes a
		// charge, and clearing start_point stops the same press from being counted twice.
		if (timeouts_active > 0) {
			timeouts_active = 0;
			if (start_point != null && start_point_lastkey == '?') {
                charging_active = true;
				charge_count++;
				start_point = null;
			}
		}
	}

    /*
     * Runs touch steering and per-turn rules for a two-player snake game on a grid. Touch drags go to
     * getinputmove, which stirs the spiders and turns a long enough drag into one of the keys A, D, W
     * or S. Touch release goes to getinputup, which either cycles colour on a tap or passes a move to
     * processinput after validateinput checks it against the head's heading and the grid bounds. Each
     * snake is a LinkedList of path_obj cells mirrored into the shared field grid, and orbs live in
     * both the orbs grid and orblist, which must stay in step. FindSpace picks a player's next cell,
     * while MovePath, CutTail and ProcessOrbHit change paths, scores and orbs.
     */

	/**
	 * On each drag event about 70% of spiders get mode-2 AI toward the touch, with a pop whose
	 * rate is 1+(legs_lost/8)*0.3 (4 legs lost gives 1.15) and an occasional cry while dragged.
	 * The drag then becomes a direction key.
	 */
	private void getinputmove(Point point)
	{
		int i;
		
		spider_obj s;
		
		for(i=0;i<spiders.size();i++)
		{
			if(Math.random()>0.7) continue;

			s = spiders.get(i);
			
			int legs_lost = s.legs_lost;
			
			s.spider_AI(point.x, point.y, 2);
			
			if(s.legs_lost!=legs_lost)
			{
				float scale = 1f+(s.legs_lost/8f)*0.3f;
				M.sound2.play(M.popSound,0.5f,0.5f,0,0,scale);
			}

			long now = System.currentTimeMillis();
			
			// A dragged spider cries again only after a random gap of 0.5 to 1.5 seconds.
			if(s.being_dragged&&now-s.being_dragged_time>500+Math.random()*1000)
			{
				s.being_dragged_time = now;
				float scale = 1f;
				// Spiders larger than 3*M.X_SCALE play at half rate, smaller ones at
				// 2*M.X_SCALE/size, so a spider of size M.X_SCALE plays at rate 2.
				if(s.spider_size>3*M.X_SCALE) scale = 0.5f;
				else scale = 2*M.X_SCALE/s.spider_size;
				M.sound2.play(M.yeepSound,0.5f,0.5f,0,0,scale);
			}
		}

		spider_obj.prevent_collisions(spiders);
		
		if(start_point==null) return;
		
		//We've moved far enough to matter
		if(abs(start_point.x-point.x)>=swipe_distance||(abs(start_point.y-point.y)>=swipe_distance&&timeouts_active>0))
		{
			timeouts_active = 0;
			
			int dx = point.x-start_point.x;    //Get swipe direction
			int dy = point.y-start_point.y;
			
			char c;
			// The larger axis wins and ties go vertical, so dx=-30, dy=10 gives 'A'.
			if(abs(dx)>abs(dy))
			{
				if(dx<0) c = 'A';
				else c = 'D';
			}
			else 
			{
				if(dy<0) c = 'W';
				else c = 'S';
			}

			// A new accepted direction is committed mid-drag through getinputup; that call nulls
			// start_point, but the lines below restart the drag from here so further turns can
			// chain without lifting.
			if(validateinput(c)[0]!=-1)
			{
				if(start_point_lastkey!=c)
				{
					getinputup(point);
				}
			}

			start_point = point;
			start_point_lastkey = c;
		}	
	}

    /**
     * Looks from the cell one step past the head (x3,y3), offset by the head's direction (3 left,
     * 1 right, 0 up, else down), along the swipe for up to M.X_GRID/2 cells. It returns true on
     * the first type-9 orb or orb matching the head's colour, skipping empty cells and orbs with
     * data 4, and stops at the grid edge.
     */
    private boolean move_assist(char c)
    {
    	int x_inc = 0;
    	int y_inc = 0;
    	
    	boolean found = false;
    	
        if (c == 'A')
        {
        	x_inc = -1;
        }
        else if (c == 'D')
        {
        	x_inc = 1;
        }
        else if (c == 'W')
        {
        	y_inc = -1;
        }
        else if (c == 'S')
        {
        	y_inc = 1;
        }
        else return found;

        int x;
        int y;
        
        int x_offset = 0;
        int y_offset = 0;

        path_obj path = local_path.get(0);
        
        if(path.direction==3)
        {
        	x_offset = -1;
        }
        else if(path.direction==1)
        {
        	x_offset = 1;
        }
        else if(path.direction==0)
        {
        	y_offset = -1;
        }
        else
        {
        	y_offset = 1;
        }       
        
    	x = path.x3+x_offset;
    	y = path.y3+y_offset;

		orb_obj orb;
        
    	for(int j=0;j<M.X_GRID/2;j++)
    	{
    		x+=x_inc;
    		y+=y_inc;
    		
    		if(x<0||x>=M.X_GRID||y<0||y>=M.Y_GRID)
    		{
    			break;
    		}
    		
    		orb = orbs[x][y];
    		
    		if(orb==null)
    		{
        		continue;
    		}
    		
    		if(orb.type==GRENADE)
    		{
    			found = true;
    			break;
    		}
    		
    		if(orb.data==BOMB)
    		{
        		continue;
    		}
    		
    		if(orb.type==path.color)
    		{
    			found = true;
    			break;
    		}
    	}
    	
        return found;
    }
    
	/**
	 * On release every spider gets mode-3 AI at the touch; a newly squished one plays one of three
	 * splats (40%, 40%, 20%), rate-scaled by size as in getinputmove. The gesture then becomes a
	 * tap or a move.
	 */
	private void getinputup(Point point)
	{
		spider_obj s;
		
        timeouts_active = 0;

		for(int i=0;i<spiders.size();i++)
		{
			s = spiders.get(i);
			
			boolean s_squished = s.spider_squished;

			s.spider_AI(point.x, point.y, 3);
			
			if(s.spider_squished!=s_squished)
			{
				double a = Math.random();
				
				float sound_rate = 1f;
				if(s.spider_size>3*M.X_SCALE) sound_rate = 0.5f;
				else sound_rate = 2*M.X_SCALE/s.spider_size;
				
				if(a<0.40) M.sound2.play(M.splat1Sound,0.5f,0.5f,0,0,sound_rate);
				else if(a<0.80) M.sound2.play(M.splat2Sound,0.5f,0.5f,0,0,sound_rate);
				else M.sound2.play(M.splat3Sound,0.5f,0.5f,0,0,sound_rate);
			}
		}

		spider_obj.prevent_collisions(spiders);
		
        // Releasing with no drag in progress also ends charging.
        if (start_point==null)
        {
            charging_active = false;
            return;
        }
		
		int dx = point.x-start_point.x;    
		int dy = point.y-start_point.y;

		char c = 'H';       // Default is a click (one touch): change player's snake's color.
		
		//It was not much of a swipe
		if(abs(dx)<swipe_distance&&abs(dy)<swipe_distance)
		{
			if(start_point_lastkey=='?')
			{
				processinput('H');
			}
		}
		else
		{
			if(abs(dx)>abs(dy))
			{
				if(dx<0) c = 'A';
				else c = 'D';
			}
			else 
			{
				if(dy<0) c = 'W';
				else c = 'S';
			}
			
			// The move is applied at once unless nothing is already deferred, the player is not
			// charging and move_assist sees a target along the swipe; in that case both points are
			// kept for later instead.
			if (delayed_input!=null||charging_active||!move_assist(c))
			{
				processinput(c);
			}
			else
			{
				delayed_input = point;
				delayed_start_input = start_point;
			}
		}	
		
		start_point = null;
	}
	
    /**
     * Returns {x, y, direction} for the cell one step from the head's (x3,y3), or {-1,-1,-1} for a
     * tap, an unknown key, a key on the axis of the current d3 (no reversing or repeating), or a
     * step off the grid. Heading up from (0,4) with 'A' gives x=-1 and is rejected.
     */
    private int[] validateinput(char input)
    {
        
        int [] new_location = new int[3] ;

        new_location[0] = -1;
        new_location[1] = -1;
        new_location[2] = -1;

        new_location[0] = -1;
        
        if (input =='H')
        {
        	return new_location;
        }
        
        path_obj path = local_path.get(0);

        int x = path.x3;
        int y = path.y3;

        int d = path.d3;

        int new_d = -1;

        if (input=='A'&&(d==1||d==3))   // Left
        {
        	return new_location;
        }
        else if (input=='D'&&(d==3||d==1))   //Right
        {
        	return new_location;
        }
        else if (input=='W'&&(d==2||d==0))    //Up
        {
        	return new_location;
        }
        else if (input=='S'&&(d==0||d==2))  //Down
        {
        	return new_location;
        }
        else if(input=='A')
        {
        	x--;
        	new_d = 3;
        }
        else if(input=='D')
        {
        	x++;
        	new_d = 1;
        }
        else if(input=='W')
        {
        	y--;
        	new_d = 0;
        }
        else if(input=='S')
        {
        	y++;
        	new_d = 2;
        }
        else
        {
        	return new_location;
        }

        if (x < 0 || y < 0 || x >= M.X_GRID || y >= M.Y_GRID)
        {
        	return new_location;
        }
        else
        {
            new_location[0] = x;
            new_location[1] = y;
            new_location[2] = new_d;
        }

        return new_location;
    }

    /**
     * A tap cycles the head colour from 0 to mC, where mC is game_level plus game_stage in solo
     * mode, capped at 2; at mC=2 colour 2 wraps to 0. local_snake_color keeps the choice for later
     * cells.
     */
    private void processinput(char input)
    {
    	path_obj path = local_path.get(0);
    	
        if (input == 'H')
        {
        	int mC = game_level;
        	
        	if(solo_mode) mC+=game_stage;
        	
        		if(mC>2) mC = 2;
        	
            path.color++;
            if (path.color>mC) path.color = 0;
            
            local_snake_color = path.color;
            
            if(M.sounds_loaded==M.LOADED_SOUNDS)M.sound.play(M.touchSound,0.3f,0.3f,0,0,SOUND_RATE);
           
        }
        else if (head[0]<SCAN_AHEAD+2)
        {
            int [] new_location = validateinput(input);

            if (new_location[0]!=-1)
            {
            	// Accepted moves go on the front of local_path, so index 0 is always the latest
            	// queued cell.
            	local_path.addFirst(new_path(null, 0, 0, new_location[0], new_location[1], new_location[2],local_snake_color));

            	head[0] = head[0] + 1;                // Update player 0 head counter, since validated
            }

        }
    }

    /**
     * Returns {d, x, y} for a step from (x1,y1), trying d1 first and then up to three other
     * directions, or {-1,-1,-1} when none fits. With check_for_overlap, any path cell blocks,
     * except an unshielded opponent's type-2 cell while this player charges, and a type-9 orb
     * blocks unless charging.
     */
    private int[] FindSpace(int player, int d1, int x1, int y1, boolean check_for_overlap)
    {
         int x = x1;
         int y = y1;
         int d = d1;

         int direction_attempt = 0;

         LinkedList<path_obj> p0; 
         LinkedList<path_obj> p1;

         int [] free_space = new int[3];

         free_space[0] = -1;
         free_space[1] = -1;
         free_space[2] = -1;

         if (player==0)
         {
             p0 = local_path;
             p1 = remote_path;
         }
         else
         {
             p0 = remote_path;
             p1 = local_path;
         }

         boolean can_flip;

         // The reverse of d1 is tried only when the player's head index is the last cell of its
         // path.
         if (p0.size()-1==head[player]) can_flip = true;
         else can_flip = false;

         int y_plus_minus = 1;                 // Which way to look vertically for open space

         boolean confined_path = false;

         path_obj mine = p0.get(head[player]);
         path_obj them = p1.get(head[1-player]);

         while (true)
         {
        	 
             if (d==0) y-=1;
             else if (d==2) y+=1;
             else if (d==3) x-=1;
             else x+=1;
            
             boolean bad_space = false;
             
             if (x < 0 || y < 0 || x >= M.X_GRID || y >= M.Y_GRID)
             {
            	 bad_space = true;

             }

             // Do we have to check for overlap, or are we just trying to find somewhere we'd like to go?
             
             if(!bad_space&&check_for_overlap)
             {
            	 path_obj p = field[x][y];
            	 
                 bad_space = p!=null;
                 
            	 if(p!=null&&p.owner!=player&&p.type==2&&player_charging[player]&&!player_shielded[1-player])
            	 {
            		 bad_space = false;
            	 }
            	 else if(p!=null&&p.owner==player&&(player_exitable[player]>0||player_has_exit[player]))
                 {
                     confined_path = true;
                     free_space[0] = d;
                     free_space[1] = x;
                     free_space[2] = y;
                     
	             }
             }
             
             if(!bad_space&&check_for_overlap)
             {
                 if (orbs[x][y]!=null&&orbs[x][y].type==GRENADE&&!player_charging[player])
            	 {
                     bad_space = true;
            	 }
             }
             
             
            if (!bad_space)
            {
            	//Store our free space, and return
                free_space[0] = d;
                free_space[1] = x;
                free_space[2] = y;
            	
                break;
            }

            // Every attempt restarts from (x1,y1), so all candidates are neighbours of the start.
            x = x1;     // Reset working values 
            y = y1;
            
            // First turn is perpendicular to d1: toward the nearest own-colour orb by Manhattan
            // distance if there is one, else by position relative to the opponent. Heading up from
            // (10,5) with an orb at (4,5), mine.x>orb.x sets get_orb and picks d=3.
            if (direction_attempt==0)        // Chase the most valuable target
            {
            	boolean get_orb = true;
            	
            	if(mine.x<them.x) get_orb = true;
            	else get_orb = false;
            	
            	if(mine.y<them.y) y_plus_minus = 1;
            	else y_plus_minus = -1;          // See if we are left or right of closest target and try to get around them
                
            	orb_obj best_orb = null;
            	
            	int best_distance = 999999;
            	
            	for(int i=0;i<orblist.size();i++)
            	{
            		orb_obj orb = orblist.get(i);
            		if(orb.data==BOMB)continue;
            		if(orb.type!=mine.color) continue;
            		
            		int distance = Math.abs(orb.x-mine.x)+Math.abs(orb.y-mine.y);
            		
            		if(distance<best_distance)
            		{
            			best_orb = orb;
            			best_distance = distance;
            		}
            	}
            	
            	if(best_orb!=null)
            	{
                	if(mine.x>best_orb.x) get_orb = true;
                	else get_orb = false;
                	if(mine.y>best_orb.y) y_plus_minus = 1;
                	else y_plus_minus = -1;
            	}
            	
                if(d1==0||d1==2)
                {
                	if(get_orb) d=3;
                	else d=1;
                }
                else
                {
                	if(y_plus_minus==1) d=0;
                	else d=2;
                }
            }
            else if (direction_attempt==1)
            {
                // Try the opposite of the direction just tried
                if(d==3) d = 1;
                else if (d==1) d = 3;
                else if (d==0) d = 2;
                else d = 0;
            }
            else if (direction_attempt==2&&can_flip==true)
            {
                d = d1;

                if(d1==3) d = 1;
                else if (d1==1) d = 3;
                else if (d1==0) d = 2;
                else d = 0;

            }
            else
            {
                if(confined_path==true)
                {
                	 if(player_has_exit[player]) player_exitable[player] = M.X_GRID;
                     player_has_exit[player] = false;
                     flash_exitable[player] = target_fps;
                     float sound_rate = 1;
                     if(player==0) sound_rate = 1f;
                     else sound_rate = 0.3f;

                     if(M.sounds_loaded==M.LOADED_SOUNDS)M.sound.play(M.iceslideSound,sound_rate,sound_rate,0,0,1);
                }

                break;
            }
            direction_attempt+=1;
         }

         return free_space;

    }
    
    /**
     * Frees field cells from section_cut to the tail, drops the tail cell, turns the cell now at
     * section_cut into type 2 and inserts new_obj there, then replots and recolours from
     * section_cut on, so length stays the same. With five cells and section_cut 0, four remain
     * after removal and new_obj makes five again. The path must not be empty, since removeLast
     * throws NoSuchElementException.
     */
    private void MovePath(LinkedList<path_obj> path, int section_cut, path_obj new_obj)
    {
        int i;
        
        for(i=section_cut;i<path.size(); i++)
        {
        	path_obj p = path.get(i);
            field[p.x][p.y] = null;
    	}
        
    	delete_path(path.removeLast());
        
        if(path.size()>section_cut)
        {
        	path_obj p = path.get(section_cut);
        	p.color = new_obj.color;
        	p.type = 2;
        }
        
        path.add(section_cut,new_obj);

        for(i=section_cut; i<path.size();i++)
        {
        	field[path.get(i).x][path.get(i).y] = path.get(i);    // Plot our new path on game field
        	path.get(i).color = new_obj.color;
        }
    }

    /**
     * Replaces any orb already at (x,y), removing it from orblist so the grid and list stay
     * matched; replacing a type-9 orb clears grenade_active. data is overwritten with fixed after
     * the constructor sets it to the type.
     */
    private orb_obj AddOrb(int player,int x, int y, int o, int fixed, boolean play)
    {
    	if(orbs[x][y]!=null)
    	{
    		if(orbs[x][y].type==GRENADE) grenade_active = false;
    		orblist.remove(orbs[x][y]);
    	}
    	
    	orbs[x][y] = new orb_obj(player,x,y,o);
    	
    	orbs[x][y].data = fixed;
    	
        orblist.add(orbs[x][y]);
    
    	if(play&&M.sounds_loaded==M.LOADED_SOUNDS)
    	{
    		if(o==3||o==9) M.sound.play(M.venomSound,1.0f,1.0f,0,0,1);
    		else M.sound.play(M.orbinSound,1.0f,1.0f,0,0,SOUND_RATE);
    	}
    	
        return orbs[x][y]; 
    }
    
    /**
     * Player p has hit the opponent's path epath at mixed: every cell from the first one equal to
     * mixed to the tail is removed, cleared from field and appended to last_path. Each cell takes
     * one point from the opponent (never below 0) and adds a type-2 scoring cell for p whose cnt
     * is staggered by target_fps/4, e.g. 0, -15, -30 at 60 fps. If no cell equals mixed, nothing
     * is removed but the sound and shake still happen.
     */
    private void CutTail(int p, path_obj mixed, LinkedList<path_obj> epath, LinkedList<path_obj> last_path)
    {
        if(M.sounds_loaded==M.LOADED_SOUNDS)M.sound.play(M.hitSound,1.0f,1.0f,0,0,1);

        shake_stage = 4;

        hit_time[1-p] = System.currentTimeMillis();
        
        int i=0;
        
        for(i=0;i<epath.size();i++)
        {
        	if(epath.get(i).equals(mixed))break;
        }
        
        int cnt = 0;
        
        for(;i<epath.size();)
        {
        	
        	path_obj last_obj = epath.remove(i);
        	
        	field[last_obj.x][last_obj.y] = null;
        	last_path.addLast(last_obj);        
            
            if(score[1-p]>0) score[1-p]--;
            if(engine_score[1-p]>0) engine_score[1-p]--;

            path_obj stealing_obj = new_path(null, p, 0, last_obj.x, last_obj.y, last_obj.direction, last_obj.color); 
            stealing_obj.cnt = cnt;
            stealing_obj.type = 2;
            
            cnt-=target_fps/4;
            
            charge_hit[p] = true;

            engine_score[p]++;
            
            if(engine_score[p]%2==0)
            {
            	stealing_obj.x2 = -1;
            }
            else
            {
            	stealing_obj.x2 = 0;
            }

            score_path.addLast(stealing_obj);

        }  
        
        play_background_music();

    }
    
    /**
     * The track follows the leader by engine_score, with ties going to MediaPlayer1, and the other
     * track is muted. Volume returns to maximum only while the game runs; otherwise the current
     * media_volume is kept.
     */
    void play_background_music()
    {
        if(engine_score[0]>=engine_score[1])
        {
    		media_player = M.MediaPlayer1;
    		M.SetMediaVolume(M.MediaPlayer2,0);
        }
        else
        {
    		media_player = M.MediaPlayer2;
    		M.SetMediaVolume(M.MediaPlayer1,0);
        }
        
        if(!game_over&&!game_finished)
        {
        	media_volume = M.maxMediaVolume;
        }
        
        M.SetMediaVolume(media_player,media_volume);
    }

    /**
     * Applies the effect of orb o when the head cell this_poly lands on it. Orbs owned by 4 stay
     * inert until data <= turn_tick, then become owner 0 with data 0. Effects are chosen by data 4
     * (bomb), then type 7 bomb, 6 shield, 8 exit, 3 venom, 9 grenade, own colour or other colour.
     * Player 0's sounds play at full volume, player 1's at 0.3.
     */
    void ProcessOrbHit(int p, orb_obj o, path_obj this_poly, LinkedList<path_obj> path)
    {
    	if(o!=null)
    	{
    		boolean do_it = true;
    		
    		if(o.owner==4)
    		{
    			if(o.data<=turn_tick)
    			{
        			o.data = 0;
        			o.owner = 0;
    			}
    			else do_it = false;
    		}
    		
    		if(do_it&&o.x==this_poly.x&&o.y==this_poly.y)
    		{
    			boolean got_it = true;
    			
    			// The tail cell, copied when the snake grows.
    			path_obj obj = path.getLast();
    			
    			if(o.data==BOMB)
    			{
    	            if(!player_charging[p])
    	            {
    	                bomb_countdown[p] = 1;
    	                bomb_active[p] = true;
    	                bomb_countdown_fps[p] = target_fps;
    	                o.cnt = 0;
    	                last_count_down[p] = 10;
    	            }
    	            else
    	            {
    	            	M.sound.play(M.bombpickupSound,1.0f,1.0f,0,0,1);
    	            	orblist.remove(o);
    	            }
    			}
                else if (o.type==BOMB_ABILITY)
                {
    	                bomb_countdown[p] = 1;
    	                bomb_active[p] = true;
    	                bomb_countdown_fps[p] = target_fps;
    	                last_count_down[p] = 10;
    	                orblist.remove(o);
    	                if(M.sounds_loaded==M.LOADED_SOUNDS)M.sound.play(M.bombpickupSound,1.0f,1.0f,0,0,1);
                }
                else if (o.type==SHIELD_ABILITY)
                {
                	player_shielded[p] = true;
                	shield_countdown[p] = 0;
                    orblist.remove(o);
                    float snd = 1.0f;
                    if(p==0) snd = 1.0f;
                    else snd = 0.3f;
                    if(M.sounds_loaded==M.LOADED_SOUNDS)M.sound.play(M.shieldonSound,snd,snd,0,0,1);
                }
                else if (o.type==ESCAPE_ABILITY)
                {
                	player_has_exit[p] = true;
                    orblist.remove(o);

                    float snd = 1f;
                    if(p==0) snd = 1f;
                    else snd = 0.3f;
                    if(M.sounds_loaded==M.LOADED_SOUNDS)M.sound.play(M.iceonSound,snd,snd,0,0,1);
                }
                else if (o.type==VENOM)
                {
                	obj = new_path(null, p, 0, this_poly.x, this_poly.y, this_poly.direction, o.type);
                	obj.cnt = 0;
                	obj.type = 3;
                	obj.fps = (int)(obj.fps*1.6);
                	obj.x2 = 0;
                	score_path.addLast(obj);
                	orblist.remove(o);

                    float snd = 1f;
                    if(p==0) snd = 1f;
                    else snd = 0.3f;
                    if(M.sounds_loaded==M.LOADED_SOUNDS)M.sound.play(M.getvenomSound,snd,snd,0,0,1);
                    venom_points[p]+=100;

                }
                else if (o.type==GRENADE)
                {
                    if(player_charging[p])
                    {
                    	orblist.remove(o);
                        
                    	grenade_active = false;
                        shrapnel_stage = 1;
                        shrapnel_owner = p;
                        shrapnel_direction = this_poly.direction;
                        shake_stage = 6;
                        if(M.sounds_loaded==M.LOADED_SOUNDS)M.sound.play(M.explode2Sound,1.0f,1.0f,0,0,.3f);
                    }
                    else
                    {
                    	// An uncharged head leaves a grenade on the grid.
                    	got_it = false;
                    }
                }
                else if (o.type==this_poly.color)
                {
                    score[p]+=1;
                    engine_score[p]+=1;
                    // Growth happens on even totals only, so going from 3 to 4 grows the tail and
                    // going from 4 to 5 does not.
                    if(engine_score[p]%2==0)
                    {
                        // Grow the snake at its tail
                        path.addLast(new_path(field, p, 2, obj.x, obj.y, obj.direction, obj.color));
                    }

                    venom[p]+=10;
                    // Venom is capped at 100, while venom_charging keeps rising.
                    if(venom[p]>100)venom[p] = 100;
                    venom_charging[p]+=10;
                    o.cnt = 0;
                    
                    float snd = 1f;
                    if(p==0) snd = 1f;
                    else snd = 0.3f;
                    if(M.sounds_loaded==M.LOADED_SOUNDS)M.sound.play(M.orbgoodSound,snd,snd,0,0,SOUND_RATE);
                    
                    if(p==0)orbs_eaten++;
                    
                }
                else
                {
                	// A wrong-colour orb credits the opponent (1-p) with a scoring cell, a point
                	// and venom.
                	obj = new_path(null, 1-p, 0, this_poly.x, this_poly.y, this_poly.direction, o.type);
                	obj.cnt = 0;

                	engine_score[1-p]+=1;
                	if(engine_score[1-p]%2==0)
                	{
                		obj.x2 = -1;
                	}
                	else
                	{
                		obj.x2 = 0;
                	}

                	score_path.addLast(obj);
                	orblist.remove(o);

                    venom[1-p]+=10;
                    if(venom[1-p]>100)venom[1-p] = 100;
                    venom_charging[1-p]+=10;

                	float snd = 1f;
                	
                    if(p==0) snd = 1f;
                    else snd = 0.3f;

                    if(M.sounds_loaded==M.LOADED_SOUNDS)M.sound.play(M.orbbadSound,snd,snd,0,0,SOUND_RATE);
                }

                if(got_it)
                {
                	orbs[this_poly.x][this_poly.y] = null;
                }

    		}
    	}
    }

	/*
	 * Runs the per-frame engine of a two-player snake game drawn on an Android surface. Animate
	 * advances frame counters, and every S_GRID frames it plays one turn by taking one queued move
	 * from each of the local and remote queues, applying each player's actions and moving that
	 * player's path on the shared field grid. If either queue is empty, the turn is held back so both
	 * sides stay in lockstep. Between turns it extends the local path with predicted moves up to
	 * SCAN_AHEAD deep, turns them into messages, queues them locally and sends them to the peer, or in
	 * solo mode fills the remote queue through ComputeOpponent. After each turn it recomputes
	 * shrapnel, game over, turn length and scan-ahead depth from scores and ping, and remote_moves is
	 * only touched under _moves_mutex.
	 */

	/**
	 * Called once per frame and does nothing until the game has started.
	 */
	private void Animate() {
		if (!game_started)
			return;

		tick++;

		volume_tick++;

		long now=System.currentTimeMillis();

		// After a forfeit the game closes itself 3 seconds later unless it has already finished.
		if (forfeit_time!=0 && !game_finished && now-forfeit_time>3000) {
			forfeit_time=0;
			Close();
		}

		// Every S_GRID frames the music follows the leading engine score, with ties going to
		// MediaPlayer1, and the other player is muted. While playing, volume drops by 1 per step
		// down to a floor of game_rate*maxMediaVolume/1.25, so game_rate 0.5 with a maximum of 100
		// gives 40. After the game ends it falls by 10 per step to 0.
		if ((volume_tick % S_GRID==0) && media_volume>0) {
			if (engine_score[0]>=engine_score[1]) {
				media_player=M.MediaPlayer1;
				M.SetMediaVolume(M.MediaPlayer2,0);
			} else {
				media_player=M.MediaPlayer2;
				M.SetMediaVolume(M.MediaPlayer1,0);
			}

			if (game_over || game_finished) {
				media_volume-=10;
				if (media_volume<0) {
					media_volume=0;
				}
			} else {
				media_volume--;
				float cut=game_rate*(float)M.maxMediaVolume/(float)1.25;
				if (media_volume<cut) {
					media_volume=(int)cut;
				}
			}

			M.SetMediaVolume(media_player,media_volume);
		}


		if (tick % S_GRID==0) {

			// A turn needs a move from both players. Decrementing tick makes the turn check below
			// fail on this frame and land on a multiple of S_GRID again on the next frame, so the
			// turn waits; with S_GRID 6, tick 6 becomes 5, then 6 again.
			if (local_moves.size()==0 || remote_moves.size()==0) {
				empty_messages++;

				tick--;

				if (remote_moves.size()==0) {
					// An empty message keeps the exchange going while the peer's move is still
					// missing.
					SendGMessage(null);
				}
			}

			log_message=" rxq = "+remote_moves.size()
				+" | wait = "+empty_messages
				+" | txq = "+transmit_que.size()
				+" | FPS = "+target_fps;
			if (received_UDP && opponent_received_UDP) {
				log_message+=" | UDP";
			} else {
				log_message+=" | TCP";
			}
			if (is_game_master)
				log_message+=" | M";
			if (is_network_master)
				log_message+=" | T";
			log_message+=" | ping = "+last_ping_average;

		}

		if ((tick % S_GRID==0)) {
			turn_tick++;

			// Spider AI updates cycle over at least 10 slots, so with 3 spiders only 3 turns in
			// every 10 update one spider.
			int cnt=spiders.size();
			if (cnt<10) {
				cnt=10;
			}
			spider_ai_update_tick = (spider_ai_update_tick+1)%cnt;
			if (spider_ai_update_tick<spiders.size()) {
				spiders.get(spider_ai_update_tick).spider_AI((float) Math.random()*M.X_SIZE, (float) Math.random()*M.Y_SIZE, 4);
				spider_obj.prevent_collisions(spiders);
			}

			for(int p=0;p<2;p++) {
				if (shield_countdown[p]!=0) {
					shield_countdown[p]--;
					if (shield_countdown[p]==0) {
						player_shielded[p]=false;
					}
				}

				// No trail point is added while a player charges or while that player's bomb
				// counts down.
				if (player_charging[p] || (bomb_countdown[p]<0 && bomb_active[p])) {
					// skip
				} else {
					LinkedList<history_obj> history;
					if (p==0) {
						history=local_history;
					} else {
						history=remote_history;
					}

					path_obj ho;
					if (p==0) {
						ho=local_path.getLast();
					} else {
						ho=remote_path.getLast();
					}
					// Grid position is converted to screen pixels at half a cell across and 1.6
					// cells down.
					int hx=(int)(((float)ho.x+0.5f)*M.X_SCALE);
					int hy=(int)(((float)ho.y+1.6f)*M.Y_SCALE);
					history_obj hh=new history_obj(hx,hy,SNAKE_COLOR[ho.color]);

					history.addFirst(hh);

				}
			}



			// Snapshots are taken before any move, so last_head and the last paths describe the
			// state at the start of this turn.
			last_head[0]=head[0];
			last_head[1]=head[1];

			PathCopy(local_path,local_last_path);
			PathCopy(remote_path,remote_last_path);

			if (shrapnel_stage!=0) {
				shrapnel_stage++;
				if (shrapnel_stage>(M.X_GRID+M.Y_GRID)/3) {
					shrapnel_stage=0;
				}
			}

			if (charge_timeout>0) {
				charge_timeout--;
			}

			boolean update_scan_ahead=false;

			do_solo_escape=false;

			int p=0;

			if (is_game_master)
				p=1;

			// register all bombs first
			for(int i=0;i<2;i++) {
				msg_obj msg;

				if (i==0) {
					msg=local_moves.getFirst(); // peek
				} else {
					_moves_mutex.lock();
					msg=remote_moves.getFirst(); // peek
					_moves_mutex.unlock();
				}

				if (msg.bt!=-1) {
					AddOrb(i,msg.bx, msg.by, msg.bt, 0, true);
					if (msg.bt==GRENADE) {
						grenade_x=msg.bx;
						grenade_y=msg.by;
						grenade_active=true;
					}
				}
			}
			
			for(int i=0;i<2;i++) {
				LinkedList<path_obj> path,epath,last_path;
				msg_obj msg;

				if (p==0) {
					path=local_path;
					epath=remote_path;
					last_path=local_last_path;

					// Both queues held a message at the empty check above, so this removal and the
					// peek before it find an element.
					msg=local_moves.removeFirst();

					int pa=msg.lp;
					if (pa!=local_last_ping_average) {
						update_scan_ahead=true;
					}
					local_last_ping_average=pa;
				} else {
					path=remote_path;
					epath=local_path;
					last_path=remote_last_path;

					_moves_mutex.lock();
					msg=remote_moves.removeFirst();
					_moves_mutex.unlock();

					int pa=msg.lp;
					if (pa!=remote_last_ping_average) {
						update_scan_ahead=true;
					}
					remote_last_ping_average=pa;
				}

				// The network master reads fps from player 1's message and the other side from its
				// own player 0 message.
				if ((is_network_master && p==1) || (!is_network_master && p==0)) {
					target_fps=msg.f;

					MAX_S_GRID=target_fps*10/30;
					if (MAX_S_GRID<5)
						MAX_S_GRID=5;
				}

				// A mismatched turn number is only logged and the move is still applied.
				if (turn_tick!=msg.tick) {
					log_error="tick mismatch: turn_tick="+turn_tick+"   msg.tick="+msg.tick;
				}

				boolean charge_state=player_charging[p];

				// A charge request during charge_timeout is refused and only marks the time for
				// the no-sound throttle.
				if (msg.a) {
					if (charge_timeout!=0) {
						last_no_sound=now;
					} else {
						player_charging[p]=true;
					}
				} else {
					player_charging[p]=false;
				}

				if (!player_charging[p]) {
					charge_hit[p]=false;
				}

				if (msg.s) {
					if (p==0) {
						waiting_shield_response=false;
					}
					// A shield needs level above 0, no current shield and 25 venom; the cost also
					// comes out of venom_points, clamped at zero.
					if (game_level>0 && !player_shielded[p] && venom[p]>=SHIELD_COST && venom_points[p]>0) {
						player_shielded[p] = true;
						shield_countdown[p]=0;
						venom[p]-=SHIELD_COST;
						venom_points[p]-=SHIELD_COST;
						if (venom_points[p]<0) {
							venom_points[p]=0;
						}
						if (M.sounds_loaded==M.LOADED_SOUNDS && p==0) {
							M.sound.play(M.shieldonSound, 1, 1, 0, 0, 1);
						}
					} else {
						if (M.sounds_loaded==M.LOADED_SOUNDS && p==0) {
							if (!player_shielded[p] && game_level>0) {
								flash_venom = now;
							}
							M.sound.play(M.noSound, 1, 1, 0, 0, 1);
						}
					}
				}
				// The exitable state lasts X_GRID turns, counted down one per turn here before a
				// new request is checked.
				if (player_exitable[p]>0) {
					player_exitable[p]--;
				}
				if (msg.e) {
					if (p==0) {
						waiting_exitable_response=false;
					}
					if (game_level>2 && player_exitable[p]==0 && venom[p]>=ESCAPE_COST && venom_points[p]>0) {
						player_exitable[p]=M.X_GRID;
						venom[p]-=ESCAPE_COST;
						venom_points[p]-=ESCAPE_COST;
						if (venom_points[p]<0) {
							venom_points[p]=0;
						}
						if (M.sounds_loaded==M.LOADED_SOUNDS && p==0) {
							M.sound.play(M.iceonSound, 1, 1, 0, 0, 1);
						}
					} else {
						if (M.sounds_loaded==M.LOADED_SOUNDS && p==0) {
							if (player_exitable[p]==0 && game_level>2) {
								flash_venom = now;
							}
							M.sound.play(M.noSound, 1, 1, 0, 0, 1);
						}
					}
				}
				if (msg.i) {
					if (p==0) {
						waiting_sacrifice_response=false;
					}
					path_obj obj=path.getLast();

					// Sacrifice works only from level 4, on a body tail cell and below full venom.
					// The tail cell leaves the field and last_path and is animated in score_path
					// as type 5, for +10 venom capped at 100 and -2 score.
					if (game_level>3 && obj.type==2 && venom[p]<100) {
						// shrink snake

						// delete the last piece from the field and path
						path.removeLast();
						field[obj.x][obj.y]=null;

						obj.cnt=0;
						obj.x2=0;
						obj.type=5;
						obj.fps=target_fps;

						score_path.addLast(obj);

						// remove from last_path

						delete_path(last_path.removeLast());
						
						venom[p]+=10;
						if (venom[p]>100) {
							venom[p]=100;
						}
						venom_charging[p]+=10;
						
						score[p]-=2;
						if (score[p]<0) {
							score[p]=0;
						}
						
						engine_score[p]-=2;
						if (engine_score[p]<0) {
							engine_score[p]=0;
						}

						float vol;
						
						if (p==0) {
							vol=1;
						} else {
							vol=0.3f;
						}
						

						if (M.sounds_loaded==M.LOADED_SOUNDS) {
							M.sound.play(M.shrinkSound, vol, vol, 0, 0, SOUND_RATE);
						}
					} else {
						if (M.sounds_loaded==M.LOADED_SOUNDS && p==0) {
							if (game_level>3) {
								flash_venom = now;
							}
							M.sound.play(M.noSound, 1, 1, 0, 0, 1);
						}
					}
				}
				// b carries one action per message: 1 places a bomb orb of random type 0 to 2, 2
				// detonates, 3 forfeits and 4 marks the remote player absent.
				if (msg.b==1) {
					if (p==0) {
						waiting_bomb_response=false;
					}
					if (game_level>1 && venom[p]>=BOMB_COST && venom_points[p]>0) {
						AddOrb(p, msg.x,msg.y,(int)(rand.nextDouble()*3),BOMB,true);
						venom[p]-=BOMB_COST;
						venom_points[p]-=BOMB_COST;
						if (venom_points[p]<0) {
							venom_points[p]=0;
						}
					} else {
						if (M.sounds_loaded==M.LOADED_SOUNDS && p==0) {
							if (game_level>1) {
								flash_venom = now;
							}
							M.sound.play(M.noSound, 1, 1, 0, 0, 1);
						}
					}
				} else if (msg.b==2) {
					if (bomb_active[p]) {
						bomb_active[p]=false;
						bomb_countdown[p]=0;

						boolean do_explode_sound=false;

						// t-- after each removal keeps the index on the element that shifted into
						// slot t.
						for(int t=0;t<path.size();t++) {
							path_obj obj=path.get(t);
							if (obj.type==2) {
								path.remove(t);
								t--;
								field[obj.x][obj.y]=null;

								if (score[p]>0)
									score[p]--;

								if (engine_score[p]>0)
									engine_score[p]--;

								obj.cnt=0;
								obj.x2=0;
								obj.type=4;
								// Every body cell is dropped, costs one score point and is sent in
								// score_path toward a random grid cell, where an orb is added.
								obj.x3=(int)(rand.nextDouble()*M.X_GRID);
								obj.y3=(int)(rand.nextDouble()*M.Y_GRID);
								obj.fps=target_fps;

								score_path.addLast(obj);

								AddOrb(4, obj.x3,obj.y3,obj.color,turn_tick+target_fps/S_GRID,false);

								do_explode_sound=true;

								shake_stage=5;
							}
						}

						if (M.sounds_loaded==M.LOADED_SOUNDS && do_explode_sound) {
							M.sound.play(M.explode2Sound, 1, 1, 0, 0, 1);
						}
					}
				} else if (msg.b==FORFEIT_GAME) {
					game_forfeited=p;
				}
				if (p==1) {
					log_absent = (msg.b==PLAYER_ABSENT);
				}

				// The tail grows by appending a body cell at the last cell's position and
				// direction.
				if (msg.at) {
					path_obj target = path.getLast();
					path.addLast(new_path(field,p,2, target.x, target.y, target.direction, target.color));
				}

				if (player_charging[p]) {
					// Charging drains CHARGE_RATE of venom per turn while venom_charging stays at
					// least 25. When venom runs out or that threshold fails, charging stops and
					// msg.a is cleared; the no-sound cue plays at most once per 500 ms.
					if (venom_charging[p]>=25 && venom_points[p]!=0) {
						venom_points[p]-=CHARGE_RATE;
						if (venom_points[p]<0) {
							venom_points[p]=0;
						}
						venom[p]-=CHARGE_RATE;
						if (venom[p]<=0) {
							venom[p]=0;
							venom_charging[p]=0;

							player_charging[p]=false;
							msg.a=false;

							if (M.sounds_loaded==M.LOADED_SOUNDS && p==0 && now-last_no_sound>500) {
								flash_venom=now;
								M.sound.play(M.noSound, 1, 1, 0, 0, 1);
							}
							
							last_no_sound=now;
						}
					} else {
						player_charging[p]=false;
						msg.a=false;

						if (M.sounds_loaded==M.LOADED_SOUNDS && p==0 && now-last_no_sound>500) {
							flash_venom=now;
							M.sound.play(M.noSound, 1, 1, 0, 0, 1);
						}

						last_no_sound=now;
					}
				}

				if (player_charging[p] && !charge_state) {
					if (M.sounds_loaded==M.LOADED_SOUNDS) {
						M.sound.play(M.hissSound, 0.5f, 0.5f, 0, 0, SOUND_RATE);
					}
				}

				// A charging player moves msg.cnt steps this turn, otherwise one.
				for(int cc=0;cc<(player_charging[p]?msg.cnt:1);cc++) {

					// check for possible delay mismatch

					if (msg.x==path.get(head[p]).x && msg.y==path.get(head[p]).y) {
						sync_error[p]=0;
					} else {
						if (solo_mode && p==1) {
							while(remote_moves.size()>0) {
								remote_moves.removeFirst();
							}
							solo_message_tick=turn_tick;
						} else {
							while(head[p]>0) {
								delete_path(path.remove(0));
								head[p]--;
							}
						}

						int h=head[p];

						path_obj hd = path.get(h);
						int result[]=FindSpace(p,hd.direction, hd.x, hd.y, false);

						msg.x=hd.x;
						msg.y=hd.y;
						msg.d=result[0];
					}


					int d=msg.d;
					int x=msg.x;
					int y=msg.y;

					// Direction codes: 0 up, 1 right, 3 left, any other value down.
					if (d==3) {
						// direction = left (for the left player)
						x--;
					} else if (d==1) {
						// direction = right (for the left player)
						x++;
					} else if (d==0) {
						// direction = up
						y--;
					} else {
						// direction = down
						y++;
					}

					// An off-grid target is logged and clamped to the edge.
					if (x<0 || x>M.X_GRID-1 || y<0 || y>M.Y_GRID-1) {
						log_error="out of bounds: x="+x+"   y="+y;
						if (x<0)
							x=0;
						if (y<0)
							y=0;
						if (x>M.X_GRID-1)
							x=M.X_GRID-1;
						if (y>M.Y_GRID-1)
							y=M.Y_GRID-1;
					}

					boolean charge = false;
					boolean clear_shield=false;
					path_obj item=field[x][y];

					if (player_charging[p]) {
						last_charge_time=now;

						int h=head[p];

						// While charging, up to SCAN_AHEAD cells along the predicted path are
						// checked for an enemy body cell to hit; the next cell is the position of
						// entry h stepped in the direction of entry h+1.
						for(int n=0;n<SCAN_AHEAD;n++) { // keep scanning ahead to see if charge has any possible hits

							// Touching an enemy head or body while holding an active bomb passes
							// the bomb to the opponent with countdown 1.
							if (item!=null && bomb_active[p]) {
								if (item.owner != p) {
									if (item.type==2 || item.type==1) {
										bomb_countdown[1-p]=1;
										bomb_countdown_fps[1-p]=target_fps;
										last_count_down[1-p]=10;
										bomb_active[1-p]=true;
										bomb_countdown[p]=0;
										bomb_active[p]=false;
									}
								}
							}

							if (item!=null && item.owner!=p && item.type==2) {
								// An enemy shield stops the charge, flashes for target_fps frames
								// and sets a timeout of twice SCAN_AHEAD turns.
								if (player_shielded[1-p]) {
									flash_shield[1-p]=target_fps;
									clear_shield=true;
									charging_active=false;
									charge_timeout=SCAN_AHEAD*2;
									player_charging[p]=false;
									if (M.sounds_loaded==M.LOADED_SOUNDS) {
										M.sound.play(M.hitfailSound, 1, 1, 0, 0, 1);
									}
								} else {
									charge=true;
								}
							}

							if (charge) {
								break;
							}

							h++;
							// The scan stops before the last path entry because entry h+1 is read.
							if (h>=path.size()-1) {
								break;
							}

							path_obj hd1 = path.get(h);
							path_obj hd2 = path.get(h+1);

							int cx=hd1.x;
							int cy=hd1.y;

							int cd=hd2.direction;

							if (cd==3) {
								// direction = left (for the left player)
								cx--;
							} else if (cd==1) {
								// direction = right (for the left player)
								cx++;
							} else if (cd==0) {
								// direction = up
								cy--;
							} else {
								// direction = down
								cy++;
							}

							if (cx<0) {
								cx=0;
							} else {
								if (cx>=M.X_GRID) {
									cx=M.X_GRID-1;
								}
							}
							if (cy<0) {
								cy=0;
							} else {
								if (cy>=M.Y_GRID) {
									cy=M.Y_GRID-1;
								}
							}

							item=field[cx][cy];

						}
					}

					boolean hit_grenade=false;
					
					// With no charge hit the real target cell is checked again; a grenade orb
					// blocks a snake that is not charging.
					if (!charge) {
						item=field[x][y];
						orb_obj orb=orbs[x][y];
						if (orb!=null && orb.type==GRENADE && !player_charging[p]) {
							hit_grenade=true;
						}
					}

					// Read as (empty cell and no grenade) or a charge hit.
					if (item==null && !hit_grenade || charge) {

						if (charge) {
							CutTail(p, item, epath, last_path);
						}

						MovePath(path,head[p],new_path(field,p,1,x,y,d,msg.c));

						// After each charged step the message is loaded with the next precomputed
						// step from x2 or x3.
						if (player_charging[p]) {
							if (cc==0) {
								msg.x=msg.x2;
								msg.y=msg.y2;
								msg.d=msg.d2;
							} else if (cc==1) {
								msg.x=msg.x3;
								msg.y=msg.y3;
								msg.d=msg.d3;
							}
						}


					} else {

						// The move is blocked: predictions are dropped and FindSpace looks for any
						// free direction from the head.
						while(head[p]>0) {
							delete_path(path.remove(0));
							head[p]--;
						}

						int h=head[p];

						path_obj hd = path.get(h);
						int result[]=FindSpace(p,hd.direction, hd.x, hd.y, true);

						if (result[0]!=-1) {
							MovePath(path,h,new_path(field,p,1,result[1],result[2],result[0],msg.c));
						} else {

							if (p==1) {
								do_solo_escape=true;
							}

							// With no free direction, a body tail cell is lost to the opponent: it
							// becomes theirs in score_path and their engine score rises by one.
							path_obj last_obj = path.getLast();
							if (last_obj.type == 2) {
								path_obj obj=path.removeLast();
								field[obj.x][obj.y]=null;

								delete_path(last_path.removeLast());

								if (score[p]>0)
									score[p]--;

								if (engine_score[p]>0)
									engine_score[p]--;

								obj.owner=1-p;
								obj.type=2;
								obj.cnt=0;
								obj.fps=target_fps;

								// adjust for opponent's score...

								engine_score[1-p]++;
								if (engine_score[1-p]%2==0) {
									obj.x2=-1;
								} else {
									obj.x2=0;
								}

								score_path.addLast(obj);

								float f;

								if (p==0) {
									f=1;
								} else {
									f=0.3f;
								}

								if (M.sounds_loaded==M.LOADED_SOUNDS) {
									M.sound.play(M.eatenSound, f, f, 0, 0, SOUND_RATE);
								}

								play_background_music();
							}
						}

						// Running into a head cell ends charging for both players and starts the
						// charge timeout.
						if (item!=null && item.type==1) {
							if (M.sounds_loaded==M.LOADED_SOUNDS) {
								if (charging_active && !charge_hit[p]) {
									M.sound.play(M.hitfailSound, 1, 1, 0, 0, 1);
								}
							}

							charging_active=false;
							charge_timeout=SCAN_AHEAD*2;

							player_charging[0]=false;
							player_charging[1]=false;
						}
					}

					// A shield that blocked a hit stays for 6 more turns unless a countdown is
					// already running.
					if (clear_shield) {
						if (shield_countdown[1-p]==0) {
							shield_countdown[1-p]=6;
						}
					}

					path_obj head=path.get(this.head[p]);

					orb_obj orb=orbs[head.x][head.y];

					ProcessOrbHit(p,orb,head,path);

				}

				// One predicted entry in front of the head is removed, so the head index moves
				// down by one per turn.
				if (head[p]>0) {
					head[p]--;
					delete_path(path.remove(head[p]));
				}

				delete_msg(msg);

				// Each engine score change outside solo mode queues one statistic, which is later
				// sent inside an outgoing move.
				if (!solo_mode && engine_score[p]!=last_engine_score[p]) {
					last_engine_score[p]=engine_score[p];
					stat_count++;
					msg_obj stat_msg=new_msg();
					stat_msg.st=stat_count;
					stat_msg.lv=venom_start-venom_points[0];
					stat_msg.rv=venom_points[1];
					stat_msg.ls=engine_score[0];
					stat_msg.rs=engine_score[1];
					stats_que.addLast(stat_msg);
				}

				p=1-p;

			}

			// Shrapnel flies in the 8 directions except shrapnel_direction, in 3 passes k. Each
			// pass covers distances stage*3-k-6 to stage*3-k, skipping distances below 1, so stage
			// 2 with k 0 covers distances 1 to 6.
			if (shrapnel_stage!=0) {
				LinkedList<path_obj> path,epath,last_path;

				if (shrapnel_owner==0) {
					path=local_path;
					epath=remote_path;
					last_path=local_last_path;
				} else {
					path=remote_path;
					epath=local_path;
					last_path=remote_last_path;
				}

				int dx[]=new int[8];

				dx[0]=0;
				dx[1]=-1;
				dx[2]=0;
				dx[3]=1;
				dx[4]=-1;
				dx[5]=1;
				dx[6]=-1;
				dx[7]=1;

				int dy[]=new int[8];

				dy[0]=1;
				dy[1]=0;
				dy[2]=-1;
				dy[3]=0;
				dy[4]=-1;
				dy[5]=-1;
				dy[6]=1;
				dy[7]=1;

				for (int k=0;k<3;k++) {

					for(int i=0;i<8;i++) {
						if (i==shrapnel_direction) {
							continue;
						}

						// the shrapnel covers the last 7 cells of its current reach in each direction
						for(int j=shrapnel_stage*3-k-6; j<=shrapnel_stage*3-k; j++) {
							if (j<1) {
								continue;
							}

							int x=grenade_x+dx[i]*j;
							if (x<0 || x>=M.X_GRID) {
								continue;
							}

							int y=grenade_y+dy[i]*j;
							if (y<0 || y>=M.Y_GRID) {
								continue;
							}

							path_obj obj=field[x][y];

							if (obj!=null) {
								if (obj.type==2 && obj.owner!=shrapnel_owner) {
									if (player_shielded[obj.owner]) {
										if (shield_countdown[obj.owner]==0) {
											flash_shield[obj.owner]=target_fps;
											shield_countdown[obj.owner]=6;
											if (M.sounds_loaded==M.LOADED_SOUNDS) {
												M.sound.play(M.hitfailSound, 1, 1, 0, 0, 1);
											}
										}
									} else {
										CutTail(shrapnel_owner, obj, epath, last_path);
										grenade_hit_time[1-shrapnel_owner]=now;
									}
								}
							}

							orb_obj orb=orbs[x][y];

							if (orb!=null) {
								// A temporary head cell not placed in the field is used so orbs
								// under shrapnel are processed like a head hit.
								path_obj head=new_path(null,p,0,x,y,3,orb.type);
								ProcessOrbHit(shrapnel_owner,orb,head,path);
								delete_path(head);
							}


						}
					}
					
				}
			}

			if (game_forfeited!=-1) {
				// A forfeiting player who trails an opponent above 4/5 of the winning score gives
				// the opponent the win; at 25, above 20 counts. Otherwise a forfeiter within half
				// the winning score of the opponent is set equal to the opponent, so 15 against 20
				// becomes 20.
				if (engine_score[game_forfeited]<engine_score[1-game_forfeited]
						&& engine_score[1-game_forfeited]>WINNING_SCORE*4/5) {
					engine_score[1-game_forfeited]=WINNING_SCORE;
				} else if (engine_score[game_forfeited]>engine_score[1-game_forfeited]-WINNING_SCORE/2) {
					engine_score[game_forfeited]=engine_score[1-game_forfeited];
				}
				game_over=true;
			}

			game_over=game_over || engine_score[0]>=WINNING_SCORE || engine_score[1]>=WINNING_SCORE;

			if (game_over) {

				// After DoGameOver, both the engine and display scores take the final values.
				DoGameOver();

				engine_score[0]=final_engine_score[0];
				engine_score[1]=final_engine_score[1];

				score[0]=final_engine_score[0];
				score[1]=final_engine_score[1];
			}

			float ms=engine_score[0]+engine_score[1];

			game_rate=ms/WINNING_SCORE;

			if (game_rate>1) {
				game_rate=1;
			}

			SOUND_RATE=1+game_rate;

			float rate;

			if (solo_mode) {
				rate=1+(game_level+(float)game_stage/3f)*0.3f;
			} else {
				rate=1+(float)game_level*0.3f;
			}

			// Turns speed up as scores grow, with a floor of 4 on time. At 30 fps with X_GRID 20
			// and game_rate 0, time is 6 and a turn lasts 9 frames.
			float time=6-game_rate*rate;

			if (time<4) {
				time=4;
			}

			S_GRID=(int)(target_fps*time/M.X_GRID);
			if (S_GRID<1) {
				S_GRID=1;
			}

			if (game_over) {
				S_GRID*=2;
			}

			if (update_scan_ahead) {

				if (local_last_ping_average!=0 && remote_last_ping_average!=0 && target_fps!=0) {

					long pa=(local_last_ping_average+remote_last_ping_average)/2;

					// Average ping is compared with the turn length in ms, and SCAN_AHEAD moves
					// one step per update toward the target. Ping 200 ms against a 300 ms turn
					// gives 200/300*1.3+2, cut to 2.
					int sa=(int) (((float)pa/(1000.0f*S_GRID/target_fps)*1.3f)+MIN_SCAN_AHEAD);
					if (sa>SCAN_AHEAD) {
						SCAN_AHEAD++;
					} else if (sa<SCAN_AHEAD && SCAN_AHEAD>MIN_SCAN_AHEAD) {
						SCAN_AHEAD--;
					}


				} else {
					// Without ping data the depth grows as turns are shorter than MAX_S_GRID
					// frames.
					SCAN_AHEAD=MIN_SCAN_AHEAD + 1 + (MAX_S_GRID-S_GRID)/2;
				}
			}

			tick=0;


		}

		// The field is used for prediction only when predictions already exist and no charge is
		// active; a blocked result is retried without it.
		boolean use_field;

		if (head[0]>0)
			use_field=true;
		else
			use_field=false;

		while(head[0]<SCAN_AHEAD) {

			// New predictions continue from the x3, y3 and d3 stored on the newest prediction.
			path_obj obj = local_path.getFirst(); // shortcut
			int result[]=FindSpace(0,obj.d3, obj.x3, obj.y3, charging_active?false:use_field);
			if (result[0]==-1)
				result=FindSpace(0,obj.d3, obj.x3, obj.y3, false);

			if (M.solo_player_level==0 && (venom_charging[0] > 25 || venom_points[0]!=0)) { // if venom points run out, still allow to charge until venom_charging is reset
				can_charge=CheckCharge(0,result[0], result[1], result[2], charging_active, orbs_eaten<3);
			} else {
				can_charge=0;
			}

			local_path.addFirst(new_path(null,0,0,result[1],result[2],result[0],local_snake_color));

			head[0]++;

			obj = local_path.get(0); // shortcut

			// While charging, each prediction also precomputes two more steps and sets cnt to 3.
			if (charging_active) {

				result=FindSpace(0,result[0], result[1], result[2], false);

				obj.d2 = result[0];
				obj.x2 = result[1];
				obj.y2 = result[2];

				result=FindSpace(0,result[0], result[1], result[2], false);

				obj.d3 = result[0];
				obj.x3 = result[1];
				obj.y3 = result[2];

				obj.cnt = 3;

			}

			// A held touch input is replayed once after a new prediction is made.
			if (delayed_input!=null) {

				start_point=delayed_start_input;

				getinputup(delayed_input);

				delayed_input=null;

			}

		}

		// A new move is sent when predictions outnumber queued moves and the transmit queue is
		// shorter than SCAN_AHEAD, or either side lacks UDP.
		if (head[0]>local_moves.size() && (transmit_que.size()<SCAN_AHEAD || !received_UDP || !opponent_received_UDP)) {

			// j selects the oldest prediction not yet sent; with head 3 and one queued move, j is
			// 1 and its successor is 2.
			int j=head[0]-local_moves.size()-1;

			path_obj obj = local_path.get(j); // shortcut
			path_obj nextobj = local_path.get(j+1); // shortcut

			message_tick++;

			msg_obj msg=new_msg();

			msg.msg="move";
			msg.x=nextobj.x3; // use future moves for the initial moves
			msg.y=nextobj.y3; // use future moves for the initial moves
			msg.c=obj.color;
			msg.d=obj.direction;
			msg.cnt=1;
			msg.a=false;
			msg.s=false;
			msg.e=false;
			msg.i=false;
			msg.b=0;
			msg.f = fps_sample==0 ? 25 : (int)fps_sample;
			msg.tick=message_tick;
			msg.p=System.currentTimeMillis();
			msg.lp=(int)last_ping_average;
			msg.bt=-1;

			msg.at=add_tail[0]>0;
			if (msg.at) {
				add_tail[0]--;
			}

			if (send_shield_request) {
				msg.s=true;
				send_shield_request=false;
				waiting_shield_response=true;
			}

			// Only one bomb code fits in a message: absence wins over forfeit, then detonate, then
			// placing a bomb. A countdown of -1 becomes -2 so detonation is sent once.
			if (!forfeit && !solo_mode && game_paused) {
				msg.b=PLAYER_ABSENT; // absent
			} else if (forfeit) {
				forfeit=false;
				msg.b=FORFEIT_GAME; // forfeiting
			} else if (bomb_countdown[0]==-1) {
				msg.b=2; // detonate
				bomb_countdown[0]=-2;
			} else if (send_bomb_request) {
				msg.b=1; // place-bomb
				send_bomb_request=false;
				waiting_bomb_response=true;
			}

			if (send_exitable_request) {
				msg.e=true;
				send_exitable_request=false;
				waiting_exitable_response=true;
			}

			if (send_sacrifice_request) {
				msg.i=true;
				send_sacrifice_request=false;
				waiting_sacrifice_response=true;
			}

			// For a charged move the extra steps are taken from the prediction's x/y and x2/y2
			// together with d2 and d3.
			if (obj.cnt>1) {
				msg.d2=obj.d2;
				msg.x2=obj.x;
				msg.y2=obj.y;

				msg.d3=obj.d3;
				msg.x3=obj.x2;
				msg.y3=obj.y2;

				msg.a=true;
				msg.cnt=obj.cnt;
			}

			if (stats_que.size()>0) {
				msg_obj stat_msg=stats_que.removeFirst();
				msg.st=stat_msg.st;
				msg.lv=stat_msg.lv;
				msg.rv=stat_msg.rv;
				msg.ls=stat_msg.ls;
				msg.rs=stat_msg.rs;
				delete_msg(stat_msg);
			} else {
				msg.st=0;
				msg.lv=0;
				msg.rv=0;
				msg.ls=0;
				msg.rs=0;
			}

			// A heart is generated on message 1, 19, 37 and so on in solo mode, or every 36
			// messages otherwise, or while add_heart is positive.
			if (message_tick % (solo_mode ? 18 : 36)==1) {
				GenerateHeart(msg);
			} else {
				if (add_heart>0) {
					add_heart--;
					GenerateHeart(msg);
				} else {
					CheckHeart(msg);
				}
			}

			local_moves.addLast(msg);

			if (!solo_mode) {
				SendGMessage(msg);
			}


		} else if (tick%S_GRID==0) {
			if (!solo_mode) {
				// An empty message keeps the peer in step when there is no new move to send.
				SendGMessage(null); // send empty to synchronize
			}
		}

		if (solo_mode) {
			// Solo mode keeps the computer opponent's queue at least SCAN_AHEAD moves deep.
			if (remote_moves.size()<SCAN_AHEAD) { // keep the computer opponent's move queue filled
				ComputeOpponent();
			}
		}
	}

    /*
     * Draws bitmaps on a canvas by building one shared transformation matrix per call from a scale, a
     * centering offset, an optional horizontal mirror and a rotation by the current device angle. The
     * directional variant decides mirroring from the target angle and the facing direction, and keeps
     * the last choice per player index for directions that do not decide it. The flash variant also
     * fades alpha as scale grows, then restores full opacity on the paint.
     */
    // Helpers that draw bitmaps onto a canvas using a shared matrix, with optional mirroring,
    // device-rotation handling and alpha fading.

    /**
     * Mirrors only along the axis the target angle makes horizontal; for example targetAngle 0
     * with direction 1 flips, and with direction 3 does not.
     */
    protected void myDrawBitmapDirection(int player, Canvas canvas, Bitmap image, float x, float y, float scale, int direction, Paint paint) {
        boolean flip = false;

        // An index of -1 skips the per-player memory, so only direction 1 flips.
        if (player != -1) {
            if (M.targetAngle == 0 && (direction == 3 || direction == 1)) {
                if (direction == 1)
                    flip = true;
                else
                    flip = false;
            } else if (M.targetAngle == -90 && (direction == 0 || direction == 2)) {
                if (direction == 0)
                    flip = true;
                else
                    flip = false;
            } else if (M.targetAngle == 90 && (direction == 0 || direction == 2)) {
                if (direction == 2)
                    flip = true;
                else
                    flip = false;
            } else if (M.targetAngle == 180 && (direction == 3 || direction == 1)) {
                if (direction == 3)
                    flip = true;
                else
                    flip = false;
            } else {
                // Directions along the other axis keep the previous flip, so the sprite does not
                // snap when moving vertically on screen.
                flip = last_flip[player];
            }

            last_flip[player] = flip;
        } else if (direction == 1) {
            flip = true;
        }

        matrix.reset();
        // For a 100px wide image at scale 0.5, x2 is 25, so after the final translate the image
        // spans x to x+50 when unrotated.
        float x2 = ((float) image.getWidth() / 2) * scale;
        float y2 = ((float) image.getHeight() / 2) * scale;

        // Scale bitmap
        matrix.postScale(scale, scale);

        // Position bitmap so that its center is at the origin (helps when rotating around center)
        matrix.postTranslate(-x2, -y2);

        // Flip the image horizontally
        matrix.postScale((flip) ? -1 : 1, 1);

        //Rotate about center
        matrix.postRotate(M.deviceAngle);

        //Translate to x,y
        matrix.postTranslate(x + x2, y + y2);

        canvas.drawBitmap(image, matrix, paint);
    }

    void FlashBitmap(Canvas canvas, Bitmap image, float x, float y, float scale, Paint paint) {
        // Moves x,y from the top-left corner to the bitmap's unscaled center.
        x += image.getWidth() / 2;
        y += image.getHeight() / 2;

        matrix.reset();

        float x2 = ((float) image.getWidth() / 2);
        float y2 = ((float) image.getHeight() / 2);

        // Position bitmap so that its center is at the origin (helps when rotating around center)
        matrix.postTranslate(-x2, -y2);

        matrix.postScale(scale + 1, scale + 1);

        //Rotate about center
        matrix.postRotate(M.deviceAngle);

        //Translate to x,y
        matrix.postTranslate(x, y);

        // Alpha falls as scale grows: scale 0 gives 255, scale 1 gives 127, scale 2 gives 0.
        paint.setAlpha((int) ((1 - (scale / 2)) * 255));

        canvas.drawBitmap(image, matrix, paint);

        // Restores full opacity because the caller's paint is shared with later draws.
        paint.setAlpha(255);
    }

    protected void myDrawBitmap(Canvas canvas, Bitmap image, float x, float y, float scale, Paint paint) {
        matrix.reset();
        float x2 = ((float) image.getWidth() / 2) * scale;
        float y2 = ((float) image.getHeight() / 2) * scale;

        // Scale bitmap
        matrix.postScale(scale, scale);

        // Position bitmap so that its center is at the origin (helps when rotating around center)
        matrix.postTranslate(-x2, -y2);

        //Rotate about center
        matrix.postRotate(M.deviceAngle);

        //Translate to x,y
        matrix.postTranslate(x + x2, y + y2);

        canvas.drawBitmap(image, matrix, paint);
    }

    /**
     * Here x,y is where the bitmap's center lands, and the device angle is ignored.
     */
    protected void myDrawBitmapUnrotated(Canvas canvas, Bitmap image, float x, float y, float scale, Paint paint) {
        matrix.reset();

        // Position bitmap so that its center is at the origin
        float x2 = ((float) image.getWidth() / 2);
        float y2 = ((float) image.getHeight() / 2);
        matrix.postTranslate(-x2, -y2);

        // Scale bitmap
        matrix.postScale(scale, scale);

        //Translate to x,y
        matrix.postTranslate(x, y);

        canvas.drawBitmap(image, matrix, paint);
    }

	 /*
	  * Draws every frame of a two-player snake match onto an Android SurfaceView, and advances the
	  * frame-based animation counters that live in the panel's fields. myDraw locks the canvas and
	  * paints a score-tinted background, the fading trails, the score bar, the percentage scores, the
	  * venom bars and the ability buttons. It then takes one of two branches: the waiting screen before
	  * game_started, or the live board, which has orbs, flying score items, the interpolated snakes,
	  * shrapnel, the bomb countdown and the game-over and finished screens. Most timing is counted in
	  * calls, so animation speed assumes myDraw runs about target_fps times a second. The path lists
	  * are indexed through head and last_head, and both branches end by posting the canvas.
	  */

	 // Renders one frame: background and score bar, ability buttons, the waiting
	 // and game-over screens, snakes, orbs and the bomb countdown.
	 protected void myDraw() 
	 {
		 // Nothing is drawn and no counter advances while the surface is invalid, so animations
		 // pause rather than skip ahead.
		 if( surfaceHolder.getSurface().isValid() )
		 {
			 long now = System.currentTimeMillis();

			 // The locked canvas is posted at the end of whichever branch runs below.
			 Canvas canvas = surfaceHolder.lockCanvas();

			 if( shake_stage > 0 )
			 {
				 if( now-shake_time > 100 )
				 {
					 --shake_stage;
					 shake_time = now;
				 }
				 // Each axis moves by a random amount in [-stage, stage+1); with stage 3 that is
				 // random*7-3, a range of -3 to just under 4 pixels.
				 canvas.translate( (float)( ( Math.random() * (2*shake_stage+1) ) - shake_stage ), (float)( ( Math.random() * (2*shake_stage+1) ) - shake_stage ) );
			 }

			 paint.setStyle( Paint.Style.FILL );

			 // hum_ratio pulses from 0 to 1 and back every 1250 ms once the leading engine score
			 // reaches 70 percent of WINNING_SCORE. Its depth grows from 0 at 70 percent to full
			 // at 100 percent. For example, with s1 at 0.85 the depth is 0.5, and a phase value of
			 // 300 gives 300*0.5/625 = 0.24.
			 float hum_ratio = 0;

			 float s1 = (float)engine_score[0]/WINNING_SCORE;
			 float s2 = (float)engine_score[1]/WINNING_SCORE;
			 if( s1 < s2 )
				 s1 = s2;
			 if( s1 >= 0.7f )
			 {
				 long val = 0;
				 if( s1 >= 1 && hum_timer < now )
					 val = now - hum_timer;
				 else
					 val = hum_timer - now;
				 // A negative difference is moved up by 5000 so the modulo below always sees a
				 // non-negative value.
				 if( val < 0 )
					 val += 5000;
				 val = val%1250;
				 // Folds the 0–1249 phase into a triangle wave that peaks at 625.
				 if( val > 1250/2 )
					 val = 1250 - val;
				 s1 -= 0.7f;
				 s1 = s1/0.3f;
				 if( s1 > 1 )
					 s1 = 1;
				 hum_ratio = (float)val * s1/(1250f/2f);
			 }

			 int sl = score[0];
			 if( sl > WINNING_SCORE )
				 sl = WINNING_SCORE;
			 int sr = score[1];
			 if( sr > WINNING_SCORE )
				 sr = WINNING_SCORE;

			 // Points each side still needs, clamped to [1, WINNING_SCORE] so the divisions below
			 // never divide by zero.
			 float gd = WINNING_SCORE - sl;
			 if( gd < 1 )
				 gd = 1;
			 if( gd > WINNING_SCORE )
				 gd = WINNING_SCORE;
			 float rd = WINNING_SCORE - sr;
			 if( rd < 1 )
				 rd = 1;
			 if( rd > WINNING_SCORE )
				 rd = WINNING_SCORE;

			 // range is the larger remaining gap, and basescore is the score of the side with that
			 // gap, which is the trailing side; on a tie the local score is used.
			 float range = gd;
			 if( rd > gd )
				 range = rd;

			 int basescore = sl;
			 if( rd > gd )
				 basescore = sr;

			 // dividend runs from 62 when range is WINNING_SCORE down to about 32 when range is 1.
			 // grey is 255 minus it, so the background gets lighter as both sides near the goal.
			 int dividend = (int)( ( (WINNING_SCORE+range)/WINNING_SCORE )*31f );
			 int grey = 255 - dividend;

			 float rl = 0;
			 float rr = 0;
			 // A side whose engine score has won fills the whole bar. When the two scores together
			 // pass WINNING_SCORE, each side's length is based on the opponent's gap, so the two
			 // lengths add up to X_SIZE. With sl 15 and sr 13, gd is 10, rd is 12, and rl is 12/22
			 // of the width.
			 if( engine_score[0] >= WINNING_SCORE )
				 rl = M.X_SIZE;
			 else if( engine_score[1] >= WINNING_SCORE )
				 rr = M.X_SIZE;
			 else
			 {
				 if( sl+sr > WINNING_SCORE )
				 {
					 float base = rd + gd;
					 rl = rd/base * M.X_SIZE;
					 rr = gd/base * M.X_SIZE;
				 }
				 else
				 {
					 rl = (float)sl/WINNING_SCORE * M.X_SIZE;
					 rr = (float)sr/WINNING_SCORE * M.X_SIZE;
				 }
			 }

			 // Only the leading side gets a tint, scaled by its lead over the range and faded as
			 // the hum pulses. With sl 15 and sr 13, range is 12, basescore 13 and dividend 45, so
			 // green is 7 and red is 0.
			 int green = (int)( (sl-basescore)/range*dividend*(1-hum_ratio) );
			 int red = (int)( (sr-basescore)/range*dividend*(1-hum_ratio) );

			 // When the local player leads, red is copied from green. The background then
			 // brightens evenly; in the example above it becomes rgb(217,217,217).
			 if( score[0] > score[1] )
			 {
				 red = green;
			 }

			 int back_color = Color.rgb( grey+red, grey+green, grey+(green+red)/2 );
			 paint.setColor( back_color );
			 // The play area, including the score row, gets the tinted colour; the strip below
			 // Y_SIZE+1 is painted black.
			 canvas.drawRect( 0, 0, M.X_SIZE, M.Y_SIZE+1, paint );	

			 paint.setColor( Color.BLACK );
			 canvas.drawRect( 0, M.Y_SIZE+1, M.X_SIZE, M.FULL_Y_SIZE, paint );

			 INC = (double)(tick%S_GRID)/S_GRID;

			 for( int p=0; p<2; ++p )
			 {
				 LinkedList<history_obj> history;
				 if( p == 0 )
					 history = local_history;
				 else
					 history = remote_history;            

				 int count = history.size();
				 int lhx = -1;
				 int lhy = -1;
				 for( int i=0; i<count; ++i )
				 {
					 history_obj obj = history.get( i );
					 if( obj.x != lhx  ||  obj.y != lhy )
					 {
						 lhx = obj.x;
						 lhy = obj.y;
						 paint.setColor( obj.c );
						 // Alpha starts at 127 for the first entry and falls toward 0 at the end
						 // of the list.
						 paint.setAlpha( (int)( ( 255f - (float)i/count*255f )/2 ) );
						 paint.setStyle( Paint.Style.FILL );
						 // Radius shrinks toward zero along the list, and INC shifts it smoothly
						 // between grid steps.
						 float radius = (float)M.X_SCALE-(float)(i+INC)/(float)count*(float)M.X_SCALE;
						 canvas.drawCircle( obj.x, obj.y, radius/3, paint );
						 paint.setAlpha( 255 );
					 }
				 }

				 // Only one entry is dropped per frame, so a longer list shrinks gradually to
				 // five.
				 if( count > 5 )
					 history.removeLast();
			 }   

			 // Score bars a third of a cell tall sit just under the play area: green grows from
			 // the left and red from the right.
			 if( rl > 0 )
			 {
				 paint.setColor( Color.GREEN );
				 canvas.drawRect( 0, M.Y_SIZE+1, rl, M.Y_SIZE+(M.Y_SCALE)/3, paint );
			 }
			 if( rr > 0 )
			 {
				 paint.setColor( Color.RED );
				 canvas.drawRect( M.X_SIZE-rr, M.Y_SIZE+1, M.X_SIZE, M.Y_SIZE+(M.Y_SCALE)/3, paint );
			 }

			 canvas.drawRect( 0, 0, M.X_SIZE, M.Y_SCALE+1, shaderPaint );

			 if( fps_sample == 0 )
			 {
				 for( int x=0; x<M.X_GRID; ++x )
				 {
					 for( int y=0; y<M.Y_GRID; ++y )
					 {
						 paint.setAlpha( 1 );
						 myDrawBitmap( canvas, M.orbimg[ (x+y)%3 ], x*M.X_SCALE, y*M.Y_SCALE, 1.0f, paint );
					 }
				 }
			 }
			 // Small corner heads for each player. They are drawn facing directions 1 and 3, and
			 // the overlays below are drawn on top of them.
			 myDrawBitmapDirection( -1, canvas, M.smallheadimg[0][0], M.X_SCALE*0, -0.05f*M.Y_SCALE, 1.0f, 1, paint );
			 myDrawBitmapDirection( -1, canvas, M.smallheadimg[1][0], (M.X_GRID-0.75f)*M.X_SCALE, -0.03f*M.Y_SCALE, 1.0f, 3, paint );

			 // The leader's corner head is redrawn with the hue-cycling butterfly paint, at an
			 // alpha proportional to its score. The trailing side's head is overlaid with its
			 // second image instead. Equal scores get no overlay.
			 if( score[0] > score[1] )
			 {
				 int alpha = (int)( 255f*score[0]/(float)WINNING_SCORE );
				 if( alpha > 255 )
					 alpha = 255;
				 butterfly_paint.setAlpha( alpha );
				 myDrawBitmapDirection( -1, canvas, M.smallheadimg[0][0], M.X_SCALE*0, -0.05f*M.Y_SCALE, 1.0f, 1, butterfly_paint );
				 butterfly_paint.setAlpha( 255 );
			 }
			 else if( score[0] < score[1] )
			 {
				 int alpha = (int)( 255f*score[1]/(float)WINNING_SCORE );
				 if( alpha > 255 )
					 alpha = 255;
				 paint.setAlpha( alpha );
				 myDrawBitmapDirection( -1, canvas, M.smallheadimg[0][1], M.X_SCALE*0, -0.05f*M.Y_SCALE, 1.0f, 1, paint );
				 paint.setAlpha( 255 );
			 }

			 if( score[1] > score[0] )
			 {
				 int alpha = (int)( 255f*score[1]/(float)WINNING_SCORE );
				 if( alpha > 255 )
					 alpha = 255;
				 butterfly_paint.setAlpha( alpha );
				 myDrawBitmapDirection( -1, canvas, M.smallheadimg[1][0], (M.X_GRID-0.75f)*M.X_SCALE, -0.03f*M.Y_SCALE, 1.0f, 3, butterfly_paint );
				 butterfly_paint.setAlpha( 255 );
			 }
			 else if( score[1] < score[0] )
			 {
				 int alpha = (int)( 255f*score[0]/(float)WINNING_SCORE );
				 if( alpha > 255 )
					 alpha = 255;
				 paint.setAlpha( alpha );                  
				 myDrawBitmapDirection( -1, canvas, M.smallheadimg[1][1], (M.X_GRID-0.75f)*M.X_SCALE, -0.03f*M.Y_SCALE, 1.0f, 3, paint );
				 paint.setAlpha( 255 );
			 }

			 for( int p=0; p<2; ++p )
			 {
				 // A rise restarts the up animation and a fall restarts the down animation, each
				 // cancelling the other.
				 if( last_score[p] < score[p] )
				 {
					 score_up_anim[p] = 1;
					 score_down_anim[p] = 0;
				 }
				 else if( last_score[p] > score[p] )
				 {
					 score_up_anim[p] = 0;
					 score_down_anim[p] = 1;
				 }
				 last_score[p] = score[p];         

				 float sc1 = (float)engine_score[p]/WINNING_SCORE;
				 float sc2 = (float)engine_score[1-p]/WINNING_SCORE;
				 // Text pulses yellow and bold with the hum only for a side that is at 70 percent
				 // or more and strictly ahead.
				 if( sc1 >= 0.7f  &&  sc1 > sc2 )
				 {
					 scorePaint.setColor( Color.rgb( (int)(255f*hum_ratio), (int)(255f*hum_ratio), 0 ) );
					 scorePaint.setTypeface( Typeface.DEFAULT_BOLD );
				 }
				 else
					 scorePaint.setColor( Color.BLACK );
				 // Score as a clamped percentage; 10 out of 25 shows as 40.
				 int thescore = (int)(100f*score[p]/(float)WINNING_SCORE);
				 if( thescore > 100 )
					 thescore = 100;

				 // Down animation: the text fades from red to black over 4*target_fps frames, and
				 // the counter then resets to 0.
				 if( score_down_anim[p] != 0 )
				 {
					 int period = target_fps*4;
					 int sc = score_down_anim[p];
					 if( sc > period )
						 sc = period;
					 scorePaint.setColor( Color.rgb( 255-(255*sc)/period, 0, 0 ) );
					 scorePaint.setTextSize( M.Y_SCALE );
					 canvas.drawText( String.valueOf(thescore), score_offset[p]*M.X_SCALE, M.Y_SCALE-score_y_base, scorePaint );
					 ++score_down_anim[p]; 

					 if( score_down_anim[p] > period )
						 score_down_anim[p] = 0;
				 }
				 else if( score_up_anim[p] != 0 )
				 {
					 int period = target_fps;
					 int sc = score_up_anim[p];
					 if( sc > period )
						 sc = period;

					 float x = score_offset[p]*M.X_SCALE;
					 float y = M.Y_SCALE-score_y_base;
					 String str = String.valueOf(thescore);
					 scorePaint.setColor( Color.BLACK );
					 scorePaint.setTextSize( M.Y_SCALE );
					 canvas.drawText( str, x, y, scorePaint );

					 scorePaint.getTextBounds( str, 0, str.length(), scoreBounds );
					 float w1 = scorePaint.measureText( str, 0, str.length() );

					 scorePaint.setTextSize( M.Y_SCALE + M.Y_SCALE*sc/period );

					 scorePaint.getTextBounds( str, 0, str.length(), scoreBounds2 );
					 float w2 = scorePaint.measureText( str, 0, str.length() );

					 float dx = w2-w1;
					 float dy = scoreBounds2.height() - scoreBounds.height();

					 scorePaint.setAlpha( 255 - (255*sc)/period );
					 canvas.drawText( str, x - dx/2, y + dy/2, scorePaint );

					 ++score_up_anim[p]; 

					 if( score_up_anim[p] > period )
						 score_up_anim[p] = 0;
				 }
				 else
				 {
					 scorePaint.setTextSize( M.Y_SCALE );
					 canvas.drawText( String.valueOf(thescore), score_offset[p]*M.X_SCALE, M.Y_SCALE-score_y_base, scorePaint );
				 }
				 scorePaint.setTypeface( Typeface.DEFAULT );

				 paint.setColor( 0xffe0e0e0 );
				 int x;
				 // The local venom bar sits right of its score and the remote bar left of its
				 // score; each is 2.5 cells wide and 0.4 cells tall.
				 if( p == 0 )
					 x = (int)( (score_offset[p]+2.0f)*M.X_SCALE );
				 else
					 x = (int) ( (score_offset[p]-2.875f)*M.X_SCALE );

				 int y = Math.round( 2.0f + (M.Y_SCALE*0.3f) );
				 int x1 = (int)( x + 2.5f*M.X_SCALE );
				 int y1 = (int)( y + (M.Y_SCALE*0.4f) );
				 paint.setStrokeWidth( 1 );
				 canvas.drawRect( x, y, x1, y1, paint );

				 if( venom[p] > 0 )
				 {
					 // Green marks venom charged to at least 25 and available: for the local
					 // player this also needs venom_points, while the remote player only needs the
					 // charge.
					 if( venom_charging[p] >= 25  &&  (venom_points[p]!=0 || p!=0) )
						 paint.setColor( Color.GREEN );
					 else
						 paint.setColor( Color.RED );
					 // Integer arithmetic fills venom percent of the inner width.
					 canvas.drawRect( x+1, y+1, x + (x1-x-1)*venom[p]/100, y1-1, paint );
				 }

				 // The empty branch skips the remote player and any time after the 2000 ms flash.
				 // Otherwise a red frame grows outward by up to 1.5 bar heights while it fades.
				 if( p != 0  ||  now - flash_venom >= 2000 )
				 {}
				 else
				 {
					 float fs = (float)(now - flash_venom)/2000f;
					 paint.setColor( Color.RED );
					 paint.setAlpha( (int)( 255*(1-fs) ) );
					 float xp = (float)(y1-y)*1.5f;
					 canvas.drawRect( x+1 - (int)(fs*xp+1f), y+1 - (int)(fs*xp+1f), x1-1 + (int)(fs*xp), y1-1 + (int)(fs*xp), paint );
				 }

				 // On the first level and stage, a faint "venom" label is centred on the bar using
				 // the measured glyph size in venom_width and venom_height.
				 if( game_level == 0  &&  game_stage == 0 )
				 {
					 String s = "venom";
					 x = (x+x1)/2;
					 y = (y+y1)/2; 
					 float xv = x - (s.length()*venom_width)/2;
					 float yv = y + venom_height/2;
					 scorePaint.setTextSize( M.Y_SCALE/2.5f );
					 scorePaint.setColor( Color.argb(128, 0, 0, 0) );
					 canvas.drawText( s, xv, yv, scorePaint );
				 }
			 }

			 if( ability_transition != 0 )
			 {
				 // Each button's image index is a state: 0 is idle, 1 means affordable (shield at
				 // 25 venom, bomb and exit at 50), and 2 means active. A button is forced back to
				 // 0 when the local player has no venom points or the level has not unlocked it.
				 int shcol = 0;
				 if( venom[0] >= SHIELD_COST )
					 shcol = 1;
				 if( player_shielded[0] )
					 shcol = 2;
				 if( venom_points[0] == 0  ||  game_level<=0 )
					 shcol = 0;
				 float x = shield_button_rect.left + M.X_SCALE/2;
				 float y = shield_button_rect.top;
				 paint.setAlpha( ability_transition );

				 if( waiting_shield_response )
					 myDrawBitmap( canvas, M.shieldresponseimg[shcol], x, y, 1.0f, paint );
				 else
					 myDrawBitmap( canvas, M.shieldimg[shcol], x, y, 1.0f, paint );

				 int padlock_y = (int)(y + (M.Y_SCALE*0.4) );

				 // A padlock marks each button until its level is passed: shield after level 0,
				 // bomb after 1, exit after 2, sacrifice after 3.
				 if( game_level <= 0 )
					 myDrawBitmap( canvas, M.padlockimg, (int)(x+(M.X_SCALE*0.4)), padlock_y, 1.0f, paint );
				 if( highlight_shield > 0 )
				 {
					 // The sound plays only on the first flash frame, when the value still equals
					 // the fps_step it was started with.
					 if( highlight_shield == fps_step )
						 M.sound.play( M.shieldonSound, 1f, 1f, 0, 0, 1f );
					 FlashBitmap( canvas, M.shieldimg[1], x, y, highlight_shield, paint );
					 highlight_shield += fps_step;
					 if( highlight_shield > 2.0f )
						 highlight_shield = 0;
				 }

				 int bcol = 0;
				 if( venom[0] >= 50 )
					 bcol = 1;
				 if( venom_points[0] == 0  ||  game_level<=1 )
					 bcol = 0;
				 x = bomb_button_rect.left + M.X_SCALE/2;
				 y = bomb_button_rect.top;
				 paint.setAlpha( ability_transition );

				 if( waiting_bomb_response )
					 myDrawBitmap( canvas, M.bombresponseimg[bcol], x, y, 1.0f, paint );
				 else
					 myDrawBitmap( canvas, M.bombimg[bcol], x, y, 1.0f, paint );

				 if( game_level <= 1 )
					 myDrawBitmap( canvas, M.padlockimg, (int)(x+(M.X_SCALE*0.5)), padlock_y, 1.0f, paint );
				 if( highlight_bomb > 0 )
				 {
					 if( highlight_bomb == fps_step )
						 M.sound.play( M.bombonSound, 1f, 1f, 0, 0, 1f );                

					 FlashBitmap( canvas, M.bombimg[1], x, y, highlight_bomb, paint );
					 highlight_bomb += fps_step;
					 if( highlight_bomb > 2.0f )
						 highlight_bomb = 0;
				 }

				 int ecol = 0;
				 if( venom[0] >= ESCAPE_COST )
					 ecol = 1;
				 if( player_exitable[0] > 0 )
					 ecol = 2;
				 if( venom_points[0] == 0  ||  game_level<=2 )
					 ecol = 0;
				 x = exit_button_rect.left + M.X_SCALE/2;
				 y = exit_button_rect.top;
				 paint.setAlpha( ability_transition );

				 if( waiting_exitable_response )
					 myDrawBitmap( canvas, M.exitresponseimg[ecol], x, y, 1.0f, paint );
				 else
					 myDrawBitmap( canvas, M.exitimg[ecol], x, y, 1.0f, paint );

				 if( game_level <= 2 )
					 myDrawBitmap( canvas, M.padlockimg, (int)(x+(M.X_SCALE*0.7)), padlock_y, 1.0f, paint );
				 if( highlight_exit > 0 )
				 {
					 if( highlight_exit == fps_step )
						 M.sound.play( M.iceonSound, 1f, 1f, 0, 0, 1f );                

					 FlashBitmap( canvas, M.exitimg[1], x, y, highlight_exit, paint );
					 highlight_exit += fps_step;
					 if( highlight_exit > 2.0f )
						 highlight_exit = 0;
				 }

				 int scol = 0;
				 // The sacrifice button shows 1 while the last local path entry is type 2.
				 // local_path must be non-empty once game_started, since getLast throws
				 // NoSuchElementException on an empty list.
				 if( game_started  &&  local_path.getLast().type == 2 )
					 scol = 1;
				 if( venom[0] == 100  ||  game_level<=3 )
					 scol = 0;
				 x = sacrifice_button_rect.left + M.X_SCALE/2;
				 // The sacrifice icon is nudged down by 0.075 of a cell from the top of its
				 // rectangle.
				 y = (int)( sacrifice_button_rect.top + (0.075 * M.Y_SCALE) );
				 paint.setAlpha( ability_transition );

				 if( waiting_sacrifice_response )
					 myDrawBitmap( canvas, M.sacrificeresponseimg[scol], x, y, 1.0f, paint );
				 else
					 myDrawBitmap( canvas, M.sacrificeimg[scol], x, y, 1.0f, paint );

				 if( game_level <= 3 )
					 myDrawBitmap( canvas, M.padlockimg, (int)(x+(M.X_SCALE*0.5)), padlock_y, 1.0f, paint );
				 if( highlight_sacrifice > 0 )
				 {
					 if( highlight_sacrifice == fps_step )
						 M.sound.play( M.shrinkSound, 1f, 1f, 0, 0, 1f );                

					 FlashBitmap( canvas, M.sacrificeimg[1], x, y, highlight_sacrifice, paint );
					 highlight_sacrifice += fps_step;
					 if( highlight_sacrifice > 2.0f )
						 highlight_sacrifice = 0;
				 }

				 paint.setAlpha( 255 );
			 }

			 if( !game_started )
			 {
				 // The waiting counter cycles through 4*waiting_fps frames. Index 0 draws nothing
				 // and indexes 1 to 3 step through the link images; they are hidden once
				 // game_starting is set.
				 ++waiting_text_anim;
				 if( (float)waiting_text_anim/waiting_fps >= 4 )
					 waiting_text_anim = 0;
				 int idx = (int)Math.floor( (float)waiting_text_anim/waiting_fps );
				 if( idx > 0 && !game_starting )
				 {
					 Bitmap img;
					 if( idx == 1 )
						 img = M.link1img;
					 else if( idx == 2 )
						 img = M.link2img;
					 else
						 img = M.link3img;
					 float x = M.X_SIZE/2f;
					 float y = M.Y_SIZE/2f + (M.Y_SCALE/4);
					 myDrawBitmapUnrotated( canvas, img, x, y, 1.0f, paint );
				 }

				 // The two head entries are read while holding _mutex, and the lock is released
				 // before any drawing.
				 _mutex.lock();
				 path_obj[] target_obj = new path_obj[2];
				 target_obj[0] = local_path.get( head[0] );
				 target_obj[1] = remote_path.get( head[1] );
				 _mutex.unlock(); 

				 // Move the big heads from the centre to the snakes' starting positions
				 for( int i=0; i<2; ++i )
				 {
					 // Each big head starts one width left or right of centre.
					 // waiting_image_transition, from 0 to 1, moves it onto its snake's head cell
					 // and shrinks it to the size of the in-game head.
					 Bitmap img = M.bighead[i];
					 int bw = img.getWidth();


					 float x;
					 if( i == 0 )
						 x = (M.X_SIZE-bw)/2f - bw;
					 else
						 x = (M.X_SIZE-bw)/2f + bw;
					 float y = (M.Y_SIZE-bw)/2f;

					 // The target sits 0.15 of a cell up and left of the head cell, one row lower
					 // to make room for the score row.
					 int target_x = (int)( (target_obj[i].x-0.15) * M.X_SCALE );
					 int target_y = (int)( (target_obj[i].y+1-0.15) * M.Y_SCALE );

					 int transition_x = (int)( (target_x-x)*waiting_image_transition + x );
					 int transition_y = (int)( (target_y-y)*waiting_image_transition + y );

					 float size = bw - (bw-M.headimg[i][0].getWidth())*waiting_image_transition;

					 myDrawBitmapDirection( -1, canvas, img, transition_x, transition_y, size/bw, i==0?1:3, paint );
				 }
				 if( game_starting )
				 {
					 // The transition takes waiting_fps frames. When it passes 1 the game starts,
					 // and in solo levels 1 to 4 the button unlocked by that level begins its
					 // highlight flash.
					 waiting_image_transition += 1f/waiting_fps;
					 if( waiting_image_transition > 1 )
					 {
						 game_started = true;
						 if( M.solo_mode )
						 {
							 if( game_level == 1 )
							 {
								 fps_step = 1f/(2f * (float)target_fps);
								 highlight_shield = fps_step;
							 }
							 else if( game_level == 2 )
							 {
								 fps_step = 1f/(2f * (float)target_fps);
								 highlight_bomb = fps_step;
							 }
							 else if( game_level == 3 )
							 {
								 fps_step = 1f/(2f * (float)target_fps);
								 highlight_exit = fps_step;
							 }
							 else if( game_level == 4 )
							 {
								 fps_step = 1f/(2f * (float)target_fps);
								 highlight_sacrifice = fps_step;
							 }
						 }
					 }
				 }
				 surfaceHolder.unlockCanvasAndPost( canvas );
			 }
			 else
			 {
				 // Integer division sets the hue step: at target_fps 30 it is 360/30/4+1, which is
				 // 4 degrees per frame.
				 butterflyimg_idx += 360/target_fps/4+1;
				 if( butterflyimg_idx > 180 )
					 butterflyimg_idx = -180+1;
				 butterfly_paint.setColorFilter( ColorFilterGenerator.adjustHue(butterflyimg_idx, 0) );                

				 int i;

				 // draw spiders
				 for( i=0; i<spiders.size(); ++i )
				 {
					 spider_obj s = spiders.get( i );

					 s.take_step();
					 s.draw( canvas );                	
				 }

				 for( int b=0; b<orblist.size(); ++b )
				 {
					 orb_obj orb = orblist.get( b );

					 // An orb with owner 4 stays hidden until turn_tick reaches its data value.
					 if( orb.owner == 4 && orb.data > turn_tick )
						 continue;

					 float scale = 1f;
					 float offset = -0.1f;

					 // orbs grow in while cnt is negative and shrink away once it is positive
					 if( orb.cnt != -1 )
					 {
						 int cnt = orb.cnt++;

						 if( cnt < 0 )
						 {
							 cnt += target_fps/3;
							 if( cnt < 1 )
								 cnt = 1;
							 scale = (float)cnt/(target_fps/3f);
						 }
						 else
							 scale = 1f - (float)cnt/(target_fps/3f);

						 if( scale <= 0 )
						 {
							 // The index is stepped back so the element that shifts into this slot
							 // is not skipped.
							 orblist.remove( b );
							 --b;
							 continue;
						 }

						 offset = (1f-scale)/2f - 0.1f;
					 }

					 int x =(int)( (orb.x+offset) * M.X_SCALE);
					 int y =(int)( (orb.y+1+offset) * M.Y_SCALE);
					 int type = orb.type;
					 // An orb whose data is 4 and whose owner is 0 uses orb image 4 whatever its
					 // type.
					 if( orb.data == BOMB  &&  orb.owner == 0 )
						 type = BOMB;

					 // Types 3 and 9 draw the butterfly with the hue-cycling paint; every other
					 // type indexes orbimg.
					 if( type == VENOM  ||  type == GRENADE )
					 {
						 Bitmap img = M.butterflyimg;
						 Paint pnt = butterfly_paint;
						 if( scale == 1f )
							 myDrawBitmap( canvas, img, x, y, 1.0f, pnt );
						 else
						 {
							 // For a partial scale, the destination width is truncated to whole
							 // pixels, and the ratio of the two widths becomes the draw scale.
							 int w = img.getWidth();
							 int h = img.getHeight();
							 src_rect.left = 0;
							 src_rect.right = w;
							 src_rect.top = 0;
							 src_rect.bottom = h;
							 dst_rect.left = x;
							 dst_rect.right = (int)(x+w*scale);
							 dst_rect.top = y;
							 dst_rect.bottom = (int)(y+h*scale);

							 myDrawBitmap( canvas, img, dst_rect.left, dst_rect.top, (float)(dst_rect.width())/(float)(src_rect.width()), pnt );
						 }                     	
					 }
					 else
					 {
						 Bitmap img = M.orbimg[type];
						 Paint pnt = paint;
						 if( scale == 1f )
							 myDrawBitmap( canvas, M.orbimg[type], x, y, 1.0f, paint );
						 else
						 {
							 int w = img.getWidth();
							 int h = img.getHeight();
							 src_rect.left = 0;
							 src_rect.right = w;
							 src_rect.top = 0;
							 src_rect.bottom = h;
							 dst_rect.left = x;
							 dst_rect.right = (int)(x+w*scale);
							 dst_rect.top = y;
							 dst_rect.bottom = (int)(y+h*scale);    

							 myDrawBitmap( canvas, img, dst_rect.left, dst_rect.top, (float)(dst_rect.width())/(float)(src_rect.width()), pnt );
						 }            		
					 }
				 }

				 int c;
				 for( i=0; i<score_path.size(); ++i )
				 {
					 path_obj obj = score_path.get( i );
					 int p = obj.owner;
					 LinkedList<path_obj> path;
					 if( p == 0 )
						 path = local_path;
					 else
						 path = remote_path;            

					 float x=0, y=0;
					 int direction=0;
					 Bitmap bmap;
					 Paint pnt;

					 // Type 1 copies the tail's colour and counts cnt down. Because its scale is
					 // c/fps, it travels from the score display back to the tail; when cnt reaches
					 // 0 it is removed and add_tail grows.
					 if( obj.type == 1 )
					 {
						 path_obj target = path.getLast();
						 c = obj.cnt--;
						 obj.color = target.color;
						 if( c == 0 )
						 {
							 delete_path( score_path.remove(i) );
							 ++add_tail[p];
							 --i;
							 continue;
						 }
					 }
					 else if( obj.type == 5 )
					 {
						 // Type 5 shrinks a body image in place over fps frames, facing the
						 // snake's last direction and offset to stay centred, and is then removed.
						 c = obj.cnt++;
						 float scale = 1f-(float)c/(float)obj.fps;
						 float offset = -0.15f + (1-scale)/2f;
						 int x1 = (int)( (obj.x+offset) * M.X_SCALE );
						 int y1 = (int)( (obj.y+1+offset) * M.Y_SCALE );
						 Bitmap bmap2 = M.bodyimg[p][ obj.color ];
						 int w = bmap2.getWidth();
						 int h = bmap2.getHeight();
						 src_rect.left = 0;
						 src_rect.right = w;
						 src_rect.top = 0;
						 src_rect.bottom = h;
						 dst_rect.left = x1;
						 dst_rect.right = (int)(x1+w*scale);
						 dst_rect.top = y1;
						 dst_rect.bottom = (int)(y1+h*scale);

						 myDrawBitmapDirection( p, canvas, bmap2, dst_rect.left, dst_rect.top, (float)(dst_rect.width())/(float)src_rect.width(), last_player_direction[p], paint );

						 if( obj.cnt >= obj.fps )
						 {
							 delete_path( score_path.remove(i) );
							 --i;
						 }
						 continue;
					 }
					 else if( obj.type == 4 )
					 {
						 // Type 4 moves an orb image from (x, y) to (x3, y3) over fps frames. It
						 // stays full size until a fifth of the way, then shrinks to 0.2 at
						 // arrival.
						 c = obj.cnt++;
						 float scale = (float)c/(float)obj.fps;
						 float scale2 = 1.2f-scale;
						 if( scale2 > 1.0f )
							 scale2 = 1.0f;
						 float x2 = obj.x - (obj.x-obj.x3)*scale;
						 float y2 = obj.y - (obj.y-obj.y3)*scale;
						 int x1 = (int) ( (x2-0.1) * M.X_SCALE);
						 int y1 =(int) ( (1f+y2-0.1) * M.Y_SCALE);
						 Bitmap bmap2 = M.orbimg[ obj.color ];
						 int w = bmap2.getWidth();
						 int h = bmap2.getHeight();
						 src_rect.left = 0;
						 src_rect.right = w;
						 src_rect.top = 0;
						 src_rect.bottom = h;
						 dst_rect.left = x1;
						 dst_rect.right = (int)(x1+w*scale2);
						 dst_rect.top = y1;
						 dst_rect.bottom = (int)(y1+h*scale2);

						 myDrawBitmap( canvas, bmap2, dst_rect.left, dst_rect.top, (float)(dst_rect.width())/(float)src_rect.width(), paint );

						 if( obj.cnt > obj.fps )
						 {
							 delete_path( score_path.remove(i) );
							 --i;
						 }

						 continue;
					 }
					 else if( obj.type == 3 )
					 {
						 // Type 3 flies the butterfly for fps frames. On arrival it fills that
						 // player's venom to 100 and, for the local player, starts venom_anim.
						 c = obj.cnt++;
						 if( c >= obj.fps )
						 {
							 delete_path( score_path.remove(i) );
							 --i;
							 if( p == 0 )
								 venom_anim = 1;
							 venom[p] = 100;
							 continue;
						 }
					 }
					 else
					 {
						 // A negative cnt is a start delay: the item waits at its origin with c
						 // held at 0 until cnt climbs to 0.
						 if( obj.cnt < 0 )
						 {
							 ++obj.cnt;
							 c = 0;
						 }
						 else
							 c = obj.cnt++;
						 if( c >= obj.fps )
						 {
							 // On arrival the displayed score rises by one, unless the game is
							 // over, and is capped at engine_score. The remote sound is played
							 // quieter. Items with x2 other than -1 are removed; the rest turn
							 // into type 1 and head back to the tail.
							 if( !game_over )
								 ++score[p];
							 if( score[p] > engine_score[p] )
								 score[p] = engine_score[p];
							 float vol;
							 if( p == 0 )
								 vol = 1f;
							 else
								 vol = 0.3f;
							 if( M.sounds_loaded == M.LOADED_SOUNDS )
								 M.sound.play( M.plusSound, vol, vol, 0, 0, 1f );
							 if( obj.x2 != -1 )
							 {
								 delete_path( score_path.remove(i) );
								 --i;
								 continue;
							 }
							 else
								 obj.type = 1;
						 }
					 }

					 if( obj.type == 1 )
					 {
						 x = last_tail_pos_x[p];
						 y = last_tail_pos_y[p];
					 }
					 else
					 {
						 x = obj.x3;
						 y = obj.y3;
					 }
					 // The item stays full size until halfway, then shrinks to half size on
					 // arrival; at scale 0.75 it is drawn at 0.75.
					 float scale = (float)c/(float)obj.fps;
					 float scale2 = 1.5f-scale;
					 if( scale2 > 1.0f )
						 scale2 = 1.0f;

					 // fly towards the owner's score display
					 if( p == 0 )
					 {
						 // Both sides move toward their score_offset column while y goes to -1;
						 // the +1 row shift below puts that on the score row.
						 x = x - (x-score_offset[0])*scale;
						 y = y - (1+y)*scale;
					 }
					 else
					 {
						 float d = score_offset[1] - x;
						 x = x + d*scale;
						 y = y - (1+y)*scale;
					 } 

					 int x1 = (int)( (x-0.1) * M.X_SCALE);
					 int y1 = (int)( (1f+y-0.1) * M.Y_SCALE );

					 if( obj.type == 0 )
					 {
						 bmap = M.orbimg[obj.color];
						 pnt = paint;
					 }
					 else if( obj.type == 2 )
					 {
						 // Type 2 draws the opponent's body image, facing the owner's index as its
						 // direction.
						 bmap = M.bodyimg[1-p][ obj.color ];
						 pnt = paint;
						 direction = p;
					 }
					 else if( obj.type == 3 )
					 {
						 bmap = M.butterflyimg;
						 pnt = butterfly_paint;
					 }
					 else
					 {
						 bmap = M.bodyimg[p][ obj.color ];
						 pnt = paint;
						 direction = p;
					 }            	 

					 int w = bmap.getWidth();
					 int h = bmap.getHeight();
					 src_rect.left = 0;
					 src_rect.right = w;
					 src_rect.top = 0;
					 src_rect.bottom = h;
					 dst_rect.left = x1;
					 dst_rect.right = (int)(x1+w*scale2);
					 dst_rect.top = y1;
					 dst_rect.bottom = (int)(y1+h*scale2);

					 myDrawBitmapDirection( -1, canvas, bmap, dst_rect.left, dst_rect.top, (float)(dst_rect.width())/(float)(src_rect.width()), direction, pnt );
				 }

				 // Remote is drawn first so the local snake lands on top.
				 for( int p=1; p>=0; --p )
				 {
					 LinkedList<path_obj> path;
					 LinkedList<path_obj> last_path;
					 if( p == 0 )
					 {
						 path = local_path;
						 last_path = local_last_path;
					 }
					 else
					 {
						 path = remote_path;
						 last_path = remote_last_path;
					 }     

					 if( flash_shield[p] > 0 )
						 --flash_shield[p];
					 if( flash_exitable[p] > 0 )
						 --flash_exitable[p];

					 // last_start walks last_path in step with i, so each entry pairs with the
					 // previous frame's entry at the same distance from its head. Negative indexes
					 // are skipped but still advance both counters. An unmatched entry is drawn at
					 // its current position without interpolation.
					 int start = head[p]-SCAN_AHEAD;
					 int last_start = last_head[p]-SCAN_AHEAD;
					 for( i=start; i<path.size(); ++i, ++last_start )
					 {
						 if( i < 0 )
							 continue;
						 // interpolate between the previous and current position
						 path_obj obj = path.get(i);
						 double lx, ly;
						 if( last_start >= 0  &&  last_start < last_path.size() )
						 {
							 lx = last_path.get(last_start).x;
							 ly = last_path.get(last_start).y;
						 }
						 else
						 {
							 lx = obj.x;
							 ly = obj.y;
						 }
						 double x = lx + (obj.x-lx)*INC;
						 double y = ly + (obj.y-ly)*INC;

						 // After the loop these hold the last entry's position, where returning
						 // score items aim.
						 last_tail_pos_x[p] = (float)x;
						 last_tail_pos_y[p] = (float)y;
						 int img_idx = obj.color;
						 // Image 3 covers charging, the 1000 ms after a grenade hit, and a
						 // finished bomb (countdown -1 while active). Otherwise the local head
						 // shows 3 when can_charge is 2, and shield or exit flashes show 4 or 5.
						 if(  player_charging[p]  ||  (now - grenade_hit_time[p] < 1000L)  ||  (bomb_countdown[p] < 0  &&  bomb_active[p])  )
							 img_idx = 3;
						 else
						 {
							 if( p == 0  &&  obj.type == 1  &&  can_charge == 2  &&  img_idx < 3 )
								 img_idx = 3;
							 else if( flash_shield[p] > 0 )
								 img_idx = 4;
							 else if( flash_exitable[p] > 0 )
								 img_idx = 5;
						 }

						 // Every segment uses the head's direction, which is also saved for type-5
						 // score items.
						 int t = head[p];              	 
						 int dir = path.get(t).direction;
						 last_player_direction[p] = dir;

						 // This colour only affects the type-0 dots: red when cnt is above 1,
						 // otherwise the snake colour.
						 if( obj.cnt > 1 )
							 paint.setColor( Color.RED );
						 else
							 paint.setColor( SNAKE_COLOR[ obj.color ] );

						 if( obj.type == 0 )
						 {
							 float offsetx = 0;
							 float offsety = 0;                     
							 // Type-0 dots are pushed 0.055 of a cell away from the side given by
							 // M.targetAngle.
							 if( M.targetAngle == 0 )
								 offsety = 0.055f;
							 else if( M.targetAngle == -90 )
								 offsetx = 0.055f;
							 else if( M.targetAngle == 90 )
								 offsetx = -0.055f;
							 else
								 offsety = -0.055f;

							 paint.setStyle( Paint.Style.FILL );

							 float radius = (float)(M.X_SCALE * 0.15);
							 // The 0.5 centres the dot in its cell and the extra 1 skips the score
							 // row.
							 float x_ = (float)((0.5+x+offsetx) * M.X_SCALE);
							 float y_ = (float)((1.5+y+offsety) * M.Y_SCALE);
							 canvas.drawCircle( x_, y_, radius, paint );
						 }
						 else if( obj.type == 1 ) // head
						 {
							 boolean flash_eyes = false;
							 if( img_idx >= 3 )
								 flash_eyes = true;
							 if( now-hit_time[p] < 1000L )
								 flash_eyes = true;

							 int x1 = (int) ( (x-0.15) * M.X_SCALE);
							 int y1 =(int) ( (1+y-0.15) * M.Y_SCALE);

							 // The local head shows its shield or exit image only when the eyes
							 // are not flashing, so a hit or charge state takes priority.
							 if( !flash_eyes  &&  p == 0  &&  player_shielded[p] )
								 img_idx = 4;
							 else if( !flash_eyes  &&  p == 0  &&  (player_exitable[p] > 0  ||  player_has_exit[p]) )
								 img_idx = 5;

							 myDrawBitmapDirection( p, canvas, M.headimg[p][img_idx], x1, y1, 1.0f, dir, paint );
							 if( flash_eyes )
								 myDrawBitmapDirection( p, canvas, M.eyesimg[p], x1, y1, 1.0f, dir, paint );

							 head_pos_x[p] = x1;
							 head_pos_y[p] = y1;
						 }
						 else if( obj.type == 2 ) // body
						 {
							 int x1 = (int) ( (x-0.15) * M.X_SCALE);
							 int y1 =(int) ( (1+y-0.15) * M.Y_SCALE);

							 myDrawBitmapDirection( p, canvas, M.bodyimg[p][ img_idx ], x1, y1, 1.0f, dir, paint );
						 }

					 }
				 }

				 if( shrapnel_stage != 0 )
				 {
					 // scale_cnt caps the rings at Y_GRID, and f falls from 1 toward 0, so later
					 // rings are smaller and fainter. Ring i sits 3*(i-1+INC) cells out, and j
					 // steps back one cell at a time. With stage 2 and INC 0, the rings are at 3,
					 // 2, 1 and then 0 cells; at i=1, j=1 goes negative and stops.
					 int scale_cnt = M.Y_GRID;
					 paint.setColor( Color.RED );
					 paint.setStyle( Paint.Style.FILL );

					 for( i=shrapnel_stage; i>0  &&  scale_cnt!= 0; --i )
					 {
						 int x0 = (int)( (i-1)*M.X_SCALE + INC*M.X_SCALE )*3;
						 int y0 = (int)( (i-1)*M.Y_SCALE + INC*M.Y_SCALE )*3;

						 for( int j=0; j<3; ++j )
						 {
							 float f = ( (float)(scale_cnt)/(float)M.Y_GRID );
							 if( f == 0 )
								 break;
							 --scale_cnt;

							 int xs = x0 - j*M.X_SCALE;
							 int ys = y0 - j*M.Y_SCALE;
							 if( xs < 0  ||  ys < 0 )
								 break;

							 int x = grenade_x*M.X_SCALE + M.X_SCALE / 2;
							 int y = (grenade_y+1)*M.Y_SCALE + M.Y_SCALE / 2;  

							 paint.setAlpha( (int)(255*f) );
							 float radius = (  M.X_SCALE*f  ) / 4;
							 canvas.drawCircle( x-xs, y-ys, radius, paint );
							 canvas.drawCircle( x+xs, y+ys, radius, paint );
							 canvas.drawCircle( x-xs, y+ys, radius, paint );
							 canvas.drawCircle( x+xs, y-ys, radius, paint );

							 // Diagonal circles are always drawn; the straight arm that matches
							 // shrapnel_direction is left out.
							 if( shrapnel_direction != 1 )
								 canvas.drawCircle( x-xs, y, radius, paint );
							 if( shrapnel_direction != 3 )
								 canvas.drawCircle( x+xs, y, radius, paint );
							 if( shrapnel_direction != 2 )
								 canvas.drawCircle( x, y-ys, radius, paint );
							 if( shrapnel_direction != 0 )
								 canvas.drawCircle( x, y+ys, radius, paint );
						 }
						 paint.setAlpha( 255 );
					 }
				 }

				 for( int p=1; p>=0; --p )
				 {
					 if( bomb_countdown[p] > 0 )
					 {
						 // At bomb_countdown_fps 30, a count of 95 shows 9-3 = 6.
						 int val = 9 - bomb_countdown[p]/bomb_countdown_fps[p];
						 if( val < 0 )
							 val = 0;
						 if( val != last_count_down[p] )
						 {
							 last_count_down[p] = val;
							 if( M.sounds_loaded == M.LOADED_SOUNDS )
							 {
								 // Volume is 0.2+(1-val/10)^4, halved when played, so ticks get
								 // louder near zero; the pitch rises as val falls. The digit 0
								 // plays the explosion instead.
								 float vol = 1f-(float)val/10f;
								 vol = 0.2f+vol*vol*vol*vol;
								 if( vol > 1 )
									 vol = 1f;
								 if( val == 0 )
									 M.sound.play( M.explodeSound, 1f, 1f, 0, 0, 1f );
								 else
									 M.sound.play( M.countdownSound, vol/2f, vol/2f, 0, 0, 0.9f+(1f-(float)val/25f) );
							 }
						 }

						 // The digit reddens as the count grows: a count of 95 at fps 30 gives
						 // 807/9 = 89.
						 int r = (255*bomb_countdown[p]/bomb_countdown_fps[p])/9;
						 if( r > 255 )
							 r = 255;
						 scorePaint.setColor( Color.rgb( r, 0, 0 ) );
						 scorePaint.setTextSize( (M.Y_SCALE*3)/4 );
						 canvas.drawText( String.valueOf(val), head_pos_x[p]+(M.X_SCALE/3), head_pos_y[p], scorePaint );
						 // After ten digit steps the count becomes -1, which stops the digit.
						 // While the bomb stays active, that value also switches the snake to
						 // image 3.
						 if( ++bomb_countdown[p] > bomb_countdown_fps[p]*10 )
							 bomb_countdown[p] = -1;

					 }
				 }

				 // The charge hint appears only in solo level 0 with can_charge set and
				 // charge_count at most 2. It fades in over target_fps/4 frames and out over
				 // target_fps frames, and keeps the last chosen image while fading.
				 if( M.solo_player_level == 0  &&  can_charge != 0  &&  charge_count <= 2 )
				 {
					 charge_alpha += 4f/(float)target_fps;
					 if( charge_alpha > 1 )
						 charge_alpha = 1;
					 charge_img = can_charge==1?M.changeimg:M.chargeimg;                    
				 }
				 else
				 {
					 charge_alpha -= 1f/(float)target_fps;
					 if( charge_alpha < 0 )
						 charge_alpha = 0;                    
				 }

				 if( charge_alpha != 0 )
				 {
					 paint.setAlpha( (int)(charge_alpha*255) );
					 myDrawBitmap( canvas, charge_img, (M.X_SIZE-charge_img.getWidth())/2, (M.Y_SIZE-charge_img.getHeight())/2, 1.0f, paint );
					 paint.setAlpha( 255 );                    	
				 }

				 paint.setColor( Color.BLACK );
				 paint.setTextSize( M.Y_SCALE/2 );
				 if( log_error != null )
					 canvas.drawText( log_error, 5, M.Y_SCALE*(M.Y_GRID-2), paint );
				 if( show_log )
					 canvas.drawText( log_message, 5, M.Y_SCALE*(M.Y_GRID-1), paint );

				 if( log_absent )
				 {
					 paint.setColor( 0xffe00000 );
					 canvas.drawText( "Opponent not present...", 10, M.Y_SCALE*M.Y_GRID, paint );
				 }
				 else if( last_ping_average > 600 )
				 {
					 paint.setColor( 0xffe00000 );
					 canvas.drawText( "Slow Internet connection...", 10, M.Y_SCALE*M.Y_GRID, paint );
				 }

				 // game_over_anim counts up to game_over_fps, so transition falls from 1 to 0: the
				 // heads grow from in-game size at the centre to full size beside it.
				 if( game_over )
				 {
					 if( game_over_anim < game_over_fps )
						 ++game_over_anim;

					 float transition = (float)(game_over_fps-game_over_anim)/(float)game_over_fps;
					 // Both sides reaching the goal, equal scores or a forfeit show both big
					 // heads. On a forfeit, the local head gets the butterfly paint if it leads,
					 // the forfeit image covers the remote head, and the link image grows in.
					 if(  (engine_score[0]>=WINNING_SCORE && engine_score[1]>=WINNING_SCORE)  ||  engine_score[0] == engine_score[1] || game_forfeited == 1 )
					 {
						 for( i=0; i<2; ++i )
						 {
							 Bitmap img = M.bighead[i];
							 int bw = img.getWidth();

							 float x;
							 if( i == 0 )
								 x = (M.X_SIZE-bw)/2f - bw;
							 else
								 x = (M.X_SIZE-bw)/2f + bw;
							 float y = (M.Y_SIZE-bw)/2f;

							 int target_x = M.X_SIZE/2;
							 int target_y = M.Y_SIZE/2;

							 int transition_x = (int)( (target_x-x)*transition + x );
							 int transition_y = (int)( (target_y-y)*transition + y );

							 float size = bw - (bw-M.headimg[i][0].getWidth())*transition;

							 if( game_forfeited == 1 )
							 {
								 myDrawBitmapDirection( -1, canvas, img, transition_x, transition_y, size/bw, i==0?1:3, (i == 0 && (engine_score[1] < engine_score[0]))?butterfly_paint:paint );

								 if( i == 1 )
								 {
									 paint.setAlpha( 225 );
									 myDrawBitmap( canvas, M.forfeitimg, transition_x, transition_y, size/bw, paint );
									 paint.setAlpha( 255 );
								 }
							 }
							 else
							 {
								 myDrawBitmapDirection( -1, canvas, img, transition_x, transition_y, size/bw, i==0?1:3, paint );
							 }
						 }

						 float size = (float)game_over_anim/game_over_fps;
						 float x = M.X_SIZE / 2f;
						 float y = (M.Y_SIZE / 2f) + (M.Y_SCALE/4);
						 if( game_forfeited == 1 )
						 {
							 myDrawBitmapUnrotated( canvas, M.link3img, x, y, size, paint );
						 }
					 }
					 else
					 {
						 Bitmap img;
						 // Otherwise a single win or lose image, chosen by whether the local
						 // engine score reached WINNING_SCORE, grows from the centre with the
						 // butterfly paint.
						 if( engine_score[0]>=WINNING_SCORE  )
							 img = M.rushwinimg;
						 else
							 img = M.rushloseimg;
						 int bw = img.getWidth();

						 float x = (M.X_SIZE-bw)/2f;
						 float y = (M.Y_SIZE-bw)/2f;

						 int target_x = M.X_SIZE/2;
						 int target_y = M.Y_SIZE/2;

						 int transition_x = (int)( (target_x-x)*transition + x );
						 int transition_y = (int)( (target_y-y)*transition + y );

						 float size = bw - (bw-M.headimg[0][0].getWidth())*transition;

						 myDrawBitmapDirection( -1, canvas, img, transition_x, transition_y, size/bw, 3, butterfly_paint );
					 }

				 }
				 else if( this.game_finished )
				 {
					 if( game_finished_anim < game_finished_fps )
						 ++game_finished_anim;

					 // The lose sound plays once, on the first counted frame.
					 if( game_finished_anim == 1 )
						 M.sound.play( M.loseSound, 1f, 1f, 0, 0, 1f );

					 float transition = (float)(game_finished_fps-game_finished_anim)/(float)game_finished_fps;

					 for( i=0; i<2; ++i )
					 {
						 Bitmap img = M.bighead[i];
						 int bw = img.getWidth();

						 float x;
						 if( i == 0 )
							 x = (M.X_SIZE-bw)/2f - bw;
						 else
							 x = (M.X_SIZE-bw)/2f + bw;
						 float y = (M.Y_SIZE-bw)/2f;

						 int target_x = M.X_SIZE/2;
						 int target_y = M.Y_SIZE/2;

						 int transition_x = (int)( (target_x-x)*transition + x );
						 int transition_y = (int)( (target_y-y)*transition + y );

						 float size = bw - (bw-M.headimg[i][0].getWidth())*transition;

						 myDrawBitmapDirection( -1, canvas, img, transition_x, transition_y, size/bw, i==0?1:3, paint );
					 }

					 float size = (float)game_finished_anim/game_finished_fps;
					 Bitmap img = M.link3img;
					 float x = M.X_SIZE / 2f;
					 float y = (M.Y_SIZE / 2f) + (M.Y_SCALE/4);

					 myDrawBitmapUnrotated( canvas, img, x, y, size, paint );

					 // The forfeit image is drawn slightly above the link image, at the same
					 // growing size.
					 img = M.forfeitimg;
					 y -= (M.Y_SCALE/2.25f);
					 paint.setAlpha( 225 );
					 myDrawBitmapUnrotated( canvas, img, x, y, size, paint );
					 paint.setAlpha( 255 );
				 }

				 surfaceHolder.unlockCanvasAndPost( canvas );
			 }
		 }
	 }

	/*
	 * Game state and opponent logic for a two-player grid game, in which player 0 moves along
	 * local_path and player 1 along remote_path, with orbs, spiders, venom and scores kept in
	 * per-player arrays. CheckCharge decides whether a player may dash in a straight line to a cell on
	 * the other player's path or to the grenade, and charges venom for the distance. ComputeOpponent
	 * plays player 1 in solo mode: it picks a target, steers, avoids its own bomb, chooses charge,
	 * shield or bomb, and queues a "move" message on remote_moves. CheckHeart and GenerateHeart fill
	 * the bonus fields of an outgoing message from squished spiders or random events, or spawn
	 * spiders.
	 */

	/**
	 * Checks whether player p can charge from (x, y) in direction d.
	 * 
	 * @param now_charging We have been charging last position, but now have a turn, therefore can ignore distance needed to charge.
	 * @param compute_art only look ahead for an orb whose colour differs from the local head's colour
	 * @return 2 if a charge is possible, 1 if a differently coloured orb lies ahead (compute_art only), otherwise 0
	 */
	int CheckCharge(int p, int d, int x, int y, boolean now_charging, boolean compute_art) {
		boolean charge = false;  // final decision to charge?
		
		int player_path = p;

		int x_charge = x;
		int y_charge = y;
		
		LinkedList<path_obj> lo_path;
		LinkedList<path_obj> op_path;
		int lo_len;

		// Uses only the local head's colour, whatever p is; the scan starts SCAN_AHEAD cells out,
		// stops at the first colour orb or the grid edge, and skips orbs of type 3 and above.
		if (compute_art) {
			// look ahead for the nearest colour orb in the direction of travel
			for (int i = SCAN_AHEAD; i < M.Y_GRID; i++) {
				int sx = x;
				int sy = y;

				if (d == 0)
					sy -= i;
				else if (d == 2)
					sy += i;
				else if (d == 3)
					sx -= i;
				else if (d == 1)
					sx += i;

				if ((sx < 0) || (sx >= M.X_GRID) || (sy < 0) || (sy >= M.Y_GRID))
					break;

				if ((orbs[sx][sy] == null) || (orbs[sx][sy].type >= 3))
					continue;

				if (local_path.get(head[0]).color != orbs[sx][sy].type)
					return 1;

				break;
			}

			return 0;
		}
		
		// op_path is the path being charged at (the other player's), lo_path is p's own path.
		if (player_path == 0) 
			op_path = remote_path;
		else
			op_path = local_path;

		if (p == 1) 
			lo_path = remote_path;
		else
			lo_path = local_path;

		path_obj head_obj;
		head_obj = op_path.get(head[p ^ 1]);
		int head_x = head_obj.x;
		int head_y = head_obj.y;

		// Moves the opponent head coordinate one cell against its travel direction (0 up, 1 right,
		// 2 down, 3 left) before the intercept tests.
		if (head_obj.direction == 0)
			head_y += 1;
		else if (head_obj.direction == 1)
			head_x -= 1;
		else if (head_obj.direction == 2)
			head_y -= 1;
		else
			head_x += 1;

		lo_len = op_path.size();
	
		// For player 1 not already charging and without an active bomb, the last five opponent
		// segments are excluded as targets.
		if ((p != 0) && (now_charging) == false)
			if (bomb_active[p] == false)
				lo_len -= 5;  // moves needed to get out
		
		for (int i = head[p ^ 1]+1; i < lo_len; i++) {					
			path_obj path = op_path.get(i);
			int wx = path.x;
			int wy = path.y;
			
			
			if (d == 0) {
				// A segment qualifies if it lies on the same line ahead, the opponent head is not
				// between it and the start, and distance/3 is below the segments left after it;
				// for example, a distance of 9 needs more than 3 remaining. Short hits within
				// SCAN_AHEAD only record the target and keep scanning.
				if ((x == wx) && (y > wy) && 
						((head_x != x) || (head_y < wy)) && // head could intercept
						((((y - wy) / 3) < (lo_len - i)) || (now_charging))) {
					y_charge = wy;
					if ((now_charging) || abs(y - y_charge) > SCAN_AHEAD)
						charge = true;
					
					if (charge)
						break;
				}
			} else if (d == 2) {
				if ((x == wx) && (y < wy) && 
						((head_x != x) || (head_y > wy)) &&  // head could intercept 
						(((((wy - y) / 3) < (lo_len - i)) || (now_charging)))) {
					y_charge = wy;  
					if ((now_charging) || (abs(y - y_charge) > SCAN_AHEAD))
						charge = true;
						
					if (charge)
						break;
				}
			} else if (d == 3) {
				if ((y == wy) && (x > wx) && 
						((head_y != y) || (head_x < wx)) &&  // head could intercept
						((((x - wx) / 3) < (lo_len - i)) || (now_charging))) {
					x_charge = wx;
					if ((now_charging) || abs(x - x_charge) > SCAN_AHEAD)
						charge = true;
					
					if (charge)
						break;
				}
			} else {
				if ((y == wy) && (x < wx) && 
						((head_y != y) || (head_x > wx)) &&  // head could intercept
						((((wx - x) / 3) < (lo_len - i)) || (now_charging))) {
					x_charge = wx;
					if ((now_charging) || ((abs(x - x_charge)) > SCAN_AHEAD))
						charge = true;
					
					if (charge)
						break;
				}
			}
		}

		// The grenade is a fallback target on the same line ahead, with no minimum distance.
		if (charge == false) {
			if (grenade_active) {
				int wx = grenade_x;
				int wy = grenade_y;

				if (d == 0) {
					if ((x == wx) && (y > wy)) {
						y_charge = wy;
						charge = true;
					}
				} else if (d == 2) {
					if ((x == wx) && (y < wy)) {
						y_charge = wy;
						charge = true;
					}
				} else if (d == 3) {
					if ((y == wy) && (x > wx)) {
						x_charge = wx;
						charge = true;
					}
				} else {
					if ((y == wy) && (x < wx)) {
						x_charge = wx;
						charge = true;
					}
				}
			}
		}
		
		// check venom
		if (charge) {
			// Cost is (3 + distance) * CHARGE_RATE / 3 and must be strictly below venom[p]; for
			// example, distance 6 with rate 8 costs 9*8/3 = 24, so 24 venom is not enough.
			if ((3+Math.abs(x_charge-x)+Math.abs(y_charge-y)) * CHARGE_RATE / 3 >= venom[p])
				charge = false;
		}

		if (charge) {
			// check we aren't charging a path we created this turn - if we are , there is an intercept
			lo_len = lo_path.size();				
			// Any of p's own newer segments lying on the charge line, endpoints included, cancels
			// the charge.
			for (int i = head[p]+1; i < lo_len; i++) {					
				path_obj path = lo_path.get(i);
				if (d == 0) {
					if ((path.x == x) && (path.y <= y) && (path.y >= y_charge)) {
						charge = false;
						break;
					}
				} else if (d == 2) {
					if ((path.x == x) && (path.y >= y) && (path.y <= y_charge)) {
						charge = false;
						break;
					}
				} else if (d == 3) {
					if ((path.y == y) && (path.x <= x) && (path.x >= x_charge)) {
						charge = false;
						break;
					}
				} else {
					if ((path.y == y) && (path.x >= x) && (path.x <= x_charge)) {
						charge = false;
						break;
					}
				}
			}
			
			
		}

		return (charge ? 2 : 0);
	}

	/**
	 * Each call adds one move for player 1, continuing from the last queued move or, if none is
	 * queued, from the first remote_path entry.
	 */
	void ComputeOpponent() {
		msg_obj info;
		
		if (remote_moves.size() == 0) {
			info = new msg_obj();
			path_obj obj = remote_path.getFirst();
			info.c = obj.color;
			info.x3 = obj.x;
			info.y3 = obj.y;
			info.d3 = obj.d3;
			info.a = charge_down > 0 ? true : false;  //charge - set true if first move
		} else {
			info = remote_moves.getLast();
		}

		int d = info.d3;
		int orig_d = info.d3;
		int c = info.c;

		// SOLO_RATING is the local lead / 20 capped at 1, times the level and stage factors,
		// capped again, then floored at 0.1*(game_level+1). For example, scores 10 and 4 give 0.3,
		// then level factor 1.0 and stage factor 0.5 give 0.15, raised to 0.2 at game_level 1.
		float level_skill = (M.solo_player_level + 1) / 3.0f;
		float stage_skill = (M.solo_player_stage + 1) / 2.0f;
		
		SOLO_RATING = (engine_score[0] - engine_score[1]) / 20.0f;
		
		if (SOLO_RATING > 1.0f)
			SOLO_RATING = 1.0f;
		
		SOLO_RATING *= level_skill * stage_skill;
				
		if (SOLO_RATING > 1.0f)
			SOLO_RATING = 1.0f;
		
		if (SOLO_RATING < 0.1f * (game_level + 1))
			SOLO_RATING = 0.1f * (game_level + 1);
		
		double r =  Math.random();
		
		// A still-valid charge carried over sets r to 999, so steering is skipped and the move
		// goes straight.
		if ((info.a) && (CheckCharge(1, info.d3, info.x3, info.y3, info.a, false) == 2))
			r = 999;
		
		if (r < SOLO_RATING) {
			// What orb to get?
			int targ = -1, targ_x = 0, targ_y = 0, dist = 999999;

			// With its own bomb active, player 1 heads for the local head; type 4 marks this
			// target.
			if (bomb_active[1]) {
				path_obj l = local_path.get(head[0]);
				targ = 4;
				targ_x = l.x;
				targ_y = l.y;
			} else if ((grenade_active) && (venom[1] > 50) && 
					(Math.abs(grenade_x - info.x3) + Math.abs(grenade_y - info.y3)) * CHARGE_RATE / 3 < venom[1]) {
				// Chosen when venom[1] is over 50 and the grenade's Manhattan distance, costed as
				// in CheckCharge but without the +3, is below venom[1].
				targ = GRENADE;
				targ_x = grenade_x;
				targ_y = grenade_y;
			} else {
			
				// Takes the nearest orb by Manhattan distance, skipping player 1's own bomb and
				// the grenade; on a tie the earlier list entry wins.
				for (int i = 0; i < orblist.size(); i++) {
					orb_obj orb = orblist.get(i);
					if (orb.data != BOMB || orb.owner != 1)  // not our own bomb
						if (orb.type != GRENADE)  // not grenade
							if (Math.abs(orb.x - info.x3) + Math.abs(orb.y - info.y3) < dist) {
								dist = Math.abs(orb.x - info.x3) + Math.abs(orb.y - info.y3); 
								targ = orb.type;
								targ_x = orb.x;
								targ_y = orb.y;
							}
				}
			}
			
			// If targ == -1 then no orbs left...keep going straight
			if (targ != -1) {
				int s_x = targ_x - info.x3;
				int s_y = targ_y - info.y3;
				
				// Turning is blocked when already moving toward the target on one axis; only the
				// first matching case counts.
				boolean may_rotate = true;
				
				if ((s_x < 0) && (info.d3 == 3))
					may_rotate = false;
				else if ((s_x > 0) && (info.d3 == 1))
					may_rotate = false;
				else if ((s_y < 0) && (info.d3 == 0))
					may_rotate = false;
				else if ((s_y > 0) && (info.d3 == 2))
					may_rotate = false;
				
				// The larger axis gap sets the direction, ties go vertical, and a reversal becomes
				// a sideways turn toward the target (random if aligned). When turning is blocked,
				// a colour target that differs instead advances c modulo min(3, game_level +
				// game_stage + 1).
				if ((may_rotate) || (bomb_active[1])) {
					if (Math.abs(s_x) > Math.abs(s_y)) {
						if (s_x < 0)
							d = 3;
						else
							d = 1;
					} else if (s_y != 0) {
						if (s_y < 0)
							d = 0;
						else
							d = 2;
					}
					
					if (d == 0 && info.d3 == 2 || d == 2 && info.d3 == 0) {
						// rotate left or right
						if (s_x < 0)
							d = 3;
						else if (s_x > 0)
							d = 1;
						else
							if (Math.random() < .5)
								d = 3;  // rotate left
							else
								d = 1;
					}
	
					if (d == 3 && info.d3 == 1 || d == 1 && info.d3 == 3) {
						// rotate up or down
						if (s_y < 0)
							d = 0;
						else if (s_y > 0)
							d = 2;
						else
							if (Math.random() < .5)
								d = 0;  // rotate up
							else
								d = 2;
					}
				} else if ((targ < 3) && (targ != c))
					c = (c + 1) % (game_level + game_stage + 1 > 3 ? 3 : game_level + game_stage + 1);
			}
		}

		// FindSpace's result is read as {direction, x, y} of the next step.
		int[] next_target = FindSpace(1, d, info.x3, info.y3, false);

		// avoid running into our own bomb
		orb_obj o = orbs[next_target[1]][next_target[2]];
		// If the next cell holds player 1's own bomb, it tries the original direction, then one
		// turn clockwise, then one counter-clockwise; the last try is not rechecked.
		if (o != null)
			if ((o.data == BOMB) && (o.owner == 1)) {
			d = orig_d;
			next_target = FindSpace(1, d, info.x3, info.y3, false);

			o = orbs[next_target[1]][next_target[2]];
			if (o != null)
				if ((o.data == BOMB) && (o.owner == 1)) {
				d = orig_d + 1;
				if (d > 3)
					d = 0;

				next_target = FindSpace(1, d, info.x3, info.y3, false);
	
				o = orbs[next_target[1]][next_target[2]];
				if (o != null)
					if ((o.data == BOMB) && (o.owner == 1)) {
					d = orig_d - 1;
					if (d < 0)
						d = 3;
		
					next_target = FindSpace(1, d, info.x3, info.y3, false);
				}
			}
		}

		
		//////////// ask to shield/charge?
		int venom_d = venom[1];

		solo_escape_down--;
		
		boolean charge = false;
		boolean shield = false;
		boolean solo_escape = false;
		boolean sacrifice = false;
		
		// An escape costs 50 venom and blocks further escapes for three calls; at game_level above
		// 3 without the venom, it sets sacrifice instead.
		if ((do_solo_escape) && (game_level > 2) && (solo_escape_down < 0)) {
			if (venom_d >= 50) {
				solo_escape = true;
				venom_d -= 50;
				solo_escape_down = 3;
			} else if (game_level > 3)
				sacrifice = true;
		}				
		
		// The charge test starts from the step after the current position, using the carried
		// charge flag.
		if (CheckCharge(1, next_target[0], next_target[1], next_target[2], info.a, false) == 2)
			charge = true;				
		
		// Once a check passes, charge_down keeps the charge flag set for two more calls even if
		// later checks fail.
		if (charge) {
			charge_down = 2;
		} else if (charge_down > 0) {
			charge_down--;
			charge = true;
		}

		shield_down--;
		
		// Shields only when not charging, above level 0 and unshielded, with full venom or with
		// more than 50 venom, a score of at least 4/5 of WINNING_SCORE (20 of 25) and a path
		// longer than 10. venom_d already has the escape cost removed.
		if (shield_down < 0)
			if (!charge)
				if ((game_level > 0) && (player_shielded[1] != true))
					if (((venom_d > 50) && (engine_score[1] >= WINNING_SCORE*4/5 && remote_path.size() > 10)) ||
							(venom_d == 100)) {
						// shield if close to winning
						shield = true;
						shield_down = 5;
					}
		
		bomb_down--;
		boolean bombed = false;
		// Bombs at level 2 and up with full venom when the local path has more than five entries
		// past its head; the cooldown is 180 calls.
		if (bomb_down < 0) {
			if (!charge)
				if (!shield)
					if ((game_level > 1) && (venom_d == 100) && local_path.size() - head[0] > 5) {
						bombed = true;
						bomb_down = 3 * 60;
				}
		}

		msg_obj obj = new_msg();

		obj.msg = "move";
		
		obj.x = info.x3;  // our location now
		obj.y = info.y3;
		
		obj.c = c; // colour/orb choice
		obj.d = next_target[0];   // destination direction 0=up 1=right 2=down 3=left
		
		obj.cnt = 1;
		obj.a = charge;  // charging
		obj.s = shield;
		obj.e = solo_escape;
		obj.i = sacrifice;  // sacrificing orb
		obj.b = bombed ? 1 : 0;
		
		// An fps of 25 is reported until a sample exists.
		obj.f = fps_sample == 0 ? 25 : (int)fps_sample;
		obj.tick = ++solo_message_tick;
		obj.rx = last_rx;
		obj.p = System.currentTimeMillis();
		obj.lp = (int)last_ping_average;
		obj.bt = -1;
		// Each move uses up one pending tail addition.
		obj.at = add_tail[1] > 0 ? true : false;
		if (obj.at)
			add_tail[1]--;
		// x2/y2 hold the first step; when charging, two more FindSpace steps fill the x3/y3/d3
		// fields so the move covers three cells, otherwise the same step is repeated.
		obj.x2 = next_target[1];
		obj.y2 = next_target[2];

		if (obj.a) 
			next_target = FindSpace(1, next_target[0], next_target[1], next_target[2], false);

		obj.d2 = next_target[0];
		obj.x3 = next_target[1];
		obj.y3 = next_target[2];

		if (obj.a)
			next_target = FindSpace(1, next_target[0], next_target[1], next_target[2], false);

		obj.d3 = next_target[0];

		if (obj.a) 
			obj.cnt = 3;
	
			// bomb exploded
			if (bomb_countdown[1] == -1) {
				obj.b = 2;
				bomb_countdown[1] = -2;
			}
			
		
		// The next call continues from this message's x3, y3 and d3.
		remote_moves.addLast(obj);
		
		return;
	}

	/**
	 * Writes at most one bonus into msg per call, taken from the first squished spider that is
	 * ready.
	 */
	void CheckHeart (msg_obj msg) {
		int i = 0;

		while (i < spiders.size()) {
			spider_obj s = spiders.get(i);

			// only squished spiders not yet processed, a second after squishing
			if ((s.spider_squished == false) || (System.currentTimeMillis() - s.squished_time <= 1000) || (s.processed)) {
				if (s.spider_squished)
					if (System.currentTimeMillis() - s.squished_time > 3000)
						spiders.remove(i--);

				i++;
				continue;
			}

			// On the first pass, records the body position and picks a type in [0, rnd), where rnd
			// is capped at 3.
			if (s.process_count == 0) {
				s.process_x = s.body_position.x;
				s.process_y = s.body_position.y;

				int rnd;

				if (solo_mode)
					rnd = game_level + game_stage + 1;
				else
					rnd = game_level + 1;

				if (rnd > 3)
					rnd = 3;

				s.process_type = (int) Math.floor(Math.random() * rnd);
			}

			// large spiders drop a heart on each corner
			if (s.spider_size > M.X_SCALE * 3) {
				if (s.process_count == 1) {
					s.process_x += (float) M.X_SCALE;
				} else if (s.process_count == 2) {
					s.process_y += (float) M.Y_SCALE;
				} else if (s.process_count == 3) {
					s.process_x -= (float) M.X_SCALE;
				}

				s.process_count++;

				if (s.process_count == 4) 
					s.processed = true;
			} else 
				s.processed = true;

			msg.bt = s.process_type;
			// Converts pixels to grid cells with one row subtracted, then clamps to the grid; for
			// example, x 95 with X_SCALE 20 gives 4.
			msg.bx = (int) (s.process_x / M.X_SCALE);
			msg.by = (int) (s.process_y / M.Y_SCALE) - 1;

			if (msg.bx < 0)
				msg.bx = 0;
			if (msg.by < 0)
				msg.by = 0;

			if (msg.bx >= M.X_GRID)
				msg.bx = M.X_GRID-1;

			if (msg.by >= M.Y_GRID)
				msg.by = M.Y_GRID-1;

			break;
		}
	}

	/**
	 * Expects msg.bt to be -1 for no bonus.
	 */
	void GenerateHeart (msg_obj msg) {
		if (is_game_master) {
			int anomaly_avail = 3 - (game_level);

			// Probability is 1/(10*(game_level+1)); bt becomes game_level + 6 plus a random offset
			// below 3 - game_level.
			if ((anomaly_avail > 0) && ((int)Math.floor(Math.random() * 10.0 * (game_level+1)) == 1)) {
				int y = (int)Math.floor(Math.random() * anomaly_avail);
				msg.bt = game_level + 6 + y;
			}
			
			// A grenade overrides any anomaly once 15 s have passed since last_charge_time, no
			// grenade or shrapnel is active, and a player has at least 50 venom.
			if ((System.currentTimeMillis() - last_charge_time > 15000) && (grenade_active == false)
					&& (shrapnel_stage == 0) && ((venom[0] >= 50) || (venom[1] >= 50))) {
				msg.bt = GRENADE;
				grenade_active = true;
			}
		}

		if (msg.bt == -1) {

			// too many on the field - squish the first live spider instead
			if (spiders.size() + orblist.size() >= (game_level * 2) + 5) {
				for (int i = 0; i < spiders.size(); i++) {
					spider_obj s = spiders.get(i);

					if (s.spider_squished == false) {
						s.spider_squished = true;
						s.squished_time = System.currentTimeMillis();
						return;
					}
				}

				return;
			}

			int x = (int) (Math.random() * M.X_SIZE);
			int y = (int) (Math.random() * M.Y_SIZE);

			float sz = M.X_SCALE * 2;

			// Gives a size of sz*(0.75 + 0.5*r), which is 1.5 to 2.5 X_SCALE, tripled with
			// probability (game_level+1)/50.
			sz = (float) (Math.random() * sz / 2.0) + sz - sz / 4.0f;

			if (Math.random() < (game_level+1) / 50.0f)
				sz *= 3.0f;

			// start off screen on a random side
			int w = (int) (Math.random() * 4.0);

			// The spider starts two sizes beyond a randomly chosen edge.
			if (w == 0)
				x = (int)sz*-2;
			else if (w == 1)
				x = M.X_SIZE + (int)sz*2;
			else if (w == 2)
				y = (int)sz*-2;
			else
				y = M.Y_SIZE + (int)sz*2;

			spiders.add(new spider_obj(x, y, 0.0f, 2.0f, sz/3.0f, 0.0f, sz, target_fps * 10 / 60));
		} else {
			// Bonuses are placed on a random grid cell.
			msg.bx = (int) Math.floor(Math.random() * M.X_GRID);
			msg.by = (int) Math.floor(Math.random() * M.Y_GRID);
		}
	}
}
