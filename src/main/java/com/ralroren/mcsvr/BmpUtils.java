package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.FileOutputStream;

// Static bitmap helpers: load, scale, cut, rotate and save
public class BmpUtils {

	// null when the file cannot be decoded
	public static Bitmap LoadBmp(String fn) {
		try {
			return BitmapFactory.decodeFile(fn);
		} catch (Throwable e) {
			sa.ps("LoadBmp failed: " + fn);
			return null;
		}
	}

	// decoded with a power-of-two sample size so that it fits maxw x maxh
	public static Bitmap LoadBmpSample(String fn, int maxw, int maxh) {
		BitmapFactory.Options opt = getBmpInfo(fn);
		if (opt == null)
			return null;
		int sample = 1;
		while (opt.outWidth / sample > maxw || opt.outHeight / sample > maxh)
			sample *= 2;
		opt = new BitmapFactory.Options();
		opt.inSampleSize = sample;
		try {
			return BitmapFactory.decodeFile(fn, opt);
		} catch (Throwable e) {
			sa.ps("LoadBmpSample failed: " + fn);
			return null;
		}
	}

	// only the size (outWidth/outHeight) is read; null when the file is no image
	public static BitmapFactory.Options getBmpInfo(String fn) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fn, opt);
		if (opt.outWidth <= 0 || opt.outHeight <= 0)
			return null;
		return opt;
	}

	// keepRatio: fit into w x h keeping the aspect ratio (0 leaves that side free); else exactly w x h
	public static Bitmap zoomBmp(Bitmap bmp, int w, int h, boolean keepRatio) {
		if (keepRatio) {
			float k = Math.min(w > 0 ? (float) w / bmp.getWidth() : Float.MAX_VALUE,
					h > 0 ? (float) h / bmp.getHeight() : Float.MAX_VALUE);
			w = Math.max(1, Math.round(bmp.getWidth() * k));
			h = Math.max(1, Math.round(bmp.getHeight() * k));
		}
		return Bitmap.createScaledBitmap(bmp, w, h, true);
	}

	public static Bitmap cutBitmap(Bitmap bmp, Rect r) {
		return Bitmap.createBitmap(bmp, r.left, r.top, r.width(), r.height());
	}

	// angle in degrees, clockwise
	public static Bitmap RotBmp(Bitmap bmp, float angle) {
		Matrix m = new Matrix();
		m.postRotate(angle);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	}

	public static void setPixels(Bitmap bmp, int[] pixels, int offset, int stride, int x, int y, int w, int h) {
		bmp.setPixels(pixels, offset, stride, x, y, w, h);
	}

	// bounds of the pixels that are not fully transparent; empty when there are none
	public static Rect getAlphaRect(Bitmap bmp) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		int x1 = w, y1 = h, x2 = -1, y2 = -1;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if ((px[y * w + x] >>> 24) != 0) {
					if (x < x1) x1 = x;
					if (x > x2) x2 = x;
					if (y < y1) y1 = y;
					if (y > y2) y2 = y;
				}
		if (x2 < 0)
			return new Rect();
		return new Rect(x1, y1, x2 + 1, y2 + 1);
	}

	// inverts the shape: alpha becomes 255-alpha; byLight (a white-background picture) takes the
	// alpha from the darkness instead, so white turns transparent and dark turns opaque
	public static Bitmap invsBitmap(Bitmap bmp, boolean byLight) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			int a = byLight ? 255 - (Color.red(c) + Color.green(c) + Color.blue(c)) / 3 : 255 - Color.alpha(c);
			px[i] = (a << 24) | (c & 0xffffff);
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(px, 0, w, 0, 0, w, h);
		return out;
	}

	static boolean save(Bitmap bmp, String fn, Bitmap.CompressFormat fmt) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fn);
			return bmp.compress(fmt, 100, out);
		} catch (Exception e) {
			sa.ps("save bitmap failed: " + fn);
			return false;
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception e) {
			}
		}
	}

	public static boolean savePng(Bitmap bmp, String fn) {
		return save(bmp, fn, Bitmap.CompressFormat.PNG);
	}

	// jpg/jpeg by the file extension, else png
	public static boolean saveBitmap(Bitmap bmp, String fn) {
		String s = fn.toLowerCase();
		return save(bmp, fn, s.endsWith(".jpg") || s.endsWith(".jpeg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG);
	}

	public static boolean saveBitmap(Bitmap bmp, Rect r, String fn) {
		Bitmap b = cutBitmap(bmp, r);
		boolean ok = saveBitmap(b, fn);
		if (b != bmp) b.recycle();
		return ok;
	}

	public static void saveImage(Bitmap bmp, String fn) {
		saveBitmap(bmp, fn);
	}
}
