/*
 * Robolectric tests that drive SettingsActivity by clicking its rows, then check what each click
 * produced: the next started intent taken from the shadow, an AlertDialog, or the newest
 * broadcast. clickRow and nextStarted both act on the field a, so a test that reassigns it, as the
 * sign-in test does to keep its controller, moves them to the new activity. Screens opened from
 * settings (AuthActivity, FeedbackActivity) are built from the captured intent and driven
 * directly.
 */
package com.norsano.livecams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	SettingsActivity a;

	@Before
	public void setUp() throws Exception {
		Host.start();
		// setup() runs create, start and resume, so the rows exist before any test clicks them.
		a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/**
	 * Clicks every TextView child whose text equals the string resource; other views are skipped,
	 * a missing title clicks nothing, and two rows with the same title are both clicked.
	 */
	void clickRow(int title) {
		for (int i = 0; i < a.tableLayout.getChildCount(); i++) {
			View row = a.tableLayout.getChildAt(i);
			if (row instanceof TextView && ((TextView) row).getText().equals(a.getString(title))) {
				row.performClick();
			}
		}
	}

	/**
	 * getNextStartedActivity removes the intent it returns from the queue, so the next call gives
	 * the following intent or null.
	 */
	Intent nextStarted() {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void showsTheVersion() {
		assertEquals(": 1.0", ((TextView) a.findViewById(R.id.versionTextView)).getText());
	}

	@Test
	public void signInThenSignOutSwitchTheRows() {
		// Replaces the activity from setUp, because pausing and restarting it around AuthActivity
		// needs its controller.
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
		a = c.get();
		a.rowSignIn.performClick();
		c.pause().stop();
		// Leaving AuthActivity with back must keep the user signed out, which the row checks after
		// resume confirm.
		Robolectric.buildActivity(AuthActivity.class, nextStarted()).setup().get().onBackPressed();
		c.restart().start().resume();
		assertEquals(View.VISIBLE, a.rowSignIn.getVisibility());
		assertEquals(View.GONE, a.rowSignOut.getVisibility());

		a.rowSignIn.performClick();
		Intent auth = nextStarted();
		assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
		c.pause().stop();
		Robolectric.buildActivity(AuthActivity.class, auth).setup().get().findViewById(R.id.signinButton).performClick();
		// Sign-in is checked through the static helper while settings is still stopped; the rows
		// are checked only after it resumes.
		assertTrue(AuthActivity.isSignedIn(a));
		c.restart().start().resume();
		assertEquals(View.GONE, a.rowSignIn.getVisibility());
		// No lifecycle step follows, so the rows must switch on the click itself.
		a.rowSignOut.performClick();
		assertEquals(View.VISIBLE, a.rowSignIn.getVisibility());
		assertEquals(View.GONE, a.rowSignOut.getVisibility());
		assertFalse(AuthActivity.isSignedIn(a));
	}

	@Test
	public void rateOpensTheStorePage() throws Exception {
		clickRow(R.string.title_rate);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// peekNextStartedActivity leaves the intent queued for nextStarted on the next line.
		Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals("market://details?id=com.norsano.livecams", nextStarted().getDataString());
	}

	@Test
	public void shortcutAsksTheLauncherToStartMainActivity() {
		clickRow(R.string.title_shortcut);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// An empty broadcast list makes get(-1) throw, which fails the test.
		Intent add = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", add.getAction());
		Intent shortcut = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MainActivity.class.getName(), shortcut.getComponent().getClassName());
		assertEquals("Live Cams", add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}

	@Test
	public void feedbackSendsTheMessageByMailButNotAnEmptyOne() {
		clickRow(R.string.title_feedback);
		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class, nextStarted()).setup().get();
		f.sendClick(null);
		assertNull(shadowOf(f).getNextStartedActivity());

		((EditText) f.findViewById(R.id.messageEditText)).setText("Great app");
		f.sendClick(null);
		Intent mail = shadowOf(f).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@webcams.example", mail.getDataString());
		assertEquals("Great app", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void moreAppsListsTheCatalogAndOpensTheLinks() throws Exception {
		clickRow(R.string.more_apps_title);
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The dialog view is a ScrollView around a LinearLayout whose first child is the store
		// table and last child the app table.
		LinearLayout content = (LinearLayout) ((ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
		TableLayout apps = (TableLayout) content.getChildAt(content.getChildCount() - 1);
		assertEquals(4, apps.getChildCount());
		View radio = apps.getChildAt(0);
		assertEquals("World Radio", ((TextView) radio.findViewById(R.id.appName)).getText());
		assertEquals("For Android", ((TextView) radio.findViewById(R.id.appOS)).getText());
		Host.waitFor(() -> radio.findViewById(R.id.imageViewPreview).getVisibility() == View.VISIBLE);

		radio.performClick();
		assertEquals("market://details?id=com.norsano.radio", nextStarted().getDataString());

		View weather = apps.getChildAt(3);
		assertEquals("For Windows Phone / Windows", ((TextView) weather.findViewById(R.id.appOS)).getText());
		weather.performClick();
		// The radio intent was already taken above, so null means the Windows app started nothing.
		assertNull(nextStarted());
		assertEquals(View.VISIBLE, apps.getVisibility());

		apps.getChildAt(1).performClick();
		TableLayout shops = (TableLayout) content.getChildAt(0);
		assertEquals(View.VISIBLE, shops.getVisibility());
		assertEquals(View.GONE, apps.getVisibility());
		assertEquals(3, shops.getChildCount());
		View amazon = shops.getChildAt(1);
		assertEquals("Amazon AppStore", ((TextView) amazon.findViewById(R.id.appOS)).getText());
		amazon.performClick();
		assertEquals("amzn://apps/android?p=com.norsano.clock", nextStarted().getDataString());
	}
}
