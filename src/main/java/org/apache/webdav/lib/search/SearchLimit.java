/*
 * Holds paging values and writes them as a DASL limit element. start defaults to 0, so a new limit
 * asks for the first page, and SearchRequest appends this element after the order clause.
 */
package org.apache.webdav.lib.search;

/**
 * The page of results a search returns: at most maxResults entries, from the start index on.
 */
public class SearchLimit {

	private int maxResults;
	private int start = 0;

	public SearchLimit(int maxResults) {
		this.maxResults = maxResults;
	}

	/**
	 * @param start index of the first result to return, from 0
	 */
	public void setStart(int start) {
		this.start = start;
	}

	/**
	 * Example: 20 results from 40 gives
	 * <code>&lt;D:limit&gt;&lt;D:nresults&gt;20&lt;/D:nresults&gt;&lt;D:start&gt;40&lt;/D:start&gt;&lt;/D:limit&gt;</code>.
	 */
	String build() {
		return "<D:limit><D:nresults>" + maxResults + "</D:nresults><D:start>" + start + "</D:start></D:limit>";
	}
}
