/*
 * Draws each character of a bound text item as its own slice of a texture, rotated by a
 * per-character animated angle. init stores a parameter string and marks the object pending. The
 * first draw with a ready texture parses that string in initPara. Parsing builds one FrameAni per
 * character that copies the parent frame's animation timing, then adds one McvImageFrame to each
 * FrameAni for every "]"-separated segment, picking angles by the "im" mode. Each later draw
 * advances every character's animation to the page tick and draws its rectangle rotated about its
 * centre. release returns the object to the uninitialized state.
 */
package com.ralroren.mcsvr;

import java.util.ArrayList;

//a-animation 动画
public class AniDanzi {

	/**
	 * Values of the "im" parameter, which decide how a segment's angle list is spread over
	 * character positions.
	 */
	public static final int IM_ORDER = 0;
	public static final int IM_REPEAT = 1;
	public static final int IM_WORD = 2;
	public static final int IM_WORDREPEAT = 3;
	public static final int IM_WORDBE = 4;
	public static final int IM_STEPSPACE=5;

	private McvImageBox parent;
	private McvImageFrame parentFrame;
	ArrayList<FrameAni> anilist;

	/**
	 * tcount is the character count and framecount the segment count from the last initPara.
	 */
	int tcount = 0;
	int framecount = 0;
	int tick1 = 0;
	int tick2 = 0;
	/**
	 * Default angle direction, taken from "adir" in the whole parameter string.
	 */
	int angledir=0;
	public AniDanzi(McvImageBox pa,McvImageFrame pf) {
		parent = pa;
		parentFrame = pf;
		if (pf==null) {
			sa.dbg("ERROR anidanzi");
		}
	}
	/**
	 * Resets the state to 0, so draw returns early until init is called again, and records the
	 * frame number of the release.
	 */
	void release() {
		spara = null;
		mIsInitOk = 0;
		parentFrame = null;
		mBeginFrameNo = g.getFrameNo();
	}
	private String spara;
	void init(String spara1) {
		spara = spara1;
		mIsInitOk = 1;
	}
	// 0,没有初始化 1:刚刚初始化 2:已经初始化 3:初始化失败
	private int mIsInitOk = 0;
	int isInitOk() {
		return mIsInitOk;
	}

	public McvImageFrame getParentFrame() {
		return parentFrame;
	}

	public McvImageBox getParentBox() {
		return parent;
	}
	TGtRect m_rt = new TGtRect();
	/**
	 * Returns null when the looked-up value is empty, so callers treat null as "not given".
	 * Otherwise the value is parsed as a comma-separated list.
	 */
	float[] readfloatlist(String spara,String key) {
		float[] ifl = null;
		String s = UDPHelper.getValue(spara, key);
		if (s.length()>0) {
			ifl = sa.getfloatlist(s, ',');
		}
		return ifl;
	}
	int[] readintlist(String spara,String key) {
		int[] ifl = null;
		String s = UDPHelper.getValue(spara, key);
		if (s.length()>0) {
			ifl = sa.getintlist(s, ',');
		}
		return ifl;
	}
	public long mBeginFrameNo;
	/**
	 * Returns false when the parameters, character positions or parent animation are missing; draw
	 * then sets state 3 and stops trying.
	 */
	private boolean initPara(McvTextItem titem) {
		if (spara==null||spara.length()==0) {
			return false;
		}
		if (titem==null||titem.xlist==null||titem.xlist.length==0) {
			return false;
		}
		if (parentFrame==null||parentFrame.parent==null) {
			return false;
		}
		anilist = new ArrayList<FrameAni>();
		// Each "]" closes one segment. A string ending in "]" adds no empty final segment, because
		// String.split drops trailing empty strings.
		String parts[] = spara.split("\\]");
		if (parts==null||parts.length==0) {
			return false;
		}
		tcount = titem.xlist.length;
		if (tcount==0) {
			return false;
		}
		framecount = parts.length;


		int IMMODE = UDPHelper.getInt(spara,"im");
		int vmode = UDPHelper.getInt(this.spara, "vmode");


		FrameAni pa = parentFrame.parent;

		angledir = UDPHelper.getInt(spara,"adir");
		// Copying the parent's control mode, timing, repeat and group makes every character run on
		// the parent animation's clock.
		for (int i=0;i<tcount;i++) {
			FrameAni fa = new FrameAni();
			fa.ctrlmode = pa.ctrlmode;
			fa.ticktype = pa.ticktype;
			fa.period0 = pa.period0;
			fa.drawobj = pa.drawobj;
			fa.anigroup=pa.anigroup;
			fa.setRepeat(pa.getRepeat());
			fa.setBeginTick(pa.getBeginTick());
			fa.setEndTick(pa.getEndTick());
			anilist.add(fa);
		}
		for (int k=0;k<framecount;k++) {
			float[] angle = readfloatlist(parts[k], "angle");
			int[] adir0 = readintlist(parts[k],"adir");

			// tick0 is the segment's own tick. When the parent has an AniGroup it is remapped with
			// getNewTick, and both values are kept on the frame.
			int tick0=UDPHelper.getInt(parts[k], "tick");
			int tick=tick0;
			if (parentFrame!=null&&parentFrame.parent.anigroup!=null) {
				tick = parentFrame.parent.anigroup.getNewTick(tick0);
			}

			int wi=0;
			String ts = titem.getTxt();
			int iword0=0;
			// Adds one frame per character, so after the outer loop each FrameAni holds framecount
			// frames.
			for (int j=0;j<tcount;j++) {
				FrameAni fa = anilist.get(j);
				McvImageFrame mf = new McvImageFrame(fa);
				mf.tick = tick;
				mf.tick0 = tick0;
				mf.vmode=vmode;
				// The string-wide adir applies only when this segment gives no adir list.
				// Otherwise angledir is set only where an angle is picked.
				if (adir0==null) {
					mf.angledir=angledir;
				}
				if (angle!=null) switch(IMMODE) {
				// Cycles through the list by position: with 3 angles, character 4 uses index 4 % 3
				// = 1.
				case IM_REPEAT:
					{
						wi=j%angle.length;
						mf.angle=angle[wi];
						if (adir0!=null) {
							mf.angledir=adir0[wi];
						}
					}
					break;
				// Restarts the index after each space, and characters past the list's end keep the
				// default angle. In "ab cd" the space at 2 sets iword0 = 3, so 'c' (j = 3) gets
				// angle[0].
				case IM_WORD:
					{
						if (j<ts.length()&&ts.charAt(j)==' ') {
							iword0=j+1;
						} else {
							wi=j-iword0;
							if (wi<angle.length) {
								mf.angle=angle[wi];
								if (adir0!=null) {
									mf.angledir=adir0[wi];
								}
							}
						}
					}
					break;
				// Like IM_WORD, but the offset within the word wraps around the list with a
				// modulo.
				case IM_WORDREPEAT:
					{
						if (j<ts.length()&&ts.charAt(j)==' ') {
							iword0=j+1;
						} else {
							wi=(j-iword0)%angle.length;
							if (wi<angle.length) {
								mf.angle=angle[wi];
								if (adir0!=null) {
									mf.angledir=adir0[wi];
								}
							}
						}
					}
					break;
				// Only the first and last character of each word takes an angle, and iword0 counts
				// those picks across the text. For "abc de" with 2 angles: a→0, c→1, d→0, e→1. A
				// one-letter word counts once.
				case IM_WORDBE:
					{
						if (j>=ts.length()||ts.charAt(j)==' ') {
						} else
						{
							// only the first and last character of each word
							boolean bn;
							if (j==0||ts.charAt(j-1)==' ') {
								bn=true;
							} else if ((j==(ts.length()-1))||ts.charAt(j+1)==' ') {
								bn=true;
							} else {
								bn=false;
							}
							if (bn) {
								wi=iword0%angle.length;
								mf.angle=angle[wi];
								if (adir0!=null) {
									mf.angledir=adir0[wi];
								}
								iword0++;
							}
						}
					}
					break;
				// Every non-space character takes the next angle in turn. With "a b" and [10,20],
				// a gets 10 and b gets 20.
				case IM_STEPSPACE:
					{
						if (j<ts.length()&&ts.charAt(j)==' ') {
						} else
						{
							wi=iword0%angle.length;
							mf.angle=angle[wi];
							if (adir0!=null) {
								mf.angledir=adir0[wi];
							}
							iword0++;
						}
					}
					break;
				// IM_ORDER and unknown modes give character j angle[j] when it exists.
				default:
					if (j<angle.length) {
						mf.angle=angle[j];
						if (adir0!=null) {
							mf.angledir=adir0[j];
						}
					}
					break;
				}
				fa.addFrame(mf);
			}
		}
		return true;
	}

	void updateFrameAni() {
		if (anilist==null) {
			return;
		}
		for (int i=0;i<anilist.size();i++) {
			FrameAni fa = anilist.get(i);
			int tf = parent.getPage().getCurTick();
			if (tf >= 40000) {
				sa.dbg();
			}
			fa.settime(tf);
		}
	}

	TGtRect m_rt1 = new TGtRect();
	TGtRect m_suv = new TGtRect();
	/**
	 * When rt0 is null, the target rectangle comes from the parent box, refined by mii.
	 */
	void draw(McvImageItem mii, TGtRect rt0) {
		if (parent==null) {
			sa.dbg();
			return;
		}
		if (mIsInitOk ==0||mIsInitOk==3) {
			sa.dbg();
			return;
		}
		if (mii==null) {
			return;
		}
		McvTextItem titem = mii.getBindTextItem();
		if (titem==null) {
			return;
		}
		mii.prepareTex();
		// With no per-character positions, the text is drawn the parent's ordinary way.
		if (titem.xlist==null) { // 不需要特效
			sa.dbg("[%d]drawValidXlist",g.getFrameNo());
			parent.drawValidXlist(mii,rt0);
			return;
		}
		if (!mii.isTexOk()) {
			sa.dbg("[%d]NODRAW2 !!!!!!!!!!!!!!",g.getFrameNo());
			return;
		}
		// Parsing is delayed until the first draw with a ready texture, so the character geometry
		// exists.
		if (mIsInitOk==1) {
			if (!initPara(titem)) {
				mIsInitOk = 3;
				sa.dbg("[%d]NODRAW !!!!!!!!!!!!!!",g.getFrameNo());
				return;
			}
			mIsInitOk = 2;
		}

		if (mIsInitOk==2) {
			updateFrameAni();
		}
		if (rt0 != null) {
			m_rt.set(rt0);
		} else {
			m_rt.setWH(parent.left, parent.top, parent.width,
					parent.height);
			mii.refreshRect(m_rt);
		}
		float x0 = m_rt.left;
		float y0 = m_rt.top;
		// Maps texture pixels to screen. A 200-px-wide texture drawn 100 wide gives wscale 0.5, so
		// a character at x = 40, w = 20 lands at x0 + 20 with width 10.
		float wscale = m_rt.width() / (float) mii.tex.imgw;
		float hscale = m_rt.height() / (float) mii.tex.imgh;
		long curframeno = g.getFrameNo();
		long t = curframeno - parent.ani_beginframeno;
		int tcount = titem.xlist.length;
		int k;
		for (k=0;k<tcount;k++) {
			float w0 = titem.wlist[k] * wscale;
			float h0 = (titem.cuty2 - titem.cuty1) * hscale;
			float xf0 = titem.xlist[k] * wscale + x0;
			float nx0 = xf0 + w0 / 2.0f;
			float yf0 = titem.cuty1 * hscale + y0;
			float ny0 = yf0 + h0 / 2.0f;
			m_rt1.setWH(nx0 + 0 - w0 / 2.0f,
					ny0 + 0 - h0 / 2.0f, w0, h0);
			if (true) {
				// The UVs cover the same sub-rectangle in the 0..1 range, so only this character
				// is sampled.
				float u0 = titem.xlist[k] * (1.0f / (float) mii.tex.imgw);
				float v0 = titem.cuty1 * (1.0f / (float) mii.tex.imgh);
				float uw0 = titem.wlist[k]
						* (1.0f / (float) mii.tex.imgw);
				float vh0 = (titem.cuty2 - titem.cuty1)
						* (1.0f / (float) mii.tex.imgh);
				m_suv.setWH(u0, v0,uw0,vh0);
			}
			float a0=0;
			int adir0 = 0;
			// A character with no animation draws at angle 0. One whose animation has no current
			// frame is not drawn at all.
			if (k<anilist.size()) {
				FrameAni fa = anilist.get(k);
				McvImageFrame mf = fa.getCurFrame();
				if (mf==null) {
					continue;
				}
				a0 =mf.angle;
				adir0 = mf.angledir;
			}
			parent.getCanvas().setRotAngleDir(adir0);
			parent.getCanvas().drawRectAngle(mii.tex,m_rt1, m_suv,
							1, a0, 0.5f, 0.5f, m_rt1.centerX(),
							m_rt1.centerY(), 1.0f);
		}
		// Resets the direction so later draws on the same canvas are not rotated by the last
		// character's setting.
		parent.getCanvas().setRotAngleDir(0);
		return;
	}

}
