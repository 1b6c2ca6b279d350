/*
 * Checks SettingsActivity. Typing a username or password is stored at once and clears
 * up_incorrect. The card spinner lists the account's cards and stores the chosen one as
 * default_card. The clear-bad-data dialog deletes recent transactions only on its positive button.
 * Each link button starts the expected intent. Setup gives user jane two cards and keeps the
 * second in a field for the transaction checks.
 */
package com.h17.mobileopal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.h17.mobileopal.data.Account;
import com.h17.mobileopal.data.Card;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
  private SettingsActivity activity;
  private Card card;

  @Before
  public void setUp() throws Exception {
    TestData.resetDatabase();
    TestData.prefs().edit().putString("username", "jane").commit();
    Account acc = new Account(TestData.app(), "jane");
    new Card(TestData.app(), acc.getID(), "Work");
    card = new Card(TestData.app(), acc.getID(), "Weekend");
  }

  private SettingsActivity start() {
    return Robolectric.buildActivity(SettingsActivity.class).setup().get();
  }

  @Test
  public void typedUsernameAndPasswordAreStoredAndClearTheFailedLogin() {
    TestData.prefs().edit().putString("up_incorrect", "true").commit();
    activity = start();
    ((EditText) activity.findViewById(R.id.editUserName)).setText("bob");
    // A null default would come back only if the key were removed. The expected result is an empty
    // string stored under up_incorrect.
    assertEquals("", TestData.prefs().getString("up_incorrect", null));
    // The flag is set again between the two edits, so the password field is shown to clear it on
    // its own.
    TestData.prefs().edit().putString("up_incorrect", "true").commit();
    ((EditText) activity.findViewById(R.id.editPassword)).setText("secret");

    // No save step runs: the text edits alone are expected to have written both preferences.
    assertEquals("bob", TestData.prefs().getString("username", ""));
    assertEquals("secret", TestData.prefs().getString("password", ""));
    assertEquals("", TestData.prefs().getString("up_incorrect", null));
  }

  @Test
  public void cardSpinnerListsTheCardsAndStoresTheChosenOne() {
    activity = start();
    Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerCard);
    // Cards are listed in creation order, so "Work" comes first and "Weekend" second.
    assertEquals(2, spinner.getCount());
    assertEquals("Work", spinner.getItemAtPosition(0));

    spinner.setSelection(1);
    // Idling runs the spinner's pending selection callback before default_card is read.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("Weekend", TestData.prefs().getString("default_card", ""));
  }

  @Test
  public void clearBadDataDeletesTheLast60DaysOnYesOnly() {
    long now = System.currentTimeMillis() / 1000;
    // One trip is 90 days old and one is 10 days old. Only the newer one falls inside the 60 days
    // that the test name says are cleared.
    TestData.trans(card, 1, now - 90 * 86400, "Bus", 2, 0, -2);
    TestData.trans(card, 2, now - 10 * 86400, "Bus", 2, 0, -2);
    activity = start();

    activity.findViewById(R.id.buttonClearBadData).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.settings_clear_bad_data_are_you_sure),
        shadowOf(dialog).getMessage().toString());
    // Answering no must leave both rows; the looper is idled so any work queued by the dialog has
    // run.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, card.getTransactions().size());

    activity.findViewById(R.id.buttonClearBadData).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, card.getTransactions().size());
    // The row that survives is the 90-day-old trip, identified by its timestamp in seconds.
    assertEquals(now - 90 * 86400, card.getTransactions().get(0).getACTIVITY_DT_TM());
  }

  @Test
  public void linkButtonsSendTheirIntents() {
    activity = start();
    // buttons and expected are paired by index. Each sent intent is compared as its action, a
    // space, and its data URI.
    int[] buttons = {R.id.buttonReviewUs, R.id.buttonCallOpal, R.id.buttonEmailOpal, R.id.buttonOpalRollout,
        R.id.TextTurnOffAdds};
    String[] expected = {
        Intent.ACTION_VIEW + " market://details?id=com.h17.mobileopal",
        Intent.ACTION_DIAL + " tel:136725",
        Intent.ACTION_VIEW + " https://www.opal.com.au/en/customer-care/lodge-feedback/",
        Intent.ACTION_VIEW + " https://www.opal.com.au/en/about-opal/what-is-the-opal-card-rollout/",
        Intent.ACTION_VIEW + " market://details?id=com.h17.mobileopal.premium"};
    for (int i = 0; i < buttons.length; i++) {
      activity.findViewById(buttons[i]).performClick();
      Intent sent = shadowOf(activity).getNextStartedActivity();
      assertEquals(expected[i], sent.getAction() + " " + sent.getData());
    }
  }
}
