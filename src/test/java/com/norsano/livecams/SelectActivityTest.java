/*
 * Tests the filter screen and the category picker. The screen shows and toggles the static
 * filters, opens the country and category pickers, and stores the search text; the picker lists
 * categories and stores the tapped one. tap sends a down and then an up at (5,5), so the row sees
 * a full touch.
 */
package com.norsano.livecams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	static void tap(View row) {
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void showsTheFiltersSetsThemAndOpensThePickers() throws Exception {
		SelectActivity.country_name = "Norway";
		SelectActivity.isHD = true;
		SelectActivity a = Robolectric.buildActivity(SelectActivity.class).setup().get();
		assertEquals("Norway", ((TextView) a.findViewById(R.id.countryValue)).getText());
		// A category name that is not set shows as All.
		assertEquals("All", ((TextView) a.findViewById(R.id.categoryValue)).getText());
		assertTrue(a.hdSwitch.isChecked());

		a.likeSwitch.performClick();
		a.hdSwitch.performClick();
		a.mpegSwitch.performClick();
		a.randomSwitch.performClick();
		// Each click flips one static: like, mpeg and random go from false to true, and HD goes
		// from true to false.
		assertTrue(SelectActivity.isLike && !SelectActivity.isHD && SelectActivity.isMpeg && SelectActivity.isRandom);

		tap(a.findViewById(R.id.countryLayout));
		assertEquals(CountryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		tap(a.findViewById(R.id.categoryLayout));
		assertEquals(CategoryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Typing without submitting updates search but keeps the screen open; submitting finishes
		// it.
		a.searchView.setQuery("fjo", false);
		assertEquals("fjo", SelectActivity.search);
		assertFalse(a.isFinishing());
		a.searchView.setQuery("fjord", true);
		assertEquals("fjord", SelectActivity.search);
		assertTrue(a.isFinishing());
	}

	@Test
	public void categoryPickerListsCategoriesUnderTheFiltersAndTapPicksOne() throws Exception {
		// The category list is requested for country 1.
		SelectActivity.country_id = 1;
		CategoryActivity a = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		Host.waitFor(() -> a.progressBar.getVisibility() == View.GONE);

		String rows = "";
		for (int i = 0; i < a.tableLayout.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) a.tableLayout.getChildAt(i);
			rows += ((TextView) row.findViewById(R.id.nameTextView)).getText() + " " + ((TextView) row.findViewById(R.id.countTextView)).getText() + ";";
		}
		// The All row has an empty count, hence the space before its semicolon.
		assertEquals("All ;Cities (1);Nature (1);", rows);

		// Index 2 is Nature, which is category 2.
		a.tableLayout.getChildAt(2).performClick();
		assertEquals(2, SelectActivity.category_id);
		assertEquals("Nature", SelectActivity.category_name);
		assertTrue(a.isFinishing());
	}
}
