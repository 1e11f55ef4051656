/*
 * Skeletal animation read from a binary buffer: a header with bone count and duration, then one
 * scale, rotation and translation keyframe track per bone. updateTransform turns a frame number
 * into a tick, samples every bone's track between neighbouring keys and writes the result as a
 * matrix into the matching entry of boneFrameList. That list is matched to boneAniList by index
 * and must be filled by the caller first. The temporary vectors, quaternion and matrices are
 * fields reused for each bone, so every update on one instance shares them.
 */
package com.ralroren.mcsvr;

public class M3dAni
    {
  static class TM3dAniKeyRot
    {
    int           tick;
    TGtVec4       q=new TGtVec4();
    }
  static class TM3dAniKeyTrans
    {
    int tick;
    TGtPos trans=new TGtPos();
    }
  static class TM3dAniKeyScale
    {
    int tick;
    TGtPos scale=new TGtPos();
    }
  public static class TGtVec4
    {
    public float x,y,z,w;

    void set(float _x,float _y,float _z,float _w)
          {
          this.x=_x;
          this.y=_y;
          this.z=_z;
          this.w=_w;
          }
    void set(TGtVec4 src)
          {
          if(src==null)
            return;
          x=src.x;
          y=src.y;
          z=src.z;
          w=src.w;
          }
    void mul(float f)
          {
          x*=f;
          y*=f;
          z*=f;
          w*=f;
          }
    void add(TGtVec4 src)
          {
          if(src==null)
            return;
          x+=src.x;
          y+=src.y;
          z+=src.z;
          w+=src.w;
          }
    // 先缩放自身,再加上src
    void madd(float f,TGtVec4 src)
          {
          mul(f);
          add(src);
          }
    // 线性插值: this = v1*(1-t) + v2*t
    void lerp(TGtVec4 v1,TGtVec4 v2,float t)
          {
          float s=1.0f-t;
          x=v1.x*s+v2.x*t;
          y=v1.y*s+v2.y*t;
          z=v1.z*s+v2.z*t;
          w=v1.w*s+v2.w*t;
          }
    }
  static class TM3dAniSRT
    {
    String boneName; //100
    int res1;

    int scaleCount;
    int rotCount;
    int transCount;
    TM3dAniKeyScale[] scales; //缩放
    TM3dAniKeyRot[]    rots; // 旋转
    TM3dAniKeyTrans[] trans; //平移 

    /**
     * Fields are read in file order: name, the three key counts, a reserved int, then all scale
     * keys, all rotation keys and all translation keys. Each key is a tick followed by 3 floats,
     * or 4 for rotation. A count of 0 gives an empty array.
     */
    boolean load(BufReader buf)
          {
          boneName=buf.readStringW(100);
          scaleCount=buf.readInt();
          rotCount=buf.readInt();
          transCount=buf.readInt();
          res1=buf.readInt();
          this.scales=new TM3dAniKeyScale[scaleCount];
          this.rots=new TM3dAniKeyRot[rotCount];
          this.trans=new TM3dAniKeyTrans[transCount];
          for(int i = 0; i<scaleCount; i++){
            TM3dAniKeyScale item=new TM3dAniKeyScale();
            item.tick=buf.readInt();
            item.scale.x=buf.readFloat();
            item.scale.y=buf.readFloat();
            item.scale.z=buf.readFloat();
            this.scales[i]=item;
            }
          for(int i = 0; i<rotCount; i++){
            TM3dAniKeyRot item=new TM3dAniKeyRot();
            item.tick=buf.readInt();
            item.q.x=buf.readFloat();
            item.q.y=buf.readFloat();
            item.q.z=buf.readFloat();
            item.q.w=buf.readFloat();
            this.rots[i]=item;
            }
          for(int i = 0; i<transCount; i++){
            TM3dAniKeyTrans item=new TM3dAniKeyTrans();
            item.tick=buf.readInt();
            item.trans.x=buf.readFloat();
            item.trans.y=buf.readFloat();
            item.trans.z=buf.readFloat();
            this.trans[i]=item;
            }
          return(true);
          }
    /**
     * For each track, finds the first pair of keys with tick[i] <= fFrameTick < tick[i+1] and
     * blends them by the fraction of that span; e.g. keys at ticks 10 and 30 with fFrameTick 15
     * give weight 0.25. A track with one key copies that key. When no span holds the tick, the
     * output argument is not written and keeps what the previous call or bone put there.
     */
    public void lerp(float fFrameTick,TGtPos vScale,TGtVec4 vRot,TGtPos vTrans)
          {
          if(scales.length>1)
            {
            for(int i=0;i<scales.length-1;i++)
              {
              if(fFrameTick>=scales[i].tick&&fFrameTick<scales[i+1].tick)
                {
                float weightScale=(fFrameTick - scales[i].tick)
                      /(scales[i + 1].tick - scales[i].tick);
                sm.lerp(scales[i].scale,scales[i+1].scale,weightScale,
                    vScale);
                break;
                }
              }
            }
          else
              vScale.set(scales[0].scale);
          if(trans.length>1)
            {
            for(int i = 0; i<trans.length - 1; i++){
              if(fFrameTick>=trans[i].tick&&fFrameTick<trans[i + 1].tick)
                {
                float weightTranslation = (fFrameTick - trans[i].tick)
                      /(trans[i + 1].tick - trans[i].tick);
                sm.lerp(trans[i].trans,trans[i+1].trans,
                    weightTranslation,vTrans);
                break;
                }
              }
            }
          else
              vTrans.set(trans[0].trans);
          if(rots.length>1)
            {
            for(int i = 0; i<rots.length - 1; i++){
              if(fFrameTick>=rots[i].tick&&fFrameTick<rots[i + 1].tick)
                {
                float weightRotation = (fFrameTick - rots[i].tick)
                      /(rots[i + 1].tick - rots[i].tick);
                // Rotation keys are blended component by component through TGtVec4.lerp.
                vRot.lerp(rots[i].q,rots[i+1].q,weightRotation);
                break;
                }
              }
            }
          else
              vRot.set(rots[0].q);
          }
    }
  public M3dAni()
    {
    vtrans = new TGtPos();
    vscale = new TGtPos();
    m1=new float[4*4];
    m2=new float[4*4];
    m3=new float[4*4];
    vq=new TGtVec4();
    q1=new Quaternion();
    }
  int fmt,boneCount,duration,res1;
  String    XFile;
  String name="";
  TM3dAniSRT[] boneAniList; //骨骼参数列表,与网格骨骼列表一一对应
    
  //与网格绑定使用的变量
  McvSkinMesh.MeshFrame[] boneFrameList; //骨骼变换矩阵列表
  //==========用于临时运算的数据，减少内存分配
  TGtPos vtrans,vscale;
  TGtVec4 vq;
  Quaternion q1;
  float[] m1,m2,m3;
    

    /**
     * An empty buffer (buflen 0) fails before any field is read.
     */
    boolean load(String fileName)
          {
          BufReader buf=new BufReader(fileName);
          if(buf.buflen==0)
            return(false);
          return(load(buf));
          }
    /**
     * Returns true once boneCount tracks have been read; boneAniList index i holds the track for
     * bone i.
     */
    boolean load(BufReader buf)
          {
          fmt=buf.readInt();
          boneCount=buf.readInt();
          duration=buf.readInt();
          res1=buf.readInt();

          XFile=buf.readStringW(100);
          this.boneAniList=new TM3dAniSRT[boneCount];
          for(int i = 0; i<this.boneCount; i++){
            TM3dAniSRT item=new TM3dAniSRT();
            item.load(buf);
            this.boneAniList[i]=item;
            }
          return(true);
          }
    void updateTransform(long dwFrame)
          {
          // A duration of 0 gives tick 0. Otherwise the frame wraps into 0..duration-1 and is
          // scaled by 4.8; e.g. dwFrame 250 with duration 100 gives 50, then 240.
          float fFrameTick= this.duration>0 ?((int) (dwFrame % this.duration)):0;
          fFrameTick = fFrameTick * 48.0f / 10.0f;
          
          for(int i = 0; i<this.boneCount; i++){
            McvSkinMesh.MeshFrame f=this.boneFrameList[i];
            // Bones without a frame are skipped.
            if(f==null)
              {
              continue;
              }
            this.boneAniList[i].lerp(fFrameTick,vscale,vq,vtrans);
            q1.set(vq.x, vq.y, vq.z,vq.w);
            // 变换 = 缩放 * 旋转 * 平移
            sm.matScaleInit(this.m1,vscale.x,vscale.y,vscale.z); 
            q1.toRotationMatrix(this.m2);
            sm.matTransInit(this.m3,vtrans.x,vtrans.y,vtrans.z);
            // The scale matrix is copied into the bone's own matrix, then m2 and m3 are applied
            // with matMulLeft, in the order the comment above gives.
            sm.matCopy(m1,f.transform.m);
            sm.matMulLeft(f.transform.m,m2);
            sm.matMulLeft(f.transform.m,m3);
            sa.dbg();
            }

          }
    }
