package com.mivetix.tangodriver.helper;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Keeps the saved password out of plain sight in the preferences: a reversible Base64 of its
 * UTF-8 bytes, not encryption. null stays null.
 */
public class EncryptionHelper {
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private EncryptionHelper() {
	}

	public static String encode(String text) {
		return text == null ? null : Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
	}

	public static String decode(String encoded) {
		return encoded == null ? null : new String(Base64.decode(encoded, Base64.NO_WRAP), UTF_8);
	}
}
