/*
 * Takes a message and hands it to a mail app through a mailto intent addressed to the feedback
 * address resource, with the app name as the subject, then closes this screen.
 */
package com.norsano.livecams;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

public class FeedbackActivity extends Activity {

	EditText messageEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		messageEditText = (EditText) findViewById(R.id.messageEditText);
	}

	public void sendClick(View view) {
		String message = messageEditText.getText().toString().trim();
		// A message that is empty after trimming is ignored, and the screen stays open.
		if (message.length() == 0) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getResources().getString(R.string.feedback_email)));
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(intent);
		// The mail app is started first; going back then finishes this screen with the slide-back
		// animation.
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
