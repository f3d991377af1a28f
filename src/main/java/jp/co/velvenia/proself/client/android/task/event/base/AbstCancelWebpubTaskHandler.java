package jp.co.velvenia.proself.client.android.task.event.base;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;

/**
 * Changes only the dialog texts so a cancelled web publication reports the item as suspended; the
 * result handling comes from AbstSimpleTaskHandler.
 */
public abstract class AbstCancelWebpubTaskHandler extends AbstSimpleTaskHandler {

	public AbstCancelWebpubTaskHandler(AbstResourceListFragment fragment, int resId) {
		super(fragment, resId);
	}

	@Override
	protected String getSuccessDialogMessage() {
		// ex. Item <b>'TEST'</b> was suspended.
		return getString(R.string.item_was_suspended, resId);
	}

	@Override
	protected String getFailedDialogMessage() {
		// ex. Can not suspend item %s on error.
		return getString(R.string.can_not_suspend_item_on_error, resId);
	}

	@Override
	protected String getFailedDialogMessage(int statusCode) {
		// ex. Can not suspend item %s on error.\n Http Error (%d).
		return getString(R.string.can_not_suspend_item_on_error_with, resId, statusCode);
	}

}
