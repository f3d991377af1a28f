/*
 * After the server has been told about a remote wipe, erases this app's local state on the device.
 * The Boolean result is never read, so the same steps run whatever the task returns. The steps are
 * a local SELECT_FINISH broadcast, dismissing the progress dialog, removing all WebView cookies,
 * and deleting the stored files. They finish by clearing repository and app preferences and
 * installing a newly constructed auto-login server list. Cancel does nothing.
 */
package jp.co.velvenia.proself.client.android.task.event;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.data.LocalResource;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.event.base.AbstSimpleTaskFragmentHandler;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfoList;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.client.android.util.FileUtils;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.SDCardUtils;

public class InformRemoteWipeToServerTaskHandler extends AbstSimpleTaskFragmentHandler
	implements AbstProselfTask.OnTaskExecutedListener<Boolean>{

	public InformRemoteWipeToServerTaskHandler(AbstTaskFragment fragment) {
		super(fragment);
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
	public void onTaskExecuted(AbstProselfTask task, Boolean result) {
		// Sent through LocalBroadcastManager, so only receivers registered inside this app process
		// for this action receive it.
		Intent intent = new Intent();
		intent.setAction("jp.co.velvenia.proself.client.android.action.SELECT_FINISH");
		LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(intent);

		fragment.dismissProgressDialog();

		CookieManager mgr = CookieManager.getInstance();
        mgr.removeAllCookie();

        // Files are removed before the preferences are cleared, and each deletion's errors are
        // contained within deleteAllLocalFiles.
        deleteAllLocalFiles();

        RepositoryPreferences.deleteAllPrefs(fragment.getActivity());
		AppPreferences.deleteAllInfo(fragment.getActivity());

        // アプリ内のログイン用サーバー情報をクリア
        ProselfApp.autoLoginServerInfos = new AutoLoginServerInfoList();
	}



	/**
	 * Lists the entries of the ".File Storage" folder under the external storage root, skips the
	 * directory self and parent entries, and builds a LocalResource from each remaining name. It
	 * then recursively deletes the file at each resource's getPath(). For example, the entries
	 * {".", "..", "a.txt", "docs"} give two deletions: a.txt and the whole docs tree.
	 */
	private void deleteAllLocalFiles() {
		String currentDir = PathUtils.getNormalizedPath(Environment.getExternalStorageDirectory().getPath()+"/.File Storage");
		ArrayList<IRowItem> localResourceList = new ArrayList<IRowItem>();
		// An empty array leaves the list empty, so nothing is deleted.
		String[] fileNames = SDCardUtils.getLocalResourceList(currentDir);
		for (int i = 0; i < fileNames.length; i++) {
			String item = fileNames[i];
			if(!".".equals(item) && !"..".equals(item)){//カレントディレクトリと一つ上のディレクトリは除外
				localResourceList.add(new LocalResource(item));
			}
		}
		// Each deletion has its own try, so a failing deletion is logged as a warning and the rest
		// are still deleted.
		for(IRowItem rowItem : localResourceList){
			try {
				IResource resource = (IResource)rowItem;
				File resourceFile = new File(resource.getPath());
				FileUtils.deleteRecursive(resourceFile);
			} catch (Exception e) {
				Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
			}
		}
	}

	@Override
	public void onCancel() {
	}

}
