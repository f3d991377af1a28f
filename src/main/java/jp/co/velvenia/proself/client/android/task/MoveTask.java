/*
 * Moves one resource into another folder under the same name. process logs in, takes the source
 * path from params[8] and the destination folder from params[7], and calls fm.moveR with the full
 * source path and the destination folder plus the source's last path segment. It returns true when
 * the move returns without throwing; failures are recorded on the base task as error statuses or a
 * failed login and yield false.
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
 * ファイル移動を行うTask
 *
 */
public class MoveTask extends AbstProselfTask<String, Integer, Boolean>{

    @Override
    protected Boolean getDefaultResult() {
        return false;
    }

    @Override
    protected Boolean process(String... params) {
        Boolean result = getDefaultResult();
        // Nine params are needed: params[8] is the source resource and params[7] the destination
        // folder.
        if(params.length > 8 && login(params)) {
            // ファイル移動
            String[] srcUrls = PathUtils.removeDomain(getDomain(), params[8]).split("/");
            String srcFilename = srcUrls[srcUrls.length - 1];
            // The source path used for the move itself is taken from the normalized value, while
            // the name above comes from the raw one.
            String encodedSrcFolder = PathUtils.getNormalizedPath(params[8]);
            String srcFolder = PathUtils.removeDomain(getDomain(), encodedSrcFolder);
            String encodedDestFolder = PathUtils.getNormalizedPath(params[7]);
            // Destination is the normalized destination folder, then /, then the name; for
            // example, /c and doc.txt give /c/doc.txt.
            String destFileUrl = PathUtils.removeDomain(getDomain(), encodedDestFolder) + "/" + srcFilename;

            try {
                // srcFolder holds the full source resource path, not its parent folder.
                fm.moveR(srcFolder, destFileUrl);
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
                Log.w(getClass().getCanonicalName(), t.getClass().getSimpleName() + ":" + t.getMessage()  + "(" + t.getCause() + ")");
            }
        }
        return result;
    }

}
