/*
 * Binds a sorted list of files and folders to list rows, placing header rows (sort bar,
 * make-folder or server-settings, up-navigation) before the resource rows. Callers supply the
 * resources through setResourceList or sort. Each of these sorts resourceList, records the order
 * in sortOrder and rebuilds itemList through composeList. Row views are built in getContentView
 * and getHeaderView from the edit, select and top flags. Clicks on menu icons and sort buttons
 * come back through onClick and go to the registered listeners. Transfer progress arrives as
 * Intents, is matched to a row by path under the itemList lock, and is applied by subclass hooks.
 */
package jp.co.velvenia.proself.client.android.adapter.base;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.RepositoryResourceListAdapter;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.adapter.row.MakeDirHeader;
import jp.co.velvenia.proself.client.android.adapter.row.ShowLocalTopHeader;
import jp.co.velvenia.proself.client.android.adapter.row.ShowServerSettingsHeader;
import jp.co.velvenia.proself.client.android.adapter.row.SortHeader;
import jp.co.velvenia.proself.client.android.adapter.row.UpHeader;
import jp.co.velvenia.proself.client.android.adapter.row.event.MenuIconClickListener;
import jp.co.velvenia.proself.client.android.adapter.row.event.SortItemClickListener;
import jp.co.velvenia.proself.client.android.data.MenuResource;
import jp.co.velvenia.proself.client.android.data.RepositoryResource;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryManageFragment;
import jp.co.velvenia.proself.client.android.util.StringUtils;
import jp.co.velvenia.proself.client.android.util.sort.SortUtils;
import jp.co.velvenia.proself.client.android.util.sort.SortUtils.SortOrder;

/**
 * ファイル一覧表示のためのAdapterクラス
 */
public abstract class AbstResourceListAdapter
	extends AbstListAdapter
	implements OnClickListener
{
	/**
	 * 新規フォルダ作成が有効かどうかのフラグ
	 */
	protected boolean makeDirEnabled = false;

	/**
	 * 表示モード(一覧orチェックボックスCheckList)
	 */
	protected boolean editMode = false;

	/**
	 * 表示モード(File Select mode)
	 */
	protected boolean selectMode = false;

	/**
	 * トップ表示かどうかのフラグ
	 */
	protected boolean top = false;

	/**
	 * ソート済みのファイル(フォルダ)一覧
	 */
	protected ArrayList<IResource> resourceList;

	/**
	 * 表示対象のパス
	 */
	protected String path;

	/**
	 * ソート順の変更があった際に呼ばれるリスナ
	 */
	protected SortItemClickListener sortListener;

	/**
	 * メニューアイコンが押下された際に呼ばれるリスナ
	 */
	protected MenuIconClickListener menuListener;

	/**
	 * 現在の並び順
	 */
	protected SortOrder sortOrder;
	/**
	 * Order requested by the most recent sort-button click; it stays separate from sortOrder,
	 * which is only updated when sort runs, and ReSort sends it to the sort listener again.
	 */
	protected SortOrder order;
	/**
	 * Owning fragment, used only in onClick to rebuild its menu after an edit-mode menu tap; while
	 * it is null that refresh is skipped.
	 */
	protected AbstResourceListFragment fragment;

	public void setFragment(AbstResourceListFragment fragment) {
		this.fragment = fragment;
	}
	public boolean isMakeDirEnabled() {
		return makeDirEnabled;
	}

	public void setMakeDirEnabled(boolean makeDirEnabled) {
		this.makeDirEnabled = makeDirEnabled;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public boolean isSelectMode() {
		return selectMode;
	}

	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSortListener(SortItemClickListener l) {
		sortListener = l;
	}

	public void setMenuListener(MenuIconClickListener l) {
		menuListener = l;
	}

	/**
	 * コンストラクタ
	 *
	 * @param context	コンテキスト
	 */
	public AbstResourceListAdapter(Context context) {
		super(context);
	}

	@Override
	public void onDestroy() {
		// With sortOrder null, a sort header built later shows no ascending or descending label
		// until sort is called again.
		sortOrder = null;

		if (resourceList != null) {
			resourceList.clear();
			resourceList = null;
		}

		sortListener = null;
		menuListener = null;

		super.onDestroy();
	}

	@Override
	protected View getContentView(int position, View convertView, ViewGroup parent,
			IRowItem item) {
		// コンテンツ部分
		View v = null;

		// A recycled view is reused only if it contains mod_time, so a header row's view is never
		// reused as a content row.
		if (convertView == null || convertView.findViewById(R.id.mod_time) == null) {
			v = inflater.inflate(R.layout.view_resource_item_content, parent, false);
		}
		else {
			// Because this view may be recycled, every visibility and text set below must be reset
			// explicitly for each row.
			v = convertView;
		}

		// リスト部分の背景色を初期化
		v.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

		// リソース取得
		IResource resource = (IResource)item;

		// コンポーネント取得
		final TextView name = (TextView)v.findViewById(R.id.name);
		final TextView modTime = (TextView)v.findViewById(R.id.mod_time);
		final TextView size = (TextView)v.findViewById(R.id.size);
		final View typeIcon = v.findViewById(R.id.type_icon);
		final View mount = v.findViewById(R.id.upper_type_icon);
		final View progress = v.findViewById(R.id.progress_icon);
		final View menu = v.findViewById(R.id.menu_icon);
		final View checkIcon = v.findViewById(R.id.check_icon);
		final View selected = v.findViewById(R.id.select_icon);
		final View dummy = v.findViewById(R.id.dummy_icon);

		// 名前は末尾を省略して1行で表示する
		name.setEllipsize(TruncateAt.END);
		name.setSingleLine(true);

		if (isEditMode()) {
			// chebox表示
			checkIcon.setVisibility(View.VISIBLE);
			setCheckDrawable(checkIcon, item.isChecked());
		}
		else {
			checkIcon.setVisibility(View.GONE);
			setCheckDrawable(checkIcon, false);
			// Leaving edit mode clears each item's checked flag as its row is bound, so old checks
			// do not return when edit mode is entered again.
			item.setChecked(false);
		}

		// リソース名の表示
		if (resource instanceof RepositoryResource) {
			RepositoryResource repoResource = (RepositoryResource)resource;

			// 共有フォルダはフルネームが取得できたら、フルネームを表示する
			if (repoResource.isShareFolder() &&
				!repoResource.isOwner()) {

				// For a shared folder the current user does not own, the name gets the owner in
				// parentheses; an empty or null full name falls back to the owner's user ID.
				String ownerFullName = repoResource.getShareOwnerFullName();

				// フルネームが取得できない場合は代替としてユーザIDを表示する
				if (ownerFullName == null || ownerFullName.length() == 0) {
					ownerFullName = repoResource.getShareOwner();
				}

				// リソース名(フルネーム)
				name.setText(repoResource.getName() + "(" + ownerFullName + ")");
			}
			else {
				// リソース名
				name.setText(repoResource.getName());
			}
		}
		else {
			// リソース名
			name.setText(resource.getName());
		}

		// 更新日時の表示
		if (resource.getModTime() >= 0) {
			// The date is written only when getModTime is zero or more, so a negative time skips
			// this step.
			modTime.setText(StringUtils.dateFormat(resource.getModTime()));
		}

		// サイズの表示
		if (!resource.isDirectory()) {
			size.setText(StringUtils.sizeFormat(resource.getSize()));
			size.setVisibility(View.VISIBLE);
		}
		else {
			size.setText("");
			// Folders show no size; the text is cleared as well as hidden so a recycled view does
			// not keep a file's size.
			size.setVisibility(View.GONE);
		}

		// An icon id above zero shows the type icon; otherwise the progress icon is shown in its
		// place and the mount icon is hidden.
		if (resource.getIconId() > 0) {
			progress.setVisibility(View.GONE);

			typeIcon.setVisibility(View.VISIBLE);
			this.setViewBackground(typeIcon, resource.getIconId());

			if (resource instanceof RepositoryResource) {
				RepositoryResource repoResource = (RepositoryResource)resource;

				mount.setVisibility(View.VISIBLE);

				// マウントアイコンのセット
				this.setViewBackground(mount, repoResource.getUpperIconId());
			}
		}
		else {
			typeIcon.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			mount.setVisibility(View.GONE);
		}

		// Menu and dummy icons are set only outside edit and select modes; in those modes they
		// keep whatever a recycled view last had.
		if (!isEditMode() && !isSelectMode()) {
			selected.setVisibility(View.GONE);
			setCheckDrawable(selected, false);
			item.setSelected(false);

			// 特殊フォルダとアイコン無しの場合はメニューアイコンを無表示にする
			if (resource.isSpecialDirectory() || resource.getIconId() == 0) {
				// The dummy icon takes the hidden menu icon's place, for special folders and for
				// rows whose icon id is 0.
				menu.setVisibility(View.GONE);
				dummy.setVisibility(View.VISIBLE);
			}
			else {
				menu.setVisibility(View.VISIBLE);
				dummy.setVisibility(View.GONE);
			}
		}

		menu.setOnClickListener(this);
		// The row position is stored as a string tag; onClick parses it back to find the item
		// whose menu was tapped.
		menu.setTag(Integer.toString(position));

		if (this instanceof RepositoryResourceListAdapter) {
			// 特殊フォルダかどうかを記録する
			if (resource.isSpecialDirectory()) {
				// This static flag is overwritten each time a row is bound, so it holds the value
				// for the row bound most recently.
				RepositoryManageFragment.isSpecialDirectory = true;
			}
			else {
				RepositoryManageFragment.isSpecialDirectory = false;
			}
		}

		setCheckDrawable(selected, item.isSelected());

		// リストアイテムの背景を変える
		if (item.isSelected()) {
			v.setBackgroundColor(context.getResources().getColor(R.color.holo_blue_transparent));
		}
		else if (item.isSelected()) {
			v.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		}

		return v;
	}

	@Override
	protected View getHeaderView(int position, View convertView, ViewGroup parent,
			IRowItem item) {
		// ヘッダ部分
		View v = null;

		// If the item matches none of these header types, v stays null and null is returned.
		if (item instanceof SortHeader) {
			// ソートヘッダ
			v = createSortHeaderView(position, convertView, parent, item);
		}
		else if (item instanceof UpHeader) {
			// サーバトップ/親フォルダ移動
			v = createUpHeaderView(position, convertView, parent, item);
		}
		else if (item instanceof MakeDirHeader) {
			// 新規フォルダ作成
			v = inflater.inflate(R.layout.view_resource_item_header_create_folder, parent, false);
		}
		else if (item instanceof ShowServerSettingsHeader) {
			// サーバ設定を開く
			v = inflater.inflate(R.layout.view_resource_item_header_show_server_settings, parent, false);

		}
		else if (item instanceof ShowLocalTopHeader) {
			// ローカルのファイル一覧
			v = inflater.inflate(R.layout.view_resource_item_header_show_local_top, parent, false);
		}

		return v;
	}

	/**
	 * ソートヘッダのViewを生成する。
	 *
	 * @param position	位置
	 * @param convertView	View
	 * @param parent	ViewGroup
	 * @param item	IRowItem
	 * @return	生成したView
	 */
	private View createSortHeaderView(int position, View convertView, ViewGroup parent,
			IRowItem item) {
		// convertView is not used; a new sort header is inflated on every call.
		View v = inflater.inflate(R.layout.view_resource_item_header_sort, parent, false);

		// コンポーネント取得
		final TextView nameBtn = (TextView)v.findViewById(R.id.sort_name_btn);
		final TextView sizeBtn = (TextView)v.findViewById(R.id.sort_size_btn);
		final TextView dateBtn = (TextView)v.findViewById(R.id.sort_date_btn);
		final TextView kindBtn = (TextView)v.findViewById(R.id.sort_kind_btn);

		// リスナセット
		nameBtn.setOnClickListener(this);
		sizeBtn.setOnClickListener(this);
		dateBtn.setOnClickListener(this);
		kindBtn.setOnClickListener(this);

		// ソート
		// 「昇順」「降順」をボタンに表示する
		// 現在の並び順をボタンに表示する
		if (sortOrder == SortOrder.SORT_BY_NAME_ASC) {
			nameBtn.setText(R.string.sort_name_asc);
		}
		else if (sortOrder == SortOrder.SORT_BY_NAME_DESC) {
			nameBtn.setText(R.string.sort_name_desc);
		}
		else if (sortOrder == SortOrder.SORT_BY_SIZE_ASC) {
			sizeBtn.setText(R.string.sort_size_asc);
		}
		else if (sortOrder == SortOrder.SORT_BY_SIZE_DESC) {
			sizeBtn.setText(R.string.sort_size_desc);
		}
		else if (sortOrder == SortOrder.SORT_BY_DATE_ASC) {
			dateBtn.setText(R.string.sort_date_asc);
		}
		else if (sortOrder == SortOrder.SORT_BY_DATE_DESC) {
			dateBtn.setText(R.string.sort_date_desc);
		}
		else if (sortOrder == SortOrder.SORT_BY_KIND_ASC) {
			kindBtn.setText(R.string.sort_kind_asc);
		}
		else if (sortOrder == SortOrder.SORT_BY_KIND_DESC) {
			kindBtn.setText(R.string.sort_kind_desc);
		}

		return v;
	}

	/**
	 * サーバトップ/親フォルダ移動のViewを生成する。
	 *
	 * @param position	位置
	 * @param convertView	View
	 * @param parent	ViewGroup
	 * @param item	IRowItem
	 * @return	生成したView
	 */
	private View createUpHeaderView(int position, View convertView, ViewGroup parent,
			IRowItem item) {
		View v = inflater.inflate(R.layout.view_resource_item_header_up, parent, false);

		final TextView name = (TextView)v.findViewById(R.id.name);

		// At the top level this header leads back to the server list; below it, the header leads
		// to the parent folder.
		if (isTop()) {
			// サーバトップに戻るヘッダ
			name.setText(R.string.server_list);
		}
		else {
			// 上に移動するヘッダ
			name.setText(R.string.go_parent);
		}

		return v;
	}

	/**
	 * ソート済みのファイル(フォルダ)一覧を取得する。
	 *
	 * @return	ソート済みのファイル(フォルダ)一覧
	 */
	public ArrayList<IResource> getResourceList() {
		return resourceList;
	}
	
	/**
	 * Returns names in sorted list order; if resourceList is null, an empty list is returned.
	 */
	public ArrayList<String> getResourceNameList() {
		ArrayList<String> resourceListName = new ArrayList<String>();
		
		ArrayList<IResource> resourceList = getResourceList();
		if (resourceList != null) {
			for (IResource r : resourceList) {
				resourceListName.add(r.getName());
			}
		}
		
		return resourceListName;
	}

	/**
	 * ソート済みのファイル(フォルダ)一覧をセットする。
	 *
	 * @param newList	新しい一覧
	 */
	public void setResourceList(ArrayList<IResource> newList) {
		// Defaults to name ascending, so any earlier order is replaced by this call.
		setResourceList(newList, SortOrder.SORT_BY_NAME_ASC);
	}

	/**
	 * ソート済みのファイル(フォルダ)一覧をセットする。
	 *
	 * @param newList	新しい一覧
	 * @param sortOrder	並び順
	 */
	public void setResourceList(ArrayList<IResource> newList, SortOrder sortOrder) {
		// The list is stored as given and then sorted in place, so the caller's list is reordered
		// too.
		this.resourceList = newList;
		sort(sortOrder);
	}

	/**
	 * リストをソートする
	 *
	 * @param sortOrder 並び順
	 */
	public void sort(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
		// The order is recorded before sorting so that composeList and the next sort header both
		// use the new value.
		SortUtils.sortResourceArray(resourceList, sortOrder);

		composeList();
	}

	/**
	 * 表示用のリストを構成する。
	 *
	 * <p>コンテンツ部分である一覧に、ヘッダを加えたオブジェクトのリストを
	 * 生成する。
	 */
	public void composeList() {
		// Rebuilds itemList: first the sort header, then MakeDirHeader below the top level or
		// ShowServerSettingsHeader at the top, then each resource. A list of three resources below
		// the top level gives five rows.
		itemList.clear();

		// ソートのヘッダを追加する
		itemList.add(new SortHeader());

		if (!isTop()) {
			// フォルダの作成ヘッダを追加する
			itemList.add(new MakeDirHeader());
		} else {
			itemList.add(new ShowServerSettingsHeader());

		}

		// コンテンツ部分を追加する
		for (IResource resource : resourceList) {
			itemList.add(resource);
		}

		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		if (id == R.id.menu_icon) {
			if (menuListener != null) {

				// タップされたアイテムの位置を取得する
				int pos = Integer.parseInt((String)v.getTag());

				if (isEditMode()) {
					// EditModeで編集メニューをタップした場合

					IRowItem item = (IRowItem)getItem(pos);

					// The tapped item is checked first if needed, so the menu covers it along with
					// any others already checked.
					if (!item.isChecked()) {
						toggleItemChecked(pos);
					}

					// 削除や移動などの操作対象となるチェック済みのアイテムを取得する
					ArrayList<IRowItem> checkedItem = getCheckedItemList();

					menuListener.onMenuIconClick(checkedItem);

					if (fragment != null) {
						// After the listener has handled the checked items, the fragment rebuilds
						// its menu.
						fragment.initFragmentMenu();
					}
					
				} else {
					
					Object object = getItem(pos);
					// Outside edit mode only the tapped row is passed, and only if the object at
					// that position is an IRowItem.
					if (object instanceof IRowItem) {
						
						IRowItem item = (IRowItem)object;

						// タップされたアイテムをセットする
						ArrayList<IRowItem> menuItem = new ArrayList<IRowItem>();
						menuItem.add(item);

						menuListener.onMenuIconClick(menuItem);
					}
					
				}
			}
		}
		else if (id == R.id.sort_name_btn ||
				id == R.id.sort_size_btn ||
				id == R.id.sort_date_btn ||
				id == R.id.sort_kind_btn) {
			if (sortListener != null) {
				// ソート

				// ボタンの表示を取得する
				String btnText = (String)((TextView)v).getText();

				order = getSortOrderFromStr(btnText);

				sortListener.onSortItemClick(order);
			}
		}
		else if (id == R.id.action_edit_right ||
				id == R.id.action_menu) {

			// The edit and menu action buttons pass a single new MenuResource to the menu listener
			// instead of list rows.
			ArrayList<IRowItem> menuItem = new ArrayList<IRowItem>();
			menuItem.add(new MenuResource());

			menuListener.onMenuIconClick(menuItem);

		}

	}

	public void ReSort()
	{
		// Sends the last clicked order to the sort listener again; order stays null until a sort
		// button has been clicked.
		sortListener.onSortItemClick(order);
	}

	/**
	 * Maps a button label to the next order. A label showing the column ascending gives
	 * descending; the plain label or the descending label gives ascending. For example,
	 * sort_name_asc gives SORT_BY_NAME_DESC, and sort_size gives SORT_BY_SIZE_ASC. Text that
	 * matches no label gives name ascending.
	 */
	protected SortOrder getSortOrderFromStr(String text) {
		SortOrder order = SortOrder.SORT_BY_NAME_ASC;
		if (text.equals(context.getString(R.string.sort_name)) ||
				text.equals(context.getString(R.string.sort_name_desc))) {
			order = SortOrder.SORT_BY_NAME_ASC;
		}
		else if (text.equals(context.getString(R.string.sort_name_asc))) {
			order = SortOrder.SORT_BY_NAME_DESC;
		}
		else if (text.equals(context.getString(R.string.sort_size)) ||
				text.equals(context.getString(R.string.sort_size_desc))) {
			order = SortOrder.SORT_BY_SIZE_ASC;
		}
		else if (text.equals(context.getString(R.string.sort_size_asc))) {
			order = SortOrder.SORT_BY_SIZE_DESC;
		}
		else if (text.equals(context.getString(R.string.sort_date)) ||
				text.equals(context.getString(R.string.sort_date_desc))) {
			order = SortOrder.SORT_BY_DATE_ASC;
		}
		else if (text.equals(context.getString(R.string.sort_date_asc))) {
			order = SortOrder.SORT_BY_DATE_DESC;
		}
		else if (text.equals(context.getString(R.string.sort_kind)) ||
				text.equals(context.getString(R.string.sort_kind_desc))) {
			order = SortOrder.SORT_BY_KIND_ASC;
		}
		else if (text.equals(context.getString(R.string.sort_kind_asc))) {
			order = SortOrder.SORT_BY_KIND_DESC;
		}

		return order;
	}

	public void setDownloadResourceProgress(Intent intent) {
		synchronized (itemList) {
			String path = intent.getStringExtra("path");
			// Missing extras default to -1 for progress and size, and the subclass hooks receive
			// these defaults unchanged.
			float progress = intent.getFloatExtra("progress", -1);
			long size = intent.getLongExtra("size", -1);

			// getResource takes the same itemList lock again; this is allowed because Java
			// monitors are reentrant, and it returns null if no row has this path.
			IResource resource = getResource(path);

			this.setDownloadResourceProgress(
					resource, progress, size, path);

			// notifyDataSetChanged runs while the lock is still held, after the hook has updated
			// the resource.
			notifyDataSetChanged();
		}
	}

	public void setUploadResourceProgress(Intent intent) {
		// プログレスバーを更新する
		synchronized (itemList) {
			String path = intent.getStringExtra("path");
			float progress = intent.getFloatExtra("progress", -1);
			long size = intent.getLongExtra("size", -1);
			// A missing is_collection extra is read as false; this value chooses the five-argument
			// upload overload.
			boolean isCollection = intent.getBooleanExtra("is_collection", false);

			IResource resource = getResource(path);

			this.setUploadResourceProgress(
					resource, progress, size, path, isCollection);

			notifyDataSetChanged();
		}
	}

	/**
	 * 対象パスから指定したリソースを取得する
	 */
	protected IResource getResource(String path) {
		synchronized (itemList) {
			IResource resource = null;

			// Header rows are skipped, and the first resource whose path equals the given path is
			// returned. If none matches, the loop ends and null is returned.
			for (IRowItem item : itemList) {
				if (!(item instanceof IResource)) {
					continue;
				}

				IResource r = (IResource)item;
				if (r.getPath().equals(path)) {
					return r;
				}
			}
			return resource;
		}
	}

	/**
	 * Called with the itemList lock held; resource is null when no row matches the path, so
	 * implementations receive the path separately.
	 */
	protected abstract void setDownloadResourceProgress(
			IResource resource, float progress, long size, String path);

	protected abstract void setUploadResourceProgress(
			IResource resource, float progress, long size, String path);

	/**
	 * The Intent-based upload method calls this overload, passing the is_collection extra.
	 */
	protected abstract void setUploadResourceProgress(
			IResource resource, float progress, long size, String path, boolean isCollection);
}
