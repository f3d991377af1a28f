/*
 * Holds PREFS_NAME, marked as a preference name, and one other key string.
 */
package jp.co.velvenia.proself.client.android.util.consts;

public interface SharedPreferencesContants {
    //プリファレンス
    public static final String PREFS_NAME = "shared_preference_name";

    public static final String EXISTS_SYSTEM_BAR = "exists_system_bar";
}
