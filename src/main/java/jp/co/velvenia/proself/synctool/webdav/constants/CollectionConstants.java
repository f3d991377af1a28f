/*
 * Collects collection paths and path segments used to address server resources. Values beginning
 * with /system are absolute paths, while the bare words and the parenthesised tokens contain no
 * slash and stand apart from those paths. Being compile-time constants in an interface, the values
 * are inlined into every class that uses them, so changing one means recompiling those classes.
 */
package jp.co.velvenia.proself.synctool.webdav.constants;

public interface CollectionConstants {
    public final static String WEBPUBLIC_COL = "/system/webpublic";
    public final static String INFORMATION_COL = "/system/information";
    /**
     * LDAPCONFIG_COL and the EXEC_ and ADDRESS_OPERATE_ paths repeat this prefix as literal text
     * rather than building on this constant, so a change here must be copied into each of them.
     */
    public final static String CONFIG_COL = "/system/hiqzen";
    public final static String LDAPCONFIG_COL = "/system/hiqzen/ldapconfig";
    public final static String HISTORY_COL = "/.history";
    public final static String LOGIN_COL = "(LOGIN)";
    public final static String LOGINID_COL = "login";
    public final static String USER_ADDRESS_COL = "address";
    public final static String ACTIONS_COL = "/system/actions";
    public final static String SYSTEM_COL = "/system";
    public final static String QUOTA_COL = "/system/quota";
    public final static String PRIMARY_TOP_COL = "(TOP)";
    public final static String PRIMARY_ALL_COL = "(ALL)";
    public final static String FILEEXPIRE_COL = "/system/fileexpire";
    public final static String USEREXPIRE_COL = "/system/userexpire";
    public final static String EXEC_CLEAN_METADATA = "/system/hiqzen/cleanmetadata";
    public final static String EXEC_CHECKQUOTA = "/system/hiqzen/checkquota";
    public final static String ADDRESS_OPERATE_CLUSTERINFO = "/system/hiqzen/clusterinfo";
    public final static String EXEC_BACKUP = "/system/hiqzen/backup";
    public final static String USERS = "/system/users";
    public final static String ROLES = "/system/roles";
    public final static String ADDRESS_OPERATE_SYNCLDAP = "/system/hiqzen/syncldap";
    public final static String ADDRESS_OPERATE_RELOADLDAP = "/system/hiqzen/reloadldap";
    public final static String OPTION_COL = "/system/option";
}
