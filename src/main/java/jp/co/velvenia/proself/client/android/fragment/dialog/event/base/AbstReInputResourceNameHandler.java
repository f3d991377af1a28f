/*
 * Base for handlers that reopen a name input dialog. Both a positive click and a cancel call
 * onClose, while a negative click does nothing.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog.event.base;

import android.os.Handler;

import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;

public abstract class AbstReInputResourceNameHandler extends AbstDialogHandler implements AbstDialogFragment.DialogListener<Void> {
    /**
     * Created with the no-argument constructor, so it binds to the looper of the constructing
     * thread, which must have one.
     */
    protected Handler handler = new Handler();

    public AbstReInputResourceNameHandler(AbstTaskFragment fragment) {
        super(fragment);
    }

    /**
     * Subclasses reopen their input dialog here.
     */
    protected abstract void onClose();

    @Override
    public void onPositiveClick(Void positiveParam) {
        onClose();
    }

    @Override
    public void onNegativeClick(Void negativeParam) {

    }

    @Override
    public void onCancel() {
        onClose();
    }
}
