/*
 * Draws the career score screen: a column of menu buttons, a column of medals, a three-by-four
 * grid of stage ticks with a play button on the current stage, and a column of abilities. The
 * constructor sizes a square-cell grid from the display and shows a splash. Half a second later a
 * posted runnable loads the bitmaps and enables drawing and touch. Touches only set pressed flags,
 * which become pending actions on release; onDraw carries out those actions. onDraw also runs the
 * tick, ability, medal, cross and play-fade animations that move the displayed stage and level
 * toward the targets read from the shared activity M, and eases M.deviceAngle toward
 * M.targetAngle.
 */
package au.com.rendador.viperbyte;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ScorePanel extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Read from the activity's static field when the view is constructed; the constructor body
     * uses it at once for the display size and dialogs, so it must already be set.
     */
    MultiplayerActivity M                           = MultiplayerActivity.activity;
    /**
     * Used only to send the want_to_play message when play is pressed in multiplayer mode.
     */
    myWebSocket         notify_quickgame            = new myWebSocket();

    AlertDialog.Builder alertDialog;
    AlertDialog.Builder alertVersionDialog;
    
    private Handler handler                         = new Handler();
    /**
     * Posted with a 500 ms delay by the constructor, so the splash screen is drawn before the
     * bitmaps load.
     */
    private Runnable runnable                       = new Runnable() { public void run() { Initialize(); }};

    Bitmap infoImage;
    Bitmap settingsImage;
    Bitmap multiplayerImage;
    Bitmap play_computerImage;
    Bitmap buyImage;
    Bitmap bronzeImage;
    Bitmap silverImage;
    Bitmap goldImage;
    Bitmap diamondImage;
    Bitmap diamondRingImage;
    Bitmap FinalAwardImage;
    Bitmap ringImage;
    Bitmap tickImage;
    Bitmap ticksoloImage;
    Bitmap play_onImage;
    Bitmap play_onsoloImage;
    Bitmap crossImage;
    Bitmap padlockImage;
    Bitmap tick_shieldImage;
    Bitmap tick_bombImage;
    Bitmap tick_exitImage;
    Bitmap tick_sacrificeImage;
    Bitmap splashImage;

    /**
     * initialized gates both touch handling and the main draw; show_info lets the first-time help
     * screen open only once for this panel.
     */
    boolean initialized             = false;
    boolean show_info               = true;

    /**
     * Targets copied from the activity; level and stage below are the values currently shown, and
     * onDraw steps them toward these targets one animation at a time.
     */
    public int set_level;
    public int set_stage;
    int level;
    int stage;

    /**
     * Six columns (buttons, medals, three stages, abilities) by four rows.
     */
    float  X_GRID = 6.0f;
    float Y_GRID = 4.0f;

    /**
     * X_SIZE always holds the longer screen side and Y_SIZE the shorter, whatever the orientation.
     */
    int X_SIZE      = 0;
    int Y_SIZE      = 0;

    /**
     * Pixel size of one cell; the constructor forces both to the same value, so cells are square.
     */
    int X_SCALE     = 1;
    int Y_SCALE     = 1;

    /**
     * Space between column groups and between rows; only three gaps run across the width.
     */
    int X_GAP       = 0;
    int Y_GAP       = 0;

	int PORTRAIT    = 1;
	int LANDSCAPE   = 2;
	
	/**
	 * Progress added per frame; a flash runs from fps_step to just past 1, about 45 frames, or
	 * roughly 1.5 s at the 33 ms redraw.
	 */
	float fps_step                  = 1.0f / 45.0f;
	
	/**
	 * Recomputed every draw; while true, new presses are ignored and the play button is hidden.
	 */
	boolean in_animate              = false;
	boolean show_splash_screen      = true;

    int orientation = PORTRAIT;

    Paint paint                     = new Paint();
    Paint shaderPaint               = new Paint();

    Rect src_rect                   = new Rect();
    Rect dst_rect                   = new Rect();
    
    /**
     * Hit areas for the buttons. play_onButtonRect is moved every draw to sit over the current
     * stage.
     */
    Rect infoButtonRect             = new Rect();
    Rect play_computerButtonRect    = new Rect();
    Rect settingsButtonRect         = new Rect();
    Rect venom2ButtonRect           = new Rect();
    Rect play_onButtonRect          = new Rect();
    Rect bounds                     = new Rect();
    
    /**
     * True while a finger pressed on that button; the button is drawn at half alpha.
     */
    boolean infoDown				= false;
    boolean play_modeDown			= false;
    boolean settingsDown			= false;
    boolean venom2Down				= false;
    boolean playDown				= false;
    
    /**
     * Pending actions set on release and consumed by onDraw, so each action runs on the next
     * redraw.
     */
    boolean do_helpDown             = false;
    boolean do_settingsDown			= false;
    boolean do_play_modeDown		= false;
    boolean do_playDown 			= false;
    boolean do_purchaseDown         = false;
    
    /**
     * Each progress value is 0 when idle, or rises from fps_step to past 1 while its flash plays.
     */
    int animate_tick_x          = 0;
    int animate_tick_y          = 0;
    float animate_tick          = 0;
    int animate_cross_x         = 0;
    int animate_cross_y         = 0;
    float animate_cross         = 0;
    int animate_play_x          = 0;
    int animate_play_y          = 0;
    float animate_play          = 0;

    /**
     * Set when a row of three stages completes, so the tick flash is followed by an ability or
     * ring flash.
     */
    boolean do_animate_ability  = false;
    int animate_ability_x       = 0;
    int animate_ability_y       = 0;
    float animate_ability       = 0;
    Bitmap animate_ability_img;

    /**
     * While true, every cell in the current level's row is drawn as a tick.
     */
    boolean animate_level_up    = false;
    int animate_medal_x         = 0;
    int animate_medal_y         = 0;
    float animate_medal         = 0;
    Bitmap animate_medal_img;
    
    /**
     * Shared by both bitmap helpers and reset at the start of each use.
     */
    Matrix matrix                   = new Matrix();
    
    SurfaceHolder surfaceHolder;
    
    public ScorePanel(Context context) {
        super(context);
        constructScorePanel(context);
    }

    public ScorePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        constructScorePanel(context);
    }
    
    public ScorePanel(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
        constructScorePanel(context);
    }
    
    /**
     * Shared by all three constructors: registers the surface callback, sizes the grid, builds the
     * button rectangles, splash and dialogs, then schedules Initialize.
     */
    public void constructScorePanel(Context context) {
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);

        setFocusable(true);
        // SurfaceView skips onDraw by default; without this the panel would never draw.
        setWillNotDraw(false);
        
        //
        // Get the size of the screen
        //
        int _x_size, _y_size;
        // Newer platforms report the size through getSize; older ones use the width and height
        // getters.
        Display display = M.getWindowManager().getDefaultDisplay();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            _x_size = size.x;
            _y_size = size.y;
        } else {
            _x_size = display.getWidth();
            _y_size = display.getHeight();
        }

        // Normalises to landscape sizes so the six-column grid always runs along the longer side.
        if (_x_size > _y_size) {
            X_SIZE = _x_size;
            Y_SIZE = _y_size;
            orientation = LANDSCAPE;
        } else {
            X_SIZE = _y_size;
            Y_SIZE = _x_size;
            orientation = PORTRAIT;
        }

        // Example for 1920 by 1080: X_SCALE = (int)(1920 / 6.6) = 290 and Y_SCALE = (int)(1080 /
        // 4.6) = 234.
        X_SCALE = (int)(X_SIZE / (X_GRID + 0.6f));
        Y_SCALE = (int)(Y_SIZE / (Y_GRID + 0.6f));
        // The smaller scale is kept for both, so square cells fit both ways; in the example both
        // become 234.
        if (X_SCALE > Y_SCALE) { X_SCALE = Y_SCALE; } else { Y_SCALE = X_SCALE; }
        // Gaps split the leftover space in three. Example: X_GAP = (1920 - 1404) / 3 = 172 and
        // Y_GAP = (1080 - 936) / 3 = 48, so 6 cells plus 3 gaps fill the width exactly, and 4
        // cells plus 3 gaps the height.
        X_GAP = (int)((X_SIZE - X_GRID * X_SCALE) / 3.0f);
        Y_GAP = (int)((Y_SIZE - Y_GRID * Y_SCALE) / 3.0f);
        
        // The first four buttons stack in column 0, each row starting at (Y_SCALE + Y_GAP) times
        // the row index, matching where onDraw draws them.
        play_computerButtonRect.left    = 0;
        play_computerButtonRect.right   = X_SCALE;
        play_computerButtonRect.top     = 0;
        play_computerButtonRect.bottom  = Y_SCALE;

        infoButtonRect.left             = 0;
        infoButtonRect.right            = X_SCALE;
        infoButtonRect.top              = Y_SCALE + Y_GAP;
        infoButtonRect.bottom           = Y_SCALE * 2 + Y_GAP;

        settingsButtonRect.left         = 0;
        settingsButtonRect.right        = X_SCALE;
        settingsButtonRect.top          = Y_SCALE * 2 + Y_GAP * 2;
        settingsButtonRect.bottom       = Y_SCALE * 3 + Y_GAP * 2;

        venom2ButtonRect.left           = 0;
        venom2ButtonRect.right          = X_SCALE;
        venom2ButtonRect.top            = Y_SCALE * 3 + Y_GAP * 3;
        venom2ButtonRect.bottom         = Y_SCALE * 4 + Y_GAP * 3;

        // Starts over the first stage column, 2 * X_SCALE + 2 * X_GAP; onDraw moves it afterwards.
        play_onButtonRect.left          = (X_SCALE + X_GAP) * 2;
        play_onButtonRect.right         = (X_SCALE + X_GAP) * 2 + X_SCALE;
        play_onButtonRect.top           = 0;
        play_onButtonRect.bottom        = Y_SCALE;

        // Square splash at the screen's short side, drawn centred in onDraw.
        splashImage                     = getImage(R.drawable.splash, Y_SIZE, Y_SIZE);

        // Vertical black-to-dark-grey gradient across the full height, used as the splash
        // background and paint.
        Shader shader                   = new LinearGradient(0, 0, 0, Y_SIZE,
                Color.BLACK, 0xff272d33, Shader.TileMode.CLAMP);
        shaderPaint.setShader(shader);

        // Built once here and shown from onDraw when the activity raises show_internet_down or
        // show_wrong_version.
        alertDialog         = new AlertDialog.Builder(M);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
        alertDialog.setMessage("Unable to connect to game server. Check your Internet connection.");
        alertDialog.setTitle("Viperbyte");

        alertVersionDialog  = new AlertDialog.Builder(M);
        alertVersionDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
        alertVersionDialog.setMessage("Incorrect game version. Please update Viperbyte.");
        alertVersionDialog.setTitle("Viperbyte");

        // Runs Initialize on this view's handler after 500 ms; until then onDraw shows only the
        // splash.
        handler.postDelayed(runnable, 500);
	}

    /**
     * Decodes a drawable and stretches it to exactly w by h, without keeping the aspect ratio.
     */
    public Bitmap getImage(int id, int w, int h) {
        Bitmap bmp = BitmapFactory.decodeResource(getResources(),id);
        Bitmap img = Bitmap.createScaledBitmap(bmp, w, h, true);
        // Only the scaled copy is kept; at the same size it is the decoded bitmap itself.
        if (img != bmp) { bmp.recycle(); }
        return img;
    }

    /**
     * Loads every button, medal, tick and ability bitmap at cell size. It then copies the stages
     * with no animation and clears the splash. The invalidate triggers the first full draw.
     */
    private void Initialize() {
        infoImage           = getImage(R.drawable.info, X_SCALE, Y_SCALE);
        settingsImage       = getImage(R.drawable.settings, X_SCALE, Y_SCALE);
        multiplayerImage    = getImage(R.drawable.multiplayer, X_SCALE, Y_SCALE);
        play_computerImage  = getImage(R.drawable.play_computer, X_SCALE, Y_SCALE);
        buyImage            = getImage(R.drawable.buy_viperbyte, X_SCALE, Y_SCALE);
        bronzeImage         = getImage(R.drawable.bronze, X_SCALE, Y_SCALE);
        silverImage         = getImage(R.drawable.silver, X_SCALE, Y_SCALE);
        goldImage           = getImage(R.drawable.gold, X_SCALE, Y_SCALE);
        diamondImage        = getImage(R.drawable.diamond, X_SCALE, Y_SCALE);
        diamondRingImage    = getImage(R.drawable.diamond_ring, X_SCALE, Y_SCALE);
        FinalAwardImage     = getImage(R.drawable.diamond_10, X_SCALE, Y_SCALE);
        play_onImage        = getImage(R.drawable.play_on, X_SCALE, Y_SCALE);
        play_onsoloImage = getImage(R.drawable.play_onsolo, X_SCALE, Y_SCALE);
        ringImage           = getImage(R.drawable.ring, X_SCALE, Y_SCALE);
        tickImage        = getImage(R.drawable.tick, X_SCALE, Y_SCALE);
        ticksoloImage = getImage(R.drawable.ticksolo, X_SCALE, Y_SCALE);
        crossImage          = getImage(R.drawable.cross, X_SCALE, Y_SCALE);
        tick_shieldImage    = getImage(R.drawable.tick_shield, X_SCALE, Y_SCALE);
        tick_bombImage      = getImage(R.drawable.tick_bomb, X_SCALE, Y_SCALE);
        tick_exitImage      = getImage(R.drawable.tick_exit, X_SCALE, Y_SCALE);
        tick_sacrificeImage = getImage(R.drawable.tick_sacrifice, X_SCALE, Y_SCALE);
        // Half a cell, so the padlock fits in one quarter of a medal cell.
        padlockImage        = getImage(R.drawable.padlock, (int)(X_SCALE * 0.5), (int)(Y_SCALE * 0.5));

        // Must run before initialized is set, so the first full draw sees matching displayed and
        // target values.
        set_stages();
        show_splash_screen  = false;
        initialized         = true;

        invalidate();
        return;
    }

    /**
     * Copies both the targets and the displayed stage and level from the current mode's career, so
     * the screen jumps to them with no animation.
     */
    public void set_stages() {
        if (M.solo_mode) {
            set_level           = M.solo_player_level;
            set_stage           = M.solo_player_stage;
            stage				= M.solo_player_stage;
            level				= M.solo_player_level;
        }
        else {
            set_level           = M.player_level;
            set_stage           = M.player_stage;
            stage				= M.player_stage;
            level				= M.player_level;
        }
    }

    /**
     * Updates only the targets; the next idle draw then animates the displayed stage and level
     * toward them.
     */
    public void set_new_stages() {
        if (M.solo_mode) {
            set_level           = M.solo_player_level;
            set_stage           = M.solo_player_stage;
        }
        else {
            set_level           = M.player_level;
            set_stage           = M.player_stage;
        }
    }

    /**
     * Left empty; all drawing goes through onDraw and invalidate rather than the holder's canvas.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

	/**
	 * Before Initialize finishes, every touch goes to the default handling. Secondary-pointer down
	 * and up events are handled like the primary ones.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        int x = (int)event.getX();
        int y = (int)event.getY();
        Point touchPoint = new Point(x, y);
        boolean handled = false;
        if (initialized) {
		  // The mask strips the pointer index, so pointer events match their constants.
		  switch (event.getAction() & MotionEvent.ACTION_MASK) {
		  case MotionEvent.ACTION_POINTER_DOWN:
		  case MotionEvent.ACTION_DOWN:
				getinputdown(event, touchPoint);
				handled = true;
				break;

		  case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_POINTER_UP:
				getinputup(touchPoint);
				handled = true;
				break;

		  case MotionEvent.ACTION_MOVE:
				getinputmove(touchPoint);
				handled = true;
				break;

		  default:
				return super.onTouchEvent(event);
		  }
		} else {
            handled = super.onTouchEvent(event);
        }
		return handled;
	}

    /**
     * Recomputes all five pressed flags on each press, so a press outside every button clears
     * them; ignored while an animation plays.
     */
    private void getinputdown(MotionEvent event, Point touchPoint) {
        if (!in_animate) {
            infoDown        = infoButtonRect.contains(touchPoint.x, touchPoint.y);
            play_modeDown   = play_computerButtonRect.contains(touchPoint.x, touchPoint.y);
            settingsDown    = settingsButtonRect.contains(touchPoint.x, touchPoint.y);
            venom2Down      = venom2ButtonRect.contains(touchPoint.x, touchPoint.y);
            playDown        = play_onButtonRect.contains(touchPoint.x, touchPoint.y);
            this.postInvalidate();
        }
    }

    private void getinputmove(Point touchPoint) {
        return;
    }

    /**
     * Turns every held press into a pending action, whatever the release point, and clears the
     * pressed flag. It clicks only if something was pressed.
     */
    private void getinputup(Point touchPoint) {
        boolean had_down    = false;
        if (play_modeDown) {
            had_down        = true;
            play_modeDown   = false;
            do_play_modeDown= true;
        }
        if (infoDown) {
            had_down    = true;
            infoDown    = false;
            do_helpDown = true;
        }
        if (settingsDown) {
            had_down        = true;
            settingsDown    = false;
            do_settingsDown = true;
        }
        if (venom2Down) {
            had_down        = true;
            venom2Down      = false;
            do_purchaseDown = true;
        }
        if (playDown) {
            had_down    = true;
            playDown    = false;
            do_playDown = true;
        }
        if (had_down) {
            playSoundEffect(SoundEffectConstants.CLICK);
        }
        // Requests a redraw so onDraw carries out the pending actions.
        this.postInvalidate();
    }

    /**
     * Draws the bitmap centred on its cell, enlarged by 1 + scale, rotated by the device angle and
     * faded. Example: scale 0.5 draws at 1.5 times size with alpha 127. It leaves that alpha on
     * the given paint.
     */
    void FlashBitmap(Canvas canvas, Bitmap bitmap, float px, float py, float scale, Paint paint) {
        float x = px + bitmap.getWidth() / 2;
        float y = py + bitmap.getHeight() / 2;
        matrix.reset();
        float cx = bitmap.getWidth()/2.0f;
        float cy = bitmap.getHeight()/2.0f;
        matrix.postTranslate(-cx, -cy);
        matrix.postScale(scale + 1, scale + 1);
        matrix.postRotate(M.deviceAngle);
        matrix.postTranslate(x, y);
        // Alpha falls from near 255 at the start of a flash to 0 at its end.
        paint.setAlpha((int)(255.0f * (1.0f - scale)));
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    /**
     * Draws a bitmap whose unrotated top-left is px, py, scaled and rotated about its own centre
     * by M.deviceAngle, using the paint's current alpha.
     */
    protected void myDrawBitmapCentered(Canvas canvas, Bitmap bitmap, float px, float py, float scale, Paint paint) {
        float x = px + bitmap.getWidth() / 2;
        float y = py + bitmap.getHeight() / 2;
        matrix.reset();
        float cx = bitmap.getWidth()/2.0f;
        float cy = bitmap.getHeight()/2.0f;
        matrix.postTranslate(-cx, -cy);
        // Scale 1 skips the scale step; every caller in this file passes 1 except the splash.
        if (scale != 1.0f) {
            matrix.postScale(scale, scale);
        }
        matrix.postRotate(M.deviceAngle);
        matrix.postTranslate(x, y);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Every return path below restores this save.
        canvas.save();

        if (orientation == PORTRAIT) {
        }

        // Each dialog shows once per raised flag. The version message takes priority and clears
        // the connection flag, so at most one dialog opens per draw.
        if (M.show_wrong_version) {
            M.show_wrong_version = false;
            M.show_internet_down = false;
            alertVersionDialog.show();
        }

        if (M.show_internet_down) {
            M.show_internet_down = false;
            alertDialog.show();
        }

        // The splash is already Y_SIZE tall, so the scale works out to 1. The draw repeats every
        // 100 ms until Initialize clears the flag.
        if (show_splash_screen) {
            canvas.drawRect(0, 0, X_SIZE, Y_SIZE, shaderPaint);
            myDrawBitmapCentered(canvas, splashImage, X_SIZE/2 - splashImage.getWidth()/2, Y_SIZE/2 - splashImage.getHeight()/2, (float)Y_SIZE/(float)splashImage.getHeight(), shaderPaint);
            postInvalidateDelayed(100);
            canvas.restore();
            return;
        }
        else if (!initialized) {
            postInvalidateDelayed(100);
            canvas.restore();
            return;
        }

        // Counts only the flash animations; the play fade does not block presses.
        in_animate = animate_tick > 0 || animate_cross > 0 || animate_ability > 0 || animate_medal> 0;

        // draw buttons
        paint.setAlpha(play_modeDown ? 128 : 255);
        myDrawBitmapCentered(canvas, M.solo_mode ? play_computerImage : multiplayerImage, 0, 0, 1, paint);

        paint.setAlpha(infoDown ? 128 : 255);
        myDrawBitmapCentered(canvas, infoImage, 0, Y_SCALE + Y_GAP, 1, paint);

        paint.setAlpha(settingsDown ? 128 : 255);
        myDrawBitmapCentered(canvas, settingsImage, 0, (Y_SCALE + Y_GAP) * 2, 1, paint);

        // The buy button is drawn only when the game is not owned.
        if (!M.own_game) {
            paint.setAlpha(venom2Down ? 128 : 255);
            myDrawBitmapCentered(canvas, buyImage, 0, (Y_SCALE + Y_GAP) * 3, 1, paint);
        }

        // draw awards
        int cnt = 0;
        // cnt is the medal row. Below level 4, bronze takes row 0 and silver, gold and diamond
        // rows 1 to 3. From level 4 up, bronze is dropped, the other three move up, and row 3
        // holds the numbered ring. A medal whose animation is running counts as earned.
        if (level < 4) {
            paint.setAlpha(level > 0 || animate_medal > 0 ? 255 : 80);
            myDrawBitmapCentered(canvas, bronzeImage, X_SCALE + X_GAP, (Y_SCALE + Y_GAP) * cnt, 1, paint);
            cnt++;
        }
        paint.setAlpha(level > 1 || level == 1 && animate_medal > 0 ? 255 : 60);
        myDrawBitmapCentered(canvas, silverImage, X_SCALE + X_GAP, (Y_SCALE + Y_GAP) * cnt, 1, paint);
        cnt++;
        paint.setAlpha(level > 2 || level == 2 && animate_medal > 0 ? 255 : 60);
        myDrawBitmapCentered(canvas, goldImage, X_SCALE + X_GAP, (Y_SCALE + Y_GAP) * cnt, 1, paint);
        if (!M.own_game) {
            // Placed from the cell centre, so the half-size padlock covers the lower-right quarter
            // of the gold or diamond cell.
            myDrawBitmapCentered(canvas, padlockImage, X_SCALE + X_GAP + X_SCALE / 2, (Y_SCALE + Y_GAP) * cnt + Y_SCALE / 2, 1, paint);
        }
        cnt++;

        paint.setAlpha(level > 3 || level == 3 && animate_medal > 0 ? 255 : 60);
        myDrawBitmapCentered(canvas, diamondImage, X_SCALE + X_GAP, (Y_SCALE + Y_GAP) * cnt, 1, paint);
        if (!M.own_game) {
            myDrawBitmapCentered(canvas, padlockImage, X_SCALE + X_GAP + X_SCALE / 2, (Y_SCALE + Y_GAP) * cnt + Y_SCALE / 2, 1, paint);
        }
        cnt++;
        // cnt reaches 3 only when bronze was skipped, that is at level 4 or above.
        if (cnt == 3) {
            boolean bright = false;
            if (level > 4 || level == 4 && animate_medal > 0) {
                bright = true;
            }
            paint.setAlpha(bright ? 255 : 60);
            // Above level 12 a fixed final award replaces the numbered ring.
            if (level > 12) {
                myDrawBitmapCentered(canvas, FinalAwardImage, X_SCALE + X_GAP, (Y_SCALE + Y_GAP) * cnt, 1, paint);
            }
            else {
                myDrawBitmapCentered(canvas, diamondRingImage, X_SCALE + X_GAP, (Y_SCALE + Y_GAP) * cnt, 1, paint);
                canvas.save();
                canvas.rotate(M.deviceAngle, X_SCALE + X_GAP + X_SCALE / 2.0f, (Y_SCALE + Y_GAP) * cnt + Y_SCALE / 2.0f);
                // The ring shows how many rings are earned. Example: level 6 shows 3. While a
                // later ring animates, the number is shown one early, so level 6 mid-animation
                // shows 4, the value after level++.
                int val = level - 3;
                if (animate_medal > 0 && level > 4)
                    val++;
                String str = Integer.toString(val);
                paint.setTextSize(Y_SCALE / 2.0f);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.getTextBounds(str, 0, str.length(), bounds);
                float w = paint.measureText(str, 0, str.length());
                // Draws a translucent dark copy offset down-right by one fifteenth of the text
                // height first, then the light text over it, giving a drop shadow.
                float shadow = bounds.height() / 15.0f;
                paint.setColor(bright ? 0x80000000 : 0x40000000);
                canvas.drawText(str, X_SCALE + X_GAP + (X_SCALE - w) / 2.0f + shadow, (Y_SCALE + Y_GAP) * cnt +
                        (Y_SCALE - bounds.height()) + shadow, paint);
                paint.setColor(bright ? 0xffe1f2ff : 0x40e1f2ff);
                canvas.drawText(str, X_SCALE + X_GAP + (X_SCALE - w) / 2.0f, (Y_SCALE + Y_GAP) * cnt +
                        (Y_SCALE - bounds.height()), paint);
                canvas.restore();
            }
        }

        // draw abilities
        paint.setAlpha((level > 0 || animate_ability > 0 || animate_medal > 0) ? 255 : 60);
        myDrawBitmapCentered(canvas, tick_shieldImage, X_SCALE * 5 + X_GAP * 3, 0, 1, paint);
        paint.setAlpha((level > 1 || level == 1 && (animate_ability > 0 || animate_medal > 0)) ? 255 : 60);
        myDrawBitmapCentered(canvas, tick_bombImage, X_SCALE * 5 + X_GAP * 3, Y_SCALE + Y_GAP, 1, paint);
        paint.setAlpha((level > 2 || level == 2 && (animate_ability > 0 || animate_medal > 0)) ? 255 : 60);
        myDrawBitmapCentered(canvas, tick_exitImage, X_SCALE * 5 + X_GAP * 3, (Y_SCALE + Y_GAP) * 2, 1, paint);
        paint.setAlpha((level > 3 || level == 3 &&  (animate_ability > 0 || animate_medal > 0)) ? 255 : 60);
        myDrawBitmapCentered(canvas, tick_sacrificeImage, X_SCALE * 5 + X_GAP * 3, (Y_SCALE + Y_GAP) * 3, 1, paint);

        // Past level 3 the current level always sits on the bottom row, because the tick grid
        // scrolls.
        int lvl = level;
        if (lvl > 3) lvl = 3;
        // The play button fades in after a flash; at animate_play 0.5 it draws with alpha 127.
        if (!in_animate) {
            paint.setAlpha(playDown ? 128 : 255);
            if (animate_play > 0)
                paint.setAlpha((int) (255.0f * animate_play));
            myDrawBitmapCentered(canvas, M.solo_mode ? play_onsoloImage : play_onImage, (stage + 2) * X_SCALE + X_GAP * 2, (Y_SCALE + Y_GAP) * lvl, 1, paint);
        }
        // Moves the hit area with the button even while it is hidden; presses then are already
        // ignored.
        play_onButtonRect.left = (stage + 2) * X_SCALE + X_GAP * 2;
        play_onButtonRect.right = (stage + 2) * X_SCALE + X_GAP * 2 + X_SCALE;
        play_onButtonRect.top = (Y_SCALE + Y_GAP) * lvl;
        play_onButtonRect.bottom = (Y_SCALE + Y_GAP) * lvl + Y_SCALE;

        // draw score ticks
        paint.setAlpha(255);
        // Rows show levels level-3 to level, with the top row clamped to level 0 below level 3.
        // Example: level 5, stage 1 shows levels 2 to 5. The first three rows are all ticks; the
        // last has a tick in column 0 and rings in columns 1 and 2.
        lvl = level - 3;
        if (lvl < 0) lvl = 0;
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 3; c++) {
                if ((lvl < level || (lvl == level && (c < stage || animate_level_up) ))) {
                    myDrawBitmapCentered(canvas, M.solo_mode ? ticksoloImage : tickImage, (c + 2) * X_SCALE + X_GAP * 2, (Y_SCALE + Y_GAP) * r, 1, paint);
                } else {
                    myDrawBitmapCentered(canvas, ringImage, (c + 2) * X_SCALE + X_GAP * 2, (Y_SCALE + Y_GAP) * r, 1, paint);
                }
            }
            lvl++;
        }

        lvl = level;
        if (lvl > 3) lvl = 3;

        // New steps start only when nothing flashes and the play fade has ended, so stages advance
        // one at a time.
        if (!in_animate && animate_play == 0) {
            // Flashes a tick at the current stage and advances it. Example: level 1, stage 2,
            // target level 2 stage 0 ticks column 2 and wraps stage to 0. This starts the bomb and
            // silver flashes, and level becomes 2 only when the medal finishes.
            if (stage < set_stage || level < set_level) {
                animate_tick_x = (stage + 2) * X_SCALE + X_GAP * 2;
                animate_tick_y = (Y_SCALE + Y_GAP) * lvl;
                animate_tick = fps_step;
                stage++;
                // A full row resets both stage and set_stage to 0 and marks the level-up for the
                // ability and medal chain.
                if (stage == 3) {
                    stage = 0;
                    set_stage = 0;
                    animate_level_up = true;
                    do_animate_ability = true;
                }
                postInvalidateDelayed(500);
                canvas.restore();
                return;
            } else if (stage > set_stage) {
                set_stage = 0;
                animate_cross_x = (stage + 2) * X_SCALE + X_GAP * 2;
                animate_cross_y = (Y_SCALE + Y_GAP) * lvl;
                animate_cross = fps_step;
                postInvalidateDelayed(500);
                canvas.restore();
                return;
            }
        }

        // Runs at most one flash per draw, in priority order tick, ability, medal, cross, then
        // play fade, and redraws every 33 ms while any runs.
        boolean animate_again = true;
        if (animate_tick > 0) {
            // The value equals fps_step only on a flash's first frame, so the sound plays once per
            // flash.
            if (animate_tick == fps_step) {
                M.sound.play(MultiplayerActivity.scorewinSound, 1, 1, 0, 0, 1);
            }
            FlashBitmap(canvas, M.solo_mode ? ticksoloImage : tickImage, animate_tick_x, animate_tick_y, animate_tick, paint);
            animate_tick += fps_step;
            if (animate_tick > 1) {
                animate_tick = 0;
                // After a level-completing tick, levels 0 to 3 flash their new ability and then
                // their medal; from level 4 up the ability is skipped and the ring flashes
                // directly.
                if (do_animate_ability) {
                    do_animate_ability = false;
                    if (level < 4) {
                        animate_ability_x = X_SCALE * 5 + X_GAP * 3;
                        animate_ability_y = (Y_SCALE + Y_GAP) * lvl;
                        if (level == 0)
                            animate_ability_img = tick_shieldImage;
                        else if (level == 1)
                            animate_ability_img = tick_bombImage;
                        else if (level == 2)
                            animate_ability_img = tick_exitImage;
                        else
                            animate_ability_img = tick_sacrificeImage;
                        animate_ability = fps_step;
                    } else {
                        animate_medal_x = X_SCALE + X_GAP;
                        animate_medal_y = (Y_SCALE + Y_GAP) * lvl;
                        animate_medal_img = diamondRingImage;
                        animate_medal = fps_step;
                    }
                    // Half-second pause before the next phase starts.
                    postInvalidateDelayed(500);
                    canvas.restore();
                    return;
                } else {
                    animate_play_x = (stage + 2) * X_SCALE + X_GAP * 2;
                    animate_play_y = (Y_SCALE + Y_GAP) * lvl;
                    animate_play = fps_step;
                }
            }
        }

        else if (animate_ability > 0) {
            // Pitch 1.1 marks the ability sound apart from the tick sound.
            if (animate_ability == fps_step) {
                M.sound.play(MultiplayerActivity.scorewinSound, 1, 1, 0, 0, 1.1f);
            }
            FlashBitmap(canvas, animate_ability_img, animate_ability_x, animate_ability_y, animate_ability, paint);
            animate_ability += fps_step;
            if (animate_ability > 1) {
                animate_ability = 0;
                animate_medal_x = X_SCALE + X_GAP;
                animate_medal_y = (Y_SCALE + Y_GAP) * lvl;
                // Medal by level: 0 bronze, 1 silver, 2 gold, anything higher diamond.
                if (level == 0)
                    animate_medal_img = bronzeImage;
                else if (level == 1)
                    animate_medal_img = silverImage;
                else if (level == 2)
                    animate_medal_img = goldImage;
                else
                    animate_medal_img = diamondImage;
                animate_medal = fps_step;
                postInvalidateDelayed(500);
                canvas.restore();
                return;
            }
        }

        else if (animate_medal > 0) {
            // Pitch 1.2 for the medal sound.
            if (animate_medal == fps_step) {
                M.sound.play(MultiplayerActivity.scorewinSound, 1, 1, 0, 0, 1.2f);
            }
            FlashBitmap(canvas, animate_medal_img, animate_medal_x, animate_medal_y, animate_medal, paint);
            animate_medal += fps_step;
            // The medal flash is where level actually increases, which also ends the full-row tick
            // display.
            if (animate_medal > 1) {
                level++;
                animate_level_up = false;
                animate_medal = 0;
                animate_play_x = (stage + 2) * X_SCALE + X_GAP * 2;
                animate_play_y = (Y_SCALE + Y_GAP) * lvl;
                animate_play = fps_step;
            }
        }

        else if (animate_cross > 0) {
            // Plays the losing sound once, on the first frame of each cross.
            if (animate_cross == fps_step) {
                M.sound.play(MultiplayerActivity.scoreloseSound, 1, 1, 0, 0, 1);
            }
            FlashBitmap(canvas, crossImage, animate_cross_x, animate_cross_y, animate_cross, paint);
            animate_cross += fps_step;
            if (animate_cross > 1) {
                animate_cross = 0;
                // Chains another cross one column to the left until stage reaches set_stage, then
                // starts the play fade.
                if (stage > set_stage) {
                    stage--;
                    animate_cross_x = (stage + 2) * X_SCALE + X_GAP * 2;
                    animate_cross_y = (Y_SCALE + Y_GAP) * lvl;
                    animate_cross = fps_step;
                } else {
                    animate_play_x = (stage + 2) * X_SCALE + X_GAP * 2;
                    animate_play_y = (Y_SCALE + Y_GAP) * lvl;
                    animate_play = fps_step;
                }
            }
        }

        else if (animate_play > 0) {
            // Rises by two steps per frame, so the fade takes about half as long as a flash.
            animate_play += fps_step * 2;
            if (animate_play > 1) {
                animate_play = 0;
            }
        }
        else
            animate_again = false;

        // Keeps redrawing at about 30 frames a second while any animation runs.
        if (animate_again) {
            postInvalidateDelayed(33);
        }

        // Switches between solo and multiplayer careers. Both displayed and target stages reload
        // with no animation, and the mode is saved as 1 or 0 under solo_mode in the default
        // preferences.
        if (do_play_modeDown) {
            do_play_modeDown = false;
            M.solo_mode = !M.solo_mode;
            set_stages();
            SharedPreferences pref          = PreferenceManager.getDefaultSharedPreferences(M.getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("solo_mode", M.solo_mode ? 1 : 0);
            editor.apply();
            invalidate();
        }

        // Opens help on a press, or once automatically when M.first_time is 1; clearing show_info
        // stops the automatic open from repeating.
        if (do_helpDown || M.first_time == 1 && show_info) {
            do_helpDown = false;
            show_info = false;
            M.runOnUiThread(new Runnable() {
                public void run() {
                    Intent help_intent = new Intent(M, InfoActivity.class);
                    M.startActivity(help_intent);
                }
            });
        }
        
        // Clears return_to_game_screen before switching to the main screen on the UI thread.
        if (do_settingsDown) {
        	do_settingsDown = false;
			M.return_to_game_screen = false;
			M.runOnUiThread(new Runnable() {
				public void run() {
					M.switchToMainScreen();
				}
			});
        }
        
        // Shows the purchase dialog on the buy button, or on play at level 2 when the game is not
        // owned. Clearing do_playDown here stops the block below from starting a game.
        if (do_purchaseDown || do_playDown && !M.own_game && level == 2) {
            do_purchaseDown = false;
            do_playDown     = false;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(M);
            alertDialog.setPositiveButton("Buy Now", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    M.StartPurchase("viperbyte_license");
                }
            });
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { }
            });
            alertDialog.setMessage("Thank you for your interest in Viperbyte.  Please purchase Viperbyte to continue your career.");
            alertDialog.setTitle("Unlock Viperbyte");
            alertDialog.show();
        }

        // Solo mode starts a game at once. Multiplayer sends want_to_play with the user id and the
        // displayed level, then sets return_to_game_screen and starts a quick game.
        if (do_playDown) {
            do_playDown = false;
            M.runOnUiThread(new Runnable() {
                public void run() {
                    if (M.solo_mode) {
                        M.startGame("anyone");
                    } else {
                        // level is read when the runnable runs on the UI thread, not when play was
                        // pressed.
                        notify_quickgame.SendMessage("{\"msg\":\"want_to_play\",\"player_id\":\"" + M.getUserID() + "\",\"level\":" + level + ",\"test\":0}");
                        M.return_to_game_screen = true;
                        M.startQuickGame();
                    }
                }
            });
        }

        // Eases the shared device angle toward the target by 5 degrees per draw, redrawing until
        // they match.
        if (M.deviceAngle != M.targetAngle) {
            // A gap under 180 degrees is closed directly; otherwise the angle turns the other way
            // and wraps at plus or minus 180.
            if (Math.abs(M.deviceAngle - M.targetAngle) < 180) {
                if (M.deviceAngle < M.targetAngle) {
                    M.deviceAngle += 5;
                }
                else {
                    M.deviceAngle -= 5;
                }
            } else {
                // Example: 170 toward -170 steps to 175, then 180, then 185 wraps to -175, then
                // -170.
                if (M.deviceAngle > M.targetAngle) {
                    M.deviceAngle += 5;
                    if (M.deviceAngle > 180) {
                        M.deviceAngle = -175;
                    }
                } else {
                    M.deviceAngle -= 5;
                    if (M.deviceAngle < -180) {
                        M.deviceAngle = 175;
                    }
                }
            }
            invalidate();
        }

        canvas.restore();
    }
}
