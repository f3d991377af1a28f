/*
 * Immutable pair of a bare id and its primary group, filled once by the constructor and only read
 * afterwards.
 */
package jp.co.velvenia.proself.synctool.webdav.util;

/**
 * A user or group id split into the bare id and its primary group; the primary is "" when the id
 * carries none.
 */
public class PrimaryIDSet {

	private String id;
	private String primary;

	public PrimaryIDSet(String id, String primary) {
		this.id = id;
		this.primary = primary;
	}

	public String getId() {
		return id;
	}

	public String getPrimary() {
		return primary;
	}
}
