/*
 * Two-pane channel browser shown inside Main: the left table lists genres from Storage in key
 * order, the right table lists the channels of the selected genre with logo, name and a favourite
 * toggle. Rows are inflated on background threads into detached layouts and attached through
 * runOnUiThread. Channel rows get the view id channel index plus 10000, which is how
 * RemoveFromFavorites, AddToFavorites and ChangeCurrentChannel find them later. onCreateView
 * registers this fragment as main.categoriesFragment, and selecting a channel updates Main, the
 * channel fragment and the favorites fragment together.
 */
package com.sylavio.teleparktv.fragments;

import android.content.Intent;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sylavio.teleparktv.Main;
import com.sylavio.teleparktv.R;
import com.sylavio.teleparktv.classes.BlockingImageView;
import com.sylavio.teleparktv.classes.Channel;
import com.sylavio.teleparktv.classes.Genre;
import com.sylavio.teleparktv.classes.MyScrollView;
import com.sylavio.teleparktv.classes.Storage;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class CategoriesFragment extends Fragment {

	private View layout; // Parent view
	/**
	 * Highlighted genre row; its tag holds the genre id, which MakeChannelTable's deferred UI
	 * steps compare against to drop builds for a genre no longer selected.
	 */
	private View selectedGenreView; // Current
	/**
	 * Highlighted channel row, or null when the current channel is not among the shown genre's
	 * rows.
	 */
	private View selectedChannelView; // Channel is selected
	private TableLayout left,right; // Layouts
	/**
	 * unsortedGenres is Storage's map; genres is a TreeMap copy, so it iterates in ascending
	 * Integer key order.
	 */
	public Map<Integer,Genre> genres,unsortedGenres; // Genres
	/**
	 * Position in channels of the playing channel, kept in step with main.currentChannel.
	 */
	private int channelId; // Channel
	/**
	 * Channel list from Storage; list positions are the ids passed to Main and the other
	 * fragments.
	 */
	private ArrayList<Channel> channels; // Channels
	private MyScrollView scrollLeft,scrollRight; // Scrollviews
	private Main main; // Main activity
	private Storage storage = Storage.getInstance(); // Application storage

	public static CategoriesFragment init() {
		CategoriesFragment Frag = new CategoriesFragment();
		return Frag;
	}
	public void refresh(){
	}
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Get interface
		layout = inflater.inflate(R.layout.channels_menu, container, false);
		
		// Get main
		main = ((Main) getActivity());
		// Registering here lets Main forward favourite and channel changes to this fragment.
		main.categoriesFragment = this;
		// Read once at creation; later updated through setCurrentChannel and ChangeCurrentChannel.
		channelId = main.currentChannel;
		
		// Get tables
		left = (TableLayout) layout.findViewById(R.id.LeftTable);
		right = (TableLayout) layout.findViewById(R.id.RightTable);
		
		// Get scrollviews
		scrollLeft = (MyScrollView) layout.findViewById(R.id.ChannelsScrollviewLeft);
		scrollRight = (MyScrollView) layout.findViewById(R.id.ChannelsScrollviewRight);
		
		// Get storage
		storage = Storage.getInstance();
		// Get channels
		channels = storage.channels;
		unsortedGenres = storage.genres;
		// Get genres
		genres = new TreeMap<Integer, Genre>(unsortedGenres);

		// Scroll listeners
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

        LinearLayout ChannelsLayout = (LinearLayout) layout.findViewById(R.id.ChannelsLayout);
        ChannelsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the layout opens Main's menu only when neither the close dialog nor the
                // menu is already showing.
                if(!main.CloseDialogIsVisible && !main.MenuIsVisible)
                    main.ShowMenu();
            }
        });
        
        // Build tables
        MakeGenresTable();

		return layout;
	}
	
	public void ShowTable(){
		// Slide in table
		Animation animLeft = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_in_left);
		Animation animRight = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_in_right);
		// Views are made visible before the slide-in starts so the animation can be seen.
		scrollLeft.setVisibility(View.VISIBLE);
        scrollRight.setVisibility(View.VISIBLE);
        scrollLeft.startAnimation(animLeft);
        scrollRight.startAnimation(animRight);
	}
	
	public void HideTable(){
		// Slide out table
		Animation animLeft = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_out_left);
		Animation animRight = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_out_right);
        // Both tables are set GONE before the slide-out animation is started.
        scrollLeft.setVisibility(View.GONE);
        scrollRight.setVisibility(View.GONE);
        scrollLeft.startAnimation(animLeft);
        scrollRight.startAnimation(animRight);
	}
	
	// Builds left table
	private void MakeGenresTable(){
		// Do we have genres?
		if (genres == null || genres.size() == 0)
			return;

		// In new thread
		new Thread() {
			// Genre rows are inflated off the UI thread into a detached LinearLayout; only the
			// final addView to the left table is posted to the UI thread.
			public void run() {
						int index = 1; // Row index
						
						// Create layout
						LinearLayout layout = new LinearLayout(main);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
						layout.setLayoutParams(lp);
						layout.setOrientation(LinearLayout.VERTICAL);

						// For each genre
						for (Map.Entry<Integer, Genre> entry : genres.entrySet()) {
							// Row tag is the genre's id string rather than the map key; channels
							// are matched against it through genre_id.
							String key = entry.getValue().id;
							Genre genre = entry.getValue();

							// Create row
							TableRow row = (TableRow) main.getLayoutInflater().inflate(R.layout.row_category,left, false);
							TextView tvNumber = (TextView) row.findViewById(R.id.CategoryName);
							tvNumber.setText(genre.name);
							row.setTag(key);

							// If first row
							if (index == 1) {
								selectedGenreView = row; // Save this view
								row.setBackgroundColor(main.getResources().getColor(R.color.menu)); // Change color
								tvNumber.setTextColor(main.getResources().getColor(R.color.row)); // Change text color
								MakeChannelTable(key); // Paste channels
							}

							index++; // Increase row index

							// Set color listeners
							row.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Tapping the genre already selected does nothing.
									if (selectedGenreView != v) {
										UnSelectGenreRow(selectedGenreView); // Reset old
										SelectGenreRow(v); // Select new
										// selectedGenreView is updated immediately, before the
										// posted colour changes run, so MakeChannelTable's later
										// checks already see the new genre.
										selectedGenreView = v; // Save current
										MakeChannelTable(key); // Paste channels
									}

								}
							});
							
							// Paste row
							layout.addView(row);
						}

						// Paste layout
						main.runOnUiThread(new Runnable() {
							public void run() {
								left.addView(layout);
							}
						});
			};
		}.start();

	}
	// Builds right table
	private void MakeChannelTable(final String key) {		
        // Slide-out runs only when the table has content; the removal itself waits for the delay
        // below.
        if( right.getChildCount() > 0 )
        {
        	// Slide out
        	main.runOnUiThread( new Runnable (){
        		public void run(){
            		Animation animRight = AnimationUtils.loadAnimation(main,R.anim.slide_out_right);
    		        right.startAnimation(animRight);
        			
        		}
        	});
        }
          	
		
		// Delay
		new Thread() {
		    public void run() {
		        try {
		            // The 250 ms pause lets the slide-out play before the table is cleared and
		            // refilled.
		            Thread.sleep(250);
		          } catch (Exception e) { }
		    	
		    	main.runOnUiThread( new Runnable (){
		    		public void run(){
		    			// A genre tapped meanwhile clears and fills the table itself
		    			if( right.getChildCount() > 0 && key.equals(selectedGenreView.getTag()) )
		    	        {
		    	        	right.removeAllViews();
		    	        }
		    		}
		    	});
		    
		    	// Create layout
				LinearLayout layout = new LinearLayout(main);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.setLayoutParams(lp);
				layout.setOrientation(LinearLayout.VERTICAL);
			    
		    

		    	int index = 1;
		    	for (int i = 0; i < channels.size(); i++) {
		    		final Channel channel = channels.get(i);

		    		// Only channels whose genre_id equals the selected genre key get a row.
		    		if (!channel.genre_id.equals(key))
		    			continue;
		    		
		    		// Channel list position captured for the listeners; it is the id used
		    		// everywhere else.
		    		final int ii = i;

		    		// Create row
		    		TableRow row = (TableRow) main.getLayoutInflater().inflate(R.layout.row_channel_info, left,false);
		    		ImageButton tvNumber = (ImageButton) row.findViewById(R.id.number);
		    		TextView tvName = (TextView) row.findViewById(R.id.name);
		    		final ImageView fav = (ImageView) row.findViewById(R.id.favicon);
		    		final BlockingImageView logo = (BlockingImageView) row.findViewById(R.id.image);
		    		
		    		// Id is list position plus 10000, e.g. the channel at position 5 gets 10005;
		    		// the lookup methods below use the same offset.
		    		row.setId(i+10000);
		    		Log.i("", String.valueOf(row.getId()));
		    		
		    		// Set channel logo
		    		logo.setTag(channel.logo_url);
		    		// Each row starts its own download task.
		    		new DownloadLogo().execute(logo);

		    		String name = channels.get(ii).name;

		    		index++;
		    		
		    		tvNumber.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View v) {
		    				switch (v.getId()) {
		    					case R.id.number: {
		    						// Opens CategoriesTables with the tapped channel passed as an
		    						// intent extra.
		    						Intent intent = new Intent(main.getApplicationContext(), CategoriesTables.class);
		    						intent.putExtra("channel", channels.get(ii));
		    						startActivity(intent);
		    						break;
		    					}
		    				}
		    						
		    			}
		    		});
		    		
		    		tvName.setText(name);
		    		
		    		// Set favorites icons
		    		if (main.favoritesfragment.isFavorite(ii)) {
		    			fav.setTag("1");
		    			fav.setImageResource(R.drawable.favorites_on);
		    		}
		    		else {
		    			fav.setTag("0");
		    			fav.setImageResource(R.drawable.favorites_off);
		    		}

		    		// Favorites click listener
		    		fav.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View v) {
		    				// The toggle flips the tag, and the icon variant depends on whether
		    				// this row is the highlighted one.
		    				if (v.getTag().equals("1")) {
		    					v.setTag("0");
		    					if (row == selectedChannelView) {
		    						fav.setImageResource(R.drawable.favorites_off_selected);
		    					} else {
		    						fav.setImageResource(R.drawable.favorites_off);
		    					}
		    					main.favoritesfragment.RemoveFromFavorites(ii);
		    				} else {
		    					v.setTag("1");
		    					if (row == selectedChannelView) {
		    						fav.setImageResource(R.drawable.favorites_on_selected);
		    					} else {
		    						fav.setImageResource(R.drawable.favorites_on);
		    					}

		    					main.channelfragment.AddToFavorites(ii);
		    					main.favoritesfragment.AddToFavorites(ii);
		    				}
		    			}
		    		});

		    		// Set channel click listener
		    		row.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View v) {
		    				// If we didn't select this channel
		    				if (channelId != ii) {
		    					// Reset change color
		    					if (selectedChannelView != null)
		    						UnSelectChannelRow(selectedChannelView);
		    					// Save row view
		    					selectedChannelView = v;
		    					// Select this channel
		    					SelectChannelRow(row);
		    					// Start player
		    					setCurrentChannel(ii);
		    					((Main) getActivity()).SelectChannel(ii);
		    				}
		    			}
		    		});

		    		// Select current channel
		    		if (ii == channelId) {
		    			selectedChannelView = row; // Save row view
		    			if (fav.getTag().equals("0"))
		    				fav.setImageResource(R.drawable.favorites_off_selected);
		    			else
		    				fav.setImageResource(R.drawable.favorites_on_selected);
		    			// Chage color
		    			tvName.setTextColor(Color.WHITE);
		    			row.setBackgroundColor(main.getResources().getColor(R.color.menu));
		    		}

		    		// Add row
		    		layout.addView(row);
		    	}
		    
			    main.runOnUiThread( new Runnable (){
			    	public void run(){
			    		// Only the genre still selected is shown
			    		if (!key.equals(selectedGenreView.getTag()))
			    			return;
			    		Animation animRight = AnimationUtils.loadAnimation(main,R.anim.slide_in_right);
			    		// Clears whatever is present, so if two builds for the same genre finish,
			    		// the later one replaces the earlier.
			    		right.removeAllViews();
			    		right.addView(layout);
			    		layout.startAnimation(animRight);
			    	}
			    });
			    
		    };
		 }.start();
		
	}
	
	// Select channel row
	private void SelectChannelRow(final View row) {
		// Changes are posted to the UI thread so the helper works from any thread; it needs the
		// fragment attached, since getActivity is used.
		getActivity().runOnUiThread( new Runnable (){
			public void run(){
		 		row.setBackgroundColor(getResources().getColor(R.color.menu));
				TextView tvName = (TextView) row.findViewById(R.id.name);
				ImageView fav = (ImageView) row.findViewById(R.id.favicon);
				if (fav.getTag().equals("0"))
					fav.setImageResource(R.drawable.favorites_off_selected);
				else
					fav.setImageResource(R.drawable.favorites_on_selected);
				tvName.setTextColor(Color.WHITE);
			}
		 }); 
	}

	// Unselect channel row
	private void UnSelectChannelRow(final View row) {
		getActivity().runOnUiThread( new Runnable (){
			public void run(){
		 		// Restores the plain row colour and the unselected icon for the current favourite
		 		// state.
		 		row.setBackgroundColor(getResources().getColor(R.color.row));
				TextView tvName = (TextView) row.findViewById(R.id.name);
				ImageView fav = (ImageView) row.findViewById(R.id.favicon);
				if (fav.getTag().equals("0"))
					fav.setImageResource(R.drawable.favorites_off);
				else
					fav.setImageResource(R.drawable.favorites_on);
				tvName.setTextColor(Color.BLACK);
			}
		 }); 
	}
	
	// Select genre row
	private void SelectGenreRow(final View row) {
		getActivity().runOnUiThread( new Runnable (){
			public void run(){
		 		// Selected genre swaps the colours: menu background with row-coloured text.
		 		row.setBackgroundColor(getResources().getColor(R.color.menu));
				TextView tvNumber = (TextView) row.findViewById(R.id.CategoryName);
				tvNumber.setTextColor(getResources().getColor(R.color.row));
			}
		 }); 
	}
	// Unselect genre row
	private void UnSelectGenreRow(final View row) {
		getActivity().runOnUiThread( new Runnable (){
			public void run(){
		 		// Unselected genre uses row background with menu-coloured text, the reverse of
		 		// SelectGenreRow.
		 		row.setBackgroundColor(getResources().getColor(R.color.row));
				TextView tvNumber = (TextView) row.findViewById(R.id.CategoryName);
				tvNumber.setTextColor(getResources().getColor(R.color.menu));
			}
		 });  
	}
	
	// Change current channel
	private void setCurrentChannel(int id){
		// Keeps this fragment, Main, the channel fragment and the favorites fragment pointing at
		// the same position.
		channelId = id;
		main.currentChannel = id;
		main.channelfragment.changeChannel(id);
		main.favoritesfragment.ChangeChannel(id);
	}
	
	// Remove from favorites
	public void RemoveFromFavorites(int id){
		// Finds the row by the plus-10000 id; it is null when the channel's genre is not shown,
		// and then only a log line is written.
		View row = right.findViewById(id + 10000);
		if (row == null) {
			Log.i("fail", "failed to find view (categories fragment)");
		} else {
			ImageView fav = (ImageView) row.findViewById(R.id.favicon);
			fav.setTag("0");
			// Icon variant depends on whether the row is the highlighted one.
			if (selectedChannelView != null && selectedChannelView == row) {
				fav.setImageResource(R.drawable.favorites_off_selected);
			} else {
				fav.setImageResource(R.drawable.favorites_off);
			}
		}
	}
	
	// Add to favorites
	public void AddToFavorites(int id){
		// Same lookup as RemoveFromFavorites; a channel outside the shown genre only logs.
		View row = right.findViewById(id+10000);
		if( row == null ){
			Log.i("fail", "failed to find view (categories fragment)");
		}
		else{
			ImageView fav = (ImageView) row.findViewById(R.id.favicon);
			fav.setTag("1");
			// If is selected
			if( selectedChannelView != null && selectedChannelView == row )
				fav.setImageResource(R.drawable.favorites_on_selected);
			else
				fav.setImageResource(R.drawable.favorites_on);
		}
	}
	
	// Change channel
	public void ChangeCurrentChannel(int id){
		// channelId changes even when the row is absent, so a later rebuild of that genre
		// highlights it when it is built.
		channelId = id;
		try{
			View row = right.findViewById(id+10000);
			
			if( selectedChannelView != null )
				UnSelectChannelRow( selectedChannelView );
			
			// The row is absent when the channel is not in the shown genre
			if( row != null )
				SelectChannelRow(row);
			// Becomes null when the row is absent, so the next change skips the unselect step.
			selectedChannelView = row;
			
		}catch( Exception e){
			
		}
	}
	
    /**
     * Fetches the image at the URL stored in the view's tag on a background thread and shows it in
     * onPostExecute on the UI thread; one task instance serves exactly one view.
     */
    private class DownloadLogo extends AsyncTask<BlockingImageView, Void, Void> {
   	 	BlockingImageView v;
   	 	Drawable img;
   	   protected Void doInBackground(BlockingImageView... arg0) {
   	         v = arg0[0];
   	        try{
   	        	String URL = (String) v.getTag();
      	     InputStream content = (InputStream)new URL(URL).getContent();
                 img = Drawable.createFromStream(content , "name");
                 content.close();
   	        }catch(Exception e ){
   	        	// Any failure, whether bad URL, network or stream error, leads to the fallback
   	        	// logo.
   	        	img = null;
   	        }
   	        return null;
   	   }
   	   protected void onPostExecute(Void result) {
           // createFromStream returning null on undecodable data also lands on the fallback logo.
           if( img == null )
               v.setImageResource(R.drawable.logo2);
           else
               v.setImageDrawable(img);
   	     super.onPostExecute(result);
   	   }

    }
}
