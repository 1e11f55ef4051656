package com.ralroren.mcsvr;

import android.graphics.PointF;
import java.util.ArrayList;

public class Mcv extends McvObj {
	/**
	 * The Mcv currently being loaded; the static frame loaders resolve color variables against it.
	 */
	static Mcv mLoadMcv = null;
	public ArrayList<McvPage> pagelist = new ArrayList<McvPage>();
	private int curpageno = -1; // 当前页,-1表示没有初始化

	private boolean mIsLockAniUpdate = false;


	/**
	 * Reads one image frame from the current XML element, scales its tick and appends it to ani.
	 * Returns null for a null ani or a rejected tick.
	 */
	static McvImageFrame loadFrame(FrameAni ani, int timeoff, float speed0711, int timemul) {
		if (ani == null)
			return null;

		ani.srctype = 1;

		McvImageFrame frame = new McvImageFrame(ani);

		frame.vmode = readInt("vmode");

		if (XmlUtils.CheckKey("vr1")) {
			frame.vr1 = XmlUtils.ReadRect("vr1", false);
		}

		if (XmlUtils.CheckKey("cutrange")) {
			frame.cutrect = XmlUtils.ReadRect("cutrange", true);
			ani.setCutRect(true);
		} else if (XmlUtils.CheckKey("cutrect")) {
			frame.cutrect = XmlUtils.ReadRect("cutrect", false);
			ani.setCutRect(true);
		}

		// 未指定时与drawobj的初始属性保持一致
		if (!XmlUtils.CheckKey("left") && ani.drawobj != null) {
			frame.left = ani.drawobj.left0;
		} else {
			frame.left = readInt("left");
		}

		if (!XmlUtils.CheckKey("top") && ani.drawobj != null) {
			frame.top = ani.drawobj.top0;
		} else {
			frame.top = readInt("top");
		}

		if (!XmlUtils.CheckKey("width") && ani.drawobj != null) {
			frame.width = ani.drawobj.width0;
		} else {
			frame.width = readInt("width");
		}

		if (!XmlUtils.CheckKey("height") && ani.drawobj != null) {
			frame.height = ani.drawobj.height0;
		} else {
			frame.height = readInt("height");
		}

		frame.angle = readFloat("angle");
		frame.angledir = readInt("angledir");
		frame.imgfile = readString("imgfile");
		frame.x = readFloat("x");
		frame.y = readFloat("y");
		frame.scalex = readFloat("scalex", 1);
		frame.scaley = readFloat("scaley", 1);
		
		if (XmlUtils.CheckKey("vtick")) {
			frame.vtick = XmlUtils.ReadFloat("vtick");
			ani.vtickstate = 1;
		}

		// tick以'+'开头时表示相对上一帧的增量
		String tickStr = readString("tick");
		int tick = sa.atoi(tickStr);
		frame.tick0=tick;
		
		if (ani.playspeed != 1) {
			tick = (int) (tick * ani.playspeed);
		}

		// Scaling happens before a '+' delta is added, and each cast truncates. For example, tick
		// 10, timeoff 5, timemul 2 and speed0711 1.5 give (10+5)*2*1.5 = 45.
		tick = (int) ((tick + timeoff) * timemul * speed0711);
		int lastFrameTick;
		
		if (ani.framelist.size() > 0) {
			lastFrameTick = ani.getLastFrame().tick;
		} else {
			lastFrameTick = 0;
		}

		// A tick starting with '+' is relative: the scaled value is added to the previous frame's
		// tick, or to 0 for the first frame. An absolute tick earlier than the previous frame
		// returns null without adding the frame, but only while frame.vtick is negative.
		if (tickStr.indexOf('+') == 0) {
			tick = tick + lastFrameTick;
		} else {
			if (tick < lastFrameTick && frame.vtick < 0) {
				sa.ps("ani[%d] bad tick %d", ani.id, tick);
				return null;
			}
		}

		frame.tick = tick;

		McvImageFrame.PlayState state = new McvImageFrame.PlayState();
		String playStr = readString("play");
		// Matches are substrings and combine, so "keep,hide" sets both 4 and 1.
		if (playStr.indexOf("keep") >= 0) {
			state.set(4);
		}
		if (playStr.indexOf("hide") >= 0) {
			state.set(1);
		}
		if (playStr.indexOf("reset") >= 0) {
			state.set(2);
		}
		if (playStr.indexOf("cmd") >= 0) {
			state.set(8);
		}

		frame.state0.set(state);
		frame.state.set(state);

		state.is(2);

		// pos overrides the left, top, x and y set above, and size below overrides width and
		// height. Either one switches an ani position mode of 0 to 1.
		if (XmlUtils.CheckKey("pos")) {
			int aniflag = ani.getAniPos();
			if (aniflag == 0) {
				aniflag = 1;
				ani.setAniPos(aniflag);
			}
			PointF pPos = XmlUtils.ReadPointF("pos");
			frame.left = pPos.x;
			frame.top = pPos.y;
			frame.x = pPos.x;
			frame.y = pPos.y;
		}

		if (XmlUtils.CheckKey("size")) {
			int aniflag = ani.getAniPos();
			if (aniflag == 0) {
				aniflag = 1;
				ani.setAniPos(aniflag);
			}
			PointF pSize = XmlUtils.ReadPointF("size");
			ani.isAniSize = true;
			frame.width = pSize.x;
			frame.height = pSize.y;
		}

		if (XmlUtils.CheckKey("visible")) {
			frame.visible = readInt("visible") != 0;
		}

		if (XmlUtils.CheckKey("alpha")) {
			frame.alpha = readFloat("alpha");
			ani.setIsAlpha(true);
		} else {
			// Without an alpha key, the alpha carries over from the previous frame.
			if (ani.getLastFrame() != null)
				frame.alpha = ani.getLastFrame().alpha;
		}

		if (XmlUtils.CheckKey("angle")) {
			ani.setAniRot(true);
			frame.angle = readFloat("angle");
		}

		// suvrange takes precedence over srcrange. The isRange bits record which ranges were read:
		// 0x1 destrange, 0x2 suvrange, 0x4 srcrange.
		if (XmlUtils.CheckKey("suvrange")) {
			frame.isRange = frame.isRange | 0x2;
			TGtRect rect = XmlUtils.ReadRect("suvrange", true);

			if (rect != null) {
				ani.setIsSUV(true);
			}

			frame.suv = rect;
		} else if (XmlUtils.CheckKey("srcrange")) {
			if (ani.drawobj != null) {
				frame.isRange = frame.isRange | 0x4;
				TGtRect rect = XmlUtils.ReadRect("srcrange", true);
				if (rect != null) {
					ani.setIsSUV(true);
					// Turns a pixel source range into fractions of the drawobj size. Without a
					// drawobj, srcrange is ignored and frame.suv is not assigned.
					rect.mul(1f / ani.drawobj.width, 1f / ani.drawobj.height);
				}
				frame.suv = rect;
			}
		}

		// Read after pos and size, so a destrange overrides the position and size they set.
		if (XmlUtils.CheckKey("destrange")) {
			ani.isAniSize = true;
			frame.isRange = frame.isRange | 0x1;
			TGtRect rect = XmlUtils.ReadRect("destrange", false);
			if (rect != null) {

				if (ani.getAniPos() == 0)
					ani.setAniPos(1);
				frame.setPosWH(rect);
			}
		}

		if (XmlUtils.CheckKey("volume")) {
			frame.volume = readFloat("volume");
			ani.isVolume = true;
		} else if (ani.isVolume) {
			if (ani.getLastFrame() != null) {
				frame.volume = ani.getLastFrame().volume;
			}
		}

		frame.action = McvImageFrame.DrawAction.daNull;
		// action_id是从1开始的DrawAction序号,否则按名称解析action
		if (XmlUtils.CheckKey("action_id")) {
			// action_id is 1-based. A value of 0, or one past the end of DrawAction, leaves
			// daNull.
			int id = readInt("action_id") - 1;
			if (id >= 0 && id < McvImageFrame.DrawAction.values().length) {
				frame.action = McvImageFrame.DrawAction.values()[id];
			}
		} else if (XmlUtils.CheckKey("action")) {
			frame.action = McvImageFrame.getDrawAction(readString("action"));
		}

		frame.para1 = readFloat("para1");
		frame.para2 = readFloat("para2");

		frame.spara = readString("spara");

		if (frame.action == McvImageFrame.DrawAction.daAniPara) // 预先解析spara
		{
			frame.tpara = AniPara.createAniPara(frame.spara);
		}

		frame.ring = XmlUtils.ReadInt("ring", -1);
		frame.ringtag = XmlUtils.ReadInt("ringtag");

		String colorsStr = readString("colors");
		if (colorsStr.length() > 0) {
			String[] varcolors = colorsStr.split(",");
			int n = varcolors.length;
			frame.colors = new TGtColor[n];
			frame.colorsvar = new String[n];

			for (int i = 0; i < n; i++) {
				frame.colors[i] = new TGtColor(readColorValue(varcolors[i]));

				// mLoadMcv must be set before a frame with colors is loaded. A colorsvar entry
				// stays null when its name does not resolve to a variable.
				if (mLoadMcv.findVar(varcolors[i]) != null)
					frame.colorsvar[i] = varcolors[i];
			}
		}

		if (XmlUtils.CheckKey("rx") || XmlUtils.CheckKey("ry")) {
			frame.isPosUV = true;
			frame.rx = readFloat("rx");
			frame.ry = readFloat("ry");
		}


		if (XmlUtils.CheckKey("fontsize")) {
			ani.setAniFontSize(true);
			frame.fontsize = readFloat("fontsize");
			frame.fontstep = readFloat("fontstep");
			frame.linestep = readFloat("linestep");
		}
		
		if (XmlUtils.CheckKey("fontcolor")) {
			ani.setAniFontColor(true);
			frame.fontcolorvar = XmlUtils.ReadString("fontcolorvar");
			if (frame.fontcolorvar.length() > 0) {
				int col = readColorValue(frame.fontcolorvar);
				
				if( frame.fontcolorvar.charAt(0)=='_' ){
					int col2 = readColor("fontcolor");
					// A variable name starting with '_' keeps the variable's RGB and takes the
					// alpha byte from fontcolor. For example, variable 0xFF112233 with fontcolor
					// 0x80FFFFFF gives 0x80112233.
					col = (col & 0xffffff) | (col2 & ~0xffffff);
				}
				
				frame.fontcolor.set(col);
			} else {
				String colorvar = XmlUtils.ReadString("fontcolor");

				if (findVarByName(colorvar) != null)
					frame.fontcolorvar = colorvar;
				frame.fontcolor.set(readColor("fontcolor"));
			}
		}
		if (XmlUtils.CheckKey("backcolor")) { // 文字底色
			ani.setAniBackColor(true);
			frame.backcolorvar = XmlUtils.ReadString("backcolorvar");
			if (frame.backcolorvar.length() > 0) {
				int col = readColorValue(frame.backcolorvar);
				
				if( frame.backcolorvar.charAt(0)=='_' ){
					int col2 = readColor("backcolor");
					// Same merge as for fontcolor: RGB comes from the variable, the alpha byte
					// from backcolor.
					col = (col & 0xffffff) | (col2 & ~0xffffff);
				}
				frame.backcolor.set(col);
			} else {
				String colorvar = XmlUtils.ReadString("backcolor");
				if (findVarByName(colorvar) != null)
					frame.backcolorvar = colorvar;
				frame.backcolor.set(readColor("backcolor"));
			}
		}

		if (XmlUtils.CheckKey("strokecolor") || XmlUtils.CheckKey("lightcolor")) {
			ani.setAniExtColor(true );
			frame.strokecolor.set(readColor("strokecolor"));
			frame.shadowcolor.set(readColor("shadowcolor"));
			frame.lightcolor.set(readColor("lightcolor"));
		}
		



		if( XmlUtils.CheckKey("atype") ){
			frame.objani.atype = readInt("atype" );
			frame.objani.aid = readInt("aid" );
			frame.objani.aname = readString("aname" );
			// An aid of 0 falls back to a lookup by atype and aname.
			if( frame.objani.aid==0 )
				frame.objani.aid = McvImageFrame.getAidByName(frame.objani.atype,frame.objani.aname );
			
			frame.objani.apara = readString("apara" );
			frame.objani.anitimeMs = readInt("anitimeMs" );
			frame.objani.speedlv = readSpeedLevel("speedlv",2 );

			colorsStr = readString("colors");
			if (colorsStr.length() > 0) {
				String[] varcolors = colorsStr.split(",");
				int n = varcolors.length;
				frame.objani.colors = new int[n];


				for (int i = 0; i < n; i++) {
					frame.objani.colors[i] = readColorValue(varcolors[i]);
				}
			}

		}
		// Added last on purpose. While this frame's keys are read, getLastFrame still returns the
		// previous frame, and the tick check, alpha and volume all read from it.
		ani.addFrame(frame);// 放在最后，以便记录最后一帧的所有成员变量

		return frame;
	}
	

	/**
	 * 读取一个3D帧
	 */
	static Mcv3DFrame loadFrame3(FrameAni ani, int timeoff, float speed0711, int timemul) {
		if (ani == null)
			return null;

		ani.srctype = 1;

		Mcv3DFrame frame = new Mcv3DFrame(ani);

		// Paired with endInterCalc in the finally block, so the early null return on a bad tick
		// still closes the calculation.
		XmlUtils.beginInterCalc();

		try {
			// tick0 holds the unscaled tick. Unlike loadFrame, it is read with readInt instead of
			// being parsed from the tick string.
			frame.tick0 = readInt("tick");
			frame.vmode = readInt("vmode");

			if (XmlUtils.CheckKey("vtick")) {
				frame.vtick = XmlUtils.ReadFloat("vtick");
				ani.vtickstate = 1;
			}

			if (XmlUtils.CheckKey("vr1")) {
				frame.vr1 = XmlUtils.ReadRect("vr1", false);
			}

			if (XmlUtils.CheckKey("cutrange")) {
				frame.cutrect = XmlUtils.ReadRect("cutrange", true);
				ani.setCutRect(true);
			} else if (XmlUtils.CheckKey("cutrect")) {
				frame.cutrect = XmlUtils.ReadRect("cutrect", false);
				ani.setCutRect(true);
			}

			String tickStr = readString("tick");
			int tick = sa.atoi(tickStr);

			if (ani.playspeed != 1) {
				tick = (int) (tick * ani.playspeed);
			}

			tick = (int) ((tick + timeoff) * timemul * speed0711);
			int lastFrameTick;

			if (ani.framelist.size() > 0) {
				lastFrameTick = ani.getLastFrame().tick;
			} else {
				lastFrameTick = 0;
			}

			if (tickStr.indexOf('+') == 0) {
				tick = tick + lastFrameTick;
			} else {
				if (tick < lastFrameTick && frame.vtick < 0) {
					sa.ps("ani[%d] bad tick %d", ani.id, tick);
					return null;
				}
			}

			frame.tick = tick;

			McvImageFrame.PlayState state = new McvImageFrame.PlayState();
			String playStr = readString("play");
			if (playStr.indexOf("keep") >= 0) {
				state.set(4);
			}
			if (playStr.indexOf("hide") >= 0) {
				state.set(1);
			}
			if (playStr.indexOf("reset") >= 0) {
				state.set(2);
			}
			if (playStr.indexOf("cmd") >= 0) {
				state.set(8);
			}

			frame.state0.set(state);
			frame.state.set(state);
			state.is(2);

			if (XmlUtils.CheckKey("pos")) {
				int aniflag = ani.getAniPos();
				if (aniflag == 0) {
					aniflag = 1;
					ani.setAniPos(aniflag);
				}
				PointF pPos = XmlUtils.ReadPointF("pos");
				frame.left = pPos.x;
				frame.top = pPos.y;
				frame.x = pPos.x;
				frame.y = pPos.y;
			}
			if (XmlUtils.CheckKey("angle")) {
				ani.setAniRot(true);
				frame.angle = readFloat("angle");
			}

			if (XmlUtils.CheckKey("suvrange")) {
				frame.isRange = frame.isRange | 0x2;
				TGtRect rect = XmlUtils.ReadRect("suvrange", true);

				if (rect != null) {
					ani.setIsSUV(true);
				}

				frame.suv = rect;
			} else if (XmlUtils.CheckKey("srcrange")) {
				if (ani.drawobj != null) {
					frame.isRange = frame.isRange | 0x4;
					TGtRect rect = XmlUtils.ReadRect("srcrange", true);
					if (rect != null) {
						ani.setIsSUV(true);
						rect.mul(1f / ani.drawobj.width, 1f / ani.drawobj.height);
					}
					frame.suv = rect;
				}
			}

			if (XmlUtils.CheckKey("destrange")) {
				frame.isRange = frame.isRange | 0x1;
				TGtRect rect = XmlUtils.ReadRect("destrange", false);
				if (rect != null) {

					if (ani.getAniPos() == 0)
						ani.setAniPos(1);
					frame.setPosWH(rect);
				}
			}

			if (XmlUtils.CheckKey("visible")) {
				frame.visible = readInt("visible") != 0;
			}

			if (XmlUtils.CheckKey("alpha")) {
				frame.alpha = readFloat("alpha");
				ani.setIsAlpha(true);
			} else {
				if (ani.getLastFrame() != null)
					frame.alpha = ani.getLastFrame().alpha;
			}

			if (XmlUtils.CheckKey("volume")) {
				frame.volume = readFloat("volume");
				ani.isVolume = true;
			} else if (ani.isVolume) {
				if (ani.getLastFrame() != null) {
					frame.volume = ani.getLastFrame().volume;
				}
			}

			if (XmlUtils.CheckKey("action")) {
				frame.action = McvImageFrame.getDrawAction(readString("action"));
			}

			frame.para1 = readFloat("para1");
			frame.para2 = readFloat("para2");
			frame.spara = readString("spara");
			if (frame.action == McvImageFrame.DrawAction.daAniPara) // 预先解析spara
			{
				frame.tpara = AniPara.createAniPara(frame.spara);
			}


			frame.scalex = readFloat("scalex", 1);
			frame.scaley = readFloat("scaley", 1);

			frame.ring = XmlUtils.ReadInt("ring", -1);
			frame.ringtag = XmlUtils.ReadInt("ringtag");
			frame.lookmode = XmlUtils.ReadInt("lookmode");

			if (XmlUtils.CheckKey("pos3")) {
				frame.pos = XmlUtils.ReadGtPos("pos3");
				frame.tmpTag|=4;
			}

			if (XmlUtils.CheckKey("cpos")) {
				frame.cpos = XmlUtils.ReadGtPos("cpos");
			}

			// 兼容cpos 和 cpos3
			if (XmlUtils.CheckKey("cpos3")) {
				// Read after cpos, so cpos3 wins when both keys are present.
				frame.cpos = XmlUtils.ReadGtPos("cpos3");
			}

			if (XmlUtils.CheckKey("scale3")) {
				frame.scale = XmlUtils.ReadGtPos("scale3");
			}
			if (XmlUtils.CheckKey("rot3")) {
				frame.rot = XmlUtils.ReadGtPos("rot3");
			}
			if (XmlUtils.CheckKey("eye")) {
				frame.eye = XmlUtils.ReadGtPos("eye");
			}
			if (XmlUtils.CheckKey("lookat")) {
				frame.lookat = XmlUtils.ReadGtPos("lookat");
			}

			if (XmlUtils.CheckKey("fontcolor")) {
				ani.setAniFontColor(true);
				frame.fontcolorvar = XmlUtils.ReadString("fontcolorvar");
				if (frame.fontcolorvar.length() > 0) {
					int col = readColorValue(frame.fontcolorvar);

					if( frame.fontcolorvar.charAt(0)=='_' ){
						int col2 = readColor("fontcolor");
						col = (col & 0xffffff) | (col2 & ~0xffffff);
					}

					frame.fontcolor.set(col);
				} else {
					String colorvar = XmlUtils.ReadString("fontcolor");

					if (findVarByName(colorvar) != null)
						frame.fontcolorvar = colorvar;
					frame.fontcolor.set(readColor("fontcolor"));
				}
			}

			if (XmlUtils.CheckKey("strokecolor") || XmlUtils.CheckKey("lightcolor")) {
				ani.setAniExtColor(true );
				frame.strokecolor.set(readColor("strokecolor"));
				frame.shadowcolor.set(readColor("shadowcolor"));
				frame.lightcolor.set(readColor("lightcolor"));
			}



			if( XmlUtils.CheckKey("atype") ){
				frame.objani.atype = readInt("atype" );
				frame.objani.aid = readInt("aid" );
				frame.objani.aname = readString("aname" );
				if( frame.objani.aid==0 )
					frame.objani.aid = McvImageFrame.getAidByName(frame.objani.atype,frame.objani.aname );

				frame.objani.apara = readString("apara" );
				frame.objani.anitimeMs = readInt("anitimeMs" );
				frame.objani.speedlv = readSpeedLevel("speedlv",2 );

				String colorsStr = readString("colors");
				if (colorsStr.length() > 0) {
					String[] varcolors = colorsStr.split(",");
					int n = varcolors.length;
					frame.objani.colors = new int[n];


					for (int i = 0; i < n; i++) {
						frame.objani.colors[i] = readColorValue(varcolors[i]);
					}
				}

			}

			frame.meshBlendWeight = XmlUtils.ReadFloat("meshBlendWeight");
			// meshBlendIndex is 1-based in the data and 0-based on the frame.
			frame.meshBlendIndex = XmlUtils.ReadInt("meshBlendIndex")-1;


			if (XmlUtils.CheckKey("lightIntensity")) {
				// tmpTag records which optional keys were present: 1 lightIntensity, 2 progress, 4
				// pos3.
				frame.tmpTag|=1;
				frame.lightIntensity = XmlUtils.ReadFloat("lightIntensity");
			}

			frame.path=XmlUtils.ReadString("path");
			if (XmlUtils.CheckKey("progress")) {
				frame.path_progress = XmlUtils.ReadFloat("progress");
				frame.tmpTag|=2;
			}
			frame.path_binddir = XmlUtils.ReadInt("binddir");



			ani.addFrame(frame);// 放在最后，以便记录最后一帧的所有成员变量

			// The inter tags are copied while the calculation opened by beginInterCalc is still
			// open.
			int interCount = XmlUtils.getInterTagCount();
			if (interCount>0) {
				frame.mInterTags = new ArrayList<>();
				for (int i = 0; i < interCount; i++) {
					frame.mInterTags.add(XmlUtils.getInterTag(i));
				}
			}

		} finally {
			XmlUtils.endInterCalc();
		}

		return frame;
	}	
	

	/**
	 * 设置FrameAni中的默认属性
	 */
	static boolean loadFrameAniDefault( FrameAni ani ){
		if (ani == null)
			return false;

		ani.setCtrlmode(readInt("ctrlmode"));
		ani.setBeginTick(readInt("begintick"));
		ani.setEndTick(readInt("endtick"));

		ani.period0 = readInt("period");

		int repeat = readInt("repeat");

		ani.frametype = readInt("frametype");

		ani.setRepeat(repeat);

		ani.setAniPos(readInt("ani_pos"));
		ani.setAniRot(readInt("ani_rot") == 1);
		ani.setAniScale(readInt("ani_scale") == 1);

		ani.setMove3D(readInt("ani_move3d"));

		ani.faceid = readInt("faceid");

		ani.playspeed = readFloat("playspeed", 1);
		// Must come after playspeed is read. For example, period 1000 with playspeed 0.5 becomes
		// 500.
		ani.period0 = (int)(ani.period0 * ani.playspeed );

		if (XmlUtils.CheckKey("cutrect")) {
			ani.cutrect = XmlUtils.ReadRect("cutrect",false);
			ani.setCutRect(true);
		}
		
		ani.editmode=XmlUtils.ReadString("editmode");
		ani.dx=XmlUtils.ReadFloat("dx");
		ani.dy=XmlUtils.ReadFloat("dy");
		ani.tick_obj=XmlUtils.ReadString("tick_obj");
		ani.tickmode=XmlUtils.ReadInt("tickmode");
		ani.vpass = XmlUtils.ReadInt("vpass");
		
		return true;
	}

	
	void afterLoadFrameAni() {
		// 修正各页的Frame
		for (int i = 0; i < pagelist.size(); i++) {
			pagelist.get(i).afterLoadFrameAni();
		}
	}
	


	/**
	 * A curpageno of -1 (not initialised) falls back to the first page. An index past the end, or
	 * an empty page list, gives null.
	 */
	public McvPage getCurPage() {
		if (curpageno >= pagelist.size())
			return null;
		if (curpageno < 0) {
			if (pagelist.size() == 0)
				return null;
			else
				return pagelist.get(0);
		}

		return pagelist.get(curpageno);
	}
	
	public boolean isNeedUpdate() {
		return !mIsPause;
	}

	public boolean isLockAniUpdate() {
		return mIsLockAniUpdate;
	}

	public void setLockAniUpdate(boolean lock) {
		synchronized (this) {
			mIsLockAniUpdate = lock;
		}
	}

}
