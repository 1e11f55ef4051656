/*
 * Maps points and rectangles between face-local coordinates and a flattened layout for corner
 * displays whose model code starts with CL, CF or CV, and builds their 3D wall meshes and camera
 * looks. getMcvFaceX and getMcvFaceY give each face's origin in that layout. The conversion
 * methods add or subtract those origins and rescale the width, depth and height bands from one box
 * size to another. The mesh builders read the len_ lengths from the model's face_size3 and rebuild
 * one mesh per face, with flat quads plus, when a corner is set, a quarter-circle arc split by
 * getCornerStep. They then store one or two looks, each with an eye, a target and a field of view.
 * The layout methods take the model code from McBoxMgr.getMcvModel, while the mesh builders take
 * it from the model object they are given.
 */
package com.ralroren.mcsvr;

import android.graphics.Point;
import android.graphics.PointF;

import com.ralroren.mcsvr.McBoxMgr.McBoxFace;
import com.ralroren.mcsvr.McBoxMgr.McBoxLook;
import com.ralroren.mcsvr.McBoxMgr.McBoxMesh;

import java.util.ArrayList;

/**
 * Implements the FaceLayout face-position methods for the corner models and adds corner-specific
 * helpers for layout size, meshes and cameras.
 */
public class McCornerLayout extends FaceLayout {

    /**
     * Layout offsets are produced only while this equals BOXTYPE_MCCNR; with any other value
     * getMcvFaceX and getMcvFaceY return 0 for every face, so the conversions leave points
     * unshifted.
     */
    int mcboxtype = McBoxMgr.BOXTYPE_MCCNR;
    /**
     * Used as the y of every camera eye built below, whatever the box height or floor height.
     */
    float h_eye = 1.6f; //视点高度

    /**
     * Scratch points used by the rectangle overload of getMcvPos; each call overwrites them, so
     * that method is not reentrant on one instance.
     */
    private PointF pp1 = new PointF();
    private PointF pp2 = new PointF();
    TGtQuad mTmpQuad1 = new TGtQuad();
    /**
     * Scratch quads that every mesh builder overwrites for each quad it emits, both for the arc
     * segments and for the flat parts.
     */
    TGtQuad mTmpQuad2 = new TGtQuad();
    TGt3DQuad mTmp3dQuad = new TGt3DQuad();

    /**
     * Gives a face's left edge in the flattened layout, in the units of boxsize. CL puts face 5 at
     * 0 and face 2 one width along. CF chains faces 5, 2, 6, 1 as width, depth, width, depth, so
     * with width 100 and depth 50 face 1 starts at 250. CV puts face 1 at 0 and faces 6 and 4 one
     * depth along. Any unlisted face or model gives 0.
     */
    @Override
    public int getMcvFaceX(int faceid, McBoxSize boxsize) {
        if (mcboxtype != McBoxMgr.BOXTYPE_MCCNR)
            return 0;
        String mcvmodel = McBoxMgr.getMcvModel();

        if (mcvmodel.startsWith("CL")) {
            switch (faceid) {
                case 2:
                    return boxsize.width;
                default:
                    return 0;
            }
        } else if (mcvmodel.startsWith("CF")) {
            switch (faceid) {
                case 1:
                    return boxsize.width + boxsize.depth + boxsize.width;
                case 2:
                    return boxsize.width;
                case 5:
                    return 0;
                case 6:
                    return boxsize.width + boxsize.depth;
            }
        } else if (mcvmodel.startsWith("CV")) {
            switch (faceid) {
                case 4:
                    return boxsize.depth;
                case 1:
                    return 0;
                case 6:
                    return boxsize.depth;
            }
        }

        return 0;
    }

    /**
     * Gives a face's top edge in the layout. Only CV stacks a face below another: face 4 starts
     * one height down, under face 6. Every other face and model sits on row 0.
     */
    @Override
    public int getMcvFaceY(int faceid, McBoxSize boxsize) {
        if (mcboxtype != McBoxMgr.BOXTYPE_MCCNR)
            return 0;
        String mcvmodel = McBoxMgr.getMcvModel();

        if (mcvmodel.startsWith("CL")) {
            switch (faceid) {
                default:
                    return 0;
            }
        } else if (mcvmodel.startsWith("CF")) {
            switch (faceid) {
                default:
                    return 0;
            }
        } else if (mcvmodel.startsWith("CV")) {
            switch (faceid) {
                case 4:
                    return boxsize.height;
                default:
                    return 0;
            }
        }

        return 0;
    }

    /**
     * Fills mcv_size with the whole layout size. Returns false for a null size argument or an
     * unknown prefix, and in that case mcv_size is left untouched. CVD must be tested before CV
     * because it also starts with CV; it adds a strip one depth tall below. With width 4, depth 2
     * and height 3, CL gives 6x3, CF 12x3, CVD 6x5 and CV 6x3.
     */
    public boolean getMcvStdSize(Point mcv_size, McBoxSize boxsize, String model) {
        if (boxsize == null || mcv_size == null)
            return false;

        if (model.startsWith("CL")) {
            mcv_size.x = boxsize.width + boxsize.depth;
            mcv_size.y = boxsize.height;

        } else if (model.startsWith("CF")) {
            mcv_size.x = (boxsize.width + boxsize.depth) * 2;
            mcv_size.y = boxsize.height;

        } else if (model.startsWith("CVD")) {
            mcv_size.x = boxsize.width + boxsize.depth;
            mcv_size.y = boxsize.height + boxsize.depth;

        } else if (model.startsWith("CV")) {
            mcv_size.x = boxsize.width + boxsize.depth;
            mcv_size.y = boxsize.height;
        } else
            return false;

        return true;
    }


    /**
     * Returns the same layout height as getMcvStdSize for each prefix, and 0 for a null or unknown
     * model.
     */
    public int getDefaultOutHeight(McBoxSize boxsize, String model) {
        if (model == null)
            return 0;

        int outHeight = 0;
        if (model.startsWith("CL")) {
            outHeight = boxsize.height;
        } else if (model.startsWith("CF")) {
            outHeight = boxsize.height;
        } else if (model.startsWith("CVD")) {
            outHeight = boxsize.height + boxsize.depth;
        } else if (model.startsWith("CV")) {
            outHeight = boxsize.height;
        }

        return outHeight;
    }

    /**
     * Returns the layout width that matches getMcvStdSize, or 0 for a null or unknown model; CVD
     * and CV give the same width.
     */
    public int getDefaultOutWidth(McBoxSize boxsize, String model) {
        if (model == null)
            return 0;

        int outWidth = 0;

        if (model.startsWith("CL")) {
            outWidth = boxsize.width + boxsize.depth;

        } else if (model.startsWith("CF")) {
            outWidth = (boxsize.width + boxsize.depth) * 2;

        } else if (model.startsWith("CVD")) {
            outWidth = boxsize.width + boxsize.depth;

        } else if (model.startsWith("CV")) {
            outWidth = boxsize.width + boxsize.depth;

        } else
            return 0;

        return outWidth;
    }

    /**
     * Finds the face that covers a layout point and returns 0 when the point lies outside the
     * model's bounds. Ranges are half-open and tested from left to right, so a point on a boundary
     * belongs to the next face. For CL with width 4, depth 2 and height 3, the point (5, 1) lies
     * past the width in the first row and gives face 2.
     */
    @Override
    public int getFaceIdByPos(float futureX, float futureY, McBoxSize boxsize) {
        float mcv_width = boxsize.width;
        float mcv_height = boxsize.height;
        float mcv_depth = boxsize.depth;
        String mcvmodel = McBoxMgr.getMcvModel();
        int faceid = 0;

        if (mcvmodel.startsWith("CL")) {
            // CL accepts two rows of height; a point in the second row counts as face 4 only up to
            // one width below the first row.
            if (futureY < 0 || futureY >= (mcv_height + mcv_height))
                return faceid;
            if (futureX < 0 || futureX >= (mcv_width + mcv_depth))
                return faceid;

            if (futureY < mcv_height) {
                if (futureX < mcv_width) {
                    faceid = 5;
                } else {
                    faceid = 2;
                }
            } else if (futureY < (mcv_height + mcv_width)) {
                faceid = 4;
            }

        } else if (mcvmodel.startsWith("CF")) {
            // CF accepts a single row of height spread across four faces.
            if (futureY < 0 || futureY >= (mcv_height))
                return faceid;
            if (futureX < 0 || futureX >= (mcv_width + mcv_depth + mcv_width + mcv_depth))
                return faceid;

            if (futureY < mcv_height) {
                if (futureX < mcv_width) {//左1
                    faceid = 5;
                } else if (futureX < mcv_width + mcv_depth) {//前
                    faceid = 2;
                } else if (futureX < mcv_width + mcv_depth + mcv_width) {
                    faceid = 6;
                } else {
                    faceid = 1;
                }
            } else if (futureY < (mcv_height + mcv_width)) {
                faceid = 4;
            }

        } else if (mcvmodel.startsWith("CV")) {
            // CV and CVD share this branch: a wall row of height, then a floor row one depth tall
            // that is assigned to face 4.
            if (futureY < 0 || futureY >= (mcv_height + mcv_depth))
                return faceid;
            if (futureX < 0 || futureX >= (mcv_width + mcv_depth))
                return faceid;

            if (futureY < mcv_height) {
                if (futureX < mcv_depth) {//左1
                    faceid = 1;
                } else {//内
                    faceid = 6;
                }
            } else if (futureY < (mcv_height + mcv_depth)) {
                faceid = 4;
            }

        }

        return faceid;
    }

    /**
     * Rescales a point from the layout of is_cbsize to the layout of boxsize and writes the result
     * back into aptp. With a nonzero faceid the point is face-relative: it is shifted into the
     * source layout first and out of the target layout last. Each axis is cut into the model's
     * bands, and each band is scaled by its own ratio. Returns false, with aptp unchanged, when
     * any target dimension is zero.
     */
    @Override
    public boolean getMcvPos(PointF aptp, McBoxSize is_cbsize, McBoxSize boxsize, int faceid) {
        float cx, cy;
        cx = aptp.x;
        cy = aptp.y;

        float is_w, is_h, is_d;
        is_w = is_cbsize.width;
        is_h = is_cbsize.height;
        is_d = is_cbsize.depth;

        float cw, ch, cd;
        cw = boxsize.width;
        ch = boxsize.height;
        cd = boxsize.depth;

        if (cw == 0 || ch == 0 || cd == 0)
            return false;

        if (faceid != 0) {//根据面编号，找到该面在Mcv空间的左上角坐标点
            cx = cx + getMcvFaceX(faceid, is_cbsize);
            cy = cy + getMcvFaceY(faceid, is_cbsize);
        }

        // The point keeps its value when the model matches none of the three prefixes. The
        // prefixes exclude each other, so at most one of the blocks below runs.
        float mcv_x = cx;
        float mcv_y = cy;
        String mcvmodel = McBoxMgr.getMcvModel();
        // Example with source width 100 and depth 50, target width 200 and depth 40: x = 120 lies
        // past the width, so it becomes 200 + 20 / 50 * 40 = 216. Rows below the first are scaled
        // by height again.
        if (mcvmodel.startsWith("CL")) {
            if (cx < is_w) {//前面
                mcv_x = cx / is_w * cw;
            } else {
                mcv_x = cw + (cx - is_w) / is_d * cd;
            }

            if (cy < is_h) {
                mcv_y = cy / is_h * ch;
            } else {
                mcv_y = ch + (cy - is_h) / is_h * ch;
            }

        }

        // CF repeats the width and depth bands twice, in the same order as faces 5, 2, 6, 1.
        if (mcvmodel.startsWith("CF")) {
            if (cx < is_w) {//前面
                mcv_x = cx / is_w * cw;
            } else if (cx < is_w + is_d) {
                mcv_x = cw + (cx - is_w) / is_d * cd;
            } else if (cx < is_w + is_d + is_w) {
                mcv_x = cw + cd + (cx - is_w - is_d) / is_w * cw;
            } else {
                mcv_x = cw + cd + cw + (cx - is_w - is_d - is_w) / is_d * cd;
            }

            if (cy < is_h) {
                mcv_y = cy / is_h * ch;
            } else {
                mcv_y = ch + (cy - is_h) / is_h * ch;
            }

        }

        // CV starts with the depth band of face 1; below the wall row, the floor strip is scaled
        // by the depth ratio.
        if (mcvmodel.startsWith("CV")) {
            if (cx < is_d) {
                mcv_x = cx / is_d * cd;
            } else {
                mcv_x = cd + (cx - is_d) / is_w * cw;
            }

            if (cy < is_h) {
                mcv_y = cy / is_h * ch;
            } else {
                mcv_y = ch + (cy - is_h) / is_d * cd;
            }

        }

        if (faceid != 0) {//Mcv坐标系按面的编号，换算成左上角为原点的坐标
            // The origin subtracted here comes from boxsize, not is_cbsize, because the face
            // origin has moved along with the rescaled bands.
            mcv_x = mcv_x - getMcvFaceX(faceid, boxsize);
            mcv_y = mcv_y - getMcvFaceY(faceid, boxsize);
        }

        aptp.x = mcv_x;
        aptp.y = mcv_y;

        return true;
    }

    /**
     * Turns a face-local point into layout coordinates by adding the face origin. faceid 0 means
     * the point is already in layout coordinates, so it is only copied. Always returns true.
     */
    @Override
    public boolean toMcvPos(PointF aptFacePos, McBoxSize Is_module_cmb, int faceid, PointF out_MCV3DPos) {
        if (faceid == 0) {
            out_MCV3DPos.x = aptFacePos.x;
            out_MCV3DPos.y = aptFacePos.y;
            return true;
        }

        out_MCV3DPos.x = aptFacePos.x + getMcvFaceX(faceid, Is_module_cmb);
        out_MCV3DPos.y = aptFacePos.y + getMcvFaceY(faceid, Is_module_cmb);
        return true;
    }


    /**
     * Inverse of toMcvPos: subtracts the face origin. Each output coordinate is computed from the
     * same input coordinate only, so input and output may be the same object, and getNewRect
     * passes them that way.
     */
    @Override
    public boolean toFacePos(PointF aptFacePos, McBoxSize Is_module_cmb, int faceid, PointF out_MCV3DPos) {
        if (faceid == 0) {
            out_MCV3DPos.x = aptFacePos.x;
            out_MCV3DPos.y = aptFacePos.y;
            return true;
        }

        out_MCV3DPos.x = aptFacePos.x - getMcvFaceX(faceid, Is_module_cmb);
        out_MCV3DPos.y = aptFacePos.y - getMcvFaceY(faceid, Is_module_cmb);

        return true;
    }


    /**
     * Moves a rectangle that is relative to face faceid of cmb_boxsize onto bb_boxsize. Each
     * corner goes to layout coordinates, is rescaled with the single scale of face rectfaceid, and
     * is then made relative to faceid again using the new box's origins. When getMcvPosAtFace
     * returns false, the corner keeps its unscaled layout position before the final shift, and
     * this method still returns true.
     */
    @Override
    public boolean getNewRect(TGtRect rect, McBoxSize cmb_boxsize, McBoxSize bb_boxsize, int rectfaceid, int faceid) {
        // These locals hide the pp1 and pp2 fields, so this method leaves the scratch points of
        // the rectangle overload of getMcvPos alone.
        PointF pp1 = new PointF();
        PointF pp2 = new PointF();
        PointF p1 = new PointF();
        PointF p2 = new PointF();
        pp1.set(rect.left, rect.top);
        pp2.set(rect.right, rect.bottom);

        toMcvPos(pp1, cmb_boxsize, faceid, p1);
        toMcvPos(pp2, cmb_boxsize, faceid, p2);
        getMcvPosAtFace(p1, cmb_boxsize, bb_boxsize, rectfaceid);
        getMcvPosAtFace(p2, cmb_boxsize, bb_boxsize, rectfaceid);
        toFacePos(p1, bb_boxsize, faceid, p1);
        toFacePos(p2, bb_boxsize, faceid, p2);

        rect.set(p1.x, p1.y, p2.x, p2.y);

        return true;
    }

    /**
     * Rescales a layout point inside one face with one ratio per axis, whereas getMcvPos scales
     * band by band. The point is made relative to the face origin in cmb, multiplied by the face's
     * ratios and moved to the face origin in bb_boxsize. Returns false without changes for a
     * faceid of 0 or below, or for a zero target dimension.
     */
    @Override
    public boolean getMcvPosAtFace(PointF aptp, McBoxSize cmb, McBoxSize bb_boxsize, int faceid) {
        if (faceid <= 0)
            return false;

        float cx, cy;
        cx = aptp.x;
        cy = aptp.y;

        float cm_sx, cm_sy;//源
        cm_sx = getMcvFaceX(faceid, cmb);
        cm_sy = getMcvFaceY(faceid, cmb);

        float is_w, is_h, is_d;
        is_w = cmb.width;
        is_h = cmb.height;
        is_d = cmb.depth;

        float cw, ch, cd;
        cw = bb_boxsize.width;
        ch = bb_boxsize.height;
        cd = bb_boxsize.depth;

        if (cw == 0 || ch == 0 || cd == 0)
            return false;

        // The ratios stay 1 for any face the model does not list, such as face 4 under CL, so
        // those points are only shifted from one origin to the other.
        float kx = 1;
        float ky = 1;
        String mcvmodel = McBoxMgr.getMcvModel();
        if (mcvmodel.startsWith("CL")) {
            switch (faceid) {
                case 5:
                    kx = cw / is_w;
                    ky = ch / is_h;
                    break;
                case 2:
                    kx = cd / is_d;
                    ky = ch / is_h;
                    break;
            }
        }

        // Example for CF face 6 with source width 100 and depth 50, target width 200 and depth 40:
        // the source origin is 150 and the target origin 240, so x = 170 becomes 20 * 2 + 240 =
        // 280.
        if (mcvmodel.startsWith("CF")) {
            switch (faceid) {
                case 5:
                case 6:
                    kx = cw / is_w;
                    ky = ch / is_h;
                    break;
                case 2:
                case 1:
                    kx = cd / is_d;
                    ky = ch / is_h;
                    break;
            }
        }

        // CV's floor face 4 scales x by width and y by depth, since its strip in the layout is one
        // depth tall.
        if (mcvmodel.startsWith("CV")) {
            switch (faceid) {
                case 4:
                    kx = cw / is_w;
                    ky = cd / is_d;
                    break;
                case 1:
                    kx = cd / is_d;
                    ky = ch / is_h;
                    break;
                case 6:
                    kx = cw / is_w;
                    ky = ch / is_h;
                    break;
            }
        }

        float mcv_x = (cx - cm_sx) * kx + getMcvFaceX(faceid, bb_boxsize);
        float mcv_y = (cy - cm_sy) * ky + getMcvFaceY(faceid, bb_boxsize);

        aptp.x = mcv_x;
        aptp.y = mcv_y;

        return true;
    }

    /**
     * Rectangle version of getMcvPos: converts the top-left and bottom-right corners through the
     * scratch fields. It writes them back only after both succeed, so a failure leaves rect
     * unchanged.
     */
    @Override
    public boolean getMcvPos(TGtRect rect, McBoxSize is_module_cmb, McBoxSize cm_cbsize, int faceid) {
        pp1.x = rect.left;
        pp1.y = rect.top;

        pp2.x = rect.right;
        pp2.y = rect.bottom;
        if (!getMcvPos(pp1, is_module_cmb, cm_cbsize, faceid))
            return false;
        if (!getMcvPos(pp2, is_module_cmb, cm_cbsize, faceid))
            return false;

        rect.left = pp1.x;
        rect.top = pp1.y;
        rect.right = pp2.x;
        rect.bottom = pp2.y;

        return true;
    }

    /**
     * Chooses the mesh builder by model prefix, and CVD goes to the CV builder. Returns false for
     * any other model.
     */
    public boolean createLedMesh(McBoxModel mobu, McBoxModel mbm) {
        if (mobu.model.startsWith("CL"))
            return createLedMesh_CL(mobu, mbm);

        if (mobu.model.startsWith("CV"))
            return createLedMesh_CV(mobu, mbm);

        if (mobu.model.startsWith("CF"))
            return createLedMesh_CF(mobu, mbm);

        return false;
    }

    /**
     * Builds the CL corner. Face 5 is a wall along negative x at z = 0, face 2 a wall along
     * negative z at x = 0, both from y 0 to the height and raised by the floor height. A rounded
     * corner is a quarter circle whose arc length is len_corner. Each wall gives up half of that
     * length, with face 5 holding the first half of the arc and face 2 the second. One look aimed
     * near the corner is stored last. Returns false when face_size3 is empty.
     */
    public boolean createLedMesh_CL(McBoxModel mobu, McBoxModel mbm) {
        if (mobu.face_size3.isEmpty())
            return false;

        mobu.face_size3.refreshLengthByDP();
        float len_width = mobu.face_size3.len_width;
        float len_depth = mobu.face_size3.len_depth;
        float len_corner = mobu.face_size3.len_corner;
        float len_height = mobu.face_size3.len_height;
        float len_floorHeight = mobu.face_size3.len_floorHeight;

        // 4 * len_corner / (2 pi) equals 2 * len_corner / pi, the radius whose quarter arc, pi * r
        // / 2, equals len_corner. With len_corner 0.5 the radius is about 0.318.
        float corner_r = (4 * len_corner) / 6.283185f;
        // Each wall loses half the corner length to the arc, so its flat part plus its half of the
        // arc still equals the wall length. Width 3 with corner 0.5 leaves a flat 2.75.
        float len_width_real = len_width - len_corner / 2;
        float len_depth_real = len_depth - len_corner / 2;

        // Segment count for the whole quarter arc; getCornerStep returns an even count, for
        // example 8 for a corner code of 256.
        int ntriangle = mobu.face_size3.corner;
        ntriangle = getCornerStep(ntriangle);

        // An existing mesh is kept so that faces already built keep their objects; the loop below
        // points each face's back-reference at this mesh again.
        if (mobu.mesh == null) {
            mobu.mesh = new McBoxMesh();
        }

        for (int i = 0; i < mobu.mesh.facelist.size(); i++) {
            McBoxFace facemesh = mobu.mesh.facelist.get(i);
            facemesh.mesh = mobu.mesh;
        }

        // Every model face gets a face mesh, found by id or created, and linked through
        // fnode.facemesh. The old 3D mesh is released and the quad and UV lists are emptied, so
        // the geometry is rebuilt from scratch. Faces other than 5 and 2 are left with no
        // geometry.
        for (int i = 0; i < mobu.faces.size(); i++) {
            McBoxModel.FaceInfo fnode = mobu.faces.get(i);
            McBoxFace facemesh = mobu.mesh.findface(fnode.id);
            if (facemesh == null) {
                facemesh = new McBoxFace(fnode, mobu.mesh);
                mobu.mesh.facelist.add(facemesh);
            }
            fnode.facemesh = facemesh;

            if (facemesh.mesh3d != null) {
                facemesh.mesh3d.release();
                facemesh.mesh3d = null;
            }
            if (facemesh.quadlist == null) {
                facemesh.quadlist = new ArrayList<>();
            }
            facemesh.quadlist.clear();
            if (facemesh.suvlist == null) {
                facemesh.suvlist = new ArrayList<>();
            }
            facemesh.suvlist.clear();

            if (facemesh.faceid == 5) {
                if (mobu.face_size3.corner > 0) {
                    McvMesh mesh = new McvMesh();
                    facemesh.mesh3d = mesh;

                    // Face 5 takes half the arc. With 8 segments it gets 4 arc quads plus one flat
                    // quad, and each quad needs 2 triangles of 3 vertices, so 5 * 6 = 30 vertices.
                    int nstep = (ntriangle + 1) / 2;
                    mesh.setVcount((nstep + 1) * 2 * 3);

                    TGt3DQuad q3d = mTmp3dQuad;
                    TGtQuad quadsuv = mTmpQuad2;
                    float u1, du;
                    float x1, z1, x2, z2;
                    u1 = len_width_real / len_width;//左前 不使用corner
                    // The flat part ends at x = -corner_r, where the arc begins, and its u range
                    // 0..u1 is its share of the full wall length. Width 3 with corner 0.5 gives u1
                    // of about 0.917.
                    q3d.p[0].set(-len_width_real - corner_r, len_height, 0);
                    q3d.p[1].set(-corner_r, len_height, 0);
                    q3d.p[2].set(-corner_r, 0, 0);
                    q3d.p[3].set(-len_width_real - corner_r, 0, 0);
                    q3d.move(0, len_floorHeight, 0);
                    quadsuv.set(0, 0, u1, 1);
                    mesh.putQuadFace(q3d.p, quadsuv.p, -1, 1);
                    facemesh.addFaceOut(q3d, quadsuv, true);

                    // Each step turns by (pi/2) / ntriangle. The arc is centred at (-r, -r) and
                    // starts at angle 0, at (-r, 0), which is the end of the flat part.
                    float ang = 1.5707963f / ntriangle;
                    float a = 0;
                    x1 = -corner_r + (float) (Math.sin(a) * corner_r);
                    z1 = -corner_r + (float) (Math.cos(a) * corner_r);
                    // The remaining u, 1 - u1, is shared evenly by the half arc: about 0.0833 / 4
                    // = 0.0208 per segment in the example above.
                    du = (1 - u1) / (ntriangle / 2.0f);

                    for (int i1 = 0; i1 < nstep; i1++) {
                        a += ang;
                        x2 = -corner_r + (float) (Math.sin(a) * corner_r);
                        z2 = -corner_r + (float) (Math.cos(a) * corner_r);

                        if (ntriangle % 2 == 1 && i1 == nstep - 1) {//奇数最后一个角步长
                            // With an odd count the last segment ends at the midpoint of its
                            // chord, which is where face 2's halved first segment begins, and its
                            // u width takes whatever u is left.
                            x2 = (x2 + x1) / 2.0f;
                            z2 = (z2 + z1) / 2.0f;
                            du = 1 - u1;
                        }

                        // Quad corners run top-left, top-right, bottom-right, bottom-left, with
                        // the top at len_height before the floor offset, in the same order as the
                        // flat quads.
                        q3d.set(x1, len_height, z1, x2, len_height, z2,
                                x2, 0, z2,
                                x1, 0, z1
                        );

                        quadsuv.setWH(u1, 0, du, 1);
                        q3d.move(0, len_floorHeight, 0);
                        mesh.putQuadFace(q3d.p, quadsuv.p, -1, 1);
                        facemesh.addFaceOut(q3d, quadsuv, false);

                        // The end of this segment becomes the start of the next one, so the strip
                        // has no gaps.
                        u1 = u1 + du;
                        x1 = x2;
                        z1 = z2;
                    }

                    mesh.commit(1.0f);

                } else {
                    TGt3DQuad q3d = mTmp3dQuad;
                    TGtQuad quadsuv = mTmpQuad2;
                    float x1, y1, z1, x2, y2, z2, x3, y3, z3, x4, y4, z4;
                    // Without a rounded corner, face 5 is one flat quad from x = -len_width to the
                    // origin that uses the whole texture.
                    x1 = -len_width;
                    y1 = len_height;
                    z1 = 0;
                    x2 = 0;
                    y2 = len_height;
                    z2 = 0;
                    x3 = 0;
                    y3 = 0;
                    z3 = 0;
                    x4 = x1;
                    y4 = 0;
                    z4 = 0;

                    q3d.p[0].set(x1, y1, z1);
                    q3d.p[1].set(x2, y2, z2);
                    q3d.p[2].set(x3, y3, z3);
                    q3d.p[3].set(x4, y4, z4);
                    q3d.move(0, len_floorHeight, 0);
                    quadsuv.set(0, 0, 1, 1);
                    facemesh.mesh3d = McvMesh.createQuad3D(q3d, quadsuv, -1, 1);

                    facemesh.addFaceOut(q3d, quadsuv, true);

                }

            } else if (facemesh.faceid == 2) {
                if (mobu.face_size3.corner > 0) {
                    McvMesh mesh = new McvMesh();
                    facemesh.mesh3d = mesh;

                    int nstep = (ntriangle + 1) / 2;
                    mesh.setVcount((nstep + 1) * 2 * 3);

                    TGt3DQuad q3d = mTmp3dQuad;
                    TGtQuad quadsuv = mTmpQuad2;
                    float x1, z1, x2, z2;

                    // Face 2's arc takes u from 0 to u0, the arc's share of the depth; the flat
                    // part then covers u0..1, the mirror image of face 5.
                    float u0 = 1 - len_depth_real / len_depth;
                    float ustep = u0 / (ntriangle / 2.0f);
                    float ang = 1.5707963f / ntriangle;
                    float a = ntriangle / 2 * ang;//从圆角中间开始
                    // Integer division makes the start angle ntriangle / 2 steps, which for even
                    // counts is pi/4, the arc midpoint where face 5 stopped.
                    x1 = -corner_r + (float) (Math.sin(a) * corner_r);
                    z1 = -corner_r + (float) (Math.cos(a) * corner_r);
                    float u1 = 0;

                    for (int i1 = 0; i1 < nstep; i1++) {
                        a += ang;
                        x2 = -corner_r + (float) (Math.sin(a) * corner_r);
                        z2 = -corner_r + (float) (Math.cos(a) * corner_r);

                        float du;
                        if (ntriangle % 2 == 1 && i1 == 0) {//奇数第一个角步长
                            x2 = (x2 + x1) / 2.0f;
                            z2 = (z2 + z1) / 2.0f;
                            du = ustep / 2.0f;
                        } else {
                            du = ustep;
                        }

                        q3d.set(x1, len_height, z1, x2, len_height, z2,
                                x2, 0, z2,
                                x1, 0, z1
                        );
                        quadsuv.setWH(u1, 0, du, 1);
                        q3d.move(0, len_floorHeight, 0);
                        mesh.putQuadFace(q3d.p, quadsuv.p, -1, 1);
                        facemesh.addFaceOut(q3d, quadsuv, false);

                        u1 = u1 + du;
                        x1 = x2;
                        z1 = z2;
                    }

                    // The flat part starts at z = -corner_r, where the arc ends at angle pi/2, and
                    // runs the flat depth along negative z.
                    q3d.p[0].set(0, len_height, -corner_r);
                    q3d.p[1].set(0, len_height, -corner_r - len_depth_real);
                    q3d.p[2].set(0, 0, -corner_r - len_depth_real);
                    q3d.p[3].set(0, 0, -corner_r);
                    q3d.move(0, len_floorHeight, 0);
                    quadsuv.set(u0, 0, 1, 1);
                    mesh.putQuadFace(q3d.p, quadsuv.p, -1, 1);
                    facemesh.addFaceOut(q3d, quadsuv, true);

                    mesh.commit(1.0f);
                } else {
                    TGt3DQuad q3d = mTmp3dQuad;
                    TGtQuad quadsuv = mTmpQuad2;
                    float x1, y1, z1, x2, y2, z2, x3, y3, z3, x4, y4, z4;

                    // The flat face 2 runs from the origin to z = -len_depth at x = 0.
                    x1 = 0;
                    y1 = len_height;
                    z1 = 0;
                    x2 = 0;
                    y2 = len_height;
                    z2 = -len_depth;
                    x3 = 0;
                    y3 = 0;
                    z3 = -len_depth;
                    x4 = 0;
                    y4 = 0;
                    z4 = z1;

                    q3d.p[0].set(x1, y1, z1);
                    q3d.p[1].set(x2, y2, z2);
                    q3d.p[2].set(x3, y3, z3);
                    q3d.p[3].set(x4, y4, z4);
                    q3d.move(0, len_floorHeight, 0);
                    quadsuv.set(0, 0, 1, 1);
                    facemesh.mesh3d = McvMesh.createQuad3D(q3d, quadsuv, -1, 1);
                    facemesh.addFaceOut(q3d, quadsuv, true);
                }

            }
        }

        // Earlier looks are discarded; CL ends up with exactly this one look.
        mobu.mesh.looklist.clear();
        McBoxLook look = new McBoxLook();

        float disv;//视线距离
        float lenmax;
        // An explicit viewer offset len_d1, len_d2 puts the eye at that x and z. disv is its
        // distance from the corner, and lenmax is the larger of the two offsets.
        if (mobu.face_size3.len_d1 > 0 || mobu.face_size3.len_d2 > 0) {
            disv = (float) Math.sqrt(mobu.face_size3.len_d1 * mobu.face_size3.len_d1 + mobu.face_size3.len_d2 * mobu.face_size3.len_d2);
            look.eye.set(mobu.face_size3.len_d1, h_eye, mobu.face_size3.len_d2);
            lenmax = mobu.face_size3.len_d1;
            if (lenmax < mobu.face_size3.len_d2) {
                lenmax = mobu.face_size3.len_d2;
            }

        } else {
            // Without an offset, the eye sits on the 45-degree diagonal at 2.5 times the largest
            // of width, depth and height, but no closer than 2.5 times the floor height. Width 3,
            // depth 2 and height 2.5 give disv 7.5, so x and z are 7.5 / 1.414, about 5.30.
            if (len_width > len_depth) {
                lenmax = len_width;
            } else {
                lenmax = len_depth;
            }

            if (!(lenmax > len_height)) {
                lenmax = len_height;
            }

            disv = lenmax * 2.5f;//视线距离
            float mind = len_floorHeight * 2.5f;
            if (disv < mind)
                disv = mind;
            float d2 = disv / 1.414f;
            look.eye.set(d2, h_eye, d2);//直线45度
        }

        // The target sits 40 percent of the wall height above the floor. When one wall is at least
        // 1.8 times the other, the target moves off the corner along both axes: width 2 and depth
        // 4 give x = -0.4 and z = -0.8.
        float h2 = len_height * 0.4f;
        if (len_depth / len_width >= 1.8f) {
            look.lookat.set(-len_depth * 0.1f / len_width * len_width,
                    len_floorHeight + h2,
                    -len_depth * 0.1f / len_width * len_depth);
        } else if (len_width / len_depth >= 1.8f) {
            look.lookat.set(-len_width * 0.1f / len_depth * len_width,
                    len_floorHeight + h2,
                    -len_width * 0.1f / len_depth * len_depth);
        } else
            look.lookat.set(0, len_floorHeight + h2, 0);
        // For a distant eye, fov is fixed by the ratio of height to lenmax: height 2.5 over 3 is
        // about 0.83, which gives 30. When the eye is no farther than 2.5 times the floor height,
        // fov is 30 minus twice disv / lenmax, but at least 12; disv 7.5 with lenmax 3 gives 25.
        float rat = len_height / lenmax;
        float fov;
        if (disv > len_floorHeight * 2.5f) {
            if (rat < 0.33333334f)
                fov = 17;
            else if (rat < 0.66f)
                fov = 20;
            else
                fov = 30;
        } else {//近视应该加大fov
            fov = 30.0f - disv / lenmax * 2;
            if (fov < 12.0f)
                fov = 12.0f;
        }

        look.fov = fov;

        look.face = "FRTD";

        // When g.getPlayer() returns a player whose McBoxMgr has a positive preview width,
        // McBoxMgr.getBestFov replaces the estimate using the preview width and height; otherwise
        // the estimate is kept.
        if (g.getPlayer() != null) {//设置3D图像的fov
            g.getPlayer().getMcvRender();
            McBoxMgr mgr = g.getPlayer().mMcBoxMgr;
            if (mgr.getPreviewWidth() > 0) {
                look.fov = McBoxMgr.getBestFov(look, mgr.getPreviewWidth(), mgr.getPreviewHeight(), 0.4f);
            }
            sa.ps("d9b7:fov=%f", look.fov);
            if (look.fov < 5) {
                sa.dbg();
            }

        }
        mobu.mesh.looklist.add(look);

        return true;
    }

    /**
     * Builds the CV corner as seen from inside. Face 1 is a wall near x = -len_width running along
     * z, face 6 a wall near z = -len_depth running along x, and face 4 a floor at y = 0 spanning
     * both. The rounded corner lies where the two walls meet, with its arc centred at
     * (-len_width_real, -len_depth_real). Unlike CL and CF, a new McBoxMesh always replaces the
     * old one. One look is stored, then the mesh's scale and translation are set from
     * getVirtualBoxSize.
     */
    public boolean createLedMesh_CV(McBoxModel mobu, McBoxModel mbm) {
        if (mobu.face_size3.isEmpty()) {
            return false;
        }

        mobu.face_size3.refreshLengthByDP();
        float len_width = mobu.face_size3.len_width;
        float len_depth = mobu.face_size3.len_depth;
        float len_corner = mobu.face_size3.len_corner;
        float len_height = mobu.face_size3.len_height;
        float len_floorHeight = mobu.face_size3.len_floorHeight;

        float corner_r = (4 * len_corner) / 6.283185f;
        float len_width_real = len_width - len_corner / 2;
        float len_depth_real = len_depth - len_corner / 2;

        int ntriangle = mobu.face_size3.corner;
        ntriangle = getCornerStep(ntriangle);


        mobu.mesh = new McBoxMesh();
        for (int i = 0; i < mobu.mesh.facelist.size(); i++) {
            McBoxFace facemesh = mobu.mesh.facelist.get(i);
            facemesh.mesh = mobu.mesh;
        }

        for (int i = 0; i < mobu.faces.size(); i++) {
            McBoxModel.FaceInfo fnode = mobu.faces.get(i);
            McBoxFace facemesh = mobu.mesh.findface(fnode.id);
            if (facemesh == null) {
                facemesh = new McBoxFace();
                facemesh.faceinfo = fnode;
                facemesh.faceid = fnode.id;
                facemesh.mesh = mobu.mesh;
                mobu.mesh.facelist.add(facemesh);
            }
            fnode.facemesh = facemesh;

            if (facemesh.mesh3d != null) {
                facemesh.mesh3d.release();
                facemesh.mesh3d = null;
            }
            if (facemesh.quadlist == null) {
                facemesh.quadlist = new ArrayList<>();
            }
            facemesh.quadlist.clear();
            if (facemesh.suvlist == null) {
                facemesh.suvlist = new ArrayList<>();
            }
            facemesh.suvlist.clear();

            if (facemesh.faceid == 1) {//左
                if (mobu.face_size3.corner > 0) {
                    McvMesh mesh = new McvMesh();
                    facemesh.mesh3d = mesh;

                    int nstep = (ntriangle + 1) / 2;
                    mesh.setVcount((nstep + 1) * 2 * 3);

                    TGt3DQuad q3d = mTmp3dQuad;
                    TGtQuad quadsuv = mTmpQuad2;
                    float u1, du;
                    float x1, z1, x2, z2;

                    // Face 1's flat part covers z from 0 to -len_depth_real at the outer x and
                    // takes u from 0 to len_depth_real / len_depth; the arc then bends toward face
                    // 6.
                    u1 = len_depth_real / len_depth;
                    q3d.p[0].set(-len_width_real - corner_r, len_height, 0);
                    q3d.p[1].set(-len_width_real - corner_r, len_height, -len_depth_real);
                    q3d.p[2].set(-len_width_real - corner_r, 0, -len_depth_real);
                    q3d.p[3].set(-len_width_real - corner_r, 0, 0);
                    q3d.move(0, len_floorHeight, 0);
                    quadsuv.set(0, 0, u1, 1);
                    mesh.putQuadFace(q3d.p, quadsuv.p, -1, 1);
                    facemesh.addFaceOut(q3d, quadsuv, true);

                    du = (1 - u1) / (ntriangle / 2.0f);

                    float ang = 1.5707963f / ntriangle;
                    float a = 0;
                    // At angle 0 the arc point is (-len_width_real - r, -len_depth_real), the end
                    // of the flat part. At pi/2 it reaches (-len_width_real, -len_depth_real - r),
                    // the start of face 6's flat part.
                    x1 = -len_width_real - (float) (Math.cos(a) * corner_r);
                    z1 = -len_depth_real - (float) (Math.sin(a) * corner_r);

                    for (int i1 = 0; i1 < nstep; i1++) {
                        a += ang;

                        x2 = -len_width_real - (float) (Math.cos(a) * corner_r);
                        z2 = -len_depth_real - (float) (Math.sin(a) * corner_r);
                        if (ntriangle % 2 == 1 && i1 == nstep - 1) {//奇数最后一个角步长
                            x2 = (x2 + x1) / 2.0f;
                            z2 = (z2 + z1) / 2.0f;
                            du = 1 - u1;
                        }

                        q3d.set(x1, len_height, z1, x2, len_height, z2,
                                x2, 0, z2,
                                x1, 0, z1
                        );

                        quadsuv.setWH(u1, 0, du, 1);
                        q3d.move(0, len_floorHeight, 0);
                        mesh.putQuadFace(q3d.p, quadsuv.p, -1, 1);
                        facemesh.addFaceOut(q3d, quadsuv, false);

                        u1 = u1 + du;
                        x1 = x2;
                        z1 = z2;
                    }

                    mesh.commit(1.0f);
                } else {
                    TGt3DQuad q3d = mTmp3dQuad;
                    TGtQuad quadsuv = mTmpQuad2;
                    float x1, y1, z1, x2, y2, z2, x3, y3, z3, x4, y4, z4;
                    x1 = -len_width;
                    y1 = len_height;
                    z1 = 0;
                    x2 = -len_width;
                    y2 = len_height;
                    z2 = -len_depth;
                    x3 = -len_width;
                    y3 = 0;
                    z3 = -len_depth;
                    x4 = -len_width;
                    y4 = 0;
                    z4 = 0;

                    q3d.p[0].set(x1, y1, z1);
                    q3d.p[1].set(x2, y2, z2);
                    q3d.p[2].set(x3, y3, z3);
                    q3d.p[3].set(x4, y4, z4);
                    q3d.move(0, len_floorHeight, 0);
                    quadsuv.set(0, 0, 1, 1);
                    facemesh.mesh3d = McvMesh.createQuad3D(q3d, quadsuv, -1, 1);
                    facemesh.addFaceOut(q3d, quadsuv, true);
                    sa.ps("add face L :" + q3d.toString());
                }
            } else if (facemesh.faceid == 6) {//前
                if (mobu.face_size3.corner > 0) {
                    McvMesh mesh = new McvMesh();
                    facemesh.mesh3d = mesh;

                    int nstep = (ntriangle + 1) / 2;
                    mesh.setVcount((nstep + 1) * 2 * 3);

                    TGt3DQuad q3d = mTmp3dQuad;
                    TGtQuad quadsuv = mTmpQuad2;
                    float x1, z1, x2, z2;

                    // Face 6 starts at the arc midpoint: its half of the arc takes u from 0 to u0,
                    // then the flat part from x = -len_width_real to 0 takes u0..1.
                    float u0 = 1 - len_width_real / len_width;
                    float ustep = u0 / ((float) ntriangle / 2);
                    float ang = 1.5707963f / ntriangle;
                    float a = ntriangle / 2 * ang;//从圆角中间开始
                    x1 = -len_width_real - (float) (Math.cos(a) * corner_r);
                    z1 = -len_depth_real - (float) (Math.sin(a) * corner_r);
                    float u1 = 0;

                    for (int i1 = 0; i1 < nstep; i1++) {
                        a += ang;
                        x2 = -len_width_real - (float) (Math.cos(a) * corner_r);
                        z2 = -len_depth_real - (float) (Math.sin(a) * corner_r);
                        float du;
                        if (ntriangle % 2 == 1 && i1 == 0) {//奇数中间步长
                            z2 = (z2 + z1) / 2.0f;
                            x2 = (x2 + x1) / 2.0f;
                            du = ustep / 2.0f;
                        } else {
                            du = ustep;
                        }

                        q3d.set(x1, len_height, z1, x2, len_height, z2,
                                x2, 0, z2,
                                x1, 0, z1
                        );
                        quadsuv.setWH(u1, 0, du, 1);
                        q3d.move(0, len_floorHeight, 0);
                        mesh.putQuadFace(q3d.p, quadsuv.p, -1, 1);
                        facemesh.addFaceOut(q3d, quadsuv, false);

                        u1 = du + u1;
                        x1 = x2;
                        z1 = z2;
                    }

                    // Face 6's flat part lies in the plane z = -len_depth_real - r, where the arc
                    // ends.
                    q3d.p[0].set(-len_width_real, len_height, -corner_r - len_depth_real);
                    q3d.p[1].set(0, len_height, -corner_r - len_depth_real);
                    q3d.p[2].set(0, 0, -corner_r - len_depth_real);
                    q3d.p[3].set(-len_width_real, 0, -corner_r - len_depth_real);
                    q3d.move(0, len_floorHeight, 0);
                    quadsuv.set(u0, 0, 1, 1);
                    mesh.putQuadFace(q3d.p, quadsuv.p, -1, 1);
                    facemesh.addFaceOut(q3d, quadsuv, true);

                    mesh.commit(1.0f);
                } else {
                    TGt3DQuad q3d = mTmp3dQuad;
                    TGtQuad quadsuv = mTmpQuad2;
                    float x1, y1, z1, x2, y2, z2, x3, y3, z3, x4, y4, z4;
                    // Without a rounded corner, face 6 is one flat wall across x from -len_width
                    // to 0 at z = -len_depth.
                    x1 = -len_width;
                    y1 = len_height;
                    z1 = -len_depth;
                    x2 = 0;
                    y2 = len_height;
                    z2 = -len_depth;
                    x3 = 0;
                    y3 = 0;
                    z3 = -len_depth;
                    x4 = -len_width;
                    y4 = 0;
                    z4 = -len_depth;

                    q3d.p[0].set(x1, y1, z1);
                    q3d.p[1].set(x2, y2, z2);
                    q3d.p[2].set(x3, y3, z3);
                    q3d.p[3].set(x4, y4, z4);
                    q3d.move(0, len_floorHeight, 0);

                    quadsuv.set(0, 0, 1, 1);
                    facemesh.mesh3d = McvMesh.createQuad3D(q3d, quadsuv, -1, 1);
                    facemesh.addFaceOut(q3d, quadsuv, true);
                }
            } else if (facemesh.faceid == 4) {//底部
                TGt3DQuad q3d = mTmp3dQuad;
                TGtQuad quadsuv = mTmpQuad2;

                // The floor uses the full width and depth even with a rounded corner, and lies at
                // y = 0 before the floor offset.
                q3d.p[0].set(-len_width, 0, -len_depth);
                q3d.p[1].set(0, 0, -len_depth);
                q3d.p[2].set(0, 0, 0);
                q3d.p[3].set(-len_width, 0, 0);
                q3d.move(0, len_floorHeight, 0);
                quadsuv.set(0, 0, 1, 1);

                facemesh.mesh3d = McvMesh.createQuad3D(q3d, quadsuv, -1, 1);
                facemesh.addFaceOut(q3d, quadsuv, true);

            }
        }

        mobu.mesh.looklist.clear();
        McBoxLook look = new McBoxLook();

        float disv;//视线距离
        // The eye is placed as in CL, but the default distance uses only width and depth and has
        // no minimum from the floor height.
        if (mobu.face_size3.len_d1 > 0 || mobu.face_size3.len_d2 > 0) {
            disv = (float) Math.sqrt(mobu.face_size3.len_d1 * mobu.face_size3.len_d1 + mobu.face_size3.len_d2 * mobu.face_size3.len_d2);
            look.eye.set(mobu.face_size3.len_d1, h_eye, mobu.face_size3.len_d2);

        } else {
            float lenmax;
            if (len_width > len_depth) {
                lenmax = len_width;
            } else {
                lenmax = len_depth;
            }
            disv = lenmax * 2.5f;//视线距离
            float d2 = disv / 1.414f;
            look.eye.set(d2, h_eye, d2);//直线45度

        }

        // fov is 30 unless the eye is closer than 2.5 times the floor height. In that case it is
        // 30 minus twice that minimum over the width, but at least 12: floor 2 and width 4 give 30
        // - 5 / 4 * 2 = 27.5.
        float fov;
        float emind = len_floorHeight * 2.5f;
        if (disv < emind) {
            fov = 30.0f - emind / len_width * 2;
            if (fov < 12.0f)
                fov = 12.0f;
        } else {
            fov = 30.0f;
        }

        // The target height depends on the exact model. CVD looks at 30 percent of the height, and
        // other CV codes at half. Half is raised to 1.6 when the wall is taller than 2.2 but half
        // of it is under 1.6, so height 3 gives 1.6 instead of 1.5. The 40 percent default applies
        // only to models outside CV.
        float h = len_height * 0.4f;
        if (mobu.model.equals("CVD")) {
            h = len_height * 0.3f;
        } else if (mobu.model.startsWith("CV")) {
            h = len_height * 0.5f;
            if (h < 1.6f && len_height > 2.2f)
                h = 1.6f;
        }

        // The camera aims at the far corner where the walls meet, on the opposite side from the
        // eye.
        look.lookat.set(-len_width, len_floorHeight + h, -len_depth);
        look.fov = fov;

        look.face = "LTBD";

        if (g.getPlayer() != null) {//设置3D图像的fov
            McBoxMgr mgr = g.getPlayer().mMcBoxMgr;
            if (mgr.getPreviewWidth() > 0) {
                look.fov = McBoxMgr.getBestFov(look, mgr.getPreviewWidth(), mgr.getPreviewHeight(), 0.4f);
            }
        }

        mobu.mesh.looklist.add(look);

        // scale0 and trans0 receive the box size and centre from getVirtualBoxSize, and scale and
        // trans start as copies of them.
        if (mobu.mesh.scale0 == null)
            mobu.mesh.scale0 = new TGtPos();
        if (mobu.mesh.trans0 == null)
            mobu.mesh.trans0 = new TGtPos();
        getVirtualBoxSize(mobu, mobu.mesh.scale0, mobu.mesh.trans0);

        mobu.mesh.scale.set(mobu.mesh.scale0);
        mobu.mesh.trans.set(mobu.mesh.trans0);

        return true;
    }

    /**
     * Picks how many segments approximate the 90-degree rounded corner for a corner code. Codes of
     * 192 and up use corner/32 when divisible by 32, otherwise corner/40 when divisible by 40.
     * Anything still unresolved tries 20, then 10, then divides by the sm.getGongYueShu value
     * with 32, taken as at least 4. Before the even rounding, 256 gives 8, 200 gives 5, 90 gives 9
     * and 60 gives 3.
     */
    int getCornerStep(int corner) {
        int ntriangle = 0;
        if (corner >= 192) {
            if (corner % 32 != 0) {
                if (corner % 40 == 0) {
                    ntriangle = corner / 40;
                } else {
                    sa.ps("mccnr: BAD corner %d ！！！！！！", corner);
                }


            } else {
                ntriangle = corner / 32;
            }
        }

        // Codes below 192, and codes of 192 or more that fit neither 32 nor 40, fall through to
        // the finer divisors here. A corner of 0 gives 0.
        if (ntriangle == 0) {
            if (corner % 20 == 0) {
                ntriangle = corner / 20;
            } else if (corner % 10 == 0) {
                ntriangle = corner / 10;
            } else {
                int gy = sm.getGongYueShu(corner, 32);
                if (gy <= 4)
                    gy = 4;
                ntriangle = corner / gy;
            }
        }

        //保证步数为偶数
        if (ntriangle % 2 == 1) {
            // An even count makes ntriangle / 2 an exact half, so the two walls' halves of the arc
            // meet at its midpoint; 5 becomes 6.
            return ntriangle + 1;
        }
        return ntriangle;
    }

    /**
     * Builds CF as four flat walls around a width by depth rectangle, with no rounded corner. Face
     * 5 runs along x at z = 0, face 2 along z at x = 0, face 6 along x at z = -len_depth, and face
     * 1 along z at x = -len_width. Two looks are stored: one from the diagonal beyond the origin
     * corner and one from the diagonal beyond (-len_width, -len_depth).
     */
    public boolean createLedMesh_CF(McBoxModel mobu, McBoxModel mbm) {
        if (mobu.face_size3.isEmpty()) {
            return false;
        }

        mobu.face_size3.refreshLengthByDP();
        float len_width = mobu.face_size3.len_width;
        float len_depth = mobu.face_size3.len_depth;
        float len_corner = mobu.face_size3.len_corner;
        float len_height = mobu.face_size3.len_height;
        float len_floorHeight = mobu.face_size3.len_floorHeight;

        if (mobu.mesh == null) {
            mobu.mesh = new McBoxMesh();
        }

        for (int i = 0; i < mobu.mesh.facelist.size(); i++) {
            McBoxFace facemesh = mobu.mesh.facelist.get(i);
            facemesh.mesh = mobu.mesh;
        }

        for (int i = 0; i < mobu.faces.size(); i++) {
            McBoxModel.FaceInfo fnode = mobu.faces.get(i);
            McBoxFace facemesh = mobu.mesh.findface(fnode.id);
            if (facemesh == null) {
                facemesh = new McBoxFace(fnode, mobu.mesh);
                mobu.mesh.facelist.add(facemesh);
            }
            fnode.facemesh = facemesh;

            if (facemesh.mesh3d != null) {
                facemesh.mesh3d.release();
                facemesh.mesh3d = null;
            }
            if (facemesh.quadlist == null) {
                facemesh.quadlist = new ArrayList<>();
            }
            facemesh.quadlist.clear();
            if (facemesh.suvlist == null) {
                facemesh.suvlist = new ArrayList<>();
            }
            facemesh.suvlist.clear();

            if (facemesh.faceid == 5) {
                TGt3DQuad q3d = mTmp3dQuad;
                TGtQuad quadsuv = mTmpQuad2;

                float x1, y1, z1, x2, y2, z2, x3, y3, z3, x4, y4, z4;
                x1 = -len_width;
                y1 = len_height;
                z1 = 0;
                x2 = 0;
                y2 = len_height;
                z2 = 0;
                x3 = 0;
                y3 = 0;
                z3 = 0;
                x4 = x1;
                y4 = 0;
                z4 = 0;

                q3d.p[0].set(x1, y1, z1);
                q3d.p[1].set(x2, y2, z2);
                q3d.p[2].set(x3, y3, z3);
                q3d.p[3].set(x4, y4, z4);
                q3d.move(0, len_floorHeight, 0);
                quadsuv.set(0, 0, 1, 1);
                facemesh.mesh3d = McvMesh.createQuad3D(q3d, quadsuv, -1, 1);
                facemesh.addFaceOut(q3d, quadsuv, true);

            } else if (facemesh.faceid == 2) {//前
                TGt3DQuad q3d = mTmp3dQuad;
                TGtQuad quadsuv = mTmpQuad2;
                float x1, y1, z1, x2, y2, z2, x3, y3, z3, x4, y4, z4;

                x1 = 0;
                y1 = len_height;
                z1 = 0;
                x2 = 0;
                y2 = len_height;
                z2 = -len_depth;
                x3 = 0;
                y3 = 0;
                z3 = -len_depth;
                x4 = 0;
                y4 = 0;
                z4 = z1;

                q3d.p[0].set(x1, y1, z1);
                q3d.p[1].set(x2, y2, z2);
                q3d.p[2].set(x3, y3, z3);
                q3d.p[3].set(x4, y4, z4);
                q3d.move(0, len_floorHeight, 0);
                quadsuv.set(0, 0, 1, 1);
                facemesh.mesh3d = McvMesh.createQuad3D(q3d, quadsuv, -1, 1);
                facemesh.addFaceOut(q3d, quadsuv, true);

            } else if (facemesh.faceid == 6) {//后
                TGt3DQuad q3d = mTmp3dQuad;
                TGtQuad quadsuv = mTmpQuad2;

                float x1, y1, z1, x2, y2, z2, x3, y3, z3, x4, y4, z4;
                // Face 6 runs from x = 0 to -len_width, in the opposite direction to face 5.
                x1 = 0;
                y1 = len_height;
                z1 = -len_depth;
                x2 = -len_width;
                y2 = len_height;
                z2 = -len_depth;
                x3 = -len_width;
                y3 = 0;
                z3 = -len_depth;
                x4 = 0;
                y4 = 0;
                z4 = z1;

                q3d.p[0].set(x1, y1, z1);
                q3d.p[1].set(x2, y2, z2);
                q3d.p[2].set(x3, y3, z3);
                q3d.p[3].set(x4, y4, z4);
                q3d.move(0, len_floorHeight, 0);
                quadsuv.set(0, 0, 1, 1);
                facemesh.mesh3d = McvMesh.createQuad3D(q3d, quadsuv, -1, 1);
                facemesh.addFaceOut(q3d, quadsuv, true);

            } else if (facemesh.faceid == 1) {//右
                TGt3DQuad q3d = mTmp3dQuad;
                TGtQuad quadsuv = mTmpQuad2;

                float x1, y1, z1, x2, y2, z2, x3, y3, z3, x4, y4, z4;
                // Face 1 runs from z = -len_depth back to 0, in the opposite direction to face 2.
                x1 = -len_width;
                y1 = len_height;
                z1 = -len_depth;

                x2 = -len_width;
                y2 = len_height;
                z2 = 0;

                x3 = -len_width;
                y3 = 0;
                z3 = 0;

                x4 = -len_width;
                y4 = 0;
                z4 = z1;

                q3d.p[0].set(x1, y1, z1);
                q3d.p[1].set(x2, y2, z2);
                q3d.p[2].set(x3, y3, z3);
                q3d.p[3].set(x4, y4, z4);
                q3d.move(0, len_floorHeight, 0);
                quadsuv.set(0, 0, 1, 1);
                facemesh.mesh3d = McvMesh.createQuad3D(q3d, quadsuv, -1, 1);
                facemesh.addFaceOut(q3d, quadsuv, true);
            }
        }

        mobu.mesh.looklist.clear();
        McBoxLook look = new McBoxLook();

        float disv;//视线距离
        float lenmax;
        float d2;
        if (mobu.face_size3.len_d1 > 0 || mobu.face_size3.len_d2 > 0) {
            disv = (float) Math.sqrt(mobu.face_size3.len_d1 * mobu.face_size3.len_d1 + mobu.face_size3.len_d2 * mobu.face_size3.len_d2);
            look.eye.set(mobu.face_size3.len_d1, h_eye, mobu.face_size3.len_d2);
            lenmax = mobu.face_size3.len_d1;
            if (lenmax < mobu.face_size3.len_d2) {
                lenmax = mobu.face_size3.len_d2;
            }
            // With an explicit offset, d2 keeps the full distance; d2 is read only by the second
            // look's default eye.
            d2 = disv;

        } else {

            if (len_width > len_depth) {
                lenmax = len_width;
            } else {
                lenmax = len_depth;
            }

            if (!(lenmax > len_height)) {
                lenmax = len_height;
            }
            disv = lenmax * 2.5f;//视线距离
            d2 = disv / 1.414f;
            look.eye.set(d2, h_eye, d2);//直线45度
        }

        float fov;
        float emind = len_floorHeight * 2.5f;
        if (disv < emind) {
            // The same near-eye rule as CV, but divided by lenmax rather than by the width.
            fov = 30.0f - emind / lenmax * 2;
            if (fov < 12.0f)
                fov = 12.0f;
        } else {
            fov = 30.0f;
        }

        // Both looks aim 40 percent of the height above the floor.
        float h = len_height * 0.4f;

        look.lookat.set(0, len_floorHeight + h, 0);
        look.fov = fov;

        look.face = "FRTD";
        look.rem = "FR";

        mobu.mesh.looklist.add(look);

        // 后左上
        look = new McBoxLook();
        // The second eye mirrors the first through the box: either the explicit offset is negated,
        // or the default diagonal distance is measured out from the far corner (-len_width,
        // -len_depth).
        if (mobu.face_size3.len_d1 > 0 || mobu.face_size3.len_d2 > 0) {
            look.eye.set(-mobu.face_size3.len_d1, h_eye, -mobu.face_size3.len_d2);

        } else {
            look.eye.set(-d2 - len_width, h_eye, -d2 - len_depth);//直线45度
        }

        look.lookat.set(-len_width, len_floorHeight + h, -len_depth);
        look.fov = fov;

        look.face = "LBTD";
        look.rem = "LB";

        // Only this second look goes through getBestFov; the first keeps the computed fov.
        if (g.getPlayer() != null) {//设置3D图像的fov
            McBoxMgr mgr = g.getPlayer().mMcBoxMgr;
            if (mgr.getPreviewWidth() > 0) {
                look.fov = McBoxMgr.getBestFov(look, mgr.getPreviewWidth(), mgr.getPreviewHeight(), 0.4f);
            }
        }

        mobu.mesh.looklist.add(look);

        return true;
    }

    //返回虚拟箱子的长宽高outsize，及其中心坐标mcv_pos
    public boolean getVirtualBoxSize(McBoxModel mobu, TGtPos outsize, TGtPos mcv_pos) {
        // Returns false without writing anything when face_size3 is null or its width is not
        // positive.
        if (mobu.face_size3 == null)
            return false;

        if (!(mobu.face_size3.len_width > 0))
            return false;

        // With a rounded corner, x and z are the flat length plus the arc radius 2 * len_corner /
        // pi, the same extent the CV walls reach. Width 3 and corner 0.5 give 2.75 + 0.318 =
        // 3.068. The centre lies half of each size along negative x and z, and half the height
        // above the floor.
        if (mobu.face_size3.corner > 0) {
            float x = mobu.face_size3.len_width - mobu.face_size3.len_corner / 2 + mobu.face_size3.len_corner / 1.5707963f;
            float y = mobu.face_size3.len_height;
            float z = mobu.face_size3.len_depth - mobu.face_size3.len_corner / 2 + mobu.face_size3.len_corner / 1.5707963f;
            float ofsx = -x / 2.0f;
            float ofsy = mobu.face_size3.len_floorHeight + y / 2;
            float ofsz = -z / 2.0f;

            outsize.set(x, y, z);
            mcv_pos.set(ofsx, ofsy, ofsz);
        } else {
            float x = mobu.face_size3.len_width;
            float y = mobu.face_size3.len_height;
            float z = mobu.face_size3.len_depth;
            float ofsx = -x / 2.0f;
            float ofsy = mobu.face_size3.len_floorHeight + y / 2;
            float ofsz = -z / 2.0f;

            outsize.set(x, y, z);
            mcv_pos.set(ofsx, ofsy, ofsz);
        }

        return true;
    }

    //获得某个面（FRLBD）的tex_aspect比例矩形
    public boolean getFaceSuv(McBoxModel mobu, char facecode, TGtRect out_tex_aspect) {
        // Returns false for a null model or output rect, and for any letter other than F, R, L, B
        // or D; the rect is not written in those cases.
        if (mobu == null)
            return false;
        McBoxSize face_size3 = mobu.face_size3;

        if (out_tex_aspect == null)
            return false;

        // The layout width and height come from McBoxMgr for this model. Each rect below is set in
        // box units and then divided by them, giving fractions of the layout.
        float mcv_width = McBoxMgr.getMcvWidth(face_size3, mobu.model);
        float mcv_height = McBoxMgr.getMcvHeight(face_size3, mobu.model);

        // F spans one width from the left edge and R one depth after it. L spans one depth from
        // the left edge and B one width after it. D is a width by depth block one height down,
        // starting after the depth.
        if (facecode == 'F') {
            out_tex_aspect.setWH(0, 0, face_size3.width, face_size3.height);
            out_tex_aspect.mul(1.0f / mcv_width, 1.0f / mcv_height);
        } else if (facecode == 'R') {
            out_tex_aspect.setWH(face_size3.width, 0, face_size3.depth, face_size3.height);
            out_tex_aspect.mul(1.0f / mcv_width, 1.0f / mcv_height);

        } else if (facecode == 'L') {
            out_tex_aspect.setWH(0, 0, face_size3.depth, face_size3.height);
            out_tex_aspect.mul(1.0f / mcv_width, 1.0f / mcv_height);

        } else if (facecode == 'B') {
            out_tex_aspect.setWH(face_size3.depth, 0, face_size3.width, face_size3.height);
            out_tex_aspect.mul(1.0f / mcv_width, 1.0f / mcv_height);

        } else if (facecode == 'D') {
            out_tex_aspect.setWH(face_size3.depth, face_size3.height, face_size3.width, face_size3.depth);
            out_tex_aspect.mul(1.0f / mcv_width, 1.0f / mcv_height);

        } else
            return false;

        return true;
    }

    //根据尺寸，创建房间box网格
    public McvMesh createBoxRoomMesh(String form, int size, McBoxSize boxsize, TGtPos out_size_fixed, boolean nofixed, float outScale, Mcv mcv) {
        // Works on a copy of boxsize, so the scaling below leaves the caller's size unchanged.
        McBoxSize boxs2 = new McBoxSize();
        boxs2.setsize(boxsize);

        TGtPos out_size_real = new TGtPos();//box的真实尺寸
        float boxwidth = boxs2.len_width;
        float boxheight = boxs2.len_height;
        float boxdepth = boxs2.len_depth;

        // A rounded corner is replaced by a square one with the same reach: the flat length plus
        // the radius 2 * len_corner / pi.
        if (boxs2.isRoundCorner()) {//将圆角改成直角尺寸
            float len_width_real = boxs2.len_width - boxs2.len_corner / 2;
            float len_depth_real = boxs2.len_depth - boxs2.len_corner / 2;

            boxwidth = len_width_real + boxs2.len_corner / 1.5707963f;
            boxdepth = len_depth_real + boxs2.len_corner / 1.5707963f;
        }


        // Unless nofixed is set, each axis whose fixed factor is below 1 stores the leftover part,
        // (1 - factor) times the size, in out_size_real, and y gets 0. A factor of 0.8 on a width
        // of 5 leaves 1.
        if (!nofixed) {
            if (out_size_fixed.x < 1)
                out_size_real.x = (1 - out_size_fixed.x) * boxwidth;

            if (out_size_fixed.y < 1)
                out_size_real.y = 0;

            if (out_size_fixed.z < 1)
                out_size_real.z = (1 - out_size_fixed.z) * boxdepth;

        }

        // The scaling comes after the leftovers are measured, so the leftovers use the unscaled
        // sizes.
        boxs2.scale(out_size_fixed);

        McvMesh mesh = new McvMesh();
        // Returns null when the mesh file chosen for this form, size and scaled box cannot be
        // loaded.
        String skyFile = McBoxMgr.getStdMeshFile("room", form, size, boxs2, mcv);
        if (!mesh.load(skyFile)) {
            return null;
        }

        // zoomPitch9 cuts each axis into three bands. outpow gives each band's fraction of the
        // template mesh and outlen its length on the target box. The defaults put 1/8 at each end,
        // or 1/4 at the far end when the corner is rounded.
        float mid = 0.75f;
        float cd;
        if (boxs2.isRoundCorner()) {
            mid = 0.625f;
            cd = 0.25f;
        } else {
            cd = 0.125f;
        }

        float[] outpow = {0.125f, mid, cd};//格子分布规则
        float[] outpow2 = {0.125f, mid, 0.125f};
        float[] outpow3 = {0.125f, mid, cd};
        float[] outlen = new float[3];//Mcv uv对应的长度，按格子比例
        float[] outlen2 = new float[3];
        float[] outlen3 = new float[3];
        TGtPos scd = new TGtPos();
        // scd is the size of the template mesh's bounding box.
        scd.set(mesh.bound_p2);
        scd.sub(mesh.bound_p1);//虚拟方盒子尺寸

        // Edge bands are one eighth of the template's smallest side, times outScale, in template
        // units.
        float minsd = scd.min() * 0.125f;//边上
        minsd = minsd * outScale;

        // sdx, sdy and sdz are the per-axis stretch from template to target, and each stays 1 on a
        // flat template axis. sddd takes the largest of them so that the edges scale uniformly.
        float sdx = 1;
        if (scd.x > 0)
            sdx = boxs2.len_width / scd.x;

        float sdy = 1;
        if (scd.y > 0)
            sdy = boxs2.len_height / scd.y;

        float sdz = 1;
        if (scd.z > 0)
            sdz = boxs2.len_depth / scd.z;

        float mindd = sm.min(boxs2.len_width, boxs2.len_height, boxs2.len_depth);
        float sddd = sm.max(sdx, sdy, sdz);//虚拟方盒子到 宽高比例

        // If two edge bands would not fit in the smallest target side, sddd shrinks until they
        // fill it exactly. A smallest side of 0.8 with minsd 0.25 gives sddd 1.6 and edges of 0.4.
        if (mindd < minsd * sddd * 2)//箱子太短了
        {
            sddd = mindd / minsd / 2;
        }

        // minlen is the target edge length. A 2x2x2 template with outScale 1 and a 4x3x2 target
        // gives minsd 0.25, sddd 2 and minlen 0.5.
        float minlen = minsd * sddd;

        // With a rounded corner, x and z end in a band of a quarter of the template that maps to
        // the corner radius, and the middle band takes what remains of the square-corner reach.
        // Height keeps equal edge bands.
        if (boxs2.isRoundCorner()) {
            //普通长度，真实长度
            float len_width_real = boxs2.len_width - boxs2.len_corner / 2;
            float len_depth_real = boxs2.len_depth - boxs2.len_corner / 2;

            float corner_r = boxs2.len_corner / 1.5707963f;
            float boxwidth2 = len_width_real + corner_r;
            float boxdepth2 = len_depth_real + corner_r;

            outlen[0] = len_width_real * 0.125f;
            outlen[1] = len_width_real * mid;
            outlen[2] = corner_r;
            outpow[0] = minsd / scd.x;
            outpow[2] = 0.25f;
            outpow[1] = 1 - outpow[0] - outpow[2];
            outlen[0] = minlen;
            outlen[2] = corner_r;
            outlen[1] = boxwidth2 - outlen[0] - outlen[2];//Mcvbox mesh 上长度

            outpow2[0] = minsd / scd.y;
            outpow2[2] = outpow2[0];
            outpow2[1] = 1 - outpow2[0] - outpow2[2];
            outlen2[0] = minlen;
            outlen2[2] = minlen;
            outlen2[1] = boxs2.len_height - outlen2[0] - outlen2[2];

            outpow3[0] = minsd / scd.z;
            outpow3[2] = 0.25f;
            outpow3[1] = 1 - outpow3[0] - outpow3[2];
            outlen3[0] = minlen;
            outlen3[2] = corner_r;
            outlen3[1] = boxdepth2 - outlen3[0] - outlen3[2];


        } else {
            // Square corners use equal edge bands on every axis. In the 4x3x2 example, x gets
            // fractions 0.125, 0.75 and 0.125 and lengths 0.5, 3 and 0.5.
            outpow[0] = minsd / scd.x;
            outpow[2] = outpow[0];
            outpow[1] = 1 - outpow[0] - outpow[2];
            outlen[0] = minlen;
            outlen[2] = minlen;
            outlen[1] = boxs2.len_width - outlen[0] - outlen[2];

            outpow2[0] = minsd / scd.y;
            outpow2[2] = outpow2[0];
            outpow2[1] = 1 - outpow2[0] - outpow2[2];
            outlen2[0] = minlen;
            outlen2[2] = minlen;
            outlen2[1] = boxs2.len_height - outlen2[0] - outlen2[2];

            outpow3[0] = minsd / scd.z;
            outpow3[2] = outpow3[0];
            outpow3[1] = 1 - outpow3[0] - outpow3[2];
            outlen3[0] = minlen;
            outlen3[2] = minlen;
            outlen3[1] = boxs2.len_depth - outlen3[0] - outlen3[2];

        }

        // The floor height is added to the y of out_size_real before it goes to zoomPitch9 along
        // with the three band sets in x, y, z order.
        out_size_real.move(0, boxs2.len_floorHeight, 0);
        mesh.zoomPitch9(outpow, outpow2, outpow3, outlen, outlen2, outlen3, out_size_real);//x y z

        return mesh;

    }
}
