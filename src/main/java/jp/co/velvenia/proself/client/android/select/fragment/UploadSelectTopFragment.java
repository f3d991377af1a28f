/*
 * Drives a dialog where the user picks a destination server and folder for one or more local
 * files, may rename a single file, and starts the upload. Choices arrive as SelectFragmentEvent
 * objects in onFragmentEvent, which update the fields name, url, path, position and the resource
 * arrays, then call updateView to redraw the screen and rebuild the click listeners. The upload
 * button leads to getResourceList, which starts GetResourceListTask with a
 * GetSelectResourceListTaskHandler. uploadData builds the transfer list on a new thread and hands
 * it to an overwrite-confirm handler. Under single sign-on the selection is copied into ProselfApp
 * before leaving, and a later SELECT_SEND_URI event reads it back to resume.
 */
package jp.co.velvenia.proself.client.android.select.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.RepositoryListItemContent;
import jp.co.velvenia.proself.client.android.exception.ListUpFailedException;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment.DialogListener;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectTaskFragment;
import jp.co.velvenia.proself.client.android.select.fragment.dialog.SelectAuthInfoInputDialogFragment;
import jp.co.velvenia.proself.client.android.select.fragment.dialog.SelectProxyAuthInfoInputDialogFragment;
import jp.co.velvenia.proself.client.android.select.fragment.dialog.event.SelectMultiOverwriteConfirmDialogHandler;
import jp.co.velvenia.proself.client.android.select.fragment.dialog.event.SelectOverwriteConfirmDialogHandler;
import jp.co.velvenia.proself.client.android.select.fragment.event.SelectAuthInfoInputDialogHandler;
import jp.co.velvenia.proself.client.android.select.fragment.event.SelectFragmentEvent;
import jp.co.velvenia.proself.client.android.select.fragment.event.SelectProxyAuthInfoInputDialogHandler;
import jp.co.velvenia.proself.client.android.select.service.OtherUploadService;
import jp.co.velvenia.proself.client.android.select.task.event.GetSelectResourceListTaskHandler;
import jp.co.velvenia.proself.client.android.service.DragUploadService;
import jp.co.velvenia.proself.client.android.service.TransferFile;
import jp.co.velvenia.proself.client.android.task.GetResourceListTask;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.RegExpUtils;
import jp.co.velvenia.proself.client.android.util.login.RepositoryLogin;
import jp.co.velvenia.proself.synctool.webdav.FileManager;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;

/**
 * Keeps the selection in instance fields, while credentials go through the base class setters such
 * as setUser, setPassword and setSsotoken.
 */
public class UploadSelectTopFragment extends AbstSelectTaskFragment {
	private String name;
	private String url;
	/**
	 * Remote folder chosen on the server; null, empty or "/" keeps the upload button disabled.
	 */
	private String path;
	/**
	 * Parent folder of the file in the single-file case, joined with each name in uploadData; the
	 * upload button stays disabled while both this and resourcePaths are null.
	 */
	private String resourcePath;
	/**
	 * Parent folders for the multi-file case, indexed like resourceNames: uploadData joins
	 * resourcePaths[i] and resourceNames[i] with a slash.
	 */
	private String[] resourcePaths;
	private String folderName;
	/**
	 * Index of the chosen repository in RepositoryPreferences; -1 means no server is chosen, which
	 * disables the upload button and makes a folder tap show selectServerToast.
	 */
	private int position = -1;
	private String[] resourceNames;
	/**
	 * One-slot array holding the name typed in the title field for a single-file upload; it is
	 * filled just before validation and later passed to OtherUploadService and the overwrite
	 * dialog in place of resourceNames.
	 */
	private String uploadNames[] = new String[1];

	/**
	 * Attaches an empty argument Bundle; all state comes later through events and preferences.
	 */
	public static UploadSelectTopFragment newInstance() {
		UploadSelectTopFragment fragment = new UploadSelectTopFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * フラグメント表示時に呼び出される
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog ret = super.onCreateDialog(savedInstanceState);
		initContext();

		//初期表示のViewを設定する
		initView();

		//キーボードのフォーカスを合わせる
		initKeyboardFocus();

		//フラグメントからのイベントを受け取る設定をする
		setFragmentEventListener(this);
		// With cancelable off, back presses and outside taps do not dismiss the dialog, so the
		// cancel button, which also clears the selection stored in ProselfApp, is the way out.
		setCancelable(false);
		return ret;
	}


	/**
	 * Lets a tap on empty space close the soft keyboard: touching the main layout or the scroll
	 * contents hides it and moves focus to the main layout, away from the title and folder fields.
	 */
	private void initKeyboardFocus() {
		final EditText title = (EditText)findViewById(R.id.document_title);
		final View mainLayoutView = findViewById(R.id.main_layout);
		final View contentsLayoutView = findViewById(R.id.scroll_contents);
		final InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mainLayoutView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				im.hideSoftInputFromWindow(mainLayoutView.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				mainLayoutView.requestFocus();
				// Returning false leaves the touch unconsumed, so child views and scrolling still
				// receive it.
				return false;
			}
		});

		contentsLayoutView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				im.hideSoftInputFromWindow(mainLayoutView.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				mainLayoutView.requestFocus();
				return false;
			}
		});
	}

	/**
	 * Built in onResume and shown by the folder listener while no server is chosen; the listener
	 * reads this field at tap time, so it uses the toast made by the latest resume.
	 */
	private Toast selectServerToast;

	@Override
	public void onResume() {
		super.onResume();
		selectServerToast = Toast.makeText(context, R.string.not_selected_server, Toast.LENGTH_LONG);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Cancelling the login dialog changes nothing here; the current selection stays on screen.
	 */
	@Override
	public void onAuthInfoInputCancel() {
	}


	@Override
	public boolean onFragmentEvent(SelectFragmentEvent event) {
		event.getSource();
		int eventType = event.getEventType();
		Intent eventData = event.getEventData();

		boolean eventProcessed = true;
		// Event types not listed here reach default and are passed to the base class.
		switch (eventType) {
		case SelectFragmentEvent.SELECT_SERVER:
			//サーバが選択された時
			name = eventData.getStringExtra("name");
			url = eventData.getStringExtra("url");
			position = eventData.getIntExtra("position",-1);
			// A new server invalidates the old folder and every credential, so path and folderName
			// are cleared and user, password, proxy values and SSO token are reset to null before
			// redrawing.
			path = null;
			folderName = "";
			setUser(null);
			setPassword(null);
			setProxyUser(null);
			setProxyPassword(null);
			setSsotoken(null);
			updateView();
			break;
		case SelectFragmentEvent.SELECT_FOLDER:
			//サーバにあるディレクトリツリーからフォルダを選択した時
			path = eventData.getStringExtra("path");
			// folderName is the last path segment as PathUtils.getResourceName returns it, shown
			// in the folder field.
			folderName = PathUtils.getResourceName(path);
			updateView();
			break;
		case SelectFragmentEvent.SELECT_SEND_URI:
			//アップロード対象ファイルを選択した時
			resourcePath = eventData.getStringExtra("path");
			resourcePaths = eventData.getStringArrayExtra("paths");
			resourceNames = eventData.getStringArrayExtra("resource_names");
			ProselfApp application = (ProselfApp)getActivity().getApplication();

			// A stored select URL means the user left under single sign-on from a folder tap; the
			// saved server, folder and names are restored and the folder list is reopened before
			// the view is redrawn.
			if(application.getSelectUrl() != null && !application.getSelectUrl().equals("")){
				name = application.getSelectName();
				folderName = application.getSelectFolderName();
				url = application.getSelectUrl();
				path = application.getSelectPath();
				position = application.getSelectPosition();
				resourceNames = application.getSelectResourceNames();
				moveResourceListDisplay();
				updateResourceName();
				updateView();
			}
			else if(application.isSelectUploadFlag()){
				position = application.getSelectPosition();
				path = application.getSelectPath();
				resourcePath = application.getSelectResourcePath();
				resourcePaths = application.getSelectResourcePaths();
				resourceNames = application.getSelectResourceNames();
				updateResourceName();
				updateView();
				moveUploadSSOLoginDisplay();
			} else {
				// No saved state, so only the incoming file names are shown.
				updateResourceName();
				updateView();
			}
			break;
		case SelectFragmentEvent.SELECT_SEND_AUTH_INFO:
			//ユーザ情報入力が終わった時
			setUser(eventData.getStringExtra("user"));
			// The values from the login dialog are only stored; no request is made in this case.
			setPassword(eventData.getStringExtra("password"));
			setSsotoken(eventData.getStringExtra("sso_token"));
			break;
		case SelectFragmentEvent.SELECT_SEND_PROXY_AUTH_INFO:
			//プロキシのユーザ情報入力が終わった時
			setProxyUser(eventData.getStringExtra("proxy_user"));
			setProxyPassword(eventData.getStringExtra("proxy_password"));
			break;
		default:
			eventProcessed = false;
		}
		// Handled events return true; anything else returns whatever the base class reports.
		if(!eventProcessed){
			return super.onFragmentEvent(event);
		}

		return eventProcessed;
	}

	/**
	 * Shows the file names: one name goes into the editable title so it can be renamed, while two
	 * or more are listed as rows under multi_title_layout with the title hidden. resourceNames
	 * must be non-null and non-empty, since the single case reads index 0.
	 */
	private void updateResourceName() {
		if(resourceNames.length <= 1) {
			EditText title = (EditText)rootView.findViewById(R.id.document_title);
			title.setText(resourceNames[0]);
			title.setVisibility(View.VISIBLE);
		} else {
			EditText title = (EditText)rootView.findViewById(R.id.document_title);
			title.setVisibility(View.GONE);
			LinearLayout multiTitleLayout = (LinearLayout)rootView.findViewById(R.id.multi_title_layout);
			for (int i=0;i<resourceNames.length;i++){
				// One row layout is inflated and appended per name, so three names add three rows.
				View convertView = getActivity().getLayoutInflater().inflate(R.layout.select_multi_document_title_item, null);
				multiTitleLayout.addView(convertView);
				final TextView multiTitle =(TextView) convertView.findViewById(R.id.multi_title);
				multiTitle.setText(resourceNames[i]);
			}
		}
	}

	/**
	 * フッターViewの表示や動作を初期化する
	 */
	private void initFooterView() {
		// Enabling and the click listener depend on the current fields, which is why updateView
		// calls this after each change. Example: position 2, path "/docs" and a set resourcePath
		// enable the button, while path "/" alone disables it.
		TextView upload=(TextView)rootView.findViewById(R.id.upload_button);
		//アップロードボタンがタップされたとき
		if(position==-1
				||path==null||path.equals("")||path.equals("/")
				||(resourcePath == null && resourcePaths == null)
				){
			upload.setEnabled(false);
			upload.setTextColor(getResources().getColor(R.color.button_text_shadow));
		}else{
			upload.setEnabled(true);
			upload.setTextColor(getResources().getColor(R.color.holo_blue));
			upload.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					//シングルサインオン対応
					final SharedPreferences prefs = RepositoryPreferences.getPrefs(getActivity(), position);
					// Under single sign-on the destination and files are copied into ProselfApp
					// and the upload flag is set, so that a SELECT_SEND_URI event arriving after
					// login can resume the upload.
					boolean isSingleSign =
							(prefs!=null && prefs.getBoolean("single_sign_on", false));

					if(isSingleSign){
						ProselfApp application = (ProselfApp)getActivity().getApplication();
						application.setSelectUploadFlag(true);
						application.setSelectPosition(position);
						application.setSelectPath(path);
						application.setSelectResourcePath(resourcePath);
						application.setSelectResourcePaths(resourcePaths);
						application.setSelectResourceNames(resourceNames);
					}

					// The repository at position is read again and its URL compared with the shown
					// url; if the saved entry no longer matches, the selection is dropped and the
					// user must pick a server again.
					String serverUrl = RepositoryPreferences.getRepositoryListItemContent(context, position).getUrl();
					if(serverUrl != null && serverUrl.equals(url)){

						EditText title = (EditText)rootView.findViewById(R.id.document_title);
						// Only a single-file upload takes its name from the title field, so only
						// that name is validated; a non-zero result from validateResourceName is
						// the message id for the error dialog, and the upload stops.
						if(resourceNames == null || resourceNames.length <= 1) {
							uploadNames[0] = title.getText().toString();
							int errorMsgId = RegExpUtils.validateResourceName(uploadNames[0]);
							if(errorMsgId != 0){
								//エラーダイアログの表示
								showErrorDialog(R.string.select_upload_invalid_resource_name_error_dialog_title,errorMsgId,"error_dialog");
								return;
							}
						}

						setIndex(position);
						// Sets ProselfApp.selectNotCacheFlag before the listing request, as
						// getResourceList also does when it loads saved credentials.
						ProselfApp.selectNotCacheFlag = true;
						// リソースの一覧を取得
						getResourceList();
					}else{
						Toast.makeText(context, R.string.select_server_to_upload, Toast.LENGTH_LONG).show();
						// Clearing url, folder and path and setting position to -1 returns the
						// screen to the no-server state; updateView then disables the upload
						// button.
						url = "";
						folderName = "";
						path = "";
						position = -1;
						updateView();
					}
				}
			});
		}
	}

	/**
	 * EllipsizeやHorizontallyScroll等の設定変更をする
	 */

	private void setViewEllipsize() {
			// Each of the four text views keeps to one horizontally scrolling line and shows an
			// ellipsis at the end when the text is too long.
			final TextView urlText = (TextView)rootView.findViewById(R.id.url);
			final TextView nameText = (TextView)rootView.findViewById(R.id.name);
			final EditText editTitle = (EditText)rootView.findViewById(R.id.document_title);
			final EditText editFolder = (EditText)rootView.findViewById(R.id.folder);

			urlText.setEllipsize(TextUtils.TruncateAt.END);
			urlText.setHorizontallyScrolling(true);
			nameText.setEllipsize(TextUtils.TruncateAt.END);
			nameText.setHorizontallyScrolling(true);
			editTitle.setEllipsize(TextUtils.TruncateAt.END);
			editTitle.setHorizontallyScrolling(true);
			editFolder.setEllipsize(TextUtils.TruncateAt.END);
			editFolder.setHorizontallyScrolling(true);

	}

	/**
	 * サーバを選択したときの表示を行う
	 */
	private void updateView(){
		// Redraws from the fields and replaces the folder listener, because the listener depends
		// on whether a server is chosen.
		setViewEllipsize();

		//選択したサーバのURLやファイル名・フォルダ名の表示をする
		TextView urlText = (TextView)rootView.findViewById(R.id.url);
		urlText.setText(url);
		TextView nameText = (TextView)rootView.findViewById(R.id.name);
		nameText.setText(name);
		EditText folder = (EditText)rootView.findViewById(R.id.folder);
		folder.setText(folderName);
		//フォルダを選択したときの動作
		if(position>=0){
			// Opens the folder browser for the chosen server, after the same URL check the upload
			// button makes.
			folder.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					String serverUrl = RepositoryPreferences.getRepositoryListItemContent(context, position).getUrl();
					if(serverUrl != null && serverUrl.equals(url)) {
						Bundle args = new Bundle();
						args.putInt("position", position);
						// With no folder chosen yet, browsing starts at the repository domain, or
						// at an empty path when none is saved.
						if(path == null || path.equals("")) {
							path = RepositoryPreferences.getDomain(context, position);
							if(path == null) path = "";
						}
						//シングルサインオン対応
						final SharedPreferences prefs = RepositoryPreferences.getPrefs(getActivity(), position);
						boolean isSingleSign =
								(prefs!=null && prefs.getBoolean("single_sign_on", false));

						// Under single sign-on the whole selection is copied into ProselfApp, url
						// included, so a returning SELECT_SEND_URI event takes the branch that
						// reopens this folder list.
						if(isSingleSign){
							ProselfApp application = (ProselfApp)getActivity().getApplication();
							application.setSelectUrl(url);
							application.setSelectName(name);
							application.setSelectFolderName(folderName);
							application.setSelectPath(path);
							application.setSelectPosition(position);
							application.setSelectResourceNames(resourceNames);
						}
						// isTop runs before path goes into args because it can replace an empty
						// field path with the path part of the server URL, and the list should
						// open there.
						args.putBoolean("top", isTop(position,path));
						args.putString("path", path);
						args.putString("user", getUser());
						args.putString("password", getPassword());
						args.putString("proxy_user", getProxyUser());
						args.putString("proxy_password", getProxyPassword());
						args.putString("sso_token", getSsotoken());
						ProselfApp.setRepositoryLoginMap(new HashMap<>());
						UploadSelectResourceListFragment.newInstance(args)
						.show(getManager(), "select_container_tag");
					} else {
						Toast.makeText(context, R.string.select_server_to_upload, Toast.LENGTH_LONG).show();
						url = "";
						folderName = "";
						path = "";
						position = -1;
						updateView();
					}
				}
			});
		//サーバを選択していないときのフォルダを選択したときの動作
		}else{
			folder.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					selectServerToast.show();
				}
			});
		}
		// The footer is rebuilt last, so the upload button reflects the fields just shown.
		initFooterView();
	}

	public void updateViewSize(){
		if(resourceNames!=null) {
			int resourceLen = resourceNames.length;
		}
	}

	/**
	 * Fixes the scroll area height to the screen height minus the menu and footer heights and 100
	 * px; on a 1920 px screen with 144 px bars that is 1920 - 144 - 144 - 100 = 1532. Bar heights
	 * come from layout params, so a match_parent or wrap_content bar yields -1 or -2 instead of a
	 * size.
	 */
	public void initViewSize(){
		Display disp = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		disp.getSize(size);
		View contents = rootView.findViewById(R.id.scroll_contents);
		ViewGroup.LayoutParams lp = contents.getLayoutParams();
		View menu = rootView.findViewById(R.id.fragment_menu);
		int menu_height = menu.getLayoutParams().height;
		View footer = rootView.findViewById(R.id.footer_menu);
		int footer_height = footer.getLayoutParams().height;
		lp.height = size.y - menu_height - footer_height - 100;
		contents.setLayoutParams(lp);

	}

	/**
	 * 表示を行う
	 */
	private void initView(){
		setViewEllipsize();
		initViewSize();
		//選択したサーバのURLやファイル名・フォルダ名の表示をする
		RelativeLayout server = (RelativeLayout)rootView.findViewById(R.id.server);
		//ロングクリックされた場合の処理
		TextView urlText = (TextView)rootView.findViewById(R.id.url);
		TextView nameText = (TextView)rootView.findViewById(R.id.name);
		EditText folder = (EditText)rootView.findViewById(R.id.folder);

		// Long press is turned off on the server row and the folder field, and folder text cannot
		// be selected, so the folder field acts as a button.
		server.setLongClickable(false);
		folder.setTextIsSelectable(false);
		folder.setLongClickable(false);

		TextView title = (TextView)rootView.findViewById(R.id.title_of_document);
		title.requestFocus();

		//サーバを選択する画面を表示する
		server.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				//サーバ選択ダイアログを表示
				SelectServerFragment.newInstance().
				show(getManager(), null);
			}
		});

		View cancel = rootView.findViewById(R.id.select_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			// Cancel clears any selection stored in ProselfApp for single sign-on, so no later
			// event resumes it, and closes the activity.
			public void onClick(View v) {
				((ProselfApp)getActivity().getApplication()).clearSelectInfos();
				getActivity().finish();
			}
		});

		//最後に選択されたサーバを取得する
		position = AppPreferences.getLastSelectedRepositoryIndex(context);
		//サーバを選択済みか未選択かで表示を変える
		if(position>=0){
			// position holds the last used repository index from AppPreferences; a value of -1
			// takes the no-server branch below.
			RepositoryListItemContent item = RepositoryPreferences.getRepositoryListItemContent(context, position);
			name = item.getName();
			nameText.setText(item.getName());
			url = item.getUrl();
			urlText.setText(item.getUrl());
			// The starting folder comes from AppPreferences.getFirstBootLocalPath, and folderName
			// shows its last segment.
			path = AppPreferences.getFirstBootLocalPath(context);

			folderName = PathUtils.getResourceName(path);
			folder.setText(folderName);
			//フォルダを選択したときの動作
			folder.setOnClickListener(new OnClickListener(){
					public void onClick(View v){
						// Unlike the listener set in updateView, this one passes path as it is and
						// neither saves single sign-on state nor resets the login map; updateView
						// replaces it the first time it runs.
						String serverUrl = RepositoryPreferences.getRepositoryListItemContent(context, position).getUrl();
						if(serverUrl != null && serverUrl.equals(url)) {
							Bundle args = new Bundle();
							args.putInt("position", position);
							args.putString("path", path);
							args.putBoolean("top", isTop(position,path));
							args.putString("user", getUser());
							args.putString("password", getPassword());
							args.putString("proxy_user", getProxyUser());
							args.putString("proxy_password", getProxyPassword());
							args.putString("sso_token", getSsotoken());
							UploadSelectResourceListFragment.newInstance(args)
								.show(getManager(), "select_container_tag");
						} else {
							Toast.makeText(context, R.string.select_server_to_upload, Toast.LENGTH_LONG).show();
							url = "";
							folderName = "";
							path = "";
							position = -1;
							updateView();
						}
					}
				});
		//サーバを選択していないときのフォルダを選択したときの動作
		}else{
			folder.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					selectServerToast.show();
				}
			});
		}
		initFooterView();
	}

	/**
	 * Reopens the folder list for the selection restored after a single sign-on return, with the
	 * same URL check as the folder listener; a mismatch resets the screen to the no-server state.
	 */
	public void moveResourceListDisplay(){
		String serverUrl = RepositoryPreferences.getRepositoryListItemContent(context, position).getUrl();
		if(serverUrl != null && serverUrl.equals(url)) {
			Bundle args = new Bundle();
			args.putInt("position", position);
			args.putString("path", path);
			args.putBoolean("top", isTop(position,path));
			args.putString("user", getUser());
			args.putString("password", getPassword());
			args.putString("proxy_user", getProxyUser());
			args.putString("proxy_password", getProxyPassword());
			args.putString("sso_token", getSsotoken());
			UploadSelectResourceListFragment.newInstance(args)
				.show(getManager(), "select_container_tag");
		} else {
			Toast.makeText(context, R.string.select_server_to_upload, Toast.LENGTH_LONG).show();
			url = "";
			folderName = "";
			path = "";
			position = -1;
			updateView();
		}
	}

	/**
	 * Repeats the upload button's steps after a single sign-on return: URL check, name validation
	 * for one file, then setIndex and getResourceList. Unlike the button, it neither stores state
	 * in ProselfApp nor sets selectNotCacheFlag.
	 */
	public void moveUploadSSOLoginDisplay(){
		String serverUrl = RepositoryPreferences.getRepositoryListItemContent(context, position).getUrl();
		if(serverUrl != null && serverUrl.equals(url)) {
			EditText title = (EditText)rootView.findViewById(R.id.document_title);
			if(resourceNames == null || resourceNames.length <= 1) {
				// The title field was filled from the restored names by updateResourceName just
				// before this runs.
				uploadNames[0] = title.getText().toString();
				int errorMsgId = RegExpUtils.validateResourceName(uploadNames[0]);
				if(errorMsgId != 0){
					//エラーダイアログの表示
					showErrorDialog(R.string.select_upload_invalid_resource_name_error_dialog_title,errorMsgId,"error_dialog");
					return;
				}
			}

			setIndex(position);
			getResourceList();
		} else {
			Toast.makeText(context, R.string.select_server_to_upload, Toast.LENGTH_LONG).show();
			url = "";
			folderName = "";
			path = "";
			position = -1;
			updateView();
		}
	}


	/**
	 * Opens the folder list for the current selection with the same arguments as the folder
	 * listener, and shows a short toast asking for a destination folder.
	 */
	public void showSelectResourceListFragment(){
		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putString("path", path);
		args.putBoolean("top", isTop(position,path));
		args.putString("user", getUser());
		args.putString("password", getPassword());
		args.putString("proxy_user", getProxyUser());
		args.putString("proxy_password", getProxyPassword());
		args.putString("sso_token", getSsotoken());
		UploadSelectResourceListFragment.newInstance(args)
			.show(getManager(), "select_container_tag");
		Toast.makeText(context, R.string.select_folder_to_upload, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Decides whether path is the repository's top folder, comparing against the saved domain or,
	 * without one, against the path part of url.
	 */
	private boolean isTop(int position,String path){
		String thisPath;
		boolean result = false;
		String domain =  RepositoryPreferences.getDomain(context,position);
		if(domain == null || path == null) {
			// Without a domain, the loop cuts url at its last slash again and again until the cut
			// reaches the "//" after the scheme; idx keeps the start of the last segment removed
			// before that.
			String relativeUrl = url;
			// 一度も遡らずに "//" に達した場合は null のまま
			String before = null;
			int idx = 0;
			while (true) {
				int case1before = relativeUrl.lastIndexOf("/");
				relativeUrl = relativeUrl.substring(0, relativeUrl.lastIndexOf("/"));
				int case1after = relativeUrl.lastIndexOf("/");
				if(case1before - case1after == 1) {
					break;
				}
				before = relativeUrl;
				idx = case1before;
			}
			if(before == null) {
				thisPath = "";
			} else {
				thisPath = url.substring(idx,url.length());
			}
			// Exactly one slash is stripped from each end of both strings before comparing.
			if(thisPath.endsWith("/")){
				thisPath = thisPath.substring(0,thisPath.length()-1);
			}
			if(thisPath.startsWith("/")){
				thisPath = thisPath.substring(1,thisPath.length());
			}

			// Only the local parameter is trimmed here; the field is changed only in the case
			// below.
			if(path.endsWith("/")){
				path = path.substring(0,path.length()-1);
			}
			if(path.startsWith("/")){
				path = path.substring(1,path.length());
			}
			if(path.equals(thisPath)){
				result = true;
			} else if(!(thisPath.equals("")) && path.equals("")) {
				// An empty path with a non-empty top counts as the top, and the field path is set
				// to that top so the caller stores it.
				this.path = thisPath;
				result = true;
			} else {
				result = false;
			}
		} else {
			//domainがurlの後ろと一致すればtop
			String ptr = domain;
			if(ptr.endsWith("/")){
				ptr = ptr.substring(0,ptr.length()-1);
			}
			if(ptr.startsWith("/")){
				ptr = ptr.substring(1,ptr.length());
			}

			if(path.endsWith("/")){
				path = path.substring(0,path.length()-1);
			}
			if(path.startsWith("/")){
				path = path.substring(1,path.length());
			}
			if(path.equals(ptr)){
				result = true;
			}
		}
		return result;
	}

	/**
	 * Fills missing credentials from saved preferences, then starts the listing task for the
	 * chosen folder, with a GetSelectResourceListTaskHandler for the outcome.
	 */
	public void getResourceList() {

		// Saved login is used only when saving is on for this repository and the current password
		// is null or empty, so values typed in the login dialog win.
		if(RepositoryPreferences.isSaveAuthInfo(context, position) &&
				(getPassword() == null || getPassword().equals(""))) {
			ProselfApp.selectNotCacheFlag = true;
			setUser(RepositoryPreferences.getUser(context,position));
			setPassword(RepositoryPreferences.getPassword(context,position));
		}

		if(RepositoryPreferences.isSaveProxyAuthInfo(context,position) &&
				(getProxyPassword() == null || getProxyPassword().equals(""))){
			ProselfApp.selectNotCacheFlag = true;
			setProxyUser(RepositoryPreferences.getProxyUser(context,position));
			setProxyPassword(RepositoryPreferences.getProxyPassword(context,position));
		}

		// The task receives the parameters in this order: repository index as text, user,
		// password, proxy user, proxy password, folder path and SSO token; null entries are passed
		// as they are.
		String[] params = {
				Integer.toString(position),
				getUser(),
				getPassword(),
				getProxyUser(),
				getProxyPassword(),
				path,
				getSsotoken()
		};
		GetResourceListTask task = new GetResourceListTask();
		GetSelectResourceListTaskHandler handler = new GetSelectResourceListTaskHandler(this);
		startTask(task, handler, params);
	}


	/*
	 * 権限エラーの処理に利用
	 */
	@Override
	public void showAuthInfoInputDialog() {
		// Opens the login dialog for the current repository, with a
		// SelectAuthInfoInputDialogHandler bound to this fragment.
		SelectAuthInfoInputDialogFragment dialog = SelectAuthInfoInputDialogFragment.newInstance();
		dialog.setIndex(position);
		dialog.setDialogListener(new SelectAuthInfoInputDialogHandler(this));
		showDialog(dialog, "auth_info_input_dialog");
	}

	/*
	 * 認証情報の入力後にリソースの一覧を再取得する
	 */
	@Override
	public void onAuthInfoInput() {
		// Set before the retry, as on the upload button; onProxyAuthInfoInput retries without it.
		ProselfApp.selectNotCacheFlag = true;
		getResourceList();

	}

	@Override
	public void showProxyAuthInfoInputDialog() {
		SelectProxyAuthInfoInputDialogFragment dialog = SelectProxyAuthInfoInputDialogFragment.newInstance();
		dialog.setIndex(position);
		dialog.setDialogListener(new SelectProxyAuthInfoInputDialogHandler(this));
		showDialog(dialog, "proxy_auth_info_input_dialog");
	}

	/*
	 * プロキシ認証情報の入力後にリソースの一覧を再取得する
	 */
	@Override
	public void onProxyAuthInfoInput() {
		getResourceList();
	}

	@Override
	public void onProxyAuthInfoInputCancel() {
	}


	/**
	 * Builds the transfer list on a new thread and then asks about overwrites. More than one name
	 * uses DragUploadService with per-file parent folders; otherwise OtherUploadService is used
	 * with the single parent folder and the edited name in uploadNames.
	 */
	public void uploadData(){
		Runnable proc = new Runnable() {
			@Override
			public void run() {
				String[] names = resourceNames;
			if(names != null && resourceNames.length > 1){
				// The intent carries login and destination both to RepositoryLogin, which opens a
				// FileManager from it, and on to the overwrite-confirm handler.
				Intent intent = new Intent(context,DragUploadService.class);
				intent.putExtra("index",position);
				intent.putExtra("user", getUser());
				intent.putExtra("password", getPassword());
				intent.putExtra("proxy_user",getProxyUser());
				intent.putExtra("proxy_password",getProxyPassword());
				intent.putExtra("path", path);
				intent.putExtra("sso_token", getSsotoken());
				intent.putExtra("local_path", resourcePath);
				intent.putExtra("resource_names", resourceNames);
				FileManager manager = RepositoryLogin.getFileManager(intent, context);
				// No FileManager means login is needed: the index is set, execAuth runs, and no
				// list is built.
				if(manager == null){
					setIndex(position);
					execAuth();
					return;
				}
				ArrayList<TransferFile> uploadFiles = new ArrayList<TransferFile>();

				final String domain = RepositoryPreferences.getDomain(context, position);
				DragUploadService.setDomain(domain);
				// baseUrl is the chosen folder normalized by PathUtils with the repository domain
				// removed.
				String baseUrl = PathUtils.removeDomain(domain,
						PathUtils.getNormalizedPath(path));
				for(int i=0 ; i<resourceNames.length ; i++){
					String targetPath = resourceNames[i];
					if(manager != null){
						// Each target is the parent folder plus name, e.g. /sdcard/Pictures and
						// a.jpg give /sdcard/Pictures/a.jpg; "/" results only when both parts are
						// empty, and such an entry is skipped.
						String targetParam = resourcePaths[i]+'/'+resourceNames[i];
						if(!("/".equals(targetParam))){
							try{
								DragUploadService.createUploadList(manager, uploadFiles, targetParam, baseUrl,false);
							} catch (ListUpFailedException e){
								// Too many files ends the whole upload after the error dialog,
								// while the other two failures show a dialog and the loop goes on
								// to the next name.
								DialogListener listener = new DialogListener<Void>(){
									@Override
									public void onPositiveClick(Void event) {
										dismiss();
									}
									@Override
									public void onNegativeClick(Void event) {
										dismiss();
									}
									@Override
									public void onCancel() {
										dismiss();
									}
								};
								showErrorDialog(R.string.error, R.string.upload_failed_for_too_many_files, listener);
								return;
							} catch (MethodException e) {
								e.printStackTrace();
								DialogListener listener = new DialogListener<Void>(){
									@Override
									public void onPositiveClick(Void event) {
										dismiss();
									}
									@Override
									public void onNegativeClick(Void event) {
										dismiss();
									}
									@Override
									public void onCancel() {
										dismiss();
									}
								};
								showErrorDialog(R.string.error, R.string.upload_failure_dialog, listener);
							} catch (Exception e) {
								e.printStackTrace();
								DialogListener listener = new DialogListener<Void>(){
									@Override
									public void onPositiveClick(Void event) {
										dismiss();
									}
									@Override
									public void onNegativeClick(Void event) {
										dismiss();
									}
									@Override
									public void onCancel() {
										dismiss();
									}
								};
								showErrorDialog(R.string.error, R.string.upload_failure_dialog, listener);
							}
						}
					}
				}

				// リストをソートする
				Collections.sort(uploadFiles,
						new Comparator<TransferFile>(){
							@Override
							public int compare(TransferFile o1, TransferFile o2) {
								// Entries are ordered by local path joined with name as plain
								// strings, so a/b.txt comes before a/c.txt and upper case sorts
								// before lower case.
								String path1 = o1.getLocalPath()+'/'+o1.getName();
								String path2 = o2.getLocalPath()+'/'+o2.getName();
								int ret = path1.compareTo(path2);
								return ret;
							}
						});
				// The selection stored in ProselfApp is cleared once the dialog is requested,
				// ending any single sign-on resume.
				multiShowOverwriteConfirmDialog(uploadFiles , intent , getPath());
				((ProselfApp)getActivity().getApplication()).clearSelectInfos();
			} else {
				Intent intent = new Intent(context, OtherUploadService.class);
				intent.putExtra("index", UploadSelectTopFragment.this.position);
				intent.putExtra("user", UploadSelectTopFragment.this.getUser());
				intent.putExtra("password", UploadSelectTopFragment.this.getPassword());
				intent.putExtra("proxy_user", UploadSelectTopFragment.this.getProxyUser());
				intent.putExtra("proxy_password", UploadSelectTopFragment.this.getProxyPassword());
				intent.putExtra("path", UploadSelectTopFragment.this.path);
				intent.putExtra("sso_token", UploadSelectTopFragment.this.getSsotoken());
				intent.putExtra("local_path", UploadSelectTopFragment.this.resourcePath);
				// resource_names carries the edited single name, not the original file names.
				intent.putExtra("resource_names", UploadSelectTopFragment.this.uploadNames);
				FileManager manager = RepositoryLogin.getFileManager(intent, context);
				if (manager == null) {
					UploadSelectTopFragment.this.setIndex(UploadSelectTopFragment.this.position);
					UploadSelectTopFragment.this.execAuth();
					return;
				}

				ArrayList<TransferFile> uploadFiles = new ArrayList<TransferFile>();

				final String domain = RepositoryPreferences.getDomain(UploadSelectTopFragment.this.context, UploadSelectTopFragment.this.position);
				DragUploadService.setDomain(domain);
				String baseUrl = PathUtils.removeDomain(domain, PathUtils.getNormalizedPath(UploadSelectTopFragment.this.path));

				for(int i = 0; i < UploadSelectTopFragment.this.resourceNames.length; i++)
				{
					String resourceName = UploadSelectTopFragment.this.resourceNames[i];
					if (manager != null)
					{
						// Every single-file target uses resourcePath as parent; /sdcard/Download
						// and a.pdf give /sdcard/Download/a.pdf.
						String targetParam = UploadSelectTopFragment.this.resourcePath + '/' + UploadSelectTopFragment.this.resourceNames[i];
						if (!"/".equals(targetParam))
						{
							try
							{
								OtherUploadService.createUploadList(manager, uploadFiles, targetParam, baseUrl, false, UploadSelectTopFragment.this.uploadNames);
							}
							catch (ListUpFailedException e)
							{
								DialogListener<Void> listener = new DialogListener<Void>()
								{

									@Override
									public void onPositiveClick(Void arg0)
									{
										dismiss();
									}

									@Override
									public void onNegativeClick(Void arg0)
									{
										dismiss();
									}

									@Override
									public void onCancel()
									{
										dismiss();
									}
								};
								showErrorDialog(R.string.error, R.string.upload_failed_for_too_many_files, listener);
								return;
							}
							catch (MethodException e)
							{
								e.printStackTrace();
								DialogListener<Void> listener = new DialogListener<Void>()
								{

									@Override
									public void onPositiveClick(Void arg0)
									{
										dismiss();
									}

									@Override
									public void onNegativeClick(Void arg0)
									{
										dismiss();
									}

									@Override
									public void onCancel()
									{
										dismiss();
									}
								};
								showErrorDialog(R.string.error, R.string.upload_failure_dialog, listener);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								DialogListener<Void> listener = new DialogListener<Void>()
								{

									@Override
									public void onPositiveClick(Void arg0)
									{
										dismiss();
									}

									@Override
									public void onNegativeClick(Void arg0)
									{
										dismiss();
									}

									@Override
									public void onCancel()
									{
										dismiss();
									}
								};
								showErrorDialog(R.string.error, R.string.upload_failure_dialog, listener);
							}
						}
					}
				}
				// リストをソートする
				Collections.sort(uploadFiles, new Comparator<TransferFile>()
				{
					@Override
					public int compare(TransferFile o1, TransferFile o2)
					{
						String path1 = o1.getLocalPath() + '/' + o1.getName();
						String path2 = o2.getLocalPath() + '/' + o2.getName();
						int ret = path1.compareTo(path2);
						return ret;
					}
				});
				showOverwriteConfirmDialog(uploadFiles, intent, getPath(), uploadNames);
				((ProselfApp)getActivity().getApplication()).clearSelectInfos();
			}
			}
		};
		// proc runs on its own thread, so uploadData returns at once.
		new Thread(proc).start();
	}

	/**
	 * Passes the sorted list, service intent, thread name and edited names to a
	 * SelectOverwriteConfirmDialogHandler and shows its dialog; the multi version below takes no
	 * names.
	 */
	public void showOverwriteConfirmDialog(ArrayList<TransferFile> targets , Intent intent,
			String threadName, String[] strs){

		SelectOverwriteConfirmDialogHandler handler
		= new SelectOverwriteConfirmDialogHandler(this, targets , intent, threadName, false, strs);
		handler.showDialog();
	}

	public void multiShowOverwriteConfirmDialog(ArrayList<TransferFile> targets , Intent intent,
			String threadName){

		SelectMultiOverwriteConfirmDialogHandler handler
		= new SelectMultiOverwriteConfirmDialogHandler(this , targets , intent , threadName , false);
		handler.showDialog();
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_select_top;
	}

	/**
	 * Returning null adds no view here; the content comes from the Dialog made in onCreateDialog.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}

	/**
	 * Left empty, so this screen sets up no reload button.
	 */
	@Override
	public void initReloadButton() {
	}
}
