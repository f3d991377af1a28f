/*
 * Collects the app's shared constants in one interface: key strings for stored settings and for
 * values passed between screens, broadcast action and failure-reason strings, dialog and container
 * tags, request and result codes, and mode and flag numbers. Interface fields are implicitly
 * public, static and final, so a class that implements AppConstants can use the names without
 * qualification. The literal String, int and long values are compile-time constants that javac
 * copies into every class that reads them, so changing one means rebuilding those classes. The
 * three container ids are the only fields whose values come from the generated R class.
 */
package jp.co.velvenia.proself.client.android.util.consts;

import jp.co.velvenia.proself.client.android.R;

public interface AppConstants {

    /**
     * Each format takes one integer and pads it with zeros to ten digits, so
     * String.format(PREF_NAME_FORMAT, 42) gives repo_0000000042, and -42 gives repo_-000000042
     * with the sign counted in the width. A number longer than ten digits is written in full, and
     * a non-integer argument such as a String throws IllegalFormatConversionException. The repo_,
     * ks_ and ts_ prefixes keep the three names for one number distinct.
     */
    public static final String PREF_NAME_FORMAT = "repo_%1$010d";
    public static final String PREF_KEY_STORE_NAME_FORMAT = "ks_%1$010d";
    public static final String PREF_TRUST_STORE_NAME_FORMAT = "ts_%1$010d";

    //<editor-fold desc="PREFS_NAME">
    public final static String KEY_DISPLAY_NAME = "displayname";	//プリファレンス表示名
    /**
     * Changing any key string here changes the name a value is kept under, so values saved under
     * the old string are no longer found.
     */
    public final static String KEY_URL = "url";						//プリファレンスURL
    public final static String KEY_DOMAIN = "domain";				//プリファレンスドメイン
    public final static String KEY_USER = "user";					//プリファレンスユーザ
    /**
     * Four secrets each have a plain key and a crypted_ key: password, passcode,
     * certificate_password and proxy_password. The two strings of a pair are different keys, so a
     * value written under one is not found by a read of the other.
     */
    public final static String KEY_PASSWORD = "password";			//プリファレンスパスワード
    public final static String KEY_CRYPTED_PASSWORD = "crypted_password";	//暗号化済みプリファレンスパスワード
    public final static String KEY_PASSCODE = "passcode";			//パスコード
    public final static String KEY_PASSCODEFLG = "passcodeflg";
    public final static String KEY_CRYPTED_PASSCODE = "crypted_passcode";		//暗号化済みパスコード

    public final static String KEY_AUTH_LIMIT = "auth_limit";				//プリファレンス認証限界
    public final static String KEY_FAILED_COUNT = "failed_count";			//プリファレンス連続失敗回数
    public final static String KEY_EXIT_PROSESS = "exit_prosess";			//アプリ終了フラグ
    public final static String KEY_EXTENSION = "extension";				//オンデマンド拡張子
    public final static String KEY_AUTO_LOGIN_TIME = "auto_login_time";	//自動ログイン時間
    public final static String KEY_HOST = "host";							//ファイルホスト名
    public final static String KEY_CONTEXT_PATH = "context_path";			//コンテキストファスとなるパス
    public final static String KEY_TRUST_STORE = "trust_store";			//サーバ証明書のトラストストアファイル名
    public final static String KEY_KEY_STORE = "key_store";				//端末証明書のキーストアファイル名
    public final static String KEY_CERTIFICATE_PASSWORD = "certificate_password";					//端末証明書のパスワード
    public final static String KEY_CRYPTED_CERTIFICATE_PASSWORD = "crypted_certificate_password"; //端末証明書の暗号化されたパスワード
    public static final String KEY_CERTIFICATE_NAME = "certificate_name";
    public static final  String KEY_PROXY_HOST = "proxy_host";
    public static final  String KEY_PROXY_PORT = "proxy_port";
    public static final  String KEY_PROXY_USER = "proxy_user";
    public static final  String KEY_PROXY_PASSWORD = "proxy_password";
    public static final  String KEY_CRYPTED_PROXY_PASSWORD = "crypted_proxy_password";
    public static final  String KEY_PROXY_HTTPS = "proxy_https";
    public static final  String KEY_SETTING_PROXY = "setting_proxy";
    public static final  String KEY_SAVE_AUTH_INFO = "save_auth_info";
    public static final  String KEY_SAVE_PROXY_AUTH_INFO = "save_proxy_auth_info";
    public final static String KEY_SHARE_NAMES = "share_names";			//共有フォルダ名リスト
    public final static String KEY_SHARE_FLGS = "share_flgs";			    //共有フォルダフラグ
    public final static String KEY_DATA = "data";

    public static final String KEY_INFO_DELETION = "info_deletion";
    /**
     * The two states are plain 0 and 1, so an int read back as any other number equals neither
     * constant.
     */
    public static final int INFO_DELETION_DISACTIVE = 0;
    public static final int INFO_DELETION_ACTIVE = 1;
    //</editor-fold>

    public static final int LOGIN_FAILED = -1;					//ログイン判定:失敗
    public static final int LOGIN_SUCCESS = 0;					//ログイン判定:成功

    public static final int VALID = 0;						//バリデーション:通過
    /**
     * A path that starts with a slash and has no scheme or host, so a server address must be put
     * in front of it before it can be requested.
     */
    public static final String REMOTE_WIPE_INFORM_TO_SERVER_FOR_LOG = "/system/operation/deviceremotewipe";

    /**
     * A charset name in the form that String.getBytes(String) and URLEncoder.encode(String,
     * String) accept; those calls throw UnsupportedEncodingException if the name is not supported.
     */
    public static final String UTF_8 = "UTF-8";

    public static final String DISMISS_AUTH_INFO_INPUT_DIALOG = "dismiss_auth_info_input_dialog";

    /**
     * Broadcast action strings start with the app's package name, as Android asks of custom
     * actions, so they don't clash with other apps' actions. An IntentFilter matches an action by
     * its exact string, so a receiver must list progress, end and failure separately.
     */
    public static final String ACTION_NOTIFY_UPLOAD_PROGRESS="jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS";
    public static final String ACTION_NOTIFY_UPLOAD_END="jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_END";
    public static final String ACTION_NOTIFY_UPLOAD_FAILURE = "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_FAILURE";

    /**
     * Upload failure reasons use an .upload segment after the package, the download reasons below
     * use .download, and the over-limit reason uses .communication, so the groups never share a
     * value.
     */
    public static final String UPLOAD_FAILURE_FOR_NO_SPACE_IN_SERVER = "jp.co.velvenia.proself.client.android.upload.NO_SPACE_IN_SERVER";
    public static final String UPLOAD_FAILURE_FOR_OVER_UPLOAD_SIZE_LIMIT = "jp.co.velvenia.proself.client.android.upload.OVER_UPLOAD_SIZE_LIMIT";
    public static final String UPLOAD_FAILURE_FOR_READONLY_OR_LOCK = "jp.co.velvenia.proself.client.android.upload.READONLY";
    public static final String UPLOAD_FAILURE_FOR_PERMISSION_DENIED = "jp.co.velvenia.proself.client.android.upload.PERMISSION_DENIED";
    public static final String UPLOAD_FAILURE_FOR_FORBIDDEN = "jp.co.velvenia.proself.client.android.upload.FORBIDDEN";

    public static final String ACTION_NOTIFY_DOWNLOAD_PROGRESS="jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS";
    public static final String ACTION_NOTIFY_DOWNLOAD_END="jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_END";
    public static final String ACTION_NOTIFY_DOWNLOAD_FAILURE="jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_FAILURE";

    public static final String DOWNLOAD_FAILURE_FOR_NO_SPACE_IN_STORAGE = "jp.co.velvenia.proself.client.android.download.NO_SPACE_IN_STORAGE";
    public static final String DOWNLOAD_FAILURE_FOR_NOT_WRITABLE = "jp.co.velvenia.proself.client.android.download.NOT_WRITABLE";
    public static final String DOWNLOAD_FAILURE_FOR_NO_PERMISSION_WRITE_TO_SDCARD = "jp.co.velvenia.proself.client.android.download.NO_PERMISSION_WRITE_TO_SDCARD";
    public static final String ACTION_ALL_FINISH="jp.co.velvenia.proself.client.android.action.ALL_FINISH";
    public static final String COMMUNICATION_ERROR_FOR_OVER_ACTIVE_COMMUNICATION_MAX = "jp.co.velvenia.proself.client.android.communication.OVER_ACTIVE_COMMUNICATION_MAX";

    public static final String ACTION_SELECT_FINISH = "jp.co.velvenia.proself.client.android.action.SELECT_FINISH";
    public static final String KEY_SSO_TOKEN = "sso_token";

    /**
     * The name after the slash starts with a dot, and most file browsers on Android's Linux file
     * system hide such names. The space in the name must be percent-encoded as %20 if the path is
     * put into a URI.
     */
    public static final String LOCAL_PATH = "/.File Storage";

    public static final String KEY_NAME = "name";	//ファイル名
    public static final String KEY_SRC_PATH = "src_path";
    public static final String KEY_LOCAL_PATH = "local_path";
    public static final String KEY_INDEX = "index";	//選択位置

    public static final String ACTION_NO_LOCK = "jp.co.velvenia.proself.client.android.action.NO_LOCK";

    public static final String AFTER_INPUT_PASSWORD_BROADCAST = "after_input_pasword_broadcast";



    public static final String KEY_NEW_TASK_FLAG = "new_task_flag";

    public static final String TAG_PASSWORD_RESET_DIALOG = "password_reset_dialog";

    public static final String KEY_REMOTE_PATH = "remote_path";

    //許可コード時のリクエストコード
    public static final int PERMISSIONREQUEST_STORAGE_STARTUP = 1;
    /**
     * The permission result callback can tell requests apart only by this number, so a new
     * permission request needs a code other than 1 or 2.
     */
    public static final int PERMISSIONREQUEST_READCONTACT_WEBPUBLIC = 2;

    /**
     * The activity request codes in this interface are 272, 288, 304, 320, 336 and 352. They are
     * spaced 16 apart and none equals the permission codes 1 or 2. A returned result is matched to
     * its request by this number, so a new code must differ from all eight.
     */
    public final static int REQUEST_EDIT_REPOSITORY_PREF = 272;
    public final static int REQUEST_WITH_NO_LOCK = 288;


    //    Intent専用定数
    public static final String ACTION_GET_FILE_END = "jp.co.velvenia.proself.client.android.action.NOTIFY_GET_FILE_END";

    /**
     * The limit counts bytes, not characters, so the count for one name depends on its encoding.
     * In UTF-8 a kana or kanji takes three bytes: 82 of them use 246 bytes and fit, while 83 use
     * 249 and go over. A name of 248 ASCII characters fits exactly.
     */
    public static final int MAX_FOLDER_NAME_BYTE_LENGTH = 248; // 248byte以下とする

    /**
     * Each mode is a different single bit (1, 2, 4), so a bitwise OR keeps them apart: MODE_COPY |
     * MODE_UPLOAD is 5, and 5 & MODE_MOVE is 0.
     */
    public final static int MODE_COPY = 1;		        //コピー
    public final static int MODE_MOVE = 2;		        //移動
    public final static int MODE_UPLOAD = 4;        //アップロード

    public static final String SELECT_CONTAINER_TAG = "select_container_tag";
    /**
     * These ids come from the generated R class, so they follow changes to the layout resources
     * instead of being fixed numbers in this file.
     */
    public static final int PASSCODE_CONTAINER_ID = R.id.passcode_fragment_container;
    public static final int PASSWORD_EXPIRED_CONTAINER_ID = R.id.password_expired_fragment_container;
    public static final String TAG_ERROR_DIALOG = "error_dialog";
    public static final String TAG_SUCCESS_DIALOG = "success_dialog";
    //ブラウザコンテナ用定数
    public final static int CONTAINER_ID = R.id.fragment_container;
    /**
     * The result codes here run from 2 to 6, above Activity.RESULT_FIRST_USER (1), so they never
     * equal RESULT_OK (-1) or RESULT_CANCELED (0). CustomizeConstants declares result values 100
     * and 200 as well.
     */
    public final static int RESULT_SHOW_TOUR = 2;
    public final static int RESULT_APP_CONFIG = 3;
    public final static int RESULT_MEDIA_OR_AUDIO_PREPARE_FAILED = 4;
    public final static int RESULT_SSO_LOGIN = 5;
    public final static int RESULT_SSO_LOGIN_FAILED = 6;

    public static final String KEY_MOVE_TO_APPLICATION_FOLDER_FLAG = "move_to_application_folder_flag";
    public static final String KEY_PATH = "path";		//ファイルパス
    public static final String KEY_TREE_URI = "tree_uri";

    public static final String SELECT_TOP_CONTAINER_TAG = "select_top_container_tag";
    public static final String SELECT_SSO_CONTAINER_TAG = "select_sso_container_tag";


    /**
     * The local and server tap settings use separate keys that take the same two values below, so
     * one can change without the other.
     */
    public final static String KEY_ON_FILE_TAP_LOCAL = "on_file_tap_local";
    public final static String KEY_ON_FILE_TAP_SERVER = "on_file_tap_server";
    public final static int ON_FILE_TAP_BROWSE = 0;		//ブラウズ
    public final static int ON_FILE_TAP_DOWNLOAD = 1;	//ダウンロード


    public static final String KEY_PATHS = "paths";
    public static final String KEY_LEFT_LOCK_TIME = "left_lock_time";

    //アプリロック状態保持用プリファレンスのキー
    public static final String KEY_APPLICATION_LOCK = "application_lock";
    public static final String KEY_POSITION = "position";
    public static final String KEY_MODE = "mode";
    public static final String KEY_SINGLE_SIGN_ON = "single_sign_on";
    public static final String KEY_SSO_REMOTE_WIPE_FLAG = "sso_remote_wipe_flag";

    //画面回転フラグ
    public static final String KEY_PORTRAIT_LAYOUT = "portrait_layout";
    public static final String KEY_LANDSCAPE_LAYOUT = "landscape_layout";
    public static final String KEY_SERVER_COPY_FLAG = "server_copy_flag";

    public static final String KEY_RENAME_MODE = "rename_mode";

    public static final String KEY_PROPERTY_NAME_LIST = "property_name_list";
    public static final String KEY_PROPERTY_VALUE_LIST = "property_value_list";

    public static final String KEY_LAST_PATH_FLAG = "last_path_flag";

    public static final String KEY_PUBLIC_MODE = "public_mode";
    public static final String KEY_PUBLIC_ADDRESS = "public_address";

    /**
     * Dialog title and message each have an ID key and a plain key, so code that reads them must
     * know which of the two it was given.
     */
    public static final String KEY_VIEW_ID = "view_id";      //View
    public static final String KEY_SIZE = "size";            //サイズ
    public static final String KEY_RESOURCE_NAMES = "resource_names";      //リソースリスト
    public static final String KEY_TITLE_ID = "title_id";    //ダイアログのタイトルID
    public static final String KEY_MESSAGE_ID = "message_id";//ダイアログメッセージID
    public static final String KEY_TITLE = "title";          //ダイアログのタイトル
    public static final String KEY_MESSAGE = "message";      //ダイアログメッセージ
    public static final String KEY_PROGRESS = "progress";    //プログレスダイアログ状態
    public static final String KEY_WIDTH = "width";            //サイズ
    public static final String KEY_HEIGHT = "height";            //サイズ
    public static final String KEY_TOP = "top";
    public static final String KEY_LEFT = "left";


    /**
     * Every TAG_ value in this interface is a distinct string, so a lookup by one tag finds only
     * its own kind of dialog.
     */
    public final static String TAG_AUTH_INFO_INPUT_DIALOG = "auth_info_input_dialog";
    public final static String TAG_PROXY_AUTH_INFO_INPUT_DIALOG = "proxy_auth_info_input_dialog";
    public final static String TAG_CERTIFICATE_PASSWORD_INPUT_DIALOG = "certificate_password_input_dialog";
    public final static String TAG_NEW_FOLDER_NAME_INPUT_DIALOG = "new_folder_name_input_dialog";
    public final static String TAG_NEW_RESOURCE_NAME_INPUT_DIALOG = "new_resource_name_input_dialog";
    public final static String TAG_CANCEL_DELIVERY_CONFIRM_DIALOG = "cancel_delivery_confirm_dialog";
    public final static String TAG_OVERWRITE_CONFIRM_DIALOG = "overwrite_confirm_dialog";
    public final static String TAG_CANCEL_WEBPUB_CONFIRM_DIALOG = "cancel_webpub_confirm_dialog";
    public final static String TAG_DELETE_CONFIRM_DIALOG = "delete_confirm_dialog";
    public final static String TAG_INVALID_INPUT_DIALOG = "invalid_input_dialog";
    public final static String TAG_INVALID_NAME_DIALOG = "invalid_name_dialog";
    public final static String TAG_BACK_CONFIRM_DIALOG = "back_confirm_dialog";
    public final static String TAG_REPOSITORY_PREF_DELETE_DIALOG = "repository_pref_delete_confirm_dialog";

    public static final String KEY_PARENT_CONTAINER_ID = "parent_container_id";

    /**
     * The folder levels that follow run from 1 to 4 with no 0, so an int left at its default of 0
     * matches none of NORMAL_CONTENT, TOP_CONTENT, MIDDLE_CONTENT or BOTTOM_CONTENT.
     */
    public static final String KEY_IS_COLLECTION = "is_collection";	//コレクションフラグ
    //普通のコンテントフォルダ
    public final static int NORMAL_CONTENT = 1;
    //自分のホームフォルダ
    public final static int TOP_CONTENT = 2;
    //グループの共有フォルダ
    public final static int MIDDLE_CONTENT = 3;

    //根っこのフォルダ
    public final static int BOTTOM_CONTENT = 4;
    /**
     * 60000 ms is 60 seconds. The L suffix makes the value a long, the same type
     * System.currentTimeMillis() returns, so sums with such timestamps stay in long arithmetic.
     */
    public static final long DEFAULT_AUTOLOGIN_WAIT_MS = 60000L;
    public static final String TYPE_FILE = "file/*.p12";

    public static final String TAG_INVALID_SDCARDTOP_DIALOG = "sdtop_invalid_dialog";
    public static final String TAG_SDCARD_DESCRIPTION_DiALOG = "sdcard_description_dialog";
    public static final int REQUEST_CHOOSE_MULTI_FILE = 320;
    public static final String LOCAL_TOP_FOLDER_NAME = "local_top_folder_name";

    /**
     * This string differs from KEY_FAILED_COUNT (failed_count), so the passcode failure count and
     * that other count are kept under separate keys.
     */
    public static final String KEY_PASSCODE_FAILED_COUNT = "passcode_failed_count";

    public static final String KEY_SORT_ORDER = "path";

    public  static final int REQUEST_GET_CERTIFICATE = 304;
    public static final int REQUEST_SINGLE_SIGN_ON = 336;

    public static final int REQUEST_TREE_URI = 352;
}
