/*
 * Logs one account into a WebDAV repository and keeps the resulting repository, FileManager and
 * server domain for later calls. login or ssoLogin reads the server property map from preferences
 * and derives the repository directory from the path and the "hiqzen.server.domain" value. It then
 * opens the repository through RepositoryUtil with custom headers, wraps it in a FileManager and,
 * when the server grants an auto-login window, records it in ProselfApp.autoLoginServerInfos. The
 * static helpers read credentials from Bundle extras and reuse an instance held by ProselfApp for
 * the same values; when there is none, they create an instance and log in by password or single
 * sign-on according to the "single_sign_on" preference. The getters return null until a login has
 * succeeded.
 */
package jp.co.velvenia.proself.client.android.util.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.net.SocketTimeoutException;
import java.util.HashMap;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.exception.PasswordExpiredException;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfo;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.synctool.util.AbstPropertyMap;
import jp.co.velvenia.proself.synctool.util.RepositoryUtil;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.webdav.FileManager;
import jp.co.velvenia.proself.synctool.webdav.WebDavRepository;
import jp.co.velvenia.proself.synctool.webdav.exception.RemoteWipeException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class RepositoryLogin {
	private final Context context;
	/**
	 * Repository index; it selects the preference set used for the property map, key and trust
	 * stores, saved credentials and auto-login time.
	 */
	private final int index;
	private final String user;
	private final String password;
	private final String proxyUser;
	private final String proxyPassword;
	private final String path;
	private String domain = null;

	private AbstPropertyMap map;

	/**
	 * Result of the last login call: -1 until a login succeeds, then 0; a later failed call sets
	 * it back to -1.
	 */
	private int loginResult = -1;
	private WebDavRepository repository = null;
	private FileManager fileManager = null;

	/**
	 * Holds the last non-fatal login failure, either a timeout or a rejected login; nothing here
	 * clears it when a later login succeeds.
	 */
	private FailedProselfLoginException failedProselfLoginException = null;

	public RepositoryLogin(Context context, int index,
			String user, String password, String proxyUser,
			String proxyPassword, String path){
		this.context = context;
        this.index = index;
        this.user = user;
        this.password = password;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
        this.path = path;
	}

	public String getUser(){
		return user;
	}

	/**
	 * Builds a new instance that has not logged in yet from the extras "index", "user",
	 * "password", "proxy_user", "proxy_password" and "path". The path is normalized the same way
	 * the static helpers normalize it before building their lookup key.
	 */
	protected static RepositoryLogin getInstance(Bundle extras, Context context) {
        int index = extras.getInt("index");
        String user = extras.getString("user");
        String password = extras.getString("password");
        String proxyUser = extras.getString("proxy_user");
        String proxyPassword = extras.getString("proxy_password");
        String path = PathUtils.getNormalizedPath(extras.getString("path"));

		RepositoryLogin rl = new RepositoryLogin(context, index, user, password,
				proxyUser, proxyPassword, path);
		return rl;
	}

	/**
	 * Returns the FileManager for the extras' account, or null when the login fails. A cached
	 * instance is used as it is, without a new login, so its FileManager may still be null if its
	 * own login failed. Login exceptions, including remote wipe and password expiry, are only
	 * printed here and become a null result.
	 */
	public static FileManager getFileManager(Intent intent,Context context){
		FileManager fm = null;
		try {
			Bundle extras = intent.getExtras();
			int key_index = extras.getInt("index");
			String user = extras.getString("user");
			String pw = extras.getString("password");
			String pu = extras.getString("proxy_user");
			String pp = extras.getString("proxy_password");
			String path = PathUtils.getNormalizedPath(extras.getString("path"));

			String key = ProselfApp.createKeyString(key_index, user, pw, pu, pp, path);

			RepositoryLogin rl = ProselfApp.getRepositoryLogin(key);
			if(rl == null){
				rl = getInstance(extras, context);
				// The login method comes from this index's preferences, not from the extras: true
				// selects ssoLogin with the "sso_token" extra, false selects a password login.
				SharedPreferences pref = RepositoryPreferences.getPrefs(context, extras.getInt("index", -1));
				boolean is_sso = pref.getBoolean("single_sign_on", false);
                if (is_sso) {
                    // single sign on
                    String sso_token = extras.getString("sso_token");
                    int result = rl.ssoLogin(sso_token, extras.getString("user"));
                    if (result == 0) {
                        fm = rl.getFileManager();
                    }
                } else {
                    int result = rl.login();
                    if (result == 0) {
                        fm = rl.getFileManager();
                    }
                }
			}else{
				fm = rl.getFileManager();
			}
		} catch (FailedProselfLoginException e) {e.printStackTrace();}

		return fm;
	}

    /**
     * Same lookup and login as the Intent overload, but it takes the extras directly.
     */
    public static FileManager getFileManager(Bundle extras,Context context){
        FileManager fm = null;
        try {
            int key_index = extras.getInt("index");
            String user = extras.getString("user");
            String pw = extras.getString("password");
            String pu = extras.getString("proxy_user");
            String pp = extras.getString("proxy_password");
            String path = PathUtils.getNormalizedPath(extras.getString("path"));

            String key = ProselfApp.createKeyString(key_index, user, pw, pu, pp, path);

            RepositoryLogin rl = ProselfApp.getRepositoryLogin(key);
            if(rl == null){
                rl = getInstance(extras, context);
                SharedPreferences pref = RepositoryPreferences.getPrefs(context, extras.getInt("index", -1));
                boolean is_sso = pref.getBoolean("single_sign_on", false);
                if (is_sso) {
                    // single sign on
                    String sso_token = extras.getString("sso_token");
                    int result = rl.ssoLogin(sso_token, extras.getString("user"));
                    if (result == 0) {
                        fm = rl.getFileManager();
                    }
                } else {
                    int result = rl.login();
                    if (result == 0) {
                        fm = rl.getFileManager();
                    }
                }
            }else{
                fm = rl.getFileManager();
            }
        } catch (FailedProselfLoginException e) {e.printStackTrace();}

        return fm;
    }

	/**
	 * Same lookup and login as getFileManager, but returns the normalized server domain that a
	 * login read from the property map.
	 */
	public static String getDomain(Bundle extras,Context context){
		String domain = null;
		try {
			int key_index = extras.getInt("index");
			String user = extras.getString("user");
			String pw = extras.getString("password");
			String pu = extras.getString("proxy_user");
			String pp = extras.getString("proxy_password");
			String path = PathUtils.getNormalizedPath(extras.getString("path"));

			String key = ProselfApp.createKeyString(key_index, user, pw, pu, pp, path);

			RepositoryLogin rl = ProselfApp.getRepositoryLogin(key);
			if(rl == null){
				rl = getInstance(extras, context);
				SharedPreferences pref = RepositoryPreferences.getPrefs(context, extras.getInt("index", -1));
				boolean is_sso = pref.getBoolean("single_sign_on", false);
                if (is_sso) {
                    // single sign on
                    String sso_token = extras.getString("sso_token");
                    int result = rl.ssoLogin(sso_token, extras.getString("user"));
                    if (result == 0) {
                        domain = rl.getDomain();
                    }
                } else {
                    int result = rl.login();
                    if (result == 0) {
                        domain = rl.getDomain();
                    }
                }
			}else{
				domain = rl.getDomain();
			}
		} catch (FailedProselfLoginException e) {e.printStackTrace();}
		// This runs on every path, so a failed login also sets the app-wide domain to null.
		ProselfApp.setDomain(domain);
		return domain;
	}

	public AbstPropertyMap getAbstPropertyMap(){
		return this.map;
	}

	public WebDavRepository getWebDavRepository(){
		return this.repository;
	}

	public FileManager getFileManager(){
		return this.fileManager;
	}

	public String getDomain(){
		return this.domain;
	}

	public void setDomain(String value){
		this.domain = value;
	}

	public FailedProselfLoginException getFailedProselfLoginException(){
		return failedProselfLoginException;
	}

	public void setFailedProselfLoginException(FailedProselfLoginException failedProselfLoginException){
		this.failedProselfLoginException = failedProselfLoginException;
	}

	public int getLoginResult(){
		return loginResult;
	}

	/**
	 * Password login without the Password-Update header.
	 */
	public int login()
			throws FailedProselfLoginException{
		return login(null);
	}
	/**
	 * Single sign-on form of login(String): it authenticates with the ticket instead of the stored
	 * password and stores the ticket in the auto-login record; the rest of the flow matches. The
	 * user argument goes only to RepositoryUtil, while the auto-login checks and the record use
	 * the instance's own user field.
	 */
	public int ssoLogin(String ticket, String user)
			throws FailedProselfLoginException{
        int loginResult = -1;
        // A null property map skips every step and returns -1 without recording a failure.
        map = RepositoryPreferences.getPropertyMap(context, index, proxyUser, proxyPassword);
        if (map != null) {
            String domain = map.getPropertyMap().get("hiqzen.server.domain");
            this.setDomain(PathUtils.getNormalizedPath(domain));
            String dir = PathUtils.removeDomain(this.domain,path);
            HashMap headers = createHeaders();

            headers.put("X-NG-Device-ID", AppPreferences.getDeviceId(context));

            try {
                repository = RepositoryUtil.getSSORepository(ticket, user, map, dir, headers);
            } catch (SocketTimeoutException e) {
                this.setFailedProselfLoginException(new FailedProselfLoginException(e));
            } catch (FailedProselfLoginException e) {
                repository = null;
                // Remote wipe is rethrown as it is. A message containing "Password Expired"
                // becomes a new exception whose cause is PasswordExpiredException, so callers can
                // test the cause type. Any other rejection is stored and the method returns -1.
                if (e.getCause() instanceof RemoteWipeException) {
                    throw e;
                } else if (e.getMessage().indexOf("Password Expired") != -1) {
                    throw new FailedProselfLoginException(new PasswordExpiredException());
                }
                this.setFailedProselfLoginException(e);
            }
            if(repository != null){
                fileManager = FileManager.newIncetance(repository);
                if(fileManager != null) {
                    fileManager.setDefaultHeader(createHeaders());
                    initDomain(index, this.user, password, proxyUser, proxyPassword, dir);
                    loginResult = 0;
                }
                if(repository.autoLoginTime > System.currentTimeMillis()){
                    String u = RepositoryPreferences.getUser(context, index);
                    String p = RepositoryPreferences.getPassword(context, index);
                    if(this.user.equals(u) && password.equals(p)){
                        RepositoryPreferences.setAutoLoginTime(context, index, repository.autoLoginTime);
                    }
                    String key = new String(Hex.encodeHex(DigestUtils.md5(dir + this.user)));
                    AutoLoginServerInfo info = new AutoLoginServerInfo(index,
                            this.user, password, proxyUser, proxyPassword,
                            repository.autoLoginTime, this, dir, ticket);
                    if(ProselfApp.autoLoginServerInfos.getServerInfoOfMd5(key) != null){
                        ProselfApp.autoLoginServerInfos.remove(ProselfApp.autoLoginServerInfos.getArrayListMd5(key));
                    }
                    ProselfApp.autoLoginServerInfos.add(info);
                }
            }
        }
        this.loginResult = loginResult;
		return loginResult;
	}


	/**
	 * Password login that also passes this index's key and trust stores. A non-null passwordUpdate
	 * only adds an empty Password-Update header to the login request; its value is never sent.
	 */
	public int login(String passwordUpdate)
			throws FailedProselfLoginException{
		int loginResult = -1;

		map = RepositoryPreferences.getPropertyMap(context, index, proxyUser, proxyPassword);
		// Without the server property map no connection is attempted; the result is -1 and no
		// failure is recorded.
		if (map == null) {
			this.loginResult = loginResult;
			return loginResult;
		}
		String domain = map.getPropertyMap().get("hiqzen.server.domain");
		this.setDomain(PathUtils.getNormalizedPath(domain));
		// dir selects the repository folder for the connection and, together with the user, forms
		// the auto-login key below.
		String dir = PathUtils.removeDomain(this.domain,path);

		HashMap headers = createHeaders();
        if(passwordUpdate != null){
            headers.put("Password-Update","");
        }

        headers.put("X-NG-Device-ID", AppPreferences.getDeviceId(context));

        try {
            repository = RepositoryUtil.getRepository(user, password, map, dir,
                    RepositoryPreferences.getKeyStore(context, index),
                    RepositoryPreferences.getTrustStore(context, index), headers);
        } catch (SocketTimeoutException e) {
            // A timeout is recorded as a FailedProselfLoginException that wraps it. Unlike a
            // rejected login, it leaves repository at its previous value.
            this.setFailedProselfLoginException(new FailedProselfLoginException(e));
        } catch (FailedProselfLoginException e) {
            repository = null;
            if (e.getCause() instanceof RemoteWipeException) {
                throw e;
            } else if (e.getMessage().indexOf("Password Expired") != -1) {
                throw new FailedProselfLoginException(new PasswordExpiredException());
            }
            this.setFailedProselfLoginException(e);
        }
		if(repository != null){
			fileManager = FileManager.newIncetance(repository);
			if(fileManager != null) {
				// The login headers, including the device ID and any Password-Update, were sent
				// only with the login request. The FileManager gets a fresh map that holds just
				// the User-Agent.
				fileManager.setDefaultHeader(createHeaders());
				initDomain(index, user, password, proxyUser, proxyPassword, dir);
				// loginResult becomes 0 only when a FileManager could be created; the auto-login
				// handling below still runs when it could not.
				loginResult = 0;
			}
			// When the server's auto-login expiry lies in the future, it is saved to preferences
			// only if this user and password equal the ones stored for the index. The in-memory
			// record is replaced: its key is the hex MD5 of dir + user, e.g. dir "/docs" and user
			// "alice" hash "/docsalice". Any record under that key is removed before the new one
			// is added, so each directory and user pair keeps one record.
			if(repository.autoLoginTime > System.currentTimeMillis()){
				String u = RepositoryPreferences.getUser(context, index);
				String p = RepositoryPreferences.getPassword(context, index);
				if(user.equals(u) && password.equals(p)){
					RepositoryPreferences.setAutoLoginTime(context, index, repository.autoLoginTime);
				}
				String key = new String(Hex.encodeHex(DigestUtils.md5(dir + user)));
				// The last argument is null here, where ssoLogin passes its ticket.
				AutoLoginServerInfo info = new AutoLoginServerInfo(index,
						user, password, proxyUser, proxyPassword,
						repository.autoLoginTime, this, dir, null);
				if(ProselfApp.autoLoginServerInfos.getServerInfoOfMd5(key) != null){
					ProselfApp.autoLoginServerInfos.remove(
							ProselfApp.autoLoginServerInfos.getArrayListMd5(key));
				}
				ProselfApp.autoLoginServerInfos.add(info);
			}
		}

		this.loginResult = loginResult;
		return loginResult;
	}

	private void initDomain(int indexId, String user, String password, String proxyUser,
			String proxyPassword, String dir){
	}

	/**
	 * Returns a new mutable map on each call, holding only a User-Agent built from the app
	 * version, so a caller can add login-only headers without affecting other callers.
	 */
	public static HashMap createHeaders() {
		HashMap map = new HashMap<String, String>();
		map.put("User-Agent", "KFS-Client-for-Android/" + ProselfApp.getVersionName());
		return map;
	}

}
