/*
 * Orders same-kind resources by name in descending lexicographic order, by swapping the arguments
 * passed to compareStr.
 */
package jp.co.velvenia.proself.client.android.util.sort.comperator;

import jp.co.velvenia.proself.client.android.data.base.IResource;

public class ResourceNameDescComparator extends AbstResourceComparator {

	@Override
	public int detailCompare(final IResource object1,
			final IResource object2) {
		return compareStr(object2.getName(), object1.getName());
	}
}
