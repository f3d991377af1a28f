/*
 * Decides which drawer menu entries are shown for the current screen and selection. Callers set
 * the flag fields, either one by one or through initMenu, which derives the item flags from the
 * selected rows. initMenuList then walks every DrawerMenuType and keeps only the entries that
 * checkDisp accepts. checkDisp has two modes: with itemMenu true it picks screen-level actions
 * such as select, new folder, gallery upload and server new or edit, and otherwise it picks
 * actions on the selected items. A flag change shows only after the next initMenuList call.
 */
package jp.co.velvenia.proself.client.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.adapter.base.AbstListAdapter;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.adapter.row.RowContent;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.data.RepositoryResource;
import jp.co.velvenia.proself.client.android.data.base.IResource;

public class DrawerMenuAdapter extends AbstListAdapter {
    /**
     * Each flag defaults to false and is read by checkDisp, in this class or in a subclass.
     */
    protected boolean specialDirectory;
    protected boolean connectableServer;
    protected boolean serverListPage;
    protected boolean itemMenu;
    protected boolean multiSelected;
    protected boolean writable;
    /**
     * Set only in the constructor, and only when the context is a ScrollActivity; with any other
     * context it stays false, which hides DOWNLOAD.
     */
    protected boolean localWritable;
    protected boolean readonlyEnable;
    protected boolean publicwebEnable;
    protected boolean systempublicwebEnable;
    protected boolean systemdeliveryEnable;
    protected boolean itemDirectory;
    protected boolean itemLocked;
    protected boolean itemReadonly;
    protected boolean itemWebpub;
    protected boolean itemDelivery;
    protected boolean itemShare;
    protected boolean itemShareOwner;
    protected boolean itemAbstractPath;

    public DrawerMenuAdapter(Context context) {
        super(context);
        // The constructor builds the list at once, while itemMenu is still false, so the first
        // build uses the item-action branch of checkDisp.
        if(context instanceof ScrollActivity) {
            this.localWritable = ((ScrollActivity)context).checkWritableLocal();
        }
        // リスト生成
        initMenuList();
    }

    public void setSpecialDirectory(boolean specialDirectory) {
        this.specialDirectory = specialDirectory;
    }

    public void setConnectableServer(boolean connectableServer) {
        this.connectableServer = connectableServer;
    }

    public void setServerListPage(boolean serverListPage) {
        this.serverListPage = serverListPage;
    }

    public void setItemMenu(boolean itemMenu) {
        this.itemMenu = itemMenu;
    }

    /**
     * The returned value selects which switch in checkDisp applies: the screen-level actions or
     * the actions on selected items.
     */
    public boolean isMenu() {
        return itemMenu;
    }

    public void setMultiSelected(boolean multiSelected) {
        this.multiSelected = multiSelected;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    public void setReadonlyEnable(boolean readonlyEnable) {
        this.readonlyEnable = readonlyEnable;
    }

    public void setPublicwebEnable(boolean publicwebEnable) {
        this.publicwebEnable = publicwebEnable;
    }

    public void setSystemPublicwebEnable(boolean systempublicwebEnable) {
        this.systempublicwebEnable = systempublicwebEnable;
    }

    public void setSystemDeliveryEnable(boolean systemdeliveryEnable) {
        this.systemdeliveryEnable = systemdeliveryEnable;
    }

    public void setItemDirectory(boolean itemDirectory) {
        this.itemDirectory = itemDirectory;
    }

    public void setItemLocked(boolean itemLocked) {
        this.itemLocked = itemLocked;
    }

    public void setItemReadonly(boolean itemReadonly) {
        this.itemReadonly = itemReadonly;
    }

    public void setItemWebpub(boolean itemWebpub) {
        this.itemWebpub = itemWebpub;
    }

    public void setItemDerivery(boolean itemDelivery) {
        this.itemDelivery = itemDelivery;
    }

    public void setItemShare(boolean itemShare) {
        this.itemShare = itemShare;
    }

    public void setItemShareOwner(boolean itemShareOwner) {
        this.itemShareOwner = itemShareOwner;
    }

    public void setItemAbstractPath(boolean itemAbstractPath) {
        this.itemAbstractPath = itemAbstractPath;
    }

    /**
     * Rebuilds the list from scratch in the order of getAllMenuArray, adding one DrawerMenuItem
     * for each type that checkDisp accepts.
     */
    public void initMenuList() {
        clearItemList();

        // サブメニューの表示正誤を設定
        for(DrawerMenuType menu : DrawerMenuType.getAllMenuArray()) {
            if(checkDisp(menu)) {
                DrawerMenuItem item = new DrawerMenuItem(menu);
                addItem(item);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    protected View getContentView(int position, View vRow, ViewGroup parent, IRowItem item) {
        // A new row is inflated only when none is passed in for reuse; otherwise the passed-in row
        // is updated in place.
        if(vRow == null) {
            vRow = inflater.inflate(R.layout.view_drawer_menu_item_content, parent, false);
        }
        DrawerMenuItem menuItem = (DrawerMenuItem)item;
        DrawerMenuType menu = menuItem.getType();

        // メニューアイコンを設定
        View menuIcon = vRow.findViewById(R.id.menu_icon);
        setViewBackground(menuIcon, menu.getIcon());
        // Tagging the row with its menu type lets the chosen entry be recovered from the view
        // alone.
        vRow.setTag(menu);
        // GONE rather than INVISIBLE, so a hidden entry takes no space in the drawer.
        vRow.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);

        return vRow;
    }

    /**
     * 1行の説明を表す構造体。
     * 
     */
    public class DrawerMenuItem extends RowContent {
        /**
         * Fixed at construction; getContentView reads it to choose the row's icon and tag.
         */
        private final DrawerMenuType type;
        public DrawerMenuItem(DrawerMenuType type) {
            super();
            this.type = type;
        }
        public DrawerMenuType getType() {
            return type;
        }
    }

    /**
     * Any type not named in the active switch stays false. For example, DOWNLOAD is never shown in
     * screen-level mode and SELECT is never shown for items. Take a single writable file that is
     * not shared, locked or read-only: DELETE, COPY, RENAME and MOVE are all shown.
     */
    protected boolean checkDisp(DrawerMenuType menu) {
        boolean enabled = false;
        if(isMenu()) { // 選択・新しいフォルダの作成・アップロード・サーバ
            switch(menu) {
            case SELECT: // 選択
                enabled = !serverListPage;
                break;
            case GALLERY_UPLOAD: // ギャラリーからアップロード
            case CREATE_NEW_FOLDER: // 新しいフォルダの作成
                // Requires a writable folder that is neither special, read-only nor locked, and it
                // does not apply on the server list page.
                enabled = !serverListPage && !specialDirectory
                        && !this.itemReadonly && !this.itemLocked
                        && this.writable;
                break;
            case SERVER_NEW: // 新規作成
                enabled = serverListPage;
                break;
            case SERVER_EDIT: // 編集
                enabled = serverListPage;
                break;
            }
        }
        else {
            switch(menu) {
            case DOWNLOAD: // ダウンロード
                enabled = localWritable && connectableServer;
                break;
            case DETAIL: // 情報
                // Details need exactly one selected item and a reachable server.
                enabled = !this.multiSelected && this.connectableServer;
                break;
            case DELETE: // 削除
                // Unlike COPY, RENAME and MOVE, delete also works with several items selected.
                enabled = this.writable
                           && !this.itemReadonly && !this.itemLocked
                           && !this.itemShare;
                break;
            case COPY: // コピー
                enabled = this.writable && !multiSelected && !this.itemShare;
                break;
            case RENAME: // 名前変更
                enabled = this.writable && !multiSelected
                		   && !this.itemReadonly && !this.itemLocked
                           && !this.itemShare;
                break;
            case MOVE: // 移動
                enabled = this.writable && !multiSelected
                		   && !this.itemReadonly && !this.itemLocked
                           && !this.itemShare;
                break;
            case READONLY: // 上書き禁止に設定
                // Only single, non-directory items on a writable target qualify, and only when
                // read-only is enabled and the item is not already read-only or locked.
                enabled = this.writable
                           && this.readonlyEnable && !multiSelected
                           && !itemDirectory && !itemReadonly && !itemLocked
                           && !itemAbstractPath;
                break;
            case LOCK: // ロック
                enabled = this.writable
                           && !multiSelected && !itemDirectory
                           && !itemReadonly && !itemLocked;
                break;
            case CANCEL_READONLY: // 上書き禁止を解除
                // Does not require writable, so read-only can be cleared even when other write
                // actions are hidden.
                enabled = this.readonlyEnable && !multiSelected
                           && !itemDirectory && itemReadonly;
                break;
            case UNLOCK: // ロック解除
                enabled = this.writable && !multiSelected
                           && !itemDirectory && itemLocked;
                break;
            case WEBPUB: // WEBで公開
                // The share clause reduces to (not shared, or owned). For example, a shared item
                // the user does not own gives false. A file that is already published or delivered
                // is also excluded.
                enabled = this.publicwebEnable && !multiSelected
                           && !itemReadonly && !itemLocked
                           && !itemWebpub && !itemDelivery
                           && this.systempublicwebEnable
                           && (!this.itemShare || (this.itemShare && this.itemShareOwner))
                           && !itemAbstractPath;
                break;
            case DELIVERY: // 配送
                // Mirrors WEBPUB, except that delivery applies only to directories and is gated by
                // the system delivery switch.
                enabled = this.publicwebEnable && !multiSelected
                           && itemDirectory
                           && !itemWebpub && !itemDelivery
                           && this.systemdeliveryEnable
                           && (!this.itemShare || (this.itemShare && this.itemShareOwner))
                           && !itemAbstractPath;
                break;
            case CANCEL_WEBPUB: // WEB非公開
                enabled = this.publicwebEnable && !multiSelected
                           && itemWebpub;
                break;
            case CANCEL_DELIVERY: // 配送解除
                enabled = this.publicwebEnable && !multiSelected
                           && itemDirectory
                           && itemDelivery;
                break;
            case EXPORT: // 外部アプリにエクスポート
                // Export needs a single file, not a folder, on a reachable server.
                enabled = !this.multiSelected && !itemDirectory
                        && this.connectableServer;
                break;
            }
        }
        return enabled;
    }

    /**
     * Sets itemMenu to false first, so item-action mode is the default. A null list clears every
     * item flag. With several rows, itemShareOwner and itemAbstractPath keep their earlier values;
     * this has no effect, because every case that reads them also requires a single selection.
     */
    public void initMenu(ArrayList<IRowItem> targetList) {
        setItemMenu(false); // メニュー
        // ファイル情報
        if(targetList != null) {
            if(targetList.size() > 1) { // 複数選択
                setMultiSelected(true);
                setItemDirectory(false);
                setItemLocked(false);
                setItemReadonly(false);
                setItemWebpub(false);
                setItemDerivery(false);
                setItemShare(false);
            }
            else { // 単一選択
                setMultiSelected(false);
                // A non-null list must hold at least one row; get(0) on an empty list throws
                // IndexOutOfBoundsException.
                IRowItem item = targetList.get(0);
                // A MENU row switches checkDisp to screen-level mode; the item flags are left
                // untouched here.
                if(item.getRowType() == IRowItem.RowType.MENU) {
                    setItemMenu(true); // メニュー
                }
                else if(item instanceof RepositoryResource) {
                    RepositoryResource res = (RepositoryResource)item;
                    setItemDirectory(res.isDirectory());
                    setItemLocked(res.isLocked());
                    setItemReadonly(res.isReadonly());
                    setItemWebpub(res.isWebpub());
                    setItemDerivery(res.isDelivery());
                    setItemShare(res.isShareFolder());
                    setItemShareOwner(res.isOwner());
                    setItemAbstractPath(res.isAbstractPath());
                }
                else if(item instanceof IResource) {
                    IResource res = (IResource)item;
                    setItemDirectory(res.isDirectory());
                    setItemLocked(res.isLocked());
                    setItemReadonly(res.isReadonly());
                    setItemWebpub(res.isWebpub());
                    setItemDerivery(res.isDelivery());
                    setItemShare(false);
                    setItemShareOwner(false);
                    setItemAbstractPath(false);
                }
                else {
                    setItemDirectory(false);
                    setItemLocked(false);
                    setItemReadonly(false);
                    setItemWebpub(false);
                    setItemDerivery(false);
                    setItemShare(false);
                    setItemShareOwner(false);
                    setItemAbstractPath(false);
                }
            }
        }
        else {
            setMultiSelected(false);
            setItemDirectory(false);
            setItemLocked(false);
            setItemReadonly(false);
            setItemWebpub(false);
            setItemDerivery(false);
            setItemShare(false);
            setItemShareOwner(false);
            setItemAbstractPath(false);
        }

        // Rebuilds the list so that the flags just set take effect.
        initMenuList();
    }
}
