/*
 * Works out a square grid cell from the screen size, then loads every bitmap scaled to that cell,
 * fills two sound pools and two silent looping music players, reads the saved progress from the
 * default shared preferences and sets up the Play Games and billing wrappers. The ScorePanel is
 * made last and shown. While the activity is resumed the accelerometer feeds targetAngle and
 * redraws the score screen. startGame records the opponent and opens GameActivity; when that
 * closes, onResume shows the score screen again with the new target stages. Other classes reach
 * all of this through the static activity field, so onCreate must run before any of them is built.
 */
package au.com.rendador.viperbyte;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import billing.BillingHelper;
import playgames.PlayGames;

/**
 * The launcher: loads the art and sounds that the panels draw and play, keeps the saved progress,
 * shows the score screen (ScorePanel) or the main screen, starts games, and holds the device angle
 * that both panels turn their drawings by. It also wraps the Play Games and billing services.
 */
public class MultiplayerActivity extends Activity implements SensorEventListener {

    /**
     * Set first thing in onCreate; GameActivity, InfoActivity and spider_obj read sizes, sounds
     * and progress through it.
     */
    public static MultiplayerActivity activity;

    // grid: X_GRID columns, one score row above Y_GRID board rows, the bottom bar below Y_SIZE
    int X_GRID = 20;
    /**
     * Derived once in onCreate from the display; every bitmap size and board position depends on
     * them.
     */
    int Y_GRID;
    int X_SCALE;
    int Y_SCALE;
    int X_SIZE;
    int Y_SIZE;
    int FULL_Y_SIZE;

    /**
     * targetAngle is written only by onSensorChanged, and only as 0, 180, 90 or -90; deviceAngle
     * is not changed in this class.
     */
    float deviceAngle = 0;
    float targetAngle = 0;
    SensorManager mSensorManager;
    Sensor mAccelerometer;

    /**
     * In the two-level arrays the first index is 0 for the local drawables and 1 for the remote
     * ones.
     */
    Bitmap[] orbimg;
    Bitmap[][] smallheadimg;
    Bitmap[][] headimg;
    Bitmap[][] bodyimg;
    Bitmap[] eyesimg;
    Bitmap[] bighead;
    Bitmap butterflyimg;
    Bitmap[] shieldimg, shieldresponseimg, bombimg, bombresponseimg;
    Bitmap[] exitimg, exitresponseimg, sacrificeimg, sacrificeresponseimg;
    Bitmap padlockimg, link1img, link2img, link3img, forfeitimg, rushwinimg, rushloseimg, changeimg, chargeimg;

    /**
     * Two pools: sounds in sound2 take none of the 8 streams of sound, and sound2 plays at most 4
     * at once.
     */
    SoundPool sound;
    SoundPool sound2;
    /**
     * LOADED_SOUNDS counts load requests (35 in LoadSounds) and sounds_loaded counts successful
     * completions; they match only once every load has finished well.
     */
    int sounds_loaded = 0;
    int LOADED_SOUNDS = 0;
    /**
     * Sound IDs belong to the pool that loaded them, so these play through sound and the IDs below
     * popSound through sound2.
     */
    static int scorewinSound, scoreloseSound;
    int bombonSound, bombpickupSound, buttonSound, countdownSound, eatenSound, explodeSound, explode2Sound,
            getvenomSound, hissSound, hitSound, hitfailSound, humSound, humendSound, iceonSound, iceslideSound,
            introSound, loseSound, noSound, orbbadSound, orbgoodSound, orbinSound, plusSound, shieldonSound,
            shrinkSound, touchSound, venomSound, win1Sound, win2Sound;
    int popSound, yeepSound, splat1Sound, splat2Sound, splat3Sound;

    MediaPlayer MediaPlayer1;
    MediaPlayer MediaPlayer2;
    int maxMediaVolume = 100;

    // saved progress
    int player_venom, player_level, player_stage, player_win_total, player_lose_total, player_games_played;
    /**
     * Only the first total_count entries are saved and read back, so total_count must stay between
     * 0 and 100, the arrays' length.
     */
    int total_count;
    int[] total_players = new int[100];
    int[] active_total_players = new int[100];
    int solo_player_games_played, solo_player_level, solo_player_stage, solo_venom_consumed;
    /**
     * solo_mode reads as true when nothing is saved; first_time starts at 1 until InfoActivity
     * writes 0.
     */
    boolean solo_mode;
    int first_time;

    ScorePanel scoreView;
    boolean return_to_game_screen = true;
    boolean show_wrong_version = false;
    boolean show_internet_down = false;

    /**
     * "anyone" stands for a quick game; GameActivity joins a named room only when the opponent is
     * not that value.
     */
    String OpponentID = "anyone";

    PlayGames games;
    BillingHelper mHelper;
    boolean own_game = false;
    /**
     * Cleared by the purchase callback whatever the outcome.
     */
    boolean doing_game_purchase = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any view or object that reads MultiplayerActivity.activity.
        activity = this;

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Taking min and max of the two sides gives the same grid whether the display reports
        // itself as portrait or landscape.
        FULL_Y_SIZE = Math.min(size.x, size.y);
        X_SCALE = Math.max(size.x, size.y) / X_GRID;
        Y_SCALE = X_SCALE;
        // the bottom bar below the board needs a third of a row
        Y_GRID = (FULL_Y_SIZE - Y_SCALE / 3) / Y_SCALE - 1;
        // Example for 800 by 480 pixels: X_SCALE 40, Y_GRID (480 - 13) / 40 - 1 = 10, X_SIZE 800,
        // Y_SIZE 11 * 40 = 440, leaving 40 pixels for the bottom bar.
        X_SIZE = X_GRID * X_SCALE;
        Y_SIZE = (Y_GRID + 1) * Y_SCALE;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        player_venom = pref.getInt("player_venom", 0);
        player_level = pref.getInt("player_level", 0);
        player_stage = pref.getInt("player_stage", 0);
        player_win_total = pref.getInt("player_win_total", 0);
        player_lose_total = pref.getInt("player_lose_total", 0);
        player_games_played = pref.getInt("player_games_played", 0);
        total_count = pref.getInt("total_count", 0);
        // Per-player totals are stored one key per index, e.g. "total_players3".
        for (int i = 0; i < total_count; i++) {
            total_players[i] = pref.getInt("total_players" + i, 0);
            active_total_players[i] = pref.getInt("active_total_players" + i, 0);
        }
        solo_player_games_played = pref.getInt("solo_player_games_played", 0);
        solo_player_level = pref.getInt("solo_player_level", 0);
        solo_player_stage = pref.getInt("solo_player_stage", 0);
        solo_venom_consumed = pref.getInt("solo_venom_consumed", 0);
        solo_mode = pref.getInt("solo_mode", 1) == 1;
        first_time = pref.getInt("first_time", 1);

        games = new PlayGames(this);
        mHelper = new BillingHelper();
        // Ownership is asked once here; after that only StartPurchase changes own_game.
        own_game = mHelper.isOwned("viperbyte_license");

        // Listening starts in onResume, not here.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Must follow the grid sums, since img scales by X_SCALE and Y_SCALE.
        LoadImages();
        LoadSounds();

        // Built after the art and sounds are loaded and the progress is read.
        scoreView = new ScorePanel(this);
        setContentView(scoreView);
    }

    /**
     * Scales a drawable to w by h cells, at least one pixel each way; with a 40-pixel cell, 1.3
     * cells gives 52 pixels and 0.6 gives 24.
     */
    Bitmap img(int id, float w, float h) {
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), id);
        return Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (w * X_SCALE)), Math.max(1, (int) (h * Y_SCALE)), true);
    }

    /**
     * Keeps the order of ids, so indexes into the result follow the argument list.
     */
    Bitmap[] imgs(float w, float h, int... ids) {
        Bitmap[] a = new Bitmap[ids.length];
        for (int i = 0; i < ids.length; i++) {
            a[i] = img(ids[i], w, h);
        }
        return a;
    }

    /** Each bitmap is scaled to the cells it covers: a snake part 1.3 cells, a button 2 by 1.5. */
    void LoadImages() {
        orbimg = imgs(1, 1, R.drawable.orb_blue, R.drawable.orb_green, R.drawable.orb_brown, R.drawable.butterfly,
                R.drawable.orb_bomb, R.drawable.orb_sacrifice, R.drawable.orb_shield, R.drawable.orb_bomb_ability,
                R.drawable.orb_exit, R.drawable.orb_grenade);
        // Shares the bitmap at index 3 of orbimg rather than loading the drawable twice.
        butterflyimg = orbimg[3];
        headimg = new Bitmap[][]{
                imgs(1.3f, 1.3f, R.drawable.head_local_blue, R.drawable.head_local_green, R.drawable.head_local_brown,
                        R.drawable.head_local_charge, R.drawable.head_local_shield, R.drawable.head_local_exit),
                imgs(1.3f, 1.3f, R.drawable.head_remote_blue, R.drawable.head_remote_green, R.drawable.head_remote_brown,
                        R.drawable.head_remote_charge, R.drawable.head_remote_shield, R.drawable.head_remote_exit)};
        bodyimg = new Bitmap[][]{
                imgs(1.3f, 1.3f, R.drawable.body_local_blue, R.drawable.body_local_green, R.drawable.body_local_brown,
                        R.drawable.body_local_charge, R.drawable.body_local_shield, R.drawable.body_local_exit),
                imgs(1.3f, 1.3f, R.drawable.body_remote_blue, R.drawable.body_remote_green, R.drawable.body_remote_brown,
                        R.drawable.body_remote_charge, R.drawable.body_remote_shield, R.drawable.body_remote_exit)};
        eyesimg = imgs(1.3f, 1.3f, R.drawable.eyes_local, R.drawable.eyes_remote);
        smallheadimg = new Bitmap[][]{
                imgs(0.75f, 0.75f, R.drawable.smallhead_local, R.drawable.smallhead_local_behind),
                imgs(0.75f, 0.75f, R.drawable.smallhead_remote, R.drawable.smallhead_remote_behind)};
        bighead = imgs(4, 4, R.drawable.bighead_local, R.drawable.bighead_remote);
        shieldimg = imgs(2, 1.5f, R.drawable.shield_0, R.drawable.shield_1, R.drawable.shield_2);
        shieldresponseimg = imgs(2, 1.5f, R.drawable.shield_response_0, R.drawable.shield_response_1, R.drawable.shield_response_2);
        bombimg = imgs(2, 1.5f, R.drawable.bomb_0, R.drawable.bomb_1);
        bombresponseimg = imgs(2, 1.5f, R.drawable.bomb_response_0, R.drawable.bomb_response_1);
        exitimg = imgs(2, 1.5f, R.drawable.exit_0, R.drawable.exit_1, R.drawable.exit_2);
        exitresponseimg = imgs(2, 1.5f, R.drawable.exit_response_0, R.drawable.exit_response_1, R.drawable.exit_response_2);
        sacrificeimg = imgs(2, 1.5f, R.drawable.sacrifice_0, R.drawable.sacrifice_1);
        sacrificeresponseimg = imgs(2, 1.5f, R.drawable.sacrifice_response_0, R.drawable.sacrifice_response_1);
        padlockimg = img(R.drawable.padlock, 0.6f, 0.6f);
        link1img = img(R.drawable.link1, 3, 1);
        link2img = img(R.drawable.link2, 3, 1);
        link3img = img(R.drawable.link3, 3, 1);
        forfeitimg = img(R.drawable.forfeit, 4, 2);
        rushwinimg = img(R.drawable.rushwin, 4, 2);
        rushloseimg = img(R.drawable.rushlose, 4, 2);
        changeimg = img(R.drawable.change, 1.3f, 1.3f);
        chargeimg = img(R.drawable.charge, 1.3f, 1.3f);
    }

    /**
     * Every load goes through here so that LOADED_SOUNDS counts it; priority 1 for all.
     */
    int load(SoundPool pool, int id) {
        LOADED_SOUNDS++;
        return pool.load(this, id, 1);
    }

    /** sounds_loaded counts the loads of both pools that completed well. */
    void LoadSounds() {
        sound = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        sound2 = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        // Status 0 means the sample loaded; other statuses are not counted.
        SoundPool.OnLoadCompleteListener done = (pool, id, status) -> {
            if (status == 0) {
                sounds_loaded++;
            }
        };
        sound.setOnLoadCompleteListener(done);
        sound2.setOnLoadCompleteListener(done);
        scorewinSound = load(sound, R.raw.scorewin);
        scoreloseSound = load(sound, R.raw.scorelose);
        bombonSound = load(sound, R.raw.bombon);
        bombpickupSound = load(sound, R.raw.bombpickup);
        buttonSound = load(sound, R.raw.button);
        countdownSound = load(sound, R.raw.countdown);
        eatenSound = load(sound, R.raw.eaten);
        explodeSound = load(sound, R.raw.explode);
        explode2Sound = load(sound, R.raw.explode2);
        getvenomSound = load(sound, R.raw.getvenom);
        hissSound = load(sound, R.raw.hiss);
        hitSound = load(sound, R.raw.hit);
        hitfailSound = load(sound, R.raw.hitfail);
        humSound = load(sound, R.raw.hum);
        humendSound = load(sound, R.raw.humend);
        iceonSound = load(sound, R.raw.iceon);
        iceslideSound = load(sound, R.raw.iceslide);
        introSound = load(sound, R.raw.intro);
        loseSound = load(sound, R.raw.lose);
        noSound = load(sound, R.raw.no);
        orbbadSound = load(sound, R.raw.orbbad);
        orbgoodSound = load(sound, R.raw.orbgood);
        orbinSound = load(sound, R.raw.orbin);
        plusSound = load(sound, R.raw.plus);
        shieldonSound = load(sound, R.raw.shieldon);
        shrinkSound = load(sound, R.raw.shrink);
        touchSound = load(sound, R.raw.touch);
        venomSound = load(sound, R.raw.venom);
        win1Sound = load(sound, R.raw.win1);
        win2Sound = load(sound, R.raw.win2);
        popSound = load(sound2, R.raw.pop);
        yeepSound = load(sound2, R.raw.yeep);
        splat1Sound = load(sound2, R.raw.splat1);
        splat2Sound = load(sound2, R.raw.splat2);
        splat3Sound = load(sound2, R.raw.splat3);

        // Both tracks loop at volume 0; GameActivity starts them and pauses them when the game
        // ends.
        MediaPlayer1 = MediaPlayer.create(this, R.raw.music1);
        MediaPlayer2 = MediaPlayer.create(this, R.raw.music2);
        MediaPlayer1.setLooping(true);
        MediaPlayer2.setLooping(true);
        SetMediaVolume(MediaPlayer1, 0);
        SetMediaVolume(MediaPlayer2, 0);
    }

    /** volume runs from 0 to maxMediaVolume. */
    void SetMediaVolume(MediaPlayer player, int volume) {
        // The cast keeps the division fractional: 50 of 100 gives 0.5 on both channels.
        float v = (float) volume / maxMediaVolume;
        player.setVolume(v, v);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and dropped in onPause, so sensor events stop when another
        // activity covers this one.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        // Also runs on first start, after onCreate, and each time GameActivity finishes.
        if (return_to_game_screen) {
            showScoreScreen();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    void showScoreScreen() {
        // Calls setContentView only when the panel is not already attached, as after
        // switchToMainScreen removed it.
        if (scoreView.getParent() == null) {
            setContentView(scoreView);
        }
        // Sets the saved progress as the target; the panel then animates from what it shows toward
        // it.
        scoreView.set_new_stages();
        scoreView.invalidate();
    }

    /** The main screen: its one button takes the player back to the score screen. */
    void switchToMainScreen() {
        ((ViewGroup) scoreView.getParent()).removeView(scoreView);
        setContentView(R.layout.main);
        // The back button reattaches the same ScorePanel, keeping its animation state.
        findViewById(R.id.back_button).setOnClickListener((View v) -> {
            return_to_game_screen = true;
            setContentView(scoreView);
        });
    }

    void startGame(String opponent) {
        OpponentID = opponent;
        // Makes the score screen show again in onResume once the game finishes.
        return_to_game_screen = true;
        startActivity(new Intent(this, GameActivity.class));
    }

    /** A game against anyone the game server pairs this player with. */
    void startQuickGame() {
        startGame("anyone");
    }

    /** The device held landscape gives 0, upside down 180, on its sides 90 and -90. */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Gravity shows on the axis held closest to vertical: values (9.8, 0.3) give 0, (-9.7, 1)
        // give 180, (0.2, -9.7) give 90.
        float x = event.values[0];
        float y = event.values[1];
        if (Math.abs(x) > Math.abs(y)) {
            targetAngle = x > 0 ? 0 : 180;
        } else {
            targetAngle = y > 0 ? -90 : 90;
        }
        // Only the score screen is redrawn here.
        scoreView.invalidate();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    String getUserID() {
        return games.getPlayerId();
    }

    /** A real-time message to the named opponent's room; false when it did not go. */
    boolean broadcastData(String message) {
        // The room name comes from both player IDs, the same call GameActivity uses to join.
        return PlayGames.sendToRoom(PlayGames.roomOf(getUserID(), OpponentID), getUserID(), message);
    }

    /** The medals that the level of the mode being played has reached. */
    void UnlockAchievement() {
        // Medals are granted in order up to the level: level 2 gives bronze and silver, level 4 or
        // more all four.
        int level = solo_mode ? solo_player_level : player_level;
        String[] medals = {"bronze", "silver", "gold", "diamond"};
        for (int i = 0; i < medals.length && i < level; i++) {
            games.unlockAchievement(medals[i]);
        }
    }

    /** The player's standing: three stages to a level. */
    void SetLeaderBoardScore() {
        // Level 2 stage 1 submits 2 * 3 + 1 = 7; the long multiply keeps the sum from overflowing
        // int.
        games.submitScore("career", player_level * 3L + player_stage);
    }

    void StartPurchase(String sku) {
        // Only a paid license SKU sets own_game; any other SKU just clears the purchase flag.
        mHelper.launchPurchaseFlow(sku, (item, paid) -> {
            doing_game_purchase = false;
            if (paid && item.equals("viperbyte_license")) {
                own_game = true;
            }
        });
    }
}
