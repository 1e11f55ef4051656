package com.ralroren.mcsvr;

import android.graphics.PointF;

import java.util.ArrayList;

public class Txt3D {
    static boolean isdebugCross = false;
	public static class TShapeTrangle{
		float x1 ;
		float y1 ;
		float x2 ;
		float y2 ;
		float x3 ;
		float y3 ;
		boolean isEdge1;
		boolean isEdge2;
		boolean isEdge3;
		TLinePoint p1,p2,p3;
		/**
		 * Only the coordinates of vertices 1 and 3 are swapped, which reverses the winding. The
		 * isEdge flags and p1..p3 keep their old slots, so edge 1 now lies between what used to be
		 * vertices 3 and 2.
		 */
		void invert(){
			float tmpx,tmpy;
			tmpx = x3;
			tmpy = y3;
			x3 = x1;
			y3 = y1;
			x1 = tmpx;
			y1 = tmpy;
			
		}
		/**
		 * Edge 1 runs from vertex 1 to 2, edge 2 from 2 to 3, and edge 3 from 3 back to 1. A
		 * single flagged edge is returned without measuring. Otherwise the longest flagged edge
		 * wins, and a tie keeps the lower number because the comparison is strict. Returns 0 when
		 * no edge is flagged.
		 */
		int selectEdge(){
			if( isEdge1 && !isEdge2 && !isEdge3 )
				return 1;
			if( isEdge2 && !isEdge1 && !isEdge3 )
				return 2;
			if( isEdge3 && !isEdge1 && !isEdge2 )
				return 3;
				
			float L1 = sm.getLength2(x1, y1, x2, y2);
			float L2 = sm.getLength2(x2, y2, x3, y3);
			float L3 = sm.getLength2(x3, y3, x1, y1);
			int i=0;
			float L=0;
			if( isEdge1 ){
				i= 1;
				L = L1;
			}
			if( isEdge2 ){
				if( L2>L ){
					L = L2;
					i = 2;
				}
			}
			if( isEdge3 ){
				if( L3 > L )
					i = 3;
			}
			return i;
			
		}
		int getEdgeCount(){
			int n = 0;
			if( isEdge1 )
				n ++;
			if( isEdge2 )
				n ++;
			if( isEdge3 )
				n ++;
			return n;
		}
		boolean isPos(float x,float y){
			if( x1==x && y1 ==y )return true;
			if( x2==x && y2 ==y )return true;
			if( x3==x && y3 ==y )return true;
			return false;
		}
		boolean isLine(){
			return sm.isLine(x1, y1, x2, y2, x3, y3);
		}
		/**
		 * Compares object identity, not coordinates. If the same point is passed twice it is
		 * counted twice, so the test can pass with only two distinct points.
		 */
		boolean isTrangle(TLinePoint sp1,TLinePoint sp2,TLinePoint sp3){
			int flags = 0;
			if( p1==sp1 || p2==sp1 || p3==sp1 )
				flags ++;
			if( p1==sp2 || p2==sp2 || p3==sp2 )
				flags ++;
			if( p1==sp3 || p2==sp3 || p3==sp3 )
				flags ++;
			if( flags == 3 )
				return true;
			return false;
		}
		boolean isCollapse(){
			//任意一条边的长度小于0.01
			if( sm.getAbsLength(x1, y1, x2, y2)<=0.01f)
				return true;
			if( sm.getAbsLength(x2, y2, x3, y3)<=0.01f)
				return true;
			if( sm.getAbsLength(x3, y3, x1, y1)<=0.01f)
				return true;
			return false;
		}
		void printTrangle(int i){
			sa.ps("[%d](%.0f,%.0f)(%.0f,%.0f)(%.0f,%.0f)",i,
					x1,y1,x2,y2,x3,y3);
		}
	}
	public class TShapeLine{
		public ArrayList<TLinePoint> plist = new ArrayList<TLinePoint>();
		public boolean isoutline ; //外面走向 
		float angle;  //外侧角度，正值：重心在外面，负值：重心在里面
	     int id=0;
	     int tag = 0;
	     public int areano;//区域编号
	     boolean isdel;//是否被删除
	     boolean isnew;
	     public int lineindex = 0;//在所有线中的编号
	     public TGtRect bounds ;
	     public void addPoint(float x ,float y){
	    	 TLinePoint p = new TLinePoint();
	    	 p.x = x;
	    	 p.y = y;
	    	 p.idx = plist.size();
	    	 p.parent = this;
	    	 plist.add(p);
	     }
	     public void addPoint(TLinePoint lp){
	    	 lp.idx = plist.size();
	    	 if( lp.idx==5 )
	    		 sa.dbg();
	    	 lp.parent = this;
	    	 plist.add(lp);
	     }
	     /**
	      * Tags an inclusive range that may wrap past the end. For example, with 10 points, ss=8
	      * and se=1 tag 8, 9, 0 and 1. plist must not be empty, because the index is taken modulo
	      * its size.
	      */
	     public void setTmpTag(int ss,int se,int stag){
	    	 int ee = se;
	    	 if( se <ss ) ee += plist.size();
	    	 for(int i=ss;i<=ee ; i++ ){
	    		 int si = i % plist.size();
		    	 plist.get(si).tmptag = stag;
	    	 }
	     }
	     /**
	      * Points are shared with this line, not copied. With more than two points, refreshIndex
	      * re-parents them to the new line and renumbers idx, so in this line their idx no longer
	      * matches their position.
	      */
	     public TShapeLine newLineByTmpTag(int stag){
	           TShapeLine tmpline = new TShapeLine();
	           tmpline.isoutline = this.isoutline;
	           for(int i=0;i<plist.size() ; i++ ){
	        	   if( plist.get(i).tmptag == stag )
	        		   tmpline.plist.add(plist.get(i));
	           }
	           if( tmpline.plist.size()>2 ){
	        	   tmpline.checkOrder();
	        	   tmpline.refreshIndex();
	           }
	           return tmpline;
	     }

	     
	     /**
	      * Both ranges are inclusive and wrap the same way as in setTmpTag. Returns true on the
	      * first position shared by any pair from the two ranges.
	      */
	     boolean isSamePosition( int ss1,int se1 ,int ss2,int se2){
	    	 int ee1 = se1;
	    	 if( se1 < ss1)ee1 += plist.size();
	    	 int ee2 = se2;
	    	 if( se2 < ss2 ) ee2 += plist.size();
	    	 for(int i=ss1;i<=ee1 ; i++ ){
	    		 TLinePoint lp1 = plist.get( i% plist.size() );
	    		 for(int j=ss2 ; j<=ee2 ; j++ ){
	    			 TLinePoint lp2 = plist.get( j% plist.size() );
	    			 if( lp1.isSamePosition(lp2) )
	    				 return true;
	    		 }
	    	 }
	    	 return false;
	     }
	     
	     /**
	      * Needs at least 3 points to sum the edge angles. A two-point line gets plus or minus 360
	      * from its current isoutline, and a single point gets 0.
	      */
	     void checkOrder(){
    	   if( plist.size() < 3 ){
    		   if( plist.size() <= 1 ){
    			   angle = 0;//只有一个点的无法计算角度，也是程式错误
    		   }else if( isoutline ){
    			   angle = 360 ;
    		   }else{
    			   angle  = -360;
    		   }
    		   return;
    	   }
    	   // parent and idx must refer to this list before getPrevPoint and getNextPoint are
    	   // called on its points.
    	   refreshIndex();
    	   sm.beginGetP();
    	   try{
    	       sm.getP();
    	       sm.getP();
    	       angle = 0;
    	       for(int i=0; i< plist.size() ; i++ ){
    	    	   TLinePoint p = plist.get(i);
    	    	   TLinePoint pa0 = p.getPrevPoint();
    	    	   TLinePoint pa1 = p.getNextPoint();
    			   float a = getEdgeAngle(pa0.x,pa0.y,p.x,p .y,pa1.x,pa1.y, isoutline );
   			       angle += a;
    	       }
    	       sa.dbg("angle="+angle);
    	       // A near-zero sum is logged as a bad line, and isoutline is left as it was.
    	       if( angle>=-0.001f && angle<=0.001f ){
    	    	   angle = 0;
    	           sa.ps("FOUND BAD LINE [%d]",lineindex);
    	    	   return;
    	       }
    	       // Only a sum beyond plus or minus 10 flips isoutline; sums between these keep the
    	       // current polarity.
    	       if( angle>10 ){
    	    	   if( isoutline==false && isoutline ==false ){
    	    	        sa.dbg("极性反转:line[%d] p[0]=%s",lineindex,plist.get(0).getrem());
    	    	        isoutline = true;
    	    	   }
    	       }
    	       if( angle<-10 ){
    	    	   if( isoutline ==true ){
    	    	        sa.dbg("极性反转:line[%d] p[0]=%s",lineindex,plist.get(0).getrem());
    	    	        isoutline = false;
    	    	   }
    	       }
    	   }finally{
    		   sm.endGetP();
    	   }
     }
	     /**
	      * Reverses the order in place, and an odd middle point stays put. idx is not renumbered
	      * here.
	      */
	     void invert(){
	    	 for(int i=0; i<this.plist.size()/2 ; i++ ){
	    	       TLinePoint p = this.plist.get( this.plist.size()-1-i );
	    	       this.plist.set( this.plist.size()-1-i,this.plist.get(i) );
	    	       this.plist.set(i, p);
	    	 }
	     }
	     /**
	      * Edges include the closing edge from the last point to the first. cpt gets the crossing
	      * nearest (ax1,ay1), and it is left unchanged when the method returns false.
	      */
	     boolean getNearCross(float ax1,float ay1,float ax2,float ay2 ,PointF cpt){
	    	 boolean getp =false;
	    	 float curdis = -1;
	    	 PointF rcpt = new  PointF();
	    	 for(int i=0 ; i<plist.size() ; i++ ){
	    		 int j = i+1 ;
	    		 if( j>= plist.size() )j = 0;
	    		 if( !isCrossLine(ax1,ay1,ax2,ay2,plist.get(i).x,plist.get(i).y,plist.get(j).x,plist.get(j).y ,true ) )continue;
	    		 if( getCrossLinePoint(rcpt, ax1,ay1,ax2,ay2,plist.get(i).x,plist.get(i).y,plist.get(j).x,plist.get(j).y)){
	    		   float ld = sm.getLength(rcpt.x, rcpt.y, ax1, ay1);
	    		   if( curdis <0 || ld<curdis ){
	    			   cpt.x = rcpt.x;
	    			   cpt.y = rcpt.y;
	    			   curdis= ld;
	    			   getp   = true;
	    		   }
	    		 }	    	  
	    	 }
	    	 return getp;
	     }
	     /**
	      * Uses the first match of each position and accepts either direction. Returns the index
	      * where the edge starts, including the closing edge: with 5 points, i1=4 and i2=0 give 4.
	      * Returns -1 if a position is missing or the two points are not neighbours.
	      */
	     int getLineIndex(float x1,float y1,float x2,float y2){
	    	 int pc = plist.size();
	    	 int i1 = -1;
	    	 for(int i=0;i<pc ; i++ ){
	    		 if( plist.get(i).isPos(x1,y1) ){
	    			 i1 = i;
	    			 break;
	    		 }
	    	 }
	    	 if( i1<0 ) return -1;
	    	 int i2 = -1;
	    	 for(int i=0;i<pc ; i++ ){
	    		 if( plist.get(i).isPos(x2,y2) ){
	    			 i2 = i;
	    			 break;
	    		 }
	    	 }
	    	 if( i2<0 ) return -1;
	    	 if( i2 ==(i1+1) % pc )//起点在终点之前
	    		 return i1;
	    	 if( i1 ==(i2+1) % pc )//终点在起点之前
		    	 return i2;
	    	 return -1;//不连续
	     }
	     TLinePoint findLinePoint(float x,float y){
	    	 for(int i=0;i<plist.size();i++){
	    		 if( plist.get(i).isPos(x, y) )return plist.get(i);	    		 
	    	 }
	    	 return null;	    	 
	     }
	     
	     /**
	      * Each point pulls later near neighbours within 1.5 onto its own coordinates, so earlier
	      * points win. removeRepeat then drops the consecutive duplicates this creates.
	      */
	     void marginPoint(){
	    	 for(int i1=0;i1<plist.size(); i1++ ){
	    		 float xx = plist.get(i1).x;
	    		 float yy = plist.get(i1).y; 
	    		 for(int i2=0;i2<plist.size() ; i2++ ){
	    			 if( i2== i1 )continue;
	    			 if( plist.get(i2).isPos(xx,yy,1.5f) ){
	    				 plist.get(i2).x = xx;
	    				 plist.get(i2).y = yy;
	    			 }
	    		 }
	    	 }
	    	 removeRepeat(1.5f);

	     }

	     /**
	      * Only line2's points move; this line is left unchanged.
	      */
	     void marginPointOfLine(TShapeLine line2){
	    	 for(int i1=0;i1<plist.size(); i1++ ){
	    		 float xx = plist.get(i1).x;
	    		 float yy = plist.get(i1).y; 
	    		 for(int i2=0;i2<line2.plist.size() ; i2++ ){
	    			 if( line2==this && i2== i1 )continue;
	    			 if( line2.plist.get(i2).isPos(xx,yy,1.5f) ){
	    				 line2.plist.get(i2).x = xx;
	    				 line2.plist.get(i2).y = yy;
	    			 }
	    		 }
	    	 }
	     }
	     /**
	      * Each point that has xp is followed by copies of its xp points. Then every point takes
	      * tx,ty as its new x,y.
	      */
	     void zoom(float standardL){
	    	 //判断是否有精确定位点
	    	 ArrayList<TLinePoint> txplist = new ArrayList<TLinePoint>();
	    	 boolean modified = false;
	    	 for(int i=0 ;i<plist.size() ; i++ ){
	    		 TLinePoint p = plist.get(i);
	    		 if( p.xp==null ){
	    			 txplist.add(p);
	    			 p.idx = txplist.size()-1;
	    		 }else{
	    			 txplist.add(p);
	    			 for(int j=0;j<p.xp.size() ;j++ ){
	    				 TLinePoint tmp = new TLinePoint();
	    				 tmp.copyFrom(p.xp.get(j));
	    				 txplist.add(tmp);
	    				 tmp.idx = txplist.size()-1;
	    			 }
	    			 modified = true;
	    		 }
	    	 }
	    	 if( modified ){
	    		 plist = txplist;
	    	 }
	    	 for(int i=0;i<plist.size() ;i++ ){
	    		 plist.get(i).x = plist.get(i).tx;
	    		 plist.get(i).y = plist.get(i).ty;
	    	 }
	    	 removeRepeat(1.5f);
	     }
	     /**
	      * Resetting tx,ty to the current position makes a later zoom a no-op unless tx,ty are
	      * changed in between.
	      */
	     void clearMaxMoved(){
	    	 for(int i=0;i<plist.size() ;i++ ){
	    		 TLinePoint p = plist.get(i);
    		     p.parent = this;
	    		 p.idx = i;
	    		 p.tx = p.x;
	    		 p.ty = p.y;
	    		 p.isStopMove = false;	    		 
	    	 }
	     }

	     void refreshIndex(){
	    	 for(int i=0;i<plist.size() ;i++ ){
	    		 TLinePoint p = plist.get(i);
    		     p.parent = this;
	    		 p.idx = i;
	    	 }
	     }
	     public void printline(){
	    	 printAddLine();
	     }
	     void printAddLine(){
	   	      sa.ps("line pcount=%d",plist.size());
	   	      for(int i=0; i< plist.size() ; i++ ){
	   	          sa.ps("line.addPoint(%.0f,%.0f);//[%d] a=%.0f",plist.get(i).x,plist.get(i).y,i,plist.get(i).innerAngle);    
	   	      }		     
	     }
	     void removeLinePoint(){//去除三个点在线上的顶点
	    	 // Walks backwards so that a removal does not shift points still to be visited. The
	    	 // first and last points are never tested, because neighbours do not wrap here.
	    	 for(int i=plist.size()-2 ; i>0 ;i-- ){
	    		 if(  plist.get(i).isPos(94, 176) )
	    		     sa.dbg();
	        		 
	    		 float x1,y1,x2,y2,x3,y3;
	    		 x1 = plist.get(i).x;
	    		 y1 = plist.get(i).y;
	    		 x2 = plist.get(i-1).x;
	    		 y2 = plist.get(i-1).y;
	    		 x3 = plist.get(i+1).x;
	    		 y3 = plist.get(i+1).y;

	    		 if( sm.isLine(x1, y1, x2, y2, x3, y3) ){
	    			 plist.remove(i);	    			 
	    		 }
	    	 }
	    	 refreshIndex();
	    }
	     void refreshBounds(){
	    	 if( bounds==null ) bounds = new TGtRect();
	    	 // An empty list leaves bounds allocated but unchanged.
	    	 if( plist.size()==0 ) return;
	    	 bounds.set(plist.get(0).x, plist.get(0).y, plist.get(0).x, plist.get(0).y);
	    	 for(int i=1 ;i<plist.size(); i++ ){
	    		 bounds.refreshBounds(plist.get(i).x, plist.get(i).y);
	    	 }
	     }
	     void marginTxy(){
	    	 for(int i=0;i<plist.size() ; i++ )
	    		 plist.get(i).tmptag = 0;//0未定位的，1:每条边只有一个顶点
	    	 //与所有顶点的位置作自动合并

	    	 for(int i=0;i<plist.size() ;i++ ){
	    		 float xx = plist.get(i).tx;
	    		 float yy = plist.get(i).ty;
	    		 for(int j=0;j<plist.size() ;j++ ){
	    			 if( j==i )continue;
	    			 float dd = sm.getAbsLength(xx, yy,plist.get(j).tx,plist.get(j).ty);
	    			 if( dd<=1.5f ){
	    				 if( isdebugCross ){
	    					 if( plist.get(i).isPos(46,77) ||
	    							 plist.get(j).isPos(46,77) ){
	    						 sa.dbg();
	    					 }
		    		         sa.dbg("margintxy %s ->%.0f,%.0f",plist.get(i).getrem(),xx,yy);	    						 
	    				 }
	    				 plist.get(j).tx = xx;
	    				 plist.get(j).ty = yy;
	    			 }
	    		 }	    		 
	    	 }
	    	 
	    	 for( int i=0 ;i<plist.size() ;i++ ){
	    		 int pre1 = modidx(i+1,plist.size());
	    		 if( plist.get(pre1).tmptag==1 ){
	    			 int cur1 = pre1;
	    			 for(int j=pre1+1;j<plist.size() ;j++ ){
	    		    	  int cj = j<plist.size()?j:j - plist.size();
	    				 if( plist.get(cj).isSameTxy(plist.get(pre1)) )
	    					 cur1 = j;
	    				 else
	    					 break;
	    			 }
	    			 //目标线的两头是看是否靠近，并且这两个点的间距要满足最小差值
	    			 pre1 = modidx(pre1-1,plist.size());
	    			 cur1 = modidx(cur1+1,plist.size());
	    			 if( sm.getAbsLength(plist.get(pre1).tx,plist.get(pre1).ty,
	    					                       plist.get(cur1).tx,plist.get(cur1).ty)<=1.5f ){
	    				 float cx = (plist.get(pre1).tx +plist.get(cur1).tx )/2;
	    				 float cy = (plist.get(pre1).ty +plist.get(cur1).ty )/2;
		    			 sa.dbg("Found U points. [%d]~[%d] at %.0f,%.0f",pre1,cur1,cx,cy );	    					 
		    			 //让所有的坐标都为同一个点
		    			 int cnt = cur1 - pre1 + 1;
		    			 for(int j=0 ;j<cnt ; j++ ){
		    				 int scj = modidx(pre1+j,plist.size());
		    				 plist.get(scj).tx = cx;
		    				 plist.get(scj).ty = cy;
		    			 }		    				 
	    			 }
	    		 }
	    	 }
	     }
	     /**
	      * Removes a spike: when point i is within zmin of point i-2, both i and the tip i-1 are
	      * dropped. For example, A, B, A' with A' near A leaves only A.
	      */
	     void removeA(float zmin){
	    	 if( plist.size() <=3  ) return;
	    	 for(int i=plist.size()-1; i>=0 ;i-- ){
	    		 int i0 = i-1;
	    		 if( i==0 ) i0 = plist.size()-1;
	    		 int i1 = i-2;
	    		 if( i1<0 ) i1+=plist.size();
	    		 float dd2 = sm.getAbsLength(plist.get(i).x,plist.get(i).y,plist.get(i1).x,plist.get(i1).y);
	    		 if( dd2 <=zmin ){
	    			 if( isdebugCross )
	    			       sa.dbg("剔除尖点，合并:" + plist.get(i0).getrem() );
	    			 plist.remove(i);
	    			 // When i0 wrapped to the last index, removing i shifts it down by one.
	    			 if( i0>i ) i0 --;
	    			 if( i0 >=0 && i0<plist.size() )
	    			    plist.remove(i0);
	    			 i --;
	    		 }
	    	 }
	    	 
	     }
	     
	     /**
	      * Lists with fewer than 3 points return untouched, without removeA or refreshIndex.
	      */
	     void removeRepeat(float zmin){
	    	 if( plist.size()<3 ) return;
	    	 for(int i=plist.size()-1; i>=0 ;i-- ){
	    		 if( i==36 ) sa.dbg();
	    		 int i0 = i-1;
	    		 if( i==0 ) i0 = plist.size()-1;
	    		 float dd2 = sm.getAbsLength(plist.get(i).x,plist.get(i).y,plist.get(i0).x,plist.get(i0).y);
	    		 // At i==0 the last point is removed instead of the first, which merges across the
	    		 // closing edge while index 0 stays in place.
	    		 if( dd2 <=zmin ){
	    			 if( i==0 )
	    			 {
	    				 if( isdebugCross )
	    		     	    sa.dbg("移除合并:" + plist.get(i0).getrem() );
		    			 plist.remove(i0);
	    			 }
	    			 else
	    			 {
	    				 if( isdebugCross )
		    		     	 sa.dbg("移除合并:" + plist.get(i).getrem() );
	    			     plist.remove(i);
	    			 }
	    		 }
	    	 }
	    	 removeA(zmin);//除了相同的连续点外
	    	 refreshIndex();
	     }

	     /**
	      * Re-checks only points already flagged, and clears the flag when no other point has
	      * exactly the same coordinates.
	      */
	     void refreshSamePoint(){
	    	 for(int i=0;i<this.plist.size() ; i++ ){
	    		TLinePoint p1 = plist.get(i);
	    		if( p1.isSame ){
	    			p1.isSame =false;
	    			for(int j=0;j<this.plist.size();j++ ){
	    				if( i!=j && plist.get(j).x==p1.x && plist.get(j).y ==p1.y ){
	    					p1.isSame = true;
	    					plist.get(j).isSame = true;
	    					break;
	    				}
	    			}
	    			if( !p1.isSame ){
	    				if( isdebugCross )
	    				    sa.dbg("FREE same point[%d]%.0f,%.0f ",i,p1.x , p1.y );
	    			}
	    		}
	    	 }
	     }

	     void checkSamePoint(){
	    	 //找同一线上的点
	    	 for(int i=0;i<this.plist.size();i++ ) plist.get(i).isSame =false;
	    	 for(int i=0;i<this.plist.size() ; i++ ){
	    		TLinePoint p1 = plist.get(i);
	    		for(int j=0;j<this.plist.size();j++ ){
	    			if( i!=j && plist.get(j).x==p1.x && plist.get(j).y ==p1.y ){
	    				if( isdebugCross )
	    				   sa.dbg("found same point[%d]%.0f,%.0f  [%d]"
	    					,i,p1.x,p1.y,j );
	    				p1.isSame = true;
	    				plist.get(j).isSame = true;
	    				break;
	    			}
	    		}
	    	 }
	     }
	     /**
	      * Flags are only ever set here, never cleared first, so results build up across calls for
	      * different lines.
	      */
	     void checkSamePoint(TShapeLine line2 ){
	    	 if( line2 ==this ) return;
	    	 //找两条线上位置相同的点
	    	 for(int i=0;i<this.plist.size() ; i++ ){
	    		TLinePoint p1 = plist.get(i);
	    		for(int j=0;j<line2.plist.size();j++ ){
	    			if( line2.plist.get(j).x==p1.x && line2.plist.get(j).y ==p1.y ){
	    				if( isdebugCross )
	    				   sa.dbg("found same point[%d-%d]%.0f,%.0f  [line%d-%d]"
	    					,lineindex,i,p1.x,p1.y,line2.lineindex,j );
	    				p1.isSame = true;
	    				line2.plist.get(j).isSame = true;
	    			}
	    		}
	    	 }
	     }


	}

}
