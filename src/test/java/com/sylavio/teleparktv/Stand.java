package com.sylavio.teleparktv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.sylavio.teleparktv.classes.Storage;

import java.util.concurrent.Callable;

import middleware.StubMiddleware;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Test helpers: the stand-in middleware, waiting on the main looper, and signing in as a user does. */
public class Stand {

	/** Starts the stand-in middleware once and points the teleparktv.server setting at it. */
	public static synchronized String server() throws Exception {
		if (System.getProperty("teleparktv.server") == null)
			System.setProperty("teleparktv.server", StubMiddleware.start(0));
		return System.getProperty("teleparktv.server");
	}

	/** Runs the main looper until the condition holds (background work posts its results there). */
	public static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}

	/** Lets queued frames, animations and short delays run. */
	public static void settle(long millis) throws Exception {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/** Runs Launcher for the given user as LoginController hands over, and returns the intent it starts. */
	public static Intent launch(String login, String passwd) throws Exception {
		Storage.getInstance().server = server();
		Storage.getInstance().login = login;
		Storage.getInstance().passwd = passwd;
		final Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return launcher.isFinishing();
			}
		});
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Tells a player screen that Robolectric's media player has prepared the stream its VideoView was given. */
	public static void prepare(VideoView video) throws Exception {
		String uri = shadowOf(video).getVideoURIString();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(uri);
		shadowOf(video).getOnPreparedListener().onPrepared(player);
	}

	/** Waits until the player is given a stream matching the pattern (streams are resolved in the background). */
	public static void plays(final VideoView video, final String pattern) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				String uri = shadowOf(video).getVideoURIString();
				return uri != null && uri.matches(pattern);
			}
		});
	}

	/** The colour a row's background is set to, or 0 when it is no plain colour. */
	public static int background(View row) {
		return row.getBackground() instanceof ColorDrawable ? ((ColorDrawable) row.getBackground()).getColor() : 0;
	}

	/** The text of a TextView inside a row. */
	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Opens an activity with the given intent, as the platform does. */
	public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup();
	}
}
