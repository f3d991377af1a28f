/*
 * Orders same-kind resources by modification time, oldest first, using the base class's numeric
 * long comparison.
 */
package jp.co.velvenia.proself.client.android.util.sort.comperator;

import jp.co.velvenia.proself.client.android.data.base.IResource;

public class ResourceDateAscComparator extends AbstResourceComparator {

	@Override
	public int detailCompare(final IResource object1,
			final IResource object2) {
		return compareLong(object1.getModTime(), object2.getModTime());
	}
}
