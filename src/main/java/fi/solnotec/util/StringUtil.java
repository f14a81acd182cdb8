package fi.solnotec.util;

import android.util.Base64;
import android.util.Log;

import fi.solnotec.log.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

/**
 * Utilities related to strings.
 */
public class StringUtil {
	/**
	 * Tag used for every error logged by the digest helpers.
	 */
	private static final String TAG = "StringUtil";
	
	/**
	 * Joins an array of integers with given delimiter
	 * @param delimiter delimiter
	 * @param list list to join
	 * @return joined list
	 */
	public static String join(String delimiter, int[] list) {
		// An empty array gives "", but a null array throws NullPointerException.
		if (list.length == 0) {
			return "";
		}

		final StringBuilder builder = new StringBuilder();
		// The first item is written without a delimiter, so delimiters only go between items; a
		// single item gives no delimiter at all.
		builder.append(Integer.toString(list[0]));
		for (int i = 1; i < list.length; i++) {
			builder.append(delimiter);
			builder.append(list[i]);
		}
		return builder.toString();
	}

	/**
	 * Joins a collection of objects with given delimiter.<br>
	 * String representations are created using default toString()
	 * 
	 * @param <T>
	 * @param delimiter delimiter
	 * @param list list to join
	 * @return joined list
	 */
	public static <T> String join(String delimiter, Collection<? extends Object> list) {
		// Elements must be non-null, because each one is turned into text with toString().
		if (list.size() == 0) {
			return "";
		}

		final StringBuilder builder = new StringBuilder();
		final Iterator<? extends Object> it = list.iterator();
		builder.append(it.next().toString());
		while (it.hasNext()) {
			builder.append(delimiter);
			builder.append(it.next().toString());
		}
		return builder.toString();
	}

	/**
	 * Joins an array of strings with given delimiter.<br>
	 * String representations are created using default toString()
	 * 
	 * @param <T>
	 * @param delimiter delimiter
	 * @param list list to join
	 * @return joined list
	 */
	public static <T> String join(String delimiter, String[] list) {
		// Elements must be non-null, because each one is turned into text with toString().
		if (list.length == 0) {
			return "";
		}

		final StringBuilder builder = new StringBuilder();
		builder.append(list[0].toString());
		for (int i = 1; i < list.length; i++) {
			builder.append(delimiter);
			builder.append(list[i].toString());
		}
		return builder.toString();
	}
	
	/**
	 * Creates a Base64 formatted MD5 digest of the strings using the default char encoding<br>
	 * 
	 * @param strings strings to digest
	 * @return Base64 formatted digest
	 */
	public static String getDigestMD5(String... strings) {
		// A missing algorithm is logged and null is returned instead of an exception, so callers
		// must handle null. The same holds for every getDigestXXX overload.
		try {
			return getDigest("MD5", strings);
		} catch (NoSuchAlgorithmException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		}
		return null;
	}
	
	/**
	 * Creates a Base64 formatted MD5 digest of the rawbytes<br>
	 * 
	 * @param rawbytes rawbytes to digest
	 * @return Base64 formatted digest
	 */
	public static String getDigestMD5(byte[]... rawbytes) {
		try {
			return getDigest("MD5", rawbytes);
		} catch (NoSuchAlgorithmException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		}
		return null;
	}
	
	/**
	 * Creates a Base64 formatted MD5 digest of the strings using the default char encoding<br>
	 * 
	 * @param strings strings to digest
	 * @return Base64 formatted digest
	 */
	public static String getDigestMD5(Collection<String> strings) {
		try {
			return getDigest("MD5", strings);
		} catch (NoSuchAlgorithmException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		}
		return null;
	}
	
	/**
	 * Creates a Base64 formatted SHA-256 digest of the strings using the default char encoding<br>
	 * 
	 * @param strings strings to digest
	 * @return Base64 formatted digest
	 */
	public static String getDigestSHA256(String... strings) {
		try {
			return getDigest("SHA-256", strings);
		} catch (NoSuchAlgorithmException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		}
		return null;
	}
	
	/**
	 * Creates a Base64 formatted SHA-256 digest of the raw-bytes<br>
	 * 
	 * @param rawbytes bytes to digest
	 * @return Base64 formatted digest
	 */
	public static String getDigestSHA256(byte[]... rawbytes) {
		try {
			return getDigest("SHA-256", rawbytes);
		} catch (NoSuchAlgorithmException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		}
		return null;
	}
	
	/**
	 * Creates a Base64 formatted SHA-256 digest of the strings using the default char encoding<br>
	 * 
	 * @param strings strings to digest
	 * @return Base64 formatted digest
	 */
	public static String getDigestSHA256(Collection<String> strings) {
		try {
			return getDigest("SHA-256", strings);
		} catch (NoSuchAlgorithmException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		}
		return null;
	}
	
	/**
	 * Creates a Base64 formatted SHA-1 digest of the strings using the default char encoding<br>
	 * 
	 * @param strings strings to digest
	 * @return Base64 formatted digest
	 */
	public static String getDigestSHA1(String... strings) {
		try {
			return getDigest("SHA-1", strings);
		} catch (NoSuchAlgorithmException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		}
		return null;
	}
	
	/**
	 * Creates a Base64 formatted SHA-1 digest of the rawbytes<br>
	 * 
	 * @param rawbytes rawbytes to digest
	 * @return Base64 formatted digest
	 */
	public static String getDigestSHA1(byte[]... rawbytes) {
		try {
			return getDigest("SHA-1", rawbytes);
		} catch (NoSuchAlgorithmException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		}
		return null;
	}
	
	/**
	 * Creates a Base64 formatted SHA-1 digest of the strings using the default char encoding<br>
	 * 
	 * @param strings strings to digest
	 * @return Base64 formatted digest
	 */
	public static String getDigestSHA1(Collection<String> strings) {
		try {
			return getDigest("SHA-1", strings);
		} catch (NoSuchAlgorithmException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		}
		return null;
	}
	
	/**
	 * Creates a digest of the strings using the given algorithm and the default char encoding<br>
	 * 
	 * @param algorithm digest algorithm
	 * @param strings strings to digest
	 * @return Base64 formatted digest
	 */
	public static String getDigest(String algorithm, String... strings) throws NoSuchAlgorithmException {
		// The strings are fed in with no separator, so ("ab", "c") and ("a", "bc") give the same
		// digest. The bytes use the platform default charset.
		MessageDigest m = MessageDigest.getInstance(algorithm);
		for( String s : strings )
			m.update(s.getBytes());
		return getDigest(m.digest());
	}
	
	/**
	 * Creates a digest of the rawbytes using the given algorithm<br>
	 * 
	 * @param algorithm digest algorithm
	 * @param rawbytes rawbytes to digest
	 * @return Base64 formatted digest
	 */
	public static String getDigest(String algorithm, byte[]... rawbytes) throws NoSuchAlgorithmException {
		MessageDigest m = MessageDigest.getInstance(algorithm);
		// Arrays are fed in order with no separator, so only the concatenated bytes matter.
		for( byte[] b : rawbytes )
			m.update(b);
		return getDigest(m.digest());
	}
	
	/**
	 * Creates a digest of the strings using the given algorithm and the default char encoding<br>
	 * 
	 * @param algorithm digest algorithm
	 * @param strings strings to digest
	 * @return Base64 formatted digest
	 */
	public static String getDigest(String algorithm, Collection<String> strings) throws NoSuchAlgorithmException {
		MessageDigest m = MessageDigest.getInstance(algorithm);
		for( String s : strings )
			m.update(s.getBytes());
		return getDigest(m.digest());
	}
	
	/**
	 * Creates a Base64 formatted digest of given bytes (URL safe, no padding, no wrapping)
	 * 
	 * @param digest digest
	 * @return Base64 formatted digest
	 * @throws NoSuchAlgorithmException
	 */
	public static String getDigest(byte[] digest) throws NoSuchAlgorithmException {
		// URL-safe alphabet ('-' and '_' in place of '+' and '/'), with no '=' padding and no line
		// breaks. A 16-byte MD5 becomes 22 chars, a 20-byte SHA-1 27 chars and a 32-byte SHA-256
		// 43 chars.
		String digest_base64 = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		return digest_base64;
	}
	
	/**
	 * Format a byte count (>0) to a "human readable" format with suffix
	 * 
	 * @param bytes byte count
	 * @param si if true then SI is used (divide by 1000 instead of 1024)
	 * @return formatted string
	 */
	public static String getHumanReadableByteCount(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    // Anything below one unit is printed as a plain integer, and this includes zero and
	    // negative counts, e.g. 999 gives "999 B".
	    if (bytes < unit) return bytes + " B";
	    // exp is the floor of the logarithm to base unit. For example, 5,000,000 with SI gives log
	    // ratio about 2.23, so exp is 2.
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    // exp 1 maps to index 0 ('k' or 'K'). Binary units add "i", so 1536 with si false gives
	    // exp 1 and "1.5 KiB".
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    // Locale.US keeps '.' as the decimal separator whatever the device locale is.
	    return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
}
