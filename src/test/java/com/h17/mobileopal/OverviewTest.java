/*
 * Checks the overview in MainActivity. It covers the figures shown for the default card, the
 * reaction to a Sync_Complete local broadcast, and refresh after a failed login. Each test puts
 * rows and preferences in place before building the activity, and asserts the figures as formatted
 * dollar strings.
 */
package com.h17.mobileopal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.h17.mobileopal.data.Account;
import com.h17.mobileopal.data.Card;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverviewTest {
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    TestData.resetDatabase();
    // UTC, so that local weeks and the weekly average's week buckets line up.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    // default_card names "Second", so the nine-dollar bus trip on card "First" must not appear in
    // any figure.
    TestData.prefs().edit().putString("username", "jane").putString("default_card", "Second").commit();
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void showsTheDefaultCardsBalanceAndCosts() {
    Account acc = new Account(TestData.app(), "jane");
    Card first = new Card(TestData.app(), acc.getID(), "First");
    TestData.trans(first, 1, System.currentTimeMillis() / 1000, "Bus", 9, 0, -9);
    Card card = new Card(TestData.app(), acc.getID(), "Second");
    card.setSEQ(2);
    // A balance of 12.5 is expected to show as $12.50.
    card.setBALANCE(12.5);
    Calendar today = Calendar.getInstance();
    today.set(Calendar.HOUR_OF_DAY, 0);
    today.set(Calendar.MINUTE, 0);
    today.set(Calendar.SECOND, 0);
    Calendar monday = (Calendar) today.clone();
    monday.setFirstDayOfWeek(Calendar.MONDAY);
    monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    // monday is the Monday at midnight of the current Monday-first week. Subtracting six days
    // gives the Tuesday of the previous week, and 30 days gives a date about four weeks earlier.
    long lastTuesday = monday.getTimeInMillis() / 1000 - 6 * 86400;
    long weeksAgo = monday.getTimeInMillis() / 1000 - 30 * 86400;
    // A top-up with a positive amount and zero fare. The totals exclude it: 2 + 3 + 4.10 = 9.10
    // cost and 0 + 1 + 0.50 = 1.50 discount.
    TestData.trans(card, 1, weeksAgo, "", 0, 0, 20);
    TestData.trans(card, 2, weeksAgo, "Train", 2, 0, -2);
    TestData.trans(card, 3, lastTuesday, "Train", 4, 1, -3);
    // The extra second places the ferry trip after today's midnight, so it counts both for today
    // and for this week.
    TestData.trans(card, 4, today.getTimeInMillis() / 1000 + 1, "Ferry", 4.6, 0.5, -4.1);

    activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertEquals("Second", text(R.id.textCardName));
    assertEquals("$12.50", text(R.id.textBalanceValue));
    assertEquals("$4.10", text(R.id.textTodayCostValue));
    assertEquals("$0.50", text(R.id.textTodayDiscountValue));
    assertEquals("$4.10", text(R.id.textThisWeekCostValue));
    assertEquals("$0.50", text(R.id.textThisWeekDiscountValue));
    assertEquals("$3.00", text(R.id.textLastWeekCostValue));
    assertEquals("$1.00", text(R.id.textLastWeekDiscountValue));
    // The figures fit dividing the totals by the three weeks that hold transactions: 9.10 / 3
    // gives 3.03, and 1.50 / 3 gives 0.50.
    assertEquals("$3.03", text(R.id.textAverageWeekCostValue));
    assertEquals("$0.50", text(R.id.textAverageWeekDiscountValue));
    assertEquals("$9.10", text(R.id.textTotalCostValue));
    assertEquals("$1.50", text(R.id.textTotalDiscountValue));
  }

  @Test
  public void syncCompleteShowsItsMessageAndHidesAnEmptyOne() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    TextView error = (TextView) activity.findViewById(R.id.textErrorMsg);
    LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);

    // LocalBroadcastManager delivers through the main looper, so the looper is idled before the
    // receiver's effect is checked.
    broadcasts.sendBroadcast(new Intent("Sync_Complete").putExtra("Message", "Server error"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Server error", error.getText().toString());
    assertEquals(View.VISIBLE, error.getVisibility());

    broadcasts.sendBroadcast(new Intent("Sync_Complete").putExtra("Message", ""));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, error.getVisibility());
  }

  @Test
  public void refreshAfterAFailedLoginShowsTheErrorAndStartsNoSync() {
    // up_incorrect set to "true" marks an earlier failed login. The screen is expected to show
    // login_failed as soon as it is built.
    TestData.prefs().edit().putString("password", "pw").putString("up_incorrect", "true").commit();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(activity.getString(R.string.login_failed), text(R.id.textErrorMsg));

    activity.findViewById(R.id.imageRefresh).performClick();

    assertEquals("Username and or Password is incorrect.", text(R.id.textErrorMsg));
    // An empty sync_in_progress together with no animation on the refresh icon shows that the
    // click started no sync.
    assertEquals("", TestData.prefs().getString("sync_in_progress", ""));
    assertNull(activity.findViewById(R.id.imageRefresh).getAnimation());
  }
}
