/*
 * Holds process-wide player state and forwards most queries to the singleton
 * McvPlayer.getPlayer(), so callers need no player reference. Static fields keep the edit-mode,
 * load-prepare, disable-next, language and edit-index flags; the other members forward sync,
 * texture, font and display queries. It also offers a calibrated busy-wait (initSleep1 measures,
 * sleep1 spins), rectangle tests against the box size, thread-identity checks and font resolution.
 * Most forwards dereference getPlayer() without a null check and so need the player created first;
 * getFrameTick, LoadFont, getTVTexture and isDrawThread handle a missing player.
 */
package com.ralroren.mcsvr;

import android.content.Context;
import android.graphics.Typeface;

public class g {
	
	
	public static final String SDATA="data";
	
	private static boolean m_isLoadPrepare=false;
	
	public static  int imageIconWidth=128;
	public static  int imageIconHeight=128;
	public static  int maxImageWidth=1024;
	public static  int maxImageHeight=1024;
	 
	private static String s_lang="";
	
	public static boolean mIsInEdit;
	public static boolean mIsInEditApp;
    public static boolean mIsDisableNext;	//当选中 ctrl拖拽自定义区域，不让 自动切换到下一个区域
    
    /**
     * Receives the result of every sine iteration in the busy-wait loops; it is a static field so
     * each loop's work is stored somewhere.
     */
    static double sleep_x;
    /**
     * Iterations per tick measured by initSleep1; it stays 0 until the first calibration, so
     * sleep1() does nothing before then.
     */
    static float sleep1count;
    public static int mEditItemIndex=-1;	//当前编辑的节目Index值
    public static long getFrameNo()
    {
    	return McvPlayer.getPlayer().getFrameNo();
    }
	public static long getFrameTick()
	{
		// Returns 0 before a player exists instead of throwing.
		if(McvPlayer.getPlayer()==null)return 0;
		return McvPlayer.getPlayer().getFrameTick();
	}
    public static boolean ishead(){
    	return McvPlayer.getPlayer().ishead();
    }
    public static boolean ismember() {
    	return McvPlayer.getPlayer().ismember();
    }
    public static boolean isSyncNull() {
    	return McvPlayer.getPlayer().isSyncNull();
    }
    
    public static boolean isheadSame() {
    	return McvPlayer.getPlayer().isheadSame();
    }
 
    public static boolean ismemberSame() {
    	return McvPlayer.getPlayer().ismemberSame();
    }
    
    public static boolean isSyncSame() {
    	return McvPlayer.getPlayer().isSyncSame();
    }
    
    public static int getSyncCount() {
    	return McvPlayer.getPlayer().getSyncCount();
    }
    //当前单前成员支持数量
    public static int getCurSyncCount() {
    	return McvPlayer.getPlayer().getCurSyncCount();
    }
    //最少多少台机器做群
    public static int getMinSyncCount() {
    	return McvPlayer.getPlayer().getMinSyncCount();
    }
    
    
    public static String getSyncBoxIP(int p_index) {
    	return McvPlayer.getPlayer().getSyncBoxIP(p_index);
    }
    public static TexPool getTexPool()
    {
    	return McvPlayer.getPlayer().getTexPool();
    }
    
    public static int getBoxNo()
    {
    	return McvPlayer.getPlayer().getBoxno();
    }
    
    public static Context getContext()
    {
    	return McvPlayer.getPlayer().getContext();
    }
    
    public static EglHelper getEglHelper()
    {
    	return McvPlayer.getPlayer().getEglHelper();
    }
    
    public static sync.TSyncPlayMode getSyncPlayMode()
    {
    	return  McvPlayer.getPlayer().getSyncPlayMode();
    }
    public static void setLoadPrepare(boolean p_next)
    {
    	m_isLoadPrepare=p_next;
    }
    
    public static boolean isLoadPrepare()
    {
    	return m_isLoadPrepare;
    }
    public static String getLanguage()
    {
    	return s_lang;
    }
    public static void setLanguage(String p_lang)
    {
    	s_lang=p_lang;
    }
    public static McvPlayer getPlayer(){
    	return McvPlayer.getPlayer();
    }
    
    public static McBoxMgr getMcBoxMgr()
    {
    	return McvPlayer.mMcBoxMgr;
    }
    
    public static boolean isInEdit()
    {
    	return mIsInEdit;
    }

    
    public static boolean isDisableNext()
    {
    	return mIsDisableNext;
    }
    public static  void setDisableNext(boolean p_next)
    {
    	mIsDisableNext=p_next;
    }
    
    public static boolean isInEditApp()
    {
    	return mIsInEditApp;
    }
    
    
    public static void setInEdit(boolean p_b)
    {
    	mIsInEdit=p_b;
    }
    
    public static void setInEditApp(boolean p_b)
    {
    	mIsInEditApp=p_b;
    }
    
    public static String getFontDir()    {
    	 return McvPlayer.getPlayer().getFontDir();   	 
    }
    
    public static Typeface LoadFont(String p_FaceName,String filename)
    {
    	  // Without a player, falls back to the static McvFontPool.LoadFont.
    	  if(getPlayer()==null)return McvFontPool.LoadFont(p_FaceName, filename);
    	  return McvPlayer.getPlayer().LoadFont(p_FaceName, filename);
    }
    
    public static McvFontPool getFontPool()
    {
    	return McvPlayer.getFontPool();
    }

    public static LedSet.TSyncBoxSet getBoxSet()
    {
    	return McvPlayer.getPlayer().getBoxSet();
    }
    

    public static boolean isMcNet()
    {
    	return McvPlayer.getPlayer().isMcNet();
    }
    
    public static void initSleep1()
    {
    	// Calibration is skipped in the editor app, leaving sleep1count unchanged.
    	if(g.isInEditApp())return;
    	long t1 = sa.GetTickCount();
		sleep_x = 3000;
        for (int i = 0; i < 100000; i++)
        {
            sleep_x = Math.sin(sleep_x);
        }
        long t2 = sa.GetTickCount();
		long dt = t2 - t1;
		// Clamped to 1 so the division below cannot divide by zero when the loop finishes within
		// one tick.
		if(dt<1)dt=1;
		
		// Example: 100000 iterations in 50 ticks gives 2000 per tick; a later run measuring 1000
		// averages to 1500, so each new run carries half the weight.
		float sleepcount=100000 / (float)dt;
        if(sleep1count==0)
        	sleep1count=sleepcount;
        else
        	sleep1count=(sleepcount+sleep1count)/2;
		sa.ps("dt = %d sleep1count=%.1f",dt,sleep1count);
    }
    
    public static void sleep1()
    {
    	// Rounded to the nearest whole iteration count; 0 means not yet calibrated.
    	int loop_count=(int)(sleep1count+0.5f);
    	if(loop_count==0)return;
        for (int i = 0; i < loop_count; i++)
        {
            sleep_x = Math.sin(sleep_x);
        }
    }
    
    public static void sleep1(float p_power)
    {
    	// Scales the calibrated count, e.g. p_power 0.5 with sleep1count 1500 gives 750
    	// iterations; a result of 0 or less runs no iterations.
    	int loop_count=(int)(p_power*sleep1count+0.5f);    
        for (int i = 0; i < loop_count; i++)
        {
            sleep_x = Math.sin(sleep_x);
        }
    }
    public static boolean isOverBind(TGtRect rt)
    {
    	// True when any edge lies outside the box; right equal to width still counts as inside,
    	// e.g. width 1920 and right 1920 gives false.
    	if(rt.left < 0 || rt.top < 0 || rt.right > g.getBoxSet().width
				|| rt.bottom > g.getBoxSet().height)
    	{
    		return true;
    	}
    	return false;
    }
    
    
    public static boolean isOutOfBoxArea(TGtRect win_rt)
    {
		// True only when the rectangle lies entirely outside the box; a partial overlap returns
		// false. A left edge equal to width already counts as outside.
		if(win_rt.right<0
					||win_rt.left>=g.getBoxSet().width
					||win_rt.top>=g.getBoxSet().height
					||win_rt.bottom<0	)
		{
			return true;
		}
		return false;
    }
    
   public static boolean isScreenWrapMode()
   {
	   return McvPlayer.getPlayer().isScreenWrapMode();
   }
   public static boolean isDebug()
   {
	   return McvPlayer.getPlayer().isDebug();
   }
   public static float getBright()
   {
	   return McvPlayer.getPlayer().getBright();
   }
   public static IMcSvrActivity getMcsvr()
   {
	   return McvPlayer.getMcsvr();
   }
   public static float getVolume()
   {
	   return McvPlayer.getPlayer().getVolume();
   }
   public static McvPlayer.TRotParams getRotParams()
   {
	   return McvPlayer.getPlayer().getRotParams();
   }
   public static boolean isDrawAll()
   {
	   return McvPlayer.getPlayer().isDrawAll();
   }
   public static int getRandSeed()
   {
	   return McvPlayer.getPlayer().getRandSeed();
   }
   public static boolean isInDrawThread()
   {
       return McvPlayer.getPlayer().isInDrawThread();
   }
   public static long getHeadTimeMs()
   {
	   return McvPlayer.getPlayer().getHeadTimeMs();
   }
   public static boolean isSyncSingle()
   {
	   return McvPlayer.getPlayer().isSyncSingle();
   }
   public static int getSyncGroupId()
   {
	   return McvPlayer.getPlayer().getSyncGroupId();
   }
   

   
   public static boolean isDrawThread()
   {
       McvPlayer tplayer = McvPlayer.getPlayer();
       if(tplayer==null)return false;
       // Compares the calling thread's id from sa.getThreadId() with the player's draw thread id.
       if( sa.getThreadId()
            == McvPlayer.getPlayer().getDrawThreadId())
           {
        	  return true;
           }
       return false;
   }
   public static boolean isLoadThread()
   {
       if( sa.getThreadId()
            == McvPlayer.getPlayer().getLoadThreadId())
           {
        	  return true;
           }
       return false;
   }
   
   public static boolean isGLThread()
   {
	   // True on either the draw thread or the load thread.
	   return isDrawThread()||isLoadThread();
   }
   
   
   public static boolean isSyncSingleOk(int p_nSize)
   {
	   if(g.isSyncSingle()==false)return false;
	   // Integer division halves the sync count rounding down, e.g. 5 boxes gives 2, so 2 members
	   // are enough. Always false outside single-sync mode.
	   return p_nSize >= g.getSyncCount()/2;
   }
   
   public static TVTexture getTVTexture()
   {
	   if(McvPlayer.getPlayer()==null)return null;
	   return McvPlayer.getPlayer().getTVTexture();
   }
   
   public static TVTexture initTVTexture()
   {
	   return McvPlayer.getPlayer().initTVTexture();
   }
   
   public static boolean isWaitAllMember()
   {
	   return McvPlayer.getPlayer().mIsWaitAllMember;
   }
   
   public static String ss(int i_id)
   {
       // Reads the string resource through the activity's main context and turns a null result
       // into "".
       String ret=g.getMcsvr().getmainContext().getResources()
    		   .getString(i_id);
       if(ret==null)ret="";
       return ret;
   }
   
   
   public static int getEditItemIndex()
   {
	   return mEditItemIndex;
   }
   public static  void setEditItemIndex(int p_window_index)
   {
	   mEditItemIndex=p_window_index;
   }
   
   public static Typeface getFont(String p_faceName,String p_filePath)
   {
	    Typeface ft=null;
        // A null face name or one Mcv treats as default skips any lookup.
        if(p_faceName==null || Mcv.IsDefaultFont(p_faceName) )
        {
        	ft=Typeface.DEFAULT;
        }else{
        	// With no file path, the face is loaded by name from the font pool when one exists.
        	if(p_filePath==null || p_filePath.length()==0)
        	{
        		if(g.getFontPool()!=null)
        		{
        			ft=g.getFontPool().LoadFont(p_faceName, "");
        		}
        	}	
        	else
        	{
        		//路径中含有 ':' 或 '\\' 时只取文件名
        		if(p_filePath.indexOf(58)>0 || p_filePath.indexOf(92)>0 )
        		{
        			// Example: "C:\\fonts\\x.ttf" contains ':' after position 0, so only its file
        			// name is kept before the font directory is prefixed.
        			p_filePath=McFileUtils.GetFileName(p_filePath);
        		}
        		// Joined by plain concatenation, so getFontDir() must already end with a
        		// separator.
        		p_filePath=g.getFontDir()+p_filePath;
        		ft=g.LoadFont(p_faceName, p_filePath);
        	}
        }
        // Every failed lookup ends in Typeface.DEFAULT, so callers never receive null.
        if(ft==null)ft=Typeface.DEFAULT;//android 默认字体
        return ft;
   }
   
   
}
