/*
 * Defines the string names used for web publishing: per-publication property names, system-wide
 * default and setting property names, three HTTP header names for setting, changing and cancelling
 * a publication, and keys for saved form inputs. All are compile-time String constants in an
 * interface. A class that implements it uses the names unqualified, and each class that reads one
 * holds a copy of its value. Most values are lower-case words run together or joined by
 * underscores, and they must be matched exactly as written.
 */
package jp.co.velvenia.proself.client.android.util.consts;

public interface PropWebpubConstants {

        /**
         * Several SYSTEM_DEFAULT_ names here pair with SYSTEM_ names further down that differ only
         * by the default_ word, for example system_default_webpubexpiredays and
         * system_webpubexpiredays. A mistyped prefix therefore silently reads the other setting.
         */
        public static final String SYSTEM_DEFAULT_WEBPUB_EXPIRE_FLG = "system_default_webpubexpireflg";
        public static final String SYSTEM_DEFAULT_WEBPUB_EXPIREDAYS = "system_default_webpubexpiredays";
        public static final String SYSTEM_DEFAULT_DELETE_AFTER_DOWNLOAD_FLG = "system_default_deleteafterdownloadflg";
        public static final String SYSTEM_DEFAULT_DELETE_AFTER_DOWNLOAD = "system_default_deleteafterdownload";
        /**
         *  "system_default_sendmailafterdownload"
         *  Web公開： ダウンロード後に本人に通知メールを送信するか否かのシステムデフォルト設定
         *  1:送信する（デフォルトチェック）
         */
        public static final String SYSTEM_DEFAULT_SEND_MAIL_AFTER_DOWNLOAD = "system_default_sendmailafterdownload";
        public static final String SYSTEM_DEFAULT_DELIVERY_FILE_NOT_VISIBLE = "system_default_deliveryfilenotvisible";
        public static final String SYSTEM_DEFAULT_WEBPUB_SUBFOLDER_NOT_VISIBLE = "system_default_webpubsubfoldernotvisible";
        public static final String SYSTEM_DEFAULT_USE_WEBPUB_PASSWORD = "system_default_usewebpubpassword";
        public static final String SYSTEM_DEFAULT_PUBLIC_MAILAUTH_USE = "system_default_public_mailauth_webpub_use";
        public static final String SYSTEM_DEFAULT_PUBLIC_MAILAUTH_ONYMOUS_USE = "system_default_public_mailauth_webpub_onymous";
        public static final String SYSTEM_DEFAULT_PUBLIC_DELIVERY_MAILAUTH_USE = "system_default_public_mailauth_webpub_use";
        public static final String SYSTEM_DEFAULT_PUBLIC_DELIVERY_MAILAUTH_ONYMOUS_USE = "system_default_public_mailauth_webpub_onymous";
        public static final String SYSTEM_USE_WEBPUB_PASSWORD = "system_usewebpubpassword";
        public static final String WEBPUB_PASSWORD_HIDDEN = "system_webpubpassword_hidden";
        public static final String SYSTEM_WEBPUB_PASSWORD_HIDDEN = "system_webpubpassword_hidden";
        public static final String WEBPUB_DEFAULT_TASK_FINISHED = "default_task_finished";
        public static final String WEBPUB_RESID = "webpub_resid";
        public static final String WEBPUB_SUCCESS_FLG = "webpub_success_flg";
        // プロパティ
        public static final String SYSTEM_PUBLIC_EXPIRE = "system_publicexpire";  //リンク有効期限（日数）
        /**
         * Together with the system_default_ names above, these form pairs for expire days, delete
         * after download, send mail after download, delivery file not visible and subfolder not
         * visible.
         */
        public static final String SYSTEM_WEBPUB_EXPIREDAYS = "system_webpubexpiredays";
        public static final String SYSTEM_DELETE_AFTER_DOWNLOAD = "system_deleteafterdownload";
        public static final String SYSTEM_SEND_MAIL_AFTER_DOWNLOAD = "system_sendmailafterdownload";
        public static final String SYSTEM_DELIVERY_FILE_NOT_VISIBLE = "system_deliveryfilenotvisible";
        public static final String SYSTEM_WEBPUB_SUBFOLDER_NOT_VISIBLE = "system_webpubsubfoldernotvisible";
        // 共通
        public final static String WEBPUBLIC_PROP_PUBLICMODE = "publicmode";// Web公開種別
        public final static String WEBPUBLIC_PROP_PUBLICTYPE = "publictype";// Web公開タイプ
        // Web公開プロパティ
        public final static String WEBPUBLIC_HEADER = "X-NG-SET-PUBLIC";//Web公開時指定ヘッダー
        /**
         * HTTP header names are matched case-insensitively, so X-NG-SET-PUBLIC and x-ng-set-public
         * name the same header. The three headers differ only in SET, CHANGE and CANCEL.
         */
        public final static String WEBPUBLIC_CHANGE_HEADER = "X-NG-CHANGE-PUBLIC";//Web公開変更時指定ヘッダー
        public final static String WEBPUBLIC_CANCEL_HEADER = "X-NG-CANCEL-PUBLIC";//Web公開解除時指定ヘッダー

        /**
         * Three per-publication names equal a system_ name above with that prefix removed:
         * publicexpire, deleteafterdownload and sendmailafterdownload.
         */
        public final static String WEBPUBLIC_PROP_EXPIRE = "publicexpire";// リンク有効期限（日数）
        public final static String WEBPUBLIC_PROP_DOWNLOAD_COUNT = "deleteafterdownload";// ダウンロードしたら自動削除するか
        public final static String WEBPUBLIC_PROP_EXPIRE_ID = "publicexpireid";// 公開ダウンロードリセット(1:リセットする)
        public final static String WEBPUBLIC_PROP_PASSWORD = "password";// Web公開用のパスワード
        public final static String WEBPUBLIC_PROP_COMMENT = "publiccomment";// Web公開コメント
        public final static String WEBPUBLIC_PROP_SENDMAIL = "sendmailafterdownload";// ダウンロード後に通知メールを送信するかどうか
        public final static String WEBPUBLIC_PROP_ADDRESS = "publicaddress";// 発行したWeb公開URL
        public final static String WEBPUBLIC_PROP_SUBFOLDER_NOTVISIBLE = "publicsubfoldernotvisible";// フォルダ公開時にサブフォルダをトップフォルダ表示するか(0:表示しない)
        public final static String WEBPUBLIC_PROP_NOT_VISIBLE = "publicfilenotvisible";

        /**
         * These three names join their words with underscores, unlike the run-together public
         * names above, so they can't be formed by the same pattern.
         */
        public static final String WEBPUBLIC_PROP_MAILAUTH = "public_mailauth";
        public static final String WEBPUBLIC_PROP_MAILAUTH_ANONYMOUS = "public_mailauth_anonymous";
        public static final String WEBPUBLIC_PROP_MAILAUTH_MAILADDRESS_SET = "public_mailauth_mailaddress_set";
        public static final String WEBPUBLIC_PUBLICMODE_UPLOAD = "upload";
        public static final String WEBPUBLIC_PROP_UPDATEFLG = "_updateflg";

        public static final String WEBPUBLIC_PROP_FOLDERTYPE = "foldertype";

        //<editor-fold desc="Web公開・メール依頼用プリファレンス">
        public static final String WEBPUBLIC_SAVED_ADDRESS = "saved_address";
        /**
         * The first address slot has no number, while slots 2 to 10 use two digits, so slot 2 is
         * saved_address02 and slot 10 is saved_address10. Code that builds these keys from a slot
         * number must treat slot 1 separately.
         */
        public static final String WEBPUBLIC_SAVED_ADDRESS02 = "saved_address02";
        public static final String WEBPUBLIC_SAVED_ADDRESS03 = "saved_address03";
        public static final String WEBPUBLIC_SAVED_ADDRESS04 = "saved_address04";
        public static final String WEBPUBLIC_SAVED_ADDRESS05 = "saved_address05";
        public static final String WEBPUBLIC_SAVED_ADDRESS06 = "saved_address06";
        public static final String WEBPUBLIC_SAVED_ADDRESS07 = "saved_address07";
        public static final String WEBPUBLIC_SAVED_ADDRESS08 = "saved_address08";
        public static final String WEBPUBLIC_SAVED_ADDRESS09 = "saved_address09";
        public static final String WEBPUBLIC_SAVED_ADDRESS10 = "saved_address10";
        public static final String WEBPUBLIC_SAVED_COMMENT = "saved_comment";
        /**
         * Days, count and password each have a _check key paired with a value key, such as
         * saved_days_limit_check with saved_days_limit. Send mail, e-mail address limit, mail auth
         * and display have only a _check key.
         */
        public static final String WEBPUBLIC_SAVED_DAYS_LIMIT_CHECK = "saved_days_limit_check";
        public static final String WEBPUBLIC_SAVED_DAYS_LIMIT = "saved_days_limit";
        public static final String WEBPUBLIC_SAVED_COUNT_LIMIT_CHECK = "saved_count_limit_check";
        public static final String WEBPUBLIC_SAVED_COUNT_LIMIT = "saved_count_limit";
        public static final String WEBPUBLIC_SAVED_PASSWORD_CHECK = "saved_password_check";
        public static final String WEBPUBLIC_SAVED_PASSWORD = "saved_password";
        public static final String WEBPUBLIC_SAVED_SEND_MAIL_AFTER_CHECK = "saved_send_mail_after_check";
        public static final String WEBPUBLIC_SAVED_SEND_E_MAIL_ADDRESS_LIMIT_CHECK = "saved_send_e_mail_address_limit_check";
        public static final String WEBPUBLIC_SAVED_MAIL_AUTH_CHECK = "saved_mail_auth_check";
        public static final String WEBPUBLIC_SAVED_DISPLAY_CHECK = "saved_display_check";
        //</editor-fold>
}
