/*
 * Provides an onResume(Context) instance method whose call has no effect.
 */
package jp.co.velvenia.proself.client.android.util.passcode;

import android.content.Context;

public class LockUtils {

    public void onResume(Context context) {
    }
}
