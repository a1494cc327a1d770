/*
 * Filter screen for the camera list. It keeps the chosen country, category, four on/off filters
 * and a search text in public static fields, so the values outlive this screen and any code in the
 * process can read them. onCreate loads the switches and search box from those fields, then
 * attaches listeners that write each change straight back. The country and category rows open
 * their own pick screens, and onStart redraws both labels from the static names each time the
 * screen returns. Submitting a search stores it and closes the screen.
 */
package com.norsano.livecams;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class SelectActivity extends Activity implements SearchView.OnQueryTextListener{

	/**
	 * Filter flags and search text are shared by every instance; each switch listener and each
	 * query callback writes here at once, with no separate save step.
	 */
	public static boolean isLike = false;
	public static boolean isHD = false;
	public static boolean isMpeg = false;
	public static boolean isRandom = false;
	public static String search = "";

	/**
	 * Ids start at 0 and names at null; onCreate replaces a null name with the localized "all"
	 * title before onStart shows it.
	 */
	public static int country_id = 0;
	public static String country_name = null;
	public static int category_id = 0;
	public static String category_name = null;

	public static String old_select="";

	Switch likeSwitch;
	Switch hdSwitch;
	Switch mpegSwitch;
	Switch randomSwitch;

	SearchView searchView;

	TableLayout tableLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.select_activity);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		if (country_name==null)
			country_name = getResources().getString(R.string.title_all);
		if (category_name==null)
			category_name = getResources().getString(R.string.title_all);

		likeSwitch = (Switch) findViewById(R.id.switchLike);
		hdSwitch = (Switch) findViewById(R.id.switchHD);
		mpegSwitch = (Switch) findViewById(R.id.switchMpeg);
		randomSwitch = (Switch) findViewById(R.id.switchRandom);

		searchView = (SearchView) findViewById(R.id.searchView);
		tableLayout = (TableLayout) findViewById(R.id.tableLayout);

        LinearLayout rowCountry = (LinearLayout) findViewById(R.id.countryLayout);
        rowCountry.setOnTouchListener(new View.OnTouchListener() {
        	
			@Override
			public boolean onTouch(View v, MotionEvent event){
				// Only the finger lift opens the pick screen, so one tap starts one activity;
				// returning false leaves the event unconsumed.
				if (event.getAction() != MotionEvent.ACTION_UP) return false;
				Intent intent = new Intent(SelectActivity.this, CountryActivity.class);
		        startActivity(intent);
		        
				return false;
			}
        });

        LinearLayout rowCategory = (LinearLayout) findViewById(R.id.categoryLayout);
        rowCategory.setOnTouchListener(new View.OnTouchListener() {
        	
			@Override
			public boolean onTouch(View v, MotionEvent event){
				if (event.getAction() != MotionEvent.ACTION_UP) return false;
				Intent intent = new Intent(SelectActivity.this, CategoryActivity.class);
		        startActivity(intent);
		        
				return false;
			}
        });
        
        // States are restored before the listeners are attached, so restoring never runs them;
        // each listener then copies its switch into the matching static flag.
        if (isLike)
        	likeSwitch.setChecked(true);
        if (isHD)
        	hdSwitch.setChecked(true);
        if (isMpeg)
        	mpegSwitch.setChecked(true);
        if (isRandom)
        	randomSwitch.setChecked(true);

        likeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                isLike = isChecked;
            }
        });
        hdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                isHD = isChecked;
            }
        });
        mpegSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                isMpeg = isChecked;
            }
        });
        randomSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
            	isRandom = isChecked;
            }
        });
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener( this );
        searchView.setSearchableInfo(null);
        // A stored query is put back without being submitted, because passing false to setQuery
        // does not fire onQueryTextSubmit.
        if (search.length()>0)
        	searchView.setQuery(search, false);

		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
		overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		// The action bar's up arrow leaves the same way as Back, with the slide-back animation;
		// other items go to the framework.
		case android.R.id.home:
			overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
			this.onBackPressed();
			finish();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	@Override 
	public void onStart() {
		super.onStart();

		LinearLayout row;
		TextView tv;

		// Assumes the table's first child is the country row and its second is the category row;
		// reading the static names here shows any value stored while this screen was stopped.
		row = (LinearLayout) tableLayout.getChildAt(0);
		tv = (TextView) row.findViewById(R.id.countryValue);
		tv.setText(country_name);

        row = (LinearLayout) tableLayout.getChildAt(1);
        tv = (TextView) row.findViewById(R.id.categoryValue);
        tv.setText(category_name);

		// Keeps the display awake and hides the status bar while this screen is shown.
		Window win = this.getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		win.setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
	}

	@Override
	public boolean onQueryTextChange(String query) {
		Log.d( getClass().getName(), "onQueryTextChange " + query );
		// Every edit is stored at once, so leaving by Back keeps the typed text; returning false
		// lets the SearchView run its default handling.
		search = query;
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Log.d( getClass().getName(), "onQueryTextSubmit " + query );
		search = query;
		// Clearing focus drops the keyboard before the screen closes; returning true marks the
		// submit as handled.
		searchView.clearFocus();
		this.onBackPressed();
		finish();
		return true;
	}
}
