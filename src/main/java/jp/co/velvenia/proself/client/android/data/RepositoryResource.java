/*
 * Holds one repository entry (a file or a folder) read from a WebDAV server. It is filled either
 * from positional values or from an Enumeration of org.apache.webdav.lib Property objects, whose
 * local names setProperty maps onto fields. The long constructor takes flags as ints, and any
 * nonzero value becomes true. writeToParcel and the Parcel constructor pass the same fields in one
 * fixed order through that long constructor, so the two must change together. getIconId and
 * getUpperIconId pick drawable resources from the upload progress, the folder type and the
 * publishing flags.
 */
package jp.co.velvenia.proself.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Enumeration;

import jp.co.velvenia.proself.client.android.data.base.AbstResource;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.StringUtils;
import jp.co.velvenia.proself.client.android.util.consts.PropResourceConstants;

import org.apache.webdav.lib.Property;

public class RepositoryResource extends AbstResource implements PropResourceConstants {
	// プロパティ
	private String resourceType;			// フォルダ種別
	private String folderType;				// フォルダ種別(新規)
	
	private boolean webpub;					// ウェブ公開
	private boolean delivery;				// 公開機能
	private String publicAddress;			// 公開アドレス(URL)
	private boolean report;					// 更新通知
	private boolean publicapprovalWait;		// 上位階層プライベート/接続ユーザ承認待ち
	
	/**
	 * Values of the "readonly" property: "1" sets the read-only flag and "2" sets the locked flag,
	 * while any other value leaves both unchanged.
	 */
	private static final String READONLY_VALUE_READONLY = "1";
	private static final String READONLY_VALUE_LOCK = "2";
	/**
	 * Only this value of the "report" property turns update notification on.
	 */
	private static final String REPORT_VALUE_REPORT = "1";

	private String shareOwnerFullName;  // 共有ユーザフルネーム
	private String shareOwner;          // 共有プロパティが設定されているパス
	private boolean isOwner;            // オーナーフラグ
    private boolean isAbstractPath = false;        // 抽象パスかどうか.
	
	/** 共有元フォルダパスを表示するフラグ */
	private boolean shareParentName = false;
	@SuppressWarnings("unused")
    public boolean isShareParentName() {
		return shareParentName;
	}

	/** 共有元フォルダパスを表示するフラグ */
	public void setShareParentName(boolean shareParentName) {
		this.shareParentName = shareParentName;
	}

	/**
	 * Arguments come in the order the Parcel constructor reads them. Each int flag is true when
	 * nonzero, so 2 or -1 also count as true, while position is stored as given.
	 */
	public RepositoryResource(
			String path, String name, long size, long modTime,
			String kind, String resourceType, String folderType, int webpub, int delivery,
			String publicAddress, int report, int publicapprovalWait,
			int locked, int readonly, int position, int checked, int selected, int visible) {
		this.setPath(path);
		this.setName(name);
		this.setSize(size);
		this.setModTime(modTime);
		this.setKind(kind);
		
		this.setResourceType(resourceType);
		this.setFolderType(folderType);
		this.setWebpub(webpub != 0);
		this.setDelivery(delivery != 0);
		this.setPublicAddress(publicAddress);
		this.setReport(report != 0);
		this.setPublicapprovalWait(publicapprovalWait != 0);
		this.setLocked(locked != 0);
		this.setReadonly(readonly != 0);
		
		this.setPosition(position);
		this.setChecked(checked != 0);
		this.setSelected(selected != 0);
		this.setVisible(visible != 0);
	}

	/**
	 * コンストラクタ.
	 */
	public RepositoryResource() {
		// Defaults are empty strings, zero size and time, and every flag false except visible,
		// with position -1.
		this("", "", 0, 0, "", "", "",
				0, 0, "", 0, 0, 0, 0, -1, 0, 0, 1);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param path リソースパス
	 * @param props プロパティ
	 */
	public RepositoryResource(String path, Enumeration props) {
		// The path is set first and the properties next, so resourceType is known before
		// isDirectory decides whether to replace kind with the path's extension. For a file, this
		// replaces any getcontenttype value.
		this.setPath(path);
		this.setProperties(props);
		if (!isDirectory()) {
			this.setKind(PathUtils.getFileExt(path));
		}
	}
	
	protected void setProperties(Enumeration props) {
		Property prop;

		// Each element is cast to Property, so an element of another type throws
		// ClassCastException. setProperty is overridable, so a subclass override also sees every
		// name.
		while(props.hasMoreElements()) {
			prop = (Property)props.nextElement();
			this.setProperty(prop.getLocalName(), prop.getPropertyAsString());
		}

		// This check runs after the loop, so the result does not depend on whether publicaddress
		// or publicmode came first. A non-empty address without "upload" mode counts as web
		// publishing: an address with no publicmode gives webpub true and delivery false.
		if (this.getPublicAddress() != null && !"".equals(this.getPublicAddress()) && !this.isDelivery()) {
			this.setWebpub(true);
		}
	}
	
	/**
	 * Returns true when the name is recognised and false otherwise, which lets an overriding
	 * subclass try its own names only after this one declines. Flag properties only ever switch
	 * flags on, and an unmatched value leaves the current flag as it was.
	 */
	protected boolean setProperty(String name, String value) {
		boolean ret = true;

		if ("displayname".equals(name)) {
			this.setName(value);
		} else if ("getlastmodified".equals(name)) {
			this.setModTime(StringUtils.dateToLong(value));
		} else if ("getcontentlength".equals(name)) {
			// Long.parseLong throws NumberFormatException for an empty or non-numeric length.
			this.setSize(Long.parseLong(value));
		} else if ("resourcetype".equals(name)) {
			this.setResourceType(value);
		} else if ("getcontenttype".equals(name)) {
			this.setKind(value);
		} else if ("foldertype".equals(name)) {
			this.setFolderType(value);
		} else if ("readonly".equals(name)) {
			if (READONLY_VALUE_READONLY.equals(value)) {
				this.setReadonly(true);
			} else if (READONLY_VALUE_LOCK.equals(value)) {
				this.setLocked(true);
			}
		} else if ("publicaddress".equals(name)) {
			this.setPublicAddress(value);
		} else if ("publicmode".equals(name)) {
			if ("upload".equals(value)) {
				this.setDelivery(true);
			}
		} else if ("report".equals(name)) {
			if (REPORT_VALUE_REPORT.equals(value)) {
				this.setReport(true);
			}
		} else if ("publicapproval_status".equals(name)) {
			if ("1".equals(value)) {
				this.setPublicapprovalWait(true);
			}
		} else if ("shareownerfullname".equals(name)) {
			this.setShareOwnerFullName(value);
        } else if ("shareowner".equals(name)) {
            this.setShareOwner(value);
        } else if ("abstractpath".equals(name)) {
            // 値が"1"だったら抽象パス
            this.setIsAbstractPath("1".equals(value));
		} else {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * フォルダ種別を取得します.
	 * 
	 * @return フォルダ種別
	 */
	public String getResourceType() {
		return resourceType;
	}
	
	/**
	 * フォルダ種別を指定します.
	 * 
	 * @param resourceType フォルダ種別
	 */
	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}
	
	/**
	 * フォルダ種別（新規）を取得します.
	 * 
	 * @return フォルダ種別（新規）
	 */
	public String getFolderType() {
		return folderType;
	}

	/**
	 * フォルダ種別を指定します.
	 * 
	 * @param folderType フォルダ種別（新規）
	 */
	public void setFolderType(String folderType) {
		this.folderType = folderType;
	}
	
	/**
	 * 共有フォルダかどうか.
	 * 
	 * @return 共有フォルダの場合は true
	 */
	public boolean isShareFolder() {
		// Putting the constant first in equals makes a null folderType simply false.
		return "share".equals(this.folderType);
	}

    /**
     * 抽象パスをセットします.
     *
     * @param isAbstractPath 抽象パスかどうか.
     */
    public void setIsAbstractPath(boolean isAbstractPath) {
        this.isAbstractPath = isAbstractPath;
    }

    /**
     * 抽象パスかどうかを取得します.
     *
     * @return 抽象パスかどうか.
     */
    public boolean isAbstractPath() {
        return this.isAbstractPath;
    }
    
	/**
	 * フォルダかどうかを判別します.
	 * 
	 * @return フォルダの場合は true
	 */
	@Override
	public boolean isDirectory() {
		// resourceTypeがCOLLECTIONかどうかで判別.
		return "COLLECTION".equals(resourceType);
	}
	
	/**
	 * 特殊フォルダかどうかを判別します. 
	 * 
	 * @return 特殊フォルダの場合は true
	 */
	@Override
	public boolean isSpecialDirectory() {
		// True for a folder whose folderType is set, non-empty and not "share". A COLLECTION with
		// "group" is special; one with "share" or "" is not.
		if (this.isDirectory() && this.folderType != null && !"".equals(this.folderType)
				&& !"share".equals(this.folderType)) {
			return true;
		}
		
		return false;
	}
	
    /**
     * ウェブ公開かどうかを返します.
     * 
     * @return ウェブ公開可の場合は true
     */
	@Override
	public boolean isWebpub() {
		return webpub;
	}

	/**
	 * ウェブ公開かどうか指定します.
	 * 
	 * @param webpub ウェブ公開可の場合は true
	 */
	public void setWebpub(boolean webpub) {
		this.webpub = webpub;
	}

	/**
	 * 公開機能の設定を取得します.
	 * 
	 * @return 公開機能可の場合は true
	 */
	@Override
	public boolean isDelivery() {
		return delivery;
	}

	/**
	 * 公開機能の設定を指定します.
	 * 
	 * @param delivery 公開機能可の場合は true
	 */
	public void setDelivery(boolean delivery) {
		this.delivery = delivery;
	}

	/**
	 * 公開アドレスを取得します.
	 * 
	 * @return 公開アドレス
	 */
	public String getPublicAddress() {
		return publicAddress;
	}

	/**
	 * 公開アドレスを指定します.
	 * 
	 * @param publicAddress 公開アドレス
	 */
	public void setPublicAddress(String publicAddress) {
		this.publicAddress = publicAddress;
	}

	/**
	 * 更新通知を取得します.
	 * 
	 * @return 更新通知可の場合は true
	 */
	public boolean isReport() {
		return report;
	}

	/**
	 * 更新通知を指定します.
	 * 
	 * @param report 更新通知可の場合は true
	 */
	public void setReport(boolean report) {
		this.report = report;
	}

	/**
	 * 上位階層プライベートを取得します.
	 * 
	 * @return 上位階層プライベートの場合は true
	 */
	public boolean isPublicapprovalWait() {
		return publicapprovalWait;
	}

	/**
	 * 上位階層プライベートを指定します.
	 * 
	 * @param publicapprovalWait 上位階層プライベートの場合は true
	 */
	public void setPublicapprovalWait(boolean publicapprovalWait) {
		this.publicapprovalWait = publicapprovalWait;
	}
	
	/**
	 * 共有先のフルネームをセットする.
	 * @param shareOwnerFullName 共有先のフルネーム.
	 */
	public void setShareOwnerFullName(String shareOwnerFullName) {
		this.shareOwnerFullName = shareOwnerFullName;
	}
	
	/**
	 * 共有先のフルネームを取得する.
	 * @return 共有先のフルネーム.
	 */
	public String getShareOwnerFullName() {
	    return this.shareOwnerFullName;
	}

    /* -- javadoc information --
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match the Parcel constructor exactly. shareOwner,
		// shareOwnerFullName, isOwner, isAbstractPath and shareParentName are not written, so a
		// copy rebuilt from the parcel holds their defaults.
		out.writeString(this.getPath());
		out.writeString(this.getName());
		out.writeLong(this.getSize());
		out.writeLong(this.getModTime());
		out.writeString(this.getKind());
		
		out.writeString(this.resourceType);
		out.writeString(this.folderType);
		out.writeInt(this.isWebpub() ? 1 : 0);
		out.writeInt(this.isDelivery() ? 1: 0);
		out.writeString(this.publicAddress);
		out.writeInt(this.report ? 1: 0);
		out.writeInt(this.publicapprovalWait ? 1: 0);
		
		out.writeInt(this.isLocked() ? 1: 0);
		out.writeInt(this.isReadonly() ? 1: 0);
		
		out.writeInt(this.getPosition());
		out.writeInt(this.isChecked() ? 1: 0);
		out.writeInt(this.isSelected() ? 1: 0);
		out.writeInt(this.isVisible() ? 1: 0);
	}
	
    /**
     * Android looks up this public static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<RepositoryResource> CREATOR = new Parcelable.Creator<RepositoryResource>() {
    	@Override
        public RepositoryResource createFromParcel(Parcel in) {
            return new RepositoryResource(in); 
        }

    	@Override
        public RepositoryResource[] newArray(int size) {
            return new RepositoryResource[size];
        }
    };

	protected RepositoryResource(Parcel in) {
		// Java evaluates arguments left to right, so the reads happen in the order writeToParcel
		// wrote them.
		this(in.readString(), 	// path
			in.readString(),	// name
			in.readLong(),		// size
			in.readLong(),		// modTime
			in.readString(),	// kind
			
			in.readString(),	// resourceType
			in.readString(),	// folderType
			in.readInt(),		// webpub
			in.readInt(),		// delivery
			in.readString(),	// publicAddress
			in.readInt(),		// report
			in.readInt(),		// publicapprovalWait

			in.readInt(),		// locked
			in.readInt(),		// readonly

			in.readInt(),		// position
			in.readInt(),		// checked
			in.readInt(),		// selected
			in.readInt()		// visible
		);
	}
	
	/**
	 * Upload progress is checked first. Any value from 0 to 99 returns 0 (no drawable id), exactly
	 * 100 defers to the superclass, and anything else, such as a negative value, falls through to
	 * the folder-type choice; a progress of 42 gives 0.
	 */
	@Override
	public int getIconId() {
		// アップロード中
		if (this.getUploadProgress() >= 0 && this.getUploadProgress() < 100) {
			return 0;
		}
		
		// アップロード完了
		if (this.getUploadProgress() == 100) {
			return super.getIconId();
		}
		
		if (this.isDirectory()) {
			// Folder types "root" and "primary" share one icon, and an unlisted or null folder
			// type gets the plain folder icon.
			if ("root".equals(this.getFolderType())
					|| "primary".equals(this.getFolderType())) {
				// 基本フォルダ
				return jp.co.velvenia.proself.client.android.R.drawable.primary_folder;
			} else if ("group".equals(this.getFolderType())) {
				return jp.co.velvenia.proself.client.android.R.drawable.group_folder;
			} else if ("user".equals(this.getFolderType())) {
				return jp.co.velvenia.proself.client.android.R.drawable.user_folder;
			} else if ("share".equals(this.getFolderType())) {
				// 共有フォルダ
				return jp.co.velvenia.proself.client.android.R.drawable.folder_share;
			} else {
				// 通常フォルダ
				return jp.co.velvenia.proself.client.android.R.drawable.folder;
			}
		}
		
		// Files with no upload in progress take the superclass icon.
		return super.getIconId();
	}

	/**
	 * 左上アイコンのリソースIDを取得します.
	 * 
	 * @return 左上アイコンのリソースID
	 */
	public int getUpperIconId() {
		// For folders, web publishing outranks delivery, and the report flag picks the notifying
		// variant. For files only web publishing counts, and publicapprovalWait picks the approval
		// variant. A folder with neither flag, or a file that is not web-published, falls back to
		// upper_file.
		if (this.isDirectory()) {
			if (this.isWebpub()) {
				if (this.isReport()) {
					return jp.co.velvenia.proself.client.android.R.drawable.upper_folder_report_webpub;
				} else {
					return jp.co.velvenia.proself.client.android.R.drawable.upper_webpub;
				}
			} else if (this.isDelivery()) {
				if (this.isReport()) {
					return jp.co.velvenia.proself.client.android.R.drawable.upper_folder_report_delivery;
				} else {
					return jp.co.velvenia.proself.client.android.R.drawable.upper_delivery;
				}
			}
		} else {
			if (this.isWebpub()) {
				if (this.isPublicapprovalWait()) {
					return jp.co.velvenia.proself.client.android.R.drawable.upper_webpub_approval;
				} else {
					return jp.co.velvenia.proself.client.android.R.drawable.upper_webpub;
				}
			}
		}
		
		return jp.co.velvenia.proself.client.android.R.drawable.upper_file;
	}
	
	/** 所有者(共有先)
	 * 設定されていない(共有プロパティが設定されているパスの場合は、このパスをセットする.
	 * */
	public String getShareOwner() {
		return this.shareOwner;
	}

	/** 所有者(共有先).
	 * 設定されていない(共有プロパティが設定されているパスの場合は、このパスをセットする.
	 * */
	public void setShareOwner(String shareOwner) {
		this.shareOwner = shareOwner;
	}

	/** 所有者フラグを取得します.
	 * @return 所有者フラグ.
	 */
	@SuppressWarnings("unused")
    public Boolean isOwner() {
		return this.isOwner;
	}

	/** 所有者フラグをセットします.
	 * @param owner 所有者フラグ.
	 */
	public void setIsOwner(Boolean owner) {
		// The Boolean argument is unboxed into the primitive field, so passing null throws
		// NullPointerException.
		this.isOwner = owner;
	}
}
