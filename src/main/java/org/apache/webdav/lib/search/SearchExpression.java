/*
 * The package-private constructor and build keep creation inside SearchRequest, which nests
 * conditions as ready-made XML strings.
 */
package org.apache.webdav.lib.search;

/**
 * One condition of a where clause, made by SearchRequest.compare, not and and. It holds the
 * condition already written as DASL XML.
 */
public class SearchExpression {

	private String expression;

	SearchExpression(String expression) {
		this.expression = expression;
	}

	String build() {
		return expression;
	}
}
