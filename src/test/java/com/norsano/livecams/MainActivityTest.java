/*
 * Tests the start screen's camera list under the static filters, the reload on return, the menu,
 * and the exit prompt on back. open builds the activity and waits for at least one row, and names
 * joins the row texts with semicolons.
 */
package com.norsano.livecams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	MainActivity a;

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	void open() throws Exception {
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// More than zero rows means the background load has reached the UI thread.
		Host.waitFor(() -> a.tableLayout.getChildCount() > 0);
	}

	String names() {
		String names = "";
		for (int i = 0; i < a.tableLayout.getChildCount(); i++) {
			names += ((TextView) a.tableLayout.getChildAt(i)).getText() + ";";
		}
		return names;
	}

	@Test
	public void listsTheCamerasUnderTheFiltersAndTapOpensOne() throws Exception {
		SelectActivity.country_id = 1;
		open();
		assertEquals("Oslo Harbour;Bergen Fjord;", names());

		// The second row, Bergen Fjord, must open CameraActivity with id 2.
		a.tableLayout.getChildAt(1).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("camera_id", 0));
	}

	@Test
	public void likedFilterSendsTheUserAndOtherFiltersReloadOnReturn() throws Exception {
		// Signing in first makes the liked filter send the user's token and id, which narrows
		// country 1 to one camera.
		Robolectric.buildActivity(AuthActivity.class).setup().get().findViewById(R.id.signinButton).performClick();
		SelectActivity.isLike = true;
		SelectActivity.country_id = 1;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		a = controller.get();

		Host.waitFor(() -> names().equals("Bergen Fjord;"));

		SelectActivity.isLike = false;
		SelectActivity.country_id = 2;
		// Changing the statics and then restarting makes onStart build a new URL, so the list
		// reloads for country 2.
		controller.pause().stop().restart().resume();
		Host.waitFor(() -> names().equals("Rome Square;Rimini Beach;"));
	}

	@Test
	public void menuOpensTheFiltersAndSettings() throws Exception {
		open();
		shadowOf(a).clickMenuItem(R.id.action_select);
		assertEquals(SelectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.action_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backShowsTheExitPrompt() throws Exception {
		open();
		a.onBackPressed();
		// Back on the start screen shows a dialog instead of finishing, and its buttons read Exit
		// and Never remind.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("Never remind", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
	}
}
