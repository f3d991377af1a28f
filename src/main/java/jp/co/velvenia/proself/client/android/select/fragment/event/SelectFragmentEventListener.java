package jp.co.velvenia.proself.client.android.select.fragment.event;

/**
 * Fragmentから発生したイベントを受け取るインターフェイスです。
 * Fragmentから、イベントを受け取るには、このインターフェイスを実装するクラスを
 * Fragmentにセットする必要あります。
 */
public interface SelectFragmentEventListener {

    /**
     * Fragmentから発生したイベントを受け取ります。
     *
     * 引数のSelectFragmentEventに、各種要求の内容が格納されているので、
     * 必要に応じて取り出してください。
     *
     * @param event イベント
     * @return 処理結果
     */
    public boolean onFragmentEvent(SelectFragmentEvent event);

}
