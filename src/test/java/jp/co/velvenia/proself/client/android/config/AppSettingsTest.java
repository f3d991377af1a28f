/*
 * Drives the real screens under Robolectric: each test starts the app, opens AppConfigActivity
 * through openSettings, picks a choice with choose or moves a control, and reads the row's summary
 * back with text. It then returns through leave and exercises the part of the app that reads the
 * setting. Shared fields such as context, data, USER and PASSWORD come from ConfigTestSupport and
 * AppTestSupport. Because leave goes back to the same ScrollActivity controller, each setting must
 * act on that running screen, not only on a later launch.
 */
package jp.co.velvenia.proself.client.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.AppConfigActivity;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.service.DragDownloadService;
import jp.co.velvenia.proself.client.android.widget.LogoutThread;
import jp.co.velvenia.proself.client.android.widget.layout.ScrollLayout;

/** App settings: each choice on AppConfigActivity's screens is stored and acts where the app reads it. */
public class AppSettingsTest extends ConfigTestSupport {

    @Test
    public void serverFileTapSetToDownloadDownloadsTheTappedFile() throws Exception {
        // notes.txt is created under data before launch, so the server pane has a file row to wait
        // for and tap.
        Files.writeString(data.resolve("notes.txt"), "hello");
        addServer("Office", USER, PASSWORD);
        ActivityController<ScrollActivity> app = launch();
        tapServer();
        waitUntil("the top folder", () -> row(serverPane(), "notes.txt") >= 0);
        ActivityController<AppConfigActivity> settings = openSettings(app);
        // Position 1 on the server file-tap screen is Download, as the summary check below
        // confirms.
        choose(settings, R.id.on_file_tap_row, 1);
        assertEquals(context.getString(R.string.download), text(settings, R.id.on_file_tap));
        leave(app, settings);

        tap(serverPane(), "notes.txt");
        // the app starts the service from a thread once it has listed what to download
        assertEquals(DragDownloadService.class.getName(), awaitStartedService().getComponent().getClassName());
    }

    @Test
    public void localFileTapSetToOpenInAppHandsTheFileToOtherApps() throws Exception {
        put("notes.txt", "hello");
        ActivityController<ScrollActivity> app = launch();
        ActivityController<AppConfigActivity> settings = openSettings(app);
        // on_file_tap_row2 is the local-file counterpart, and its position 1 is Open in app, so
        // the tap below must start an outside viewer rather than the in-app one.
        choose(settings, R.id.on_file_tap_row2, 1);
        assertEquals(context.getString(R.string.open_on_app), text(settings, R.id.on_file_tap2));
        leave(app, settings);

        waitUntil("the local file", () -> row(localPane(), "notes.txt") >= 0);
        tap(localPane(), "notes.txt");
        // The tap leaves a started-activity record on the ScrollActivity shadow, and its type
        // matches the .txt file.
        Intent started = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("text/plain", started.getType());
    }

    @Test
    public void layoutsChosenForPortraitAndLandscapeSetTheScrollDirection() {
        ActivityController<ScrollActivity> app = launch();
        ActivityController<AppConfigActivity> settings = openSettings(app);
        // Position 0 of each layout screen is Horizontal and position 1 is Vertical, so portrait
        // gets horizontal scrolling and landscape gets vertical scrolling.
        choose(settings, R.id.portrait_layout_row, 0);
        choose(settings, R.id.landscape_layout_row, 1);
        assertEquals(context.getString(R.string.scroll_layout_horizontal), text(settings, R.id.portrait_layout));
        assertEquals(context.getString(R.string.scroll_layout_vertical), text(settings, R.id.landscape_layout));
        leave(app, settings);
        // The screen is still in portrait here, so only the portrait choice can show.
        assertEquals(ScrollLayout.SCROLL_MODE_HORIZONTAL, app.get().getScrollLayout().getScrollMode());

        // Adding the land qualifier and passing the new configuration rotates the running screen,
        // which must then pick up the landscape choice.
        RuntimeEnvironment.setQualifiers("+land");
        app.configurationChange(context.getResources().getConfiguration());
        idle();
        assertEquals(ScrollLayout.SCROLL_MODE_VERTICAL, app.get().getScrollLayout().getScrollMode());
    }

    @Test
    public void automaticLogoutClosesTheSettingsAndShowsTheTimeout() {
        // The stale password makes the first connection ask for credentials, so the login through
        // the dialog happens before the timeout is armed.
        addServer("Office", USER, "stale");
        ActivityController<ScrollActivity> app = launch();
        tapServer();
        String tag = "auth_info_input_dialog";
        waitUntil("the credentials dialog", () -> serverPane().getManager().findFragmentByTag(tag) != null);
        AlertDialog credentials = (AlertDialog) ((DialogFragment) serverPane().getManager().findFragmentByTag(tag)).getDialog();
        ((EditText) credentials.findViewById(R.id.user)).setText(USER);
        ((EditText) credentials.findViewById(R.id.password)).setText(PASSWORD);
        // The positive button submits the corrected user and password; the wait then needs a
        // RepositoryResourceListFragment with an adapter, meaning the listing has loaded.
        credentials.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the top folder", () -> serverPane() instanceof RepositoryResourceListFragment
                && serverPane().getListView().getAdapter() != null);
        ActivityController<AppConfigActivity> settings = openSettings(app);
        // The logout deadline is set one minute ahead; a single touch on the settings screen must
        // push it more than 29 minutes ahead, showing that any touch there renews the session.
        LogoutThread.logoutTime = System.currentTimeMillis() + 60000;
        long touched = SystemClock.uptimeMillis();
        settings.get().dispatchTouchEvent(MotionEvent.obtain(touched, touched, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(LogoutThread.logoutTime > System.currentTimeMillis() + 29 * 60000);

        // Making the deadline due now lets the logout fire while the settings are open; it must
        // finish that screen before the timeout alert appears on the main one.
        LogoutThread.logoutTime = System.currentTimeMillis();
        waitUntil("the settings to close", () -> settings.get().isFinishing());
        returnTo(app, settings);
        idleFor(300);
        assertEquals(context.getString(R.string.timeout_logout_message), alert());
    }

    @Test
    public void infoDeletionAndAuthLimitSetInSettingsActOnFailedUnlocks() {
        addServer("Office", USER, PASSWORD);
        // With a passcode stored, the app starts locked, and the code is typed once to get in.
        AppPreferences.setPasscode(context, "1234");
        ActivityController<ScrollActivity> app = launch();
        type(app.get(), "1234");
        ActivityController<AppConfigActivity> settings = openSettings(app);
        choose(settings, R.id.info_deletion_row, 1);
        assertEquals(context.getString(R.string.available), text(settings, R.id.info_deletion));
        ((SeekBar) settings.get().findViewById(R.id.auth_limit_bar)).setProgress(1);
        assertEquals("3", text(settings, R.id.auth_limit));
        leave(app, settings);

        // After the background round trip the lock returns. With limit 3 and deletion on, two
        // wrong codes leave the one server in place, and the third takes the count from 1 to 0.
        background(app);
        type(app.get(), "1111");
        type(app.get(), "2222");
        assertEquals(1, AppPreferences.getRepositoryCount(context));
        type(app.get(), "3333");
        assertEquals(0, AppPreferences.getRepositoryCount(context));
    }

    /** Taps a row of the settings screen and the choice at that position on the screen it opens. */
    private static void choose(ActivityController<AppConfigActivity> settings, int row, int position) {
        settings.get().findViewById(row).performClick();
        // The idle lets the choice list appear in fragment_container before the tap looks for it.
        idle();
        tap(pane(settings.get(), R.id.fragment_container), position);
    }

    /** Leaves the settings by their Back item. */
    private static void leave(ActivityController<ScrollActivity> app, ActivityController<AppConfigActivity> settings) {
        settings.get().findViewById(R.id.action_go_parent).performClick();
        returnTo(app, settings);
    }

    private static String text(ActivityController<AppConfigActivity> settings, int id) {
        return ((TextView) settings.get().findViewById(id)).getText().toString();
    }
}
