/*
 * Checks remote wipe at three entry points: a tapped server, auto-login at start, and the folder
 * list of the share screen. startedDevice gives the device its id and puts a server, a file in the
 * app folder and a cookie in place, and only then marks the device on the test server. Each test
 * triggers a login, and assertWipedAndEnded checks the report, the dialog, the finished screen and
 * what is left behind.
 */
package jp.co.velvenia.proself.client.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

import jp.co.velvenia.proself.client.android.AppTestSupport;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.select.fragment.UploadSelectTopFragment;

/**
 * Remote wipe: a device the server marks is told so at its next login or auto-login; the app reports the
 * wipe to the server, deletes its cookies, the files of its folder and every setting, and ends.
 */
public class RemoteWipeTest extends AppTestSupport {

    /**
     * Device id read after the first start; markForWipe and isMarkedForWipe are keyed on it.
     */
    private String device;
    /**
     * File whose deletion shows that the app folder was emptied.
     */
    private File kept;

    /** A device that has started once (so it has its id), with a server and a file in the app folder. */
    @Before
    public void startedDevice() throws Exception {
        addServer("Office", USER, PASSWORD);
        // Starting once and finishing gives the device the id read on the next line.
        startApp().finish();
        device = AppPreferences.getDeviceId(context);
        kept = new File(appFolder(), "notes.txt");
        assertTrue(kept.createNewFile());
        CookieManager.getInstance().setCookie(url, "JSESSIONID=1");
        // The mark is set last, after every other setup step.
        server.markForWipe(device);
    }

    @Test
    public void loginWipesTheApp() {
        startApp();
        tapServer();
        assertWipedAndEnded(activity);
    }

    @Test
    public void autoLoginWipesTheApp() {
        // the keep-alive of an earlier session is due, so the server list logs in again by itself at start
        RepositoryPreferences.setAutoLoginTime(context, 0, System.currentTimeMillis() - 1);
        assertWipedAndEnded(startApp());
    }

    @Test
    public void shareTargetWipesTheAppAndEndsItsMainScreen() {
        ScrollActivity main = startApp();
        UploadSelectTopFragment top = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "minutes"));
        openFolders(top);
        assertWipedAndEnded(top.getActivity());
        // A wipe begun from the share screen also finishes the main ScrollActivity started before
        // it.
        assertTrue(main.isFinishing());
    }

    /**
     * The wipe is reported, the wipe dialog's OK ends the screen, and nothing of the user's is left once the report
     * has its answer (the app deletes when that answer comes, which may be after the OK).
     */
    private void assertWipedAndEnded(Activity activity) {
        // The report clears the mark on the server, so this wait ends once the report has been
        // received.
        waitUntil("the wipe reported", () -> !server.isMarkedForWipe(device));
        ok(context.getString(R.string.remote_wipe_dialog_title));
        assertTrue(activity.isFinishing());
        // Only the file deletion is waited for; the cookie and the server count are checked
        // directly after it.
        waitUntil("the local files deleted", () -> !kept.exists());
        assertNull(CookieManager.getInstance().getCookie(url));
        assertEquals(0, AppPreferences.getRepositoryCount(context));
    }
}
