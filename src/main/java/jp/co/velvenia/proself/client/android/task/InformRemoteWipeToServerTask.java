/*
 * Reports a remote wipe of this device to the server by writing the user name and the device id as
 * properties on a fixed system path through PROPPATCH. process logs in with remoteWipeLogin and
 * returns true only when the PROPPATCH returns without throwing. A short params array, a failed
 * login or any error yields false.
 */
package jp.co.velvenia.proself.client.android.task;

import com.belladati.httpclientandroidlib.impl.client.CloseableHttpClient;

import java.net.SocketTimeoutException;
import java.util.Vector;

import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.synctool.util.excption.PasswordExpiredUpdateException;
import jp.co.velvenia.proself.synctool.webdav.constants.UserPropertiesConstants;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.util.PropertySet;

public class InformRemoteWipeToServerTask extends
		AbstProselfTask<String, Integer, Boolean> implements
		UserPropertiesConstants {

	private CloseableHttpClient httpClient;

	public InformRemoteWipeToServerTask(CloseableHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	@Override
	protected Boolean process(String... params) {
		Boolean result = getDefaultResult();
		// At least six params are needed; params[1] is sent as device_user.
		if (params.length > 5 && remoteWipeLogin(params)) {

			try {
				result = informRemoteWipeLog(params);
			} catch (Throwable t) {
			}
		}
		return result;
	}

	@Override
	protected Boolean getDefaultResult() {
		return false;
	}

	private Boolean informRemoteWipeLog(String... params) throws SocketTimeoutException,
			MethodException, HttpClientException {
		Boolean result = false;
		try {
			// Without a file manager nothing is sent, and the result stays false.
			if (fm != null) {
				Vector<PropertySet> sets = new Vector<PropertySet>();
				sets.add(new PropertySet("device_user", "http://www.velvenia.co.jp/proself/", params[1], true));
				sets.add(new PropertySet("device_id", "http://www.velvenia.co.jp/proself/",
						AppPreferences.getDeviceId(context), true));
				// result turns true only after proppatch returns; any throwable is printed and
				// swallowed, leaving false.
				fm.proppatch("/system/operation/deviceremotewipe",
						sets);
				result = true;
			}
		} catch (PasswordExpiredUpdateException p) {
			p.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return result;
	}
}
