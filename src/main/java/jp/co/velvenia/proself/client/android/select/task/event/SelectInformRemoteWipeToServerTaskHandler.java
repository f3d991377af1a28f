/*
 * Handles the end of the task that tells the server a remote wipe has started, and wipes the app's
 * local state in response. The Boolean result is ignored: the same wipe runs whether the server
 * call worked or not. It broadcasts ALL_FINISH, closes the progress dialog, then clears WebView
 * cookies, the local storage folder, the repository and app preferences, and the in-memory
 * auto-login list. The dialog and click callbacks do nothing.
 */
package jp.co.velvenia.proself.client.android.select.task.event;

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
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfoList;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectTaskFragment;
import jp.co.velvenia.proself.client.android.select.fragment.event.base.AbstSelectSimpleTaskFragmentHandler;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.client.android.util.FileUtils;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.SDCardUtils;

/**
 * サーバーへ遠隔wipe開始処理の処理を行う非同期タスクのレスポンスイベントに応答します
 */
public class SelectInformRemoteWipeToServerTaskHandler extends AbstSelectSimpleTaskFragmentHandler
	implements AbstProselfTask.OnTaskExecutedListener<Boolean>{

	public SelectInformRemoteWipeToServerTaskHandler(AbstSelectTaskFragment fragment) {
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
	public void onTaskExecuted(AbstProselfTask task, Boolean result){
		//ブロードキャストを送信
		Intent intent = new Intent();
		// ALL_FINISH is sent through LocalBroadcastManager, so only receivers inside this app get
		// it. It goes out before any data is removed.
		intent.setAction("jp.co.velvenia.proself.client.android.action.ALL_FINISH");
		LocalBroadcastManager.getInstance(fragment.getActivity()).
				sendBroadcast(intent);

		//ProgressDialogクローズ
		fragment.dismissProgressDialog();

		//Cookie初期化
		CookieManager cookieManager = CookieManager.getInstance();
		// removeAllCookie clears every WebView cookie of the app, not just the ones for one
		// server.
		cookieManager.removeAllCookie();

		//ローカルファイル削除
		deleteAllLocalFiles();

		//ファイルリポジトリ設定ファイルを削除
		RepositoryPreferences.deleteAllPrefs(fragment.getActivity());

		//アプリ設定ファイルを削除
		AppPreferences.deleteAllInfo(fragment.getActivity());

		//自動ログイン情報初期化
		ProselfApp.autoLoginServerInfos = new AutoLoginServerInfoList();
	}

	/**
	 * Deletes every entry directly under "/.File Storage" on external storage, walking into
	 * directories. Entries that fail to delete are only logged.
	 */
	private void deleteAllLocalFiles(){
		//ローカルに保存したリソースリスト取得
		ArrayList<IRowItem> resourceList = new ArrayList<>();
		// The returned names are plain entry names, which LocalResource wraps below to give the
		// paths to delete.
		String[] simpleFileList = SDCardUtils.getLocalResourceList(
				PathUtils.getNormalizedPath(
						Environment.getExternalStorageDirectory().getPath() +
								"/.File Storage"));
		for(int intLoop = 0; intLoop < simpleFileList.length; intLoop++){
			// "." and ".." are skipped so the deletion never climbs to the folder itself or its
			// parent.
			if(".".equals(simpleFileList[intLoop]) || "..".equals(simpleFileList[intLoop])){
				continue;
			}
			IResource resource = new LocalResource(simpleFileList[intLoop]);
			resourceList.add(resource);
		}

		// Each deletion has its own try, so a failed deletion is logged and the remaining entries
		// are still deleted.
		for(IRowItem item : resourceList){
			try{
				// The cast holds because the loop above only adds LocalResource objects.
				IResource resource = (IResource)item;
				//使用領域から削除
				FileUtils.deleteRecursive(new File(resource.getPath()));
			}catch(Exception e){
				Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
			}
		}
	}
}
