package com.garvevo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Patterns that Browser reads typed text and block-page addresses with.
 */
public class Patterns {
	public static final Pattern WEB_URL = android.util.Patterns.WEB_URL;

	// Text that starts with a scheme that the WebView loads itself.
	public static final Pattern ACCEPTED_URI_SCHEMA = Pattern.compile(
			"(?i)((?:http|https|file)://|(?:about|data|javascript):).*", Pattern.DOTALL);

	// Group 1 is the blocked address, URL-encoded, up to the cid and appid that the block page is given.
	public static final Pattern URLINBLOCKPAGE = Pattern.compile("[?&]url=(.*)&cid=-?\\d+&appid=");

	// A scheme has no dot here, so that "example.com:8080" stays an address.
	private static final Pattern PROTOCOL = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+-]*:");

	/** The scheme that the text starts with, colon included, or null. */
	public static String getProtocol(String url) {
		Matcher m = PROTOCOL.matcher(url);
		return m.find() ? m.group().toLowerCase() : null;
	}
}
