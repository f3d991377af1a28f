/*
 * Checked exception that SearchRequest.asString throws, carrying only a message.
 */
package org.apache.webdav.lib.search;

/**
 * Thrown when a SearchRequest cannot be written as a query.
 */
public class SearchException extends Exception {

	public SearchException(String message) {
		super(message);
	}
}
