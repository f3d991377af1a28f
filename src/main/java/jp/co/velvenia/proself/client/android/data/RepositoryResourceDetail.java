/*
 * Extends the repository entry with detail values: creation and upload times, creating and
 * modifying users, lock and read-only owners, expiry, MD5 and file comment. The Enumeration
 * constructor reuses the superclass parsing loop, and the setProperty override handles only the
 * names the superclass declines. writeToParcel writes the superclass fields in superclass order
 * and then the detail fields. The Parcel constructor reads them back in that same order through
 * the long constructor, so CREATOR here yields a RepositoryResourceDetail rather than the base
 * type.
 */
package jp.co.velvenia.proself.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Enumeration;

import jp.co.velvenia.proself.client.android.util.RegExpUtils;
import jp.co.velvenia.proself.client.android.util.StringUtils;

public class RepositoryResourceDetail extends RepositoryResource {

	// プロパティ
	private long createTime;		// 作成日
	private long uploadTime;		// アップロード日
	private String createUser;		// 作成者
	private String modUser;			// 更新者
	private String lockOwner;		// LockOwner
	private String readonlyOwner;	// ReadOnlyOwner
	private long expire;			// 有効期限
	private String md5;				// MD5
	private String comment;			// ファイルコメント

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(long uploadTime) {
		this.uploadTime = uploadTime;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public String getModUser() {
		return modUser;
	}

	public void setModUser(String modUser) {
		this.modUser = modUser;
	}

	public String getLockOwner() {
		return lockOwner;
	}

	public void setLockOwner(String lockOwner) {
		this.lockOwner = lockOwner;
	}

	public String getReadonlyOwner() {
		return readonlyOwner;
	}

	public void setReadonlyOwner(String readonlyOwner) {
		this.readonlyOwner = readonlyOwner;
	}

	public long getExpire() {
		return expire;
	}

	public void setExpire(long expire) {
		this.expire = expire;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * The first eighteen arguments go unchanged to the superclass constructor, and the remaining
	 * nine fill the detail fields.
	 */
	public RepositoryResourceDetail(
			String path, String name, long size, long modTime, String kind,
			String resourceType, String folderType, int webpub, int delivery,
			String publicAddress, int report, int publicapprovalWait,
			int locked, int readonly, int position, int checked, int selected, int visible,
			long createTime, long uploadTime,
			String createUser, String modUser, String lockOwner, String readonlyOwner,
			long expire, String md5, String comment) {
		super(path, name, size, modTime, kind, resourceType, folderType, webpub, delivery,
				publicAddress, report, publicapprovalWait,
				locked, readonly, position, checked, selected, visible);
		this.setCreateTime(createTime);
		this.setUploadTime(uploadTime);
		this.setCreateUser(createUser);
		this.setModUser(modUser);
		this.setLockOwner(lockOwner);
		this.setReadonlyOwner(readonlyOwner);
		this.setExpire(expire);
		this.setMd5(md5);
		this.setComment(comment);
	}
	
	/**
	 * コンストラクタ.
	 */
	public RepositoryResourceDetail() {
		// Uses the same defaults as the superclass, plus zero times and expiry and empty detail
		// strings.
		this("", "", 0, 0, "", "", "",
				0, 0, "", 0, 0, 0, 0, -1, 0, 0, 1,
				0, 0, "", "", "", "", 0, "", "");
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param path リソースパス
	 * @param basePublicAddress 公開アドレスの前に付ける文字列
	 * @param props プロパティ
	 */
	public RepositoryResourceDetail(String path, String basePublicAddress, Enumeration props) {
		// The superclass constructor calls the overridden setProperty, so the detail fields are
		// filled before this body runs. This works only because those fields have no initializers
		// that would reset them once super returns.
		super(path, props);
		// Only a non-empty address gets basePublicAddress prepended; an empty or null one is left
		// as it is. The superclass already made its webpub decision on the unprefixed value, which
		// is non-empty either way.
		if (this.getPublicAddress() != null && !"".equals(this.getPublicAddress())) {
			this.setPublicAddress(basePublicAddress + this.getPublicAddress());
		}
	}

	/* -- javadoc information --
	 * @see jp.co.velvenia.proself.client.android.data.RepositoryResource#setProperty(java.lang.String, java.lang.String)
	 */
	@Override
	protected boolean setProperty(String name, String value) {
		boolean ret = true;

		// Superclass names are tried first, so a name both classes could match is handled there.
		// The result is false only when neither class knows the name.
		if (super.setProperty(name, value) != true) {
			if ("creationdate".equals(name)) {
				this.setCreateTime(StringUtils.dateToLong(value));
			} else if ("uploadtime".equals(name)) {
				// An empty uploadtime leaves the previous value (0 by default), and other
				// non-numeric text throws NumberFormatException. Unlike creationdate and expire,
				// this value is parsed as a plain number rather than through dateToLong.
				if (!"".equals(value)) {
					this.setUploadTime(Long.parseLong(value));
				}
			} else if ("creationuser".equals(name)) {
				this.setCreateUser(RegExpUtils.getUser(value));
			} else if ("modificationuser".equals(name)) {
				this.setModUser(RegExpUtils.getUser(value));
			} else if ("lockowner".equals(name)) {
				this.setLockOwner(RegExpUtils.getUser(value));
			} else if ("readonlyowner".equals(name)) {
				this.setReadonlyOwner(RegExpUtils.getUser(value));
			} else if ("expire".equals(name)) {
				this.setExpire(StringUtils.dateToLong(value));
			} else if ("MD5".equals(name)) {
				this.setMd5(value);
			} else if ("filecomment".equals(name)) {
				this.setComment(value);
			} else {
				ret = false;
			}
		}

		return ret;
	}

	/* -- javadoc information --
	 * @see jp.co.velvenia.proself.client.android.data.RepositoryResource#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The superclass writes are repeated here rather than called. The first eighteen writes
		// must therefore stay in step with the superclass's order, and the detail writes with the
		// Parcel constructor below.
		out.writeString(this.getPath());
		out.writeString(this.getName());
		out.writeLong(this.getSize());
		out.writeLong(this.getModTime());
		out.writeString(this.getKind());

		out.writeString(this.getResourceType());
		out.writeString(this.getFolderType());
		out.writeInt(this.isWebpub() ? 1 : 0);
		out.writeInt(this.isDelivery() ? 1: 0);
		out.writeString(this.getPublicAddress());
		out.writeInt(this.isReport() ? 1: 0);
		out.writeInt(this.isPublicapprovalWait() ? 1: 0);
		
		out.writeInt(this.isLocked() ? 1: 0);
		out.writeInt(this.isReadonly() ? 1: 0);
		
		out.writeInt(this.getPosition());
		out.writeInt(this.isChecked() ? 1: 0);
		out.writeInt(this.isSelected() ? 1: 0);
		out.writeInt(this.isVisible() ? 1: 0);

		out.writeLong(this.getCreateTime());
		out.writeLong(this.getUploadTime());
		out.writeString(this.getCreateUser());
		out.writeString(this.getModUser());
		out.writeString(this.getLockOwner());
		out.writeString(this.getReadonlyOwner());
		out.writeLong(this.getExpire());
		out.writeString(this.getMd5());
		out.writeString(this.getComment());
	}

    public static final Parcelable.Creator<RepositoryResourceDetail> CREATOR = new Parcelable.Creator<RepositoryResourceDetail>() {
    	@Override
        public RepositoryResourceDetail createFromParcel(Parcel in) {
            return new RepositoryResourceDetail(in); 
        }

    	@Override
        public RepositoryResourceDetail[] newArray(int size) {
            return new RepositoryResourceDetail[size];
        }
    };

	/**
	 * Reads the superclass fields and then the detail fields, in the order writeToParcel wrote
	 * them.
	 */
	protected RepositoryResourceDetail(Parcel in) {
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
			in.readInt(),		// visible

			in.readLong(),		// createTime
			in.readLong(),		// uploadTime
			in.readString(),	// createUser
			in.readString(),	// modUser
			in.readString(),	// lockOwner
			in.readString(),	// readonlyOwner
			in.readLong(),		// expire
			in.readString(),	// md5
			in.readString()		// comment
		);
	}
}
