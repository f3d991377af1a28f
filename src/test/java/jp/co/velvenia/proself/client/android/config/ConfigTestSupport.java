/*
 * Adds the person-level steps the config tests share on top of AppTestSupport: reaching and
 * leaving the settings, sending a screen to the background, typing on the passcode keypad, and
 * reading or answering the latest alert. The methods take whatever screen they are given, so the
 * same keypad and lock checks serve ScrollActivity, AppConfigActivity and SelectActivity. The
 * steps that click end with an idle, so what the click posts has run before the caller asserts.
 */
package jp.co.velvenia.proself.client.android.config;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.velvenia.proself.client.android.AppTestSupport;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.AppConfigActivity;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;

/**
 * The settings as a person reaches them: from the server pane's settings item into AppConfigActivity and back,
 * the app sent to the background and brought back, codes typed on the passcode keypad.
 */
abstract class ConfigTestSupport extends AppTestSupport {

    /** Taps the settings item of the server pane and opens the screen it starts. */
    protected ActivityController<AppConfigActivity> openSettings(ActivityController<ScrollActivity> app) {
        // The settings item sits in the first_content pane; idleFor(300) runs before open so the
        // start request made by the click is there to pick up.
        pane(app.get(), R.id.first_content).getView().findViewById(R.id.action_settings).performClick();
        idleFor(300);
        return open(app, AppConfigActivity.class);
    }

    /** Sends the app to the background and brings it back, as the home key and the launcher do. */
    protected static void background(ActivityController<? extends Activity> screen) {
        // Pause then stop, and restart then resume, is the order the system runs when the app goes
        // home and comes back; the tests rely on this return to bring the passcode lock up.
        screen.pause().stop();
        screen.restart().resume();
        idle();
    }

    /** Types a code on the passcode keypad of the screen. */
    protected static void type(Activity activity, String code) {
        int[] keys = {R.id.number0, R.id.number1, R.id.number2, R.id.number3, R.id.number4,
                R.id.number5, R.id.number6, R.id.number7, R.id.number8, R.id.number9};
        // Each digit maps to its key by digit - '0', so '7' presses number7; a character outside
        // 0-9 gives an index outside keys and throws. The idle after every key lets each press be
        // handled before the next.
        for (char digit : code.toCharArray()) {
            activity.findViewById(keys[digit - '0']).performClick();
            idle();
        }
    }

    /** Whether the screen shows its passcode lock. */
    protected static boolean locked(Activity activity) {
        View container = activity.findViewById(R.id.passcode_fragment_container);
        // Both checks are needed: the container must be visible, and the keypad must be inside it.
        return container.getVisibility() == View.VISIBLE && container.findViewById(R.id.number0) != null;
    }

    /** Presses OK on the latest alert dialog. */
    protected static void confirm() {
        // Casts the latest dialog, so that dialog must be an AlertDialog.
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    /** The message of the latest alert dialog shown. */
    protected static String alert() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one is no longer showing, so a
        // dismissed alert reads as none.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
