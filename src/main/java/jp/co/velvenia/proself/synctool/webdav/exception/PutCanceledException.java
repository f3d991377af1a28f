/*
 * Error with no cause and no XML; its logging() does nothing, so unlike the method errors it never
 * writes a log entry.
 */
package jp.co.velvenia.proself.synctool.webdav.exception;

import java.util.Locale;

public class PutCanceledException extends ProselfException {

	public PutCanceledException(Locale lang, int number) {
		super(lang, number);
	}

	public PutCanceledException(Locale lang, int number, String[] param) {
		super(lang, number, param);
	}

	public void logging() {
	}
}
