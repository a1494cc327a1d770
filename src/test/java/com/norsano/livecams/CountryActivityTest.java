/*
 * Tests the country picker: rows under the current filters, a tap that picks a country, and an
 * answer that fails to decrypt. setUp resets the filters through Host.start and empties
 * CountryActivity.items, which is static and so outlives each activity.
 */
package com.norsano.livecams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CountryActivityTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
		CountryActivity.items.clear();
	}

	private static String row(LinearLayout row) {
		// Joins name and count, so a row with an empty count reads as its name plus a trailing
		// space.
		return ((TextView) row.findViewById(R.id.nameTextView)).getText() + " " + ((TextView) row.findViewById(R.id.countTextView)).getText();
	}

	@Test
	public void listsCountriesUnderTheFiltersAndTapPicksOne() throws Exception {
		SelectActivity.category_id = 1;
		ActivityController<CountryActivity> controller = Robolectric.buildActivity(CountryActivity.class).setup();
		CountryActivity a = controller.get();
		Host.waitFor(() -> a.tableLayout.getChildCount() == 3 && a.progressBar.getVisibility() == View.GONE);
		// Cycling the lifecycle and idling for a second must add no rows, so the count stays at 3.
		controller.pause().stop().restart().resume();
		Thread.sleep(1000);
		Host.waitFor(() -> true);
		assertEquals(3, a.tableLayout.getChildCount());

		assertEquals("All ", row((LinearLayout) a.tableLayout.getChildAt(0)));
		assertEquals("Norway (1)", row((LinearLayout) a.tableLayout.getChildAt(1)));
		LinearLayout italy = (LinearLayout) a.tableLayout.getChildAt(2);
		assertEquals("Italy (1)", row(italy));
		// Waits for Italy's image view to be shown before tapping.
		Host.waitFor(() -> italy.findViewById(R.id.imageView).getVisibility() == View.VISIBLE);

		// A single ACTION_UP at (5,5) is enough to pick Italy, id 2, and finish the picker.
		italy.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(2, SelectActivity.country_id);
		assertEquals("Italy", SelectActivity.country_name);
		assertTrue(a.isFinishing());
	}

	@Test
	public void answerThatDoesNotDecryptLeavesTheProgressBar() throws Exception {
		// Category 99 gets an answer that does not decrypt, so the bar stays and no row appears.
		SelectActivity.category_id = 99;
		CountryActivity a = Robolectric.buildActivity(CountryActivity.class).setup().get();
		Thread.sleep(1000);
		Host.waitFor(() -> true);

		assertEquals(View.VISIBLE, a.progressBar.getVisibility());
		assertEquals(0, a.tableLayout.getChildCount());
	}
}
