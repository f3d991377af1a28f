/*
 * Error for a failed PROPPATCH call: the setters store XML in this class's own fields, and
 * logging() writes them with the status number for every status.
 */
package jp.co.velvenia.proself.synctool.webdav.exception;

import java.util.Locale;

import org.apache.log4j.Logger;

public class ProppatchException extends MethodException {
	private String requestXML;
	private String responseXML;
	private Logger logger = Logger.getLogger(ProppatchException.class);

	public ProppatchException(Locale lang, int number) {
		super(lang, number);
	}
	public ProppatchException(Locale lang, int number, String[] param){
		super(lang, number, param);
	}
	public void setRequestXML(String xml) {
		this.requestXML = xml;
	}
	public void setResponseXML(String xml) {
		this.responseXML = xml;
	}
	public void logging(){
		// If a setter was never called, its part appears as the text "null".
		logger.error(requestXML + "\r\nStatus Code:"+ super.getNumber() + "\r\n" + responseXML, this);
	}

}
