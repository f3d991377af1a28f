/*
 * Holds a search's result list together with the number of matching resources, both fixed at
 * construction and returned as given.
 */
package org.apache.webdav.lib.search.result;

import java.util.ArrayList;

public class SearchQueryResult implements SearchQueryResultInterface {

    ArrayList resultList = null;

    /**
     * Passed in separately and never derived from resultList's size, so the two can differ.
     */
    long resultCount = 0;

    public SearchQueryResult(ArrayList resultList, long resultCount) {
	this.resultList = resultList;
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
    public ArrayList getResultList() {
	return resultList;
    }
}
