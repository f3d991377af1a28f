/*
 * Callback interface that a GET handler fills in. The setters receive the status and headers
 * before downLoad streams the body, so an implementation can choose from the response code or
 * Content-Range how to write the bytes.
 */
package jp.co.velvenia.proself.synctool.filedownload;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receives a GET response: the header values first, then the body through downLoad.
 */
public interface FileDownLoadProcessor {

	public void setETag(String eTag);

	/**
	 * @param lastModified the Last-Modified header value (an HTTP date)
	 */
	public void setLastModified(String lastModified);

	public void setResponseCode(int responseCode);

	/**
	 * Called only for a 206 response.
	 *
	 * @param contentRange the Content-Range header value
	 */
	public void setContentRange(String contentRange);

	/**
	 * @param in the response body; it is released by the caller afterwards
	 * @param contentLength the Content-Length, or 0 when it was missing
	 */
	public void downLoad(InputStream in, int contentLength) throws IOException;
}
