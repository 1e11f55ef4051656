/*
 * Holds one frame of 3D animation state (position, scale, rotation, eye and look-at points, mesh
 * blend, light and path progress) on top of the McvImageFrame state. reset, copyTo, mul, add and
 * doInterCalc each run the superclass version first, then handle these fields.
 */
package com.ralroren.mcsvr;

public class Mcv3DFrame extends McvImageFrame {
    public Mcv3DFrame(FrameAni own) {
        super(own);
    }

    public TGtPos pos = new TGtPos();
    public TGtPos scale = new TGtPos(1, 1, 1);
    public TGtPos rot = new TGtPos();
    public TGtPos eye = new TGtPos(0, 0, 1); //自己的观察点
    public TGtPos lookat = new TGtPos(0, 0, 0); //围绕该点旋转
    public TGtPos cpos = null; //摄像机位置？
    public int lookmode = 0; //0为平行移动，1为点移动
    public int meshBlendIndex = -1;
    public float meshBlendWeight = 0;
    public float lightIntensity = 0f;
    @Override
    public void reset(){
        super.reset();
        pos.set(0,0,0);
        scale.set(1,1,1);
        rot.set(0,0,0);
        eye.set(0,0,1);
        lookat.set(0,0,0);
        lookmode=0;
        meshBlendIndex = -1;
        meshBlendWeight = 0;
        lightIntensity = 0f;
        this.mPath = null;
        this.path="";
        this.path_progress = 0f;
        this.path_binddir = 0;
        this.cpos = null;
    }
    @Override
    public void copyTo(McvImageFrame frame){
        super.copyTo(frame);
        Mcv3DFrame f2 = (Mcv3DFrame)frame;
        f2.pos.set(pos);
        f2.scale.set(scale);
        f2.rot.set(rot);
        f2.eye.set(eye);
        f2.lookat.set(lookat);
        f2.lookmode = lookmode;
        f2.meshBlendWeight = this.meshBlendWeight;
        f2.meshBlendIndex = this.meshBlendIndex;
        f2.lightIntensity = this.lightIntensity;
        f2.tmpTag = this.tmpTag;
        f2.path = this.path;
        f2.mPath = this.mPath;
        f2.path_binddir = this.path_binddir;
        f2.path_progress = this.path_progress;

        if(cpos==null) f2.cpos = null;
        else f2.cpos = new TGtPos(cpos);
    }
    @Override
    public void mul(float r){
        super.mul(r);
        pos.mul(r);
        scale.mul(r);
        rot.mul(r);
        eye.mul(r);
        lookat.mul(r);
        meshBlendWeight*=r;
        lightIntensity *= r;
        path_progress *= r;
    }
    @Override
    public void add(McvImageFrame frame){
        super.add(frame);
        Mcv3DFrame f2 = (Mcv3DFrame)frame;
        pos.add(f2.pos);
        scale.add(f2.scale);
        rot.add(f2.rot);
        eye.add(f2.eye);
        lookat.add(f2.lookat);
        meshBlendWeight += f2.meshBlendWeight;
        lightIntensity += f2.lightIntensity;
        path_progress += f2.path_progress;
    }
    @Override
    public boolean doInterCalc(McvImageFrame frame1, McvImageFrame frame2,float rate){
        boolean r = super.doInterCalc(frame1,frame2,rate);
        Mcv3DFrame t1 = (Mcv3DFrame)frame1;
        Mcv3DFrame t2 = (Mcv3DFrame)frame2;
        if(isInterCalc("pos3")) {
            sm.lerp(t1.pos, t2.pos, rate, this.pos);
            r = true;
        }
        if(isInterCalc("rot3")) {
            sm.lerp(t1.rot, t2.rot, rate, this.rot);
            r = true;
        }
        if(isInterCalc("scale3")) {
            sm.lerp(t1.scale, t2.scale, rate, this.scale);
            r = true;
        }
        return r;
    }



    public String path = "";
    public float path_progress = 0f;
    public int path_binddir = 0;//0无定向，1自转向，2反向
    public int tmpTag = 0;
    McvPath3D mPath = null;
}
