package com.h17.mobileopal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.h17.mobileopal.data.Card;
import com.h17.mobileopal.data.OpalDbHelper;
import com.h17.mobileopal.data.Transaction;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/** Test helper: a fresh database for each test, the app's preferences, stored rows and waiting. */
final class TestData {
  private TestData() {
  }

  /** OpalDbHelper is a static singleton, while each test gets a new application and data folder. */
  static void resetDatabase() throws Exception {
    // Reached by the field name "sInstance", so renaming that field breaks every test. Nulling it
    // makes the next getInstance open a database for this test's application.
    Field instance = OpalDbHelper.class.getDeclaredField("sInstance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static SharedPreferences prefs() {
    // Must name the same preference file the app uses, or the tests would set values the app never
    // reads.
    return app().getSharedPreferences("com.h17.mobileopal.pref", Context.MODE_PRIVATE);
  }

  static Transaction trans(Card card, int num, long time, String mode, double fare, double discount, double amount) {
    Transaction t = new Transaction(app(), card.getACCOUNT_ID(), card.getID(), num);
    t.setACTIVITY_DT_TM(time);
    t.setMODE(mode);
    // DETAILS is always "Trip " + num and JOURNEY_NUM is num. For example, row 3 reads "3: Trip
    // 3".
    t.setDETAILS("Trip " + num);
    t.setJOURNEY_NUM(num);
    t.setFARE(fare);
    t.setDISCOUNT(discount);
    t.setAMOUNT(amount);
    return t;
  }

  /** Runs the main looper until the running sync's onPostExecute has cleared sync_in_progress. */
  static void waitForSync() throws InterruptedException {
    // Gives up silently after 60 seconds. A sync that never ends then shows up as a failed
    // assertion in the caller.
    long deadline = System.currentTimeMillis() + 60000;
    while (!prefs().getString("sync_in_progress", "").isEmpty() && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // One more idle runs work posted after the flag was cleared.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
