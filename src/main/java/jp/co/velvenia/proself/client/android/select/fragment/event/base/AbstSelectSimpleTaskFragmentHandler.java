/*
 * Gives the common responses to failed server tasks, and each case first shows the cannot-connect
 * toast. An unknown host or an HTTP error then closes the fragment. Any other exception leaves the
 * fragment open and re-enables its reload button so the request can be retried.
 */
package jp.co.velvenia.proself.client.android.select.fragment.event.base;

import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectTaskFragment;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;

/**
 * 一般的なタスクレスポンスを処理するハンドラーです。
 */
public abstract class AbstSelectSimpleTaskFragmentHandler extends AbstSelectTaskFragmentHandler{

    /**
     * 内部フラグメントを指定しインスタンスを生成します。
     *
     * @param fragment 内部フラグメント
     */
    public AbstSelectSimpleTaskFragmentHandler(AbstSelectTaskFragment fragment) {
        super(fragment);
    }

    /**
     * 不正なHOSTの場合のサーバとの接続失敗メッセージを表示後、ダイアログを閉じるように指示します。<br />
     */
    @Override
    public void onUnknownHostException() {
        fragment.showCanNotConnectToServerToast();
        fragment.dismiss();
    }

    /**
     * その他の例外の場合のサーバとの接続失敗メッセージを表示後、ダイアログのリロードボタンをタップ可能にするように指示します。<br />
     */
    @Override
    public void onOtherException(AbstProselfTask task) {
        fragment.showCanNotConnectToServerToast();
        fragment.initReloadButton();
    }

    /**
     * HTTPエラーの場合のサーバとの接続失敗メッセージを表示後、ダイアログを閉じるように指示します。<br />
     */
    @Override
    public void onHttpResponseError(int responseCode, AbstProselfTask task) {
        // Reached for response codes other than 401 and 407, since onFailed routes those two to
        // authentication.
        fragment.showCanNotConnectToServerToast();
        fragment.dismiss();
    }
}
