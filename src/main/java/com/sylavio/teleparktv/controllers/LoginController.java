/*
 * Login screen that prefills credentials saved in the "Telepark" preferences, optionally saves
 * newly typed ones, puts them into the Storage singleton and then starts Launcher. A boolean
 * "error" extra on the starting intent shows the alert panel. onLogin copies the fields into this
 * activity's state and calls login(), which saves (only when remember is on), stores, starts
 * Launcher and finishes. The credentials are not checked here; they are only passed on through
 * Storage.
 */
package com.sylavio.teleparktv.controllers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.sylavio.teleparktv.Launcher;
import com.sylavio.teleparktv.R;
import com.sylavio.teleparktv.classes.Storage;

public class LoginController extends Activity {
	
	/**
	 * Alert panel, hidden in onCreate, shown when the intent carries error=true and hidden again
	 * by onAlertClose.
	 */
	private View Alert;
	/**
	 * Starts false on every creation, so saving credentials has to be chosen again each time the
	 * screen opens.
	 */
	private boolean remember = false; // Remember checkbox value
	private String login = ""; // Login text
	private String password =""; // Password text
	
	
	protected void onCreate (Bundle savedInstanceState) {
		
	      super.onCreate(savedInstanceState);
	      
	      //Set interface
	      setContentView(R.layout.login);
	      
	      //Get alert
	      Alert = findViewById(R.id.MainAlertDialog);
	      
	      //Set visibility
	      Alert.setVisibility(View.GONE);
	      
	      //Check if user incorrect
	      Intent intent = getIntent();
	      // Defaults to false, so a launch without the extra shows no alert.
	      boolean error = intent.getBooleanExtra("error", false);
	      if( error )
	    	  showAlert();
	        
	        
	      // Same preferences file and keys that login() writes.
	      SharedPreferences preferences = getSharedPreferences("Telepark", Activity.MODE_PRIVATE);

	      // Get stored login and password
	      String login = preferences.getString("login", "0");
	      // "0" is the default returned when a key is missing.
	      String passwd = preferences.getString("passwd", "0");

	      // Fields are filled only when both keys were found; a missing key comes back as the same
	      // "0" default literal.
	      if (login != null && passwd != null && login != "0" && passwd != "0") {
	    	  // Set login and password
	    	  EditText logintv = (EditText) findViewById(R.id.login);
	    	  EditText passwdtv = (EditText) findViewById(R.id.password);
	    	  logintv.setText(login);
	    	  passwdtv.setText(passwd);
	      }
	}
	
	
	public void showAlert(){
		Alert.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Guard for a click arriving before onCreate has set Alert.
	 */
	public void onAlertClose(View v){
		if(Alert != null)
			Alert.setVisibility(View.GONE);
     }
	
	public void onRemember(View v){
		// findViewById searches v and its descendants, so the click must come from the checkbox or
		// a view that contains it.
		CheckBox check = (CheckBox) v.findViewById(R.id.rememberbox);
		check.setChecked(!check.isChecked()); // Invert value
		// remember mirrors the box state after the flip above.
		remember = check.isChecked();
	}
	
	public void onLogin(View v){
		EditText login = (EditText) findViewById(R.id.login);
  		EditText passwd = (EditText) findViewById(R.id.password);
  		this.login = login.getText().toString();
  		password = passwd.getText().toString();
  	
  		ImageView loading = (ImageView) findViewById(R.id.loading);
  		// The indicator is never hidden here because login() finishes this activity.
  		loading.setVisibility(View.VISIBLE);
  		login();
  	
	}
	
	
	/**
	 * Order: save preferences when remember is on, hand the credentials to Storage, then start
	 * Launcher and finish so Back does not return to this screen.
	 */
	public void login(){
		if (remember) {
	    	  // Remember login and password
	          SharedPreferences preferences = getSharedPreferences("Telepark",Activity.MODE_PRIVATE);
	          SharedPreferences.Editor editor = preferences.edit();
	          // Drop old settings
	          editor.remove("login");
	          editor.remove("passwd");
	          // Create new settings
	          editor.putString("login", login);
	          editor.putString("passwd", password);
	          editor.commit();
	      }
		
		
		Storage storage = Storage.getInstance();
		
		// Launcher is started right after, so Storage must hold the credentials before
		// startActivity.
		storage.login = login;
		storage.passwd = password;
		
		Intent nextScreen = new Intent(LoginController.this, Launcher.class);
        startActivity(nextScreen);
        finish();
	}
	
}
