/*
 * A settings page that shows the view_fragment_tourpager layout and, when hosted by
 * AppConfigActivity, offers a back menu item that finishes that activity. onResume calls initView
 * and onPause calls savePreferences; both do nothing here, so an override of either runs on each
 * resume and pause.
 */
package jp.co.velvenia.proself.client.android.fragment.separator;

import android.app.Activity;
import android.view.View;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.AppConfigActivity;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

public class SeparatorFragment extends AbstFragment {

	private static final int MIN_AUTH_LIMIT = 2;

	//---- NEW
	public static SeparatorFragment newInstance() {
        SeparatorFragment fragment = new SeparatorFragment();
        return fragment;
    }

	//---- OVERRIDE
	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_tourpager;
	}

	@Override
	public void onResume() {
		super.onResume();
		initView();
	}

	@Override
	public void onPause() {
		super.onPause();

		savePreferences();
	}

	@Override
    public void initFragmentMenu() {
		super.initFragmentMenu();
		// The back item is added only inside AppConfigActivity, matching the check in
		// onFragmentMenuItemSelected, so in any other host no back item appears and selections
		// return false unhandled.
		if (this.getActivity() instanceof AppConfigActivity) {
			setMenuItem(R.id.action_go_parent, true, R.string.back);
		}
		return;
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu sender, View v) {
		requestFocus();
		Activity activity = getActivity();
		boolean bHandled = false;

        //---- back button closes the config screen
        if ((v.getId() == R.id.action_go_parent) && (activity instanceof AppConfigActivity)) {
            activity.finish();
            bHandled = true;
        }

        return bHandled;
	}

	public void initView() {
	}
	public void savePreferences() {
	}

}
