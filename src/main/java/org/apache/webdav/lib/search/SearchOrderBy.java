/*
 * Collects sort keys as property, namespace and direction triples and turns them into a DAV
 * orderby XML fragment for a search request. Each constructor or addOrderBy call appends one
 * entry, and build walks the entries in insertion order, writing one order element per entry.
 */
package org.apache.webdav.lib.search;

import java.util.ArrayList;

import jp.co.velvenia.proself.synctool.webdav.constants.NameSpaceConstants;

public class SearchOrderBy implements NameSpaceConstants {
	public static String ASCENDING = "ascending";
	public static String DESCENDING = "descending";
	
	/**
	 * Entries are kept in the order they were added, and build emits them in that order, so the
	 * first entry is the primary sort key.
	 */
	private ArrayList orderByList = new ArrayList();
	public SearchOrderBy() {
		
	}
	
	/**
	 * Seeds the list with a "lucene" property in a fixed non-DAV namespace, so keys added later
	 * sort after it.
	 */
	public SearchOrderBy(String order) {
		orderByList.add(new OrderByObject("lucene", "http://www.vendor.example/ns/", order));
	}
	
	public void addOrderBy(String prop, String namespace, String order) {
		orderByList.add(new OrderByObject(prop, namespace, order));
	}
	
	public String build() {
		StringBuffer orderby = new StringBuffer();
		OrderByObject obj;
		orderby.append("<D:orderby>");
		for (int i = 0; i < orderByList.size(); i++) {
			orderby.append("<D:order>");
			orderby.append("<D:prop>");
			obj = (OrderByObject)orderByList.get(i);
			// The "DAV:" namespace gets the D: prefix, while any other namespace is written as an
			// unprefixed element carrying its own xmlns. A null namespace throws
			// NullPointerException here.
			if( obj.getNamespace().equals("DAV:"))
				orderby.append("<D:" + obj.getProp() + "/>");
			else
				orderby.append("<" + obj.getProp() + " xmlns='"+obj.getNamespace()+"'/>");
			orderby.append("</D:prop>");
			// An order matching neither constant writes no direction element, leaving the prop
			// alone. A null order throws here.
			if( obj.getOrder().equals(ASCENDING))
				orderby.append("<D:ascending/>");
			else if( obj.getOrder().equals(DESCENDING))
				orderby.append("<D:descending/>");

			orderby.append("</D:order>");
		}
		// With no entries the result is just "<D:orderby></D:orderby>".
		orderby.append("</D:orderby>");
		
		return orderby.toString();
	}
	
	public static void main(String args[]) {
		// Prints two order elements, lucene first and then <D:displayname/>, each followed by
		// <D:ascending/>.
		SearchOrderBy orderby = new SearchOrderBy(ASCENDING);
		orderby.addOrderBy("displayname", "DAV:", ASCENDING);
		System.out.println(orderby.build());
	}
	
	class OrderByObject {
		private String prop;
		private String order;
		private String namespace;
		public OrderByObject(String prop, String namespace, String order) {
			this.prop = prop;
			this.order = order;
			this.namespace = namespace;
		}
		
		public String getNamespace() {
			return namespace;
		}
		
		public String getOrder() {
			return order;
		}
		
		public String getProp() {
			return prop;
		}
		
	}
}
