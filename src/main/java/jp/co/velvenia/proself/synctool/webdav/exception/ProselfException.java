/*
 * Abstract root of the tool's checked errors: it stores a locale, a message number and optional
 * parameters, and getMessage() builds the text from them through ResourceMessage instead of using
 * a stored string. Constructors taking a Throwable also record it as the cause.
 */
package jp.co.velvenia.proself.synctool.webdav.exception;

import java.util.Locale;

import jp.co.velvenia.proself.synctool.util.ResourceMessage;

public abstract class ProselfException extends Exception {

	/**
	 * Subclasses also treat this as the HTTP status, e.g. the 404 checks in logging().
	 */
	int number = 0;
	Locale lang = null;
	String[] param;

	public ProselfException(Locale lang, int number){
		super();
		this.number = number;
		this.lang = lang;
		this.param = null;
	}

	public ProselfException(Locale lang, int number, Throwable e){
		super(e);
		this.number = number;
		this.lang = lang;
		this.param = null;
	}

	public ProselfException(Locale lang, int number, String[] param){
		super();
		this.number = number;
		this.lang = lang;
		this.param = param;
	}

	public ProselfException(Locale lang ,int number, String[] param, Throwable e){
		super(e);
		this.number = number;
		this.lang = lang;
		this.param =param;
	}

	public String getMessage() {
		// Passes the runtime class name, e.g. a PutException's own name rather than this class's,
		// so the name sent varies with the subclass.
		return ResourceMessage.getMessage(lang, number, this.getClass().getName(), param);
	}
	public int getNumber() {
		return number;
	}
	public String[] getParam() {
		return param;
	}
}
