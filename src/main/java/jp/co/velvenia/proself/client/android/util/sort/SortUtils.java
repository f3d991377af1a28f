/*
 * Sorts a list of resources in place by one of eight orders. SortOrder maps stored integer ids 0–7
 * to its constants, and unknown ids fall back to name-ascending. sortResourceArray turns a
 * SortOrder into the matching comparator from the comperator package and hands it to
 * Collections.sort. Each of those comparators puts directories before non-directories before it
 * applies its own key, so directories stay grouped at the top whatever the chosen order.
 */
package jp.co.velvenia.proself.client.android.util.sort;

import java.util.ArrayList;
import java.util.Collections;

import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.util.sort.comperator.AbstResourceComparator;
import jp.co.velvenia.proself.client.android.util.sort.comperator.ResourceDateAscComparator;
import jp.co.velvenia.proself.client.android.util.sort.comperator.ResourceDateDescComparator;
import jp.co.velvenia.proself.client.android.util.sort.comperator.ResourceKindAscComparator;
import jp.co.velvenia.proself.client.android.util.sort.comperator.ResourceKindDescComparator;
import jp.co.velvenia.proself.client.android.util.sort.comperator.ResourceNameAscComparator;
import jp.co.velvenia.proself.client.android.util.sort.comperator.ResourceNameDescComparator;
import jp.co.velvenia.proself.client.android.util.sort.comperator.ResourceSizeAscComparator;
import jp.co.velvenia.proself.client.android.util.sort.comperator.ResourceSizeDescComparator;

public class SortUtils {

	public enum SortOrder {
		SORT_BY_NAME_ASC (0),
		SORT_BY_NAME_DESC (1),
		SORT_BY_SIZE_ASC (2),
		SORT_BY_SIZE_DESC (3),
		SORT_BY_DATE_ASC (4),
		SORT_BY_DATE_DESC (5),
		SORT_BY_KIND_ASC (6),
		SORT_BY_KIND_DESC (7);

		private final int id;

		SortOrder(int id) {
			this.id = id;
		}
		/**
		 * Tests the ids one by one. Any id outside 0–7, for example -1 or 8, keeps the
		 * SORT_BY_NAME_ASC default, so a bad stored value still gives a usable order.
		 */
		public static SortOrder getSortOrderFromId(int id) {

			SortOrder sortOrder = SORT_BY_NAME_ASC;

			if(id == SORT_BY_NAME_ASC.getId()) {
				sortOrder = SORT_BY_NAME_ASC;
			} else if(id == SORT_BY_NAME_DESC.getId()) {
				sortOrder = SORT_BY_NAME_DESC;
			} else if(id == SORT_BY_SIZE_ASC.getId()) {
				sortOrder = SORT_BY_SIZE_ASC;
			} else if(id == SORT_BY_SIZE_DESC.getId()) {
				sortOrder = SORT_BY_SIZE_DESC;
			} else if(id == SORT_BY_DATE_ASC.getId()) {
				sortOrder = SORT_BY_DATE_ASC;
			} else if(id == SORT_BY_DATE_DESC.getId()) {
				sortOrder = SORT_BY_DATE_DESC;
			} else if(id == SORT_BY_KIND_ASC.getId()) {
				sortOrder = SORT_BY_KIND_ASC;
			} else if(id == SORT_BY_KIND_DESC.getId()) {
				sortOrder = SORT_BY_KIND_DESC;
			}

			return sortOrder;
		}
		public int getId() {
			return this.id;
		}
	}

	/**
	 * Reorders the caller's list itself and returns nothing. Collections.sort is stable, so
	 * entries whose keys compare equal keep their earlier relative order.
	 */
	public static void sortResourceArray(
			final ArrayList<IResource> array, final SortOrder sortOrder) {

		// This default is what a null sortOrder gets, because a null value skips the switch
		// entirely.
		AbstResourceComparator comparator = new ResourceNameAscComparator();

		if(sortOrder != null) {

			switch(sortOrder) {
			case SORT_BY_NAME_ASC:
				comparator = new ResourceNameAscComparator();
				break;
			case SORT_BY_NAME_DESC:
				comparator = new ResourceNameDescComparator();
				break;
			case SORT_BY_SIZE_ASC:
				comparator = new ResourceSizeAscComparator();
				break;
			case SORT_BY_SIZE_DESC:
				comparator = new ResourceSizeDescComparator();
				break;
			case SORT_BY_DATE_ASC:
				comparator = new ResourceDateAscComparator();
				break;
			case SORT_BY_DATE_DESC:
				comparator = new ResourceDateDescComparator();
				break;
			case SORT_BY_KIND_ASC:
				comparator = new ResourceKindAscComparator();
				break;
			case SORT_BY_KIND_DESC:
				comparator = new ResourceKindDescComparator();
				break;
			default:
				comparator = new ResourceNameAscComparator();
				break;
			}
		}

		// Every element must be non-null, because the comparator calls isDirectory on both
		// arguments.
		Collections.sort(array, comparator);
	}

}
