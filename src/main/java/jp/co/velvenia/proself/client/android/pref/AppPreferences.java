/*
 * Keeps application-wide settings in the preference file named "app". Every value is read and
 * written through the static getBoolean/getInt/getString and setBoolean/setInt/setString helpers
 * of AbstPreferences, always with the same file name and mode. Most settings come as a getter with
 * a default, a setter returning the helper's boolean result, and small is... predicates that
 * compare the stored int against a fixed code. The lock passcode is stored encrypted under
 * "crypted_passcode", with a fallback read of an older plain "passcode" entry. Repository rows are
 * built by pairing the stored count with RepositoryPreferences, and deleteAllInfo resets most of
 * these settings to their defaults.
 */
package jp.co.velvenia.proself.client.android.pref;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.fragment.config.AppPreferenceFragment;
import jp.co.velvenia.proself.client.android.pref.base.AbstPreferences;
import jp.co.velvenia.proself.client.android.util.consts.AppConstants;
import jp.co.velvenia.proself.client.android.util.encryptor.Encryptor;

/**
 * ｱﾌﾟﾘｹｰｼｮﾝのﾌﾟﾘｾﾌﾟﾄ情報を管理する。
 */
public class AppPreferences extends AbstPreferences implements AppConstants{
    // ﾌﾟﾘｾﾌﾟﾄ情報ﾌｧｲﾙ名
    private static final String PREF_NAME = "app";
    /**
     * Passed unchanged, together with PREF_NAME, as the mode argument to every base-class helper
     * call in this class.
     */
    private static final int MODE = 0;
    // ﾌﾟﾘｾﾌﾟﾄ情報ｷｰﾜｰﾄﾞ
    private static final String KEY_LOCKING = "locking";
    /**
     * Holds the user-changed save path; getSecondBootLocalPath falls back to getBootLocalPath when
     * it is unset, and deleteAllInfo rewrites it to that same value.
     */
    private static final String KEY_SECOND_BOOT_LOCAL_PATH = "second_boot_local_path";
    /**
     * Holds the save path recorded at first launch; its read default is DEFAULT_BOOT_SERVER_PATH,
     * which is null.
     */
    private static final String KEY_FIRST_BOOT_LOCAL_PATH = "first_boot_local_path";
    private static final String KEY_DEVICE_ID = "device_id";
    /**
     * Number of stored repositories; getRepositoryList reads indexes 0 through this count minus
     * one from RepositoryPreferences.
     */
    private static final String KEY_REPOSITORY_COUNT = "repository_count";
    private static final String KEY_LAST_SELECTED_REPOSITORY_INDEX="last_selected_repository_index";
    private static final String TOUR_VIEWED="TourViewed";
    // ﾃﾞﾌｫﾙﾄﾌｧｲﾙ保存ﾊﾟｽ
    private static final String DEFAULT_BOOT_LOCAL_PATH = Environment.getExternalStorageDirectory().getPath()+"/.File Storage";
    /**
     * Null, so getFirstBootLocalPath returns null until a first-boot path has been saved.
     */
    private static final String DEFAULT_BOOT_SERVER_PATH = null;
    // ﾃﾞﾌｫﾙﾄ値
    private static final int DEFAULT_AUTH_LIMIT = 10;
    private static final int DEFAULT_INFO_DELETION = 0;
    /**
     * The defaults 2 and 1 match the codes tested by isPortraitLayoutVertical and
     * isLandscapeLayoutHorizontal, so by default portrait reads as vertical and landscape as
     * horizontal.
     */
    private static final int DEFAULT_PORTRAIT_LAYOUT = 2;
    private static final int DEFAULT_LANDSCAPE_LAYOUT = 1;
    private static final int DEFAULT_ON_FILE_TAP = 0;
    /**
     * Returned by getLastSelectedRepositoryIndex when nothing is stored; it sits below the first
     * list index 0.
     */
    private static final int DEFAULT_REPOSITORY_INDEX=-1;

    /**
     * Builds the save directory under the external storage root from the boot_local_path string
     * resource, and uses the default when the resource is empty. Example: a resource of "Docs"
     * yields root + "/Docs", while "" yields root + "/.File Storage". The result is always the
     * storage root joined with getCreateLocalDirName.
     */
    public static String getBootLocalPath(Context context){
        String localPath = context.getString(R.string.boot_local_path);
        String newpath=DEFAULT_BOOT_LOCAL_PATH;
        if(localPath!=null&&localPath.length()>0){
            newpath=Environment.getExternalStorageDirectory().getPath()+"/"+localPath;
        }
        return newpath;
    }
    /**
     * Returns only the directory part of getBootLocalPath, leading slash included, such as "/Docs"
     * or "/.File Storage", so callers can join it to another root.
     */
    public static String getCreateLocalDirName(Context context){
        String localPath = context.getString(R.string.boot_local_path);
        String newpath="/.File Storage";
        if(localPath!=null&&localPath.length()>0){
            newpath="/"+localPath;
        }
        return newpath;
    }
    /**
     * ﾛｯｸ画面表示ﾌﾗｸﾞ
     * @return ﾛｯｸ画面を表示する場合はtrue
     */
    public static boolean isLocking(Context context) {
        return getBoolean(context, PREF_NAME, MODE, KEY_LOCKING);
    }

    public static boolean setLocking(Context context, boolean bool) {
        return setBoolean(context, PREF_NAME, MODE, KEY_LOCKING, bool);
    }

    /**
     * ﾛｯｸ画面を表示するか
     * @return 表示する場合true
     */
    public static boolean isPasscodeInputNeeded(Context context) {
        // getPasscode runs first and && short-circuits, so the locking flag is read only once a
        // passcode exists; a lock flag set without a stored passcode never asks for input.
        return getPasscode(context) != null && isLocking(context);
    }

    /**
     * 暗号化された暗証番号を取得
     * @return 暗証番号
     */
    public static String getCryptoPasscode(Context context) {
        // Both decryption exceptions are printed and swallowed. A failure therefore returns null
        // just like an absent entry, and getPasscode then falls back to the older plain entry.
        try {
            String Passcode = getString(context, PREF_NAME, MODE, "crypted_passcode");
            if(Passcode == null){
                return null;
            } else {
                // The same literal key string is used here and in setCryptoPasscode; changing one
                // without the other would make stored passcodes unreadable.
                return Encryptor.decrypt(Passcode , "ENCRYPTION_KEY_PLACEHOLDER");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 暗証番号を暗号化して保存
     * @param value 暗証番号
     */
    public static boolean setCryptoPasscode(Context context, String value) {
        try {
            // The older plain entry is cleared before encryption runs. After this call getPasscode
            // can only return the encrypted value, and the plain entry stays cleared even when
            // encryption throws and false is returned.
            setString(context, PREF_NAME, MODE, "passcode", null);
            return setString(context, PREF_NAME, MODE, "crypted_passcode", Encryptor.encrypt(value , "ENCRYPTION_KEY_PLACEHOLDER"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 暗証番号を取得
     * @return 暗証番号
     */
    public static String getPasscode(Context context) {
        // 暗号化された暗証番号を取得
        String Passcode = getCryptoPasscode(context);
        // 暗号化された暗証番号が無ければ、以前のバージョンの暗証番号を取得
        if(Passcode != null){
            return Passcode;
        } else {
            // Reads the older unencrypted entry, which setCryptoPasscode clears, so it matters
            // only until the passcode is saved again.
            return getString(context, PREF_NAME, MODE, "passcode");
        }
    }

    /**
     * 暗証番号を設定する。
     * @param value 保存する暗証番号
     */
    public static boolean setPasscode(Context context, String value) {
        // Every passcode write goes through the encrypted path.
        return setCryptoPasscode(context,value);
    }

    /**
     * 入力された暗証番号が正しいか
     * @param value 入力された暗証番号
     * @return true:正
     */
    public static boolean isValidPasscode(Context context, String value) {
        // A missing stored passcode makes every input invalid, and a null input is also rejected
        // because equals(null) is false.
        String orig = getPasscode(context);
        return (orig != null && orig.equals(value));
    }

    /**
     * 暗証認証ﾘﾐｯﾄを取得する。
     * @return ﾘﾐｯﾄ
     */
    public static int getAuthLimit(Context context) {
        return getInt(context, PREF_NAME, MODE, "auth_limit", DEFAULT_AUTH_LIMIT);
    }

    /**
     * 暗証認証ﾘﾐｯﾄを設定する。
     * @param value ﾘﾐｯﾄ
     */
    public static boolean setAuthLimit(Context context, int value) {
        return setInt(context, PREF_NAME, MODE, "auth_limit", value);
    }

    /**
     * 暗証認証が最大使用回数を超えているか
     * @param count 使用回数
     * @return true:超過
     */
    public static boolean isOverAuthLimit(Context context, int count) {
        // Uses >=, so with the default limit of 10 a count of 9 passes and a count of 10 is over.
        return count >= getAuthLimit(context);
    }

    /**
     * 情報削除方法取得
     * @return 削除方法。削除なし、ﾕｰｻﾞｰ操作
     */
    public static int getInfoDeletion(Context context) {
        return getInt(context, PREF_NAME, MODE, "info_deletion", DEFAULT_INFO_DELETION);
    }

    /**
     * 情報削除方法を設定する。
     * @param value 削除方法
     */
    public static boolean setInfoDeletion(Context context, int value) {
        return setInt(context, PREF_NAME, MODE, "info_deletion", value);
    }

    /**
     * 指定された値の削除方法か
     * @param value 削除方法
     * @return 指定値ならtrue
     */
    protected static boolean isInfoDeletion(Context context, int value) {
        return getInfoDeletion(context) == value;
    }

    /**
     * 削除しない設定か
     * @return true:削除しない
     */
    public static boolean isInfoDeletionDisactive(Context context) {
        return isInfoDeletion(context, INFO_DELETION_DISACTIVE);
    }

    /**
     * ﾕｰｻﾞｰ操作設定か
     * @return true:ﾕｰｻﾞｰ操作
     */
    public static boolean isInfoDeletionActive(Context context) {
        return isInfoDeletion(context, INFO_DELETION_ACTIVE);
    }

    /**
     * サーバーファイルタップ操作取得
     * @return 操作内容。参照、ダウンロード
     */
    public static int getOnServerFileTap(Context context) {
        // The server and local tap settings use separate keys but share the same default,
        // DEFAULT_ON_FILE_TAP.
        return getInt(context, PREF_NAME, MODE, "on_file_tap_server", DEFAULT_ON_FILE_TAP);
    }

    /**
     * サーバーファイルタップ操作設定
     * @param value 操作内容
     */
    public static boolean setOnServerFileTap(Context context, int value) {
        return setInt(context, PREF_NAME, MODE, "on_file_tap_server", value);
    }

    /**
     * ローカルファイルタップ操作取得
     * @return 操作内容。参照、ダウンロード
     */
    public static int getOnLocalFileTap(Context context) {
        return getInt(context, PREF_NAME, MODE, "on_file_tap_local", DEFAULT_ON_FILE_TAP);
    }

    /**
     * ローカルファイルタップ操作設定
     * @param value 操作内容
     */
    public static boolean setOnLocalFileTap(Context context, int value) {
        return setInt(context, PREF_NAME, MODE, "on_file_tap_local", value);
    }

    /**
     * サーバーファイルタップ時の操作が指定値か
     * @param value 操作内容
     * @return 指定値ならtrue
     */
    protected static boolean isOnServerFileTap(Context context, int value) {
        return getOnServerFileTap(context) == value;
    }

    /**
     * ローカルファイルタップ時の操作が指定値か
     * @param value タップ時操作
     * @return 指定値ならtrue
     */
    protected static boolean isOnLocalFileTap(Context context, int value) {
        return getOnLocalFileTap(context) == value;
    }

    /**
     * サーバーファイルタップ時の操作が参照か
     * @return 参照ならtrue
     */
    public static boolean isOnServerFileTapBrowse(Context context) {
        // The server checks use the ON_FILE_TAP_BROWSE and ON_FILE_TAP_DOWNLOAD constants, while
        // the local checks below compare against the literals 0 and 1.
        return isOnServerFileTap(context, ON_FILE_TAP_BROWSE);
    }

    /**
     * サーバーファイルタップ時の操作がダウンロードか
     * @return ダウンロードならtrue
     */
    public static boolean isOnServerFileTapDownload(Context context) {
        return isOnServerFileTap(context, ON_FILE_TAP_DOWNLOAD);
    }

    /**
     * ローカルファイルタップ時の操作が参照か
     * @return 参照ならtrue
     */
    public static boolean isOnLocalFileTapBrowse(Context context) {
        return isOnLocalFileTap(context, 0);
    }

    /**
     * ローカルファイルタップ時の操作がダウンロードか
     * @return ダウンロードならtrue
     */
    public static boolean isOnLocalFileTapDownload(Context context) {
        return isOnLocalFileTap(context, 1);
    }

    /**
     * 縦向き時レイアウト取得
     * @return 縦向き時レイアウト
     */
    public static int getPortraitLayout(Context context) {
        return getInt(context, PREF_NAME, MODE, "portrait_layout", DEFAULT_PORTRAIT_LAYOUT);
    }

    /**
     * 縦向き時レイアウト設定
     * @param value 縦向き時レイアウト
     */
    public static boolean setPortraitLayout(Context context, int value) {
        return setInt(context, PREF_NAME, MODE, "portrait_layout", value);
    }

    /**
     * 縦向き時レイアウトが指定値か
     * @param value 縦向き時レイアウト
     * @return 指定値ならtrue
     */
    protected static boolean isPortraitLayout(Context context, int value) {
        return getPortraitLayout(context) == value;
    }

    /**
     * 縦向き時レイアウトが横長3分割か
     * @return 横長3分割ならtrue
     */
    public static boolean isPortraitLayoutHorizontal(Context context) {
        // For both orientations, layout code 1 is tested as horizontal and 2 as vertical; any
        // other stored value makes both predicates false.
        return isPortraitLayout(context, 1);
    }

    /**
     * 縦向き時レイアウトが縦長3分割か
     * @return 縦長3分割ならtrue
     */
    public static boolean isPortraitLayoutVertical(Context context) {
        return isPortraitLayout(context, 2);
    }

    /**
     * 横向き時レイアウト取得
     * @return 横向き時レイアウト
     */
    public static int getLandscapeLayout(Context context) {
        return getInt(context, PREF_NAME, MODE, "landscape_layout", DEFAULT_LANDSCAPE_LAYOUT);
    }

    /**
     * 横向き時レイアウト設定
     * @param value 横向き時レイアウト
     */
    public static boolean setLandscapeLayout(Context context, int value) {
        return setInt(context, PREF_NAME, MODE, "landscape_layout", value);
    }

    /**
     * 横向き時レイアウトが指定値か
     * @param value 横向き時レイアウト
     * @return 指定値ならtrue
     */
    protected static boolean isLandscapeLayout(Context context, int value) {
        return getLandscapeLayout(context) == value;
    }

    /**
     * 横向き時レイアウトが横長3分割か
     * @return 横長3分割ならtrue
     */
    public static boolean isLandscapeLayoutHorizontal(Context context) {
        return isLandscapeLayout(context, 1);
    }

    /**
     * 横向き時レイアウトが縦長3分割か
     * @return 縦長3分割ならtrue
     */
    public static boolean isLandscapeLayoutVertical(Context context) {
        return isLandscapeLayout(context, 2);
    }

    /**
     * リポジトリ数取得
     * @return リポジトリ数
     */
    public static int getRepositoryCount(Context context) {
        // Uses the helper form without a default, so the value for an absent key comes from
        // AbstPreferences.
        return getInt(context, PREF_NAME, MODE, KEY_REPOSITORY_COUNT);
    }

    /**
     * リポジトリ数設定
     * @param value リポジトリ数
     */
    public static boolean setRepositoryCount(Context context, int value) {
        return setInt(context, PREF_NAME, MODE, KEY_REPOSITORY_COUNT
        , value);
    }

    /**
     * リポジトリリスト取得する。
     * @return リポジトリリスト
     */
    public static ArrayList<IRowItem> getRepositoryList(Context context) {
        ArrayList<IRowItem> list = new ArrayList<IRowItem>();

        // リポジトリ数取得
        int repoCount = getRepositoryCount(context);
        
        // 指定されたリポジトリの情報取得
        for (int i = 0; i < repoCount; i++) {
            list.add(RepositoryPreferences.getRepositoryListItemContent(context,i));
        }
        return list;
    }

    public static Uri getTreeUri(Context context){
        // Stored as the Uri's string form and parsed back; an absent entry returns null instead of
        // being parsed.
        String uri=getString(context,PREF_NAME,MODE,"tree_uri",null);
        if(uri!=null){
            return Uri.parse(uri);
        }else {
            return null;
        }
    }
    public static boolean setTreeUri(Context context,Uri uri){
        // uri.toString() is called directly, so a null uri throws NullPointerException.
        return setString(context,PREF_NAME,MODE,"tree_uri",uri.toString());
    }
    public static Uri getTreeUri(Context context,String treeId){
    	// A null treeId uses the unsuffixed "tree_uri" key. Otherwise the id is appended, e.g.
    	// treeId "abc" reads "tree_uri-abc", so each tree keeps its own URI.
    	if(treeId==null){ return getTreeUri(context);}
        String uri=getString(context,PREF_NAME,MODE,"tree_uri-"+treeId,null);
        if(uri!=null){
            return Uri.parse(uri);
        }else {
            return null;
        }
    }
    public static boolean setTreeUri(Context context,Uri uri,String treeId){
    	// Mirrors getTreeUri: the same null check picks the same key, so values written here are
    	// read back there.
    	if(treeId==null){ return setTreeUri(context,uri);}
        return setString(context,PREF_NAME,MODE,"tree_uri-"+treeId,uri.toString());
    }
    //ｱﾌﾟﾘ初回起動時のﾛｰｶﾙﾌｧｲﾙ保存ﾊﾟｽ取得(変更項目は除く)
    public static String getFirstBootLocalPath(Context context){
        return getString(context, PREF_NAME, MODE, KEY_FIRST_BOOT_LOCAL_PATH,DEFAULT_BOOT_SERVER_PATH);
    }
    //ｱﾌﾟﾘ初回起動時のﾛｰｶﾙﾌｧｲﾙ保存ﾊﾟｽ設定
    public static boolean setFirstBootLocalPath(Context context, String value){
        return setString(context, PREF_NAME, MODE, KEY_FIRST_BOOT_LOCAL_PATH
                , value);
    }
    //ｱﾌﾟﾘ2回目以降起動時のﾛｰｶﾙﾌｧｲﾙ保存ﾊﾟｽ取得(変更項目)
    public static String getSecondBootLocalPath(Context context){
        // When nothing has been saved, the default is recomputed from the string resource on every
        // call.
        return getString(context, PREF_NAME, MODE, KEY_SECOND_BOOT_LOCAL_PATH,getBootLocalPath(context));
    }
    //ｱﾌﾟﾘ2回目以降起動時のﾛｰｶﾙﾌｧｲﾙ保存ﾊﾟｽ設定
    public static boolean setSecondBootLocalPath(Context context, String value){
        return setString(context, PREF_NAME, MODE, KEY_SECOND_BOOT_LOCAL_PATH
                , value);
    }

    /**
     * ﾘﾎﾟｼﾞﾄﾘが選択されていない時の選択済みﾘﾎﾟｼﾞﾄﾘ番号取得
     * @return  選択し直し時の選択済みﾘﾎﾟｼﾞﾄﾘ番号
     */
    public static int getLastSelectedRepositoryIndex(Context context){
        return getInt(context, PREF_NAME, MODE,KEY_LAST_SELECTED_REPOSITORY_INDEX,DEFAULT_REPOSITORY_INDEX);
    }
    /**
     * ﾘﾎﾟｼﾞﾄﾘが選択されていない時の選択済みﾘﾎﾟｼﾞﾄﾘ番号設定
     * @param index  選択し直し時の選択済みﾘﾎﾟｼﾞﾄﾘ番号
     */
    public static boolean setLastSelectedRepositoryIndex(Context context,int index){
        return setInt(context, PREF_NAME, MODE,KEY_LAST_SELECTED_REPOSITORY_INDEX,index);
    }
    /**
     * ﾂｱｰ画面の表示・非表示取得
     * @return ﾂｱｰ画面表示設定値
     */
    public static int getTourViewed(Context context){
        // Returns 0 when nothing is stored, the same value deleteAllInfo writes back.
        return getInt(context, PREF_NAME, MODE, TOUR_VIEWED,0);
    }
    /**
     * ﾂｱｰ画面の表示・非表示設定
     * @param value ﾂｱｰ画面表示設定値
     */
    public static boolean setTourViewed(Context context, int value){
        return setInt(context, PREF_NAME, MODE, TOUR_VIEWED
                , value);
    }
    /**
     * ﾃﾞﾊﾞｲｽIDを取得する。
     * @return ﾃﾞﾊﾞｲｽID
     */
    public static String getDeviceId(Context context) {
        // Returns null when no device id has been saved; deleteAllInfo does not clear it.
        return getString(context, PREF_NAME, MODE, KEY_DEVICE_ID, null);
    }

    /**
     * ﾃﾞﾊﾞｲｽIDを設定する。
     * @param value ﾃﾞﾊﾞｲｽID
     */
    public static boolean setDeviceId(Context context, String value) {
        return setString(context, PREF_NAME, MODE, KEY_DEVICE_ID, value);
    }

    /**
     * 全データを削除する。（消去処理）
     */
    public static void deleteAllInfo(Context context){
        // Resets settings in place rather than deleting the file; the device id, tree URIs and
        // last selected repository index are left as they are.
        setLocking(context, false);
        // Goes through setCryptoPasscode, which also clears the older plain passcode entry.
        setPasscode(context, null);
        setInfoDeletion(context, DEFAULT_INFO_DELETION);
        setAuthLimit(context, DEFAULT_AUTH_LIMIT);
        // Raises a static flag on AppPreferenceFragment for that class to read; the flag is not
        // stored in preferences.
        AppPreferenceFragment.allDeleteFlag=true;
        setOnServerFileTap(context, DEFAULT_ON_FILE_TAP);
        setOnLocalFileTap(context, DEFAULT_ON_FILE_TAP);
        setPortraitLayout(context, DEFAULT_PORTRAIT_LAYOUT);
        setLandscapeLayout(context, DEFAULT_LANDSCAPE_LAYOUT);
        setFirstBootLocalPath(context,null);
        // Writes the resource-based default path explicitly rather than leaving the key to its
        // read default.
        setSecondBootLocalPath(context,getBootLocalPath(context));
        // Only the count is zeroed: per-repository entries in RepositoryPreferences remain, but
        // getRepositoryList no longer reads them.
        setRepositoryCount(context,0);
        setTourViewed(context,0);

    }

}
