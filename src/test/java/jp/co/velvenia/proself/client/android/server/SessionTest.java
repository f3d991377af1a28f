/*
 * Checks session handling in the server pane. The server's session lifetime decides when
 * auto-login logs in again, and a login typed into the dialog is logged out once LogoutThread's
 * time is reached. The delete-all event returns to the server list with no dialog.
 */
package jp.co.velvenia.proself.client.android.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryListFragment;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfo;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.widget.LogoutThread;
import standin.server.StandInServer;

/** Auto-login with the session lifetime the server sends, the logout after the session time, back after deleting all. */
public class SessionTest extends ServerPaneTestSupport {

    @Test
    public void autoLoginLogsInAgainOnceTheSessionLapsed() throws Exception {
        server.stop();
        // The shared server is replaced by one built with 2 as its last argument on a free port;
        // url is rebuilt before addServer so the stored setting points at it.
        server = new StandInServer(data, "/dav", 2).user(USER, PASSWORD);
        url = "http://127.0.0.1:" + server.start(0) + "/dav";
        Files.writeString(data.resolve("notes.txt"), "hello");
        addServer("Office", USER, PASSWORD);
        activity = startApp();
        tapServer();
        waitUntil("the top folder", () -> lists("notes.txt"));
        AutoLoginServerInfo login = ProselfApp.autoLoginServerInfos.getServerInfoOfIndex(0);
        long lapse = login.autoLoginTime;
        assertTrue("a=2 gives a session time of 2 s", lapse <= System.currentTimeMillis() + 2000);
        // Sleeps until the recorded lapse has passed, plus a margin; Math.max keeps the sleep from
        // going negative when the lapse is already past.
        Thread.sleep(Math.max(lapse - System.currentTimeMillis(), 0) + 2100);
        activity.onBackPressed();
        idle();
        assertTrue(serverPane() instanceof RepositoryListFragment);
        // The auto-login counts as done once autoLoginTime moves beyond the captured value; the
        // new time must also be stored in the preferences.
        waitUntil("the auto-login", () -> login.autoLoginTime > lapse);
        assertTrue(login.autoLoginTime <= System.currentTimeMillis() + 2000);
        assertEquals(login.autoLoginTime, RepositoryPreferences.getAutoLoginTime(context, 0));
    }

    @Test
    public void typedInLoginIsLoggedOutAfterTheSessionTime() throws Exception {
        Files.writeString(data.resolve("notes.txt"), "hello");
        AppPreferences.setRepositoryCount(context, 1);
        // No user or password is saved with this setting, so tapping the server asks for them in
        // the login dialog.
        RepositoryPreferences.save(context, 0, "Office", url, false, false, "", "",
                false, "", "", false, false, "", "", null, null);
        activity = startApp();
        tapServer();
        logIn(awaitDialog(context.getString(R.string.input_login_info)), USER, PASSWORD);
        waitUntil("the top folder", () -> lists("notes.txt"));
        assertTrue("the 30 minutes run", LogoutThread.logoutTime > System.currentTimeMillis() + 29 * 60 * 1000);
        // CustomizeConstants.LOGOUT_TIME is compiled in and no setting shortens it: the test moves the time.
        LogoutThread.logoutTime = System.currentTimeMillis();
        ok(context.getString(R.string.timeout_logout_message));
        assertTrue(serverPane() instanceof RepositoryListFragment);
    }

    /** What the list sends once every server setting is deleted: back to the server list, with no timeout message. */
    @Test
    public void deleteAllInfoEventGoesBackToTheServerListWithoutTimeoutMessage() throws Exception {
        login().sendFragmentEvent(FragmentEvent.BACK_TO_SERVER_LIST_FOR_DELETE_ALL_INFO);
        idle();
        assertTrue(serverPane() instanceof RepositoryListFragment);
        // Null means no dialog was shown at any point in the test, not just that the timeout
        // message was absent.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
