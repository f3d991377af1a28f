package jp.co.velvenia.proself.client.android.exception;

/**
 * remote wipe後のアクセスを拒否する場合に使用する例外
 *
 *
 */
public class RemoteWipeException extends Exception {

}
