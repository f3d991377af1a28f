/*
 * Performs an automatic login from string parameters and passes the Boolean outcome to an optional
 * listener; process stores the parameters in params and tries autoLogin only when more than five
 * are given.
 */
package jp.co.velvenia.proself.client.android.task;

import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;

public class AutoLoginTask extends AbstProselfTask<String, Integer, Boolean>{
	protected OnTaskExecutedListener<Boolean> autoLoginListener;
	public String[] params;

	public void setAutoLoginOnTaskExecutedListener(OnTaskExecutedListener<Boolean> listener){
		autoLoginListener = listener;
	}

	@Override
	protected Boolean getDefaultResult() {
		return false;
	}

	@Override
	protected Boolean process(String... params) {
		Boolean result = getDefaultResult();
		this.params = params;
		if(params.length > 5){
			//オートログイン
			if(autoLogin(params)){
				result = true;
			}
		}
		return result;
	}

    @Override
    protected void onPostExecute(Boolean result) {
    	// Set before the listener is called, so the listener already sees the task marked
    	// finished.
    	finishTaskFlag = true;
    	if(autoLoginListener != null){
    		autoLoginListener.onTaskExecuted(this, result);
    	}
    	super.onPostExecute(result);
    }
}
