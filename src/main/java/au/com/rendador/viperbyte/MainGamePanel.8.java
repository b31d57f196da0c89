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
package au.com.rendador.viperbyte;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;

public class MainGamePanel extends SurfaceView implements SurfaceHolder.Callback {

	 /**
	  * Fraction of the current grid step, recomputed each frame as (tick % S_GRID) / S_GRID; with
	  * S_GRID 4 and tick 10 it is 0.5. Snake segments and shrapnel rings are placed that far
	  * between their previous and current positions.
	  */
	 double INC;
	 Rect bomb_button_rect;
	 Bitmap charge_img;
	 Rect exit_button_rect;
	 /**
	  * Progress added per frame to the highlight_* flashes. It is set to 1/(2*target_fps), so a
	  * flash that runs from fps_step to past 2.0 lasts about 4*target_fps frames, which is 120
	  * frames at 30 fps.
	  */
	 float fps_step;
	 int grenade_x;
	 int grenade_y;
	 Rect sacrifice_button_rect;
	 Rect shield_button_rect;
	 /**
	  * Activity singleton, captured when the panel is built; screen sizes, grid scales, bitmaps
	  * and sounds are all read through it.
	  */
	 MultiplayerActivity M = MultiplayerActivity.activity;
	 /**
	  * Divisor for the score bar, the percentage text, the hum effect and the butterfly overlay
	  * alpha.
	  */
	 int WINNING_SCORE = 25;
	 /**
	  * Number of path entries before the head index at which snake drawing starts.
	  */
	 int SCAN_AHEAD = MIN_SCAN_AHEAD + 1;
	 int S_GRID;
	 /**
	  * Hue angle in degrees for butterfly_paint's colour filter. It advances every live frame and
	  * wraps from above 180 back to -179.
	  */
	 float butterflyimg_idx;
	 int[] SNAKE_COLOR;
	 Paint paint;
	 Paint butterfly_paint;
	 TextPaint scorePaint;
	 Paint shaderPaint;
	 float score_y_base;
	 float[] score_offset;
	 Rect scoreBounds;
	 Rect scoreBounds2;
	 int venom_width;
	 int venom_height;
	 Rect src_rect;
	 Rect dst_rect;
	 String log_message;
	 boolean show_log;
	 String log_error;
	 /**
	  * Interpolated grid position of the last path entry drawn for each player; type-1 score items
	  * fly from here.
	  */
	 float[] last_tail_pos_x;
	 float[] last_tail_pos_y;
	 /**
	  * Pixel position of each head as last drawn; the bomb countdown digit is placed beside it.
	  */
	 int[] head_pos_x;
	 int[] head_pos_y;
	 /**
	  * Millisecond timestamps; for 1000 ms after a hit the head's eyes flash, and after a grenade
	  * hit the snake uses image 3.
	  */
	 long[] hit_time;
	 long[] grenade_hit_time;
	 boolean game_started;
	 boolean game_starting;
	 boolean game_over;
	 boolean game_finished;
	 int game_forfeited;
	 boolean log_absent;
	 int game_level;
	 int game_stage;
	 int tick;
	 /**
	  * Orbs with owner 4 stay hidden until this value reaches their data field.
	  */
	 int turn_tick;
	 boolean[] player_charging;
	 boolean[] player_shielded;
	 boolean[] player_has_exit;
	 int[] player_exitable;
	 int[] flash_shield;
	 int[] flash_exitable;
	 int[] last_player_direction;
	 boolean waiting_shield_response;
	 boolean waiting_bomb_response;
	 boolean waiting_exitable_response;
	 boolean waiting_sacrifice_response;
	 /**
	  * Incremented per player each time a type-1 score item finishes its return trip.
	  */
	 int[] add_tail;
	 /**
	  * Timestamp that starts a 2000 ms red flash around the local venom bar.
	  */
	 long flash_venom;
	 /**
	  * Flash progress for each ability button: 0 is idle, and any positive value runs the flash
	  * until it passes 2.0.
	  */
	 float highlight_shield;
	 float highlight_bomb;
	 float highlight_exit;
	 float highlight_sacrifice;
	 /**
	  * Alpha used for the four ability buttons; 0 hides the whole group.
	  */
	 int ability_transition;
	 /**
	  * Shake amplitude in pixels, lowered by one every 100 ms; shake_time holds the moment of the
	  * last step.
	  */
	 int shake_stage;
	 long shake_time;
	 int shrapnel_stage;
	 int shrapnel_direction;
	 /**
	  * 0 hides the charge hint, 1 shows changeimg, and 2 shows chargeimg and also forces the local
	  * head into image 3.
	  */
	 int can_charge;
	 /**
	  * Opacity of the charge hint from 0 to 1, faded in and out a little each frame.
	  */
	 float charge_alpha;
	 int charge_count;
	 LinkedList<spider_obj> spiders;
	 LinkedList<path_obj> local_path;
	 LinkedList<path_obj> remote_path;
	 LinkedList<path_obj> local_last_path;
	 LinkedList<path_obj> remote_last_path;
	 LinkedList<orb_obj> orblist;
	 /**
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
	 /**
	  * score is the displayed score, raised by one as each score item lands and never above
	  * engine_score; last_score is last frame's value and is used to start the up and down
	  * animations.
	  */
	 int[] score;
	 int[] engine_score;
	 int[] last_score;
	 int[] score_up_anim;
	 int[] score_down_anim;
	 /**
	  * Venom level as a percentage from 0 to 100; it sets how much of the bar is filled.
	  */
	 int[] venom;
	 int[] venom_charging;
	 int[] venom_points;
	 int venom_anim;
	 long hum_timer;
	 int game_over_anim;
	 int game_over_fps;
	 int waiting_text_anim;
	 float waiting_image_transition;
	 int waiting_fps;
	 int game_finished_anim;
	 int game_finished_fps;
	 boolean[] bomb_active;
	 /**
	  * Frames counted since the bomb was armed. The digit shown is 9 minus this value divided by
	  * bomb_countdown_fps, and the field becomes -1 once the count passes ten steps.
	  */
	 int[] bomb_countdown;
	 int[] bomb_countdown_fps;
	 /**
	  * Digit shown last frame, kept so the tick sound plays once per change rather than every
	  * frame.
	  */
	 int[] last_count_down;
	 /**
	  * Indexes of each snake's head in the current and previous path lists; the two are paired to
	  * interpolate movement.
	  */
	 int[] head;
	 int[] last_head;
	 private final Lock _mutex;
	 /**
	  * While zero, a faint grid of orb images is drawn over the board.
	  */
	 long fps_sample;
	 int target_fps;
	 /**
	  * An average above 600 shows the slow-connection warning.
	  */
	 long last_ping_average;
	 SurfaceHolder surfaceHolder;

	 /**
	  * One trail sample: a pixel position x, y and a colour c.
	  */
	 class history_obj
	 {
		 public history_obj( int x, int y, int c )
		 {
			 this.x = x;
			 this.y = y;
			 this.c = c;
		 }
		 public int x;
		 public int y;
		 public int c;
	 }

	 /**
	  * Orb on the board. cnt starts at -target_fps/3 so the orb grows in over about a third of a
	  * second; data starts equal to type.
	  */
	 class orb_obj
	 {
		 public orb_obj( int o, int x, int y, int t )
		 {
			 owner = o;
			 this.x = x;
			 this.y = y;
			 type = t;
			 data = t;
			 cnt = -target_fps/3;
		 }
		 public int owner;
		 public int x;
		 public int y;
		 public int type;
		 public int data;
		 public int cnt;
	 }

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
				 if( venom[0] >= 25 )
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
				 if( venom[0] >= 50 )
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
				 butterflyimg_idx += (int)(360/target_fps/4+1);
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
					 if( orb.data == 4  &&  orb.owner == 0 )
						 type = 4;

					 // Types 3 and 9 draw the butterfly with the hue-cycling paint; every other
					 // type indexes orbimg.
					 if( type == 3  ||  type == 9 )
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
							 int ys = y0 - j*M.X_SCALE;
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
					 charge_alpha += (float)4f/(float)target_fps;
					 if( charge_alpha > 1 )
						 charge_alpha = 1;
					 charge_img = can_charge==1?M.changeimg:M.chargeimg;                    
				 }
				 else
				 {
					 charge_alpha -= (float)1f/(float)target_fps;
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
}
