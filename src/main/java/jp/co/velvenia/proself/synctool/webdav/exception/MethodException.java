/*
 * Base error for WebDAV method calls, holding request and response XML for logging() and a list of
 * per-file status entries. Code that reads a multi-status reply calls addMultiStatus once per
 * file; readers then get files and statuses as parallel arrays in insertion order, all entries,
 * the first entry alone, or a check for 403 or 423. Subclasses override the XML setters and
 * logging() with their own fields and skip rules.
 */
package jp.co.velvenia.proself.synctool.webdav.exception;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;

public class MethodException extends ProselfException {
	private String requestXML;
	private String responseXML;
	private Logger logger = Logger.getLogger(MethodException.class);
	/**
	 * Holds MultiStatusSet entries only, in the order added, since each getter casts the elements.
	 */
	private ArrayList multiStatusList = new ArrayList();

	public MethodException(Locale lang, int number){
		super(lang, number);
	}

	public MethodException(Locale lang, int number, String[] param){
		super(lang, number, param);
	}

	public void setRequestXML(String xml) {
		this.requestXML = xml;
	}

	public void setResponseXML(String xml) {
		this.responseXML = xml;
	}

	public void logging() {
		if (super.getNumber() != 404 && super.getNumber() != 507) {// 404と507はlog化しない。
			logger.error(requestXML + "\r\nStatus Code:"+ super.getNumber() + "\r\n" + responseXML, this);
		}
	}

	public String[] getErrorFiles() {
		// Index i matches index i in getErrorStatuses(), e.g. files[1] and numbers[1] both come
		// from the second addMultiStatus call.
		String[] files = new String[multiStatusList.size()];
		for (int i = 0; i < multiStatusList.size(); i++) {
			files[i] = ((MultiStatusSet) multiStatusList.get(i)).getFile();
		}
		return files;
	}

	public int[] getErrorStatuses() {
		int[] numbers = new int[multiStatusList.size()];
		for (int i = 0; i < multiStatusList.size(); i++) {
			numbers[i] = ((MultiStatusSet) multiStatusList.get(i)).getNumber();
		}
		return numbers;
	}

	public void addMultiStatus(int number, String file, MethodException methodException) {
		this.multiStatusList.add(new MultiStatusSet(number, file, methodException));
	}

	public MultiStatusSet[] getMultiStatusArray() {
		MultiStatusSet[] set = new MultiStatusSet[multiStatusList.size()];
		for (int i = 0; i < multiStatusList.size(); i++) {
			set[i] = (MultiStatusSet) multiStatusList.get(i);
		}
		return set;
	}
	public MultiStatusSet getMultiStatus() {
		// Throws IndexOutOfBoundsException when no entry was added, so call only after at least
		// one addMultiStatus.
		return (MultiStatusSet) multiStatusList.get(0);
	}

	public boolean isMultiStatusInFobbidenOrLocked() {
		for (int i = 0; i < multiStatusList.size(); i++) {
			MultiStatusSet set = (MultiStatusSet) multiStatusList.get(i);
			// Returns at the first 403 or 423 entry; an empty list gives false.
			if (set.getNumber() == 403 || set.getNumber() == 423) {
				return true;
			}
		}
		return false;
	}
}
