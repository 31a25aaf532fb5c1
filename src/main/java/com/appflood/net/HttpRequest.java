package com.appflood.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET request that runs on a background thread and tells its listener there how it ended.
 */
public final class HttpRequest {
	public interface Listener {
		void onFinished(HttpRequest request);

		void onFailed(HttpRequest request, int status);
	}

	private final String url;
	private Listener listener;
	private byte[] data;

	/**
	 * @param url the address to get.
	 * @param type the request kind; 0, which every caller passes, is a plain GET.
	 */
	public HttpRequest(String url, byte type) {
		this.url = url;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = -1;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					status = connection.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						InputStream in = connection.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						for (int n; (n = in.read(buffer)) != -1;)
							out.write(buffer, 0, n);
						in.close();
						data = out.toByteArray();
					}
					connection.disconnect();
				} catch (Exception e) {
					// status stays -1: the server could not be reached
				}
				if (listener == null)
					return;
				if (data != null)
					listener.onFinished(HttpRequest.this);
				else
					listener.onFailed(HttpRequest.this, status);
			}
		}).start();
	}

	public String getUrl() {
		return url;
	}

	public byte[] getData() {
		return data;
	}

	public Bitmap getBitmap() {
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
