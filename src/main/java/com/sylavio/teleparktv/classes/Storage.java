package com.sylavio.teleparktv.classes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * App-wide singleton: the signed-in user and token, the channel list and genres loaded by
 * Launcher, and the middleware's base address (system property teleparktv.server).
 */
public class Storage {
	private static Storage instance;

	public String server = System.getProperty("teleparktv.server", "https://api.tvservice.example");
	public String login, passwd, token;
	public ArrayList<Channel> channels;
	public Map<Integer, Genre> genres = new HashMap<Integer, Genre>();

	public static synchronized Storage getInstance() {
		if (instance == null)
			instance = new Storage();
		return instance;
	}
}
