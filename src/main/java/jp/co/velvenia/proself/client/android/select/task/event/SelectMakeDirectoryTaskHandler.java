/*
 * Handles the result of the folder-creation task. It uses the shared simple handling in the base
 * class, with the folder-creation string resource, and then reloads the resource list.
 */
package jp.co.velvenia.proself.client.android.select.task.event;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectResourceListFragment;
import jp.co.velvenia.proself.client.android.select.task.event.base.AbstSelectSimpleTaskHandler;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;

/**
 * フォルダ作成処理の処理を行う非同期タスクのレスポンスイベントに応答します
 */
public class SelectMakeDirectoryTaskHandler extends AbstSelectSimpleTaskHandler
	implements AbstProselfTask.OnTaskExecutedListener<Boolean>{

	public SelectMakeDirectoryTaskHandler(AbstSelectResourceListFragment fragment){
		super(fragment, R.string.create_folder);
	}

	@Override
	public void onTaskExecuted(AbstProselfTask task, Boolean result){
		// The base handling runs first. The list is then reloaded whatever the result, so a new
		// folder shows up and a failed attempt leaves the list unchanged.
		super.onTaskExecuted(task, result);
		((AbstSelectResourceListFragment)fragment).updateList();
	}
}
