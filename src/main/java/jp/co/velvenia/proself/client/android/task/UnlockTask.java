/*
 * Removes a WebDAV lock from one resource. process logs in, makes params[5] server-relative, reads
 * the resource's lock discovery data, and picks a lock token: first the lock that hasLock returns
 * for the user in params[1], otherwise the first active lock. It then calls fm.unlock with that
 * token, which may be null. It returns true when unlock returns without throwing; failures are
 * recorded on the base task and yield false.
 */
package jp.co.velvenia.proself.client.android.task;

import android.util.Log;

import java.net.SocketTimeoutException;

import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.PropfindException;

import org.apache.webdav.lib.Lock;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;

/**
 * ロック解除Task
 *
 */
public class UnlockTask extends AbstProselfTask<String, Integer, Boolean>{

    @Override
    protected Boolean getDefaultResult() {
        return false;
    }

    @Override
    protected Boolean process(String... params) {
        Boolean result = getDefaultResult();
        // Six params are needed: params[1] is the user and params[5] the target URL.
        if(params.length > 5 && login(params)) {
            String user = params[1];
            // ロック解除
            String encodedUrl = PathUtils.getNormalizedPath(params[5]);
            String url = PathUtils.removeDomain(getDomain(), encodedUrl);

            try {
                // ユーザーのロック、なければ先頭のロックのトークンで解除する
                LockDiscoveryProperty locks = fm.getLock(url);
                String lockToken = null;
                // With no lock discovery data the token stays null, and unlock is still called.
                if(locks != null) {
                    Lock[] activeLock = locks.getActiveLocks();
                    Lock lock = fm.hasLock(activeLock, user);
                    // A non-null lock returned by hasLock for the user takes priority over any
                    // other active lock.
                    if(lock != null) {
                        lockToken = lock.getLockToken();
                    } else if(activeLock != null && activeLock.length > 0) {
                        lockToken = activeLock[0].getLockToken();
                    }
                }
                // result turns true once unlock returns, whichever token was chosen, including
                // null.
                fm.unlock(url, lockToken);
                result = true;
            } catch (SocketTimeoutException e) {
                result = getDefaultResult();
                // A timeout is recorded as a failed login, not as an error status.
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
                setErrorStatuses(new int[]{e.getNumber()});
                result = getDefaultResult();
                Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (Throwable t) {
                result = getDefaultResult();
                // Other throwables are logged with their cause and leave false.
                Log.w(getClass().getCanonicalName(), t.getClass().getSimpleName() + ":" + t.getMessage() + "(" + t.getCause() + ")");
            }
        }
        return result;
    }
}
