/*
 * Builds the XML body of a DASL SEARCH by string concatenation. Callers add selections and scopes,
 * then build a condition from compare, not and and, each of which wraps the XML of its parts. They
 * then set where, order and limit, and asString joins everything under the D prefix declared on
 * the root. Nothing is parsed back, so every part's XML must already be well-formed.
 */
package org.apache.webdav.lib.search;

import java.util.ArrayList;
import java.util.List;

import org.apache.webdav.lib.PropertyName;

/**
 * A DASL basicsearch query: the properties to select, the scopes to search, a where condition,
 * the order and the page of results. asString() writes it as the body of a SEARCH request.
 */
public class SearchRequest {

	private List<PropertyName> selections = new ArrayList<PropertyName>();
	private List<SearchScope> scopes = new ArrayList<SearchScope>();
	private SearchExpression whereExpression = null;
	private SearchOrderBy orderby = null;
	private SearchLimit limit = null;

	public SearchRequest() {
	}

	public void addSelection(PropertyName property) {
		selections.add(property);
	}

	public void addScope(SearchScope scope) {
		scopes.add(scope);
	}

	public void setWhereExpression(SearchExpression whereExpression) {
		this.whereExpression = whereExpression;
	}

	public void setOrderby(SearchOrderBy orderby) {
		this.orderby = orderby;
	}

	public void setLimit(SearchLimit limit) {
		this.limit = limit;
	}

	/**
	 * Example: compare(CompareOperator.LIKE, displayname, "a%") gives
	 * <code>&lt;D:like&gt;&lt;D:prop&gt;&lt;D:displayname/&gt;&lt;/D:prop&gt;&lt;D:literal&gt;a%&lt;/D:literal&gt;&lt;/D:like&gt;</code>.
	 * The literal is the value's string form, XML-escaped.
	 */
	public SearchExpression compare(CompareOperator operator, PropertyName property, Object literal) {
		// Example: compare(EQ, a property named x in another namespace, 5) gives an eq element
		// holding x with its own xmlns inside D:prop and the literal 5; a null literal is written
		// as the text "null".
		return new SearchExpression("<D:" + operator.getLocalName() + "><D:prop>" + propElement(property) + "</D:prop>"
				+ "<D:literal>" + escape(String.valueOf(literal)) + "</D:literal></D:" + operator.getLocalName() + ">");
	}

	public SearchExpression not(SearchExpression expression) {
		// Wraps exactly one condition, which may itself be an and or another not.
		return new SearchExpression("<D:not>" + expression.build() + "</D:not>");
	}

	/**
	 * @param expressions SearchExpression elements, all of which must hold
	 */
	public SearchExpression and(List expressions) {
		// An empty list gives an empty D:and element; an element that is not a SearchExpression
		// fails here with ClassCastException.
		StringBuffer sb = new StringBuffer("<D:and>");
		for (int i = 0; i < expressions.size(); i++) {
			sb.append(((SearchExpression) expressions.get(i)).build());
		}
		sb.append("</D:and>");
		return new SearchExpression(sb.toString());
	}

	/**
	 * Writes select, from, where, orderby and limit in that order; where, orderby and limit are
	 * left out when not set.
	 *
	 * @throws SearchException when no scope was added, since a basicsearch needs a from clause
	 */
	public String asString() throws SearchException {
		// Checked first, so nothing is built for a request without scopes.
		if (scopes.isEmpty()) throw new SearchException("no scope");

		StringBuffer sb = new StringBuffer();
		sb.append("<D:searchrequest xmlns:D='DAV:'><D:basicsearch>");
		sb.append("<D:select><D:prop>");
		// With no selections the select clause holds an empty D:prop element.
		for (PropertyName property : selections) {
			sb.append(propElement(property));
		}
		sb.append("</D:prop></D:select>");
		sb.append("<D:from>");
		// Scopes are written in the order they were added.
		for (SearchScope scope : scopes) {
			sb.append(scope.build());
		}
		sb.append("</D:from>");
		if (whereExpression != null) sb.append("<D:where>").append(whereExpression.build()).append("</D:where>");
		if (orderby != null) sb.append(orderby.build());
		if (limit != null) sb.append(limit.build());
		sb.append("</D:basicsearch></D:searchrequest>");
		return sb.toString();
	}

	/**
	 * Same form as SearchOrderBy: DAV: properties use the D prefix, others declare their namespace.
	 */
	private static String propElement(PropertyName property) {
		if ("DAV:".equals(property.getNamespaceURI())) return "<D:" + property.getLocalName() + "/>";
		// Properties outside DAV: declare their namespace as the default on the element itself, so
		// no extra prefix has to be declared on the root.
		return "<" + property.getLocalName() + " xmlns='" + property.getNamespaceURI() + "'/>";
	}

	private static String escape(String text) {
		// The ampersand is replaced first, so the ampersands of the entities added next are not
		// escaped again; quotes are left alone, which is enough in element text.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
