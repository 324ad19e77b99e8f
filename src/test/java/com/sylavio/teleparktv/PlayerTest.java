package com.sylavio.teleparktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.VideoView;

import com.sylavio.teleparktv.classes.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private Intent main;

	@Before
	public void signIn() throws Exception {
		main = Stand.launch("demo", "demo");
	}

	private static String playing(Main main) {
		return shadowOf((VideoView) main.findViewById(R.id.MainVideoView)).getVideoURIString();
	}

	@Test
	public void playsTheSavedChannelAndBuffersUntilPrepared() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("TelePark", 0).edit().putInt("currentChannel", 1).commit();
		Main activity = Stand.open(Main.class, main).get();
		assertTrue(playing(activity), playing(activity).endsWith("/live/12/hls/1/playlist.m3u8"));
		View buffering = activity.findViewById(R.id.MainBufferingDialog);
		assertEquals(View.VISIBLE, buffering.getVisibility());
		VideoView video = (VideoView) activity.findViewById(R.id.MainVideoView);
		Stand.prepare(video);
		assertEquals(View.GONE, buffering.getVisibility());
	}

	@Test
	public void withoutAChannelListMainShowsTheNoConnectionDialogWhichClosesIt() throws Exception {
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
		assertEquals(View.INVISIBLE, pager.getVisibility());
		activity.findViewById(R.id.MainMainLayout).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.MainTopMenu).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.MainBottomMenu).getVisibility());
		assertEquals(View.VISIBLE, pager.getVisibility());

		activity.findViewById(R.id.MainCategoriesButton).performClick();
		assertEquals(2, ((ViewPager) pager).getCurrentItem());
		activity.findViewById(R.id.MainFavoritesButton).performClick();
		assertEquals(1, ((ViewPager) pager).getCurrentItem());
		activity.findViewById(R.id.MainChannelsButton).performClick();
		assertEquals(0, ((ViewPager) pager).getCurrentItem());

		activity.findViewById(R.id.MainMainLayout).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.MainTopMenu).getVisibility());
		assertFalse(activity.MenuIsVisible);
	}

	@Test
	public void backAsksBeforeClosing() throws Exception {
		Main activity = Stand.open(Main.class, main).get();
		View dialog = activity.findViewById(R.id.MainCloseDialog);
		assertEquals(View.GONE, dialog.getVisibility());
		activity.findViewById(R.id.MainMainLayout).performClick();
		activity.onBackPressed();
		assertFalse(activity.MenuIsVisible);
		assertEquals(View.GONE, dialog.getVisibility());

		activity.onBackPressed();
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
		first.get().currentChannel = 3;
		first.get().favorites.add("205");
		first.pause().stop();

		Main second = Stand.open(Main.class, main).get();
		assertEquals(3, second.currentChannel);
		assertEquals("[205]", second.favorites.toString());
		assertTrue(playing(second).endsWith("/live/31/hls/1/playlist.m3u8"));
	}
}
