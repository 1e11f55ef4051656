/*
 * A WebView that paints its page into a private ARGB_8888 bitmap instead of the screen canvas, so
 * the page can be uploaded as a GL texture. resize sets the target size and initCanvas creates or
 * replaces the bitmap to match it. draw adopts the canvas size if none was set and renders into
 * the bitmap. updateTex creates a texture id once and copies the bitmap into it. Drawing, bitmap
 * replacement and upload all lock on the instance, so a bitmap is never uploaded while it is being
 * drawn or swapped.
 */
package com.ralroren.mcsvr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebView extends WebView {

    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;
    private int mTextureId = 0;
    /**
     * Sticky failure flag: once bitmap, canvas or texture creation fails, draw and updateTex
     * return at once, and nothing here clears it.
     */
    private boolean mIsInitFail = false;
    /**
     * Zero width means no size is known yet; the first draw then takes the incoming canvas size.
     */
    private int width = 0;
    private int height = 0;
    private boolean mIsNeedRefresh;//需要刷新
    private Context context = null;
    Paint paint = new Paint();
    /**
     * Read and cleared by onRunInMainThread, which then invalidates the view.
     */
    boolean mIsNeedRedraw = false;

    public MyWebView(Context context) {
        super(context);
        this.context = context;

    }

    /**
     * Each flag is cleared before it is acted on, so one request gives exactly one invalidate or
     * reload. WebView methods such as reload must run on the UI thread.
     */
    public void onRunInMainThread() {
        if (mIsNeedRedraw) {
            sa.ps("redraw");
            mIsNeedRedraw = false;
            invalidate();
        }

        if (mIsNeedRefresh) {
            mIsNeedRefresh = false;
            reload();
        }

    }

    /**
     * Example: on an RK player, resize(1281, 720) stores 1282x720. initCanvas then reallocates the
     * bitmap only if its size differs.
     */
    public void resize(int vw, int vh) {

        //RK平台宽度取双数
        if (g.getPlayer().isRK()) {
            if ((vw % 2) != 0) {
                vw += 1;
            }
        }

        this.width = vw;
        this.height = vh;
        initCanvas();
    }

    public void setNeedRefresh(boolean isneed) {
        this.mIsNeedRefresh = isneed;
    }

    @Override
    public void draw(Canvas canvas) {
        sa.ps("d9:draw web 1");

        if (mIsInitFail) return;

        // Later draws keep the stored size even when the canvas is a different size.
        if (width == 0) {
            width = canvas.getWidth();
            height = canvas.getHeight();
        } else {
            int cw = canvas.getWidth();
        }

        if (mBitmap == null) {
            initCanvas();
        }

        // A null offscreen canvas means initCanvas failed, so nothing is drawn.
        if (mCanvas == null) return;
        int bw = mCanvas.getWidth();
        int bh = mCanvas.getHeight();

        int cw = canvas.getWidth();
        sa.ps("draw web!!");


        // The page goes into the offscreen canvas, never onto the passed canvas. The lock is
        // shared with initCanvas and updateTex.
        synchronized (this) {
            super.draw(mCanvas);
        }

    }

    /**
     * Keeps the current bitmap if its size already matches, and then also skips the initial draw.
     * Otherwise it allocates width*height*4 bytes, for example 3,686,400 for 1280x720, and draws
     * the page once. A zero width or height makes createBitmap throw IllegalArgumentException,
     * which is caught and marks failure.
     */
    public synchronized void initCanvas() {
        if (mBitmap != null) {
            if (mBitmap.getWidth() == width && mBitmap.getHeight() == height)
                return;

            //位图大小不匹配
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mBitmap == null) {

            try {

                mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                if (mBitmap == null) {
                    mIsInitFail = true;
                    return;
                }
                mCanvas = new Canvas(mBitmap);
                if (mCanvas == null) {
                    mIsInitFail = true;
                    return;
                }
            } catch (Exception ee) {
                ee.printStackTrace();
                mIsInitFail = true;
                return;
            }

        }
        super.draw(mCanvas);
    }

    /**
     * A texture id of 0 means none has been created yet. If createTextureId also returns 0, that
     * counts as failure. The upload holds the lock so it never reads a bitmap that is half drawn
     * or recycled.
     */
    public void updateTex() {

        if (mIsInitFail) return;

        if (mTextureId == 0) {
            mTextureId = g.getEglHelper().createTextureId();
            if (mTextureId == 0) {
                mIsInitFail = true;
                return;
            }
        }


        synchronized (this) {
            if (mBitmap == null) return;
            g.getEglHelper().updateTexture(mTextureId, mBitmap);
        }
    }

    /**
     * Enables JavaScript, file access, DOM storage, database and geolocation storage in the
     * app-private "database" directory, and disables caching. The plain WebViewClient keeps link
     * navigation inside this view.
     */
    public void dosetting() {
        WebSettings webSettings = getSettings();
        //设置 能够解析Javascript
        webSettings.setJavaScriptEnabled(true);
        //设置     允许加载本地文件html  file协议
        webSettings.setAllowFileAccess(true);

        setWebChromeClient(new WebChromeClient());
        setWebViewClient(new WebViewClient());

        webSettings.setDomStorageEnabled(true); //开启本地DOM存储
        webSettings.setLoadWithOverviewMode(true); //页面宽度一致



        webSettings.setDatabaseEnabled(true); //设置数据库缓存
        webSettings.setGeolocationEnabled(true);
        String dir = context.getDir("database", Context.MODE_PRIVATE).getPath(); //数据库路径
        webSettings.setDatabasePath(dir);
        //设置定位的数据库路径
        webSettings.setGeolocationDatabasePath(dir);

        //创建缓存目录
        String cacheDirPath = context.getDir("cache", Context.MODE_PRIVATE).getPath();

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存

        //支持文件获取
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//自动open窗口
    }

    //网页视图客户端
    class MyWeb extends WebViewClient {    //重写shouldOverrideUrlLoading方法，使点击链接后不使用其他的浏览器打开。
        /**
         * Loads the link in this same view and returns true, so no other browser handles it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The image script is run only after the whole page has loaded, so it reaches every
            // img element.
            imgReset(view);
            //HTML载入完成

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

        }


        //图片宽度自适应
        private void imgReset(WebView view) {
            // Runs through a javascript: URL, which needs JavaScript enabled as dosetting does. It
            // caps each image at its container width with auto height, so images shrink while
            // keeping their aspect ratio.
            view.loadUrl("javascript:(function(){"
                    + "var objs = document.getElementsByTagName('img'); "
                    + "for(var i=0;i<objs.length;i++) " + "{"
                    + "var img = objs[i];  "
                    + "img.style.maxWidth = '100%'; "
                    + "img.style.height = 'auto'; "
                    + "}" + "})()");
        }
    }

    /**
     * Stays 0 until updateTex has created a texture.
     */
    int getTextureId() {
        return mTextureId;
    }

    /**
     * A desktop browser user agent makes sites serve their desktop layout. Zoom is turned on, but
     * the on-screen zoom buttons are hidden.
     */
    public void setPCMode() {
        WebSettings es=getSettings();
        es.setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Safari/537.36");
        es.setJavaScriptCanOpenWindowsAutomatically(true);
        es.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        es.setDisplayZoomControls(false);
        es.setAllowFileAccess(true);
        es.setBuiltInZoomControls(true);
        es.setSupportZoom(true);
        es.setLoadWithOverviewMode(true);
    }
}
