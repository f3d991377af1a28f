package jp.co.velvenia.proself.client.android.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.velvenia.proself.client.android.R;

/**
 * 正規表現に関する Utilityクラス
 *
 */
public class RegExpUtils {

	private static final String MULTI_SLASH_REGEXP = "/+";
	private static final String SINGLE_SLASH = "/";
	/**
	 * Group 1 is the path segment after "/system/users/" that is directly followed by "<".
	 */
	public static final String USER_REGEXP = "/system/users/([^/]*)<";
	public static final String IP_REGEXP = "^(\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3})";
	/** ファイルリソースの禁則文字 */
	private static final String RESOURCE_NAME_NG_CHAR_REG_EXP = ".*[\\^\\\\/:*?\\\"<>|].*";
	/** 公開用パスワードで利用可能な文字 */
	private static final String PASSWORD_REG_EXP = "^[a-zA-Z0-9\\!\\#\\$\\%\\(\\)\\*\\+,\\-\\.\\/:;=?@\\[\\\\\\]\\^_`\\{|\\}~]+$";
	/**
	 * The domain part needs at least one dot. The local part allows letters, digits and "-.=^_".
	 */
	private static final String MAIL_ADDRESS_REG_EXP = "^[a-zA-Z0-9\\-\\.=\\^_]+@([a-zA-Z0-9\\-=\\^_]+\\.)+[a-zA-Z0-9\\-=\\^_]+$";
	// メールアドレス正規表現 メールアカウント部
	private static final String MAIL_ACCOUNT_PART = "[a-zA-Z0-9\\-\\.=\\^_]+";
	// メールアドレス正規表現 ドメイン部
	private static final String MAIL_DOMAIN_PART = "[a-zA-Z0-9\\-=\\^_]+";

	/**
	 * 連続した"/"文字を単一な文字列に置換処理.
	 *
	 * @param text 入力文字列.
	 *
	 * @return 置換後文字列.
	 */
	public static String removeMultiSlash(String text) {
		return replace(text, MULTI_SLASH_REGEXP, SINGLE_SLASH);
	}

	/**
	 * 文字置換
	 *
	 * @param input 入力文字列.
	 * @param regex 検索文字列.
	 * @param replacement 置換文字列.
	 *
	 * @return 置換後文字列.
	 */
	public static String replace(String input, String regex, String replacement) {
		// regex is compiled on every call, and replacement follows Matcher rules, where "$" and
		// "\" are special.
		Pattern pt = Pattern.compile(regex);
		Matcher mc = pt.matcher(input);

		return mc.replaceAll(replacement);
	}

	/**
	 * パターンマッチ結果から第一グループ文字列抽出処理
	 *
	 * @param input 入力文字列
	 * @param regex 正規表現
	 *
	 * @return 一致文字列(存在しない場合はnull)
	 */
	public static String extract(String input, String regex) {
		return extract(input, regex, 1);
	}

	/**
	 * パターンマッチ結果から指定グループ文字列抽出処理
	 *
	 * @param input 入力文字列
	 * @param regex 正規表現
	 * @param groupNum 抽出グループ番号
	 *
	 * @return 一致文字列(存在しない場合はnull)
	 */
	public static String extract(String input, String regex, int groupNum) {
		String ret = null;
		Pattern ptn = Pattern.compile(regex);
		Matcher mc = ptn.matcher(input);
		// Only the first match is used. groupNum must exist in the pattern, or group throws.
		if (mc.find()) {
			ret = mc.group(groupNum);
		}
		return ret;
	}

	/**
	 * 全パターン文字列抽出処理
	 *
	 * @param input 入力文字列
	 * @param regex 正規表現
	 *
	 * @return 一致文字列(存在しない場合はnull)
	 */
	public static String[] extractAll(String input, String regex) {
		String extractStrs[] = null;
		Pattern ptn = Pattern.compile(regex);
		Matcher mc = ptn.matcher(input);
		if (mc.find()) {
			int groupCount = mc.groupCount();
			extractStrs = new String[groupCount];
			for (int s = 0; s < groupCount;) {
				extractStrs[s] = mc.group(++s);
			}
		}
		return extractStrs;
	}

	/**
	 * ユーザー情報取得処理
	 *
	 * @param input 対象文字列
	 *
	 * @return ユーザーIDが取得できた文字列／nullの場合は取得不可
	 */
	public static String getUser(String input) {
		return extract(input, USER_REGEXP);
	}

	/**
	 * リソース名チェック処理
	 *
	 * @param resourceName リソース名
	 *
	 * @return チェック結果
	 */
	public static int validateResourceName(String resourceName) {
		// Returns 0 or a string resource id for the first failing rule. Java's default charset is
		// UTF-8 on Android, so 82 three-byte chars (246 bytes) pass and 83 (249 bytes) fail.
		// resourceName must be non-null.
		int retCode = 0;
		if(resourceName.length() == 0) {
			// リソース名が空時のエラーコード
			retCode = R.string.input_new_name;
		} else if(resourceName.getBytes().length >= 248) {
			// リソース名のバイト長チェック
			retCode = R.string.too_long_name;
		} else if(resourceName.startsWith(".")) {
			// ピリオドが先頭のエラーコード
			retCode = R.string.can_not_use_period_to_first;
		} else if(resourceName.endsWith(".")) {
			// ピリオドが最後のエラーコード
			retCode = R.string.can_not_use_period_to_last;
		} else if(resourceName.matches(RESOURCE_NAME_NG_CHAR_REG_EXP)) {
			// 文字列禁則処理
			retCode = R.string.include_invalid_letter;
		}
		return retCode;
	}

	/**
	 * WebPubPassword文字チェック処理
	 *
	 * @param webPubPassword 公開用パスワード
	 *
	 * @return チェック結果
	 */
	public static int validateWebPubPassword(String webPubPassword) {
		// Returns 0 or a string resource id. Null or empty is reported before the pattern check.
		int retCode = 0;
		if(webPubPassword == null || "".equals(webPubPassword)) {
			// パスワード入力チェック
			retCode = R.string.input_publication_password;
		} else if(!webPubPassword.matches(PASSWORD_REG_EXP)) {
			// 文字列禁則処理
			retCode = R.string.include_to_character_which_can_not_use_in_password;
		}
		return retCode;
	}

	/**
	 * メールアドレス文字チェック処理
	 *
	 * @param mailAddress メールアドレス
	 *
	 * @return チェック結果
	 */
	public static int validateWebPubMailAddress(String mailAddress) {
		// Returns 0 or a string resource id. Null or empty is reported before the pattern check.
		int retCode = 0;
		if(mailAddress == null || "".equals(mailAddress)) {
			// メールアドレス入力チェック
			retCode = R.string.input_mail_address;
		} else if(!mailAddress.matches(MAIL_ADDRESS_REG_EXP)) {
			// 文字列禁則処理
			retCode = R.string.invalid_mail_address;
		}
		return retCode;
	}

}
