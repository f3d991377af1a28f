/*
 * Holder of a folder's name and path, with optional type and version-control values. The
 * two-argument constructor leaves those two null, and only type and path have getters.
 */
package jp.co.velvenia.proself.synctool.webdav.util;

/**
 * A folder's name and absolute path, with its folder type and version control values when they
 * were read from the server (null otherwise).
 */
public class FolderNameSet {

	private String name;
	private String path;
	private String type;
	private String versionControl;

	public FolderNameSet(String name, String path) {
		this(name, path, null, null);
	}

	public FolderNameSet(String name, String path, String type, String versionControl) {
		this.name = name;
		this.path = path;
		this.type = type;
		this.versionControl = versionControl;
	}

	/**
	 * @return フォルダ種別（foldertype）
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return フォルダのパス
	 */
	public String getPath() {
		return path;
	}
}
