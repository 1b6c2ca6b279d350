package com.h17.mobileopal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;

public class SplashActivity extends Activity {
	String TAG = "SplashActivity";
	Thread logoTimer;

	//Wait, then start the home or setup activity
		protected void waitThenLaunch() {
			   // Thread to wait later
				logoTimer = new Thread() {
					public void run() {
						try {
							int waited = 0;
							while (waited < 2000) {
								sleep(100);
								waited = waited + 100;
							}
							SharedPreferences settings = getSharedPreferences(getString(R.string.app_package) + ".pref", Context.MODE_PRIVATE);
							//If we do not know a username then make them enter it.
							if ( ! settings.contains("username")  ) {
								Intent myIntent = new Intent(getString(R.string.app_package)+".SETUP");
								startActivity(myIntent);
							} else {
								Intent myIntent = new Intent(getString(R.string.app_package)+".HOME");
								startActivity(myIntent);
							}
							SplashActivity.this.finish();
						} catch (InterruptedException e) {
							e.printStackTrace();
						} finally {
							SplashActivity.this.finish();
						}
					}
				};
				logoTimer.start();
		}
		
		//This will start syncing the users current data to the local data storage
		protected void startLoadingData () {
			Log.d(TAG, "startLoadingData-Start");
			SharedPreferences settings = getSharedPreferences(getString(R.string.app_package) + ".pref", Context.MODE_PRIVATE );
			// The flag is cleared before it is read, so the sip check below always passes here;
			// only the credential checks can stop this sync.
			settings.edit().putString("sync_in_progress", "").commit();
			
			//Get variables to pass async task
			String username = settings.getString("username", "");
			String sip = settings.getString("sync_in_progress", "");
			String up_w = settings.getString("up_incorrect", "");
			if ( up_w.isEmpty() && sip.isEmpty() && settings.contains("username") && settings.contains("password") ) {
				// This is used to sync all card info from the website 
				SyncWithWebTask task = new SyncWithWebTask(getApplicationContext());
				task.execute(username);  //Username will be passed
			}
			Log.d(TAG, "startLoadingData-End");
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.d(TAG, "onCreate-Start");
			setContentView(R.layout.activity_splash);
			
			//Start the process of loading data
			startLoadingData ();
			
			//Start the process of launching the next activity
			waitThenLaunch();
			Log.d(TAG, "onCreate-End");
		}
		
		@Override
		public void onStart() {
		    super.onStart();
		    EasyTracker.getInstance(this).activityStart(this);
		}

		@Override
		public void onStop() {
		    EasyTracker.getInstance(this).activityStop(this);
		    super.onStop();
		}

		//Leaving or recreating the splash cancels its wait, so only the live one launches
		@Override
		protected void onDestroy() {
		    logoTimer.interrupt();
		    super.onDestroy();
		}

}
