/*
 * Checks the transaction list and the details screen for card "Work" of user jane. The first test
 * stores three trips, shows the overview, and reads rows through the list's adapter, expecting
 * newest first with running balances. The second test taps a row and follows the started intent
 * into FullDetailsActivity. It then checks that the same values show after the state is saved and
 * restored into a new activity.
 */
package com.h17.mobileopal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.h17.mobileopal.data.Account;
import com.h17.mobileopal.data.Card;
import com.h17.mobileopal.data.OpalDbHelper;
import com.h17.mobileopal.data.Transaction;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
  /**
   * Seconds in a day; the stored transaction times are in seconds.
   */
  private static final long DAY = 86400;
  private Card card;
  private long time;

  @Before
  public void setUp() throws Exception {
    TestData.resetDatabase();
    TestData.prefs().edit().putString("username", "jane").commit();
    card = new Card(TestData.app(), new Account(TestData.app(), "jane").getID(), "Work");
    // Ten days before now, in seconds, so the trips up to two days later are all in the past.
    time = System.currentTimeMillis() / 1000 - 10 * DAY;
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  @Test
  public void rowsShowEachTransactionWithItsRunningBalanceNewestFirst() {
    TestData.trans(card, 1, time, "", 0, 0, 20);
    TestData.trans(card, 2, time + DAY, "Bus", 2.5, 0.5, -2);
    TestData.trans(card, 3, time + 2 * DAY, "Ferry", 7.4, 0, -7.4);
    // The overview, shown first, recalculates the running balances.
    Robolectric.buildActivity(MainActivity.class).setup();
    TransactionsActivity activity = Robolectric.buildActivity(TransactionsActivity.class).setup().get();
    ListView list = (ListView) activity.findViewById(R.id.listTransactions);
    assertEquals(3, list.getAdapter().getCount());

    // A null convertView makes the adapter inflate a new row; the FrameLayout only acts as the
    // parent.
    View newest = list.getAdapter().getView(0, null, new FrameLayout(activity));
    assertEquals(new SimpleDateFormat("dd-MMM").format(new Date((time + 2 * DAY) * 1000)), text(newest, R.id.textDate));
    assertEquals(R.drawable.ferry, shadowOf(((ImageView) newest.findViewById(R.id.imageMode)).getDrawable()).getCreatedFromResId());
    assertEquals("3", text(newest, R.id.textJourneyNum));
    // The description is expected as the journey number, a colon and the details.
    assertEquals("3: Trip 3", text(newest, R.id.textDescription));
    assertEquals("$7.40", text(newest, R.id.textFare));
    assertEquals("$0.00", text(newest, R.id.textDiscount));
    // The negative amount is printed after the dollar sign, giving "$-7.40".
    assertEquals("$-7.40", text(newest, R.id.textCost));
    // Running balances from oldest to newest: 20.00, then 20 - 2 = 18.00, then 18 - 7.40 = 10.60.
    assertEquals("$10.60", text(newest, R.id.textBalance));

    View middle = list.getAdapter().getView(1, null, new FrameLayout(activity));
    assertEquals(R.drawable.bus, shadowOf(((ImageView) middle.findViewById(R.id.imageMode)).getDrawable()).getCreatedFromResId());
    assertEquals("$0.50", text(middle, R.id.textDiscount));
    assertEquals("$18.00", text(middle, R.id.textBalance));
    View oldest = list.getAdapter().getView(2, null, new FrameLayout(activity));
    assertEquals("$20.00", text(oldest, R.id.textBalance));
  }

  @Test
  public void tappingARowOpensItsDetailsWhichSurviveRecreation() {
    Transaction trip = TestData.trans(card, 7, time, "Train", 4.1, 1.5, -2.6);
    trip.setFARE_APPLIED("Adult");
    TransactionsActivity activity = Robolectric.buildActivity(TransactionsActivity.class).setup().get();
    ListView list = (ListView) activity.findViewById(R.id.listTransactions);
    // Idling lets pending main-thread work finish before the row click.
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(list).performItemClick(0);

    Intent details = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.h17.mobileopal.FULLDETAILS", details.getAction());
    // The intent extra must carry the stored row's id; -1 is the test's value for a missing extra.
    assertEquals(trip.getID(), details.getLongExtra("TRANSCATION_ID", -1));

    ActivityController<FullDetailsActivity> controller = Robolectric.buildActivity(FullDetailsActivity.class, details).setup();
    Bundle saved = new Bundle();
    controller.saveInstanceState(saved);
    // This activity gets no intent, only the saved bundle, so its values must come from saved
    // state.
    FullDetailsActivity recreated = Robolectric.buildActivity(FullDetailsActivity.class).setup(saved).get();
    for (FullDetailsActivity shown : new FullDetailsActivity[] {controller.get(), recreated}) {
      View root = shown.getWindow().getDecorView();
      assertEquals("7", text(root, R.id.textViewTransactionNumber));
      // Both the expected date and the screen's date use the default time zone.
      assertEquals(new SimpleDateFormat("dd-MMM-yy HH:mm").format(new Date(time * 1000)), text(root, R.id.textViewDate));
      assertEquals("Train", text(root, R.id.textViewMode));
      assertEquals("Trip 7", text(root, R.id.textViewDetails));
      assertEquals("7", text(root, R.id.textViewJourneyNumber));
      assertEquals("$4.10", text(root, R.id.textViewFare));
      assertEquals("$1.50", text(root, R.id.textViewDiscount));
      assertEquals("$-2.60", text(root, R.id.textViewAmount));
    }
    // Opening the details screen twice must leave just the one stored row in trans.
    assertEquals(1, DatabaseUtils.queryNumEntries(OpalDbHelper.getInstance(TestData.app()).getReadableDatabase(), "trans"));
  }
}
