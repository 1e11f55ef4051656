package com.ralroren.mcsvr;

import android.graphics.Bitmap;

import java.util.HashMap;

// Tags of the bitmaps owned by the shared pool: a tagged bitmap must not be recycled by its user
public class McvTagPool {
	private HashMap<Bitmap, Object> mTags = new HashMap<Bitmap, Object>();

	public synchronized void Clear() {
		mTags.clear();
	}

	// the tag of bmp, null when the pool does not own it
	public synchronized Object FindTag(Bitmap bmp) {
		return mTags.get(bmp);
	}
}
