package com.peltelin.UMSports.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;

import com.peltelin.UMSports.library.ClassItem;

/**
 * Loads a group class's image off the main thread into its ClassItem, which the class cards poll.
 */
public class ImageLoaderImageGroupClass {

	public ImageLoaderImageGroupClass(Context context) {
	}

	public void DisplayImage(final String url, String nomeImagem, final ClassItem item) {
		ImageLoader.executor.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = ImageLoader.memoryCache.get(url);
				item.setImagem(bitmap != null ? bitmap : ImageLoader.download(url));
			}
		});
	}
}
