package jp.co.velvenia.proself.client.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import standin.server.StandInServer;

/**
 * What the app's tests share: the stand-in file server on a free port of 127.0.0.1 with the user alice,
 * the app started from its launcher as a person who has seen the tour and granted storage, and waiting for
 * the app's background tasks while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected static final String USER = "alice";
    protected static final String PASSWORD = "secret";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected StandInServer server;
    protected Path data;
    protected String url;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        data = folder.newFolder("data").toPath();
        server = new StandInServer(data, "/dav", 600).user(USER, PASSWORD);
        url = "http://127.0.0.1:" + server.start(0) + "/dav";
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Starts ScrollActivity from the launcher, past the first-start tour and the storage permission. */
    protected ScrollActivity startApp() {
        AppPreferences.setTourViewed(context, 1);
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ScrollActivity activity = Robolectric.buildActivity(ScrollActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Stores a server setting at the next index, as RepositoryPreferenceFragment saves a new one. */
    protected int addServer(String name, String user, String password) {
        int index = AppPreferences.getRepositoryCount(context);
        AppPreferences.setRepositoryCount(context, index + 1);
        RepositoryPreferences.save(context, index, name, url, false, true, user, password,
                false, "", "", false, false, "", "", "", "");
        return index;
    }

    /** Runs the main looper once. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background tasks go on; fails after 15 s. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the shown views of an activity, one a line. */
    protected static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
