/*
 * Checked exception raised when fetching a resource listing fails; its four constructors only pass
 * an optional message and cause on to Exception.
 */
package jp.co.velvenia.proself.client.android.exception;

/**
 * リソース一覧取得に失敗した時を通知する例外
 *
 *
 */
public class ListUpFailedException extends Exception {
	public ListUpFailedException() {
		super();
	}

	public ListUpFailedException(String message) {
		super(message);
	}

	public ListUpFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public ListUpFailedException(Throwable cause) {
		super(cause);
	}

}
