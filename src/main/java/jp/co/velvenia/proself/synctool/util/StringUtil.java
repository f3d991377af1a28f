package jp.co.velvenia.proself.synctool.util;

import java.util.StringTokenizer;

/**
 *	文字操作のための共通関数の集合クラス
 *
 */
public final class StringUtil {

	/** 文字列の左側を位置づけることを指示する定数 */
	public static final int LEFT = 2;

	/** 文字列の右側を位置づけることを指示する定数 */
	public static final int RIGHT = 1;

	/**
	 * These share the values of the public LEFT and RIGHT, so callers may pass either.
	 */
	private static final int POS_BOTH = 0;
	private static final int POS_LEFT = 2;
	private static final int POS_RIGHT = 1;

	/**
	 *	文字列をn回連続させたものを返します
	 * @param str 繰り返す文字列
	 * @param cnt 繰り返し回数
	 * @return 連結した文字列
	 */
	public static String repeat(String str, int cnt) {
		// A negative count gives an empty string, the same as zero.
		if (cnt < 0) {
			return "";
		}

		String ret = "";
		for (int i = 0; i < cnt; i++) {
			ret = ret + str;
		}
		return ret;
	}

	/**
	 * シングルバイトな半角文字をマルチバイトな全角文字へ変換します
	 * @param  str シングルバイトな半角文字
	 * @return マルチバイトな全角文字
	 */
	public static String toMulti(String str) {
		int ch, ansic;
		int ansi_start = 33, ansi_end = 126;
		int wide_start = 65281;
		String ret = "";

		for (int i = 0; i < str.length(); i++) {
			ch = (int) str.charAt(i);

			// Characters 33 to 126 are shifted by 65281 - 33 into the full-width block, e.g. 'A'
			// (65) becomes 65313. A backslash becomes the full-width yen sign instead.
			if (ch >= ansi_start && ch <= ansi_end) {
				if (ch == '\\') {
					ret = ret + "￥";
				} else {
					ansic = ch - ansi_start;
					ch = wide_start + ansic;
					ret = ret + (char) ch;
				}
			} else {
				ret = ret + (char) ch;
			}
		}
		return ret;
	}

	/**
	 * マルチバイトな全角文字をシングルバイトな半角文字へ変換します
	 * @param str マルチバイトな全角文字
	 * @return シングルバイトな半角文字
	 */
	public static String toSingle(String str) {
		int ch, ansic;
		int wide_start = 65281;
		int yen = 65509;
		int ansi_start = 33;
		String ret = "";

		for (int i = 0; i < str.length(); i++) {
			ch = (int) str.charAt(i);

			// Reverses toMulti: 65313 becomes 'A', and the full-width yen sign (65509) becomes a
			// backslash.
			if ((ch >= wide_start && ch <= wide_start + 126 - ansi_start) || ch == yen) {
				if (ch == yen) {
					ret = ret + "\\";
				} else {
					ansic = ch - wide_start;
					ret = ret + (char) (ansi_start + ansic);
				}
			} else {
				ret = ret + (char) ch;
			}
		}
		return ret;
	}

	/**
	 * 文字列を分割し、その文字列配列をかえします
	 * @param str	分割元文字列
	 * @param strDelim	区切り文字列
	 * @return	区切りで分割された文字列の配列
	 */
	public static String[] getTokens(String str, String strDelim) {
		int idx;
		int fromIndex = 0;
		int cntTokens = 0;/*** 区切られた要素の数をカウントする **/

		/*** 要素数をカウントする ***/
		while (true) {
			// This first pass counts delimiters; the token count is one more than that. So "a,,b"
			// split on "," gives "a", "" and "b", a trailing delimiter gives a trailing empty
			// token, and a string without a delimiter gives one token.
			idx = str.indexOf(strDelim, fromIndex);
			if (idx == -1) {
				break;
			} else {
				cntTokens++;
			}
			fromIndex = idx + strDelim.length();
		}

		cntTokens++;

		String[] tokens = new String[cntTokens];

		/*** 文字列を取得する ***/
		int start = 0;

		for (int i = 0; i < cntTokens; i++) {

			int end = str.indexOf(strDelim, start);

			// The last token runs to the end of the string.
			if (end == -1) {
				end = str.length();
			}

			tokens[i] = str.substring(start, end);
			start = end + strDelim.length();
		}

		return tokens;

	}

	/**
	 * 文字列から特定の文字を削除して返します
	 * @param string 対象文字列
	 * @param chars 削除したい文字(リスト)
	 * @return 対象文字列から削除されたものを返します
	 */
	public static String deleteChar(String string, String chars) {
		int len = chars.length();
		int i = 0;
		int pos;
		int start;
		String conv = string;

		/***
		 * 指定された文字列の文字を1文字づつ取り出して、対象文字列から削除する
		 ***/
		for (i = 0; i < len; i++) {
			// Each character of chars is removed from the result of the previous pass, e.g.
			// ("a-b_c", "-_") gives "abc". An empty chars returns the input unchanged.
			start = 0;
			String part = "";

			/*** 1文字だけ取り出して、対象文字列の中から探す ***/
			pos = string.indexOf(chars.charAt(i));
			while (pos != -1) {
				/*** 見つかった文字の手前までを残す ***/
				part += string.substring(start, pos);
				start = pos + 1;
				/*** 次に同じ文字がないかをサーチする ***/
				pos = string.indexOf(chars.charAt(i), start);
			}
			part += string.substring(start);

			string = part;
			conv = string;
		}
		return conv;
	}

	/**
	 * 文字列をパディングします。
	 * @param orgStr  パディングする文字列
	 * @param padChar 詰める文字列
	 * @param length  指定文字列数
	 * @param position パディング位置（文字列の右側か左側か）
	 * @return パディングされた文字列
	 */
	public static final String padding(String orgStr, String padChar,
			int length, int position) {

		if (orgStr == null || orgStr.length() == 0) {
			; // Do nothing
		} else {
			// The length is counted in bytes of the platform default charset, so a multi-byte
			// character counts more than once. A string already longer than length comes back
			// unchanged.
			int byteLen = orgStr.getBytes().length;
			length = length - byteLen;

			if (length < 0) {
				return orgStr;
			}
		}

		StringBuffer sb;
		if (orgStr == null) {
			sb = new StringBuffer();
		} else {
			sb = new StringBuffer(orgStr);
		}

		int i;
		for (i = 0; i < length; i++) {
			// LEFT appends the padding and anything else prefixes it, e.g. ("ab", "0", 5, LEFT)
			// gives "ab000" and RIGHT gives "000ab". A null or empty orgStr gives padChar repeated
			// length times.
			if (position == POS_LEFT) {
				sb.append(padChar);
			} else {
				sb.insert(0, padChar);
			}
		}
		return sb.toString();
	}

	/**
	 * 文字列の前後のスペースを切り取って返します
	 * @param str 対象の文字列
	 * @return 余分なスペースが除去された文字列
	 */
	public static String trim(String str) {
		return trimming(str, POS_BOTH);
	}

	/**
	 * 文字列の先頭の空白を切り取ります
	 * @param str 対象の文字列
	 * @return 余分なスペースが除去された文字列
	 */
	public static String ltrim(String str) {
		return trimming(str, POS_LEFT);
	}

	/**
	 * 文字列の末尾の空白を切り取ります
	 * @param str 対象の文字列
	 * @return 余分なスペースが除去された文字列
	 */
	public static String rtrim(String str) {
		return trimming(str, POS_RIGHT);
	}

	/*
	 * trimming
	 */
	private static String trimming(String str, int position) {
		/*** 文字列をtrimming ***/
		String ret = new String(str);
		// Only ASCII space and ideographic space (0x3000) are trimmed; tabs and line breaks stay.
		// The leading cut applies for POS_BOTH and POS_LEFT, the trailing cut for POS_BOTH and
		// POS_RIGHT.
		int i = 0;
		boolean flag = false;
		while (i < ret.length()) {
			if (!(ret.charAt(i) == ' ' || ret.charAt(i) == 0x3000)) {
				break;
			}
			flag = true;
			i++;
		}
		if (position != POS_RIGHT && flag) {
			ret = str.substring(i);
		}
		i = ret.length() - 1;
		flag = false;
		do {
			if (i < 0) {
				break;
			}
			if (!(ret.charAt(i) == ' ' || ret.charAt(i) == 0x3000)) {
				break;
			}
			flag = true;
			i--;
		} while (true);
		if (position != POS_LEFT && flag) {
			ret = ret.substring(0, i + 1);
		}
		return ret;
	}

	/**
	 * 文字列から指定文字列を検索して置換します
	 * @param sStr 対象文字列
	 * @param sMatchedStr 検索対象文字列
	 * @param sReplaceStr 置換文字列
	 * @return 置換された文字列
	 */
	public static final String replaceString(String sStr, String sMatchedStr,
			String sReplaceStr) {
		// null gives an empty string, not null.
		if (sStr == null) {
			return "";
		}

		String sRet = new String(sStr);
		int nLastI = -1;
		do {
			nLastI = sRet.indexOf(sMatchedStr, nLastI);
			if (nLastI == -1) {
				break;
			}
			String sLeft = new String();
			String sRight = new String();
			sLeft = sRet.substring(0, nLastI);
			sLeft += sReplaceStr;
			sRight = sRet.substring(nLastI + sMatchedStr.length());
			sRet = sLeft + sRight;
			// The search resumes after the inserted text, so a replacement that contains the
			// match, such as "&" to "&amp;", is not replaced again.
			nLastI += sReplaceStr.length();

		} while (true);

		return sRet;
	}

	/**
	 * 文字列に含まれる特殊文字をJavaScriptの特殊文字に変換します。
	 * @param string 変換対象文字列
	 * @return 変換済文字列
	 */
	public static String escapeJSChar(String string) {
		if (string == null || string.length() == 0) {
			return string;
		}
		/*
		 * 特殊文字は、以下の通り
		 * & → &amp;
		 * < → &lt;
		 * > → &gt;
		 * ' → &#39;
		 * \ → &#92;
		 * " → &quot;
		 */
		String newString = replaceString(string, "&", "&amp;");
		// These passes run after the "&" pass, so the ampersands of the new entities are not
		// escaped again: "<" becomes "&lt;", not "&amp;lt;".
		newString = replaceString(newString, "<", "&lt;");
		newString = replaceString(newString, ">", "&gt;");
		newString = replaceString(newString, "'", "&#39;");
		newString = replaceString(newString, "\\", "&#92;");
		newString = replaceString(newString, "\"", "&quot;");
		return newString;
	}

	/**
	 *	文字列にHTMLタグ解析上マズイ特殊文字が入っている場合に置き換えをします<br>
	 * @param string 変換対象文字列
	 * @return 置換後
	 */
	public static String replaceHTML(String string) {
		if (string == null || string.length() == 0) {
			return string;
		}
		String newString = replaceString(string, "&", "&amp;");
		newString = replaceString(newString, "<", "&lt;");
		newString = replaceString(newString, ">", "&gt;");
		newString = replaceString(newString, "\"", "&quot;");
		return newString;
	}

	/**
	 *	文字列にHTMLタグ解析上マズイ特殊文字が入っている場合に置き換えをします
	 * @param string 変換対象文字列
	 * @return 置換後
	 */
	public static String replaceJS(String string) {
		if (string == null || string.length() == 0) {
			return string;
		}
		String newString = replaceString(string, "&", "&amp;");
		newString = replaceString(newString, "<", "&lt;");
		newString = replaceString(newString, ">", "&gt;");
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote
		// stays single and "'" becomes "\'".
		newString = replaceString(newString, "\\", "\\\\");
		newString = replaceString(newString, "'", "\\'");
		newString = replaceString(newString, "\"", "&quot;");
		return newString;
	}

	/**
	 * 改行コードを<BR>に置き換えます<br>
	 * @param string 対象文字列
	 * @return 置換済み文字列
	 */
	public static String replaceBR(String string) {
		// "\r\n" goes first so a CRLF pair yields one <BR>, not two.
		String newString = replaceString(string, "\r\n", "<BR>");
		newString = replaceString(newString, "\r", "<BR>");
		newString = replaceString(newString, "\n", "<BR>");
		return newString;
	}

	/**
	 * シングルクォートを二重にしてSQL文字列用にエスケープします
	 * @param sql 対象文字列
	 * @return エスケープ済み文字列
	 */
	public static String replaceSQL(String sql){
		StringBuffer buf = new StringBuffer();
		char c;
		for(int i=0;i<sql.length();i++){
			c = sql.charAt(i);
			switch(c){
			// Only single quotes change, e.g. "O'Neil" becomes "O''Neil".
			case '\'':
				buf.append("''");
				break;
			default:
				buf.append(c);
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * Splits on any single character of delims and skips empty tokens, so "a,,b" gives "a" and
	 * "b". Returns null, not an empty array, when there are no tokens.
	 */
	public static String[] getArrayString(String str,String delims){
		StringTokenizer tk = new StringTokenizer(str,delims,false);
		String[] retstr = null;
		int i=0;
		while(tk.hasMoreTokens()){
			if(retstr == null){
				// countTokens called before the first nextToken gives the full count.
				retstr = new String[tk.countTokens()];
			}
			retstr[i++] = tk.nextToken();
		}
		return retstr;
	}

	/**
	 *	BeanのGetter/Setterで使うメソッドの名前にあった形式(Camel形式)にするメソッドです
	 * @param tableName getTableName() メソッドの場合,TableNameと渡してください
	 * @return CamelCase化された文字列
	 */
	public static String getBeanName(String tableName) {
		// The first character is uppercased and the rest lowercased, e.g. "TABLENAME" gives
		// "Tablename". null and empty input are returned as they are.
		if (tableName == null || tableName.length() == 0) {
			return tableName;
		} else if (tableName.length() == 1) {
			return tableName.toUpperCase();
		} else {
			String fromTop = tableName.substring(0, 1);
			String afterTop = tableName.substring(1, tableName.length());
			return fromTop.toUpperCase() + afterTop.toLowerCase();
		}
	}
}
