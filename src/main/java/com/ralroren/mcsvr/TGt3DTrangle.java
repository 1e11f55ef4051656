/*
 * Holds a triangle as three TGtPos corners; the default constructor fills each corner with a new
 * TGtPos.
 */
package com.ralroren.mcsvr;

public class TGt3DTrangle
{
	TGtPos[] p = new TGtPos[3];
	public TGt3DTrangle()
	{
		for(int i=0;i<3;i++){
			p[i]=new TGtPos();
		}
	}

	public TGt3DTrangle(TGtPos p0, TGtPos p1, TGtPos p2)
	{
		p[0] = new TGtPos(p0);
		p[1] = new TGtPos(p1);
		p[2] = new TGtPos(p2);
	}
}
