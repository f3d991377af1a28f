/*
 * Uploads a single non-image file to a WebDAV server as an Android intent service, reporting
 * progress through local broadcasts and a notification. onHandleIntent logs in from the intent
 * extras and takes the first TransferFile in the "data" list. It then starts a background thread
 * that runs putFile. putFile starts a PutThread to do the blocking put and, once a second, polls
 * the bytes read from a ProgressFileInputStream. Errors raised on the PutThread are kept in its
 * fields and rethrown by putFile after the thread ends. createUploadList and checkExists are
 * static helpers that build TransferFile entries and ask the server whether a target already
 * exists.
 */
package jp.co.velvenia.proself.client.android.select.service;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.exception.ListUpFailedException;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.service.ProgressFileInputStream;
import jp.co.velvenia.proself.client.android.service.TransferFile;
import jp.co.velvenia.proself.client.android.service.base.AbstProselfService;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.synctool.webdav.FileManager;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.PropfindException;
import jp.co.velvenia.proself.synctool.webdav.exception.PutCanceledException;
import jp.co.velvenia.proself.synctool.webdav.exception.PutException;

/**
 * 画像ファイル以外アップロード用サービス
 */
public class OtherUploadService extends AbstProselfService {

    /** デバッグ用タグ */
    static final String TAG = OtherUploadService.class.getSimpleName();

    /** プログレスバー更新間隔ミリ秒(1秒) */
    private static final int UPDATE_INTERVAL = 1000;

    /**
     * The tag passed to the base class is the simple class name, so log output and the service's
     * worker thread share one label.
     */
    public OtherUploadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// クライアントから起動引数として渡されたリストをサービス内で使用します
		Bundle extra = intent.getExtras();
		// Intentの到着があったら、クライアントから渡されたURL→FileManagerを生成
		final FileManager manager = login(extra);
		// A null manager means login failed, so nothing is uploaded and no notification is shown.
		if (manager == null) {
			return;
		}
		// The path is normalised and then stripped of the domain stored for the repository at
		// extra "index".
		String parentPath = PathUtils.getNormalizedPath(extra.getString("path")); // content url
		parentPath = PathUtils.removeDomain(
				RepositoryPreferences.getDomain(getApplicationContext(),
						extra.getInt("index")), parentPath); // delete url domain
    	final String localPath = extra.getString("local_path");
		final String[] resourceNames = extra.getStringArray("resource_names");
		// A missing "data" extra falls back to an empty list, so transferList.get(0) below throws
		// IndexOutOfBoundsException, which the thread's catch turns into an error notification.
		try {
			final ArrayList<TransferFile> transfer = new ArrayList<TransferFile>();
			// "data" が無い場合は空のリストを使用
			final ArrayList<TransferFile> transferList = extra.containsKey("data")
					? extra.<TransferFile>getParcelableArrayList("data") : transfer;
			// The id is taken from the shared counter before the thread starts, so every upload
			// gets its own notification and the inner class can capture it as a final local.
			final int notificationId = noticeIDcount++; //スレッドの中で使用するために
			new Thread() {

				@Override
				public void run() {
					// アップロード処理を行う
					try {
						TransferFile upload;
						// Only the first entry of the list is uploaded; any further entries are
						// ignored.
						upload = transferList.get(0);
						String putPath = upload.getLocalPath() + "/" +   upload.getName();
						File putFile = new File(putPath);
						// プログレス表示
						putFile(notificationId, manager, upload.getServerPath(),
								putFile, resourceNames);
						// Progress 0 of 1 with SPECIAL_PROGRESS_TOTAL_FINISH marks the
						// notification as done, labelled with the first resource name.
						updateNotification(
								notificationId,
								"jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",
								SPECIAL_PROGRESS_CONTENT_BASE,
								SPECIAL_PROGRESS_TOTAL_FINISH,
								resourceNames[0], 0, 1);

					} catch (Exception e) {
						// Reached for any failure in putFile, which has already posted its own
						// error state, and for an empty list or missing resource names.
						updateNotification(
								notificationId, 
								"jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",
								SPECIAL_PROGRESS_CONTENT_BASE, 
								SPECIAL_PROGRESS_TOTAL_ERROR, 
								resourceNames[0], 0, 1);
						Log.w(getClass().getCanonicalName(), e.getClass()
								.getSimpleName() + ":" + e.getMessage());
					}

				}
			}.start();

		} catch (Exception e) {

		}
    }
    
    
    /**
	 * アップロードリストを作成します
	 *
	 * @param manager
	 *            ファイルマネージャ
	 * @param list
	 *            アップロードリスト
	 * @param localDir
	 *            アップロード対象のローカルファイルパス
	 * @param remoteDir
	 *            アップロード先ディレクトリ
	 * @param reName
	 *            trueの場合はサーバー上の存在チェックを行わない
	 * @param resourceNames
	 *            アップロード先のリソース名
	 * @throws Exception
	 *             例外
	 */
	public static void createUploadList(
			final FileManager manager,
			final ArrayList<TransferFile> list, final String localDir,
			final String remoteDir, boolean reName , String[] resourceNames)
			throws Exception {
		// Each call adds at most one entry. The limit is checked before adding, so a list of
		// exactly 10000 entries still grows to 10001, and only the call after that throws
		// ListUpFailedException.
		try {
			// 10000件の上限を付ける
			if (list.size() > 10000) {
				throw new ListUpFailedException();
			}
			
			// アップロードファイル作成
			File uploadFile;
			// Files ending in ".part" are skipped before any server call, and the list is left
			// unchanged.
			uploadFile = new File(localDir);
			// 拡張子が.partファイルはアップロード対象から除外
			if (uploadFile.getName().endsWith(".part")) {
				return;
			}

			// アップロードファイル作成
			TransferFile file = new TransferFile(remoteDir,PathUtils.getResourcePath(localDir),PathUtils.getResourceName(localDir),false);			
			file.setSize(uploadFile.length());
			// With reName true the server is not queried and the entry is always marked as not
			// existing. Otherwise the check uses resourceNames[0], not the local file name.
			if (reName) {
				// 存在チェックを行わない
				file.setExists(false);
			} else {
				// サーバー上の存在有無をセット
				file.setExists(checkExists(manager, remoteDir,
						resourceNames[0]));
			}
			// リストに追加
			list.add(file);

		} catch (ListUpFailedException e) {
			// Every exception is printed and rethrown unchanged, so callers see the original type.
			e.printStackTrace();
			throw e;
		} catch (MethodException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}
	
	/**
	 * 指定したリソースがサーバー上にすでに存在するかを返します
	 *
	 * @param manager
	 *            ファイルマネージャ
	 * @param remotePath
	 *            サーバー側のディレクトリパス
	 * @param resourceName
	 *            リソース名
	 * @return サーバー上に存在する場合はtrue、無い場合はfalse
	 */
	public static boolean checkExists(FileManager manager, String remotePath,
			String resourceName) throws Exception {
		try {
			// A slash is added only when needed: "/docs" or "/docs/" with "a.txt" both give
			// "/docs/a.txt".
			if (remotePath.endsWith("/")) {
				remotePath += resourceName;
			} else {
				remotePath = remotePath + "/" + resourceName;
			}
			// The joined path goes through getSelfPath before the existence query.
			remotePath = getSelfPath(remotePath);
			return manager.existsPath(remotePath);
		} catch (PropfindException e) {
			
			throw e;
		} catch (MethodException e) {
			
			throw e;
		} catch (HttpClientException e) {
			
			throw e;
		}catch( Exception e ){
			
			throw e;
		}
	}
   

	/**
	 * 指定されたディレクトリに、ファイルをアップロードします。
	 *
	 * @param notificationId
	 *            通知ID
	 * @param manager
	 *            ProselfSynctoolWebDAVツールのファイルマネージャオブジェクト
	 * @param dir
	 *            アップロードファイルを置くサーバ側のディレクトリパス
	 * @param add
	 *            アップロードするファイル
	 * @param resourceNames
	 *            アップロード先のリソース名
	 * @throws Exception
	 *
	 */
	protected void putFile(int notificationId, final FileManager manager,
			String dir, File add, String[] resourceNames) throws Exception {
		// The stream must be a ProgressFileInputStream, because the polling loop casts it to read
		// the byte count.
		FileInputStream is;
		long size;
		is = new ProgressFileInputStream(add);
		size = add.length();
		
		// Progress is reported under both the local file path and this server path, so listeners
		// keyed on either one see updates.
		String destinationUrl = dir+"/"+resourceNames[0];
		
		try {
			PutThread put = new PutThread(manager, dir, resourceNames[0], is, size);
			put.start();
			// The loop ends when the put thread terminates, and it reports at most once per
			// UPDATE_INTERVAL. A quick upload may end before any update is posted in the loop, and
			// the final report after the loop covers that case.
			while (put.isAlive()==true) {
				long nowSize = ((ProgressFileInputStream)is).getReadSize();
				sendUploadProgressBroadcast(size, nowSize, add.getPath());
				sendUploadProgressBroadcast(size, nowSize, destinationUrl);
		        updateNotification(
		        		notificationId,
		        		"jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",
		        		size,
		        		nowSize,
		        		destinationUrl, 0, 1);
				Thread.sleep(UPDATE_INTERVAL);
			}
			
			// Seeing isAlive() return false makes the PutThread's field writes visible here, so
			// hasException and the stored exceptions can be read without locking.
			long nowSize = ((ProgressFileInputStream)is).getReadSize();
			// On success the final byte count (normally equal to size) is posted once more, so
			// listeners see the finished value.
			if (put.hasException == false) {
				sendUploadProgressBroadcast(size, nowSize, add.getPath());
				sendUploadProgressBroadcast(size, nowSize, destinationUrl);
		        updateNotification(
		        		notificationId,
		        		"jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",
		        		size,
		        		nowSize,
		        		destinationUrl, 0, 1);
			} else {
				//エラーが発生した場合は例外を再スロー
				if (put.putException != null) {
					// Only the first non-null stored exception is rethrown, in a fixed order.
					// These throws are inside the try, so the catch below also posts the error
					// state before rethrowing.
					throw put.putException;
				} else if (put.putCanceledException != null) {
					throw put.putCanceledException;
				} else if (put.methodException != null){
					throw put.methodException;
				} else if (put.httpClientException != null){
					throw put.httpClientException;
				} else if (put.ioException != null){
					throw put.ioException;
				}
			}
			
		} catch (InterruptedException e) {
			// An interrupt during the sleep is shown as cancelled in the notification but as an
			// error in both broadcasts.
			sendUploadProgressBroadcast(SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, add.getPath());
			sendUploadProgressBroadcast(SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, destinationUrl);
	        updateNotification(
	        		notificationId,
	        		"jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",
	        		SPECIAL_PROGRESS_CONTENT_BASE,
	        		SPECIAL_PROGRESS_TOTAL_CANCEL,
	        		destinationUrl, 0, 1);
			throw e;
		} catch (Exception e) {
			sendUploadProgressBroadcast(SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, add.getPath());
			sendUploadProgressBroadcast(SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, destinationUrl);
	        updateNotification(
	        		notificationId,
	        		"jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",
	        		SPECIAL_PROGRESS_CONTENT_BASE,
	        		SPECIAL_PROGRESS_TOTAL_ERROR,
	        		destinationUrl, 0, 1);
			throw e;
		}
	}
	
	
	/**
	 * Runs the blocking WebDAV put off the polling thread. Failures are recorded in fields for
	 * putFile to read after the thread ends, not thrown.
	 */
	class PutThread extends Thread {
		/**
		 * Set by run or cancel whenever one of the caught exceptions occurs, so it can be true
		 * with every exception field still null.
		 */
		boolean hasException = false;
		boolean overWrite = false;
		String putPath;
		String fileName;
		FileInputStream is;
		long size;
		FileManager fm;
		PutException putException;
		PutCanceledException putCanceledException;
		MethodException methodException;
		HttpClientException httpClientException;
		IOException ioException;
		public PutThread(FileManager fileManager,String localPath, 
				String resourceName, FileInputStream inputStream, long fileSize) {
			fm = fileManager;
			putPath = localPath;
			fileName = resourceName;
			is = inputStream;
			size = fileSize;
		}
		/**
		 * Has an effect only when the stream is a ProgressFileInputStream, which putFile always
		 * passes.
		 */
		public void abortPut() {
			if (is instanceof ProgressFileInputStream) {
				((ProgressFileInputStream) is).setAbort(true);
			}
		}
		/**
		 * Deletes the uploaded resource at putPath/fileName. A socket timeout sets hasException
		 * without storing an exception, so putFile would find nothing to rethrow.
		 */
		public void cancel() {
			try {
				fm.deleteR(putPath + "/" + fileName);
			} catch (MethodException e) {
				hasException = true;
				methodException = e;
			} catch (HttpClientException e) {
				hasException = true;
				httpClientException = e;
			} catch (SocketTimeoutException e) {
				hasException = true;
			}
		}
		public void run() {
			try {
				// The final true argument is passed to every put. The call blocks until the upload
				// ends or fails.
				fm.put(putPath, fileName, is, size, true);
			} catch (PutException e) {
				hasException = true;
				putException = e;
			} catch (PutCanceledException e) {
				hasException = true;
				putCanceledException = e;
			} catch (MethodException e) {
				hasException = true;
				methodException = e;
			} catch (HttpClientException e) {
				hasException = true;
				httpClientException = e;
			} catch (IOException e) {
				hasException = true;
				ioException = e;
			}
		}
	}

	/**
	 * アップロード進捗ブロードキャストを送信する
	 */
	protected void sendUploadProgressBroadcast(long totalSize, long nowSize, String path) {
		// Sends the progress with the isMenu flag set to false.
		sendUploadProgressBroadcast(totalSize, nowSize, path, false);
	}
	/**
	 * アップロード進捗ブロードキャストを送信する
	 */
	protected void sendUploadProgressBroadcast(long totalSize, long nowSize, String path, boolean isMenu){
		// All upload progress uses the NOTIFY_UPLOAD_PROGRESS action, the same action string the
		// notifications in this class use.
		sendProgressBroadcast("jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",
				totalSize, nowSize, path, isMenu);
	}
}
