/*
 * Adds no behaviour of its own: its four constructors pass locale, message number, optional
 * parameters and optional cause straight to ProselfException, which builds the message text.
 */
package jp.co.velvenia.proself.synctool.webdav.exception;

import java.util.Locale;

public class HttpClientException extends ProselfException {

	public HttpClientException(Locale lang, int number){
		super(lang, number);
	}

	public HttpClientException(Locale lang, int number, String[] param){
		super(lang, number, param);
	}

	public HttpClientException(Locale lang, int number, Throwable e){
		super(lang, number, e);
	}

	public HttpClientException(Locale lang, int number, String[] param, Throwable e){
		super(lang, number, param, e);
	}
}
