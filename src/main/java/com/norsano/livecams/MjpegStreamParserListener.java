/*
 * Callback that receives each decoded frame on the parser's reading thread.
 */
package com.norsano.livecams;

import android.graphics.Bitmap;

public interface MjpegStreamParserListener {
	public void onNextFrame(Bitmap bitmap);
}
