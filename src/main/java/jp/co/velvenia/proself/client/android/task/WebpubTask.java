/*
 * The setters fill the fields before the task runs. process then logs in with the passed
 * parameters, sends the settings built by createPublicProperties with createProppatchHeaders, and
 * reads the resulting address back in a second request. Each failure type is caught separately:
 * server errors keep their status codes through setErrorStatuses, and anything unexpected is only
 * logged, so every failure leaves the result null.
 */
package jp.co.velvenia.proself.client.android.task;

import android.text.TextUtils;
import android.util.Log;

import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.PropfindException;
import jp.co.velvenia.proself.synctool.webdav.util.PropertySet;

import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.PropertyName;

/**
 * Web公開・公開フォルダ(配送)を作成
 *
 * The settings go out in one PROPPATCH with X-NG-SET-PUBLIC; the publicaddress the server then
 * reports is returned as a full public URL, or null on failure.
 */
public class WebpubTask extends AbstProselfTask<String, Integer, String> {

	private String publicMode;			// 公開種別(null:Web公開, "upload":公開フォルダ)
	private String countLimit;			// ダウンロード回数制限
	private String daysLimit;			// 有効期限(日数)
	private String password;			// パスワード
	private boolean displayCheck;		// ファイル・サブフォルダを表示しない
	private String comment;				// コメント
	private boolean sendMailAfterCheck;	// ダウンロード後に通知メールを送信する
	private boolean mailauth;			// メール認証
	private boolean mailauthAnonymous;	// メール認証でアドレスを制限しない
	/**
	 * A null or empty list sends no address property at all.
	 */
	private List<String> address;		// メール認証を許可するアドレス

	public void setPublicMode(String publicMode) {
		this.publicMode = publicMode;
	}

	public void setCountLimit(String countLimit) {
		this.countLimit = countLimit;
	}

	public void setDaysLimit(String daysLimit) {
		this.daysLimit = daysLimit;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDisplayCheck(boolean displayCheck) {
		this.displayCheck = displayCheck;
	}

	/**
	 * @param comment UTF-8のバイトをISO-8859-1で読み直した文字列
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setSendMailAfterCheck(boolean sendMailAfterCheck) {
		this.sendMailAfterCheck = sendMailAfterCheck;
	}

	public void setMailauth(boolean mailauth) {
		this.mailauth = mailauth;
	}

	public void setMailauthAnonymous(boolean mailauthAnonymous) {
		this.mailauthAnonymous = mailauthAnonymous;
	}

	public void setAddress(List<String> address) {
		this.address = address;
	}

	@Override
	protected String getDefaultResult() {
		// null is the failure value; process returns it whenever no address is obtained.
		return null;
	}

	/**
	 * 公開設定のリクエストヘッダ取得。
	 */
	public HashMap createProppatchHeaders() {
		// Starts from the base task headers and adds WEBPUBLIC_HEADER with an empty value, so only
		// the presence of the header marks the request.
		HashMap headers = super.createHeaders();
		headers.put(WEBPUBLIC_HEADER, "");
		return headers;
	}

	@Override
	protected String process(String... params) {
		// Stays null when fewer than six parameters arrive or login fails, because then the whole
		// body is skipped.
		String result = getDefaultResult();
		// params: index, user, password, proxy user, proxy password, path, SSO token.
		if(params.length > 5 && login(params)) {
			// path取得
			String path = PathUtils.getNormalizedPath(params[5]);
			// The same normalized, domain-stripped path is used for both the PROPPATCH and the
			// PROPFIND that follows it.
			path = PathUtils.removeDomain(getDomain(), path);

			try {
				// getPublicAddress runs only if the PROPPATCH returned without an exception, so
				// the address is read after the settings were applied.
				fm.proppatch(path, createPublicProperties(), createProppatchHeaders());
				String publicAddress = getPublicAddress(path);
				// A missing or empty address leaves the result null instead of returning the bare
				// prefix.
				if(publicAddress != null && !"".equals(publicAddress)) {
					result = getPublicUrlPrefix() + publicAddress;
				}
			} catch(PropfindException pe) {
				this.setErrorStatuses(pe.getErrorStatuses());
				result = getDefaultResult();
				Log.w(this.getClass().getCanonicalName(), pe.getClass().getSimpleName() + ":" + pe.getMessage());
			} catch(MethodException me) {
				this.setErrorStatuses(me.getErrorStatuses());
				result = getDefaultResult();
				Log.w(this.getClass().getCanonicalName(), me.getClass().getSimpleName() + ":" + me.getMessage());
			} catch(HttpClientException hce) {
				// HttpClientException carries a single number, which is stored as a one-element
				// status array.
				this.setErrorStatuses(new int[]{hce.getNumber()});
				result = getDefaultResult();
				Log.w(this.getClass().getCanonicalName(), hce.getClass().getSimpleName() + ":" + hce.getMessage());
			} catch(SocketTimeoutException ste){
				result = getDefaultResult();
				// Reported like a login failure, so the handler can retry.
				setFailedProselfLoginException(new FailedProselfLoginException(ste));
			} catch(Throwable t) {
				// Other failures set no error status and no login failure; only the log records
				// the class, the message and the cause.
				result = getDefaultResult();
				Log.w(this.getClass().getCanonicalName(), t.getClass().getSimpleName() + ":" + t.getMessage() + "(" + t.getCause() + ")");
			}
		}
		return result;
	}

	/**
	 * 公開設定のプロパティ生成。
	 * Limits, password and comment are sent only when set; flags go as "1" or "0". The display
	 * flag hides files of a delivery folder, or the sub-folders of a web publication.
	 */
	private Vector createPublicProperties() {
		// Entries go in this order: the optional string settings, then the four flags, then the
		// addresses. The flags are always sent, so a false choice goes as 0 rather than being left
		// out.
		Vector values = new Vector();
		if(publicMode != null) {
			values.add(new PropertySet(WEBPUBLIC_PROP_PUBLICMODE, VELVENIA_NAMESPACE, publicMode, true));
		}
		if(daysLimit != null) {
			values.add(new PropertySet(WEBPUBLIC_PROP_EXPIRE, VELVENIA_NAMESPACE, daysLimit, true));
		}
		if(countLimit != null) {
			values.add(new PropertySet(WEBPUBLIC_PROP_DOWNLOAD_COUNT, VELVENIA_NAMESPACE, countLimit, true));
		}
		if(password != null) {
			values.add(new PropertySet(WEBPUBLIC_PROP_PASSWORD, VELVENIA_NAMESPACE, password, true));
		}
		if(comment != null) {
			values.add(new PropertySet(WEBPUBLIC_PROP_COMMENT, VELVENIA_NAMESPACE, comment, true));
		}
		// For example, publicMode "upload" picks WEBPUBLIC_PROP_NOT_VISIBLE, while null, a web
		// publication, picks WEBPUBLIC_PROP_SUBFOLDER_NOTVISIBLE.
		String notVisible = WEBPUBLIC_PUBLICMODE_UPLOAD.equals(publicMode)
				? WEBPUBLIC_PROP_NOT_VISIBLE : WEBPUBLIC_PROP_SUBFOLDER_NOTVISIBLE;
		values.add(new PropertySet(notVisible, VELVENIA_NAMESPACE, flag(displayCheck), true));
		values.add(new PropertySet(WEBPUBLIC_PROP_SENDMAIL, VELVENIA_NAMESPACE, flag(sendMailAfterCheck), true));
		values.add(new PropertySet(WEBPUBLIC_PROP_MAILAUTH, VELVENIA_NAMESPACE, flag(mailauth), true));
		values.add(new PropertySet(WEBPUBLIC_PROP_MAILAUTH_ANONYMOUS, VELVENIA_NAMESPACE, flag(mailauthAnonymous), true));
		if(address != null && !address.isEmpty()) {
			// Addresses are sent as one comma-separated value.
			values.add(new PropertySet(WEBPUBLIC_PROP_MAILAUTH_MAILADDRESS_SET, VELVENIA_NAMESPACE, TextUtils.join(",", address), true));
		}
		return values;
	}

	private static String flag(boolean value) {
		return value ? "1" : "0";
	}

	/**
	 * 発行された公開アドレスを取得。
	 * @return the publicaddress property of the path itself, or null when none came back
	 */
	private String getPublicAddress(String path) throws PropfindException, MethodException, HttpClientException, SocketTimeoutException {
		// Asks only for the publicaddress property in the Velvenia namespace.
		Vector properties = new Vector();
		properties.add(new PropertyName(VELVENIA_NAMESPACE, WEBPUBLIC_PROP_ADDRESS));
		// Depth 0 returns the properties of the path itself.
		Enumeration props = fm.propfind(path, 0, properties, createHeaders());
		while(props.hasMoreElements()) {
			Property prop = (Property) props.nextElement();
			// Matches on the local name only, and the first matching property wins.
			if(WEBPUBLIC_PROP_ADDRESS.equals(prop.getLocalName())) {
				return prop.getPropertyAsString();
			}
		}
		return null;
	}
}
