/*
 * Base for the settings rows. Each subclass names a layout, which the constructors inflate into
 * this LinearLayout before locating a shared row container and title. Subclasses extend init to
 * find their own widgets after calling super.init. The title, visibility and background helpers
 * all act on the shared views, and background types 1 to 4 select normal, section-top,
 * section-middle and section-bottom styling through ViewUtils.
 */
package jp.co.velvenia.proself.client.android.widget.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.util.ViewUtils;

/**
 * 行表示用Viewクラス基底.
 */
public abstract class AbstPreferenceView extends LinearLayout {
    /** 行. */
    private View row;

    /** 行タイトル. */
    private TextView rowTitle;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public AbstPreferenceView(Context context) {
        super(context);
        // init is overridable and runs here, before any subclass constructor body or field
        // initializer. Overrides and getLayoutId must therefore not rely on subclass field state.
        this.init(context);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs 属性設定
     */
    public AbstPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs 属性設定
     * @param defStyle スタイル設定
     */
    public AbstPreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    /**
     * 画面要素を設定します.
     */
    protected void init(Context context) {
        try {
            // Inflates with this as the root and attaches the result, so the layout's views become
            // children of this row and findViewById can reach them.
            inflate(context, this.getLayoutId(), this);
            this.row = this.findViewById(R.id.row);
            this.rowTitle = (TextView)this.findViewById(R.id.row_title);

        } catch (Exception e) {
            // Any failure, such as a missing layout or a title view of another type, is logged and
            // leaves row or rowTitle null. The null-guarded methods then do nothing.
            Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    /**
     * レイアウトIDを取得します.
     *
     * @return レイアウトID
     */
    protected abstract int getLayoutId();

    /**
     * 表示部全体のViewを取得します.
     *
     * @return 表示部全体のLayout
     */
    public View getRowView() {
        return this.row;
    }

    /**
     * 行タイトルのViewを取得します.
     *
     * @return 行タイトルのTextView
     */
    public TextView getRowTitleView() {
        return this.rowTitle;
    }

    /**
     * タイトルを設定します.
     *
     * @param title タイトル
     */
    public void setTitle(int title) {
        if (this.rowTitle != null) {
            this.rowTitle.setText(title);
        }
    }

    /**
     * タイトルを設定します.
     *
     * @param title タイトル
     */
    public void setTitle(String title) {
        if (this.rowTitle != null) {
            this.rowTitle.setText(title);
        }
    }


    /**
     * 行Viewを表示します.
     */
    public void setRowVisible() {
        this.setRowVisibility((View.VISIBLE));
    }

    /**
     * 行Viewを非表示にします。非表示は領域が残ります。
     */
    public void setRowInvisible() {
        this.setRowVisibility((View.INVISIBLE));
    }

    /**
     * 行Viewを非表示にします。非表示は領域が無くなります。
     */
    public void setRowGone() {
        this.setRowVisibility((View.GONE));
    }

    /**
     * Shared by the three shortcuts above; does nothing when the layout has no row view.
     */
    public void setRowVisibility(int visibility) {
        if (this.row != null) {
            this.row.setVisibility(visibility);
        }
    }

    /**
     * 行の表示コンテンツ領域の種別を設定します.
     *
     * @param type 表示領域種別.
     */
    public void setContentBg(int type) {
        // Every subclass layout's row must be a LinearLayout, since it is cast here; the type
        // chooses the background through ViewUtils.
        ViewUtils.setPreferenceContentBg((LinearLayout)this.row, type);
    }

    /**
     * 行の表示コンテンツ領域の種別を通常にセットします.
     */
    public void setContentBgNormarl() {
        this.setContentBg(1);
    }
    /**
     * 行の表示コンテンツ領域の種別をセクション最上部に設定します.
     */
    public void setContentBgTop() {
        this.setContentBg(2);
    }
    /**
     * 行の表示コンテンツ領域の種別をセクション中央に設定します.
     */
    public void setContentBgMiddle() {
        this.setContentBg(3);
    }
    /**
     * 行の表示コンテンツ領域の種別をセクション最下部に設定します.
     */
    public void setContentBgBottom() {
        this.setContentBg(4);
    }
}
