/*
 * Opens the camera at once to photograph a business card into a cache file. It then scans the
 * photo for a QR code, and if the text is a vCard it opens ShowResultActivity with it. The
 * activity finishes after any camera result, so it lives only for that round trip.
 */
package com.branovel.app.fx.work;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.branovel.app.activity.BaseActivity;
import com.branovel.app.fx.ShowResultActivity;
import com.branovel.app.utils.ToastUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 名片：拍照，读出名片上二维码里的 vCard，交给 ShowResultActivity
 */
public class CardActivity extends BaseActivity {

	private static final int REQUEST_CAMERA = 1;
	private File photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the external cache dir if there is one, else the internal cache. The fixed name
		// card.jpg means each shot overwrites the last.
		photo = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(), "card.jpg");
		// Only on first creation, so a restored activity does not open a second camera.
		if (savedInstanceState == null) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			startActivityForResult(intent, REQUEST_CAMERA);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
			String vcf = readCard(photo);
			// Only text starting with BEGIN:VCARD counts as a card. Other QR text and failed
			// decodes both show the toast.
			if (vcf != null && vcf.startsWith("BEGIN:VCARD")) {
				startActivity(new Intent(this, ShowResultActivity.class).putExtra("result_vcf", vcf));
			} else {
				ToastUtil.toastshort(this, "未识别到名片");
			}
		}
		// Runs for every result, including a cancelled camera.
		finish();
	}

	private String readCard(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size, so the sample factor can be chosen before any
		// pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		// 读二维码用不着相机原图的全部像素：按 2 的倍数缩小，长边不超过 2048
		options.inSampleSize = 1;
		// Example: a 4000x3000 photo gives 4000 at factor 1 and 2000 at factor 2, so inSampleSize
		// becomes 2 and the decode is about 2000x1500. If the file is missing, the sizes stay
		// negative, the loop ends at 1 and the decode below returns null.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// The pixels are already copied into the array, so the bitmap can be released before
		// decoding.
		bitmap.recycle();
		Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels))), hints).getText();
		} catch (Exception e) {
			return null;
		}
	}
}
