/*
 * Takes a WebDAV lock on one resource for the logged-in user. process logs in, turns params[5]
 * into a path relative to the server domain, and calls fm.lock with params[1] as the owner. true
 * means the lock call returned without throwing. Timeouts become a failed-login exception, WebDAV
 * and HTTP errors become error statuses, and anything else is only logged; all of these leave
 * false.
 */
package jp.co.velvenia.proself.client.android.task;

import android.util.Log;

import java.net.SocketTimeoutException;
import java.util.HashMap;

import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.PropfindException;

/**
 * ロックTask
 *
 */
public class LockTask extends AbstProselfTask<String, Integer, Boolean>{

    @Override
    protected Boolean getDefaultResult() {
        return false;
    }

    @Override
    protected Boolean process(String... params) {
        Boolean result = getDefaultResult();
        // Six params are needed: params[1] is the user and params[5] the target URL.
        if(params.length > 5 && login(params)) {
            // ロック
            String user = params[1];
            String encodedUrl = PathUtils.getNormalizedPath(params[5]);
            // Normalizes first and then strips the domain, so fm receives a server-relative path.
            String url = PathUtils.removeDomain(getDomain(), encodedUrl);

            try {
                fm.lock(url, user);
                result = true;
            } catch (SocketTimeoutException e) {
                // A timeout is recorded as a failed login, not as an error status.
                result = getDefaultResult();
                setFailedProselfLoginException(new FailedProselfLoginException(e));
            } catch (PropfindException e) {
                setErrorStatuses(e.getErrorStatuses());
                result = getDefaultResult();
                Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (MethodException e) {
                setErrorStatuses(e.getErrorStatuses());
                result = getDefaultResult();
                Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (HttpClientException e) {
                // The single error number is wrapped as a one-element status array.
                setErrorStatuses(new int[]{e.getNumber()});
                result = getDefaultResult();
                Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (Throwable t) {
                result = getDefaultResult();
                Log.w(getClass().getCanonicalName(), t.getClass().getSimpleName() + ":" + t.getMessage() + "(" + t.getCause() + ")");
            }

            // Header building runs in its own try; if it throws, result is reset to false even
            // when the lock call succeeded.
            try {
                // ヘッダ作成
                HashMap propPatchHeaders = createProppatchHeaders();
            } catch (Throwable t) {
                result = getDefaultResult();
                Log.w(getClass().getCanonicalName(), t.getClass().getSimpleName() + ":" + t.getMessage() + "(" + t.getCause() + ")");
            }
        }

        return result;
    }

    /**
     * Returns the base class headers with nothing added.
     */
    public HashMap createProppatchHeaders() {
        HashMap headers = super.createHeaders();
        return headers;
    }

}
