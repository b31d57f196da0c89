/*
 * Runs one round of a two-player snake game on a SurfaceView, either solo or against a remote
 * opponent. For network play it opens a websocket, trying each server port in turn, and hands
 * every incoming text to Message. Remote moves are accepted strictly in tick order into a
 * lock-guarded queue. Outgoing messages wait in a transmit queue until an incoming move or ping
 * acknowledges their tick. netstartgame seeds the random source, sets per-level tallies and calls
 * prime_paths for the starting layout, while DoGameOver and Close each finish a round only once,
 * saving venom use to shared preferences.
 */
package au.com.rendador.viperbyte;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.locks.Lock;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class MainGamePanel extends SurfaceView implements SurfaceHolder.Callback {

	GameActivity G;

	/**
	 * Read once when the panel is created, so it keeps whatever MultiplayerActivity.activity held
	 * at that moment.
	 */
	MultiplayerActivity M = MultiplayerActivity.activity;

	Rect bomb_button_rect;
	Rect exit_button_rect;
	Rect sacrifice_button_rect;
	Rect shield_button_rect;
	Rect venom1_button_rect;
	Rect venom2_button_rect;

	path_obj[][] field;

	boolean solo_mode = false;
	int venom_consumed = 0;

	int WINNING_SCORE = 25;
	/**
	 * Starts one above MIN_SCAN_AHEAD; prime_paths lowers it to 1 in solo mode.
	 */
	int SCAN_AHEAD = MIN_SCAN_AHEAD + 1;

	WebSocketClient connection;
	boolean server_connected;
	int server_try_count;

	/**
	 * Ports tried in array order, indexed by server_try_count, until one opens or all have failed.
	 */
	String[] server_port;

	UDPhelper udp;
	boolean received_UDP;
	boolean opponent_received_UDP;
	long UDP_connect_time;

	int add_heart;

	boolean game_started;
	boolean game_starting;
	boolean game_over;
	boolean done_game_over;
	boolean game_finished;
	boolean user_abort;
	/**
	 * In solo mode DoGameOver gives back the starting venom when this is anything other than -1,
	 * and charges the venom used only when it is -1.
	 */
	int game_forfeited;

	boolean is_game_master;
	boolean is_network_master;

	int game_level;
	int game_stage;

	int last_player_direction[];

	boolean charging_active;
	boolean send_shield_request;
	boolean send_bomb_request;
	boolean send_exitable_request;
	boolean send_sacrifice_request;

	/**
	 * Like the other two-element arrays below, index 0 is the local player and index 1 the remote
	 * one.
	 */
	int[] add_tail;

	/**
	 * At 255 a touch is checked against the ability buttons; any other value checks the venom
	 * purchase buttons instead.
	 */
	int ability_transition;

	long last_charge_time;
	int charge_count;

	/**
	 * Counts delayed redraws posted by touch-down; onDraw resets it to zero when it handles them.
	 */
	int timeouts_active;

	LinkedList<spider_obj> spiders;

	/**
	 * Guarded by _moves_mutex, because netinputmove appends here from the message path.
	 */
	LinkedList<msg_obj> remote_moves;
	/**
	 * Guarded by _tx_mutex and kept in rising tick order, since clearTxQue stops at the first
	 * entry newer than the acknowledged tick.
	 */
	LinkedList<tx_msg> transmit_que;

	/**
	 * The four path lists are guarded by _mutex; prime_paths empties and reseeds all of them
	 * together.
	 */
	LinkedList<path_obj> local_path;
	LinkedList<path_obj> remote_path;
	LinkedList<path_obj> local_last_path;
	LinkedList<path_obj> remote_last_path;

	int engine_score[];
	int final_engine_score[];
	int venom[];
	int venom_charging[];

	int venom_points[];
	int venom_start;

	long game_over_time;
	long game_finished_time;
	int game_over_fps;
	int game_finished_fps;

	Point start_point;
	char start_point_lastkey;

	/**
	 * Index of each player's head entry in its path list; prime_paths sets it to the last entry it
	 * added.
	 */
	int[] head;
	int[] last_head;

	int local_snake_color;

	Random rand;

	private final Lock _mutex;
	private final Lock _moves_mutex;
	private final Lock _tx_mutex;

	long fps_sample_start;
	long fps_sample;
	long fps_sample_tick;
	int target_fps;

	/**
	 * last_ping is half a round trip; the average is taken over batches of more than 2 * X_GRID
	 * non-zero samples.
	 */
	long last_ping;
	long last_ping_count;
	long last_ping_total;
	long last_ping_average;

	/**
	 * Ties an encoded message to its tick so it can be dropped once the peer acknowledges that
	 * tick.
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
	 * Holds data exchanged with the server; the 100-slot player arrays bound how many entries
	 * set_player_stats will copy.
	 */
	class data_msg_obj {
		public String player_id;
		public String opponent_id;
		public String msg;
		long seed;
		boolean is_game_master;
		int l_venom;
		int r_venom;
		int level;
		int stage;
		int games_played;
		int win_total;
		int lose_total;
		int l_score;
		int r_score;
		int total_count = 0;
		int[] total_players = new int[100];
		int[] active_total_players = new int[100];
	}

	/**
	 * Carries one game message; tick drives ordering in netinputmove and rx acknowledges queued
	 * transmissions.
	 */
	class msg_obj {
		public String msg;
		boolean i;
		long p;
		int f;
		int x, y;
		int x2, y2;
		int x3, y3;
		int rx;
		int st;
		int bx, by;
		int bt, b, c, d2, d3, cnt;
		int lv, rv, ls, rs, lp;
		int d;
		boolean e;
		boolean a;
		boolean s;
		boolean at;
		int tick;
	}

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
	 * Each callback of the client forwards to the engine: open marks the connection and calls
	 * Open, text goes to Message, an error tries the next port and a close ends the game.
	 * connect() returns without waiting, so the returned client may not be open yet.
	 */
	WebSocketClient connectWebSocket(MainGamePanel _engine, String port) {
		final MainGamePanel engine = _engine;
		URI uri;
		try {
			uri = new URI("wss://game-server.example:" + port);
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
							udp = new UDPhelper(G.game, "game-server.example", 43221);
						else
							udp = new UDPhelper(G.game, "game-server.example", UDP_Port);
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

	int last_rx = 0;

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
}
