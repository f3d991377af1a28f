/*
 * Drives the password reset dialog that a login with an expired password opens. resetDialog taps
 * the first server and waits for the fragment tagged password_reset_dialog. submit fills both
 * password fields and presses the positive button. The tests then wait on the listed folder, the
 * saved password or the caution text. The second test reuses one dialog for three refused
 * submissions, each refused at a different point: the dialog's own check, the server's rule and
 * the server's login.
 */
package jp.co.velvenia.proself.client.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Test;

import jp.co.velvenia.proself.client.android.AppTestSupport;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.fragment.dialog.PasswordResetDialogFragment;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;

/**
 * Password expiry: a login the server refuses for an expired password opens the reset dialog, which
 * changes the password on the server (/system/operation/passwordupdate) and lists the folder with the new one.
 */
public class PasswordExpiryTest extends AppTestSupport {

    @Test
    public void expiredPasswordIsChangedAndTheFolderListed() throws Exception {
        int index = addServer("Office", USER, PASSWORD);
        server.expirePassword(USER);
        Files.createDirectory(data.resolve("Reports"));
        ScrollActivity activity = startApp();
        AlertDialog dialog = resetDialog(activity);
        // The first test ticks update_server_checkbox before submitting; after that submission the
        // folder lists and the preference holds the new password.
        dialog.findViewById(R.id.update_server_checkbox).performClick();
        submit(dialog, "Newer2024", "Newer2024");
        waitUntil("the folder list", () -> screen(activity).contains("Reports"));
        // index is the slot addServer returned, so the password is read back from the same server
        // entry.
        assertEquals("Newer2024", RepositoryPreferences.getPassword(context, index));
    }

    @Test
    public void refusedPasswordsShowTheirMessagesAndKeepTheDialog() {
        addServer("Office", USER, PASSWORD);
        server.expirePassword(USER);
        AlertDialog dialog = resetDialog(startApp());
        TextView caution = dialog.findViewById(R.id.caution);

        // A password with a space is refused by the dialog itself, so the caution is compared
        // right after submit without waiting.
        submit(dialog, "new pass", "new pass");
        assertEquals(context.getString(R.string.password_reset_failed_for_not_alphanumeric), caution.getText());

        // The unchanged password passes the dialog's check and is refused only in the server's
        // answer, so the test waits for the caution text to change.
        submit(dialog, PASSWORD, PASSWORD);
        String same = context.getString(R.string.password_reset_failed_for_same_password);
        waitUntil("the server's refusal", () -> same.equals(caution.getText().toString()));

        // the old password the dialog sends is no longer the server's: the login for the update is refused
        server.user(USER, "changedElsewhere");
        // After server.user the user is marked expired again, so the next login still takes the
        // reset path.
        server.expirePassword(USER);
        submit(dialog, "Newer2024", "Newer2024");
        String refused = context.getString(R.string.password_reset_failed_for_error_on_client);
        waitUntil("the refused login", () -> refused.equals(caution.getText().toString()));
        // After all three refusals the dialog is still open.
        assertTrue(dialog.isShowing());
    }

    /** Taps the first server and waits for the reset dialog that the expired password opens. */
    private AlertDialog resetDialog(ScrollActivity activity) {
        tapServer();
        // The dialog appears only after the login answer arrives, hence the wait on the tag before
        // the fragment is cast.
        waitUntil("the reset dialog", () -> activity.findFragmentByTag("password_reset_dialog") != null);
        return (AlertDialog) ((PasswordResetDialogFragment) activity.findFragmentByTag("password_reset_dialog"))
                .getDialog();
    }

    /**
     * Both fields are set separately so a caller can send equal or differing entries; idle() lets
     * any immediate check show its caution before the caller looks.
     */
    private static void submit(AlertDialog dialog, String password, String confirm) {
        ((EditText) dialog.findViewById(R.id.new_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.re_new_password)).setText(confirm);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
