/*
 * Static helpers for camera and image work: they map a tap point to a camera focus area, check for
 * camera hardware, choose a decode sample size, create files, pick a cache directory, read screen
 * size and load bitmaps scaled down and turned upright. loadBitmap ties the image helpers
 * together. It decodes bounds first, feeds them to computeSampleSize, then decodes pixels and
 * rotates by the degrees that getOrientation and getRotation derive from the file's EXIF tag. No
 * state is held, so the methods can be called in any order.
 */
package com.pelrofen.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class Utils {

	/** Maps a tap point into the -1000..1000 area coordinate space of the preview bounds. */
	public static Rect calculateTapArea(int focusWidth, int focusHeight,
			float areaMultiple, float x, float y, int left, int right,
			int top, int bottom) {
		// The area size in screen pixels before conversion. A multiplier of 1.5 turns a 100-pixel
		// focus width into 150.
		int areaWidth = (int) (focusWidth * areaMultiple);
		int areaHeight = (int) (focusHeight * areaMultiple);
		int centerX = (left + right) / 2;
		int centerY = (top + bottom) / 2;
		// Pixels per unit of the -1000..1000 space. For bounds 0..1000 wide, unitX is 0.5, so each
		// unit covers half a pixel.
		double unitX = ((double) right - left) / 2000.0;
		double unitY = ((double) bottom - top) / 2000.0;
		// The area is centred on the tap; areaWidth / 2 uses integer division. Example: width 100,
		// x 500, bounds 0..1000 gives (500 - 50 - 500) / 0.5 = -100, and then areaRight = -100 +
		// 100 / 0.5 = 100.
		int areaLeft = clamp((int) ((x - areaWidth / 2 - centerX) / unitX),
				-1000, 1000);
		int areaTop = clamp((int) ((y - areaHeight / 2 - centerY) / unitY),
				-1000, 1000);
		// Right and bottom are measured from the already clamped left and top. An area pushed to
		// -1000 therefore keeps its width rather than shrinking.
		int areaRight = clamp((int) (areaLeft + areaWidth / unitX), -1000, 1000);
		int areaBottom = clamp((int) (areaTop + areaHeight / unitY), -1000, 1000);
		return new Rect(areaLeft, areaTop, areaRight, areaBottom);
	}

	/** Check if this device has a camera */
	public static boolean checkCameraHardware(Context context) {
		// A null context counts as having no camera.
		if (context != null
				&& context.getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA)) {
			// this device has a camera
			return true;
		} else {
			// no camera on this device
			return false;
		}
	}

	public static int clamp(int x, int min, int max) {
		if (x > max) {
			return max;
		}
		if (x < min) {
			return min;
		}
		return x;
	}

	public static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		// These come from a bounds-only decode; the pixels are never read here.
		double w = options.outWidth;
		double h = options.outHeight;
		// The smallest factor that keeps the pixel count within maxNumOfPixels, or 1 when it is
		// -1. For 4000x3000 and 1,000,000 pixels, sqrt(12) is about 3.46, which becomes 4.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));
		// The largest factor that keeps both sides at least minSideLength, or 128 when it is -1.
		// For 4000x3000 and 500, min(8, 6) is 6.
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(
				Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		int roundedSize;
		// This takes 2 only when upperBound is 0 and both ratio tests hold. With maxNumOfPixels at
		// -1 the square root is NaN, so the test fails.
		if ((upperBound == 0)
				&& ((float) Math.sqrt(w * h / maxNumOfPixels) >= (0.5f) && (float) (Math
						.min(w / minSideLength, h / minSideLength)) <= (0.5f))) {
			roundedSize = 2;
		} else if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			roundedSize = lowerBound;
		} else {
			// Both limits set picks upperBound, so the 4000x3000 example above yields 6. Only a
			// pixel limit picks lowerBound, and no limits gives 1.
			if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
				roundedSize = 1;
			} else if (minSideLength == -1) {
				roundedSize = lowerBound;
			} else {
				roundedSize = upperBound;
			}
		}

		// Sizes up to 8 round up to a power of two, so 3 becomes 4 and 6 becomes 8. Larger sizes
		// round up to a multiple of 8, so 10 becomes 16.
		if (roundedSize <= 8) {
			int tmp = 1;
			while (tmp < roundedSize) {
				tmp <<= 1;
			}

			return tmp;
		} else {
			return (((roundedSize + 7) / 8) << 3);
		}
	}

	/**
	 * 创建文件
	 * 
	 * @param destFileName  文件名称
	 * @return  是否创建成功，成功则返回true
	 */
	public static boolean createFile(String destFileName) {
		File file = new File(destFileName);
		if(file.exists()) {
			Log.d("createFile","创建单个文件" + destFileName + "失败，目标文件已存在！");
			return false;
		}
		// A path ending in the separator names a directory, so it is refused before anything is
		// created.
		if (destFileName.endsWith(File.separator)) {
			Log.d("createFile","创建单个文件" + destFileName + "失败，目标文件不能为目录！");
			return false;
		}
		//判断目标文件所在的目录是否存在
		File parentFile = file.getParentFile();
		// getParentFile is null for a bare file name, and then no directory is made.
		if(parentFile != null && !parentFile.exists()) {
			//如果目标文件所在的目录不存在，则创建父目录
			Log.d("createFile","目标文件所在目录不存在，准备创建它！");
			if(!parentFile.mkdirs()) {
				Log.d("createFile","创建目标文件所在目录失败！");
				return false;
			}
		}
		//创建目标文件
		try {
			// createNewFile returns false if the path came into existence after the exists check.
			if (file.createNewFile()) {
				Log.d("createFile","创建单个文件" + destFileName + "成功！");
				return true;
			} else {
				Log.d("createFile","创建单个文件" + destFileName + "失败！");
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("createFile","创建单个文件" + destFileName + "失败！" + e.getMessage());
			return false;
		}
	}

	/**获取DB所在的文件夹，如果SD不为空则为SD所在的目录，否则为内存目录
	 * @return  String
	 */
	public static String getDBDir(Context context) {
		String path = null;      //如果外部储存可用
		// When storage is mounted, the external cache dir wins; the fixed external path is kept
		// only if getExternalCacheDir returns null.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"bbk"+File.separator+"cloudteacher"+File.separator+"db";
			File file = context.getExternalCacheDir();
			if(file!=null) {
				path = file.getPath();
			}
		}
		// This falls back to the internal cache only if it exists, so the result can still be
		// null.
		if(path==null) {
			File file = context.getCacheDir();
			if(file!=null && file.exists()) {
				path = file.getPath();
			}
		}
		return path;
	}

	public final static int getHeightInPx(Context context) {
		final int height = context.getResources().getDisplayMetrics().heightPixels;
		return height;
	}

	public static int getImageRotation(String path) {
		int rotation = getRotation(Utils.getOrientation(path));
		return rotation;
	}

	/**
	 * Maps degrees to an EXIF constant; any value other than 0, 90, 180 or 270, such as 45, stays
	 * ORIENTATION_NORMAL.
	 */
	public static int getOrientation(int rotation){
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		switch (rotation){
		case 0:
			orientation = ExifInterface.ORIENTATION_NORMAL;
			break;
		case 90:
			orientation = ExifInterface.ORIENTATION_ROTATE_90;
			break;
		case 180:
			orientation = ExifInterface.ORIENTATION_ROTATE_180;
			break;
		case 270:
			orientation = ExifInterface.ORIENTATION_ROTATE_270;
			break;
		default:
			break;
		}
		return orientation;
	}

	public static int getOrientation(String path) {
		// An empty path or any of the caught errors leaves the result at 1, so callers see an
		// upright image.
		int orientation = 1; // ExifInterface.ORIENTATION_NORMAL
		if (!TextUtils.isEmpty(path)) {
			try {
				ExifInterface exif = new ExifInterface(path);
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			} catch (NoClassDefFoundError | IOException | ExceptionInInitializerError | NullPointerException e) {
				Log.d("getOrientation", "image read error:" + e);
			} catch (RuntimeException | StackOverflowError e) {
				Log.d("getOrientation", "image read error:" + e);
			}
		}
		return orientation;
	}

	/**
	 * Any other EXIF value, including the mirrored ones, gives 0 degrees.
	 */
	public static int getRotation(int n) {
		switch (n){
		case ExifInterface.ORIENTATION_NORMAL:
			return 0;
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	public static DisplayMetrics getScreenWH(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getResources().getDisplayMetrics();
		return dm;
	}

	public final static int getWidthInPx(Context context) {
		final int width = context.getResources().getDisplayMetrics().widthPixels;
		return width;
	}

	/**
	 * returnScaleRect is divided in place by the sample size and must not be null. A null array
	 * throws before the pixel decode, and the catch turns that into a null result.
	 */
	public static Bitmap loadBitmap(String filepath, int maxsidelength, int maxpixelcount,
			Bitmap.Config config,boolean enableRotate, int[]returnScaleRect) {
		Bitmap bmp = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			System.gc();
			// 生成缩略图
			options.inSampleSize = 1;
			// Reads only the dimensions. An outWidth or outHeight of -1 means the file could not
			// be decoded.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepath, options);
			if(options.mCancel || options.outWidth==-1 || options.outHeight==-1) {
				return null;
			}
			Log.d("loadBitmap", "loadBitmap(orginal) path:" + filepath + " " + options.outWidth
					+ "x" + options.outHeight);
			int scale = computeSampleSize(options, maxsidelength, maxpixelcount);
			options.inSampleSize = scale;
			// Example: with scale 4, a rect of {400, 200, 800, 600} becomes {100, 50, 200, 150},
			// matching the decoded bitmap.
			for(int i=0;i<returnScaleRect.length;i++) {
				returnScaleRect[i] /= scale;
			}
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inPreferredConfig = config;
			bmp = BitmapFactory.decodeFile(filepath, options);
			if (bmp == null) {
				return null;
			}
			if(enableRotate) {
				int orientation = getOrientation(filepath);
				if (orientation != ExifInterface.ORIENTATION_NORMAL) {
					Matrix m = new Matrix();
					m.postRotate(getRotation(orientation));
					Bitmap bmpafterrotate = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
							m, true);
					// createBitmap can return the same instance, and recycling it would destroy
					// the result. The original is replaced only when a distinct bitmap comes back.
					if (bmpafterrotate != null && !bmpafterrotate.equals(bmp)) {
						bmp.recycle();
						bmp = bmpafterrotate;
					}
				}
			}
		} catch (java.lang.OutOfMemoryError oom) {
			// After an OOM, bmp still holds the unrotated decode if rotation failed, or null if
			// the decode itself failed.
			Log.d("loadBitmap", "loadBitmap OOM:", oom);
			System.gc();
		} catch (Exception e) {
			Log.d("loadBitmap", "image read error:" + e);
		}
		return bmp;
	}

	public static Bitmap loadBitmap(String filepath,int maxsidelength,int maxpixelcount,
			Bitmap.Config config,int[]returnScaleRect) {
		// Same load with EXIF rotation always on.
		return loadBitmap(filepath,maxsidelength, maxpixelcount, 
			config, true,returnScaleRect);
	}

	public static void recycleBitmap(Bitmap bitmap){
		if(bitmap!=null && !bitmap.isRecycled()){
			bitmap.recycle();
		}
	}

	/**
	 * Zero rotation or a null bitmap returns the input untouched.
	 */
	public static Bitmap rotate(Bitmap bmp, int rotation) {
		if(rotation==0 || bmp==null) {
			return bmp;
		}
		Matrix matrix = new Matrix();
		// Rotating about the centre lets createBitmap produce the rotated bounds without clipping.
		matrix.setRotate(rotation,bmp.getWidth()/2f, bmp.getHeight()/2f);
		Bitmap rotatedBitmap = null;
		try {
			rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0,bmp.getWidth(), bmp.getHeight(), matrix, true);
			// The source is recycled only when a new bitmap was made; on OOM the original comes
			// back unrotated.
			if(bmp!=rotatedBitmap) {
				bmp.recycle();
				bmp = rotatedBitmap;
			}
		} catch (OutOfMemoryError error) {
			// 内存不足时不旋转，返回原图
		}
		return bmp;
	}
}
