/*
 * Holds a font's name, file, typeface, bitmap, icon and two ints; the constructor sets strings
 * empty, objects null and ints zero.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Typeface;

public class FontInfo  
{
  public String fontname;
  public String fontfile;
  public Bitmap bmp;
  public Typeface font;
  public String icon;
  public int def;
  public int user;
  
  public FontInfo()
  {
	  fontname="";
	  fontfile="";
	  font=null;
	  icon="";
	  bmp=null;
	  def=0;	  
	  user=0;
  }
}
