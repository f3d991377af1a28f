/*
 * Error for a failed MKCOL call, keeping its own request and response XML for logging().
 */
package jp.co.velvenia.proself.synctool.webdav.exception;

import java.util.Locale;

import org.apache.log4j.Logger;

public class MkcolException extends MethodException {
	private String requestXML;
	private String responseXML;
	private Logger logger = Logger.getLogger(MkcolException.class);

	public MkcolException(Locale lang, int number) {
		super(lang, number);
	}
	public MkcolException(Locale lang, int number, String[] param){
		super(lang, number, param);
	}
	public void setRequestXML(String xml) {
		this.requestXML = xml;
	}
	public void setResponseXML(String xml) {
		this.responseXML = xml;
	}
	public void logging() {
		// This override replaces the base rule, so any other number, 404 and 507 included, is
		// logged.
		if (super.getNumber() != 405) {// 405はlog化しない。
			logger.error(requestXML + "\r\nStatus Code:"+ super.getNumber() + "\r\n" + responseXML, this);
		}
	}
}
