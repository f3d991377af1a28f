package jp.co.velvenia.proself.client.android.fragment;

import android.content.Intent;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belladati.httpclientandroidlib.Header;
import com.belladati.httpclientandroidlib.HttpEntity;
import com.belladati.httpclientandroidlib.HttpResponse;
import com.belladati.httpclientandroidlib.StatusLine;
import com.belladati.httpclientandroidlib.auth.AuthenticationException;
import com.belladati.httpclientandroidlib.auth.UsernamePasswordCredentials;
import com.belladati.httpclientandroidlib.client.methods.HttpGet;
import com.belladati.httpclientandroidlib.impl.auth.BasicScheme;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.RepositoryResourceDetail;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.lib.CustomMediaController;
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

/**
 * 音声ファイル閲覧用Fragment
 *
 */
public class AudioViewFragment extends AbstTaskFragment implements
        MediaController.MediaPlayerControl,
        View.OnAttachStateChangeListener,
        MediaPlayer.OnPreparedListener,
        View.OnKeyListener,
        MediaPlayer.OnCompletionListener {
	private WebServer webServer = null;
	/**
	 * A fixed local port. If it is already bound, start() throws IOException, which the WebServer
	 * constructor prints and ignores, leaving the server not listening.
	 */
	private static final int PORT = 8888;
	/**
	 * Created in onCreateView and set to null after every release(), so a non-null value always
	 * means a player that has not been released.
	 */
	private MediaPlayer mediaPlayer = null;
	private CustomMediaController mediaController = null;
	private String path;
    /**
     * The path last passed to playAudio. The Open menu item and the loadFromCache fallback reuse
     * it, and it stays null until playAudio has run.
     */
    private String cachePath;
    public GetResourceTask task;
    private String argPath;
    /**
     * Becomes true only in onPrepared and never resets. Before that, the back key and onPause
     * leave the player alone.
     */
    private boolean isPreparedFlag = false;

    /**
     * コンストラクタ
     */
    public AudioViewFragment() {
		// Required empty public constructor
	}

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Packs the repository index, both credential pairs and the path into the arguments Bundle.
     * onCreateView reads the path back under the key "path".
     */
    public static AudioViewFragment newInstance(int index, String loginId, String password,
                                                String appLoginId, String appPassword,
                                                String path) {
		AudioViewFragment f = new AudioViewFragment();
		Bundle args = new Bundle();
        args.putInt("index", index);
        args.putString("user", loginId);
        args.putString("password", password);
        args.putString("proxy_user", appLoginId);
        args.putString("proxy_password", appPassword);
        args.putString("path", path);
		f.setArguments(args);
		return f;
	}

    public static AudioViewFragment newInstance(String path) {
        // For callers with no repository context: index -1 and the null credentials are stored as
        // they are, next to the path.
        return newInstance(-1, null, null, null, null, path);
    }

    /**
     * 音声ファイルを再生する
     */
    public void playAudio(String path) {
        // Recorded before setDataSource, so the Open menu item refers to the file being played.
        cachePath = path;
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The listeners are registered before prepare(), so the prepared and completion
            // callbacks are in place when the player reaches those states.
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            try {
                if (mediaPlayer != null) {
                    // prepare() is synchronous and blocks the calling thread until the source is
                    // ready. On IOException the activity is finished with
                    // RESULT_MEDIA_OR_AUDIO_PREPARE_FAILED.
                    mediaPlayer.prepare();
                }
            } catch (IOException e) {
                getActivity().setResult(RESULT_MEDIA_OR_AUDIO_PREPARE_FAILED);
                getActivity().finish();
            }

            // The progress dialog stays up until onPrepared dismisses it. Cancelling it tears the
            // player down and closes the fragment.
            showProgressDialog(new AbstDialogFragment.DialogListener<Void>() {
                @Override
                public void onPositiveClick(Void output) {

                }

                @Override
                public void onNegativeClick(Void output) {

                }

                @Override
                public void onCancel() {
			        // reset, stop and release leave the player unusable. Nulling the field makes
			        // the control methods return their defaults instead of touching it.
			        if (mediaPlayer != null) {
                        mediaPlayer.reset();
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    finishFragment(true);
                }
            });
        } catch (IOException e) {
            getActivity().setResult(RESULT_MEDIA_OR_AUDIO_PREPARE_FAILED);
            getActivity().finish();
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		Bundle args = getArguments();

		if(args != null) {
			path = args.getString("path");
        }
        if(!path.startsWith("file://")) {
             webServer = new WebServer(AudioViewFragment.this);
        }


        mediaPlayer = new MediaPlayer();
        mediaController = new CustomMediaController(getActivity());

        // The controller drives playback through this fragment's MediaPlayerControl methods, not
        // through mediaPlayer directly.
        mediaController.setMediaPlayer(this);

        mediaController.setAnchorView(view);
        mediaController.addOnAttachStateChangeListener(this);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(this);
        view.setOnTouchListener(this);

        // A remote file first has its details fetched in the background, and the task handler
        // receives this fragment. A local file is played immediately.
        if(!path.startsWith("file://")) {
            loadServerFileDetail(path);
        } else {
            playAudio(path);
        }
	    return view;
	}

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The back key is handled here only after preparation. The method always returns false, so
        // the key event still goes on to other handlers.
        if (keyCode == KeyEvent.KEYCODE_BACK && isPreparedFlag) {
            mediaController.hide();
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if(webServer != null) {
                webServer.stop();
                webServer = null;
            }
            finishFragment(true);
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch on anything except the back menu item shows the controller with timeout 0 if
            // it is hidden.
            if (v.getId() != R.id.action_go_parent && !mediaController.isShowing()) {
                mediaController.show(0);
            }
        }
        // Returning true consumes every touch on the view.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPreparedFlag = true;
        mediaController.setEnabled(true);

        TextView title = (TextView)(findViewById(R.id.time_current));
        // getMeasuredWidthAndState packs measurement state flags into its high bits, which are
        // normally zero, so this is usually the plain measured width.
        int measuredWidth = title.getMeasuredWidthAndState();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;

        SeekBar seek = (SeekBar)findViewById(R.id.mediacontroller_progress);
        // The seek bar gets the screen width minus two label widths. For example, a 1080 px screen
        // and a 120 px current-time label give 1080 - 240 = 840 px.
        ViewGroup.LayoutParams lparams = new LinearLayout.LayoutParams(width - measuredWidth * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
        seek.setLayoutParams(lparams);

        LinearLayout ll = (LinearLayout)findViewById(R.id.controller);
        ll.setVisibility(View.VISIBLE);
        // Closes the dialog opened in playAudio before playback begins and the controller is
        // shown.
        dismissProgressDialog();
        mp.start();
        mediaController.show(0);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Playback has ended, so only the controller's play/pause button state is refreshed.
        mediaController.updatePause();
    }

    /**
     * シークバーの幅を画面幅に合わせて変更する。
     */
    public void setVideoSizeOnConfigurationChange() {
        TextView title = (TextView)(findViewById(R.id.time_current));

        // Uses the laid-out width rather than the measured width that onPrepared uses. The width
        // calculation is otherwise the same as in onPrepared.
        int measuredWidth = title.getWidth();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;

        SeekBar seek = (SeekBar)findViewById(R.id.mediacontroller_progress);
        ViewGroup.LayoutParams lparams = new LinearLayout.LayoutParams(width - measuredWidth * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
        seek.setLayoutParams(lparams);
    }

    /**
     * FragmentMenu初期化処理
     */
	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();
		try {
			// The title is the URL-decoded last path segment; for example, "a%20b.mp3" is shown as
			// "a b.mp3".
			setFragmentMenuTitle(URLDecoder.decode(PathUtils.getResourceName(path), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		setMenuItemVisible(R.id.action_go_parent, true);
		setMenuItemText(R.id.action_go_parent, R.string.back);
        setMenuItemVisible(R.id.action_open, true);
	}

    /**
     * サーバーからファイルの詳細情報を取得する。
     * @param path
     */
    private void loadServerFileDetail(String path) {
        // Six positional parameters: index, user, password, proxy user, proxy password and path.
        // firstLoad builds its array in the same order.
        String[] params = new String[6];
        params[0] = Integer.toString(getIndex());
        params[1] = getUser();
        params[2] = getPassword();
        params[3] = getProxyUser();
        params[4] = getProxyPassword();
        params[5] = path;
        GetCacheDetailTaskHandler getCacheDetailTaskHandler = new GetCacheDetailTaskHandler(this);
        startTask(new GetResourceDetailTask(), getCacheDetailTaskHandler, params);
    }

    /**
     * キャッシュにあるファイルを開く
     * @param repositoryResourceDetail
     */
    public void loadFromCache(RepositoryResourceDetail repositoryResourceDetail) {
        // Takes the same matching steps as firstLoadFromCache, but a hit is opened in an external
        // app instead of the player, and a miss reopens cachePath.
        try {
            String md5 = repositoryResourceDetail.getMd5();
            long time = repositoryResourceDetail.getModTime();
            long size = repositoryResourceDetail.getSize();
            File cacheDir = context.getExternalCacheDir();
            // The cache folder under the external cache directory is created if missing, so
            // listFiles has a directory to read.
            File dir = new File(cacheDir.getAbsolutePath() + "/.filestorage");
            byte[] mDigest;
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File[] files = dir.listFiles();
            // Every cached file is read in full to hash it, so the cost grows with the cache size.
            // A file matches on (same MD5 and same name) or on (same modification time and same
            // size).
            for (int i = 0; i < files.length; i++) {
                long fileLastModified = files[i].lastModified();
                long fileLength = files[i].length();
                InputStream in = new FileInputStream(files[i]);
                mDigest = DigestUtils.md5(in);
                // Hex.encodeHex gives lowercase hexadecimal digits, which are compared with the
                // server MD5 by exact string equality.
                String fileMd5 = new String(Hex.encodeHex(mDigest));
                in.close();
                // A file with a different name still matches when both its modification time and
                // its length equal the server's values.
                if (((md5.equals(fileMd5)) && (repositoryResourceDetail.getName().equals(files[i].getName()))) ||
                        ((time == fileLastModified) && (size == fileLength))) {
                    setWebViewResource(files[i].getAbsolutePath());
                    return;
                }
            }
            // No cached copy matched, so the file last given to playAudio is opened externally.
            // Any exception in the loop ends the method with nothing opened.
            load(cachePath);
        } catch (Exception e2) {

        }
    }

    /**
     * キャッシュにあるファイルを再生し、なければサーバーから取得する
     * @param repositoryResourceDetail
     */
    public void firstLoadFromCache(RepositoryResourceDetail repositoryResourceDetail) {
        // The first pass after the detail lookup: a cached hit is played in the app, and a miss
        // starts a download of the repository path.
        try {
            String md5 = repositoryResourceDetail.getMd5();
            long time = repositoryResourceDetail.getModTime();
            long size = repositoryResourceDetail.getSize();
            File cacheDir = context.getExternalCacheDir();
            File dir = new File(cacheDir.getAbsolutePath() + "/.filestorage");
            byte[] mDigest;
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                long fileLastModified = files[i].lastModified();
                long fileLength = files[i].length();
                InputStream in = new FileInputStream(files[i]);
                mDigest = DigestUtils.md5(in);
                String fileMd5 = new String(Hex.encodeHex(mDigest));
                in.close();
                if (((md5.equals(fileMd5)) && (repositoryResourceDetail.getName().equals(files[i].getName()))) ||
                        ((time == fileLastModified) && (size == fileLength))) {
                    playAudio(files[i].getAbsolutePath());
                    return;
                }
            }
            // Passes the fragment's repository path, not cachePath, because nothing has been
            // played yet.
            firstLoad(path);
        } catch (Exception e2) {

        }
    }

    /**
     * ファイルを外部アプリで開く
     * @param path
     */
    private void load(String path) {
         setWebViewResource(path);
     }

    private void firstLoad(String path) {
        // Only absolute repository paths starting a download; a null path or a relative one does
        // nothing.
        if (path != null && path.startsWith("/")) {
            String[] params = new String[6];
            params[0] = Integer.toString(getIndex());
            params[1] = getUser();
            params[2] = getPassword();
            params[3] = getProxyUser();
            params[4] = getProxyPassword();
            params[5] = path;

            // The task is kept in the public field, and its handler receives both this fragment
            // and the task.
            task = new GetResourceTask(getActivity());
            GetResourceTaskHandler getResourceTaskHandler = new GetResourceTaskHandler(this, task);
            startTask(task, getResourceTaskHandler, params);
            // The dialog is dismissed right after the task is started, not when the task finishes.
            dismissProgressDialog();
        }
    }

    /**
     * ファイルを外部アプリで開く
     */
    public void setWebViewResource(String path) {
        Intent intent = null;
        Map<String, String> headers = new HashMap<String, String>();
        try {
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(ProselfApp.localServerUser, ProselfApp.localServerPassword);
            Header auth = new BasicScheme().authenticate(credentials, new HttpGet());
            headers.put("basic_auth", auth.getValue());
        } catch (AuthenticationException e) {
            e.printStackTrace();
        }

        String mineType = FileUtils.getMimeType(path);
        if(path.startsWith("/")) {
            path = "file://" + path;
        }
        // FileUtils.getMimeType decides whether the file can be offered to other apps at all. A
        // null type goes straight to the failure toast.
        if(mineType != null) {
            intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setDataAndType(FileProvider.getUriForFile(context, ApplicationUtils.getAppId() + ".fileprovider", new File(Uri.parse(path).getPath())), mineType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.parse(path), mineType);
            }
            try {
                startActivity(intent);
            } catch (Exception e) {
                finishFragment(true);
                Toast t = Toast.makeText(context, R.string.failure_open_file, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, -100);
                t.show();
            }
        } else {
            finishFragment(true);
            Toast t = Toast.makeText(context, R.string.failure_open_file, Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, -100);
            t.show();
        }
    }

    /**
     * FragmentMenuの選択処理
     * @param menu 選択されたFragmentMenu
     * @param view 選択されたMenuItem
     * @return falseの場合、指定されたViewには処理が行われず、呼び出し元の標準処理にフォールバックします。
     */
    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu menu, View view) {
        boolean isConsumed = false;
        switch(view.getId()) {
            case R.id.action_go_parent:
                finishFragment(true);
                isConsumed = true;
                break;
            case R.id.action_open:
                // Reopens the last played file externally. isConsumed stays false, so the
                // superclass handler also runs for this item.
                load(cachePath);
                break;
        }
        if(!isConsumed) {
            return super.onFragmentMenuItemSelected(menu, view);
        }
        return isConsumed;
    }

    @Override
    public void onViewAttachedToWindow(View v) {

    }

    @Override
    public void onViewDetachedFromWindow(View v) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fragment_audio_play;
    }

    @Override
    public boolean canPause() {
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
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        // Reports no buffering, so the controller shows no secondary progress.
        return 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Before preparation there is no playback to pause. mediaPlayer may already be null after
        // a back press.
        if (isPreparedFlag) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
            mediaController.hide();
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Stopping the server frees PORT, so the next instance of this fragment can bind it.
        if(webServer != null) {
            webServer.stop();
            webServer = null;
        }
        if (mediaController != null) {
            mediaController = null;
        }
        super.onDestroy();
    }

    @Override
    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
             mediaPlayer.pause();
        }
    }

    @Override
    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
           return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void seekTo(int i) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(i);
        }
    }

    @Override
    public boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        } else {
            return false;
        }
    }

    /**
     * A local HTTP server on PORT. It answers each GET by fetching the repository file through
     * FileManager and streaming the body back. Clients authenticate once with a basic_auth header,
     * which is then replaced by a cookie.
     */
    private class WebServer extends NanoHTTPD {
		private FileManager fileManager;
		private RepositoryLogin repositoryLogin;
		private WebDavRepository webDavRepository;
		private AudioViewFragment fragment;

		public WebServer(AudioViewFragment fragment) {
			super(PORT);
			this.fragment = fragment;
			try {
				// Listening begins as soon as the fragment constructs the server. A bind failure
				// is only printed.
				start();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		@Override
		public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parameters, Map<String, String> files) {
			try {
				// Requests are served only when repository login succeeds and no GetResourceTask
				// download is running. Otherwise the method falls through and returns null.
				if(this.login() && !GetResourceTask.isExecGetResource){

					UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(ProselfApp.localServerUser, ProselfApp.localServerPassword);

					Header auth = new BasicScheme().authenticate(credentials, new HttpGet());
					String basicAuth = null;
					// A request is accepted if its cookie already holds PROSELF_CLIENT_BA with the
					// expected value, or else if its basic_auth header equals that value. Any
					// other request gets 401.
					if(headers.get("cookie") == null || headers.get("cookie").indexOf("PROSELF_CLIENT_BA=" + auth.getValue()) == -1) {
						if(auth.getValue().equals(headers.get("basic_auth"))) {
							// Remembered so the response can set the cookie, and later requests
							// from the same client then pass by cookie.
							basicAuth = auth.getValue();
						} else {
							return newFixedLengthResponse(Response.Status.UNAUTHORIZED, null, null);
						}
					}

					// The request headers, with this user agent in place of the client's, are
					// passed on unchanged to getMethod.
					headers.remove("user-agent");
					headers.put("user-agent", "KFS-Client-for-Android/" + ProselfApp.getVersionName());
					// Collapses repeated leading slashes one at a time; for example, "///a/b"
					// becomes "/a/b".
					while(uri.startsWith("//")) {
						uri = uri.substring(1, uri.length());
					}
					String domain = RepositoryPreferences.getDomain(fragment.getActivity(), fragment.getIndex());

					// The repository domain is removed from the URI, and the remainder is split
					// into a directory and a file name for getMethod.
					String path = PathUtils.removeDomain(domain, uri);

					String dir = PathUtils.getResourcePath(path);
					String name = PathUtils.getResourceName(path);

					HttpResponse res = fileManager.getMethod(dir, name, null, headers);

					HttpEntity entity = res.getEntity();
					InputStream in = entity.getContent();

					Response response = null;
					StatusLine statusLine = res.getStatusLine();
					// Only 200 and 206 map to a response with the entity's length. Any other
					// status leaves response null, which is returned.
					if(statusLine.getStatusCode() == 200) {
						response = newFixedLengthResponse(Response.Status.OK, "", in, entity.getContentLength());
					} else if(statusLine.getStatusCode() == 206) {
						response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "", in, entity.getContentLength());
					}

					// The cookie is set only on the request that authenticated by header and
					// produced a response.
					if(basicAuth != null && response != null) {
						response.addHeader("Set-Cookie", "PROSELF_CLIENT_BA=" + basicAuth + ";path=/");
					}
					return response;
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
			// Every caught exception is printed, and the request then gets null from this method.
			return null;
		}

		/**
		 * Reuses the RepositoryLogin cached in ProselfApp under a key built from the fragment's
		 * six values, or logs in anew. Returns false only when a fresh login with no cached entry
		 * fails.
		 */
		private boolean login() throws FailedProselfLoginException {
			int index = fragment.getIndex();
			String user = fragment.getUser();
			String password = fragment.getPassword();
			String proxyUser = fragment.getProxyUser();
			String proxyPassword = fragment.getProxyPassword();
			String path = fragment.getPath();
			String key = ProselfApp.createKeyString(index, user, password, proxyUser, proxyPassword, path);
			repositoryLogin = ProselfApp.getRepositoryLogin(key);
			boolean isLogin = true;
			if (repositoryLogin == null) {
				repositoryLogin = new RepositoryLogin(fragment.context, index, user, password, proxyUser, proxyPassword, path);
				// login() returning 0 means success, and only then are fileManager and
				// webDavRepository taken from it.
				if (repositoryLogin.login() == 0) {
					this.fileManager = repositoryLogin.getFileManager();
					this.webDavRepository = repositoryLogin.getWebDavRepository();
				} else {
					isLogin = false;
				}
				// The login is cached even after a failed attempt, so the next request finds it
				// and takes the else branch.
				ProselfApp.setRepositoryLogin(key, repositoryLogin);
			} else {
				fileManager = repositoryLogin.getFileManager();
				// A cached login without a FileManager is replaced by a fresh login, which is also
				// cached whatever its outcome.
				if (fileManager == null) {
					if (context != null) {
						repositoryLogin = new RepositoryLogin(context, index, user, password, proxyUser, proxyPassword, path);
						if (repositoryLogin.login() == 0) {
							this.fileManager = repositoryLogin.getFileManager();
							this.webDavRepository = repositoryLogin.getWebDavRepository();
						}
						ProselfApp.setRepositoryLogin(key, repositoryLogin);
					}
				} else {
					webDavRepository = repositoryLogin.getWebDavRepository();
				}
			}
			return isLogin;
		}
		
	}

}
