/*
 * Orders same-kind resources by size, smallest first, comparing the long values numerically
 * through compareLong in the base class.
 */
package jp.co.velvenia.proself.client.android.util.sort.comperator;

import jp.co.velvenia.proself.client.android.data.base.IResource;

public class ResourceSizeAscComparator extends AbstResourceComparator {

	@Override
	public int detailCompare(final IResource object1,
			final IResource object2) {
		return compareLong(object1.getSize(), object2.getSize());
	}
}
