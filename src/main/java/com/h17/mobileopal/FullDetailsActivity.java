/*
 * Shows the stored fields of one transaction and, in the free build, a banner ad below them.
 * onCreate gets a transaction ID from the launching intent or the saved state, builds a
 * Transaction from it, fills the text views through refresh, then tries createAd.
 * onSaveInstanceState writes the ID back under the same key, so a recreated screen shows the same
 * row. While the screen is resumed, a local receiver for "Sync_Complete" updates the error text,
 * stops the refresh icon's animation and tries the ad again. The preferences "sync_in_progress"
 * and "add_free" decide whether the ad is built, resumed, paused or removed.
 */
package com.h17.mobileopal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.h17.mobileopal.data.Transaction;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FullDetailsActivity extends Activity {
	/**
	 * Set by loadTranscation before refresh or onSaveInstanceState read it, so both depend on
	 * onCreate having run first.
	 */
	Transaction transaction;
	String TAG = "FullDetailsActivity";
	/**
	 * Null until createAd builds a banner. createAd only builds one while this is null, so each
	 * activity instance gets at most one banner. The lifecycle methods touch it only when it is
	 * non-null.
	 */
	private AdView adView;
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	//****************************************************************************************************************//
	//*** Broadcast Receiver
	//****************************************************************************************************************//	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "BroadcastReceiver-onReceive-Start");

			//*** Message ***//
			String message = intent.getStringExtra("Message");

			//*** Exclamation Text ***//
			TextView tv = (TextView) findViewById(R.id.textErrorMsg);

			// A non-empty "Message" extra is shown as error text. An empty one clears and hides
			// the text, so a successful sync wipes an earlier error.
			if (!message.isEmpty()) {
				//*** Exclamation Text (Set Error) ***//
				tv.setText(message);
				tv.setVisibility(View.VISIBLE);
			} else {
				//*** Exclamation Text (Clear Error) ***//
				tv.setText("");
				tv.setVisibility(View.GONE);
			}

			//*** Clear Sync Icon ***//
			ImageView iv = (ImageView) findViewById(R.id.imageRefresh);
			// The sync has reported back, so any spin on the refresh icon is stopped.
			iv.clearAnimation();

			//*** Create Ad
			createAd();

			Log.d(TAG, "Got message: " + message);
		}
	};


	//****************************************************************************************************************//
	//*** Overview Button Clicked
	//****************************************************************************************************************//	
	public void onClickOverview(View v) {
		Log.d("MainActivity-onClickOverview", "Start");

		//*** Change Activity ***//
		Intent intent = new Intent(getString(R.string.app_package) + ".HOME");
		// The target is an implicit action made from the app_package string plus ".HOME". finish()
		// then removes this screen, so moving between tabs replaces screens instead of stacking
		// them.
		startActivity(intent);

		finish();
	}

	//****************************************************************************************************************//
	//*** Activity Button Clicked
	//****************************************************************************************************************//	
	public void onClickActivity(View v) {
		Log.d("MainActivity-onClickActivity", "Start");

		//*** Start Activity ***//
		Intent intent = new Intent(getString(R.string.app_package) + ".TRANSACTION");
		startActivity(intent);	

		finish();
	}

	//****************************************************************************************************************//
	//*** Settings Button Clicked
	//****************************************************************************************************************//	
	public void onClickSettings(View v) {
		Log.d("MainActivity-onClickSettings", "Start");

		//*** Start Activity ***//
		Intent intent = new Intent(getString(R.string.app_package) + ".SETTINGS");
		startActivity(intent);	

		finish();
	}

	//****************************************************************************************************************//
	//*** Create ad
	//****************************************************************************************************************//
	private void createAd() {
		// A paid build, set by the app_paid resource, never gets a banner.
		boolean premium = getResources().getBoolean(R.bool.app_paid);

		//*** Check that app isnt the paid version ***//
		if (!premium) {
			//*** Preferences ***//
			SharedPreferences settings = getSharedPreferences(getString(R.string.app_package) + ".pref", MODE_PRIVATE);
			String addfree = settings.getString("add_free", "");

			// All four checks must pass: no sync marked "true", "add_free" not equal to
			// "YESADDFREE", no banner yet, and Play services reporting SUCCESS. For example, with
			// "sync_in_progress" set to "true" nothing is built now, and the receiver calls
			// createAd again after the sync.
			if (!settings.getString("sync_in_progress", "").equals("true") && !addfree.equals("YESADDFREE") && adView == null 
					&& GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {

				adView = new AdView(this);

				if (adView != null) {
					//*** Set Ad Size ***//
					adView.setAdSize(AdSize.SMART_BANNER);
					adView.setAdUnitId(AD_UNIT_ID);

					//*** Find LinearLayout ***//
					LinearLayout layout = (LinearLayout)findViewById(R.id.addBar);

					// The banner is attached and loaded only when the addBar layout exists. adView
					// is assigned either way, so later createAd calls do not build a second
					// banner.
					if (layout != null) {
						//*** Add Object to LinearLayout ***//
						layout.addView(adView);

						//*** Create Ad Request ***//
						AdRequest adRequest = new AdRequest.Builder().build(); 

						//*** Load Ad ***//
						adView.loadAd(adRequest);
					}					
				}
			}
		}
	}

	//****************************************************************************************************************//
	//*** Load Intent Data
	//****************************************************************************************************************//
	private void loadTranscation(Bundle savedInstanceState) {
		// Stays 0 when neither the intent extras nor the saved state carry an ID, and the
		// Transaction is then built with 0.
		long _ID = 0;
		// A fresh start reads the long extra from the launching intent. A recreation reads the
		// saved value instead, and that value is cast to Integer and then widened to long.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if(extras != null)
			{
				_ID = extras.getLong("TRANSCATION_ID");
			}
		} else {
			if (savedInstanceState.getSerializable("TRANSCATION_ID") != null) {
				// onSaveInstanceState stores the shown transaction's ID as an Integer.
				_ID = (Integer) savedInstanceState.getSerializable("TRANSCATION_ID");
			}
		}

		//*** Load Transaction (From Database) ***//
		transaction = new Transaction(getApplicationContext(), _ID);
	}

	//****************************************************************************************************************//
	//*** Refresh Screen
	//****************************************************************************************************************//	
	protected void refresh() {
		//*** Transaction (Number) ***//
		TextView tv = (TextView) findViewById(R.id.textViewTransactionNumber);
		// Printed with no decimal places, so a number of 1234.0 shows as "1234". String.format
		// uses the default locale.
		tv.setText(String.format("%.0f", transaction.getTRANSACTION_NUM()));

		//*** Date ***//
		tv = (TextView) findViewById(R.id.textViewDate);
		// The activity time is held in seconds and Date expects milliseconds, hence the ×1000. The
		// pattern shows day, short month name, two-digit year and 24-hour time in the device's
		// time zone.
		Date d = new Date(transaction.getACTIVITY_DT_TM() * 1000);
		SimpleDateFormat dt = new SimpleDateFormat("dd-MMM-yy HH:mm");
		tv.setText(dt.format(d));

		//*** Mode ***//
		tv = (TextView) findViewById(R.id.textViewMode);
		tv.setText(transaction.getMODE());

		//*** Details ***//
		tv = (TextView) findViewById(R.id.textViewDetails);
		tv.setText(transaction.getDETAILS());

		//*** Journey (Number) ***//
		tv = (TextView) findViewById(R.id.textViewJourneyNumber);
		tv.setText(String.format("%.0f", transaction.getJOURNEY_NUM()));

		//*** Fare ***//
		tv = (TextView) findViewById(R.id.textViewFare);				
		// Money is shown with two decimals after a "$", so 3.5 becomes "$3.50".
		tv.setText("$" + String.format("%.2f", transaction.getFARE()));

		//*** Discount ***//
		tv = (TextView) findViewById(R.id.textViewDiscount);		
		tv.setText("$" + String.format("%.2f", transaction.getDISCOUNT()));

		//*** Amount ***//
		tv = (TextView) findViewById(R.id.textViewAmount);		
		tv.setText("$" + String.format("%.2f", transaction.getAMOUNT()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate-Start");
		setContentView(R.layout.activity_full_details);

		// The transaction must be loaded before refresh reads it. createAd runs after
		// setContentView so that the addBar layout can be found.
		loadTranscation(savedInstanceState);
		refresh();
		createAd();

		Log.d(TAG, "onCreate-End");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by the restore branch of loadTranscation.
		outState.putSerializable("TRANSCATION_ID", Integer.valueOf(transaction.getID()));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking is started here and stopped in onStop, so it matches the time the
		// screen is visible.
		EasyTracker.getInstance(this).activityStart(this); 
	}

	//****************************************************************************************************************//	
	//*** onStop
	//****************************************************************************************************************//
	@Override
	public void onStop() {
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
	}

	//****************************************************************************************************************//
	//*** onResume
	//****************************************************************************************************************//
	@Override
	public void onResume() {
		// The receiver is registered here and removed in onPause, so sync results update only a
		// visible screen. A broadcast sent while paused is not received.
		Log.d("TransactionsActivity-onResume", "Start");
		super.onResume();

		//*** Register ***//
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("Sync_Complete"));

		//*** Ad ***//
		SharedPreferences settings = getSharedPreferences(getString(R.string.app_package) + ".pref", MODE_PRIVATE);
		boolean premium = getResources().getBoolean(R.bool.app_paid);

		if (!premium) {
			String addfree = settings.getString("add_free", "");

			// If ad-free was bought after the banner was made, the banner views are removed and
			// the ad is paused. Otherwise an existing banner is resumed, or createAd tries to
			// build one.
			if (addfree.equals("YESADDFREE")) {
				//*** Clear Layout (Remove Add) ***//
				LinearLayout layout = (LinearLayout)findViewById(R.id.addBar);
				if (layout != null)
					layout.removeAllViews();

				if (adView != null)
					adView.pause();
			} else {
				if (adView != null)
					adView.resume();
				else
					createAd();
			}
		}
	}

	//****************************************************************************************************************//
	//*** onPause
	//****************************************************************************************************************//
	@Override 
	protected void onPause() {
		Log.d("TransactionsActivity-onPause", "Start");

		//*** Unregister ***//
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
		
		boolean premium = getResources().getBoolean(R.bool.app_paid);
		
		//*** Ad ***//
		if (adView != null && !premium)
			adView.pause();

		super.onPause();
	}

	//****************************************************************************************************************//
	//*** OnDestroy
	//****************************************************************************************************************//
	@Override
	public void onDestroy() {
		//*** Ad ***//
		if (adView != null)
			adView.destroy();

		super.onDestroy();
	}
}
