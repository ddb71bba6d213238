/*
 * Downloads images on a fixed thread pool and hands each result, tagged with a caller-chosen
 * position string, to a listener on the UI thread of a weakly held activity. load queues a task
 * that calls downloadImage, then posts onImageLoaded with the bitmap or onImageFailedToLoad on
 * null. downloadImage installs a new process-wide default TLS socket factory, opens the URL with
 * 30-second connect and read timeouts, decodes the body, and turns any exception into null.
 * shutdown refuses further tasks but lets queued ones finish, so every load call must come before
 * it.
 */
package com.dorlavia.plugin.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class ImageLoader {
	ExecutorService executorService;
	static final String TAG = "ImageLoader";

	private Listener                listener;
	private WeakReference<Activity> activity;

	public interface Listener {
		void onImageFailedToLoad(final String position);

		void onImageLoaded(final String position, Bitmap image);
	}

	public ImageLoader(final Activity activity, int poolSize, ImageLoader.Listener listener) {
		this.activity = new WeakReference<>(activity);
		this.listener = listener;

		// poolSize is how many downloads run at once; more are queued in submission order.
		executorService = Executors.newFixedThreadPool(poolSize);
	}

	private Bitmap downloadImage(String url) {
		try {
			trustHost();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30 * 1000);
			connection.setReadTimeout(30 * 1000);
			connection.setInstanceFollowRedirects(true);
			try (InputStream in = connection.getInputStream()) {
				// decodeStream returns null for a body it cannot decode, which the caller treats
				// the same as a network failure.
				return BitmapFactory.decodeStream(in);
			}
			finally {
				connection.disconnect();
			}
		}
		catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns at once; the callback comes later on the activity's UI thread.
	 */
	public void load(final String position, final String url) {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap imageBitMap = downloadImage(url);
				if (imageBitMap != null) {
					activity.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onImageLoaded(position, imageBitMap);
						}
					});
				}
				else {
					activity.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onImageFailedToLoad(position);
						}
					});
				}
			}
		});
	}

	/**
	 * 리소스 해제
	 */
	public void shutdown() {
		executorService.shutdown();
	}

	void trustHost() {
		try {
			// 시스템 기본 인증서 검증을 사용하는 TLS 설정
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key and trust managers make SSLContext use the platform defaults for
			// certificate checks.
			sslContext.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
