/*
 * Static math helpers for Android graphics code: degree/radian conversion, distances,
 * interpolation, quad UV mapping, color blending, 4x4 matrix composition over
 * android.opengl.Matrix, ray/triangle picking, sphere/triangle collision and a two-body velocity
 * exchange. Most 3D routines avoid allocation by taking TGtPos temporaries from a 64-slot pool.
 * Callers bracket that use with beginGetP/endGetP, which lock crStack, save the pool index for the
 * current nesting depth and restore it on exit, so those temporaries are reused afterwards. Static
 * scratch buffers such as vecIn/vecOut, mulMat1/mulMat2, edge1, tmpP, tmpS and tmpQ, the
 * getm1..getm5 matrices and the line buffer are shared by every caller, so anything left in them
 * is overwritten by the next call that uses them.
 */
package com.ralroren.mcsvr;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.Matrix;

public class sm {
static public final TGtPos upDir = new TGtPos(0,1,0);
static public final float PI = 3.1415926f;
static public final float PI2 = PI * 2;
static public final float MIN_FLOAT = 0.000003f;
/**
 * Scratch vectors owned by the two isInTriangle overloads; tmpP also ends up holding dir scaled by
 * the hit distance.
 */
private static TGtPos edge1=new TGtPos(),edge2=new TGtPos(),tmpP=new TGtPos(),tmpS=new TGtPos(),tmpQ=new TGtPos();
/**
 * Homogeneous input and output for the transform family; every call overwrites both.
 */
static float[] vecIn=new float[4],vecOut=new float[4];
static public float a2r(float val){
    return val * 3.1415926f / 180;
}
static public float d2f(final double db){
    // Doubles whose magnitude is below 1e-7 collapse to exactly 0, so tiny rounding residue never
    // reaches float callers.
    if(db > -0.0000001 && db < 0.0000001){
        return 0;
    } else {
        return (float)db;
    }
}
static public float r2a(float rad){
    return rad * 180 / 3.1415926f;
}
static public float sin(float degree){
    return (float)Math.sin(a2r(degree));
}
static public float cos(float degree){
    return (float)Math.cos(a2r(degree));
}
static public float getLength(PointF p0,PointF p1){
    return (float) Math.sqrt((p0.x-p1.x)*(p0.x-p1.x) + (p0.y-p1.y)*(p0.y-p1.y));
}
static public float getLength(float x0,float y0,float x1,float y1){
    return (float) Math.sqrt((x0-x1)*(x0-x1) + (y0-y1)*(y0-y1));
}
static public float getLength(float x0,float y0,float z0,float x1,float y1,float z1){
    return (float) Math.sqrt( (x0-x1)*(x0-x1) + (y0-y1)*(y0-y1) + (z0-z1)*(z0-z1) );
}
static public float getLength(float x,float y){
    return (float) Math.sqrt(x*x + y*y);
}
static public float getLength(float x,float y,float z){
    return (float) Math.sqrt(x*x + y*y + z*z);
}
static public float getLength2(TGtPos p1,TGtPos p2){
    return (p1.x-p2.x)*(p1.x-p2.x) + (p1.y-p2.y)*(p1.y-p2.y) + (p1.z-p2.z)*(p1.z-p2.z);
}
static public float getLength2(float x,float y,float z,float x2,float y2,float z2){
    return (x-x2)*(x-x2) + (y-y2)*(y-y2) + (z-z2)*(z-z2);
}
static public float getLength2(float x,float y,float x2,float y2){
    return (x-x2)*(x-x2) + (y-y2)*(y-y2);
}
/**
 * Chebyshev distance, the larger of the two axis gaps: (0,0) to (3,-5) gives 5.
 */
static public float getAbsLength(float x,float y,float x2,float y2){
    float lt = Math.abs(x-x2);
    float rt = Math.abs(y-y2);
    if(lt > rt){
        return lt;
    } else {
        return rt;
    }
}
static public float getAbsLength(PointF a,PointF b){
    final float lt = Math.abs(a.x - b.x);
    final float rt = Math.abs(a.y - b.y);
    if(lt > rt){
        return lt;
    } else {
        return rt;
    }
}
/**
 * Same largest-axis-gap rule as the 2D versions, extended to z.
 */
static public float getAbsLength(TGtPos a,TGtPos b){
	float l = Math.abs(a.x - b.x);
	float ly = Math.abs(a.y - b.y);
	float lz = Math.abs(a.z - b.z);
	if(l < ly){
		l = ly;
	}
    return l < lz ? lz : l;
}
static public float getAbsLength(float x,float y,float z,float x2,float y2,float z2){
    float ret=Math.abs(x-x2);
    float ry=Math.abs(y-y2);
    float rz=Math.abs(z-z2);
    if(ry > ret){
        ret = ry;
    }
    return rz > ret ? rz : ret;
}

static public float lerp(float src,float dest,float curT){
    return (1 - curT) * src + curT * dest;
}
/**
 * Linear remap of val from the range val1..val2 onto minRet..maxRet: val 5 in 0..10 mapped to
 * 0..100 gives 50. Equal val1 and val2 divide by zero, giving infinity or NaN as float division
 * does.
 */
static public float lerp(float val,float val1,float val2,float minRet,float maxRet){
    return minRet + (maxRet-minRet)*(val-val1)/(val2-val1);
}
static public float cross2D(float x0,float y0,float x1,float y1){
    return x0 * y1 - y0 * x1;
}
static public float cross2D(PointF p0,PointF p1){
    return p0.x * p1.y - p0.y * p1.x;
}
/**
 * Sine of the signed angle between the two vectors, the cross product divided by both lengths;
 * returns 0 when either vector has zero length instead of dividing by zero.
 */
static public float cross2DNormalize(float x0,float y0,float x1,float y1){
	float d = getLength(x0, y0);
	if(d==0){
		return 0;
	}
	float l = getLength(x1, y1);
	if(l==0){
		return 0;
	}
	return (x0*y1-y0*x1) / (d*l);
}
static public void add2D(PointF a,PointF b){
    a.x += b.x;
    a.y += b.y;
}
static public void sub2D(PointF a,PointF b){
    a.x -= b.x;
    a.y -= b.y;
}
static public void mul2D(PointF a,float v){
    a.x *= v;
    a.y *= v;
}
/**
 * Accepts the quad when edge p0-p1 and edge p3-p2 have equal length within 1e-5 and their cross
 * product is within 1e-4 of zero, so opposite edges pointing in opposite directions also pass.
 */
static public boolean isParallelQuad(PointF[] p){
    float w = getLength(p[0], p[1]);
    float h = getLength(p[3], p[2]);
    if(Math.abs(w-h) > 0.00001f){
        return false;
    }
    if(Math.abs(cross2D(p[0].x-p[1].x,p[0].y-p[1].y,p[3].x-p[2].x,p[3].y-p[2].y)) > 0.0001f){
        return false;
    }
    return true;
}
static public PointF calcUV2(PointF[] p,float uu,float vv){
    PointF ret=new PointF();
    calcUV2(p, uu, vv,ret);
    return ret;
}
// Bilinear interpolation of the quad's corners at (uu, vv)
static public PointF calcUV2(PointF[] p,float uu,float vv,PointF ret){
    // Corner weights put p[0] at (0,0), p[1] at (1,0), p[2] at (1,1) and p[3] at (0,1); for
    // example uu=0.5, vv=0 gives the midpoint of p[0] and p[1].
    float f1=1-uu;
    float f2=1-vv;
    float v1=f1*f2;
    float v2=f2*uu;
    float v3=f1*vv;
    float v4=uu*vv;
    float x=p[0].x * v1 + p[1].x * v2 + p[2].x * v4 + p[3].x * v3;
    float y=p[0].y * v1 + p[1].y * v2 + p[2].y * v4 + p[3].y * v3;
    ret.x = x;
    ret.y = y;
    return ret;
}
// Inverse bilinear mapping: solves the quadratic for v, then derives u
static public PointF getQuadUV(PointF[] pt,float x,float y){
    float v;
    float dx1 = pt[1].x - pt[0].x;
    float dx2 = pt[3].x - pt[0].x;
    float dx3 = pt[0].x - pt[1].x;
    float dx4 = pt[3].x - pt[2].x;
    float dx = dx3 - dx4;
    float ddx = x - pt[0].x;
    float dy1 = pt[1].y - pt[0].y;
    float dy2 = pt[3].y - pt[0].y;
    float dy3 = pt[0].y - pt[1].y;
    float dy4 = pt[3].y - pt[2].y;
    float dy = dy3 - dy4;
    float ddy = y - pt[0].y;
    // b2minac4, bbb2 and ccc are the a, b and c coefficients of a quadratic in v, built from 2D
    // cross products of the edge vectors and the offset of (x, y) from pt[0].
    float b2minac4=cross2D(dx2,dy2,dx,dy);
    float bbb2=cross2D(dx,dy,ddx,ddy)-cross2D(dx1,dy1,dx2,dy2);
    float ccc=cross2D(dx1,dy1,ddx,ddy);
    // When a is zero the equation is linear and v is -c/b; otherwise only the root with the minus
    // sign is taken. A negative discriminant makes sqrt return NaN.
    if(b2minac4==0){
        v = -ccc / bbb2;
    } else {
        v=(float)(-bbb2-Math.sqrt(bbb2*bbb2-4*b2minac4*ccc))*0.5f/b2minac4;
    }

    float u1a=dx1+dx*v;
    float u1b=dy1+dy*v;
    float u;
    // u is solved from whichever axis has the larger denominator, to keep the division away from
    // values near zero.
    if(Math.abs(u1a)>Math.abs(u1b)){
        u = (ddx-dx2*v) / u1a;
    } else {
        u = (ddy-dy2*v) / u1b;
    }

    PointF ret=new PointF();
    ret.x = u;
    ret.y = v;
    return ret;
}
/**
 * rate 0 yields from and rate 1 yields to; rate 0.5 gives fromWeight (int)127.5 = 127 and toWeight
 * 128. Each ARGB channel is mixed separately with integer division by 255.
 */
static public int blendColor(int from,int to,float rate){
    int toRed = to >> 16 & 0xff;
    int fromWeight = (int)((1.0 - rate) * 255.0 + 0.00001f);
    int toWeight = 255 - fromWeight;
    return Color.argb(((from >> 24 & 0xff) * fromWeight + (to >> 24 & 0xff) * toWeight) / 255,
            ((from >> 16 & 0xff) * fromWeight + toRed * toWeight) / 255,
            ((from >> 8 & 0xff) * fromWeight + (to >> 8 & 0xff) * toWeight) / 255,
            ((from & 0xff) * fromWeight + (to & 0xff) * toWeight) / 255);
}
static public void copyMatrix(float[] src,float[] dst){
    System.arraycopy(src, 0, dst, 0, 16);
}
static public void matCopy(float[] src,float[] dst){
    System.arraycopy(src, 0, dst, 0, 16);
}
/**
 * Treats p as a point (w = 1) and keeps only x, y and z of the result; a null p is ignored.
 */
static public void transform(float[] m,TGtPos p){
    if(p==null){
        return;
    }
    vecIn[0] = p.x;
    vecIn[1] = p.y;
    vecIn[2] = p.z;
    vecIn[3] = 1;
    android.opengl.Matrix.multiplyMV(vecOut, 0, m, 0, vecIn, 0);

    p.x = vecOut[0];
    p.y = vecOut[1];
    p.z = vecOut[2];
}

static public void transform(float[] m,TGtPos p,TGtPos ret){
    vecIn[0] = p.x;
    vecIn[1] = p.y;
    vecIn[2] = p.z;
    vecIn[3] = 1;
    android.opengl.Matrix.multiplyMV(vecOut, 0, m, 0, vecIn, 0);

    ret.x = vecOut[0];
    ret.y = vecOut[1];
    ret.z = vecOut[2];
}
/**
 * Divides x and y by the output w but leaves z undivided; a w of zero gives infinite or NaN
 * coordinates.
 */
static public void transformProj(float[] m,TGtPos p,TGtPos ret){
    vecIn[0] = p.x;
    vecIn[1] = p.y;
    vecIn[2] = p.z;
    vecIn[3] = 1;
    android.opengl.Matrix.multiplyMV(vecOut, 0, m, 0, vecIn, 0);

    ret.x = vecOut[0] / vecOut[3];
    ret.y = vecOut[1] / vecOut[3];
    ret.z = vecOut[2];
}
/**
 * Transforms p as a point, then subtracts the transformed origin, cancelling the matrix's
 * translation so p is treated as a direction.
 */
static public void transformVec(float[] m,TGtPos p){
    vecIn[0] = p.x;
    vecIn[1] = p.y;
    vecIn[2] = p.z;
    vecIn[3] = 1;
    android.opengl.Matrix.multiplyMV(vecOut, 0, m, 0, vecIn, 0);
    p.x = vecOut[0];
    p.y = vecOut[1];
    p.z = vecOut[2];
    vecIn[0] = 0;
    vecIn[1] = 0;
    vecIn[2] = 0;
    vecIn[3] = 1;
    android.opengl.Matrix.multiplyMV(vecOut, 0, m, 0, vecIn, 0);
    p.x -= vecOut[0];
    p.y -= vecOut[1];
    p.z -= vecOut[2];
}
/**
 * The lock guarding the temporary pool; its lock count is the nesting depth that beginGetP/endGetP
 * use as an index.
 */
public static Lock crStack=new Lock();
/**
 * Saved pool index for each nesting depth, written by beginGetP and read back by endGetP.
 */
public static int mStackTmpPos[]=new int[1000];

public static boolean mIsStackError=false;
/**
 * Must be paired with endGetP, typically in a finally block. Only the outermost level rewinds the
 * pool to 0, so nested helpers such as calcNormal get slots after their caller's.
 */
public static void beginGetP(){
    crStack.lock();
    int lc=crStack.getLockCount();
    if(lc>=10&&!mIsStackError){
    	sa.ps("ERROR STACK!");
        sa.printStack();
    }
    if(lc==1){
    	mTmpPosIndex=0;
    }
    mStackTmpPos[lc]=mTmpPosIndex;
}
public static void endGetP() {
	// Reads the depth before unlocking so it restores the index saved at this same level,
	// releasing every temporary taken since the matching beginGetP.
	int lc=crStack.getLockCount();
    mTmpPosIndex=mStackTmpPos[lc];
    crStack.unlock();
}
public static TGtPos getP(){
    return getTmpPos();
}
/**
 * Returns a pool temporary copied from arg, or cleared when arg is null.
 */
public static TGtPos getP(TGtPos arg){
	TGtPos ret = getTmpPos();
	if(arg==null){
		ret.clear();
	}else{
		ret.set(arg);
	}
    return ret;
}
private static TGtPos[] mTmpPos=null;
private static int mTmpRectIndex=-1;
private static TGtRect[] mTmpRect=null;
/**
 * An index outside the existing pool is ignored; before the pool exists the index is reset to 0
 * whatever idx is.
 */
public static void resetTmpPosIndex(int idx){
	if(mTmpPos==null){
		mTmpPosIndex=0;
	}else{
		if(idx<0||idx>=mTmpPos.length){
			return;
		}else{
			crStack.lock();
			mTmpPosIndex=idx;
			crStack.unlock();
		}
	}
}
public static int getTmpPosIndex(){
	return mTmpPosIndex;
}
static int mTmpPosIndex=0;
/**
 * Builds the 64-slot pool lazily on first use; out-of-range indexes return null instead of
 * throwing.
 */
private static TGtPos getTmpPos(int idx){
	if(mTmpPos==null){
    	mTmpPos=new TGtPos[64];
    	for(int i=0;i<mTmpPos.length;i++){
    		mTmpPos[i]=new TGtPos();
    	}
    }
	if(idx>=0&&idx<mTmpPos.length){
		return mTmpPos[idx];
	}else{
		return null;
	}
}
private static TGtPos getTmpPos(){
    // Synchronizes on the same crStack object, pre-increments and then hands out the slot, so the
    // first getP after a reset receives slot 1. Past slot 63 it returns null.
    synchronized (crStack) {
    	mTmpPosIndex++;
		if(mTmpPosIndex>=30){
			sa.dbg();
		}
		return getTmpPos(mTmpPosIndex);
	}
}
public static void resetTmpRect(){
	mTmpRectIndex=-1;
}
/**
 * Pre-increments, so the first call after resetTmpRect returns slot 0. Once all 16 slots are
 * handed out it returns null until resetTmpRect is called.
 */
public static TGtRect getTmpRect(){
	if(mTmpRect!=null&&mTmpRectIndex+1>=mTmpRect.length){
		return null;
	}
	return getTmpRect(++mTmpRectIndex);
}
public static TGtRect getTmpRect(int idx){
	if(mTmpRect==null){
		mTmpRect=new TGtRect[16];
		for(int i=0;i<mTmpRect.length;i++){
			mTmpRect[i]=new TGtRect();
		}
	}
	if(idx>=0&&idx<mTmpRect.length){
		return mTmpRect[idx];
	}else{
		return null;
	}
}
/**
 * Copy buffers for the in-place matrix operations below: multiplyMM's result must not overlap its
 * inputs, so m is first copied into mulMat1.
 */
private static float [] mulMat1=new float[16];
private static float [] mulMat2=new float[16];
/**
 * m becomes T * m, so the translation is applied to column vectors after m's existing transform.
 */
public static void matTranslate(float[] m,float x,float y,float z){
    copyMatrix(m, mulMat1);
    android.opengl.Matrix.setIdentityM(mulMat2, 0);
    android.opengl.Matrix.translateM(mulMat2, 0, x, y, z);

    android.opengl.Matrix.multiplyMM(m, 0, mulMat2, 0, mulMat1, 0);
}
/**
 * m becomes m * T, so the translation is applied before m's existing transform.
 */
public static void matTranslateFront(float[] m,float x,float y,float z){
    copyMatrix(m, mulMat1);
    android.opengl.Matrix.setIdentityM(mulMat2, 0);
    android.opengl.Matrix.translateM(mulMat2, 0, x, y, z);

    android.opengl.Matrix.multiplyMM(m, 0, mulMat1, 0, mulMat2, 0);
}
public static void matScale(float[] m,float sx,float sy,float sz){
    copyMatrix(m, mulMat1);
	android.opengl.Matrix.setIdentityM(mulMat2, 0);
    android.opengl.Matrix.scaleM(mulMat2, 0, sx, sy, sz);

	android.opengl.Matrix.multiplyMM(m, 0, mulMat2, 0, mulMat1, 0);
}
public static void matScaleFront(float[] m,float sx,float sy,float sz){
    copyMatrix(m, mulMat1);
    android.opengl.Matrix.setIdentityM(mulMat2, 0);
    android.opengl.Matrix.scaleM(mulMat2, 0, sx, sy, sz);

    android.opengl.Matrix.multiplyMM(m, 0, mulMat1, 0, mulMat2, 0);
}

public static void matScaleInit(float[] m,float sx,float sy,float sz){
	android.opengl.Matrix.setIdentityM(m, 0);
    android.opengl.Matrix.scaleM(m, 0, sx, sy, sz);
}
public static void matTransInit(float[] m,float tx,float ty,float tz){
	android.opengl.Matrix.setIdentityM(m, 0);
    android.opengl.Matrix.translateM(m, 0, tx, ty, tz);
}
public static void matRotate(float[] m,float angle,float x,float y,float z){
    copyMatrix(m, mulMat1);
    android.opengl.Matrix.setIdentityM(mulMat2, 0);
    android.opengl.Matrix.rotateM(mulMat2, 0, angle, x, y, z);
    android.opengl.Matrix.multiplyMM(m, 0, mulMat2, 0, mulMat1, 0);
}
public static void matRotateFront(float[] m,float angle,float x,float y,float z){
    copyMatrix(m, mulMat1);
    android.opengl.Matrix.setIdentityM(mulMat2, 0);
    android.opengl.Matrix.rotateM(mulMat2, 0, angle, x, y, z);
    android.opengl.Matrix.multiplyMM(m, 0, mulMat1, 0, mulMat2, 0);
}
public static void matInitRotate(float[] m,float angle,float x,float y,float z){
	android.opengl.Matrix.setIdentityM(m, 0);
    android.opengl.Matrix.rotateM(m, 0, angle, x, y, z);
}
/**
 * Each matRotate premultiplies, so m ends as Ry * Rx * Rz * m: the Z rotation acts on vectors
 * first, then X, then Y. Zero angles are skipped.
 */
public static void matRotateZXY(float[] m,float fx,float fy,float fz){
	if(fz!=0){
        matRotate(m, fz, 0.0f, 0.0f, 1.0f);
    }
    if(fx!=0){
        matRotate(m, fx, 1.0f, 0.0f, 0.0f);
    }
    if(fy!=0){
    	matRotate(m, fy, 0.0f, 1.0f, 0.0f);
    }
}
public static void matIdentiy(float[] m){
    android.opengl.Matrix.setIdentityM(m, 0);
}
public static void matProjectView(float[] out,float[] projM,float[] viewM){
    android.opengl.Matrix.multiplyMM(out, 0, projM, 0, viewM, 0);
}
/**
 * viewProjM becomes (projM * viewM) * old viewProjM.
 */
public static void mulProjectView(float[] viewProjM,float[] projM,float[] viewM){
    copyMatrix(viewProjM, mulMat1);
    android.opengl.Matrix.multiplyMM(mulMat2, 0, projM, 0, viewM, 0);
    android.opengl.Matrix.multiplyMM(viewProjM, 0, mulMat2, 0, mulMat1, 0);
}
/**
 * left becomes right * left; matMulRight below gives left * right.
 */
public static void matMulLeft(float[] left,float[] right){
    copyMatrix(left, mulMat1);
    android.opengl.Matrix.multiplyMM(left, 0, right, 0, mulMat1, 0);
}
public static void matMulRight(float[] left,float[] right){
    copyMatrix(left, mulMat1);
    android.opengl.Matrix.multiplyMM(left, 0, mulMat1, 0, right, 0);
}
/**
 * produc must be a different array from left and right, since no copy is made here.
 */
public static void matMulMM(float[] produc,float[] left,float[] right){
    android.opengl.Matrix.multiplyMM(produc, 0, left, 0, right, 0);
}
static public void ps(String name,float[] m){
	sa.ps("%s%f,%f,%f,%f  %f,%f,%f,%f  %f,%f,%f,%f  %f,%f,%f,%f",name
    ,m[0],m[1],m[2],m[3],m[4],m[5],m[6],m[7]
    ,m[8],m[9],m[10],m[11],m[12],m[13],m[14],m[15]
    );
}
static public void ps(String name,TGt3DQuad quad){
	sa.ps("%s p0=%f,%f,%f p1=%f,%f,%f p2=%f,%f,%ff p3=%f,%f,%f",name
    ,quad.p[0].x,quad.p[0].y,quad.p[0].z,quad.p[1].x,quad.p[1].y,quad.p[1].z
    ,quad.p[2].x,quad.p[2].y,quad.p[2].z,quad.p[3].x,quad.p[3].y,quad.p[3].z
    );
}

static public float getLength(TGtPos p0,TGtPos p1){
    return (float) Math.sqrt((p0.x-p1.x)*(p0.x-p1.x) + (p0.y-p1.y)*(p0.y-p1.y)
            + (p0.z-p1.z)*(p0.z-p1.z));
}
static float[] mFloatBuf=null;
public static int m_lineIndex=-1;
public static float[] getFloatBuf(){
    if(mFloatBuf==null){
        mFloatBuf=new float[10000];
    }
    return mFloatBuf;
}
/**
 * Starts a new segment list at index 0 as a zero-length segment at (x, y); each segment takes four
 * floats, x0, y0, x1, y1.
 */
public static int makeBufMoveTo(float x,float y){
    float[] buf=getFloatBuf();
    m_lineIndex = 0;
    buf[m_lineIndex * 4 + 0] = x;
    buf[m_lineIndex * 4 + 1] = y;
    buf[m_lineIndex * 4 + 2] = x;
    buf[m_lineIndex * 4 + 3] = y;
    return m_lineIndex;
}
/**
 * Closes the current segment at (x, y) and opens the next one from the same point. After
 * moveTo(0,0) and lineTo(3,4) the buffer starts 0,0,3,4,3,4 and the index is 1. It reads mFloatBuf
 * directly, so makeBufMoveTo must come first.
 */
public static int makeBufLineTo(float x,float y){
    float[] buf=mFloatBuf;
    // With 10000 floats, the call fails and returns -1 once the current index reaches 2499.
    if((m_lineIndex+1) * 4 >= buf.length){
        return -1;
    }
    buf[m_lineIndex * 4 + 2] = x;
    buf[m_lineIndex * 4 + 3] = y;
    m_lineIndex++;
    buf[m_lineIndex * 4 + 0] = x;
    buf[m_lineIndex * 4 + 1] = y;
    return m_lineIndex;
}
private static float[] tmpMat1=new float[16];
/**
 * getm1 to getm5 each return one fixed shared 16-float matrix; callers must not keep results in
 * them across calls that might use the same one.
 */
static public float[] getm1(){
    return tmpMat1;
}
private static float[] tmpMat2=new float[16];
static public float[] getm2(){
    return tmpMat2;
}
private static float[] tmpMat3=new float[16];
static public float[] getm3(){
    return tmpMat3;
}
private static float[] tmpMat4=new float[16];
static public float[] getm4(){
    return tmpMat4;
}
private static float[] tmpMat5=new float[16];
static public float[] getm5(){
    return tmpMat5;
}
/**
 * Normal is (p2 - p1) x (p3 - p1), normalized; counter-clockwise corners give the right-hand-rule
 * normal.
 */
public static void calcNormal(TGtPos ret,TGtPos p1,TGtPos p2,TGtPos p3){
	sm.beginGetP();
	TGtPos e1=sm.getP();
	TGtPos e2=sm.getP();
    e1.set(p2);
    e1.sub(p1);
    e2.set(p3);
    e2.sub(p1);
    cross3d(ret,e1,e2);
    sm.endGetP();
    ret.normalize();
}
// Squared distance from a point to a segment
static public float getDistance2(float sx,float sy,float start1x,float start1y,float start2x,float start2y){
    float v1x = start2x - start1x;
    float v1y = start2y - start1y;
    float v2x = sx - start1x;
    float v2y = sy - start1y;
    // t is the projection of the point onto the segment direction, scaled by the segment's length.
    float t = sm.dot2d(v1x, v1y, v2x, v2y);
    float d = 0;
    // t <= 0 means the nearest point is start1, which also covers a zero-length segment.
    if(t <= 0){
        d = dot2d(v2x,v2y,v2x,v2y);
    } else {
        float len2 = getLength2(start2x,start2y,start1x,start1y);
        if(t >= len2){
            d = getLength2(sx,sy,start2x,start2y);
        } else {
            // Interior case: |v2|^2 - t^2/len2. Segment (0,0)-(10,0) and point (5,3) give t = 50,
            // len2 = 100, 34 - 25 = 9.
            d = dot2d(v2x,v2y,v2x,v2y) - t * t / len2;
        }
    }
    return (d);
}

/**
 * Exact collinearity test; with float rounding, nearly collinear points give false.
 */
static public boolean isLine(float aX,float aY,float bX,float bY,float cX,float cY){
	float ab=cross2D(bX-aX,bY-aY,cX-aX,cY-aY);
	return ab==0;
}

static public float dot2d(float vax,float vay,float vbx,float vby){
    return vax*vbx+vay*vby;
}

/**
 * Rotates in the xy plane by minus degree: (1,0) at 90 degrees becomes about (0,-1).
 */
public static void rot(TGtPos pos,float degree){
	float ang = PI*degree/180;
	float sin = (float) Math.sin(ang);
	float cos = (float) Math.cos(ang);
	
	float x = pos.x;
	float y = pos.y;
	float tx = x * cos + y * sin;
	float ty = -x * sin + y * cos;
	pos.x = tx;
	pos.y = ty;
}

/**
 * ret must be a different object from p0 and p1, because ret.x is written before the inputs' x is
 * read for ret.y and ret.z.
 */
public static void cross3d(TGtPos ret,TGtPos p0,TGtPos p1){
	TGtPos p0_t=p0;
	TGtPos p1_t=p1;
	ret.x = p0_t.y * p1_t.z - p0_t.z * p1_t.y;
	ret.y = p0_t.z * p1_t.x - p0_t.x * p1_t.z;
	ret.z = p0_t.x * p1_t.y - p0_t.y * p1_t.x;
}
public static float dot3d(TGtPos p0,TGtPos p1){
	return p0.x*p1.x+p0.y*p1.y+p0.z*p1.z;
}
// Angle in degrees between two vectors; both are normalized in place
public static float getVecAngle(TGtPos from,TGtPos to,TGtPos direction,boolean positive){
	// The caller's from and to are scaled to unit length here; if either has zero length nothing
	// is scaled and 0 is returned.
	float flen=from.length();
	float tlen=to.length();
	if(flen!=0&&tlen!=0){
		from.mul(1/flen);
		to.mul(1/tlen);
	}else{
		return 0;
	}
	beginGetP();
	try {
		TGtPos tmpPos = getP();
		cross3d(tmpPos,from,to);
		float plen=tmpPos.length();
		// The sign of the cross product along direction sets the sign of the result; for example
		// (1,0,0) to (0,1,0) with direction (0,0,1) gives 90, and with (0,0,-1) gives -90.
		float isSame = dot3d(tmpPos, direction);
		float dir=1;
		if(isSame<0){
			dir=-1;
		}else if(isSame==0){
			dir=0;
		}
		float clen=tmpPos.length();
		// asin alone only covers 0..90 degrees, so a negative dot, an obtuse angle, maps r to PI -
		// r.
		float dot = dot3d(from,to);
		if(clen!=0){
			float r = (float) Math.asin(sa.clamp(clen,-1,1));
			if(Float.isNaN(r)){
				sa.dbg();
			}
			r = r2a(dot<0?((clen<0?-PI:PI)-r):r);
			if(dir<0){
				r=-r;
			}
			return r;
		}else{
			// A zero cross product means parallel vectors: opposite ones give 180 or -180 by the
			// positive flag, same-direction ones give 0.
			if(dot<0){
				return positive?180:-180;
			}else{
				return 0;
			}
		}
	} finally {
		endGetP();
	}
}
// Ray/triangle intersection; fills the pick result on a hit in front of the eye
public static boolean isInTriangle(TGtPos pVertex0, TGtPos pVertex1, TGtPos pVertex2,
		TRayPickInfo mRpi) {
	// Moller-Trumbore test: a determinant near zero means the ray is parallel to the triangle's
	// plane.
	edge1.set(pVertex1); edge1.sub(pVertex0);
	edge2.set(pVertex2); edge2.sub(pVertex0);

	cross3d(tmpP, mRpi.dir,edge2);
	float det = dot3d(tmpP,edge1);

    if (det > -0.00001f && det < 0.000001f) {
    	return false;
    }
    
    float inv_det = 1.0f / det;
    
    tmpS.set(mRpi.eye); tmpS.sub(pVertex0);
    // u and v are the barycentric weights of pVertex1 and pVertex2; each must lie in 0..1 and
    // their sum must not exceed 1.
    float u= dot3d(tmpS, tmpP) * inv_det;
    if(u< 0.0f||u> 1.0f) {    	
    	return false;
    }
    
    cross3d(tmpQ,tmpS, edge1);
    float v = dot3d(mRpi.dir,tmpQ) * inv_det;

    if(v< 0.0f || v> 1.0f) {
    	return false;
    }
    
    float w=1.0f-(u+v);
    if(w<0||w>1){
    	return false;
    }
    
    // t is the hit distance in units of dir's length; hits at or behind the eye are rejected. On a
    // miss mRpi is left unchanged.
    float t=inv_det*dot3d(edge2,tmpQ);
    
    if(t<0.00001f){    	
    	return false;
    }
    
    if(mRpi.pickpos==null){
    	mRpi.pickpos = new TGtPos();    	
    }


    // pickpos = eye + dir * t, reusing tmpP because it is no longer needed.
    mRpi.pickpos.set(mRpi.eye);
    
    tmpP.set(mRpi.dir);
    tmpP.mul(t);
    mRpi.pickpos.add(tmpP);

    mRpi.picklen = t;
    mRpi.picku = u;
    mRpi.pickv = v;
    mRpi.isPick=true;
    return true;	
}

// Ray/triangle intersection; allowBehind also accepts hits behind the origin
public static boolean isInTriangle(TGtPos pVertex0,TGtPos pVertex1,TGtPos pVertex2,
		TGtPos origin,TGtPos dir,TGtPos pickpos,boolean allowBehind){
	edge1.set(pVertex1); edge1.sub(pVertex0);
	edge2.set(pVertex2); edge2.sub(pVertex0);

	cross3d(tmpP, dir,edge2);
	float det = dot3d(tmpP,edge1);

    if (det > -0.00001f && det < 0.000001f) {
    	return false;
    }
    
    float inv_det = 1.0f / det;
    
    tmpS.set(origin); tmpS.sub(pVertex0);
    float u= dot3d(tmpS, tmpP) * inv_det;
    if(u< 0.0f||u> 1.0f) {
    	return false;
    }
    
    cross3d(tmpQ,tmpS, edge1);
    float v = dot3d(dir,tmpQ) * inv_det;

    if(v< 0.0f || v> 1.0f) {
    	return false;
    }
    
    float w=1.0f-(u+v);
    if(w<0||w>1){
    	return false;
    }
    
    float t=inv_det*dot3d(edge2,tmpQ);
    
    if(!allowBehind&&t<0.00001f){
    	return false;
    }
    
    // pickpos may be null to test without a hit point; allowBehind lets a negative t, a hit behind
    // origin, count as a hit.
    if(pickpos!=null){
	    pickpos.set(origin);
	    
	    tmpP.set(dir);
	    tmpP.mul(t);
	    pickpos.add(tmpP);
    }
    
    return true;
}


/**
 * True when the point is inside or on an edge for either winding order, because all three edge
 * cross products share a sign.
 */
static public boolean inTrangle(float tx0,float ty0,float tx1,float ty1,float tx2,float ty2,float px,float py){
	float f0,f1,f2;
	f0=cross2D(tx1-tx0,ty1-ty0,px-tx0,py-ty0);
	f1=cross2D(tx2-tx1,ty2-ty1,px-tx1,py-ty1);
	f2=cross2D(tx0-tx2,ty0-ty2,px-tx2,py-ty2);
	
	if(f0>=0&&f1>=0&&f2>=0){
		return true;
	}
	return f0<=0&&f1<=0&&f2<=0;
}

public static int getGongYueShu(int a,int b){
	return getGongYueShu(new int[]{a,b});
}
public static int getGongYueShu(int a,int b,int c){
	return getGongYueShu(new int[]{a,b,c});
}
/**
 * Returns 0 for null or any negative entry, the value itself for one element and 1 when all are
 * zero; zeros are skipped when picking the starting minimum.
 */
public static int getGongYueShu(int[] arr){
    if(arr==null){
    	return 0;
    }
    if(arr.length==1){
    	return arr[0];
    }
	int min=-1;
	for(int i=0;i<arr.length;i++){
		if(arr[i]!=0){
			if(arr[i]<0){
				return 0;
			}
			if(min<0){
				min=arr[i];
			}else if(arr[i]<min){
				min=arr[i];
			}
		}
	}
	if(min<0){
		return 1;
	}
	// Each pass replaces the divisor with the smallest nonzero remainder until all entries divide
	// evenly. For {12, 18}, min 12 leaves remainder 6, then 6 divides both, so 6 is returned.
	while(true){
		int oval=min;
		boolean is=true;
		for(int i=0;i<arr.length;i++){
			if(arr[i]%min!=0){
				if(arr[i]%min<oval){
					oval=arr[i]%min;
				}
				is=false;
			}
		}
		if(is){
			return oval;
		}else{
			if(oval==min){
				return 1;
			}
			if(oval==1){
				return 1;
			}else{
				min=oval;
			}
		}
	}
}
// Sphere/quad collision, tested as two triangles
public static boolean checkCollide_Sphere_Quad(TGtSphere sph,TGtPos dir,TGtPos sphOld,TGtPos[] pp
		,float[] wmt,TGtPos colidePos,TGtPos nor){
	// Splits the quad into triangles (p1,p0,p3) and (p1,p3,p2); the first one hit fills colidePos
	// and nor.
	if(checkCollide_Sphere_Trangle(sph,dir,sphOld,pp[1],pp[0],pp[3],wmt,colidePos,nor,false)){
		return true;
	}
	if(checkCollide_Sphere_Trangle(sph,dir,sphOld,pp[1],pp[3],pp[2],wmt,colidePos,nor,false)){
		return true;
	}
	return false;
}
public static boolean checkCollide_Sphere_Trangle(TGtSphere sph,TGtPos dir,TGtPos sphOld
		,TGtPos ap,TGtPos bp,TGtPos cp,float[] wmt,TGtPos colidePos,TGtPos nor,boolean whenSpin){
	if(sph==null||sph.center==null){
		sa.dbg();
		return false;
	}
	beginGetP();
	try {
		getP();
		TGtPos ta = getP();
		TGtPos tb = getP();
		TGtPos tc = getP();
		// Corners are copied into pool temporaries so the world transform wmt never changes the
		// caller's vertices.
		ta.set(ap);
		tb.set(bp);
		tc.set(cp);
		TGtPos tmpCPos=colidePos==null ? getP() : colidePos;
		
		if(wmt!=null){
			transform(wmt, ta);
			transform(wmt, tb);
			transform(wmt, tc);
		}
		
		// In spin mode nor must be non-null; it is filled before the test, and motion along the
		// normal counts as no collision.
		if (whenSpin) {
			calcNormal(nor, ta, tb, tc);
			float isSame = dir.dot(nor);
			if (isSame > 0) {
				return false;
			}
		}

		TGtPos tmpDir=getP();
		
		boolean calced=false;
		
		// Swept test first: a ray from the old center toward the new one must hit within the
		// distance travelled, which catches a sphere that passed through the triangle in one step.
		if(sphOld!=null){
			tmpDir.set(sph.center);
			tmpDir.sub(sphOld);
			
			float len=tmpDir.length();
			
			if(len>0){
				tmpDir.div(len);
				
				if(sm.isInTriangle(ta,tb, tc, 
						sphOld,tmpDir, tmpCPos,false)
						&&getLength(sphOld,tmpCPos)<=len){
					calced=true;
				}
			}
		}
		
		// Otherwise casts from the center along dir and accepts a hit within the radius.
		if(!calced){
			tmpDir.set(dir);
			tmpDir.normalize();
			
			if(sm.isInTriangle(ta,tb, tc, 
	        		sph.center,tmpDir, tmpCPos,false)){
				if(getLength(sph.center,tmpCPos)<=sph.r){
					calced=true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}
		
		// The normal is flipped when needed so it points against the direction of approach.
		if(nor!=null&&!whenSpin){
            calcNormal(nor, ta, tb, tc);

            if(sm.dot3d(nor, tmpDir)>0){
                nor.mul(-1);
            }
        }
	} finally {
		endGetP();
	}
	return true;
}
public static boolean calcCollideV(float posA_chg,TGtPos vA,TGtPos posA
        ,float posB_chg,TGtPos vB,TGtPos posB
        ,TGtPos dstA,TGtPos dstB,float aDamping,float bDamping){
    if(vA==null){
        return false;
    }
    // The two values act as weights for each body. Both 0 or both -1 means equal weights of 1; -1
    // on one side gives that side 1 and the other 0, so A at -1 keeps its normal speed while B
    // rebounds off it.
    if(posA_chg==0&&posB_chg==0||posA_chg==-1&&posB_chg==-1){
        posA_chg=1;
        posB_chg=1;
    }else if(posA_chg==-1){
        posA_chg=1;
        posB_chg=0;
    }else if(posB_chg==-1){
        posA_chg=0;
        posB_chg=1;
    }
    beginGetP();
    TGtPos vBB = getP();
    // A null vB counts as a body at rest.
    if(vB==null){
        vBB.set(0,0,0);
    }else{
        vBB=vB;
    }
    try {
        TGtPos tmpPosA = getP();
        tmpPosA.set(posA);
        tmpPosA.sub(posB);
        float alen=vA.length();
        float clen=vBB.length();
        float blen=tmpPosA.length();
        // Coincident positions take the contact normal from -vA, or from vB when A is still; with
        // no motion at all there is no collision.
        if(blen == 0){
            if(alen == 0 && clen == 0){
                return false;
            } else {
                if(alen > 0){
                    tmpPosA.set(vA);
                    tmpPosA.inv();
                } else {
                    tmpPosA.set(vBB);
                }
            }
        } else {
            tmpPosA.div(blen);
        }
        tmpPosA.normalize();
        TGtPos atmpV=getP();
        TGtPos aAdd=getP();
        // Splits each velocity into its part along the contact normal, atmpV and btmpV, and its
        // tangential part, n x (v x n), which passes through unchanged.
        atmpV.set(tmpPosA);
        atmpV.mul(dot3d(vA, tmpPosA));
        TGtPos av=getP();
        cross3d(av, vA, tmpPosA);
        cross3d(aAdd, tmpPosA, av);

        TGtPos btmpV=getP();
        TGtPos bAdd=getP();
        btmpV.set(tmpPosA);
        btmpV.mul(dot3d(vBB, tmpPosA));
        TGtPos bv=getP();
        cross3d(bv, vBB, tmpPosA);
        cross3d(bAdd, tmpPosA, bv);

        TGtPos chg=getP();
        chg.set(atmpV);
        chg.sub(btmpV);
        // Bodies whose normal velocities already move them apart are left alone and false is
        // returned.
        if(dot3d(chg,tmpPosA)>=0){
            return false;
        }

        TGtPos aV=getP();
        TGtPos bV=getP();

        // Velocities along the contact normal after the collision
        float aRate=posA_chg-posB_chg;
        float bTwice=posB_chg*2;
        float sum=posA_chg+posB_chg;
        aV.x=(atmpV.x*aRate+btmpV.x*bTwice)/sum;
        aV.y=(atmpV.y*aRate+btmpV.y*bTwice)/sum;
        aV.z=(aRate*atmpV.z+bTwice*btmpV.z)/sum;

        float bRate=posB_chg-posA_chg;
        float aTwice=posA_chg*2;
        bV.x=(btmpV.x*bRate+atmpV.x*aTwice)/sum;
        bV.y=(btmpV.y*bRate+atmpV.y*aTwice)/sum;
        bV.z=(bRate*btmpV.z+aTwice*atmpV.z)/sum;

        // Damping in (0, 1] scales only the normal component; other values are ignored.
        if(aDamping>0&&aDamping<=1){
            aV.mul(1-aDamping);
        }
        if(bDamping>0&&bDamping<=1){
            bV.mul(1-bDamping);
        }
    	dstA.set(aV);
    	dstA.add(aAdd);
        dstB.set(bV);
    	dstB.add(bAdd);
    } finally {
    	endGetP();
    }
    return true;
}
public static void getBoundBoxByCenter(TGtPos center,TGtPos size,TGtPos minBB,TGtPos maxBB){
    minBB.x=center.x-size.x/2f;
    minBB.y=center.y-size.y/2f;
    minBB.z=center.z-size.z/2f;
    maxBB.x=center.x+size.x/2f;
    maxBB.y=center.y+size.y/2f;
    maxBB.z=center.z+size.z/2f;
}
public static float min(float v,float v1,float v2){
    if(!(v < v1)){
        v = v1;
    }
    if(!(v < v2)){
        v = v2;
    }
    return v;
}
public static float max(float v,float v1,float v2){
    if(!(v > v1)){
        v = v1;
    }
    if(!(v > v2)){
        v = v2;
    }
    return v;
}
/**
 * Angle of (x, y) from the +x axis in 0..360: acos gives 0..180 and negative y mirrors it, so
 * (0,-1) gives 270.
 */
public static float calcAngle(float x,float y){
    if(x==0&&y==0){
        return 0;
    }
    float len=(float)Math.sqrt(x*x+y*y);
    float ang=sm.r2a((float)Math.acos(x/len));
    if(y/len<0){
        ang=360-ang;
    }
    return ang;
}
/**
 * Maps a 0..1 rectangle into tex's rectangle: with tex.left 0.5 and tex.width() 0.25, a left of
 * 0.4 becomes 0.6.
 */
public static void resetSuv(TGtRect rt,TGtRect tex){
	rt.left=rt.left*tex.width()+tex.left;
	rt.top=rt.top*tex.height()+tex.top;
	rt.right=rt.right*tex.width()+tex.left;
	rt.bottom=rt.bottom*tex.height()+tex.top;
}
public static void resetSuv(TGtQuad rt,TGtRect tex){
	for(int i=0;i<4;i++){
		rt.p[i].x=rt.p[i].x*tex.width()+tex.left;
		rt.p[i].y=rt.p[i].y*tex.height()+tex.top;
	}
}
// Quadratic Bezier point at rate
public static boolean calcBezier(TGtPos retPos,float rate,final TGtPos startPos,final TGtPos controllPos,final TGtPos endPos){
	// Returns false without touching retPos when any input point is null.
	if(startPos==null||controllPos==null||endPos==null){
		return false;
	}
	beginGetP();
	TGtPos firstPos = getP();
	TGtPos secondPos = getP();
    // Blends start toward end and end toward control, then blends those two results at the same
    // rate.
    lerp(startPos,endPos,rate, firstPos);
    lerp(endPos,controllPos,rate, secondPos);
    lerp(firstPos,secondPos,rate, retPos);
	endGetP();
	return true;
}
public static void lerp(TGtPos src,TGtPos dst,float rate,TGtPos ret){
	float anti=1-rate;
	ret.x=src.x*anti+dst.x*rate;
	ret.y=src.y*anti+dst.y*rate;
	ret.z=src.z*anti+dst.z*rate;
}
// Rotates pos around center about the given axis by degre degrees
public static void rot(TGtPos center,TGtPos pos,TGtPos direction,float degre,TGtPos ret){
	float ang1 = a2r(degre);
	beginGetP();
	TGtPos tmpPos = getP();
	tmpPos.set(pos);
	tmpPos.sub(center);
	                     
	TGtPos oppositeTmpPos = getP();
	cross3d(oppositeTmpPos, direction,  tmpPos);
	TGtPos mulCs = getP();
	mulCs.set(tmpPos);
	mulCs.mul((float) Math.cos(ang1));
	
	TGtPos mulSn = getP();
	mulSn.set(oppositeTmpPos);
	mulSn.mul((float) Math.sin(ang1));
	
	TGtPos mulPara = getP();
	mulPara.set(direction);
	mulPara.mul(dot3d(direction, tmpPos) * (1 - (float) Math.cos(ang1)));
	
	ret.set(center);
	ret.add(mulCs);
	ret.add(mulSn);
	ret.add(mulPara);
	endGetP();
}
}
