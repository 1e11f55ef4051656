/*
 * Shows HDMI input exposed as a camera2 device by rendering its frames into an OpenGL texture.
 * Plug events from the Mcsvr listener and doStart only set flags; onUpdate, running on the draw
 * thread, opens the camera through doStart1 once a settle delay after the last plug has passed.
 * Closing runs on a new thread under the crCamera lock, but the SurfaceTexture may only be
 * released on the draw thread, so closeCamera1 sets mIsNeedRelease and waits for onUpdate to call
 * releaseSurface1. HDMI audio starts and stops with the camera unless McvPlayer.is3588() is true.
 */
package com.ralroren.mcsvr;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.util.Arrays;

public class TVTexture_Rk3566 extends  TVTexture {

	/**
	 * Static, so it outlives instances; set to 1 at construction only when Mcsvr already reports
	 * input.
	 */
	static int mIsPluged=-1;
	Context mContext = null;
	private SurfaceTexture surfaceTexture;
	private int mTextureId = 0;
	boolean mIsVisible = true;
	McvPage parentPage = null;
	/**
	 * Default buffer size used when neither imageDimension nor an HDMI format with nonzero width
	 * is available.
	 */
	int srcwidth=1920;
	int srcheight=1080;
	volatile long mPutCount =0;
	volatile long mGetCount = 0;
	boolean mIsStart=false;
	/**
	 * Lock for camera open and close, the background thread fields and plug-state changes from the
	 * listener.
	 */
	Object crCamera=new Object();
	/**
	 * Set off the draw thread to ask onUpdate to release the SurfaceTexture there.
	 */
	boolean mIsNeedRelease = false;
	/**
	 * Set by Stop so that closeCamera1 stops waiting for the draw thread to release the surface.
	 */
	boolean mIsStop=false;

	private boolean mIsNeedReset = false;
	private  boolean mIsHasGetState=false;
	/**
	 * Together with mIsHasGetState, keeps the short 50 ms open delay in force for 600 ms after
	 * doStart.
	 */
	private long mGetStateTick=0;
	/**
	 * Tick of the last plug event; onUpdate waits at least waittime past it before opening the
	 * camera.
	 */
	long mPlugTick=0;
	private boolean mIsNeedResume = false;

	public TVTexture_Rk3566(final Context context) {
		super(context);
		mContext = context;
		if(g.getMcsvr().getHdmiInState()==1)
			mIsPluged=1;
		else
			mIsPluged=-1;
		sa.ps("init pluged by mcsvr :"+mIsPluged);
		g.getMcsvr().addHdmiInListener(mHdmiInStateListener);
	}

	private File file;
	private Handler mBackgroundHandler;
	private HandlerThread mBackgroundThread;
	protected CameraDevice cameraDevice;
	protected CameraCaptureSession cameraCaptureSessions;
	protected CaptureRequest.Builder captureRequestBuilder;
	private Size imageDimension;
	private Surface surface;
	private AudioStream mAudioStream;
	private CameraDevice.StateCallback stateCallback;

	TVTexture.HdmiInStateListener mHdmiInStateListener=new HdmiInStateListener() {
		@Override
		public void onHdmiIn() {
			sa.ps("found hdmi in!!");
			synchronized (crCamera) {
				mPlugTick = sa.GetTickCount();
				// Only a change into the plugged state asks for a resume; repeated plug events
				// just refresh mPlugTick and so push the open further out.
				if (mIsPluged!=1) {
					mIsPluged = 1;
					mIsNeedResume = true;
				}
			}
		}
		@Override
		public void onHdmiOut() {
			sa.ps("found hdmi out!!");
			TVTexture_Rk3566.this.onHdmiOut();
		}

	};

	void initSurface(){
		sa.ps("init sf");
		mPutCount=0;
		mGetCount=0;
		// Counters are reset with the new texture so a fresh surface starts with no pending
		// frames.
		surfaceTexture = new SurfaceTexture(mTextureId);
		surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
			@Override
			public void onFrameAvailable(SurfaceTexture surfaceTexture) {
				if (surfaceTexture==TVTexture_Rk3566.this.surfaceTexture) {
					mPutCount++;
				}
			}
		});
		surface = new Surface(surfaceTexture);
	}

	void releaseSurface(){
		if (surfaceTexture==null)
			return;

		// updateTexImage and release need the thread that owns the GL context, so other threads
		// leave the work to onUpdate.
		if (g.isInDrawThread()==false) {
			mIsNeedRelease=true;
		}else{
			releaseSurface1();
		}
	}

	void releaseSurface1(){

		if (surfaceTexture == null) {
			return;
		}

		if (mPutCount > mGetCount) {
			for (long getCount = mGetCount; getCount<mPutCount; getCount++) {
				sa.ps("found has in frame");
				surfaceTexture.updateTexImage();
			}
		}

		sa.ps("release tv surface!");
		surfaceTexture.setOnFrameAvailableListener(null);
		surfaceTexture.release();

		surfaceTexture =null;
		sa.ps("dd4");
		surface=null;
	}


	@Override
	public void Stop() {
		//stop camera
		mIsStop = true;
		closeCamera();
	}

	@Override
	public void doStart() {
		mIsStop = false;

		sa.ps("tvt start!");
		// Nothing opens here: onUpdate opens the camera once the input is plugged, using the 50 ms
		// delay for the next 600 ms.
		mIsNeedResume=true;
		mIsHasGetState=true;
		mGetStateTick = sa.GetTickCount();
		g.getMcsvr().getHdmiInState();
	}

	void doStart1(){
		// Acts only on the draw thread. Both flags are cleared before the open, so a failed open
		// is not retried until a plug event or device error sets them again.
		if (g.isInDrawThread()) {
			mIsNeedResume = false;
			mIsNeedReset = false;
			if (openCamera())
				mIsStart=true;
		}
	}

	@Override
	public void release() {
		closeCamera();
		releaseSurface();
		// Removing the listener stops later plug events from reaching this instance.
		g.getMcsvr().removeHdmiInListener(mHdmiInStateListener);
		if (mTextureId != 0) {
			g.getEglHelper().freeTexture(mTextureId);
			mTextureId = 0;
		}
	}

	/**
	 * onError looks up error code minus one, so code 1 maps to the first entry.
	 */
	static final String[] StateErrors = {
			"ERROR_CAMERA_IN_USE",
			"ERROR_MAX_CAMERAS_IN_USE",
			"ERROR_CAMERA_DISABLED",
			"ERROR_CAMERA_DEVICE",
			"ERROR_CAMERA_SERVICE"
	};

	@Override
	public int IsPluged()
	{
		return mIsPluged;
	}

	@Override
	public boolean isStart() {
		return mIsStart;
	}

	@Override
	public void updateTexture() {
		if (mGetCount<mPutCount && surfaceTexture!=null) {
			mGetCount++;
			surfaceTexture.updateTexImage();
		}
	}

	@Override
	public void setVisible(boolean is_visible) {
		mIsVisible = is_visible;
	}

	@Override
	public boolean isVisible() {
		return mIsVisible;
	}

	@Override
	public void setParentPage(McvPage page) {
		parentPage = page;
	}

	@Override
	public int getTextureId() {
		return mTextureId;
	}

	private static final int REQUEST_CAMERA_PERMISSION = 200;

	protected void createCameraPreview() {
		try {
			sa.ps("createCameraPreview");

			// Called from onOpened; without a surface the opened device gets no capture session.
			if (  surface==null||surfaceTexture==null) {
				sa.ps("error null surface");
				return ;
			}
			SurfaceTexture texture = surfaceTexture;
			// Size comes from imageDimension first, then the HDMI format reported by Mcsvr, then
			// the 1920x1080 default; a format whose width is 0 is ignored.
			if (imageDimension != null) {
				sa.ps("imageDimension.getWidth()="+imageDimension.getWidth()+",imageDimension.getHeight()="+imageDimension.getHeight());
				texture.setDefaultBufferSize(imageDimension.getWidth(), imageDimension.getHeight());
			} else {
				IMcSvrActivity.HdmiFmt fmt = g.getMcsvr().getHdmiInFmt();
				if (fmt!= null && fmt.width != 0) {
					srcwidth = fmt.width;
					srcheight = fmt.height;
				}
				sa.ps("d22:%dx%d",srcwidth,srcheight);
				texture.setDefaultBufferSize(srcwidth, srcheight);
			}
			if (Build.VERSION.SDK_INT >= 21) {
				sa.ps("d23");
				captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
				captureRequestBuilder.addTarget(surface);
				// Asynchronous: onConfigured stores the session and starts the repeating preview.
				// With a null handler the callbacks run on the calling thread's looper, which is
				// the background thread when called from onOpened.
				cameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
					@Override
					public void onConfigured(CameraCaptureSession cameraCaptureSession) {
						//The camera is already closed
						if (null == cameraDevice) {
							return;
						}
						sa.ps("onConfigured");
						// When the session is ready, we start displaying the preview.
						cameraCaptureSessions = cameraCaptureSession;
						updatePreview();
					}

					@Override
					public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
						sa.ps("onConfigureFailed");
					}
				}, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected void updatePreview() {
		if (null == cameraDevice) {
			sa.ps("updatePreview error, return");
			return;
		}
		sa.ps("updatePreview");
		captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
		try {
			// Repeats the preview request on the background handler, so frames keep arriving in
			// the surface until the session is stopped.
			cameraCaptureSessions.setRepeatingRequest(captureRequestBuilder.build(), null, mBackgroundHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	private boolean openCamera() {
		synchronized (crCamera) {
			return openCamera1();
		}
	}

	private boolean openCamera1(){
		sa.ps("cc1");

		// Any open device is closed first and given 100 ms before the reopen.
		if (cameraDevice!=null)
		{
			closeCamera1();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mIsNeedRelease=false;
		if (surfaceTexture==null)
		{
			initSurface();
		}
		sa.ps("cc2");
		startBackgroundThread();

		if (!McvPlayer.is3588())
		{
			EnableHDMIInAudio(true);
		}
		sa.ps("cc3");

		CameraManager manager = (CameraManager) g.getMcsvr().getmainContext().getSystemService(Context.CAMERA_SERVICE);
		sa.ps("openCamera start");

		try {
			String[] cameraIdList = manager.getCameraIdList();
			if (cameraIdList == null || cameraIdList.length == 0) {
				sa.ps("d9:not found camera");
				stopBackgroundThread();
				if (!McvPlayer.is3588())
					EnableHDMIInAudio(false);
				return false;
			}
			// The first listed camera id is always the one opened.
			String cameraId = manager.getCameraIdList()[0];

			sa.ps("d9:found camera count=%d  c0=%s", manager.getCameraIdList().length, cameraId);
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
			StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			// Sizes are only logged; the buffer size is chosen in createCameraPreview.
			Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
			for (int i = 0,len=sizes.length; i < len; i++) {
				sa.ps("supported stream size: " + sizes[i].toString());
			}
			if (imageDimension!=null) {
				sa.ps("current hdmi input size:" + imageDimension.toString());
			}

			// Built once and reused for every later open.
			if (stateCallback==null) {
				stateCallback = new CameraDevice.StateCallback() {
					@Override
					public void onOpened(CameraDevice camera) {
						sa.ps("onOpened");
						cameraDevice = camera;
						createCameraPreview();
					}

					@Override
					public void onDisconnected(CameraDevice camera) {
						sa.ps("onDisconnected");
						camera.close();
						cameraDevice = null;
					}

					@Override
					public void onError(CameraDevice camera, int error) {
						String describe = "";
						if (error <= 5) {
							describe = StateErrors[error - 1];
						}
						sa.ps("onError:%d %s", error, describe);
						// Code 4 maps to ERROR_CAMERA_DEVICE in StateErrors; while plugged, it
						// asks onUpdate to reopen through mIsNeedReset.
						if(mIsPluged==1&&error==4)
						{
							mIsNeedReset=true;
						}
					}

				};
			}

			// Returns before the device opens; onOpened later builds the preview on the background
			// thread.
			manager.openCamera(cameraId, stateCallback, mBackgroundHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
			stopBackgroundThread();
			if (!McvPlayer.is3588())
				EnableHDMIInAudio(false);
			return false;
		}

		sa.ps("openCamera end");
		// True means the open request was sent, not that the camera opened.
		return true;
	}

	void onHdmiOut(){
		synchronized (crCamera) {
			mIsPluged = 0;
			mIsNeedResume = false;
			// closeCamera starts a thread that has to wait for crCamera, which is held here, so
			// the close only runs after this block exits.
			if (cameraDevice != null)
				closeCamera();
		}
	}

	private void closeCamera() {
		// Uses its own thread because closeCamera1 may wait up to 500 ms for the draw thread and
		// also sleeps in stopBackgroundThread.
		Thread w=new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (crCamera) {
					closeCamera1();
				}
			}
		});
		w.start();

	}

	private void closeCamera1(){
		synchronized (crCamera) {
		mIsNeedReset = false;
		try {
			sa.ps("closeCamera");

			if (Build.VERSION.SDK_INT >= 21) {
				if (captureRequestBuilder!=null && surface!=null) {
					captureRequestBuilder.removeTarget(surface);
				}
				captureRequestBuilder=null;

				sa.ps("dd1");
				// Off the draw thread this only sets mIsNeedRelease, and onUpdate does the actual
				// release.
				releaseSurface();
				if (cameraCaptureSessions!=null) {

					try {
						sa.ps("dd1a1:0.1");
						// wait up to 500 ms for the draw thread to release the surface
						if (surfaceTexture!=null) {
							// Polls every 10 ms, at most 50 times, for onUpdate to clear the
							// texture; mIsStop from Stop ends the wait at once.
							for (int i = 0; i < 50; i++) {
								if (surfaceTexture == null || mIsStop)
									break;
								Thread.sleep(10);
							}
						}

						sa.ps("dd1a1:0.2");
						// The session is stopped and aborted only after the surface is gone, and
						// never when is3588 is true.
						if (surfaceTexture==null) {
							if (McvPlayer.is3588()) {
								sa.ps("dd1a1:0.3");
							}else {
								sa.ps("dd1a2");
								cameraCaptureSessions.stopRepeating();
								cameraCaptureSessions.abortCaptures();
							}
							sa.ps("dd1a3");
						}else{
							sa.ps("ERROR:found not release surface!");
						}
					} catch (CameraAccessException e) {
						e.printStackTrace();
					}
					cameraCaptureSessions = null;
				}
				sa.ps("dd1b");
			} else {
				sa.ps("dd1c");
				releaseSurface();
			}
			if (cameraDevice != null) {
				cameraDevice.close();
				cameraDevice = null;
			}
			sa.ps("dd2");
			stopBackgroundThread();
			sa.ps("dd3");
			if (!McvPlayer.is3588()) {
				EnableHDMIInAudio(false);
			}
			mIsStart = false;
		}catch (Exception p)
		{
			p.printStackTrace();
		}
		}
	}

	protected void startBackgroundThread() {
		synchronized (crCamera) {
			sa.ps("cc1a");
			mBackgroundThread = new HandlerThread("Camera Background");
			mBackgroundThread.start();
			sa.ps("cc1b");
			mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
			sa.ps("cc1c");
		}
	}

	protected void stopBackgroundThread() {
		synchronized (crCamera) {
			if (mBackgroundThread != null) {
				sa.ps("cc2a");

				// quitSafely lets queued messages finish; the fields are cleared after the fixed
				// sleep.
				mBackgroundThread.quitSafely();
				sa.ps("cc2b");
				try {
					if (McvPlayer.is3588()) {
						Thread.sleep(20);
					} else {
						Thread.sleep(100);
					}
					mBackgroundThread = null;
					mBackgroundHandler = null;
					sa.ps("quit background");
				}catch (Exception p){
					p.printStackTrace();
				}

			}
		}
	}

	private void EnableHDMIInAudio(boolean enable) {
		sa.ps("EnableHDMIInAudio "+enable);

		if (  mAudioStream == null) {
			mAudioStream = new AudioStream(g.getMcsvr().getmainContext().getApplicationContext());
		}
		if (enable) {
			mAudioStream.start(5	);
		} else {
			mAudioStream.stop();
		}
		return ;
	}
	@Override
	public void onUpdate() {
		// Runs on the draw thread: it creates the texture lazily, carries out any deferred surface
		// release, then decides whether to open the camera.
		if (mTextureId == 0) {
			mTextureId = g.getEglHelper().createTextureId();
		}
		if (mIsNeedRelease) {
			mIsNeedRelease=false;
			releaseSurface1();
		}

		// Example: with no recent doStart and a plug at tick 10000, the camera opens on the first
		// onUpdate after tick 11000. Within 600 ms of doStart it opens as soon as the plug is more
		// than 50 ms old.
		int waittime=1000;
		if (mIsHasGetState)
		{
			waittime = 50;
			if (sa.GetTickCount()-mGetStateTick>600)
				mIsHasGetState=false;
		}
		if (mIsNeedResume && mIsPluged==1 && cameraDevice == null && sa.GetTickCount()-mPlugTick>waittime) {
			doStart1();
		}else if(mIsNeedReset && mIsPluged==1){
			if (sa.GetTickCount()-mPlugTick>waittime) {
				doStart1();
			}
		}
	}
}
