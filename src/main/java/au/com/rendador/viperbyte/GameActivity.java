package au.com.rendador.viperbyte;

import android.app.Activity;
import android.os.Bundle;

import billing.BillingHelper;
import playgames.PlayGames;

/**
 * Shows one game: the panel, with the music players of the launcher running under it. Pausing
 * holds the game (an online player away too long forfeits); back is the player's abort.
 */
public class GameActivity extends Activity {

    MultiplayerActivity M = MultiplayerActivity.activity;
    MainGamePanel game;
    BillingHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = M.mHelper;
        game = new MainGamePanel(this);
        game.G = this;
        setContentView(game);
        if (M.OpponentID != "anyone") {
            PlayGames.join(PlayGames.roomOf(M.getUserID(), M.OpponentID), M.getUserID(), game::onRealTimeMessageReceived);
        }
        M.MediaPlayer1.start();
        M.MediaPlayer2.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        game.game_paused_time = System.currentTimeMillis();
        game.game_paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        game.game_paused = false;
    }

    @Override
    public void onBackPressed() {
        game.user_abort = true;
        game.Close();
    }

    /** Called from the network threads too: the game loop ends, the music stops, the score screen shows. */
    void GoToMainScreen() {
        runOnUiThread(() -> {
            game.die = true;
            M.MediaPlayer1.pause();
            M.MediaPlayer2.pause();
            finish();
        });
    }

    /** After a paid answer the game asks the server for the venom it now has. */
    void StartPurchase(String sku) {
        mHelper.launchPurchaseFlow(sku, (item, paid) -> {
            M.doing_game_purchase = false;
            if (paid) {
                game.do_check_venom = true;
            }
        });
    }
}
