/*
 * Holds the state of a SurfaceView-based multiplayer game panel. This includes per-player arrays,
 * tick counters, grid arrays of path and orb cells, and linked lists that queue incoming message
 * objects, outgoing strings, moves, paths and history. Four separate Lock fields sit beside these
 * queues, so different lists can be guarded independently. Several defaults are computed from one
 * another in field-initializer order. The grid sizes are read from the static
 * MultiplayerActivity.activity, which must already be set when the panel is constructed.
 */
package au.com.rendador.viperbyte;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextPaint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.locks.Lock;

import org.java_websocket.client.WebSocketClient;

public class MainGamePanel extends SurfaceView implements SurfaceHolder.Callback
{
	SurfaceHolder surfaceHolder;

	// game settings
	GameActivity G;
	/**
	 * Read once at construction. CHARGE_RATE below dereferences it, and Java runs field
	 * initializers top to bottom, so this declaration must stay above CHARGE_RATE.
	 */
	MultiplayerActivity M = MultiplayerActivity.activity;

	Handler handler = new Handler();
	Random rand;

	// game states
	boolean die = false;

	boolean game_paused = false;
	long game_paused_time = 0;
	
	/**
	 * MAX_FPS seeds FPS, which in turn fixes INTERVAL, so these initializers depend on their
	 * declaration order.
	 */
	int MAX_FPS = 30;	
	int MAX_S_GRID = 10;
	int MIN_SCAN_AHEAD = 2;
	int WINNING_SCORE = 25;
	/**
	 * Computed only at construction: with MIN_SCAN_AHEAD at 2 this is 3, and later changes to
	 * MIN_SCAN_AHEAD do not update it.
	 */
	int SCAN_AHEAD = MIN_SCAN_AHEAD+1;
	int FPS = MAX_FPS;
	/**
	 * Whole milliseconds per frame, taken from the initial FPS: 1000 / 30 truncates to 33, so
	 * frames run slightly faster than a true 30 per second. Reassigning FPS later does not
	 * recompute this.
	 */
	int INTERVAL = (1000 / FPS);
	float SOUND_RATE = 1.0f;

	/**
	 * Integer division happens before the multiply, so the rate moves in coarse steps. For
	 * example, X_GRID + Y_GRID of 40 gives 100 / 40 = 2, then 2 * 4 = 8, and any sum above 100
	 * gives 0.
	 */
	int CHARGE_RATE = (100 / (M.X_GRID + M.Y_GRID)) * 4;

	int S_GRID;

	/**
	 * This and the other blank finals below have no initializer, so the language requires each to
	 * be assigned exactly once while the object is being constructed.
	 */
	final float PULSE_RATIO;
	
	// ******************************************************UPDATE*************************************************************
	
	int smooth_tick = 0;
	
	boolean reset_fps_sample = false;
	long fps_sample = 0;
	long fps_sample_tick = 0;
	long fps_sample_start;
	float fps_step;
	boolean sent_fps_sample = false;

	/**
	 * Starts at 0. orb_obj reads it when an orb is built, so orbs created before it is set get no
	 * start delay.
	 */
	int target_fps = 0;

	long last_ping = 0;
	long last_ping_count = 0;
	long last_ping_total = 0;
	long last_ping_average = 0;

	long remote_last_ping_average = 0;
	long local_last_ping_average = 0;

	int last_rx = 0;

	boolean last_flip[];

	// *******************************************************************************************************************

	//	CONNECTIVITY
	WebSocketClient connection;
	boolean server_connected;
	int server_try_count;
	String[] server_port;

	UDPhelper udp;
	boolean received_UDP;
	boolean opponent_received_UDP;
	long UDP_connect_time;
	
	boolean do_check_venom = false;
	boolean solo_mode = false;
	float SOLO_RATING = 0.5f;
	int venom_consumed = 0;

	// ******************************************************PAINT*************************************************************

	float butterflyimg_idx;
	
	final int LOCAL;
	final int REMOTE;

	// directions
	final int STILL;
	final int UP;
	final int RIGHT;
	final int DOWN;
	final int LEFT;

	final int SCAN;

	// snake parts
	final int HEAD;
	final int TAIL;

	// snake colours
	final int BLUE;
	final int GREEN;
	final int BROWN;
	final int VENOM;

	// phase values
	final int BOMB;

	final int SACRIFICE;
	final int SHIELD_ABILITY;
	final int BOMB_ABILITY;
	final int ESCAPE_ABILITY;

	final int GRENADE;

	final int BOMB_PHASE_1;
	final int BOMB_PHASE_2;

	final int FORFEIT_GAME;
	
	final int PLAYER_ABSENT;

	final int SHIELD_COST;
	final int BOMB_COST;
	final int ESCAPE_COST;

	final int BRONZE;
	final int SILVER;
	final int GOLD;
	final int DIAMOND;
	int[] SNAKE_COLOR;

	final int ORB_RATE;
	final int ABILITY_RATE;

	final int CHARGE_NO_ACTION;
	final int CHARGE_CHANGE_COLOR;
	final int CHARGE_ATTACK;

	int charge_down;
	int shield_down;
	int bomb_down;
	int solo_escape_down;
	boolean do_solo_escape;
	
	Matrix matrix;
	Paint paint;
	Paint butterfly_paint;
	TextPaint scorePaint;
	Paint shaderPaint;

	float score_y_base;
	float[] score_offset;
	Rect scoreBounds;
	Rect scoreBounds2;
	int score_width;
	int venom_width;
	int venom_height;

	float game_rate;

	private Runnable runnable;

	/**
	 * These lock fields are final, so each lock object is fixed for the panel's lifetime. Holding
	 * one of them does not exclude code that holds a different one.
	 */
	private final Lock _mutex;
	private final Lock _message_mutex;
	private final Lock _moves_mutex;
	private final Lock _tx_mutex;

	int tick;	//engine tick
	int volume_tick;
	int turn_tick;
	int message_tick;
	int solo_message_tick;
	int empty_messages;
	
	int venom_butterfly_count;
	
	boolean[] player_charging;
	boolean[] charge_hit; //flash when hit orb
	boolean[] player_shielded;
	boolean[] player_has_exit;
	int[] shield_countdown;
	int[] player_exitable;	//for visual display
	int[] flash_shield;
	int[] flash_exitable;
	int[] last_player_direction;

	// *** BUTTON TOUCH STUFF ***
	boolean charging_active;
	boolean send_shield_request;
	boolean send_bomb_request;
	boolean send_exitable_request;
	boolean send_sacrifice_request;
	boolean waiting_shield_response;
	boolean waiting_bomb_response;
	boolean waiting_exitable_response;
	boolean waiting_sacrifice_response;
	
	//local only resources
	int[] add_tail;
	long flash_venom;
	
	//buttons anim
	float highlight_shield;
	float highlight_bomb;
	float highlight_exit;
	float highlight_sacrifice;

	int ability_transition;
	
	int shake_stage;
	long shake_time;
	
	long last_charge_time;
	int orb_direction;

	boolean grenade_active;
	int grenade_x;
	int grenade_y;
	int shrapnel_owner;
	int shrapnel_stage;
	int shrapnel_direction;
	final int SHRAPNEL_SPEED;
	final int LETHAL_SHRAPNEL;
	int can_charge;

	float charge_alpha;

	int orbs_eaten;
	
	Bitmap charge_img;
	
	Rect exit_button_rect;

	Rect bomb_button_rect;
	Rect shield_button_rect;
	Rect venom1_button_rect;
	Rect venom2_button_rect;
	Rect sacrifice_button_rect;

	int swipe_distance;
	
	path_obj[][] field;
	orb_obj[][] orbs;

/**
 * Remote messaging queue (from server)
 *
 */
class msg_obj
{
	/**
	 * The tick of this entry. The remaining single-letter fields are plain values with no defaults
	 * beyond Java's zero and false.
	 */
	int tick;
	public String msg;

	boolean i;
	boolean s;
	boolean a;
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

	int b;
	int f;
	int c;

	int d;
	int d2;
	int d3;
	
	int bt;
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
	
	int waiting_text_anim;
	float waiting_image_transition;
	
	int waiting_fps;
	
	int game_finished_anim;
	int game_finished_fps;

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

	int score[];
	int engine_score[];
	int final_engine_score[];
	int last_score[];
	int last_engine_score[];
	int score_up_anim[];
	int score_down_anim[];

	int venom[];
	int venom_charging[];
	int venom_points[];
	int score_venom;
	int venom_start;
	int venom_anim;
	
	MediaPlayer media_player;
	
	int media_volume;

	Rect src_rect;
	Rect dst_rect;

	double INC;

	String log_message;
	boolean show_log;
	String log_error;

	int[] sync_error;
	float[] last_tail_pos_x;
	float[] last_tail_pos_y;
	int[] head_pos_x;
	int[] head_pos_y;

	long[] hit_time;
	long[] grenade_hit_time;

	int add_heart;

	boolean game_initialized;

	boolean game_started;
	boolean game_starting;
	boolean game_over;
	boolean done_game_over;

	boolean game_finished;
	boolean user_abort;

	int game_forfeited;

	boolean log_absent;

	boolean forfeit;
	long forfeit_time;

	boolean is_game_master;
	boolean is_network_master;

	int game_level;
	int game_stage;
	
	boolean solo_mode_initialised;
	
	int charge_count;
	int charge_timeout;
	int timeouts_active;
	LinkedList<spider_obj> spiders;
	
	int spider_ai_update_tick;

	LinkedList<msg_obj> msg_store;
	LinkedList<path_obj> path_store;

	LinkedList<msg_obj> local_moves;
	LinkedList<msg_obj> remote_moves;

	/**
	 * Both transmit_que and tx_msg_store hold tx_msg entries, each pairing an engine tick with an
	 * outgoing string.
	 */
	LinkedList<tx_msg> transmit_que;
	LinkedList<tx_msg> tx_msg_store;
	LinkedList<msg_obj> stats_que;

	LinkedList<path_obj> local_path;
	LinkedList<path_obj> remote_path;

	LinkedList<path_obj> local_last_path;
	LinkedList<path_obj> remote_last_path;

	LinkedList<orb_obj> orblist;

	class orb_obj
	{
		public int owner;
		public int type;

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
			this.cnt = -(target_fps / 3);
		}
	}

	//add visible score path
	LinkedList<path_obj> score_path;

	LinkedList<history_obj> local_history;
	LinkedList<history_obj> remote_history;

	int stat_count;

	long last_no_sound;
	long hum_timer;
	long win_timer;
	int winsound_count;

	long lose_timer;

	long last_SendGMessage_time;

	long game_over_time;

	long game_finished_time;

	int game_over_anim;
	int game_over_fps;

	boolean bomb_active[];
	int bomb_countdown[];
	int bomb_countdown_fps[];

	int last_count_down[];

	Point start_point;

	Point delayed_input;
	Point delayed_start_input;
	char start_point_lastkey;

	int head[];
	int last_head[];

	int local_snake_color;
}
