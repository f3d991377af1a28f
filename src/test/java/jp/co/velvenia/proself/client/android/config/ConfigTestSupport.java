package jp.co.velvenia.proself.client.android.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.co.velvenia.proself.client.android.AppTestSupport;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.AppConfigActivity;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.activity.base.AbstActivity;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.base.AbstListFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstManageFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.util.StorageUtils;

/**
 * The settings as a person reaches them: from the server pane's settings item into AppConfigActivity and back,
 * the app sent to the background and brought back, codes typed on the passcode keypad.
 */
abstract class ConfigTestSupport extends AppTestSupport {

    /** The app keeps its list of storages in a static that outlives a test; each test is a new start of the app. */
    @Before
    public void freshStorageList() {
        StorageUtils.getStorageLists();
    }

    /** Starts ScrollActivity as startApp() does, keeping its controller to move it through its lifecycle. */
    protected ActivityController<ScrollActivity> launch() {
        AppPreferences.setTourViewed(context, 1);
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<ScrollActivity> app = Robolectric.buildActivity(ScrollActivity.class).setup();
        idle();
        return app;
    }

    /** Taps the settings item of the server pane and opens the screen it starts. */
    protected ActivityController<AppConfigActivity> openSettings(ActivityController<ScrollActivity> app) {
        pane(app, R.id.first_content).getView().findViewById(R.id.action_settings).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return open(app, AppConfigActivity.class);
    }

    /** Opens the screen the caller has just started, of that class, while the caller stops. */
    protected static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> caller, Class<T> screen) {
        Intent intent = shadowOf(caller.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        caller.pause().stop();
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return opened;
    }

    /** Ends a screen the caller started: its result goes back to the caller, which comes to the front again. */
    protected static void returnTo(ActivityController<? extends Activity> caller, ActivityController<? extends Activity> screen) {
        ShadowActivity finished = shadowOf(screen.get());
        Intent request = screen.get().getIntent();
        screen.pause();
        caller.restart();
        shadowOf(caller.get()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
        caller.resume();
        screen.stop().destroy();
        idle();
    }

    /** Sends the app to the background and brings it back, as the home key and the launcher do. */
    protected static void background(ActivityController<? extends Activity> screen) {
        screen.pause().stop();
        screen.restart().resume();
        idle();
    }

    /** Types a code on the passcode keypad of the screen. */
    protected static void type(Activity activity, String code) {
        int[] keys = {R.id.number0, R.id.number1, R.id.number2, R.id.number3, R.id.number4,
                R.id.number5, R.id.number6, R.id.number7, R.id.number8, R.id.number9};
        for (char digit : code.toCharArray()) {
            activity.findViewById(keys[digit - '0']).performClick();
            idle();
        }
    }

    /** The list a pane of the activity shows now: the child of the manage fragment in that container. */
    protected static AbstListFragment pane(Activity activity, int container) {
        AbstManageFragment manager = (AbstManageFragment) ((AbstActivity) activity).findFragmentById(container);
        return (AbstListFragment) manager.findFragmentById(R.id.fragment_container);
    }

    protected static AbstListFragment pane(ActivityController<? extends Activity> screen, int container) {
        return pane(screen.get(), container);
    }

    /** Taps the row at a position, as a finger does. */
    protected static void tapRow(AbstListFragment fragment, int position) {
        ListView list = fragment.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The position of the resource row of that name, or -1. */
    protected static int listed(AbstListFragment fragment, String name) {
        ListAdapter adapter = fragment.getListView().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof IResource && ((IResource) adapter.getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the screen shows its passcode lock. */
    protected static boolean locked(Activity activity) {
        View container = activity.findViewById(R.id.passcode_fragment_container);
        return container.getVisibility() == View.VISIBLE && container.findViewById(R.id.number0) != null;
    }

    /** Writes a file into the app's own folder, "/.File Storage" on the device storage. */
    protected static File appFile(String name, String content) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), ".File Storage/" + name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    /** Presses OK on the latest alert dialog. */
    protected static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The message of the latest alert dialog shown. */
    protected static String alert() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
