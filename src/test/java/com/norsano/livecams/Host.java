package com.norsano.livecams;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norsano.stub.StubServer;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.function.BooleanSupplier;

// The host's part for the tests and the start: the stand-in server, image/* URLs as streams (as on a
// device), fresh filters, and waiting for the screens' background threads.
public class Host {

	private static boolean started;

	public static void start() throws Exception {
		if (!started) {
			started = true;
			StubServer.start();
			URLConnection.setContentHandlerFactory(mime -> mime.startsWith("image/") ? new ContentHandler() {
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			} : null);
		}
		SelectActivity.isLike = SelectActivity.isHD = SelectActivity.isMpeg = SelectActivity.isRandom = false;
		SelectActivity.search = SelectActivity.old_select = "";
		SelectActivity.country_id = SelectActivity.category_id = 0;
		SelectActivity.country_name = SelectActivity.category_name = null;
		MainActivity.hideAds = false;
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
