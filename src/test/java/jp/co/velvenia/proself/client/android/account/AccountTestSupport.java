package jp.co.velvenia.proself.client.android.account;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.velvenia.proself.client.android.AppTestSupport;
import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.fragment.PasscodeInputFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstManageFragment;
import jp.co.velvenia.proself.client.android.fragment.config.AppPreferenceFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryListFragment;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfoList;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.select.activity.SelectActivity;
import jp.co.velvenia.proself.client.android.select.fragment.SelectManageFragment;
import jp.co.velvenia.proself.client.android.select.fragment.SelectServerFragment;
import jp.co.velvenia.proself.client.android.select.fragment.UploadSelectTopFragment;

/** The ways into the account jobs: the server list of the app and the share target's folder picker. */
abstract class AccountTestSupport extends AppTestSupport {

    /**
     * The app keeps its logins and the flags of these jobs in statics that outlive a test: each test starts as a new
     * process of the app, and leaves none of them to the tests after it.
     */
    @Before
    @After
    public void newProcess() {
        RepositoryListFragment.applicationStartFlag = true;
        ProselfApp.autoLoginServerInfos = new AutoLoginServerInfoList();
        ProselfApp.SSOLoginFlag = false;
        ProselfApp.deepSSOLoginFlag = false;
        PasscodeInputFragment.deleteAllFlag = false;
        ScrollActivity.deleteAllInfoFlag = false;
        AppPreferenceFragment.allDeleteFlag = false;
    }

    /** Starts ScrollActivity as startApp() does, keeping its controller to move it through its lifecycle. */
    protected ActivityController<ScrollActivity> launch() {
        AppPreferences.setTourViewed(context, 1);
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<ScrollActivity> app = Robolectric.buildActivity(ScrollActivity.class).setup();
        idle();
        return app;
    }

    /** What the server pane shows now. */
    protected static Fragment serverPane(ScrollActivity activity) {
        AbstManageFragment first = (AbstManageFragment) activity.findFragmentById(R.id.first_content);
        return first.findFragmentById(R.id.fragment_container);
    }

    /** Taps the first server of the server list. */
    protected static void tapFirstServer(ScrollActivity activity) {
        ListView list = ((RepositoryListFragment) serverPane(activity)).getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
    }

    /**
     * Shares a text with the app as another app does, then in the share target chooses the first server and taps
     * the folder field, which opens the server's folders. Returns the share target's top.
     */
    protected static UploadSelectTopFragment shareToFirstServer() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "minutes");
        SelectActivity activity = Robolectric.buildActivity(SelectActivity.class, share).setup().get();
        idle();
        SelectManageFragment manage = (SelectManageFragment) activity.findFragmentById(R.id.contents);
        UploadSelectTopFragment top = (UploadSelectTopFragment) manage.findFragmentByTag("select_top_container_tag");
        top.getDialog().findViewById(R.id.server).performClick();
        idle();
        ListView servers = ((SelectServerFragment) top.getManager().getFragments().get(0)).getListView();
        servers.performItemClick(servers.getChildAt(0), 0, 0);
        idle();
        top.getDialog().findViewById(R.id.folder).performClick();
        idle();
        return top;
    }

    /** Waits for a shown alert with this title or message (progress dialogs come and go beside it) and taps its OK. */
    protected static void tapOk(String text) {
        AlertDialog[] found = new AlertDialog[1];
        waitUntil("the dialog \"" + text + "\"", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog instanceof AlertDialog
                        && (text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))
                                || text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))) {
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        found[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
