/*
 * Updates an expired password by sending the old and new passwords as properties in a PROPPATCH to
 * a fixed system path. It returns null on success and the exception's status code when
 * PasswordExpiredUpdateException is thrown. Any other failure of the call returns -1111, and -111
 * is returned when params are short or login fails.
 */
package jp.co.velvenia.proself.client.android.task;

import android.text.TextUtils;

import java.util.Vector;

import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.synctool.util.excption.PasswordExpiredUpdateException;
import jp.co.velvenia.proself.synctool.webdav.util.PropertySet;

/**
 * パスワード変更Task
 * 成功時はnull、失敗時はステータスコードを返します。
 */
public class PasswordExpiredTask extends AbstProselfTask<String, Integer, String> {

	private static final String PROP_PATCH_URL = "/system/operation/passwordupdate";

	@Override
	protected String process(String... params) {
		String result = getDefaultResult();
		// Eight params are needed: params[6] is the current password and params[7] the new one.
		if (params.length >= 8) {
			// パスワード変更処理
			String currentpass = params[6];
			String newpass = params[7];
			if (passwordUpdateLogin(params)) {
				// Both passwords are HTML-escaped before sending, so characters such as & and < go
				// out as entities.
				result = this.executePropPatch(
						TextUtils.htmlEncode(currentpass),
						TextUtils.htmlEncode(newpass));
			}
		}

		return result;
	}


	private String executePropPatch(String oldPassword, String newPassword) {
		String resule = "-1111";
		try {
			Vector<PropertySet> sets = new Vector<PropertySet>();
			sets.add(new PropertySet("oldpassword", "http://www.velvenia.co.jp/proself/", oldPassword, true));
			sets.add(new PropertySet("newpassword", "http://www.velvenia.co.jp/proself/", newPassword, true));
			fm.proppatch(PROP_PATCH_URL, sets);
			resule = null;
		} catch (PasswordExpiredUpdateException p) {
			// The status code comes from the exception; every other throwable keeps the -1111
			// value.
			resule = p.getStatusCode();
		} catch (Throwable e) {
		}

		return resule;
	}

	@Override
	protected String getDefaultResult() {
		return "-111";
	}

}
