/*
 * Orders same-kind resources by name in ascending lexicographic, case-sensitive order; a null name
 * compares as "null".
 */
package jp.co.velvenia.proself.client.android.util.sort.comperator;

import jp.co.velvenia.proself.client.android.data.base.IResource;

public class ResourceNameAscComparator extends AbstResourceComparator {

	@Override
	public int detailCompare(final IResource object1,
			final IResource object2) {
		return compareStr(object1.getName(), object2.getName());
	}
}
