/*
 * Cancels web publication of one resource on the server: after login, process resolves the path in
 * params[5], sends a PROPPATCH that sets the publicaddress property to params[6] with the cancel
 * header from createProppatchHeaders, and returns true only when the request raises nothing.
 */
package jp.co.velvenia.proself.client.android.task;

import android.util.Log;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Vector;

import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.PropfindException;
import jp.co.velvenia.proself.synctool.webdav.util.PropertySet;

/**
 * Web公開を中止
 *
 */
public class CancelWebpubTask extends AbstProselfTask<String, Integer, Boolean>{

	@Override
	protected Boolean getDefaultResult() {
		return false;
	}

	/**
	 * 公開状態の解除のリクエストヘッダ取得。
	 */
	public HashMap createProppatchHeaders() {
		// Starts from the base request headers and adds X-NG-CANCEL-PUBLIC with an empty value, so
		// every PROPPATCH this task sends carries it.
		HashMap headers = super.createHeaders();
		headers.put("X-NG-CANCEL-PUBLIC", "");
		return headers;
	}
	
	@Override
	protected Boolean process(String... params) {
		Boolean result;
		result = getDefaultResult();
		// Index 6 is read below, so at least seven parameters are needed; with fewer, or a failed
		// login, false is returned without any request.
		if(params.length > 6 && login(params)) {
			// path取得
			String path = PathUtils.getNormalizedPath(params[5]);
			// Normalized first, then stripped of the account domain, so fm receives a path
			// relative to getDomain().
			path = PathUtils.removeDomain(getDomain(), path);
			
			// プロパティ生成
			String publicaddres =  params[6];

			try {
				HashMap headers = createProppatchHeaders();
				Vector values = new Vector();
				values.add(new PropertySet("publicaddress", "http://www.velvenia.co.jp/proself/", publicaddres, true));
				fm.proppatch(path, values, headers);
				result = true;
			} catch(PropfindException pe) {
				this.setErrorStatuses(pe.getErrorStatuses());
				result = getDefaultResult();
				Log.w(this.getClass().getCanonicalName(), pe.getClass().getSimpleName() + ":" + pe.getMessage());
			} catch(MethodException me) {
				this.setErrorStatuses(me.getErrorStatuses());
				result = getDefaultResult();
				Log.w(this.getClass().getCanonicalName(), me.getClass().getSimpleName() + ":" + me.getMessage());
			} catch(HttpClientException hce) {
				this.setErrorStatuses(new int[]{hce.getNumber()});
				result = getDefaultResult();
				Log.w(this.getClass().getCanonicalName(), hce.getClass().getSimpleName() + ":" + hce.getMessage());
			} catch(SocketTimeoutException ste){
				result = getDefaultResult();
				setFailedProselfLoginException(new FailedProselfLoginException(ste));
			} catch(Throwable t) {
				result = getDefaultResult();
				Log.w(this.getClass().getCanonicalName(), t.getClass().getSimpleName() + ":" + t.getMessage() + "(" + t.getCause() + ")");
			}
		}
		return result;
	}

}
