/*
 * Declares a public class with no declared fields or methods.
 */
package jp.co.velvenia.proself.client.android.util.consts;

public class SelectConstants {
}
