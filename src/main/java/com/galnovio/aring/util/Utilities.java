/*
 * Converts between strings and UTF-8 bytes, passing null through, and parses an int that falls
 * back to 0. It also percent-encodes only the path of an absolute URL, one UTF-8 byte at a time.
 */
package com.galnovio.aring.util;

import java.nio.charset.StandardCharsets;

public class Utilities {
	private static final String SEGMENT_CHARS = "-._~!$&'()*+,;=:@/";

	public static byte[] getUTF8Bytes(String s) {
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	public static String getUTF8String(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * 0 for empty or non-numeric text.
	 */
	public static int getInt(String s) {
		// A null argument also gives 0, because the NullPointerException thrown by trim is caught
		// along with NumberFormatException.
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Percent-encodes the path of an absolute URL, so a name with spaces can be requested. The
	 * scheme, host and query stay as they are.
	 */
	public static String escapeSpecialCharForUrlSegments(String url) {
		// Without "://", indexOf gives -1, so the search for the path's slash starts at index 2.
		int pathStart = url.indexOf('/', url.indexOf("://") + 3);
		if (pathStart == -1) {
			return url;
		}
		int queryStart = url.indexOf('?', pathStart);
		String path = queryStart == -1 ? url.substring(pathStart) : url.substring(pathStart, queryStart);
		StringBuilder sb = new StringBuilder(url.substring(0, pathStart));
		for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
			// Each UTF-8 byte is tested as a char. Bytes of multi-byte characters are 0x80 or more
			// and never match, so "é" becomes %C3%A9 and a space becomes %20.
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| SEGMENT_CHARS.indexOf(c) != -1) {
				sb.append(c);
			} else {
				sb.append('%').append(String.format("%02X", b & 0xff));
			}
		}
		return queryStart == -1 ? sb.toString() : sb.append(url.substring(queryStart)).toString();
	}
}
