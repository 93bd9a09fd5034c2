/*
 * Reads the rotation angle that a photo file records in its EXIF orientation tag.
 */
package com.pelvovex.app.util;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * 图片工具
 */
public class ImageUtils {
	private static final String TAG = "ImageUtils";

	/**
	 * 读取照片EXIF中的旋转角度：0、90、180或270
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three plain rotations map to a value; any other orientation, including
			// mirrored ones or a missing tag (read as NORMAL), leaves the degree at 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			// If the file cannot be read, the error is logged and 0 is returned, so callers cannot
			// tell an unreadable file from an upright one.
			Log.e(TAG, "readPictureDegree: " + e.getMessage());
		}
		return degree;
	}
}
