/*
 * Keeps a list of Tex objects and loads their bitmaps either on a background thread or, while
 * g.isLoadPrepare() holds, at once on the calling thread. startLoad queues a Tex on LoadThread,
 * which wakes on notify or every 20 ms, calls onLoadThreadStart and drains the queue. Freeing is
 * deferred: deleteTexture puts ids into dellist, and onDrawFrame, called on the drawing side,
 * frees them in one batch. Shared textures stay out of the list, and checkShareTex copies ids and
 * layout from a loaded, unshared Tex with the same file while adding a reference to it. start()
 * must run before startLoad queues anything, and stop() ends the thread, which frees every listed
 * texture on exit.
 */
package com.ralroren.mcsvr;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/////////////////////////////////////////
public class TexPool {
	private boolean mIsStop=false;
	EglHelper mEglHelper=null;
	ArrayList<Tex> texlist=new ArrayList<Tex>();
	LoadThread mLoadThread=null;
	class LoadThread extends Thread{
		Queue<Tex> tasklist=new LinkedList<Tex>();
		ArrayList<Integer> dellist=new ArrayList<Integer>();
		boolean mIsRunning=false;
		int mLoadThreadId=0;
		public boolean IsRunning(){ return mIsRunning; }
		public void addTask(Tex tex){
			synchronized(tasklist){
				tasklist.offer(tex);
				tasklist.notify();
			}
			
		}
		public void run(){
			setName("load");
			mIsRunning=true;
			mLoadThreadId=sa.getThreadId();
			sa.ps("load thread:"+mLoadThreadId);
			while(!mIsStop){
				synchronized(tasklist){
					try {
						// The 20 ms wait caps queue latency, and addTask's notify wakes the loop
						// sooner.
						tasklist.wait(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(mIsStop) break;
				if(g.getPlayer()==null) continue;
				g.getEglHelper().onLoadThreadStart();
				while(true){
					Tex tex=null;
					synchronized(tasklist){
						if(!tasklist.isEmpty()) tex=tasklist.poll();
					}
					if(tex==null) break;
					else{
						// Only entries still in emLoadNull are loaded; any whose state changed
						// since queuing are skipped.
						if(tex.loadstate==Tex.TexState.emLoadNull){
							tex.loadTexBmp();
						}
					}
				}
				
			}
			sa.ps("load thread exit !");
			// 释放全部纹理
			if(!texlist.isEmpty()){
				int[] texarr=new int[texlist.size()];
				sa.ps("free pool texlist !!!!");
				int index=0;
					// A null entry fills a slot with 0, a Tex with texid 0 is skipped without
					// using a slot, and index counts the slots passed to freeTexture.
					for(int i=0;i<texlist.size();i++){
						Tex tex=texlist.get(i);
						if(tex==null) {
							texarr[index]=0;
						}else{
							tex.freeTexBmp();
							if(tex.texid==0) continue;
							texarr[index]=tex.texid;
						}
						index++;
					}
				if(index>0){
					mEglHelper.freeTexture(index, texarr);
				}
			}
			tasklist.clear();
			texlist.clear();
			
			// Ids still waiting in dellist are freed before the thread ends.
			if(!dellist.isEmpty()){
				sa.ps("free del list !!!!");
				synchronized(dellist){
					int[] texarr=new int[dellist.size()];
					for(int i=0;i<dellist.size();i++){
						texarr[i]=dellist.get(i);;
					}
					mEglHelper.freeTexture(texarr.length, texarr);
					dellist.clear();
				}
			}
			dellist.clear();
			mIsRunning=false;
		}
		public void release(){
			mIsStop=true;
			// Waits up to 120 × 5 ms = 600 ms for the loop to finish, then interrupts it.
			for(int i=0;i<120 && IsRunning();i++){
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(mIsRunning) this.interrupt();
		}
		
		// 延迟删除，提高效率,在draw时调用
		// 有可能是已经加入到加载队列
		public void deleteTexture(Tex tex){
			if(tex==null) return;
			synchronized(tasklist){
				// Taking it off the queue keeps the loader from loading a texture that is being
				// deleted.
				if(tasklist.contains(tex)){
					tasklist.remove(tex);
				}
			}
			tex.freeTexBmp();
			sa.ps("delete tex[%d] tcount[%d]:%s", tex.texid, tex.texlist!=null?tex.texlist.length:0,tex.imgfile);
			// The id is freed later, in onDrawFrame.
			if(tex.texid>0){
				synchronized(dellist){
					dellist.add(tex.texid);
				}
			}
			synchronized(texlist){
				texlist.remove(tex);
			}
		}
		// 释放纹理
		public void onDrawFrame(){
			if(!dellist.isEmpty()){
				synchronized(dellist){
					int[] texarr=new int[dellist.size()];
					for(int i=0;i<dellist.size();i++){
						texarr[i]=dellist.get(i);;
					}
					mEglHelper.freeTexture(texarr.length, texarr);
					dellist.clear();
				}
			}
		}

	}
	///////////////////////////////////////////
	// public
	///////////////////////////////////////////
	public TexPool(){
		mEglHelper=EglHelper.getInstance();
	}
	public boolean start(int mapid){
		// Only one thread is created; further calls keep the running one.
		if(mLoadThread==null){
			mIsStop=false;
			mLoadThread=new LoadThread();		
			mLoadThread.start();
		}
		return true;
	}
	public void stop(){
		if(mLoadThread!=null){
			mLoadThread.release();
            mLoadThread=null;
		}
	}
	// 主动终止线程
	public void Interrupt(){
		mIsStop=true;
		if(mLoadThread!=null)  mLoadThread.interrupt();
	}
	public void release(){
		if(mLoadThread!=null) {
			stop();
		}
		// 释放全部纹理
		if(!texlist.isEmpty()){
			Tex tex;
			for(int i=0;i<texlist.size();i++){
				tex=texlist.get(i);
				// Zeroing texid keeps the same texture from being freed twice.
				if(tex!=null && tex.texid!=0){
					mEglHelper.freeTexture(tex.texid);
					tex.texid=0;
				}
			}
		}
	}
	protected void deleteTexture(Tex tex) {
		mLoadThread.deleteTexture(tex);
	
	}
	public boolean startLoad(Tex tex,String imgfile){
		// tileMode defaults to 3.
		return startLoad(tex,imgfile,3);
	}
	public boolean startLoad(Tex tex,String imgfile,int tileMode){
		if(tex==null) return false;
		if(imgfile==null || imgfile.length()==0) return false;
		if(g.isLoadPrepare()) return Load(tex,imgfile,tileMode);
		sa.dbg("texpool: add task file="+imgfile);
		tex.tileMode=tileMode;
		tex.imgfile=imgfile;
		tex.loadstate=Tex.TexState.emLoadNull;
		synchronized(texlist){
			if(texlist.indexOf(tex)<0) texlist.add(tex);
		}
		mLoadThread.addTask(tex);
		return true;
	}

	public boolean Load(Tex tex,String imgfile){
		return Load(tex,imgfile,3);
	}
	Tex findTex(String imgfile, boolean loadedOnly){
		synchronized(texlist){
			for(int i=0;i<texlist.size();i++){
				// Shared textures never act as a source; loadedOnly also skips entries that fail
				// isTexOk.
				if(!texlist.get(i).isSharedTex &&  texlist.get(i).imgfile.equals(imgfile)){
					if(loadedOnly && !texlist.get(i).isTexOk()) continue;
					return texlist.get(i);
				}
			}
		}
		return null;
	}
	///////////////////////////////////////////
	// 检查是否是共用纹理
	///////////////////////////////////////////
	public boolean checkShareTex(Tex tex){
		if(!tex.isSharedTex) return false;
		Tex tex1=findTex(tex.imgfile, true);
		// With no loaded source, or when the source is the Tex itself, it returns false and its
		// state is left unchanged.
		if(tex1==null || tex1==tex) return false;
		synchronized(tex1){
			tex.mShareTex=tex1;
			tex.mShareTex.addRef();
		}
		tex.texid=tex1.texid;	
		if(tex1.texlist != null){
			tex.texlist=new int[tex1.texlist.length];
			for(int j=0;j<tex1.texlist.length;j++) tex.texlist[j]=tex1.texlist[j];
		}
		tex.imgw=tex1.imgw;tex.imgh=tex1.imgh;
		tex.imgrow=tex1.imgrow;tex.imgcol=tex1.imgcol;
		tex.imgcount=tex1.imgcount;
		if(tex1.suvlist != null){
			tex.suvlist=new TGtRect[tex1.suvlist.length];
			// The array is new, but its TGtRect elements are the source's own objects.
			for(int j=0;j<tex1.suvlist.length;j++) tex.suvlist[j]=tex1.suvlist[j];
		}
		tex.loadstate=Tex.TexState.emLoadTexOk;
		return true;
	}
	public boolean Load(Tex tex,String imgfile,int tileMode){
		if(tex==null) return false;
		if(imgfile==null || imgfile.length()==0) return false;
		// 立即加载
		tex.tileMode=tileMode;
		tex.imgfile=imgfile;
		tex.loadstate=Tex.TexState.emLoadNull;
		// 检查是否共享纹理
		if(tex.isSharedTex){
			checkShareTex(tex);
			return true;
		}
		synchronized(texlist){
			if(texlist.indexOf(tex)<0) texlist.add(tex);
		}
		// 在开始时需要加载
		if(!tex.isBmpOk()) tex.loadTexBmp();
		if(tex.isBmpOk()) {
			tex.createTexture();
		}
		return true;
	}
	public boolean isExists(Tex tex){
		return (texlist.indexOf(tex)>=0);
	}

	public void onDrawFrame(){
		if(mLoadThread!=null) mLoadThread.onDrawFrame();
	}
	public int getLoadThreadId(){
		if(mLoadThread==null) return 0;
		return mLoadThread.mLoadThreadId;
	}
}
