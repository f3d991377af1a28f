/*
 * Downloads files and folders from a WebDAV server to local storage, running each request on its
 * own thread. onHandleIntent reads the intent extras. A cancel request interrupts a thread kept in
 * ThreadList, and a delete request drops a notification entry. Any other request logs in and
 * starts a thread that passes a prepared TransferFile list to getFilesAll. createDownloadList
 * builds such a list by walking PROPFIND results recursively, with createDownloadFile turning each
 * resource's properties into server and local paths. getFile writes through java.io, and
 * getFileSdcard writes through a DocumentFile tree on API 21+ removable storage; both report
 * progress by broadcast and notification.
 */
package jp.co.velvenia.proself.client.android.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.belladati.httpclientandroidlib.Header;
import com.belladati.httpclientandroidlib.HttpResponse;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import jp.co.velvenia.proself.client.android.fragment.local.LocalResourceListFragment;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.service.base.AbstProselfService;
import jp.co.velvenia.proself.client.android.util.FileUtils;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.StorageUtils;
import jp.co.velvenia.proself.synctool.util.EncodeUtil;
import jp.co.velvenia.proself.synctool.webdav.FileManager;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.PropfindException;

import org.apache.commons.codec.DecoderException;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.ResponseEntity;

/**
 * Relies on inherited members it does not declare: login, updateNotification,
 * sendBroadcast(String), sendProgressBroadcast, getResourceList, getSelfPath, checkSelf,
 * notificationThreadList, noticeIDcount and the SPECIAL_PROGRESS_* constants.
 */
public class DragDownloadService extends AbstProselfService {
	static final String TAG = "DragDownloadService";
	
	/**
	 * Minimum gap in milliseconds between progress updates inside getFile's copy loop;
	 * getFileSdcard uses its own 1000L literal instead.
	 */
	private static final int UPDATE_INTERVAL = 1000; //msec
	
	/**
	 * Maps a notice ID to the download thread started for it. It is static, so a later cancel
	 * intent handled by another service instance can still reach the thread. Within this class an
	 * entry is removed only when a cancel intent arrives.
	 */
	static HashMap<Integer, Thread> ThreadList = new HashMap<Integer, Thread>();
	/**
	 * Prefix that createDownloadList strips from every server path with PathUtils.removeDomain. It
	 * starts as "/" and is shared by all threads and instances.
	 */
	static String ServerDomain = "/";

	public DragDownloadService() {
		super("DragDownloadService");
	}
	
	/**
	 * Replaces the shared domain for every later createDownloadList call on any thread, so it must
	 * be set before a list is built for a repository.
	 */
	public static void setDomain(String domain){
		ServerDomain = domain;
	}

	/**
	 * Handles three kinds of intent: cancel, delete of a notification entry, and start of a
	 * download. The download itself runs on a new Thread, so this method returns right after
	 * starting it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		/*
		 * 動作中の通信数が上限に達したら通知する
		 */
		if (notificationThreadList.size() >= 48){
			// Walks the map in its iteration order and stops at the first finished thread, so only
			// live threads before that point are counted. The broadcast fires at the moment the
			// count reaches exactly 48.
			int activeCommunicationCount = 0;
			/*
			 * 現在動いているスレッドカウント
			 */
			for (Map.Entry<Integer, Thread> e : notificationThreadList.entrySet()) {
				if (notificationThreadList.get(e.getKey()).isAlive()){
					++activeCommunicationCount;
					if (activeCommunicationCount == 48){
						//通知制御
						sendBroadcast("jp.co.velvenia.proself.client.android.communication.OVER_ACTIVE_COMMUNICATION_MAX");
					}
				}else{
					break;
				}
			}
		}
		

		// Any exception from reading extras, logging in or starting the thread is logged here and
		// goes no further.
		try {
			Bundle extras = intent.getExtras();
			if (extras == null)
				return;

			// Both control extras are strings: "cancel" must equal "1" and "delete" must equal
			// "2". Cancel is tested first, so an intent carrying both only cancels.
			String status = extras.getString("cancel");
			String delete = extras.getString("delete");
			if (status != null && status.equals("1")) {
				int th_noticeID = extras.getInt("noticeID");
				Thread threadCancel;
				// If no thread is registered under the ID, get returns null and interrupt throws a
				// NullPointerException, which is only logged. The running download sees the
				// interrupt at its next Thread.interrupted check between buffer reads.
				try{
					threadCancel = ThreadList.get(th_noticeID);
					threadCancel.interrupt();
					ThreadList.remove(th_noticeID);
				}catch(Exception e){
					Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
				}
				return;
			} else if (delete != null && delete.equals("2")) {
				int th_noticeID = extras.getInt("noticeID");
				try{
					// Only notificationThreadList is touched; any ThreadList entry for the same ID
					// stays.
					notificationThreadList.remove(th_noticeID);	
				}catch(Exception e){
					Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
				}
				return;
			}
			
			// A null FileManager ends handling before any thread is created or ID consumed.
			FileManager th_fm = login(extras);
			if (th_fm == null) {
				return;
			}
			String path = extras.getString("path");
			path = PathUtils.getNormalizedPath(path);
			path = PathUtils.removeDomain(RepositoryPreferences.getDomain(getApplicationContext(), extras.getInt("index")), path);
			String th_localPath = extras.getString("local_path");

			String[] names = extras.getStringArray("resource_names");
			
			/*
			 * TransfarFile List を引数で渡されている場合はそれを利用
			 */
			final ArrayList<TransferFile> th_dfl = extras.containsKey("data") ? 
					extras.getParcelableArrayList("data") : new ArrayList<TransferFile>();

			// Takes the next value of the shared counter, and the same ID keys ThreadList,
			// notificationThreadList and every updateNotification call of this download.
			final int nID = noticeIDcount++;
			// On normal completion or on an ordinary exception the thread sends the end broadcast.
			// An InterruptedException is swallowed without one because getFilesAll's cancel path
			// has already sent it.
			Thread thread = new Thread() {
				public void run() {
					try {
						getFilesAll(nID, th_fm, th_dfl,	th_localPath);
						sendDownloadEndBroadcast();
					} catch(InterruptedException e){
						
					} catch (Exception e) {
						Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
						sendDownloadEndBroadcast();
					} 
				}
			};
			thread.start();
			// Registered under nID so that later cancel or delete intents carrying this noticeID
			// can find the thread.
			ThreadList.put(nID, thread);
			notificationThreadList.put(nID, thread);

		} catch (Exception e) {
			Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
		}
	}

	/**
	 * リソースのプロパティからTransferFileを作成する。
	 * @param resourceList
	 * @param rootPath
	 * @param localRoot
	 * @param locationPath
	 * @param shareName
	 * @param isSelf
	 */
	protected static TransferFile createDownloadFile(Enumeration resourceList,
			String rootPath, String localRoot, String locationPath, String shareName, boolean isSelf) {
		// Defaults remain when a property is missing: empty name, size 0 and all flags false. A
		// property listed twice keeps its last value. A non-numeric getcontentlength makes
		// Long.parseLong throw NumberFormatException to the caller.
		String l_serverPath = rootPath;
		String l_resourceName = "";
		long l_resourceSize = 0;
		boolean isCollection = false;
		boolean isShared = false;
		boolean bAbstPath = false;
		while (resourceList.hasMoreElements()) {
			Property prop = (Property) resourceList.nextElement();
			if (prop.getLocalName().equals("resourcetype")) {
				isCollection = prop.getPropertyAsString().equals("COLLECTION") ? true : false;
			}
			if (prop.getLocalName().equals("displayname")) {
				l_resourceName = prop.getPropertyAsString();
			}
			if (prop.getLocalName().equals("getcontentlength")) {
				l_resourceSize = Long.parseLong(prop.getPropertyAsString());
			}
			if (prop.getLocalName().equals("abstractpath")){
				bAbstPath = "1".equals(prop.getPropertyAsString()) ? true : false;
			}
			if (prop.getLocalName().equals("foldertype")) {
				isShared = "share".equals(prop.getPropertyAsString()) ? true : false;
			}
		}
		/*
		 * 文字列処理でリソースの親パスを求める
		 */
		String l_resourcePath;
		// For a shared folder the parent is rootPath without its last segment. For example,
		// "/a/b/c" splits into "", "a", "b", "c"; the loop covers i = 1..2 and gives "/a/b/".
		if (isShared && shareName != null){
			String[] ps = rootPath.split("/");
			StringBuilder sb = new StringBuilder();
			sb.append("/");
			for (int i = 1; i < ps.length - 1; ++i){
				sb.append(ps[i]);
				sb.append("/");
			}
			l_resourcePath = sb.toString();
		}else{
			// Otherwise the name is cut off the end of rootPath, with or without a trailing slash:
			// "/a/b/file.txt" with name "file.txt" gives "/a/b/". For a file entry the caller
			// passes the listed folder, which normally does not end with the file name, so that
			// folder becomes the parent.
			int pos = rootPath.lastIndexOf(l_resourceName);
			if (pos >= 0 && (rootPath.endsWith(l_resourceName) || rootPath.endsWith(l_resourceName + "/"))){
				l_resourcePath = rootPath.substring(0, pos);
			}else{
				l_resourcePath = rootPath;
			}
			if (!l_resourcePath.endsWith("/")){
				l_resourcePath = l_resourcePath + "/";
			}
		}
		// The local path is the parent with localRoot replaced by "/". For example, parent
		// "/home/docs/sub/" with localRoot "/home/docs/" becomes "/sub/". String.replace
		// substitutes every occurrence, not just a leading one.
		String l_localPath = l_resourcePath.replace(localRoot, "/");

		// Only for abstract-path resources that are not the listed entry itself, and only when a
		// share name is given. The local path is then rebuilt from rootPath with its second
		// segment replaced by shareName: "/x/y/z" becomes "/x/<shareName>/z/" before localRoot is
		// replaced. Index 2 is the second segment because split yields an empty first element.
		if (bAbstPath && !isSelf && shareName != null){
			String[] ps = rootPath.split("/");
			StringBuilder sb = new StringBuilder();
			sb.append("/");
			for (int i = 1; i < ps.length; ++i){
				if (i == 2){
					sb.append(shareName);
				}else{
					sb.append(ps[i]);
				}
				sb.append("/");
			}
			//localPathの作り直し
			l_localPath = sb.toString().replace(localRoot, "/");
		}else if (!l_localPath.endsWith("/")){
			l_localPath = l_localPath + "/";
		}
		
		// exists is checked at locationPath + localPath + name. getFilesAll later skips entries
		// flagged this way unless overwrite is allowed.
		final TransferFile dfl = new TransferFile(l_resourcePath, l_localPath, l_resourceName, isCollection, isShared, bAbstPath);
		dfl.setExists(new File(locationPath + l_localPath + l_resourceName)
				.exists());
		dfl.setSize(l_resourceSize);
		return dfl;
	}

	/**
	 * Reads the enumeration to its end, which is why createDownloadList calls re.getProperties()
	 * again before createDownloadFile.
	 */
	public static boolean isDownloadFileCollection(Enumeration resourceList) {
		boolean isCollection = false;
		while (resourceList.hasMoreElements()) {
			Property prop = (Property) resourceList.nextElement();
			if (prop.getLocalName().equals("resourcetype")) {
				isCollection = prop.getPropertyAsString().equals("COLLECTION") ? true : false;
			}
		}
		return isCollection;
	}

	/**
	 * ダウンロード対象のリストを再帰的に作成する。
	 * 
	 * @param fm
	 * @param p_dfl
	 * @param rootPath
	 * @param localRoot
	 * @param locationPath
	 * @param self
	 * @param isSharedDownload
	 * @param shareName
	 * @throws PropfindException
	 * @throws MethodException
	 * @throws HttpClientException
	 * @throws DecoderException
	 * @throws SocketTimeoutException
	 */
	public static void createDownloadList(FileManager fm,
			ArrayList<TransferFile> p_dfl, String rootPath, String localRoot,
			String locationPath, boolean self,
			boolean isSharedDownload, String shareName) throws PropfindException, MethodException,
			HttpClientException, DecoderException, SocketTimeoutException {
		/*
		 * ドメイン除去
		 */
		String l_rootPath = PathUtils.removeDomain(ServerDomain, rootPath);
		// Both the listed path and the local root are stripped of ServerDomain, so the replace
		// inside createDownloadFile compares paths in the same form.
		String l_localRoot;
		l_localRoot = PathUtils.removeDomain(ServerDomain, localRoot);
		Enumeration resourceList = getResourceList(fm, l_rootPath);
		String selfPath = getSelfPath(rootPath);
		selfPath = PathUtils.removeDomain(ServerDomain, selfPath);
		TransferFile tmpTf;
		// Each ResponseEntity is one PROPFIND result: the listed folder itself or one of its
		// direct children.
		while (resourceList.hasMoreElements()) {
			ResponseEntity re = (ResponseEntity) resourceList.nextElement();
			/*
			 * hrefを直接デコードする
			 */
			String decodedHref = EncodeUtil.decodePath(re.getHref());
			/*
			 * ドメイン除去
			 */
			String href = PathUtils.removeDomain(ServerDomain, decodedHref);
			/*
			 * 自分自身のエントリは、selfがtrueの場合のみ処理する。
			 */
			boolean bSelf = checkSelf(href, selfPath);
			// The listed folder's own entry is kept only when self is true. Recursive calls pass
			// false, so each subfolder's entry appears once, from its parent's listing.
			if (bSelf && self == false) {
				continue;
			}
			// A collection uses its own href as rootPath, so its parent comes from the href. A
			// file uses the listed folder as rootPath.
			if (isDownloadFileCollection(re.getProperties())) {
				tmpTf = createDownloadFile(re.getProperties(), href,
						l_localRoot, locationPath, shareName, bSelf);
			} else {
				tmpTf = createDownloadFile(re.getProperties(), l_rootPath, l_localRoot, locationPath, shareName, bSelf);
			}
			// The entry is appended before any recursion, so every folder precedes its contents in
			// p_dfl. getFilesAll relies on this order to create a folder before writing files into
			// it.
			p_dfl.add(tmpTf);
			if (tmpTf.isCollection()) {
				// Recursion receives the decoded href, which still carries the domain; the
				// recursive call strips it at the top. isSharedDownload is always false below the
				// first level.
				if (!checkSelf(href, selfPath)) {
					createDownloadList(fm, p_dfl, decodedHref, l_localRoot,
							locationPath, false, false, shareName);
				}
			}
		}
	}

	/**
	 * On API 21+ removable storage the file is deleted through the DocumentFile tree. There ".tmp"
	 * is stripped, because getFileSdcard writes straight to the final name: "/x/a.txt.tmp" looks
	 * up "a.txt". Elsewhere the given path is deleted as is, which is the ".tmp" file getFile
	 * writes.
	 */
	private void deletePreFile(String localPath, Uri treeUri){
		String tDirPath = PathUtils.getResourcePath(localPath);
		if (isAndroid5() && isWriteToSdcard(localPath) && isSdcardDirectory(new File(tDirPath),
				getApplicationContext())) {
			DocumentFile dDirectoryDocument = LocalResourceListFragment.getDocumentFile(new File(tDirPath), treeUri, getApplicationContext());
			String tempFilename = PathUtils.getResourceName(localPath);
			if (tempFilename.endsWith(".tmp")){
				tempFilename = tempFilename.substring(0, tempFilename.lastIndexOf(".tmp"));
			}
			if (dDirectoryDocument.findFile(tempFilename) != null) {
				dDirectoryDocument.findFile(tempFilename).delete();
			}
		} else {
			File tf = new File(localPath);
			if (tf.exists()){
				tf.delete();
			}
		}
	}

	
	/**
	 * On removable storage reached through the tree URI the file is deleted. Elsewhere it is
	 * renamed to localPath + ".part" after an empty ".part" file is created. Either way a cancel
	 * notification and the end broadcast follow, and any failure sends the failure broadcast
	 * instead.
	 */
	private void makePartFile(String localPath, int noticeID, int progressCount, int total){
		try{
			String tDirPath = PathUtils.getResourcePath(localPath);
			if (isAndroid5() && isWriteToSdcard(localPath) && isSdcardDirectory(new File(tDirPath),
					getApplicationContext())) {
				DocumentFile dDirectoryDocument = LocalResourceListFragment.getDocumentFile(new File(tDirPath), StorageUtils.getTreeUri(getApplicationContext(), localPath), getApplicationContext());
				String tempFilename = PathUtils.getResourceName(localPath);
				if (dDirectoryDocument.findFile(tempFilename) != null) {
					dDirectoryDocument.findFile(tempFilename).delete();
				}
			} else {
				File tf = new File(localPath + ".part");
				if (!tf.exists()){
					tf.createNewFile();
				}
				File tp = new File(localPath);
				moveFile(tp, tf);
				if (tp.exists()){
					tp.delete();
				}
			}
			updateNotification(noticeID, "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_CANCEL, localPath, progressCount, total);				
			sendDownloadEndBroadcast();
		}catch(IOException e){
			sendDownloadFailureBroadcast();
		}catch(Throwable e){
			sendDownloadFailureBroadcast();
		}		
	}

	/**
	 * Processes the list in order, creating folders and downloading files, with the index used as
	 * the progress count out of the list size. Cancellation and folder-creation errors are
	 * rethrown. Network and I/O errors on a file end the whole run with a return.
	 */
	protected void getFilesAll(int noticeID, FileManager fm,
			ArrayList<TransferFile> dl, String locationPath) throws Exception {
		TransferFile dfl;
		// Looked up once for the whole run and reused by every deletePreFile call. It can be null
		// when no tree access was granted for locationPath.
		Uri treeUri = StorageUtils.getTreeUri(getApplicationContext(), locationPath);
		int total = dl.size();
		for (int count = 0; count < total; count++){
			dfl = dl.get(count);					
			// A null entry stops the loop; entries after it are not processed.
			if(dfl == null){
				break;
			}
			/*
			 * 既存ファイルに対して、上書きフラグが立っていない場合はスキップ
			 */
			if (dfl.exists() && !dfl.isAllowOverwrite()){ 
				continue;
			}
			/*
			 * 保存先フォルダの外を指すリソースはスキップ
			 */
			if (!isInsideFolder(locationPath, locationPath + dfl.getLocalPath() + dfl.getName())){
				continue;
			}

			if (dfl.isCollection()) {
				dfl.setStatus(TransferFile.PROGRESS_STATUS_ACTIVE);
				String l_fullPath = locationPath + dfl.getLocalPath() + dfl.getName();

				try {
					// The SD-card test uses the parent folder, because the new folder does not
					// exist yet. The folder is created through the DocumentFile tree only if it is
					// not already there.
					if (isAndroid5() && isWriteToSdcard(l_fullPath) && isSdcardDirectory(new File(PathUtils.removeLastSlash(locationPath + dfl.getLocalPath())),
									getApplicationContext())) {
						DocumentFile ddocument = LocalResourceListFragment.getDocumentFile(new File(PathUtils.removeLastSlash(locationPath + dfl.getLocalPath())), treeUri, getApplicationContext());
						if (ddocument.findFile(dfl.getName()) == null) {
							ddocument.createDirectory(dfl.getName());
						}
					} else {
						File l_file = new File(l_fullPath);
						if (!l_file.exists()) {
							// A failed mkdirs throws a plain Exception into the catch below. That
							// catch marks the entry failed, reports an error and rethrows, which
							// ends the whole list; the thread's run method then logs it and sends
							// the end broadcast.
							if (!l_file.mkdirs()) {
								throw new Exception();
							}
						}
					}
					dfl.setStatus(TransferFile.PROGRESS_STATUS_COMPLETED);
					// A finished folder is reported with max and value both 0, since it has no
					// bytes.
					sendDownloadProgressBroadcast(0, 0, l_fullPath);
					
					updateNotification(noticeID, "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_FINISH, l_fullPath, count, total);				
					
				} catch (Exception e) {
					sendDownloadFailureBroadcast();
					dfl.setStatus(TransferFile.PROGRESS_STATUS_FAILURE);
					sendDownloadProgressBroadcast(SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, l_fullPath);

					updateNotification(noticeID, "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, l_fullPath, count, total);				
					throw e;
				}
			} else {
				dfl.setStatus(TransferFile.PROGRESS_STATUS_ACTIVE);
				String l_basePath = locationPath + dfl.getLocalPath();
				String l_fullPath = l_basePath + dfl.getName();
				try {
					//sdcard書き込み
					if (isAndroid5() && isWriteToSdcard(l_fullPath) && isSdcardDirectory(new File(l_fullPath),
									getApplicationContext())) {
						getFileSdcard(noticeID, fm, dfl.getServerPath(), dfl.getName(), l_basePath, count, total);
					} else {
						getFile(noticeID, fm, dfl.getServerPath(), dfl.getName(), l_basePath, count, total);
					}
					dfl.setStatus(TransferFile.PROGRESS_STATUS_COMPLETED);
				} catch (InterruptedException e) {
					/*
					 * キャンセル時は一時ファイルを削除して終了する
					 */
					dfl.setStatus(TransferFile.PROGRESS_STATUS_FAILURE);
					sendDownloadProgressBroadcast(SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_CANCEL, l_fullPath);				
					updateNotification(noticeID, "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_CANCEL, l_fullPath, count, total);			
					deletePreFile(l_fullPath + ".tmp", treeUri);
					sendDownloadEndBroadcast();
					// Rethrown so that the thread's run method ends without sending a second end
					// broadcast.
					throw e;
				} catch (SSLException e) {
					/*
					 * 一時ファイルを削除する
					 */
					try{
						deletePreFile(l_fullPath + ".tmp", treeUri);				
						updateNotification(noticeID, "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, l_fullPath, count, total);			
						sendDownloadFailureBroadcast();
					}catch(Throwable e1){
						sendDownloadFailureBroadcast();
						updateNotification(noticeID, "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, l_fullPath, count, total);			
					}
					// Returns without marking the entry failed, so the remaining entries are not
					// downloaded.
					return;
				} catch (SocketException e) {
					try{
						deletePreFile(l_fullPath + ".tmp", treeUri);				
						updateNotification(noticeID, "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, l_fullPath, count, total);			
						sendDownloadFailureBroadcast();
					}catch(Throwable e1){
						sendDownloadFailureBroadcast();
						updateNotification(noticeID, "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, l_fullPath, count, total);			
					}
					return;
				} catch (IOException e) {
					/*
					 * エラーメッセージに応じて通知を分ける
					 */
					String em = e.getMessage();
					if (em == null){
						em = "";
					}

					if (em.indexOf("Read-only file system") != -1){
						sendBroadcast("jp.co.velvenia.proself.client.android.download.NOT_WRITABLE");
						updateNotification(noticeID, "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, l_fullPath, count, total);					
					} else if (em.indexOf("No space left on device") != -1){
						deletePreFile(l_fullPath + ".tmp", treeUri);					
						sendBroadcast("jp.co.velvenia.proself.client.android.download.NO_SPACE_IN_STORAGE");
						updateNotification(noticeID, "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, l_fullPath, count, total);					
					} else if (em.indexOf("Permission denied") != -1){
						deletePreFile(l_fullPath + ".tmp", treeUri);					
						sendBroadcast("jp.co.velvenia.proself.client.android.download.NO_PERMISSION_WRITE_TO_SDCARD");
						updateNotification(noticeID, "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, l_fullPath, count, total);					
					} else {						
						deletePreFile(l_fullPath + ".tmp", treeUri);					
						sendDownloadFailureBroadcast();
						updateNotification(noticeID, "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, l_fullPath, count, total);					
					}
					return;
				} catch (Exception e) {
					dfl.setStatus(TransferFile.PROGRESS_STATUS_FAILURE);
					sendDownloadProgressBroadcast(SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, l_fullPath);				
					updateNotification(noticeID, "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, l_fullPath, count, total);
					deletePreFile(l_fullPath + ".tmp", treeUri);
					sendDownloadFailureBroadcast();
					return;
				} catch (Throwable e) {
					dfl.setStatus(TransferFile.PROGRESS_STATUS_FAILURE);
					sendDownloadProgressBroadcast(SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, l_fullPath);				
					updateNotification(noticeID, "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, l_fullPath, count, total);				
					deletePreFile(l_fullPath + ".tmp", treeUri);
					sendDownloadFailureBroadcast();

				}
			}
		}
	}

	/**
	 * Appending the separator to the prefix stops a sibling such as "/sdcard/Download2" from
	 * matching base "/sdcard/Download". "/sdcard/Download/../x" resolves to "/sdcard/x" and is
	 * rejected. Paths that cannot be resolved count as outside.
	 */
	private static boolean isInsideFolder(String basePath, String fullPath){
		try{
			String base = new File(basePath).getCanonicalPath();
			String target = new File(fullPath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}catch(IOException e){
			return false;
		}
	}

	/**
	 * The boolean that renameTo returns is not looked at, so ret only reports that no exception
	 * was thrown.
	 */
	private boolean moveFile(File src, File dst){
		boolean ret = false;
		try{
			src.renameTo(dst);
			ret = true;
		}catch(Exception e){
			Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());		
		}
		return ret;
	}
	
	/*
	 * Android 5以上で、取り外し可能なストレージにツリーURIがない場合は書き込み不可とする
	 */
	private boolean isWriteToSdcard(String locationPath){
		// Writable is assumed below API 21 and for non-removable storage.
		// isExternalStorageRemovable throws IllegalArgumentException for a path not on a known
		// volume, and that also leaves the result true.
		boolean isWritten = true;
		if (Build.VERSION.SDK_INT >= 21) {
			try{
				boolean isRemoved = Environment.isExternalStorageRemovable(new File(locationPath));
				if (isRemoved){
					Uri treeUri = StorageUtils.getTreeUri(getApplicationContext(), locationPath);
					isWritten = treeUri != null ? true : false;
				}
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}
		}
		return isWritten;
	}
	
	private boolean isAndroid5(){
		return Build.VERSION.SDK_INT >= 21;
	}
	
	/**
	 * True when the canonical path starts with one of the secondary storage roots from
	 * getExtSdCardPaths.
	 */
	protected boolean isSdcardDirectory(File file, Context context){
		if (getExtSdCardFolder(file, context) != null) return true;
		return false;
	}

	/**
	 * getExternalFilesDirs gives one app folder per volume; the primary volume's folder is
	 * skipped. The root is the part before "/Android/data":
	 * "/storage/sd1/Android/data/pkg/files/external" gives "/storage/sd1". Null entries stand for
	 * volumes that are not mounted.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static String[] getExtSdCardPaths(Context context) {
		List<String> paths = new ArrayList<String>();
		File[] files = context.getExternalFilesDirs("external");
		for (File file : files) {
			if (file == null) {
				continue;
			}
			if (file.equals(context.getExternalFilesDir("external"))) {
				continue;
			}
			int index = file.getAbsolutePath().lastIndexOf("/Android/data");
			if (index < 0) {
				continue;
			}
			String path = file.getAbsolutePath().substring(0, index);
			try {
				path = new File(path).getCanonicalPath();
			} catch (IOException e) {
				/*
				 * Keep non-canonical path.
				 */
			}
			paths.add(path);
		}
		return paths.toArray(new String[paths.size()]);
	}
	
	/**
	 * Returns the first root the canonical path starts with, or null when none matches or the path
	 * cannot be resolved.
	 */
	public static String getExtSdCardFolder(final File file, Context context) {
		String[] extSdPaths = getExtSdCardPaths(context);
		try {
			for (int i = 0; i < extSdPaths.length; i++) {
				if (file.getCanonicalPath().startsWith(extSdPaths[i])) {
					return extSdPaths[i];
				}
			}
		} catch (IOException e) {
			return null;
		}
		return null;
	}
	
	/**
	 * Creates dstFileName in dirPath through the tree with MIME type "part" and copies the bytes
	 * of dirPath/srcFileName into it.
	 */
	private DocumentFile partFileMove(String dirPath, String srcFileName, String dstFileName, Uri treeUri){
		String src = dirPath + "/" + srcFileName;
		String dst = dirPath + "/" + dstFileName;
		File destDir = new File(dirPath);
		DocumentFile destDirectoryDocument = LocalResourceListFragment.getDocumentFile(destDir, treeUri, getApplicationContext());
		DocumentFile newFile = destDirectoryDocument.createFile("part", dstFileName);
		copyFileSdcard(new File(src), newFile);
		return newFile;
	}
	
	/*
	 * dstDirNameはコピー先のディレクトリ
	 */
	private boolean copyRecursiveSdcard(String srcDirName, String dstDirName, String srcFileName, Uri treeUri) {
		String src = srcDirName + "/" + srcFileName;
		String dst = dstDirName + "/" + srcFileName;
		File s = new File(src);
		boolean ret = true;
		DocumentFile destDirectoryDocument = LocalResourceListFragment.getDocumentFile(new File(dstDirName), treeUri, getApplicationContext());
		if (s.isDirectory()) {
			File[] files = s.listFiles();
			DocumentFile newDir = null;
			if (destDirectoryDocument.findFile(s.getName()) == null) {
				newDir = destDirectoryDocument.createDirectory(s.getName());
				ret = true;
			} else {
				ret = false;
			}
			if (ret) {
				for (File src_Part : files) {
					String path = src_Part.getName();
					if (src_Part.isDirectory()) {
						ret = copyRecursiveSdcard(src, dst, path, treeUri);
					} else {
						File tempFile = new File(s.getAbsolutePath() + "/" + path);
						DocumentFile newFile = newDir.createFile(FileUtils.getMimeType(tempFile.getAbsolutePath()), path);
						ret = copyFileSdcard(tempFile, newFile);
					}
					if (!ret) {
						break;
					}
				}
			}
		} else {
			DocumentFile tempFile = destDirectoryDocument.createFile(FileUtils.getMimeType(s.getAbsolutePath()), s.getName());
			ret = copyFileSdcard(s, tempFile);
		}
		return ret;
	}
	
	/**
	 * Copies in 4 KB chunks and returns true only if the output stream opened and the copy reached
	 * the end of input. Exceptions are logged and give false, and both streams are closed in
	 * finally.
	 */
	private boolean copyFileSdcard(File src, DocumentFile dDoc) {
		boolean ret = false;
		FileInputStream sin = null;
		OutputStream dout = null;

		try {
			sin = new FileInputStream(src);
			dout = getApplicationContext().getContentResolver().openOutputStream(dDoc.getUri());

			if (dout != null) {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = sin.read(buffer)) != -1) {
					dout.write(buffer, 0, len);
				}
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sin != null) {
				try {
					sin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (dout != null) {
				try {
					dout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	/*
	 * FileChannelで転送する
	 */
	private boolean copyFile(File src, File dst){
		boolean ret = true;
		FileInputStream sin = null;
		FileOutputStream dout = null;
		try{
			sin = new FileInputStream(src);
			dout = new FileOutputStream(dst);
			dout.getChannel().transferFrom(sin.getChannel(), 0, src.length());
		}catch(Exception e){
			ret = false;
			Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());		
		}finally{
			if (sin != null){
				try{
					sin.close();
				}catch(Exception e){
					Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());				
				}
			}
			if (dout != null){
				try{
					dout.close();
				}catch(Exception e){
					Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());				
				}				
			}
		}
		return ret;		
	}
	
	/**
	 * Same walk as copyRecursiveSdcard using plain files: an existing destination folder returns
	 * false, and the first failed item stops the loop.
	 */
	private boolean copyRecurcive(String srcDirName, String dstDirName, String srcFileName) {
		String src = srcDirName + "/" + srcFileName;
		String dst = dstDirName + "/" + srcFileName;
		File s = new File(src);
		File d = new File(dst);
		boolean ret = true;
		if (s.isDirectory()) {
			File[] files = s.listFiles();
			if (!d.exists()) {
				ret = d.mkdirs();
			} else {
				ret = false;
			}
			if (ret)
				for (File src_Part : files) {
					String path = src_Part.getName();
					if (src_Part.isDirectory()) {
						ret = copyRecurcive(src, dst, path);
					} else {
						File tempSrc = new File(s.getAbsolutePath() + "/" + path);
						File tempDst = new File(d.getAbsolutePath() + "/" + path);
						ret = copyFile(tempSrc, tempDst);
					}
					if (!ret) break;
				}
		} else {
			ret = copyFile(s, d);
		}
		return ret;
	}
	
	/*
	 * 移動先がSDカードかどうかでコピー方法を切り替え、コピー後に移動元を削除する
	 */
	private void moveSdcard(String src, String dst, boolean overwrite) {
		String srcParentPath = PathUtils.getResourcePath(PathUtils.removeLastSlash(src));
		String fileName = PathUtils.getResourceName(PathUtils.removeLastSlash(src));
		
		boolean srcWriteExt = isSdcardDirectory(new File(src), getApplicationContext());
		boolean dstWriteExt = isSdcardDirectory(new File(dst), getApplicationContext());
		
		if (isAndroid5() && isWriteToSdcard(dst)){
			Uri treeUri = StorageUtils.getTreeUri(getApplicationContext(), src);
			if (dstWriteExt) {
				copyRecursiveSdcard(srcParentPath, dst, fileName, StorageUtils.getTreeUri(getApplicationContext(), dst));
				if (srcWriteExt) {
					FileUtils.deleteRecursiveForSdcard(LocalResourceListFragment.getDocumentFile(new File(src), treeUri, getApplicationContext()));
				} else {			
					FileUtils.deleteRecursiveByContentProvider(new File(src), getApplicationContext());
				}
			 } else {
				copyRecurcive(srcParentPath, dst, fileName);
				if (srcWriteExt) {
					FileUtils.deleteRecursiveForSdcard(LocalResourceListFragment.getDocumentFile(new File(src), treeUri, getApplicationContext()));
				} else {			
					FileUtils.deleteRecursiveByContentProvider(new File(src), getApplicationContext());
				}
			}
		}else{
			moveFile(new File(src), new File(dst + "/" + fileName));
		}
	}
	
	/**
	 * Writes the body directly under the final name through the DocumentFile tree, reusing an
	 * existing file, with no ".tmp" stage. Each catch only logs and rethrows the same object, so
	 * getFilesAll's type-based catches see the original exception.
	 */
	protected void getFileSdcard(int noticeId, FileManager fm, String path, String name, String locationPath, int progressCount, int total) throws Throwable {
		//初期化
		try {
			HttpResponse response;
			HashMap<String, String> reqHeaders = new HashMap<String, String>();
			int i;
			Header[] allHeaders;
			String headerName;
			byte[] buffer;
			long downloadSize = 0;
			// Matched with indexOf anywhere in the lowercased header line. "content-length: 1234"
			// has the prefix and spaces removed and parses to 1234, and the largest value seen is
			// kept.
			String DEFINE_LOW_CONTENT_LENGTH = "Content-Length:".toLowerCase();
			String lastModified = "";
			Uri treeUri = StorageUtils.getTreeUri(getApplicationContext(), locationPath);
			DocumentFile DirectoryDocument = LocalResourceListFragment.getDocumentFile(new File(PathUtils.removeLastSlash(locationPath)), treeUri, getApplicationContext());
			
			try {
				response = fm.getMethod(path, name, null, reqHeaders);
				try {
					allHeaders = response.getAllHeaders();
					for (i = 0; i < allHeaders.length; i++) {
						Header header = allHeaders[i];
						headerName = header.toString().toLowerCase().trim();
						
						if (headerName.indexOf(DEFINE_LOW_CONTENT_LENGTH) != -1) {
							long tempDownloadSize = Long.parseLong(headerName.replace(
									DEFINE_LOW_CONTENT_LENGTH, "").replaceAll(" ", ""));
							if (tempDownloadSize > downloadSize){
								downloadSize = tempDownloadSize; 
							}
						} else if (headerName.startsWith("last-modified:")) {
							headerName = header.toString();
							// The original-case header is cut at index 15, the length of
							// "Last-Modified: ", leaving only the date text.
							lastModified = headerName.substring(15, headerName.length());
						} else if (headerName.startsWith("Content-Range:".toLowerCase())){
							// Content-Range takes the total after the last slash: "bytes
							// 0-99/2048" gives 2048, replacing any earlier size.
							downloadSize = Long.parseLong(headerName.substring(headerName.lastIndexOf("/") + 1, headerName.length()));
						}
					}
					/*
					 * ヘッダから抽出した更新日時をミリ秒Longに変換後、本ファイルに反映
					 */

					String localPath = locationPath + name;

					DocumentFile newFile = DirectoryDocument.findFile(name);
					if (newFile == null) {
						newFile = DirectoryDocument.createFile(FileUtils.getMimeType(localPath), name);
					}
					DataInputStream is = new DataInputStream(response.getEntity().getContent());
					DataOutputStream outSdcard = new DataOutputStream(getApplicationContext().getContentResolver().openOutputStream(newFile.getUri()));
					buffer = new byte[8192];
					sendDownloadProgressBroadcast(downloadSize, 0, localPath);
					int size = 0;
					long totalLen = 0;
					long temp = 0;
					long tempDisp = System.currentTimeMillis();
					// The interrupt check runs once per 8 KB read, so a cancel takes effect at the
					// next chunk. Progress is sent only when more than 1000 ms have passed since
					// the last update.
					while (-1 != (size = is.read(buffer))) {
						if (Thread.interrupted()){
							throw new InterruptedException();
						}
						try{
							outSdcard.write(buffer, 0, size);
						}catch(IOException e){
							throw e;
						}
						totalLen += size;
						temp = System.currentTimeMillis();
						if (temp > (1000L + tempDisp)) {
							tempDisp = temp;
							sendDownloadProgressBroadcast(downloadSize, totalLen, localPath);	
							updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", downloadSize, totalLen, localPath, progressCount, total);
						}
					}
					sendDownloadProgressBroadcast(downloadSize, totalLen, localPath);	
					// The final notification passes total as both progress count and total,
					// marking the last step.
					updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_FINISH, localPath, total, total);
					is.close();
					outSdcard.close();
					
					sendGetFileEndBroadcast("jp.co.velvenia.proself.client.android.action.NOTIFY_GET_FILE_END", localPath);
					updateStorage(localPath);
					// An empty Last-Modified falls back to the current time; otherwise Date's
					// string constructor parses the header text. A header it cannot parse throws
					// IllegalArgumentException to the caller.
					Date date = lastModified.isEmpty() ? new Date() : new Date(lastModified);
					long timestamp = date.getTime();
					File localFile = new File(localPath);
					localFile.setLastModified(timestamp);		
					SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					date = new Date(timestamp);
					String fmtDate = fmt.format(date);
				} catch(InterruptedException e){
					throw e;
				} catch (SSLException e) {
					throw e;
				}
			} catch (SSLException e) {
				throw e;
			}
		} catch(InterruptedException e){
			e.printStackTrace();
			throw e;
		} catch (SSLException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}catch (Throwable e){
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Downloads into localPath + ".tmp" through a buffered stream, then renames it to the final
	 * name. This keeps a partial download off the final name, and the cancel and error paths in
	 * getFilesAll delete the ".tmp" file. Exceptions are logged and rethrown unchanged.
	 */
	protected void getFile(int noticeId, FileManager fm, String path, String name, String locationPath, int progressCount, int total) throws Throwable {
		//初期化
		try {
			HttpResponse response;
			int i;
			Header[] allHeaders;
			String headerName;
			DataInputStream is;
			DataOutputStream out;
			byte[] buffer;
			long downloadSize = 0;
			String DEFINE_LOW_CONTENT_LENGTH = "Content-Length:".toLowerCase();
			String lastModified = "";
			
			try {
				response = fm.getMethod(path, name, null);
				try {
					allHeaders = response.getAllHeaders();
					for (i = 0; i < allHeaders.length; i++) {
						Header header = allHeaders[i];
						headerName = header.toString().toLowerCase().trim();
						if (headerName.indexOf(DEFINE_LOW_CONTENT_LENGTH) != -1) {
							// Unlike getFileSdcard, the last Content-Length header seen wins and
							// Content-Range is not read.
							downloadSize = Long.parseLong(headerName.replace(DEFINE_LOW_CONTENT_LENGTH, "").replaceAll(" ", ""));
						} else if (headerName.startsWith("last-modified:")) {
							headerName = header.toString();
							lastModified = headerName.substring(15, headerName.length());
						}
					}
					/*
					 * ヘッダから抽出した更新日時をミリ秒Longに変換後、一時ファイルに反映
					 */
					File l_localDir = new File(locationPath);
					// The target folder is created here because a file entry can arrive before its
					// folder exists on disk.
					if (!l_localDir.exists()) {
						l_localDir.mkdirs();
					}

					String localPath = locationPath + name;

					File tempFile = new File(localPath + ".tmp");
					if (!tempFile.exists()){
						tempFile.createNewFile();
					}
					FileOutputStream fos = new FileOutputStream(localPath + ".tmp");
					is = new DataInputStream(response.getEntity().getContent());
					out = new DataOutputStream(new BufferedOutputStream(fos));
					File localFile = new File(localPath + ".tmp");
					// The timestamp is set on the temp file now and again on the final file after
					// the rename, since writing the body changes the modification time.
					long timestamp = lastModified.isEmpty() ? System.currentTimeMillis() : new Date(lastModified).getTime();
					localFile.setLastModified(timestamp);
					buffer = new byte[8192];
					sendDownloadProgressBroadcast(downloadSize, 0, localPath);
					int size = 0;
					long totalLen = 0;
					long temp = 0;
					long tempDisp = System.currentTimeMillis();
					// Checks for interruption once per 8 KB chunk and sends progress only when
					// more than UPDATE_INTERVAL ms have passed since the last update.
					while (-1 != (size = is.read(buffer))) {
						if (Thread.interrupted()){
							throw new InterruptedException();
						}
						out.write(buffer, 0, size);
						totalLen += size;
						temp = System.currentTimeMillis();
						if (temp > (UPDATE_INTERVAL + tempDisp)) {
							tempDisp = temp;
							sendDownloadProgressBroadcast(downloadSize, totalLen, localPath);	
							updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", downloadSize, totalLen, localPath, progressCount, total);
						}
					}
					sendDownloadProgressBroadcast(downloadSize, totalLen, localPath);	
					updateNotification(noticeId, "jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_FINISH, localPath, total, total);
					// Closing out also closes the underlying fos through BufferedOutputStream, so
					// the later fos.close() only repeats it.
					is.close();
					out.close();
					fos.close();
					
					localFile = new File(localPath);
					// If the rename leaves the temp file behind, it is deleted, and the final file
					// keeps whatever it had before.
					moveFile(tempFile, localFile);
					if (tempFile.exists()){
						tempFile.delete();
					}
					
					sendGetFileEndBroadcast("jp.co.velvenia.proself.client.android.action.NOTIFY_GET_FILE_END", localPath);
					updateStorage(localPath);
					localFile.setLastModified(timestamp);		
					SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					Date date = new Date(timestamp);
					String fmtDate = fmt.format(date);
				} catch(InterruptedException e){
					throw e;
				} catch (SSLException e) {
					throw e;
				}
			} catch (SSLException e) {
				throw e;
			}
		} catch(InterruptedException e){
			e.printStackTrace();
			throw e;
		} catch (SSLException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}catch (Throwable e){
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Asks the media scanner to index the new file so media apps can list it; there is no
	 * completion callback and the result is always true.
	 */
	private boolean updateStorage(String path){
		MediaScannerConnection.scanFile(
				getApplicationContext(),
				new String[]{path},
				null,
				null);
		return true;
	}
	/**
	 * max is the expected size and value the bytes received so far. Callers pass the
	 * SPECIAL_PROGRESS_* constants in these slots to signal error or cancel states.
	 */
	protected void sendDownloadProgressBroadcast(long max, long value, String path) {
		sendProgressBroadcast("jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS",
				max, value, path);
	}

	/**
	 * Sent after a run finishes, after a cancel, and when a thread fails with an ordinary
	 * exception.
	 */
	protected void sendDownloadEndBroadcast() {
		sendBroadcast("jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_END");
	}
	
	/**
	 * Sent for each failed item, and again on most error paths of getFilesAll.
	 */
	protected void sendDownloadFailureBroadcast(){
		sendBroadcast("jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_FAILURE");
	}

}
