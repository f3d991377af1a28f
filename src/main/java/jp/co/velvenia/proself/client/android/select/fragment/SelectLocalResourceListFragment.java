/*
 * Shows a dialog that lets the user pick a local destination folder for copying or moving one
 * source resource. newInstance packs the arguments, initParams reads them, and onCreateDialog
 * copies the main local list's "moveToApplicationFolderFlag" into the "select_local" preferences.
 * That flag decides what isTop, backToUpperDirectory and showSelectBackPathDialog treat as the
 * top: the application folder or a storage root. Row clicks and the back actions change the path
 * and relist it through getResourceList, which also refreshes the menus and the footer. On
 * Lollipop and later, writes to removable storage go through a document tree URI granted via
 * ACTION_OPEN_DOCUMENT_TREE and handled in onActivityResult.
 */
package jp.co.velvenia.proself.client.android.select.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.adapter.row.ShowLocalApplicationTopHeader;
import jp.co.velvenia.proself.client.android.adapter.row.ShowLocalStorageTopHeader;
import jp.co.velvenia.proself.client.android.data.LocalResource;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstManageFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.ResourceNameInputDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.SdcardDescriptionDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.SimpleDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.local.LocalManageFragment;
import jp.co.velvenia.proself.client.android.fragment.local.LocalResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.local.LocalTopResourceListFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.select.adapter.SelectLocalResourceListAdapter;
import jp.co.velvenia.proself.client.android.select.adapter.SelectLocalTopResourceListAdapter;
import jp.co.velvenia.proself.client.android.select.adapter.base.AbstSelectResourceListAdapter;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectResourceListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.dialog.event.SelectNewFolderNameInputDialogHandler;
import jp.co.velvenia.proself.client.android.select.fragment.dialog.event.SelectSdcardDescriptionDialogHandler;
import jp.co.velvenia.proself.client.android.select.task.event.SelectMakeDirectoryTaskHandler;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.SDCardUtils;
import jp.co.velvenia.proself.client.android.util.StorageUtils;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

public class SelectLocalResourceListFragment
        extends AbstSelectResourceListFragment implements SelectSdcardDescriptionDialogHandler.SDPermissionChecker {

    /**
     * リソース名
     */
    private String srcName;
    /**
     * Both footer button handlers clear this before dismissing. onPause reads it only when the
     * content pane shows a LocalResourceListFragment and a passcode is set.
     */
    private boolean isSaveSelectInfo = true;
    /**
     * Operation code compared with MODE_COPY and MODE_MOVE to label the select button, then passed
     * unchanged to onDestinationSelected.
     */
    private int mode;

    /**
     * リソース名を設定する。
     */
    private void setSrcName() {
        // Depends on srcPath already being assigned, which is why initParams sets srcPath first.
        // checkExecutable looks for this name in the destination listing.
        this.srcName = PathUtils.getResourceName(srcPath);
    }

    public SelectLocalResourceListFragment() {
    }

    /**
     * Copies only the path, top, src_path and mode keys into a fresh Bundle. Any key missing from
     * args arrives as null, false or 0.
     */
    public static SelectLocalResourceListFragment newInstance(Bundle args) {
        SelectLocalResourceListFragment fragment = new SelectLocalResourceListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("path", args.getString("path"));
        bundle.putBoolean("top", args.getBoolean("top"));
        bundle.putString("src_path", args.getString("src_path"));
        bundle.putInt("mode", args.getInt("mode"));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Registers this fragment for its own menu events and shows the reload item. Setting
     * cancelable to false means the back key and outside touches do not close the dialog, so only
     * the footer buttons dismiss it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        setFragmentEventListener(this);
        setMenuItemVisible(R.id.action_reload, true);

        initViewSize();

        this.setCancelable(false);

        // Seeds the picker's flag from the "local" preferences, defaulting to true, so it starts
        // in the same mode as the main list. commit writes synchronously, so isTop reads the new
        // value right away.
        SharedPreferences sp = getContext().getSharedPreferences("local", Context.MODE_PRIVATE);
        SharedPreferences spSelect = getContext().getSharedPreferences("select_local", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = spSelect.edit();
        edit.putBoolean("moveToApplicationFolderFlag", sp.getBoolean("moveToApplicationFolderFlag", true));
        edit.commit();

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The casts assume the host is a ScrollActivity; this walks from its second_content pane
        // into the manage fragment's container.
        Activity activity = getActivity();
        ScrollActivity sActivity = (ScrollActivity)activity;
        AbstFragment contentFragment = (AbstFragment)sActivity.findFragmentById(R.id.second_content);
        if (contentFragment instanceof LocalManageFragment) {
            LocalManageFragment localManageFragment = (LocalManageFragment)contentFragment;
            AbstFragment fragment = (AbstFragment)localManageFragment.findFragmentById(R.id.fragment_container);
            if (fragment instanceof LocalResourceListFragment) {
                if (AppPreferences.getPasscode(sActivity) != null) {
                    boolean saveSelectInfo = isSaveSelectInfo;
                }
            }
        }
    }

    /**
     * Returns null, so the dialog built in onCreateDialog supplies all of the content.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void initReloadButton() {
        //更新ボタンを押しても何もしない。
    }

    /**
     * Sets the list height to the display height minus the declared heights of the select menu bar
     * and the footer, minus a fixed 100 pixels. For example, 1920 − 144 − 144 − 100 gives 1532.
     */
    @Override
    public void initViewSize() {
        Activity activity = getActivity();
        WindowManager wm = activity.getWindowManager();
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);

        View scrollBox = findViewById(R.id.list);
        ViewGroup.LayoutParams lp = scrollBox.getLayoutParams();

        final int selectMenuBarHeight = findViewById(R.id.select_menu).getLayoutParams().height;
        final int footerMenuHeight = findViewById(R.id.footer_menu).getLayoutParams().height;

        int h = size.y - selectMenuBarHeight - footerMenuHeight - 100;
        lp.height = h;
        scrollBox.setLayoutParams(lp);
    }

    /**
     * Derives the top flag from the path through isTop rather than using the "top" argument.
     * srcPath must be set before setSrcName runs.
     */
    @Override
    public void initParams() {
        Bundle bundle = getArguments();
        setPath(bundle.getString("path"));
        setTop(isTop(getPath()));

        srcPath = bundle.getString("src_path");
        setSrcName();

        mode = bundle.getInt("mode");
    }

    /**
     * Disabled rows are ignored. Content rows navigate only when they are directories; the two
     * header row types switch between storage-root mode and application-folder mode.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (v.isEnabled()) {
            IRowItem row = (IRowItem)listAdapter.getItem(position);
            if (row.isContent()) {
                IResource resource = (IResource)row;
                if (resource.isDirectory()) {
                    setPath(resource.getPath());
                    setTop(false);
                    getResourceList();
                }
            } else if(row instanceof ShowLocalStorageTopHeader) {
                StorageUtils.LocalStorage storage = ((ShowLocalStorageTopHeader)row).getStorage();
                // A non-primary storage needs a tree URI grant. If StorageUtils provides a
                // permission intent, its result comes back to onActivityResult under
                // REQUEST_TREE_URI; otherwise an explanation dialog opens. Either way the method
                // returns without navigating here.
                if(!storage.isPrimary) {
                    Intent intent = StorageUtils.getPermissionCheckIntent(storage);
                    if(intent != null) {
                        startActivityForResult(intent, REQUEST_TREE_URI);
                    } else {
                        showSdcardDescriptionDialog();
                    }
                    return;
                }

                // Switches to storage-root mode before relisting. localResetList swaps in the
                // folder adapter, because the top level uses a different adapter type.
                SharedPreferences sp = getContext().getSharedPreferences("select_local", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean("moveToApplicationFolderFlag", false);
                edit.commit();
                setPath(storage.path);
                setTop(true);
                localResetList();
                getResourceList();
            } else if(row instanceof ShowLocalApplicationTopHeader) {
                // Application-folder mode. This path is the one that isTop counts as top while the
                // flag is true.
                SharedPreferences sp = getContext().getSharedPreferences("select_local", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean("moveToApplicationFolderFlag", true);
                edit.commit();
                setPath(Environment.getExternalStorageDirectory().getPath() + "/.File Storage");
                setTop(true);
                localResetList();
                getResourceList();
            }
        }
    }

    @Override
    public void getResourceList() {
        // Lists the names under the normalized path, skips "." and "..", and wraps each remaining
        // name in a LocalResource.
        ArrayList<IResource> resourceList = new ArrayList<IResource>();
        String normalizedPath = PathUtils.getNormalizedPath(getPath());
        String[] list = SDCardUtils.getLocalResourceList(normalizedPath);
        for(int i = 0; i < list.length; i++) {
            String name = list[i];
            if (".".equals(name)) {
                continue;
            } else if("..".equals(name)) {
                continue;
            } else {
                LocalResource tmpResource = new LocalResource(name);
                resourceList.add(tmpResource);
            }
        }
        // This resets top to true only for "" or "/". A path that isTop would treat as top in
        // either mode is marked not top here.
        if(normalizedPath.equals("") || normalizedPath.equals("/")) {
            setTop(true);
        } else {
            setTop(false);
        }

        // setResourceList must run first, because it updates the writable flag and the adapter
        // names that the menu and checkExecutable read.
        setResourceList(resourceList);
        initFragmentMenu();
        setFragmentMenuTitle();
        initFooterMenu();
    }
    /**
     * Builds a fresh folder adapter and hands it srcPath. Without a context the current adapter is
     * kept and simply set again.
     */
    public void localResetList() {
        Context context = this.getContext();
        AbstSelectResourceListAdapter newAdapter;
        if (context != null) {
            newAdapter = createAdapter();
            if (newAdapter instanceof SelectLocalResourceListAdapter) {
                SelectLocalResourceListAdapter localAdapter = (SelectLocalResourceListAdapter)newAdapter;
                localAdapter.setSrcPath(srcPath);
            }
            adapter = newAdapter;
        }
        setListAdapter(adapter);
    }

    @Override
    public void setResourceList(ArrayList<IResource> resourceList) {
        // With no adapter, nothing changes: the writable flag and the cached list stay as they
        // were.
        if (adapter != null) {
            setWritable(StorageUtils.canWrite(getPath()));
            adapter.setResourceList(resourceList);
            this.resourceList = resourceList;
        }
    }

    @Override
    public AbstSelectResourceListAdapter createAdapter() {
        return new SelectLocalResourceListAdapter(getContext());
    }

    /**
     * フォルダを作成する。
     * @param folderName フォルダ名
     */
    @Override
    public void makeDirectory(String folderName) {
        //SDカードのツリーURIを取得
        Uri treeUri = StorageUtils.getTreeUri(getContext(), getPath());
        SelectMakeDirectoryTaskHandler handler = new SelectMakeDirectoryTaskHandler(this);
        File newDir = new File(PathUtils.removeLastSlash(getPath()) + "/" + folderName + "/");
        // On Lollipop or later, if writing is allowed and the current folder lies under a
        // secondary storage root, the folder is created through the DocumentFile for the tree URI;
        // otherwise File.mkdir is used. The boolean result goes straight to the handler's
        // onTaskExecuted, on this thread, with a null task.
        handler.onTaskExecuted(null, Boolean.valueOf(isAndroid5() && isWriteToSdcard() && isSdcardDirectory(new File(getPath()), getContext()) ? makeDirSdcard(LocalResourceListFragment.getDocumentFile(new File(getPath()), treeUri, getContext()), folderName) : makeDir(newDir)));
    }

    /**
     * SDカード上にフォルダを作成する。
     * @param path 作成先のパス
     * @param folderName フォルダ名
     */
    protected boolean makeDirSdcard(DocumentFile path, String folderName) {
        // Returns true only when no child with that name existed. An existing file or folder with
        // the same name yields false without any change.
        boolean result = false;
        //フォルダが存在しなければ、作成する。
        if(path.findFile(folderName) == null) {
            path.createDirectory(folderName);
            result = true;
        }
        return result;
    }

    /**
     * SDカード上にあるディレクトリか否か判定する。
     * @param f 判定したいディレクトリ
     * @param context コンテキスト
     * @return 判定結果
     */
    protected boolean isSdcardDirectory(File f, Context context) {
        // True when the path is under any secondary storage root found by getExtSdCardPaths.
        return getExtSdCardFolder(f, context) != null;
    }

    /**
     * SDカードのパスを取得する。
     * @param context コンテキスト
     * @return SDカードのパス
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String[] getExtSdCardPaths(Context context) {
        // Each getExternalFilesDirs entry other than the primary one is cut at "/Android/data" to
        // get its volume root. For example, "/storage/ABCD-1234/Android/data/pkg/files/external"
        // becomes "/storage/ABCD-1234". Null entries are skipped, and if canonicalization fails
        // the raw path is kept.
        List<String> paths = new ArrayList<String>();
        for (File file : context.getExternalFilesDirs("external")) {
            if (file != null && !file.equals(context.getExternalFilesDir("external"))) {
                int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (index >= 0) {
                    String path = file.getAbsolutePath().substring(0, index);
                    try {
                        path = new File(path).getCanonicalPath();
                    } catch (IOException e) {
                    }
                    paths.add(path);
                }
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * Returns the first root that is a plain string prefix of the file's canonical path. It
     * returns null when no root matches or when canonicalization throws.
     */
    public static String getExtSdCardFolder(final File file, Context context) {
        String[] extSdPaths = getExtSdCardPaths(context);
        try {
            for (int i = 0; i < extSdPaths.length; i++) {
                if (file.getCanonicalPath().startsWith(extSdPaths[i])) {
                    return extSdPaths[i];
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /**
     * フォルダ作成をする
     * @param path 作成するフォルダのパス
     */
    protected boolean makeDir(File path) {
        // Returns false when the path already exists, or when mkdir fails or throws. mkdir creates
        // only the last path segment, so the parent must already exist.
        boolean result = false;
        try {
            if (!path.exists()) {
                result = path.mkdir();
            }
        } catch (Exception e) {
            //作成できない場合は何もしない
        }
        return result;

    }

    /**
     * フォルダ名を入力するダイアログを表示する。
     */
    @Override
    public void showNewFolderNameInputDialog() {
        // Opens with an empty name. The handler built on this fragment receives the dialog's
        // result.
        ResourceNameInputDialogFragment f
                = ResourceNameInputDialogFragment.newCreateFolderInstance("");
        f.setDialogListener(new SelectNewFolderNameInputDialogHandler(this));
        showDialog(f, "new_folder_name_input_dialog");
    }

    /**
     * checkExecutable passes this value to PathUtils.existsSameName.
     */
    @Override
    public boolean nameIgnoreCase() {
        // Local names are compared without regard to case, as in the other local lists.
        return true;
    }

    @Override
    public void initFragmentMenu() {
        super.initFragmentMenu();

        // At the storage and application header level there is no parent to go back to and nothing
        // to create in. Below that level, new folder appears only when setResourceList found the
        // path writable.
        if (adapter instanceof SelectLocalTopResourceListAdapter) {
            setMenuItemVisible(R.id.action_back, false);
        } else {
            setMenuItemVisible(R.id.action_back, true);
        }

        if (adapter instanceof SelectLocalTopResourceListAdapter) {
            setMenuItemVisible(R.id.newfolder, false);
        } else {
            if (isWritable()) {
                setMenuItemVisible(R.id.newfolder, true);
            } else {
                setMenuItemVisible(R.id.newfolder, false);
            }
        }
    }

    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu fm, View v) {
        // New folder is reported as consumed whether it opens the name dialog or the SD card
        // explanation. Menu title clicks return what showSelectBackPathDialog returns, which is
        // false.
        boolean isConsumed = false;
        int code = v.getId();
        if (code == R.id.action_back) {
            backToUpperDirectory();
            isConsumed = true;
        } else if (code == R.id.action_reload) {
            updateList();
            isConsumed = true;
        } else if (code == R.id.newfolder) {
            if(isWriteToSdcard()) {
                showNewFolderNameInputDialog();
                isConsumed = true;
            } else {
                showSdcardDescriptionDialog();
            }
            isConsumed = true;
        } else if (code == R.id.menu_title) {
            isConsumed = showSelectBackPathDialog(fm, v);
        }
        return isConsumed;
    }

    /**
     * SDカードへの書き込み権限説明ダイアログを表示する。
     */
    public void showSdcardDescriptionDialog() {
        // This fragment is passed to the handler as its SDPermissionChecker.
        SdcardDescriptionDialogFragment f
                = SdcardDescriptionDialogFragment.newInstance();
        f.setDialogListener(new SelectSdcardDescriptionDialogHandler(this));
        showDialog(f, "sdcard_description_dialog");
    }

    /**
     * SDカードの書き込み許可を得る。
     */
    @Override
    public void requestSdcardAccessPermission() {
        // Choose a directory using the system's file picker.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        // The picked tree comes back to onActivityResult under REQUEST_TREE_URI.
        startActivityForResult(intent, REQUEST_TREE_URI);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only tree URI requests are handled. finishPermissionCheck runs both after a successful
        // result, through finally, and after a cancelled result.
        if (requestCode == REQUEST_TREE_URI) {
            if (resultCode == Activity.RESULT_OK) {
                try{
                    Uri uri = resultData.getData();

                    // For a valid tree on Android N or later, the picker jumps to the storage
                    // cached by StorageUtils in storage-root mode. The grant is persisted on every
                    // version that passes the check. An invalid tree shows an error dialog
                    // instead.
                    if(StorageUtils.checkTreeUri(uri)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            StorageUtils.LocalStorage storage = StorageUtils.getSelectedStorageCache();
                            SharedPreferences sp = getContext().getSharedPreferences("select_local", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = sp.edit();
                            edit.putBoolean("moveToApplicationFolderFlag", false);
                            edit.commit();
                            setPath(storage.path);
                            setTop(true);
                            localResetList();
                            getResourceList();
                        }
                        setPersistablePermission(uri);
                    } else {
                        SimpleDialogFragment f
                                = SimpleDialogFragment.newInstance(
                                R.string.error, R.string.invalid_sdcardtop);
                        f.setButtonOk();
                        showDialog(f, "sdtop_invalid_dialog");
                    }
                } finally {
                    StorageUtils.finishPermissionCheck();
                }
            } else {
                StorageUtils.finishPermissionCheck();
            }
        }
    }

    /**
     * Takes a persistable read and write grant so access survives restarts, and stores the URI so
     * that getTreeUri can find it later by path. Below KitKat nothing happens.
     */
    public void setPersistablePermission(Uri uri) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getActivity().getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            StorageUtils.setTreeUri(getContext(), uri);
        }
    }

    /**
     * True unless the device runs Lollipop or later, the current path is on removable storage, and
     * no tree URI is stored for it. An IllegalArgumentException from the removable check is logged
     * and leaves the result true.
     */
    private boolean isWriteToSdcard() {
        boolean ret = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try{
                if(Environment.isExternalStorageRemovable(new File(getPath()))) {
                    ret = StorageUtils.getTreeUri(getContext(), getPath()) != null;
                }
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    private boolean isAndroid5() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * 第一階層のアダプタを設定し、画面を更新する。
     */
    private void localTopResetList() {
        // Releases the old adapter and builds the top-level adapter, whose composeList fills the
        // header rows. Without a context the existing adapter is set again.
        Context context = this.getContext();
        if (context != null) {
            releaseAdapter();
            adapter = new SelectLocalTopResourceListAdapter(context);
            adapter.composeList();
        }
        setListAdapter(adapter);
    }

    /**
     * 一つ上のディレクリへ移動する
     */
    private void backToUpperDirectory() {
        // In storage-root mode, the path relative to its storage is tested first; if that relative
        // path counts as top, the top branch below is taken.
        String newPath = getPath();
        SharedPreferences sp = getContext().getSharedPreferences("select_local", Context.MODE_PRIVATE);
        if(!sp.getBoolean("moveToApplicationFolderFlag", true)) {
            String path = StorageUtils.excludeStoragePath(newPath);
            if(isTop(path)) {
                newPath = path;
            }
        }

        // At the top, the path becomes the literal "local_top_folder_name" marker. Menus and
        // footer are refreshed without listing files, since the top adapter supplies its own rows.
        if (isTop(newPath)) {
            localTopResetList();

            setPath("local_top_folder_name");

            setTop(true);
            initFragmentMenu();
            setFragmentMenuTitle();
            initFooterMenu();
        } else {
            // The trailing slash is removed before PathUtils.getResourcePath takes the parent
            // folder.
            if (newPath.endsWith("/")) {
                newPath = newPath.substring(0, newPath.length() - 1);
            }

            newPath = PathUtils.getResourcePath(newPath);
            setPath(newPath);
            setTop(isTop(newPath));
            getResourceList();
        }
    }

    /**
     * 「キャンセル」ボタンを初期化する。
     */
    @Override
    public void initCancelButton() {
        // Closes the dialog only. initFooterMenu replaces this listener on the same view each time
        // it runs.
        View cancel = findViewById(R.id.select_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * フッターバーを初期化する。
     */
    @Override
    public void initFooterMenu() {
        // Cancel refreshes the local list behind the dialog, if one is shown, before dismissing.
        View cancel = findViewById(R.id.select_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSaveSelectInfo = false;
                Activity activity = getActivity();
                ScrollActivity sActivity = (ScrollActivity)activity;
                AbstFragment contentFragment = (AbstFragment)sActivity.findFragmentById(R.id.second_content);
                if (contentFragment instanceof AbstManageFragment) {
                    AbstManageFragment fragment = (AbstManageFragment)contentFragment;
                    AbstFragment frag = (AbstFragment)fragment.findFragmentById(R.id.fragment_container);
                    if (frag instanceof LocalResourceListFragment) {
                        LocalResourceListFragment localListFragment = (LocalResourceListFragment)frag;
                        localListFragment.updateList();
                    }
                }
                dismiss();
            }
        });

        // Other mode values leave the layout's label unchanged.
        TextView select = (TextView)findViewById(R.id.select_folder);
        if(mode == MODE_COPY) {
            select.setText(R.string.copy);
        } else if(mode == MODE_MOVE) {
            select.setText(R.string.move);
        }
        // Selection is disabled at the top level and wherever checkExecutable fails. A click
        // listener is attached only in the enabled case.
        if (adapter instanceof SelectLocalTopResourceListAdapter) {
            select.setEnabled(false);
            select.setTextColor(getResources().getColor(R.color.button_text_shadow));
        } else {
            if (checkExecutable()) {
                select.setEnabled(true);
                select.setTextColor(getResources().getColor(R.color.holo_blue));
                // Refreshes the underlying local list and hands it srcPath, the current path and
                // mode. If the content pane holds no LocalResourceListFragment, the dialog just
                // closes.
                select.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isSaveSelectInfo = false;
                        Activity activity = getActivity();
                        ScrollActivity sActivity = (ScrollActivity)activity;
                        AbstFragment contentFragment = (AbstFragment)sActivity.findFragmentById(R.id.second_content);
                        if (contentFragment instanceof AbstManageFragment) {
                            AbstManageFragment fragment = (AbstManageFragment)contentFragment;
                            AbstFragment frag = (AbstFragment)fragment.findFragmentById(R.id.fragment_container);
                            if (frag instanceof LocalResourceListFragment) {
                                LocalResourceListFragment localListFragment = (LocalResourceListFragment)frag;
                                localListFragment.updateList();

                                localListFragment.onDestinationSelected(srcPath, getPath(), mode);
                            }
                        }
                        dismiss();
                    }
                });
            } else {
                select.setEnabled(false);
                select.setTextColor(getResources().getColor(R.color.button_text_shadow));
            }
        }
    }

    /**
     * コピー・移動が実行可能かを判定する。
     * 入力値が不正や同名が既に存在する場合は実行不可能にする。
     * @return 判定結果
     */
    public boolean checkExecutable() {
        // Requires a writable destination that differs, after canonicalization and normalization,
        // from the source path. It also needs a non-empty source name that is not already in the
        // adapter's listing, compared case-insensitively. For example, "report.txt" is blocked by
        // an existing "Report.TXT". Any exception yields false.
        boolean isExecutable = false;

        try {
            File src = new File(srcPath);
            File dest = new File(getPath());

            if (isWritable()) {
                if (srcPath != null) {
                    if (!PathUtils.getNormalizedPath(dest.getCanonicalPath())
                            .equals(PathUtils.getNormalizedPath(src.getCanonicalPath()))) {
                        String srcName = this.srcName;
                        if (srcName != null && !"".equals(srcName)) {
                            if (adapter != null) {
                                ArrayList<String> resourceNameList = adapter.getResourceNameList();
                                if (!PathUtils.existsSameName(srcName, resourceNameList,
                                        nameIgnoreCase())) {
                                    isExecutable = true;
                                }
                            }
                        }
                    }
                } else {
                    isExecutable = true;
                }
            }
        } catch (Exception e) {
            isExecutable = false;
        }

        return isExecutable;
    }

    private boolean isTop(String path) {
        boolean isTop;

        // "" and "/" are always top. With the flag true, which is the default, the application
        // folder also counts as top. With the flag false, a path counts as top when
        // excludeStoragePath leaves at most one character, such as "" or "/".
        if (path.equals("") || path.equals("/")) {
            isTop = true;
        } else {
            isTop = false;
        }
        SharedPreferences sp = getContext().getSharedPreferences("select_local", Context.MODE_PRIVATE);
        if(sp.getBoolean("moveToApplicationFolderFlag", true)) {
            if(path.equals(Environment.getExternalStorageDirectory().getPath() + "/.File Storage")) {
                isTop = true;
            }
        } else {
            if(StorageUtils.excludeStoragePath(path).length() <= 1) {
                isTop = true;
            }
        }

        return isTop;
    }

    /**
     * データ取得先ディレクトリに対する戻り先パス選択ダイアログを表示する。
     * @param fm 表示先フラグメント
     * @param v 動作を起動したView
     * @return 処理を消費したか
     */
    public boolean showSelectBackPathDialog(final FragmentMenu fm, final View v) {
        // Offers one entry per ancestor level. Choosing one steps up the matching number of levels
        // through backToUpperDirectory. It always returns false.
        synchronized (this) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getResources().getString(R.string.back_path));

            String path = getPath();
            StorageUtils.LocalStorage storage = StorageUtils.getStorage(path);
            String tmp = path;
            // Removes the domain prefix and, in storage-root mode, the storage prefix. This puts
            // tmp in the same form that isTop and backToUpperDirectory use.
            tmp = PathUtils.removeDomain(ProselfApp.getDomain(), tmp);
            SharedPreferences sp = getContext().getSharedPreferences("select_local", Context.MODE_PRIVATE);
            if(!sp.getBoolean("moveToApplicationFolderFlag", true)) {
                tmp = StorageUtils.excludeStoragePath(tmp);
            }

            // At the top no dialog opens, except when the trimmed path is exactly "/".
            if (isTop() && !tmp.equals("/")) {
                return false;
            }

            while(tmp.startsWith("/")) {
                tmp = tmp.substring(1, tmp.length());
            }

            String[] pathNodes = tmp.split("/");
            // Guarantees at least one element, so the lengths computed below stay valid.
            if(pathNodes.length == 0) {
                pathNodes = new String[]{""};
            }

            String privateTop = Environment.getExternalStorageDirectory().getPath();
            while(privateTop.startsWith("/")) {
                privateTop = privateTop.substring(1, privateTop.length());
            }
            String[] topPathNodes = privateTop.split("/");
            final String[] backList;
            int len;
            final String top = "(TOP)";
            final String localApplicationTopName = getResources().getString(R.string.resource_item_show_local_application_top);
            final String storageName = storage.name;

            if(sp.getBoolean("moveToApplicationFolderFlag", true)) {
                // delta is the number of segments in the external storage root minus one. Example:
                // root "/storage/emulated/0" gives delta 2. The path "/storage/emulated/0/.File
                // Storage/a/b" has 6 nodes, so len is 4 and the entries are "(TOP)", the
                // application top name, "a" and "b".
                int delta = topPathNodes.length - 1;
                len = pathNodes.length - delta;
                backList = new String[len];

                backList[0] = top;
                for (int i = 1; i < (pathNodes.length - delta); i++) {
                    if(i == 1) {
                        backList[i] = localApplicationTopName;
                    } else {
                        backList[i] = pathNodes[i + delta];
                    }
                }
            } else {
                // Storage-root mode lists "(TOP)", the storage name, then each remaining segment.
                // For example, a remainder of "a/b" gives four entries, and an empty remainder
                // gives only the first two.
                len = pathNodes.length + 2;
                if(pathNodes.length == 1 && pathNodes[0].equals("")) {
                    backList = new String[2];
                    backList[0] = top;
                    backList[1] = storageName;
                } else {
                    backList = new String[len];
                    backList[0] = top;
                    backList[1] = storageName;

                    for (int i = 0; i < pathNodes.length; i++) {
                        backList[i + 2] = pathNodes[i];
                    }
                }
            }

            builder.setItems(backList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("TEST", backList[which]);
                    // Choosing an index steps up (length − index − 1) levels. With four entries,
                    // "(TOP)" steps up three levels and the last entry steps up none. The static
                    // flag on LocalTopResourceListFragment is cleared just before the final step.
                    int count = backList.length - which - 1;
                    for(int i = 0; i < count; i++) {
                        if(i == (count-1)) {
                            LocalTopResourceListFragment.localDeepFlag = false;
                        }

                        backToUpperDirectory();
                    }
                }
            });
            builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        return false;
    }
}
