/*
 * Holds string names for resource types, folder types and a few resource properties as plain
 * interface constants.
 */
package jp.co.velvenia.proself.client.android.util.consts;

public interface PropResourceConstants {
    // リソースタイプ
    public final static String COLLECTION = "COLLECTION";
    /**
     * Unlike COLLECTION, these values are lower case, and String.equals is case-sensitive, so a
     * value that differs only in case matches only through equalsIgnoreCase.
     */
    public final static String DIRECTORY = "directory";
    public final static String PRIMARY_DIRECTORY = "primary_directory";
    public final static String GROUP_DIRECTORY = "group_directory";
    public final static String USER_DIRECTORY = "user_directory";
    public final static String ROOT_DIRECTORY = "root_directory";
    public static final String MD5 = "MD5";

    /**
     * The FOLDERTYPE_ values are single words, while the _DIRECTORY values above end in
     * _directory, so the two sets never share a string.
     */
    public static final String FOLDERTYPE_PRIMARY = "primary";
    public static final String FOLDERTYPE_SHARE = "share";
    public static final String FOLDERTYPE_GROUP = "group";
    public static final String FOLDERTYPE_ROOT = "root";
    public static final String FOLDERTYPE_USER = "user";
    public static final String LOCKOWNER = "lockowner";
    public static final String READONLYOWNER = "readonlyowner";
    public static final String UPLOADTIME = "uploadtime";
}
