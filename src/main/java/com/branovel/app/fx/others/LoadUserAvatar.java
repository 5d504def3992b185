/*
 * Loads avatar bitmaps through a disk cache, where each file is named after the last path segment
 * of its URL under localDir. A cached file is decoded and returned at once. Otherwise loadImage
 * returns null, downloads the image on a new thread and writes it as PNG. It then hands the bitmap
 * to the callback on the main thread through handler.
 */
package com.branovel.app.fx.others;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * 头像加载：先读本地目录，没有再下载并存到本地
 */
public class LoadUserAvatar {
	private String localDir;
	private Handler handler = new Handler(Looper.getMainLooper());

	public LoadUserAvatar(Context context, String localDir) {
		this.localDir = localDir;
	}

	public interface ImageDownloadedCallBack {
		void onImageDownloaded(ImageView imageView, Bitmap bitmap);
	}

	public Bitmap loadImage(final ImageView imageView, final String url, final ImageDownloadedCallBack callBack) {
		// Example: a URL ending in /avatars/a1.png maps to localDir/a1.png, so two URLs with the
		// same last segment share one file.
		final File file = new File(localDir, url.substring(url.lastIndexOf("/") + 1));
		if (file.exists()) {
			return BitmapFactory.decodeFile(file.getPath());
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// An undecodable download writes no file and never calls the callback.
					if (bitmap == null) {
						return;
					}
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					handler.post(new Runnable() {
						public void run() {
							callBack.onImageDownloaded(imageView, bitmap);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		return null;
	}
}
