/*
 * Runs a full-screen TV player screen. It logs in to the service, fetches channels, genres and
 * per-channel programme guides over HTTP, builds the channel, genre and programme tables, and
 * plays the chosen channel's live or archived stream in a VideoView. Startup is a chain:
 * GetChannels logs in and fetches data in the background, InitChannels builds the channel rows,
 * then GetProgramms loads the guide for channel 0 while reloadVideo starts playback. The state
 * shared by all of these is the channels list, the selected channel's programs list, the session
 * token and currentChannelId. currentChannelId is an index into channels and also serves as row id
 * and favourite tag. Two self-reposting Handler timers mark the programme airing now and redraw a
 * progress timeline, and favourites persist in a properties file.
 */
package com.sylavio.teleparktv.controllers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;

import com.sylavio.teleparktv.R;
import com.sylavio.teleparktv.anims.SlideSwitcher;
import com.sylavio.teleparktv.classes.Channel;
import com.sylavio.teleparktv.classes.Genre;
import com.sylavio.teleparktv.classes.Program;
import com.sylavio.teleparktv.classes.Storage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainController extends Activity{


	/**
	 * Loading dialog for the genre view. changeMenu creates and shows it, and InitChannelsGenres
	 * dismisses it, so it must be shown before that task is executed.
	 */
	private ProgressDialog mainLoadingDialog; 
	
	String file = "tvfavs";
	
	/**
	 * Guide cache keyed by the channel index as a string. postChannelProgrammData puts the same
	 * list object that programs then points to.
	 */
	private Map<String,ArrayList<Program>> epg = new HashMap<String,ArrayList<Program>>();
	/**
	 * Genres keyed by their numeric id. A repeated id replaces the earlier entry, and the map is
	 * never cleared between fetches.
	 */
	private Map<Integer,Genre> genres = new HashMap<Integer,Genre>();
	/**
	 * Favourite flags keyed by the channel index as a string, with values "true" or "false". A
	 * missing key counts as not favourite, and any value other than "false" counts as favourite.
	 */
	private Map<String,String> favs = new HashMap<String,String>();
	
	private MediaController mediaController;	
	
	/**
	 * Channels sorted by ascending epg id after each fetch. Every other index in this class (row
	 * ids, favourite tags, currentChannelId) refers to positions in this sorted list.
	 */
	private ArrayList<Channel> channels = new ArrayList<Channel>();
	/**
	 * Guide of the selected channel. It stays null until the first guide load finishes, and both
	 * timers skip their work while it is null.
	 */
	private ArrayList<Program> programs;
	/**
	 * Session token, empty until postLoginData parses one. Every later request appends it to its
	 * URL, so a failed login sends an empty token.
	 */
	private String token = "";
	/**
	 * Counter for stream requests. Each request takes the next number and plays only if the number
	 * is still the latest when it returns. For example, two quick taps take 1 and 2; when request
	 * 1 returns, the counter is 2, so request 1 is dropped.
	 */
	private int streamRequests;
	
	public Activity context;
		
	private VideoView videoView;	
	
	/**
	 * Index into channels of the channel being played. It starts at 0, the first channel after
	 * sorting.
	 */
	private int currentChannelId = 0;
	/**
	 * Index into programs of the programme airing now, set by highlightCurrentProgram and read by the
	 * timeline.
	 */
	private int currentProgramId = 0;
	
	/**
	 * Handler that reruns highlightCurrentProgram. setTimer replaces it, and onDestroy expects it
	 * to be non-null, which holds because onCreate calls resetTimers.
	 */
	private Handler handlerTimerCheckChannel = null;
	private Handler handlerTimeLine =null;
	private Handler menuTimer = new Handler();	
	
	/**
	 * The device's hour offset east of UTC, used both as the gmt query value (times 3600) and
	 * for the zone of the request date.
	 */
	private int myTimeZone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
	
	
	/**
	 * Consumes every touch that reaches the activity itself, so none falls through to the default
	 * handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view lookups below and in every other method assume this layout.
		setContentView(R.layout.main_backup);
	

		final RelativeLayout dialog = (RelativeLayout) findViewById(R.id.LoadingScreen);
		// swallow clicks while the loading screen is shown
		dialog.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    }
		});
		
		// Login, stream resolution and logo downloads run in background threads; the UI thread's
		// policy still permits everything.
		if(Build.VERSION.SDK_INT > 9) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy); 
		}		
			
		context = this;
		
		
		// Starts in all-channels mode, which decides which panels togglePanels slides.
		menuid = 1;		
		
		Properties properties = new Properties();
		
		try {
			// On first run the file does not exist, so the exception is logged and favs stays
			// empty.
			properties.load(openFileInput("data.teleparktv.favs"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


	    // Copies each stored key and value into favs, so checkFav sees the saved state when the
	    // rows are built.
	    for(String key : properties.stringPropertyNames()) {
	        favs.put(key, properties.get(key).toString());
	    }
	    
		
		videoView = (VideoView)findViewById(R.id.video);         	
		
		mediaController = new MediaController(this);
		// The controller starts hidden. reloadVideo replaces it with a new one each time a stream
		// loads.
		mediaController.setVisibility(View.GONE);		

		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		

		
        // Each tap on the video, when it is released, shows or hides the overlay panels; returning
        // true keeps the touch from reaching VideoView.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                    togglePanels();
                return true;
            }
        });		  	    
		
		

		// Starts the startup chain of login, data fetches, channel rows, guide for channel 0 and
		// playback.
		GetChannels pd = new GetChannels();
		pd.execute();
		

		
		// Starts both timers now. They do nothing until programs holds a guide.
		resetTimers();		

		
	}
	
	/**
	 * Posts an empty form to the getlink URL, which carries the token and the programme id with
	 * its start and end, and only logs the response body. Network errors are swallowed.
	 */
	public void postChannelProgrammRecordData(final String idProgram,final String recordStart,final String recordEnd){
		
	  HttpClient httpclient = new DefaultHttpClient();
	  String link = Storage.getInstance().server+"/stb/getlink/"+idProgram+".m3u8?token="+token+"&pid="+idProgram+"&start="+recordStart+"&end="+recordEnd+"&ignore_me=.m3u8";
	  final HttpPost httppost = new HttpPost(link);
	  
	  Log.i("Link","getlink "+idProgram+" "+recordStart+"-"+recordEnd);
      try {

         List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

         httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

         // Execute HTTP Post Request
         HttpResponse response = httpclient.execute(httppost);
         String responseContent = EntityUtils.toString(response.getEntity());
         
        
         Log.i("Response",responseContent);
      } catch (ClientProtocolException e) {
      } catch (IOException e) {
      }		
	}
		
	/**
	 * Downloads an image and decodes it. A stream that BitmapFactory cannot decode yields null,
	 * and connection errors propagate to the caller. It blocks, so showLogo calls it on a worker
	 * thread.
	 */
	Bitmap drawable_from_url(String url) throws java.net.MalformedURLException, java.io.IOException {
	    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(); 
	    connection.setRequestProperty("User-agent","Mozilla/4.0");

	    connection.connect();
	    InputStream input = connection.getInputStream();

	    Bitmap x = BitmapFactory.decodeStream(input);
	    input.close();
	    connection.disconnect();
	    return x;
	    
	}    

	/**
	 * Fetches a channel logo off the UI thread and shows it once it arrives; a failed download
	 * only logs and leaves the image empty.
	 */
	private void showLogo(final ImageView img, final String url) {
		new Thread() {
			public void run() {
				try {
					final Bitmap logo = drawable_from_url(url);
					runOnUiThread(new Runnable() {
						public void run() {
							img.setImageBitmap(logo);
						}
					});
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}.start();
	}


	
	public void onReload(View view){
		reloadVideo();
	}
	

/**
 * Restarts playback of channels[currentChannelId]. It first paints every channel row in the normal
 * colour and the row whose id equals currentChannelId in the selected colour. A Buffering dialog
 * stays up until the player reports prepared. The stream link is resolved on a worker thread, and
 * the controller is attached only when the newest request's URI is set.
 */
public void reloadVideo(){
	ArrayList<View> allViews = new ArrayList<View>();
		
		int id = currentChannelId;
		
		TableLayout parent = (TableLayout)findViewById(R.id.channelTable);
		allViews = getViewsRows(parent);
		Log.i("View","size: "+String.valueOf(allViews.size()));
		for(int i  = 0; i <allViews.size();i++){
			View cV = allViews.get(i);
			// Resets every row, because the previously selected row is not tracked.
			cV.setBackgroundColor(Color.parseColor("#D9e9ecf1"));
		}
		// Row ids are channel indexes, so this finds the selected channel's row. It may find
		// nothing while the table is still empty.
		View v = parent.findViewById(id);
		if(v != null){
	    v.setBackgroundColor(Color.parseColor("#D942c1a4"));	    
		}
      
 		final ProgressDialog pDialog = new ProgressDialog(this);
			pDialog.setMessage("Buffering...");
			pDialog.setIndeterminate(false);			
			pDialog.show();      
      
		try {
			
			// Detaches the old controller before building a new one anchored to the video.
			mediaController = null;
			videoView.setMediaController(mediaController);

			
			
			mediaController = new MediaController(context);
			mediaController.setAnchorView(videoView);
			
			 // postChannelStream does a network request, so it runs off the UI thread; it returns
			 // the redirect target, or the original link when there is none. Only the newest
			 // request is played.
			 final String link = channels.get(currentChannelId).url;
			 final int request = ++streamRequests;
			 new Thread() {
				 public void run() {
					 final Uri video = Uri.parse(postChannelStream(link));
					 runOnUiThread(new Runnable() {
						 public void run() {
							 if(request != streamRequests)
								 return;
							 videoView.setMediaController(mediaController);
							 videoView.setVideoURI(video);
						 }
					 });
				 }
			 }.start();
			 
			
		} catch (Exception e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}
        
        // Dismisses the Buffering dialog once the stream is prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
  

        	
			public void onPrepared(MediaPlayer mp) {
				 try {
					mp.prepare();

					
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				 pDialog.dismiss();     				
			}    
        });      
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own; the stream is reopened and restarted instead.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {  
            public boolean onError(MediaPlayer mp, int what, int extra) {  
            	
            	videoView.stopPlayback(); videoView.resume(); videoView.start();
            	return true;
            }  
    });          
        videoView.requestFocus(); 
        // Called right after setVideoURI may not yet have run. VideoView then starts playback once
        // the URI set on the UI thread is prepared.
        videoView.start();    
}	

/**
 * Plays a given URL directly on the calling thread, with no redirect lookup and no request
 * counter. record picks the row colour: archived playback gets the record colour and live playback
 * gets the selected colour. The rest follows the same steps as reloadVideo().
 */
public void reloadVideo(String url,boolean record){
	ArrayList<View> allViews = new ArrayList<View>();
		
		int id = currentChannelId;
		
		TableLayout parent = (TableLayout)findViewById(R.id.channelTable);
		allViews = getViewsRows(parent);
		Log.i("View","size: "+String.valueOf(allViews.size()));
		for(int i  = 0; i <allViews.size();i++){
			View cV = allViews.get(i);
			cV.setBackgroundColor(Color.parseColor("#D9e9ecf1"));
		}
		View v = parent.findViewById(id);
		if(v != null){
		if(record){
			v.setBackgroundColor(Color.parseColor("#D9fe4a4a"));
		}else{
			v.setBackgroundColor(Color.parseColor("#D942c1a4"));
		}
		}
	    
    
 		final ProgressDialog pDialog = new ProgressDialog(this);
			pDialog.setMessage("Buffering...");
			pDialog.setIndeterminate(false);			
			pDialog.show();      
      
		try {
			
			mediaController = null;
			videoView.setMediaController(mediaController);

			
			
			mediaController = new MediaController(context);
			mediaController.setAnchorView(videoView);
			 Uri video = Uri.parse(url);
			 videoView.setMediaController(mediaController);
			 videoView.setVideoURI(video);
			 

			
		} catch (Exception e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}
        
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
  

        	
			public void onPrepared(MediaPlayer mp) {
				 try {
					mp.prepare();

					
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				 pDialog.dismiss();     				
			}    
        });      
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {  
            public boolean onError(MediaPlayer mp, int what, int extra) {  
            	
            	videoView.stopPlayback(); videoView.resume(); videoView.start();
            	return true;
            }  
    });          
        videoView.requestFocus(); 
        videoView.start();    
}	
	
	public void onPrepared(MediaPlayer mp) {
		 mp.start();
	}
	   
	   /**
	    * Collects only the direct TableRow children of root. Nested views are not searched, and
	    * other child types are skipped.
	    */
	   private static ArrayList<View> getViewsRows(ViewGroup root) {
		    final ArrayList<View> views = new ArrayList<View>();
		    final int childCount = root.getChildCount();
		    for (int i = 0; i < childCount; i++) {
		        final View child = root.getChildAt(i);
		        if (child instanceof TableRow) {
		            views.add(child);
		        }
		    }
		    return views;
		}


	   
	   

	   
	   /**
	    * Holds the table-building job. It is a Thread object, but it is only passed to
	    * runOnUiThread, so its run executes on the UI thread and the thread is never started.
	    */
	   private Thread startChannelProgramm;
	   
	   /**
	    * Rebuilds programTable with one row per entry in programs. Each row shows the start time
	    * and title, and it shows a record button when the channel's archive window covers the
	    * programme. The timers are then restarted, and the rows are built only when start is true.
	    */
	   private void initPrograms(final TableLayout programTable,final boolean start){		   
		   
			   startChannelProgramm = new Thread(new Runnable() {
				    public void run() {

				        // run on ui thread
						   programTable.removeAllViews();
						   // programs must be non-null here. GetProgramms calls this after
						   // postChannelProgrammData has always assigned it.
						   for (int i = 0; i < programs.size(); i++) {
							        final Program object = programs.get(i);
							        final View item = getLayoutInflater().inflate(R.layout.fragment_programm, programTable, false);
							        final TableRow row = (TableRow) item.findViewById(R.id.row);
							        final TextView time = (TextView) item.findViewById(R.id.time);
							        final TextView title = (TextView) item.findViewById(R.id.name);
							        final ImageButton record = (ImageButton) item.findViewById(R.id.record);
							        

							
							        
							        // Channels with record 0 never show the button and get no tap
							        // listener on their rows.
							        if(channels.get(currentChannelId).record > 0){
								        // Guide times are unix seconds stored as strings. A
								        // non-numeric value throws NumberFormatException on the UI
								        // thread.
								        final int start_time = Integer.parseInt(object.start_time); 
								        final int stop_time =  Integer.parseInt(object.stop_time);
								        Log.i("Record Start",String.valueOf(channels.get(currentChannelId).record_start));
								        Log.i("Record Stop",String.valueOf(channels.get(currentChannelId).record_stop));
								        Log.i("Start time",String.valueOf(start_time));
								        Log.i("Stop time",String.valueOf(stop_time));
								        Calendar currentDate = Calendar.getInstance(TimeZone.getTimeZone("Etc/GMT+"+myTimeZone));
								        long currentTime = currentDate.getTimeInMillis()/1000;
								        // Two window rules. When record_start exceeds record_stop,
								        // the row qualifies if it starts at or after record_start
								        // and has already ended by now. Otherwise it qualifies if
								        // it starts at or after record_start and ends at or after
								        // record_stop.
								        if(channels.get(currentChannelId).record_start > channels.get(currentChannelId).record_stop){
									        if(start_time >= channels.get(currentChannelId).record_start && stop_time <= currentTime){
									        	record.setVisibility(View.VISIBLE);
									        	row.setOnTouchListener(new View.OnTouchListener() {
				    								@Override
				    								public boolean onTouch(View v, MotionEvent event) {
				    						    		final int action = event.getAction();
				    						    		switch (action) {
				    						    			case MotionEvent.ACTION_UP:
			    						    					// highlightCurrentProgram resets all rows first, so
			    						    					// the tapped row's record colour set next is the one
			    						    					// that remains. The archive stream for this
			    						    					// programme's span is then requested.
			    						    					highlightCurrentProgram();
			    						    					row.setBackgroundColor(Color.parseColor("#D9fe4a4a"));
			    						    					loadFromStore(object.program_id,String.valueOf(start_time),String.valueOf(stop_time));
				    						    					break;
						    							}
				    						    		return true;
				    								}
				    			        		});
									        }else{
									        	record.setVisibility(View.GONE);
									        }
								        }else{
									        if(start_time >= channels.get(currentChannelId).record_start && channels.get(currentChannelId).record_stop <= stop_time){
									        	record.setVisibility(View.VISIBLE);
									        	row.setOnTouchListener(new View.OnTouchListener() {
				    								@Override
				    								public boolean onTouch(View v, MotionEvent event) {
				    						    		final int action = event.getAction();
				    						    		switch (action) {
				    						    			case MotionEvent.ACTION_UP:
			    						    					highlightCurrentProgram();
			    						    					row.setBackgroundColor(Color.parseColor("#D9fe4a4a"));
			    						    					loadFromStore(object.program_id,String.valueOf(start_time),String.valueOf(stop_time));
				    						    					break;
						    							}
				    						    		return true;
				    								}
				    			        		});
									        }else{
									        	record.setVisibility(View.GONE);
									        }								        	
								        }

								        

							        }else{
							        	record.setVisibility(View.GONE);
							        }
							        

							        // Row id is the programme's index, which highlightCurrentProgram
							        // uses to find the airing row.
							        row.setId(i);
							        // The hour and minute come from the device's default time
							        // zone. Minutes are zero-padded, so 9 h 5 min shows as 9:05.
							        Date date = new Date(Long.valueOf(object.start_time) * 1000L); // *1000 is to convert seconds to milliseconds
							        time.setText(String.valueOf(date.getHours())+":"+(date.getMinutes()<10?"0"+String.valueOf(date.getMinutes()):String.valueOf(date.getMinutes())));
							        title.setText(object.name);
							        title.setPadding(10, 10, 10, 10);
							        
							        programTable.addView(item);
						   }				    	
				    }
				});			   
			   // Each guide load restarts both timers, so the first highlight and the first
			   // timeline draw come about one second later.
			   resetTimers();
			   if(start){
				   runOnUiThread(startChannelProgramm);   
			   }	   
		   
	   }

	   /**
	    * Creates fresh Handlers on the calling thread's looper, which is the UI thread in every
	    * caller here. The check runnable marks the airing programme 1 s after setup and then every
	    * 300000 ms (five minutes). The timeline runnable redraws 1 s after setup and then every
	    * 5000 ms. Both repost themselves unconditionally.
	    */
	   private void setTimer(){
		    handlerTimerCheckChannel = new Handler();
		    
		    handlerTimeLine = new Handler();
		    
		    runnableCheck = new Runnable() {
				
				@Override
				public void run() {
					highlightCurrentProgram();
					handlerTimerCheckChannel.postDelayed(this, 300000);
				}
			}; 			    
		    
		    
		    handlerTimerCheckChannel.postDelayed(runnableCheck, 1000);	
		    runnableTimeline = new Runnable() {	
				@Override
				public void run() {
											
					
					
					// Nothing is drawn until programs holds the current programme's entry.
					if(programs != null){
						if(programs.size() > currentProgramId){

						// currentProgramId is 0 until highlightCurrentProgram finds the airing
						// entry, so the first programme is drawn until then.
						final	Program object = programs.get(currentProgramId);							
						final	View timelineBg = findViewById(R.id.timeLineBg);
						float totalBg = timelineBg.getWidth();
							Calendar currentDate = Calendar.getInstance(TimeZone.getTimeZone("Etc/GMT+"+myTimeZone));
							long time = currentDate.getTimeInMillis() / 1000;
							double start_time = Double.parseDouble(object.start_time);
							double stop_time = Double.parseDouble(object.stop_time);
							
							double totalTime = stop_time - start_time;
							double elapsedTime = time - start_time;
	
							
							double percent = elapsedTime/totalTime*100;
							double percentOneWidth = totalBg/100;
							double currentWidth = percent*percentOneWidth;
							
							
							RelativeLayout timelineFlag = (RelativeLayout) findViewById(R.id.timeFlagBlock);
							RelativeLayout.LayoutParams paramsFlag = (RelativeLayout.LayoutParams) timelineFlag.getLayoutParams();
							paramsFlag.setMargins((int)currentWidth, 40, 0, 0);
							
							TextView percentCurrent = (TextView) findViewById(R.id.percentTimeline);
							TextView percentLast = (TextView) findViewById(R.id.percentLastTimeline);
							
							// Both labels round the same percent, so their sum is always 100.
							// Outside the programme's span the percent can fall below 0 or rise
							// above 100.
							percentCurrent.setText(String.valueOf(Math.round(percent))+"%");
		                	percentLast.setText(String.valueOf(100-Math.round(percent))+"%");
		                	
							View timeline = findViewById(R.id.timeLine);
							android.view.ViewGroup.LayoutParams params = timeline.getLayoutParams();
							params.width = (int) currentWidth;
							timeline.setLayoutParams(params);
							
							Date st = new Date(Long.valueOf(object.start_time) * 1000L); // *1000 is to convert seconds to milliseconds
							Date sp = new Date(Long.valueOf(object.stop_time) * 1000L); // *1000 is to convert seconds to milliseconds
							// Minutes here are not zero-padded, so 9 h 5 min shows as 9.5.
							String programDeadline = st.getHours()+"."+st.getMinutes()+" - "+sp.getHours()+"."+sp.getMinutes();
							TextView currentTitle = (TextView)findViewById(R.id.titleTimeline);
							currentTitle.setText(channels.get(currentChannelId).name+" - "+object.name+" "+programDeadline);
	
						}						
					}
	
					handlerTimeLine.postDelayed(this, 5000);
				}
		    }; 	    
		    handlerTimeLine.postDelayed(runnableTimeline, 1000);

	   }
	   
	   Runnable runnableTimeline = null;
	   Runnable runnableCheck = null;
	   
	   /**
	    * Removes any pending runs from the current handlers before setTimer replaces them. Each
	    * call therefore leaves one chain of each timer instead of stacking more.
	    */
	   private void resetTimers(){

		   if(runnableCheck != null && handlerTimerCheckChannel != null){
			   handlerTimerCheckChannel.removeCallbacks(runnableCheck);   
		   }

		   if(runnableTimeline != null && handlerTimeLine != null){
			   handlerTimeLine.removeCallbacks(runnableTimeline);
		   }

		   setTimer();
		   
	   }
	   

	   /**
	    * Builds the archive link for a programme's start and end. The link is resolved on a worker
	    * thread, and it plays with the record colour only if no newer stream request has been
	    * made. It then toggles the panels.
	    */
	   private void loadFromStore(String id,String start,String end){

			  	final String link = Storage.getInstance().server+"/stb/getlink/"+id+".m3u8?token="+token+"&pid="+id+"&start="+start+"&end="+end+"&ignore_me=.m3u8";	
			  	final int request = ++streamRequests;
			  	// The link is resolved off the UI thread; only the newest request is played
			  	new Thread() {
			  		public void run() {
			  			final String url = postChannelStream(link);
			  			runOnUiThread(new Runnable() {
			  				public void run() {
			  					if(request != streamRequests)
			  						return;
			  					reloadVideo(url,true);   
			  					togglePanels();
			  				}
			  			});
			  		}
			  	}.start();
		   

	   }
	   
	   SlideSwitcher slideCom = new SlideSwitcher();
		   
		   /**
		    * When the channel table is hidden, rows after the first ten are hidden again before
		    * the slide. The top and bottom menus always toggle. The side panels toggled depend on
		    * menuid: 1 and 2 toggle the channel and programme panels, and 3 toggles the genre
		    * panel.
		    */
		   private void togglePanels() {
				if(findViewById(R.id.channelTable).getVisibility() == View.GONE){
					View v = findViewById(R.id.channelTable); 
					if (v != null) {
					    for (int i = 10; i < ((ViewGroup) v).getChildCount(); ++i) {
					        View nextChild = ((ViewGroup) v).getChildAt(i);
					        nextChild.setVisibility(View.GONE);
					    }
					}					
				}
				slideCom.toggle(findViewById(R.id.topMenu),R.anim.top_slide_down,R.anim.top_slide_up,context); //Top Menu
				slideCom.toggle(findViewById(R.id.bottomMenu),R.anim.bottom_slide_up,R.anim.bottom_slide_down,context); //Bottom Menu
				if(menuid == 1){
					slideCom.toggle(findViewById(R.id.channelMenu),R.anim.left_slide_in,R.anim.left_slide_out,context); // All Channels
					slideCom.toggle(findViewById(R.id.programmMenu),R.anim.right_slide_in,R.anim.right_slide_out,context); // Programs
				}
				
				if(menuid == 2){
					slideCom.toggle(findViewById(R.id.channelMenu),R.anim.left_slide_in,R.anim.left_slide_out,context); // All Channels
					slideCom.toggle(findViewById(R.id.programmMenu),R.anim.right_slide_in,R.anim.right_slide_out,context); // Programs
				}
				
				if(menuid == 3){				
					slideCom.toggle(findViewById(R.id.genresMenu),R.anim.left_slide_in,R.anim.left_slide_out,context); // Genres
				}								  
		   }
	  
	    /**
	     * Adds one row per channel, numbered from 1, with its logo, name and favourite icon. It
	     * advances the loading bar by 100/n per channel, so three channels add 33.33 each and the
	     * bar ends at a rounded 100. Tapping a row selects that channel, loads its guide and
	     * restarts playback.
	     */
	    public void initChannels(){
	    	final TableLayout menuTable = (TableLayout) findViewById(R.id.channelTable);
	    	
	    	final TableLayout programTable = (TableLayout) findViewById(R.id.programmTable);
	    	
	    	int index = 1;
	    	for (int i = 0; i < channels.size(); i++) {

	    		double increment = 100.0/channels.size();
	    		progress += increment;
	    		updateProgressBar();
	    		
		    	        final View item = getLayoutInflater().inflate(R.layout.fragment_changels, menuTable, false);
		    	        TableRow row = (TableRow) item.findViewById(R.id.row);
		    	        TextView number = (TextView) item.findViewById(R.id.number);
		    	        ImageView img = (ImageView) item.findViewById(R.id.image);
		    	        ImageView fav = (ImageView) item.findViewById(R.id.favicon);
		    	        TextView text = (TextView) item.findViewById(R.id.name);
		    	        
		    	        // The row id and favourite tag are the channel index. The tap listener
		    	        // reads the id back as the new currentChannelId.
		    	        row.setId(i);
		    	        fav.setTag(i);
		    	        checkFav(fav);
		    	        number.setText(String.valueOf(index));
		    	        text.setText(channels.get(i).name);
		    	        text.setPadding(10, 10, 10, 10);
		    	        showLogo(img, channels.get(i).logo_url);
		    	        row.setOnTouchListener(new View.OnTouchListener() {
		    				@Override
		    				public boolean onTouch(View v, MotionEvent event) {
		    		    		final int action = event.getAction();
		    		    		switch (action) {
		    		    			case MotionEvent.ACTION_UP:
		    		    					// Order matters: timers reset first, then the index is
		    		    					// set so that GetProgramms and reloadVideo both use
		    		    					// the new channel.
		    		    					resetTimers();
		    								currentChannelId = v.getId();
		    					        	
		    								GetProgramms pd = new GetProgramms();
	    									pd.prepareChannel = currentChannelId;
	    									pd.table = programTable;
		    								pd.execute();
		    								reloadVideo();
		    		    				break;
					    		}
		    		    		return true;
		    				}
		        		});
		    	        // Only the first ten rows are visible; togglePanels hides the rest
		    	        // again.
		    	        if(index > 10 ){
		    	        	item.setVisibility(View.GONE);
		    	        }
		    	       
		    	        

		    			// Rows at positions 102, 103 and 104 are built and animated but never
		    			// added to the table.
		    			if((index != 102) && (index != 103) && (index != 104)){
		    				 menuTable.addView(item);
		    			}		    	        
		    			Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
		    			
		    			item.startAnimation(fadeInAnimation);	    	        
		    	       
		    	        index++;
	    	}
	    	
	    }
	    
	    /**
	     * Rebuilds the genre table as a header row per genre, followed by rows for the channels
	     * whose genre_idint equals that genre id. Genres come in HashMap iteration order. Channel
	     * rows show their zero-based index, and tapping one selects it and restarts playback.
	     */
	    public void initChannelsGenres(){
	    	final TableLayout menuTable = (TableLayout) findViewById(R.id.genresTable);
	    	menuTable.removeAllViews();

	    	int index = 1;
	    	for (Map.Entry<Integer, Genre> entry : genres.entrySet()) {
	    	    Integer key = entry.getKey();
	    	    final Genre value = entry.getValue();
	    	    
		    		
		
		    	        final View item = getLayoutInflater().inflate(R.layout.fragment_genres, menuTable, false);
		    	        TableRow row = (TableRow) item.findViewById(R.id.row);
		    	        TextView text = (TextView) item.findViewById(R.id.name);
		    	        
		    	        row.setId(index);
		    	        // Overwritten by the genre name on the next line.
		    	        text.setText(String.valueOf(index));
		    	        text.setText(value.name);
		    	        text.setPadding(10, 10, 10, 10);
		    	        
		    			menuTable.addView(item);
		    	        
		    	        index++;
		    	        for (int i = 0; i < channels.size(); i++) {
		    	        	// key is unboxed for this comparison, so ids are compared by value.
		    	        	if(channels.get(i).genre_idint == key){
		    	        		final View itemCh = getLayoutInflater().inflate(R.layout.fragment_changels, menuTable, false);
		    	        		
		    	        		
		    	    	        TableRow rowCh = (TableRow) itemCh.findViewById(R.id.row);
		    	    	        TextView numberCh = (TextView) itemCh.findViewById(R.id.number);
		    	    	        ImageView imgCh = (ImageView) itemCh.findViewById(R.id.image);
		    	    	        TextView textCh = (TextView) itemCh.findViewById(R.id.name);
		    	    	        final ImageView fav = (ImageView) itemCh.findViewById(R.id.favicon);
		    	    	        
		    	    	        rowCh.setId(i);
		    	    	        fav.setTag(i);
		    	    	        checkFav(fav);
		    	    	        numberCh.setText(String.valueOf(i));
		    	    	        textCh.setText(channels.get(i).name);
		    	    	        textCh.setPadding(10, 10, 10, 10);
		    	    	        
		    	    	        showLogo(imgCh, channels.get(i).logo_url);
		    	    	        

		    	    	        rowCh.setOnTouchListener(new View.OnTouchListener() {
		    	    				@Override
		    	    				public boolean onTouch(View v, MotionEvent event) {
		    	    		    		final int action = event.getAction();
		    	    		    		switch (action) {
		    	    		    			case MotionEvent.ACTION_UP:	
		    	    		    					resetTimers();
		    	    		    					currentChannelId = v.getId();
		    	    					        	reloadVideo();
		    	    		    				break;

		    	    				    		}

		    	    			    	       
		    	    		    		return true;
		    	    				}
		    	        		});
		    	    			menuTable.addView(itemCh);

		    	        	}
		    	        }			    	        
		    	        
		    			
		    	    
		    	}
	    }  
	    
		/**
		 * Posts the device fields and the stored login and password as a UTF-8 form to the auth
		 * endpoint. The token is read from result.token in the JSON reply. A network or JSON error
		 * leaves token unchanged, which is empty on first run. It blocks, so it runs only from
		 * GetChannels.doInBackground.
		 */
		public void postLoginData() {
			Log.i("postLoginData","https://api.tvservice.example/stb/auth");
			  HttpClient httpclient = new DefaultHttpClient();
			  HttpPost httppost = new HttpPost(Storage.getInstance().server+"/stb/auth");
			
			  Storage storage = Storage.getInstance();
			  
		      try {

		         List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		         nameValuePairs.add(new BasicNameValuePair("mac", "00:00:00:00:00:01"));
		         nameValuePairs.add(new BasicNameValuePair("sn", "0001-0002-0003-0004-0005-0006-0007-0008"));
		         nameValuePairs.add(new BasicNameValuePair("login", storage.login));
		         nameValuePairs.add(new BasicNameValuePair("password", storage.passwd));
		         nameValuePairs.add(new BasicNameValuePair("model", "examplevendor__tv102"));
		         httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

		         // Execute HTTP Post Request
		         HttpResponse response = httpclient.execute(httppost);
		         String responseContent = EntityUtils.toString(response.getEntity());
		         
		         Log.i("MyApp","Login response received");
		         try {
					JSONObject json = new JSONObject(responseContent);

					JSONObject j = (JSONObject) json.get("result");
					token = j.get("token").toString();
					Log.i("Token", "received");
		         } catch (JSONException e) {
					e.printStackTrace();
	
		         }
		      } catch (ClientProtocolException e) {
		      } catch (IOException e) {
		      }		
		}

		
		/**
		 * Posts the adult password with the token and only logs the reply. Nothing from the
		 * response is kept.
		 */
		public void postAdultData() {
			Log.i("postAdultData","https://api.tvservice.example/stb/checkAdultPassword/");
		  HttpClient httpclient = new DefaultHttpClient();
		  HttpPost httppost = new HttpPost(Storage.getInstance().server+"/stb/checkAdultPassword?token="+token);
	      httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
	      
		      try {

		         List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		         nameValuePairs.add(new BasicNameValuePair("password", "ADULT_PASSWORD_PLACEHOLDER"));
		         
		         httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

		         // Execute HTTP Post Request
		         HttpResponse response = httpclient.execute(httppost);
		         String responseContent = EntityUtils.toString(response.getEntity());
		         
		         Log.i("MyApp",responseContent);
		         try {
		        	 
					JSONObject json = new JSONObject(responseContent);
					Log.i("responseJSON",json.toString());
		         } catch (JSONException e) {
					e.printStackTrace();
		         }
		      } catch (ClientProtocolException e) {
		      } catch (IOException e) {
		      }		
		}	    
		
		
		 /**
		  * Replaces channels with a new list parsed from the channels array of the reply. The list
		  * is replaced only after the request succeeds, so a network error keeps the old list. A
		  * JSON error keeps the entries parsed before it. The list is then sorted.
		  */
		 public void postChannelData(){
			 Log.i("postChannelData","https://api.tvservice.example/stb/get_channels/");
			  HttpClient httpclient = new DefaultHttpClient();
			  HttpPost httppost = new HttpPost(Storage.getInstance().server+"/stb/get_channels/?token="+token);
			      try {

			    	  
			         List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			         httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

			         // Execute HTTP Post Request
			         HttpResponse response = httpclient.execute(httppost);
			         String responseContent = EntityUtils.toString(response.getEntity());
			         Log.i("Response",responseContent);
			         
			         channels = new ArrayList<Channel>();
					 try {
						 JSONObject json = new JSONObject(responseContent);
						 JSONArray array = json.getJSONArray("channels");
						 
						 for(int i=0;i<array.length();i++)
						 {
							 JSONObject channelCheck = array.getJSONObject(i);
							 
							 Channel object = new Channel();
							 
							 object.id = channelCheck.get("epg_channel_id").toString();
							 object.idint = channelCheck.getInt("epg_channel_id");
							 object.idc = channelCheck.get("channel_id").toString();
							 object.description = channelCheck.get("description").toString();
							 object.logo = R.drawable.i1;
							 object.logo_url = channelCheck.get("logo").toString();
							 object.url = channelCheck.get("media_url").toString();
							 object.genre_id = channelCheck.get("genre_id").toString();
							 object.genre_idint = channelCheck.getInt("genre_id");
							 object.genre = channelCheck.get("genre").toString();
							 
							 // A JSON null turns into the string "null" through toString, so these
							 // checks leave the record fields at their defaults when the server
							 // sends null.
							 if(!channelCheck.get("record_period").toString().equals("null")){
								 object.record = Integer.parseInt(channelCheck.get("record_period").toString());
							 }
							 if(!channelCheck.get("record_start").toString().equals("null")){
								 object.record_start = Integer.parseInt(channelCheck.get("record_start").toString());
							 }
							 if(!channelCheck.get("record_stop").toString().equals("null")){
								 object.record_stop = Integer.parseInt(channelCheck.get("record_stop").toString());
							 }
							 
							 
							 object.name = channelCheck.get("name").toString();
												
							 channels.add(object);
						 }
					 } catch (JSONException e) {
						 	e.printStackTrace();
					 }
			         Log.i("Response","Done");
			      } catch (ClientProtocolException e) {
			      } catch (IOException e) {
			      }
			      
			      
			      // Ascending by numeric epg id, with ties left in their order. This order fixes
			      // every channel index used elsewhere.
			      Collections.sort(channels, new Comparator<Channel>(){
			      
			         public int compare(Channel a, Channel b) {
			            return a.idint==b.idint?0:a.idint<b.idint?-1:1;
			         }
			      });		   
		 }
		 
		 
		 
		 
	    /**
	     * Redirects are turned off so the Location header can be read by hand. A 301 or 302
	     * returns that target; any other status, or an exception, returns the input link, which
	     * is then played as it is.
	     */
	    public String postChannelStream(String link){ 
	    	 HttpClient httpclient = new DefaultHttpClient();

	    	 // Redirects are off, so a 301 or 302 comes back as is.
	    	 httpclient.getParams().setParameter("http.protocol.handle-redirects",false); 
	    	 HttpGet httpget = new HttpGet(link);
	
	      try {
	      
	      HttpResponse response = httpclient.execute(httpget);
	      int statusCode = response.getStatusLine().getStatusCode();
	      String link_redirect = link;
	      if (statusCode == 301 || statusCode == 302) {
	          // The header's toString gives "Location: <target>", so the prefix is stripped to
	          // leave the target. Only the first Location header is used.
	          link_redirect = response.getHeaders("Location")[0].toString();
	          link_redirect = link_redirect.replace("Location: ", "");
	      }
	      
	      Log.i("Redirect","From:"+link+" To:"+link_redirect);
	      
	      return link_redirect;
	      
	      } catch (ClientProtocolException e) {
	      } catch (IOException e) {
	      } finally {
	    	  // Runs on every path, including the successful return, so each call releases its
	    	  // client's connections.
	    	  httpclient.getConnectionManager().shutdown();
	      }
	      Log.i("Video not redirected",link);
	      return link;
	    }	 
	    
	    
	    
	    

		 /**
		  * Adds every entry of the categories array to genres by id. Network or JSON errors leave
		  * the genres that were parsed so far.
		  */
		 public void postChannelCatData(){
			  HttpClient httpclient = new DefaultHttpClient();
			  HttpPost httppost = new HttpPost(Storage.getInstance().server+"/stb/get_genres/?token="+token);
			      try {
			         List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			         httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

			         // Execute HTTP Post Request
			         HttpResponse response = httpclient.execute(httppost);
			         String responseContent = EntityUtils.toString(response.getEntity());
			         Log.i("Response",responseContent);
					 try {
						 JSONObject json = new JSONObject(responseContent);
						 JSONArray array = json.getJSONArray("categories");
						 
						 for(int i=0;i<array.length();i++)
						 {
							 JSONObject channelCheck = array.getJSONObject(i);
				
							 final	Genre object = new Genre();
							 
							 object.id = channelCheck.get("id").toString();
							 object.idint = channelCheck.getInt("id");
							 object.name = channelCheck.get("name").toString();
							 
							 genres.put(channelCheck.getInt("id"), object);
						 }
					 } catch (JSONException e) {
						 	e.printStackTrace();
					 }
			         Log.i("Response","Done");
			      } catch (ClientProtocolException e) {
			      } catch (IOException e) {
			      }		   
		 }
		 
		/**
		 * Loads the guide of channels[channelId] for today's date in the device's whole-hour zone.
		 * The request sends the offset in seconds, so an offset of 2 gives gmt=7200. Each entry
		 * keeps its id, its title and its start and stop unix seconds as strings. It blocks, so it
		 * runs in GetProgramms.doInBackground.
		 */
		public void postChannelProgrammData(final int channelId) {
	

			// Set before the check, so a skipped channel leaves programs empty rather than null.
			programs = new ArrayList<Program>();
			ArrayList<Program> parsed = new ArrayList<Program>();
			
			// Channels with no id, or the literal "null", and an empty channel list keep an empty
			// list and leave epg untouched.
			if(channelId < channels.size() && (channels.get(channelId).id != null) && !"null".equals(channels.get(channelId).id)){
				int timeZone = myTimeZone*3600;
								  
				    // Builds an ID such as "GMT-5" or "GMT+3". Zero gives "GMT+0".
				    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT" + (myTimeZone < 0 ? "" : "+") + myTimeZone));
					final int day = c.get(Calendar.DATE);
					final int month = c.get(Calendar.MONTH);
					final int year = c.get(Calendar.YEAR);
					
					// Formats the date as year-month-day with a two-digit month and day. Calendar
					// months start at 0, so month index 2 becomes "03", and day 7 becomes "07".
					final String dateString = String.valueOf(year)+"-"+(month+1<10?("0"+String.valueOf(month+1)):String.valueOf(month+1))+"-"+(day<10?("0"+String.valueOf(day)):String.valueOf(day));
			  
				    Log.i("Link","https://api.tvservice.example/epgParser/dunerequest/"+channels.get(channelId).id+"/"+dateString+"?gmt="+timeZone);
				  
				  HttpClient httpclient = new DefaultHttpClient();
				  HttpPost httppost = new HttpPost(Storage.getInstance().server+"/epgParser/dunerequest/"+channels.get(channelId).id+"/"+dateString+"?token="+token+"&gmt="+timeZone);
				
				  
				  
				  
			      try {
			         List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

			         httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			 		
			         
			         // Execute HTTP Post Request
			         HttpResponse response = httpclient.execute(httppost);
			         
			         String responseContent = EntityUtils.toString(response.getEntity()); 
			         Log.i("Response",responseContent);
					 try {
						 JSONArray array = new JSONArray(responseContent);
		
						 
						 for(int i=0;i<array.length();i++)
						 {
							 JSONObject channelCheck = array.getJSONObject(i);
				
							 final	Program object = new Program();
							 
							 object.program_id = channelCheck.get("id").toString();
							 object.name = channelCheck.get("title").toString();
							 object.start_time = channelCheck.get("start_unix").toString();
							 object.stop_time = channelCheck.get("stop_unix").toString();															 
							 parsed.add(object);
						 }
					 } catch (JSONException e) {
						 	e.printStackTrace();
					 }
			        
			      } catch (ClientProtocolException e) {
			      } catch (IOException e) {
			      }
			      
			      // The list is filled apart and only then handed to the timers; the cache stores the
			      // same list object that programs points to.
			      programs = parsed;
			      epg.put(String.valueOf(channelId),programs);			    

		}
	   }
	    
	    /**
	     * Loading bar percentage. initChannels adds to it, and it is never reset.
	     */
	    private double progress;
	    
	    /**
	     * Rounds, and clamps at 100, because the summed floating increments can drift either side
	     * of it; the update is posted to the UI thread, so this can be called from a background
	     * thread.
	     */
	    private void updateProgressBar(){
	    	if(progress > 100){
	    		progress = 100;
	    	}
	    	final int show = (int) Math.round(progress);
	    	runOnUiThread(new Runnable() {
	    	    public void run() {
		    		
		    		Log.i("Show", String.valueOf(show));
					ProgressBar pb = (ProgressBar) findViewById(R.id.pb_progressbar);
					pb.setProgress(show);
			    	TextView tv = (TextView) findViewById(R.id.tv_progress);
			    	tv.setText("Progress: "+String.valueOf(show)+"%");
	    	    }
	    	});		    	

	    }
    
	    /*
	     * Async Main Channels Loader
	     */
		class InitChannels extends AsyncTask<Void,Void,Void>{
			
			
			@Override
			protected void onPreExecute() {
					
				super.onPreExecute(); 
				
			}
					 
			/**
			 * initChannels adds views and starts their animations, so it is posted to the UI
			 * thread; the logos are fetched apart.
			 */
			protected Void doInBackground(Void... params){ 		
				
					runOnUiThread(new Runnable() {
					    public void run() {
					    	initChannels();
					    }
					});
				
				return null;
			}
			
	 
			protected void onPostExecute(Void result){

			    super.onPostExecute(result);
			    
		            TableLayout programTable = (TableLayout) findViewById(R.id.programmTable);
		            GetProgramms pd = new GetProgramms();
					pd.prepareChannel = 0;
					pd.table = programTable;
					pd.execute();		         
		            
			         reloadVideo();
			         
			         RelativeLayout dialog = (RelativeLayout) findViewById(R.id.LoadingScreen);
			         dialog.setVisibility(View.GONE);
			         
			}
		}	  
		
		/**
		 * Finds the first programme whose span contains the current time, where both ends count.
		 * It stores that programme's index as currentProgramId, repaints every programme row with
		 * the border style, and paints the matching row, whose id is that index. It then scrolls
		 * so the row sits about five rows below the top; a row 60 px tall with its bottom at 600
		 * scrolls to 300, and negative values clamp to 0. If nothing matches, nothing changes, and
		 * the old currentProgramId is kept.
		 */
		private void highlightCurrentProgram(){
			
			if(programs != null){
				boolean found = false;
				for (int i = 0; i< programs.size();i++){
					if(!found){
						final Program object = programs.get(i);
						long start_time = 0;
						long stop_time = 0;
						
						start_time = Long.parseLong(object.start_time);
						stop_time = Long.parseLong(object.stop_time);
						
						Calendar currentDate = Calendar.getInstance(TimeZone.getTimeZone("Etc/GMT+"+myTimeZone));
						long time = currentDate.getTimeInMillis()/1000;
						
						if((time >= start_time) && (time <=stop_time)) {		
							found = true;
							currentProgramId = i;
							ArrayList<View> allViews = new ArrayList<View>();
								
								int id = currentProgramId;
								TableLayout parent = (TableLayout)findViewById(R.id.programmTable);
								allViews = getViewsRows(parent);
								
								for(int j  = 0; j <allViews.size();j++){
									View cV = allViews.get(j);
									cV.setBackgroundResource(R.drawable.style_social_row_border);
								}
								View v = parent.findViewById(id);
								if(v != null){
							    v.setBackgroundColor(Color.parseColor("#D942c1a4"));	
							    final ScrollView menuScroll = (ScrollView)findViewById(R.id.programmTableScroll);
							    menuScroll.scrollTo(0, (v.getBottom()-(v.getHeight()*5))<0?0:v.getBottom()-(v.getHeight()*5));	
								}
						}
						
					}

				}
				
			}

		}
		/**
		 * Panel mode, set from the tapped menu item's tag. The labels in changeMenu give 1 as all
		 * channels, 2 as favourites and 3 as categories.
		 */
		private int menuid;
		/*
		 * This menu for change category View Channels
		 */
		public void changeMenu (final View v){
			
			Runnable m_handlerTask = new Runnable() { 
			    @Override 
			    public void run() { 
					
					final TextView allChannels = (TextView) findViewById(R.id.allChannels);
					final TextView categories = (TextView) findViewById(R.id.categories);
					
					TextView favs = (TextView) findViewById(R.id.favs);
					allChannels.setTextColor(Color.parseColor("#ffffff"));
					categories.setTextColor(Color.parseColor("#ffffff"));
					favs.setTextColor(Color.parseColor("#ffffff"));
					
					
					
					final	Integer tag = Integer.valueOf(v.getTag().toString()); 
						menuid = tag;		
						switch (menuid) {
						case 1:
							//All Channels
							allChannels.setTextColor(Color.parseColor("#bafe01"));
							slideCom.hide(findViewById(R.id.genresMenu),R.anim.right_slide_out,context); // Genres
							slideCom.hide(findViewById(R.id.favsMenu),R.anim.right_slide_out,context); // Favourites
							break;
						case 2:
							favs.setTextColor(Color.parseColor("#bafe01"));
							slideCom.hide(findViewById(R.id.channelMenu),R.anim.left_slide_out,context); // All Channels						
							slideCom.hide(findViewById(R.id.programmMenu),R.anim.right_slide_out,context); // Programs
							slideCom.hide(findViewById(R.id.genresMenu),R.anim.right_slide_out,context); // Genres
							break;	
						case 3:
							categories.setTextColor(Color.parseColor("#bafe01"));
							
							
							
							slideCom.hide(findViewById(R.id.channelMenu),R.anim.left_slide_out,context); // All Channels						
							slideCom.hide(findViewById(R.id.programmMenu),R.anim.right_slide_out,context); // Programs
							slideCom.hide(findViewById(R.id.favsMenu),R.anim.right_slide_out,context); // Favourites
					    	mainLoadingDialog = new ProgressDialog(context);
					    	mainLoadingDialog.setMessage("Loading...");
					    	mainLoadingDialog.setIndeterminate(false);
					    	mainLoadingDialog.setCancelable(false);
					    	mainLoadingDialog.show();								
							
							InitChannelsGenres pd = new InitChannelsGenres();
							pd.execute();
							
							slideCom.toggle(findViewById(R.id.genresMenu),R.anim.left_slide_in,R.anim.left_slide_out,context); // Genres
							
							break;		
						}
						
						
					
			    } 
			}; 
		 // Runs synchronously on the caller's thread. Nothing here is posted.
		 m_handlerTask.run();
		}
	
		/**
		 * Flips the favourite for the icon's channel, then writes the whole map to the file, so
		 * each tap persists right away.
		 */
		public void setFav(View v){
			checkSetFav(v);
			updateFavs();
		}
		/**
		 * v must be an ImageView whose tag is the channel index. A stored "false" becomes "true",
		 * any other stored value becomes "false", and a missing key becomes "true", with the icon
		 * updated to match.
		 */
		public void checkSetFav(View v){
			ImageView image = (ImageView) v;
			String tag = v.getTag().toString();
			if(favs.get(tag) != null){
				
					if(favs.get(tag).toString().equals("false")){
						favs.put(tag, "true");
						image.setImageResource(R.drawable.fav_on);
					}else{
						favs.put(tag, "false");					
						image.setImageResource(R.drawable.fav_off);
					}
			}else{
					favs.put(tag, "true");
					image.setImageResource(R.drawable.fav_on);		
			}
		}			
		
		/**
		 * Only sets the icon from favs and never changes the map. A missing key shows as off.
		 */
		public void checkFav(View v){
			ImageView image = (ImageView) v;
			String tag = v.getTag().toString();
			if(favs.get(tag) != null){	
					if(favs.get(tag).toString().equals("false")){					
						image.setImageResource(R.drawable.fav_off);
					}else{					
						image.setImageResource(R.drawable.fav_on);
					}
			}else{					
				image.setImageResource(R.drawable.fav_off);	
			}
		}
		
		/**
		 * Copies every entry into Properties and stores it with MODE_PRIVATE, which replaces the
		 * earlier file, so the file always mirrors the whole map.
		 */
		public void updateFavs(){
			Properties properties = new Properties();
			
		    for(Map.Entry<String, String> entry : favs.entrySet()) {
		    	properties.put(entry.getKey(), entry.getValue());
            }
		    
		    try {
				properties.store(openFileOutput("data.teleparktv.favs", MODE_PRIVATE), null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Builds the genre table on the UI thread. Because that post is queued before
		 * onPostExecute, the dialog from changeMenu closes after the table exists.
		 */
		class InitChannelsGenres extends AsyncTask<Void,Void,Void>{
			 
			
			@Override
			protected void onPreExecute() {
					
		        super.onPreExecute();	    	
				
			}
					 
			protected Void doInBackground(Void... params){
				runOnUiThread(new Runnable() {
				    public void run() {
				    	initChannelsGenres();
				    }
				});		

				return null;
			}
			
	 
			protected void onPostExecute(Void result){

			    super.onPostExecute(result);
			    mainLoadingDialog.dismiss();
			}
		}	
		
		/**
		 * Fetches the guide for prepareChannel in the background, then builds table with it on the
		 * UI thread. table must be set before execute. A cancel-proof dialog covers the load and
		 * is dismissed after the rows are built.
		 */
		public class GetProgramms extends AsyncTask<Void,Void,Void>{
			
			private ProgressDialog loadingDialog;
			public int prepareChannel = 0;
			public TableLayout table; 
			
			@Override
			protected void onPreExecute() {
					
		        super.onPreExecute();	 
		        
		        loadingDialog = new ProgressDialog(context);
		        loadingDialog.setMessage("Loading...");
		        loadingDialog.setIndeterminate(false);
		        loadingDialog.setCancelable(false);
		        loadingDialog.show();  
			}
					 
			protected Void doInBackground(Void... params){ 
				int channelNumber = prepareChannel;
					postChannelProgrammData(channelNumber);
					
					return null;
			}
			
	 
			protected void onPostExecute(Void result){
			    super.onPostExecute(result);
			    initPrograms(table,true);
			    loadingDialog.dismiss();
			}
		}	    
	    
	    /**
	     * Login runs first in doInBackground, so token is set before the requests that use it.
	     */
	    class GetChannels extends AsyncTask<Void,Void,Void>{

	
			
			@Override
			protected void onPreExecute() {
					
		        super.onPreExecute();	    	
			}
					 
			protected Void doInBackground(Void... params){ 		
					
					postLoginData();
					postChannelData();
					postChannelCatData();
					postAdultData();
			
				return null;
			}
			
	 
			protected void onPostExecute(Void result){

			    super.onPostExecute(result);
			    
			    InitChannels pd = new InitChannels();
				pd.execute();
			}
		}
	    
	    /**
	     * The timers re-post themselves, so they are removed when the activity goes.
	     */
	    @Override
	    protected void onDestroy() {
	    	handlerTimerCheckChannel.removeCallbacks(runnableCheck);
	    	handlerTimeLine.removeCallbacks(runnableTimeline);
	    	super.onDestroy();
	    }

	    @Override
	    public void onBackPressed() {
	    	if(findViewById(R.id.topMenu).getVisibility() == View.VISIBLE){
	    	       togglePanels();
	    	}else{
				super.onBackPressed();
	    	}
	    } 	    
}
