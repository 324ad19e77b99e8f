/*
 * Runs sign-in and the first data load off the main thread, then hands over to the next screen.
 * onCreate starts LoadData, whose doInBackground calls reLoginStatic and, once it has a token,
 * fetches channels and genres through post into the Storage singleton. onPostExecute then opens
 * Main or goes back to LoginController with the error extra. Storage carries the login and
 * password in and the token, channels and genres out, so the login and password must be set before
 * this activity starts. postChannelStream is a static helper that rebuilds a stream link with a
 * fresh token and follows one redirect by hand.
 */
package com.sylavio.teleparktv;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.sylavio.teleparktv.classes.Channel;
import com.sylavio.teleparktv.classes.Genre;
import com.sylavio.teleparktv.classes.Storage;
import com.sylavio.teleparktv.controllers.LoginController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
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

/**
 * Loading step after LoginController: signs in with the login and password in Storage, loads
 * channels and genres into Storage and opens Main; a failed sign-in goes back to LoginController
 * with the extra error.
 */
public class Launcher extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);
		// The task runs once per creation, and its result decides which screen follows; this
		// activity finishes either way.
		new LoadData().execute();
	}

	/**
	 * The Boolean result is false only when no token came back; errors while loading after sign-in
	 * do not change it.
	 */
	private class LoadData extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			Storage storage = Storage.getInstance();
			// The token is stored before the check, so a refused sign-in leaves Storage.token
			// null.
			storage.token = reLoginStatic(storage.login, storage.passwd);
			if (storage.token == null)
				return false;
			try {
				// Channels are stored before genres are fetched, so a failed genre request still
				// leaves the new channel list in Storage.
				storage.channels = parseChannels(post("/stb/get_channels/?token=" + storage.token, null));
				JSONArray array = new JSONObject(post("/stb/get_genres/?token=" + storage.token, null)).getJSONArray("categories");
				// Genres are keyed by their numeric id, so a duplicate id keeps the last entry.
				// getInt throws on a non-numeric id, which jumps to the catch and leaves
				// Storage.genres as it was.
				Map<Integer, Genre> genres = new HashMap<Integer, Genre>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					Genre genre = new Genre();
					genre.id = json.get("id").toString();
					genre.idint = json.getInt("id");
					genre.name = json.get("name").toString();
					genres.put(genre.idint, genre);
				}
				storage.genres = genres;
			} catch (Exception e) {
				Log.e("Launcher", "loading failed", e);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean signedIn) {
			Intent next;
			if (signedIn) {
				((TelePark) getApplication()).token = Storage.getInstance().token;
				next = new Intent(Launcher.this, Main.class);
			} else {
				next = new Intent(Launcher.this, LoginController.class);
				next.putExtra("error", true);
			}
			startActivity(next);
			// Finishing keeps this loading screen off the back stack; Stand.launch waits for
			// isFinishing to know the hand-over happened.
			finish();
		}
	}

	/**
	 * get and getInt throw on a missing or non-numeric required key, so one bad entry fails the
	 * whole list. The record fields and adult fall back to 0 and false when they are absent.
	 */
	private static ArrayList<Channel> parseChannels(String response) throws JSONException {
		ArrayList<Channel> channels = new ArrayList<Channel>();
		JSONArray array = new JSONObject(response).getJSONArray("channels");
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			Channel channel = new Channel();
			channel.id = json.get("epg_channel_id").toString();
			channel.idint = json.getInt("epg_channel_id");
			channel.idc = json.get("channel_id").toString();
			channel.description = json.get("description").toString();
			// Every channel gets the same bundled drawable; the remote logo address is kept
			// separately in logo_url.
			channel.logo = R.drawable.i1;
			channel.logo_url = json.get("logo").toString();
			channel.url = json.get("media_url").toString();
			channel.genre_id = json.get("genre_id").toString();
			channel.genre_idint = json.getInt("genre_id");
			channel.genre = json.get("genre").toString();
			channel.record = json.optInt("record_period");
			channel.record_start = json.optInt("record_start");
			channel.record_stop = json.optInt("record_stop");
			channel.adult = json.optBoolean("adult");
			channel.name = json.get("name").toString();
			channels.add(channel);
		}
		// Sorts by the numeric EPG id, comparing rather than subtracting so large ids cannot
		// overflow. Ids 12, 11, 31 come out as 11, 12, 31, and list positions elsewhere follow
		// that order.
		Collections.sort(channels, new Comparator<Channel>() {
			public int compare(Channel a, Channel b) {
				return a.idint == b.idint ? 0 : a.idint < b.idint ? -1 : 1;
			}
		});
		return channels;
	}

	private static String post(String path, List<NameValuePair> form) throws IOException {
		HttpPost httppost = new HttpPost(Storage.getInstance().server + path);
		// A null form is sent as an empty UTF-8 form body, so requests that carry only query
		// parameters still go out as POSTs.
		httppost.setEntity(new UrlEncodedFormEntity(form == null ? new ArrayList<NameValuePair>() : form, "UTF-8"));
		// Each call uses a new client, and the body is read fully into a string whatever the
		// status code.
		HttpResponse response = new DefaultHttpClient().execute(httppost);
		return EntityUtils.toString(response.getEntity());
	}

	/**
	 * Signs in as MainController.postLoginData does and returns the token, or null when the
	 * middleware refuses or can't be reached.
	 */
	public static String reLoginStatic(String login, String passwd) {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("mac", "00:00:00:00:00:01"));
		form.add(new BasicNameValuePair("sn", "0001-0002-0003-0004-0005-0006-0007-0008"));
		form.add(new BasicNameValuePair("login", login));
		form.add(new BasicNameValuePair("password", passwd));
		form.add(new BasicNameValuePair("model", "examplevendor__tv102"));
		// Any exception, whether from the network, a non-JSON body or a missing result or token
		// key, ends in null, which Launcher treats as a refused sign-in.
		try {
			return new JSONObject(post("/stb/auth", form)).getJSONObject("result").get("token").toString();
		} catch (Exception e) {
			Log.i("Launcher", "sign-in refused");
			return null;
		}
	}

	/**
	 * Puts a fresh token into the link and returns the target of its redirect, or the link itself
	 * when it answers without one, as MainController.postChannelStream does.
	 */
	public static String postChannelStream(String link, String login, String passwd) {
		// Each token value up to the next ampersand is replaced, so ...?token=old&x=1 becomes
		// ...?token=NEW&x=1. A new sign-in is made on every call.
		link = link.replaceAll("token=[^&]+", "token=" + reLoginStatic(login, passwd));
		HttpClient httpclient = new DefaultHttpClient();
		// Automatic redirects are off, so a 301 or 302 reaches the check below and its target is
		// returned instead of being fetched.
		httpclient.getParams().setParameter("http.protocol.handle-redirects", false);
		try {
			HttpResponse response = httpclient.execute(new HttpGet(link));
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 301 || statusCode == 302)
				return response.getFirstHeader("Location").getValue();
			// Any other status, or a failed request, returns the link with the new token already
			// in it.
			return link;
		} catch (IOException e) {
			Log.i("Video not redirected", link);
			return link;
		}
	}
}
