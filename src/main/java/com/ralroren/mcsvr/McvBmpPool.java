package com.ralroren.mcsvr;

import android.graphics.Bitmap;

import java.util.HashMap;

// Bitmaps shared by file name; a name held here counts as an existing media file
public class McvBmpPool {
	private HashMap<String, Bitmap> mBmps = new HashMap<String, Bitmap>();

	// recycles and drops every bitmap
	public synchronized void Clear() {
		for (Bitmap bmp : mBmps.values()) {
			if (bmp != null && !bmp.isRecycled())
				bmp.recycle();
		}
		mBmps.clear();
	}

	// null when the name is not in the pool
	public synchronized Bitmap GetBmp(String path) {
		return mBmps.get(path);
	}
}
