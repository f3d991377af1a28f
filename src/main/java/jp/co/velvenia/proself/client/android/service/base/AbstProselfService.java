/*
 * Base class for the app's IntentService workers: it logs in through RepositoryLogin, lists a
 * server collection with a depth-1 PROPFIND, and reports transfer progress both as broadcast
 * Intents and as a status-bar notification. updateNotification reuses one
 * NotificationCompat.Builder per service instance and attaches a PendingIntent that sends a cancel
 * or a delete request for the same notice ID back to DragDownloadService or DragUploadService. The
 * static notificationThreadList is shared by every instance in the process; it maps notice IDs to
 * their worker threads, and updateNotification trims it once it holds 49 or more entries. Final
 * states are encoded as special percent values that are compared against the computed progress.
 */
package jp.co.velvenia.proself.client.android.service.base;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.SimpleDialogFragment;
import jp.co.velvenia.proself.client.android.service.DragDownloadService;
import jp.co.velvenia.proself.client.android.service.DragUploadService;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.StringUtils;
import jp.co.velvenia.proself.client.android.util.consts.AppConstants;
import jp.co.velvenia.proself.client.android.util.consts.HeaderConstants;
import jp.co.velvenia.proself.client.android.util.consts.PropResourceConstants;
import jp.co.velvenia.proself.client.android.util.login.RepositoryLogin;
import jp.co.velvenia.proself.synctool.webdav.FileManager;
import jp.co.velvenia.proself.synctool.webdav.constants.NameSpaceConstants;
import jp.co.velvenia.proself.synctool.webdav.constants.PropBaseConstants;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;
import jp.co.velvenia.proself.synctool.webdav.exception.PropfindException;

import org.apache.commons.codec.DecoderException;
import org.apache.webdav.lib.PropertyName;

/**
 * Proselfサービスのベースクラス<br>
 * Serviceのライフサイクルメソッド実装と共通機能のメソッドを定義する
 */
public abstract class AbstProselfService extends IntentService implements NameSpaceConstants,
	PropBaseConstants, AppConstants, HeaderConstants, PropResourceConstants {
	/** 通知ID用カウンタ */
	protected static int noticeIDcount = 0;

	/** 進捗: 完了 */
	static final int PROGRESS_FINISH = 10000;
	/** 進捗: 一部エラーあり完了 */
	static final int PROGRESS_FINISH_INCLUDE_ERROR = 10100;
	/** 進捗: エラー */
	static final int PROGRESS_ERROR = 20000;
	/** 進捗: 読み込み専用エラー */
	static final int PROGRESS_ERROR_READONLY = 20100;
	/** 進捗: ロックエラー */
	static final int PROGRESS_ERROR_LOCK = 20200;
	/** 進捗: 制限エラー */
	static final int PROGRESS_ERROR_FORBIDDEN = 20300;
	/** 進捗: 容量上限エラー */
	static final int PROGRESS_ERROR_TOO_LARGE = 20400;
	/** 進捗: 空き容量不足エラー */
	static final int PROGRESS_ERROR_INSUFFICIENT_STORAGE = 20500;
	/** 進捗: エラー判定範囲の上限 */
	static final int PROGRESS_ERROR_TERMINATE = 29900;
	/** 進捗: キャンセル */
	static final int PROGRESS_CANCEL = 50000;

	/** 成功終了プログレス課状態 */
	public final static int SPECIAL_PROGRESS_CONTENT_BASE = 1;
	/** エラーなし完了 */
	public final static int SPECIAL_PROGRESS_TOTAL_FINISH = 100;
	/** 一部エラーあり完了 */
	public final static int SPECIAL_PROGRESS_TOTAL_FINISH_INCLUDE_ERROR = 101;
	/** 全体でエラーが発生した状態 */
	public final static int SPECIAL_PROGRESS_TOTAL_ERROR = 200;
	/** 容量上限値エラーが発生した状態 */
	public final static int SPECIAL_PROGRESS_TOTAL_ERROR_TOO_LARGE = 204;
	/** 空き容量不足エラーが発生した状態 */
	public final static int SPECIAL_PROGRESS_TOTAL_ERROR_INSUFFICIENT_STORAGE = 205;
	/** 書き込み不可ロックエラーが発生した状態 */
	public final static int SPECIAL_PROGRESS_TOTAL_ERROR_LOCK = 202;
	/** 読み込み専用の操作エラーが発生した状態 */
	public final static int SPECIAL_PROGRESS_TOTAL_ERROR_READONLY = 201;
	/** 制限エラーが発生した状態 */
	public final static int SPECIAL_PROGRESS_TOTAL_ERROR_FORBIDDEN = 203;
	/** キャンセルされた状態 */
	public final static int SPECIAL_PROGRESS_TOTAL_CANCEL = 500;
	
	/**
	 * 通知IDと通知スレッドの対応表
	 */
	public static LinkedHashMap<Integer,Thread> notificationThreadList = new LinkedHashMap<Integer,Thread>();
	
	/**
	 * Extra keys and values carried by the notification PendingIntents; a receiving service tells
	 * a cancel request ("1") from a delete request ("2") by which key is present, and finds the
	 * notification through the noticeID extra.
	 */
	public static final String INTENT_EXTRA_NOTICEID_NAME = "noticeID";
	public static final String INTENT_EXTRA_CANCEL_NAME = "cancel";
	public static final String INTENT_EXTRA_CANCEL_VALUE = "1";
	public static final String INTENT_EXTRA_DELETE_NAME = "delete";
	public static final String INTENT_EXTRA_DELETE_VALUE = "2";
	/**
	 * One channel ID is used for every progress notification; it is registered on API 26 and above
	 * inside updateNotification.
	 */
	private static final String NOTIFICAION_CHANNEL_ID = "processing";
	/** Notificationのカスタマイズ用Builder */
	protected NotificationCompat.Builder builder;

	/**
	 * コンストラクタ
	 * @param name 名前
	 */
	public AbstProselfService(String name) {
		// IntentService uses this name for its single worker thread, so intents are handled one at
		// a time, in arrival order.
		super(name);
	}

	/**
	 * マルチスレッド対応<br>
	 * IntentService.onHandleIntentにて処理される
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// An intent with no extras carries no connection data, so it is ignored here.
		Bundle data = intent.getExtras();

		if(data == null)
			return;
	}

	/**
	 * サーバ認証
	 * @param bundle 接続情報
	 * @return FileManager
	 */
	protected FileManager login(Bundle bundle){
		// Connection settings come entirely from the bundle; the application context is passed so
		// the login does not hold on to this service.
		return RepositoryLogin.getFileManager(bundle,getApplicationContext());

}

	/**
	 * ドメインパス取得
	 * @param bundle 接続情報
	 * @return 対象ドメイン
	 */
	protected String getDomain(Bundle bundle){
		return RepositoryLogin.getDomain(bundle,getApplicationContext());
	}

	/**
	 * 末尾の"/"を除いたパスを取得
	 * @param path パス
	 * @return 末尾の"/"を除いたパス
	 */
	protected static String getSelfPath(String path) {
		// Only one trailing slash is removed: "/a/b/" becomes "/a/b", "a//" becomes "a/", and "/"
		// becomes the empty string; a null path throws NullPointerException.
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	/**
	 * パス判定<br>
	 * pathがtargetPathを含まない、targetPathより短い、またはtargetPathかtargetPath+"/"と一致する場合にtrue
	 * @param path 判定対象パス
	 * @param targetPath 比較パス
	 * @return 判定結果
	 */
	protected static boolean checkSelf(String path, String targetPath) {
		// Examples with targetPath "/a/b": "/a/b/" and "/a/b" give true, since a server may name a
		// collection with or without its trailing slash; "/a/b/c" gives false; "/x" gives true
		// because it does not contain the target; "/a" gives true because it is shorter.
		// indexOf matches the target anywhere in path, not only at the start.
		boolean isSelf = path.equals(targetPath + "/") || path.equals(targetPath);
		boolean result = path.length() < targetPath.length() ? true : isSelf;
		return path.indexOf(targetPath) == -1 ? true : result;
	}

	/**
	 * 指定コレクション配下を取得<br>
	 * depth 1だとサブフォルダに含まれるものはリクエストＨＴＭＬに含まれないので注意
	 * @param fileManager FileManager
	 * @param path 対象コレクション
	 * @return 指定コレクション
	 * @throws PropfindException Propfind時例外
	 * @throws MethodException Multikey時例外
	 * @throws HttpClientException HttpClient例外
	 * @throws DecoderException デコード例外
	 * @throws SocketTimeoutException タイムアウト例外
	 */
	protected static Enumeration getResourceList(FileManager fileManager,String path) throws PropfindException, MethodException, HttpClientException, DecoderException, SocketTimeoutException {
		// Propfindのリクエストボディ(プロパティの内容)生成
		Hashtable pnames = new Hashtable();	// リクエストとして送信するプロパティ名
		// The keys exist only to collect the PropertyName objects; Hashtable iteration order is
		// unspecified, so the properties may be copied into the Vector in any order.
		pnames.put("resourcetype", new PropertyName("DAV:", "resourcetype"));
		pnames.put("displayname", new PropertyName("DAV:", "displayname"));
		pnames.put("getcontentlength", new PropertyName("DAV:", "getcontentlength"));
		pnames.put("abstractpath", new PropertyName("http://www.velvenia.co.jp/proself/", "abstractpath"));
		pnames.put("foldertype", new PropertyName("http://www.velvenia.co.jp/proself/", "foldertype"));
		// The Vector built from the Hashtable's values is the property list sent with the
		// PROPFIND; depth 1 returns the collection itself and its direct children, with headers
		// from RepositoryLogin.createHeaders().
		Vector pnamelist = new Vector();
		Enumeration specifiedProp = pnames.elements();
		while (specifiedProp.hasMoreElements()) {
			PropertyName pname = (PropertyName) specifiedProp.nextElement();
			pnamelist.addElement(pname);
		}
		
		// リクエスト付きpropfind
		return fileManager.propfind(path, 1, pnamelist, RepositoryLogin.createHeaders());
	}
	
	/**
	 * Content用進捗ブロードキャスト
	 * @param action 実行アクション
	 * @param total 全容量
	 * @param size ダウンロード済み容量
	 * @param path サーバ側コンテンツリソースパス
	 */
	protected void sendProgressBroadcast(String action, long total, long size, String path) {
		// コンテンツ単位のブロードキャスト
		this.sendProgressBroadcast(action, total, size, path, false);
	}
	
	/**
	 * 進捗ブロードキャスト
	 * @param action 実行アクション
	 * @param total 全容量
	 * @param size ダウンロード済み容量
	 * @param path サーバ側コンテンツリソースパス
	 * @param isCollection コレクションか否か
	 */
	protected void sendProgressBroadcast(String action, long total, long size, String path, boolean isCollection) {
		Intent intent = new Intent();
		// Example: total 400 and size 100 give 25.0; size equal to total, or any negative total,
		// gives exactly 100.
		float progress = (size == total || total < 0 ? 100 : (((float)size*100)/(float)total));
		intent.putExtra("progress", progress);
		intent.putExtra("size", size);
		intent.putExtra("path", path);
		intent.putExtra("is_collection", isCollection);
		// The Intent names no component, so it reaches any receiver registered for this action.
		intent.setAction(action);
		this.sendBroadcast(intent);
	}

	
	/**
	 * ブロードキャスト(cancel時などに使用)
	 * @param action 実行アクション
	 */
	protected void sendBroadcast(String action) {
		// Only the action is sent, with no extras, so receivers can react to the event but get no
		// path or size.
		Intent intent = new Intent();
		intent.setAction(action);
		this.sendBroadcast(intent);
	}

	/**
	 * ブロードキャスト(cancel時などに使用)
	 * @param action 実行アクション
	 * @param path サーバ側パス
	 */
	protected void sendGetFileEndBroadcast(String action, String path) {
		// Carries the server path so a receiver can tell which file has finished.
		Intent intent = new Intent();
		intent.putExtra("path", path);
		intent.setAction(action);
		this.sendBroadcast(intent);
	}

	/**
	 * 進捗通知の更新
	 * @param noticeID 通知ID
	 * @param action 実行アクション
	 * @param size 処理対象容量
	 * @param currentSize 処理済み容量
	 * @param path サーバ側パス
	 * @param currentFile 処理対象ファイル(コンテンツのみ)
	 * @param totalFile 処理対象ファイル(コンテンツのみ)
	 */
	protected void updateNotification(int noticeID, String action, long size, long currentSize, String path, int currentFile, int totalFile) {
		// The ratio is currentSize*100/size unless the two sizes are equal or size is negative,
		// both of which give 100; e.g. size 200 and currentSize 50 give 25, and the int cast
		// truncates 99.9 to 99. The same value is compared with the PROGRESS_ codes, so a code
		// matches only when the ratio equals it exactly: size 1 and currentSize 100 give 10000,
		// which is PROGRESS_FINISH.
		float dReceiveProgressPercent = (size!=currentSize&&size>=0)?(((float)currentSize*(float)100)/(float)size):100;
		int progressPercent = (int)dReceiveProgressPercent;
		String notificationTitle = null;
		if ( path!= null && path.length()> 0 ){
			notificationTitle = PathUtils.getResourceName(path);
		}
		
		String sSizeStr = StringUtils.sizeFormat(size);
		String sCurrentSizeStr = StringUtils.sizeFormat(currentSize);
		// currentFile is zero-based, so adding one shows "1 of N" for the first file.
		String progressTxt = this.getString(R.string.progress_parcentage, sCurrentSizeStr, sSizeStr, progressPercent, String.valueOf(currentFile+1), String.valueOf(totalFile));
		// プログレスバーの設定
		NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// The builder lives across calls, so a title or ticker set earlier stays on the
		// notification when a later call has no path.
		if(this.builder == null){
			this.builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICAION_CHANNEL_ID);
		}

		PendingIntent contentIntent = null;
		// Channels exist only from API 26; creating a channel whose ID already exists keeps that
		// channel's importance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICAION_CHANNEL_ID, getString(R.string.notification_name), NotificationManager.IMPORTANCE_DEFAULT);
			nManager.createNotificationChannel(channel);
		}
		
		// The action string picks which service receives the notification's PendingIntent; any
		// other action leaves contentIntent null and does not set a title here.
		if ("jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS".equals(action))
		{	// ダウンロード時
			// A finished or cancelled transfer gets a delete request; one still running gets a
			// cancel request. Using noticeID as the request code keeps each notification's
			// PendingIntent separate, and FLAG_UPDATE_CURRENT swaps the extras when the same ID
			// moves from cancel to delete.
			if(progressPercent==PROGRESS_FINISH || progressPercent==PROGRESS_CANCEL){	// 処理完了・キャンセル時
				// 削除用のintentを設定
				Intent clearIntent = new Intent(getApplicationContext(), DragDownloadService.class); 
				//削除フラグ
				clearIntent.putExtra(INTENT_EXTRA_DELETE_NAME, INTENT_EXTRA_DELETE_VALUE);
				//通知ID
				clearIntent.putExtra(INTENT_EXTRA_NOTICEID_NAME, noticeID);
				contentIntent = PendingIntent.getService(getApplicationContext(), noticeID, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT);;
			}else{	// 処理中
				// キャンセル用のintentを設定
				Intent canselIntent = new Intent(getApplicationContext(), DragDownloadService.class); 
				//キャンセルフラグ
				canselIntent.putExtra(INTENT_EXTRA_CANCEL_NAME, INTENT_EXTRA_CANCEL_VALUE);
				//通知ID
				canselIntent.putExtra(INTENT_EXTRA_NOTICEID_NAME, noticeID);
				contentIntent = PendingIntent.getService(getApplicationContext(), noticeID, canselIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			if ( notificationTitle != null){
				String downloadingTitle = this.getString(R.string.downloading_file, notificationTitle);
				builder.setContentTitle(downloadingTitle);
				builder.setTicker(downloadingTitle);
			}
		}else if ("jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS".equals(action)) { // アップロード時
			// Same choice as the download branch, but the request goes to the upload service.
			if(progressPercent==PROGRESS_FINISH || progressPercent==PROGRESS_CANCEL){	// 処理完了・キャンセル時
				// 削除用のintentを設定
				Intent clearIntent = new Intent(getApplicationContext(), DragUploadService.class); 
				//削除フラグ
				clearIntent.putExtra(INTENT_EXTRA_DELETE_NAME, INTENT_EXTRA_DELETE_VALUE);
				//通知ID
				clearIntent.putExtra(INTENT_EXTRA_NOTICEID_NAME, noticeID);
				contentIntent = PendingIntent.getService(getApplicationContext(), noticeID, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT);;
			}else{	// 処理中
				// キャンセル用のintentを設定
				Intent canselIntent = new Intent(getApplicationContext(), DragUploadService.class); 
				//キャンセルフラグ
				canselIntent.putExtra(INTENT_EXTRA_CANCEL_NAME, INTENT_EXTRA_CANCEL_VALUE);
				//通知ID
				canselIntent.putExtra(INTENT_EXTRA_NOTICEID_NAME, noticeID);
				contentIntent = PendingIntent.getService(getApplicationContext(), noticeID, canselIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			}
			if ( notificationTitle != null){
				String uploadingTitle = this.getString(R.string.uploading_file, notificationTitle);
				builder.setContentTitle(uploadingTitle);
				builder.setTicker(uploadingTitle);
			}
		}
		
		// Notification情報設定
		if( progressPercent==PROGRESS_FINISH){
			// 進捗状態とプログレスバーを設定
			builder.setOngoing(false);
			// Completion also rebuilds the title from the current path, for download and upload
			// actions alike.
			builder.setContentText(getString(R.string.complete));
			if ("jp.co.velvenia.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS".equals(action)){
				builder.setContentTitle(this.getString(R.string.downloading_file, notificationTitle));
			}else if ("jp.co.velvenia.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS".equals(action)) {
				builder.setContentTitle(this.getString(R.string.uploading_file, notificationTitle));
			}
			builder.setProgress(100, 100, false);
			builder.setAutoCancel(true);
		}else if( progressPercent==PROGRESS_FINISH_INCLUDE_ERROR){
			// 進捗状態とプログレスバーを設定
			builder.setOngoing(false);
			// The title is not touched here, so it keeps whatever the builder held from earlier
			// calls.
			builder.setContentText(getString(R.string.upload_complete_include_error));
			builder.setProgress(100, 100, false);
			builder.setAutoCancel(true);
		}else if( (progressPercent >= PROGRESS_ERROR)
					&& (progressPercent < PROGRESS_ERROR_TERMINATE) ){
			// 進捗状態とプログレスバーを設定
			builder.setOngoing(false);
			builder.setProgress(100, 100, false);
			// Any code from 20000 up to, but not including, 29900 counts as an error; the five
			// specific codes each get a reason inside the upload_failed format, and every other
			// code in the range shows the plain error string.
			String errorReason = getString(R.string.error);
			if (progressPercent == PROGRESS_ERROR_READONLY) { // Read Onlyエラー
				errorReason = String.format(getString(R.string.upload_failed), getString(R.string.failed_reason_readonly));
			}else if (progressPercent == PROGRESS_ERROR_LOCK){ // LOCKエラー
				errorReason = String.format(getString(R.string.upload_failed), getString(R.string.failed_reason_lock));
			}else if (progressPercent == PROGRESS_ERROR_FORBIDDEN){ // 制限エラー
				errorReason = String.format(getString(R.string.upload_failed), getString(R.string.failed_reason_forbidden));
			}else if (progressPercent == PROGRESS_ERROR_TOO_LARGE){ // 容量上限エラー
				errorReason = String.format(getString(R.string.upload_failed), getString(R.string.failed_reason_too_large));
			}else if (progressPercent == PROGRESS_ERROR_INSUFFICIENT_STORAGE){ // insufficient storage
				errorReason = String.format(getString(R.string.upload_failed), getString(R.string.failed_reason_insufficient_storage));
			}
			builder.setContentText(errorReason);
		}else if( progressPercent==PROGRESS_CANCEL){
			// 進捗状態とプログレスバーを設定
			builder.setOngoing(false);
			// Cancellation is terminal, so the notification becomes dismissible and shows a full
			// bar.
			builder.setContentText(getString(R.string.canceled));
			builder.setProgress(100, 100, false);
			builder.setAutoCancel(true);
		}else{
			// 進捗状態とプログレスバーを設定
			builder.setOngoing(true);
			// Only this in-progress branch sets ongoing to true, so the user cannot swipe the
			// notification away while the transfer runs; the bar shows progressPercent out of 100.
			builder.setContentText(progressTxt);
			builder.setProgress(100, progressPercent, false);
		}
		
		try{
			builder.setSmallIcon(R.drawable.icon_small);
			builder.setContentIntent(contentIntent);
			// Auto-cancel is set here for every state, the in-progress one included, so tapping
			// the notification dismisses it.
			builder.setAutoCancel(true);

			// Entries are walked in insertion order, oldest first, and threads that are still
			// alive are skipped; at most the first dead entry is removed on each call. If all
			// entries are alive, nothing is removed and the map keeps growing.
			if(notificationThreadList.size()>=49){ // 通知数が上限に近い場合、通信停止済みの通知を1件破棄する
				int activeCount = 0;	// 通信中の通知数
				// 全ての通知Threadをループ
				for (Map.Entry<Integer, Thread> me : notificationThreadList.entrySet()) {
					
					// ループ対象の通知スレッド(スレッドがdeadのものだけが破棄対象)
					Thread tmpTread = notificationThreadList.get(me.getKey());
					// 現在も通信中の場合
					if(tmpTread.isAlive()){
						// activeCount counts only live threads seen before the first dead entry,
						// because the loop stops at that entry.
						activeCount++;
						// 通信中の通知が上限に達した場合はブロードキャストで知らせる
						if( activeCount == 49 ){
							// The broadcast fires once, when the 49th live thread is counted;
							// later calls can send it again.
							this.sendBroadcast("jp.co.velvenia.proself.client.android.communication.OVER_ACTIVE_COMMUNICATION_MAX");
						}
						continue;
					}
					
					// The key is unboxed so the same int can be passed to
					// NotificationManager.cancel and to the map.
					int deleteNID = me.getKey().intValue();

					// 通信停止済みの通知IDに対して処理実行
					nManager.cancel(deleteNID);
					// The map is changed while its entrySet is being iterated; the break that
					// follows stops the iteration straight away, which keeps the iterator from
					// failing.
					notificationThreadList.remove(deleteNID);
					break;
				}
			}

			// Notifying again with the same ID replaces the existing notification rather than
			// adding a new one.
			nManager.notify(noticeID, builder.build());
		}catch(NumberFormatException e){
			// A NumberFormatException is only logged; the notification is then left as it was
			// before this call.
			Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
		}
	}


	/** Cancel時にユーザへ確認を行う処理実装 */
	public void showCancelConfirmDialog() {
		// Builds the confirmation dialog and hands it to showDialog under the tag
		// delete_confirm_dialog; whether it appears depends on the showDialog that is in effect.
		DialogFragment dialogFragment = SimpleDialogFragment.newInstance(R.string.confirm, R.string.do_you_really_want_to_delete_file);
		this.showDialog(dialogFragment, "delete_confirm_dialog");
	}

	/**
	 * ダイアログ表示
	 * @param dialogFragment ダイアログフラグメント
	 * @param tag タグ
	 */
	public void showDialog(DialogFragment dialogFragment, String tag) {
	}
}
