/*
 * Runs the device camera for face detection and draws its preview and face boxes into a fixed
 * 320x240 area. The constructor calls loadSet, which fills mCameraSet from camera.xml. initCamera
 * then builds a single CameraFace from those settings and passes detected faces and the
 * selected-face query to the player's test face listener. drawPrev is called each frame: it
 * refreshes the preview texture, draws it or a black fill, then outlines faces. Camera access goes
 * through pause/resume/closeCamera, and free also releases the preview texture.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Xml;
import android.view.SurfaceView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CameraMgr {
	CameraFace mCameraFace;
	McSvrActivity mcsvr;
	
	public CameraMgr(McSvrActivity activity,String model) {
		this.mcsvr=activity;
		this.model = model;
		loadSet();
	}
	
	static final int MSG_ShowMess=101;  
	static final int msg_FindPC=102;

	RectF[] facelist = new RectF[CameraFace.MaxFaceNum];
	String model="";

	private boolean mIsInitCamera = false;
	boolean isInitCamera() {
		return mIsInitCamera;
	}
	
	CameraSet mCameraSet=new CameraSet();
	
	/**
	 * Uses the settings from loadSet with no views. It marks the camera as initialized even when a
	 * CameraFace already existed.
	 */
	void initCamera(){
		initCamera(mCameraSet,null,null);
		mIsInitCamera = true;
	}
	/**
	 * Only the first call creates a CameraFace; later calls return at once. The boolean given to
	 * init is true only when cameradir is 1.
	 */
	void initCamera(CameraSet set,SurfaceView lookview,SurfaceView prevview){
		if(mCameraFace!=null){
			return;
		}
		sa.ps("init app camera!");
		
		mCameraFace = new CameraFace();
		mCameraFace.setSize(set.prevwidth, set.prevheight);
		mCameraFace.init(mcsvr, set.cameradir==1,lookview,prevview,new CameraFace.FaceListener() {
			
			@Override
			public void onOpenCameraError(String msg) {
				McSvrActivity.showMess(msg, msg, true);
			}
			
			// Forwards each detection result to the player's test face listener and drops it when
			// there is no player or listener.
			@Override
			public void onFindFace(CameraFace.FaceInfo face) {
				if(McSvrActivity.getPlayer()==null || McSvrActivity.getPlayer().getTestFaceListener()==null 
						){
					return;
				}
				McSvrActivity.getPlayer().getTestFaceListener().onRecvTestInfo((int)face.prevwidth, (int)face.prevheight, face.facecount, face.facepos);
			}

			// Returns false when no listener can supply a selection, leaving rt untouched.
			@Override
			public boolean getSelectFace(TGtRect rt) {
				if(
						McSvrActivity.getPlayer()==null || McSvrActivity.getPlayer().getTestFaceListener()==null ){
					return false;
				}
				return McSvrActivity.getPlayer().getTestFaceListener().getSelectFaceRect(rt);
			}
		});
	}
	
	void pause() {
		if (mCameraFace != null)
			mCameraFace.pause();
	}

	/**
	 * Resumes only a camera that reports being paused, so a second resume call does nothing.
	 */
	void resume() {
		if (mCameraFace != null && mCameraFace.isPaused())
			mCameraFace.resume();
	}
	
	void closeCamera() {
		if (mCameraFace != null)
			mCameraFace.closeCamera();
	}
	void free(){
		closeCamera();
		
		freePrev();
	}
	
	/**
	 * Zero means no preview texture exists. drawPrev creates the texture lazily and freePrev
	 * resets it to zero.
	 */
	int mPrevTexId=0;

	/**
	 * Sets the defaults first, so they remain when no file is found or parsing fails partway.
	 * cameradir is never read from the XML, so it always stays 1, or 0 on a 3566 device.
	 */
	boolean loadSet(){
		mCameraSet.prevwidth=320;
		mCameraSet.prevheight=240;
		mCameraSet.cameradir=1;
		if(McvPlayer.is3566()){
			mCameraSet.cameradir=0;
		}
		
		String xmlfile=McSvrActivity.mcpath + String.format("/camera.xml");
		// The copy under mcpath takes precedence; /data/camera.xml is used only when that copy is
		// absent.
		if(!McFileUtils.IsExists(xmlfile)){
			xmlfile="/data/camera.xml";
		}
		if(!McFileUtils.IsExists(xmlfile)){
			sa.prt("Not found camera.xml ! "+xmlfile);
			return false;
		}
		FileInputStream fs=null;
		try {
			fs = new FileInputStream(xmlfile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		XmlPullParser parser= Xml.newPullParser();
		XmlUtils.setParser(parser);

		try {
			parser.setInput(fs, "UTF-8");
			int cur = parser.getEventType();
			while(cur != XmlPullParser.END_DOCUMENT){
				switch (cur){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("main".equals(parser.getName())) {							
						mCameraSet.prevmode = XmlUtils.ReadInt("prevmode");
						mCameraSet.prevwidth = XmlUtils.ReadInt("prevwidth", 320);
						mCameraSet.prevheight = XmlUtils.ReadInt("prevheight", 240);
						mCameraSet.landscape = XmlUtils.ReadInt("landscape", 1);												
						// lookat is read only together with eye, so both keep their previous
						// values unless eye is present.
						if(XmlUtils.CheckKey("eye")){
							mCameraSet.eye=XmlUtils.ReadGtPos("eye");
							mCameraSet.lookat=XmlUtils.ReadGtPos("lookat");
						}
						if(XmlUtils.CheckKey("camera_pos")){
							mCameraSet.camera_pos=XmlUtils.ReadGtPos("camera_pos");
						}
						
						mCameraSet.faceOffsetX = XmlUtils.ReadFloat("faceOffsetX");
						mCameraSet.faceOffsetY = XmlUtils.ReadFloat("faceOffsetY");
						mCameraSet.projdir = XmlUtils.ReadInt("projdir");
						
						mCameraSet.fkx=XmlUtils.ReadFloat("fkx",1.0f);
						mCameraSet.fky=XmlUtils.ReadFloat("fky",1.0f);
					}					
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				try {
					cur = parser.next();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	TGtRect m_rt = new TGtRect();
	TGtRect m_suv = new TGtRect();
	/**
	 * prevmode 0 draws nothing. Only mode 2 uploads camera frames, so in mode 1 a black box is
	 * shown, unless an earlier mode-2 pass left a texture.
	 */
	void drawPrev()
	{
		if(mCameraSet.prevmode==0){
			return ;
		}
		if(mCameraFace==null){
			return;
		}
		
		// Uploads a new frame only when getFrameNo() is a multiple of 10, for example frames 10,
		// 20 and 30. The other frames redraw the last uploaded image.
		if(mCameraSet.prevmode==2 && g.getFrameNo()%10==0){
			if(mPrevTexId==0)
				mPrevTexId = g.getEglHelper().createTextureId();
			// Holds the camera's lock while reading the bitmap. A null bitmap ends the whole draw
			// for this frame, so no boxes are drawn either.
			synchronized (mCameraFace.getLockObj()) {
				try{
					Bitmap bmp=mCameraFace.getPrevBitmap();
					if (bmp==null) return;
					g.getEglHelper().updateTexture(mPrevTexId,bmp);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		if(mPrevTexId!=0){
			float fw=320;
	    	float fh=240;
	    	m_rt.set(0,0,fw,fh);
	    	if(McvPlayer.is3566())
	    	{
	    		// On a 3566 device the texture is drawn through drawRect with the UV rectangle set
	    		// to (1,0,0,1), not through drawTex.
	    		m_suv.set(1.0f,0.0f,0.0f,1.0f);
	    		g.getPlayer().getMcvRender().drawRect(mPrevTexId, m_rt, m_suv, 0);
	    	}else{
	    		g.getPlayer().getMcvRender().drawTex(mPrevTexId, 0f, 0f,fw, fh, 0);
	    	}
	   
	    	
	    }else{
	    	m_rt.set(0,0,320,240);
	    	g.getPlayer().getMcvRender().drawColor(m_rt, 0xff000000);
	    }
		
		for(int i=0;i<mCameraFace.mFaceInfo.facecount;i++){
	    	RectF rc=mCameraFace.mFaceInfo.facepos[i];
	    	
	    	m_rt.set(rc);
	    	// Scales from preview pixels to the 320x240 area. With a 640x480 preview both factors
	    	// are 0.5, so a face at (100,80) is drawn at (50,40).
	    	m_rt.mul(320f/mCameraFace.getPrevWidth(),240f/mCameraFace.getPrevHeight());
	    	
	    	g.getPlayer().getMcvRender().drawBoxLine(m_rt,	0xffff0000,2);  	    	
	   }	
		if(g.getPlayer().getTestFaceListener()!=null){
			
			// Draws the listener's selected face in green over the red detection boxes, using the
			// same scaling.
			g.getPlayer().getTestFaceListener().getSelectFaceRect(m_rt);
			m_rt.mul(320f/mCameraFace.getPrevWidth(),240f/mCameraFace.getPrevHeight());
			
			g.getPlayer().getMcvRender().drawBoxLine(m_rt, 0xff00ff00,2);
		}
	}
	/**
	 * Resets the id after freeing, so the next mode-2 frame creates a new texture.
	 */
	void freePrev(){
		if(mPrevTexId!=0){
			g.getEglHelper().freeTexture(mPrevTexId);
			mPrevTexId=0;
		}
	}
	
	public void setPrevMode(int n)
	{
		mCameraSet.prevmode = n;
	}
}
