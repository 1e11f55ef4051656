/*
 * Answers face and layout queries with fixed values and never reads or writes its arguments: the
 * boolean methods return false, getFaceIdByPos returns -1, and the face X and Y methods return 0.
 */
package com.ralroren.mcsvr;

import android.graphics.Point;
import android.graphics.PointF;

public class FaceLayout
{
 public boolean getMcvStdSize( Point result,McBoxSize out)
 {
	 return false;
 }
 public boolean toFacePos( PointF src, McBoxSize scrsize, int faceid, PointF dst)
 {
	 return false;
 }
 public boolean toMcvPos( PointF src, McBoxSize trgsize, int faceid, PointF dst)
 {
	 return false;
 }
 public boolean getMcvPos(PointF src,McBoxSize trgsize,McBoxSize srcsize,int faceid )//trgsize为McBox原始版本尺寸
 {return false;}
 public boolean getMcvPos(TGtRect src,McBoxSize trgsize,McBoxSize srcsize,int faceid )
 {
	 return false;
 }
 public boolean getNewRect(TGtRect src,McBoxSize trgsize,McBoxSize srcsize,int faceid,int mode )
 {
	 return false;
 }
 
 /**
  * Gives -1 for every position, so no point maps to a face.
  */
 public int getFaceIdByPos( float xpos,float yscreen, McBoxSize out)
 {
	 return -1;
 }
 
 /**
  * Both coordinate methods give 0 for any id.
  */
 public int getMcvFaceX( int fromid, McBoxSize out)
 {
	 return 0;
 }
 public int getMcvFaceY( int fromid, McBoxSize out)
 {
	 return 0;
 }

public boolean getMcvPosAtFace(PointF src,
		McBoxSize scrsize, McBoxSize out, int faceid) {
	return false;
}
};
