/*
 * Hosts a chain of selection fragments: after the base class inflates view_fragment_manage, it
 * builds the subclass's first fragment and registers itself as that fragment's event listener. It
 * then shows that fragment as a dialog through the child fragment manager under a fixed tag.
 * viewCreated is true only between onCreateView and onDestroyView.
 */
package jp.co.velvenia.proself.client.android.select.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.velvenia.proself.client.android.R;

/**
 * 選択画面管理フラグメント
 *
 */
public abstract class AbstManageSelectFragment extends AbstSelectFragment {

	private boolean viewCreated = false;

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_manage;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// A new first fragment is built on every view creation. Its events reach this fragment's
		// onFragmentEvent, which by default forwards them to the hosting AbstSelectActivity.
		AbstSelectFragment f = this.createFirstFragment();
		f.setFragmentEventListener(this);
		f.show(getManager(), "select_top_container_tag");

		viewCreated = true;
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		viewCreated = false;
		super.onDestroyView();
	}

	/**
	 * 最初のフラグメントを生成する。実装例は以下の通り
	 * <code>
	 * SelectXXXXFragment f = new SelectXXXXFragment();
	 * Bundle arg = new Bundle();
	 * arg.putInt(XXXXFragment.ARGS_DIRSELECTMODE, FragmentConsts.FRAGMENT_DIR_SELECT_MODE_YYYY);
	 * f.setArguments(arg);
	 * return f;
	 * </code>
	 * @return
	 */
	public abstract AbstSelectFragment createFirstFragment();

}
