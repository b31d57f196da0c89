package au.com.rendador.viperbyte;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * The help screen. Once it has opened, the score screen no longer opens it by itself.
 */
public class InfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        MultiplayerActivity.activity.first_time = 0;
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("first_time", 0).apply();
    }
}
