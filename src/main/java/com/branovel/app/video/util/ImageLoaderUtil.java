/*
 * Eagerly created singleton that hands display requests to Universal Image Loader's global
 * ImageLoader, which must be initialised before displayImg is called.
 */
package com.branovel.app.video.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageLoaderUtil {
	private static ImageLoaderUtil instance = new ImageLoaderUtil();

	public static ImageLoaderUtil getInstance() {
		return instance;
	}

	public void displayImg(ImageView imageView, String uri, DisplayImageOptions options) {
		// The library takes the URI first, so the arguments are swapped here.
		ImageLoader.getInstance().displayImage(uri, imageView, options);
	}
}
