package com.peltelin.UMSports.lazyImages;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads an employee's photo into an image view, off the main thread.
 */
public class ImageLoaderImageProf {

	public ImageLoaderImageProf(Context context) {
	}

	public void clearCache() {
		ImageLoader.memoryCache.clear();
	}

	public void DisplayImage(String url, ImageView imageView) {
		ImageLoader.display(url, imageView);
	}
}
