package com.dalrera.cryptu;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the CU value. No cipher is applied: CU is the Base64 (standard alphabet, padded, one line)
 * of the UTF-8 bytes of "k1=v1&k2=v2...", where every key and value is form-url-encoded. Entries
 * with a null value are left out.
 */
public class CryptU {

	private static final String UTF_8 = "UTF-8";

	public static ToCryptHelper toCryptHelper() {
		return new ToCryptHelper();
	}

	/**
	 * The entries are written in the map's iteration order, so a HashMap gives no fixed order.
	 */
	public static String encrypt(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (e.getValue() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), UTF_8)).append('=').append(URLEncoder.encode(e.getValue(), UTF_8));
			}
			return Base64.encodeToString(sb.toString().getBytes(UTF_8), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this is never reached.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Collects the parameters in the order they are added. Adding a key again replaces its value
	 * and keeps its first position.
	 */
	public static class ToCryptHelper {

		private final Map<String, String> params = new LinkedHashMap<String, String>();

		public ToCryptHelper add(String key, String value) {
			params.put(key, value);
			return this;
		}

		public String encrypt() {
			return CryptU.encrypt(params);
		}

		/**
		 * Prints the parameters in clear text, password included.
		 */
		@Override
		public String toString() {
			return params.toString();
		}
	}
}
