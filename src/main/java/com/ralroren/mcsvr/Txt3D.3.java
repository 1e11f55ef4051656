package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

public class Txt3D {
   static boolean isdebug;
	Canvas mCanvas;
	int m_imgh;
	int m_imgw;
	int m_bufstep=0;
	int calcpass=0;
	public ArrayList<TShapeInfo> m_shapelist=new ArrayList<>();
	Paint mPaint=new Paint();
	McvMesh mMesh=null;

	void drawsp(TShapeInfo sp,boolean isnew){
		sp.outline.plist.size();
		if (mCanvas==null){
			return;
		}
		int color1=Color.rgb(0xff,0x00,0xff);
		mPaint.setColor(color1);
		float buf[]=sm.getFloatBuf();
		// Four floats per segment. The last segment closes the outline back to the first point.
		// buf must hold 4 floats per point.
		if (sp.outline.plist.size()>0){
			for (int i=0;i<sp.outline.plist.size();i++){
				buf[i*4+0]=sp.outline.plist.get(i).x;
				buf[i*4+1]=sp.outline.plist.get(i).y;
				if (i==sp.outline.plist.size()-1){
					buf[i*4+2]=sp.outline.plist.get(0).x;
					buf[i*4+3]=sp.outline.plist.get(0).y;
				}else {
					buf[i*4+2]=sp.outline.plist.get(i+1).x;
					buf[i*4+3]=sp.outline.plist.get(i+1).y;
				}
			}
			mCanvas.drawLines(buf, 0, sp.outline.plist.size()*4, mPaint);
		}
		
		// Starts at 1, so lines[0] is not drawn by this loop.
		for (int i=1;i<sp.lines.size();i++){
			sp.lines.get(i);
			for (int i2=0;i2<sp.lines.get(i).plist.size();i2++){
				buf[i2*4+0]=sp.lines.get(i).plist.get(i2).x;
				buf[i2*4+1]=sp.lines.get(i).plist.get(i2).y;
				if (i2==sp.lines.get(i).plist.size()-1){
					buf[i2*4+2]=sp.lines.get(i).plist.get(0).x;
					buf[i2*4+3]=sp.lines.get(i).plist.get(0).y;
				}else {
					buf[i2*4+2]=sp.lines.get(i).plist.get(i2+1).x;
					buf[i2*4+3]=sp.lines.get(i).plist.get(i2+1).y;
				}
			}
			mCanvas.drawLines(buf, 0, sp.lines.get(i).plist.size()*4, mPaint);
		}	
	}
	void drawspTrangle(TShapeInfo sp){
		int color1=Color.rgb(0xff,0xff,0);
		mPaint.setColor(color1);
		for (int i=0;i<sp.tlist.size();i++){
			sm.makeBufMoveTo(sp.tlist.get(i).x1, sp.tlist.get(i).y1);
			sm.makeBufLineTo(sp.tlist.get(i).x2, sp.tlist.get(i).y2);
			sm.makeBufLineTo(sp.tlist.get(i).x3, sp.tlist.get(i).y3);
			sm.makeBufLineTo(sp.tlist.get(i).x1, sp.tlist.get(i).y1);
			// The three make calls fill the first 12 floats of the shared buffer, giving 3
			// segments per triangle.
			mCanvas.drawLines(sm.getFloatBuf(), 0,12, mPaint);
		}
	}

	void testdrawMesh(){
		// The mesh is built only once. The two triangles cover the 5x5 square with z 0.
		if (mMesh==null){
			mMesh=new McvMesh();
			mMesh.setVcount(6);
			McvMesh m1=mMesh;
			m1.setvertex(0, 5f, 5f, 0, 0.0f, 0.0f);
			m1.setvertex(1, 0f, 5f, 0, 1.0f, 0.0f);
			m1.setvertex(2, 0f, 0f, 0, 0.0f, 1.0f);
			
			m1.setvertex(3, 5f, 5f, 0, 0.0f, 0.0f);
			m1.setvertex(4, 0f, 0f, 0, 0.0f, 1.0f);
			m1.setvertex(5, 5f, 0f, 0, 1.0f, 1.0f);
			
			m1.setcolor(0, 0xff0000ff);
			m1.setcolor(1, 0xffff0000);
			m1.setcolor(2, 0xff00ff00);
			
			m1.setcolor(3, 0xff0000ff);
			m1.setcolor(4, 0xff00ff00);
			m1.setcolor(5, 0xff000000);
			m1.updatevbuf();
		}
		g.getPlayer().getMcvRender().getCamera().setLook(0.0f, 0.0f, -25.0f, 0.0f, 0.0f, 0.0f);
		g.getPlayer().getMcvRender().drawMesh(0, mMesh, null, 0, null, null, 1.0f, 0, null, 1, 0.95f, 1f, -1,0.0f);
	}

	public McvMesh createMesh(float height,int side_tex,int line_tex,float scale,float smooth,int deep,float deep_height,int HeightMapCount,int sideMode,int top_side){
		McvMesh ret=new McvMesh();
		//为0时输出底面和侧面
		int roleHeight;
		if (!(height<=0)&&sideMode!=1){
			roleHeight=0;
		}else {
			roleHeight=1;
		}
		ArrayList<TShapeInfo> tris=m_shapelist;
		if (tris==null||tris.size()==0){
			return null;
		}
		// Any top_side other than 1 selects edge mode 2.
		int edgeMode=top_side==1?1:2;
		// With no depth, deep_height is ignored.
		if (deep==0){
			deep_height=0;
		}
		float bottomZ;
		float topZ;
		if (deep>0){
			topZ=height+deep_height;
			// In sideMode 2 the mesh is raised by deep_height. Example: height 10, deep_height 2
			// gives bottomZ 2, height 12 and topZ 14.
			if (sideMode==2){
				bottomZ=deep_height+0.0f;
				height=topZ;
				topZ+=deep_height;
			}else {
				bottomZ=0;
			}
		}else {
			topZ=height;
			bottomZ=0;
		}
		// The height map is computed before line indexes are refreshed, and zoomLine runs after
		// margins are set.
		if (deep>0&&HeightMapCount>0){
			calcHeightMap(HeightMapCount);
		}
		for (int i=0;i<m_shapelist.size();i++){
			m_shapelist.get(i).refreshLineIndex();
			m_shapelist.get(i).marginPointAllLine();
		}
		if (deep>0&&HeightMapCount>0){
			zoomLine(HeightMapCount,height,topZ);
		}else {
			for (int i=0;i<m_shapelist.size();i++){
				m_shapelist.get(i).clearmaxmoved();
			}
		}
		// The pass number is set before each calcFace call. Pass 2 runs after zoom.
		calcpass=1;
		calcFace();
		int topcount=0;
		int trianglecount=0,linecount=0;
		int zptricount=0;
		for (int i=0;i<m_shapelist.size();i++){
			if (sideMode==0||sideMode==1){
				topcount+=m_shapelist.get(i).tlist.size();
			}
			if (roleHeight==0){
				if (sideMode!=2){
					trianglecount+=m_shapelist.get(i).tlist.size();
				}
				for (int i2=0;i2<m_shapelist.get(i).lines.size();i2++){
					linecount+=m_shapelist.get(i).lines.get(i2).plist.size();
				}
			}
			if (sideMode==2){
				// sideMode 2 also writes a mirrored copy of every zlist triangle, so these are
				// counted twice.
				zptricount+=m_shapelist.get(i).zlist.size()*2;
			}else {
				zptricount+=m_shapelist.get(i).zlist.size();
			}
		}
		// Each line point starts one segment, and each segment becomes two triangles, hence
		// linecount*2. Example: 4 top triangles and one 4-point line with deep 0 and sideMode 0
		// gives (4+4+8+0)*3 = 48 vertices.
		ret.setVcount(((deep>0?0:topcount)+trianglecount+linecount*2+zptricount)*3);
		float minx=0f;
		float miny=0f;
		float maxx=0f;
		float maxy=0f;
		boolean load_point=false;
		for (int i=0;i<m_shapelist.size();i++){
			TShapeInfo sl=m_shapelist.get(i);
			for (int i2=0;i2<sl.tlist.size();i2++){
				TShapeTrangle t=sl.tlist.get(i2);
				// The first triangle seeds the bounds. The bounds come from the triangles calcFace
				// produced in pass 1.
				if (load_point==false){
					minx=t.x1;
					miny=t.y1;
					maxx=minx;
					maxy=miny;
					load_point=true;
				}else {
					if (t.x1<minx){
						minx=t.x1;
					}
					if (t.x2<minx){
						minx=t.x2;
					}
					if (t.x3<minx){
						minx=t.x3;
					}
					if (t.y1<miny){
						miny=t.y1;
					}
					if (t.y2<miny){
						miny=t.y2;
					}
					if (t.y3<miny){
						miny=t.y3;
					}
					if (t.x1>maxx){
						maxx=t.x1;
					}
					if (t.x2>maxx){
						maxx=t.x2;
					}
					if (t.x3>maxx){
						maxx=t.x3;
					}
					if (t.y1>maxy){
						maxy=t.y1;
					}
					if (t.y2>maxy){
						maxy=t.y2;
					}
					if (t.y3>maxy){
						maxy=t.y3;
					}
				}
			}
		}
		if (load_point==false){
			return null;
		}
		
		ret.mBounds.set(minx, miny, maxx, maxy);
		ret.initSave(true);
		int z_hasAdd=0;
		for (int i=0;i<m_shapelist.size();i++){
			TShapeInfo sl=m_shapelist.get(i);
			//顶面
			if (deep==0&&sideMode!=2){
				for (int i2=0;i2<sl.tlist.size();i2++){
					if (i2==3){
						sa.dbg();
					}
					ret.saveVertex(sl.tlist.get(i2).x1, sl.tlist.get(i2).y1, height, side_tex, 1);
					ret.saveVertex(sl.tlist.get(i2).x2, sl.tlist.get(i2).y2, height, side_tex, 1);
					ret.saveVertex(sl.tlist.get(i2).x3, sl.tlist.get(i2).y3, height, side_tex, 1);
					z_hasAdd+=3;
				}
			}
			if (roleHeight==0){
				//底面, 顶点反序
				if (sideMode!=2){
					for (int i2=0;i2<sl.tlist.size();i2++){
						ret.saveVertex(sl.tlist.get(i2).x3, sl.tlist.get(i2).y3, bottomZ, side_tex, 3);
						ret.saveVertex(sl.tlist.get(i2).x2, sl.tlist.get(i2).y2, bottomZ, side_tex, 3);
						ret.saveVertex(sl.tlist.get(i2).x1, sl.tlist.get(i2).y1, bottomZ, side_tex, 3);
						z_hasAdd+=3;
					}
				}
				for (int i2=0;i2<sl.lines.size();i2++){
					sl.lines.get(i2).plist.size();
				}
				//侧面: 每条线的每一段输出两个三角形
				for (int i2=0;i2<sl.lines.size();i2++){
					TShapeLine tl=sl.lines.get(i2);
					for (int i3=0;i3<tl.plist.size();i3++){
						int find2=i3+1;
						if (find2>=tl.plist.size()){
							find2=0;
						}
						ret.saveEdgeFace(tl.plist.get(i3).x, tl.plist.get(i3).y, tl.plist.get(find2).x,
								tl.plist.get(find2).y, height, bottomZ, line_tex, edgeMode);
						z_hasAdd+=6;
					}
				}
			}
		}
		for (int i=0;i<m_shapelist.size();i++){
			TShapeInfo sl=m_shapelist.get(i);
			for (int i2=0;i2<sl.zlist.size();i2++){
				TShapeTrangle3 zlist_i2=sl.zlist.get(i2);
				ret.saveVertex(zlist_i2.x1, zlist_i2.y1, zlist_i2.z1, side_tex, 1);
				ret.saveVertex(zlist_i2.x2, zlist_i2.y2, zlist_i2.z2, side_tex, 1);
				ret.saveVertex(zlist_i2.x3, zlist_i2.y3, zlist_i2.z3, side_tex, 1);
				z_hasAdd+=3;
			}
		}
		if (sideMode==2){
			//向下翻转的z面
			for (int i=0;i<m_shapelist.size();i++){
				TShapeInfo sl=m_shapelist.get(i);
				for (int i2=0;i2<sl.zlist.size();i2++){
					TShapeTrangle3 zlist_i2=sl.zlist.get(i2);
					// Mirrors each z point below bottomZ by its rise above height. Example: z =
					// height+3 becomes bottomZ-3.
					ret.saveVertex(zlist_i2.x1, zlist_i2.y1, bottomZ-(zlist_i2.z1-height), side_tex, 1);
					ret.saveVertex(zlist_i2.x2, zlist_i2.y2, bottomZ-(zlist_i2.z2-height), side_tex, 1);
					ret.saveVertex(zlist_i2.x3, zlist_i2.y3, bottomZ-(zlist_i2.z3-height), side_tex, 1);
					z_hasAdd+=3;
				}
			}
		}
		if (deep>0){
			for (int i=0;i<m_shapelist.size();i++){
				m_shapelist.get(i).zoom(HeightMapCount);
			}
			int vcount=ret.getVcount();
			if (isdebug){
				sa.dbg("=============pass 2=========================");
			}
			calcpass=2;
			calcFace();
			int tcount=0;
			for (int i=0;i<m_shapelist.size();i++){
				tcount+=m_shapelist.get(i).tlist.size();
			}
			// vcount is read before the resize, so the new top triangles (doubled with the z=0
			// copy in sideMode 2) are appended after everything saved in the first pass.
			ret.resize(vcount+(sideMode==2?tcount*2:tcount)*3);
			for (int i=0;i<m_shapelist.size();i++){
				TShapeInfo sl=m_shapelist.get(i);
				for (int i2=0;i2<sl.tlist.size();i2++){
					TShapeTrangle t=sl.tlist.get(i2);
					ret.saveVertex(t.x1, t.y1, topZ, side_tex, 1);
					ret.saveVertex(t.x2, t.y2, topZ, side_tex, 1);
					ret.saveVertex(t.x3, t.y3, topZ, side_tex, 1);
					z_hasAdd+=3;
				}
			}
			if (sideMode==2){
				for (int i=0;i<m_shapelist.size();i++){
					TShapeInfo sl=m_shapelist.get(i);
					for (int i2=0;i2<sl.tlist.size();i2++){
						TShapeTrangle t=sl.tlist.get(i2);
						ret.saveVertex(t.x1, t.y1, 0.0f, side_tex, 1);
						ret.saveVertex(t.x2, t.y2, 0.0f, side_tex, 1);
						ret.saveVertex(t.x3, t.y3, 0.0f, side_tex, 1);
						z_hasAdd+=3;
					}
				}
			}
		}
		
		float depth=topZ-0.0f;
		float w2=ret.mBounds.width()/2;
		float h2=ret.mBounds.height()/2;
		float z2=depth/2;
		//移到中心
		for (int i=0;i<z_hasAdd;i++){
			ret.move(i, -w2, -h2, -z2);
		}
		ret.doscale(scale);
		w2=ret.mBounds.width()/2;
		h2=ret.mBounds.height()/2;
		// mBounds is 2D, so the z half-extent is scaled from depth rather than read back.
		z2=depth*scale/2;
		ret.bound_p1.set(-w2,-h2,-z2);
		ret.bound_p2.set(w2, h2, z2);
		// Normals must be computed before smoothing, and both before the vertex buffer is built.
		ret.calcNormal();
		ret.smoothNormal(smooth);
		ret.updatevbuf();
		sa.dbg("OK mesh fcount=%d",ret.getVcount()/3);
		return ret;
	}

	//按正弦曲线在 zBase 和 zPeak 之间插值
	float cutZ(float pos,float zPeak,float zBase){
		return zBase+(float)Math.sin(pos*3.1415925f)*(zPeak-zBase);
	}

	//把三角形从尖端向对边切成 step 层, 返回输出到 cuts 的三角形个数
	int cutTrangle(TShapeTrangle t,int step,TShapeTrangle3 cuts[],float zPeak,float zBase,
			ArrayList<TShapeTrangle3> addlist){
		if (addlist!=null){
			addlist.clear();
		}
		int sel=t.selectEdge();
		float ax,ay,bx,by,tipx,tipy;
		boolean edgeA,edgeB;
		if (sel==1){
			tipx=t.x3;
			tipy=t.y3;
			ax=t.x1;
			ay=t.y1;
			bx=t.x2;
			by=t.y2;
			edgeB=t.isEdge2;
			edgeA=t.isEdge3;
		}else if (sel==2){
			tipx=t.x1;
			tipy=t.y1;
			ax=t.x2;
			ay=t.y2;
			bx=t.x3;
			by=t.y3;
			edgeA=t.isEdge1;
			edgeB=t.isEdge3;
		}else {
			tipx=t.x2;
			tipy=t.y2;
			ax=t.x3;
			ay=t.y3;
			bx=t.x1;
			by=t.y1;
			edgeB=t.isEdge1;
			edgeA=t.isEdge2;
		}
		// With no addlist, no side triangles are produced, whatever the edge flags say.
		if (addlist==null){
			edgeB=false;
			edgeA=false;
		}
		float dstep=1.0f/step;
		cuts[0].x1=tipx;
		cuts[0].y1=tipy;
		cuts[0].z1=cutZ(0.0f,zPeak,zBase);
		float pos=dstep+0.0f;
		float dax=ax-tipx;
		float pax=dax*pos+tipx;
		float day=ay-tipy;
		float pay=day*pos+tipy;
		float dbx=bx-tipx;
		float pbx=tipx+dbx*pos;
		float dby=by-tipy;
		float pby=tipy+dby*pos;
		float z=cutZ(pos,zPeak,zBase);
		cuts[0].x2=pax;
		cuts[0].y2=pay;
		cuts[0].z2=z;
		cuts[0].x3=pbx;
		cuts[0].y3=pby;
		cuts[0].z3=z;
		int count=1;
		for (int i=1;i<step;i++){
			pos+=dstep;
			float nax=tipx+dax*pos;
			float nay=tipy+day*pos;
			float nbx=tipx+dbx*pos;
			float nby=tipy+dby*pos;
			float nz=cutZ(pos,zPeak,zBase);
			cuts[count].x1=pbx;
			cuts[count].y1=pby;
			cuts[count].z1=z;
			cuts[count].x2=pax;
			cuts[count].y2=pay;
			cuts[count].z2=z;
			cuts[count].x3=nax;
			cuts[count].y3=nay;
			cuts[count].z3=nz;
			count++;
			cuts[count].x1=pbx;
			cuts[count].y1=pby;
			cuts[count].z1=z;
			cuts[count].x2=nax;
			cuts[count].y2=nay;
			cuts[count].z2=nz;
			cuts[count].x3=nbx;
			cuts[count].y3=nby;
			cuts[count].z3=nz;
			count++;
			// Side triangles fan from the tip, so their first vertex is always cuts[0]'s tip
			// point.
			if (edgeA){
				TShapeTrangle3 side=new TShapeTrangle3();
				side.set(cuts[0].x1, cuts[0].y1, cuts[0].z1, pax, pay, z, nax, nay, nz);
				addlist.add(side);
			}
			if (edgeB){
				TShapeTrangle3 side=new TShapeTrangle3();
				side.set(cuts[0].x1, cuts[0].y1, cuts[0].z1, pbx, pby, z, nbx, nby, nz);
				addlist.add(side);
			}
			// Roll the current cut line forward so the next band starts where this one ended.
			pby=nby;
			z=nz;
			pax=nax;
			pbx=nbx;
			pay=nay;
		}
		return count;
	}

    void drawstep(){
    	if (m_bufstep==0)  return;
    	int[] buffer = new int[m_imgw*m_imgh];
        int size=m_imgw*m_imgh;
        int[]color=new int[]{
        		0xff888888,//灰色
        		0xffff0000,
        		0xff00ff00,
        		0xff0000ff,
        		0xffffff00,
        };
        for (int i=0;i<size;i+=1){	
        	int step=getPointStep(i);
        	int clr = 0xff << 24;
            // Step 0 pixels are opaque black, or white when tagged 1.
            if (step==0){
            	if (isPointTag(i,1)){
                    clr|=0x00ffffff;
                }
            }else{ 	
            	// Colours cycle every 5 steps. Example: step 5 gives grey, step 6 gives red.
            	clr=color[step%color.length];
            }
            buffer[i]=clr;
        }
        Bitmap map = Bitmap.createBitmap(m_imgw, m_imgh, Bitmap.Config.ARGB_8888);
    	map.setPixels(buffer, 0, m_imgw, 0, 0, m_imgw, m_imgh);
        mCanvas.drawBitmap(map,0,0,null);
    }
}
