/*
 * Lists the saved server repositories and routes taps on them: in edit mode a tap opens the
 * settings editor or the create form, otherwise it opens the server, going through the single
 * sign-on activity first when that server's preferences ask for it. On the first view creation in
 * the first pane it can also reopen the last selected server at the stored first-boot path without
 * a tap. `resetList` rebuilds the adapter from the stored repository list on creation, resume and
 * each edit-mode toggle. Shared static flags on `ProselfApp`, `RepositoryManageFragment` and this
 * class carry login and selection state between screens.
 */
package jp.co.velvenia.proself.client.android.fragment.base;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.activity.SingleSignOnActivity;
import jp.co.velvenia.proself.client.android.adapter.DrawerMenuAdapter;
import jp.co.velvenia.proself.client.android.adapter.RepositoryListAdapter;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.adapter.row.event.MenuIconClickListener;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.fragment.local.LocalManageFragment;
import jp.co.velvenia.proself.client.android.fragment.local.LocalResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryListFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryManageFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.widget.LogoutThread;
import jp.co.velvenia.proself.client.android.widget.event.DrawerMenu;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

/**
 * Base for the server list screens; it listens for the adapter's delete button, drawer menu items
 * and row menu icons.
 */
public abstract class AbstRepositoryListFragment extends AbstEditModeFragment implements RepositoryListAdapter.OnDeleteButtonClickListener,
                                                                                         DrawerMenu.OnDrawerMenuItemClickListener, MenuIconClickListener {
    protected DrawerMenu drawerMenu;
    protected RepositoryListAdapter adapter;
    /**
     * Set after the first-open restore check has run, so later view creations skip it; the early
     * single sign-on returns leave it unset, so the check runs again next time.
     */
    private boolean firstOpenFlag = false;
    /**
     * One-shot value passed with the next edit-settings event and cleared right after it is sent.
     */
    private boolean serverCopyFlag = false;
    /**
     * Static, so it is shared by every instance: set to true when the restore finds an empty list
     * and to false when a server is opened by a tap.
     */
    public static boolean emptyFlag = false;

    public void setServerCopyFlag(boolean b) {
        serverCopyFlag = b;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        drawerMenu = new DrawerMenu(v, getActivity(), getActivity());
        drawerMenu.setListener(this);

        resetList();

        boolean launchFlag = false;
        if(!firstOpenFlag) {
            // Only the first-pane instance restores, and only when a first-boot local path was
            // stored.
            if(getParentContainerId() == R.id.first_content && AppPreferences.getFirstBootLocalPath(getActivity()) != null) {
                // 最後に表示していたサーバの情報を取得
                int serverIndex = AppPreferences.getLastSelectedRepositoryIndex(context);
                if(serverIndex >= 0) {
                    SharedPreferences preferences = RepositoryPreferences.getPrefs(getActivity(), serverIndex);
                    // シングルサインオンになっている場合
                    if(preferences.getBoolean("single_sign_on", false) && !ProselfApp.deepSSOLoginFlag) {
                        // ProselfApp.deepSSOLoginFlagをtrueへ
                        ProselfApp.deepSSOLoginFlag = true;
                        // ログインする
                        Intent i = new Intent(getActivity(), SingleSignOnActivity.class);
                        i.putExtra("url", preferences.getString("url", ""));
                        i.putExtra("index", serverIndex);
                        startActivityForResult(i, REQUEST_SINGLE_SIGN_ON);
                        return v;
                    }
                    else if(ProselfApp.deepSSOLoginFlag) {
                        return v;
                    }

                    Intent i = new Intent();
                    String path = AppPreferences.getFirstBootLocalPath(context);
                    i.putExtra("index", serverIndex);
                    i.putExtra("path", path);
                    i.putExtra("top", true);

                    ProselfApp app = (ProselfApp) getActivity().getApplication();
                    // Clearing before setting the index means the pane starts from only the
                    // restored server's state.
                    app.clearRepositoryInfo(getParentContainerId());
                    app.setRepositoryIndex(getParentContainerId(), serverIndex);

                    if (adapter.getCount() == 0) {
                        emptyFlag = true;
                    }

                    // The deep-list event is sent only when at least one repository is stored, and
                    // `launchFlag` then keeps the single sign-on info below.
                    if(AppPreferences.getRepositoryCount(context) > 0) {
                        sendFragmentEvent(FragmentEvent.GET_REPOSITORY_DEEP_RESOURCE_LIST, i);
                        launchFlag = true;
                    }
                }
            }

            firstOpenFlag = true;
        }

        // すぐにリポジトリ画面へ遷移しない場合
        if(!launchFlag) {
            ProselfApp app = (ProselfApp) getActivity().getApplication();
            app.clearSSORepositoryInfo();
        }

        return v;
    }

    @Override
    public void onResume() {
        Activity activity;

        super.onResume();

        setFragmentMenuTitle(R.string.server_list);

        resetList();

        activity = getActivity();
        // The activity can be null here, so the container's repository info is cleared only while
        // the fragment is attached.
        if (activity != null) {
            ((ProselfApp) activity.getApplication()).clearRepositoryInfo(getParentContainerId());
        }
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.onDestroy();
        }

        adapter = null;

        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // 保持しているユーザ名・パスワードを消す
        RepositoryManageFragment.rUsername = null;
        RepositoryManageFragment.rPassword = null;

        // When the second pane shows the local resource list, that list is refreshed if it is in
        // edit mode, then set to edit mode and toggled.
        if (getActivity() instanceof ScrollActivity) {
            AbstFragment f = ((AbstFragment) ((ScrollActivity) getActivity()).findFragmentById(R.id.second_content));
            if (f instanceof LocalManageFragment) {
                f = ((AbstFragment) f.findFragmentById(R.id.fragment_container));
                if (f instanceof LocalResourceListFragment) {
                    LocalResourceListFragment lrlf = ((LocalResourceListFragment) f);
                    if (lrlf.isEditMode()) {
                        ((LocalResourceListFragment) f).updateList();
                    }
                    ((LocalResourceListFragment) f).setEditMode(true);
                    ((LocalResourceListFragment) f).toggleEditMode();
                }
            }
        }

        IRowItem item = (IRowItem) adapter.getItem(position);
        // 編集モード
        if (isEditMode()) {
            if (item.isContent()) {
                Intent i = new Intent();
                i.putExtra("index", position);
                i.putExtra("server_copy_flag", serverCopyFlag);
                // Reset right after use, so a later edit does not carry the copy request.
                serverCopyFlag = false;
                sendFragmentEvent(FragmentEvent.EDIT_REPOSITORY_PREFERENCE, i);
            } else if (item.isFooter()) {
                sendFragmentEvent(FragmentEvent.CREATE_REPOSITORY_PREFERENCE);
            }
            // 参照モード
        } else {
            if (item.isContent()) {
                // `LogoutThread.cancelFlag` is set before anything else once a server row is
                // tapped in browse mode.
                LogoutThread.cancelFlag = true;
                SharedPreferences preferences = RepositoryPreferences.getPrefs(getActivity(), position);
                // シングルサインオンになっている場合
                if(preferences.getBoolean("single_sign_on", false)) {
                    // ProselfApp.deepSSOLoginFlagをfalseへ
                    ProselfApp.deepSSOLoginFlag = false;
                    Intent i = new Intent(getActivity(), SingleSignOnActivity.class);
                    i.putExtra("url", preferences.getString("url", ""));
                    i.putExtra("index", position);
                    i.setAction("jp.co.velvenia.proself.client.android.action.NO_LOCK");
                    startActivityForResult(i, REQUEST_SINGLE_SIGN_ON);
                    return;
                }

                String url = preferences.getString("url", "");
                boolean lastPathFlag = false;
                int lastIndex = 0;
                if(url.lastIndexOf("/") == -1) {
                    lastIndex = 0;
                    lastPathFlag = false;
                }
                else {
                    int slashIndex = url.lastIndexOf("/");
                    String url1 = url.substring(0, url.lastIndexOf("/"));
                    int l1 = url1.lastIndexOf("/");
                    if(slashIndex - l1 == 1) {
                        lastPathFlag = false;
                    }
                    else {
                        lastPathFlag = true;
                    }
                }

                // URLにパスが含まれる場合、ホスト直後のパスの後ろの位置を求める
                String tmpUrl = url;
                while(lastPathFlag) {
                    int tmpIndex = tmpUrl.lastIndexOf("/");
                    tmpUrl = tmpUrl.substring(0, tmpUrl.lastIndexOf("/"));
                    int tmpLastIdex = tmpUrl.lastIndexOf("/");
                    if(tmpIndex - tmpLastIdex == 1)
                        break;
                    lastIndex = tmpIndex;
                }

                emptyFlag = false;
                Intent intent = new Intent();
                intent.putExtra("index", position);
                // The index is kept both statically and in preferences, and preferences are where
                // `onCreateView` reads it back on a later first open.
                RepositoryManageFragment.index = position;
                AppPreferences.setLastSelectedRepositoryIndex(context, position);
                intent.putExtra("path", (String) null);
                intent.putExtra("top", true);
                // Continuing the example, the path is "proself/dir" and the display name is the
                // last segment, "dir"; a URL without a path keeps the null path.
                if(lastPathFlag && (url.lastIndexOf("/") + 1 <= url.length())) {
                    String displayName = url.substring(lastIndex + 1, url.length());
                    String[] displayNameArr = displayName.split("/");
                    intent.putExtra("displayname", displayNameArr[displayNameArr.length-1]);
                    intent.putExtra("path", displayName);
                    intent.putExtra("last_path_flag", lastPathFlag);
                }

                // ログイン情報のマップをリセットする
                ProselfApp.setRepositoryLoginMap(new HashMap<>());
                // サーバー共有チェックボックスのフラグを元に戻す
                RepositoryManageFragment.updateServerCheckBoxFlag = false;
                sendFragmentEvent(FragmentEvent.GET_REPOSITORY_RESOURCE_LIST, intent);
            }
        }
    }

    /**
     * Rebuilds the adapter from stored preferences and restores the first visible row, so the list
     * keeps its scroll position after being replaced.
     */
    protected void resetList() {
        ArrayList<IRowItem> list;
        ListView l;
        int index = 0;

        l = getListView();
        if (l != null) {
            // Read before the adapter is replaced, because swapping adapters resets the list
            // position.
            index = l.getFirstVisiblePosition();
        }

        // With no context, the existing adapter is reused, and only its edit mode, footer and
        // binding are updated.
        if (context != null) {
            list = AppPreferences.getRepositoryList(context);

            if (adapter != null) {
                // The list is detached before the old adapter's `onDestroy` runs, so it never
                // shows an adapter that has been torn down.
                setListAdapter(null);
                adapter.onDestroy();
                adapter = null;
            }

            adapter = new RepositoryListAdapter(context, list);
            adapter.setOnDeleteButtonClickListener(this);
            adapter.setMenuListener(this);
        }

        adapter.setEditMode(isEditMode());

        if (isEditMode()) {
            // In edit mode the footer row is removed from the list.
            adapter.removeFooter();
        }

        setListAdapter(adapter);

        if(l != null) {
            l.setSelection(index);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fragment_list;
    }

    @Override
    public void toggleEditMode() {
        super.toggleEditMode();
        // The list is rebuilt on each toggle so the adapter's edit mode and footer follow the new
        // mode.
        resetList();
    }

    @Override
    protected int getEditMenuItemId() {
        return R.id.action_edit_left;
    }

    @Override
    public boolean isEditMenuVisible() {
        return true;
    }

    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu menu, View v) {
        boolean consumed = false;

        requestFocus();

        // The action-menu button goes to the adapter's own click handling; every other view falls
        // through to the superclass.
        if (v.getId() == R.id.action_menu) {
            consumed = true;
            adapter.onClick(v);
        }

        if (!consumed) {
            consumed = super.onFragmentMenuItemSelected(menu, v);
        }

        return consumed;
    }

    @Override
    public void onMenuIconClick(ArrayList<IRowItem> select) {
        requestFocus();

        if (drawerMenu != null) {
            // Only the `RepositoryListFragment` subclass gets a fresh drawer adapter marked as the
            // server-list page before each toggle; other subclasses keep the adapter the drawer
            // already has.
            if(this instanceof RepositoryListFragment) {
                drawerMenu.setDrawerAdapter(new DrawerMenuAdapter(getActivity()));
                drawerMenu.drawerAdapter.setServerListPage(true);
            }
            drawerMenu.toggle(select);
        }
    }
}
