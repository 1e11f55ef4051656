package com.ralroren.mcsvr;
import android.graphics.Point;
import android.graphics.RectF;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class Mcv extends McvObj{
	/**
	 * LoadMcvObj dereferences this when a shape box lists colors, so it must be set before such a
	 * shape is loaded.
	 */
	static Mcv mLoadMcv = null;

	/**
	 * Stored files select an effect by its position in this list (see fonteffect below). Inserting
	 * or reordering constants changes what existing files mean.
	 */
	public enum FE {
		feNull,
		feLunKuo,
		feShadow,
		feLight,
		fe3D,
		feFadeY,
		feFadeX,
		feEmpty,
		feFadeY_LunKuo,
		feFadeY_3D,
		feGold,
		feFillImg
	}

	/**
	 * Loads one obj, musicbox or layout element from the shared XmlUtils parser, which must
	 * already sit on that element's START_TAG. Builds the type named by the objtype attribute,
	 * reads its child elements, and attaches the result to pobj, or to the page's layouts for a
	 * layout. Returns null if there is no parser, the parser is not on a start tag, the tag name
	 * is not accepted, a child obj has no container, or any exception is thrown. An unknown
	 * objtype builds nothing: children are skipped up to the closing tag and null is returned.
	 */
	public static McvObj LoadMcvObj(McvObj pobj, int index) {
		final XmlPullParser parser = XmlUtils.getParser();
		if (parser == null) return null;

		int event;
		try {
			event = parser.getEventType();
		} catch (Exception e) {
			return null;
		}
		// The parser must be on this element's start tag, because the reading loop begins with
		// parser.next().
		if (event != XmlPullParser.START_TAG) return null;

		String sname = parser.getName();
		if (!"obj".equals(sname) 
				&& !"musicbox".equals(sname)
				&& !"layout".equals(sname) ) return null;

		ArrayList<FrameAni> frameaniList = new ArrayList<FrameAni>();
		FrameAni frameobj = null;
		TString tmpv = new TString(null);

		McvVideoBox videoObj = null;
		McvGroupBox groupObj = null;
		McvTextBox textObj = null;
		McvImageBox imageObj = null;
		McvNoticeBox noticeBox = null;
		McvSoundBox soundBox = null;
		McvTvBox tvObj = null;
		McvObj clockObj = null;
		McvShapeBox shapeObj = null;
		McvListBox listObj = null;
		Mcv3DBox m3dObj = null;
		Mcv3DLayer m3dLayer = null;

		McvPage page = null;
		// A page parent is used directly. Any other parent passes on its own parentPage. A null
		// pobj leaves page null.
		if (pobj != null) {
			if (pobj.objtype.equals("McPage")) {
				page = (McvPage) pobj;
			} else {
				page = pobj.parentPage;
			}
		}

		// The current tag name. It is used to tell a group inside a layout from one inside an obj.
		String sparentName = parser.getName();

		McvObj resObj = null;
		//加载对象
		String svtype = readString("objtype");

		if ("McVideoBox".equals(svtype)) {
			resObj = videoObj = new McvVideoBox(page, index);
			videoObj.objtype = svtype;			
			LoadObjDefault(videoObj);			
			videoObj.playtime = readFloat("playtime");
			videoObj.playcount = readInt("playcount");
			//视频旋转角度
			videoObj.angle = readFloat("angle");
			videoObj.setAngle0(videoObj.angle);
			videoObj.align = readInt("align");//video align
			videoObj.resetpagetick = readInt("resetpagetick");
			videoObj.blur = XmlUtils.ReadFloat("blur");
			videoObj.blurmode = XmlUtils.ReadInt("blurmode");
			//是否隐藏
			videoObj.hide = XmlUtils.ReadInt("hide"); 
			videoObj.useMskVideo = XmlUtils.ReadInt("useMskVideo");
			//视频封面
			videoObj.coverimage = XmlUtils.ReadString("coverimage");
			if (XmlUtils.CheckKey("blurrect")) {
				videoObj.blurrect = XmlUtils.ReadRect("blurrect", false);
			}
			// The list is created only if the constructor left it null, so src items can be added
			// to it.
			if (videoObj.videolist == null) videoObj.videolist = new ArrayList<McvVideoItem>();
		} else if ("McTextBox".equals(svtype) || "McInfoBox".equals(svtype)) {
			resObj = textObj = new McvTextBox(page, index);
			textObj.objtype = svtype;
			LoadObjDefault(textObj);
			//播放时间
			textObj.playtime = readFloat("playtime", 5);
			//字体名, 以@开头表示竖排
			textObj.fontname = readString("fontname");
			textObj.fontvertical = 0;
			// A leading '@' marks vertical text and is removed. For example, "@Arial" gives
			// fontname "Arial" with fontvertical 1. An explicit vertical attribute, read next,
			// overrides this.
			if (textObj.fontname.length() > 0 && textObj.fontname.charAt(0) == '@') {
				textObj.fontname = textObj.fontname.substring(1, textObj.fontname.length());
				//竖排
				textObj.fontvertical = 1;
			}

			//是否字体竖排 0/1
			if (XmlUtils.CheckKey("vertical")) {
				textObj.fontvertical = XmlUtils.ReadInt("vertical");
			}
			//字体文件
			textObj.fontfile = readString("fontfile");

			//字体大小
			textObj.fontsize = readFloat("fontsize");

			//旧版字体尺寸参数
			if (XmlUtils.CheckKey("oldfontwidth")) {
				textObj.fontsize_oldwidth = XmlUtils.ReadFloat("oldfontwidth");
				textObj.fontsize_oldheight = XmlUtils.ReadFloat("oldfontheight");
				textObj.fontsize_oldsize = XmlUtils.ReadFloat("oldfontsize");
			}

			textObj.fontsize_mode = XmlUtils.ReadInt("fontsizemode");

			//字体颜色
			textObj.fontcolorvar = XmlUtils.ReadString("fontcolorvar");
			// Colour variable pattern, repeated for the other colours below. A non-empty *var
			// attribute wins and the colour is resolved from it. Otherwise, if the plain
			// attribute's value names a known variable, that name is kept as the variable so the
			// colour can follow it, and readColor resolves the value.
			if (textObj.fontcolorvar.length() > 0) {
				textObj.fontcolor = readColorValue(textObj.fontcolorvar);
			}else {
				String fcv = XmlUtils.ReadString("fontcolor");
				if (findVarByName(fcv) != null) {
					textObj.fontcolorvar = fcv;
				}
				textObj.fontcolor = readColor("fontcolor");
			}

			//背景色
			textObj.backcolorvar = XmlUtils.ReadString("backcolorvar");
			if (textObj.backcolorvar.length() > 0) {
				textObj.backcolor = readColorValue(textObj.backcolorvar);
			}else {
				String bcv = XmlUtils.ReadString("backcolor");
				if (findVarByName(bcv) != null) {
					textObj.backcolorvar = bcv;
				}
				textObj.backcolor = readColor("backcolor");
			}

			//背景模式
			textObj.backmode = readInt("backmode"); 
			textObj.isTxtPageUp = readInt("isTxtPageUp");
			textObj.fontcolorMode = readInt("fontColorMode");

			textObj.txtvar = XmlUtils.ReadString("var");
			if (textObj.txtvar.length() > 0) {
				textObj.txt = readStringByValue(textObj.txtvar);
			}else {
				String s = XmlUtils.ReadString("txt");
				if (findVarByName(s) != null) {
					textObj.txtvar = s;
				}
				//显示文本
				textObj.txt = readString("txt");
			}

			//是否粗体
			textObj.bold = readInt("bold") != 0;
			String satani;
			//动画编辑模式
			int atani1;
			// animode0 is preferred over animodeId, and -1 means the attribute is absent. Any id
			// of 0 or more selects the mode by id. Otherwise the mode is looked up by its name in
			// the animode attribute.
			if (XmlUtils.CheckKey("animode0")) {
				atani1 = readInt("animode0", -1);
			}else {
				atani1 = readInt("animodeId", -1);
			}

			if (atani1 >= 0) {
				textObj.animode = TextAni.getAniModeById(atani1);
			}else {
				satani = readString("animode");
				//逐页显示或多行编辑模式时启用翻页
				if (textObj.isTxtPageUp == 0 && (satani.endsWith("\u9010\u9875\u663e\u793a") || textObj.editmode.indexOf("multline") >= 0)) {
					textObj.isTxtPageUp = 1;                            
				}
				textObj.animode = TextAni.getAniModeByNameCN(satani);
			}

			//保存初始动画模式
			textObj.animode0 = textObj.animode;

			textObj.spara = XmlUtils.ReadString("anipara");
			// A swing text mode with no atype in its parameters gets atype=1 appended. A parameter
			// string that already has atype keeps its own value.
			if (textObj.spara.indexOf("atype=") < 0 
					&& textObj.animode0 == TextAni.AniMode.aniTxtQiuQian) {
				textObj.spara = UDPHelper.putInt(textObj.spara, "atype", 1);
			}
			textObj.aniParaMode = XmlUtils.ReadInt("aniParaMode");
			//绘制模式
			textObj.drawmode = readInt("drawmode");

			//动画速度
			textObj.speedLevel = readSpeedLevel("speedlevel");
			//文本水平对齐
			textObj.alignx = readInt("alignx", 1);
			//文本垂直对齐
			textObj.aligny = readInt("aligny", 1);
			//是否自动折行
			textObj.wrap = readInt("wrap");
			//信息屏参数
			textObj.infotype = readString("infotype");
			textObj.infomask = readString("infomask");
			textObj.infopara1 = readString("infopara1");
			textObj.infopara2 = readString("infopara2");
			textObj.infopara3 = readString("infopara3");
			textObj.infopara4 = readString("infopara4");
			textObj.inforow = readInt("inforow");
			textObj.bindImageBox = readString("bindImageBox");
			textObj.bindImageAni = readString("bindImageAni");

			//角度
			textObj.angle = readFloat("angle"); 
			textObj.setAngle0(textObj.angle);
			//水平缩放
			textObj.scaleX = readFloat("scalex");

			textObj.italic = (readInt("italic") == 1);
			textObj.padleft = readInt("padleft");
			textObj.backimg = readString("backimg");
			//前景图片
			textObj.foreimg = readString("foreimg");

			// At exactly 90 degrees the client rectangle is the box turned about its centre, so
			// width and height swap. For example, left 0, top 0, width 200, height 100 gives (50,
			// -50, 150, 150). Other angles, including 270, leave clientRect as it is. This uses
			// the position and size already loaded above, so it must stay after LoadObjDefault.
			if (textObj.angle == 90) {
				textObj.clientRect = new RectF(
						textObj.left + textObj.width / 2 - textObj.height / 2,
						textObj.top + textObj.height / 2 - textObj.width / 2,
						textObj.left + textObj.width / 2 - textObj.height / 2 + textObj.height ,
						textObj.top + textObj.height / 2 - textObj.width / 2 + textObj.width);
			}
			//文字蒙板
			textObj.textmask = readInt("textmask");
			//混合模式
			textObj.blendmode = readInt("blendmode");
			//边缘效果
			int effect = readInt("fonteffect");


			// An index past the last FE constant leaves fontEffect as it was.
			if (effect < FE.values().length) {
				textObj.fontEffect = FE.values()[effect];
			}
			// IsColorPara is asked for each parameter after fontEffect has been set. Each fepara
			// is then read either as a colour or as a plain int, so this must stay after the
			// fontEffect assignment.
			textObj.fepara1 = (textObj.IsColorPara(1)? readColor("fepara1") : readInt("fepara1"));
			textObj.fepara2 = (textObj.IsColorPara(2)? readColor("fepara2") : readInt("fepara2"));
			textObj.fepara3 = (textObj.IsColorPara(3)? readColor("fepara3") : readInt("fepara3"));
			textObj.fepara4 = (textObj.IsColorPara(4)? readColor("fepara4") : readInt("fepara4"));
			textObj.fepara5 = (textObj.IsColorPara(5)? readColor("fepara5") : readInt("fepara5"));

			if (textObj.txtlist == null) textObj.txtlist = new ArrayList<McvTextItem>();

			textObj.numcolor = readColor("numcolor");
			//数字字体大小
			textObj.numsize = readFloat("numsize");
			textObj.tiptag = readString("tiptag");
			textObj.tipword = readString("tipword");
			textObj.charimg = readString("charimg");

			//抗锯齿开关
			textObj.antialias = readInt("antialias",1);
			textObj.txtimg1 = readString("txtimg1");
			textObj.txtimg2 = readString("txtimg2");
			textObj.backcolors = readString("backcolors");
			textObj.aniPara1 = readColor("aniPara1");

			textObj.fitheight = readInt("fitheight");
			textObj.fitwidth = readInt("fitwidth");

			textObj.scaletxt = readInt("scaletxt");

			//圆形文本参数
			textObj.ring = readInt("ring");
			textObj.ringstep = readInt("ringstep");
			textObj.ringoffset = readInt("ringoffset");

			textObj.strokecolorvar = XmlUtils.ReadString("strokecolorvar");
			if (textObj.strokecolorvar.length() > 0) {
				textObj.strokecolor = readColorValue(textObj.strokecolorvar);
			}else {
				String s = XmlUtils.ReadString("strokecolor");
				if (findVarByName(s) != null) {
					textObj.strokecolorvar = s;
				}
				textObj.strokecolor = readColor("strokecolor");
			}

			textObj.strokewidth = XmlUtils.ReadFloat("strokewidth");
			textObj.shadowcolor = readColor("shadowcolor");
			// tmpv is reused for every variable read: init() before each call, and its value is
			// taken only when isChanged reports that a variable was used.
			textObj.lightcolor = readColorVar("lightcolor", "lightcolorvar", tmpv.init());
			if (tmpv.isChanged) {
				textObj.lightcolorvar = tmpv.getValue();
			}
			textObj.fontstep = readFloat("fontstep");
			textObj.linestep = readFloat("linestep");
			textObj.fontcircle = readInt("fontcircle") != 0;
			textObj.movegroup = XmlUtils.ReadString("movegroup");
			textObj.font_backimg = XmlUtils.ReadString("font_backimg");
			textObj.div = XmlUtils.ReadInt("div");

		} else if ("McImageBox".equals(svtype)) {
			resObj = imageObj = new McvImageBox(page, index);
			imageObj.objtype = svtype;
			LoadObjDefault(imageObj);
			imageObj.playtime = readFloat("playtime", 5);
			int atani2;
			if (XmlUtils.CheckKey("animode0")) {
				atani2 = readInt("animode0", -1);
			}else {
				atani2 = readInt("animodeId", -1);
			}

			if (atani2 >= 0) {
				imageObj.animode = ImageAni.getAniModeById(atani2);
			}else {
				String atmp = readString("animode");
				imageObj.animode = ImageAni.getAniModeByNameCN(atmp);
			}

			imageObj.spara = XmlUtils.ReadString("anipara");
			imageObj.fadetime = readFloat("fadetime", 0.5f);
			imageObj.scaletype = readInt("scaletype");
			//动画速度等级
			imageObj.speedLevel = readSpeedLevel("speedLevel");
			//速度缩放,支持变量
			imageObj.speed_scale = readFloatVar("speed_scale", "speed_scale_var", 1, tmpv.init());
			if (tmpv.isChanged) {
				imageObj.speed_scale_var = tmpv.getValue();
			}

			imageObj.blendmode = readInt("blendmode");
			imageObj.imgborder = readString("imgborder");
			imageObj.imgmask = readString("imgmask");

			// Values up to 1 are taken as a fraction, and larger values as a 0 to 255 level. For
			// example, 128 gives about 0.502. A stored 1 is therefore full opacity, not 1/255.
			float imgalpha = readFloat("alpha", 1.0f);
			if (imgalpha <= 1.0) imageObj.alpha = imgalpha;
			else imageObj.alpha = imgalpha / 255;
			imageObj.angle = readFloat("angle");
			imageObj.setAngle0(imageObj.angle);
			imageObj.backcolor = readColor("backcolor");
			imageObj.forecolorvar = XmlUtils.ReadString("forecolorvar");
			if (imageObj.forecolorvar.length() > 0) {
				imageObj.forecolor = readColorValue(imageObj.forecolorvar);
			}else {
				String s = XmlUtils.ReadString("forecolor");
				if (findVarByName(s) != null) {
					imageObj.forecolorvar = s;
				}
				imageObj.forecolor = readColor("forecolor");
			}
			//背景模式
			imageObj.backmode = readInt("backmode");
			imageObj.repeatMode = readInt("repeatMode");
			imageObj.repeatPlayCount = readInt("repeatPlayCount", 1);
			imageObj.repeatDelayTime = readInt("repeatDelayTime");

			imageObj.repeatInvisible = readInt("repeatInvisible") == 1;

			//图片打包数量
			imageObj.packcount = readInt("packcount");
			imageObj.layout = XmlUtils.ReadString("layout");

			//图片源
			imageObj.src = XmlUtils.ReadString("src");
			imageObj.blur = XmlUtils.ReadFloat("blur");
			imageObj.blurmode = XmlUtils.ReadInt("blurmode");
			if (XmlUtils.CheckKey("blurrect")) {
				imageObj.blurrect = XmlUtils.ReadRect("blurrect", false);
			}
			//圆形参数
			imageObj.ring = XmlUtils.ReadInt("ring");
			imageObj.ringstep = readInt("ringstep");
			imageObj.ringoffset = readInt("ringoffset");
			imageObj.matWorldMode = XmlUtils.ReadInt("matWorldMode");

			//共享纹理
			imageObj.sharetex = XmlUtils.ReadInt("sharetex");
			imageObj.movegroup = XmlUtils.ReadString("movegroup");


			if (imageObj.imglist == null) imageObj.imglist = new ArrayList<McvImageItem>();
			resObj = imageObj;
		} else if ("McNoticeBox".equals(svtype)) {
			resObj = noticeBox = new McvNoticeBox(page, index);
			noticeBox.objtype = svtype;
			LoadObjDefault(noticeBox);
			noticeBox.playtime = readFloat("playtime");
			noticeBox.movespeed = readFloat("movespeed",1);
			if (noticeBox.noticelist == null) noticeBox.noticelist = new ArrayList<>();
		} else if ("McSoundBox".equals(svtype)) {
			// Sound boxes skip LoadObjDefault and read only these four attributes.
			resObj = soundBox = new McvSoundBox(page, index);
			soundBox.objtype = svtype;

			soundBox.Name = XmlUtils.ReadString("name");
			soundBox.volume = readFloat("volume", 1.0f);	
			soundBox.playmode = readInt("playmode",0);
			soundBox.resetpagetick = readInt("resetpagetick");

			if (soundBox.soundlist == null) soundBox.soundlist = new ArrayList<>();
		} else if ("McClockBox".equals(svtype)) {
			McvClockBox clock = new McvClockBox(page, index);
			resObj = clock;
			clock.objtype = svtype;
			LoadObjDefault(clock);

			clock.drawtype = readInt("drawtype");
			//缩放类型
			clock.scaletype = readInt("scaletype");
			//表盘背景图
			clock.imgback = readString("imgback");
			//时钟前景图
			clock.imgfore = readString("imgfore");									
			//时钟前景色
			clock.forecolor = readColor("forecolor");
			clock.backcolor = readColor("backcolor");

			//表盘中心颜色
			clock.centercolor = readColor("centercolor");
			clock.styleName = XmlUtils.ReadString("styleName");

			if (XmlUtils.CheckKey("hourcolor")) {
				//时针颜色
				clock.hourcolor = readColorVar("hourcolor", "hourcolor_var", 
						tmpv.init());
				if (tmpv.isChanged) {
					clock.hourcolor_var = tmpv.toString();
				}

				//分针颜色
				clock.mincolor = readColorVar("mincolor", "mincolor_var", 
						tmpv.init());
				if (tmpv.isChanged) {
					clock.mincolor_var = tmpv.toString();
				}

				//秒针颜色
				clock.seccolor = readColorVar("seccolor", "seccolor_var", 
						tmpv.init());
				if (tmpv.isChanged) {
					clock.seccolor_var = tmpv.toString();
				}

			}else {
				//指针颜色
				int curcolor = readColor("curcolor");
				if (curcolor != 0) {
					clock.hourcolor = curcolor;
					clock.mincolor = curcolor;
				}
				clock.seccolor = readColor("seccolor");

			}
			if (clock.drawtype == 0) {
				clock.numcolor = readColor("numcolor");
				clock.tickcolor = readColor("tickcolor");
				clock.tickcolor2 = readColor("tickcolor2");			
				clock.showtick = readInt("showtick", 1);
				clock.shownum = readInt("shownum", 1);
			}else {
				//指针图片
				clock.imghour = readString("imghour");
				clock.imgmin = readString("imgmin");
				clock.imgsec = readString("imgsec");	
				clock.imgcenter = readString("imgcenter");
				clock.backx0 = readFloat("backx0");					
				clock.backy0 = readFloat("backy0");

				clock.secx0 = readFloat("secx0");
				clock.secy0 = readFloat("secy0");

				clock.hourx0 = readFloat("hourx0");
				clock.houry0 = readFloat("houry0");

				clock.minx0 = readFloat("minx0");
				clock.miny0 = readFloat("miny0");

				clock.zone = readInt("zone");
			}//end if drawtype
			//如果指针x0,y0未读到重新从文件名读取
			if (clock.hourx0 == 0 && clock.houry0 == 0) {
				{
					Point pt = sa.readPosByFileName(clock.imghour);
					if (pt != null) {
						clock.hourx0 = pt.x;
						clock.houry0 = pt.y;
					}			
				}
			}
			//如果指针x0,y0未读到重新从文件名读取
			if (clock.minx0 == 0 && clock.miny0 == 0) {
				{
					Point pt = sa.readPosByFileName(clock.imgmin);
					if (pt != null) {
						clock.minx0 = pt.x;
						clock.miny0 = pt.y;
					}
				}
			}
			//如果指针x0,y0未读到重新从文件名读取
			if (clock.secx0 == 0 && clock.secy0 == 0) {
				{
					Point pt = sa.readPosByFileName(clock.imgsec);
					if (pt != null) {
						clock.secx0 = pt.x;
						clock.secy0 = pt.y;
					}
				}
			}

			// Kept so the closing obj tag can attach the clock to pobj.
			clockObj = resObj;
		} else if ("McTvBox".equals(svtype)) {
			resObj = tvObj = new McvTvBox(page, index);
			tvObj.objtype = svtype;
			LoadObjDefault(tvObj);
			tvObj.playmode = readInt("playmode");
			//电视信号源
			tvObj.source = readString("source");
			//TV信号采集
			tvObj.rxwidth = readInt("rxwidth");
			tvObj.rxheight = readInt("rxheight");
			tvObj.srcx1 = readInt("srcx1");
			tvObj.srcy1 = readInt("srcy1");
			tvObj.srcwidth = readInt("srcwidth");
			tvObj.srcheight = readInt("srcheight");
			if (tvObj.srclist == null) tvObj.srclist = new ArrayList<>();
		} else if ("McGroupBox".equals(svtype)) {
			// A group inside a layout is indexed by the page's current layout count, placed at the
			// origin, and defaults backmode to 2. This path needs a non-null page. The position is
			// set before LoadObjDefault runs.
			if (sparentName.equals("layout")) {
				groupObj = new McvGroupBox(page, page.layouts.size());
				groupObj.mIsUseToLayerout = true;									
				groupObj.left = 0;
				groupObj.top = 0;
				groupObj.left0 = 0;
				groupObj.top0 = 0;
				groupObj.backmode = readInt("backmode",2);
			}else {//obj								
				groupObj = new McvGroupBox(page, index);
				groupObj.backmode = readInt("backmode");
			}

			groupObj.dockwin = readString("dockwin");
			groupObj.dockwinId = readInt("dockwinId");

			LoadObjDefault(groupObj);
			groupObj.grouptype = readString("grouptype");
			groupObj.layout = readString("layout");

			readString("backcolor");
			groupObj.backcolorvar = XmlUtils.ReadString("backcolorvar");
			if (groupObj.backcolorvar.length() > 0) {
				groupObj.backcolor = readColorValue(groupObj.backcolorvar);
			}else {
				String s = XmlUtils.ReadString("backcolor");
				if (findVarByName(s) != null) {
					groupObj.backcolorvar = s;
				}
				groupObj.backcolor = readColor("backcolor");
			}

			groupObj.backobj = readString("backobj");
			// Children come only from nested obj elements read below.
			groupObj.objlist.clear();
			groupObj.backimg = readString("backimg");

			resObj = groupObj;
		} else if ("McShapeBox".equals(svtype)) {
			resObj = shapeObj = new McvShapeBox(page, index);
			shapeObj.objtype = svtype;
			LoadObjDefault(shapeObj);

			//背景色,支持变量
			shapeObj.backcolorvar = XmlUtils.ReadString("backcolorvar");
			if (shapeObj.backcolorvar.length() > 0) {
				shapeObj.backcolor = readColorValue(shapeObj.backcolorvar);
			}else {
				String bcv = XmlUtils.ReadString("backcolor");
				if (findVarByName(bcv) != null) {
					shapeObj.backcolorvar = bcv;
				}
				shapeObj.backcolor = readColor("backcolor");
			}
			shapeObj.playtime = XmlUtils.ReadFloat("playtime");
			//混合模式
			shapeObj.blendmode = XmlUtils.ReadInt("blendmode", 1);

			shapeObj.rx = XmlUtils.ReadFloat("rx");
			shapeObj.r = XmlUtils.ReadFloat("r");
			shapeObj.edge = XmlUtils.ReadInt("edge");
			shapeObj.spara = XmlUtils.ReadString("spara");

			// atype=3 is added only to a non-empty parameter string that lacks atype. An empty
			// spara leaves tpara untouched.
			if (shapeObj.spara.length() > 0) {
				if (shapeObj.spara.indexOf("atype=") < 0) {
					shapeObj.spara = UDPHelper.putInt(shapeObj.spara, "atype", 3);                           
				}

				shapeObj.tpara = new AniPara.TParaShape();
				shapeObj.tpara.parse(shapeObj.spara);
			}

			int shape = readInt("shape");

			// Out-of-range shape indexes keep the current shape.
			if (shape >= 0 && shape < McvShapeBox.McvShape.values().length) {
				shapeObj.shape = McvShapeBox.McvShape.values()[shape];
			}

			int atani;

			if (XmlUtils.CheckKey("animode0")) {
				atani = readInt("animode0", -1);
			}else {
				atani = readInt("animodeId", -1);
			}
			if (atani >= 0) {
				shapeObj.animode = ShapeAni.getAniModeById(atani);
			}else {
				shapeObj.animode = ShapeAni.getAniModeByNameCN(readString("animode"));
			}
			String sColors = readString("colors");
			resObj = shapeObj;
			if (sColors.length() > 0) {
				// Comma-separated colour entries. For example, "a,b" gives two colours. An entry
				// that names a variable is kept at the same index in colorsvar, and the other
				// slots stay null.
				String[] clist = sColors.split(",");
				shapeObj.colors = new int[clist.length];
				shapeObj.colorsvar = new String[clist.length];

				for (int k = 0; k < clist.length; k++) {
					shapeObj.colors[k] = readColorValue(clist[k]);
					if (mLoadMcv.findVar(clist[k]) != null) {
						shapeObj.colorsvar[k] = clist[k];
					}
				}
			}
			shapeObj.angle = XmlUtils.ReadFloat("angle");
			shapeObj.setAngle0(shapeObj.angle);
			shapeObj.borderAni = readString("borderAni");
			shapeObj.borderImg = readString("borderImg");
			shapeObj.borderDuration = readInt("borderDuration");
			shapeObj.borderWidth = readBorderWidth();
			shapeObj.borderMoveSpeed = readInt("borderMoveSpeed");
			shapeObj.borderRepeatCount = readInt("borderRepeatCount", 8);

			shapeObj.borderBlendmode = readInt("borderBlendmode");
		} else if ("McListBox".equals(svtype)) {
			resObj = listObj = new McvListBox(page, index);
			listObj.objtype = svtype;
			LoadObjDefault(listObj);
			listObj.backcolor = readColor("backcolor");
			listObj.playtime = XmlUtils.ReadFloat("playtime");
			listObj.pagetimeSec = XmlUtils.ReadFloat("pagetimeSec");
			listObj.linewidth = XmlUtils.ReadInt("linewidth");
			listObj.linecolor = XmlUtils.ReadColor("linecolor");
			listObj.linehide = XmlUtils.ReadInt("linehide") == 1;

			//动画方向
			listObj.dir = XmlUtils.ReadInt("dir");
			//行高
			listObj.rowheight = XmlUtils.ReadInt("rowheight");
			//列宽
			listObj.colwidth = XmlUtils.ReadInt("colwidth");

			//动画效果
			listObj.animode = XmlUtils.ReadInt("animode");
			//动画速度
			listObj.speedLevel = readSpeedLevel("speedLevel");

			listObj.keylistFile = XmlUtils.ReadString("keylistFile");
			listObj.layout = XmlUtils.ReadString("layout");
		} else if ("Mc3DBox".equals(svtype)) {
			resObj = m3dObj = new Mcv3DBox(page, index);
			resObj.objtype = svtype;
			m3dObj.isZEnabled = true; //启用深度
			LoadObjDefault(m3dObj);

			//播放时间
			m3dObj.playtime = XmlUtils.ReadFloat("playtime");			
			//输出视频参数
			m3dObj.outVideoBox = XmlUtils.ReadString("outVideoBox");
			m3dObj.outTexIndex = XmlUtils.ReadInt("outTexIndex");
			int lookmode = readInt("lookmode");
			if (lookmode >= 0 && lookmode < Mcv3DBox.MeshLookMode.values().length) {
				m3dObj.lookmode = Mcv3DBox.MeshLookMode.values()[lookmode];
			}
			m3dObj.eye = XmlUtils.ReadGtPos("eye");
			m3dObj.at = XmlUtils.ReadGtPos("at");
			m3dObj.fov = XmlUtils.ReadFloat("fov");
			m3dObj.dmove = XmlUtils.ReadGtPos("dmove");
			m3dObj.maxwidth = XmlUtils.ReadFloat("maxwidth");
			m3dObj.maxheight = XmlUtils.ReadFloat("maxheight");
			m3dObj.waterMode = XmlUtils.ReadInt("waterMode");

			if (m3dObj.waterMode == 1) {
				m3dObj.mWater1 = new M3DWater1();
				m3dObj.mWater1.texFallFile = XmlUtils.ReadString("texfall");
				m3dObj.mWater1.texTopFile = XmlUtils.ReadString("textop");
				m3dObj.mWater1.texLeftFile = XmlUtils.ReadString("texleft");
				m3dObj.mWater1.texRightFile = XmlUtils.ReadString("texright");
				m3dObj.mWater1.texfallU = XmlUtils.ReadFloat("texfallU",1);
				m3dObj.mWater1.texfallV = XmlUtils.ReadFloat("texfallV",1);
				m3dObj.mWater1.alhpa = readFloat("wateralpha",1);

			}

			m3dObj.waterArea = XmlUtils.ReadRect("waterArea", true);


			m3dObj.meshUseMode = XmlUtils.ReadInt("meshUseMode",0);
			// The file stores 1-based item indexes, so 3 becomes 2 and an absent value (0) becomes
			// -1. The loaded value is copied into both the current and the "0" field.
			m3dObj.meshBlendItemIndex10 = XmlUtils.ReadInt("meshBlendItemIndex1") - 1;
			m3dObj.meshBlendItemIndex1 = m3dObj.meshBlendItemIndex10; 
			m3dObj.meshBlendItemIndex20 = XmlUtils.ReadInt("meshBlendItemIndex2") - 1;
			m3dObj.meshBlendItemIndex2 = m3dObj.meshBlendItemIndex20; 
			m3dObj.meshBlendWeight0 = XmlUtils.ReadFloat("meshBlendWeight");
			m3dObj.meshBlendWeight = m3dObj.meshBlendWeight0;

			m3dObj.matWorldMode = XmlUtils.ReadInt("matWorldMode");

			m3dObj.root3dbox = XmlUtils.ReadString("root3dbox");

		} else if ("Mc3DLayer".equals(svtype)) {
			resObj = m3dLayer = new Mcv3DLayer(page, index);
			LoadObjDefault(m3dLayer);
			m3dLayer.isZEnabled = true; //启用深度
			m3dLayer.backmode = readInt("backmode");

			readString("backcolor");

			m3dLayer.backcolorvar = XmlUtils.ReadString("backcolorvar");
			if (m3dLayer.backcolorvar.length() > 0) {
				m3dLayer.backcolor = readColorValue(m3dLayer.backcolorvar);
			}else {
				String s = XmlUtils.ReadString("backcolor");
				if (findVarByName(s) != null) {
					m3dLayer.backcolorvar = s;
				}
				m3dLayer.backcolor = readColor("backcolor");
			}

			if (XmlUtils.CheckKey("vpos")) {
				m3dLayer.vpos = XmlUtils.ReadGtPos("vpos");
			}
			if (XmlUtils.CheckKey("vsize")) {
				m3dLayer.vsize = XmlUtils.ReadGtPos("vsize");
			}
			m3dLayer.foremode = readInt("foremode");

			m3dLayer.forecolorvar = XmlUtils.ReadString("forecolorvar");
			if (m3dLayer.forecolorvar.length() > 0) {
				m3dLayer.forecolor = readColorValue(m3dLayer.forecolorvar);
			}else {
				String s = XmlUtils.ReadString("forecolor");
				if (findVarByName(s) != null) {
					m3dLayer.forecolorvar = s;
				}
				m3dLayer.forecolor = readColor("forecolor");
			}
			m3dLayer.looklen = XmlUtils.ReadFloat("looklen");
			if (XmlUtils.CheckKey("lookat")) {
				m3dLayer.lookat = XmlUtils.ReadGtPos("lookat");
			}
			if (XmlUtils.CheckKey("eye")) {
				m3dLayer.eye = XmlUtils.ReadGtPos("eye");
			}
			m3dLayer.fov = XmlUtils.ReadFloat("fov");

			if (XmlUtils.CheckKey("camera_pos")) {
				m3dLayer.camera_pos = XmlUtils.ReadGtPos("camera_pos");
			}

			m3dLayer.useCameraLook = XmlUtils.ReadInt("useCameraLook");
			m3dLayer.screen_w = readFloat("screen_w");
			m3dLayer.screen_h = readFloat("screen_h");

			m3dLayer.shadowmode = readInt("shadowmode");
			m3dLayer.shadowstep = XmlUtils.ReadInt("shadowstep",1);

			if (XmlUtils.CheckKey("shadowweight")) {
				m3dLayer.shadowweight = readFloat("shadowweight");
			}
			if (XmlUtils.CheckKey("light_pos")) {
				m3dLayer.sunpos = XmlUtils.ReadGtPos("light_pos");
			}
			if (XmlUtils.CheckKey("light_to")) {
				m3dLayer.sunat = XmlUtils.ReadGtPos("light_to");
			}

			m3dLayer.shadow_bias = XmlUtils.ReadFloat("shadow_bias");
			m3dLayer.blurmode = XmlUtils.ReadInt("blurmode");
			m3dLayer.blur = XmlUtils.ReadFloat("blur");

			// Children come only from nested obj elements read below.
			m3dLayer.objlist.clear();
		}

		// Reads events until this element closes. Child obj, src, frame, frameani, outlist,
		// srclist, data and pack tags are handled as they arrive. The inner loops below stop at
		// the closing src, outlist, srclist or data tag, or at the first start tag they do not
		// expect. That unexpected start tag is consumed there and is not seen again by this loop.
		try {
			
			while ( ((event = parser.next()) != XmlPullParser.END_DOCUMENT)) {
				switch(event){
				case XmlPullParser.START_TAG:{

					// A child obj goes into the 3D layer if there is one, otherwise into the group
					// box. The recursive call attaches the child itself, so its return value is
					// not needed. For any other container type the whole load returns null.
					if ("obj".equals(parser.getName())) {
						//子对象加入3D层或组
						if (m3dLayer != null) {
							LoadMcvObj(m3dLayer, m3dLayer.objlist.size());
						} else {
							if (groupObj == null) {
								sa.ps("LOAD xml ERROR: not found McGroupBox! line:" + parser.getLineNumber());
								return null;
							}
							LoadMcvObj(groupObj, groupObj.objlist.size());
						}

					}else if ("src".equals(parser.getName())) {
						if (videoObj != null) {
							McvVideoItem videoItem = new McvVideoItem(videoObj,videoObj.videolist.size());

							videoItem.file = XmlUtils.ReadString("file");
							// When file names a variable, filevar keeps that name and file gets
							// the resolved value.
							if (findVarByName(videoItem.file) != null) {
								videoItem.filevar = videoItem.file;
								videoItem.file = readString("file");
							}
							videoItem.file2 = readString("file2");
							videoItem.videowidth0 = readInt("videoWidth");
							videoItem.videoheight0 = readInt("videoHeight");
							videoItem.videowidth = videoItem.videowidth0;
							videoItem.videoheight = videoItem.videoheight0;
							videoItem.volume = readFloat("volume");
							videoItem.portrait = readInt("portrait");

							// A suv rectangle wins over u1..v2. The separate coordinates default
							// to the full range 0..1.
							if (XmlUtils.CheckKey("suv")) {
								TGtRect suv = XmlUtils.ReadRect("suv", false);
								videoItem.u1 = suv.left;
								videoItem.v1 = suv.top;
								videoItem.u2 = suv.right;
								videoItem.v2 = suv.bottom;
							} else {
								videoItem.u1 = readFloat("u1", 0);
								videoItem.v1 = readFloat("v1", 0);
								videoItem.u2 = readFloat("u2", 1.0f);
								videoItem.v2 = readFloat("v2", 1.0f);
							}

							videoItem.needplaytime = readInt("needplaytime");
							videoItem.playtime = readFloat("playtime");
							videoItem.alpha0 = readFloat("alpha", 1.0f);
							videoItem.alpha = videoItem.alpha0;
							// A zero playtime falls back to needplaytime, and a zero videoTime
							// falls back to timelen.
							if (videoItem.playtime == 0) {
								videoItem.playtime = videoItem.needplaytime;
							}
							videoItem.videotime = readInt("videoTime");
							if (videoItem.videotime == 0)
								videoItem.videotime = readInt("timelen");

							videoItem.videotype = readInt("videotype");
							//网络地址按视频流播放
							if (videoItem.videotype == 0 &&
									sa.isUrlFile(videoItem.file)) {
								videoItem.videotype = 1;								
							}

							videoItem.scaletype = XmlUtils.ReadInt("scaletype",1);
							videoItem.videoFmt = readString("videoFmt");
							videoItem.audioFmt = readString("audioFmt");
							
							videoItem.videoBeginTick = XmlUtils.ReadInt("videoBeginTick");
							videoItem.videoEndTick = XmlUtils.ReadInt("videoEndTick");
							videoItem.videoOffsetTick = XmlUtils.ReadInt("videoOffsetTick");
							
							videoItem.cuttime2 = XmlUtils.ReadInt("cuttime2");
							videoItem.repeatdelay = XmlUtils.ReadInt("repeatdelay");
							videoItem.delayhide = XmlUtils.ReadInt("delayhide");
							videoItem.addBackColor = XmlUtils.ReadColor("addBackColor");
							videoItem.effect = XmlUtils.ReadInt("effect");
							videoItem.tilecount = readInt("tilecount");
							videoItem.drawtag = XmlUtils.ReadInt("drawtag");
							videoItem.fadein = readFloat("fadein");
							videoItem.fadeout = readFloat("fadeout");
							// A non-zero tilecount replaces the UV range read above. For example,
							// 3 gives u 0..3 and v 0..1.
							if (videoItem.tilecount != 0) {
								videoItem.u1 = 0;
								videoItem.v1 = 0;
								videoItem.u2 = videoItem.tilecount;
								videoItem.v2 = 1.0f;
							}
							// outcount only turns the outrect reader on. The number of outrect
							// elements read is not limited by it. When this loop runs it also
							// consumes the closing src tag.
							int outcount = readInt("outcount");

							if (outcount > 0) {
								videoItem.outlist = new ArrayList<McvVideoItem.TOutRect>();
								boolean oldT = true;
								while (oldT && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
									switch(event){                            
									case XmlPullParser.START_TAG:{
										if (parser.getName().equals("outrect")) {

											McvVideoItem.TOutRect outrect = new McvVideoItem.TOutRect();

											//OUT OBJ
											TGtRect rOut = new TGtRect();
											//SUV
											TGtRect rSUV =new TGtRect();

											// Destination priority: a destrange rectangle, then
											// quad points p1.., then x1..y2. p1 with two commas
											// (three coordinates, such as "1,2,3") marks a 3D
											// quad.
											if (XmlUtils.CheckKey("destrange")) {
												rOut = XmlUtils.ReadRect("destrange", true);											
											} else if (XmlUtils.CheckKey("p1")) {
												String sto1 = XmlUtils.ReadString("p1");
												int count1 = sa.countof(sto1, ',');
												//三个坐标值时为3D四边形
												if (count1 == 2) {
													outrect.out3dQuad = XmlUtils.ReadQuad3D("p");
												}else {
													outrect.outquad = XmlUtils.ReadQuad("p");
												}
											} else {
												rOut.left = readFloat("x1");
												rOut.top = readFloat("y1");
												rOut.right = readFloat("x2");
												rOut.bottom = readFloat("y2");
											}

											//影子投影点
											if (XmlUtils.CheckKey("wp1")) {
												outrect.shadowQuad =  XmlUtils.ReadQuad3D("wp");											
											}

											//如果有相对坐标
											if (XmlUtils.CheckKey("suvface")) {
												outrect.suvface = XmlUtils.ReadString("suvface");
											} else  if (XmlUtils.CheckKey("suvp1")) {
												outrect.suvquad = XmlUtils.ReadQuad("suvp");												
											} else if (XmlUtils.CheckKey("suv")) {
												rSUV = XmlUtils.ReadRect("suv", false);
											} else {
												rSUV.left = readFloat("u1");
												rSUV.top = readFloat("v1");
												rSUV.right = readFloat("u2");
												rSUV.bottom = readFloat("v2");
												// When u1..v2 are all zero the source is the whole
												// texture.
												if (rSUV.is0()) rSUV.set(0, 0, 1.0f, 1.0f);
											}
											outrect.out = rOut;
											outrect.suv = rSUV;

											outrect.mskobj = readString("mskobj");

											outrect.mskmode = readInt("mskmode");

											//angle
											outrect.angle = readFloat("angle");
											//mulcolor
											outrect.mulcolor = XmlUtils.ReadColor("mulcolor");
											//取布局参数
											if (XmlUtils.CheckKey("layoutPara")) {
												String layoutPara = XmlUtils.ReadString("layoutPara");
												outrect.layoutPara = new McvLayoutPara();
												outrect.layoutPara.set(layoutPara);
											}
											//是否绑定父窗口
											outrect.isbindParent = XmlUtils.ReadInt("isbindParent");
											// A bound out-rect is set up from the video box's
											// current position.
											if (outrect.isbindParent == 1) {
												TGtRect out0 = new TGtRect();
												videoObj.getPos(out0);
												outrect.initOutUV(out0);
											}

											videoItem.outlist.add(outrect);
										} else {
											oldT=false;
										}//end if 
									}
									break;
									case XmlPullParser.END_TAG:{
										if (parser.getName().equals("src")) {
											oldT=false;
										}                                        
									}//end case parser END_TAG:
									break;
									}//end switch
								}//end while
							} //end outcount

							videoObj.videolist.add(videoItem);

						}else if (imageObj != null && imageObj.packcount == 0) {

							//图片对象
							McvImageItem imgItem = new McvImageItem(imageObj,imageObj.imglist.size());

							//读取变量
							String var_att_name = "filevar";
							imgItem.filevar = XmlUtils.ReadString(var_att_name);
							if (imgItem.filevar.length() > 0) {
								imgItem.file = readStringByValue(imgItem.filevar);
							} else {
								String f = XmlUtils.ReadString("file");
								if (findVarByName(f) != null) {
									imgItem.filevar = f;
								}
								imgItem.file = readString("file");
							}

							imgItem.destName = readString("destName");
							//缩放
							imgItem.zoom = readFloat("zoom", 1.0f);
							//图片的宽度和高度
							imgItem.imgw = readInt("width");
							imgItem.imgh = readInt("height");

							imgItem.playtime = readFloat("playtime");

							// The ".png" check is case-sensitive. Such files mark the box
							// transparent and turn blend mode 0 into 1, while an explicit non-zero
							// blend mode is kept.
							if (imgItem.file.endsWith(".png")) {
								imageObj.IsTransparent = true;
								if (imageObj.blendmode == 0)
									imageObj.blendmode = 1;
							}
							//行数
							imgItem.imgrow = readInt("imgrow", 1);

							//图片序号的长度，用0补足
							imgItem.imglen = readInt("imglen", 0);

							imgItem.imgrowheight = readInt("imgrowheight", 0);
							imgItem.layout = readString("layout");
							//打包动画参数
							imgItem.packani = readInt("packani");
							//步长
							imgItem.packani_step = readInt("packani_step",1);
							//间隔 
							imgItem.packani_sleep = XmlUtils.ReadInt("packani_sleep");
							//打包文件名
							imgItem.packani_file = readString("packani_file");
							//旧版本打包模式兼容
							imgItem.packani_mode = readInt("packani_mode");
							// Files below version 101 with bit 1 set in packani_mode also get bit
							// 2, so 1 becomes 3.
							if (imageObj.getMcv().version < 101 && (imgItem.packani_mode & 1) != 0) {
								imgItem.packani_mode |= 2;
							}
							imgItem.imgtype = XmlUtils.ReadString("imgtype");

							imageObj.imglist.add(imgItem);
							// The "list," tag is added to editmode once, when the second item
							// arrives.
							if (imageObj.imglist.size() >= 2) {
								if (imageObj.editmode.indexOf("list,") < 0) {
									imageObj.editmode += "list,";
								}
							}

							sa.dbg("dd1:load item");
							if (XmlUtils.CheckKey("suv")) {

								TGtRect suv = XmlUtils.ReadRect("suv", false);
								imgItem.suv = suv;
								sa.dbg("dd1:load item suv "+suv.toString());
							}									
						} else if (textObj != null) {								
							McvTextItem txtItem = new McvTextItem(textObj,textObj.txtlist.size());

							txtItem.zoom = readFloat("zoom", 1.0f);

							//var for <txt/>
							String sTxt = XmlUtils.ReadString("txt");
							txtItem.txtvar = XmlUtils.ReadString("var");
							//变量支持
							if (txtItem.txtvar.length() > 0) {
								sTxt = readStringByValue(txtItem.txtvar);
							}else {
								if (findVarByName(sTxt) != null) {
									txtItem.txtvar = sTxt;
								}
								sTxt = readStringByValue(sTxt);
							}

							txtItem.setTxt(sTxt);

							//背景图片
							txtItem.img = readString("dat");

							txtItem.imgrow = readInt("imgrow", 1);

							//时间标签
							txtItem.timeTag = readString("timetag");

							//图片序号的长度，用0补足
							txtItem.imglen = readInt("imglen", 0);

							txtItem.imgrowheight = readInt("imgrowheight", 0);

							txtItem.playtime = readFloat("playtime");

							//独立动画
							txtItem.isItemAni = (readInt("isItemAni") == 1);

							if (txtItem.isItemAni) {
								//动画编辑模式
								int atani2;

								atani2	= readInt("animode0",-1);
								if (atani2 >= 0) {
									txtItem.animode = TextAni.getAniModeById(atani2);										
								}
								txtItem.txtimg1 = readString("txtimg1");
								txtItem.txtimg2 = readString("txtimg2");										
								txtItem.aniPara1 = readColor("aniPara1");
							}

							// cutcount sizes xlist and wlist, which are then filled from the
							// comma-separated lists.
							int einocount = readInt("cutcount");
							if (einocount > 0) {
								txtItem.xlist = new short[einocount];
								txtItem.wlist = new short[einocount];
								txtItem.cuty1 = readInt("cuty1");
								txtItem.cuty2 = readInt("cuty2");
								sa.getnumlist(
										readString("xlist"),
										txtItem.xlist,
										',');
								sa.getnumlist(
										readString("wlist"),
										txtItem.wlist,
										',');
							}

							//独立字体属性
							txtItem.isItemProp = XmlUtils.ReadInt("isItemProp") == 1;
							if (txtItem.isItemProp) {

								txtItem.fontsize = readFloat("fontsize");
								txtItem.fontstep = readFloat("fontstep");
								txtItem.linestep = XmlUtils.ReadFloat("linestep");
								txtItem.fontcolor = readColor("fontcolor");
								txtItem.fontname = XmlUtils.ReadString("fontname");
								txtItem.fontfile = XmlUtils.ReadString("fontfile");
								//背景模式
								txtItem.backmode = XmlUtils.ReadInt("backmode");

								//背景色
								txtItem.backcolor = readColor("backcolor");

								//文本对齐
								txtItem.alignx = XmlUtils.ReadInt("alignx");
								//边缘效果
								txtItem.strokecolor = readColor("strokecolor");
								txtItem.shadowcolor = readColor("shadowcolor");
								txtItem.lightcolor = readColor("lightcolor");
								//字体背景
								txtItem.fillback = XmlUtils.ReadInt("fillback") == 1;
							}

							if (XmlUtils.CheckKey("oldfontwidth")) {
								txtItem.fontsize_oldwidth = XmlUtils.ReadFloat("oldfontwidth");
								txtItem.fontsize_oldheight = XmlUtils.ReadFloat("oldfontheight");
								txtItem.fontsize_oldsize = XmlUtils.ReadFloat("oldfontsize");
							}
							//字体修正模式
							txtItem.fontsize_mode = XmlUtils.ReadInt("fontsizemode");

							//细部动画
							txtItem.isItemAni = (XmlUtils.ReadInt("isItemAni") == 1);

							if (txtItem.isItemAni) {
								//动画编辑模式
								String atani1;
								int atani2;

								atani2	= XmlUtils.ReadInt("animodeId", -1);
								if (atani2 >= 0) {
									txtItem.animode = TextAni.getAniModeById(atani2);										
								} else {
									atani1 = readString("animode");
									txtItem.animode = TextAni.getAniModeByNameCN(atani1); 									
								}

								txtItem.txtimg1 = XmlUtils.ReadString("txtimg1");
								txtItem.txtimg2 = XmlUtils.ReadString("txtimg2");
								txtItem.foreimg = XmlUtils.ReadString("foreimg");
								txtItem.aniPara1 = XmlUtils.ReadInt("aniPara1");

								//动画速度
								txtItem.speedLv = readSpeedLevel("speedLv",2);

								//字体颜色模式
								txtItem.fontcolorMode = XmlUtils.ReadInt("fontcolorMode");	
							}


							//编辑顺序
							txtItem.editorder = XmlUtils.ReadInt("editorder");

							textObj.txtlist.add(txtItem);

						} else if (soundBox != null) {
							//MUSIC
							McvSoundItem soundItem = new McvSoundItem(soundBox,soundBox.soundlist.size());
							soundItem.file = readString("file");
							soundItem.playtime = readFloat("playtime");
							soundBox.soundlist.add(soundItem);
						} //end if 
						else if (noticeBox != null) {
							//提示对象
							McvNoticeItem noticeItem = new McvNoticeItem(noticeBox,noticeBox.noticelist.size());
							//文件名
							noticeItem.file = readString("file");
							noticeItem.zoom = readFloat("zoom", 1.0f);
							//格式
							noticeItem.fmt = parser.getAttributeValue(null, "fmt");							
							noticeItem.imgcount = readInt("count");
							noticeItem.playtime = readFloat("playtime");

							int atani2;
							atani2	= readInt("animodeId", -1);
							if (atani2 >= 0) {
								noticeItem.animode = ImageAni.getAniModeById(atani2);
							} else {
								String s = readString("animode");
								noticeItem.animode = ImageAni.getAniModeByNameCN(s);
							}

							noticeItem.playtime = readFloat("playtime",10.0f);
							noticeItem.backcolor = readColor("backcolor");
							noticeItem.backmode = readInt("backmode");

							int ntmp = readInt("srctype");
							noticeItem.srctype = TSrcType.values()[ntmp];
							noticeItem.speedLevel = readSpeedLevel("speedLevel");
							noticeItem.file2 = readString("file2");														
							noticeItem.volume = readFloat("volume");
							noticeItem.type2 = readInt("type2");
							noticeItem.packcount = readInt("packcount");
							//SUV坐标
							noticeItem.u1 = readFloat("u1", 0.0f);
							noticeItem.v1 = readFloat("v1", 0.0f);
							noticeItem.u2 = readFloat("u2", 1.0f);
							noticeItem.v2 = readFloat("v2", 1.0f);
							noticeItem.srcw = readInt("srcw");
							noticeItem.srch = readInt("srch");
							noticeItem.videoFmt = readString("fmt");
							noticeItem.audioFmt = readString("audioFmt");
							noticeItem.scaletype = readInt("scaletype",1);

							int infocount = readInt("infocount");

							if (noticeItem.srctype == TSrcType.src_img) {
								noticeItem.imglist = new ArrayList<>();

								// Image children are named "pack" when packcount is above 0,
								// otherwise "img". When the loop ends, imgcount is reset to the
								// number of images actually read, replacing the count attribute.
								String stmp = "img";
								if (noticeItem.packcount > 0) {
									stmp = "pack";
								}
								boolean oldT = true;

								while (oldT && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
									switch(event){                            
									case XmlPullParser.START_TAG:{
										if (stmp.equals(parser.getName())) {											

											McvImageItem imgItem = new McvImageItem(noticeBox, noticeItem.imglist.size());

											imgItem.file = readString("file");
											imgItem.destName = readString("destName");
											imgItem.imgw = readInt("width");
											imgItem.imgh = readInt("height");
											imgItem.scaletype = McvImageBox.getScaleTypeByOldScale(noticeItem.scaletype);
											noticeItem.imglist.add(imgItem);
										} else {
											oldT=false;
											noticeItem.imgcount = noticeItem.imglist.size();
										}
									}//end case parser START_TAG:                            
									break;
									case XmlPullParser.END_TAG:{
										if ("src".equals(parser.getName())) {
											oldT=false;										
											noticeItem.imgcount = noticeItem.imglist.size();
										}
									}//end case parser END_TAG:
									break;
									}//end switch
								}//end while
							} else if (infocount > 0) {
								noticeItem.infolist = new ArrayList<>();

								boolean oldT = true;

								while (oldT && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
									switch(event){                            
									case XmlPullParser.START_TAG:{
										if ("info".equals(parser.getName())) {

											McvNoticeItem.TImgInfo info = new McvNoticeItem.TImgInfo();
											info.width = readInt("width");
											info.height = readInt("height");
											noticeItem.infolist.add(info);
										} else {
											oldT=false;
										}
									}//end case parser START_TAG:                            
									break;
									case XmlPullParser.END_TAG:{
										if ("src".equals(parser.getName())) {
											oldT=false;										
										}
									}//end case parser END_TAG:
									break;
									}//end switch
								}//end while
							}//end if not video

							noticeBox.noticelist.add(noticeItem);

							//MCV3D ITEM
						} else if (m3dObj != null) {
							Mcv3DItem m3dItem = new Mcv3DItem(m3dObj, m3dObj.meshlist.size());

							m3dItem.srctype = TSrcType.src_mesh;
							m3dItem.meshfile = XmlUtils.ReadString("meshfile");
							if (XmlUtils.CheckKey("cubetexfile")) {
								m3dItem.envfile = XmlUtils.ReadString("cubetexfile");	
							} else {
								m3dItem.envfile = XmlUtils.ReadString("envfile");
							}
							m3dItem.envfile0 = m3dItem.envfile;
							m3dItem.ex = XmlUtils.ReadString("ex");

							// ex always ends with ';'. For example, "a=1" becomes "a=1;" and an
							// empty value becomes ";".
							if (!m3dItem.ex.endsWith(";")) m3dItem.ex  += ";";

							m3dItem.texfile = XmlUtils.ReadString("texfile");

							m3dItem.anifile = XmlUtils.ReadString("anifile");

							m3dItem.anix = XmlUtils.ReadString("anix");
							m3dItem.transparent = XmlUtils.ReadInt("transparent");
							m3dItem.blendmode = XmlUtils.ReadInt("blendmode");					
							m3dItem.meshtype = XmlUtils.ReadInt("meshtype");
							m3dItem.srcinfotype = XmlUtils.ReadInt("srcinfotype");

							m3dItem.srcinfo = XmlUtils.ReadString("srcinfo");
							m3dItem.srcpara = XmlUtils.ReadString("srcpara");
							m3dItem.srcrem = XmlUtils.ReadString("srcrem");

							// autosize defaults to 0 for srcinfotype 3 or 4, and to 1 otherwise.
							if (m3dItem.srcinfotype==3 || m3dItem.srcinfotype == 4) {
								m3dItem.autosize = XmlUtils.ReadInt("autosize",0);
							} else {
								m3dItem.autosize = XmlUtils.ReadInt("autosize",1);
							}

							m3dItem.zoomx = XmlUtils.ReadFloat("zoomx",1);
							m3dItem.zoomy = XmlUtils.ReadFloat("zoomy",1);
							m3dItem.fontsize = readFloat("fontsize");
							m3dItem.fk_zoom = 1.0f;
							m3dItem.kz = XmlUtils.ReadFloat("kz");
							m3dItem.padding = XmlUtils.ReadFloat("padding",0.75f);

							// Reflection defaults to 0.95 when an environment map is set, and to 0
							// otherwise.
							if (m3dItem.envfile.length() > 0) {
								m3dItem.reflect = readFloat("refl", 0.95f);
							} else {
								//默认0
								m3dItem.reflect = readFloat("refl", 0);
							}
							m3dItem.refl0 = readFloat("refl0");
							m3dItem.specular = readFloat("spec",1.0f);
							m3dItem.envlight = XmlUtils.ReadFloat("envlight",0.3f);
							m3dItem.sun_rotz = readFloat("sun_rotz");
							m3dItem.mulcolorvar = XmlUtils.ReadString("mulcolorvar");
							if (m3dItem.mulcolorvar.length() > 0) {
								m3dItem.mulcolor = readColorValue(m3dItem.mulcolorvar);
							} else {
								if (XmlUtils.CheckKey("mulcolor")) {
									String s = XmlUtils.ReadString("mulcolor");
									if (findVarByName(s) != null) {
										m3dItem.mulcolorvar = s;										
									}
									m3dItem.mulcolor = readColor("mulcolor");
								}
							}

							if (XmlUtils.CheckKey("sundir")) {
								m3dItem.sundir =  XmlUtils.ReadGtPos("sundir");												
							}

							m3dItem.tsmode = XmlUtils.ReadInt("tsmode");
							//旧版本兼容
							if (page.getMcv().version <= 100 && (m3dItem.tsmode & 1) != 0) {
								m3dItem.tsmode |= 2;
							}
							m3dItem.tsstep = XmlUtils.ReadInt("tsstep",1);
							m3dItem.tsfile = XmlUtils.ReadString("tsfile");
							//TS2参数
							m3dItem.tsmode2 = XmlUtils.ReadInt("tsmode2");
							m3dItem.tsstep2 = XmlUtils.ReadInt("tsstep2",1);
							m3dItem.tsfile2 = XmlUtils.ReadString("tsfile2");
							if (XmlUtils.CheckKey("tsrange2")) {
								m3dItem.tsrect2 = XmlUtils.ReadRect("tsrange2", true);										
							}
							if (XmlUtils.CheckKey("backcolor2")) {										
								m3dItem.backcolor2 = readColor("backcolor2");										
							}

							m3dItem.editorder = XmlUtils.ReadInt("editorder");

							// Out-of-range animode indexes keep the default. drawmode 0 is derived
							// from animode, so animode must be set before drawmode is read.
							int matmode=XmlUtils.ReadInt("animode");
							if (matmode >= 0 && matmode < Mcv3DBox.M3DBoxAni.values().length) {
								m3dItem.animode0 = Mcv3DBox.M3DBoxAni.values()[matmode];
							}


							m3dItem.animode = m3dItem.animode0;

							m3dItem.speed_roty = XmlUtils.ReadFloat("speed_roty");

							// size1 wins over size, and the two fill different fields.
							if (XmlUtils.CheckKey("size1")) {
								m3dItem.size1 =  XmlUtils.ReadGtPos("size1");										
							}else  if (XmlUtils.CheckKey("size")) {
								m3dItem.size0 =  XmlUtils.ReadGtPos("size");   									
							}

							if (XmlUtils.CheckKey("pos")) {
								m3dItem.pos0 = 	 XmlUtils.ReadGtPos("pos");										
							}

							if (XmlUtils.CheckKey("rot")) {
								m3dItem.rot0 = 	 XmlUtils.ReadGtPos("rot");									
							}
							m3dItem.msize = XmlUtils.ReadFloat("msize");
							m3dItem.mh = XmlUtils.ReadFloat("mh");
							m3dItem.alignx = XmlUtils.ReadInt("alignx",1);
							m3dItem.isdown = XmlUtils.ReadInt("isdown");
							m3dItem.scale = XmlUtils.ReadFloat("scale",1.0f);
							m3dItem.posinit = XmlUtils.ReadInt("posinit");
							m3dItem.colormode = XmlUtils.ReadInt("colormode");
							m3dItem.isShareMesh = XmlUtils.ReadInt("isShareMesh") != 0;
							//组色
							m3dItem.groupcolor1 = readColor("groupcolor1");
							m3dItem.groupcolor2 = readColor("groupcolor2");
							m3dItem.stdmesh = readString("stdmesh");
							m3dItem.anipara = XmlUtils.ReadString("anipara");
							int drawmode = XmlUtils.ReadInt("drawmode");									
							if (drawmode==0) {
								m3dItem.drawmode = Mcv3DBox.getDrawModeByAniMode(m3dItem.animode);
							} else if (drawmode < Mcv3DBox.M3dDrawMode.values().length) {
								m3dItem.drawmode = Mcv3DBox.M3dDrawMode.values()[drawmode]; 
							}

							if (XmlUtils.CheckKey("suv")) {
								m3dItem.suv =  XmlUtils.ReadRect("suv", false);										
							}

							//是否组文本模式
							m3dItem.istxtgroup = XmlUtils.ReadInt("txtgroup") == 1;
							if (m3dItem.istxtgroup) {
								m3dItem.txtgroup.file = XmlUtils.ReadString("txtgroup_file");
								m3dItem.txtgroup.count = XmlUtils.ReadInt("txtgroup_count");
								m3dItem.txtgroup.space = XmlUtils.ReadFloat("txtgroup_space",1);
								int txtani = XmlUtils.ReadInt("txtgroup_ani");
								if (txtani >= 0 && txtani < Mcv3DBox.M3DTxtAni.values().length) {
									m3dItem.txtgroup.ani = Mcv3DBox.M3DTxtAni.values()[txtani];
								} 
								int posmode = XmlUtils.ReadInt("txtgroup_pos");
								if (posmode >= 0 && posmode < Mcv3DBox.M3DTxtPosMode.values().length) {
									m3dItem.txtgroup.pos = Mcv3DBox.M3DTxtPosMode.values()[posmode];
								} 
								m3dItem.txtgroup.meshsize = XmlUtils.ReadGtPos("txtgroup_meshsize");
								m3dItem.txtgroup.outrect = XmlUtils.ReadRect("txtgroup_outrect", false);

								// Sub-meshes are read only when txtgroup_count is above 0.
								if (m3dItem.txtgroup.count > 0) {
									m3dItem.submesh = new ArrayList<>();
									boolean oldT=true;
									while (oldT && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
										switch(event){                            
										case XmlPullParser.START_TAG:{	
											if ("subitem".equals(parser.getName())) {
												Mcv3DItem.SubMeshItem sub = new Mcv3DItem.SubMeshItem();
												sub.outrect = XmlUtils.ReadRect("outrect",false);
												sub.offset = XmlUtils.ReadGtPos("offset");
												m3dItem.submesh.add(sub);

											} else {
												oldT=false;
											}
										}
										break;
										case XmlPullParser.END_TAG:{
											if ("src".equals(parser.getName())) {
												oldT=false;
											}
										}//end case parser END_TAG:
										break;										
										}
									}//while								
								}											

							} //if istxtgroup

							m3dItem.waterAreaFile = XmlUtils.ReadString("waterAreaFile");		

							//水面线条
							int waterType = XmlUtils.ReadInt("watertype");
							// waterType is reused as the current section: waterline, leftline and
							// rightline start a section, and each following line element is added
							// to it. Lines that come before any section header are dropped.
							if (waterType == 1) {
								m3dItem.water1 = new Txt3D.CreateWater1();

								waterType = 0;

								boolean oldT=true;
								while (oldT && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
									switch(event){                            
									case XmlPullParser.START_TAG:{
										if ("waterline".equals(parser.getName())) {

											waterType = 1;
											m3dItem.water1.txthv = XmlUtils.ReadFloat("txthv");
										} else if ("leftline".equals(parser.getName())) {
											waterType = 2;
										} else if ("rightline".equals(parser.getName())) {
											waterType = 3;
										} else if ("line".equals(parser.getName())) {
											TGtRect r = XmlUtils.ReadRect("rect", false);	
											if (waterType == 1)											
												m3dItem.water1.waterline.add(r);

											if (waterType == 2)											
												m3dItem.water1.leftline.add(r);

											if (waterType == 3)											
												m3dItem.water1.rightline.add(r);


										} else {
											oldT=false;											
										}
									}
									break;
									case XmlPullParser.END_TAG:{
										if ("src".equals(parser.getName())) {
											oldT=false;											
										}
									}//end case parser END_TAG:
									break;																		
									}
								} //while }

							} //if waterType

							m3dObj.meshlist.add(m3dItem);	

						} else if (tvObj != null) {

							McvSrcTv srcTv = new McvSrcTv();

							String stmp = parser.getAttributeValue(null, "datetype1");
							if (stmp != null) {
								// The presence of datetype1, not its value, sets isUseDateType1.
								srcTv.datetype1 = McvDateType.values()[Integer.parseInt(stmp)] ;
								srcTv.isUseDateType1 = true;
							}							
							srcTv.datetype = parser.getAttributeValue(null, "datetype");
							srcTv.begindate = parser.getAttributeValue(null, "begindate");
							srcTv.begintime = parser.getAttributeValue(null, "begintime");	
							srcTv.endtime = parser.getAttributeValue(null, "endtime");
							srcTv.enddate = parser.getAttributeValue(null, "enddate");
							srcTv.tag = readInt("tag");	

							tvObj.srclist.add(srcTv);
						} 

					} else if ("frame".equals(parser.getName())) {//frame
						// A frame outside a frameani is ignored. frametype 3 uses its own loader.
						if (frameobj != null) {
							if (frameobj.frametype == 3) {
								loadFrame3(frameobj);
							}else {									
								loadFrame(frameobj);
							}

						}
					} else if ("frameani".equals(parser.getName())) {//frameani

						// Every frame animation is tied to this object. All of them are handed
						// over together by setFrameAni when the obj closes.
						frameobj = new FrameAni();
						//记录该轨迹的对象
						if (resObj != null) {
							frameobj.drawobj = resObj;
						}
						frameaniList.add(frameobj);
						//加载默认值
						loadFrameAniDefault(frameobj);
						frameobj.setCtrlmode(FrameAni.LifeCtrlMode.ctrlByDrawObj);

					} else if ("outlist".equals(parser.getName())) {
						if (m3dObj != null) {
							m3dObj.outlist = new ArrayList<>();									
							boolean oldT=true;
							while (oldT && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
								switch(event){                            
								case XmlPullParser.START_TAG:{
									if ("out".equals(parser.getName())) {
										Mcv3DBox.OutWindow winOut = new Mcv3DBox.OutWindow();
										winOut.outrect = XmlUtils.ReadRect("outrange",true);
										int lookmode = readInt("lookmode");
										if (lookmode >= 0 && lookmode < Mcv3DBox.MeshLookMode.values().length) {
											winOut.lookmode = Mcv3DBox.MeshLookMode.values()[lookmode];
										}
										winOut.eye = XmlUtils.ReadGtPos("eye");
										winOut.at = XmlUtils.ReadGtPos("at");
										m3dObj.outlist.add(winOut);
									} else {
										oldT=false;
									}								
								}//end case parser START_TAG:                            
								break;
								case XmlPullParser.END_TAG:{
									if ("outlist".equals(parser.getName())) {
										oldT=false;										
									}
								}//end case parser END_TAG:
								break;
								}//end switch
							}//end while
						}						
					} else if ("srclist".equals(parser.getName())) {
						//子图列表
						if (listObj != null) {
							boolean oldT=true;
							while (oldT && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
								switch(event){                            
								case XmlPullParser.START_TAG:{
									if ("src".equals(parser.getName())) {
										String afile = XmlUtils.ReadString("file");
										listObj.addImage(afile);
									} else {
										oldT=false;
									}
								}//end case parser START_TAG:                            
								break;
								case XmlPullParser.END_TAG:{
									if ("srclist".equals(parser.getName())) {
										oldT=false;
									}
								}//end case parser END_TAG:
								break;
								}//end switch
							}//while
						}//end if

					} else if ("data".equals(parser.getName())) {
						if (listObj != null) {
							String stmp1 = XmlUtils.ReadString("dataSourceType");
							listObj.m_data.setDataSourceType(stmp1);
							String stmp2 = XmlUtils.ReadString("dataFrom");
							listObj.m_data.setDataFromType(stmp2);
							listObj.keylistFile = XmlUtils.ReadString("dataFile");
							float toSec = XmlUtils.ReadFloat("dataTimeOutSec");
							// Seconds become milliseconds. For example, 2.5 gives 2500.
							listObj.m_data.setDataTimeoutMs((int)(toSec * 1000));

							int dataPara1 = XmlUtils.ReadInt("para1");
							String stmp3 = XmlUtils.ReadString("para3");
							listObj.m_data.setDataPara(dataPara1, 0, stmp3);

							int dataCount = XmlUtils.ReadInt("fieldcount");
							if (dataCount > 0) {
								McvListData.TDataField []df = new McvListData.TDataField[dataCount];
								int dataiNDEX=0;
								boolean oldT=true;
								while (oldT && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
									switch(event){                            
									case XmlPullParser.START_TAG:{
										if ("field".equals(parser.getName())) {
											McvListData.TDataField dataField = new McvListData.TDataField();
											dataField.name = XmlUtils.ReadString("name");
											dataField.fmt = XmlUtils.ReadString("fmt");
											dataField.rem = XmlUtils.ReadString("rem");
											df[dataiNDEX++] = dataField;
										} else {
											oldT=false;
										}
									}//end case parser START_TAG:                            
									break;
									case XmlPullParser.END_TAG:{
										if ("data".equals(parser.getName())) {
											oldT=false;			
										}
									}//end case parser END_TAG:
									break;
									}//end switch
								}//while
								// The number of fields actually read is passed along, not
								// fieldcount.
								listObj.m_data.setDataField(df, dataiNDEX);
							}//end if
						}
					} else if ("pack".equals(parser.getName())) {
						//打包模式
						if (imageObj != null && imageObj.packcount > 0) {
							McvImageItem imgItem = new McvImageItem(imageObj, imageObj.imglist.size());
							imgItem.file = readString("file");
							imgItem.zoom = readFloat("zoom", 1.0f);
							imgItem.imgw = readInt("width");
							imgItem.imgh = readInt("height");

							if (imgItem.file.endsWith(".png")) {
								imageObj.IsTransparent = true;
								if (imageObj.blendmode == 0)
								imageObj.blendmode = 1;
							}

							imageObj.imglist.add(imgItem);
							if (imageObj.imglist.size() >= 2) {
								if (imageObj.editmode.indexOf("list,") < 0) {
									imageObj.editmode += "list,";
								}
							}
						}
					}
				} //end case parser.START_TAG
				break;
				case XmlPullParser.END_TAG:{
					// Nested obj elements are read by recursive calls, and each call returns at
					// its own closing tag. So the first obj end tag that reaches this loop closes
					// the element this call started on.
					if ("obj".equals(parser.getName())) {
                        if (resObj != null) {
                            //绑定帧动画
                            resObj.setFrameAni(frameaniList); 
                        }
						//加入父阶层
						if (pobj != null) {
                          if ("McVideoBox".equals(svtype)) {
                              if (videoObj != null) {
                                  pobj.addChild(videoObj);
                                  videoObj = null;
                              }
                          }else if ("McTextBox".equals(svtype) || "McInfoBox".equals(svtype)) {
                              if (textObj != null) {
                                  // A text box with no items but a non-empty txt gets one item
                                  // from newItem. That item carries the text and its variable
                                  // name.
                                  if (textObj.txtlist.size() == 0
									 && textObj.txt.length() > 0
									  ) {
									  McvTextItem textItem = (McvTextItem)textObj.newItem();
									  textItem.setTxt(textObj.txt);
									  if (textObj.txtvar != null && textObj.txtvar.length() > 0) {
										  textItem.txtvar = textObj.txtvar;
									  }
								  }
                                  pobj.addChild(textObj);
                                  textObj = null;
                              }
                          }else if ("McImageBox".equals(svtype)) {
                              if (imageObj != null) {
								  // An image box with no items but a layout or src gets one item
								  // from newItem. A src that names a variable is resolved, and the
								  // name is kept as filevar.
								  if (imageObj.imglist.size() == 0 && (imageObj.layout.length() > 0 || imageObj.src.length() > 0)) {
									  McvImageItem imgItem = (McvImageItem)imageObj.newItem();
									  imgItem.layout = imageObj.layout;
									  if (findVarByName(imageObj.src) != null) {
										  imgItem.file = readStringByValue(imageObj.src);
										  imgItem.filevar = imageObj.src;
									  }else {
										  imgItem.file = imageObj.src;
									  }
									  if (imgItem.file.endsWith(".png")) {
										  imageObj.IsTransparent = true;
										  if (imageObj.blendmode == 0)
										  imageObj.blendmode = 1;
									  }
								  }
								  pobj.addChild(imageObj);
                                  imageObj = null;
                              }
                          }else if ("McNoticeBox".equals(svtype)) {
                              if (noticeBox != null) {
                                  pobj.addChild(noticeBox);
                                  noticeBox = null;
                              }
                          }else if ("McSoundBox".equals(svtype)) {
                              if (soundBox != null) {
                                  pobj.addChild(soundBox);
                                  soundBox = null;
                              }
                          }else if ("McTvBox".equals(svtype)) {
                              if (tvObj != null) {
                                  pobj.addChild(tvObj);
                                  tvObj = null;
                              }
                          }else if ("McClockBox".equals(svtype)) {
                              if (clockObj != null) {
                                  pobj.addChild(clockObj);
                                  clockObj = null;
                              }
                          }else if ("McGroupBox".equals(svtype)) {
                              if (groupObj != null) {
                                  pobj.addChild(groupObj);
                                  groupObj = null;
                              }
                          }else if ("McShapeBox".equals(svtype)) {
                              if (shapeObj != null) {
                                  pobj.addChild(shapeObj);
                                  shapeObj = null;
                              }
                          }					
                          else if ("McListBox".equals(svtype)) {
                              if (listObj != null) {
                                  pobj.addChild(listObj);
                                  listObj = null;
                              }
                          }else if ("Mc3DBox".equals(svtype)) {
                              if (m3dObj != null) {
                                  pobj.addChild(m3dObj);
                                  m3dObj = null;
                              }
                          } else if ("Mc3DLayer".equals(svtype)) {
                              if (m3dLayer != null) {
                                  pobj.addChild(m3dLayer);
                                  m3dLayer = null;
                              }
                          }							
						}
						// The object has already been attached to pobj above, so callers must not
						// add it again. With a null pobj it is returned unattached.
						return resObj;
					}else if ("layout".equals(parser.getName())) {
						//LAYOUT正常加入parent
						if (groupObj != null && page != null) {
							page.addLayoutObj(groupObj);
							groupObj = null;
						}
						return resObj;
					}else if ("frameani".equals(parser.getName())) {
						frameobj = null;
					}else if ("musicbox".equals(parser.getName())) {
                        // Ends sound items at the closing musicbox tag, so later src tags are not
                        // taken as sound entries.
                        soundBox = null;
                    }
					//end tag
				}
				break;
				}//swtch

			}//while
		} catch (Exception e) {
			sa.ps("XML ERROR line=" + parser.getLineNumber());
			e.printStackTrace();
			return null;
		}
		// Reached only if the document ends before this element's closing tag. The object is then
		// returned without being attached to pobj.
		return resObj;
	}
}
