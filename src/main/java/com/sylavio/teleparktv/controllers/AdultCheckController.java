/*
 * Asks for the adult-content password, posts it with the session token to the server's check
 * endpoint, and on a positive answer unlocks adult content on the main activity and closes.
 * onCreate reads the token and the Main instance from the application object, so onLogin depends
 * on onCreate having run first. The check blocks on the network, so onLogin runs postAdultData on
 * a worker thread and applies its boolean result back on the UI thread.
 */
package com.sylavio.teleparktv.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.sylavio.teleparktv.Main;
import com.sylavio.teleparktv.R;
import com.sylavio.teleparktv.TelePark;
import com.sylavio.teleparktv.classes.Storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AdultCheckController extends Activity{
	
	/**
	 * Main activity taken from the application object; a successful check sets its adultAllowed
	 * flag and asks it to select its current channel again.
	 */
	Main callback;
	/**
	 * Session token from the application object, sent as a query parameter on the check request.
	 */
	String token = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		token = ((TelePark) getApplication()).token;
		callback = (Main) ((TelePark) getApplication()).callback;
		
	      setContentView(R.layout.adult);

	}
	
	@SuppressLint("ShowToast")
	public void onLogin(View v){

		EditText password = (EditText) findViewById(R.id.password);
		// Text is read on the UI thread before the worker starts, so the thread only touches a
		// final string.
		final String entered = password.getText().toString();

		// The check is a network request, so it runs off the UI thread
		new Thread() {
			public void run() {
				final boolean allowed = postAdultData(entered);
				// Result is handled on the UI thread because the toast, SelectChannel and finish
				// all touch UI state.
				runOnUiThread(new Runnable() {
					public void run() {
						if (allowed){
							// Order matters: the flag is set first, then the same current channel
							// is selected again, then finish closes this screen.
							callback.adultAllowed = true;
							callback.SelectChannel(callback.currentChannel);
							finish();
						}else{
							Toast.makeText( AdultCheckController.this , "Incorect password", 2000).show();
						}
					}
				});
			}
		}.start();
		
	}
	
	
	/**
	 * Blocks on the network, so it must run off the UI thread as onLogin does. Returns true only
	 * when the reply parses as JSON whose "code" equals "1"; a protocol, I/O or JSON error, or any
	 * other code, gives false.
	 */
	public boolean postAdultData(String password) {
	    // Create a new HttpClient and Post Header
		Log.i("postAdultData", "https://mdware.iptv-provider.example/stb/checkAdultPassword/");
	    HttpClient httpclient = new DefaultHttpClient();
	    // Token travels in the URL query, while the password goes in the form-encoded body.
	    HttpPost httppost = new HttpPost(Storage.getInstance().server+"/stb/checkAdultPassword/?token="+token);

	    try {
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("password", password));

	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

	        // Execute HTTP Post Request
	        HttpResponse response = httpclient.execute(httppost);
	        String responseContent = EntityUtils.toString( response.getEntity() );
            Log.i("MyApp", responseContent);
            try {
    			JSONObject responseJSON = new JSONObject(responseContent);
    			Log.i("Adult response",responseJSON.toString());
    			
    			// A missing "code" key throws JSONException, which is caught and ends in false; a
    			// numeric 1 also passes because getString coerces it to "1".
    			if( responseJSON.getString("code").equals("1") )
    				return true;
	        } catch (JSONException e) {
    			e.printStackTrace();
    		}
	    } catch (ClientProtocolException e) {
	    } catch (IOException e) {
	    }
	    
	    return false;
	}
	
}
