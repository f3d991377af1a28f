/*
 * Creates a new folder inside an existing server folder with WebDAV MKCOL. process logs in, makes
 * params[5] server-relative and appends params[6] as the new folder's name. It returns true when
 * mkcol returns without throwing; failures are recorded on the base task and yield false.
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
 * ディレクトリ作成Task
 *
 */
public class MakeDirectoryTask extends AbstProselfTask<String, Integer, Boolean>{

    @Override
    protected Boolean getDefaultResult() {
        return false;
    }

    @Override
    protected Boolean process(String... params) {
        // 処理終了時の戻り値
        Boolean result = getDefaultResult();
        // Seven params are needed because the folder name sits at index 6.
        if(params.length > 6 && login(params)) {
            // ディレクトリの作成
            String encodedUrl = PathUtils.getNormalizedPath(params[5]);
            String url = PathUtils.removeDomain(getDomain(), encodedUrl);
            String foldername = params[6];

            try {
                // For example, folder path /a/b and name new send MKCOL for /a/b/new; the name is
                // appended as given, without normalization.
                fm.mkcol(url + "/" + foldername);
                result = true;
            } catch (SocketTimeoutException e) {
                // A timeout is recorded as a failed-login exception rather than as an error
                // status.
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
                // HttpClientException's single number is wrapped into a one-element status array.
                setErrorStatuses(new int[]{e.getNumber()});
                result = getDefaultResult();
                Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (Throwable t) {
                result = getDefaultResult();
                // Other throwables are logged with their cause and leave false, with no status
                // set.
                Log.w(getClass().getCanonicalName(), t.getClass().getSimpleName() + ":" + t.getMessage()  + "(" + t.getCause() + ")");
            }
        }
        
        return result;
    }
}
