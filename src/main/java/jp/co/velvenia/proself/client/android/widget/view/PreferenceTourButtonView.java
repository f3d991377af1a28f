/*
 * A settings row whose button opens the tour screen, built from view_preference_button. During
 * setup a click handler is installed on the inner button. When the row's context is an
 * AppConfigActivity, the handler delegates to that activity's startTourActivity; otherwise it
 * launches TourActivity directly with an explicit intent. The row carries no setting value.
 */
package jp.co.velvenia.proself.client.android.widget.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.AppConfigActivity;
import jp.co.velvenia.proself.client.android.activity.TourActivity;
import jp.co.velvenia.proself.client.android.widget.view.base.AbstPreferenceView;

/**
 * ツアー表示ボタンViewクラス.
 *
 */
public class PreferenceTourButtonView extends AbstPreferenceView {
    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public PreferenceTourButtonView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性設定
     */
    public PreferenceTourButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性設定
     * @param defStyle スタイル設定
     */
    public PreferenceTourButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /** クリックリスナ. */
    protected OnClickListener listener = null;

    /**
     * 画面要素を設定します.
     */
    @Override
    protected void init(final Context context) {
        // 行クラス
        super.init(context);

        try {
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context given at construction decides the route. A wrapper context
                    // around the activity fails the instanceof check and takes the intent path.
                    Context ctx = context;
                    if (ctx instanceof AppConfigActivity) {
                        ((AppConfigActivity)ctx).startTourActivity();

                    } else {
                        Intent intent = new Intent(context, TourActivity.class);
                        context.startActivity(intent);
                    }
                }
            });

        } catch (Exception e) {
            Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        // The listener goes on the inner row_button, not on this layout, so taps elsewhere in the
        // row do not fire it. A missing button throws here, and init catches and logs that.
        this.listener = listener;
        ((Button)this.findViewById(R.id.row_button)).setOnClickListener(this.listener);
    }

    /** {@inheritDoc} */
    @Override
    protected int getLayoutId() {
        return R.layout.view_preference_button;
    }

    /**
     * 設定値を取得します.
     * @return 常にnull
     */
    public String getValue() {
        // A button has no setting to report, so callers always get null.
        return null;
    }
}
