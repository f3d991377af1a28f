/*
 * Fills in the three dialog-message hooks of the task handler chain with null. A dialog-response
 * handler can extend it and keep the inherited network-failure handling (a toast, then dismiss or
 * re-enable reload) without defining any messages.
 */
package jp.co.velvenia.proself.client.android.select.fragment.dialog.event.base;

import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectTaskFragment;
import jp.co.velvenia.proself.client.android.select.fragment.event.base.AbstSelectSimpleTaskFragmentHandler;

/**
 * ダイアログレスポンスを処理するハンドラーです。
 */
public class AbstSelectDialogHandler  extends AbstSelectSimpleTaskFragmentHandler{

    /**
     * 内部フラグメントを指定しインスタンスを生成します。
     *
     * @param fragment 内部フラグメント
     */
    public AbstSelectDialogHandler(AbstSelectTaskFragment fragment) {
        super(fragment);
    }

    /**
     * 正常終了時のダイアログメッセージを取得します。
     * @return ダイアログメッセージ
     */
    @Override
    protected String getSuccessDialogMessage(){
        // Null is handed straight to fragment.showSuccessDialog if showSuccessDialog is called on
        // a subclass that does not override this.
        return null;
    }

    /**
     * 異常終了時のダイアログメッセージを取得します。
     * @return ダイアログメッセージ
     */
    @Override
    protected String getFailedDialogMessage(){
        return null;
    }

    /**
     * 異常終了時のダイアログメッセージを取得します。
     * @param messageID メッセージID
     * @return ダイアログメッセージ
     */
    @Override
    protected String getFailedDialogMessage(int messageID){
        return null;
    }

}
