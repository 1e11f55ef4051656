package com.ralroren.mcsvr;

import java.util.ArrayList;

public class McvImageBox extends McvObj {

	static final int[] color7 = {-47616, -229632, -201924, -9126344, -13248771, -14193157, -6728194};

    public float playtime = 5;// 5 seconds
    public ImageAni.AniMode animode = ImageAni.AniMode.aniNull;
	public int speedLevel;
	public ArrayList<McvImageItem> imglist;
	private Tex txtimg1;
	private int nextitemno;// when call setnext();

	private TGtRect m_rt;
	private TGtRect m_rt1;
	McvImageItem lastsrc;
	private TGtRect m_suv;
	TGtRect st1;
	TGtRect rt1;
	AniDanzi mAniDanzi;
	
	void drawLuoZi(McvImageItem it, TGtRect rect) {
		if (it == null) {
			return;
		}
		McvTextItem txtit = it.getBindTextItem();
		if (txtit == null) {
			return;
		}
		if (txtit.xlist == null) {
			drawValidXlist(it, rect);
			return;
		}
		it.prepareTex();
		if (!it.isTexOk()) {
			return;
		}
		m_rt.setWH(left, top, width, height);
		it.refreshRect(m_rt);
		float fx = m_rt.left;
		float fy = m_rt.top;
		float ratiox = m_rt.width()/it.tex.imgw;
		float ratioy = m_rt.height()/it.tex.imgh;

		long playCount = getPlayFrameCount();

		if(playCount >= 90){
			drawRect(it, m_rt, null, 1);
			checkNext(it);
		}else{
			int len = txtit.xlist.length;

			// characters appear in three waves, every third one per wave
			for (int cc = 0; cc < 3; cc++) {
				if (!(playCount >= cc * 25))
					continue;
				for (int ii = 0; ii < len; ii++) {
					if ((ii % 3) != cc)
						continue;
					// Each wave starts 25 frames after the previous one and each character takes
					// 30 frames to settle; par is clamped to 1 after that. For example, the third
					// wave (cc = 2) starts at frame 50 and settles at 80, so everything is still
					// before the full redraw at 90.
					float par = (int)(playCount - cc * 25) / 30.0f;
					if(par > 1) par = 1;
					float w = txtit.wlist[ii] * ratiox;
					float h = (txtit.cuty2 - txtit.cuty1) * ratioy;
					// The character starts at 2.2 times its size when par is 0 and shrinks to its
					// real size when par is 1, staying centred on its final position.
					float scale = 1 + (1 - par) * 1.2f;
					float sw = w * scale;
					float sh = h * scale;
					float sx = fx + txtit.xlist[ii] * ratiox + w/2;
					float sy = fy + txtit.cuty1 * ratioy + h/2;
					m_rt1.setWH(sx - sw/2, sy - sh/2, sw, sh);

					// Texture pixel coordinates are multiplied by 1/imgw and 1/imgh to get 0..1
					// UVs, so only this character's strip of the text image is sampled.
					float ux = 1.0f / it.tex.imgw;
					float uy = 1.0f / it.tex.imgh;
					m_suv.setWH(txtit.xlist[ii] * ux,
							txtit.cuty1 * uy,
							txtit.wlist[ii] * ux,
							(txtit.cuty2 - txtit.cuty1) * uy);
					// Opacity goes from 10% to full as par goes from 0 to 1. closeDrawRectEx must
					// follow each drawRect so the effect does not leak into later draws.
					getCanvas().setDrawRectEx(0.1f + par * 0.9f);
					drawRect(it, m_rt1, m_suv, 1);
					getCanvas().closeDrawRectEx();
				}
			}
		}

		// The previous item's texture is released only after a different item has been drawn, so
		// the item currently showing keeps its texture.
		if (lastsrc != null && lastsrc != it &&  lastsrc.isTexOk()) {
			lastsrc.freeTex();
		}
	}
	
    void checkNext(McvImageItem itm) {
        {
            // A positive per-item playtime overrides the box's playtime. Both are in seconds and
            // are multiplied by 1000 to compare with the tick difference.
            float ntime = playtime;
            if (itm.playtime > 0) {
                ntime = itm.playtime;
            }
            if ((getTickCount() - this.beginItemTick) > ntime * 1000) {
                setNext();
            }
        }
    }
	void drawLuoZi2(McvImageItem it, TGtRect rect) {
		if (it == null) {
			return;
		}
		McvTextItem txtit = it.getBindTextItem();
		if (txtit == null) {
			return;
		}
		if (txtit.xlist == null) {
			drawValidXlist(it, rect);
			return;
		}
		it.prepareTex();
		if (!it.isTexOk()) {
			return;
		}
		m_rt.setWH(left, top, width, height);
		it.refreshRect(m_rt);
		float fx = m_rt.left;
		float fy = m_rt.top;
		float ratiox = m_rt.width()/it.tex.imgw;
		float ratioy = m_rt.height()/it.tex.imgh;

		long playCount = getPlayFrameCount();

		// nstep is the number of frames per character. Speed levels 1, 3, 4 and 5 give 15, 6, 4
		// and 2 frames; any other level gives 10.
		int nstep = 10;
		if(speedLevel == 1) nstep = 15;
		else if(speedLevel == 3) nstep = 6;
		else if(speedLevel == 4) nstep = 4;
		else if(speedLevel == 5) nstep = 2;
		// timeOffset counts the characters already fully shown. For example, with nstep 10 and
		// playCount 34, three characters are done, the fourth has par 0.4 and a scale of 1.72.
		int timeOffset = (int)(playCount / nstep);
		if(timeOffset >= txtit.xlist.length){
			drawRect(it, m_rt, null, 1);
			checkNext(it);
		}else {
			if(timeOffset >= 1){
				m_rt1.set(m_rt);
				// The finished characters are drawn as one clipped strip, from the left edge to
				// the end of the previous character.
				m_rt1.right = m_rt1.left + (txtit.xlist[timeOffset-1] + txtit.wlist[timeOffset-1]) * ratiox;
				m_suv.set(0, 0, 1, 1);
				m_suv.right = m_rt1.width() / m_rt.width();
				drawRect(it, m_rt1, m_suv, 1);
			}

			float par = (int)(playCount % nstep) / (float)nstep;
			if(par > 1) par = 1;
			int ii = timeOffset;
			float w = txtit.wlist[ii] * ratiox;
			float h = (txtit.cuty2 - txtit.cuty1) * ratioy;
			float scale = 1 + (1 - par) * 1.2f;
			float sw = w * scale;
			float sh = h * scale;
			float sx = fx + txtit.xlist[ii] * ratiox + w/2;
			float sy = fy + txtit.cuty1 * ratioy + h/2;
			m_rt1.setWH(sx - sw/2, sy - sh/2, sw, sh);

			float ux = 1.0f / it.tex.imgw;
			float uy = 1.0f / it.tex.imgh;
			m_suv.setWH(txtit.xlist[ii] * ux,
					txtit.cuty1 * uy,
					txtit.wlist[ii] * ux,
					(txtit.cuty2 - txtit.cuty1) * uy);
			getCanvas().setDrawRectEx(0.1f + par * 0.9f);
			drawRect(it, m_rt1, m_suv, 1);
			getCanvas().closeDrawRectEx();
		}

		if (lastsrc != null && lastsrc != it &&  lastsrc.isTexOk()) {
			lastsrc.freeTex();
		}
	}
	
	void drawWord(McvImageItem it, TGtRect rect, int wordNum, boolean bColor7) {
		if (it == null || !it.isTexOk()) {
			return;
		}
		McvTextItem txtit = it.getBindTextItem();
		if (txtit == null) {
			return;
		}
		
		// A negative wordNum, or one larger than the character count, means draw every character.
		// This method reads xlist without a null check, so callers must pass a bound text item
		// that has xlist set.
		if(wordNum < 0 || wordNum > txtit.xlist.length){
			wordNum = txtit.xlist.length;
		}
		if(wordNum <= 0){
			return;
		}
		float fx = rect.left;
		float fy = rect.top;
		float ratiox = rect.width()/it.tex.imgw;
		float ratioy = rect.height()/it.tex.imgh;

		EglRender render = g.getPlayer().getMcvRender();
		
		int ii; 
		for (ii = 0; ii < wordNum; ii++) {
			float w = txtit.wlist[ii] * ratiox;
			float h = (txtit.cuty2 - txtit.cuty1) * ratioy;

			float sw = w;
			float sh = h;
			float sx = fx + txtit.xlist[ii] * ratiox + w/2;
			float sy = fy + txtit.cuty1 * ratioy + h/2;

			int ptAni = speedLevel;
			float addx = 0, addy = 0;


			rt1.setWH(sx - sw/2 + addx, sy - sh/2 + addy, sw, sh);

			float ux = 1.0f / it.tex.imgw;
			float uy = 1.0f / it.tex.imgh;
			m_suv.setWH(txtit.xlist[ii] * ux,
					txtit.cuty1 * uy,
					txtit.wlist[ii] * ux,
					(txtit.cuty2 - txtit.cuty1) * uy);
			if(txtimg1 != null){
				// The mask coordinates are the character rectangle relative to rect, scaled to
				// 0..1, so the mask texture spans the whole box.
				st1.left = (rt1.left - rect.left) / rect.width();
				st1.right = (rt1.right - rect.left) / rect.width();

				st1.top = (rt1.top - rect.top) / rect.height();
				st1.bottom = (rt1.bottom - rect.top) / rect.height();
				getCanvas().setDrawMsk(txtimg1.texid, st1);
			}
			if (bColor7) {
				int color = color7[ii%color7.length];
				render.setDrawMulColor(color);
            }
			drawRect(it, rt1, m_suv, 1);
			getCanvas().closeDrawMsk();
		}
		// -1 is 0xffffffff, which resets the multiply colour to white so later draws are not
		// tinted.
		render.setDrawMulColor(-1);
	}
	/**
	 * 大字
	 */
	void drawDaZi(McvImageItem it, TGtRect rect) {
		if (it == null) {
			return;
		}
		McvTextItem txtit = it.getBindTextItem();
		if (txtit == null) {
			return;
		}
		if (txtit.xlist == null) {
			drawValidXlist(it, rect);
			return;
		}
		it.prepareTex();
		if (!it.isTexOk()) {
			return;
		}
		m_rt.setWH(left, top, width, height);
		it.refreshRect(m_rt);
		float fx = m_rt.left;
		float fy = m_rt.top;
		float ratiox = m_rt.width()/it.tex.imgw;
		float ratioy = m_rt.height()/it.tex.imgh;

		long playCount = getPlayFrameCount();

		int nstep = 10;
		if(speedLevel == 1) nstep = 15;
		else if(speedLevel == 3) nstep = 6;
		else if(speedLevel == 4) nstep = 4;
		else if(speedLevel == 5) nstep = 2;
		int timeOffset = (int)(playCount / nstep);

		if(timeOffset >= txtit.xlist.length){
			drawRect(it, m_rt, null, 1);
			boolean b = getTickCount() - beginItemTick > 5000;
			checkNext(it);
		}else {
			m_rt1.set(m_rt);
			// Each step reveals one more character: the strip runs from the left edge to the end
			// of the current character.
			m_rt1.right = m_rt1.left + (txtit.xlist[timeOffset] + txtit.wlist[timeOffset]) * ratiox;
			m_suv.set(0, 0, 1, 1);
			m_suv.right = m_rt1.width() / m_rt.width();
			drawRect(it, m_rt1, m_suv, 1);
		}
		if (lastsrc != null && lastsrc != it &&  lastsrc.isTexOk()) {
			lastsrc.freeTex();
		}
	}

    /**
     * 单字
     */
    void drawDanzi(McvImageItem it, TGtRect rect) {
        if (mAniDanzi != null) {
            mAniDanzi.draw(it, rect);
        }
    }
	
	/**
	 * 音贤
	 */
	void drawYinXian(McvImageItem it, TGtRect rect){
		if (it == null) {
			return;
		}
		McvTextItem txtit = it.getBindTextItem();
		if (txtit == null) {
			return;
		}
		// An empty xlist is sent to drawValidXlist because the modulo and division by the length
		// below need at least one character.
		if(txtit.xlist == null || txtit.xlist.length == 0){
			drawValidXlist(it, rect);
			return;
		}
		
		it.prepareTex();
		if (!it.isTexOk()) {
			return;
		}
		m_rt.setWH(left, top, width, height);
		it.refreshRect(m_rt);
		float fx = m_rt.left;
		float fy = m_rt.top;
		float ratiox = m_rt.width()/it.tex.imgw;
		float ratioy = m_rt.height()/it.tex.imgh;

		long playCount = getPlayFrameCount();
		
		int speed = 10;
		switch(speedLevel){
		case 0:
			speed = 60 * 2;
			break;
		case 1:
			speed = 30 * 2;
			break;
		case 2:
			speed = 30;
			break;
		case 3:
			speed = 15;
			break;
		case 4:
			speed = 5;
			break;
		case 5:
			speed = 10;
			break;
		}
		int nstep = speed;
		int periodPlay = (int)(playCount / nstep);
		float par = (int)(playCount % nstep) / (float)nstep;
		// nFactor is the position within a pass and m selects one of three repeating passes. For
		// example, with 4 characters and speed 30, frame 400 gives step 13, so nFactor is 1 and m
		// is 0.
		int nFactor = periodPlay % txtit.xlist.length;
		int m = periodPlay / txtit.xlist.length;
		m %= 3;
		if(m == 0){
			// fade in the current character between the shown ones
			int strike = nFactor;
			if(strike > 0){
				m_rt1.set(m_rt);
				m_rt1.right = m_rt1.left +
                        (txtit.xlist[strike]) * ratiox;
				m_suv.set(0, 0, 1, 1);
				m_suv.right = m_rt1.width() / m_rt.width();
				drawRect(it, m_rt1, m_suv, 1);
			}

			strike ++;
			if(strike < txtit.xlist.length){
				m_rt1.set(m_rt);
				m_rt1.left = m_rt.left +
                        (txtit.xlist[strike]) * ratiox;
				m_suv.set(0, 0, 1, 1);
				m_suv.left = 1 - m_rt1.width() / m_rt.width();
				drawRect(it, m_rt1, m_suv, 1);
			}
			strike = nFactor;
			{
				m_rt1.set(m_rt);
				m_rt1.right = m_rt1.left +
                        (txtit.xlist[strike] + txtit.wlist[strike]) * ratiox;
				m_suv.set(0, 0, 1, 1);
				m_suv.right = m_rt1.width() / m_rt.width();
				drawRectAlpha(it, m_rt1, m_suv, 1, par);
			}
		}else if(m == 1){
			// In the second pass the shown strip shrinks from the last character back toward the
			// first.
			int strike = txtit.xlist.length - 1 - nFactor;
			m_rt1.set(m_rt);
			m_rt1.right = m_rt.left + (txtit.xlist[strike] + txtit.wlist[strike]) * ratiox;
			m_suv.set(0, 0, 1, 1);
			m_suv.right = m_rt1.width() / m_rt.width();
			drawRect(it, m_rt1, m_suv, 1);
		}else{
			m_rt1.set(m_rt);
			m_rt1.right = m_rt.left + (txtit.xlist[nFactor] + txtit.wlist[nFactor]) * ratiox;
			m_suv.set(0, 0, 1, 1);
			m_suv.right = m_rt1.width() / m_rt.width();
			drawRect(it, m_rt1, m_suv, 1);
		}
		
		if (lastsrc != null && lastsrc != it &&  lastsrc.isTexOk()) {
			lastsrc.freeTex();
		}
	}

	void setNext() {
		// In edit mode the item never advances.
		if (g.isInEdit()) {
			return;
		}
		if (imglist.size() > 1) {
			nextitemno = curitemno + 1;
			if (nextitemno >= imglist.size()) {
				nextitemno = 0;
				setPlayEnd(true);
			}
		} else {
			// A single item only resets to 0 when it does not loop. Inside an McTextBox, the
			// parent's animode0 decides whether it loops.
			boolean looped;
			if (parentObj != null && parentObj.objtype.equals("McTextBox")) {
				looped = TextAni.isLooped(((McvTextBox) parentObj).animode0);
			} else {
				looped = ImageAni.isLoopedItem(animode);
			}
			if (!looped) {
				nextitemno = 0;
			}
			setPlayEnd(true);
		}
		if (nextitemno == 0) {
			playpass++;
			String tag = stag;
			if (parentObj != null) {
				tag = parentObj.stag;
			}
			// optional "hidepass"/"showpass" settings toggle visibility per play pass
			if (tag.length() > 0 && tag.contains("hidepass")) {
				int hidePass = UDPHelper.getInt(tag, "hidepass");
				int showPass = UDPHelper.getInt(tag, "showpass");
				if (showPass == 0) {
					showPass = 1;
				}
				if (hidePass > 0) {
					// For example, with hidepass 2 and showpass 1, pass numbers 0, 3, 6 and so on
					// are visible and the rest are hidden. A missing showpass counts as 1.
					if (playpass % (hidePass + showPass) >= showPass) {
						alpha = 0;
					} else {
						alpha = 1;
					}
				}
			}
		}
	}

	void drawZhuZi(McvImageItem it, TGtRect rect) {
		if (it == null) {
			return;
		}
		McvTextItem txtit = it.getBindTextItem();
		if (txtit == null) {
			return;
		}
		if (txtit.xlist == null) {
			drawValidXlist(it, rect);
			return;
		}
        if (txtit.xlist.length == 0) {
            return;
        }
		it.prepareTex();
		if (!it.isTexOk()) {
			return;
		}
		m_rt.setWH(left, top, width, height);
		it.refreshRect(m_rt);
		float fx = m_rt.left;
		float fy = m_rt.top;
		float ratioX = m_rt.width()/it.tex.imgw;
		float ratioY = m_rt.height()/it.tex.imgh;

		// interval is the number of frames each character stays on screen: the item duration in
		// frame steps divided evenly among the characters.
		long interval = it.getItemDuration()/FrameAni.FRAME_STEP_TICK/txtit.xlist.length;

		int n = (int) (getPlayFrameCount() / interval);
		boolean bfinish =false;
		// After the last character, n stays on it and setNext runs on every later frame.
		if (n >= txtit.xlist.length){
			n = txtit.xlist.length - 1;
			bfinish = true;
		}
		boolean ischangeColor = isColor7();
		if (n < txtit.xlist.length) {
			float blockW = txtit.wlist[n];
			float x1 = fx + m_rt.width()/2 -blockW/2;
			m_rt1.setWH(x1 * ratioX,
					fy + txtit.cuty1 * ratioY,
					blockW*ratioY,
					(txtit.cuty2 - txtit.cuty1) * ratioY);
			
			float ux = 1.0f / it.tex.imgw;
			float uy = 1.0f / it.tex.imgh;
			
			{
				if (ischangeColor) {
					EglRender render = g.getPlayer().getMcvRender();
					int color = color7[n % color7.length];
					render.setDrawMulColor(color);
				}
			}
			m_suv.setWH(txtit.xlist[n] * ux,
					txtit.cuty1 * uy,
					txtit.wlist[n] * ux,
					(txtit.cuty2 - txtit.cuty1) * uy);
			drawRect(it, m_rt1, m_suv, 1);
            // The tint is reset right after the draw so the colour7 multiply only affects this
            // character.
            g.getPlayer().getMcvRender().setDrawMulColor(0xffffffff);


		}
		if (bfinish){
			setNext();
		}

		if (lastsrc != null && lastsrc != it &&  lastsrc.isTexOk()) {
			lastsrc.freeTex();
		}
	}

}
