/*
 * Shows the user's favourite channels as a numbered list on the left and the programme guide of
 * the current channel on the right, and keeps both in step with the Main activity. Favourite rows
 * are built on a worker thread from the shared channel list in Storage, filtered by the channel id
 * strings in Main's favourites list, and added to the left table on the UI thread. AddToFavorites,
 * RemoveFromFavorites and Recount keep the row numbers and the count in line afterwards. Picking a
 * row or calling ChangeChannel restyles the selection, tells the other fragments and Main, and
 * rebuilds the guide, which MakeProgramTable fetches from the server as JSON after a fresh login.
 * Tapping an ended programme of a channel with an archive requests a stream link and hands it to
 * Main for playback.
 */
package com.sylavio.teleparktv.fragments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sylavio.teleparktv.Launcher;
import com.sylavio.teleparktv.Main;
import com.sylavio.teleparktv.R;
import com.sylavio.teleparktv.classes.BlockingImageView;
import com.sylavio.teleparktv.classes.Channel;
import com.sylavio.teleparktv.classes.MyScrollView;
import com.sylavio.teleparktv.classes.Program;
import com.sylavio.teleparktv.classes.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesFragment extends Fragment {

	/**
	 * Root of the inflated layout; its post queue carries the logo updates from DownloadLogo and
	 * the scroll to the current programme.
	 */
	private View layout;
	private Main main;

	private TableLayout left;
	private TableLayout right;

	/**
	 * Row currently drawn as selected; it is unstyled before another row is selected, and
	 * getStream tints it with the record colour.
	 */
	private View selectedChannelView;

	/**
	 * Channel list shared from Storage; every int id parameter in this class is an index into it,
	 * not a Channel.id string.
	 */
	private ArrayList<Channel> channels;
	/**
	 * Channel id strings of the favourites; after onCreateView or refresh this is the same list
	 * object as main.favorites, so adds and removes here change Main's list too.
	 */
	private ArrayList<String> favorites = new ArrayList<String>();

	/**
	 * Index in channels of the current channel; MakeProgramTable fetches the guide for this index.
	 */
	private int channelId;
	private RelativeLayout nofavsblock;

	private MyScrollView scrollLeft;
	private MyScrollView scrollRight;

	/**
	 * Number of favourite rows; incremented before each new row is labelled, so it is also that
	 * row's number.
	 */
	private int count;

	/**
	 * Set once an archived programme has been started through getStream; currentRecordView is that
	 * programme's row.
	 */
	private boolean playingRecord = false;
	private View currentRecordView;

	//Timeline data
	private int currentProgram;
	private	Calendar c = Calendar.getInstance();

	//Storage
	private Storage storage;
	private String token = "";
	/**
	 * Fetched programme lists keyed by channel index as a string.
	 */
	private Map<String, ArrayList<Program>> epg = new HashMap<String, ArrayList<Program>>();
	/**
	 * Whole hours east of UTC, because integer division truncates toward zero: an offset of
	 * 19800000 ms gives 5, and -12600000 ms gives -3.
	 */
	private int myTimeZone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;

	public static FavoritesFragment init(){
		FavoritesFragment Frag = new FavoritesFragment();

		return Frag;
	}

	/**
	 * Re-reads the current channel and favourites from Main and toggles the placeholder, but
	 * rebuilds neither the rows nor the guide.
	 */
	public void refresh(){
		main = (Main) getActivity();
		main.favoritesfragment = this;

		channelId = main.currentChannel;
		favorites = main.favorites;

		if(favorites.size()>0){
			nofavsblock.setVisibility(View.GONE);
			right.setVisibility(View.VISIBLE);
		} else {
			nofavsblock.setVisibility(View.VISIBLE);
			right.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.channels_menu, container, false);

		// main, favorites and the tables are set before the builders run, because their threads
		// read these fields.
		main = (Main) getActivity();
		main.favoritesfragment = this;

		channelId = main.currentChannel;
		favorites = main.favorites;

		left = (TableLayout) layout.findViewById(R.id.LeftTable);
		right = (TableLayout) layout.findViewById(R.id.RightTable);
		nofavsblock = (RelativeLayout) layout.findViewById(R.id.nofavsblock);

		scrollLeft = (MyScrollView) layout.findViewById(R.id.ChannelsScrollviewLeft);
		scrollRight = (MyScrollView) layout.findViewById(R.id.ChannelsScrollviewRight);

		storage = Storage.getInstance();
		channels = storage.channels;

		token = storage.token;

		scrollLeft.setOnScrollViewListener(new MyScrollView.OnScrollViewListener() {
			@Override
			public void onScrollChanged(MyScrollView v, int l, int t, int oldl, int oldt) {
			}
		});
		
		scrollRight.setOnScrollViewListener(new MyScrollView.OnScrollViewListener() {
			@Override
			public void onScrollChanged(MyScrollView v, int l, int t, int oldl, int oldt) {
			}
		});


		LinearLayout ChannelsTable = (LinearLayout) layout.findViewById(R.id.ChannelsLayout);
		// A tap on the channels area opens Main's menu unless the close dialog or the menu is
		// already showing.
		ChannelsTable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!main.CloseDialogIsVisible && !main.MenuIsVisible){
					main.ShowMenu();
				}
			}
		});

		// Rows and guide are built only when at least one favourite exists; otherwise the
		// placeholder block is shown.
		if(favorites.size()>0){
			right.setVisibility(View.VISIBLE);
			MakeFavoritesTable();
			MakeProgramTable();

			nofavsblock.setVisibility(View.GONE);
		} else {
			right.setVisibility(View.GONE);
			nofavsblock.setVisibility(View.VISIBLE);
		}

		return layout;

	}

	/**
	 * Runs on a new thread and walks every channel in list order, building a row for each whose id
	 * is a favourite, so rows appear in channel-list order rather than the order they were
	 * favourited.
	 */
	private void MakeFavoritesTable(){
		new Thread(){
			public void run(){
				if(channels != null){
					for (int i = 0; i < channels.size(); i++) {

						final int ii = i;
						Channel channel = channels.get(i);
						final String name;
						String number = null;
						TextView tvNumber;
						TextView tvName;
						final ImageView fav;
						BlockingImageView logo;
						final TableRow row;

						String id = channel.id;

						if(favorites.contains(id) && id != null && !id.equals("null")){
							Log.i("ID", id);
							// throws on a non-numeric id
							Integer.valueOf(id);

							// Incrementing first makes the first favourite number 1.
							count++;
							row = (TableRow) main.getLayoutInflater().inflate(R.layout.row_channel, left, false);
							tvNumber = (TextView) row.findViewById(R.id.number);
							tvName = (TextView) row.findViewById(R.id.name);
							fav = (ImageView) row.findViewById(R.id.favicon);
							logo = (BlockingImageView) row.findViewById(R.id.image);

							// An id of 100000 plus the channel index lets ChangeChannel and
							// RemoveFromFavorites find a channel's row; the channel at index 7
							// gets id 100007.
							row.setId(100000 + ii);
							// The tag is the row's zero-based position in the left table.
							// RemoveFromFavorites removes the row itself; with favourites
							// tagged 0, 1 and 2, removing tag 1 leaves two rows that Recount
							// retags 0 and 1 and labels "1" and "2".
							row.setTag(count - 1);
							logo.setTag(channel.logo_url);

							// The logo URL travels in the image view's tag and is fetched
							// asynchronously.
							new DownloadLogo().execute(logo);

							name = channel.name;
							number = String.valueOf(count);

							tvNumber.setText(number);
							tvName.setText(name);

							fav.setImageResource(R.drawable.favorites_on);
							// Tag "1" marks the star as on; the select and unselect helpers read
							// it, and "0" picks the off drawables.
							fav.setTag("1");

							// Shows the off star, in its selected variant if this is the selected
							// row, then removes the favourite by channel index, which also removes
							// this row.
							fav.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if(selectedChannelView != null && row == selectedChannelView){
										fav.setImageResource(R.drawable.favorites_off_selected);
									} else {
										fav.setImageResource(R.drawable.favorites_off);
									}

									RemoveFromFavorites(ii);
								}
							});

							// Moves the selection here, sends the channel index to the channel
							// fragment, the categories fragment and Main, records it and rebuilds
							// the guide.
							row.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									if(selectedChannelView!= null){
										UnSelectChannelRow(selectedChannelView);
									}

									selectedChannelView = v;

									SelectChannelRow(v);

									main.channelfragment.changeChannel(ii);
									main.categoriesFragment.ChangeCurrentChannel(ii);
									((Main) getActivity()).SelectChannel(ii);

									channelId = ii;

									MakeProgramTable();
								}
							});

							// The current channel's row is styled inline before it is attached and
							// becomes the selection.
							if(ii == channelId){
								selectedChannelView = row;

								if(fav.getTag().equals("0")){
									fav.setImageResource(R.drawable.favorites_off_selected);
								} else {
									fav.setImageResource(R.drawable.favorites_on_selected);
								}

								tvNumber.setTextColor(Color.WHITE);
								tvName.setTextColor(Color.WHITE);
								row.setBackgroundColor(main.getResources().getColor(R.color.menu));

							}

							// This loop runs off the UI thread, so each row is attached through
							// runOnUiThread.
							main.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									left.addView(row);
								}
							});

						} //if favorite
					}
				}
			}
		}.start();

	}

	/**
	 * Makes both panes visible and then slides them in.
	 */
	public void ShowTable(){
		Animation animLeft = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_in_left);
		Animation animRight = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_in_right);

		scrollLeft.setVisibility(View.VISIBLE);
		scrollRight.setVisibility(View.VISIBLE);

		scrollLeft.startAnimation(animLeft);
		scrollRight.startAnimation(animRight);

	}

	/**
	 * Hides both panes at once and starts the slide-out animations on them.
	 */
	public void HideTable(){
		Animation animLeft = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_out_left);
		Animation animRight = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_out_right);

		scrollLeft.setVisibility(View.GONE);
		scrollRight.setVisibility(View.GONE);

		scrollLeft.startAnimation(animLeft);
		scrollRight.startAnimation(animRight);

	}

	/**
	 * Appends one row for the channel at this index at the bottom of the list; with three rows,
	 * count becomes 4, the tag is 3 and the label "4". The channel's id string is added to the
	 * shared favourites list.
	 */
	public void AddToFavorites(final int id){
		
		count++;
		
		Channel channel = channels.get(id);

		final String name;
		String number = null;
		TextView tvNumber;
		TextView tvName;
		final ImageView fav;
		BlockingImageView logo;
		final TableRow row;

		String idd = channel.id;

		favorites.add(idd);

		// The row is inflated on the calling thread and attached through runOnUiThread, with the
		// same click handlers as the rows built by MakeFavoritesTable.
		row = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.row_channel, left, false);
		tvNumber = (TextView) row.findViewById(R.id.number);
		tvName = (TextView) row.findViewById(R.id.name);
		fav = (ImageView) row.findViewById(R.id.favicon);
		logo = (BlockingImageView) row.findViewById(R.id.image);

		row.setId(100000 + id);
		row.setTag(count-1);
		logo.setTag(channel.logo_url);

		new DownloadLogo().execute(logo);

		name = channel.name;
		number = String.valueOf(count);

		tvNumber.setText(number);
		tvName.setText(name);

		fav.setImageResource(R.drawable.favorites_on);
		fav.setTag("1");

		fav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedChannelView != null && row == selectedChannelView){
					fav.setImageResource(R.drawable.favorites_off_selected);
				} else {
					fav.setImageResource(R.drawable.favorites_off);
				}

				RemoveFromFavorites(id);
			}
		});

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(selectedChannelView!= null){
					UnSelectChannelRow(selectedChannelView);
				}

				selectedChannelView = v;

				SelectChannelRow(v);

				main.channelfragment.changeChannel(id);
				main.categoriesFragment.ChangeCurrentChannel(id);
				((Main) getActivity()).SelectChannel(id);
				channelId = id;
				MakeProgramTable();
			}
		});

		// If this channel is the current one, the new row takes the selection.
		if(id == channelId){
			selectedChannelView = row;

			if(fav.getTag().equals("0")){
				fav.setImageResource(R.drawable.favorites_off_selected);
			} else {
				fav.setImageResource(R.drawable.favorites_on_selected);
			}

			tvNumber.setTextColor(Color.WHITE);
			tvName.setTextColor(Color.WHITE);
			row.setBackgroundColor(getResources().getColor(R.color.menu));

		}

		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				left.addView(row);
			}
		});

	}

	/**
	 * Takes a channel index; count drops at once and Recount later resets it from the table's
	 * child count. favorites.remove removes the first matching id string.
	 */
	public void RemoveFromFavorites(final int id){
		
		count--;

		Channel channel = channels.get(id);

		String idd = channel.id;

		favorites.remove(idd);

		// The row is looked up by its 100000-based id before the UI work is posted.
		final View row = left.findViewById(100000+id);
		
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {

				// The other fragments are told first; then the row is removed and the rest
				// renumbered, with any exception swallowed.
				main.channelfragment.RemoveFromFavorites(id);
				main.categoriesFragment.RemoveFromFavorites(id);

				try {
					left.removeView(row);
					new Recount().execute();
				} catch (Exception e) {}
			}
		});

	}

	/**
	 * Renumbers the remaining rows 1 to n in table order and resets their tags to 0 to n-1,
	 * posting each label and tag change to the left table's UI queue.
	 */
	private class Recount extends AsyncTask<Void,Void,Void>{
		@Override
		protected Void doInBackground(Void... params) {
			// count is reset to the number of rows that remain.
			count = left.getChildCount();

			for(int i = 0; i < count; i++){
				final int ii = i;
				final View row = left.getChildAt(i);
				final String number = String.valueOf(i+1);

				left.post(new Runnable(){
					@Override
					public void run() {
						TextView tvNumber = (TextView) row.findViewById(R.id.number);
						tvNumber.setText(number);
						row.setTag(ii);
					}
				});
			}

			return null;
		}
	}

	/**
	 * The selected styling is applied while RunableSelectRow runs, on the caller's thread.
	 */
	private void SelectChannelRow(View v){
		final View row = v;
		left.post(RunableSelectRow(row));
	}

	/**
	 * Gives the row the menu background and white text, and picks the selected star by the star's
	 * tag.
	 */
	private Runnable RunableSelectRow(final View row){
			row.setBackgroundColor(getResources().getColor(R.color.menu));

			TextView tvNumber = (TextView) row.findViewById(R.id.number);
			TextView tvName = (TextView) row.findViewById(R.id.name);
			ImageView fav = (ImageView) row.findViewById(R.id.favicon);

			if(fav.getTag().equals("0")){
				fav.setImageResource(R.drawable.favorites_off_selected);
			} else {
				fav.setImageResource(R.drawable.favorites_on_selected);
			}

			tvNumber.setTextColor(Color.WHITE);
			tvName.setTextColor(Color.WHITE);

			return null;
	}


	private void UnSelectChannelRow(View v){
		final View row = v;
		left.post(RunableUnSelectRow(row));
	}

	/**
	 * Restores the row background and black text, and picks the plain star by the star's tag.
	 */
	private Runnable RunableUnSelectRow(final View row){

		row.setBackgroundColor(getResources().getColor(R.color.row));

		TextView tvNumber = (TextView) row.findViewById(R.id.number);
		TextView tvName = (TextView) row.findViewById(R.id.name);
		ImageView fav = (ImageView) row.findViewById(R.id.favicon);

		if(fav.getTag().equals("0")){
			fav.setImageResource(R.drawable.favorites_off);
		} else {
			fav.setImageResource(R.drawable.favorites_on);
		}

		tvNumber.setTextColor(Color.BLACK);
		tvName.setTextColor(Color.BLACK);

		return null;
	}

	/**
	 * Takes a channel index. When that channel has no favourite row, findViewById returns null,
	 * the styling call throws and the catch swallows it; the guide is rebuilt either way.
	 */
	public void ChangeChannel(int id){
		
		channelId = id;

		try{
			View row = left.findViewById(100000+id);

			if(selectedChannelView != null){
				UnSelectChannelRow(selectedChannelView);
			}

			selectedChannelView = row;

			SelectChannelRow(row);
		} catch (Exception e) {}

		MakeProgramTable();
	}

	/**
	 * Looks up by channel index; a channel whose id is null or the text "null" is never a
	 * favourite.
	 */
	public boolean isFavorite(int id){
		Channel channel = channels.get(id);
		String idd = channel.id;
		if(idd != null && !idd.equals("null")){
			return favorites.contains(idd);
		}
		return false;
	}

	/**
	 * Each task holds its own view and image, so several logos can load at once.
	 */
	private class DownloadLogo extends AsyncTask <BlockingImageView, Void, Void>{		
		BlockingImageView v;
		Drawable img;
		
		@Override
		protected Void doInBackground(BlockingImageView... params) {
			v = params[0];
			try{
				// Any failure here, from the URL, the network or decoding, leaves img null;
				// createFromStream returning null for unreadable data leads to the same
				// placeholder.
				String url = (String) v.getTag();
				InputStream content = (InputStream) new URL(url).getContent();
				img = Drawable.createFromStream(content, "name");
				content.close();
			} catch (Exception e) {
				img = null;
			}
			
			// doInBackground runs off the UI thread, so the image is set through the layout's post
			// queue.
			layout.post(new Runnable(){
				@Override
				public void run() {
					if(img == null){
						v.setImageResource(R.drawable.logo2);
					} else {
						v.setImageDrawable(img);
					}
				}
			});
			
			return null;
		}
	}
	
	public void makePrograms(LinearLayout ll){}

	/**
	 * Builds the guide on a worker thread: it clears the right table, fetches the programmes, then
	 * builds and shows the rows.
	 */
	private void MakeProgramTable() {

		final int tempChannelId = channelId; //if user click faster than it sets

		new Thread(){
			// Each build fills its own list, so a second build can't replace it meanwhile
			private ArrayList<Program> programs;

			public void run(){
				// The old guide is cleared on the UI thread before the fetch starts.
				if(right.getChildCount()>0){

					main.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							right.removeAllViews();
						}
					});
				}

				getPrograms();
				makeTable();

			}

			private void getPrograms(){

				// Starts empty, so a skipped or failed fetch leads makeTable to its empty path.
				programs = new ArrayList<Program>();

				// The channel list must be non-empty and the current channel must have a real id;
				// otherwise no request is made.
				if(channels != null && channels.size() != 0 && channels.get(channelId).id != null && !channels.get(channelId).id.equals("null")){

					// Offset in seconds for the gmt parameter: 5 hours gives 18000.
					int timeZone = myTimeZone * 3600;
					// myTimeZone is the device's offset in hours east of UTC. The request date is
					// today's date at that offset.
					Calendar currentDate = Calendar.getInstance(TimeZone.getTimeZone("GMT" + (myTimeZone < 0 ? "" : "+") + myTimeZone));
					int day = currentDate.get(Calendar.DAY_OF_MONTH);
					int month = currentDate.get(Calendar.MONTH);
					int year = currentDate.get(Calendar.YEAR);
					// Builds yyyy-MM-dd with zero padding; Calendar.MONTH is zero-based, so month
					// 2 and day 7 give "-03-07".
					String dateString = String.valueOf(year) + "-" + (month+1<10?"0"+String.valueOf(month+1):String.valueOf(month+1)) + "-" + (day<10?"0"+String.valueOf(day):String.valueOf(day));

					String link = storage.server+"/epgParser/dunerequest/"+channels.get(channelId).id+"/"+dateString+"?token="+token+"&gmt="+timeZone;
					

					String login = storage.login;
					String passwd = storage.passwd;
					// The regex matches "token=" and the value up to the next "&", so only the
					// token value is replaced by the one from the fresh login.
					String newToken = Launcher.reLoginStatic(login, passwd);
					String pattern = "token=[^&]+";
					link = link.replaceAll(pattern, "token="+newToken);

					//Create request
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(link);

					try {
						// The list stays empty, so the POST body has no form fields and every
						// parameter travels in the URL.
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
						HttpResponse response = httpclient.execute(httppost);
						
						String responseContent = EntityUtils.toString(response.getEntity());
						Log.i("Response", responseContent);

						//Parsing JSON
						JSONObject channelCheck;
						JSONArray programsRaw = null;
						try {
							// Expects a top-level JSON array of objects with id, title, start_unix
							// and stop_unix, each kept as a string. A JSON error ends the loop,
							// and programmes parsed before it are kept.
							programsRaw = new JSONArray(responseContent);

							for(int i=0;i<programsRaw.length();i++){

								//Preparing Object for saving program data
								channelCheck = programsRaw.getJSONObject(i);
								Program object = new Program();
								
								object.program_id = channelCheck.get("id").toString();
								object.name = channelCheck.get("title").toString();
								object.start_time = channelCheck.get("start_unix").toString();
								object.stop_time = channelCheck.get("stop_unix").toString();
								
								programs.add(object);
								
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					} catch (ClientProtocolException e) {
					} catch (IOException e) {
					}
					// The connection manager is shut down after each request, whatever the
					// outcome.
					httpclient.getConnectionManager().shutdown();

					// Stored under the channel index as a string.
					epg.put(String.valueOf(channelId), programs);
				}
			}

			private void makeTable(){
				final ArrayList<Program> progrs = programs;
				// With no programmes, the timeline is cleared and the right table stays empty.
				if(progrs == null || progrs.size()==0) {
					main.PrepareTimeline(null); return;
				}

				// All rows go into one vertical LinearLayout that is attached in a single UI step.
				final LinearLayout ll = new LinearLayout(main);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				ll.setLayoutParams(lp);
				ll.setOrientation(LinearLayout.VERTICAL);

				for(int i = 0; i < progrs.size(); i++){
					final Program progr = progrs.get(i);

					final TableRow row;
					row = (TableRow) main.getLayoutInflater().inflate(R.layout.row_programm, right, false);

					// start_time is read as Unix seconds and turned into the device's local clock
					// time.
					long utime = Long.valueOf(progr.start_time);
					int hour = getTimeHours(utime);
					int min = getTimeMin(utime);

					String h;
					String m;

					// Zero padding turns 9 and 5 into "09:05".
					if(hour < 10){
						h = "0" + String.valueOf(hour);
					} else {
						h = String.valueOf(hour);
					}
					
					if(min < 10){
						m = "0" + String.valueOf(min);
					} else {
						m = String.valueOf(min);
					}
					
					String time = h+":"+m;
					String name = progr.name;

					final TextView tvTime = (TextView) row.findViewById(R.id.time);
					final TextView tvName = (TextView) row.findViewById(R.id.name);


					tvTime.setText(time);
					tvName.setText(name);

					// The programme airing now gets the menu background, its index is kept for
					// scrolling and the timeline is prepared with it.
					if(checkProgram(progr)){
						row.setBackgroundColor(main.getResources().getColor(R.color.menu));
						currentProgram = i;

						main.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								main.PrepareTimeline(progr);
							}
						});
					}

					// Only ended programmes of a channel with an archive can be replayed. Tapping the row
					// that is already playing does nothing.
					if(checkRecord(progr)){
						ImageView record =  (ImageView) row.findViewById(R.id.record);
						record.setVisibility(View.VISIBLE);

						row.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(currentRecordView != row)
									getStream(row, progr);
							}
						});
					} else {
						ImageView record =  (ImageView) row.findViewById(R.id.record);
						record.setVisibility(View.INVISIBLE);
					}

					// If the channel changed while building, this table is dropped and nothing is
					// shown or scrolled.
					if(tempChannelId != channelId){
						return; //If user change channel before table created
					} else {

						ll.addView(row);

					}
				}
				main.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Animation animRight = AnimationUtils.loadAnimation(main,R.anim.slide_in_right_fast);

						// A later build for the same channel replaces this one rather than stacking
						right.removeAllViews();
						right.addView(ll);

						ll.startAnimation(animRight);
					}
				});

				main.favoritesfragment.makePrograms(ll);

				// After the table is posted, the worker waits a second before posting
				// ScrollToCurrent, which reads row positions that Android sets only after layout.
				try {
					sleep(1000);
				} catch (Exception e) {
				}

				layout.post(new Runnable(){
					@Override
					public void run() {
						ScrollToCurrent();
					}
				});
			}


			// True only strictly between start and stop: with start 1000 and stop 2000, now 1500
			// is current but now 1000 is not.
			private boolean checkProgram(Program progr){

				long StartTime = Long.valueOf(progr.start_time);
				long EndTime = Long.valueOf(progr.stop_time);
				long CurrentTime = System.currentTimeMillis()/1000L;

				if(CurrentTime > StartTime && CurrentTime < EndTime){
					return true;
				}

				return false;
			}

			// Replayable when the channel's record value is above zero and the programme's stop
			// time has passed.
			private boolean checkRecord(Program progr){

				long EndTime = Long.valueOf(progr.stop_time);
				long CurrentTime = System.currentTimeMillis()/1000L;

				if(channels.get(tempChannelId).record > 0 && CurrentTime > EndTime){
					return true;
				}

				return false;
			}

			private int getTimeHours( long timeStamp){
				// All times use the single shared Calendar c in the device's default zone, whose
				// whole-hour offset gives the request date.
				c.setTimeInMillis(1000L * timeStamp);
				return c.get(Calendar.HOUR_OF_DAY);
			}

			private int getTimeMin( long timeStamp){
				// Timestamps are in seconds and Calendar takes milliseconds, hence the factor of
				// 1000.
				c.setTimeInMillis(1000L * timeStamp);
				return c.get(Calendar.MINUTE);
			}

		}.start();
	}

	/**
	 * Marks the row as playing, builds the archive link from the programme's id and times, and
	 * starts playback after a fresh login.
	 */
	private void getStream(View row, final Program progr) {
		if(currentRecordView != null){
			// The previous row gets its border background back with its top and bottom padding
			// kept and its side padding set to 0.
			int p = currentRecordView.getPaddingTop();
			currentRecordView.setBackgroundResource(R.drawable.style_social_row_border);
			currentRecordView.setPadding(0, p, 0, p);
		}
		currentRecordView = row;
		playingRecord = true;

		// The selected channel row is tinted with the record colour along with the programme row.
		if(selectedChannelView != null){
			selectedChannelView.setBackgroundColor(getResources().getColor(R.color.record));
		}

		row.setBackgroundColor(getResources().getColor(R.color.record));

		final String id = progr.program_id;
		String start = progr.start_time;
		String end = progr.stop_time;


		// The URL carries the programme id twice plus its start and stop times, and ends in
		// ".m3u8".
		final String link = storage.server+"/stb/getlink/"+id+".m3u8?"+
				"token="+token+
				"&pid="+id+
				"&start="+start+
				"&end="+end+
				"&ignore_me=.m3u8";

		final String login = storage.login;
		final String passwd = storage.passwd;
		// The login runs on a worker thread; PlayVideo then passes the link to Main on the UI
		// thread.
		new Thread(){
			public void run(){
				String newToken = Launcher.reLoginStatic(login, passwd);
				String pattern = "token=[^&]+";
				PlayVideo(link.replaceAll(pattern, "token="+newToken));
			}
		}.start();

	}

	private void PlayVideo(final String url) {


		main.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				main.ReloadVideo(url);
			}
		});
	}

	/**
	 * Scrolls so the current programme's row sits mid-view: with a row bottom of 900, a row height
	 * of 60 and a view height of 400, y = 900 - 200 - 30 = 670. It returns null.
	 */
	private Runnable ScrollToCurrent(){

		if(right.getChildCount()!=0){
			LinearLayout ll = (LinearLayout) right.getChildAt(0);

			if(ll != null){
				View v = ll.getChildAt(currentProgram);

				if(v != null){
					int y1 = v.getBottom();
					int y2 = scrollRight.getHeight()/2;
					int y3 = v.getHeight()/2;

					final int y = y1-y2-y3;

					scrollRight.smoothScrollTo(0, y);
				}
			}
		}
		return null;
	}

}
