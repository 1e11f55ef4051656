package com.ralroren.mcsvr;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Random;

/**
 * McBox out effect 1 (魔方): every out face is cut into a 3x3 grid and one layer of the box at a
 * time turns by 90 degrees, carrying its cells on to the neighbouring faces, like a Rubik's cube.
 * The result is drawn into McBoxMgr.mFBO. Without alpha it keeps the layout of the source texture
 * (each face shows the turning layer projected on its own plane), so McBoxMgr.draw1 can use it
 * instead of the source. With alpha the box is drawn in 3D as seen from the look, on a clear
 * background, for the 3D projection.
 */
public class DrawMF {
    static final int GRID = 3;          // cells per face side
    static final int WAIT_FRAMES = 20;  // frames between two turns

    static class Face {
        TGtPos[] p = new TGtPos[4];     // corners at rest
        TGtPos n = new TGtPos();        // outward normal
        TGtQuad suv = new TGtQuad();    // uv of the face in the source texture
    }

    static class Cell {
        TGtPos[] p0 = new TGtPos[4];    // corners at rest
        TGtPos[] p = new TGtPos[4];     // corners after the finished turns
        TGtPos[] q = new TGtPos[4];     // corners drawn this frame
        TGtPos n0 = new TGtPos();
        TGtPos n = new TGtPos();
        TGtPos nq = new TGtPos();
        PointF[] uv = new PointF[4];
        boolean inLayer;
    }

    public float mActionAngleStep = 3.0f;  // degrees per update
    public boolean mInAction = false;      // a layer is turning

    private McBoxMgr mMgr;
    private ArrayList<Face> mFaces = new ArrayList<Face>();
    private ArrayList<Cell> mCells = new ArrayList<Cell>();
    private TGtPos mCenter = new TGtPos();
    private float[] mSize = new float[3];
    private int mAxis;
    private int mDir;
    private float mAngle;
    private int mWait;
    private Random mRand = new Random();
    private TGtCamera mCamera = new TGtCamera();
    private TGtQuad mTmpDst = new TGtQuad();
    private TGtRect mTmpClip = new TGtRect();
    private TGtPos mTmpPos = new TGtPos();
    private TGtPos mTmpPos2 = new TGtPos();

    public DrawMF(McBoxMgr mgr) {
        mMgr = mgr;
    }

    /**
     * Builds faces and cells from the draw buffers of the current model. Extra tiles and faces
     * without 3D corners are left out.
     */
    public void initFaces() {
        mFaces.clear();
        mCells.clear();
        mInAction = false;
        if (mMgr.model_box == null || mMgr.drawbuf == null)
            return;
        TGtPos min = new TGtPos(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
        TGtPos max = new TGtPos(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (int i = 0; i < mMgr.drawbuf.size(); i++) {
            McBoxMgr.DrawBuf db = mMgr.drawbuf.get(i);
            if (db.istmp || db.suv == null || db.outface == null || db.outface.facemesh == null
                    || db.outface.facemesh.vbuf == null)
                continue;
            // Same corner order as drawPrevBy3D1: a rotated source face turns the 3D corners back.
            TGt3DQuad q = new TGt3DQuad();
            q.set(db.outface.facemesh.vbuf);
            if (db.srcface != null && db.srcface.rot != 0)
                q.RotCW(-db.srcface.rot);
            Face f = new Face();
            for (int k = 0; k < 4; k++) {
                f.p[k] = new TGtPos(q.p[k]);
                min.set(Math.min(min.x, q.p[k].x), Math.min(min.y, q.p[k].y), Math.min(min.z, q.p[k].z));
                max.set(Math.max(max.x, q.p[k].x), Math.max(max.y, q.p[k].y), Math.max(max.z, q.p[k].z));
            }
            f.suv.set(db.suv);
            mFaces.add(f);
        }
        mCenter.setAdd(min, max);
        mCenter.mul(0.5f);
        mSize[0] = max.x - min.x;
        mSize[1] = max.y - min.y;
        mSize[2] = max.z - min.z;

        TGtPos e1 = new TGtPos();
        TGtPos e3 = new TGtPos();
        for (int i = 0; i < mFaces.size(); i++) {
            Face f = mFaces.get(i);
            e1.setSub(f.p[1], f.p[0]);
            e3.setSub(f.p[3], f.p[0]);
            sm.cross3d(f.n, e1, e3);
            f.n.normalize();
            // Point the normal away from the box centre.
            mTmpPos.setAdd(f.p[0], f.p[2]);
            mTmpPos.mul(0.5f);
            mTmpPos.sub(mCenter);
            if (mTmpPos.dot(f.n) < 0)
                f.n.inv();
            TGt3DQuad fq = new TGt3DQuad();
            fq.set(f.p[0].x, f.p[0].y, f.p[0].z, f.p[1].x, f.p[1].y, f.p[1].z,
                    f.p[2].x, f.p[2].y, f.p[2].z, f.p[3].x, f.p[3].y, f.p[3].z);
            for (int a = 0; a < GRID; a++) {
                for (int b = 0; b < GRID; b++) {
                    Cell c = new Cell();
                    float u0 = (float) a / GRID, u1 = (float) (a + 1) / GRID;
                    float v0 = (float) b / GRID, v1 = (float) (b + 1) / GRID;
                    float[] us = {u0, u1, u1, u0};
                    float[] vs = {v0, v0, v1, v1};
                    for (int k = 0; k < 4; k++) {
                        c.p0[k] = new TGtPos();
                        fq.calcPosByUV(c.p0[k], us[k], vs[k]);
                        c.p[k] = new TGtPos(c.p0[k]);
                        c.q[k] = new TGtPos();
                        c.uv[k] = f.suv.calcUV2(us[k], vs[k]);
                    }
                    c.n0.set(f.n);
                    c.n.set(f.n);
                    mCells.add(c);
                }
            }
        }
        reset();
    }

    /**
     * Turns the current layer one step; a finished turn is kept and the next one starts after
     * WAIT_FRAMES updates.
     */
    public void update() {
        if (mCells.isEmpty())
            return;
        if (mInAction) {
            mAngle += mActionAngleStep;
            if (mAngle >= 90) {
                for (int i = 0; i < mCells.size(); i++) {
                    Cell c = mCells.get(i);
                    if (!c.inLayer)
                        continue;
                    for (int k = 0; k < 4; k++)
                        rotate(c.p[k], c.p[k], true, 90 * mDir);
                    rotate(c.n, c.n, false, 90 * mDir);
                }
                mAngle = 0;
                mInAction = false;
                mWait = WAIT_FRAMES;
            }
            return;
        }
        if (mWait > 0) {
            mWait--;
            return;
        }
        startAction();
    }

    /**
     * Picks an axis whose cross section is square, so a quarter turn maps the box onto itself,
     * then one of the GRID layers along it and a direction.
     */
    private void startAction() {
        int[] axes = new int[3];
        int count = 0;
        for (int a = 0; a < 3; a++) {
            float s1 = mSize[(a + 1) % 3];
            float s2 = mSize[(a + 2) % 3];
            if (s1 > 0 && Math.abs(s1 - s2) <= 0.01f * Math.max(s1, s2))
                axes[count++] = a;
        }
        if (count == 0)
            return;
        mAxis = axes[mRand.nextInt(count)];
        mDir = mRand.nextBoolean() ? 1 : -1;
        int layer = mRand.nextInt(GRID);
        float step = mSize[mAxis] / GRID;
        float lmin = get(mCenter, mAxis) - mSize[mAxis] / 2 + layer * step;
        for (int i = 0; i < mCells.size(); i++) {
            Cell c = mCells.get(i);
            float m = 0;
            for (int k = 0; k < 4; k++)
                m += get(c.p[k], mAxis) / 4;
            // Cells of the end faces sit on the layer border; the small margin takes them in.
            c.inLayer = m >= lmin - step * 0.01f && m <= lmin + step * 1.01f;
        }
        mAngle = 0;
        mInAction = true;
    }

    /**
     * Puts every cell back on its own face.
     */
    public void reset() {
        for (int i = 0; i < mCells.size(); i++) {
            Cell c = mCells.get(i);
            for (int k = 0; k < 4; k++)
                c.p[k].set(c.p0[k]);
            c.n.set(c.n0);
            c.inLayer = false;
        }
        mAngle = 0;
        mInAction = false;
        mWait = WAIT_FRAMES;
    }

    public void release() {
        mCells.clear();
        mFaces.clear();
        mInAction = false;
    }

    /**
     * Draws into McBoxMgr.mFBO (width x height, the size of texId). Returns false when there is
     * nothing to draw, and the caller then uses texId itself.
     */
    public boolean draw(int texId, int width, int height, McBoxMgr.McBoxLook look, boolean alpha) {
        EglFBO fbo = mMgr.mFBO;
        if (mCells.isEmpty() || fbo == null)
            return false;
        for (int i = 0; i < mCells.size(); i++) {
            Cell c = mCells.get(i);
            float angle = (mInAction && c.inLayer) ? mAngle * mDir : 0;
            for (int k = 0; k < 4; k++)
                rotate(c.q[k], c.p[k], true, angle);
            rotate(c.nq, c.n, false, angle);
        }
        EglRender render = g.getPlayer().getMcvRender();
        if (!fbo.beginFBO())
            return false;
        fbo.clearFBOScreen(alpha ? 0 : 1);
        if (alpha) {
            TGtCamera camera = render.getCamera();
            mMgr.makeCamera(mCamera, look, width, height, 0);
            render.setZEnable(true);
            for (int i = 0; i < mCells.size(); i++) {
                Cell c = mCells.get(i);
                render.draw3DQuad(texId, c.q, c.uv, 0, null);
            }
            render.setZEnable(false);
            fbo.endFBO();
            render.setCamera(camera);
            return true;
        }
        // Each face shows, on its own plane, the cells that face the same way, cut to the face.
        for (int i = 0; i < mFaces.size(); i++) {
            Face f = mFaces.get(i);
            toPixel(f, f.p, mTmpDst, width, height);
            mTmpClip.setBounds(mTmpDst.p[0].x, mTmpDst.p[0].y, mTmpDst.p[0].x, mTmpDst.p[0].y);
            mTmpClip.refreshBounds(mTmpDst.p);
            render.setClipRect(mTmpClip);
            for (int j = 0; j < mCells.size(); j++) {
                Cell c = mCells.get(j);
                if (c.nq.dot(f.n) <= 0.001f)
                    continue;
                toPixel(f, c.q, mTmpDst, width, height);
                render.drawQuad3(texId, mTmpDst.p, c.uv, 0);
            }
        }
        render.setClipRect(null);
        fbo.endFBO();
        return true;
    }

    /**
     * Projects 3D points onto the plane of face f and maps them through the face's uv into pixels
     * of the target: uv (0,1) is the top left, as for the source texture.
     */
    private void toPixel(Face f, TGtPos[] pts, TGtQuad out, int width, int height) {
        float l1 = f.p[0].getlen(f.p[1]);
        float l3 = f.p[0].getlen(f.p[3]);
        for (int k = 0; k < 4; k++) {
            float s = 0, t = 0;
            if (l1 > 0 && l3 > 0) {
                mTmpPos2.setSub(pts[k], f.p[0]);
                mTmpPos.setSub(f.p[1], f.p[0]);
                s = mTmpPos.dot(mTmpPos2) / (l1 * l1);
                mTmpPos.setSub(f.p[3], f.p[0]);
                t = mTmpPos.dot(mTmpPos2) / (l3 * l3);
            }
            f.suv.calcUV2(s, t, out.p[k]);
            out.p[k].set(out.p[k].x * width, (1 - out.p[k].y) * height);
        }
    }

    /**
     * out = src turned by angle degrees about the current axis; points turn about the box centre,
     * directions about the origin.
     */
    private void rotate(TGtPos out, TGtPos src, boolean isPoint, float angle) {
        float cx = isPoint ? mCenter.x : 0, cy = isPoint ? mCenter.y : 0, cz = isPoint ? mCenter.z : 0;
        float x = src.x - cx, y = src.y - cy, z = src.z - cz;
        double r = Math.toRadians(angle);
        float cs = (float) Math.cos(r), sn = (float) Math.sin(r);
        if (mAxis == 0)
            out.set(x + cx, y * cs - z * sn + cy, y * sn + z * cs + cz);
        else if (mAxis == 1)
            out.set(x * cs + z * sn + cx, y + cy, -x * sn + z * cs + cz);
        else
            out.set(x * cs - y * sn + cx, x * sn + y * cs + cy, z + cz);
    }

    private static float get(TGtPos p, int axis) {
        return axis == 0 ? p.x : (axis == 1 ? p.y : p.z);
    }
}
