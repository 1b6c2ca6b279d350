/*
 * Runs the overview screen for the default card: its name, its balance, and costs and discounts
 * for today, this week, last week, as a weekly average and as a total. It also lets the user start
 * a sync with the server. onClickRefresh checks stored credentials and sync flags, spins the
 * refresh icon and runs SyncWithWebTask. When a "Sync_Complete" local broadcast arrives, the
 * receiver sets or clears the error text, stops the spin, recomputes the figures through onRefresh
 * and tries the ad again. This class only reads the preference keys "sync_in_progress",
 * "up_incorrect", "first_in_prog" and "add_free". The receiver lives only from onResume to
 * onPause, so onResume re-reads those keys to catch up on anything it missed.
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
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.h17.mobileopal.data.Account;
import com.h17.mobileopal.data.Card;

import java.util.Calendar;

public class MainActivity extends Activity  {
	/**
	 * Null until createAd builds a banner. At most one is built per activity instance, and the
	 * lifecycle methods act on it only when it is non-null.
	 */
	private AdView adView;
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	//****************************************************************************************************************//
	//*** Broadcast Receiver
	//****************************************************************************************************************//	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		// This method is called when the BroadcastReceiver is receiving 
		// an Intent broadcast.
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("MainActivity-BroadcastReceiver-onReceive", "Start");

			//*** Message ***//
			String message = intent.getStringExtra("Message");

			//*** Exclamation Text ***//
			TextView tv = (TextView) findViewById(R.id.textErrorMsg);

			// A non-empty "Message" extra is shown as an error. An empty one hides the error text,
			// so a successful sync clears an earlier failure.
			if (!message.isEmpty()) {
				//*** Exclamation Text (Set Error) ***//
				tv.setText(message);
				tv.setVisibility(View.VISIBLE);
			} else {
				//*** Exclamation Text (Clear Error) ***//
				tv.setText("");
				tv.setVisibility(View.GONE);
			}

			//*** Sync Icon ***//
			ImageView iv = (ImageView) findViewById(R.id.imageRefresh);
			// The icon is null-checked before its spin is stopped.
			if (iv != null) {
				iv.clearAnimation();
			}

			//*** Update (Card Information) ***//
			onRefresh();
			
			//*** Create Ad
			createAd();

			Log.d("MainActivity-BroadcastReceiver-onReceive", "End [" + message + "]");
		}
	};

	//****************************************************************************************************************//	
	//*** Start
	//****************************************************************************************************************//
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this); 
	}

	//****************************************************************************************************************//	
	//*** stop
	//****************************************************************************************************************//
	@Override
	public void onStop() {
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
	}

	//****************************************************************************************************************//
	//*** Overview Button Clicked
	//****************************************************************************************************************//	
	public void onClickOverview(View v) {
	}

	//****************************************************************************************************************//
	//*** Activity Button Clicked
	//****************************************************************************************************************//	
	public void onClickActivity(View v) {
		Log.d("MainActivity-onClickActivity", "Start");

		//*** Start Activity ***//
		Intent intent = new Intent(getString(R.string.app_package) + ".TRANSACTION");
		startActivity(intent);	

		// finish() drops this screen, so switching tabs replaces screens rather than stacking
		// them.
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
	//*** Refresh Button Clicked
	//****************************************************************************************************************//
	public void onClickRefresh(View v) {
		Log.d("MainActivity-onClickRefresh", "Start");

		//*** Load Preferences ***//
		SharedPreferences settings = getSharedPreferences(getString(R.string.app_package) + ".pref", MODE_PRIVATE);

		// A sync starts only when "up_incorrect" is empty, "sync_in_progress" is empty (any value
		// blocks it, not only "true"), and both "username" and "password" keys exist. If
		// credentials were rejected, an error is shown instead. Missing credentials or a sync
		// already running make the tap do nothing.
		String username = settings.getString("username", "");
		String sip = settings.getString("sync_in_progress", "");
		String up_w = settings.getString("up_incorrect", "");	

		//*** Check that Username and password details are entered and that there is no sync in progress. ***//
		if (up_w.isEmpty() && sip.isEmpty() && settings.contains("username") && settings.contains("password")) {
			//*** Get Refresh Image ***//
			ImageView iv = (ImageView) findViewById(R.id.imageRefresh);

			//*** Create rotation animation ***//
			RotateAnimation anim = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			// The icon turns 0 to 359 degrees about its centre at a constant rate, one turn per
			// 700 ms, repeating without end. It stops only when the receiver or onResume calls
			// clearAnimation.
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setDuration(700);

			//*** Start the animation ***//
			iv.startAnimation(anim);

			//*** Start background task to syncronise data from the server ***//
			new SyncWithWebTask(this).execute(username);	
		} else if (!up_w.isEmpty()) {
			//*** Exclamation Text ***//
			TextView tv = (TextView) findViewById(R.id.textErrorMsg);
			tv.setText("Username and or Password is incorrect.");
			tv.setVisibility(View.VISIBLE);
		}
	}

	//****************************************************************************************************************//
	//*** Refresh display
	//****************************************************************************************************************//
	public void onRefresh() {	
		Log.d("MainActivity-onRefresh", "Start");

		//*** Load Preferences ***//
		SharedPreferences settings = getSharedPreferences(getString(R.string.app_package) + ".pref", MODE_PRIVATE);
		// Empty strings are the defaults when the user or card has not been chosen yet.
		String username = settings.getString("username", "");
		String cardname = settings.getString("default_card", "");

		//*** Load Account Details ***//
		Account acc = new Account(getApplicationContext(), username);

		//*** Load Card Details ***//
		Card card;
		// With no "default_card" set, the Card is built from the account ID and the number 1.
		// Otherwise it is looked up by the stored name.
		if (cardname.isEmpty()) {
			card = new Card(getApplicationContext(), acc.getID(), 1);
		} else {
			card = new Card(getApplicationContext(), acc.getID(), cardname);
		}

		//*** Recalculate ***//
		card.recalculate();

		//*** Card Name ***//
		TextView tv = (TextView) findViewById(R.id.textCardName);		
		tv.setText(card.getNAME());					

		//*** Balance ***//
		tv = (TextView) findViewById(R.id.textBalanceValue);		
		// The balance is shown with two decimals after "$", so 12.5 becomes "$12.50".
		tv.setText("$" + String.format("%.2f", card.getBALANCE()));

		//*** Unix Time Calculations *** //

		//*** Today ***//
		Calendar todayCal = Calendar.getInstance();
		// Clearing time fields down to the hour gives local midnight at the start of today.
		todayCal.set(Calendar.MILLISECOND, 0);
		todayCal.set(Calendar.SECOND, 0);
		todayCal.set(Calendar.MINUTE, 0);
		todayCal.set(Calendar.HOUR_OF_DAY, 0);

		//*** This week (monday) ***//
		Calendar mondayCal = Calendar.getInstance();
		// Weeks start on Monday, so on a Sunday this gives the Monday before, whatever the locale.
		mondayCal.setFirstDayOfWeek(Calendar.MONDAY);
		// With Monday as the first day, this moves to the Monday of the current week. The
		// following lines then set it to midnight.
		mondayCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		mondayCal.set(Calendar.MILLISECOND, 0);
		mondayCal.set(Calendar.SECOND, 0);
		mondayCal.set(Calendar.MINUTE, 0);
		mondayCal.set(Calendar.HOUR_OF_DAY, 0);

		//*** Last week (monday) ***//
		Calendar lastMondayCal = Calendar.getInstance();
		lastMondayCal.setFirstDayOfWeek(Calendar.MONDAY);
		lastMondayCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		// Adding −7 to DAY_OF_WEEK moves the date back a full week, rolling over month boundaries.
		// If this week's Monday is day 8 of a month, this gives day 1.
		lastMondayCal.add(Calendar.DAY_OF_WEEK, -7);
		lastMondayCal.set(Calendar.MILLISECOND, 0);
		lastMondayCal.set(Calendar.SECOND, 0);
		lastMondayCal.set(Calendar.MINUTE, 0);
		lastMondayCal.set(Calendar.HOUR_OF_DAY, 0);

		// Dividing by 1000 turns milliseconds into seconds, the unit passed to the Card range
		// queries.
		long today = todayCal.getTimeInMillis() / 1000L;
		long monday_week = mondayCal.getTimeInMillis() / 1000L;
		long monday_last_week = lastMondayCal.getTimeInMillis() / 1000L;

		//*** Today (Cost / Discount) ***//
		tv = (TextView) findViewById(R.id.textTodayCostValue);					
		// Costs and discounts from local midnight today onward.
		tv.setText("$" + String.format("%.2f", card.getCostsAfter(today)));

		tv = (TextView) findViewById(R.id.textTodayDiscountValue);
		tv.setText("$" + String.format("%.2f", card.getDiscountsAfter(today)));

		//*** This week (Cost / Discount) ***//
		tv = (TextView) findViewById(R.id.textThisWeekCostValue);
		// The same sums from this week's Monday onward.
		tv.setText("$" + String.format("%.2f", card.getCostsAfter(monday_week)));

		tv = (TextView) findViewById(R.id.textThisWeekDiscountValue);
		tv.setText("$" + String.format("%.2f", card.getDiscountsAfter(monday_week)));

		//*** Last week (Cost / Discount) ***//
		tv = (TextView) findViewById(R.id.textLastWeekCostValue);
		// Last week is the range from the previous Monday up to this week's Monday.
		tv.setText("$" + String.format("%.2f", card.getCostsBetween(monday_last_week, monday_week)));

		tv = (TextView) findViewById(R.id.textLastWeekDiscountValue);
		tv.setText("$" + String.format("%.2f", card.getDiscountsBetween(monday_last_week, monday_week)));

		//*** Weekly average (Cost / Discount) ***//
		tv = (TextView) findViewById(R.id.textAverageWeekCostValue);
		// The weekly averages and all-time totals are computed inside Card from the data loaded
		// after recalculate.
		tv.setText("$" + String.format("%.2f", card.getWeeklyAvgCosts()));

		tv = (TextView) findViewById(R.id.textAverageWeekDiscountValue);
		tv.setText("$" + String.format("%.2f", card.getWeeklyAvgDiscounts()));

		//*** Total (Cost / Discount) ***//
		tv = (TextView) findViewById(R.id.textTotalCostValue);
		tv.setText("$" + String.format("%.2f", card.getTotalCosts()));

		tv = (TextView) findViewById(R.id.textTotalDiscountValue);
		tv.setText("$" + String.format("%.2f", card.getTotalDiscounts()));

		Log.d("MainActivity-onRefresh", "End");
	}
	//****************************************************************************************************************//
	//*** Create ad
	//****************************************************************************************************************//
	private void createAd() {
		boolean premium = getResources().getBoolean(R.bool.app_paid);

		//*** Check that app isnt the paid version ***//
		if (!premium) {
			//*** Preferences ***//
			SharedPreferences settings = getSharedPreferences(getString(R.string.app_package) + ".pref", MODE_PRIVATE);
			String addfree = settings.getString("add_free", "");

			if (!settings.getString("sync_in_progress", "").equals("true") && !addfree.equals("YESADDFREE") && adView == null 
					&& GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {

				adView = new AdView(this);

				if (adView != null) {
					//*** Set Ad Size ***//
					adView.setAdSize(AdSize.SMART_BANNER);
					adView.setAdUnitId(AD_UNIT_ID);

					//*** Find LinearLayout ***//
					LinearLayout layout = (LinearLayout)findViewById(R.id.addBar);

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
	//*** onCreate
	//****************************************************************************************************************//	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//*** Content View (main) ***//
		setContentView(R.layout.activity_main);

		//*** Refresh views ***//
		onRefresh();

		//*** Current Tab to Lightblue ***//
		TextView tv = (TextView) findViewById(R.id.textMenuOverview);		
		// Highlights the overview tab to mark it as the current tab.
		tv.setBackgroundResource(R.drawable.tab_top_lightblue);

		//*** Sync ***//
		SharedPreferences settings = getSharedPreferences(getString(R.string.app_package) + ".pref", MODE_PRIVATE);
		String sip = settings.getString("sync_in_progress", "");

		//*** Check if a sync is in progress ***//
		if (sip != null && !sip.isEmpty()) {
			//*** Sync Button ***//
			ImageView iv = (ImageView) findViewById(R.id.imageRefresh);

			//*** Create rotation animation ***//
			if (iv != null) {
				// When the preferences already mark a sync as running, the icon is spun again so
				// it matches that state. It stops when the "Sync_Complete" broadcast arrives, or
				// in onResume once the flag is empty.
				RotateAnimation anim = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setInterpolator(new LinearInterpolator());
				anim.setRepeatCount(Animation.INFINITE);
				anim.setDuration(700);

				//*** Start the animation ***//
				iv.startAnimation(anim);
			}
		}

		//*** Ad ***//
		createAd();
	}

	//****************************************************************************************************************//	
	//*** onResume
	//****************************************************************************************************************//	
	@Override
	public void onResume() {
		// The receiver is registered first, then the stored flags are re-read, because broadcasts
		// sent while paused were never received.
		super.onResume();
		Log.d("MainActivity-onResume", "Start");

		//*** Register ***//
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("Sync_Complete"));

		//*** Preferences ***//
		SharedPreferences settings = getSharedPreferences(getString(R.string.app_package) + ".pref", MODE_PRIVATE);
		String up_w = settings.getString("up_incorrect", "");
		String flip = settings.getString("first_in_prog", "");

		//*** Exclamation Text ***//
		TextView tv = (TextView) findViewById(R.id.textErrorMsg);
		// The error text is reset before the checks below. A rejected login takes priority over
		// the first-download notice, and if neither flag is set the text stays hidden.
		if (tv != null) {
			tv.setText("");
			tv.setVisibility(View.GONE);
		}

		//*** Check for a failed log in ***//
		if (!up_w.isEmpty()) {
			Log.d("MainActivity-onResume", "up_w isEmpty");
			tv.setText(getString(R.string.login_failed));
			tv.setVisibility(View.VISIBLE);
		} else if ("true".equals(flip)) {
			//***String to notify the user that we have started the first time download ***///
			Log.d("MainActivity-onResume", "Flip == true");
			tv.setText(getString(R.string.first_download));
			tv.setVisibility(View.VISIBLE);
		}

		//*** Sync Icon (a sync that ended while paused was not heard) ***//
		if (settings.getString("sync_in_progress", "").isEmpty())
			findViewById(R.id.imageRefresh).clearAnimation();

		//*** Update (Card Information) ***//
		onRefresh();

		//*** Ad ***//		
		boolean premium = getResources().getBoolean(R.bool.app_paid);

		// If ad-free was bought, the banner is removed and paused. Otherwise an existing banner is
		// resumed, or createAd tries to build one.
		if (!premium) {
			String addfree = settings.getString("add_free", "");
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
		// The receiver is removed here to pair with its registration in onResume.
		Log.d("MainActivity-onPause", "Start");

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
	//*** onDestroy
	//****************************************************************************************************************//	
	@Override
	public void onDestroy() {
		//*** Ad ***//
		if (adView != null)
			adView.destroy();

		// The banner is destroyed before the activity goes away, releasing the resources it holds.
		super.onDestroy();
	}
}
