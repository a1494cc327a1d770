/*
 * Signs the user in on a button tap and keeps the returned user id and access token in private
 * shared preferences named Auth. The static helpers read those values back for other screens,
 * build request parameters from them, or clear them on sign-out. Signed in means only that the
 * token key is present.
 */
package com.norsano.livecams;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.norsano.stub.SignInService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AuthActivity extends Activity {

	private static final String PREF_KEY = "Auth";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_ACCESS_TOKEN = "access_token";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_activity);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public void signinClick(View view) {
		// The returned array is read as the id at index 0 and the token at index 1.
		String[] user = SignInService.signIn();
		// commit writes synchronously, so the screen that onBackPressed returns to already sees
		// the user as signed in.
		settings(this).edit()
			.putString(KEY_USER_ID, user[0])
			.putString(KEY_ACCESS_TOKEN, user[1])
			.commit();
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

	private static SharedPreferences settings(Context context) {
		return context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
	}

	public static boolean isSignedIn(Context context) {
		return settings(context).contains(KEY_ACCESS_TOKEN);
	}

	public static String getAccessToken(Context context) {
		return settings(context).getString(KEY_ACCESS_TOKEN, null);
	}

	public static String getUserId(Context context) {
		return settings(context).getString(KEY_USER_ID, null);
	}

	public static void signOut(Context context) {
		// Clears the whole Auth file, which removes both keys, so isSignedIn turns false.
		settings(context).edit().clear().commit();
	}

	// The signed-in user's token and id as the server's request parameters.
	public static String userParams(Context context) {
		// Both values go through URLEncoder; MainActivity calls this only after isSignedIn is
		// true.
		try {
			return "&access_token=" + URLEncoder.encode(getAccessToken(context), "UTF-8") +
					"&user_id=" + URLEncoder.encode(getUserId(context), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(AuthActivity.class.getName(), e.toString());
			return "";
		}
	}
}
