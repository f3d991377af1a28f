/*
 * Copies one resource into a destination folder on the server: after login, process takes the
 * source from params[8] and the target folder from params[7], appends the source's last name
 * segment to the folder, and runs fm.copyR, returning true only if no exception escapes.
 */
package jp.co.velvenia.proself.client.android.task;

import android.util.Log;

import java.net.SocketTimeoutException;
import java.util.Timer;

import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.PropfindException;

public class CopyTask extends AbstProselfTask<String, Integer, Boolean>{
	private Timer timer;
	private boolean running = false;
	
	@Override
	protected Boolean getDefaultResult() {
		return false;
	}

	@Override
	protected Boolean process(String... params) {
		Boolean result = getDefaultResult();
		// Indexes 7 and 8 are both read, so nine parameters are required; fewer, or a failed
		// login, leaves the result false.
		if(params.length > 8 && login(params)){
        	// パス加工（コピー先のファイル名を含める）
        	String[] split = PathUtils.removeDomain(getDomain(), params[8]).split("/");
        	String fileName = split[split.length - 1];
        	String src  = PathUtils.removeDomain(getDomain(), PathUtils.getNormalizedPath(params[8]));
        	// With a target folder of /backup and the example above, dest becomes /backup/a.txt.
        	String dest = PathUtils.removeDomain(getDomain(), PathUtils.getNormalizedPath(params[7])) + "/" + fileName;
            
    		try {
    			// コピー実行
    			fm.copyR(src, dest, Integer.MAX_VALUE);
                
                result = true;
            } catch(PropfindException pe){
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
