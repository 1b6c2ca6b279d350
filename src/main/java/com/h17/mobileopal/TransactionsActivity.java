/*
 * Shows the transactions of one card as a tappable list, with a refresh control that starts a
 * background sync and spins an icon while it runs. State is shared through the app's private
 * preferences: sync_in_progress, up_incorrect, first_in_prog, username, password, default_card and
 * add_free decide what is shown and allowed. onResume registers a receiver for the "Sync_Complete"
 * local broadcast, shows any stored message, rebuilds the list through refresh() and manages the
 * banner ad. onPause unregisters the receiver. When the broadcast arrives, the receiver stops the
 * spinner, shows its message, rebuilds the list and retries the ad.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.h17.mobileopal.data.Account;
import com.h17.mobileopal.data.Card;
import com.h17.mobileopal.data.Transaction;

public class TransactionsActivity extends Activity {
  private AdView adView;
  private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

  @Override
  public void onStart() {
    super.onStart();
    // Reports the screen start to the analytics tracker; onStop sends the matching stop.
    EasyTracker.getInstance(this).activityStart(this);
  }
  
  @Override
  public void onStop() {
    super.onStop();
    EasyTracker.getInstance(this).activityStop(this);
  }

  /** Called when the user clicks the Menu Button */
  public void onClickOverview(View v) {
    Log.d("TransactionsActivity-onClickOverview", "Start");
    // The action string is the package resource plus ".HOME", and finish() removes this screen so
    // Back does not return to it.
    startActivity(new Intent(getString(R.string.app_package) + ".HOME"));
    finish();
  }

  /** Called when the user clicks the Refresh Button */
  public void onClickRefresh(View v) {
    Log.d("TransactionsActivity-onClickRefresh", "Start");
    SharedPreferences settings = getSharedPreferences(getString(R.string.app_package) + ".pref", MODE_PRIVATE);
    String username = settings.getString("username", "");
    String sip = settings.getString("sync_in_progress", "");
    String up_w = settings.getString("up_incorrect", "");
    // A sync starts only when no login-error flag is stored, no sync is marked in progress, and
    // both credential keys exist; any non-empty value counts as set, so a stored "true" in
    // sync_in_progress blocks a second sync.
    if (up_w.isEmpty() && sip.isEmpty()  && settings.contains("username") && settings.contains("password")) {
      ImageView iv = (ImageView)findViewById(R.id.imageRefresh); 
      // Spins around the icon's centre (0.5 of its own width and height), one turn per 700 ms,
      // repeating until clearAnimation() is called in the receiver or in refresh().
      RotateAnimation anim = new RotateAnimation(0f, 359f,
          Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
          0.5f);
      anim.setInterpolator(new LinearInterpolator());
      anim.setRepeatCount(Animation.INFINITE);
      anim.setDuration(700);
      iv.startAnimation(anim);
      new SyncWithWebTask(getApplicationContext()).execute(username);
    } else {
      // When blocked only because a sync is running or credentials are missing, nothing is shown;
      // only the stored login-error flag produces a message.
      if (!up_w.isEmpty()) {
        TextView tv = (TextView) findViewById(R.id.textErrorMsg);
        tv.setText("Username and or Password is incorrect.");
        tv.setVisibility(View.VISIBLE);        
      }
    }
  }

  /** Called when the user clicks the Menu Button */
  public void onClickSettings(View v) {
    Log.d("TransactionsActivity-onClickSettings", "Start");
    startActivity(new Intent(getString(R.string.app_package) + ".SETTINGS"));
    finish();
  }

  /** Called when the user clicks the Menu Button */
  public void onClickActivity(View v) {
  }

  /**
   * Rebuilds the list from stored data each time it is called, and restarts the spinner when a
   * sync is still running, or stops it when none is. This covers the activity being recreated
   * while a sync runs, and a sync that ended while it was away.
   */
  public void refresh() {
    SharedPreferences settings = getSharedPreferences(getString(R.string.app_package) + ".pref", MODE_PRIVATE);
    String sip = settings.getString("sync_in_progress", "");
    if (!sip.isEmpty()) {
      ImageView iv = (ImageView)findViewById(R.id.imageRefresh); 
      RotateAnimation anim = new RotateAnimation(0f, 359f,
          Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
          0.5f);
      anim.setInterpolator(new LinearInterpolator());
      anim.setRepeatCount(Animation.INFINITE);
      anim.setDuration(700);
      iv.startAnimation(anim);
    } else {
      // Stops the spinner of a sync that ended while the screen was away.
      findViewById(R.id.imageRefresh).clearAnimation();
    }
    // With no default_card stored, the Card constructor taking a number is used with 1; otherwise
    // the card is looked up by its stored name under the account's ID.
    String username = settings.getString("username", "");
    String cardname = settings.getString("default_card","");
    Account acc = new Account(getApplicationContext(), username);
    Card card;
    if (cardname.isEmpty()) {
      card = new Card(getApplicationContext(), acc.getID(), 1);
    } else {
      card = new Card(getApplicationContext(), acc.getID(), cardname);
    }
    
    ListView listview = (ListView) findViewById(R.id.listTransactions);
    // A new adapter is built on every call, so the list always reflects what getTransactions()
    // returns at that moment.
    transactionArrayAdapter taa = new transactionArrayAdapter(this, card.getTransactions());
    listview.setAdapter(taa);
    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            Transaction trans = (Transaction) parent.getItemAtPosition(position);

            Intent intent = new Intent(getString(R.string.app_package) + ".FULLDETAILS");
            // The ID is cast to long and sent under the key spelled "TRANSCATION_ID"; whatever
            // reads it needs that exact spelling.
            intent.putExtra("TRANSCATION_ID", (long)trans.getID());
            startActivity(intent);
        }
    });
  }

  /**
   * Adds a banner only in the free build, only while sync_in_progress is not exactly "true" and
   * add_free is not "YESADDFREE", and only once, because an existing adView blocks a second one.
   */
  private void createAd() {
    boolean paid = getResources().getBoolean(R.bool.app_paid);
    if (!paid) {
      SharedPreferences settings = getSharedPreferences(getString(R.string.app_package) + ".pref", MODE_PRIVATE);
      String addfree = settings.getString("add_free","");
      String sip = settings.getString("sync_in_progress", "");
      if (!sip.equals("true") && !addfree.equals("YESADDFREE")) {                
        if (adView == null) {        
          // Any result other than SUCCESS skips the ad and leaves adView null, so a later onResume
          // or sync completion tries again.
          int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
          if (resultCode == ConnectionResult.SUCCESS) {
            this.adView = new AdView(this);
            if (adView != null) {
              this.adView.setAdSize(AdSize.SMART_BANNER);
              this.adView.setAdUnitId(AD_UNIT_ID);
              
              // Add the AdView to the view hierarchy. The view will have no size
              // until the ad is loaded.
              LinearLayout layout = (LinearLayout) findViewById(R.id.addBar);
              
              // adView is already set at this point, so even if the container is absent, later
              // calls will not create another one.
              if (layout != null) {
                layout.addView(this.adView);
              
                // Create an ad request.
                AdRequest adRequest = new AdRequest.Builder().build();                
  
                // Start loading the ad in the background.
                this.adView.loadAd(adRequest);            
              }
            }
          }
          }
      }
    }    
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("TransactionsActivity-onCreate", "Start");
    
    setContentView(R.layout.activity_transactions);
    TextView tv = (TextView) findViewById(R.id.textMenuTransactions);
    // Highlights this screen's tab in the top menu.
    tv.setBackgroundResource(R.drawable.tab_top_lightblue);
    
    // onResume also calls refresh(), so on first launch the list is built twice.
    refresh();
    createAd();
  }

  @Override
  public void onResume() {
    Log.d("TransactionsActivity-onResume", "Start");
      super.onResume();
      // Registered here and unregistered in onPause, so broadcasts are handled only while the
      // screen is in front; a sync that ends meanwhile is caught by refresh's spinner check on the
      // next resume.
      LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
          new IntentFilter("Sync_Complete"));

      SharedPreferences settings = getSharedPreferences(getString(R.string.app_package) + ".pref", MODE_PRIVATE);
      String up_w = settings.getString("up_incorrect", "");
      String flip = settings.getString("first_in_prog", "");
      TextView tv = (TextView) findViewById(R.id.textErrorMsg);
      // The message line is cleared first; a login failure then takes precedence over the
      // first-download notice.
      if (tv != null) {
        tv.setText("");
        tv.setVisibility(View.GONE);
      } 
      if (!up_w.isEmpty()) {
        tv.setText(getString(R.string.login_failed));
        tv.setVisibility(View.VISIBLE);
      } else {
        if ("true".equals(flip)) {
          tv.setText(getString(R.string.first_download));
          tv.setVisibility(View.VISIBLE);
        }
      }
      
      refresh();    

      // With add_free set to "YESADDFREE", the banner container is emptied and any ad is paused;
      // otherwise an existing ad resumes or a new one is attempted.
      boolean paid = getResources().getBoolean(R.bool.app_paid);
      if (!paid) {
        boolean af = settings.getString("add_free", "").equals("YESADDFREE");
        if (af) {
          LinearLayout layout = (LinearLayout) findViewById(R.id.addBar);
          if (layout != null) {
            layout.removeAllViews();
          }
          if (adView != null) {
            adView.pause();
          }
        } else {
          if (adView != null) {
            adView.resume();
          } else {
            createAd();
          }
        }        
      }
  }

  @Override
  protected void onPause() {
    Log.d("TransactionsActivity-onPause", "Start");    
    // Unregistered before super.onPause(), mirroring the registration in onResume.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    boolean paid = getResources().getBoolean(R.bool.app_paid);
    if (adView != null && !paid) {
      adView.pause();
    }    
    super.onPause();
  }

  /** Called before the activity is destroyed. */
  @Override
  public void onDestroy() {
      // Destroy the AdView.
      if (adView != null) {
        // Releases the ad view before the activity goes away.
        adView.destroy();
      }
      super.onDestroy();
  }
  
  /**
   * Shows a non-empty "Message" extra in the error line and hides the line when it is empty, then
   * stops the spinner, reloads the list, and retries the ad that createAd skips while a sync is
   * marked in progress.
   */
  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.d("TransactionsActivity-BroadcastReceiver-onReceive", "Start");
          String message = intent.getStringExtra("Message");
          TextView tv = (TextView) findViewById(R.id.textErrorMsg);
          if (!message.isEmpty()) {
            tv.setText(message);
            tv.setVisibility(View.VISIBLE);
          } else {
            tv.setText("");
            tv.setVisibility(View.GONE);
          }
          ImageView iv = (ImageView)findViewById(R.id.imageRefresh); 
          iv.clearAnimation();
          refresh();
          createAd();
          Log.d("ActivityActivity:SettingsActivity", "Got message: " + message);          
      }
  };  
}
