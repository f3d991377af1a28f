/*
 * Orders same-kind resources by modification time, newest first, by swapping the arguments passed
 * to compareLong.
 */
package jp.co.velvenia.proself.client.android.util.sort.comperator;

import jp.co.velvenia.proself.client.android.data.base.IResource;

public class ResourceDateDescComparator extends AbstResourceComparator {

	@Override
	public int detailCompare(final IResource object1,
			final IResource object2) {
		return compareLong(object2.getModTime(), object1.getModTime());
	}
}
