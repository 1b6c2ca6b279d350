/*
 * Checks the bottom menu and the ad bar on the four main screens. A tab click is expected to start
 * an intent carrying the action of the screen that the tab names. The ad check expects one AdView
 * in addBar while the add_free preference is absent. After the preference is set and the screen is
 * paused and resumed, the bar should be empty.
 */
package com.h17.mobileopal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
  private static final String TRANSACTION = "com.h17.mobileopal.TRANSACTION";
  private static final String SETTINGS = "com.h17.mobileopal.SETTINGS";
  private static final String HOME = "com.h17.mobileopal.HOME";

  @Before
  public void setUp() throws Exception {
    TestData.resetDatabase();
    TestData.prefs().edit().putString("username", "jane").commit();
  }

  /**
   * Builds a new activity on every call, so no started intent is left over from an earlier click.
   * The simple class name prefixes the failure message so a broken tab can be traced to its
   * screen.
   */
  private void assertTab(Class<? extends Activity> screen, int tab, String action) {
    Activity activity = Robolectric.buildActivity(screen).setup().get();
    activity.findViewById(tab).performClick();
    assertEquals(screen.getSimpleName() + " tab", action, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void eachTabStartsTheScreenItNames() {
    // Each screen is checked only against the tabs listed for it. FullDetailsActivity is checked
    // on all three; the other screens are checked on the two that do not name themselves.
    assertTab(MainActivity.class, R.id.textMenuTransactions, TRANSACTION);
    assertTab(MainActivity.class, R.id.textMenuSettings, SETTINGS);
    assertTab(TransactionsActivity.class, R.id.textMenuOverview, HOME);
    assertTab(TransactionsActivity.class, R.id.textMenuSettings, SETTINGS);
    assertTab(FullDetailsActivity.class, R.id.textMenuOverview, HOME);
    assertTab(FullDetailsActivity.class, R.id.textMenuTransactions, TRANSACTION);
    assertTab(FullDetailsActivity.class, R.id.textMenuSettings, SETTINGS);
    assertTab(SettingsActivity.class, R.id.textMenuOverview, HOME);
    assertTab(SettingsActivity.class, R.id.textMenuTransactions, TRANSACTION);
  }

  @Test
  public void freeBuildShowsOneBannerUntilAdFreeIsBought() {
    Class<?>[] screens = {MainActivity.class, TransactionsActivity.class, FullDetailsActivity.class, SettingsActivity.class};
    for (Class<?> screen : screens) {
      // The previous pass leaves add_free set, so it is removed at the start of each pass. That
      // way every screen is built in the free state.
      TestData.prefs().edit().remove("add_free").commit();
      @SuppressWarnings("unchecked")
      ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) screen).setup();
      LinearLayout bar = (LinearLayout) controller.get().findViewById(R.id.addBar);
      assertEquals(screen.getSimpleName(), 1, bar.getChildCount());
      assertTrue(bar.getChildAt(0) instanceof AdView);

      // The test applies the new value by cycling pause and resume on the same instance. It then
      // rereads the same bar object, which must now have no children.
      TestData.prefs().edit().putString("add_free", "YESADDFREE").commit();
      controller.pause().resume();
      assertEquals(screen.getSimpleName(), 0, bar.getChildCount());
    }
  }
}
