/*
 * Validates a name typed into a dialog. A name equal to baseName triggers no callback. Otherwise
 * the subclass checks it for duplicates, then RegExpUtils checks its syntax, and the result goes
 * to onValidResult or onInvalidResult.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog.event.base;

import java.util.ArrayList;
import java.util.List;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.util.RegExpUtils;

public abstract class AbstResourceNameInputDialogHandler extends AbstDialogHandler implements AbstDialogFragment.DialogListener<String> {
    /**
     * The current name when renaming; null skips the unchanged-name shortcut.
     */
    protected final String baseName;

    public AbstResourceNameInputDialogHandler(AbstTaskFragment fragment, String baseName){
        super(fragment);
        this.baseName = baseName;
    }

    @Override
    public void onPositiveClick(String startParam) {
        // The fragment must be an AbstResourceListFragment, or this cast throws
        // ClassCastException.
        AbstResourceListFragment listFragment = ((AbstResourceListFragment) fragment);
        ArrayList<String> nameList = listFragment.getResourceNameList();

        // An unchanged name ends here with no callback, e.g. baseName "a.txt" and input "a.txt"; a
        // null baseName always validates.
        if (baseName == null || !baseName.equals(startParam)) {
            // The fragment decides whether the duplicate check ignores case.
            boolean contains = existsSameName(startParam, nameList, listFragment.sameNameWithIgnoreCase());

            if (contains) {
                // A duplicate is reported before syntax is checked.
                onInvalidResult(R.string.this_name_already_exist);
            } else {
                // 0 means the name passed validation; otherwise it is the error message id
                int errorMessageId = RegExpUtils.validateResourceName(startParam);
                if (errorMessageId == 0) {
                    onValidResult(startParam);
                } else {
                    onInvalidResult(errorMessageId);
                }
            }
        }
    }

    protected abstract void onValidResult(String startParam);

    protected abstract void onInvalidResult(int messageId);

    /**
     * Subclasses choose how names are compared and must honour the case flag.
     */
    protected abstract boolean existsSameName(String startParam, List<String> nameList, boolean sameNameWithIgnoreCase);

    @Override
    public void onNegativeClick(String startParam) {
    }

    @Override
    public void onCancel() {

    }

}
