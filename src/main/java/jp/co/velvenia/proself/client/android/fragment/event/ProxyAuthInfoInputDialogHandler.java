/*
 * Handles the result of the proxy authentication dialog, which passes a two-element array with the
 * proxy user first and the proxy password second. On confirmation the pair is stored on the
 * fragment and in the application under the parent container id, and then the fragment is told
 * that input finished. Declining and dismissing both go to the fragment's cancel callback.
 */
package jp.co.velvenia.proself.client.android.fragment.event;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;

public class ProxyAuthInfoInputDialogHandler extends AbstTaskFragmentHandler
        implements AbstDialogFragment.DialogListener<String[]> {

    public ProxyAuthInfoInputDialogHandler(AbstTaskFragment fragment) {
        super(fragment);
    }

    @Override
    public void onPositiveClick(String[] data) {
        fragment.setProxyUser(data[0]);
        fragment.setProxyPassword(data[1]);

        ProselfApp application = (ProselfApp)fragment.getActivity().getApplication();
        application.setRepositoryProxyUser(fragment.getParentContainerId(), data[0]);
        application.setRepositoryProxyPassword(fragment.getParentContainerId(), data[1]);
        fragment.onProxyAuthInfoInput();
    }

    @Override
    public void onNegativeClick(String[] data) {
        fragment.onProxyAuthInfoInputCancel();
    }

    @Override
    public void onCancel() {
        fragment.onProxyAuthInfoInputCancel();
    }

}
