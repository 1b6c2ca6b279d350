/*
 * Turns each Transaction into a list row showing date, travel-mode icon, journey number,
 * description, fare, discount, amount and balance. getView inflates a new row on every call and
 * alternates the background colour by position. A mode other than Train, Bus or Ferry shows the
 * train icon and is reported to analytics as an event.
 */
package com.h17.mobileopal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.h17.mobileopal.data.Transaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class transactionArrayAdapter extends ArrayAdapter<Transaction> {
  private final Context context;
  /**
   * The same list given to the superclass; getView reads rows from it by position.
   */
  private final ArrayList<Transaction> values;

  public transactionArrayAdapter(Context context, ArrayList<Transaction> values) {
    super(context, R.layout.row_transaction, values);
    Log.d("transactionArrayAdapter-transactionArrayAdapter", "Start");
    this.context = context;
    this.values = values;
  }

  @SuppressLint("SimpleDateFormat") @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Log.d("transactionArrayAdapter-getView", "Start[" + String.valueOf(position) + "]");
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View rowView = inflater.inflate(R.layout.row_transaction, parent, false);

    LinearLayout ll = (LinearLayout) rowView.findViewById(R.id.linearlayoutRow);
    // Even positions are light blue and odd ones white, so rows 0, 1, 2 are blue, white, blue.
    if (position % 2 == 0)
      ll.setBackgroundResource(R.color.lightblue);
    else
      ll.setBackgroundResource(R.color.white);

    TextView textView = (TextView) rowView.findViewById(R.id.textDate);
    if (textView != null) {
      // Activity time is stored in seconds
      Date d1 = new Date(values.get(position).getACTIVITY_DT_TM() * 1000L);
      // Shows day and short month only, such as "05-Mar", in the device's default locale and time
      // zone.
      SimpleDateFormat dt = new SimpleDateFormat("dd-MMM");
      textView.setText(dt.format((d1)));
    }

    ImageView imageView = (ImageView) rowView.findViewById(R.id.imageMode);
    if (imageView != null) {
      // Matching is exact and case-sensitive, so "train" falls through to the else branch.
      if (values.get(position).getMODE().equals("Train"))
        imageView.setImageResource(R.drawable.train);

      else if (values.get(position).getMODE().equals("Bus"))
        imageView.setImageResource(R.drawable.bus);

      else if (values.get(position).getMODE().equals("Ferry"))
        imageView.setImageResource(R.drawable.ferry);
      else {
        imageView.setImageResource(R.drawable.train);
        EasyTracker easyTracker = EasyTracker.getInstance(context);
        // Sends category "ui_action", action "mode_error" and the unknown mode string as the
        // label.
        easyTracker.send(MapBuilder.createEvent("ui_action", "mode_error", values.get(position).getMODE(), null).build());
      }
        
        
    }

    TextView jnView = (TextView) rowView.findViewById(R.id.textJourneyNum);

    if (jnView != null) {
      // "%.0f" prints no decimals, so a journey number of 3.0 shows as "3".
      jnView.setText(String.format("%.0f", values.get(position).getJOURNEY_NUM()));
    } 
    
    TextView textView2 = (TextView) rowView.findViewById(R.id.textDescription);
    
    if (textView2 != null)
    {
      // The int cast drops any fraction, so journey 3.0 with details "X" shows "3: X".
      textView2.setText(String.valueOf((int)values.get(position).getJOURNEY_NUM()) + ": " + values.get(position).getDETAILS());            
    } 
    
    TextView ftView = (TextView) rowView.findViewById(R.id.textFare);
    
    if (ftView != null) {
      // Two decimals in the default locale: a fare of 4.5 shows as "$4.50", and the same format is
      // used for discount, amount and balance.
      ftView.setText("$" + String.format("%.2f", values.get(position).getFARE()));
    } 
    
    TextView dtView = (TextView) rowView.findViewById(R.id.textDiscount);
    
    if (dtView != null) {
      dtView.setText("$" + String.format("%.2f", values.get(position).getDISCOUNT()));
    } 
    
    TextView twView = (TextView) rowView.findViewById(R.id.textCost);
    
    if (twView != null) {
      twView.setText("$" + String.format("%.2f", values.get(position).getAMOUNT()));
    } 

    TextView bgView = (TextView) rowView.findViewById(R.id.textBalance);
    
    if (bgView != null) {
      bgView.setText("$" + String.format("%.2f", values.get(position).getBALANCE()));
    } 
    
    return rowView;
  }
}
