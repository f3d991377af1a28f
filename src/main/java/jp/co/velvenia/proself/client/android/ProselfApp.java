/*
 * Holds process-wide state for the app as its Application subclass: instance fields for the
 * currently selected resource, two browsing slots and two upload slots of credentials, and an SSO
 * user and token, plus static flags and maps shared by every caller. onCreate resets all four
 * slots, cancels every notification the app has posted, reads the installed version name and
 * generates a random user and password for the local server. Callers working on one of two content
 * panes pass a resId, and the paired get, set and clear methods route that id to the first or the
 * second slot. Logged-in sessions are cached in a static map under string keys built by
 * createKeyString.
 */
package jp.co.velvenia.proself.client.android;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfoList;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.util.SDCardUtils;
import jp.co.velvenia.proself.client.android.util.login.RepositoryLogin;
import jp.co.velvenia.proself.client.android.util.sort.SortUtils.SortOrder;

/**
 * アプリケーションのグローバルで保持する変数を保持
 *
 */
public class ProselfApp extends Application {

    /**
     * バージョン<br>
     * アプリケーション起動時に更新。
     */
    private static String versionName = "0.00";
    /**
     * Public static, so one value is shared by every component in the process; it starts false
     * when the class loads and lasts until the process ends.
     */
    public static boolean duringLogoutFlag = false;

    /**
     * 選択したリソースのインデックス
     */
    private int selectPosition;
    /**
     * 選択したリソースのURL
     */
    private String selectUrl;
    /**
     * 選択したリソースのパス
     */
    private String selectPath;
    /**
     * 選択したリソースの名称
     */
    private String selectName;
    /**
     * 選択したフォルダの名称
     */
    private String selectFolderName;
    /**
     * 選択したリソースの名称
     */
    private String[] selectResourceNames;
    /**
     * アップロード時に選択したリソースが存在するかどうか
     */
    private boolean selectUploadFlag;
    /**
     * コピー／移動時に選択したリソースのパス
     */
    private String selectResourcePath;
    /**
     * コピー／移動時に選択したリソースのパス一覧
     */
    private String[] selectResourcePaths;

    /**
     * 1つスレッドにつき、セッションを持つ為、最低以下をグローバル保持
     * ログイン済みかの判定用
     */
    private static HashMap<String, RepositoryLogin> RepositoryLoginMap = new HashMap<String, RepositoryLogin>();
    /**
     * アクセスするリポジトリのドメイン
     */
    private static String domain = "";
    /**
     * 自動ログインリスト
     */
    public static AutoLoginServerInfoList autoLoginServerInfos = new AutoLoginServerInfoList();
    /**
     * サーバログインの認証キー
     */
    private String ssotoken;
    /**
     * サーバログインのログインユーザ名
     */
    private String ssoUser;
    /**
     * サーバログイン時の2点認証 フラグ
     */
    public static boolean SSOLoginFlag = false;
    /**
     * サーバログイン時の2点認証 フラグ
     */
    public static boolean deepSSOLoginFlag = false;

    /**
     * Filled once per process by onCreate with 10 random characters each, so both values stay the
     * same while the process runs and change only when a new process starts.
     */
    public static String localServerUser;
    public static String localServerPassword;
    public static boolean selectNotCacheFlag = false; // キャッシュを使わず、常にリロードのフラグ
    public static boolean moveToApplicationFolderFlag = false; // キャッシュのデータを次に開くアプリにコピーして再転送するのを防止するフラグ

    public static boolean timeoutPasscodeFlag = false; // タイムアウト後、パスコード待ちを維持するフラグ

    /**
     * 取得済の自動ログイン設定一覧設定状態トラッキング
     */
    private boolean localDeepFlag = false;

    public int getSelectPosition() {
        return this.selectPosition;
    }

    public void setSelectPosition(int position) {
        this.selectPosition = position;
    }

    public String getSelectUrl() {
        return this.selectUrl;
    }

    public void setSelectUrl(String url) {
        this.selectUrl = url;
    }

    public String getSelectPath() {
        return this.selectPath;
    }

    public void setSelectPath(String path) {
        this.selectPath = path;
    }

    public String getSelectName() {
        return this.selectName;
    }

    public void setSelectName(String name) {
        this.selectName = name;
    }

    public String getSelectFolderName() {
        return this.selectFolderName;
    }

    public void setSelectFolderName(String name) {
        this.selectFolderName = name;
    }

    public String[] getSelectResourceNames() {
        return this.selectResourceNames;
    }

    /**
     * The array is stored by reference, and the getter returns that same reference, so a caller
     * that edits the array changes the stored selection.
     */
    public void setSelectResourceNames(String[] names) {
        this.selectResourceNames = names;
    }

    public boolean isSelectUploadFlag() {
        return selectUploadFlag;
    }

    public void setSelectUploadFlag(boolean selectUploadFlag) {
        this.selectUploadFlag = selectUploadFlag;
    }

    public String getSelectResourcePath() {
        return this.selectResourcePath;
    }

    public void setSelectResourcePath(String path) {
        this.selectResourcePath = path;
    }

    public String[] getSelectResourcePaths() {
        return this.selectResourcePaths;
    }

    public void setSelectResourcePaths(String[] paths) {
        this.selectResourcePaths = paths;
    }

    /**
     * domain is static, unlike the selection fields, so code without an Application reference can
     * read it; it starts as an empty string.
     */
    public static String getDomain() {
        return domain;
    }

    /**
     * Stored as given, so passing null replaces the initial empty string and getDomain then
     * returns null.
     */
    public static void setDomain(String domainTmp) {
        domain = domainTmp;
    }

    public String getSsoUser() {
        return ssoUser;
    }

    public void setSsoUser(String ssoUser) {
        this.ssoUser = ssoUser;
    }

    public String getSsotoken() {
        return ssotoken;
    }

    /**
     * Token and user are per-instance fields, unlike the static SSO flags, and
     * clearSSORepositoryInfo sets both back to null.
     */
    public void setSsotoken(String ssotoken) {
        this.ssotoken = ssotoken;
    }

    public void setLocalDeepFlag(boolean localDeepFlag) {
        this.localDeepFlag = localDeepFlag;
    }

    public boolean isLocalDeepFlag() {
        return localDeepFlag;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so getProselfApplicationContext returns non-null from here until
        // onTerminate; before onCreate runs it returns null.
        proselfApplicationContext = this;

        // 起動毎に各リポジトリの接続情報の破棄
        clearFirstRepositoryInfo();
        // Each clear call restores the slot to the same defaults the field initializers give
        // (index -1, null strings, name-ascending sort), so all four slots start in a known empty
        // state.
        clearFirstUploadInfo();
        clearSecondRepositoryInfo();
        clearSecondUploadInfo();

        // 起動時に進行中の全通知を強制的に削除
        NotificationManager man = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        man.cancelAll();

        // バージョン情報取得
        PackageInfo packageInfo = null;
        // If the package lookup throws, the exception is only logged as a warning with its class
        // name and message, and versionName keeps its earlier value, "0.00" in a new process.
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
        }

        // 内部サーバは一つ、起動時に生成
        localServerUser = generateRandomString(10);
        localServerPassword = generateRandomString(10);
    }

    private static Context proselfApplicationContext = null;

    /**
     * Returns null before onCreate has run and after onTerminate, so callers outside that window
     * must handle null.
     */
    public static Context getProselfApplicationContext() {
        return proselfApplicationContext;
    }

    /**
     * Builds the string by drawing characters one at a time, each chosen uniformly from a
     * 74-character alphabet (26 lower-case, 26 upper-case, 10 digits, 12 symbols) by index. For
     * example, nextInt(74) returning 26 appends 'A'. With a length of zero or less the loop never
     * runs and an empty string is returned.
     */
    private String generateRandomString(int length) {
        StringBuilder strb = new StringBuilder();
        String string = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_&@#%^*+/!$";
        // A new SecureRandom is created on each call; onCreate calls this method twice, once for
        // the user and once for the password.
        Random rand = new SecureRandom();
        while (strb.length() < length) {
            strb.append(string.charAt(rand.nextInt(string.length())));
        }
        return strb.toString();
    }

    /**
     * Resets every selection field to an empty value rather than null: empty strings, empty arrays
     * and position -1, so callers can read lengths without null checks after a reset. Until this
     * is first called, the same fields are null and the position is 0, since nothing else sets
     * them.
     */
    public void clearSelectInfos() {
        selectPath = selectName = selectFolderName = "";
        selectResourceNames = new String[]{};
        selectPosition = -1;
        selectUrl = "";
        selectUploadFlag = false;

        selectResourcePath = "";
        selectResourcePaths = new String[]{};
    }

    @Override
    public void onTerminate() {
        // The static context is dropped first, so getProselfApplicationContext already returns
        // null while cache files are deleted; the cleanup uses getApplicationContext instead.
        proselfApplicationContext = null;

        // SDカードのキャッシュディレクトリ内のファイル全削除
        SDCardUtils.clearSDCardChacheDirFiles(getApplicationContext());

        super.onTerminate();
    }

    public void setLocking() {
        AppPreferences.getPasscode(this);
    }

    /** リポジトリ１のインデックス */
    private int firstRepositoryIndex = -1;
    /** リポジトリ１のユーザ */
    private String firstRepositoryUser;
    /** リポジトリ１のパスワード */
    private String firstRepositoryPassword;
    /** リポジトリ１のプロキシユーザ */
    private String firstRepositoryProxyUser;
    /** リポジトリ１のプロキシパスワード */
    private String firstRepositoryProxyPassword;
    /** リポジトリ１のソート順 */
    private SortOrder firstRepositorySortOrder = SortOrder.SORT_BY_NAME_ASC;

    /** アップロード１のインデックス */
    private int firstUploadIndex = -1;
    /** アップロード１のユーザ */
    private String firstUploadUser;
    /** アップロード１のパスワード */
    private String firstUploadPassword;
    /** アップロード１のプロキシユーザ */
    private String firstUploadProxyUser;
    /** アップロード１のプロキシパスワード */
    private String firstUploadProxyPassword;
    /** アップロード１のパス */
    private String firstUploadPath;
    /** アップロード１のソート順 */
    private SortOrder firstUploadSortOrder = SortOrder.SORT_BY_NAME_ASC;

    /**
     * First-slot getters and setters are plain field accesses; the resId-based methods further
     * down route to them whenever resId is not second_content.
     */
    public int getFirstRepositoryIndex() {
        return firstRepositoryIndex;
    }

    public void setFirstRepositoryIndex(int firstRepositoryIndex) {
        this.firstRepositoryIndex = firstRepositoryIndex;
    }

    public String getFirstRepositoryUser() {
        return firstRepositoryUser;
    }

    public void setFirstRepositoryUser(String firstRepositoryUser) {
        this.firstRepositoryUser = firstRepositoryUser;
    }

    public String getFirstRepositoryPassword() {
        return firstRepositoryPassword;
    }

    public void setFirstRepositoryPassword(String firstRepositoryPassword) {
        this.firstRepositoryPassword = firstRepositoryPassword;
    }

    public String getFirstRepositoryProxyUser() {
        return firstRepositoryProxyUser;
    }

    public void setFirstRepositoryProxyUser(String firstRepositoryProxyUser) {
        this.firstRepositoryProxyUser = firstRepositoryProxyUser;
    }

    public String getFirstRepositoryProxyPassword() {
        return firstRepositoryProxyPassword;
    }

    public void setFirstRepositoryProxyPassword(
            String firstRepositoryProxyPassword) {
        this.firstRepositoryProxyPassword = firstRepositoryProxyPassword;
    }

    public SortOrder getFirstRepositorySortOrder() {
        return firstRepositorySortOrder;
    }

    public void setFirstRepositorySortOrder(SortOrder firstRepositorySortOrder) {
        this.firstRepositorySortOrder = firstRepositorySortOrder;
    }

    public int getFirstUploadIndex() {
        return firstUploadIndex;
    }

    public void setFirstUploadIndex(int firstUploadIndex) {
        this.firstUploadIndex = firstUploadIndex;
    }

    public String getFirstUploadUser() {
        return firstUploadUser;
    }

    public void setFirstUploadUser(String firstUploadUser) {
        this.firstUploadUser = firstUploadUser;
    }

    public String getFirstUploadPassword() {
        return firstUploadPassword;
    }

    public void setFirstUploadPassword(String firstUploadPassword) {
        this.firstUploadPassword = firstUploadPassword;
    }

    public String getFirstUploadProxyUser() {
        return firstUploadProxyUser;
    }

    public void setFirstUploadProxyUser(String firstUploadProxyUser) {
        this.firstUploadProxyUser = firstUploadProxyUser;
    }

    public String getFirstUploadProxyPassword() {
        return firstUploadProxyPassword;
    }

    public void setFirstUploadProxyPassword(String firstUploadProxyPassword) {
        this.firstUploadProxyPassword = firstUploadProxyPassword;
    }

    public String getFirstUploadPath() {
        return firstUploadPath;
    }

    public void setFirstUploadPath(String firstUploadPath) {
        this.firstUploadPath = firstUploadPath;
    }

    public SortOrder getFirstUploadSortOrder() {
        return firstUploadSortOrder;
    }

    public void setFirstUploadSortOrder(SortOrder firstUploadSortOrder) {
        this.firstUploadSortOrder = firstUploadSortOrder;
    }

    /**
     * Restores the first browsing slot to its initial state: index -1 as the no-selection marker,
     * all credentials null and sort by name ascending, matching the field initializers.
     */
    public void clearFirstRepositoryInfo() {
        firstRepositoryIndex = -1;
        firstRepositoryUser = null;
        firstRepositoryPassword = null;
        firstRepositoryProxyUser = null;
        firstRepositoryProxyPassword = null;
        firstRepositorySortOrder = SortOrder.SORT_BY_NAME_ASC;
    }

    /**
     * Same reset for the first upload slot, which also sets the upload path back to null.
     */
    public void clearFirstUploadInfo() {
        firstUploadIndex = -1;
        firstUploadUser = null;
        firstUploadPassword = null;
        firstUploadProxyUser = null;
        firstUploadProxyPassword = null;
        firstUploadPath = null;
        firstUploadSortOrder = SortOrder.SORT_BY_NAME_ASC;
    }

    /** リポジトリ２のインデックス */
    private int secondRepositoryIndex = -1;
    /** リポジトリ２のユーザ */
    private String secondRepositoryUser;
    /** リポジトリ２のパスワード */
    private String secondRepositoryPassword;
    /** リポジトリ２のプロキシユーザ */
    private String secondRepositoryProxyUser;
    /** リポジトリ２のプロキシパスワード */
    private String secondRepositoryProxyPassword;
    /** リポジトリ２のソート順 */
    private SortOrder secondRepositorySortOrder = SortOrder.SORT_BY_NAME_ASC;

    /** アップロード２のインデックス */
    private int secondUploadIndex = -1;
    /** アップロード２のユーザ */
    private String secondUploadUser;
    /** アップロード２のパスワード */
    private String secondUploadPassword;
    /** アップロード２のプロキシユーザ */
    private String secondUploadProxyUser;
    /** アップロード２のプロキシパスワード */
    private String secondUploadProxyPassword;
    /** アップロード２のパス */
    private String secondUploadPath;
    /** アップロード２のソート順 */
    private SortOrder secondUploadSortOrder = SortOrder.SORT_BY_NAME_ASC;

    /**
     * Second-slot accessors mirror the first-slot ones field for field; the two slots share no
     * storage, so writing one never changes the other.
     */
    public int getSecondRepositoryIndex() {
        return secondRepositoryIndex;
    }

    public void setSecondRepositoryIndex(int secondRepositoryIndex) {
        this.secondRepositoryIndex = secondRepositoryIndex;
    }

    public String getSecondRepositoryUser() {
        return secondRepositoryUser;
    }

    public void setSecondRepositoryUser(String secondRepositoryUser) {
        this.secondRepositoryUser = secondRepositoryUser;
    }

    public String getSecondRepositoryPassword() {
        return secondRepositoryPassword;
    }

    public void setSecondRepositoryPassword(String secondRepositoryPassword) {
        this.secondRepositoryPassword = secondRepositoryPassword;
    }

    public String getSecondRepositoryProxyUser() {
        return secondRepositoryProxyUser;
    }

    public void setSecondRepositoryProxyUser(String secondRepositoryProxyUser) {
        this.secondRepositoryProxyUser = secondRepositoryProxyUser;
    }

    public String getSecondRepositoryProxyPassword() {
        return secondRepositoryProxyPassword;
    }

    public void setSecondRepositoryProxyPassword(
            String secondRepositoryProxyPassword) {
        this.secondRepositoryProxyPassword = secondRepositoryProxyPassword;
    }

    public SortOrder getSecondRepositorySortOrder() {
        return secondRepositorySortOrder;
    }

    public void setSecondRepositorySortOrder(SortOrder secondRepositorySortOrder) {
        this.secondRepositorySortOrder = secondRepositorySortOrder;
    }

    public int getSecondUploadIndex() {
        return secondUploadIndex;
    }

    public void setSecondUploadIndex(int secondUploadIndex) {
        this.secondUploadIndex = secondUploadIndex;
    }

    public String getSecondUploadUser() {
        return secondUploadUser;
    }

    public void setSecondUploadUser(String secondUploadUser) {
        this.secondUploadUser = secondUploadUser;
    }

    public String getSecondUploadPassword() {
        return secondUploadPassword;
    }

    public void setSecondUploadPassword(String secondUploadPassword) {
        this.secondUploadPassword = secondUploadPassword;
    }

    public String getSecondUploadProxyUser() {
        return secondUploadProxyUser;
    }

    public void setSecondUploadProxyUser(String secondUploadProxyUser) {
        this.secondUploadProxyUser = secondUploadProxyUser;
    }

    public String getSecondUploadProxyPassword() {
        return secondUploadProxyPassword;
    }

    public void setSecondUploadProxyPassword(String secondUploadProxyPassword) {
        this.secondUploadProxyPassword = secondUploadProxyPassword;
    }

    public String getSecondUploadPath() {
        return secondUploadPath;
    }

    public void setSecondUploadPath(String secondUploadPath) {
        this.secondUploadPath = secondUploadPath;
    }

    public SortOrder getSecondUploadSortOrder() {
        return secondUploadSortOrder;
    }

    public void setSecondUploadSortOrder(SortOrder secondUploadSortOrder) {
        this.secondUploadSortOrder = secondUploadSortOrder;
    }

    /**
     * Uses the same defaults as clearFirstRepositoryInfo, so a cleared second slot is
     * indistinguishable from a cleared first one.
     */
    public void clearSecondRepositoryInfo() {
        secondRepositoryIndex = -1;
        secondRepositoryUser = null;
        secondRepositoryPassword = null;
        secondRepositoryProxyUser = null;
        secondRepositoryProxyPassword = null;
        secondRepositorySortOrder = SortOrder.SORT_BY_NAME_ASC;
    }

    /**
     * Same reset as clearFirstUploadInfo, applied to the second upload slot, path included.
     */
    public void clearSecondUploadInfo() {
        secondUploadIndex = -1;
        secondUploadUser = null;
        secondUploadPassword = null;
        secondUploadProxyUser = null;
        secondUploadProxyPassword = null;
        secondUploadPath = null;
        secondUploadSortOrder = SortOrder.SORT_BY_NAME_ASC;
    }

    /**
     * Routing rule shared by every resId method below: only a resId equal to second_content
     * selects the second slot; any other value, including 0 or an unrelated view id, falls through
     * to the first. For example, a call passing second_content returns secondRepositoryIndex,
     * while any other id returns firstRepositoryIndex.
     */
    public int getRepositoryIndex(int resId) {
        if (resId != R.id.second_content) {
            return getFirstRepositoryIndex();
        }
        return getSecondRepositoryIndex();
    }

    /**
     * Setters use the same test as getters, so a value written with one resId is read back only by
     * a getter given an id on the same side of that test.
     */
    public void setRepositoryIndex(int resId, int index) {
        if (resId != R.id.second_content) {
            setFirstRepositoryIndex(index);
        } else {
            setSecondRepositoryIndex(index);
        }
    }

    /**
     * Returns null for a slot whose user was never set or has just been cleared.
     */
    public String getRepositoryUser(int resId) {
        if (resId != R.id.second_content) {
            return getFirstRepositoryUser();
        }
        return getSecondRepositoryUser();
    }

    public void setRepositoryUser(int resId, String user) {
        if (resId != R.id.second_content) {
            setFirstRepositoryUser(user);
        } else {
            setSecondRepositoryUser(user);
        }
    }

    public String getRepositoryPassword(int resId) {
        if (resId != R.id.second_content) {
            return getFirstRepositoryPassword();
        }
        return getSecondRepositoryPassword();
    }

    /**
     * The password is kept as a plain string field until a later setter or the matching clear
     * method replaces it.
     */
    public void setRepositoryPassword(int resId, String password) {
        if (resId != R.id.second_content) {
            setFirstRepositoryPassword(password);
        } else {
            setSecondRepositoryPassword(password);
        }
    }

    public String getRepositoryProxyUser(int resId) {
        if (resId != R.id.second_content) {
            return getFirstRepositoryProxyUser();
        }
        return getSecondRepositoryProxyUser();
    }

    public void setRepositoryProxyUser(int resId, String proxyUser) {
        if (resId != R.id.second_content) {
            setFirstRepositoryProxyUser(proxyUser);
        } else {
            setSecondRepositoryProxyUser(proxyUser);
        }
    }

    public String getRepositoryProxyPassword(int resId) {
        if (resId != R.id.second_content) {
            return getFirstRepositoryProxyPassword();
        }
        return getSecondRepositoryProxyPassword();
    }

    public void setRepositoryProxyPassword(int resId, String proxyPassword) {
        if (resId != R.id.second_content) {
            setFirstRepositoryProxyPassword(proxyPassword);
        } else {
            setSecondRepositoryProxyPassword(proxyPassword);
        }
    }

    /**
     * Clearing never leaves the sort order null, since it restores SORT_BY_NAME_ASC, but the
     * setter below stores whatever it is given, null included.
     */
    public SortOrder getRepositorySortOrder(int resId) {
        if (resId != R.id.second_content) {
            return getFirstRepositorySortOrder();
        }
        return getSecondRepositorySortOrder();
    }

    public void setRepositorySortOrder(int resId, SortOrder sortOrder) {
        if (resId != R.id.second_content) {
            setFirstRepositorySortOrder(sortOrder);
        } else {
            setSecondRepositorySortOrder(sortOrder);
        }
    }

    /**
     * The upload index is kept apart from the browsing index of the same pane, so the two can hold
     * different values for one resId.
     */
    public int getUploadIndex(int resId) {
        if (resId != R.id.second_content) {
            return getFirstUploadIndex();
        }
        return getSecondUploadIndex();
    }

    public void setUploadIndex(int resId, int index) {
        if (resId != R.id.second_content) {
            setFirstUploadIndex(index);
        } else {
            setSecondUploadIndex(index);
        }
    }

    public String getUploadUser(int resId) {
        if (resId != R.id.second_content) {
            return getFirstUploadUser();
        }
        return getSecondUploadUser();
    }

    public void setUploadUser(int resId, String user) {
        if (resId != R.id.second_content) {
            setFirstUploadUser(user);
        } else {
            setSecondUploadUser(user);
        }
    }

    public String getUploadPassword(int resId) {
        if (resId != R.id.second_content) {
            return getFirstUploadPassword();
        }
        return getSecondUploadPassword();
    }

    public void setUploadPassword(int resId, String password) {
        if (resId != R.id.second_content) {
            setFirstUploadPassword(password);
        } else {
            setSecondUploadPassword(password);
        }
    }

    public String getUploadProxyUser(int resId) {
        if (resId != R.id.second_content) {
            return getFirstUploadProxyUser();
        }
        return getSecondUploadProxyUser();
    }

    public void setUploadProxyUser(int resId, String proxyUser) {
        if (resId != R.id.second_content) {
            setFirstUploadProxyUser(proxyUser);
        } else {
            setSecondUploadProxyUser(proxyUser);
        }
    }

    public String getUploadProxyPassword(int resId) {
        if (resId != R.id.second_content) {
            return getFirstUploadProxyPassword();
        }
        return getSecondUploadProxyPassword();
    }

    public void setUploadProxyPassword(int resId, String proxyPassword) {
        if (resId != R.id.second_content) {
            setFirstUploadProxyPassword(proxyPassword);
        } else {
            setSecondUploadProxyPassword(proxyPassword);
        }
    }

    /**
     * Only upload slots carry a path; after clearUploadInfo for the same resId this returns null.
     */
    public String getUploadPath(int resId) {
        if (resId != R.id.second_content) {
            return getFirstUploadPath();
        }
        return getSecondUploadPath();
    }

    public void setUploadPath(int resId, String path) {
        if (resId != R.id.second_content) {
            setFirstUploadPath(path);
        } else {
            setSecondUploadPath(path);
        }
    }

    public SortOrder getUploadSortOrder(int resId) {
        if (resId != R.id.second_content) {
            return getFirstUploadSortOrder();
        }
        return getSecondUploadSortOrder();
    }

    /**
     * Stores the value as given with no null check, following the same second_content routing.
     */
    public void setUploadSortOrder(int resId, SortOrder sortOrder) {
        if (resId != R.id.second_content) {
            setFirstUploadSortOrder(sortOrder);
        } else {
            setSecondUploadSortOrder(sortOrder);
        }
    }

    /**
     * Clears only the browsing slot for the pane; that pane's upload slot and the SSO fields keep
     * their values.
     */
    public void clearRepositoryInfo(int resId) {
        if (resId != R.id.second_content) {
            clearFirstRepositoryInfo();
        } else {
            clearSecondRepositoryInfo();
        }
    }

    /**
     * Nulls only the SSO user and token; SSOLoginFlag and deepSSOLoginFlag keep their values, and
     * no resId slot is touched.
     */
    public void clearSSORepositoryInfo() {
        ssoUser = null;
        ssotoken = null;
    }

    /**
     * Counterpart of clearRepositoryInfo for upload slots, with the same routing rule.
     */
    public void clearUploadInfo(int resId) {
        if (resId != R.id.second_content) {
            clearFirstUploadInfo();
        } else {
            clearSecondUploadInfo();
        }
    }

    /**
     * Returns "0.00" until onCreate has read the package info, and keeps returning it if that
     * lookup failed.
     */
    public static String getVersionName() {
        return versionName;
    }

    /**
     * Returns the live shared map, not a copy, so changes made through it are seen by the static
     * helpers below and by every other caller.
     */
    public static HashMap<String, RepositoryLogin> getRepositoryLoginMap() {
        return RepositoryLoginMap;
    }

    /**
     * Replaces the shared reference; a caller still holding the map returned earlier by
     * getRepositoryLoginMap keeps working on the old instance, which the helpers no longer see.
     */
    public static void setRepositoryLoginMap(HashMap<String, RepositoryLogin> map) {
        RepositoryLoginMap = map;
    }

    /**
     * Returns null both when the key is absent and when it maps to a stored null value.
     */
    public static RepositoryLogin getRepositoryLogin(String key) {
        if (RepositoryLoginMap.containsKey(key)) {
            return RepositoryLoginMap.get(key);
        } else {
            return null;
        }
    }

    /**
     * put overwrites any session already stored under the same key, so each key holds at most one
     * RepositoryLogin.
     */
    public static void setRepositoryLogin(String key, RepositoryLogin value) {
        RepositoryLoginMap.put(key, value);
    }

    public static void removeRepositoryLogin(String key) {
        RepositoryLoginMap.remove(key);
    }

    /**
     * Drops every cached session at once, for both panes and all keys.
     */
    public static void clearRepositoryLoginMap() {
        RepositoryLoginMap.clear();
    }

    /**
     * Builds the key for the session map from a repository number and credentials; null
     * credentials are first turned into empty strings, so a null and an empty value give the same
     * key. For repNumber 1, user u1 and every other credential null, the result is
     * index=1user=u1password=proxyUser=proxyPassword=.
     */
    public static String createKeyString(int repNumber, String user, String password
            , String proxyUser, String proxyPassword, String domain) {

        if (user == null) {
            user = "";
        }
        if (password == null) {
            password = "";
        }
        if (proxyUser == null) {
            proxyUser = "";
        }
        if (proxyPassword == null) {
            proxyPassword = "";
        }
        return "index=" + repNumber + "user=" + user + "password=" + password +
                "proxyUser=" + proxyUser +  "proxyPassword=" + proxyPassword;
    }
}
