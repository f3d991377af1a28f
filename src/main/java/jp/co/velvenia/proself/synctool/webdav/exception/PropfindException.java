/*
 * Error for a failed PROPFIND call: logging() writes the request XML, status number and response
 * XML kept in this class's own fields.
 */
package jp.co.velvenia.proself.synctool.webdav.exception;

import java.util.Locale;

import org.apache.log4j.Logger;

public class PropfindException extends MethodException {
	private String requestXML;
	private String responseXML;
	private Logger logger = Logger.getLogger(PropfindException.class);

	public PropfindException(Locale lang, int number) {
		super(lang, number);
	}

	public PropfindException(Locale lang, int number, String[] param) {
		super(lang, number, param);
	}

	public void setRequestXML(String xml) {
		this.requestXML = xml;
	}

	public void setResponseXML(String xml) {
		this.responseXML = xml;
	}

	public void logging() {
		// The base class skips 507, but here 507 is logged and 403 is skipped instead.
		if (super.getNumber() != 404 && super.getNumber() != 403) { // 404と403はlog化しない。
			logger.error(requestXML + "\r\nStatus Code:"+ super.getNumber() + "\r\n" + responseXML, this);
		}
	}

}
