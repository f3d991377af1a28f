package jp.co.velvenia.proself.client.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;

import com.belladati.httpclientandroidlib.Header;
import com.belladati.httpclientandroidlib.HttpEntity;
import com.belladati.httpclientandroidlib.HttpResponse;
import com.belladati.httpclientandroidlib.HttpStatus;
import com.belladati.httpclientandroidlib.StatusLine;
import com.belladati.httpclientandroidlib.auth.AuthenticationException;
import com.belladati.httpclientandroidlib.auth.UsernamePasswordCredentials;
import com.belladati.httpclientandroidlib.client.methods.HttpGet;
import com.belladati.httpclientandroidlib.impl.auth.BasicScheme;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.RepositoryResourceDetail;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import fi.iki.elonen.NanoHTTPD;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.task.GetResourceDetailTask;
import jp.co.velvenia.proself.client.android.task.GetResourceTask;
import jp.co.velvenia.proself.client.android.task.event.GetCacheDetailTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.GetResourceTaskHandler;
import jp.co.velvenia.proself.client.android.util.ApplicationUtils;
import jp.co.velvenia.proself.client.android.util.FileUtils;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.login.RepositoryLogin;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.webdav.FileManager;
import jp.co.velvenia.proself.synctool.webdav.WebDavRepository;
import jp.co.velvenia.proself.synctool.webdav.exception.HttpClientException;
import jp.co.velvenia.proself.synctool.webdav.exception.MethodException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class MediaViewFragment extends AbstTaskFragment implements SurfaceHolder.Callback, MediaController.MediaPlayerControl, MediaPlayer.OnPreparedListener, View.OnSystemUiVisibilityChangeListener, View.OnTouchListener, View.OnAttachStateChangeListener, MediaPlayer.OnCompletionListener {

    /**
     * Port passed to the nested NanoHTTPD server when it is constructed.
     */
    private static final int PORT = 8888;

    private String path;
    private String argPath;
    /**
     * Last path handed to playMedia; the action_open menu item and the no-match branch of
     * loadFromCache reuse it.
     */
    private String cachePath;

    private Window window;
    /**
     * Created lazily in playMedia; the back key, the dialog's cancel, the go-parent item and
     * onDestroy each release it and reset it to null, so every MediaPlayerControl method checks
     * for null first.
     */
    private MediaPlayer mp = null;
    private MediaController mediaController;
    private WebServer webServer;
    private SurfaceHolder holder;
    private SurfaceView mPreview;

    private View menuView;

    /** task */
    public GetResourceTask task;


    /**
     * Hold the scaled on-screen size of the video after onPrepared, not the source size;
     * setVideoSizeOnConfigurationChange scales from these values again.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * Height divided by width of the source video, set in onPrepared; a value of 1 or less means
     * the width is fitted to the screen, above 1 the height is.
     */
    private double aspectRatio = 1;


    /**
     * Playback position in milliseconds saved by onPause; playMedia seeks back to it only when it
     * is non-zero.
     */
    private int currentPosition = 0;
    /** flg */
    private boolean isPreparedFlag = false;

    /**
     * NewInstance.
     *
     * @param index     index
     * @param user      user
     * @param password  password
     * @param proxyUser proxyuser
     * @param proxyPass proxypass
     * @param path      path
     * @return MediaViewFragment
     */
    public static MediaViewFragment newInstance(int index, String user, String password, String proxyUser, String proxyPass, String path) {

        // onCreate reads only the "path" key back from this bundle.
        MediaViewFragment fragment = new MediaViewFragment();

        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putString("user", user);
        args.putString("password", password);
        args.putString("proxy_user", proxyUser);
        args.putString("proxy_password", proxyPass);
        args.putString("path", path);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Fills the index with -1 and every credential with null, so only the path is meaningful.
     */
    public static MediaViewFragment newInstance(String path) {

        return newInstance(-1, null, null, null, null, path);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the fragment has no arguments, path keeps its default value.
        Bundle args = getArguments();

        if (args != null) {
            path = args.getString("path");
        }

        // Removes one leading slash per pass while the path begins with two, e.g. "///a/b" becomes
        // "//a/b" and then "/a/b".
        while (path.startsWith("//")) {
            path = path.substring(1, path.length());
        }

        // The progress dialog is shown only for server paths; firstLoadFromCache or onPrepared
        // dismisses it later.
        if (!path.startsWith("file://")) {
            withoutFailShowProgressDialog();
        }

    }


    /**
     * Depends on menuView, so onCreateView calls it only after findViewById has set that field.
     */
    private void initView() {

        // ActivityのWindowオブジェクトを取得
        window = getActivity().getWindow();
        // 画面全体にレイアウト
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // スクリーンオフ防止
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The layout is extended under the status bar, so the menu is pushed down by the bar's
        // height to stay visible.
        int statusBarHeight = getStatusBarHeight();
        ViewGroup.MarginLayoutParams mParams =
                (ViewGroup.MarginLayoutParams) menuView.getLayoutParams();

        // The top margin is applied only when the "exists_system_bar" preference is false or
        // absent.
        if (!getActivity().getSharedPreferences("shared_preference_name", Context.MODE_PRIVATE).getBoolean("exists_system_bar", false)) {
            mParams.setMargins(mParams.leftMargin, statusBarHeight, mParams.rightMargin, mParams.bottomMargin);
        }

        menuView.setLayoutParams(mParams);

    }

    @Override
    public void onResume() {

        super.onResume();

        // Paints the menu and media area black each time the fragment resumes.
        findViewById(R.id.menu).setBackgroundColor(Color.BLACK);
        findViewById(R.id.media_wrapper).setBackgroundColor(Color.BLACK);


    }

    /**
     * get StatusBarHeight.
     *
     * @return StatusBarHeight
     */
    public int getStatusBarHeight() {
        Resources res = getResources();
        int result = 0;
        // Looks up the platform dimension "status_bar_height"; getIdentifier returns 0 when it is
        // not found, and the method then returns 0.
        int resourceId = res.getIdentifier("status_bar_height", "dimen",
                "android");
        if (0 < resourceId) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each ACTION_DOWN toggles the controller, except on the back menu item; returning true
        // consumes every touch event on the view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (v.getId() != R.id.action_go_parent) {
                if (mediaController.isShowing()) {
                    hideMediaController();
                } else {
                    showMediaController();
                }
            }
        }
        return true;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Only SYSTEM_UI_FLAG_VISIBLE restores the menu and controller; any other value hides both
        // and makes the window full-screen.
        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
            // Visible
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            menuView.setVisibility(View.VISIBLE);
            showMediaController();
        } else {
            // Hidden
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            menuView.setVisibility(View.GONE);
            hideMediaController();
        }
    }

    private void showMediaController() {
        if (mediaController != null) {
            mediaController.show();
        }
    }

    private void hideMediaController() {
        if (mediaController != null) {
            mediaController.hide();
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {

        // When the controller enters the window, the system bars and menu are shown with it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        menuView.setVisibility(View.VISIBLE);
        this.mPreview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        mediaController.show();

    }

    @Override
    public void onViewDetachedFromWindow(View v) {

        // When the controller leaves the window, the menu is hidden and the navigation bar is
        // hidden with it, so controls and system UI disappear together.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        menuView.setVisibility(View.GONE);
        this.mPreview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);


    }

    public void playMedia(String path) {
        try {

            // filepath
            this.cachePath = path;

            if (mp == null) {
                mp = new MediaPlayer();
            }

            mp.setDataSource(path);

            if (!this.path.startsWith("file://")) {
                mp.setDisplay(holder);
            }
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setOnPreparedListener(this);
            mp.setOnCompletionListener(this);

            try {
                // Synchronous prepare; a failure here sets RESULT_MEDIA_OR_AUDIO_PREPARE_FAILED as
                // the activity result and finishes the activity.
                mp.prepare();
            } catch (IOException e) {
                // readtimeout or connefttimeout
                this.getActivity().setResult(RESULT_MEDIA_OR_AUDIO_PREPARE_FAILED);
                this.getActivity().finish();
            }

            // Restores the position saved by onPause when playback is rebuilt.
            if (currentPosition != 0) {
                this.seekTo(currentPosition);
            }

            // onPrepared dismisses this dialog; cancelling it tears down the player, surface
            // callback, UI listener and controller, then leaves the fragment.
            showProgressDialog(new AbstDialogFragment.DialogListener<Void>() {
                @Override
                public void onCancel() {
                    if (mp != null) {
                        mp.reset();
                        mp.stop();
                        mp.release();
                        mp = null;
                    }

                    // Removing the callback keeps surfaceCreated from touching a player that is
                    // now null.
                    holder.removeCallback(MediaViewFragment.this);

                    mPreview.setOnSystemUiVisibilityChangeListener(null);
                    if (mediaController != null) {
                        mediaController.removeOnAttachStateChangeListener(MediaViewFragment.this);
                        mediaController = null;
                    }

                    finishFragment(true);
                }

                @Override
                public void onPositiveClick(Void data) {}

                @Override
                public void onNegativeClick(Void data) {}
            });
        } catch (IllegalStateException | IOException e) {
            this.getActivity().setResult(RESULT_MEDIA_OR_AUDIO_PREPARE_FAILED);
            this.getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class builds the layout; the findViewById calls below rely on that view.
        View view = super.onCreateView(inflater, container, savedInstanceState);


        this.mPreview = (SurfaceView) findViewById(R.id.surface);
        this.menuView = findViewById(R.id.menu);

        // Must run after menuView is assigned, because it reads and changes that view's margins.
        initView();

        this.mPreview.setOnTouchListener(this);
        this.mPreview.setOnSystemUiVisibilityChangeListener(this);
        // ホルダー設定
        holder = this.mPreview.getHolder();
        // Registers this class for surfaceCreated, which attaches the player to the surface.
        holder.addCallback(this);


        /*
         * get the audio ready to play the stream
         */
        mediaController = new MediaController(getActivity());
        mediaController.setMediaPlayer(this);
        // On API 18 and above the controller is anchored to the root view, below that to the
        // media_ctrl view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mediaController.setAnchorView(view);
        } else {
            mediaController.setAnchorView(view.findViewById(R.id.media_ctrl));
        }

        // Gives onViewAttachedToWindow and onViewDetachedFromWindow their calls as the controller
        // is shown and hidden.
        mediaController.addOnAttachStateChangeListener(this);

        // Lets the root view take focus so the key listener receives the back key.
        view.setFocusableInTouchMode(true);

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Back cleans up only after onPrepared has set the flag; before that nothing is
                // released here.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                /*
                 * release the player and leave once playback has been prepared
                 */

                    if (isPreparedFlag) {
                        if (mp != null) {
                            mp.reset();
                            mp.stop();
                            mp.release();
                            mp = null;
                        }

                        holder.removeCallback(MediaViewFragment.this);

                        mPreview.setOnSystemUiVisibilityChangeListener(null);
                        if (mediaController != null) {
                            mediaController = null;
                        }

                        finishFragment(true);
                    }
                }
                // Returning false passes the back key on to other handlers even after the cleanup
                // above.
                return false;
            }
        });

        if (!this.path.startsWith("file://")) {
            loadServerFileDetail(this.path);
        } else {
            playMedia(this.path);
        }

        return view;
    }


    @Override
    public void initFragmentMenu() {
        super.initFragmentMenu();

        // Title is the last component of the path; the go-parent item is relabelled as a back
        // button.
        setFragmentMenuTitle(PathUtils.getResourceName(path));
        setMenuItemVisible(R.id.action_go_parent, true);
        setMenuItemText(R.id.action_go_parent, R.string.back);

        setMenuItemVisible(R.id.action_open, true);

    }


    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu menu, View item) {

        // true means the item was handled here; false hands the item to the base class.
        boolean flg = true;

        int id = item.getId();

        // Hides the controller first, then releases the player and listeners in the same order as
        // the cancel path, and leaves the fragment.
        if (id == R.id.action_go_parent) {
            hideMediaController();

            // Stop playing.
            if (mp != null) {
                mp.stop();
                mp.release();
                mp = null;
            }

            holder.removeCallback(MediaViewFragment.this);

            mPreview.setOnSystemUiVisibilityChangeListener(null);

            if (this.mediaController != null) {
                mediaController.removeOnAttachStateChangeListener(MediaViewFragment.this);
                mediaController = null;
            }

            finishFragment(true);

        } else {
            // action_open passes cachePath to load, which hands it to an external viewer; this
            // branch, like any other item, still goes on to the base class.
            if (id == R.id.action_open) {
                load(cachePath);
            }

            flg = false;
        }

        if (!flg) {
            return super.onFragmentMenuItemSelected(menu, item);
        } else {
            return flg;
        }
    }


    /**
     * load ServerFileDetail
     */
    private void loadServerFileDetail(String path) {

        int index = this.getIndex();
        String user = this.getUser();
        String password = this.getPassword();
        String proxyUser = this.getProxyUser();
        String proxyPassword = this.getProxyPassword();

        // Task parameters in fixed order: index as a decimal string (e.g. -1 becomes "-1"), user,
        // password, proxy user, proxy password, path; firstLoad builds the same array.
        String[] params = {Integer.toString(index), user, password, proxyUser, proxyPassword, path};

        // The handler receives the GetResourceDetailTask result for this fragment.
        GetCacheDetailTaskHandler handler = new GetCacheDetailTaskHandler(this);

        startTask(new GetResourceDetailTask(), handler, params);

    }


    /**
     * cahefileload.
     *
     * @param detail detail
     */
    public void loadFromCache(RepositoryResourceDetail detail) {

        // Scans ".filestorage" under the external cache directory and takes the first file that
        // matches the server's detail; a match goes to setWebViewResource, no match to
        // load(cachePath).
        try {

            String serverMd5 = detail.getMd5();
            long serverModDate = detail.getModTime();
            long serverSize = detail.getSize();

            File file = null;

            File cacheDir = this.context.getExternalCacheDir();
            file = new File(cacheDir.getAbsolutePath() + "/" + ".filestorage");
            if (!file.exists()) {
                // Creates the cache folder on first use, so listFiles has a directory to read.
                file.mkdirs();
            }

            boolean isCached = false;

            File[] list = file.listFiles();
            String filePath = null;

            for (int i = 0; i < list.length; i++) {

                long clientModDate = list[i].lastModified();
                long clientSize = list[i].length();

                // Every file visited is hashed, whatever its name, before the match test.
                FileInputStream is = new FileInputStream(list[i]);
                // encodeHex yields lowercase hex, so the server MD5 must also be lowercase hex to
                // compare equal.
                String clientMd5 = new String(Hex.encodeHex(DigestUtils.md5(is)));
                is.close();

                // First test: same MD5 and same name as the server resource.
                if (serverMd5.equals(clientMd5) && detail.getName().equals(list[i].getName())) {
                    // set
                    isCached = true;
                    filePath = list[i].getAbsolutePath();

                    break;

                } else if (serverModDate == clientModDate && serverSize == clientSize) {
                    // set
                    isCached = true;
                    filePath = list[i].getAbsolutePath();
                    break;
                }

            }

            if (isCached) {

                setWebViewResource(filePath);

            } else {
                load(this.cachePath);
            }

        } catch (Exception e) {

        }

    }


    /**
     * cahefileload.
     *
     * @param detail detail
     */
    public void firstLoadFromCache(RepositoryResourceDetail detail) {

        // Unlike loadFromCache, only files whose name equals the resource name are checked, and a
        // match is played here with playMedia instead of opening an external viewer.
        try {

            String serverMd5 = detail.getMd5();
            long serverModDate = detail.getModTime();
            long serverSize = detail.getSize();

            File file = null;

            File cacheDir = this.context.getExternalCacheDir();
            file = new File(cacheDir.getAbsolutePath() + "/" + ".filestorage");
            if (!file.exists()) {
                file.mkdirs();
            }


            File[] list = file.listFiles();

            for (int i = 0; i < list.length; i++) {

                long clientModDate = list[i].lastModified();
                long clientSize = list[i].length();

                if (detail.getName().equals(list[i].getName())) {

                    FileInputStream is = new FileInputStream(list[i]);
                    String clientMd5 = new String(Hex.encodeHex(DigestUtils.md5(is)));
                    is.close();

                    // The MD5 test is tried before the mod-time and size test; either one
                    // dismisses the dialog and plays the local copy.
                    if (serverMd5.equals(clientMd5) && detail.getName().equals(list[i].getName())) {
                        withoutFailDismissProgressDialog();
                        playMedia(list[i].getAbsolutePath());
                        return;

                    } else if (serverModDate == clientModDate && serverSize == clientSize) {
                        withoutFailDismissProgressDialog();
                        playMedia(list[i].getAbsolutePath());
                        return;
                    }
                }

            }

            // No usable cached copy: the dialog is closed and the resource is fetched from the
            // server through firstLoad.
            withoutFailDismissProgressDialog();
            firstLoad(this.path);

        } catch (Exception e) {

        }

    }


    /**
     * load.
     *
     * @param path resource path
     */
    private void load(String path) {
        // Thin wrapper that hands the path to setWebViewResource.
        setWebViewResource(path);
    }

    /**
     * load.
     *
     * @param path resource path
     */
    public void firstLoad(String path) {

        // Only absolute paths starting with "/" start a download; any other value, including null,
        // does nothing.
        if (path != null && path.startsWith("/")) {

            int index = this.getIndex();
            String user = this.getUser();
            String password = this.getPassword();
            String proxyUser = this.getProxyUser();
            String proxyPassword = this.getProxyPassword();

            String[] params = {Integer.toString(index), user, password, proxyUser, proxyPassword, path};

            // Kept in the public task field and passed to its handler;
            // GetResourceTask.isExecGetResource is checked by the nested server's serve method.
            this.task = new GetResourceTask(getActivity());

            GetResourceTaskHandler handler = new GetResourceTaskHandler(this, this.task);

            startTask(this.task, handler, params);
            // The dialog is dismissed right after the task is started.
            dismissProgressDialog();
        }

    }


    public void setWebViewResource(String path) {

        Map<String, String> headers = new HashMap<String, String>();

        /* Create the header. */
        try {
            // set local credentials
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(ProselfApp.localServerUser, ProselfApp.localServerPassword);
            BasicScheme basicScheme = new BasicScheme();
            Header header = basicScheme.authenticate(creds, new HttpGet());
            // Stored under "basic_auth", the same key the nested server compares against the
            // Authorization value it computes.
            headers.put("basic_auth", header.getValue());
        } catch (AuthenticationException e) {
            e.printStackTrace();
        }


            // A null MIME type skips the viewer entirely and takes the failure branch below.
            String mime = FileUtils.getMimeType(path);

            if (path.startsWith("/")) {
                path = "file://" + path;
            }


            if (mime != null) {

                Intent intent = new Intent(Intent.ACTION_VIEW);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // nougat
                    String packageName = ApplicationUtils.getAppId();
                    intent.setDataAndType(FileProvider.getUriForFile(context, packageName + ".fileprovider", new File(Uri.parse(path).getPath())), mime);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intent.setDataAndType(Uri.parse(path), mime);
                }

                try {
                    // If no app can open the intent, the fragment closes and a centred toast,
                    // raised 100 pixels, reports the failure.
                    startActivity(intent);
                } catch(Exception e) {
                    finishFragment(true);
                    Toast toast = Toast.makeText(context, R.string.failure_open_file, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, -100);
                    toast.show();
                }

            } else {
                finishFragment(true);
                Toast toast = Toast.makeText(context, R.string.failure_open_file, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, -100);
                toast.show();
            }


    }

    @Override
    public void onPause() {

        // Before preparation nothing is saved or paused.
        if (isPreparedFlag) {

            // Saved here and restored by playMedia when playback is set up again.
            this.currentPosition = this.getCurrentPosition();

            if (mp != null) {
                // Stop playing.
                mp.pause();
            }

            // The controller is hidden 500 ms later through the base class's handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideMediaController();
                }
            }, 500);


        }

        super.onPause();

    }


    @Override
    public void onDestroy() {

        // Stop playing.
        if (mp != null) {
            mp.release();
            mp = null;
        }

        if (this.webServer != null) {
            this.webServer.stop();
            this.webServer = null;
        }

        if (this.mediaController != null) {
            this.mediaController = null;
        }

        // スクリーンオフ防止解除
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        if (this.mp != null) {
            this.mp.setDisplay(this.holder);
        }

    }


    /**
     * Rescales the video view to the current screen size.
     */
    public void setVideoSizeOnConfigurationChange() {

        // 画面サイズを取得
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();

        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }

        // Despite their names, these hold the full display height and width in pixels.
        int statusBarHeight = point.y;
        int navBarWidth = point.x;

        // Example: a 1080x1920 portrait display and a 1920x1080 size give ratio 0.5625 and scale
        // 1080/1920 = 0.5625, so 1080x607 with marginTop (1920-607)/2 = 656 and marginLeft 0.
        if (this.aspectRatio <= 1) {
            double scale = (double) navBarWidth / (double) this.videoWidth;
            this.videoWidth = (int)(this.videoWidth * scale);
            this.videoHeight = (int)(this.videoHeight * scale);

        } else {
            double scale = (double) statusBarHeight / (double) this.videoHeight;
            this.videoWidth = (int)(this.videoWidth * scale);
            this.videoHeight = (int)(this.videoHeight * scale);
        }

        // determine views margin-left, margin-top
        int marginTop = (statusBarHeight - this.videoHeight) / 2;
        int marginLeft = (navBarWidth - this.videoWidth) / 2;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.videoWidth, this.videoHeight);
        layoutParams.setMargins(marginLeft, marginTop, marginLeft, marginTop);

        this.mPreview.setLayoutParams(layoutParams);
        // Below API 18 the controller is given the video's width and a fixed height of 200 pixels.
        if (Build.VERSION.SDK_INT < 18) {
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(this.videoWidth, 200);
            mediaController.setLayoutParams(layoutParams2);
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }


    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {

        // 指定時間後にコントローラーを表示
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showMediaController();
            }
        }, 500);

        // 画面サイズを取得
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();

        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }

        int statusBarHeight = point.y;
        int navBarWidth = point.x;

        // Source dimensions from the player; aspectRatio is computed from them before they are
        // replaced by scaled values.
        this.videoWidth = mediaPlayer.getVideoWidth();
        this.videoHeight = mediaPlayer.getVideoHeight();

        this.aspectRatio = videoHeight / (double) videoWidth;

        // Landscape or square video fills the screen width and portrait video fills the height,
        // with both sides scaled by the same factor.
        if (this.aspectRatio <= 1) {
            double scale = (double) navBarWidth / (double) this.videoWidth;
            this.videoWidth = (int)(this.videoWidth * scale);
            this.videoHeight = (int)(this.videoHeight * scale);

        } else {
            double scale = (double) statusBarHeight / (double) this.videoHeight;
            this.videoWidth = (int)(this.videoWidth * scale);
            this.videoHeight = (int)(this.videoHeight * scale);
        }

        // determine views margin-left, margin-top
        int marginTop = (statusBarHeight - this.videoHeight) / 2;
        int marginLeft = (navBarWidth - this.videoWidth) / 2;

        // Runs only when both margins are positive: the axis with the larger margin is filled and
        // the other side is recomputed from aspectRatio, leaving padding only on the other axis.
        if (marginTop > 0 && marginLeft > 0) {
            // 拡大率が大きい方は余白を作らない
            if (marginTop > marginLeft) {
                this.videoWidth = navBarWidth;
                this.videoHeight = (int)(this.videoWidth * this.aspectRatio);

                marginLeft = 0;
                marginTop = (statusBarHeight - this.videoHeight) / 2;


            } else {
                this.videoHeight = statusBarHeight;
                this.videoWidth = (int)(this.videoHeight / this.aspectRatio);

                marginTop = 0;
                marginLeft = (navBarWidth - this.videoWidth) / 2;

            }


        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.videoWidth, this.videoHeight);
        layoutParams.setMargins(marginLeft, marginTop, marginLeft, marginTop);

        this.mPreview.setLayoutParams(layoutParams);
        if (Build.VERSION.SDK_INT < 18) {
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(this.videoWidth, 200);
            mediaController.setLayoutParams(layoutParams2);
        }

        // Setting the flag enables the back-key and onPause handling; the field mp, not the
        // callback argument, is started.
        isPreparedFlag = true;
        this.dismissProgressDialog();

        mp.start();
    }


    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        // At the end of playback the controller is hidden if it is showing.
        if (mediaController.isShowing()) {
            hideMediaController();
        }
    }


    @Override
    public void start() {
        // This method and the ones below let the MediaController drive mp; each returns 0 or false
        // while no player exists.
        if (mp != null) {
            mp.start();
        }

    }


    @Override
    public void pause() {
        if (mp != null) {
            mp.pause();
        }

    }

    @Override
    public int getDuration() {

        return (mp != null) ? mp.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {

        return  (mp != null) ? mp.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int i) {

        if (mp != null) {
            mp.seekTo(i);
        }

    }

    @Override
    public boolean isPlaying() {
        return (mp != null) ? mp.isPlaying() : false ;
    }

    @Override
    public int getBufferPercentage() {
        // No buffering progress is reported; the controller always sees 0.
        return 0;
    }

    @Override
    public boolean canPause() {
        // Pausing and seeking both ways are always offered to the controller.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // Always 0, whatever the player's session.
        return 0;
    }

    @Override
    public int getLayoutId() {
        // Layout resource that the base class inflates.
        return R.layout.view_fragment_media_play;
    }

    /**
     * A local HTTP server that relays requests to the repository, reusing the fragment's
     * credentials and a shared RepositoryLogin.
     */
    private class WebServer extends NanoHTTPD {

        private RepositoryLogin repositoryLogin;
        private FileManager fm;

        /**
         * 対象リポジトリ
         */
        private WebDavRepository wdr;

        private MediaViewFragment fragment;

        /**
         * constractor.
         *
         * @param fragment fragment
         */
        public WebServer(MediaViewFragment fragment) {
            // Binds to PORT and starts listening at once; if start throws IOException, the trace
            // is printed and the object is still built.
            super(PORT);

            this.fragment = fragment;

            try {
                start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {

            // Stays null when login fails, a GetResourceTask is running, or the repository answers
            // with neither 200 nor 206.
            Response response = null;

            String set_cookie_data = null;

            try {

                // Requests are served only after login succeeds and while no GetResourceTask is
                // marked as running.
                if (login() && !GetResourceTask.isExecGetResource) {

                    // set local credentials
                    UsernamePasswordCredentials creds = new UsernamePasswordCredentials(ProselfApp.localServerUser, ProselfApp.localServerPassword);
                    /* Create the header. */
                    BasicScheme basicScheme = new BasicScheme();
                    Header authorizationHeader = basicScheme.authenticate(creds, new HttpGet());

                    // set cookie
                    if (headers.get("cookie") == null || headers.get("cookie").indexOf("PROSELF_CLIENT_BA=" + authorizationHeader.getValue()) == -1) {

                        // set headers
                        if (authorizationHeader.getValue().equals(headers.get("basic_auth"))) {
                            set_cookie_data = authorizationHeader.getValue();
                        } else {
                            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, null, null);
                        }
                    }

                    // Replaces the caller's user agent with the app's own before the headers are
                    // forwarded to the repository.
                    headers.remove("user-agent");
                    headers.put("user-agent", "KFS-Client-for-Android/" + ProselfApp.getVersionName());

                    String repositoryAbsolutePath = uri;
                    while (repositoryAbsolutePath.startsWith("//")) {
                        repositoryAbsolutePath = repositoryAbsolutePath.substring(1, repositoryAbsolutePath.length());
                    }

                    // The repository domain is stripped from the request path before it is split
                    // into folder and name for FileManager.getMethod.
                    String proselfHome = RepositoryPreferences.getDomain(fragment.getActivity(), fragment.getIndex());
                    String path = PathUtils.removeDomain(proselfHome, repositoryAbsolutePath);

                    String resourceName = PathUtils.getResourceName(path);
                    String resourcePath = PathUtils.getResourcePath(path);

                    // The remaining request headers, such as a Range header, are forwarded
                    // unchanged.
                    HttpResponse httpResponse = fm.getMethod(resourcePath, resourceName, null, headers);

                    HttpEntity entity = httpResponse.getEntity();
                    InputStream is = entity.getContent();

                    StatusLine statusLine = httpResponse.getStatusLine();

                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        // 200 and 206 are relayed with the entity's content length and an empty
                        // MIME type; the stream is passed through, not copied.
                        response = newFixedLengthResponse(Response.Status.OK, "", is, entity.getContentLength());
                    } else if (statusLine.getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
                        response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "", is, entity.getContentLength());
                    }

                    if (set_cookie_data != null) {
                        // Path "/" makes the browser send the cookie with every later request to
                        // this server.
                        response.addHeader("Set-Cookie", "PROSELF_CLIENT_BA=" + set_cookie_data + ";path=/");
                    }

                }

            } catch (MethodException e) {
                e.printStackTrace();
            } catch (HttpClientException e) {
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (FailedProselfLoginException e) {
                e.printStackTrace();
            } catch (AuthenticationException e) {
                e.printStackTrace();
            }

            return response;
        }


        /**
         * Login.（Proself）
         *
         * @return result login
         * @throws FailedProselfLoginException error Login
         */
        private boolean login() throws FailedProselfLoginException {

            // Reuses the RepositoryLogin cached in ProselfApp under a key built from the
            // fragment's credentials and path; a new login is cached whether or not it succeeds.
            boolean result = true;

            int index = fragment.getIndex();
            String user = fragment.getUser();
            String password = fragment.getPassword();
            String proxyUser = fragment.getProxyUser();
            String proxyPassword = fragment.getProxyPassword();
            String path = fragment.getPath();

            String key = ProselfApp.createKeyString(index, user, password, proxyUser, proxyPassword, path);
            this.repositoryLogin = ProselfApp.getRepositoryLogin(key);


            if (this.repositoryLogin == null) {

                this.repositoryLogin = new RepositoryLogin(fragment.context, index, user, password, proxyUser, proxyPassword, path);

                // A login() return of 0 means success; any other value makes this method return
                // false.
                if (this.repositoryLogin.login() == 0) {
                    fm = this.repositoryLogin.getFileManager();
                    wdr = this.repositoryLogin.getWebDavRepository();

                } else {
                    // error
                    result = false;
                }
                ProselfApp.setRepositoryLogin(key, this.repositoryLogin);

            } else {

                fm = this.repositoryLogin.getFileManager();

                // A cached login without a FileManager is replaced with a fresh login when the
                // fragment has a context; the result stays true on this branch.
                if (fm == null) {

                    if (MediaViewFragment.this.context != null) {
                        this.repositoryLogin = new RepositoryLogin(MediaViewFragment.this.context, index, user, password, proxyUser, proxyPassword, path);

                        if (this.repositoryLogin.login() == 0) {
                            fm = this.repositoryLogin.getFileManager();
                            wdr = this.repositoryLogin.getWebDavRepository();
                        }

                        ProselfApp.setRepositoryLogin(key, this.repositoryLogin);

                    }

                } else {
                    wdr = this.repositoryLogin.getWebDavRepository();
                }
            }

            return result;
        }
    }

}
