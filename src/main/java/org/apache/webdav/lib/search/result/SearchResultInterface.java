/*
 * Raw-response view of a SEARCH, pairing the server's responses with its total hit count.
 */
package org.apache.webdav.lib.search.result;

import java.util.Enumeration;

/**
 * The parsed responses of a SEARCH request and the server's total hit count.
 */
public interface SearchResultInterface {

	public long getResultCount();

	public Enumeration getResponses();
}
