/*
 * Read side of a paged search: the total count may be larger than the list of this page.
 */
package org.apache.webdav.lib.search.result;

import java.util.ArrayList;

/**
 * One page of search results as property maps, and the server's total hit count.
 */
public interface SearchQueryResultInterface {

	public long getResultCount();

	public ArrayList getResultList();
}
