/*
 * Builds a random, time-based string for use as a name. Two random bytes go before each byte of
 * the current millisecond time, and six random bytes end the sequence. That gives 30 bytes, which
 * Base64 turns into 40 characters. The characters '/' and '+' are swapped for '_' and '-'. The
 * loop retries until the result neither starts nor ends with '_' or '-'.
 */
package jp.co.velvenia.proself.synctool.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class UniqueStringUtil {
	private static Logger logger = Logger.getLogger(UniqueStringUtil.class);

	private static Random rand = new Random();

	public static String getUniqueString() {
		while(true){
			synchronized (UniqueStringUtil.class) {
				// ユニークな値を生成する
				long nt = Calendar.getInstance().getTimeInMillis();
				byte[] buf = new byte[2];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				for (int i = 7; i >= 0; i--) {
					rand.nextBytes(buf);
					try {
						bos.write(buf);
					} catch (IOException e) {
						logger.error(e.getMessage(),e);
					}
					// With i going from 7 down to 0, the time bytes are written most significant
					// first.
					byte b = (byte) ((nt>>(i*8)) & 0x00000000000000FF);
					bos.write(b);
				}
				buf = new byte[6];
				rand.nextBytes(buf);
				try {
					bos.write(buf);
				} catch (IOException e) {
					logger.error(e.getMessage(),e);
				}
				Base64 encoder = new Base64();
				byte[] encoded = encoder.encode(bos.toByteArray());
				String filename = new String(encoded).replace('/', '_').replace('+','-');
				// Rejected results are discarded, and a new value is generated on the next pass.
				if(!(filename.startsWith("_")||filename.startsWith("-")||filename.endsWith("_")||filename.endsWith("-"))){
					return filename;
				}
			}
		}
	}

}
