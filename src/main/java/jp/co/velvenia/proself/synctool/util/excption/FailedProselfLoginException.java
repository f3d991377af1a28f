/*
 * Checked exception for a failed Proself login, carrying optional detail for the handler. Besides
 * the usual message and cause constructors, one constructor also stores the repository involved.
 * The response XML and response code are not set by any constructor; the code that throws must set
 * them through their setters.
 */
package jp.co.velvenia.proself.synctool.util.excption;

import jp.co.velvenia.proself.synctool.webdav.WebDavRepository;

/**
 * Proselfへのログインに失敗した場合に発生する
 */
public class FailedProselfLoginException extends Exception {

	private static final long serialVersionUID = 2733544502630995952L;

	public FailedProselfLoginException() {
		super();
	}

	public FailedProselfLoginException(String msg) {
		super(msg);
	}

	public FailedProselfLoginException(String msg, Throwable cause){
		super(msg, cause);
	}

	public FailedProselfLoginException(String msg, WebDavRepository webDavRepository){
		super(msg);
		this.webDavRepository = webDavRepository;
	}

	public FailedProselfLoginException(Throwable cause){
		super(cause);
	}


	/**
	 * Stays null unless setResponseXML is called.
	 */
	String responseXML = null;

	public String getResponseXML() {
		return responseXML;
	}

	public void setResponseXML(String responseXML) {
		this.responseXML = responseXML;
	}


	/**
	 * -1 means setResponseCode was never called.
	 */
	int responseCode = -1;

	public int getResponseCode() {
		return responseCode;
	}


	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Set only by the constructor that takes a repository; null after every other constructor.
	 */
	WebDavRepository webDavRepository = null;
	public WebDavRepository getWebDavRepository(){
		return this.webDavRepository;
	}

}
