/*
 * Drives the player screen Main through its channels, favourites and categories tabs. Before
 * opening Main, each test signs in and seeds shared preferences with a current channel and
 * favourite epg ids. Rows are found by view ids: 1000 plus a channel index in the channels tab,
 * 10000 plus it in categories and 100000 plus it in favourites, so one channel can be checked in
 * all three. Slow work is met by handing conditions to Stand.until or pausing with Stand.settle.
 * Results are read back as stream addresses, row backgrounds, favourite icon tags and started
 * intents.
 */
package com.sylavio.teleparktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.sylavio.teleparktv.Stand.background;
import static com.sylavio.teleparktv.Stand.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The player's three tabs: channels, favourites and categories (channel indices 0..5 are epg 101, 102, 205, 301, 900, 910). */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	/**
	 * The sign-in intent from Stand.launch, reused by every Main a test opens.
	 */
	private Intent intent;
	/**
	 * Kept so a test can drive Main's lifecycle, as the categories test does to pause, stop and
	 * destroy it.
	 */
	private ActivityController<Main> controller;
	private Main main;

	@Before
	public void signIn() throws Exception {
		intent = Stand.launch("demo", "demo");
	}

	/** Opens Main on the given channel with the given favourite epg ids, and waits for its tables. */
	Main open(int channel, String... favourites) throws Exception {
		// Preferences named TelePark are written before Main is built, as currentChannel, size and
		// fav0, fav1 and so on; open(1, "101", "102") stores currentChannel 1, size 2, fav0 101
		// and fav1 102.
		SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication().getSharedPreferences("TelePark", 0).edit();
		prefs.putInt("currentChannel", channel).putInt("size", favourites.length);
		for (int i = 0; i < favourites.length; i++)
			prefs.putString("fav" + i, favourites[i]);
		// commit writes synchronously, so the values are stored before Stand.open builds Main.
		prefs.commit();
		controller = Stand.open(Main.class, intent);
		main = controller.get();
		// Row 1004 of the channels tab and row 10000 of the categories tab exist only once both
		// tabs have built their tables, so later lookups by id can find them.
		waitFor(1004);
		waitFor(10000);
		Stand.until(programmes(main.channelfragment, null));
		// The pattern .+ matches any non-empty address, so no particular channel is required here.
		plays(".+");
		return main;
	}

	/**
	 * Checks the player's stream address against a regular expression through Stand.plays.
	 */
	void plays(String pattern) throws Exception {
		Stand.plays((VideoView) main.findViewById(R.id.MainVideoView), pattern);
	}

	/**
	 * The id is looked up across the whole activity, so it may belong to any tab; the check is
	 * handed to Stand.until.
	 */
	void waitFor(final int id) throws Exception {
		Stand.until(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(id) != null;
			}
		});
	}

	/** Holds once a tab's programme table shows rows, starting with the given title when there is one. */
	static Callable<Boolean> programmes(final Fragment tab, final String first) {
		return new Callable<Boolean>() {
			public Boolean call() {
				List<View> rows = rows(tab, R.id.RightTable);
				// An empty table never holds; with a null first, any non-empty table does.
				return rows.size() > 0 && (first == null || text(rows.get(0), R.id.name).equals(first));
			}
		};
	}

	/** The rows of a tab's table, whether it holds them directly or in one inner LinearLayout. */
	static List<View> rows(Fragment tab, int table) {
		// A child that is not a TableRow is cast to ViewGroup and its children taken as rows, so a
		// table nested one level reads like a flat one; deeper nesting is not unwrapped.
		ViewGroup group = (ViewGroup) tab.getView().findViewById(table);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof android.widget.TableRow)
				rows.add(child);
			else
				for (int j = 0; j < ((ViewGroup) child).getChildCount(); j++)
					rows.add(((ViewGroup) child).getChildAt(j));
		}
		return rows;
	}

	/**
	 * Turns a colour resource into an int so it can be compared with what background(row) returns.
	 */
	int color(int id) {
		return main.getResources().getColor(id);
	}

	/**
	 * The stream address last handed to the player, read from Robolectric's shadow of the
	 * VideoView.
	 */
	String playing() {
		return shadowOf((VideoView) main.findViewById(R.id.MainVideoView)).getVideoURIString();
	}

	/** Taps the first ended programme with the record mark in a tab's programme table and returns its row. */
	View tapEnded(Fragment tab) throws Exception {
		// Rows are scanned in table order, and an ended programme is known by its visible record
		// mark, so the first such row is tapped.
		for (View row : rows(tab, R.id.RightTable))
			if (row.findViewById(R.id.record).getVisibility() == View.VISIBLE) {
				row.performClick();
				Stand.settle(100);
				return row;
			}
		throw new AssertionError("no ended programme");
	}

	/**
	 * Every row must show its time as two digits, a colon and two digits, and exactly one row may
	 * carry the menu colour: the programme airing now.
	 */
	void assertTodaysProgrammes(Fragment tab) {
		List<View> rows = rows(tab, R.id.RightTable);
		int airing = 0;
		for (View row : rows) {
			assertTrue(text(row, R.id.time).matches("\\d\\d:\\d\\d"));
			if (background(row) == color(R.color.menu))
				airing++;
		}
		assertEquals(1, airing);
	}

	/**
	 * Rows whose number is not visible are genre headers and add only their name, so the text
	 * reads genre, then its numbered channels; channel 0 (row 1000) has the menu colour and
	 * channel 1 the plain row colour.
	 */
	@Test
	public void channelsTabListsGenresWithTheirChannelsAndMarksThePlayingOne() throws Exception {
		open(0);
		List<View> rows = rows(main.channelfragment, R.id.LeftTable);
		StringBuilder names = new StringBuilder();
		for (View row : rows)
			names.append(text(row, R.id.name)).append(row.findViewById(R.id.number).getVisibility() == View.VISIBLE ? " " + text(row, R.id.number) : "").append(";");
		assertEquals("News;First News 1;World Report 2;Movies;Cinema One 3;Kids;Cartoon Time 4;Music;Music 1 6;Music 2 7;Music 3 8;"
				+ "Music 4 9;Music 5 10;Music 6 11;Music 7 12;Music 8 13;Music 9 14;Adult;Night Club 5;", names.toString());
		assertEquals(color(R.color.menu), background(main.findViewById(1000)));
		assertEquals(color(R.color.row), background(main.findViewById(1001)));
	}

	@Test
	public void tappingAChannelPlaysItAndShowsItsProgrammes() throws Exception {
		open(0);
		main.findViewById(1001).performClick();
		// the stream is resolved in the background, so the tap returns at once
		assertTrue(playing().endsWith("/live/11/hls/1/playlist.m3u8"));
		// The player then moves to channel 1's stream, live/12, while the check just above still
		// saw channel 0's live/11.
		plays(".*/live/12/hls/1/playlist.m3u8");
		Stand.settle(100);
		// The tap highlights channel 1 in both the channels tab (1001) and the categories tab
		// (10001), and unhighlights channel 0 in each.
		assertEquals(color(R.color.menu), background(main.findViewById(1001)));
		assertEquals(color(R.color.row), background(main.findViewById(1000)));
		assertEquals(color(R.color.menu), background(main.findViewById(10001)));
		assertEquals(color(R.color.row), background(main.findViewById(10000)));
		Stand.until(programmes(main.channelfragment, "World Report"));
		assertTodaysProgrammes(main.channelfragment);
		Stand.settle(200);
		// The timeline shows a green and a white percentage that must add to 100, as 37% and 63%
		// would.
		String green = ((TextView) main.findViewById(R.id.MainTimelineProgressTextGreen)).getText().toString();
		String white = ((TextView) main.findViewById(R.id.MainTimelineProgressTextWhite)).getText().toString();
		assertEquals(100, Integer.parseInt(green.replace("%", "")) + Integer.parseInt(white.replace("%", "")));

		// With the player prepared by Stand.prepare, tapping the channel already playing must
		// leave the buffering dialog hidden.
		Stand.prepare((VideoView) main.findViewById(R.id.MainVideoView));
		main.findViewById(1001).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.MainBufferingDialog).getVisibility());
	}

	@Test
	public void endedProgrammesOfAnArchivedChannelPlayFromTheArchive() throws Exception {
		// Channel 1's programmes have no record mark, while channel 0's, shown after tapping row
		// 1000, include an ended one to tap.
		open(1);
		for (View row : rows(main.channelfragment, R.id.RightTable))
			assertEquals(View.INVISIBLE, row.findViewById(R.id.record).getVisibility());
		main.findViewById(1000).performClick();
		Stand.until(programmes(main.channelfragment, "News"));
		View row = tapEnded(main.channelfragment);
		// The archive address holds a start-end pair of numbers in place of the live path, and the
		// tapped row takes the record colour.
		plays(".*/archive/11/\\d+-\\d+/hls/playlist.m3u8");
		assertEquals(color(R.color.record), background(row));
	}

	@Test
	public void starsAddAndRemoveFavouritesInEveryTab() throws Exception {
		open(0);
		// The favourites tab shows this block while it has no favourites.
		View nofavs = main.favoritesfragment.getView().findViewById(R.id.nofavsblock);
		assertEquals(View.VISIBLE, nofavs.getVisibility());

		// Stars are tapped in two tabs: channel 1 in channels, then channel 0 in categories.
		// Favourite rows keep the channel index in their id (100001, 100000) but are numbered by
		// order of adding, 1 then 2.
		main.findViewById(1001).findViewById(R.id.favicon).performClick();
		main.findViewById(10000).findViewById(R.id.favicon).performClick();
		waitFor(100000);
		assertEquals("1", text(main.findViewById(100001), R.id.number));
		assertEquals("2", text(main.findViewById(100000), R.id.number));
		// A favicon's tag is 1 for a favourite and 0 otherwise, and it follows the channel in
		// every tab, not only the one tapped.
		assertEquals("1", main.findViewById(10001).findViewById(R.id.favicon).getTag());
		assertEquals("1", main.findViewById(1000).findViewById(R.id.favicon).getTag());
		// Opening the favourites tab replaces the empty block with the programme table.
		main.findViewById(R.id.MainFavoritesButton).performClick();
		assertEquals(View.GONE, nofavs.getVisibility());
		assertEquals(View.VISIBLE, main.favoritesfragment.getView().findViewById(R.id.RightTable).getVisibility());

		// Removing favourite 1 drops its row and renumbers the remaining one from 2 to 1, which
		// has to be waited for.
		main.findViewById(100001).findViewById(R.id.favicon).performClick();
		Stand.until(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(100001) == null && text(main.findViewById(100000), R.id.number).equals("1");
			}
		});
		assertEquals("0", main.findViewById(1001).findViewById(R.id.favicon).getTag());
		assertEquals("0", main.findViewById(10001).findViewById(R.id.favicon).getTag());
		// Unstarring channel 0 from the channels tab also clears its favourites row and its
		// categories star, leaving the list empty.
		main.findViewById(1000).findViewById(R.id.favicon).performClick();
		Stand.settle(200);
		assertNull(main.findViewById(100000));
		assertEquals("0", main.findViewById(10000).findViewById(R.id.favicon).getTag());
		assertEquals("[]", main.favorites.toString());

		// two favourites removed quickly, before their rows are renumbered, both go
		main.findViewById(1002).findViewById(R.id.favicon).performClick();
		main.findViewById(1003).findViewById(R.id.favicon).performClick();
		Stand.settle(200);
		// Both stars are tapped without any wait between them.
		main.findViewById(100002).findViewById(R.id.favicon).performClick();
		main.findViewById(100003).findViewById(R.id.favicon).performClick();
		Stand.settle(200);
		assertNull(main.findViewById(100002));
		assertNull(main.findViewById(100003));
		assertEquals("[]", main.favorites.toString());
	}

	@Test
	public void tappingAFavouritePlaysItAndItsEndedProgrammesFromTheArchive() throws Exception {
		// Channel 1 is current, and epg 101 and 102 are favourites, so the favourites tab opens on
		// channel 1's programmes and its first row is First News.
		open(1, "101", "102");
		Stand.until(programmes(main.favoritesfragment, "World Report"));
		for (View row : rows(main.favoritesfragment, R.id.RightTable))
			assertEquals(View.INVISIBLE, row.findViewById(R.id.record).getVisibility());
		waitFor(100000);
		assertEquals("First News", text(main.findViewById(100000), R.id.name));
		main.findViewById(100000).performClick();
		main.findViewById(100000).performClick();
		plays(".*/live/11/hls/1/playlist.m3u8");
		Stand.settle(300);
		// After the double tap, channel 0 is highlighted in all three tabs at once.
		assertEquals(color(R.color.menu), background(main.findViewById(100000)));
		assertEquals(color(R.color.menu), background(main.findViewById(1000)));
		assertEquals(color(R.color.menu), background(main.findViewById(10000)));
		Stand.until(programmes(main.favoritesfragment, "News"));
		Stand.settle(300);
		// the row tapped twice shows one programme table, not two
		assertEquals(1, ((ViewGroup) main.favoritesfragment.getView().findViewById(R.id.RightTable)).getChildCount());
		assertTodaysProgrammes(main.favoritesfragment);
		// Ended programmes of a favourite play from the archive, as in the channels tab.
		tapEnded(main.favoritesfragment);
		plays(".*/archive/11/\\d+-\\d+/hls/playlist.m3u8");

		// Starring channel 2 in the channels tab builds favourite row 100002, which plays live/21
		// and lists Feature Film first.
		main.findViewById(1002).findViewById(R.id.favicon).performClick();
		waitFor(100002);
		main.findViewById(100002).performClick();
		plays(".*/live/21/hls/1/playlist.m3u8");
		Stand.until(programmes(main.favoritesfragment, "Feature Film"));
	}

	@Test
	public void categoriesTabShowsEachGenresChannels() throws Exception {
		// Channel 0 is current and epg 205 is the only favourite. The categories tab opens on its
		// first genre, News, highlighted and showing two channels.
		open(0, "205");
		List<View> genres = rows(main.categoriesFragment, R.id.LeftTable);
		assertEquals(5, genres.size());
		assertEquals("News", text(genres.get(0), R.id.CategoryName));
		assertEquals("Adult", text(genres.get(4), R.id.CategoryName));
		assertEquals(color(R.color.menu), background(genres.get(0)));
		assertEquals(2, rows(main.categoriesFragment, R.id.RightTable).size());

		// of two genres tapped quickly, only the last one's channels show
		genres.get(2).performClick();
		// Genre 2 is tapped, then genre 1 at once. Only genre 1's single channel, row 10002, may
		// remain, and row 10000 must be gone.
		genres.get(1).performClick();
		waitFor(10002);
		Stand.settle(500);
		assertEquals(1, rows(main.categoriesFragment, R.id.RightTable).size());
		assertNull(main.findViewById(10000));
		// Playing row 10002 makes channel 2 current and highlights it in the channels tab and,
		// being a favourite, in the favourites tab.
		main.findViewById(10002).performClick();
		Stand.settle(100);
		plays(".*/live/21/hls/1/playlist.m3u8");
		assertEquals(color(R.color.menu), background(main.findViewById(1002)));
		assertEquals(color(R.color.menu), background(main.findViewById(100002)));
		assertEquals(2, main.currentChannel);

		// leaving the screen while a genre's channels and a favourite's programmes load fails no
		// background work
		final List<Throwable> failures = new ArrayList<Throwable>();
		// The default handler is swapped for one that records uncaught exceptions from any thread,
		// and the old one is put back once the screen is gone.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				failures.add(e);
			}
		});
		genres.get(0).performClick();
		main.findViewById(100002).performClick();
		// The lifecycle is ended right after the two taps, with no wait, so their loads can
		// outlive the screen; half a second then lets them run.
		controller.pause().stop().destroy();
		Stand.settle(500);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		// An empty list prints as [], so any recorded failure fails the test with its text shown.
		assertEquals("[]", failures.toString());
	}

	@Test
	public void adultChannelsAskForThePasswordFromEveryTab() throws Exception {
		// Favourite epg 900 is channel 4. Tapping row 1004 must start AdultCheckController and
		// leave the stream unchanged.
		open(0, "900");
		String before = playing();
		main.findViewById(1004).performClick();
		Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(com.sylavio.teleparktv.controllers.AdultCheckController.class.getName(), check.getComponent().getClassName());
		assertEquals(before, playing());

		// From the favourites tab, row 100004 likewise starts the check instead of playing.
		main.findViewById(1000).performClick();
		Stand.settle(100);
		waitFor(100004);
		main.findViewById(100004).performClick();
		check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(check);
		assertEquals(before, playing());

		// Robolectric records a started activity without running it, so the check screen is built
		// from that intent here.
		final android.app.Activity adult = Stand.open(com.sylavio.teleparktv.controllers.AdultCheckController.class, check).get();
		((TextView) adult.findViewById(R.id.password)).setText("0000");
		adult.findViewById(R.id.adultOk).performClick();
		// the password is checked in the background, so the tap returns at once
		assertNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// A wrong password must bring this toast and keep the check screen open.
		Stand.until(new Callable<Boolean>() {
			public Boolean call() {
				return "Incorect password".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(adult.isFinishing());
		((TextView) adult.findViewById(R.id.password)).setText("1234");
		// The right password finishes the check screen and starts the channel's stream, live/90.
		adult.findViewById(R.id.adultOk).performClick();
		Stand.until(new Callable<Boolean>() {
			public Boolean call() {
				return adult.isFinishing();
			}
		});
		plays(".*/live/90/hls/1/playlist.m3u8");

		main.findViewById(1001).performClick();
		plays(".*/live/12/hls/1/playlist.m3u8");
		// 10004 - 10000 + 1000 gives 1004, the channels-tab row of the channel whose categories
		// row is 10004. After one passed check it plays at once, and no further activity is
		// started.
		main.findViewById(10004 - 10000 + 1000).performClick();
		plays(".*/live/90/hls/1/playlist.m3u8");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void infoButtonOpensTheChannelInfoScreen() throws Exception {
		// programmes are asked for by the device's day, here one that isn't UTC's
		TimeZone utc = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone(Calendar.getInstance(utc).get(Calendar.HOUR_OF_DAY) < 12 ? "GMT-12" : "GMT+13"));
		try {
			infoScreen();
		} finally {
			// The previous zone is restored even when a check fails, so later tests in the same
			// JVM are not shifted.
			TimeZone.setDefault(utc);
		}
	}

	void infoScreen() throws Exception {
		open(0, "102");
		Stand.until(programmes(main.favoritesfragment, null));
		for (Fragment tab : new Fragment[] {main.channelfragment, main.favoritesfragment}) {
			// Both tabs' tables start at 00:00, local midnight of the shifted day, and still show
			// exactly one airing row.
			assertEquals("00:00", text(rows(tab, R.id.RightTable).get(0), R.id.time));
			assertTodaysProgrammes(tab);
		}
		// Tapping the number on channel 1's categories row starts the info screen, which is built
		// from that intent like the adult check.
		main.findViewById(10001).findViewById(R.id.number).performClick();
		Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		final android.app.Activity screen = Stand.open(com.sylavio.teleparktv.fragments.CategoriesTables.class, info).get();
		assertEquals("World Report", text(screen.getWindow().getDecorView(), R.id.name));
		// The info screen's programme list fills later, so the wait needs a first inner group that
		// itself has children.
		Stand.until(new Callable<Boolean>() {
			public Boolean call() {
				ViewGroup programme = (ViewGroup) screen.findViewById(R.id.programme);
				return programme.getChildCount() > 0 && ((ViewGroup) programme.getChildAt(0)).getChildCount() > 0;
			}
		});
		View first = ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.programme)).getChildAt(0)).getChildAt(0);
		assertEquals("World Report", text(first, R.id.name));
		assertEquals("00:00", text(first, R.id.time));
		Stand.until(new Callable<Boolean>() {
			public Boolean call() {
				return ((android.widget.ImageView) screen.findViewById(R.id.image)).getDrawable() != null;
			}
		});
		android.graphics.drawable.Drawable logo = ((android.widget.ImageView) screen.findViewById(R.id.image)).getDrawable();
		// The check accepts a drawable 16 pixels wide that was not created from R.drawable.logo2
		// as the channel's own logo.
		assertTrue(logo.getIntrinsicWidth() == 16 && shadowOf(logo).getCreatedFromResId() != R.drawable.logo2);
	}
}
