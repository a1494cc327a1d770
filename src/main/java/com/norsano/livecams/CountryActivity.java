/*
 * Shows a list of countries to pick from, and stores the pick in SelectActivity's static fields
 * before going back. Each onStart spawns a thread that builds a query from the current category
 * and the shared filters, fetches and decrypts it with loadData, and merges the returned countries
 * into the static items map behind the fixed "all" entry added in onCreate. Back on the UI thread
 * it rebuilds the table with one row per map entry, and each row starts its own thread that
 * downloads the flag image and swaps it in for the row's spinner. filterParams and loadData are
 * static and use no activity state.
 */
package com.norsano.livecams;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class CountryActivity extends Activity {
    /**
     * Static, so entries survive across activity instances and later fetches. LinkedHashMap keeps
     * rows in the order keys were first added; putting an existing id replaces the value but keeps
     * its place. Key 0 holds the "all" entry.
     */
    public static Map<Integer, Country> items = new LinkedHashMap<Integer, Country>();
    ProgressBar progressBar;
    TableLayout tableLayout;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        tableLayout = (TableLayout) findViewById(R.id.tableLayout);
        // Stays disabled until the rows are built on the UI thread, where it is re-enabled.
        tableLayout.setEnabled(false);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Put first under key 0, so it heads the list; its count of 0 leaves its count label
        // empty.
        items.put(0, new Country(0, getResources().getString(R.string.title_all), 0, "http://radio.camsite.example/flags/0.png"));
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, "FLURRY_API_KEY");
    }

    public void onStart() {
        super.onStart();

        Window win = this.getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Thread thread = new Thread() {
            @Override
            public void run() {
                String responseBody = "";
                // The base query already carries one parameter, so every added filter can start
                // with "&"; for example, category 5 appends "&category_id=5".
                String url = "http://webcams.camsite.example/countries.php?1=1";

                if (SelectActivity.category_id > 0) {
                    url = url + "&category_id=" + SelectActivity.category_id;
                }

                url = url + filterParams(CountryActivity.this);
                responseBody = loadData(url);

                // Only a null from loadData skips the rebuild. An empty string from a failed
                // request makes the JSONObject constructor throw, which is caught, and the table
                // is still rebuilt from whatever items already holds.
                if (responseBody != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        JSONArray countries = jsonObject.getJSONArray("countries");

                        // Each entry must have id, name, count and flag; a missing key throws out
                        // of the loop, keeping the countries merged before it.
                        for (Integer i = 0; i < countries.length(); i++) {
                            JSONObject country = countries.getJSONObject(i);
                            items.put(country.getInt("id"), new Country(country.getInt("id"), country.getString("name"), country.getInt("count"), country.getString("flag")));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // View changes must run on the UI thread, not on this fetch thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Clears old rows so that a repeat onStart does not append duplicates.
                            tableLayout.removeAllViews();
                            for (final Integer key : items.keySet()) {
                                final Country c = items.get(key);

                                LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                                LinearLayout v = (LinearLayout) inflater.inflate(R.layout.row_country, null);
                                v.setClickable(true);
                                v.setFocusable(true);
                                // The row's view id is the country id, which the flag thread uses
                                // to find this row again.
                                v.setId(c.id);

                                v.setOnTouchListener(new View.OnTouchListener() {
                                    public boolean onTouch(View v, MotionEvent event) {
                                        // Masking drops the pointer-index bits so multi-touch
                                        // variants match the plain action constants.
                                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                            case MotionEvent.ACTION_UP:
                                            // Both actions fall through to the default break.
                                            // Returning false leaves the event unconsumed.
                                            case MotionEvent.ACTION_OUTSIDE: {
                                                SelectActivity.country_id = c.id;
                                                SelectActivity.country_name = c.name;

                                                onBackPressed();
                                            }
                                            default:
                                                break;
                                        }

                                        return false;
                                    }
                                });

                                TextView nameTextView = (TextView) v.findViewById(R.id.nameTextView);
                                nameTextView.setText(c.name);

                                TextView countTextView = (TextView) v.findViewById(R.id.countTextView);
                                // A count of 12 shows "(12)"; zero shows nothing.
                                if (c.count == 0) {
                                    countTextView.setText("");
                                } else {
                                    countTextView.setText("(" + c.count + ")");
                                }

                                // One download thread per row, so flags arrive in any order.
                                final Thread thread = new Thread() {
                                    public void run() {
                                        final int id = c.id;
                                        final Drawable result = LoadImageFromWebOperations(c.flag);

                                        // A null image leaves the row's spinner showing and the
                                        // image hidden.
                                        if (result != null) {

                                            // Posted from a background thread, this runs only
                                            // after the current rebuild finishes. By then this row
                                            // has been added, even though the thread starts before
                                            // addView below.
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    // Linear search by view id; stops at the first
                                                    // match, and if no row matches, nothing changes.
                                                    for (int i = 0; i < tableLayout.getChildCount(); ++i) {
                                                        LinearLayout linearLayout = (LinearLayout) tableLayout.getChildAt(i);

                                                        if (linearLayout.getId() == id) {
                                                            ImageView imageView = (ImageView) linearLayout.findViewById(R.id.imageView);
                                                            imageView.setImageDrawable(result);
                                                            imageView.setVisibility(ImageView.VISIBLE);

                                                            ProgressBar progressBar = (ProgressBar) linearLayout.findViewById(R.id.progressBar);
                                                            progressBar.setVisibility(ProgressBar.GONE);
                                                            break;
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                };

                                thread.start();

                                tableLayout.addView(v);
                            }

                            // Hides the page-level spinner, not the per-row ones.
                            progressBar.setVisibility(ProgressBar.GONE);
                            tableLayout.setEnabled(true);
                        }
                    });
                }
            }
        };

        thread.start();
    }

    /**
     * The filters that every list request shares, each starting with "&".
     */
    static String filterParams(Context context) {
        String url = "";

        try {
            // URLEncoder turns spaces into "+", and the replace turns them into "%20". If encoding
            // fails, only the locale parameter is dropped; the other filters are still appended.
            url = url + "&locale=" + URLEncoder.encode(context.getResources().getConfiguration().locale.getLanguage(), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            Log.e(CountryActivity.class.getName(), "loadCams UnsupportedEncodingException " + e);
        }

        // A bare flag with no value.
        if (SelectActivity.isHD) {
            url = url + "&hd";
        }

        // An empty search adds no parameter at all.
        if (SelectActivity.search.length() > 0) {
            try {
                // For example, "new york" becomes "new%20york".
                url = url + "&search=" + URLEncoder.encode(SelectActivity.search, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                Log.e(CountryActivity.class.getName(), "loadCams UnsupportedEncodingException " + e);
            }
        }

        try {
            if (SelectActivity.isMpeg) {
                url = url + "&protocol=" + URLEncoder.encode("mpeg", "UTF-8").replace("+", "%20");
            } else {
                // The comma is encoded, giving "mpeg%2Cmjpeg".
                url = url + "&protocol=" + URLEncoder.encode("mpeg,mjpeg", "UTF-8").replace("+", "%20");
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(CountryActivity.class.getName(), "loadCams UnsupportedEncodingException " + e);
        }

        return url;
    }

    /**
     * Returns the decrypted answer, "" when the request fails, or null when it doesn't decrypt.
     */
    static String loadData(String url) {
        // Stays "" if anything before the decryption throws, such as a failed connection or read.
        String responseBody = "";
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader(new BasicHeader("Pragma", "no-cache"));
            httpGet.setHeader(new BasicHeader("Cache-Control", "no-cache"));
            HttpResponse response = httpclient.execute(httpGet);

            InputStream inputStream = response.getEntity().getContent();
            ByteArrayOutputStream content = new ByteArrayOutputStream();

            // Copies the body in 1000-byte chunks until read returns -1 at end of stream.
            byte[] sBuffer = new byte[1000];
            while (true) {
                int readBytes = inputStream.read(sBuffer);
                if (-1 == readBytes) {
                    break;
                }
                content.write(sBuffer, 0, readBytes);
            }
            // Shut down only after the whole body has been read into memory, and before decrypting
            // it.
            httpclient.getConnectionManager().shutdown();

            // The server answers with an AES-encrypted JSON body
            byte[] responseBytes = content.toByteArray();
            responseBody = AES.decryptString(responseBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseBody;
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Swaps in the back-slide animation for the closing transition.
        overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
    }

    /**
     * The home (up) item returns true after going back and finishing; every other item is left to
     * the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
                onBackPressed();
                // Called after onBackPressed.
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Any failure to open or read the URL returns null, which makes the caller keep the row's
     * spinner.
     */
    private Drawable LoadImageFromWebOperations(String url) {
        try {
            InputStream is = (InputStream) new URL(url).getContent();
            // The second argument is only a source name for the drawable; it does not affect
            // decoding.
            Drawable d = Drawable.createFromStream(is, "src name");
            // The stream is closed only on success; an exception skips this close.
            is.close();
            return d;
        } catch (Exception e) {
            System.out.println("Exc=" + e);
            return null;
        }
    }

    /**
     * A non-static inner class, so each instance is tied to an activity. The row-building code
     * reads its package-private fields directly.
     */
    public class Country {
        int id;
        String name;
        int count;
        String flag;

        public Country(int id, String name, int count, String flag) {
            this.id = id;
            this.name = name;
            this.count = count;
            this.flag = flag;
        }

        /**
         * Returns only the display name.
         */
        public String toString() {
            return this.name;
        }
    }
}
