package com.norsano.livecams;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The app's start on this machine (not a test): MainActivity launched as the launcher does, under
// Robolectric, against the stand-in server; prints what the screen shows.
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Host.waitFor(() -> a.tableLayout.getChildCount() > 0);

		System.out.println(a.getTitle());
		for (int i = 0; i < a.tableLayout.getChildCount(); i++) {
			System.out.println("  " + ((TextView) a.tableLayout.getChildAt(i)).getText());
		}
	}
}
