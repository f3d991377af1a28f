package jp.co.velvenia.proself.client.android.widget.view;

import android.content.Context;
import android.util.AttributeSet;

import jp.co.velvenia.proself.client.android.R;

/**
 * 左寄せテキストボックスViewクラス.
 */
public class PreferenceLeftInputTextView extends PreferenceInputTextView {
    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public PreferenceLeftInputTextView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs 属性設定
     */
    public PreferenceLeftInputTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs 属性設定
     * @param defStyle スタイル設定
     */
    public PreferenceLeftInputTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the layout differs. It must still hold an EditText with id row_value, or the inherited
     * accessors do nothing.
     */
    @Override
    protected int getLayoutId() {
        // 入力レイアウトに構築する
        return R.layout.view_preference_left_input_text;
    }
}
