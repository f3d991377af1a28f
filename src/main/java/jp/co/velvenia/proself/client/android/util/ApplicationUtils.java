/*
 * Static helpers that read the running app's package name, detect a debug build from its suffix,
 * and check whether another package can be launched.
 */
package jp.co.velvenia.proself.client.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import jp.co.velvenia.proself.client.android.ProselfApp;

public class ApplicationUtils {

    public static String getAppId() {
        Context ctx = ProselfApp.getProselfApplicationContext();
        return ctx.getPackageName();
    }

    public static boolean isDebug() {
        return getAppId().endsWith(".debug");
    }

    /**
     * In a debug build "com.example" becomes "com.example.debug", and otherwise it is returned
     * unchanged.
     */
    public static String parallelDebugAppId(String appId) {
        return (ApplicationUtils.isDebug()) ? appId + ".debug" : appId;
    }

    public static boolean installedOtherApp(String pkg, boolean isDebugApplicationID) {
    	Context ctx = ProselfApp.getProselfApplicationContext();
    	PackageManager pm = ctx.getPackageManager();
    	if (isDebugApplicationID) {
    		pkg = ApplicationUtils.parallelDebugAppId(pkg);
    	}
    	// getLaunchIntentForPackage returns null when the package is not installed or has no
    	// launchable activity, so either case reports false.
    	Intent i = pm.getLaunchIntentForPackage(pkg);
    	return (i != null);
    }
    
}
