/*
 * One entry of a multi-status result: a status number, the file it applies to and a
 * MethodException. The constructor is protected, so entries are made within this package or by
 * subclasses, such as through MethodException.addMultiStatus.
 */
package jp.co.velvenia.proself.synctool.webdav.exception;

public class MultiStatusSet {
	protected int number = 0;
	protected String file;
	/**
	 * Package-private; holds whatever exception addMultiStatus received, null included.
	 */
	MethodException methodException;

	protected MultiStatusSet(int number, String file, MethodException methodException) {
		this.number = number;
		this.file = file;
		this.methodException = methodException;
	}
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}
	public MethodException getMethodException() {
		return methodException;
	}
	public void setMethodException(MethodException methodException) {
		this.methodException = methodException;
	}
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}

}
