/*
 * Adds an edit-mode switch to a task fragment's menu. The flag is saved in onSaveInstanceState and
 * restored in onCreateView. Every change made through setEditMode rebuilds the menu via
 * initFragmentMenu, so subclasses that override either method affect both the restore and the
 * toggle paths. Selecting either edit menu item flips the flag.
 */
package jp.co.velvenia.proself.client.android.fragment.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.AppConfigActivity;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

/**
 * 編集モードon/offのメニュー制御を含むフラグメント
 *
 */
public abstract class AbstEditModeFragment extends AbstTaskFragment  {

	/**
	 * Changed only through setEditMode, which also rebuilds the menu.
	 */
	private boolean editMode = false;

	private static final String KEY_EDIT_MODE = "edit_mode";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Restoring goes through setEditMode, so the menu is rebuilt here too; a subclass that
		// overrides setEditMode skips this restore.
		if (savedInstanceState != null) {
			setEditMode(savedInstanceState.getBoolean(KEY_EDIT_MODE, false));
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * オプションメニュー項目を初期化
	 */
	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();
		// 編集メニュー制御表示の制御
		int editMenuId = getEditMenuItemId();
		// An item is shown only when the subclass allows it and supplies an id above 0. In edit
		// mode, or for any id other than action_edit_right, nothing is added beyond the superclass
		// setup; otherwise every item is hidden.
		if (isEditMenuVisible() && editMenuId > 0) {
			if (editMenuId == R.id.action_edit_right) {
				if (!isEditMode()) {
					setMenuItem(editMenuId, true, 0, getOverflowIconId());
				}
			}
		} else {
			hideAllMenuItem();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_EDIT_MODE, editMode);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View item) {
		requestFocus();

		boolean handled = false;
		int id = item.getId();
		// Both edit items toggle the same flag; any other item goes to the superclass.
		if (id == R.id.action_edit_left || id == R.id.action_edit_right) {
			toggleEditMode();
			handled = true;
		}

		if (!handled) {
			return super.onFragmentMenuItemSelected(menu, item);
		}
		return handled;
	}

	/**
	 * 編集メニューID
	 */
	abstract protected int getEditMenuItemId();

	/**
	 * 編集モード時に表示するテキストID
	 */
	protected int getInEditModeTextId() {
		return R.string.complete;
	}

	/**
	 * 非編集モード時に表示するテキストID
	 */
	protected int getNotInEditModeTextId() {
		return R.string.edit;
	}

	/**
	 * オーバーフローアイコンID
	 */
	protected int getOverflowIconId() {
		return R.drawable.ic_action_overflow;
	}

	/**
	 * Each call runs the subclass's initFragmentMenu again, so the menu always matches the new
	 * state.
	 */
	public void setEditMode(boolean edit) {
		editMode = edit;
		initFragmentMenu();
	}

	public void toggleEditMode() {
		setEditMode(!editMode);
	}

	public boolean isEditMode() {
		return editMode;
	}

	/**
	 * 詳細設定画面を起動する
	 */
	protected void startAppConfigActivity() {
		// The settings screen opens after a 250 ms delay posted on the handler, using the NO_LOCK
		// action and the REQUEST_WITH_NO_LOCK request code.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(getActivity(), AppConfigActivity.class);
				intent.setAction("jp.co.velvenia.proself.client.android.action.NO_LOCK");
				startActivityForResult(intent, REQUEST_WITH_NO_LOCK);
			}
		}, 250L);
	}

	/**
	 * 編集メニューが選択できるかどうか判断
	 */
	public boolean isEditMenuVisible() {
		// By default the edit menu counts as visible.
		return true;
	}
}
