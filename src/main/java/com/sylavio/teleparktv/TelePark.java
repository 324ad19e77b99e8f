/*
 * Application subclass that keeps an app-wide token string, empty by default, and an Activity
 * reference.
 */
package com.sylavio.teleparktv;

import android.app.Activity;
import android.app.Application;

public class TelePark extends Application {
		public String token = "";
		public Activity callback;
		public void onCreate(){
		        super.onCreate();
			}
	}
