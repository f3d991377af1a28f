/*
 * A read-only settings row showing a title, a value text and an optional check icon, built from
 * view_preference_text. Initialization looks up the value and check views after the base class has
 * inflated the layout. Each setter acts only when its view was found, so a layout lacking either
 * view turns those calls into no-ops. The value can be set from a string or a string resource and
 * read back as text.
 */
package jp.co.velvenia.proself.client.android.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.widget.view.base.AbstPreferenceView;

/**
 * 行表示用Viewクラス.
 *
 */
public class PreferenceTextView extends AbstPreferenceView {

    /** 設定値. */
    TextView rowValue;
    /** チェックマーク. */
    View rowCheck;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public PreferenceTextView(Context context) {
        super(context);
        this.init(context);
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性設定
     */
    public PreferenceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性設定
     * @param defStyle スタイル設定
     */
    public PreferenceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    /**
     * 画面要素を設定します.
     */
    @Override
    protected void init(Context context) {
        // 行クラス
        super.init(context);
        // There is no try block here, unlike the input rows; findViewById returns null rather than
        // throwing when an id is absent.
        this.rowValue = (TextView)this.findViewById(R.id.row_value);
        this.rowCheck = this.findViewById(R.id.row_check);
    }

    /**
     * 設定値を取得します.
     * @return 値
     */
    public String getValue() {
        // Returns null only when no value view exists; a shown empty value gives an empty string.
        return (this.rowValue != null)? this.rowValue.getText().toString() : null;
    }

    /**
     * 値を設定します(リソースID).
     * @param resid 文字列リソースID
     */
    public void setValue(int resid) {
        if (this.rowValue != null) {
            this.rowValue.setText(resid);
        }
    }

    /**
     * 値を設定します.
     * @param value 値
     */
    public void setValue(String value) {
        if (this.rowValue != null) {
            this.rowValue.setText(value);
        }
    }

    /**
     * 設定値の表示/非表示を変更します.
     * @param isVisible 表示する場合はtrue
     */
    public void setValueVisible(boolean isVisible){
        if (this.rowValue != null) {
            // A hidden value uses GONE, so it leaves no gap in the row layout.
            this.rowValue.setVisibility((isVisible)? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 行チェックアイコンの変更を行います.
     * @param iconId アイコンID
     */
    public void setCheckIcon(int iconId){
        if (this.rowCheck != null) {
            // The icon is applied as the check view's background; whether it shows is controlled
            // separately through setCheckVisible.
            this.rowCheck.setBackgroundResource(iconId);
        }
    }

    /**
     * 行チェックアイコンの表示制御を行います.
     * @param isVisible 表示する場合はtrue
     */
    public void setCheckVisible(boolean isVisible){
        if (this.rowCheck != null) {
            this.rowCheck.setVisibility((isVisible)? View.VISIBLE : View.GONE);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected int getLayoutId() {
        return R.layout.view_preference_text;
    }
}
