/*
 * Robolectric tests of the camera screen against the test server, covering streams, the video
 * fallback, touch drag and zoom, snapshots, ads and likes. open builds the activity for a camera
 * id through setup and waits for its data, and waitForFrame waits for the first decoded image.
 * tearDown closes whichever activity the controller holds last. Host.waitFor idles the main looper
 * while it polls, so posted UI work runs inside it.
 */
package com.norsano.livecams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	ActivityController<CameraActivity> controller;
	CameraActivity a;
	ImageView imageView;

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@After
	public void tearDown() {
		// The ads test also calls this by hand, to close each screen before the next open replaces
		// the controller.
		controller.pause().stop().destroy();
	}

	void open(int id) throws Exception {
		controller = Robolectric.buildActivity(CameraActivity.class, new Intent().putExtra("camera_id", id)).setup();
		a = controller.get();
		imageView = (ImageView) a.findViewById(R.id.imageView);
		Host.waitFor(() -> a.isCamData);
	}

	void waitForFrame() throws Exception {
		Host.waitFor(() -> a.progressBar.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, imageView.getVisibility());
		// The frame must decode to a bitmap 160 pixels wide.
		assertEquals(160, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());
	}

	static MotionEvent touch(int action, float... xy) {
		// Coordinates come in x,y pairs, one pair per pointer, so touch(ACTION_MOVE, 150, 100,
		// 250, 100) puts pointers 0 and 1 at (150,100) and (250,100).
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void loadsTheCameraAndPlaysOneMjpegStreamWhileInFront() throws Exception {
		// The activity is stopped before its data can arrive, to check that nothing is drawn while
		// it is stopped.
		controller = Robolectric.buildActivity(CameraActivity.class, new Intent().putExtra("camera_id", 1)).create().start().resume().pause().stop();
		a = controller.get();
		imageView = (ImageView) a.findViewById(R.id.imageView);
		Thread.sleep(700);
		Host.waitFor(() -> a.isCamData);
		assertNull(imageView.getDrawable());
		// Restarting brings the screen to the front; the title and like count come from the camera
		// data.
		controller.restart().resume().visible();
		assertEquals("Oslo Harbour", a.getTitle());
		assertEquals("2 Like", a.mOptionsMenu.findItem(R.id.action_like).getTitle());
		waitForFrame();
		// Twelve successive new drawables show that the stream keeps delivering frames.
		for (int i = 0; i < 12; i++) {
			Drawable last = imageView.getDrawable();
			Host.waitFor(() -> imageView.getDrawable() != last);
			assertEquals(160, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());
		}

		controller.pause();
		Thread.sleep(300);
		// waitFor with a true condition only idles the looper, which runs any frames posted in the
		// meantime.
		Host.waitFor(() -> true);
		Drawable last = imageView.getDrawable();
		Thread.sleep(500);
		Host.waitFor(() -> true);
		// No new frame over half a second after pause shows the stream stopped, and resume must
		// start it again.
		assertSame(last, imageView.getDrawable());
		controller.resume();
		Host.waitFor(() -> imageView.getDrawable() != last);
	}

	@Test
	public void mjpegPartsWithoutContentLengthAreCutAtTheEndMarker() throws Exception {
		open(2);
		waitForFrame();
	}

	@Test
	public void mpegOnlyCameraPlaysInTheVideoView() throws Exception {
		open(3);
		VideoView videoView = (VideoView) a.findViewById(R.id.videoView);
		assertEquals(View.GONE, imageView.getVisibility());
		assertEquals(View.VISIBLE, videoView.getVisibility());
		// Camera 3 has only an mpeg source, so the image view is hidden and the video view gets
		// its URL.
		assertEquals("http://webcams.example/video/3.mp4", shadowOf(videoView).getVideoURIString());
	}

	@Test
	public void dragMovesTheImageAndAZoomedOutImageSnapsBackToTheCentre() throws Exception {
		open(1);
		waitForFrame();
		Matrix centred = new Matrix(imageView.getImageMatrix());

		imageView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		imageView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 130));
		Matrix moved = new Matrix(centred);
		// Dragging one finger from (100,100) to (150,130) must translate the centred matrix by
		// exactly (50,30).
		moved.postTranslate(50, 30);
		assertEquals(moved, imageView.getImageMatrix());

		// A second pointer goes down at index 1, 200 pixels from the first; the move brings the
		// two 100 apart, and the x-scale must still read 1.
		imageView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 100));
		imageView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 100, 250, 100));
		float[] values = new float[9];
		imageView.getImageMatrix().getValues(values);
		assertEquals(1f, values[Matrix.MSCALE_X], 0.01f);

		imageView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 100, 250, 100));
		// Lifting the second pointer returns the image to the centred matrix.
		assertEquals(centred, imageView.getImageMatrix());
	}

	@Test
	public void snapshotSavesTheNextFrameToTheGallery() throws Exception {
		open(1);
		waitForFrame();
		shadowOf(a).clickMenuItem(R.id.action_snapshot);
		Host.waitFor(() -> a.getString(R.string.title_snapshot).equals(ShadowToast.getTextOfLatestToast()));

		File[] files = new File(Environment.getExternalStorageDirectory(), "LCV").listFiles();
		// Exactly one file must be written under the LCV folder, and its first four bytes must be
		// the PNG signature.
		assertEquals(1, files.length);
		byte[] signature = new byte[4];
		try (FileInputStream in = new FileInputStream(files[0])) {
			in.read(signature);
		}
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, signature);
		// The saved image is also inserted into the media store's external images.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(a.getContentResolver()).getInsertStatements().get(0).getUri());
	}

	@Test
	public void bannerOrEveryTenthAnInterstitialOrNoAdsWhenHidden() throws Exception {
		// showInterstitial is static and carries across opens; at 0 the screen shows a loading
		// banner and no interstitial.
		CameraActivity.showInterstitial = 0;
		open(4);
		assertEquals(View.VISIBLE, a.adView.getVisibility());
		assertTrue(a.adView.isLoading());
		assertNull(a.mInterstitialAd);
		tearDown();

		// At 9 the banner is hidden and an interstitial is created instead.
		CameraActivity.showInterstitial = 9;
		open(4);
		assertEquals(View.GONE, a.adView.getVisibility());
		assertNotNull(a.mInterstitialAd);
		tearDown();

		MainActivity.hideAds = true;
		open(4);
		assertEquals(View.GONE, a.adView.getVisibility());
		assertNull(a.mInterstitialAd);
		// With ads hidden, neither appears, and the counter reads 10 afterwards.
		assertEquals(10, CameraActivity.showInterstitial);
	}

	@Test
	public void likeWhenSignedInFollowsTheServersCount() throws Exception {
		// Signing in first through AuthActivity's button lets the like go to the server.
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		auth.findViewById(R.id.signinButton).performClick();
		open(5);
		assertEquals("Like", a.mOptionsMenu.findItem(R.id.action_like).getTitle());

		shadowOf(a).clickMenuItem(R.id.action_like);
		// The title changes from Like to 1 Like only after the server's count comes back.
		Host.waitFor(() -> "1 Like".equals(a.mOptionsMenu.findItem(R.id.action_like).getTitle()));
		assertTrue(a.camera.isLike);
	}

	@Test
	public void likeWhenSignedOutOpensSignIn() throws Exception {
		open(5);
		shadowOf(a).clickMenuItem(R.id.action_like);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
	}
}
