/*
 * Base ordering for resources: any directory sorts before any non-directory, and only pairs of the
 * same kind, both directories or neither, reach the subclass's detailCompare. The helpers compare
 * strings lexicographically, treating null as the text "null", and compare longs numerically.
 */
package jp.co.velvenia.proself.client.android.util.sort.comperator;

import java.util.Comparator;

import jp.co.velvenia.proself.client.android.data.base.IResource;

public abstract class AbstResourceComparator implements Comparator<IResource> {
	@Override
	public int compare(IResource object1, IResource object2) {
		boolean dir1 = object1.isDirectory();
		boolean dir2 = object2.isDirectory();
		if (dir1 == dir2) {
			return detailCompare(object1, object2);
		} else if (dir1 == true) {
			return -1;
		} else if (dir2 == true) {
			return 1;
		} else {
			return 0;
		}
	}

	protected int compareStr(final String name1, final String name2) {
		return String.valueOf(name1).compareTo(String.valueOf(name2));
	}
	protected int compareLong(final long value1, final long value2) {
		return Long.valueOf(value1).compareTo(value2);
	}
	protected abstract int detailCompare(IResource object1, IResource object2);
}
