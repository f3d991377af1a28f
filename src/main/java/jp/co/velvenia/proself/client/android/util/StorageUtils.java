/*
 * Builds and caches the list of mounted local storage volumes, finds which volume a file path
 * belongs to, and keeps the Storage Access Framework tree URI granted for each volume so callers
 * can judge whether a path is writable. getStorageLists fills the static storageListCache, and
 * getStorage, excludeStoragePath, getTreeUri and canWrite read that cache through
 * getStorageListCache. A permission request runs in a fixed order: getPermissionCheckIntent stores
 * the chosen volume in selectedStorageCache and raises skipResumeServerReload. checkTreeUri and
 * setTreeUri then read that stored volume, and finishPermissionCheck clears it so the flag can
 * reset. Below API level N the list holds one primary entry, and from KITKAT one tree URI is
 * shared by all storage.
 */
package jp.co.velvenia.proself.client.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;

public class StorageUtils {
    /**
     * Null until getStorageLists first runs, and only that method assigns it.
     */
    private static List<LocalStorage> storageListCache;
    /**
     * Volume picked for the pending permission request; setTreeUri on N and later dereferences it,
     * so getPermissionCheckIntent must have set it first.
     */
    private static LocalStorage selectedStorageCache;
    /**
     * Becomes true in getPermissionCheckIntent and is reset only by a skipResumeServerReload call
     * made after finishPermissionCheck.
     */
    private static boolean skipResumeServerReload;

    /**
     * Builds the list lazily on first use; later calls return the same list even if volumes are
     * mounted or removed, until getStorageLists runs again.
     */
    public static List<LocalStorage> getStorageListCache() {
        if (storageListCache == null) {
            return getStorageLists();
        }
        return storageListCache;
    }

    @SuppressWarnings("JavaReflectionMemberAccess")
    public static List<LocalStorage> getStorageLists() {
        Context context = ProselfApp.getProselfApplicationContext();
        List<LocalStorage> result = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Holds one app-specific directory per volume; an entry can be null when its volume is
            // not available, hence the null check below.
            File[] dirs = context.getExternalFilesDirs(null);
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (dirs != null) {
                for (File dir : dirs) {
                    if (dir != null) {
                        String path = dir.getAbsolutePath();
                        // Cuts the path back to the volume root, e.g.
                        // "/storage/emulated/0/Android/data/app/files" becomes
                        // "/storage/emulated/0".
                        int pos = path.indexOf("/Android");
                        if (pos > -1) {
                            path = path.substring(0, pos);
                        }
                        StorageVolume storageVolume = storageManager.getStorageVolume(new File(path));
                        // Only volumes in the mounted state enter the list; read-only or unmounted
                        // volumes are skipped.
                        if (storageVolume != null && storageVolume.getState().equals(Environment.MEDIA_MOUNTED)) {
                            LocalStorage localStorage;
                            if (storageVolume.isPrimary()) {
                                // The primary volume gets the fixed id "primary", which
                                // checkTreeUri's "primary:" suffix test relies on; removable
                                // volumes get the sdcard icon and their volume UUID.
                                localStorage = new LocalStorage(ProselfApp.getProselfApplicationContext().getString(R.string.resource_item_show_local_storage_top), path, "primary", R.drawable.local_strage, true);
                            } else if (storageVolume.isRemovable()) {
                                localStorage = new LocalStorage(storageVolume.getDescription(context), path, storageVolume.getUuid(), R.drawable.sdcard, false);
                            } else {
                                localStorage = new LocalStorage(storageVolume.getDescription(context), path, storageVolume.getUuid(), R.drawable.local_strage, false);
                            }
                            // In non-debug builds a secondary volume's tree URI is reloaded from
                            // preferences by its UUID; in debug builds the earlier cached
                            // non-primary entry for the same path is reused, keeping its in-memory
                            // storageTreeUri.
                            if (!ApplicationUtils.isDebug()) {
                                if (!localStorage.isPrimary) {
                                    localStorage.storageTreeUri = AppPreferences.getTreeUri(context, localStorage.deviceUUID);
                                }
                            } else {
                                if (storageListCache != null) {
                                    LocalStorage cached = getStorage(localStorage.path);
                                    if (cached != null && !cached.isPrimary) {
                                        localStorage = cached;
                                    }
                                }
                            }
                            result.add(localStorage);
                        }
                    }
                }
            }

            // With no mounted volume found, a single primary entry at the external storage
            // directory is added, so the list is never empty; getStorage depends on index 0
            // existing.
            if (result.isEmpty()) {
                //PRIMARYしかない場合
                result.add(new LocalStorage(context.getString(R.string.resource_item_show_local_storage_top), Environment.getExternalStorageDirectory().getPath(),
                        null, R.drawable.local_strage, true));
            }
        } else {
            // Below N one primary entry at "/" is used, so every absolute path falls under it.
            result.add(new LocalStorage(ProselfApp.getProselfApplicationContext().getString(R.string.resource_item_show_local_storage_top), "/",
                    null, R.drawable.local_strage, true));
        }
        // Replaces the cache; earlier LocalStorage objects and their in-memory URIs are dropped
        // unless the debug branch reused them.
        storageListCache = result;
        return result;
    }

    /**
     * Returns the first entry, in the order getExternalFilesDirs gave, whose root path is a string
     * prefix of the given path; otherwise it returns the first list entry.
     */
    public static LocalStorage getStorage(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (LocalStorage localStorage : getStorageListCache()) {
                if (path.startsWith(localStorage.path)) {
                    return localStorage;
                }
            }
        }
        return getStorageListCache().get(0);
    }

    /**
     * Removes the matched volume root, e.g. "/storage/emulated/0/Download/a.txt" with root
     * "/storage/emulated/0" gives "/Download/a.txt"; unmatched paths, and all paths below N, come
     * back unchanged.
     */
    public static String excludeStoragePath(String fileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (LocalStorage localStorage : getStorageListCache()) {
                if (fileName.startsWith(localStorage.path)) {
                    return fileName.substring(localStorage.path.length());
                }
            }
        }
        return fileName;
    }

    public static void setTreeUri(Context context, Uri treeUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The URI is saved under the selected volume's UUID, and the in-memory entry is
            // updated as well, so getTreeUri sees it without rebuilding the list.
            AppPreferences.setTreeUri(context, treeUri, selectedStorageCache.deviceUUID);
            selectedStorageCache.storageTreeUri = treeUri;
        } else if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT) {
            // From KITKAT up to N one URI is stored for all storage; below KITKAT nothing is
            // saved.
            AppPreferences.setTreeUri(context, treeUri);
        }
    }

    public static Uri getTreeUri(Context context, String filePath) {
        Uri treeUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Reads the URI cached on the volume that contains the path; it stays null for a
            // volume that was never granted one.
            treeUri = getStorage(filePath).storageTreeUri;
        } else if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT) {
            // The shared URI is kept only while it is still among the persisted permissions, since
            // the user can revoke a grant outside the app.
            treeUri = AppPreferences.getTreeUri(context);
            if (treeUri != null) {
                //権限解除されていないかチェック
                boolean bFind = false;
                List<UriPermission> persistedUris = context.getContentResolver().getPersistedUriPermissions();
                for (UriPermission uriPermission : persistedUris) {
                    if (treeUri.equals(uriPermission.getUri())) {
                        bFind = true;
                        break;
                    }
                }
                if (!bFind) {
                    treeUri = null;
                }
            }
        }
        return treeUri;
    }

    public static LocalStorage getSelectedStorageCache() {
        return selectedStorageCache;
    }

    public static void finishPermissionCheck() {
        // Ends the permission check; the next skipResumeServerReload call then resets its flag.
        selectedStorageCache = null;
    }

    public static boolean skipResumeServerReload() {
        //SAFパーミッションチェック中の場合にTRUE
        boolean result = skipResumeServerReload;
        if (selectedStorageCache == null) {
             skipResumeServerReload = false;
        }
        return result;
    }

    //SAF権限チェック用インテントを返す
    public static Intent getPermissionCheckIntent(final LocalStorage localStorage) {
        // Remembers the volume for checkTreeUri and setTreeUri and raises the reload-skip flag
        // before building the intent; passing null to createAccessIntent requests the volume's
        // root directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            selectedStorageCache = localStorage;
            skipResumeServerReload = true;
            StorageManager storageManager = (StorageManager)ProselfApp.getProselfApplicationContext().getSystemService(Context.STORAGE_SERVICE);
            StorageVolume storageVolume = storageManager.getStorageVolume(new File(localStorage.path));
            return storageVolume.createAccessIntent(null);
        } else {
            return null;
        }
    }

    public static boolean checkTreeUri(Uri treeUri) {
        if (selectedStorageCache != null) {
            //選択されたストレージと一致すれば成功
            return treeUri.getPath().equals("/tree/" + selectedStorageCache.deviceUUID+":");
        } else {
            //ルートパスが選択されていれば失敗
            return treeUri.getPath().startsWith("/tree/") && !treeUri.getPath().endsWith("primary:") && treeUri.getPath().endsWith(":");
        }
    }

    public static boolean canWrite(String filePath) {
        // On N and later a secondary volume that has a tree URI counts as writable; every other
        // case falls back to File.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocalStorage localStorage = getStorage(filePath);
            if (!localStorage.isPrimary && localStorage.storageTreeUri != null) {
                return true;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //リムーバブルの場合、Permission不要
            try {
                // This call throws IllegalArgumentException when the path is on no known volume;
                // that case is ignored and falls through to File.canWrite.
                if (Environment.isExternalStorageRemovable(new File(filePath))) {
                    return true;
                }
            } catch (IllegalArgumentException ignored) {}
        }
        return new File(filePath).canWrite();
    }

    /**
     * One volume entry; deviceUUID is "primary" for the listed primary volume, null for fallback
     * entries and the volume UUID otherwise, and serves as the preferences key and in
     * checkTreeUri.
     */
    public static class LocalStorage {
        public LocalStorage(final String name, final String path, final String deviceUUID, final int iconId, final boolean isPrimary) {
            this.name = name;
            this.path = path;
            this.deviceUUID = deviceUUID;
            this.iconId = iconId;
            this.isPrimary = isPrimary;
        }

        public String name;
        private String deviceUUID;
        public String path;
        /**
         * Set from preferences for secondary volumes or by setTreeUri, and read by getTreeUri and
         * canWrite.
         */
        public Uri storageTreeUri; //KITKATは全ストレージ共通
        public int iconId;
        public boolean isPrimary;
    }
}
