/*
 * Renames a resource by moving it to a new name within the same folder. process logs in, makes the
 * folder in params[5] server-relative, and joins it with the old name from params[6] and the new
 * name from params[7]. It returns true when moveR returns without throwing; failures are recorded
 * on the base task and yield false.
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

/**
 * ファイル名を変更するタスク
 *
 */
public class RenameTask extends AbstProselfTask<String, Integer, Boolean>{
    @Override
    protected Boolean getDefaultResult() {
        return false;
    }

    @Override
    protected Boolean process(String... params) {
        Boolean result = getDefaultResult();
        // Eight params are needed: params[5] is the parent folder, params[6] the current name and
        // params[7] the new one.
        if(params.length > 7 && login(params)) {
            String encodedPreFolder = PathUtils.getNormalizedPath(params[5]);
            String preFolder = PathUtils.removeDomain(getDomain(), encodedPreFolder);
            String preFilename = params[6];
            String newFilename = params[7];

            try {
                // For example, folder /a with old.txt and new.txt moves /a/old.txt to /a/new.txt;
                // both names are joined as given, without normalization.
                fm.moveR(preFolder + "/" + preFilename, preFolder + "/" + newFilename);
                result = true;
            } catch (SocketTimeoutException e) {
                result = getDefaultResult();
                // A timeout is recorded as a failed login rather than as an error status.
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
                // HttpClientException's single number becomes a one-element status array.
                setErrorStatuses(new int[]{e.getNumber()});
                result = getDefaultResult();
                Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (Throwable t) {
                result = getDefaultResult();
                // Other throwables are only logged, with their cause, and leave false.
                Log.w(getClass().getCanonicalName(), t.getClass().getSimpleName() + ":" + t.getMessage() + "(" + t.getCause() + ")");
            }
        }

        return result;
    }
}
