/*
 * Shows one channel's details and its program schedule for the current day. onCreate reads the
 * Channel passed in the intent, starts an AsyncTask that loads the channel logo, and fills in the
 * name and description. It then starts a worker thread that posts to the server's EPG endpoint,
 * parses the JSON array into Program objects, and builds a vertical list of inflated rows. Finally
 * it passes that list to the UI thread, which attaches it with a slide animation.
 */
package com.sylavio.teleparktv.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sylavio.teleparktv.R;
import com.sylavio.teleparktv.classes.BlockingImageView;
import com.sylavio.teleparktv.classes.Channel;
import com.sylavio.teleparktv.classes.Program;
import com.sylavio.teleparktv.classes.Storage;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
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

public class CategoriesTables extends Activity {
	
	Channel channel=null;
	ArrayList<Program> programs;
	/**
	 * Whole-hour offset of the device zone; integer division truncates, so a +5:30 offset
	 * (19800000 ms) becomes 5.
	 */
	private int myTimeZone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
	private String token;
	/**
	 * Shared by getTimeHours and getTimeMin, each of which resets its time before reading, so
	 * every read reflects the last set value in the device's default zone.
	 */
	private Calendar c = Calendar.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.row_tables);
		
		// The intent must carry a "channel" extra; without it channel is null and the logo setup
		// below throws.
		channel = (Channel) getIntent().getSerializableExtra("channel");
		token = Storage.getInstance().token;
		BlockingImageView logo = (BlockingImageView) findViewById(R.id.image);
		// DownloadLogo reads the logo URL back from this tag rather than taking it as a parameter.
		logo.setTag(channel.logo_url);
		new DownloadLogo().execute(logo);
		TextView tv = (TextView) findViewById(R.id.name);
		tv.setText(channel.name);
		TextView tvd = (TextView) findViewById(R.id.desc);		
		// The literal text "null" is treated as absent too, so the view keeps its layout text in
		// those cases.
		if (channel.description !=null && !channel.description.isEmpty() && !channel.description.equals("null")) {
			tvd.setText(channel.description);
		}
		MakeProgramTable();
	}
	
	private Activity getActivity() {
		return this;
	}
	
	private void MakeProgramTable() {
		new Thread() {
            public void run() {
                // getPrograms must fill programs before makeTable reads it; after a network or
                // parse failure the list is empty or partial, and the container is still added.
                getPrograms();
                makeTable();
            }
            
            private void getPrograms() {
            	programs = new ArrayList<Program>();
            	
            	// The server's gmt parameter is in seconds, e.g. an offset of -3 hours gives
            	// -10800.
            	int timeZone = myTimeZone*3600;
            	// Builds a zone id such as "GMT+2" or "GMT-3" (zero gives "GMT+0"), so the
            	// requested date is the date at the truncated offset.
            	Calendar currentDate = Calendar.getInstance(TimeZone.getTimeZone("GMT" + (myTimeZone < 0 ? "" : "+") + myTimeZone));
            	int day = currentDate.get(Calendar.DATE);
            	int month = currentDate.get(Calendar.MONTH);
            	int year = currentDate.get(Calendar.YEAR);
            	// Formats yyyy-MM-dd with zero padding; Calendar.MONTH is zero-based, so March 7
            	// gives 2+1 and "2024-03-07"-style output "…-03-07".
            	String dateString = String.valueOf(year) + "-" + (month+1 < 10?"0"+String.valueOf(month+1):String.valueOf(month+1)) + "-" + (day<10?"0"+String.valueOf(day):String.valueOf(day));
            	String link = Storage.getInstance().server + "/epgParser/dunerequest/" + String.valueOf(channel.id) + "/" + dateString + "?token=" + token + "&gmt=" + timeZone;
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost =new HttpPost(link);
				try {
					// Empty form body; all parameters are passed in the query string
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					HttpResponse response = httpclient.execute(httppost);
					String responseContent = EntityUtils.toString(response.getEntity());
					Log.i("Response", responseContent);
					try {
						// Expects a top-level array of objects with id, title, start_unix and
						// stop_unix; a failure midway keeps the programs already added.
						JSONArray programsRaw = new JSONArray(responseContent);
						for (int i = 0; i < programsRaw.length(); i++) {  
							JSONObject channelCheck = programsRaw.getJSONObject(i);  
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
				// Reached after success and after the caught network exceptions, so the client's
				// connections are released in those cases.
				httpclient.getConnectionManager().shutdown();

            }
            
            private void makeTable() {
            	ArrayList<Program> progrs = programs;
            	final LinearLayout right = (LinearLayout) getActivity().findViewById(R.id.programme);
            	final LinearLayout ll = new LinearLayout(getActivity());
            	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            	ll.setLayoutParams(lp);    
            	ll.setOrientation(LinearLayout.VERTICAL);
            	for (int i=0; i<progrs.size(); i++) {
            		final Program progr = progrs.get(i);
            		TableRow row = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.row_programm, right, false);
            		// start_time holds Unix seconds as text; a non-numeric value throws here and
            		// ends the thread before anything is shown.
            		long utime = Long.valueOf(progr.start_time);
            		int hour = getTimeHours(utime);
            		int min = getTimeMin(utime);
            		String h, m;
            		// Zero-pads both parts, so 9 h and 5 min display as "09:05".
            		if (hour<10) h = "0" + String.valueOf(hour);
           			else h = String.valueOf(hour);
            		if (min<10) m = "0" + String.valueOf(min);
           			else m = String.valueOf(min);
            		final String time = h + ":" + m;
            		final String name = progr.name;
            		((TextView) row.findViewById(R.id.time)).setText(time);
            		((TextView) row.findViewById(R.id.name)).setText(name);
            		((ImageView) row.findViewById(R.id.record)).setVisibility(View.GONE);
            		ll.addView(row);
            	}
            	// Attaching the built list to the on-screen layout is posted to the UI thread.
            	getActivity().runOnUiThread(new Runnable() { 
            		public void run() { 
            			Animation animRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right_fast);
            			right.addView(ll);
            			ll.startAnimation(animRight);
            		} 
            	});
            }
            
    	    private int getTimeHours(long time) {
    	   		// Converts Unix seconds to milliseconds; hour and minute come from the device's
    	   		// default zone.
    	   		c.setTimeInMillis(time*1000);
    	   		return c.get(Calendar.HOUR_OF_DAY);
    	    }
        
    	    private int getTimeMin(long time) {
    	   		c.setTimeInMillis(time*1000);
    	   		return c.get(Calendar.MINUTE);
    	   	}
       }.start();
	}
	/**
	 * Loads a Drawable from the URL in the view's tag off the UI thread and sets it on that view
	 * afterwards.
	 */
	private class DownloadLogo extends AsyncTask<BlockingImageView, Void, Void>
    {
    	BlockingImageView v;
    	Drawable img;
        @Override
        protected Void doInBackground(BlockingImageView... params) 
        {
        	v = params[0];
            try
            {
            	String url = (String) v.getTag();
            	// Any failure here, including a non-stream result or an undecodable image, leaves
            	// img null.
            	java.io.InputStream content = (java.io.InputStream) new URL(url).getContent();
            	img = Drawable.createFromStream(content, "name");
            	content.close();
            }
            catch (Exception e)
            {
            	img = null;
            }
            return null;
        }

        protected void onPostExecute(Void result) 
        {
       		// A null img falls back to the bundled logo2 drawable.
       		if (img == null) v.setImageResource(R.drawable.logo2);
        	else v.setImageDrawable(img);
        	super.onPostExecute(result);
        }
    }
}
