/*
 * Holds the task fragment that a handler acts on. It also offers UpdateHandler, a dialog listener
 * that refreshes the fragment's resource list when a dialog is confirmed or cancelled.
 */
package jp.co.velvenia.proself.client.android.select.fragment.event;

import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectResourceListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectTaskFragment;

public abstract class AbstSelectTaskFragmentHandler {

    /**
     * 内部フラグメント
     */
    protected AbstSelectTaskFragment fragment;

    /**
     * 内部フラグメントを指定しインスタンスを生成します。
     * @param fragment 内部フラグメント
     */
    public AbstSelectTaskFragmentHandler(AbstSelectTaskFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Proselfタスクから、更新要求受けるリスナーです。
     * 基本的な更新処理は、updateメソッドに実装されています。
     * このクラスを継承し、必要に応じオーバーライドしてください。
     */
    public class UpdateHandler implements AbstDialogFragment.DialogListener<Void>{
        /**
         * Only resource-list fragments have a list to refresh; for other fragment types update
         * does nothing.
         */
        public void update(){
            if(fragment instanceof AbstSelectResourceListFragment) {
                ((AbstSelectResourceListFragment)fragment).updateList();
            }
        }

        @Override
        public void onPositiveClick(Void result) {
            update();
        }

        @Override
        public void onCancel() {
            update();
        }

        /**
         * A negative click does not refresh, unlike confirm and cancel.
         */
        @Override
        public void onNegativeClick(Void result) {
        }
    }
}
