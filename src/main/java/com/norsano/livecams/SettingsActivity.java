/*
 * Settings screen with rows for rating, more apps, feedback, a home-screen shortcut, and signing
 * in or out. Which account row is visible follows AuthActivity.isSignedIn, checked in onCreate and
 * again in onStart, so a change made on the auth screen shows on return.
 */
package com.norsano.livecams;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class SettingsActivity extends Activity {

    TableLayout tableLayout;

    LinearLayout rowSignIn;
    LinearLayout rowSignOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

		// The screen stays on and full screen while this window is shown; the up arrow is enabled
		// for onOptionsItemSelected.
		Window win = this.getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		win.setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        getActionBar().setDisplayHomeAsUpEnabled(true);

		tableLayout = (TableLayout) findViewById(R.id.tableLayout);

        try {
    		// The installed version name is shown after a colon; if the package lookup fails, the
    		// error is only logged and the text keeps its layout value.
    		PackageInfo pInfo = this.getPackageManager().getPackageInfo( this.getPackageName(), 0);
    		TextView tv = (TextView) findViewById(R.id.versionTextView);
    		tv.setText( ": " + pInfo.versionName );
        } catch (PackageManager.NameNotFoundException e) {
        	Log.e( this.getClass().getName(), "onCreate e " + e );
        }

        rowSignIn = (LinearLayout) findViewById(R.id.signinLayout);
        rowSignOut = (LinearLayout) findViewById(R.id.signoutLayout);
        
        // Exactly one of the two account rows is visible at a time.
        if (AuthActivity.isSignedIn( this.getApplicationContext() )) {
        	rowSignIn.setVisibility(View.GONE);
        	rowSignOut.setVisibility(View.VISIBLE);
        } else {
        	rowSignOut.setVisibility(View.GONE);
        	rowSignIn.setVisibility(View.VISIBLE);
        }
        
		// Analytics start with their own log output turned off.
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
		// The up arrow behaves like Back, with the slide-back animation.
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
		// Back from the auth screen, the rows follow the stored sign-in state again.
		boolean signedIn = AuthActivity.isSignedIn( this.getApplicationContext() );
		rowSignIn.setVisibility(signedIn ? View.GONE : View.VISIBLE);
		rowSignOut.setVisibility(signedIn ? View.VISIBLE : View.GONE);
	}

	public void rateClick(View view) {
		AppRate.showRateDialog( this );
	}

	public void moreappsClick(View view) {
		MoreApps.showDialog(this, false);
	}

	public void signinClick(View view) {
		// The sign-out row appears before the auth screen opens; if sign-in does not complete,
		// onStart on return sets the rows back from the stored state.
		rowSignIn.setVisibility(View.GONE);
		rowSignOut.setVisibility(View.VISIBLE);
        if (! AuthActivity.isSignedIn( this.getApplicationContext() )) {
	        Intent intent = new Intent(this, AuthActivity.class);
	        startActivity(intent);
        } 
	}

	public void signoutClick(View view) {
		// The rows switch first, then the stored sign-in state is cleared through AuthActivity.
		rowSignOut.setVisibility(View.GONE);
		rowSignIn.setVisibility(View.VISIBLE);
		AuthActivity.signOut( this.getApplicationContext() );
	}

    public void shortcutClick(View view) {
        addShortcut( this.getApplicationContext() );
    }
    
    /**
     * Static so that any Context can call it: it builds a launch intent for MainActivity with
     * ACTION_MAIN and wraps it in the launcher's install-shortcut broadcast.
     */
    public static void addShortcut(Context context) {
    	
    	Intent shortcutIntent = new Intent( context, MainActivity.class);
    	shortcutIntent.setAction(Intent.ACTION_MAIN);
    	
    	Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
    	// The shortcut is labelled with the app's label and uses the launcher icon resource.
    	addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getApplicationInfo().loadLabel(context.getPackageManager()));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
        // The false duplicate extra asks the launcher not to add a second shortcut when one with
        // the same name exists.
        addIntent.putExtra("duplicate", false);
        
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        
        context.sendBroadcast(addIntent);
    }

    public void feedbackClick(View view) {
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
    }
}
