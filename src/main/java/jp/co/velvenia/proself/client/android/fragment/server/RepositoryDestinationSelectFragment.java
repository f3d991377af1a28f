/*
 * Lists server folders so the user can choose a destination inside a repository, and lets them
 * jump back up the stacked folder fragments. initParams fills the context, repository index,
 * credentials, path and sort order from ProselfApp slots keyed by the parent container id and from
 * RepositoryPreferences. onResume starts auto-login tasks for repositories whose login time has
 * passed. updateList either asks for credentials or hands over to the base class, and
 * getResourceList starts the listing task whose permissions setResourceList reads. Static fields
 * of RepositoryManageFragment (isAuthDialogShown, rUsername, rPassword) are shared with that
 * fragment.
 */
package jp.co.velvenia.proself.client.android.fragment.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.base.AbstDestinationSelectFragment;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfo;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.task.AutoLoginTask;
import jp.co.velvenia.proself.client.android.task.GetResourceListTask;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.client.android.task.event.AutoLoginTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.GetResourceListTaskHandler;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.sort.SortUtils;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

/**
 * {@link android.app.Fragment}の拡張クラス.
 * リポジトリ選択画面で選択されたリポジトリの親フラグメントです.
 * リソース選択画面に関する処理全てを担当しています.
 *
 */
public class RepositoryDestinationSelectFragment extends AbstDestinationSelectFragment {

    /**
     * フラグメントまたは、アクティビティ生成時に生成されるインスタンスを返す.
     *
     * @param path          表示するパス
     * @param type          0:現在のフラグメントを親として、新たなフラグメントを重ねる、1:0の場合で、新しいタスク内でフラグメントを重ねる、2: アプリ内のリポジトリ以外の場所から重ねる、3:パス表示エリア用、4:アップロードの移動先選択用
     * @return {@link jp.co.velvenia.proself.client.android.fragment.server.RepositoryDestinationSelectFragment }クラスのインスタンスを返す.
     */
	public static RepositoryDestinationSelectFragment newInstance(String path, int type) {
		// Uses the same path as both destination and source.
		return newInstance(path, path, type);
	}

    /**
     * フラグメントまたは、アクティビティ生成時に生成されるインスタンスを返す.
     *
     * @param destPath      表示するパス
     * @param srcPath       移動元のパス
     * @param type          0:現在のフラグメントを親として、新たなフラグメントを重ねる、1:0の場合で、新しいタスク内でフラグメントを重ねる、2: アプリ内のリポジトリ以外の場所から重ねる、3:パス表示エリア用、4:アップロードの移動先選択用
     * @return {@link jp.co.velvenia.proself.client.android.fragment.server.RepositoryDestinationSelectFragment }クラスのインスタンスを返す.
     */
    public static RepositoryDestinationSelectFragment newInstance(String destPath, String srcPath, int type) {
		RepositoryDestinationSelectFragment fragment = new RepositoryDestinationSelectFragment();
		Bundle args = new Bundle();
		args.putString("path", destPath);
        args.putString("src_path", srcPath);
		// "top" is true only when the normalized destination path is the empty string, i.e. the
		// repository root.
		args.putBoolean("top", "".equals(PathUtils.getNormalizedPath(destPath)));
		args.putInt("mode", type);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * bundleの内容をコピーして、アップロード用のフラグメントまたは、アクティビティ生成時に生成されるインスタンスを返す.
	 *
	 * @param bundle {@link android.os.Bundle}型のデータを渡す.
	 *
     *       bundleの内容は下記の通りとなります.
	 *       bundle.putInt("index", "リポジトリインデックス");<br>
	 *       bundle.putString("user", "ユーザー名");<br>
	 *       bundle.putString("sso_token", "シングルサインオンに必要なトークン");<br>
	 *       bundle.putString("path", "フラグメントのスタックを重ねる前のパス");<br>
     *       bundle.putString("src_path", "現在の場所の親ディレクトリから起動するパス");<br>
	 *       bundle.putInt("mode", "0:現在のフラグメントを親として、新たなフラグメントを重ねる、1:0の場合で、新しいタスク内でフラグメントを重ねる、2: アプリ内のリポジトリ以外の場所から重ねる、3:パス表示エリア用、4:アップロードの移動先選択用");<br>
	 *       bundle.putStringArray("resource_names", names);<br>
	 *       bundle.putBoolean("new_task_flag", "新しいタスク内でフラグメントを生成したかどうかのフラグ、新しいタスク内でフラグメントを重ねていると、backキーを押すと、アプリが終了する
	 *           true:新しいタスク内でフラグメントを重ねている");<br>
	 *
	 * @return "アップロード用"の{@link jp.co.velvenia.proself.client.android.fragment.server.RepositoryDestinationSelectFragment }クラスのインスタンスを返す.
	 */
	public static RepositoryDestinationSelectFragment uploadNewInstance(Bundle bundle) {

        RepositoryDestinationSelectFragment fragment = new RepositoryDestinationSelectFragment();

		// Copies each listed key one by one rather than reusing the caller's bundle; "top" is
		// taken from the caller as given, not recomputed from "path".
		Bundle args = new Bundle();
        args.putInt("index", bundle.getInt("index"));

        args.putString("user", bundle.getString("user"));
        args.putString("sso_token", bundle.getString("sso_token"));
        args.putString("path", bundle.getString("path"));
        args.putString("src_path", bundle.getString("src_path"));
        PathUtils.getNormalizedPath(bundle.getString("path"));
        args.putBoolean("top", bundle.getBoolean("top"));
        args.putInt("mode", bundle.getInt("mode"));

        args.putStringArray("resource_names", bundle.getStringArray("resource_names"));
        args.putBoolean("new_task_flag", bundle.getBoolean("new_task_flag"));
        args.putString("back_path", bundle.getString("back_path"));

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Clears the shared flag so that the first updateList of this fragment may show the
		// credential dialog again.
		RepositoryManageFragment.isAuthDialogShown = false;
	}

    @Override
    public void onResume() {
        super.onResume();

        // Auto-login runs on every resume, before the menu colour is set.
        execAutoLogin();

        findViewById(R.id.menu).setBackgroundColor(Color.BLACK);
    }

    public void execAutoLogin() {

		// Every stored repository is checked, not only the one this fragment shows, so one pass
		// can start several AutoLoginTask instances.
		int repositoryCount = AppPreferences.getRepositoryCount(context);
    	for (int repositoryIndex = 0; repositoryIndex < repositoryCount; repositoryIndex++) {

			AutoLoginServerInfo serverInfo = ProselfApp.autoLoginServerInfos.getServerInfoOfIndex(repositoryIndex);

			if (serverInfo == null) {

				// With no cached server info, the stored login time from preferences decides; a
				// time already in the past means a new login is due.
				long autoLoginTime = RepositoryPreferences.getAutoLoginTime(context, repositoryIndex);

				if (autoLoginTime < System.currentTimeMillis()) {

					String user = RepositoryPreferences.getUser(context, repositoryIndex);
					String password = RepositoryPreferences.getPassword(context, repositoryIndex);
					String proxyUser = RepositoryPreferences.getProxyUser(context, repositoryIndex);
					String proxyPassword = RepositoryPreferences.getProxyPassword(context, repositoryIndex);

					// Six parameters; the literal "false" marks that no cached session or SSO
					// token is passed.
					String[] params = {
							String.valueOf(repositoryIndex),
							user,
							password,
							proxyUser,
                            proxyPassword,
                            "false",
					};

					AutoLoginTaskHandler handler = new AutoLoginTaskHandler(this);
					startAutoLoginTask(new AutoLoginTask(), handler, params);
				}
			} else {

				// With cached info, its own login time is checked and its index is used instead of
				// the loop counter.
				if (serverInfo.autoLoginTime < System.currentTimeMillis()) {

					int index = serverInfo.index;
					String user = serverInfo.user;
					String password = serverInfo.password;
					String proxyUser = serverInfo.proxyUser;
					String proxyPassword = serverInfo.proxyPassword;
					String ssotoken = serverInfo.ssotoken;

					// Seven parameters: the cached credentials, "true", then the SSO token as the
					// extra last element.
					String[] params = {
							String.valueOf(index),
							user,
							password,
							proxyUser,
							proxyPassword,
                            "true",
                            ssotoken,
					};

                    AutoLoginTaskHandler handler = new AutoLoginTaskHandler(this);
                    startAutoLoginTask(new AutoLoginTask(), handler, params);
				}
			}
    	}
    }

	/**
	 * 関連コンテキストと、ユーザーデータを取得.
	 */
	@Override
	public void initParams(Activity activity) {

		ProselfApp app = (ProselfApp)activity.getApplication();
		if (app != null) {
			context = app.getApplicationContext();
		}

		// Name-ascending order is the default; it stays in force when the SSO early return below
		// is taken.
		setSortOrder(SortUtils.SortOrder.SORT_BY_NAME_ASC);

		// Preferences are read for the index held before modes 1, 2 and 4 reassign it below.
		SharedPreferences prefs = RepositoryPreferences.getPrefs(context, getIndex());

		// With single sign-on, none of the later credential, path or sort setup runs.
		if (prefs.getBoolean("single_sign_on", false)) {
			return;
		}

	    if (getMode() == 1 ||
	    	getMode() == 2 ||
	    	getMode() == 4) {

	    	// A negative index means the parent container has no repository registered, so the
	    	// fragment closes itself.
	    	if (app.getRepositoryIndex(getParentContainerId()) < 0) {
	    		finishFragment(false);
	    		return;
	    	}

			setIndex(app.getRepositoryIndex(getParentContainerId()));

			if (RepositoryPreferences.isSaveAuthInfo(context, getIndex())) {
				// Fills the app slots from saved preferences only when one of user or password is
				// still missing, so values already in the app are kept.
				if (app.getRepositoryUser(getParentContainerId()) == null ||
					app.getRepositoryPassword(getParentContainerId()) == null) {

					app.setRepositoryUser(getParentContainerId(), RepositoryPreferences.getUser(context, getIndex()));
					app.setRepositoryPassword(getParentContainerId(), RepositoryPreferences.getPassword(context, getIndex()));
				}
			}

			if (RepositoryPreferences.isSaveProxyAuthInfo(context, getIndex())) {
				if (app.getRepositoryProxyUser(getParentContainerId()) == null ||
					app.getRepositoryProxyPassword(getParentContainerId()) == null) {

					app.setRepositoryProxyUser(getParentContainerId(), RepositoryPreferences.getProxyUser(context, getIndex()));
					app.setRepositoryProxyPassword(getParentContainerId(), RepositoryPreferences.getProxyPassword(context, getIndex()));
				}
			}

			// A path passed in the arguments wins; the saved repository path is only the fallback.
			if (getPath() == null) {
				setPath(RepositoryPreferences.getPath(context, getIndex()));
			}

			// The fragment's credentials always come from the app slots, after the preference
			// fallback above has filled them.
			setUser(app.getRepositoryUser(getParentContainerId()));
			setPassword(app.getRepositoryPassword(getParentContainerId()));

			setProxyUser(app.getRepositoryProxyUser(getParentContainerId()));
			setProxyPassword(app.getRepositoryProxyPassword(getParentContainerId()));

			// The app's stored order replaces the name-ascending default.
			setSortOrder(app.getRepositorySortOrder(getParentContainerId()));
	    }
	}

	/**
	 * データの読み込み.
	 */
	@Override
	public void updateList() {
		SharedPreferences prefs = RepositoryPreferences.getPrefs(context, getIndex());
		// Credentials held in RepositoryManageFragment's static fields replace the fragment's own
		// whenever a password is present there, except for SSO repositories.
		if (RepositoryManageFragment.rPassword != null && !prefs.getBoolean("single_sign_on", false)) {
			setUser(RepositoryManageFragment.rUsername);
			setPassword(RepositoryManageFragment.rPassword);
		}

		// A missing password on a non-SSO repository blocks loading; the list is fetched only in
		// the else branch.
		if (getPassword() == null && !prefs.getBoolean("single_sign_on", false)) {
			if (!RepositoryManageFragment.isAuthDialogShown) {

				// The flag is set before posting so that repeated updateList calls queue at most
				// one dialog until onCreate clears it.
				RepositoryManageFragment.isAuthDialogShown = true;

				// Posting to the handler defers the dialog to a later run of the message loop
				// instead of opening it inside this call.
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						showAuthInfoInputDialog();
					}
				});
			}
		} else {

			super.updateList();
		}
	}

	@Override
	public void onAuthInfoInput() {

		ProselfApp app = (ProselfApp)getActivity().getApplication();

		// In upload mode the entered credentials go to the app's upload slots for this container,
		// and the list is reloaded here instead of through the base class.
		if (getMode() == 4) {

			app.setUploadUser(getParentContainerId(), getUser());
			app.setUploadPassword(getParentContainerId(), getPassword());

			updateList();

		} else {

			super.onAuthInfoInput();
		}
	}

	@Override
	public void onProxyAuthInfoInput() {

		ProselfApp app = (ProselfApp)getActivity().getApplication();

		// Same split as onAuthInfoInput, but for proxy credentials.
		if (getMode() == 4) {

			app.setUploadProxyUser(getParentContainerId(), getProxyUser());
			app.setUploadProxyPassword(getParentContainerId(), getProxyPassword());

			updateList();

		} else {

			super.onProxyAuthInfoInput();
		}
	}

	/**
	 * 非同期処理タスクの生成.
	 */
	@Override
    public void getResourceList() {

       // Context is set in initParams; while it is null no task starts.
       if (context != null) {
            // Parameter order is index, user, password, proxy user, proxy password, path, SSO
            // token.
            String[] params = {
            	Integer.toString(getIndex()),
            	getUser(),
            	getPassword(),
            	getProxyUser(),
            	getProxyPassword(),
               	getPath(),
               	getSsotoken()
            };

           GetResourceListTaskHandler handler = new GetResourceListTaskHandler(this);
           startTask(new GetResourceListTask(), handler, params);
        }
    }

	@Override
	public void setResourceList(ArrayList<IResource> resourceList) {

		AbstProselfTask task = getTask();
		if (task != null && task instanceof GetResourceListTask) {

			HashMap<String, String> permissionMap = ((GetResourceListTask)task).getPermissionMap();

			// Only the exact value "1" for this header counts as writable; a missing header gives
			// false. When the current task is not a GetResourceListTask, the earlier writable
			// state is kept.
			boolean isWritable = "1".equals(permissionMap.get("X-NG-CHECK-WRITABLE"));
			setWritable(isWritable);
			if (drawerMenu != null) drawerMenu.setPermissionMap(permissionMap);
		} 
		
		// Without an adapter nothing is shown and the resourceList field is left unchanged.
		if (adapter != null) {
			adapter.setMakeDirEnabled(isWritable());
			adapter.setResourceList(resourceList, getSortOrder());
			this.resourceList = resourceList;
		}
	}

	@Override
	public boolean sameNameWithIgnoreCase() {
		return false;
	}

	/**
	 * フラグメントメニューの押下時のイベントを処理.
	 */
	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu fragmentMenu, final View v) {

		requestFocus();

		boolean execution = false;

        // showSelectBackPathDialog always returns true, so a title tap never reaches the base
        // handler; every other view does.
        if (v.getId() == R.id.menu_title) {
            execution = showSelectBackPathDialog(fragmentMenu, v);
        }

        if (!execution) {
            return super.onFragmentMenuItemSelected(fragmentMenu, v);
        } else {
            return execution;
        }
	}


    /**
     * Builds the list of levels from the server list or top down to the current folder; picking
     * entry k pops every fragment stacked above that level.
     */
    public boolean showSelectBackPathDialog(final FragmentMenu fragmentMenu, final View v) {
        synchronized (this) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getResources().getString(R.string.back_path));


            final String path = getPath();

            SharedPreferences prefs = RepositoryPreferences.getPrefs(getActivity(), getIndex());
            // Trailing slashes are stripped so that the scan below starts from the last path
            // segment of the URL.
            String url = prefs.getString("url", "");
            while (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            // Only one trailing slash is removed from the path, and a leading slash is added, so
            // that split yields an empty first element.
            String tmpPath = path;
            if (tmpPath.endsWith("/")) {
                tmpPath = tmpPath.substring(0, tmpPath.length() - 1);
            }
            if (!tmpPath.startsWith("/")) {
                tmpPath = "/" + tmpPath;
            }

            int beforePointPosition = 0;
            boolean endFlag = false;

            // URLの末尾から "//" に達するまで区切りを遡り、ホスト名直後の "/" の位置を求める
            String buff = url;
            int level = 0;
            while (!endFlag) {
                int lastPosition = buff.lastIndexOf("/");
                buff = buff.substring(0, buff.lastIndexOf("/"));
                if ((lastPosition - buff.lastIndexOf("/")) == 1) {
                    endFlag = true;
                } else {
                    beforePointPosition = lastPosition;
                    level = 1;
                }
            }
            final String temp = tmpPath;

            final String[] backList;
            String serverListName = context.getResources().getString(R.string.server_list);

            // Upload mode adds the server list as an extra first entry, one level above "(TOP)".
            if (getMode() == 4) {
				if (level == 0) {
					// Example for mode 4, level 0: "/x/y" splits to ["", "x", "y"], giving [server
					// list, "(TOP)", "x", "y"].
					String[] tmpList = temp.split("/");
					// "/" splits to an empty array, so a one-slot array is made to hold "(TOP)".
					if (tmpList.length == 0) {
						tmpList = new String[1];
					}
					backList = new String[tmpList.length + 1];
					tmpList[0] = "(TOP)";
					backList[0] = serverListName;
					for (int i = 1; i - 1 < tmpList.length; i++) {
						backList[i] = tmpList[i - 1];
					}
				} else {
					// Both outer slashes are dropped here, so the first element is a real segment,
					// lined up with the URL's own path segments.
					String trimmedPath = temp;
					if (trimmedPath.startsWith("/")) {
						trimmedPath = trimmedPath.substring(1, trimmedPath.length());
					}
					if (trimmedPath.endsWith("/")) {
						trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
					}
					String[] tmpList = trimmedPath.split("/");
					String[] urlSegments = url.substring(beforePointPosition + 1, url.length()).split("/");
					// When the path has exactly as many segments as the URL path, the current
					// folder is the top; the list is the server list plus the last segment.
					if (tmpList.length == urlSegments.length) {
						tmpList[0] = "(TOP)";
						backList = new String[2];
						backList[0] = serverListName;
						backList[1] = tmpList[tmpList.length - 1];
					} else {
						// Example with URL path "a" and path "/a/x": tmpList ["a", "x"] gives
						// length 2 + 2 - 1 = 3 and the list [server list, "(TOP)", "x"]. Segments
						// before the last URL segment are skipped.
						backList = new String[tmpList.length + 2 - urlSegments.length];
						tmpList[0] = "(TOP)";
						backList[0] = serverListName;
						for (int i = 1; i - 1 < tmpList.length - urlSegments.length + 1; i++) {
							backList[i] = tmpList[i - 2 + urlSegments.length];
						}
					}
				}
				builder.setItems(backList,
			            new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	Log.d("TEST", backList[which]);
			                	// Entries after the chosen one count the fragments to close. With
			                	// three entries, tapping the first closes two and tapping the last
			                	// closes none.
			                	int times = backList.length - which - 1;
			                	Log.d("backTimes", String.valueOf(times));
			                	for (int i = 0; i < times; i++) {
			                		finishFragment(true);
			                	}
			                }
			            });
				builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), null);
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				// Outside upload mode the list has no server-list entry, so "(TOP)" is first and
				// is reached by closing all the later entries.
				if (level == 0) {
					String[] tmpList = temp.split("/");
					if (tmpList.length == 0) {
						tmpList = new String[1];
					}
					backList = new String[tmpList.length];
					tmpList[0] = "(TOP)";
					for (int i = 0; i < tmpList.length; i++) {
						backList[i] = tmpList[i];
					}
				} else {
					String trimmedPath = temp;
					if (trimmedPath.startsWith("/")) {
						trimmedPath = trimmedPath.substring(1, trimmedPath.length());
					}
					if (trimmedPath.endsWith("/")) {
						trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
					}
					String[] tmpList = trimmedPath.split("/");
					String[] urlSegments = url.substring(beforePointPosition + 1, url.length()).split("/");
					// Equal segment counts leave a single entry, so tapping it closes nothing.
					if (tmpList.length == urlSegments.length) {
						tmpList[0] = "(TOP)";
						backList = new String[1];
						backList[0] = tmpList[tmpList.length - 1];
					} else {
						// Example with URL path "a" and path "/a/x": length 2 + 1 - 1 = 2, giving
						// ["(TOP)", "x"].
						backList = new String[tmpList.length + 1 - urlSegments.length];
						tmpList[0] = "(TOP)";
						for (int i = 0; i < tmpList.length - urlSegments.length + 1; i++) {
							backList[i] = tmpList[i - 1 + urlSegments.length];
						}
					}
				}
				builder.setItems(backList,
			            new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	Log.d("TEST", backList[which]);
			                	int times = backList.length - which - 1;
			                	Log.d("backTimes", String.valueOf(times));
			                	for (int i = 0; i < times; i++) {
			                		finishFragment(true);
			                	}
			                }
			            });
				builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), null);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
            return true;
        } // synchronized
    }

	/**
	 * Returns 0 for this fragment rather than an R.id value; the base class decides what 0 means.
	 */
	@Override
	protected int getEditMenuItemId() {
		return 0;
	}
}
