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
	
	private View CloseDialog;
	private boolean remember = false; // Remember checkbox value
	private String login = ""; // Login text
	private String password =""; // Password text
	
	
	protected void onCreate (Bundle savedInstanceState) {
		
	      super.onCreate(savedInstanceState);
	      
	      //Set interface
	      setContentView(R.layout.login);
	      
	      //Get close dialog
	      CloseDialog = findViewById(R.id.MainAlertDialog);
	      
	      //Set visibility
	      CloseDialog.setVisibility(View.GONE);
	      
	      //Check if user incorrect
	      Intent intent = getIntent();
	      boolean isFalse = intent.getBooleanExtra("error", false);
	      if( isFalse )
	    	  toast();
	        
	        
	      SharedPreferences PreferenceManager = getSharedPreferences("Telepark", Activity.MODE_PRIVATE);

	      // Get stored login and password
	      String login = (String) PreferenceManager.getString("login", "0");
	      String passwd = (String) PreferenceManager.getString("passwd", "0");

	      if (login != null && passwd != null && login != "0" && passwd != "0") {
	    	  // Set login and password
	    	  EditText logintv = (EditText) findViewById(R.id.login);
	    	  EditText passwdtv = (EditText) findViewById(R.id.password);
	    	  logintv.setText(login);
	    	  passwdtv.setText(passwd);
	      }
	}
	
	
	public void toast(){
		CloseDialog.setVisibility(View.VISIBLE);
	}
	
	public void onAlertClose(View v){
		if(CloseDialog != null)
			CloseDialog.setVisibility(View.GONE);
     }
	
	public void onRemember(View v){
		CheckBox check = (CheckBox) v.findViewById(R.id.rememberbox);
		check.setChecked(!check.isChecked()); // Invert value
		remember = check.isChecked();
	}
	
	public void onLogin(View v){
		EditText login = (EditText) findViewById(R.id.login);
  		EditText passwd = (EditText) findViewById(R.id.password);
  		this.login = (String) login.getText().toString();
  		password = (String) passwd.getText().toString();
  	
  		ImageView loading = (ImageView) findViewById(R.id.loading);
  		loading.setVisibility(View.VISIBLE);
  		login();
  	
	}
	
	
	public void login(){
		if (remember) {
	    	  // Remember login and password
	          SharedPreferences PreferenceManager = getSharedPreferences("Telepark",Activity.MODE_PRIVATE);
	          android.content.SharedPreferences.Editor PreferenceManagerEdit = PreferenceManager.edit();
	          // Drop old settings
	          PreferenceManagerEdit.remove("login");
	          PreferenceManagerEdit.remove("passwd");
	          // Create new settings
	          PreferenceManagerEdit.putString("login", (String) login);
	          PreferenceManagerEdit.putString("passwd", (String) password);
	          PreferenceManagerEdit.commit();
	      }
		
		
		Storage storage = Storage.getInstance();
		
		storage.login = login;
		storage.passwd = password;
		
		Intent nextScreen = new Intent(LoginController.this, Launcher.class);
        startActivity(nextScreen);
        finish();
	}
	
}
