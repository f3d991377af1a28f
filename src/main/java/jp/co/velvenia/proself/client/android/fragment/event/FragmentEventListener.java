/*
 * Callback that receives a FragmentEvent and returns a boolean result.
 */
package jp.co.velvenia.proself.client.android.fragment.event;

/**
* onFragmentEventイベントリスナー
*/
public interface FragmentEventListener {

  public boolean onFragmentEvent(FragmentEvent event);
}
