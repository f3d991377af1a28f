/*
 * Shows the details of one server resource, either a file or a folder. On resume it copies the
 * credentials held by the application object into the fragment when single sign-on is off, blanks
 * the name and path rows, and posts a fetch. The fetch disables the reload item and starts a
 * GetResourceDetailTask with the index, credentials, path and SSO token. It also starts an
 * auto-login task for each repository whose stored auto-login time has passed. setResourceDetail
 * fills every row from the result and then shows the content; tapping the public address row sends
 * a PRESS_PUBLIC_ADDRESS event carrying that address.
 */
package jp.co.velvenia.proself.client.android.fragment.server;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.data.RepositoryResourceDetail;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfo;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.task.AutoLoginTask;
import jp.co.velvenia.proself.client.android.task.GetResourceDetailTask;
import jp.co.velvenia.proself.client.android.task.event.AutoLoginTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.GetResourceDetailTaskHandler;
import jp.co.velvenia.proself.client.android.util.StringUtils;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;
import jp.co.velvenia.proself.client.android.widget.layout.ScrollLayout;
import jp.co.velvenia.proself.client.android.widget.view.PreferenceDetailTextView;

public class RepositoryResourceDetailFragment extends AbstTaskFragment implements View.OnClickListener{

    /**
     * Assigned in setResourceDetail. onClick reads it with no null check, which works because the
     * click listener is only registered inside setResourceDetail, after this assignment.
     */
    RepositoryResourceDetail resourceDetail;

    /**
     * Wraps the path in a new Bundle under the "path" key and sets that Bundle as the fragment's
     * arguments.
     */
    public static RepositoryResourceDetailFragment newInstance(String path) {
        RepositoryResourceDetailFragment f = new RepositoryResourceDetailFragment();
        Bundle b = new Bundle();
        b.putString("path", path);

        f.setArguments(b);

        return f;
    }
    /**
     * Uses the caller's Bundle as the arguments unchanged, so it must already hold whatever keys
     * the fragment reads.
     */
    public static RepositoryResourceDetailFragment newInstance(Bundle bundle) {
        RepositoryResourceDetailFragment f = new RepositoryResourceDetailFragment();

        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();

        // With no activity the application and views cannot be reached, so the fragment closes
        // itself through finishFragment(false).
        if(activity != null){
            context = getActivity().getApplicationContext();
            // SSO無効の場合はアプリが保持する認証情報を使用
            if(!RepositoryPreferences.getPrefs(context, getIndex()).getBoolean("single_sign_on", false)){
                ProselfApp app = (ProselfApp)activity.getApplication();
                // The SSO check above reads preferences with the index the fragment held before
                // this call, which then replaces it with the app's index for this container.
                setIndex(app.getRepositoryIndex(getParentContainerId()));
                setUser(app.getRepositoryUser(getParentContainerId()));
                setPassword(app.getRepositoryPassword(getParentContainerId()));
                setProxyUser(app.getRepositoryProxyUser(getParentContainerId()));
                setProxyPassword(app.getRepositoryProxyPassword(getParentContainerId()));
            }

            // resetView runs before updateView so the previous resource's content stays hidden and
            // its name and path rows are blank until the new result arrives.
            resetView();
            updateView();

            View preferenceFragment = findViewById(R.id.menu);
            preferenceFragment.setBackgroundColor(Color.BLACK);

            execAutoLogin();
        }else{
            finishFragment(false);
        }
    }

    /**
     * Walks repository indexes 0 to count minus 1 and starts a login only where the auto-login
     * time is earlier than now. For example, with two repositories, index 0 has no cached info and
     * an expired stored time, so it gets a task from stored preferences. Index 1 has cached info
     * whose time is still in the future, so it gets nothing.
     */
    public void execAutoLogin() {
        int repoNum = AppPreferences.getRepositoryCount(context);

        for(int i = 0; i < repoNum; i++){
            AutoLoginServerInfo serverInfo = ProselfApp.autoLoginServerInfos.getServerInfoOfIndex(i);

            // 自動ログイン情報が存在しない場合
            if(serverInfo == null){
                // 期限切れで自動ログインしていない場合は実行
                if(RepositoryPreferences.getAutoLoginTime(context, i)
                        < System.currentTimeMillis()){

                    String user = RepositoryPreferences.getUser(context, i);
                    String password = RepositoryPreferences.getPassword(context, i);
                    String proxyUser = RepositoryPreferences.getProxyUser(context, i);
                    String proxyPassword = RepositoryPreferences.getProxyPassword(context, i);

                    // Six parameters, with "false" last, mark a login built from stored
                    // preferences; no SSO token is passed.
                    String[] params = new String[]
                            {String.valueOf(i), user, password, proxyUser, proxyPassword, "false" };
                    AutoLoginTaskHandler handler = new AutoLoginTaskHandler(this);
                    startAutoLoginTask(new AutoLoginTask(), handler, params);
                }
            }else{
                // 期限切れで自動ログインしていない場合は実行
                if(serverInfo.autoLoginTime < System.currentTimeMillis()){
                    // The index comes from the cached info rather than from the loop counter i.
                    int index = serverInfo.index;
                    String user = serverInfo.user;
                    String password = serverInfo.password;
                    String proxyUser = serverInfo.proxyUser;
                    String proxyPassword = serverInfo.proxyPassword;
                    String ssoToken = serverInfo.ssotoken;
                    // Seven parameters: the same order as the stored-preference case, with "true"
                    // and the cached SSO token appended.
                    String[] params = new String[]
                            {String.valueOf(index), user, password, proxyUser, proxyPassword, "true", ssoToken };
                    AutoLoginTaskHandler handler = new AutoLoginTaskHandler(this);
                    startAutoLoginTask(new AutoLoginTask(), handler, params);
                }
            }
        }

    }
    /**
     * Stores the credentials just entered in the application object for this container, so the
     * next onResume copies them back, and then fetches again with them.
     */
    @Override
    public void onAuthInfoInput() {
        // save auth_info
        ProselfApp app = (ProselfApp)getActivity().getApplication();
        app.setRepositoryUser(getParentContainerId(), getUser());
        app.setRepositoryPassword(getParentContainerId(), getPassword());

        updateView();
    }

    /**
     * Same as onAuthInfoInput but for the proxy credentials, followed by a refetch.
     */
    @Override
    public void onProxyAuthInfoInput() {
        // save auth_info
        ProselfApp app = (ProselfApp)getActivity().getApplication();
        app.setRepositoryProxyUser(getParentContainerId(), getProxyUser());
        app.setRepositoryProxyPassword(getParentContainerId(), getProxyPassword());

        updateView();
    }

    /**
     * Positions 0 to 6 hold index, user, password, proxy user, proxy password, path and SSO token.
     * GetResourceDetailTask reads them by position, so the order must stay as it is.
     */
    public void getResourceDetail(){
        String[] params = new String[7];
        params[0] = Integer.toString(getIndex());
        params[1] = getUser();
        params[2] = getPassword();
        params[3] = getProxyUser();
        params[4] = getProxyPassword();
        params[5] = getPath();
        params[6] = getSsotoken();
        GetResourceDetailTaskHandler handler = new GetResourceDetailTaskHandler(this);
        startTask(new GetResourceDetailTask(), handler, params);
    }

    /**
     * Posts the work to the fragment's handler rather than running it inline. The reload item gets
     * its disabled state and disabled icon before the task starts, so the user cannot press it
     * again while the fetch runs.
     */
    private void updateView(){
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                setMenuItemEnabled(R.id.action_reload, false);
                setMenuItemIcon(R.id.action_reload, R.drawable.ic_action_refresh_disable);

                getResourceDetail();
            }
        });
    }
    /**
     * Hides the content container and clears only the name and path rows; the other rows keep
     * their text until setResourceDetail overwrites or hides them.
     */
    private void resetView(){
        View contentView = findViewById(R.id.contents);
        contentView.setVisibility(View.INVISIBLE);
        setPreferenceDetail(R.id.name_row, 2, R.string.name, "");
        setPreferenceDetail(R.id.path_row, 4, R.string.path, "");
    }
    /**
     * false maps to GONE, so the row takes no space, and true maps to VISIBLE. An unknown id is
     * ignored.
     */
    protected void setPreferenceDetailVisibility(int viewId, boolean visivility){
        View view = findViewById(viewId);
        if (view != null) {
            PreferenceDetailTextView pref = (PreferenceDetailTextView)view;
            int v = visivility ? View.VISIBLE : View.GONE;
            pref.setVisibility(v);
        }
    }
    /**
     * Shorthand that passes 3 as the content background position.
     */
    protected PreferenceDetailTextView setPreferenceDetail(int viewId, int titleId, String value){
        return setPreferenceDetail(viewId, 3, titleId, value);
    }

    /**
     * Resolves the title string resource, then delegates to the String overload.
     */
    protected PreferenceDetailTextView setPreferenceDetail(int viewId, int contentPathPosition, int titleId, String value){
        return setPreferenceDetail(viewId, contentPathPosition, getString(titleId), value);
    }
    protected PreferenceDetailTextView setPreferenceDetail(int viewId, String title, String value){
        return setPreferenceDetail(viewId, 3, title, value);
    }
    /**
     * Sets title, value and background position on the row and returns it. It returns null when no
     * view has that id, so callers that use the result directly depend on the row being in the
     * layout.
     */
    protected PreferenceDetailTextView setPreferenceDetail(int viewId, int contentPathPosition, String title, String value){
        PreferenceDetailTextView pref = null;
        View view = findViewById(viewId);
        if (view != null) {
            pref = (PreferenceDetailTextView)view;
            pref.setTitle(title);
            pref.setValue(value);
            pref.setContentBg(contentPathPosition);
        }
        return pref;
    }
    /**
     * Fills every row from the fetched detail, choosing which rows apply to folders or files, and
     * only then makes the content visible.
     */
    public void setResourceDetail(RepositoryResourceDetail resourceDetail) {
        this.resourceDetail = resourceDetail;

        PreferenceDetailTextView pref = setPreferenceDetail(R.id.name_row, 2, R.string.name, resourceDetail.getName());

        String path = resourceDetail.getPath();
        // Shows the parent path: the text before the last slash. For example, "/docs/a.txt" shows
        // "/docs", and "/a.txt" shows an empty string.
        pref = setPreferenceDetail(R.id.path_row, 4, R.string.path, path.substring(0, path.lastIndexOf("/")));

        pref = setPreferenceDetail(R.id.creator_row, 2, R.string.creator, resourceDetail.getCreateUser());
        pref = setPreferenceDetail(R.id.modification_user_row, 3, R.string.last_update, resourceDetail.getModUser());
        // The value joins the short size text from sizeFormat with the exact byte count,
        // number-formatted and placed into the file_size_format string along with the bytes label.
        pref = setPreferenceDetail(R.id.file_size_row, 3, R.string.file_size,  StringUtils.sizeFormat(resourceDetail.getSize()) + getString(R.string.file_size_format, StringUtils.numberFormat(resourceDetail.getSize()), getString(R.string.bytes)));
        pref = setPreferenceDetail(R.id.creation_time_row, 3, R.string.create_date,  StringUtils.dateFormat(resourceDetail.getCreateTime()));
        pref = setPreferenceDetail(R.id.modification_time_row, 3, R.string.modified_date,  StringUtils.dateFormat(resourceDetail.getModTime()));

        String expireTitle;
        // Folders hide the size, upload time, attribute and MD5 rows, and the expiry title is
        // built with the folder label instead of the file label.
        if(resourceDetail.isDirectory()) {
            setPreferenceDetailVisibility(R.id.file_size_row, false);
            setPreferenceDetailVisibility(R.id.update_time_row, false);
            setPreferenceDetailVisibility(R.id.attribute_row, false);
            setPreferenceDetailVisibility(R.id.md5_row, false);
            expireTitle = getString(R.string.expiry_date, getString(R.string.folder));
        } else {
            pref = setPreferenceDetail(R.id.update_time_row, 3, R.string.upload_date,  StringUtils.dateFormat(resourceDetail.getUploadTime()));
            String attribute = getString(R.string.none);
            // A lock wins over read-only. A read-only resource with a null owner uses the no-name
            // text, and a resource that is neither shows the "none" text.
            if(resourceDetail.isLocked()){
                attribute = getString(R.string.locked_by, resourceDetail.getLockOwner());
            }else if(resourceDetail.isReadonly()){
                String readonlyOwner = resourceDetail.getReadonlyOwner();
                if(readonlyOwner != null){
                    attribute = getString(R.string.read_only_by, readonlyOwner);
                }else{
                    attribute = getString(R.string.read_only_by_noname);
                }
            }
            pref = setPreferenceDetail(R.id.attribute_row, 3, R.string.attribute, attribute);
            pref = setPreferenceDetail(R.id.md5_row, 3, R.string.md5, resourceDetail.getMd5());
            expireTitle = getString(R.string.expiry_date, getString(R.string.file));
        }
        // The expiry row appears only for a positive expire value; zero or a negative value hides
        // it.
        if(resourceDetail.getExpire() > 0) {
            pref = setPreferenceDetail(R.id.expire_date_row, 3, expireTitle, StringUtils.expireDateFormat(resourceDetail.getExpire()));
        } else {
            setPreferenceDetailVisibility(R.id.expire_date_row, false);
        }
        pref = setPreferenceDetail(R.id.comment_row, 3, R.string.comment, resourceDetail.getComment());
        // Approval waiting wins over web publication, which wins over delivery. Any of these shows
        // the public address row as tappable with an arrow; otherwise the status reads "closed"
        // and the address row is hidden.
        if(resourceDetail.isWebpub() || resourceDetail.isDelivery()) {
            if(resourceDetail.isPublicapprovalWait()){
                pref = setPreferenceDetail(R.id.webpub_row, 3, R.string.web_publication, getString(R.string.approval_waiting));
            }else if(resourceDetail.isWebpub()){
                pref = setPreferenceDetail(R.id.webpub_row, 3, R.string.web_publication, getString(R.string.opened));
            }else if(resourceDetail.isDelivery()){
                pref = setPreferenceDetail(R.id.webpub_row, 3, R.string.web_publication, getString(R.string.opened_delivery));
            }
            pref = setPreferenceDetail(R.id.public_address_row, 4, R.string.public_address, resourceDetail.getPublicAddress());
            pref.setArrowVisible(true);
            pref.setOnClickListener(this);
        } else {
            pref = setPreferenceDetail(R.id.webpub_row, 4, R.string.web_publication, getString(R.string.closed));
            setPreferenceDetailVisibility(R.id.public_address_row, false);
        }

        // show
        View contentView = findViewById(R.id.contents);
        // Shown only after all rows are filled, which undoes the hiding done by resetView.
        contentView.setVisibility(View.VISIBLE);

        setActionBarTitle();
    }

    public void setActionBarTitle(){
        setFragmentMenuTitle(R.string.detail);
    }

    @Override
    public void initFragmentMenu(){
        super.initFragmentMenu();

        setMenuItemIcon(R.id.action_reload, R.drawable.ic_action_refresh);
        setMenuItemEnabled(R.id.action_reload, true);
        setMenuItemVisible(R.id.action_reload, true);

        setMenuItemVisible(R.id.action_go_parent, true);
        setMenuItemText(R.id.action_go_parent, R.string.back);
    }
    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu menu, View actionView){
        boolean consumed = false;
        requestFocus();
        int id = actionView.getId();
        if (id == R.id.action_reload) {
            updateView();
            consumed = true;
        }else if (id == R.id.action_go_parent) {
            finishFragment(true);
            consumed = true;
        }else if (id == R.id.action_up_separator) {
            if(getActivity() instanceof ScrollActivity){
                ScrollActivity activity = (ScrollActivity) getActivity();
                if(activity.getLastPage() == ScrollLayout.PAGE_SERVER_LOCAL){
                    activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_LOCAL);
                }else if(activity.getLastPage() == ScrollLayout.PAGE_SERVER){
                    activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER_LOCAL);
                }
            }
            consumed = true;
        }else if (id == R.id.action_down_separator) {
            if(getActivity() instanceof ScrollActivity){
                ScrollActivity activity = (ScrollActivity) getActivity();
                if(activity.getLastPage() == ScrollLayout.PAGE_SERVER_LOCAL){
                    activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER);
                }else if(activity.getLastPage() == ScrollLayout.PAGE_LOCAL){
                    activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER_LOCAL);
                }
            }
            consumed = true;
        }
        if(!consumed){
            return super.onFragmentMenuItemSelected(menu, actionView);
        }else{
            return consumed;
        }
    }
    @Override
    public void onClick(View v) {

        Intent data = new Intent();
        data.putExtra("public_address", resourceDetail.getPublicAddress());

        FragmentEvent event = new FragmentEvent(this, FragmentEvent.PRESS_PUBLIC_ADDRESS, data);
        event.setExtra(context);
        getFragmentEventListener().onFragmentEvent(event);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fragment_repository_resource_detail;
    }

}
