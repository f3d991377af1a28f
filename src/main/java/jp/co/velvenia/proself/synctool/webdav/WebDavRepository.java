/*
 * Parses connection and feature settings from a string-keyed configuration map, logs in to a
 * WebDAV server with an authenticated OPTIONS request, and keeps the HTTP client setup and
 * per-user settings that later requests need. The constructor only reads configuration. login_core
 * builds the shared client builder, request config, cookie store, credentials, TLS and proxy
 * settings, sends the request and reads the server's response headers into fields. getHttpClient
 * and clientExecute depend on that builder, so they work only after a login attempt. userSetting
 * then fills role, capability and directory fields from user and role properties; the ID, path and
 * template helpers use those fields. The two nested classes share a context attribute so that
 * cookies set on an authentication challenge are resent on the retried request.
 */
package jp.co.velvenia.proself.synctool.webdav;

import com.belladati.httpclientandroidlib.Header;
import com.belladati.httpclientandroidlib.HttpClientConnection;
import com.belladati.httpclientandroidlib.HttpEntity;
import com.belladati.httpclientandroidlib.HttpException;
import com.belladati.httpclientandroidlib.HttpHost;
import com.belladati.httpclientandroidlib.HttpRequest;
import com.belladati.httpclientandroidlib.HttpResponse;
import com.belladati.httpclientandroidlib.auth.AuthScope;
import com.belladati.httpclientandroidlib.auth.Credentials;
import com.belladati.httpclientandroidlib.auth.UsernamePasswordCredentials;
import com.belladati.httpclientandroidlib.client.CookieStore;
import com.belladati.httpclientandroidlib.client.CredentialsProvider;
import com.belladati.httpclientandroidlib.client.config.RequestConfig;
import com.belladati.httpclientandroidlib.client.methods.HttpOptions;
import com.belladati.httpclientandroidlib.client.protocol.RequestAddCookies;
import com.belladati.httpclientandroidlib.client.protocol.ResponseProcessCookies;
import com.belladati.httpclientandroidlib.client.utils.HttpClientUtils;
import com.belladati.httpclientandroidlib.cookie.Cookie;
import com.belladati.httpclientandroidlib.impl.client.BasicCookieStore;
import com.belladati.httpclientandroidlib.impl.client.BasicCredentialsProvider;
import com.belladati.httpclientandroidlib.impl.client.CloseableHttpClient;
import com.belladati.httpclientandroidlib.impl.client.HttpClientBuilder;
import com.belladati.httpclientandroidlib.impl.client.TargetAuthenticationStrategy;
import com.belladati.httpclientandroidlib.impl.cookie.BasicClientCookie;
import com.belladati.httpclientandroidlib.protocol.BasicHttpContext;
import com.belladati.httpclientandroidlib.protocol.HttpContext;
import com.belladati.httpclientandroidlib.protocol.HttpRequestExecutor;
import com.belladati.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.velvenia.proself.synctool.util.ClientAuthenticationSSLSocketFactory;
import jp.co.velvenia.proself.synctool.util.NoneSSLVerifierSSLSocketFactory;
import jp.co.velvenia.proself.synctool.util.ResourceMessage;
import jp.co.velvenia.proself.synctool.util.StringUtil;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.util.excption.SSOSessionLogoutException;
import jp.co.velvenia.proself.synctool.webdav.constants.ClassConstants;
import jp.co.velvenia.proself.synctool.webdav.constants.CollectionConstants;
import jp.co.velvenia.proself.synctool.webdav.constants.NameSpaceConstants;
import jp.co.velvenia.proself.synctool.webdav.constants.PropAdminConstants;
import jp.co.velvenia.proself.synctool.webdav.constants.RoleConstants;
import jp.co.velvenia.proself.synctool.webdav.constants.UserPropertiesConstants;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.RemoteWipeException;
import jp.co.velvenia.proself.synctool.webdav.util.FolderNameSet;
import jp.co.velvenia.proself.synctool.webdav.util.PrimaryIDSet;

import org.apache.log4j.Logger;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.PropertyName;

/**
 * The constant interfaces are implemented so their names can be used unqualified; newIncetance may
 * build a subclass instead of this class, and the protected hooks and fields are there for such
 * subclasses.
 */
public class WebDavRepository implements NameSpaceConstants, RoleConstants,
		CollectionConstants, UserPropertiesConstants,PropAdminConstants {

	/**
	 * Context attribute key shared by the nested classes: the authentication strategy sets it
	 * after a challenge and the request executor reads and then removes it, so only the next
	 * request has its cookies rebuilt.
	 */
	private static final String COOKIE_RESET = "proself.cookie.reset";

	private static Logger logger = Logger.getLogger(WebDavRepository.class);

	/**
	 * Login modes are bit flags tested with masks in login_core; 0 means plain connection with no
	 * extra bits.
	 */
	public static int LOGIN_MODE_NORMAL = 0;

	public static int LOGIN_MODE_HTTPS = 1;

	/**
	 * The proxy bit combines with either transport, e.g. HTTPS plus proxy is 1 | 2 = 3.
	 */
	public static int LOGIN_MODE_PROXY = 2;

	/**
	 * Alias of the normal mode; login_core compares the whole mode against it, so any extra bit
	 * such as the proxy bit sends the mode into the other branches.
	 */
	public static int LOGIN_MODE_HTTP = LOGIN_MODE_NORMAL;

	/**
	 * Only consulted when the HTTPS bit is also set, e.g. 0x10 | 1 = 17 selects the non-verifying
	 * SSL context.
	 */
	public static int LOGIN_MODE_HTTPS_NOVERIFY = 0x00000010;

	/**
	 * Also needs the HTTPS bit, e.g. 0x20 | 1 = 33; it wins over the no-verify bit when both are
	 * set.
	 */
	public static int LOGIN_MODE_HTTPS_CLIENT_AUTHENTICATE = 0x00000020;

	/**
	 * Constructor resolved by newIncetance on its first call and reused by every later call.
	 */
	protected static Constructor repositoryConstructor = null;

	/**
	 * Set only after a successful login; the getters cast it to UsernamePasswordCredentials.
	 */
	protected Credentials credentials;

	/**
	 * Host used for the HttpHost, the credential scope and the domain of a seeded session cookie.
	 */
	protected String host = "";

	/**
	 * Path prefix of the login OPTIONS request for every user except systemoperator.
	 */
	protected String domain = "";

	/**
	 * Taken from the path of the session cookie after login, always given a trailing slash; stays
	 * at its last value when no such cookie comes back.
	 */
	protected String contextPath = "";

	/**
	 * Stays 8080 when the configured port is missing or does not parse.
	 */
	protected int port = 8080;

	/**
	 * Separator between a primary and an ID; when empty, no splitting or joining happens.
	 */
	protected String delimiter = "";

	/**
	 * Any value containing "prefix" (any case) puts the primary before the delimiter; any other
	 * value puts it after.
	 */
	protected String position = "prefix";

	/**
	 * 1 means user IDs are split with the delimiter; 0 means the primary comes from a server
	 * property and is cached per user.
	 */
	protected Integer userdelimiter = new Integer(1);

	/**
	 * Read from the X-NG-Host response header at login, with one trailing slash removed and UTF-8
	 * URL-decoded.
	 */
	public String fqdn;

	/**
	 * Sent as the Referer header of the login request.
	 */
	protected String ref = "-";

	/**
	 * Filled by userSetting, either from splitting the login name or from the user's "primary"
	 * property.
	 */
	protected String primary = "";

	protected String uid = "";

	/**
	 * Resolved by userSetting from the user's homedir template, falling back to homedefault.
	 */
	protected String homedir = "";

	/**
	 * Template from configuration that may hold ${primary} and ${user} placeholders;
	 * getLoginFolderHint also inspects it.
	 */
	protected String homedefault = "";

	protected String currentdir = "";

	protected String currentdefault = "";

	/**
	 * Gates most getters, which return null or -1 while it is false.
	 */
	protected boolean login = false;

	/**
	 * Epoch milliseconds after which automatic login stops; Long.MAX_VALUE when the server sent no
	 * auto-login value.
	 */
	public long autoLoginTime;

	//admin mode
	protected int adminmode = -1;

	protected String userfullname = "";

	protected String rolename = "";

	protected String basicrole = "";

	protected String publichost = "";

	protected Integer warningLimitSize = new Integer(0);

	protected Integer thumbnail_pixel = new Integer(100);

	protected Integer thumbnail_visible = new Integer(1);

	/**
	 * Starts true; userSetting sets it to false when no user properties come back or when the
	 * "disable" property is exactly 1.
	 */
	protected boolean disable = true;

	protected Integer readonlyenable = new Integer(0);

	protected Integer publicwebenable = new Integer(0);

	protected Integer sendmailenable = new Integer(0);

	protected Integer primaryfolder_expireenable = new Integer(0);

	protected Integer fileexpireenable = new Integer(0);

	protected Integer passwordexpireenable = new Integer(0);

	protected Integer publicapproval_enable = new Integer(0);

	protected Integer changepassword_disable = new Integer(0);

	/**
	 * 0 when the configured mode contains "attachedfile", otherwise 1.
	 */
	protected Integer sendmailmode = new Integer(1);

	protected Integer ismailaddress = new Integer(0);

	protected Integer usersearch = new Integer(0);

	protected Integer groupsearch = new Integer(0);

	protected Integer filesearch = new Integer(0);

	protected Integer fileview = new Integer(0);

	protected Integer draganddrop = new Integer(0);

	protected Integer sendmailindividual = new Integer(0);

	protected Integer sendmailreceivecopy = new Integer(0);

	// 検索関連はIndexが有効で権限がある場合のみ
	protected Integer index = new Integer(0);

	protected Integer ldap = new Integer(0);

	protected Integer ldap_userfullname = new Integer(0);

	protected Integer ldap_mailaddress = new Integer(0);

	protected Integer ldap_comment = new Integer(0);

	protected Integer ldap_primary = new Integer(0);

	protected Integer ldap_userenable = new Integer(0);

	protected Integer ldap_webpublic = new Integer(0);

	protected Integer ldap_sendmail = new Integer(0);

	protected Integer ldap_readonly = new Integer(0);

	protected Integer ldap_nofileexpire = new Integer(0);

	protected Integer ldap_store_content = new Integer(0);

	protected Integer ldap_store_content_work = new Integer(0);

	protected Integer ldap_store_metadata = new Integer(0);

	protected Integer ldap_store_metadata_work = new Integer(0);

	// グループ
	protected Integer ldap_group = new Integer(0);

	protected Integer ldap_group_member = new Integer(0);

	protected Integer ldap_user_delete = new Integer(0);

	protected Integer ldap_group_delete = new Integer(0);

	protected Integer ldapuser = new Integer(0); // userのみの場合ON

	/**
	 * -1 unless configuration gives a non-negative number.
	 */
	protected Integer user_capacity = new Integer(-1);

	protected Integer user_submailaddress_capacity = new Integer(10);

	/**
	 * Stays null unless the user's expire property parses as "yyyy/MM/dd HH:mm:ss".
	 */
	protected Date user_expire = null;

	protected Date user_passwordexpire = null;


	protected Integer permission_publicweb_disable = new Integer(0);

	/**
	 * This and the next flag default to 1; for a group admin, userSetting also resets them to 1
	 * when the role property is missing or empty.
	 */
	protected Integer permission_passwordpolicy_disable = new Integer(1);

	protected Integer permission_publicapproval_disable = new Integer(1);

	protected Integer permission_sendmail_disable = new Integer(0);

	protected Integer permission_readonly_disable = new Integer(0);

	protected Integer function_sendmail_disable = new Integer(0);

	protected Integer versionhistory_flg = new Integer(0);


	protected Integer versionhistory_not_visible = new Integer(0);

	/**
	 * Maps a basicrole name to the adminmode value as a string; the constructor fills it and
	 * userSetting parses the value.
	 */
	protected Map adminmodeMap = Collections.synchronizedMap(new HashMap());

	/**
	 * Role names known to this class; includes the empty string, so isAddonRole("") is true.
	 */
	protected Map addonRoleMap = Collections.synchronizedMap(new HashMap());

	/**
	 * Keyed by normalized absolute folder path; only folders at level 2 or less are stored.
	 */
	protected Map<String, FolderNameSet> absoluteFolderTypeCache = Collections
			.synchronizedMap(new HashMap());

	/**
	 * Login ID to PrimaryIDSet, used only when userdelimiter is 0 so each server lookup of
	 * "primary" happens once per ID.
	 */
	protected Map userPrimaryCache = Collections.synchronizedMap(new HashMap());

	protected int DEBUG_LEVEL = 0;

	/**
	 * Null until login_core runs; getHttpClient and clientExecute build clients from it, so they
	 * need a prior login attempt.
	 */
	protected HttpClientBuilder defaultHttpClientBuilder = null;

	/**
	 * Holds the 100 second timeouts and any proxy; clientExecute copies it before overriding
	 * timeouts for one request.
	 */
	protected RequestConfig.Builder defaultRequestConfBuilder;

	protected HttpHost httpHost = null;

	protected Locale lang = Locale.getDefault();

	/**
	 * -1 means not yet computed; getLoginFolderHint stores 0, 1 or 2 here and then never
	 * recomputes.
	 */
	protected int loginFolderHintCache = -1;

	protected long waitbeforesmtp = 0L;

	protected Integer downloadredume = new Integer(0);

	protected Integer groupcreator_groupupdate_only = new Integer(0);

	protected Integer publicapproval_available = new Integer(0);

	protected Integer publicapproval_myself_disable = new Integer(0);

	protected Map extendParams = Collections.synchronizedMap(new HashMap());

	/**
	 * Proxy fields must be set before login_core is called with the proxy bit, because they are
	 * read there.
	 */
	protected String proxy_host = null;

	protected int proxy_port = -1;

	protected String proxy_user = null;

	protected String proxy_password = null;

	protected Credentials proxy_credentials;

	/**
	 * Taken from the X-NG-Proself-Version header of a successful login, when present.
	 */
	protected String proselfServerVersion;

	/**
	 * Scheme for every HttpHost this class builds; it stays null when the configuration has no
	 * protocol key.
	 */
	protected String protocol;

	/**
	 * Same as the two-argument constructor with a null scheme.
	 */
	public WebDavRepository(HashMap map) throws MalformedURLException {
		this(map, null);
	}

	/**
	 * Each key is optional: a missing key leaves the field default, and most unparsable values are
	 * either logged or silently ignored, keeping the default.
	 */
	public WebDavRepository(HashMap map, String scheme)
			throws MalformedURLException {

		if (map.containsKey("hiqzen.server.host")) {
			host = (String) map.get("hiqzen.server.host");
		}
		if (map.containsKey("hiqzen.server.domain")) {
			domain = (String) map.get("hiqzen.server.domain");
		}
		// A non-numeric port is logged and the port stays 8080.
		if (map.containsKey("hiqzen.server.port")) {
			String sPort = (String) map.get("hiqzen.server.port");
			try {
				port = Integer.parseInt(sPort);
			} catch (NumberFormatException e) {
				logger.error(e, e);
			}
		}
		if (map.containsKey("hiqzen.server.protocol")) {
			protocol = (String) map.get("hiqzen.server.protocol");
		}
		if (map.containsKey("hiqzen.primary.delimiter")) {
			delimiter = (String) map.get("hiqzen.primary.delimiter");
		}
		if (map.containsKey("hiqzen.primary.position")) {
			position = (String) map.get("hiqzen.primary.position");
		}
		// Substring match, case-insensitive: "FALSE" or "false" turns splitting off; any other
		// value leaves 1.
		if (map.containsKey("hiqzen.primary.userdelimiter")) {
			if (((String) map.get("hiqzen.primary.userdelimiter")).toLowerCase()
					.indexOf("false") >= 0) {
				userdelimiter = new Integer(0);
			}
		}

		if (map.containsKey("hiqzen.default.home")) {
			homedefault = (String) map.get("hiqzen.default.home");
		}
		if (map.containsKey("hiqzen.default.home.current")) {
			currentdefault = (String) map.get("hiqzen.default.home.current");
		}
		if (map.containsKey("hiqzen.sendmail.mode")) {
			if (((String) map.get("hiqzen.sendmail.mode")).toLowerCase()
					.indexOf("attachedfile") >= 0) {
				sendmailmode = new Integer(0);
			} else {
				sendmailmode = new Integer(1);
			}
		}
		// Empty or non-numeric values are dropped without logging and the pixel size stays 100.
		if (map.containsKey("hiqzen.thumbnail.pixel")) {
			String str = (String) map.get("hiqzen.thumbnail.pixel");
			if (str != null && !str.equals("")) {
				try {
					int i = Integer.parseInt(str);
					thumbnail_pixel = new Integer(i);
				} catch (NumberFormatException e) {
				}
			}
		}
		if (map.containsKey("hiqzen.thumbnail.visible")) {
			if (((String) map.get("hiqzen.thumbnail.visible")).toLowerCase()
					.indexOf("false") >= 0) {
				thumbnail_visible = new Integer(0);
			} else {
				thumbnail_visible = new Integer(1);
			}
		}
		// The LDAP sub-flags are read only when hiqzen.ldap.enable contains "true"; otherwise they
		// stay false and everything below is passed as 0.
		boolean bReadonly = false;
		boolean bEnable = false;
		boolean bUser = false;
		boolean bMailAddress = false;
		boolean bComment = false;
		boolean bPrimary = false;
		boolean bUserEnable = false;
		boolean bWebPublic = false;
		boolean bSendMail = false;
		boolean bNoFileExpire = false;
		boolean bGroupMember = false;
		if (map.containsKey("hiqzen.ldap.enable")) {
			if (((String) map.get("hiqzen.ldap.enable")).toLowerCase().indexOf(
					"true") >= 0) {
				bEnable = true;
				if (map.containsKey("hiqzen.ldap.userfullname")) {
					if (((String) map.get("hiqzen.ldap.userfullname"))
							.toLowerCase().indexOf("true") >= 0) {
						bUser = true;
					}
				}

				if (map.containsKey("hiqzen.ldap.mailaddress")) {
					if (((String) map.get("hiqzen.ldap.mailaddress"))
							.toLowerCase().indexOf("true") >= 0) {
						bMailAddress = true;
					}
				}
				if (map.containsKey("hiqzen.ldap.comment")) {
					if (((String) map.get("hiqzen.ldap.comment")).toLowerCase()
							.indexOf("true") >= 0) {
						bComment = true;
					}
				}
				if (map.containsKey("hiqzen.ldap.primary")) {
					if (((String) map.get("hiqzen.ldap.primary")).toLowerCase()
							.indexOf("true") >= 0) {
						bPrimary = true;
					}
				}
				if (map.containsKey("hiqzen.ldap.userenable")) {
					if (((String) map.get("hiqzen.ldap.userenable"))
							.toLowerCase().indexOf("true") >= 0) {
						bUserEnable = true;
					}
				}
				if (map.containsKey("hiqzen.ldap.webpublic")) {
					if (((String) map.get("hiqzen.ldap.webpublic"))
							.toLowerCase().indexOf("true") >= 0) {
						bWebPublic = true;
					}
				}
				if (map.containsKey("hiqzen.ldap.sendmail")) {
					if (((String) map.get("hiqzen.ldap.sendmail"))
							.toLowerCase().indexOf("true") >= 0) {
						bSendMail = true;
					}
				}
				if (map.containsKey("hiqzen.ldap.readonly")) {
					if (((String) map.get("hiqzen.ldap.readonly"))
							.toLowerCase().indexOf("true") >= 0) {
						bReadonly = true;
					}
				}
				if (map.containsKey("hiqzen.ldap.nofileexpire")) {
					if (((String) map.get("hiqzen.ldap.nofileexpire"))
							.toLowerCase().indexOf("true") >= 0) {
						bNoFileExpire = true;
					}
				}
				if (map.containsKey("hiqzen.ldap.group.member")) {
					if (((String) map.get("hiqzen.ldap.group.member"))
							.toLowerCase().indexOf("true") >= 0) {
						bGroupMember = true;
					}
				}
				// The two delete flags are written directly, not through
				// setLdapSynchronizationParameter, so they are set only when LDAP is enabled.
				if (map.containsKey("hiqzen.ldap.user.delete")) {
					if (((String) map.get("hiqzen.ldap.user.delete"))
							.toLowerCase().indexOf("true") >= 0) {
						ldap_user_delete = new Integer(1);
					} else {
						ldap_user_delete = new Integer(0);
					}
				}
				if (map.containsKey("hiqzen.ldap.group.delete")) {
					if (((String) map.get("hiqzen.ldap.group.delete"))
							.toLowerCase().indexOf("true") >= 0) {
						ldap_group_delete = new Integer(1);
					} else {
						ldap_group_delete = new Integer(0);
					}
				}
			}
		}
		// In this constructor the four store flags are always 0 and the group flag always 1; since
		// enable is 0 or 1, never -1, the call below always rewrites the LDAP fields.
		boolean bStoreContent = false;
		boolean bStoreContentWork = false;
		boolean bStoreMetadata = false;
		boolean bStoreMetadataWork = false;
		boolean bGroup = true;
		setLdapSynchronizationParameter(bEnable == true ? 1 : 0,
				bUser == true ? 1 : 0, bMailAddress == true ? 1 : 0,
				bComment == true ? 1 : 0, bPrimary == true ? 1 : 0,
				bUserEnable == true ? 1 : 0, bWebPublic == true ? 1 : 0,
				bSendMail == true ? 1 : 0, bReadonly == true ? 1 : 0,
				bNoFileExpire == true ? 1 : 0, bGroup == true ? 1 : 0,
				bGroupMember == true ? 1 : 0, bStoreContent == true ? 1 : 0,
				bStoreContentWork == true ? 1 : 0,
				bStoreMetadata == true ? 1 : 0,
				bStoreMetadataWork == true ? 1 : 0);

		// Unlike the substring tests above, this is an exact, case-sensitive match: "true" gives
		// 1, while "TRUE" or "yes" give 0.
		if (map.containsKey("hiqzen.server.index")) {
			if (((String) map.get("hiqzen.server.index")).equals(Boolean.TRUE
					.toString())) {
				index = new Integer(1);
			} else {
				index = new Integer(0);
			}
		}

		// A negative or unparsable capacity is ignored and -1 is kept.
		if (map.containsKey("hiqzen.user.capacity")) {
			String str = (String) map.get("hiqzen.user.capacity");
			try {
				int i = Integer.parseInt(str);
				if (i >= 0) {
					user_capacity = new Integer(i);
				}
			} catch (Exception e) {
			}
		}

		// Same rule for the sub-address capacity: only values of 0 or more replace the default of
		// 10.
		if (map.containsKey("hiqzen.user.submailaddress.capacity")) {
			String str = (String) map.get("hiqzen.user.submailaddress.capacity");
			try {
				int i = Integer.parseInt(str);
				if (i >= 0) {
					user_submailaddress_capacity = new Integer(i);
				}
			} catch (Exception e) {
			}
		}

		// Exact, case-sensitive "true" as for the index flag.
		if (map.containsKey("hiqzen.download.resume")) {
			if (((String) map.get("hiqzen.download.resume")).equals(Boolean.TRUE
					.toString())) {
				downloadredume = new Integer(1);
			} else {
				downloadredume = new Integer(0);
			}
		}
		// The configured map plays no part here: the debug level is always the largest int after
		// construction.
		this.DEBUG_LEVEL = Integer.MAX_VALUE;
		// Roles not listed here, such as "user", leave adminmode at -1 in userSetting.
		this.adminmodeMap = new HashMap();
		adminmodeMap.put("root", "1");
		adminmodeMap.put("groupadmin", "2");
		adminmodeMap.put("readonly", "3");
		adminmodeMap.put("groupcreator", "4");

		this.addonRoleMap = new HashMap();
		addonRoleMap.put("user", "user");
		addonRoleMap.put("root", "root");
		addonRoleMap.put("guest", "guest");
		addonRoleMap.put("groupadmin", "groupadmin");
		addonRoleMap.put("readonly", "readonly");
		addonRoleMap.put("groupcreator", "groupcreator");
		addonRoleMap.put("", "");
		addonRoleMap.put("upuser", "upuser");
		addonRoleMap.put("system", "system");

		if (map.containsKey("hiqzen.public.host")) {
			this.publichost = (String) map.get("hiqzen.public.host");
		}

		// Unlike the thumbnail size, a bad number here is logged.
		if (map.containsKey("hiqzen.limitsize.warning")) {
			String str = (String) map.get("hiqzen.limitsize.warning");
			if (str != null && str.length() > 0) {
				try {
					int i = Integer.parseInt(str);
					warningLimitSize = new Integer(i);
				} catch (NumberFormatException e) {
					logger.error(e, e);
				}
			}
		}

		// Any parse failure is swallowed and the wait stays 0.
		if (map.containsKey("hiqzen.mail.popbeforesmtp.waitbeforesmtp")) {
			String str = (String) map.get("hiqzen.mail.popbeforesmtp.waitbeforesmtp");
			try {
				long l = Long.parseLong(str);
				waitbeforesmtp = l;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Creates the class named by ClassConstants.CLASS_WEBDAVREPOSITORY through reflection, so that
	 * class needs a public (HashMap, String) constructor. An exception from the constructor
	 * arrives wrapped in InvocationTargetException. Every reflection failure is logged and null is
	 * returned, so callers must check for null.
	 */
	public static WebDavRepository newIncetance(HashMap map, String scheme) {

		try {
			if (repositoryConstructor == null) {
				repositoryConstructor = Class.forName(
						ClassConstants.CLASS_WEBDAVREPOSITORY).getConstructor(
						new Class[] { HashMap.class, String.class });
			}
			Object[] paramValues = { map, scheme };
			return (WebDavRepository) repositoryConstructor
					.newInstance(paramValues);
		} catch (ClassNotFoundException e) {
			logger.error(e, e);
		} catch (InstantiationException e) {
			logger.error(e, e);
		} catch (IllegalAccessException e) {
			logger.error(e, e);
		} catch (SecurityException e) {
			logger.error(e, e);
		} catch (NoSuchMethodException e) {
			logger.error(e, e);
		} catch (IllegalArgumentException e) {
			logger.error(e, e);
		} catch (InvocationTargetException e) {
			logger.error(e, e);
		}
		return (WebDavRepository) null;

	}

	/**
	 * Goes through the Locale overload and then login(name, password, lang, null), which ends in
	 * login_core with mode 0 and no headers.
	 */
	public boolean login(String name, String password)
			throws IOException, KeyManagementException,
			UnrecoverableKeyException, NoSuchAlgorithmException,
			KeyStoreException, FailedProselfLoginException {
		return login(name, password, Locale.getDefault());
	}

	/**
	 * baseURL is "" here, which only matters for the systemoperator user, whose request path is
	 * built from it.
	 */
	public boolean login(String name, String password, int mode)
			throws KeyManagementException, UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException, IOException,
			FailedProselfLoginException {
		return login_core(name, password, Locale.getDefault(), null, mode, null, null, "");
	}

	public boolean login(String name, String password, int mode, KeyStore keyStore, KeyStore trustStore)
			throws KeyManagementException, UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException, IOException,
			FailedProselfLoginException {
		return login_core(name, password, Locale.getDefault(), null, mode, keyStore, trustStore, "");
	}

	/**
	 * Seeds the given session ID as a cookie; with a session ID, a non-200 reply other than 407 is
	 * reported as an SSO logout.
	 */
	public boolean login(String name, String password, int mode, String jsession)
			throws KeyManagementException, UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException, IOException,
			FailedProselfLoginException {
		return login_core(name, password, Locale.getDefault(), null, mode, null, null, "", jsession);
	}

	public boolean login(String name, String password, int mode, KeyStore keyStore, KeyStore trustStore, HashMap additionalHeaders)
			throws KeyManagementException, UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException, IOException,
			FailedProselfLoginException {
		return login_core(name, password, Locale.getDefault(), additionalHeaders, mode, keyStore, trustStore, "");
	}

	public boolean login(String name, String password, int mode, KeyStore keyStore, KeyStore trustStore, HashMap additionalHeaders, String baseURL)
			throws KeyManagementException, UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException, IOException,
			FailedProselfLoginException {
		return login_core(name, password, Locale.getDefault(), additionalHeaders, mode, keyStore, trustStore, baseURL);
	}

	public boolean login(String name, String password, int mode, KeyStore keyStore, KeyStore trustStore, HashMap additionalHeaders, String baseURL, String jsession)
			throws KeyManagementException, UnrecoverableKeyException,
					NoSuchAlgorithmException, KeyStoreException, IOException,
					FailedProselfLoginException {
			return login_core(name, password, Locale.getDefault(), additionalHeaders, mode, keyStore, trustStore, baseURL, jsession);
	}

	public boolean login(String name, String password, Locale lang)
			throws IOException, KeyManagementException,
			UnrecoverableKeyException, NoSuchAlgorithmException,
			KeyStoreException, FailedProselfLoginException {
		return this.login(name, password, lang, null);
	}

	/**
	 * Same as the full form with no session ID.
	 */
	public boolean login_core(String name, String password, Locale lang, HashMap additionalHeaders, int mode, KeyStore keyStore, KeyStore trustStore, String baseURL)
			throws FailedProselfLoginException {
		return this.login_core(name, password, lang, additionalHeaders, mode, keyStore, trustStore, baseURL, null);
	}

	/**
	 * Builds a fresh client for every call and sends one OPTIONS request. Success needs status 200
	 * and a response header whose name contains "DAV"; only then are login, credentials and lang
	 * stored. Every failure ends as FailedProselfLoginException, and the response is always
	 * closed.
	 */
	public boolean login_core(String name, String password, Locale lang, HashMap additionalHeaders, int mode, KeyStore keyStore, KeyStore trustStore, String baseURL, String jsession)
			throws FailedProselfLoginException {

		HttpResponse response = null;
		try {
			// Null name or password become empty strings, which later counts as invalid
			// credentials unless the name is systemoperator.
			if (name == null) {
				name = "";
			}
			if (password == null) {
				password = "";
			}
			HttpOptions method = null;
			// The URL is a path only; the target host is supplied when httpHost is passed to
			// execute.
			if ("systemoperator".equals(name)) {
				method = new HttpOptions(baseURL + "/");
			} else {
				method = new HttpOptions(this.domain + "/");
			}
			if (name != null && name.indexOf("\\") != -1) {
				name = name.substring(name.indexOf("\\") + 1);
			}
			boolean bValidUser = false;
			// Credentials are registered only when both values are non-empty, except for
			// systemoperator, which may log in with an empty password.
			if ((name != null && password != null && !"".equals(name) && !""
					.equals(password))
					|| "systemoperator".equals(name)) {
				bValidUser = true;
			}

			UsernamePasswordCredentials newCredentials = new UsernamePasswordCredentials(
					name, password);
			// These three headers are always sent; an additional header with the same name
			// replaces them because setHeader is used.
			method.addHeader("Referer", ref);
			method.addHeader("X-NG-Password-Update", "");
			method.addHeader("X-NG-Device-Config", "");
			// Null values are skipped. The same map is also an output: response headers whose
			// names are already keys in it get their values written back further down.
			if (additionalHeaders != null) {
				Iterator iter = additionalHeaders.keySet().iterator();
				while (iter.hasNext()) {
					Object key = iter.next();
					String value = (String) additionalHeaders.get(key);
					if (value != null) {
						method.setHeader(key.toString(), value);
					}
				}
			}
			// The builders are kept on the instance so that getHttpClient and clientExecute later
			// produce clients with the same timeouts, cookies and credentials; each login replaces
			// them.
			defaultRequestConfBuilder = RequestConfig.custom();
			// 100 * 1000 ms gives a 100 second connect timeout and, below, the same socket
			// timeout.
			defaultRequestConfBuilder.setConnectTimeout(100 * 1000);
			defaultRequestConfBuilder.setSocketTimeout(100 * 1000);
			defaultHttpClientBuilder = HttpClientBuilder.create();
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			defaultHttpClientBuilder.setDefaultCredentialsProvider(credsProvider);
			// The custom executor and authentication strategy work as a pair: the strategy flags a
			// challenge and the executor rebuilds Cookie headers on the retried request.
			defaultHttpClientBuilder.setRequestExecutor(new CookieResetHttpRequestExecutor());
			defaultHttpClientBuilder.setTargetAuthenticationStrategy(CookieProcessAuthenticationStrategy.INSTANCE);
			// Each login gets an empty cookie store; a given session ID is seeded with path "/"
			// and the configured host as domain so the server can recognise an existing session.
			CookieStore cookieStore = new BasicCookieStore();
			defaultHttpClientBuilder.setDefaultCookieStore(cookieStore);
			if (jsession != null) {
				BasicClientCookie cookie = new BasicClientCookie("JSESSIONID", jsession);
				cookie.setPath("/");
				cookie.setDomain(host);
				cookieStore.addCookie(cookie);
			}
			// The HTTPS branch only chooses the SSL context; an HTTPS mode with neither extra bit
			// keeps the builder's default context, e.g. mode 1. The scheme itself always comes
			// from protocol, since httpHost is rebuilt just before execution.
			if (mode == LOGIN_MODE_HTTP) {
				this.httpHost = new HttpHost(this.host, this.port, this.protocol);
			} else if ((LOGIN_MODE_HTTPS & mode) == LOGIN_MODE_HTTPS) {
				if ((LOGIN_MODE_HTTPS_CLIENT_AUTHENTICATE & mode) == LOGIN_MODE_HTTPS_CLIENT_AUTHENTICATE) {
					defaultHttpClientBuilder.setSslcontext(ClientAuthenticationSSLSocketFactory.create(keyStore, trustStore).getSslcontext());
				} else if ((LOGIN_MODE_HTTPS_NOVERIFY & mode) == LOGIN_MODE_HTTPS_NOVERIFY) {
					defaultHttpClientBuilder.setSslcontext(NoneSSLVerifierSSLSocketFactory.create().getSslcontext());
				}
			}
			// The proxy bit is tested on its own, so it combines with any transport; proxy
			// credentials are scoped to the proxy host and port and also kept in
			// proxy_credentials.
			if ((mode & LOGIN_MODE_PROXY) == LOGIN_MODE_PROXY) {
				HttpHost proxy = new HttpHost(this.proxy_host, this.proxy_port);
				AuthScope authscope = new AuthScope(this.proxy_host, this.proxy_port);
				UsernamePasswordCredentials upc = new UsernamePasswordCredentials(this.proxy_user, this.proxy_password);
				defaultRequestConfBuilder.setProxy(proxy);
				credsProvider.setCredentials(authscope, upc);
				setProxy_credentials(upc);
			}
			// Server credentials are scoped to the configured host and port, so the client offers
			// them only to that target.
			if (bValidUser) {
				credsProvider.setCredentials(new AuthScope(this.host, this.port), newCredentials);
			}
			CloseableHttpClient httpClient = defaultHttpClientBuilder.setDefaultRequestConfig(defaultRequestConfBuilder.build()).build();
			this.httpHost = new HttpHost(this.host, this.port, this.protocol);
			// A timeout is logged and rethrown; the catch-all below then wraps it in a login
			// failure.
			try {
				response = httpClient.execute(this.httpHost, method);
			} catch (SocketTimeoutException e) {
				logger.error(e, e);
				throw e;
			}

			// The cookie's path becomes the context path with a trailing slash; if several session
			// cookies exist, the last one wins.
			for(Cookie cookie : cookieStore.getCookies()) {
				if (cookie.getName().equals("JSESSIONID")) {
					this.contextPath = cookie.getPath();
					if (!this.contextPath.endsWith("/")) {
						this.contextPath = this.contextPath + "/";
					}
				}
			}
			// X-NG-Device-Config is a comma list: an item exactly "w" requests a remote wipe, and
			// an item that contains "a" and is longer than two characters gives seconds from its
			// third character on, e.g. "a:300" gives "300".
			Header[] headers = response.getAllHeaders();
			boolean autoLoginFlg = false;
			String autoLoginSECValue = "-1";
			boolean remoteWipe = false;
			for (int i = 0; i < headers.length; i++) {
				if (headers[i].getName().equals("X-NG-Device-Config")) {
					String[] values = headers[i].getValue().split(",");
					for (int item = 0; item < values.length; item++) {
						if (values[item].equals("w")) {
							remoteWipe = true;
						} else if (values[item].indexOf("a") != -1
								&& values[item].length() > 2) {
							autoLoginSECValue = values[item].substring(2, values[item].length());
							autoLoginFlg = true;
						}
					}
				} else if (headers[i].getName().equals("X-NG-Host")) {
					this.fqdn = headers[i].getValue();
					if (this.fqdn.endsWith("/")) {
						this.fqdn = this.fqdn.substring(0, this.fqdn.length() - 1);
					}
					try {
						this.fqdn = URLDecoder.decode(this.fqdn, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
				}
			}
			// The wipe check runs before the status check, so even a 200 reply fails, carrying the
			// client and context path in a RemoteWipeException.
			if (remoteWipe) {
				FailedProselfLoginException failedProselfLoginException = new FailedProselfLoginException(new RemoteWipeException(httpClient, this.contextPath));
				throw failedProselfLoginException;
			}
			// RequestにPassword-Updateヘッダーがついている場合、passwordUpdateがTrueとする。
			boolean passwordUpdate = false;
			Header[] requestHeaders = method.getAllHeaders();
			if (requestHeaders != null) {
				for (int i = 0; i < requestHeaders.length; i++) {
					if (requestHeaders[i].getName().equals("Password-Update")) {
						passwordUpdate = true;
					}
				}
			}
			// Write-back only happens for names the caller already put in additionalHeaders, so a
			// caller seeds the keys whose response values it wants.
			boolean bDAV = false;
			for (int i = 0; i < headers.length; i++) {
				if (additionalHeaders != null && additionalHeaders.containsKey(headers[i].getName())) {
					additionalHeaders.put(headers[i].getName(), headers[i]
							.getValue());
				}
				if (headers[i].getName().indexOf("DAV") != -1) {
					bDAV = true;
				}
			}
			// An expired password that the server marks as updatable fails the login unless the
			// request carried the Password-Update header or a session ID was given.
			for (int i = 0; i < headers.length; i++) {
				if (headers[i].getName().equals("X-NG-Login-Failed-Reason")) {
					if (headers[i].getValue().equals("Password Expired(Update OK)")) {
						if (!passwordUpdate && jsession == null) {
							throw new FailedProselfLoginException("Login failed. Password Expired.", this);
						}
					}
				}
			}
			// With a value, the deadline is now plus seconds × 1000, e.g. "300" gives now + 300000
			// ms; a non-numeric value throws and ends as a login failure. Without a directive,
			// auto-login never expires.
			if (autoLoginFlg) {
				if (!autoLoginSECValue.equals("-1")) {
					autoLoginTime = System.currentTimeMillis() + Long.parseLong(autoLoginSECValue) * 1000L;
				}
			} else {
				this.autoLoginTime = Long.MAX_VALUE;
			}
			// The entity stream is closed before returning so the connection can be released; a
			// 200 without any DAV header is not accepted as a WebDAV login.
			if (response.getStatusLine().getStatusCode() == 200) {
				response.getEntity().getContent().close();
				if (bDAV) {
					this.login = true;
					this.credentials = newCredentials;
					this.lang = lang;
					if (response.getFirstHeader("X-NG-Proself-Version") != null) {
						this.proselfServerVersion = response.getFirstHeader("X-NG-Proself-Version").getValue();
					}
					return this.login;
				} else {
					this.login = false;
					throw new FailedProselfLoginException("The destination is not a WebDAV server.");
				}
			} else {
				// A 407 proxy challenge is excluded so that, even with a session ID, it is
				// reported as an ordinary failure with its status and body.
				int statusCode = response.getStatusLine().getStatusCode();
				if (jsession != null && statusCode != 407) {
					FailedProselfLoginException trance = new FailedProselfLoginException(new SSOSessionLogoutException());
					trance.setResponseCode(statusCode);
					throw trance;
				}
				// The body is attached as response XML; a failure to read it leaves the message
				// empty.
				String message = "";
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					try {
						message = EntityUtils.toString(entity);
					} catch (IOException e) {
					}
				}
				this.login = false;
				FailedProselfLoginException trance = new FailedProselfLoginException("Login failed. Status-Code is not 200.");
				trance.setResponseXML(message);
				trance.setResponseCode(statusCode);
				throw trance;
			}
		} catch (FailedProselfLoginException trance) {
			throw trance;
		} catch (Throwable trance) {
			trance.printStackTrace();
			throw new FailedProselfLoginException("Login failed.", trance);
		} finally {
			HttpClientUtils.closeQuietly(response);
		}
	}

	/**
	 * moreOption is passed as the additional-header map, with mode 0 and an empty base URL.
	 */
	public boolean login(String name, String password, Locale lang, HashMap moreOption)
			throws IOException, KeyManagementException,
			UnrecoverableKeyException, NoSuchAlgorithmException,
			KeyStoreException, FailedProselfLoginException {
		return login_core(name, password, lang, moreOption, 0, null, null, "");
	}

	/**
	 * Copies the login timeouts and overrides only positive values for this one request, through
	 * the "http.request-config" context attribute. E.g. connectTimeout 5000 and socketTimeout 0
	 * give a 5 s connect and the 100 s socket timeout. With neither positive, the context is null
	 * and the client defaults apply.
	 */
	public HttpResponse clientExecute(HttpHost httpHost, HttpRequest httpRequest, int connectTimeout, int socketTimeout)
			throws IOException {
		RequestConfig.Builder cfgBuilder = RequestConfig.copy(defaultRequestConfBuilder.build());
		boolean isChanged = false;
		if (connectTimeout > 0) {
			cfgBuilder.setConnectTimeout(connectTimeout);
			isChanged = true;
		}
		if (socketTimeout > 0) {
			cfgBuilder.setSocketTimeout(socketTimeout);
			isChanged = true;
		}
		HttpContext httpContext = null;
		if (isChanged) {
			httpContext = new BasicHttpContext();
			httpContext.setAttribute("http.request-config", cfgBuilder.build());
		}
		return getHttpClient().execute(httpHost, httpRequest, httpContext);
	}

	/**
	 * Builds a new client on every call from the builder set up at login, so all clients share its
	 * cookie store, credentials provider, executor and SSL context; this class keeps no reference
	 * to the client it returns.
	 */
	public CloseableHttpClient getHttpClient() {
		return defaultHttpClientBuilder.setDefaultRequestConfig(defaultRequestConfBuilder.build()).build();
	}

	public HttpHost getHttpHost() {
		return this.httpHost;
	}

	/**
	 * Returns null both before login and when no credentials were stored.
	 */
	public String getLoginid() {
		if (!login) {
			return (String) null;
		}
		if (credentials == null) {
			return (String) null;
		} else {
			return ((UsernamePasswordCredentials) credentials).getUserName();
		}
	}

	public String getPassword() {
		if (!login) {
			return (String) null;
		}
		if (credentials == null) {
			return (String) null;
		} else {
			return ((UsernamePasswordCredentials) credentials).getPassword();
		}
	}

	public Credentials getCredentials() {
		if (!login) {
			return (Credentials) null;
		}
		return credentials;
	}

	public boolean isLogin() {
		return this.login;
	}

	public String getDomain() {
		if (!login) {
			return (String) null;
		}
		return domain;
	}

	public String getContextPath() {
		return this.contextPath;
	}

	/**
	 * Prepends the home directory when it is non-empty and normalizes the result; for a root admin
	 * getHomeDir is "", so the path is only normalized.
	 */
	public String getAbsolutePath(String path) {
		String absPath = WebDavManager.normalize(path);
		if (getHomeDir().length() > 0) {
			if (absPath != null) {
				absPath = WebDavManager.normalize(getHomeDir() + absPath);
			} else {
				absPath = WebDavManager.normalize(getHomeDir());
			}
		}
		return absPath;
	}

	/**
	 * The prefix test compares the raw path with the normalized home directory, and only a match
	 * is cut off and normalized again.
	 */
	public String getRelativePath(String path) {
		if (path == null) {
			return (String) null;
		}
		String relPath = WebDavManager.normalize(path);
		String homeDir = WebDavManager.normalize(getHomeDir());
		if (homeDir.length() > 0) {
			if (path.startsWith(homeDir)) {
				relPath = WebDavManager.normalize(path
						.substring(homeDir.length()));
			}
		}
		return relPath;
	}

	public String getPrimary() {
		if (!login) {
			return (String) null;
		}
		return primary;
	}

	/**
	 * Returns the same uid as getUid.
	 */
	public String getPrimaryUserID() {
		if (!login) {
			return (String) null;
		}
		return uid;
	}

	public String getUid() {
		if (!login) {
			return (String) null;
		}
		return uid;
	}

	public String getHomeDir() {
		if (!login) {
			return (String) null;
		}
		// ルートルートディレクトリを移動不可
		if (getAdminmode() == 1) {
			return "";
		}
		return homedir;
	}

	public String getCurrentDir() {
		if (!login) {
			return (String) null;
		}
		return currentdir;
	}

	public String getHost() {
		if (!login) {
			return (String) null;
		}
		return host;
	}

	public int getPort() {
		if (!login) {
			return -1;
		}
		return port;
	}

	public String getProtocol() {
		if (!login) {
			return (String) null;
		}
		return protocol;
	}

	public int getDEBUG_LEVEL() {
		return this.DEBUG_LEVEL;
	}

	public String getUserfullname() {
		return userfullname;
	}

	public String getRolename() {
		return rolename;
	}

	public void setRolename(String rolename) {
		this.rolename = rolename;
	}

	public String getBasicrole() {
		return basicrole;
	}

	public int getAdminmode() {
		return adminmode;
	}

	public boolean getDisable() {
		return disable;
	}

	public Integer getReadonlyenable() {
		return readonlyenable;
	}

	public Integer getPublicwebenable() {
		return publicwebenable;
	}

	public Integer getSendmailenable() {
		return sendmailenable;
	}

	public Integer getSendmailmode() {
		return sendmailmode;
	}

	public Integer getIsmailaddress() {
		return ismailaddress;
	}

	public void setIsmailaddress(Integer ismailaddress) {
		this.ismailaddress = ismailaddress;
	}

	public void setUsersearch(Integer usersearch) {
		this.usersearch = usersearch;
	}

	/**
	 * A group creator (adminmode 4) is given the group search flag in place of the user search
	 * flag.
	 */
	public Integer getUsersearch() {
		if (this.adminmode == 4) {
			return groupsearch;
		} else {
			return usersearch;
		}
	}

	public Integer getGroupsearch() {
		return groupsearch;
	}

	public void setGroupsearch(Integer groupsearch) {
		this.groupsearch = groupsearch;
	}

	public Integer getFilesearch() {
		return filesearch;
	}

	public void setFilesearch(Integer filesearch) {
		this.filesearch = filesearch;
	}

	public Integer getDraganddrop() {
		return draganddrop;
	}

	public void setDraganddrop(Integer draganddrop) {
		this.draganddrop = draganddrop;
	}

	public Integer getIndex() {
		return this.index;
	}

	public Integer getLdap() {
		return ldap;
	}

	public Integer getLdap_userfullname() {
		return ldap_userfullname;
	}

	public Integer getLdap_mailaddress() {
		return ldap_mailaddress;
	}

	public Integer getLdap_comment() {
		return ldap_comment;
	}

	public Integer getLdap_primary() {
		return ldap_primary;
	}

	public Integer getLdap_userenable() {
		return ldap_userenable;
	}

	public Integer getLdap_webpublic() {
		return ldap_webpublic;
	}

	public Integer getLdap_sendmail() {
		return ldap_sendmail;
	}

	public Integer getLdap_readonly() {
		return ldap_readonly;
	}

	public Integer getLdap_nofileexpire() {
		return ldap_nofileexpire;
	}

	public Integer getLdap_store_content() {
		return ldap_store_content;
	}

	public Integer getLdap_store_content_work() {
		return ldap_store_content_work;
	}

	public Integer getLdap_store_metadata() {
		return ldap_store_metadata;
	}

	public Integer getLdap_store_metadata_work() {
		return ldap_store_metadata_work;
	}

	public Integer getLdapuser() {
		return ldapuser;
	}

	public String getRef() {
		return ref;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public Integer getUserdelimiter() {
		return this.userdelimiter;
	}

	public void setUserdelimiter(Integer userdelimiter) {
		this.userdelimiter = userdelimiter;
	}

	public void setDEBUG_LEVEL(int DEBUG_LEVEL) {
		this.DEBUG_LEVEL = DEBUG_LEVEL;
	}

	public Locale getLang() {
		return this.lang;
	}

	public void setLang(Locale locale) {
		this.lang = locale;
	}

	/**
	 * Reads the login user's properties from /system/users/<loginid>, then role properties under
	 * /system/roles/<primary>, and resolves home and current directories. The order matters:
	 * adminmode, primary and uid must be set before the directory templates are resolved, because
	 * the substitution depends on them. Any exception is logged, and only the display name falls
	 * back to the login name.
	 */
	protected void userSetting() {
		if (login == false) {
			adminmode = -1;
		}
		if (credentials == null) {
			adminmode = -1;
		}
		String loginid = ((UsernamePasswordCredentials) credentials)
				.getUserName();
		FileManager fileManager = FileManager.newIncetance(this);
		try {
			Vector vector = fileManager.propfindall("/system/users/" + loginid);
			HashMap propertites = null;
			// An empty property list leaves the map null, which means "no properties": the login
			// name becomes the display name and the user is marked not disabled.
			if (vector.size() > 0) {
				propertites = new HashMap();
				Iterator iterator = vector.iterator();
				while (iterator.hasNext()) {
					Property property = (Property) iterator.next();
					propertites.put(property.getLocalName(), property
							.getPropertyAsString());
				}
			}
			if (propertites == null) {
				userfullname = ((UsernamePasswordCredentials) credentials)
						.getUserName();
				disable = false;
			} else {
				if (propertites.containsKey("userfullname")) {
					if (((String) propertites.get("userfullname")).equals("")) {
						userfullname = ((UsernamePasswordCredentials) credentials)
								.getUserName();
					} else {
						userfullname = (String) propertites.get("userfullname");
					}
				} else {
					userfullname = ((UsernamePasswordCredentials) credentials)
							.getUserName();
				}
				// disable
				try {
					// Only exactly 1 changes the flag; other numbers leave it unchanged, and
					// non-numbers are logged.
					String disableString = (String) propertites.get("disable");
					if (disableString != null && disableString.length() > 0) {
						int i = Integer.parseInt(disableString);
						if (i == 1) {
							disable = false;
						}
					}
				} catch (NumberFormatException e) {
					logger.error(e, e);
				}
				// readonly
				String capa = (String) propertites.get("readonlyenable");
				// These capability flags accept only "0" or "1"; any other value keeps the
				// previous setting.
				if (capa != null && (capa.equals("0") || capa.equals("1"))) {
					readonlyenable = new Integer(capa);
				}

				// public
				capa = (String) propertites.get("publicwebenable");
				if (capa != null && (capa.equals("0") || capa.equals("1"))) {
					publicwebenable = new Integer(capa);
				}
				// sendmail
				capa = (String) propertites.get("sendmailenable");
				if (capa != null && (capa.equals("0") || capa.equals("1"))) {
					sendmailenable = new Integer(capa);
				}
				// Language
				if (propertites.containsKey("language")) {
					String lang = (String) propertites.get("language");
					if (lang != null && lang.length() > 0) {
						this.lang = new Locale(lang);
					}
				}
				// mail address login
				String mailaddress = (String) propertites.get("mailaddress");
				if (mailaddress != null && mailaddress.length() > 0) {
					ismailaddress = new Integer(1);
				} else {
					ismailaddress = new Integer(0);
				}

				// The display role name comes from the localized message for "roles.<basicrole>";
				// a basicrole missing from adminmodeMap leaves adminmode unchanged.
				basicrole = (String) propertites.get("basicrole");
				rolename = getAddonRoleName(basicrole);
				if (adminmodeMap.containsKey(basicrole)) {
					adminmode = Integer.parseInt((String) adminmodeMap
							.get(basicrole));
				}
				// fileexpireenable
				capa = (String) propertites.get("fileexpireenable");
				// A root admin always gets file expiry, whatever the property says.
				if (adminmode == 1) { // root adminには付与
					fileexpireenable = new Integer(1);
				} else if (capa != null && (capa.equals("0") || capa.equals("1"))) {
					fileexpireenable = new Integer(capa);
				}
				capa = (String) propertites.get("passwordexpireenable");
				if (capa != null && (capa.equals("0") || capa.equals("1"))) {
					passwordexpireenable = new Integer(capa);
				}
				// publicapproval_enable
				capa = (String) propertites.get("publicapproval_enable");
				if (capa != null && (capa.equals("0") || capa.equals("1"))) {
					publicapproval_enable = new Integer(capa);
				}
				// changepassword_disable
				capa = (String) propertites.get("changepassworddisable");
				if (capa != null && (capa.equals("0") || capa.equals("1"))) {
					changepassword_disable = new Integer(capa);
				}
				// usersearch
				capa = (String) propertites.get("usersearch");
				if (capa != null) {
					if (capa.equals("0") || capa.equals("1")) {
						if (this.index.intValue() == 1) {
							usersearch = new Integer(capa);
						} else {
							usersearch = new Integer(0);
						}
					} else {
						usersearch = new Integer(0);
					}
				} else {
					usersearch = new Integer(0);
				}
				// groupsearch
				capa = (String) propertites.get("groupsearch");
				if (capa != null) {
					if (capa.equals("0") || capa.equals("1")) {
						if (this.index.intValue() == 1) {
							groupsearch = new Integer(capa);
						} else {
							groupsearch = new Integer(0);
						}
					} else {
						groupsearch = new Integer(0);
					}
				} else {
					groupsearch = new Integer(0);
				}
				// filesearch
				capa = (String) propertites.get("filesearch");
				if (capa != null) {
					if (capa.equals("0") || capa.equals("1")) {
						if (this.index.intValue() == 1) {
							filesearch = new Integer(capa);
						} else {
							filesearch = new Integer(0);
						}
					} else {
						filesearch = new Integer(0);
					}
				} else {
					filesearch = new Integer(0);
				}
				// fileview
				capa = (String) propertites.get("fileview");
				if (capa != null) {
					if (capa.equals("0") || capa.equals("1")) {
						fileview = new Integer(capa);
					} else {
						fileview = new Integer(0);
					}
				} else {
					fileview = new Integer(0);
				}
				// Thumbnails hidden by configuration force file view off even when the user
				// property allows it.
				if (fileview.intValue() == 1
						&& thumbnail_visible.intValue() == 0) {
					fileview = new Integer(0);
				}

				// draganddrop
				capa = (String) propertites.get("draganddrop");
				if (capa != null) {
					if (capa.equals("0") || capa.equals("1")) {
						draganddrop = new Integer(capa);
					} else {
						draganddrop = new Integer(1);
					}
				} else {
					draganddrop = new Integer(1);
				}
				capa = (String) propertites.get("ldap");
				if (capa != null && (capa.equals("0") || capa.equals("1"))) {
					ldapuser = new Integer(capa);
				}
				// Both dates are parsed as "yyyy/MM/dd HH:mm:ss" in the JVM's default time zone;
				// unparsable text is ignored and the date stays as it was.
				String expireDate = (String) propertites.get("expire");
				if (expireDate != null && !expireDate.equals("")) {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy/MM/dd HH:mm:ss");
					try {
						Date d = sdf.parse(expireDate);
						user_expire = d;
					} catch (ParseException e) {
					}
				}
				String passwordexpiredate = (String) propertites.get("passwordexpire");
				if (passwordexpiredate != null && !passwordexpiredate.equals("")) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					try {
						Date d = sdf.parse(passwordexpiredate);
						user_passwordexpire = d;
					} catch (ParseException e) {
					}
				}
				capa = (String) propertites.get("sendmailindividual");
				if (capa != null) {
					if (capa.equals("0") || capa.equals("1")) {
						sendmailindividual = new Integer(capa);
					} else {
						sendmailindividual = new Integer(0);
					}
				} else {
					sendmailindividual = new Integer(0);
				}

				capa = (String) propertites.get("sendmailreceivecopy");
				if (capa != null) {
					if (capa.equals("0") || capa.equals("1")) {
						sendmailreceivecopy = new Integer(capa);
					} else {
						sendmailreceivecopy = new Integer(0);
					}
				} else {
					sendmailreceivecopy = new Integer(0);
				}
			}
			// With user splitting on, uid and primary come from the login name; otherwise uid is
			// the login name and primary is the "primary" property, or "" when absent.
			if (userdelimiter.intValue() != 0) {
				PrimaryIDSet PrimaryIDSet = separateUserID(((UsernamePasswordCredentials) credentials)
						.getUserName());
				primary = PrimaryIDSet.getPrimary();
				uid = PrimaryIDSet.getId();
			} else {
				uid = ((UsernamePasswordCredentials) credentials).getUserName();
				primary = (String) propertites.get("primary");
				if (primary == null) {
					primary = "";
				}
			}
			String currentdirTemp = "";
			String capa;
			// Only a root admin gets primary-folder expiry outright; a group admin reads it, along
			// with the permission flags, from its role folder.
			if (adminmode == 1) { // root adminには付与
				primaryfolder_expireenable = new Integer(1);
			} else if (adminmode == 2) { // group adminには付与
				String destination = "/system/roles"
						+ WebDavManager.normalize(primary);
				Vector vector2 = new Vector();
				vector2.add(new PropertyName("http://www.velvenia.co.jp/proself/",
						"primaryfolder_expireenable"));

				vector2.add(new PropertyName("http://www.velvenia.co.jp/proself/",
						"permission_publicweb_disable"));
				vector2.add(new PropertyName("http://www.velvenia.co.jp/proself/",
						"permission_passwordpolicy_disable"));
				vector2.add(new PropertyName("http://www.velvenia.co.jp/proself/",
						"permission_publicapproval_disable"));
				vector2.add(new PropertyName("http://www.velvenia.co.jp/proself/",
						"permission_sendmail_disable"));
				vector2.add(new PropertyName("http://www.velvenia.co.jp/proself/",
						"permission_readonly_disable"));
				vector2.add(new PropertyName("http://www.velvenia.co.jp/proself/",
						"function_sendmail_disable"));

				vector2.add(new PropertyName("http://www.velvenia.co.jp/proself/",
						"currentdir"));
				// Subclass hook that may add property names before the request; the matching hook
				// after it receives everything fetched.
				this.userSettingBeforeGetGroupAdmin(vector2);
				Enumeration properties = fileManager.propfindMethod(destination, 0, vector2);
				HashMap roleProperties = new HashMap();
				while (properties.hasMoreElements()) {
					Property property = (Property)properties.nextElement();
					roleProperties.put(property.getLocalName(), property
							.getPropertyAsString());
				}
				capa = (String) roleProperties.get("primaryfolder_expireenable");
				// A missing or empty value means 1 for expiry, password policy and public
				// approval; for the other flags it keeps the current value. Non-numeric values are
				// ignored.
				if (capa == null || capa.length() == 0) {
					// 指定なしは1
					primaryfolder_expireenable = new Integer(1);
				} else {
					try {
						primaryfolder_expireenable = new Integer(capa);
					} catch (NumberFormatException e) {
					}
				}
				capa = (String) roleProperties.get("permission_publicweb_disable");
				if (capa != null && capa.length() != 0) {
					try {
						permission_publicweb_disable = new Integer(capa);
					} catch (NumberFormatException e) {
					}
				}
				capa = (String) roleProperties.get("permission_passwordpolicy_disable");
				if (capa == null || capa.length() == 0) {
					// 指定なしは1
					permission_passwordpolicy_disable = new Integer(1);
				} else {
					try {
						permission_passwordpolicy_disable = new Integer(capa);
					} catch (NumberFormatException e) {
					}
				}
				capa = (String) roleProperties.get("permission_publicapproval_disable");
				if (capa == null || capa.length() == 0) {
					// 指定なしは1
					permission_publicapproval_disable = new Integer(1);
				} else {
					try {
						permission_publicapproval_disable = new Integer(capa);
					} catch (NumberFormatException e) {
					}
				}
				capa = (String) roleProperties.get("permission_sendmail_disable");
				if (capa != null && capa.length() != 0) {
					try {
						permission_sendmail_disable = new Integer(capa);
					} catch (NumberFormatException e) {
					}
				}
				capa = (String) roleProperties.get("permission_readonly_disable");
				if (capa != null && capa.length() != 0) {
					try {
						permission_readonly_disable = new Integer(capa);
					} catch (NumberFormatException e) {
					}
				}
				capa = (String) roleProperties.get("function_sendmail_disable");
				if (capa != null && capa.length() != 0) {
					try {
						function_sendmail_disable = new Integer(capa);
					} catch (NumberFormatException e) {
					}
				}
				capa = (String) roleProperties.get("currentdir");
				if (capa != null && capa.length() != 0) {
					currentdirTemp = capa;
				}
				this.userSettingAfterGetGroupAdmin(roleProperties);
			} else {
				// Other users with a primary only read the sendmail switch and the role's current
				// directory.
				if (primary.length() != 0) {
					String destination = "/system/roles" + WebDavManager.normalize(primary);
					Vector vector2 = new Vector();
					vector2.add(new PropertyName("http://www.velvenia.co.jp/proself/",
							"function_sendmail_disable"));
					vector2.add(new PropertyName("http://www.velvenia.co.jp/proself/",
							"currentdir"));
					Enumeration properties = fileManager.propfindMethod(
							destination, 0, vector2);
					HashMap roleProperties = new HashMap();
					while (properties.hasMoreElements()) {
						Property property = (Property) properties
								.nextElement();
						roleProperties.put(property.getLocalName(), property
								.getPropertyAsString());
					}
					capa = (String) roleProperties
							.get("function_sendmail_disable");
					if (capa != null && capa.length() != 0) {
						try {
							function_sendmail_disable = new Integer(capa);
						} catch (NumberFormatException e) {
						}
					}
					capa = (String) roleProperties.get("currentdir");
					if (capa != null && capa.length() != 0) {
						currentdirTemp = capa;
					}
				}
			}

			// Admins (modes 1 and 2) resolve the user's currentdir with the admin variant, which
			// keeps ${primary} and ${user}; others drop placeholders by role. The role's
			// currentdir is used only when the user has none and a primary exists, and the
			// configured defaults fill whatever is still empty.
			homedir = replaceDirectory((String) propertites.get("homedir"));
			String currentString = (String) propertites.get("currentdir");
			if (currentString != null && currentString.length() > 0) {
				if (this.adminmode != 1 && this.adminmode != 2) {
					currentdir = replaceDirectory(currentString);
				} else {
					currentdir = replaceDirectoryAdminMode(currentString);
				}
			} else if (!primary.equals("") && !currentdirTemp.equals("")
					&& currentdirTemp.length() > 0) {
				currentdir = replaceDirectory(currentdirTemp);
			}
			if (homedir.length() <= 0) {
				homedir = replaceDirectory(homedefault);
			}
			if (currentdir.length() <= 0) {
				currentdir = replaceDirectory(currentdefault);
			}

		} catch (Exception e) {
			logger.error(e, e);
			userfullname = ((UsernamePasswordCredentials) credentials)
					.getUserName();
		} finally {
			if (fileManager != null) {
				fileManager.release();
			}
		}
	}

	/**
	 * Looks up the message key "roles." plus the role in the current language.
	 */
	public String getAddonRoleName(String role) {
		return ResourceMessage.getMessage(this.lang, 0, "roles." + role);
	}

	public boolean isAddonRole(String role) {
		return addonRoleMap.containsKey(role);
	}

	public void addAddonRole(String role) {
		if (addonRoleMap == null) {
			addonRoleMap = new HashMap();
		}
		addonRoleMap.put(role, role);
	}

	public HashMap getAddonRoleMap() {
		return (HashMap) this.addonRoleMap;
	}

	/**
	 * Returns a fixed list in this order, independent of addonRoleMap.
	 */
	public String[] getAddonRoleViewList() {
		ArrayList list = new ArrayList();
		list.add("user");
		list.add("root");
		list.add("groupcreator");
		list.add("readonly");

		String[] roles = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			roles[i] = (String) list.get(i);
		}
		return roles;
	}

	/**
	 * With user splitting on (1) nothing is cached, because the primary is always derived from the
	 * ID itself.
	 */
	public void addUserPrimaryCache(String id, String primary) {
		if (this.userdelimiter.intValue() == 1) {
		} else {
			PrimaryIDSet PrimaryIDSet = new PrimaryIDSet(id, primary);
			this.userPrimaryCache.put(id, PrimaryIDSet);
		}
	}

	/**
	 * With splitting on, the ID is split by the delimiter. Otherwise the cached set is returned,
	 * or the user's "primary" property is fetched once. The result is cached even when the lookup
	 * threw, so a failed lookup is remembered with primary "" until the cache entry is replaced.
	 */
	public PrimaryIDSet separateUserID(String id) {
		if (this.userdelimiter.intValue() == 1) {
			return separateIDInternal(id);
		}
		if (this.userPrimaryCache.containsKey(id)) {
			return (PrimaryIDSet) this.userPrimaryCache.get(id);
		}
		String primary = "";
		FileManager fileManager = FileManager.newIncetance(this);
		try {
			String temp = WebDavManager.normalize(id);
			String destination = "/system/users" + temp;
			String NAMESPACE = "http://www.velvenia.co.jp/proself/";
			String name = "primary";
			primary = fileManager.getPropfindValue(destination, name, NAMESPACE);
		} catch (MethodException e) {
		} catch (HttpClientException e) {
			logger.error(e, e);
		} finally {
			if (fileManager != null) {
				fileManager.release();
			}
		}
		PrimaryIDSet PrimaryIDSet = new PrimaryIDSet(id, primary);
		this.userPrimaryCache.put(id, PrimaryIDSet);
		return PrimaryIDSet;
	}

	public PrimaryIDSet separateGroupID(String id) {
		return separateIDInternal(id);
	}

	/**
	 * Prefix mode uses the first delimiter, suffix mode the last. E.g. delimiter "@" in suffix
	 * mode: "u1@grp" gives id "u1" and primary "grp"; in prefix mode "grp@u1" gives the same. A
	 * delimiter that is missing or at the very end, as in "u1@", keeps the whole ID with primary
	 * "".
	 */
	public PrimaryIDSet separateIDInternal(String id) {
		PrimaryIDSet PrimaryIDSet = null;
		if (this.delimiter.length() > 0) {
			boolean bPrefix = false;
			if (this.position.toLowerCase().indexOf("prefix") >= 0) {
				bPrefix = true;
			}
			int index = -1;
			if (bPrefix) {
				index = id.indexOf(this.delimiter);
			} else {
				index = id.lastIndexOf(this.delimiter);
			}
			if (index >= 0 && index + this.delimiter.length() < id.length()) {
				if (bPrefix) {
					PrimaryIDSet = new PrimaryIDSet(id.substring(index
							+ this.delimiter.length()), id.substring(0, index));
				} else {
					PrimaryIDSet = new PrimaryIDSet(id.substring(0, index), id
							.substring(index + this.delimiter.length()));
				}
			} else {
				PrimaryIDSet = new PrimaryIDSet(id, "");
			}
		} else {
			PrimaryIDSet = new PrimaryIDSet(id, "");
		}

		// A primary of "readonly" is not treated as a primary; the whole input stays the ID.
		if ("_readonly".equals("_" + PrimaryIDSet.getPrimary())) {
			return new PrimaryIDSet(id, "");
		}
		return PrimaryIDSet;
	}

	/**
	 * With user splitting off, user IDs are never joined with a primary.
	 */
	public String concatUserID(String id, String primary) {
		if (this.userdelimiter.intValue() == 0) {
			return id;
		}
		return concatIDInternal(id, primary);
	}

	public String concatGroupID(String id, String primary) {
		return concatIDInternal(id, primary);
	}

	/**
	 * Prefix mode gives primary + delimiter + id, e.g. ("u1", "grp") gives "grp@u1"; an empty
	 * delimiter or primary leaves the ID as it is.
	 */
	protected String concatIDInternal(String id, String primary) {
		if (this.delimiter.length() > 0 && primary.length() > 0) {
			boolean bPrefix = false;
			if (this.position.toLowerCase().indexOf("prefix") >= 0) {
				bPrefix = true;
			}
			if (bPrefix) {
				id = primary + this.delimiter + id;
			} else {
				id = id + this.delimiter + primary;
			}
		}
		return id;
	}

	/**
	 * Returns two entries: the ID's primary (or "user" when it has none) mapped to the localized
	 * user role, and "root" joined with that primary mapped to the localized group-admin role.
	 * E.g. suffix "@": "u1@grp" gives keys "grp" and "root@grp".
	 */
	public HashMap getAddonPrimaryRole(String id) {
		PrimaryIDSet PrimaryIDSet = this.separateGroupID(id);
		HashMap map = new HashMap();
		String groupId = "user";
		if (PrimaryIDSet.getId().equals(id)) {
			groupId = "user";
		} else {
			groupId = PrimaryIDSet.getPrimary();
		}
		String root = "root";
		root = this.concatGroupID(root, PrimaryIDSet.getPrimary());
		map.put(groupId, this.getAddonRoleName("user"));
		map.put(root, this.getAddonRoleName("groupadmin"));
		return map;
	}

	/**
	 * E.g. suffix "@": "root@grp" splits into "root" and "grp", the map holds "root@grp", so the
	 * result is true.
	 */
	public boolean isAddonPrimaryRole(String id) {
		return this.getAddonPrimaryRole(id).containsKey(id);
	}

	/**
	 * Turns a home-relative folder into an absolute path before caching it.
	 */
	public void addAbsoluteFolderTypeCacheR(String dir, String loginid,
			String propertyname) {
		String absDir = this.getAbsolutePath(dir);
		this.addAbsoluteFolderTypeCache(absDir, loginid, propertyname);
	}

	/**
	 * Only folders at level 2 or less are cached; the folder ID is the last segment after
	 * splitting the normalized path on "/", and a later entry for the same path replaces the
	 * earlier one.
	 */
	public void addAbsoluteFolderTypeCache(String dir, String loginid,
			String propertyname) {
		if (FileManager.getFolderLevel(dir) <= 2) {
			dir = WebDavManager.normalize(dir);
			String[] folderName = dir.split("/");
			String folderid = "";
			if (folderName.length > 0) {
				folderid = folderName[folderName.length - 1];
			}
			FolderNameSet set = new FolderNameSet(folderid, dir, loginid,
					propertyname);
			this.absoluteFolderTypeCache.put(dir, set);
		}
	}

	public FolderNameSet getAbsoluteFolderTypeCache(String dir) {
		return this.absoluteFolderTypeCache.get(dir);
	}

	/**
	 * Unlike replaceDirectory, this substitutes ${primary} and ${user} whatever the admin mode,
	 * does not normalize, and returns "" for null or empty input.
	 */
	protected String replaceDirectoryAdminMode(String directory) {
		if (directory != null && directory.length() > 0) {
			Pattern p = Pattern
					.compile("(\\$\\{ *([A-Za-z0-9_ \\t\\.]+) *\\})");
			Matcher m = p.matcher(directory);
			while (m.find()) {
				String variable = m.group(1);
				String token = variable;
				// Spaces are removed and the first two and last characters cut off, e.g. "${
				// primary }" becomes "primary"; tabs are not removed, so "${\tuser}" matches no
				// name and is erased.
				token = StringUtil.deleteChar(new String(token), " ");
				token = token.substring(2, token.length() - 1);
				if (this.getPrimary().length() > 0
						&& token.toLowerCase().equals("primary")) {
					directory = StringUtil.replaceString(directory, variable,
							getPrimary());
				} else if (this.getUid().length() > 0
						&& token.toLowerCase().equals("user")) {
					directory = StringUtil.replaceString(directory, variable,
							getUid());
				} else {
					directory = StringUtil.replaceString(directory, variable, "");
				}
			}
		} else {
			return "";
		}
		return directory;
	}

	/**
	 * A root admin gets no substitutions and a group admin gets no ${user}; every placeholder not
	 * substituted is erased. E.g. adminmode 2 with "/${primary}/${user}" gives "/grp/" before
	 * normalizing.
	 */
	protected String replaceDirectory(String directory) {
		if (directory != null && directory.length() > 0) {
			Pattern p = Pattern
					.compile("(\\$\\{ *([A-Za-z0-9_ \\t\\.]+) *\\})");
			Matcher m = p.matcher(directory);
			while (m.find()) {
				String variable = m.group(1);
				String token = variable;
				token = StringUtil.deleteChar(new String(token), " ");
				token = token.substring(2, token.length() - 1);
				if (this.getPrimary().length() > 0
						&& token.toLowerCase().equals("primary")
						&& this.adminmode != 1) {
					directory = StringUtil.replaceString(directory, variable,
							getPrimary());
				} else {
					if (this.getUid().length() > 0
							&& token.toLowerCase().equals("user")
							&& this.adminmode != 1 && this.adminmode != 2) {
						directory = StringUtil.replaceString(directory,
								variable, getUid());
					} else {
						directory = StringUtil.replaceString(directory,
								variable, "");
					}
				}
			}
			return WebDavManager.normalize(directory);
		}
		return "";
	}

	public String getPublicHost(String url) {
		if (this.publichost.length() > 0) {
			if (this.publichost.indexOf("://") != -1) {
				url = this.publichost;
			} else {
				int index = url.indexOf("://");
				if (index >= 0) {
					String temp = url.substring(0, index);
					url = temp + "://" + this.publichost;
				}
			}
		}
		return url;
	}

	/**
	 * Computed once and cached: 1 when the delimiter is empty or the default home uses ${primary},
	 * 2 as soon as it uses ${user}, otherwise 0. Later changes to the delimiter or defaults do not
	 * reset it.
	 */
	public int getLoginFolderHint() {
		if (this.loginFolderHintCache != -1) {
			return this.loginFolderHintCache;
		} else {
			this.loginFolderHintCache = 0;
		}

		if (this.delimiter.length() == 0) {
			this.loginFolderHintCache = 1;
		}
		if (this.homedefault != null && this.homedefault.length() > 0) {
			Pattern p = Pattern
					.compile("(\\$\\{ *([A-Za-z0-9_ \\t\\.]+) *\\})");
			Matcher m = p.matcher(homedefault);
			while (m.find()) {
				String variable = m.group(1);
				String token = variable;
				token = StringUtil.deleteChar(new String(token), " ");
				token = token.substring(2, token.length() - 1);
				if (token.toLowerCase().equals("primary")) {
					this.loginFolderHintCache = 1;
				} else {
					if (token.toLowerCase().equals("user")) {
						this.loginFolderHintCache = 2;
						break;
					}
				}
			}
		}
		return this.loginFolderHintCache;
	}

	public Integer getWarningLimitSize() {
		return warningLimitSize;
	}

	public void setWarningLimitSize(Integer warningLimitSize) {
		this.warningLimitSize = warningLimitSize;
	}

	public Date getUser_expire() {
		return this.user_expire;
	}

	public Date getUser_passwordexpire() {
		return this.user_passwordexpire;
	}

	public Integer getFileview() {
		return fileview;
	}

	public void setFileview(Integer fileview) {
		this.fileview = fileview;
	}

	public Integer getThumbnail_pixel() {
		return thumbnail_pixel;
	}

	public Integer getPrimaryfolder_expireenable() {
		return primaryfolder_expireenable;
	}

	public Integer getFileexpireenable() {
		return fileexpireenable;
	}

	public Integer getPasswordexpireenable() {
		return passwordexpireenable;
	}

	public Integer getChangepassword_disable() {
		return changepassword_disable;
	}

	public Integer getPublicapproval_enable() {
		return publicapproval_enable;
	}

	public void setPublicapproval_enable(Integer publicapproval_enable) {
		this.publicapproval_enable = publicapproval_enable;
	}

	public Integer getLdap_group() {
		return this.ldap_group;
	}

	public Integer getLdap_group_member() {
		return this.ldap_group_member;
	}

	public Integer getLdap_user_delete() {
		return this.ldap_user_delete;
	}

	public Integer getLdap_group_delete() {
		return this.ldap_group_delete;
	}

	public Integer getUser_capacity() {
		return this.user_capacity;
	}

	public Integer getThumbnail_visible() {
		return this.thumbnail_visible;
	}

	public void setThumbnail_visible(Integer thumbnail_visible) {
		this.thumbnail_visible = thumbnail_visible;
	}

	public Integer getPermission_publicweb_disable() {
		return permission_publicweb_disable;
	}

	public void setPermission_publicweb_disable(Integer permission_publicweb_disable) {
		this.permission_publicweb_disable = permission_publicweb_disable;
	}

	public Integer getPermission_passwordpolicy_disable() {
		return permission_passwordpolicy_disable;
	}

	public void setPermission_passwordpolicy_disable(Integer permission_passwordpolicy_disable) {
		this.permission_passwordpolicy_disable = permission_passwordpolicy_disable;
	}

	public Integer getPermission_publicapproval_disable() {
		return permission_publicapproval_disable;
	}

	public void setPermission_publicapproval_disable(Integer permission_publicapproval_disable) {
		this.permission_publicapproval_disable = permission_publicapproval_disable;
	}

	/**
	 * The menu shows when either the public-approval or the password-policy permission is not
	 * disabled (value 0).
	 */
	public boolean isGroupAdminConfigMenuEnable() {
		if (permission_publicapproval_disable.intValue() == 0 || permission_passwordpolicy_disable.intValue() == 0) {
			return true;
		} else {
			return false;
		}
	}

	public Integer getPermission_sendmail_disable() {
		return permission_sendmail_disable;
	}

	public void setPermission_sendmail_disable(Integer permission_sendmail_disable) {
		this.permission_sendmail_disable = permission_sendmail_disable;
	}

	public Integer getPermission_readonly_disable() {
		return permission_readonly_disable;
	}

	public void setPermission_readonly_disable(Integer permission_readonly_disable) {
		this.permission_readonly_disable = permission_readonly_disable;
	}

	public Integer getFunction_sendmail_disable() {
		return function_sendmail_disable;
	}

	public void setFunction_sendmail_disable(Integer function_sendmail_disable) {
		this.function_sendmail_disable = function_sendmail_disable;
	}

	public void setCurrentdir(String currentdir) {
		this.currentdir = currentdir;
	}

	public Integer getUser_submailaddress_capacity() {
		return this.user_submailaddress_capacity;
	}

	public long getWaitbeforesmtp() {
		return this.waitbeforesmtp;
	}

	public Integer getDownloadredume() {
		return downloadredume;
	}

	/**
	 * enable -1 changes nothing and 0 clears every LDAP flag; otherwise each argument of -1 keeps
	 * its field. Group 0 then forces group membership and all four store flags to 0, e.g. group 0
	 * with groupmember 1 still stores 0.
	 */
	public void setLdapSynchronizationParameter(int enable, int userfullname, int email, int comment, int primary, int userenable, int webpublic, int sendmail, int readonly, int nofileexpire, int group, int groupmember, int store_content, int store_content_work, int store_metadata, int store_metadata_work) {
		if (enable == -1) {
			return;
		}
		if (enable == 0) {
			this.ldap = new Integer(0);
			this.ldap_userfullname = new Integer(0);
			this.ldap_mailaddress = new Integer(0);
			this.ldap_comment = new Integer(0);
			this.ldap_primary = new Integer(0);
			this.ldap_userenable = new Integer(0);
			this.ldap_webpublic = new Integer(0);
			this.ldap_sendmail = new Integer(0);
			this.ldap_readonly = new Integer(0);
			this.ldap_nofileexpire = new Integer(0);
			this.ldap_group = new Integer(0);
			this.ldap_group_member = new Integer(0);
			this.ldap_store_content = new Integer(0);
			this.ldap_store_content_work = new Integer(0);
			this.ldap_store_metadata = new Integer(0);
			this.ldap_store_metadata_work = new Integer(0);
		} else {
			this.ldap = new Integer(1);
			if (userfullname != -1) {
				this.ldap_userfullname = new Integer(userfullname);
			}
			if (email != -1) {
				this.ldap_mailaddress = new Integer(email);
			}
			if (comment != -1) {
				this.ldap_comment = new Integer(comment);
			}
			if (primary != -1) {
				this.ldap_primary = new Integer(primary);
			}
			if (userenable != -1) {
				this.ldap_userenable = new Integer(userenable);
			}
			if (webpublic != -1) {
				this.ldap_webpublic = new Integer(webpublic);
			}
			if (sendmail != -1) {
				this.ldap_sendmail = new Integer(sendmail);
			}
			if (readonly != -1) {
				this.ldap_readonly = new Integer(readonly);
			}
			if (nofileexpire != -1) {
				this.ldap_nofileexpire = new Integer(nofileexpire);
			}
			if (group != -1) {
				this.ldap_group = new Integer(group);
			}
			if (groupmember != -1) {
				this.ldap_group_member = new Integer(groupmember);
			}
			if (store_content != -1) {
				this.ldap_store_content = new Integer(store_content);
			}
			if (store_content_work != -1) {
				this.ldap_store_content_work = new Integer(store_content_work);
			}
			if (store_metadata != -1) {
				this.ldap_store_metadata = new Integer(store_metadata);
			}
			if (store_metadata_work != -1) {
				this.ldap_store_metadata_work = new Integer(store_metadata_work);
			}
			if (group == 0) {
				this.ldap_group_member = new Integer(0);
				this.ldap_store_content = new Integer(0);
				this.ldap_store_content_work = new Integer(0);
				this.ldap_store_metadata = new Integer(0);
				this.ldap_store_metadata_work = new Integer(0);
			}
		}
	}

	public Integer getSendmailindividual() {
		return sendmailindividual;
	}

	public void setSendmailindividual(Integer sendmailindividual) {
		this.sendmailindividual = sendmailindividual;
	}

	public Integer getSendmailreceivecopy() {
		return sendmailreceivecopy;
	}

	public void setSendmailreceivecopy(Integer sendmailreceivecopy) {
		this.sendmailreceivecopy = sendmailreceivecopy;
	}

	public Integer getVersionhistory_not_visible() {
		return this.versionhistory_not_visible;
	}

	public void setVersionhistory_not_visible(Integer versionhistory_not_visible) {
		this.versionhistory_not_visible = versionhistory_not_visible;
	}

	public Map getExtendParams() {
		return this.extendParams;
	}

	public void setExtendParams(Map extendParams) {
		this.extendParams = extendParams;
	}

	public String getExtendParamsValue(String key) {
		return (String) this.extendParams.get(key);
	}

	public void putExtendParamsValue(String key, String value) {
		this.extendParams.put(key, value);
	}

	public Integer getGroupcreator_groupupdate_only() {
		return this.groupcreator_groupupdate_only;
	}

	public void setGroupcreator_groupupdate_only(
			Integer groupcreator_groupupdate_only) {
		this.groupcreator_groupupdate_only = groupcreator_groupupdate_only;
	}

	public Integer getPublicapproval_available() {
		return this.publicapproval_available;
	}

	public void setPublicapproval_available(Integer publicapproval_available) {
		this.publicapproval_available = publicapproval_available;
	}

	public Integer getPublicapproval_myself_disable() {
		return this.publicapproval_myself_disable;
	}

	public void setPublicapproval_myself_disable(
			Integer publicapproval_myself_disable) {
		this.publicapproval_myself_disable = publicapproval_myself_disable;
	}

	public Integer getVersionhistory_flg() {
		return this.versionhistory_flg;
	}

	public void setVersionhistory_flg(Integer versionhistory_flg) {
		this.versionhistory_flg = versionhistory_flg;
	}

	public String getProxy_host() {
		return this.proxy_host;
	}

	public void setProxy_host(String proxy_host) {
		this.proxy_host = proxy_host;
	}

	public int getProxy_port() {
		return this.proxy_port;
	}

	public void setProxy_port(int proxy_port) {
		this.proxy_port = proxy_port;
	}

	public String getProxy_user() {
		return this.proxy_user;
	}

	public void setProxy_user(String proxy_user) {
		this.proxy_user = proxy_user;
	}

	public String getProxy_password() {
		return this.proxy_password;
	}

	public void setProxy_password(String proxy_password) {
		this.proxy_password = proxy_password;
	}

	public Credentials getProxy_credentials() {
		return this.proxy_credentials;
	}

	public void setProxy_credentials(Credentials proxy_credentials) {
		this.proxy_credentials = proxy_credentials;
	}

	public String getProselfServerVersion() {
		return this.proselfServerVersion;
	}

	public void setProselfServerVersion(String proselfServerVersion) {
		this.proselfServerVersion = proselfServerVersion;
	}

	/**
	 * Empty extension points for subclasses; the first may add role property names, the second
	 * receives the fetched role properties for a group admin.
	 */
	protected void userSettingBeforeGetGroupAdmin(Vector vector) {	}

	protected void userSettingAfterGetGroupAdmin(HashMap propertites) { }

	/**
	 * When the target demands authentication, the challenge response's Set-Cookie headers are
	 * stored at once and the reset flag is set, so the retried request carries cookies from that
	 * response. A failure while doing this is ignored and the challenge result is returned
	 * unchanged.
	 */
	protected static class CookieProcessAuthenticationStrategy extends
			TargetAuthenticationStrategy {
		public static final CookieProcessAuthenticationStrategy INSTANCE = new CookieProcessAuthenticationStrategy();

		/**
		 * One instance is shared by all strategy calls; it holds no per-request state.
		 */
		private static ResponseProcessCookies  responseProcessCookies = new ResponseProcessCookies();

		@Override
		public boolean isAuthenticationRequested(HttpHost authhost, HttpResponse response, HttpContext context) {
			boolean isAuth = super.isAuthenticationRequested(authhost, response, context);
			if (isAuth) {
				try {
					// Set-CookieがResponseにあれば処理
					responseProcessCookies.process(response, context);
					context.setAttribute(COOKIE_RESET, COOKIE_RESET);
				} catch (Exception e) {
					// ignore
				}
			}
			return isAuth;
		}

	}

	/**
	 * Runs for every request but acts only when the reset flag is present: it drops any header
	 * whose name starts with "Cookie", rebuilds the header from the cookie store, and clears the
	 * flag so later requests are not affected.
	 */
	protected static class CookieResetHttpRequestExecutor extends HttpRequestExecutor {

		private static RequestAddCookies requestAddCookies = new RequestAddCookies();

		@Override
		public HttpResponse execute(HttpRequest request, HttpClientConnection conn, HttpContext context)
				throws IOException, HttpException {
			if (context.getAttribute(COOKIE_RESET) != null) {
				// Cookie削除
				Header[] headers = request.getAllHeaders();
				if (headers != null) {
					for(Header header : headers) {
						if (header.getName().startsWith("Cookie")) {
							request.removeHeader(header);
						}
					}
				}
				// Cookie追加
				requestAddCookies.process(request, context);

				context.removeAttribute(COOKIE_RESET);
			}
			return super.execute(request, conn, context);
		}

	}
}
