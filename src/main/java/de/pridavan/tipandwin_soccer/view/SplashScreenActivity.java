package de.pridavan.tipandwin_soccer.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;

public class SplashScreenActivity extends Activity
{
    // The pending start of the main menu, removed when the splash screen closes before it runs
    private Handler h = null;
    private Runnable r = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d("TipAndWin", "onCreate() SplashScreenActivity entered...");

        // Show SplashScreen
        setContentView(R.layout.splashscreen_activity);

        // Check if it's a tablet device (only the tablet layout contains this view)
        FrameLayout fl_isTablet = (FrameLayout) findViewById(R.id.fl_is_tablet_splash);

        if(fl_isTablet != null)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Open the main menu after the SplashScreen has been shown for a short delay
        r = new Runnable() {
            public void run()   {
                // Start normal start process
                Intent startMainMenu = new Intent(getApplicationContext(), MainMenuActivity.class);
                startActivity(startMainMenu);

                finish();
            }
        };

        h = new Handler();
        h.postDelayed(r, 1500);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Back during the delay closes the app: the main menu must not open afterwards
        h.removeCallbacks(r);
    }
}
