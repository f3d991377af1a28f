/*
 * Enumerates drawer menu actions, each with an integer id, a title string resource and an icon
 * drawable resource, the latter two chosen by a switch on the constant. Ids from DOWNLOAD to
 * EXPORT are single bits, 1 << 0 up to 1 << 19 with 1 << 15 unused, so a set of them fits in one
 * int mask tested with &. The server, gallery and UNKNOWN ids are plain integers outside that bit
 * series; SERVER_EDIT's id is odd, so masking it against DOWNLOAD's bit gives a nonzero result,
 * and those ids are compared for equality.
 */
package jp.co.velvenia.proself.client.android.data;

import jp.co.velvenia.proself.client.android.R;

public enum DrawerMenuType {
	DOWNLOAD(1),
	DETAIL(1 << 1),
	COPY(1 << 2),
	MOVE(1 << 3),
	RENAME(1 << 4),
	WEBPUB(1 << 5),
	CANCEL_WEBPUB(1 << 6),
	DELIVERY(1 << 7),
	CANCEL_DELIVERY(1 << 8),
	DELETE(1 << 9),
	LOCK(1 << 10),
	UNLOCK(1 << 11),
	READONLY(1 << 12),
	CANCEL_READONLY(1 << 13),
	UPLOAD(1 << 14),
	CREATE_NEW_FOLDER(1 << 16),
	SETTINGS(1 << 17),
	SELECT(1 << 18), // 全選択
	EXPORT(1 << 19),

	// Server
	SERVER_NEW(1441792),
	SERVER_EDIT(1441793),

	// ギャラリー用
	GALLERY_UPLOAD(1441794),

	UNKNOWN(16777215),
	;


	/**
	 * Enum constructors are implicitly private; the id is set once here per constant.
	 */
	private DrawerMenuType(int menuTypeId) {
		this.menuTypeId = menuTypeId;
	}

	/**
	 * Fixed per constant at declaration; there is no setter, so it never changes.
	 */
	private int menuTypeId;

	public int getId() {
		return menuTypeId;
	}

	/**
	 * Builds a new array on each call, listing each of the 23 constants once in an order unlike
	 * the declaration order, e.g. UPLOAD second and GALLERY_UPLOAD last.
	 */
	public static DrawerMenuType[] getAllMenuArray() {
		return new DrawerMenuType[] {
			DOWNLOAD,
			UPLOAD,
			DETAIL,
			COPY,
			MOVE,
			RENAME,
			WEBPUB,
			CANCEL_WEBPUB,
			DELIVERY,
			CANCEL_DELIVERY,
			DELETE,
			LOCK,
			UNLOCK,
			READONLY,
			CANCEL_READONLY,
			SERVER_NEW,
			SERVER_EDIT,
			CREATE_NEW_FOLDER,
			SETTINGS,
			SELECT,
			UNKNOWN,
			EXPORT,
			GALLERY_UPLOAD,
		};
	}

	/**
	 * UPLOAD, SERVER_NEW, SERVER_EDIT and UNKNOWN have no case here and get R.string.no_string,
	 * while GALLERY_UPLOAD takes R.string.upload.
	 */
	public int getTitle() {
		int nameResId;
		switch (this) {
		case DOWNLOAD:
			nameResId = R.string.download;
			break;
		case DETAIL:
			nameResId = R.string.detail;
			break;
		case COPY:
			nameResId = R.string.copy;
			break;
		case MOVE:
			nameResId = R.string.move;
			break;
		case RENAME:
			nameResId = R.string.rename;
			break;
		case WEBPUB:
			nameResId = R.string.web_publication;
			break;
		case CANCEL_WEBPUB:
			nameResId = R.string.cancel_webpub;
			break;
		case DELIVERY:
			nameResId = R.string.delivery_folder;
			break;
		case CANCEL_DELIVERY:
			nameResId = R.string.cancel_delivery;
			break;
		case DELETE:
			nameResId = R.string.delete;
			break;
		case LOCK:
			nameResId = R.string.lock;
			break;
		case UNLOCK:
			nameResId = R.string.unlock;
			break;
		case READONLY:
			nameResId = R.string.set_readonly;
			break;
		case CANCEL_READONLY:
			nameResId = R.string.cancel_readonly;
			break;
		case CREATE_NEW_FOLDER:
			nameResId = R.string.create_new_folder;
			break;
		case SETTINGS:
			nameResId = R.string.action_settings;
			break;
		case SELECT:
			nameResId = R.string.select;
			break;
		case EXPORT:
			nameResId = R.string.export;
			break;
		case GALLERY_UPLOAD:
			nameResId = R.string.upload;
			break;
		default:
			nameResId = R.string.no_string;
			break;
		}
		return nameResId;
	}

	/**
	 * Every constant except UNKNOWN has its own case, so only UNKNOWN falls through to
	 * R.drawable.ic_launcher.
	 */
	public int getIcon() {
		int iconResId;
		switch (this) {
		case DOWNLOAD:
			iconResId = R.drawable.menu_download;
			break;
		case DETAIL:
			iconResId = R.drawable.menu_detail;
			break;
		case COPY:
			iconResId = R.drawable.menu_copy;
			break;
		case MOVE:
			iconResId = R.drawable.menu_move;
			break;
		case RENAME:
			iconResId = R.drawable.menu_rename;
			break;
		case WEBPUB:
			iconResId = R.drawable.menu_webpublic;
			break;
		case CANCEL_WEBPUB:
			iconResId = R.drawable.menu_webpubliccancel;
			break;
		case DELIVERY:
			iconResId = R.drawable.menu_deliveryfolder;
			break;
		case CANCEL_DELIVERY:
			iconResId = R.drawable.menu_deliveryfoldercancel;
			break;
		case DELETE:
			iconResId = R.drawable.menu_delete;
			break;
		case LOCK:
			iconResId = R.drawable.menu_lock;
			break;
		case UNLOCK:
			iconResId = R.drawable.menu_unlock;
			break;
		case READONLY:
			iconResId = R.drawable.menu_readonly;
			break;
		case CANCEL_READONLY:
			iconResId = R.drawable.menu_readonlycancel;
			break;
		case CREATE_NEW_FOLDER:
			iconResId = R.drawable.menu_newfolder;
			break;
		case SETTINGS:
			iconResId = R.drawable.menu_setting;
			break;
		case SELECT:
			iconResId = R.drawable.menu_select;
			break;
		case EXPORT:
			iconResId = R.drawable.menu_export;
			break;
		case GALLERY_UPLOAD:
			iconResId = R.drawable.menu_upload2;
			break;
		case UPLOAD:
			iconResId = R.drawable.menu_upload;
			break;
		case SERVER_NEW:
			iconResId = R.drawable.menu_servernew;
			break;
		case SERVER_EDIT:
			iconResId = R.drawable.menu_serveredit;
			break;
		default:
			iconResId = R.drawable.ic_launcher;
			break;
		}
		return iconResId;
	}
}
