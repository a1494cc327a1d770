// Stand-in for the Flurry analytics SDK: the served versions lack init(Context, String). It records nothing.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
	public static void setLogEnabled(boolean enabled) {
	}

	public static void init(Context context, String apiKey) {
	}
}
