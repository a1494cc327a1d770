/*
 * A plain holder with package-private fields and no methods, including a TableLayout reference.
 */
package com.norsano.livecams;

import android.widget.TableLayout;

public class MoreApp {
	int id;
	String name;
	String icon;
	String os;
	String install_google_play;
	String install_amazon_appstore;
	String install_direct;
	String install_apple_appstore;
	String install_windows_store;
	TableLayout tableLayout;
}
