package jp.co.velvenia.proself.synctool.util.excption;

/**
 * SSOセッションに対してログアウトが実行された
 *
 */
public class SSOSessionLogoutException extends Exception {

}
