/*
 * Checks logging in from the server pane against a local test server whose files live under data.
 * Each test stores a server, starts the app and taps it, then waits for one of three outcomes: the
 * top folder listed with date and size, a credentials prompt after a stale password, or a
 * cannot-connect dialog.
 */
package jp.co.velvenia.proself.client.android.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import jp.co.velvenia.proself.client.android.R;

/** Tap a server, log in and list its top folder; a wrong password and an unreachable server. */
public class LoginTest extends ServerPaneTestSupport {

    @Test
    public void tapServerLogsInAndListsTopFolder() throws Exception {
        Files.writeString(data.resolve("notes.txt"), "hello world");
        // A fixed modification time lets the expected date string be computed.
        long modified = 1700000000000L;
        Files.setLastModifiedTime(data.resolve("notes.txt"), FileTime.fromMillis(modified));
        Files.createDirectory(data.resolve("Reports"));
        addServer("Office", USER, PASSWORD);
        activity = startApp();
        tapServer();
        waitUntil("the top folder", () -> lists("notes.txt"));
        String rows = rows();
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(modified));
        // "hello world" is 11 bytes, hence "11.00B"; the folder row is matched only by name.
        assertTrue(rows, rows.contains("notes.txt " + date + " 11.00B") && rows.contains("Reports "));
        // The password must not appear as a plain value in the "login-info" preferences.
        assertFalse(context.getSharedPreferences("login-info", 0).getAll().containsValue(PASSWORD));
    }

    @Test
    public void wrongStoredPasswordAsksForCredentialsAndTheRightOnesList() throws Exception {
        Files.writeString(data.resolve("notes.txt"), "hello");
        addServer("Office", USER, "stale");
        activity = startApp();
        tapServer();
        // The stored password "stale" fails, so the prompt is answered with the right ones.
        logIn(awaitDialog(context.getString(R.string.input_login_info)), USER, PASSWORD);
        waitUntil("the top folder", () -> lists("notes.txt"));
    }

    @Test
    public void unreachableServerShowsCannotConnect() throws Exception {
        addServer("Office", USER, PASSWORD);
        // Stopped before the app starts, so the tap cannot connect.
        server.stop();
        activity = startApp();
        tapServer();
        awaitDialog(context.getString(R.string.can_not_connect_to_server));
    }
}
