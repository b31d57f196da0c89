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
package au.com.rendador.viperbyte;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextPaint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

import org.java_websocket.client.WebSocketClient;

public class MainGamePanel extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Start time in milliseconds of the current frame-rate sampling window. It is reset whenever
     * reset_fps_sample is set and again after each completed window longer than one second.
     */
    long fps_sample_start;

    /**
     * Read once from the activity's static field when the panel is built. It must already be set
     * then, because media_player and the constructor dereference it.
     */
    MultiplayerActivity M = MultiplayerActivity.activity;


    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * panel, and the game loop runs on that thread.
     */
    Handler handler = new Handler();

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
     * One-shot flag: the loop clears it and calls CheckVenom only after that pass has drawn.
     */
    boolean do_check_venom = false;
    boolean solo_mode = false;

    int MAX_S_GRID = 10; // representation of one grid block in number of pixels

    int WINNING_SCORE = 25;

    /**
     * The loop treats SCAN_AHEAD / 2 (integer division) as the target length of the remote move
     * queue when pacing FPS.
     */
    int SCAN_AHEAD = MIN_SCAN_AHEAD + 1;

    int FPS = MAX_FPS;
    /**
     * Recomputed on every started pass; for example FPS 25 gives 40 ms and the cap of 30 gives 33
     * ms, so FPS must stay positive for this division.
     */
    int INTERVAL = 1000 / FPS; // Number of millis between control/action handler

    /**
     * With WINNING_SCORE 25, the heartbeat starts once either score reaches 18, because 18/25 =
     * 0.72 is at least 0.7 while 17/25 = 0.68 is not.
     */
    final float PULSE_RATIO = 0.7f; // score ratio from which the heart beat sound plays

    int S_GRID = MAX_S_GRID;

    // WEBSOCKET THINGS
    WebSocketClient connection = null;
    boolean server_connected = false;
    int server_try_count = 0;
    String[] server_port = {"43210"};


    // UDP helper
    UDPhelper udp = null;
    boolean received_UDP = false;
    boolean opponent_received_UDP = false;
    long UDP_connect_time = 0;


    float butterflyimg_idx = 0;


    // game
    final int LOCAL = 0;
    /**
     * Index 0 is always the local player and index 1 the remote one, in every two-element
     * per-player array.
     */
    final int REMOTE = 1;

    /**
     * STILL means no movement, and the four headings are numbered clockwise from UP.
     */
    final int STILL = -1;
    final int UP = 0;
    final int RIGHT = 1;
    final int DOWN = 2;
    final int LEFT = 3;

    final int SCAN = 0;
    final int HEAD = 1;
    final int TAIL = 2;

    /**
     * BLUE, GREEN and BROWN also index SNAKE_COLOR, and the constructor starts the local snake as
     * BLUE.
     */
    final int BLUE = 0;
    final int GREEN = 1;
    final int BROWN = 2;
    final int VENOM = 3;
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


    final int ORB_RATE = 18;  // 1:ORB_RATE chance for non-venom orb to show each tick
    final int ABILITY_RATE = 10;  // 1:ABILITY_RATE chance for non-venom orb to be replaced by special ability orb


    final int CHARGE_NO_ACTION = 0;
    final int CHARGE_CHANGE_COLOR = 1;
    final int CHARGE_ATTACK = 2;

    final int SHRAPNEL_SPEED = 3; // one tile every 3 ticks

    final int LETHAL_SHRAPNEL = 6; // Shrapnel bombs lethal for first 6 game ticks

    /**
     * ARGB values with one entry per snake color code from BLUE to BROWN, so codes VENOM and above
     * have no entry here.
     */
    int[] SNAKE_COLOR = {0xFF0040FF, 0xFF00E000, 0xFFE06A00};

    Matrix matrix = new Matrix();

    Paint paint = new Paint();
    Paint butterfly_paint = new Paint();
    TextPaint scorePaint = new TextPaint();
    Paint shaderPaint = new Paint();

    float score_y_base = 0.0f;
    float[] score_offset = {0.0f, 0.0f};

    Rect scoreBounds = new Rect();
    Rect scoreBounds2 = new Rect();
    int score_width = 0;
    int venom_width = 0;
    int venom_height = 0;

    float game_rate = 1;

    /**
     * Bound to the activity's player when the panel is created, so it does not follow later
     * changes to M.MediaPlayer1.
     */
    MediaPlayer media_player = M.MediaPlayer1;
    int media_volume = 0;

    Rect src_rect = new Rect();
    Rect dst_rect = new Rect();

    String log_message = "Starting game...";
    boolean show_log = false;
    String log_error = null;

    int[] sync_error = {0, 0};

    float last_tail_pos_x[] = {0, 0};
    float last_tail_pos_y[] = {0, 0};
    int head_pos_x[] = new int[2];
    int head_pos_y[] = new int[2];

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
     */
    int game_forfeited = -1; // remote if 0

    boolean log_absent = false;

    boolean forfeit = false;
    long forfeit_time = 0;

    boolean is_game_master = false;
    /**
     * Only the network master adapts FPS to the remote move queue, and other players keep the FPS
     * they have.
     */
    boolean is_network_master = false;

    int game_level = 0; // 0=bronze 1=silver 2=gold
    int game_stage = 0; // 0=relaxed, 1=normal, 2=fast, 3=superfast

    boolean solo_mode_initialised = false;

    int charge_down = 0;   // handle 3-way tap on player for charge
    int shield_down = 0;   // handle 4-way tap on player for shield
    int bomb_down = 0;   // handle 4-way tap on player for bomb
    int solo_escape_down = 0;   // handle soloing ending game
    boolean do_solo_escape = false;

    int tick = 0;
    int volume_tick = 0;
    int turn_tick = 0;
    int message_tick = 0;
    int solo_message_tick = 0;
    int empty_messages = 0;
    int venom_butterfly_count = 0;

    boolean[] player_charging = {false, false};
    boolean[] charge_hit = {false, false};

    boolean[] player_shielded = {false, false};
    boolean[] player_has_exit = {false, false};

    int[] shield_countdown = {0, 0};

    // is player exitable
    // 0 = no
    // 1 = yes and ui can display
    // 2 = yes and ui cannot display
    int[] player_exitable = {0, 0};
    int[] flash_shield = {0, 0};
    int[] flash_exitable = {0, 0};

    // for handling scripted opponent
    int[] last_player_direction = {0, 0};
    boolean charging_active = false;

    // ability requests
    boolean send_shield_request = false;
    boolean send_bomb_request = false;
    boolean send_exitable_request = false;
    boolean send_sacrifice_request = false;
    boolean waiting_shield_response = false;
    boolean waiting_bomb_response = false;
    boolean waiting_exitable_response = false;
    boolean waiting_sacrifice_response = false;

    int[] add_tail = {0, 0};

    long flash_venom = 0; // flash counter after touching venom

    float highlight_shield = 0;
    float highlight_bomb = 0;
    float highlight_exit = 0;
    float highlight_sacrifice = 0;

    int ability_transition = 255;

    //Shake
    int shake_stage = 0;
    long shake_time = 0;

    long last_charge_time = 0; // remove wobble on charge

    int orb_direction = 0;

    boolean grenade_active = false;
    int shrapnel_stage = 0;
    int shrapnel_direction = 0;

    int can_charge = 0;  // 1 = local, 2=remote
    float charge_alpha = 0;

    int orbs_eaten = 0;
    int charge_count = 0;
    int charge_timeout = 0;
    int timeouts_active = 0;

    LinkedList<spider_obj> spiders = new LinkedList<spider_obj>();

    int spider_ai_update_tick = 0;

    LinkedList<msg_obj> msg_store = new LinkedList<msg_obj>();
    LinkedList<path_obj> path_store = new LinkedList<path_obj>();
    LinkedList<msg_obj> local_moves = new LinkedList<msg_obj>();
    /**
     * Its size is read by the loop every S_GRID ticks to speed up or slow down the frame rate.
     */
    LinkedList<msg_obj> remote_moves = new LinkedList<msg_obj>();

    LinkedList<tx_msg> transmit_que = new LinkedList<tx_msg>();
    LinkedList<tx_msg> tx_msg_store = new LinkedList<tx_msg>();
    LinkedList<msg_obj> stats_que = new LinkedList<msg_obj>();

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
                        if (FPS > 30) {
                            FPS = 30;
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

}
