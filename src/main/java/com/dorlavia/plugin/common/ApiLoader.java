/*
 * Sends one form POST per requestPost on AsyncTask's background executor and hands the outcome to
 * a Listener through the activity's runOnUiThread. A 2xx body goes to onHttpSuccess, the body of
 * any other status or an I/O error's message goes to onHttpError, and a connect or read timeout
 * goes to onHttpTimeout. requestPost builds the form, post does the blocking exchange, and report
 * crosses back to the UI thread.
 */
package com.dorlavia.plugin.common;

import android.app.Activity;
import android.os.AsyncTask;

import com.dorlavia.plugin.Plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a form to the API off the UI thread, one request at a time, and reports the reply on the
 * activity's UI thread. Every request also says who asks: the app ID, the user ID and the user
 * name.
 */
public class ApiLoader {
	private Activity activity;
	private Listener listener;

	public interface Listener {
		void onHttpSuccess(String responseBody);

		void onHttpError(String message);

		void onHttpTimeout();
	}

	public ApiLoader(Activity activity, ApiLoader.Listener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void requestPost(final String url, Map<String, String> params) {
		// The copy leaves the caller's map untouched, and id, uuid and nickname are put
		// afterwards, so they replace any same-named keys the caller passed.
		final Map<String, String> form = new HashMap<String, String>(params);
		form.put("id", Plugin.getAppID());
		form.put("uuid", Plugin.getUniquUserID());
		form.put("nickname", Plugin.getUserName());

		// AsyncTask's serial executor, as Plugin.stats: requests reach the server in call order.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				post(url, form);
			}
		});
	}

	private void post(String url, Map<String, String> form) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Going past either 30-second limit throws SocketTimeoutException, which becomes
			// onHttpTimeout.
			connection.setConnectTimeout(30 * 1000);
			connection.setReadTimeout(30 * 1000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(encode(form).getBytes("UTF-8"));
			out.close();

			int status = connection.getResponseCode();
			// For 4xx and 5xx, HttpURLConnection's getInputStream throws, so the body is read from
			// the error stream.
			final String body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
			// Integer division picks the class: 201 gives 2 and succeeds; 302 or 404 give 3 or 4
			// and report the body as an error.
			if (status / 100 == 2) {
				report(new Runnable() {
					public void run() { listener.onHttpSuccess(body); }
				});
			}
			else {
				report(new Runnable() {
					public void run() { listener.onHttpError(body); }
				});
			}
		}
		catch (SocketTimeoutException e) {
			report(new Runnable() {
				public void run() { listener.onHttpTimeout(); }
			});
		}
		catch (final IOException e) {
			report(new Runnable() {
				public void run() { listener.onHttpError(e.getMessage()); }
			});
		}
	}

	private static String encode(Map<String, String> form) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : form.entrySet()) {
			// Entries with a null value, such as a missing nickname, are left out of the body
			// entirely.
			if (entry.getValue() == null) continue;
			if (body.length() > 0) body.append('&');
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
				.append('=')
				.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return body.toString();
	}

	private static String read(InputStream in) throws IOException {
		// getErrorStream may be null when the reply has no body; that case reads as "".
		if (in == null) return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		return out.toString("UTF-8");
	}

	private void report(Runnable callback) {
		activity.runOnUiThread(callback);
	}
}
