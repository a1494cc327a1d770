/*
 * A plain data holder for one camera: package-private fields and no methods, which other classes
 * in the package read and write directly, as the camera test does with isLike. The history_utc_
 * fields run from 0 to 23, twenty-four in all.
 */
package com.norsano.livecams;

public class Camera {
	int id;
	String name;
	String url_jpeg;
	String url_mjpeg;
	String url_mpeg;
	int likes;
	boolean isLike;
	String country;
	String city;
	String category;
	double latitude;
	double longitude;
	boolean isPtz;
	boolean hasHistory;

	String move_home, move_stop, move_left, move_right, move_up, move_down;
	String move_up_left, move_up_right, move_down_left, move_down_right;
	String zoom_in, zoom_out;

	String history_utc_0, history_utc_1, history_utc_2, history_utc_3, history_utc_4, history_utc_5;
	String history_utc_6, history_utc_7, history_utc_8, history_utc_9, history_utc_10, history_utc_11;
	String history_utc_12, history_utc_13, history_utc_14, history_utc_15, history_utc_16, history_utc_17;
	String history_utc_18, history_utc_19, history_utc_20, history_utc_21, history_utc_22, history_utc_23;
}
