/*
 * Carries one request from a fragment or dialog to the activity: the source fragment, an integer
 * event type, an optional Intent payload and an optional extra object. Each event type constant is
 * the base value 0x10000000 plus a small offset. Each constructor chains to the three-argument
 * one, which fills the fields through the setters.
 */
package jp.co.velvenia.proself.client.android.select.fragment.event;

import android.content.Intent;

import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectFragment;

/**
 * Fragmentから、アプリに対する、イベントです。
 * Fragmentや、Dialogからアプリ（Activity）に対し、
 * イベントが発生した場合、下記のEventを発行します。
 *
 * なお、EventはSelectFragmentEventListenerで受け取ります。
 *
 */
public class SelectFragmentEvent {

    protected static final int UPLOAD_EVENT = 0x10000000;
    /**
     * Each type is the base plus an offset; for example SELECT_FOLDER is 0x10000000 + 2 =
     * 0x10000002 and CANCEL_INPUT_PASSCODE is 0x10000000 + 16 = 0x10000010.
     */
    public static final int SELECT_SERVER = UPLOAD_EVENT + 1;//サーバーの選択
    public static final int SELECT_FOLDER = UPLOAD_EVENT + 2;//フォルダの選択
    public static final int SELECT_SEND_URI = UPLOAD_EVENT + 4;//ギャラリーのカメラロールやギャラリーなどの選択
    public static final int SELECT_SEND_AUTH_INFO = UPLOAD_EVENT + 6;//認証情報の入力
    public static final int SELECT_SEND_PROXY_AUTH_INFO = UPLOAD_EVENT + 7;//プロキシ認証情報の入力
    public static final int INPUT_PASSCODE = UPLOAD_EVENT + 8;//パスコードの入力
    public static final int CANCEL_INPUT_PASSCODE = UPLOAD_EVENT + 16;//パスコード入力のキャンセル

    /**
     * イベント発生元（Fragment）
     */
    protected AbstSelectFragment source;

    /**
     * イベント種別
     */
    protected int type;

    /**
     * イベントデータ
     */
    protected Intent data;

    /**
     * 汎用オブジェクト
     */
    protected Object extra;

    /**
     * イベント発生元のみを指定し、イベントを生成します。
     *
     * @param source イベント発生元
     */
    public SelectFragmentEvent(AbstSelectFragment source) {
        // Type 0 matches none of the constants declared here.
        this(source, 0);
    }

    /**
     * イベント発生元と、イベント種別を指定し、イベントを生成します。
     *
     * @param source イベント発生元
     * @param type イベント種別
     */
    public SelectFragmentEvent(AbstSelectFragment source, int type) {
        // Data defaults to null, so receivers must handle an event without a payload.
        this(source, type, null);
    }

    /**
     * イベント発生元と、イベント種別と、イベントデータを指定し、イベントを生成します。
     *
     * @param source イベント発生元
     * @param type イベント種別
     * @param data イベントデータ
     */
    public SelectFragmentEvent(AbstSelectFragment source, int type, Intent data) {
        setSource(source);
        setType(type);
        setData(data);
    }

    public AbstSelectFragment getSource() {
        return source;
    }

    public void setSource(AbstSelectFragment source) {
        this.source = source;
    }

    public int getEventType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Intent getEventData() {
        return data;
    }

    public void setData(Intent data) {
        this.data = data;
    }

    public Object getExtra() {
        return extra;
    }

    /**
     * No constructor sets extra, so it stays null until this is called.
     */
    public void setExtra(Object extra) {
        this.extra = extra;
    }
}
