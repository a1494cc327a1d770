/*
 * Shows one live camera feed, with ads, pinch-zoom and optional snapshot saving. onCreate sets up
 * the ads and views, then calls loadCamera, which fetches the camera's JSON on a background
 * thread, fills the shared camera object and then, on the UI thread, picks the image or video view
 * and calls play. play either feeds MJPEG frames into onNextFrame, which shows each Bitmap and may
 * save one, or streams a URL into the VideoView. isVisible and isCamData decide when playback
 * starts or restarts, and the touch listener, setImageCenter and fixImagePosition share matrix and
 * savedMatrix to pan and zoom the image.
 */
package com.norsano.livecams;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CameraActivity extends Activity implements MjpegStreamParserListener {

	/**
	 * Kept from the first onCreateOptionsMenu call; null until then, so every later lookup of menu
	 * items checks it first.
	 */
	Menu mOptionsMenu;
	AdView adView;
	InterstitialAd mInterstitialAd;
	/**
	 * Static, so the count carries over between instances of this activity for the life of the
	 * process and drives the one-in-ten interstitial choice.
	 */
	public static int showInterstitial = 0;
	
	Camera camera = new Camera();
	/**
	 * Becomes true after the first successful loadCamera response. From then on a later reload,
	 * such as a like, only refreshes the title and menu, and onResume may restart playback.
	 */
	boolean isCamData = false;
	MjpegStreamParser mjpegStream = new MjpegStreamParser();
	private ImageView imageView;
	private VideoView videoView;

	ProgressBar progressBar;
	/**
	 * Cleared by the first MJPEG frame, which hides the progress bar and enables the snapshot
	 * item.
	 */
	boolean isFirstFrame = true;
	/**
	 * Set by the snapshot menu item; the next frame that reaches onNextFrame is saved, and
	 * saveSnapshot clears the flag again.
	 */
	boolean saveSnapshot = false;
	
	FrameLayout imageFrameLayout;
	
	/**
	 * Last frame layout size used for centering; starting at zero makes the first laid-out frame
	 * trigger setImageCenter.
	 */
	int imageFrameLayoutWidth = 0;
	int imageFrameLayoutHeight = 0;
	
	/**
	 * matrix is what the ImageView draws with; savedMatrix holds its state at the start of a
	 * gesture, so each move is applied to that base rather than added up.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	
	PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    /**
     * Finger spacing at the moment the second pointer went down; pinch scale is measured against
     * it.
     */
    float oldDist = 1f;
    
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    
    /**
     * Gesture state for the touch listener: NONE, DRAG for one finger, ZOOM once a second finger
     * is far enough away.
     */
    int mode = NONE;
    
    /**
     * True between onStart/onResume and onPause/onStop; the interstitial and loadCamera check it
     * so that nothing starts while the activity is hidden.
     */
    boolean isVisible = false;
    
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.camera_activity);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		setTitle("");
		
		adView = (AdView)this.findViewById(R.id.adView);
		
		if (MainActivity.hideAds == false) {
			// Example: the tenth, twentieth and so on instance gives a remainder of 0 and gets the
			// interstitial instead of the banner; every other count loads the banner.
			showInterstitial++;
			// every tenth opened camera shows an interstitial instead of the banner
			if ((showInterstitial % 10) == 0) {
				adView.pause();
				adView.setVisibility(View.GONE);
		        mInterstitialAd = new InterstitialAd(this);
		        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
		        
		        mInterstitialAd.setAdListener(new AdListener() {
		            public void onAdLoaded() {
		                super.onAdLoaded();
		                // Loading is asynchronous, so the ad is only shown if the activity is
		                // still on screen when it arrives; otherwise it is never displayed.
		                if (isVisible) { mInterstitialAd.show(); }
		            }
		            public void onAdFailedToLoad(int errorCode) {
		                super.onAdFailedToLoad(errorCode);
		            }
		            public void onAdClosed() {
		                super.onAdClosed();
		            }
		        });
		        
		        AdRequest adReq = new AdRequest.Builder().build();
		        mInterstitialAd.loadAd(adReq);
			} 
			else {
				AdRequest adRequest = new AdRequest.Builder()
			    	.build();
			    adView.loadAd(adRequest);
			}
		}
		else {
			adView.pause();
			adView.setVisibility(View.GONE);
		}
		
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        // With all checks permitted, work done on the UI thread, such as the PNG write in
        // saveSnapshot, is not reported by StrictMode.
        StrictMode.setThreadPolicy(policy);
        
		imageFrameLayout = (FrameLayout)this.findViewById(R.id.imageFrameLayout); 
		imageView = (ImageView) findViewById(R.id.imageView);
		
		imageView.setVisibility(View.GONE);

		
		videoView = (VideoView)findViewById(R.id.videoView);
		videoView.setVisibility(View.GONE);
		
		// Each of the three player callbacks hides the spinner: prepared, completed or failed.
		// onError returns false, so the player's default error handling still runs.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		    public void onPrepared(MediaPlayer mp) {
		    	progressBar.setVisibility(View.GONE);
		    }
		});
		
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    public void onCompletion(MediaPlayer mp) {
		    	progressBar.setVisibility(View.GONE);
		    }
		});
		
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				progressBar.setVisibility(View.GONE);
				return false;
			}
		});

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView view = (ImageView) v;
                // Masking drops the pointer index bits, so second-finger down and up events match
                // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set(matrix);
                    startPoint.set(event.getX(), event.getY());
                    mode = DRAG;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                	// Lifting any finger ends the gesture and snaps the image back inside the
                	// frame; after a pinch, the remaining finger does not drag until a new
                	// ACTION_DOWN.
                	mode = NONE;
                	fixImagePosition();
                	break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        // Resetting to savedMatrix and translating by the total offset since
                        // ACTION_DOWN keeps the image under the finger without accumulating
                        // rounding.
                        matrix.set(savedMatrix);
                        matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                    }
                    else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        // The 10-pixel floor ignores near-touching fingers. Example: oldDist 100
                        // and newDist 150 give scale 1.5 about the midpoint of the fingers at
                        // ACTION_POINTER_DOWN.
                        if (newDist > 10f) {
                            matrix.set(savedMatrix);
                            float scale = (newDist / oldDist);
                            matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    // Zoom only starts when the two fingers are more than 10 pixels apart, which
                    // also keeps oldDist away from zero before it is used as a divisor.
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(midPoint, event);
                        mode = ZOOM;
                    }
                    break;
                default:
                    break;
                }
                view.setImageMatrix(matrix);
                return true;
            }

            
            // Euclidean distance between pointers 0 and 1; only called when a second pointer
            // exists.
            private float spacing(MotionEvent event) {
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return FloatMath.sqrt(x * x + y * y);
            }
           
            private void midPoint(PointF point, MotionEvent event) {
                float x = event.getX(0) + event.getX(1);
                float y = event.getY(0) + event.getY(1);
                point.set(x / 2, y / 2);
            }
        });
        
		
		progressBar = (ProgressBar)this.findViewById(R.id.progressBar); 
		
		// Bundle.getInt returns 0 if camera_id is absent; signed-in users get their account
		// parameters appended to the request.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			camera.id = b.getInt("camera_id");
			String url = "http://webcams.example/cam.php?id="+camera.id;
			if (AuthActivity.isSignedIn(getApplicationContext())) {
				url = url + AuthActivity.userParams(getApplicationContext());
			}
			loadCamera(url);
		}
		
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
	}
	
	/**
	 * Runs the fetch off the UI thread. A null response does nothing, and a parse error, such as a
	 * missing required key, is printed while the UI is left as it was. It is called again for
	 * likes, so it must tolerate repeated calls.
	 */
	void loadCamera(final String url) {
		new Thread() {
			@Override
			public void run() {
				String data = CountryActivity.loadData(url);

		    	if (data != null) {
		    		
		    		try {
		    			JSONObject obj;
		    				
		    			obj = new JSONObject(data);
		    			
		    			// name and the three stream URLs are required: getString throws if any is
		    			// missing, which ends the parse through the catch below.
		    			camera.name = obj.getString("name");
		    			camera.url_jpeg = obj.getString("url_jpeg");
		    			// getString returns the text "null" for a JSON null, so that text is
		    			// turned back into a Java null before play and the menu test the URLs.
		    			if (camera.url_jpeg != null && camera.url_jpeg.equals("null")) { camera.url_jpeg = null; }
		    			camera.url_mjpeg = obj.getString("url_mjpeg");
		    			if (camera.url_mjpeg != null && camera.url_mjpeg.equals("null")) { camera.url_mjpeg = null; }
		    			camera.url_mpeg = obj.getString("url_mpeg");
		    			if (camera.url_mpeg != null && camera.url_mpeg.equals("null")) { camera.url_mpeg = null; }

		    			// Optional fields are reset to defaults first, so values from an earlier
		    			// response do not survive a reload that leaves the key out.
		    			camera.likes = 0;
		    			if (obj.has("likes")) {
		    				camera.likes = obj.getInt("likes");
		    			}
		    			
		    			camera.isLike = false;
		    			if (obj.has("is_like")) {
		    				if (obj.getInt("is_like") == 1) { 
		    					camera.isLike = true;
		    				}
		    			}
		    			
		    			camera.country = "";
		    			if (obj.has("country")) {
		    				camera.country = obj.getString("country"); 
		    			}
		    			
		    			camera.city = "";
		    			if (obj.has("city")) {
		    				camera.city = obj.getString("city");
		    			}
		    			
		    			camera.category = "";
		    			if (obj.has("category")) {
		    				camera.category = obj.getString("category");
		    			}
		    			
		    			camera.latitude = 0;
		    			if (obj.has("latitude")) {
		    				camera.latitude = obj.getDouble("latitude");
		    			}
		    			
		    			camera.longitude = 0;
		    			if (obj.has("longitude")) {
		    				camera.longitude = obj.getDouble("longitude");
		    			}
		    			
		    			camera.isPtz = false;
		    			if (obj.has("is_ptz")) {
		    				if (obj.getInt("is_ptz") == 1) { 
		    					camera.isPtz = true;
		    				}
		    			}
		    			
		    			// The move and zoom fields are only assigned when present, so unlike the
		    			// fields above they keep any earlier value if a later response leaves them
		    			// out.
		    			if (obj.has("move_home")) {
		    				camera.move_home = obj.getString("move_home");
		    			}
		    			if (obj.has("move_stop")) {
		    				camera.move_stop = obj.getString("move_stop");
		    			}
		    			if (obj.has("move_left")) {
		    				camera.move_left = obj.getString("move_left");
		    			}
		    			if (obj.has("move_right")) {
		    				camera.move_right = obj.getString("move_right");
		    			}
		    			if (obj.has("move_up")) {
		    				camera.move_up = obj.getString("move_up");
		    			}
		    			if (obj.has("move_down")) {
		    				camera.move_down = obj.getString("move_down");
		    			}
		    			if (obj.has("move_up_left")) {
		    				camera.move_up_left = obj.getString("move_up_left");
		    			}
		    			if (obj.has("move_up_right")) {
		    				camera.move_up_right = obj.getString("move_up_right");
		    			}
		    			if (obj.has("move_down_left")) {
		    				camera.move_down_left = obj.getString("move_down_left");
		    			}
		    			if (obj.has("move_down_right")) {
		    				camera.move_down_right = obj.getString("move_down_right");
		    			}
		    			if (obj.has("zoom_in")) {
		    				camera.zoom_in = obj.getString("zoom_in");
		    			}
		    			if (obj.has("zoom_out")) {
		    				camera.zoom_out = obj.getString("zoom_out");
		    			}
		    			
		    			if (obj.has("history_utc_0")) {
		    				camera.history_utc_0 = obj.getString("history_utc_0");
		    			}
		    			if (obj.has("history_utc_1")) {
		    				camera.history_utc_1 = obj.getString("history_utc_1");
		    			}
		    			if (obj.has("history_utc_2")) {
		    				camera.history_utc_2 = obj.getString("history_utc_2");
		    			}
		    			if (obj.has("history_utc_3")) {
		    				camera.history_utc_3 = obj.getString("history_utc_3");
		    			}
		    			if (obj.has("history_utc_4")) {
		    				camera.history_utc_4 = obj.getString("history_utc_4");
		    			}
		    			if (obj.has("history_utc_5")) {
		    				camera.history_utc_5 = obj.getString("history_utc_5");
		    			}
		    			if (obj.has("history_utc_6")) {
		    				camera.history_utc_6 = obj.getString("history_utc_6");
		    			}
		    			if (obj.has("history_utc_7")) {
		    				camera.history_utc_7 = obj.getString("history_utc_7");
		    			}
		    			if (obj.has("history_utc_8")) {
		    				camera.history_utc_8 = obj.getString("history_utc_8");
		    			}
		    			if (obj.has("history_utc_9")) {
		    				camera.history_utc_9 = obj.getString("history_utc_9");
		    			}
		    			if (obj.has("history_utc_10")) {
		    				camera.history_utc_10 = obj.getString("history_utc_10");
		    			}
		    			if (obj.has("history_utc_11")) {
		    				camera.history_utc_11 = obj.getString("history_utc_11");
		    			}
		    			if (obj.has("history_utc_12")) {
		    				camera.history_utc_12 = obj.getString("history_utc_12");
		    			}
		    			if (obj.has("history_utc_13")) {
		    				camera.history_utc_13 = obj.getString("history_utc_13");
		    			}
		    			if (obj.has("history_utc_14")) {
		    				camera.history_utc_14 = obj.getString("history_utc_14");
		    			}
		    			if (obj.has("history_utc_15")) {
		    				camera.history_utc_15 = obj.getString("history_utc_15");
		    			}
		    			if (obj.has("history_utc_16")) {
		    				camera.history_utc_16 = obj.getString("history_utc_16");
		    			}
		    			if (obj.has("history_utc_17")) {
		    				camera.history_utc_17 = obj.getString("history_utc_17");
		    			}
		    			if (obj.has("history_utc_18")) {
		    				camera.history_utc_18 = obj.getString("history_utc_18");
		    			}
		    			if (obj.has("history_utc_19")) {
		    				camera.history_utc_19 = obj.getString("history_utc_19");
		    			}
		    			if (obj.has("history_utc_20")) {
		    				camera.history_utc_20 = obj.getString("history_utc_20");
		    			}
		    			if (obj.has("history_utc_21")) {
		    				camera.history_utc_21 = obj.getString("history_utc_21");
		    			}
		    			if (obj.has("history_utc_22")) {
		    				camera.history_utc_22 = obj.getString("history_utc_22");
		    			}
		    			if (obj.has("history_utc_23")) {
		    				camera.history_utc_23 = obj.getString("history_utc_23");
		    			}
		    			
		    			// Views and menus may only be touched on the UI thread, so the parsed
		    			// result is applied through runOnUiThread.
		    			runOnUiThread(new Runnable() {
		    				public void run() {
		    					CameraActivity.this.setTitle(camera.name);
		    					
		    					if (mOptionsMenu != null) {
		    						MenuItem itemLike = mOptionsMenu.findItem(R.id.action_like);
		    						// Enabling again here undoes the disable done when a like
		    						// request is sent.
		    						itemLike.setEnabled(true);
		    					}
		    					
		    					// Only the first successful response picks the view and starts
		    					// playback; later reloads leave a running stream alone.
		    					if (isCamData == false) {
		    						isCamData = true;
		    						
		    						// Video is used only when there is no MJPEG URL but an MPEG
		    						// URL; in every other case, including both URLs being null,
		    						// the image view is shown.
		    						if (camera.url_mjpeg == null && camera.url_mpeg != null) {
		    							imageView.setVisibility(View.GONE);
						    			videoView.setVisibility(View.VISIBLE);
						    		}
		    						else {
		    							imageView.setVisibility(View.VISIBLE);
						    			videoView.setVisibility(View.GONE);
		    						}
		    						
		    						if ((camera.country.length() > 0 && camera.city.length() > 0) || (camera.country.length() > 0) || 
		    								(camera.city.length() > 0)) {
		    						}
		    						
		    						if (camera.category.length() > 0) {
		    						}

		    						if (isVisible) { play(); }
		    					}
		    					
		    					// Forces onCreateOptionsMenu to run again so the like count and
		    					// snapshot visibility reflect the new data.
		    					CameraActivity.this.invalidateOptionsMenu();
		    				}
		    			});
		    		}
		    		catch (Exception e) {
		    			e.printStackTrace();
		    		}

		    	}
			}
		}.start();
	}
	
	/**
	 * Fits the whole image inside the frame and centers it, discarding any zoom or pan. Example:
	 * frame 1000x800 and image 500x500 give dw 2 and dh 1.6; scale 1.6 makes it 800x800, then x =
	 * floor(200/2) = 100 and y = 0.
	 */
	void setImageCenter() { 
		
		if (imageView.getDrawable() != null) {
			// Starting from an identity matrix makes the result independent of any earlier
			// gesture.
			savedMatrix.reset();
			
			matrix.set(savedMatrix);
			
			float[] mvals = new float[9];
			
			float dw = imageFrameLayout.getWidth() / (float)imageView.getDrawable().getIntrinsicWidth();
			float dh = imageFrameLayout.getHeight() / (float)imageView.getDrawable().getIntrinsicHeight();
			
			float scale;
			// use the smallest
			if (dw < dh ) scale = dw;
			else scale = dh;
			matrix.postScale(scale, scale, 0, 0);
			imageView.setImageMatrix(matrix);
			
			// Values 0 and 4 of the 3x3 matrix are the x and y scale factors, used to get the
			// displayed size.
			matrix.getValues(mvals);
			float newImageWidth = mvals[0] * imageView.getDrawable().getIntrinsicWidth();
			float newImageHeight = mvals[4] * imageView.getDrawable().getIntrinsicHeight();
			
			float x = (float)Math.floor((imageFrameLayout.getWidth() - newImageWidth) / 2);
			float y = (float)Math.floor((imageFrameLayout.getHeight() - newImageHeight) / 2);
			matrix.postTranslate(x, y);
			imageView.setImageMatrix(matrix);
		}
	}
	
	/**
	 * Called at the end of each gesture to pull the image back so no gap opens between an edge and
	 * the frame. Along an axis where the image is smaller than the frame, it is centered. If the
	 * image is smaller than the frame on both axes, it falls back to setImageCenter, which also
	 * undoes the zoom.
	 */
	void fixImagePosition() {
		if (imageView.getDrawable() != null) {
			savedMatrix.set(matrix);
			
			matrix.set(savedMatrix);
			
			float[] mvals = new float[9];
			matrix.getValues(mvals);
			// Values 2 and 5 of the matrix are the current x and y offsets of the image's top-left
			// corner inside the frame.
			float currentTranslateX = mvals[2];
		    float currentTranslateY = mvals[5];

			float currentImageWidth = mvals[0] * imageView.getDrawable().getIntrinsicWidth();
			float currentImageHeight = mvals[4] * imageView.getDrawable().getIntrinsicHeight();
			
			if (currentImageWidth < imageFrameLayout.getWidth() && currentImageHeight < imageFrameLayout.getHeight()) {
				setImageCenter();
			}
			else {
			
				float dw = imageFrameLayout.getWidth() / (float)imageView.getDrawable().getIntrinsicWidth();
				float dh = imageFrameLayout.getHeight() / (float)imageView.getDrawable().getIntrinsicHeight();
			
				float x = 0;
				float y = 0;
			
				// use the smallest
				if (dw < dh ) {
				
					if (currentTranslateX > 0) { 
						// A positive x offset leaves a gap on the left, so the image is shifted
						// left by exactly that amount.
						x = -1 * currentTranslateX;
						
						// dd is the offset that would center the image vertically. Example: frame
						// height 800, image height 600 and offset 50 give dd 100 and y = -(50 -
						// 100) = 50, so the new offset is 100.
						float dd = (float)Math.floor((imageFrameLayout.getHeight() - currentImageHeight) / 2);
						if (dd > 0) {
							y = -1 * (currentTranslateY - dd);
						}
						else if (dd < 0 && currentTranslateY > 0) {
							y = -1 * currentTranslateY;
						}
						else if (dd < 0 && (currentTranslateY + currentImageHeight) < imageFrameLayout.getHeight()) {
							y = imageFrameLayout.getHeight() - (currentTranslateY + currentImageHeight);
						}
						
						matrix.postTranslate(x, y);
						imageView.setImageMatrix(matrix);
					}
					else if ((currentTranslateX + currentImageWidth) < imageFrameLayout.getWidth()) {
						// The right edge sits inside the frame, so the image is shifted right by
						// the width of the gap.
						x = imageFrameLayout.getWidth() - (currentTranslateX + currentImageWidth);
						
						float dd = (float)Math.floor((imageFrameLayout.getHeight() - currentImageHeight) / 2);
						if (dd > 0) {
							y = -1 * (currentTranslateY - dd);
						}
						else if (dd < 0 && currentTranslateY > 0) {
							y = -1 * currentTranslateY;
						}
						else if (dd < 0 && (currentTranslateY + currentImageHeight) < imageFrameLayout.getHeight()) {
							y = imageFrameLayout.getHeight() - (currentTranslateY + currentImageHeight);
						}
						
						matrix.postTranslate(x, y);
						imageView.setImageMatrix(matrix);
					}
					else if (currentTranslateY > 0) {
						// Reached only when both horizontal edges are already covered; a top gap
						// is closed, unless the image is shorter than the frame, in which case dd
						// recenters it.
						y = -1 * currentTranslateY;
						
						float dd = (float)Math.floor((imageFrameLayout.getHeight() - currentImageHeight) / 2);
						if (dd > 0) {
							y = -1 * (currentTranslateY - dd);
						}
						
						matrix.postTranslate(x, y);
						imageView.setImageMatrix(matrix);
					}
					else if ((currentTranslateY + currentImageHeight) < imageFrameLayout.getHeight()) {
						// Gap below the image: it is moved down to meet the frame's bottom edge,
						// or recentered when it is shorter than the frame.
						y = imageFrameLayout.getHeight() - (currentTranslateY + currentImageHeight);
					
						float dd = (float)Math.floor((imageFrameLayout.getHeight() - currentImageHeight) / 2);
						if (dd > 0) {
							y = -1 * (currentTranslateY - dd);
						}

						matrix.postTranslate(x, y);
						imageView.setImageMatrix(matrix);
					}
				}
				else {
					if (currentTranslateY > 0) {
						y = -1 * currentTranslateY; 
						
						// Same centering rule as the vertical dd above, applied to the width.
						float dd = (float)Math.floor((imageFrameLayout.getWidth() - currentImageWidth) / 2);
						if (dd > 0) {
							x = -1 * (currentTranslateX - dd);
						}
						else if (dd < 0 && currentTranslateX > 0) {
							x = -1 * currentTranslateX;
						}
						else if (dd < 0 && (currentTranslateX + currentImageWidth) < imageFrameLayout.getWidth()) {
							x = imageFrameLayout.getWidth() - (currentTranslateX + currentImageWidth);
						}
						
						matrix.postTranslate(x, y);
						imageView.setImageMatrix(matrix);
					}
					else if ((currentTranslateY + currentImageHeight) < imageFrameLayout.getHeight()) {
						y = imageFrameLayout.getHeight() - (currentTranslateY + currentImageHeight);
						
						float dd = (float)Math.floor((imageFrameLayout.getWidth() - currentImageWidth) / 2);
						if (dd > 0) {
							x = -1 * (currentTranslateX - dd);
						}
						else if (dd < 0 && currentTranslateX > 0) {
							x = -1 * currentTranslateX;
						}
						else if (dd < 0 && (currentTranslateX + currentImageWidth) < imageFrameLayout.getWidth()) {
							x = imageFrameLayout.getWidth() - (currentTranslateX + currentImageWidth);
						}
						
						matrix.postTranslate(x, y);
						imageView.setImageMatrix(matrix);
					}
					else if (currentTranslateX > 0) {
						x = -1 * currentTranslateX;
						
						float dd = (float)Math.floor((imageFrameLayout.getWidth() - currentImageWidth) / 2);
						if (dd > 0) {
							x = -1 * (currentTranslateX - dd);
						}
					
						matrix.postTranslate(x, y);
						imageView.setImageMatrix(matrix);
					}
					else if ((currentTranslateX + currentImageWidth) < imageFrameLayout.getWidth()) {
						x = imageFrameLayout.getWidth() - (currentTranslateX + currentImageWidth);
					
						float dd = (float)Math.floor((imageFrameLayout.getWidth() - currentImageWidth) / 2);
						if (dd > 0) {
							x = -1 * (currentTranslateX - dd);
						}
						
						matrix.postTranslate(x, y);
						imageView.setImageMatrix(matrix);
					}
				}
			}
		}
	}
	
	@Override
    public void onStart() {
        super.onStart();
        isVisible = true;
        Window win = getWindow();
        // Keeps the screen on and hides the status bar while a feed is showing.
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

	@Override
	protected void onStop() {
		// Cleared before super.onStop so that pending interstitial or load callbacks see the
		// activity as hidden.
		isVisible = false;
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applies the reverse slide animation for the back transition instead of the default one.
		overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.camera, menu);
		 
		// Only the first inflated menu is kept; items are then always looked up in that stored
		// menu.
		if (mOptionsMenu == null) {
			mOptionsMenu = menu;
		}
		
		MenuItem itemSnapshot = mOptionsMenu.findItem(R.id.action_snapshot);
		MenuItem itemLike = mOptionsMenu.findItem(R.id.action_like);
		
		// Before camera data arrives, the snapshot and like items are hidden, and snapshot is
		// disabled until the first frame arrives.
		if (isCamData) {
			if (camera.hasHistory) {
			}
			
			String likeTitle = this.getResources().getString(R.string.camera_action_like);
			if (camera.likes > 0) {
				// Example: with 12 likes the title becomes "12 " followed by the like string; with
				// 0 it is the bare string.
				likeTitle = camera.likes+" " + this.getResources().getString(R.string.camera_action_like);
			}
			itemLike.setTitle(likeTitle);
			
			itemLike.setVisible(true);
			
			// Snapshots are only offered for MJPEG feeds, because only those frames pass through
			// onNextFrame as Bitmaps.
			if ((camera.url_mjpeg!=null && camera.url_mjpeg.length()>0) ) {
				itemSnapshot.setVisible(true);
			}
			else if ((camera.url_mpeg != null && camera.url_mpeg.length() > 0) ) {
				itemSnapshot.setVisible(false);
			}
		}
		else {
			itemSnapshot.setVisible(false);
			itemSnapshot.setEnabled(false);
			itemLike.setVisible(false);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
		    	this.overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
		        this.onBackPressed();
		        this.finish();
		        return true;
		    case R.id.action_snapshot:
		    	if (camera.url_mjpeg != null && camera.url_mjpeg.length() > 0) {
			    	// The save happens asynchronously on the next frame; the item stays disabled
			    	// until saveSnapshot enables it again.
			    	saveSnapshot = true;
			    	item.setEnabled(false);
		    	}
		    	else if (camera.url_mpeg != null && camera.url_mpeg.length() > 0) {
		    		
		    	}
		    	
		        return true;
		    case R.id.action_like:
		    	if (AuthActivity.isSignedIn(getApplicationContext())) {
	    			if (mOptionsMenu != null) {
	    				MenuItem itemLike = mOptionsMenu.findItem(R.id.action_like);
	    				// Disabled until the reload triggered below succeeds and its UI step
	    				// enables it again.
	    				itemLike.setEnabled(false);
	    			}
	    			
	    			// The same endpoint with an added like flag; its response is parsed like a
	    			// normal load, which also refreshes the like count.
	    			String url = "http://webcams.example/cam.php?id="+camera.id+
							AuthActivity.userParams(getApplicationContext()) +
							"&like";
	    			loadCamera(url);
		    		
		    	}
		    	else {
		    		Intent intent = new Intent(this, AuthActivity.class); 
					startActivity(intent);	
		    	}
		    	
		        return true;
		    default:
		        return super.onOptionsItemSelected(item);
	    }
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { 
			
		} 
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) { 
		
		}
		// The image is hidden on rotation; onNextFrame shows it again once the frame layout's
		// width and height have both changed and the image has been recentered.
		imageView.setVisibility(View.GONE);
	}
	
	/**
	 * Runs on the UI thread from onNextFrame. It writes the frame as a PNG named "LCV - " plus a
	 * yyyy-MM-dd_HH-mm-ss timestamp into an LCV folder on external storage, and registers it in
	 * MediaStore only if compression succeeded.
	 */
	private void saveSnapshot(Bitmap img) {
		

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String currentDateandTime = sdf.format(new Date());
		
		String imageName = "LCV - "+currentDateandTime;
		boolean imageSaved = false;
		
		if (img != null && !img.isRecycled()) {
			File path = new File(Environment.getExternalStorageDirectory()+"/LCV/");
			path.mkdirs(); 
	
			File imageFile = new File(path, String.format("%s.png", imageName));
			
			try {
				
				FileOutputStream out = new FileOutputStream(imageFile);
				// PNG is lossless, so the quality value 100 has no effect on the output.
				imageSaved = img.compress(Bitmap.CompressFormat.PNG, 100, out);
				if (out != null) {
					out.flush();
					out.close();
				}
			} 
			catch (Exception e) {
				Log.e(getClass().getName(), "Unable to write the image to gallery", e);
			}
			
			ContentValues values = new ContentValues(3);
			values.put(MediaStore.Images.ImageColumns.TITLE, imageName);
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
			values.put(MediaStore.Images.ImageColumns.DATA, imageFile.getAbsolutePath());
			// The gallery entry points at the file by absolute path through the DATA column.
			if (imageSaved) { getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); }
			
		}

		if (imageSaved) {
			Toast.makeText(CameraActivity.this, this.getResources().getString(R.string.title_snapshot), Toast.LENGTH_SHORT).show();
		}
		
		// The flag is cleared and the menu item enabled again whether or not the save worked, so a
		// failed save does not leave snapshots blocked.
		saveSnapshot = false;
	
		if (mOptionsMenu != null) {
    		MenuItem itemSnapshot = mOptionsMenu.findItem(R.id.action_snapshot);
    		if (itemSnapshot != null) {
    			itemSnapshot.setEnabled(true);
    		}
    	}
	}
	
	/**
	 * Called by the stream parser, possibly from another thread, so all view work is sent to the
	 * UI thread.
	 */
	@Override
	public void onNextFrame(final Bitmap img) {
		CameraActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				
				imageView.setImageBitmap(img);
				
				// Both dimensions must differ from the cached values; a change in only one of them
				// does not trigger recentering.
				if (CameraActivity.this.imageFrameLayoutWidth != CameraActivity.this.imageFrameLayout.getWidth() && 
					imageFrameLayoutHeight != imageFrameLayout.getHeight()) {
					
					CameraActivity.this.imageFrameLayoutWidth = imageFrameLayout.getWidth();
					CameraActivity.this.imageFrameLayoutHeight = imageFrameLayout.getHeight();
					
					setImageCenter();
					
					imageView.setVisibility(View.VISIBLE);
				}

				// The snapshot is taken from the same Bitmap that was just displayed, so the saved
				// image matches the screen.
				if (saveSnapshot) {
					saveSnapshot(img);
				}
				
				if (isFirstFrame){
					CameraActivity.this.isFirstFrame = false;
					imageView.setVisibility(View.VISIBLE);
				
					progressBar.setVisibility(View.GONE);
					if (mOptionsMenu != null) {
						MenuItem itemSnapshot = mOptionsMenu.findItem(R.id.action_snapshot);
						if (itemSnapshot != null) {
							itemSnapshot.setEnabled(true);
						}
					}
				}
			}
			});
	}
	
	/**
	 * MJPEG takes priority when both URLs exist; the parser delivers frames to this activity
	 * through onNextFrame.
	 */
	void play() {
		if (camera.url_mjpeg != null && camera.url_mjpeg.length() > 0) {
			mjpegStream.setSource(camera.url_mjpeg);
			mjpegStream.setHandlerListener(this);
			mjpegStream.start();
		}
		else if (camera.url_mpeg != null && camera.url_mpeg.length() > 0) {
			videoView.setVideoURI(Uri.parse(camera.url_mpeg));
			videoView.requestFocus();
			videoView.start();
		}
	}
	
	/**
	 * Stops both players unconditionally, since it does not track which one was started.
	 */
	void stop() {
		mjpegStream.stop();
		videoView.stopPlayback();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
		if (adView != null){
            adView.pause();
        }
		// Playback stops whenever the activity leaves the foreground; onResume restarts it.
		stop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;
		if (adView != null) {
            adView.resume();
        }
		// Playback only resumes if loadCamera has already succeeded; otherwise the first response
		// starts it.
		if (isCamData) { play(); }
	}
	
	@Override
	public void onDestroy() {
		if (adView != null) {
            adView.destroy();
        }
		isVisible = false;
		// Ads are destroyed and playback stopped before super.onDestroy, while the views are still
		// attached.
		stop();
		super.onDestroy();
	}

}
