/*
 * Shows a user's avatar, given as a file name in the server's upload directory, in an ImageView
 * through ImageLoaderUtil. The default avatar drawable is shown while loading, for an empty name
 * and on failure, and images are cached in memory and on disk.
 */
package com.branovel.app.utils;

import android.widget.ImageView;

import com.branovel.app.Constant;
import com.branovel.app.R;
import com.branovel.app.video.util.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ImageUtil {

	// 头像：服务器上传目录里的文件名
	public static void showAvatar(ImageView imageView, String avatar) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_useravatar)
				.showImageForEmptyUri(R.drawable.default_useravatar)
				.showImageOnFail(R.drawable.default_useravatar).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(0)).build();
		// Null or "" gives a null URI, which the loader treats as the empty-URI case; "a.jpg"
		// becomes SERVER + "/branovel/upload/a.jpg".
		String uri = avatar == null || avatar.equals("") ? null : Constant.SERVER + "/branovel/upload/" + avatar;
		ImageLoaderUtil.getInstance().displayImg(imageView, uri, options);
	}
}
