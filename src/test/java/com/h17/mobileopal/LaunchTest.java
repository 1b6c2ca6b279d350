/*
 * Checks where the splash screen sends the user. With no stored username it should start the setup
 * action, which resolves to SettingsActivity. With a username it should start the home action,
 * which resolves to MainActivity. The launch helper builds the splash and then keeps idling the
 * main looper until a started activity shows up or ten seconds pass. Each test first drops the
 * cached database helper, so it works against a fresh store.
 */
package com.h17.mobileopal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Before
  public void setUp() throws Exception {
    TestData.resetDatabase();
  }

  private Intent launch() throws InterruptedException {
    Robolectric.buildActivity(SplashActivity.class).setup();
    // The next screen is started after a wait, so one idle is not enough and the helper polls. If
    // the deadline passes, the helper returns null and the calling test fails with a
    // NullPointerException on getAction.
    long deadline = System.currentTimeMillis() + 10000;
    Intent next = null;
    while (next == null && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
      next = shadowOf(TestData.app()).getNextStartedActivity();
    }
    return next;
  }

  private String resolvedClass(Intent intent) {
    // Resolving through the package manager checks that the action leads to the named activity
    // class, and not only that the action string matches.
    return TestData.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
  }

  @Test
  public void withoutUsernameSplashOpensSetupInSettings() throws Exception {
    Intent next = launch();
    assertEquals("com.h17.mobileopal.SETUP", next.getAction());
    assertEquals(SettingsActivity.class.getName(), resolvedClass(next));
  }

  @Test
  public void withUsernameSplashOpensOverview() throws Exception {
    TestData.prefs().edit().putString("username", "jane").commit();
    Intent next = launch();
    assertEquals("com.h17.mobileopal.HOME", next.getAction());
    assertEquals(MainActivity.class.getName(), resolvedClass(next));
  }

  @Test
  public void splashRecreatedDuringItsWaitOpensTheNextScreenOnce() throws Exception {
    // recreate destroys and rebuilds the splash while its wait is still pending. After three
    // seconds exactly one started activity must be queued, so the first read is non-null and the
    // second is null.
    Robolectric.buildActivity(SplashActivity.class).setup().recreate();
    Thread.sleep(3000);
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(shadowOf(TestData.app()).getNextStartedActivity());
    assertNull(shadowOf(TestData.app()).getNextStartedActivity());
  }
}
