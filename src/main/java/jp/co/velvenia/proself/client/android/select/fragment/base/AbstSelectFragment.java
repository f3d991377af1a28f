/*
 * Base for selection screens, usable as an embedded fragment or as a dialog. Either path inflates
 * getLayoutId(), stores the root view and the child fragment manager, and fills the context with
 * the application context. Child fragments send events through sendFragmentEvent to their
 * registered listener, and onFragmentEvent forwards them by default to a hosting
 * AbstSelectActivity. The dialog helpers replace any dialog with the same tag on the child
 * manager, and the menu setters do nothing while no FragmentMenu was found. Call order matters:
 * onCreate creates the handler, a view or dialog creation sets rootView, and onDestroy clears the
 * handler and listener.
 */
package jp.co.velvenia.proself.client.android.select.fragment.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.SimpleDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.event.OnBackPressedListener;
import jp.co.velvenia.proself.client.android.fragment.event.OptionsItemListener;
import jp.co.velvenia.proself.client.android.receiver.event.BroadcastListener;
import jp.co.velvenia.proself.client.android.select.activity.base.AbstSelectActivity;
import jp.co.velvenia.proself.client.android.select.fragment.event.SelectFragmentEvent;
import jp.co.velvenia.proself.client.android.select.fragment.event.SelectFragmentEventListener;
import jp.co.velvenia.proself.client.android.util.consts.AppConstants;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

/**
 * 選択画面の一番の親クラス
 *
 */
public abstract class AbstSelectFragment extends DialogFragment
	implements SelectFragmentEventListener, BroadcastListener,
	OnBackPressedListener, OptionsItemListener, View.OnTouchListener,
	View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener, AppConstants {
	/**
	 * 自分が持つルートビュー
	 */
	protected View rootView;
	/**
	 * 自分が持つメニュー。initFragmentMenuでrootViewから取り出す。
	 */
	protected FragmentMenu menu;
	/**
	 * コンテキスト
	 */
	protected Context context;
	/**
	 * フラグメント管理　getChildFragmentManagerで取得する
	 */
	protected FragmentManager manager;
	/**
	 * ハンドラー
	 */
	protected Handler handler;
	/**
	 * 親コンテナのID
	 */
	protected int parentContainerId;

	/**
	 * イベントリスナー
	 */
	protected SelectFragmentEventListener fragmentEventListener;

	/**
	 * Both onCreateView and onCreateDialog inflate this layout, so one layout serves the embedded
	 * and the dialog form.
	 */
	abstract public int getLayoutId();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Handler is bound to the looper of the thread running onCreate. onDestroy sets it to
		// null, so it must not be used after destruction.
		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false: the container only supplies layout params, and the fragment
		// framework attaches the returned view itself.
		View view = inflater.inflate(getLayoutId(), container, false);
		initContext();
		manager = getChildFragmentManager();
		rootView = view;
		// The base onTouch returns false, so touches on the root are not consumed unless a
		// subclass overrides it.
		rootView.setOnTouchListener(this);
		// This must run after rootView is assigned, because initFragmentMenu looks up the menu
		// through findViewById on rootView; otherwise menu would stay null.
		initFragmentMenu();
		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog path inflates the same layout with no parent and wraps it in an AlertDialog.
		// It does not call initFragmentMenu, so the menu helpers have no effect here unless menu
		// was set earlier.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(getLayoutId(), null, false);
		initContext();
		manager = getChildFragmentManager();
		rootView = view;
		rootView.setOnTouchListener(this);

		builder.setView(view);
		return builder.create();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Calling this again covers the case where no activity was attached when the view was
		// created; once a context is stored, the call does nothing.
		initContext();
	}

	@Override
	public void onDestroy() {
		// With the listener cleared, any later sendFragmentEvent finds no listener and drops the
		// event instead of calling out.
		handler = null;
		fragmentEventListener = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the parent container id under the key "parent_container_id" before the framework
		// saves the rest of the state.
		outState.putInt("parent_container_id", getParentContainerId());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onFragmentEvent(SelectFragmentEvent event) {
		// Default handling for events from child fragments is to pass them up to the activity.
		// Subclasses can override this to handle an event first and return true.
		return notifyActivity(event);
	}

	/**
	 * アクティビティ通知
	 *
	 * @param event
	 */
	protected boolean notifyActivity(SelectFragmentEvent event) {
		FragmentActivity activity = this.getActivity();
		// Only an AbstSelectActivity host receives the event; any other host, or no activity at
		// all, yields false, meaning not handled.
		if (activity instanceof AbstSelectActivity) {
			return ((AbstSelectActivity) activity).onFragmentEvent(event);
		}
		return false;
	}

	/**
	 * このオブジェクトからSelectFragmentEventListenerインターフェース経由で呼出し元の
	 * SelectFragmentEventListenerにイベントを送る。
	 *
	 * @param eventCode
	 */
	public void sendFragmentEvent(int eventCode) {
		sendFragmentEvent(eventCode, null);
	}

	/**
	 * データ付きでSelectFragmentEventListenerにイベントを送る。
	 *
	 * @param eventCode
	 * @param data
	 */
	public void sendFragmentEvent(int eventCode, Intent data) {
		// With no listener set, the event is dropped silently. AbstManageSelectFragment sets
		// itself as the listener of its first fragment.
		if (getFragmentEventListener()!=null) {
			// The event carries this fragment as its source, so a listener can tell which child
			// sent it.
			SelectFragmentEvent event = new SelectFragmentEvent(this, eventCode, data);
			getFragmentEventListener().onFragmentEvent(event);
		}
	}

	/**
	 * このオブジェクトから
	 * SelectFragmentEventListenerにintパラメータ渡してイベントを送る。
	 *
	 * @param eventCode
	 * @param id
	 * @param value
	 */
	public void sendIntFragmentEvent(int eventCode, String id, int value) {
		// The value is stored as an Intent extra under the key id; the receiver reads it back with
		// getIntExtra using the same key.
		Intent i = new Intent();
		i.putExtra(id, value);
		sendFragmentEvent(eventCode, i);
	}

	/**
	 * このオブジェクトから
	 * SelectFragmentEventListenerにStringパラメータ渡してイベントを送る。
	 *
	 * @param eventCode
	 * @param id
	 * @param value
	 */
	public void sendStrFragmentEvent(int eventCode, String id, String value) {
		Intent i = new Intent();
		i.putExtra(id, value);
		sendFragmentEvent(eventCode, i);
	}

	public boolean hasBackStack() {
		// The local variable shadows the field. getManager fetches the child manager lazily, and
		// the null check returns false instead of throwing.
		FragmentManager manager = getManager();
		if (manager==null) return false;
		return manager.getBackStackEntryCount()>0;
	}

	public int getBackStackCount() {
		// Unlike hasBackStack, there is no null guard here; it relies on getManager returning a
		// manager.
		return getManager().getBackStackEntryCount();
	}

	public void popBackStack() {
		// popBackStackImmediate runs the pop synchronously, so getBackStackCount reflects it as
		// soon as this returns.
		getManager().popBackStackImmediate();
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// 継承したクラスで必要なとこだけ実装すること
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// 継承したクラスで必要なとこだけ実装すること
	}

	public boolean canDestroy() {
		// True only when the child manager has no back stack entries, or no manager at all; one
		// nested entry, for example, makes this false.
		return !hasBackStack();
	}

	public int getParentContainerId() {
		return parentContainerId;
	}

	public void setParentContainerId(int parentContainerId) {
		this.parentContainerId = parentContainerId;
	}

	@Nullable
	@Override
	public Context getContext() {
		// Until initContext stores the application context, this falls back to the framework's
		// context. Afterwards it always returns the stored application context.
		if (context==null) {
			return super.getContext();
		}
		return context;
	}

	/**
	 * コンテキストへの参照が取得できていない場合に取得を試みる。
	 */
	public void initContext() {
		// Only the first non-null activity is used; later calls keep the stored application
		// context.
		if (context==null) {
			Activity activity = getActivity();
			if (activity!=null) {
				context = activity.getApplicationContext();
			}
		}
	}

	/**
	 * フラグメントメニューをセットアップする。
	 */
	public void initFragmentMenu() {
		// The lookup runs once. If R.id.select_menu is missing or is not a FragmentMenu, menu
		// stays null and every menu helper below becomes a no-op.
		if (menu==null) {
			View v = this.findViewById(R.id.select_menu);
			if (v!=null) {
				if (v instanceof FragmentMenu) {
					menu = (FragmentMenu)v;
					menu.init();
					menu.setListener(this);
				}
			}
		}
		if (menu!=null) {
			// Every call hides all items again, so subclasses must show their own items after this
			// runs.
			menu.hideAllMenuItem();
		}
	}

	/**
	 * 結果をコンテナ内の子フラグメントにも渡す
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the child currently in R.id.fragment_container receives the result; if the
		// container is empty, nothing more happens.
		Fragment f = findFragmentById(R.id.fragment_container);
		if (f==null) return;
		f.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 同じタグの既存ダイアログを除いてダイアログを表示する
	 *
	 * @param d
	 * @param tag
	 */
	public void showDialog(DialogFragment d, String tag) {
		// Removing the old dialog and showing the new one happen in one transaction, so a tag
		// never maps to two dialogs at once.
		FragmentTransaction ft = beginTrans();
		Fragment old = findFragmentByTag(tag);
		if (old != null) ft.remove(old);
		// show commits the transaction, which Android rejects with IllegalStateException after the
		// state has been saved. In that case, or on any other throwable, the error is only logged
		// and no dialog appears.
		try {
			d.show(ft, tag);
		} catch(IllegalStateException e) {
			Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
		} catch(Throwable e) {
			Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
		}
	}

	public void showErrorDialog(int message, String tag) {
		// Uses R.string.error as the default title.
		showErrorDialog(R.string.error, message, tag);
	}

	public void showErrorDialog(int title, int message, String tag) {
		showOkDialog(title, message, null, tag);
	}

	public void showErrorDialog(String title, int message, String tag) {
		showOkDialog(title, message, null, tag);
	}

	public void showErrorDialog(int title, String message, String tag) {
		showOkDialog(title, message, null, tag);
	}

	public void showErrorDialog(int message, final AbstDialogFragment.DialogListener<Void> listener, String tag) {
		showOkDialog(R.string.error, message, listener, tag);
	}

	public void showErrorDialog(String message, final AbstDialogFragment.DialogListener<Void> listener, String tag) {
		showOkDialog(R.string.error, message, listener, tag);
	}

	public void showErrorDialog() {
		// R.string.error serves as both title and message, under the shared tag "error_dialog".
		showErrorDialog(R.string.error, R.string.error, "error_dialog");
	}

	public void showErrorDialog(String message, final AbstDialogFragment.DialogListener<Void> listener) {
		// The listener variants without a tag use "error_dialog", so a newer error dialog replaces
		// an older one.
		showOkDialog(R.string.error,  message, listener, "error_dialog");
	}

	public void showErrorDialog(int title, String message, final AbstDialogFragment.DialogListener<Void> listener) {
		showOkDialog(title,  message, listener, "error_dialog");
	}

	public void showErrorDialog(int title, int message, final AbstDialogFragment.DialogListener<Void> listener) {
		showOkDialog(title,  message, listener, "error_dialog");
	}

	public void showSuccessDialog(String message, final AbstDialogFragment.DialogListener<Void> listener) {
		// Success dialogs share the tag "success_dialog" and replace each other the same way.
		showOkDialog(-1,  message, listener, "success_dialog");
	}

	public void showSuccessDialog(int title, String message, final AbstDialogFragment.DialogListener<Void> listener) {
		showOkDialog(title,  message, listener, "success_dialog");
	}

	public void showOkDialog(int message, final AbstDialogFragment.DialogListener<Void> listener, String tag) {
		showOkDialog(-1, message, listener, tag);
	}

	public void showOkDialog(String message, final AbstDialogFragment.DialogListener<Void> listener, final String tag) {
		showOkDialog(-1, message, listener, tag);
	}

	public void showOkDialog(String title, String message, final AbstDialogFragment.DialogListener<Void> listener, final String tag) {
		// Every showOkDialog overload follows one pattern: build a SimpleDialogFragment with a
		// single OK button, attach the listener only when non-null, and show it through
		// showDialog.
		SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(title, message);
		dialog.setButtonOk();
		if (listener!=null) {
			dialog.setDialogListener(listener);
		}
		showDialog(dialog, tag);
	}

	public void showOkDialog(int title, String message, final AbstDialogFragment.DialogListener<Void> listener, final String tag) {
		SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(title, message);
		dialog.setButtonOk();
		if (listener!=null) {
			dialog.setDialogListener(listener);
		}
		showDialog(dialog, tag);
	}

	public void showOkDialog(String title, int message, final AbstDialogFragment.DialogListener<Void> listener, final String tag) {
		SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(title, message);
		dialog.setButtonOk();
		if (listener!=null) {
			dialog.setDialogListener(listener);
		}
		showDialog(dialog, tag);
	}

	public void showOkDialog(int title, int message, final AbstDialogFragment.DialogListener<Void> listener, final String tag) {
		SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(title, message);
		dialog.setButtonOk();
		if (listener!=null) {
			dialog.setDialogListener(listener);
		}
		showDialog(dialog, tag);
	}

	public void showMessageDialog(int message, final AbstDialogFragment.DialogListener<Void> listener, final String tag) {
		SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(-1, message);
		// Unlike showOkDialog, this dialog gets no buttons; it still takes the optional listener.
		dialog.setButtonNone();
		if (listener!=null) {
			dialog.setDialogListener(listener);
		}
		showDialog(dialog, tag);
	}

	/**
	 * フラグメントメニューのタイトル部分の文字列を設定する
	 *
	 * @param id	文字列リソースID
	 */
	public void setFragmentMenuTitle(int id) {
		// getString resolves through the fragment's resources, so this needs the fragment to be
		// attached.
		setFragmentMenuTitle(getString(id));
	}

	/**
	 * フラグメントメニューのタイトル部分の文字列を設定する
	 *
	 * @param text	文字列
	 */
	public void setFragmentMenuTitle(String text) {
		if (menu!=null) {
			menu.setTitle(text);
		}
	}

	/**
	 * フラグメントメニューの可視性を設定する
	 *
	 * @param isVisible	可視性フラグ
	 */
	public void setFragmentMenuVisible(boolean isVisible) {
		if (menu!=null) {
			if (isVisible) {
				menu.setVisibility(View.VISIBLE);
			} else {
				// GONE also removes the menu from layout, so no empty space is left behind.
				menu.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * フラグメントメニュー内のすべてのアイテムを非表示にする
	 */
	public void hideAllMenuItem() {
		if (menu!=null)menu.hideAllMenuItem();
	}

	/**
	 * フラグメントメニューアイテムの可視性を設定する
	 *
	 * @param		menuId	ドロップボタンのリソースid
	 * @param	isVisible	可視性フラグ　trueの場合は表示、そのほかは非表示
	 */
	public void setMenuItemVisible(int menuId, boolean isVisible) {
		// Only visibility is given: text and icon are passed as -1 and enabled as null through to
		// FragmentMenu.setMenuItem.
		setMenuItem(getParentContainerId(), menuId, isVisible, -1, -1);
	}

	/**
	 * フラグメントメニューアイテムの有効状態を設定する
	 *
	 * @param		menuId	ドロップボタンのリソースid
	 * @param	isEnblab	有効フラグ　trueの場合は有効、そのほかは無効
	 */
	public void setMenuItemEnabled(int menuId, boolean isEnblab) {
		// Six arguments select the containerId overload, with visibility null and text and icon as
		// -1.
		setMenuItem(getParentContainerId(), menuId, null, isEnblab, -1, -1);
	}

	/**
	 * フラグメントメニューアイテムのタイトル文字列を設定する
	 *
	 * @param		menuId	ドロップボタンのリソースid
	 * @param		textId	文字列リソースID
	 */
	public void setMenuItemText(int menuId, int textId) {
		// This picks the five-argument containerId overload, which adds null for enabled before
		// reaching the final setter.
		setMenuItem(getParentContainerId(), menuId, null, textId, -1);
	}

	/**
	 * フラグメントメニューアイテムのアイコン画像を設定する
	 *
	 * @param		menuId	ドロップボタンのリソースid
	 * @param		iconId	画像リソースID
	 */
	public void setMenuItemIcon(int menuId, int iconId) {
		setMenuItem(getParentContainerId(), menuId, null, -1, iconId);
	}

	/**
	 * フラグメントメニューアイテムのタイトル文字列と可視性を設定する。
	 *
	 * @param		menuId	ドロップボタンのリソースid
	 * @param		visible	メニューアイテムの可視性
	 * @param		textId	文字列リソースID
	 */
	public void setMenuItem(int menuId, boolean visible, int textId) {
		// The primitive visible is boxed to Boolean to match the containerId overload.
		setMenuItem(getParentContainerId(), menuId, visible, textId, -1);
	}

	/**
	 * フラグメントメニューアイテムのタイトル文字列、アイコン画像と可視性を設定する。
	 *
	 * @param		menuId	ドロップボタンのリソースid
	 * @param		visible 可視性フラグ
	 * @param		textId	文字列リソースID
	 * @param		iconId	画像リソースID
	 */
	public void setMenuItem(int menuId, Boolean visible, int textId, int iconId) {
		setMenuItem(getParentContainerId(), menuId, visible, textId, iconId);
	}

	/**
	 * フラグメントメニューアイテムのタイトル文字列、アイコン画像、可視性と有効状態を設定する。
	 *
	 * @param		menuId	ドロップボタンのリソースid
	 * @param		visible 可視性フラグ
	 * @param		enabled 有効フラグ
	 * @param		textId	文字列リソースID
	 * @param		iconId	画像リソースID
	 */
	public void setMenuItem(int menuId, Boolean visible, Boolean enabled, int textId, int iconId) {
		setMenuItem(getParentContainerId(), menuId, visible, enabled, textId, iconId);
	}

	/**
	 * フラグメントメニューアイテムのタイトル文字列、アイコン画像と可視性を設定する。
	 *
	 * @param		containerId レイアウトのリソースid
	 * @param		menuId	ドロップボタンのリソースid
	 * @param		visible 可視性フラグ
	 * @param		textId	文字列リソースID
	 * @param		iconId	画像リソースID
	 */
	public void setMenuItem(int containerId, int menuId, Boolean visible, int textId, int iconId) {
		// Overloads without an enabled flag funnel here and pass null for it.
		setMenuItem(containerId, menuId, visible, null, textId, iconId);
	}

	/**
	 * フラグメントメニューアイテムのタイトル文字列、アイコン画像、可視性と有効状態を設定する。
	 *
	 * @param		containerId レイアウトのリソースid
	 * @param		menuId	ドロップボタンのリソースid
	 * @param		visible 可視性フラグ
	 * @param		enabled 有効フラグ
	 * @param		textId	文字列リソースID
	 * @param		iconId	画像リソースID
	 */
	public void setMenuItem(int containerId, int menuId, Boolean visible, Boolean enabled, int textId, int iconId) {
		// Every setMenuItem overload ends here. containerId is not used, and nothing happens while
		// menu is null.
		if (menu!=null) {
			menu.setMenuItem(menuId, visible, enabled, textId, iconId);
		}
	}

	public View getRootView() {
		return rootView;
	}

	public View findViewById(int id) {
		// Returns null until a view or dialog has been created.
		if (rootView!=null) {
			return rootView.findViewById(id);
		}
		return null;
	}

	public FragmentManager getManager() {
		// Fetched lazily, so the transaction and lookup helpers work even if called before
		// onCreateView stores the manager.
		if (manager==null) {
			manager = getChildFragmentManager();
		}
		return manager;
	}

	public FragmentTransaction beginTrans() {
		// Transactions run on the child manager, so dialogs from showDialog belong to this
		// fragment rather than to the activity.
		return getManager().beginTransaction();
	}

	public Fragment findFragmentById(int id) {
		return getManager().findFragmentById(id);
	}

	public Fragment findFragmentByTag(String tag) {
		return getManager().findFragmentByTag(tag);
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View v) {
		// 必要があれば実装ってことで実装のみ用意　（基底での処理は特に無し）
		return false;
	}

	public SelectFragmentEventListener getFragmentEventListener() {
		return fragmentEventListener;
	}

	public void setFragmentEventListener(SelectFragmentEventListener fragmentEventListener) {
		// This is cleared in onDestroy, so it must be set again for any new instance.
		this.fragmentEventListener = fragmentEventListener;
	}

	@Override
	public void onBroadcast(Intent intent, String action) {
		// このクラスは受けない
	}
}
