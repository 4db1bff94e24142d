// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.network;

/** Turns the server's relative paths into full URLs. */
public class UrlConstruct {

	private final String mBaseUrl;

	public UrlConstruct(String baseUrl) {
		mBaseUrl = baseUrl;
	}

	/** baseUrl + relUrl; a full URL is kept as it is, and null stays null. */
	public String getFullUrl(String relUrl) {
		if (relUrl == null || relUrl.startsWith("http://") || relUrl.startsWith("https://")) {
			return relUrl;
		}
		return mBaseUrl + relUrl;
	}
}
