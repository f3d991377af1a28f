/*
 * Formats dates, byte sizes and numbers for display, parses server date strings, works out expiry
 * dates and remaining days, and wraps or unwraps CDATA text. All formatting goes through shared
 * static SimpleDateFormat and NumberFormat instances; CREATE_DATE_FORMAT is fixed to UTC, while
 * the others use the device time zone. dateToLong tries three formats in turn, and
 * getExpireDaysLimit builds on it.
 */
package jp.co.velvenia.proself.client.android.util;

import android.util.Log;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class StringUtils {
	/**
	 * Binary unit boundaries, each 1024 times the one before; the _DIV doubles hold the same
	 * values for floating-point division.
	 */
	static final long KIBI = 1024;
	static final long MEBI = 1048576;
	static final long GIBI = 1073741824;
	static final long TEBI = 1099511627776L;
	static final long PEBI = 1125899906842624L;
	static final double KIBI_DIV =1024.0;
	static final double MEBI_DIV =1048576.0;
	static final double GIBI_DIV =1073741824.0;
	static final double TEBI_DIV =1099511627776.0;
	/**
	 * Prints the value with two decimals, then the unit letter and "B".
	 */
	static final String SIZE_FORMAT = "%1$.2f%2$sB";
	static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance();
	
	static final SimpleDateFormat DISP_DATE_FORMAT =
			new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
	static final SimpleDateFormat DISP_EXPIRE_DATE_FORMAT =
			new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	static final SimpleDateFormat CREATE_DATE_FORMAT =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    static final SimpleDateFormat GMT_DATE_FORMAT =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

	static {
		//作成日時の文字列のタイムゾーンは常にUTC
		CREATE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
	}
	
	public static String dateFormat(long cdate) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(cdate);
		return dateFormat(c.getTime());
	}
	
	static final int MILLISEC_PER_DAY = 86400000;
	public static String expireDateFormat(long cdate) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(cdate);
		return expireDateFormat(c.getTime());
	}
	
	public static String dateFormat(Date cdate) {
		return DISP_DATE_FORMAT.format(cdate);
	}
	
	public static String expireDateFormat(Date cdate) {
		return DISP_EXPIRE_DATE_FORMAT.format(cdate);
	}

	/**
	 * Returns epoch milliseconds, or -1 for null, empty or unparseable input; it tries ISO UTC
	 * with a trailing "Z", then the GMT header style, then the display format in local time.
	 */
	public static long dateToLong(String datestr) {
		long ret = -1;
		if (datestr != null && !"".equals(datestr)) {
			try {
				ret = CREATE_DATE_FORMAT.parse(datestr).getTime();
			} catch (ParseException pe) {
                try {
                    ret = GMT_DATE_FORMAT.parse(datestr).getTime();
                } catch (ParseException pe2) {
                    try {
                        ret = DISP_DATE_FORMAT.parse(datestr).getTime();
                    } catch (ParseException pe3) {
                        Log.d(StringUtils.class.getCanonicalName(), pe3.getClass().getSimpleName() + ":" + pe3.getMessage());
                    }
                }
			}
		}
		return ret;
	}

	/**
	 * Picks the unit by range, e.g. 1536 gives 1536/1024.0 = 1.5, printed "1.50KB"; below 1024 it
	 * prints "512.00B". At or above PEBI, and for negative sizes, the raw byte count is printed
	 * with no unit.
	 */
	public static String sizeFormat(long size) {
		String unit = "";
		double retSize = size;
		if(KIBI <= size && size < MEBI) {
			unit = "K";
			retSize = retSize / KIBI_DIV;
		} else if(MEBI <= size && size < GIBI) {
			unit = "M";
			retSize = retSize / MEBI_DIV;
		} else if(GIBI <= size && size < TEBI) {
			unit = "G";
			retSize = retSize / GIBI_DIV;
		} else if(TEBI <= size && size < PEBI) {
			unit = "T";
			retSize = retSize / TEBI_DIV;
		}
		return String.format(Locale.US, SIZE_FORMAT, retSize, unit);
	}
	
	public static String numberFormat(long num) {
		// Grouping follows the device's default locale, e.g. 1234567 prints as "1,234,567" in a US
		// locale.
		return NUMBER_FORMAT.format(num);
	}

	/**
	 * 有効期限設定する際に、指定日数後を指定時刻に設定して文字列取得する
	 * 期限切れになるのは時刻の1秒後であるため
	 */
	public static String getExpireDateStr(String expiredays) {
		return dateFormat(getExpireDate(expiredays));
	}

    /**
     * 有効期限設定する際に、指定日数後を指定時刻に設定して日時取得する
     * 期限切れになるのは時刻の1秒後であるため
     */
    public static Date getExpireDate(String expiredays) {
        Calendar c = Calendar.getInstance();
        //指定日数分未来
        c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(expiredays));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTime();
    }

	/**
	 * 有効期限までの残り日数を取得する
	 */
	public static int getExpireDaysLimit(String datestr) {
		int result = 0;
		long expiredate = dateToLong(datestr);
		if (expiredate != -1) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);

			// The difference is measured from today's local midnight, and a non-negative
			// difference gets one added to the result.
			long diff = expiredate - c.getTimeInMillis();
			if (diff < 0) {
				//期限切れ
				result = (int) Math.ceil(diff / MILLISEC_PER_DAY);
			} else {
				//1日以内でも0以外
				result = ((int) Math.ceil(diff / MILLISEC_PER_DAY)) +1 ;
			}
		} else {
			// No parseable date is reported as the largest int.
			result = Integer.MAX_VALUE;
		}
		return result;
	}

	public static String getCDATAString(String input) {
		//CDATAで囲むだけでは]]>を含む文字列はエラーになるのでエスケープする
		return "<![CDATA[" + input.replace("]]>", "]]&gt") + "]]>";
	}

	public static String trimCDATAString(String input) {
		if (input.startsWith("<![CDATA[") && input.endsWith("]]>")) {
			//始まり9文字、終わり3文字をトリミングする
			return input.substring(9, input.length() - 3);
		} else {
			return input;
		}
	}

	/**
	 * Matches the whole string as an optional minus and digits: "-12" passes, while "+12", "1.5"
	 * and "" fail; no numeric range is checked.
	 */
	public static boolean isNumber(String numStr) {
		Pattern pattern = Pattern.compile("\\A[-]?[0-9]+\\z");
		java.util.regex.Matcher matcher = pattern.matcher(numStr);
		return matcher.find();
	}
}
