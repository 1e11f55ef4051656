package com.ralroren.mcsvr;

import android.graphics.Color;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class Mcv extends McvObj {
	public ArrayList<McvPage> pagelist = new ArrayList<McvPage>();
	public ArrayList<McvVar> varlist = new ArrayList<McvVar>();
	private McvObj m_selectObj = null; // 当前点到的对象
	boolean m_selectovered = false; // 当前选中是否被覆盖
	private McvLayer m_selectLayer = null;
	static Mcv mLoadMcv=null;
	private int mResumeState=0;
	private long mResumeStateTick=0;
	public void resumeOnce(){
		// Only acts while paused; records the tick and sets state 1.
		if(mIsPause==false)return;
		sa.dbg("mcv resume once!!");
		mResumeStateTick = sa.GetTickCount();
		mResumeState=1;
	};
	public boolean isSelectOvered() {
		return m_selectovered;
	}
	public void setSelectOvered(boolean selected){
		m_selectovered = selected;
	};

	public McvLayer getSelectLayer(){
		return m_selectLayer;
	}
	public void setSelectLayer(McvLayer selected){
		// Setting the same layer keeps the selection; changing it clears the selected object.
		if(m_selectLayer==selected)return;
		if(m_selectLayer!=null){
			m_selectObj = null;
		}
		m_selectLayer=selected;
		if(selected!=null){
			m_selectovered = selected.isCoveredByOther(8);
		}
	}

	public static String getMcvNameByPath(String sPath) { // 由路径名得到媒体名
		String sender = "";
		if (sPath == null)
			return sender;
		if (sPath.endsWith(".xml")) {
			sender = McFileUtils.GetFilePath(sPath);
		} else {
			sender = McFileUtils.unpather(sPath);
		}
		sender = McFileUtils.GetFileName(sender);
		return sender;
	}
	public static String getMcvPathByXml(String sPath) { //从xml文件路径，得到目录路径
		String sender = "";
		if (sPath == null)
			return sender;
		sender=McFileUtils.GetFilePath(sPath);
		sender = McFileUtils.pather(sender);
		return sender;
	}

	public void SaveLayer(McvPage pg) {
		if (pg.layerlist.size() == 0)
			return;
		XmlUtils.beginTag("layerlist");
		// Each group must be written once per save: the first layer that uses it writes the group
		// and all its layers, and later layers of that group are skipped by this flag.
		for (int i = 0; i < pg.anigrouplist.size(); i++) { // 清除所有动画组的已保存标志
			pg.anigrouplist.get(i).isSaved = false;
		}
		for (int i = 0; i < pg.layerlist.size(); i++) {
			McvLayer layer = pg.layerlist.get(i);
			if (layer.ani != null) {
				if (layer.ani.drawobj != null) { // 临时动画的保存需要跳过
					if (layer.ani.drawobj.mIsTmpObj)
						continue;
				}
				if (layer.ani.anigroup != null) {
					if (layer.ani.anigroup.isSaved) //如group已保存，不再保存
						continue;
						
					XmlUtils.beginTag("ani");
					// Set before the layers are written so the outer loop skips every later layer
					// that shares this group.
					layer.ani.anigroup.isSaved = true;
					SaveAniGroup(layer.ani.anigroup);
					// Nests every layer that references this group inside the one "ani" tag, which
					// is how LoadLayer attaches frame animations to the group.
					for (int j = 0; j < pg.layerlist.size(); j++) { // 保存所有引用当前group的pic动画
						McvLayer editlayer = pg.layerlist.get(j);
						if (editlayer.ani != null
								&& editlayer.ani.anigroup == layer.ani.anigroup) {
							SaveFrameAni(editlayer.ani, editlayer);
						}
					}
					XmlUtils.endTag("ani");
				} else {// 单独图片动画保存
					SaveFrameAni(layer.ani,layer);
				}
			} else { // 静态图片保存
				// A layer without obj is still written, with no src.
				if (layer.obj != null) { // 临时图片不保存
					if (layer.obj.mIsTmpObj)
						continue;
				}
				XmlUtils.beginTag("obj");
				XmlUtils.WriteInt("layerid", layer.getId());
				if(layer.obj!=null)XmlUtils.WriteString("src", layer.obj.Name);
				XmlUtils.WriteInt("ref", layer.isReference ? 1 : 0);
				XmlUtils.endTag("obj");
			}
		}
		XmlUtils.endTag("layerlist");
	}
	public static void SaveAniGroup(AniGroup ani) {
		XmlUtils.WriteString("name", ani.name);
		XmlUtils.WriteInt("begintick", ani.aniBeginTick);
		// Inverse of the load scaling aniT = T1 * playspeed * tickstep, so the file keeps the
		// unscaled tick; e.g. aniT 360, playspeed 1.5, tickstep 2 gives T 120.
		XmlUtils.WriteInt("T",
				(int) (ani.aniT / (ani.playspeed * ani.tickstep)));
		XmlUtils.WriteInt("faceid", ani.faceid);
		XmlUtils.WriteString("face", ani.face);
		XmlUtils.WriteInt("repeat", ani.repeat);
		XmlUtils.WriteFloat("playspeed", ani.playspeed);
		XmlUtils.WriteString("rem", ani.rem);
		XmlUtils.WriteInt("tickstep", ani.tickstep);
		XmlUtils.WriteInt("dt", ani.dtick);
		XmlUtils.WriteInt("keeplast", ani.keeplast);
		XmlUtils.WriteString("editmode", ani.editmode);
		XmlUtils.WriteFloat("dx", ani.dx);
		XmlUtils.WriteFloat("dy", ani.dy);
	}
	public static boolean LoadLayer(McvPage pg){
		if(pg==null)return false;
		McvLayer layer=null;
		FrameAni ani=null;
		AniGroup aniGroup=null;
		boolean loadOver=false;
		XmlPullParser parser = XmlUtils.getParser();
		if(parser==null)return false;
		int event=0;
		try{
			event=parser.getEventType();
		}catch(Exception e){
			return false;
		}
		// 没有内容
		if (event != XmlPullParser.START_TAG) {
			return false;
		}
		pg.layerlist.clear(); // 清空layerlist

		pg.anigrouplist.clear();
		
		int layerid=0;
		String name="";
		while ((event != XmlPullParser.END_DOCUMENT)) {
			try{
				switch (event) {
				case XmlPullParser.START_TAG: { // 获取标签开始
					// Skips the loadOver check on purpose; the loop then runs until the matching
					// layerlist END_TAG or END_DOCUMENT.
					if (parser.getName().equals("layerlist")) {
						event=parser.next();
						continue;
					} else if (parser.getName().equals("ani")) { // 动画组
						aniGroup = new AniGroup();
						aniGroup.faceid = readInt("faceid");
						aniGroup.editmode = readString("editmode");
						aniGroup.repeat = readInt("repeat");
						aniGroup.playspeed = readFloat("playspeed", 1);
						aniGroup.tickstep = readInt("tickstep", 1);
						aniGroup.dtick = readInt("dt");
						aniGroup.keeplast = readInt("keeplast");
	
						if (XmlUtils.CheckKey("cutrange")) {
							aniGroup.cutrect = XmlUtils.ReadRect("cutrange", true);
						} else if (XmlUtils.CheckKey("cutrect")) {
							aniGroup.cutrect = XmlUtils.ReadRect("cutrect", false);
						}
						int T1 = readInt("T");
						// time
						if (aniGroup.dtick + T1 > 0) {
							T1 += aniGroup.dtick;
						} else {
							sa.ps("xml ERROR: bad T,dt line="+parser.getLineNumber());
						}
						aniGroup.dx = readFloat("dx");
						aniGroup.dy = readFloat("dy");
	
						aniGroup.aniT0 = T1;
						aniGroup.aniT = (int) (T1 * aniGroup.playspeed * aniGroup.tickstep);
						pg.anigrouplist.add(aniGroup);
					} else if (parser.getName().equals("obj")) { // 静态对象层
						layerid = readInt("layerid");
						layer = new McvLayer(pg, layerid);
						pg.layerlist.add(layer); // 增加到layerlist中
						// indexofLayer is the layer's position in layerlist, in file order.
						layer.indexofLayer = pg.layerlist.size() - 1;
						name = XmlUtils.ReadString("src");
						layer.src=name;
						if(name.length()>0){
							layer.obj = pg.FindObjByName(name);
						}
						layer.isReference = readInt("isReference") != 0;
					} else if (parser.getName().equals("frameani")) { // 帧动画
						layerid = readInt("layerid");
						layer = new McvLayer(pg, layerid);
						pg.layerlist.add(layer); // 增加到layerlist中
						layer.indexofLayer = pg.layerlist.size() - 1;
						name = XmlUtils.ReadString("src");
						if(name.length()>0){
							layer.obj = pg.FindObjByName(name);
						}
						layer.src=name;
						layer.isReference = readInt("isReference") != 0;
	
						ani = new FrameAni();
						ani.id = XmlUtils.ReadInt("id");
						ani.xmlline=parser.getLineNumber();
						
						layer.ani = ani;
	
						ani.drawobj= layer.obj;
						loadFrameAniDefault(ani);
						ani.isXmlCtrlMode = XmlUtils.CheckKey("ctrlmode");
						// aniGroup stays set until its END_TAG, so only frameani tags nested in an
						// ani tag join the group.
						if (aniGroup != null) {
							// A ctrlmode given in the XML wins over control by the group.
							if (ani.isXmlCtrlMode==false)
								ani.ctrlmode = FrameAni.LifeCtrlMode.ctrlByAniGroup;
	
							ani.ticktype = FrameAni.FrameTickType.pageTick; // 跟随页面走
							ani.anigroup = aniGroup;
							ani.setRepeat((aniGroup.repeat != 0 ? FrameAni.AniRepeatMode.RepeatLoop : FrameAni.AniRepeatMode.RepeatOnceHide));
							ani.faceid = aniGroup.faceid;
	
							// The layer's own editmode wins; the group's is only a fallback when
							// it is empty.
							if (ani.editmode.length() == 0) {
								ani.editmode = aniGroup.editmode;
							}
						}
						if (XmlUtils.CheckKey("anicmd")) {
							ani.setAnicmd(XmlUtils.ReadString("anicmd"));
							int cmdTick = 0;
							// cmdtick takes precedence over tick.
							if (XmlUtils.CheckKey("cmdtick")) {
								cmdTick = XmlUtils.ReadInt("cmdtick");
							} else {
								cmdTick = XmlUtils.ReadInt("tick");
							}
							ani.anicmdtick0 = cmdTick;
							if (aniGroup != null) {
								// Scaled like the group time; e.g. cmdtick 10, dt 5, tickstep 2,
								// playspeed 1.5 gives 45.
								cmdTick = (int) (cmdTick + aniGroup.dtick) * aniGroup.tickstep;
								cmdTick = (int) (cmdTick * aniGroup.playspeed);
							}
							if (ani.playspeed != 1) {
								cmdTick = (int) (cmdTick * ani.playspeed);
							}
							ani.anicmdtick = cmdTick;
						}
					} else if ((parser.getName().equals("frame")) && (ani != null)) {
						if (ani.frametype == 3) {
							if (aniGroup != null) {
								loadFrame3(ani,aniGroup.dtick, aniGroup.playspeed, aniGroup.tickstep);
							} else {
								loadFrame3(ani);
							}
						} else {
							if (aniGroup != null) {
								loadFrame(ani, aniGroup.dtick, aniGroup.playspeed, aniGroup.tickstep);
							} else {
								loadFrame(ani);
							}
						}
					}
	
				}
				break;
				case XmlPullParser.END_TAG: { // 获取标签结束
					if (parser.getName().equals("layerlist")) { // 层列表结束
						loadOver=true;
						// Only leaves the switch; the loadOver check below ends the loop.
						break;
					} else if (parser.getName().equals("ani")) {
						aniGroup = null;
					} else if (parser.getName().equals("frameani")) {
						// Runs once the frame animation is complete; clearing ani afterwards makes
						// stray frame tags be ignored.
						if(ani!=null&&ani.drawobj!=null){
							ani.drawobj.checkFrameAni(ani,null);
						}
						ani = null;
					}
	
				}
				break;
				}
				if(loadOver)break;
				event = parser.next();
			}catch(Exception e){
				// The lists were already cleared, so a failure leaves the page partly loaded.
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	McvVar findVar(String sVarName){
		for(int i=0;i<this.varlist.size();i++){
			if(this.varlist.get(i).name.equals(sVarName))return this.varlist.get(i);
		}
		return null;
	}
	static int readColor(String sKey){
		if(sKey==null||sKey.length()==0)return 0;
		String sv=XmlUtils.ReadString(sKey);
		return readColorValue(sv);
	}
	static int readColorValue(String sv){
		if(sv.length()==0)return 0;
		int sender=0;
		// '#' is a literal color; '$name' or a bare name is looked up in the variables of the Mcv
		// being loaded.
		if(sv.charAt(0)!='#'){//不是以＃开头的，需要从定义的变量中得到
			if(mLoadMcv==null||mLoadMcv.varlist.size()==0){
				return 0;
			}
			McvVar var=null;
			if(sv.charAt(0)=='$'){
				var=mLoadMcv.findVar(sv.substring(1));
			}else{
				var=mLoadMcv.findVar(sv);
			}
			if(var==null){
				return 0;
			}
			sv=var.value;
		}
		// A value Color.parseColor rejects yields 0.
		try{
			sender=Color.parseColor(sv);
		}catch(Exception e){
		}
		return sender;
	}
	String getColorValue(String sv){
		if(sv.length()==0)return sv;
		if (mLoadMcv == null||mLoadMcv.varlist.size()==0) {
			return sv;
		}else {
			McvVar var = null;
			if (sv.charAt(0) == '$') {
				var = mLoadMcv.findVar(sv.substring(1));
			} else {
				var = mLoadMcv.findVar(sv);
			}
			if(var==null)return sv;
			for (int i = 0; i < this.varlist.size(); i++) {
				if (this.varlist.get(i).type.equals("color")) {
					if (this.varlist.get(i).value.equals(sv)) {
						return this.varlist.get(i).name;
					}
				}
			}
		}
		return sv;
	}
	void writeColor(String tag, int n) {
		if (varlist.size() == 0)
			XmlUtils.WriteColor(tag,n);
		else {
			boolean toload = false;
			for (int i = 0; i < this.varlist.size(); i++) {
				if (this.varlist.get(i).type.equals("color")) {
					// The first color variable with the same value is written by name, so
					// readColorValue resolves it back on load.
					if (this.varlist.get(i).colorvalue == n) {
						XmlUtils.WriteString(tag, this.varlist.get(i).name);
						toload = true;
						break;
					}
				}
			}
			if (!toload) {
				XmlUtils.WriteColor(tag,n);
			}
		}
	}
	public static McvVar findVarByName(String sName){
		if(sName==null||sName.length()==0)return null;
		if(sName.charAt(0)=='$')
				sName=sName.substring(1);
		// A {} part naming a known variable returns null so the caller expands the expression
		// instead.
		int b1=sName.indexOf('{', 0);
		if(b1>=0&&b1>=0){
			int b2=sName.indexOf('}', b1);
			if(b2>=0){
				McvVar v2=findVarByName(sName.substring(b1+1, b2));//查看{}内的变量是否存在
				if(v2!=null){
					return null;//需要特殊变量表达式处理的
				}
			}
		}
		// An [n] or [n-m] suffix is removed before the lookup.
		int a1=sName.indexOf('[');
		if(a1>=0){
			int a2=sName.indexOf(']');
			int b=sName.indexOf('-',a1);
			if(a2>=0){
				try{
					int a_from=0;
					if(b<0){
						a_from = Integer.parseInt(sName.substring(a1+1,a2));
					}else{
						a_from = Integer.parseInt(sName.substring(a1+1,b));
						int a_to=Integer.parseInt(sName.substring(b+1, a2));
					}
				}catch(Exception e){
				}
			}
			sName=sName.substring(0,a1);
		}
		McvVar var=null;
		if(mLoadMcv!=null){
			var=mLoadMcv.findVar(sName);
		}
		return var;
	}

	public McvVar findVar_PlaySpeed() {
		if(this.varlist==null)return null;
		for (int i = 0; i < this.varlist.size(); i++) {
			if (this.varlist.get(i).isPlaySpeed()) {
				return this.varlist.get(i);
			}
		}
		return null;
	}

	/**
	 * Every play-speed variable is updated and passed to all pages; the result is always null.
	 */
	public McvVar setSpeedVar(float playspeed) {
		if(this.varlist==null)return null;
		String svalue=sa.f2s(playspeed,2);
		for (int i = 0; i < this.varlist.size(); i++) {
			if (this.varlist.get(i).isPlaySpeed()) {
				this.varlist.get(i).value=svalue;
				//更新所有动画播放
				for(int j=0;j<this.pagelist.size();j++){
					this.pagelist.get(j).refreshSpeedVar(this.varlist.get(i).name,playspeed);
				}
			}
		}
		return null;
	}

	static String readString(String sK){
		if(sK==null||sK.length()==0)return "";
		String sV=XmlUtils.ReadString(sK);
		return readStringByValue(sV);
	}
	static String readStringVarExpr(String sV){
		int b1=sV.indexOf('{', 0);
		if(b1<0)return null;
		String sv=sV;
		int b2;
		boolean recycle=false;
		// 在原字符串中查找{}，替换结果写入sv
		for (; b1 >= 0; b1 = sV.indexOf('{', b2)) {
			b2 = sV.indexOf('}', b1);
			if(b2<0)break;
			String svar=sV.substring(b1+1,b2);
			McvVar v2 = findVarByName(svar);
			if (v2 != null) {
				sv=sv.replace("{"+svar+"}", v2.value);
				recycle=true;
			}
		}
		// null means no {} part was resolved.
		if(recycle==false)return null;
		return sv;
	}
	static String readStringByValue(String sV){
		// With no variables the text is returned as written, including any '$'.
		if(mLoadMcv==null||mLoadMcv.varlist.size()==0)return sV;
		if(sV.length()==0)return sV;
		String sv="";
		String _varname=sV;
		McvVar var=null;
		if(sV.charAt(0)=='$'){
			_varname=sV.substring(1);
		}
// 可能是包含链接变量{xxx}
		String svvar=readStringVarExpr(_varname);
		if(svvar!=null){
			return svvar;
		}
		int a1=_varname.indexOf('[');
		int a_from=-1,a_to=-1;
		if(a1>=0){
			int a2=_varname.indexOf(']');
			int b=_varname.indexOf('-',a1);
			if(a2>=0){
				try{
					if(b<0){
						a_from = Integer.parseInt(_varname.substring(a1+1,a2));
					}else{
						a_from = Integer.parseInt(_varname.substring(a1+1,b));
						a_to=Integer.parseInt(_varname.substring(b+1, a2));
					}
				}catch(Exception e){
				}
			}
			_varname=_varname.substring(0,a1);
		}
		var=mLoadMcv.findVar(_varname);
		// Only these variable types are resolved; any other name is returned as written.
		if(var!=null&&(var.type.equals("txt")||var.type.equals("name")||var.type.equals("image")||var.type.equals("video"))){
			sv=var.value;
			if (sv != null) {
				// A variable whose value holds {} parts is marked isExpr and returned expanded,
				// without the [] selection.
				String expr_value = readStringVarExpr(sv);
				if (expr_value != null) {
					var.isExpr = true;
					return expr_value;
				}
			}
			// [] positions are 1-based and inclusive; for "hello", [2] gives "e" and [2-4] gives
			// "ell". A start out of range gives the whole value.
			if(sv!=null&&a_from>0&&a_from<=sv.length()){
				if(a_to<=0){
					sv=sv.substring(a_from-1,a_from+1-1);
				}else{
					sv=sv.substring(a_from-1,a_to+1-1);
				}
			}else{
				sv=var.value;
			}
		}else{
			sv=sV;
		}
		return sv;
	}
	void writeString(String tag,String n){
		// A null or empty value writes nothing.
		if(n==null||n.length()==0)return ;
		if(varlist.size()==0)
			XmlUtils.WriteString(tag, n);
		else{
			boolean toload=false;
			if(n!=null){
				for(int i=0;i<this.varlist.size();i++){
					if(this.varlist.get(i).type.equals("txt")){
						if (this.varlist.get(i).equasvalue(n)) {
							XmlUtils.WriteString(tag, this.varlist.get(i).name);
							toload = true;
							break;
						}
					}
				}
			}
			if(!toload){
				XmlUtils.WriteString(tag, n);
			}
		}
	}
	static int readInt(String key_name){
		return readInt(key_name,0);
	}
	static int readInt(String key_name,int default_value){
		if(key_name==null||key_name.length()==0)return default_value;
		String sv=XmlUtils.ReadString(key_name);
		if(sv.length()==0)return default_value;
		// Digits, '-' and '.' sort below 'A', so plain numbers skip the variable lookup.
		if(sv.charAt(0)=='$'||sv.charAt(0)>='A'){//可能是变量名，需要查找该变量实际数字
			if(mLoadMcv==null||mLoadMcv.varlist.size()==0)return default_value;
			McvVar var=null;
			if(sv.charAt(0)=='$'){
				var=mLoadMcv.findVar(sv.substring(1));
			}else{
				var=mLoadMcv.findVar(sv);
			}
			if(var==null){
				return default_value;
			}
			sv=var.value;
		}
		try{
			// The '.' test needs a digit before it: ".5" goes to parseInt, fails and returns the
			// default.
			if(sv.indexOf('.')>0){//是浮点型
				float f=Float.parseFloat(sv);
				default_value=sa.f2n(f);
			}else{
				default_value=Integer.parseInt(sv);
			}
		}catch(Exception e){
		}
		return default_value;
	}
	static float readFloat(String key_name){
		return readFloat(key_name,0);
	}
	static float readFloat(String key_name,float default_value){
		if(key_name==null||key_name.length()==0)return default_value;
		String sv=XmlUtils.ReadString(key_name);
		return readFloatByValue(sv,default_value,false);
	}
	static float readFloatByValue(String sv,float default_value,boolean bExp){
		if(sv.length()==0)return default_value;
		if(bExp){
			char op=0;
			int opos=-1;
			// Only the first operator splits the text; e.g. "10/4" gives 2.5, and "-3" gives 0 -
			// 3.
			for(int i=0;i<sv.length();i++){
				char ch=sv.charAt(i);
				if(ch=='+'||ch=='-'||ch=='/'||ch=='*'){
					opos=i;
					op=ch;
					break;
				}
			}
			if(opos>=0){
				String sv1=sv.substring(0,opos);
				String sv2=sv.substring(opos+1);
				float f1=readFloatByValue(sv1,0,false);
				float f2=readFloatByValue(sv2,0,false);
				// Division by zero, like an unknown operator, returns the default.
				if(op=='/'&&f2!=0)return f1/f2;
				if(op=='*')return f1*f2;
				if(op=='-')return f1-f2;
				if(op=='+')return f1+f2;
				return default_value;
			}
		}
		if(sv.charAt(0)=='$'||sv.charAt(0)>='A'){//可能是变量名，需要查找该变量实际数字
			if(mLoadMcv==null||mLoadMcv.varlist.size()==0)return default_value;
			McvVar var=null;
			if(sv.charAt(0)=='$'){
				var=mLoadMcv.findVar(sv.substring(1));
			}else{
				var=mLoadMcv.findVar(sv);
			}
			if(var==null){
				return default_value;
			}
			sv=var.value;
		}
		try{
			default_value=Float.parseFloat(sv);
		}catch(Exception e){
		}
		return default_value;
	}
}
