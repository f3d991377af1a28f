/*
 * Base dialog fragment for browsing a list of resources and picking a folder, whether the folders
 * are local or on a repository. When the dialog is created it sets up the context, lets the
 * subclass read its parameters, and then builds a fresh adapter over an empty list. On resume it
 * reloads the list through the handler, but only when the repository index has stored preferences.
 * It then passes the source path on to the concrete adapter. Subclasses supply the adapter, the
 * loading step, folder creation and view setup, and the title is worked out here from the path and
 * display name.
 */
package jp.co.velvenia.proself.client.android.select.fragment.base;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.select.adapter.SelectLocalResourceListAdapter;
import jp.co.velvenia.proself.client.android.select.adapter.SelectRepositoryResourceListAdapter;
import jp.co.velvenia.proself.client.android.select.adapter.base.AbstSelectResourceListAdapter;
import jp.co.velvenia.proself.client.android.select.fragment.SelectLocalResourceListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.SelectResourceListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.UploadSelectResourceListFragment;
import jp.co.velvenia.proself.client.android.util.StorageUtils;

public abstract class AbstSelectResourceListFragment extends AbstSelectTaskFragment {

    /** アダプタ */
    protected AbstSelectResourceListAdapter adapter;

    /** リソースリスト */
    protected ArrayList<IResource> resourceList;

    /** 元のサーバで選択しているパス */
    protected String srcPath;

    /** ライタブルフラグ */
    private boolean writable;

    /** トップフォルダフラグ */
    private boolean top = false;

    /**
     * トップフォルダフラグの取得<br>
     * @return
     */
    public boolean isTop() {
        return top;
    }

    /**
     * トップフォルダフラグの設定<br>
     * @param top
     */
    public void setTop(boolean top) {
        this.top = top;
    }

    /**
     * ライタブルフラグの取得<br>
     * @return
     */
    public boolean isWritable() {
        return writable;
    }

    /**
     * ライタブルフラグの設定<br>
     * @param writable
     */
    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The list must exist before resetList(), because resetList() hands this same reference to
        // the new adapter.
        resourceList = new ArrayList<IResource>();

        // Contextの初期化
        initContext();

        // 表示情報を取得
        initParams();

        // List初期化
        resetList();

        return dialog;
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fragment_select_resource_list;
    }

    @Override
    public void onDestroyView() {
        // Empties and drops the list when the view goes away, so onCreateDialog has to build a new
        // list before the next resetList().
        if (resourceList != null) {
            resourceList.clear();
        }
        resourceList = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences pref = RepositoryPreferences.getPrefs(getActivity(), getIndex());
        // A missing preferences entry for this index means there is nothing to load, so the reload
        // is skipped.
        if(pref != null) {
            // リソース情報の表示更新
            updateList();
        }
        // 表示しているパスの設定
        if (adapter != null) {
            // Only these two adapter types take a source path; any other adapter type is left
            // without one.
            if (adapter instanceof SelectRepositoryResourceListAdapter) {
                ((SelectRepositoryResourceListAdapter)adapter).setSrcPath(srcPath);
            } else if (adapter instanceof SelectLocalResourceListAdapter) {
                ((SelectLocalResourceListAdapter)adapter).setSrcPath(srcPath);
            }
        }
    }

    /**
     * ViewSizeの設定<br>
     *
     */
    public abstract void initViewSize();

    /**
     * CancelButtonの初期化<br>
     *
     */
    public abstract void initCancelButton();

    /**
     * FooterMenuの表示処理<br>
     *
     */
    public abstract void initFooterMenu();

    /**
     * フラグメント内で保持する情報の初期化<br>
     *
     */
    public abstract void initParams();

    /**
     * リソースリスト取得処理<br>
     *
     */
    public abstract void getResourceList();

    /**
     * リソースリストの設定<br>
     * @param resourceList
     */
    public abstract void setResourceList(ArrayList<IResource> resourceList);

    /**
     * フォルダ一覧表示のAdapterの生成<br>
     *
     * @return
     */
    public abstract AbstSelectResourceListAdapter createAdapter();

    /**
     * ディレクトリ名を取得する際の大文字小文字の区別をするかどうか<br>
     * @return
     */
    public abstract boolean nameIgnoreCase();

    @Override
    public void onAuthInfoInput() {
        // Reloads once the user has entered credentials in the dialog opened by the task base
        // class.
        updateList();
    }

    @Override
    public void onProxyAuthInfoInput() {
        updateList();
    }

    /**
     * リソースリストを表示に反映<br>
     * <br>
     */
    public void updateList() {
        // リソース情報取得
        handler.post(new Runnable() {
            @Override
            public void run() {
                getResourceList();
            }
        });
    }

    /**
     * Adapter破棄<br>
     *
     */
    public void releaseAdapter() {
        if (adapter != null){
            // The adapter is told to destroy itself before the reference is cleared, so it is
            // never dropped without onDestroy() being called.
            adapter.onDestroy();
        }
        adapter = null;
    }

    /**
     * リストの初期化
     */
    protected void resetList() {
        if (context != null) {
            // The old adapter is destroyed before the new one from createAdapter() replaces it.
            releaseAdapter();
            adapter = createAdapter();
            adapter.setResourceList(resourceList);
        }
        setListAdapter(adapter);
    }

    /**
     * 表示されているリソースのリスト取得<br>
     * @return
     */
    public ArrayList<String> getResourceNameList() {
        // Returns null rather than an empty list when there is no adapter yet.
        return adapter != null ? adapter.getResourceNameList() : null;
    }

    /**
     * タイトル設定
     */
    public void setFragmentMenuTitle() {
        // The title comes from the display name when one is set; otherwise it is the last segment
        // of the path that follows the storage root.
        String path = this.getPath();

        // ストレージを判別する。
        StorageUtils.LocalStorage storage = StorageUtils.getStorage(path);
        // ストレージ以降のパス
        String path2 =  StorageUtils.excludeStoragePath(path);
        String title = getDisplayName();

        if(path2 != null && !"".equals(path2) && (title == null || title.length() == 0)) {
            // Example: "/a/b/c" splits to ["", "a", "b", "c"], which gives the title "c". For "/",
            // split drops trailing empty strings and returns an empty array, so the title stays ""
            // and falls through to the fallbacks below.
            String[] list = path2.split("/");
            title = "";
            if(list.length > 0) title = list[list.length - 1];
        }

        // ストレージ選択
        if(this instanceof SelectLocalResourceListFragment) {
            // For local browsing, an empty title or "/" becomes the storage name, and the special
            // top marker becomes "(TOP)".
            if (title == null || title.length() == 0 || title.equals("/")) title = storage.name;
            if("local_top_folder_name".equals(path2)) title = "(TOP)";
            SharedPreferences prefs = getContext().getSharedPreferences("select_local", 0);
            // The application-folder label applies only while this flag is true, and the flag
            // defaults to true. From API 24 the folder is matched by a relative path; below that
            // it is matched by the full external-storage path.
            boolean moveToAppFolder = prefs.getBoolean("moveToApplicationFolderFlag", true);
            if(moveToAppFolder && Build.VERSION.SDK_INT >= 24 && "/.File Storage".equals(path2)) {
                title = getResources().getString(R.string.resource_item_show_local_application_top);
            }
            if(moveToAppFolder && Build.VERSION.SDK_INT < 24 && (Environment.getExternalStorageDirectory().getPath() + "/.File Storage").equals(path2)) {
                title = getResources().getString(R.string.resource_item_show_local_application_top);
            }
        }
        // リポジトリ選択
        else if(this instanceof SelectResourceListFragment || this instanceof UploadSelectResourceListFragment) {
            // For repository browsing, an empty title or "/" is shown as "(TOP)".
            if (title == null || title.length() == 0 || title.equals("/")) title = "(TOP)";
        }

        setFragmentMenuTitle(title);
    }

    /**
     * フォルダ作成処理
     */
    public abstract void makeDirectory(String name);

    /**
     * フォルダ作成ダイアログの表示
     */
    public abstract void showNewFolderNameInputDialog();

}
