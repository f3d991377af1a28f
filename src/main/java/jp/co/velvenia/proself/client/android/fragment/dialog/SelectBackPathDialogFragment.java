/*
 * Builds a list-layout dialog with an authentication title and a login prompt, and returns a
 * two-element String array read from the user and password fields.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;

public class SelectBackPathDialogFragment extends AbstDialogFragment<String[]> {

    public static SelectBackPathDialogFragment newInstance() {
        SelectBackPathDialogFragment f = new SelectBackPathDialogFragment();
        f.setArguments(R.string.auth_setting, R.string.input_login_info,
                R.layout.view_fragment_dialog_list);
        return f;
    }

    @Override
    protected void initView(View layout, Bundle savedInstanceState, LayoutInflater inflater) {
        // A blank TextView is added as a list header only when a bundle is given; without one the
        // list gets no header.
        if (savedInstanceState != null) {
            ListView lv = (ListView) layout.findViewById(R.id.inner_list);
            lv.addHeaderView(new TextView(getActivity()));
        }
    }

    @Override
    protected String[] getResult(boolean yes) {
        // Both slots stay null unless the answer is yes; on yes, index 0 holds the user text and
        // index 1 the password text.
        final String[] r = new String[] { null, null };
        if (yes) {
            r[0] = getStringFromEditText(R.id.user);
            r[1] = getStringFromEditText(R.id.password);
        }
        return r;
    }

}
