/*
 * Fixes build-specific settings in one class: a customization switch, default server, reset and
 * policy URLs, a lock time, result codes and logout preference keys. LOGOUT_TIME is 30*60*1000 =
 * 1,800,000 milliseconds, while PROPFIND_TIMEOUT_SEC is 5*60 = 300 seconds, so the two use
 * different units. Because this is a class and not an interface, its constants are reached through
 * the class name or a static import.
 */
package jp.co.velvenia.proself.client.android.util.consts;

public class CustomizeConstants {

        // カスタマイズフラグ、これをTrueにすると、カスタマイズ処理に対応する。       「要変更」
        public static final boolean SOLITON_CUSTOMIZE = true;

        //デフォルトのホストURL
        public static final String DEFAULT_URL = "https://storage.example";
        //デフォルトのパスワードリセットURL
        public static final String DEFAULT_RESET_URL = "https://";

        //PRIVACY_POLICY_URL
        public static final String PRIVACY_POLICY_URL = "https://www.policy.example/app-policy/android/app-policy-abst.html";

        //時間ロック時間（ミリ秒）  「要変更」
        public final static int LOGOUT_TIME = 30 * 60 * 1000;
        //時間ロックでログアウトされた場合の返り値
        public static final int RESULT_TIME_LOGOUT = 100;
        //ファイルチェックを行う際のタイムアウト秒数
        public static final int PROPFIND_TIMEOUT_SEC = 5 * 60;

        //ロック付きで時間ロックによりログアウトされた場合の返り値
        public static final int RESULT_TIME_LOGOUT_WITH_LOCK = 200;
        // ログアウト情報を保存するプリファレンスのキー
        public static final String KEY_PREFS_FOR_LOGOUT = "key_logout";
        // ログアウト時刻のキー
        public static final String KEY_LOGOUT_TIME = "logout_time";
        //ログアウトフラグのキー
        public static final String KEY_LOGOUT_FLAG = "key_logout_flag";
        //ログアウトダイアログを表示するかのフラグ
        public static final String KEY_SHOW_LOGOUT_DIALOG_FLAG = "key_show_logout_dialog_flag";

}
