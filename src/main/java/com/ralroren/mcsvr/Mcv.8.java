package com.ralroren.mcsvr;

public class Mcv extends McvObj {
	/**
	 * Saving writes fontEffect as its ordinal, so the position of each constant is part of the
	 * file format. Reordering or inserting constants changes what earlier files mean on load.
	 */
	public enum FE {
		feNull,         //无特效
		feLunKuo,       //轮廓
		feShadow,       //阴影
		feLight,        //光影效果
		fe3D,           //3D效果
		feFadeY,        //透明渐变
		feFadeX,
		feEmpty,
		feFadeY_LunKuo, //透明渐变+轮廓
		feFadeY_3D,     //透明渐变+3D

		feGold,         //金色
		feFillImg,      //填充
	};

	// 按对象类型把对象属性写入 XML
	private void SaveObj(McvObj Obj) {
		// Temporary objects leave no trace in the output, not even an empty obj element.
		if (Obj.mIsTmpObj) //临时对象
			return;

		// McGroupBox gets no obj wrapper from this method, because SaveGroupBox writes that
		// object's own markup. This test must stay identical to the one before the closing tag at
		// the end, or the begin and end tags will no longer pair up.
		if (!Obj.objtype.equals("McGroupBox")) //特例
			XmlUtils.beginTag("obj");

		String objtype = Obj.objtype;

		if ("McVideoBox".equals(objtype)) {
			McvVideoBox mcvBox = (McvVideoBox) Obj;
			SaveObjDefault(mcvBox);
			XmlUtils.WriteFloat("playtime", mcvBox.playtime);
			XmlUtils.WriteInt("playcount", mcvBox.playcount);
			XmlUtils.WriteFloat("angle", mcvBox.angle);
			XmlUtils.WriteInt("resetpagetick", mcvBox.resetpagetick);
			XmlUtils.WriteFloat("blur", mcvBox.blur);
			XmlUtils.WriteInt("blurmode", mcvBox.blurmode);
			XmlUtils.WriteRect("blurrect", mcvBox.blurrect, false);
			XmlUtils.WriteInt("hide", mcvBox.hide);
			XmlUtils.WriteInt("useMskVideo", mcvBox.useMskVideo);
			XmlUtils.WriteString("coverimage", mcvBox.coverimage);
			XmlUtils.WriteInt("align", mcvBox.align);

			if (mcvBox.videolist != null && mcvBox.videolist.size() > 0) {
				for (int i = 0; i < mcvBox.videolist.size(); i++) {
					XmlUtils.beginTag("src");
					McvVideoItem item = mcvBox.videolist.get(i);
					XmlUtils.WriteString("file", item.file);
					XmlUtils.WriteString("filevar", item.filevar);
					XmlUtils.WriteString("file2", item.file2);

					XmlUtils.WriteFloat("volume", item.volume);
					XmlUtils.WriteInt("videoWidth", item.videowidth0);
					XmlUtils.WriteInt("videoHeight", item.videoheight0);
					XmlUtils.WriteInt("needplaytime", item.needplaytime);

					XmlUtils.WriteFloat("playtime", item.playtime);
					XmlUtils.WriteInt("videoTime", item.videotime);
					XmlUtils.WriteInt("scaletype", item.scaletype);
					// The UV range is written only when it differs from the full texture
					// (0,0)-(1,1). For example, u2 = 0.5 with the rest at default still writes all
					// four values.
					if (item.u1 != 0 || item.v1 != 0 || item.u2 != 1 || item.v2 != 1) {
						XmlUtils.WriteFloatMust("u1", item.u1);
						XmlUtils.WriteFloatMust("v1", item.v1);
						XmlUtils.WriteFloatMust("u2", item.u2);
						XmlUtils.WriteFloatMust("v2", item.v2);
					}

					XmlUtils.WriteInt("videotype", item.videotype);
					XmlUtils.WriteInt("scaletype", item.scaletype);
					XmlUtils.WriteString("videoFmt", item.videoFmt);
					XmlUtils.WriteString("audioFmt", item.audioFmt);

					XmlUtils.WriteInt("videoBeginTick", item.videoBeginTick);
					XmlUtils.WriteInt("videoEndTick", item.videoEndTick);
					XmlUtils.WriteInt("videoOffsetTick", item.videoOffsetTick);
					XmlUtils.WriteInt("cuttime2", item.cuttime2);
					XmlUtils.WriteInt("repeatdelay", item.repeatdelay);
					XmlUtils.WriteInt("delayhide", item.delayhide);

					XmlUtils.WriteColor("addBackColor", item.addBackColor);
					XmlUtils.WriteInt("effect", item.effect);
					XmlUtils.WriteFloat("alpha", item.alpha0);
					XmlUtils.WriteInt("drawtag", item.drawtag);

					XmlUtils.WriteFloat("fadein", item.fadein);
					XmlUtils.WriteFloat("fadeout", item.fadeout);
					XmlUtils.WriteInt("tilecount", item.tilecount);
					//输出视频矩形
					if (item.outlist != null && item.outlist.size() > 0) {
						XmlUtils.WriteInt("outcount", item.outlist.size());
						for (int k = 0; k < item.outlist.size(); k++) {
							XmlUtils.beginTag("outrect");

							McvVideoItem.TOutRect rc = item.outlist.get(k);
							// Only one output shape is written per rectangle, in this priority: 3D
							// quad, then 2D quad, then the plain out rectangle.
							if (rc.out3dQuad != null) //3D视频
								XmlUtils.WriteQuad3D("p", rc.out3dQuad);
							else if (rc.outquad != null)
								XmlUtils.WriteQuad("p", rc.outquad);
							else {
								XmlUtils.WriteFloat("x1", rc.out.left);
								XmlUtils.WriteFloat("y1", rc.out.top);
								XmlUtils.WriteFloat("x2", rc.out.right);
								XmlUtils.WriteFloat("y2", rc.out.bottom);
							}
							// The source mapping also has a priority: suvface, then suvquad, then
							// the plain suv rectangle. suvface must be non-null, because its
							// length is read directly.
							if (rc.suvface.length() > 0)
								XmlUtils.WriteString("suvface", rc.suvface);
							else if (rc.suvquad != null) {
								XmlUtils.WriteQuad("suvp", rc.suvquad);
							} else {
								XmlUtils.WriteFloat("u1", rc.suv.left);
								XmlUtils.WriteFloat("v1", rc.suv.top);
								XmlUtils.WriteFloat("u2", rc.suv.right);
								XmlUtils.WriteFloat("v2", rc.suv.bottom);
							}
							//水面中倒影
							if (rc.shadowQuad != null)
								XmlUtils.WriteQuad3D("wp", rc.shadowQuad);

							XmlUtils.WriteFloat("angle", rc.angle);
							XmlUtils.WriteColor("mulcolor", rc.mulcolor);
							XmlUtils.WriteInt("mskmode", rc.mskmode);
							XmlUtils.WriteString("mskobj", rc.mskobj);
							if(rc.layoutPara != null)
								XmlUtils.WriteString("layoutPara", rc.layoutPara.spara);
							XmlUtils.endTagInline("outrect");
						}
						XmlUtils.endTag("src");
					} else {
						XmlUtils.endTagInline("src");
					}
				}
			}
			//videolist end

			//ani list
			if (mcvBox.anilist != null) {
				SaveFrameAni(mcvBox.anilist);
			}
		} else if ("McTextBox".equals(objtype) || "McInfoBox".equals(objtype)) {
			McvTextBox box = (McvTextBox) Obj;
			SaveObjDefault(box);
			// In direct drawing mode, saving also rebuilds the text image. Saving therefore
			// changes the box's state as a side effect.
			if (box.drawmode == 1) //直接绘制模式
				box.refreshTxtImg(true);
			XmlUtils.WriteFloat("playtime", box.playtime);

			// A vertical font is stored with an "@" prefix, added only if it is not already
			// present. For example, "SimSun" with fontvertical 1 is saved as "@SimSun", and
			// "@SimSun" is left as is. fontname must be non-empty when fontvertical is 1.
			if (box.fontvertical == 1 && box.fontname.charAt(0) != '@')
				XmlUtils.WriteString("fontname", "@" + box.fontname);
			else
				XmlUtils.WriteString("fontname", box.fontname);
			XmlUtils.WriteInt("vertical", box.fontvertical);

			XmlUtils.WriteString("fontfile", box.fontfile);
			XmlUtils.WriteFloat("fontsize", box.fontsize);
			writeColor("fontcolor", box.fontcolor);
			writeColor("backcolor", box.backcolor);
			XmlUtils.WriteString("fontcolorvar", box.fontcolorvar);
			XmlUtils.WriteString("backcolorvar", box.backcolorvar);

			XmlUtils.WriteInt("backmode", box.backmode);

			// The animation is stored twice, as its Chinese display name and as a numeric id. The
			// same pairing is used for image, notice and shape animations.
			XmlUtils.WriteString("animode", TextAni.getAniNameCN(box.animode));
			XmlUtils.WriteInt("animodeId", TextAni.getAniIdByMode(box.animode));
			XmlUtils.WriteString("anipara", box.spara);
			XmlUtils.WriteInt("aniParaMode", box.aniParaMode);
			XmlUtils.WriteInt("drawmode", box.drawmode);

			XmlUtils.WriteInt("speedlevel", box.speedLevel);

			XmlUtils.WriteInt("alignx", box.alignx, 1);
			XmlUtils.WriteInt("aligny", box.aligny, 1);
			XmlUtils.WriteInt("padleft", box.padleft);
			XmlUtils.WriteInt("wrap", box.wrap);

			XmlUtils.WriteString("infotype", box.infotype);
			XmlUtils.WriteString("infomask", box.infomask);
			XmlUtils.WriteString("infopara1", box.infopara1);
			XmlUtils.WriteString("infopara2", box.infopara2);
			XmlUtils.WriteString("infopara3", box.infopara3);
			XmlUtils.WriteString("infopara4", box.infopara4);
			XmlUtils.WriteInt("inforow", box.inforow);

			XmlUtils.WriteString("bindImageBox", box.bindImageBox);
			XmlUtils.WriteString("bindImageAni", box.bindImageAni);

			XmlUtils.WriteFloat("angle", box.getAngle0());

			if (box.scaleX != 0)
				XmlUtils.WriteFloat("scalex", box.scaleX);
			if (box.italic)
				XmlUtils.WriteInt("italic", 1);

			XmlUtils.WriteInt("textmask", box.textmask);
			XmlUtils.WriteInt("blendmode", box.blendmode);

			writeColor("numcolor", box.numcolor);
			XmlUtils.WriteFloat("numsize", box.numsize);
			XmlUtils.WriteString("tiptag", box.tiptag);
			XmlUtils.WriteString("tipword", box.tipword);
			XmlUtils.WriteString("charimg", box.charimg);
			XmlUtils.WriteString("backimg", box.backimg);        //背景图片
			XmlUtils.WriteString("foreimg", box.foreimg);

			XmlUtils.WriteInt("bold", box.bold ? 1 : 0);

			XmlUtils.WriteInt("fitheight", box.fitheight);
			XmlUtils.WriteInt("fitwidth", box.fitwidth);
			XmlUtils.WriteInt("scaletxt", box.scaletxt);

			XmlUtils.WriteFloat("fontstep", box.fontstep);
			XmlUtils.WriteFloat("linestep", box.linestep);
			XmlUtils.WriteInt("div", box.div);

			XmlUtils.WriteInt("fontcircle", box.fontcircle ? 1 : 0);
			XmlUtils.WriteInt("ring", box.ring);
			XmlUtils.WriteInt("ringstep", box.ringstep);
			XmlUtils.WriteInt("ringoffset", box.ringoffset);

			XmlUtils.WriteString("backcolors", box.backcolors);
			writeColor("aniPara1", box.aniPara1);

			XmlUtils.WriteString("font_backimg", box.font_backimg);

			XmlUtils.WriteInt("isTxtPageUp", box.isTxtPageUp);        //自动向上翻页
			XmlUtils.WriteString("txtimg1", box.txtimg1);
			XmlUtils.WriteString("txtimg2", box.txtimg2);

			// The five effect parameters are written only when an effect is set. Each one goes out
			// as a color or as an integer under the same attribute name, depending on IsColorPara
			// for that slot. A reader must apply the same test to interpret the value.
			if (box.fontEffect != FE.feNull) {
				XmlUtils.WriteInt("fonteffect", box.fontEffect.ordinal());
				if (box.IsColorPara(1))
					writeColor("fepara1", box.fepara1);
				else
					XmlUtils.WriteInt("fepara1", box.fepara1);

				if (box.IsColorPara(2))
					writeColor("fepara2", box.fepara2);
				else
					XmlUtils.WriteInt("fepara2", box.fepara2);

				if (box.IsColorPara(3))
					writeColor("fepara3", box.fepara3);
				else
					XmlUtils.WriteInt("fepara3", box.fepara3);

				if (box.IsColorPara(4))
					writeColor("fepara4", box.fepara4);
				else
					XmlUtils.WriteInt("fepara4", box.fepara4);

				if (box.IsColorPara(5))
					writeColor("fepara5", box.fepara5);
				else
					XmlUtils.WriteInt("fepara5", box.fepara5);
			}

			XmlUtils.WriteInt("fontColorMode", box.fontcolorMode);
			writeColor("strokecolor", box.strokecolor);
			XmlUtils.WriteFloat("strokewidth", box.strokewidth);
			writeColor("shadowcolor", box.shadowcolor);
			writeColor("lightcolor", box.lightcolor);

			XmlUtils.WriteString("strokecolorvar", box.strokecolorvar);
			XmlUtils.WriteString("lightcolorvar", box.lightcolorvar);

			// The three old font-size values are written together and only when the old width is
			// non-zero. Absence therefore means none was recorded.
			if (box.fontsize_oldwidth != 0) {
				XmlUtils.WriteFloat("oldfontwidth", box.fontsize_oldwidth);
				XmlUtils.WriteFloat("oldfontheight", box.fontsize_oldheight);
				XmlUtils.WriteFloat("oldfontsize", box.fontsize_oldsize);
			}
			XmlUtils.WriteInt("fontsizemode", box.fontsize_mode);

			XmlUtils.WriteString("movegroup", box.movegroup);

			//文字列表
			if (box.txtlist != null && box.txtlist.size() > 0) {
				for (int i = 0; i < box.txtlist.size(); i++) {
					XmlUtils.beginTag("src");
					McvTextItem item = box.txtlist.get(i);
					XmlUtils.WriteFloat("zoom", item.zoom);
					// A text bound to a variable stores the variable name and the current text
					// side by side.
					if (item.txtvar != null && item.txtvar.length() > 0) {
						XmlUtils.WriteString("var", item.txtvar); //元素变量
						XmlUtils.WriteString("txt", item.getTxt());
					} else {
						writeString("txt", item.getTxt());
					}
					XmlUtils.WriteString("dat", item.img);
					XmlUtils.WriteString("timetag", item.timeTag);
					XmlUtils.WriteInt("imgrow", item.imgrow);
					XmlUtils.WriteInt("imglen", item.imglen);
					XmlUtils.WriteInt("imgrowheight", item.imgrowheight);
					XmlUtils.WriteFloat("playtime", item.playtime);
					XmlUtils.WriteInt("editorder", item.editorder);
					// The per-item overrides and their flag are written only when the flag is set.
					// An item without overrides simply lacks isItemProp.
					if (item.isItemProp) {
						XmlUtils.WriteInt("isItemProp", item.isItemProp ? 1 : 0);
						XmlUtils.WriteFloat("fontsize", item.fontsize);
						XmlUtils.WriteFloat("fontstep", item.fontstep);
						XmlUtils.WriteFloat("linestep", item.linestep);
						writeColor("fontcolor", item.fontcolor);
						XmlUtils.WriteString("fontname", item.fontname);
						XmlUtils.WriteString("fontfile", item.fontfile);
						XmlUtils.WriteInt("backmode", item.backmode);
						writeColor("backcolor", item.backcolor);
						XmlUtils.WriteInt("alignx", item.alignx);
						writeColor("strokecolor", item.strokecolor);
						writeColor("shadowcolor", item.shadowcolor);
						writeColor("lightcolor", item.lightcolor);
						XmlUtils.WriteInt("fillback", item.fillback ? 1 : 0);
					}
					if (item.fontsize_oldwidth != 0) {
						XmlUtils.WriteFloat("oldfontwidth", item.fontsize_oldwidth);
						XmlUtils.WriteFloat("oldfontheight", item.fontsize_oldheight);
						XmlUtils.WriteFloat("oldfontsize", item.fontsize_oldsize);
					}
					XmlUtils.WriteInt("fontsizemode", item.fontsize_mode);

					// As with isItemProp, an item without its own animation has no isItemAni
					// attribute and none of the fields below it.
					if (item.isItemAni) {
						XmlUtils.WriteInt("isItemAni", item.isItemAni ? 1 : 0);
						XmlUtils.WriteString("animode", TextAni.getAniNameCN(item.animode));
						XmlUtils.WriteInt("animodeId", TextAni.getAniIdByMode(item.animode));
						XmlUtils.WriteString("txtimg1", item.txtimg1);
						XmlUtils.WriteString("txtimg2", item.txtimg2);
						XmlUtils.WriteString("foreimg", item.foreimg);
						XmlUtils.WriteInt("aniPara1", item.aniPara1);
						XmlUtils.WriteInt("speedLv", item.speedLv);
						XmlUtils.WriteInt("fontcolorMode", item.fontcolorMode);
						if(item.aniPara1!=0)
							writeColor("aniPara1", item.aniPara1);
					}

					// cutcount equals the length of xlist. wlist is written next to it as a
					// parallel list.
					if (item.xlist != null && item.xlist.length > 0) {
						XmlUtils.WriteInt("cutcount", item.xlist.length);
						XmlUtils.WriteString("xlist", sa.getStringArray(item.xlist));
						XmlUtils.WriteString("wlist", sa.getStringArray(item.wlist));
						XmlUtils.WriteInt("cuty1", item.cuty1);
						XmlUtils.WriteInt("cuty2", item.cuty2);
					}
					XmlUtils.endTagInline("src");
				}
			}

			if (box.anilist != null) {
				SaveFrameAni(box.anilist);
			}
		} else if ("McImageBox".equals(objtype)) {
			McvImageBox box = (McvImageBox) Obj;
			SaveObjDefault(box);
			XmlUtils.WriteString("layout", box.layout);
			XmlUtils.WriteFloat("playtime", box.playtime);
			XmlUtils.WriteString("animode", ImageAni.getAniNameCN(box.animode));
			XmlUtils.WriteInt("animodeId", ImageAni.getAniIdByMode(box.animode));
			XmlUtils.WriteString("anipara", box.spara);
			XmlUtils.WriteFloat("fadetime", box.fadetime, 0.5f);
			XmlUtils.WriteInt("scaletype", box.scaletype);
			XmlUtils.WriteInt("speedLevel", box.speedLevel);
			XmlUtils.WriteFloat("speed_scale", box.speed_scale);
			XmlUtils.WriteString("speed_scale_var", box.speed_scale_var);

			XmlUtils.WriteInt("blendmode", box.blendmode);

			XmlUtils.WriteString("imgborder", box.imgborder);
			XmlUtils.WriteString("imgmask", box.imgmask);
			// alpha is stored as an integer from 0 to 255, truncated. For example, 1.0 gives 255
			// and 0.5 gives 127.
			XmlUtils.WriteInt("alpha", (int) (box.alpha * 255), 255);

			XmlUtils.WriteFloat("angle", box.getAngle0());

			if (box.backmode != 0) {
				XmlUtils.WriteInt("backcolor", box.backcolor);
				XmlUtils.WriteInt("backmode", box.backmode);
			}

			XmlUtils.WriteInt("ring", box.ring);
			XmlUtils.WriteInt("ringstep", box.ringstep);
			XmlUtils.WriteInt("ringoffset", box.ringoffset);

			XmlUtils.WriteInt("repeatMode", box.repeatMode);
			XmlUtils.WriteInt("repeatPlayCount", box.repeatPlayCount, 1);
			XmlUtils.WriteInt("repeatDelayTime", box.repeatDelayTime);
			XmlUtils.WriteInt("repeatInvisible", box.repeatInvisible ? 1 : 0);

			XmlUtils.WriteFloat("srcdx", box.m_srcdx);
			XmlUtils.WriteFloat("srcdy", box.m_srcdy);
			XmlUtils.WriteFloat("srcscale", box.m_srcscale, 1);

			writeColor("backcolor", box.backcolor);
			writeColor("forecolor", box.forecolor);
			XmlUtils.WriteString("forecolorvar", box.forecolorvar);

			XmlUtils.WriteFloat("blur", box.blur);
			XmlUtils.WriteInt("blurmode", box.blurmode);
			XmlUtils.WriteRect("blurrect", box.blurrect, false);

			XmlUtils.WriteInt("sharetex", box.sharetex);
			XmlUtils.WriteInt("matWorldMode", box.matWorldMode);
			XmlUtils.WriteString("movegroup", box.movegroup);
			//图片文件列表
			sa.dbg("dd1: save item ");
			if (box.imglist != null && box.imglist.size() > 0) {
				for (int i = 0; i < box.imglist.size(); i++) {
					XmlUtils.beginTag("src");
					McvImageItem item = box.imglist.get(i);
					XmlUtils.WriteString("file", item.file);
					XmlUtils.WriteString("filevar", item.filevar);

					XmlUtils.WriteFloat("zoom", item.zoom);
					XmlUtils.WriteFloat("playtime", item.playtime);
					XmlUtils.WriteString("layout", item.layout);
					if (item.suv != null) {
						sa.dbg("dd1: save item suv " + item.suv.toString());
						XmlUtils.WriteRect("suv", item.suv, false);//纹理采样
					}
					XmlUtils.WriteInt("packani", item.packani);
					// Pack animation details are written only when packani is non-zero.
					// packani_step is omitted when it is 1 or less.
					if (item.packani != 0) //有图片动画
					{
						XmlUtils.WriteInt("packani_mode", item.packani_mode);
						if (item.packani_step > 1)
							XmlUtils.WriteInt("packani_step", item.packani_step);
						XmlUtils.WriteInt("packani_sleep", item.packani_sleep);
						XmlUtils.WriteString("packani_file", item.packani_file);
					}
					XmlUtils.WriteInt("imgrow", item.imgrow);
					XmlUtils.WriteInt("imglen", item.imglen);
					XmlUtils.WriteInt("imgrowheight", item.imgrowheight);
					XmlUtils.WriteString("imgtype", item.imgtype);
					XmlUtils.endTagInline("src");
				}
			}

			//ani list
			if (box.anilist != null) {
				SaveFrameAni(box.anilist);
			}
		} else if ("McNoticeBox".equals(objtype)) {
			McvNoticeBox box = (McvNoticeBox) Obj;
			SaveObjDefault(box);
			XmlUtils.WriteFloat("playtime", box.playtime);
			XmlUtils.WriteFloat("movespeed", box.movespeed);

			if (box.noticelist != null && box.noticelist.size() > 0) {
				for (int i = 0; i < box.noticelist.size(); i++) {
					XmlUtils.beginTag("src");
					McvNoticeItem item = box.noticelist.get(i);
					XmlUtils.WriteString("file", item.file);
					XmlUtils.WriteFloat("zoom", item.zoom);
					XmlUtils.WriteString("fmt", item.fmt);
					XmlUtils.WriteInt("count", item.imgcount);
					XmlUtils.WriteFloat("playtime", item.playtime);

					XmlUtils.WriteString("animode", ImageAni.getAniNameCN(item.animode)); //存中文名称
					XmlUtils.WriteInt("animodeId", ImageAni.getAniIdByMode(item.animode)); //存动画编号

					XmlUtils.WriteFloat("playtime", item.playtime);

					writeColor("backcolor", item.backcolor);
					XmlUtils.WriteInt("backmode", item.backmode);
					// srctype is stored as its enum ordinal, so TSrcType's constant order is part
					// of the format.
					XmlUtils.WriteInt("srctype", item.srctype.ordinal());

					XmlUtils.WriteInt("speedLevel", item.speedLevel);

					XmlUtils.WriteString("file2", item.file2);
					XmlUtils.WriteFloat("volume", item.volume);

					XmlUtils.WriteInt("type2", item.type2);
					XmlUtils.WriteInt("scaletype", item.scaletype, 1);
					if (item.u1 != 0 || item.v1 != 0 || item.u2 != 1 || item.v2 != 1) {
						XmlUtils.WriteFloat("u1", item.u1);
						XmlUtils.WriteFloat("v1", item.v1);
						XmlUtils.WriteFloat("u2", item.u2);
						XmlUtils.WriteFloat("v2", item.v2);
					}

					// img children are written only for image-type notice sources with a non-empty
					// image list.
					if (item.srctype == TSrcType.src_img && item.imglist != null && item.imglist.size() > 0) {
						for (int k = 0; k < item.imglist.size(); k++) {
							XmlUtils.beginTag("img");
							XmlUtils.WriteString("file", item.imglist.get(k).file);
							XmlUtils.endTagInline("img");
						}
					}
					XmlUtils.endTagInline("src");
				}
			}
		} else if ("McSoundBox".equals(objtype)) {
			McvSoundBox box = (McvSoundBox) Obj;
			SaveObjDefault(box);

			XmlUtils.WriteString("name", box.Name);
			XmlUtils.WriteFloat("volume", box.volume);
			XmlUtils.WriteInt("playmode", box.playmode);
			XmlUtils.WriteInt("resetpagetick", box.resetpagetick);

			if (box.soundlist != null && box.soundlist.size() > 0) {
				for (int i = 0; i < box.soundlist.size(); i++) {
					McvSoundItem item = box.soundlist.get(i);

					XmlUtils.beginTag("src");
					XmlUtils.WriteString("file", item.file);
					XmlUtils.WriteFloat("playtime", item.playtime);

					XmlUtils.endTagInline("src");
				}
			}
		} else if ("McClockBox".equals(objtype)) {
			McvClockBox box = (McvClockBox) Obj;
			SaveObjDefault(box);

			XmlUtils.WriteInt("drawtype", box.drawtype);
			XmlUtils.WriteInt("scaletype", box.scaletype);
			XmlUtils.WriteString("imgback", box.imgback);
			XmlUtils.WriteString("imgfore", box.imgfore);

			writeColor("hourcolor", box.hourcolor);
			writeString("hourcolor_var", box.hourcolor_var);
			writeColor("mincolor", box.mincolor);
			writeString("mincolor_var", box.mincolor_var);
			writeColor("seccolor", box.seccolor);
			writeString("seccolor_var", box.seccolor_var);
			writeColor("backcolor", box.backcolor);
			writeColor("forecolor", box.forecolor);
			XmlUtils.WriteString("styleName", box.styleName);

			// Drawtype 0 is drawn by the program and saves colors and tick settings. Any other
			// drawtype is image based and saves hand images and pivot positions instead.
			if (box.drawtype == 0) //程序绘制
			{
				writeColor("numcolor", box.numcolor);
				writeColor("tickcolor", box.tickcolor);
				writeColor("tickcolor2", box.tickcolor2);
				XmlUtils.WriteInt("showtick", box.showtick, 1);
				XmlUtils.WriteInt("shownum", box.shownum, 1);
			} else {
				XmlUtils.WriteString("imghour", box.imghour);
				XmlUtils.WriteString("imgmin", box.imgmin);
				XmlUtils.WriteString("imgsec", box.imgsec);
				XmlUtils.WriteString("imgcenter", box.imgcenter);

				XmlUtils.WriteFloat("backx0", box.backx0);
				XmlUtils.WriteFloat("backy0", box.backy0);
				XmlUtils.WriteFloat("secx0", box.secx0);
				XmlUtils.WriteFloat("secy0", box.secy0);
				XmlUtils.WriteFloat("hourx0", box.hourx0);
				XmlUtils.WriteFloat("houry0", box.houry0);
				XmlUtils.WriteFloat("minx0", box.minx0);
				XmlUtils.WriteFloat("miny0", box.miny0);
			}
			XmlUtils.WriteInt("zone", box.zone);      //时区
		} else if ("McShapeBox".equals(objtype)) {
			McvShapeBox box = (McvShapeBox) Obj;
			SaveObjDefault(box);

			XmlUtils.WriteColor("backcolor", box.backcolor);
			writeString("backcolorvar", box.backcolorvar);
			// Shape and animation are stored as enum ordinals, so the order of those enums is part
			// of the format.
			XmlUtils.WriteInt("shape", box.shape.ordinal());
			XmlUtils.WriteFloat("playtime", box.playtime);
			XmlUtils.WriteInt("animodeId", box.animode.ordinal());
			XmlUtils.WriteInt("blendmode", box.blendmode, 1);
			XmlUtils.WriteString("animode", ShapeAni.getAniNameCN(box.animode));
			WriteColors(box.colors, box.colorsvar);
			XmlUtils.WriteFloat("r", box.r);
			XmlUtils.WriteFloat("rx", box.rx);
			XmlUtils.WriteFloat("angle", box.getAngle0());
			XmlUtils.WriteInt("edge", box.edge);
			XmlUtils.WriteFloat("rx", box.rx);
			XmlUtils.WriteString("spara", box.spara);
			//边框效果参数
			if(box.borderImg != null && box.borderImg.length() > 0) {
				XmlUtils.WriteString("borderAni", box.borderAni);
				XmlUtils.WriteString("borderImg", box.borderImg);
				XmlUtils.WriteInt("borderDuration", box.borderDuration);
				XmlUtils.WriteInt("borderWidth", (int)box.borderWidth);
				XmlUtils.WriteInt("borderMoveSpeed", box.borderMoveSpeed);
				XmlUtils.WriteInt("borderRepeatCount", box.borderRepeatCount);
				XmlUtils.WriteInt("borderBlendmode", box.borderBlendmode);
			}
			if (box.anilist != null) {
				SaveFrameAni(box.anilist);
			}
		} else if ("Mc3DBox".equals(objtype)) {
			Mcv3DBox box = (Mcv3DBox) Obj;
			SaveObjDefault(box);

			XmlUtils.WriteFloat("playtime", box.playtime);
			XmlUtils.WriteInt("lookmode", box.lookmode.ordinal());
			// Camera eye, target and fov are saved only for the two custom look modes. The other
			// modes do not store them.
			if (box.lookmode == Mcv3DBox.MeshLookMode.emLookByCustom || box.lookmode == Mcv3DBox.MeshLookMode.emLookByCustomXZ) {
				XmlUtils.WriteGtPos("eye", box.eye);    //相机位置
				XmlUtils.WriteGtPos("at", box.at);  //相机朝向
				XmlUtils.WriteFloat("fov", box.fov);
			}

			XmlUtils.WriteGtPos("dmove", box.dmove);
			XmlUtils.WriteFloat("maxwidth", box.maxwidth); //最大 宽度
			XmlUtils.WriteFloat("maxheight", box.maxheight);  //最大 高度
			// Blend item indices are saved one-based. An internal index of 0 is written as 1.
			if (box.meshUseMode != 0) {
				XmlUtils.WriteInt("meshUseMode", box.meshUseMode);
				XmlUtils.WriteInt("meshBlendItemIndex1", box.meshBlendItemIndex10+1);
				XmlUtils.WriteInt("meshBlendItemIndex2", box.meshBlendItemIndex20+1);
				XmlUtils.WriteFloat("meshBlendWeight", box.meshBlendWeight0);
			}
			XmlUtils.WriteString("root3dbox", box.root3dbox);
			XmlUtils.WriteInt("matWorldMode", box.matWorldMode);

			XmlUtils.WriteString("outVideoBox", box.outVideoBox);
			XmlUtils.WriteInt("outTexIndex", box.outTexIndex);
			XmlUtils.WriteInt("waterMode", box.waterMode);
			// Water textures are written only in water mode 1. mWater1 must be non-null in that
			// mode.
			if (box.waterMode == 1) {
				XmlUtils.WriteString("texfall", box.mWater1.texFallFile);
				XmlUtils.WriteString("textop", box.mWater1.texTopFile);
				XmlUtils.WriteString("texleft", box.mWater1.texLeftFile);
				XmlUtils.WriteString("texright", box.mWater1.texRightFile);
				XmlUtils.WriteFloat("texfallU", box.mWater1.texfallU);
				XmlUtils.WriteFloat("texfallV", box.mWater1.texfallV);
				XmlUtils.WriteFloat("wateralpha", box.mWater1.alhpa);
				XmlUtils.WriteRect("waterArea", box.waterArea, true);
			}

			// meshlist is iterated without a null check, so a 3D box must always have a list, even
			// an empty one.
			for (int i = 0; i < box.meshlist.size(); i++) {
				Mcv3DItem item = box.meshlist.get(i);
				XmlUtils.beginTag("src");
				XmlUtils.WriteInt("srctype", item.srctype.ordinal());
				XmlUtils.WriteInt("meshtype", item.meshtype);
				XmlUtils.WriteString("meshfile", item.meshfile);
				XmlUtils.WriteString("envfile", item.envfile);
				XmlUtils.WriteString("texfile", item.texfile);
				XmlUtils.WriteString("anifile", item.anifile);
				XmlUtils.WriteString("anix", item.anix);

				XmlUtils.WriteString("ex", item.ex);

				XmlUtils.WriteInt("transparent", item.transparent);

				XmlUtils.WriteInt("blendmode", item.blendmode);

				XmlUtils.WriteInt("animode", item.animode0.ordinal());
				XmlUtils.WriteString("anipara", item.anipara);

				XmlUtils.WriteFloat("speed_roty", item.speed_roty);
				XmlUtils.WriteInt("isdown", item.isdown);
				XmlUtils.WriteInt("isShareMesh", item.isShareMesh ? 1 : 0);

				XmlUtils.WriteFloat("scale", item.scale, 1.0f);

				XmlUtils.WriteInt("posinit", item.posinit);
				XmlUtils.WriteInt("colormode", item.colormode);

				XmlUtils.WriteColor("groupcolor1", item.groupcolor1);
				XmlUtils.WriteColor("groupcolor2", item.groupcolor2);

				writeString("stdmesh", item.stdmesh);

				// For srcinfotype 3 and 4, autosize always goes through WriteInt. For other types
				// it is written only when it is not 1, so absence means 1 there.
				if (item.srcinfotype != 3 && item.srcinfotype != 4) {
					if (item.autosize != 1)
						XmlUtils.WriteIntMust("autosize", item.autosize);
				} else {
					XmlUtils.WriteInt("autosize", item.autosize);
				}
				if (item.zoomx != 1)
					XmlUtils.WriteFloat("zoomx", item.zoomx);
				if (item.zoomy != 1)
					XmlUtils.WriteFloat("zoomy", item.zoomy);

				XmlUtils.WriteFloat("fontsize", item.fontsize);
				XmlUtils.WriteFloat("kz", item.kz);
				XmlUtils.WriteFloatMust("refl", item.reflect);
				XmlUtils.WriteFloatMust("spec", item.specular);
				XmlUtils.WriteFloat("refl0", item.refl0);


				// A mulcolor of -1 (all bits set) is omitted. Likewise, envlight is omitted when
				// it equals 0.3.
				if (item.mulcolor != -1)
					XmlUtils.WriteColor("mulcolor", item.mulcolor);
				XmlUtils.WriteString("mulcolorvar", item.mulcolorvar);

				if (item.envlight != 0.3)
					XmlUtils.WriteFloat("envlight", item.envlight);
				XmlUtils.WriteFloat("sun_rotz", item.sun_rotz);
				XmlUtils.WriteGtPos("sundir", item.sundir);


				XmlUtils.WriteFloat("padding", item.padding);

				// Only one size is stored, size1 taking precedence over size0, each under its own
				// attribute name.
				if (item.size1 != null)
					XmlUtils.WriteGtPos("size1", item.size1);
				else if (item.size0 != null)
					XmlUtils.WriteGtPos("size", item.size0);

				// Zero position and rotation vectors are omitted.
				if (item.pos0 != null && !item.pos0.is0())
					XmlUtils.WriteGtPos("pos", item.pos0);
				if (item.rot0 != null && !item.rot0.is0())
					XmlUtils.WriteGtPos("rot", item.rot0);

				// A full-range texture sample rectangle is omitted.
				if (item.suv != null && !item.suv.is01()) //纹理dat绘制区域
					XmlUtils.WriteRect("suv", item.suv, false);//纹理采样

				XmlUtils.WriteFloat("msize", item.msize);
				XmlUtils.WriteFloat("mh", item.mh);

				XmlUtils.WriteInt("alignx", item.alignx, 1);
				XmlUtils.WriteInt("srcinfotype", item.srcinfotype);
				XmlUtils.WriteString("srcinfo", item.srcinfo);
				XmlUtils.WriteString("srcpara", item.srcpara);
				XmlUtils.WriteString("srcrem", item.srcrem);//备注

				XmlUtils.WriteInt("tsmode", item.tsmode);
				XmlUtils.WriteString("tsfile", item.tsfile);
				// Texture-sequence steps are written only when greater than 1.
				if(item.tsstep>1)
					XmlUtils.WriteInt("tsstep", item.tsstep);

				XmlUtils.WriteInt("tsmode2", item.tsmode2);
				XmlUtils.WriteString("tsfile2", item.tsfile2);
				if(item.tsstep2>1)
					XmlUtils.WriteInt("tsstep2", item.tsstep2);
				XmlUtils.WriteRect("tsrange2", item.tsrect2,true);
				if(item.backcolor2!=0)
					XmlUtils.WriteColor("backcolor2", item.backcolor2);

				// When istxtgroup is set, txtgroup must be non-null. Its enums are stored as
				// ordinals.
				if(item.istxtgroup) {//文字整组显示
					XmlUtils.WriteInt("txtgroup", 1);
					XmlUtils.WriteString("txtgroup_file", item.txtgroup.file);
					XmlUtils.WriteInt("txtgroup_ani", item.txtgroup.ani.ordinal());
					XmlUtils.WriteInt("txtgroup_pos", item.txtgroup.pos.ordinal());
					XmlUtils.WriteInt("txtgroup_count", item.txtgroup.count);
					XmlUtils.WriteGtPos("txtgroup_meshsize", item.txtgroup.meshsize);
					XmlUtils.WriteRect("txtgroup_outrect", item.txtgroup.outrect,false);
					XmlUtils.WriteFloat("txtgroup_space", item.txtgroup.space,1);

					//子网格
					if(item.submesh!=null) {
						for(int k=0; k<item.submesh.size(); k++) {
							XmlUtils.beginTag("subitem");
							Mcv3DItem.SubMeshItem subitem = item.submesh.get(k);
							XmlUtils.WriteRect("outrect", subitem.outrect,false);
							XmlUtils.WriteGtPos("offset", subitem.offset);
							XmlUtils.endTagInline("subitem");
						}
					}
				}
				XmlUtils.WriteString("waterAreaFile", item.waterAreaFile);
				XmlUtils.WriteInt("watertype", item.getWaterType());
				// Each of the three water line groups writes its count first, followed by one line
				// element per rectangle.
				if(item.water1!=null) {
					XmlUtils.beginTag("waterline");
					XmlUtils.WriteInt("linecount", item.water1.waterline.size());
					XmlUtils.WriteFloat("txthv", item.water1.txthv);
					for (int k = 0; k < item.water1.waterline.size(); k++) {
						XmlUtils.beginTag("line");
						XmlUtils.WriteRect("rect", item.water1.waterline.get(k),false);
						XmlUtils.endTagInline("line");
					}
					XmlUtils.endTag("waterline");

					XmlUtils.beginTag("leftline");
					XmlUtils.WriteInt("linecount", item.water1.leftline.size());
					for (int k = 0; k < item.water1.leftline.size(); k++) {
						XmlUtils.beginTag("line");
						XmlUtils.WriteRect("rect", item.water1.leftline.get(k),false);
						XmlUtils.endTagInline("line");
					}
					XmlUtils.endTag("leftline");

					XmlUtils.beginTag("rightline");
					XmlUtils.WriteInt("linecount", item.water1.rightline.size());
					for (int k = 0; k < item.water1.rightline.size(); k++) {
						XmlUtils.beginTag("line");
						XmlUtils.WriteRect("rect", item.water1.rightline.get(k),false);
						XmlUtils.endTagInline("line");
					}
					XmlUtils.endTag("rightline");
				}

				XmlUtils.WriteInt("editorder", item.editorder);

				if (item.submesh != null && item.submesh.size() > 0) {
					XmlUtils.endTag("src");
				} else {
					XmlUtils.endTagInline("src");
				}
				if (box.outlist != null && box.outlist.size() > 0) {
					XmlUtils.beginTag("outlist");
					XmlUtils.WriteInt("outcount", box.outlist.size());
					for (int k = 0; k < box.outlist.size(); k++) {
						XmlUtils.beginTag("out");
						Mcv3DBox.OutWindow subitem = box.outlist.get(k);
						XmlUtils.WriteRect("outrange", subitem.outrect,true);
						XmlUtils.WriteInt("lookmode", subitem.lookmode.ordinal());
						XmlUtils.WriteGtPos("eye", subitem.eye);    //相机位置
						XmlUtils.WriteGtPos("at", subitem.at);
						XmlUtils.endTagInline("out");
					}
					XmlUtils.endTag("outlist");
				}
			}

			if (box.anilist != null) {
				SaveFrameAni(box.anilist);
			}
		} else if ("McGroupBox".equals(objtype)) {
			McvGroupBox vbox = (McvGroupBox) Obj;
			SaveGroupBox(vbox, false);
		} else if ("Mc3DLayer".equals(objtype)) {
			Mcv3DLayer vbox = (Mcv3DLayer) Obj;
			SaveObjDefault(vbox);

			XmlUtils.WriteColor("backcolor", vbox.backcolor);
			XmlUtils.WriteString("backcolorvar", vbox.backcolorvar);

			XmlUtils.WriteInt("backmode", vbox.backmode);
			writeColor("forecolor", vbox.forecolor);
			XmlUtils.WriteString("forecolorvar", vbox.forecolorvar);
			XmlUtils.WriteInt("foremode", vbox.foremode);
			if (vbox.vsize != null && !vbox.vsize.is0())
				XmlUtils.WriteGtPos("vsize", vbox.vsize);
			if (vbox.vpos != null && !vbox.vpos.is0())
				XmlUtils.WriteGtPos("vpos", vbox.vpos);
			XmlUtils.WriteFloat("looklen", vbox.looklen);
			if (vbox.eye != null) {
				XmlUtils.WriteGtPos("lookat", vbox.lookat);
				XmlUtils.WriteGtPos("eye", vbox.eye);    //相机位置
				XmlUtils.WriteFloat("fov", vbox.fov);
				XmlUtils.WriteGtPos("camera_pos", vbox.camera_pos);
			}
			XmlUtils.WriteInt("useCameraLook", vbox.useCameraLook);
			XmlUtils.WriteFloat("screen_w",vbox.screen_w);
			XmlUtils.WriteFloat("screen_h",vbox.screen_h);

			XmlUtils.WriteInt("shadowmode", vbox.shadowmode);
			if (vbox.shadowmode != 0)
				XmlUtils.WriteFloat("shadowweight", vbox.shadowweight);

			XmlUtils.WriteInt("shadowstep", vbox.shadowstep, 1);
			XmlUtils.WriteGtPos("light_pos", vbox.sunpos);
			XmlUtils.WriteGtPos("light_to", vbox.sunat);
			XmlUtils.WriteFloat("shadow_bias", vbox.shadow_bias);
			XmlUtils.WriteFloat("blur", vbox.blur);
			XmlUtils.WriteInt("blurmode", vbox.blurmode);

			// Children are written through SaveObj, so temporary children are skipped and each
			// child nests inside this layer's obj element ahead of the layer's frame animations.
			for (int i = 0; i < vbox.objlist.size(); i++)
				SaveObj(vbox.objlist.get(i));

			if (vbox.anilist != null) {
				SaveFrameAni(vbox.anilist);
			}
		}

		// Mirrors the McGroupBox test at the top, so every obj opened here is closed here. An
		// objtype that matches no branch still produces an empty obj element.
		if (!Obj.objtype.equals("McGroupBox")) //特例
			XmlUtils.endTag("obj");
	}

}
