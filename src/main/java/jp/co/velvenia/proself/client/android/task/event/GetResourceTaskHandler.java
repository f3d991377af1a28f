/*
 * Receives the result of a GetResourceTask download and passes the downloaded path to the viewer
 * fragment that started it. Web and image viewers load the path as a web view resource, and media
 * and audio viewers start playback with it. The constructors accept only these four fragment
 * types. Cancel stops the task and finishes the fragment; if the task had not finished, it also
 * detaches this listener and closes the task's output stream. Timeouts, HTTP errors and other
 * exceptions go back through the task's onProgressUpdate after the task's own activity is
 * re-attached.
 */
package jp.co.velvenia.proself.client.android.task.event;

import jp.co.velvenia.proself.client.android.fragment.AudioViewFragment;
import jp.co.velvenia.proself.client.android.fragment.ImageViewFragment;
import jp.co.velvenia.proself.client.android.fragment.MediaViewFragment;
import jp.co.velvenia.proself.client.android.fragment.WebViewFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.event.base.AbstSimpleTaskFragmentHandler;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.task.GetResourceTask;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;

public class GetResourceTaskHandler extends AbstSimpleTaskFragmentHandler
	implements AbstProselfTask.OnTaskExecutedListener<String>{

	/**
	 * Kept so cancel and timeout handling can reach the running task; onCancel sets it to null
	 * when the task had not finished.
	 */
	private GetResourceTask task;

	public GetResourceTaskHandler(WebViewFragment fragment, GetResourceTask task) {
		super(fragment);
		this.task = task;
	}

	public GetResourceTaskHandler(ImageViewFragment fragment, GetResourceTask task) {
		super(fragment);
		this.task = task;
	}

	public GetResourceTaskHandler(MediaViewFragment fragment, GetResourceTask task) {
		super(fragment);
		this.task = task;
	}

	public GetResourceTaskHandler(AudioViewFragment fragment, GetResourceTask task) {
		super(fragment);
		this.task = task;
	}

	@Override
	protected String getSuccessDialogMessage() {
		return null;
	}

	@Override
	protected String getFailedDialogMessage() {
		return null;
	}

	@Override
	protected String getFailedDialogMessage(int responseCode) {
		return null;
	}

	@Override
	public void onNegativeClick(Void params) {
	}

	@Override
	public void onPositiveClick(Void params) {
	}

	@Override
	public void onTaskExecuted(AbstProselfTask task, String path) {
		// Narrowed to the common fragment base so the progress dialog can be dismissed before the
		// result is checked, whichever viewer is attached.
		AbstTaskFragment fragment = null;
		if(this.fragment instanceof WebViewFragment) fragment = (WebViewFragment)this.fragment;
		else if(this.fragment instanceof ImageViewFragment) fragment = (ImageViewFragment)this.fragment;
		else if(this.fragment instanceof MediaViewFragment) fragment = (MediaViewFragment)this.fragment;
		else if(this.fragment instanceof AudioViewFragment) fragment = (AudioViewFragment)this.fragment;

		fragment.dismissProgressDialog();

		// A null path counts as failure and goes to the base class onFailed. A non-null path also
		// clears the shared static cannotConnectServerFlag, because the server was reached.
		if(path != null){
			if(fragment instanceof WebViewFragment) ((WebViewFragment) fragment).setWebViewResource(path);
			else if(fragment instanceof ImageViewFragment) ((ImageViewFragment) fragment).setWebViewResource(path);
			else if(fragment instanceof MediaViewFragment) ((MediaViewFragment) fragment).playMedia(path);
			else if(fragment instanceof AudioViewFragment) ((AudioViewFragment) fragment).playAudio(path);

			RepositoryResourceListFragment.cannotConnectServerFlag = false;
		}else{
			onFailed(task);
		}
	}

	@Override
	public void onCancel() {
		task.cancel(true);
		// Only an unfinished task is detached: clearing its listener keeps a late result from
		// reaching onTaskExecuted, and closing outStream releases the partly written download. The
		// fragment is finished in both cases.
		if(!task.finishTaskFlag){
			task.setOnTaskExecutedListener(null);
			try{
				if(task.outStream != null){
					task.outStream.close();
				}
			}catch(Exception e){
				System.out.println(e);
			}
			task = null;
		}
		fragment.finishFragment(true);
	}

	@Override
	public void onTimeoutException() {
		// Re-attaches the task's activity before onProgressUpdate. Unlike the two error handlers
		// below, this does not set the failure flag.
		task.setTaskActivity(task.getActivity());
		task.onProgressUpdate();
	}

	@Override
	public void onOtherException(AbstProselfTask task) {
		// The task parameter shadows the field. For a GetResourceTask, the progress dialog is
		// closed and the failure flag is set before onProgressUpdate runs, so the update sees a
		// failed download. Any other task type gets the generic download error dialog.
		if(task instanceof GetResourceTask){
			GetResourceTask getResourceTask = (GetResourceTask)task;
			getResourceTask.getProgressDialog().dismiss();
			getResourceTask.setDownloadFailureFlag(true);
			getResourceTask.setTaskActivity(getResourceTask.getActivity());
			getResourceTask.onProgressUpdate();
		}else{
			showDownloadErrorDialog();
		}
	}

	@Override
	public void onHttpResponseError(int responseCode, AbstProselfTask task) {
		// Handled the same way as onOtherException; responseCode plays no part in the outcome.
		if(task instanceof GetResourceTask){
			GetResourceTask getResourceTask = (GetResourceTask)task;
			getResourceTask.getProgressDialog().dismiss();
			getResourceTask.setDownloadFailureFlag(true);
			getResourceTask.setTaskActivity(getResourceTask.getActivity());
			getResourceTask.onProgressUpdate();
		}else{
			showDownloadErrorDialog();
		}
	}

}
