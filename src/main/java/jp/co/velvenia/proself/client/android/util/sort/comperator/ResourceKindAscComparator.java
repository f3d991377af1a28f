/*
 * Orders same-kind resources by kind string in ascending lexicographic order; a null kind compares
 * as the text "null".
 */
package jp.co.velvenia.proself.client.android.util.sort.comperator;

import jp.co.velvenia.proself.client.android.data.base.IResource;

public class ResourceKindAscComparator extends AbstResourceComparator {

	@Override
	protected int detailCompare(final IResource object1,
			final IResource object2) {
		return compareStr(object1.getKind(), object2.getKind());
	}
}
