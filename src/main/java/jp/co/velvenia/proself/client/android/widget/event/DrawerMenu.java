/*
 * Wraps a side drawer that holds an action menu for a set of selected rows. The constructor finds
 * the DrawerLayout and its ListView only when it gets a non-null view and a ScrollActivity; init
 * then attaches a DrawerMenuAdapter and registers this object as the item click listener. toggle
 * or open records the selected rows and rebuilds the menu. A tap on an entry while the drawer is
 * open passes those rows and the tapped DrawerMenuType to the registered listener, then closes the
 * drawer, which resets the selection. setPermissionMap turns server flag strings into adapter
 * switches, and onDestroy releases every reference.
 */
package jp.co.velvenia.proself.client.android.widget.event;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.adapter.DrawerMenuAdapter;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;

public class DrawerMenu implements AdapterView.OnItemClickListener {

	public static interface OnDrawerMenuItemClickListener{
		void onDrawerMenuItemClick(ArrayList<IRowItem> selectedItemList, DrawerMenuType drawerMenuType);
	}

	private DrawerLayout drawerLayout;
	public ListView drawerMenuView;
	private OnDrawerMenuItemClickListener listener;
	private ArrayList<IRowItem> selectedItemList;
	public DrawerMenuAdapter drawerAdapter;

	/**
	 * Without a view or a ScrollActivity, both layout fields stay null. An adapter is still built,
	 * but isOpen always reports false and close only resets the selection.
	 */
	public DrawerMenu(View view, Context context, Activity activity) {
		if(view != null){
			if(activity instanceof ScrollActivity){
				this.drawerLayout = (DrawerLayout) ((ScrollActivity) activity).findViewById(R.id.drawer_layout);
				this.drawerMenuView = (ListView)((ScrollActivity) activity).findViewById(R.id.drawer_menu);
				this.drawerMenuView.setBackgroundColor(Color.BLACK);
			}
		}

		init(context);
	}

	public ArrayList<IRowItem> getSelectedItemList() {
		return selectedItemList;
	}

	public void setSelectedItemList(ArrayList<IRowItem> list) {
		this.selectedItemList = list;
	}

	public void initSelectedItemList() {
		this.setSelectedItemList(new ArrayList<IRowItem>());
	}

	public void setListener(OnDrawerMenuItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Replaces the adapter built in init; rebinding the click listener keeps taps routed to
	 * onItemClick.
	 */
	public void setDrawerAdapter(DrawerMenuAdapter adapter) {
		this.drawerAdapter = adapter;

		if(drawerMenuView != null){
			drawerMenuView.setAdapter(drawerAdapter);
			drawerMenuView.setOnItemClickListener(this);
		}
	}


	@SuppressWarnings("deprecation")
	protected void init(final Context context) {
		// Starts with an empty, non-null selection, so getSelectedItemList returns a list even
		// before the first open.
		initSelectedItemList();

		drawerAdapter = new DrawerMenuAdapter(context);

		if(drawerMenuView != null){
			drawerMenuView.setAdapter(drawerAdapter);
			drawerMenuView.setOnItemClickListener(this);
		}

		if(drawerLayout != null){
			// A transparent scrim leaves the content behind the open drawer undimmed.
			drawerLayout.setScrimColor(context.getApplicationContext().getResources().getColor(android.R.color.transparent));
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	/**
	 * Detaching the adapter and click listener from the ListView leaves it holding no references
	 * back to this object. Calls made after this find null fields.
	 */
	public void onDestroy() {
		this.selectedItemList = null;
		this.listener = null;
        this.drawerLayout = null;

        if(drawerAdapter != null){
        	drawerAdapter.onDestroy();
        	drawerAdapter = null;
        }

        if(drawerMenuView != null) {
            drawerMenuView.setAdapter(null);
            drawerMenuView.setOnItemClickListener(null);
        }
        drawerMenuView = null;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position,
			final long id) {
		// Taps are ignored unless the drawer is open.
		if (this.isOpen() != true) {
			return;
		}

		// The menu type comes from the tag on the tapped row's view, not from the position
		// argument.
		DrawerMenuType menuType = (DrawerMenuType) view.getTag();
		if (listener != null) {
			listener.onDrawerMenuItemClick(this.getSelectedItemList(), menuType);
		}
		// close puts in a new empty list rather than clearing the one just passed, so the listener
		// may keep its reference to the selection.
		close();
	}

	public boolean isOpen() {
		return this.drawerLayout == null ? false : this.drawerLayout
				.isDrawerOpen(this.drawerMenuView);
	}

	public void close() {
		if(drawerLayout != null){
			drawerLayout.closeDrawer(this.drawerMenuView);
		}
		initSelectedItemList();
	}

	/**
	 * Needs the drawer layout found by the constructor. The adapter rebuilds its entries for this
	 * selection before the drawer slides open.
	 */
	public void open(final ArrayList<IRowItem> selectedItemList) {
		setSelectedItemList(selectedItemList);
		drawerAdapter.initMenu(selectedItemList);
		drawerLayout.openDrawer(this.drawerMenuView);
	}

	public void toggle(final ArrayList<IRowItem> selectedItemList) {
		// Opens only for a non-empty selection while the drawer is closed. For example, an empty
		// list, a null list or a second toggle while open all close the drawer and clear the
		// selection.
		if (isOpen() == true || selectedItemList == null || selectedItemList.size() == 0) {
			close();
		} else {
			open(selectedItemList);
		}
	}

	/**
	 * Each switch is on only when its key maps to the string "1". initMenu(null) then rebuilds the
	 * menu without a selection.
	 */
	public void setPermissionMap(final HashMap<String, String> permissionMap) {
		drawerAdapter.setWritable(isEnabled("X-NG-CHECK-WRITABLE", permissionMap));
		drawerAdapter.setReadonlyEnable(isEnabled("X-NG-Readonly-Enable", permissionMap));
		drawerAdapter.setPublicwebEnable(isEnabled("X-NG-Publicweb-Enable", permissionMap));
		drawerAdapter.setSystemPublicwebEnable(isEnabled("w", permissionMap));
		drawerAdapter.setSystemDeliveryEnable(isEnabled("u", permissionMap));
		drawerAdapter.initMenu(null);
	}

	/**
	 * A missing key or any value other than exactly "1", such as "true" or "0", counts as
	 * disabled. The map itself must not be null.
	 */
	public static boolean isEnabled(final String key, final HashMap<String, String> permissionMap) {
		String flag = permissionMap.get(key);
		boolean isEnable = flag != null && flag.equals("1") ? true : false;
		return isEnable;
	}

	public void setWritable(final boolean writable) {
		drawerAdapter.setWritable(writable);
	}
}
