/*
 * Holds the task fragment that handlers act on. Its inner dialog listener refreshes a resource
 * list once a result dialog closes.
 */
package jp.co.velvenia.proself.client.android.fragment.event;

import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;

public abstract class AbstTaskFragmentHandler {
    protected AbstTaskFragment fragment;

    public AbstTaskFragmentHandler(AbstTaskFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Refreshes the list and turns edit mode off when the dialog is confirmed or cancelled, while
     * a negative click leaves the list as it is. Fragments that are not an
     * AbstResourceListFragment are not touched.
     */
    public class UpdateHandler implements AbstDialogFragment.DialogListener<Void> {

        public void update() {
            if (fragment instanceof AbstResourceListFragment) {
                AbstResourceListFragment fragment = (AbstResourceListFragment) AbstTaskFragmentHandler.this.fragment;
                fragment.updateList();
                fragment.setEditMode(false);
            }
        }

        @Override
        public void onPositiveClick(Void data) {
            update();
        }

        @Override
        public void onNegativeClick(Void data) {

        }

        @Override
        public void onCancel() {
            update();
        }
    }
}
