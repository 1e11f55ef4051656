/*
 * Shows a list of text items by handing the display to an inner McvImageBox (imgview), whose image
 * items each point back to a text item through txtitemno. The box registers itself as each image
 * item's texture listener, so prepareTex, refreshTxtTex and updateTex build a TxtTexture per text
 * item and pass its texture id to the image item. start() rebuilds imgview from the box's layout,
 * colors and animation settings and adds one image item per usable text item, and update() then
 * drives imgview each frame. Info modes (time, countdown, weather, dgn, exinfo, stock) and a data
 * source rewrite the text through setInfoTxt. Text queued by ChangeText is applied on the next
 * update, and txtlist is the lock that update, draw and delItem share. In drawmode 1,
 * ReCreateTxtImageSrc instead draws each item into a bitmap file, optionally through the
 * McvCharImg glyph grid.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class McvTextBox extends McvObj implements McvImageItem.TexListener
{
	/**
	 * Glyph sheet laid out as a grid: col and row come from a "[CxR]" tag in the file name, and
	 * chars lists the glyphs in cell order from a "[T…]" tag. A character's index in chars is
	 * therefore its cell number, counted row by row.
	 */
	public class McvCharImg
	{
		public String charimg = "";
		public Bitmap bmpchar = null;
		public String chars = "";
		public int row = 0, col = 0;
		/**
		 * Example: for a file named "digits[10x1][T0].png", the split gives "digits", "10x1]" and
		 * "T0].png". The first piece has no ']' and is skipped, "10x1" sets col=10 and row=1, and
		 * "T0" makes chars "0123456789". Returns false on a parse error, an empty path or a bitmap
		 * that fails to load.
		 */
		boolean init(String charimg0)
		{
			charimg = McFileUtils.GetFileName(charimg0);
			chars = "";
			String[] tmps = charimg.split("\\[");
			if(tmps==null || tmps.length==0)
				return false;
			
			try
			{
				for(int i=0; i<tmps.length; i++)
				{
					// Each piece after a '[' only counts up to its ']'; text after the bracket,
					// such as the file extension, is ignored.
					int pos = tmps[i].indexOf(']');
					if(pos<0)
						continue;
					String s = tmps[i].substring(0, pos);
					// The number before 'x' is the column count and the number after it is the row
					// count. A non-numeric part throws, is caught below, and makes init return
					// false.
					if(s.indexOf('x')>=0)
					{
						//7x8
						pos = s.indexOf('x');
						col = Integer.parseInt(s.substring(0, pos));
						row = Integer.parseInt(s.substring(pos+1));
					}
					// Each code letter after 'T' appends one run of glyphs: '0' gives digits 0–9,
					// '9' gives digits 1–9 then 0, 'A' gives capitals, 'a' gives lower case, and
					// an apostrophe gives a period. Unknown letters add nothing. Several letters
					// chain runs in the order the sheet draws them.
					if(s.startsWith("T"))
					{
						for(int j=1; j<s.length(); j++)
						{
							char c = s.charAt(j);
							switch(c)
							{
							case '0':
								chars += "0123456789";
								break;
							case '9':
								chars += "1234567890";
								break;
							case 'A':
								chars += "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
								break;
							case 'a':
								chars += "abcdefghijklmnopqrstuvwxyz";
								break;
							case '\'':
								chars += ".";
								break;
							}
						}
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				return false;
			}
			
			// The tags were read from the file name only, but the bitmap is loaded from the full
			// path that was passed in.
			if(charimg0.length()==0)
				return false;
			
			bmpchar = BmpUtils.LoadBmp(charimg0);
			
			if(bmpchar==null)
				return false;
			else
				return true;
		}
		void release()
		{
			if(bmpchar!=null)
			{
				bmpchar.recycle();
				bmpchar = null;
			}
		}
		/**
		 * Example: with chars "0123456789", col=10, row=1 and a 200x20 bitmap, '7' is at pos 7,
		 * giving x=7, y=0 and a 20x20 cell, so rc is set to start at (140,0). Returns false for
		 * characters not in chars or when no bitmap is loaded.
		 */
		boolean getCharRect(char c, Rect rc)
		{
			int pos = chars.indexOf(c);
			if(pos<0)
				return false;
			if(bmpchar==null)
				return false;
			int x = pos % col;
			int y = pos/col;
			int w = bmpchar.getWidth()/col;
			int h = bmpchar.getHeight()/row;
			DrawUtils.setWH(rc, x*w, y*h, w, h);
			return true;
		}
	}
	
	/**
	 * getAniSubType and setAniSubType compare these names with txtimg1 to turn effect images into
	 * numeric sub-types and back.
	 */
	public final static String IMG_COLORFULL = "color7_2.jpg";
	public final static String IMG_METAL1 = "color8c.png";
	public final static String IMG_METAL2 = "color8d.png";
	
	/**
	 * Values of infotype that UpdateInfo dispatches on.
	 */
	public final static String Mc_MaskType_time = "time";
	public final static String Mc_MaskType_countdown = "countdown";
	public final static String Mc_MaskType_countup = "countup";
	public final static String Mc_MaskType_weather = "weather";
	public final static String Mc_MaskType_DGN = "dgn";
	public final static String Mc_MaskType_exinfo = "exinfo";
	public final static String Mc_MaskType_stock = "stock";
	
	/**
	 * Placeholders that the RefreshInfo* methods replace inside infomask.
	 */
	public final static String Mc_Mask_year = "[year]";
	public final static String Mc_Mask_month = "[month]";
	public final static String Mc_Mask_day = "[day]";
	public final static String Mc_Mask_hour = "[hour]";
	public final static String Mc_Mask_hours = "[hours]";
	public final static String Mc_Mask_min = "[min]";
	public final static String Mc_Mask_mins = "[mins]";
	public final static String Mc_Mask_sec = "[sec]";
	public final static String Mc_Mask_secs = "[secs]";
	public final static String Mc_Mask_week = "[week]";
	public final static String Mc_Mask_today = "[today]";
	public final static String Mc_Mask_temp = "[temp]";
	public final static String Mc_Mask_city = "[city]";
	public final static String Mc_Mask_theday = "[theday]";
	public final static String Mc_Mask_dayname = "[dayname]";
	public final static String Mc_Mask_day1 = "[day1]";
	public final static String Mc_Mask_day2 = "[day2]";
	public final static String Mc_Mask_day3 = "[day3]";
	public final static String Mc_Mask_wea = "[wea]";
	public final static String Mc_Mask_dgnwd = "[wd]";
	public final static String Mc_Mask_dgnsd = "[sd]";
	public final static String Mc_Mask_dgnzy = "[zy]";
	public final static String Mc_Mask_dgnld = "[ld]";
	public final static String Mc_Mask_lunar = "[lunar]";
	public final static String Mc_Mask_term = "[term]";
	public final static String Mc_Mask_mm = "[mm]";
	public final static String Mc_Mask_dd = "[dd]";
	public final static String Mc_Mask_mday = "[mday]";
	public final static String Mc_Mask_mname = "[mname]";
	public final static String Mc_Mask_day0 = "[day0]";
	public final static String Mc_Mask_month0 = "[month0]";
	
	/**
	 * These buffers are static and shared by every text box: msa holds the mask being filled and
	 * sfmt formats numbers. Each RefreshInfo* method starts with msa.set, so no text carries over
	 * from the previous call.
	 */
	private static StringEx msa = new StringEx(200);
	private static StringEx sfmt = new StringEx(200);
	
	public float fontsize=16;
	public int fontcolor=0xffffffff;
	/**
	 * In refreshTxtTex the alpha byte is cleared unless ring and backmode are both nonzero. For
	 * backmode 1 and 2, start() passes the full color to imgview.
	 */
	int backcolor=0;
	/**
	 * 0 and values of 3 or more give imgview no back color in start(). Values of 3 or more also
	 * let updateTex load backimg as a texture drawn under the text. checkBackcolors sets this to 1
	 * or 2.
	 */
	public int backmode=0;
	/**
	 * Both are handed to the TxtTexture, and start() also picks imgview's scaletype from them.
	 * start() forces aligny to 1 whenever infotype is set.
	 */
	public int alignx=0,aligny=1;
	public String fontname="";
	public String fontfile = null;
	public int fontvertical = 0;
	/**
	 * In seconds. It is the default duration for items without their own playtime, the time after
	 * which an empty non-info box ends, and the page interval when isTxtPageUp is 1.
	 */
	public float playtime=5;
	public int wrap=0;
	/**
	 * 1 splits the text into pages that imgview switches every playtime. Any other nonzero value
	 * scrolls the text with aniXiangShangYiDong only when allTxtHeight exceeds the box height.
	 * Both values make start() regroup items through initTxtPageUp.
	 */
	public int isTxtPageUp=0;
	public TextAni.AniMode animode=TextAni.AniMode.aniTxtNull;
	/**
	 * start() copies animode0 into animode whenever g.isInEdit() is false, so animode0 is the
	 * value played back.
	 */
	public TextAni.AniMode animode0 = TextAni.AniMode.aniTxtNull;
	public int speedLevel=2;
	public List<McvTextItem> txtlist=new ArrayList<McvTextItem>();
	/**
	 * In mode 1 each item's img file is shown as a picture produced by ReCreateTxtImageSrc; in
	 * mode 0 a TxtTexture renders the text at run time.
	 */
	public int drawmode=0;//0文字直接显示  1文字图形绘制
	public int padleft=0;
	/**
	 * infotype selects the source, infomask is the template with placeholders, and infopara1–4 and
	 * inforow are per-type arguments. Examples: infopara1 is the hour offset for time, the target
	 * for countdown, the city for weather and the field for stock; infopara2 is the day choice for
	 * weather and the format code for stock.
	 */
	public String infotype="";
	public String infomask="";
	public String infopara1="";
	public String infopara2="";
	public String infopara3="";
	public String infopara4="";
	public int inforow=0;
	public int playTimeAll=0;
	
	/**
	 * CreateTxtImage reads fepara1–5 per effect as widths, colors or modes, and IsColorPara
	 * reports which slots hold colors. ResizeEffect scales fepara1 for some effects.
	 */
	public Mcv.FE fontEffect=Mcv.FE.feNull;
	public int fepara1=0,fepara2=0,fepara3=0,fepara4=0,fepara5=0;
	public String spara = "";
	public float scaleX = 0;
	public boolean italic = false;
	public int blendmode = 0;
	/**
	 * When either is nonzero, CreateTxtImage wraps the drawing in DrawUtils.beginNumFont and
	 * endNumFont. setFontSize scales numsize by the same ratio as fontsize.
	 */
	public int numcolor = 0;
	public float numsize = 0;
	
	public String tipword="";
	public String tiptag = "";
	/**
	 * Glyph sheet path for drawmode 1. When set, ReCreateTxtImageSrc draws with McvCharImg first
	 * and falls back to font drawing only if that fails.
	 */
	public String charimg="";
	public String backimg="";
	public int antialias=1;
	/**
	 * Effect images that some animations need; setImgAni resolves them through getEffFile and
	 * falls back to media defaults when they are empty.
	 */
	public String txtimg1 = "";
	public String txtimg2 = "";
	/**
	 * Names resolved to objects in onAfterLoaded. While an image box is bound, playtime is copied
	 * from it, isPlayEnd follows it, and start() leaves imgview unstarted unless this box is in a
	 * group it does not head.
	 */
	public String bindImageBox="";
	public String bindImageAni="";
	public int textmask = 0;
	String fontcolorName="",backcolorName="";
	/**
	 * setAniSubType sets mode 3 for the colorful move-left sub-type and resets it to 0 otherwise.
	 * For the wave-like modes in setImgAni, mode 3 adds a scrolling color image.
	 */
	int fontcolorMode = 0;//0颜色(默认) 1同色  2随机颜色 3渐变色
	public String foreimg = "";//对环绕效果遮罩图片
	boolean fillback = false;
	public int strokecolor=0;//描边颜色
	public float strokewidth=0;//描边宽度
	public int shadowcolor=0;//阴影颜色
	public int lightcolor=0;//光影颜色
	public int startTick=0;
	
	public float fontstep = 0;//字符间隔
	public float linestep = 0;//行间隔
	public boolean bold = false;//是否加粗
	public String txt = "";
	public String txtvar = "";
	/**
	 * In refreshTxtTex, fitheight also decides auto width for moving text: 0 and 3 allow it for
	 * horizontal moves, and 2 turns on auto height for ring moves.
	 */
	public int fitheight=0;//0默认 1上 2中 3下
	public int fitwidth = 0;//0默认 1左 2中 3右
	/**
	 * A nonzero value forces the per-character cut measurement in refreshTxtTex, which
	 * drawFontCircle needs for its circle positions.
	 */
	public boolean fontcircle = false;//是否泡泡文字（单字圆圈）
	public String fontcolorvar = "";
	public String backcolorvar = "";
	public float fontsize_oldwidth = 0,fontsize_oldheight = 0,fontsize_oldsize = 0;
	public String strokecolorvar = "";
	public String lightcolorvar = "";
	public int fontsize_mode = 0;//适应框 0=不 1=字号 2=框大小
	/**
	 * When nonzero and tpara parsed successfully, refreshTxtTex passes tpara to the texture;
	 * otherwise the texture gets null.
	 */
	public int aniParaMode = 0;//0无效  占格宽mixline
	public int div = 0;//分段个数，0自动判断
	/**
	 * When set, it also forces the per-character cut measurement; drawFontBackImage draws this
	 * image behind every non-space character.
	 */
	public String font_backimg = "";//垫图(泡泡效果)
	public McvImageBox bindImageObj = null;
	public McvImageBox bindImageAniObj = null;
	public int aniPara1 = 0;
	/**
	 * Case table that checkBackcolors looks up with the current text to choose a background color.
	 */
	public String backcolors = null;
	/**
	 * A nonzero value makes refreshTxtTex render at width0/height0 with both auto-size flags on,
	 * instead of at the current box size.
	 */
	public int scaletxt = 0;
	/**
	 * Copied to imgview in start(). A nonzero value keeps the back color's alpha and turns on auto
	 * width in refreshTxtTex.
	 */
	public int ring = 0;
	public int ringstep = 0;
	public int ringoffset = 0;
	/**
	 * Text and optional color received for this box. update1 applies them once, and only when
	 * g.ismember() is true and the box does not fetch its own info.
	 */
	public boolean mIsRecvInfoTxt = false;
	public String mRecvInfoTxt = "";
	/**
	 * update1 sets this from changetxtmode and copies it to imgview; a value of 1 turns on auto
	 * width in refreshTxtTex.
	 */
	public int autoscroll = 0;
	public int mRecvInfoFontColor = 0;
	public int mInfoMove = 0;
	public String movegroup = "";
	
	/**
	 * Created lazily by start(int,int,long). release and txtlistClear drop it, so the next start
	 * builds a fresh one. draw, update, sync and most setters forward to it.
	 */
	private McvImageBox imgview = null;
	private int txtCount=0;
	private boolean IsLineTime=true;
	private boolean IsSetAni=false;
	/**
	 * Set by ReCreateTxtImageSrc or setNeedStart. update1 then restarts the box and skips the rest
	 * of that frame.
	 */
	private boolean IsNeedStart=false;
	private StringEx infoTxt=new StringEx(200);
	/**
	 * Parsed from spara in onAfterLoaded when aniParaMode is nonzero.
	 */
	AniPara.TAniPara tpara = null;
	int fieldIndex = -1;
	/**
	 * Format code from getInfoPara2Format, where -1 means not yet computed. It is filled on first
	 * use, so it reflects infopara2 as it was at that moment.
	 */
	int para2Index = -1;
	McvImageFrame aniParentFrame = null;
	/**
	 * Sum of the measured item heights from initTxtPageUp; setImgAni compares it with height to
	 * decide whether to scroll.
	 */
	private int allTxtHeight = 0;
	
	/**
	 * Makes updateTex try the backimg load only once; release clears it so the image is loaded
	 * again later.
	 */
	boolean mInitSelfRes = false;
	private int mBackTexId = 0;
	private TGtRect mGtRect = new TGtRect();
	/**
	 * Reused output buffer for refreshTxtTex's cut-image texture updates; its per-character data
	 * is copied into the text item.
	 */
	private TextAni.TTxtCutInfo mTxtCutInfo = new TextAni.TTxtCutInfo();
	/**
	 * Weather fetch state: 0 means a request is needed, 2 means waiting, and 1 means done and
	 * waiting for a refresh; 3 is only held briefly while formatting.
	 */
	private int infostate=0;
	/**
	 * Wall-clock time and day of month of the last successful weather fetch, and the tick at which
	 * the current request started.
	 */
	private long lastGetWeatherTime = 0;
	private int lastGetWeatherDate = 0;
	private long startGetWeatherTick = 0;
	/**
	 * The sync message is built once: its header length and command are fixed here, and setInfoTxt
	 * later fills only the text, tag and color.
	 */
	public McvTextBox(McvPage page, int taskNo)
	{
		super(page, taskNo);
		objtype = "McTextBox";
		mTCM_syncInfoTxt = new sync.TCM_SyncInfoTxt();
		getSyncItem(mTCM_syncInfoTxt.syncitem);
		mTCM_syncInfoTxt.head.len = mTCM_syncInfoTxt.length();
		mTCM_syncInfoTxt.head.cmd = sync.CM_SyncInfoTxt;
	}


	/**
	 * Frees imgview, the shared drawmode-1 bitmap, every item's resources and both GL textures,
	 * but keeps txtlist. Clearing mInitSelfRes lets a later updateTex reload backimg, and
	 * curitemno -1 means no item is showing.
	 */
	@Override
	public void release()
	{
		if(imgview!=null){
			imgview.release();
			imgview = null;
		}

		if(m_txtbmp!=null){
			m_txtbmp.recycle();
			m_txtbmp = null;
		}

		for(int i=0; i<txtlist.size(); i++){
			txtlist.get(i).release();
		}
		if(texFontBackImg!=0){
			g.getEglHelper().freeTexture(texFontBackImg);
			texFontBackImg = 0;
		}
		if(mBackTexId!=0){
			g.getEglHelper().freeTexture(mBackTexId);
			mBackTexId = 0;
		}
		mInitSelfRes = false;
		setResState(sync.TSyncResState.stResNull);
		curitemno = -1;
	}
	
	/**
	 * Unlike release, this empties txtlist. It also drops imgview, whose image items index into
	 * the list, and leaves the box's own textures alone.
	 */
	public void txtlistClear(){
		if(imgview!=null){
			imgview.release();
			imgview = null;
		}
		for(int i=0; i<txtlist.size(); i++){
			txtlist.get(i).release();
		}
		txtlist.clear();
	}

	@Override
	public void stop()
	{
		if(imgview!=null)
			imgview.stop();
		setResState(sync.TSyncResState.stObjStop);
		m_isStarted = false;
	}

	/**
	 * Order matters here. aligny is forced before initTxtPageUp measures, the page-up regrouping
	 * must finish before start(0,0,0) builds image items from txtlist, and initRand runs on the
	 * final list. Clearing date_countdown makes countdowns parse their target again.
	 */
	@Override
	public boolean start()
	{
		enterStart();
		curitemno = -1;
		date_countdown = null;
		if(infotype.length()!=0){
			aligny=1;
		}
		if(drawmode==0 && isTxtPageUp!=0)
		{
			initTxtPageUp();
		}

		if(!g.isInEdit())
			animode = animode0;
		
		if(imgview!=null){
			imgview.resetFrameAni();
			imgview.start();
		}
		
		initRand();

		start(0, 0, 0);
		leaveStart();
		m_isStarted = true;
		return true;
	}

	/**
	 * Merges the items into pages of '\n'-joined lines whose measured height stays below
	 * maxheight, then replaces txtlist with those pages. It does nothing with at most one item or
	 * a height of 10 or less.
	 */
	private void initTxtPageUp(){
		if(txtlist.size()<=1)
			return;
		
		if(height<=10)
			return;
		
		Typeface typeface = this.getFont();
		float[] txtHeiList = new float[txtlist.size()];
		TxtTexture.TxtSizeInfo infoTxt = new TxtTexture.TxtSizeInfo();
		allTxtHeight = 0;
		for(int i=0; i<txtlist.size(); i++){
			// Each item is measured at the zoomed font size and the box width, and the heights are
			// kept for the grouping pass below.
			TxtTexture.getTxtSize(infoTxt, txtlist.get(i).getTxt(), typeface, this.getTrueSize(), width, 2);
			txtHeiList[i] = infoTxt.height;
			allTxtHeight += txtHeiList[i];
		}
		
		List<String> strlist = new ArrayList<String>();
		for(int i=0; i<txtlist.size(); i++){
			strlist.add(txtlist.get(i).getTxt());
		}
		// txtlistClear also drops imgview, so the start that follows creates a new one for the
		// regrouped items.
		txtlistClear();

		// maxheight is the largest multiple of the box height that is not above 4096. Example:
		// height 300 gives 13×300 = 3900. A height above 4096 gives a quotient of 0, so every line
		// becomes its own page.
		int maxheight = (int) (height*(int) (4096/height));

		int start = 0, end = 0;
		float txt_len = 0;
		boolean IsAdd = false;
		for(int i=0; i<=strlist.size(); i++)
		{
			if(i==strlist.size()){
				end = i;
				IsAdd = true;
			}else{
				// A line that alone is at least maxheight joins the current page and resets the
				// running height to 0. Any other overflowing line starts the next page and carries
				// its own height forward.
				if((txt_len+txtHeiList[i])>=maxheight){
					if(txtHeiList[i]>=maxheight)
						end = i+1;
					else
						end = i;
					txt_len = (end==i) ? txtHeiList[i] : 0;
					IsAdd = true;
				}else{
					txt_len+=txtHeiList[i];
				}
			}

			if(IsAdd){
				IsAdd = false;
				int len = 0;
				for(int j=start; j<end; j++){
					len += strlist.get(j).length()+1;
				}
				StringBuilder strb = new StringBuilder(len+100);
				for(int j=start; j<end; j++){
					strb.append(strlist.get(j));
					strb.append('\n');
				}
				String str = strb.toString();
				McvTextItem item = new McvTextItem(this, txtlist.size());
				txtlist.add(item);
				item.setTxt(str);
				start = end;
			}
		}
	}
	
	@Override
	public void update()
	{
		// The same lock is taken in draw and delItem, so a rebuild of txtlist or imgview here is
		// never seen half-done by a draw.
		synchronized (txtlist)
		{
			update1();
		}
	}
	
	/**
	 * Per-frame work: it refreshes info text, applies the data source, performs a requested
	 * restart, applies queued ChangeText text, and otherwise updates imgview or follows the group
	 * head. Each of the last three branches excludes the others.
	 */
	public void update1()
	{
		if(this.infotype.length()!=0)
		{
			// Boxes that update themselves, or run where g.ismemberSame() is true, compute their
			// own info. Otherwise, when g.ismember() is true, the last text received from sync is
			// applied once.
			if(isUpdateSelf() || g.ismemberSame())
			{
				this.UpdateInfo();
			}else if (g.ismember() && mIsRecvInfoTxt)
			{
				mIsRecvInfoTxt = false;
				if(mRecvInfoFontColor!=0)
					this.setFontColor(mRecvInfoFontColor);
				this.setInfoTxt(mRecvInfoTxt);
			}
		}
		else if(txtlist.size()==0)
		{
			// An empty box without info text ends after playtime seconds, and it stops here unless
			// ChangeText queued new text.
			if (getCurTick()-objStartTick>playtime*1000)
			{
				setPlayEnd(true);
			}

			if(changetxt==null)
				return;
		}
		updateDatasource();
		// A requested restart replaces this frame's work, because start() rebuilds imgview.
		if(this.IsNeedStart){
			this.IsNeedStart = false;
			this.start();
			return;
		}
		
		if(changetxt!=null){
			if(grid!=null){
				grid.setCellText(this, changetxt);
			}
				
			// Multi-line text, a list that does not hold exactly one item, or mode 2 rebuilds the
			// whole list and restarts. A single line for a single item is written in place with
			// auto size on, so no restart is needed.
			if((changetxt.indexOf('\n')>=0 || txtlist.size()!=1 || txtlist.get(0)==null || changetxtmode == 2)){
				this.txtlistClear();
				resetTxtList(changetxt);
				changetxt = null;
				stop();
				// Mode 2 turns on paged display and any other mode turns it off; autoscroll takes
				// the mode value too.
				if(changetxtmode == 2)
					isTxtPageUp = 1;
				else
					isTxtPageUp = 0;
				this.autoscroll = changetxtmode;
				if(imgview!=null)
					imgview.autoscroll = autoscroll;
				start();
				// Textures are prepared right after the restart, so the new text is ready before
				// the next draw.
				if(imgview!=null){
					for(int i=0; i<imgview.imglist.size(); i++){
						imgview.imglist.get(i).prepareTex();
					}
				}
				updateTex();
			}else{
				this.autoscroll = changetxtmode;
				if(imgview!=null)
					imgview.autoscroll = autoscroll;
				if(txtlist.get(0).tex!=null)
					txtlist.get(0).tex.setAutoSize(true, false);
				txtlist.get(0).autosize = true;
				txtlist.get(0).setTxt(changetxt);
				changetxt = null;
				setNeedRefresh(true);
			}
		}
		else if(this.group!=null && (group.type==McvGroup.TGroupType.gpSync || group.type==McvGroup.TGroupType.gpGrid) && group.head!=this){
			if(curitemno!=group.head.getCurItemNo())
				this.showitem(group.head.getCurItemNo(), 0);
			return;
		}
		else if(imgview!=null)
		{
			// imgview advances on its own only when isUpdateBySelf is true, and its end is passed
			// up as this box's end.
			if(this.isUpdateBySelf())
			{
				imgview.update();
				if(imgview.isPlayEnd()){
					this.setPlayEnd(true);
				}
			}
			else if(this.group!=null && group.head!=null)
			{
				if(curitemno!=group.head.getCurItemNo())
					this.showitem(group.head.getCurItemNo(), 0);
			}
		}
		
	}
	
	/**
	 * True when the box has no group, its group is neither gpSync nor gpGrid, or it is that
	 * group's head.
	 */
	public boolean isUpdateBySelf()
	{
		return this.group==null || (group.type!=McvGroup.TGroupType.gpSync && group.type!=McvGroup.TGroupType.gpGrid) ||  group.head==this;
	}
	@Override
	public void updateTex()
	{
		// The background image is loaded once until release, and only for backmode 3 and up.
		if(!this.mInitSelfRes)
		{
			mInitSelfRes = true;
			if(this.backmode>=3 && this.backimg.length()>0 && mBackTexId==0)
			{
				String file = getMediaFile(McFileUtils.GetFileName(backimg), mcv.getDir());
				if(file.length()>0)
				{
					Bitmap bmp = BmpUtils.LoadBmp(file);
					if(bmp!=null)
					{
						mBackTexId = g.getEglHelper().createTextureId();
						g.getEglHelper().updateTexture(mBackTexId, bmp);
					}		
				}
			}
		}
		// Image items' textures are updated every call, while the background image above is
		// handled only once.
		if(imgview!=null)
		{
			imgview.updateTex();
		}
	}
	
	@Override
	public void draw()
	{
		// Nothing is drawn while paused, while a clock box hosts this box, or while it is masked
		// out.
		if(IsPause)
			return;
		
		if(inClockBox!=null)
			return;
		
		if(mIsOutMsk)
			return;

		if(mBackTexId!=0)
		{
			mGtRect.setWH(left, top, width, height);
			// The clip is set to the box only when the box is not rotated; a rotated box draws
			// without clipping.
			if(angle==0)
				getCanvas().setClipRect(mGtRect);
			else
				getCanvas().setClipRect(null);
			getCanvas().drawRect(mBackTexId, mGtRect, null, 1);
		}
		
		if(imgview!=null)
		{
			// Drawing is serialized with update, which can rebuild imgview's items while this call
			// is drawing.
			synchronized (txtlist)
			{
				imgview.draw();
			}
		}
	}
	
	@Override
	public McvObj getSyncObj()
	{
		return imgview;
	}
	
	/**
	 * Creates the image item that shows text item txtitemno. In drawmode 1 it points at the item's
	 * img file; with check on, it is skipped when that file cannot be found. In drawmode 0 it
	 * renders through this listener; with check on, items whose timeTag fails CheckTime are
	 * skipped. Returns null when skipped.
	 */
	private McvImageItem addImageItem(int txtitemno, boolean check)
	{
		McvTextItem txtitem = txtlist.get(txtitemno);
		McvImageItem imgitem = null;
		if(drawmode==1){
			String file = getMediaFile(txtitem.img, mcv.getDir());
			if(!check || file.length()>0){
				imgitem = new McvImageItem(imgview, imgview.getItemCount());
				imgitem.file = file;
				imgitem.zoom = txtitem.getzoom();
				imgitem.scaletype = McvImageBox.getScaleTypeByOldScale(imgview.scaletype);
				imgitem.imgrow = txtitem.imgrow;
				imgitem.imgrowheight = txtitem.imgrowheight;
				imgitem.imglen = txtitem.imglen;
				imgitem.timeTag = txtitem.timeTag;
				imgitem.txtitemno = txtitemno;
				imgitem.playtime = txtitem.playtime;
				imgitem.staytime = txtitem.staytime;

				imgview.imglist.add(imgitem);
			}
			
		}else{
			if(txtitem.timeTag!=null && txtitem.timeTag.length()>0){
				if(check){
					if(!txtitem.CheckTime())
						return null;
				}
			}
			// The image item gets no file; its picture comes from prepareTex and updateTex through
			// the listener set below.
			imgitem = new McvImageItem(imgview, imgview.imglist.size());
			imgitem.setTexListener(this);
			imgitem.txtitemno = txtitemno;
			imgitem.scaletype = McvImageBox.getScaleTypeByOldScale(imgview.scaletype);
			imgitem.timeTag = txtitem.timeTag;
			imgitem.staytime = txtitem.staytime;
			imgitem.playtime = txtitem.playtime;
			imgview.imglist.add(imgitem);
		}
		return imgitem;
	}

	@Override
	public boolean start(int start, int para, long offsettick)
	{
		// Builds or reuses imgview, copies this box's settings onto it, fills it with image items
		// and starts it at item start. It returns true even when imgview ends up empty; that case
		// ends play instead.
		isEnableSyncItem();
		
		beginFrameNo = g.getFrameNo();
		setPlayEnd(false);
		objStartTick = getCurTick();
		curitemno = -1;
		
		if(imgview==null){
			imgview = new McvImageBox(getPage(), getObjNo());
			imgview.parentObj = this;
			imgview.parent3DLayer = parent3DLayer;

			imgview.backmode = backmode;
			// Backmode 0 or 3 and above leaves imgview without a back color. For backmode 1 and 2
			// with a color, the border takes the back color's alpha. Example: backcolor 0x80FF0000
			// and borderColor 0xFF00FF00 give borderColor 0x8000FF00.
			if ((backmode == 0)||(backmode>=3))
				imgview.backcolor = 0;
			else
			{
				if (backmode!=0 && backcolor!=0)
				{
					imgview.backcolor = backcolor;
					//将框的颜色，修改为文字背景的颜色
					this.borderColor = Color.argb(Color.alpha(backcolor),
							Color.red(this.borderColor),
							Color.green(this.borderColor),
							Color.blue(this.borderColor)
							);
				}
			}
			imgview.borderWidth = borderWidth;
			
			imgview.setPos(left, top, width, height);
			
			imgview.left0 = left0;
			imgview.top0 = top0;
			imgview.width0 = width0;
			imgview.height0 = height0;
			imgview.mIsSyncFree = mIsSyncFree;
			imgview.visible = visible;
			this.imgview = imgview;
			imgview.spara = spara;
			imgview.isZEnabled = isZEnabled;
			imgview.movegroup = movegroup;
			imgview.layoutPara = this.layoutPara;
		}
		if(imgview==null){
			setPlayEnd(true);
			return true;
		}
		
		// imgview is released and emptied on every start, so its image items are always rebuilt
		// from the current txtlist and no stale txtitemno survives.
		imgview.setTxtImg(true);
		imgview.release();
		imgview.imglist.clear();
		imgview.cutrect = this.cutrect;
		imgview.quad3d = this.quad3d;
		this.IsNeedStart =false;
		
		// scaletype defaults to 7, becomes 0 when alignx is neither 0 nor 2 and the text does not
		// move sideways, and becomes 6 whenever aligny is 0 or 2, overriding the first rule.
		// Example: alignx 1 and aligny 1 give 0; alignx 1 and aligny 0 give 6.
		int type = 7;
		if(alignx!=0 && alignx!=2 && !this.IsAniMoveX()){
			type = 0;
		}
		if(aligny==0 || aligny==2){
			type = 6;
		}
		
		imgview.scaletype = type;
		
		
		if(drawmode==1){
			for(int i=0; i<txtlist.size(); i++)
			{
				this.addImageItem(i, true);
			}
			
		}
		if(this.drawmode==0){
			// repeatStep is twice the height capped at 300 (height 100 gives 200, height 200 gives
			// 300). Info boxes use the width instead and get one empty item if they have none, so
			// setInfoTxt has something to write into.
			int repeatStep = (int)this.height*2;
			if(repeatStep>300)
				repeatStep = 300;
			imgview.repeatStep = repeatStep;
			if(this.infotype.length()>0){
				if(this.txtlist.size()==0){
					McvTextItem textitem = new McvTextItem(this, txtlist.size());
					txtlist.add(textitem);
				}
				imgview.repeatStep = width;
			}
			for(int i=0; i<txtlist.size(); i++)
			{
				McvTextItem txtitem = txtlist.get(i);
				this.addImageItem(i, true);
			}
		}
		
		imgview.setFrameAni(this.anilist, mcv.getDir());
		
		if(bindImageAniObj!=null){
			imgview.setBindAni(bindImageAniObj.anilist);
		}
		
		imgview.blendmode=blendmode;

		imgview.autoscroll = this.autoscroll;

		imgview.mInfoMove = mInfoMove;

		imgview.ring = ring;
		imgview.ringstep = ringstep;
		imgview.ringoffset = ringoffset;
		imgview.updateItemMode = this.updateItemMode;
		imgview.borderColor = this.borderColor;
		imgview.borderWidth = borderWidth;
		imgview.faceid = faceid;
		imgview.stag = stag;
		imgview.angle = this.angle;
		
		imgview.setAngle0(this.getAngle0());
		
		imgview.setSpeedLevel(speedLevel, 1);

		imgview.playtime = playtime;
		
		imgview.setBegintick(getBegintick());
		
		imgview.endtick = this.endtick;
		
		imgview.mIsRepeat = mIsRepeat;
		
		// Paged mode makes imgview switch pages every playtime milliseconds; otherwise page
		// splitting is turned off.
		if(isTxtPageUp==1){
			imgview.setSplitPage(true, (int)(playtime*1000));
		}else
			imgview.setSplitPage(false, 0);

		setPlayEnd(false);
		
		setImgAni();
		
		// If every item was skipped, for example by time tags or missing files, the box ends at
		// once.
		if(imgview.imglist.size()==0){
			setPlayEnd(true);
		}
		
		curitemno = start;
		
		// With a bound image box, imgview is started here only when this box is in a group that it
		// does not head.
		if(bindImageObj==null)
			imgview.start(start, 0, offsettick);
		else if(this.group!=null && group.head!=this){
			imgview.start(start, 0, offsettick);
		}
		
		return true;
	}
	
	/**
	 * Page-up modes override the text animation: alignx is reset to 0, mode 1 uses no image
	 * animation because pages are switched by split paging, and other modes scroll upward at speed
	 * level 2 only when the text is taller than the box.
	 */
	void setImgAni(){
		if(this.imgview==null)
			return;
		imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtImgNull;
		if(this.isTxtPageUp!=0){
			this.alignx = 0;
			ImageAni.AniMode animodeimgview = ImageAni.AniMode.aniNull;
			if (isTxtPageUp==1){
				animodeimgview = ImageAni.AniMode.aniNull;
			}else if(this.allTxtHeight>this.height){
				animodeimgview = ImageAni.AniMode.aniXiangShangYiDong;
				speedLevel = 2;
			}
			imgview.animode = animodeimgview;
			imgview.aniPara1 = this.aniPara1;
			imgview.beforeAni(imgview.animode);
		}else{
			this.setImgAni(animode, imgview, txtimg1, txtimg2, spara, null);
			imgview.beforeAni(imgview.animode);
		}
	}
	
	
	@Override
	void setFrameAni(ArrayList<FrameAni> anilist)
	{
		
		// The list is stored even without imgview, so a later start can pass it on; an existing
		// imgview drops its old frame animations first.
		this.anilist = anilist;
		if(imgview!=null){
			imgview.resetFrameAni();
			imgview.setFrameAni(this.anilist, mcv.getDir());
		}
	}
	
	/**
	 * Turns a TextAni mode into imgview settings: an ImageAni mode, a txtimgmode and the effect
	 * images. txtimgmode is reset first and each branch sets its own, then imgview.animode is
	 * assigned once at the end. The spara and aniParentFrame fields are overwritten by the
	 * arguments.
	 */
	public void setImgAni(TextAni.AniMode animode, McvImageBox imgview, String txtimg1, String txtimg2, String spara, McvImageFrame aniParentFrame){
		imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtImgNull;
		imgview.releastTxtImg();
		this.spara = spara;
		imgview.spara = spara;
		this.aniParentFrame = aniParentFrame;
		if(animode==TextAni.AniMode.aniTxtDanzi){
			if(aniParentFrame==null)
				sa.dbg();
		}
		
		// Modes that animate single characters need per-character positions, so items without
		// xlist are marked for re-render; refreshTxtTex then records their cut info.
		if(TextAni.isNeedCutTxtImage(animode)){
			for(int i=0; i<this.txtlist.size(); i++){
				if(txtlist.get(i).xlist==null)
					txtlist.get(i).setNeedRefresh(true);
			}
		}
		
		ImageAni.AniMode imgani;
		// Move-left with a non-default color mode and an effect image scrolls the image as the
		// text runs, at the speed factor for speedLevel.
		if(animode==TextAni.AniMode.aniTxtMoveLeft && fontcolorMode!=0 && txtimg1.length()!=0){
			imgani = ImageAni.AniMode.aniXiangZuoYiDong;
			String txtimg = getEffFile(txtimg1);
			if(txtimg.length()>0){
				imgview.setTxtImg1(txtimg);
				imgview.txtimgspeed = this.getMoveSpeedLevel(speedLevel);
			}
		}else if(animode==TextAni.AniMode.aniTxtLiuGuang1 || animode==TextAni.AniMode.aniTxtLiuGuang2 || animode==TextAni.AniMode.aniTxtLiuGuang3){
			imgani = ImageAni.AniMode.aniNull;
			String txtimg = txtimg1;
			if(txtimg.length()==0)
				txtimg = getEffFile("media/color7_2.jpg");
			else
				txtimg = getEffFile(txtimg);
			imgview.setTxtImg1(txtimg);
			txtimg = txtimg2;
			if(txtimg.length()==0)
				txtimg = getEffFile("media/color7b_2.jpg");
			else
				txtimg = getEffFile(txtimg);
			imgview.setTxtImg2(txtimg);
			if(animode==TextAni.AniMode.aniTxtLiuGuang1)
				imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtImgLiuGuang1;
			if(animode==TextAni.AniMode.aniTxtLiuGuang2)
				imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtImgLiuGuang2;
			if(animode==TextAni.AniMode.aniTxtLiuGuang3)
				imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtImgLiuGuang3;
			imgview.txtimgAniTime = 5000;
			imgview.txtimgspeed = this.getMoveSpeedLevel(speedLevel);
		}
		else if(animode==TextAni.AniMode.aniTxtZhanFang){
			// An empty txtimg1 falls back to the named sprite sheet under media/eff; the resolved
			// path is kept only in the parameter, not in the field.
			imgani = ImageAni.AniMode.aniNull;
			String eff = "media/eff/a01_[p8x4].png";
			if(txtimg1.length()==0)
				txtimg1 = getEffFile(eff);
			else
				txtimg1 = getEffFile(txtimg1);
			imgview.setTxtImg1(txtimg1);
			imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtImgZhanFang;
		}else if(animode==TextAni.AniMode.aniTxtFuYun){
			imgani = ImageAni.AniMode.aniNull;
			String eff = "media/eff/a02_[p8x4].png";
			if(txtimg1.length()==0)
				txtimg1 = getEffFile(eff);
			else
				txtimg1 = getEffFile(txtimg1);
			imgview.setTxtImg1(txtimg1);
			imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtImgFuYun;
		}else if(animode==TextAni.AniMode.aniTxtLuoZi){
			imgani = ImageAni.AniMode.aniNull;
			imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtLuoZi;
		}else if(animode==TextAni.AniMode.aniTxtLuoZi2){
			imgani = ImageAni.AniMode.aniNull;
			imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtLuoZi2;
		}else if(animode==TextAni.AniMode.aniTxtDaZi){
			imgani = ImageAni.AniMode.aniNull;
			imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtDaZi;
		}else if(animode==TextAni.AniMode.aniTxtDanzi){
			imgani = ImageAni.AniMode.aniNull;
			imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtDanzi;
			// This mode also needs spara and the parent frame, which imgview.initDanzi takes.
			imgview.initDanzi(spara, aniParentFrame);
		}else if(animode==TextAni.AniMode.aniTxtNingJu){
			imgani = ImageAni.AniMode.aniNull;
			imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtNingJu;
		}
		else if(animode==TextAni.AniMode.aniTxtRand){//随机
			imgani = ImageAni.AniMode.aniNull;
		}
		else if(animode==TextAni.AniMode.aniTxtZhuZi){
			imgani = ImageAni.AniMode.aniNull;
			imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtZhuZi;
		}
		else if(animode==TextAni.AniMode.aniTxtZhuZi2){
			imgani = ImageAni.AniMode.aniNull;
			imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtZhuZi2;
		}
		else if(animode==TextAni.AniMode.aniTxtYinXian){
			imgani = ImageAni.AniMode.aniNull;
			imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtYinXian;
		}
		else if(animode==TextAni.AniMode.aniTxtBoLang || animode==TextAni.AniMode.aniTxtHuanKuai ||animode==TextAni.AniMode.aniTxtDaGun 
				|| animode == TextAni.AniMode.aniTxtErRenZhuan || animode == TextAni.AniMode.aniTxtKuaiLeZuHe)
		{
			imgani = ImageAni.AniMode.aniNull;
			switch(animode){
			case aniTxtBoLang:
				imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtBoLang;
				break;
			case aniTxtHuanKuai:
				imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtHuanKuai;
				break;
			case aniTxtDaGun:
				imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtDaGun;
				break;
			case aniTxtErRenZhuan:
				imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtErRenZhuan;
				break;
			case aniTxtKuaiLeZuHe:
				imgview.txtimgmode = McvImageBox.TxtImgMode.emTxtKuaiLeZuHe;
				break;
			default:
				break;
			}
			// Color mode 3 overlays the scrolling color image on these five modes as well.
			if (this.fontcolorMode==3)
			{
				String txtimg = getEffFile("media/color7_2.jpg");
				imgview.setTxtImg1(txtimg);
				imgview.txtimgspeed = this.getMoveSpeedLevel(speedLevel);
			}
		}
		else
			imgani = ImageAni.TxtAni2ImageAni(animode);
		imgview.animode = imgani;
		imgview.aniPara1 = this.aniPara1;
	}
	
	/**
	 * These five horizontal modes affect imgview's scaletype, auto width in refreshTxtTex, the
	 * left padding in ReCreateTxtImageSrc, speed rescaling and isKeepFontSize.
	 */
	public boolean IsAniMoveX()
	{
		if(animode==TextAni.AniMode.aniTxtMoveLeft)
			return true;
		if(animode==TextAni.AniMode.aniTxtMoveRight)
			return true;
		if(animode==TextAni.AniMode.aniTxtLunPan)
			return true;
		if(animode==TextAni.AniMode.aniTxtRingMoveX)
			return true;
		if(animode==TextAni.AniMode.aniTxtRingMoveXR)
			return true;
		return false;
	}
	
	/**
	 * Only these two vertical modes turn on auto height in refreshTxtTex.
	 */
	public boolean IsAniMoveY()
	{
		if(animode==TextAni.AniMode.aniTxtMoveUp)
			return true;
		if(animode==TextAni.AniMode.aniTxtMoveDown)
			return true;
		return false;
	}
	
	/**
	 * Turns imgview's current image index into a text index through txtitemno, because skipped
	 * items make the two lists differ. Example: with text items 0–2 and item 1 skipped by its time
	 * tag, image item 1 maps to text item 2. Without imgview the stored curitemno is returned.
	 */
	@Override
	public int getCurItemNo()
	{
		if(imgview!=null){
			int itemno = imgview.getCurItemNo();
			if(itemno<0)
				return itemno;
			McvImageItem imgitem = (McvImageItem) imgview.getItem(itemno);
			if(imgitem==null)
				return -1;
			return imgitem.txtitemno;
		}
		return curitemno;
	}

	/**
	 * Out-of-range numbers are refused; otherwise the item's own properties are applied before
	 * imgview is told to show it.
	 */
	@Override
	public boolean showitem(int itemno, long offsettick)
	{
		if(itemno<0 || itemno>=txtlist.size())
			return false;
		curitemno = itemno;
		beginItemTick = getCurTick();
		onShowItem(txtlist.get(itemno));
		if(imgview!=null)
			imgview.showitem(curitemno, 0);
		return true;
	}
	
	/**
	 * Items that carry their own style copy it into the box and push the back color and mode to
	 * imgview. This is skipped while animation updates are locked or while an animation draws the
	 * box.
	 */
	void onShowItem(McvTextItem item){
		if(item.isItemProp){
			
			if(mcv.isLockAniUpdate() || isDrawByAni())
				return;
			
			item.copyToParent();
			applyProp();
		}
	}

	@Override
	public void setDeltaHeadFrameNo(long deltaHeadFrameNo) {
		sa.ps(Name + " dframe = " + deltaHeadFrameNo);
		this.deltaHeadFrameNo = deltaHeadFrameNo;
		if(imgview!=null)
			imgview.deltaHeadFrameNo = deltaHeadFrameNo;
	}
	
	/**
	 * Reports whether fepara<para> holds a color for the current fontEffect, matching how
	 * CreateTxtImage reads the slots. Slot 2 always does and slot 1 never does. Slot 3 does for 3D
	 * and the fades, slot 4 only for the faded-outline effect, and slot 5 for the fades.
	 */
	public boolean IsColorPara(int para){
		if(para==1)
			return false;
		if(para==2)
			return true;
		if(para==3)
		{
			switch(this.fontEffect)
			{
			case fe3D:
			case feFadeX:
			case feFadeY:
			case feFadeY_LunKuo:
			case feFadeY_3D:
				return true;
			default:
				break;
			}
		}
		if(para==4)
		{
			switch(this.fontEffect)
			{
			case feFadeY_LunKuo:
				return true;
			default:
				break;
			}
		}
		if(para==5){
			switch(fontEffect){
			case feFadeX:
			case feFadeY:
			case feFadeY_LunKuo:
			case feFadeY_3D:
				return true;
			default:
				break;
			}
		}
		return false;
	}
	
	/**
	 * Example: fontsize 16 with zoomfont 1 gives 21.28 pixels.
	 */
	public float getTrueSize(){
		return fontsize*1.33f * this.getMcv().zoomfont;
	}
	/**
	 * This overload ignores its argument and the mcv zoom and returns fontsize × 1.33.
	 */
	public float getTrueSize(float height){
		return fontsize*1.33f;
	}
	
	/**
	 * Resolution order: a null or default name gives Typeface.DEFAULT. With no fontfile, the font
	 * pool is asked by name, and on success the pool's file name is stored in fontfile for later
	 * calls. Otherwise fontfile is reduced to its bare name if it holds ':' or '\' after the first
	 * character, then loaded from g.getFontDir(). Failures fall back to DEFAULT.
	 */
	public Typeface getFont()
	{
		Typeface typeface = null;
		if(this.fontname==null || Mcv.IsDefaultFont(this.fontname)){
			typeface = Typeface.DEFAULT;
		}else if((fontfile==null||fontfile.length()<=0)){
			if(g.getFontPool()!=null){
				typeface = g.getFontPool().LoadFont(this.fontname, "");
				if(typeface!=null){
					if(fontfile==null || fontfile.length()==0)
						fontfile = McFileUtils.GetFileName(g.getFontPool().GetFontInfo(fontname).fontfile);
				}
			}
		}else{
			String fontfile0 = fontfile;
			if(fontfile0.indexOf(':')>0 || fontfile0.indexOf('\\')>0){
				fontfile0 = McFileUtils.GetFileName(fontfile0);
			}
			fontfile0 = g.getFontDir() + fontfile0;
			typeface = g.LoadFont(this.fontname, fontfile0);
		}
		if(typeface==null){
			typeface = Typeface.DEFAULT;
		}
		return typeface;
	}

	/**
	 * Copies every style setting of the box onto tex and renders it. When the item carries its own
	 * style, that style is first copied into the box, so the texture uses it. In cut-image mode it
	 * also stores per-character geometry in the text item. It may also resize the box once after
	 * setNeedResizeByFont.
	 */
	private void refreshTxtTex(TxtTexture tex, int itemno){
		if(itemno<0 || itemno>=txtlist.size())
			return;
		
		McvTextItem txtitem = txtlist.get(itemno);
		if(!mcv.isLockAniUpdate() && !isDrawByAni() && txtitem.isItemProp){
			txtitem.copyToParent();
			applyProp();
		}

		tex.setFitHeight(this.fitheight);
		tex.setFitWidth(this.fitwidth);
		
		boolean autowidth,autoheight;
		autowidth = autoheight = false;
		// With scaletxt set, the text renders at the original width0/height0 with both auto-size
		// flags, so the picture is scaled later rather than laid out again.
		if(scaletxt==0){
			tex.init((int)this.width, (int)this.height);
		}else{
			tex.init((int)width0, (int)height0);
			autowidth = autoheight = true;
		}

		// The first match wins: layout auto size turns on both flags; ring moves turn on width,
		// and height only when fitheight is 2; horizontal moves, autoscroll 1 or ring turn on
		// width for fitheight 0 or 3; vertical moves turn on height; page-up mode wraps and turns
		// on both.
		if(layoutPara!=null && (layoutPara.autosize==1 || layoutPara.autosize==2)){
			autowidth = autoheight = true;
		}else if(animode==TextAni.AniMode.aniTxtRingMoveXR || animode==TextAni.AniMode.aniTxtRingMoveX){
			autowidth = true;
			autoheight = this.fitheight==2;
		}else if(IsAniMoveX() || this.autoscroll==1 || this.ring!=0){
			if(this.fitheight==0 || this.fitheight==3){
				autowidth = true;
			}
		}else{
			if(IsAniMoveY()){
				autoheight = true;
			}else{
				if(isTxtPageUp!=0){
	            	tex.setWrap(1);
	            	tex.setAutoWrap(true);
	            	autowidth = autoheight = true;
	            }else{
	            	tex.setAutoWrap(false);
	            }
			}
		}
		
		tex.setAutoSize(autowidth, autoheight);
		
		tex.setAlignX(alignx);
		tex.setAlignY(aligny);
		tex.setAntiAlias(this.antialias==1);
		
		if(antialias==1)
		{
			tex.setAntiAlias(DrawUtils.isAntiAlias(fontsize,fontname));
		}
		
		Typeface typeface = getFont();
		
		if(typeface!=null)
			tex.setFont(typeface, fontname);
		
		tex.setFontColor(fontcolor);
		tex.setStrokecolor(strokecolor);
		tex.setStrokewidth(strokewidth);
		tex.setShadowcolor(shadowcolor);
		tex.setLightcolor(lightcolor);
		tex.setBold(bold);
		tex.setFontStep(fontstep);
		tex.setLineStep(linestep);
		tex.setVertical(fontvertical);
		tex.setPadLeft(padleft);
		tex.setDivTxt(div);
		
		float truesize = getTrueSize();
		// A zero size would render nothing, so 20 pixels is used instead.
		if(truesize==0)
			truesize = 20;
		tex.setFontsize(truesize);

		// Example: backcolor 0x80FF0000 is passed as 0x00FF0000 unless ring and backmode are both
		// nonzero.
		if (ring!=0 && backmode!=0)
		{
			tex.setBackColor(backcolor);
		}else{
			//高八位变0
			tex.setBackColor(backcolor & 0xffffff);
		}
		// This final call passes true only when antialias is 1 and DrawUtils.isAntiAlias accepts
		// this size and font.
		tex.setAntiAlias(antialias==1 && DrawUtils.isAntiAlias(fontsize,fontname));
		if(aniParaMode!=0 && this.tpara!=null && this.tpara.isParaOk()){
			tex.setAniPara(this.tpara);
		}else
			tex.setAniPara(null);
		// Per-character cut info is needed for character animations, bubble circles and
		// per-character back images.
		boolean needcutimage = TextAni.isNeedCutTxtImage(animode);
		if(fontcircle == true)
			needcutimage = true;
		if(font_backimg.length()>0)
			needcutimage = true;
		tex.setNeedRefresh(true);
		if (mIsNeedResizeByFont)
		{
			tex.setAutoSize(true, true);
		}
		if(needcutimage){
			// Cut mode renders left-aligned at natural size, so the recorded x positions start
			// from the text's own left edge.
			tex.setAlignX(0);
			tex.setAutoSize(true, true);
			mTxtCutInfo.isok = false;
			tex.updateTexture(mTxtCutInfo);
			if(mTxtCutInfo.isok)
			{
				if(mTxtCutInfo.xlist!=null)
				{
					int len = mTxtCutInfo.xlist.length;
					if(txtitem.xlist==null || txtitem.xlist.length!=len)
					{
						txtitem.xlist = new short[len];
						txtitem.wlist = new short[len];
					}
					for(int i=0; i<len; i++){
						// Adding 0.1 before the cast to short keeps a float such as 12.9999 from
						// truncating to 12. The arrays are reallocated only when the character
						// count changes.
						txtitem.xlist[i] = (short) (mTxtCutInfo.xlist[i]+0.1f);
						txtitem.wlist[i] = (short) (mTxtCutInfo.wlist[i]+0.1f);
					}
					txtitem.cuty1 = mTxtCutInfo.y1;
					txtitem.cuty2 = mTxtCutInfo.y2;
				}
				if(mTxtCutInfo.rlist!=null)
				{
					if(txtitem.rlist==null || txtitem.rlist.length!=mTxtCutInfo.rlist.length)
					{
						txtitem.rlist = new TGtRect[mTxtCutInfo.rlist.length];
						for(int i=0; i<mTxtCutInfo.rlist.length; i++){
							txtitem.rlist[i] = new TGtRect(mTxtCutInfo.rlist[i]);
						}
					}
				}else{
					txtitem.rlist = null;
				}
			}
				
		}else
			tex.updateTexture();
		// One-shot resize requested by setNeedResizeByFont: the box keeps its center and takes the
		// text bounds plus half the font size in each direction. Example: center (200,100), text
		// 300×40 and truesize 20 give 310×50 at left 45, top 75.
		if (mIsNeedResizeByFont)
		{
			mIsNeedResizeByFont = false;
			RectF rcTxtRect = tex.getTxtOutRect();
			if(rcTxtRect!=null){
				float x,y,w,h;
				x = this.getCenterX();  y = this.getCenterY();
				w = rcTxtRect.width() + truesize/2;
				h = rcTxtRect.height() + truesize/2;
				
				this.setPos(x - w/2, y - h/2, w, h);
			}
		}
	}
	
	

	/**
	 * Unlike addTxt, the new item also gets an image item when imgview exists, added without the
	 * file or time check.
	 */
	@Override
	public McvItem newItem()
	{
		McvTextItem item = new McvTextItem(this, txtlist.size());
		txtlist.add(item);
		if(imgview!=null)
			this.addImageItem(txtlist.size()-1, false);
		return item;
	}
	
	@Override
	public void clearItem()
	{
		// Only the list is emptied; item textures and imgview are left as they are, unlike
		// txtlistClear.
		txtlist.clear();
	}

	/**
	 * Called through the texture listener. txtitemno, when set, picks the text item, otherwise the
	 * image index does. The texture is created on demand, and rendering happens only when the text
	 * item is marked for refresh.
	 */
	@Override
	public void prepareTex(McvImageItem item)
	{
		int itemno = item.itemno;
		if(item.txtitemno>=0){
			itemno = item.txtitemno;
		}
		if(itemno>=txtlist.size())
			return;
		
		McvTextItem txtitem = txtlist.get(itemno);
		if(txtitem.tex == null)
		{
			txtitem.tex = new TxtTexture();
			txtitem.tex.setParent(this);
			txtitem.setNeedRefresh(true);
		}
		if(txtitem.isNeedRefresh())
		{
			// Text source precedence: the grid cell for this row and column, then etxt, then the
			// item's own text.
			if(this.grid!=null){
				String txt = grid.getCellText(row, col);
				txtitem.tex.setTxt(txt);
			}else if(txtitem.etxt!=null)
				txtitem.tex.setTxt(txtitem.etxt);
			else
				txtitem.tex.setTxt(txtitem.getTxt());
            // The box's wrap setting wins; paged mode without one wraps with mode 1.
            if(this.wrap!=0)
            	txtitem.tex.setWrap0(this.wrap);
            else if(isTxtPageUp!=0)
            	txtitem.tex.setWrap0(1);
            if(txtitem.autosize){
            	txtitem.tex.setAutoSize(true, true);
            }

			this.refreshTxtTex(txtitem.tex, itemno);
			txtitem.setNeedRefresh(false);
			
			item.imgw = txtitem.tex.getOutWidth();
			item.imgh = txtitem.tex.getOutHeight();
			if(item.imgw==204 && item.imgh==32)
			{
				sa.dbg();
			}
			item.outw = 0;
			item.outh = 0;
			item.imgrow = txtitem.tex.imgrow;
			item.imgrowheight = txtitem.tex.imgrowheight;
			item.imglen = txtitem.tex.imglen;
			item.pagePosList = txtitem.tex.pagePosList;
			
			// For text laid out in several rows, the item's width is the total length divided by
			// the rows. Example: imglen 3000, 3 rows of height 40 give 1000×120.
			if(item.imgrow>1){
				item.imgw = item.imglen/item.imgrow;
				item.imgh = item.imgrow*item.imgrowheight;
			}
			// An image item without a Tex gets one in updateTex(item); otherwise the existing one
			// is refilled.
			if(item.tex==null)
				updateTex(item);
			else
				updateTex(txtitem, item);
		}	
		
	}

	/**
	 * The text texture is freed only when both sides have one and their ids match. On a mismatch,
	 * or an out-of-range index, it is logged and nothing is freed.
	 */
	@Override
	public void freeTex(McvImageItem item)
	{
		int txtitemno = item.txtitemno;
		if (txtitemno<0 || txtitemno>=txtlist.size())
		{
			if(item.tex!=null)
				sa.ps("BAD imgitem[%d]!!  %d/%d", item.itemno, txtitemno, txtlist.size());
			return;
		}

		McvTextItem txtitem = txtlist.get(txtitemno);
		if(txtitem.tex == null || item.tex==null)
			return;
		
		if(txtitem.tex.getTextureId()!=item.tex.texid){
			sa.ps("bad tex %d", txtitemno);
			return;
		}
		txtitem.tex.release();
		txtitem.tex = null;
		item.tex = null;
		item.setResState(sync.TSyncResState.stResNull);
	}

	/**
	 * Re-renders the text item's texture and copies it into the image item. A texture id of 0
	 * means nothing is ready yet and leaves the item untouched. A missing txtitemno is set to the
	 * image index.
	 */
	@Override
	public void updateTex(McvImageItem item)
	{
		int itemno = item.itemno;
		if(item.txtitemno>=0)
			itemno = item.txtitemno;
		if(itemno<0 || itemno>=txtlist.size()){
			sa.ps("error itemno %d %d", item.itemno, txtlist.size());
			return;
		}

		McvTextItem txtitem = txtlist.get(itemno);
		if(txtitem.tex != null)
		{
			txtitem.tex.updateTexture();
			if(txtitem.tex.getTextureId()==0)
				return;
			if(item.txtitemno<0)
			{
				sa.ps("d9 txtitemno -1 error!!! txtitem=%d ", item.itemno);
				item.txtitemno = item.itemno;
			}

			if(item.tex==null)
				item.tex = new Tex();

			updateTex(txtitem, item);
		}
	}
	/**
	 * The image item shares the TxtTexture's GL id rather than owning its own texture, which is
	 * why freeTex checks that the ids match. Its output size is reset to 0 and it is marked ready.
	 */
	void updateTex(McvTextItem txtitem, McvImageItem item){		
		if(txtitem.tex != null)
		{
			txtitem.tex.updateTexture();
			if(txtitem.tex.getTextureId()==0)
				return;
			item.tex.setTexid(txtitem.tex.getTextureId());
			item.tex.imgw = txtitem.tex.getTexWidth();
			item.tex.imgh = txtitem.tex.getTexHeight();
			item.outw = 0;
			item.outh = 0;
			item.setResState(sync.TSyncResState.stResOk);
		}
	}
	

	
	/**
	 * Uses the same index rule as prepareTex: txtitemno when set, otherwise the image index; out
	 * of range gives null.
	 */
	@Override
	public McvTextItem getBindTextItem(McvImageItem item)
	{
		int itemno = item.itemno;
		if(item.txtitemno>=0){
			itemno = item.txtitemno;
		}
		if(itemno<0 || itemno>=txtlist.size())
			return null;
		return txtlist.get(itemno);
	}

	/**
	 * Builds the current text for infotype and writes it with setInfoTxt. A null result leaves the
	 * old text. Play end is signalled once 10 s have passed since start, which lets the page
	 * advance while the info keeps updating.
	 */
	public void UpdateInfo()
	{
		if(infomask.length()==0)
			return;
		
		long tick = getCurTick();
		if (tick-objStartTick>10000)
		{
			setPlayEnd(true);
		}

		String txt = null;
		if(infotype.equals(Mc_MaskType_time)){
			txt = RefreshInfoTime(infomask);
			if(txt == null)
				return;
		}else if(infotype.equals(Mc_MaskType_countdown)){
			txt = RefreshInfoCountdown(infomask,infopara1);
			if(txt == null)
				return;
		}else if(infotype.equals(Mc_MaskType_countup)){
			txt = RefreshInfoCountdown(infomask,infopara1);
			if(txt == null)
				return;
		}
		else if(infotype.equals(Mc_MaskType_weather)){
			// State 0 needs infopara3 set and requests the weather, except while g.isInEdit() is
			// true, then waits in state 2. Since txt stays null here, the text is not touched this
			// frame.
			if(infostate==0)
			{
				if(infopara3.length()==0)
					return;
				startGetWeatherTick = sa.GetTickCount();
				//get
				if(!g.isInEdit()){
					g.getMcsvr().startGetWeather(this.infopara1);
					infostate = 2;
				}
			}else if(infostate==2)//get ing
			{
				// When the data arrives, the weather is filled in and then the time placeholders.
				// A null result goes back to state 0. A request waiting over 30 s is also dropped
				// so it is sent again.
				boolean IsGet = g.getMcsvr().IsGetWeather(this.infopara1);
				if(IsGet){
					infostate = 3;
					Weather.CityWeather cw = g.getMcsvr().getWeaterInfo(this.infopara1);
					txt = RefreshInfoWeather(infomask, cw);
					if(txt == null){
						infostate = 0;
						return;
					}
					txt = RefreshInfoTime(txt);
					infostate = 1;
					
					lastGetWeatherTime = new Date().getTime();
					lastGetWeatherDate = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
				}else{
					if(startGetWeatherTick!=0 && tick-startGetWeatherTick>30000)
					{
						infostate = 0;
					}
					return;
				}
			}else if(infostate==1){//get finish
				// A finished fetch is redone once the day has changed and the hour is 1, or after
				// six hours measured from lastGetWeatherTime.
				if(lastGetWeatherTime!=0){
					int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
					int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					if(day!=lastGetWeatherDate && hour==1){
						infostate = 0;
					}else if(tick-lastGetWeatherTime>1000*60*60*6){
						infostate = 0;
					}
				}
				return;
			}
		}else if(infotype.equals(Mc_MaskType_DGN)){
			txt = RefreshInfoDGN(infomask,infopara1);
			if(txt == null)
				return;
		}else if(infotype.equals(Mc_MaskType_exinfo)){
			String tmp = null;
			// exinfo keys: fps, frame number and uptime from this process, the current item of the
			// object named by infopara2 (itemno is 0-based, itemno1 is 1-based), and the position
			// of a named video box. Any other key asks RefreshInfoEx.
			if(infopara1.equals("fps"))
			{
				tmp = String.format("%.0f", g.getPlayer().getFps());
			}
			else if(infopara1.equals("frameno"))
			{
				tmp = String.format("%d", g.getFrameNo());
			}else if(infopara1.equals("runtime"))
			{
				tmp = String.format("RUN %s", sa.timelen2str(SystemClock.uptimeMillis()));
			}else if(infopara1.equals("itemno"))
			{
				McvObj obj = mcv.FindObj(infopara2);
				if(obj!=null)
					tmp = String.format("item=%d", obj.getCurItemNo());
			}else if(infopara1.equals("itemno1"))
			{
				McvObj obj = mcv.FindObj(infopara2);
				if(obj!=null)
					tmp = String.format("%d", obj.getCurItemNo()+1);
			}else if(infopara1.equals("videotick"))
			{
				McvObj obj = mcv.FindObj(infopara2);
				if(obj!=null && obj.objtype.equals("McVideoBox"))
				{
					tmp = String.format("%d", ((McvVideoBox) obj).getPosition());
				}
			}
			else
				tmp = RefreshInfoEx(infomask, infopara1);
			txt = tmp;
			if (txt==null)
			{
				return;
			}
		}else if(infotype.equals(Mc_MaskType_stock)){
			txt = RefreshInfoStock(infomask);
			if(txt == null)
				return;
		}
		
		setInfoTxt(txt);
	}

	/**
	 * Compares the default-charset bytes after an equal-length check; a null on either side gives
	 * false.
	 */
	boolean equals(String s1, String s2){
		if(s1==null || s2==null)
			return false;
		if(s1.length()!=s2.length())
			return false;
		byte[] a1 = s1.getBytes();
		byte[] a2 = s2.getBytes();
		for(int i=0; i<a1.length; i++){
			if(a1[i]!=a2[i])
				return false;
		}
		return true;
	}

	protected void setInfoTxt(String txt){
		setInfoTxt(txt, 0);
	}
	/**
	 * Writes txt into item txti, creating the first item when the list is empty. A '|' becomes a
	 * line break. Plain text equal to the current etxt is skipped, so sync is not resent every
	 * frame. When g.ishead() is true and the box is outside a list box, the text is also sent with
	 * sendSyncInfoTxt.
	 */
	protected void setInfoTxt(String txt, int txti)
	{
		if(txt==null)
			return;
		McvTextItem txtitem = null;
		if(txtlist.size()==0)
			txtitem = (McvTextItem) newItem();
		else if(txti>=0 && txti<txtlist.size())
			txtitem = txtlist.get(txti);
		if(txtitem==null)
			return; 
		if(txt.indexOf('|')<0){
			if(txtitem.etxt!=null && txtitem.etxt.isEquals(txt))
				return;
			if(g.ishead() && !isInListBox()){
				mTCM_syncInfoTxt.txt = txt;
				// For stock text, tag bit 1 and the current font color travel with it, so
				// receivers can apply the up/down color through mRecvInfoFontColor.
				if(infotype.equals(Mc_MaskType_stock))
				{
					mTCM_syncInfoTxt.tag |= 1;
					mTCM_syncInfoTxt.n1 = this.fontcolor;
				}
				g.getPlayer().sendSyncInfoTxt(mTCM_syncInfoTxt);
			}
			txtitem.setTxtEx(txt, 100);
		}else{
			//|改成\n
			String tmps = txt.replace('|', '\n');
			if(g.ishead() && !isInListBox()){
				mTCM_syncInfoTxt.txt = tmps;
				if(infotype.equals(Mc_MaskType_stock))
				{
					mTCM_syncInfoTxt.tag |= 1;
					mTCM_syncInfoTxt.n1 = this.fontcolor;
				}
				g.getPlayer().sendSyncInfoTxt(mTCM_syncInfoTxt);
			}
			txtitem.setTxt(tmps);
		}
	}
	protected void setInfoTxt(StringEx txt)
	{
		
	}
	
	private sync.TCM_SyncInfoTxt mTCM_syncInfoTxt = null;
	
	/**
	 * Cached indexOf results for the placeholders of the current mask; only "found or not" is
	 * used. setInfomask clears it so the next call scans again. RefreshInfoCountdown builds its
	 * own 7-slot table when it finds none.
	 */
	private int[] timeMskTag = null;
	String RefreshInfoTime(String mask)
	{
		if(timeMskTag==null){
			timeMskTag = new int[20];
			timeMskTag[0] = mask.indexOf(Mc_Mask_year);
			timeMskTag[1] = mask.indexOf(Mc_Mask_month);
			timeMskTag[2] = mask.indexOf(Mc_Mask_day);
			timeMskTag[3] = mask.indexOf(Mc_Mask_hour);
			timeMskTag[4] = mask.indexOf(Mc_Mask_min);
			timeMskTag[5] = mask.indexOf(Mc_Mask_sec);
			timeMskTag[6] = mask.indexOf(Mc_Mask_week);
			timeMskTag[7] = mask.indexOf(Mc_Mask_lunar);
			timeMskTag[8] = mask.indexOf(Mc_Mask_term);
			timeMskTag[9] = mask.indexOf(Mc_Mask_today);
			timeMskTag[10] = mask.indexOf(Mc_Mask_day1);
			timeMskTag[11] = mask.indexOf(Mc_Mask_day2);
			timeMskTag[12] = mask.indexOf(Mc_Mask_day3);
			timeMskTag[13] = mask.indexOf(Mc_Mask_mm);
			timeMskTag[14] = mask.indexOf(Mc_Mask_dd);
			timeMskTag[15] = mask.indexOf(Mc_Mask_mday);
			timeMskTag[16] = mask.indexOf(Mc_Mask_mname);
			timeMskTag[17] = mask.indexOf(Mc_Mask_day0);
			timeMskTag[18] = mask.indexOf(Mc_Mask_month0);
		}
				
		int delaysec = 0;
		// infopara1 is an hour offset turned into milliseconds. Example: "8" gives 28,800,000;
		// text that is not a number leaves 0.
		if(infopara1.length()>0){
			try{
				delaysec = Integer.parseInt(infopara1)*3600*1000;
			}catch(Exception ex){				
			}
		}

		// Where g.ismemberSame() is true, the time comes from g.getHeadTimeMs() instead of the
		// local clock.
		if(g.ismemberSame()){
			long t0 = g.getHeadTimeMs();
			cal.setTimeInMillis(t0+delaysec);
		}else	
			cal.setTimeInMillis(System.currentTimeMillis()+delaysec);

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH)+1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		// DAY_OF_WEEK runs 1–7 from Sunday, so wkday is 0 for Sunday and indexes the wday tables
		// directly.
		int wkday = cal.get(Calendar.DAY_OF_WEEK)-1;//(1——星期日 2——星期一 3-星期二 4——星期三  5——星期四  6--星期五 7——星期六)
		msa.set(mask);
		
		if(timeMskTag[0]>=0)
			msa.replace(Mc_Mask_year, sfmt.format("%04d", year));
		if(timeMskTag[1]>=0)
			msa.replace(Mc_Mask_month, sfmt.format("%02d", month));
		if(timeMskTag[2]>=0)
			msa.replace(Mc_Mask_day, sfmt.format("%02d", day));
		if(timeMskTag[3]>=0)
			msa.replace(Mc_Mask_hour, sfmt.format("%02d", hour));
		if(timeMskTag[4]>=0)
			msa.replace(Mc_Mask_min, sfmt.format("%02d", min));
		if(timeMskTag[5]>=0)
			msa.replace(Mc_Mask_sec, sfmt.format("%02d", sec));
		
		if(timeMskTag[13]>=0)
			msa.replace(Mc_Mask_mm, sfmt.format("%02d", month));
		if(timeMskTag[14]>=0)
			msa.replace(Mc_Mask_dd, sfmt.format("%02d", day));
		// mday and mname are indexed from 0, hence day-1 and month-1.
		if(timeMskTag[15]>=0)
			msa.replace(Mc_Mask_mday, Mcv.mday[day-1]);
		if(timeMskTag[16]>=0)
			msa.replace(Mc_Mask_mname, Mcv.mname[month-1]);
		if(timeMskTag[17]>=0)
			msa.replace(Mc_Mask_day0, sfmt.format("%d", day));
		if(timeMskTag[18]>=0)
			msa.replace(Mc_Mask_month0, sfmt.format("%d", month));
				
		if(timeMskTag[6]>=0){
			if(sa.getLanguage()==0)
				msa.replace(Mc_Mask_week, Mcv.wday[wkday]);
			else
				msa.replace(Mc_Mask_week, Mcv.wday3[wkday]);
		}
		
		if(timeMskTag[7]>=0){
			if(lunar==null)
				lunar = new Lunar(cal);
			else
				lunar.setCal(cal);
			msa.replace(Mc_Mask_lunar, lunar.toString());
		}
		
		if(timeMskTag[8]>=0){
			if(lunar==null)
				lunar = new Lunar(cal);
			else
				lunar.setCal(cal);
			// [term] is replaced with an empty string.
			msa.replace(Mc_Mask_term, "");
		}
			
		// [today] becomes the month and day numbers with the Chinese month/day characters,
		// followed by the wday name.
		if(timeMskTag[9]>=0)
			msa.replace(Mc_Mask_today, String.format("%d月%d日 %s", cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH), Mcv.wday[cal.get(Calendar.DAY_OF_WEEK)-1]));

		// each following day is counted from the current day
		long basetime = cal.getTimeInMillis();
		if(timeMskTag[10]>=0){
			// cal is reset to the base time before every offset, so the +1, +2 and +3 days do not
			// add up. cal is left on the last date used.
			cal.setTimeInMillis(basetime);
			cal.add(Calendar.DAY_OF_MONTH, 1);
			msa.replace(Mc_Mask_day1, String.format("%d月%d日 %s", cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH), Mcv.wday[cal.get(Calendar.DAY_OF_WEEK)-1]));
		}
		if(timeMskTag[11]>=0){
			cal.setTimeInMillis(basetime);
			cal.add(Calendar.DAY_OF_MONTH, 2);
			msa.replace(Mc_Mask_day2, String.format("%d月%d日 %s", cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH), Mcv.wday[cal.get(Calendar.DAY_OF_WEEK)-1]));
		}
		if(timeMskTag[12]>=0){
			cal.setTimeInMillis(basetime);
			cal.add(Calendar.DAY_OF_MONTH, 3);
			msa.replace(Mc_Mask_day3, String.format("%d月%d日 %s", cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH), Mcv.wday[cal.get(Calendar.DAY_OF_WEEK)-1]));
		}
		
		return msa.value();
	}	
	
	public void resetInfo(){
		date_countdown = null;
	}
	private Date date_countdown=null;
	/**
	 * Fills day/hour/min/sec placeholders with time left until infopara1, in "yyyy-MM-dd
	 * HH:mm:ss". Countdown shows 0 once the target has passed; countup shows elapsed time and 0
	 * before the target. An empty target or parse failure gives "".
	 */
	String RefreshInfoCountdown(String mask, String strTarget)
	{
		if(strTarget.length()==0)
			return "";
		
		if(timeMskTag==null){
			timeMskTag = new int[7];
			timeMskTag[0] = mask.indexOf(Mc_Mask_day);
			timeMskTag[1] = mask.indexOf(Mc_Mask_hour);
			timeMskTag[2] = mask.indexOf(Mc_Mask_min);
			timeMskTag[3] = mask.indexOf(Mc_Mask_sec);
			timeMskTag[4] = mask.indexOf(Mc_Mask_hours);
			timeMskTag[5] = mask.indexOf(Mc_Mask_mins);
			timeMskTag[6] = mask.indexOf(Mc_Mask_secs);
		}
		
		if(date_countdown==null)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			try {
				date_countdown = dateFormat.parse(strTarget);
			} catch (ParseException e) {
				e.printStackTrace();
				return "";
			}
		}
		
		Date date_now = new Date();
		long timeTarget = (date_countdown.getTime()-date_now.getTime())/1000;
		if(timeTarget<0){
			if(!infotype.equals(Mc_MaskType_countdown))
				timeTarget = -timeTarget;
			else
				timeTarget = 0;
		}else{
			if(infotype.equals(Mc_MaskType_countup))
				timeTarget = 0;
		}
		
		// The plural fields are totals and the singular fields are remainders. Example: 183845 s
		// gives day 2, hour 3, min 4, sec 5, and totals of 51 hours, 3064 minutes and 183845
		// seconds.
		int hours = (int)(timeTarget/(60*60));
		int mins = (int)(timeTarget/(60));
		int secs = (int)(timeTarget);
		int day = (int)(timeTarget/(60*60*24));
		int hour = (int)(timeTarget%(60*60*24)/(60*60));
		int min = (int)(timeTarget%(60*60)/(60));
		int sec = (int)(timeTarget%(60));
		
		// Without a [day] placeholder, whole days fold into [hour]; in the example hour becomes
		// 51.
		if(mask.indexOf(Mc_Mask_day)<0)
			hour += day*24;
		
		msa.set(mask);
		if(timeMskTag[0]>=0)
		{
			msa.replace(Mc_Mask_day, String.valueOf(day));
		}
		if(timeMskTag[1]>=0){
			msa.replace(Mc_Mask_hour, sfmt.format("%02d", hour));
		}
		if(timeMskTag[2]>=0){
			msa.replace(Mc_Mask_min, sfmt.format("%02d", min));
		}
		if(timeMskTag[3]>=0){
			msa.replace(Mc_Mask_sec, sfmt.format("%02d", sec));
		}
		if(timeMskTag[4]>=0){
			msa.replace(Mc_Mask_hours, sfmt.format("%d", hours));
		}
		if(timeMskTag[5]>=0){
			msa.replace(Mc_Mask_mins, sfmt.format("%d", mins));
		}
		if(timeMskTag[6]>=0){
			msa.replace(Mc_Mask_secs, sfmt.format("%d", secs));
		}
		return msa.value();
	}
	
	/**
	 * Picks the forecast entry from infopara2: the three literals checked in turn select index 1,
	 * 2 and 3 with [day1], [day2] and [day3] when enough entries exist, and anything else uses
	 * today. The returned text still holds [theday]'s value as a date placeholder, which
	 * UpdateInfo then fills through RefreshInfoTime.
	 */
	String RefreshInfoWeather(String mask, Weather.CityWeather cw){
		if(cw==null)
			return null;
		Weather.WeatherInfo[] info = cw.info;
		if(info==null)
			return null;
		String day;
		int index=0;
		// This mode needs at least three forecast entries and uses the mask only to check for '|'.
		// With '|' the three days end up on separate lines through setInfoTxt. With fewer entries
		// the mask is filled with today's weather below.
		if(infopara2.equals("三日内") && info.length>=3){
			if(mask.indexOf('|')>=0)
				mask = "今天 "+info[0].wea+" "+info[0].temp+" |明天 "+info[1].wea+" "+info[1].temp +" |后天 " + info[2].wea+" "+info[2].temp;
			else
				mask = "今天 "+info[0].wea+" "+info[0].temp+" 明天 "+info[1].wea+" "+info[1].temp +" 后天 " + info[2].wea+" "+info[2].temp;
		}else{
			if(infopara2.equals("明天") && info.length>=2){
				day = "[day1]";
				index = 1;
			}else if(infopara2.equals("后天") && info.length>=3){
				day = "[day2]";
				index = 2;
			}else if(infopara2.equals("大后天") && info.length>=4){
				day = "[day3]";
				index = 3;
			}else{
				day = "[today]";
				index = 0;
			}
	
			msa.set(mask);
			msa.replace(Mc_Mask_city, infopara1);
			msa.replace(Mc_Mask_wea, info[index].wea);
			msa.replace(Mc_Mask_temp, info[index].temp);
			msa.replace(Mc_Mask_theday, day);
			msa.replace(Mc_Mask_dayname, infopara2);
			mask = msa.value();
		}
		
		return mask;
	}
	private Lunar lunar = null;
	Calendar cal = Calendar.getInstance();
	
	/**
	 * Fills the four sensor placeholders from the server's DGN info; no server or no info gives
	 * "".
	 */
	public String RefreshInfoDGN(String mask, String para){
		if(g.getMcsvr()==null)
			return "";
		Mcv.TDgnInfo dgn = g.getMcsvr().getDgnInfo();
		if(dgn==null)
			return "";
		msa.set(mask);
		msa.replace(Mc_Mask_dgnld, dgn.liangdu);
		msa.replace(Mc_Mask_dgnsd, dgn.shidu);
		msa.replace(Mc_Mask_dgnzy, dgn.zaosheng);
		msa.replace(Mc_Mask_dgnwd, dgn.wendu);
		return msa.value();
	}
	
	public String RefreshInfoEx(String mask, String para)
	{
		if(g.getMcsvr()==null)
			return "";
		String txt = g.getMcsvr().getExInfo(mask, para);
		if(txt==null)
			return "";
		// A "[c=…]" tag is removed from the text and its value sets the font color. Example:
		// "[c=#FF0000]Hot" shows "Hot" in red. A value Color.parseColor cannot read throws
		// IllegalArgumentException.
		int pos0 = txt.indexOf("[c=");
		if(pos0>=0)
		{
			int pos = txt.indexOf(']',pos0);
			if(pos>=0)
			{
				String para0 = txt.substring(pos0+3, pos);
				txt = txt.substring(0, pos0) + txt.substring(pos+1);
				this.fontcolor = Color.parseColor(para0);
			}
		}
		return txt;
	}

	public String changetxt = null;
	public int changetxtmode = 0;
	/**
	 * Only queues the text; update1 applies it on the next frame, where mode 2 turns on paging and
	 * the mode also becomes autoscroll.
	 */
	void ChangeText(String newtxt, int mode) {
		this.changetxt = newtxt;
		this.changetxtmode = mode;
	}
	
	@Override
	public void onSubObjChangeItem(McvObj subObj, int curitemno)
	{
		// imgview reports its item changes here, so curitemno follows the image box while it plays
		// on its own.
		if (subObj==imgview)
		{
			this.curitemno = curitemno;
		}
	}
	
	/**
	 * One line with exactly one item is updated in place; anything else splits on '\n' into new
	 * items with auto size. Example: "a\nb\n" gives "a", "b" and an empty third item. The box is
	 * then switched to run-time rendering.
	 */
	public synchronized void resetTxtList(String txt){
		if(txtlist==null)
			txtlist = new ArrayList<McvTextItem>();
		int pos = txt.indexOf('\n');
		if (pos<0&&txtlist.size()==1)
		{
			txtlist.get(0).setTxt(txt);
			txtlist.get(0).img = "";
			txtlist.get(0).autosize = true;
		}
		else{
			this.txtlistClear();
			int start = 0;
			while(true){
				McvTextItem item = new McvTextItem(this, txtlist.size());
				if(pos<0)
					item.setTxt(txt.substring(start));
				else{
					item.setTxt(txt.substring(start, pos));
				}
				item.img = null;
				item.autosize = true;
				txtlist.add(item);
				if(pos<0)
					break;
				start = pos+1;
				pos = txt.indexOf('\n', start);
			}
		}
		this.setdrawmode0();
	}
	
	/**
	 * Turns drawmode 1 into 0 after stopping. For the two named fonts it points fontfile at
	 * simsun.ttf when that file is in the font folder.
	 */
	public void setdrawmode0(){
		if(drawmode==0)
			return;
		stop();
		//判断字体是否一致
		if(fontname.equals("宋体") || fontname.equals("新宋体"))
		{
			String filename = g.getFontDir() + "simsun.ttf";
			if(McFileUtils.IsExists(filename))
				fontfile = "simsun.ttf";
		}
		drawmode = 0;
	}
	
	public McvTextItem getTextItem(int index)
	{
		if(index>=0 && index<this.txtlist.size())
			return txtlist.get(index);
		return null;
	}

	/**
	 * fontfile is cleared so getFont looks the font up again by the new name.
	 */
	public void setFontname(String fontname) {
		if(this.fontname.equals(fontname))
			return;
		this.fontname = fontname;
		this.fontfile = "";
		setNeedRefresh(true);
	}
	
	public void setFontColor(int color)
	{
		if(this.fontcolor==color)
			return;
		
		this.fontcolor = color;
		this.setNeedRefresh(true);
	}
	
	
	public void setAlignx(int alignx)
	{
		if(this.alignx==alignx)
			return;
		
		this.alignx = alignx;
		this.setNeedRefresh(true);
	}
	
	public void setNeedRefresh(boolean IsNeedRefresh)
	{
		for(int i=0; i<txtlist.size(); i++)
		{
			txtlist.get(i).setNeedRefresh(IsNeedRefresh);
		}
	}


	/**
	 * numsize keeps its ratio to fontsize. Example: going from 16 to 32 doubles a numsize of 10 to
	 * 20.
	 */
	public void setFontSize(float size){
		if(fontsize==size)
			return;
		float deltasize=size/fontsize;
		fontsize=size;
		numsize *= deltasize;
		this.setNeedRefresh(true);
	}


	public void setBackColor(int backcolor) {
		if (imgview==null)
			sa.dbg("---------------imgview null!!!!!!!!!!!----------------------------");
		else
		{
			if (this.backcolor==backcolor && this.backcolor!=imgview.backcolor)
			{
				sa.dbg("backcolor error !!!!!");
			}
		}
			
		// Only a real change updates the field, pushes it to imgview through applyProp and marks
		// every item for re-render.
		if(this.backcolor==backcolor)
			return;
		this.backcolor=backcolor;
		this.applyProp();
		this.setNeedRefresh(true);
	}
	
	public void setBackmode(int backmode) {
		if(this.backmode==backmode)
			return;
		this.backmode = backmode;
		if(this.imgview!=null)
			imgview.backmode = backmode;
		setNeedRefresh(true);
	}

	public void setBorderColor(int color){
		this.borderColor = color;
	}

	public void setBorderWidth(int width){
		this.borderWidth = width;
	}
	
	void setNeedStart(boolean b){
		IsNeedStart = b;
	}

	/**
	 * Runs after the page is loaded, when the names in bindImageBox and bindImageAni can be
	 * resolved. A bound image box learns about this box, and its playtime is copied.
	 */
	@Override
	public void onAfterLoaded() {
		super.onAfterLoaded();
		
		if(bindImageBox.length()>0){
			bindImageObj = (McvImageBox) parentPage.FindObjByName(bindImageBox);
			if(bindImageObj!=null){
				bindImageObj.AddBindTextBox(this);
				playtime = bindImageObj.playtime;
			}
		}
		if(bindImageAni.length()>0){
			bindImageAniObj = (McvImageBox) parentPage.FindObjByName(bindImageAni);
		}
		if(this.spara.length()>0 && aniParaMode!=0){
			tpara = AniPara.createAniPara(spara);
		}
	}
	
	/**
	 * Does nothing until the data source's mLastUpdateTick changes. A source that is not ready
	 * clears the text. "loop" in mPara2 gives the number of items, filled from keys 1..loop. A
	 * list of the wrong size is rebuilt and restarted, and a playtime of 0 becomes 5 seconds.
	 */
	@Override
	public void updateDatasource() {
		if(datasource==null)
			return;
		if(!datasource.isDataOk()){
			setInfoTxt("");
			return;
		}
		if(datasource!=null && datasource.mLastUpdateTick!=mLastUpdateDataTick){
			mLastUpdateDataTick = datasource.mLastUpdateTick;
		}else
			return;
		String name;
		// The field name looked up in the source is dataname when set, otherwise the box's Name.
		if(dataname!=null && dataname.length()!=0)
			name = dataname;
		else
			name = this.Name;

		int loopcount = UDPHelper.getInt(datasource.mPara2, "loop");
		int playtime = UDPHelper.getInt(datasource.mPara2, "playtime");
		if(loopcount>0){
			if(this.playtime!=playtime){
				if(playtime==0)
					playtime = 5;
				this.playtime = playtime;
			}
			if(this.txtlist.size()!=loopcount){
				this.txtlistClear();
				for(int txti=0; txti<loopcount; txti++){
					newItem();
				}
				
				start(0, 0, 0);
			}
			
			//从1开始
			for(int txti=0; txti<loopcount; txti++){
				datasource.beginKeyNo(txti+1);
				{
					String txt = datasource.getString(name);
					if(txt!=null){
						this.setInfoTxt(txt, txti);
						checkBackcolors(txt);
					}
				}
				datasource.endKeyNo();
			}
		}else{
			
			{
				String txt = datasource.getString(name);
				if(txt!=null){
					this.setInfoTxt(txt);
					checkBackcolors(txt);
				}
			}
		}
		
	}
	
	/**
	 * Looks the text up in the backcolors case table. A value starting with '#' becomes the back
	 * color, and its top byte chooses backmode 1 or 2.
	 */
	void checkBackcolors(String txt){
		if(backcolors!=null && backcolors.length()>0){
			String value = sa.getCaseValue(backcolors, txt);
			if(value.length()>0 && value.charAt(0)=='#'){
				int color = Color.parseColor(value);
				if(color>>24>0 && color>>24<255){
					this.backmode = 1;
				}else
					this.backmode = 2;
				this.setBackColor(color);
			}
		}
	}
	@Override
	public McvItem getItem(int itemno)
	{
		if(itemno<0 || itemno>=this.txtlist.size())
			return null;
		return txtlist.get(itemno);
	}

	@Override
	public boolean setItem(int itemno, McvItem baseitem)
	{
		if(itemno<0 || itemno>=this.txtlist.size())
			return false;
		// Only text items are accepted; anything else is refused and the list is left unchanged.
		if(baseitem instanceof McvTextItem)
		{
			txtlist.set(itemno, (McvTextItem) baseitem);
			return true;
		}
		return false;
	}
	
	/**
	 * Each item's rand comes from Rand256.rand with its index and g.getRandSeed().
	 */
	protected void initRand(){
		for(int i=0; i<txtlist.size(); i++){
			int rand = Rand256.rand(i, 256, g.getRandSeed());
			McvTextItem item = txtlist.get(i);
			item.rand = rand;
		}
	}
	
	@Override
	public void onMove()
	{
		// Only the position is forwarded; size changes go through onResize.
		if(this.imgview!=null)
		{
			imgview.left = this.left;
			imgview.top = top;
		}
	}
	
	/**
	 * Copies the style and rebuilds the items as new McvTextItem objects with copied x/width
	 * arrays. Item animation fields are copied only when isItemAni is set, and textures and
	 * imgview are not copied.
	 */
	@Override
	public void copyFrom(McvObj mcvobj)
	{
		super.copyFrom(mcvobj);
		McvTextBox mcvTxt = (McvTextBox)(mcvobj);
		playtime=mcvTxt.playtime;
		this.fontname=mcvTxt.fontname;
		fontvertical = mcvTxt.fontvertical;
		fontfile = mcvTxt.fontfile;
		this.fontsize=mcvTxt.fontsize;
		this.fontcolor=mcvTxt.fontcolor;
		this.backcolor=mcvTxt.backcolor;
		this.backmode=mcvTxt.backmode;
		this.isTxtPageUp = mcvTxt.isTxtPageUp;
		
		this.fontcolorMode = mcvTxt.fontcolorMode;
		this.animode=mcvTxt.animode;
		this.drawmode=mcvTxt.drawmode;
		this.speedLevel=mcvTxt.speedLevel;
		this.alignx=mcvTxt.alignx;
		this.aligny=mcvTxt.aligny;
		this.wrap=mcvTxt.wrap;
		this.infotype=mcvTxt.infotype;
		this.infomask=mcvTxt.infomask;
		this.infopara1=mcvTxt.infopara1;
		this.infopara2=mcvTxt.infopara2;
		this.infopara3=mcvTxt.infopara3;
		this.infopara4=mcvTxt.infopara4;
		this.inforow=mcvTxt.inforow;
		this.bindImageBox=mcvTxt.bindImageBox;
		this.bindImageAni=mcvTxt.bindImageAni;
		this.angle = mcvTxt.angle;
		this.ring = mcvTxt.ring;
		this.ringoffset = mcvTxt.ringoffset;
		this.ringstep = mcvTxt.ringstep;
		this.scaleX = mcvTxt.scaleX;
		this.italic = mcvTxt.italic;
		this.padleft = mcvTxt.padleft;
		this.backimg = mcvTxt.backimg;
		this.clientRect = new RectF(mcvTxt.clientRect);
		this.textmask = mcvTxt.textmask;
		this.blendmode = mcvTxt.blendmode;
		this.fontEffect = mcvTxt.fontEffect;
		this.fepara1 = mcvTxt.fepara1;
		this.fepara2 = mcvTxt.fepara2;
		this.fepara3 = mcvTxt.fepara3;
		this.fepara4 = mcvTxt.fepara4;
		this.fepara5 = mcvTxt.fepara5;
		txtlist.clear();
		for(int i=0; i<mcvTxt.txtlist.size(); i++)
		{
			McvTextItem item0 = mcvTxt.txtlist.get(i);
			McvTextItem item = new McvTextItem(this, txtlist.size());
			item.zoom = item0.zoom;
			item.setTxt(item0.getTxt());
			item.img=item0.img;
			item.imgrow = item0.imgrow;
			item.imglen = item0.imglen;
			item.imgrowheight = item0.imgrowheight;
			item.timeTag = item0.timeTag;
			item.isItemAni = item0.isItemAni;
			if(item.isItemAni){
				item.animode = item0.animode;
				item.txtimg1 = item0.txtimg1;
				item.txtimg2 = item0.txtimg2;
				item.aniPara1 = item0.aniPara1;
			}
			if(item0.xlist!=null){
				item.xlist = new short[item0.xlist.length];
				for(int j=0; j<item0.xlist.length; j++){
					item.xlist[j] = item0.xlist[j];
				}
			}
			if(item0.wlist!=null){
				item.wlist = new short[item0.wlist.length];
				for(int j=0; j<item0.wlist.length; j++){
					item.wlist[j] = item0.wlist[j];
				}
			}
			item.cuty1 = item0.cuty1;
			item.cuty2 = item0.cuty2;
			this.txtlist.add(item);
		}
		
		this.numcolor = mcvTxt.numcolor;
		this.numsize = mcvTxt.numsize;
		this.tiptag = mcvTxt.tiptag;
		this.tipword = mcvTxt.tipword;
		this.charimg = mcvTxt.charimg;
		this.antialias = mcvTxt.antialias;
		this.txtimg1 = mcvTxt.txtimg1;
		this.txtimg2 = mcvTxt.txtimg2;
		this.backcolors = mcvTxt.backcolors;
		this.aniPara1 = mcvTxt.aniPara1;
	}

	/**
	 * True when any item has its own non-null animation, or when either box-level mode is set.
	 */
	public boolean isTxtAni(){
		for(int i=0; i<this.txtlist.size(); i++){
			if(txtlist.get(i).isItemAni && txtlist.get(i).animode!=TextAni.AniMode.aniTxtNull){
				return true;
			}
		}
		if(animode0 != TextAni.AniMode.aniTxtNull || animode != TextAni.AniMode.aniTxtNull){
			return true;
		}
		return false;
	}

	

	@Override
	protected void onResize()
	{
		
		if(imgview!=null)
			imgview.setPos(left, top, width, height);
		// Every item re-renders at the new size on its next prepareTex.
		setNeedRefresh(true);
	}

	@Override
	public int getItemCount()
	{
		return txtlist.size();
	}

	@Override
	public String getObjRem()
	{
		// A short label for the box. With several items and a first item of at most four
		// characters, it joins the sa.substring prefixes of the first two items with "/" and adds
		// "..".
		if(txtlist.size()==0)
			return "";
		if(txtlist.size()!=1 && txtlist.get(0).getTxt().length()<=4){
			return sa.substring(txtlist.get(0).getTxt(),0, 5)
			+"/"+sa.substring(txtlist.get(1).getTxt(),0, 5)+"..";
		}
		
		return txtlist.get(0).getTxt();
	}

	@Override
	public void delItem(int itemno)
	{
		if(itemno<0 || itemno>=txtlist.size())
			return;
		// Held so that update and draw never see imgview's items and txtlist out of step while one
		// is removed.
		synchronized (txtlist)
		{
			if(imgview!=null){
				for(int i=0; i<imgview.imglist.size(); i++){
					// Only the first image item bound to itemno is removed.
					if(imgview.imglist.get(i).txtitemno==itemno)
					{
						imgview.imglist.get(i).release();
						imgview.imglist.remove(i);
						break;
					}
				}
				// Image items bound to a later text item shift their txtitemno down by one, so
				// they keep pointing at the same text.
				for(int j=0; j<imgview.imglist.size(); j++){
					if(imgview.imglist.get(j).txtitemno>itemno)
						imgview.imglist.get(j).txtitemno--;
				}
			}
			txtlist.get(itemno).release();
			txtlist.remove(itemno);
		}
	}

	@Override
	public void clearFrameAni() {
		if(anilist!=null){
			if(imgview!=null)
				imgview.clearFrameAni();
			anilist.clear();
		}
	}
	
	@Override
	public boolean drawani(FrameAni ani) {
		// Frame animations are drawn by imgview; inside a clock box nothing is drawn.
		if(inClockBox!=null)
			return false;
		if(ani==null)
			return false;
		if(imgview!=null){
			return imgview.drawani(ani);
		}
		return false;
	}

	@Override
	public int getItemDuration(int itemno)
	{
		if(itemno<0 || itemno>=txtlist.size())
			return 0;
		McvTextItem item = txtlist.get(itemno);
		// Example: an item playtime of 2.5 s gives 2500 ms; 0 or less falls back to the box
		// playtime.
		float f = (item.playtime > 0) ? item.playtime : playtime;
		return (int)(f*1000);
	}

	@Override
	public String getItemRem(int itemno)
	{
		if(itemno<0 || itemno>=txtlist.size())
			return "";
		McvTextItem item = txtlist.get(itemno);
		// Texts of eight or more characters are returned whole with ".." appended.
		if(item.getTxt().length()<8)
			return item.getTxt();
		return item.getTxt()+"..";
	}
	
	@Override
	public boolean getSelectRect(TGtRect rc)
	{
		if(imgview!=null)
			return imgview.getSelectRect(rc);
		return super.getSelectRect(rc);
	}
	
	@Override
	public void pause()
	{
		super.pause();
		if(imgview!=null)
			imgview.pause();
	}
	
	@Override
	void setPause(boolean IsPause){
		super.setPause(IsPause);
		if(imgview!=null)
			imgview.setPause(IsPause);
	}
	
	@Override
	public void resume(){
		super.resume();
		if(imgview!=null)
			imgview.resume();
	}

	McvTextItem getCurTextItem()
	{
		// Relies on getCurItemNo returning a text index or a negative value.
		int itemno = getCurItemNo();
		if(itemno<0)
			return null;
		return txtlist.get(itemno);
	}


	@Override
	public void copyToFrame(McvImageFrame frame)
	{
		if(imgview!=null)
			imgview.copyToFrame(frame);
		else
			super.copyToFrame(frame);
		frame.fontcolor.set(this.fontcolor);
		frame.backcolor.set(this.backcolor);
		frame.strokecolor.set(this.strokecolor);
		frame.shadowcolor.set(this.shadowcolor);
		frame.lightcolor.set(this.lightcolor);
		
		frame.fontsize = fontsize;
		frame.fontstep = fontstep;
		frame.linestep = linestep;
		
		// The frame records the text animation as the mode's ordinal plus one, together with the
		// current colors, sizes and speed.
		frame.objani.atype = McvImageFrame.ATYPE_TXTANI;
		frame.objani.aid = this.animode.ordinal()+1;
		frame.objani.speedlv = this.speedLevel;
	}
	

	@Override
	public void setAngle(float angle)
	{
		this.angle  = angle;
		// In the editing app the base angle follows as well, so the new angle is kept when the box
		// is saved or reset.
		if(g.isInEditApp())
		{
			this.setAngle0(angle);
		}
		if(this.imgview!=null)
			imgview.setAngle(angle);
	}

	@Override
	public float getDefaultItemPlayTimeSec()
	{
		return playtime;
	}

	/**
	 * Inverse of setAniSubType: the first sweep mode with either metal image gives 1 or 2, and
	 * move-left with the colorful image gives 1; anything else gives 0.
	 */
	public int getAniSubType(){
		if(this.animode==TextAni.AniMode.aniTxtLiuGuang1){
			if(this.txtimg1.equals(IMG_METAL1))
				return 1;
			if(this.txtimg1.equals(IMG_METAL2))
				return 2;
		}
		if(this.animode==TextAni.AniMode.aniTxtMoveLeft && this.txtimg1.equals(IMG_COLORFULL))
			return 1;
		return 0;
	}
	
	/**
	 * Returns whether txtimg1 changed. For move-left, foreimg and fontcolorMode are set even when
	 * the result is false.
	 */
	public boolean setAniSubType(int subtype)
	{
		String txtimg1 = this.txtimg1;
		if(this.animode==TextAni.AniMode.aniTxtLiuGuang1){
			if(subtype==0)
				txtimg1 = IMG_COLORFULL;
			if(subtype==1)
				txtimg1 = IMG_METAL1;
			if(subtype==2)
				txtimg1 = IMG_METAL2;
		}
		
		if(this.animode==TextAni.AniMode.aniTxtMoveLeft){
			if(subtype==1){
				this.foreimg = IMG_COLORFULL;
				this.fontcolorMode = 3;
				txtimg1 = IMG_COLORFULL;
			}else{
				this.fontcolorMode = 0;
			}
		}
		if(txtimg1.equals(this.txtimg1))
			return false;
		this.txtimg1 = txtimg1;
		return true;
	}

	/**
	 * The same mode with an unchanged sub-type does nothing; otherwise the animation is re-applied
	 * to imgview through setImgAni.
	 */
	public void setAni(TextAni.AniMode animode, int subtype) {
		if(this.animode==animode){
			if(!setAniSubType(subtype))
				return;
		}else{
			this.animode = animode;
			this.setAniSubType(subtype);
		}
		
		setImgAni();
	}

	@Override
	public void setItemPlayTime(int itemno, int playtime)
	{
		super.setItemPlayTime(itemno, playtime);
		if(imgview!=null){
			// The text index is turned into the image item bound to it, because skipped items make
			// the two indices differ.
			int imgitemno = imgview.findItemBindTxt(itemno);
			if(imgitemno>=0)
				imgview.setItemPlayTime(imgitemno, playtime);
		}
	}

	@Override
	public void setHide(boolean IsHide) {
		super.setHide(IsHide);
		if(imgview!=null)
			imgview.setHide(IsHide);
	}

	public int getBackColor() {
		return backcolor;
	}

	/**
	 * Pushes the back color, back mode and fill flag to imgview, which does the actual background
	 * drawing.
	 */
	public void applyProp()
	{
		if(imgview!=null)
		{
			imgview.backcolor = backcolor;
			imgview.backmode = backmode;
			imgview.fillback = fillback;
		}
	}

	@Override
	public void setTestAniMode(boolean IsTestAniMode) {
		super.setTestAniMode(IsTestAniMode);
		if (imgview!=null)
		{
			imgview.setTestAniMode(IsTestAniMode);
		}
	}
	
	public void setFillBack(boolean b)
	{
		fillback = b;
		if(imgview!=null)
		{
			imgview.fillback = b;
		}
	}
	public boolean getFillBack()
	{
		return fillback;
	}

	public int getStrokecolor() {
		return strokecolor;
	}

	public void setStrokecolor(int strokecolor) {
		if(this.strokecolor == strokecolor)
			return;
		this.strokecolor = strokecolor;
		setNeedRefresh(true);
	}

	public int getShadowcolor() {
		return shadowcolor;
	}

	public void setShadowcolor(int shadowcolor) {
		if(this.shadowcolor == shadowcolor)
			return;
		this.shadowcolor = shadowcolor;
		setNeedRefresh(true);
	}

	public int getLightcolor() {
		return lightcolor;
	}

	public void setLightcolor(int lightcolor) {
		if(this.lightcolor==lightcolor)
			return;
		this.lightcolor = lightcolor;
		setNeedRefresh(true);
	}

	/**
	 * Consumed once by the next refreshTxtTex, which fits the box around the rendered text.
	 */
	public void setNeedResizeByFont() {
		mIsNeedResizeByFont = true;
	}
	private boolean mIsNeedResizeByFont = false;

	public boolean isBold() {
		return bold;
	}
	
	public void setBold(boolean bold) {
		if(this.bold==bold)
			return ;
		this.bold = bold;
		setNeedRefresh(true);
	}
	
	public float getFontStep(){
		return fontstep;
	}
	
	public void setFontStep(float fontstep){
		if(fontstep==this.fontstep)
			return ;
		this.fontstep = fontstep;
		setNeedRefresh(true);
	}
	
	public float getLineStep(){
		return linestep;
	}
	
	public void setLineStep(float linestep){
		if(linestep==this.linestep)
			return ;
		this.linestep = linestep;
		setNeedRefresh(true);
	}

	public boolean isBorderEffect(){
		return strokecolor!=0 || shadowcolor!=0 || lightcolor!=0;
	}

	@Override
	public void setAlpha(float alpha) {
		if(this.alpha==alpha)
			return;
		this.alpha = alpha;
		if(imgview!=null)
			this.imgview.alpha = alpha;
	}

	@Override
	public void refreshEndTick() {
		super.refreshEndTick();
		if(imgview!=null){
			imgview.setBegintick(this.getBegintick());
			imgview.endtick = this.endtick;
		}
	}
	
	public void setSpeedLevel(int speedLevel)
	{
		this.speedLevel = speedLevel;
		if (imgview!=null)
		{
			imgview.setSpeedLevel(speedLevel, 1);
		}

	}

	TGtRect mTmpRect = new TGtRect();
	
	/**
	 * Draws one circle per character, assuming every character has the same width across the text
	 * rect. Example: width 100, four characters and step 4 give (100−12)/4 = 22 per character. The
	 * radius is 1.2 times half the rect height. The clip is saved, removed and restored around the
	 * loop.
	 */
	public void drawFontCircle1(int itemno){
		if(itemno<0 || itemno>=txtlist.size())
			return;
		McvTextItem txtitem = txtlist.get(itemno);
		if(txtitem.tex==null)
			return;
		int len = this.txtlist.get(itemno).getTxt().length();
		if(len==0)
			return;
		RectF rc = txtitem.tex.getTxtRect();
		float padstep = txtitem.fontstep;
		if(txtitem.fontstep==0)
			padstep = this.fontstep;
		float txtsize = (rc.width()-(len-1)*padstep)/len;
		if(txtsize<8)
			txtsize = 8;
		float hh = rc.height()/2;
		float rr = hh*1.2f;
		float x = left + rc.left + txtsize/2;
		float y = top + rc.top + hh;
		
		int backcolor = 0;
		getCanvas().getClipRect(cutrect);
		getCanvas().setClipRect(null);
		float width = 0;
		// A positive border supplies both the stroke width and color; without one the stroke width
		// ends up 1.
		if(borderWidth>0)
		{
			width = this.borderWidth;
			backcolor = this.borderColor;
		}
		
		if(width==0)
		{
			width = (int) ((txtitem.fontsize==0?this.fontsize:txtitem.fontsize) / 20 + 0.4f);
			if(borderWidth<1)
				width = 1;
		}
		
		// Stroke color: the border color, then the item's own font color when the item has its own
		// style, then the box's font color.
		if(backcolor==0 && txtitem.isItemProp)
			backcolor = txtitem.fontcolor;
		if(backcolor==0)
			backcolor = this.fontcolor;
		
		// The circles are filled with the item's back color when its backmode is set, otherwise
		// with the box's, otherwise left empty.
		int fillcolor = 0;
		if(txtitem.backmode!=0)
			fillcolor = txtitem.backcolor;
		else if(backmode!=0)
			fillcolor = this.backcolor;
		for(int i=0; i<len; i++){
			mTmpRect.set(x-rr, y-rr, x+rr, y+rr);
			getCanvas().drawCircle(mTmpRect, fillcolor, width, backcolor);
			x += txtsize+padstep;
		}
		getCanvas().setClipRect(cutrect);
	}
	/**
	 * Draws a circle around each character from the cut info of the last render: rlist rects when
	 * present, otherwise xlist/wlist with the shared cuty1..cuty2 band. Stroke width, stroke color
	 * and radius growth can come from the "fw", "fc" and "dr" keys in stag.
	 */
	public void drawFontCircle(int itemno, McvImageItem item)
	{
		if(itemno<0 || itemno>=txtlist.size())
			return;
		McvTextItem txtitem = txtlist.get(itemno);
		if(txtitem.tex==null || (txtitem.xlist==null&&txtitem.rlist==null))
			return;
		int backcolor = 0;
		getCanvas().getClipRect(cutrect);
		getCanvas().setClipRect(null);
		float width = 0;
		if(this.stag.contains("fw"))
			width = UDPHelper.getFloat(stag, "fw");
		if(this.stag.contains("fc"))
			backcolor = UDPHelper.getColor(stag, "fc");
		
		float drift = UDPHelper.getFloat(stag, "dr");
		// Without "dr", the radius grows by 15% of the cut height. Example: cuty1 10 and cuty2 50
		// give drift 6 and radius 26.
		if(drift==0)
			drift = (txtitem.cuty2-txtitem.cuty1)*0.15f;

		// Without "fw", the stroke is fontsize/20+0.4 truncated, for example 2 at size 40, or 1
		// when borderWidth is below 1.
		if(width==0)
		{
			width = (int) ((txtitem.fontsize==0?this.fontsize:txtitem.fontsize) / 20 + 0.4f);
			if(borderWidth<1)
				width = 1;
		}
		
		if(backcolor==0 && txtitem.isItemProp)
			backcolor = txtitem.fontcolor;
		if(backcolor==0)
			backcolor = this.fontcolor;
		
		int fillcolor = 0;
		if(txtitem.backmode!=0)
			fillcolor = txtitem.backcolor;
		else if(backmode!=0)
			fillcolor = this.backcolor;
		
		float dx = this.left;
		float dy = this.top;
		// Cut positions are relative to the text picture, so they are moved by where the image
		// item places it, or by the box corner when no item is given.
		if(item!=null)
		{
			this.mTmpRect.setWH(this.left, this.top, this.width, this.height);
			item.refreshRect(mTmpRect);
			dx = mTmpRect.left;
			dy = mTmpRect.top;
		}
		if(txtitem.rlist!=null){
			for(int i=0; i<txtitem.rlist.length; i++){
				TGtRect rc = txtitem.rlist[i];
				float x = rc.left + rc.width()/2;
				float y = rc.top + rc.height()/2;
				float rr = rc.height()/2 + drift;
				x += dx;
				y += dy;
				mTmpRect.set(x-rr, y-rr, x+rr, y+rr);
				getCanvas().drawCircle(mTmpRect, fillcolor, width, backcolor);
			}
		}
		else{
			for(int i=0; i<txtitem.wlist.length; i++){
				float x = txtitem.xlist[i]+txtitem.wlist[i]/2;
				float y = (txtitem.cuty1+txtitem.cuty2)/2;
				float rr = (txtitem.cuty2-txtitem.cuty1)/2 + drift;
				x += dx;
				y += dy;
				mTmpRect.set(x-rr, y-rr, x+rr, y+rr);
				getCanvas().drawCircle(mTmpRect, fillcolor, width, backcolor);
			}
		}
		getCanvas().setClipRect(cutrect);
	}
	/**
	 * GL texture for font_backimg, created on first use in drawFontBackImage and freed in release.
	 */
	int texFontBackImg = 0;
	/**
	 * Same placement as drawFontCircle, but draws font_backimg as a square behind each character.
	 * Zero-width entries and spaces are skipped, and '|' is removed so the character indices match
	 * the drawn text.
	 */
	public void drawFontBackImage(int itemno, McvImageItem item)
	{
		if(itemno<0 || itemno>=txtlist.size())
			return;
		McvTextItem txtitem = txtlist.get(itemno);
		if(txtitem.xlist==null&&txtitem.rlist==null)
			return;
		if(this.font_backimg.length()==0)
			return;
		if(texFontBackImg==0){
			String file = this.getMediaFile(font_backimg, this.getMcv().getDir());
			if(file.length()==0){
				return;
			}
			this.texFontBackImg = g.getEglHelper().createTextureByBmp(file);
			if(texFontBackImg==0)
				return;
		}
		int backcolor = 0;
		getCanvas().getClipRect(cutrect);
		getCanvas().setClipRect(null);
		float width = 0;
		if(this.stag.contains("fw"))
			width = UDPHelper.getFloat(stag, "fw");
		if(this.stag.contains("fc"))
			backcolor = UDPHelper.getColor(stag, "fc");
		
		float drift = UDPHelper.getFloat(stag, "dr");
		if(drift==0)
			drift = (txtitem.cuty2-txtitem.cuty1)*0.15f;

		if(width==0)
		{
			width = (int) ((txtitem.fontsize==0?this.fontsize:txtitem.fontsize) / 20 + 0.4f);
			if(borderWidth<1)
				width = 1;
		}
		
		if(backcolor==0 && txtitem.isItemProp)
			backcolor = txtitem.fontcolor;
		if(backcolor==0)
			backcolor = this.fontcolor;
		
		int fillcolor = 0;
		if(txtitem.backmode!=0)
			fillcolor = txtitem.backcolor;
		else if(backmode!=0)
			fillcolor = this.backcolor;
		
		float dx = this.left;
		float dy = this.top;
		if(item!=null)
		{
			this.mTmpRect.setWH(this.left, this.top, this.width, this.height);
			item.refreshRect(mTmpRect);
			dx = mTmpRect.left;
			dy = mTmpRect.top;
		}
		String txt = txtitem.getTxt();
		txt = txt.replace("|", "");
		int textlen = txt.length();
		if(txtitem.rlist!=null){
			for(int i=0; i<txtitem.rlist.length; i++){
				TGtRect rc = txtitem.rlist[i];
				if(rc.width()==0)
					continue;
				if(i<textlen && txt.charAt(i)==' ')
					continue;
				float x = rc.left + rc.width()/2;
				float y = rc.top + rc.height()/2;
				float rr = rc.height()/2 + drift;
				x += dx;
				y += dy;
				mTmpRect.set(x-rr, y-rr, x+rr, y+rr);
				getCanvas().drawRect(texFontBackImg, this.mTmpRect, null, 3);
			}
		}
		else{
			for(int i=0; i<txtitem.wlist.length; i++){
				if(txtitem.wlist[i]==0)
					continue;
				if(i<txt.length() && txt.charAt(i)==' ')
					continue;
				float x = txtitem.xlist[i]+txtitem.wlist[i]/2;
				float y = (txtitem.cuty1+txtitem.cuty2)/2;
				float rr = (txtitem.cuty2-txtitem.cuty1)/2 + drift;
				x += dx;
				y += dy;
				mTmpRect.set(x-rr, y-rr, x+rr, y+rr);
				getCanvas().drawRect(texFontBackImg, this.mTmpRect, null, 3);
			}
		}
		getCanvas().setClipRect(cutrect);
	}
	StringBuilder tkey = new StringBuilder(100);
	/**
	 * Fetches one stock field (infopara1) for a symbol and formats it. Where g.isSyncNull() and
	 * g.ishead() are both false, it returns null and leaves the text to sync. The symbol depends
	 * on the field type: key-from types use infopara3 with row inforow−1, key-row types use the
	 * row index itself, and others use infopara3 with ".SH" turned into ".SS" (ABC.SH becomes
	 * ABC.SS).
	 */
	String RefreshInfoStock(String mask){
		if(this.infopara1.length()==0)
			return null;
		StockInfoType type = StockHelper.getStockType(mask);
		String symbol = infopara3;
		int row = -1;
		if(StockHelper.isKeyFrom(type)){
			symbol = infopara3;
			row = inforow-1;
		}else if(StockHelper.isKeyRow(type)){
			tkey.setLength(0);
			tkey.append(inforow-1);
			symbol = tkey.toString();
		}else{
			if(this.infopara3.length()==0)
				return null;
			int pos = symbol.indexOf(".SH");
			if(pos>0)
				symbol = this.infopara3.substring(0,pos) + ".SS";
		}
		
		// The symbol "row" shows the row number itself without asking the service.
		if(symbol.equals("row"))
			return String.valueOf(inforow);
		
		if(g.getMcsvr()==null)
			return null;
		if(!g.isSyncNull() && !g.ishead()){
			return null;
		}
		
		if(type==StockInfoType.emStockNull)
			return null;
		StockInfo stock = g.getMcsvr().getStockService(type);
		if(stock==null)
			return null;
		
		// Outside a list box, the service timeout follows the page's data-source timeout for
		// infomask, in milliseconds.
		if (!isInListBox())
			stock.setStockTimeout((int) (this.parentPage.getDataSourceTimeoutSec(infomask)*1000));
		String value = stock.getStockInfo(symbol, this.infopara1, row);
		if(value==null)
		{
			stock.getStockState();
			return null;
		}
		
		// px_change decides the up/down color. For plain stocks, where g.ismember() is false, it
		// comes from the px_change field, or from the value itself when infopara2 starts with 'F'.
		double px_change = 0;
		if(!g.ismember() && type==StockInfoType.emStock){
			String s = stock.getStockInfo(symbol, "px_change");
			if(s!=null && s.length()>0)
				px_change = sa.s2d(s);
			else if(infopara2.length()>0 && infopara2.charAt(0)=='F')
				px_change = sa.s2d(value);
		}
		
		value = refreshInfoValueStock(value, symbol, px_change);
		return value;
	}

	public String refreshInfoValue(String value, String para, double px_change){
		if(infotype.equals(Mc_MaskType_stock)){
			value = refreshInfoValueStock(value, para, px_change);
		}
		return value;
	}
	/**
	 * Maps the infopara2 format to a code. Upper-case codes 1–7 mark the value as a number so
	 * refreshInfoValueStock colors it; lower-case codes 8–14 format the same way without color.
	 * 15–17 are one-decimal scaled forms, and 18–20 cut text. -1 leaves the value as it is.
	 */
	int getInfoPara2Format(){
		if(infopara2.equals("F2"))
			return 1;
		if(infopara2.equals("F4"))
			return 2;
		if(infopara2.equals("F2%"))
			return 3;
		if(infopara2.equals("N%"))
			return 4;
		if(infopara2.equals("N"))
			return 5;
		if(infopara2.startsWith("N4"))
			return 6;
		if(infopara2.startsWith("N8"))
			return 7;
		if(infopara2.equals("f2"))
			return 8;
		if(infopara2.equals("f4"))
			return 9;
		if(infopara2.equals("f2%"))
			return 10;
		if(infopara2.equals("n%"))
			return 11;
		if(infopara2.equals("n"))
			return 12;
		if(infopara2.startsWith("n4"))
			return 13;
		if(infopara2.startsWith("n8"))
			return 14;
		if(infopara2.startsWith("f4.1"))
			return 15;
		if(infopara2.startsWith("f8.1"))
			return 16;
		if(infopara2.startsWith("f10.1"))
			return 17;
		if(infopara2.equals("ID"))
			return 18;
		if(infopara2.equals("D"))
			return 19;
		if(infopara2.equals("T"))
			return 20;
		return -1;
	}
	/**
	 * Formats value by the cached code, appends any suffix written between '<' and '>' in
	 * infopara2, and for number codes sets the font color from the sign of px_change. A null value
	 * gives "".
	 */
	public String refreshInfoValueStock(String value, String para, double px_change){
		if(value==null)
			return "";
		if(para2Index<0){
			para2Index = getInfoPara2Format();
		}
		boolean IsNum = false;
		switch(para2Index){
		case 1:
			value = String.format("%.2f", sa.s2d(value));
			IsNum = true;
			break;
		case 2:
			value = String.format("%.4f", sa.s2d(value));
			IsNum = true;
			break;
		case 3:
			value = String.format("%.2f%%", sa.s2d(value));
			IsNum = true;
			break;
		case 4:
			value = String.format("%.0f%%", sa.s2d(value));
			IsNum = true;
			break;
		case 5:
			value = String.format("%.0f", sa.s2d(value));
			IsNum = true;
			break;
		// Codes 6 and 13 divide by 10,000, and 7 and 14 by 100,000,000. Example: "1234567" with
		// code 6 gives "123".
		case 6:
			value = String.format("%.0f", sa.s2d(value)/10000);
			IsNum = true;
			break;
		case 7:
			value = String.format("%.0f", sa.s2d(value)/1e8);
			IsNum = true;
			break;
		case 8:
			value = String.format("%.2f", sa.s2d(value));
			break;
		case 9:
			value = String.format("%.4f", sa.s2d(value));
			break;
		case 10:
			value = String.format("%.2f%%", sa.s2d(value));
			break;
		case 11:
			value = String.format("%.0f%%", sa.s2d(value));
			break;
		case 12:
			value = String.format("%.0f", sa.s2d(value));
			break;
		case 13:
			value = String.format("%.0f", sa.s2d(value)/10000);
			break;
		case 14:
			value = String.format("%.0f", sa.s2d(value)/1e8);
			break;
		case 15:
			value = String.format("%.1f", sa.s2d(value)/10000);
			break;
		case 16:
			value = String.format("%.1f", sa.s2d(value)/1e8);
			break;
		// Code 17 divides by 100,000,000 and then by 10 more, one decimal kept.
		case 17:
			value = String.format("%.1f", sa.s2d(value)/1e8*0.1);
			break;
		case 18:
			{
				int pos = value.indexOf('.');
				if(pos>=0)
					value = value.substring(0, pos);
			}
			break;
		case 19:
			{
				int pos = value.indexOf(' ');
				if(pos>=0)
					value = value.substring(0, pos);
			}
			break;
		case 20:
			{
				int pos = value.indexOf(' ');
				if(pos>=0)
					value = value.substring(pos+1);
			}
			break;
		}
		// Example: with infopara2 "N4<x>", the value "50000" becomes "5x".
		int pos = infopara2.indexOf('<');
		if(pos>=0){
			int pos2 = infopara2.indexOf('>');
			if(pos2>pos){
				value += infopara2.substring(pos+1, pos2);
			}
		}
		
		if(IsNum)
		{
			if(px_change>0)
				setFontColor(-4194304);
			else if(px_change<0)
				setFontColor(-16740320);
			else
				setFontColor(-986896);
		}
		return value;
	}

	@Override
	public int getFontColorForAni() {
		return fontcolor;
	}
	@Override
	public int getBackColorForAni() {
		return backcolor;
	}


	@Override
	public float getFontSizeForAni() {
		return fontsize;
	}
	@Override
	public int getStokeColorForAni() {
		return this.strokecolor;
	}


	@Override
	public int getLightColorForAni() {
		return lightcolor;
	}


	@Override
	public int getShadowColorForAni() {
		return this.shadowcolor;
	}


	@Override
	public void onFrameCmd(McvImageFrame frame)
	{
		// On a play-next command, past the last item the box ends; it wraps to 0 when repeating,
		// otherwise it hides unless the page is at its end, and no item is shown.
		if(frame.action==McvImageFrame.DrawAction.daPlayNextItem)
		{
			int itemno = curitemno+1;
			if(itemno>=txtlist.size())
			{
				//循环续 回到0，无循环续 到结束
				setPlayEnd(true);
				if(mIsRepeat)
					itemno = 0;
				else if(!isAtPageEnd())
					this.setHide(true);
			}
			if(itemno<txtlist.size())
			{
				showitem(itemno, 0);
			}
		}
	}

	/**
	 * Scales fepara1 for the effect ordinals listed, so widths follow a size change; other effects
	 * are left alone.
	 */
	public void ResizeEffect(float scale){
		switch(fontEffect.ordinal()){
		case 1:
		case 2:
		case 3:
		case 4:
		case 8:
		case 9:
		case 10:
			fepara1 = (int)(fepara1*scale);
			break;
		default:
			break;
		}
	}
	
	/**
	 * At exactly 90° the client rect is the box turned about its center. Example: a 200×50 box at
	 * (0,0) gives the rect (75,−75)–(125,125).
	 */
	public void refreshClientRect90(){
		if(angle==90){
			float cx = left + width/2;
			float cy = top + height/2;
			float x1 = cx - height/2;
			float y1 = cy - width/2;
			clientRect = new RectF(x1, y1, x1+height, y1+width);
		}
	}
	
	public boolean isKeepFontSize(){
		return (this.IsAniMoveX() || editmode.indexOf("keepfontsize;")>=0);
	}
	@Override
	public boolean isShow() {
		if(visible==0||alpha==0)
			return false;
		if(imgview!=null){
			if(imgview.visible==0||imgview.alpha==0)
				return false;
		}
		return true;
	}

	@Override
	public McvObj getSubObj() {
		if(imgview!=null)
			return imgview;
		return null;
	}

	@Override
	public boolean isVisible()
	{
		if(imgview!=null && !imgview.isVisible())
			return false;
		return super.isVisible();
	}

	@Override
	public TGtRect getLastAniRect()
	{
		if(imgview!=null)
			return this.imgview.getLastAniRect();
		return null;
	}

	@Override
	public void setPlayEnd(boolean IsPlayEnd)
	{
		super.setPlayEnd(IsPlayEnd);
		if(imgview!=null)
			imgview.setPlayEnd(IsPlayEnd);
	}

	McvImageBox getImageBoxInner(){
		return imgview;
	}

	/**
	 * On a McBox player the ratio changes the level: −1 at 0.5 or less, +1 from 1.8, +2 from 3.5.
	 * Otherwise ring moves go up 1 from scale 3 and 2 from scale 5. Straight moves multiply the
	 * speed factor by the scale along their axis, swapped at 90°. Example: level 2 (factor 1) with
	 * scaleX 2.5 becomes level 3.
	 */
	public void resizeSpeedLv(float scaleX, float scaleY, float radio) {
		if(g.getPlayer()!=null && g.getPlayer().isMcBox()){
			if(radio<=0.5f){
				speedLevel--;
			}else if(radio>=3.5f){
				speedLevel+=2;
			}else if(radio>=1.8f){
				speedLevel++;
			}
		}else{
			if((animode==TextAni.AniMode.aniTxtRingMoveXR || animode==TextAni.AniMode.aniTxtRingMoveX))
			{
				if(scaleX>=5.0f)
					this.speedLevel+=2;
				else if (scaleX>=3.0f)
					this.speedLevel++;
			
			}else
			{				
					if(animode==TextAni.AniMode.aniTxtMoveLeft || animode==TextAni.AniMode.aniTxtMoveRight){
						float speed = this.getMoveSpeedLevel(speedLevel);
						speedLevel = this.getSpeedLevelMove(speed*(angle==90?scaleY:scaleX));
					}
					if(animode==TextAni.AniMode.aniTxtMoveUp || animode==TextAni.AniMode.aniTxtMoveDown){
						float speed = this.getMoveSpeedLevel(speedLevel);
						speedLevel = this.getSpeedLevelMove(speed*(angle==90?scaleX:scaleY));
					}
				
			}
		}
		
	}
	/**
	 * Adds the box font and each item's font once each, skipping empty names.
	 */
	public void getFontList(ArrayList<String> fontlist){
		if(this.fontname.length()>0 && sa.findStringItem(fontlist, fontname)<0)
			fontlist.add(fontname);
		for(int i=0; i<this.txtlist.size(); i++){
			String itemfont = this.txtlist.get(i).fontname;
			if(itemfont.length()>0  && sa.findStringItem(fontlist, itemfont)<0)
				fontlist.add(itemfont);
		}
	}


	public void refreshTxtImg(boolean keepzoom){
		if (this.drawmode==1)
		{
			ReCreateTxtImage(-1, true, keepzoom);
		}
	}

	/**
	 * -1 means every item; any other value means that item only. Nothing is done in drawmode 0.
	 */
	public boolean ReCreateTxtImage(int itemno, boolean IsData, boolean IsAdjustBox){
		if(this.drawmode==0)
			return false;
		int i=itemno;
		int j=txtlist.size()-1;
		if (itemno!=-1)
		{
			j = itemno;
		}else
			i = 0;
		for (int ii=i; ii<=j; ii++)
			ReCreateTxtImageSrc(ii,IsData,IsAdjustBox);
		return true;
	}
	
	/**
	 * Draws one item's text into a bitmap, saves it to the item's img path and points the matching
	 * image item at that file. It may grow the box, move animation frames, request a restart, or
	 * switch to drawmode 0 when the text is too wide.
	 */
	public boolean ReCreateTxtImageSrc(int itemno, boolean IsData, boolean IsAdjustBox){
		// The first call records the current geometry as the original one that later width
		// adjustments center on.
		if (width0==0)
		{
			width0=width;
			left0=left;
			height0=height;
			top0=top;
		}
		
		float fontsize = this.getTrueSize();
		Paint paint=new Paint();
		paint.setTextSize(fontsize);
		
		Bitmap destbmp = null;
		Canvas destcanvas = null;
		
		McvTextItem item = txtlist.get(itemno);
		if(item==null)
			return false;
		// One 2048×512 bitmap and canvas are kept and reused for every item; release recycles it.
		if(m_txtbmp==null)
		{
			m_txtbmp = Bitmap.createBitmap(2048, 512, Bitmap.Config.ARGB_8888);
			m_txtcanvas = new Canvas(m_txtbmp);
		}
		destbmp = m_txtbmp;
		destcanvas = m_txtcanvas;
		
		final char[] txt=item.getTxt().toCharArray();
		Typeface typeface = null;
		if(Mcv.IsDefaultFont(fontname)){
			typeface = Typeface.DEFAULT;
			paint.setTypeface(typeface);
		}else{
			typeface = g.LoadFont(fontname, fontfile);
			if(typeface!=null){
				paint.setTypeface(typeface);
			}else{
				typeface = Typeface .DEFAULT;
				paint.setTypeface(typeface);
			}
		}
		paint.setColor(fontcolor);
		
		TGtRect orgRect = new TGtRect();
		orgRect.set(0, 0, width, height);
		
		float fontsize2 = fontsize;
		boolean IsSacle = false;
		TGtRect dstRect = orgRect;
		// A zoom below 1 draws everything larger by 1/zoom and scales it down when saving.
		// Example: zoom 0.5 doubles the rect and the font (21.28 becomes 42.56). Any other zoom is
		// treated as 1.
		if(item.zoom<1 && IsData && item.zoom>0){
			IsSacle = true;
			dstRect = new TGtRect(orgRect);
			float scale = 1f/item.zoom;
			dstRect.left *= scale;
			dstRect.top *= scale;
			dstRect.right *= scale;
			dstRect.bottom *= scale;
			fontsize2 = fontsize*scale;
			paint.setTextSize(fontsize2);
		}else{
			paint.setTextSize(fontsize2);
			item.zoom = 1;
		}
		
		boolean IsCreateTxtImg = true;
		if(txt.length>0){
			if (charimg.length()>0){
				destcanvas.drawColor(0, PorterDuff.Mode.CLEAR);
				if(DrawTxtCharImg(destcanvas, item.getTxt(), dstRect))
					IsCreateTxtImg = false;
			}
			if(IsCreateTxtImg)
			{
				int len = 0;
				float padleft = 0;
				float txth = DrawUtils.getTextHeight(paint);
				// Horizontally moving text gets one text height of blank space on the left, which
				// is later kept in the saved width.
				if(IsAniMoveX()){
					padleft = txth;
					dstRect.left += txth;
					len = 1;
				}
				
				float rectw = paint.measureText(item.getTxt());
				if(this.fontvertical==1){
					rectw = DrawUtils.getTextHeight(paint, item.getTxt());
				}
				rectw += padleft;
				// Text wider than 2000 but lower than 256 draws on a temporary 4096×256 bitmap;
				// past 4096 the item cannot be drawn this way and the box falls back to run-time
				// rendering.
				if(rectw>2000 && txth<256)
				{
					
					if(rectw>4096)
					{
						this.setdrawmode0();
						return false;
					}
					else
					{
						destbmp = Bitmap.createBitmap(4096, 256, Bitmap.Config.ARGB_8888);
						if(destbmp!=null)
						{
							destcanvas = new Canvas(destbmp);
						}else
							destbmp = m_txtbmp;
					}
				}
				
				CreateTxtImage(destbmp, destcanvas, paint, item.getTxt(), dstRect);
				if(len==1){
					float w = dstRect.width();
					float x = dstRect.left;
					dstRect.left = 0;
					dstRect.right = (int) (x+w);
				}
			}
			
			if(IsSacle)
				orgRect.set(dstRect);
		}else{
			// Empty text saves a cleared 8×8 picture.
			destcanvas.drawColor(0, PorterDuff.Mode.CLEAR);
			orgRect.set(0,0,8,8);
		}
		
		
		// The box grows in height around its center when the picture is taller. Frames of position
		// animations (getAniPos 1) move and stretch in proportion. Example: height 100 and picture
		// 140 give dy −20 and dh 40, so a 100-high frame moves up 20 and grows by 40.
		if(IsAdjustBox)
		{
			int w = (int)(orgRect.width()*item.zoom);
			int h = (int)(orgRect.height()*item.zoom);
			if(txt.length>0){
				float cx = left0+width0/2;
				float cy = this.top+this.height/2-h/2;
				float dy = cy - top;
				float dh = h - this.height;
				for(int i=0; i<this.anilist.size(); i++){
					FrameAni ani = this.anilist.get(i);
					if(ani==null || ani.getAniPos()!=1)
						continue;
					for(int j=0; j<ani.getFrameCount(); j++){
						McvImageFrame frame = ani.getFrame(j);
						if(frame.height==0){
							frame.top += dy;
							frame.height = 0;
						}else{
							frame.top += frame.height*dy/height;
							frame.height += frame.height*dh/height;
						}
					}
				}
				
				if(h > this.height)
				{
					this.top = cy;
					this.height = h;
				}
				// Text wider than 1.1 times the canvas (height when vertical) is left to scroll,
				// with speed at least 2 and a restart, unless the box is in a group. Narrower but
				// wider-than-original text widens the box around its original center unless it
				// moves sideways.
				boolean IsLarge = (this.fontvertical==1 ? w>(int)(getMcv().m_mcvheight*1.1f): w>(int)(getMcv().m_mcvwidth*1.1f));
				if(IsLarge)
				{
					if(group==null){
						if(this.speedLevel<2)
							speedLevel = 2;
						this.IsNeedStart = true;
					}
				}else if(w>width0 && !IsAniMoveX()){
					this.left = cx - w/2;
					this.width = w;
				}

				if(imgview!=null)
					imgview.setPos(this.left, top, this.width, height);
			}
		}
		
		String path = McFileUtils.makeMediaFile(item.img, this.getMcv().getDir());
		boolean IsOk = false;
		// With zoom, the drawn area is cut out and scaled back to its on-screen size before
		// saving, and zoom is reset to 1.
		if(item.zoom!=1){
			Bitmap dstbmp0 = BmpUtils.cutBitmap(destbmp, orgRect.toRect());
			Bitmap newsize = Bitmap.createScaledBitmap (dstbmp0, (int)(orgRect.width()*item.zoom), (int)(orgRect.height()*item.zoom), true);
			item.zoom = 1;
			IsOk = BmpUtils.saveBitmap(newsize, path);
			newsize.recycle();
			dstbmp0.recycle();
		}else{
			IsOk = BmpUtils.saveBitmap(destbmp, orgRect.toRect(), path);
		}
		if(IsOk){
			if(imgview!=null)
			{
				McvImageItem imgitem;
				if (itemno<imgview.imglist.size())
				{
					imgitem = imgview.getImageItem(itemno);
				}else
					imgitem = (McvImageItem) imgview.newItem();
				imgitem.file = path;
				imgitem.zoom = item.zoom;
			}
		}
		// Only the temporary wide bitmap is recycled; the shared one is kept.
		if (destbmp!=m_txtbmp)
		{
			if(destbmp!=null)
				destbmp.recycle();
		}
		return true;
	}
	
	Bitmap m_txtbmp = null;
	Canvas m_txtcanvas = null;
	private McvCharImg cfont = null;
	/**
	 * Loads the glyph sheet once; a failed load leaves cfont null so the next call tries again.
	 * Each known character is scaled to the rect height, keeping its aspect, and placed left to
	 * right; unknown characters are skipped. rcTxt.right is set to the total width drawn.
	 */
	private boolean DrawTxtCharImg(Canvas canvas, String txt, TGtRect rcTxt){
		if(charimg.length()==0)
			return false;
		if(cfont==null){
			cfont = new McvCharImg();
			String file = McFileUtils.getMediaFile(charimg, getMcv().getDir());
			boolean IsOk = cfont.init(file);
			if(!IsOk){
				cfont = null;
				return false;
			}
		}
		Rect rc1 = new Rect();
		Rect rc2 = new Rect();
		float x = rcTxt.left;
		float y = rcTxt.top;
		float rchmax = 0;
		for(int i=0; i<txt.length(); i++){
			boolean IsOk = cfont.getCharRect(txt.charAt(i), rc1);
			if(!IsOk)
				continue;
			float h1 = rcTxt.height();
			if(h1>rchmax)
				rchmax = h1;
			// Example: a 20×20 glyph at rect height 40 becomes 40 wide, so three glyphs give a
			// width of 120.
			float w2 = rc1.width()*h1/rc1.height();
			int xx = (int)x;
			x += w2;
			rc2.set(xx, (int)y, (int)(x), (int)(y+h1));
			canvas.drawBitmap(cfont.bmpchar, rc1, rc2, null);
		}
		x = x - rcTxt.left;
		rcTxt.right = x;
		return true;
	}
	/**
	 * Sets paint options, the vertical flag when the first character is above 255, and the number
	 * font, then draws with the current fontEffect using default widths and colors when its fepara
	 * slots are 0. The vertical flag and number font are reset at the end so later drawing is not
	 * affected.
	 */
	private void CreateTxtImage(Bitmap dstbmp, Canvas dstcanvas, Paint paint, String szTxt, TGtRect rcTxt){
		float size = paint.getTextSize();
		paint.setAntiAlias(true);
		if(scaleX!=0)
			paint.setTextScaleX(scaleX);
		if(this.italic)
			paint.setTextSkewX(-0.25f);
		if(szTxt.length()>0 && szTxt.charAt(0)>255){
			DrawUtils.setFontVertical(fontvertical);
		}
		if(this.numcolor!=0 || this.numsize!=0){
			int color = this.numcolor;
			if(color==0)
				color = this.fontcolor;
			float size1 = this.numsize==0?size:numsize*1.33f;
			DrawUtils.beginNumFont(color, size1);
		}
		System.out.println("set text : " + szTxt);
		switch(this.fontEffect)
		{
		case feLight:
			{
				int color = this.fepara2;
				if(color==0)
					color = Color.WHITE;
				// Glow width defaults to size/8 and is at least 1.5.
				float width = fepara1;
				if(width==0){
					width = size/8;
					if(width<1.5f)
						width = 1.5f;
				}
				DrawUtils.DrawTxt_Shadow(dstbmp, dstcanvas, paint, szTxt, rcTxt
						, 0, 0, width, color);
			}
			break;
		case feShadow:
			{
				int color = this.fepara2;
				if(color==0)
					color = Color.argb(160,0,0,0);
				// Example at size 24: stroke 2.8 and shadow offset 8 in both directions, unless
				// fepara3 sets the offset.
				float w = size/12+0.8f;
				if(w<1)
					w = 1;
				float dx = this.fepara3;
				if(dx==0)
					dx = size/3;
					
				DrawUtils.DrawTxt_Shadow(dstbmp, dstcanvas, paint, szTxt, rcTxt, dx, dx, w, color);
			}
			break;
		case feGold:
			{
				// fepara1 picks one of four color sets for a vertical fade. Sets 2 and 3 set width
				// to 0, so no outline is drawn; the others add an outline width of size/60+0.8
				// truncated and at least 1.
				int width = (int) (size/60+0.8f);
				if(width==0)
					width = 1;
				
				int color0 = Color.rgb(255, 248, 248);//上
				int color1 = Color.rgb(128, 32, 0);
				int color2 = Color.rgb(255, 228, 128);//下
				int color3 = Color.rgb(180, 120, 30);
				if(this.fepara1==1){
					color0 = Color.rgb(231, 236, 242);//上
					color1 = Color.rgb(50, 66, 80);
					color2 = Color.rgb(220, 226, 240);//下
					color3 = Color.rgb(52, 72, 96);
					DrawUtils.DrawTxt_Fade(dstbmp, dstcanvas, paint, szTxt, rcTxt, color0, color2, false, color1, 5);
				}
				else if(this.fepara1==2){
					color0 = -8231154;
					color1 = -12245245;
					color2 = -3928;
					DrawUtils.DrawTxt_Fade(dstbmp, dstcanvas, paint, szTxt, rcTxt, color0, color1, false, color2, 1);
					color3 = color1;
					width = 0;
				}else if(this.fepara1==3){
					color0 = -7568538;
					color1 = -13093594;
					color2 = -395535;
					DrawUtils.DrawTxt_Fade(dstbmp, dstcanvas, paint, szTxt, rcTxt, color0, color1, false, color2, 1);
					color3 = color1;
					width = 0;
				}
				else
					DrawUtils.DrawTxt_Fade(dstbmp, dstcanvas, paint, szTxt, rcTxt, color0, color2, false, color1, 5);
				if(width!=0 && width>0)
					DrawUtils.DrawTxt_LunKuo(dstbmp, dstcanvas, paint, szTxt, rcTxt, width, color3, false);
			}
			break;
		case feNull:
			// Without an effect, a foreimg fills the glyphs with that image, found in the media
			// folder or else the player's media/eff folder; an image found in neither means no
			// text is drawn.
			if(foreimg.length()!=0){
				String txtimg = getMediaFile(this.foreimg, getMcv().getDir());
				if(txtimg.length()==0){
					txtimg = g.getPlayer().getMcPath() + "/media/eff/" + McFileUtils.GetFileName(this.foreimg);
					if(!McFileUtils.IsExists(txtimg))
						txtimg = "";
				}
				if(txtimg.length()>0)
					DrawUtils.DrawTxt_FillImg(dstbmp, dstcanvas, paint, szTxt, rcTxt, txtimg);
			}else
				DrawUtils.DrawTxt_Null(dstbmp, dstcanvas, paint, szTxt, rcTxt);
			break;
		case feFillImg://环绕
			{
				// With no foreimg, backimg from the media folder fills the glyphs instead.
				String txtimg = this.foreimg;
				if(txtimg.length()==0){
					txtimg = getMediaFile(this.backimg, getMcv().getDir());
					DrawUtils.DrawTxt_FillImg(dstbmp, dstcanvas, paint, szTxt, rcTxt, txtimg);
				}else
				{
					txtimg = getMediaFile(txtimg, getMcv().getDir());
					if(txtimg.length()==0){
						txtimg = g.getPlayer().getMcPath() + "/media/eff/" + McFileUtils.GetFileName(this.foreimg);
						if(!McFileUtils.IsExists(txtimg))
							txtimg = "";
					}
					if(txtimg.length()>0)
						DrawUtils.DrawTxt_FillImg(dstbmp, dstcanvas, paint, szTxt, rcTxt, txtimg);
				}
			}
			break;
		case feLunKuo:
			{
				// Outline width defaults to size/16+0.8 truncated, for example 2 at size 32; the
				// color defaults to black.
				int w2 = this.fepara1;
				if(w2==0)
					w2 = (int) (size/16+0.8f);
				int color = this.fepara2;
				if(color==0){
					color = Color.BLACK;
				}
				
				DrawUtils.DrawTxt_LunKuo(dstbmp, dstcanvas, paint, szTxt, rcTxt, w2, color, true);
			}
			break;
		case fe3D:
			{
				// Depth defaults to size/8+2, at least 4, doubled when fepara4 is 8; the side
				// color defaults to the font color blended and darkened.
				int width = this.fepara1;
				if(width==0){
					width = (int) (size/8+2);
					if(width<4)
						width = 4;
					if(this.fepara4==8)
						width *= 2;
				}
				int color = this.fepara2;
				if(color==0){
					color = DrawUtils.BlendColor(fontcolor, Color.rgb(250, 128, 60), 0.6f, false);
					color = DrawUtils.MulColor(color, 0.9f, false);
				}
				
				DrawUtils.DrawTxt_3D(dstbmp, dstcanvas, paint, szTxt, rcTxt, width, color, fepara3, fepara4, null);
			}
			break;
		case feFadeX://渐变色X
		{
			int style0 = this.fepara2;
			int style1 = this.fepara3;
			// When both fade colors are equal, the fade starts from the font color instead.
			if (style0==style1)
				style0=fontcolor;
			boolean IsX = true;
			int state = this.fepara5;
			DrawUtils.DrawTxt_Fade(dstbmp, dstcanvas, paint, szTxt, rcTxt, style0, style1, IsX, state, 0);
		}
		break;
		case feFadeY://渐变色Y
		{
			int style0 = this.fepara2;
			int style1 = this.fepara3;
			if (style0==style1)
				style0=fontcolor;
			boolean IsX = false;
			int state = this.fepara5;
			DrawUtils.DrawTxt_Fade(dstbmp, dstcanvas, paint, szTxt, rcTxt, style0, style1, IsX, state, 1);
		}
		break;
		case feFadeY_LunKuo:
			{
				int style0 = this.fepara2;
				int style1 = this.fepara3;
				if (style0==style1)
					style0=fontcolor;
				int state = this.fepara5;
				DrawUtils.DrawTxt_Fade(dstbmp, dstcanvas, paint, szTxt, rcTxt, style0, style1, false, state, 1);
				
				int w2 = this.fepara1;
				if(w2==0)
					w2 = (int) (size/16+0.8f);
				int color = this.fepara4;
				if(color==0){
					color = Color.BLACK;
				}
				
				DrawUtils.DrawTxt_LunKuo(dstbmp, dstcanvas, paint, szTxt, rcTxt, w2, color, false);
			}
			break;
		case feFadeY_3D:
			{
				int style0 = this.fepara2;
				int style1 = this.fepara3;
				if (style0==style1)
					style0=fontcolor;
				int state = this.fepara5;
				DrawUtils.DrawTxt_Fade(dstbmp, dstcanvas, paint, szTxt, rcTxt, style0, style1, false, state, 1);
					
				// The pixels of the faded text are read back so the 3D pass can use them when it
				// extrudes the text.
				int[] colors = DrawUtils.getBmpPixels(dstbmp, rcTxt.toRect(), 0);
				
				int width = fepara1;
				if(width==0){
					width = (int) (size/8+2);
					if(width<4)
						width = 4;
					if(this.fepara4==8)
						width *= 2;
				}
				
				int fillcolor = DrawUtils.MulColor(style0, 0.8f, false);
				int wcolor = DrawUtils.MulColor(style1, 0.7f, false);
				
				DrawUtils.DrawTxt_3D(dstbmp, dstcanvas, paint, szTxt, rcTxt, width, fillcolor, wcolor, fepara4, colors);
			}
			break;
		case feEmpty:
			// This effect clears backmode and passes backcolor to the draw.
			this.backmode = 0;
			DrawUtils.DrawTxt_Empty(dstbmp, dstcanvas, paint, szTxt, rcTxt, backcolor);
			break;
		default:
			DrawUtils.DrawTxt_Null(dstbmp, dstcanvas, paint, szTxt, rcTxt);
			break;
		}
		if(this.numcolor!=0 || this.numsize!=0){
			DrawUtils.endNumFont();
		}
		DrawUtils.setFontVertical(0);
	}

	@Override
	public boolean isPlayEnd() {
		// A bound image box decides when this box has finished.
		if(bindImageObj!=null)
			return bindImageObj.isPlayEnd();
		return super.isPlayEnd();
	}


	@Override
	void onIPChanged() {
		// Setting infostate to 0 makes the next UpdateInfo request the weather again.
		if(infotype.equals(Mc_MaskType_weather)){
			infostate = 0;
			sa.ps("Refresh Weather!");
		}
	}
	/**
	 * Unlike newItem, no image item is added; a later start picks this item up.
	 */
	public McvTextItem addTxt(String str) {
		McvTextItem item = new McvTextItem(this, txtlist.size());
		item.setTxt(str);
		txtlist.add(item);
		return item;
	}
	/**
	 * Joins the items with '\n' and no trailing break, the reverse of the split in resetTxtList.
	 */
	public String getTxt()
	{
		if (txtlist==null)
		{
			return "";
		}
		String re = "";
		for (int i=0; i<txtlist.size(); i++)
		{
			if ((i+1) < txtlist.size())
				re = re + txtlist.get(i).getTxt()+"\n";
			else
				re = re + txtlist.get(i).getTxt();
		}
		return re;
	}

	public void clearTxt() {
		// Runs under the player's draw lock so a draw never walks a list that is being cleared.
		synchronized (g.getPlayer().getDrawLock())
		{
			this.curitemno = -1;
			if (imgview!=null)
			{
				imgview.release();
			}
			this.txtlist.clear();
		}
	}
	@Override
	public void updateForEditor() {
		update1();
	}
	/**
	 * The cached placeholder positions are dropped so the next refresh scans the new mask.
	 */
	public void setInfomask(String mask){
		if(this.infomask.equals(mask))
			return;
		infomask = mask;
		timeMskTag = null;
	}
	
	/**
	 * Adds foreimg and each item's effect images to the upload list, but only those that
	 * getEffFile can find.
	 */
	@Override
	public boolean onUpload(ArrayList<McvObj.TUploadMcvFileInfo> arr)
	{
		super.onUpload(arr);
		if(foreimg.length()>0){
			String file = this.getEffFile(foreimg);
			if(file.length()>0){
				this.addNeedUploadFile(arr, file, null);
			}
		}	
		for(int i=0; i<this.txtlist.size(); i++){
			if(this.txtlist.get(i).txtimg1.length()>0){
				String file = this.getEffFile(this.txtlist.get(i).txtimg1);
				if(file.length()>0)
					addNeedUploadFile(arr, file, txtlist.get(i));
			}
			if(this.txtlist.get(i).txtimg2.length()>0){
				String file = this.getEffFile(this.txtlist.get(i).txtimg2);
				if(file.length()>0)
					addNeedUploadFile(arr, file, txtlist.get(i));
			}
		
		}	
		return true;
	}
	
	/**
	 * Lookup order: the media path, then the short name in the mcv folder, then the player's
	 * media/eff folder; "" when none exists.
	 */
	String getEffFile(String filename){
		String file = this.getMediaFile(filename, mcv.getDir());
		if(!McFileUtils.IsExists(file)){
			String shortfile = McFileUtils.GetFileName(filename);
			file = (getMcv().getDir()+"/"+shortfile);
			if(!McFileUtils.IsExists(file)){
				file = g.getPlayer().getMcPath()+"/media/eff/"+shortfile;
				if(!McFileUtils.IsExists(file))
					file="";
			}
		}
		return file;
	}
	
	/**
	 * "multline" in editmode wins over vertical text; everything else counts as a single line.
	 */
	public TextAni.TxtAniGroup getTextAniGroup(){
		if(this.isMultLine())
			return TextAni.TxtAniGroup.emMultLine;
		if(this.fontvertical!=0)
			return TextAni.TxtAniGroup.emHLine;
		return TextAni.TxtAniGroup.emSingleLine;
	}
	
	public boolean isMultLine()
	{
		if(editmode.contains("multline"))
			return true;
		return false;
	}

	/**
	 * A change restarts the box so that start() regroups the items for the new mode.
	 */
	public void setTxtPageUp(int isTxtPageUp){
		if(this.isTxtPageUp==isTxtPageUp)
			return;
		this.isTxtPageUp = isTxtPageUp;
		stop();
		this.start();
	}

	/**
	 * Levels 0–5 give factors 0.25, 0.5, 1, 2, 4 and 8, each double the last; any other level
	 * gives 1.
	 */
	float getMoveSpeedLevel(int level){
		float f = 1;
		switch(level){
		case 5:
			f = 8;
			break;
		case 4:
			f = 4;
			break;
		case 3:
			f = 2;
			break;
		case 2:
			f = 1;
			break;
		case 1:
			f = 0.5f;
			break;
		case 0:
			f = 0.25f;
			break;
		}
		return f;
	}
	/**
	 * Inverse of getMoveSpeedLevel using the lower bound of each level. Example: speed 3 gives
	 * level 3, and 0 or less gives level 0.
	 */
	int getSpeedLevelMove(float speed){
		if(speed>=8)
			return 5;
		if(speed>=4)
			return 4;
		if(speed>=2)
			return 3;
		if(speed>=1)
			return 2;
		if(speed>0)
			return 1;
		return 0;
	}
}
