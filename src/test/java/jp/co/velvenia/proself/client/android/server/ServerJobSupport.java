package jp.co.velvenia.proself.client.android.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import jp.co.velvenia.proself.client.android.AppTestSupport;
import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.fragment.base.AbstListFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstManageFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfoList;

/**
 * The server pane of the jobs on server settings and log-in, as a person works it: the menu bar, the
 * drawer, rows, form fields and the app's dialogs.
 */
public abstract class ServerJobSupport extends AppTestSupport {

    protected ScrollActivity activity;

    /** The sessions the app keeps in memory start empty, as in a new process: the test JVM keeps statics. */
    @Before
    public void forgetSessions() {
        ProselfApp.autoLoginServerInfos = new AutoLoginServerInfoList();
    }

    /** The fragment the server pane shows. */
    protected AbstListFragment pane() {
        AbstManageFragment first = (AbstManageFragment) activity.findFragmentById(R.id.first_content);
        return (AbstListFragment) first.findFragmentById(R.id.fragment_container);
    }

    /** Whether the server pane lists a folder with an entry of that name. */
    protected boolean lists(String name) {
        return pane() instanceof RepositoryResourceListFragment && rows().contains(name);
    }

    /** Taps a row of the server pane. */
    protected void tapRow(int position) {
        ListView list = pane().getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The texts of every row of the server pane, scrolled through, one row a line. */
    protected String rows() {
        ListView list = pane().getListView();
        ListAdapter adapter = list.getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            texts(adapter.getView(i, null, list), text);
            text.append('\n');
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Opens the drawer from the menu bar of the server pane and picks its entry of that type. */
    protected void drawer(DrawerMenuType type) {
        AbstManageFragment first = (AbstManageFragment) activity.findFragmentById(R.id.first_content);
        first.getView().findViewById(R.id.action_menu).performClick();
        settleDrawer();
        ListView drawer = activity.findViewById(R.id.drawer_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View entry = drawer.getAdapter().getView(i, null, drawer);
            if (entry.getTag() == type) {
                drawer.performItemClick(entry, i, i);
                settleDrawer();
                return;
            }
        }
        throw new AssertionError(type + " is not in the drawer");
    }

    /** Lets the drawer slide to its end: the drawing pass, which Robolectric skips, calls computeScroll each frame. */
    private void settleDrawer() {
        View layout = activity.findViewById(R.id.drawer_layout);
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            layout.computeScroll();
        }
    }

    /** Types into the text field of a row of a form or dialog. */
    protected static void type(View form, int row, String text) {
        ((TextView) form.findViewById(row).findViewById(R.id.row_value)).setText(text);
    }

    /** Waits for a shown alert dialog with that message or title. */
    protected static AlertDialog awaitDialog(String text) {
        waitUntil("a dialog saying " + text, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && says((AlertDialog) ShadowDialog.getLatestDialog(), text));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean says(AlertDialog dialog, String text) {
        return text.equals(String.valueOf(shadowOf(dialog).getMessage()))
                || text.equals(String.valueOf(shadowOf(dialog).getTitle()));
    }

    /** Taps a button of a dialog: AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Types user and password into a log-in dialog and taps OK. */
    protected static void logIn(AlertDialog dialog, String user, String password) {
        ((TextView) dialog.findViewById(R.id.user)).setText(user);
        ((TextView) dialog.findViewById(R.id.password)).setText(password);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }
}
