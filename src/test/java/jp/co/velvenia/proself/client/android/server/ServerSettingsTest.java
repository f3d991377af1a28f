package jp.co.velvenia.proself.client.android.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryPreferenceFragment;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.util.encryptor.Encryptor;
import standin.server.StandInServer;

/** Job: register, edit and delete a server setting; a client certificate taken from a .p12 file. */
public class ServerSettingsTest extends ServerPaneTestSupport {

    private View form() {
        return activity.findViewById(R.id.server_preference_fragment_container);
    }

    /** Leaves the settings form with Back and answers Yes to saving it. */
    private void saveForm() {
        activity.onBackPressed();
        idle();
        ok(context.getString(R.string.do_you_want_to_save_server_config));
    }

    @Test
    public void registerEditAndDeleteServer() {
        addServer("Office", USER, PASSWORD);
        activity = startApp();
        drawer(DrawerMenuType.SERVER_NEW);
        ShadowDialog.getLatestDialog().findViewById(R.id.create_new_button).performClick();
        idle();
        type(form(), R.id.name_preference, "Home");
        type(form(), R.id.server_preference, url);
        ((CheckBox) form().findViewById(R.id.save_auth_info_preference).findViewById(R.id.row_value)).setChecked(true);
        type(form(), R.id.user_preference, USER);
        type(form(), R.id.password_preference, PASSWORD);
        saveForm();
        assertTrue(rows(), rows().contains("Office " + url) && rows().contains("Home " + url));

        drawer(DrawerMenuType.SERVER_EDIT);
        tap(serverPane(), 1);
        TextView password = form().findViewById(R.id.password_preference).findViewById(R.id.row_value);
        assertEquals("the stored password shows in the form", PASSWORD, password.getText().toString());
        type(form(), R.id.name_preference, "Home office");
        type(form(), R.id.password_preference, "changed");
        saveForm();
        assertTrue(rows(), rows().contains("Home office " + url) && !rows().contains("Home " + url));
        assertEquals("changed", RepositoryPreferences.getPassword(context, 1));

        drawer(DrawerMenuType.SERVER_EDIT);
        serverPane().getListView().getAdapter().getView(1, null, serverPane().getListView()).findViewById(R.id.delete_icon).performClick();
        idle();
        ok(context.getString(R.string.do_you_want_to_delete_server_config, "Home office"));
        assertFalse(rows(), rows().contains("Home office"));
        assertTrue(rows(), rows().contains("Office " + url));
    }

    /**
     * The .p12 file as the file picker hands it back to the settings form (a picker the form starts below API 14
     * only), then its password: a wrong one shows the import failure and asks again, the right one is kept.
     */
    @Test
    public void certificateFromP12FileNeedsItsPassword() throws Exception {
        Path keys = folder.newFolder("keys").toPath();
        new StandInServer(data, "/dav", 600).https(keys, "p12pass");
        String p12 = keys.resolve("client.p12").toString();
        activity = startApp();
        drawer(DrawerMenuType.SERVER_NEW);
        RepositoryPreferenceFragment settings =
                (RepositoryPreferenceFragment) activity.findFragmentById(R.id.server_preference_fragment_container);
        type(form(), R.id.name_preference, "Secure");
        type(form(), R.id.server_preference, url);
        settings.onActivityResult(304, Activity.RESULT_OK, new Intent().setData(Uri.parse("file://" + p12)));
        String askPassword = context.getString(R.string.input_password_of_certificate);
        AlertDialog ask = awaitDialog(askPassword);
        ((TextView) ask.findViewById(R.id.password)).setText("wrong");
        press(ask, AlertDialog.BUTTON_POSITIVE);
        ok(context.getString(R.string.import_failure));
        ask = awaitDialog(askPassword);
        ((TextView) ask.findViewById(R.id.password)).setText("p12pass");
        press(ask, AlertDialog.BUTTON_POSITIVE);
        ok(context.getString(R.string.import_succeed));
        saveForm();
        assertEquals(p12, RepositoryPreferences.getPrefs(context, 0).getString("certificate_name", null));
        assertEquals("p12pass", Encryptor.decrypt(RepositoryPreferences.getPrefs(context, 0)
                .getString("crypted_certificate_password", ""), "YOUR_ENCRYPTION_KEY"));
    }
}
