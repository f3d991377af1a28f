/*
 * Fetches one level of a WebDAV folder listing and works out the write and feature permissions for
 * that folder. process logs in and normalizes the path from params[5], then calls getResourceList.
 * That method issues a depth-1 PROPFIND asking for every property in the static table, sets the
 * writable flag from the folder's own entry, and wraps every other entry in a RepositoryResource.
 * checkPermission must run after that, because it reads writable when it builds permissionMap from
 * the OPTIONS reply. On failure the result falls back to getDefaultResult, which is null, and
 * writable is cleared for every error except timeouts and out-of-memory.
 */
package jp.co.velvenia.proself.client.android.task;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import jp.co.velvenia.proself.client.android.data.RepositoryResource;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.synctool.util.EncodeUtil;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.util.excption.SSOSessionLogoutException;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.PropfindException;

import org.apache.commons.codec.DecoderException;
import org.apache.http.client.ClientProtocolException;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.ResponseEntity;

/**
 * Takes string parameters and reports Integer progress; its result is the child list of one
 * folder, or null on any failure.
 */
public class GetResourceListTask extends AbstProselfTask<String, Integer, ArrayList<IResource>> {
	/**
	 * プロパティ
	 * 
	 */
	protected static Hashtable fileProperties = new Hashtable();
	static {
		// Keys are local property names, and each value pairs a namespace with that name, either
		// DAV: or the server's own namespace. getResourceList hands the whole table to
		// createFileProperties, so adding an entry here asks for that property in every listing
		// request.
		fileProperties.put("displayname", new PropertyName("DAV:", "displayname"));
		fileProperties.put("getcontentlength", new PropertyName("DAV:",
				"getcontentlength"));
		fileProperties.put("getcontenttype", new PropertyName("DAV:",
				"getcontenttype"));
		fileProperties.put("resourcetype", new PropertyName("DAV:",
				"resourcetype"));
		fileProperties.put("getlastmodified", new PropertyName("DAV:",
				"getlastmodified"));
		fileProperties.put("lockdiscovery", new PropertyName("DAV:",
				"lockdiscovery"));
		// From here on, the names belong to the server-specific namespace rather than DAV:.
		fileProperties.put("publicaddress", new PropertyName("http://www.velvenia.co.jp/proself/", "publicaddress"));
		fileProperties.put("expire", new PropertyName("http://www.velvenia.co.jp/proself/", "expire"));
		fileProperties.put("readonly", new PropertyName("http://www.velvenia.co.jp/proself/", "readonly"));
		fileProperties.put("foldertype", new PropertyName("http://www.velvenia.co.jp/proself/", "foldertype"));
		fileProperties.put("publictype", new PropertyName("http://www.velvenia.co.jp/proself/", "publictype"));
		fileProperties.put("filecomment", new PropertyName("http://www.velvenia.co.jp/proself/", "filecomment"));
		fileProperties.put("publiccomment", new PropertyName("http://www.velvenia.co.jp/proself/", "publiccomment"));
		fileProperties.put("publicmode", new PropertyName("http://www.velvenia.co.jp/proself/", "publicmode"));
		fileProperties.put("publicapproval_status", new PropertyName("http://www.velvenia.co.jp/proself/", "publicapproval_status"));
		fileProperties.put("versioncontrol", new PropertyName("http://www.velvenia.co.jp/proself/", "versioncontrol"));
		fileProperties.put("report", new PropertyName("http://www.velvenia.co.jp/proself/", "report"));
		fileProperties.put("shareaddress", new PropertyName("http://www.velvenia.co.jp/proself/", "shareaddress"));
		fileProperties.put("abstractpath", new PropertyName("http://www.velvenia.co.jp/proself/", "abstractpath"));
		fileProperties.put("shareowner", new PropertyName("http://www.velvenia.co.jp/proself/", "shareowner"));
		fileProperties.put("shareownerfullname", new PropertyName("http://www.velvenia.co.jp/proself/", "shareownerfullname"));
		fileProperties.put("share_readonly", new PropertyName("http://www.velvenia.co.jp/proself/", "share_readonly"));
		fileProperties.put("share_sendmail", new PropertyName("http://www.velvenia.co.jp/proself/", "share_sendmail"));
		fileProperties.put("sharetype", new PropertyName("http://www.velvenia.co.jp/proself/", "sharetype"));
		fileProperties.put("share_userid", new PropertyName("http://www.velvenia.co.jp/proself/", "share_userid"));
		fileProperties.put("share_userid_readonly_set", new PropertyName("http://www.velvenia.co.jp/proself/", "share_userid_readonly_set"));
		fileProperties.put("share_userid_set", new PropertyName("http://www.velvenia.co.jp/proself/", "share_userid_set"));
		fileProperties.put("share_userid_remove", new PropertyName("http://www.velvenia.co.jp/proself/", "share_userid_remove"));
	};

	/*
	 * createOptionsHeaders
	 * 
	 * Optionsヘッダの作成
	 * 何をするか：Proself 専用の独自ヘッダーを OPTIONS 用のヘッダーに設定する
	 */
	@Override
	public HashMap createOptionsHeaders(){
		// Each extension header is put with a null value. checkPermission reads these same keys
		// back from this map after fm.optionsMethod and counts a value still null as off.
		HashMap headers = super.createHeaders();
		headers.put("X-NG-Publicweb-Enable", null);
		headers.put("X-NG-Readonly-Enable", null);
		headers.put("X-NG-Sendmail-Enable", null);
		headers.put("X-NG-Proself-Enable", null);
		return headers;
	}

	/*
	 * createPropFindHeaders
	 * 
	 * 独自拡張ヘッダーの作成
	 * 何をするか：書き込み権限チェック用のヘッダーを設定する
	 */
	public HashMap createPropfindHeaders(){
		HashMap headers = super.createHeaders();
		// getResourceList and checkWritable read this key back after the PROPFIND. Only the exact
		// string "false" denies writing there; any other value, or null, leaves the decision to
		// the folder type.
		headers.put("X-NG-CHECK-WRITABLE", "");
		return headers;
	}
	
	/**
	 * リソース一覧を取得（非同期）
	 * 
	 * @param params params[0] はDB上のプリファレンスID、params[5] はリソースパス
	 * @return ArrayList<IResource> リソース一覧
	 */
	@Override
	protected ArrayList<IResource> process(String... params) {
		// Starts as null, so a call with fewer than six parameters or a failed login returns null
		// without sending any request.
		ArrayList<IResource> list = getDefaultResult();
		//ログイン
		if (params.length > 5 && login(params)) {
			// params[0] is also parsed as an int preference id in the 401 branches below, so it
			// must hold a number.
			String checkTarget = params[1];
			String path = PathUtils.getNormalizedPath(params[5]);  //リクエストリソースパス
			path = PathUtils.removeDomain(getDomain(), path);      //リクエストリソースパスのホスト名を除去
			try {
				// The order matters: getResourceList sets writable first, and checkPermission then
				// uses that value to gate every permission flag.
				list = getResourceList(path);
				//書き込み許可ヘッダーの取得
				checkPermission(checkTarget);
			} catch (SocketTimeoutException e) {
				// A timeout is wrapped as a login failure instead of setting error statuses;
				// writable keeps whatever value the listing had already set.
				list = getDefaultResult();
				setFailedProselfLoginException(new FailedProselfLoginException(e));
			} catch (OutOfMemoryError e) {
				// Out-of-memory is handled like a timeout: null result and a wrapped login
				// failure.
				list = getDefaultResult();
				setFailedProselfLoginException(new FailedProselfLoginException(e));
			} catch (PropfindException e) {
				// The server's error statuses are kept for the caller, the partial list is dropped
				// and write access is withdrawn.
				setErrorStatuses(e.getErrorStatuses());
				list = getDefaultResult();
				writable = false;
				Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
				
				// A 401 is reported as an SSO session logout only when the stored repository
				// settings chosen by params[0] have single_sign_on on; otherwise only the error
				// statuses remain.
				SharedPreferences prefs = RepositoryPreferences.getPrefs(context, Integer.parseInt(params[0]));
				if (e.getNumber() == 401) {
					if (prefs.getBoolean("single_sign_on", false)) {
						setFailedProselfLoginException(new FailedProselfLoginException(new SSOSessionLogoutException()));
					}
				}
			} catch (MethodException e) {
				// Same handling as the PROPFIND case, except that only the top stack frame is
				// logged instead of the message.
				setErrorStatuses(e.getErrorStatuses());
				list = getDefaultResult();
				writable = false;
				Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getStackTrace()[0]);
				
				SharedPreferences prefs = RepositoryPreferences.getPrefs(context, Integer.parseInt(params[0]));
				if (e.getNumber() == 401) {
					if (prefs.getBoolean("single_sign_on", false)) {
						setFailedProselfLoginException(new FailedProselfLoginException(new SSOSessionLogoutException()));
					}
				}
			} catch (HttpClientException e) {
				// Client-side HTTP failures set no error statuses: the result is null, writing is
				// denied and the failure is logged.
				int number = e.getNumber();
				list = getDefaultResult();
				writable = false;
				Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
			} catch (DecoderException e) {
				// Thrown from getResourceList; any entries already built are discarded along with
				// the rest.
				list = getDefaultResult();
				writable = false;
				Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
			} catch (Throwable e) {
				// Any other failure ends the same way, including an IOException from the OPTIONS
				// call in checkPermission.
				list = getDefaultResult();
				writable = false;
				Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
			}
		}
		return list;
	}

	/*
	 * checkPermission メソッド
	 * アクセス権限チェック
	 * 何をするか：OPTIONS の独自ヘッダーと書き込み可否から権限マップを作成する
	 */
	private void checkPermission(String preferenceId) throws PropfindException,
			MethodException, HttpClientException, ClientProtocolException,
			IOException {
			// The map sent with the OPTIONS request is also the one read below, so its values
			// after the call decide each flag.
			HashMap optionHeaders = createOptionsHeaders();
			fm.optionsMethod(optionHeaders);
			//ヘッダーマップ作成
			permissionMap = new HashMap<String, String>();
			// A new map is built on each call. Every flag is "1" only when the folder is writable
			// and the server gave a value: for example, with writable false even a present
			// X-NG-Readonly-Enable yields "0".
			permissionMap.put("X-NG-CHECK-WRITABLE",  writable ? "1" : "0");
			Set<String> keys = optionHeaders.keySet();
			for (String key : keys) {
				String val = (String) optionHeaders.get(key);
				permissionMap.put(key, (val != null && writable) ? "1" : "0");
			}
			// This header's value is a comma-separated list, and each item becomes its own key set
			// to "1" whether or not the folder is writable; for example, "a,b" adds a="1" and
			// b="1".
			String proselfEnabled = (String) optionHeaders.get("X-NG-Proself-Enable");
			if (proselfEnabled != null) {
				String[] array = proselfEnabled.split(",");
				for (String str : array) {
					permissionMap.put(str, "1");
				}
			}
	}

	/*
	 * フォルダ種別と X-NG-CHECK-WRITABLE ヘッダーから書き込み可否を判定する
	 */
	private void checkWritable(String path) throws PropfindException, MethodException, HttpClientException, SocketTimeoutException{
		// Sends a depth-0 PROPFIND for the folder type of path alone. A type of "root" or
		// "primary", or no type at all, leaves result false and denies writing; any other type
		// allows writing unless X-NG-CHECK-WRITABLE came back as "false".
		boolean result = false;
		HashMap headers = createPropfindHeaders();
		Hashtable prop = new Hashtable();
		prop.put("foldertype", new PropertyName("http://www.velvenia.co.jp/proself/", "foldertype"));
		Vector requiredProp = createFileProperties(prop);

		Enumeration enums = fm.propfind(path, 0, requiredProp, headers);
		while (enums.hasMoreElements()) {
			Property prop2 = (Property)enums.nextElement();
			String localName = prop2.getLocalName();
			String value = prop2.getPropertyAsString();
			if ("foldertype".equals(localName)) {
				result = "root".equals(value) || "primary".equals(value) ? false : true;
			}
		}
		if (result == false) {
			setWritable(false);
		} else {
			String writable = (String)headers.get("X-NG-CHECK-WRITABLE");
			if (writable != null && "false".equals(writable)) {
				setWritable(false);
			} else {
				setWritable(true);
			}
		}
	}

	/**
	 * リソース一覧取得
	 * 
	 * 何をするか：開いているフォルダの中身（1階層分）のプロパティ情報を取得する
	 * 
	 * @param url ホスト名を抜かしたパス（現在、開いている対象のプロセルファイルパス）
	 * @return ArrayList<IResource>1階層分のリソース一覧
	 * @throws PropfindException
	 * @throws MethodException
	 * @throws HttpClientException
	 * @throws DecoderException
	 * @throws SocketTimeoutException
	 */
	private ArrayList<IResource> getResourceList(String url)
			throws PropfindException, MethodException, HttpClientException,
			DecoderException, SocketTimeoutException {
		ArrayList<IResource> resources = new ArrayList<IResource>();
		// baseUrl is the domain plus the path, without a trailing slash; for example, domain D and
		// url "/docs/" give D + "/docs". Each href is compared against this to find the folder's
		// own entry.
		String baseUrl = getDomain() + url; //ホスト名+表示パス
		//末尾のスラッシュを削る
		if (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length()-1);
		}
		//Propfindヘッダーの作成
		Vector requiredProp = createFileProperties(fileProperties);
		//PROPFIND 用 X-NG-CHECK-WRITABLE ヘッダの設定
		HashMap headers = createPropfindHeaders();
		// The same extension headers used for OPTIONS are also sent with the PROPFIND, each with a
		// null value.
		headers.put("X-NG-Publicweb-Enable", null);
		headers.put("X-NG-Readonly-Enable", null);
		headers.put("X-NG-Sendmail-Enable", null);
		headers.put("X-NG-Proself-Enable", null);

		//PROPFINDの実施
		Enumeration<ResponseEntity> enums = fm.propfind(url, 1, requiredProp, headers);
		
		//フォルダの中身を取得
		while (enums.hasMoreElements()) {
			// Depth 1 returns the folder itself plus its direct children, and each entry is
			// handled in the order the server sends it.
			ResponseEntity responseEntity = enums
					.nextElement();

			//一覧取得したハイパーリンクリソースの取得
			String resource = responseEntity.getHref();
			//デコード
			resource = EncodeUtil.decodePath(resource);
			//「//」を「/」に置換
			while (resource.indexOf("//") != -1) {
				// The replace runs until no double slash is left, because a single pass turns
				// "a///b" into "a//b" and only a second pass gives "a/b".
				resource = resource.replace("//", "/");
			}
			
			//一覧取得したハイパーリンクリソースが自分自身（カレントディレクトリ）の場合
			if (PathUtils.isSelfPath(resource, baseUrl)) { 
				/*
				 * PROPFIND を発行する対象が「ルートディレクトリ又はファーストディレクトリ」かのチェック
				 */
				/*
				 * 処理内容：リソースの属性「フォルダの書き込み権」を取得
				 */
				String writable = (String)headers.get("X-NG-CHECK-WRITABLE");
				// The folder's own entry decides writable. A "false" check header denies at once;
				// otherwise "root" or "primary" means read-only and any other folder type means
				// writable. If the entry has no folder type, writable keeps its earlier value.
				if (writable != null && "false".equals(writable)) {
					setWritable(false);
				} else {
					Enumeration propEnums = responseEntity.getProperties();
					while (propEnums.hasMoreElements()) {
						Property prop = (Property)propEnums.nextElement();
						String localName = prop.getLocalName();
						String value = prop.getPropertyAsString();
						if ("foldertype".equals(localName)) {
							if ("root".equals(value) || "primary".equals(value)) {
								setWritable(false);
							} else {
								setWritable(true);
							}
						}
					}
				}
				// Skipping the self entry means the result holds only children, so an empty folder
				// yields an empty list rather than null.
				continue;//自分自身は一覧に含めない
			}
			
			//一覧取得したハイパーリンクリソースがカレントディレクトリでは無い場合はリソース一覧に追加
			Enumeration<Property> props = responseEntity.getProperties();
			// Each child is built from its decoded, slash-collapsed href and its raw property
			// enumeration.
			RepositoryResource resourceInfo = new RepositoryResource(resource, props);
			//共有の場合はオーナーかどうかをIDの照合でチェック
			if (resourceInfo.isShareFolder()) {
				// Ownership is an exact, case-sensitive match between the logged-in user and the
				// share owner. A null owner gives false, while a null user throws and ends in
				// process's catch-all.
				String user = repositoryLogin.getUser();
				String owner = resourceInfo.getShareOwner();
				boolean isOwner = user.equals(owner);
				resourceInfo.setIsOwner(isOwner);
			}
			resources.add(resourceInfo);
		}
		
		return resources;
	}

	@Override
	protected ArrayList<IResource> getDefaultResult() {
		// null is the failure value that process returns on every error path.
		return null;
	}

	/**
	 * Set by getResourceList and read by checkPermission and the callers. It starts false, so a
	 * listing that never reaches a folder type stays read-only.
	 */
	private boolean writable = false;
	/**
	 * Stays null until checkPermission runs, so any failure during the listing leaves it null.
	 */
	private HashMap<String, String> permissionMap;

	public boolean isWritable() {
		return writable;
	}

	public void setWritable(boolean writable) {
		this.writable = writable;
	}

	public HashMap<String, String> getPermissionMap() {
		return permissionMap;
	}

	public void setPermissionMap(HashMap<String, String> permissionMap) {
		this.permissionMap = permissionMap;
	}
}
