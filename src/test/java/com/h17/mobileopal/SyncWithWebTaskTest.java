/*
 * Runs the app's web sync against a local HTTP server started by OpalSite from a temporary copy of
 * a sample data file. It checks what ends up in the database, the preferences and the overview
 * screen. Setup points opal_url at the server's port and stores login details; tearDown stops the
 * server and deletes the copy. Tests click refresh, wait in TestData.waitForSync until
 * sync_in_progress is cleared, and rewrite the data file or preferences between syncs.
 */
package com.h17.mobileopal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.h17.mobileopal.data.Account;
import com.h17.mobileopal.data.Card;
import com.h17.mobileopal.data.Transaction;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opalsite.OpalSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SyncWithWebTaskTest {
  private HttpServer site;
  private Path data;
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    TestData.resetDatabase();
    // Working on a temporary copy lets a test rewrite the site's data without touching the sample
    // file.
    data = Files.createTempFile("opal", ".txt");
    Files.copy(Paths.get("stubs/site/sample.txt"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    site = OpalSite.start(0, data);
    // The port is read back from the running server rather than fixed. first_in_prog is "false"
    // here; the splash test removes it to reach the first-download path.
    TestData.prefs().edit()
        .putString("opal_url", "http://127.0.0.1:" + site.getAddress().getPort() + "/")
        .putString("username", "traveller@example.com")
        .putString("password", "opal-pass")
        .putString("first_in_prog", "false")
        .commit();
  }

  @After
  public void tearDown() throws Exception {
    site.stop(0);
    Files.deleteIfExists(data);
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private void refreshOverview() throws InterruptedException {
    // A new MainActivity on each call means text() reads the screen built for the latest sync.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.findViewById(R.id.imageRefresh).performClick();
    TestData.waitForSync();
  }

  private static Card card(int seq) {
    // From the assertions, sequence 1 is "Work Card" and sequence 2 is "Weekend Card", in the
    // order the site lists them.
    return new Card(TestData.app(), new Account(TestData.app(), "traveller@example.com").getID(), seq);
  }

  private static Transaction trans(Card card, int num) {
    return new Transaction(TestData.app(), card.getACCOUNT_ID(), card.getID(), num);
  }

  @Test
  public void refreshStoresTheSitesCardsAndEveryTransaction() throws Exception {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.findViewById(R.id.imageRefresh).performClick();
    // Right after the click, before any waiting, the flag is "true" and the icon is animating.
    assertEquals("true", TestData.prefs().getString("sync_in_progress", ""));
    assertNotNull(activity.findViewById(R.id.imageRefresh).getAnimation());
    TestData.waitForSync();

    assertEquals(Arrays.asList("Work Card", "Weekend Card"),
        new Account(TestData.app(), "traveller@example.com").getCardNames());
    Card work = card(1);
    assertEquals("Work Card", work.getNAME());
    assertEquals(3.30, work.getBALANCE(), 1e-9);
    assertEquals(8.90, card(2).getBALANCE(), 1e-9);
    assertEquals(12, work.getTransactions().size());
    assertEquals(3, card(2).getTransactions().size());

    Transaction ferry = trans(work, 8);
    // The expected time is parsed in the default time zone and divided by 1000, because
    // ACTIVITY_DT_TM holds seconds.
    assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse("08/11/2026 11:00").getTime() / 1000, ferry.getACTIVITY_DT_TM());
    assertEquals("Ferry", ferry.getMODE());
    assertEquals("Circular Quay to Manly", ferry.getDETAILS());
    // A delta of zero requires the journey number to match exactly.
    assertEquals(6, ferry.getJOURNEY_NUM(), 0);
    assertEquals("Adult", ferry.getFARE_APPLIED());
    assertEquals(7.40, ferry.getFARE(), 1e-9);
    assertEquals(3.70, ferry.getDISCOUNT(), 1e-9);
    assertEquals(-3.70, ferry.getAMOUNT(), 1e-9);
    assertEquals(40.00, trans(work, 1).getAMOUNT(), 1e-9);
    // A top-up's mode image has no alt text.
    assertEquals("", trans(work, 1).getMODE());

    assertEquals("", TestData.prefs().getString("sync_in_progress", null));
    assertNull(activity.findViewById(R.id.imageRefresh).getAnimation());
    assertEquals("Work Card", text(R.id.textCardName));
    assertEquals("$3.30", text(R.id.textBalanceValue));
    assertEquals("$36.70", text(R.id.textTotalCostValue));
    assertEquals("$5.70", text(R.id.textTotalDiscountValue));
  }

  @Test
  public void nextSyncAddsNewerTransactionsAndStopsAtStoredOnes() throws Exception {
    refreshOverview();
    List<String> lines = new ArrayList<>(Files.readAllLines(data));
    // Renaming trip 1's details on the site tests whether the next sync rereads it; the assertion
    // below expects the old text to remain.
    lines.replaceAll(line -> line.startsWith("trans|1|02/11/2026") ? line.replace("Top up", "Changed") : line);
    // Both new lines go just above the Weekend Card line, so in file order they sit among the Work
    // card's entries. That takes the Work card from 12 to 14 transactions.
    lines.add(lines.indexOf("card|Weekend Card|8.90"), "trans|13|11/11/2026 08:00|train|Parramatta to Central|11|Adult|4.10|0.00|-4.10");
    lines.add(lines.indexOf("card|Weekend Card|8.90"), "trans|14|11/11/2026 17:50|train|Central to Parramatta|12|Adult|4.10|0.00|-4.10");
    // TRUNCATE_EXISTING makes the write replace the whole file.
    Files.write(data, lines, StandardOpenOption.TRUNCATE_EXISTING);

    refreshOverview();

    Card work = card(1);
    assertEquals(14, work.getTransactions().size());
    assertEquals("Central to Parramatta", trans(work, 14).getDETAILS());
    assertEquals(-4.10, trans(work, 13).getAMOUNT(), 1e-9);
    // Transaction 1 is on the second page, which the sync no longer reads.
    assertEquals("Top up", trans(work, 1).getDETAILS());
  }

  @Test
  public void wrongPasswordMarksTheLoginFailedAndBlocksTheNextRefresh() throws Exception {
    // After the wrong password, up_incorrect is "true" and the next refresh click only shows the
    // error. sync_in_progress stays empty.
    TestData.prefs().edit().putString("password", "wrong").commit();
    refreshOverview();

    assertEquals("true", TestData.prefs().getString("up_incorrect", ""));
    assertEquals(activity.getString(R.string.login_failed), text(R.id.textErrorMsg));
    activity.findViewById(R.id.imageRefresh).performClick();
    assertEquals("Username and or Password is incorrect.", text(R.id.textErrorMsg));
    assertEquals("", TestData.prefs().getString("sync_in_progress", null));
  }

  @Test
  public void noNetworkOrNoSiteShowsWhyTheSyncFailed() throws Exception {
    ConnectivityManager connectivity = (ConnectivityManager) TestData.app().getSystemService(Context.CONNECTIVITY_SERVICE);
    // The original network info is kept so it can be restored for the later cases.
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    // A null active network is the offline case, which has its own message.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    refreshOverview();
    assertEquals("Sorry, but there is no internet access at the moment.", text(R.id.textErrorMsg));

    shadowOf(connectivity).setActiveNetworkInfo(network);
    String base = TestData.prefs().getString("opal_url", "");
    // The maintenance path and, further down, a stopped server are both expected to give the same
    // "unavailable" message.
    TestData.prefs().edit().putString("opal_url", base + "maintenance/").commit();
    refreshOverview();
    assertEquals("The Opal Website is currently unavailable.", text(R.id.textErrorMsg));

    site.stop(0);
    TestData.prefs().edit().putString("opal_url", base).commit();
    refreshOverview();
    assertEquals("The Opal Website is currently unavailable.", text(R.id.textErrorMsg));
  }

  @Test
  public void splashStartsTheFirstSyncAndTheOverviewTellsOfIt() throws Exception {
    // Removing first_in_prog lets the splash start the first sync itself. The overview, opened
    // with the home action, shows first_download until the sync ends.
    TestData.prefs().edit().remove("first_in_prog").commit();
    Robolectric.buildActivity(SplashActivity.class).setup();
    assertEquals("true", TestData.prefs().getString("sync_in_progress", ""));

    activity = Robolectric.buildActivity(MainActivity.class, new Intent("com.h17.mobileopal.HOME")).setup().get();
    assertEquals(activity.getString(R.string.first_download), text(R.id.textErrorMsg));
    TestData.waitForSync();

    assertEquals(View.GONE, activity.findViewById(R.id.textErrorMsg).getVisibility());
    // When the first sync finishes, the message is hidden and first_in_prog becomes "false".
    assertEquals("false", TestData.prefs().getString("first_in_prog", ""));
    assertEquals(12, card(1).getTransactions().size());
  }

  @Test
  public void aSyncThatEndsWhileTheScreensAreAwayStopsTheirRefreshIconsOnReturn() throws Exception {
    // The screens built after the click already animate because a sync is running. All of them are
    // paused before the sync ends, and on resume each must stop its icon. getLocalClassName names
    // the screen that fails.
    List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    screens.add(Robolectric.buildActivity(MainActivity.class).setup());
    screens.get(0).get().findViewById(R.id.imageRefresh).performClick();
    screens.add(Robolectric.buildActivity(TransactionsActivity.class).setup());
    screens.add(Robolectric.buildActivity(SettingsActivity.class).setup());
    for (ActivityController<? extends Activity> screen : screens) {
      assertNotNull(screen.get().findViewById(R.id.imageRefresh).getAnimation());
      screen.pause();
    }
    TestData.waitForSync();
    for (ActivityController<? extends Activity> screen : screens) {
      screen.resume();
      assertNull(screen.get().getLocalClassName(), screen.get().findViewById(R.id.imageRefresh).getAnimation());
    }
  }
}
