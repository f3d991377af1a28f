/*
 * Gives local names of resource properties, with no namespace attached. CREATIONDATE through
 * SUPPORTEDLOCK match the standard WebDAV property element names, while ISCOLLECTION and the
 * modification, creation-user and hidden entries are not standard DAV properties.
 */
package jp.co.velvenia.proself.synctool.webdav.constants;

/**
 * <p>Bundles ALL basic property constants.
 */
public interface PropBaseConstants {
	/**
	 * "checked-in" and "version-name" come from the WebDAV versioning extension, and the group and
	 * owner names further down come from WebDAV access control.
	 */
	public final static String CHECKEDIN = "checked-in";

    public final static String CREATIONDATE = "creationdate";

    public final static String DISPLAYNAME = "displayname";

    public final static String GETCONTENTLANGUAGE = "getcontentlanguage";

    public final static String GETCONTENTLENGTH = "getcontentlength";

    public final static String GETCONTENTTYPE = "getcontenttype";

    public final static String GETETAG = "getetag";

    public final static String GETLASTMODIFIED = "getlastmodified";

    public final static String LOCKDISCOVERY = "lockdiscovery";

    public final static String RESOURCETYPE = "resourcetype";

    public final static String SOURCE = "source";

    public final static String SUPPORTEDLOCK = "supportedlock";

    public final static String ISCOLLECTION = "iscollection";

    public final static String GROUP_MEMBER_SET = "group-member-set";
    public final static String GROUP_MEMBERSHIP = "group-membership";
    public final static String OWNER = "owner";

    public final static String VERSIONNAME = "version-name";

    public final static String MODIFICATIONDATE = "modificationdate";

    public final static String MODIFICATIONUSER = "modificationuser";

    public final static String CREATIONUSER = "creationuser";

    public final static String ISHIDDEN = "ishidden";

    /**
     * MODIFICATIONTIME and MODIFICATIONDATE are separate names, so asking for one does not return
     * the other.
     */
    public final static String MODIFICATIONTIME = "modificationtime";

}
