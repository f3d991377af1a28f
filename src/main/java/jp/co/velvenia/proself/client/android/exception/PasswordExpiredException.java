package jp.co.velvenia.proself.client.android.exception;

/**
 * パスワードが有効期限切れの場合に使用する例外
 *
 *
 */
public class PasswordExpiredException extends Exception {

}
