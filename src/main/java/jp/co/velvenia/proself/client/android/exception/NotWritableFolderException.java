/*
 * Checked exception raised when a file upload targets a read-only folder; the four constructors
 * simply forward an optional message and cause to Exception.
 */
package jp.co.velvenia.proself.client.android.exception;

/**
 * read onlyのフォルダにファイルアップロード時を通知する例外
 *
 *
 */
public class NotWritableFolderException extends Exception {
	public NotWritableFolderException() {
		super();
	}

	public NotWritableFolderException(String message) {
		super(message);
	}

	public NotWritableFolderException(String message, Throwable cause) {
		super(message, cause);
	}

	public NotWritableFolderException(Throwable cause) {
		super(cause);
	}
}
