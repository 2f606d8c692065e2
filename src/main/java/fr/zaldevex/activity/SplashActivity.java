package fr.zaldevex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.parse.ParseUser;

import fr.zaldevex.ZaldevexApp;
import fr.zaldevex.R;

/**
 * Launch screen. After SPLASH_DISPLAY_LENGTH ms it opens the tutorial carousel when ZaldevexApp
 * asks for it, otherwise MainActivity.
 */
public class SplashActivity extends Activity {
	private static final String TAG = "ActSplash";

	// This splash screen appears at application launch. It disappears after 1s

	/** Duration of wait **/
	private final static long SPLASH_DISPLAY_LENGTH = 1000;

	/**
	 * Set from the cached Parse user's authentication state before navigating. Nothing in this
	 * class reads it.
	 */
	public boolean loggedIn = true;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.splashscreen);

		/* New Handler to start the next activity
		 * and close this Splash-Screen after the wait.*/
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				// Get current user
				ParseUser u = ParseUser.getCurrentUser();

				// Check if the user is already logged in
				if (u != null	&& u.isAuthenticated()) {
					loggedIn = true;
				} else {
					loggedIn = false;
				}

				if (ZaldevexApp.getbPlayTuto()){
					Intent mainIntent = new Intent(
							SplashActivity.this, CarouselActivity.class);
					SplashActivity.this.startActivity(mainIntent);
					SplashActivity.this.finish();
				} else {
					Intent MainScreenOpenIntent = new Intent(SplashActivity.this,MainActivity.class);
					// CLEAR_TASK with NEW_TASK drops this splash from the back stack, so Back from
					// the main screen leaves the app.
					MainScreenOpenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					SplashActivity.this.startActivity(MainScreenOpenIntent);
				}
			}
		}, SPLASH_DISPLAY_LENGTH);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
