/*
 * Defines role names, membership codes, display prefixes and folder-type values for users and
 * groups. Each int code from 0 to 3 pairs by name with a three-character view prefix, for example
 * JOIN_GROUP_ACL_READ_PREFIX 3 with "(R)".
 */
package jp.co.velvenia.proself.synctool.webdav.constants;

public interface RoleConstants {
	public final static String ROLE_ROOT = "root";
	public final static String ROLE_USER = "user";
	public final static String ROLE_GUEST = "guest";
	public final static String ROLE_READONLY = "readonly";
	public final static String ROLE_UNKNOWN = "";
	public final static String ROLE_GROUPCREATOR = "groupcreator";
	public final static String ROLE_GROUPADMIN = "groupadmin";

	/**
	 * Appended to a group name to form that group's read role, so "sales" gives "sales_readonly";
	 * equals("readonly") against ROLE_READONLY does not match such a role.
	 */
	public final static String ROLE_GROUPREADONLY_POSTFIX = "_readonly";		//それぞれのグループの読み取りロールにつける
	//純粋なUser
	public final static int JOIN_USER_PREFIX = 0;
	public final static int JOIN_GROUP_PREFIX = 1;
	public final static int JOIN_GROUP_ACL_ALL_PREFIX = 2;
	public final static int JOIN_GROUP_ACL_READ_PREFIX = 3;

	//純粋なUser
	public final static String JOIN_VIEW_USER_PREFIX = "(U)";
	public final static String JOIN_VIEW_GROUP_PREFIX = "(G)";
	public final static String JOIN_VIEW_GROUP_ACL_ALL_PREFIX = "(W)";
	public final static String JOIN_VIEW_GROUP_ACL_READ_PREFIX = "(R)";

	public final static String USER_SYSTEM = "system";
	public final static String USER_UPUSER = "upuser";

	//フォルダタイプ
	public final static String FOLDERTYPE_USER = "user";
	public final static String FOLDERTYPE_GROUP = "group";
	public final static String FOLDERTYPE_PRIMARYGROUP = "primary";
}
