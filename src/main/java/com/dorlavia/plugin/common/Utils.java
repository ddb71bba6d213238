package com.dorlavia.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
	/**
	 * Unix time in seconds, as text.
	 */
	public static String currentTimeStamp() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * HMAC-SHA256 of data keyed with key, in Base64 without line breaks.
	 */
	public static String Base64SHA256(String data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The value under key of the JSON object text; a nested object or array prints as its JSON
	 * text. Null when json is not an object or lacks the key.
	 */
	public static Object jsonValue(String key, String json) {
		try {
			return json == null ? null : new JSONObject(json).opt(key);
		}
		catch (JSONException e) {
			return null;
		}
	}

	public static boolean isNetworkState(Activity activity) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The device time zone's current offset from UTC, in milliseconds.
	 */
	public static long timeOffset() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	public static Point screenSize(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	public static boolean isTablet(Activity activity) {
		int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int dpToPixel(Activity activity, int dp) {
		return (int) (dp * activity.getResources().getDisplayMetrics().density);
	}
}
