/*
 * Forwards a positive answer to the fragment's requestSdcardAccessPermission; a negative answer or
 * a cancel does nothing.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog.event;

import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.base.AbstDialogHandler;

public class SdcardDescriptionDialogHandler extends AbstDialogHandler implements AbstDialogFragment.DialogListener<Boolean> {
    /**
     * Left null unless the fragment implements SDPermissionChecker.
     */
    protected SDPermissionChecker checkerFragment;

    public interface SDPermissionChecker {
        void requestSdcardAccessPermission();
    }

    public SdcardDescriptionDialogHandler(AbstTaskFragment fragment) {
        super(fragment);
        if(fragment instanceof SDPermissionChecker){
            checkerFragment = ((SDPermissionChecker)fragment);
        }
    }

    @Override
    public void onPositiveClick(Boolean positiveParam) {
        // Precondition: the fragment implements SDPermissionChecker, since checkerFragment is
        // otherwise null here.
        checkerFragment.requestSdcardAccessPermission();
    }

    @Override
    public void onNegativeClick(Boolean negativeParam) {
        onCancel();
    }

    @Override
    public void onCancel() {
    }

}
