/*
 * Builds the app-wide settings screen. On every resume it rereads the stored preferences into the
 * views, wires each settings row to a FragmentEvent or a dialog, and then starts auto-login tasks
 * for repositories whose stored auto-login time has passed. Rows that open sub-screens only send
 * an event; the host manage fragment reacts to it by showing the matching picker or passcode
 * screen. The authentication limit is edited in place with a seek bar offset by MIN_AUTH_LIMIT,
 * and the label beside it is what onPause parses and writes back. When the static allDeleteFlag is
 * set, the next pause skips that save and clears the flag.
 */
package jp.co.velvenia.proself.client.android.fragment.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.AppConfigActivity;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfo;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.task.AutoLoginTask;
import jp.co.velvenia.proself.client.android.task.event.AutoLoginTaskHandler;
import jp.co.velvenia.proself.client.android.util.ApplicationUtils;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

public class AppPreferenceFragment extends AbstTaskFragment {
    /**
     * Lowest authentication limit the screen offers; seek bar progress 0 stands for this value, so
     * the shown limit is always progress plus 2.
     */
    private static final int MIN_AUTH_LIMIT = 2;
    /**
     * Consumed by onPause: while true, the next pause skips savePreferences and sets it back to
     * false, so it suppresses exactly one save.
     */
    public static boolean allDeleteFlag = false;
    /**
     * Holds the most recently built device-ID dialog; each tap on the row builds and shows a new
     * one and replaces this reference.
     */
    AlertDialog deviceIdDialog;

    /**
     * The argument bundle is empty; nothing in this class reads arguments.
     */
    public static AppPreferenceFragment newInstance() {
        AppPreferenceFragment fragment = new AppPreferenceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * initView runs on each resume so that values changed in sub-screens (info deletion, file tap,
     * layouts, passcode) appear on return. Auto-login is started only after the views are set up.
     */
    public void onResume(){
        super.onResume();
        initView();
        View v = findViewById(R.id.menu);
        v.setBackgroundColor(Color.BLACK);
        execAutoLogin();
    }

    /**
     * Walks every stored repository index and starts one AutoLoginTask for each whose auto-login
     * time lies before now. With no in-memory server info, the credentials come from
     * RepositoryPreferences and six arguments are passed with "false" in slot 5. With in-memory
     * info, seven arguments are passed with "true" in slot 5 and the SSO token in slot 6. Example:
     * count 3, only index 1 in memory, all times past, starts three tasks, two of them with six
     * arguments.
     */
    public void execAutoLogin(){
        int count = AppPreferences.getRepositoryCount(context);
        for(int i=0; i < count; i++){
            AutoLoginServerInfo autoLoginServerInfo = ProselfApp.autoLoginServerInfos.getServerInfoOfIndex(i);

            if(autoLoginServerInfo == null){ //nullを取得した場合は自動ログインしたことが無い
                //保存済みのAutoLoginTimeを確認
                long autoLoginTime = RepositoryPreferences.getAutoLoginTime(context, i);
                // Any stored time earlier than the current clock counts as due; a time in the
                // future skips this repository on this resume.
                if(autoLoginTime < System.currentTimeMillis()) {
                    String[] args = new String[6];
                    args[0] = String.valueOf(i);
                    args[1] = RepositoryPreferences.getUser(context, i);
                    args[2] = RepositoryPreferences.getPassword(context, i);
                    args[3] = RepositoryPreferences.getProxyUser(context, i);
                    args[4] = RepositoryPreferences.getProxyPassword(context, i);
                    args[5] = "false";
                    //Handlerインスタンス作成
                    AutoLoginTaskHandler autoLoginTaskHandler = new AutoLoginTaskHandler(this);
                    startAutoLoginTask(new AutoLoginTask(),autoLoginTaskHandler, args);
                }
            }else {
                // The first argument comes from the info object's own index field, not from the
                // loop counter i.
                if (autoLoginServerInfo.autoLoginTime < System.currentTimeMillis()) {
                    String[] args = new String[7];
                    args[0] = String.valueOf(autoLoginServerInfo.index);
                    args[1] = autoLoginServerInfo.user;
                    args[2] = autoLoginServerInfo.password;
                    args[3] = autoLoginServerInfo.proxyUser;
                    args[4] = autoLoginServerInfo.proxyPassword;
                    args[5] = "true";
                    //SSOトークン
                    args[6] = autoLoginServerInfo.ssotoken;

                    //Handlerインスタンス作成
                    AutoLoginTaskHandler autoLoginTaskHandler = new AutoLoginTaskHandler(this);
                    startAutoLoginTask(new AutoLoginTask(), autoLoginTaskHandler, args);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(allDeleteFlag == false){
            savePreferences();
        }else{
            allDeleteFlag = false;
        }
    }
    /**
     * Listeners are attached with setters, so calling this again on each resume replaces them
     * instead of stacking duplicates.
     */
    public void initView() {
        setFragmentMenuTitle(R.string.config);
        View passcodeLockEnabled = findViewById(R.id.passcode_lock_enabled);
        final TextView authLimitValue = (TextView) findViewById(R.id.auth_limit);
        final SeekBar authLimit = (SeekBar) findViewById(R.id.auth_limit_bar);
        final TextView deviceId = (TextView) findViewById(R.id.device_id);
        deviceId.setText(AppPreferences.getDeviceId(context));
        LinearLayout deviceIdRow = (LinearLayout) findViewById(R.id.device_id_row);
        // The row opens a dialog whose single button copies the device ID to the clipboard as
        // plain text and confirms with a long toast.
        deviceIdRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(R.string.copy_to_clip_board, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The ID is read again from preferences when the button is pressed, not
                        // taken from the label.
                        ClipData.Item item = new ClipData.Item(AppPreferences.getDeviceId(context));
                        String[] mimeTypeArray = { "text/plain" };
                        ClipData clip = new ClipData(new ClipDescription("text_data", mimeTypeArray), item);

                        ClipboardManager cm = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(clip);
                        Toast.makeText(context,R.string.copy_was_successfull, Toast.LENGTH_LONG).show();
                    }
                });
                deviceIdDialog = builder.create();
                deviceIdDialog.show();
            }
        });
        // Stored values below the minimum are raised to it so the progress never goes negative.
        // Example: stored 0 shows "2" at progress 0; stored 5 shows "5" at progress 3.
        int limit = AppPreferences.getAuthLimit(context);
        if(limit < MIN_AUTH_LIMIT)limit = MIN_AUTH_LIMIT;
        authLimitValue.setText(Integer.toString(limit));
        authLimit.setProgress(limit - MIN_AUTH_LIMIT);
        authLimit.setEnabled(true);
        authLimit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label follows the bar; e.g. progress 8 shows "10". The value is stored
                // later from this label text.
                authLimitValue.setText(Integer.toString(progress + MIN_AUTH_LIMIT));
            }
        });

        View infoDeletion = findViewById(R.id.info_deletion_row);
        infoDeletion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFragmentEvent(FragmentEvent.PRESS_INFO_DELETION);
            }
        });
        TextView infoDeletionView = (TextView) findViewById(R.id.info_deletion);
        // Any exception while reading the setting is swallowed; then, as with a value matching
        // neither constant, the label keeps its layout text.
        try{
            int infoDeletionFlag = AppPreferences.getInfoDeletion(context);
            if(infoDeletionFlag == INFO_DELETION_DISACTIVE){
                infoDeletionView.setText(R.string.unavailable);
            }
            else if(infoDeletionFlag == INFO_DELETION_ACTIVE){
                infoDeletionView.setText(R.string.available);
            }

        }catch(Exception e){}

        findViewById(R.id.on_file_tap_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFragmentEvent(FragmentEvent.PRESS_ON_FILE_TAP_SERVER);
            }
        });
        findViewById(R.id.on_file_tap_row2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFragmentEvent(FragmentEvent.PRESS_ON_FILE_TAP_LOCAL);
            }
        });
        TextView onServerFileTap = (TextView) findViewById(R.id.on_file_tap);
        int onServerFileTapFlag = AppPreferences.getOnServerFileTap(context);
        // Values other than the two file-tap constants leave the label unchanged.
        if(onServerFileTapFlag == ON_FILE_TAP_BROWSE){
            onServerFileTap.setText(R.string.browse);
        }
        else if(onServerFileTapFlag == ON_FILE_TAP_DOWNLOAD){
            onServerFileTap.setText(R.string.download);
        }
        TextView onLocalFileTap = (TextView) findViewById(R.id.on_file_tap2);
        int onLocalFileTapFlag = AppPreferences.getOnLocalFileTap(context);
        // The local setting is compared with raw 0 (browse) and 1 (open in app) rather than named
        // constants.
        if(onLocalFileTapFlag == 0){
            onLocalFileTap.setText(R.string.browse);
        }
        else if(onLocalFileTapFlag == 1){
            onLocalFileTap.setText(R.string.open_on_app);
        }

        findViewById(R.id.portrait_layout_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFragmentEvent(FragmentEvent.PRESS_PORTRAIT_LAYOUT);
            }
        });
        TextView portraitLayout = (TextView) findViewById(R.id.portrait_layout);
        int portraitLayoutFlag = AppPreferences.getPortraitLayout(context);
        // 1 means horizontal and 2 vertical; the landscape row below uses the same mapping, and
        // other values leave the label unchanged.
        if(portraitLayoutFlag == 1){
            portraitLayout.setText(R.string.scroll_layout_horizontal);
        }
        else if(portraitLayoutFlag == 2){
            portraitLayout.setText(R.string.scroll_layout_vertical);
        }
        findViewById(R.id.landscape_layout_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFragmentEvent(FragmentEvent.PRESS_LANDSCAPE_LAYOUT);
            }
        });
        TextView landscapeLayout = (TextView) findViewById(R.id.landscape_layout);
        int landscapeLayoutFlag = AppPreferences.getLandscapeLayout(context);
        if(landscapeLayoutFlag == 1){
            landscapeLayout.setText(R.string.scroll_layout_horizontal);
        }
        else if(landscapeLayoutFlag == 2){
            landscapeLayout.setText(R.string.scroll_layout_vertical);
        }

        TextView version = (TextView) findViewById(R.id.version);
        View authLimitRow = findViewById(R.id.auth_limit_row);

        Drawable topUpDrawable;
        // Without a stored passcode the passcode-dependent rows (auth limit, info deletion) are
        // hidden, the seek bar is disabled and the passcode row takes the standalone frame. With a
        // passcode those rows are shown and the row takes the top-of-group frame; the bar stays
        // enabled from the earlier setEnabled(true).
        if(AppPreferences.getPasscode(context) == null){
            passcodeLockEnabled.setVisibility(View.INVISIBLE);
            infoDeletion.setClickable(false);
            authLimit.setEnabled(false);
            authLimitRow.setVisibility(View.GONE);
            infoDeletion.setVisibility(View.GONE);
            topUpDrawable = getResources().getDrawable(R.drawable.preference_content_frame);
        }
        else{
            passcodeLockEnabled.setVisibility(View.VISIBLE);
            infoDeletion.setClickable(true);
            authLimitRow.setVisibility(View.VISIBLE);
            infoDeletion.setVisibility(View.VISIBLE);
            topUpDrawable = getResources().getDrawable(R.drawable.preference_top_content_frame);
        }
        View passcodeLockRow = findViewById(R.id.passcode_lock_row);
        // View.setBackground exists only from API 16; older versions fall back to
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= 16)passcodeLockRow.setBackground(topUpDrawable);
        else passcodeLockRow.setBackgroundDrawable(topUpDrawable);
        // A background drawable can carry its own padding, so padding and minimum height are set
        // after the background to keep these values.
        passcodeLockRow.setPadding(12,4,12,4);
        passcodeLockRow.setMinimumHeight(32);
        passcodeLockRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFragmentEvent(FragmentEvent.PRESS_PASSCODE);
            }
        });
        version.setText(ProselfApp.getVersionName());
        // Debug builds replace the text with the version name followed by "(debug)".
        if(ApplicationUtils.isDebug())version.setText(ProselfApp.getVersionName() + "(debug)");
        findViewById(R.id.help_layout_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                // The help tour starts only when the host is AppConfigActivity; in any other host
                // the tap does nothing.
                if (activity instanceof AppConfigActivity) {
                    ((AppConfigActivity) activity).startTourActivity();
                }
            }
        });
        findViewById(R.id.privacy_policy_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.carrier.example/app-policy/android/app-policy.html"));
                // NEW_TASK lets the view intent start from the fragment's stored context, which
                // may not be an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }
    @Override
    public int getLayoutId() {
        return R.layout.view_fragment_app_preference;
    }

    @Override
    public void initFragmentMenu(){
        super.initFragmentMenu();
        // The back item is added only inside AppConfigActivity, matching the only host that
        // onFragmentMenuItemSelected can finish.
        if (getActivity() instanceof AppConfigActivity) {
            setMenuItem(R.id.action_go_parent, true, R.string.back);
        }
    }

    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu fragmentMenu, View view) {
        requestFocus();
        Activity activity = getActivity();
        switch(view.getId()){
            case R.id.action_go_parent:
                if(activity instanceof AppConfigActivity){
                    AbstTaskFragment.finishFragmentFlag = true;
                    activity.finish();
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Parses the label written by initView and the seek bar listener. If parsing fails, a warning
     * is logged and 0 is stored instead; normally the label holds at least MIN_AUTH_LIMIT.
     */
    public void savePreferences() {
        String authLimit = ((TextView) findViewById(R.id.auth_limit)).getText().toString();
        int authLimitInt = 0;
        try {
            authLimitInt = Integer.parseInt(authLimit);
        }catch(Exception e){
            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        AppPreferences.setAuthLimit(context,authLimitInt);
        return;
    }
}
