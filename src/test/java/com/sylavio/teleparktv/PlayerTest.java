/*
 * Robolectric tests for Main, the player screen that Launcher opens. Before each test,
 * Stand.launch signs in as demo, reloads the channels into Storage and returns the intent for
 * Main, which each test opens. The saved channel index and favourites carry over between activity
 * instances: the index is read from the TelePark preferences on start, and both are written by the
 * time an instance has paused and stopped. Streams are resolved in the background, so the checks
 * wait with Stand.plays and Stand.settle.
 */
package com.sylavio.teleparktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.VideoView;

import com.sylavio.teleparktv.classes.Channel;
import com.sylavio.teleparktv.classes.Storage;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private Intent main;

	/**
	 * A fresh launch per test replaces Storage.channels, so a test that edits or clears the list
	 * does not affect the next one.
	 */
	@Before
	public void signIn() throws Exception {
		main = Stand.launch("demo", "demo");
	}

	@Test
	public void playsTheSavedChannelAndBuffersUntilPrepared() throws Exception {
		// Index 1 is the second channel in id order, whose stream is /live/12.
		RuntimeEnvironment.getApplication().getSharedPreferences("TelePark", 0).edit().putInt("currentChannel", 1).commit();
		Main activity = Stand.open(Main.class, main).get();
		VideoView video = (VideoView) activity.findViewById(R.id.MainVideoView);
		Stand.plays(video, ".*/live/12/hls/1/playlist.m3u8");
		View buffering = activity.findViewById(R.id.MainBufferingDialog);
		// Buffering shows from the moment a stream is set until prepare fires the prepared
		// listener.
		assertEquals(View.VISIBLE, buffering.getVisibility());
		Stand.prepare(video);
		assertEquals(View.GONE, buffering.getVisibility());

		// a playback error buffers and opens the stream again
		shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(View.VISIBLE, buffering.getVisibility());
		assertEquals(ShadowVideoView.RESUME, shadowOf(video).getPrevVideoState());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		// a stream link that answers itself, with no redirect, is played as it is
		Storage.getInstance().channels.get(1).url = Stand.server() + "/logo/12.png?token=old";
		video = (VideoView) Stand.open(Main.class, main).get().findViewById(R.id.MainVideoView);
		Stand.plays(video, ".*/logo/12.png\\?token=\\w+");

		// a saved channel beyond the list starts the first one, and an empty list starts none
		RuntimeEnvironment.getApplication().getSharedPreferences("TelePark", 0).edit().putInt("currentChannel", 99).commit();
		// Index 99 is beyond the 14 channels, so playback falls back to index 0, which is
		// /live/11.
		video = (VideoView) Stand.open(Main.class, main).get().findViewById(R.id.MainVideoView);
		Stand.plays(video, ".*/live/11/hls/1/playlist.m3u8");
		Storage.getInstance().channels = new ArrayList<Channel>();
		activity = Stand.open(Main.class, main).get();
		Stand.settle(500);
		// With an empty list the index stays 0 and the screen stays open without playing anything.
		assertEquals(0, activity.currentChannel);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void withoutAChannelListMainShowsTheNoConnectionDialogWhichClosesIt() throws Exception {
		// A null channel list brings up the no-connection dialog, and its neutral button finishes
		// the activity.
		Storage.getInstance().channels = null;
		Main activity = Stand.open(Main.class, main).get();
		Stand.settle(500);
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Stand.settle(100);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapsShowAndHideTheMenusAndTheButtonsSwitchPages() throws Exception {
		Main activity = Stand.open(Main.class, main).get();
		Stand.settle(500);
		View pager = activity.findViewById(R.id.MainViewPager);
		// The pager of lists starts INVISIBLE rather than GONE, and one tap on the main layout
		// shows it together with both menus.
		assertEquals(View.INVISIBLE, pager.getVisibility());
		activity.findViewById(R.id.MainMainLayout).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.MainTopMenu).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.MainBottomMenu).getVisibility());
		assertEquals(View.VISIBLE, pager.getVisibility());

		activity.findViewById(R.id.MainCategoriesButton).performClick();
		// The page indexes are channels 0, favourites 1 and categories 2.
		assertEquals(2, ((ViewPager) pager).getCurrentItem());
		activity.findViewById(R.id.MainFavoritesButton).performClick();
		assertEquals(1, ((ViewPager) pager).getCurrentItem());
		activity.findViewById(R.id.MainChannelsButton).performClick();
		assertEquals(0, ((ViewPager) pager).getCurrentItem());

		activity.findViewById(R.id.MainMainLayout).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.MainTopMenu).getVisibility());
		// A second tap hides the menus again and clears MenuIsVisible.
		assertFalse(activity.MenuIsVisible);
	}

	@Test
	public void backAsksBeforeClosing() throws Exception {
		Main activity = Stand.open(Main.class, main).get();
		View dialog = activity.findViewById(R.id.MainCloseDialog);
		assertEquals(View.GONE, dialog.getVisibility());
		activity.findViewById(R.id.MainMainLayout).performClick();
		// With the menus open, back only hides them and the close dialog stays hidden.
		activity.onBackPressed();
		assertFalse(activity.MenuIsVisible);
		assertEquals(View.GONE, dialog.getVisibility());

		activity.onBackPressed();
		// With nothing open, back shows the close dialog instead of finishing; No hides it and Yes
		// finishes.
		assertEquals(View.VISIBLE, dialog.getVisibility());
		activity.findViewById(R.id.MainCloseNo).performClick();
		assertEquals(View.GONE, dialog.getVisibility());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		activity.findViewById(R.id.MainCloseYes).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void currentChannelAndFavouritesAreKeptAcrossStarts() throws Exception {
		ActivityController<Main> first = Stand.open(Main.class, main);
		// These fields are set directly on the first instance, and pausing and stopping it saves
		// them for the second.
		first.get().currentChannel = 3;
		first.get().favorites.add("205");
		first.pause().stop();

		Main second = Stand.open(Main.class, main).get();
		assertEquals(3, second.currentChannel);
		assertEquals("[205]", second.favorites.toString());
		// Index 3 is the fourth channel in id order, with stream /live/31, so the restored index
		// also decides what plays.
		Stand.plays((VideoView) second.findViewById(R.id.MainVideoView), ".*/live/31/hls/1/playlist.m3u8");
	}
}
