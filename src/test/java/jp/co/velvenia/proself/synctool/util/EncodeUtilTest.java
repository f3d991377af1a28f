/*
 * Checks EncodeUtil's path handling: encodePath percent-encodes each segment (spaces, plus signs
 * and the UTF-8 bytes of non-ASCII characters) but keeps the slashes, and decodePath reverses it
 * while leaving a literal plus as it is.
 */
package jp.co.velvenia.proself.synctool.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EncodeUtilTest {

	@Test
	public void pathIsEncodedPerSegmentAndDecodedBack() throws Exception {
		String path = "/webdav/my docs/資料 1+2.txt";
		String encoded = "/webdav/my%20docs/%E8%B3%87%E6%96%99%201%2B2.txt";

		assertEquals(encoded, EncodeUtil.encodePath(path));
		assertEquals(path, EncodeUtil.decodePath(encoded));
	}

	@Test
	public void plusInAnHrefStaysAPlus() throws Exception {
		assertEquals("/webdav/a+b/c d", EncodeUtil.decodePath("/webdav/a+b/c%20d"));
	}
}
