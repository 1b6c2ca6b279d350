/*
 * Runs a background sync that signs in to the card website, scrapes the active cards and each
 * card's activity pages with Jsoup, and hands the parsed values to Account, Card and Transaction
 * objects. onPreExecute marks a sync as in progress in the app's private preferences and reads the
 * base URL. doInBackground then makes its requests in a fixed order: homepage, login, dashboard,
 * then the activity pages of each card. onPostExecute clears the flag, broadcasts the result
 * locally and reports any non-empty result to analytics. getData and postData share one HttpClient
 * and the cookies field, so each request carries the cookie taken from the previous response.
 */
package com.h17.mobileopal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.h17.mobileopal.data.Account;
import com.h17.mobileopal.data.Card;
import com.h17.mobileopal.data.OpalDbHelper;
import com.h17.mobileopal.data.Transaction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Takes the account key as the first execute argument; the Long progress type is declared, but no
 * progress is published here.
 */
@SuppressLint("DefaultLocale")
public class SyncWithWebTask extends AsyncTask<String, Long, String>{

	/**
	 * Value sent as the Cookie header on each request. It is null until the first response
	 * arrives; after that it holds the first Set-Cookie value of the latest response, or an empty
	 * string when that response had none.
	 */
	private String cookies;

	
	private final String USER_AGENT = "Mozilla/5.0";
	private final String TAG = "SyncWithWebTask";
	/**
	 * One client instance is used by both getData and postData for every request in a sync.
	 */
	HttpClient httpclient = new DefaultHttpClient();
	
	String username;
	Context context;
	/**
	 * Base site URL read in onPreExecute. Request paths are appended to it directly, so it must
	 * end with a slash, as the default value does.
	 */
	String opalUrl;
	
	public SyncWithWebTask(Context context){
		this.context = context;
	}

	  /**
	   * Joins the lines without separators, so line breaks are dropped. An IOException stops
	   * reading and returns whatever was read up to that point.
	   */
	  private StringBuilder inputStreamToString(InputStream is) {
		  
	        String line = "";
	        StringBuilder total = new StringBuilder();
	        
	        // Wrap a BufferedReader around the InputStream
	        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

	        // Read response until the end
	        try {
				while ((line = rd.readLine()) != null) { 
				    total.append(line); 
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
	        
	        // Return full string
	        return total;
	    }
	
	 /**
	  * Sends a GET with browser-like headers and the stored cookie, then replaces the stored
	  * cookie from the response. Returns the body as one string, or "none" if the request or the
	  * read fails. Callers parse whatever comes back, so a failure shows up later as a missing
	  * element.
	  */
	 public String getData(String url)
	  {
	    Log.d(TAG,"getData-Start[" + url+ "]");
		HttpGet httpget = new HttpGet(url);
		httpget.setHeader("User-Agent", USER_AGENT);
		httpget.setHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		httpget.setHeader("Accept-Language", "en-US,en;q=0.5");
		httpget.setHeader("Cookie", getCookies());
		httpget.setHeader("Connection", "keep-alive");
	 
	    HttpResponse response;
	    String res = "none";
		try {
			
			response = httpclient.execute(httpget);
			
			// Only the first Set-Cookie header is kept; a response without one resets the stored
			// cookie to an empty string.
			setCookies(response.getFirstHeader("Set-Cookie") == null ? "" : response.getFirstHeader("Set-Cookie").getValue()); 
			
			res = inputStreamToString(response.getEntity().getContent()).toString();
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    Log.d(TAG,"getData-End");
	    return res;
	  }

	  public String getCookies() {
		return cookies;
	}

	public void setCookies(String cookies) {
		this.cookies = cookies;
	}

	  /**
	   * Follows the same steps as getData but sends the pairs as a URL-encoded form body. Returns
	   * "none" on failure.
	   */
	  public String postData(String url, List<NameValuePair> nameValuePairs )
	  {
	    // Create a new Post request with headers
	    HttpPost httppost = new HttpPost(url);
		httppost.setHeader("User-Agent", USER_AGENT);
		httppost.setHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		httppost.setHeader("Accept-Language", "en-US,en;q=0.5");
		httppost.setHeader("Cookie", getCookies());
		httppost.setHeader("Connection", "keep-alive");

	    HttpResponse response;
	    String res = "none";
		try {

			// An encoding failure while building the form body is an IOException, so it is caught
			// below with the request errors.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			response = httpclient.execute(httppost);
			
			setCookies(response.getFirstHeader("Set-Cookie") == null ? "" : response.getFirstHeader("Set-Cookie").getValue()); 
			
			res = inputStreamToString(response.getEntity().getContent()).toString();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    return res;
	  }

	
	  /**
	   * Writes a long page to the debug log in numbered 250-character chunks so each log line
	   * stays short. Example: a 600-character page gives chunk 0 (characters 0–249), chunk 1
	   * (250–499) and chunk 2 (500–599).
	   */
	  protected void LogLongHTML(String data){
		  int index = 0;
		  int cnt = 0;

		  while(index < data.length())
		  {
			  Log.d("SyncWithWebTask:LogLongHTML", "html[" +cnt+ "][" + data.substring(index, Math.min(index + 250, data.length())));
			  index += 250;
			  cnt++;
		  }
	  }
	  
	  /**
	   * Returns 0 for text that is not a plain integer, including empty text or null, so callers
	   * cannot tell a real 0 from a failed parse.
	   */
	  protected int parseIntOr0(String txt)
	  {
		  int retVal = 0;
		  
		  try
		  {
			  retVal = Integer.parseInt(txt);
		  }
		  catch(Exception ex)
		  {
			  retVal = 0;
			  Log.d("SyncWithWebTask:parseIntOr0", "Parse failed ["+ txt + "]");
		  }
		  
		  return retVal;
	  }
	  
	  /**
	   * Removes every dollar sign before parsing, so "$12.50" gives 12.5 and "-$3.20" gives -3.2.
	   * Any other unparsable text gives 0.
	   */
	  protected double parseDoubleOr0(String txt){
		  double retVal = 0;
		  
		  try{
			  retVal = Double.parseDouble(txt.replace("$", ""));
		  }
		  catch (Exception ex){
			  retVal = 0;
			  Log.d("SyncWithWebTask:parseDoubleOr0", "Parse failed ["+ txt + "]");
		  }
		  
		  return retVal;
	  }
	  
	  @SuppressLint("SimpleDateFormat")
	  protected long parseDateOr0(String txt){
		  long retVal = 0;
		  SimpleDateFormat dateFormat;
		  
		  try{
			  
			  dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			  retVal = dateFormat.parse(txt).getTime()/1000;
			  
		  }
		  catch (Exception ex){
			  retVal = 0;
			  Log.d("SyncWithWebTask:parseDateOr0", "Parse failed ["+ txt + "]");
		  }
		  
		  return retVal;
	  }
	  
	  /**
	   * True only when an active network exists and reports itself connected; doInBackground
	   * checks this before making any request.
	   */
	  private boolean isNetworkAvailable() {
		    ConnectivityManager connectivityManager 
		          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	  }
	  
	  @SuppressLint("DefaultLocale")
	  @Override
	  protected String doInBackground(String... account) {

		  Log.d("SyncWithWebTask:doInBackground", "Start["+ account[0] +"]");

		  if(isNetworkAvailable() == false){
			  Log.d("SyncWithWebTask:doInBackground", "No Internet Access");
			  return "Sorry, but there is no internet access at the moment.";
		  }
		  
		  OpalDbHelper oDbHelper = OpalDbHelper.getInstance(this.context);
		  
		  // A missing helper or database ends the sync with an empty result, so nothing is
		  // reported.
		  if(oDbHelper == null)
		  {
			  return "";
		  }
		  
		  SQLiteDatabase db = oDbHelper.getWritableDatabase() ;
		  
		  if(db == null){
			  return "";
		  }
		  
		  Account acc = new Account(context, account[0]);
		  
		  // Installs a fresh process-wide default cookie handler before the requests begin.
		  CookieHandler.setDefault(new CookieManager());
		  
		  Log.d("SyncWithWebTask:doInBackground", "Load Homepage");
		  // The homepage is fetched first because its login form supplies the CSRF token.
		  String retData = this.getData(opalUrl);
		
		    try {
		        // Fixed pauses space out the requests to the site. An interrupt ends the pause
		        // early, and the interrupt flag is restored rather than lost.
		        Thread.sleep(500);
		    } catch (InterruptedException e) { // Restore the interrupt flag
		        Thread.currentThread().interrupt();
		    }

		  Log.d("SyncWithWebTask:doInBackground", "Parse Homepage");
		  Document doc = Jsoup.parse(retData);
		  // If the page has no login element, the site is treated as unavailable and the final
		  // else branch handles it.
		  Element content = doc.getElementById("login");

		    if(content != null){
			    Elements links = content.getElementsByAttributeValue("name", "CSRFToken");
			    String CSRFToken = "";
	
			    // If several fields match, the last one's value is used; if none match, the token
			    // is sent empty.
			    for (Element link : links) {
		            
			    	CSRFToken = link.attr("value");
		            Log.d("SyncWithWebTask:doInBackground", "CSRFToken found");
		            
		        }
		
			  // Credentials come from the app's private preferences file, which is named after the
			  // app package. Missing keys are sent as empty strings.
			  SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.app_package) + ".pref", Context.MODE_PRIVATE);

			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("h_username", settings.getString("username", "")));
			    nameValuePairs.add(new BasicNameValuePair("h_password", settings.getString("password", "")));
			    nameValuePairs.add(new BasicNameValuePair("CSRFToken", CSRFToken));
			
			    Log.d("SyncWithWebTask:doInBackground", "Load Login");
			    // Log in, then check the response for a failed login or validation flag
			    retData = this.postData(opalUrl + "login/registeredUserUsernameAndPasswordLogin", nameValuePairs);
			
			    SharedPreferences.Editor editor = settings.edit();
			    
			    // The login reply is checked as raw text for two JSON flags. If either is true,
			    // up_incorrect marks the stored credentials as wrong and the sync stops. Any other
			    // reply clears that mark.
			    if(retData.contains("failedLoginAttempt\":true") || retData.contains("validationFailure\":true"))
			    {
			    	editor.putString("up_incorrect", "true").commit();
			    	return context.getString(R.string.login_failed);
			    }
			    else{
			    	editor.putString("up_incorrect", "").commit();
			    }

			    try {
			        Thread.sleep(1000);
			    } catch (InterruptedException e) { // Restore the interrupt flag
			        Thread.currentThread().interrupt();
			    }
			
			  // Go to Main Page
			  Log.d("SyncWithWebTask:doInBackground", "Load Main Page");
			  // The dashboard page lists every active card in one table, whatever the card index.
			  retData = this.getData(opalUrl + "registered/index/?cardIndex=0");
		
			    try {
			        Thread.sleep(1000);
			    } catch (InterruptedException e) { // Restore the interrupt flag
			        Thread.currentThread().interrupt();
			    }

			    // Digest Main Page
			    Log.d("SyncWithWebTask:doInBackground", "Parse Main Page");
			    doc = Jsoup.parse(retData);
			
			  // Find Active Cards
			  content = doc.getElementById("dashboard-active-cards");
			
			  // Verify that the div was found
			  if(content == null){
				  return "Error downloading active cards [X01]. ";
			  }
			
			  // Make sure rows exist
			  Elements tbody = content.select("tbody");
			  if(tbody == null) { return "Error downloading active cards table [X02]"; }
			
			  // Only the first tbody is used. Cells are read by zero-based index: column 1 holds
			  // the card name and column 3 the balance.
			  Elements rows = tbody.eq(0).select("tr");
			
			  if(rows == null) { return "Error downloading active cards rows [X03]."; }
			
			  int cnt  = 1;
			  Card card;
			  
			  // cnt numbers the cards from 1 in table order; for example, the third row gets SEQ
			  // 3.
			  for (Element row : rows) {
				Elements CardElms = row.select("td:eq(1)");
				Elements BalanceElms = row.select("td:eq(3)");
				
				if(CardElms == null || BalanceElms == null) { continue; }
				
				String Card_Name = CardElms.eq(0).text();
				
				// A Card is built from the account ID and its displayed name, then given the
				// parsed balance and sequence number.
				card = new Card(context, acc.getID(), Card_Name);
				Log.d("SyncWithWebTask:doInBackground", "Card[" + Card_Name + "]");
				
				// Parse Balance
				double balance = parseDoubleOr0(BalanceElms.eq(0).text()); 
				card.setBALANCE(balance);
				
				Log.d("SyncWithWebTask:doInBackground", "Balance[" + String.valueOf(balance) + "]");
				
				card.setSEQ(cnt);
				cnt++;
			  }
			
			  Transaction tran;
			  Elements elms;
			
			  // Query for the highest card seq active_ind
			  Cursor cursor = db.rawQuery("select seq from card where account_id = " + String.valueOf(acc.getID()) + " and active_ind = 1 order by seq DESC ", null);
			
			  // Highest sequence among the account's active cards, or 0 if there are none, in
			  // which case the card loop does not run.
			  int max_card_seq = cursor.moveToFirst() ? cursor.getInt(0) : 0;
			  cursor.close();
			  
			  Log.d("SyncWithWebTask:doInBackground", "Max Card[" + String.valueOf(max_card_seq) + "]");
			
			  // Loop through each card
			  for(int card_seq = 1; card_seq < max_card_seq + 1; card_seq++){
				  
				Log.d("SyncWithWebTask:doInBackground", "Going to process Card[" + String.valueOf(card_seq) + "]");
				  
				card = new Card(context, acc.getID(), card_seq);
				
				boolean alreadyDownloaded = false;
				// Find the most recently recorded activity
				cursor = db.rawQuery("select transaction_num from trans where account_id = " + String.valueOf(acc.getID()) + " and card_id = " + String.valueOf(card.getID()) + " and active_ind = 1 order by transaction_num DESC", null);

				// Stays -1 when the card has no stored activity, so the already-downloaded test
				// never fires and every page is read.
				int last_recorded_trans = -1;
				
				if(cursor != null && cursor.getCount() > 0){
					cursor.moveToFirst();
					last_recorded_trans = cursor.getInt(0);
				}
				cursor.close();

				Log.d("SyncWithWebTask:doInBackground", "Last Saved Transaction[" + String.valueOf(last_recorded_trans) + "]");
				
				int curpage = 1;
				Element next = null;

				Log.d("SyncWithWebTask:doInBackground", "Processing Card[" + String.valueOf(card_seq) + ": " + card.getNAME() + "]");

				// Go to the first page of transactions
				Log.d("SyncWithWebTask:doInBackground", "Downloading Card["+ String.valueOf(card_seq) + "] Page[" + String.valueOf(curpage) + "]" );
				// The first page is fetched before the loop so the loop can process it without
				// fetching it again.
				retData = this.getData(opalUrl + "registered/opal-card-transactions/opal-card-activities-list?" +
										"AMonth=-1&AYear=-1&cardIndex="+ String.valueOf(card_seq-1)+"&pageIndex=" + String.valueOf(curpage) +"&_=1");
			
				Log.d("SyncWithWebTask:doInBackground", "Parse Card["+ String.valueOf(card_seq) + "] Page[" + String.valueOf(curpage) + "]" );
				// Parse Current Page
				
				try {
			        Thread.sleep(1000);
			    } catch (InterruptedException e) { // Restore the interrupt flag
			        Thread.currentThread().interrupt();
			    }
				
				doc = Jsoup.parseBodyFragment(retData);
				if(doc == null) {return "Error downloading data [X09].";}			
				
				// Verify Next Page
				next = doc.getElementById("next");
				
				// The first page is always processed; the loop ends after the last page
			  	while(true){
			  	
			  		Log.d("SyncWithWebTask:doInBackground", "Next != Null");
			  		
			  		// Pages after the first are fetched here, and next is refreshed from each new
			  		// page.
			  		if(curpage != 1){
			  			Log.d("SyncWithWebTask:doInBackground", "Downloading Card["+ String.valueOf(card_seq) + "] Page[" + String.valueOf(curpage) + "]" );
						retData = this.getData(opalUrl + "registered/opal-card-transactions/opal-card-activities-list?" +
												"AMonth=-1&AYear=-1&cardIndex="+ String.valueOf(card_seq-1) +"&pageIndex=" + String.valueOf(curpage) +"&_=1");
				
					    try {
					        Thread.sleep(1000);
					    } catch (InterruptedException e) { // Restore the interrupt flag
					        Thread.currentThread().interrupt();
					    }
					    
						// Parse Current Page
						doc = Jsoup.parseBodyFragment(retData);
						if(doc == null) {return "Error downloading data [X10].";}
						
						// Verify Next Page
						next = doc.getElementById("next");
			  		}

					// Process Transactions on the Page
					
					content = doc.getElementById("transaction-data");
					
					// Verify that the div was found
					if(content == null){
						return "Error downloading activity data [X04].";
					}
					
					// Make sure rows exist
					tbody = content.select("tbody");
					if(tbody == null) { return "Error downloading the main activity data [X05]."; }
					
					rows = tbody.eq(0).select("tr");
					
					if(rows == null) { return "Error downloading activity data table [X06]."; }

					cnt  = 1;
					// Cells in each row are read by zero-based index: 0 transaction number, 1
					// date, 2 mode image, 3 details, 4 journey number, 5 fare applied, 6 fare, 7
					// discount, 8 amount.
					for (Element row : rows) {
						// See if record already downloaded
						elms = row.select("td:eq(0)");
						if(elms == null){ return "Error downloading data activity transaction [X07]."; }
						int tran_num = parseIntOr0(elms.eq(0).text());						
						
						// Create a new transaction record
						tran = new Transaction(context, acc.getID(), card.getID(), tran_num);						
						
						// A row numbered below the newest stored transaction means older records
						// are already stored. The flag stops paging after this page, but the rest
						// of this page is still read. Example: with 120 stored, row 119 sets the
						// flag and row 120 does not. Rows that parse to 0 never set it.
						if(tran_num > 0 && tran_num < last_recorded_trans){
							Log.d("SyncWithWebTask:doInBackground", "Reached records already downloaded["+String.valueOf(tran_num)+"]");
							alreadyDownloaded = true;
						}
						
						elms = row.select("td:eq(1)");
						
						// The first four characters of the date cell are dropped, and the
						// remaining text must match dd/MM/yyyy HH:mm. A cell of four characters or
						// fewer leaves the time unset.
						if(elms != null && elms.eq(0).text().length() > 4){ 
							tran.setACTIVITY_DT_TM(parseDateOr0(elms.eq(0).text().substring(4))); 
						}
						  
						elms = row.select("td:eq(2)");
						  
						if(elms != null){
							Element elm = elms.select("img").first() ; 
							// A mode image with no alt text (a top-up) leaves the mode unset
							if(elm != null && elm.attr("alt").length() > 0){
								Log.d("SyncWithWebTask:doInBackground", "Mode alt["+elms.toString()+"] full["+elm.attr("alt")+"]");
								
								String mode = elm.attr("alt");
						    	  // Capitalises the alt text, so "BUS" or "bus" becomes "Bus".
						    	  mode = (mode.substring(0,1).toUpperCase()) + (mode.substring(1).toLowerCase());
						    	  tran.setMODE(mode);
						    }
					}					  
						  
						elms = row.select("td:eq(3)");
						  
						if(elms != null){ tran.setDETAILS(elms.eq(0).text()); }
						  
						elms = row.select("td:eq(4)");
						  
						if (elms != null){ 
							tran.setJOURNEY_NUM(parseIntOr0(elms.eq(0).text()));
						}
	
						elms = row.select("td:eq(5)");
						  
						if(elms != null){ tran.setFARE_APPLIED(elms.eq(0).text()); }
						  
						elms = row.select("td:eq(6)");
						  
						// Text of two characters or fewer leaves the fare unset rather than
						// storing 0. Longer text goes through parseDoubleOr0; for example, "$4.20"
						// gives 4.2.
						if(elms != null && elms.eq(0).text().length() > 2){
							tran.setFARE(parseDoubleOr0(elms.eq(0).text()));
						}
						  
						elms = row.select("td:eq(7)");
						  
						// The discount follows the same length rule as the fare.
						if(elms != null  && elms.eq(0).text().length() > 2){
							tran.setDISCOUNT(parseDoubleOr0(elms.eq(0).text())); 
						}
						  
						elms = row.select("td:eq(8)");
						  
						Log.d("SyncWithWebTask:doInBackground", "Ammount [" + elms.eq(0).text()+ "]" );
						  
						// The amount follows the same length rule as the fare.
						if(elms != null  && elms.eq(0).text().length() > 2){
							   tran.setAMOUNT(parseDoubleOr0(elms.eq(0).text()));
						}
								
						cnt++;

						Log.d("SyncWithWebTask:doInBackground", "Increase cnt to [" + String.valueOf(cnt) + "]");
					}
					
					Log.d("SyncWithWebTask:doInBackground", "Increase curpage to [" + String.valueOf(curpage) + "]");
					// The page counter advances before the exit test. The loop ends when the page
					// had no next link or reached stored records.
					curpage++;
					
					if(next == null || alreadyDownloaded == true){
						Log.d("SyncWithWebTask:doInBackground", "While completed, no more pages, move onto next card");
				  		break;
				  	}
				
				}
			  }
			  
			  Log.d("SyncWithWebTask:doInBackground", "All Cards Downloaded.");
			  
			  cursor.close();
			} else{
				// With no login form, the fetched page is written to the log in chunks and the
				// sync stops with an unavailable message.
				this.LogLongHTML(retData);
				return "The Opal Website is currently unavailable.";
			}
		
	    return "";
	  }
	  
	  @Override
	  protected void onPreExecute(){
		  	// Runs before doInBackground, so opalUrl is set before any request is made.
		  	// sync_in_progress becomes "true", and first_in_prog is written only if the key has
		  	// never been set.
		  	SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.app_package) + ".pref", Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();

		    editor.putString("sync_in_progress", "true").commit();
		    if (!settings.contains("first_in_prog")) {
		    	editor.putString("first_in_prog", "true").commit();
		    }
		    opalUrl = settings.getString("opal_url", "https://www.opal.com.au/");
	  }
	  
	  @Override
	  protected void onPostExecute(String result) {
		  	
		  SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.app_package) + ".pref", Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();

		    // The progress flag is cleared by setting an empty string, not by removing the key.
		    // first_in_prog becomes "false" after every run, whether it succeeded or not.
		    editor.putString("sync_in_progress", "").commit();
		    editor.putString("first_in_prog", "false").commit();
		  
	      // Let listeners know the sync is done.
	      Intent intent = new Intent("Sync_Complete");
	      intent.putExtra("Message", result);
	      

	      // The broadcast stays inside the app under the action Sync_Complete, and listeners read
	      // the result from the Message extra.
	      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	      
	      Log.d(TAG, "onPostExecute-Result[" + result + "]");
	     
	      // Only non-empty results, such as errors, failed logins and the unavailable notice, are
	      // sent to analytics as sync_error events, with the message as the label.
	      if(!result.isEmpty()){
	    	  EasyTracker easyTracker = EasyTracker.getInstance(this.context);

		      // MapBuilder.createEvent().build() returns a Map of event fields and values
		      // that are set and sent with the hit.
	    	  easyTracker.send(MapBuilder
	    			  .createEvent("ui_action",   // Event category (required)
	    					  "sync_error",  // Event action (required)
	    					  result,   // Event label
	    					  null)            // Event value
	    					  .build()
	    					  );
	      }
	  
	  }
}
