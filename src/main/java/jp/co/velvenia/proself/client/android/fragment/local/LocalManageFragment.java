/*
 * Hosts the local-storage side of a pane: it reacts to FragmentEvents from its children by pushing
 * child fragments (folder listings, destination selectors, a web view) through startFragment or by
 * starting the detail activity, and passes events it does not consume to the superclass. Several
 * events rebuild a stack of folder listings or selectors, one per path level, so that back
 * navigation climbs the folder tree. The boolean "moveToApplicationFolderFlag" in the "local"
 * SharedPreferences (default true) and a segment count of the external storage directory decide
 * which levels are pushed. A check count, recorded when a selection starts and cleared to -1 when
 * it ends, marks the back-stack depth to return to.
 */
package jp.co.velvenia.proself.client.android.fragment.local;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.LocalResourceDetailActivity;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.fragment.WebViewFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstDestinationSelectFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstManageFragment;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEventListener;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryDestinationSelectFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryManageFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.util.SDCardUtils;
import jp.co.velvenia.proself.client.android.util.StorageUtils;

/**
 * Manager fragment for one pane; the pane is identified by the parent container id
 * (R.id.first_content or R.id.second_content).
 */
public class LocalManageFragment extends AbstManageFragment {

    /**
     * Shared by every instance, because it is static; each listing or top-list fragment created
     * here copies its current value through setLocalOneBackFlag when it is created.
     */
    static public boolean localManageOneBackFlag=false;

    @Override
    public AbstFragment createFirstFragment() {

        String path = SDCardUtils.getLocalPath(context);

        if(getParentContainerId() == R.id.first_content){
            if( AppPreferences.getFirstBootLocalPath(getActivity()) != null ){
                path=AppPreferences.getFirstBootLocalPath(context);
            }
        }
        else if(getParentContainerId() == R.id.second_content){
            if( AppPreferences.getSecondBootLocalPath(getActivity()) != null ){
                path=AppPreferences.getSecondBootLocalPath(context);
            }
        }

        // The first child is always the top-level storage list, created with true and given this
        // manager's container id so the child knows which pane it belongs to.
        LocalTopResourceListFragment fragment = LocalTopResourceListFragment.newInstance(true);
        fragment.setParentContainerId(getParentContainerId());
        return fragment;
    }

    /**
     * The container id is set on the instance directly, and the arguments are an empty Bundle.
     */
    public static LocalManageFragment newInstance(int parentContainerId) {
        LocalManageFragment fragment = new LocalManageFragment();
        fragment.setParentContainerId(parentContainerId);
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns true when the event is consumed here; any case that leaves isHandlingEvent false
     * also lets the superclass handle the same event afterwards.
     */
    @Override
    public boolean onFragmentEvent(FragmentEvent event) {

        boolean isHandlingEvent = true;
        int eventType = event.getEventType();
        final Intent data = event.getEventData();
        // Read once for the cases that use it; it is null when the event carries no intent.
        final String path = (data != null)? data.getStringExtra("path") : null;

        switch (eventType) {
            case FragmentEvent.GET_REPOSITORY_RESOURCE_LIST:
                // The index defaults to -1 when absent; startDestinationSelectFragment(String,
                // int) only records upload state for an index of 0 or more.
                startDestinationSelectFragment(data.getStringExtra("path"), data.getIntExtra("index",-1));
                break;
            case FragmentEvent.LOGOUT_BACK_TO_SERVER_LIST:
                // Forward to the repository pane, then let the parent handle it too
                if(getActivity() instanceof ScrollActivity) {
                    ScrollActivity act = (ScrollActivity) getActivity();
                    // Only a RepositoryManageFragment in the first pane receives the forwarded
                    // event; other fragments there are left alone.
                    Fragment frg = act.findFragmentById(R.id.first_content);
                    if(frg instanceof RepositoryManageFragment) {
                        ((FragmentEventListener)act.findFragmentById(R.id.first_content)).onFragmentEvent(event);
                    }
                }
                isHandlingEvent = false;
                break;

            case FragmentEvent.END_SELECT_DESTINATION:
                onEndSelectDestination(data);
                break;
            case FragmentEvent.SELECT_REPOSITORY:
                // A negative check count means no selection is in progress, so the current
                // back-stack depth is recorded only at the start; nested selection steps keep that
                // first value for onEndSelectDestination to pop back to.
                if (getCheckCount() < 0) {
                    setCheckCount(getBackStackCount());
                }
                startRepositoryListFragment();
                break;
            case FragmentEvent.SELECT_DESTINATION:
                if (getCheckCount() < 0) {
                    setCheckCount(getBackStackCount());
                }
                selectDestinationSelectFragment(data);
                break;

            case FragmentEvent.GET_LOCAL_TOP_LIST:
                startLocalTopListFragment();
                break;

            case FragmentEvent.GET_LOCAL_APPLICATION_FOLDER:
                startLocalResourceListFragment(path, true);
                break;

            case FragmentEvent.GET_LOCAL_RESOURCE_LIST: {
                String resourcePath = data.getStringExtra("path");
                // Both "/" and "" count as the top level, which becomes the listing's one-back
                // flag.
                boolean isTop = resourcePath.equals("/") || resourcePath.equals("");
                startLocalResourceListFragment(resourcePath, isTop);
                break;
            }

            case FragmentEvent.GET_LOCAL_RESOURCE_DETAIL:

                // The event's own intent is retargeted to the detail activity, so the extras the
                // child put on it reach the activity; the NO_LOCK action and REQUEST_WITH_NO_LOCK
                // go with that launch.
                data.setClass(context, LocalResourceDetailActivity.class);
                data.setAction("jp.co.velvenia.proself.client.android.action.NO_LOCK");
                startActivityForResult(data, REQUEST_WITH_NO_LOCK);
                break;

            case FragmentEvent.GET_LOCAL_DEEP_RESOURCE_LIST:

                // Rebuild the folder back stack from the storage root down to the given path
                if (path != null) {

                    // The storage root is stripped so that only the segments below it remain: with
                    // storage.path "/storage/emulated/0" and path
                    // "/storage/emulated/0/Download/a", backpath becomes "/Download/a".
                    // replaceFirst reads storage.path as a regular expression.
                    StorageUtils.LocalStorage storage = StorageUtils.getStorage(path);
                    String backpath = path;

                    if (storage != null) {
                        backpath = path.replaceFirst(storage.path, "");
                    }

                    // Trimming one leading and one trailing slash keeps split from producing an
                    // empty first or last segment: "/Download/a" gives ["Download","a"]. A path
                    // equal to the root trims to "", which splits to [""], so an empty paths[0]
                    // means "root only".
                    if(backpath.startsWith("/")) backpath=backpath.substring(1);
                    if(backpath.endsWith("/")) backpath=backpath.substring(0, backpath.length()-1);

                    String[] paths= backpath.split("/");

                    // displayPath starts at the storage root with exactly one trailing slash, so
                    // that segments can be appended as "name/".
                    StringBuilder displayPath = new StringBuilder(storage.path);
                    if (storage.path.endsWith("/") != true) {
                        displayPath.append("/");
                    }

                    // Same preferences file and key that the other rebuild paths in this class
                    // read.
                    SharedPreferences prefs = context.getSharedPreferences("local", Context.MODE_PRIVATE);

                    // storageDepth is the number of segments in the external storage directory path:
                    // "/storage/emulated/0" gives "storage/emulated/0", which is 3. It is only
                    // measured below API 24; otherwise it stays 0, and with the flag on only index
                    // 0 (the storage root) is skipped.
                    int storageDepth = 0;

                    if( Build.VERSION.SDK_INT<24 ) {
                        String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
                        if (externalStoragePath.startsWith("/")) {
                            externalStoragePath = externalStoragePath.substring(1);
                        }
                        storageDepth = externalStoragePath.split("/").length;
                    }

                    if(prefs.getBoolean("moveToApplicationFolderFlag", true)){
                        // A non-empty first segment means the target lies below the storage root
                        // and needs a chain of listings.
                        if(paths[0].length() != 0) {

                            String curPath ="";

                            // This runs paths.length + 1 times. Each pass pushes the folder built
                            // so far and then appends one more segment, so every ancestor is
                            // pushed before the target. On the last pass the trailing slash is cut
                            // off. With storage "/storage/emulated/0/", paths ["Download","a"] and
                            // storageDepth 0, it pushes "/storage/emulated/0/Download/" and then
                            // "/storage/emulated/0/Download/a".
                            for (int i = 0; i <= paths.length; i++) {
                                boolean isFirstPosition = (i == 0);

                                if (i == paths.length) {
                                    if( displayPath.toString().endsWith("/") ){
                                        curPath=displayPath.substring(0, displayPath.length() - 1);
                                        displayPath = new StringBuilder("");
                                        displayPath.append(curPath);
                                    }
                                }

                                if (i > storageDepth) {
                                    startLocalResourceListFragment(displayPath.toString(), isFirstPosition);
                                }
                                // Breaking on the final pass, after its push, keeps the append
                                // below from reading past the last segment.
                                if (i >= paths.length) {
                                    break;
                                }
                                displayPath.append(paths[i]).append("/");
                            }
                        }
                        else {
                            // The target is the storage root itself, so one top-level listing is
                            // pushed.
                            startLocalResourceListFragment(displayPath.toString(), true);
                        }
                    }
                    else {
                        // With the flag off, every level is pushed, including the storage root as
                        // the first (one-back) entry, and storageDepth is not consulted.
                        if(paths[0].length() == 0) {
                            startLocalResourceListFragment(displayPath.toString(), true);
                        }
                        else {
                            String curPath = "";
                            for (int i = 0; i <= paths.length; i++) {
                                boolean isFirstPosition = (i == 0);
                                if (i == paths.length) {
                                    if (displayPath.toString().endsWith("/")) {
                                        curPath = displayPath.substring(0, displayPath.length() - 1);
                                        displayPath = new StringBuilder("");
                                        displayPath.append(curPath);
                                    }
                                }

                                // Only i == 0, the storage root, gets onebackflag true; each
                                // deeper level is pushed with false.
                                startLocalResourceListFragment(displayPath.toString(), isFirstPosition);

                                if (i >= paths.length) {
                                    break;
                                }

                                displayPath.append(paths[i]).append("/");
                            }
                        }
                    }
                }
                break;

            // Rebuilds a stack of destination selectors for an absolute folder path: first the
            // current entries are popped, then, after a short delay, one selector per level is
            // pushed with the path extra rewritten for each level.
            case FragmentEvent.GET_SELECT_LOCAL_DEEP_RESOURCE_LIST: {
                String folderPath = data.getStringExtra("path");
                if( folderPath != null ) {

                    // Unlike the restore case, no storage prefix is removed and displayPath starts
                    // at "/", so segments are counted from the filesystem root:
                    // "/storage/emulated/0/Download" gives ["storage","emulated","0","Download"].
                    String backpath=folderPath;
                    if(backpath.startsWith("/")) backpath=backpath.substring(1);
                    if(backpath.endsWith("/")) backpath=backpath.substring(0,backpath.length()-1);

                    String[] paths= backpath.split("/");
                    StringBuilder displayPath = new StringBuilder("/");

                    if(paths.length > 0) {
                        for (int i = 0; i <= paths.length; i++) {
                            // The loop calls onBackPressed paths.length + 1 times, so four
                            // segments give five back presses.
                            onBackPressed();
                        }
                    }
                    else {
                        // An empty split result causes only one back press.
                        onBackPressed();
                    }

                    // The while loop removes every leading slash. Unlike the restore case, storageDepth
                    // here is measured on every API level.
                    String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
                    while (externalStoragePath.startsWith("/")) {
                        externalStoragePath = externalStoragePath.substring(1, externalStoragePath.length());
                    }

                    // "/storage/emulated/0" becomes "storage/emulated/0" above, which splits into
                    // 3 segments.
                    final int storageDepth = externalStoragePath.split("/").length;

                    // The anonymous Runnable can only capture effectively final locals, hence
                    // these copies; finalData is the event's intent, and each push below rewrites
                    // its "path" extra.
                    final String[] finalPaths = paths;
                    final StringBuilder finalDisplayPath = displayPath;
                    final Intent finalData = data;
                    // The pushes are posted 100 ms later instead of done inline, so they run after
                    // this handler and the back presses above have returned.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // The flag is read when the Runnable runs, not when the event arrived.
                            SharedPreferences prefs = context.getSharedPreferences ("local", Context.MODE_PRIVATE);
                            if(prefs.getBoolean("moveToApplicationFolderFlag", true)){
                                if(finalPaths[0].length() != 0) {

                                    String curPath ="";

                                    // With storageDepth 3 and paths
                                    // ["storage","emulated","0","Download","a"], passes 0 to 3
                                    // only append. Pass 4 pushes "/storage/emulated/0/Download/".
                                    // Pass 5 pushes the target without its trailing slash,
                                    // "/storage/emulated/0/Download/a".
                                    for (int i = 0; i <= finalPaths.length; i++) {

                                        if (i == finalPaths.length) {
                                            if( finalDisplayPath.toString().endsWith("/") ){
                                                curPath=finalDisplayPath.substring(0, finalDisplayPath.length() - 1);
                                                finalData.putExtra("path", curPath);
                                                selectDestinationSelectFragment(finalData);
                                            }
                                        }

                                        // The final pass is excluded here because it already
                                        // pushed the trimmed path above; this avoids a second
                                        // selector for the target.
                                        if (i > storageDepth && i!=finalPaths.length) {
                                            finalData.putExtra("path", finalDisplayPath.toString());
                                            selectDestinationSelectFragment(finalData);
                                        }
                                        if (i >= finalPaths.length) {
                                            break;
                                        }
                                        finalDisplayPath.append(finalPaths[i]).append("/");
                                    }
                                }
                                else {
                                    // A root-only path gives a single selector for "/".
                                    finalData.putExtra("path", "/");
                                    selectDestinationSelectFragment(finalData);
                                }
                            }
                            else {
                                if(finalPaths[0].length() != 0) {

                                    String backpath = "", curpath = "";

                                    // This loop captures "/" as backpath and "/" plus the first
                                    // segment as curpath. When there are at least two segments, it
                                    // also leaves the second segment appended to the builder.
                                    for (int i = 0; i <= 1; i++) {
                                        if (i == 0) {
                                            backpath = finalDisplayPath.toString();
                                        } else if (i == 1) {
                                            curpath = finalDisplayPath.toString();
                                        }
                                        if (finalPaths.length == i) {
                                            break;
                                        }
                                        finalDisplayPath.append(finalPaths[i]).append("/");
                                    }

                                    // curPath refers to the same builder as finalDisplayPath. The
                                    // appends below extend the path that the first loop has
                                    // already built.
                                    StringBuilder curPath = finalDisplayPath;

                                    // For ["storage","emulated","0"] this pushes "/", "/storage/",
                                    // "/storage/emulated/" and "/storage/emulated/0/". In this
                                    // branch every level is pushed, the target keeps its trailing
                                    // slash, and storageDepth is not consulted.
                                    for (int i = 0; i <= 2; i++) {
                                        if (i == 0) {

                                            finalData.putExtra("path", backpath);
                                            selectDestinationSelectFragment(finalData);

                                        } else if (i == 1) {

                                            finalData.putExtra("path", curpath);
                                            selectDestinationSelectFragment(finalData);

                                            // A single segment stops after "/" and "/segment/".
                                            if (finalPaths.length == i) {
                                                break;
                                            }
                                        } else {
                                            // j starts at 2 because segments 0 and 1 are already
                                            // in the builder; each pass pushes the current level
                                            // and then appends the next segment, and the last pass
                                            // pushes the full path.
                                            for (int j = 2; j <= finalPaths.length; j++) {
                                                finalData.putExtra("path", curPath.toString());
                                                selectDestinationSelectFragment(finalData);
                                                if (j >= finalPaths.length) {
                                                    break;
                                                }
                                                curPath.append(finalPaths[j]);
                                                curPath.append("/");
                                            }
                                            break;
                                        }

                                        if (i >= finalPaths.length) {
                                            break;
                                        }
                                    }
                                }
                                else {
                                    finalData.putExtra("path", "/");
                                    selectDestinationSelectFragment(finalData);
                                }

                                // Only this branch records the check count, after its pushes have
                                // been requested.
                                if (getCheckCount() < 0) {
                                    setCheckCount(getBackStackCount());
                                }
                            }
                        }
                    },100);

                }
                // Left unhandled so the superclass also processes the event after the rebuild has
                // been scheduled.
                isHandlingEvent = false;
                break;
            }

            case FragmentEvent.ON_FILE_TAP:
                startWebViewFragmet(data.getStringExtra("path"));
                break;

            default:
                isHandlingEvent = false;
                break;
        }
        return isHandlingEvent ? true : super.onFragmentEvent(event);
    }

    /**
     * Ends a destination selection. It pops back to the recorded check count, clears the count,
     * finishes every remaining child, and then rebuilds the listings from "back_path". When a
     * "path" extra is present, it also pushes the target folder and, after 500 ms, hands it the
     * source, destination and mode.
     */
    private void onEndSelectDestination(Intent data) {
        // The order matters: the pop uses the recorded count before it is reset to -1. Resetting
        // lets the next SELECT_REPOSITORY or SELECT_DESTINATION record a fresh depth.
        popBackStackForCheckCount();
        setCheckCount(-1);

        // finishFragment is called until nothing is left on the back stack, so the rebuild below
        // starts from an empty stack.
        while (hasBackStack()) {
            finishFragment(true);
        }
        String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
        while (externalStoragePath.startsWith("/")) {
            externalStoragePath = externalStoragePath.substring(1, externalStoragePath.length());
        }
        // Here the depth is measured on every API level: "/storage/emulated/0" gives 3.
        final int storageDepth = externalStoragePath.split("/").length;

        String backpath;

        // Without a "path" extra the selection produced no destination. The listings are restored
        // from "back_path" when it is present, and the method returns either way.
        if(data.getStringExtra("path")==null){

            if( data.getStringExtra("back_path") != null ) {
                backpath = data.getStringExtra("back_path");

                if (backpath.startsWith("/")) backpath = backpath.substring(1);
                if (backpath.endsWith("/")) backpath = backpath.substring(0, backpath.length() - 1);

                String[] paths = backpath.split("/");

                // Levels are built from "/" with absolute segments. With back_path
                // "/storage/emulated/0/Download" and storageDepth 3, only the final pass pushes,
                // and it pushes "/storage/emulated/0/Download".
                StringBuilder displayPath = new StringBuilder("/");

                SharedPreferences prefs = context.getSharedPreferences("local", Context.MODE_PRIVATE);

                if (prefs.getBoolean("moveToApplicationFolderFlag", true)) {
                    if (paths[0].length() != 0) {

                        String curPath = "";

                        for (int i = 0; i <= paths.length; i++) {
                            boolean isFirstPosition = (i == 0);

                            if (i == paths.length) {
                                if (displayPath.toString().endsWith("/")) {
                                    curPath = displayPath.substring(0, displayPath.length() - 1);
                                    displayPath = new StringBuilder("");
                                    displayPath.append(curPath);
                                }
                            }

                            if (i > storageDepth) {
                                startLocalResourceListFragment(displayPath.toString(), isFirstPosition);
                            }
                            if (i >= paths.length) {
                                break;
                            }
                            displayPath.append(paths[i]).append("/");
                        }
                    } else {
                        // A root-only back_path restores just the "/" listing as top.
                        startLocalResourceListFragment(displayPath.toString(), true);
                    }
                } else {
                    if (paths[0].length() == 0) {
                        // A root-only back_path pushes "/" as top; otherwise the loop below pushes
                        // every level from "/", marking only the first as one-back.
                        startLocalResourceListFragment(displayPath.toString(), true);
                    } else {
                        String curPath = "";
                        for (int i = 0; i <= paths.length; i++) {
                            boolean isFirstPosition = (i == 0);
                            if (i == paths.length) {
                                if (displayPath.toString().endsWith("/")) {
                                    curPath = displayPath.substring(0, displayPath.length() - 1);
                                    displayPath = new StringBuilder("");
                                    displayPath.append(curPath);
                                }
                            }

                            startLocalResourceListFragment(displayPath.toString(), isFirstPosition);

                            if (i >= paths.length) {
                                break;
                            }

                            displayPath.append(paths[i]).append("/");
                        }

                    }
                }
            }
            return;
        }

        findFragmentById(R.id.fragment_container);
        backpath = data.getStringExtra("back_path");
        data.getStringExtra("displayname");
        if( backpath != null ) {

            if (backpath.startsWith("/")) backpath = backpath.substring(1);
            if (backpath.endsWith("/")) backpath = backpath.substring(0, backpath.length() - 1);

            String[] paths = backpath.split("/");

            StringBuilder displayPath = new StringBuilder("/");
            SharedPreferences prefs = context.getSharedPreferences("local", Context.MODE_PRIVATE);

            if (prefs.getBoolean("moveToApplicationFolderFlag", true)) {

                if (paths[0].length() != 0) {
                    String curPath = "";
                    // This loop stops at paths.length - 1, so the last segment is appended but
                    // never pushed, and every level pushed keeps its trailing slash. With
                    // "/storage/emulated/0/Download/a" and storageDepth 3, only
                    // "/storage/emulated/0/Download/" is pushed. The target folder gets its own
                    // listing below.
                    for (int i = 0; i <= paths.length - 1; i++) {
                        boolean isFirstPosition = (i == 0);

                        if (i == paths.length) {
                            if (displayPath.toString().endsWith("/")) {
                                curPath = displayPath.substring(0, displayPath.length() - 1);
                                displayPath = new StringBuilder("");
                                displayPath.append(curPath);
                            }
                        }

                        if (i > storageDepth) {
                            startLocalResourceListFragment(displayPath.toString(), isFirstPosition);
                        }
                        if (i >= paths.length) {
                            break;
                        }
                        displayPath.append(paths[i]).append("/");
                    }
                } else {
                    // A root-only back_path pushes "/" as top before the target listing.
                    startLocalResourceListFragment("/", true);
                }

                // The target listing is created from the trimmed backpath, with no onebackflag.
                final LocalResourceListFragment fragment = LocalResourceListFragment.newInstance(backpath);
                startFragment(fragment);

                // The progress dialog covers the 500 ms wait. The Runnable dismisses it and then
                // passes src_path, path and mode (-1 when absent) to the new listing.
                withoutFailShowProgressDialog();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        withoutFailDismissProgressDialog();
                        fragment.onDestinationSelected(data.getStringExtra("src_path"), data.getStringExtra("path"), data.getIntExtra("mode", -1));
                    }
                }, 500);
                // Returning here keeps the flag-on case from reaching the second push at the end
                // of the method.
                return;

            }
            else {

                // With the flag off, every ancestor from "/" down to the parent is pushed, and
                // only "/" is marked one-back. Control then falls through to the shared push
                // below.
                if (paths[0].length() != 0) {
                    String curPath = "";
                    for (int i = 0; i <= paths.length - 1; i++) {
                        boolean isFirstPosition = (i == 0);
                        if (i == paths.length) {
                            if (displayPath.toString().endsWith("/")) {
                                curPath = displayPath.substring(0, displayPath.length() - 1);
                                displayPath = new StringBuilder("");
                                displayPath.append(curPath);
                            }
                        }

                        startLocalResourceListFragment(displayPath.toString(), isFirstPosition);

                        if (i >= paths.length) {
                            break;
                        }

                        displayPath.append(paths[i]).append("/");
                    }
                }
            }
        }

        // Reached from the flag-off branch, and also when back_path is absent; in that case
        // backpath is null and no ancestors were pushed before this listing.
        final LocalResourceListFragment fragment = LocalResourceListFragment.newInstance(backpath);
        startFragment(fragment);

        withoutFailShowProgressDialog();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                withoutFailDismissProgressDialog();
                fragment.onDestinationSelected(data.getStringExtra("src_path"), data.getStringExtra("path"), data.getIntExtra("mode", -1));
            }
        }, 500);
    }

    /**
     * Any mode other than MODE_UPLOAD, including the -1 default for a missing extra, opens a local
     * selector. Only MODE_UPLOAD opens a repository selector. Both receive all of the intent's
     * extras.
     */
    protected void startIntentDestinationSelectFragment(Intent intent) {
        AbstDestinationSelectFragment fragment;
        if (intent.getIntExtra("mode", -1) != MODE_UPLOAD) {
            fragment = LocalDestinationSelectFragment.uploadNewInstance(intent.getExtras());
        } else {
            fragment = RepositoryDestinationSelectFragment.uploadNewInstance(intent.getExtras());
        }
        if (fragment != null) {
            startFragment(fragment);
        }
    }

    /**
     * Same choice as above, but the selector is built from explicit source path, key and mode.
     */
    protected void startDestinationSelectFragment(String srcPath, String key, int mode) {
        AbstDestinationSelectFragment fragment;
        if (mode != MODE_UPLOAD) {
            fragment = LocalDestinationSelectFragment.newInstance(srcPath, key, mode);
        } else {
            fragment = RepositoryDestinationSelectFragment.newInstance(srcPath, key, mode);
        }
        if (fragment != null) {
            startFragment(fragment);
        }
    }

    private void startRepositoryListFragment() {
        startFragment(UploadRepositoryListFragment.newInstance());
    }
    /**
     * When no path is given but an index is, the application's upload info for this pane is
     * cleared and the index recorded before the selector opens.
     */
    private void startDestinationSelectFragment(final String path, final int index) {

        if( path ==null && index >= 0 ) {

            ProselfApp mApp = (ProselfApp) getActivity().getApplication();
            mApp.clearUploadInfo(getParentContainerId());
            mApp.setUploadIndex(getParentContainerId(), index);

        }

        // The selector always opens with an empty key and mode 4. Whether it is the local or the
        // repository selector depends on how 4 compares with MODE_UPLOAD in the overload above.
        startDestinationSelectFragment(path, "", 4);

    }

    /**
     * onebackflag marks the listing as the first entry of a rebuilt chain; the static
     * localManageOneBackFlag is copied in alongside it.
     */
    private void startLocalResourceListFragment(String path,boolean onebackflag) {
        AbstFragment fragment = LocalResourceListFragment.newInstance(path,onebackflag);
        fragment.setLocalOneBackFlag(localManageOneBackFlag);
        startFragment(fragment);
    }

    private void startLocalResourceListFragment(String path) {
        AbstFragment fragment = LocalResourceListFragment.newInstance(path);
        fragment.setLocalOneBackFlag(localManageOneBackFlag);
        startFragment(fragment);
    }

    /**
     * The top-list fragment also receives the static flag.
     */
    private void startLocalTopListFragment() {
        LocalTopResourceListFragment fragment = LocalTopResourceListFragment.newInstance();
        fragment.setLocalOneBackFlag(localManageOneBackFlag);
        startFragment(fragment);
    }

    private void startLocalResourceDetailFragment(String path) {
        startFragment(LocalResourceDetailFragment.newInstance(path));
    }

    private void startWebViewFragmet(String path) {
        startFragment(WebViewFragment.newInstance("file://" + path));
    }

    @Override
    public void toggleEditMode() {

    }

    /**
     * This pane never shows the edit menu, and toggleEditMode above does nothing.
     */
    @Override
    public boolean isEditMenuVisible() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fragment_manage;
    }

    /**
     * Dropping is allowed only while the visible child in fragment_container is a folder listing
     * that reports itself writable. The top list, selectors and web view all return false.
     */
    @Override
    public boolean isDroppable() {
        Fragment fragment = findFragmentById(R.id.fragment_container);
        if (fragment instanceof LocalResourceListFragment) {
            LocalResourceListFragment frg = (LocalResourceListFragment) fragment;
            return frg.isWritable();
        } else {
            return false;
        }
    }

    /**
     * Always opens a local selector, whatever the mode extra says, with all the intent's extras.
     * SELECT_DESTINATION and the deep selector rebuild both use it, each call reading the path
     * extra as it stands at that moment.
     */
    protected void selectDestinationSelectFragment(Intent intent) {
        startFragment(LocalDestinationSelectFragment.uploadNewInstance(intent.getExtras()));
    }
}
