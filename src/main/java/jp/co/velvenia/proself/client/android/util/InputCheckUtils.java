/*
 * Input checks for the server path, the public-link count and passwords, each returning 0 when
 * valid or a negative code. The named constants are shared across checks, so -3 means "not http"
 * for a server path, "not a number" for the count and "over 50 characters" for a password. -4
 * means "below 1" or "rejected characters".
 */
package jp.co.velvenia.proself.client.android.util;

public class InputCheckUtils {
	// エラー内容定数定義
	public static final int SERVERPATH_ERROR_NULL = -1;
	public static final int SERVERPATH_ERROR_ZEROLENGTH = -2;
	public static final int SERVERPATH_ERROR_NOT_START_HTTP_OR_HTTPS = -3;
	public static String WEBPUBLIC_PASSWORD_REGEX_PARAM = "^[\\\\!#\\$%()*+,\\-./:;=?@^_`{|}~\\[\\]0-9a-zA-Z]*$";
	public InputCheckUtils(){}

	public static int CheckServerPath(String input){
		// 引数のドキュメントパス(サーバーパス指定)の内容チェックの条件
		// 条件としては以下の3つ
		//    ・必須であること
		//    ・[空文字]でないこと
		//    ・サーバーパスが「http」または「https」から始まること
		if(input == null){
			return SERVERPATH_ERROR_NULL;
		}else if(input.length() > 0 ) {
			// Since "https" starts with "http", any input beginning with "http" passes, e.g.
			// "httpx".
			if(!input.startsWith("http") && !input.startsWith("https")) {
				return SERVERPATH_ERROR_NOT_START_HTTP_OR_HTTPS;
			}
			return 0;
		} else {
			return SERVERPATH_ERROR_ZEROLENGTH;
		}
	}

	// 公開の回数指定の内容をチェック（1以上の数値であること）
	public static int CheackWebPublicUpDownTimes(String input){
		if(input == null){
			return SERVERPATH_ERROR_NULL;
		}else if(input.length() > 0 ) {
			try {
				int n = Integer.parseInt(input);
				if (n < 1) {
					return SERVERPATH_ERROR_NOT_START_HTTP_OR_HTTPS - 1;
				}
			} catch (NumberFormatException e) {
				return SERVERPATH_ERROR_NOT_START_HTTP_OR_HTTPS;
			}
			return 0;
		} else {
			return SERVERPATH_ERROR_ZEROLENGTH;
		}
	}

	// パスワードの内容をチェック（５０文字以下、使用可能文字のチェック）
	public static int CheackWebPublicPassword(String input){
		if(input == null){
			return SERVERPATH_ERROR_NULL;
		}else if(input.length() > 0 ) {
			if(input.length() > 50) {
				return SERVERPATH_ERROR_NOT_START_HTTP_OR_HTTPS;
			}
			// validateWebPubPassword returns a string resource id, so any nonzero value means
			// rejected.
			if (RegExpUtils.validateWebPubPassword(input) != 0) {
				return SERVERPATH_ERROR_NOT_START_HTTP_OR_HTTPS - 1;
			}
			return 0;
		} else {
			return SERVERPATH_ERROR_ZEROLENGTH;
		}
	}

	// パスワードの入力値を制限する
	// 半角英数+記号のみ利用可能
	// 用途：パスワード変更、リセットで入力された文字チェック
	public static boolean CheckResetPasswordInputString(String input){
		boolean result = true;
		for(int i=0; i < input.length(); i=i+1){
			//１文字づつチェックループする
			if( input.charAt(i) > 32 && input.charAt(i) < 127){
				result = true;
			}else{
				//合致しない入力場合は終了
				result = false;
				break;
			}
		}
		return result;
	}

}
