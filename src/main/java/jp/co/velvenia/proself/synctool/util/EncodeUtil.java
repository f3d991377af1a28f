/*
 * Converts WebDAV paths to and from percent-encoding, using one shared URLCodec for the UTF-8
 * work. encodePath encodes each "/"-separated piece on its own, so separators stay literal, and
 * rewrites the codec's "+" as "%20". decodePath protects literal plus signs before decoding. So
 * encodePath followed by decodePath returns the input path.
 */
package jp.co.velvenia.proself.synctool.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;

/**
 * Percent-encoding of WebDAV paths as UTF-8. The "/" separators are kept, so a whole path can be
 * encoded for a request URI and a whole href decoded back.
 */
public class EncodeUtil {

	private static final URLCodec codec = new URLCodec("UTF-8");

	/**
	 * Encodes each segment of the path. A space is written as "%20", never as "+"; for example
	 * "/a b/資料" gives "/a%20b/%E8%B3%87%E6%96%99".
	 */
	public static String encodePath(String path) throws UnsupportedEncodingException {
		// A limit of -1 keeps empty segments, so "/a/" splits into "", "a", "" and is rebuilt with
		// both slashes.
		String[] segments = path.split("/", -1);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < segments.length; i++) {
			if (i > 0) sb.append('/');
			// URLCodec writes a space as "+" and encodes a literal "+" as "%2B", so every "+"
			// left in its output stands for a space.
			sb.append(codec.encode(segments[i], "UTF-8").replace("+", "%20"));
		}
		return sb.toString();
	}

	/**
	 * Decodes "%xx" sequences as UTF-8. A "+" in a path is a plain plus sign, so it is kept as it
	 * is rather than turned into a space.
	 */
	public static String decodePath(String path) throws DecoderException {
		// Example: "a+b%20c" becomes "a%2Bb%20c" and decodes to "a+b c"; a malformed sequence such
		// as "%G1" throws DecoderException.
		byte[] decoded = URLCodec.decodeUrl(path.replace("+", "%2B").getBytes(StandardCharsets.UTF_8));
		return new String(decoded, StandardCharsets.UTF_8);
	}
}
