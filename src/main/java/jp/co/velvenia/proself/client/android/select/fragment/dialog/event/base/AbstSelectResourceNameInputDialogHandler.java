/*
 * Checks a resource name typed into a name-input dialog against the names already listed by the
 * owning resource-list fragment and against the name syntax rules. It then hands the outcome to a
 * subclass through onValidResult or onInvalidResult. The checks run in a fixed order: an unchanged
 * rename exits silently, a duplicate is reported next, and only then is the syntax validated.
 */
package jp.co.velvenia.proself.client.android.select.fragment.dialog.event.base;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectResourceListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectTaskFragment;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.RegExpUtils;

/**
 * リソース名を入力するダイアログのレスポンスを受け取るハンドラーです。
 */
public abstract class AbstSelectResourceNameInputDialogHandler extends AbstSelectDialogHandler
                    implements AbstDialogFragment.DialogListener<String>{
    /**
     * Null when a new resource is being named; when renaming, it holds the current name, which
     * lets the handler skip all checks if the user confirms that name unchanged.
     */
    protected final String baseName;//リネームの場合のみ入力前の名前が入る

    /**
     * ダイアログと関連付けるFragmentと入力前の名前を指定しインスタンスを生成します。
     *
     * @param fragment ダイアログと関連付けるFragment
     * @param baseName 入力前の名前
     */
    public AbstSelectResourceNameInputDialogHandler(AbstSelectTaskFragment fragment, String baseName) {
        super(fragment);
        this.baseName = baseName;
    }

    @Override
    public void onPositiveClick(String result) {
        // The fragment must be a resource-list fragment; any other task fragment makes this cast
        // throw ClassCastException.
        AbstSelectResourceListFragment resourceListFragment = (AbstSelectResourceListFragment)fragment;
        ArrayList<String> resourceNameList = resourceListFragment.getResourceNameList();
        if(baseName != null && baseName.equals(result)) {
            // 名前が変わっていなければ何もしない
            return;
        }
        boolean nameIgnoreCase = resourceListFragment.nameIgnoreCase();
        if (PathUtils.existsSameName(result, resourceNameList, nameIgnoreCase)) {
            onInvalidResult(R.string.this_name_already_exist);
            return;
        }
        // Zero means the name passed; any other value is forwarded unchanged to onInvalidResult as
        // the error id.
        int validateResult = RegExpUtils.validateResourceName(result);
        if (validateResult == 0) {
            onValidResult(result);
        } else {
            onInvalidResult(validateResult);
        }
    }

    /**
     * Declining or cancelling the dialog leaves everything as it was, so neither subclass callback
     * fires.
     */
    @Override
    public void onNegativeClick(String result) {
    }

    @Override
    public void onCancel() {
    }

    /**
     * 入力されたリソース名がバリデート結果NGだった場合にコールされます。リソース名チェックの結果、同一のリソースが既に存在するなど
     * 有効なリソース名ではなかった場合にコールされます。<br />
     * 例えば、　半角スペースのみのケース、同一のリソース名が存在するケース等<br />
     *
     * @param error エラー種別(R.string.this_space_charactersなど）
     */
    protected abstract void onInvalidResult(int error);

    /**
     * 入力されたリソース名がバリデート結果OKだった場合にコールされます。リソース名が有効な名前だった場合にコールされます。
     *
     * @param result 入力されたリソース名
     */
    protected abstract void onValidResult(String result);
}
