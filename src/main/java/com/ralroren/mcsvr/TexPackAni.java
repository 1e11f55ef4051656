/*
 * Plays a sprite-sheet animation from one texture, reading its grid from a "[pRxC-N]" tag in the
 * file name and computing each frame's texture rectangle into suv before drawing. The texture is
 * either loaded lazily by init() on the first draw or handed in through init(int,int,int), in
 * which case release() leaves it alone. Frames advance in one of two ways: draw with a scale
 * factor calls refreshFrame(), which steps an internal counter at most once per global frame
 * number, while draw with a timer calls refreshFrame(int), which derives the frame straight from
 * that value. setMode turns mode bits into the reverse and flip flags that both paths read.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class TexPackAni{
  int loadstate;
  int texid;
  String texfile;
  int imgw,imgh,row,col,count;// 行列数
	/**
	 * step is how many refreshes each frame is held for; sleep picks the end behaviour: 0 loops at
	 * once, -1 holds the last frame for good, and a positive value holds the last frame for that
	 * many more frames before looping.
	 */
	int step=1,sleep=0;
	/**
	 * 0 plays forward, 1 plays backward, 2 plays forward and then back down to frame 0.
	 */
	int isDesc = 0;
	boolean isFlipX=false;
	boolean isFlipY=false;
	private boolean isSelfTex=true; //是否自己创建的纹理编号
	EglShaderDraw3DQuadList.Q3DBuffer qbuf; // 保存缓存数据

	// 绘制模式
	public static final int ts_enter=0x0001;   // 写模板出现
	public static final int ts_msk  =0x0002;   // 使用模板
	public static final int ts_leave=0x0004;   // 模板消失
	public static final int ts_alpha=0x0008;   // 透明
	public static final int ts_invs =0x0010;   // 反转
	public static final int ts_desc =0x0020;   // 倒序
	public static final int ts_flipx=0x0040;   // 横翻
	public static final int ts_flipy=0x0080;   // 竖翻
	public static final int ts_add  =0x0100;   // 叠加模式
	public static final int ts_fadein=0x0200;  // 渐变输入
	public static final int ts_desc2=0x0400;   // 倒序后正序
	/**
	 * Covers the ts_enter and ts_msk bits.
	 */
	public static final int ts_drawmode=0x0003;
	//////////////////////////////////////////////////////
	public TexPackAni(String tesfile) {
		texfile=tesfile;
	}
	void release(){
		// Only a texture this object created is freed, and texid -1, the failed-load marker, is
		// skipped.
		if(isSelfTex && texid>0) g.getEglHelper().freeTexture(texid);
		texid=0;
	}
	boolean init(){
		if(texfile==null || texfile.length()==0){
			// -1 makes draw return at once without retrying the load, while 0 means not loaded
			// yet.
			texid=-1;
			return false;
		}
		Bitmap bmp=BmpUtils.LoadBmp(texfile);
		if(bmp==null) {
			texid=-1;
			return false;
		}

		imgw=bmp.getWidth(); imgh=bmp.getHeight();
		texid=g.getEglHelper().createTextureByBmp(bmp);
		isSelfTex=true;
		bmp.recycle();
		parseFileName();
		return true;
	}

	//////////////////////////////////////////
	// 文件名格式：file[p2x2-4]
	protected void parseFileName() {
		// 固定的文件的行列
		// 解析规则： 文件名中加[p行x列-个数]，可以是单帧，按行列，或按个数
		row=1;col=1;count=1;
		// Example: "fire[p2x3-5]" gives row 2, col 3, count 5, and "fire[p2x3]" gives count 6;
		// without an 'x' before ']' the sheet stays a single frame.
		int pos=texfile.indexOf("[p");
		if(pos>=0) {
			int e=texfile.indexOf(']', pos);
			int m=texfile.indexOf('x', pos);
			if(m>=0&&m<e){
				row=sa.atoi(texfile.substring(pos+2,m));
				int p2=texfile.indexOf('-',m);
				if(p2>=m&&p2<e){
					col=sa.atoi(texfile.substring(m+1,p2));
					count=sa.atoi(texfile.substring(p2+1,e));
				}else{
					col=sa.atoi(texfile.substring(m+1,e));
					count=row*col;
				}
			}
			// A zero row or column would make the frame size divide by zero, so the sheet falls
			// back to one frame.
			if(row==0||col==0){
				row=1;col=1;count=1;
			}
		}
	}
	//////////////////////////////////////////
	public void init(int texid,int width,int height){
		this.texid=texid;
		imgw=width;imgh=height;
		parseFileName();
		// The caller keeps ownership, so release() will not free this id.
		isSelfTex=false;
	}
	//////////////////////////////////////////
	int framecount; //	计算播放帧数
	private int frameno;  // 已经计算过
// 返回纹理坐标
	private long lastRefreshFrameNo=0;
	TGtRect suv=new TGtRect();
	TGtRect dest1=new TGtRect();
	void refreshFrame(){
		// Several draws in the same global frame share one advance.
		if(g.getFrameNo()==lastRefreshFrameNo) return;
		if(col==0)  return;
		lastRefreshFrameNo=g.getFrameNo();
		if(step==0) step=1;
		// The rectangle uses the frame number left by the previous call, and the counter moves
		// afterwards, so the first call shows frame 0.
		int no=frameno;
		float dx=1.0f/col,dy=1.0f/row;
		if(isDesc==2){
			if(no>=count) no=count-1-(no-count);
		}else if(isDesc==1){
			no=count-1-no;
		}
		// Example: with col 3 and row 2, frame 4 starts at u=1/3 and v=1/2.
		suv.setWH(no%col*dx, no/col*dy, dx, dy);
		if(isFlipX) suv.flipx();
		if(isFlipY) suv.flipy();
		framecount++;
		// Example: with step 2, framecount 1,2,3,4 gives frameno 0,1,1,2.
		frameno=framecount/step;
		if(isDesc==2){
			if(frameno>=count+count){
				frameno=0;
				framecount=0;
			}
		}else if(frameno>=count){
			if(sleep==0){
				frameno=0;
				framecount=0;
			}else if(sleep==-1){
				frameno=count-1;
			}else{
				// framecount keeps growing while the last frame is held, so frameno passes
				// count+sleep and the loop restarts.
				if(frameno<count+sleep){//不做处理停在最后一帧
					frameno=count-1;
				}else{
					frameno=0;
					framecount=0;
				}
			}
		}

	}
	void refreshFrame(int frame){
		if(count==0)  return;
		if(step==0) step=1;
		float dx=1.0f/col,dy=1.0f/row;
		if(isDesc==2){
			// Example: count 4, step 2, frame 10 gives 5%8=5, which maps back to frame 2.
			frameno=frame/step%(count+count);
			if(frameno>=count) frameno=count-1-(frameno-count);
		}else{
			frameno=frame/step%count;
			if(isDesc==1){
				frameno=count-1-frameno;
			}
		}
		suv.setWH(frameno%col*dx, frameno/col*dy, dx, dy);
		if(isFlipX) suv.flipx();
		if(isFlipY) suv.flipy();
		framecount=frame;
	}
	//////////////////////////////////////////
	int getTileWidth(){
		return col==0?imgw:imgw/col;
	}
	int getTileHeight(){
		return row==0?imgh:imgh/row;
	}
	//////////////////////////////////////////
	void draw(TGtRect dstRect,int blendMode,int mskTex,float xs,float ys){
		if(texid==-1)  return;
		if(texid==0&&!init()) return;
		EglRender mRender=g.getPlayer().getMcvRender();
		refreshFrame();
		// The tile size is scaled by xs and ys before tiling.
		float w=imgw/col,h=imgh/row;
		w*=xs;
		h*=ys;
		// 计算目标矩形
		int dw=(int)((dstRect.width()-1)/w)+1;
		int dh=(int)((dstRect.height()-1)/h)+1;
		// The fraction of the rectangle one tile covers, used to cut the mask into matching
		// pieces.
		float du=w/dstRect.width(),dv=h/dstRect.height(); // 纹理坐标，比如x,y=i*du;j*dv

		float x=dstRect.left,y=dstRect.top;
		for(int j=0;j<dh;j++){
			for(int i=0;i<dw;i++){
				dest1.setWH(x+i*w,y+j*h,w,h);
				if(mskTex!=0) {
					auv.setWH(i*du,j*dv,du,dv);
					mRender.drawMsk(texid, dest1, suv, mskTex, auv, 1.0f, blendMode);
				}else{
					mRender.drawRect(texid, dest1, suv, blendMode);
				}

			}
		}

	}
	//////////////////////////////////////////
	void setMode(int tsmode){
		isDesc=0;
		if((tsmode&ts_desc2)!=0) isDesc=2;
		else if((tsmode&ts_desc)!=0) isDesc=1;
		isFlipX=(tsmode&ts_flipx)!=0;
		isFlipY=(tsmode&ts_flipy)!=0;
	}
	TGtRect auv=new TGtRect();
	/**
	 * Returns 2 when drawn through the mask texture and 1 for a plain draw.
	 */
	int draw(TGtRect dstRect,int tsmode,long timer,int mskTex,RectF msk){
		EglRender mRender=g.getPlayer().getMcvRender();
		refreshFrame((int)timer);
		if((tsmode&ts_msk)!=0 && mskTex!=0){
			// The mask goes into dstRect with this sheet's frame as its second texture; msknot is
			// set unless ts_alpha is given.
			boolean msknot=(tsmode&ts_alpha)==0;
			boolean inv=(tsmode&ts_invs)!=0;
			mRender.drawMsk(mskTex, dstRect, msk, texid, suv, 1.0f, msknot, inv,1);
			return 2;
		}else{
			// Blend 1 normally, 2 when ts_add is set.
			int blend=(tsmode&ts_add)==0?1:2;
			mRender.drawRect(texid, dstRect, suv, blend);
		}
		return 1; //有效
	}

	
}
