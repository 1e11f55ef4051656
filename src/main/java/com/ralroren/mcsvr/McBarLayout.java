/*
 * Maps points between a bar-type box and its unfolded face sheet, scaling from the box's size to
 * the display board's size. Faces sit on a grid whose columns are depth, width and depth wide.
 * getMcvFaceX and getMcvFaceY give each face's origin in that sheet, and the position methods add
 * or subtract that origin to switch between face-local and sheet coordinates. faceid 0 means the
 * point is already in sheet coordinates. Methods that take a point or rect write the result back
 * into it or into the given output.
 */
package com.ralroren.mcsvr;

import android.graphics.Point;
import android.graphics.PointF;

public class McBarLayout extends FaceLayout
    {
    /**
     * Any other box type makes getMcvFaceX and getMcvFaceY return 0 for every face.
     */
    int mcboxtype = McBoxMgr.BOXTYPE_MCBAR;//默认BAR

    /**
     * Scratch points reused by the rect form of getMcvPos, so all calls on one instance share
     * them.
     */
    private PointF pp1 = new PointF();
    private PointF pp2 = new PointF();

    /**
     * Column origins: L at 0; F, T, D and B at depth; R at depth+width. E.g. depth 10 and width
     * 100 put R at 110. Unknown ids give 0.
     */
    @Override
    public int getMcvFaceX(int faceid,McBoxSize boxSize)
          {
          if(mcboxtype != McBoxMgr.BOXTYPE_MCBAR)
            return 0;
          int x = 0;
          switch(faceid){
            case McBoxMgr.FACE_L:
                x = 0;break;
            case McBoxMgr.FACE_R:
                x = boxSize.depth + boxSize.width;break;
            case McBoxMgr.FACE_T:
            case McBoxMgr.FACE_D:
            case McBoxMgr.FACE_F:
            case McBoxMgr.FACE_B:
                x = boxSize.depth; break;
            default:
                x = 0;
                break;
            }
          return x;
          }
    /**
     * Row origins: L, R and F at 0, D at height, B at 2*height, T at 3*height; e.g. height 20 puts
     * B at 40.
     */
    @Override
    public int getMcvFaceY(int faceid,McBoxSize boxSize)
          {
          if(mcboxtype != McBoxMgr.BOXTYPE_MCBAR)
            return 0;
          int y = 0;
          switch(faceid){
            case McBoxMgr.FACE_L:
            case McBoxMgr.FACE_R:
                y = 0;break;
            case McBoxMgr.FACE_T:
                y = boxSize.height * 3;break;
            case McBoxMgr.FACE_D:
                y = boxSize.height;break;
            case McBoxMgr.FACE_F:
                y = 0;break;
            case McBoxMgr.FACE_B:
                y = boxSize.height * 2;break;
            default:
                y = 0;
                break;
            }
          return y;
          }
    /**
     * Sheet size is depth+width+depth by 3*height; fails without writing when either argument is
     * null.
     */
    @Override
    public boolean getMcvStdSize(Point mcvsize,McBoxSize boxSize)
          {
          if(boxSize == null)
            return false;
          if(mcvsize == null)
          	return false;
          mcvsize.x = boxSize.depth + boxSize.width + boxSize.depth;
          mcvsize.y = boxSize.height * 3;
          return true;
          }
    /**
     * Points outside 0 <= x < 2*depth+width and 0 <= y < 2*height+depth return 0. The first band
     * of height rows splits into L, F and R by column; the next depth rows are D for any x, and
     * the rest are B. E.g. with width 100, height 20 and depth 10: (50,5) is F, (50,25) is D,
     * (50,35) is B.
     */
    @Override
    public int getFaceIdByPos(float x,float y,McBoxSize boxSize)
          {
          int faceid = 0;
          float boxWidth = boxSize.width;
          float boxHeight = boxSize.height;
          float boxDepth = boxSize.depth;
          //检测是否越界
          //顶部防护
          if(y < 0)
            {
            return 0;
            }
          //底部防护
          if(y >= (boxHeight + boxDepth + boxHeight))
            {
            return 0;
            }
          //左边防护
          if(x < 0)
            {
            return 0;
            }
          //右边防护
          if(x >= (boxDepth + boxWidth + boxDepth))
            {
            return 0;
            }
          if(y < boxHeight)
            {
            //在顶部
            if(x < boxDepth)
              {
              //左边
              faceid = McBoxMgr.FACE_L;
              }
            else if(x< boxDepth + boxWidth)
              {
              //正面
              faceid = McBoxMgr.FACE_F;
              }
            //右边
            else faceid = McBoxMgr.FACE_R;
            }
          else if(y < boxHeight + boxDepth)
            {
            //中间
            faceid = McBoxMgr.FACE_D;
            }
          else
            {
            //底部
            faceid = McBoxMgr.FACE_B;
            }

          return faceid;
          }
    /**
     * Piecewise linear mapping from box to board: each column and row band is scaled by its own
     * board-to-box ratio, so a point keeps its relative position inside its band. E.g. with box
     * 100x20x10, board 200x40x20 and faceid 0, x=60 lies in the front column and maps to
     * (60-10)/100*200+20 = 120. Returns false, leaving pt as it is, if any board dimension is 0.
     */
    @Override
    public boolean getMcvPos(PointF pt,McBoxSize boxDownSize,
        McBoxSize mcvSize,int faceid)
      {
      float x = pt.x;
      float y = pt.y;
      float boxWidth = boxDownSize.width;
      float boxHeight = boxDownSize.height;
      float boxDepth = boxDownSize.depth;
      float mcvWidth = mcvSize.width;
      float mcvHeight = mcvSize.height;
      float mcvDepth = mcvSize.depth;
      if(mcvWidth == 0 || mcvHeight == 0 || mcvDepth == 0)
        return false;
      //转换到一个平面格
      if(faceid != 0)
        {
        x += getMcvFaceX(faceid,boxDownSize);
        y += getMcvFaceY(faceid,boxDownSize);
        }
      float resX = 0, resY = 0;
      //control到电子板坐标转换
      if(x < boxDepth)
        {
        //左边
        resX = x / boxDepth * mcvDepth;
        }
      else if(x < boxDepth + boxWidth)
        {
        //正面
        resX = (x - boxDepth) / boxWidth * mcvWidth + mcvDepth;
        }
      //右边
      else resX = (x - boxDepth - boxWidth) / boxDepth * mcvDepth
              + mcvDepth + mcvWidth;
      if(y < boxHeight)
        {
        //在顶部
        resY = y / boxHeight * mcvHeight;
        }
      else if(y < boxHeight + boxDepth)
        {
        //中间
        resY = (y - boxHeight) / boxDepth * mcvDepth + mcvHeight;
        }
      //底部
      else resY = (y - boxHeight - boxDepth) / boxHeight * mcvHeight
               + mcvHeight + mcvDepth;

      //转回到某面
      if(faceid != 0)
        {
        resX -= getMcvFaceX(faceid,mcvSize);
        resY -= getMcvFaceY(faceid,mcvSize);
        }
      pt.x = resX;
      pt.y = resY;
      return true;
      }
    /**
     * Only subtracts the face origin. x and y are read before ptOut is written, so pt and ptOut
     * may be the same object, and getNewRect relies on this.
     */
    @Override
    public boolean toFacePos(PointF pt,McBoxSize mcvSize,int faceid,PointF ptOut)
          {
          float x = pt.x;
          float y = pt.y;
          //转回到某面
          float fx = getMcvFaceX(faceid,mcvSize);
          float fy = getMcvFaceY(faceid,mcvSize);
          if(faceid == 0)
            {
            ptOut.x = x;
            ptOut.y = y;
            return true;
            }

          ptOut.x = x - fx;
          ptOut.y = y - fy;
          return true;
          }
    /**
     * Inverse of toFacePos: adds the face origin, and faceid 0 passes the point through unchanged.
     */
    @Override
    public boolean toMcvPos(PointF pt,McBoxSize mcvSize,int faceid,PointF ptOut)
          {
          float x = pt.x;
          float y = pt.y;
          if(faceid == 0)
            {
            ptOut.x = x;
            ptOut.y = y;
            return true;
            }
          float fx = getMcvFaceX(faceid,mcvSize);
          float fy = getMcvFaceY(faceid,mcvSize);
          ptOut.x = x + fx;
          ptOut.y = y + fy;
          return true;
          }
    /**
     * Moves both corners from oldFaceId-local box coordinates to sheet coordinates, rescales them
     * with getMcvPosAtFace for newFaceId, then makes them local to oldFaceId again in board units;
     * rect is overwritten with the results. Allocates four PointF on each call.
     */
    @Override
    public boolean getNewRect(TGtRect rect,McBoxSize newBoxSize,
        McBoxSize mcvSize,int newFaceId,int oldFaceId)
          {
          PointF pf1 = new PointF();
          PointF pf2 = new PointF();
          PointF pf1Mcv = new PointF();
          PointF pf2Mcv = new PointF();
          pf1.set(rect.left,rect.top);
          pf2.set(rect.right,rect.bottom);
          toMcvPos(pf1,newBoxSize,oldFaceId,pf1Mcv);
          toMcvPos(pf2,newBoxSize,oldFaceId,pf2Mcv);
          getMcvPosAtFace(pf1Mcv,newBoxSize,mcvSize,newFaceId);
          getMcvPosAtFace(pf2Mcv,newBoxSize,mcvSize,newFaceId);
          toFacePos(pf1Mcv,mcvSize,oldFaceId,pf1Mcv);
          toFacePos(pf2Mcv,mcvSize,oldFaceId,pf2Mcv);
          rect.set(pf1Mcv.x,pf1Mcv.y,pf2Mcv.x,pf2Mcv.y);
          return true;
          }
    /**
     * Rescales a sheet point relative to one face: the offset from the face origin in the box
     * sheet is multiplied by the board/box ratio of that face's two edges and added to the face
     * origin in the board sheet. E.g. FACE_F with box 100x20x10 and board 200x40x20 turns (60,5)
     * into (50*2+20, 5*2) = (120,10). A faceId of 0 or below, or any zero board dimension, returns
     * false without changing pt; ids not in the switch keep ratio 1.
     */
    @Override
    public boolean getMcvPosAtFace(PointF pt,McBoxSize boxSize,
        McBoxSize mcvSize,int faceId)
        {
        if(faceId <= 0)
          return false;
        float x = pt.x;
        float y = pt.y;
        float fx = getMcvFaceX(faceId,boxSize);
        float fy = getMcvFaceY(faceId,boxSize);
        float boxFaceWidth = boxSize.width;
        float boxFaceHeight = boxSize.height;
        float boxFaceDepth = boxSize.depth;
        float mcvFaceWidth = mcvSize.width;
        float mcvFaceHeight = mcvSize.height;
        float mcvFaceDepth = mcvSize.depth;
        if(mcvFaceWidth == 0 || mcvFaceHeight == 0 || mcvFaceDepth == 0)
          return false;
          float ratioX = 1.0f;
          float ratioY = 1.0f;
        switch(faceId)
          {
          case McBoxMgr.FACE_L:
          case McBoxMgr.FACE_R:
            ratioX = mcvFaceDepth / boxFaceDepth;
            ratioY = mcvFaceHeight / boxFaceHeight;
              break;
          case McBoxMgr.FACE_T:
          case McBoxMgr.FACE_D:
            ratioX = mcvFaceWidth / boxFaceWidth;
            ratioY = mcvFaceDepth / boxFaceDepth;
              break;
          case McBoxMgr.FACE_F:
          case McBoxMgr.FACE_B:
            ratioX = mcvFaceWidth / boxFaceWidth;
            ratioY = mcvFaceHeight / boxFaceHeight;
              break;
          }
        float resX = (x - fx) * ratioX + getMcvFaceX(faceId,mcvSize);
        float resY = (y - fy) * ratioY + getMcvFaceY(faceId,mcvSize);
        pt.x = resX;
        pt.y = resY;
        return true;
        }
    /**
     * Both corners are converted before tarRect is written, so a failure leaves the rect
     * unchanged.
     */
    @Override
    public boolean getMcvPos(TGtRect tarRect,McBoxSize boxDownSize
          ,McBoxSize mcvSize,int faceid)
          {
          this.pp1.x = tarRect.left;
          this.pp1.y = tarRect.top;
          this.pp2.x = tarRect.right;
          this.pp2.y = tarRect.bottom;
          if(!getMcvPos(this.pp1,boxDownSize,mcvSize,faceid))
            return false;
          if(!getMcvPos(this.pp2,boxDownSize,mcvSize,faceid))
            return false;
          tarRect.left = this.pp1.x;
          tarRect.top = this.pp1.y;
          tarRect.right = this.pp2.x;
          tarRect.bottom = this.pp2.y;
          return true;
          }
    }
