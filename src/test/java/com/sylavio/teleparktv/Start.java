/*
 * Runs the app end to end as one Robolectric test. It calls Stand.server(), builds the launcher
 * from the package's launch intent and fills the login fields from the login and password
 * properties, with demo when a property is absent. It then taps sign in and follows each activity
 * started in turn, printing its name. Main reports its player's stream, and any other final screen
 * reports wrong credentials when its alert view is shown.
 */
package com.sylavio.teleparktv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.VideoView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a user does, under Robolectric against the stand-in middleware: opens the
 * launcher activity, signs in with -Dlogin and -Dpassword and prints each screen it reaches.
 * Run it with: mvn -B -q test -Dtest=Start -Dlogin=demo -Dpassword=demo
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Stand.server();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = show(intent);
		((EditText) screen.findViewById(R.id.login)).setText(System.getProperty("login", "demo"));
		((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("password", "demo"));
		screen.findViewById(R.id.signIn).performClick();
		// Robolectric only queues activities that are started. The test takes the next one from
		// that queue, and the third screen is taken only after this one is finishing.
		screen = show(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		final Activity launcher = screen;
		Stand.until(new Callable<Boolean>() {
			public Boolean call() {
				return launcher.isFinishing();
			}
		});
		screen = show(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		if (screen instanceof Main) {
			VideoView video = (VideoView) screen.findViewById(R.id.MainVideoView);
			Stand.plays(video, ".+");
			System.out.println("Player stream: " + shadowOf(video).getVideoURIString());
		}
		else if (screen.findViewById(R.id.MainAlertDialog).isShown())
			System.out.println("Alert shown: wrong login or password");
	}

	private static Activity show(Intent intent) throws Exception {
		// The class is loaded by name from the intent's component, so any activity type can be
		// built and taken through its lifecycle by setup().
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("Screen: " + type.getSimpleName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
