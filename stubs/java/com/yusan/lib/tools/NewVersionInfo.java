// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.tools;

/** The newest version the server offers. */
public class NewVersionInfo {

	public String mVersionName;
	public String mUrl;
}
