/*
 * Reopens the new-folder name input dialog once this handler's dialog is confirmed or cancelled,
 * posting the call through the inherited Handler so it runs after the current callback returns.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog.event;

import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.base.AbstReInputResourceNameHandler;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;

public class ReInputNewFolderNameHandler extends AbstReInputResourceNameHandler implements AbstDialogFragment.DialogListener<Void> {
    public ReInputNewFolderNameHandler(AbstTaskFragment fragment) {
        super(fragment);
    }

    @Override
    protected void onClose(){
        handler.post(new Runnable(){
            @Override
            public void run() {
                ((RepositoryResourceListFragment)fragment).showNewFolderNameInputDialog();
            }
        });
    }
}
