/*
 * Puts one of four framed background drawables on a preference row LinearLayout, chosen by code: 1
 * normal, 2 top, 3 middle, 4 bottom. The named wrappers pass these codes, and the fragment
 * versions look the layout up by id first. Padding is read before setBackgroundResource and set
 * back after it, since a new background can replace the view's padding.
 */
package jp.co.velvenia.proself.client.android.util;

import android.widget.LinearLayout;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.util.consts.AppConstants;

public class ViewUtils implements AppConstants {
	public static void setPreferenceContentBg(AbstFragment fragment, int id, int bg) {
		// Casts the found view to LinearLayout, so a view of another type throws
		// ClassCastException; a missing id gives null, which the other overload ignores.
		setPreferenceContentBg((LinearLayout)fragment.findViewById(id), bg);
	}

	public static void setPreferenceContentBg(LinearLayout layout, int bg) {
		if (layout != null) {
			//補正するからpaddingを保持
			int left = layout.getPaddingLeft();
			int top = layout.getPaddingTop();
			int right = layout.getPaddingRight();
			int bottom = layout.getPaddingBottom();
			// Any other code leaves the background as it was, but the saved padding is still
			// applied again.
			switch (bg) {
				case 1:
					layout.setBackgroundResource(R.drawable.preference_content_frame);
					break;
				case 2:
					layout.setBackgroundResource(R.drawable.preference_top_content_frame);
					break;
				case 3:
					layout.setBackgroundResource(R.drawable.preference_middle_content_frame);
					break;
				case 4:
					layout.setBackgroundResource(R.drawable.preference_bottom_content_frame);
					break;
			}
			layout.setPadding(left, top, right, bottom);
		}
	}
	
	public static void setPreferenceContentBgNormal(AbstFragment fragment, int id) {
		setPreferenceContentBg(fragment, id, 1);
	}
	
	public static void setPreferenceContentBgTop(AbstFragment fragment, int id) {
		setPreferenceContentBg(fragment, id, 2);
	}

	public static void setPreferenceContentBgMiddle(AbstFragment fragment, int id) {
		setPreferenceContentBg(fragment, id, 3);
	}

	public static void setPreferenceContentBgBottom(AbstFragment fragment, int id) {
		setPreferenceContentBg(fragment, id, 4);
	}

	public static void setPreferenceContentBgNormal(LinearLayout layout) {
		setPreferenceContentBg(layout, 1);
	}
	
	public static void setPreferenceContentBgTop(LinearLayout layout) {
		setPreferenceContentBg(layout, 2);
	}

	public static void setPreferenceContentBgMiddle(LinearLayout layout) {
		setPreferenceContentBg(layout, 3);
	}

	public static void setPreferenceContentBgBottom(LinearLayout layout) {
		setPreferenceContentBg(layout, 4);
	}
}
