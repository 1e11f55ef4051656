package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Xml;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class Mcv extends McvObj {
	public enum TPlayTimeMode {
		pmNormal, pmTimeLen,pmGlobal,pmPopup
	}

	static Mcv mLoadMcv = null;
	public int version=101;
	public String rem="";
	public String remedit="";
	public String remtag="";
	public String copystyle="";
	public int winno = 0;
	public ArrayList<McvPage> pagelist=new ArrayList<McvPage>();//页面列表
	public int m_mcvwidth;
	public int m_mcvheight;
	public ArrayList<McvVar> varlist = new ArrayList<McvVar>();//全局变量
	public String model= "";
	public String supportModel="";
	public int mIsAutoCopyFace=0;
	public int mCopyFaceId=0;
	public int mFaceTag=0;
	public int scaledefault = 0;
	int scalemode = 0;
	public String scaleedit = "";
	public String mbname="";
	public String mbtype="";
	public String oldmodel="";
	public int mbver=0;
	public int boxsize = 0;
	public McBoxSize boxsize3 = new McBoxSize() ;
	public int needfbo = 0;	
	public int defaultLookId=0;
	public float zoomfont=1.0f;
	public String keys = "";
	public String frommb = "";//源mbid
	public int frommbstyle = 0;//模板编号
	private String mcvDir = "";
	private int mSyncStartCount = 0;
	ArrayList<Integer> mSyncStartList =new ArrayList<Integer>();
	long mSyncLastRecvTick = 0;
	long mSyncLastSendTick = 0;
	private boolean mIsWaitMcvEnd = false;
	public boolean LoadMcvFromXml(InputStream instr) {
		synchronized (XmlUtils.getLockObj()) {
			try {
				return LoadMcvFromXml1(instr);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	private boolean LoadMcvFromXml1(InputStream instr) throws Exception{
		mLoadMcv = this;
		XmlPullParser parser = Xml.newPullParser();
		XmlUtils.setParser(parser);
		parser.setInput(instr, "UTF-8");
		int event = parser.getEventType();
		McvPage cur_page = null;
		McvPath3D cur_path = null;
		McvGroup cur_grp = null;
		McvGrid cur_grid = null;
		boolean bEnd = false;
		varlist.clear();
		String rem_name = "";
		String remedit_name = "";
		String remtag_name = "";
		if(g.getLanguage().length()>0 && (!g.getLanguage().equals("cn"))){
			rem_name = "rem_" + g.getLanguage();			
		}
		if(g.getLanguage().length()>0 && (!g.getLanguage().equals("cn"))){
			remedit_name = "remedit_" + g.getLanguage();			
		}
		if(g.getLanguage().length()>0 && (!g.getLanguage().equals("cn"))){
			remtag_name = "remtag_" + g.getLanguage();			
		}
		while(event!=XmlPullParser.END_DOCUMENT) {
			switch(event) {
			case XmlPullParser.START_TAG:
				if("mcv".equals(parser.getName())) {
					pagelist = new ArrayList<McvPage>();					

					this.Name = XmlUtils.ReadString("name");
					this.version= this.readInt("version");
					this.mcvid= XmlUtils.ReadString("mcvid");
					this.m_mcvwidth = this.readInt("screenwidth");
					this.m_mcvheight = this.readInt("screenheight");
					this.winno = this.readInt("winno");
					this.model = this.readString("model");
					this.oldmodel = this.readString("oldmodel");
					this.supportModel = XmlUtils.ReadString("supportModel");
					this.mIsAutoCopyFace = this.readInt("autocopyface");
					this.mCopyFaceId= this.readInt("copyfaceid");
					this.mFaceTag= this.readInt("facetag");
					this.mbname= XmlUtils.ReadString("mbname");
					this.mbtype= XmlUtils.ReadString("mbtype");
					this.mbver= XmlUtils.ReadInt("mbver");
					this.keys = XmlUtils.ReadString("keys");
					this.stag = XmlUtils.ReadString("stag");
					this.frommb = XmlUtils.ReadString("frommb");
					this.frommbstyle = XmlUtils.ReadInt("frommbstyle");
					this.defaultLookId = XmlUtils.ReadInt("defaultLookId");
					this.zoomfont = XmlUtils.ReadFloat("zoomfont", 1.0f);
					this.needfbo = XmlUtils.ReadInt("dm");
					if (model.equals("TT5") && mbver==0){
						mbver = 2681;
					}
					if (McBoxMgr.getBoxTypeByModel(model)==4 && mbver==0){
						mbver = 2721;
					}
					this.boxsize = XmlUtils.ReadInt("boxsize");
					if (boxsize == 0 && model.length()>0){
						if ( model.startsWith("B") &&McBoxMgr.getBoxTypeByModel(model)==1 ) {
							boxsize = 192;
						}
					}
					boxsize3.setsize( XmlUtils.ReadString("boxsize3"), model );
					rem = this.readString("rem");
					if(rem_name.length()>0){
						rem = this.readString(rem_name);
					}
					remedit = this.readString("remedit");
					if(remedit_name.length ()>0){
						remedit = this.readString(remedit_name);
					}
					remtag = this.readString("remtag");
					if(remtag_name.length ()>0){
						remtag = this.readString(remtag_name);
					}
					this.scaledefault = XmlUtils.ReadInt("scaledefault");
					this.scaleedit = XmlUtils.ReadString("scaleedit");
					scalemode = XmlUtils.ReadInt("scalemode");
					this.copystyle = this.readString("copystyle");
					this.editmode = XmlUtils.ReadString("editmode");
				}else if("page".equals(parser.getName())) {
					cur_page = new McvPage(this,pagelist.size());
					cur_page.id = this.readInt("id");
					cur_page.objtype = "McPage";
					cur_page.Name = XmlUtils.ReadString("name");
					int playtimemode = this.readInt("playtimeMode");
					if(XmlUtils.CheckKey("playtimeMode1")){
						playtimemode = this.readInt("playtimeMode1");
					}
					if(playtimemode>=TPlayTimeMode.values().length){
						playtimemode = 0;
					}
					cur_page.PlayTimeMode = TPlayTimeMode.values()[playtimemode];
					cur_page.backcolorvar = XmlUtils.ReadString("backcolorvar");
					if(cur_page.backcolorvar.length()>0){
						cur_page.backcolor = readColorValue(cur_page.backcolorvar);
					}else{
						String colname = XmlUtils.ReadString("backcolor");
						McvVar v = findVarByName(colname);
						if(v!=null){
							cur_page.backcolorvar = colname;
						}
						cur_page.backcolor = readColor("backcolor");
					}//end of other
					cur_page.playtime = readFloat("playtime");
					cur_page.playcount = this.readInt("playcount");
					cur_page.IsHideGlobal = (this.readInt("IsHideGlobal")!=0);
					cur_page.timerMcv = this.readString("timemcv");
					cur_page.timerUsage = this.readInt("timerUsage");
					int transp = this.readInt("transparent");
					cur_page.transparent=false;
					if(transp==0 && cur_page.PlayTimeMode==TPlayTimeMode.pmGlobal){
						cur_page.transparent=true;
					}
					if(transp==1){
						cur_page.transparent=true;
					}
					cur_page.editmode = this.readString("editmode");
					cur_page.borderAni = this.readString("borderAni");
					cur_page.borderImg = this.readString("borderImg");
					cur_page.borderDuration = this.readInt("borderDuration");
					cur_page.borderWidth = this.readBorderWidth();
					cur_page.borderMoveSpeed = this.readFloat("borderMoveSpeed");
					cur_page.borderRepeatCount = this.readInt("borderRepeatCount", 8);
					cur_page.borderBlendmode = this.readInt("borderBlendmode");
					if(cur_page.timelist==null){
						cur_page.timelist=new ArrayList<McvSrcTv>();
					}

					cur_page.isPlayCtrl = this.readInt("isPlayCtrl") != 0;
					cur_page.pageTag = this.readString("pageTag");
					int ipageAni = this.readInt("pageAni");
					if (ipageAni>=PageAni.PageAniMode.values().length){
						ipageAni = 0;
					}
					cur_page.pageAni = PageAni.PageAniMode.values()[ipageAni];
					cur_page.tsfile= XmlUtils.ReadString("tsfile");
					cur_page.effect = XmlUtils.ReadInt("effect");
					cur_page.eff_para = XmlUtils.ReadString("eff_para");
					cur_page.eff_para1 = XmlUtils.ReadInt("eff_para1");
					cur_page.eff_para2 = XmlUtils.ReadInt("eff_para2");
					if(mcv.mbtype.length()>0){
						cur_page.selfloop = XmlUtils.ReadInt("selfloop", 1);
					}else{
						cur_page.selfloop = XmlUtils.ReadInt("selfloop");
					}
					cur_page.endByAni = XmlUtils.ReadInt("endByAni")!=0;
					cur_page.selfTickMode = XmlUtils.ReadInt("selfTickMode");
					cur_page.mIsAutoCopyFace = this.readInt("autocopyface", -1);
					cur_page.mCopyFaceId= this.readInt("copyfaceid", -1);
					cur_page.mFaceTag= this.readInt("facetag", -1);
					cur_page.mLoopFaces=XmlUtils.ReadString("loopface");
					cur_page.mLoopFaceTimeOut = XmlUtils.ReadInt("loopfacetime");
					cur_page.rotT  = XmlUtils.ReadFloat("rotT");
					cur_page.stag=XmlUtils.ReadString("stag");
					cur_page.lightIntensity = XmlUtils.ReadFloat("lightIntensity");
					cur_page.lightWeight = XmlUtils.ReadFloat("lightWeight",1);
					cur_page.isshadow = XmlUtils.ReadInt("isshadow");
					if(XmlUtils.CheckKey("lightColor"))	
						cur_page.lightColor = readColor("lightColor");
					// lit page without a color defaults to white light
					if ( cur_page.lightIntensity>0 && cur_page.lightColor==0) {
						cur_page.lightColor = -1;
					}
				}else if("layout".equals(parser.getName())) {
					if (cur_page != null) {
						LoadMcvObj(cur_page, cur_page.objlist.size());
					}
				}else if("obj".equals(parser.getName())) {
					if (cur_page != null) {
						LoadMcvObj(cur_page, cur_page.objlist.size());
					}
				}else if("var".equals(parser.getName())) {
					McvVar gv = new McvVar();
					gv.name = XmlUtils.ReadString("name");
					gv.type = XmlUtils.ReadString("type");
					gv.value = XmlUtils.ReadString("value");
					gv.rem = XmlUtils.ReadString("rem");
					gv.rem_en = XmlUtils.ReadString("rem_en");
					gv.para_type = readString("restype");
					gv.editorder = XmlUtils.ReadInt("editorder");
					gv.spara = XmlUtils.ReadString("spara");
					if (gv.name.length()>0) {
						varlist.add(gv);
					}
					
					if (gv.type.equals("color")) {
						try{
							gv.colorvalue = Color.parseColor(gv.value);
						}catch(Exception ex){
							sa.ps("VAR ERROR "+gv.name);
						}
						if (gv.spara.indexOf("pick=")>=0) {
							String lb = UDPHelper.getValue(gv.spara, "pick");
							if (lb.length()>0) {
								String fn = getMediaFile(lb, mcvDir);
								if (McFileUtils.IsExists(fn)) {
									Bitmap bmp = BmpUtils.LoadBmp(fn);
									if (bmp != null) {
										gv.colorvalue = bmp.getPixel(0, 0);
										gv.colorvalue = gv.colorvalue|0xff000000;
										gv.value = sa.getColorStr(gv.colorvalue);
										bmp.recycle();
									}
								}
							}
						}
					}
				}
				if ("layerlist".equals(parser.getName())) {
					LoadLayer(cur_page);
				}
				if ("time".equals(parser.getName())) {
					if(cur_page!=null){
						McvSrcTv newoj = new McvSrcTv();
						String t1=parser.getAttributeValue(null, "datetype1");
						if(t1!=null){
							newoj.datetype1 = McvDateType.values()[Integer.parseInt(t1)];
							newoj.isUseDateType1 = true;
						}
						newoj.datetype=parser.getAttributeValue(null, "datetype");
						newoj.begindate=parser.getAttributeValue(null, "begindate");
						newoj.enddate = this.readString("enddate");
						newoj.begintime=parser.getAttributeValue(null, "begintime");
						newoj.endtime=parser.getAttributeValue(null, "endtime");
						newoj.tag = this.readInt("tag");
						cur_page.timelist.add(newoj);
					}
				}else if("group".equals(parser.getName())) {
					if (cur_page != null) {
						if (cur_page.grouplist==null) {
							cur_page.grouplist = new ArrayList<McvGroup>();
						}
						cur_grp = new McvGroup();
						cur_grp.id = this.readInt("id");
						cur_grp.type = McvGroup.TGroupType.values()[this.readInt("type")];
						cur_grp.tag = this.readInt("tag");
						cur_grp.column = this.readInt("column");
						if(XmlUtils.CheckKey("datasourceName")){
							cur_grp.datasourceName =  this.readString("datasourceName");
						}else{
							cur_grp.datasourceName = null;
						}

						if(XmlUtils.CheckKey("groupname")){
							cur_grp.groupname =  this.readString("groupname");
						}else{
							cur_grp.groupname = null;
						}
						cur_page.grouplist.add(cur_grp);
					}					
				}else if("item".equals(parser.getName())) {
					if (cur_grp != null && cur_page!=null) {
						McvObj obj = cur_page.FindObjByName(this.readString("obj"));
						if (obj!=null) {
							if (cur_grp.head == null) 
								cur_grp.head = obj;
							cur_grp.objlist.add(obj);
							obj.group = cur_grp;
						}
					}
				}//end of item
				else if("grid".equals(parser.getName())) {
					if (cur_page != null) {
						if (cur_page.gridlist==null) {
							cur_page.gridlist = new ArrayList<McvGrid>();
						}
						cur_grid = new McvGrid();
						cur_grid.id = this.readInt("id");
						cur_grid.column = this.readInt("column");
						cur_grid.rowcount = this.readInt("rowcount");
						cur_page.gridlist .add(cur_grid);
						if (cur_grid.objlist == null) {
							cur_grid.objlist = new ArrayList<McvObj>();
						}
						for(int ic=0; ic<cur_grid.column*cur_grid.rowcount;ic++) {
							cur_grid.objlist.add(null);
						}
					}					
				}else if("cell".equals(parser.getName())) {
					if (cur_grid != null && cur_page!=null) {
						int r = this.readInt("row");
						int c = this.readInt("col");
						if (r>=0 && c>=0 && r<cur_grid.rowcount && c<cur_grid.column
								&& (long)cur_grid.column*r+c < cur_grid.objlist.size()) {
							McvObj obj = cur_page.FindObjByName(this.readString("obj"));
							if (obj!=null) {
								cur_grid.objlist.set(cur_grid.column*r+c,obj);
								obj.grid = cur_grid;
								obj.row = r;
								obj.col = c;
								if (obj.objtype.equals("McTextBox")) {
									((McvTextBox)obj).drawmode = 0;
								}
							}
						}
					}
				}//end of cell
				else if ("look".equals(parser.getName())){
					if (cur_page!=null) {
						if (cur_page.looks == null) {
							cur_page.looks = new ArrayList<McBoxMgr.McBoxLook>();
							cur_page.looksid = new ArrayList<Integer>();
						}
						McBoxMgr.McBoxLook look = new McBoxMgr.McBoxLook();
						int lookid = XmlUtils.ReadInt("index");
						cur_page.looksid.add(lookid);
						look.eye = XmlUtils.ReadGtPos("eye");
						look.lookat = XmlUtils.ReadGtPos("at");
						look.face = XmlUtils.ReadString("face");
						look.fov = XmlUtils.ReadFloat("fov");
						look.rem = XmlUtils.ReadString("rem");
						cur_page.looks.add(look);
					}
				}
				else if("dataset".equals(parser.getName())) {
					if (cur_page!=null) {
						DataSourceInfo sd = new DataSourceInfo();
						sd.type=XmlUtils.ReadString("type");
						sd.timeoutSec=XmlUtils.ReadFloat("timeoutSec");
						cur_page.m_dataset.add(sd);
					}
				}else if("musicbox".equals(parser.getName())) {
					if (getMusicBox()!=null) {
						closeMusicBox();
					}
					initMusicBox((McvSoundBox)LoadMcvObj(null, 0));
				}else if ("datasource".equals(parser.getName())) {
					String name = XmlUtils.ReadString("name");
					if(getDatasourceMgr().getDataSource(name)!=null){
						sa.ps("ERROR! found datasource already :" + name);
					}else{
						String type = this.readString("type");
						McvDataSource ds = getDatasourceMgr().newDataSource(name, type);
						ds.mType = type;
						ds.mPara1 = this.readString("para1");
						ds.mPara2 = this.readString("para2");
					}
				}else if ("copylist".equals(parser.getName())) {
					if(cur_page!=null){
						if(cur_page.copylist==null){
							cur_page.copylist=new ArrayList<McvCopyRect>();
						}//end of newlist
						for (;;) {
							int etype = parser.next();
							if (etype==XmlPullParser.START_TAG && parser.getName().equals("copy")) {
								McvCopyRect cr = new McvCopyRect();
								if(XmlUtils.CheckKey("destfaceid")){
									cr.destface = XmlUtils.ReadInt("destfaceid");
								}else{
									String sfacename = XmlUtils.ReadString("destface");
									cr.destface = McBoxMgr.getFaceIdByName(sfacename);
								}
								if(XmlUtils.CheckKey("srcrange")){
									cr.srcRect = XmlUtils.ReadRect("srcrange",true);
								}else{
									cr.srcRect = XmlUtils.ReadRect("srcrect",false);
								}
								cr.rot = XmlUtils.ReadInt("rot");
								cur_page.copylist.add(cr);
							}else if(etype==XmlPullParser.START_TAG){
								break;
							}else if(etype==XmlPullParser.END_TAG && "copylist".equals(parser.getName())){
								break;
							}
						}//end of for
					}
				}else if ("path".equals(parser.getName())) {
					cur_path = new McvPath3D();
					cur_path.name = XmlUtils.ReadString("name");
					cur_path.period = XmlUtils.ReadInt("period");
					cur_path.beginTick = this.readInt("begintick");
					cur_path.repeatMode = XmlUtils.ReadInt("repeatMode");
					cur_path.isCW = this.readInt("cw")==1;
					cur_path.toeye = XmlUtils.ReadInt("toeye");
					cur_path.near = XmlUtils.ReadFloat("near");
					cur_path.near_weight = XmlUtils.ReadFloat("near_weight");
					cur_page.pathlist.add(cur_path);
				}else if ("section".equals(parser.getName())) {
					if(cur_path!=null){
						String epara = XmlUtils.ReadString("para");
						String action = XmlUtils.ReadString("action");
						cur_path.add(epara, action);
					}
				}				
				break;
			case XmlPullParser.END_TAG:
				if ("mcv".equals(parser.getName())) {
					bEnd = true;
				}else if ("page".equals(parser.getName())) {
					if (cur_page!=null) {
						pagelist.add(cur_page);
						cur_page = null;
					}
				}else if ("path".equals(parser.getName())) {
					if (cur_path!=null) {
						cur_path = null;
					}
				}
				break;
			}
            if(bEnd)
    			break;
			try{
				event=parser.next();	
			}catch(Exception e){
				sa.ps("xml ERROR line=" + parser.getLineNumber());
				e.printStackTrace();
				break;
			}
		}//end of while
		this.onAfterLoaded();
		XmlUtils.setParser(null);
		System.out.println("-----LoadMcvXml End -------");
		return true;
	}
	@Override
	public void onAfterLoaded() {
		for(int pi=0; pi<this.pagelist.size();pi++) {
			pagelist.get(pi).onAfterLoaded();
		}
	}
	public void clearStartCount() {
		synchronized(this) {
			this.mSyncStartCount=0;
			mSyncLastSendTick=0;
			mSyncStartList.clear();
		}
	}
	public int incStartCount(int facepos) {
		synchronized(this) {
			this.mSyncStartCount++;
			mSyncLastRecvTick = sa.GetTickCount();
			if (!findStart(facepos)) {
				mSyncStartList.add(facepos);
			}
		}		
		return this.mSyncStartCount;
	}
	public boolean findStart(int pos) {
		for(int i=0; i<mSyncStartList.size(); i++) {
			if (mSyncStartList.get(i)==pos) {
				return true;
			}
		}
		return false;
	}
	public int getSyncStartCount() {
		return this.mSyncStartCount;
	}
	public boolean isWaitMcvEnd() {
		return mIsWaitMcvEnd;
	}
}
