/*
 * Drives the server settings screens from the drawer and checks the results in the server list
 * rows and the stored preferences. The cases are creating, editing and deleting a setting,
 * deleting one so the next moves up, and refusing an address the form does not accept.
 */
package jp.co.velvenia.proself.client.android.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.util.encryptor.Encryptor;

/** Register, edit and delete a server setting; an address the form refuses. */
public class ServerSettingsTest extends ServerPaneTestSupport {

    @Test
    public void registerEditAndDeleteServer() {
        addServer("Office", USER, PASSWORD);
        activity = startApp();
        drawer(DrawerMenuType.SERVER_NEW);
        // SERVER_NEW opens a dialog whose create-new button brings up the empty settings form.
        ShadowDialog.getLatestDialog().findViewById(R.id.create_new_button).performClick();
        idle();
        fillForm("Home", url);
        saveForm();
        // Row texts are joined with a space, so each setting reads as its name followed by its
        // address.
        assertTrue(rows(), rows().contains("Office " + url) && rows().contains("Home " + url));

        drawer(DrawerMenuType.SERVER_EDIT);
        // Row 1 is the setting just added, stored at index 1 after Office at index 0, which is the
        // index read back below.
        tap(serverPane(), 1);
        TextView password = form().findViewById(R.id.password_preference).findViewById(R.id.row_value);
        assertEquals("the stored password shows in the form", PASSWORD, password.getText().toString());
        type(form(), R.id.name_preference, "Home office");
        type(form(), R.id.password_preference, "changed");
        saveForm();
        assertTrue(rows(), rows().contains("Home office " + url) && !rows().contains("Home " + url));
        assertEquals("changed", RepositoryPreferences.getPassword(context, 1));

        drawer(DrawerMenuType.SERVER_EDIT);
        // The row's view is built from the adapter to reach its delete icon rather than found on
        // screen.
        serverPane().getListView().getAdapter().getView(1, null, serverPane().getListView()).findViewById(R.id.delete_icon).performClick();
        idle();
        ok(context.getString(R.string.do_you_want_to_delete_server_config, "Home office"));
        assertFalse(rows(), rows().contains("Home office"));
        assertTrue(rows(), rows().contains("Office " + url));
    }

    @Test
    public void deletingAServerKeepsTheCertificatePasswordOfTheServerThatMovesUp() throws Exception {
        addServer("Office", USER, PASSWORD);
        // The count is raised to 2 so the app reads the second setting, written straight into
        // index 1 with a certificate file and its password.
        AppPreferences.setRepositoryCount(context, 2);
        RepositoryPreferences.save(context, 1, "Secure", url, false, true, USER, PASSWORD,
                false, "", "", false, false, "", "", "client.p12", "p12pass");
        activity = startApp();
        drawer(DrawerMenuType.SERVER_EDIT);
        // Deleting index 0 moves Secure up to index 0, so its encrypted certificate password must
        // move with it and still decrypt to the original.
        serverPane().getListView().getAdapter().getView(0, null, serverPane().getListView()).findViewById(R.id.delete_icon).performClick();
        idle();
        ok(context.getString(R.string.do_you_want_to_delete_server_config, "Office"));
        assertTrue(rows(), rows().contains("Secure " + url) && !rows().contains("Office"));
        String stored = RepositoryPreferences.getPrefs(context, 0).getString("crypted_certificate_password", "");
        assertEquals("p12pass", Encryptor.decrypt(stored, "YOUR_ENCRYPTION_KEY"));
    }

    @Test
    public void refusedAddressShowsItsMessageAndSavesNothing() {
        addServer("Office", USER, PASSWORD);
        activity = startApp();
        drawer(DrawerMenuType.SERVER_NEW);
        ShadowDialog.getLatestDialog().findViewById(R.id.create_new_button).performClick();
        idle();
        fillForm("Mail", "ftp://127.0.0.1/dav");
        saveForm();
        assertEquals(context.getString(R.string.server_setting_url_invalid), ShadowToast.getTextOfLatestToast());
        // The count staying at 1 shows the refused setting was not stored.
        assertEquals(1, AppPreferences.getRepositoryCount(context));
        assertFalse(rows(), rows().contains("Mail"));
    }
}
