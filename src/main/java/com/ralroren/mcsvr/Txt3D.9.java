package com.ralroren.mcsvr;

import android.graphics.PointF;

import java.util.ArrayList;

public class Txt3D {
		static boolean isdebugCross = false;
		int m_imgh;
		int m_imgw;
		public class TShapeLine{
			public boolean isoutline;
			public ArrayList<TLinePoint> plist=new ArrayList<>();
			public int lineindex=0;

			boolean checkCrossPoint()	//检查内部交点，在交点处插入顶点
			{
				PointF pcp=new PointF();
				boolean found=false;
				for(int i=0;i<plist.size();i++)
				{
					TLinePoint pa=plist.get(i),pa1=pa.getNextPoint();

					for(int j=i+1;j< plist.size();j++)
					{
						TLinePoint pb=plist.get(j);
						TLinePoint pb1=pb.getNextPoint();
						// Edges sharing an endpoint position always touch there, so they are never
						// treated as crossing.
						if(pb.isSamePosition(pa) ||pb1.isSamePosition(pa)) continue;
						if(pb.isSamePosition(pa1) ||pb1.isSamePosition(pa1)) continue;

						if(isCrossLine(pa.x,pa.y,pa1.x,pa1.y,pb.x,pb.y,pb1.x,pb1.y,false))
						{
							if(Txt3D.getCrossLinePoint(pcp,pa.x,pa.y,pa1.x,pa1.y,pb.x,pb.y,pb1.x,pb1.y))	//存在内部交点要调整
							{
								sa.ps("Found cross at %.0f,%.0f  %.0f,%.0f-%.0f,%.0f  %.0f,%.0f-%.0f,%.0f",pcp.x,pcp.y,pa.x,pa.y,pa1.x,pa1.y,pb.x,pb.y,pb1.x,pb1.y);
								// Snapping makes the cross point equal to an existing vertex, so
								// the isSamePosition checks below skip a duplicate insert. A later
								// snap overrides an earlier one.
								if(sm.getAbsLength(pcp.x,pcp.y, pa.x,pa.y)<=1.5f)	//防止丢失原来塑形线上个点的误差，稍稍调整一下
								{ pcp.x=pa.x;pcp.y=pa.y;	}
								if(sm.getAbsLength(pcp.x,pcp.y, pa1.x,pa1.y)<=1.5f) 
								{ pcp.x=pa1.x;pcp.y=pa1.y;	}
								if(sm.getAbsLength(pcp.x,pcp.y, pb.x,pb.y)<=1.5f) 
								{ pcp.x=pb.x;pcp.y=pb.y;	}
								if(sm.getAbsLength(pcp.x,pcp.y, pb1.x,pb1.y)<=1.5f) 
								{ pcp.x=pb1.x;pcp.y=pb1.y;	}
								// Edge j starts at j, so its new point goes at j+1. When a point
								// was already inserted at i+1 (i < j), everything from j onward
								// has shifted by one, hence the increment.
								int ninsert=j+1;
								TLinePoint crosspp0=new TLinePoint();
								crosspp0.x=pcp.x;
								crosspp0.y=pcp.y;
								crosspp0.tx=pcp.x;
								crosspp0.ty=pcp.y;
								crosspp0.parent=this;
								if(!crosspp0.isSamePosition(pa) && !crosspp0.isSamePosition(pa1))
								{
									plist.add(i+1, crosspp0);
									ninsert++;
								}
								crosspp0=new TLinePoint();

								crosspp0.x=pcp.x;
								crosspp0.y=pcp.y;
								crosspp0.tx=pcp.x;
								crosspp0.ty=pcp.y;
								crosspp0.parent=this;
								if(!crosspp0.isSamePosition(pb) && !crosspp0.isSamePosition(pb1))
								{
									plist.add(ninsert, crosspp0);
								}
								// getNextPoint reads idx, so indexes must match list positions
								// again before the next pair is tested.
								refreshIndex();
								found=true;
								// Only the inner loop ends here. The outer loop then continues
								// from i+1, which is now the inserted cross point, and
								// plist.size() has grown.
								break;	//继续对剩下的边进行交点检查
							}
						}
					}
				}
				return found;
			}

			void calcAngleDir()	//计算各个角度及方向
			{
				sm.beginGetP();
				TGtPos vt0=sm.getP(),vt1=sm.getP(),jx=sm.getP();
				for(int i=0;i<plist.size();i++)
				{
					TLinePoint pm=plist.get(i),pstart=plist.get(i>0 ? i-1:plist.size()-1),pend=plist.get(i>=plist.size()-1 ? 0:i+1);
					float xm=pm.x,ym=pm.y;
					if(xm==99 && ym==17) sa.dbg();
					float v1x=pstart.x-xm,v1y=pstart.y-ym,v2x=pend.x-xm,v2y=pend.y-ym;
					float vl1=(float)Math.sqrt(v1x*v1x+v1y*v1y),vl2=(float)Math.sqrt(v2x*v2x+v2y*v2y);
					if(vl1==0 || vl2==0)
					{
						pm.jx=pm.jy=pm.innerAngle=0;
						continue;
					}
					float v1x_1=v1x/vl1,v1y_1=v1y/vl1,v2x_1=v2x/vl2,v2y_1=v2y/vl2;
					float vsumx=v1x_1+v2x_1,vsumy=v1y_1+v2y_1;//向量和，用于计算方向
					float vsmll=(float)Math.sqrt(vsumx*vsumx+vsumy*vsumy);
					// The neighbours are exactly opposite (a straight run), so the direction is
					// taken perpendicular to the edge instead.
					if(vsmll==0)
					{
						vt0.set(0,0,1);
						vt1.set(v2x_1-v1x_1,v2y_1-v1y_1,0);
						sm.cross3d(jx, vt0, vt1);
						jx.normalize();
						vsumx=jx.x;
						vsumy=jx.y;
					}
					else
					{
						vsumx/=vsmll;
						vsumy/=vsmll;
					}
					float vcrossz=sm.cross2D(v1x_1, v1y_1, v2x_1, v2y_1);
					float vdot=sm.dot2d(v1x_1, v1y_1, v2x_1, v2y_1);
					// asin only covers ±90°. The cross and dot signs map the result onto 0..2π,
					// e.g. cross ≥ 0 and dot < 0 gives π − a.
					float vang=(float)Math.asin(sa.clamp(vcrossz,-1,1));
					vang=Math.abs(vang);
					if(vcrossz>=0) //逆时针
					{
						if(vdot<0) vang=3.1415925f-vang;
					}
					else	//顺时针
					{
						if(vdot<=0) vang+=3.1415925f;
						else vang=6.283185f-vang;
					}
					if(isoutline)//是外部图形，更新角度
					{
						vang=6.283185f-vang;
					}
					pm.innerAngle=sm.r2a(vang);
					// For a counter-clockwise turn the bisector points into the angle, so it is
					// negated onto the other side.
					if(vcrossz>0)	//反向
					{
						vsumx=-vsumx;
						vsumy=-vsumy;
					}
					pm.jx=vsumx;
					pm.jy=vsumy;
					pm.jk=10f;	//默认为外侧
					// |vsum| = 2cos(θ/2) for the angle θ between the unit edge vectors, so jk =
					// 1/sin(θ/2). Moving by d*jk along the bisector stays d away from both edges.
					// For a right angle, |vsum| = 1.414, jktmp = 0.707 and jk = 1.414. The cap of
					// 10 applies below about 11.5°.
					float jktmp=1-vsmll*vsmll/4;
					if(jktmp<0) jktmp=0;
					jktmp=(float)Math.sqrt(jktmp);
					if(jktmp==0)
					{
						pm.jk=10;
					}
					else
					{
						pm.jk=1/jktmp;
						if(pm.jk>10) pm.jk=10;	//限制夹角太尖锐的情况
					}
				}
				sm.endGetP();
			}
			void adjustAngleDir() //调整平滑角度方向
			{
				if(plist.size()<5) return;
				//求中心线平均值
				for(int i=0;i<plist.size();i++)
				{
					TLinePoint pl0=plist.get(i);
					if(i==36)
					{
						sa.dbg();
					}
					int lastl=-1;
					for(int j=1;j<4;j++)
					{
						int im=(i+j)%plist.size();
						if(im!=i)
						{
							float vlen=sm.getAbsLength(pl0.x, pl0.y, plist.get(im).x, plist.get(im).y);
							if(vlen>2) break;
							pl0=plist.get(im);
							lastl=im;
						}
					}
					// Also true when the run wraps past the list end (im < i), so runs crossing
					// index 0 are never averaged.
					if(lastl<=i) continue;	//不需要平均化
					float evgx=0,evgy=0;
					int count=0;
					for(int k=i;k<=lastl;k++)
					{
						evgx+=plist.get(k).jx;
						evgy+=plist.get(k).jy;
						count++;
					}
					if(evgx==0 && evgy==0)
					{
						i=lastl;
						continue;
					}
					evgx/=count;
					evgy/=count;
					float vllavg=(float)Math.sqrt(evgx*evgx+evgy*evgy);
					// Directions that nearly cancel (average length ≤ 0.3) are left as they are.
					if(vllavg<=0.3f)
					{
						i=lastl;
						continue;
					}
					evgx/=vllavg;
					evgy/=vllavg;
					for(int k=i;k<=lastl;k++)
					{
						float jkcur=plist.get(k).jk;	//用原来的jk值
						int k1=(k+1)%plist.size();
						float vx1=plist.get(k1).x-plist.get(k).x,vy1=plist.get(k1).y-plist.get(k).y,vll1=(float)Math.sqrt(vx1*vx1+vy1*vy1);
						if(vll1>0)
						{
							float jacos=sm.dot2d(evgx, evgy, vx1/vll1, vy1/vll1);
							if(jacos<0) jacos=-jacos;
							if(jacos>1f) jacos=1f;
							//计算jk，注意用vx1，vy1计算出相应的jk
							float jktmp=1-jacos*jacos;
							jktmp=(float)Math.sqrt(jktmp);
							if(jktmp==0)
							{
								jkcur=10;
							}
							else
							{
								jkcur=1/jktmp;
								if(jkcur>10) jkcur=10;	//限制夹角太尖锐的情况
							}
						}
						plist.get(k).jx=evgx;
						plist.get(k).jy=evgy;
						plist.get(k).jk=jkcur;	
					}
					i=lastl;
				}
			}

			void printmaxmove(TLinePoint pm)
			{
				sa.ps("[%d](%.0f,%.0f)  tx=%f, ty=%f jx=%.2f,jy=%.2f a=%.0f",pm.idx,pm.x,pm.y,pm.tx,pm.ty,pm.jx,pm.jy,pm.innerAngle);
			}
			void calcmaxmove_maxdot(TLinePoint pm,float startStep)	//最大点积
			{
				if(pm.isPos(79,149))
				{
					sa.dbg();
				}
				int xm=(int)pm.x,ym=(int)pm.y;
				pm.tx=pm.x;	//设置uv位置
				pm.ty=pm.y;
				float ix,iy;
				int curstep=getPointStep(xm, ym);	//初始位置
				float bestx=pm.tx,besty=pm.ty;	//初始位置
				ix=pm.tx;iy=pm.ty;
				int step=0;
				while(true)
				{
					curstep++;
					float bestdot=0;	//取得点积最大的方向
					int bestlx=0,bestly=0;
					int hasbest=0;
					// Only the 5x5 neighbourhood is searched, and only pixels whose step value is
					// exactly one more than the current one.
					for(int i=(int)ym-2;i<=(int)ym+2;i++)	//x-2~x+2,y-2~y+2
					{
						if(i<0 || i>=m_imgh) continue;
						for(int j=(int)xm-2;j<=(int)xm+2;j++)
						{
							if(j<0 || j>=m_imgw) continue;
							int lx=j,ly=i;
							int wt=getPointStep(lx, ly);
							if(wt!=curstep) continue;
							float len=getdlen2(xm, ym, lx, ly);
							if(len==0) continue;
							float vx=(lx-xm)/len,vy=(ly-ym)/len;
							float curdot=sm.dot2d(pm.jx, pm.jy, vx,vy);
							// Only neighbours ahead of jx,jy are considered, so the walk never
							// turns back.
							if(curdot<=0) continue;
							if(hasbest==0 || curdot>bestdot)
							{
								bestdot=curdot;
								bestlx=lx;
								bestly=ly;
								hasbest=1;
							}
						}
					}
					if(hasbest==0)	//没有下一步的相邻点
					{
						if(step>=3)	//已经确定调整方向
						{
							float ld=getdlen2(xm, ym, ix, iy);
							if(ld>0)
							{
								float vx=(ix-pm.x)/ld,vy=(iy-pm.y)/ld;
								float dotval=sm.dot2d(pm.jx, pm.jy, vx,vy);
								// ix,iy lies one step before the last pixel reached. It is used
								// only after at least three steps, and only if it still lies
								// roughly along jx,jy.
								if(dotval>0.3f)	//角度偏差不大，与jx,jy取点积，是有效的方向就最终目的地
								{
									pm.tx=ix;	//ix,iy的位置是最大位置的前一点
									pm.ty=iy;
								}
							}
						}
						break;
					}
					ix=bestx;
					iy=besty;
					bestx=bestlx;
					besty=bestly;
					step++;
					xm=bestlx;	//保存计算点
					ym=bestly;
				}
			}
			void calcmaxmove(TLinePoint pm)
			{
				if(pm.isPos(151, 168))
				{
					sa.dbg();
				}
				int xm=(int)pm.x,ym=(int)pm.y;
				pm.tx=pm.x;	//设置uv位置
				pm.ty=pm.y;
				int curstep=getPointStep(xm, ym);	//初始位置
				float bestx=pm.tx,besty=pm.ty;	//初始位置
				int step=0;
				while(true)
				{
					curstep++;
					float bestdist=0;	//取得距离最小的点
					int bestlx=0,bestly=0;
					int hasbest=0;
					for(int i=(int)ym-2;i<=(int)ym+2;i++)	//x-2~x+2,y-2~y+2
					{
						if(i<0 || i>=m_imgh) continue;
						for(int j=(int)xm-2;j<=(int)xm+2;j++)
						{
							if(j<0 || j>=m_imgw) continue;
							int lx=j,ly=i;
							int wt=getPointStep(lx, ly);
							if(wt!=curstep) continue;
							float curdist=getdlen2(xm, ym, lx, ly);
							if(hasbest==0 || curdist<bestdist)
							{
								bestdist=curdist;
								bestlx=lx;
								bestly=ly;
								hasbest=1;
							}
						}
					}
					if(hasbest==0)	//没有下一步的相邻点
					{
						// Walks of three or more steps end one pixel short of the last reached.
						// Shorter walks keep the last reached pixel.
						if(step>=3)	//已经确定调整方向，取最远点的前一点
						{
							pm.tx=bestx;
							pm.ty=besty;
						}
						break;
					}
					//下一点为最近点
					bestx=pm.tx;
					besty=pm.ty;
					pm.tx=bestlx;
					pm.ty=bestly;
					step++;
					xm=bestlx;
					ym=bestly;
				}
			}
			/**
			 * Tests edge l0→next and edge l0→prev against the moved segments tx(l0)→tx(next) and
			 * tx(l0)→tx(prev).
			 */
			boolean isCrossEdge(int l0,float startStep)	//tx,ty不能穿越两个边
			{
				int l0pre=l0-1;
				if(l0pre<0) l0pre=plist.size()-1;
				int l0next=l0+1;
				if(l0next>=plist.size()) l0next=0;
				if(isCrossLine(plist.get(l0).x,plist.get(l0).y ,plist.get(l0next).x,plist.get(l0next).y ,plist.get(l0).tx,plist.get(l0).ty ,plist.get(l0next).tx,plist.get(l0next).ty,false))
				{
					return true;
				}
				if(isCrossLine(plist.get(l0).x,plist.get(l0).y ,plist.get(l0pre).x,plist.get(l0pre).y ,plist.get(l0).tx,plist.get(l0).ty ,plist.get(l0next).tx,plist.get(l0next).ty,false))
				{
					return true;
				}
				if(l0==24) sa.dbg();
				if(isCrossLine(plist.get(l0).x,plist.get(l0).y ,plist.get(l0next).x,plist.get(l0next).y ,plist.get(l0).tx,plist.get(l0).ty ,plist.get(l0pre).tx,plist.get(l0pre).ty,false))
				{
					return true;
				}
				return false;
			}
			void calcmaxmove(float startStep) //调整移动距离
			{
				clearMaxMoved();
				for(int k=0;k<plist.size();k++)
				{
					calcmaxmove(plist.get(k));
				}
				if(lineindex==8) sa.dbg();
				//三角形或角度不小于270度的尖角，沿jx,jy方向缩短移动距离
				for(int k=0;k<plist.size();k++)
				{
					// The !(a < 270) form is also true when innerAngle is NaN.
					if(plist.size()==3 || !(plist.get(k).innerAngle<270))
					{
						TLinePoint pl0=plist.get(k);
						float oldtx=pl0.tx,oldty=pl0.ty;
						// Keeps 70% of the walked distance but redirects it along jx,jy.
						float movelen=sm.getLength(pl0.tx-pl0.x,pl0.ty-pl0.y)*0.7f;
						pl0.tx=pl0.x+pl0.jx*movelen;
						pl0.ty=pl0.y+movelen*pl0.jy;
						if(isdebugCross)
							sa.ps("adjust txy\uff1a[%d]%.0f,%.0f -%.0f,%.0f =>  tx=%.0f,%.0f",pl0.idx,pl0.x,pl0.y,oldtx,oldty,pl0.tx,pl0.ty);
					}
				}
				marginTxy();
				if(plist.size()>3)
				{
					// Holds both endpoints of each crossing edge, compared by reference so none is
					// handled twice. calcmaxmove_maxdot resets tx,ty from x,y, replacing the
					// earlier result.
					ArrayList<TLinePoint> crossl=new ArrayList<>();//存放交叉的边
					for(int l0=0;l0<plist.size();l0++)
					{
						if(l0==38) sa.dbg();
						if(isCrossEdge(l0,startStep))
						{
							TLinePoint pa=plist.get(l0);
							if(crossl.indexOf(pa)<0) 
							{
								crossl.add(pa);
								if(pa.isPos(151, 74))
								{
									sa.dbg();
								}
							}
							TLinePoint pb=plist.get(modidx(l0+1,plist.size()));
							if(crossl.indexOf(pb)<0)
							{
								crossl.add(pb);
								if(pb.isPos(151, 168))
								{
									sa.dbg();
								}
							}
						}
					}
					for(int k=0;k<crossl.size();k++)
					{
						TLinePoint pl0=crossl.get(k);
						calcmaxmove_maxdot(pl0,startStep);
					}
				}
			}
		void printmaxmove() //打印各点的移动位置
		{
			for(int i=0;i<plist.size();i++)
			{
				printmaxmove(plist.get(i));
			}
		}


			boolean isSamePosition(int pi1,int pi2)
		{
			return plist.get(pi1).isSamePosition(plist.get(pi2));
		}
		/**
		 * Reports the first exact coordinate match between the two lines. idet needs at least two
		 * slots, and a null idet always gives false.
		 */
		boolean isSamePoint(TShapeLine tmpl,int [] idet)	//重叠多余点检查
			{
				if(tmpl==null || tmpl==this) return false;
				for(int i=0;i<plist.size();i++)
				{
					TLinePoint plt=plist.get(i);
					for(int j=0;j<tmpl.plist.size();j++)
					{
						if(tmpl.plist.get(j).x==plt.x && tmpl.plist.get(j).y==plt.y && idet!=null)
						{
							idet[0]=i;
							idet[1]=j;
							return true;
						}
					}
				}
				return false;
			}
		}

        public static class TLinePoint{
			ArrayList<TLinePoint> links=new ArrayList<>();	//连接结构
			public float x=0,y=0;	//原始轮廓坐标
			public float innerAngle;	//内角角度
			public int isinter=0;
			public int isconcave=0;

			float jx,jy,jk;	//jx,jy为外侧移动方向，jk为移动方向的倍率（最大为10）
			float tx,ty;	//表示外侧移动后的位置
			int idx;	//顶点的下标
			public TShapeLine parent;
			boolean isSame;
			boolean isStopMove;
			int tmptag;	//临时标记值
			ArrayList<TLinePoint> xp;	//交点集合，按与本点的距离排序
			/**
			 * jk, innerAngle, idx, links, xp and the flags are not copied.
			 */
			public void copyFrom(TLinePoint tp0)
		{
			x=tp0.x;
			y=tp0.y;
			isinter=tp0.isinter;
			tmptag=tp0.tmptag;
			jx=tp0.jx;
			jy=tp0.jy;
			tx=tp0.tx;
			ty=tp0.ty;
			parent=tp0.parent;
		}
		boolean isPos(float tsx,float tsy)
		{
			// Square tolerance of ±1 on each axis, inclusive.
			return x-tsx>=-1 && x-tsx<=1 && y-tsy>=-1 && y-tsy<=1;
		}
		boolean isSamePosition(TLinePoint tp1)
		{
			return x==tp1.x && y==tp1.y;
		}
		boolean isSameTxy(TLinePoint tp1)
		{
			return tx==tp1.tx && ty==tp1.ty;
		}
		
		boolean isPos(TLinePoint tp0)
		{
			return isPos(tp0.x,tp0.y);
		}
		boolean isPos(TLinePoint tp0,float fint)
		{
			return isPos(tp0.x,tp0.y,fint);
		}
		boolean isPos(float tsx,float tsy,float fint)
		{
			return x-tsx>=-fint && x-tsx<=fint && y-tsy>=-fint && y-tsy<=fint;
		}
	
		boolean isPos(int tsx,int tsy)
		{
			return x-tsx>=-1 && x-tsx<=1 && y-tsy>=-1 && y-tsy<=1;
		}
	/**
	 * Offset point at distance jkmul from both edges, e.g. jkmul = 3, jk = 1.414, jx = 0.707 gives
	 * x + 3.0.
	 */
	float gettx(float jkmul){return x+jkmul*jx*this.jk;}
		float getty(float jkmul){return y+jkmul*jy*this.jk;}
		String getrem()
		{
			return String.format("[%d]%.0f,%.0f",idx,x,y);
		}
		void addCrossPoint(TLinePoint cp0)	//按与本点的距离由近到远插入交点
		{
			if(isdebugCross) sa.dbg("crossp[%d] txy:%.0f,%.0f ",cp0.idx,cp0.tx,cp0.ty);
			int i;
			float lenv=sm.getAbsLength(cp0.tx,cp0.ty,x,y);
			if(xp==null)
			{
				xp=new ArrayList<>();
				xp.add(cp0);
				return;
			}
			for(i=0;i<xp.size();i++)
			{
				// Strict >, so equal distances are placed after existing entries.
				if(sm.getAbsLength(xp.get(i).tx,xp.get(i).ty,x,y)>lenv)
				{
					xp.add(i,cp0);
					break;
				}
			}
			if(i>=xp.size()) xp.add(cp0);
		}
		/**
		 * Wraps around the ring. Requires parent to be set and idx to match the list position.
		 */
		TLinePoint getPrevPoint()
		{
			int idx0=idx-1;
			if(idx0<0) idx0=parent.plist.size()-1;
			return parent.plist.get(idx0);
		}
		TLinePoint getNextPoint()
		{
			int idx0=idx+1;
			if(idx0>=parent.plist.size()) idx0=0;
			return parent.plist.get(idx0);
		}
		boolean isLink(TShapeLine tsl,int idx0)
		{
			if(idx0<0|| idx0>=tsl.plist.size()) return false;
			return  isLink(tsl.plist.get(idx0));
		}
		boolean isLink(TLinePoint nextp)
		{
		//默认直接联接
		if(nextp!=getPrevPoint() && nextp!=getNextPoint())
		{
			for(int i=0;i<links.size();i++)
			{
				if(links.get(i)==nextp) return true;
			}
			
			return false;
		}
		return true;
		}
		private void removeLink(TLinePoint tl)
		{
			for(int i=0;i<links.size();i++)
			{
				if(links.get(i)==tl)
				{
					links.remove(i);
					return;
				}
			}
		}		
	}
}
