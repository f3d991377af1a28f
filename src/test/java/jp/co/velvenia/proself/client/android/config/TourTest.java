/*
 * Checks the TourActivity pager through its title, which reads Tour n / 5, and through its Next,
 * Before and Back items. One test reaches the tour on a fresh first start, then starts the app
 * again to show the tour is not repeated. The other test opens the tour from the settings row and
 * checks the last page. The tap and title helpers wrap the controller, so every click is followed
 * by an idle before the title is read.
 */
package jp.co.velvenia.proself.client.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.AppConfigActivity;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.activity.TourActivity;

/** Tour: shown on the first start and from the settings, paged with its Next and Before items. */
public class TourTest extends ConfigTestSupport {

    @Test
    public void firstStartShowsTheTourOnceAndItPagesAndCloses() {
        // Storage read and write are granted before a ScrollActivity is built directly, and open
        // then expects the tour to be the screen that start launched.
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<ScrollActivity> app = Robolectric.buildActivity(ScrollActivity.class).setup();
        idle();
        ActivityController<TourActivity> tour = open(app, TourActivity.class);
        assertEquals("Tour 1 / 5", title(tour));
        tap(tour, R.id.action_next);
        tap(tour, R.id.action_next);
        assertEquals("Tour 3 / 5", title(tour));
        tap(tour, R.id.action_before);
        assertEquals("Tour 2 / 5", title(tour));
        tap(tour, R.id.action_go_parent);
        assertTrue(tour.get().isFinishing());
        returnTo(app, tour);

        // Destroying the first screen and setting up a new one makes a second start; no started
        // activity means the tour is not shown again.
        app.pause().stop().destroy();
        ScrollActivity next = Robolectric.buildActivity(ScrollActivity.class).setup().get();
        idle();
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void tourFromSettingsStopsNextAtPageFiveAndClosesPastIt() {
        ActivityController<AppConfigActivity> settings = openSettings(launch());
        settings.get().findViewById(R.id.help_layout_row).performClick();
        ActivityController<TourActivity> tour = open(settings, TourActivity.class);
        // Five taps from page 1 are one more than needed. The title holding at 5 / 5, with Next
        // hidden and the screen still open, shows that Next stops at the last page.
        for (int i = 0; i < 5; i++) {
            tap(tour, R.id.action_next);
        }
        assertEquals("Tour 5 / 5", title(tour));
        assertEquals(View.GONE, tour.get().findViewById(R.id.action_next).getVisibility());
        assertFalse(tour.get().isFinishing());
        ((ViewPager) tour.get().findViewById(R.id.viewpager)).setCurrentItem(5);
        idle();
        assertTrue(tour.get().isFinishing());
    }

    private static void tap(ActivityController<TourActivity> tour, int item) {
        tour.get().findViewById(item).performClick();
        idle();
    }

    private static String title(ActivityController<TourActivity> tour) {
        return ((TextView) tour.get().findViewById(R.id.menu_title)).getText().toString();
    }
}
