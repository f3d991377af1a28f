/*
 * Holds a search's response enumeration together with the number of matching resources, both set
 * once at construction.
 */
package org.apache.webdav.lib.search.result;

import java.util.Enumeration;

public class SearchResult implements SearchResultInterface {
    Enumeration responses = null;

    long resultCount = 0;

    public SearchResult(Enumeration responses, long resultCount) {
	this.responses = responses;
	this.resultCount = resultCount;
    }

    /**
     * @return resultCount - jumlah resource hasil pencarian
     */
    public long getResultCount() {
	return resultCount;
    }

    /**
     * @return list hasil pencarian
     */
    public Enumeration getResponses() {
	// Returns the same Enumeration each time, so responses read by one caller are gone for the
	// next.
	return responses;
    }
    
}
