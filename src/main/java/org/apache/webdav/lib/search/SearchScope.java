/*
 * Writes one DASL scope element, with Integer.MAX_VALUE as the marker for infinite depth. Example:
 * depth 1 is written as 1, and depth Integer.MAX_VALUE as infinity.
 */
package org.apache.webdav.lib.search;

/**
 * The collection a search runs in, and how deep.
 */
public class SearchScope {

	private String uri;
	private int depth;

	/**
	 * @param uri the encoded path of the collection
	 * @param depth 0, 1 or Integer.MAX_VALUE for infinity
	 */
	public SearchScope(String uri, int depth) {
		this.uri = uri;
		this.depth = depth;
	}

	String build() {
		String depthString = depth == Integer.MAX_VALUE ? "infinity" : Integer.toString(depth);
		return "<D:scope><D:href>" + uri + "</D:href><D:depth>" + depthString + "</D:depth></D:scope>";
	}
}
