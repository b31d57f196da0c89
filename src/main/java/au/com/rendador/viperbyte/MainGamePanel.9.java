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
package au.com.rendador.viperbyte;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.LinkedList;

public class MainGamePanel extends SurfaceView implements SurfaceHolder.Callback {

	MultiplayerActivity M = MultiplayerActivity.activity;	
	/**
	 * Player 0 uses local_path and player 1 uses remote_path; head[p] indexes that player's
	 * current head, and entries after it are scanned as the newer segments.
	 */
	LinkedList<path_obj> local_path;
	LinkedList<path_obj> remote_path;
	
	LinkedList<spider_obj> spiders;
	LinkedList<msg_obj> remote_moves;

	path_obj[][] field;
	/**
	 * Indexed [x][y] and null where empty; types below 3 are colours compared with path colours,
	 * type 9 is the grenade, and data 4 with an owner marks that player's bomb.
	 */
	orb_obj[][] orbs;
	
	LinkedList<orb_obj> orblist;
	
	int game_stage;
	
	/**
	 * These per-player arrays are indexed 0 for the local player and 1 for the remote or computer
	 * player; venom is tested against 50 and 100.
	 */
	int[] engine_score;
	int[] venom;
	int[] head;
	int[] add_tail;
	
	boolean solo_mode = false;
	float SOLO_RATING = 0.5f;
	int WINNING_SCORE = 25;
	int SCAN_AHEAD = MIN_SCAN_AHEAD + 1;
	/**
	 * Integer division happens first, so a grid sum of 40 gives 100/40 = 2 and a rate of 8, while
	 * a sum above 100 gives 0.
	 */
	int CHARGE_RATE = (100/(M.X_GRID + M.Y_GRID)) * 4;
	
	/**
	 * Cooldowns counted down once per ComputeOpponent call; an action is allowed once its counter
	 * drops below zero.
	 */
	int charge_down, shield_down, bomb_down, solo_escape_down;
	
	int solo_message_tick = 0;
	
	boolean [] bomb_active;
	int [] bomb_countdown;
	
	boolean is_game_master;
	int game_level;
	
	long last_charge_time;
	
	long last_ping_average = 0;
	int last_rx = 0;

	boolean[] player_shielded;

	long fps_sample;
	
	int target_fps;
	int grenade_x;
	int grenade_y;
	
	boolean grenade_active;
	boolean do_solo_escape;
	int shrapnel_stage;
	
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
				targ = 9;
				targ_x = grenade_x;
				targ_y = grenade_y;
			} else {
			
				// Takes the nearest orb by Manhattan distance, skipping player 1's own bomb and
				// the grenade; on a tie the earlier list entry wins.
				for (int i = 0; i < orblist.size(); i++) {
					orb_obj orb = orblist.get(i);
					if (orb.data != 4 || orb.owner != 1)  // not our own bomb
						if (orb.type != 9)  // not grenade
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
			if ((o.data == 4) && (o.owner == 1)) {
			d = orig_d;
			next_target = FindSpace(1, d, info.x3, info.y3, false);

			o = orbs[next_target[1]][next_target[2]];
			if (o != null)
				if ((o.data == 4) && (o.owner == 1)) {
				d = orig_d + 1;
				if (d > 3)
					d = 0;

				next_target = FindSpace(1, d, info.x3, info.y3, false);
	
				o = orbs[next_target[1]][next_target[2]];
				if (o != null)
					if ((o.data == 4) && (o.owner == 1)) {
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
						spiders.remove(i);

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

			msg.bt = (int) s.process_type;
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
				msg.bt = 9;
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

	/**
	 * x/y give the current position, x2/y2/d2 the first step and x3/y3/d3 the last step; cnt
	 * counts the steps covered.
	 */
	class msg_obj {
		public String msg;

		int x, y, c, d, cnt; 

		boolean a;  // charging

		boolean s; // shield
		boolean e;  // engage retreat
		boolean i; // sacrifice
		int f; // fps
		int st;
		
		int x2, y2, d2;
		int x3, y3, d3;

		int rs, ls;

		// if bt is filled, sending a bonus
		int bt, bx, by;
		boolean at;  // add tail

		int lv;
		int tick;
		int rx;
		
		int rv;
		
		long p;
		int lp;

		int b;  // bomb? 0 = no, 1 = active, 2 = exploded
	}

	class tx_msg {
		int tick;
		public String tx_str;

		public tx_msg (int _tick, String _tx_str) {
			tick = _tick;
			tx_str = _tx_str;						
		}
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

	class orb_obj {
		public int x, y, owner, type, data, cnt;

		public orb_obj(int _owner, int _x, int _y, int _type) {
			owner = _owner;
			x = _x;  // grid positions
			y = _y;
			type = _type;
			data = type;

			// cnt starts negative, for example -20 at 60 fps, and data starts equal to type.
			cnt = -target_fps / 3;
		}
	}
	
	class history_obj {
		public int x, y, c;

		public history_obj(int _x, int _y, int _c) {
			x = _x;
			y = _y;
			c = _c;
		}

	}

	class data_msg_obj {
		long seed;
public String player_id;
		public String opponent_id;
		int [] total_players = new int[100];
		int [] active_total_players = new int[100];
		int total_count = 0;
		int win_total, lose_total;
		boolean is_game_master;
		int level;
		int stage;
		int games_played;
		int l_score, r_score;
		int l_venom, r_venom;
		public  String msg;
	}
}
