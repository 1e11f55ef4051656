/*
 * Manages one image entry of an image box by moving its texture through a resource-state sequence.
 * The texture comes from one of three sources: a group's captured layout texture, a preloaded
 * in-memory bitmap, or a media file loaded through the texture pool. When a TexListener is set, it
 * takes over updating, freeing, preparing and text binding. prepareTex sets the starting state and
 * may call updateTex at once, and later updateTex calls advance resState as the bitmap and texture
 * become ready. isTexOk reports readiness and forces progress through checkSyncTimeout, and
 * refreshRect fits the draw rectangle to the image size according to scaletype.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import java.util.ArrayList;

public class McvImageItem extends McvItem
{
	public 
	McvImageItem(McvObj parentobj,int itemno)
	{ 
		super(parentobj,itemno);
	} 
	
	/**
	 * When this is null, the built-in loading, freeing and binding paths below are used instead of
	 * the listener.
	 */
	private TexListener 	mTexListener = null;
	public interface TexListener
	{
		// 责任: 为Item加载texid
		void	updateTex(McvImageItem item);
		// 责任: 释放Tex资源(不是删除item)
		void	freeTex(McvImageItem item);
		// 责任: 预先准备tex
		void	prepareTex(McvImageItem item);
		// 责任: 动态获取要关联的txtitem项目
		McvTextItem	getBindTextItem(McvImageItem item);
	}
	public void setTexListener(TexListener l)
	{
		mTexListener = l;
	}
	
	@Override
	public void copyFrom(McvItem item)
	{
		super.copyFrom(item);
		// The cast throws if item is not an McvImageItem. tex and bmpIcon are copied as
		// references, so both items then hold the same Tex object. mPreBmp, mPackAni, the listener
		// and the refresh flag are not copied.
		McvImageItem  src = (McvImageItem)item;
		
		file = src.file;
		zoom = src.zoom;
		imgw = src.imgw;
		imgh = src.imgh;
		imgrow = src.imgrow;
		imglen = src.imglen;
		imgrowheight = src.imgrowheight;
		scaletype = src.scaletype;
		outw = src.outw;
		outh = src.outh;
		tex = src.tex;
		x1 = src.x1;
		y1 = src.y1;
		destName =	src.destName;
		suv = src.suv;
		useTick = src.useTick;
		timeTag = src.timeTag;
		staytime = src.staytime;
		srcfile = src.srcfile;
		bmpIcon = src.bmpIcon;
		sa.ps("d9e2:set icon2");
		layout = src.layout;
		layoutObj = src.layoutObj;
		packani = src.packani;
	}
	
	@Override
	public void release()
	{
		freeTex();
		if (mPackAni!=null)
		{
			mPackAni.release();
			mPackAni = null;
		}
	}
	
	public int getWidth()
	{
		// Caches the texture width once the texture is ready. Until then, a zero width stays zero.
		if (imgw==0)
		{
			if (tex!=null&&tex.isTexOk())
			{
				imgw = tex.imgw;
			}
		}
		return imgw;
	}
	public int getHeight()
	{
		if (imgh==0)
		{
			if (tex!=null&&tex.isTexOk())
			{
				imgh = tex.imgh;
			}
		}
		return imgh;
	}
	
	public void	setImgFile(String file_name)
	{
		// Drops the current texture so the next updateTex1 loads the new file, and resets the
		// x1/y1 offsets.
		if (tex!=null) tex.release();
		tex = null;
		file = file_name;
		if (file.endsWith(".png"))
		{
			// The parent must be an McvImageBox, or this cast throws.
			if (parent!=null)
				((McvImageBox)parent).IsTransparent = true;
		}
		x1 = 0;
		y1 = 0;
		if (g.getPlayer()!=null)
		{
			// stResStart sends the next updateTex1 down the branch that starts a new load.
			setResState(sync.TSyncResState.stResStart);
		}
	}
	@Override
	public void setSrcFile(String srcpath)
	{
		// Unlike setImgFile, this only stores the path and leaves the current texture in place.
		file = srcpath;
		srcfile = srcpath;
	}
	// 根据图片来源动态更新或加载tex
	public void updateTex()
	{
		// 来自图层 ?
		if (layoutObj != null)
		{
			// The layout path reuses the group's captured texture id and size. If that id is not
			// positive, nothing changes. The method returns either way, so file loading and the
			// refresh-flag bookkeeping are skipped.
			if (layoutObj.getShotTexId() >0)
			{
				if (tex==null)
				{
					tex = new Tex();
					tex.isLayoutTex = true;
				}
				tex.texid = layoutObj.getShotTexId();
				tex.imgw = layoutObj.getShowTexWidth();
				tex.imgh = layoutObj.getShowTexHeight();
				this.imgw = tex.imgw;
				this.imgh = tex.imgh;
				if (tex.texid>0)
				{
					tex.loadstate = Tex.TexState.emLoadTexOk;
					setResState(sync.TSyncResState.stResTexOk);
				}
				else
					tex.loadstate = Tex.TexState.emLoading;
			}
			return;
		}

		// mIsNeedRefreshTex works as a cycle. setNeedRefreshTex sets it to 1, and updateTex1 then
		// restarts the load from file. The first step below turns 1 into 2. Once createTexture
		// later succeeds, it becomes 3, and the second step clears it back to 0.
		synchronized(this)
		{
			updateTex1();
			if (mIsNeedRefreshTex==1)
				mIsNeedRefreshTex = 2;
			else if (mIsNeedRefreshTex==3)
				mIsNeedRefreshTex = 0;
		}
	}
	private void updateTex1()
	{
		if (mTexListener!=null)
		{
			mTexListener.updateTex(this);
			return;
		}
		////////////////////////////////////////////////////////////////////
		McvImageBox parent = (McvImageBox)this.parent;
		// The first branch advances a load already in progress. The else branch starts a load, and
		// runs when the state is stResStart or a refresh is pending.
		if (this.resState!=sync.TSyncResState.stResStart && mIsNeedRefreshTex!=1)
		{
			// 共享tex: 检查共享池里的tex是否已经就绪
			if (tex!=null && tex.isSharedTex && this.resState==sync.TSyncResState.stResLoading)
			{
				// For shared textures, the pool reports when the texture is ready, and the state
				// jumps straight to stResTexOk.
				if (g.getTexPool().checkShareTex(tex))
					setResState(sync.TSyncResState.stResTexOk);
			}else
			if (tex!=null && tex.loadstate==Tex.TexState.emLoadBmpOk)
			{
				// bmp已经加载好, 生成texture
				if (this.resState==sync.TSyncResState.stResLoading)
					setResState(sync.TSyncResState.stResBmpOk);
				// The state stays at stResBmpOk until the parent reports isSyncFree. Only after
				// that is the texture created.
				if (this.resState!=sync.TSyncResState.stResUpdateTex && this.parent.isSyncFree())
					setResState(sync.TSyncResState.stResUpdateTex);
				if (this.resState==sync.TSyncResState.stResUpdateTex ||
					this.resState==sync.TSyncResState.stResOk)
				{
					if (this.resState==sync.TSyncResState.stResOk)
						sa.ps("mbr found head is already ResOk !! %s",tex.imgfile);
					if (tex.createTexture())
					{
						if (mIsNeedRefreshTex>0)
							mIsNeedRefreshTex = 3;
						sa.ps("d9e2:set icon1");
						bmpIcon = tex.bmpIcon;
						imgw = tex.imgw;
						imgh = tex.imgh;
						sa.ps("[%d]:imgitem load tex ok %s",g.getFrameNo(),tex.imgfile);
					}
					// This runs even when createTexture fails, so the state still moves to
					// stResTexOk while size and icon keep their old values.
					if (this.resState==sync.TSyncResState.stResUpdateTex)
						setResState(sync.TSyncResState.stResTexOk);
				}
			}
		}else
		{
			// 由内存bmp直接加载
			if (mPreBmp!=null)
			{
				// Without a listener, freeTex resets resState to stResNull and nulls tex, so a new
				// Tex is built for the bitmap.
				freeTex();
				if (this.tex==null)
				{
					tex = new Tex();
					tex.isSharedTex = (parent.sharetex!=0);
				}
				tex.setTexBmp(mPreBmp);
				// With no sync in effect, the item is set to stResUpdateTex and updateTex
				// re-enters (the lock is reentrant), so the bitmap can become a texture within
				// this same call. mPreBmp is cleared only after that.
				if (g.isSyncNull() || this.parent.isEnableSyncItem()==false)
				{
					this.resState = sync.TSyncResState.stResUpdateTex;
					mIsNeedRefreshTex = 2;
					// 直接触发立即贴附
					updateTex();
				}
				mPreBmp = null;
				return;
			}

			
			// 通过srcfile加载
			String srcfile = parent.getMediaFile(file, (parent.mcv.getDir()));
			// The pool Load path runs only when no texture exists yet and the player is an McBox.
			// A ready result goes straight to stResTexOk, a pending one to stResLoading, and a
			// failed one to stResFail.
			if (srcfile.length()>0 && this.tex==null && g.getPlayer().isMcBox())
			{
				tex = new Tex();
				tex.isSharedTex = (parent.sharetex!=0);
				if (g.getTexPool().Load(tex,srcfile))
				{
					if (tex.isTexOk())
						setResState(sync.TSyncResState.stResTexOk);
					else
						setResState(sync.TSyncResState.stResLoading);
				}else
				{
					setResState(sync.TSyncResState.stResFail);
				}
				return ;
			}

			if (tex!=null)
			{
				// 需要强制刷新tex
				if (mIsNeedRefreshTex==1 && tex!=null)
				{
					// 从这里启动加载tex
					sa.ps("reload tex from file :"+srcfile);
					this.resState = sync.TSyncResState.stResLoading;
					g.getTexPool().startLoad(tex, srcfile);
				}			
				else
				// 不需要强制刷新tex
				if ((g.isSyncNull()==false && this.parent.isEnableSyncItem()) || 
					(tex.isTexOk()==false || 
					tex.imgfile.equals(srcfile)==false || 
					mIsNeedRefreshTex!=0) 
				)
				{
					// Returns instead of releasing a texture whose load is still in flight.
					if (resState==sync.TSyncResState.stResLoading || tex.isLoading())
					{
						sa.ps("Found tex isloading ...."+srcfile) ;
						return;
					}
					tex.release();
					tex = null;
				}else
				{
					// 一切正常, 现有tex有效
					sa.prt("FOUND OLD TEX :"+srcfile);
					return;
				}
			}
			//////////////////////////////////////////////////////////////
			// set texture(maybe file not found!!!)
			if (tex==null)
			{
				// An empty media path leaves tex null and ends in stResFail.
				this.resState = sync.TSyncResState.stResLoading;
				if (srcfile.length()>0)
				{
					tex = new Tex();
					tex.isSharedTex = parent.sharetex!=0;
					sa.dbg("[%d]imgitem start load tex %s",g.getFrameNo(),srcfile);
					g.getTexPool().startLoad(tex, srcfile);
				}else
				{
					setResState(sync.TSyncResState.stResFail);
				}					
			}
		}
	}
	
	// 检查同步是否超时, 超时则不再等待
	private void checkSyncTimeout()
	{
		// The timeout applies only when ishead() is true, and only to items stuck at stResBmpOk or
		// stResTexOk.
		if (g.ishead()==false) return;
		if (resState == sync.TSyncResState.stResBmpOk || resState == sync.TSyncResState.stResTexOk)
		{
			if (parent.isEnableSyncItem()==false) return;
			{
				long now = sa.GetTickCount();
				// 根据同步图片数量给出不同的同步时间限制
				int wait = 2000;
				int cw = g.getSyncCount();
				// 已经同步好的个数的差异
				int oktime = cw - resOkCount;
				// The fewer items still outstanding, the shorter the wait. For example,
				// getSyncCount 5 and resOkCount 4 gives a difference of 1 and a 200 ms wait; a
				// difference of 3 waits 500 ms; anything larger waits 2000 ms.
				if (oktime<=1) wait = 200;
				else if (oktime<=3) wait = 500;
				
				if (now - resOkBeginTick >wait)
				{
					if (resState == sync.TSyncResState.stResBmpOk)
					{
						sa.ps("Found bmpok timeout!  reset it! "+this.file) ;
						setResState(sync.TSyncResState.stResBmpAllOk);
					}else
					if (resState == sync.TSyncResState.stResTexOk)
					{
						sa.ps("Found texok timeout!  reset it! "+this.file) ;
						setResState(sync.TSyncResState.stResTexAllOk);
					}					
				}					
			}					
		}
	}
	
	public boolean isTexOk()
	{
		// 自己最新的tex又不同 ? 可能是强制刷新的tex
		if (mIsNeedRefreshTex!=0)
		{
			if (tex!=null&&tex.texid>0)
			{
				return true;
			}
		}
		// Otherwise the texture must be ready, and either no sync is in effect or the state is
		// stResOk. Every false result also runs the timeout check as a side effect.
		if (tex!=null&&tex.isTexOk())
		{
			if (g.isSyncNull()) return true;
			if (resState == sync.TSyncResState.stResOk)
			{
				return true;
			}else
			{
				checkSyncTimeout();
				return false;
			}
		}else
		{
			checkSyncTimeout();
			return false;
		}
	}

	public void prepareTex()
	{
		// 来自图层 ?
		if (layoutObj != null) return;
		// useTick is recorded even when the listener handles preparation.
		useTick = sa.GetTickCount();
		if (mTexListener!=null)
		{
			mTexListener.prepareTex(this);
			return;
		}
		if (resState==sync.TSyncResState.stResNull)
			setResState(sync.TSyncResState.stResStart);
		// The load happens immediately only when preloading, with no sync, when the parent is
		// sync-free, or when item sync is disabled. Otherwise the item waits at stResStart for a
		// later updateTex.
		if (g.isLoadPrepare() ||
			g.isSyncNull()||
			parent.mIsSyncFree ||
			parent.isEnableSyncItem()==false
			)
		{
			updateTex();		// immediate loading ?!!
			          
			// Promotes the item to stResOk if the texture finished during this call.
			if (tex!=null && tex.loadstate==Tex.TexState.emLoadTexOk && resState!=sync.TSyncResState.stResOk)
			{
				setResState(sync.TSyncResState.stResOk);
			}else if (parent.isSyncFree()==false)
			{
				sa.ps("load syncpos  failed! %s",file);
			}	
		}
	}
	public void freeTex()
	{
		if (mTexListener!=null)
		{
			mTexListener.freeTex(this);
			return;
		}
		// Both branches reset resState to stResNull, so the next prepareTex restarts at
		// stResStart. With a listener set, resState is left as it was.
		if (tex!=null)
		{
			sa.ps("Free Tex itemno=%d",itemno);
			resState = sync.TSyncResState.stResNull;
			tex.release();
			tex = null;
		}else
		{
			resState = sync.TSyncResState.stResNull;
		}
		
	}
	
	public void refreshRect(TGtRect rect)
	{
		// Does nothing until a ready texture supplies the source size.
		if (tex==null||!tex.isTexOk()) return ;
		// 1. 通过imgw,imgh,imgrow设置img实际的w,h
		int w1 = this.tex.imgw; 
		int h1 = this.tex.imgh; 
		// Multi-row text images use the unrolled length and the single-row height computed by
		// getImgWidth.
		if (imgrow>1)
		{
			w1 = this.imglen;
			h1 = this.imgrowheight;
		}
		// 2. 根据scaletype对齐目标矩形
		if (((McvImageBox)parent).mIsScaleByAni == false)
		if (((McvImageBox)parent).isTxtImg())
		{
			// Inside a McTextBox, the text-box alignment replaces scaletype entirely: the method
			// returns even when scaletxt is nonzero. For scaletxt 0, the image keeps its natural
			// size. An align value of 0 puts it at the left or top, 2 at the right or bottom, and
			// any other value uses the rect.dw2/dh2 offset.
			if (((McvImageBox)parent).parentObj.objtype.equals("McTextBox"))
			{
				McvTextBox		mt = (McvTextBox)((McvImageBox)parent).parentObj;
				if (mt.scaletxt==0)
				{
					float w2 = (w1);
					float h2 = (h1);		
					float dw2 = rect.dw2(w2);
					float dh2 = rect.dh2(h2);
					float dx=0,dy=0;
					switch(mt.alignx)
					{
						case 0: dx = 0; break;
						case 2: dx = rect.width() - w2; break;
						default: dx = dw2; break;
					}
					switch(mt.aligny)
					{
						case 0: dy = 0; break;
						case 2: dy = rect.height() - h2; break;
						default: dy = dh2; break;
					}
					rect.setWH(rect.left+dx,rect.top+dy, w2, h2);
				}
				return;
			}
		}
		switch (scaletype)
		{
			case emScaleNull:
				{
					rect.right = rect.left + w1;
					rect.bottom = rect.top + h1;
				}
				break;
			case emScaleCrop:			//截取区域显示
				{
					// Compares aspect ratios by cross-multiplying. For example, a 100x100 rect and
					// a 200x100 image give 100*200 > 100*100, so the height is filled (w2=200,
					// h2=100), the image is offset by dw2, and it overflows horizontally.
					if (rect.height()*w1>rect.width()*h1)
					{   // 按高度截取宽度
						float h2 = rect.height();
						float w2 = (w1 * h2) / h1;
						float dw2 = rect.dw2(w2);
						rect.setWH(rect.left+dw2,rect.top , w2, h2);
					}else
					{	// 按宽度截取高度
						float w2 = rect.width();
						float h2 = (h1 * w2) / w1;	
						float dh2 = rect.dh2(h2);						
						rect.setWH(rect.left,rect.top + dh2, w2, h2);
					}
				}
				break;
			case emScaleCenter:
				{
					if (((McvImageBox)parent).isTxtImg())
					{
						if (((McvImageBox)parent).mIsScaleByAni&&((McvImageBox)parent).width0>0)
						{
							// The rect is scaled by the image's size relative to the box's base
							// size. For example, w1=50 and width0=100 on a 200-wide rect gives zx
							// 0.5, w2 100 and dx 50.
							float zx = (float)(w1)/((McvImageBox)parent).width0;
							float zy = (float)(h1)/((McvImageBox)parent).height0;				
							float w2 = (rect.width()*zx);
							float h2 = (rect.height()*zy);		
							float dx = (rect.width() - w2)/2;
							float dy = (rect.height() - h2)/2;
							rect.setWH(rect.left + dx, rect.top + dy, w2,h2);						
						}else
						{					
							float w2 = (w1);
							float h2 = (h1);		
							float dw2 = rect.dw2(w2);
							float dh2 = rect.dh2(h2);
							rect.setWH(rect.left + dw2, rect.top + dh2, w2, h2);
						}
					}else
					{
						// 等比缩放, 完整显示在目标矩形内
						if (rect.height()*w1>rect.width()*h1)
						{
							float w2 = rect.width();
							float h2 = (h1 * w2) / w1;
							float dh2 = rect.dh2(h2);
							rect.setWH(rect.left, rect.top+dh2, w2,h2);
						}else
						{
							float h2 = rect.height();
							float w2 = (w1 * h2) / h1;
							float dw2 = rect.dw2(w2);
							rect.setWH(rect.left+dw2, rect.top, w2,h2);
						}
					}
				}
				break;
			case emScaleFitAuto:
				{
					if (rect.height()*w1>rect.width()*h1)
					{
						float w2 = rect.width();
						float h2 = (h1 * w2) / w1;
						float dh2 = rect.dh2(h2);
						rect.setWH(rect.left, rect.top+dh2, w2,h2);
					}else
					{
						float h2 = rect.height();
						float w2 = (w1 * h2) / h1;
						float dw2 = rect.dw2(w2);
						rect.setWH(rect.left+dw2, rect.top, w2,h2);
					}
				}
				break;
			case emScaleFitXY:
				{
					// 拉伸到目标rect			
				}
				break;
			case emScaleCenterX:
				{
					// X居中显示,高不缩放
					float w2 = w1;
					float h2 = h1;				// 不缩放高度
					float dw2 = rect.dw2(w2);
					rect.setWH(rect.left+dw2, rect.top, w2,h2);
				}
				break;
			case emScaleCenterY:
				{
					// Y居中显示,宽度不缩放
					float w2 = w1;
					float h2 = h1;	
					float dh2 = rect.dh2(h2);
					rect.setWH(rect.left, rect.top+dh2, w2,h2);
				}
				break;
			default:
				break;
				
		}		
	}
	//
	void checkImageSize()
	{
		// A known width short-circuits this. Otherwise the size comes from a ready texture or from
		// the bitmap file's header. A missing path or unreadable file yields 0x0.
		if (imgw!=0) return;
		if (tex!=null&&tex.isTexOk()) 
		{
			imgw = tex.imgw;
			imgh = tex.imgh;		
			return;
		}
		String srcfile = parent.getMediaFile(file, (parent.mcv.getDir()));
		if (srcfile.length()==0)
		{
			imgh = imgw = 0;
			return;
		}
		BitmapFactory.Options opt = BmpUtils.getBmpInfo(srcfile);
		if (opt==null)
		{
			imgh = imgw = 0;
			return;
		}  
		imgw = opt.outWidth;
		imgh = opt.outHeight;		
	}
	McvGroupBox	layoutObj = null;	
	ArrayList<Integer> pagePosList = null;
	TGtRect			mBorder4 = null;	
	
	// 记录上次显示的时间
	public long		useTick = 0;
	public String	timeTag = "";				// 用来区分一个item里的多个时间片
	public boolean CheckTime()
	{
		return CheckTime(timeTag);
	}
	
	public McvTextItem getBindTextItem()
	{
		if (mTexListener!=null)
			return mTexListener.getBindTextItem(this);
		
		McvTextItem txt = null;
		// A negative txtitemno means no bound text. The parent box's parentObj is cast to
		// McvTextBox.
		if (txtitemno>=0 && parent!=null)
		{
			McvTextBox tb = (McvTextBox)((McvImageBox)parent).parentObj;
			if (tb==null) return	null;
			txt = (McvTextItem)tb.getItem(txtitemno);
		}
		return txt;		
	}
	private int		mIsNeedRefreshTex = 0;
	public void setNeedRefreshTex()
	{
		synchronized(this)
		{
			mIsNeedRefreshTex = 1;
		}
	}
	public boolean	isNeedRefreshTex()
	{
		return mIsNeedRefreshTex>0;
	}
	@Override
	public String 	getSrcFile()
	{
		return file;
	}
	@Override
	public TSrcType getSrcType() {
		return TSrcType.src_img;
	}

	// 文字图片时, 多行图片按一行展开的宽度
	public float getImgWidth()
	{
		if (imgw==0) return 0f;
		if (((McvImageBox)parent).mIsTxtImg)
		{
			if (imgrow<=1) return imgw;
			if (imglen==0)
			{
				// Computed once and cached. For example, imgw 300, imgh 90 and imgrow 3 give
				// imglen 900 and imgrowheight 30. Integer division truncates, so imgh 100 over 3
				// rows gives 33. Later changes to imgw are not reflected once imglen is nonzero.
				imglen = imgw * imgrow;
				imgrowheight = imgh / imgrow;
			}
			return imglen;
		}
		return imgw;
	}
	// 文字图片时, 多行图片取单行高度
	public float getImgHeight()
	{
		if (imgh==0) return 0f;
		if (((McvImageBox)parent).mIsTxtImg)
		{
			if (imgrow<=1) return imgh;
			// This is 0 until getImgWidth or copyFrom has set it.
			return imgrowheight;
		}
		return imgh;
	}

	// 静态方法
	static public boolean calcSuvByScaleType(RectF suv,TImgScaleType scaletype,TGtRect dst, float w1,float h1,float w2,float h2)
	{
		// Returns false only for a null suv. Every other path writes suv and returns true.
		if (suv==null) return false;
		// 截取模式: 计算要截取的中间部分
		if (scaletype==TImgScaleType.emScaleCrop)
		{
			// Crop picks a centered sub-rectangle in 0..1 units whose aspect matches w2/h2. For
			// example, a 200x100 source (ratio 2) with a 100x100 target (ratio 1) gives sw=0.5, so
			// left .25, right .75, top 0 and bottom 1. That rectangle is then mapped into dst if
			// dst is given.
			float w_h2 = w2/h2;
			float w_h1 = w1/h1;
			float sw = 1.f;
			float sh = 1.f;
			if (w_h1>w_h2)
			{	// 截取中间部分
				sw = h1 * w_h2 / w1;
			}else
			{
				sh = w1 * (h2/w2) / h1;
			}
			
			float left 		= (1 - sw)/2;
			float right 	= left + sw;
			float top 		= (1 - sh)/2;
			float bottom 	= top + sh;
			if (dst!=null)
			{
				left	*= dst.width();
				left	+= dst.left;
				top		*= dst.height();
				top		+= dst.top;
				right 	*= dst.width();
				right	+= dst.left;
				bottom 	*= dst.height();
				bottom	+= dst.top;
			}
			suv.set(left, top, right, bottom);
		} else
		{
			if (dst!=null)
			{
				suv.set(dst);
			}
			else
			{
				suv.set(0f,0f,1f,1f);
			}
		}
	
		return true;
	}
	
	/**
	 * Released and nulled by release().
	 */
	protected TexPackAni mPackAni = null;
	/**
	 * Consumed and set to null by the next updateTex1 that reaches the load-starting branch.
	 */
	public Bitmap		mPreBmp = null;
	// 图片来源文件. 
	public String file 			= "";
	// 缩放比例
	public float	zoom		= 1.0f;
	// 图像本身的宽高
	public int 		imgw 		= 0;
	public int 		imgh 		= 0;
	public int		imgrow		= 1;		// 行数, 默认1行
	public int		imglen		= 0;
	public int		imgrowheight= 0;		// 每行的高度
	//  图像适应框的方式
	public TImgScaleType	scaletype= TImgScaleType.emScaleFitXY;
	public int	packani = 0;
	public int	packani_step = 1;
	public int  packani_mode = 1;
	public String	packani_file = "";
	public int	packani_sleep = 0;
	
	public	int outw		= 0;
	public  int	outh		= 0;

	public Tex					tex			= null;
	public float			x1		= 0;
	public float			y1		= 0;
	public String			destName;
	public String			filevar;
	public String			imgtype;

	public TGtRect			suv		= null;

	public float	staytime = 0f;
	public String	srcfile = "";

	public Bitmap	bmpIcon = null;

	public  String	layout = "";
}
