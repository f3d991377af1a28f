/*
 * Deletes the selected items from one server folder: the items are fixed at construction, and
 * process logs in, resolves the folder from params[5], and calls fm.deleteR once per item on
 * folder/name, returning true only when every delete succeeds.
 */
package jp.co.velvenia.proself.client.android.task;

import android.util.Log;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.PropfindException;

public class DeleteTask extends AbstProselfTask<String, Integer, Boolean> {
	/**
	 * Each entry must also be an IResource, since the loop casts it to read its name.
	 */
	private final ArrayList<IRowItem> itemList;

	public DeleteTask(ArrayList<IRowItem> itemList){
		this.itemList = itemList;
	}
	
	@Override
	protected Boolean getDefaultResult() {
		return false;
	}

	@Override
	protected Boolean process(String... params) {
		Boolean result = getDefaultResult();
		// Needs at least six parameters and a successful login; otherwise nothing is deleted and
		// false is returned.
		if(params.length > 5 && login(params)) {
			// path取得
			String url = PathUtils.removeDomain(getDomain(), PathUtils.getNormalizedPath(params[5]));
			try {
				// Deletes run in list order and stop at the first exception, so items before it
				// stay deleted while the task still reports false; an empty list yields true. A
				// non-IResource item throws ClassCastException, which lands in the Throwable
				// branch.
				for(IRowItem item : itemList){
					IResource resource = (IResource) item;
					fm.deleteR(url + "/" + resource.getName());
				}
    			result = true;
        	} catch(SocketTimeoutException ste){
        		result = getDefaultResult();
        		setFailedProselfLoginException(new FailedProselfLoginException(ste));
        	} catch(PropfindException pe){
				this.setErrorStatuses(pe.getErrorStatuses());
				result = getDefaultResult();
				Log.w(this.getClass().getCanonicalName(), pe.getClass().getSimpleName() + ":" + pe.getMessage());
			} catch(MethodException me) {
				this.setErrorStatuses(me.getErrorStatuses());
				result = getDefaultResult();
				Log.w(this.getClass().getCanonicalName(), me.getClass().getSimpleName() + ":" + me.getMessage());
			} catch(HttpClientException hce){
				this.setErrorStatuses(new int[]{hce.getNumber()});
				result = getDefaultResult();
				Log.w(this.getClass().getCanonicalName(), hce.getClass().getSimpleName() + ":" + hce.getMessage());
			} catch(Throwable t) {
				result = getDefaultResult();
				Log.w(this.getClass().getCanonicalName(), t.getClass().getSimpleName() + ":" + t.getMessage() + "(" + t.getCause() + ")");
			}
		}
		return result;
	}

}
