/*
 * Drives a screen-capture cutout: checkCastOem confirms the /data/MCCAST marker and loads
 * cutout.xml into outRect and outlist, and setMainWindow requests capture consent and moves the
 * window. The consent result reaches onShotScreenResult, which mirrors the display into an
 * ImageReader whose listener calls cutImage on every frame. outlist, cutwidth and cutheight are
 * filled by load and read later by cutImage, so load must run before capture starts. release frees
 * the display and reader when the projection stops.
 */
package com.ralroren.mcsvr;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Xml;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * Positions the activity window on the main rectangle from cutout.xml and keeps the src/dest
 * rectangle pairs listed there; once the capture is consented, each src rectangle of the mirrored
 * screen is copied to its dest in the window's image.
 */
public class McCastOEM
{
    /**
     * src is in captured-screen pixels; dest is relative to the window once load has offset it.
     */
    static class CastRect
    {
        TGtRect src = new TGtRect();
        TGtRect dest = new TGtRect();
    }

    /**
     * Appended to by load, never cleared, and read on every frame.
     */
    ArrayList<CastRect> outlist = new ArrayList<>();
    /**
     * Stays zero-sized when cutout.xml has no main tag, in which case setMainWindow leaves the
     * window where it is.
     */
    TGtRect outRect = new TGtRect();

    /**
     * Fixed capture size used for both the ImageReader and the virtual display.
     */
    int screenwidth = 1920, screenheight = 1080;
    /**
     * Overwritten by the main tag; read only when the first frame creates mCutBmp.
     */
    int cutwidth=640, cutheight = 360;
    ImageView mImageView = null;

    McSvrActivity main;
    public McCastOEM(McSvrActivity activity) {
        main = activity;
    }

    /**
     * Stores the manager so onShotScreenResult can exchange the consent for a projection; without
     * it the result is ignored.
     */
    private void initShotScreen()
    {
        mMediaProjectionManager = (MediaProjectionManager) main.getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
        main.startActivityForResult(
                mMediaProjectionManager.createScreenCaptureIntent(),
                RequestCode);
    }

    /** The consent's result: the screen is mirrored into an ImageReader, each frame is cut out. */
    void onShotScreenResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || mMediaProjectionManager == null)
            return;
        mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
        if (mMediaProjection == null)
            return;
        // Stopping the projection releases the display and reader.
        mMediaProjection.registerCallback(new MediaProjection.Callback() {
            public void onStop() {
                release();
            }
        }, null);
        // Holds up to two frames; a null handler delivers the listener on the calling thread's
        // looper.
        mImageReader = ImageReader.newInstance(screenwidth, screenheight, PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            public void onImageAvailable(ImageReader reader) {
                cutImage(reader);
            }
        }, null);
        // AUTO_MIRROR copies the default display into the reader's surface at the fixed capture
        // size.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("McCastOEM", screenwidth, screenheight, 1,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);
    }

    /**
     * Created with the image view on the first frame and drawn over every frame without clearing,
     * so areas outside every dest keep earlier content.
     */
    Bitmap mCutBmp;

    /** Copies each out's src rectangle of the frame to its dest in the shown image. */
    void cutImage(ImageReader reader) {
        Image img = reader.acquireNextImage(); // one per frame that became available
        if (img == null)
            return;
        Image.Plane p = img.getPlanes()[0];
        // Width is row stride divided by pixel stride so the bitmap matches the buffer with its
        // row padding: stride 7680 at 4 bytes per pixel gives 1920.
        Bitmap frame = Bitmap.createBitmap(p.getRowStride() / p.getPixelStride(), img.getHeight(),
                Bitmap.Config.ARGB_8888);
        frame.copyPixelsFromBuffer(p.getBuffer());
        // Closing right after the copy frees the reader's slot for the next frame.
        img.close();
        if (mCutBmp == null) {
            mCutBmp = Bitmap.createBitmap(cutwidth, cutheight, Bitmap.Config.ARGB_8888);
            mImageView = new ImageView(main);
            mImageView.setImageBitmap(mCutBmp);
            main.addContentView(mImageView, new ViewGroup.LayoutParams(cutwidth, cutheight));
        }
        Canvas c = new Canvas(mCutBmp);
        // Src edges are truncated to ints, and differing sizes scale the copy: src 960×540 into
        // dest 640×360 shrinks by 1.5.
        for (CastRect rc : outlist)
            c.drawBitmap(frame, new Rect((int) rc.src.left, (int) rc.src.top, (int) rc.src.right,
                    (int) rc.src.bottom), new RectF(rc.dest.left, rc.dest.top, rc.dest.right, rc.dest.bottom), null);
        frame.recycle();
        mImageView.invalidate();
    }

    MediaProjection mMediaProjection;
    MediaProjectionManager mMediaProjectionManager;
    ImageReader mImageReader;
    VirtualDisplay mVirtualDisplay;

    /**
     * Request code for the capture consent; REQUEST_FLOAT tags the overlay-permission request.
     */
    static final int RequestCode = 801;
    private final static int REQUEST_FLOAT = 802;
    boolean mIsCast = false;

    public boolean checkCastOem() {
        // Cast mode needs both the marker file and a cutout.xml that parses; mIsCast becomes true
        // only then.
        if (!McFileUtils.IsExists("/data/MCCAST"))
            return false;
        if (!load(McSvrActivity.mcpath + "/cutout.xml")) //读取输出列表
            return false;
        mIsCast = true;
        return true;
    }

    public void setMainWindow() {
        initShotScreen(); // the capture needs the consent, answered in onActivityResult
        // Capture is requested even when outRect is empty; only the window move is skipped.
        if (outRect.width() == 0)
            return;

        setPos((int) outRect.left,(int)outRect.top,(int)outRect.width(),(int)outRect.height());
    }

    void setPos(int x,int y,int w,int h) {
        WindowManager wm = (WindowManager)main.getSystemService(Context.WINDOW_SERVICE);
        Window window = main.getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        // Top-left gravity makes x and y offsets from the screen's top-left corner; no dim and a
        // transparent background leave only the image visible.
        p.gravity = Gravity.TOP | Gravity.LEFT;
        p.width = w;
        p.height = h;
        p.x = x;
        p.y = y;
        p.dimAmount = 0f;
        window.setAttributes(p);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    public void setDark(boolean on) {
        WindowManager wm = (WindowManager)main.getSystemService(Context.WINDOW_SERVICE);
        Window window = main.getWindow();
        WindowManager.LayoutParams p = window.getAttributes();

        // Dims behind the window by half when on, and not at all when off.
        if (on)
            p.dimAmount = 0.5f;
        else
            p.dimAmount = 0f;
        window.setAttributes(p);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }


    /**
     * Returns false when the file is missing or any read fails; rectangles added before a failure
     * stay in outlist, and repeated loads add more.
     */
    public boolean load(String path) {

        if (!McFileUtils.IsExists(path))
            return false;

        try (InputStream is = new FileInputStream(path)) {

            XmlPullParser parser = Xml.newPullParser();
            XmlUtils.setParser(parser);
            parser.setInput(is, "UTF-8");

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("main".equals(parser.getName())) {
                            float pos_left = XmlUtils.ReadFloat("left");
                            float pos_top = XmlUtils.ReadFloat("top");
                            float pos_width = XmlUtils.ReadFloat("width");
                            float pos_height = XmlUtils.ReadFloat("height");
                            outRect.setWH(pos_left, pos_top, pos_width, pos_height);
                            cutwidth = (int) outRect.width();
                            cutheight = (int) outRect.height();
                        } else if ("out".equals(parser.getName())) {
                            CastRect rc = new CastRect();
                            rc.src = XmlUtils.ReadRect("src", true);
                            rc.dest = XmlUtils.ReadRect("dest", true);
                            // Makes dest relative to the window using outRect as read so far, so
                            // main must come before the out tags. Example: main left 1920, top 0
                            // turns dest 1920,0,2560,360 into 0,0,640,360.
                            rc.dest.move(-outRect.left,-outRect.top);
                            outlist.add(rc);
                        }
                        break;
                }
                eventType = parser.next();
            }

            is.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    void checkPermission() {
        requestAlertWindowPermission();
    }

    private void requestAlertWindowPermission() {
        // From Android M on, overlay access is granted on the settings screen rather than through
        // a runtime request, and nothing is launched when it is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(main))
                main.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + main.getPackageName())), REQUEST_FLOAT);
            return;
        }
        // Below M, the runtime permission request is used instead.
        if (ContextCompat.checkSelfPermission(main, Manifest.permission.SYSTEM_ALERT_WINDOW)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(main,
                    Manifest.permission.SYSTEM_ALERT_WINDOW);

            ActivityCompat.requestPermissions(main,
                    new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW},
                    REQUEST_FLOAT);
        }
    }

    /**
     * The projection itself is not stopped here; nulling the fields makes a second call a no-op.
     */
    void release()
    {
        if (mVirtualDisplay != null)
            mVirtualDisplay.release();
        mVirtualDisplay = null;
        if (mImageReader != null)
            mImageReader.close();
        mImageReader = null;
    }
}
