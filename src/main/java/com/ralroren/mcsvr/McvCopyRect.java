/*
 * Describes a copy from a source rectangle onto a destination face with a rotation.
 */
package com.ralroren.mcsvr;

public class McvCopyRect {
	public TGtRect srcRect;
	public int rot; //0/1/2/3<=旋转90度的整数倍,顺时针
	public int destface;
}
