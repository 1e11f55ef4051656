/*
 * Every method has an empty body or returns a fixed default: IsPluged gives -1, getTextureId gives
 * 0, and isStart and isVisible give false. Callers therefore see a texture that never starts or
 * shows. HdmiInStateListener declares the input-in and input-out callbacks.
 */
package com.ralroren.mcsvr;

import android.content.Context;

public class TVTexture {

	public TVTexture(Context mContext) {
	}
	
	public void updateTexture() {
	}

	public void releaseStatic() {
	}

	public int IsPluged() {
		return -1;
	}

	/**
	 * VideoTexture回调
	 * 
	 */
	public interface HdmiInStateListener {
		public void onHdmiOut();

		public void onHdmiIn();
	}
	
	public void onUpdate(){
	}
	
	public void doStart(){
		
	}

	public boolean isStart(){
		return false;
	}
	
	public void setParentPage(McvPage page){
	}
	
	public int  getTextureId(){
		return 0;
	}

	public boolean isVisible(){
		return false;
	}

	public void setVisible(boolean v){

	}
	public void release(){

	}
	public void Stop(){

	}


}
