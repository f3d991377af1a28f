/*
 * Escapes a user's name pattern for a DASL like condition in a single pass over its characters.
 * Example: "50%*" gives "50\%%".
 */
package jp.co.velvenia.proself.synctool.webdav.util;

/**
 * Helpers for DASL search requests.
 */
public class SearchUtil {

	/**
	 * Turns a name pattern into the literal of a DAV:like condition. The DASL wildcards "%" and
	 * "_" and the escape character "\" are escaped, then "*" becomes "%"; for example "a_b*" gives
	 * "a\_b%".
	 */
	public static String replaceLike(String pattern) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			// The backslash is escaped too, so a literal backslash in a name is not read as an
			// escape.
			if (c == '\\' || c == '%' || c == '_') {
				sb.append('\\').append(c);
			} else if (c == '*') {
				sb.append('%');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
