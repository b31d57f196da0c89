/*
 * Runs touch steering and per-turn rules for a two-player snake game on a grid. Touch drags go to
 * getinputmove, which stirs the spiders and turns a long enough drag into one of the keys A, D, W
 * or S. Touch release goes to getinputup, which either cycles colour on a tap or passes a move to
 * processinput after validateinput checks it against the head's heading and the grid bounds. Each
 * snake is a LinkedList of path_obj cells mirrored into the shared field grid, and orbs live in
 * both the orbs grid and orblist, which must stay in step. FindSpace picks a player's next cell,
 * while MovePath, CutTail and ProcessOrbHit change paths, scores and orbs.
 */
package au.com.rendador.viperbyte;

import android.graphics.Point;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.LinkedList;

public class MainGamePanel extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Holds the drag's start point alongside delayed_input when getinputup defers a swipe that
     * move_assist found worth holding.
     */
    Point delayed_start_input;
    path_obj[][] field;
    orb_obj[][] orbs;
    int shrapnel_owner;
    int swipe_distance;
	MultiplayerActivity M = MultiplayerActivity.activity;
    boolean solo_mode = false;
    /**
     * processinput only buffers a move while head[0] is below SCAN_AHEAD+2, so this caps how many
     * turns can be queued ahead of the snake.
     */
    int SCAN_AHEAD = MIN_SCAN_AHEAD+1;
    
    float SOUND_RATE = 1.0f;

    MediaPlayer media_player;
    int media_volume;
    /**
     * CutTail stamps the victim's slot (1-p) with the time its tail was cut.
     */
    long[] hit_time;
    boolean game_over;
    boolean game_finished;
    int game_level;
    int game_stage;
    
    int turn_tick;
    
    /**
     * Per-player arrays below use index 0 for the snake in local_path and 1 for the one in
     * remote_path, as FindSpace pairs them.
     */
    boolean[] player_charging;
    boolean[] charge_hit;
    boolean[] player_shielded;
    boolean[] player_has_exit;
    int[] shield_countdown;
    /**
     * A positive value, or player_has_exit, lets FindSpace treat the player's own body as a
     * last-resort exit; FindSpace sets it to M.X_GRID when a held exit is spent.
     */
    int[] player_exitable;
    int[] flash_exitable;
    boolean charging_active;
    int shake_stage;
    boolean grenade_active;
    int shrapnel_stage;
    int shrapnel_direction;
    /**
     * Counts only player 0's own-colour orbs.
     */
    int orbs_eaten;
    /**
     * Both input handlers clear this, and vertical drags in getinputmove only count while it is
     * positive.
     */
    int timeouts_active;
    LinkedList<spider_obj> spiders;
    LinkedList<path_obj> local_path;
    LinkedList<path_obj> remote_path;
    LinkedList<orb_obj> orblist;
    /**
     * Cells queued for scoring by CutTail and ProcessOrbHit; their x2 alternates between 0 and -1
     * with the parity of the credited engine_score.
     */
    LinkedList<path_obj> score_path;
    int[] score;
    /**
     * Its parity decides growth: the snake gains a tail cell on every second own-colour orb.
     */
    int[] engine_score;
    int[] venom;
    int[] venom_charging;
    int[] venom_points;
    boolean[] bomb_active;
    int[] bomb_countdown;
    int[] bomb_countdown_fps;
    int[] last_count_down;
    /**
     * Null whenever no drag is in progress; getinputup always clears it at release.
     */
    Point start_point;
    Point delayed_input;
    char start_point_lastkey;
    /**
     * Used by FindSpace as the index of the player's current cell in its path, and by processinput
     * as the count of buffered moves.
     */
    int[] head;
    int local_snake_color;

    int target_fps;
	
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
    		
    		if(orb.type==9)
    		{
    			found = true;
    			break;
    		}
    		
    		if(orb.data==4)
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

         boolean noflip;

         // The reverse of d1 is tried only when the player's head index is the last cell of its
         // path.
         if (p0.size()-1==head[player]) noflip = true;
         else noflip = false;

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
                 if (orbs[x][y]!=null&&orbs[x][y].type==9&&!player_charging[player])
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
            		if(orb.data==4)continue;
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
            else if (direction_attempt==2&&noflip==true)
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
    		if(orbs[x][y].type==9) grenade_active = false;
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
     * Grid orb; data starts equal to type but AddOrb and ProcessOrbHit overwrite it, and cnt
     * starts at -target_fps/3.
     */
    class orb_obj
    {
    	public int owner;
    	
    	public int x;
    	public int y;
    	
    	public int type;
    	public int cnt;
    	
    	public int data;
    	
    	public orb_obj(int owner, int x, int y, int type)
    	{
    		this.owner = owner;
    		this.x = x;
    		this.y = y;
    		this.type = type;
    		data = type;
    		cnt = -target_fps/3;
    	}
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
    			
    			if(o.data==4)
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
                else if (o.type==7)
                {
    	                bomb_countdown[p] = 1;
    	                bomb_active[p] = true;
    	                bomb_countdown_fps[p] = target_fps;
    	                last_count_down[p] = 10;
    	                orblist.remove(o);
    	                if(M.sounds_loaded==M.LOADED_SOUNDS)M.sound.play(M.bombpickupSound,1.0f,1.0f,0,0,1);
                }
                else if (o.type==6)
                {
                	player_shielded[p] = true;
                	shield_countdown[p] = 0;
                    orblist.remove(o);
                    float snd = 1.0f;
                    if(p==0) snd = 1.0f;
                    else snd = 0.3f;
                    if(M.sounds_loaded==M.LOADED_SOUNDS)M.sound.play(M.shieldonSound,snd,snd,0,0,1);
                }
                else if (o.type==8)
                {
                	player_has_exit[p] = true;
                    orblist.remove(o);

                    float snd = 1f;
                    if(p==0) snd = 1f;
                    else snd = 0.3f;
                    if(M.sounds_loaded==M.LOADED_SOUNDS)M.sound.play(M.iceonSound,snd,snd,0,0,1);
                }
                else if (o.type==3)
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
                else if (o.type==9)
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

}
