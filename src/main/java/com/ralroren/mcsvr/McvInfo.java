/*
 * Holds descriptive data for one screen layout (names, ids, version, screen size, model and box
 * size) as public mutable fields with empty, zero or new-object defaults, and no behavior.
 */
package com.ralroren.mcsvr;

public class McvInfo 
{
	public String Name 	= "";
	public String mcvid = "";
	public int	version = 0;
	public int	ScreenWidth  = 0;
	public int	ScreenHeight = 0;
	public int	winno		= 0;
	public String 	model		= "";
	public String mbname 	= "";
	public String mbtype = "";
	public String oldmodel	= "";
	public int	mbver		= 0;
	public int	defaultLookId	= 0;
	public int	boxsize = 0;
	public McBoxSize boxsize3 = new McBoxSize();		// 新box大小
	public String 	keys = "";
	public String 	stag = "";
	public String frommb 	= "";
	public int	frommbstyle = 0;
}
