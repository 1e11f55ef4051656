package com.ralroren.mcsvr;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import org.xmlpull.v1.XmlSerializer;

public class Mcv extends McvObj {
	public int m_mcvheight;
	public int m_mcvwidth;
	public int winno = 0;
	public int m_mcvno = 0;
	public String model = "";
	public String supportModel = "";
	public int mIsAutoCopyFace = 0;
	public int mCopyFaceId = 0;
	public int mFaceTag = 0;
	public int scaledefault = 0;
	int scalemode = 0;
	public String scaleedit = "";
	public String mbname = "";
	public String mbtype = "";
	public int mbver = 0;
	public String oldmodel = "";
	public ArrayList<McvPage> pagelist = new ArrayList<McvPage>();
	public ArrayList<McvVar> varlist = new ArrayList<McvVar>();
	public int boxsize = 0;
	public McBoxSize boxsize3 = new McBoxSize();
	public int defaultLookId = 0;
	public float zoomfont = 1;
	public int needfbo = 0;
	public String keys = "";
	public String frommb = "";
	public int frommbstyle = 0;
	private String mcvDir = "";
	private int curpageno = -1;
	public int BeforePopupNo = -1;
	public int timertag = 0;

	public enum TPlayTimeMode {
		pmNormal,
		pmTimeLen,
		pmGlobal,
		pmPopup
	}

	/**
	 * ppNeedOpen and ppNeedClose are requests set by checkPlayState. CheckTimer and CheckTimerMcv
	 * move them to ppOpened or ppClosed.
	 */
	public enum TPopState {
		ppClosed, ppOpened, ppNeedOpen, ppNeedClose
	}
	
	void WriteColors(int[] colors,String[] remlist) {
		if (colors==null || colors.length<=0) {
			return;
		}
		int i;
		StringBuilder sb = new StringBuilder(1000);
		boolean isrem = true;
		for(i=0;i<colors.length;i++) {
			// A single null remark switches output to the numeric colors. remlist must be at least
			// as long as colors. For example, 0xFF112233 is formatted as "#FF112233" before
			// getColorValue.
			if (remlist[i]==null){
				isrem = false;
			}
			String v = String.format("#%08X", colors[i]);
			v = getColorValue(v);
			sb.append(v);
			sb.append(',');
		}
		// The trailing comma is dropped, so {a,b} is written as "a,b".
		if (!isrem) {
			String rem = sb.toString();
			if (rem.length()>0) {
				rem = rem.substring(0,rem.length()-1);
				XmlUtils.WriteString("colors", rem);	
			}
		}else {
			StringBuilder sb2 = new StringBuilder(1000);
			for(i=0;i<remlist.length;i++) {
				sb2.append(remlist[i]);
				sb2.append(',');
			}
			String rem = sb2.toString();
			rem = rem.substring(0,rem.length()-1);
			XmlUtils.WriteString("colors", rem);
		}
	}
	
	private void Save(OutputStream out, boolean savemusicbox) throws Exception {

		int i, p;
		XmlSerializer serializer = XmlUtils.getXmlWriter();
		serializer.setOutput(out, "UTF-8");
		serializer.startDocument("UTF-8", true);

		// mcv标签
		XmlUtils.beginTag("mcv");

		XmlUtils.WriteString("name", Name);
		XmlUtils.WriteString("format", "mcv");
		XmlUtils.WriteInt("version", 101);
		XmlUtils.WriteString("mcvid", this.mcvid);

		XmlUtils.WriteInt("screenwidth", this.m_mcvwidth);
		XmlUtils.WriteInt("screenheight", this.m_mcvheight);
		XmlUtils.WriteInt("winno", this.winno);
		XmlUtils.WriteString("model", this.model);
		XmlUtils.WriteString("oldmodel", this.oldmodel);
		XmlUtils.WriteString("supportModel", this.supportModel);
		XmlUtils.WriteInt("autocopyface", this.mIsAutoCopyFace, -1);
		XmlUtils.WriteInt("copyfaceid", this.mCopyFaceId);
		XmlUtils.WriteInt("facetag", this.mFaceTag);

		XmlUtils.WriteString("mbname", this.mbname);
		XmlUtils.WriteString("mbtype", this.mbtype);
		XmlUtils.WriteInt("mbver", this.mbver);
		XmlUtils.WriteInt("defaultLookId", this.defaultLookId);
		XmlUtils.WriteFloat("zoomfont", this.zoomfont, 1);

		XmlUtils.WriteInt("boxsize", this.boxsize);
		XmlUtils.WriteString("boxsize3", this.boxsize3.getSizeXml(McBoxMgr.getBoxTypeByModel(this.model)));

		XmlUtils.WriteString("editmode", this.editmode);
		XmlUtils.WriteInt("scalemode", this.scalemode);
		XmlUtils.WriteInt("scaledefault", this.scaledefault);
		XmlUtils.WriteString("scaleedit", this.scaleedit);
		XmlUtils.WriteInt("dm", this.needfbo);
		XmlUtils.WriteString("stag", this.stag);
		XmlUtils.WriteString("keys", this.keys);
        
		XmlUtils.WriteString("frommb", this.frommb);
		XmlUtils.WriteInt("frommbstyle", this.frommbstyle);
        
		if (varlist.size() > 0) {
			XmlUtils.beginTag("define");

			for (i = 0; i < varlist.size(); i++) {
				McvVar v = varlist.get(i);
				XmlUtils.beginTag("var");

				XmlUtils.WriteString("name", v.name);
				XmlUtils.WriteString("type", v.type);
				XmlUtils.WriteString("value", v.value);
				XmlUtils.WriteString("rem", v.rem);
				XmlUtils.WriteString("rem_en", v.rem_en);
				XmlUtils.WriteString("restype", v.para_type);
				XmlUtils.WriteInt("editorder", v.editorder);
				XmlUtils.WriteString("spara", v.spara);

				XmlUtils.endTagInline("var");
			}

			XmlUtils.endTag("define");
		}

		int n = this.pagelist != null ? this.pagelist.size() : 0;
		for (p = 0; p < n; p++) {
			XmlUtils.beginTag("page");
			McvPage page = this.pagelist.get(p);

			XmlUtils.WriteInt("id", page.id);
			XmlUtils.WriteString("objtype", "McPage");
			XmlUtils.WriteString("name", page.Name);
			// Ordinals 4 and up are stored under playtimeMode1. The four modes declared in
			// TPlayTimeMode (0-3) are stored under playtimeMode.
			if(page.PlayTimeMode.ordinal()>=4)
				XmlUtils.WriteInt("playtimeMode1", page.PlayTimeMode.ordinal());
			else
				XmlUtils.WriteInt("playtimeMode", page.PlayTimeMode.ordinal());
			XmlUtils.WriteColor("backcolor", page.backcolor);
			XmlUtils.WriteString("backcolorvar", page.backcolorvar);
			XmlUtils.WriteFloat("playtime", page.playtime);
			XmlUtils.WriteInt("playcount", page.playcount);
			XmlUtils.WriteInt("IsHideGlobal", page.IsHideGlobal ? 1 : 0);
			XmlUtils.WriteString("timemcv", page.timerMcv);
			XmlUtils.WriteInt("timerUsage", page.timerUsage);
			XmlUtils.WriteInt("transparent", page.transparent ? 1 : 0);
			XmlUtils.WriteString("edidmode", page.editmode);
			XmlUtils.WriteInt("pageAni", page.pageAni.ordinal());
			XmlUtils.WriteString("tsfile", page.tsfile);

			XmlUtils.WriteString("borderAni", page.borderAni);
			XmlUtils.WriteString("borderImg", page.borderImg);
			XmlUtils.WriteInt("borderDuration", page.borderDuration);
			XmlUtils.WriteInt("borderWidth", (int)page.borderWidth);
			XmlUtils.WriteFloat("borderMoveSpeed", page.borderMoveSpeed);
			XmlUtils.WriteInt("borderRepeatCount", page.borderRepeatCount);
			XmlUtils.WriteInt("borderBlendmode", page.borderBlendmode);
			
			// begintick, endtick and endtick0 come from this Mcv, not from the page, so every page
			// element carries the same three values. endtick0 always equals endtick.
			XmlUtils.WriteInt("begintick", this.getBegintick());
			XmlUtils.WriteInt("endtick", this.getEndtick());
			XmlUtils.WriteInt("endtick0", this.getEndtick());

			XmlUtils.WriteInt("effect", page.effect);
			XmlUtils.WriteString("eff_para", page.eff_para);
			XmlUtils.WriteInt("eff_para1", page.eff_para1);
			XmlUtils.WriteInt("eff_para2", page.eff_para2);

			XmlUtils.WriteIntMust("selfloop", page.selfloop);
			XmlUtils.WriteInt("selfTickMode", page.selfTickMode);

			XmlUtils.WriteString("editmode", page.editmode);
			XmlUtils.WriteInt("endByAni", page.endByAni?1:0);

            // A negative page mIsAutoCopyFace omits both autocopyface and copyfaceid.
            if(page.mIsAutoCopyFace>=0)
            {
            	XmlUtils.WriteIntMust("autocopyface", page.mIsAutoCopyFace);
            	XmlUtils.WriteIntMust("copyfaceid", page.mCopyFaceId);
            }
			XmlUtils.WriteInt("facetag", page.mFaceTag);
			XmlUtils.WriteString("loopface", page.mLoopFaces);
			XmlUtils.WriteInt("loopfacetime", page.mLoopFaceTimeOut);
			XmlUtils.WriteFloat("rotT", page.rotT);
			XmlUtils.WriteString("stag", page.stag);
			writeColor("lightColor", page.lightColor);
			XmlUtils.WriteFloat("lightIntensity", page.lightIntensity);
			XmlUtils.WriteFloat("lightWeight", page.lightWeight,1.0f);
			
			if (page.layouts.size() > 0) {
				for(i=0;i<page.layouts.size();i++) {
					SaveGroupBox(page.layouts.get(i),true);
				}
			}
			for (i = 0; i < page.objlist.size(); i++) {
				SaveObj(page.objlist.get(i));
			}
			
			SaveLayer(page);
			
			if (page.timelist != null && page.timelist.size() > 0) {
				for (i = 0; i < page.timelist.size(); i++) {
					XmlUtils.beginTag("time");

					McvSrcTv tv = page.timelist.get(i);

					readString("datetype1");
					XmlUtils.WriteInt("datetype1", tv.datetype1.ordinal());
					XmlUtils.WriteString("datetype", tv.datetype);
					XmlUtils.WriteString("begindate", tv.begindate);
					XmlUtils.WriteString("enddate", tv.enddate);
					XmlUtils.WriteString("begintime", tv.begintime);
					XmlUtils.WriteString("endtime", tv.endtime);
					XmlUtils.WriteInt("tag", tv.tag);

					XmlUtils.endTag("time");
				}
			}
			// group标签
			if (page.grouplist != null && page.grouplist.size() > 0) {
				for (i = 0; i < page.grouplist.size(); i++) {
					XmlUtils.beginTag("group");

					McvGroup v = page.grouplist.get(i);
					XmlUtils.WriteInt("id", v.id);
					XmlUtils.WriteInt("type", v.type.ordinal());
					XmlUtils.WriteInt("tag", v.tag);
					int m;
					for (m = 0; m < v.objlist.size(); m++) {
						XmlUtils.beginTag("item");
						XmlUtils.WriteString("obj", ((McvObj) v.objlist.get(m)).Name);

						XmlUtils.endTag("item");
					}
					XmlUtils.endTag("group");
				}
			}

			// look标签
			if (page.looks != null) {
				for (i = 0; i < page.looks.size(); i++) {
					McBoxMgr.McBoxLook look = page.looks.get(i);
					XmlUtils.beginTag("look");
					// looksid is read with the same index as looks, so it must hold at least as
					// many entries.
					XmlUtils.WriteInt("index", page.looksid.get(i));
					XmlUtils.WriteGtPos("at", look.lookat);
					XmlUtils.WriteGtPos("eye", look.eye);
					XmlUtils.WriteFloat("fov", look.fov);
					XmlUtils.WriteString("face", look.face);
					XmlUtils.WriteString("rem", look.rem);
					XmlUtils.endTagInline("look");
				}
			}

			// Any non-null copylist writes a copylist element, even an empty one. pathlist, by
			// contrast, is written only when it has entries.
			if (page.copylist != null) {
				XmlUtils.beginTag("copylist");
				for (i = 0; i < page.copylist.size(); i++) {
					McvCopyRect cpr = page.copylist.get(i);
					XmlUtils.beginTag("copy");

					XmlUtils.WriteString("destface",
							McBoxMgr.getFaceName(cpr.destface));
					XmlUtils.WriteRect("srcrange", cpr.srcRect, true);
					XmlUtils.WriteInt("rot", cpr.rot);

					XmlUtils.endTagInline("copy");
				}
				XmlUtils.endTag("copylist");
			}

			if (page.pathlist != null && page.pathlist.size() > 0) {
				XmlUtils.beginTag("pathlist");
				for (i = 0; i < page.pathlist.size(); i++) {
					McvPath3D path = page.pathlist.get(i);
					XmlUtils.beginTag("path");
					XmlUtils.WriteString("name", path.name);
					XmlUtils.WriteInt("period", path.period);
					readInt("begintick", (int)path.beginTick);
					XmlUtils.WriteInt("repeatMode", path.repeatMode);
					XmlUtils.WriteInt("cw", path.isCW?1:0);
					XmlUtils.WriteInt("toeye", path.toeye);
					XmlUtils.WriteFloat("near", path.near);
					XmlUtils.WriteFloat("near_weight", path.near_weight);

					for (int j = 0; j < path.pathlist.size(); j++) {
						McvPath3D.PathInfo pi = path.pathlist.get(j);
						XmlUtils.beginTag("section");
						XmlUtils.WriteString("para", pi.spara);
						XmlUtils.WriteString("action", pi.action);
						XmlUtils.endTagInline("section");
					}
					XmlUtils.endTag("path");
				}
				XmlUtils.endTag("pathlist");
			}

			XmlUtils.endTag("page");
		}
		if (savemusicbox) {
			if(getMusicBox()!=null && getMusicBox().getItemCount()>0) {
				XmlUtils.beginTag("musicbox");
				
				McvSoundBox box = getMusicBox();
				SaveObjDefault(box);
				XmlUtils.WriteString("name",box.Name);
				XmlUtils.WriteFloat("volume",box.volume);
				XmlUtils.WriteInt("playmode", box.playmode);
				if (box.soundlist!=null && box.soundlist.size()>0) {
					for(i=0;i<box.soundlist.size();i++) {
						XmlUtils.beginTag("src");
						XmlUtils.WriteString("file",box.soundlist.get(i).file);
						XmlUtils.WriteFloat("playtime", ((McvSoundItem) box.soundlist.get(i)).playtime);
						XmlUtils.endTagInline("src");
					}
				}
				
				XmlUtils.endTag("musicbox");
			}
		}
		XmlUtils.endTag("mcv");

		serializer.endDocument();
		out.flush();
		// The stream is closed here, so callers get it back closed.
		out.close();
	}

	public boolean Save(String filename, boolean savemusicbox) {
		// A null or empty name saves to mcv.xml in the mcv directory.
		if (filename==null || filename.length()==0) {
			filename = mcvDir + "mcv.xml";
		}
		
		// If beforeSave refuses, the method returns before the file or its folder is touched.
		if(!beforeSave()) {
			return false;
		}
		sa.dbg("save mcv:" + filename);
		
        boolean bRet;
        String folderPath = McFileUtils.GetFilePath(filename);
        // A missing folder is created. If creation fails, the save returns false.
        if (!McFileUtils.IsExists(folderPath) && !McFileUtils.CheckDir(folderPath)) {
        	return false;
        }

		try {
			bRet = true;

			FileOutputStream fout = new FileOutputStream(filename);
			this.Save(fout, savemusicbox);
			
			// The stream is already closed by Save(OutputStream). A second close on a
			// FileOutputStream has no effect.
			fout.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			bRet = false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			bRet = false;
		} catch (IOException e) {
			e.printStackTrace();
			bRet = false;
		} catch (Exception e) {
			e.printStackTrace();
			bRet = false;
		}
		return bRet;
	}
	
	/**
	 * 检查第一页的弹出状态
	 */
	public TPopState CheckTimer() {
		if (pagelist == null || pagelist.size() == 0) {
			return TPopState.ppClosed;
		}

		McvPage page = pagelist.get(0);
		if (page.PlayTimeMode != TPlayTimeMode.pmPopup) {
			return TPopState.ppClosed;
		}

		page.checkPlayState(); // 检测是否需要OPen
		TPopState result = page.playstate;
		// ppNeedOpen and ppNeedClose are consumed here and turned into ppOpened and ppClosed. The
		// caller still receives the "need" value, so it sees each transition once.
		if (result == TPopState.ppNeedOpen) {
			// The tag of the time entry that triggered the popup is published in timertag. A null
			// entry gives -1.
			McvSrcTv src = page.timelist.get(page.chktimeIndex);
			if (src == null) {
				timertag = -1;
			} else {
				timertag = src.tag;
			}
			page.playstate = TPopState.ppOpened;
		}
		if (result == TPopState.ppNeedClose) {
			page.playstate = TPopState.ppClosed;
		}

		return result;
	}
	
	static class TMcvTimer {
		String mcv;
		int state;
	}

	/**
	 * 检查timerUsage 与 playTimeMode 如果不需要检查 则跳过
	 */
	public TPopState CheckTimerMcv(TMcvTimer me, boolean IsAnimationDone) 
	{
		// me is reset on every call. state is never set to anything but 0 here.
		me.state = 0;
		me.mcv = null;
		if (pagelist == null || pagelist.size() == 0) {
			return TPopState.ppClosed;
		}

		TPopState res = TPopState.ppClosed;
		for (int pageIndex = 0; pageIndex < pagelist.size(); pageIndex++) {
			McvPage page = pagelist.get(pageIndex);
			// timerUsage 1 is checked on every call. timerUsage 2 is checked only after the
			// animation is done. Any other value skips the page.
			if (page.timerUsage == 1 || (page.timerUsage == 2 && IsAnimationDone)) {
				if (page.PlayTimeMode == TPlayTimeMode.pmPopup) {
					page.checkPlayState(); // 检测是否需要OPen
					TPopState result = page.playstate;
					res = result;
					if (result == TPopState.ppNeedOpen) {
						me.mcv = page.timerMcv;
						page.playstate = TPopState.ppOpened;
						// The scan stops at the first page that needs to open or close, and me.mcv
						// names that page's timer mcv. If no page needs a change, the result is
						// the state of the last popup page checked, or ppClosed if none was
						// checked.
						break;
					}
					else if (result == TPopState.ppNeedClose) {
						me.mcv = page.timerMcv;
						page.playstate = TPopState.ppClosed;
						break;
					}
				}
			}
		}

		return res;
	}

	public boolean IsOverCurPage(McvPage page, int range) {
		// The current page is tested first. Every open popup is tested after it.
		if (curpageno >= 0) {
			if (page.IsOverPage(pagelist.get(curpageno), range)) {
				return true;
			}
		}

		for (int i = 0; i < pagelist.size(); i++) {
			McvPage p = pagelist.get(i);
			if (p.PlayTimeMode == TPlayTimeMode.pmPopup
					&& p.playstate == TPopState.ppOpened) {
				if(page.IsOverPage(p, range)) {
					return true;
				}
			}
		}

		return false;
	}
	
	public void closePopup() {
		for (int i = 0; i < pagelist.size(); i++) {
			McvPage p = pagelist.get(i);
			if (p.PlayTimeMode == TPlayTimeMode.pmPopup
					&& p.playstate == TPopState.ppOpened) {
				// This flag stays set until popdownPage finds no page to restore.
				p.IsStopCheckPop =true;
				p.stop();
				p.release();
				p.setPlayEnd(true);
			}
		}
	}

	/**
	 * 弹出页与当前页重叠时，先停止当前页和已打开的弹出页，再播放弹出页
	 */
	public void popupPage(McvPage page, int timertag) {
		// A popup that overlaps the current page, or an already open popup, by the range 8 is made
		// opaque. Only then are the current standard page and other popups stopped. A popup that
		// does not overlap plays on top of them.
		page.transparent = !IsOverCurPage(page, 8);
		if (!page.transparent) {
			if (curpageno >= 0) {
				McvPage curpage = pagelist.get(curpageno);
				if(curpage.IsStdPage()) {
					curpage.stop();
					curpage.release();
					curpage.setPlayEnd(true);
					// The stopped page's index is kept so popdownPage can restart it. curpageno is
					// -1 while the opaque popup is shown.
					BeforePopupNo = curpageno;
					curpageno = -1;
				}
			}
			// This runs before the new page is marked ppOpened, so the popup being opened is not
			// stopped by this call unless it was already open.
			closePopup();
		}
		
		page.playstate = TPopState.ppOpened;
		// A head player starts pages through startSync. Any other player calls start.
		if (g.ishead()) {
			page.startSync();
		}
		else {
			page.start();
		}
	}

	public void popdownPage(McvPage page) {
		if (page != null) {
			page.stop();
			page.release();
			page.playstate = TPopState.ppClosed;
		}
		if (!page.transparent) {
			if (BeforePopupNo >= 0) {
				curpageno = BeforePopupNo;
				// BeforePopupNo is cleared so a later popdown does not restore the same page
				// twice.
				BeforePopupNo = -1;
			}
			if (curpageno >= 0) {
				McvPage curpage = pagelist.get(curpageno);
				if (g.ishead()) {
					curpage.startSync();
				}
				else {
					curpage.start();
				}
			}
			else {
				// With no page to restore, every popup page is allowed to be checked again.
				// closePopup had set IsStopCheckPop on the ones it stopped.
				for (int i = 0; i < pagelist.size(); i++) {
					McvPage p = pagelist.get(i);
					if (p.PlayTimeMode == TPlayTimeMode.pmPopup) {
						p.IsStopCheckPop =false;
					}
				}
			}
		}
	}

	/**
	 * 同步检验
	 */
	public boolean SamePlay(sync.TCM_SyncPos poss) {
		// Without sync, the method does nothing and returns false. A head-synced player needs no
		// repositioning and returns true.
		if (!g.isSyncSame()) {
			return false;
		}

		if (g.isheadSame()) {
			return true;
		}

		boolean streteched = false;
		// Only the first itemcount entries are used, and never more than the list holds.
		for (int i = 0; i < poss.itemcount && i < poss.itemlist.size(); i++) {
			sync.TSyncPosItem s = poss.itemlist.get(i);

			if (s.item.mcvno != m_mcvno) {
				continue;
			}

			if (s.item.type == sync.TSyncItemType.emMcv.ordinal()) {
				// Moving to a different page stops the current one first. An out-of-range page
				// number stops it without starting another.
				if (curpageno != s.info.curno) {
					stopCurPage();
				}
				 if (s.info.curno < pagelist.size()) {
					 curpageno = s.info.curno;
					 McvPage page = pagelist.get(curpageno);
					 streteched = page.start(poss);
				 }

			} else {
				checkSamePlay(s, poss.isShot(), poss.curframeno);
			}
		}
		
		// This is the result of the last page started, or false if no mcv item matched.
		return streteched;
	}
}
