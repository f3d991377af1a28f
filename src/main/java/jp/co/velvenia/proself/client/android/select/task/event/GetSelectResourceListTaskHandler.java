/*
 * Handles the result of the task that fetches a resource list for the selection screens. The
 * result is sent to the fragment by its type. A list fragment is filled in and its menus rebuilt.
 * The top upload fragment either uploads at once or opens the list view. The dialog and click
 * callbacks do nothing.
 */
package jp.co.velvenia.proself.client.android.select.task.event;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.select.fragment.UploadSelectTopFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectResourceListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectTaskFragment;
import jp.co.velvenia.proself.client.android.select.fragment.event.base.AbstSelectSimpleTaskFragmentHandler;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;

/**
 * 指定したパスのリソースリスト取得を行う非同期タスクのレスポンスイベントに応答します
 */
public class GetSelectResourceListTaskHandler extends AbstSelectSimpleTaskFragmentHandler
	implements AbstProselfTask.OnTaskExecutedListener<ArrayList<IResource>>{

	public GetSelectResourceListTaskHandler(AbstSelectTaskFragment fragment) {
		super(fragment);
	}

	@Override
	public void onPositiveClick(Void param){
		//非実装
	}

	@Override
	public void onNegativeClick(Void param){
		//非実装
	}

	@Override
	public void onCancel(){
		//非実装
	}

	@Override
	protected String getSuccessDialogMessage(){
		//非実装
		return null;
	}

	@Override
	protected String getFailedDialogMessage(){
		//非実装
		return null;
	}

	@Override
	protected String getFailedDialogMessage(int statusCode){
		//非実装
		return null;
	}

	@Override
	public void onTaskExecuted(AbstProselfTask task, ArrayList<IResource> result){
		// The progress dialog is closed first, whatever the result, so it never stays open after
		// the task.
		fragment.dismissProgressDialog();
		// A null result means the fetch failed. An empty list still counts as success.
		if(result != null){
			if(fragment instanceof AbstSelectResourceListFragment){
				AbstSelectResourceListFragment f = (AbstSelectResourceListFragment)fragment;
				f.setResourceList(result);
				f.setFragmentMenuTitle();
				f.initFragmentMenu();
				f.initFooterMenu();
			}
			else if(fragment instanceof UploadSelectTopFragment){
				UploadSelectTopFragment f = (UploadSelectTopFragment)fragment;
				// If the list is empty or its first entry is not a special directory, the upload
				// starts at once. Only a special directory in first place opens the list fragment
				// so the user can choose.
				if(result.size() == 0 || !result.get(0).isSpecialDirectory()){
					f.uploadData();
				}
				else{
					f.showSelectResourceListFragment();
				}
			}
		}
		else{
			if(fragment instanceof AbstSelectResourceListFragment){
				((AbstSelectResourceListFragment)fragment).initCancelButton();
			}
			// The cancel button is reset before onFailed, so the list screen is usable again
			// whatever onFailed shows.
			onFailed(task);
		}
	}

}
