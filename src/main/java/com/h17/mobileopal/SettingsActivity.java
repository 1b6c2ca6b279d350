/*
 * Runs the settings screen. It shows the stored username, password and default card from the app's
 * private preferences, and writes each edit back at once. It also lets the user start a web sync,
 * clear recent card data, open store, dialer or web pages, and switch screens. Sync state passes
 * through the "sync_in_progress" and "up_incorrect" preference keys and a local "Sync_Complete"
 * broadcast: a refresh starts the spinning icon and a SyncWithWebTask, and the receiver,
 * registered only between onResume and onPause, stops the icon and shows or hides the error text.
 * A banner ad is added to the ad bar only in a free build with no ad-free value and Google Play
 * services available; later lifecycle methods pause, resume, remove or destroy it.
 */
package com.h17.mobileopal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.h17.mobileopal.data.Account;
import com.h17.mobileopal.data.Card;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity {
	private AdView adView;
	private String TAG = "SettingsActivity";
	
	
	/**
	 * Handles "Sync_Complete" broadcasts. An empty "Message" extra hides and blanks the error
	 * text, and any other text is shown as the error. In both cases the refresh icon's animation
	 * is cleared, ending the spin started by onClickRefresh or updateUI.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent 
        	final String message = intent.getStringExtra("Message");
        	TextView tv = (TextView  ) findViewById(R.id.textErrorMsg);
        	if ( !message.isEmpty() ) {
        		tv.setText(message);
            	tv.setVisibility(View.VISIBLE);
        	} else {
        		tv.setText("");
            	tv.setVisibility(View.GONE);
        	}
        	ImageView iv = (ImageView) findViewById(R.id.imageRefresh);
			iv.clearAnimation();
			Log.d("SettingsActivity:SettingsActivity","Got message: " + message);
        }
    };
    
    
    @Override
    public void onStart() {
      super.onStart();
      // Paired with activityStop in onStop, which runs before super.onStop so the tracker sees the
      // activity while it is still stopping.
      EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
      EasyTracker.getInstance(this).activityStop(this);
      super.onStop();
    }

	public void onClickOverview(View v) {
		
	    // Opens the home screen through an implicit action built from the package string resource
	    // plus ".HOME", so the target activity must declare that exact action.
	    Intent myIntent = new Intent(getString(R.string.app_package)+".HOME");
	    startActivity(myIntent);
	  }
	
	public void onClickReviewUs(View v) {
		final String appPackageName = getPackageName(); 
		try {
		    // Tries the store app's market scheme first; if no app handles it, the catch opens the
		    // web page for the same package id instead.
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		
	    
		}
	}	
	
	public void onClickCallOpal(View v) {
		try {
	        // ACTION_DIAL only fills the number into the dialer and does not place the call; a
	        // device with no dialer throws ActivityNotFoundException and gets the toast.
	        Intent callIntent = new Intent(Intent.ACTION_DIAL);
	        callIntent.setData(Uri.parse("tel:136725"));
	        startActivity(callIntent);
	    } catch (ActivityNotFoundException activityException) {
	        Toast.makeText(getApplicationContext(), "No phone application found on this device.",
	                Toast.LENGTH_LONG).show();
	    }
	}	
	
	public void onClickEmailOpal(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse("https://www.opal.com.au/en/customer-care/lodge-feedback/"));
		startActivity(browserIntent);
	}

	public void onClickOpalRollout(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse("https://www.opal.com.au/en/about-opal/what-is-the-opal-card-rollout/"));
		startActivity(browserIntent);
	}
	
	public void onClickActivity(View v) {
		Intent myIntent = new Intent(getString(R.string.app_package)+".TRANSACTION");
		startActivity(myIntent);
  	}
	
	/**
	 * Starts a sync only when "up_incorrect" and "sync_in_progress" are both empty and both
	 * credentials are stored; the empty default means an absent key counts as unset. With
	 * credentials stored and both flags empty, the icon spins and a SyncWithWebTask runs. With
	 * "up_incorrect" set, the error text is shown instead. A sync already marked in progress, or
	 * missing credentials, does nothing.
	 */
	public void onClickRefresh(View v) {
	    SharedPreferences settings = getSharedPreferences(getString(R.string.app_package)+".pref", Context.MODE_PRIVATE);
	    String username = settings.getString("username", "");
	    String sip = settings.getString("sync_in_progress", "");
	    String up_w = settings.getString("up_incorrect", "");
	    if ( up_w.isEmpty() && sip.isEmpty() && settings.contains("username") && settings.contains("password") ) {
	    	ImageView iv = (ImageView) findViewById(R.id.imageRefresh);
			// One full turn about the icon's own centre (pivot 0.5 of width and height), repeated
			// forever at 700 ms per turn with linear speed; only clearAnimation in the receiver or
			// onResume stops it.
			RotateAnimation anim = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setDuration(700);
			iv.startAnimation(anim);
			//Get data from web
			SyncWithWebTask task = new SyncWithWebTask(getApplicationContext());
			// Only the username is handed to the task.
			task.execute(username);	
	    } else if ( !up_w.isEmpty() ) {
	    	TextView tv = (TextView  ) findViewById(R.id.textErrorMsg);
	    	tv.setText("Username and or Password is incorrect.");
	    	tv.setVisibility(View.VISIBLE);
	    }
	    
	}
	
	/**
	 * This is already the settings screen, so the tab tap only logs.
	 */
	public void onClickSettings(View v) {
		Log.d(TAG, "onClickSettings-Start");
	}
	
	public void onClickTurnOffAdds(View v) {
		try {
		    // Same store-then-web fallback as onClickReviewUs, but for a fixed separate package id
		    // rather than this app's own.
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.h17.mobileopal.premium")));
		} catch (ActivityNotFoundException anfe) {
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.h17.mobileopal.premium")));
		
	    }
	}
	
	/**
	 * Asks for confirmation first. On Yes it loads every card of the stored username's account,
	 * calls clearLast60Days on each, then runs onClickRefresh so the same guards decide whether a
	 * new sync starts. No just closes the dialog.
	 */
	public void onClickClearBadData(View v) {
		Log.d(TAG, "onClickClearBadData-Start");
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            //Yes button clicked
		        	SharedPreferences settings = getSharedPreferences(getString(R.string.app_package)+".pref", Context.MODE_PRIVATE);
		    	    String username = settings.getString("username", "");
		    	  //Get all the cards first
		        	Account acc = new Account(getApplicationContext(), username);
		            ArrayList<Card> cards = acc.getCards();
		            for ( Card card : cards ) {
		            	card.clearLast60Days();
		            }
		            
		            // onClickRefresh never reads its View argument, so a throwaway View on the
		            // application context is enough to call it.
		            onClickRefresh(new View(getApplicationContext()));
		        	
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		            break;
		        }
		    }
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.settings_clear_bad_data_are_you_sure)).setPositiveButton("Yes", dialogClickListener)
		    .setNegativeButton("No", dialogClickListener).show();
		    
	}
	
	/**
	 * Resets the screen from preferences. It hides the error text, marks the settings tab image,
	 * and restarts the spin if a sync is marked in progress. It then refills the credential boxes
	 * and card spinner, and hides the ad bar and its "turn off ads" link when the build is paid or
	 * the ad-free value is stored.
	 */
	protected void updateUI () {
		
		TextView tv = (TextView  ) findViewById(R.id.textErrorMsg);
		if ( tv != null ) {
			tv.setText("");
	    	tv.setVisibility(View.GONE);
		}
		
		ImageView iv = (ImageView) findViewById(R.id.imageSettings);
		iv.setBackgroundResource(R.drawable.tab_top_lightblue);
		
		SharedPreferences settings = getSharedPreferences(getString(R.string.app_package) + ".pref", Context.MODE_PRIVATE);
		String sip = settings.getString("sync_in_progress", "");
		if ( !sip.isEmpty() ) {
			ImageView iv1 = (ImageView) findViewById(R.id.imageRefresh);
			RotateAnimation anim = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setDuration(700);
			iv1.startAnimation(anim);
		}
		
	    String username = settings.getString("username", "");
	    EditText UNEdit = (EditText)findViewById(R.id.editUserName);
	    // Because onCreate calls this after attaching the TextWatchers, this setText fires them:
	    // the username is written back and "up_incorrect" is cleared each time updateUI runs. The
	    // password box below does the same.
	    UNEdit.setText(username);

	    String password = settings.getString("password", "");
	    EditText PWEdit = (EditText)findViewById(R.id.editPassword);
	    PWEdit.setText(password);
	    
	    String cardname = settings.getString("default_card", "");
	    Spinner cardSpinner = (Spinner) findViewById(R.id.spinnerCard);
	    Account account = new Account(this.getApplicationContext(), username);
	    List<String> list = account.getCardNames();
	    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    cardSpinner.setAdapter(dataAdapter);
	    // When the saved card name is not in the list, for example the empty default, getPosition
	    // returns -1.
	    cardSpinner.setSelection(dataAdapter.getPosition(cardname));
	    
	    //Ads
	    boolean paid = this.getResources().getBoolean(R.bool.app_paid);
	    String addfree = settings.getString("add_free", "");
	    LinearLayout layout = (LinearLayout) findViewById(R.id.addBar);
	    TextView tv1 = (TextView  ) findViewById(R.id.TextTurnOffAdds);
	    // Only the exact value "YESADDFREE" counts as ad-free; any other value, including the
	    // empty default, keeps the bar unless the paid flag is set.
	    if ( addfree.equals("YESADDFREE") || paid) {
		    layout.setVisibility(View.GONE);
		    tv1.setVisibility(View.GONE);
	    }
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		// Every method here uses this same preferences file, named from the package string
		// resource plus ".pref".
		SharedPreferences settings = getSharedPreferences(getString(R.string.app_package) + ".pref", Context.MODE_PRIVATE);
		
		//Put the default username in the username textEdit box
		String username = settings.getString("username", "");
		EditText UNEdit = (EditText)findViewById(R.id.editUserName);
		UNEdit.setText(username);
		
		//Update prefs when text has finished changing
		UNEdit.addTextChangedListener(new TextWatcher() {

			   // Runs after every keystroke, committing the new username and clearing
			   // "up_incorrect", so a failed-login flag is dropped once the user edits either
			   // credential and onClickRefresh may try again. The two commits write the file
			   // twice.
			   public void afterTextChanged(Editable s) {
				   SharedPreferences settings = getSharedPreferences(getString(R.string.app_package) + ".pref", Context.MODE_PRIVATE);
				   SharedPreferences.Editor editor = settings.edit();
				   editor.putString("username", s.toString() ).commit();
				   editor.putString("up_incorrect", "" ).commit();
			   }

			   @Override
			   public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			   }

			   @Override
			   public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			   }
			   });
		
		//Put the password from prefs in to the password edit box
		String password = settings.getString("password", "");
		EditText PWEdit = (EditText)findViewById(R.id.editPassword);
		PWEdit.setText(password);
		
		//Put the password text changed listener in
		PWEdit.addTextChangedListener(new TextWatcher() {

			   // Same as the username watcher but for the password, which is stored in the
			   // preferences exactly as typed.
			   public void afterTextChanged(Editable s) {
				   SharedPreferences settings = getSharedPreferences(getString(R.string.app_package) + ".pref", Context.MODE_PRIVATE);
				   SharedPreferences.Editor editor = settings.edit();
				   editor.putString("password", s.toString() ).commit();
				   editor.putString("up_incorrect", "" ).commit();
			   }

			   @Override
			   public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			   }

			   @Override
			   public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			   }
			   });
		
	    String cardname = settings.getString("default_card", "");
	    Spinner cardSpinner = (Spinner) findViewById(R.id.spinnerCard);
	    // The card list is built here and again in updateUI, both times for the username read at
	    // the start of onCreate.
	    Account account = new Account(this.getApplicationContext(), username);
	    List<String> list = account.getCardNames();
	    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    cardSpinner.setAdapter(dataAdapter);
	    cardSpinner.setSelection(dataAdapter.getPosition(cardname));
		
		// A Spinner also reports its initial selection after layout, so with a non-empty list
		// "default_card" is rewritten to the shown item, for example the first card when no saved
		// name matched.
		cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		        SharedPreferences settings = getSharedPreferences(getString(R.string.app_package) + ".pref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				Spinner cardSpinner = (Spinner) findViewById(R.id.spinnerCard);
				// Reads the choice back from the spinner rather than using position; the item is
				// the card-name string from the adapter.
				editor.putString("default_card", cardSpinner.getSelectedItem().toString() ).commit();
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {
		    }

		});
		
		// Runs after the listeners are attached, so its setText and setAdapter calls go through
		// them.
		updateUI();
		
		//Ads
	    boolean paid = this.getResources().getBoolean(R.bool.app_paid);
		// In a free build, ad loading is skipped when a sync is marked exactly "true" or the
		// ad-free value is stored. onClickRefresh, by contrast, treats any non-empty
		// "sync_in_progress" as busy.
		if ( !paid ) {
			String addfree = settings.getString("add_free", "");
			String sip = settings.getString("sync_in_progress", "");
			//Don't load adds if sync in progress or blocked by user purchase
			if ( !sip.equals("true") && !addfree.equals("YESADDFREE") ) {
				//Now lets try to load adds if google play services are available
				
				if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
					adView = new AdView(this);
					if ( adView != null ){ 
	
						// Initialize the Ad View
						adView.setAdSize(AdSize.SMART_BANNER);
						// Uses the AD_UNIT_ID constant declared further down in the class.
						adView.setAdUnitId(AD_UNIT_ID);
	
						// Get Add Space Layout from view and add ad to the layout
						LinearLayout layout = (LinearLayout) findViewById(R.id.addBar);
						// If the layout has no ad bar, the new AdView is never attached or loaded,
						// though onDestroy still destroys it.
						if ( layout != null ) {
							layout.addView(adView);
	
							// Create an ad request.
							AdRequest adRequest = new AdRequest.Builder()
							        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
							        .build();
	
							// Load the Ad View with the ad request.
							adView.loadAd(adRequest);
	
						} 
					}
				}
			}
		}
	}
		
	    
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        // adView stays null whenever onCreate skipped ad setup, so the check is needed here
	        // and in onResume and onPause.
	        if ( adView != null ) adView.destroy();
	    }
	    
	    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	    
	    @Override
	    public void onResume() {
	        super.onResume();
	        // Registration lasts only until onPause, so a broadcast sent while the screen is
	        // hidden is missed; the preference check below covers that case.
	        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
	                new IntentFilter("Sync_Complete"));
	        SharedPreferences settings = getSharedPreferences(getString(R.string.app_package) + ".pref", Context.MODE_PRIVATE);
	        //Stop the refresh icon if the sync ended while this screen was away
	        if ( settings.getString("sync_in_progress", "").isEmpty() )
	        	findViewById(R.id.imageRefresh).clearAnimation();
	        
	        //Remove or resume ads depending on the ad-free purchase
	        boolean paid = this.getResources().getBoolean(R.bool.app_paid);
	        if ( !paid ) {
		        String addfree = settings.getString("add_free", "");
		        // When the ad-free value is stored, the ad bar's views are removed and the ad
		        // paused. Otherwise an ad paused in onPause resumes.
		        if ( addfree.equals("YESADDFREE") ) {
		            LinearLayout layout = (LinearLayout) findViewById(R.id.addBar);
		        	if ( layout != null ) layout.removeAllViews();
		        	if ( adView != null ) adView.pause();
		        } else {
		        	if ( adView != null ) adView.resume();
		        }
	        }
	        
	    }

	    @Override
	    protected void onPause() {
	    	Log.d("TransactionsActivity-onPause","Start");
	        // Unregister since the activity is not visible
	        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	        boolean paid = this.getResources().getBoolean(R.bool.app_paid);
	        // Only the free build can have created an ad, and onResume decides later whether it
	        // resumes or stays removed.
	        if (  adView != null && ! paid ) adView.pause();
	        super.onPause();
	    }
	}
