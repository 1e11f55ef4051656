/*
 * Keeps a camera as an eye point, a look-at target, a projection matrix (perspective or
 * orthographic), a view matrix and their product. Every method that changes the eye, the target or
 * the projection ends by calling initMatView, which rebuilds the view matrix and then the combined
 * matrix, so the combined matrix stays in step with the other fields. calcScreenPos uses the
 * combined matrix to map a world point to pixels. getRayFromScreen goes the other way, turning a
 * pixel into a world-space direction. The ray-casting scratch arrays are fields, so every call
 * reuses the same storage.
 */
package com.ralroren.mcsvr;

import android.opengl.Matrix;

public class TGtCamera {
    public TGtPos eye;      // 眼睛
    public TGtPos lookat;  // 目标


    private float mViewMatrix[] = new float[16]; // 视图矩阵
    private float mProjectionMatrix[] = new float[16];
    private float mMVPMatrix[] = new float[16]; // 总的矩阵
    private float fov = 45;

    public float ratio;   // 宽高比 宽/高
    public float near;    // 近点
    public float far;     // 远点


    float[] rayStart = new float[4];
    float[] rayEnd = new float[4];
    TGtPos rayOrigin = new TGtPos();
    TGtPos rayTarget = new TGtPos();
    float[] invViewMatrix = new float[16];
    float[] rayTmp = new float[4];

    private float screenwidth;
    private float screenheight;

    public float getScreenwidth() {
        return screenwidth;
    }

    public float getScreenheight() {
        return screenheight;
    }
    /**
     * The ratio set here is overwritten, because initMatProject receives ratio 0 and derives
     * 1920/1080 ≈ 1.778. The view is built once inside initMatProject and once more on the
     * following line.
     */
    public TGtCamera() {
        eye = new TGtPos(10,10,10);
        lookat = new TGtPos(0,0,0);
        ratio = 1;
        near = 0.1f;
        far = 100f;
        initMatProject(1920,1080,45);
        initMatView();
    }
    /**
     * Passing ratio 0 makes the full overload derive the aspect from the screen size. Near and far
     * come from McvDefault rather than from the fields.
     */
    public void initMatProject(float _screenwidth,float _screenheight,float fov) {
        initMatProject(_screenwidth,_screenheight,fov,0,
                McvDefault.getCameraNearLen(),
                McvDefault.getCameraFarLen());
    }

    public void initMatProject(float _screenwidth,float _screenheight,float _fov,float _ratio,float _near,float _far) {
        this.screenwidth=_screenwidth;
        this.screenheight=_screenheight;
        fov=_fov;
        // A ratio of 0 means "derive from the screen", which needs a nonzero screenheight.
        if (_ratio==0) ratio = screenwidth / screenheight;  // 宽高比 宽/高
        else ratio=_ratio;
        near = _near;    // 向屏幕外移近点
        far = _far;     // 向物体处移远点
        // Android's perspectiveM takes the field of view in degrees and fills all 16 entries,
        // replacing any earlier orthographic setup.
        Matrix.perspectiveM(mProjectionMatrix, 0, _fov, ratio, near, far);

        initMatView();
    }
    public void initMatProject(float _screenwidth,float _screenheight,float _fov,float _ratio) {
        initMatProject(_screenwidth,_screenheight,_fov,_ratio,
                McvDefault.getCameraNearLen(),
                McvDefault.getCameraFarLen());
    }

    public void initMatProjectOH(float _screenwidth,float _screenheight,float _fov,float _ratio,float _near,float _far) {
        this.screenwidth=_screenwidth;
        this.screenheight=_screenheight;
        fov=_fov;
        if (_ratio==0) ratio = screenwidth / screenheight;  // 宽高比 宽/高
        else ratio=_ratio;
        near = _near;    // 向屏幕外移近点
        far = _far;     // 向物体处移远点
        // The box is centred on the view axis at one world unit per pixel, so a width of 1920
        // spans -960..960. The stored ratio and fov play no part in this projection.
        Matrix.orthoM(mProjectionMatrix, 0,
                -screenwidth/2, screenwidth/2,
                -screenheight/2, screenheight/2,
                _near, _far);
        initMatView();
    }


    public void initMatView() {
        // The up vector is fixed at +Y, so an eye straight above or below the target along Y gives
        // a degenerate view.
        Matrix.setLookAtM(mViewMatrix,0,eye.x,eye.y,eye.z,lookat.x,lookat.y,lookat.z,0f,1.0f,0f);
        // 矩阵相乘，前矩阵(相机视截体)*后矩阵(物体)=结果矩阵(最终矩阵)
        // 注意矩阵相乘的方向
        Matrix.multiplyMM(mMVPMatrix, 0, getProjectionMatrix(), 0, getViewMatrix(), 0);
    }


    public void setNearFar(float _near,float _far) {
        this.near=_near;
        this.far=_far;
        // This always rebuilds a perspective projection from the stored fov and ratio, even after
        // initMatProjectOH.
        Matrix.perspectiveM(mProjectionMatrix, 0, fov, ratio, near, far);
        initMatView();
    }

    /**
     * Returns the live array, so a caller that writes to it changes the camera's state until the
     * next rebuild.
     */
    public float[] getViewMatrix() {
        return mViewMatrix;
    }

    public void getViewMatrix(float[] outMatrix) {
        System.arraycopy(mViewMatrix,0,outMatrix,0,16);
    }

    public float[] getMVPMatrix() {
        return mMVPMatrix;
    }

    public float[] getProjectionMatrix() {
        return mProjectionMatrix;
    }

    public void getProjectionMatrix(float[] outMatrix) {
        System.arraycopy(mProjectionMatrix,0,outMatrix,0,16);
    }

    public void setEye(float eyeX, float eyeY, float eyeZ) {
        eye.set(eyeX, eyeY, eyeZ);
        initMatView();
    }
    public void setLookat(float x, float y, float z) {
        lookat.set(x, y, z);
        initMatView();
    }

    public void setLook(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ) {
        eye.set(eyeX, eyeY, eyeZ);
        lookat.set(centerX, centerY, centerZ);
        initMatView();
    }
    public void setLook(TGtPos _eye, TGtPos _lookat) {
        eye.set(_eye);
        lookat.set(_lookat);
        initMatView();
    }

    public float getFov() {
        return fov;
    }

    public float getAspec() {
        return ratio;
    }

    /**
     * Copies the screen size, fov and aspect, but near and far come from McvDefault, not from the
     * other camera, and the result is always perspective. setLook copies the coordinates, so the
     * two cameras share no TGtPos.
     */
    public void copyFrom(TGtCamera otherCamera) {
        this.initMatProject(
                otherCamera.screenwidth,otherCamera.screenheight,
                otherCamera.fov,otherCamera.getAspec());
        setLook(otherCamera.eye,otherCamera.lookat);
    }

    public float getNear() {
        return near;
    }
    boolean calcScreenPos(TGtPos worldPos,TGtPos screenPos) {
        float[] _pos =worldPos.tovec4();
        float[] outpos=new float[4];

        Matrix.multiplyMV(outpos, 0, this.getMVPMatrix(),0,_pos,0);

        // This is the perspective divide into normalized device coordinates, -1..1 on each axis.
        float x=outpos[0]/outpos[3];
        float y=outpos[1]/outpos[3];
        float z=outpos[2]/outpos[3];
        screenPos.x=x;
        screenPos.y=y;
        screenPos.z=z; //不需要的话不用算

        // 画面为 -1 1  换算为 0-100%
        screenPos.x = (screenPos.x + 1) / 2;
        // The value is flipped so that pixel rows grow downward. On a 1920x1080 screen, NDC (0,0)
        // maps to (960,540) and NDC (1,1) maps to (1920,0).
        screenPos.y = 1 - (screenPos.y + 1) / 2; // y方向画面上为 -，下为 +
        // 分辨率 乘实际高宽
        screenPos.x *= this.screenwidth;
        screenPos.y *=this.screenheight;
        return true;
    }

    // 屏幕点击处发射射线，ret 返回世界坐标下射线的单位方向
    boolean getRayFromScreen(float touchX,float touchY,TGtPos ret) {
        // Entries 0 and 5 are used as divisors below, so zero would mean no usable projection.
        if (mProjectionMatrix[0]==0) return false;
        if (mProjectionMatrix[5]==0) return false;
        // A pixel becomes NDC. For example, touchX 1920 gives 1, and touchY 0 gives +1 because the
        // screen y axis points down.
        float touchpx=2*touchX/screenwidth-1;  // 0-1920->-1-1
        float touchpy=-2*touchY/screenheight+1;// 0-1080->1--1

        // For a perspective matrix, entry 0 is f/aspect and entry 5 is f. Dividing undoes the
        // projection, giving the view-space x and y of the touched point on the plane z=-1.
        float w=touchpx/mProjectionMatrix[0];
        float h=touchpy/mProjectionMatrix[5];
        // In view space the eye sits at the origin, looking down -Z.
        rayOrigin.set(0,0,0);
        rayTarget.set(w,h,-1);
        // The inverse of the view matrix maps view-space points to world space. The difference of
        // the two mapped points, once normalized, is the ray direction, and its origin is the eye.
        Matrix.invertM(invViewMatrix, 0, mViewMatrix, 0);

        rayOrigin.tovec4(rayTmp);
        Matrix.multiplyMV(rayStart, 0, invViewMatrix, 0, rayTmp, 0);
        rayTarget.tovec4(rayTmp);
        Matrix.multiplyMV(rayEnd, 0, invViewMatrix, 0, rayTmp, 0);
        ret.set(rayEnd[0] - rayStart[0], rayEnd[1] - rayStart[1], rayEnd[2] - rayStart[2]);
        ret.normalize();

        return true;
    }

    float getLookLength() {
        return sm.getLength(this.eye,this.lookat);
    }
}
