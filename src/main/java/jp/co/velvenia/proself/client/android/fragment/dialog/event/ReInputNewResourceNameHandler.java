/*
 * Reopens the name input dialog for the stored resource once this handler's dialog is confirmed or
 * cancelled. The call is posted through the inherited Handler, so it runs after the current
 * callback has returned.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog.event;

import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.base.AbstReInputResourceNameHandler;

public class ReInputNewResourceNameHandler extends AbstReInputResourceNameHandler implements AbstDialogFragment.DialogListener<Void> {
    /**
     * Passed back unchanged so the reopened dialog concerns the same resource.
     */
    private final IResource resource;

    public ReInputNewResourceNameHandler(AbstTaskFragment fragment, IResource resource) {
        super(fragment);
        this.resource = resource;
    }

    @Override
    protected void onClose() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((AbstResourceListFragment) fragment).showNewResourceNameInputDialog(resource);
            }
        });
    }
}
