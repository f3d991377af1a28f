/*
 * Checked exception that only carries a status code string, read back through getStatusCode.
 */
package jp.co.velvenia.proself.synctool.util.excption;

//パスワードが有効期限切れのため発行されるException。
public class PasswordExpiredUpdateException extends Exception {
	String statusCode;
	public PasswordExpiredUpdateException(String statusCode) {
		this.statusCode = statusCode;
	}
	public String getStatusCode(){
		return statusCode;
	}
}
