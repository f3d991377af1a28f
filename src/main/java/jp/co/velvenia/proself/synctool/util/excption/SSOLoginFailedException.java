package jp.co.velvenia.proself.synctool.util.excption;

/**
 * SSOログイン失敗時
 *
 */
public class SSOLoginFailedException extends Exception {

}
