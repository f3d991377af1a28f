/*
 * Shows a title and a message with no custom content and no result value. The four factories cover
 * every mix of string resource id and literal String for the two texts.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;

public class SimpleDialogFragment extends AbstDialogFragment<Void> {

    public static SimpleDialogFragment newInstance(int title, int message) {
        SimpleDialogFragment f = new SimpleDialogFragment();
        // Every factory here passes -1 as the third, layout argument, and initView adds nothing.
        f.setArguments(title, message, -1);
        return f;
    }

    public static SimpleDialogFragment newInstance(String title, String message) {
        SimpleDialogFragment f = new SimpleDialogFragment();
        f.setArguments(title, message, -1);
        return f;
    }

    public static SimpleDialogFragment newInstance(String title, int message) {
        SimpleDialogFragment f = new SimpleDialogFragment();
        f.setArguments(title, message, -1);
        return f;
    }

    public static SimpleDialogFragment newInstance(int title, String message) {
        SimpleDialogFragment f = new SimpleDialogFragment();
        f.setArguments(title, message, -1);
        return f;
    }

    @Override
    protected void initView(View layout, Bundle savedInstanceState, LayoutInflater inflater) {
    }

    @Override
    protected Void getResult(boolean yes) {
        // With the Void result type the answer is always null, whichever button was chosen.
        return null;
    }

}
