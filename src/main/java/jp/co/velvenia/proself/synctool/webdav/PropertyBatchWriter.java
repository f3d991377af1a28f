/*
 * Collects property changes for one resource and sends them as a single PROPPATCH through the
 * supplied WebDavManager. initProperty must be called first, because it creates the change list
 * that addSetProperty, addDelProperty and addProperySetList append to. executeProperty then sends
 * every queued change together with extendHeaders.
 */
package jp.co.velvenia.proself.synctool.webdav;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Vector;

import jp.co.velvenia.proself.synctool.util.excption.PasswordExpiredUpdateException;
import jp.co.velvenia.proself.synctool.webdav.constants.CollectionConstants;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.ProppatchException;
import jp.co.velvenia.proself.synctool.webdav.util.PropertySet;
import jp.co.velvenia.proself.synctool.webdav.value.XMLValue;

public abstract class PropertyBatchWriter implements CollectionConstants {

	protected WebDavManager manager = null;
	protected WebDavRepository repository = null;
	protected Vector props = null;
	/**
	 * Stays null unless a subclass assigns it. executeProperty passes it to proppatch as it is.
	 */
	protected HashMap extendHeaders = null;
	protected String uri;
	protected XMLValue roleElement;

	public PropertyBatchWriter( WebDavRepository _repository, WebDavManager _manager ) {
		this.repository = _repository;
		this.manager = _manager;
	}

	/**
	 * Replaces any earlier queue, so one writer can be reused for another resource. Changes not
	 * yet sent are lost.
	 */
	protected void initProperty( String uri ) {
		props = new Vector();
		this.uri = uri;
	}
	protected void addSetProperty( String namespace, String tagName, String value ) {
		props.add(new PropertySet(tagName, namespace, value, true));
	}
	protected void addDelProperty( String namespace, String tagName ) {
		// A removal entry carries an empty value and a false flag, which marks it as a delete
		// rather than a set.
		props.add(new PropertySet(tagName, namespace, "", false));
	}
	protected void executeProperty() throws ProppatchException, MethodException, HttpClientException, SocketTimeoutException, PasswordExpiredUpdateException {
		manager.proppatch( uri, props, extendHeaders );
	}

	/**
	 * A null list is ignored. Every element must be a PropertySet, or the cast throws
	 * ClassCastException.
	 */
	public void addProperySetList( Vector properties ) {
		if ( properties == null ) {
			return;
		}

		for ( int i=0; i<properties.size() ; i++ ) {
			props.add(( PropertySet)properties.get(i) );
		}
	}

}
