/*
 * Checks the XML that SearchRequest.asString builds for a basicsearch. One test fills every
 * clause, selection in two namespaces, scope with depth, where, order and limit, and compares the
 * whole string; the other expects a request without scope to raise SearchException.
 */
package org.apache.webdav.lib.search;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import jp.co.velvenia.proself.synctool.webdav.util.SearchUtil;

import org.apache.webdav.lib.PropertyName;
import org.junit.Test;

public class SearchRequestTest {

	@Test
	public void queryHasSelectFromWhereOrderAndLimit() throws Exception {
		SearchRequest req = new SearchRequest();
		PropertyName displayname = new PropertyName("DAV:", "displayname");
		req.addSelection(displayname);
		req.addSelection(new PropertyName("http://www.velvenia.co.jp/proself/", "readonly"));
		req.addScope(new SearchScope("/webdav/my%20docs", 1));
		ArrayList values = new ArrayList();
		// The expected literal is a\_b%, so the test relies on replaceLike escaping the underscore
		// with a backslash and turning the trailing asterisk into the % wildcard.
		values.add(req.compare(CompareOperator.LIKE, displayname, SearchUtil.replaceLike("a_b" + "*")));
		values.add(req.not(req.compare(CompareOperator.EQ, displayname, "R&D")));
		req.setWhereExpression(req.and(values));
		SearchOrderBy orderby = new SearchOrderBy();
		orderby.addOrderBy("displayname", "DAV:", SearchOrderBy.ASCENDING);
		req.setOrderby(orderby);
		SearchLimit limit = new SearchLimit(20);
		limit.setStart(40);
		req.setLimit(limit);

		// The comparison is exact, so element order and quoting matter; R&D must come out as
		// R&amp;D while the %20 in the scope href passes through unchanged.
		assertEquals("<D:searchrequest xmlns:D='DAV:'><D:basicsearch>"
				+ "<D:select><D:prop><D:displayname/><readonly xmlns='http://www.velvenia.co.jp/proself/'/></D:prop></D:select>"
				+ "<D:from><D:scope><D:href>/webdav/my%20docs</D:href><D:depth>1</D:depth></D:scope></D:from>"
				+ "<D:where><D:and>"
				+ "<D:like><D:prop><D:displayname/></D:prop><D:literal>a\\_b%</D:literal></D:like>"
				+ "<D:not><D:eq><D:prop><D:displayname/></D:prop><D:literal>R&amp;D</D:literal></D:eq></D:not>"
				+ "</D:and></D:where>"
				+ "<D:orderby><D:order><D:prop><D:displayname/></D:prop><D:ascending/></D:order></D:orderby>"
				+ "<D:limit><D:nresults>20</D:nresults><D:start>40</D:start></D:limit>"
				+ "</D:basicsearch></D:searchrequest>", req.asString());
	}

	@Test(expected = SearchException.class)
	public void queryWithoutScopeIsRefused() throws Exception {
		new SearchRequest().asString();
	}
}
