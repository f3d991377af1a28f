/*
 * Runs drag-started uploads to the server in the background and reports their progress.
 * onHandleIntent either cancels a running upload, drops a notification entry, or logs in and
 * starts a worker thread that hands a TransferFile list to putFilesAll. putFilesAll walks the list
 * in order, creating folders with mkcol and sending files through putFile. putFile runs each PUT
 * on a PutThread and polls its stream every UPDATE_INTERVAL to broadcast progress and update the
 * notification. The static maps keyed by notice id let a later cancel intent reach the worker and
 * its current PutThread; createUploadList builds the list with parents before children.
 */
package jp.co.velvenia.proself.client.android.service;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.velvenia.proself.client.android.exception.ListUpFailedException;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.service.base.AbstProselfService;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.synctool.webdav.FileManager;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.PropfindException;
import jp.co.velvenia.proself.synctool.webdav.exception.PutCanceledException;
import jp.co.velvenia.proself.synctool.webdav.exception.PutException;

public class DragUploadService extends AbstProselfService{
	static final String TAG = "DragUploadService";

	/**
	 * Milliseconds putFile sleeps between progress polls, so while a PUT runs the progress
	 * broadcasts and the notification are refreshed about once a second.
	 */
	private static final int UPDATE_INTERVAL = 1000;

	/**
	 * Worker thread for each notice id, registered in onHandleIntent; a cancel intent looks it up,
	 * interrupts it and removes the entry. Being static, one map is shared by every instance of
	 * the service in the process.
	 */
	static HashMap<Integer, Thread> ThreadList = new HashMap<Integer, Thread>();
	/**
	 * Latest PutThread for each notice id. putFile overwrites the entry for each file, so the
	 * worker's cancel path interrupts only the file being sent at that moment.
	 */
	static HashMap<Integer, PutThread> upThreadList = new HashMap<Integer, PutThread>();

	static String ServerDomain = "/";

	public static void setDomain(String domain){
		ServerDomain = domain;
	}

	/**
	 * Set when any file's putFile throws; at the end of putFilesAll it adds a summary notification
	 * for lists of more than one entry.
	 */
	boolean isError = false;

	/**
	 * コンストラクタ。
	 */
	public DragUploadService(){
		super("DragUploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Warns when many uploads are active. With at least 48 tracked entries, alive threads are
		// counted in iteration order and the loop stops at the first dead one. The
		// OVER_ACTIVE_COMMUNICATION_MAX broadcast is sent only when 48 alive threads are met
		// before any dead one; for example, 50 entries whose tenth thread has finished send
		// nothing. The intent is processed either way.
		if(notificationThreadList.size() >= 48){
			int count = 0;
			for(Map.Entry<Integer, Thread> e : notificationThreadList.entrySet()) {
				if(notificationThreadList.get(e.getKey()).isAlive()) {
					if(++count == 48){
						sendBroadcast("jp.co.velvenia.proself.client.android.communication.OVER_ACTIVE_COMMUNICATION_MAX");
					}
				}else{
					break;
				}
			}
		}

		Bundle extra = intent.getExtras();
		// An intent without extras is ignored, since every mode below is chosen by its extras.
		if(extra == null) return;

		String cancel = extra.getString("cancel");
		String delete = extra.getString("delete");

		// Cancel mode interrupts the worker registered for noticeID and removes it. If no worker
		// is registered, the null lookup throws inside the try and is only logged.
		if(cancel != null && cancel.equals("1")) {
			int noticeId = extra.getInt("noticeID");
			try{
				Thread t = ThreadList.get(noticeId);
				t.interrupt();

				ThreadList.remove(noticeId);
			}catch(Exception e){
				Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
			}
			return;
		}else if(delete != null && delete.equals("2")) {
			int noticeId = extra.getInt("noticeID");
			try{
				notificationThreadList.remove(noticeId);
			}catch(Exception e){
				Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
			}
			return;
		}

		/*========================================================= ログイン */
		final FileManager fileManager = login(extra);
		// A null FileManager means login did not succeed, so nothing is uploaded.
		if(fileManager == null){ return; }

		String path = PathUtils.getNormalizedPath(extra.getString("path"));
		final int index = extra.getInt("index");
		// Strips the domain stored for the repository at index from the normalized target path.
		path = PathUtils.removeDomain(RepositoryPreferences.getDomain(getApplicationContext(), index), path);
		final String localPath = extra.getString("local_path");

		String[] resourceNames = extra.getStringArray("resource_names");

		try {
			//アップロードファイル情報リスト
			final ArrayList<TransferFile> uploadFiles;

			// The upload list arrives ready-made in the data extra. Without it the list is empty,
			// so the worker puts nothing and only sends the end broadcast.
			if(extra.containsKey("data")){
				uploadFiles = extra.getParcelableArrayList("data");
			}else{
				uploadFiles = new ArrayList<TransferFile>();
			}

			// The id is copied into a final local before the shared counter advances. The worker,
			// both maps and the notification therefore all use this one value, while the next
			// intent gets a new id.
			final int noticeID = noticeIDcount;
			noticeIDcount++;

			// Cancelling interrupts this thread while putFile sleeps, and the InterruptedException
			// lands here. The end broadcast is sent and the current PutThread is interrupted.
			// While that thread is alive, the loop waits for its interrupted flag, then aborts its
			// stream, joins it and calls cancel to delete the partly sent resource on the server.
			// Any other exception is logged and reported as an upload failure.
			Thread t = new Thread(){
				public void run(){
					try {
						putFilesAll(noticeID, fileManager, uploadFiles);
			        	sendUploadEndBroadcast();
					}catch(InterruptedException e){
			        	sendUploadEndBroadcast();

			        	//put中のPutThreadを中断
						PutThread pThread = upThreadList.get(noticeID);
			    		pThread.interrupt();

			    		//put中のPutThreadが終了し、直ちにfile削除処理
			        	while(pThread.isAlive()){
			        		if(pThread.isInterrupted()){
			    				try{
			    					pThread.abortPut();
			    					pThread.join();
			    					pThread.cancel();
			    					sendUploadEndBroadcast();
			    				}catch(InterruptedException e1){
			    				}
			        		}
			        	}
					}catch(Exception e){
						Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
						sendUploadFailureBroadcast();
					}
				}
			};

			t.start();
			// Registered in both maps under the same id: ThreadList serves cancel intents and
			// notificationThreadList feeds the active-upload count.
			ThreadList.put(noticeID, t);
			notificationThreadList.put(noticeID, t);
		}catch(Exception e){
			Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
		}catch(Throwable e){
			Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
		}
	}

	/**
	 * 指定したリソースがサーバ上に存在するか確認する。
	 * @param fm プロセルオブジェクト
	 * @param path 確認対象の親パス
	 * @param resourceName 確認対象のリソース名
	 * @return リソースが存在する場合true
	 * @throws MethodException
	 * @throws HttpClientException
	 * @throws PropfindException
	 */
	public static boolean checkExists(FileManager fm, String path, String resourceName) throws Exception{
        try {
        	// Joins parent and name with exactly one slash before getSelfPath and the existence
        	// query; for example, "/docs/" or "/docs" with "a.txt" both give "/docs/a.txt".
        	if(path.endsWith("/")){
        		path = getSelfPath(path + resourceName);
        	}else{
        		path = getSelfPath(path + "/" + resourceName);
        	}
        	return fm.existsPath(path);
        } catch (PropfindException e) {
        	Log.w(DragUploadService.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
        	throw e;
        } catch (MethodException e) {
        	Log.w(DragUploadService.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
        	throw e;
        } catch (HttpClientException e) {
        	Log.w(DragUploadService.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
        	throw e;
        } catch (Exception e){
        	throw e;
        }
	}

	/**
	 * アップロード対象ファイル/ディレクトリの一覧を作成する。
	 * @param fm プロセルオブジェクト
	 * @param uploadFiles 作成した一覧
	 * @param localPath ローカルパス
	 * @param resourcePath アップロード先の親パス
	 * @throws MethodException
	 * @throws HttpClientException
	 * @throws PropfindException
	 */
	public static void createUploadList(FileManager fm,
			ArrayList<TransferFile> uploadFiles, String localPath, String resourcePath) throws Exception{
		// Starts with server existence checks enabled.
		createUploadList(fm, uploadFiles, localPath, resourcePath, false);
	}

	/**
	 * アップロード対象ファイル/ディレクトリの一覧を作成する。
	 * @param fm プロセルオブジェクト
	 * @param uploadFiles 作成した一覧
	 * @param localPath ローカルパス
	 * @param resourcePath アップロード先の親パス
	 * @param existsLowerResource true=サーバ上の存在チェックを省略する
	 * @throws MethodException
	 */
	public static void createUploadList(FileManager fm, ArrayList<TransferFile> uploadFiles,
			String localPath, String resourcePath, boolean existsLowerResource) throws Exception{
		try {
			// The list is shared by every recursive call, so this cap applies to the whole walk.
			// Once the list holds more than 10000 entries, the next call throws
			// ListUpFailedException and the walk stops; at exactly 10000 entries, one more can
			// still be added.
			if(uploadFiles.size()>10000){
				throw new ListUpFailedException();
			}

			File localFile = new File(localPath);
			// A folder is added before its children, so putFilesAll, which works in list order,
			// creates it with mkcol before anything is put inside it.
			if(localFile.isDirectory()){
				String resourceName = PathUtils.getResourceName(localPath);
				TransferFile uf = new TransferFile(resourcePath
						, PathUtils.getResourcePath(localPath)
						, PathUtils.getResourceName(localPath)
						, true);

				uf.setSize(0);
				// existsLowerResource is true once an ancestor was found missing; nothing below
				// that ancestor can then exist on the server, so no query is sent.
				if(existsLowerResource){
					//親パスが存在しないのでチェック不要
					uf.setExists(false);
				}else{
					//自分の存在チェック
					boolean exists = checkExists(fm, resourcePath, resourceName);
					uf.setExists(exists);
					// The folder is missing here, so the flag passed to the children turns on and
					// none of them is queried.
					if(!exists){
						//自分のパスが存在しない時は、下位にリソースが存在ないので
						//下位リソースの存在チェックは不要
						existsLowerResource = true;
					}
				}
				uploadFiles.add(uf);

				// Children are checked against this folder's server path; for example, "/docs" and
				// folder "pics" give "/docs/pics".
				String childResourcePath = resourcePath + "/" + resourceName;

				File[] listFiles = localFile.listFiles();
				// listFiles returns null when the folder cannot be listed; the folder entry stays
				// in the list with no children.
				if(listFiles == null) return;

				for(File file : listFiles){
					createUploadList (fm
							, uploadFiles
							, localPath + "/" + file.getName()
							, childResourcePath
							, existsLowerResource);
				}
			}else{
				// .partファイルはアップロード対象外
				if(localFile.getName().endsWith(".part")){
					return;
				}

				TransferFile uf = new TransferFile(resourcePath
						, PathUtils.getResourcePath(localPath)
						, PathUtils.getResourceName(localPath)
						, false);

				// Files carry their byte length; folders were given size 0 above.
				uf.setSize(localFile.length());
				if(existsLowerResource){
					//親パスが存在しないのでチェック不要
					uf.setExists(false);
				}else{
					//自分の存在チェック
					uf.setExists(checkExists(fm, resourcePath, PathUtils.getResourceName(localPath)));
				}

				uploadFiles.add(uf);
			}
		}catch(ListUpFailedException e){
			e.printStackTrace();
			throw e;
		} catch (MethodException e) {
			e.printStackTrace();
			throw e;
		}catch (Exception e){
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * アップロード対象ファイルのリクエストを順に行う。
	 * @param fm プロセルオブジェクト
	 * @param uploadFiles アップロード対象一覧
	 * @throws PutException
	 * @throws PutCanceledException
	 * @throws MethodException
	 * @throws HttpClientException
	 * @throws IOException
	 */
	private void putFilesAll(int noticeId, FileManager fm, ArrayList<TransferFile> uploadFiles)
			throws PutException, PutCanceledException, MethodException, HttpClientException, IOException, Exception{
		String localPath;

		// progress counts the entries handled so far and progressMax is the list length; both go
		// into every notification update.
		int progressMax = uploadFiles.size();
		int progress = 0;

		for(TransferFile uf : uploadFiles){
			// A null entry ends the loop, so later entries are not uploaded, while the error
			// summary check below still runs.
			if(uf == null){ break; }
			// サーバ上に存在しないor上書き許可のファイルのみリクエストを行う。
			if(!uf.exists() || (uf.exists() && uf.isAllowOverwrite() == true)){
				localPath = uf.getLocalPath() + "/" + uf.getName();
				File localFile = new File(localPath);
				if(uf.isCollection()){
					String path = getColPath(uf.getServerPath(), localFile);
					// Folders are created only when missing; an existing folder that may be
					// overwritten just reports progress.
					if(!uf.exists()){
						//新規フォルダの作成
						mkcol(fm, path);
					}
					// The two 0/0 broadcasts key the event by local path and by server path, the
					// second marked as a collection request.
					sendUploadProgressBroadcast(0, 0, localFile.getPath());
					sendUploadProgressBroadcast(0, 0, uf.getServerPath() + "/" + uf.getName(), true);
					updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_FINISH,
							localPath, progress, progressMax);
				}else{
					try{
						putFile(noticeId, fm, uf.getServerPath(), localFile, progress, progressMax);
						// After each successful file, the notification reports progressMax of
						// progressMax.
						updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_FINISH,
								localPath, progressMax, progressMax);
					}catch(Exception e){
						isError = true;
						// This path is built from the server path and the file name. A local file
						// at that path is deleted if one exists, and the same string labels the
						// error notification.
						String errorLocalPath = uf.getServerPath() + "/" + localFile.getName();
						File f = new File(errorLocalPath);
						if(f.exists()){
							f.delete();
						}
						// Statuses 507, 413 and 403 each send their own notification and end the
						// whole batch. A MethodException with any other status leaves the catch,
						// so the loop goes on to the next entry.
						if(e instanceof MethodException){
							MethodException me = (MethodException) e;
								if(me.getNumber() == 507){
									sendBroadcast("jp.co.velvenia.proself.client.android.upload.NO_SPACE_IN_SERVER");
									updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR_INSUFFICIENT_STORAGE,
										errorLocalPath, progress, progressMax);
									Log.d(getClass().getCanonicalName(), "容量不足");
									return;	// 容量不足でエラーになった場合はこの時点で終了する。
								}else if(me.getNumber() == 413){
									sendBroadcast("jp.co.velvenia.proself.client.android.upload.OVER_UPLOAD_SIZE_LIMIT");
									updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR_TOO_LARGE,
										errorLocalPath, progress, progressMax);
									Log.d(getClass().getCanonicalName(), "アップロードサイズ超過");
									return;
								}else if(me.getNumber() == 403){
									// 禁止拡張子を取得
									String[] extensions = me.getParam();
									// Unlike the wrapped 403 case below, this branch sends no
									// broadcast, only the forbidden notification.
									updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR_FORBIDDEN,
										errorLocalPath, progress, progressMax);
									Log.d(getClass().getCanonicalName(), "禁止ファイル");
									return;	// 禁止ファイルでエラーになった場合はこの時点で終了する。
								}
						}else if(e instanceof PutCanceledException){
							// Numbers 1 and 3 both send the READONLY broadcast but set different
							// notifications, read-only versus a lock held by another owner
							// according to the logs. Any other number lets the loop continue.
							int number = ((PutCanceledException)e).getNumber();
							if(number == 1){
								sendBroadcast("jp.co.velvenia.proself.client.android.upload.READONLY");
								updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR_READONLY,
									errorLocalPath, progress, progressMax);
								Log.d(getClass().getCanonicalName(), "読み取り専用");
								return;	// 読み取り専用でエラーになった場合はこの時点で終了する。
							}else if(number == 3){
								sendBroadcast("jp.co.velvenia.proself.client.android.upload.READONLY");
								updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR_LOCK,
									errorLocalPath, progress, progressMax);
								Log.d(getClass().getCanonicalName(), "非オーナーのロック");
								return;	// 非オーナーのロック状態でエラーになった場合はこの時点で終了する。
							}

						}else if(e instanceof HttpClientException){
							// An HttpClientException always ends the batch. A MethodException
							// cause is classified by the same three statuses, and any other status
							// or cause sends the generic failure broadcast and error notification.
							Exception he = (Exception)e.getCause();
							if(he instanceof MethodException){
								MethodException me = (MethodException) he;
								if(me.getNumber() == 507){
									sendBroadcast("jp.co.velvenia.proself.client.android.upload.NO_SPACE_IN_SERVER");
									updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR_INSUFFICIENT_STORAGE,
										errorLocalPath, progress, progressMax);
									Log.d(getClass().getCanonicalName(), "容量不足");
									return;	// 容量不足でエラーになった場合はこの時点で終了する。
								}else if(me.getNumber() == 413){
									sendBroadcast("jp.co.velvenia.proself.client.android.upload.OVER_UPLOAD_SIZE_LIMIT");
									updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR_TOO_LARGE,
										errorLocalPath, progress, progressMax);
									Log.d(getClass().getCanonicalName(), "アップロードサイズ超過");
									return;
								}else if(me.getNumber() == 403){
									// 禁止拡張子を取得
									String[] extensions = me.getParam();
									Intent intent = new Intent();
									// Only the first forbidden extension is passed on, so the
									// param array must be non-empty here.
									intent.putExtra("extension", extensions[0]);
									intent.setAction("jp.co.velvenia.proself.client.android.upload.FORBIDDEN");
									sendBroadcast(intent);
									updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR_FORBIDDEN,
											errorLocalPath, progress, progressMax);
									Log.d(getClass().getCanonicalName(), "禁止ファイル");
									return;	// 禁止ファイルでエラーになった場合はこの時点で終了する。
								}
								sendUploadFailureBroadcast();
								updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR,
									errorLocalPath, progress, progressMax);
								return;
							}
							sendUploadFailureBroadcast();
							updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR,
								errorLocalPath, progress, progressMax);
							return;
						}else if(e instanceof FileNotFoundException){
							// ファイルの読み込み権限が無い場合
							sendBroadcast("jp.co.velvenia.proself.client.android.upload.PERMISSION_DENIED");
							updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR,
								errorLocalPath, progress, progressMax);
							return;
						}else if(e instanceof InterruptedException){
							sendUploadEndBroadcast();
							throw e;
						}else{
							// 想定外の例外発生の場合、アップロードが失敗したことを通知する。
							sendUploadFailureBroadcast();
							updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR,
									errorLocalPath, progress, progressMax);
							return;
						}
					}
				}
			}
			// Runs for skipped, folder and file entries alike; the cap keeps progress within
			// progressMax.
			if(progress < progressMax){
				progress++;
			}
		}
		final int progressSize = SPECIAL_PROGRESS_CONTENT_BASE;
		final int progressID = SPECIAL_PROGRESS_TOTAL_FINISH_INCLUDE_ERROR;
		// The summary runs only after the loop completes with at least one failure and more than
		// one entry; a batch ended by a return above never reaches it.
		if(isError && uploadFiles.size() > 1)
		{
			//エラー発生時はプログレスを再通知する
			updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",progressSize, progressID,
					"", uploadFiles.size(), uploadFiles.size());
		}
	}

	/**
	 * アップロード先のパスを取得する。
	 * @param resourcePath アップロード先の親パス
	 * @param child アップロード対象のファイルオブジェクト
	 * @return 整形済みの新規コレクション生成パス
	 */
	protected static String getColPath(String resourcePath, File child){
		// The name is appended after one slash and a trailing slash is ensured, so for a parent
		// that removeLastSlash leaves as "/docs", folder "pics" gives "/docs/pics/", the path
		// handed to mkcol.
		resourcePath = PathUtils.removeLastSlash(resourcePath);
		String path = resourcePath + "/" + child.getName();
		if(!path.endsWith("/")){
			path = path + "/";
		}

		return path;
	}

	/**
	 * プロセルに対しリソースアップロード(PUT)要求を行う。
	 * @param fm プロセルオブジェクト
	 * @param resourcePath アップロード先パス
	 * @param child アップロード対象のファイルオブジェクト
	 * @throws PutException
	 * @throws PutCanceledException
	 * @throws MethodException
	 * @throws HttpClientException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	protected void putFile(int noticeId, FileManager fm, String resourcePath, File child, int progress, int progressMax) throws PutException, PutCanceledException, MethodException, HttpClientException, IOException, InterruptedException, Exception{
		//転送状態表示用のフィールド
		ProgressFileInputStream is = new ProgressFileInputStream(child);
		long size = child.length();
		String localPath = resourcePath + "/" + child.getName();

		try{
			// The last-modified time is formatted as an HTTP-style date with English day and month
			// names in GMT, independent of the device locale and time zone.
			DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));

			PutThread pThread = new PutThread(fm, resourcePath, child.getName(), is, size, format.format(child.lastModified()));
			// Registered before start so that the worker's cancel path can find it as soon as the
			// transfer runs.
			upThreadList.put(noticeId, pThread);
			pThread.start();

			//転送が終わるまで一定間隔で転送状況を通知する
			while(pThread.isAlive()){
				long pos = is.getReadSize();
				sendUploadProgressBroadcast(size, pos, child.getPath());
				sendUploadProgressBroadcast(size, pos, localPath);
				updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",size, pos,
						localPath, progress, progressMax);
				Thread.sleep(UPDATE_INTERVAL);
			}

			long pos = is.getReadSize();
			// hasException is read only after the thread has ended. The stored exceptions are
			// rethrown in a fixed order; if hasException is set but none is stored, the method
			// returns as if the file succeeded.
			if(!pThread.hasException){
				sendUploadProgressBroadcast(size, pos, child.getPath());
				sendUploadProgressBroadcast(size, pos, localPath);
				updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",size, pos,
						localPath, progress, progressMax);
			}else{
				if(pThread.putException != null){
					throw pThread.putException;
				}else if(pThread.putCanceledException != null){
					throw pThread.putCanceledException;
				}else if(pThread.methodException != null){
					throw pThread.methodException;
				}else if(pThread.httpClientException != null){
					throw pThread.httpClientException;
				}else if(pThread.ioException != null){
					throw pThread.ioException;
				}
			}
		}catch(InterruptedException e){
			sendUploadProgressBroadcast(SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, child.getPath());
			sendUploadProgressBroadcast(SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, localPath);
			updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_CANCEL,
					localPath, progress, progressMax);
			throw e;
		}catch(Exception e){
			sendUploadProgressBroadcast(SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, child.getPath());
			sendUploadProgressBroadcast(SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, localPath);
			updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR,
					localPath, progress, progressMax);
			throw e;
		}
	}

	/**
	 * mkcolキックのハンドラ
	 * @param fm
	 * @param resourcePath
	 * @throws PutException
	 * @throws PutCanceledException
	 * @throws MethodException
	 * @throws HttpClientException
	 * @throws IOException
	 */
	protected void mkcol(FileManager fm, String resourcePath) throws PutException, PutCanceledException, MethodException, HttpClientException, IOException{
		fm.mkcolR(resourcePath);
	}

	/**
	 * Plain file progress, not a collection request.
	 */
	protected void sendUploadProgressBroadcast(long size, long pos, String localPath){
		sendUploadProgressBroadcast(size, pos, localPath, false);
	}

	protected void sendUploadProgressBroadcast(long size, long pos, String localPath, boolean isColrequest){
		sendProgressBroadcast("jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS", size, pos, localPath, isColrequest);
	}

	protected void sendUploadEndBroadcast(){
        sendBroadcast("jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_END");
	}

	protected void sendUploadFailureBroadcast(){
		sendBroadcast("jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_FAILURE");
	}

	/**
	 * FileInputStreamの転送を担当するスレッド
	 */
	class PutThread extends Thread{
		/** アップロードの実行 */
		FileManager fm;
		/** 上書きの可否(true=上書き許可) */
		boolean overWrite = false;
		/** 最終更新日時 */
		String lastModified = null;

		/**
		 * Combined with fileName both for the PUT target and for the delete in cancel.
		 */
		String putPath;
		String fileName;
		FileInputStream is;
		long size;
		/**
		 * Set by run or cancel; putFile reads it only after the thread has ended, together with
		 * the exception fields below.
		 */
		boolean hasException = false;

		//以下発生し得る例外オブジェクト
		PutException putException;
		PutCanceledException putCanceledException;
		MethodException methodException;
		HttpClientException httpClientException;
		IOException ioException;

		/**
		 * コンストラクタ。<br>
		 * 指定したリソースを最終更新日指定で保存する。
		 * @param fm アップロードの実行
		 * @param putPath アップロード先パス
		 * @param fileName アップロード先リソース名
		 * @param is 転送対象のファイルストリーム
		 * @param size 転送サイズ
		 */
		public PutThread(FileManager fm,
				String putPath,
				String fileName,
				FileInputStream is,
				long size,
				String lastModified)
		{
			this.fm = fm;
			this.putPath = putPath;
			this.fileName = fileName;
			this.is = is;
			this.size = size;
			this.lastModified = lastModified;
		}

		/**
		 * コンストラクタ。
		 * 指定したリソースを指定のパスに保存する。
		 * @param fm アップロードの実行
		 * @param putPath アップロード先パス
		 * @param fileName アップロード先リソース名
		 * @param is 転送対象のファイルストリーム
		 * @param size 転送サイズ
		 */
		public PutThread(FileManager fm,
				String putPath,
				String fileName,
				FileInputStream is,
				long size)
		{
			// A null lastModified makes run send no date headers.
			this(fm, putPath, fileName, is, size, null);
		}

		/**
		 * 転送中のファイル転送を中断する。<br>
		 */
		public void abortPut(){
			// Only a ProgressFileInputStream can be told to abort; any other stream is left as it
			// is.
			if(is instanceof ProgressFileInputStream){
				((ProgressFileInputStream)is).setAbort(true);
			}
		}

		/**
		 * 転送済みファイルを削除する。<br>
		 */
		public void cancel(){
			try {
				// Deletes the target on the server after an aborted upload. Failures are stored as
				// in run, except that a SocketTimeoutException only sets hasException.
				fm.deleteR(putPath + "/" + fileName);
			}catch(MethodException e){
				hasException = true;
				methodException = e;
			}catch (HttpClientException e) {
				hasException = true;
				httpClientException = e;
			}catch (SocketTimeoutException e) {
				hasException = true;
			}
		}

		/**
		 * スレッドのメインルーチン。<br>
		 * スレッド起動と同時に実行される。<br>
		 */
		public void run(){
			try{
				// The same timestamp is sent as both X-NG-LastModified and X-NG-CreationDate; with
				// no timestamp the headers map stays empty.
				HashMap<String, String> headers = new HashMap<String, String>();
				if(lastModified != null && !lastModified.equals("")){
					headers.put("X-NG-LastModified", lastModified);
					headers.put("X-NG-CreationDate", lastModified);
				}

				fm.put(putPath, fileName, is, size, true, headers);
			}catch(PutException e){
				// Each checked exception is kept for the polling thread instead of being thrown,
				// because an exception ending run is not delivered to another thread; run then
				// returns normally.
				hasException = true;
				putException = e;
			}catch(PutCanceledException e){
				hasException = true;
				putCanceledException = e;
			}catch(MethodException e){
				hasException = true;
				methodException = e;
			}catch(HttpClientException e){
				hasException = true;
				httpClientException = e;
			}catch(IOException e){
				hasException = true;
				ioException = e;
			}
		}
	}
}
