/*
 * Property batch writer bound to a repository and manager. Each override calls the superclass
 * method of the same name with the same arguments and adds nothing, so initialising, queuing set
 * or delete operations, and executing all behave exactly as in PropertyBatchWriter.
 */
package jp.co.velvenia.proself.synctool.webdav;

import java.net.SocketTimeoutException;

import jp.co.velvenia.proself.synctool.util.excption.PasswordExpiredUpdateException;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.ProppatchException;

public class BasicBatchWriter extends PropertyBatchWriter {

	/**
	 * コンストラクタ
	 * @param repository Proselfの操作対象となるWebDAVのリポジトリ
	 */
	public BasicBatchWriter(WebDavRepository repository, WebDavManager manager) {
		// Both arguments are handed straight to the superclass, which holds them.
		super(repository, manager);
	}

	@Override
	public void executeProperty() throws ProppatchException, MethodException, HttpClientException, SocketTimeoutException, PasswordExpiredUpdateException {
		// Any exception, including an expired password, reaches the caller unchanged.
		super.executeProperty();
	}
	
	@Override
	public void initProperty(String path) {
		super.initProperty(path);
	}
	
	@Override
	public void addDelProperty(String propertyName, String propertyNamespace) {
		super.addDelProperty(propertyName, propertyNamespace);
	}
	
	@Override
	public void addSetProperty(String propertyName, String propertyNamespace, String propertyValue) {
		super.addSetProperty(propertyName, propertyNamespace, propertyValue);
	}
}
