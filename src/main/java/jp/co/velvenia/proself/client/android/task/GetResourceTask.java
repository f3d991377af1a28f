/*
 * Downloads one file into a small cache folder under the app's external cache directory, showing a
 * horizontal progress dialog with a Cancel button. onPreExecute builds and shows the dialog.
 * process logs in, normalizes the path from params[5] and calls getResource. getResource evicts
 * one cached file when five or more are present, streams the response body to disk while
 * displayProgress updates the dialog, and returns the saved path. The static isExecGetResource
 * flag is set when writing starts and cleared on completion, failure or cancel; Cancel also closes
 * the shared outStream and then closes the viewer fragment or refreshes the list, depending on the
 * host activity.
 */
package jp.co.velvenia.proself.client.android.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;

import com.belladati.httpclientandroidlib.Header;
import com.belladati.httpclientandroidlib.HttpEntity;
import com.belladati.httpclientandroidlib.HttpResponse;
import com.belladati.httpclientandroidlib.client.utils.HttpClientUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.activity.ViewfileServerActivity;
import jp.co.velvenia.proself.client.android.fragment.AudioViewFragment;
import jp.co.velvenia.proself.client.android.fragment.MediaViewFragment;
import jp.co.velvenia.proself.client.android.fragment.WebViewFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryManageFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.StringUtils;
import jp.co.velvenia.proself.client.android.widget.LogoutThread;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.PropfindException;

/**
 * The result is the absolute path of the saved file, or null on failure.
 */
public class GetResourceTask extends AbstProselfTask<String, Integer, String> {
	//ダウンロード実行中かどうかを示すフラグ
	public static boolean isExecGetResource = false;
	//キャッシュに保持するファイル数の上限
	private static int GET_THUMBNAIL_CACHE_SIZE = 5;
	//コンテントヘッダー：Content-Length:の取得
	public static final String CONTENT_LENGTH = "Content-Length:".toLowerCase();
	public static final String CONTENT_ENCODING = "Content-Encoding:".toLowerCase();
	
	/**
	 * The host activity backs the dialog and the broadcasts, and its type decides what the Cancel
	 * button closes or refreshes.
	 */
	private Activity activity = null;
	private ProgressDialog progressDialog = null;
	/**
	 * The field is shared so that the Cancel handler on the UI thread can close the stream the
	 * copy loop is writing to; getResource resets it to null after a normal finish.
	 */
	public FileOutputStream outStream;

	public Activity getActivity(){
		return this.activity;
	}

	public ProgressDialog getProgressDialog() {
		return this.progressDialog;
	}
	
	public GetResourceTask(Activity activity){
		this.activity = activity;
	}
	
	/**
	 * リソース取得（非同期）
	 * 
	 * @param params params[5] はリソースパス
	 * @return String 取得したファイルのパス
	 */
	@Override
	protected String process(String... params) {
		// Stays null unless getResource returns; fewer than six params or a failed login return
		// null without any request.
		String filePath = getDefaultResult();

		if (params.length > 5 && login(params)) {
			String path = PathUtils.getNormalizedPath(params[5]);
			path = PathUtils.removeDomain(getDomain(), path);
			try {
				filePath = getResource(path);
			} catch (SocketTimeoutException e) {
				// The dialog is dismissed here because getResource dismisses it only on its normal
				// path; the timeout is reported as a login failure.
				progressDialog.dismiss();
				filePath = getDefaultResult();
				setFailedProselfLoginException(new FailedProselfLoginException(e));
			} catch (PropfindException e) {
				// Server error statuses are kept for the caller and the result stays null.
				setErrorStatuses(e.getErrorStatuses());
				filePath = getDefaultResult();
				Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
			} catch (MethodException e) {
				// Same as above, but only the top stack frame is logged.
				setErrorStatuses(e.getErrorStatuses());
				filePath = getDefaultResult();
				Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getStackTrace()[0]);
			} catch (HttpClientException e) {
				int number = e.getNumber();
				filePath = getDefaultResult();
				Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
			} catch (SocketException e) {
				//キャンセル処理
				taskActivity = activity;
			} catch (Throwable e) {
				// A SocketException, caught just above, only stores the activity in taskActivity;
				// filePath stays null because getResource never returned. Every other failure is
				// logged.
				filePath = getDefaultResult();
				Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
			} 
			//全て処理が終了（正常、例外）処理に入ったらファイル実行フラグをクリアにする
			finally {
				// Runs on success too, so this task never leaves the shared flag set once process
				// ends.
				isExecGetResource = false;
			}
		}

		return filePath;
	}
	
	/**
	 * broadcastを送信
	 * 
	 * @param action ACTION
	 */
	protected void sendBroadcast(String action) {
		// The broadcast carries only an action, with no extras, and is sent through the host
		// activity.
		Intent intent = new Intent();
		intent.setAction(action);
		activity.sendBroadcast(intent);
	}

	/*****
	 * getResource メソッドの実装
	 * 何をするか：
	 *     サーバーからリソースを取得し、キャッシュディレクトリの .filestorage に保存する
	 *     保存前にファイル数が上限以上であれば、最終更新日時が最も古いファイルを削除する
	 */
	protected String getResource(String path) throws MethodException, HttpClientException, IllegalStateException, IOException, TimeoutException {
		HttpResponse response = null;
		String filePath = null;
		try {
			// url is the resource-path part and file the name part of path. The name alone becomes
			// the local file name, so two server files with the same name share one cache file.
			String url = PathUtils.getResourcePath(path);
			String file = PathUtils.getResourceName(path);
			File dir = context.getExternalCacheDir();
			//ファイル格納ディレクトリのファイルキャッシュ制御
			//対象のファイル格納サブディレクトリの取得
			File dirStorage = new File(dir.getAbsolutePath() + "/.filestorage");
			if(!dirStorage.exists()){
				dirStorage.mkdirs();
			}
			File[] allFile = dirStorage.listFiles();
			//ファイル数が上限以上なら最終更新日時が最も古いファイルを削除
			if(allFile.length >= GET_THUMBNAIL_CACHE_SIZE){
				long minFileLastTime = allFile[0].lastModified();
				File minFile = allFile[0];
				for(int i=0; i<allFile.length; i++){
					long fileLastTime = allFile[i].lastModified();
					minFileLastTime = fileLastTime > minFileLastTime ? minFileLastTime : fileLastTime;
					if(minFileLastTime >= fileLastTime){
						minFile = allFile[i];
					}
				}
				minFile.delete();
			}
			
			if (dir != null) {
				// Any earlier file with the same name is overwritten by this download.
				File outPutFile = new File(dirStorage.getAbsolutePath() + "/" + file);
				//対象のファイルを取得する。
				response = fm.getMethod(url, file, null);
			    //ヘッダーからサイズを出力
			    Header[] headers = response.getAllHeaders();
			    try {
			    	// Only prints the Content-Length value, which is the lower-cased header text
			    	// after the colon and one space; for example, "content-length: 1234" gives
			    	// "1234". Parsing errors are logged and ignored.
			    	for (int i=0; i<headers.length; i++) {
			    		String contentInfLimeString = headers[i].toString().toLowerCase().trim();
			    		if (contentInfLimeString.indexOf(CONTENT_LENGTH) != -1) {
			    			String getPageSize = contentInfLimeString.substring(contentInfLimeString.indexOf(":")+2, contentInfLimeString.length());
			    			System.out.println(getPageSize);
			    		}
			    	}
			    } catch (Exception e) {
			    	Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
			    } 
				// The stream is kept in the shared field instead of a local so that the Cancel
				// handler can close it.
				outStream = new FileOutputStream(outPutFile);
				isExecGetResource = true;
				try {
					HttpEntity httpEntity = response.getEntity();
					
					//プログレス情報を作成
					long fileSize = httpEntity.getContentLength();
					int readSize = 0;
					
					InputStream in = httpEntity.getContent();
					byte[] buf = new byte[1024];
					int len = 0;
					int num = 0;
					// Copies in 1 KB chunks until read returns -1 or 0; num counts the chunks so
					// that displayProgress can act on every 30th one.
					while ((len = in.read(buf, 0, buf.length)) > 0) {
						outStream.write(buf, 0, len);
						readSize += len;
						//プログレスバーを進ませるメソッドを呼び出す
						displayProgress(readSize, fileSize, num++);
					}
				} catch (IOException e) {
					// A streaming error clears the flag. After a cancel the error is swallowed and
					// the method goes on to finish and return the partial file; otherwise it is
					// rethrown to process.
					isExecGetResource = false;
					if (!isCancelled()) {
						throw e;
					}
				} finally {
					// outStream is copied to a local first because the Cancel handler may set it
					// to null at the same time; an error on close is ignored.
					FileOutputStream openStream = outStream;
					if (openStream != null) {
						try {
							openStream.close();
						} catch (IOException e) {
							//何もしない
						}
					}
				}
				/*
				 * レスポンスヘッダーからファイルの最終更新日時を設定
				 */
				Header[] header = response.getAllHeaders();
				// The header name must match "Last-Modified" exactly, including case, and its
				// value is parsed with the Date string constructor.
				for (int i=0; i<header.length; i++) {
					Header row = header[i];
					if ("Last-Modified".equals(row.getName())) {
						String value = row.getValue();
						Date date = new Date(value);
						outPutFile.setLastModified(date.getTime());
					}
				}
				// The file's time is then set to now, and that time is what the eviction loop
				// compares on later downloads.
				outPutFile.setLastModified(System.currentTimeMillis());
				filePath = outPutFile.getAbsolutePath();
				// Reached after success or a swallowed cancel; process dismisses the dialog itself
				// when a timeout occurs.
				progressDialog.dismiss();
				isExecGetResource = false;
				outStream = null;
			}
		} finally {
			// The response is closed on a separate named thread so that closing does not hold up
			// this task, and this runs even when an exception is leaving the method.
			final HttpResponse closeRes = response;
			//非同期でクローズする
			Thread close = new Thread("Close_"+Thread.currentThread().getName()) {
				@Override
				public void run() {
					HttpClientUtils.closeQuietly(closeRes);
				}
			};
			close.start();
		}
		return filePath;
	}

	/*****
	 * onPreExecute（メソッド）
	 *     プログレスバーを表示するメソッド
	 *     プログレスバーはダウンロード中に表示させておく。
	 */
	@Override
	protected void onPreExecute() {
		// Runs before process. The dialog is not cancelable and the back key is consumed, so the
		// Cancel button is the only way to stop the download from the dialog.
		Resources resources = context.getResources();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(resources.getString(R.string.processing));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		//水平方式の設定
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Progress is a 0–100 percentage, the same scale displayProgress uses.
		progressDialog.setProgress(0);
		//最大数の設定
		progressDialog.setMax(100);
		
		DialogInterface.OnKeyListener keylister = new DialogInterface.OnKeyListener() {
			@Override  
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {  
				if (keyCode == KeyEvent.KEYCODE_BACK) {  
					// 戻るキーは動作させない  
					return true;  
				}  
				return false;  
			}  
		} ;  
		progressDialog.setOnKeyListener(keylister);  

		// Cancel always resets the flag and calls onCancelled. A viewer fragment in a
		// ViewfileServerActivity is then closed, or the resource list inside a ScrollActivity is
		// refreshed; any other activity or fragment gets nothing more.
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//キャンセルを選択したら初期化
				isExecGetResource = false;
				onCancelled();
				if(GetResourceTask.this.activity instanceof ViewfileServerActivity){
					final ViewfileServerActivity activity = (ViewfileServerActivity)GetResourceTask.this.activity;
					AbstFragment fragment = (AbstFragment)activity.findFragmentById(R.id.fragment_container);
					if(fragment instanceof WebViewFragment){
						WebViewFragment wvFragment = (WebViewFragment)fragment;
						//ストリームを閉じる
						try {
							// cancel(true) comes before the stream is closed. The copy loop's next
							// write then fails, and getResource swallows that error because
							// isCancelled is already true.
							GetResourceTask.this.cancel(true);
							if (outStream != null) {
								outStream.close();
								outStream = null;
							}
							progressDialog.dismiss();
						} catch (IOException e) {
							//何もしない
						}
						//WebViewFragmentを閉じる
						wvFragment.finishFragment(true);
					}else if((fragment instanceof MediaViewFragment) || (fragment instanceof AudioViewFragment)){
						try {
							GetResourceTask.this.cancel(true);
							if (outStream != null) {
								outStream.close();
								outStream = null;
							}
							progressDialog.dismiss();
							if(fragment instanceof MediaViewFragment ){
								MediaViewFragment mlFragment = (MediaViewFragment)fragment;
								mlFragment.finishFragment(true);
							}else if(fragment instanceof AudioViewFragment){
								AudioViewFragment alFragment = (AudioViewFragment)fragment;
								alFragment.finishFragment(true);
							}
						} catch (IOException e) {
							//何もしない
						}
					}
				}else if(GetResourceTask.this.activity instanceof ScrollActivity){
					ScrollActivity activity = (ScrollActivity)GetResourceTask.this.activity;
					// The list is nested two levels deep: the manage fragment sits in
					// first_content, and the list fragment sits in that fragment's own
					// fragment_container.
					AbstFragment first = (AbstFragment)activity.findFragmentById(R.id.first_content);
					if(first instanceof RepositoryManageFragment){
						RepositoryManageFragment rmFragment = (RepositoryManageFragment)first;
						AbstFragment second = (AbstFragment)rmFragment.findFragmentById(R.id.fragment_container);
						if(second instanceof RepositoryResourceListFragment){
							RepositoryResourceListFragment rrFragment = (RepositoryResourceListFragment)second;
							try {
								//ストリームを閉じる
								GetResourceTask.this.cancel(true);
								if (outStream != null) {
									outStream.close();
									outStream = null;
								}
								progressDialog.dismiss();
							} catch (IOException e) {
								//何もしない
							}
							// The list is refreshed even if closing the stream failed.
							rrFragment.updateList();
						}
					}
				}
			}
		});
		progressDialog.show();
	}

	/**
	 * 読み込み毎にプログレス処理を実行
	 */
	private void displayProgress(int readSize, long fileSize, int num) {
		int max = 100; // 単位は% 
		
		progressDialog.setMax(max); 
		// Gives the percentage of bytes read; for example, 524288 of 2097152 bytes gives 25.
		int nowSize = (int)((double)readSize/(double)fileSize * 100);
		progressDialog.setProgress(nowSize); 
		
		//30回毎にタイムアウト時間を更新しておく 
		if (num % 30 == 0) {
			// On chunks 0, 30, 60 and so on, which is at most about every 30 KB,
			// LogoutThread.logoutTime is moved to 1800000 ms (30 minutes) from now.
			LogoutThread.logoutTime = System.currentTimeMillis() + 1800000L; 
		}
		
		String max_str; 
		// Replaces the default number text with the read size over the total size, both formatted
		// by StringUtils.sizeFormat.
		max_str = StringUtils.sizeFormat(readSize) + " / " + StringUtils.sizeFormat(fileSize); 
		progressDialog.setProgressNumberFormat(max_str);
	}

	@Override
	protected String getDefaultResult() {
		// null tells the caller that no file was saved.
		return null;
	}

}
