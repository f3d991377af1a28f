/*
 * A settings row holding an editable text field, built from view_preference_input_text; subclasses
 * keep its accessors and only swap the layout. The base constructor calls init, which locates the
 * field. Every accessor handles a missing field by doing nothing or returning null.
 */
package jp.co.velvenia.proself.client.android.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.widget.view.base.AbstPreferenceView;

/**
 * テキストボックスViewクラス.
 */
public class PreferenceInputTextView extends AbstPreferenceView {
    /** 入力テキスト. */
    EditText rowValue;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public PreferenceInputTextView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs 属性設定
     */
    public PreferenceInputTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs 属性設定
     * @param defStyle スタイル設定
     */
    public PreferenceInputTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        try {
            // init runs inside the superclass constructor, before this class's field initializers.
            // rowValue must therefore stay without an initializer, or it would be reset to null
            // after this assignment.
            this.rowValue = (EditText)this.findViewById(R.id.row_value);
        } catch (Exception e) {
            Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    public String getValue() {
        // Reads the live editable text. It returns null only when no field was found; empty input
        // gives an empty string.
        return (this.rowValue != null) ? this.rowValue.getEditableText().toString() : null;
    }

    public void setValue(int resid) {
        if (this.rowValue != null) {
            this.rowValue.setText(resid);
        }
    }

    public void setValue(String value) {
        if (this.rowValue != null) {
            this.rowValue.setText(value);
        }
    }

    /**
     * 入力を活性または非活性にします.
     *
     * @param enabled 入力を編集可能にする場合はtrue
     */
    public void setInputEnabled(boolean enabled) {
        if (this.rowValue != null) {
            this.rowValue.setEnabled(enabled);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected int getLayoutId() {
        return R.layout.view_preference_input_text;
    }
}
