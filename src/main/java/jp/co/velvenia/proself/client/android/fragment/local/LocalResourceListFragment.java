/*
 * Shows one local directory as a list: the user can browse folders, open files, select and drag
 * rows, and run create, delete, copy, move, rename, upload and export actions on them. A listing
 * or detail request is sent out as a fragment event, and the names that come back fill the adapter
 * through getResourceList and setResourceList. File work is done with java.io.File, or through a
 * DocumentFile tree URI when the target is on a secondary external volume and the device runs API
 * 21 or later. Events from the activity carry dropped or sent resource names; repository names
 * turn into a download list for DragDownloadService on a background thread, and local names are
 * copied into the current folder. Progress broadcasts are listened for between onResume and
 * onPause, and changed paths are handed to the media scanner afterwards.
 */
package jp.co.velvenia.proself.client.android.fragment.local;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.activity.ViewfileActivity;
import jp.co.velvenia.proself.client.android.adapter.LocalResourceListAdapter;
import jp.co.velvenia.proself.client.android.adapter.base.AbstResourceListAdapter;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.adapter.row.MakeDirHeader;
import jp.co.velvenia.proself.client.android.adapter.row.ShowLocalTopHeader;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.data.LocalResource;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.ResourceNameInputDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.SdcardDescriptionDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.SimpleDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.NewFolderNameInputDialogHandler;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.OverwriteConfirmDialogHandler;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.SdcardDescriptionDialogHandler;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryManageFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.receiver.ProgressReceiver;
import jp.co.velvenia.proself.client.android.service.DragDownloadService;
import jp.co.velvenia.proself.client.android.service.TransferFile;
import jp.co.velvenia.proself.client.android.task.event.CopyTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.DeleteTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.MakeDirectoryTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.MoveTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.RenameTaskHandler;
import jp.co.velvenia.proself.client.android.util.ApplicationUtils;
import jp.co.velvenia.proself.client.android.util.FileUtils;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.SDCardUtils;
import jp.co.velvenia.proself.client.android.util.StorageUtils;
import jp.co.velvenia.proself.client.android.util.login.RepositoryLogin;
import jp.co.velvenia.proself.client.android.util.sort.SortUtils;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;
import jp.co.velvenia.proself.client.android.widget.layout.ScrollLayout;
import jp.co.velvenia.proself.synctool.webdav.FileManager;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.PropfindException;

import org.apache.commons.codec.DecoderException;

/**
 * ローカルリストフラグメント
 */
public class LocalResourceListFragment extends AbstResourceListFragment implements SdcardDescriptionDialogHandler.SDPermissionChecker{
    /**
     * Request code for both ways of asking for SD card access, a permission-check intent from
     * StorageUtils and the ACTION_OPEN_DOCUMENT_TREE picker; onActivityResult handles only results
     * that carry this code.
     */
    private static final int REQUEST_CODE_SDCARD_TOP = 0x160;
    /** 編集可能フラグ */
    public static boolean localWritableFlag = false;
    /**
     * Static, so every instance shares it; onCreateView overwrites it with that fragment's path,
     * so it holds the path of whichever instance last created its view.
     */
    public static String localPath = null;

    /**
     * ローカルリストのインスタンスを取得する
     * @param path リストで表示するパス
     * @return ローカルリストフラグメント
     */
    public static LocalResourceListFragment newInstance(String path) {
        // Delegates with top set to false.
        return newInstance(path, false);
    }

    /**
     * Path and top flag go into the argument bundle, which the framework keeps when it recreates
     * the fragment.
     */
    public static LocalResourceListFragment newInstance(String path, boolean top) {
        LocalResourceListFragment fragment = new LocalResourceListFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putBoolean("top", top);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Gives the list the local background drawable at alpha 77 of 255, about 30 percent opacity.
     * setBackgroundDrawable is used below API 16 because setBackground exists only from
     * JELLY_BEAN.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        View list = findViewById(android.R.id.list);

        Drawable bgDrawable = getResources().getDrawable(R.drawable.resource_backgroung_local);
        bgDrawable.setAlpha(77);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            list.setBackgroundDrawable(bgDrawable);
        } else {
            list.setBackground(bgDrawable);
        }
        // Publishes this fragment's path in the static localPath field once the view exists.
        localPath = getPath();
        return view;
    }

    /**
     * Reads this container's stored sort order from the application object. Only the
     * second_content container also saves its path as the second boot local path. onResume calls
     * this on every resume.
     */
    @Override
    public void initParams(Activity activity) {
        setSortOrder(((ProselfApp) getActivity().getApplication()).getUploadSortOrder(getParentContainerId()));
        if (getParentContainerId() == R.id.second_content) {
            AppPreferences.setSecondBootLocalPath(activity, getPath());
        }
    }

    @Override
    public AbstResourceListAdapter createAdapter() {
        // The adapter gets a reference back to this fragment.
        LocalResourceListAdapter adapter = new LocalResourceListAdapter(getContext());
        adapter.setFragment(this);
        return adapter;
    }

    /**
     * Order on resume: reload the rows, register for progress broadcasts (undone in onPause),
     * reapply the sort order and saved path, mark the static writable flag true, then reset the
     * menu bar colour to black.
     */
    @Override
    public void onResume() {
        super.onResume();
        // リスト 更新
        this.updateList();
        ProgressReceiver.addBroadcastListener(getContext(), this);
        initParams(getActivity());
        localWritableFlag = true;
        //Local Managerに対して処理した場合はメニューの色を戻す
        findViewById(R.id.menu).setBackgroundColor(Color.BLACK);
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause stops progress broadcasts from reaching a paused
        // fragment.
        ProgressReceiver.removeBroadcastListener(getContext(), this);
        super.onPause();
    }

    /**
     * The new order is stored per container in the application and read back, so the fragment's
     * order always matches the stored one before the adapter re-sorts. With no adapter yet, the
     * click is ignored.
     */
    @Override
    public void onSortItemClick(SortUtils.SortOrder order) {
        if(this.adapter != null) {
            ProselfApp app = (ProselfApp) getActivity().getApplication();
            app.setUploadSortOrder(getParentContainerId(), order);
            this.setSortOrder(app.getUploadSortOrder(getParentContainerId()));
            this.adapter.sort(order);
        }
    }

    /**
     * Before anything else, if the host is a ScrollActivity whose first_content holds a repository
     * list, that list is refreshed when it is in edit mode, then set to edit mode and toggled, so
     * both panes are not left selecting at once.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

            if (getActivity() instanceof ScrollActivity) {
                AbstFragment repositoryManageFragment = (AbstFragment) ((ScrollActivity) getActivity()).findFragmentById(R.id.first_content);
                if (repositoryManageFragment instanceof RepositoryManageFragment) {
                    AbstFragment repositoryResourceListFragment = (AbstFragment) repositoryManageFragment.findFragmentById(R.id.fragment_container);
                    if (repositoryResourceListFragment instanceof RepositoryResourceListFragment) {
                        RepositoryResourceListFragment repositoryResourceListFragment2 = (RepositoryResourceListFragment) repositoryResourceListFragment;
                        if(repositoryResourceListFragment2.isEditMode()){
                            repositoryResourceListFragment2.updateList();
                        }
                        repositoryResourceListFragment2.setEditMode(true);
                        repositoryResourceListFragment2.toggleEditMode();
                    }
                }
            }

        // Outside edit mode a content row either opens a folder or opens a file, and a header row
        // closes this fragment. In edit mode the tap only toggles the check mark.
        IRowItem item = (IRowItem) listAdapter.getItem(position);
        if (!isEditMode()) {
            if (item.isContent()) {
                IResource r = (IResource) item;
                if (r.isDirectory()) {
                    // Folders are not loaded here; the path goes out as a listing event.
                    this.startGetLocalResourceList(r.getPath());
                } else {

                    // The preference chooses between the in-app viewer and an external app. Rows
                    // with icon id 0 are never opened on either path.
                    if (AppPreferences.isOnLocalFileTapBrowse(getContext())) {
                        if (r.getIconId() == 0) {
                            return;
                        }
                        // The in-app viewer gets the repository index, user, password and proxy
                        // credentials with the file path, and its result returns under
                        // REQUEST_WITH_NO_LOCK.
                        Intent i = new Intent(getContext(), ViewfileActivity.class);
                        i.setAction("jp.co.velvenia.proself.client.android.action.NO_LOCK");
                        i.putExtra("index", getIndex());
                        i.putExtra("user", getUser());
                        i.putExtra("password", getPassword());
                        i.putExtra("proxy_user", getProxyUser());
                        i.putExtra("proxy_password", getProxyPassword());
                        i.putExtra("path", r.getPath());
                        startActivityForResult(i, REQUEST_WITH_NO_LOCK);

                    } else {
                        if (r.getIconId() == 0) {
                            return;
                        }
                        String filepathStr = r.getPath();
                        String mimeType = FileUtils.getMimeType(filepathStr);

                        if(filepathStr.startsWith("/")){
                            filepathStr = "file://" + filepathStr;
                        }
                        Intent i = new Intent(Intent.ACTION_VIEW);

                        // From API 24, handing a file URI to another app throws
                        // FileUriExposedException. So a content URI comes from FileProvider, using
                        // the authority app id plus ".fileprovider", and read and write access is
                        // granted to the receiving app.
                        if (Build.VERSION.SDK_INT >= 24) {
                            i.setDataAndType(FileProvider.getUriForFile(getContext(),
                                    ApplicationUtils.getAppId() + ".fileprovider",
                                    new File(Uri.parse(filepathStr).getPath())), mimeType);
                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } else {
                            i.setDataAndType(Uri.parse(filepathStr), mimeType);
                        }
                        // startActivity throws when no installed app handles the MIME type; that
                        // case only shows a toast.
                        try {
                            startActivity(i);
                        } catch (Exception e) {
                            Toast.makeText(getContext(), R.string.can_not_open_file,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                // A make-dir header tap closes this fragment. A show-top header tap also clears
                // LocalTopResourceListFragment.localDeepFlag before closing.
                if (item instanceof MakeDirHeader) {
                    finishFragment(true);
                } else if (item instanceof ShowLocalTopHeader) {
                    LocalTopResourceListFragment.localDeepFlag = false;
                    finishFragment(true);
                }
            }
        } else {
            // Only content rows with a positive icon id can be checked, and the menu is rebuilt so
            // it matches the new selection.
            if (item.isContent()) {
                IResource r = (IResource) item;
                if (r.getIconId() > 0) {
                    adapter.toggleItemChecked(position);
                    // フラグメントメニューを更新する
                    this.initFragmentMenu();
                }
            }
        }
    }

    /**
     * 再帰的にメディアDBに登録
     * @param dstPath str
     * @param dstName Str file
     */
    private boolean updateStorageRecurcive(String dstPath, String dstName){
        // Hands files under dstPath, with "/" and dstName appended when dstName is not empty, to
        // the media scanner. A plain file is scanned directly. For a directory, result starts
        // false, so an empty directory returns false; each file is scanned, subfolders recurse,
        // and the loop stops at the first false. Only files are scanned, not the folders
        // themselves. Example: "/sdcard/A" holding b.txt and sub/c.txt scans "/sdcard/A/b.txt" and
        // then "/sdcard/A/sub/c.txt".
        boolean result = true;

        if(!dstName.equals("")){
            dstPath += "/" + dstName;
        }
        File dstFile = new File(dstPath);
        //開始ファイルがディレクトリの時
        if(dstFile.isDirectory()){
            File [] filesInDirectory = dstFile.listFiles();
            String listDirName;
            String dstFileDirPath = dstFile.getAbsolutePath();
            result = false;
            for(File listFile : filesInDirectory){
                listDirName = listFile.getName();
                if(listFile.isDirectory() == true){
                    result = updateStorageRecurcive(dstPath,listDirName);
                } else {
                    result = this.updateStorage(new File(dstFileDirPath + "/" +listDirName).getAbsolutePath());
                }
                if(result == false){
                    break;
                }
            }
        } else {
            String path = dstFile.getAbsolutePath();
            result = this.updateStorage(path);
        }
        return result;
    }

    private boolean updateStorage(String dstPath){
        // scanFile runs asynchronously with no callback, so true here only means a scan was
        // requested.
        MediaScannerConnection.scanFile(getActivity(), new String[]{dstPath}, null, null);
        return true;
    }

    /**
     * Rescans every LocalResource row in the adapter. Header rows fail the instanceof test and are
     * skipped, and directories are walked recursively.
     */
    public void updateStorageList() {
        int len = listAdapter.getCount() + 1;
        for (int i = 0; i < len; i++) {
            if (listAdapter.getItem(i) instanceof LocalResource) {
                LocalResource r = (LocalResource) listAdapter.getItem(i);
                if (r.isDirectory()) {
                    updateStorageRecurcive(r.getPath(), "");
                } else {
                    this.updateStorage(r.getPath());
                }
            }
        }
    }

    /**
     * Fills pathList with the paths of every listed LocalResource, walking into directories
     * through moveScanStorageRecurcive.
     */
    private void moveScanList(ArrayList<String> pathList) {
        int len = listAdapter.getCount() + 1;
        for (int i = 0; i < len; i++) {
            if (listAdapter.getItem(i) instanceof LocalResource) {
                LocalResource r = (LocalResource) listAdapter.getItem(i);
                if (r.isDirectory()) {
                    moveScanStorageRecurcive(r.getPath(), "", pathList);
                } else {
                    pathList.add(r.getPath());
                }
            }
        }
    }

    /**
     * 再帰的にパスをリストに追加
     * @param dstPath str
     * @param dstName Str file
     */
    private boolean moveScanStorageRecurcive(String dstPath, String dstName, ArrayList<String> pathList){

        // Builds the path the same way as updateStorageRecurcive but collects paths instead of
        // scanning them. Inside a directory, files are added as they are met and each subfolder
        // adds its own contents first. The directory's own path is added only when the loop ends
        // with result true, so an empty directory, which leaves result false, is not added.
        // Example: A holding f gives ["A/f", "A"].
        if(!dstName.equals("")){
            dstPath += "/" + dstName;
        }
        File dstFile = new File(dstPath);
        boolean result = true;

        //開始ファイルがディレクトリの時
        if(dstFile.isDirectory()){
            File [] filesInDirectory = dstFile.listFiles();
            String listDirName;
            String dstFileDirPath = dstFile.getAbsolutePath();
            result = false;
            for(File listFile : filesInDirectory){
                listDirName = listFile.getName();
                if(listFile.isDirectory()){
                    result = moveScanStorageRecurcive(dstPath,listDirName,pathList);
                } else {
                    pathList.add(new File(dstFileDirPath + "/" + listDirName).getAbsolutePath());
                    result = true;
                }
                if(!result){
                    break;
                }
            }
            if(result){
                String path = dstPath;
                pathList.add(path);
            }
        } else {
            String path = dstFile.getAbsolutePath();
            pathList.add(path);
        }
        return result;
    }

    /**
     * Hands a just-deleted path to the media scanner so the media store can update its entry for
     * it.
     */
    private void deleteScan(File file) {
        String fileName = file.getPath();
        MediaScannerConnection.scanFile(getActivity(), new String[] {fileName}, null, null);
    }

    /**
     * Depth first: each file is deleted and scanned, each subfolder recurses, and then the
     * now-empty directory is deleted and scanned. A plain file has null listFiles, so it is
     * deleted and scanned at once. Null input does nothing, and delete results are not checked.
     */
    public void deleteScanRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null) {
            File[] filesInDirectory = fileOrDirectory.listFiles();
            if (filesInDirectory != null) {
                for( int i = 0; i < filesInDirectory.length; i++ ) {
                    if (filesInDirectory[i].isDirectory()) {
                        deleteScanRecursive(filesInDirectory[i]); // 再帰的に呼び出す
                    } else {
                        filesInDirectory[i].delete(); // ファイルなら削除
                        deleteScan(filesInDirectory[i]);
                    }
                }
            }

            fileOrDirectory.delete(); // ディレクトリを空にしたので削除
            deleteScan(fileOrDirectory);
        }
    }

    /**
     * 新規フォルダ名入力ダイアログを表示する
     */
    @Override
    public void showNewFolderNameInputDialog() {
        // The dialog starts with an empty name, and its handler is built with this fragment.
        ResourceNameInputDialogFragment dialog = ResourceNameInputDialogFragment.newCreateFolderInstance("");
        dialog.setDialogListener(new NewFolderNameInputDialogHandler(this));
        showDialog(dialog, "new_folder_name_input_dialog");
    }

    /**
     * フォルダ作成
     * @param name 新規フォルダ名
     */
    @Override
    public void makeDirectory(String name) {
        // On API 21 or later, when writing is allowed and the current folder is on a secondary
        // external volume, the folder is created through the DocumentFile for the current path
        // under the stored tree URI. Otherwise a plain mkdir is used. The outcome goes straight to
        // the handler, with null standing for the task.
        Uri treeUri = StorageUtils.getTreeUri(getContext(), getPath());
        MakeDirectoryTaskHandler handler = new MakeDirectoryTaskHandler(this);
        boolean success = false;
        File newDir = new File(PathUtils.removeLastSlash(getPath()) + "/" + name + "/");
        if (isAndroid5() && isWriteToSdcard() && isSdcardDirectory(new File(getPath()), getContext())) {
            success =  makeDirSdcard(getDocumentFile(new File(getPath()), treeUri, getContext()), name);
        } else {
            success =  makeDir(newDir);
        }
        handler.onTaskExecuted(null, success);
    }

    /**
     * True when the path lies under one of the secondary volume roots found by getExtSdCardPaths;
     * the primary external storage is not in that list.
     */
    protected boolean isSdcardDirectory(File path, Context context) {
        String sdCardPath = getExtSdCardFolder(path, context);
        if (sdCardPath == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns false when a child with that name already exists. Otherwise it asks DocumentFile to
     * create the directory and reports true.
     */
    protected boolean makeDirSdcard(DocumentFile dir, String name) {
        boolean success = false;
        DocumentFile m_newDir = dir.findFile(name);
        if (m_newDir == null) {
            dir.createDirectory(name);
            success = true;
        }

        return success;
    }


    /**
     * Maps a java.io.File onto a DocumentFile in a granted tree. It takes the path relative to the
     * volume root and walks it one segment at a time with findFile, starting from the tree's root
     * document. Example: root "/storage/sd" and file "/storage/sd/Music/a.mp3" give "Music/a.mp3",
     * then findFile("Music") and findFile("a.mp3"). It returns null when the file is on no
     * secondary volume, the canonical path fails, or the tree is null.
     */
    public static DocumentFile getDocumentFile(File file, Uri tree, Context context) {
        String basePath = getExtSdCardFolder(file, context);
        if (basePath == null) {
            return null;
        }

        String relativePath = "";
        try {
            String fullPath = file.getCanonicalPath();
            if (fullPath.equals(basePath)) {
                relativePath = "";
            } else {
                // The extra 1 skips the slash after the volume root. A file equal to the root
                // gives an empty relative path, and the tree root itself is returned.
                relativePath = fullPath.substring(basePath.length() + 1);
            }

        } catch (IOException e) {
            return null;
        }

        // start with root of SD card and then parse through document tree.
        if (tree == null) {
            return null;
        }

        DocumentFile document = DocumentFile.fromTreeUri(context, tree);
        // The regex "\\/" matches a literal slash, so this splits the path into its segments.
        String[] parts = relativePath.split("\\/");
        if (!relativePath.equals("")) {
            for (int i = 0; i < parts.length; i++) {
                DocumentFile nextDocument = document.findFile(parts[i]);

                document = nextDocument;
            }
        }

        return document;
    }

    /**
     * getExternalFilesDirs returns one app folder per mounted volume. Null entries (unavailable
     * volumes) and the primary one, equal to getExternalFilesDir, are skipped. Cutting at
     * "/Android/data" leaves the volume root: "/storage/sd/Android/data/<package>/files/external"
     * becomes "/storage/sd". The call needs API 19.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String[] getExtSdCardPaths(Context context) {
        List<String> paths = new ArrayList<>();
        for (File file : context.getExternalFilesDirs("external")) {
            if (file != null && !file.equals(context.getExternalFilesDir("external"))) {
                int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (index >= 0) {
                    String path = file.getAbsolutePath().substring(0, index);
                    try {
                        // The root is made canonical so it matches the canonical file paths
                        // compared in getExtSdCardFolder; if that fails, the raw path is kept.
                        path = new File(path).getCanonicalPath();
                    }
                    catch (IOException e) {
                        // Keep non-canonical path.
                    }
                    paths.add(path);
                }
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * Returns the first secondary volume root that the file's canonical path starts with. It
     * returns null when none matches or when resolving the canonical path throws IOException.
     */
    public static String getExtSdCardFolder(File file, Context context) {
        String[] extSdPaths = getExtSdCardPaths(context);
        try {
            for (int i = 0; i < extSdPaths.length; i++) {
                if (file.getCanonicalPath().startsWith(extSdPaths[i])) {
                    return extSdPaths[i];
                }
            }
        }
        catch (IOException e) {
            return null;
        }
        return null;
    }

    /**
     * mkdir creates only the last segment, so a missing parent gives false. An existing target or
     * a swallowed exception also gives false.
     */
    protected boolean makeDir(File newDir) {
        boolean result = false;
        try {
            if (!newDir.exists()) {
                result = newDir.mkdir();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Resets a repository pane's edit mode the same way onListItemClick does. When checkDroppable
     * allows it, the long-pressed row starts a drag: select mode on, the row marked and checked,
     * the selection captured, and the row's on-screen box plus a view for each selected row sent
     * to the activity as a long-tap event. Rows with icon id 0 return false at once. Any other
     * unhandled case falls through to the superclass.
     */
    @Override
    public boolean onListItemLongClick(ListView l, View v, int position, long id) {
        boolean result = true;
        if (getActivity() instanceof ScrollActivity) {
            AbstFragment repositoryManageFragment = (AbstFragment) ((ScrollActivity) getActivity()).findFragmentById(R.id.first_content);
            if (repositoryManageFragment instanceof RepositoryManageFragment) {
                AbstFragment repositoryResourceListFragment = (AbstFragment) repositoryManageFragment.findFragmentById(R.id.fragment_container);
                if (repositoryResourceListFragment instanceof RepositoryResourceListFragment) {
                    RepositoryResourceListFragment repositoryResourceListFragment2 = (RepositoryResourceListFragment) repositoryResourceListFragment;
                    if(repositoryResourceListFragment2.isEditMode()){
                        repositoryResourceListFragment2.updateList();
                    }
                    repositoryResourceListFragment2.setEditMode(true);
                    repositoryResourceListFragment2.toggleEditMode();
                }
            }
        }
        if (checkDroppable()) {
            setSelectMode(true);
            adapter.setSelectMode(true);
            IRowItem item = (IRowItem)listAdapter.getItem(position);
            if (item instanceof IResource) {
                IResource resource = (IResource)item;
                if (resource.getIconId() == 0) {
                    return false;
                }
            }
            item.setSelected(true);
            item.setPosition(position);
            if (!item.isChecked()) {
                adapter.toggleItemChecked(position);
            }
            initFragmentMenu();
            // The selection captured here is the one onItemDropped later turns into resource
            // names.
            selectedItemList = adapter.getSelectedItemList();
            if (item.isContent()) {
                int width = v.getWidth();
                int height = v.getHeight();
                int[] locations = new int[2];
                v.getLocationOnScreen(locations);
                int statusBarHeight = (int) getContext().getResources().getDimension(R.dimen.status_bar_height);
                int left = locations[0];
                // Subtracts the status bar height so the y value starts below the status bar
                // rather than at the screen edge.
                int top = locations[1] - statusBarHeight;
                v.clearFocus();
                l.clearFocus();

                Intent extra = new Intent();
                extra.putExtra("left", left);
                extra.putExtra("top", top);
                extra.putExtra("width", width);
                extra.putExtra("height", height);

                // The event type tells the activity which pane, first or second container, started
                // the drag.
                int eventType = getParentContainerId() == R.id.first_content ? FragmentEvent.FIRST_ITEM_LONG_TAPPED
                        : FragmentEvent.SECOND_ITEM_LONG_TAPPED;
                FragmentEvent event = new FragmentEvent(this, eventType, extra);

                // Each selected row gets a fresh view built with a null convertView, so the drag
                // views are separate from the list's recycled ones.
                ArrayList<View> viewList = new ArrayList<>();
                int size = selectedItemList.size();
                for (int i = 0; i < size; i++) {
                    item = selectedItemList.get(i);
                    viewList.add(adapter.getView(item.getPosition(), null, l));
                }

                // Select mode ends before the activity is notified, so later taps act on the list
                // normally.
                setSelectMode(false);
                adapter.setSelectMode(false);
                event.setExtra(viewList);
                notifyActivity(event);
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result ? result : super.onListItemLongClick(l, v, position, id);
    }

    /**
     * 親ディレクトリに移動する
     */
    public void moveParentDir() {
        startGetLocalResourceList(PathUtils.getResourcePath(getPath()));
    }

    /**
     * ローカルリストを取得する
     * @param path リストを取得するパス
     */
    public void startGetLocalResourceList(String path) {
        // Sends GET_LOCAL_RESOURCE_LIST with the path under "path" instead of reading the folder
        // here.
        this.sendStrFragmentEvent(FragmentEvent.GET_LOCAL_RESOURCE_LIST, "path", path);
    }

    /**
     * トップ階層のローカルリストを取得する
     */
    public void startGetLocalTopList() {
        this.sendFragmentEvent(FragmentEvent.GET_LOCAL_TOP_LIST);
    }

    /**
     * Reads entry names for the normalized path, drops "." and "..", and wraps each in a
     * LocalResource. The top flag is set before setResourceList because that method copies isTop
     * into the adapter; an empty path or "/" counts as top. The title and menu are refreshed last.
     */
    @Override
    public void getResourceList() {
        ArrayList<IResource> list = new ArrayList<>();
        String path = PathUtils.getNormalizedPath(getPath());
        String[] nameList = SDCardUtils.getLocalResourceList(path);
        for (int i = 0; i < nameList.length; i++) {
            if (!".".equals(nameList[i]) && !"..".equals(nameList[i])) {
                list.add(new LocalResource(nameList[i]));
            }
        }
        if (path.equals("") || path.equals("/")) {
            setTop(true);
        } else {
            setTop(false);
        }
        this.setResourceList(list);
        this.setFragmentMenuTitle();
        this.initFragmentMenu();
    }

    /**
     * Writability is checked again on every refresh and drives the make-dir header and the drawer
     * menu. The given list is stored only when an adapter exists; the drawer update runs either
     * way.
     */
    @Override
    public void setResourceList(ArrayList<IResource> resourceList) {
        if(adapter != null) {
            this.setWritable(StorageUtils.canWrite(this.getPath()));
            adapter.setMakeDirEnabled(this.isWritable());
            adapter.setTop(this.isTop());
            adapter.setEditMode(isEditMode());
            adapter.setSelectMode(isSelectMode());
            adapter.setResourceList(resourceList, getSortOrder());
            this.resourceList = resourceList;
        }

        if (drawerMenu != null) {
            drawerMenu.setWritable(this.isWritable());
        }
    }

    /**
     * Sends only the names of the selected rows, with the current folder under "path"; copyData on
     * the receiving side rebuilds each source as path plus "/" plus name. The container decides
     * between the first and second event type.
     */
    public void startUpload(ArrayList<IRowItem> selectedItemList) {
        ProselfApp app = (ProselfApp) getActivity().getApplication();
        Intent extra = new Intent();
        extra.putExtra("path", getPath());
        String[] resourceNames = new String[selectedItemList.size()];
        for (int j = 0; j < resourceNames.length; j++) {
            resourceNames[j] = ((IResource) selectedItemList.get(j)).getName();
        }
        extra.putExtra("resource_names", resourceNames);
        int eventType = getParentContainerId() == R.id.first_content ? FragmentEvent.FIRST_LOCAL_RESOURCE_NAMES_SENT
                : FragmentEvent.SECOND_LOCAL_RESOURCE_NAMES_SENT;
        notifyActivity(new FragmentEvent(this, eventType, extra));
    }

    /**
     * Each item is deleted through the tree URI or through the content provider; which route is
     * chosen depends on the current folder, not on the item's own path. The first failure throws
     * into the catch, so later items are not tried, items already removed stay removed, and the
     * handler gets false.
     */
    @Override
    public void delete(ArrayList<IRowItem> selectedItemList) {

        DeleteTaskHandler handler = new DeleteTaskHandler(this);
        try {
            for (IRowItem item:selectedItemList) {
                IResource r = (IResource) item;
                boolean success = false;
                Uri treeUri = StorageUtils.getTreeUri(getContext(), getPath());
                File dstFile = new File(r.getPath());
                if (isAndroid5() && isWriteToSdcard() && isSdcardDirectory(new File(getPath()), getContext())) {
                    success = FileUtils.deleteRecursiveForSdcard(getDocumentFile(dstFile, treeUri, getContext()));
                } else {
                    success = FileUtils.deleteRecursiveByContentProvider(dstFile, getContext());
                }
                if (!success) {
                    throw new Exception();
                }
            }
            handler.onTaskExecuted(null, true);
        } catch (Exception e) {
            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            handler.onTaskExecuted(null, false);
        }
    }

    /**
     * An empty selection does nothing. Detail, copy, move, rename and export act only on the first
     * selected item, while delete and upload get the whole list. Move, rename, delete and new
     * folder run only when isWriteToSdcard allows it; otherwise the SD card permission flow starts
     * instead.
     */
    @Override
    public void onDrawerMenuItemClick(ArrayList<IRowItem> selectedItemList, DrawerMenuType menuType) {
        if (selectedItemList.size() == 0) {
            return;
        }
        IResource resource = (IResource) selectedItemList.get(0);
        switch (menuType) {
            case DETAIL:
                this.startDetail(resource);
                break;
            case COPY:
                this.startCopyDestinationSelect(resource);
                break;
            case MOVE:
                if (isWriteToSdcard()) {
                    this.startMoveDestinationSelect(resource);
                } else {
                    showSdcardDescriptionDialog();
                }
                break;
            case RENAME:
                if (isWriteToSdcard()) {
                    this.showNewResourceNameInputDialog(resource);
                } else {
                    showSdcardDescriptionDialog();
                }
                break;
            case DELETE:
                if (isWriteToSdcard()) {
                    this.showDeleteConfirmDialog(selectedItemList);
                } else {
                    showSdcardDescriptionDialog();
                }
                break;
            case UPLOAD:
                startUpload(selectedItemList);
                break;
            case CREATE_NEW_FOLDER:
                if (isWriteToSdcard()) {
                    this.showNewFolderNameInputDialog();
                } else {
                    showSdcardDescriptionDialog();
                }
                break;
            case SETTINGS:
                this.startAppConfigActivity();
                break;
            // Resets the repository pane's edit mode first, then toggles this list's own edit
            // mode.
            case SELECT:
                if (getActivity() instanceof ScrollActivity) {
                    AbstFragment repositoryManageFragment = (AbstFragment) ((ScrollActivity) getActivity()).findFragmentById(R.id.first_content);
                    if (repositoryManageFragment instanceof RepositoryManageFragment) {
                        AbstFragment repositoryResourceListFragment = (AbstFragment) repositoryManageFragment.findFragmentById(R.id.fragment_container);
                        if (repositoryResourceListFragment instanceof RepositoryResourceListFragment) {
                            RepositoryResourceListFragment repositoryResourceListFragment2 = (RepositoryResourceListFragment) repositoryResourceListFragment;
                            if(repositoryResourceListFragment2.isEditMode()){
                                repositoryResourceListFragment2.updateList();
                            }
                            repositoryResourceListFragment2.setEditMode(true);
                            repositoryResourceListFragment2.toggleEditMode();
                        }
                    }
                }
                this.toggleEditMode();
                break;
            case EXPORT:
                export(resource.getPath());
                break;
            default:
                break;
        }
    }


    /**
     * When StorageUtils has a permission-check intent for this storage, it is launched right away.
     * Otherwise an explanation dialog appears, and its handler is built with this fragment, which
     * implements requestSdcardAccessPermission.
     */
    public void showSdcardDescriptionDialog() {
        StorageUtils.LocalStorage storage = StorageUtils.getStorage(getPath());
        Intent intent = StorageUtils.getPermissionCheckIntent(storage);
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE_SDCARD_TOP);
        } else {
            SdcardDescriptionDialogFragment dialog = SdcardDescriptionDialogFragment.newInstance();
            dialog.setDialogListener(new SdcardDescriptionDialogHandler(this));
            showDialog(dialog, "sdcard_description_dialog");
        }
    }

    @Override
    public void requestSdcardAccessPermission() {
        // ACTION_OPEN_DOCUMENT_TREE lets the user pick a directory tree; the chosen URI arrives in
        // onActivityResult under the same request code.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, REQUEST_CODE_SDCARD_TOP);
    }

    /**
     * A valid tree URI gets persistable permission and is stored. An invalid one shows an error
     * dialog. StorageUtils.finishPermissionCheck runs on every outcome, in the finally block after
     * an OK result and in the else branch after a cancel, so the pending check always ends.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_SDCARD_TOP){
            if (resultCode == Activity.RESULT_OK) {
                try{
                    Uri treeUri = data.getData();

                    if (StorageUtils.checkTreeUri(treeUri)) {
                        setPersistablePermission(treeUri);
                    } else {
                        SimpleDialogFragment simpleDialog = SimpleDialogFragment.newInstance(R.string.error, R.string.invalid_sdcardtop);
                        simpleDialog.setButtonOk();
                        showDialog(simpleDialog, "sdtop_invalid_dialog");
                    }
                }finally{
                    StorageUtils.finishPermissionCheck();
                }
            } else {
                StorageUtils.finishPermissionCheck();
            }
        }
    }

    /**
     * Taking a persistable permission keeps read and write access to the tree after the app
     * restarts; the URI is then stored through StorageUtils. Below API 19 nothing happens.
     */
    public void setPersistablePermission(Uri treeUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getActivity().getContentResolver().takePersistableUriPermission(treeUri ,Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                StorageUtils.setTreeUri(getContext(), treeUri);
        }
    }

    /**
     * Writing counts as allowed unless the device runs API 21 or later, the current path is on
     * removable storage, and no tree URI is stored for it. An IllegalArgumentException from
     * isExternalStorageRemovable, thrown when the path is on no known volume, is logged and the
     * path counts as writable.
     */
    private boolean isWriteToSdcard() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                if (Environment.isExternalStorageRemovable(new File(getPath())) && StorageUtils.getTreeUri(getContext(), getPath()) == null) {
                    result = false;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same check for a given path, used for copy and move destinations rather than the current
     * folder.
     */
    private boolean isWriteToSdcard(String path) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                if (Environment.isExternalStorageRemovable(new File(path)) && StorageUtils.getTreeUri(getContext(), path) == null) {
                    result = false;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * API 21 is Android 5.0, the first level where these DocumentFile tree routes are used.
     */
    private boolean isAndroid5() {
        return (Build.VERSION.SDK_INT >= 21);
    }

    /**
     * Details are requested through an event carrying the resource path.
     */
    private void startDetail(IResource resource) {
        this.sendStrFragmentEvent(FragmentEvent.GET_LOCAL_RESOURCE_DETAIL, "path", resource.getPath());
    }

    /**
     * Back press in order: close an open drawer, else leave select mode and redraw, else go up a
     * folder, and at top close this fragment.
     */
    @Override
    public void onBackPressed() {
        if (isOpenDrawer()) {
            closeDrawer();
        } else if (isSelectMode()) {
            setSelectMode(false);
            initFragmentMenu();
            setResourceList(resourceList);
        } else if (!isTop()) {
            this.moveParentDir();
        } else {
            finishFragment(true);
        }
    }


    /**
     * The separator items move the ScrollLayout page according to the last page shown. The title
     * item opens the back-path dialog, which always returns false, so the superclass also receives
     * title clicks. Any unmatched id goes to the superclass too.
     */
    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu menu, View menuItem) {
        boolean result = true;
        int id = menuItem.getId();
        if (id == R.id.action_reload) {
            this.updateList();
        } else if (id == R.id.action_go_parent) {
            moveParentDir();
        } else if (id == R.id.action_up_separator) {
            if (getActivity() instanceof ScrollActivity) {
                ScrollActivity activity = (ScrollActivity) getActivity();
                if (activity.getLastPage() == ScrollLayout.PAGE_SERVER_LOCAL) {
                    activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_LOCAL);
                }
            }
        } else if (id == R.id.action_down_separator) {
            if (getActivity() instanceof ScrollActivity) {
                ScrollActivity activity = (ScrollActivity) getActivity();
                if (activity.getLastPage() == ScrollLayout.PAGE_SERVER_LOCAL) {
                    activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER);
                } else if (activity.getLastPage() == ScrollLayout.PAGE_LOCAL) {
                    activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER_LOCAL);
                }
            }
        } else if (id == R.id.menu_title) {
            result = showSelectBackPathDialog(menu, menuItem);
        } else {
            result = false;
        }
        return result ? result : super.onFragmentMenuItemSelected(menu, menuItem);
    }

    /**
     * At a storage root (for example "/storage/emulated/0" under the same storage path) the title
     * is the storage name. Otherwise it is the display name, or the last path segment when that is
     * empty. Example: "/storage/emulated/0/.File Storage/x" with storage path
     * "/storage/emulated/0" leaves "/.File Storage/x".
     */
    @Override
    public void setFragmentMenuTitle() {
        String name = null;
        String path = getPath();// eq. /sdcard/sdb1/.File Storage/resource
        String title = getDisplayName();
        StorageUtils.LocalStorage storage = StorageUtils.getStorage(path);
        // Assumes the path starts with the storage path that StorageUtils returned for it.
        String internalPath = path.substring(storage.path.length());// eq. /.File Storage/resource
        String storageTitle = storage.name;// eq. Internal Storage
        if (internalPath == null || internalPath.length() == 0 || internalPath.equals("/")) {
            title = storageTitle;
        }
        if (path != null && !"".equals(path) && (title == null || title.length() == 0)) {
            name = "";
            String[] parts = path.split("/");
            if (parts.length > 0) {
                name = parts[parts.length - 1];
            }
        } else {
            name = title;
        }
        SharedPreferences sp = getContext().getSharedPreferences("local", Context.MODE_PRIVATE);
        // The flag defaults to true. While it holds, the app folder gets the localized title,
        // which can be read only while the fragment is attached; otherwise the title becomes
        // empty.
        if (sp.getBoolean("moveToApplicationFolderFlag", true)) {
            String localFileStorageTitle = "";
            if(isAdded()) {
                localFileStorageTitle = getResources().getString(R.string.resource_item_show_local_application_top);
            }
            String applicationFolderPath = Environment.getExternalStorageDirectory().getPath() + "/.File Storage";
            // The app folder matches with or without a leading slash and with or without a
            // trailing slash.
            if (path.equals(applicationFolderPath)
                    || path.equals(applicationFolderPath + "/")
                    || path.equals(applicationFolderPath.substring(1, applicationFolderPath.length()))
                    || path.equals(applicationFolderPath.substring(1, applicationFolderPath.length()) + "/")) {
                name = localFileStorageTitle;
            }
        }
        setFragmentMenuTitle(name);
    }

    /**
     * The go-parent item is labelled but hidden; its enabled state still follows isTop.
     */
    @Override
    public void initFragmentMenu() {
        super.initFragmentMenu();
        setMenuItemText(R.id.action_go_parent, R.string.go_parent);
        setMenuItemVisible(R.id.action_go_parent, false);
        if (isTop()) {
            setMenuItemEnabled(R.id.action_go_parent, false);
        } else {
            setMenuItemEnabled(R.id.action_go_parent, true);
        }
    }

    /**
     * Drop events become local names, repository names become downloads, and local names become
     * copies into this folder. Other events go to the superclass and return false.
     */
    @Override
    public boolean onFragmentEvent(FragmentEvent event) {
        boolean result = true;
        switch (event.getEventType()) {
            case FragmentEvent.FIRST_ITEM_DROPPED:
            case FragmentEvent.SECOND_ITEM_DROPPED:
                onItemDropped(event);
                break;
            case FragmentEvent.FIRST_REPOSITORY_RESOURCE_NAMES_SENT:
            case FragmentEvent.SECOND_REPOSITORY_RESOURCE_NAMES_SENT:
                downloadData(event.getEventData());
                break;
            case FragmentEvent.FIRST_LOCAL_RESOURCE_NAMES_SENT:
            case FragmentEvent.SECOND_LOCAL_RESOURCE_NAMES_SENT:
                copyData(event.getEventData());
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            super.onFragmentEvent(event);
        }
        return result;
    }

    /**
     * Uses the selection captured at the long press and the current folder to send a local-names
     * event to the activity. It then redraws the current rows and the menu.
     */
    protected void onItemDropped(FragmentEvent event) {
        Intent extra = new Intent();
        extra.putExtra("path", getPath());
        String[] resourceNames = new String[selectedItemList.size()];
        for (int j = 0; j < resourceNames.length; j++) {
            resourceNames[j] = ((IResource) selectedItemList.get(j)).getName();
        }
        extra.putExtra("resource_names", resourceNames);
        int eventType = getParentContainerId() == R.id.first_content ? FragmentEvent.FIRST_LOCAL_RESOURCE_NAMES_SENT
                : FragmentEvent.SECOND_LOCAL_RESOURCE_NAMES_SENT;
        notifyActivity(new FragmentEvent(this, eventType, extra));
        setResourceList(resourceList);
        this.initFragmentMenu();
    }

    /**
     * Each name is copied from the sender's folder into this folder with the java.io route;
     * per-item results are ignored, and no handler is told.
     */
    private void copyData(final Intent data) {
        String srcPath = data.getStringExtra("path");
        String dstPath = getPath();
        String[] resourceNames = data.getStringArrayExtra("resource_names");
        for (int i = 0; i < resourceNames.length; i++) {
            copyRecurcive(srcPath, dstPath, resourceNames[i]);
        }
    }

    /**
     * 再帰コピー
     * @param srcParent srcPath
     * @param dstParent dstPath
     * @param name file
     */
    private boolean copyRecursiveSdcard(String srcParent, String dstParent, String name, Uri treeUri){
        // Copies srcParent/name into dstParent through the tree URI. A folder is created only when
        // dstParent has no child of that name; otherwise result stays false and nothing inside is
        // copied. Files are created with their MIME type and filled by copyFileSdcard, subfolders
        // recurse, and the first failure stops the loop. Example: ("/a", "/storage/sd/B", "Dir")
        // makes B/Dir, copies Dir/x into it, and recurses with ("/a/Dir", "/storage/sd/B/Dir",
        // "S") for subfolder S.
        String m_srcPath = srcParent + "/" + name;
        String m_dstPath = dstParent + "/" + name;
        boolean result = false;
        File srcFile = new File(m_srcPath);
        // The destination DocumentFile is found again on every call by walking the tree from its
        // root.
        DocumentFile dstdocumentFile = getDocumentFile(new File(dstParent), treeUri, getContext());
        if(srcFile.isDirectory() == true) {
            File[] filesInDirectory = srcFile.listFiles();
            DocumentFile newDir = dstdocumentFile.findFile(srcFile.getName());
            if(newDir == null) {
                dstdocumentFile = dstdocumentFile.createDirectory(srcFile.getName());
                result = true;
            }

            if(result == true) {
                for (File listFile : filesInDirectory) {
                    String listDirName = listFile.getName();
                    if (listFile.isDirectory()) {
                        result = this.copyRecursiveSdcard(m_srcPath, m_dstPath, listDirName, treeUri);
                    } else {
                        File srcPathFile = new File(srcFile.getAbsolutePath() + "/" + listDirName);
                        DocumentFile newFile = dstdocumentFile.createFile(FileUtils.getMimeType(srcPathFile.getAbsolutePath()), listDirName);
                        result = copyFileSdcard(srcPathFile, newFile);
                    }
                    if (result == false) {
                        break;
                    }
                }
            }

        } else {
            String path = srcFile.getAbsolutePath();

            DocumentFile newFile = dstdocumentFile.createFile(FileUtils.getMimeType(path), srcFile.getName());

            result = copyFileSdcard(srcFile, newFile);
        }

        return result;
    }

    /**
     * 再帰コピー
     * @param srcParent src
     * @param dstParent dst
     * @param name file
     */
    private boolean copyRecurcive(String srcParent, String dstParent, String name){
        // The same recursive copy done with java.io. The destination folder is made with mkdirs
        // only when it is absent, so an existing folder leaves result false and its contents are
        // skipped. Files are written by copyFile, which replaces any existing file of the same
        // name. Example: ("/a", "/b", "D") creates "/b/D" and copies "/a/D/f" to "/b/D/f".
        String m_srcPath = srcParent + "/" + name;
        String m_dstPath = dstParent + "/" + name;
        boolean result = false;
        File srcfile = new File(m_srcPath);
        File dstfile = new File(m_dstPath);

        if(srcfile.isDirectory() == true){
            File[] filesInDirectory = srcfile.listFiles();

            if(!dstfile.exists()){
                result = dstfile.mkdirs();
            }
            if(result == true){
                for(File listFile : filesInDirectory){
                    String listDirName;
                    listDirName = listFile.getName();
                    if(listFile.isDirectory() == true){
                        result = this.copyRecurcive(m_srcPath,m_dstPath,listDirName);
                    } else {
                        File srcPathFile = new File(srcfile.getAbsolutePath() + "/" + listDirName);
                        File dstPathFile = new File(dstfile.getAbsolutePath() + "/" + listDirName);
                        result = copyFile(srcPathFile, dstPathFile);
                    }
                    if(result == false){
                        break;
                    }
                }
            }
        } else {
            result = this.copyFile(srcfile,dstfile);
        }
        return result;
    }

    /**
     * Splits src, after trimming a trailing slash, into its parent path and resource name with
     * PathUtils. The tree route is used only on API 21 or later, when writing is allowed and dst
     * is on a secondary volume. The result goes to the copy handler.
     */
    private void copy(String src, String dst) {
        String resourceName = PathUtils.getResourceName(PathUtils.removeLastSlash(src));
        String srcPathString = PathUtils.getResourcePath(PathUtils.removeLastSlash(src));
        CopyTaskHandler handler = new CopyTaskHandler(this);
        boolean success = false;
        Uri treeUri = StorageUtils.getTreeUri(getContext(), dst);
        if (isAndroid5() && isWriteToSdcard()) {
            if (isSdcardDirectory(new File(dst), getContext())) {
                success = copyRecursiveSdcard(srcPathString, dst, resourceName, treeUri);
            } else {
                success = copyRecurcive(srcPathString, dst, resourceName);
            }
        } else {
            success = copyRecurcive(srcPathString, dst, resourceName);
        }
        handler.onTaskExecuted(null, success);
    }

    /**
     * ファイルコピー
     * @param srcfile file
     * @param dstfile file
     */
    private boolean copyFileSdcard(File srcfile, DocumentFile dstfile){
        boolean result = false;
        FileInputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcfile);

            out = getContext().getContentResolver().openOutputStream(dstfile.getUri());

            if (out != null) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024*4];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } else {
                return result;
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(in != null) {
                try{
                    in.close();
                } catch(Exception e) {
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" +e.getMessage());
                }
            }
            if(out != null) {
                try{
                    out.close();
                } catch(Exception e) {
                    result = false;
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" +e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * ファイルコピー
     * @param srcfile Src
     * @param dstfile Dst
     */
    private boolean copyFile(File srcfile, File dstfile){
        FileInputStream in = null;
        FileOutputStream out = null;
        boolean result = false;
        try {
            in = new FileInputStream(srcfile);
            out = new FileOutputStream(dstfile);
            // Copies from position 0 of the source channel, asking for srcfile.length() bytes in a
            // single transferFrom call.
            out.getChannel().transferFrom(in.getChannel(), 0, srcfile.length());
            result = true;
        } catch(Exception e) {
            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" +e.getMessage());
        } finally {
            if(in != null) {
                try{
                    in.close();
                } catch(Exception e) {
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" +e.getMessage());
                }
            }
            if(out != null) {
                try{
                    out.close();
                } catch(Exception e) {
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" +e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * With the tree route, a move is a copy followed by deleting the source, and only after a
     * successful copy. The delete goes through the tree or the content provider depending on where
     * the source lies, and its result is not folded into success. Otherwise a plain renameTo into
     * dst plus "/" plus name is used.
     */
    private void move(String src, String dst) {
        String name = PathUtils.getResourceName(PathUtils.removeLastSlash(src));
        MoveTaskHandler handler = new MoveTaskHandler(this);
        boolean success = false;
        Uri treeUriSrc = StorageUtils.getTreeUri(getContext(), src);
        Uri treeUriDst = StorageUtils.getTreeUri(getContext(), dst);
        if (isAndroid5() && isWriteToSdcard()) {
            boolean isSrcSdcardDirectory = isSdcardDirectory(new File(src), getContext());
            boolean isDstSdcardFolder = isSdcardDirectory(new File(dst), getContext());

            if (isDstSdcardFolder) {
                success = copyRecursiveSdcard(PathUtils.getResourcePath(PathUtils.removeLastSlash(src)), dst, name, treeUriDst);
                // コピー成功時のみ移動元を削除
                if (success) {
                    if(isSrcSdcardDirectory){
                        FileUtils.deleteRecursiveForSdcard(getDocumentFile(new File(src), treeUriSrc, getContext()));
                    } else {
                        FileUtils.deleteRecursiveByContentProvider(new File(src), getContext());
                    }
                }
            } else {
                success = copyRecurcive(PathUtils.getResourcePath(PathUtils.removeLastSlash(src)), dst, name);
                if (success) {
                    if(isSrcSdcardDirectory){
                        FileUtils.deleteRecursiveForSdcard(getDocumentFile(new File(src), treeUriSrc, getContext()));
                    } else {
                        FileUtils.deleteRecursiveByContentProvider(new File(src), getContext());
                    }
                }
            }
        } else {
            success = moveFile(new File(src), new File(dst + "/" + name));
        }
        handler.onTaskExecuted(null, success);
    }

    /**
     * If the new path equals src ignoring case, it only rescans and reports success. Otherwise it
     * renames through DocumentFile. If that reports failure but the parent now holds a child with
     * the new name, the old entry is removed through the content provider, the new path is
     * rescanned, and the rename counts as done. Any exception gives false.
     */
    private boolean renameFileSdcard(String src, String name) {
        boolean success = false;
        try {
            String dstPathString = PathUtils.getResourcePath(src) + "/" + name;
            if (!src.equalsIgnoreCase(dstPathString)) {
                Uri treeUri = StorageUtils.getTreeUri(getContext(), src);
                DocumentFile srcFile = getDocumentFile(new File(src), treeUri, getContext());
                success = srcFile.renameTo(name);
                if (!success) {
                    if (srcFile.getParentFile().findFile(name) != null) {
                        FileUtils.deleteByContentProvider(new File(src), getContext());
                        updateStorageRecurcive(dstPathString, "");
                        success = true;
                    }
                }
            } else {
                updateStorageRecurcive(dstPathString, "");
                success = true;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * 移動
     * @param srcFile Src
     * @param dstFile Dst
     */
    private boolean moveFile(File srcFile, File dstFile) {
        // After a successful renameTo, the old path is also removed through the content provider.
        // The new location is rescanned whether or not the rename worked.
        boolean success = false;
        try {
            success = srcFile.renameTo(dstFile);
            if (success) {
                // ContentProvider経由で削除します。
                FileUtils.deleteRecursiveByContentProvider(srcFile, getContext());
            }
            updateStorageRecurcive(dstFile.getPath(),"");
        } catch (Exception e) {
            success = false;
            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" +e.getMessage());
        }
        return success;
    }

    /**
     * リネーム
     * @param srcFile Src
     * @param dstFile Dst
     */
    private boolean renameFile(File srcFile, File dstFile) {
        // The content-provider delete is skipped when the two paths match ignoring case, so a
        // rename that only changes case never deletes through the old path, which may name the
        // same file. The destination is rescanned afterwards.
        boolean result = false;
        try {
            result = srcFile.renameTo(dstFile);
            // ContentProvider経由で削除します。
            if (result && !srcFile.getAbsolutePath().equalsIgnoreCase(dstFile.getAbsolutePath())) {
                FileUtils.deleteByContentProvider(srcFile, getContext());
            }
            updateStorageRecurcive(dstFile.getPath(),"");
        } catch (Exception e) {
            result = false;
            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" +e.getMessage());
        }
        return result;
    }

    /**
     * ファイル名の変更
     * @param resource リソース
     * @param name 新しい名前
     */
    @Override
    public void rename(IResource resource, String name) {
        // The new path is the source's parent plus "/" plus name. The tree route is chosen by
        // where the source lies.
        String src = resource.getPath();
        String dstPathString = PathUtils.getResourcePath(src) + "/" + name;
        RenameTaskHandler handler = new RenameTaskHandler(this);
        AppPreferences.getTreeUri(getContext());

        boolean success = false;
        if (isAndroid5() && isWriteToSdcard() && isSdcardDirectory(new File(src), getContext())) {
            success = renameFileSdcard(src, name);
        } else {
            success = renameFile(new File(src), new File(dstPathString));
        }
        handler.onTaskExecuted(null, success);
    }

    /**
     * Runs on a new thread because building the download list calls the server through
     * FileManager. On a writable folder it builds a DragDownloadService intent from the event
     * extras plus "local_path", lists every named resource, orders the list and opens the
     * overwrite confirmation. Otherwise the SD card permission flow starts.
     */
    private void downloadData(final Intent data) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (isWriteToSdcard()) {
                    showProgressDialog(null);
                    Intent intent = new Intent(getContext(), DragDownloadService.class);
                    intent.putExtras(data.getExtras());
                    intent.putExtra("local_path", getPath());
                    FileManager fileManager = RepositoryLogin.getFileManager(data, getContext());
                    ArrayList<TransferFile> downloadList = new ArrayList<>();
                    String domain = RepositoryPreferences.getDomain(getContext(), data.getIntExtra("index", -1));
                    String basePath = PathUtils.getNormalizedPath(intent.getStringExtra("path"));
                    basePath = PathUtils.removeDomain(domain, basePath);
                    // Trailing slashes are stripped so "/foo/bar//" becomes "/foo/bar", the form
                    // sortDownloadFileList compares parent paths against.
                    while (basePath.endsWith("/")) {
                        basePath = basePath.substring(0, basePath.length() - 1);
                    }
                    String[] resourceNames = data.getStringArrayExtra("resource_names");
                    String[] shareFlgArray = data.getStringArrayExtra("share_flgs");
                    String[] shareNameArray = data.getStringArrayExtra("share_names");
                    String repositoryUrl = RepositoryLogin.getDomain(intent.getExtras(), getContext());
                    DragDownloadService.setDomain(repositoryUrl);
                    // The share flag and share name arrays are indexed in step with resourceNames;
                    // a flag of "1" is passed as true.
                    for (int i = 0; i < resourceNames.length; i++) {
                        String target = resourceNames[i];
                        // Without a FileManager nothing is added. Each server error is logged, and
                        // the loop moves on to the next name.
                        if (fileManager != null) {
                            try {
                                DragDownloadService.createDownloadList(fileManager, downloadList, basePath + "/" + target, basePath + "/", getPath(), true, "1".equals(shareFlgArray[i]), shareNameArray[i]);
                            } catch (PropfindException e) {
                                Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" +e.getMessage());
                            } catch (MethodException e) {
                                Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" +e.getMessage());
                            } catch (HttpClientException e) {
                                Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" +e.getMessage());
                            }  catch (DecoderException e) {
                                Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" +e.getMessage());
                            } catch (SocketTimeoutException e){
                                e.printStackTrace();
                            }
                        }
                    }
                    // Ordered so that each folder comes before the files directly inside it.
                    downloadList = sortDownloadFileList(downloadList, basePath);
                    showOverwriteConfirmDialog(downloadList, intent, getPath());
                } else {
                    showSdcardDescriptionDialog();
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Sorts by server path plus name, then emits each folder followed by the non-folder entries
     * whose trimmed server path equals that folder's path plus "/" plus its name, and finally the
     * files directly under basePath. Example: basePath "/r", folder D at "/r/" and file f at
     * "/r/D/" give D, f, then the files in "/r". A null basePath returns null.
     */
    private ArrayList<TransferFile> sortDownloadFileList(ArrayList<TransferFile> downloadList, String basePath) {
        if (basePath != null) {
            ArrayList<TransferFile> sortedDownloadList = new ArrayList<>();
            ArrayList<TransferFile> folderList = new ArrayList<>();
            Collections.sort(downloadList, new Comp());
            for (TransferFile file : downloadList) {
                if (file.isCollection()) {
                    folderList.add(file);
                }
            }
            for (TransferFile folderFile : folderList) {
                sortedDownloadList.add(folderFile);
                String path = folderFile.getServerPath();
                if (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                for (TransferFile file : downloadList) {
                    String fileParentPath = file.getServerPath();
                    if (fileParentPath.endsWith("/")) {
                        fileParentPath = fileParentPath.substring(0, fileParentPath.length() - 1);
                    }
                    if ((path + "/" + folderFile.getName()).equals(fileParentPath)) {
                        if (!file.isCollection()) {
                            sortedDownloadList.add(file);
                        }
                    }
                }
            }
            for (TransferFile file : downloadList) {
                String fileParentPath = file.getServerPath();
                if (fileParentPath.endsWith("/")) {
                    fileParentPath = fileParentPath.substring(0, fileParentPath.length() - 1);
                }
                if (fileParentPath.equals(basePath)) {
                    if (!file.isCollection()) {
                        sortedDownloadList.add(file);
                    }
                }
            }
            return sortedDownloadList;
        }
        return null;
    }

    /**
     * The download list, the service intent and the target folder are handed to
     * OverwriteConfirmDialogHandler, which shows its dialog.
     */
    public void showOverwriteConfirmDialog(ArrayList<TransferFile> downloadList, Intent intent, String localPath) {
        new OverwriteConfirmDialogHandler(LocalResourceListFragment.this, downloadList, intent, localPath, true).showDialog();
    }

    /**
     * Orders entries by comparing server path plus name as plain strings.
     */
    private static class Comp implements Comparator<TransferFile> {
        @Override
        public int compare(TransferFile d1, TransferFile d2) {
            return (d1.getServerPath() + d1.getName()).compareTo(d2.getServerPath() + d2.getName());
        }
    }

    /**
     * Mode 1 copies and mode 2 moves; any other mode only shows and dismisses the progress dialog.
     * A null or empty destination does nothing. The work runs on a new thread. On API 21 or later,
     * when the destination is not writable and is on a secondary volume, the permission flow runs
     * instead of the copy or move.
     */
    public void onDestinationSelected(final String srcPath, final String dstPath, final int mode) {
        if (dstPath != null && !"".equals(dstPath)) {
            withoutFailShowProgressDialog();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    switch (mode) {
                        case 1:
                            if (isAndroid5() && !isWriteToSdcard(dstPath)) {
                                if (isSdcardDirectory(new File(dstPath), getContext())) {
                                    showSdcardDescriptionDialog();
                                } else {
                                    copy(srcPath, dstPath);
                                    // After a copy the destination tree is rescanned, then the
                                    // list reloads.
                                    updateStorageRecurcive(dstPath, "");
                                    updateList();
                                }
                            } else {
                                copy(srcPath, dstPath);
                                updateStorageRecurcive(dstPath, "");
                                updateList();
                            }
                            break;
                        case 2:
                            if (isAndroid5() && !isWriteToSdcard(dstPath)) {
                                if (isSdcardDirectory(new File(dstPath), getContext())) {
                                    showSdcardDescriptionDialog();
                                } else {
                                    // The current rows' paths are collected before the move, then
                                    // the list reloads.
                                    ArrayList<String> pathList = new ArrayList<>();
                                    moveScanList(pathList);
                                    move(srcPath, dstPath);
                                    updateList();
                                }
                            } else {
                                ArrayList<String> pathList = new ArrayList<>();
                                moveScanList(pathList);
                                move(srcPath, dstPath);
                                updateList();
                            }
                            break;
                    }
                    withoutFailDismissProgressDialog();
                }
            }).start();
        }
    }

    @Override
    public boolean sameNameWithIgnoreCase() {
        return true;
    }

    /**
     * Every error dialog reloads the list on any outcome. The end of a fetched file rescans that
     * path. Failure actions close the progress dialog and show an error, end actions reload, and
     * progress actions update the adapter on the handler's thread only when the item's parent
     * folder is the one shown. Every action is also passed to the superclass.
     */
    @Override
    public void onBroadcast(final Intent intent, String action) {
        final String path = intent.getStringExtra("path");
        final Resources r = getResources();
        AbstDialogFragment.DialogListener dialogListener = new AbstDialogFragment.DialogListener<Void>() {
            @Override
            public void onPositiveClick(Void t) {
                updateList();
            }

            @Override
            public void onNegativeClick(Void t) {
                updateList();
            }

            @Override
            public void onCancel() {
                updateList();
            }
        };

        if (action.equals("jp.co.velvenia.proself.client.android.action.NOTIFY_GET_FILE_END")) {
            updateStorage(path);
        } else if (action.equals("jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_FAILURE")) {
            dismissProgressDialog();
            showErrorDialog(R.string.error, R.string.download_failure, dialogListener);
        } else if (action.equals("jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_END")) {
            dismissProgressDialog();
            updateList();
        } else if (action.equals("jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_END")) {
            updateList();
            dismissProgressDialog();
        } else if (action.equals("jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS")) {
            dismissProgressDialog();
            // Download progress compares with the raw current path, while upload progress below
            // normalizes both sides.
            if (PathUtils.getResourcePath(PathUtils.getNormalizedPath(path)).equals(getPath())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The update is skipped when no adapter or list exists yet; the list is
                        // then read back from the adapter so it holds the updated progress.
                        if (adapter != null && resourceList != null) {
                            adapter.setDownloadResourceProgress(intent);
                            resourceList = adapter.getResourceList();
                        }
                    }
                });
            }
        } else if (action.equals("jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS")) {
            if (PathUtils.getResourcePath(PathUtils.getNormalizedPath(path)).equals(PathUtils.getNormalizedPath(getPath()))) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setUploadResourceProgress(intent);
                        resourceList = adapter.getResourceList();
                    }
                });
            }
        } else if (action.equals("jp.co.velvenia.proself.client.android.download.NOT_WRITABLE")) {
            dismissProgressDialog();
            showErrorDialog(R.string.error, R.string.download_failure_for_not_writable_local_folder, dialogListener);
        } else if (action.equals("jp.co.velvenia.proself.client.android.download.NO_SPACE_IN_STORAGE")) {
            dismissProgressDialog();
            showErrorDialog(R.string.error,
                    r.getString(R.string.was_failed_because_over_the_limit_of_the_disk_quota, r.getString(R.string.download)),
                    dialogListener);
        } else if (action.equals("jp.co.velvenia.proself.client.android.download.NO_PERMISSION_WRITE_TO_SDCARD")) {
            dismissProgressDialog();
            showErrorDialog(R.string.error, R.string.download_failure_for_not_writable_local_folder, dialogListener);
        }
        super.onBroadcast(intent, action);
    }


    /**
     * Resets the repository pane's edit mode, then shows a breadcrumb dialog of "(TOP)", the
     * storage or app-folder title and each deeper folder. Picking entry which closes length minus
     * which minus one fragments, and localDeepFlag is cleared just before the last one. Example:
     * four entries with entry 1 picked closes two fragments. It always returns false.
     */
    public boolean showSelectBackPathDialog(FragmentMenu menu, View menuItem) {
        synchronized (this) {
            if (getActivity() instanceof ScrollActivity) {
                AbstFragment repositoryManageFragment = (AbstFragment) ((ScrollActivity) getActivity()).findFragmentById(R.id.first_content);
                if (repositoryManageFragment instanceof RepositoryManageFragment) {
                    AbstFragment repositoryResourceListFragment = (AbstFragment) repositoryManageFragment.findFragmentById(R.id.fragment_container);
                    if (repositoryResourceListFragment instanceof RepositoryResourceListFragment) {
                        RepositoryResourceListFragment repositoryResourceListFragment2 = (RepositoryResourceListFragment) repositoryResourceListFragment;
                        if(repositoryResourceListFragment2.isEditMode()){
                            repositoryResourceListFragment2.updateList();
                        }
                        repositoryResourceListFragment2.setEditMode(true);
                        repositoryResourceListFragment2.toggleEditMode();
                    }
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getResources().getString(R.string.back_path));

            String resourceBackPath = getPath();// eq. /sdcard/sdb1/.File Storage/resource
            String resourceBackPath2;// eq. /.File Storage/resource
            StorageUtils.LocalStorage storage = StorageUtils.getStorage(resourceBackPath);

            String localPath = PathUtils.removeDomain(ProselfApp.getDomain(), resourceBackPath);
            SharedPreferences sp = getContext().getSharedPreferences("local", Context.MODE_PRIVATE);
            if (!sp.getBoolean("moveToApplicationFolderFlag", true)) {
                resourceBackPath2 = StorageUtils.excludeStoragePath(localPath);// eq. /.File Storage/resource
            } else {
                resourceBackPath2 = localPath;// eq. /.File Storage/resource
            }
            // Leading slashes are removed so the split does not produce an empty first segment:
            // "/a/b" becomes "a/b", giving ["a", "b"].
            while (resourceBackPath2.startsWith("/")) {
                resourceBackPath2 = resourceBackPath2.substring(1, resourceBackPath2.length());
            }

            String[] resourcePathList = resourceBackPath2.split("/");
            // Guarantees at least one segment.
            if (resourcePathList.length == 0) {
                resourcePathList = new String[]{""};
            }
            String applicationFolderPath = Environment.getExternalStorageDirectory().getPath();
            while (applicationFolderPath.startsWith("/")) {
                applicationFolderPath = applicationFolderPath.substring(1, applicationFolderPath.length());
            }
            String[] edgePathList = applicationFolderPath.split("/");
            String localFileStorageTitle = getResources().getString(R.string.resource_item_show_local_application_top);
            String[] list;
            String storageName = storage.name;
            if(sp.getBoolean("moveToApplicationFolderFlag", true)) {
                // The first segments, as many as the primary storage path has, are folded into the
                // app-folder entry. Example: segments [storage, emulated, 0, .File Storage, a]
                // with edge [storage, emulated, 0] make three entries: "(TOP)", the app-folder
                // title and "a".
                list = new String[resourcePathList.length-(edgePathList.length-1)];

                int indexDisplay = 0;
                list[indexDisplay++] = "(TOP)";
                for(int i = 1;i<resourcePathList.length-(edgePathList.length-1);i++,indexDisplay++) {
                    if(i == 1){
                        list[indexDisplay] = localFileStorageTitle;
                    } else {
                        list[indexDisplay] = resourcePathList[i+(edgePathList.length-1)];
                    }
                }
            } else if((resourcePathList.length == 1) && resourcePathList[0].equals("")){
                // At a storage root without the app-folder flag, only "(TOP)" and the storage name
                // are listed.
                list = new String[]{"(TOP)", storageName};
            } else {
                // Otherwise "(TOP)" and the storage name come first, followed by every path
                // segment in order.
                list = new String[2 + resourcePathList.length];

                list[0] = "(TOP)";
                list[1] = storageName;

                for (int i = 0; i < resourcePathList.length; i++) {
                    list[i + 2] = resourcePathList[i];
                }
            }

            final String[] backList = list;
            builder.setItems(list, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("TEST", backList[which]);
                    // The number of fragments to close is the number of entries below the chosen
                    // one, so picking the last entry closes none.
                    int count = backList.length - which - 1;
                    for (int i = 0; i < count; i++) {
                        if (i == count - 1) {
                            LocalTopResourceListFragment.localDeepFlag = false;
                        }
                        LocalResourceListFragment.this.finishFragment(true);
                    }
                }
            });
            builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), null);
            builder.create().show();
        }

        return false;
    }

    /**
     * Supplies this fragment's layout resource.
     */
    @Override
    public int getLayoutId() {
        return R.layout.view_fragment_resource_list;
    }
}
