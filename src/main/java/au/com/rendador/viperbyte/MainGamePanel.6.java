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
package au.com.rendador.viperbyte;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.locks.Lock;

public class MainGamePanel extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Becomes start_point when a held touch input is replayed after a new prediction step.
	 */
	Point delayed_start_input;

	/**
	 * Grid indexed [x][y] that holds the cells of both snakes; null means the cell is empty.
	 */
	path_obj[][] field;

	/**
	 * Cell where the last registered message with orb type 9 was placed; shrapnel rays are
	 * measured from it.
	 */
	int grenade_x,grenade_y;

	/**
	 * Orbs indexed [x][y]; checked at each new head position and on every cell the shrapnel
	 * covers.
	 */
	orb_obj[][] orbs;

	Random rand;

	/**
	 * Player whose shrapnel is active; only body cells of the other player are cut by it.
	 */
	int shrapnel_owner;

	MultiplayerActivity M=MultiplayerActivity.activity;

	boolean game_paused=false;
	boolean solo_mode=false;

	/**
	 * Recomputed from the fps in incoming messages as target_fps*10/30 with a floor of 5, so 30
	 * fps gives 10.
	 */
	int MAX_S_GRID=10;
	int MIN_SCAN_AHEAD=2;
	int WINNING_SCORE=25;
	int SCAN_AHEAD = MIN_SCAN_AHEAD+1;
	float SOUND_RATE=1.0f;
	/**
	 * Integer division happens before the multiply: with X_GRID+Y_GRID=40, 100/40 is 2, so each
	 * charging turn costs 8 venom.
	 */
	int CHARGE_RATE=100/(M.X_GRID+M.Y_GRID)*4;

	/**
	 * Frames per turn; tick is compared against it modulo to decide when a turn runs.
	 */
	int S_GRID;

	/**
	 * The status line reports UDP only when both flags are set, and the send gate below loosens
	 * when either is false.
	 */
	boolean received_UDP;
	boolean opponent_received_UDP;

	int[] SNAKE_COLOR;

	/**
	 * Combined engine score as a fraction of WINNING_SCORE, capped at 1; drives music volume,
	 * sound pitch and turn speed.
	 */
	float game_rate;

	MediaPlayer media_player;
	int media_volume;

	String log_message;
	String log_error;

	int[] sync_error;

	long[] grenade_hit_time;

	int add_heart;

	boolean game_started;
	boolean game_over;
	boolean game_finished;
	/**
	 * -1 while nobody has forfeited, otherwise the index of the player who sent a forfeit message.
	 */
	int game_forfeited;
	boolean log_absent;
	boolean forfeit;
	long forfeit_time;

	/**
	 * The game master handles player 1 first in each turn; the network master takes target_fps
	 * from the remote message.
	 */
	boolean is_game_master;
	boolean is_network_master;

	int game_level;
	int game_stage;

	boolean do_solo_escape;

	int tick;
	int volume_tick;
	int turn_tick;
	int message_tick;
	int solo_message_tick;
	int empty_messages;

	/**
	 * Per-player arrays are indexed 0 for the local snake and 1 for the remote one.
	 */
	boolean[] player_charging;
	boolean[] charge_hit;
	boolean[] player_shielded;
	int[] shield_countdown;
	int[] player_exitable;
	int[] flash_shield;

	boolean charging_active;

	/**
	 * Each send flag is consumed by the next outgoing move, which sets the matching waiting flag;
	 * processing the local message clears it again.
	 */
	boolean send_shield_request;
	boolean send_bomb_request;
	boolean send_exitable_request;
	boolean send_sacrifice_request;

	boolean waiting_shield_response;
	boolean waiting_bomb_response;
	boolean waiting_exitable_response;
	boolean waiting_sacrifice_response;

	/**
	 * Only index 0 is read here; each outgoing move carries at=true once while the count is
	 * positive.
	 */
	int[] add_tail;

	long flash_venom;

	int shake_stage;

	long last_charge_time;

	boolean grenade_active;
	/**
	 * Zero when no shrapnel is active; otherwise it grows by one per turn and resets after
	 * (X_GRID+Y_GRID)/3 turns.
	 */
	int shrapnel_stage;
	int shrapnel_direction;

	int can_charge;
	int orbs_eaten;
	int charge_timeout;

	LinkedList<spider_obj> spiders;
	int spider_ai_update_tick;

	LinkedList<msg_obj> local_moves;
	LinkedList<msg_obj> remote_moves;
	LinkedList<tx_msg> transmit_que;
	LinkedList<msg_obj> stats_que;

	/**
	 * head[p] indexes these paths; entries before the head are predicted cells, and body cells of
	 * type 2 sit toward the tail end.
	 */
	LinkedList<path_obj> local_path;
	LinkedList<path_obj> remote_path;
	LinkedList<path_obj> local_last_path;
	LinkedList<path_obj> remote_last_path;
	LinkedList<path_obj> score_path;

	LinkedList<history_obj> local_history;
	LinkedList<history_obj> remote_history;

	int score[];
	int engine_score[];
	int final_engine_score[];
	int venom[];
	int venom_charging[];
	int venom_points[];
	int venom_start;
	int stat_count;
	int last_engine_score[];

	long last_no_sound;

	boolean[] bomb_active;
	int[] bomb_countdown;
	int[] bomb_countdown_fps;
	int[] last_count_down;

	Point start_point;
	Point delayed_input;

	/**
	 * Index of each player's current head cell inside its path; for the local path it also counts
	 * the predictions in front of it.
	 */
	int[] head;
	int[] last_head;

	int local_snake_color;

	/**
	 * Guards remote_moves, which is read here under the lock on every peek and removal.
	 */
	private final Lock _moves_mutex;

	/**
	 * Sent as msg.f in each move; a zero sample is sent as 25.
	 */
	long fps_sample;
	int target_fps;

	long last_ping_average;
	long remote_last_ping_average;
	long local_last_ping_average;

	/**
	 * One turn's move for one player: x, y and d give the step, x2..d3 give extra steps while
	 * charging with cnt steps in total, and the flags and b carry charge, shield, exitable,
	 * sacrifice, bomb, forfeit and absence. bt, bx and by register an orb, lp and f carry ping and
	 * fps, and st, lv, rv, ls and rs carry one score statistic.
	 */
	class msg_obj {
		boolean a;
		boolean at;
		int b;
		int bt;
		int bx;
		int by;
		int c;
		int cnt;
		int d;
		int d2;
		int d3;
		boolean e;
		int f;
		boolean i;
		int lp;
		int ls;
		int lv;
		public String msg;
		long p;
		int rs;
		int rv;
		int rx;
		boolean s;
		int st;
		int tick;
		int x;
		int x2;
		int x3;
		int y;
		int y2;
		int y3;
	}

	/**
	 * One point of a player's trail in screen coordinates, with the colour taken from SNAKE_COLOR.
	 */
	class history_obj {
		public int x,y;
		public int c;

		public history_obj(int t_x, int t_y, int t_c) {
			x=t_x;
			y=t_y;
			c=t_c;
		}
	}

	class orb_obj {
		public int owner;
		public int x,y;
		public int type;
		public int data;
		public int cnt;

		public orb_obj(int _owner,int _x,int _y,int _type) {
			owner=_owner;
			x=_x;
			y=_y;
			type=_type;
			data=_type;
			// The counter starts negative by a third of target_fps, so at 30 fps it starts at -10.
			cnt=-target_fps/3;
		}
	}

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
				float cut=(float)game_rate*(float)M.maxMediaVolume/(float)1.25;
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
					if (msg.bt==9) {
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
					if (game_level>0 && !player_shielded[p] && venom[p]>=25 && venom_points[p]>0) {
						player_shielded[p] = true;
						shield_countdown[p]=0;
						venom[p]-=25;
						venom_points[p]-=25;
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
					if (game_level>2 && player_exitable[p]==0 && venom[p]>=50 && venom_points[p]>0) {
						player_exitable[p]=M.X_GRID;
						venom[p]-=50;
						venom_points[p]-=50;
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

						path_obj obj1=last_path.removeLast();
						delete_path(obj1);
						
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
					if (game_level>1 && venom[p]>=25 && venom_points[p]>0) {
						AddOrb(p, msg.x,msg.y,(int)(rand.nextDouble()*3),4,true);
						venom[p]-=25;
						venom_points[p]-=25;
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
				} else if (msg.b==3) {
					game_forfeited=p;
				}
				if (p==1) {
					log_absent = (msg.b==4);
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
						if (orb!=null && orb.type==9 && !player_charging[p]) {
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

								delete_path(last_path.remove(last_head[p]+1));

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
								path_obj head=new_path((path_obj[][])null,p,0,x,y,3,orb.type);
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
				rate=1+(float)(game_level+(float)game_stage/3f)*0.3f;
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

			local_path.addFirst(new_path((path_obj[][])null,0,0,result[1],result[2],result[0],local_snake_color));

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
				msg.b=4; // absent
			} else if (forfeit) {
				forfeit=false;
				msg.b=3; // forfeiting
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
}
