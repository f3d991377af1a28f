/*
 * A preference row with title and detail text plus a trailing arrow, built on PreferenceTextView
 * with its own layout resource. Each constructor runs init after the parent constructor; init does
 * the inherited setup and then finds the arrow view, so that setArrowVisible can show or hide it.
 */
package jp.co.velvenia.proself.client.android.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import jp.co.velvenia.proself.client.android.R;

/**
 * タイトル、詳細のテキストビュー（矢印付き）
 */
public class PreferenceDetailTextView extends PreferenceTextView {

    protected View rowArrow;

    public PreferenceDetailTextView(Context context) {
        super(context);
        init(context);
    }

    public PreferenceDetailTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    public PreferenceDetailTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // This stays null if the inflated layout has no row_arrow view, which is why
        // setArrowVisible checks it before use.
        rowArrow = findViewById(R.id.row_arrow);
    }

    /**
     * 矢印の表示/非表示を切り替える
     * @param visible true=表示、false=非表示
     */
    public void setArrowVisible(boolean visible) {
        if(rowArrow != null) {
            // Hiding uses GONE rather than INVISIBLE, so a hidden arrow takes up no space in the
            // row.
            rowArrow.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_preference_detail_text;
    }
}
