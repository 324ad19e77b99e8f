/*
 * Robolectric tests that drive MainController against the middleware from Stand.server(), signed
 * in as demo. Each test calls open(), which builds the activity, stores it in the screen field
 * that every helper reads, and waits on the main looper until loading is done, the programme table
 * has rows and a stream is set. Checks then read view visibility, row background colours and the
 * VideoView shadow's URI. Background work posts its results to the main looper, so waits go
 * through Stand.until and Stand.settle.
 */
package com.sylavio.teleparktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.sylavio.teleparktv.Stand.background;
import static com.sylavio.teleparktv.Stand.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.sylavio.teleparktv.classes.Storage;
import com.sylavio.teleparktv.controllers.MainController;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The older all-in-one player screen, started once sign-in has put a login and password into Storage. */
@RunWith(RobolectricTestRunner.class)
public class MainControllerTest {

	/**
	 * These are the highlight colours compared against row backgrounds: GREEN marks the playing
	 * channel and the programme airing now, and RED marks a channel and programme played from the
	 * archive.
	 */
	private static final int GREEN = Color.parseColor("#D942c1a4"), RED = Color.parseColor("#D9fe4a4a");
	private MainController screen;

	@Before
	public void signIn() throws Exception {
		// This runs before each test. Stand.server() starts the shared middleware if needed, and
		// it must run first so the screen's requests reach it.
		Storage.getInstance().server = Stand.server();
		Storage.getInstance().login = "demo";
		Storage.getInstance().passwd = "demo";
	}

	MainController open() throws Exception {
		screen = Robolectric.buildActivity(MainController.class).setup().get();
		// The three waits run in order: the loading screen hides, then the programme guide fills,
		// then any non-empty stream URI is accepted.
		Stand.until(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.LoadingScreen).getVisibility() == View.GONE;
			}
		});
		Stand.until(programmes());
		plays(".+");
		return screen;
	}

	void plays(String pattern) throws Exception {
		Stand.plays((VideoView) screen.findViewById(R.id.video), pattern);
	}

	Callable<Boolean> programmes() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return table(R.id.programmTable).getChildCount() > 0;
			}
		};
	}

	ViewGroup table(int id) {
		return (ViewGroup) screen.findViewById(id);
	}

	String playing() {
		return shadowOf((VideoView) screen.findViewById(R.id.video)).getVideoURIString();
	}

	/** The newest dialog shown with the given message. */
	static Dialog dialog(String message) {
		Dialog found = null;
		// Keeps the last match, so the newest dialog wins over older copies, and returns null when
		// none matches. Each shown dialog is cast to ProgressDialog, so a shown dialog of another
		// type throws here.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (shadowOf((ProgressDialog) dialog).getMessage().toString().equals(message))
				found = dialog;
		return found;
	}

	static void tap(View view) {
		// Down and up with the same timestamps make a short tap; the long-press case below waits
		// between them.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The index of the programme row highlighted as airing now. */
	int airing() {
		// Returns the first GREEN row; with none, the AssertionError fails the calling test.
		for (int i = 0; i < table(R.id.programmTable).getChildCount(); i++)
			if (background(table(R.id.programmTable).getChildAt(i)) == GREEN)
				return i;
		throw new AssertionError("no programme airing");
	}

	@Test
	public void startLoadsEverythingAndPlaysTheFirstChannel() throws Exception {
		open();
		// 14 channels, whose 100/14 steps sum to just under 100
		assertEquals(100, ((ProgressBar) screen.findViewById(R.id.pb_progressbar)).getProgress());
		assertEquals("Progress: 100%", text(screen.getWindow().getDecorView(), R.id.tv_progress));
		assertTrue(playing(), playing().endsWith("/live/11/hls/playlist.m3u8"));
		Dialog buffering = dialog("Buffering...");
		assertTrue(buffering.isShowing());
		// The loading dialog has closed, while buffering stays until the player reports that it is
		// prepared.
		assertFalse(dialog("Loading...").isShowing());
		VideoView video = (VideoView) screen.findViewById(R.id.video);
		// prepare fires the screen's OnPreparedListener, which must hide the buffering dialog.
		Stand.prepare(video);
		assertFalse(buffering.isShowing());
		// a playback error opens the stream again
		shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(ShadowVideoView.RESUME, shadowOf(video).getPrevVideoState());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// a stream link that answers itself, with no redirect, is played as it is
		assertEquals(Stand.server() + "/logo/11.png", screen.postChannelStream(Stand.server() + "/logo/11.png"));

		ViewGroup channels = table(R.id.channelTable);
		// All 14 channels get rows, but only the first ten are visible; row 10 stays hidden until
		// the list is scrolled.
		assertEquals(14, channels.getChildCount());
		assertEquals("1", text(channels.getChildAt(0), R.id.number));
		assertEquals("First News", text(channels.getChildAt(0), R.id.name));
		assertEquals(View.VISIBLE, channels.getChildAt(9).getVisibility());
		assertEquals(View.GONE, channels.getChildAt(10).getVisibility());
		// The first channel plays at start, so its row carries the playing highlight.
		assertEquals(GREEN, background(channels.getChildAt(0)));

		// with the middleware unreachable the screen still loads, with no channels
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		Storage.getInstance().server = "http://127.0.0.1:" + closed.getLocalPort();
		screen = Robolectric.buildActivity(MainController.class).setup().get();
		Stand.until(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.LoadingScreen).getVisibility() == View.GONE;
			}
		});
		// The extra wait lets any late channel rows arrive before the count is checked.
		Stand.settle(1500);
		assertEquals(0, table(R.id.channelTable).getChildCount());
	}

	/** Taps the video and lets the panels finish sliding. */
	void togglePanels() throws Exception {
		tap(screen.findViewById(R.id.video));
		Stand.settle(500);
	}

	@Test
	public void scrollingToTheBottomOfTheChannelListShowsOneMoreRow() throws Exception {
		open();
		togglePanels();
		final ViewGroup channels = table(R.id.channelTable);
		final ScrollView scroll = (ScrollView) channels.getParent();
		// Each pass scrolls to the current bottom. The first pass reveals row 10 and the second
		// row 11, and each time the following row stays hidden, so one row is added per scroll.
		for (final int row : new int[] {10, 11}) {
			scroll.scrollTo(0, channels.getBottom() - scroll.getHeight());
			Stand.until(new Callable<Boolean>() {
				public Boolean call() {
					return channels.getChildAt(row).getVisibility() == View.VISIBLE;
				}
			});
			// The short wait gives a second reveal time to happen, so the check below would catch
			// it.
			Stand.settle(200);
			assertEquals(View.GONE, channels.getChildAt(row + 1).getVisibility());
		}
	}

	@Test
	public void touchesToggleThePanelsAndBackClosesThemFirst() throws Exception {
		open();
		// These are the four sliding panels, which one tap toggles together.
		int[] panels = {R.id.topMenu, R.id.bottomMenu, R.id.channelMenu, R.id.programmMenu};
		togglePanels();
		for (int panel : panels)
			assertEquals(View.VISIBLE, screen.findViewById(panel).getVisibility());
		togglePanels();
		for (int panel : panels)
			assertEquals(View.GONE, screen.findViewById(panel).getVisibility());

		// a long press shows them once, when it is released
		View video = screen.findViewById(R.id.video);
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The wait between down and up makes this a long press rather than a tap, and the panels
		// are checked only after the release.
		Stand.settle(500);
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Stand.settle(500);
		for (int panel : panels)
			assertEquals(View.VISIBLE, screen.findViewById(panel).getVisibility());
		// The first back press only hides the panels; the screen finishes on the second.
		screen.onBackPressed();
		Stand.settle(500);
		assertEquals(View.GONE, screen.findViewById(R.id.topMenu).getVisibility());
		assertFalse(screen.isFinishing());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void tappingAChannelPlaysItAndShowsItsGuideAndTimeline() throws Exception {
		open();
		tap(table(R.id.channelTable).getChildAt(1));
		// the stream is resolved in the background, so the tap returns at once
		assertTrue(playing().endsWith("/live/11/hls/playlist.m3u8"));
		// Row 1 is the second channel in id order, whose stream is /live/12.
		plays(".*/live/12/hls/playlist.m3u8");
		assertEquals(GREEN, background(table(R.id.channelTable).getChildAt(1)));
		// The previous channel's row drops back to the plain row colour.
		assertEquals(Color.parseColor("#D9e9ecf1"), background(table(R.id.channelTable).getChildAt(0)));
		// The guide is reloaded for the new channel, so this waits until its first row is that
		// channel's first programme.
		Stand.until(new Callable<Boolean>() {
			public Boolean call() {
				return table(R.id.programmTable).getChildCount() > 0 && text(table(R.id.programmTable).getChildAt(0), R.id.name).equals("World Report");
			}
		});
		assertEquals("0:00", text(table(R.id.programmTable).getChildAt(0), R.id.time));
		// A wait of over five seconds lets the screen mark the airing programme, scroll to it and
		// fill the timeline.
		Stand.settle(5200);
		View airing = table(R.id.programmTable).getChildAt(airing());
		int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
		assertEquals(hour + ":00", text(airing, R.id.time));
		// The guide scrolls so the airing row ends five rows below the top, clamped at 0. With
		// rows 50 px high and the airing row's bottom at 600, scrollY is 350; near the top of the
		// list it stays 0.
		assertEquals(Math.max(0, airing.getBottom() - airing.getHeight() * 5), screen.findViewById(R.id.programmTableScroll).getScrollY());
		String title = text(screen.getWindow().getDecorView(), R.id.titleTimeline);
		// The title repeats the programme name with the start hour written as a decimal, so at
		// hour 14 it begins World Report - World Report 14.0 - .
		assertTrue(title, title.startsWith("World Report - World Report " + hour + ".0 - "));
		String done = text(screen.getWindow().getDecorView(), R.id.percentTimeline);
		String left = text(screen.getWindow().getDecorView(), R.id.percentLastTimeline);
		// The elapsed and remaining percentages must add up to 100.
		assertEquals(100, Integer.parseInt(done.replace("%", "")) + Integer.parseInt(left.replace("%", "")));
	}

	@Test
	public void endedProgrammesPlayFromTheArchive() throws Exception {
		open();
		togglePanels();
		// The extra wait lets the record icons be set before they are read.
		Stand.settle(1000);
		View ended = null;
		ViewGroup programmes = table(R.id.programmTable);
		int airing = airing();
		// Only programmes before the airing one show the record icon.
		for (int i = 0; i < programmes.getChildCount(); i++)
			assertEquals(i < airing ? View.VISIBLE : View.GONE, programmes.getChildAt(i).findViewById(R.id.record).getVisibility());
		// The row just before the airing one is the latest programme that has ended.
		ended = programmes.getChildAt(airing - 1);
		tap(ended);
		// An archive stream for channel 11 carries two numbers joined by a dash in its path.
		plays(".*/archive/11/\\d+-\\d+/hls/playlist.m3u8");
		assertEquals(RED, background(ended));
		assertEquals(RED, background(table(R.id.channelTable).getChildAt(0)));
		Stand.settle(500);
		// Picking an archive programme closes the panels.
		assertEquals(View.GONE, screen.findViewById(R.id.topMenu).getVisibility());
	}

	@Test
	public void categoriesListEachGenresChannelsAndTheOtherMenusHideThem() throws Exception {
		open();
		togglePanels();
		screen.findViewById(R.id.categories).performClick();
		// The genre list is built behind the Loading... dialog, so the wait needs that dialog
		// closed and the table filled.
		Stand.until(new Callable<Boolean>() {
			public Boolean call() {
				return !dialog("Loading...").isShowing() && table(R.id.genresTable).getChildCount() > 0;
			}
		});
		Stand.settle(500);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.genresMenu).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.channelMenu).getVisibility());
		ViewGroup genres = table(R.id.genresTable);
		// Each genre has a header row followed by its channels, so 5 genres plus 14 channels give
		// 19 rows. News is at row 0 with two channels before Movies at row 3.
		assertEquals(5 + 14, genres.getChildCount());
		assertEquals("News", text(genres.getChildAt(0), R.id.name));
		assertEquals("First News", text(genres.getChildAt(1), R.id.name));
		assertEquals("Movies", text(genres.getChildAt(3), R.id.name));
		// Row 4 is the first channel under Movies, whose stream is /live/21.
		tap(genres.getChildAt(4));
		plays(".*/live/21/hls/playlist.m3u8");

		screen.findViewById(R.id.allChannels).performClick();
		Stand.settle(500);
		assertEquals(View.GONE, screen.findViewById(R.id.genresMenu).getVisibility());
		togglePanels();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.channelMenu).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.programmMenu).getVisibility());
		screen.findViewById(R.id.favs).performClick();
		Stand.settle(500);
		assertEquals(View.GONE, screen.findViewById(R.id.channelMenu).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.programmMenu).getVisibility());

		screen.findViewById(R.id.categories).performClick();
		Stand.until(new Callable<Boolean>() {
			public Boolean call() {
				return !dialog("Loading...").isShowing();
			}
		});
		// Opening categories again rebuilds the list without adding a second copy of its rows.
		assertEquals(5 + 14, genres.getChildCount());
	}

	@Test
	public void starsAreSavedAndReadBackOnTheNextStart() throws Exception {
		open();
		ImageView star = (ImageView) table(R.id.channelTable).getChildAt(2).findViewById(R.id.favicon);
		assertEquals(R.drawable.fav_off, shadowOf(star.getDrawable()).getCreatedFromResId());
		// A tap toggles the star: row 2 ends on, and row 3, tapped twice, ends off.
		star.performClick();
		assertEquals(R.drawable.fav_on, shadowOf(star.getDrawable()).getCreatedFromResId());
		ImageView other = (ImageView) table(R.id.channelTable).getChildAt(3).findViewById(R.id.favicon);
		other.performClick();
		other.performClick();
		assertEquals(R.drawable.fav_off, shadowOf(other.getDrawable()).getCreatedFromResId());

		// open() builds a fresh activity, so the stars shown now are the ones read back from what
		// the first screen saved.
		open();
		star = (ImageView) table(R.id.channelTable).getChildAt(2).findViewById(R.id.favicon);
		assertEquals(R.drawable.fav_on, shadowOf(star.getDrawable()).getCreatedFromResId());
		other = (ImageView) table(R.id.channelTable).getChildAt(3).findViewById(R.id.favicon);
		assertEquals(R.drawable.fav_off, shadowOf(other.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void reloadPlaysTheCurrentChannelAgain() throws Exception {
		open();
		tap(table(R.id.channelTable).getChildAt(3));
		plays(".*/live/31/hls/playlist.m3u8");
		Stand.prepare((VideoView) screen.findViewById(R.id.video));
		assertFalse(dialog("Buffering...").isShowing());
		((VideoView) screen.findViewById(R.id.video)).setVideoPath("about:blank");
		screen.findViewById(R.id.reloadButton).performClick();
		assertTrue(dialog("Buffering...").isShowing());
		plays(".*/live/31/hls/playlist.m3u8");
	}
}
