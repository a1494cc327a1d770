/*
 * Shows a dialog that lists other apps with their store links, optionally as an exit prompt.
 * showDialog fetches a JSON catalog on a background thread when the static items cache is empty,
 * then builds the dialog on the UI thread with createDialog; the isExit flag set by showDialog
 * decides which buttons appear. Each app row loads its icon on its own thread and looks up its row
 * in the shared tableLayout by id. An app with several links gets a hidden sub-table of shop rows
 * that replaces the main list when tapped. In exit mode the buttons store whether to show again
 * and kill the process.
 */
package com.norsano.livecams;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MoreApps {

	/**
	 * These shop codes are also used as the view ids of shop rows, so the click handler in
	 * addShopRow can map a tapped row back to its link field.
	 */
	private static final int SHOP_GOOGLE_PLAY = 1;
	private static final int SHOP_AMAZON_APPSTORE = 2;
	private static final int SHOP_DIRECT_DOWNLOAD = 3;
	private static final int SHOP_APPLE_APPSTORE = 4;
	private static final int SHOP_WINDOWS_STORE = 5;

	/**
	 * Preference file and key. A missing value reads as true, so the dialog shows on exit until
	 * the user picks the never-remind button.
	 */
	private static final String PREF_KEY = "MoreApps";
	private static final String KEY_IS_SHOW = "isShow";

	/**
	 * Set by each showDialog call and read by createDialog to choose between exit buttons and a
	 * plain close button.
	 */
	private static boolean isExit = false;

	/**
	 * Top-level app list of the dialog built most recently; the icon loaders and the row click
	 * handler read this field when they run, not the table that existed when they were created.
	 */
	private static TableLayout tableLayout;

	/**
	 * App cache keyed by id; LinkedHashMap keeps the server's order. An empty map makes showDialog
	 * fetch again, and the map is cleared when a non-exit dialog is closed or cancelled.
	 */
	public static Map<Integer, MoreApp> items = new LinkedHashMap<Integer, MoreApp>();

	/**
	 * If the user chose never to be reminded, the process ends at once; otherwise the dialog opens
	 * in exit mode.
	 */
	public static void appExit(Activity mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		boolean isShow = settings.getBoolean(KEY_IS_SHOW, true);

		if (!isShow) {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		} else {
			showDialog(mContext, true);
		}
	}

	public static void showDialog(final Activity mContext, boolean appExit) {
		isExit = appExit;

		// Fetches only when nothing is cached; a filled cache from an earlier fetch goes straight
		// to building the dialog.
		if (items.size() == 0) {
			Thread thread = new Thread() {
				public void run() {
					try {
						HttpClient httpclient = new DefaultHttpClient();
						// Prepare a request object
						HttpGet httpget = new HttpGet("http://api.appcatalog.example/more-apps.php?app_uid=lcv&os_uid=android");

						// Execute the request
						HttpResponse response = httpclient.execute(httpget);

						InputStream is = response.getEntity().getContent();

						// Collects the whole response body in memory in 1000-byte chunks, then
						// decodes it as UTF-8.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();

						byte[] byteChunk = new byte[1000];
						int n;

						while ((n = is.read(byteChunk)) != -1) {
							baos.write(byteChunk, 0, n);
						}
						httpclient.getConnectionManager().shutdown();

						byte[] buffer = baos.toByteArray();

						String jsonString = new String(buffer, "UTF-8");
						try {
							// A parse error here is logged by the inner catch. Items already added
							// before the error stay in the cache.
							JSONObject jsonResponse = new JSONObject(jsonString);
							JSONArray jsonMainNode = jsonResponse.getJSONArray("items");

							if (jsonMainNode != null) {
								for (Integer i = 0; i < jsonMainNode.length(); i++) {
									JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);

									MoreApp item = new MoreApp();
									item.id = jsonChildNode.getInt("id");
									item.name = jsonChildNode.getString("name");
									item.icon = jsonChildNode.getString("icon");
									item.os = jsonChildNode.getString("os_uid");
									// Each install link is optional and stays null when its key is
									// absent, which linksCount and createDialog treat as no link.
									if (jsonChildNode.has("install_google_play")) item.install_google_play = jsonChildNode
											.getString("install_google_play");
									if (jsonChildNode.has("install_amazon_appstore")) item.install_amazon_appstore = jsonChildNode
											.getString("install_amazon_appstore");
									if (jsonChildNode.has("install_direct")) item.install_direct = jsonChildNode.getString("install_direct");
									if (jsonChildNode.has("install_apple_appstore")) item.install_apple_appstore = jsonChildNode
											.getString("install_apple_appstore");
									if (jsonChildNode.has("install_windows_store")) item.install_windows_store = jsonChildNode
											.getString("install_windows_store");

									// A repeated id replaces the earlier entry, and the entry
									// keeps the position of its first insertion.
									items.put(item.id, item);
								}
							}
						} catch (Exception e) {
							Log.e(MoreApps.class.getName(), "Exception", e);
						}
					} catch (Exception e) {
						Log.e(MoreApps.class.getName(), "Exception", e);
					}

					// Runs even when the fetch or parse failed, so the dialog still opens,
					// possibly with no rows.
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							createDialog(mContext);
						}
					});
				}
			};

			thread.start();
		} else {
			createDialog(mContext);
		}
	}

	/**
	 * Counts the non-empty install links. The result decides the tap behaviour: with 1 link the
	 * tap opens it directly, with more than 1 it shows a sub-table of shop rows. For example, an
	 * item with only direct and Android store links gives 2.
	 */
	public static int linksCount(MoreApp item) {
		int linksCount = 0;
		if (item.install_amazon_appstore != null && item.install_amazon_appstore.length() > 0) linksCount++;
		if (item.install_apple_appstore != null && item.install_apple_appstore.length() > 0) linksCount++;
		if (item.install_direct != null && item.install_direct.length() > 0) linksCount++;
		if (item.install_google_play != null && item.install_google_play.length() > 0) linksCount++;
		if (item.install_windows_store != null && item.install_windows_store.length() > 0) linksCount++;
		return linksCount;
	}

	/**
	 * Inflates the same row layout as an app row, shows the shop's icon at once with the progress
	 * bar hidden, and appends the row to item.tableLayout. The caller must have created that table
	 * first. The row id is the shop code.
	 */
	public static void addShopRow(final MoreApp item, final Context mContext, int shop) {
		LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout row_shop = (LinearLayout) mLayoutInflater.inflate(R.layout.more_apps_row, null);
		row_shop.setClickable(true);
		row_shop.setFocusable(true);

		TextView name = (TextView) row_shop.findViewById(R.id.appName);
		TextView appOS = (TextView) row_shop.findViewById(R.id.appOS);

		name.setText(item.name);

		ImageView iv = (ImageView) row_shop.findViewById(R.id.imageViewPreview);
		iv.setVisibility(View.VISIBLE);

		ProgressBar pb = (ProgressBar) row_shop.findViewById(R.id.ImageProgressIcon);
		pb.setVisibility(View.GONE);

		row_shop.setId(shop);

		if (shop == SHOP_GOOGLE_PLAY) {
			appOS.setText("Google Play");
			iv.setImageResource(R.drawable.shop_googleplay);
		}

		if (shop == SHOP_AMAZON_APPSTORE) {
			appOS.setText("Amazon AppStore");
			iv.setImageResource(R.drawable.shop_amazon_appstore);
		}

		if (shop == SHOP_DIRECT_DOWNLOAD) {
			appOS.setText(mContext.getResources().getString(R.string.more_apps_direct_download) + " (*.apk)");
			iv.setImageResource(R.drawable.shop_direct_download);
		}

		if (shop == SHOP_APPLE_APPSTORE) {
			appOS.setText("Apple AppStore");
			iv.setImageResource(R.drawable.shop_apple_appstore);
		}

		if (shop == SHOP_WINDOWS_STORE) {
			appOS.setText("Windows Store");
			iv.setImageResource(R.drawable.shop_windows_store);
		}

		row_shop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Relies on the row being a direct child of the app's sub-table, whose id
				// createDialog sets to the app id.
				TableLayout table = (TableLayout) v.getParent();
				MoreApp item = items.get(table.getId());

				String url = "";

				switch (v.getId()) {
					case SHOP_GOOGLE_PLAY:
						url = item.install_google_play;
						break;
					case SHOP_AMAZON_APPSTORE:
						url = item.install_amazon_appstore;
						break;
					case SHOP_DIRECT_DOWNLOAD:
						url = item.install_direct;
						break;
					case SHOP_APPLE_APPSTORE:
						url = item.install_apple_appstore;
						break;
					case SHOP_WINDOWS_STORE:
						url = item.install_windows_store;
						break;
				}

				// Opens the chosen link with an ACTION_VIEW intent, which the system routes to a
				// store or browser.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mContext.startActivity(browserIntent);
			}
		});

		item.tableLayout.addView(row_shop);
	}

	/**
	 * Builds and shows the dialog from the current items and isExit. It must run on the UI thread,
	 * because it creates views and its icon updates are posted there.
	 */
	public static void createDialog(final Activity mContext) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.more_apps_title);

		if (isExit) {
			builder.setPositiveButton(R.string.more_apps_exit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SharedPreferences settings = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();

					// Exiting stores true, so the dialog appears again on the next exit.
					editor.putBoolean(KEY_IS_SHOW, true);
					editor.commit();

					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(1);
				}
			});

			builder.setNegativeButton(R.string.more_apps_never_remind, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SharedPreferences settings = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();

					// Storing false makes the next appExit skip the dialog and end the process
					// directly.
					editor.putBoolean(KEY_IS_SHOW, false);
					editor.commit();

					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(1);
				}
			});
		} else {
			builder.setPositiveButton(R.string.more_apps_exit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SharedPreferences settings = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();

					editor.putBoolean(KEY_IS_SHOW, true);
					editor.commit();
					// Clearing the cache makes the next showDialog fetch the catalog again.
					items.clear();
				}
			});
		}

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				items.clear();
			}
		});

		ScrollView scrollView = new ScrollView(mContext);
		scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		final LinearLayout linearLayout = new LinearLayout(mContext);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		scrollView.addView(linearLayout);

		// Replaces the static reference, so icon loaders still running from an earlier dialog now
		// search this new table.
		tableLayout = new TableLayout(mContext);
		// 1-based position of the row being built, compared with items.size() to find the last
		// row.
		int i = 1;
		for (Integer key : items.keySet()) {
			final MoreApp item = items.get(key);

			LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final LinearLayout row = (LinearLayout) mLayoutInflater.inflate(R.layout.more_apps_row, null);
			row.setClickable(true);
			row.setFocusable(true);
			// The row id is the app id; both the click handler and the icon loader use it to find
			// the item or the row.
			row.setId(item.id);

			// The sub-table starts hidden and is added to linearLayout before the main table,
			// which is only added after the loop. Tapping the app swaps visibility, so the shop
			// list stands in place of the app list.
			if (linksCount(item) > 1) {
				item.tableLayout = new TableLayout(mContext);
				item.tableLayout.setVisibility(View.GONE);
				item.tableLayout.setId(item.id);

				if (item.install_google_play != null && item.install_google_play.length() > 0) addShopRow(item, mContext, SHOP_GOOGLE_PLAY);

				if (item.install_amazon_appstore != null && item.install_amazon_appstore.length() > 0) addShopRow(item, mContext, SHOP_AMAZON_APPSTORE);

				if (item.install_direct != null && item.install_direct.length() > 0) addShopRow(item, mContext, SHOP_DIRECT_DOWNLOAD);

				if (item.install_apple_appstore != null && item.install_apple_appstore.length() > 0) addShopRow(item, mContext, SHOP_APPLE_APPSTORE);

				if (item.install_windows_store != null && item.install_windows_store.length() > 0) addShopRow(item, mContext, SHOP_WINDOWS_STORE);

				linearLayout.addView(item.tableLayout);
			}

			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MoreApp item = items.get(v.getId());

					if (linksCount(item) == 1) {
						String url = "";

						// With exactly one non-empty link only one branch matches, so the checking
						// order does not change the result.
						if (item.install_amazon_appstore != null && item.install_amazon_appstore.length() > 0)
							url = item.install_amazon_appstore;
						else if (item.install_apple_appstore != null && item.install_apple_appstore.length() > 0)
							url = item.install_apple_appstore;
						else if (item.install_direct != null && item.install_direct.length() > 0)
							url = item.install_direct;
						else if (item.install_google_play != null && item.install_google_play.length() > 0)
							url = item.install_google_play;
						else if (item.install_windows_store != null && item.install_windows_store.length() > 0)
							url = item.install_windows_store;

						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						mContext.startActivity(browserIntent);
					} else if (linksCount(item) > 1) {
						item.tableLayout.setVisibility(View.VISIBLE);
						tableLayout.setVisibility(View.GONE);
					}
				}
			});

			TextView name = (TextView) row.findViewById(R.id.appName);
			name.setText(item.name);

			TextView appOS = (TextView) row.findViewById(R.id.appOS);

			// The label stays as inflated when os is null or none of the three known values.
			if (item.os != null && item.os.equals("android")) appOS.setText(mContext.getResources().getString(R.string.more_apps_for) + " Android");
			if (item.os != null && item.os.equals("ios")) appOS.setText(mContext.getResources().getString(R.string.more_apps_for) + " iPhone / iPad (iOS)");
			if (item.os != null && item.os.equals("wp")) appOS.setText(mContext.getResources().getString(R.string.more_apps_for)
					+ " Windows Phone / Windows");

			// Loads the icon off the UI thread and posts the update back. Because createDialog
			// runs on the UI thread, the posted update runs only after the loop has added this
			// row. If loading fails, the progress bar stays visible.
			Thread thread = new Thread() {
				public void run() {
					final int id = item.id;
					final Drawable result = LoadImageFromWebOperations(item.icon);

					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if (result != null) {
								// Finds the row whose id matches the app id and stops at the first
								// match.
								for (int i = 0; i < tableLayout.getChildCount(); i++) {
									LinearLayout row = (LinearLayout) tableLayout.getChildAt(i);
									if (row.getId() == id) {
										ImageView iv = (ImageView) row.findViewById(R.id.imageViewPreview);
										iv.setImageDrawable(result);
										iv.setVisibility(View.VISIBLE);

										ProgressBar pb = (ProgressBar) row.findViewById(R.id.ImageProgressIcon);
										pb.setVisibility(View.GONE);
										return;
									}
								}
							}
						}
					});
				}
			};

			thread.start();

			// Hides the bottom divider on the last row only; with 3 items this happens when i is
			// 3.
			if (i == items.size()) {
				View divider = row.findViewById(R.id.bottomLine);
				divider.setVisibility(View.GONE);
			}

			tableLayout.addView(row);
			i++;
		}

		tableLayout.setBackgroundColor(Color.TRANSPARENT);
		scrollView.setBackgroundColor(Color.TRANSPARENT);
		linearLayout.setBackgroundColor(Color.TRANSPARENT);
		linearLayout.addView(tableLayout);

		// The scroll view holds the sub-tables followed by the main table.
		builder.setView(scrollView);
		builder.create().show();
	}

	/**
	 * Returns null on any failure, including a bad URL or a failed download.
	 */
	private static Drawable LoadImageFromWebOperations(String url) {
		try {
			InputStream is = (InputStream) new URL(url).getContent();
			Drawable d = Drawable.createFromStream(is, "src name");
			is.close();
			return d;
		} catch (Exception e) {
			System.out.println("Exc=" + e);
			return null;
		}
	}
}
