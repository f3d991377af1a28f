/*
 * Starts the app and checks its two panes and its exit: the first content area holds the server
 * list with the added server, the second holds the local storage list, and Back from the top of
 * the local pane ends the activity once the confirmation is accepted.
 */
package jp.co.velvenia.proself.client.android;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;

import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.fragment.base.AbstManageFragment;
import jp.co.velvenia.proself.client.android.fragment.local.LocalResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryListFragment;

/** The app starts with the server list pane and the local storage pane; Back at the top leaves it. */
public class ScrollActivityStartTest extends AppTestSupport {

    @Test
    public void startShowsServerListAndLocalStorage() {
        addServer("Office", USER, PASSWORD);
        ScrollActivity activity = startApp();
        // Each pane is an AbstManageFragment whose fragment_container holds the list it currently
        // shows, so the type checks look one level down.
        AbstManageFragment first = (AbstManageFragment) activity.findFragmentById(R.id.first_content);
        AbstManageFragment second = (AbstManageFragment) activity.findFragmentById(R.id.second_content);
        assertTrue(first.findFragmentById(R.id.fragment_container) instanceof RepositoryListFragment);
        assertTrue(second.findFragmentById(R.id.fragment_container) instanceof LocalResourceListFragment);
        String screen = screen(activity);
        assertTrue(screen, screen.contains(context.getString(R.string.server_list)) && screen.contains("Office"));
    }

    @Test
    public void backAtTheTopAsksAndYesLeavesTheApp() {
        ScrollActivity activity = startApp();
        // the local pane has the focus: Back leads from the app's folder up to the storages, then asks
        activity.onBackPressed();
        idle();
        // idle() after each press lets the navigation settle, so the second press is judged from
        // the storage level.
        activity.onBackPressed();
        idle();
        press(awaitDialog(context.getString(R.string.back_confirm_message)), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
