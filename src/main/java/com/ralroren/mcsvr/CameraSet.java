/*
 * Holds the camera settings that CameraMgr reads; the defaults are a 320x240 preview, landscape 1,
 * zero offsets and fkx/fky of 1.
 */
package com.ralroren.mcsvr;

public class CameraSet {
	int prevmode;
	int prevwidth,prevheight;
	int cameradir;
	int landscape;
	TGtPos eye;
	TGtPos lookat;
	TGtPos camera_pos;
	float faceOffsetX,faceOffsetY;
	int projdir;
	float fkx,fky;
	public CameraSet(){
		prevwidth=320;
		prevheight=240;
		cameradir=0;
		landscape=1;
		faceOffsetX=0;
		faceOffsetY=0;
		projdir=0;
		fkx=1.0f;
		fky=1.0f;
	}
	
}
