/*
 * Callback given the FragmentMenu and the selected View, returning a boolean result.
 */
package jp.co.velvenia.proself.client.android.fragment.event;

import android.view.View;

import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

public interface OptionsItemListener {

  public boolean onFragmentMenuItemSelected(FragmentMenu menu, View view);
}
