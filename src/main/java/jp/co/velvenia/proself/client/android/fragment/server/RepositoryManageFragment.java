/*
 * Hosts the repository screens in one container and routes the FragmentEvents raised by its child
 * fragments. Those events open the server list, folder lists, preference and detail activities, a
 * web view, and the copy, move and upload destination pickers. Several handlers rebuild the back
 * stack of folder lists from a repository-relative path. They compare that path with the path part
 * of the server URL stored for the repository index, so each pushed list knows whether it is the
 * top folder. Static fields carry the selected index, override credentials and flags between
 * events and across instances. Destination selection records the back-stack depth as the check
 * count, and that depth is popped before the result reaches the list on top.
 */
package jp.co.velvenia.proself.client.android.fragment.server;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.DeliveryFolderActivity;
import jp.co.velvenia.proself.client.android.activity.GetRepositoryResourceDetailActivity;
import jp.co.velvenia.proself.client.android.activity.SingleSignOnActivity;
import jp.co.velvenia.proself.client.android.activity.WebpubActivity;
import jp.co.velvenia.proself.client.android.fragment.WebViewFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstManageFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.fragment.event.base.AbstTaskFragmentHandler;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;

/**
 * リポジトリ管理用Fragment
 */
public class RepositoryManageFragment extends AbstManageFragment {
    
	/**
	 * Raised by one for each folder list or picker pushed during a stack rebuild. A plain list
	 * request resets it to 1 and a deep rebuild resets it to 0. Because it is static, every
	 * instance shares one count.
	 */
	public static int lastAuthCout;
	/**
	 * Reset to 0 together with lastAuthCout at the start of each list or deep-list request; this
	 * class only resets it and never raises it.
	 */
	public static int authCount=0;
	/**
	 * Per-instance counter, reset to 0 when a plain resource list is requested.
	 */
	public int backCount = 0;
    /**
     * Repository index used by the rebuild loops, the upload bundles and the credential and URL
     * lookups. It is set by GET_REPOSITORY_RESOURCE_LIST and, for deep uploads, from the last
     * selected index. Being static, a value set by one instance is seen by all.
     */
    public static int index;
    /**
     * When rPassword is not null, this pair replaces the stored repository credentials of a
     * non-single-sign-on server while the lists are rebuilt after a destination pick.
     */
    public static String rUsername = null;
    public static String rPassword = null;
    public static boolean copyOrMoveFlag = false;
    /**
     * Cleared once a destination pick has been handled, including when the picker ended without a
     * chosen path.
     */
    public static boolean copyMoveUploadFlag = false;
    public static boolean updateServerCheckBoxFlag = false;
    /**
     * Returned by isSpecialDirectory; this class itself never writes it.
     */
    public static boolean isSpecialDirectory = false;
    public static boolean isAuthDialogShown = false;

    /**
     * コンストラクタ<br>
     * 他からの呼び出しは禁止
     * @see RepositoryManageFragment#newInstance(int)
     */
    public RepositoryManageFragment() {
    }

    /**
     * インスタンス生成<br>
     * @param parentContainerId Fragmentの表示先となるViewのリソースID
     * @return 生成したインスタンス
     */
    public static RepositoryManageFragment newInstance(int parentContainerId) {
        // Callers create instances here so the container id and a non-null, empty arguments bundle
        // are always set before the fragment is used.
        RepositoryManageFragment fragment = new RepositoryManageFragment();
        fragment.setParentContainerId(parentContainerId);
        fragment.setArguments(new Bundle());
        
        return fragment;
    }

    /**
     * The root of this manager's stack is the server list, shown in the same container as the
     * manager itself.
     */
    @Override
    public AbstFragment createFirstFragment() {
        AbstFragment fragment = RepositoryListFragment.newInstance();
        fragment.setParentContainerId(getParentContainerId());
        return fragment;
    }

    String path;
    /**
     * Handles one event and reports whether it was consumed. Cases that leave intercept false, and
     * the default, also pass the event to the base class. Data comes from the event's Intent,
     * which some branches modify and hand on to the fragments they create.
     */
    @Override
    public boolean onFragmentEvent(final FragmentEvent event) {
        int eventType = event.getEventType();
        boolean intercept = true;

        final Intent intent = event.getEventData();
        switch (eventType) {
        case FragmentEvent.SELECT_DESTINATION: {
            // A negative check count means no depth is recorded yet. The current depth is kept so
            // that END_SELECT_DESTINATION can pop back to the screen that opened the picker.
            if (getCheckCount() < 0) {
                setCheckCount(getBackStackCount());
            }
            // A missing mode reads as -1 and is treated like copy or move, not upload.
            int isCheck=intent.getIntExtra("mode", -1);
            if(isCheck == MODE_UPLOAD){
        		uploadDestinationSelectFragment(intent);
            }else{
        		startIntentDestinationSelectFragment(intent);
            }
            break;
        }
        case FragmentEvent.END_SELECT_DESTINATION: {
        	SharedPreferences sp = getActivity().getSharedPreferences("key_logout",Context.MODE_PRIVATE  );
        	boolean logoutFlag = sp.getBoolean("key_logout_flag", false);
        	// A non-empty "path" means a folder was chosen. The result goes to the upload or the
        	// copy/move handler, and the rest of this case is skipped. getExtras() must not be
        	// null here.
        	String url= intent.getExtras().getString("path");
        	if (url != null && !url.equals("")) {
        	    if (intent.getIntExtra("mode", -1) == MODE_UPLOAD) {
        	        onUploadEndSelectDestination(intent);
        	    } else {
        	        onEndSelectDestination(intent);
        	    }
        	    break;
        	}
            // Cancel or back from the picker: pop to the recorded depth, forget it, then finish
            // one more fragment if anything is still stacked.
            popBackStackForCheckCount();
            setCheckCount(-1);
            if(hasBackStack()) {
                finishFragment(true);
            }
            // The rebuild below runs only when the Intent has no "path" extra at all; it then
            // falls back to "back_path". An empty "path" reaches this point but rebuilds nothing.
            String back_path=intent.getStringExtra("path");
            String displayname = intent.getStringExtra("displayname");
            if(back_path==null) {
                back_path = intent.getStringExtra("back_path");
                if(back_path != null ) {
                    // A negative static index means no repository is selected, and nothing is
                    // rebuilt.
                    if (index >= 0) {
                        // The application object is given the credentials held before this event,
                        // because the credential choice below happens after these calls.
                        ProselfApp app = (ProselfApp)getActivity().getApplication();
                        app.clearRepositoryInfo(getParentContainerId());
                        app.setRepositoryIndex(getParentContainerId(), index);
                        app.setRepositoryUser(getParentContainerId(), getUser());
                        app.setRepositoryPassword(getParentContainerId(), getPassword());
                        AppPreferences.setLastSelectedRepositoryIndex(this.context, index);
                        
                        // One leading and one trailing slash are stripped. For example, "/a/b/"
                        // splits into ["a","b"], while "/" or "" gives [""], which is the root
                        // case.
                        if(back_path.startsWith("/"))back_path=back_path.substring(1);
                        if (back_path.endsWith("/"))back_path=back_path.substring(0, back_path.length()-1);
                        String[] sub=back_path.split("/");
                        StringBuilder builder = new StringBuilder("/");
                        SharedPreferences repoPref = RepositoryPreferences.getPrefs(getActivity(),index);
                        String serverUrl =repoPref.getString("url","");
                        boolean singleSignOn = repoPref.getBoolean("single_sign_on",false);
                        // Single sign-on takes the user and token from the event. Otherwise
                        // rUsername and rPassword win when rPassword is set, and the stored pair
                        // is used if not.
                        if (singleSignOn) {
                            String username = intent.getStringExtra("user");
                            setUser(username);
                            String ssoToken = intent.getStringExtra("sso_token");
                            setSsotoken(ssoToken);
                        } else {
                            String username = RepositoryPreferences.getUser(getActivity(), index);
                            String userPassword = RepositoryPreferences.getPassword(getActivity(), index);
                            if(rPassword != null){
                                setUser(rUsername);
                                setPassword(rPassword);
                            } else {
                                setUser(username);
                                setPassword(userPassword);
                            }
                        }
                        
                        boolean isFirst = true;
                        int slashLast = 0;
                        // URLを末尾から削り、"//"の位置まで遡る
                        String rest = serverUrl;

                        while (true) {
                            int current = rest.lastIndexOf("/");
                            rest = rest.substring(0, rest.lastIndexOf("/"));

                            if (current - rest.lastIndexOf("/") == 1) {
                                if(isFirst) {
                                    // Host-only server URL with an empty first segment: the target
                                    // is the root itself, so only "/" is pushed, as the top list.
                                    if(sub[0].length() == 0){
                                    	lastAuthCout++;
                                        startUploadRepositoryResourceListFragment("/",true,displayname);
                                    } else {

                        				// Pushes one list per level from the root down, with only
                        				// the root marked top. For sub ["a","b"] it pushes "/",
                        				// "/a/" and "/a/b/", and lastAuthCout rises by three.
                        				boolean top =true;
                        				for (int i = 0; i <= sub.length; i++) {
                        					if (i == 0) {
                        						top = true;
                        					} else {
                        						top = false;
                        					}
                        					
                        					lastAuthCout++;
                        					startUploadRepositoryResourceListFragment(builder.toString(),
                        							top,displayname);
                        					
                        					if (i >=  sub.length) {
                        						break;
                        					}
                        					builder.append(sub[i]);
                        					builder.append("/");
                        				}
                                    }
                                    // Returns the base handler's result directly, so the
                                    // copyMoveUploadFlag reset at the end of this case is not
                                    // reached on this path.
                                    return super.onFragmentEvent(event);
                                } else {
                                    String[] subUrl = serverUrl.substring(slashLast + 1, serverUrl.length()).split("/");

                                    // Same depth as the URL path: the target is the server's top
                                    // folder, and it is pushed alone as one top list.
                                    if (sub.length == subUrl.length) {
                                        for (int i = 0; i < sub.length; i++) {
                                            builder.append(sub[i]);
                                            builder.append("/");
                                        }
                                        lastAuthCout++;
                                        startUploadRepositoryResourceListFragment(builder.toString(), true,displayname);

                                    } else {
                                        // Deeper target: levels above the URL depth are only
                                        // appended. From index subUrl.length-1 on, each level is
                                        // pushed, the first of them as top. For sub ["a","b","c"]
                                        // with subUrl length 2, i=0 raises topnum to 1, i=1 pushes
                                        // "/a/b/" as top, and i=2 pushes "/a/b/c/".
                                        boolean top =false;
                                        int topnum = 0;
                                        for (int i = 0; i < sub.length; i++) {
                                            builder.append(sub[i]);
                                            builder.append("/");

                                            if (i < subUrl.length-1 ){
                                                ++topnum;
                                            } else{
                                                if (i == topnum) {
                                                    top = true;
                                                } else {
                                                    top = false;
                                                }
                                            	lastAuthCout++;
                                                startUploadRepositoryResourceListFragment(builder.toString(),
                                                        top,displayname);
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            // Not yet at "//": this slash is the nearest one after the host seen
                            // so far.
                            isFirst = false;
                            slashLast = current;
                        }
                    }
                } else {
                    // With neither "path" nor "back_path", the saved first-boot local path is
                    // cleared.
                    AppPreferences.setFirstBootLocalPath(getActivity(), null);
                }
            }
            copyMoveUploadFlag = false;
            break;
        }
        case FragmentEvent.GET_REPOSITORY_RESOURCE_LIST: {
        	// A fresh list request restarts the counters, and lastAuthCout starts at 1 for the one
        	// list pushed here.
        	lastAuthCout=1;
    		authCount=0;
    		backCount =0;
    		AbstTaskFragmentHandler.deepCount =0;
            String path=intent.getStringExtra("path");
            boolean top=intent.getBooleanExtra("top", true);
            // last_path_flag drops the given path, so the repository is stored as newly selected
            // below.
            if(intent.getBooleanExtra("last_path_flag", false)) path = null;
            if(path==null) {

                // The selection is stored in the application object, in preferences and in the
                // static index only when there is no path and the index is valid. A negative index
                // keeps the previous selection.
                int selectedIndex = intent.getIntExtra("index", -1);
                if (selectedIndex >= 0) {
                    ProselfApp app = (ProselfApp)getActivity().getApplication();
                    app.clearRepositoryInfo(getParentContainerId());
                    app.setRepositoryIndex(getParentContainerId(), selectedIndex);
                    AppPreferences.setLastSelectedRepositoryIndex(this.context, selectedIndex);
                    index = selectedIndex;
                }
            }
            String displayname = intent.getStringExtra("displayname");
            // The new list receives the whole extras bundle and reads path, top and the other
            // values from it.
            startRepositoryResourceListFragment(intent.getExtras());
            break;
        }
        case FragmentEvent.GET_REPOSITORY_DEEP_RESOURCE_LIST: {
        	// Counters restart at 0, and each list pushed by the rebuild below adds one.
        	lastAuthCout=0;
        	authCount=0;
    		AbstTaskFragmentHandler.deepCount =0;
            String path=intent.getStringExtra("path");
            String displayname = intent.getStringExtra("displayname");
            if(path!=null) {
            	// This local index shadows the static field, so the static index is not changed by
            	// this case.
            	int index = intent.getIntExtra("index", -1);
            	if(index >=0 ){
            		// For a non-single-sign-on server, the stored logout flag is cleared before
            		// the lists are rebuilt.
            		if (!RepositoryPreferences.getPrefs(getActivity(), index).getBoolean("single_sign_on", false)) {
                		SharedPreferences pref1 = getActivity().getSharedPreferences("key_logout",Context.MODE_PRIVATE  );
                		SharedPreferences.Editor key_login = pref1.edit();
                		key_login.putBoolean("key_logout_flag", false	  );
                		key_login.commit();
            		}
            		// Same stripping and URL walk as the END_SELECT_DESTINATION rebuild, but it
            		// pushes plain lists built only from path, top and display name, without index
            		// or credentials.
            		if(path.startsWith("/"))
            			path = path.substring(1);
            		if(path.endsWith("/"))
            			path = path.substring(0, path.length() -1);
            		String[] sub = path.split("/");
            		StringBuilder builder = new StringBuilder("/");
            		SharedPreferences repoPref = RepositoryPreferences.getPrefs(getActivity(),index);
            		String url;
            		url = repoPref.getString("url", "");

                boolean isFirst = true;
                int slashLast = 0;
                String rest = url;

                while (true) {
                    int current = rest.lastIndexOf("/");
                    rest = rest.substring(0, rest.lastIndexOf("/"));

                    // Reached the scheme's "//". A host-only URL rebuilds from the root, otherwise
                    // the rebuild starts at the URL path depth. The break that follows then ends
                    // the walk in both cases.
                    if (current - rest.lastIndexOf("/") == 1) {
                    	if(isFirst) {
                    		if(sub[0].length() == 0){
                            	lastAuthCout++;
                    			startRepositoryResourceListFragment("/",true,displayname);
                    		} else {

                				boolean top =true;
                				for (int i = 0; i <= sub.length; i++) {
                					if (i == 0) {
                						top = true;
                					} else {
                						top = false;
                					}

                    				lastAuthCout++;
                					startRepositoryResourceListFragment(builder.toString(),
                							top,displayname);

                					if (i >=  sub.length) {
                						break;
                					}
                					builder.append(sub[i]);
                					builder.append("/");
                				}
                    		}
                    	}else {
            				// Same depth rule as above: an equal segment count pushes one top
            				// list, and a deeper path pushes each level from the URL depth down.
            				String[] urlSegments = url.substring(slashLast + 1, url.length()).split("/");

            				if (sub.length == urlSegments.length) {
            					for (int i = 0; i < sub.length; i++) {
            						builder.append(sub[i]);
            						builder.append("/");
            					}
                				lastAuthCout++;
            					startRepositoryResourceListFragment(builder.toString(), true,displayname);

            				} else {
            					boolean top =false;
            					int topnum = 0;
            					for (int i = 0; i < sub.length; i++) {
            						builder.append(sub[i]);
            						builder.append("/");

            						if (i < urlSegments.length-1 ){
            							++topnum;
            						} else{
            							if (i == topnum) {
                    						top = true;
            								} else {
            									top = false;
            							}
                    					
                        				lastAuthCout++;
            							startRepositoryResourceListFragment(builder.toString(),
            									top,displayname);

            						}
            					}
            				}
            			}
            		break;
            	}
            		isFirst = false;
            		slashLast = current;
            	}
            	}
            }
            // After the rebuild, the base class also receives this event.
            intercept = false;
            break;
        }
        case FragmentEvent.GET_UPLOAD_REPOSITORY_DEEP_RESOURCE_LIST: {
            lastAuthCout=0;
            authCount=0;
            AbstTaskFragmentHandler.deepCount =0;
            String path = intent.getStringExtra("path");
            String displayname = intent.getStringExtra("displayname");
            // The index comes from the last selected repository rather than from the event, and it
            // overwrites the static field.
            index = AppPreferences.getLastSelectedRepositoryIndex(context);
            final int selectedIndex = index;
            if (path != null) {
                // Every leading slash is removed here, where the other handlers remove only one.
                while (path.startsWith("/")) {
                    path = path.substring(1);
                }
                if (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                // The path no longer starts with a slash, so sub has at least one element. The
                // loop calls onBackPressed sub.length + 1 times, for example three times for
                // "a/b".
                String[] sub = path.split("/");
                if (sub.length > 0) {
                    for (int i = 0; i <= sub.length; i++) {
                        onBackPressed();
                    }
                } else {
                    onBackPressed();
                }
                // The deep selector is pushed first, so the pickers built by the delayed rebuild
                // sit above it.
                uploadDeepDestinationSelectFragment(intent);
                final String finalPath = path;
                // The rebuild runs 100 ms later on the handler. The path and selected index are
                // captured in final locals for the runnable.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The depth is recorded before the rebuild, with the deep selector on top
                        // and only if none is recorded yet, so that the end of the selection pops
                        // back to the deep selector and then past it, as when a server is picked.
                        if (getCheckCount() < 0) {
                            setCheckCount(getBackStackCount());
                        }
                        String[] parts = finalPath.split("/");
                        StringBuilder builder = new StringBuilder("/");
                        // The URL is read through the static index, which was set from the last
                        // selected repository above.
                        String serverUrl = RepositoryPreferences.getPrefs(getActivity(), index).getString("url", "");
                        String rest = serverUrl;
                        boolean isFirst = true;
                        int slashLast = 0;

                        while (true) {
                            int current = rest.lastIndexOf("/");
                            rest = rest.substring(0, rest.lastIndexOf("/"));

                            if (current - rest.lastIndexOf("/") == 1) {
                                // The repository selection is written once, when the walk reaches
                                // "//", before any picker is pushed.
                                ProselfApp app = (ProselfApp)getActivity().getApplication();
                                app.clearRepositoryInfo(getParentContainerId());
                                app.setRepositoryIndex(getParentContainerId(), selectedIndex);
                                AppPreferences.setLastSelectedRepositoryIndex(context, selectedIndex);
                                if (isFirst) {
                                    // Same level logic as the list rebuilds, but the single event
                                    // Intent is reused. Its "path" and "top" extras are
                                    // overwritten before each push, so each picker's bundle is
                                    // read after its own values are set.
                                    if (parts[0].length() != 0) {
                                        for (int i = 0; i <= parts.length; i++) {
                                            intent.putExtra("path", builder.toString());
                                            intent.putExtra("top", i == 0);
                                            lastAuthCout++;
                                            uploadDestinationSelectFragment(intent);
                                            if (i >= parts.length) {
                                                break;
                                            }
                                            builder.append(parts[i]);
                                            builder.append("/");
                                        }
                                    } else {
                                        intent.putExtra("path", "/");
                                        intent.putExtra("top", true);
                                        lastAuthCout++;
                                        uploadDestinationSelectFragment(intent);
                                    }
                                } else {
                                    String[] subUrl = serverUrl.substring(slashLast + 1, serverUrl.length()).split("/");

                                    if (parts.length == subUrl.length) {
                                        for (int i = 0; i < parts.length; i++) {
                                            builder.append(parts[i]);
                                            builder.append("/");
                                        }
                                        intent.putExtra("path", builder.toString());
                                        intent.putExtra("top", true);
                                        lastAuthCout++;
                                        uploadDestinationSelectFragment(intent);
                                    } else {
                                        int topnum = 0;
                                        for (int i = 0; i < parts.length; i++) {
                                            builder.append(parts[i]);
                                            builder.append("/");

                                            if (i < subUrl.length - 1) {
                                                ++topnum;
                                            } else {
                                                intent.putExtra("path", builder.toString());
                                                intent.putExtra("top", i == topnum);
                                                lastAuthCout++;
                                                uploadDestinationSelectFragment(intent);
                                            }
                                        }
                                    }
                                }
                                // Ends the runnable once the "//" case has been handled.
                                return;
                            }
                            isFirst = false;
                            slashLast = current;
                        }
                    }
                }, 100);
            }
            break;
        }
        case FragmentEvent.CREATE_REPOSITORY_PREFERENCE:
        case FragmentEvent.EDIT_REPOSITORY_PREFERENCE:
            // Creating or editing repository preferences is left to the hosting activity.
            notifyActivity(event);
            break;
        case FragmentEvent.GET_REPOSITORY_RESOURCE_DETAIL:
            // These three cases retarget the event Intent to an activity and start it for a result
            // with REQUEST_WITH_NO_LOCK.
            intent.setClass(context, GetRepositoryResourceDetailActivity.class);
            startActivityForResult(intent, REQUEST_WITH_NO_LOCK);
            break;
        case FragmentEvent.EDIT_WEBPUB_PREFERENCE:
            intent.setClass(context, WebpubActivity.class);
            startActivityForResult(intent, REQUEST_WITH_NO_LOCK);
            break;
        case FragmentEvent.EDIT_DELIVERY_PREFERENCE:
            intent.setClass(context, DeliveryFolderActivity.class);
            startActivityForResult(intent, REQUEST_WITH_NO_LOCK);
            break;
        case FragmentEvent.ON_FILE_TAP:
            // A tapped file opens in a web view, using the index, credentials, proxy credentials
            // and path carried by the event.
            startWebViewFragment(intent.getIntExtra("index", -1),
                    intent.getStringExtra("user"),
                    intent.getStringExtra("password"),
                    intent.getStringExtra("proxy_user"),
                    intent.getStringExtra("proxy_password"),
                    intent.getStringExtra("path"));
            break;
        case FragmentEvent.NOTIFY_PREFERENCE_DIALOG_CLOSED:
        	onNotifyPreferenceDialogClosed();
        	break;
        case FragmentEvent.GET_SERVER_LIST:
        	// Finishes only the top fragment, whereas BACK_TO_SERVER_LIST empties the whole stack.
        	finishFragment(true);
        	break;
        case FragmentEvent.BACK_TO_SERVER_LIST:
        case FragmentEvent.BACK_TO_SERVER_LIST_FOR_DELETE_ALL_INFO:
        	backToServerList();
        	break;
        case FragmentEvent.PRESS_PUBLIC_ADDRESS: {
        	String url_name = intent.getStringExtra("public_address");
			startSelectProcessFragment(url_name);
			break;
        }
        case FragmentEvent.SET_AUTH_INFO: {
        	Bundle extras = intent.getExtras();
        	// Credentials supplied with the event replace the current ones; the extras must not be
        	// null.
        	setUser(extras.getString("user_auth_info"));
        	setPassword(extras.getString("password_auth_info"));
        	break;
        }
        case FragmentEvent.UPLOAD_SELECT_DESTINATION:
            // Pushes the deep selector and also passes the event on to the base class.
            uploadDeepDestinationSelectFragment(intent);
            intercept = false;
            break;
        case FragmentEvent.LOGOUT_BACK_TO_SERVER_LIST: {
        	requestFocus();
        	Resources res = getResources();
        	SharedPreferences sharedPreferences = getActivity().getSharedPreferences("key_logout"  , Context.MODE_PRIVATE);
            // key_show_logout_dialog_flag limits the timeout dialog to a single showing. It is set
            // true right after the dialog is requested and is not cleared in this class.
            boolean flag  = sharedPreferences.getBoolean("key_show_logout_dialog_flag"  , false);
    		if (!flag) {
                showOkDialog(null,res.getString(R.string.timeout_logout_message) ,
                		            new AbstDialogFragment.DialogListener<Void>() {
                    @Override
                    public void onPositiveClick(Void result) {
                    	 // The last selected repository index, not the static one, decides which
                    	 // server's settings are used.
                    	 int index = AppPreferences.getLastSelectedRepositoryIndex(context);
                         SharedPreferences prefs = RepositoryPreferences.getPrefs(getActivity(),index);
                         // TOPまで自動的に戻る
                         ProselfApp.duringLogoutFlag = true; // 自動ログアウト中です。
                         while(hasBackStack()) {
                             finishFragment(true);
                         }
                         // duringLogoutFlag stays true only while the stack is emptied and is
                         // cleared before any sign-on activity starts.
                         ProselfApp.duringLogoutFlag = false;
                         boolean singleSignOn = prefs.getBoolean("single_sign_on",false);
                         // Only single-sign-on servers log in again automatically; for others the
                         // user is left at the server list.
                         if(singleSignOn) {
                             // 自動ログインします。
                             ProselfApp.deepSSOLoginFlag = true;
                             Intent intent = new Intent(getActivity(),SingleSignOnActivity.class);
                             intent.putExtra("url", prefs.getString("url",""));
                             intent.putExtra("index", index);
                             intent.setAction("jp.co.velvenia.proself.client.android.action.NO_LOCK");
                            // The result returns to this fragment under REQUEST_SINGLE_SIGN_ON.
                            startActivityForResult(intent, REQUEST_SINGLE_SIGN_ON);
                        }
                    }
                    @Override
                    public void onNegativeClick(Void result) {
                        // NOP
                    }
                    @Override
                    public void onCancel() {
                        // do nothing
                    }
                },
                "logout_dialog");
            // The flag is saved with commit, synchronously, after the dialog has been requested.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("key_show_logout_dialog_flag"  , true);
            editor.commit();
    		}
        break;
        }
        default:
            intercept = false;
            break;
        }

        // Consumed events return true; every other event is answered by the base class.
        if(!intercept) {
            return super.onFragmentEvent(event);
        } else {
            return intercept;
        }
    }

    /**
     * The closed-dialog notice is forwarded only when the server list is on top; otherwise nothing
     * happens.
     */
    private void onNotifyPreferenceDialogClosed(){
        Fragment fragment = findFragmentById(R.id.fragment_container);
        if(fragment instanceof RepositoryListFragment) {
            ((RepositoryListFragment)fragment).onNotifyPreferenceDialogClosed();
        }
    }

    /**
     * サーバ一覧に戻る
     */
    public void backToServerList() {

        // Finishes top fragments one at a time until hasBackStack reports false.
        requestFocus();

        while(hasBackStack()) {
            finishFragment(true);
        }
    }

    /**
     * Copy/move result. The stack is first popped to the recorded depth. If a folder list is then
     * on top, it gets the result at once. If the deep selector or the server list is on top, the
     * lists leading to back_path are rebuilt, a list for back_path itself is pushed, and the
     * result is delivered 500 ms later.
     */
    private void onEndSelectDestination(final Intent intent) {
        popBackStackForCheckCount();
        setCheckCount(-1);

        if(hasBackStack()) {
            finishFragment(true);
        }
        
        SharedPreferences repoPref = RepositoryPreferences.getPrefs(getActivity(),index);
        boolean singleSignOn = repoPref.getBoolean("single_sign_on",false);
        // With single sign-on, the user and token come from the picker's Intent before anything is
        // rebuilt or delivered.
        if (singleSignOn) {
            String username = intent.getStringExtra("user");
            setUser(username);
            String ssoToken = intent.getStringExtra("sso_token");
            setSsotoken(ssoToken);
        }
        
        Fragment fragment = findFragmentById(R.id.fragment_container);
        if(fragment instanceof RepositoryResourceListFragment) {
        	// The flag is cleared before src_path, path and mode are handed to the folder list.
        	copyMoveUploadFlag = false;
            ((RepositoryResourceListFragment)fragment).onDestinationSelected(
            		intent.getStringExtra("src_path"),
            		intent.getStringExtra("path"),
            		intent.getIntExtra("mode", -1));
        } else if(fragment instanceof DeepRepositoryDestinationSelectFragment || fragment instanceof RepositoryListFragment){
            String back_path=intent.getStringExtra("back_path");
            String displayname = intent.getStringExtra("displayname");
            // top stays false unless the walk finds that back_path is the root or the server URL's
            // own top folder.
            boolean top = false;
            if(back_path != null ) {
                if (index >= 0) {
                    ProselfApp app = (ProselfApp)getActivity().getApplication();
                    app.clearRepositoryInfo(getParentContainerId());
                    app.setRepositoryIndex(getParentContainerId(), index);
                    app.setRepositoryUser(getParentContainerId(), getUser());
                    // The user is also stored as the single-sign-on user, which the upload variant
                    // does not do.
                    app.setSsoUser(getUser());
                    app.setRepositoryPassword(getParentContainerId(), getPassword());

                    if(back_path.startsWith("/"))back_path=back_path.substring(1);
                    if (back_path.endsWith("/"))back_path=back_path.substring(0, back_path.length()-1);
                    String[] sub=back_path.split("/");
                    StringBuilder builder = new StringBuilder("/");
                    SharedPreferences repoPref2 = RepositoryPreferences.getPrefs(getActivity(),index);
                    String serverUrl =repoPref2.getString("url","");

                    boolean isFirst = true;
                    int slashLast = 0;
                    String rest = serverUrl;

                    while (true) {
                        int current = rest.lastIndexOf("/");
                        rest = rest.substring(0, rest.lastIndexOf("/"));

                        if (current - rest.lastIndexOf("/") == 1) {
							if (isFirst) {
								// Root target: nothing is pushed here, and top becomes true for
								// the list pushed after the walk.
								if (sub[0].length() == 0) {
									top = true;
									break;
								} else {

									boolean currentTop = true;
									// The loop stops at sub.length - 1, so only the parents are
									// pushed. For sub ["a","b"] it pushes "/" as top and then
									// "/a/"; the target level comes from fragment2 below.
									for (int i = 0; i <= sub.length - 1; i++) {
										if (i == 0) {
											currentTop = true;
										} else {
											currentTop = false;
										}
										lastAuthCout++;
										startUploadRepositoryResourceListFragment(builder.toString(),currentTop, displayname);
										if (i >= sub.length) {
											break;
										}
										builder.append(sub[i]);
										builder.append("/");
									}
								}
							} else {
								String[] subUrl = serverUrl.substring(slashLast + 1,serverUrl.length()).split("/");

								// The target equals the server's top folder, so only top is set
								// and fragment2 alone shows it.
								if (sub.length == subUrl.length) {
									for (int i = 0; i < sub.length; i++) {
										builder.append(sub[i]);
										builder.append("/");
									}
									top = true;

									break;

								} else {
									boolean currentTop = false;
									int topnum = 0;
									// This loop also stops one short of sub.length. For sub
									// ["a","b","c"] with subUrl length 2, it pushes only "/a/b/",
									// as top.
									for (int i = 0; i < sub.length - 1; i++) {
										builder.append(sub[i]);
										builder.append("/");

										if (i < subUrl.length - 1) {
											++topnum;
										} else {
											if (i == topnum) {
												currentTop = true;
											} else {
												currentTop = false;
											}

											lastAuthCout++;
											startUploadRepositoryResourceListFragment(builder.toString(),currentTop, displayname);

										}
									}
								}
							}
                            
                            // Any pass that reaches "//" ends the walk here.
                            break;
                        }
                        isFirst = false;
                        slashLast = current;
                    }
                }
              
            }

            // fragment2 opens back_path in its stripped form, e.g. "a/b", with the top value found
            // above, and is given the current user, password and token.
            Intent auth = new Intent();
            auth.putExtra("index", index);
            auth.putExtra("user", getUser());
            auth.putExtra("sso_token", getSsotoken());
            auth.putExtra("path", back_path);
            auth.putExtra("top",top);
            auth.putExtra("displayname",intent.getStringExtra("displayname"));
        	final RepositoryResourceListFragment fragment2 = RepositoryResourceListFragment.uploadNewInstance(auth.getExtras());
            fragment2.setUser(getUser());
            fragment2.setPassword(getPassword());
            fragment2.setSsotoken(getSsotoken());
            startFragment(fragment2);
            // A progress dialog covers the 500 ms before the selection is delivered to fragment2.
            withoutFailShowProgressDialog();
	           	handler.postDelayed(new Runnable(){

						@Override
						public void run() {
							copyMoveUploadFlag = false;
							 withoutFailDismissProgressDialog();
							 fragment2.onDestinationSelected(
					            		intent.getStringExtra("src_path"),

					            		intent.getStringExtra("path"),
					            		intent.getIntExtra("mode", -1));

						}

        		},500);
        }
    }

    /**
     * Upload result, handled like onEndSelectDestination. It differs in four ways: it is driven by
     * the "path" extra, it passes the whole Intent on, it picks stored or override credentials,
     * and it waits 5000 ms before delivery.
     */
    private void onUploadEndSelectDestination(final Intent intent) {
        popBackStackForCheckCount();
        setCheckCount(-1);

        if(hasBackStack()) {
            finishFragment(true);
        }
        
        SharedPreferences repoPref = RepositoryPreferences.getPrefs(getActivity(),index);
        boolean singleSignOn = repoPref.getBoolean("single_sign_on",false);
        if (singleSignOn) {
            String username = intent.getStringExtra("user");
            setUser(username);
            String ssoToken = intent.getStringExtra("sso_token");
            setSsotoken(ssoToken);
        }
        
        Fragment fragment = findFragmentById(R.id.fragment_container);
        // Folder list on top: the whole Intent is passed on at once, and copyMoveUploadFlag is
        // left unchanged.
        if(fragment instanceof RepositoryResourceListFragment) {
            ((RepositoryResourceListFragment)fragment).onUploadDestinationSelected(intent);
        } else if(fragment instanceof DeepRepositoryDestinationSelectFragment || fragment instanceof RepositoryListFragment){
            String back_path=intent.getStringExtra("path");
            String displayname = intent.getStringExtra("displayname");
            if(back_path != null ) {
                if (index >= 0) {
                    ProselfApp app = (ProselfApp)getActivity().getApplication();
                    app.clearRepositoryInfo(getParentContainerId());
                    app.setRepositoryIndex(getParentContainerId(), index);
                    app.setRepositoryUser(getParentContainerId(), getUser());
                    app.setRepositoryPassword(getParentContainerId(), getPassword());

                    if(back_path.startsWith("/"))back_path=back_path.substring(1);
                    if (back_path.endsWith("/"))back_path=back_path.substring(0, back_path.length()-1);
                    String[] sub=back_path.split("/");
                    StringBuilder builder = new StringBuilder("/");
                    SharedPreferences repoPref2 = RepositoryPreferences.getPrefs(getActivity(),index);
                    String serverUrl =repoPref2.getString("url","");
	                    // Non-single-sign-on credentials are chosen before any list is pushed, so
	                    // every bundle built below carries them.
	                    if (!repoPref2.getBoolean("single_sign_on",false)) {
	                    	String username = RepositoryPreferences.getUser(getActivity(), index);
	                        String userPassword = RepositoryPreferences.getPassword(getActivity(), index);
	                        if(rPassword != null){
	                            setUser(rUsername);
	                            setPassword(rPassword);
	                        } else {
	                            setUser(username);
	                            setPassword(userPassword);
	                        }
	                    }

                    boolean isFirst = true;
                    int slashLast = 0;
                    String rest = serverUrl;

                    while (true) {
                        int current = rest.lastIndexOf("/");
                        rest = rest.substring(0, rest.lastIndexOf("/"));

                        if (current - rest.lastIndexOf("/") == 1) {
							if (isFirst) {
								// The loop breaks once i >= sub.length - 1, so only parents are
								// pushed. For sub ["a","b"] it pushes "/" as top and then "/a/"; a
								// single segment pushes only "/".
								if (sub[0].length() != 0) {
									boolean top = true;
									for (int i = 0; i <= sub.length; i++) {
										if (i == 0) {
											top = true;
										} else {
											top = false;
										}

										lastAuthCout++;
										startUploadRepositoryResourceListFragment(builder.toString(), top, displayname);

										if (i >= sub.length - 1) {
											break;
										}
										builder.append(sub[i]);
										builder.append("/");
									}
								} else {
									lastAuthCout++;
									startUploadRepositoryResourceListFragment("/", true, displayname);
								}
								// This branch builds and delivers its own list for the Intent's
								// path and then returns, so the block after the walk is not
								// reached.
								intent.putExtra("index", index);
								intent.putExtra("user", getUser());
								intent.putExtra("password", getPassword());
								intent.putExtra("sso_token", getSsotoken());

								final RepositoryResourceListFragment fragment2 = RepositoryResourceListFragment.uploadNewInstance(intent.getExtras());
								startFragment(fragment2);
								showProgressDialog(null);
								handler.postDelayed(new Runnable() {

															@Override
															public void run() {
																dismissProgressDialog();
																fragment2.onUploadDestinationSelected(intent);
															}

														},5000);
								return;
							} else {

								String[] subUrl = serverUrl.substring(slashLast + 1,	serverUrl.length()).split("/");

								// The target equals the server's top folder. Only "top" is put
								// into the Intent, and the list for it is created after the walk.
								if (sub.length == subUrl.length) {
									intent.putExtra("top", true);
									break;

								} else {
									boolean top = false;
									int topnum = 0;
									// Pushes the levels from the URL depth down, stopping before
									// the last segment, which the list after the walk shows.
									for (int i = 0; i < sub.length - 1; i++) {
										builder.append(sub[i]);
										builder.append("/");

										if (i < subUrl.length - 1) {
											++topnum;
										} else {
											if (i == topnum) {
												top = true;
											} else {
												top = false;
											}

											lastAuthCout++;
											startUploadRepositoryResourceListFragment(builder.toString(),
													top, displayname);

										}
									}
								}
								// Every non-root pass that reaches "//" ends the walk here.
								break;
							}
                        }
                        isFirst = false;
                        slashLast = current;
                    }
                }
              
            }

            // The Intent keeps its original "path" extra and now also carries the index and the
            // credentials chosen above into the new list.
            intent.putExtra("index", index);
            intent.putExtra("user", getUser());
            intent.putExtra("password", getPassword());
            intent.putExtra("sso_token", getSsotoken());

        	final RepositoryResourceListFragment fragment2 = RepositoryResourceListFragment.uploadNewInstance(intent.getExtras());
        	startFragment(fragment2);
        	showProgressDialog(null);
        	// After 5000 ms the dialog closes, the flag clears and the upload target is handed to
        	// the new list.
        	handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							dismissProgressDialog();
							copyMoveUploadFlag = false;
							fragment2.onUploadDestinationSelected(intent);
						}

					}, 5000);
        }
    }

    protected void startRepositoryPreferenceFragment(int index) {
        AbstFragment fragment = RepositoryPreferenceFragment.newInstance(index,false);
        startFragment(fragment);
    }

    /**
     * Plain list built from path, top and display name only; no index or credentials are added
     * here.
     */
    protected void startRepositoryResourceListFragment(String path, boolean top,String displayname) {
        AbstFragment fragment = RepositoryResourceListFragment.newInstance(path,top,displayname);
        startFragment(fragment);
    }

    protected void startRepositoryResourceListFragment(Bundle bundle) {
        AbstFragment fragment = RepositoryResourceListFragment.newInstance(bundle);
        startFragment(fragment);
    }

    /**
     * Unlike the plain variant, the bundle carries the static index and the current user, password
     * and token, so each rebuilt list can reach its server.
     */
    protected void startUploadRepositoryResourceListFragment(String path, boolean top,String displayname) {
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        bundle.putString("sso_token", getSsotoken());
        bundle.putString("path", path);
        bundle.putString("displayname",displayname);
        bundle.putBoolean("top", top);
        bundle.putString("user", getUser());
        bundle.putString("password", getPassword());

        AbstFragment fragment = RepositoryResourceListFragment.uploadNewInstance(bundle);
        startFragment(fragment);
    }

    protected void startDeepRepositoryResourceListFragment(Intent intent) {
        AbstFragment fragment = RepositoryResourceListFragment.uploadNewInstance(intent.getExtras());
        startFragment(fragment);
    }

    private void startWebViewFragment(int index,String user,String password, String proxyUser, String proxyPassword, String path){
        AbstFragment fragment = WebViewFragment.newInstance(index, user, password, proxyUser,proxyPassword,path);
        startFragment(fragment);
    }

    private void startSelectProcessFragment(String publicAddress){
        AbstFragment fragment = SelectProcessFragment.newInstance(context,publicAddress);
        startFragment(fragment);
    }

    protected void startRepositoryResourceDetailFragment(String jsonStr) {
        AbstFragment fragment = RepositoryResourceDetailFragment.newInstance(jsonStr);
        startFragment(fragment);
    }

    protected void startDestinationSelectFragment(String label, String path, int mode) {
        AbstFragment fragment = RepositoryDestinationSelectFragment.newInstance(label, path, mode);
        startFragment(fragment);
    }

    protected void startIntentDestinationSelectFragment(Intent intent) {
        // Builds the same picker as uploadDestinationSelectFragment; SELECT_DESTINATION chooses
        // between the two by mode.
        AbstFragment fragment = RepositoryDestinationSelectFragment.uploadNewInstance(intent.getExtras());
        startFragment(fragment);
    }
    protected void uploadDestinationSelectFragment(Intent intent) {
        AbstFragment fragment = RepositoryDestinationSelectFragment.uploadNewInstance(intent.getExtras());
        startFragment(fragment);
    }
    
    protected void uploadDeepDestinationSelectFragment(Intent intent) {
        // Deep selector, pushed by UPLOAD_SELECT_DESTINATION and before the delayed deep-upload
        // rebuild.
        AbstFragment fragment = DeepRepositoryDestinationSelectFragment.uploadNewInstance(intent.getExtras());
        startFragment(fragment);
    }

    protected void startWebpubPreferenceFragment(String jsonStr) {
        AbstFragment fragment = WebpubPreferenceFragment.newInstance(jsonStr);
        startFragment(fragment);
    }

    protected void startDeliveryPreferenceFragment(String jsonStr) {
        AbstFragment fragment = DeliveryPreferenceFragment.newInstance(jsonStr);
        startFragment(fragment);
    }

    /**
     * 現在開かれているフォルダにドロップ可能な状態かを取得します。
     * @return true書き込み可、false読み取り専用/選択不可
     */
    @Override
    public boolean isDroppable(){
        // A drop is allowed only when a folder list is on top and it reports itself writable. The
        // server list, the pickers and any other screen give false.
        Fragment fragment = findFragmentById(R.id.fragment_container);
        if (fragment instanceof RepositoryResourceListFragment){
            return ((RepositoryResourceListFragment)fragment).isWritable();
        }

        return false;
    }
    
    public boolean isSpecialDirectory() {
        return isSpecialDirectory;
    }
}
