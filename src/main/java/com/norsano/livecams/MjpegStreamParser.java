/*
 * Reads a multipart MJPEG stream over HTTP and turns it into a sequence of bitmaps. start() sends
 * the GET on the calling thread, wraps the response body in a large buffered stream and starts a
 * thread that executes run(). run() calls readMjpegFrame() in a loop and passes each decoded
 * bitmap to the listener. Each frame is found by marking the stream, scanning to the JPEG start
 * marker, rewinding, and then reading the part header and the image bytes. stop() closes the
 * stream, clears the running flag and waits briefly for the thread, and any read error in the loop
 * also goes through stop().
 */
package com.norsano.livecams;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class MjpegStreamParser implements Runnable {

	DataInputStream dataInputStream;
	MjpegStreamParserListener handlerListener;

	private Thread thread;

	private String mjpegUrl;
	private boolean isRunning = true;

	private final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 };
	private final byte[] EOF_MARKER = { (byte) 0xFF, (byte) 0xD9 };
	private final static int HEADER_MAX_LENGTH = 100;
	/**
	 * Buffer size and mark limit of 400100 bytes, so a part header plus an image of up to 400000
	 * bytes can be scanned and then rewound with reset().
	 */
	private final static int FRAME_MAX_LENGTH = 400000 + HEADER_MAX_LENGTH;
	/**
	 * Set for each frame, either from the part's Content-Length header or, failing that, from the
	 * distance to the end-of-image marker.
	 */
	private int mContentLength = -1;

	private final String CONTENT_LENGTH = "Content-Length";

	MjpegStreamParser() {
		// Permitting everything lets start() run its blocking HTTP request on whatever thread
		// calls it, including the main thread, without StrictMode penalties.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	void setSource(String url) {
		mjpegUrl = url;
	}

	void setHandlerListener(MjpegStreamParserListener listener) {
		handlerListener = listener;
	}

	void start() {

		DefaultHttpClient httpclient = new DefaultHttpClient();

		try {
			HttpGet httpGet = new HttpGet(mjpegUrl);
			httpGet.setHeader(new BasicHeader("Pragma", "no-cache"));
			httpGet.setHeader(new BasicHeader("Cache-Control", "no-cache"));

			HttpResponse res = httpclient.execute(httpGet);
			// The buffer is sized to FRAME_MAX_LENGTH so the mark placed in readMjpegFrame stays
			// valid across a whole frame.
			dataInputStream = new DataInputStream(new BufferedInputStream(res.getEntity().getContent(), FRAME_MAX_LENGTH));
		}
		catch (ClientProtocolException e) {
			Log.v(getClass().getName(), "ClientProtocolException e " + e.toString());
			return;
		}
		catch (IOException e) {
			Log.v(getClass().getName(), "IOException e " + e.toString());
			return;
		}
		catch (Exception e) {
			Log.v(getClass().getName(), "Exception e " + e.toString());
			return;
		}

		thread = new Thread(this);
		// Set before the thread starts, so a parser that was stopped earlier loops again after a
		// new start().
		isRunning = true;
		thread.start();
	}

	void stop() {
		try {
			// Closing the stream makes the loop's next read fail, which sends it into its catch
			// blocks.
			if (dataInputStream != null) dataInputStream.close();
		}
		catch (IOException e) {
			Log.v(getClass().getName(), "e " + e.toString());
		}

		isRunning = false;

		if (thread != null) {
			thread.interrupt();

			try {
				thread.join(1000);
			}
			catch (InterruptedException ignore) {
			}
		}
	}

	@Override
	public void run() {
		while (isRunning) {
			try {
				Bitmap bitmap = readMjpegFrame();
				if (handlerListener != null && bitmap != null) {
					handlerListener.onNextFrame(bitmap);
				}
			}
			
			catch (SocketException e) {
				Log.e(getClass().getName(), "SocketException", e);
				// stop() clears isRunning, so the loop ends after the first read failure of any
				// kind.
				stop();
			}
			catch (IOException e) {
				Log.e(getClass().getName(), "IOException", e);
				stop();
			}
			catch (Exception e) {
				Log.e(getClass().getName(), "Exception", e);
				stop();
			}
		}
	}

	// Returns the end position of the byte sequence
	private int getEndOfSequence(byte[] sequence) throws IOException {
		// Consumes bytes one at a time and returns how many were read, up to and including the
		// last byte of the sequence, or -1 after FRAME_MAX_LENGTH bytes without a match; for the
		// bytes 41 42 FF D8 it returns 4.
		int seqIndex = 0;
		byte c;
		for (int i = 0; i < FRAME_MAX_LENGTH; i++) {
			c = (byte) dataInputStream.readUnsignedByte();
			if (c == sequence[seqIndex]) {
				seqIndex++;
				if (seqIndex == sequence.length)
					return i + 1;
			} else
				seqIndex = 0;
		}
		return -1;
	}

	// Returns the start position of the byte sequence
	private int getStartOfSequence(byte[] sequence) throws IOException {
		// Turns that count into the offset where the sequence begins; with the example above, 4 -
		// 2 = 2 header bytes come before the marker.
		int end = getEndOfSequence(sequence);
		return (end < 0) ? (-1) : (end - sequence.length);
	}

	private int parseContentLength(byte[] headerBytes) throws IOException, NumberFormatException {
		ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
		Properties props = new Properties();
		// Properties accepts ':' as a key/value separator, so a header line such as
		// Content-Length: 5120 loads as a property. A missing header makes parseInt throw
		// NumberFormatException.
		props.load(headerIn);
		int length = Integer.parseInt(props.getProperty(CONTENT_LENGTH));
		if (length < 0 || length > FRAME_MAX_LENGTH) {
			throw new NumberFormatException("Content-Length out of range: " + length);
		}
		return length;
	}

	public Bitmap readMjpegFrame() throws IOException {
		// Marks the start of the part so that both scans below can rewind to it.
		dataInputStream.mark(FRAME_MAX_LENGTH);
		int headerLen = getStartOfSequence(SOI_MARKER);

		// Rewinds so the bytes before the start marker are read again as the header.
		dataInputStream.reset();
		byte[] header = new byte[headerLen];
		dataInputStream.readFully(header);

		try {
			mContentLength = parseContentLength(header);
		}
		catch (NumberFormatException nfe) {
			// Without a usable length, this scans from just after the header to the end-of-image
			// marker. The count includes the two marker bytes, so it equals the full JPEG size
			// measured from its start marker.
			mContentLength = getEndOfSequence(EOF_MARKER);
		}
		// Rewinds again, then skips the header and reads exactly mContentLength image bytes.
		dataInputStream.reset();

		byte[] frameData = new byte[mContentLength];
		dataInputStream.skipBytes(headerLen);
		dataInputStream.readFully(frameData);

		// A failed decode yields null, which run() does not forward to the listener.
		return BitmapFactory.decodeStream(new ByteArrayInputStream(frameData));
	}
}
