package jp.co.velvenia.proself.client.android.widget.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.event.OptionsItemListener;
import jp.co.velvenia.proself.client.android.widget.layout.base.AbstMenu;

/**
 * フラグメントメニュークラス
 */
public class FragmentMenu extends AbstMenu implements View.OnClickListener {

	/**
	 * メニューイベントリスナ
	 */
	OptionsItemListener listener;

	/**
	 * メニューイテムIDs
	 */
	protected static int[] menuItemIds = new int[] {
		R.id.action_go_parent,
		R.id.action_up_separator,
		R.id.action_down_separator,
		R.id.action_left_separator,
		R.id.action_right_separator,
		R.id.action_menu,
		R.id.action_reload,
		R.id.action_exec,
		R.id.action_back,
		R.id.action_clear,
		R.id.action_cancel,
		R.id.action_edit_left,
		R.id.action_edit_right,
		R.id.action_complete_select,
		R.id.action_publish,
		R.id.action_open ,
		R.id.action_settings,
		R.id.action_before,
		R.id.action_next,
		R.id.action_complete_edit,
		R.id.newfolder
	};

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 */
	public FragmentMenu(Context context) {
		super(context);
		// For XML-inflated menus the children are added after the constructor, so this finds
		// nothing and init() must run it again.
		initMenu();
	}

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param attrs 属性セット
	 */
	public FragmentMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMenu();
	}

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param attrs 属性セット
	 * @param defStyle デフォルトスタイル
	 */
	public FragmentMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initMenu();
	}

	/**
	 * メニューリスナを取得します。
	 *
	 * @return メニューリスナ
	 */
	public OptionsItemListener getListener() {
		return listener;
	}

	/**
	 * メニューリスナを設定します。
	 *
	 * @param listener メニューリスナ
	 */
	public void setListener(OptionsItemListener listener) {
		this.listener = listener;
	}

	/**
	 * デストラクタ相当
	 */
	public void onDestroy() {
		listener = null;
	}

	/**
	 * 継承したレイアウトでの独自の初期処理を実装します。
	 */
	public void init() {
		// Call this after the children exist so their click listeners are set and the items are
		// hidden.
		initMenu();
	}

	/**
	 * メニュー初期処理
	 */
	protected void initMenu() {
		TextView menuItem;
		for (int i = 0; i < menuItemIds.length; i++) {
			menuItem = (TextView) findViewById(menuItemIds[i]);

			if (menuItem != null) {
				menuItem.setOnClickListener(this);
				// Every known item starts GONE and appears only through setMenuItem or
				// setMenuItemVisible.
				menuItem.setVisibility(GONE);
			}
		}
	}

	/**
	 * タイトルを設定します。
	 *
	 * @param resId リソースID
	 */
	public void setTitle(int resId) {
		TextView titleView = (TextView) findViewById(R.id.menu_title);
		// A menu_title view is required here; title clicks also go to onClick.
		titleView.setOnClickListener(this);
		titleView.setText(resId);
	}

	/**
	 * タイトルを設定します。
	 *
	 * @param title タイトル
	 */
	public void setTitle(String title) {
		TextView titleView = (TextView) findViewById(R.id.menu_title);
		titleView.setOnClickListener(this);
		titleView.setText(title);
	}

	/**
	 * メニューアイテムを全て非表示にします。
	 */
	public void hideAllMenuItem() {
		for (int i = 0; i < menuItemIds.length; i++) {
			setMenuItemVisible(menuItemIds[i], false);
		}
	}

	/**
	 * メニューアイテムのタイトルを設定します。
	 *
	 * @param id メニューアイテムのID
	 * @param resId テキストリソースID
	 */
	public void setMenuItemTitle(int id, int resId) {
		// The -1 leaves the icon unchanged.
		setMenuItem(id, resId, -1);
	}

	/**
	 * メニューアイテムのアイコンを設定します。
	 *
	 * @param id メニューアイテムのID
	 * @param resId アイコンのリソースID
	 */
	public void setMenuItemIcon(int id, int resId) {

		setMenuItem(id, -1, resId);
	}

	/**
	 * メニューアイテムを設定します。
	 *
	 * @param id メニューアイテムのID
	 * @param title タイトルのテキストリソースID ０なら非表示、－１なら無視
	 * @param icon アイコンのリソースID ０なら非表示、－１なら無視
	 */
	public void setMenuItem(int id, int title, int icon) {
		setMenuItem(id, null, null, title, icon);
	}

	/**
	 * メニューアイテムの表示状態を設定します。
	 *
	 * @param id メニューアイテムのID
	 * @param visible 表示状態 trueなら表示、falseなら非表示
	 */
	public void setMenuItemVisible(int id, boolean visible) {
		setMenuItem(id, visible, null);
	}

	/**
	 * メニューアイテムの有効状態を設定します。
	 *
	 * @param id メニューアイテムのID
	 * @param enabled 有効状態 trueなら有効、falseなら無効
	 */
	public void setMenuItemEnabled(int id, boolean enabled) {
		setMenuItem(id, null, enabled);
	}

	/**
	 * メニューアイテムを設定します。
	 *
	 * @param id メニューアイテムのID
	 * @param visible 表示状態 trueなら表示、falseなら非表示
	 * @param enabled 有効状態 trueなら有効、falseなら無効
	 */
	public void setMenuItem(int id, Boolean visible, Boolean enabled) {
		// Both -1 values leave the title and the icon unchanged.
		setMenuItem(id, visible, enabled, -1, -1);
	}

	/**
	 * メニューアイテムを設定します。
	 *
	 * @param id メニューアイテムのID
	 * @param visible 表示状態 trueなら表示、falseなら非表示
	 * @param enabled 有効状態 trueなら有効、falseなら無効
	 * @param iconId アイコンのリソースID
	 * @param titleId タイトルのテキストリソースID
	 */
	public void setMenuItem(int id, Boolean visible, Boolean enabled, int titleId, int iconId) {
		TextView menuItem = findMenuItem(id);
		if (menuItem != null) {
			// A null visible or enabled leaves that state as it is.
			if (visible != null) {
				if (visible) {
					menuItem.setVisibility(View.VISIBLE);
				} else {
					menuItem.setVisibility(View.GONE);
				}
			}
			if (enabled != null) {
				menuItem.setEnabled(enabled);
			}
			// A positive id sets the title, 0 clears it, and a negative id leaves it unchanged.
			if (titleId > 0) {
				menuItem.setText(titleId);
			} else if (titleId == 0) {
				menuItem.setText("");
			}
			if (iconId > 0) {
				menuItem.setBackgroundResource(iconId);
			} else if (iconId == 0) {
				menuItem.setBackgroundResource(0);
			}
		}
	}

	/**
	 * メニューアイテムを検索します。
	 *
	 * @param id メニューアイテムのID
	 * @return 該当メニューアイテムが無ければnull、それ以外は該当メニューアイテム
	 */
	public TextView findMenuItem(int id) {
		TextView menuItem = null;

		View view = findViewById(id);
		// A missing id or a view that is not a TextView yields null, and callers then do nothing.
		if (view instanceof TextView) {
			menuItem = (TextView) view;
		}
		return menuItem;
	}

	/**
	 * onClick処理 
	 * 
	 * @param v Menuアイテム
	 */
	@Override
	public void onClick(View v) {
		// After onDestroy clicks are dropped. The listener tells items and the title apart by the
		// clicked view.
		if (listener != null) {
			listener.onFragmentMenuItemSelected(this, v);
		}
	}
}
