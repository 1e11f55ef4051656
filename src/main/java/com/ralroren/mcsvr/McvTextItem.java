/*
 * Represents one text page of a text box: the string to draw, an optional image source, animation
 * and font properties, and layout data used when rendering. The text lives in txt, or in etxt once
 * a StringEx has been set, and getTxt prefers etxt. Each setter that changes the text calls
 * setNeedRefresh(true). getPropFromParent copies style fields from the parent McvTextBox and
 * copyToParent writes them back, while copyFrom duplicates another item field by field. tex holds
 * the rendered texture: release frees it, and getTxtSuv turns its output rectangle into texture
 * coordinates.
 */
package com.ralroren.mcsvr;

import android.graphics.RectF;

public class McvTextItem extends McvItem {
	/**
	 * setTxt(String) turns null into an empty string, so this field is not null after that setter
	 * runs.
	 */
	private String txt = "";
	
	/**
	 * When non-null, this reusable buffer replaces txt as the item's text in getTxt.
	 */
	public StringEx etxt = null;
	public String img = null;
	public int imgrow = 1;
	public int imglen = 0;
	public int imgrowheight = 0;
	public int zoommode = 0;
	public String timeTag = "";
	/**
	 * Rendered texture; a copy made by copyFrom refers to the same object, and release calls its
	 * release before dropping it.
	 */
	public TxtTexture tex = null;

    public String txtvar;    //字符串型变量名
    
    // item字幕的动画属性
    public boolean isItemAni = false;
	/**
	 * These animation fields are written back to the parent by copyToParent only while isItemAni
	 * is set.
	 */
	public TextAni.AniMode animode = TextAni.AniMode.aniTxtNull;
	public String txtimg1 = "";
    public String txtimg2 = "";
	public int aniPara1 = 0;
	public int speedLv = 2;
	public int fontcolorMode = 0;//字色处理方式
	public String foreimg = "";
	
    /**
     * When true, getFontsize returns this item's own fontsize instead of the parent box's.
     */
    public boolean isItemProp = false;
    public float fontsize = 16;
	public float fontstep = 0.0f;
	public float linestep = 0.0f;
	public int fontcolor = 0xffffffff;
	public String fontname = "";
	public String fontfile = null;
	public float fontsize_oldwidth =0f;
	public float fontsize_oldheight =0f;
	public float fontsize_oldsize  =0f;
	public int fontsize_mode = 0;
	public int backmode = 0;
    public int backcolor = 0;
	public int alignx = 0;
    public int aligny = 1;
	public int strokecolor = 0; //描边色
	public int shadowcolor = 0; //阴影色
	public int lightcolor = 0;
	public boolean fillback = false; //是否填充背景
	
    public short[] wlist = null;
    public short[] xlist = null;
    public TGtRect[] rlist = null; // texture rect of each character, as TextAni.TTxtCutInfo.rlist

    public int cuty1, cuty2;
    public int rand;
	public boolean autosize;//是否自动缩放
	public float   staytime;//静止留停时间

	
	public McvTextItem(McvObj parentObj, int parentPageNo) {
		super(parentObj, parentPageNo);
	}
	
	@Override
	public String getSrcFile() {
		return img;
	}

	@Override
	public void setSrcFile(String file) {
		img = file;
	}

	@Override
	public TSrcType getSrcType() {
		return TSrcType.src_txt;
	}
	

	@Override
	public boolean CopyFrom(McvItem item,int mode){
		if(item==null) return false;

		McvTextItem item2=(McvTextItem)item;
	    this.img=item2.img;
	    this.txt=item2.txt;
	    this.zoom=item2.zoom;
	    this.zoommode=item2.zoommode;
		return true;
	}
	
	/**
	 * Applies the inherited time check to this item's timeTag.
	 */
	public boolean CheckTime() {
		return CheckTime(timeTag);
	}

	private boolean mIsNeedRefresh = true;
	public boolean isNeedRefresh() {
		return mIsNeedRefresh;
	}

	@Override
	public void setNeedRefresh(boolean isNeedRefresh) {
		this.mIsNeedRefresh = isNeedRefresh;
		if(mIsNeedRefresh) {
			if(this.parent.objtype.equals("McInfoBox")) {
	    	}
		}
	}

	public void setTxt(String atxt) {
		// equals returns false for a null argument, so null passes this check and is stored as an
		// empty string below.
		if(txt.equals(atxt))
			return;
		
		if(atxt==null)
			txt="";
		else
			txt=atxt;
		setNeedRefresh(true);
	}

	public void setTxt(StringEx atxt) {
		// The first call wraps a new StringEx around the value, later calls copy into the existing
		// buffer, and an equal value returns without a refresh.
		if(etxt == null){
			etxt = new StringEx(atxt);
		}
		else if(etxt.isEquals(atxt)){
			return;
		}
		else {
			etxt.copyFrom(atxt);
		}
		setNeedRefresh(true);
	}

	public void setTxtEx(String atxt, int acapacity) {
		if(etxt == null){
			int c = acapacity;
			// Without a positive capacity the buffer is sized at twice the text length, e.g. 10
			// characters give 20.
			if(c <= 0) c = atxt.length() * 2;
			etxt = new StringEx(c);
		}
		else if(etxt.isEquals(atxt)){
			return;
		}
		// Reached both right after creating the buffer and when the text differs from the buffer.
		etxt.set(atxt);
		setNeedRefresh(true);
	}

	public String getTxt() {
		if(etxt != null) return etxt.value();
		return txt;
	}
	@Override
	public void release() {
		if(tex != null) {
			tex.release();
			tex = null;
		}
	}

	@Override
	public void getPropFromParent() {
		if(parent == null) return;
	    isItemAni = true;
	    isItemProp = true;
	    McvTextBox p =(McvTextBox)parent;
	    fontsize = p.fontsize;
	    fontstep = p.fontstep;
	    linestep = p.linestep;
	    fontcolor = p.fontcolor;
	    fontname = p.fontname;
	    fontfile = p.fontfile;
	    backmode = p.backmode;
	    backcolor = p.backcolor;
	    alignx = p.alignx;
	    aligny = p.aligny;
    	animode = p.animode;
    	txtimg1 = p.txtimg1;
        txtimg2 = p.txtimg2;
    	aniPara1 = p.aniPara1;
    	speedLv = p.speedLevel;
		fontcolorMode = p.fontcolorMode;
		foreimg = p.foreimg;
		strokecolor = p.strokecolor;
		shadowcolor = p.shadowcolor;
		lightcolor = p.lightcolor;
		fillback = p.fillback;
	}

	@Override
	public void getPropFromParentNoFrame() {
		// The base copy runs first; a null parent skips only the extra fillback copy.
		super.getPropFromParentNoFrame();
		if(parent == null) return;
		fillback = ((McvTextBox)parent).fillback;
	}
	
	@Override
	public void copyToParent() {
		if(parent == null) return;
        McvTextBox p =(McvTextBox)parent;
        p.fontsize = fontsize;
        p.fontcolor = fontcolor;
        p.fontname = fontname;
        p.fontfile = fontfile;
        p.backmode = backmode;
        p.backcolor = backcolor;
        p.alignx = alignx;
        p.aligny = aligny;
        // Animation fields go back only when this item owns them, so the parent's animation
        // settings stay as they are otherwise.
        if(isItemAni) {
	    	p.animode = animode;
	    	p.txtimg1 = txtimg1;
	        p.txtimg2 = txtimg2;
	    	p.aniPara1 = aniPara1;
	    	p.speedLevel = speedLv;
        }
        p.fontcolorMode = fontcolorMode;
        p.foreimg = foreimg;
		p.strokecolor = strokecolor;
		p.shadowcolor = shadowcolor;
		p.lightcolor = lightcolor;
        p.fontstep = fontstep;
        p.linestep = linestep;
		p.fillback = fillback;
	}


 	/**
 	 * Converts the texture's output rectangle from pixels to 0..1 coordinates; e.g. left 64 and
 	 * width 128 in a 256-wide output give left 0.25 and right 0.75. With no texture, no rectangle
 	 * or a zero width, the full 0..1 range is used.
 	 */
 	void getTxtSuv(RectF uv) {
		RectF rf = tex != null ? tex.getTxtOutRect() : null;
 		if(tex != null && rf != null && rf.width() != 0) {
 			uv.left = rf.left / tex.getOutWidth();
 			uv.top = rf.top / tex.getOutHeight();
 			uv.right = uv.left + rf.width() / tex.getOutWidth();
 			uv.bottom = uv.top + rf.height() / tex.getOutHeight();
 		}
 		else
 			uv.set(0f, 0f, 1f, 1f);
 	}
 	/**
 	 * Uses the item's own size when isItemProp is set, otherwise the parent box's size, and falls
 	 * back to the item's field when there is no parent.
 	 */
 	float getFontsize() {
 		float fFontsize = fontsize;
 		 // 如果需要根据不同页更改fontsize，这里修改以支持
        if (isItemProp) fFontsize = fontsize;
        else {
        	if(parent == null) return fontsize;
			fFontsize = ((McvTextBox)parent).fontsize;
        }
	    return fFontsize;
 	}
 	@Override
	public void copyFrom(McvItem item){
 		super.copyFrom(item);
 		McvTextItem oitem = (McvTextItem)item;
 		txt = oitem.txt;
 		// tex is the same object as in the source item. etxt, wlist and xlist are copied into
 		// new objects.
 		etxt = oitem.etxt == null ? null : new StringEx(oitem.etxt);
 		img = oitem.img;
 		imgrow = oitem.imgrow;
 		imglen = oitem.imglen;
 		imgrowheight = oitem.imgrowheight;
 		zoommode = oitem.zoommode;
 		timeTag = oitem.timeTag;
 		tex = oitem.tex;
 		txtvar = oitem.txtvar;
 		isItemAni = oitem.isItemAni;
 		animode = oitem.animode;
 		txtimg1 = oitem.txtimg1;
 		txtimg2 = oitem.txtimg2;
 		aniPara1 = oitem.aniPara1;
 		speedLv = oitem.speedLv;
 		fontcolorMode = oitem.fontcolorMode;
 		foreimg = oitem.foreimg;
 		isItemProp = oitem.isItemProp;
 		fontsize = oitem.fontsize;
 		fontstep = oitem.fontstep;
 		linestep = oitem.linestep;
 		fontcolor = oitem.fontcolor;
 		fontname = oitem.fontname;
 		fontfile = oitem.fontfile;
 		backmode = oitem.backmode;
 		backcolor = oitem.backcolor;
 		alignx = oitem.alignx;
 		aligny = oitem.aligny;
 		strokecolor = oitem.strokecolor;
 		shadowcolor = oitem.shadowcolor;
 		lightcolor = oitem.lightcolor;
 		fillback = oitem.fillback;
 		
 		// Cleared first, so a source without lists leaves this item with none.
 		this.wlist = null;
 		if(oitem.wlist != null) {
 			wlist = new short[oitem.wlist.length];
 			System.arraycopy(oitem.wlist, 0, this.wlist, 0, oitem.wlist.length);
 		}
 		this.xlist = null;
 		if(oitem.xlist != null) {
 			xlist = new short[oitem.xlist.length];
 			System.arraycopy(oitem.xlist, 0, this.xlist, 0, oitem.xlist.length);
 		}
 		cuty1 = oitem.cuty1;
 		cuty2 = oitem.cuty2;
 		rand = oitem.rand;
 		autosize = oitem.autosize;
 		staytime = oitem.staytime;
	}

	/**
	 * Marks the style as item-owned and seeds it from the parent box, taking the back color
	 * through getBackColor rather than the field.
	 */
	public void setItemProp(){
		isItemProp=true;
		McvTextBox txtbox=(McvTextBox)this.getParent();
		this.fontcolor=txtbox.fontcolor;
		this.backcolor=txtbox.getBackColor();
		this.fontname=txtbox.fontname;
		this.fontfile=txtbox.fontfile;
		this.fontsize=txtbox.fontsize;
	}
}
