/*
 * One-method callback that takes no arguments and returns nothing.
 */
package jp.co.velvenia.proself.client.android.fragment.event;

/**
* バックイベントリスナー
*/
public interface OnBackPressedListener {

  public void onBackPressed();
}
