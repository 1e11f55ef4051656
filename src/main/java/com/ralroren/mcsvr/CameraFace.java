/*
 * Runs a legacy android.hardware.Camera preview and detects faces in it with
 * android.media.FaceDetector. The preview callback copies each NV21 frame into mNv21Data under
 * lockObj and posts a draw message to a background HandlerThread. That thread converts the frame
 * to a rotated Bitmap, finds faces, maps them to preview-sized rectangles, draws them on an
 * overlay SurfaceView and hands them to the FaceListener. Opening and reopening the camera also
 * run on that thread: init schedules the first open 500 ms later, and setSize, setCameraType and
 * resume reopen through reset. init must run before reset, which does nothing while no handler
 * exists.
 */
package com.ralroren.mcsvr;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraFace {
    public static final int FaceSdk = 0;
    public int PrevWidth = 640;
    public int PrevHeight = 480;
    protected boolean mIsLandScape = false;
    Activity mActivity;
    SurfaceView mPrevSurface;
    SurfaceView mOverSurface;
    SurfaceHolder mSurfaceHolder;
    SurfaceTexture mSurfaceTexture;

    int mSurfaceWidth = 0;
    int mSurfaceHeight = 0;

    /**
     * Guards mNv21Data, bitmap and the camera between the preview callback, the handler thread and
     * surface callbacks; getLockObj exposes it so callers can read getPrevBitmap consistently.
     */
    private Object lockObj = new Object();

    private static final int MESSAGE_DRAW_POINTS = 100;
    private static final int MESSAGE_RESETCAMERA = 101;

    private Handler mHandler;
    private HandlerThread mHandleThread;
    /**
     * Latest preview frame; it only grows, so a smaller frame leaves old bytes after its end.
     */
    private byte[] mNv21Data;

    Camera mCamera = null;
    Camera.PreviewCallback mPreviewCallback;
    boolean mIsBackCamera;
    long mOpenCameraTick = 0;
    FaceListener mFaceListener;

    int mCameraId = 0;
    Camera.CameraInfo mCameraInfo;
    private String mErrMess = "";

    int faceDetWidth;
    FaceDetector faceDet1= null;
    FaceDetector.Face[] faceArray1;
    float fps = 0;


    FaceInfo mFaceInfo = new FaceInfo();

    boolean mIsPaused;
    /**
     * Static and reset to 3 by each constructor; it sizes the detector, its result array and
     * FaceInfo.facepos.
     */
    public static int MaxFaceNum = 3;

    /**
     * Face results in preview coordinates. prevwidth and prevheight are swapped in portrait to
     * match the rotated bitmap, and only the first facecount entries of facepos hold faces from
     * the current frame.
     */
    public static class FaceInfo
    {
        float prevwidth;
        float prevheight;

        int facecount;
        TGtRect[] facepos = null;
    }

    /**
     * Called on the handler thread: onFindFace after each processed frame and onOpenCameraError
     * when an open fails. getSelectFace fills the rectangle it is given and returns true to have
     * it drawn in green.
     */
    public interface FaceListener
    {
        void onFindFace(FaceInfo faceinfo);
        void onOpenCameraError(String errMsg);
        boolean getSelectFace(TGtRect rt);
    }

    public CameraFace()
    {
        int sz = Build.VERSION.SDK_INT;
        MaxFaceNum = 3;
    }

    public boolean init(Activity activity,boolean backcamera, SurfaceView _prevsurface,
                        SurfaceView _oversurface,FaceListener onFace)
    {
        mActivity = activity;
        mPrevSurface = _prevsurface;
        mOverSurface = _oversurface;

        mIsBackCamera = backcamera;
        mFaceListener = onFace;

        if (mPrevSurface != null) {
            mSurfaceHolder = mPrevSurface.getHolder();
            mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceCreated(final SurfaceHolder holder) {
                    sa.ps("surface created");
                }

                @Override
                public void surfaceChanged(final SurfaceHolder holder, final int format,
                                           final int width, final int height) {
                    sa.ps(String.format("surface changed! %dx%d", width, height));
                    // The stored size scales face rectangles onto the overlay in drawFaceRect;
                    // until this runs both values are 0.
                    if (width != mSurfaceWidth || height != mSurfaceHeight) {
                        mSurfaceWidth = width;
                        mSurfaceHeight = height;
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    sa.ps("surface destroy");
                    // This close runs on the UI thread, which is why closeCamera rechecks under
                    // lockObj.
                    closeCamera();
                }

            });
        }

        if (mOverSurface != null)
        {
            // Puts the overlay above the preview with a see-through background, so only the drawn
            // rectangles show.
            mOverSurface.setZOrderOnTop(true);
            mOverSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        mHandleThread = new HandlerThread("DrawFacePointsThread");
        mHandleThread.start();
        mHandler = new Handler(mHandleThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MESSAGE_DRAW_POINTS:
                        // Frame processing holds lockObj, so the preview callback waits before
                        // overwriting the frame being processed.
                        synchronized (lockObj)
                        {
                            if(!mIsPaused) {
                                update();
                                drawPoints();
                            }
                        }
                        break;
                    case MESSAGE_RESETCAMERA:
                        resetCamera();
                        break;
                }
            }
        };

        mPreviewCallback = new Camera.PreviewCallback()
        {
            public void onPreviewFrame(byte[] data, Camera camera)
            {
                if (mNv21Data == null || data.length > mNv21Data.length) {
                    mNv21Data = new byte[data.length];
                }
                synchronized(lockObj) {
                    System.arraycopy(data, 0, mNv21Data, 0, data.length);
                }
                // Removing any pending draw before posting keeps at most one queued, so frames
                // that arrive while one is processed collapse into the newest.
                mHandler.removeMessages(MESSAGE_DRAW_POINTS);
                mHandler.sendEmptyMessage(MESSAGE_DRAW_POINTS);
            }
        };


        // The first open happens on the handler thread after 500 ms rather than inside init.
        mHandler.sendEmptyMessageDelayed(MESSAGE_RESETCAMERA, 500);
        return true;
    }

    public void setCameraType(boolean backcamera) {

        // The same facing is a no-op; otherwise the camera is reopened asynchronously.
        if (mIsBackCamera == backcamera)
            return;

        mIsBackCamera = backcamera;
        reset();
    }



    protected void closeCamera()
    {

        // Unlocked quick exit; the check is repeated under lockObj because both the handler thread
        // and surfaceDestroyed can close the camera.
        if(mCamera == null)
            return;

        SurfaceView sv = mPrevSurface;
        synchronized (lockObj)
        {
            if(mCamera == null)
                return;
            sa.ps("close camera!");
            // Clearing the callback before stopping keeps frames from arriving for a released
            // camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;

            if (mSurfaceTexture != null)
            {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
        }

    }

    protected boolean openCamera()
    {
        if(mCamera != null)
            closeCamera();
        // Without a preview view the camera still needs a target. An offscreen SurfaceTexture is
        // used for it and kept across reopens until closeCamera releases it.
        if(mPrevSurface == null)
        {
            if ( mSurfaceTexture== null)
                mSurfaceTexture = new SurfaceTexture(1001);
        }

        // Orientation is sampled only here, so a rotation takes effect at the next open.
        mIsLandScape = isLandDevice(mActivity);


        mOpenCameraTick = 0;
        sa.ps("open camera!");

        int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        if( !mIsBackCamera )
            facing = Camera.CameraInfo.CAMERA_FACING_FRONT;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Opens the first camera whose facing matches. If none matches, mCamera stays null and
        // false is returned with mErrMess untouched.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == facing)
            {
                try{
                    mCameraId = i;
                    mCamera = Camera.open(i);
                    mCameraInfo = cameraInfo;
                    break;
                } catch (RuntimeException e) {
                    if(mIsBackCamera)
                        mErrMess = "Back Camera Error 1  后摄像头有异常";
                    else
                        mErrMess = "Front Camera Error 1  前摄像头有异常";
                    e.printStackTrace();
                    mCamera = null;
                    return false;
                }
            }
        }
        if (mCamera == null)
        {
                return false;
        }

        mOpenCameraTick = System.currentTimeMillis();

        try
        {
            if (mPrevSurface == null)
            {
                mCamera.setPreviewTexture(mSurfaceTexture);
            }
            else
            {
                mCamera.setPreviewDisplay(mSurfaceHolder);
            }

            Camera.Parameters parameters = mCamera.getParameters();


            // Requires the preview size among the supported video sizes by searching their text
            // form; for example, "1280x720,640x480" contains "640x480". A null list skips the
            // check.
            List<Camera.Size> vsizes = parameters.getSupportedVideoSizes();
            if (vsizes != null) {
                String sizet = cameraSizeToSting(vsizes);
                sa.ps("CamreaSize:" + sizet);
                if (sizet.indexOf(String.format("%dx%d", PrevWidth, PrevHeight)) < 0) {
                    mErrMess = String.format("%dx%d Camera Size Error 3,  摄像头不支持此分辨率", PrevWidth, PrevHeight);
                    return false;
                }
            }

            int deivceType = 0;
            // Device-specific handling keys on substrings of Build.DEVICE; a name containing
            // "3128" keeps its default focus mode.
            if(Build.DEVICE.indexOf("3128") >= 0) {
                deivceType = 3128;
            }
            if(Build.DEVICE.indexOf("3566") >= 0) {
                deivceType = 3566;
            }

            if(mIsBackCamera) {
                if (deivceType != 3128)
                {
                    if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    } else {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }
                // A portrait preview is turned 90 degrees for either camera. A landscape front
                // camera is set to 0 only on "3566" devices and is otherwise left as it is.
                if (!isLandScape()) {
                    parameters.set("orientation", "portrait");
                    parameters.set("rotation", 90);
                    mCamera.setDisplayOrientation(90);
                }
            }
            else {
                if (isLandScape()) {

                    if (deivceType == 3566) {
                        parameters.set("orientation", "landscape");
                        parameters.set("rotation", 0);
                        mCamera.setDisplayOrientation(0);
                    }
                } else {
                    parameters.set("orientation", "portrait");
                    parameters.set("rotation", 90);
                    mCamera.setDisplayOrientation(90);
                }
            }


            parameters.setPreviewSize(PrevWidth, PrevHeight);

            parameters.setPreviewFrameRate(15);


            try
            {
                // A rejected parameter set is logged and recorded in mErrMess, but the preview
                // still starts and the open returns true.
                mCamera.setParameters(parameters);
            }

            catch (Exception pe)
            {
                mErrMess = "Camera Param error  摄像头参数配置有异常";
                pe.printStackTrace();
            }

            mCamera.setPreviewCallback(mPreviewCallback);
            mCamera.startPreview();

            // Portrait frames are rotated in updateBmp, so width and height swap: a 640x480
            // preview becomes 480 wide and 640 high.
            if (isLandScape())
            {
                mFaceInfo.prevwidth = PrevWidth;
                mFaceInfo.prevheight = PrevHeight;
            }
            else
            {
                mFaceInfo.prevwidth = PrevHeight;
                mFaceInfo.prevheight = PrevWidth;
            }
            mFaceInfo.facecount = 0;

            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            mErrMess = "Camera Open error  打开摄像头异常";
            // Any failure after the camera opened releases it, so a failed open leaves mCamera
            // null.
            if(mCamera != null)
                closeCamera();
        }
        return false;
    }

    public void reset()
    {
        if(mHandler == null)
            return;
        // Posted rather than called directly, so opening and closing stay on the handler thread.
        mHandler.sendEmptyMessage(MESSAGE_RESETCAMERA);
    }

    private void resetCamera()
    {
        closeCamera();
        // Cleared so the message passed on reflects only this attempt; it can stay empty when no
        // matching camera exists.
        mErrMess = "";
        if(!openCamera())
        {
            if(mFaceListener != null)
                mFaceListener.onOpenCameraError(mErrMess);
        }
    }

    private Bitmap bitmap;
    public Bitmap updateBmp() {
        if (mNv21Data== null || mCamera == null) {
            return null;
        }
        // Uses the size the camera reports, not PrevWidth and PrevHeight.
        Camera.Parameters parameters = mCamera.getParameters();
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;
        YuvImage image = new YuvImage(mNv21Data, ImageFormat.NV21, width, height, null);
        mBitmapOutput = new ByteArrayOutputStream();
        // NV21 goes through a quality-100 JPEG to reach a Bitmap, which is decoded as RGB_565, the
        // format FaceDetector requires.
        image.compressToJpeg(new Rect(0, 0, width, height), 100, mBitmapOutput);

        byte[] mJpegData = mBitmapOutput.toByteArray();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        bitmap = BitmapFactory.decodeByteArray(mJpegData, 0, mJpegData.length, options);
        mBitmapOutput.reset();
        // Landscape frames are mirrored only on devices whose name contains "3798". Portrait
        // frames are rotated 90 degrees for the back camera and 270 for the front, which swaps
        // width and height.
        if (isLandScape()) {
            if(Build.DEVICE.indexOf("3798") >= 0) {
                bitmap =FlipBitmapX(bitmap);
            }
        } else {

            if (isBackCamera()) {
                bitmap =rotateBitmap(bitmap, 90.0f);
            } else
                bitmap =rotateBitmap(bitmap, 270.f);

        }
        return bitmap;
    }

    private ByteArrayOutputStream mBitmapOutput;
    private Bitmap FlipBitmapX(Bitmap bitmap) {
        if(null == bitmap) {
            return null;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap .getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(-1, 1);
        Bitmap bitmap_flip = Bitmap.createBitmap(bitmap,0,0,bitmapWidth,bitmapHeight,matrix,false);
        // createBitmap can return the source itself, so the source is recycled only when a new
        // bitmap was made; callers must not use the input afterwards.
        if(bitmap_flip.equals(bitmap))
        {
            return bitmap_flip;
        }else {
            bitmap.recycle();
        }

        return bitmap_flip;
    }

    private Bitmap rotateBitmap(Bitmap bitmap, float degree) {
        if(null == bitmap) {
            return null;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap .getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(degree);
        Bitmap bitmap_flip = Bitmap.createBitmap(bitmap,0,0,bitmapWidth,bitmapHeight,matrix,false);
        if(bitmap_flip.equals(bitmap))
        {
            return bitmap_flip;
        }else {
            bitmap.recycle();
        }

        return bitmap_flip;
    }

    boolean isLandScape()
    {
        return mIsLandScape;
    }
    boolean isBackCamera()
    {
        return mIsBackCamera;
    }

    public static boolean isLandDevice(Activity activity)
    {
        return (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    boolean isFaceArray = false;
    long lastfpstick = 0;
    void update()
    {
        long startTime = System.currentTimeMillis();

            synchronized (lockObj) {
                // Already inside lockObj from handleMessage; the reentrant lock keeps the frame
                // from changing while it is converted.
                updateBmp();
            }

            if (mCamera == null)
                return;


            if(bitmap == null)
                return;



            if (faceDet1 == null || faceDetWidth != bitmap.getWidth())
            {
                faceDet1 = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), MaxFaceNum);
            }

            // Allocated once; isFaceArray then lets drawPoints run.
            if (faceArray1 == null)
            {
                faceArray1 = new FaceDetector.Face[MaxFaceNum];
                isFaceArray = true;
            }
            // Clearing old entries lets drawPoints skip slots that were not filled for this frame.
            for (int i = 0; i < MaxFaceNum; i++)
            {
                faceArray1[i] = null;
            }

            faceDet1.findFaces(bitmap, faceArray1);

        long endTime = System.currentTimeMillis();

            long gapTick = endTime - startTime;
            // The rate comes from this frame's processing time alone: 40 ms gives 25, and 0 ms
            // gives infinity because the division is in float.
            fps = 1000 / (float) gapTick;

            // Logged at most once every 10 seconds.
            if(endTime - lastfpstick > 1000 * 10)
            {
                lastfpstick = endTime;
                sa.ps("camera fps=%.2f", fps);
            }
    }

    /**
     * Fills the overlay with opaque black; it returns without drawing when the surface or canvas
     * is unavailable.
     */
    void drawBlack()
    {
        SurfaceView sv = mOverSurface;
        if(sv != null)
        {
            if (!sv.getHolder().getSurface().isValid()) {
                Log.e("handleDrawPoints", "surface is invalid!");
                return;
            }
            Canvas canvas = sv.getHolder().lockCanvas();
            if (canvas == null) {
                Log.e("handleDrawPoints", "canvos is null!");
                return;
            }

            canvas.drawColor(Color.BLACK);

            if (canvas != null)
                sv.getHolder().unlockCanvasAndPost(canvas);
        }
    }

    void drawPoints()
    {
        if(mCamera == null)
            return;

        // Nothing is drawn or reported until update has allocated the face array.
        if (isFaceArray) {

            Canvas canvas = null;
            SurfaceView sv = mOverSurface;
            if(sv != null) {
                // An invalid overlay or a null canvas ends the frame early, so the listener is not
                // called for that frame.
                if (!sv.getHolder().getSurface().isValid()) {
                    Log.e("handleDrawPoints", "surface is invalid!");
                    return;
                }
                canvas = sv.getHolder().lockCanvas();
                if (canvas == null) {
                    Log.e("handleDrawPoints", "canvos is null!");
                    return;
                }

                // Clears the previous frame's rectangles.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }

            if (mFaceInfo.facepos == null) {
                mFaceInfo.facepos= new TGtRect[MaxFaceNum];
                for (int i = 0; i < mFaceInfo.facepos.length; i++)
                    mFaceInfo.facepos[i] = new TGtRect();
            }
            int validface = 0;

            // validface packs the non-null faces to the front of facepos; both arrays have
            // MaxFaceNum slots, so it cannot overrun.
            for (int i = 0; i < faceArray1.length; i++)
            {
                FaceDetector.Face face1 = faceArray1[i];
                if (face1 == null)
                    continue;
                face1.getMidPoint(pf);
                float eyesDis = face1.eyesDistance();

                // The box is two eye distances wide and reaches 1.5 below the midpoint: midpoint
                // (240,320) with eyesDis 50 gives (190,270)-(290,395).
                rt.set(pf.x - eyesDis, pf.y - eyesDis, pf.x + eyesDis, pf.y + eyesDis * 1.5f);

                calcFaceRectPrev(rt, mFaceInfo.facepos[validface]);

                if (canvas != null) {
                    drawFaceRect(canvas, mFaceInfo.facepos[validface]);
                }
                validface++;
            }

            mFaceInfo.facecount = validface;

            // The listener is called with zero faces too; the selected face is drawn only when
            // there is a canvas.
            if(mFaceListener != null) {
                mFaceListener.onFindFace(mFaceInfo);
                if(canvas != null)
                {
                    if (mFaceListener.getSelectFace(mSelectFace))
                    {
                        drawFaceRect(canvas, mSelectFace, Color.GREEN, 24);
                    }
                }
            }
            if (canvas != null)
                sv.getHolder().unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Scratch objects reused each frame on the handler thread instead of allocating new ones.
     */
    TGtRect rt = new TGtRect();
    TGtRect mSelectFace = new TGtRect();
    Paint mPaint = new Paint();
    PointF pf = new PointF();

    void drawFaceRect(Canvas canvas, RectF rtFace)
    {
        drawFaceRect(canvas, rtFace, Color.RED, 8);
    }


    void drawFaceRect(Canvas canvas, RectF rtFace, int clrSel, int width)
    {
        mPaint.setColor(clrSel);
        mPaint.setStrokeWidth(width);
        mPaint.setStyle(Paint.Style.STROKE);




        float left = rtFace.left;
        float top = rtFace.top;
        float right = rtFace.right;
        float bottom = rtFace.bottom;

        // Maps preview coordinates onto the overlay: a portrait 640x480 preview on a 720x960
        // surface gives rx = ry = 1.5, so left 190 draws at 285.
        float prevwidth = PrevWidth;
        float prevheight = PrevHeight;
        if (!isLandScape())
        {
            prevwidth = PrevHeight;
            prevheight = PrevWidth;
        }
        float rx = mSurfaceWidth / prevwidth;
        float ry = mSurfaceHeight / prevheight;

        canvas.drawRect(left * rx, top * ry, right * rx, bottom * ry,mPaint);

    }

    void calcFaceRectPrev(RectF srcrt,RectF desrt)
    {
        float left = srcrt.left;
        float top = srcrt.top;
        float right = srcrt.right;
        float bottom = srcrt.bottom;

        float prevwidth = PrevWidth;
        float prevheight = PrevHeight;
        if (!isLandScape())
        {
            prevwidth = PrevHeight;
            prevheight = PrevWidth;
        }
        // Front camera image is mirrored horizontally
        if( !mIsBackCamera )
        {
            // Mirrors across prevwidth: with 480, left 100 and right 200 become 280 and 380.
            left = prevwidth - srcrt.right;
            right = prevwidth - srcrt.left;
        }
        desrt.set(left, top, right, bottom);

    }


    public static boolean saveBitmap(Bitmap b,String fn, Bitmap.CompressFormat cf)
    {
        File file = new File(fn);
        // An existing file is deleted first; any IO failure returns false after logging.
        if (file.exists()) {
            file.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                b.compress(cf, 90, out);
                out.flush();
            } finally {
                // Closing in finally releases the stream even when compress or flush throws.
                out.close();
            }

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Joins sizes as "WxH" separated by commas, for example "1280x720,640x480"; openCamera
     * searches this string.
     */
    public static String cameraSizeToSting(List<Camera.Size> sizes) {
        StringBuilder sb = new StringBuilder();
        for (Camera.Size cs : sizes) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(cs.width);
            sb.append('x');
            sb.append(cs.height);
        }
        return sb.toString();
    }


    /**
     * The new size applies on the asynchronous reopen and also changes the scaling used for
     * drawing.
     */
    public void setSize(int width, int height)
    {
        PrevWidth = width;
        PrevHeight = height;
        reset();
    }
    public int   getPrevWidth()
    {
        return PrevWidth;
    }
    public int   getPrevHeight()
    {
        return PrevHeight;
    }

    public void pause()
    {
        // Only frame processing stops; the camera keeps running.
        mIsPaused = true;
    }
    public void resume()
    {
        mIsPaused = false;
        // Reopens the camera, so orientation and size are read again.
        reset();
    }
    public boolean isPaused()
    {
        return mIsPaused;
    }

    public android.graphics.Bitmap getPrevBitmap()
    {
        // Replaced by the handler thread under lockObj each frame; hold getLockObj while using it.
        return bitmap;
    }
    public Object getLockObj()
    {
        return lockObj;
    }

}
