/*
 * Lists camera categories for the user to pick as a filter. A background thread fetches the list
 * for the current country and filters. The UI thread then adds an All row, followed by one row per
 * category, and hides the progress bar. A tap writes the choice into SelectActivity's static
 * category fields and goes back, so the previous screen reads the choice from there.
 */
package com.norsano.livecams;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryActivity extends Activity {

	ProgressBar progressBar;
	TableLayout tableLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		tableLayout = (TableLayout) findViewById(R.id.tableLayout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		new Thread() {
			@Override
			public void run() {
				// The 1=1 lets each later parameter begin with an ampersand.
				String url = "http://webcams.camsite.example/categories.php?1=1";
				// Only a positive country id is added; 0 leaves every country in.
				if (SelectActivity.country_id > 0) {
					url = url + "&country_id=" + SelectActivity.country_id;
				}
				final String data = CountryActivity.loadData(url + CountryActivity.filterParams(CategoryActivity.this));

				// Like the country picker, an answer that doesn't decrypt leaves the progress bar showing.
				if (data != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							// All is added with id 0 and count 0 before parsing, so it shows even
							// when the JSON is bad, and rows parsed before an error stay too.
							addRow(0, getResources().getString(R.string.title_all), 0);
							try {
								JSONArray categories = new JSONObject(data).getJSONArray("categories");
								for (int i = 0; i < categories.length(); i++) {
									JSONObject category = categories.getJSONObject(i);
									addRow(category.getInt("id"), category.getString("name"), category.getInt("count"));
								}
							} catch (Exception e) {
								Log.e(getClass().getName(), "categories " + e);
							}
							// This runs after the catch, so any decrypted answer ends the spinner,
							// with or without rows.
							progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		}.start();

		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
	}

	void addRow(final int id, final String name, int count) {
		LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.row_country, tableLayout, false);
		// Category rows hide the row layout's own progress bar.
		row.findViewById(R.id.progressBar).setVisibility(View.GONE);
		((TextView) row.findViewById(R.id.nameTextView)).setText(name);
		((TextView) row.findViewById(R.id.countTextView)).setText(count == 0 ? "" : "(" + count + ")");
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectActivity.category_id = id;
				SelectActivity.category_name = name;
				onBackPressed();
			}
		});
		tableLayout.addView(row);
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
