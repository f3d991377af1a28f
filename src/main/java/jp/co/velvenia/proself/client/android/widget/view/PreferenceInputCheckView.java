/*
 * A settings row whose value is a checkbox, built from the view_preference_input_checkbox layout.
 * Setup connects the inner CheckBox back to this view. Each later change of checked state then
 * shows or hides an optional target view, swaps the row background if both background types are
 * set, and takes focus. Callers configure the target, the visibility direction and the background
 * types first; none of them takes effect until the state next changes.
 */
package jp.co.velvenia.proself.client.android.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.widget.view.base.AbstPreferenceView;

/**
 * チェックボックスViewクラス.
 */
public class PreferenceInputCheckView extends AbstPreferenceView implements CompoundButton.OnCheckedChangeListener {
    /** チェックボックス. */
    CheckBox rowValue;

    /** チェック時の背景種別.  */
    int checkedBgType = 0;
    /** 未チェック時の背景種別. */
    int uncheckedBgType = 0;

    /** チェックするとビュー表示(true)・非表示(false)の切り替え対象フラグ. */
    private boolean checkedChangedVisibleFlag = true;

    /** 切り替え対象のビュークラス. */
    View toggleTarget;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public PreferenceInputCheckView(Context context) {
        super(context);
        init(context);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs 属性設定
     */
    public PreferenceInputCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs 属性設定
     * @param defStyle スタイル設定
     */
    public PreferenceInputCheckView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * チェック時の表示・非表示フラグを指定します.
     * @param flag フラグ
     */
    public void setCheckedChangedVisibleFlag(boolean flag){
        this.checkedChangedVisibleFlag = flag;
    }

    /**
     * 初期化処理.
     *
     * {@inheritDoc}
     */
    @Override
    protected void init(Context context) {
        super.init(context);
        try {
            this.rowValue = (CheckBox)this.findViewById(R.id.row_value);
            // CompoundButton keeps a single listener, so this registration is what drives
            // onCheckedChanged. Passing another listener to setOnCheckedChangeListener later
            // replaces it and stops the toggling and background switching.
            this.setOnCheckedChangeListener(this);

            // Lets the row hold focus even in touch mode, which the requestFocus call in
            // onCheckedChanged relies on.
            this.setFocusable(true);
            this.setFocusableInTouchMode(true);

        } catch (Exception e) {
            // Setup failures are logged and construction continues; rowValue may stay null, and
            // the guarded setters then do nothing.
            Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    public boolean getValue() {
        return this.rowValue.isChecked();
    }

    public void setValue(boolean value) {
        if (this.rowValue != null) {
            // setChecked notifies the listener only when the state actually changes, so this also
            // updates toggleTarget and the background.
            this.rowValue.setChecked(value);
        }
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        if (this.rowValue != null) {
            this.rowValue.setOnCheckedChangeListener(listener);
        }
    }

    /**
     * チェックに応じて表示制御するViewをセットします.
     *
     * @param toggleTarget 表示制御を行うView
     */
    public void setToggleTarget(View toggleTarget){
        this.toggleTarget = toggleTarget;
    }

    /**
     * チェックボックスの活性を変更します.
     *
     * @param enabled 活性時はtrue/非活性時はfalse
     */
    public void setCheckEnabled(boolean enabled){
        if (this.rowValue != null) {
            this.rowValue.setEnabled(enabled);
        }
    }

    /**
     * チェック時の背景種別をセットします.
     *
     * @param bgType 背景種別.
     */
    public void setCheckedBgType(int bgType) {
        this.checkedBgType = bgType;
    }

    /**
     * 未チェック時の背景種別をセットします.
     *
     * @param bgType 背景種別.
     */
    public void setUncheckedBgType(int bgType) {
        this.uncheckedBgType = bgType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (this.toggleTarget != null) {
            if (this.checkedChangedVisibleFlag) {
                // With the flag true, checking makes the target VISIBLE and clearing makes it
                // GONE, so it leaves no gap.
                this.toggleTarget.setVisibility((isChecked) ? View.VISIBLE : View.GONE);

            } else {
                this.toggleTarget.setVisibility((isChecked) ? View.GONE : View.VISIBLE);
            }
        }
        // Zero is the unset default, and both types must be set. For example, checked 2 and
        // unchecked 4 give the section-top background when checked and the section-bottom one when
        // cleared.
        if ((this.checkedBgType != 0) && (this.uncheckedBgType != 0)){
            // チェック時の背景設定をする場合
            this.setContentBg((isChecked) ? this.checkedBgType : this.uncheckedBgType);
        }
        // フォーカスを持っておく
        this.requestFocus();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutId() {
        return R.layout.view_preference_input_checkbox;
    }
}
