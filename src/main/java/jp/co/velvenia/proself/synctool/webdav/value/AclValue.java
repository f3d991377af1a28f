/*
 * Mutable bean for one access control entry, filled through setters. protect and inherited start
 * as false, and privileges stays null until set. getPrivileges returns the stored Vector itself,
 * so changes made through it show in this entry.
 */
package jp.co.velvenia.proself.synctool.webdav.value;

import java.util.Vector;

/**
 * One ACE as read by AclProcessor: the principal, its flags and its privileges
 * (org.apache.webdav.lib.Privilege elements).
 */
public class AclValue {

	private String userid;
	private boolean protect = false;
	private boolean inherited = false;
	private String inheritedFrom;
	private Vector privileges;

	public AclValue() {
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setProtect(boolean protect) {
		this.protect = protect;
	}

	public void setInherited(boolean inherited) {
		this.inherited = inherited;
	}

	public void setInheritedFrom(String inheritedFrom) {
		this.inheritedFrom = inheritedFrom;
	}

	public Vector getPrivileges() {
		return privileges;
	}

	public void setPrivileges(Vector privileges) {
		this.privileges = privileges;
	}
}
