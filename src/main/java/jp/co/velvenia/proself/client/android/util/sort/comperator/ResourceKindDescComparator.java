/*
 * Orders same-kind resources by kind string in descending lexicographic order, by swapping the
 * arguments to compareStr.
 */
package jp.co.velvenia.proself.client.android.util.sort.comperator;

import jp.co.velvenia.proself.client.android.data.base.IResource;

public class ResourceKindDescComparator extends AbstResourceComparator {

	@Override
	public int detailCompare(final IResource object1,
			final IResource object2) {
		return compareStr(object2.getKind(), object1.getKind());
	}
}
