/*
 * Loads four animated texture packs named by the file fields and draws the waterfall one into a
 * given rectangle. loadstate tracks loading: 0 means not loaded, 2 means loaded or loading, 3
 * means a pack failed; release frees any packs and returns to 0. Callers set the file names and
 * call init with a start directory before draw.
 */
package com.ralroren.mcsvr;

public class M3DWater1
    {
     String    texFallFile,texTopFile,texLeftFile,texRightFile;
    TexPackAni texFall,texTop,texLeft,texRight;
    float texfallU = 1.0f,texfallV = 1.0f; //瀑布纹理缩放

    float alhpa = 1.0f;
    int texWaterArea;
    int loadstate;
    TGtRect outRect; //瀑布输出绘制矩形

    void release()
        {
        if(texFall!=null)
          {
          texFall.release();
          texFall=null;
          }
        if(texTop!=null)
          {
          texTop.release();
          texTop=null;
          }
        if(texLeft!=null)
          {
          texLeft.release();
          texLeft=null;
          }
        if(texRight!=null)
          {
          texRight.release();
          texRight=null;
          }
        loadstate=0;
        }

    void setWaterArea(TGtRect outRect)
      {
      this.outRect=outRect;
      }

    public boolean isInitOk()
      {
      return(loadstate==2);
      }
    void setTexWaterArea(int texWaterArea)
      {
      this.texWaterArea=texWaterArea;
      }
    /**
     * Runs only from state 0, so after a failure release must be called before another try. State
     * 2 is set first and stays on success; packs load in the order fall, top, left, right, and the
     * first failure stops with state 3, keeping earlier packs for release.
     */
    void init(String startDir)
        {
        if(loadstate!=0)
          return;
        loadstate=2;
        texFall=new TexPackAni(McFileUtils.getMediaFile(texFallFile,startDir));
        texFall.step=2;
        if(!texFall.init())
          {
          loadstate=3;
          return;
          }
        texTop=new TexPackAni(McFileUtils.getMediaFile(texTopFile,startDir));
        texTop.step=2;
        if(!texTop.init())
          {
          loadstate=3;
          return;
          }
        texLeft=new TexPackAni(McFileUtils.getMediaFile(texLeftFile,startDir));
        texLeft.step=2;
        if(!texLeft.init())
          {
          loadstate=3;
          return;
          }
        texRight=new TexPackAni(McFileUtils.getMediaFile(texRightFile,startDir));
        texRight.step=2;
        if(!texRight.init())
          {
          loadstate=3;
          return;
          }
        }

    /**
     * Draws nothing until setWaterArea has supplied a rectangle and init has fully succeeded; only
     * the fall pack is drawn.
     */
    void draw()
        {
        if(outRect==null)
          return;
        if(this.loadstate!=2) return;
        this.texFall.draw(outRect,1,texWaterArea,texfallU,texfallV);
        }

    }
