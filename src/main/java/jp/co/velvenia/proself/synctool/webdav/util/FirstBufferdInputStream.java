/*
 * A BufferedInputStream with the default buffer size; it adds no behaviour of its own.
 */
package jp.co.velvenia.proself.synctool.webdav.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Buffers the upload body read from a local file, so the request entity reads it in blocks.
 * Closing it closes the wrapped stream.
 */
public class FirstBufferdInputStream extends BufferedInputStream {

	public FirstBufferdInputStream(InputStream in) {
		super(in);
	}
}
