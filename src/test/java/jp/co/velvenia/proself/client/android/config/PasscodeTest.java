/*
 * Drives the passcode feature end to end with the keypad helpers. A code is set in settings by
 * entering it twice, and every later return from the background, a recreated screen or the share
 * target asks for it. Preferences are seeded straight through AppPreferences where a test needs a
 * starting state, and the same store is read back to see what was saved, cleared or deleted. Once
 * wrong codes reach the failure limit, the info-deletion switch decides the outcome: all data
 * wiped with the passcode cleared, or a timed lock that survives a new launch.
 */
package jp.co.velvenia.proself.client.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.AppConfigActivity;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.select.activity.SelectActivity;

/** Passcode lock: set in the settings, asked for on every return to the app, counted, turned off. */
public class PasscodeTest extends ConfigTestSupport {

    @Test
    public void passcodeSetInSettingsLocksTheAppWhenItComesBack() {
        ActivityController<ScrollActivity> app = launch();
        ActivityController<AppConfigActivity> settings = openSettings(app);
        settings.get().findViewById(R.id.passcode_lock_row).performClick();
        idle();
        // Two different entries show passcode_mismatch and save nothing; the matching pair that
        // follows stores 1234.
        type(settings.get(), "1234");
        type(settings.get(), "4321");
        assertEquals(View.VISIBLE, settings.get().findViewById(R.id.passcode_mismatch).getVisibility());
        assertNull(AppPreferences.getPasscode(context));
        type(settings.get(), "1234");
        type(settings.get(), "1234");
        assertEquals("1234", AppPreferences.getPasscode(context));

        settings.get().findViewById(R.id.action_go_parent).performClick();
        returnTo(app, settings);
        // Coming back from settings inside the app does not lock; only the background round trip
        // does.
        assertFalse(locked(app.get()));
        background(app);
        assertTrue(locked(app.get()));
        type(app.get(), "1234");
        assertFalse(locked(app.get()));
    }

    @Test
    public void wrongCodesAreCountedAndPastTheLimitAllDataIsDeleted() throws Exception {
        addServer("Office", USER, PASSWORD);
        AppPreferences.setPasscode(context, "1234");
        // Limit 2, with info deletion at 1, the value the settings screen labels available: the
        // first wrong code only warns, and the second wipes everything.
        AppPreferences.setAuthLimit(context, 2);
        AppPreferences.setInfoDeletion(context, 1);
        File kept = put("notes.txt", "hello");
        ScrollActivity activity = launch().get();
        assertTrue(locked(activity));

        type(activity, "1111");
        // One failure shows the singular failed-attempt message and deletes nothing yet.
        assertEquals(context.getString(R.string.passcode_failed_attempt), error(activity));
        assertTrue(kept.exists());
        type(activity, "2222");
        // At the limit, the server, the local file and the passcode are all gone, and confirming
        // the alert finishes the activity.
        assertEquals(deletedMessage(), alert());
        assertFalse(kept.exists());
        assertEquals(0, AppPreferences.getRepositoryCount(context));
        assertNull(AppPreferences.getPasscode(context));
        confirm();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongCodesStayCountedWhenTheScreenIsRecreated() {
        addServer("Office", USER, PASSWORD);
        AppPreferences.setPasscode(context, "1234");
        AppPreferences.setAuthLimit(context, 2);
        AppPreferences.setInfoDeletion(context, 1);
        ActivityController<ScrollActivity> app = launch();
        type(app.get(), "1111");
        // The first failure comes before recreate and the second after; reaching the limit of 2
        // with them shows the count outlives the recreated screen.
        app.recreate();
        idle();
        assertTrue(locked(app.get()));
        type(app.get(), "2222");
        assertEquals(deletedMessage(), alert());
        assertEquals(0, AppPreferences.getRepositoryCount(context));
    }

    @Test
    public void pastTheLimitWithoutDeletionTheAppIsLockedForTenMinutes() {
        addServer("Office", USER, PASSWORD);
        AppPreferences.setPasscode(context, "1234");
        // Without info deletion, reaching the limit locks the app instead: the message is
        // formatted with 10, and the server and the passcode stay.
        AppPreferences.setAuthLimit(context, 2);
        ScrollActivity activity = launch().get();
        type(activity, "1111");
        type(activity, "2222");
        String lockedMessage = context.getString(R.string.exceeded_the_limit_of_number_of_failed_unlock_application_lock, 10);
        assertEquals(lockedMessage, alert());
        assertEquals(1, AppPreferences.getRepositoryCount(context));
        assertEquals("1234", AppPreferences.getPasscode(context));
        confirm();
        assertTrue(activity.isFinishing());

        // A new launch shows the same lock alert at once, so the lock outlives the finished
        // activity.
        launch();
        assertEquals(lockedMessage, alert());
    }

    @Test
    public void passcodeTurnedOffInSettingsNoLongerLocks() {
        AppPreferences.setPasscode(context, "1234");
        ActivityController<ScrollActivity> app = launch();
        type(app.get(), "1234");
        ActivityController<AppConfigActivity> settings = openSettings(app);
        // The settings screen locks on its own background round trip too, not only ScrollActivity.
        assertFalse(locked(settings.get()));
        background(settings);
        assertTrue(locked(settings.get()));
        type(settings.get(), "1234");
        settings.get().findViewById(R.id.passcode_lock_row).performClick();
        idle();
        // Tapping the passcode row while a code is set asks for the current code under
        // turn_off_passcode.
        assertTrue(screen(settings.get()).contains(context.getString(R.string.turn_off_passcode)));
        type(settings.get(), "9999");
        type(settings.get(), "8888");
        // Two wrong entries show the plural message with the count 2 and leave the code in place;
        // the right one then clears it.
        assertEquals(context.getString(R.string.passcode_failed_attempts, 2), error(settings.get()));
        assertEquals("1234", AppPreferences.getPasscode(context));
        type(settings.get(), "1234");
        assertNull(AppPreferences.getPasscode(context));

        settings.get().findViewById(R.id.action_go_parent).performClick();
        returnTo(app, settings);
        // With no code stored, the background round trip leaves the main screen unlocked.
        background(app);
        assertFalse(locked(app.get()));
    }

    @Test
    public void shareTargetAsksForThePasscodeTheSameWay() {
        AppPreferences.setPasscode(context, "1234");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        // SelectActivity, built with an ACTION_SEND text intent, is the app as a share target; it
        // is locked on start like the main screen.
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, share).setup().get();
        idle();
        assertTrue(locked(select));
        type(select, "5555");
        assertEquals(context.getString(R.string.passcode_failed_attempt), error(select));
        type(select, "1234");
        assertFalse(locked(select));
        // Once unlocked, the share target has its contents fragment in place.
        assertTrue(select.getSupportFragmentManager().findFragmentById(R.id.contents) != null);
    }

    @Test
    public void shareTargetPastTheLimitDeletesAllData() {
        addServer("Office", USER, PASSWORD);
        AppPreferences.setPasscode(context, "1234");
        AppPreferences.setAuthLimit(context, 2);
        AppPreferences.setInfoDeletion(context, 1);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, share).setup().get();
        idle();
        type(select, "1111");
        type(select, "2222");
        // The share target applies the same limit and deletion rules as the main screen.
        assertEquals(deletedMessage(), alert());
        assertEquals(0, AppPreferences.getRepositoryCount(context));
        assertNull(AppPreferences.getPasscode(context));
    }

    private String deletedMessage() {
        return context.getString(R.string.exceeded_the_limit_of_number_of_failed_unlock_of_keycode_delete_all_information_of_this_application);
    }

    private static String error(Activity activity) {
        TextView error = activity.findViewById(R.id.passcode_error);
        // Returns null while the error line is hidden, so an equality check against a message
        // proves the line is both shown and worded that way.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }
}
