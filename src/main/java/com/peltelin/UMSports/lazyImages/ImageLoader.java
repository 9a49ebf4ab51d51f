package com.peltelin.UMSports.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.peltelin.UMSports.library.RestClient;
import com.peltelin.UMSports.library.SubPlanoTreino;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the exercise images off the main thread and keeps them in memory. Only the image of
 * the exercise it was made for goes on the button; the others are cached for later.
 */
public class ImageLoader {

	static final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	static final ExecutorService executor = Executors.newFixedThreadPool(3);
	static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final SubPlanoTreino firstExercise;

	public ImageLoader(Context context, SubPlanoTreino firstExercise) {
		this.firstExercise = firstExercise;
	}

	public void DisplayImage(String url, SubPlanoTreino exercise, ImageButton button) {
		display(url, exercise == firstExercise ? button : null);
	}

	/**
	 * Puts the cached or downloaded bitmap on the view (when there is one) on the main thread; a
	 * failed download leaves the view as it was.
	 */
	static void display(final String url, final ImageView view) {
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			if (view != null)
				view.setImageBitmap(cached);
			return;
		}
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = download(url);
				if (bitmap != null && view != null) {
					mainHandler.post(new Runnable() {
						public void run() {
							view.setImageBitmap(bitmap);
						}
					});
				}
			}
		});
	}

	static Bitmap download(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(RestClient.localUrl(url)).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			if (bitmap != null)
				memoryCache.put(url, bitmap);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
