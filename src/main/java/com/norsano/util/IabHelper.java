/*
 * Turns a billing response code into text: codes 0 to 8 index the table, so 7 gives Item already
 * owned, and -1 gives Unknown response code: -1.
 */
package com.norsano.util;

public class IabHelper {
	private static final String[] RESPONSE_DESC = {
		"OK", "User canceled", "Service unavailable", "Billing unavailable", "Item unavailable",
		"Developer error", "Error", "Item already owned", "Item not owned"
	};

	public static String getResponseDesc(int code) {
		if (code < 0 || code >= RESPONSE_DESC.length) {
			return "Unknown response code: " + code;
		}
		return RESPONSE_DESC[code];
	}
}
