/*
 * Plain configuration holders for an LED display: TLedSet groups the synchronized cabinets (a
 * TSyncBoxSet list) and the output windows (a TWinSet list) with their overall size, sync and fill
 * settings. TMcvFillMode names how content fills a window, and TDrawOffset stores a
 * translate-and-scale pair. TLedSet.copyFrom makes deep copies by creating fresh TSyncBoxSet and
 * TWinSet objects and calling their own copyFrom, so the copy shares no list elements with its
 * source. Window order matters: a window's position in winset decides its id once refreshWinId or
 * setWinMain runs.
 */
package com.ralroren.mcsvr;

import java.util.ArrayList;

public class LedSet
{
    public static class TLedSet
        {
        public static final float DefaultDP=4;
        public ArrayList<TSyncBoxSet> boxset;  // 同步的多个箱体设置

        public int SyncGroupId;     // 同步组id
        public int AllLedWidth;         //同列控的所有屏的宽度总和
        public int AllLedHeight;        //同列控的所有屏的高度总和
        public int defaultSyncMode;     //默认同步模式
        public int canChangeSyncMode;
        public int SyncBoxCount;        //多少箱体
        public int SyncHeadBoxNo;
        public float floorHeight;       //离地距离

        public int wincount;            //窗口数量
        public int winmainId;           // 主窗口id
        public float DP;                 // 点间距

        public TMcvFillMode defaultFillMode; // 默认填充方式
        public ArrayList<TWinSet> winset;


        /**
         * Resets the sync binding fields and empties boxset; window data, fill mode and
         * floorHeight are left as they are.
         */
        public void clearBind()
          {
          this.SyncGroupId=0;
          this.AllLedWidth=0;
          this.AllLedHeight=0;
          this.defaultSyncMode=0;
          this.canChangeSyncMode=0;          
          this.SyncBoxCount=0;
          this.boxset.clear();
          this.SyncHeadBoxNo=0;
          this.DP=0;
          }
        public void clearWin()
          {
          this.wincount=0;
          this.winset.clear();
          }
        /**
         * True only with two or more windows; a null list or a single window does not count as a
         * window layout.
         */
        public boolean isWinSet()
          {
          return(winset!=null&&winset.size()>=2);
          }
        /**
         * A null or self source is ignored, because clearing this.boxset first would otherwise
         * empty the very list being read. Each box and window is copied into a new object.
         */
        public void copyFrom(TLedSet src)
          {
          if(src==null||src==this)
            return;
          this.AllLedWidth=( src.AllLedWidth);
          this.AllLedHeight=( src.AllLedHeight);
          this.SyncGroupId=( src.SyncGroupId);
          this.SyncBoxCount=( src.SyncBoxCount);

          this.boxset.clear();
          if(src.boxset!=null)
            {
            for(int i=0;i<src.boxset.size();i++){
              TSyncBoxSet box= new TSyncBoxSet();
              box.copyFrom(src.boxset.get(i));
              this.boxset.add(box);
              }
            }
          this.SyncHeadBoxNo=( src.SyncHeadBoxNo);
          this.defaultSyncMode=( src.defaultSyncMode);
          this.canChangeSyncMode=( src.canChangeSyncMode);
          this.defaultFillMode=( src.defaultFillMode);
          this.wincount=( src.wincount);
          this.winmainId=( src.winmainId);

          this.copyWinSet(src);
          }
        /**
         * The self check comes before clear() for the same reason as in copyFrom; a null source,
         * or one without a window list, leaves this list empty.
         */
        public void copyWinSet(TLedSet src)
          {
          if(src==this)
            return;
          this.winset.clear();
          if(src==null||src.winset==null)
            return;
          for(int i=0;i<src.winset.size();i++){
            TWinSet ledset= new TWinSet();
            ledset.copyFrom(src.winset.get(i));
            this.winset.add(ledset);
            }
          }
       
        /**
         * Renumbers windows 1..n by list position, e.g. three windows get ids 1, 2, 3 whatever ids
         * they held before.
         */
        public void refreshWinId()
          {
          for(int i = 0; i<this.winset.size(); i++){
            this.winset.get(i).id = (i+1);
            }
          }
        /**
         * _id is a list index, not a window id. The chosen window moves to index 0 and renumbering
         * gives it id 1, so winmainId is 1 after a valid call; e.g. index 2 of three windows
         * becomes the first window with id 1. An index outside 0..size-1 sets winmainId to 0 and
         * leaves the list untouched.
         */
        public void setWinMain(int _id)
          {
          if(_id>=0&&_id<this.winset.size())
            {
            TWinSet win=this.winset.get(_id);
            this.winset.remove(win);
            this.winset.add(0,win);
            this.refreshWinId();
            winmainId=win.id;
            }
          else
              winmainId=0;
          }
        /**
         * Linear search returning the index of the first window whose id matches, or -1 when none
         * does.
         */
        public int getWinIndexById(int winid)
          {
          for(int i = 0; i<winset.size(); i++){
            if(winset.get(i).id==winid)
              return(i);
            }
          return(-1);
          }
        /**
         * Both lists are created before clearBind and clearWin run, since those call clear() on
         * them.
         */
        public TLedSet()
          {
          defaultSyncMode=(0);
          AllLedWidth=(0);
          AllLedHeight=(0);
          boxset =new ArrayList <>();
          defaultFillMode=(TMcvFillMode.emFillNull);
          DP=(0); 
          winset=new ArrayList <>();
          this.clearBind();
          this.clearWin();
          }
        
        }
    
    public static class TWinSet
        {
        public int id; // id (1——inf ),各屏id不应重复
        public int left,top,width,height;   //位置尺寸,单位:mm
        public TMcvFillMode fillmode;   

        /**
         * Sets geometry and fill mode only; id keeps its value.
         */
        public void set(int _left,int _top,int _width,int _height,TMcvFillMode _fillmode)
          {
          left=_left;
          top=_top;
          width=_width;
          height=_height;
          fillmode=_fillmode;
          }
        /**
         * Copies id too, so copied windows keep the source numbering.
         */
        public void copyFrom(TWinSet src)
          {
          this.id=src.id;
          this.left=src.left;
          this.top=src.top;
          this.width=src.width;
          this.height=src.height;
          this.fillmode=src.fillmode;
          }

        public TWinSet(){
          fillmode=TMcvFillMode.emFillNull;
          }
        }
    /**
     * 灯箱体设置
     */
    public static class TSyncBoxSet
        {
        public long mac;          //箱体MAC
        public float left,top,width,height,angle;      // mm ;画布坐标系
        public int boxno;           // 箱体位置.从0开始算起;
        public boolean isuseOff2;   //  是否使用偏移2
        public float mcvleft2,mcvtop2; // 偏移2的坐标
        
        /**
         * The four-argument form sets angle to 0.
         */
        public void set(float _left,float _top,float _width,float _height)
          {
          set(_left,_top,_width,_height,0);
          }
        public void set(float _left,float _top,float _width,float _height,float _angle)
          {
          this.left=_left;
          this.top=_top;
          this.width=_width;
          this.height=_height;
          this.angle=_angle;
          }
        public void copyFrom(TSyncBoxSet src)
          {
          this.boxno=src.boxno;
          this.left=src.left;
          this.top=src.top;
          this.width=src.width;
          this.height=src.height;
          this.angle=src.angle;
          this.mac=src.mac;
          this.isuseOff2=src.isuseOff2;
          this.mcvleft2=src.mcvleft2;
          this.mcvtop2=src.mcvtop2;
          }
        public TSyncBoxSet()
          {
          mac=0;
          isuseOff2=false;
          }
        }
    
    public static enum TMcvFillMode
        {
        emFillNull, //为0时，使用默认铺满模式
        emFillParent, //按比例拉伸、按窗口四边铺满;
        emFillCenter //按原始尺寸居中(可有缩放，含缩放尺寸)
        }
    
    /**
     * The identity state is dx=dy=0 and sx=sy=1, as set by the constructor and by init.
     */
    public static class TDrawOffset
        {
        public float dx,dy;
        public float sx,sy;

        /**
         * Same effect as copyFrom.
         */
        void set(TDrawOffset src)
          {
          dx=src.dx;
          dy=src.dy;
          sx=src.sx;
          sy=src.sy;
          }
        void set(float _dx,float _dy,float _sx,float _sy)
          {
          dx=_dx;
          dy=_dy;
          sx=_sx;
          sy=_sy;
          }
        void copyFrom(TDrawOffset src)
          {
          dx=src.dx;
          dy=src.dy;
          sx=src.sx;
          sy=src.sy;
          }
        public TDrawOffset()
          {
          dx=(0);
          dy=(0);
          sx=(1);
          sy=(1);
          }
        void init()
          {
          dx=(0);
          dy=(0);
          sx=(1);
          sy=(1);
          }
        /**
         * True when any component differs from the identity, so a freshly built or init() offset
         * reports false.
         */
        boolean isOffset()
          {
          if(dx!=0||dy!=0||sx!=1||sy!=1)
            return(true);
          else
              return(false);
          }
        }

    public static final int MAX_SYNCCOUNT=64;
    public static final int MAX_WINCOUNT=16;

}
