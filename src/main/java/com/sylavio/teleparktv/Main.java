/*
 * Runs a full-screen TV player that restores the last channel index and favorites from
 * SharedPreferences, reads the channel list from the Storage singleton and plays the chosen
 * channel in a VideoView. Tapping the screen toggles a top and bottom menu with a three-page
 * ViewPager of channel, favorites and category fragments. The back button closes the menu first,
 * then the exit prompt, and otherwise shows the exit prompt. Stream URLs are resolved on a
 * background thread through Launcher.postChannelStream, and only the newest request reaches the
 * player. Adult channels are sent to AdultCheckController instead, and PrepareTimeline drives a
 * progress bar for the current program that is recalculated every five seconds.
 */
package com.sylavio.teleparktv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.sylavio.teleparktv.classes.Channel;
import com.sylavio.teleparktv.classes.Program;
import com.sylavio.teleparktv.classes.Storage;
import com.sylavio.teleparktv.controllers.AdultCheckController;
import com.sylavio.teleparktv.fragments.CategoriesFragment;
import com.sylavio.teleparktv.fragments.ChannelsFragment;
import com.sylavio.teleparktv.fragments.FavoritesFragment;

import java.util.ArrayList;
import java.util.Calendar;

public class Main extends FragmentActivity {
	/**
	 * These flags gate tap and back-button handling; ShowMenu, HideMenu and the close-dialog
	 * methods keep them in step with what is on screen.
	 */
	public boolean MenuIsVisible, CloseDialogIsVisible,MessageDialogVisible;
	/**
	 * currentChannel is an index into channels; LoadData restores it and SaveData writes it back
	 * on every onStop.
	 */
	public int ScreenWidth, ScreenHeight, currentChannel;
	private RelativeLayout MainLayout, MenuTop, MenuBottom;
	public CategoriesFragment categoriesFragment;
	public ChannelsFragment channelfragment;
	public FavoritesFragment favoritesfragment;

	/**
	 * Number of pager pages, used both by MyAdapter.getCount and by the offscreen limit, which is
	 * ITEMS-1 = 2 so all three fragments stay alive.
	 */
	private static final int ITEMS = 3;
	private TextView CloseNo, CloseYes, MenuChannelsTextView,
			MenuFavoritesTextView, MenuCategoriesTextView, TimelineTextWhite,
			TimelineTextGreen;
	private VideoView TV;
	private MediaController mediaController;
	/**
	 * Persisted as keys fav0..fav{size-1} plus a "size" count by SaveData and LoadData.
	 */
	public ArrayList<String> favorites = new ArrayList<String>();
	private ViewPager mPager;
	private MyAdapter mAdapter;
	private View TimelineGreen;
	public Activity context;
	private ArrayList<Channel> channels;
	public Program currentProgram;
	private CountDownTimer TimelineTimer;
	/**
	 * Tracks the buffering overlay separately from its visibility, so the exit prompt can hide the
	 * overlay and HideCloseDialog can bring it back.
	 */
	private boolean buffering;
	private LinearLayout BufferDialog, CloseDialog;
	private Storage storage;
	/**
	 * Checked by SelectChannel and ReloadVideo before any adult channel is played.
	 */
	public boolean adultAllowed=false;
	/**
	 * Incremented once per stream request; each UI callback compares its own number with this to
	 * drop stale results. Example: select channel 3 (request 1), then channel 5 (request 2); when
	 * request 1 resolves late, 1 != 2, so it is ignored.
	 */
	private int streamRequests;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The permissive thread policy stops StrictMode from penalising network or disk I/O done
		// on the UI thread on API levels above 9.
		if (android.os.Build.VERSION.SDK_INT > 9) {
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		}

		// Loaded before channels is read so that the restored index can be range-checked against
		// the list below.
		LoadData();

		context=this;

		storage=Storage.getInstance();
		channels=storage.channels;
		// Example: a saved index of 7 with only 5 channels resets to 0, so channels.get in
		// SelectChannel stays in range.
		if(channels!=null && currentChannel>=channels.size())
			currentChannel=0;

		TV = (VideoView) findViewById(R.id.MainVideoView);
		// The controller is attached but hidden, so no playback controls show over the picture.
		mediaController = new MediaController(this);
		mediaController.setVisibility(View.GONE);
		mediaController.setAnchorView(TV);
		TV.setMediaController(mediaController);

		getScreenWidth();
		PrepareUI();
		// Runs even when channels is null; in that case it only shows the buffering overlay.
		SelectChannel(currentChannel);

		// The dialog cannot be cancelled, so its button, which finishes the activity, is the only
		// way out.
		if(channels==null)
			showChannelErrorDialog();
	}


	private void showChannelErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Нет соединения с сетью")
        	   .setTitle("Ошибка!")
               .setCancelable(false)
               .setNeutralButton("Закрыть",new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
		                	Main.this.finish();
	                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
	}


	private void PrepareUI(){

		BufferDialog = (LinearLayout) findViewById(R.id.MainBufferingDialog);
		BufferDialog.setVisibility(View.GONE);
		// BufferDialog is set to GONE first and buffering starts false, so this call fades the
		// overlay in and marks playback as buffering until onPrepared.
		ShowBufferingDialog();
		CloseDialog = (LinearLayout) findViewById(R.id.MainCloseDialog);
		CloseYes = (TextView) findViewById(R.id.MainCloseYes);
		CloseNo = (TextView) findViewById(R.id.MainCloseNo);
		// Runs while buffering is already true, so it keeps the buffering overlay visible while
		// hiding the exit prompt.
		HideCloseDialog();

		CloseYes.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TextView btn = (TextView) v;
                int padding = v.getPaddingTop();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                	btn.setTextColor(getResources().getColor(R.color.menu));
                	btn.setBackgroundResource(R.drawable.button_pressed);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                	btn.setTextColor(getResources().getColor(R.color.row));
                	btn.setBackgroundResource(R.drawable.button_background);
                }
                // Changing the background drawable can reset a view's padding, so the top padding
                // is re-applied on all sides to keep the button size steady.
                v.setPadding(padding, padding, padding, padding);
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires.
                return false;
            }
        });
		CloseYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CloseTelePark();
			}
		});
		CloseNo.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TextView btn = (TextView) v;
                int padding = v.getPaddingTop();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btn.setTextColor(getResources().getColor(R.color.menu));
                	btn.setBackgroundResource(R.drawable.button_pressed);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    btn.setTextColor(getResources().getColor(R.color.row));
                	btn.setBackgroundResource(R.drawable.button_background);
                }
                v.setPadding(padding, padding, padding, padding);
                return false;
            }
        });
		CloseNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CloseDialogIsVisible)
					HideCloseDialog();
			}
		});

		MainLayout = (RelativeLayout) findViewById(R.id.MainMainLayout);

		MenuTop = (RelativeLayout) findViewById(R.id.MainTopMenu);
		MenuBottom = (RelativeLayout) findViewById(R.id.MainBottomMenu);
		MenuTop.setVisibility(View.GONE);
		MenuBottom.setVisibility(View.GONE);

		// A tap toggles the menu, but only while the exit prompt is hidden.
		MainLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CloseDialogIsVisible == false)
					if (MenuIsVisible == false)
						ShowMenu();
					else
						HideMenu();
			}
		});

		TV = (VideoView) findViewById(R.id.MainVideoView);

		TV.setOnPreparedListener( new MediaPlayer.OnPreparedListener(){
		    @Override
		    public void onPrepared( MediaPlayer mp )
		    {
		    	 try {
					mp.prepareAsync();
				} catch (Exception e) {
					e.printStackTrace();
				}
		    	 // The overlay is hidden once the player reports it is prepared; an exception from
		    	 // the call above is only logged, so hiding still happens.
		    	 HideBufferingDialog();
		    }
		});

		TV.setOnErrorListener( new MediaPlayer.OnErrorListener(){
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				ShowBufferingDialog();
				TV.stopPlayback();
				TV.resume();
				TV.start();
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own while the stop, resume and start sequence retries.
				return true;
			}
		});

		TimelineGreen = findViewById(R.id.MainTimelineGreen);

		TimelineTextGreen = (TextView) findViewById(R.id.MainTimelineProgressTextGreen);
		TimelineTextWhite = (TextView) findViewById(R.id.MainTimelineProgressTextWhite);

		UpdateTimeLine timeline = new UpdateTimeLine();
		// Starts the bar at 0% until PrepareTimeline supplies a program.
		timeline.execute(0);

		MenuChannelsTextView = (TextView) findViewById(R.id.MainChannelsButton);
		MenuFavoritesTextView = (TextView) findViewById(R.id.MainFavoritesButton);
		MenuCategoriesTextView = (TextView) findViewById(R.id.MainCategoriesButton);

		MenuChannelsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(0);
			}
		});
		MenuFavoritesTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(1);
			}
		});
		MenuCategoriesTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(2);
			}
		});

		mAdapter = new MyAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.MainViewPager);
		// Without channels the pager gets no adapter and shows no pages.
		if(channels!=null)
			mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(0);
		mPager.setOffscreenPageLimit(ITEMS-1);
		mPager.setVisibility(View.INVISIBLE);

		mPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch to the pager's own swipe handling.
				return false;
			}
		});

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// All three labels are reset to the default colour before the selected one is
				// highlighted; the favorites and categories pages also refresh each time they are
				// selected.
				int selectedColor=getResources().getColor(R.color.menu_item_selected);
				int defcolor=getResources().getColor(R.color.row);

				MenuChannelsTextView.setTextColor(defcolor);
				MenuFavoritesTextView.setTextColor(defcolor);
				MenuCategoriesTextView.setTextColor(defcolor);

				switch (position) {
				case  0:
					MenuChannelsTextView.setTextColor(selectedColor);
					break;
				case 1:
					favoritesfragment.refresh();
					MenuFavoritesTextView.setTextColor(selectedColor);
					break;
				case 2:
					categoriesFragment.refresh();
					MenuCategoriesTextView.setTextColor(selectedColor);
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void getScreenWidth() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
	    // Above API 12 getSize is used; older devices fall back to getWidth and getHeight.
	    // ScreenWidth later sets the timeline bar's width in pixels.
	    if (Build.VERSION.SDK_INT > 12) {
	        Point size = new Point();
	        display.getSize(size);
	        ScreenWidth = size.x;
	        ScreenHeight=size.y;
	    } else {
	    	ScreenWidth = display.getWidth();
	        ScreenHeight = display.getHeight();
	    }
	}

	private void ShowCloseDialog() {
		// Only the overlay's visibility changes here, not the buffering flag, so HideCloseDialog
		// can restore the overlay.
		if (buffering)
			BufferDialog.setVisibility(View.GONE);
		CloseDialogIsVisible = true;
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadein_fast);
		CloseDialog.setVisibility(View.VISIBLE);
		CloseDialog.startAnimation(anim);
	}

	private void HideCloseDialog() {
		if (buffering)
			BufferDialog.setVisibility(View.VISIBLE);
		CloseDialogIsVisible = false;
		Animation anim = AnimationUtils
				.loadAnimation(this, R.anim.fadeout_fast);
		CloseDialog.setVisibility(View.GONE);
		CloseDialog.startAnimation(anim);
	}

	private void CloseTelePark() {
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back presses unwind in order: menu, then exit prompt, and otherwise the exit prompt is
		// shown.
		if (MenuIsVisible)
			HideMenu();
		else if (CloseDialogIsVisible)
			HideCloseDialog();
		else
			ShowCloseDialog();
	}

	public void ShowMenu() {
		// The flag makes repeated calls no-ops, so the slide animation does not restart.
		if (MenuIsVisible == false) {
			Animation animTop = AnimationUtils.loadAnimation(this,
					R.anim.slide_in_top);
			Animation animBottom = AnimationUtils.loadAnimation(this,
					R.anim.slide_in_bottom);
			MenuTop.setVisibility(View.VISIBLE);
			MenuBottom.setVisibility(View.VISIBLE);
			MenuTop.startAnimation(animTop);
			MenuBottom.startAnimation(animBottom);
			mPager.setVisibility(View.VISIBLE);
			channelfragment.ShowTable();
			categoriesFragment.ShowTable();
			favoritesfragment.ShowTable();
			MenuIsVisible = true;
		}
	}

	public void HideMenu() {
		if (MenuIsVisible == true) {
			Animation animTop = AnimationUtils.loadAnimation(this,R.anim.slide_out_top);
			Animation animBottom = AnimationUtils.loadAnimation(this,R.anim.slide_out_bottom);
			MenuTop.setVisibility(View.GONE);
			MenuBottom.setVisibility(View.GONE);
			MenuTop.startAnimation(animTop);
			MenuBottom.startAnimation(animBottom);
			channelfragment.HideTable();
			categoriesFragment.HideTable();
			favoritesfragment.HideTable();
			MenuIsVisible = false;
		}
	}

	/**
	 * Id must be a valid index whenever channels is non-empty, because channels.get(Id) is read
	 * before anything else.
	 */
	public void SelectChannel(int Id) {
		boolean allowed=true;

		// For an adult channel without permission, the index is stored, this activity is
		// registered as the application's callback and the check screen is opened; nothing is
		// played.
		if(channels!=null && channels.size()!=0 && channels.get(Id).adult && !adultAllowed ){
			currentChannel=Id;
			((TelePark)this.getApplication()).callback=this;
			Intent nextScreen = new Intent(context, AdultCheckController.class);
			context.startActivity(nextScreen);
			allowed=false;
		}

		if(allowed){
			currentChannel=Id;
			// The overlay is shown even when the list is empty, and then nothing clears it.
			ShowBufferingDialog();
			if(channels!=null&&channels.size()!=0){
				String url=channels.get(Id).url;
				final Uri channel = Uri.parse(url);
				final String login=storage.login;
				final String passwd=storage.passwd;
				// The number is captured before the thread starts, so the callback can tell
				// whether a newer request has started since.
				final int request=++streamRequests;

				// The stream is resolved off the UI thread; only the newest request is played
				new Thread() {
					public void run() {
						// This network call runs on the worker thread, not the UI thread.
						String urls=Launcher.postChannelStream(channel.toString(), login, passwd);
						// Point the HLS playlist at the first variant stream
						if(urls.contains("/hls/playlist.m3u8"))
							urls=urls.replace("/hls/playlist.m3u8", "/hls/1/playlist.m3u8");

						final Uri video = Uri.parse(urls);
						runOnUiThread(new Runnable() {
							public void run() {
								if(request!=streamRequests)
									return;
								try {
									mediaController = new MediaController(Main.this);
									mediaController.setAnchorView(TV);
									TV.setVideoURI(video);
								} catch (Exception e) {
									Log.e("Error", e.getMessage());
									e.printStackTrace();
								}
								// start runs even if setVideoURI threw, leaving the previous
								// source in place.
								TV.start();
							}
						});
					}
				}.start();
			}
		}
	}
	public void ShowBufferingDialog() {
		// The guard prevents restarting the fade-in while the overlay is already up.
		if (buffering == false) {
			buffering = true;
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadein);
			BufferDialog.setVisibility(View.VISIBLE);
			BufferDialog.startAnimation(anim);
		}
	}

	public void HideBufferingDialog() {
		// While the exit prompt is open the flag stays true, so HideCloseDialog will show the
		// overlay again afterwards.
		if (buffering == true && CloseDialogIsVisible == false) {
			buffering = false;
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
			BufferDialog.setVisibility(View.GONE);
			BufferDialog.startAnimation(anim);
		}
	}

	/**
	 * Replays a given URL for the current channel, behind the same adult gate, without changing
	 * currentChannel; channels must be non-null here. The URL is used as returned, without the
	 * playlist rewrite that SelectChannel applies.
	 */
	public void ReloadVideo(String url) {
		boolean allowed=true;

		if(channels.get(currentChannel).adult && !adultAllowed ){
			((TelePark)this.getApplication()).callback=this;
			Intent nextScreen = new Intent(context, AdultCheckController.class);
			context.startActivity(nextScreen);
			allowed=false;
		}

		if(allowed){
			ShowBufferingDialog();
			final Uri link = Uri.parse(url);
			final String login=storage.login;
			final String passwd=storage.passwd;
			// Shares the counter with SelectChannel, so whichever request starts last wins.
			final int request=++streamRequests;

			new Thread() {
				public void run() {
					final Uri video=Uri.parse(Launcher.postChannelStream(link.toString(), login, passwd));
					runOnUiThread(new Runnable() {
						public void run() {
							if(request!=streamRequests)
								return;
							try {
								mediaController = new MediaController(Main.this);
								mediaController.setAnchorView(TV);
								TV.setMediaController(mediaController);
								TV.setVideoURI(video);
							} catch (Exception e) {
								Log.e("Error", e.getMessage());
								e.printStackTrace();
							}
							TV.start();
						}
					});
				}
			}.start();
		}
	}

	@Override
	protected void onStop() {
		// Saving in onStop persists the channel and favorites each time the activity leaves the
		// foreground.
		SaveData();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops the 5-second ticks from touching views after the activity is destroyed.
		if (TimelineTimer!=null)
			TimelineTimer.cancel();
		super.onDestroy();
	}

	/**
	 * Position 0 gives channels, 1 gives favorites, and any other position gives categories.
	 */
	public static class MyAdapter extends FragmentPagerAdapter {

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return ITEMS;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = ChannelsFragment.init();
				break;
			case 1:
				fragment = FavoritesFragment.init();
				break;
			default:
				fragment = CategoriesFragment.init();
				break;
			}
			return fragment;
		}
	}

	public void SaveData() {
		SharedPreferences pref = getSharedPreferences("TelePark", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("currentChannel", currentChannel);
		// Only the first size keys are written; LoadData reads exactly size keys, so leftover
		// higher keys are never read.
		int size = favorites.size();
		editor.putInt("size", size);
		for (int i = 0; i < size; i++) {
			String favorite = favorites.get(i);
			editor.remove("fav" + i);
			editor.putString("fav" + i, favorite);
		}
		// commit writes synchronously before onStop continues.
		editor.commit();
	}

	/**
	 * Appends to favorites without clearing the list, so it relies on running once per activity,
	 * from onCreate. A missing key yields "0".
	 */
	public void LoadData() {
		SharedPreferences pref = getSharedPreferences("TelePark", MODE_PRIVATE);
		currentChannel = pref.getInt("currentChannel", 0);
		int size = pref.getInt("size", 0);
		for (int i = 0; i < size; i++) {
			String favorite = pref.getString("fav" + i, "0");
			favorites.add(favorite);
		}
	}


	/**
	 * Converts a percentage to a bar width. Example: ScreenWidth 1280 and input 25 give 12.8 * 25
	 * = 320 px, with the labels "25%" and "75%"; inputs outside 0..100 are clamped first.
	 */
	private class UpdateTimeLine extends AsyncTask<Integer,Void,Void>{
		String green,white;
		int width;
		@Override
		protected Void doInBackground(Integer... params) {
			int currentPosition=params[0];
			if(currentPosition<0)
				currentPosition=0;
			if(currentPosition>100)
				currentPosition=100;
			float res=(float)ScreenWidth/100.0f;
			int resultWidth= (int) (currentPosition*res);
			width=resultWidth;
			green=String.valueOf(currentPosition)+"%";
			white=String.valueOf(100-currentPosition)+"%";
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, the only place where the views are changed.
			TimelineGreen.getLayoutParams().width=width;
			TimelineGreen.requestLayout();
			TimelineTextGreen.setText(green);
			TimelineTextWhite.setText(white);
			super.onPostExecute(result);
		}
	}

	/**
	 * Resets the bar to 0, cancels any previous timer, computes once immediately, and then, for a
	 * non-null program, recomputes every 5000 ms for up to 99,999,999 ms. A null program leaves an
	 * empty bar with empty labels and no timer.
	 */
	public void PrepareTimeline(Program prog){
		UpdateTimeLine timeline = new UpdateTimeLine();
		timeline.execute(0);
		if (TimelineTimer!=null){
			TimelineTimer.cancel();
			TimelineTimer=null;
		}

		currentProgram=prog;
		CalculateTimeline();
		if(currentProgram!=null)
			TimelineTimer=new CountDownTimer(99999999, 5000) {
			 @Override
			public void onTick(long millisUntilFinished) {
				 CalculateTimeline();
			 }

			 @Override
			public void onFinish() {

			 }
		 }.start();
	}

	private void CalculateTimeline(){
		CalculateTimeLine timeline = new CalculateTimeLine();
		timeline.execute();
	}

	/**
	 * start_time and stop_time are parsed as seconds; a non-numeric value makes Long.valueOf
	 * throw. Example: start 1000, stop 4600, now 2800 gives 1800/3600 = 50%, which on a 1080 px
	 * screen is 540 px.
	 */
	private class CalculateTimeLine extends AsyncTask<Void,Void,Void>{
		String green,white;
		int width;
		@Override
		protected Void doInBackground(Void... params) {
			if(currentProgram==null){
				green="";
				white="";
				width=0;
			}else{
				long start=Long.valueOf(currentProgram.start_time);
				long end=Long.valueOf(currentProgram.stop_time);
				long current=Calendar.getInstance().getTimeInMillis()/1000;
				long length=(end-start);
				long pos=(current-start);
				// If start equals stop, the float division gives Infinity, NaN or -Infinity. The
				// int cast and clamps then turn these into 100, 0 and 0.
				int position= (int) (((float)pos/(float)length)*100);

				if (position<0)
					position=0;
				if (position>100)
					position=100;

				float oneperc=((float)ScreenWidth/100);
				width=(int) (position*oneperc);
				green=String.valueOf(position)+"%";
				white=String.valueOf(100-position)+"%";
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			TimelineGreen.getLayoutParams().width=width;
			TimelineGreen.requestLayout();
			TimelineTextGreen.setText(green);
			TimelineTextWhite.setText(white);
			super.onPostExecute(result);
		}
	}
}
