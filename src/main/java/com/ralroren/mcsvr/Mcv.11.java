package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Mcv extends McvObj {
	public int m_mcvwidth;
	public int m_mcvheight;
	
	public int winno=0;

	public ArrayList<McvPage> pagelist=new ArrayList<McvPage>();
	 
   enum TSwapState
   {
   	swapNull,swapWaitShot,swapBegin,swapEnd
   }
   public enum TPopState
   {
   	ppClosed,ppOpened,ppNeedOpen,ppNeedClose
   }
   public   enum TPlayTimeMode
   {
       pmNormal,           //定时播放
       pmTimeLen,          //播放指定时长后自动切换
       pmGlobal,           //全屏背景，永远不会停止,其它页播放完成后自动恢复。（弹出页，不可见页除外）
       pmPopup            //弹窗,其它页播放完成后，若有弹窗页，自动播放弹窗页.
   }	
   

   
	public boolean setImageBoxData(String itemid,int type,byte[] bytes,int off,int size,int picw,int pich,int format)
	{
		if (size<=0) return false;
		Bitmap bmp=null;

		 
		if (format==1)  //rgb24
		{
			if (picw ==0 || pich==0) return false;
		    int w = picw,h=pich;
		    if (size<w*h*3) return false;
			int[] pixcolors=new int[w*h];
			int j,i;
			for ( j=0,i=0;j<w*h;j++,i+=3)
			{
			    int color =  (bytes[off+i]&0xff)<<16|(bytes[off+i+1]&0xff)<<8|(bytes[off+i+2]&0xff);
			    pixcolors[j] =  0xff000000 | color;
			}         
            bmp=Bitmap.createBitmap(pixcolors, w,h,Bitmap.Config.ARGB_8888);  
		}

		if (format==2)  //rgb32
		{
			if (picw ==0 || pich==0) return false;
		    int w = picw,h=pich;
		    if (size<w*h*3) return false;
		    
			int[] pixcolors=new int[w*h];
            bmp=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);  
		    ByteBuffer byteBuffer=ByteBuffer.wrap(bytes,off,size);
            bmp.copyPixelsFromBuffer(byteBuffer);
		}
		
		if ( format==3 || format==4 || format==5 ) //jpeg
		{
			bmp = BitmapFactory.decodeByteArray(bytes, off, size);
			if (bmp != null && (picw != 0))
			{
				if (picw != bmp.getWidth() || pich != bmp.getHeight()) {
					Bitmap rbmp = Bitmap.createScaledBitmap(bmp, picw, pich, true);
					bmp.recycle();
					bmp = rbmp;
				}
			}
		}
		

		if (bmp==null) return false;
		addMcvMsg(21,type,0, itemid, bmp);		 
		return true;
	}
	
	public  boolean setImageBoxDataInDrawThread(String itemid,int type,Bitmap mPreBmp)
	{
        McvObj curobj=FindObj(itemid);     
        if (curobj == null)
        {
        	System.out.println("d9: not found img :"+itemid);
            return false;
        }
        
        if (curobj.objtype.equals("McImageBox")==false) return false;
        McvImageBox mImageBox=(McvImageBox)curobj;
        if (type < 0) return false;
        if (type >= mImageBox.imglist.size()) return false;
        if (mImageBox.m_bmplist==null)
        {
        	mImageBox.m_bmplist=new ArrayList<Bitmap>();
        	for (int i=0;i<mImageBox.imglist.size();i++) mImageBox.m_bmplist.add(null);
        }
        
        McvImageItem  curitem=mImageBox.imglist.get(type);
        if (type >= mImageBox.m_bmplist.size()) mImageBox.m_bmplist.add(mPreBmp);
        else
        {
           Bitmap oldbmp = mImageBox.m_bmplist.get(type); 
           if (oldbmp!=null) oldbmp.recycle();
           mImageBox.m_bmplist.set(type,mPreBmp);
        }
        curitem.mPreBmp = mPreBmp; 
        curitem.setResState(sync.TSyncResState.stResStart);
        return true;
	}
	
	public synchronized boolean setVideoBox(String itemid,String url,String uuids)
	{
        McvObj curobj=FindObj(itemid);     
        if (curobj == null)
        {
            return false;
        }
        
        if (curobj.objtype.equals("McVideoBox")==false) return false;
        McvVideoBox mVideoBox=(McvVideoBox)curobj;
        mVideoBox.Clear();
        if (url.length()==0) url="user";
        String[] params=uuids.split("\\|");
        String mcpath=g.getPlayer().getMcpath();
	    for (int i=0;i<params.length;i++)
	    {
             String vfile=mcpath+"/"+url+"/"+params[i];
             if (!isInsideDir(mcpath, vfile)) continue;
             if (McFileUtils.IsExists(vfile))
             {
            	 McvVideoItem item = (McvVideoItem)mVideoBox.newItem(); 
                 item.file = vfile;
             }
	    }
	   mVideoBox.start();
	   return true;
	}
	
	private static boolean isInsideDir(String baseDir, String path)
	{
		try
		{
			String base = new File(baseDir + "/").getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	public  void setTexts(int type,String value)
	{

		addMcvMsg(20,type,0,value,null);

	}
	
	public boolean setTextsInDrawThread(int type,String value)
	{

		String[] itemids=value.split("\\|");
	    for (int i=0;i<itemids.length;i++)
	    {
            int p=itemids[i].indexOf(':');
            if (p>0)
            {
		        String itemid=itemids[i].substring(0,p);
		        String svalue=itemids[i].substring(p+1);
              	McvObj curobj=FindObj(itemid);	           
		        if (curobj == null) continue;		         
		        if (curobj.objtype.equals("McTextBox")==false) continue;		         
		         McvTextBox mTextBox=(McvTextBox)curobj;	           
		         mTextBox.ChangeText(svalue,type);
		         if (mTextBox.drawmode != 0)
		         {		        	
                       mTextBox.setdrawmode0();
                       mTextBox.setNeedStart(true);
		         }
		         
            }
	    }
	    return true;
	}
	
	private int curpageno=-1;
	private boolean isMcvEnd=false;

	public boolean isMcvEnd()
	{
		return isMcvEnd;
	}
	
	public boolean setHdmiIn(boolean isin)
	{
		McvTvBox tvbox=null;
	    if (curpageno>=0) {
	    	tvbox=pagelist.get(curpageno).findTvBox();
	    }
	    if (tvbox==null)
	    {
	    	for (int i=0;i<pagelist.size();i++)
	    	{
	    		if (pagelist.get(i).IsGlobalPage())
	    		{
	    			tvbox=pagelist.get(i).findTvBox();
	    			if (tvbox!=null) break;
	    		}
	    	}
	    }
	     
	    if (tvbox==null) return false;
	    
	    if (isin) tvbox.doStart();
	    else tvbox.dostop();
        return true;
	}
	
	private int isNeedMcvShot=0;  //1-need shot!
	
	LedSet.TDrawOffset m_offset=new LedSet.TDrawOffset();
	
	private TSwapState mSwapState=TSwapState.swapNull;
	TGtRect mTmpRect=new TGtRect();
	TGtRect mTmpSrc=new TGtRect();

	@Override
	public void setPos(float x,float y,float w,float h)
	{
		super.setPos(x, y, w, h);
		mIsNeedInitOffset=true;
	}
	
	public McvDataSourceMgr  mMcvDataSourceMgr=new McvDataSourceMgr();  
	
	public McvDataSourceMgr getDatasourceMgr()
	{
		return mMcvDataSourceMgr;
	}
	
	@Override
	public void updateDatasource()
	{
		mMcvDataSourceMgr.update();
	}
	
	
	public McvPage getPage(int pageno)
	{
		if (pageno<0) return null;
		if (pageno>=pagelist.size()) return null;
		return pagelist.get(pageno);
	}
	
	
	public int findPageByTag(String pageTag,int pageno)
	{
		return findPageByTag(pageTag,pageno,true,true,true);
	}
	
	public int findPageByTag(String pageTag,int pageno,boolean nextpage_find,boolean playcrtlfind,boolean playtimefind)
	{
		 int pageCount=pagelist.size();
		 if (nextpage_find) pageCount=pageno+pagelist.size();
		 for (int i=pageno;i<pageCount;i++)
		 {
			 int ipageno=i%pagelist.size();
			 McvPage page=pagelist.get(ipageno);
			 if (page.pageTag.indexOf(pageTag)>=0)
			 {
				 if (playcrtlfind && page.isPlayCtrl==false) continue;
				 if (playtimefind && page.PlayTimeMode==TPlayTimeMode.pmPopup)
				 {
					page.checkPlayState();
				    if (page.playstate!=TPopState.ppOpened) continue;
				 }
				 return ipageno;
			 }
		 }
		 return -1;
	}
	
	public int findPageByEmptyTag(int pageno)
	{
		return findPageByEmptyTag(pageno,true,true,true);
	}
	public int findPageByEmptyTag(int pageno,boolean nextpage_find,boolean playcrtlfind,boolean playtimefind)
	{
		 int pageCount=pagelist.size();
		 if (nextpage_find) pageCount=pageno+pagelist.size();
		 for (int i=pageno;i<pageCount;i++)
		 {
			 int ipageno=i%pagelist.size();
			 McvPage page=pagelist.get(ipageno);
			 if (page.isEmptyPageTag())
			 {
				 if (playtimefind && page.PlayTimeMode==TPlayTimeMode.pmPopup)
				 {
					page.checkPlayState();
				    if (page.playstate!=TPopState.ppOpened) continue;
				 }
				 return ipageno;
			 }
		 }
		 return -1;
	}
	
	int getCurPageno()
	{
		return curpageno;
	}
	
	private int mNeedGotoPage=-1;
	public void gotoPage(int pageno)
	{
		sa.ps("Set Need Goto Page :"+pageno);
		mNeedGotoPage=pageno;
	}

	public boolean isHdmiIn(){
		for (int i=0;i<pagelist.size();i++)
		{
			if (pagelist.get(i).isStarted()){
				if(pagelist.get(i).findTvBox()!=null){
					return true;
				}
			}
		}
		return false;
	}
	
	 @Override
	 void onMcvPlayerEvent(int event)
    {
 		for (int i=0;i<pagelist.size();i++)
 		{
 			pagelist.get(i).onMcvPlayerEvent(event);
 		}
    }
	 
	 private boolean mIsNeedInitOffset=false;
	 
	 private EglFBO mFBO=null;
	 private long mShotTexTick=0;


	void initMcvFBO()
	{
		if (m_mcvwidth>4096 || m_mcvheight >4096) return;
		   if (mFBO!=null) return;   
		   mFBO=new EglFBO();
		   mFBO.setRepeat(true, true);
		   mFBO.initFBO(m_mcvwidth, m_mcvheight);
	}
	
	void initMcvFBO(boolean repeatX,boolean repeatY)
	{
		   if (m_mcvwidth>4096 || m_mcvheight >4096) return;
		   if (mFBO!=null) return;   
		   mFBO=new EglFBO();
		   mFBO.setRepeat(repeatX, repeatY);
		   mFBO.initFBO(m_mcvwidth, m_mcvheight);
	}
	
	void freeMcvFBO()
	{
		if (mFBO==null) return; 
		mFBO.freeFBO(); 
		mFBO=null;
	}
	
	EglFBO getFBO()
	{
		return mFBO;
	}
	
	LedSet.TDrawOffset mShotOffset=new LedSet.TDrawOffset();
	
	// 绘制画面到FBO 缓存 [仅绘制播放区的源内容] 
	void drawToFBO()
	{

	   if (g.getPlayer().isDrawPreview()) return;

	   float oldbright = g.getBright();
	   
	   if (mSwapState == TSwapState.swapWaitShot || isNeedMcvShot==1)
	   {
		  if (mFBO==null) {
			  initMcvFBO();
		  }
		  if (mFBO==null) return;
		  
		  
		  mFBO.beginFBO();	  
		  
		  mFBO.clearFBOScreen(1);
		  
		  if (g.getPlayer().isDrawAll())
		  {
			   sa.ps("d9b1:shot draw all");
			  
			   g.getPlayer().setBright(1,false); 
			   if ( g.getMcBoxMgr().model_mcv!=null && McBoxMgr.ZOOM_MODE==0  )
			   {   
				   mTmpRect.set(0,0, mFBO.getFboWidth(), mFBO.getFboHeight());
				   mTmpSrc.set(0,0, m_mcvwidth/(float)g.getPlayer().getFBO1Width(),
						                  m_mcvheight/(float)g.getPlayer().getFBO1Height());
				   mTmpSrc.insy1();   		   
				   
				   sa.ps("d9b2:%s src=%s",mTmpRect,mTmpSrc);
				   g.getPlayer().getMcvRender().drawRect(g.getPlayer().getFBOTexId(), mTmpRect, mTmpSrc, 0);  
			   }
			   else
			   {
				   mTmpRect.set(0,0, mFBO.getFboWidth(), mFBO.getFboHeight());
				   mTmpSrc.set(0f,1f, 1f, 0f);
				   sa.ps("d9b3:%s src=%s",mTmpRect,mTmpSrc);
				   g.getPlayer().getMcvRender().drawRect(g.getPlayer().getFBOTexId(), mTmpRect, mTmpSrc, 0);  
			   }
		  }
		  else
		  {
			   sa.ps("d9b1:shot draw1");
			   float old1=g.getPlayer().getCanvas().getBorderOffsetX();
			   g.getPlayer().getCanvas().setBorderOffsetX(0);
			   
			   mShotOffset.copyFrom(m_offset);
			   m_offset.init();
			   
			   g.getPlayer().setDrawPreview(true);
			   g.getPlayer().setBright(oldbright); 
			   draw1();
			   
			   m_offset.copyFrom(mShotOffset); 
			   g.getPlayer().getCanvas().setBorderOffsetX(old1);
		  }

		   mShotTexTick = sa.GetTickCount(); 
		   
		   sa.ps("mcv draw to fbo end");
		   g.getPlayer().setDrawPreview(false);
		  
     	   if (isNeedMcvShot==1)
     	   {
     		 isNeedMcvShot=2;
     		 int fbotex= mFBO.createTexFromFBO();
    		 TGtRect trt2=new TGtRect();
    		 trt2.set(0,0,m_mcvwidth,m_mcvheight);
    		 getCanvas().getOutRect(trt2);
    		 sa.ps("shot rt2=%s",trt2);
    		 g.getPlayer().setMcvShot(winno, fbotex, mFBO.getFboWidth(), mFBO.getFboHeight(), trt2);
     	   }

		 mFBO.endFBO(); 
	   }  
	   g.getPlayer().setBright(oldbright); 
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------------
	// 以下为 节目单元控制
	//--------------------------------------------------------------------------------------------------------------------------------------
	
	// 缓存已经加载的页Layout的Mcv
	ArrayList<Mcv> mUnitMcvList=new ArrayList<Mcv>();    
	McvPage mUnitLayoutPage=null;
	int mCurUnitId=0;
	
	static class TUnitInfo
	{
		int unitId;
		int visible;
		int autoDelete;
		
		float left;
		float top;
		float speed;
		int ani;
		float movePoint;
		int moveStepFrame;
		int moveStepCount;
		int endx;
		float ddx;
		float lastdx;
		int layoutId;
		String layoutDir;

		long lastTick;
	}
	
	
	
	ArrayList<TUnitInfo> mUnitList=new ArrayList<TUnitInfo>();  
	
	McvPage findUnitLayoutPage(int layoutId)
	{
		//在所有已由LayoutId的页面中查找
		for (int i=0;i<mUnitMcvList.size();i++)
		{
			Mcv curmcv=mUnitMcvList.get(i);
			for (int j=0;j<curmcv.pagelist.size();j++)
			{
				if (curmcv.pagelist.get(j).mLayoutId == layoutId)
				{
					return curmcv.pagelist.get(j);
				}
			}
		}
		return null;
	}
	
	Mcv findUnitLayoutMcv(String mcvfile)
	{
		for (int i=0;i<mUnitMcvList.size();i++)
		{
			Mcv curmcv=mUnitMcvList.get(i);
			if (curmcv.getMcvXml().equals(mcvfile)) //公用mcv文件
			{
				return curmcv;
			}
		}
		return null;
	}

	public void setUnitError(String fmt,Object... args)
	{
		String sError=String.format(fmt,args);
		System.out.println(sError); 
		g.getMcsvr().onMcvUnitError(-1, sError);
	}

	public void setUnitOk(String fmt,Object... args)
	{
		String sError=String.format(fmt,args);
		System.out.println(sError); 
		g.getMcsvr().onMcvUnitError(0, sError);
	}

	void mcUnitLayoutInDrawThread(String layoutDir,String layoutPage,int layoutId)
	{
		if (layoutDir==null || layoutDir.length()==0)
		{
			 setUnitError("unitlayout: 节目名无效");
			 return;
		}
		if (layoutPage==null || layoutPage.length()==0)
		{
			 setUnitError("unitlayout: 节目页名称?");
			 return;
		}
		 if (layoutId == 0) return;
		 		 				
		 McvPage curpage=findUnitLayoutPage(layoutId);
		 if (curpage!=null)
		 {
			 setUnitError("已经有该布局%d，设为当前布局",layoutId);
			 mUnitLayoutPage=curpage;
			 return;
		 }
		 String mcPath=g.getPlayer().getMcPath();
		 String mcvfile=mcPath+"/"+layoutDir+"/mcv.xml";
		 if (!isInsideDir(mcPath, mcvfile) || McFileUtils.IsExists(mcvfile)==false)
		 {
			 setUnitError("没找到unit模板节目："+layoutDir);
			 return;
		 }
		 boolean isnewmcv=false;
		 Mcv curmcv=findUnitLayoutMcv(mcvfile); 
		 if (curmcv==null)
		 {
		   curmcv=new Mcv();			 
		   if (curmcv.LoadMcvFromXml(mcvfile)==false)
		   {
			   setUnitError("load unit mcv failed! "+layoutDir);
			   return; 
		   }
		   isnewmcv=true;
		 }
		 
		 int p=curmcv.findPage(layoutPage);
		 if (p<0)
		 {
			setUnitError("unitlayout: not found page "+layoutPage); 
		    return;
		 }
		 McvPage pp=curmcv.pagelist.get(p);
		 if (pp.mLayoutId != 0 && pp.mLayoutId != layoutId)
		 {
			 setUnitError("found bad unit layoutid ! [%s][%s] oldid=%d newid=%d",layoutDir,layoutPage,pp.mLayoutId,layoutId);
		 }
		 pp.mLayoutId=layoutId;
		 mUnitLayoutPage=pp;
		  
		 if (isnewmcv)
		 {
			 synchronized (mUnitMcvList) {
				 mUnitMcvList.add(curmcv); 
			 }
		 }

		 setUnitOk("mcUnitLayout ok");
	}
	
	TUnitInfo findUnitInfo(int unitId)
	{
		for (int i=0;i<mUnitList.size();i++)
		{
			if (mUnitList.get(i).unitId == unitId)
			{
				return mUnitList.get(i);
			}
		}
		return null;
	}
	
	void mcUnitAddInDrawThread(int layoutId,int unitId)
	{
	    if (pagelist.size() == 0) return;			 
		
		if (unitId==0) 
		{
			 setUnitError("初次添加，必须指定一个有效的unitId");
			 return;
		}
		McvPage curpage = mUnitLayoutPage;
		if (layoutId != 0)
		{
			curpage=findUnitLayoutPage(layoutId);
			if (curpage == null)
			{
				setUnitError("bad layoutId=%d ,not found this layout!",layoutId);
				return;
			}
		}
		 
		if (curpage == null)
		{
			setUnitError("UnitAdd Failed. 没发现当前节目页");
			return; 
		}
		
		TUnitInfo unitInfo=findUnitInfo(unitId);
		if (unitInfo !=null) 
		{
			 mCurUnitId = unitId;
			 setUnitError("已经有该unitId:%d",unitId);
			 return;
		}
		 
		unitInfo = new TUnitInfo();
		unitInfo.unitId = unitId;
		unitInfo.visible = 0;
		   
		unitInfo.layoutId = layoutId;
		unitInfo.layoutDir = curpage.getMcv().mcvDir;
		 
		synchronized (mUnitList) {
			mUnitList.add(unitInfo);  
		}

		pagelist.get(0).mcUnitAdd(curpage, unitId);
		 
		setUnitOk("mcUnitAdd ok");
		 
		mCurUnitId = unitId;		 

	}
	
	void mcUnitPos(int unitId,int x,int y,int ani,int speed)
	{
		if (pagelist.size() == 0) return;	

		McvPage curpage = pagelist.get(0);
		
		if (unitId == 0) unitId = mCurUnitId;

		if (unitId==0)
		{
			 setUnitError("没有找到当前unitId");
			 return;
		}
		TUnitInfo unitInfo=findUnitInfo(unitId);
		if (unitInfo==null) 
		{
			 setUnitError("找不到unitId:%d",unitId);
			 return; 
		}
		unitInfo.left = x;
	    unitInfo.top = y;
				
		setUnitPos(unitInfo,unitInfo.left,unitInfo.top);
		
		setUnitOk("mcUnitPos ok");

	}
	
	void mcUnitShow(int unitId,int visible)
	{
		if (pagelist.size() == 0) return;	

		McvPage curpage = pagelist.get(0);
		 
		if (unitId == 0) unitId = mCurUnitId;

		if (unitId==0)
		{
			 setUnitError("没有找到当前unitId"); 
			 return;
		}
		
		TUnitInfo unitInfo=findUnitInfo(unitId);
		if (unitInfo==null) 
		{
			 setUnitError("找不到unitId:%d",unitId);
			 return; 
		}
		
		unitInfo.visible = visible;		
		pagelist.get(0).mcUnitShow(unitId, visible);
		
		setUnitOk("mcUnitShow ok");
	}

    void mcUnitActive(int unitId)
    {
        if (pagelist.size() == 0) return;	

        McvPage curpage = pagelist.get(0);
		 
        if ( unitId != 0)
        {
			if (findUnitInfo(unitId)==null)
			{
				 setUnitError("找不到unitId:%d",unitId);
				 return; 
			}
        }

        mCurUnitId = unitId;
        setUnitOk("mcUnitActive[%d] ok", unitId);
    }
	 
	void mcUnitDeleteAll()
	{
		 if (pagelist.size() == 0) return;	
		 addMcvMsg(103,0);
	}
	
	void mcUnitDeleteAllInDrawThread()
	{
		 if (pagelist.size() == 0) return;	
		 McvPage curpage = pagelist.get(0);
		 synchronized (curpage.objlist)
		 {
			 for (int i = curpage.objlist.size() - 1; i >= 0; i--)
			 {
				if (curpage.objlist.get(i).mUnitId != 0)
				{
					curpage.objlist.get(i).stop();
					curpage.objlist.get(i).release();
					curpage.delObj(i);
				}
			 }
		 }

		 synchronized (mUnitList)
		 {
			 mUnitList.clear(); 
		 }
		 mCurUnitId = 0;
		 setUnitOk("mcUnitDeleteAll ok!");
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------------
	// end 节目单元控制
	//--------------------------------------------------------------------------------------------------------------------------------------
}
