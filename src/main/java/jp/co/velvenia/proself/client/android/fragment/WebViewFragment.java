/*
 * Shows one file, either inside a WebView or by handing it to another app. Under
 * ViewfileServerActivity it first requests the resource detail through GetResourceDetailTask;
 * loadFromCache can match that detail against cached copies. Under ViewfileActivity it loads the
 * path directly. A path starting with "/" is fetched through GetResourceTask with the stored
 * credentials. setWebViewResource picks the display by MIME type: text goes straight into the
 * WebView; images go through an embedded NanoHTTPD server that serves an asset page and only the
 * file now shown; other types go out through an ACTION_VIEW intent. The server starts in
 * onCreateView and stops in onDestroyView. Short taps toggle full screen.
 */
package jp.co.velvenia.proself.client.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.activity.ViewfileActivity;
import jp.co.velvenia.proself.client.android.activity.ViewfileServerActivity;
import jp.co.velvenia.proself.client.android.data.RepositoryResourceDetail;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import fi.iki.elonen.NanoHTTPD;
import jp.co.velvenia.proself.client.android.task.GetResourceDetailTask;
import jp.co.velvenia.proself.client.android.task.GetResourceTask;
import jp.co.velvenia.proself.client.android.task.event.GetCacheDetailTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.GetResourceTaskHandler;
import jp.co.velvenia.proself.client.android.util.ApplicationUtils;
import jp.co.velvenia.proself.client.android.util.FileUtils;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;
import jp.co.velvenia.proself.client.android.widget.layout.ScrollLayout;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;

public class WebViewFragment extends AbstTaskFragment implements View.OnSystemUiVisibilityChangeListener {
    /**
     * The embedded server listens on this port, and the image URL in setWebViewResource targets
     * it, so both depend on this one value.
     */
    private static final int PORT = 8888;
    private String path = null;
    /**
     * This is the URI last given to the WebView by setWebViewResource. It enables the Open menu
     * item and is the only file the embedded server will stream.
     */
    private String uriStr = null;
    public WebView webView = null;
    public GetResourceTask task;
    private Window window;
    private View menu;
    private View mainView;
    private WebServer webServer;
    /**
     * It makes the first onResume the only one that loads content, so returning to the fragment
     * does not reload.
     */
    private boolean resumed = false;
    /**
     * It tracks the immersive state for the tap toggle on KitKat and later.
     */
    private boolean fullScreenFlag = false;
    private boolean pdfFlag = false;

    public static WebViewFragment newInstance(String path) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The credentials travel in the arguments. onCreate copies them into the task fragment, and
     * load and loadServerFileDetail pass them to their tasks.
     */
    public static WebViewFragment newInstance(int index, String user, String password, String proxy_user, String proxy_password, String path) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putString("user", user);
        args.putString("password", password);
        args.putString("proxy_user", proxy_user);
        args.putString("proxy_password", proxy_password);
        args.putString("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments take precedence. The saved path is read only when there are no arguments, and
        // a missing index defaults to -1.
        if(args != null) {
            setIndex(args.getInt("index", -1));
            setUser(args.getString("user"));
            setPassword(args.getString("password"));
            setProxyUser(args.getString("proxy_user"));
            setProxyPassword(args.getString("proxy_password"));
            path = args.getString("path");
        }else if(savedInstanceState != null){
            // 保存したパスを取得
            path = savedInstanceState.getString("path");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 現在のActivityを取得
        FragmentActivity activity = getActivity();
        if(activity!=null){
            // Initialization and the first load run once per fragment instance.
            if(!resumed) {
                resumed = true;
                initContext();
                initParams(activity);
                resetView();
                updateView();
            }
        } else {
            finishFragment(false);
        }
    }

    @Override
    public void initFragmentMenu(){
        super.initFragmentMenu();
        setMenuItemVisible(R.id.action_open, true);  // 開く
        // Open becomes usable only after setWebViewResource has set a URI and while the WebView
        // still exists.
        if(webView != null && uriStr != null) {
            setMenuItemEnabled(R.id.action_open, true);
        } else {
            setMenuItemEnabled(R.id.action_open, false);
        }
        setMenuItemVisible(R.id.action_go_parent, true);
        setMenuItemText(R.id.action_go_parent, R.string.back);
    }

    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu fragmentMenu, View menuItemView) {
        this.requestFocus();
        int id = menuItemView.getId();
        boolean res = true;
        if(id == R.id.action_go_parent){
            finishFragment(true);
        } else if(id == R.id.action_open){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // On N and later, the file URI's path is wrapped by the FileProvider with authority
            // appId + ".fileprovider" and granted read and write. Older versions pass the file URI
            // as is.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setDataAndType(FileProvider.getUriForFile(
                        context,
                        ApplicationUtils.getAppId() + ".fileprovider",
                        new File(Uri.parse(uriStr).getPath())),
                        FileUtils.getMimeType(uriStr));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.parse(uriStr), FileUtils.getMimeType(uriStr));
            }
            try {
                startActivity(intent);
            } catch(Exception e){
                System.out.println(e);
            }
        } else if(id == R.id.action_up_separator){
            // Up moves SERVER_LOCAL to LOCAL and SERVER to SERVER_LOCAL; down mirrors it. From any
            // other last page, nothing changes.
            if(getActivity() instanceof ScrollActivity){
                ScrollActivity activity = (ScrollActivity)getActivity();
                if(activity.getLastPage() == ScrollLayout.PAGE_SERVER_LOCAL){
                    activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_LOCAL);
                }else if(activity.getLastPage() == ScrollLayout.PAGE_SERVER){
                    activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER_LOCAL);
                }
            }
        } else if(id == R.id.action_down_separator){
            if(getActivity() instanceof ScrollActivity){
                ScrollActivity activity = (ScrollActivity)getActivity();
                if(activity.getLastPage() == ScrollLayout.PAGE_SERVER_LOCAL){
                    activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER);
                }else if(activity.getLastPage() == ScrollLayout.PAGE_LOCAL){
                    activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER_LOCAL);
                }
            }
        } else {
            res = false;
        }
        // Only unhandled menu ids fall through to the superclass.
        return !res?super.onFragmentMenuItemSelected(fragmentMenu, menuItemView):res;
    }

    private void initParams(Activity activity) {
    }

    private void resetView(){
    }

    // 共通機能
    public int getLayoutId() {
        return R.layout.view_fragment_webview;
    }

    private void updateView() {
        final Activity activity = getActivity();
        // The host activity type chooses the source. Under any other activity, nothing is loaded.
        if(activity instanceof ViewfileServerActivity){
            loadServerFileDetail(path);
        } else if(activity instanceof ViewfileActivity) {
            load(path);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // 表示状態を保持
        outState.putString("path", path);
        // The display name is saved alongside the path, but onCreate reads back only the path.
        outState.putString("displayname", getDisplayName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initView();

        // Each new view builds a server, and the WebServer constructor starts it right away.
        webServer = new WebServer(this);
        return view;
    }

    private void load(String path){
        // Paths starting with "/" are fetched through GetResourceTask with the stored credentials.
        // Other values are shown directly, posted to a Handler so setWebViewResource runs after
        // the current call returns.
        if(path!=null && path.startsWith("/")) {
            String[] params = new String[]{
                    Integer.toString(getIndex()),
                    getUser(),
                    getPassword(),
                    getProxyUser(),
                    getProxyPassword(),
                    path
            };
            task = new GetResourceTask(getActivity());
            GetResourceTaskHandler handler = new GetResourceTaskHandler(this, task);
            startTask(task, handler, params);
        } else {
            Handler hdl = new Handler();
            hdl.post(new Runnable() {
                @Override
                public void run() {
                    setWebViewResource(path);
                }
            });
        }
    }

    private void loadServerFileDetail(String fileName) {
        String[] params = new String[]{
                Integer.toString(getIndex()),
                getUser(),
                getPassword(),
                getProxyUser(),
                getProxyPassword(),
                getPath()
        };
        GetCacheDetailTaskHandler handler = new GetCacheDetailTaskHandler(this);
        startTask(new GetResourceDetailTask(), handler, params);
    }

    /**
     * It scans the cache directory's ".filestorage" folder, and the first file that matches the
     * server detail is shown. If none matches, it falls back to load(path). Any exception ends the
     * method without showing anything.
     */
    public void loadFromCache(RepositoryResourceDetail obj){
        try {
            String md5Server = obj.getMd5();
            long lastModifiedServer = obj.getModTime();
            long lengthServer = obj.getSize();

            Context ctx = context;
            File dirCache = ctx.getExternalCacheDir();
            File dirStg = new File(dirCache.getAbsolutePath() + "/.filestorage");
            // Creating the folder means listFiles gets a directory to list; for a path that is not
            // a directory, listFiles returns null.
            if (!dirStg.exists()) {
                dirStg.mkdirs();
            }
            File[] files = dirStg.listFiles();

            for(int i=0; i < files.length; i++) {
                File file = files[i];
                long lastModifiedCache = file.lastModified();
                long lengthCache = file.length();
                FileInputStream fi = new FileInputStream(file);
                // The whole cached file is read to compute its digest. encodeHex gives lowercase
                // hex, which is compared with equals against the server value.
                byte[] md5Digest = DigestUtils.md5(fi);
                fi.close();
                String md5Cache = new String(Hex.encodeHex(md5Digest));

                // Either test is enough. For example, a cached file of 1024 bytes whose
                // lastModified equals the server mod time is used even if its MD5 differs.
                if (md5Server.equals(md5Cache) || (lastModifiedServer == lastModifiedCache && lengthServer == lengthCache)) {
                    setWebViewResource(file.getAbsolutePath());
                    return;
                }
            }
            load(path);
        } catch(Exception e){
        }
    }

    public void onDestroyView() {
        // The WebView is torn down before the superclass destroys the view. The server is then
        // stopped and nulled, so the next onCreateView starts a fresh one.
        releaseWebView();

        super.onDestroyView();

        if(webServer != null) {
            webServer.stop();
            webServer = null;
        }
    }

    // WebView初期化
    protected void initView()
    {
        // The window is kept so onSystemUiVisibilityChange can set or clear FLAG_FULLSCREEN.
        window = getActivity().getWindow();
        webView = (WebView) rootView.findViewById(R.id.webView);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        CustomWebViewClient client = new CustomWebViewClient();
        webView.setWebViewClient(client);
        menu = findViewById(R.id.menu);
        menu.setBackgroundColor(0xFF000000);
        mainView = findViewById(R.id.main_view);
        // Touches on the main view go to onTouch, which toggles full screen.
        mainView.setOnTouchListener(this);

        mainView.setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Visibility 0 means no system UI is hidden, so the menu comes back and the full-screen
        // flag is cleared. Any hidden flag hides the menu.
        if(visibility == 0) {
            menu.setVisibility(View.VISIBLE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            menu.setVisibility(View.GONE);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a release within 150 ms of the press counts as a tap. Before KitKat a tap only
        // hides navigation; from KitKat on it switches between visible and immersive.
        if(event.getAction() == MotionEvent.ACTION_UP && event.getEventTime() - event.getDownTime() < 150) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                mainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else {
                if (fullScreenFlag) {
                    mainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    fullScreenFlag = false;
                } else {
                    mainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    fullScreenFlag = true;
                }
            }
        }
        // The event is still passed to the view's own touch handling.
        return v.onTouchEvent(event);
    }

    protected void releaseWebView() {
        if (webView != null) {
            if (rootView != null) {
                ((ViewGroup) rootView).removeView(webView);
            }
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            unregisterForContextMenu(webView);
            webView.removeAllViews();
            try {
                webView.setVisibility(android.view.View.GONE);
                webView.destroy();
            } catch (Exception e) {
            }
            webView = null;
        }
    }

    public void setWebViewResource(String file){
        // The Basic auth value for the local server user is sent as a "basic_auth" request header,
        // which WebServer.serve compares. If authenticate throws, the map stays empty and the
        // server answers 401 unless the cookie is present.
        HashMap<String,String> headers = new HashMap<String,String>();
        try {
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(ProselfApp.localServerUser, ProselfApp.localServerPassword);
            Header authHeader = new BasicScheme().authenticate(credentials, new HttpGet());
            headers.put("basic_auth", authHeader.getValue());
        } catch (AuthenticationException e) {
            e.printStackTrace();
        }

        String mimeType = FileUtils.getMimeType(file);
        // This fallback applies only when FileUtils finds no type. Only all-lowercase or
        // all-uppercase forms of the three extensions match, so mixed case leaves the type null.
        if(mimeType == null) {
            // The extension is the text after the last dot. With no dot, lastIndexOf gives -1 and
            // the whole name is used.
            String ext = file.substring(file.lastIndexOf(".") + 1, file.length());
            if(ext.equals("xdw") || ext.equals("XDW")) {
                mimeType = "application/vnd.fujixerox.docuworks";
            } else if(ext.equals("numbers") || ext.equals("NUMBERS")) {
                mimeType = "application/vnd.apple.numbers";
            } else if(ext.equals("pages") || ext.equals("PAGES")) {
                mimeType = "application/vnd.apple.pages";
            }
        }
        String ext = file.substring(file.lastIndexOf(".") + 1, file.length());
        String uri = "";
        if(file.startsWith("/")) {
            uri = "file://" + file;
        } else {
            uri = file;
        }
        uriStr = uri;

        setFragmentMenuTitle(PathUtils.getResourceName(file));
        initFragmentMenu();

        // Lowercase "tif" and "rtf" always go to an external app. On success the fragment closes;
        // on failure only a toast shows and the fragment stays open.
        if(ext.equals("tif") || ext.equals("rtf")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setDataAndType(FileProvider.getUriForFile(
                        context,
                        ApplicationUtils.getAppId() + ".fileprovider",
                        new File(Uri.parse(uri).getPath())),
                        mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.parse(uri), mimeType);
            }
            try {
                startActivity(intent);
                finishFragment(true);
            } catch (Exception e) {
                Toast.makeText(context, R.string.failure_open_file, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if(mimeType!=null) {
            // Any type containing "text" is loaded directly, with the detected charset set as the
            // default encoding when found. Plain text turns off overview mode and the wide
            // viewport so lines fit the screen width.
            if (mimeType.indexOf("text") != -1) {
                String charset_name = FileUtils.detectCharset(file);
                if(charset_name != null) {
                    webView.getSettings().setDefaultTextEncodingName(charset_name);
                }

                if (mimeType.equals("text/plain")) {
                    webView.getSettings().setLoadWithOverviewMode(false);
                    webView.getSettings().setUseWideViewPort(false);
                }
                webView.loadUrl(uri);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setSupportZoom(true);
            } else if (mimeType.indexOf("image") != -1) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl("http://localhost:" + PORT + "/android_asset/image/imageView.html?file=" + Uri.parse(uri), headers);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setDataAndType(FileProvider.getUriForFile(
                            context,
                            ApplicationUtils.getAppId() + ".fileprovider",
                            new File(Uri.parse(uri).getPath())),
                            mimeType);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    intent.setDataAndType(Uri.parse(uri), mimeType);
                }
                try {
                    startActivity(intent);
                    finishFragment(true);
                } catch (Exception e) {
                    // Here the fragment is finished on failure too, unlike the tif/rtf branch.
                    finishFragment(true);
                    Toast toast = Toast.makeText(context, R.string.failure_open_file, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, -100);
                    toast.show();
                }
            }
            this.requestFocus();
        } else {
            // With no known type, the fragment closes and shows a toast.
            finishFragment(true);
            Toast toast = Toast.makeText(context, R.string.failure_open_file, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, -100);
            toast.show();
        }
    }

    @Override
    public boolean canDestroy(){
        return super.canDestroy();
    }

    class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The progress dialog shown at each page start is dismissed by onPageFinished or
            // onReceivedError.
            showProgressDialog(null);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissProgressDialog();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view,url);
        }

        // 画面表示中に通信エラーが発生するとcallback.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            dismissProgressDialog();
        }
        // 証明書エラー時は読み込みを中止する
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Certificate errors always cancel the load, with no prompt.
            handler.cancel();
        }
    }


    private class WebServer extends NanoHTTPD {
        private WebViewFragment fragment;

        public WebServer(WebViewFragment fragment) {
            super(PORT);
            this.fragment = fragment;
            try {
                // A start failure, such as the port being taken, is only printed.
                start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> params, Map<String, String> files) {
            Response res = null;
            try {
                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(ProselfApp.localServerUser, ProselfApp.localServerPassword);
                Header authHeader = new BasicScheme().authenticate(credentials, new HttpGet());
                String newCookie = null;
                // A request passes when its cookie contains "PROSELF_CLIENT_BA=" plus the auth
                // value. Otherwise its "basic_auth" header must equal that value, or it gets 401.
                // Requests that pass by header get the cookie set with path "/", so later requests
                // carrying only the cookie are accepted.
                if(headers.get("cookie") != null && headers.get("cookie").indexOf("PROSELF_CLIENT_BA=" + authHeader.getValue()) != -1) {
                } else {
                    if(!authHeader.getValue().equals(headers.get("basic_auth"))) {
                        return newFixedLengthResponse(Response.Status.UNAUTHORIZED, null, null);
                    }
                    newCookie = authHeader.getValue();
                }

                headers.remove("user-agent");
                headers.put("user-agent", "KFS-Client-for-Android/" + ProselfApp.getVersionName());
                InputStream in = null;
                String ext = null;
                if(uri.startsWith("/file://")) {
                    ext = uri.substring(8, uri.length());
                    if(!isCurrentFile(ext)) {
                        return newFixedLengthResponse(Response.Status.FORBIDDEN, null, null);
                    }
                    in = new FileInputStream(ext);
                } else {
                    AssetManager assetManager = fragment.getResources().getAssets();
                    // "/android_asset/" is 15 characters, so "/android_asset/image/imageView.html"
                    // opens "image/imageView.html" from the assets.
                    ext = uri.substring(15, uri.length());
                    in = assetManager.open(ext);
                }
                String mimeType = FileUtils.getMimeType(ext);
                // The stream is sent chunked, typed by the MIME type of the path or asset name.
                res = newChunkedResponse(Response.Status.OK, mimeType, in);
                if(newCookie != null) {
                    res.addHeader("Set-Cookie", "PROSELF_CLIENT_BA=" + newCookie + ";path=/");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (AuthenticationException e) {
                e.printStackTrace();
            }

            // After an IOException or AuthenticationException, res is still null.
            return res;
        }

        private boolean isCurrentFile(String filePath) throws IOException {
            String current = fragment.uriStr;
            if(current == null || !current.startsWith("file://")) {
                return false;
            }
            File requested = new File(filePath).getCanonicalFile();
            File shown = new File(current.substring(7)).getCanonicalFile();
            return requested.equals(shown);
        }
    }
}
