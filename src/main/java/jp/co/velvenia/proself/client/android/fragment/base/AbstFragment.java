/*
 * Common base for every screen fragment. It inflates the layout named by getLayoutId and wires an
 * optional FragmentMenu bar. Events go either to the listener that started the fragment or,
 * through notifyActivity, to an AbstActivity. Children start in R.id.fragment_container on the
 * child fragment manager, so back stack checks, lookups, result forwarding and dialogs all use
 * that child manager, not the activity's. parentContainerId names the pane the fragment lives in;
 * it drives focus in ScrollActivity and survives recreation through the saved state. Menu helpers
 * do nothing while menu is null.
 */
package jp.co.velvenia.proself.client.android.fragment.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.activity.base.AbstActivity;
import jp.co.velvenia.proself.client.android.fragment.PasscodeInputFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.SimpleDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEventListener;
import jp.co.velvenia.proself.client.android.fragment.event.OnBackPressedListener;
import jp.co.velvenia.proself.client.android.fragment.event.OptionsItemListener;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.receiver.event.BroadcastListener;
import jp.co.velvenia.proself.client.android.util.consts.AppConstants;
import jp.co.velvenia.proself.client.android.util.consts.CustomizeConstants;
import jp.co.velvenia.proself.client.android.widget.LogoutThread;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

/**
 * 画面の一番の親クラス
 *
 */
public abstract class AbstFragment extends Fragment
	implements FragmentEventListener, BroadcastListener,
	OnBackPressedListener, OptionsItemListener, View.OnTouchListener, AppConstants {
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
	 * ハンドラー
	 */
	protected Handler handler;
	/**
	 * 親コンテナのID
	 */
	protected int parentContainerId;
	/**
	 * ローカル一覧の一つ戻るフラグ
	 */
	protected boolean localOneBackFlag;

	/**
	 * イベントリスナー
	 */
	protected FragmentEventListener fragmentEventListener;

	/**
	 * The layout resource that onCreateView inflates.
	 */
	abstract public int getLayoutId();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new Handler on each creation, bound to the thread that calls onCreate. onDestroy sets
		// it back to null.
		handler = new Handler();
		// The pane id saved in onSaveInstanceState is read back, since ProselfApp keys the
		// repository slot on it.
		if (savedInstanceState != null) {
			// The current value is the default, so a value set through setParentContainerId before
			// creation is kept when the bundle lacks the key.
			parentContainerId = savedInstanceState.getInt(KEY_PARENT_CONTAINER_ID, parentContainerId);
		}
	}

	/**
	 * The inflated view is not attached here because the returned view is attached by the
	 * framework. rootView must be set before initFragmentMenu, which searches rootView for the menu.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);
		initContext();
		rootView = view;
		// Touches on the root view reach onTouch, which moves the pane focus.
		rootView.setOnTouchListener(this);
		// A view given again from the back stack is new, and so is its bar.
		menu = null;
		initFragmentMenu();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Retried here because initContext leaves context null while no activity is attached.
		initContext();
	}

	@Override
	public void onDestroy() {
		// Once the listener is cleared, a later sendFragmentEvent is dropped without error.
		handler = null;
		fragmentEventListener = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved through the getter, so a subclass that overrides getParentContainerId decides the
		// stored value.
		outState.putInt(KEY_PARENT_CONTAINER_ID, getParentContainerId());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onFragmentEvent(FragmentEvent event) {
		// Children started by startFragment have this fragment as their listener, so their events
		// arrive here. By default they go on to the activity.
		return notifyActivity(event);
	}

	/**
	 * アクティビティ通知
	 *
	 * @param event
	 */
	protected boolean notifyActivity(FragmentEvent event) {
		// Returns false when detached or when the activity is not an AbstActivity. In that case
		// the event is not handled.
		FragmentActivity activity = this.getActivity();
		if (activity instanceof AbstActivity) {
			// The activity's answer tells the sender whether the event was handled.
			return ((AbstActivity) activity).onFragmentEvent(event);
		}
		return false;
	}

	/**
	 * このオブジェクトからFragmentEventListenerインターフェース経由で呼出し元の
	 * FragmentEventListenerにイベントを送る。
	 *
	 * @param eventCode
	 */
	public void sendFragmentEvent(int eventCode) {
		sendFragmentEvent(eventCode, null);
	}

	/**
	 * データ付きでFragmentEventListenerにイベントを送る。
	 *
	 * @param eventCode
	 * @param data
	 */
	public void sendFragmentEvent(int eventCode, Intent data) {
		// With no listener set, the event is silently dropped. The event carries this fragment as
		// its source.
		if (getFragmentEventListener()!=null) {
			FragmentEvent event = new FragmentEvent(this, eventCode, data);
			// Read through the getter each time, so a subclass that overrides
			// getFragmentEventListener redirects every event.
			getFragmentEventListener().onFragmentEvent(event);
		}
	}

	/**
	 * このオブジェクトから
	 * FragmentEventListenerにStringパラメータ渡してイベントを送る。
	 *
	 * @param eventCode
	 * @param id
	 * @param value
	 */
	public void sendStrFragmentEvent(int eventCode, String id, String value) {
		Intent i = new Intent();
		// Example: sendStrFragmentEvent(code, "path", "/a") delivers an Intent whose "path" extra
		// is "/a".
		i.putExtra(id, value);
		sendFragmentEvent(eventCode, i);
	}

	/**
	 * Counts the child manager's back stack, not the activity's. A detached fragment has none.
	 */
	public boolean hasBackStack() {
		// The host check comes first, because a detached fragment has no usable child manager.
		if (getHost()==null) return false;
		return getManager().getBackStackEntryCount()>0;
	}

	public int getBackStackCount() {
		// Unlike hasBackStack, this does not check for a host, so call it only on an attached
		// fragment.
		return getManager().getBackStackEntryCount();
	}

	public void popBackStack() {
		// Pops synchronously, so the back stack count is already lower when this returns.
		getManager().popBackStackImmediate();
	}

	/**
	 * Like AbstActivity.startFragment, but into this fragment's own R.id.fragment_container on the
	 * child manager.
	 */
	public void startFragment(AbstFragment fragment) {
		// The transaction runs on the child manager, so the new fragment lives inside this
		// fragment's own container.
		FragmentTransaction trans = beginTrans();
		// The listener is set before the fragment is attached, so events from its start are
		// delivered.
		fragment.setFragmentEventListener(this);

		// With an empty container the fragment is added without a back stack entry.
		// executePendingTransactions makes it findable by id as soon as this returns.
		if (findFragmentById(R.id.fragment_container) == null) {
			trans.add(R.id.fragment_container, fragment);
		} else {
			// Example: the first replace into an occupied container is recorded as "0" and the
			// next as "1", so each name counts the entries below it.
			trans.replace(R.id.fragment_container, fragment);
			//アニメーションを設定する
			trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// The entry is named by the count before adding, as in AbstActivity.
			trans.addToBackStack(Integer.toString(getBackStackCount()));
		}
		trans.commit();
		try {
			getManager().executePendingTransactions();
		} catch (IllegalStateException e) {
			// Started from a child's own creation (LocalManageFragment rebuilding the folder stack
			// from LocalTopResourceListFragment.onCreateView): the manager is already executing
			// and runs this transaction as soon as it is done.
			Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
		}
	}

	/**
	 * Empty by default; fragments that handle the back key override it.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Any touch on the root view gives this fragment's pane the focus. The touch is not consumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Runs for every touch action on the root view. Returning false leaves the touch to the
		// view's normal handling.
		requestFocus();
		return false;
	}

	/**
	 * Key events are not consumed by default.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Subclasses override this and return true to consume a key.
		return false;
	}

	/**
	 * Destroying is allowed only when no child fragment remains on the child back stack.
	 */
	public boolean canDestroy() {
		// Example: with one entry on the child back stack this is false until popBackStack has
		// emptied it.
		return !hasBackStack();
	}

	public int getParentContainerId() {
		return parentContainerId;
	}

	public void setParentContainerId(int parentContainerId) {
		this.parentContainerId = parentContainerId;
	}

	public void setLocalOneBackFlag(boolean localOneBackFlag) {
		this.localOneBackFlag = localOneBackFlag;
	}

	/**
	 * ScrollActivity内では、自分のペインをフォーカスされたペインにする。
	 * ScrollActivity routes back presses and results by the focused pane. A fragment outside the
	 * two panes (container id 0) leaves the focus as it is.
	 */
	public void requestFocus() {
		FragmentActivity activity = getActivity();
		if (activity instanceof ScrollActivity && getParentContainerId() != 0) {
			((ScrollActivity) activity).setFocusedResId(getParentContainerId());
		}
	}

	/**
	 * コンテキストへの参照が取得できていない場合に取得を試みる。
	 */
	public void initContext() {
		if (context==null) {
			Activity activity = getActivity();
			if (activity!=null) {
				// Only the application context is stored, so the field holds no reference to the
				// activity itself.
				context = activity.getApplicationContext();
			}
		}
	}

	/**
	 * フラグメントメニューをセットアップする。
	 */
	public void initFragmentMenu() {
		// The lookup happens once for each view. A view under R.id.menu that is not a FragmentMenu
		// leaves menu null.
		if (menu==null) {
			View v = this.findViewById(R.id.menu);
			if (v!=null) {
				if (v instanceof FragmentMenu) {
					menu = (FragmentMenu)v;
					// init runs before setListener, and only once per view, because the outer null
					// check skips the lookup on later calls.
					menu.init();
					menu.setListener(this);
				}
			}
		}
		if (menu!=null) {
			// Every item is hidden on each call, so subclasses must show the items they need after
			// this.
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
		// Only the child at R.id.fragment_container receives the result. If no child is there, it
		// goes nowhere.
		Fragment f = findFragmentById(R.id.fragment_container);
		if (f==null) return;
		f.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 自動ログアウトのタイマーを開始する。30分操作がなければexecuteLogoutが呼ばれる。
	 * Activities move LogoutThread.logoutTime forward on each touch.
	 */
	public void startLogoutTimer() {
		// These fields are static, so starting the timer from another fragment replaces this one
		// as the logout target.
		LogoutThread.fragment = this;
		LogoutThread.cancelFlag = false;
		// The deadline is absolute wall-clock time: the current milliseconds plus LOGOUT_TIME.
		LogoutThread.logoutTime = System.currentTimeMillis() + CustomizeConstants.LOGOUT_TIME;
		LogoutThread.start();
	}

	/**
	 * 自動ログアウト処理。LogoutThreadのタイマースレッドからも呼ばれるため、UIスレッドで実行する。
	 * In ScrollActivity the first pane is sent the logout event, or, while the passcode screen is
	 * shown, the event is kept for after the passcode input. In any other activity the activity
	 * finishes with the time logout result, which ScrollActivity turns into the same event.
	 */
	public void executeLogout() {
		// The activity is captured before posting, so the Runnable works on the activity seen at
		// call time even if the fragment detaches before it runs.
		final FragmentActivity activity = getActivity();
		// A fragment that is no longer attached has nothing to log out from.
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity instanceof ScrollActivity) {
					// Both conditions must hold. With the passcode lock on but its screen not
					// shown, the logout event is sent at once.
					if (AppPreferences.isPasscodeInputNeeded(activity) && PasscodeInputFragment.isPasscodeShown) {
						ProselfApp.timeoutPasscodeFlag = true;
					} else {
						// The event goes to this fragment's listener; after onDestroy has cleared
						// it, the event is dropped.
						sendFragmentEvent(FragmentEvent.LOGOUT_BACK_TO_SERVER_LIST);
					}
				} else {
					// With the passcode lock in force the caller is told to ask for it again.
					if (AppPreferences.isPasscodeInputNeeded(activity)) {
						activity.setResult(CustomizeConstants.RESULT_TIME_LOGOUT_WITH_LOCK);
					} else {
						activity.setResult(CustomizeConstants.RESULT_TIME_LOGOUT);
					}
					activity.finish();
				}
			}
		});
	}

	/**
	 * 同じタグの既存ダイアログを除いてダイアログを表示する
	 *
	 * @param d
	 * @param tag
	 */
	public void showDialog(DialogFragment d, String tag) {
		FragmentTransaction ft = beginTrans();
		Fragment old = findFragmentByTag(tag);
		// Removing the old dialog in the same transaction keeps at most one dialog per tag.
		if (old != null) ft.remove(old);
		// show can throw IllegalStateException, for example after state has been saved. Every
		// throwable is logged and swallowed, so the caller cannot tell whether the dialog
		// appeared.
		try {
			// show adds the dialog to ft and commits it, so the removal and the addition are
			// applied together.
			d.show(ft, tag);
		} catch(IllegalStateException e) {
			Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
		} catch(Throwable e) {
			Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
		}
	}

	public void showErrorDialog(int title, int message, String tag) {
		showOkDialog(title, message, null, tag);
	}

	public void showErrorDialog(int title, String message, String tag) {
		showOkDialog(title, message, null, tag);
	}

	public void showErrorDialog(int message, final AbstDialogFragment.DialogListener<Void> listener, String tag) {
		showOkDialog(R.string.error, message, listener, tag);
	}

	public void showErrorDialog(String message, final AbstDialogFragment.DialogListener<Void> listener) {
		// "error_dialog" is shared by several overloads, so a newer error dialog replaces an
		// earlier one.
		showOkDialog(R.string.error,  message, listener, "error_dialog");
	}

	public void showErrorDialog(int title, String message, final AbstDialogFragment.DialogListener<Void> listener) {
		showOkDialog(title,  message, listener, "error_dialog");
	}

	public void showErrorDialog(int title, int message, final AbstDialogFragment.DialogListener<Void> listener) {
		showOkDialog(title,  message, listener, "error_dialog");
	}

	public void showSuccessDialog(String message, final AbstDialogFragment.DialogListener<Void> listener) {
		// -1 is the title value these overloads use when no title resource is given.
		showOkDialog(-1,  message, listener, "success_dialog");
	}

	/**
	 * The listener is attached only when non-null. Without one, the OK button gets no callback
	 * from here.
	 */
	public void showOkDialog(String title, String message, final AbstDialogFragment.DialogListener<Void> listener, final String tag) {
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

	public void showOkDialog(int title, int message, final AbstDialogFragment.DialogListener<Void> listener, final String tag) {
		SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(title, message);
		dialog.setButtonOk();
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
		// getString resolves the resource at call time, so the fragment must be attached.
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
				// GONE rather than INVISIBLE, so the hidden bar takes no layout space.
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
		// -1 for text and icon, and null for visible or enabled, are passed unchanged to
		// FragmentMenu.setMenuItem, which leaves those attributes untouched.
		setMenuItem(getParentContainerId(), menuId, isVisible, -1, -1);
	}

	/**
	 * フラグメントメニューアイテムの有効状態を設定する
	 *
	 * @param		menuId	ドロップボタンのリソースid
	 * @param	isEnblab	有効フラグ　trueの場合は有効、そのほかは無効
	 */
	public void setMenuItemEnabled(int menuId, boolean isEnblab) {
		// Six arguments pick the overload that takes enabled, with visible passed as null.
		setMenuItem(getParentContainerId(), menuId, null, isEnblab, -1, -1);
	}

	/**
	 * フラグメントメニューアイテムのタイトル文字列を設定する
	 *
	 * @param		menuId	ドロップボタンのリソースid
	 * @param		textId	文字列リソースID
	 */
	public void setMenuItemText(int menuId, int textId) {
		// visible is null and the icon is -1, so only the text changes.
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
		// The primitive visible is boxed to a non-null Boolean, so this call always sets
		// visibility along with the text.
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
	 * フラグメントメニューアイテムのタイトル文字列、アイコン画像と可視性を設定する。
	 *
	 * @param		containerId レイアウトのリソースid
	 * @param		menuId	ドロップボタンのリソースid
	 * @param		visible 可視性フラグ
	 * @param		textId	文字列リソースID
	 * @param		iconId	画像リソースID
	 */
	public void setMenuItem(int containerId, int menuId, Boolean visible, int textId, int iconId) {
		// Every five-argument path ends here with enabled null, so the enabled state changes only
		// through setMenuItemEnabled or the six-argument overload.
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
		if (menu!=null) {
			// All menu item setters end here. Nothing happens while menu is null: before
			// onCreateView, or in a layout without a FragmentMenu at R.id.menu.
			menu.setMenuItem(menuId, visible, enabled, textId, iconId);
		}
	}

	public View getRootView() {
		return rootView;
	}

	public View findViewById(int id) {
		if (rootView!=null) {
			// Searches only this fragment's view tree, and returns null before onCreateView has
			// set rootView.
			return rootView.findViewById(id);
		}
		return null;
	}

	/**
	 * The child fragment manager.
	 */
	public FragmentManager getManager() {
		return getChildFragmentManager();
	}

	public FragmentTransaction beginTrans() {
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

	public FragmentEventListener getFragmentEventListener() {
		return fragmentEventListener;
	}

	public void setFragmentEventListener(FragmentEventListener fragmentEventListener) {
		this.fragmentEventListener = fragmentEventListener;
	}

	@Override
	public void onBroadcast(Intent intent, String action) {
		// このクラスは受けない
	}
}
