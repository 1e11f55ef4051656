package com.ralroren.mcsvr;

import android.graphics.Point;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import org.xmlpull.v1.XmlSerializer;

public class McBoxMgr {
	/**
	 * Static and shared by every instance. All the size helpers and the saved XML read it.
	 */
	public static int mcboxtype = 1;

	static McCornerLayout mFaceLayoutMcCorner = new McCornerLayout();

	public static class MbCfg {
		public int mcboxtype = 0;
		public int format = 0;
		public String model = "";
		public int size = 0;
		public McBoxSize size3 = new McBoxSize();
		public McBoxZoom zoomSize;
		public int outwidth = 0;
		public int outheight = 0;
		public int screen_dx = 0;
		public String rem = "";
		ArrayList<FaceColor> colors;
		ArrayList<McBoxLook> looks;
		ArrayList<McBoxLook> lookInvs;
	}

	public static class FaceColor {
		int faceid;
		TGtColor mulcolor = new TGtColor();
	}

	public MbCfg userCfg = null;

	public McBoxModel model_box = null;
	public McBoxModel model_mcv = null;
	public McBoxModel model_user = null;
	McBoxModel model_set = null;

	boolean mIsUserOutRect;

	public String last_srcmodel = "";
	public String last_destmodel = "";

	private static String mTestModel = null;
	private static int mTestSize = 0;
	private static int mTestOutWidth = 0;
	private static int mTestOutHeight = 0;
	private static int mTestScreenDx = 0;

	// 0=正常模式;2=重启加载模型
	private static int mResetMode = 0;

	private static boolean mTestModelKeep = false;
	private static String mTestLastModel = "";

	private McBoxLook mCurLook = null;
	private int mCurLookIndex = -1;

	/**
	 * Pairs a source face with the output quad it is drawn into. The swap and rotate methods edit
	 * these entries in place under the draw lock.
	 */
	static class DrawBuf {
		TGtQuad out;

		TGtQuad suv;
		boolean istmp;

		TGtQuad prev;
		TGt3DQuad outvbuf0;

		McBoxModel.FaceInfo outface;
		McBoxModel.FaceInfo srcface;

		void set(TGtQuad suv, TGtQuad prev, TGtQuad out, McBoxModel.FaceInfo srcface,
				McBoxModel.FaceInfo outface) {
			this.out = out;
			this.suv = suv;
			this.prev = prev;
			this.outface = outface;
			this.srcface = srcface;
		}
	}

	ArrayList<DrawBuf> drawbuf = new ArrayList<DrawBuf>();

	int mOutEffect = 0;
	DrawMF mDrawMF = null;

	/**
	 * Rotates the output quad of only the first drawbuf entry whose source face matches. Unlike
	 * the swap methods, the user out rect is rebuilt whenever model_set exists.
	 */
	void testRotFace(int faceid, int dir) {
		synchronized (g.getPlayer().getDrawLock()) {
			for (int i = 0; i < drawbuf.size(); i++) {
				if (drawbuf.get(i).srcface.id != faceid)
					continue;

				McBoxModel.FaceInfo outface = drawbuf.get(i).outface;
				McBoxModel.FaceInfo srcface = drawbuf.get(i).srcface;
				DrawBuf item = drawbuf.get(i);

				sa.ps("rot drawbuf outface=%d srcface=%d, rot outquad,oldquad=%s",
						outface.id, srcface.id, item.out);
				item.out.RotCW(dir);

				if (model_set != null) {
					McBoxModel.FaceInfo face = model_set.findFace(faceid);
					if (face != null) {
						sa.ps("rot face %d ,rot outquad:%d %s", faceid,
								face.id, face.type);
						face.outQuad.RotCW(dir);
					}

					initUserOutRect(model_set);
				}

				break;
			}
		}
	}

	/**
	 * Same exchange as testSwapFace, but the two entries are found by output face id instead of
	 * source face id.
	 */
	void testSwapFaceByOutFace(int f1, int f2) {
		if (f1 == f2)
			return;

		sa.ps("swap face: f1=%d f2=%d", f1, f2);

		synchronized (g.getPlayer().getDrawLock()) {

			int i1, i2;
			i1 = -1;
			i2 = -1;
			for (int i = 0; i < drawbuf.size(); i++) {
				if (drawbuf.get(i).outface.id == f1) {
					i1 = i;
					break;
				}
			}

			for (int i = 0; i < drawbuf.size(); i++) {
				if (drawbuf.get(i).outface.id == f2) {
					i2 = i;
					break;
				}
			}

			if (i1 < 0 || i2 < 0)
				return;

			McBoxModel.FaceInfo face = drawbuf.get(i1).outface;
			TGtQuad out = drawbuf.get(i1).out;

			drawbuf.get(i1).outface = drawbuf.get(i2).outface;
			drawbuf.get(i1).out = drawbuf.get(i2).out;

			drawbuf.get(i2).outface = face;
			drawbuf.get(i2).out = out;

			if (model_set != null) {
				McBoxModel.FaceInfo face1 = model_set.findFace(f1);
				McBoxModel.FaceInfo face2 = model_set.findFace(f2);

				if (face1 != null && face2 != null) {
					TGtQuad quad1 = face1.outQuad;
					face1.outQuad = face2.outQuad;
					face2.outQuad = quad1;
				}

				if (mIsUserOutRect) {
					initUserOutRect(model_set);
				}
			}
		}
	}

	/**
	 * Looks up both entries by source face id, then exchanges only their output faces and output
	 * quads, so each source image is drawn into the other's slot. If either id is absent from
	 * drawbuf, nothing changes and model_set is not touched.
	 */
	void testSwapFace(int f1, int f2) {
		// 交换srcFace的输出矩形位置
		if (f1 == f2)
			return;

		sa.ps("swap face: f1=%d f2=%d", f1, f2);
		synchronized (g.getPlayer().getDrawLock()) {
			int i1, i2;
			i1 = -1;
			i2 = -1;
			for (int i = 0; i < drawbuf.size(); i++) {
				if (drawbuf.get(i).srcface.id == f1) {
					i1 = i;
					break;
				}
			}

			for (int i = 0; i < drawbuf.size(); i++) {
				if (drawbuf.get(i).srcface.id == f2) {
					i2 = i;
					break;
				}
			}

			if (i1 < 0 || i2 < 0)
				return;

			McBoxModel.FaceInfo face = drawbuf.get(i1).outface;
			TGtQuad out = drawbuf.get(i1).out;

			drawbuf.get(i1).outface = drawbuf.get(i2).outface;
			drawbuf.get(i1).out = drawbuf.get(i2).out;

			drawbuf.get(i2).outface = face;
			drawbuf.get(i2).out = out;

			// The same exchange is mirrored into model_set's outQuads, so a later save writes the
			// swapped layout. The user out rect is rebuilt only when mIsUserOutRect is set.
			if (model_set != null) {
				McBoxModel.FaceInfo face1 = model_set.findFace(f1);
				McBoxModel.FaceInfo face2 = model_set.findFace(f2);

				if (face1 != null && face2 != null) {
					TGtQuad quad1 = face1.outQuad;
					face1.outQuad = face2.outQuad;
					face2.outQuad = quad1;
				}

				if (mIsUserOutRect) {
					initUserOutRect(model_set);
				}
			}
		}
	}

	/**
	 * Starts an edit session from model_user, or model_box when no user model exists. It clears
	 * every test override so later saves write the user configuration values.
	 */
	void testStartSet() {
		sa.dbg("clear set !");

		McBoxModel model = model_box;
		if (model_user != null)
			model = model_user;

		if (model == null)
			return;

		if (model_set == null) {
			model_set = new McBoxModel();
		}

		sa.ps("d9e:model_set copy from model 2");

		model_set.copyFrom(model);

		mResetMode = 0;
		mTestModel = null;
		mTestSize = 0;
		mTestOutWidth = 0;
		mTestOutHeight = 0;
		mTestScreenDx = 0;
	}

	void testDelSet() {
		sa.ps("mcboxmgr:del user set!");
		delUserCfg();
	}

	void testSaveSet() {
		sa.ps("d9e:mcboxmgr:save set!");

		last_srcmodel = "";
		last_destmodel = "";

		saveUserCfg();
	}

	/**
	 * The file is deleted before the model list is cleared under the draw lock. The reset then
	 * restarts the player, which therefore starts without the user file.
	 */
	public void delUserCfg() {
		String fname = getUserModelFile();
		if (McFileUtils.IsExists(fname)) {
			McFileUtils.delFile(fname);
		}

		synchronized (g.getPlayer().getDrawLock()) {
			clearModelList();
		}

		testReset(0);
	}

	public boolean saveUserCfg() {
		String fname = getUserModelFile();

		// model_set takes priority because it holds the edits in progress. model_user is the
		// fallback when no set session was started.
		McBoxModel saveMode = model_set;
		if (model_set == null)
			saveMode = model_user;
		boolean isOk = saveUserCfg(fname, saveMode);

		// A successful save resets test mode and restarts the player so the written file is
		// loaded.
		if (isOk) {
			testReset(0);
		}

		return isOk;
	}

	public boolean saveUserCfg(String fname, McBoxModel model) {
		sa.ps("Save MB UserCfg");
		sa.ps("d9:model=%s", model == model_set ? "model_set"
				: model_user == null ? "null" : "model_user");

		if (model_set != null && model_set.face_size3 != null)
			sa.ps("model_set %s", model_set.face_size3.toString());

		if (model_user != null && model_user.face_size3 != null)
			sa.ps("model_user %s", model_user.face_size3.toString());

		try {
			FileOutputStream stream = new FileOutputStream(fname);
			boolean isOk;
			// Writing happens under the draw lock so drawbuf and model faces cannot change
			// mid-document. Without a player there is no lock to take.
			if (g.getPlayer() != null) {
				synchronized (g.getPlayer().getDrawLock()) {
					isOk = saveUserCfg(stream, userCfg, model);
				}
			} else {
				isOk = saveUserCfg(stream, userCfg, model);
			}
			return isOk;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean saveUserCfg(OutputStream stream, MbCfg cfg, McBoxModel model) {
		boolean isOk = false;

		if (cfg != null && cfg.size3 != null)
			sa.ps("d9:usercfg %s", cfg.size3.toString());

		if (model != null && model.face_size3 != null)
			sa.ps("d9:model %s", model.face_size3.toString());

		XmlSerializer writer = XmlUtils.getXmlWriter();
		try {
			writer.setOutput(stream, "UTF-8");
			writer.startDocument("UTF-8", true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		XmlUtils.beginTag("main");
		XmlUtils.WriteInt("mcboxtype", mcboxtype);
		XmlUtils.WriteInt("format", 0);

		// 测试设置的值优先于用户配置
		if (mTestModel != null)
			XmlUtils.WriteString("model", mTestModel);
		else if (cfg != null)
			XmlUtils.WriteString("model", cfg.model);

		if (mTestSize != 0)
			XmlUtils.WriteInt("size", mTestSize);
		else if (cfg != null)
			XmlUtils.WriteInt("size", cfg.size);

		if (cfg != null) {
			XmlUtils.WriteString("size3", cfg.size3.getSizeXml(mcboxtype));
			if (cfg.zoomSize != null)
				XmlUtils.WriteString("zoomsize", cfg.zoomSize.getSizeXml(mcboxtype));
		}

		if (mTestOutWidth != 0)
			XmlUtils.WriteInt("outwidth", mTestOutWidth);
		else if (cfg != null)
			XmlUtils.WriteInt("outwidth", cfg.outwidth);

		if (mTestOutHeight != 0)
			XmlUtils.WriteInt("outheight", mTestOutHeight);
		else if (cfg != null)
			XmlUtils.WriteInt("outheight", cfg.outheight);

		if (mTestScreenDx != 0)
			XmlUtils.WriteInt("screen_dx", mTestScreenDx);
		else if (cfg != null)
			XmlUtils.WriteInt("screen_dx", cfg.screen_dx);

		if (model != null) {
			XmlUtils.beginTag("model");
			XmlUtils.WriteString("name", model.model);
			// Boxes with mcboxtype above 1 store face_size as a size string from face_size3; type
			// 1 stores the plain int face_size.
			if (mcboxtype > 1)
				XmlUtils.WriteString("face_size", model.face_size3.getSizeXml(mcboxtype));
			else
				XmlUtils.WriteInt("face_size", model.face_size);

			for (int i = 0; i < model.faces.size(); i++) {
				McBoxModel.FaceInfo face = model.faces.get(i);
				XmlUtils.beginTag("face");
				XmlUtils.WriteInt("id", face.id);
				XmlUtils.WriteString("type", face.type);
				XmlUtils.WriteQuadInt("tp", face.outQuad);
				XmlUtils.endTagInline("face");
			}
			XmlUtils.endTag("model");
		}

		if (cfg != null && cfg.looks != null && cfg.looks.size() > 0) {
			XmlUtils.beginTag("looks");
			for (int i = 0; i < cfg.looks.size(); i++) {
				McBoxLook look = cfg.looks.get(i);
				XmlUtils.beginTag("look");
				XmlUtils.WriteInt("index", look.index);
				XmlUtils.WriteGtPos("at", look.lookat);
				XmlUtils.WriteGtPos("eye", look.eye);
				XmlUtils.WriteFloat("fov", look.fov);
				XmlUtils.WriteString("face", look.face);
				XmlUtils.WriteString("rem", look.rem);
				XmlUtils.endTagInline("look");
			}
			XmlUtils.endTag("looks");
		}

		if (cfg != null && cfg.colors != null && cfg.colors.size() > 0) {
			XmlUtils.beginTag("colors");
			for (int i = 0; i < cfg.colors.size(); i++) {
				FaceColor item = cfg.colors.get(i);
				XmlUtils.beginTag("color");
				XmlUtils.WriteInt("faceid", item.faceid);
				XmlUtils.WriteFloat("r", item.mulcolor.r);
				XmlUtils.WriteFloat("g", item.mulcolor.g);
				XmlUtils.WriteFloat("b", item.mulcolor.b);
				XmlUtils.endTagInline("color");
			}
			XmlUtils.endTag("colors");
		}

		XmlUtils.endTag("main");

		try {
			writer.endDocument();
			stream.flush();
			stream.close();
			isOk = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isOk;
	}

	/**
	 * Ignored while a reset is pending (mResetMode != 0). The override is stored under the XML
	 * lock, then the player restarts to load it. Test values stay in effect until testStartSet
	 * clears them.
	 */
	public void testSetModel(String model, boolean keep) {
		if (mResetMode != 0)
			return;

		synchronized (XmlUtils.getLockObj()) {
			mTestModel = model;
			model_set = null;
			mTestLastModel = "";
			last_srcmodel = "";
			mTestModelKeep = keep;
			mResetMode = 2;
		}

		g.getMcsvr().restartPlayer();
	}

	public static boolean isTestMode() {
		return mResetMode != 0;
	}

	public void testSetSize(int size) {
		if (mResetMode != 0)
			return;

		synchronized (XmlUtils.getLockObj()) {
			mTestSize = size;
			last_srcmodel = "";
			mResetMode = 2;
		}

		g.getMcsvr().restartPlayer();
	}

	/**
	 * Unlike the other test setters, this does not restart the player itself. It sends docmd 9001
	 * or 9002 depending on isMcNet.
	 */
	public void testSetOutSize(int width, int height, boolean restart) {
		sa.ps("set testout size %dx%d", width, height);
		if (mResetMode != 0)
			return;

		synchronized (XmlUtils.getLockObj()) {
			mTestOutWidth = width;
			mTestOutHeight = height;
			last_srcmodel = "";
			mResetMode = 2;

			if (g.getPlayer().isMcNet())
				g.getMcsvr().docmd(9001, width, height, null);
			else
				g.getMcsvr().docmd(9002, width, height, null);
		}
	}

	/**
	 * Only stores the value; it neither sets mResetMode nor restarts, so it applies at the next
	 * save.
	 */
	public void testSetScreenDx(int dx) {
		if (mResetMode != 0)
			return;

		synchronized (XmlUtils.getLockObj()) {
			mTestScreenDx = dx;
		}
	}

	public void testReset(int mode) {
		synchronized (XmlUtils.getLockObj()) {
			mResetMode = mode;
		}

		if (g.getPlayer() != null) {
			g.getPlayer().releaseMcv();
			g.getPlayer().showMsgBox(
					sa.en2("\u6062\u590d\u4e3d\u65b9\u76d2\u521d\u59cb\u8bbe\u7f6e",
							"Reset setting of MCBOX"), 5000);
		}

		g.getMcsvr().restartPlayer();
	}

	public String getTmpCfgFile() {
		return McvPlayer.getMcpath() + "/tmp_mbcfg.xml";
	}

	/*获得模型面原始图像mcv面矩形区域的uv范围
	  即mcv中该矩形部分对应映射到模型面四边形时的[0,1]uv范围
	*/

	public boolean getMcvRectUV(McBoxModel.FaceInfo face, TGtRect result) {
		// Normalises the pixel rect into 0..1 uv by the mcv size. For example, x=256 on a
		// 1024-wide mcv gives 0.25. Requires model_mcv to be non-null.
		result.set(face.mcvRect);

		//归一化到0-1
		result.mul(1.0f / model_mcv.mcvwidth, 1.0f / model_mcv.mcvheight);
		return true;
	}

	/**
	 * True only for effect 1 while mDrawMF is in action; any other effect value reads as false.
	 */
	boolean inOutEffect() {
		if (mOutEffect == 0)
			return false;

		if (mOutEffect == 1 && mDrawMF != null
				&& mDrawMF.mInAction) {
			return true;
		}

		return false;
	}

	public void setUserLook(McBoxLook look) {
		if (look == null)
			return;
		if (look.index < 0)
			return;

		// An existing look with the same index is updated by copying. Otherwise the passed object
		// itself is stored, so later changes by the caller show up in userCfg.
		McBoxLook lk = findUserLook(look.index);
		if (lk != null) {
			lk.copyFrom(look);
		} else {
			initUserCfg();

			if (userCfg.looks == null)
				userCfg.looks = new ArrayList<McBoxLook>();

			userCfg.looks.add(look);
		}
	}

	public McBoxLook findUserLook(int idx) {
		if (userCfg == null || userCfg.looks == null)
			return null;

		for (int i = 0; i < userCfg.looks.size(); i++) {
			if (userCfg.looks.get(i).index == idx) {
				return userCfg.looks.get(i);
			}
		}

		return null;
	}

	public boolean delUserLook(int idx) {
		if (userCfg == null || userCfg.looks == null)
			return false;

		for (int i = 0; i < userCfg.looks.size(); i++) {
			if (userCfg.looks.get(i).index == idx) {
				//删除的是当前视角时，删除后重新设置当前视角
				if (mCurLook == userCfg.looks.get(i)
						|| this.mCurLookIndex == idx) {
					userCfg.looks.remove(i);
					setCurLook(this.mCurLookIndex);
				} else {
					userCfg.looks.remove(i);
				}
			}
		}

		return false;
	}

	public FaceColor findUserColor(int faceid) {
		if (userCfg == null || userCfg.colors == null)
			return null;

		for (int i = 0; i < userCfg.colors.size(); i++) {
			if (userCfg.colors.get(i).faceid == faceid) {
				return userCfg.colors.get(i);
			}
		}

		return null;
	}

	void initUserCfg() {
		if (userCfg == null)
			userCfg = new MbCfg();
	}

	public void setUserColor(int faceid, float r, float g, float b) {
		initUserCfg();
		if (userCfg.colors == null)
			userCfg.colors = new ArrayList<FaceColor>();

		FaceColor item = findUserColor(faceid);
		if (item == null) {
			item = new FaceColor();
			item.faceid = faceid;
			userCfg.colors.add(item);
		}
		// An existing colour for the face is overwritten in place; alpha is always 1.
		item.mulcolor.set(r, g, b, 1);
	}

	/**
	 * abs replaces the offset, otherwise it accumulates: 10 then dx=5 gives 15. The result is
	 * mirrored to model_box when it exists.
	 */
	public void setUserScreenDx(int dx, int type, boolean abs) {
		initUserCfg();
		if (abs) {
			userCfg.screen_dx = dx;
		} else {
			userCfg.screen_dx += dx;
		}
		if (model_box != null)
			model_box.screen_dx = userCfg.screen_dx;
	}

	/**
	 * Only used when mcboxtype is 1; sz is the face size. For example, sz=100 with "BD6" gives 400
	 * wide and 300 high. Unlisted models and other box types give 0.
	 */
	public static int getMcvWidth(int sz, String model) {
		if (mcboxtype == 1) {
			if (model.equals("BD3"))
				return sz * 2;
			else if (model.equals("BD6") || model.equals("BD5")
					|| model.equals("BF6") || model.equals("BT5"))
				return sz * 4;
			else if (model.equals("BG5") || model.equals("BL5"))
				return sz * 2 + sz;
		}
		return 0;
	}

	public static int getMcvHeight(int sz, String model) {
		if (mcboxtype == 1) {
			if (model.equals("BD3"))
				return sz * 2;
			else if (model.equals("BD6"))
				return sz * 3;
			else if (model.equals("BD5"))
				return sz * 2;
			else if (model.equals("BF6") || model.equals("BT5")
					|| model.equals("BG5") || model.equals("BL5"))
				return sz * 3;
		}
		return 0;
	}

	/**
	 * For type 2 the width is depth+width+depth, e.g. 50+200+50=300, and the height is
	 * height+depth+height. Types 6, 8 and 9 take width as is, and type 4 defers to the corner
	 * layout. 0 means no known size.
	 */
	public static int getMcvWidth(McBoxSize sz, String model) {
		if (mcboxtype == 2) {
			return sz.depth + sz.width + sz.depth;
		} else if (mcboxtype == 6) {
			return sz.width;
		} else if (mcboxtype == 4) {
			Point outsize = new Point();
			if (mFaceLayoutMcCorner.getMcvStdSize(outsize, sz, model))
				return outsize.x;
			else
				return 0;
		} else if (mcboxtype == 8) {
			return sz.width;
		} else if (mcboxtype == 9) {
			return sz.width;
		}
		return 0;
	}

	public static int getMcvHeight(McBoxSize sz, String model) {
		if (mcboxtype == 2) {
			return sz.height + sz.depth + sz.height;
		} else if (mcboxtype == 6) {
			return sz.height * 2;
		} else if (mcboxtype == 4) {
			Point outsize = new Point();
			if (mFaceLayoutMcCorner.getMcvStdSize(outsize, sz, model))
				return outsize.y;
			else
				return 0;
		} else if (mcboxtype == 8) {
			return sz.height;
		} else if (mcboxtype == 9) {
			return sz.width;
		}
		return 0;
	}

	/**
	 * Only types 2 and 4 have a default output width; every other type gives 0.
	 */
	public static int getOutWidth(McBoxSize sz, String model) {
		if (mcboxtype == 2) {
			return sz.depth + sz.width + sz.depth;
		}

		{
			if (mcboxtype == 4) {
				return mFaceLayoutMcCorner.getDefaultOutWidth(sz, model);
			} else
				return 0;
		}
	}
}
