/*
 * Base for dialog handlers: it builds on AbstSimpleTaskFragmentHandler and returns null from each
 * of its three message hooks, so subclasses supply no success or failure text.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog.event.base;

import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.event.base.AbstSimpleTaskFragmentHandler;

public class AbstDialogHandler extends AbstSimpleTaskFragmentHandler {
    public AbstDialogHandler(AbstTaskFragment fragment) {
        super(fragment);
    }

    @Override
    protected String getFailedDialogMessage(int resultCode) {
        return null;
    }

    @Override
    protected String getFailedDialogMessage() {
        return null;
    }

    @Override
    protected String getSuccessDialogMessage() {
        return null;
    }
}
