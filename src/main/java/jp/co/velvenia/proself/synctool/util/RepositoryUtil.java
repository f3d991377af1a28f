/*
 * Logs in to a WebDAV server and returns the connected WebDavRepository. Settings come from a
 * property map, which is empty when the caller passes none. Every password overload ends in the
 * seven-argument getRepository with null key stores or a null ssoFlg. getSSORepository follows the
 * same steps but sends an SSO token. A proxy is configured when a proxy host or port is set. The
 * login mode is chosen from "hiqzen.server.protocol", and a false login result or any exception
 * other than a socket timeout becomes a FailedProselfLoginException.
 */
package jp.co.velvenia.proself.synctool.util;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;

import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.webdav.WebDavRepository;
import jp.co.velvenia.proself.synctool.webdav.constants.ProxyPropertiesConstants;
import jp.co.velvenia.proself.synctool.webdav.constants.UserPropertiesConstants;

import org.apache.log4j.Logger;

public class RepositoryUtil implements UserPropertiesConstants,ProxyPropertiesConstants{
	private static Logger logger = Logger.getLogger(RepositoryUtil.class);
	/**
	 * The null map falls through to UserPropertiesPropertyMap, whose map is empty. So no proxy or
	 * protocol is found, and the result is always a direct login(root, password, 0).
	 */
	public static WebDavRepository getRepository(String root,String password,String host) throws IOException, KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, FailedProselfLoginException,SocketTimeoutException {
		return getRepository(root, password, null, host);
	}

	/**
	 * Passes null for both key stores, so a client-authenticated HTTPS login is never chosen from
	 * here.
	 */
	public static WebDavRepository getRepository(String root, String password, AbstPropertyMap userPropertyMap, String host)
			throws FailedProselfLoginException,SocketTimeoutException {
		return getRepository(root, password, userPropertyMap, host, null, null);
	}

	public static WebDavRepository getSSORepository(String root,String ssoToken,AbstPropertyMap userPropertyMap,String host,HashMap ssoFlg) throws FailedProselfLoginException,SocketTimeoutException {
		// サーバとの認証
		WebDavRepository repository;
		try {

			HashMap<String, String> propertyMap;
			// A null map is replaced by an empty one, so every key lookup below returns null.
			if(userPropertyMap == null){
				propertyMap = new UserPropertiesPropertyMap().getPropertyMap();
			}else{
				propertyMap = userPropertyMap.getPropertyMap();
			}

			String proxy_host = propertyMap.get("hiqzen.client.proxy.host");
			String proxy_port = propertyMap.get("hiqzen.client.proxy.port");
			String proxy_user = propertyMap.get("hiqzen.client.proxy.user");
			String proxy_password = propertyMap.get("hiqzen.client.proxy.password");
			// Nulls become empty strings so the isEmpty checks below cannot throw.
			if(proxy_host == null)	proxy_host = "";
			if(proxy_port == null)	proxy_port = "";
			if(proxy_user == null)	proxy_user = "";
			if(proxy_password == null)	proxy_password = "";

			repository = new WebDavRepository(propertyMap,host);
			int loginMode = WebDavRepository.LOGIN_MODE_NORMAL;

            boolean login_ret = true;
            // A direct connection is used only when both host and port are empty. If just the host
            // is set, the proxy branch runs, Integer.parseInt("") throws NumberFormatException,
            // and the catch-all wraps it as a login failure.
            if(proxy_host.isEmpty() && proxy_port.isEmpty()){
                String server_protocol = propertyMap.get("hiqzen.server.protocol");
                if(server_protocol == null){
                    // With no protocol configured, the short login overload is used with mode 0,
                    // and ssoFlg and root are not passed.
                    login_ret = repository.login(ssoToken,null,0);
                }else if(server_protocol.equals("https")){
                    // SSO over HTTPS adds only the HTTPS flag; no key stores are offered on this
                    // path.
                    login_ret = repository.login(ssoToken, null, loginMode + WebDavRepository.LOGIN_MODE_HTTPS, null, null, ssoFlg, "", root);
                }else if(server_protocol.equals("http")){
                    // "http" and any other protocol value take the same call with the unchanged
                    // mode.
                    login_ret = repository.login(ssoToken, null, loginMode, null, null, ssoFlg, "", root);
                }else{
                    login_ret = repository.login(ssoToken, null, loginMode, null, null, ssoFlg, "", root);
                }
            }else{
                repository.setProxy_host(proxy_host);
                repository.setProxy_port(Integer.parseInt(proxy_port));
                repository.setProxy_user(proxy_user);
                repository.setProxy_password(proxy_password);

                String server_protocol = propertyMap.get("hiqzen.server.protocol");
                // The proxy flag is added only when a protocol is set. A null protocol still logs
                // in with mode 0, even though the proxy fields were set on the repository above.
                if(server_protocol != null){
                    loginMode += WebDavRepository.LOGIN_MODE_PROXY;
                }
                if(server_protocol == null){
                    login_ret = repository.login(ssoToken,null,0);
                }else if(server_protocol.equals("https")){
                    login_ret = repository.login(ssoToken, null, loginMode + WebDavRepository.LOGIN_MODE_HTTPS, null, null, ssoFlg, "", root);
                }else if(server_protocol.equals("http")){
                    login_ret = repository.login(ssoToken, null, loginMode, null, null, ssoFlg, "", root);
                }else{
                    login_ret = repository.login(ssoToken, null, loginMode, null, null, ssoFlg, "", root);
                }
            }
			// The login methods report rejection through the return value, which is turned into an
			// exception here so callers only need to handle exceptions.
			if (!login_ret) {
				throw new FailedProselfLoginException("Login failed.");
			}

		} catch (SocketTimeoutException e) {
			// Timeouts are rethrown unwrapped so callers can tell an unreachable server from
			// rejected credentials.
			throw e; // Socket timeout
		} catch (FailedProselfLoginException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure, such as a bad proxy port, is wrapped with its cause kept.
			throw new FailedProselfLoginException("Login failed. Exception occurred.",e);
		}

		return repository;
	}

	public static WebDavRepository getRepository(String root, String password, AbstPropertyMap userPropertyMap, String host, KeyStore ksClient,
			KeyStore ksServer, HashMap ssoFlg) throws FailedProselfLoginException,SocketTimeoutException {
		try {
			HashMap<String, String> propertyMap;
			if(userPropertyMap == null){
				propertyMap = new UserPropertiesPropertyMap().getPropertyMap();
			}else{
				propertyMap = userPropertyMap.getPropertyMap();
			}

			String proxy_host = propertyMap.get("hiqzen.client.proxy.host");
			String proxy_port = propertyMap.get("hiqzen.client.proxy.port");
			String proxy_user = propertyMap.get("hiqzen.client.proxy.user");
			String proxy_password = propertyMap.get("hiqzen.client.proxy.password");
			if(proxy_host == null)	proxy_host = "";
			if(proxy_port == null)	proxy_port = "";
			if(proxy_user == null)	proxy_user = "";
			if(proxy_password == null)	proxy_password = "";

			// サーバとの認証
			WebDavRepository repository = new WebDavRepository(propertyMap,host);
			int loginMode = WebDavRepository.LOGIN_MODE_NORMAL;

			boolean login_ret = true;
			if(proxy_host.isEmpty() && proxy_port.isEmpty()){
				String server_protocol = propertyMap.get("hiqzen.server.protocol");
				if(server_protocol == null){
					login_ret = repository.login(root,password,0);
				}else if(server_protocol.equals("https")){
					loginMode += WebDavRepository.LOGIN_MODE_HTTPS;
					// Client authentication needs both stores; if either is null, plain HTTPS is
					// used with null stores.
					if(ksClient == null || ksServer == null){
						login_ret = repository.login(root, password, loginMode, null, null, ssoFlg);
					}else{
						// For example, with both stores present the mode becomes LOGIN_MODE_NORMAL
						// + LOGIN_MODE_HTTPS + LOGIN_MODE_HTTPS_CLIENT_AUTHENTICATE.
						loginMode += WebDavRepository.LOGIN_MODE_HTTPS_CLIENT_AUTHENTICATE;
						login_ret = repository.login(root, password, loginMode, ksClient, ksServer, ssoFlg);
					}
				}else if(server_protocol.equals("http")){
					login_ret = repository.login(root, password, loginMode, null, null, ssoFlg);
				}else{
					login_ret = repository.login(root, password, loginMode, null, null, ssoFlg);
				}
			}else{
				repository.setProxy_host(proxy_host);
				repository.setProxy_port(Integer.parseInt(proxy_port));
				repository.setProxy_user(proxy_user);
				repository.setProxy_password(proxy_password);

				String server_protocol = propertyMap.get("hiqzen.server.protocol");
				if(server_protocol != null){
					loginMode += WebDavRepository.LOGIN_MODE_PROXY;
				}
				if(server_protocol == null){
					login_ret = repository.login(root,password,0);
				}else if(server_protocol.equals("https")){
					// Through a proxy, HTTPS never uses the key stores, even when both were
					// supplied.
					login_ret = repository.login(root, password, loginMode + WebDavRepository.LOGIN_MODE_HTTPS, null, null, ssoFlg);
				}else if(server_protocol.equals("http")){
					login_ret = repository.login(root, password, loginMode, null, null, ssoFlg);
				}else{
					login_ret = repository.login(root, password, loginMode, null, null, ssoFlg);
				}
			}
			if (!login_ret) {
				throw new FailedProselfLoginException("Login failed.");
			}
			// The repository is returned only after a successful login, so callers always receive
			// an authenticated instance.
			return repository;

		} catch (SocketTimeoutException e) {
			throw e; // Socket timeout
		} catch (FailedProselfLoginException e) {
			throw e;
		} catch (Exception e) {
			throw new FailedProselfLoginException("Login failed. Exception occurred.",e);
		}
	}

	/**
	 * Passes a null ssoFlg to the full overload.
	 */
	public static WebDavRepository getRepository(String root, String password, AbstPropertyMap userPropertyMap, String host,
			KeyStore ksClient, KeyStore ksServer) throws FailedProselfLoginException,SocketTimeoutException {
		return getRepository(root, password, userPropertyMap, host, ksClient, ksServer, null);
	}
}
