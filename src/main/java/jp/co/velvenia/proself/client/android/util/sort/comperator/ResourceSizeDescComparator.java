/*
 * Orders same-kind resources by size, largest first, by swapping the arguments passed to the base
 * class's compareLong.
 */
package jp.co.velvenia.proself.client.android.util.sort.comperator;

import jp.co.velvenia.proself.client.android.data.base.IResource;

public class ResourceSizeDescComparator extends AbstResourceComparator {

	@Override
	public int detailCompare(final IResource object1,
			final IResource object2) {
		return compareLong(object2.getSize(), object1.getSize());
	}
}
