package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class McBoxMgr {

	static class IconEditTex {
		Bitmap bmp;
		int lastfaceid;
		int loadstate;
		int texid;
		IconEditType type;
		RectF drawrect = new RectF();
		boolean visible = true;
	}

	static class FaceHelpTex {
		Bitmap bmp;
		int faceid;
		int loadstate;
		int texid;
	}

	public static class ClickPos {
		public int faceid;
		public float x;
		public float y;
	}

	static class TUserOutInfo {
		DrawBuf df;
		TGtQuad df_out;
		TGtQuad df_suv;
		int faceid;
		TGtQuad out2;
		TGtRect suv;
		TGtQuad suv2;
		TGtRect toRect;
	}

	static class TBakUserOut {
		TGtQuad out = new TGtQuad();
		TGtQuad suv = new TGtQuad();
	}

	public enum McBoxDrawMode {
		emMcv,
		emPrev,
		emOut,
		em3DProj
	}

	static class DrawBuf {
		boolean istmp;
		TGtQuad out;
		McBoxModel.FaceInfo outface;
		TGt3DQuad outvbuf0;
		TGtQuad prev;
		McBoxModel.FaceInfo srcface;
		TGtQuad suv;

		void set(TGtQuad suv, TGtQuad prev, TGtQuad out,
				McBoxModel.FaceInfo srcface, McBoxModel.FaceInfo outface) {
			this.out = out;
			this.suv = suv;
			this.prev = prev;
			this.outface = outface;
			this.srcface = srcface;
		}
	}

	public interface DrawListener {
		void onDraw();
	}

	public static final int RESET_NULL = 0;
	public static final int RESET_ONLY = 1;
	public static final int RESET_MODEL = 2;
	public static final int RESET_USERCFG = 3;

	public static final int SCALE_NULL = 0;
	public static final int SCALE_FILL = 1;
	public static final int SCALE_TILE = 2;
	public static final int SCALE_RESIZE = 3;// 自适应拉伸缩放
	
	public static final int MAX_IMAGESIZE = 1024;

	/**
	 * The *0 values are the base limits. MAX_MCVWIDTH and MAX_MCVHEIGHT are the current limits
	 * that refreshMaxSize adjusts.
	 */
	public static int MAX_MCVWIDTH0 = 1280;
	public static int MAX_MCVHEIGHT0 = 720;

	public static int MAX_MCVWIDTH = MAX_MCVWIDTH0;
	public static int MAX_MCVHEIGHT = MAX_MCVHEIGHT0;

	private static String mUserCfg = "mb";
	private static int mResetMode = 0;
	private static String mTestModel = null;
	private static String mTestLastModel = "";
	private static boolean mTestModelKeep = false;
	private static int mTestSize = 0;
	private static int mTestOutWidth = 0;
	private static int mTestOutHeight = 0;
	private static int mTestScreenDx = 0;
	private static boolean mIsNeedReset = false;

	private McBoxLook m3dlayerLook;
	ArrayList<TBakUserOut> mBakUserOuts;
	boolean mIsHalfBall;
	boolean mIsUserOutRect;
	McvMesh mMeshBall;
	float mMeshBall_Radius;
	McBoxSize mOutBoxSize3;
	McBoxLook mPreviewLookFrom;
	private int mTexFBO1Height;
	private int mTexFBO1Width;
	private int mTexPlayerFBO1;
	Mcv m_lastmcv;
	float m_lastmcvheight;
	float m_lastmcvwidth;
	McBoxModel model_set;
	private TGtCamera oldcamera1;
	private int oldfbo;
	private McBoxLook oldlook;
	private float oldspec;
	ArrayList<TUserOutInfo> userOutList;

	private boolean mIsInitOk = false;

	public McBoxModel model_box = null;
	public McBoxModel model_mcv = null;
	public McBoxModel model_user = null;
	public MbCfg userCfg = null;
	public String last_srcmodel = "";
	public String last_destmodel = "";
	public int last_autocopyface = -1;
	public boolean last_emptymodel = false;
	private boolean mIsUseGL3D = true;
	private boolean mIsCrossFace = false;
	private float mPrevCamaraFov = 45.0f;
	private int mPreviewWidth = 0;
	private int mPreviewHeight = 0;
	private float mDefaultCameraFov = 45.0f;
	private McBoxLook mCurLook = null;
	private int mCurLookIndex = -1;
	private int mIsAutoCopyFace = 1;
	private int mCopyFaceId = 0;
	private int mFaceTag = 0;
	boolean mIsTile = false;
	int mTileCount0 = 1;
	int mTileCount = 1;
	private boolean mIsNeedRefreshMF = false;
	private DrawListener mDrawListener = null;
	private int texid_f = 0;
	ArrayList<DrawBuf> drawbuf = new ArrayList<DrawBuf>();
	ArrayList<DrawBuf> last_drawbuf = null;
	private TGtRect mInitDrawRect = null;
	boolean mInComModel = false;
	String mComSrcModelName = "";
	McBoxModel mComSrcModel = null;
	private int mAppPreviewLook = -1;
	TGtRect mDrawRect = new TGtRect();
	TGtRect mPrevRect = new TGtRect();
	float mPrevScale = 1.0f;
	float mPrev2McvScale = 1.0f;
	float mPrevScale2D = 1.0f;
	TGtRect mSuvMcv = new TGtRect();
	TGtRect mTmpRect = new TGtRect();
	private McBoxDrawMode drawmode = McBoxDrawMode.emOut;
	int mOutEffect = 0;
	int mOutEffPara1 = 0;
	DrawMF mDrawMF = null;
	TGtRect mDrawMF_Rect1 = new TGtRect();
	EglFBO mFBO = null;
	EglFBO mFBO3DLayer = null;
	TGtColor mulcolor1 = new TGtColor();
	TGtQuad mTmpQuad1 = new TGtQuad();
	TGtQuad mTmpQuad2 = new TGtQuad();
	TGtQuad mTmpQuad3 = new TGtQuad();
	TGtCamera mMcvCamera = new TGtCamera();
	TGtColor mGtColor = new TGtColor();
	int mBoxBorderColor = -8355712;
	int mBoxBorderWidth = 2;
	TGtCamera mPreviewCamera = new TGtCamera();
	McBoxLook mPreviewLook = new McBoxLook();
	TGt3DQuad mTmp3dQuad = new TGt3DQuad();
	TGtQuad mTmpQuadSuv2 = new TGtQuad();
	int[] mLoopFaceList = null;
	long mLastLoopBeginTick = 0L;
	int mLoopFaceTimeOut = 0;
	int mLoopFaceIndex = 0;
	float m_du = 0.0f;
	TGtRect mTmpSuv1 = new TGtRect();
	TGtRect mTmpSuv2 = new TGtRect();
	TGtCamera mOutCamera = new TGtCamera();
	private int m3dLayerWidth = 1280;
	private int m3dLayerHeight = 720;
	private boolean mIsDrawToMcv = false;
	private float[] vdef = new float[4];
	int debug1 = 0;
	int m_flipTexId = 0;
	TRayPickInfo rayPickInfo = new TRayPickInfo();
	TGtPos mTmpPos = new TGtPos();
	TGtPos mTmpPos2 = new TGtPos();
	PointF mTmpPoint1 = new PointF();
	ClickPos mClickPos = new ClickPos();
	private ArrayList<FaceHelpTex> facehelplist = new ArrayList<FaceHelpTex>();
	private boolean mIsShowFaceHelp = false;
	public ArrayList<IconEditTex> IconEditlist = new ArrayList<IconEditTex>();
	private int mEditFaceId = 0;
	McBoxModel base_model = null;
	int mTestSelectFaceId = -1;
	long mTestSelectBeginTick = 0L;
	private boolean mIsTexPlayerFBO1 = false;
	TGtCamera mCameraBall = new TGtCamera();
	McBoxLook mLookBall = new McBoxLook();
	float[] mTmpMat1 = new float[16];
	McBoxModel m_oldmodel = null;
	MbCfg m_oldcfg = null;

	public McBoxMgr() {
		mPrevCamaraFov = mDefaultCameraFov;
	}

	public boolean isInitOk() {
		return mIsInitOk;
	}

	public void setUninit() {
		this.mIsInitOk = false;
	}

	public void setDrawListener(DrawListener mDrawListener) {
		this.mDrawListener = mDrawListener;
	}

	public DrawListener getDrawListener() {
		return mDrawListener;
	}

	/**
	 * Only BOXTYPE_MCRING raises the limits, to 1920x1080. Other types keep whatever values are
	 * already set.
	 */
	static void initParam() {
		if (mcboxtype == BOXTYPE_MCRING) {
			MAX_MCVWIDTH0 = 1920;
			MAX_MCVHEIGHT0 = 1080;
			MAX_MCVWIDTH = MAX_MCVWIDTH0;
			MAX_MCVHEIGHT = MAX_MCVHEIGHT0;
		}
	}

	/**
	 * Applies only when ZOOM_MODE is 0. BOXTYPE_MCCNR takes the box mcv size exactly, so it can
	 * shrink the limits. A zero from either getter keeps that axis unchanged. Other types can only
	 * grow the limits.
	 */
	public void refreshMaxSize() {
		if (ZOOM_MODE == 0) {
			restoreMaxSize();
			if (mcboxtype == BOXTYPE_MCCNR) {
				int tmp1 = getBoxMcvWidth();
				int tmp2 = getBoxMcvHeight();

				if (tmp1 != 0)
					MAX_MCVWIDTH = tmp1;
				if (tmp2 != 0)
					MAX_MCVHEIGHT = tmp2;

			} else {
				if (getBoxMcvWidth() > MAX_MCVWIDTH)
					MAX_MCVWIDTH = getBoxMcvWidth();
				if (getBoxMcvHeight() > MAX_MCVHEIGHT)
					MAX_MCVHEIGHT = getBoxMcvHeight();
			}

		}
	}

	/**
	 * Order matters here. User config is pushed into the player before model_box is looked up by
	 * the player's model name, so a configured model wins over the default.
	 */
	public boolean init() {
		if (g.getPlayer() == null)
			return false;
		if (!g.getPlayer().isMcBox())
			return false;

		sa.dbg("d9t:init boxmgr");
		// With the field defaults this is "/system/etc/mcb", and the model file below is
		// "/data/model.xml".
		String cfgfile = String.format("/%s/%s/%s", sys, etc, fmt);
		if (!McFileUtils.IsExists(cfgfile))
			return false;

		// Model parsing goes through the shared XmlUtils parser, so it is done under XmlUtils'
		// lock.
		synchronized (XmlUtils.getLockObj()) {
			mBoxModelFile = String.format("/%s/model.%s", "data", fmt2);
			if (!loadModelInfo(mBoxModelFile)) {
				sa.ps("dd12");
				return false;
			}
			sa.ps("dd11:" + mModelList.size());
		}

		if (loadUserCfg()) {
			if (userCfg.model.length() > 0) {
				g.getPlayer().setMcBoxModel(userCfg.model);
			}

			if (userCfg.size > 0) {
				g.getPlayer().setMcBoxFaceSize(userCfg.size);
			}

			// Applied after the scalar size, so a non-empty size3 is the last size set on the
			// player.
			if (!userCfg.size3.isEmpty())
				g.getPlayer().setMcBoxFaceSize(userCfg.size3);

		}

		loadUserOut(g.getPlayer().getMcPath() + "/boxout.xml");

		model_box = getBoxModel(g.getPlayer().getMcBoxModel());
		if (model_box == null)
			return false;

		if (model_user != null)
			this.setBoxModelByUserCfg();

		this.refreshMaxSize();

		// The unmodified box model is copied only once, and only when custom outputs exist, so
		// later reinitialisation keeps the first copy.
		if (userOutList != null && base_model == null) {// 有自定义出框
			base_model = new McBoxModel();
			base_model.copyFrom(model_box);
			sa.ps("d9:init base model 2");
			base_model.print();

		}

		setOutBoxSize3(model_box.face_size3);

		if (!init(g.getPlayer().getMcBoxModel(), PlayerAccessor
				.getPlayer().getMcBoxModel(), false, null, null))
			return false;

		return true;

	}

	/**
	 * Builds a one-face model straight from the LED set. It also switches the global mcboxtype to
	 * BOXTYPE_MC100, which changes later loadModelInfo calls.
	 */
	public boolean initMC100(LedSet.TLedSet ledset, Mcv mcv) {

		boolean is_mcr = mcv != null && mcv.model.contains("MCR");

		m_lastmcv = mcv;
		mcboxtype = McBoxMgr.BOXTYPE_MC100;

		McBoxSize size = new McBoxSize();
		// For MCR the LED width becomes the depth and the face is square. For example, 1920x1080
		// gives width 1080, height 1080 and depth 1920. Otherwise the depth is the shorter side,
		// so 1920x1080 gives depth 1080.
		if (is_mcr) {

			size.depth = ledset.AllLedWidth;
			size.height = ledset.AllLedHeight;
			size.width = Math.min(ledset.AllLedWidth, ledset.AllLedHeight);

		} else {
			size.width = ledset.AllLedWidth;
			size.height = ledset.AllLedHeight;
			size.depth = size.height < size.width ? size.height : size.width;
		}
		// A DP of 0 falls back to 4.
		size.DP = (ledset.DP == 0 ? 4.0f : ledset.DP);

		size.len_floorHeight = ledset.floorHeight;

		size.refreshLengthByDP();

		model_box = new McBoxModel();
		model_box.face_size3 = size;
		model_box.mcvwidth = ledset.AllLedWidth;
		model_box.mcvheight = ledset.AllLedHeight;
		model_box.mesh = new McBoxMesh();
		if (is_mcr)
			model_box.model = "MCR";
		else
			model_box.model = "MCF";
		McBoxModel.FaceInfo face_front = new McBoxModel.FaceInfo();// 前面

		if (is_mcr)
			face_front.id = FACE_R;
		else
			face_front.id = FACE_F;
		face_front.mcvRect.set(0, 0, size.width, size.height);
		face_front.facemesh = new McBoxFace(face_front, model_box.mesh);

		// 计算出mesh的世界坐标。

		float w, h, d, tx, ty, tz;

		w = size.len_width;
		h = size.len_height;
		d = size.len_depth;

		// Offsets passed to the cube mesh are minus half the width, half the height plus the floor
		// height, and minus half the depth.
		tx = -size.len_width / 2.0f;
		ty = size.len_height / 2.0f + size.len_floorHeight;
		tz = -size.len_depth / 2.0f;

		McvMesh mesh = null;

		float face_flag = 0;

		mesh = McvMesh.createCubeMesh(w, h, d, face_flag, tx, ty, tz);

		face_front.facemesh.mesh3d = mesh;
		model_box.mesh.facelist.add(face_front.facemesh);
		model_box.faces.add(face_front);
		model_box.mesh.initBounds();
		model_box.mcvwidth = ledset.AllLedWidth;
		model_box.mcvheight = ledset.AllLedHeight;

		return true;
	}

	/**
	 * Size precedence is mOutBoxSize3 first, then the model's face_size3, then the scalar face
	 * size. box_fontSize stays 1 unless the scalar path finds a non-zero player size.
	 */
	public boolean initLedSet(LedSet.TLedSet ledset) {

		if (model_box == null)
			return false;

		if (g.getPlayer() == null)
			return false;

		float box_fontSize = 1.0f;

		if (mOutBoxSize3 != null) {
			g.getPlayer().setMcBoxFaceSize(mOutBoxSize3);
		} else if (model_box.face_size3 != null) {
			setOutBoxSize3(model_box.face_size3);

		} else {
			float pbox_fontSize = g.getPlayer()
					.getMcBoxFaceSize();

			if (pbox_fontSize != 0) {
				// This ratio scales the zoomed mcv size. For example, a player size of 200 over a
				// model size of 100 gives 2, so a 640x360 mcv becomes 1280x720.
				box_fontSize = pbox_fontSize / model_box.face_size;
			} else {

				g.getPlayer()
						.setMcBoxFaceSize(model_box.face_size);
			}
		}

		if (mcboxtype == BOXTYPE_MCCNR)
			this.refreshMaxSize();

		if (ZOOM_MODE == 0) // 普通
		{
			ledset.defaultFillMode = LedSet.TMcvFillMode.emFillNull;

			boolean is3Dmode = McBoxMgr.mcboxtype == McBoxMgr.BOXTYPE_MC100;
			// Only the MC100 3D mode with a known box size uses the box dimensions. Everything
			// else uses the current mcv limits.
			if (is3Dmode & this.mOutBoxSize3 != null)
			{

				ledset.AllLedWidth = this.mOutBoxSize3.width;
				ledset.AllLedHeight = this.mOutBoxSize3.height;
			} else {
				ledset.AllLedWidth = MAX_MCVWIDTH;
				ledset.AllLedHeight = MAX_MCVHEIGHT;
			}
		
		} else {
			ledset.defaultFillMode = LedSet.TMcvFillMode.emFillParent;
			// The cast truncates, so fractional scaled sizes round down.
			ledset.AllLedWidth = (int) (model_box.mcvwidth * box_fontSize);

			ledset.AllLedHeight = (int) (model_box.mcvheight * box_fontSize);

		}

		return true;
	}

	/**
	 * Texture and FBO frees go through the EGL helper. A call from outside the draw thread is
	 * flagged with dbg().
	 */
	public void release() {

		if (!g.isInDrawThread())
			sa.dbg();

		releaseEffect();
		if (mFBO != null) {
			mFBO.freeFBO();
			mFBO = null;
		}

		if (mFBO3DLayer != null) {
			mFBO3DLayer.freeFBO();
			mFBO3DLayer = null;
		}

		if (mTexPlayerFBO1 != 0) {
			g.getEglHelper().freeTexture(mTexPlayerFBO1);
			mTexPlayerFBO1 = 0;
		}
		freeEditIconTex();

		releaseDraw();
	}

	/**
	 * loadstate is reset along with texid so each face-help texture can be loaded again later.
	 */
	void releaseDraw() {

		for (int i = 0; i < facehelplist.size(); i++) {
			if (facehelplist.get(i).texid != 0) {
				g.getEglHelper().freeTexture(
						facehelplist.get(i).texid);

				facehelplist.get(i).texid = 0;
				facehelplist.get(i).loadstate = 0;
			}
		}

	}

	/**
	 * Once models are loaded, this returns true without touching the file, unless the type is
	 * BOXTYPE_MC100.
	 */
	public static boolean loadModelInfo(String file) {

		if (mcboxtype == BOXTYPE_MC100 || mModelList.size() <= 0) {
			if (!McFileUtils.IsExists(file))
				return false;

			sa.dbg("mgr load model :" + file);
			boolean rst = false;
			try {
				rst = loadModelInfo(new FileInputStream(file));

			} catch (Exception err) {
				err.printStackTrace();
				rst = false;
			}
			return rst;
		}
		return true;
	}

	/**
	 * Bitmaps are recycled before the list is cleared, because clearing only drops the references.
	 */
	static void clearModelList() {
		// 释放图片对象
		for (int i = 0; i < mModelList.size(); i++) {
			if (mModelList.get(i).icon != null
					&& !mModelList.get(i).icon.isRecycled()) {
				mModelList.get(i).icon.recycle();
				mModelList.get(i).icon = null;
			}
		}

		mModelList.clear();
	}

	/**
	 * Reloads only inside the edit app, for BOXTYPE_MC100, or while mModelList is empty. Otherwise
	 * it returns true at once, leaves the list alone and leaves the stream open. The list is
	 * cleared before the null check, so a null stream leaves it empty and returns false. Parse
	 * errors are only printed, so a broken file still returns true with the models read so far.
	 */
	public static boolean loadModelInfo(InputStream is) {

		// 编辑程序中总是重新加载
		if (g.isInEditApp()
				|| ((mcboxtype == McBoxMgr.BOXTYPE_MC100 || mModelList.size() <= 0))) {

			clearModelList();

			if (is == null)
				return false;
		} else
			return true;

		XmlPullParser parser = Xml.newPullParser();
		XmlUtils.setParser(parser);
		try {

			parser.setInput(is, "UTF-8");

			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("main".equals(parser.getName())) {
						if (XmlUtils.CheckKey("mcboxtype"))
							mcboxtype = XmlUtils.ReadInt("mcboxtype");
						else
							mcboxtype = 1;
						initZoomMode();

					}

					if ("model".equals(parser.getName())) {
						McBoxModel model = new McBoxModel();

						// A model is added only when its own parse succeeds, so a bad entry is
						// skipped rather than ending the load.
						if (loadModelInfo(parser, model))
							mModelList.add(model);
					}

					break;
				case XmlPullParser.END_TAG:
					break;
				}

				try {
					type = parser.next();
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		// Runs after parsing so the mcboxtype read from the file decides the ring-size limits.
		initParam();
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;

	}

	public static int ZOOM_MODE;

	public static class MbCfg
	{
		public int mcboxtype = 0;
		public int format = 0;
		public String model = "";
		public int size = 0;
		public McBoxSize size3 = new McBoxSize();

		ArrayList<FaceColor> colors;
		ArrayList<McBoxLook> looks;
		ArrayList<McBoxLook> lookInvs;

		public int outwidth = 0;
		public int outheight = 0;

		public int screen_dx;// 表明是什么屏幕的配置

		public String rem = "";

		public McBoxZoom zoomSize;
	}

	/**
	 * Bit flags, so they can be combined in one int.
	 */
	public static final int FACETAG_BACKNORMAL = 0x0001;// 背面正常
	public static final int FACETAG_DARKDOWN = 0x0002;// 暗面下往
	public static final int FACETAG_BACKINV = 0x0004;// background Inverse

	public static final int FACE_L = 1;
	public static final int FACE_R = 2;
	public static final int FACE_T = 3;
	public static final int FACE_D = 4;
	public static final int FACE_F = 5;
	public static final int FACE_B = 6;

	public static final String MODEL_CV = "CV";

	/**
	 * The type values are not contiguous, so they cannot be used as array indices.
	 */
	public static final int BOXTYPE_MC100 = 0;
	public static final int BOXTYPE_MCBOX = 1;
	public static final int BOXTYPE_MCBAR = 2;
	public static final int BOXTYPE_MCCNR = 4;
	public static final int BOXTYPE_MCRING = 6;
	public static final int BOXTYPE_MCBALL = 8;
	public static final int BOXTYPE_MCPIE = 9;

	public static final String MODEL_CF = "CF";
	public static final String MODEL_CVD = "CVD";

	public static final String MODEL_RT2 = "RT2";
	public static final String MODEL_TT5 = "TT5";

	public static final String MODEL_PIE1 = "B1";
	public static final String MODEL_PIE2 = "B2";

	public static final String MODEL_CL = "CL";

	public static final String MODEL_BALL = "Q1";

	/**
	 * This is static and shared by every instance. The model file, initMC100 and initParam all
	 * read or change it.
	 */
	public static int mcboxtype = BOXTYPE_MCBOX;

	public static int MAX_STYLE = 5;

	public static boolean mIsStaticLookIndex = false;// 是否使用静态方案配置
	public static class McBoxInfo {
		public String model;
		public McBoxSize size3;
		public String boxname;
		public long mac;
	}

	static McBoxInfo mUploadBoxInfo;

	private String mBoxModelFile;

	public static final int cfRing = 4;
	public static final int cfSide = 2;
	public static final int cfRingH = 7;
	public static final int cfOne = 1;
	public static final int cfNull = 0;
	public static final int cfSideFRT = 3;// 上
	public static final int cfSideFRD = 5;// 下
	public static final int cfSideFR = 6;// 右

	public static final int cfF5 = 17;
	public static final int cfFBLR = 15;
	public static final int cfFBLR2 = 18;
	public static final int cfFDB = 16;
	public static final int cfFDBL = 20;
	public static final int cfFDBR = 19;
	public static final int cfFLR2 = 22;
	public static final int cfFLR = 23;
	public static final int cfInvFB = 24;

	public static final int cfSideB1 = 25;
	public static final int cfSideF1 = 11;
	public static final int cfSideF2 = 12;
	public static final int cfSideFL1 = 13;
	public static final int cfSideFL2 = 14;
	public static final int cfSideFR1 = 21;

	static McBarLayout mFaceLayoutMcBar = new McBarLayout();
	static McCornerLayout mFaceLayoutMcCorner = new McCornerLayout();

	/**
	 * This is static, so every McBoxMgr sees the same loaded models.
	 */
	static List<McBoxModel> mModelList = new ArrayList<McBoxModel>();// 全局，所有类型的box

	private String etc = "etc";
	private String fmt = "mcb";
	private String fmt2 = "xml";
	private String sys = "system";

}
