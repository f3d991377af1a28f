/*
 * Hosts two panes in one screen: a RepositoryManageFragment in first_content and a
 * LocalManageFragment in second_content, paged by a ScrollLayout, with a DraggableLayout overlay
 * for dragging items from one pane to the other. The back key, activity results and FragmentEvents
 * are routed to the pane they concern, and focusedResId, updated by onPageSelected, decides which
 * pane gets them. A file shared in through ACTION_SEND is held in uri and only uploaded after the
 * passcode step, through onInputPasscode and then startUpload. A drag runs from a long-tap event
 * through addDragView and onDragMove to onDragEnd, which sends the dropped event. Static flags
 * carry state across instances and other classes.
 */
package jp.co.velvenia.proself.client.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.PermissionChecker;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.base.AbstActivity;
import jp.co.velvenia.proself.client.android.fragment.PasscodeInputFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstManageFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.PasswordResetDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.SimpleDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEventListener;
import jp.co.velvenia.proself.client.android.fragment.local.LocalManageFragment;
import jp.co.velvenia.proself.client.android.fragment.local.LocalResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.local.LocalTopResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.server.DeepRepositoryDestinationSelectFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryListFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryManageFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryPreferenceFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectResourceListFragment;
import jp.co.velvenia.proself.client.android.util.FileUtils;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.SDCardUtils;
import jp.co.velvenia.proself.client.android.util.consts.CustomizeConstants;
import jp.co.velvenia.proself.client.android.widget.LogoutThread;
import jp.co.velvenia.proself.client.android.widget.layout.DraggableLayout;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;
import jp.co.velvenia.proself.client.android.widget.layout.ScrollLayout;

/**
 * スクロール画面
 * 左リポジトリ、右ローカルのスクロール画面
 */
public class ScrollActivity extends AbstActivity implements
        DraggableLayout.OnDragListener, ScrollLayout.OnPageChangeListener {
    /**
     * Prefix of every generated device id; with the application code after it the id starts with
     * six fixed characters before the random part built in createDeviceId.
     */
    private static final String DEVICE_ID_HEADER = "KFS_";
    private static final String DEVICE_ID_APPLICATION_CODE = "50";
    /**
     * Read by the delayed upload in startUpload: while true, a pending shared uri is discarded
     * instead of uploaded, and the flag is reset to false there and in onInputPasscode when no uri
     * is pending.
     */
    public static boolean deleteAllInfoFlag = false;
    /**
     * Set to true in onCreate and onPause and read by startPasscodeInputFragment, so a fresh start
     * or a return from the background asks for the passcode; it is static and shared by every
     * instance.
     */
    public static boolean passcodeFlag = false;
    private FrameLayout mainLayout = null;
    private InputMethodManager inputMethodManager;
    /**
     * -1 means no item is selected; clearItemPos restores this value.
     */
    private int itemPos = -1;
    /**
     * Event type of the drag in progress, either FIRST_ITEM_LONG_TAPPED or
     * SECOND_ITEM_LONG_TAPPED, set by addDragView; 0 means no drag. onDragMove and onDragEnd use
     * it to tell which pane is the drop target.
     */
    private int currentEventType = 0;
    private ScrollLayout scrollLayout = null;
    private DraggableLayout draggableLayout = null;
    /**
     * Container id, first_content or second_content, of the pane that gets back presses and
     * forwarded activity results; set to first_content in initScrollLayout and changed by
     * onPageSelected.
     */
    private int focusedResId;
    /**
     * The page last passed to onPageSelected; when the new page shows neither pane alone, focus
     * follows whichever single pane this records.
     */
    private int lastPage = ScrollLayout.PAGE_SERVER_LOCAL;
    /**
     * Stream of a pending ACTION_SEND share; it stays set until the delayed task in startUpload
     * consumes it and sets it back to null.
     */
    private Uri uri = null;
    /**
     * Sent along with the upload event as the "new_task_flag" extra.
     */
    private boolean intentNewTaskFlag = false;
    /**
     * Static, so the storage permission check in onResume runs once per process; a ScrollActivity
     * recreated in the same process skips it.
     */
    private static boolean first = true;
    /**
     * Unregistered either by its own onReceive before finishing or in onDestroy.
     */
    BroadcastReceiver mReceiver;
    //ドラッグアンドドロップ
    private boolean isDraggable = true;

    /**
     * Gets the last page.
     *
     * @return the last page
     */
    public int getLastPage() {
        return lastPage;
    }

    /**
     * Gets the scroll layout.
     *
     * @return the scroll layout
     */
    public ScrollLayout getScrollLayout() {
        return scrollLayout;
    }

    /**
     * Sets the is draggable.
     *
     * @param bool the new is draggable
     */
    public void setIsDraggable(boolean bool) {
        isDraggable = bool;
    }

    /**
     * Gets the focused res id.
     *
     * @return the focused res id
     */
    public int getFocusedResId() {
        return focusedResId;
    }

    /**
     * Sets the focused res id.
     *
     * @param resId the new focused res id
     */
    public void setFocusedResId(int resId) {
        focusedResId = resId;
    }

    /**
     * Gets the item pos.
     *
     * @return the item pos
     */
    public int getItemPos() {
        return itemPos;
    }

    /**
     * Sets the item pos.
     *
     * @param pos the new item pos
     */
    public void setItemPos(int pos) {
        itemPos = pos;
    }

    /**
     * Clear item pos.
     */
    public void clearItemPos() {
        // Resets to the -1 "no item" sentinel.
        setItemPos(-1);
    }

    /**
     * Gets the current event type.
     *
     * @return the current event type
     */
    public int getCurrentEventType() {
        return currentEventType;
    }

    /**
     * Sets the current event type.
     *
     * @param type the new current event type
     */
    public void setCurrentEventType(int type) {
        currentEventType = type;
    }

    /**
     * Clear curent event type.
     */
    public void clearCurentEventType() {
        // 0 marks that no drag is in progress.
        setCurrentEventType(0);
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.activity.base.AbstActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops any drag state before the layouts are built.
        clearCurentEventType();
        // Must run before initDraggableLayout, which hands the draggable layout to scrollLayout as
        // its drag handler and so needs scrollLayout already assigned.
        initScrollLayout();
        initDraggableLayout();
        mainLayout = (FrameLayout) findViewById(R.id.mainLayout);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only a send that carries a stream is kept; any other launch leaves uri null, so nothing
        // is uploaded after the passcode step.
        if (Intent.ACTION_SEND.equals(getIntent().getAction()) &&
                getIntent().hasExtra(Intent.EXTRA_STREAM)) {
            uri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
            // Tests the single FLAG_ACTIVITY_NEW_TASK bit of the launch flags; the result is
            // passed on with the upload.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK) {
                intentNewTaskFlag = true;
            }
        }
        IntentFilter filter = new IntentFilter();
        // A broadcast with this action finishes this activity through the receiver below.
        filter.addAction("jp.co.velvenia.proself.client.android.action.ALL_FINISH");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver removes itself before finishing; LocalBroadcastManager.getInstance
                // works on the application context, so this is the same manager it was registered
                // with in onCreate, and the later unregister in onDestroy finds nothing left to
                // remove.
                LocalBroadcastManager.getInstance(ScrollActivity.this).unregisterReceiver(mReceiver);
                finish();
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);
        // Ensures the first passcode check after launch shows the passcode screen.
        passcodeFlag = true;
        // Before Lollipop the WebView cookie store needs a CookieSyncManager instance; later
        // versions sync cookies without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
    }

    /**
     * ファイルからの復帰
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // When a running instance receives a new share, the new stream replaces any pending uri
        // and will be uploaded after the next passcode step.
        super.onNewIntent(intent);
        if (Intent.ACTION_SEND.equals(intent.getAction()) &&
                intent.hasExtra(Intent.EXTRA_STREAM)) {
            uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK) {
                intentNewTaskFlag = true;
            }
        }
    }

    /**
     * Creates the device id.
     *
     * @return the string
     */
    private String createDeviceId() {
        // Builds the id from a random UUID: its 16 bytes Base64-encode to 24 characters ending in
        // "==", and the first 22 characters hold all 128 bits (22 × 6 = 132). Swapping '+' for '-'
        // and '/' for '_' gives the URL-safe alphabet, so the id is 6 prefix characters plus 22,
        // 28 in all.
        UUID uuid = UUID.randomUUID();
        String deviceId = DEVICE_ID_HEADER + DEVICE_ID_APPLICATION_CODE +
                Base64.encodeToString(asByteArray(uuid), Base64.NO_WRAP).substring(0, 22).
                        replace("+", "-").replace("/", "_");
        return deviceId;
    }

    /**
     * As byte array.
     *
     * @param uuid the uuid
     * @return the byte[]
     */
    public static byte[] asByteArray(UUID uuid) {
        // Writes the UUID big-endian: most significant bits into bytes 0 to 7, least significant
        // into 8 to 15, highest byte first.
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        byte[] buffer = new byte[16];
        for (int i = 0; i < 8; i++) {
            // For i = 0 the shift is 56, taking the top byte; for i = 7 it is 0, taking the lowest
            // byte.
            buffer[i] = (byte) (msb >>> 8 * (7 - i));
        }
        for (int i = 8; i < 16; i++) {
            // Here 7 - i is negative, but Java masks long shift counts to their low six bits: i =
            // 8 gives -8, and -8 & 63 = 56, the top byte; i = 15 gives -64, masked to 0, the
            // lowest byte. So lsb is laid out big-endian like msb.
            buffer[i] = (byte) (lsb >>> 8 * (7 - i));
        }
        return buffer;
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.activity.base.AbstActivity#onResume()
     */
    @Override
    protected void onResume() {
        // A tour-viewed value of 0 means the tour has never been seen, so it opens on every resume
        // until that value changes.
        if (AppPreferences.getTourViewed(getApplicationContext()) == 0) {
            startTourActivity();
        }
        // The device id is only generated when none is stored, so it stays the same across
        // launches.
        if (AppPreferences.getDeviceId(getApplicationContext()) == null) {
            AppPreferences.setDeviceId(getApplicationContext(), createDeviceId());
        }
        super.onResume();
        if (scrollLayout != null) {
            // Layout modes are read again on each resume, so changes made in the settings screen
            // take effect on return.
            scrollLayout.setPortraitMode(AppPreferences.getPortraitLayout(this));
            scrollLayout.setLandscapeMode(AppPreferences.getLandscapeLayout(this));
        }
        // If the server pane currently shows a repository resource list, that fragment is handed
        // to LogoutThread through its static field.
        AbstFragment fragment = (AbstFragment) findFragmentById(R.id.first_content);
        if (fragment instanceof AbstManageFragment) {
            fragment = (AbstFragment) fragment.findFragmentById(R.id.fragment_container);
            if (fragment instanceof RepositoryResourceListFragment) {
                LogoutThread.fragment = fragment;
            }
        }
        //パーミッションチェック処理
        if (first) {
            // Cleared before requesting, because the permission dialog pauses and resumes the
            // activity; if the flag were still set, that resume would request again.
            first = false;
            // When permission is already held, the directory setup runs here; otherwise it runs in
            // onRequestPermissionsResult once the user grants it.
            if (PermissionChecker.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONREQUEST_STORAGE_STARTUP);
            } else {
                SDCardUtils.createProselfDir(getApplicationContext());
                SDCardUtils.clearSDCardChacheDirFiles(getApplicationContext());
            }
        }
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.FragmentActivity#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONREQUEST_STORAGE_STARTUP:
                // The results array can be empty when the request is interrupted, so its length is
                // checked before reading the first result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //パーミッションがOKなら
                    SDCardUtils.createProselfDir(getApplicationContext());
                    SDCardUtils.clearSDCardChacheDirFiles(getApplicationContext());
                    // After the grant the local pane's list is refreshed if its selection mode is
                    // non-zero, so it reflects the newly usable storage.
                    Fragment fragment = findFragmentById(R.id.second_content);
                    if (fragment instanceof AbstManageFragment) {
                        fragment = ((AbstManageFragment) fragment).findFragmentById(R.id.fragment_container);
                        if (fragment instanceof LocalResourceListFragment) {
                            LocalResourceListFragment llfragment = (LocalResourceListFragment) fragment;
                            if (llfragment.getSelectIntMode() != 0) {
                                llfragment.updateList();
                            }
                        }
                    }
                }
                // Other request codes are ignored here and not passed to the base class.
                return;
        }
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.activity.base.AbstActivity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Marks that the app went to the background, so startPasscodeInputFragment asks for the
        // passcode on return.
        passcodeFlag = true;
    }

    /**
     *バックグラウンドからの復帰
     * @param uri the uri *
     */
    private void startUpload(Uri uri) {
        // The task runs 500 ms later on this thread's looper and reads the uri field at that time,
        // not the argument, so it uploads whatever stream is pending then.
        Handler handler = new Handler();
        //画面遷移後に実行したいなら0でなく適切な値を入れる
        handler.postDelayed(new Runnable() {
            public void run() {
                // With deleteAllInfoFlag set the pending share is dropped, and the flag is reset
                // so later shares upload normally.
                if (ScrollActivity.this.uri != null && !deleteAllInfoFlag) {
                    RepositoryManageFragment.copyMoveUploadFlag = true;
                    String path;
                    String intentPath;
                    if (ScrollActivity.this.uri.toString().startsWith("file://")) {
                        path = ScrollActivity.this.uri.getPath();
                        intentPath = PathUtils.getResourcePath(path);
                    } else if (ScrollActivity.this.uri.toString().startsWith("/")) {
                        path = ScrollActivity.this.uri.getPath();
                        intentPath = PathUtils.getResourcePath(path);
                    } else {
                        //Uri→パス変換
                        path = FileUtils.getPath(getApplicationContext(), ScrollActivity.this.uri);
                        intentPath = PathUtils.getResourcePath(path);
                    }
                    Intent intent = new Intent();
                    // If no resource path could be derived, no event is sent, but the uri is still
                    // cleared below.
                    if (intentPath != null) {
                        String name = PathUtils.getResourceName(path);
                        intent.putExtra("path", intentPath);
                        intent.putExtra("new_task_flag", intentNewTaskFlag);
                        intent.putExtra("resource_names", new String[]{name});
                        FragmentEvent event = new FragmentEvent(null, FragmentEvent.INTENT_LOCAL_RESOURCE_NAMES_SENT, intent);
                        // The event goes to whichever container holds the
                        // RepositoryManageFragment, first_content checked first; if neither does,
                        // the share is dropped.
                        if (findFragmentById(R.id.first_content) instanceof RepositoryManageFragment) {
                            ((FragmentEventListener) findFragmentById(R.id.first_content)).onFragmentEvent(event);
                        } else if (findFragmentById(R.id.second_content) instanceof RepositoryManageFragment) {
                            ((FragmentEventListener) findFragmentById(R.id.second_content)).onFragmentEvent(event);
                        }
                    }
                    // Cleared once the attempt is made, so the same share is never uploaded twice.
                    ScrollActivity.this.uri = null;
                } else {
                    deleteAllInfoFlag = false;
                    ScrollActivity.this.uri = null;
                }
            }
        }, 500);
    }

    /**
     * スクロールレイアウトの初期化
     */
    private void initScrollLayout() {
        //スクロール画面
        View view = findViewById(R.id.scroll_layout);
        // scroll_layout may be missing or of another type; scrollLayout then stays null and every
        // later use checks for that.
        if (view instanceof ScrollLayout) {
            scrollLayout = (ScrollLayout) view;
        }
        // Static flag set before the local manage fragment is created.
        LocalTopResourceListFragment.localDeepFlag = true;
        // The local pane goes into second_content and the repository pane into first_content; the
        // rest of this class relies on this placement.
        startFragment(LocalManageFragment.newInstance(R.id.second_content), R.id.second_content);
        startFragment(RepositoryManageFragment.newInstance(R.id.first_content), R.id.first_content);
        if (scrollLayout != null) {
            scrollLayout.setOnPageChangeListener(this);
        }
        // The server pane is focused at start; onPageSelected moves focus later.
        setFocusedResId(R.id.first_content);
    }

    /**
     * ドラッグアンドドロップレイアウトの初期化
     */
    private void initDraggableLayout() {
        View view = findViewById(R.id.draggable_layout);
        if (view instanceof DraggableLayout) {
            draggableLayout = (DraggableLayout) view;
        }
        if (draggableLayout != null) {
            // Initialised before wiring, so it is ready when scrollLayout forwards the first drag.
            draggableLayout.init();
            if (scrollLayout != null) {
                // scrollLayout passes drag handling on to the draggable layout.
                scrollLayout.setOnDragHandler(draggableLayout);
            }
            // Drag start, move and end come back to this activity's OnDragListener methods.
            draggableLayout.setOnDragListener(this);
        }
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.activity.base.AbstActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Both layouts are torn down and their references cleared, and the drag type is reset
        // before the receiver is removed and the base class finishes.
        if (scrollLayout != null) {
            scrollLayout.onDestroy();
        }
        scrollLayout = null;
        if (draggableLayout != null) {
            draggableLayout.onDestroy();
        }
        draggableLayout = null;
        clearCurentEventType();
        // Brodcastを解除する
        if(mReceiver != null){
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item opens AppConfigActivity; every other item is left to the base class.
        if (item.getItemId() == R.id.action_settings) {
            startAppConfigActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.activity.base.AbstActivity#onFragmentMenuItemSelected(jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu, android.view.View)
     */
    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu menu, View view) {
        view.getId();
        // All handling is left to the base class.
        return super.onFragmentMenuItemSelected(menu, view);
    }

    /**
     * アプリのメイン設定画面を起動する。
     */
    protected void startAppConfigActivity() {
        Intent intent = new Intent(getApplicationContext(), AppConfigActivity.class);
        //ロック解除要求なし
        intent.setAction("jp.co.velvenia.proself.client.android.action.NO_LOCK");
        // With the NO_LOCK action and REQUEST_WITH_NO_LOCK, a non-cancelled result makes
        // onActivityResult call setNoLock(true), so returning from settings does not ask for the
        // passcode.
        startActivityForResult(intent, REQUEST_WITH_NO_LOCK);
    }

    /**
     * チュートリアルを起動する
     */
    public void startTourActivity() {
        Intent intent = new Intent(getApplicationContext(), TourActivity.class);
        //ロック解除要求なし
        intent.setAction("jp.co.velvenia.proself.client.android.action.NO_LOCK");
        // Started the same way as the settings screen, so a non-cancelled return from the tour
        // does not ask for the passcode.
        startActivityForResult(intent, REQUEST_WITH_NO_LOCK);
    }

    /**
     * Fragmentで戻るキーを押したことを伝える
     *
     * @param resId トランザクションを行うレイアウトのID
     * @return 戻るボタンの通知を処理したらtrue 処理しなかったらfalse
     */
    protected boolean notifyOnBackPressed(int resId) {
        // Only the focused pane handles back. The method returns true whenever resId is that pane,
        // even if its fragment is not an AbstFragment, so onBackPressed then tries neither the
        // other pane nor the default back action.
        boolean flg = (getFocusedResId() == resId);
        if (flg) {
            final Fragment fragment = findFragmentById(resId);
            if (fragment instanceof AbstFragment) {
                AbstFragment absFragment = (AbstFragment) fragment;
                // A fragment that reports canDestroy asks for confirmation first; Yes runs
                // BackPress, the default back action for the activity. Otherwise the fragment
                // handles back itself.
                if (absFragment.canDestroy()) {
                    SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(R.string.confirm, R.string.back_confirm_message);
                    dialogFragment.setButtonYesNo();
                    dialogFragment.setModal();
                    dialogFragment.setDialogListener(new AbstDialogFragment.DialogListener<Void>() {
                        @Override
                        public void onPositiveClick(Void param) {
                            BackPress();
                            onClose();
                        }

                        @Override
                        public void onNegativeClick(Void param) {
                            onClose();
                        }

                        @Override
                        public void onCancel() {

                        }

                        public void onClose() {
                        }
                    });
                    showDialog(dialogFragment, "back_confirm_dialog");
                } else {
                    absFragment.onBackPressed();
                }
            }
        }
        return flg;
    }

    /**
     * Back press.
     */
    public void BackPress() {
        // Calls the base class's onBackPressed directly, skipping this class's override, so
        // confirming does not reopen the same dialog.
        super.onBackPressed();
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.activity.base.AbstActivity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // An open repository preference screen takes priority over the panes: back asks whether to
        // save, and both answers close the screen through onClose.
        if (findFragmentById(R.id.server_preference_fragment_container) != null) {
            AbstFragment abst = (AbstFragment) findFragmentById(R.id.server_preference_fragment_container);
            SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(R.string.confirm, R.string.do_you_want_to_save_server_config);
            dialogFragment.setButtonYesNo();
            dialogFragment.setModal();
            dialogFragment.setDialogListener(new AbstDialogFragment.DialogListener<Void>() {
                @Override
                public void onPositiveClick(Void param) {
                    // Yes path: clears the app's repository login map, saves the preferences,
                    // closes the screen, resets the repository list's edit mode and hides the
                    // keyboard.
                    ProselfApp pa = (ProselfApp) getApplication();
                    pa.clearRepositoryLoginMap();
                    AbstFragment fragment = (AbstFragment) findFragmentById(R.id.server_preference_fragment_container);
                    if (fragment instanceof RepositoryPreferenceFragment) {
                        RepositoryPreferenceFragment serverFragment = (RepositoryPreferenceFragment) fragment;
                        if (serverFragment.isServerCopyFlag()) {
                            serverFragment.savePreferences();
                        } else {
                            serverFragment.savePreferences();
                        }
                    }
                    onClose();
                    AbstFragment firstFragment = (AbstFragment) findFragmentById(R.id.first_content);
                    if (firstFragment instanceof RepositoryManageFragment) {
                        Fragment fragment2 = ((RepositoryManageFragment) firstFragment).findFragmentById(R.id.fragment_container);
                        if (fragment2 instanceof RepositoryListFragment) {
                            RepositoryListFragment serverListFragment = ((RepositoryListFragment) fragment2);
                            serverListFragment.setEditMode(true);
                            serverListFragment.toggleEditMode();
                        }
                    }
                    // Hides the keyboard using mainLayout's window token and moves focus to
                    // mainLayout, away from the closed preference fields.
                    inputMethodManager.hideSoftInputFromWindow(mainLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    mainLayout.requestFocus();
                }

                @Override
                public void onNegativeClick(Void param) {
                    // No path: closes without saving, then resets the list and keyboard the same
                    // way as Yes.
                    onClose();
                    AbstFragment firstFragment = (AbstFragment) findFragmentById(R.id.first_content);
                    if (firstFragment instanceof RepositoryManageFragment) {
                        Fragment fragment2 = ((RepositoryManageFragment) firstFragment).findFragmentById(R.id.fragment_container);
                        if (fragment2 instanceof RepositoryListFragment) {
                            RepositoryListFragment serverListFragment = ((RepositoryListFragment) fragment2);
                            serverListFragment.setEditMode(true);
                            serverListFragment.toggleEditMode();
                        }
                    }
                    inputMethodManager.hideSoftInputFromWindow(mainLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    mainLayout.requestFocus();
                }

                @Override
                public void onCancel() {
                }

                // Removes the preference fragment and tells both panes through
                // NOTIFY_PREFERENCE_DIALOG_CLOSED; Cancel does not call it, so the screen stays
                // open.
                public void onClose() {
                    AbstFragment fragment = (AbstFragment) findFragmentById(R.id.server_preference_fragment_container);
                    FragmentTransaction transaction = beginTrans();
                    transaction.remove(fragment);
                    transaction.commit();
                    FragmentEvent event = new FragmentEvent(null, FragmentEvent.NOTIFY_PREFERENCE_DIALOG_CLOSED);
                    ((AbstFragment) findFragmentById(R.id.first_content)).onFragmentEvent(event);
                    ((AbstFragment) findFragmentById(R.id.second_content)).onFragmentEvent(event);
                }
            });
            // The dialog is shown through the preference fragment itself, and the return keeps
            // this back press from also reaching the panes.
            abst.showDialog(dialogFragment, "delete_confirm_dialog");
            return;
        }
        boolean r = false;
        // first_content is tried first; second_content only if first_content is not focused, and
        // the default back action only if neither is.
        r = notifyOnBackPressed(R.id.first_content);
        if (!r) {
            r = notifyOnBackPressed(R.id.second_content);
        }
        if (!r) {
            super.onBackPressed();
            return;
        }
    }

    /**
     * PassCode入力画面の起動
     */
    @Override
    public void startPasscodeInputFragment() {
        // If a passcode is required and no-lock is not set, the screen is shown when passcodeFlag
        // is set outside a deep SSO login, or else when a passcode is stored and a share is
        // pending. Otherwise no-lock is consumed, and the flow goes on through
        // onInputPasscodeUpload when a passcode is stored, or straight to onInputPasscode.
        if (AppPreferences.isPasscodeInputNeeded(this) && !isNoLock()) {
            if (passcodeFlag && !ProselfApp.deepSSOLoginFlag) {
                super.startPasscodeInputFragment();
            } else if (AppPreferences.getPasscode(this) != null) {
                if (uri != null && !uri.equals("")) {
                    super.startPasscodeInputFragment();
                }
            }
        } else {
            consumeNoLock();
            if (AppPreferences.getPasscode(this) != null) {
                onInputPasscodeUpload();
            }else{
                onInputPasscode();
            }
        }
    }

    /**
     * パスワードリセット画面の起動
     *
     * @param bundle パラメータ
     */
    public void startReSetPasswordFragment(Bundle bundle) {
        // The reset dialog opens only if it is not already up, the passcode screen is not showing,
        // and authCount equals lastAuthCout. If the passcode screen is showing, passcodeHideFlag
        // is set instead, so onInputPasscode refreshes the repository list once the passcode
        // passes.
        if (findFragmentByTag("password_reset_dialog") == null && !PasscodeInputFragment.isPasscodeShown) {
            if (RepositoryManageFragment.authCount == RepositoryManageFragment.lastAuthCout) {
                PasswordResetDialogFragment fragment = PasswordResetDialogFragment.newInstance(bundle);
                fragment.show(getManager(), "password_reset_dialog");
            }
        } else {
            if (PasscodeInputFragment.isPasscodeShown) {
                PasswordResetDialogFragment.passcodeHideFlag = true;
            }
        }
    }

    /**
     * 共有されたファイルがある場合、PassCode入力画面を表示する
     */
    protected void onInputPasscodeUpload() {
        // Even on the no-lock path, a pending share forces the passcode screen in MODE_AUTH, so an
        // upload only starts after the passcode; without a pending share nothing happens.
        if (uri != null && !uri.equals("")) {
            setPasscodeFragmentContainerVisible(true);
            // Adds the fragment only if the container is empty, so repeated calls do not stack
            // passcode screens.
            if (findFragmentById(R.id.passcode_fragment_container) == null) {
                startFragment(PasscodeInputFragment.newInstance(PasscodeInputFragment.MODE_AUTH), R.id.passcode_fragment_container);
            }
        }
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.activity.base.AbstActivity#onInputPasscode()
     */
    @Override
    protected void onInputPasscode() {
        // The work below runs only when AppPreferences reports that no passcode input is needed
        // after the base class has run.
        super.onInputPasscode();
        if (!AppPreferences.isPasscodeInputNeeded(this)) {
            if (scrollLayout != null) {
                AbstFragment abst = (AbstFragment) findFragmentById(R.id.first_content);
                if (abst instanceof AbstManageFragment) {
                    abst = (AbstFragment) ((AbstManageFragment) abst).findFragmentById(R.id.fragment_container);
                    if (abst instanceof RepositoryResourceListFragment) {
                        //リポジトリ
                        RepositoryResourceListFragment serverRes = (RepositoryResourceListFragment) abst;
                        String password = serverRes.getPassword();
                        //パスワードがない
                        if (password == null || password.equals("")) {
                            serverRes.updateList();
                            abst.requestFocus();
                        }
                        //passcode不通過の場合
                        if (PasswordResetDialogFragment.passcodeHideFlag) {
                            PasswordResetDialogFragment.passcodeHideFlag = false;
                            serverRes.updateList();
                            abst.requestFocus();
                        }
                        //コピー、移動途中
                        if (serverRes.getSelectIntMode() != 0) {
                            serverRes.startRestoreCopyOrMove();
                        }
                    }
                }
                abst = (AbstFragment) findFragmentById(R.id.second_content);
                if (abst instanceof AbstManageFragment) {
                    abst = (AbstFragment) ((AbstManageFragment) abst).findFragmentById(R.id.fragment_container);
                    if (abst instanceof LocalResourceListFragment) {
                        //ローカル
                        LocalResourceListFragment localRes = (LocalResourceListFragment) abst;
                        //コピー、移動途中
                        if (localRes.getSelectIntMode() != 0) {
                            localRes.startRestoreCopyOrMove();
                        }
                    }
                }
            }
            // Runs even when scrollLayout is null: a repository resource list in the server pane
            // is always refreshed and focused here, so with scrollLayout present it can be
            // refreshed more than once.
            AbstFragment abst = (AbstFragment) findFragmentById(R.id.first_content);
            if (abst instanceof AbstManageFragment) {
                abst = (AbstFragment) ((AbstManageFragment) abst).findFragmentById(R.id.fragment_container);
                if (abst instanceof RepositoryResourceListFragment) {
                    //リポジトリ
                    RepositoryResourceListFragment serverRes = (RepositoryResourceListFragment) abst;
                    serverRes.getPassword();
                    serverRes.updateList();
                    abst.requestFocus();
                }
            }
            //passcodeが通過した時のみアップロード
            if (uri == null || uri.equals("")) {
                deleteAllInfoFlag = false;
            } else {
                startUpload(uri);
            }
        }
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.activity.base.AbstActivity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled result is ignored entirely. None of the branches below are exclusive, so one
        // result code can trigger several of them.
        if (resultCode != RESULT_CANCELED) {
            // The request code is masked to 16 bits because the support FragmentActivity puts a
            // fragment index in the upper bits of requests started from fragments. A timeout
            // logout also sets no-lock; any other result goes to the focused pane's fragment.
            if ((requestCode & 0xffff) == REQUEST_WITH_NO_LOCK || resultCode == CustomizeConstants.RESULT_TIME_LOGOUT) {
                setNoLock(true);
            } else {
                final Fragment fragment = findFragmentById(getFocusedResId());
                if (fragment instanceof AbstFragment) {
                    ((AbstFragment) fragment).onActivityResult(requestCode, resultCode, intent);
                }
            }
            // Undoes no-lock: e.g. REQUEST_WITH_NO_LOCK answered with RESULT_TIME_LOGOUT_WITH_LOCK
            // first sets no-lock to true above, then to false here, so the passcode is still
            // asked.
            if (resultCode == CustomizeConstants.RESULT_TIME_LOGOUT_WITH_LOCK) {
                setNoLock(false);
            }
            // The SSO login result is stored in whichever repository list or destination-select
            // fragment the server pane shows.
            if (resultCode == RESULT_SSO_LOGIN) {
                AbstFragment absFragment = (AbstFragment) findFragmentById(R.id.first_content);
                if (absFragment instanceof AbstManageFragment) {
                    final Fragment childFragment = ((AbstManageFragment) absFragment).findFragmentById(R.id.fragment_container);
                    if (childFragment instanceof RepositoryListFragment) {
                        ((RepositoryListFragment) childFragment).setSavedIntent(intent);
                    }else if (childFragment instanceof DeepRepositoryDestinationSelectFragment) {
                        ((DeepRepositoryDestinationSelectFragment) childFragment).setSavedIntent(intent);
                    }
                }
            }
            if(resultCode == RESULT_SSO_LOGIN_FAILED) {
                Toast.makeText(this, R.string.it_failed_to_login, Toast.LENGTH_LONG).show();
            }
            // Returning from app settings closes the drawer of any resource list in either pane.
            if (resultCode == RESULT_APP_CONFIG) {
                AbstFragment absFragment = (AbstFragment) findFragmentById(R.id.first_content);
                if (absFragment instanceof AbstManageFragment) {
                    Fragment childAbstFragment = ((AbstManageFragment) absFragment).findFragmentById(R.id.fragment_container);
                    if (childAbstFragment instanceof AbstResourceListFragment) {
                        ((AbstResourceListFragment) childAbstFragment).closeDrawer();
                    }
                }
                absFragment = (AbstFragment) findFragmentById(R.id.second_content);
                if (absFragment instanceof AbstManageFragment) {
                    Fragment childAbstFragment = ((AbstManageFragment) absFragment).findFragmentById(R.id.fragment_container);
                    if (childAbstFragment instanceof AbstResourceListFragment) {
                        ((AbstResourceListFragment) childAbstFragment).closeDrawer();
                    }
                }
            }
            if (resultCode == CustomizeConstants.RESULT_TIME_LOGOUT || resultCode == CustomizeConstants.RESULT_TIME_LOGOUT_WITH_LOCK) {
                // After 300 ms on the server pane's handler: if the passcode screen is up, only
                // timeoutPasscodeFlag is set; otherwise the pane gets a logout event that takes it
                // back to the server list.
                final AbstFragment firstFragment = (AbstFragment) findFragmentById(R.id.first_content);
                if (firstFragment instanceof AbstManageFragment) {
                    Handler h = ((AbstManageFragment) firstFragment).getHandler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppPreferences.isPasscodeInputNeeded(ScrollActivity.this) && PasscodeInputFragment.isPasscodeShown) {
                                ProselfApp.timeoutPasscodeFlag = true;
                            } else {
                                firstFragment.onFragmentEvent(new FragmentEvent(null, FragmentEvent.LOGOUT_BACK_TO_SERVER_LIST, null));
                            }
                        }
                    },300);
                }
            }
            // Files chosen in the gallery are passed to the repository resource list for upload.
            if (requestCode == REQUEST_CHOOSE_MULTI_FILE && resultCode == RESULT_OK) {
                AbstFragment absFragment = (AbstFragment) findFragmentById(R.id.first_content);
                if (absFragment instanceof AbstManageFragment) {
                    Fragment fragment = ((AbstManageFragment) absFragment).findFragmentById(R.id.fragment_container);
                    if (fragment instanceof RepositoryResourceListFragment) {
                        RepositoryResourceListFragment res = (RepositoryResourceListFragment) fragment;
                        res.galleryMultiSelect(intent);
                    }
                }
            }
            if (resultCode == RESULT_MEDIA_OR_AUDIO_PREPARE_FAILED) {
                // Shows a cancelable error dialog whose OK button only dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(ScrollActivity.this);
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.to_play_media_failed);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(true);
                builder.create().show();
            }
        }
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.activity.base.AbstActivity#onFragmentEvent(jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent)
     */
    @Override
    public boolean onFragmentEvent(FragmentEvent event) {
        // Handles only the event types in the cases below; any other type goes to the base class,
        // and the result is true for every handled type.
        int eventType = event.getEventType();
        Intent intent = event.getEventData();
        boolean seen = true;
        switch (eventType) {
            case FragmentEvent.CREATE_REPOSITORY_PREFERENCE:
                // Uses the current repository count as the index, so a new entry goes after the
                // existing ones: with 3 repositories the new one gets index 3.
                startRepositoryPreferenceFragment(AppPreferences.getRepositoryCount(getApplicationContext()), false);
                break;
            case FragmentEvent.EDIT_REPOSITORY_PREFERENCE:
                int index = intent.getIntExtra("index", -1);
                boolean isServerCopyFlag = intent.getBooleanExtra("server_copy_flag", false);
                // If the "index" extra is missing it reads as -1, and the event is dropped.
                if (index >= 0) {
                    startRepositoryPreferenceFragment(index, isServerCopyFlag);
                }
                break;
            case FragmentEvent.FIRST_ITEM_LONG_TAPPED:
            case FragmentEvent.SECOND_ITEM_LONG_TAPPED:
                // A long tap in either pane starts a drag of the tapped items.
                addDragView(event);
                break;
            case FragmentEvent.FIRST_REPOSITORY_RESOURCE_NAMES_SENT:
            // Names sent from the first pane go to the second pane, and names from the second pane
            // go to the first pane.
            case FragmentEvent.FIRST_LOCAL_RESOURCE_NAMES_SENT:
                Fragment fragment;
                fragment = findFragmentById(R.id.second_content);
                if (fragment instanceof AbstManageFragment) {
                    ((AbstManageFragment) fragment).onFragmentEvent(event);
                }
                break;
            case FragmentEvent.SECOND_REPOSITORY_RESOURCE_NAMES_SENT:
            case FragmentEvent.SECOND_LOCAL_RESOURCE_NAMES_SENT:
                fragment = findFragmentById(R.id.first_content);
                if (fragment instanceof AbstManageFragment) {
                    ((AbstManageFragment) fragment).onFragmentEvent(event);
                }
                break;
            // A logout always goes to the server pane, first_content.
            case FragmentEvent.LOGOUT_BACK_TO_SERVER_LIST:
                fragment = findFragmentById(R.id.first_content);
                if (fragment instanceof AbstManageFragment) {
                    ((AbstManageFragment) fragment).onFragmentEvent(event);
                }
                break;
            default:
                seen = false;
        }
        return (!seen) ? super.onFragmentEvent(event) : seen;
    }

    /**
     * Start repository preference fragment.
     *
     * @param index           the index
     * @param isServerCopyFlag the is server copy flag
     */
    private void startRepositoryPreferenceFragment(int index, boolean isServerCopyFlag) {
        RepositoryPreferenceFragment fragment = RepositoryPreferenceFragment.newInstance(index, isServerCopyFlag);
        // Shown in its own container; onBackPressed checks that container to decide whether back
        // closes this screen.
        startFragment(fragment, R.id.server_preference_fragment_container);
    }

    /**
     * Adds the drag view.
     *
     * @param event the event
     */
    private void addDragView(FragmentEvent event) {
        // The drag starts only if the overlay exists, the other pane accepts drops, and the source
        // pane allows dragging.
        if (draggableLayout == null) {
            return;
        }
        if (!checkDroppableOtherSide(event)) {
            return;
        }
        if (!checkDraggable(event)) {
            //ドラッグアンドドロップ禁止処理
            return;
        }
        Object list = event.getExtra();
        int eventType = event.getEventType();
        // The event extra must be an ArrayList of the views to drag; anything else ends without
        // starting a drag.
        if (list instanceof ArrayList) {
            setCurrentEventType(eventType);
            Intent eventData = event.getEventData();
            int left = eventData.getIntExtra("left", 0);
            int top = eventData.getIntExtra("top", 0);
            int width = eventData.getIntExtra("width", 0);
            int height = eventData.getIntExtra("height", 0);
            // The last view is placed at (left, top) and each earlier one is shifted down and
            // right by one offset, e.g. 3 views at offset 8 land at +0, +8 and +16, stacked as a
            // pile.
            int offset = (int) getResources().getDimension(R.dimen.view_offset_base);
            draggableLayout.clearTargetList();
            View view = null;
            int total = ((ArrayList) list).size() - 1;
            int i = total;
            while (i > -1) {
                view = (View) ((ArrayList) list).get(i);
                int offsetPos = (total - i) * offset;
                draggableLayout.addDragTarget(view, left + offsetPos, top + offsetPos, width, height);
                i--;
            }
            // A synthetic ACTION_DOWN at the original left/top hands the drag to the overlay;
            // after the loop, view holds the list's first element, so that view is the one
            // touched.
            MotionEvent motionEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, eventData.getIntExtra("left", 0), eventData.getIntExtra("top", 0), 0);
            draggableLayout.onTouch(view, motionEvent);
            // The obtained event is released once the overlay has taken it.
            motionEvent.recycle();
            if (scrollLayout != null) {
                // Paging is blocked during the drag so moving an item does not swipe the
                // ScrollLayout; onDragEnd re-enables it.
                scrollLayout.setInterceptEnabled(false);
            }
        }
    }

    /**
     * Check droppable other side.
     *
     * @param event the event
     * @return true, if successful
     */
    public boolean checkDroppableOtherSide(FragmentEvent event) {
        Fragment fragment;
        // FIRST_ITEM_LONG_TAPPED is a drag out of first_content, so the target is second_content. Any other
        // type targets first_content.
        if (event.getEventType() == FragmentEvent.FIRST_ITEM_LONG_TAPPED) {
            fragment = findFragmentById(R.id.second_content);
        } else {
            fragment = findFragmentById(R.id.first_content);
        }
        // A target pane that is not a manage fragment never accepts drops.
        if (!(fragment instanceof AbstManageFragment)) {
            return false;
        }
        return ((AbstManageFragment) fragment).isDroppable();
    }

    /**
     * Check writable server.
     *
     * @return true, if successful
     */
    public boolean checkWritableServer() {
        // Same drop check as checkDroppableOtherSide, fixed on the server pane.
        Fragment fragment = findFragmentById(R.id.first_content);
        if (!(fragment instanceof AbstManageFragment)) {
            return false;
        }
        return ((AbstManageFragment) fragment).isDroppable();
    }

    /**
     * Check writable local.
     *
     * @return true, if successful
     */
    public boolean checkWritableLocal() {
        Fragment fragment = findFragmentById(R.id.second_content);
        // Accepts only a LocalManageFragment in second_content.
        if (!(fragment instanceof LocalManageFragment)) {
            return false;
        }
        return ((LocalManageFragment) fragment).isDroppable();
    }

    /**
     * Check draggable.
     *
     * @param event the event
     * @return true, if successful
     */
    public boolean checkDraggable(FragmentEvent event) {
        Fragment fragment;
        // Looks at the source pane; a repository pane inside a special directory refuses to drag,
        // and any other source is allowed.
        if (event.getEventType() == FragmentEvent.FIRST_ITEM_LONG_TAPPED) {
            fragment = findFragmentById(R.id.first_content);
        } else {
            fragment = findFragmentById(R.id.second_content);
        }
        if (fragment instanceof RepositoryManageFragment) {
            return !((RepositoryManageFragment) fragment).isSpecialDirectory();
        }
        return true;
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.widget.layout.DraggableLayout.OnDragListener#onDragStart(android.view.View, android.view.MotionEvent)
     */
    @Override
    public void onDragStart(View v, MotionEvent event) {
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.widget.layout.DraggableLayout.OnDragListener#onDragMove(android.view.View, android.view.MotionEvent)
     */
    @Override
    public void onDragMove(View v, MotionEvent event) {
        // Highlights the target pane while the finger is over it: scroll mode 1 compares raw X
        // with the divider's X, mode 2 raw Y with its Y. E.g. divider at x = 540, dragging out of
        // the first pane at rawX = 700 turns the second pane blue; in every other case both panes
        // are cleared.
        if (scrollLayout != null) {
            int eventType = getCurrentEventType();
            int orientation = scrollLayout.getScrollMode();
            int posX = scrollLayout.getScrollPositionX();
            int posY = scrollLayout.getScrollPositionY();
            int rawX = (int) event.getRawX();
            int rawY = (int) event.getRawY();
            if (eventType == FragmentEvent.FIRST_ITEM_LONG_TAPPED &&
                    ((orientation == 1 && rawX > posX) ||
                            (orientation == 2 && rawY > posY))) {
                scrollLayout.setSecondContentBackGroundBlue();
                scrollLayout.setFirstContentBackGroundTransparent();
            } else if (eventType == FragmentEvent.SECOND_ITEM_LONG_TAPPED &&
                    ((orientation == 1 && rawX < posX) ||
                            (orientation == 2 && rawY < posY))) {
                scrollLayout.setFirstContentBackGroundBlue();
                scrollLayout.setSecondContentBackGroundTransparent();
            } else {
                scrollLayout.setFirstContentBackGroundTransparent();
                scrollLayout.setSecondContentBackGroundTransparent();
            }
        }
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.widget.layout.DraggableLayout.OnDragListener#onDragEnd(android.view.View, android.view.MotionEvent)
     */
    @Override
    public void onDragEnd(View v, MotionEvent event) {
        if (draggableLayout != null) {
            // Drag targets are cleared even when no drop happens, for example when the end event
            // is null.
            draggableLayout.clearTargetList();
        }
        if (scrollLayout != null && event != null) {
            int eventType = getCurrentEventType();
            int orientation = scrollLayout.getScrollMode();
            int posX = scrollLayout.getScrollPositionX();
            int posY = scrollLayout.getScrollPositionY();
            int rawX = (int) event.getRawX();
            int rawY = (int) event.getRawY();
            // The drop test uses the same position rules as onDragMove; the dropped event goes to
            // the source pane, first_content for FIRST_ITEM_DROPPED and second_content for
            // SECOND_ITEM_DROPPED.
            if (eventType == FragmentEvent.FIRST_ITEM_LONG_TAPPED &&
                    ((orientation == 1 && rawX > posX) ||
                            (orientation == 2 && rawY > posY))) {
                AbstFragment abstFragment = (AbstFragment) findFragmentById(R.id.first_content);
                abstFragment.onFragmentEvent(new FragmentEvent(null, FragmentEvent.FIRST_ITEM_DROPPED));
            } else if (eventType == FragmentEvent.SECOND_ITEM_LONG_TAPPED &&
                    ((orientation == 1 && rawX < posX) ||
                            (orientation == 2 && rawY < posY))) {
                AbstFragment abstFragment = (AbstFragment) findFragmentById(R.id.second_content);
                abstFragment.onFragmentEvent(new FragmentEvent(null, FragmentEvent.SECOND_ITEM_DROPPED));
            }
        }
        if (scrollLayout != null) {
            // Always restores paging, clears the drag type and removes both highlights, whether or
            // not a drop happened.
            scrollLayout.setInterceptEnabled(true);
            clearCurentEventType();
            scrollLayout.setFirstContentBackGroundTransparent();
            scrollLayout.setSecondContentBackGroundTransparent();
        }
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.widget.layout.ScrollLayout.OnPageChangeListener#onPageScrolled(int, float, int)
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.widget.layout.ScrollLayout.OnPageChangeListener#onPageSelected(int)
     */
    @Override
    public void onPageSelected(int pos) {
        // A page that shows one pane alone focuses that pane. Any other page, such as both panes
        // together, keeps focus on the pane of the last single page; if that was also a combined
        // page, focus does not change.
        if (pos == ScrollLayout.PAGE_LOCAL) {
            setFocusedResId(R.id.second_content);
        } else if (pos == ScrollLayout.PAGE_SERVER) {
            setFocusedResId(R.id.first_content);
        } else {
            if (lastPage == ScrollLayout.PAGE_LOCAL) {
                setFocusedResId(R.id.second_content);
            } else if (lastPage == ScrollLayout.PAGE_SERVER) {
                setFocusedResId(R.id.first_content);
            }
        }
        lastPage = pos;
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.widget.layout.ScrollLayout.OnPageChangeListener#onPageScrollStateChanged(int)
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.activity.base.AbstActivity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change, the selection sub-fragment tagged "select_container_tag"
        // in either pane's list re-measures its views through initViewSize.
        Fragment fragment = findFragmentById(R.id.first_content);
        if (fragment instanceof AbstManageFragment) {
            fragment = ((AbstManageFragment) fragment).findFragmentById(R.id.fragment_container);
            if (fragment instanceof RepositoryResourceListFragment) {
                fragment = (AbstSelectFragment) ((RepositoryResourceListFragment) fragment).findFragmentByTag("select_container_tag");
                if (fragment instanceof AbstSelectResourceListFragment) {
                    ((AbstSelectResourceListFragment) fragment).initViewSize();
                }
            }
        }
        fragment = findFragmentById(R.id.second_content);
        if (fragment instanceof AbstManageFragment) {
            fragment = ((AbstManageFragment) fragment).findFragmentById(R.id.fragment_container);
            if (fragment instanceof LocalResourceListFragment) {
                fragment = (AbstSelectFragment) ((LocalResourceListFragment) fragment).findFragmentByTag("select_container_tag");
                if (fragment instanceof AbstSelectResourceListFragment) {
                    ((AbstSelectResourceListFragment) fragment).initViewSize();
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The logout flag is read from the "key_logout" preferences on every touch; with it off,
        // touches go straight through.
        SharedPreferences logoutPrefs = getSharedPreferences("key_logout", MODE_PRIVATE);
        boolean logoutFlag = logoutPrefs.getBoolean("key_logout_flag", false);
        if (!logoutFlag) {
            return super.dispatchTouchEvent(ev);
        }
        // With the flag on, a server list screen changes nothing, and every touch is still
        // dispatched normally whatever is shown.
        AbstFragment abstFragment = (AbstFragment) findFragmentById(R.id.first_content);
        if (abstFragment instanceof AbstManageFragment) {
            AbstFragment fragment1 = (AbstFragment) abstFragment.findFragmentById(R.id.fragment_container);
            fragment1.getRootView();
            if (fragment1 instanceof RepositoryListFragment) {
                return super.dispatchTouchEvent(ev);
            } else if (fragment1 instanceof RepositoryResourceListFragment) {
                RepositoryResourceListFragment repositoryResourceFragment = (RepositoryResourceListFragment) fragment1;
                // Only ACTION_DOWN counts, so one gesture resets the deadline once; it is set to
                // now plus 1800000 ms (30 × 60 × 1000), not added to the old deadline.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    // 操作があれば自動ログアウトまでの時間を30分延長する
                    LogoutThread.logoutTime = System.currentTimeMillis() + 1800000L;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public int getLayoutId() {
        // The views this class finds by id come from this layout; scroll_layout and
        // draggable_layout are checked for null, and mainLayout and the fragment containers are
        // used as found.
        return R.layout.activity_scroll;
    }
}
