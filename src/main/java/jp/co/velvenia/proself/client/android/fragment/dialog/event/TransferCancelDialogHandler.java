/*
 * Shows a TransferCancelDialogFragment with this object as its listener. Each of the three
 * callbacks is empty, so the answer has no effect through this handler.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog.event;

import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.TransferCancelDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.base.AbstDialogHandler;

public class TransferCancelDialogHandler extends AbstDialogHandler implements AbstDialogFragment.DialogListener<Integer> {
    public TransferCancelDialogHandler(AbstTaskFragment fragment) {
        super(fragment);
    }

    public void showDialog() {
        // The dialog is created with an empty message and shown under the tag
        // "overwrite_confirm_dialog", the same tag OverwriteConfirmDialogHandler uses.
        TransferCancelDialogFragment dialogFragment = TransferCancelDialogFragment.newInstance("");
        dialogFragment.setDialogListener(this);
        fragment.showDialog(dialogFragment, "overwrite_confirm_dialog");
    }

    @Override
    public void onPositiveClick(Integer id) {

    }

    @Override
    public void onNegativeClick(Integer id) {

    }

    @Override
    public void onCancel() {

    }
}
