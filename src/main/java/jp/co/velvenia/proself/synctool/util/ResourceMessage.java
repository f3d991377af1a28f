package jp.co.velvenia.proself.synctool.util;

import java.util.Locale;

/**
 * Both overloads ignore every argument, so msg is never used as a fallback text and callers always
 * get an empty string.
 */
public class ResourceMessage {

	/**
	 * 常に空文字を返します
	 * @param locale	ロケール情報
	 * @param id	メッセージプロパティキー
	 * @param msg	defaultメッセージ
	 * @return	空文字
	 */
	public static String getMessage(Locale locale,int id, String msg) {
		return "";
	}

    /**
     * 常に空文字を返します
     * @param locale   Clientのロカール
     * @param id メッセージID
     * @param msg デフォルトのメッセージ
     * @param params 置換する文字列
     * @return 空文字
     */
	public static String getMessage(Locale locale,int id, String msg, String[] params){
		return "";
	}

}
