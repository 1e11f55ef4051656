/*
 * Keeps an ARGB_8888 bitmap with a Canvas to draw on, plus a texture id that receives its pixels.
 * Callers call init for a size, draw through getCanvas, push the result with updateTex, and free
 * everything with release.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * 画布纹理，在bitmap上绘制后更新到纹理
 */
public class TexCanvas {

    Canvas mCanvas=null;
    int mTextureId=0;
    Bitmap mBitmap=null;
    int mWidth,mHeight;

    boolean init(int width, int height) {
        // A repeat call with the same size is a no-op; a zero width or height fails.
        if (mBitmap!=null&&width==mWidth&&mHeight==height)
            return true;
        if (width==0||height==0)
            return false;
        mWidth= width;
        mHeight= height;
        mBitmap= Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mCanvas=new Canvas(mBitmap);

        // Every resize also replaces the texture id, freeing the old one.
        if(mTextureId!=0)
            g.getEglHelper().freeTexture(mTextureId);
        mTextureId= g.getEglHelper().createTextureId();

        return true;
    }

    Canvas getCanvas() {
        return mCanvas;
    }

    void release() {
        if(mTextureId!=0)
            g.getEglHelper().freeTexture(mTextureId);
        mTextureId=0;
        if (mCanvas != null) {
            mCanvas = null;
        }
        if (mBitmap != null) {
            if (!mBitmap.isRecycled())
                mBitmap.recycle();
            mBitmap = null;
        }
    }

    int getTextureId() {
        return mTextureId;
    }

    void updateTex() {
        if(mTextureId!=0&&mBitmap!=null) {
            g.getEglHelper().updateTexture(mTextureId, mBitmap);
        }
    }
}
