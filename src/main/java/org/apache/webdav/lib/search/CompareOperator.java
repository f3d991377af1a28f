/*
 * Fixed set of DASL comparison names. The private constructor makes EQ and LIKE the only
 * instances, and SearchRequest writes their local names as element names.
 */
package org.apache.webdav.lib.search;

import org.apache.webdav.lib.util.QName;

/**
 * A DASL comparison operator, named by its element in the DAV: namespace.
 */
public class CompareOperator extends QName {

	public static final CompareOperator EQ = new CompareOperator("eq");
	public static final CompareOperator LIKE = new CompareOperator("like");

	private CompareOperator(String name) {
		super("DAV:", name);
	}
}
