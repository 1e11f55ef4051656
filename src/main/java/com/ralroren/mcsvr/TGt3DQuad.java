/*
 * Stores a quadrilateral in 3D as four corner points p[0..3] and edits them in place: moving,
 * scaling, reordering corners, fitting into a source quad and picking by ray. Corner order matters
 * throughout. p[0]→p[1] is the width edge, p[0]→p[3] is the height edge, and calcPosByUV maps the
 * (u,v) corners (0,0),(1,0),(1,1),(0,1) to p[0]..p[3]. Methods that need scratch positions take
 * them from sm.getP between sm.beginGetP and sm.endGetP.
 */
package com.ralroren.mcsvr;

import android.graphics.PointF;

/**
* 矩形结构体
*/

public class TGt3DQuad
{
	/**
	 * Always holds four corners, allocated by init in both constructors before any other method
	 * runs.
	 */
	public TGtPos[] p;

	public TGt3DQuad()
	{
		init();
	}

	public TGt3DQuad(TGt3DQuad q)
	{

		init();
		set(q);
	}

	private void init()
	{
		p = new TGtPos[4];
		p[0] = new TGtPos();
		p[1] = new TGtPos();
		p[2] = new TGtPos();
		p[3] = new TGtPos();
	}

	void clear()
	{
		for (int i = 0; i < 4; i++)
			p[i].set(0, 0, 0);
	}

	/**
	 * Scaling comes before translation, so pre_trans is added unscaled.
	 */
	public void st(TGtPos scale, TGtPos pre_trans)
	{

		for (int i = 0; i < 4; i++)
		{
			p[i].mul(scale);
			p[i].add(pre_trans);
		}

	}

	/**
	 * A null quad, or one with no corner array, leaves this quad unchanged.
	 */
	public void set(TGt3DQuad q)
	{
		if (q == null || q.p == null)
			return;
		for (int i = 0; i < 4; i++)
			p[i].set(q.p[i]);
	}

	public void set(float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3)
	{
		p[0].x = x0;
		p[0].y = y0;
		p[0].z = z0;
		p[1].x = x1;
		p[1].y = y1;
		p[1].z = z1;
		p[2].x = x2;
		p[2].y = y2;
		p[2].z = z2;
		p[3].x = x3;
		p[3].y = y3;
		p[3].z = z3;
	}

	public void set(double x0, double y0, double z0, double x1, double y1, double z1, double x2, double y2, double z2, double x3, double y3, double z3)
	{
		p[0].x = (float) x0;
		p[0].y = (float) y0;
		p[0].z = (float) z0;
		p[1].x = (float) x1;
		p[1].y = (float) y1;
		p[1].z = (float) z1;
		p[2].x = (float) x2;
		p[2].y = (float) y2;
		p[2].z = (float) z2;
		p[3].x = (float) x3;
		p[3].y = (float) y3;
		p[3].z = (float) z3;
	}

	/**
	 * Each pass shifts the corner labels one step, so (A,B,C,D) becomes (B,C,D,A); the shape
	 * itself does not move.
	 */
	public void MovePoint(int nPointNum)
	{
		float fx, fy, fz;
		for (int i = 0; i < nPointNum; i++)
		{
			fx = p[0].x;
			fy = p[0].y;
			fz = p[0].z;
			p[0].x = p[1].x;
			p[0].y = p[1].y;
			p[0].z = p[1].z;

			p[1].x = p[2].x;
			p[1].y = p[2].y;
			p[1].z = p[2].z;

			p[2].x = p[3].x;
			p[2].y = p[3].y;
			p[2].z = p[3].z;

			p[3].x = fx;
			p[3].y = fy;
			p[3].z = fz;
		}

	}

	public void RotCW(int nDegRot)
	{

		if (nDegRot == 0)
			return;
		// n is the number of quarter turns folded into 0..3: -90 gives -1 and then 3, 450 gives 1,
		// and 100 truncates to 1.
		int n = nDegRot / 90;
		n %= 4;
		if (n < 0)
			n += 4;
		MovePoint(n);
	}

	/**
	 * Bilinear blend whose four weights sum to 1; u=v=0.5 gives each corner a weight of 0.25,
	 * which is the center.
	 */
	public void calcPosByUV(TGtPos pos, float u, float v)
	{

		float iu = 1.0f - u;
		float iv = 1.0f - v;

		float w00 = iu * iv;
		float w10 = u * iv;
		float w11 = u * v;
		float w01 = iu * v;

		pos.x = p[0].x * w00 + p[1].x * w10 + p[2].x * w11 + p[3].x * w01;
		pos.y = p[0].y * w00 + p[1].y * w10 + p[2].y * w11 + p[3].y * w01;
		pos.z = p[0].z * w00 + p[1].z * w10 + p[2].z * w11 + p[3].z * w01;

	}

	/**
	 * Returns false with outUV untouched when the ray has no eye or no direction. The quad is
	 * tested as triangles (0,1,3) and (2,3,1); the second starts from the opposite corner p[2], so
	 * its pick parameters are mirrored as 1-u, 1-v before sm.calcUV2.
	 */
	boolean checkPick(TRayPickInfo pi, PointF[] outUV)
	{
		if (pi.eye == null || pi.dir == null)
			return false;
		// 0,1,3
		boolean ret = false;
		if (sm.isInTriangle(p[0], p[1], p[3], pi))
		{
			ret = true;
			if (outUV != null)
			{
				sm.calcUV2(outUV, pi.picku, pi.pickv, pi.outuv);
			}
		}
		else if (sm.isInTriangle(p[2], p[3], p[1], pi))
		{
			ret = true;
			if (outUV != null)
			{
				sm.calcUV2(outUV, 1 - pi.picku, 1 - pi.pickv, pi.outuv);
			}
		}
		return ret;
	}

	/**
	 * Example: corners (0,0,0),(2,0,0),(2,2,0),(0,2,0) sum to (4,4,0), and multiplying by 0.25
	 * gives (1,1,0).
	 */
	void getCenterPos(TGtPos out)
	{
		out.x = 0;
		out.y = 0;
		out.z = 0;
		for (int i = 0; i < 4; i++)
		{
			out.x += p[i].x;
			out.y += p[i].y;
			out.z += p[i].z;
		}
		out.mul(0.25f);
	}

	public void move(float x, float y, float z)
	{
		for (int i = 0; i < 4; i++)
		{
			p[i].x += x;
			p[i].y += y;
			p[i].z += z;
		}
	}

	public void move(TGtPos pos)
	{
		move(pos.x, pos.y, pos.z);
	}

	public void mul(float s_x, float s_y, float s_z)
	{
		for (int i = 0; i < 4; i++)
		{
			p[i].x *= s_x;
			p[i].y *= s_y;
			p[i].z *= s_z;
		}
	}

	private void swap(TGtPos a, TGtPos b)
	{
		float t = a.x;
		a.x = b.x;
		b.x = t;
		t = a.y;
		a.y = b.y;
		b.y = t;
		t = a.z;
		a.z = b.z;
		b.z = t;
	}

	/**
	 * Swaps across the height direction, p0 with p3 and p1 with p2; invX instead swaps p0 with p1
	 * and p3 with p2.
	 */
	public void invY()
	{
		swap(p[0], p[3]);
		swap(p[1], p[2]);
	}

	public void invX()
	{
		swap(p[0], p[1]);
		swap(p[3], p[2]);
	}

	/**
	 * Keeps only the part of edges p0→p1 and p3→p2 that lies between fractions new_x and new_y of
	 * their length. The end point is placed from the unmoved start first; moving the start earlier
	 * would shift the end as well. Example: p0=(0,0,0), p1=(10,0,0), new_x 0.2 and new_y 0.8 give
	 * p1=(8,0,0) and p0=(2,0,0). A zero-length edge is left as it is.
	 */
	public void trans_x(float new_x, float new_y)
	{
		float bian1x = p[1].x - p[0].x;
		float bian1y = p[1].y - p[0].y;
		float bian1z = p[1].z - p[0].z;
		float len1 = sm.getLength(bian1x, bian1y, bian1z);
		if (len1 > 0)
		{
			float len1_inv = 1.0f / len1;
			float ax = bian1x * len1_inv;
			float ay = bian1y * len1_inv;
			float az = bian1z * len1_inv;
			float endLen = new_y * len1;

			// 0,1 final
			p[1].set(ax * endLen, ay * endLen, endLen * az);
			p[1].add(p[0]);

			float startLen = len1 * new_x;
			p[0].move(ax * startLen, ay * startLen, az * startLen);
		}

		bian1x = p[2].x - p[3].x;
		bian1y = p[2].y - p[3].y;
		bian1z = p[2].z - p[3].z;

		len1 = sm.getLength(bian1x, bian1y, bian1z);

		if (len1 > 0)
		{
			float len1_inv = 1.0f / len1;
			float ax = bian1x * len1_inv;
			float ay = bian1y * len1_inv;
			float az = bian1z * len1_inv;

			float endLen = new_y * len1;

			// 3,2 final
			p[2].set(ax * endLen, ay * endLen, endLen * az);
			p[2].add(p[3]);

			float startLen = new_x * len1;
			p[3].move(ax * startLen, ay * startLen, az * startLen);
		}

	}

	/**
	 * Seeded with p[0], so no sentinel values are needed, then refined by the other three corners.
	 */
	void getBounds(TGtPos out_min, TGtPos out_max)
	{
		out_min.set(p[0]);
		out_max.set(p[0]);
		for (int i = 1; i < 4; i++)
		{
			out_min.refreshByMin(p[i]);
			out_max.refreshByMax(p[i]);
		}
	}

	void getSize(TGtPos out_size)
	{
		sm.beginGetP();
		TGtPos min_pt = sm.getP();
		TGtPos max_pt = sm.getP();
		getBounds(min_pt, max_pt);

		sm.endGetP();

		out_size.set(max_pt);
		out_size.sub(min_pt);
	}
	
	public float getWidth()
	{
		return sm.getLength(p[0], p[1]);
	}
	
	public float getHeight()
	{
		return sm.getLength(p[0], p[3]);		
	}
	
	
	/**
	 * @return: 1--yz 2-xz 3-xy 0-none
	 */
	public int getFaceXYZ()
	{
		// Uses exact float equality, so a quad that is off its plane only by rounding returns 0. x
		// is tested first, so a degenerate quad that is flat in several axes reports the first
		// match.
		int ret=0;
		if(p[0].x==p[1].x&&p[0].x==p[2].x&&p[0].x==p[3].x)
		{
			ret=1;
		}
		else if(p[0].y==p[1].y&&p[0].y==p[2].y&&p[0].y==p[3].y)
		{
			ret=2;
		}
		else if(p[0].z==p[1].z&&p[0].z==p[2].z&&p[0].z==p[3].z)
		{
			ret=3;
		}
		
		return ret;
	}

	@Override
	public String toString()
	{
		return String.format("(%f,%f,%f)(%f,%f,%f)(%f,%f,%f)(%f,%f,%f)",p[0].x,p[0].y,p[0].z,p[1].x,p[1].y,p[1].z,p[2].x,p[2].y,p[2].z,p[3].x,p[3].y,p[3].z);
	}

	/**
	 * Builds a w by h rectangle centered on cen, with ax and ay scaled to half lengths:
	 * p0=cen+ay-ax, p1=cen+ay+ax, p2=cen-ay+ax, p3=cen-ay-ax. Example: w=4 and h=2 with unit x and
	 * y axes at the origin give (-2,1,0),(2,1,0),(2,-1,0),(-2,-1,0).
	 */
	public void setWH(float w, float h, TGtPos cen, TGtPos axi_x, TGtPos axi_y)
	{

		float w_2 = w / 2;
		float h_2 = h / 2;

		sm.beginGetP();
		TGtPos ax = sm.getP();
		TGtPos ay = sm.getP();

		ax.set(axi_x);
		ay.set(axi_y);

		// Both axes are normalized only when ax is not exactly unit length, so ay must already
		// have unit length whenever ax does.
		if (ax.squreLength() != 1)
		{
			ax.normalize();
			ay.normalize();
		}

		ax.mul(w_2);
		ay.mul(h_2);

		// 0
		p[0].set(cen);
		p[0].add(ay);
		p[0].sub(ax);
		// 1
		p[1].set(cen);
		p[1].add(ay);
		p[1].add(ax);
		// 2
		p[2].set(cen);
		p[2].sub(ay);
		p[2].add(ax);

		// 3
		p[3].set(cen);
		p[3].sub(ay);
		p[3].sub(ax);

		sm.endGetP();
	}


	/**
	 * Scales each corner's offset from the center: with center (1,1,0) and scale 2, corner (2,2,0)
	 * becomes (3,3,0).
	 */
	public void resize(TGtPos scale)
	{

		if (scale.is1()) return;
		sm.beginGetP();

		TGtPos cen = sm.getP();

		getCenterPos(cen);


		for (int i = 0; i < 4; i++)
		{
			p[i].x = cen.x + (p[i].x - cen.x) * scale.x;
			p[i].y = cen.y + (p[i].y - cen.y) * scale.y;
			p[i].z = cen.z + (p[i].z - cen.z) * scale.z;

		}

		sm.endGetP();
	}

	public void trans(TGtPos scale, TGtPos rotate, TGtPos move)
	{

		sm.beginGetP();
		float[] mat = sm.getm5();

		TGtPos cen = sm.getP();
		getCenterPos(cen);

		// The center is subtracted before the scale and rotation and added back after them, so
		// both act about the quad's own center; move is applied last.
		sm.matTransInit(mat, -cen.x, -cen.y, -cen.z);
		sm.matScale(mat, scale.x, scale.y, scale.z);
		sm.matRotateZXY(mat, rotate.x, rotate.y, rotate.z);
		sm.matTranslate(mat, cen.x, cen.y, cen.z);
		sm.matTranslate(mat, move.x, move.y, move.z);
		for (int i = 0; i < 4; i++)
		{
			sm.transform(mat, p[i]);
		}

		sm.endGetP();

	}

	/**
	 * Fits a w by h picture inside srcQuad while keeping its aspect ratio, then shifts it toward
	 * an edge named in align. The size is srcRect's size times sw and sh, or sw and sh themselves
	 * when srcRect is null.
	 */
	public void resizeBySrc(float sw, float sh, TGtRect srcRect, TGt3DQuad srcQuad,String align,float margin_x,float margin_y)
	{
		float w, h;
		if (srcRect != null)
		{
			w = srcRect.width() * sw;
			h = srcRect.height() * sh;
		}
		else
		{
			w = sw;
			h = sh;
		}

		sm.beginGetP();
		
		
		
		// center
		TGtPos srcCen = sm.getP();
		TGtPos srcAx = sm.getP();
		TGtPos srcAy = sm.getP();

		srcQuad.getCenterPos(srcCen);// center

		// left-right
		srcAx.set(srcQuad.p[1]);
		srcAx.sub(srcQuad.p[0]);
		float srcLenX = srcAx.length();
		srcAx.mul(1.0f / srcLenX);
		
		// srcAy points from p3 to p0, which is the +ay side where setWH places p0 and p1.
		srcAy.set(srcQuad.p[0]);
		srcAy.sub(srcQuad.p[3]);
		float srcLenY = srcAy.length();
		srcAy.mul(1.0f / srcLenY);
		
		float srcInnerX=srcLenX;
		float srcInnerY=srcLenY;
		
		// Margins are fractions taken from each side: margin_x 0.1 on an edge of length 100 leaves
		// 80.
		if(margin_x!=0)srcInnerX=(srcLenX-srcLenX*margin_x*2);
		if(margin_y!=0)srcInnerY=(srcLenY-srcLenY*margin_y*2);

         

		float picAspect = w / h;
		float interAspect=srcInnerX / srcInnerY;
		// A wider picture fills the inner width; otherwise it fills the inner height. Example:
		// w=200, h=100 in a 100 by 100 area gives 2 > 1, so h=50 and w=100.
		if (picAspect > interAspect)
		{
			// fill w
			h = h / w * srcInnerX;
			w = srcInnerX;
		}
		else
		{
			w = w / h * srcInnerY;
			h = srcInnerY;
		}
		
		
		srcLenX=w;
		srcLenY=h;
		
		setWH(srcLenX, srcLenY, srcCen, srcAx, srcAy);

		
		TGtPos move1 = sm.getP();
		TGtPos move2 = sm.getP();
		
		move1.set(0,0,0);
		move2.set(0,0,0);
		
		 // 上左下右
		if(align!=null)
		{
			// Each shift is half the spare inner space, toward the named side; bottom with inner
			// height 100 and fitted height 50 moves 25 along -srcAy. A later match replaces move2,
			// so when align holds both a vertical and a horizontal word only the horizontal shift
			// is kept.
			if(align.contains("bottom"))//下下下下
			{
				move2.set(srcAy);
				move2.mul((srcLenY-srcInnerY)/2);
			}
			if(align.contains("top"))//上上上
			{
				move2.set(srcAy);
				move2.mul((srcInnerY-srcLenY)/2);
			}
			if(align.contains("right"))//右右右右
			{
				move2.set(srcAx);
				move2.mul((srcInnerX-srcLenX)/2);
			}
			if(align.contains("left"))//左左左左左
			{
				move2.set(srcAx);
				move2.mul((srcLenX-srcInnerX)/2);
			}
			
		}
		
		move(move1);
		move(move2);

		sm.endGetP();
	}

}
