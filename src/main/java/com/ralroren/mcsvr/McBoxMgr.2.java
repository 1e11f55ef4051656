package com.ralroren.mcsvr;

import android.graphics.RectF;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class McBoxMgr {
	static List<McBoxModel> mModelList = new ArrayList<McBoxModel>();

	// Reads model, face, mesh, pos and look tags until the closing model tag
	public static boolean loadModelInfo(XmlPullParser parser, McBoxModel pModelInfo) {
		if(pModelInfo==null)return(false);
		boolean doread=false;
		try{
			int eventType=parser.getEventType();
			// Stops at end of document or once the closing model tag has been seen; only the
			// latter makes the method return true.
			while (eventType != XmlPullParser.END_DOCUMENT && doread==false) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_TAG:
					if ("model".equals(parser.getName())) {
						doread=true;
					}
					break;
				case XmlPullParser.START_TAG:
					if ("model".equals(parser.getName())) {
						pModelInfo.model = XmlUtils.ReadString("name");
						pModelInfo.rem = XmlUtils.ReadString("rem");
						pModelInfo.mcvwidth = XmlUtils.ReadInt("mcvwidth");
						pModelInfo.mcvheight = XmlUtils.ReadInt("mcvheight");
						String s = XmlUtils.ReadString("face_size");
						// A separator after the first character marks a two-part size for
						// face_size3; otherwise the value is read as a single int.
						if (s.indexOf(',') > 0 || s.indexOf('x') > 0) {
							pModelInfo.face_size3.setsize(s,pModelInfo.model);
						} else {
							pModelInfo.face_size = XmlUtils.ReadInt("face_size");
						}
						pModelInfo.face_num = XmlUtils.ReadInt("face_num");
						pModelInfo.outwidth = XmlUtils.ReadInt("outwidth");
						pModelInfo.outheight = XmlUtils.ReadInt("outheight");
						pModelInfo.prevwidth = XmlUtils.ReadInt("prevwidth");
						pModelInfo.prevheight = XmlUtils.ReadInt("prevheight");
					}
					if ("face".equals(parser.getName()) && pModelInfo != null) {
						McBoxModel.FaceInfo faceInfo = new McBoxModel.FaceInfo();
						faceInfo.id = XmlUtils.ReadInt("id");
						faceInfo.type = XmlUtils.ReadString("type");
						faceInfo.usage = XmlUtils.ReadInt("usage");
						faceInfo.width = XmlUtils.ReadInt("width");
						faceInfo.height = XmlUtils.ReadInt("height");
						faceInfo.rot = XmlUtils.ReadInt("rot");
						faceInfo.putmode = XmlUtils.ReadInt("putmode");
						faceInfo.putpos = XmlUtils.ReadPointF("putpos");
						faceInfo.prevQuad = XmlUtils.ReadQuad("pp");
						faceInfo.prevQuad1 = new TGtQuad(faceInfo.prevQuad);
						float[] dv = XmlUtils.ReadFloatList("dv");
						// Scales the preview quad to 0..1, e.g. x 400 with prevwidth 800 gives
						// 0.5; it relies on the model tag coming before any face tag.
						faceInfo.prevQuad1.mul(1.0f / (float)pModelInfo.prevwidth, 1.0f / (float)pModelInfo.prevheight);
						// Missing or short dv lists leave the remaining points as they are;
						// shifted y values are clamped at 0.
						for (int i = 0; i < 4; i++) {
							if (dv != null && i < dv.length) {
								faceInfo.prevQuad1.p[i].y += dv[i];
								if (faceInfo.prevQuad1.p[i].y < 0)
									faceInfo.prevQuad1.p[i].y=0;
							}
						}
						faceInfo.mcvQuad = XmlUtils.ReadQuad("sp");
						// Takes p[0] and p[2] as the opposite corners of the rectangle.
						faceInfo.mcvRect.set(faceInfo.mcvQuad.p[0].x,faceInfo.mcvQuad.p[0].y,faceInfo.mcvQuad.p[2].x,faceInfo.mcvQuad.p[2].y);
						faceInfo.outQuad = XmlUtils.ReadQuad("tp");
						if (XmlUtils.CheckKey("mulcolor")) {
							RectF c = XmlUtils.ReadRect("mulcolor",false);
							faceInfo.mulcolor.set(c.left, c.top, c.right, c.bottom);
						}
						pModelInfo.faces.add(faceInfo);
					}
					if ("mesh".equals(parser.getName())) {
						McBoxMesh m=new McBoxMesh();
						if(XmlUtils.CheckKey("scale"))
							m.scale=XmlUtils.ReadGtPos("scale");
						if(XmlUtils.CheckKey("trans"))
							m.trans=XmlUtils.ReadGtPos("trans");
						m.r1=XmlUtils.ReadFloat("r1");
						m.r2=XmlUtils.ReadFloat("r2");
						m.h=XmlUtils.ReadFloat("h");
						m.facelist.clear();
						pModelInfo.mesh=m;
					}
					else if("pos".equals(parser.getName()) && pModelInfo.mesh!=null ){
						McBoxFace f=new McBoxFace();
						f.faceid=XmlUtils.ReadInt("faceid");
						f.vbuf0=XmlUtils.ReadQuad3D("p");
						f.vbuf=XmlUtils.ReadQuad3D("p");
						// Only vbuf gets the mesh scale and translation; vbuf0 is not passed to
						// st.
						f.vbuf.st(pModelInfo.mesh.scale,pModelInfo.mesh.trans);
						f.mesh=pModelInfo.mesh;
						pModelInfo.mesh.facelist.add(f);
					}
					else if("look".equals(parser.getName()) && pModelInfo.mesh!=null ){
						McBoxLook look=new McBoxLook();
						pModelInfo.mesh.looklist.add(look);
						if(XmlUtils.CheckKey("index")){
							// Static and overwritten by every look, so the last look read decides
							// it.
							mIsStaticLookIndex=true;
							look.index=XmlUtils.ReadInt("index");
						}
						else{
							mIsStaticLookIndex=false;
							look.index=-1;
						}
						look.eye=XmlUtils.ReadGtPos("eye");
						look.lookat=XmlUtils.ReadGtPos("lookat");
						look.rem=XmlUtils.ReadString("rem");
						look.face=XmlUtils.ReadString("face");
						if(look.rem.equals("左前")){
							if(pModelInfo.model.equals("BD6"))
								look.face="FLT";
							if(pModelInfo.model.equals("BD5"))
								look.face="FLT";
							if(pModelInfo.model.equals("BT5"))
								look.face="FLD";
							if(pModelInfo.model.equals("BG5"))
								look.face="FLD";
						}
						look.fov=XmlUtils.ReadFloat("fov");
						if(XmlUtils.CheckKey("eye_ay")){
							float ay=XmlUtils.ReadFloat("eye_ay");
							TGtPos eye1=new TGtPos(look.eye);
							eye1.sub(look.lookat);
							eye1.y=0;
							// Eye height comes from the horizontal distance and the elevation
							// angle in degrees, e.g. distance 6 at 45 gives about 6 above lookat.
							float l=(float) (eye1.length()*Math.tan(ay*3.1415926f/180));
							look.eye.y=look.lookat.y + l;
						}
						// Runs after the eye_ay step, so these fixed views replace it for BF6.
						if(pModelInfo.model.equals("BF6")){
							if(isSameFaces(look.face, "FRT")){
								look.eye.set(0, 0.3f, 6);
								look.lookat.set(0,0.1f,0);
								look.fov=30;
							}
							if(isSameFaces(look.face, "BLD")){
								look.eye.set(0, 1.8f, -6);
								look.lookat.set(0,0.1f,0);
								look.fov=30;
							}
						}
					}
					break;
				}
				try {
				eventType = parser.next();
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}
			// Runs even if the closing model tag never came, but not after an exception.
			pModelInfo.afterLoad();
		}
		catch(Exception e){
			e.printStackTrace();
			return(doread);
		}
		
		return(doread);
	}
	
	public static McBoxModel getModelInfo(int nModelIndex) {
		if (nModelIndex < 0 || nModelIndex >= mModelList.size())
			return null;
		return mModelList.get(nModelIndex);
	}

	public static int getModelCount() {
		return mModelList.size();
	}

	public static boolean mIsStaticLookIndex = false;

	public boolean init(String destModel, String destPreModel, boolean bWithRestore, TGtRect anime, Mcv lastmcv) {

		// Serializes init only among calls on the same instance.
		synchronized (this) {
			return init1(destModel, destPreModel, bWithRestore, anime, lastmcv);
		}
	}
}
