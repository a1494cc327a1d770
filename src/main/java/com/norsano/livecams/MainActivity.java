/*
 * The start screen, listing cameras that match the filters held in SelectActivity's static fields.
 * Each onStart builds a query URL from those filters and reloads only when the URL differs from
 * the last query or the list is empty. The load runs on a background thread, and the rows are
 * added on the UI thread. A tap opens CameraActivity with the camera's id, and back goes to
 * MoreApps.appExit instead of finishing.
 */
package com.norsano.livecams;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * This is static, so it outlives the screen; the camera test shows that CameraActivity shows
	 * no ads while it is true.
	 */
	public static boolean hideAds = false;

	ProgressBar progressBar;
	TableLayout tableLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country);

		tableLayout = (TableLayout) findViewById(R.id.tableLayout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStart() {
		super.onStart();

		String url = "http://webcams.example/cams.php?1=1";
		// For example, country 1 with nothing else set gives cams.php?1=1&country_id=1, followed
		// by filterParams.
		if (SelectActivity.country_id > 0) {
			url = url + "&country_id=" + SelectActivity.country_id;
		}
		if (SelectActivity.category_id > 0) {
			url = url + "&category_id=" + SelectActivity.category_id;
		}
		if (SelectActivity.isLike) {
			url = url + "&like";
			// User parameters are added only when signed in, since userParams reads the stored
			// token and id.
			if (AuthActivity.isSignedIn(getApplicationContext())) {
				url = url + AuthActivity.userParams(getApplicationContext());
			}
		}
		if (SelectActivity.isRandom) {
			url = url + "&random";
		}
		url = url + CountryActivity.filterParams(this);

		// The list is kept while the filters are those of the last query.
		if (!url.equals(SelectActivity.old_select) || tableLayout.getChildCount() == 0) {
			// The URL is recorded before the load ends, so a failed load is retried only because
			// it leaves the list empty.
			SelectActivity.old_select = url;
			loadCams(url);
		}
	}

	void loadCams(final String url) {
		tableLayout.removeAllViews();
		progressBar.setVisibility(View.VISIBLE);

		new Thread() {
			@Override
			public void run() {
				final String data = CountryActivity.loadData(url);

				runOnUiThread(new Runnable() {
					public void run() {
						try {
							// A null answer makes the JSONObject constructor throw; the catch logs
							// it, the bar is still hidden, and the list stays empty.
							JSONArray cams = new JSONObject(data).getJSONArray("cams");
							for (int i = 0; i < cams.length(); i++) {
								JSONObject cam = cams.getJSONObject(i);
								addRow(cam.getInt("id"), cam.getString("name"));
							}
						} catch (Exception e) {
							Log.e(getClass().getName(), "loadCams " + e);
						}
						progressBar.setVisibility(View.GONE);
					}
				});
			}
		}.start();
	}

	void addRow(final int id, String name) {
		TextView row = (TextView) getLayoutInflater().inflate(R.layout.row_camera, tableLayout, false);
		row.setText(name);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, CameraActivity.class);
				intent.putExtra("camera_id", id);
				startActivity(intent);
			}
		});
		tableLayout.addView(row);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_select:
			startActivity(new Intent(this, SelectActivity.class));
			return true;
		case R.id.action_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		MoreApps.appExit(this);
	}
}
