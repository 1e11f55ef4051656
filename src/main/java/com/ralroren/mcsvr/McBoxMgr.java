/*
 * Maps a flat canvas ("mcv") onto the faces of a physical LED box, bar, ring, corner, ball or pie
 * and draws it in several modes. Static loaders parse the model list and the user configuration
 * from XML into McBoxModel objects. init1 then combines a canvas model and an output model into
 * drawbuf, where each DrawBuf pairs a normalized source quad with a preview quad, an output quad
 * and a 3D face mesh. draw() and the methods it calls walk drawbuf according to drawmode, the
 * copy-face mode and any output effect, so init must succeed before drawing; both hold the
 * instance lock. Static state such as mcboxtype, ZOOM_MODE, mModelList, the MAX_MCV sizes and the
 * test settings is shared by all instances and changes what almost every method does.
 */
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
import com.ralroren.mcsvr.McBoxModel.FaceInfo;
import android.opengl.GLES20;
import android.opengl.GLES30;
import java.io.FileNotFoundException;
import android.graphics.Point;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.xmlpull.v1.XmlSerializer;
import java.util.Date;

public class McBoxMgr {

	/**
	 * Keeps one edit-icon bitmap and its GL texture. getIconEditTexId creates the texture on first
	 * request and records the outcome in loadstate: 0 means not tried yet, 1 means texid is valid,
	 * and 2 means creation failed and is not retried. drawrect is the screen rectangle that
	 * findClickIcon hit-tests, visible=false removes the icon from that test, and setEditFaceId
	 * copies the current edit face into lastfaceid of every icon.
	 */
	static class IconEditTex {
		Bitmap bmp;
		int lastfaceid;
		int loadstate;
		int texid;
		IconEditType type;
		RectF drawrect = new RectF();
		boolean visible = true;
	}

	/**
	 * Same lazy texture scheme as IconEditTex, but keyed by face id. setFaceHelpBmp stores the
	 * bitmap and getFaceHelpTexId builds the texture once. releaseDraw frees the texture and sets
	 * loadstate back to 0, so the next request rebuilds it from the kept bitmap.
	 */
	static class FaceHelpTex {
		Bitmap bmp;
		int faceid;
		int loadstate;
		int texid;
	}

	/**
	 * Result of getPrevPosInMcv and getPrevPosInFace: the face that was hit (0 in canvas mode when
	 * no face contains the point) and the matching position on the preview screen.
	 */
	public static class ClickPos {
		public int faceid;
		public float x;
		public float y;
	}

	/**
	 * One "out" entry of the user output file read by loadUserOut: faceid comes from the enclosing
	 * face tag, toRect is the destination, and suv is a source rectangle given relative to the
	 * face (0..1 on both axes). initUserOutRect links the entry to the matching DrawBuf through
	 * df, df_out and df_suv, then fills out2 and suv2, which drawOutByUser draws.
	 */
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

	/**
	 * Snapshot of one entry's out2 and suv2, copied by value in doBakUserOut. drawOutByUserBak can
	 * then keep drawing the same mapping while the player shoots a frame, even if initUserOutRect
	 * rebuilds the live list meanwhile.
	 */
	static class TBakUserOut {
		TGtQuad out = new TGtQuad();
		TGtQuad suv = new TGtQuad();
	}

	/**
	 * Chooses the branch of draw1: emMcv draws the flat canvas into mDrawRect, emPrev draws the
	 * preview, em3DProj projects faces through the current look, and emOut draws every face to its
	 * output quad. emOut is the default held in drawmode.
	 */
	public enum McBoxDrawMode {
		emMcv,
		emPrev,
		emOut,
		em3DProj
	}

	/**
	 * One face as drawn. suv is the source quad inside the canvas texture, normalized to 0..1 and
	 * flipped in y once init1 finishes; prev is the preview quad, out the output quad, srcface the
	 * canvas face and outface the output face. For bars, init1 splits some faces into tile strips:
	 * the extra strips are marked istmp and share suv, prev and srcface with the first strip,
	 * while outvbuf0 holds each strip's own 3D quad.
	 */
	static class DrawBuf {
		boolean istmp;
		TGtQuad out;
		McBoxModel.FaceInfo outface;
		TGt3DQuad outvbuf0;
		TGtQuad prev;
		McBoxModel.FaceInfo srcface;
		TGtQuad suv;

		/**
		 * Stores the given references without copying, so init1 and refreshCopyFace always pass
		 * quads they have just created for this buffer. suv and srcface may be null for corner
		 * faces that have no source.
		 */
		void set(TGtQuad suv, TGtQuad prev, TGtQuad out,
				McBoxModel.FaceInfo srcface, McBoxModel.FaceInfo outface) {
			this.out = out;
			this.suv = suv;
			this.prev = prev;
			this.outface = outface;
			this.srcface = srcface;
		}
	}

	/**
	 * When a listener is set, draw() calls onDraw and skips all of its own drawing.
	 */
	public interface DrawListener {
		void onDraw();
	}

	/**
	 * Values kept in mResetMode. loadUserCfg1 treats 2 as test mode (apply mTestModel and
	 * mTestSize, and create a config when no file exists) and 3 as "read the temporary config file
	 * when it exists". loadUserCfg sets the mode back to 0 after each load.
	 */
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
	 * Default canvas size that restoreMaxSize copies back; initParam raises it to 1920x1080 when
	 * the loaded type is the ring.
	 */
	public static int MAX_MCVWIDTH0 = 1280;
	public static int MAX_MCVHEIGHT0 = 720;

	/**
	 * Current canvas FBO size in ZOOM_MODE 0. Source quads are divided by these values to get
	 * texture coordinates, so every place that builds a suv must see the same values.
	 * refreshMaxSize and checkMaxSize raise them (corner boxes may also lower them), and
	 * restoreMaxSize resets them.
	 */
	public static int MAX_MCVWIDTH = MAX_MCVWIDTH0;
	public static int MAX_MCVHEIGHT = MAX_MCVHEIGHT0;

	/**
	 * Prefix of the user configuration file: getUserModelFile appends "cfg.xml", giving
	 * "mbcfg.xml" in the player path.
	 */
	private static String mUserCfg = "mb";
	/**
	 * Test settings shared by every instance. testSetModel, testSetSize and testSetOutSize fill
	 * them and set mResetMode to 2. loadUserCfg1 applies the model and size, saveUserCfg writes
	 * any non-zero value in place of the configured one, and testStartSet clears them again.
	 */
	private static int mResetMode = 0;
	private static String mTestModel = null;
	private static String mTestLastModel = "";
	private static boolean mTestModelKeep = false;
	private static int mTestSize = 0;
	private static int mTestOutWidth = 0;
	private static int mTestOutHeight = 0;
	private static int mTestScreenDx = 0;
	private static boolean mIsNeedReset = false;

	/**
	 * Copy of the look being rendered into the 3D layer FBO between beginDrawToMcv and
	 * endDrawToMcv. init1 sets it to null, and endDrawToMcv does nothing while it is null.
	 */
	private McBoxLook m3dlayerLook;
	/**
	 * Backup made by doBakUserOut, drawn instead of userOutList while the player is shooting.
	 */
	ArrayList<TBakUserOut> mBakUserOuts;
	boolean mIsHalfBall;
	boolean mIsUserOutRect;
	/**
	 * Sphere mesh built by drawBall and kept between frames. It is released and rebuilt when the
	 * wanted radius (mMeshBall_Radius) or the half-sphere choice (mIsHalfBall) changes.
	 */
	McvMesh mMeshBall;
	float mMeshBall_Radius;
	/**
	 * Output box size for custom-size types. init1 compares it with the output model size, and
	 * initLedSet pushes it to the player.
	 */
	McBoxSize mOutBoxSize3;
	/**
	 * The look that mPreviewLook was last copied from. drawPrevBy3D compares object identity, so a
	 * best-fitting fov is computed only when the current look object changes.
	 */
	McBoxLook mPreviewLookFrom;
	private int mTexFBO1Height;
	private int mTexFBO1Width;
	/**
	 * Texture that prepareDraw copies from the player's FBO1 for tiled rings. mTexFBO1Width and
	 * mTexFBO1Height record the canvas size it was made for, so it is reused only while that size
	 * stays the same.
	 */
	private int mTexPlayerFBO1;
	/**
	 * Canvas passed to the last init1. Its width and height are kept in m_lastmcvwidth and
	 * m_lastmcvheight and compared to decide whether the built model can be reused.
	 */
	Mcv m_lastmcv;
	float m_lastmcvheight;
	float m_lastmcvwidth;
	/**
	 * Editable copy of the user (or box) model made by testStartSet. testRotFace and the swap
	 * methods change its output quads, and saveUserCfg writes it in preference to model_user.
	 */
	McBoxModel model_set;
	/**
	 * Framebuffer, camera, look and aspect saved by beginDrawToMcv and restored by endDrawToMcv
	 * and pauseDrawToMcv.
	 */
	private TGtCamera oldcamera1;
	private int oldfbo;
	private McBoxLook oldlook;
	private float oldspec;
	/**
	 * Entries read by loadUserOut. When the list is not null, init keeps an unmodified copy of the
	 * box in base_model, and initUserOutRect turns the entries into drawable quads.
	 */
	ArrayList<TUserOutInfo> userOutList;

	private boolean mIsInitOk = false;

	/**
	 * model_box is the output model in use and model_mcv the canvas (source) model. init1 replaces
	 * both at its end, usually with private copies rather than entries of mModelList.
	 */
	public McBoxModel model_box = null;
	public McBoxModel model_mcv = null;
	/**
	 * Model read from the user configuration when it contains faces; setBoxModelByUserCfg applies
	 * its sizes and face quads to the box model.
	 */
	public McBoxModel model_user = null;
	public MbCfg userCfg = null;
	/**
	 * Keys of the previous init1. When all of them match and the type is BOXTYPE_MCBOX, init1
	 * keeps the built drawbuf and only reselects the look. Clearing last_srcmodel, as the test
	 * setters and testSaveSet do, forces a full rebuild.
	 */
	public String last_srcmodel = "";
	public String last_destmodel = "";
	public int last_autocopyface = -1;
	public boolean last_emptymodel = false;
	/**
	 * Chooses the 3D drawing path (meshes, ray picking) over the flat quad path for preview,
	 * projection and hit tests.
	 */
	private boolean mIsUseGL3D = true;
	private boolean mIsCrossFace = false;
	/**
	 * Field of view used when a look has fov 0.
	 */
	private float mPrevCamaraFov = 45.0f;
	private int mPreviewWidth = 0;
	private int mPreviewHeight = 0;
	private float mDefaultCameraFov = 45.0f;
	private McBoxLook mCurLook = null;
	private int mCurLookIndex = -1;
	/**
	 * Copy-face mode (one of the cf constants) and the source face id for the modes that copy from
	 * a chosen face; refreshCopyFace and drawPrevBy3D1 read both.
	 */
	private int mIsAutoCopyFace = cfOne;
	private int mCopyFaceId = 0;
	/**
	 * Bit set of FACETAG values that init1 and refreshCopyFace apply to the back and down faces.
	 */
	private int mFaceTag = 0;
	/**
	 * Tiling request. With mIsTile set and mTileCount0 equal to 0, init1 derives the count from
	 * the canvas aspect. mTileCount is the count actually used, never below 1 after init1 for bars
	 * and rings.
	 */
	boolean mIsTile = false;
	int mTileCount0 = 1;
	int mTileCount = 1;
	/**
	 * Set by init1 and releaseEffect so that drawMF calls initFaces once for the new layout.
	 */
	private boolean mIsNeedRefreshMF = false;
	private DrawListener mDrawListener = null;
	private int texid_f = 0;
	/**
	 * Face list built by init1; the draw methods iterate it inside the lock that draw() takes.
	 */
	ArrayList<DrawBuf> drawbuf = new ArrayList<DrawBuf>();
	ArrayList<DrawBuf> last_drawbuf = null;
	/**
	 * Copy of the preview rectangle passed to the last init1, or null.
	 */
	private TGtRect mInitDrawRect = null;
	boolean mInComModel = false;
	String mComSrcModelName = "";
	McBoxModel mComSrcModel = null;
	/**
	 * Look index requested by the app; when it is 0 or more, init1 selects it instead of look 0.
	 */
	private int mAppPreviewLook = -1;
	/**
	 * Screen rectangle of the canvas in emMcv mode; init1 fits it into the preview area with a
	 * 32-pixel margin.
	 */
	TGtRect mDrawRect = new TGtRect();
	/**
	 * Preview area and its scale, used to map between screen points and preview quad coordinates
	 * in both directions.
	 */
	TGtRect mPrevRect = new TGtRect();
	float mPrevScale = 1.0f;
	float mPrev2McvScale = 1.0f;
	/**
	 * Scale of the canvas inside mDrawRect; getPrevScale returns it in emMcv mode.
	 */
	float mPrevScale2D = 1.0f;
	/**
	 * Scratch objects reused on every frame to avoid allocation. Their contents are only valid
	 * until the next call that reuses them.
	 */
	TGtRect mSuvMcv = new TGtRect();
	TGtRect mTmpRect = new TGtRect();
	private McBoxDrawMode drawmode = McBoxDrawMode.emOut;
	/**
	 * Output effect: 1 routes drawing through drawMF, 3 renders the ball before the normal draw,
	 * and 0 releases the effect. mOutEffPara1 equal to 1 speeds the effect up and turns on its
	 * alpha path.
	 */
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
	/**
	 * ARGB color and line width of the face borders that drawPrevBy3D1 draws in edit mode.
	 */
	int mBoxBorderColor = -8355712;
	int mBoxBorderWidth = 2;
	TGtCamera mPreviewCamera = new TGtCamera();
	McBoxLook mPreviewLook = new McBoxLook();
	TGt3DQuad mTmp3dQuad = new TGt3DQuad();
	TGtQuad mTmpQuadSuv2 = new TGtQuad();
	/**
	 * Face rotation: the ids of the faces that take turns, how long each turn lasts in ms, the
	 * tick when the current turn started (0 until first use) and how many turns have passed.
	 */
	int[] mLoopFaceList = null;
	long mLastLoopBeginTick = 0L;
	int mLoopFaceTimeOut = 0;
	int mLoopFaceIndex = 0;
	/**
	 * Horizontal texture shift for the ball; checkMoveUV applies only its fractional part.
	 */
	float m_du = 0.0f;
	TGtRect mTmpSuv1 = new TGtRect();
	TGtRect mTmpSuv2 = new TGtRect();
	TGtCamera mOutCamera = new TGtCamera();
	/**
	 * Size of the 3D layer FBO; beginDrawToMcv recomputes it for corner boxes and auto3dLayerSize
	 * does so for bars.
	 */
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
	/**
	 * Help textures per face, see FaceHelpTex.
	 */
	private ArrayList<FaceHelpTex> facehelplist = new ArrayList<FaceHelpTex>();
	private boolean mIsShowFaceHelp = false;
	public ArrayList<IconEditTex> IconEditlist = new ArrayList<IconEditTex>();
	private int mEditFaceId = 0;
	/**
	 * Copy of the box model as it was before user output customization. initUserOutRect matches
	 * user entries against its output quads, and getSwapIdAtMcBox looks up faces in it.
	 */
	McBoxModel base_model = null;
	/**
	 * Face made to blink by testSelectFace, and the tick when the blinking began.
	 */
	int mTestSelectFaceId = -1;
	long mTestSelectBeginTick = 0L;
	private boolean mIsTexPlayerFBO1 = false;
	TGtCamera mCameraBall = new TGtCamera();
	McBoxLook mLookBall = new McBoxLook();
	float[] mTmpMat1 = new float[16];
	/**
	 * Model of the canvas's older layout, built by checkOldModel. When it is set, its face
	 * rectangles replace the current ones and face rotation reads from it.
	 */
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
	 * Raises the default canvas size for ring boxes. It is called after the model list is parsed,
	 * because mcboxtype is only known then.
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
	 * Recomputes the canvas FBO size for ZOOM_MODE 0 from the current box. After the defaults are
	 * restored, a corner box takes its own canvas size wherever that size is non-zero, even when
	 * it is smaller, while other types only grow the size. For example, a 1920x1080 box canvas
	 * raises the default 1280x720 to 1920x1080.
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
	 * Full start-up for the player. The order matters: the model list must be loaded before a box
	 * can be looked up, and the user configuration sets the player's model and size, which
	 * getBoxModel then uses. loadUserOut runs before setBoxModelByUserCfg because both that method
	 * and the base_model copy below check userOutList. Returns false at the first missing piece.
	 */
	public boolean init() {
		if (g.getPlayer() == null)
			return false;
		if (!g.getPlayer().isMcBox())
			return false;

		sa.dbg("d9t:init boxmgr");
		// The path is built from sys, etc and fmt as "/system/etc/mcb". Only its existence is
		// checked; its content is not read here.
		String cfgfile = String.format("/%s/%s/%s", sys, etc, fmt);
		if (!McFileUtils.IsExists(cfgfile))
			return false;

		// The XML helpers keep a shared parser, so loading happens under their lock. The model
		// file path is "/data/model." followed by fmt2.
		synchronized (XmlUtils.getLockObj()) {
			mBoxModelFile = String.format("/%s/model.%s", "data", fmt2);
			if (!loadModelInfo(mBoxModelFile)) {
				sa.ps("dd12");
				return false;
			}
			sa.ps("dd11:" + mModelList.size());
		}

		// Configuration values reach the player only when present: an empty model name or a zero
		// size leaves the player's values alone.
		if (loadUserCfg()) {
			if (userCfg.model.length() > 0) {
				g.getPlayer().setMcBoxModel(userCfg.model);
			}

			if (userCfg.size > 0) {
				g.getPlayer().setMcBoxFaceSize(userCfg.size);
			}

			if (!userCfg.size3.isEmpty())
				g.getPlayer().setMcBoxFaceSize(userCfg.size3);

		}

		loadUserOut(g.getPlayer().getMcPath() + "/boxout.xml");

		// model_box here is the shared entry of mModelList, so setBoxModelByUserCfg below changes
		// that entry itself.
		model_box = getBoxModel(g.getPlayer().getMcBoxModel());
		if (model_box == null)
			return false;

		if (model_user != null)
			this.setBoxModelByUserCfg();

		this.refreshMaxSize();

		// Keeps an untouched copy of the box, which initUserOutRect needs, only when a user output
		// file exists.
		if (userOutList != null && base_model == null) {// 有自定义出框
			base_model = new McBoxModel();
			base_model.copyFrom(model_box);
			sa.ps("d9:init base model 2");
			base_model.print();

		}

		setOutBoxSize3(model_box.face_size3);

		// Source and destination are the same model name, so init1 builds a plain one-to-one
		// mapping.
		if (!init(g.getPlayer().getMcBoxModel(), g
				.getPlayer().getMcBoxModel(), false, null, null))
			return false;

		return true;

	}

	/**
	 * Builds a one-face model straight from the LED settings, without the model file. For an "MCR"
	 * canvas, depth takes the full LED width and width the smaller side. Otherwise depth is the
	 * smaller of width and height, so a 1920x1080 panel gives width 1920, height 1080 and depth
	 * 1080. DP falls back to 4 when the settings hold 0.
	 */
	public boolean initMC100(LedSet.TLedSet ledset, Mcv mcv) {

		boolean is_mcr = mcv != null && mcv.model.contains("MCR");

		m_lastmcv = mcv;
		mcboxtype = McBoxMgr.BOXTYPE_MC100;

		McBoxSize size = new McBoxSize();
		if (is_mcr) {

			size.depth = ledset.AllLedWidth;
			size.height = ledset.AllLedHeight;
			size.width = Math.min(ledset.AllLedWidth, ledset.AllLedHeight);

		} else {
			size.width = ledset.AllLedWidth;
			size.height = ledset.AllLedHeight;
			size.depth = size.height < size.width ? size.height : size.width;
		}
		size.DP = (ledset.DP == 0 ? 4.0f : ledset.DP);

		size.len_floorHeight = ledset.floorHeight;

		// Derives the len_ lengths that the mesh below uses from the pixel sizes and DP.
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
		// The single face is the right face for "MCR" and the front face otherwise; its canvas
		// rectangle covers the whole panel.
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

		// Centers the cube on x and z and lifts its center to half its height above the floor, so
		// its bottom sits at len_floorHeight.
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
	 * Sizes the LED canvas for the current box. The player's box size comes from mOutBoxSize3,
	 * else from the model's 3D size, else from a scalar face size whose ratio to the model's face
	 * size becomes box_fontSize. In ZOOM_MODE 0 the canvas is MAX_MCVWIDTH by MAX_MCVHEIGHT
	 * without fill, or the out box size for MC100. Otherwise it is the model canvas times
	 * box_fontSize with parent fill: a player size of 256 on a 128 model with a 768x576 canvas
	 * gives 1536x1152.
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
				box_fontSize = pbox_fontSize / model_box.face_size;
			} else {

				g.getPlayer()
						.setMcBoxFaceSize(model_box.face_size);
			}
		}

		// For corners the canvas maximum depends on the box size just set, so it is recomputed
		// here.
		if (mcboxtype == BOXTYPE_MCCNR)
			this.refreshMaxSize();

		if (ZOOM_MODE == 0) // 普通
		{
			ledset.defaultFillMode = LedSet.TMcvFillMode.emFillNull;

			boolean is3Dmode = McBoxMgr.mcboxtype == McBoxMgr.BOXTYPE_MC100;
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
			ledset.AllLedWidth = (int) (model_box.mcvwidth * box_fontSize);

			ledset.AllLedHeight = (int) (model_box.mcvheight * box_fontSize);

		}

		return true;
	}

	/**
	 * Frees every GL resource the manager holds: the effect, both FBOs, the copied FBO1 texture,
	 * the edit icon textures and the face help textures. Edit icons are removed from their list
	 * entirely, while help bitmaps stay for later reuse.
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
	 * Frees the help textures but keeps their bitmaps; loadstate 0 makes getFaceHelpTexId rebuild
	 * each texture on the next request.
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
	 * The model list is read once. It is read again only for MC100 or while it is empty; otherwise
	 * true is returned without touching the file. A missing file, or an exception while opening
	 * it, returns false.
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
	 * Recycles each icon bitmap before emptying the list. Models already taken from the list, such
	 * as model_box, stay usable but can no longer be found by getBoxModel.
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
	 * Replaces the whole model list from the stream. The edit app always reloads; the player
	 * reloads only for MC100 or an empty list and otherwise returns true at once. A "main" tag
	 * sets the global mcboxtype (BOXTYPE_MCBOX when the key is missing) and the zoom mode. Each
	 * "model" tag goes to the parser overload, which reads up to the closing model tag. Parse
	 * errors are printed, the list keeps whatever was read, and the method still returns true.
	 */
	public static boolean loadModelInfo(InputStream is) {

		// 编辑程序中总是重新加载
		if (g.isInEditApp()
				|| ((mcboxtype == McBoxMgr.BOXTYPE_MC100 || mModelList.size() <= 0))) {

			clearModelList();

			// A null stream leaves the list cleared and empty.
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
						// mcboxtype is set from this tag before the model tags that follow are
						// read, and initZoomMode depends on it.
						if (XmlUtils.CheckKey("mcboxtype"))
							mcboxtype = XmlUtils.ReadInt("mcboxtype");
						else
							mcboxtype = BOXTYPE_MCBOX;
						initZoomMode();

					}

					if ("model".equals(parser.getName())) {
						McBoxModel model = new McBoxModel();

						if (loadModelInfo(parser, model))
							mModelList.add(model);
					}

					break;
				case XmlPullParser.END_TAG:
					break;
				}

				// An I/O error on next ends the loop; tags after it are not read.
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
		// Applied after parsing, because the box type is only known now.
		initParam();
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;

	}

	/**
	 * 0 for every type except the ball (see initZoomMode). In 0 the canvas is drawn into an FBO of
	 * MAX_MCVWIDTH by MAX_MCVHEIGHT, so texture coordinates divide by those sizes. In 1 they
	 * divide by the model's own canvas size.
	 */
	public static int ZOOM_MODE;

	/**
	 * User configuration read by loadUserCfg and written by saveUserCfg. looks and colors stay
	 * null until the file holds a matching tag; after parsing, lookInvs is filled with the inverse
	 * of each look.
	 */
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
	 * Face tag bits. With bit 1 the back face's canvas quad is turned 180 degrees; with bit 4 it
	 * is turned and flipped vertically (bit 1 wins when both are set). Bit 2 dims the down face's
	 * multiply color to 0.9.
	 */
	public static final int FACETAG_BACKNORMAL = 0x0001;// 背面正常
	public static final int FACETAG_DARKDOWN = 0x0002;// 暗面下往
	public static final int FACETAG_BACKINV = 0x0004;// background Inverse

	/**
	 * Face ids. getFaceInv pairs them 1-2, 3-4 and 5-6, and getFaceName maps them to the letters
	 * L, R, T, D, F and B used in face type strings.
	 */
	public static final int FACE_L = 1;
	public static final int FACE_R = 2;
	public static final int FACE_T = 3;
	public static final int FACE_D = 4;
	public static final int FACE_F = 5;
	public static final int FACE_B = 6;

	public static final String MODEL_CV = "CV";

	/**
	 * Box types held in mcboxtype; getBoxTypeByModel derives one from a model name.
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
	 * Global box type: set from the model file's main tag, or to BOXTYPE_MC100 by initMC100, and
	 * read by nearly every method.
	 */
	public static int mcboxtype = BOXTYPE_MCBOX;

	public static int MAX_STYLE = 5;

	/**
	 * Set for each parsed look, so the last look read decides. When true, getLookInfo and
	 * getLookInfoInv match look.index instead of the position in the list.
	 */
	public static boolean mIsStaticLookIndex = false;// 是否使用静态方案配置
	public static class McBoxInfo {
		public String model;
		public McBoxSize size3;
		public String boxname;
		public long mac;
	}

	static McBoxInfo mUploadBoxInfo;

	private String mBoxModelFile;

	/**
	 * Copy-face modes. refreshCopyFace handles three families: side modes that copy each face from
	 * its opposite face, cfInvFB that swaps the front and back sources, and modes that copy from
	 * mCopyFaceId or from the front face.
	 */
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
	 * Shared by all instances and filled by loadModelInfo. getBoxModel returns its entries
	 * directly, so code that changes a model copies it first.
	 */
	static List<McBoxModel> mModelList = new ArrayList<McBoxModel>();// 全局，所有类型的box

	private String etc = "etc";
	private String fmt = "mcb";
	private String fmt2 = "xml";
	private String sys = "system";

	// Reads model, face, mesh, pos and look tags until the closing model tag
	public static boolean loadModelInfo(XmlPullParser parser, McBoxModel pModelInfo) {
		// Reads until the document ends or the closing model tag is seen. doread turns true only
		// on that closing tag, so a truncated model returns false even though pModelInfo already
		// holds what was read. afterLoad runs in both cases, but not when an exception is thrown.
		if(pModelInfo==null)return(false);
		boolean doread=false;
		try{
			int eventType=parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT && doread==false) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_TAG:
					if ("model".equals(parser.getName())) {
						doread=true;
					}
					break;
				case XmlPullParser.START_TAG:
					if ("model".equals(parser.getName())) {
						pModelInfo.model = XmlUtils.ReadString("name");
						pModelInfo.rem = XmlUtils.ReadString("rem");
						pModelInfo.mcvwidth = XmlUtils.ReadInt("mcvwidth");
						pModelInfo.mcvheight = XmlUtils.ReadInt("mcvheight");
						String s = XmlUtils.ReadString("face_size");
						// A size containing ',' or 'x' after its first character is a 3D size
						// string; otherwise it is read as a scalar face size.
						if (s.indexOf(',') > 0 || s.indexOf('x') > 0) {
							pModelInfo.face_size3.setsize(s,pModelInfo.model);
						} else {
							pModelInfo.face_size = XmlUtils.ReadInt("face_size");
						}
						pModelInfo.face_num = XmlUtils.ReadInt("face_num");
						pModelInfo.outwidth = XmlUtils.ReadInt("outwidth");
						pModelInfo.outheight = XmlUtils.ReadInt("outheight");
						pModelInfo.prevwidth = XmlUtils.ReadInt("prevwidth");
						pModelInfo.prevheight = XmlUtils.ReadInt("prevheight");
					}
					if ("face".equals(parser.getName()) && pModelInfo != null) {
						McBoxModel.FaceInfo faceInfo = new McBoxModel.FaceInfo();
						faceInfo.id = XmlUtils.ReadInt("id");
						faceInfo.type = XmlUtils.ReadString("type");
						faceInfo.usage = XmlUtils.ReadInt("usage");
						faceInfo.width = XmlUtils.ReadInt("width");
						faceInfo.height = XmlUtils.ReadInt("height");
						faceInfo.rot = XmlUtils.ReadInt("rot");
						faceInfo.putmode = XmlUtils.ReadInt("putmode");
						faceInfo.putpos = XmlUtils.ReadPointF("putpos");
						faceInfo.prevQuad = XmlUtils.ReadQuad("pp");
						faceInfo.prevQuad1 = new TGtQuad(faceInfo.prevQuad);
						float[] dv = XmlUtils.ReadFloatList("dv");
						// prevQuad1 is the preview quad normalized by the model's preview size.
						// Each corner's y is then moved by the matching dv value and clamped at 0.
						// With prevwidth 800, a corner x of 400 becomes 0.5, and a y of 0.05 with
						// dv -0.1 ends at 0.
						faceInfo.prevQuad1.mul(1.0f / (float)pModelInfo.prevwidth, 1.0f / (float)pModelInfo.prevheight);
						for (int i = 0; i < 4; i++) {
							if (dv != null && i < dv.length) {
								faceInfo.prevQuad1.p[i].y += dv[i];
								if (faceInfo.prevQuad1.p[i].y < 0)
									faceInfo.prevQuad1.p[i].y=0;
							}
						}
						faceInfo.mcvQuad = XmlUtils.ReadQuad("sp");
						// Corners 0 and 2 are taken as opposite corners of the canvas rectangle.
						faceInfo.mcvRect.set(faceInfo.mcvQuad.p[0].x,faceInfo.mcvQuad.p[0].y,faceInfo.mcvQuad.p[2].x,faceInfo.mcvQuad.p[2].y);
						faceInfo.outQuad = XmlUtils.ReadQuad("tp");
						if (XmlUtils.CheckKey("mulcolor")) {
							RectF c = XmlUtils.ReadRect("mulcolor",false);
							faceInfo.mulcolor.set(c.left, c.top, c.right, c.bottom);
						}
						pModelInfo.faces.add(faceInfo);
					}
					// A mesh tag replaces the model's mesh; pos and look tags are only read once a
					// mesh exists.
					if ("mesh".equals(parser.getName())) {
						McBoxMesh m=new McBoxMesh();
						if(XmlUtils.CheckKey("scale"))
							m.scale=XmlUtils.ReadGtPos("scale");
						if(XmlUtils.CheckKey("trans"))
							m.trans=XmlUtils.ReadGtPos("trans");
						m.r1=XmlUtils.ReadFloat("r1");
						m.r2=XmlUtils.ReadFloat("r2");
						m.h=XmlUtils.ReadFloat("h");
						m.facelist.clear();
						pModelInfo.mesh=m;
					}
					else if("pos".equals(parser.getName()) && pModelInfo.mesh!=null ){
						McBoxFace f=new McBoxFace();
						f.faceid=XmlUtils.ReadInt("faceid");
						// vbuf0 keeps the file coordinates, and vbuf holds the same quad after the
						// mesh's scale and translation; resetvbuf repeats that step from vbuf0.
						f.vbuf0=XmlUtils.ReadQuad3D("p");
						f.vbuf=XmlUtils.ReadQuad3D("p");
						f.vbuf.st(pModelInfo.mesh.scale,pModelInfo.mesh.trans);
						f.mesh=pModelInfo.mesh;
						pModelInfo.mesh.facelist.add(f);
					}
					else if("look".equals(parser.getName()) && pModelInfo.mesh!=null ){
						McBoxLook look=new McBoxLook();
						pModelInfo.mesh.looklist.add(look);
						if(XmlUtils.CheckKey("index")){
							mIsStaticLookIndex=true;
							look.index=XmlUtils.ReadInt("index");
						}
						else{
							mIsStaticLookIndex=false;
							look.index=-1;
						}
						look.eye=XmlUtils.ReadGtPos("eye");
						look.lookat=XmlUtils.ReadGtPos("lookat");
						look.rem=XmlUtils.ReadString("rem");
						look.face=XmlUtils.ReadString("face");
						// For a look whose remark is "左前", the face string is replaced by FLT for
						// BD6 and BD5 and by FLD for BT5 and BG5.
						if(look.rem.equals("左前")){
							if(pModelInfo.model.equals("BD6"))
								look.face="FLT";
							if(pModelInfo.model.equals("BD5"))
								look.face="FLT";
							if(pModelInfo.model.equals("BT5"))
								look.face="FLD";
							if(pModelInfo.model.equals("BG5"))
								look.face="FLD";
						}
						look.fov=XmlUtils.ReadFloat("fov");
						// eye_ay is an elevation in degrees: the eye's y becomes lookat.y plus the
						// horizontal eye distance times tan(angle). With a horizontal distance of
						// 4 and 45 degrees, the eye ends 4 units above lookat.
						if(XmlUtils.CheckKey("eye_ay")){
							float ay=XmlUtils.ReadFloat("eye_ay");
							TGtPos eye1=new TGtPos(look.eye);
							eye1.sub(look.lookat);
							eye1.y=0;
							float l=(float) (eye1.length()*Math.tan(ay*3.1415926f/180));
							look.eye.y=look.lookat.y + l;
						}
						// For BF6, looks showing the faces F, R, T or B, L, D in any order get a
						// fixed eye, target and a 30 degree fov.
						if(pModelInfo.model.equals("BF6")){
							if(isSameFaces(look.face, "FRT")){
								look.eye.set(0, 0.3f, 6);
								look.lookat.set(0,0.1f,0);
								look.fov=30;
							}
							if(isSameFaces(look.face, "BLD")){
								look.eye.set(0, 1.8f, -6);
								look.lookat.set(0,0.1f,0);
								look.fov=30;
							}
						}
					}
					break;
				}
				try {
				eventType = parser.next();
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}
			pModelInfo.afterLoad();
		}
		catch(Exception e){
			e.printStackTrace();
			return(doread);
		}
		
		return(doread);
	}
	
	/**
	 * Returns null for an index outside the list.
	 */
	public static McBoxModel getModelInfo(int nModelIndex) {
		if (nModelIndex < 0 || nModelIndex >= mModelList.size())
			return null;
		return mModelList.get(nModelIndex);
	}

	public static int getModelCount() {
		return mModelList.size();
	}

	/**
	 * Synchronized on this, the same monitor that draw() holds, so a frame never sees drawbuf half
	 * rebuilt.
	 */
	public boolean init(String destModel, String destPreModel, boolean bWithRestore, TGtRect anime, Mcv lastmcv) {

		synchronized (this) {
			return init1(destModel, destPreModel, bWithRestore, anime, lastmcv);
		}
	}

	/**
	 * Builds drawbuf: for each face, which canvas quad (suv) shows at which preview quad, output
	 * quad and 3D face. szSrcModel names the canvas layout and szDestModel the physical box; a
	 * null source means the destination serves as both and is recorded as an empty model. vrc,
	 * when given, is the preview area that fits prev quads and mDrawRect, and mcv is the canvas
	 * whose real size scales source quads. Fails on a missing or invalid model, a mismatched
	 * custom size, or no faces.
	 */
	public boolean init1(String szSrcModel,String szDestModel,
			boolean bEmptyModel,TGtRect vrc,Mcv mcv) {
        // MC100 models are built by initMC100; here only the canvas is remembered.
        if(mcboxtype==BOXTYPE_MC100){
            m_lastmcv=mcv;
            return true;
        }
        mLastLoopBeginTick=0;
        McBoxSize outSize=mOutBoxSize3;
        // When the canvas must be drawn at its own size (zoom mode 1, or a canvas made for an
        // older model), the player's FBO1 is re-created at the canvas size if it differs.
        if(null!=mcv
        &&g.getPlayer()!=null
        &&(ZOOM_MODE==1||mcv.oldmodel.length()>0)) {
            if(g.getPlayer().getFBO1Width()!=mcv.m_mcvwidth
            ||g.getPlayer().getFBO1Height()!=mcv.m_mcvheight){
                g.getPlayer().initFBOParam1(mcv.m_mcvwidth,mcv.m_mcvheight, LedSet.TMcvFillMode.emFillParent);
                g.getPlayer().setNeedInitFBO1();
            }
        }
        // Clears any pending FBO1 copy; checkOldModel sets a new one when needed.
        if(g.getPlayer()!=null)g.getPlayer().setNeedCopyRectFBO1(null,null);
        m3dlayerLook=null;
        boolean bEmptyModel2=false;
        String modelid=szSrcModel;
        // without a source model the destination model is used as source
        if(szSrcModel==null&&szDestModel!=null){
            bEmptyModel2=true;
            modelid=szDestModel;
        }
        String outmodelid=szDestModel;
        if(modelid==null||outmodelid==null)return false;
        if(modelid.endsWith("BD6")){
        }
        // The cached bound rectangle belongs to the old layout, so it is dropped before the look
        // is cleared.
        if(mCurLook!=null)mCurLook.boundmcv=null;
		mCurLook=null;
		mCurLookIndex=-1;
        sa.dbg("-- init mcbox model %s,%s",modelid,outmodelid);
        boolean isNeedResetModel=true;
        // nothing changed since the last call: reuse the built model
        if(McBoxMgr.mcboxtype==BOXTYPE_MCBOX&&model_box!=null
        &&last_srcmodel.equals(modelid)&&last_destmodel.equals(outmodelid)
        &&last_autocopyface==mIsAutoCopyFace&&last_emptymodel==bEmptyModel2
        &&(mcv==null||(mcv.m_mcvwidth==m_lastmcvwidth&&mcv.m_mcvheight==m_lastmcvheight))){
            // Reuse path: drawbuf stays as built. Only the canvas, the look (mcv's default look
            // minus one, else the app's look, else 0) and the user output rectangles are
            // refreshed.
            isNeedResetModel=false;
            m_lastmcv=mcv;
            if(mcv!=null&&mcv.defaultLookId>0){
                setCurLook(mcv.defaultLookId-1);
            }else if(mAppPreviewLook>=0){
                setCurLook(mAppPreviewLook);
            }else {
                setCurLook(0);
            }

        	if(g.getPlayer()!=null){
        		g.getPlayer().setMcBoxModel(outmodelid);
        	}
            initUserOutRect(model_box);
            sa.dbg("has found old model! "+modelid);
            return true;
        }
        if(isNeedResetModel) {
            McBoxModel sourmodel = getBoxModel(modelid);
            if(sourmodel==null){
                sa.dbg("not found srcmodel:%s",modelid);
                sa.ps("d12");
                return false;
            }
            if(!sourmodel.isDataOk()) {
                sa.ps("error smodel " + modelid);
                return false;
            }
            // Pie and ball models without a scalar size take it from their 3D height, and pie and
            // ball canvases without a box size take the canvas height.
            checkModelSize(sourmodel);
            checkModelSize(mcv);
            McBoxModel outmodel=null;
            if(outmodelid!=null){
                outmodel=getBoxModel(outmodelid);
                if(outmodel==null){
                    sa.dbg("not found destmodel:%s",outmodelid);
                    return false;
                }
            }else outmodel=sourmodel;
            if(!outmodel.isDataOk()) {
                sa.dbg("error dmodel " + outmodelid);
                return false;
            }
            checkModelSize(outmodel);
            mIsNeedRefreshMF=true;
            last_srcmodel=modelid;
            last_destmodel=outmodelid;
            last_autocopyface=mIsAutoCopyFace;
            last_emptymodel=bEmptyModel2;
            if(vrc!=null)mInitDrawRect=new TGtRect(vrc);
            else mInitDrawRect=null;
            // For boxes and balls with a box size, the source model is scaled to the real canvas:
            // a 768x576 model on a 1536x1152 canvas gives 2 and 2. Scaling works on a copy, so the
            // shared list entry stays unchanged.
            McBoxModel boxmodel=sourmodel;
            if((McBoxMgr.mcboxtype==BOXTYPE_MCBOX||McBoxMgr.mcboxtype==BOXTYPE_MCBALL)
            		&&mcv!=null&&mcv.boxsize!=0){
            	float s1=(float)mcv.m_mcvwidth/(float)boxmodel.mcvwidth;
            	float s2=(float)mcv.m_mcvheight/(float)boxmodel.mcvheight;
            	McBoxModel temp=new McBoxModel();
            	temp.copyFrom(boxmodel);
            	temp.resize(s1,s2);
            	boxmodel=temp;
            }

            // Pies scale uniformly by the box size over the model's face size.
            if(McBoxMgr.mcboxtype==BOXTYPE_MCPIE&&mcv!=null&&mcv.boxsize!=0){
                float s1=(float)mcv.boxsize/(float)boxmodel.face_size;
                McBoxModel temp=new McBoxModel();
                temp.copyFrom(boxmodel);
                temp.resize(s1,s1);
                boxmodel=temp;
            }
            // A custom-size canvas must have exactly the size its box size implies, or init fails;
            // a bar of width 256, depth 64 and height 128 requires a 384x320 canvas.
            if(isCustomSize()&&mcv!=null&&mcv.boxsize3.width!=0){
                if(mcv.m_mcvwidth!=getMcvWidth(mcv.boxsize3,mcv.model)
                ||mcv.m_mcvheight!=getMcvHeight(mcv.boxsize3,mcv.model)){
                    sa.ps("ERROR mcv width! invalid boxsize3");
                    return false;
                }
                McBoxModel temp=new McBoxModel();
            	temp.copyFrom(boxmodel);
                temp.resize(mcv.boxsize3);
                boxmodel=temp;
            }
            // Output scale for scalar boxes: the player's face size over the model's, applied to
            // every output quad. It stays 1 when either size is 0.
            float fOutScale=1.0f;
            if(McBoxMgr.mcboxtype==BOXTYPE_MCBOX
            &&g.getPlayer()!=null
            &&g.getPlayer().getMcBoxFaceSize()!=0
            &&outmodel.face_size>0){
                fOutScale=(float)g.getPlayer().getMcBoxFaceSize()/outmodel.face_size;
            }
            // In the player, pie and ball output models are scaled so their face size equals the
            // LED canvas height, again on a copy.
            if((McBoxMgr.mcboxtype==BOXTYPE_MCPIE||McBoxMgr.mcboxtype==BOXTYPE_MCBALL)
            &&!g.isInEditApp()
            &&g.getPlayer()!=null&&g.getPlayer().mYXMgr.isInitOk()){
                float fLedMcvHeight=g.getPlayer().mYXMgr.mLedSet.mcvheight;
                if((fLedMcvHeight>0)&&(outmodel.face_size!=fLedMcvHeight)
                &&outmodel.face_size>0){
                    McBoxModel temp2=new McBoxModel();
                    temp2.copyFrom(outmodel);
                    float fScaleFace=fLedMcvHeight/outmodel.face_size;
                    temp2.resize(fScaleFace,fScaleFace);
                    outmodel=temp2;
                }
            }
            // When the wanted out size differs from the model's, by name (if a name is set) or by
            // size, the player gives up and only the edit app resizes a copy. With matching sizes,
            // bars get a copy whose look fovs are fitted to the 3D layer.
            if(isCustomSize()&&outSize!=null){
                boolean is_auto_compare=false;
                if((outSize.model.length()>0)&&(!outSize.model.equals(outmodel.model))) is_auto_compare=true;
                if(!outmodel.face_size3.equals(outSize)) is_auto_compare=true;
                if(is_auto_compare){
                    if(!g.isInEditApp()){
                        sa.ps("MCBar:not found dmodel :%s",outmodel.face_size3.toString());
                        return false;
                    }
                    McBoxModel temp2=new McBoxModel();
                    temp2.copyFrom(outmodel);
                    temp2.resize(outSize);
                    outmodel=temp2;
                }else {
                    if(McBoxMgr.mcboxtype==BOXTYPE_MCBAR){
                        McBoxModel temp2=new McBoxModel();
                        temp2.copyFrom(outmodel);
                        autoLookFov(temp2.mesh);
                        outmodel=temp2;
                    }
                }
            }
            // Rings rebuild the mesh of outmodel in place from the canvas box size.
            if(McBoxMgr.mcboxtype==BOXTYPE_MCRING&&mcv!=null&&mcv.boxsize3.width!=0){
                outmodel.resizeMesh(outmodel.model,mcv.boxsize3);
            }
            McBoxModel boxtmp=boxmodel;
            McBoxModel outmodeltemp=outmodel;
            // Face tags are applied to copies: bars turn or flip the back face's canvas quad, and
            // bit 2 dims the down face of the output model.
            if(mFaceTag!=0){
                if(McBoxMgr.mcboxtype==BOXTYPE_MCBAR&&mFaceTag!=0){
                    McBoxModel temp=new McBoxModel();
                    temp.copyFrom(boxtmp);
                    if((mFaceTag&1)!=0){
                        FaceInfo f1 = temp.findFace(6);
                        if(f1!=null)f1.mcvQuad.RotCW(180);
                    }else if((mFaceTag&4)!=0){
                        FaceInfo f1 = temp.findFace(6);
                        if(f1!=null){
                            f1.mcvQuad.RotCW(180);
                            f1.mcvQuad.invY();
                        }
                    }
                    boxtmp=temp;
                }
                if((mFaceTag&2)!=0){
                    McBoxModel temp2=new McBoxModel();
                    temp2.copyFrom(outmodeltemp);
                    FaceInfo f2 = temp2.findFace(4);
                    if(f2!=null){
                        f2.mulcolor.set(0.9f,0.9f,0.9f,1.0f);
                    }
                    outmodeltemp=temp2;
                }
            }
            // In zoom mode 0, for a canvas not made for an older model, source quads are scaled
            // from the model canvas size to the real canvas size.
            float mcv_scaleX=1f;
            float mcv_scaleY=1f;
            if(ZOOM_MODE==0&&mcv!=null&&mcv.oldmodel.length()==0) {
                mcv_scaleX = (float) mcv.m_mcvwidth / (float) boxtmp.mcvwidth;
                mcv_scaleY = (float) mcv.m_mcvheight / (float) boxtmp.mcvheight;
            }
            // With a canvas, checkOldModel may overwrite boxtmp's face rectangles with those of
            // the older layout and sets up the LED copy. Without a canvas, the old-model state is
            // cleared.
            if(null!=mcv){
                m_lastmcvwidth=mcv.m_mcvwidth;
                m_lastmcvheight=mcv.m_mcvheight;
                m_lastmcv=mcv;
                checkOldModel(boxtmp);
            }else {
                m_lastmcvwidth=0;
                m_lastmcvheight=0;
                m_lastmcv=null;
                m_oldmodel=null;
            }
            drawbuf=new ArrayList<>();
            // Creates one buffer per usable source face (usage 0 or 5) whose type has a face in
            // the output model; the output face is found by the first letter of the type. The
            // preview quad is turned back by the face's rotation, suv is scaled to the canvas, and
            // out is scaled by fOutScale.
            for(int i=0;i<boxtmp.faces.size();i++){
                FaceInfo f=boxtmp.faces.get(i);
                // subface is emptied here and not refilled by this method.
                f.subface.clear();
                if(!outmodeltemp.hasOutFace(f.type))continue;
                if(f.usage==0||f.usage==5){
                    FaceInfo outface = outmodeltemp.findOutFace(f.type.charAt(0));
                    TGtQuad mcv_srcuv=new TGtQuad();
                    TGtQuad mcv_prev=new TGtQuad();
                    TGtQuad mcv_out=new TGtQuad();
                    mcv_out.set(outface.outQuad);
                    mcv_prev.set(outface.prevQuad);
                    mcv_srcuv.set(f.mcvQuad);
                    if(f.rot!=0)mcv_prev.RotCW(-f.rot);
                    DrawBuf buf=new DrawBuf();
                    mcv_srcuv.mul(mcv_scaleX,mcv_scaleY);
                    mcv_out.mul(fOutScale,fOutScale);
                    buf.set(mcv_srcuv,mcv_prev,mcv_out,f,outface);
                    drawbuf.add(buf);
                }
            }
            // Adds or rewires buffers for faces that take their picture from another face,
            // according to the copy-face mode. is01 is false because all buffers are normalized
            // together below.
            refreshCopyFace(boxtmp,outmodeltemp,mcv_scaleX,mcv_scaleY,fOutScale,outSize,false);
            // Corner boxes get a buffer for every output face without one. Its suv and srcface are
            // null, and drawPrevBy3D6 paints such faces black.
            if(McBoxMgr.mcboxtype==BOXTYPE_MCCNR){
                for(int i=0;i<outmodeltemp.faces.size();i++){
                    FaceInfo faceout=outmodeltemp.faces.get(i);
                    DrawBuf db=findDrawBufByOutFace(faceout.id);
                    if(db==null){
                        TGtQuad mcv_srcuv=new TGtQuad();
                        TGtQuad mcv_prev=new TGtQuad();
                        TGtQuad mcv_out=new TGtQuad();
                        mcv_out.set(faceout.outQuad);
                        mcv_prev.set(faceout.prevQuad);
                        DrawBuf buf=new DrawBuf();
                        mcv_srcuv.mul(mcv_scaleX,mcv_scaleY);
                        mcv_out.mul(fOutScale,fOutScale);
                        buf.set(null,mcv_prev,mcv_out,null,faceout);
                        drawbuf.add(buf);
                    }
                }
            }

            // Sets the canvas rectangle of every composite face (usage not 0). With putmode 0 it
            // is the union of the rectangles of the faces named by the letters of its type, and
            // putpos becomes its top-left corner. Otherwise the faces are laid side by side from
            // putpos: putmode 2 adds widths and keeps the last height, and other modes add heights
            // and keep the last width. Type "FR" with a 256x256 front and a 128x256 right gives
            // 384x256 under putmode 2.
            for(int i=0;i<boxtmp.faces.size();i++){
                FaceInfo face_mcv=boxtmp.faces.get(i);
                if(face_mcv.usage==0)continue;
                int size_x=0;
                int size_y=0;
                if(face_mcv.putmode==0){
                    float top=0f,left=0f,right=0f,bottom=0f;
                    boolean is_first=true;
                    for(int j=0;j<face_mcv.type.length();j++){
                        char fchar=face_mcv.type.charAt(j);
                        FaceInfo faceout=boxtmp.findOutFace(fchar);
                        if(faceout!=null){
                            if(is_first){
                                is_first=false;
                                left=faceout.mcvRect.left;
                                top=faceout.mcvRect.top;
                                right=faceout.mcvRect.right;
                                bottom=faceout.mcvRect.bottom;
                            }else{
                                if(faceout.mcvRect.left<left)left=faceout.mcvRect.left;
                                if(faceout.mcvRect.top<top)top=faceout.mcvRect.top;
                                if(faceout.mcvRect.right>right)right=faceout.mcvRect.right;
                                if(faceout.mcvRect.bottom>bottom)bottom=faceout.mcvRect.bottom;
                            }
                        }
                    }
                    if(face_mcv.putpos==null)face_mcv.putpos=new PointF();
                    face_mcv.putpos.x=left;
                    face_mcv.putpos.y=top;
                    face_mcv.mcvRect.set(left,top,right,bottom);
                }else {
                    for(int j=0;j<face_mcv.type.length();j++){
                        char fchar=face_mcv.type.charAt(j);
                        FaceInfo faceout=boxtmp.findOutFace(fchar);
                        if(faceout!=null){
                            if(face_mcv.putmode==2){
                                size_x+=faceout.width;
                                size_y=faceout.height;
                            }else {
                                size_x=faceout.width;
                                size_y+=faceout.height;
                            }
                        }
                    }
                    face_mcv.mcvRect.setWH(face_mcv.putpos.x,face_mcv.putpos.y,size_x,size_y);
                }
            }
            // Fits the model preview into vrc keeping its aspect, and centers it. An 800x600
            // preview in 1600x900 scales by min(2, 1.5) = 1.5 to 1200x900, with offsets 200 and 0.
            // All prev quads, mPrevScale and mPrevRect follow.
            mPrevScale=1;
            if(vrc!=null){
                float w=outmodeltemp.prevwidth;
                float h=outmodeltemp.prevheight;
                float scalex=vrc.width()/w;
                float scaley=vrc.height()/h;
                float scale=scalex;
                if(scalex>scaley)scale=scaley;
                w*=scale;
                h*=scale;
                float offsetx=(vrc.width()-w)/2f;
                float offsety=(vrc.height()-h)/2f;
                for(int i=0;i<drawbuf.size();i++){
                    for(int j=0;j<4;j++){
                        drawbuf.get(i).prev.p[j].x=drawbuf.get(i).prev.p[j].x*scale+offsetx;
                        drawbuf.get(i).prev.p[j].y=drawbuf.get(i).prev.p[j].y*scale+offsety;
                    }
                }
                mPrevScale=scale;
                mPrevRect.set(offsetx,offsety,offsetx+w,offsety+h);
                // Output quads are scaled by the smaller of the two ratios of vrc to the output
                // size, without offset.
                if(outmodeltemp.outwidth>0){
                    float scaleX=vrc.width()/outmodeltemp.outwidth;
                    float scaleY=vrc.height()/outmodeltemp.outheight;
                    if(scaleX>scaleY)scaleX=scaleY;
                    for(int i=0;i<drawbuf.size();i++){
                        for(int j=0;j<4;j++){
                            drawbuf.get(i).out.p[j].x=drawbuf.get(i).out.p[j].x*scaleX+0;
                            drawbuf.get(i).out.p[j].y=drawbuf.get(i).out.p[j].y*scaleX+0;
                        }
                    }
                }
                // Canvas mode keeps a 32-pixel margin on every side. A 768x576 canvas in 1600x900
                // gets 1536x836 of room and scale min(2, 1.451) = 1.451, so it becomes about
                // 1115x836 placed at about (243, 32).
                float mcvw=boxtmp.mcvwidth;
                float mcvh=boxtmp.mcvheight;
                float vrcw=vrc.width()-64;
                float vrch=vrc.height()-64;
                scalex=vrcw/mcvw;
                scaley=vrch/mcvh;
                scale=scalex;
                if(scalex>scaley)scale=scaley;
                mPrevScale2D=scale;
                mcvw*=scale;
                mcvh*=scale;
                offsetx=(vrcw-mcvw)/2f;
                offsety=32+(vrc.height()-32*2-mcvh)/2f;
                mDrawRect.setWH(vrc.left+32+offsetx,vrc.top+offsety,mcvw,mcvh);
            }else {
                // Without vrc the canvas is shown at its own size from the origin.
                if(m_lastmcv!=null)mDrawRect.setWH(0,0,m_lastmcv.m_mcvwidth,m_lastmcv.m_mcvheight);
                else mDrawRect.setWH(0,0,boxtmp.mcvwidth,boxtmp.mcvheight);
            }
            // Size of the texture the source quads live in: the player's FBO1 when a canvas is
            // given, the max canvas size in zoom mode 0, and the model's canvas otherwise.
            int w=0,h=0;
            if(g.getPlayer()!=null&&m_lastmcv!=null){
                w=g.getPlayer().getFBO1Width();
                h=g.getPlayer().getFBO1Height();
            }
            else if(ZOOM_MODE==0){
                w=MAX_MCVWIDTH;
                h=MAX_MCVHEIGHT;
            }else {
                w=boxtmp.mcvwidth;
                h=boxtmp.mcvheight;
            }
            // source quads to texture coordinates of the FBO, y flipped
            float scalex=1.0f/w;
            float scaley=1.0f/h;
            for(int i=0;i<drawbuf.size();i++){
                if(drawbuf.get(i).suv!=null) {
                    drawbuf.get(i).suv.mul(scalex, scaley);
                    // In the edit app zoomin is also applied with the same factors. Every y is
                    // then flipped, because texture rows run opposite to canvas rows.
                    if(g.isInEditApp())drawbuf.get(i).suv.zoomin(scalex, scaley);
                    for(int j=0;j<4;j++){
                        drawbuf.get(i).suv.p[j].y = 1.0f - drawbuf.get(i).suv.p[j].y;
                    }
                }
            }
            // A mesh that cannot be bound is only reported; init goes on with the faces that were
            // bound.
            if(!init3dmodel(outmodeltemp,boxtmp)){
                sa.ps("init model mesh failed!! "+outmodelid);
            }
            // For bars, vertex buffers are reset from vbuf0 first, so repeated inits do not stack
            // earlier tile splits.
            if(McBoxMgr.mcboxtype==BOXTYPE_MCBAR){
                int tilecount=mTileCount0;
                if(mIsTile&&tilecount==0){
                    tilecount=calcTileCount(m_lastmcv);
                }
                if(tilecount<=0)tilecount=1;
                mTileCount=tilecount;
                TGt3DQuad newfaceuv=new TGt3DQuad();
                TGtQuad prevfaceuv=new TGtQuad();
                for (int i_d=0; i_d< drawbuf.size();i_d++) {
                    DrawBuf db=drawbuf.get(i_d);
                    if(db.outface!=null&&db.outface.facemesh!=null){
                        db.outface.facemesh.resetvbuf();
                    }
                }
                // split faces 4, 5 and 6 into tilecount strips along x
                if(tilecount>1){
                    // The count is taken before the loop so new strips are not split again. Only
                    // faces 4, 5 and 6 are split. Strip 0 reuses the original buffer with a copied
                    // output face; later strips are new istmp buffers sharing suv, srcface and
                    // prev. Each strip passes its range [offset, offset+1/n] to trans_x on both
                    // its output quad and its mesh vertices, so 3 tiles give 0..1/3, 1/3..2/3 and
                    // 2/3..1.
                    int len=drawbuf.size();
                    for(int i_d=0;i_d<len;i_d++){
                        int faceid=drawbuf.get(i_d).outface.id;
                        if(!(faceid==5||faceid==6||faceid==4)){
                            continue;
                        }
                        DrawBuf db=drawbuf.get(i_d);
                        if(db.outface==null||db.outface.facemesh==null)continue;
                        newfaceuv.set(db.outface.facemesh.vbuf);
                        prevfaceuv.set(db.out);
                        FaceInfo f_out=db.outface;
                        float offset=0;
                        float fstep=1.0f/tilecount;
                        for(int tilei=0;tilei<tilecount;tilei++){
                            DrawBuf dbnew=null;
                            if(tilei==0){
                                dbnew=db;
                                dbnew.out=new TGtQuad(prevfaceuv);
                                dbnew.outface=new FaceInfo();
                                dbnew.outface.copyFrom(f_out);
                            }else {
                                dbnew=new DrawBuf();
                                dbnew.istmp=true;
                                drawbuf.add(dbnew);
                                dbnew.outface=new FaceInfo();
                                dbnew.outface.copyFrom(f_out);
                                dbnew.out=new TGtQuad(prevfaceuv);
                                dbnew.suv=db.suv;
                                dbnew.srcface=db.srcface;
                                dbnew.prev=db.prev;
                            }
                            if(dbnew.outvbuf0==null)dbnew.outvbuf0=new TGt3DQuad();
                            dbnew.outvbuf0.set(newfaceuv);
                            dbnew.out.trans_x(offset,offset+fstep);
                            dbnew.outface.facemesh.vbuf.set(newfaceuv);
                            dbnew.outface.facemesh.vbuf.trans_x(offset,offset+fstep);
                            offset+=fstep;
                        }
                    }
                }
            }
            // Rings only record the tile count here; drawing scales u by it.
            if(McBoxMgr.mcboxtype==BOXTYPE_MCRING){
                int tilecount=mTileCount0;
                if(mIsTile&&tilecount==0){
                    tilecount=calcTileCount(m_lastmcv);
                }
                mTileCount=tilecount<=0?1:tilecount;
            }
            // The new models are published after all the early failure checks have passed.
            model_box=outmodeltemp;
            model_box.clearLookBounds();
            model_mcv=boxtmp;
			mIsCrossFace=false;
        }
        // An empty list fails and leaves mIsInitOk as it was, although the new models are already
        // published.
        if(drawbuf.size()==0){
            sa.ps("set mcbox %s Failed! qd=%d",model_box.model,drawbuf.size());
            return false;
        }
        sa.dbg("set mcbox %s qd=%d",model_box.model,drawbuf.size());

        if(g.getPlayer()!=null){
            g.getPlayer().setMcBoxModel(model_box.model);
        }
        initUserOutRect(model_box);
        if(mAppPreviewLook>=0){
            setCurLook(mAppPreviewLook);
        }else
        setCurLook(0);
        mIsInitOk=true;
    	return mIsInitOk;
	}
    public void setAppPreviewLook(int look) { this.mAppPreviewLook = look; }
    /**
     * Turns a quad in canvas pixels into FBO texture coordinates, like the normalization in init1.
     * It divides by the max canvas size in zoom mode 0 (by the model's canvas otherwise), applies
     * zoomin in the edit app, then flips y. With 1280x720, (640, 180) becomes (0.5, 0.25) and then
     * (0.5, 0.75).
     */
    void setSuv01(TGtQuad suv, McBoxModel mbox){
        float xs01,ys01;
        if(ZOOM_MODE==0){
        xs01 = (float)1.0/(float)MAX_MCVWIDTH;
        ys01 = (float)1.0/(float)MAX_MCVHEIGHT;
        }else{
        xs01 = (float)1.0/(float)mbox.mcvwidth;
        ys01 = (float)1.0/(float)mbox.mcvheight;
        }

        suv.mul(xs01, ys01);

        if((g.isInEditApp())) {//编辑器
            suv.zoomin(xs01,ys01);
        }

        //翻转
        for(int i=0;i<4;i++){
            suv.p[i].y=1.0f-suv.p[i].y;
        }
    }

    /**
     * Parameter model_box is the source (canvas) model and m_mcv the output model; init1 and the
     * public overload both pass them in that order. For each output face the mode picks a source
     * face. An existing buffer for that output face gets the new source and suv; otherwise a new
     * buffer is appended. xs and ys scale source quads to the canvas, xs1 scales new output quads,
     * and is01 normalizes new suvs at once.
     */
    void refreshCopyFace(McBoxModel model_box,McBoxModel m_mcv,float xs,float ys,float xs1,McBoxSize boxBuilderSize,boolean is01){
     if(model_box==null||m_mcv==null){
        sa.ps("BAD refresh copyface !");
        return;
    }

      // cfSide applies only when the two models differ: output faces whose opposite is front,
      // right or top show that opposite face, so the back face (6) shows the front (5).
      if(mIsAutoCopyFace==cfSide && m_mcv!=model_box) {
            for (int i = 0; i < m_mcv.faces.size(); i++) {
                if (m_mcv.faces.get(i).isOutFace()) {
                    McBoxModel.FaceInfo sf=m_mcv.faces.get(i);
                    int dstface=getSideFace(sf.id);
                    if (dstface == 5||dstface == 2||dstface == 3) {
                        McBoxModel.FaceInfo srcface = model_box.findFace(dstface);
                        if (srcface == null) continue;
                        int outid=findOutfaceInDrawBuf(sf.id);
                        if(outid>=0){
                              drawbuf.get(outid).srcface=srcface;

                              TGtQuad suv= new TGtQuad();
                              suv.set( srcface.mcvQuad);
                              suv.mul(xs, ys);

                              //翻转
                              if(is01) setSuv01(suv, model_box);

                              drawbuf.get(outid).suv=suv;

                        }else {
                            TGtQuad prev = new TGtQuad();
                            TGtQuad suv = new TGtQuad();
                            TGtQuad out= new TGtQuad();

                            out.set(sf.outQuad);
                            prev.set(sf.prevQuad);
                            suv.set( srcface.mcvQuad);
                            DrawBuf buf=new DrawBuf();
                            suv.mul(xs, ys);
                            out.mul(xs1, xs1);
                            //翻转
                            if( is01) setSuv01(suv, model_box);

                            buf.set(suv,prev,out,srcface,sf);

                            drawbuf.add(buf) ;
                        }
                    }
                }

            }
        }



        // Side family: each mode narrows which output faces copy from their opposite face.
        // cfSideFRD keeps faces whose opposite is 5, 2 or 4, cfSideFRT 5, 2 or 3, and cfSideFR 5
        // or 2. cfSideF1 and cfSideF2 copy only from the front, cfSideB1 only from the back,
        // cfSideFL1 and cfSideFL2 from front or left, and cfSideFR1 from front or right.
        if (mIsAutoCopyFace == cfSideFRT  || mIsAutoCopyFace == cfSideFRD || mIsAutoCopyFace == cfSideFR
                 || mIsAutoCopyFace == cfFDBR || mIsAutoCopyFace == cfFDBL
                 || mIsAutoCopyFace == cfSideF1 || mIsAutoCopyFace == cfSideF2 || mIsAutoCopyFace == cfSideFL1 || mIsAutoCopyFace == cfSideFL2
                 || mIsAutoCopyFace == cfSideFR1|| mIsAutoCopyFace == cfSideB1) {

            for (int i = 0; i < m_mcv.faces.size(); i++) {
                if (m_mcv.faces.get(i).isOutFace()) {
                    McBoxModel.FaceInfo sf=m_mcv.faces.get(i);

                    //屏蔽无关面
                    int dstface=getSideFace(sf.id);
                    if (mIsAutoCopyFace == cfSideFRD && dstface != 5&&dstface!=2&&dstface!=4) continue;
                    if (mIsAutoCopyFace == cfSideFRT && dstface != 5&&dstface!=2&&dstface!=3) continue;
                    if (mIsAutoCopyFace == cfSideFR && dstface != 5&&dstface!=2) continue;
                    // cfFDBR leaves front and right as they are, lets the left face show the right
                    // face, and has every other face show the front; cfFDBL is its mirror.
                    if(mIsAutoCopyFace == cfFDBR) {
                        if (sf.id == 5 || sf.id == 2) continue;
                        if (sf.id == 1) dstface=2;
                        else dstface=5;
                    }
                    if(mIsAutoCopyFace == cfFDBL) {
                        if (sf.id == 5 || sf.id == 1) continue;
                        if (sf.id == 2) dstface=1;
                        else dstface=5;
                    }
                    if (mIsAutoCopyFace == cfSideF1 && dstface != 5) continue;
                    if (mIsAutoCopyFace == cfSideF2 && dstface != 5) continue;
                    if((mIsAutoCopyFace == cfSideB1) && dstface != 6) continue;
                    if (mIsAutoCopyFace == cfSideFL1 && dstface != 5&&dstface!=1) continue;
                    if (mIsAutoCopyFace == cfSideFR1 && dstface != 5&&dstface!=2) continue;
                    if (mIsAutoCopyFace == cfSideFL2 && dstface != 5&&dstface!=1) continue;


                    //取出对应源面
                    McBoxModel.FaceInfo srcface = model_box.findFace(dstface);
                    if (srcface == null) continue;

                    int outid=findOutfaceInDrawBuf(sf.id);
                    if(outid>=0){
                        drawbuf.get(outid).srcface=srcface;
                        TGtQuad suv= new TGtQuad();
                        // The back face gets the same face-tag turn or flip as in init1, so the
                        // copied picture matches.
                        suv.set(srcface.mcvQuad);
                        //按面标记旋转/镜像第6面
                        if( sf.id == 6 && (mFaceTag & 1)!=0)suv.RotCW(180);
                        else if(sf.id == 6&&(mFaceTag &4)!=0){
                            suv.RotCW(180);
                            suv.invY();
                        }
                        //按比例截取下边
                        if( dstface==5&&(mIsAutoCopyFace == cfSideFL2 || mIsAutoCopyFace == cfSideF2)){


                            // In cfSideF2 and cfSideFL2 the front source extends below the face:
                            // corners 2 and 3 of both out and suv move to v = 1 + ratio. ratio is
                            // 0.5, or half the depth over the height for bars, so a depth of 64
                            // and height of 128 extend by a quarter.
                            float ratio=(float)0.5;
                            if(mcboxtype==BOXTYPE_MCBAR&&boxBuilderSize!=null){
                                float d=boxBuilderSize.depth/2;
                                float h=boxBuilderSize.height;
                                ratio=d/h;
                            }

                            TGtQuad out= new TGtQuad();
                            out.set(drawbuf.get(outid).out);
                            PointF blm=out.calcUV2(0, 1+ratio);
                            PointF brm=out.calcUV2(1, 1+ratio);
                            out.p[3]=blm;
                            out.p[2]=brm;
                            drawbuf.get(outid).out=out;

                            PointF blms=suv.calcUV2(0, 1+ratio);
                            PointF brms=suv.calcUV2(1, 1+ratio);
                            suv.p[3]=blms;
                            suv.p[2]=brms;

                            suv.mul(xs, ys);
                            //翻转
                            if( is01)setSuv01(suv, model_box);
                            drawbuf.get(outid).suv=suv;
                            continue;
                        }
                        suv.mul(xs, ys);

                        //翻转
                        if( is01)setSuv01(suv, model_box);
                        drawbuf.get(outid).suv=suv;

                    }else {
                        TGtQuad prev = new TGtQuad();
                        TGtQuad suv = new TGtQuad();
                        TGtQuad out= new TGtQuad();
                        out.set(sf.outQuad);
                        prev.set(sf.prevQuad);
                        suv.set(srcface.mcvQuad);
                        DrawBuf buf=new DrawBuf();
                        suv.mul(xs, ys);
                        out.mul(xs1, xs1);

                        //翻转
                        if(is01)setSuv01(suv, model_box);

                        buf.set(suv,prev,out,srcface,sf);

                        drawbuf.add(buf) ;
                    }

                }

            }
        }

         //交换5、6面的源
         if(mIsAutoCopyFace == cfInvFB) {
             // cfInvFB swaps the source face and suv between the front and back buffers; nothing
             // changes when either buffer is missing.
             DrawBuf  buf5=findDrawBufByOutFace(5);
             DrawBuf  buf6=findDrawBufByOutFace(6);
             if(buf5==null||buf6==null)return;
             McBoxModel.FaceInfo srcface=buf5.srcface;
             TGtQuad srcuv=buf5.suv;
             buf5.srcface=buf6.srcface;
             buf5.suv=buf6.suv;
             buf6.srcface=srcface;
             buf6.suv=srcuv;

         }
          // Copy-from-one family: dstface is mCopyFaceId, except that cfFBLR, cfFBLR2, cfFDB,
          // cfF5, cfFLR and cfFLR2 always use the front face.
          if (mIsAutoCopyFace == cfOne  || mIsAutoCopyFace == cfRing || mIsAutoCopyFace == cfRingH
           || mIsAutoCopyFace == cfFBLR || mIsAutoCopyFace == cfFLR || mIsAutoCopyFace == cfFLR2
                  || mIsAutoCopyFace == cfFBLR2|| mIsAutoCopyFace == cfF5 || mIsAutoCopyFace == cfFDB) {

              for (int i = 0; i < m_mcv.faces.size(); i++) {
                  if (m_mcv.faces.get(i).isOutFace()) {
                      McBoxModel.FaceInfo sf=m_mcv.faces.get(i);

                      int dstface=mCopyFaceId;




                      //这些模式的源面固定为5
                      if(mIsAutoCopyFace == cfFBLR || mIsAutoCopyFace == cfFBLR2||mIsAutoCopyFace == cfFDB||mIsAutoCopyFace == cfF5|| mIsAutoCopyFace == cfFLR || mIsAutoCopyFace == cfFLR2) {
                          dstface = 5;
                      }
                      //屏蔽无关面
                      if (mIsAutoCopyFace == cfRing ) {
                          // In cfRing the down face shows the top face, and faces that are not
                          // ring faces are skipped.
                          if (sf.id == 4) dstface = 3;
                          else if(!sf.isRingFace())continue;
                      }

                      // cfRingH keeps only faces for which isRingFaceH holds.
                      if(mIsAutoCopyFace == cfRingH&&(!sf.isRingFaceH()))continue;//外层镶边


                      //取出对应源面
                      McBoxModel.FaceInfo srcface = model_box.findFace(dstface);
                      if (srcface == null) continue;
                      // In cfFBLR and cfFLR, left and right (and the back for cfFBLR) show a
                      // window of their own size centered on the source face; only existing
                      // buffers change. A 128x256 side on a source centered at (384, 288) shows
                      // (320, 160) to (448, 416).
                      if (mIsAutoCopyFace == cfFBLR || mIsAutoCopyFace == cfFLR) {
                          if (sf.id == 1 || sf.id == 2||(mIsAutoCopyFace == cfFBLR&&sf.id == 6)) {//取出目标面中心对准外层中心
                             int outid=findOutfaceInDrawBuf(sf.id);
                             if(outid>=0){
                                 drawbuf.get(outid).srcface=srcface;
                                 float outx=srcface.mcvQuad.centerX();
                                 float outy=srcface.mcvQuad.centerY();
                                 TGtQuad suv= new TGtQuad();
                                 float outwidth=sf.mcvRect.width();
                                 float outheight=sf.mcvRect.height();

                                 suv.setWH(outx - outwidth / 2, outy - outheight / 2, outwidth, outheight);
                                 suv.mul(xs, ys);

                                 //翻转
                                 if(is01)setSuv01(suv, model_box);
                                 drawbuf.get(outid).suv=suv;


                             }
                          }

                      } else {
                          // cfFBLR2 and cfFLR2 leave top and down alone, and cfFLR2 leaves the
                          // back alone as well.
                          if ((mIsAutoCopyFace == cfFBLR2 ||mIsAutoCopyFace == cfFLR2)
                                  && (sf.id == 4 || sf.id == 3 || (mIsAutoCopyFace == cfFLR2&&sf.id == 6))) continue;

                          // Fill modes: the left face shows its own size from the source's
                          // top-left corner. The right face uses a negative width from the
                          // source's right edge, which mirrors it horizontally.
                          if ((mIsAutoCopyFace == cfFBLR2 ||mIsAutoCopyFace == cfFLR2 ||mIsAutoCopyFace == cfF5)
                                  && (sf.id == 1 || sf.id == 2)) {//铺满

                              int outid=findOutfaceInDrawBuf(sf.id);
                              if(outid>=0){
                                  drawbuf.get(outid).srcface=srcface;
                                  float outx=srcface.mcvRect.left;
                                  float outy=srcface.mcvRect.top;
                                  TGtQuad suv= new TGtQuad();
                                  float outwidth=sf.mcvRect.width();
                                  float outheight=sf.mcvRect.height();

                                  if (sf.id == 1) {

                                      suv.setWH( outx, outy, outwidth, outheight);

                                  }
                                  if (sf.id == 2) {

                                      suv.setWH( outx+srcface.mcvRect.width(), outy, -outwidth, outheight);
                                  }

                                  suv.mul(xs, ys);
                                  //翻转
                                  if(is01)setSuv01(suv, model_box);
                                  drawbuf.get(outid).suv=suv;


                              }


                          } else if (mIsAutoCopyFace != cfFDB || sf.id == 4 || sf.id == 6) {

                              // Every remaining face gets the whole source quad, except in cfFDB,
                              // which only fills the down and back faces.
                              int outid=findOutfaceInDrawBuf(sf.id);
                              if(outid<0){
                                  TGtQuad prev = new TGtQuad();
                                  TGtQuad suv = new TGtQuad();
                                  TGtQuad out= new TGtQuad();
                                  out.set(sf.outQuad);
                                  prev.set(sf.prevQuad);
                                  suv.set(srcface.mcvQuad);
                                  DrawBuf buf=new DrawBuf();
                                  suv.mul(xs, ys);
                                  out.mul(xs1, xs1);
                                  //翻转
                                  if(is01) setSuv01(suv, model_box);

                                  buf.set(suv,prev,out,srcface,sf);

                                  drawbuf.add(buf) ;
                              }else {
                                  drawbuf.get(outid).srcface=srcface;

                                  TGtQuad suv= new TGtQuad();
                                  suv.set(srcface.mcvQuad);
                                  suv.mul(xs, ys);
                                  //翻转
                                  if(is01)setSuv01( suv, model_box);
                                  drawbuf.get(outid).suv=suv;

                              }
                          }
                      }
                  }

              }
          }

      }

    /**
     * Switches the copy-face mode at run time on the already built models. Scales are recomputed
     * from the last canvas as in init1, new output quads use the player's face size ratio, and
     * suvs are normalized at once. Buffers added by an earlier mode stay in drawbuf. Returns false
     * before any init.
     */
    public boolean refreshCopyFace(int autocopy,int copyid)
    {
        if(model_mcv==null||model_box==null){
            return false;
        }

        sa.ps("reset copyface ! autocopy=%d copyid=%d",autocopy,copyid);

        mIsAutoCopyFace=autocopy;
        mCopyFaceId=copyid;

        float xs=1;
        float ys=1;

        // A 768x576 model on a 1536x1152 canvas gives xs = ys = 2 in zoom mode 0.
        if((ZOOM_MODE==0)&&m_lastmcv!=null) {
            xs=(float)m_lastmcv.m_mcvwidth/(float)model_mcv.mcvwidth;
            ys=(float)m_lastmcv.m_mcvheight/(float)model_mcv.mcvheight;
        }

        float xs1=1;
        if(mcboxtype==BOXTYPE_MCBOX
                &&(g.getPlayer()!=null)
                &&(g.getPlayer().getMcBoxFaceSize()!=0)&& model_box.face_size>0) {
            xs1=(float)(g.getPlayer().getMcBoxFaceSize())/(float) model_box.face_size;
        }
        refreshCopyFace(model_mcv,model_box,xs,ys,xs1,model_box.face_size3,true);
        return true;
    }

    /**
     * Tries an exact name first. Then any entry whose name holds '*' matches names starting with
     * the part before the '*', so "CL*" matches "CL12". The shared entry is returned, so callers
     * copy it before changing it.
     */
    public  static McBoxModel getBoxModel(String model_name) {

        for (int i = 0; i < mModelList.size(); i++) {
            if (mModelList.get(i).model.equals(model_name)) {
                return mModelList.get(i);
            }
        }

        // 按'*'前缀匹配
        for (int i = 0; i < mModelList.size(); i++) {

            String pattern = mModelList.get(i).model;
            int dst = pattern.indexOf('*');
            if (dst < 0) continue;
            if (model_name.startsWith(pattern.substring(0, dst))) {
                return mModelList.get(i);
            }

        }
        return null;
    }


   /**
    * Entry point for each frame. A listener replaces all drawing. Otherwise, under the same lock
    * as init, effect 1 goes through drawMF. The normal path (after effect 3 has rendered the ball)
    * runs draw1 with brightness forced to 1 and restored afterwards. The three ints are passed on
    * as texture id, width and height.
    */
   void draw(int x,int y,int scale){
       if(mDrawListener!=null) {
           mDrawListener.onDraw();
           return;
       }
       synchronized (this) {
           if (mOutEffect == 1) {
               drawMF(x, y, scale);
           } else {
               if(mOutEffect==3)drawBall(x,y,scale,m_lastmcv);
               float v=g.getBright();
               g.getPlayer().setBright(1,false);
               draw1(x, y, scale);
               g.getPlayer().setBright(v,false);
           }
       }
    }
    void resetOutEffect(){
        if(mDrawMF!=null)mDrawMF.reset();
    }


    /**
     * Maps a quad in model canvas pixels to texture coordinates of the canvas FBO. It first scales
     * to the real canvas (zoom mode 0 only), then divides by the FBO size, then flips y. With a
     * 768-wide model on a 1536-wide canvas and a 1920-wide FBO, x 384 becomes 768 and then 0.4.
     */
    public  boolean getMcvSuv(TGtQuad src, TGtQuad out) {
        if(model_mcv==null)return false;


        float xs=1;
        float ys=1;

        if((ZOOM_MODE==0)&&(m_lastmcv!=null)) {
            xs=(float)m_lastmcv.m_mcvwidth/(float)model_mcv.mcvwidth;
            ys=(float)m_lastmcv.m_mcvheight/(float)model_mcv.mcvheight;
        }

    out.set(src);
    out.mul(xs,ys);


    float xs01,ys01;
    if(ZOOM_MODE==0){
        xs01 = (float)1.0/(float)MAX_MCVWIDTH;
        ys01 = (float)1.0/(float)MAX_MCVHEIGHT;
    }else{
        xs01 = (float)1.0/(float)model_mcv.mcvwidth;
        ys01 = (float)1.0/(float)model_mcv.mcvheight;
    }
    out.mul(xs01,ys01);

    //翻转
    for(int i=0;i<4;i++){
        out.p[i].y=1.0f-out.p[i].y;
    }
        return true;
    }

    /**
     * Rectangle form of the same mapping. Flipping top and bottom separately leaves top below
     * bottom in texture space.
     */
    public  boolean getMcvSuv(TGtRect src,TGtRect out){


        if(model_mcv==null)return false;


        float xs=1;
        float ys=1;

        if((ZOOM_MODE==0)&&(m_lastmcv!=null)) {
            xs=(float)m_lastmcv.m_mcvwidth/(float)model_mcv.mcvwidth;
            ys=(float)m_lastmcv.m_mcvheight/(float)model_mcv.mcvheight;
        }

        out.set(src);
        out.mul(xs,ys);


        float xs01,ys01;
        if(ZOOM_MODE==0){
            xs01 = (float)1.0/(float)MAX_MCVWIDTH;
            ys01 = (float)1.0/(float)MAX_MCVHEIGHT;
        }else{
            xs01 = (float)1.0/(float)model_mcv.mcvwidth;
            ys01 = (float)1.0/(float)model_mcv.mcvheight;
        }
        out.mul(xs01,ys01);

        //翻转
        out.top = 1.0f - out.top;

        out.bottom = 1.0f - out.bottom;

        return true;
    }

    public static class FaceColor {
        int faceid;
        TGtColor mulcolor = new TGtColor();
    }

    /**
     * Renders the DrawMF effect and refuses sizes of 4096 and up. The effect object is made on
     * first use and re-initialized after a layout change, and its FBO is recreated when the size
     * changes. The effect only advances while the canvas is not paused. When draw returns true,
     * the effect has written into mFBO and that texture is used; otherwise the original texture
     * is.
     */
    void drawMF(int texId, int width, int height) {
        if (width < 4096 && height < 4096) { //textureMaxSize
            if (mDrawMF == null) {
                sa.dbg("init drawMF !!");
                mDrawMF = new DrawMF(this);
            }
            if (mIsNeedRefreshMF) {
                mIsNeedRefreshMF = false;
                mDrawMF.initFaces();
            }
            if ((mFBO != null) && (mFBO.getFboWidth() != width || mFBO.getFboHeight() != height)) {
                mFBO.freeFBO();
                mFBO = null;
            }
            if (mFBO == null) {
                mFBO = new EglFBO();
                mFBO.initFBO(width, height, true);
            }

            if (m_lastmcv == null || !m_lastmcv.isPause()) {
                mDrawMF.update();
            }

            // Parameter 1 makes the effect step 4.5 degrees per frame instead of 3 and selects the
            // alpha path below.
            boolean isoutEff = mOutEffPara1 == 1;            
            if (isoutEff) {
                mDrawMF.mActionAngleStep = 4.5f;
            } else {
            	mDrawMF.mActionAngleStep = 3.0f;
            }
            
            boolean alpha = isoutEff;
            McBoxLook curlook = this.getCurLook();
            int fboTexId = texId;
            if (mDrawMF.draw(texId, width, height, curlook, alpha))
                fboTexId = mFBO.getFBOTexId();
            if (alpha) {
                //calc screen->uv
                if (drawmode == McBoxDrawMode.emOut) {
                    // In output mode the effect is projected through the current look, then again
                    // through its inverse look when one exists, so both sides of the box get the
                    // picture.
                    if (ZOOM_MODE == 0) {
                        makeCamera(mOutCamera, curlook, m_lastmcvwidth, m_lastmcvheight, 0);
                    } else {
                        makeCamera(mOutCamera, curlook, width, height, 0);
                    }
                    draw3DProjMesh(fboTexId, curlook, false);
                    //画对称时的镜像
                    McBoxLook oldlookinfo = this.getLookInfoInv(mCurLookIndex);
                    if (oldlookinfo != null) {
                        if (ZOOM_MODE == 0) {
                            makeCamera(mOutCamera, oldlookinfo, m_lastmcvwidth, m_lastmcvheight, 0);
                        } else {
                            makeCamera(mOutCamera, oldlookinfo, width, height, 0);
                        }
                        int mirrorTexId = fboTexId;
                        if (mDrawMF.draw(texId, width, height, oldlookinfo, alpha))
                            mirrorTexId = mFBO.getFBOTexId();
                        draw3DProjMesh(mirrorTexId, oldlookinfo, false);
                    }
                } else {
                    //预览,增加一个fbo
                    g.getPlayer().bindFBO1();
                    // In preview mode the effect is drawn into FBO1 over the bounds the look
                    // covers, then the normal preview is drawn from the original texture.
                    g.getPlayer().getMcvRender();
                    GlWrapper.glClearColor(0, 0, 0, 1);
                    GlWrapper.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    this.makeCamera(mMcvCamera);

                    calcMeshOutUV(curlook, mDrawMF_Rect1);
                    // In zoom mode 0 the bound is widened to the canvas aspect around its center:
                    // a 768x576 canvas (aspect 1.333) turns a bound 0.3 wide at 0.5 into 0.3 to
                    // 0.7.
                    if (ZOOM_MODE == 0) {
                        float forwater = (float)this.model_mcv.mcvwidth / this.model_mcv.mcvheight;//视频的比例
                        float mid = mDrawMF_Rect1.centerX();
                        float mul = mDrawMF_Rect1.width() * forwater / 2;
                        mDrawMF_Rect1.left = mid - mul;
                        mDrawMF_Rect1.right = mid + mul;
                    }
                    g.getFrameNo();
                    mDrawMF_Rect1.insy1();
                    drawMcv3DProj(fboTexId, mDrawMF_Rect1, 0, 1.0f, curlook);

                    g.getPlayer().bindFBO0();
                    draw1(texId, width, height);
                }
                return;
            }
            // Without alpha, the effect texture goes through the normal draw path at full
            // brightness.
            float xsave = g.getBright();
            g.getPlayer().setBright(1.0f, false);
            draw1(fboTexId, width, height);            
            g.getPlayer().setBright(xsave, false);
        } else
            sa.dbg("bad mf texsize %dx%d", width, height);
    }

    /**
     * Fills the target with a fixed color, then draws the texture over width by height; pic flips
     * the texture vertically.
     */
    void drawfbo(int texId, int width, int height, boolean pic) {
        mSuvMcv.set(0, 0, 1, 1);
        mTmpRect.setWH(0, 0, width, height);
        if (pic) {
            mSuvMcv.insy1();
        }
        g.getPlayer().getMcvRender().drawColor(null, 0xff400000);
        g.getPlayer().getMcvRender().drawRect(texId, mTmpRect, mSuvMcv, 0);
    }
    
    void draw1(int texId, int mcvWidth, int mcvHeight) {
    	GlWrapper.glDepthFunc(GLES20.GL_LEQUAL);
        if (model_mcv == null || model_box == null)
            return;
        if (drawmode == McBoxDrawMode.emMcv) {
          if (drawbuf == null)
            return;
          mSuvMcv.set(0, 0, 1, 1);
          if (ZOOM_MODE == 0) {
              mSuvMcv.set(0, 0, (float) model_mcv.mcvwidth / MAX_MCVWIDTH, (float) model_mcv.mcvheight / MAX_MCVHEIGHT);
          }
          mSuvMcv.insy1();
            g.getPlayer().getMcvRender().drawRect(texId, mDrawRect, mSuvMcv, 0);
            g.getPlayer().drawEditIcon();
        } else if (drawmode == McBoxDrawMode.emPrev) {
            if (mIsUseGL3D)
                drawPrevBy3D(texId, mcvWidth, mcvHeight);
            else
                drawPrevByQuad(texId);
        } else if (drawmode == McBoxDrawMode.em3DProj) {
            if (mIsUseGL3D)
            	draw3DProjMesh(texId);
            else
                drawOut3DProj(texId, 0);
        } else {
            drawOutByQuad(texId);
        }
    }

    void drawPrevByQuad(int texId) {
        if (drawbuf == null)
            return;
        for (int i = 0; i < drawbuf.size(); i++)
            g.getPlayer().getMcvRender().drawQuad3(texId, drawbuf.get(i).prev.p,
                    drawbuf.get(i).suv.p, 1);
        g.getPlayer().drawEditIcon();
    }

    void drawOutByQuad(int texId) {
        if (g.isMcNet() && (g.getPlayer().isV1() || g.getPlayer().is70()))
            g.getPlayer().getMcvRender().mDrawQuad_offsetx = 1.0f;
        if (mIsUserOutRect) {
            drawOutByUser(texId);
        } else {
            drawOutByQuad1(texId);
        }
        g.getPlayer().getMcvRender().mDrawQuad_offsetx = 0.0f;
    }

    boolean drawOutByUser(int texId) {
        if (g.getPlayer() != null && g.getPlayer().isDrawMcvShoting()) {
            if (mBakUserOuts != null) {
                this.drawOutByUserBak(texId);
                return true;
            }
        }
        if (!mIsUserOutRect)
            return false;
        if (userOutList == null || userOutList.size() == 0)
            return false;
        EglRender render = g.getPlayer().getMcvRender();
        for (int k = 0; k < userOutList.size(); k++) {
            TUserOutInfo info = userOutList.get(k);
            if (info.out2 == null)
                continue;
            TGtQuad tmpQuad2 = info.suv2;
            if (mcboxtype == BOXTYPE_MCRING && mTileCount > 1 && mIsTexPlayerFBO1)
              texId = mTexPlayerFBO1;
            render.drawQuad(texId, info.out2,
                    tmpQuad2, 1, 1.0f, null);
        }
        return true;
    }

    boolean doBakUserOut() {
        mBakUserOuts = null;
        if (!mIsUserOutRect)
            return false;
        if (userOutList == null || userOutList.size() == 0)
            return false;
        mBakUserOuts = new ArrayList<>();
        for (int k = 0; k < userOutList.size(); k++) {
            TUserOutInfo info = userOutList.get(k);
            TGtQuad tmpQuad2 = info.suv2;
            TBakUserOut tmp = new TBakUserOut();
            tmp.out.set(info.out2);
            tmp.suv.set(tmpQuad2);
            mBakUserOuts.add(tmp);
        }
        return true;
    }
    
    void drawOutByUserBak(int texId) {
        if (mBakUserOuts == null)
            return;
        EglRender render = g.getPlayer().getMcvRender();
        for (int k = 0; k < mBakUserOuts.size(); k++) {
            TBakUserOut tmp = mBakUserOuts.get(k);
            if (mcboxtype == BOXTYPE_MCRING && mTileCount > 1 && mIsTexPlayerFBO1)
              texId = mTexPlayerFBO1;
            render.drawQuad(texId, tmp.out,
                    tmp.suv, 1, 1.0f, null);
        }
    }
    
    void drawOutByQuad1(int texId) {
        ArrayList<DrawBuf> drawbuf1 = drawbuf;
        if (g.getPlayer() != null && g.getPlayer().isDrawMcvShoting())
            drawbuf1 = last_drawbuf;
        if (drawbuf1 == null)
            return;
        for (int i = 0; i < drawbuf1.size(); i++) {
            DrawBuf item = drawbuf1.get(i);
            TGtColor mulcolor = item.outface.getMulColor();

            FaceColor facecolor = findUserColor(item.outface.id);
            if (facecolor != null)
                mulcolor = facecolor.mulcolor;
            //getface颜色, 加 color
            if (mTestSelectFaceId > 0) {
                if (item.outface.id == mTestSelectFaceId) {
                    mulcolor1.set(mulcolor);
                    mulcolor = mulcolor1;
                    long m_tick = sa.GetTickCount();
                    if (m_tick - mTestSelectBeginTick > 1000)
                        mTestSelectFaceId = -1;
                    else if ((int)(m_tick - mTestSelectBeginTick) / 150 % 2 == 0) {
                        mulcolor.set(1, 0, 0, 1);
                    } else {
                        mulcolor.set(1, 1, 1, 1);
                    }
                }
            }
          if (mcboxtype == BOXTYPE_MCRING) {
              if (ZOOM_MODE != 1 && m_lastmcv != null && mIsTexPlayerFBO1) {
                  //画各面的源quad画面, 使用withfbo的
                  mTmpSuv1.set(item.srcface.mcvRect);
                  mTmpSuv1.mul(1f / model_mcv.mcvwidth, 1f / model_mcv.mcvheight);
                  mTmpSuv1.insy1();
                  mTmpSuv1.mul(mTileCount, 1);
                  mTmpQuad1.set(mTmpSuv1);
                  texId = mTexPlayerFBO1;
              } else {
                  mTmpQuad1.set(item.suv);
                  mTmpQuad1.mul(mTileCount, 1);
              }
              if (model_box.screen_dx != 0 && (item.outface.id == 5 || item.outface.id == 6)) {
                  //画两次
                  float diff = model_box.screen_dx / 360f;
                  TGtQuad tmpquad2 = mTmpQuad2;
                  tmpquad2.set(item.out);
                  tmpquad2.trans_x(-(1 - diff), diff);
                  g.getPlayer().getMcvRender().drawQuad(texId, tmpquad2,
                          mTmpQuad1, 1, 1.0f, mulcolor);
                  tmpquad2.set(item.out);
                  tmpquad2.trans_x(diff, 1 + diff);
                  g.getPlayer().getMcvRender().drawQuad(texId, tmpquad2,
                          mTmpQuad1, 1, 1.0f, mulcolor);
              } else {
                  g.getPlayer().getMcvRender().drawQuad(texId, item.out, mTmpQuad1,
                          1, 1.0f, mulcolor);
              }
            } else {
                TGtQuad tmpQuad1 = getLoopSuv(item);
                g.getPlayer().getMcvRender().drawQuad(texId, item.out,
                        tmpQuad1, 1, 1.0f, mulcolor);/*贴图循环*/
            }
        }
        drawCopyList(texId); //画多屏
    }

    int findOutfaceInDrawBuf(int outfaceid) {
        for (int i = 0; i < drawbuf.size(); i++) {
            if (drawbuf.get(i).outface.id == outfaceid)
                return i;
        }
        return -1;
    }

    int findSrcfaceInDrawBuf(int srcfaceid) {
        for (int i = 0; i < drawbuf.size(); i++) {
            if (drawbuf.get(i).srcface.id == srcfaceid)
                return i;
        }
        return -1;
    }

    void drawOut3DProj(int texId, int drawMode) {
        if (drawbuf == null)
            return;
        for (int i = 0; i < drawbuf.size(); i++) {
          if (drawbuf.get(i).srcface.usage == 0) {
            mTmpQuad2.set(drawbuf.get(i).outface.prevQuad1);
            mTmpQuad2.ins_y1();
            g.getPlayer().getMcvRender().drawQuad3(texId,
                    drawbuf.get(i).out.p,
                    mTmpQuad2.p, drawMode);
          }
        }
    }

    /* 计算镜头所含各面投影到屏幕后的包围框, 按画布大小归一化 */
    void calcMeshOutUV(McBoxLook look, TGtRect outRect) {
        EglRender render = g.getPlayer().getMcvRender();
        float canvasWidth = render.getCanvasWidth();
        float canvasHeight = render.getCanvasHeight();
    	calcMeshOutUV(look, outRect, render.getCamera(),
    	        canvasWidth, canvasHeight);
    }
    
	void calcMeshOutUV(McBoxLook look, TGtRect outRect, 
	       TGtCamera camera, float CanvasWidth, float CanvasHeight) {
        float x1 = 0, y1 = 0, x2 = 0, y2 = 0;
        boolean isfirst = true;
        for (int i = 0; i < drawbuf.size(); i++) {
          if (drawbuf.get(i).srcface.usage != 0 || look.face.indexOf(drawbuf.get(i).srcface.type) < 0)
              continue;
          if (drawbuf.get(i).outface.facemesh == null)
              continue;
          for (int k = 0; k < 4; k++) {
              PointF v = drawbuf.get(i).outface.mcvQuad.p[k];
              if (drawbuf.get(i).outface.facemesh.vbuf == null)
                  continue;
              camera.calcScreenPos(drawbuf.get(i).outface.facemesh.vbuf.p[k], mTmpPos);
              float x = mTmpPos.x;
              float y = mTmpPos.y;
              if (isfirst) {
                  x1 = x;
                  y1 = y;
                  x2 = x;
                  y2 = y;
                  isfirst = false;
              } else {
                  if (x < x1)
                      x1 = x;
                  if (x > x2)
                      x2 = x;
                  if (y < y1)
                      y1 = y;
                  if (y > y2)
                      y2 = y;
              }
          }
        }
        outRect.set(x1 / CanvasWidth, y1 / CanvasHeight, x2 / CanvasWidth, y2 / CanvasHeight);
	}	
	
    void drawMcv3DProj(int texId, RectF prevDisRect, int drawMode, float alpha, int lookindex) {
		McBoxLook lookInfo = getLookInfo(lookindex);
		if (lookInfo == null)
			return;
		drawMcv3DProj(texId, prevDisRect, drawMode, alpha, lookInfo);
    }

    void drawMcv3DProj(int texId, RectF prevDisRect, int drawMode, float alpha, McBoxLook look) {
    	EglRender render = g.getPlayer().getMcvRender();
        if (model_box == null || look == null)
    		return;
        render.setClipRect(null);
        if (mIsUseGL3D) {
            //记录一下当前(this.Look)的镜头的各面之外的uv
            if (model_box.mesh == null)
                return;
        	this.makeCamera(mMcvCamera, look, 0);
        	float scalex = render.getCanvasWidth()/ this.model_mcv.mcvwidth;
        	float scaley = render.getCanvasHeight() / this.model_mcv.mcvheight;
        	
        	if (look.boundmcv == null) {
        	    look.boundmcv = new TGtRect();
        	    getMcvBoundRect(look.face, look.boundmcv);
        	}
        	mTmpRect.set(look.boundmcv);
        	if (ZOOM_MODE == 1)
        	    mTmpRect.mul(scalex, scaley);
        	render.setClipRect(mTmpRect);
        	
            calcMeshOutUV(look, mTmpSuv1);
            float u1 = mTmpSuv1.left;
            float v1 = mTmpSuv1.top;
            float u2 = mTmpSuv1.right;
            float v2 = mTmpSuv1.bottom;

            if (u1 == u2 || v1 == v2)
        		return;
            
            if (prevDisRect == null) {
            	u2 = 1f / (u2-u1);
            	v2 = 1f / (v2-v1);
            	mTmpSuv1.setWH(-u1* u2,-v1* v2,u2,v2); 
            } else {
            	u2 = prevDisRect.width() / (u2-u1);
            	v2 = prevDisRect.height() / (v2-v1);
            	mTmpSuv1.setWH(-u1* u2 + prevDisRect.left,
            	        -v1* v2 + prevDisRect.top,u2,v2);
            }
        	for (int i = 0; i < drawbuf.size(); i++) {
        		 if (drawbuf.get(i).srcface.isOutFace()) {
        			DrawBuf curitem = drawbuf.get(i);
        			if (curitem.outface.facemesh == null || curitem.istmp)
        			    continue;
        			if (look.face.indexOf(curitem.outface.type) < 0)
        			    continue; //只画去到的那几个面

                	mTmpQuad1.set(curitem.srcface.mcvQuad);
                    if (ZOOM_MODE == 1)
                        mTmpQuad1.mul(scalex, scaley);
                    
                	TGt3DQuad vbuf = curitem.outface.facemesh.vbuf;
                	if (curitem.outvbuf0 != null)
                		vbuf = curitem.outvbuf0;
                	TGtQuad tmpquad1 = mTmpQuad1;
                	if (alpha < 1)
                	    drawMode = 3; //半透明
                	render.drawWallQuad(texId,
          	              tmpquad1.p, mTmpSuv1, drawMode,
          	              vbuf.p, null, 1.0f, null, null);
          		} 
        	}
        } else {
            if (drawbuf == null)
                return;
            for (int i = 0; i < drawbuf.size(); i++) {
              if (drawbuf.get(i).srcface.usage == 0) {
                  if (prevDisRect == null)
                      render.drawQuad3(texId, drawbuf.get(i).outface.mcvQuad.p,
                               drawbuf.get(i).outface.prevQuad1.p, (alpha < 1)?3:drawMode, alpha);
                  else {
                      mTmpQuad2.set(drawbuf.get(i).outface.prevQuad1);
                      for (int k = 0; k < 4; k++) {
                          mTmpQuad2.p[k].x *= prevDisRect.width();
                          mTmpQuad2.p[k].y *= prevDisRect.height();
                          mTmpQuad2.p[k].x += prevDisRect.left;
                          mTmpQuad2.p[k].y += prevDisRect.top;
                      }
                      render.drawQuad3(texId, drawbuf.get(i).outface.mcvQuad.p,
                          mTmpQuad2.p, (alpha < 1)?3:drawMode, alpha);
                  }
              }
            }
        }
    }
	public static class TDrawFace{
		int faceid;
		int texid;
		int color = -1;
		float alpha = 1;
	}

	//按当前视角设置相机
	void makeCamera(TGtCamera camTmp){
		if( g.getPlayer()==null ){
			return;
		}
		EglRender g2d = g.getPlayer().getMcvRender();
		float fov = mPrevCamaraFov;
		if( mCurLook!=null ){
			camTmp.setLook( mCurLook.eye, mCurLook.lookat );
			if( mCurLook.fov!=0 ){
				fov = mCurLook.fov;
			}
		}
		camTmp.initMatProject( g2d.getCanvasWidth(), g2d.getCanvasHeight(), fov,
				0, getCameraNearLen(), getCameraFarLen() );
		g2d.setCamera( camTmp );
	}


	//<editor-fold desc="轨道相机的距离">
	float getCameraNearLen() {
		float edge;
		if(mCurLook!=null){
			edge = 0.05f * sm.getAbsLength(mCurLook.eye, mCurLook.lookat);
		}else{
			//模型最大边长
			float big_len = getBoxMeshSize();
			float edge_scale = 0.2f;
			edge = big_len * edge_scale;
		}
		return edge;
	}

	float getCameraFarLen(){
		float big_len = getBoxMeshSize();
		if(mCurLook!=null){
			float distance = sm.getAbsLength(mCurLook.eye, mCurLook.lookat)*2.5f;
			//不能低于最大边长的3倍
			if(distance < big_len*3){
				distance = big_len*3;
			}
			return distance;
		}
		float distance = big_len * 5.0f;
		if (distance > 100) {
			distance = 100;
		}
		return distance;
	}
	//</editor-fold>


	void makeCamera( TGtCamera camTmp, McBoxLook look, float canvas_dy_ratio){
		EglRender g2d = g.getPlayer().getMcvRender();
		makeCamera( camTmp, look, g2d.getCanvasWidth(), g2d.getCanvasHeight(), canvas_dy_ratio );
	}
	void makeCamera( TGtCamera camTmp, McBoxLook look, float camera_w, float camera_h, float canvas_dy_ratio){
		if( g.getPlayer()==null ){
			return;
		}
		EglRender g2d = g.getPlayer().getMcvRender();
		float fov = mPrevCamaraFov;
		if( look!=null ){
			camTmp.setLook( look.eye, look.lookat );
			if( look.fov!=0 ){
				fov = look.fov;
			}
		}
		camTmp.initMatProject( camera_w, camera_h, fov, canvas_dy_ratio,
				getCameraNearLen(), getCameraFarLen() );
		g2d.setCamera( camTmp );
	}

	//通过outface找到本矩形的 srcquad,outquad
	DrawBuf findDrawBufByOutFace( int outface ){
		int i;
		for( i=0;i<drawbuf.size();i++ ){
			if( drawbuf.get(i).outface.id==outface ){
				return drawbuf.get(i);
			}
		}
		return null;
	}
	//通过画布face找到本矩形的 srcquad,outquad
	DrawBuf findDrawBufBySrcFace( int srcface ){
		int i;
		for( i=0;i<drawbuf.size();i++ ){
			if( drawbuf.get(i).srcface.id==srcface ){
				return drawbuf.get(i);
			}
		}
		return null;
	}

	void drawPrevBy3D( int outTexId, int canvas_w, int canvas_h){
		EglRender g2d = g.getPlayer().getMcvRender();
		int lightsrc = g2d.mLightSourceCount;
		g2d.mLightSourceCount = 0;
		int smode = g2d.mShadowMode;
		g2d.mShadowMode = 0;
		
		if( mcboxtype==BOXTYPE_MCBOX ){
			makeCamera( mPreviewCamera);
			drawPrevBy3D1( outTexId);
		}else if( mcboxtype!=BOXTYPE_MCRING && mcboxtype!=BOXTYPE_MCCNR && mcboxtype!=BOXTYPE_MCBALL && mcboxtype!=BOXTYPE_MCPIE) {
			McBoxLook curlook = getCurLook();
			float camera_w = g2d.getCanvasWidth();
			float camera_h = g2d.getCanvasHeight();
			float ref_fov = 0;
			if (mPreviewLookFrom != curlook) {
				mPreviewLookFrom = curlook;
				mPreviewLook.copyFrom(mPreviewLookFrom);

				//把box看成球，找一个最合适的fov
				ref_fov = getBestFov(model_box.mesh, mPreviewLook.getLookLen(), camera_w, camera_h);
				mPreviewLook.fov = ref_fov;
			}
			makeCamera(mPreviewCamera, mPreviewLook, 0.0f);
			drawPrevBy3D1(outTexId);
		}else {
			makeCamera( mPreviewCamera);
			drawPrevBy3D6( outTexId, canvas_w, canvas_h);
		}
		g2d.mLightSourceCount = lightsrc;
		g2d.mShadowMode = smode;
	}

	//画补面（copy_rect）
	void drawCopyList(int outtexid ){
		if( outtexid==0 ) return;
		if( m_lastmcv==null ) return;
		McvPage page = m_lastmcv.getCurPage();if( page==null ) return;
		if( page.copylist==null || page.copylist.size()==0 ) return;
		EglRender g2d = g.getPlayer().getMcvRender();
		TGtRect suv1 = mTmpSuv1;
		TGtQuad srcquad = mTmpQuad2;
		DrawBuf r2;
		int i,rot;
		for( i=0;i<page.copylist.size();i++ ){
			McvCopyRect it = page.copylist.get(i);
			getMcvSuv( it.srcRect, suv1 );
			srcquad.set( suv1 );
			if( it.rot!=0 ){
				srcquad.RotCW( it.rot );
			}
			rot = 0;
			r2 = findDrawBufByOutFace(it.destface);if( r2==null ) break;
			if( drawmode== McBoxDrawMode.emPrev && r2.outface.facemesh.vbuf!=null ) {
				g2d.draw3DQuad(outtexid, r2.outface.facemesh.vbuf.p, srcquad.p, rot, null);
			}
			if( drawmode== McBoxDrawMode.emOut ) {
				if( mcboxtype==BOXTYPE_MCRING && mIsTile ) {
					if( ZOOM_MODE!=1 && m_lastmcv!=null && mIsTexPlayerFBO1 ) {
						mTmpSuv1.set(r2.srcface.mcvRect);
						mTmpSuv1.mul( 1.0f/model_mcv.mcvwidth,1.0f/model_mcv.mcvheight);
						mTmpSuv1.insy1();
						mTmpSuv1.mul( mTileCount, 1.0f );
						mTmpQuad1.set(mTmpSuv1);
						g.getPlayer().getMcvRender().drawQuad( mTexPlayerFBO1, r2.out, mTmpQuad1, 1, 1.0f, r2.outface.mulcolor );
					}else {
						mTmpQuad1.set(r2.suv);
						mTmpQuad1.mul( mTileCount, 1.0f );
						g.getPlayer().getMcvRender().drawQuad( outtexid, r2.out, mTmpQuad1, 1, 1.0f, r2.outface.mulcolor );
					}
				}else {
					g2d.drawQuad( outtexid, r2.out, r2.suv, 1, 1.0f, r2.outface.mulcolor );
				}
			}
		}
	}


	//画box的部分照片（有可能是六个面，有可能是一个面）
	void drawPrevBy3D1( int outTexId ){
		if( g.getPlayer()==null ){
			return;
		}
		if (model_box.mesh == null) {
			return;
		}
		EglRender g2d = g.getPlayer().getMcvRender();
		int i;
		DrawBuf ptbuf;
		TGtQuad srcquad;
		for( i=0;i<drawbuf.size();i++ ){
			ptbuf = drawbuf.get( i );
			if( ptbuf.outface.facemesh==null ) continue;			//外部图片没有画面也没关系
			int face_id = ptbuf.outface.id;
			if (ptbuf.outface.isOutFace() && ((mIsAutoCopyFace == cfOne || mIsAutoCopyFace==cfRing) && mCopyFaceId != ptbuf.outface.id)) {
				if (mCopyFaceId>0) {
					DrawBuf ptbuf_auto = findDrawBufByOutFace(mCopyFaceId);
					if(mIsAutoCopyFace==cfRing){
						if(ptbuf.outface.id== 4){
							//mCopyFaceId引发的copy自动填充
							ptbuf_auto = findDrawBufByOutFace(3);
						}else if(ptbuf.outface.id== 3){
							ptbuf_auto = null;
						}
						else if(!ptbuf.outface.isRingFace()){
							continue;
						}
					}
					if(ptbuf_auto!=null) {
						g2d.draw3DQuad(outTexId, ptbuf.outface.facemesh.vbuf.p, ptbuf_auto.suv.p, 1, null);
						continue;
					}
				}
			}
			if( ptbuf.outface.isOutFace() && (mIsAutoCopyFace==cfSideFRT||mIsAutoCopyFace==cfSide) && face_id!= 5 && face_id!=2 && face_id!=3){
				int sideid = getSideFace(face_id);
                DrawBuf ptbuf_auto = findDrawBufByOutFace(sideid);
                if( ptbuf_auto!=null) {
					g2d.draw3DQuad(outTexId, ptbuf.outface.facemesh.vbuf.p, ptbuf_auto.suv.p, 1, null);
					continue;
				}
			}
			if( ptbuf.srcface.rot!=0 ){
				mTmp3dQuad.set( ptbuf.outface.facemesh.vbuf );
				mTmp3dQuad.RotCW( -ptbuf.srcface.rot );
				g2d.draw3DQuad(outTexId, mTmp3dQuad.p, ptbuf.suv.p, 1, null);
			}else {
				int move_start = 0;
				srcquad = getLoopSuv(ptbuf, move_start);
				g2d.draw3DQuad(outTexId, ptbuf.outface.facemesh.vbuf.p, srcquad.p, 0, null);
			}
		}
		drawCopyList(outTexId);
		if (g.isInEdit()){
			for( i=0;i<drawbuf.size();i++ ) {
				ptbuf = drawbuf.get(i);
				if (ptbuf.outface.facemesh == null) continue;
				g2d.draw3DQuadLine(mBoxBorderColor, ptbuf.outface.facemesh.vbuf.p, 3, null, mBoxBorderWidth);
			}
		}
		//画编辑模式下的编辑图标
		g.getPlayer().drawEditIcon();
	}

	//轮播图buf的uv
	TGtQuad getLoopSuv(DrawBuf ptbuf){
		return getLoopSuv(ptbuf, 0);
	}
	TGtQuad getLoopSuv(DrawBuf ptbuf, int check_movex) {
		TGtQuad srcquad;
		DrawBuf curbuf;
		srcquad = ptbuf.suv;
		if (mLoopFaceList != null && mLoopFaceTimeOut != 0 && mLoopFaceList.length != 0) {
			//轮询face
			int i = 0;
			long tick = sa.GetTickCount();
			if (mLastLoopBeginTick == 0) {
				mLastLoopBeginTick = tick;
			}
			long left_ms = tick - mLastLoopBeginTick;
			if(left_ms > mLoopFaceTimeOut){
				sa.ps("tick=%d loopbegin=%d index=%d",tick, mLastLoopBeginTick, mLoopFaceIndex+1);
				mLastLoopBeginTick = tick;
				mLoopFaceIndex++;
			}
			//记录的序列中找自己
			if(m_oldmodel ==null ) {
				for (i = 0; i < mLoopFaceList.length; i++) {
					if (mLoopFaceList[i] == ptbuf.srcface.id){
						//drawbuf里面找得到
						int target_idx;
						int old_search_fid;
						target_idx = i+mLoopFaceIndex;
						target_idx = target_idx%mLoopFaceList.length;
						old_search_fid = mLoopFaceList[target_idx];
						int old_buf_idx = findSrcfaceInDrawBuf(old_search_fid);
						if(old_buf_idx>=0) {
							curbuf = drawbuf.get(old_buf_idx);
							if(curbuf!=null){
								srcquad = curbuf.suv;
							}
							break;
						}
					}
				}
			}
			else{
				//按照序列找uv
				int target_idx = mLoopFaceIndex + check_movex;
				target_idx = target_idx%mLoopFaceList.length;
				int lindex = mLoopFaceList[target_idx];
				//找到目标的uv范围
				McBoxModel.FaceInfo srcface = m_oldmodel.findFace(lindex);
				if(srcface!=null){
					srcquad = mTmpQuadSuv2;
					srcquad.set( srcface.mcvRect );
					srcquad.mul( 1.0f/g.getPlayer().getFBO1Width(),1.0f/g.getPlayer().getFBO1Height() );
					srcquad.ins_y1();
				}
			}
		}
		return srcquad;
	}


	//画box的部分照片（有可能是六个面，有可能是一个面）
	void drawPrevBy3D6( int outTexId, int canvas_w, int canvas_h){
		if( g.getPlayer()==null ){
			return;
		}
		if (model_box.mesh == null) {
			return;
		}
		EglRender g2d = g.getPlayer().getMcvRender();
		g2d.setDrawMesh_UseVColor(false);

		if(mcboxtype == BOXTYPE_MCPIE ) {
			g2d.mDrawMesh_color0 = 0xffffffff;
			g2d.mDrawMesh_color1 = 0xff202020;
			g2d.mDrawMesh_color2 = 0xffffffff;
			g2d.mDrawMesh_color3 = 0xff404040;
		}else {
			g2d.mDrawMesh_color0 = 0xffc0c0c0;
			g2d.mDrawMesh_color1 = 0xffffffff;
			g2d.mDrawMesh_color2 = 0xff808080;
			g2d.mDrawMesh_color3 = 0xffffffff;
		}
		g2d.setZEnable(true);
		for(int i=0;i<drawbuf.size();i++) {
			DrawBuf ptbuf = drawbuf.get(i);
			if (ptbuf.outface == null || ptbuf.outface.facemesh == null || ptbuf.outface.facemesh.mesh3d == null ) {
				continue;
			}
			if(ptbuf.outface.usage == 5) {
				//外立面
				g2d.drawMesh(0, ptbuf.outface.facemesh.mesh3d, null, 0, null);
			}else if(ptbuf.srcface==null){
				//纯黑
				g2d.mDrawMesh_color0 = 0xff000000;
				g2d.mDrawMesh_color1 = 0xff000000;
				g2d.mDrawMesh_color2 = 0xff000000;
				g2d.mDrawMesh_color3 = 0xff000000;
				g2d.drawMesh(0, ptbuf.outface.facemesh.mesh3d, null, 0, null);
				g2d.mDrawMesh_color0 = 0xffc0c0c0;
				g2d.mDrawMesh_color1 = 0xffffffff;
				g2d.mDrawMesh_color2 = 0xff808080;
				g2d.mDrawMesh_color3 = 0xffffffff;
			}
			else {
				float[] rot_world = null;
				if(model_box.screen_dx!=0) {
					rot_world = sm.getm1();
					sm.matInitRotate(rot_world, model_box.screen_dx, 0f, 1f, 0f );
				}
				if( ZOOM_MODE !=1 && m_lastmcv!=null && mIsTexPlayerFBO1){
					mTmpSuv1.set(ptbuf.srcface.mcvRect);
					mTmpSuv1.mul( 1.0f/model_mcv.mcvwidth,1.0f/model_mcv.mcvheight);
					mTmpSuv1.insy1();
					mTmpSuv1.mul( mTileCount, 1.0f );
					checkMoveUV(mTmpSuv1);
					g2d.drawMesh( mTexPlayerFBO1, ptbuf.outface.facemesh.mesh3d, mTmpSuv1, 0, rot_world );
				}else {
					TGtQuad srcquad = getLoopSuv(ptbuf, i);
					srcquad.torect(mTmpSuv1);
					mTmpRect.set(mTmpSuv1);
					mTmpRect.mul(canvas_w, canvas_h);
					mTmpSuv1.mul(mTileCount, 1.0f);
					checkMoveUV(mTmpSuv1);
					g2d.drawMesh( outTexId, ptbuf.outface.facemesh.mesh3d, mTmpSuv1, 0, rot_world );
				}
			}
		}
		//画编辑模式下的编辑图标
		g.getPlayer().drawEditIcon();
		g2d.setMeshColorWhite();
	}

	boolean checkMoveUV(TGtRect uv654){
        if (mcboxtype == BOXTYPE_MCBALL && m_du!=0) {
            //	左右移动参数, 大于1或小于-1取余数
            float norm_left_du = (int) m_du;
            float rotdu = m_du - norm_left_du;
            uv654.move(rotdu, 0);
			return true;
        }
		return false;
	}

	void setRotdu(float du){
	    m_du = du;
    }
	void draw3DProjMesh(int outTexId){
		draw3DProjMesh(outTexId, mCurLook, true );
	}
	void draw3DProjMesh(int outTexId, McBoxLook dynamic_look, boolean update_camera){
		if( dynamic_look ==null) {
			return;
		}
		if (model_box.mesh == null) {
			return;
		}
		if( update_camera) {
			makeCamera(mOutCamera, dynamic_look, 0);
		}
		int i;
		DrawBuf ptbuf;
		EglRender g2d = g.getPlayer().getMcvRender();
		for( i=0;i<drawbuf.size();i++ ) {
			ptbuf = drawbuf.get(i);
			if (ptbuf.outface.facemesh == null || dynamic_look.face.indexOf(ptbuf.srcface.type)<0) {
				continue;
			}
            if(drawbuf.get(i).srcface.usage==0) {
				mTmpSuv1.set(0, 1, 1, 0 );
				TGtColor mulcolor1 = ptbuf.outface.getMulColor();
				FaceColor find = findUserColor(ptbuf.outface.id);//从界面选的颜色
				if(find!=null){
					mulcolor1 = find.mulcolor;
				}
				if( g.isInEditApp()){
					mulcolor1 = null;
				}
				mTmpQuad1.set(drawbuf.get(i).out.p);
				mTmpQuad1.move(g.getPlayer().getOutOffsetX(), 0);
				g2d.drawWallQuad(outTexId, mTmpQuad1.p, mTmpSuv1, 0, ptbuf.outface.facemesh.vbuf.p, null, 1.0f, mulcolor1, null);
			}
		}
	}

	public McBoxDrawMode getDrawMode(){
		return drawmode;
	}

	void drawBackground(int color){
		EglRender g2d = g.getPlayer().getMcvRender();
		if( mIsCrossFace==false ) {
			g2d.drawColor(null, color);
			return;
		}
		if(model_mcv==null ) {return;}
		int i;
		float zoomX = g2d.getCanvasWidth() / model_mcv.mcvwidth;
		float zoomY = g2d.getCanvasHeight() / model_mcv.mcvheight;
		for (i = 0; i < model_mcv.faces.size(); i++) {
			if (model_mcv.faces.get(i).isOutFace()) {
				mTmpQuad1.set(model_mcv.faces.get(i).mcvQuad);
				if (ZOOM_MODE == 1) {
					mTmpQuad1.mul(zoomX, zoomY);
				}
				g2d.drawQuadColor(mTmpQuad1.p, color);
			}
		}
	}

	void drawFace( int facetype, int texid, int color, float alpha ){
		if(model_mcv==null ) {return;}
		EglRender g2d = g.getPlayer().getMcvRender();
		McvCanvas gc = g.getPlayer().getCanvas();
		McBoxModel.FaceInfo face = model_mcv.findFace(facetype);if( face==null ) return;
		if (texid!=0) {
			g2d.setDrawRectEx( alpha );
			g2d.setDrawMulColor( color );
			gc.drawRect( texid, face.mcvRect, null, 3 );
			g2d.setDrawRectEx( 1.0f );
			g2d.setDrawMulColor( 0xffffffff );
		}else {
			g2d.drawColor(  face.mcvRect, color);
		}
	}
	void drawFace( ArrayList<TDrawFace> drawfaces, int texid ){
		for( int i=0;i<drawfaces.size();i++ ){
			TDrawFace it = drawfaces.get(i);
			drawFace( it.faceid, it.texid, it.color, it.alpha );
		}
	}

	//画look能看到的外部面
	void drawFrontFace( int tex, int color, float alpha, McBoxLook fromcamera ){
		if( fromcamera==null || model_mcv==null) {return;}
		int i;
		EglRender g2d = g.getPlayer().getMcvRender();
		McvCanvas gc = g.getPlayer().getCanvas();
		McBoxModel.FaceInfo face;
		for( i=0;i<model_mcv.faces.size();i++ ){
			face = model_mcv.faces.get(i);
			if (face.isOutFace()==false || fromcamera.face.indexOf(face.type)<0 ){
				continue;
			}
			g2d.setDrawRectEx( alpha );
			g2d.setDrawMulColor( color );
			gc.drawRect( tex, face.mcvRect, null, 3 );
			g2d.setDrawRectEx( 1.0f );
			g2d.setDrawMulColor( 0xffffffff );
		}
	}

    public boolean isDrawToMcv () {
        return mIsDrawToMcv;
    }

    void drawFrontFaceColor(int facecolorid, float alpha,McBoxLook look) {
        drawFrontFace(g.getPlayer().getMcvRender().getColorTexWhite(),facecolorid,alpha,look);
    }

    //画不在当前look里的面，纹理取自对应面（或其邻面）的suv。
    void draw3DBackFaceTex(int texid, float alpha, boolean invX) {
        int brightColor = DrawUtils.MulColor(-1,1.2f,false);
        int darkColor = DrawUtils.MulColor(-1,0.75f,false);
        McBoxLook look = getCurLook();
        if (look == null || model_mcv == null)
            return;
        if (model_box == null || model_box.mesh == null)
            return;
        EglRender mcvr = g.getPlayer().getMcvRender();
        g.getPlayer().getCanvas();
        TGtQuad q1 = mTmpQuad1;
        TGt3DQuad quad = mTmp3dQuad;
        for (int i = 0; i< model_box.mesh.facelist.size(); i++) {
            McBoxFace f = model_box.mesh.facelist.get(i);
            if (f.faceinfo != null && look.face.indexOf(f.faceinfo.type) >= 0)
                continue;
            quad.set(f.vbuf);
            if (mcboxtype == BOXTYPE_MCBAR) {
                quad.mul(1.0f/ mTileCount,1,1);
            }
            int faceid = f.faceid;
            int c;
            if (faceid == 1 || faceid == 2)
                c = brightColor;
            else if (faceid == 3 || faceid == 4)
                c = darkColor;
            else
                c = -1;
            DrawBuf buf = findDrawBufByOutFace(faceid);
            if (buf == null) {
                int sideFace = getSideFace(faceid);
                if (sideFace <= 0)
                    continue;
                buf = findDrawBufByOutFace(sideFace);
                if (buf == null)
                    continue;
            }
            q1.set(buf.suv);
            if (invX) {
                q1.invX();
            }
            mcvr.draw3DQuad(texid, quad.p, q1.p, 0, null, alpha, c);
        }
    }

    //用纯色画不在当前look里的面。
    void draw3DBackFaceColor(int color, float alpha) {
        int brightColor = DrawUtils.MulColor(color,1.2f,false);
        int darkColor = DrawUtils.MulColor(color,0.75f,false);
        McBoxLook look = getCurLook();
        if (look == null || model_mcv == null)
            return;
        if (model_box == null || model_box.mesh == null)
            return;
        EglRender mcvr = g.getPlayer().getMcvRender();
        g.getPlayer().getCanvas();
        TGt3DQuad quad = mTmp3dQuad;
        for (int i = 0; i< model_box.mesh.facelist.size(); i++) {
            McBoxFace f = model_box.mesh.facelist.get(i);
            if (f == null)
                continue;
            if (f.faceinfo != null && look.face.indexOf(f.faceinfo.type) >= 0)
                continue;
            int faceid = f.faceid;
            quad.set(f.vbuf);
            if (mcboxtype == BOXTYPE_MCBAR) {
                quad.mul(1.0f/ mTileCount,1,1);
            }
            mcvr.setDrawRectEx(alpha);
            int c;
            if (faceid == 1 || faceid == 2)
                c = brightColor;
            else if (faceid == 3 || faceid == 4)
                c = darkColor;
            else
                c = color;
            mcvr.draw3DQuad(mcvr.getColorTexWhite(), quad.p, null, 0, null, alpha, c);
        }
    }

    public void setDrawmode(McBoxDrawMode drawmode) {
        this.drawmode = drawmode;
    }

    public McBoxDrawMode getDrawmode() {
        return drawmode;
    }

    public boolean beginDrawToMcv(McBoxLook look,int bgc,boolean clearDepth) {
        if (this.model_mcv == null) {
            return false;
        }
        if (look == null) {
            look = this.getCurLook();
        }
        if (m3dlayerLook == null) {
            m3dlayerLook = new McBoxLook();
        }
        m3dlayerLook.copyFrom(look);

        EglRender mcvr = g.getPlayer().getMcvRender();
        this.oldfbo = mcvr.getFramebuffer();

        if ( McBoxMgr.mcboxtype == BOXTYPE_MCCNR ) {
            float bgw,bgh;
            if (model_mcv != null) {
                bgw = getMcvWidth();
                bgh = getMcvHeight();
            }else {
                bgw = g.getPlayer().getFBO1Width();
                bgh = g.getPlayer().getFBO1Height();
            }
            float resw = 1280,resh;
            float ratio;
            if (this.model_box!=null && this.model_box.mesh!=null && mCurLook != null) {
                TGtRect orgrec = new TGtRect();
                TGtRect suvrec = new TGtRect();
                g.getPlayer();
                McvPlayer.mMcBoxMgr.getOutface3DLineUV(orgrec);
                ratio = orgrec.width() / orgrec.height();
                if (ratio >= 1) {
                    resh = bgw / ratio;
                    resw = bgw;
                }else {
                    resw = bgh * ratio;
                    resh = bgh;
                }
                g.getPlayer();
                m3dlayerLook.fov = McvPlayer.mMcBoxMgr.getBestFov(mCurLook, resw, resh, 0.2f);
            }else {
                ratio = 0;
                resh = 1280;
            }
            if (ratio == 0) {
                //没有外面的宽高比时，按盒子尺寸估算，限定在0.5~1.5之间。
                float initbili = (float) ((this.model_box.face_size3.width + this.model_box.face_size3.depth) / 2) / this.model_box.face_size3.height;
                if (initbili > 1.5f) initbili = 1.5f;
                if (initbili < 0.5f) initbili = 0.5f;
                if (initbili >= bgw / bgh) {
                    bgh = bgw / initbili;
                }else {
                    bgw = bgh * initbili;
                }
            }else {
                bgw = resw;
                bgh = resh;
            }
            float scale;
            if (McvPlayer.is3588() && bgw < 2000 && bgh < 2000) {
                scale = 2;
            }else {
                scale = 1;
            }
            m3dLayerWidth = (int)(bgw*scale);
            m3dLayerHeight = (int)(bgh*scale);
            int d = 16;
            if (m3dLayerWidth%d !=0) {
                m3dLayerWidth = m3dLayerWidth-m3dLayerWidth%d +d;
            }
            if (m3dLayerHeight%d !=0) {
                m3dLayerHeight = m3dLayerHeight-m3dLayerHeight%d +d;
            }
            if (m3dLayerWidth>4096) m3dLayerWidth=4096;
            if (m3dLayerHeight>4096) m3dLayerHeight=4096;
        }

        int fboWidth = m3dLayerWidth;
        int fboHeight = m3dLayerHeight;
        if (fboWidth ==0)
            return false;

        if (McBoxMgr.mcboxtype == BOXTYPE_MCBAR && this.mTileCount>1) {
            fboWidth = (int)((float)fboWidth/this.mTileCount);
        }

        if (mFBO3DLayer!=null) {
            if (mFBO3DLayer.getFboWidth() != fboWidth ||
                    mFBO3DLayer.getFboHeight() != fboHeight)
                {mFBO3DLayer.freeFBO();mFBO3DLayer = null;}
        }
        if (mFBO3DLayer==null) {
            mFBO3DLayer = new EglFBO();
            mFBO3DLayer.initFBO(fboWidth,fboHeight,true);
        }
        mFBO3DLayer.beginFBO();

        mcvr.setClipRect(null);

        EglRender.getColor4(bgc,vdef);
        GlWrapper.glClearColor(vdef[0],vdef[1],vdef[2],vdef[3]);
        if (clearDepth) {
            GlWrapper.glClearDepthf(1.0f);
            GlWrapper.glClear(GLES30.GL_DEPTH_BUFFER_BIT| GLES30.GL_COLOR_BUFFER_BIT);
        }else {
            GlWrapper.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        }

        oldcamera1 = mcvr.getCamera();
        oldlook = this.getCurLook();
        oldspec = oldcamera1!=null?oldcamera1.getAspec():0;
        makeCamera(mOutCamera,m3dlayerLook,0);

        mIsDrawToMcv = true;
        return true;
    }

    public void endDrawToMcv(int bgcolor) {
        mIsDrawToMcv = false;
        if (m3dlayerLook == null)
            return;
        mFBO3DLayer.endFBO();
        EglRender mcvr = g.getPlayer().getMcvRender();

        g.getPlayer().getMcvRender().setClipRect(null);
        float dstwidth = mFBO3DLayer.getFboWidth();
        float dstheight = mFBO3DLayer.getFboHeight();
        float aspespec = dstwidth / dstheight;
        if (g.getPlayer().getFBOTexId()!=0)
        {
            g.getPlayer().bindFBO1();
            TGtRect suv = mTmpSuv1;
            suv.set(0, 1, 1, 0);
            float rawaspec = aspespec;
            if (McBoxMgr.mcboxtype == BOXTYPE_MCBAR && mIsTile) {
                rawaspec = aspespec*mTileCount;
            }
            makeCamera(mMcvCamera,m3dlayerLook,rawaspec);
            float scalex,scaley;
            scalex = mcvr.getCanvasWidth() / model_mcv.mcvwidth;
            scaley = mcvr.getCanvasHeight() / model_mcv.mcvheight;
            if (McBoxMgr.mcboxtype == BOXTYPE_MCCNR)
            {
                for(int f=0;f<drawbuf.size();f++) {
                    if (drawbuf.get(f).srcface == null)
                        continue;
                    if (!drawbuf.get(f).srcface.isOutFace())
                        continue;
                    DrawBuf buf = drawbuf.get(f);
                    if (m3dlayerLook.face.indexOf(buf.outface.type)<0)//在缓冲区中排除不在当前盒子里的面
                        continue;
                    if (buf.outface.facemesh != null) {
                        if (buf.outface.facemesh.quadlist != null) {
                            int num = buf.outface.facemesh.quadlist.size();
                            for (int j=0;j<num;j++) {
                                TGt3DQuad qo = buf.outface.facemesh.quadlist.get(j);
                                TGtQuad qsuv = buf.outface.facemesh.suvlist.get(j);
                                for (int i=0;i<4;i++) {
                                    mTmpQuad1.p[i].x = buf.srcface.mcvRect.left
                                            + qsuv.p[i].x * buf.srcface.mcvRect.width();
                                    mTmpQuad1.p[i].y = buf.srcface.mcvRect.top
                                            + qsuv.p[i].y * buf.srcface.mcvRect.height();
                                }
                                mcvr.drawWallQuad(mFBO3DLayer.getFBOTexId(),
                                        mTmpQuad1.p,
                                        suv, bgcolor,
                                        qo.p, null, 1, null, mMcvCamera);
                            }
                        }
                    }
                }
            }else
            {
                for(int f=0;f<drawbuf.size();f++) {
                    if (!drawbuf.get(f).srcface.isOutFace())
                        continue;
                    DrawBuf buf = drawbuf.get(f);
                    if ( (buf.outface.facemesh != null ) && m3dlayerLook.face.indexOf(buf.outface.type)>=0 && !buf.istmp){
                        mTmpQuad1.set(buf.srcface.mcvQuad);
                        if (ZOOM_MODE==1){
                            mTmpQuad1.mul(scalex,scaley);
                        }
                        if (buf.outvbuf0 != null) {
                            mcvr.drawWallQuad(mFBO3DLayer.getFBOTexId(),
                                    mTmpQuad1.p,
                                    suv, bgcolor,
                                    buf.outvbuf0.p,
                                    null, 1, null, mMcvCamera);
                        }else if (buf.outface.facemesh.vbuf != null) {
                            mcvr.drawWallQuad(mFBO3DLayer.getFBOTexId(),
                                    mTmpQuad1.p,
                                    suv, bgcolor,
                                    buf.outface.facemesh.vbuf.p,
                                    null, 1, null, mMcvCamera);
                        }
                    }
                }
            }
        }
        mcvr.bindFramebuffer(this.oldfbo);
        if (oldcamera1 !=null)
            makeCamera(oldcamera1,oldlook,oldspec);
    }

    void pauseDrawToMcv() {
        if (mFBO3DLayer == null)
            return;
        if ( !mIsDrawToMcv)
            return;
        EglRender mcvr = g.getPlayer().getMcvRender();
        mFBO3DLayer.endFBO();
        mcvr.bindFramebuffer(this.oldfbo);
        if (oldcamera1 !=null)
            makeCamera(oldcamera1,oldlook,oldspec);
        mcvr.setClipRect(null);
    }

    void resumeDrawToMcv() {
        if (mFBO3DLayer == null)
            return;
        EglRender mcvr = g.getPlayer().getMcvRender();
        makeCamera(mOutCamera,m3dlayerLook,0);
        mIsDrawToMcv = true;
        mFBO3DLayer.beginFBO();
        mcvr.setClipRect(null);
    }

    public int getMcvWidth() {
        if (model_mcv ==null)
            return 768;
        return model_mcv.mcvwidth;
    }

    public int getMcvHeight() {
        if (model_mcv ==null)
            return 576;
        return model_mcv.mcvheight;
    }

    public boolean isCrossFace() {
        return mIsCrossFace;
    }

    //把全景图片屏幕坐标系的点，对应到mcv坐标系上。
    public PointF getMcvPosInPreview(float posprevX,float posprevY) {
        if (this.model_box == null)
            return null;
        if (mIsUseGL3D && model_mcv!=null) {
            McBoxMgr mboxmgr = g.getPlayer().mMcBoxMgr;
            if (!mboxmgr.getRayFromScreen(posprevX,posprevY,rayPickInfo.dir))
                return null;
            rayPickInfo.eye.set(g.getPlayer().getMcvRender().getCamera().eye);
            PointF midpos = new PointF();
            float lastlen = 0;
            boolean bFindit = false;
            for (int i = 0; i< this.model_box.faces.size(); i++) {
                if (!this.model_box.faces.get(i).isOutFace())
                    continue;
                McBoxModel.FaceInfo info1 = this.model_box.faces.get(i);
                McBoxModel.FaceInfo info2 = this.model_mcv.findFace(info1.id);
                if (null != info2 && info1.facemesh!=null && info1.facemesh.vbuf!=null) {
                    if (info1.facemesh.vbuf.checkPick(rayPickInfo,info2.mcvQuad.p)) {
                        if (!bFindit || rayPickInfo.picklen<lastlen) {
                            lastlen = rayPickInfo.picklen;
                            midpos.x = rayPickInfo.outuv.x; midpos.y = rayPickInfo.outuv.y;
                            bFindit = true;
                        }
                    }
                }
            }
            if (!bFindit)
                return null;
            return midpos;
        }else
        {
            if (posprevX < mPrevRect.left || posprevX > mPrevRect.right || posprevY < mPrevRect.top || posprevY > mPrevRect.bottom)
                return null;

            float px,py;
            px = (posprevX - mPrevRect.left)/mPrevScale; //将屏幕坐标换算为原始图片坐标
            py = (posprevY - mPrevRect.top)/mPrevScale;

            for (int i=0;i<model_box.faces.size();i++) {
                if (!model_box.faces.get(i).isOutFace()) //排除盒内的面
                    continue;
                McBoxModel.FaceInfo info = model_box.faces.get(i);
                PointF uv = sm.getQuadUV(info.prevQuad.p,px,py);
                if ((uv.x>=0 && uv.x < 1) &&
                        (uv.y>=0&&uv.y<1))
                {
                    PointF uv2 = sm.calcUV2(info.mcvQuad.p,uv.x,uv.y);
                    sa.dbg("click face[%s]uv(%.2f,%.2f) mcv=%.0f,%.0f",info.type,uv.x,uv.y,uv2.x,uv2.y);
                    return uv2;
                }
            }
            return null;
        }
    }
    public boolean getPrevPosInMcv(float x, float y, int defaultid, ClickPos click) {
        if (model_mcv == null) {
            return false;
        }
        McBoxModel.FaceInfo face = null;
        for (int i = 0; i< model_mcv.faces.size(); i++) {
            if (!model_mcv.faces.get(i).isOutFace()) {
                continue;
            }
            McBoxModel.FaceInfo f2 = model_mcv.faces.get(i);
            if (f2.mcvRect.contains(x,y)) {
                face = f2;
                break;
            }
        }
        if (face==null)
            if (defaultid!=0) {
                face = model_mcv.findFace(defaultid);
            }
        if (getDrawMode() == McBoxDrawMode.emMcv) {
            //仅mcv时
            if (mDrawRect==null)
                return false;
            if (face == null) {
                click.faceid = 0;
            }else {
                click.faceid = face.id;
            }
            click.x = mDrawRect.left + x/model_mcv.mcvwidth* mDrawRect.width();
            click.y = mDrawRect.top + y/model_mcv.mcvheight* mDrawRect.height();
        } else {
            if (face == null)
                return false;
            if (mcboxtype == BOXTYPE_MCCNR) {
                if (model_box!=null) {
                    face = model_box.findFace(face.id);
                    if (face==null)
                        return false;
                }
            }
            if (!this.getPrevPosInFace(face,x,y,click)) {
                return false;
            }
        }

        return true;
    }

    //按面内uv求预览屏幕上的位置。
    boolean getPrevPosInFace(McBoxModel.FaceInfo face, float x, float y, ClickPos click) {
        float u = (x - face.mcvRect.left) / face.mcvRect.width();
        float v = (y - face.mcvRect.top) / face.mcvRect.height();
        if (mIsUseGL3D) {
            if (!face.calcPosByUV(mTmpPos, u, v))
                return false;
            g.getPlayer().getMcvRender().mCamera.calcScreenPos(mTmpPos, mTmpPos2);
            click.x = mTmpPos2.x;
            click.y = mTmpPos2.y;
            click.faceid = face.id;
        }else {
            PointF pt = sm.calcUV2(face.prevQuad.p, u, v);
            pt.x *= mPrevScale;
            pt.y *= mPrevScale;
            pt.x += mPrevRect.left;
            pt.y += mPrevRect.top;
            click.x = pt.x;
            click.y = pt.y;
            click.faceid = face.id;
        }
        return true;
    }

    public boolean getPreviewRectUV (TGtRect rect,TGtRect rectout) {
        EglRender mccr = g.getPlayer().getMcvRender();
        if (mccr.mCamera ==null)
            return false;
        float w = mccr.mCamera.getScreenwidth();
        float h = mccr.mCamera.getScreenheight();
        getPrevPosInMcv(rect.left, rect.top, 0, mClickPos);
        rectout.left = mClickPos.x / w;
        rectout.top = mClickPos.y / h;
        getPrevPosInMcv(rect.right, rect.bottom, 0, mClickPos);
        rectout.right = mClickPos.x / w;
        rectout.bottom = mClickPos.y / h;
        return true;
    }

    public McBoxModel findModelInfo(String modelname)
    {
        if(modelname == null || modelname.length() == 0)
            return null;

        for(int i = 0; i < mModelList.size(); i ++) {
            if(mModelList.get(i).model.equals(modelname))
                return mModelList.get(i);
        }
        return null;
    }

    public boolean findClicklayers(McvPage page, int x, int y, ArrayList<McvLayer> list)
    {
        int i;
        list.clear();

        //如果是内容打印出来的布局，允许多个图层同时存在，只要在同一个间格（corner）中的图层也可以一起被选中
        if(model_mcv==null) return false;
        McBoxModel.FaceInfo clickface = null;
        for(i = 0; i < model_mcv.faces.size(); i ++){
            if(model_mcv.faces.get(i).isOutFace())
            {
                McBoxModel.FaceInfo face = model_mcv.faces.get(i);
                if(face.mcvRect.contains(x, y)){
                    clickface = face;
                    break;
                }
            }
        }
        if(clickface == null) return false;

        for(i = model_mcv.faces.size() - 1; i >= 0; i --)
        {
            McBoxModel.FaceInfo face = model_mcv.faces.get(i);
            if(face.usage == 0 ||  face.usage == 4) continue;
            if(face.putmode == 0) continue;
            if (face.type.indexOf(clickface.type) < 0) continue;
            for (int j = 0; j < face.subface.size(); j++) {
                if (face.subface.get(j).mainface == clickface) {
                    float fx = face.subface.get(j).mcvQuad.p[0].x;
                    float fy = face.subface.get(j).mcvQuad.p[0].y;
                    float _x = x - clickface.mcvQuad.p[0].x;
                    float _y = y - clickface.mcvQuad.p[0].y;
                    int sx, sy;

                    if (face.subface.get(j).rot != 90) {
                        sx = (int) (fx + _x);
                        sy = (int) (fy + _y);
                    } else {
                        sx = (int) (fx + clickface.mcvRect.height() - _y);
                        sy = (int) (fy + _x);
                    }

                    findClicklayers1(page, sx, sy, list);
                }
            }
        }
        findClicklayers1(page, x, y, list);
        if(list.size()>0)
            return true;
        else
            return false;
    }

    public void findClicklayers1(McvPage page, int x, int y, ArrayList<McvLayer> lay)
    {
        int i;
        McvObj minobj = null;

        int size = page.layerlist.size();
        if(size == 0) return;
        McvLayer layer = null;

        int truefaceId;
        for(i=size-1; i>=0; i--)
        {
            layer = page.layerlist.get(i);
            McvObj obj = layer.obj;
            if(!layer.isShow || obj.visible==0 || obj.isHide()) continue;

            if(obj.proj3d != 0){
                McBoxLook look = this.getLookInfo(obj.proj3d-1);
                if(look == null) continue;
                for(truefaceId = 0; truefaceId < model_mcv.faces.size(); truefaceId++){
                    if(!model_mcv.faces.get(truefaceId).isOutFace()) continue;
                    if(look.face.indexOf(model_mcv.faces.get(truefaceId).type) < 0) continue;
                    if(model_mcv.faces.get(truefaceId).mcvRect.contains(x, y)){
                        lay.add(layer);
                        if(minobj == null) minobj = obj;
                        break;
                    }
                }
                continue;
            }

            boolean enabled = x>=obj.left&&x<obj.left+obj.width;
            if(enabled) enabled = y>=obj.top&&y<obj.top+obj.height;
            if(!enabled) continue;

            if(minobj!=null){
                //如果包含在允许范围内的其他对象中，则可以支持同时选中多图层
                if(sa.isCrossRect(minobj.clientRect, obj.clientRect, 8))
                    lay.add(layer);
                continue;
            }
            lay.add(layer);
            minobj = obj;
        }
    }
    //根据mcv点坐标找到该点对应的面
    public McBoxModel.FaceInfo findClickFaceByMcvPos(float x, float y)
    {
        if(model_mcv == null) return null;
        for(int i = 0; i < model_mcv.faces.size(); i ++){
            if(model_mcv.faces.get(i).isOutFace()){
                McBoxModel.FaceInfo face = model_mcv.faces.get(i);
                if(face.mcvRect.contains(x, y))
                    return face;
            }
        }
        return null;
    }

    //根据mcv点坐标找到该点对应的面
    public McBoxModel.FaceInfo findNearestFaceByMcvPos(float x, float y)
    {
        if(model_mcv == null) return null;
        int miniface=-1;
        float len,minlen = 0;
        for(int i = 0; i < model_mcv.faces.size(); i ++){
            if(model_mcv.faces.get(i).isOutFace()){
                McBoxModel.FaceInfo face = model_mcv.faces.get(i);
                if(face.mcvRect.in(x,y))    //如果点在某一个面内
                    return face;

                len = sm.getLength(face.mcvRect.getCenterX(), face.mcvRect.getCenterY(), x, y);
                if(miniface < 0 || len < minlen){
                    minlen = len;
                    miniface = i;
                }
            }
        }
        if(miniface < 0) return null;
        return model_mcv.faces.get(miniface);
    }
    public enum IconEditType{
        emNull,
        emMove,
        emSize,
        emRot,
        emDel,
        emDrag,
        emDragTop,
        emDragBottom,
        emDragLeft,
        emDragRight
    };
    public TGtRect getDrawRect(){
        return mDrawRect;
    }
    public float getPrevScale(){
        if(drawmode == McBoxDrawMode.emMcv)
            return mPrevScale2D;
        else if(drawmode == McBoxDrawMode.emPrev)
            return mPrevScale;
        return 1.0f;
    }

    public IconEditType findClickIcon(float x, float y, float r){
        int i;
        int minid=-1;
        float minrange = 0;
        if(r != 0){	//如果有点击范围，则找到最匹配的
            RectF dstrect;
            for(i = 0; i < IconEditlist.size(); i ++){
                if(!IconEditlist.get(i).visible) continue;

                dstrect = IconEditlist.get(i).drawrect;
                float xc = dstrect.centerX();
                float yc = dstrect.centerY();
                float range = sm.getAbsLength(xc, yc, x, y);
                if(range <= r){//范围对应的圆域内
                    if(minid < 0 || range < minrange){
                        minrange = range;
                        minid = i;
                    }
                }
            }
            if(minid >= 0)
                return IconEditlist.get(minid).type;
            return IconEditType.emNull;
        }
        for(i = 0; i < IconEditlist.size(); i ++){
            if(!IconEditlist.get(i).visible) continue;
            if(IconEditlist.get(i).drawrect.contains(x, y))
                return IconEditlist.get(i).type;
        }
        return IconEditType.emNull;
    }

    public McBoxModel.FaceInfo findClickFace(float x, float y) {
        int i;
        float fx, fy;

        if(model_box == null) return null;
        if(x < mPrevRect.left || x > mPrevRect.right ||
                y < mPrevRect.top || y > mPrevRect.bottom) return null;

        fx = (x-mPrevRect.left)/mPrevScale;
        fy = (y-mPrevRect.top)/mPrevScale;

        for(i = 0; i < model_box.faces.size(); i ++){
            McBoxModel.FaceInfo face = model_box.faces.get(i);
            if(!face.isOutFace()) continue;
            if(face.prevQuad == null) continue;
            PointF pt = sm.getQuadUV(face.prevQuad.p, fx, fy);
            if(pt.x < 0 || pt.x >= 1.0f || pt.y < 0 || pt.y >= 1.0f) continue;
            return model_box.faces.get(i);
        }
        return null;
    }
    public int getEditFaceId() {
        return mEditFaceId;
    }
    public void setEditFaceId(int mEditFaceId) {
        this.mEditFaceId = mEditFaceId;
        for(int i = 0; i < IconEditlist.size(); i ++)
            IconEditlist.get(i).lastfaceid = mEditFaceId;
    }
    public boolean init3dmodel(McBoxModel model, McBoxModel modelmcv){
        int i;
        if(model==null) return false;

        if(McBoxMgr.mcboxtype == BOXTYPE_MCCNR)
        {
            if(!mFaceLayoutMcCorner.createLedMesh(model, modelmcv)) return false;
        }
        if(McBoxMgr.mcboxtype == BOXTYPE_MCRING) {
            createLedMeshMcRing(model);
            return true;
        }
        if(McBoxMgr.mcboxtype == BOXTYPE_MCBALL) {
            createLedMeshMcBall(model);
            return true;
        }
        if(McBoxMgr.mcboxtype == BOXTYPE_MCPIE) {
            createLedMeshMcPie(model);
            return true;
        }
        if(model.mesh == null) return false;
        for(i = 0; i < model.mesh.facelist.size(); i ++){
            model.mesh.facelist.get(i).mesh = model.mesh;
        }

        boolean ret = true;
        for(i = 0; i < model.faces.size(); i ++){
            McBoxModel.FaceInfo faceinfo = model.faces.get(i);
            if(!faceinfo.isOutFace()) continue;
            McBoxFace facemesh = model.mesh.findface(faceinfo.id);
            if(facemesh == null) {
                sa.ps("INIT 3DM Failed ! NOT FOUND facemesh:"+faceinfo.type);
                ret = false;
                continue;
            }
            faceinfo.facemesh = facemesh;
            faceinfo.facemesh.mesh = model.mesh;
            facemesh.faceinfo = faceinfo;
        }
        if(McBoxMgr.mcboxtype != BOXTYPE_MCCNR)
            for(i = 0; i < model.mesh.facelist.size(); i++)
                model.mesh.facelist.get(i).resetvbuf();
        return ret;
    }

    public RectF getPrevRect(){
        return mPrevRect;
    }

    public boolean isEmptyFace(McvPage page, int faceId)
    {
        if(faceId==0) return false;

        int size = page.layerlist.size();
        if(size == 0) return true;
        McvLayer lay;
        for(int i=size-1; i>=0; i--)
        {
            lay = page.layerlist.get(i);
            McvObj obj = lay.obj;
            if(!lay.isShow||obj.visible==0 || obj.isHide()) continue;

            if(obj.faceid == faceId) return false;
            if(obj.proj3d != 0){
                McBoxLook look = this.getLookInfo(obj.proj3d-1);
                if(look != null && isInLook(look, faceId))
                    return false;
                continue;
            }
            McBoxModel.FaceInfo nearestface = findClickFaceByMcvPos(obj.getCenterX(), obj.getCenterY());
            if(nearestface!=null && nearestface.id==faceId)	//如果物件的中心对应的是这个FACE,则不是空白面
                return false;
        }

        return true;
    }
    public boolean isFullFace(McvPage page, int faceId)
    {
        if(faceId==0) return false;

        int size = page.layerlist.size();
        if(size == 0) return false;
        McvLayer lay;
        for(int i=size-1; i>=0; i--)
        {
            lay = page.layerlist.get(i);
            McvObj obj = lay.obj;
            if(!lay.isShow||obj.visible==0 || obj.isHide()) continue;

            McBoxModel.FaceInfo nearestface = findNearestFaceByMcvPos(obj.getCenterX(), obj.getCenterY());
            if(nearestface!=null && nearestface.id==faceId){ //如果物件的中心对应的是这个FACE
                if(obj.left <= nearestface.mcvRect.left && obj.top <= nearestface.mcvRect.top &&
                        obj.left+obj.width >= nearestface.mcvRect.right && obj.top+obj.height >= nearestface.mcvRect.bottom)
                    return true;
            }
        }
        return false;
    }
    public int getBoxBorderColor() {
        return mBoxBorderColor;
    }

    public void setBoxBorderColor(int mBoxBorderColor) {
        this.mBoxBorderColor = mBoxBorderColor;
    }

    public float getPrevCamaraFov() {
        return mPrevCamaraFov;
    }

    public void setPrevCamaraFov(float mPrevCamaraFov) {
        this.mPrevCamaraFov = mPrevCamaraFov;
    }
    public void setPreviewSize(int w, int h){
        mPreviewWidth = w;
        mPreviewHeight = h;
    }
    public boolean isUseGL3D() {
        return mIsUseGL3D;
    }

    private FaceHelpTex findFaceHelp(int faceid)
    {
        for(int i = 0; i < facehelplist.size(); i ++){
            if(facehelplist.get(i).faceid == faceid)
                return facehelplist.get(i);
        }
        return null;
    }

    public void setFaceHelpBmp(int faceid, Bitmap bmp)
    {
        if(bmp == null) return;
        FaceHelpTex tex = findFaceHelp(faceid);
        if(tex != null){
            tex.bmp = bmp;
        }else{
            FaceHelpTex newtex = new FaceHelpTex();
            newtex.faceid = faceid;
            newtex.bmp = bmp;
            facehelplist.add(newtex);
        }
    }

    //loadstate: 1 = texture created, 2 = creation failed
    int getFaceHelpTexId(int faceid)
    {
        FaceHelpTex tex = findFaceHelp(faceid);
        if(tex == null) return 0;
        if(tex.loadstate == 1) return tex.texid;
        if(tex.loadstate == 2) return 0;
        tex.texid = g.getEglHelper().createTextureByBmp(tex.bmp);
        if(tex.texid == 0)
            tex.loadstate = 2;
        else
            tex.loadstate = 1;
        return tex.texid;
    }

    public boolean isShowFaceHelp() {
        return mIsShowFaceHelp;
    }

    public void setShowFaceHelp(boolean mIsShowFaceHelp) {
        this.mIsShowFaceHelp = mIsShowFaceHelp;
    }

    public IconEditTex findIconEdit(IconEditType type){
        return findIconEdit(type, false);
    }

    public IconEditTex findIconEdit(IconEditType type, boolean create)
    {
        for(int i = 0; i < IconEditlist.size(); i ++){
            if(IconEditlist.get(i).type == type)
                return IconEditlist.get(i);
        }
        if(create){
            IconEditTex tex = new IconEditTex();
            tex.type = type;
            IconEditlist.add(tex);
            return tex;
        }
        return null;
    }

    public void setIconEditVisible(IconEditType type, boolean visible)
    {
        IconEditTex tex = findIconEdit(type);
        if(tex == null) return;
        tex.visible = visible;
    }

    public void freeEditIconTex()
    {
        for(int i = 0; i < IconEditlist.size(); i ++){
            if(IconEditlist.get(i).texid != 0){
                g.getPlayer().getEglHelper().freeTexture(IconEditlist.get(i).texid);
                IconEditlist.get(i).texid = 0;
            }
        }
        IconEditlist.clear();
    }

    public void setIconEditBmp(IconEditType type, Bitmap bmp)
    {
        if(bmp == null) return;
        IconEditTex tex = findIconEdit(type);
        if(tex != null){
            tex.bmp = bmp;
        }else{
            IconEditTex newtex = new IconEditTex();
            newtex.type = type;
            newtex.bmp = bmp;
            IconEditlist.add(newtex);
        }
    }

    public void setIconEditRect(IconEditType type, RectF rect)
    {
        if(rect == null) return;
        IconEditTex tex = findIconEdit(type);
        if(tex == null){
            tex = new IconEditTex();
            tex.type = type;
            IconEditlist.add(tex);
        }
        if(rect == null)
            tex.drawrect.set(0, 0, 0, 0);
        else
            tex.drawrect.set(rect);
    }

    //loadstate: 1 = texture created, 2 = creation failed
    int getIconEditTexId(IconEditType type)
    {
        IconEditTex tex = findIconEdit(type);
        if(tex == null) return 0;
        if(tex.loadstate == 1) return tex.texid;
        if(tex.loadstate == 2) return 0;
        tex.texid = g.getEglHelper().createTextureByBmp(tex.bmp);
        if(tex.texid == 0)
            tex.loadstate = 2;
        else
            tex.loadstate = 1;
        return tex.texid;
    }

    public McBoxLook getCurLook() {
        return mCurLook;
    }

    public void setCurLook(McBoxLook mCurLook) {
        this.mCurLook = mCurLook;
    }

    public int getCurLookIndex() {
        return mCurLookIndex;
    }
    public int getLookCount(){
        if(model_box == null) return 0;
        if(model_box.mesh != null) return model_box.mesh.looklist.size();
        return 0;
    }

    public int setCurLook(int index)
    {
        if(m_lastmcv!=null && m_lastmcv.getCurPage()!=null && m_lastmcv.getCurPage().looks!=null) {
            McBoxLook look  = m_lastmcv.getCurPage().findCustomLook(index);
            if(look!=null) {
                mCurLook = look;
                mCurLookIndex = index;
                return index;
            }
        }
        if(userCfg!=null && userCfg.looks!=null)
        {
            McBoxLook look  = findUserLook(index);
            if(look!=null) {
                mCurLook = look;
                mCurLookIndex = look.index;
                return look.index;
            }
        }
        if(model_box == null) return -1;
        if(model_box != null && model_box.mesh!=null)
        {
            if(index>=0&&index<model_box.mesh.looklist.size())
            {
                mCurLook = model_box.mesh.looklist.get(index);
                mCurLookIndex = index;
                return index;
            }
        }
        return -1;
    }
    public McBoxLook getLookInfo(int index)
    {
        if(m_lastmcv!=null && m_lastmcv.getCurPage()!=null && m_lastmcv.getCurPage().looks!=null) {
            McBoxLook look  = m_lastmcv.getCurPage().findCustomLook(index);
            if(look!=null) return look;
        }
        if(userCfg!=null && userCfg.looks!=null)
        {
            McBoxLook look  = findUserLook(index);
            if(look!=null) return look;
        }
        if(model_box == null) return null;
        if(model_box != null && model_box.mesh!=null){
            if(McBoxMgr.mIsStaticLookIndex){
                for(int i=0; i<model_box.mesh.looklist.size(); i++)
                    if(model_box.mesh.looklist.get(i).index==index) return model_box.mesh.looklist.get(i);
            }else{
                if(index>=0&&index<model_box.mesh.looklist.size())
                return model_box.mesh.looklist.get(index);
            }

        }
        return null;
    }


    public McBoxLook getLookInfoInv(int index){
        if(model_box == null) return null;
        McBoxModel mesh = getBoxModel(model_box.model);
        if(mesh != null && mesh.mesh != null){
            if(McBoxMgr.mIsStaticLookIndex){
                for(int i=0; i<mesh.mesh.looklistInv.size(); i++)
                    if(mesh.mesh.looklistInv.get(i).index==index) return mesh.mesh.looklistInv.get(i);
            }else{
                if(userCfg!=null && userCfg.lookInvs!=null){
                    for(int i=0; i<userCfg.lookInvs.size(); i++)
                        if(userCfg.lookInvs.get(i).index==index) return userCfg.lookInvs.get(i);
                }
                if(index>=0&&index<mesh.mesh.looklistInv.size())
                    return mesh.mesh.looklistInv.get(index);
            }
        }
        return null;
    }
    public boolean getLookMcvBounds(McBoxLook look, TGtRect mcvRect)
    {
        if(look == null) return false;
        boolean first = true;
        McBoxModel.FaceInfo faceinfo;
        for(int i = 0; i < look.face.length(); i ++){
            faceinfo = model_mcv.findOutFace(look.face.charAt(i));
            if(faceinfo == null) continue;
            if(first){
                first = false;
                mcvRect.set(faceinfo.mcvRect);
            }else{
                mcvRect.refreshBounds(faceinfo.mcvRect);
            }
        }
        return true;
    }

    public boolean getMcvBoundRect(String face, TGtRect outRect)
    {
        if (null == model_mcv) {
            return false;
        }
        outRect.set(0, 0, 0, 0);
        boolean isFirst = true;
        for (int i = 0; i < model_mcv.faces.size(); ++i) {
            FaceInfo fi = model_mcv.faces.get(i);
            if (!fi.isOutFace()) continue;
            if (0 == fi.usage && face.indexOf(fi.type) >= 0) {
                if (isFirst) {
                    outRect.set(fi.mcvRect);  //first rect
                    isFirst = false;
                } else {
                    outRect.refreshBounds(fi.mcvRect);  //update bounds rect.
                }
            }
        }
        return !isFirst;
    }

    //得到mcv贴图 坐标系下的坐标系 左下右上
    public FaceInfo getFaceInMcv(int fid)
    {
        return getFaceInMcv(fid, false);
    }

    public FaceInfo getFaceInMcv(int fid, boolean isInverse)
    {
        if (null == model_mcv) {
            return null;
        }
        FaceInfo fi;
        for (int i = 0; i < model_mcv.faces.size(); ++i) {
            fi = model_mcv.faces.get(i);
            if (fi.id == fid) {
                return fi;
            }
        }
        if (isInverse) {
            int faceInv = getFaceInv(fid); //try out inverse face
            fi = g.getMcBoxMgr().getFaceInMcv(faceInv, false);
            if (null != fi) {
                return fi;
            }
        }
        return null;
    }

    public static String getFaceInv(String s)  //各面字符取反向面
    {
        String rs = "";
        for (int i = 0; i < s.length(); ++i) {
            rs += getFaceInv(s.charAt(i));
        }
        return rs;
    }

    public TGtRect getInitDrawRect()
    {
        return mInitDrawRect;
    }

    public boolean getMcvSuvInFBO(int faceid, TGtQuad uv)
    {
        FaceInfo fi = model_mcv.findFace(faceid);
        if (null == fi) {
            return false;
        }

        uv.set(fi.mcvQuad);
        float kx, ky;

        if (ZOOM_MODE == 0) //mcbox 2d
        {
            kx = 1.0f / MAX_MCVWIDTH;
            ky = 1.0f / MAX_MCVHEIGHT;
        } else {
            kx = 1.0f / model_mcv.mcvwidth;
            ky = 1.0f / model_mcv.mcvheight;
        }

        uv.mul(kx, ky);
        for (int i = 0; i < 4; ++i) {
            uv.p[i].y = 1.0f - uv.p[i].y;  //y 反向
        }
        return true;
    }

    public float getDefaultCameraFov()
    {
        return mDefaultCameraFov;
    }

    public void setDefaultCameraFov(float mDefaultCameraFov)
    {
        this.mDefaultCameraFov = mDefaultCameraFov;
    }

    public int isAutoCopyFace()
    {
        return mIsAutoCopyFace;
    }

    public void setAutoCopyFace(int autoCopyFace, int copyFaceId)
    {
        mIsAutoCopyFace = autoCopyFace;
        mCopyFaceId = copyFaceId;
    }

    boolean getRayFromScreen(float x, float y, TGtPos ray)
    {
        return mPreviewCamera.getRayFromScreen(x, y, ray);
    }

    //控件平面，朝向用户的方向
    public boolean isInLook(McBoxLook look, int faceid)
    {
        if (null == look || 0 == faceid) {
            return false;
        }

        FaceInfo fi = getFaceInMcv(faceid);
        if (null == fi) {
            return false;
        }
        if (look.face.indexOf(fi.type) >= 0) {
            return true;
        }
        return false;
    }

    //当前观察的面（的deftype：普通面(不旋转，不反转)）
    public char getDefaultFaceInLook()
    {
        if (null == mCurLook) {
            return 'F';
        }

        if (mCurLook.face.length() > 0) {
            return mCurLook.face.charAt(0);
        }
       
        // 从 look计算出观察的面
        TGtPos p = new TGtPos();
        p.set(mCurLook.lookat);
        p.sub(mCurLook.eye);
       
        if (p.z < 0) return 'F';
        if (p.z == 0) {
            return p.y < 0 ? 'T' : 'D';
        }
        return 'B';
    }

    //当前观察的面（的默认观察面）: 控制面
    public FaceInfo getDefaultFaceInfo()
    {
        if (null == model_mcv) {
            return null;
        }
        char defType = getDefaultFaceInLook();
        return model_mcv.findOutFace(defType);
    }

    //计算 当前面在屏幕位置(归一化)
    public float[] getOutface3DLineUV(RectF outRectUV)
    {
        return getOutface3DLineUV(outRectUV, null, mCurLook, 0, 0);
    }
   
    //计算 当前面在屏幕位置(归一化)
    public float[] getOutface3DLineUV(
            RectF outRectUV,  //face范围(归一化)
            RectF outRtRect, //face范围。
            McBoxLook look,
            float screen_w,
            float screen_h)
    {
        EglRender render = g.getPlayer().getMcvRender();
        if (null == look) {
            return null;
        }

        TGtCamera camera = render.getCamera();
        TGtCamera camlook = new TGtCamera();

        if (0 == screen_w) {
            makeCamera(camlook, look, 0);
            screen_w = camlook.getScreenwidth();
            screen_h = camlook.getScreenheight();
        } else {
            makeCamera(camlook, look, screen_w, screen_h, 0);
        }

        float kxy = screen_w;
        if (screen_h > screen_w) { //包含
            kxy = screen_h;
        }

        float minx = 0, maxx = 0;
        float miny = 0, maxy = 0;
        boolean isStart = true;
        int pcnt = 0;
        int k, m;

        float[] linebuf;
        TGtPos[] outPos;

        if (drawbuf.size() > 0) {

            for (int i = 0; i < drawbuf.size(); ++i) {
                if (drawbuf.get(i).srcface.usage != 0) {
                    continue;
                }
                DrawBuf face = drawbuf.get(i);
                if (face.outface.facemesh == null) {
                    continue;
                }
                if (look.face.indexOf(face.outface.type) < 0) {
                    continue;
                }
                pcnt += 4;
            }

            if (0 == pcnt) {
                return null;
            }

            linebuf = new float[pcnt << 2];

            for (k = m = 0; m < drawbuf.size(); ++m) //构造MCV的线框(屏幕归一化坐标)
            {
                if (drawbuf.get(m).srcface.usage != 0) //天空盒子，不计算.
                {
                    continue;
                }

                DrawBuf face = drawbuf.get(m);
                if (face.outface.facemesh == null) {
                    continue;
                }
                if (look.face.indexOf(face.outface.type) < 0) {
                    continue;
                }

                for (int i = 0; i < 4; ++i) {
                    PointF uv = drawbuf.get(m).outface.mcvQuad.p[i]; //Mcv贴图区

                    if (drawbuf.get(m).outface.facemesh.vbuf != null) { //有3D信息时
                        camlook.calcScreenPos(drawbuf.get(m).outface.facemesh.vbuf.p[i], mTmpPos);
                        float nx = mTmpPos.x / kxy;
                        float ny = mTmpPos.y / kxy;
                        if (i > 0) {
                            linebuf[((k - 1) << 2) + 2] = nx;
                            linebuf[((k - 1) << 2) + 3] = ny;
                        }
                        linebuf[(k << 2)] = nx;
                        linebuf[(k << 2) + 1] = ny;
                        ++k;
                        if (isStart) {
                            minx = maxx = nx;
                            miny = maxy = ny;
                            isStart = false;
                        } else {
                            if (nx < minx) {
                                minx = nx;
                            }
                            if (nx > maxx) {
                                maxx = nx;
                            }
                            if (ny < miny) {
                                miny = ny;
                            }
                            if (ny > maxy) {
                                maxy = ny;
                            }
                        }
                    }
                }
                if (k >= 4) {
                    linebuf[((k - 1) << 2) + 2] = linebuf[((k - 4) << 2)];
                    linebuf[((k - 1) << 2) + 3] = linebuf[((k - 4) << 2) + 1];
                }
            }
        } else { //box3d.
            if (null == model_box) {
                return null;
            }
            outPos = McvMesh.getCubePos(model_box.mesh.bound_p1, model_box.mesh.bound_p2);

            if (null == outPos) {
                return null;
            }

            pcnt = 36;
            linebuf = new float[pcnt << 2];
            for (k = m = 0; m < outPos.length; ++m) {
                camlook.calcScreenPos(outPos[m], mTmpPos);

                float nx = mTmpPos.x / kxy;
                float ny = mTmpPos.y / kxy;
                if (m > 0) {
                    linebuf[((k - 1) << 2) + 2] = nx;
                    linebuf[((k - 1) << 2) + 3] = ny;
                }
                linebuf[(k << 2)] = nx;
                linebuf[(k << 2) + 1] = ny;
                ++k;
                if (isStart) {
                    minx = maxx = nx;
                    miny = maxy = ny;
                    isStart = false;
                } else {
                    if (nx < minx) {
                        minx = nx;
                    }
                    if (nx > maxx) {
                        maxx = nx;
                    }
                    if (ny < miny) {
                        miny = ny;
                    }
                    if (ny > maxy) {
                        maxy = ny;
                    }
                }
            }
        }

        if (minx >= maxx || miny >= maxy) {
            return null;
        }

        if (outRectUV != null) {
            outRectUV.set(minx, miny, maxx, maxy);
        }
        if (outRtRect != null) {
            // 记录当前的 mcv面范围
            outRtRect.set(
                    minx * kxy / screen_w,
                    miny * kxy / screen_h,
                    maxx * kxy / screen_w,
                    maxy * kxy / screen_h);
        }

        if (camera != camlook) //获取完lineuv后，恢复camera
        {
            makeCamera(camera);
        }

        return linebuf;
    }

    void releaseEffect()
    {
        sa.dbg("release mbmgr effect!");
        if (!g.isInDrawThread()) {
            sa.dbg();
        }
        if (mDrawMF != null) {
            mDrawMF.release();
            mDrawMF = null;
            mIsNeedRefreshMF = true;
        }
    }

    void setOutEffect(int outEffect, int para1)
    {
        mOutEffect = outEffect;
        mOutEffPara1 = para1;
        if (0 == mOutEffect) {
            releaseEffect();
        }
    }

    boolean loadUserCfg()
    {

        synchronized (XmlUtils.getLockObj()) {
            boolean isok = loadUserCfg1();
            if (!isok) {
                sa.ps("not usercfg.");
            }
            if (isok && (mcboxtype >= 2)) {
                if (userCfg.mcboxtype != mcboxtype) {
                    sa.ps("BAD  mbcfg!!! mcboxtype=" + userCfg.mcboxtype);
                    userCfg = null;
                    isok = false;
                }
            }
            mResetMode = 0;
            return isok;
        }
    }

    //获得用户配置文件名
    public static String getUserModelFile()
    {
        String filepath = McvPlayer.getMcpath() + "/";
        filepath += mUserCfg;
        return filepath + "cfg.xml";
    }

    //读取用户配置文件, 更新userCfg, model_user
    //判断mResetMode参数,进行特殊处理。
    private boolean loadUserCfg1()
    {
        sa.ps("d9e: load usercfg1");
        String filepath = getUserModelFile();
        if (mResetMode == 3) {
            if (McFileUtils.IsExists(getTmpCfgFile())) {
                filepath = getTmpCfgFile();
            }
        }
        if (!McFileUtils.IsExists(filepath)) {
            if (mResetMode == 2) {
                initUserCfg();
                if (mTestSize != 0) {
                    userCfg.size = mTestSize;
                }
                if (mTestModel != null && mTestModel.length() > 0) {
                    userCfg.model = mTestModel;
                }
                return true;
            }
            return false;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filepath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        userCfg = new MbCfg();
        McBoxModel model_user2 = new McBoxModel();
        boolean isok = loadUserCfg(fis, userCfg, model_user2);
        if (!isok) {
            return false;
        }

        if (model_user2.face_size3 != null) {
            sa.ps("d9e:load user cfg model=%s", model_user2.face_size3.toString());
        }
        if (null != model_set) {
            sa.ps("d9e:model_set copy from model 1");
            model_set.copyFrom(model_user2);
        }
        if (mResetMode == 2) {
            if (mTestSize != 0) {
                userCfg.size = mTestSize;
            }
            if (mTestModel != null && mTestModel.length() > 0) {
                userCfg.model = mTestModel;
                if (mTestModelKeep) {
                    McBoxModel boxnullModel = new McBoxModel();
                    McBoxModel newModel = getBoxModel(mTestModel);
                    if (newModel != null) {
                        boxnullModel.copyFrom(newModel);
                        boxnullModel.model = mTestModel;
                        setBoxModelByUserCfg(boxnullModel, model_user2);
                        this.model_user = boxnullModel;
                        model_user2 = boxnullModel;
                    }
                }

            }
        }
        if (model_user2.faces.size() > 0) {
            model_user = model_user2;
        }
        return true;
    }

    //读取用户配置文件, 更新cfg
    public static boolean loadUserCfg(InputStream fis, McBoxMgr.MbCfg cfg, McBoxModel model_user2)
    {
        if (null == fis) {
            return false;
        }
       
        /*在Android SDK中，为我们提供了一个Pull解析器，它采用依次遍历的方式，对整个配置文件（XML文件）进行解析，
        在遍历的同时会产生相应的触发事件，当开发人员需要时可以调用相应的事件方法进行读取。
        （需要特别指出的是：该方法只适用于文件相对较小的情况）。在整个遍历过程中，会分别产生如下的触
        发事件：
        文档开始事件；文档结束事件；
        元素开始事件（访问文档根节点下的元素事件）；元素结束事件；
        属性事件（解析元素中的属性事件）；文本事件（元素内的文本事件）。
        */
       
		//获得Pull解析器对象
        boolean retok = false;
        boolean isok = true;
        XmlPullParser parser = Xml.newPullParser();
        XmlUtils.setParser(parser);
        try {
			//指定解析的XML数据
            parser.setInput(fis, "UTF-8");
            int eventType = parser.getEventType();
            try {
                while (eventType != XmlPullParser.END_DOCUMENT)  //复杂的解析xml代码。未使用DOM方式。
                {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:

                            if ("main".equals(parser.getName())) {
                                cfg.mcboxtype = XmlUtils.ReadInt("mcboxtype");
                                cfg.format = XmlUtils.ReadInt("format");
                                cfg.model = XmlUtils.ReadString("model");
                                cfg.size = XmlUtils.ReadInt("size");
                                cfg.size3.setsize(XmlUtils.ReadString("size3"), cfg.model);
                                if (XmlUtils.CheckKey("zoomsize")) {
                                    cfg.zoomSize = new McBoxZoom();
                                    cfg.zoomSize.setsize(XmlUtils.ReadString("zoomsize"), cfg.model);
                                }
                                cfg.outwidth = XmlUtils.ReadInt("outwidth");
                                cfg.outheight = XmlUtils.ReadInt("outheight");
                                cfg.screen_dx = XmlUtils.ReadInt("screen_dx");
                                cfg.rem = XmlUtils.ReadString("rem");
                            }

                            if ("model".equals(parser.getName())) {
                                if (model_user2 != null && loadModelInfo(parser, model_user2)) {
                                    retok = true;
                                }
                            }

                            if ("look".equals(parser.getName())) {
                                if (null == cfg.looks) {
                                    cfg.looks = new ArrayList<>();
                                }
                                McBoxLook look = new McBoxLook();
                                look.index = XmlUtils.ReadInt("index");
                                look.eye = XmlUtils.ReadGtPos("eye");
                                if (XmlUtils.CheckKey("lookat")) {
                                    look.lookat = XmlUtils.ReadGtPos("lookat");
                                } else {
                                    look.lookat = XmlUtils.ReadGtPos("at");
                                }
                                look.face = XmlUtils.ReadString("face");
                                look.fov = XmlUtils.ReadFloat("fov");
                                look.rem = XmlUtils.ReadString("rem");
                                cfg.looks.add(look);
                            }

                            if ("color".equals(parser.getName())) {
                                if (null == cfg.colors) {
                                    cfg.colors = new ArrayList<>();
                                }
                                FaceColor fc = new FaceColor();
                                fc.faceid = XmlUtils.ReadInt("faceid");
                                fc.mulcolor.r = XmlUtils.ReadFloat("r");
                                fc.mulcolor.g = XmlUtils.ReadFloat("g");
                                fc.mulcolor.b = XmlUtils.ReadFloat("b");
                                fc.mulcolor.a = 1;
                                cfg.colors.add(fc);
                            }

                            break;
                    }

                    try {
                        //在产生完相应的事件后要调用此方法跳转到下一个事件状态
                        eventType = parser.next();
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }

                if (null == cfg.lookInvs) {
                    cfg.lookInvs = new ArrayList<>();
                }
                createLookInvs(cfg.looks, cfg.lookInvs, cfg.model);  //根据 look, 创建 infos.

            } catch (Exception e) {
                // 解析中途出错时，以是否读到模型为准
                isok = retok;
                e.printStackTrace();
            }
        } catch (Exception e) {
            isok = false;
            e.printStackTrace();
        }
        try {
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isok;
    }

    //根据用户配置设置盒子模型
    void setBoxModelByUserCfg()
    {
    	setBoxModelByUserCfg(model_box, model_user);
    }
    
    void setBoxModelByUserCfg(McBoxModel model_box_need_modify, McBoxModel model_user)
    {
    	if (null == model_user) return;
    	if(null == model_box_need_modify) return;

    	//0 设置整体的大小比例
    	if (mcboxtype == BOXTYPE_MCBOX) {
            if (0 != model_user.face_size) {
                float k = (float) model_user.face_size / model_box_need_modify.face_size;
                model_box_need_modify.resize(k, k);

                if (base_model != null) {
                    k = (float) model_user.face_size / base_model.face_size;
                    base_model.resize(k, k);
                }
            }
        } else {
            if (!model_user.face_size3.isEmpty()) {
                model_box_need_modify.resize(model_user.face_size3);

                if (base_model != null) {
                    base_model.resize(model_user.face_size3);  //对其进行相同的转换
                }
            }
        }

        // 保存刚开始 未经过定制的box.
        if (userOutList != null && base_model == null) { //初始化时
            base_model = new McBoxModel();
            base_model.copyFrom(model_box_need_modify); //save orignal model.
            sa.ps("d9:init base model");
            base_model.print();  //打印输出。
        }
        // 根据用户配置
        for (int i = 0; i < model_user.faces.size(); ++i) {
            FaceInfo fuser = model_user.faces.get(i);
            FaceInfo fi = model_box_need_modify.findFace(fuser.id);
            if (null == fi) continue;
            if (!(null == fuser.mcvQuad || fuser.mcvQuad.isEmpty())) {

                fi.mcvQuad.set(fuser.mcvQuad);
            }
            if (!(null == fuser.mcvRect || fuser.mcvRect.is0())) {
                fi.mcvRect.set(fuser.mcvRect);
            }
            if (!(null == fuser.outQuad || fuser.outQuad.isEmpty())) {
                fi.outQuad.set(fuser.outQuad); //更新 outQuad.ScreenPoint数据。
            }
        }

        if (null != model_box_need_modify.mesh && BOXTYPE_MCBAR == mcboxtype) {
            if (!model_user.face_size3.isEmpty()) {
                model_box_need_modify.resizeMesh(model_box_need_modify.model, model_user.face_size3);
            }
        }

        int face_size = model_user.face_size;
    }

    //mc box uv 计算
    int getSwapIdAtMcBox(TGtQuad uv)
    {
        if (null == base_model) {
            return 0;
        }
        TGtRect rc0 = new TGtRect();

        TGtRect rc = new TGtRect();

        if (null != uv) {
            uv.torect(rc);
            rc.normalOrder();
            if (rc.width() == 0) {
                return 0;
            }
            FaceInfo fi;
            for (int i = 0; i < base_model.faces.size(); ++i) {
                fi = base_model.faces.get(i);
                if (null == fi.outQuad) continue;
                fi.outQuad.torect(rc0);
                rc0.normalOrder();
                if (rc0.equals(rc, 0.1f)) {
                    return fi.id;
                }
            }
        }
        return 0;
    }

    void testSelectFace(int faceId)
    {
        mTestSelectBeginTick = sa.GetTickCount();
        mTestSelectFaceId = faceId;
    }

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

		McBoxModel saveMode = model_set;
		if (model_set == null)
			saveMode = model_user;
		boolean isOk = saveUserCfg(fname, saveMode);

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
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return isOk;
	}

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
		result.set(face.mcvRect);

		//归一化到0-1
		result.mul(1.0f / model_mcv.mcvwidth, 1.0f / model_mcv.mcvheight);
		return true;
	}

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
				return true;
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
		item.mulcolor.set(r, g, b, 1);
	}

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

	public static int getMcvWidth(int sz, String model) {
		if (mcboxtype == BOXTYPE_MCBOX) {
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
		if (mcboxtype == BOXTYPE_MCBOX) {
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

	public static int getMcvWidth(McBoxSize sz, String model) {
		if (mcboxtype == BOXTYPE_MCBAR) {
			return sz.depth + sz.width + sz.depth;
		} else if (mcboxtype == BOXTYPE_MCRING) {
			return sz.width;
		} else if (mcboxtype == BOXTYPE_MCCNR) {
			Point outsize = new Point();
			if (mFaceLayoutMcCorner.getMcvStdSize(outsize, sz, model))
				return outsize.x;
			else
				return 0;
		} else if (mcboxtype == BOXTYPE_MCBALL) {
			return sz.width;
		} else if (mcboxtype == BOXTYPE_MCPIE) {
			return sz.width;
		}
		return 0;
	}

	public static int getMcvHeight(McBoxSize sz, String model) {
		if (mcboxtype == BOXTYPE_MCBAR) {
			return sz.height + sz.depth + sz.height;
		} else if (mcboxtype == BOXTYPE_MCRING) {
			return sz.height * 2;
		} else if (mcboxtype == BOXTYPE_MCCNR) {
			Point outsize = new Point();
			if (mFaceLayoutMcCorner.getMcvStdSize(outsize, sz, model))
				return outsize.y;
			else
				return 0;
		} else if (mcboxtype == BOXTYPE_MCBALL) {
			return sz.height;
		} else if (mcboxtype == BOXTYPE_MCPIE) {
			return sz.width;
		}
		return 0;
	}

	public static int getOutWidth(McBoxSize sz, String model) {
		if (mcboxtype == BOXTYPE_MCBAR) {
			return sz.depth + sz.width + sz.depth;
		}

		{
			if (mcboxtype == BOXTYPE_MCCNR) {
				return mFaceLayoutMcCorner.getDefaultOutWidth(sz, model);
			} else
				return 0;
		}
	}

    public static int getOutHeight(McBoxSize size, String model) {
        if (mcboxtype == BOXTYPE_MCBAR) {          // bar
            return size.height + size.depth + size.height;
        } else if (mcboxtype == BOXTYPE_MCRING) {   // ring
            return size.height * 2;
        } else if (mcboxtype == BOXTYPE_MCCNR) {   // corner
            return mFaceLayoutMcCorner.getDefaultOutHeight(size, model);
        }
        return 0;
    }

    public void setOutBoxSize3(McBoxSize size) {
        if (size == null) {
            this.mOutBoxSize3 = null;
        } else {
            if (this.mOutBoxSize3 == null)
                this.mOutBoxSize3 = new McBoxSize();
            this.mOutBoxSize3.setsize(size);

            if (mcboxtype == BOXTYPE_MCBAR)
                auto3dLayerSize();
        }
    }

    public static McBoxModel initByModel(String modelBox, McBoxSize size) {
        McBoxModel model = getBoxModel(modelBox);
        if (model == null)
            return null;

        McBoxModel model2 = new McBoxModel();
        model2.copyFrom(model);
        if (isCustomSize())
            model2.resize(size);
        return model2;
    }

    public static void restoreMaxSize() {
        if (ZOOM_MODE == 0) {
            MAX_MCVWIDTH = MAX_MCVWIDTH0;
            MAX_MCVHEIGHT = MAX_MCVHEIGHT0;
        }
    }

    public int getBoxMcvWidth() {
        if (this.model_box == null) return 0;

        if ((mcboxtype == BOXTYPE_MCBOX) || (mcboxtype == BOXTYPE_MCRING)) {
            int faceid = g.getPlayer().getMcBoxFaceSize();
            return this.model_box.getMcvWidth(faceid);
        } else if ((mcboxtype == BOXTYPE_MCBALL) || (mcboxtype == BOXTYPE_MCPIE)) {
            return model_box.mcvwidth;
        } else { // bar
            return getMcvWidth(g.getPlayer().getMcBoxFaceSize3(), model_box.model);
        }
    }

    public int getBoxMcvHeight() {
        if (this.model_box == null) return 0;

        if ((mcboxtype == BOXTYPE_MCBOX) || (mcboxtype == BOXTYPE_MCRING)) {
            int faceid = g.getPlayer().getMcBoxFaceSize();
            return this.model_box.getMcvHeight(faceid);
        } else if ((mcboxtype == BOXTYPE_MCBALL) || (mcboxtype == BOXTYPE_MCPIE)) {
            return model_box.mcvwidth;
        } else { // bar
            return getMcvHeight(g.getPlayer().getMcBoxFaceSize3(), model_box.model);
        }
    }

    public static boolean checkMaxSize(String strmodel) {
        McvInfo info = Mcv.LoadMcvInfo(strmodel);
        if (info == null)
            return false;
        return checkMaxSize(info.ScreenWidth, info.ScreenHeight);
    }

    public static boolean checkMaxSize(int screenWidth, int screenHeight) {
        boolean changed = false;

        if (screenWidth > MAX_MCVWIDTH) {
            MAX_MCVWIDTH = screenWidth;
            changed = true;
        }
        if (screenHeight > MAX_MCVHEIGHT) {
            MAX_MCVHEIGHT = screenHeight;
            changed = true;
        }
        return changed;
    }

    public static boolean calcOutRectInCamera(TGtCamera camera, float object_width, float object_height, float offset, TGtRect outRect) {
        return calcOutRectInCamera(camera.getLookLength(), camera.getAspec(), camera.getFov(), object_width, object_height, offset, outRect);
    }

    public static boolean calcOutRectInCamera(float live_length, float aspec, float fov, float object_width, float object_height, float offset, TGtRect outRect) {

        double cam_tan = Math.tan(sm.a2r(fov / 2));

        float cam_h = (float) (live_length * cam_tan);   // 高度=活动中心线长度*tan(半视角)
        float cam_w = aspec * cam_h;           // 宽度=高*纵横比

        if (offset != 0) {
            float offset_rate = offset / live_length;
            cam_h = cam_h * offset_rate;
            cam_w = cam_w * offset_rate;
        }

        if ((cam_w == 0) || (cam_h == 0)) return false;

        float w = (object_width / (cam_w*2)) / 2;
        float h = (object_height / (cam_h*2)) / 2;

        outRect.set(0.5F - w, 0.5F - h, 0.5F + w, 0.5F + h);
        return true;
    }

    public void autoLookLen(McBoxMesh mesh) {
        if (mesh == null) return;
        if (mesh.size0 == null) return;
        if (mesh.size0.width == 0) return;

        TGtRect rect = new TGtRect();

        TGtPos p1 = new TGtPos();
        TGtPos p2 = new TGtPos();

        mesh.getBounds(p1, p2);

        float live_width = p2.x - p1.x + (p2.z - p1.z) * 2;
        float live_height = p2.y - p1.y + (p2.z - p1.z) * 0.5F;

        float aspec = (float) m3dLayerWidth / m3dLayerHeight;

        for (int i = 0; i < mesh.looklist.size(); i++) {
            McBoxLook look = mesh.looklist.get(i);
            float live_len = sm.getLength(look.lookat, look.eye);   //活动中心线长度
            float fov = look.fov;

            if (fov == 0)
                fov = g.getPlayer().getMcvRender().getCamera().getFov();
            if (fov == 0)
                fov = this.getDefaultCameraFov();

            // 活动后的位置,从外到内计算
            rect.clear();
            calcOutRectInCamera(live_len, aspec, fov, live_width, live_height, 0, rect);

            if (rect.width() > 0) {
                look.setLookLen(live_len / (0.9F / (rect.width() > rect.height() ? rect.width() : rect.height())));
            }
        }
    }

    public float calcLookZoom(McBoxMesh mesh, McBoxLook look, float bk_width, float bk_height) {
        float view_zoom = 1;   // 画面缩小倍率, < 1 为放大
        if (mesh == null) return 1.0F;

        PointF bk_size = mesh.getDefaultMeshSize();
        if (bk_size == null)
            return 1.0F;

        float bk_realwidth_1 = bk_size.x;
        float bk_realheight_1 = bk_size.y;

        float aspec = bk_width / bk_height;   // 3d图层纵横比

        // 活动中心线长度
        float live_len = sm.getLength(look.lookat, look.eye);
        float fov = look.fov;

        if (fov == 0)
            fov = g.getPlayer().getMcvRender().getCamera().getFov();
        if (fov == 0)
            fov = this.getDefaultCameraFov();

        // 活动后的位置,从外到内计算
        TGtRect rect = new TGtRect();
        rect.clear();
        calcOutRectInCamera(live_len, aspec, fov, bk_realwidth_1, bk_realheight_1, 0, rect);
        if (rect.width() > 0) {
            view_zoom = (0.9F / (rect.width() > rect.height() ? rect.width() : rect.height()));
        }
        return view_zoom;
    }

    public void autoLookFov(McBoxMesh mesh) {
        if (mesh == null) return;
        PointF bk_size = mesh.getDefaultMeshSize();
        if (bk_size == null) return;

        float bk_width = bk_size.x;
        float bk_height = bk_size.y;

        float aspect_w = get3dLayerWidth();
        float aspect_h = get3dLayerHeight();

        for (int i = 0; i < mesh.looklist.size(); i++) {
            McBoxLook look = mesh.looklist.get(i);
            float live_len = sm.getLength(look.lookat, look.eye);
            look.fov = getBestFov(live_len, bk_width, bk_height, aspect_w, aspect_h);
        }
    }

    public int get3dLayerWidth() {
        return m3dLayerWidth;
    }

    public int get3dLayerHeight() {
        return m3dLayerHeight;
    }

    public void set3dLayerSize(int width, int height) {
        this.m3dLayerWidth = width;
        this.m3dLayerHeight = height;
    }

    private void auto3dLayerSize() {
        if (this.mOutBoxSize3 == null)
            return;

        if (this.model_box == null)
            return;

        int width_fix = getMcvWidth(this.mOutBoxSize3, model_box.model);
        int height_fix = getMcvHeight(this.mOutBoxSize3, this.model_box.model);
        float ratio = (float) width_fix / height_fix;
        int width = 2048;
        int height = 512;

        if (ratio >= 8) {
            height = 384;
        } else if (ratio >= 4) {
            height = 512;
        } else if (ratio >= 2) {
            width = 1024;
            height = 512;
        } else {
            width = 1280;
            height = 720;
        }

        if ((width_fix <= width) && (height_fix <= height)) {
        } else {
            width *= 2;
            height *= 2;
        }
        this.set3dLayerSize(width, height);
    }

    void setFaceTag(int faceTag) {
        this.mFaceTag = faceTag;
    }

    int getFaceTag() {
        return mFaceTag;
    }

    public TGtQuad getMcvFaceQuad(ArrayList<TGtQuad> outlist, int faceid, int angle) {
        // MCV的面矩形（原始）
        if (this.model_mcv == null) return null;

        McBoxModel.FaceInfo faceft = this.model_mcv.findFace(faceid);
        if (faceft != null) {
            TGtQuad q = new TGtQuad();
            q.set(faceft.mcvRect);
            q.RotCW(angle);
            if (outlist != null)
                outlist.add(q);
            return q;
        }
        return null;
    }

    // 折叠的mcv，获取展开效果的anim面列表
    boolean getMcvFaceList(int tag, ArrayList<TGtQuad> outlist) {
        if (outlist == null) return false;
        outlist.clear();

        if (tag == 11) {
            getMcvFaceQuad(outlist, 3, 90);
            getMcvFaceQuad(outlist, 5, 90);
            getMcvFaceQuad(outlist, 4, 90);
            getMcvFaceQuad(outlist, 6, -90);
            return true;
        } else if (tag == 1) {
            getMcvFaceQuad(outlist, 3, 0);
            getMcvFaceQuad(outlist, 5, 0);
            getMcvFaceQuad(outlist, 4, 0);
            getMcvFaceQuad(outlist, 6, 0);
            return true;
        } else if (tag == 21) {
            getMcvFaceQuad(outlist, 3, 0);
            getMcvFaceQuad(outlist, 5, 0);
            getMcvFaceQuad(outlist, 4, 0);
            getMcvFaceQuad(outlist, 6, 0);
            return true;
        } else if (tag == 22) {
            getMcvFaceQuad(outlist, 1, -90);
            getMcvFaceQuad(outlist, 5, -90);
            getMcvFaceQuad(outlist, 2, -90);
            getMcvFaceQuad(outlist, 6, -90);
            return true;
        } else if (tag == 13) {
            getMcvFaceQuad(outlist, 1, 90);
            getMcvFaceQuad(outlist, 4, 0);
            getMcvFaceQuad(outlist, 2, -90);
            getMcvFaceQuad(outlist, 3, 180);
            return true;
        } else if (tag == 3) {
            getMcvFaceQuad(outlist, 1, 0);
            getMcvFaceQuad(outlist, 4, 0);
            getMcvFaceQuad(outlist, 2, 0);
            getMcvFaceQuad(outlist, 3, 0);
            return true;
        } else if (tag == 23) {
            getMcvFaceQuad(outlist, 1, 0);
            getMcvFaceQuad(outlist, 4, -90);
            getMcvFaceQuad(outlist, 2, -180);
            getMcvFaceQuad(outlist, 3, 90);
            return true;
        } else if ((tag == 12) || (tag == 2)) {
            if (mcboxtype == BOXTYPE_MCRING) {
                getMcvFaceQuad(outlist, 5, 0);
                return true;
            }
            getMcvFaceQuad(outlist, 1, 0);
            getMcvFaceQuad(outlist, 5, 0);
            getMcvFaceQuad(outlist, 2, 0);
            if ((mFaceTag & 1) != 0)
                getMcvFaceQuad(outlist, 6, 180);
            else
                getMcvFaceQuad(outlist, 6, 0);
            return true;
        }
        return false;
    }

    public static int getFaceIdByName(String strname) {
        if (strname.equals("F"))
            return 5;
        else if (strname.equals("B"))
            return 6;
        else if (strname.equals("T"))
            return 3;
        else if (strname.equals("D"))
            return 4;
        else if (strname.equals("L"))
            return 1;
        else if (strname.equals("R"))
            return 2;
        return 0;
    }

    public void setTileMode(boolean isTile, int tileCount) {
        this.mIsTile = isTile;
        this.mTileCount0 = tileCount;
    }

    public boolean isTile() {
        return mIsTile;
    }

    public int getTileCount() {
        return mTileCount;
    }

    public int calcTileCount(Mcv mcv) {
        if (mcv == null)
            return 1;
        if (this.model_box == null) return 1;
        float w1 = this.model_box.mcvwidth;
        float h1 = this.model_box.mcvheight;

        float w = w1;
        float h = h1 / mcv.m_mcvheight * mcv.m_mcvwidth;
        if (mcv.m_mcvwidth == 0)
            return 1;

        float tilecount = w / h;
        if (tilecount < 1.5F)
            return 1;

        return (int) (tilecount + 0.5f);
    }

    public static int getRingLength(int faceid, McBoxSize size) {
        if (mcboxtype != BOXTYPE_MCBAR)
            return 0;

        faceid %= 10;
        int width = size.width;
        int depth = size.depth;
        int height = size.height;

        if (faceid == 1) {    // 1=L
            return (height + depth) + (height);
        } else if (faceid == 2) {  // 2=R
            return (width + depth) + (width + depth);
        } else if (faceid == 3) {    // 3=T
            return (width + height) + (height);
        }
        return 0;
    }

    public boolean isModel(String strModel) {
        if (this.model_box == null)
            return false;

        return this.model_box.model.equals(strModel);
    }

    public static boolean isCustomSize() {
        return (mcboxtype == BOXTYPE_MCBAR) || (mcboxtype == BOXTYPE_MCRING) || (mcboxtype == BOXTYPE_MCCNR);
    }

    public static boolean isCustomSizeOne() {
        return (mcboxtype == BOXTYPE_MCBOX) || (mcboxtype == BOXTYPE_MCPIE) || (mcboxtype == BOXTYPE_MCBALL);
    }

    public boolean is3DLayerZoomToFBO() {
        if ((ZOOM_MODE == 0) && (mcboxtype == BOXTYPE_MCRING))
            return false;
        else if ((ZOOM_MODE == 0) && (mcboxtype == BOXTYPE_MCCNR))
            return false;
        return true;
    }

    public void prepareDraw() {
        mIsTexPlayerFBO1 = false;

        if (this.m_lastmcv == null)
            return;

        boolean isNewfbo1 = (mcboxtype == BOXTYPE_MCRING) && (mIsTile) && (ZOOM_MODE == 0);
        if (!isNewfbo1)
            return;

        g.getPlayer().bindFBO1();
        int go1Width = g.getPlayer().getFBO1Width();
        int go1Height = g.getPlayer().getFBO1Height();

        if ((m_lastmcv.m_mcvwidth >= go1Width) || (m_lastmcv.m_mcvheight >= go1Height))
            return;

        // 需要临时创建一个新的FBO1
        if (this.mTexPlayerFBO1 != 0) {
            if ((this.mTexFBO1Width != this.m_lastmcv.m_mcvwidth) ||
                    (this.mTexFBO1Height != this.m_lastmcv.m_mcvheight)) {
                sa.ps("reset tmp fbo1 size");
                g.getEglHelper().freeTexture(this.mTexPlayerFBO1);
                this.mTexPlayerFBO1 = 0;
            }
        }

        this.mTexFBO1Width = this.m_lastmcv.m_mcvwidth;
        this.mTexFBO1Height = this.m_lastmcv.m_mcvheight;
        this.mTexPlayerFBO1 = g.getEglHelper().createTexFromFBO(go1Width, go1Height,
                this.mTexPlayerFBO1,
                0, 0,
                this.mTexFBO1Width, this.mTexFBO1Height,
                false, true);
        if (this.mTexPlayerFBO1 == 0)
            return;
        this.mIsTexPlayerFBO1 = true;
    }

    boolean setLoopOutFace(String strFaceList, int timeout) {
        if ((strFaceList == null) || (strFaceList.length() == 0)) {
            mLoopFaceList = null;
            mLoopFaceTimeOut = 0;
            return true;
        }

        McBoxModel model_find = this.model_mcv;
        if (this.m_oldmodel != null)
            model_find = this.m_oldmodel;
        if (model_find == null)
            return false;

        int[] faceIdList = new int[strFaceList.length()];
        for (int i = 0; i < strFaceList.length(); i++) {
            McBoxModel.FaceInfo ft = model_find.findFace(strFaceList.charAt(i));
            if (ft == null) {
                mLoopFaceList = null;
                return false;
            } else {
                faceIdList[i] = ft.id;
            }
        }
        mLoopFaceList = faceIdList;
        mLoopFaceTimeOut = timeout;
        return true;
    }

    boolean getBoxMeshBounds(TGtPos bound_min, TGtPos bound_max) {
        if (this.model_box == null)
            return false;

        if (this.model_box.mesh.bound_p1 == null)
            this.model_box.mesh.initBounds();
        bound_min.set(this.model_box.mesh.bound_p1);
        bound_max.set(this.model_box.mesh.bound_p2);
        return true;
    }

    float getBoxMeshSize() {
        if (this.model_box == null)
            return 0;

        if (this.model_box.mesh.bound_p1 == null)
            this.model_box.mesh.initBounds();
        return sm.getAbsLength(this.model_box.mesh.bound_p1, this.model_box.mesh.bound_p2);
    }

    public static boolean isMcBox() {
        return mcboxtype == BOXTYPE_MCBOX;
    }

    public static boolean isMcRing() {
        return mcboxtype == BOXTYPE_MCRING;
    }

    public static boolean isMcBar() {
        return mcboxtype == BOXTYPE_MCBAR;
    }

    public static boolean isMcCorner() {
        return mcboxtype == BOXTYPE_MCCNR;
    }

    public static int getBoxTypeByModel(String model) {
        if ((model.contains("BD6")) ||
                (model.contains("BF6")) ||
                (model.contains("BD3")) ||
                (model.contains("BT5")) ||
                (model.contains("BG5")) ||
                (model.contains("BL5")))
            return BOXTYPE_MCBOX;
        else if (model.contains("TT5")) {
            return BOXTYPE_MCBAR;
        } else if (model.contains("RT2"))
            return BOXTYPE_MCRING;
        else if (model.startsWith("CL") || model.startsWith("CV") || model.startsWith("CF"))
            return BOXTYPE_MCCNR;
        else if (model.equals("B1") || model.equals("B2"))
            return BOXTYPE_MCPIE;
        else if (model.equals("Q1"))
            return BOXTYPE_MCBALL;

        return BOXTYPE_MC100;
    }

    // 计算圆环mesh
    public boolean createLedMeshMcRing(McBoxModel model) {
        if (model.face_size3.isEmpty())
            return false;

        float circumference_out = model.face_size3.width;
        float circumference_in = model.face_size3.depth;
        float r2 = model.mesh.r2;
        float h = model.face_size3.height * (6.283185F * r2 / circumference_out);
        model.mesh.r1 = circumference_in / circumference_out * r2;
        model.mesh.r2 = r2;
        model.mesh.h = h;

        for (int i = 0; i < model.mesh.facelist.size(); i++) {
            model.mesh.facelist.get(i).mesh = model.mesh;
        }

        for (int i = 0; i < model.faces.size(); i++) {
            McBoxModel.FaceInfo ft = model.faces.get(i);

            McBoxFace face = model.mesh.findface(ft.id);
            if (face == null) {
                face = new McBoxFace(ft, model.mesh);
                model.mesh.facelist.add(face);
            }
            ft.facemesh = face;

            if (face.mesh3d != null)
                face.mesh3d.release();
            if (face.faceid == 5) {             // F
                face.mesh3d = McvMesh.createColumnMesh(model.mesh.r2, model.mesh.h, 36, 0x00010000, false);
            } else if (face.faceid == 6) {      // B
                face.mesh3d = McvMesh.createColumnMesh(model.mesh.r1, model.mesh.h, 36, 0x00030000, true);
            } else if (face.faceid == 3) {      // T
                face.mesh3d = McvMesh.createRingMesh(model.mesh.r1, model.mesh.r2, model.mesh.h/2, 36, 0);
            } else if (face.faceid == 4) {      // D
                face.mesh3d = McvMesh.createRingMesh(model.mesh.r1, model.mesh.r2, -model.mesh.h/2, 36, 0x00020000);
            }
        }
        return true;
    }


    public boolean createLedMeshMcPie(McBoxModel model) {
        // 饼状
        model.mesh.r1 = 0;
        model.mesh.r2 = 0.25F;
        model.mesh.h = 0.1F;

        for (int i = 0; i < model.mesh.facelist.size(); i++) {
            model.mesh.facelist.get(i).mesh = model.mesh;
        }

        for (int i = 0; i < model.faces.size(); i++) {
            McBoxModel.FaceInfo ft = model.faces.get(i);

            McBoxFace face = model.mesh.findface(ft.id);
            if (face == null) {
                face = new McBoxFace(ft, model.mesh);
                model.mesh.facelist.add(face);
            }
            ft.facemesh = face;

            if (face.mesh3d != null) {
                face.mesh3d.release();
                face.mesh3d = null;
            }

            if (face.faceid == 2) {
                face.mesh3d = McvMesh.createColumnMesh(model.mesh.r2, model.mesh.h, 36, 0x00010000, false);
            } else if (face.faceid != 1) {
                if (face.faceid == 5) {
                    face.mesh3d = McvMesh.createRingMesh(model.mesh.r1, model.mesh.r2, model.mesh.h/2, 36, 0);
                } else if (face.faceid == 6) {
                    face.mesh3d = McvMesh.createRingMesh(model.mesh.r1, model.mesh.r2, -model.mesh.h/2, 36, 0x00020000);
                }
            }
            if (face.mesh3d != null)
                face.mesh3d.rotUp2Left();
        }
        return true;
    }
    //创建球面网格（仅面5）
    public boolean createLedMeshMcBall(McBoxModel m)
    {
        float r = 0.5f;
        if (m.mesh.r1 != 0)
            r = m.mesh.r1;
        for (int i = 0; i < m.mesh.facelist.size(); i++) {
            McBoxFace f = m.mesh.facelist.get(i);
            f.mesh=m.mesh;
        }

        for (int i = 0; i < m.faces.size(); i++) {
            McBoxModel.FaceInfo fi = m.faces.get(i);
            McBoxFace bf = m.mesh.findface(fi.id);
            if (bf==null) {
                bf = new McBoxFace(fi,m.mesh);
                m.mesh.facelist.add(bf);
            }
            fi.facemesh = bf;
            if (bf.mesh3d != null)
                bf.mesh3d.release();
            if (bf.faceid==5) {
                bf.mesh3d = McvMesh.createSphereMesh(r, 36,180,1,false);
            }
        }

        return true;
    }
    public boolean getCurBoxSize(TGtPos s, TGtPos p)
    {
        if (model_box==null)
            return false;
        return getVirtualBoxSize(model_box, s, p);
    }
    public static boolean getVirtualBoxSize(McBoxModel m,TGtPos s,TGtPos p)// size&pos
    {
        if (s==null)
            return false;
        if (m==null)
            return false;
        if (mcboxtype==BOXTYPE_MCBOX) {//无需模型，直接取栅格范围
            s.set(m.mesh.scale);
            p.set(m.mesh.trans);
            return true;
        }
        else if (mcboxtype==BOXTYPE_MCBAR) {//无需模型，直接取栅格范围
            s.set(m.mesh.scale);
            p.set(m.mesh.trans);
            return true;
        }
        else if (mcboxtype==BOXTYPE_MCCNR) {
            return mFaceLayoutMcCorner.getVirtualBoxSize(m,s,p);
        }
        else if (mcboxtype==BOXTYPE_MC100)
        {
            McBoxSize ms = m.face_size3;

            s.set(ms.len_width, ms.len_height, ms.len_depth);
            p.set(-ms.len_width / 2, ms.len_floorHeight + ms.len_height / 2, -ms.len_depth / 2);
            return true;
        }
        return false;
    }
    //p1：脚本相对尺寸，p2：相对偏移
    public static boolean resizeQuadByVSize(TGt3DQuad q, TGtPos p1,TGtPos p2,McvLayoutPara sty,int facebk,String anchor)
    {
        sm.beginGetP();
        TGtPos vsize= sm.getP();
        TGtPos pos= sm.getP();

        TGtPos vs= sm.getP();
        TGtPos p= sm.getP();
        g.getPlayer();
        boolean ret= McvPlayer.mMcBoxMgr.getCurBoxSize(vsize, pos);
        if (ret)//取该虚拟盒子的尺寸
        {
            vs.set(vsize.x/p1.x,vsize.y/p1.y,vsize.z/p1.z);
            boolean scale_fill=false;
            if (sty!=null&&sty.scaletag.length() != 0)
                if (sty==null||!sty.scaletag.contains("fill"))
                    scale_fill = true;

            float s=vs.x;
            //扩展显示指定用了按比例缩放方式时，不填充XYZ方向，否则填充
            if ((anchor!=null && anchor.length() != 0) || scale_fill) {
                float scale = getNewScale(sty == null ? null : sty.scaletag, vs.x, vs.y, vs.z);  // 等比例缩放
                TGtPos center = sm.getP();
                q.getCenterPos(center);            //视场从中间扩展
                for (int x = 0; x < 4; x++) {    //面上的Q指原始尺寸，通过计算落地到目标尺寸
                    q.p[x].x = (q.p[x].x - center.x) * scale + (center.x + p2.x) * vs.x + pos.x;
                    q.p[x].y = (q.p[x].y - center.y) * scale + (center.y + p2.y) * vs.y + pos.y;
                    q.p[x].z = (q.p[x].z - center.z) * scale + (center.z + p2.z) * vs.z + pos.z;
                }
                TGtPos min_f = sm.getP();
                TGtPos max_f = sm.getP();
                sm.getBoundBoxByCenter(pos, vsize, min_f, max_f);
                TGtPos min = sm.getP();
                TGtPos max = sm.getP();
                q.getBounds(min, max);
                TGtPos offset = sm.getP();
                offset.set(0, 0, 0);//非规则视场的全部相对偏移
                float dx = 0, dy = 0, dz = 0;
                if (anchor!=null) {
                    //锚定点：按虚拟盒子边界对齐
                    if (anchor.contains("offset"))
                    {
                        offset = UDPHelper.getGtPos(anchor, "offset");
                        offset.mul(vs);
                    }
                    if (anchor.contains("bott"))//底部
                        dy = min_f.y - min.y;
                    else if (anchor.contains("left"))
                        dx = min_f.x - min.x;
                    else if (anchor.contains("top"))
                        dy = max_f.y - max.y;
                    else if (anchor.contains("right"))
                        dx = max_f.x - max.x;
                    else if (anchor.contains("front"))
                        dz = max_f.z - max.z;
                    else if (anchor.contains("back"))
                        dz = min_f.z - min.z;
                }
                q.move(dx, dy, dz);//1.整体偏移下
                q.move(offset);
            }
            else {
                p.set(p2);
                p.mul(vs);
                p.add(pos);
                q.st(vs,p);
                vs.min();//面的尺寸
            }

            //固定边框，外部值内部
            if (sty != null && sty.border.length() > 0 && sty.borderwidth > 0) {

                float borderh = sty.borderwidth * vs.y;
                if (sty.border.equals("top")) {
                    q.p[3].y = q.p[0].y - borderh;
                    q.p[2].y = q.p[1].y - borderh;
                }
                if (sty.border.equals("bottom")) {
                    q.p[0].y = q.p[3].y + borderh;
                    q.p[1].y = q.p[2].y + borderh;
                }
                if (sty.border.equals("left")) {
                    if (q.p[0].x == q.p[1].x) {//左右
                        q.p[1].z = q.p[0].z - borderh;
                        q.p[2].z = q.p[3].z - borderh;
                    } else {                    //前后
                        q.p[1].x = q.p[0].x + borderh;
                        q.p[2].x = q.p[3].x + borderh;
                    }
                }
                if (sty.border.equals("right")) {
                    if (q.p[0].x == q.p[1].x) {//左右
                        q.p[0].z = q.p[1].z + borderh;
                        q.p[3].z = q.p[2].z + borderh;
                    } else {                    //前后
                        q.p[0].x = q.p[1].x - borderh;
                        q.p[3].x = q.p[2].x - borderh;
                    }
                }
                if (sty.border.equals("front")) {
                    q.p[1].z = q.p[0].z - borderh;
                    q.p[2].z = q.p[3].z - borderh;
                }
                if (sty.border.equals("back")) {
                    q.p[0].z = q.p[1].z + borderh;
                    q.p[3].z = q.p[2].z + borderh;
                }
            }
        }
        sm.endGetP();
        return  ret;
    }

    public static boolean resizePosByVSize(TGtPos dpos, TGtPos spos, TGtPos offset)//on return  dpos=dpos*vs+offset*vs+pos
    {
        sm.beginGetP();
        TGtPos vsize= sm.getP();
        TGtPos pos= sm.getP();

        TGtPos vs= sm.getP();
        TGtPos p= sm.getP();
        g.getPlayer();
        boolean ret= McvPlayer.mMcBoxMgr.getCurBoxSize(vsize, pos);

        if (ret)
        {
            vs.set(vsize.x/spos.x,vsize.y/spos.y,vsize.z/spos.z);
            p.set(offset);
            p.mul(vs);
            p.add(pos);
            dpos.mul(vs.x,vs.y,vs.z);
            dpos.add(p);
        }

        sm.endGetP();
        return  ret;

    }
    public static boolean getVBoxPos(TGtPos dpos, TGtPos offset,TGtPos p1,TGtPos p0)//on return  offset=(dpos-pos)/vs-p0
    {
        sm.beginGetP();
        TGtPos vsize= sm.getP();
        TGtPos pos= sm.getP();

        TGtPos vs= sm.getP();
        TGtPos p= sm.getP();
        g.getPlayer();
        boolean ret= McvPlayer.mMcBoxMgr.getCurBoxSize(vsize, pos);

        if (ret)
        {
            vs.set(vsize.x/p1.x,vsize.y/p1.y,vsize.z/p1.z);
            p.set(dpos);
            p.sub(pos);

            p.mul(1.0f/vs.x,1.0f/vs.y,1.0f/vs.z);
            p.sub(p0);
            offset.set(p);
        }

        sm.endGetP();
        return  ret;

    }
    public static boolean resizeScaleByVSize(TGtPos dpos, TGtPos spos,String anchor)
    {
        sm.beginGetP();
        try {
            TGtPos vsize = sm.getP();
            TGtPos v = sm.getP();
            TGtPos vs = sm.getP();
            sm.getP();
            g.getPlayer();
            if (!McvPlayer.mMcBoxMgr.getCurBoxSize(vsize, v))
                return false;
            vs.set(vsize.x / spos.x, vsize.y / spos.y, vsize.z / spos.z);
            if (anchor != null) {
                float scle = getNewScale(anchor, vs.x, vs.y, vs.z);
                vs.set(scle, scle, scle);

            }
            dpos.mul(vs);

        }
        finally {
            sm.endGetP();
        }
        return  true;

    }

    public static float resizeScaleByVSize(float dpos,  TGtPos spos,String anchor)
    {
        sm.beginGetP();
        float scle;
        try {
            TGtPos vsize = sm.getP();
            TGtPos v = sm.getP();
            TGtPos vs = sm.getP();
            sm.getP();
            g.getPlayer();
            boolean ret = McvPlayer.mMcBoxMgr.getCurBoxSize(vsize, v);
            if (!ret)
                return  dpos;
            vs.set(vsize.x / spos.x, vsize.y / spos.y, vsize.z / spos.z);
            scle = getNewScale(anchor, vs.x, vs.y, vs.z);
        }
        finally {
            sm.endGetP();
        }
        return  dpos * scle;

    }

    public static FaceLayout getFaceLayoutMgr()
    {
        if (mcboxtype==BOXTYPE_MCBAR)
            return mFaceLayoutMcBar;
        else if (mcboxtype==BOXTYPE_MCCNR)
            return mFaceLayoutMcCorner;
         return  null;
    }
    public static boolean getMcvPos(PointF pnt, McBoxSize size1,McBoxSize size2,int dir)
    {

        FaceLayout fl=getFaceLayoutMgr();
        if (fl==null)
            return false;
        return fl.getMcvPos(pnt, size1, size2, dir);
    }
    public static boolean getMcvPos(TGtRect pnt, McBoxSize size1, McBoxSize size2,int dir)
    {

        FaceLayout fl=getFaceLayoutMgr();
        if (fl==null)
            return false;
        return fl.getMcvPos(pnt,size1,size2,dir);
    }
    public static boolean getMcvStdSize(Point pnt, McBoxSize size1)
    {
        FaceLayout fl=getFaceLayoutMgr();
        if (fl==null)
            return false;
        return fl.getMcvStdSize(pnt,size1);
    }
    public static boolean getNewRect(TGtRect r,McBoxSize mcbSize, McBoxSize vsize, int minw, int minh)
    {
        FaceLayout fl=getFaceLayoutMgr();
        if (fl==null)
            return false;
        return fl.getNewRect(r, mcbSize, vsize, minw, minh);
    }
    static float getNewScale(String scaletag,float sx,float sy,float sz)
    {
        if (scaletag ==null|| scaletag.length() == 0||scaletag.contains("auto")) {//等比填充
                if (sy < sx || sy < sz)
                    sx = sy;
                else
                    sx = (sx + sy + sz) / 3;

        }
        else if (scaletag.contains("min"))
        {
               sx = sx < sy ? sx : sy;
               sx = sx < sz ? sx : sz;
        }
        else if (scaletag.contains("avg7"))
            sx = ((sx + sy + sz) / 3)*0.7f;
        else if (scaletag.contains("avg"))
            sx = (sx + sy + sz) / 3;
        else if (scaletag.contains("max"))
        {
            sx = sx > sy ? sx : sy;
            sx = sx > sz ? sx : sz;
        }
        else if (scaletag.contains("sy"))
            sx = sy;
        else if (scaletag.contains("sx"))
            sx = sx;
        else if (scaletag.contains("sz"))
            sx = sz;
        return  sx;
    }

    public static boolean resizeQuadByCamera(TGt3DQuad q,int facebk,TGtCamera camera)
    {
        EglRender render = g.getPlayer().getMcvRender();

        if (camera==null)
            camera=render.getCamera();
        if (facebk==2){//朝向相机：按视线方向重建四个角点
            sm.beginGetP();
            //1.相机的视线方向
            TGtPos center = sm.getP();
            q.getCenterPos(center);
            TGtPos vect_nv =sm.getP();
            vect_nv.set(center);
            if (!render.mInCreateShadowMap)
                vect_nv.sub(camera.eye);
            else
                vect_nv.sub(render.mLightPos);
            vect_nv.normalize();

            TGtPos vect_up =sm.getP();

            vect_up.set(q.p[0]);
            vect_up.sub(q.p[3]);
            vect_up.normalize();
            float h=q.getHeight();
            float w=q.getWidth();
            TGtPos vleft= sm.getP();
            TGtPos vup= sm.getP();
            sm.cross3d(vleft,vect_nv,vect_up);
            sm.cross3d(vup,vleft,vect_nv);
            vleft.mul(w/2);
            vup.mul(h/2);
            q.p[0].set(center);
            q.p[0].add(vup);
            q.p[0].sub(vleft);
            q.p[1].set(center);
            q.p[1].add(vup);
            q.p[1].add(vleft);
            q.p[2].set(center);
            q.p[2].sub(vup);
            q.p[2].add(vleft);
            q.p[3].set(center);
            q.p[3].sub(vup);
            q.p[3].sub(vleft);
            sm.endGetP();

        }
        return true;
    }
    public boolean getFaceSuv(McBoxModel m, char cube_mapping_uv, TGtRect suv, String ui_style)
    {
        boolean ret=false;
        if (mcboxtype==BOXTYPE_MCCNR)
            ret= mFaceLayoutMcCorner.getFaceSuv(m,cube_mapping_uv,suv);
        if (ret) {
            if (ui_style.indexOf("-V1") >= 0)//纵向，竖向
            {
                suv.top = 0;
                suv.bottom = 1;
            }
        }
        return  ret;
    }
    //户外盒子按当前小时返回环境色
    public int getTimeColor()
    {
        int tc=0;
        if (mcboxtype==BOXTYPE_MCCNR)
        {
            if (model_box!=null )
            {
                if (model_box.face_size3.isOutDoor())
                {
                    Date now = new Date();
                    int hr = now.getHours();
                    if (hr < 5)
                        tc = 0xFF000000;
                    else if (hr < 7)
                        tc = 0xFF404058;
                    else if (hr < 10)
                        tc = 0xFFA0A0A0;
                    else if (hr < 14)
                        tc = 0xFFE0E0E0;
                    else if (hr < 15)
                        tc = 0xFFC0C0C0;
                    else if (hr < 18)
                        tc = 0xFFA0A0A0;
                    else if (hr < 19)
                        tc = 0xFF403020;
                    else
                        tc = 0xFF000000;
                }
            }
        }
        return  tc;
    }
    public boolean isInitMcv()
    {
        return  model_mcv!=null&&m_lastmcv!=null;
    }
    public static McvMesh createBoxRoomMesh(String data,int style,McBoxSize size,TGtPos view_pos,boolean iscurved,float statusbar_h,Mcv fillby_mcv)
    {
        McvMesh tt=null;
        if (mcboxtype==BOXTYPE_MCCNR||mcboxtype==BOXTYPE_MC100)
        {
            tt= mFaceLayoutMcCorner.createBoxRoomMesh(data,style, size, view_pos, iscurved, statusbar_h,fillby_mcv);
        }
        return  tt;
    }

    public static String getMcvModel()
    {
        String thismodel="";
        if (McvPlayer.mMcBoxMgr != null)
            if (McvPlayer.mMcBoxMgr.model_mcv != null) {
                g.getPlayer();
                thismodel = McvPlayer.mMcBoxMgr.model_mcv.model;
            }
        return thismodel;
    }
    public static McBoxModel createBoxModel(String data,McBoxSize McbSize)
    {
        McBoxModel mbabs=getBoxModel(data);
        if (mbabs==null)
            return null;

        McBoxModel mbox= new McBoxModel();
        mbox.copyFrom(mbabs);
        mbox.resize(McbSize);
        return mbox;
    }

    public static boolean isModel(String model,String models)
    {
        if (model!=null &&models!=null&&models.length()!=0)
        {
            return  model.startsWith(models);
        }
        return  false;
    }

    public boolean onSaveUserCfg(String file)
    {
        McBoxModel m=new McBoxModel();
        MbCfg cfg=new MbCfg();
        sa.ps("d9e:save userxml "+file);
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return  false;
        }
        if (!loadUserCfg(fis,cfg,m))
            return false;
        if (m.face_size3 !=null) {
            sa.ps("d9e:on save user cfg model=%s", m.face_size3.toString());
        }

        if (model_set!=null)
            model_set.copyFrom(m);
        return  true;
    }
    public static String getStdMeshFile(String scenes,String name,int para,McBoxSize size,Mcv fillby_mcv)
    {
        String file="";

        String scn_name="";
        String mdir="";//m3d

        //如果能找到标准库中的分屏或其它参考背景，需要将文件名+dir变成媒体路径
        String model=size.model;
        if (fillby_mcv!=null) {
            mdir = fillby_mcv.getDir();
            if (mcboxtype==BOXTYPE_MC100)
            {
                model = fillby_mcv.model;
            }
        }
        if (scenes.equals("room")) {
            if (name.indexOf('/') >= 0 || name.indexOf("$(")>=0)//路径
                file = McFileUtils.getMediaFile(name, mdir);
            else {
                if (para > 0) {
                    if (model.length() == 0)
                    {
                        file = String.format("$(stdroom)/%s/CU.m3dt", name);
                    }
                    else {
                        if (size.isRoundCorner())
                        {
                            file = String.format("$(stdroom)/%s/CC-%d.m3dt", name, para);
                        }
                        else{
                            file = String.format("$(stdroom)/%s/CL-%d.m3dt", name, para);
                            scn_name = String.format("$(stdroom)/%s/%s-%d.m3dt", name, model, para);
                        }
                }
                } else {
                    if (name.indexOf(".m3dt")>=0)
                    {
                        if (size.isRoundCorner()){
                            file = String.format("$(stdroom)/%s", name);
                        }
                        else {
                            file = String.format("$(stdroom)/%s", name);
                        }
                    }
                    else if (model.length() != 0&&!model.equals("MCR")) {
                        if (!size.isRoundCorner()) {
                            file = String.format("$(stdroom)/%s/CL.m3dt", name);
                            scn_name = String.format("$(stdroom)/%s/%s.m3dt", name, model);
                        } else {
                            file = String.format("$(stdroom)/%s/CC.m3dt", name);
                        }
                    } else {//get cu

                        if (model.equals("MCR"))
                            file = String.format("$(stdroom)/%s/CUR.m3dt", name);
                        else
                            file = String.format("$(stdroom)/%s/CU.m3dt", name);
                        if (!McFileUtils.IsExists(McFileUtils.getMediaFile(file,mdir)))
                            file = String.format("$(stdroom)/%s/CL.m3dt", name);
                    }
                }
            }
        }
        if (file.length()==0)
            return "";
        if (scn_name.length()>0)//优先使用与型号对应的文件
        {
             scn_name=McFileUtils.getMediaFile(scn_name,mdir);
             if (McFileUtils.IsExists(scn_name))
                 return  scn_name;
        }
            file=McFileUtils.getMediaFile(file,mdir);
        if (!McFileUtils.IsExists(file))
            return "";
        return  file;
    }
    public static void setUploadBoxInfo(McBoxInfo info)
    {
        McBoxMgr.mUploadBoxInfo = info;
    }

    public static void setUploadBoxInfo(String model, McBoxSize size3, String boxname, long mac) {
        if (mUploadBoxInfo == null) mUploadBoxInfo = new McBoxInfo();
        mUploadBoxInfo.boxname = boxname;
        mUploadBoxInfo.mac = mac;
        mUploadBoxInfo.model = model;
        mUploadBoxInfo.size3 = new McBoxSize();
        if (size3 == null) mUploadBoxInfo.size3 = null;
        else mUploadBoxInfo.size3.setsize(size3);
    }

    public static McBoxInfo getUploadBoxInfo() {
        return mUploadBoxInfo;
    }

    public static McBoxLook getInvLook(McBoxLook look, String model)
    {
        McBoxLook inv = new McBoxLook();
        inv.fov = look.fov;
        inv.eye = new TGtPos();
        inv.lookat = new TGtPos();
        //new eye = 2*lookat - eye
        sm.beginGetP();
        inv.lookat.set(look.lookat);
        TGtPos ve = sm.getP();
        ve.set(look.eye);
        ve.sub(look.lookat);
        inv.eye.set(look.lookat);
        inv.eye.sub(ve);
        sm.endGetP();
        if(model.equals("BF6"))
        {
            inv.face = "";
            for(int i=0;i<look.face.length();i++)
                inv.face += getFaceInv(look.face.charAt(i));
        }else{
            inv.face = "";
            for(int i=0;i<look.face.length();i++)
            {
                if(look.face.charAt(i)=='T' || look.face.charAt(i)=='D' ) continue;
                inv.face += getFaceInv(look.face.charAt(i));
            }
        }
        return inv;
    }

    //return true:same
    static boolean isSameFaces(String s1, String s2)
    {
        if(s1.length()!=s2.length()) return false;
        if(s1.equals(s2)) return true;
        for(int i=0;i<s1.length();i++)
            if(s2.indexOf(s1.charAt(i))<0) return false;
        return true;
    }

    static void createLookInvs(ArrayList<McBoxLook> looks, ArrayList<McBoxLook> lookinvs, String model)
    {
        if(looks==null) return;
        for(int i=0;i<looks.size();i++)
        {
            McBoxLook src = looks.get(i);
            String faceInv = getFaceInv(src.face);
            //lookat invs
            int lookinv=-1;
            for(int j=0;j<looks.size();j++)
            {
                McBoxLook src2 = looks.get(j);
                if(isSameFaces(src2.face, faceInv))
                {
                    lookinv=j;
                    break;
                }
            }
            McBoxLook lv=null;
            if(lookinv>=0) lv = looks.get(lookinv);
            else lv = getInvLook(src, model);
            if(lv!=null)
            {
                lv.index = src.index;
                lookinvs.add(lv);
            }
        }
    }

    int getPreviewWidth() {
        return mPreviewWidth;
    }

    int getPreviewHeight() {
        return mPreviewHeight;
    }

    public static float getBestFov(McBoxMesh modelMesh, float fov, float previewW, float previewH) {
        if (modelMesh == null) return 45;
        PointF sz = modelMesh.getDefaultMeshSize();
        if (sz == null) return 45;
        return getBestFov(fov, sz.x, sz.y, previewW, previewH);
    }
    public static float getBestFov(float fov0, float meshW, float meshH, float previewW, float previewH) {
        float past = meshW / meshH;
        float bst = previewW / previewH;
        float ret = 0;
        if (past > bst) {
            //w case
            ret = (float) Math.atan(previewH / (previewW / meshW) * 0.5f / fov0);
        } else {
            ret = (float) Math.atan(meshH * 0.5f / fov0);
        }
        return sm.r2a(ret) * 2;
    }

    static float getBestFov(McBoxLook look, float previewW, float previewH, float cutMargin) {
        if (g.getMcBoxMgr() == null) return 30;
        TGtRect prevRect = new TGtRect();
        TGtRect mayuv = new TGtRect();
        float[] zUV = g.getPlayer().mMcBoxMgr.
                getOutface3DLineUV(prevRect, mayuv, look, previewW, previewH);
        float w0 = prevRect.width();
        float h0 = prevRect.height();
        float fov0 = g.getPlayer().getMcvRender().getCamera().getFov();
        if (zUV == null) return fov0;
        float a0 = (float) Math.tan(sm.a2r(fov0 / 2.0f));
        float fov_best = 0;

        if (w0 > h0) {
            //用w计算fov
            fov_best = sm.r2a((float) Math.atan(mayuv.width() * (a0 * previewW / previewH) * previewH / previewW * (cutMargin + 1)));
        } else {
            float h1 = previewW > previewH ? h0 * previewW / previewH : h0;
            fov_best = sm.r2a((float) Math.atan(h1 * a0 * (cutMargin + 1)));
        }
        return fov_best * 2;
    }

    public void setPrevRect(TGtRect rc) {
        mPrevRect.set(rc);
    }


    boolean calcOutlinePosOfVBox(Mcv3DItem outlineLayer, String lrPos, TGtPos startP, TGtPos endP, TGtPos outWorldPos) {
        if (mcboxtype != BOXTYPE_MCCNR) return false;
        if (!g.getPlayer().mMcBoxMgr.isInitMcv()) return false;
        TGtCamera mCamera = g.getPlayer().getMcvRender().getCamera();
        if (mCamera == null) return false;
        Mcv3DLayer layer = outlineLayer.getParent().parent3DLayer;
        if (layer == null) return false;

        float boxMax = outlineLayer.msize;
        if (boxMax == 0) {
            if (outlineLayer.size0 == null) return false;
            boxMax = outlineLayer.size0.max();
        }
        sm.beginGetP();
        try {
            TGtPos msz = sm.getP();
            TGtPos min = sm.getP();
            TGtPos startPos = sm.getP();
            TGtPos endPos = sm.getP();
            TGtPos resPos = sm.getP();
            getVirtualBoxSize(model_box, msz, min);
            float newW = msz.y * boxMax;
            float offset = 0.0f;
            if (lrPos.equals("right")) {
                offset = newW * 0.85f;
            } else if (lrPos.equals("left")) {
                offset = newW * 0.85f;
            }
            TGtPos camEye = sm.getP();
            camEye.set(mCamera.eye);
            TGtPos camLook = sm.getP();
            camLook.set(mCamera.lookat);
            startPos.set(startP);
            endPos.set(endP);
            //应用实际高度
            if (layer != null && layer.vsize != null) {
                resizePosByVSize(startPos, layer.vsize, layer.vpos);
                resizePosByVSize(endPos, layer.vsize, layer.vpos);
            }

            TGtPos lineP1 = sm.getP();
            TGtPos lineP2 = sm.getP();
            if (lrPos.equals("right")) {
                lineP1.set(1.0f, 2.0f, 0.0f);
                lineP2.set(1.0f, -2.0f, 0.0f);
            } else if (lrPos.equals("left")) {
                lineP1.set(0.0f, 2.0f, 1.0f);
                lineP2.set(0.0f, -2.0f, 1.0f);
            } else return false;
            if (layer != null && layer.vsize != null) {
                resizePosByVSize(lineP1, layer.vsize, layer.vpos);
                resizePosByVSize(lineP2, layer.vsize, layer.vpos);
            }
            TGtPos dir = sm.getP();
            dir.setSub(endPos, startPos);
            if (dir.length() == 0) return false;
            dir.normalize();
            //lineP1,lineP2 边线线段

            //光线射线和平面的交点
            TGtPos newp = sm.getP();
            boolean cross = sm.isInTriangle(camEye, lineP1, lineP2, startPos, dir, newp,false);

            if (cross) {
                //光线射到平面
                TGtPos forwd = sm.getP();
                forwd.setSub(camLook, camEye);
                forwd.normalize();
                //计算与平面的夹角
                float angl = Math.abs(sm.dot3d(forwd, dir));
                angl = angl + 0.1f;
                if (angl < 0.8f) {
                    if (angl < 0.1)
                        angl = 0.1f;
                    offset = offset / (float) (Math.sqrt(1 - angl * angl));
                }
                //插值计算,（newp和start）在lineP1和lineP2 上偏移一点
                float distAll = sm.getLength(startPos, newp);
                if (offset > distAll * 1.2f) {
                    resPos.set(startPos);
                    resPos.add(dir, boxMax * 0.2f);
                } else {
                    resPos.set(newp);
                    resPos.add(dir, -offset);
                }
                //反一次的空间
                if (layer != null && layer.vsize != null) {
                    getVBoxPos(resPos, outWorldPos, layer.vsize, layer.vpos);
                } else {
                    outWorldPos.set(resPos);
                }
            }
            return cross;
        } finally {
            sm.endGetP();
        }
    }

    public static boolean getMcvFaceQuad(int faceid, TGt3DQuad outface) {
        if (McBoxMgr.mcboxtype == BOXTYPE_MCCNR) {
            switch (faceid) {
                case 1: outface.set(0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1); break;
                case 2: outface.set(1, 1, 1, 1, 1, 0, 1, 0, 0, 1, 0, 1); break;
                case 3:outface.set(0, 1, 1, 0, 1, 0, 1, 1, 0, 1, 1, 1); break;
                case 4: outface.set(0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1); break;
                case 5: outface.set(0, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 1); break;
                case 6:outface.set(0, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0); break;
                default: return false;
            }
            return true;
        }
        return false;
    }

    public String getDefaultModel() {
        switch (mcboxtype) {
            case BOXTYPE_MCBOX: return "BD3";
            case BOXTYPE_MCBAR: return "TT5";
            case BOXTYPE_MCCNR: return "CL";
            case BOXTYPE_MCRING: return "RT2";
            case BOXTYPE_MCBALL: return "Q1";
            case BOXTYPE_MCPIE: return "B2";
            default: return "";
        }
    }

    static void initZoomMode() {
        ZOOM_MODE = 0;
        if (mcboxtype == BOXTYPE_MCBALL) {
            ZOOM_MODE = 1;
        }
    }

    boolean checkCopyRectForYX() {
        if (model_mcv == null) return false;
        if (drawbuf == null || drawbuf.size() == 0) return false;
        if (g.getPlayer() == null || !g.getPlayer().mYXMgr.isInitOk()) {
            return false;
        }
        int i = 0;
        //yx led support
        {
            TGtQuad mcv0 = getLoopSuv(drawbuf.get(i));
            float sw = 0, sh = 0;
            if (g.getPlayer().mYXMgr.mLedSet.mcvwidth > 0) {
                sw = g.getPlayer().mYXMgr.mLedSet.mcvwidth;
                sh = g.getPlayer().mYXMgr.mLedSet.mcvheight;
            } else {
                sw = g.getPlayer().getFBO1Width();
                sh = g.getPlayer().getFBO1Height();
            }
            mTmpRect.set(0, 0, sw, sh);
            mcv0.torect(mTmpSuv1);
            mTmpSuv1.insy1();
            mTmpSuv1.mul(g.getPlayer().getFBO1Width(), g.getPlayer().getFBO1Height());
            g.getPlayer().setNeedCopyRectFBO1(mTmpSuv1, mTmpRect);
            return true;
        }
    }

    boolean drawBall(int texid, int texw, int texh, Mcv cfg) {
        if (cfg == null) return false;
        if (texw >= 4096 || texh >= 4096) {
            sa.dbg("bad mf texsize %dx%d", texw, texh);
            return false;
        }
        int szFBO = cfg.m_mcvwidth;
        if (szFBO > cfg.m_mcvheight) szFBO = cfg.m_mcvheight;

        EglRender render = g.getPlayer().getMcvRender();
        render.setClipRect(null);
        McvPage mp = cfg.getCurPage();
        if (mp == null) return false;
        g.getPlayer().bindFBO1();
        if (mFBO != null) {
            if (mFBO.getFboWidth() != szFBO || mFBO.getFboHeight() != szFBO) {
                mFBO.freeFBO();
                mFBO = null;
            }
        }
        if (mFBO == null) {
            mFBO = new EglFBO();
            mFBO.initFBO(szFBO, szFBO, true);
        }
        float mzZ = szFBO / 2;
        boolean use_half_ball = cfg.m_mcvwidth < cfg.m_mcvheight * 2;
        if (mMeshBall != null) {
            if (mIsHalfBall != use_half_ball) {
                mMeshBall.release();
                mMeshBall = null;
            }
        }
        if (mMeshBall != null) {
            if (mMeshBall_Radius != mzZ) {
                mMeshBall.release();
                mMeshBall = null;
            }
        }
        if (mMeshBall == null) {
            mMeshBall_Radius = mzZ;
            mMeshBall = McvMesh.createSphereMesh(mzZ + 1, 72, use_half_ball ? 180 : 0, 1, use_half_ball);
            mIsHalfBall = use_half_ball;
        }

        TGtCamera camera = render.getCamera();
        float push_w = cfg.m_mcvwidth;
        float push_h = cfg.m_mcvheight;
        mFBO.beginFBO();
        mFBO.clearFBOScreen();

        float distFactor = 6.0f;
        float szBall = mzZ;

        {
            float fovball = sm.r2a((float) Math.atan(szBall / (distFactor * szBall))) * 2;
            mLookBall.eye.set(0, 0, distFactor * szBall);
            mLookBall.lookat.set(0, 0, 0);
            mLookBall.fov = fovball;
            mCameraBall.setLook(mLookBall.eye, mLookBall.lookat);
            mCameraBall.initMatProjectOH(szFBO, szFBO, mLookBall.fov, 1, szBall * distFactor * 0.1f, szBall * distFactor * 2);
            render.setCamera(mCameraBall);
            mSuvMcv.set(0, 0, 1, 1);
            float pfw = g.getPlayer().getFBO1Width();
            float pfh = g.getPlayer().getFBO1Height();
            if (ZOOM_MODE == 0) {
                mSuvMcv.set(0, 0, push_w / pfw, push_h / pfh);
            }
            int rot = 0;
            int pageRot = 0;
            float dv = (mp.m_du - (int) (mp.m_du));
            float rotV = -dv * 360;
            mSuvMcv.insy1();
            render.setZEnable(true);
            float mtmp1[] = mTmpMat1;
            sm.matInitRotate(mtmp1, rotV, 0, 1, 0);
            float envV = 0;
            if (mp.stag.contains("nolight")) {
                render.mIsSunLight = false;
                envV = 1.0f;
            } else {
                render.mIsSunLight = true;
                envV = 0.5f;
                if (UDPHelper.checkKey(mp.stag, "envlight"))
                    envV = UDPHelper.getFloat(mp.stag, "envlight");
                render.setObjLightWeight(mp.lightWeight);
            }
            render.setMeshColorWhite();
            render.setDrawMesh_UseVColor(true);
            render.drawMesh(texid, mMeshBall, mSuvMcv, rot, mtmp1, null, envV, pageRot, null, 0, 0, 0, -1, 0);
        }
        mFBO.endFBO();
        render.setCamera(camera);
        if (texid == g.getPlayer().getFBOTexId()) {
            if (!(push_w > push_h)) {
                //保持画面比例
                push_h = push_w;
            }
            mTmpRect.set(0, 0, push_h, push_h);
            g.getPlayer().bindFBO1();
            mTmpSuv1.set(0, 1, 1, 0);
            render.drawRect(mFBO.getFBOTexId(), mTmpRect, mTmpSuv1, 0);
            g.getPlayer().bindFBO0();
        }
        render.setObjLightWeight(1.0f);
        return true;
    }

    boolean checkOldModel(McBoxModel mc) {
        if (m_lastmcv == null || m_lastmcv.oldmodel == null || m_lastmcv.oldmodel.length() == 0) {
            m_oldmodel = null;
            return false;
        }
        int nowiden = getBoxTypeByModel(mc.model);
        int oldiden = getBoxTypeByModel(m_lastmcv.oldmodel);
        if (oldiden == BOXTYPE_MCBOX && nowiden == BOXTYPE_MCPIE) {
            boolean diff = (m_oldmodel == null) || (!m_oldmodel.model.equals(m_lastmcv.oldmodel)) || (m_oldmodel.face_size != m_lastmcv.boxsize);
            if (diff) {
                m_oldmodel = new McBoxModel();
                if (!m_oldmodel.createDefaultModel(m_lastmcv.oldmodel)) {
                    m_oldmodel = null;
                } else {
                    m_oldmodel.resize(oldiden, m_lastmcv.boxsize, m_lastmcv.boxsize3);
                }
            }
        } else {
            m_oldmodel = null;
        }
        if (m_oldmodel != null) {
            mc.mcvwidth = m_lastmcv.m_mcvwidth;
            mc.mcvheight = m_lastmcv.m_mcvheight;
            for (int i = 0; i < mc.faces.size(); i++) {
                McBoxModel.FaceInfo fi = mc.faces.get(i);
                McBoxModel.FaceInfo oi = m_oldmodel.findFace(fi.id);
                if (oi != null) {
                    fi.mcvRect.set(oi.mcvRect);
                    fi.mcvQuad.set(oi.mcvQuad);
                }
            }
            if (!g.isInEditApp() && g.getPlayer().mYXMgr.isInitOk()) {
                if (mc.faces.size() > 0 && g.getPlayer().mYXMgr.mLedSet.mcvwidth > 0) {
                    McBoxModel.FaceInfo fix = mc.faces.get(0);
                    mTmpRect.set(0, 0, g.getPlayer().mYXMgr.mLedSet.mcvwidth, g.getPlayer().mYXMgr.mLedSet.mcvheight);
                    g.getPlayer().setNeedCopyRectFBO1(fix.mcvRect, mTmpRect);
                }
            }

        }
        if (m_oldmodel == null) {
            g.getPlayer().setNeedCopyRectFBO1(null, null);
        }
        return m_oldmodel != null;
    }

    void checkModelSize(Mcv cfg)
    {
        if (cfg == null) return;
        int nowiden = getBoxTypeByModel(cfg.model);
        if(nowiden==BOXTYPE_MCPIE || nowiden==BOXTYPE_MCBALL)
        {
            //BOX sizes, check boxsize, old mcv
            if (cfg.oldmodel.length()==0 && cfg.boxsize==0) {
                cfg.boxsize = cfg.m_mcvheight;
            }
        }
    }
    void checkModelSize(McBoxModel mb)
    {
        int nowiden = getBoxTypeByModel(mb.model);
        if(nowiden != mcboxtype) return;
        if(nowiden==BOXTYPE_MCPIE || nowiden==BOXTYPE_MCBALL)
        {
            //BOX sizes, check boxsize, old mcv
            if (mb.face_size>0) return;
            if(mb.face_size3.height>0) mb.face_size = mb.face_size3.height;
        }
    }


    TGtRect getMcvRect(int faceid) {
        if (m_oldmodel != null) {
            McBoxModel.FaceInfo fo = m_oldmodel.findFace(faceid);
            if (fo == null) return null;
            return fo.mcvRect;
        }
        if (model_mcv == null) return null;
        McBoxModel.FaceInfo fi = model_mcv.findFace(faceid);
        if (fi == null) return null;
        return fi.mcvRect;
    }

    public static class TmpDrawInfo1{
        public int texid;

        public TGtRect suv=new TGtRect();
        public int mulcolor=0xffffffff;
        public float alpha=1;
    }
    // --------- 数据定义（全局） ---------

    /**
     * 按面组织的顶点缓冲（McBoxFace 列表）及观察视角列表。
     */
    static public class McBoxMesh {
        public ArrayList<McBoxFace> facelist;
        public ArrayList<McBoxLook> looklist;
        public ArrayList<McBoxLook> looklistInv;
        float h, r1, r2;
        McBoxSize size0;
        TGtPos trans0, scale0;
        TGtPos scale = new TGtPos(1, 1, 1);
        TGtPos trans = new TGtPos(0, 0, 0);

        public McBoxFace findface(int faceid) {
            for (int i = 0; i < facelist.size(); i++) {
                if (facelist.get(i).faceid==faceid)
                    return facelist.get(i);
            }
            return null;
        }

        public boolean getCubeXYZ(TGtPos refx,TGtPos refy, TGtPos refz) {
            McBoxFace face = findface(5); //front
            if (face == null)
                return false;
            McBoxFace face1 = findface(2); //right
            if (face1 == null)
                return false;

            refy.set(face.vbuf.p[1]);
            refy.sub(face.vbuf.p[2]);
            refx.set(face.vbuf.p[2]);
            refx.sub(face.vbuf.p[3]);
            refz.set(face1.vbuf.p[0]);
            refz.sub(face1.vbuf.p[1]);
            refy.normalize();
            refx.normalize();
            refz.normalize();
            return true;
        }

        float getEdgeLen() {
            McBoxFace face = findface(5); //front
            if (face == null)
                return 0;
            return sm.getLength(face.vbuf.p[0], face.vbuf.p[1]);
        }

        public McBoxMesh() {
            facelist = new ArrayList<>();
            looklist = new ArrayList<>();
            looklistInv = new ArrayList<>();
        }

        public void copyFrom(McBoxMesh from) {
            scale = new TGtPos(from.scale);
            trans = new TGtPos(from.trans);
            r2 = from.r2;
            r1 = from.r1;
            h = from.h;
            if (from.size0 != null) {
                scale0 = new TGtPos(from.scale0);
                trans0 = new TGtPos(from.trans0);
                size0 = new McBoxSize(from.size0);
            }
            facelist.clear();
            for (int i = 0; i < from.facelist.size(); i++) {
                McBoxFace le = new McBoxFace();
                le.copyFrom(from.facelist.get(i));
                le.mesh = this;
                facelist.add(le);
            }

            looklist.clear();
            for (int i = 0; i < from.looklist.size(); i++) {
                McBoxLook le = new McBoxLook();
                le.copyFrom(from.looklist.get(i));
                looklist.add(le);
            }
            looklistInv.clear();
            for (int i = 0; i < from.looklistInv.size(); i++) {
                McBoxLook le = new McBoxLook();
                le.copyFrom(from.looklistInv.get(i));
                looklistInv.add(le);
            }
        }

        TGtPos bound_p1 = null, bound_p2 = null;

        public void getBounds(TGtPos retp1, TGtPos retp2) {
            int i;
            for (i = 0; i < facelist.size(); i++) {
                if (facelist.get(i).mesh3d != null) {
                    if (i == 0) {
                        retp1.set(facelist.get(i).mesh3d.bound_p1);
                        retp2.set(facelist.get(i).mesh3d.bound_p2);
                    }
                    else {
                        retp1.refreshByMin(facelist.get(i).mesh3d.bound_p1);
                        retp2.refreshByMax(facelist.get(i).mesh3d.bound_p2);
                    }
                    continue;
                }
                if (i == 0) {
                    retp1.set(facelist.get(i).vbuf.p[0]);
                    retp2.set(facelist.get(i).vbuf.p[0]);
                }
                for (int j = 0; j < 4; j++) {
                    retp1.refreshByMin(facelist.get(i).vbuf.p[j]);
                    retp2.refreshByMax(facelist.get(i).vbuf.p[j]);
                }
            }
        }

        public void resettrans() {
            scale.set(1, 1, 1);
            trans.set(0, 0, 0);
        }

        public PointF getDefaultMeshSize() {
            if (size0 == null || size0.width == 0)
                return null;
            TGtRect bound;
            bound = new TGtRect();
            TGtPos retp1 = new TGtPos();
            TGtPos retp2 = new TGtPos();

            getBounds(retp1, retp2);
            float w = retp2.x - retp1.x + (retp2.z - retp1.z);
            float h = retp2.y - retp1.y + 0.5f * (retp2.z - retp1.z);
            return new PointF(w, h);
        }

        public void initBounds(){
            if (bound_p1==null){
                bound_p1=new TGtPos();
                bound_p2=new TGtPos();
            }
            getBounds(bound_p1, bound_p2);
        }
    }

    /**
     * 一张面的顶点缓冲：vbuf0 为原始顶点，vbuf 为经所属 mesh 缩放/平移后的顶点。
     */
    public static class McBoxFace {
        public TGt3DQuad vbuf;//当前顶点
        public TGt3DQuad vbuf0;//原始顶点
        public int faceid;
        public McBoxModel.FaceInfo faceinfo;
        public McBoxMesh mesh;
        public McvMesh mesh3d;
        public ArrayList<TGt3DQuad> quadlist;
        public ArrayList<TGtQuad> suvlist;

        public McBoxFace(McBoxModel.FaceInfo aface, McBoxMesh amesh) {
            faceid = aface.id;
            faceinfo = aface;
            mesh = amesh;
        }
        public McBoxFace() {
            mesh = null;
            faceinfo = null;
        }

        public void copyFrom(McBoxFace from) {
            if (from == null)
                return;
            faceid = from.faceid;
            vbuf = new TGt3DQuad();
            vbuf.set(from.vbuf);
            vbuf0 = new TGt3DQuad();
            vbuf0.set(from.vbuf0);
            faceinfo = from.faceinfo;
            mesh = from.mesh;

            mesh3d = from.mesh3d;
        }

        void resetvbuf() {
            if (vbuf0 == null || mesh == null)
                return;
            vbuf.set(vbuf0);
            vbuf.st(mesh.scale, mesh.trans);
        }

        public void addFaceOut(TGt3DQuad a, TGtQuad b, boolean dmcb) {
            if (quadlist == null || suvlist == null) {
                return;
            }
            TGt3DQuad qa = new TGt3DQuad(a);
            TGtQuad qb = new TGtQuad();
            qb.set(b);
            quadlist.add(qa);
            suvlist.add(qb);
            if (dmcb) {
                if (vbuf == null) {
                    vbuf = new TGt3DQuad();
                }
                vbuf.set(qa);
                if (vbuf0 == null) {
                    vbuf0 = new TGt3DQuad();
                }
                vbuf0.set(qa);
            }
        }
    }

    public  void setDrawRect(TGtRect rect){
        mDrawRect.set(rect);
    }

    public Mcv getlastmcv(){
        return m_lastmcv;
    }
    public void setlastmcv(Mcv a){
        m_lastmcv=a;
    }

    public boolean loadUserOut(String url){
        if (!McFileUtils.IsExists(url)){
            return false;
        }
        sa.ps("Found UserOut!");
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream (url);
            XmlPullParser parser = Xml.newPullParser();
            XmlUtils.setParser(parser);
            userOutList=new ArrayList<TUserOutInfo>();
            parser.setInput(inputStream, "UTF-8");
            int event = 0;
            int faceid = 0;
            event = parser.getEventType();
            while(event != XmlPullParser.END_DOCUMENT){
                switch(event){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if ("main".equals(parser.getName())) {
                    }
                    else
                    if ("face".equals(parser.getName())) {
                        faceid=XmlUtils.ReadInt("id");
                    }else
                    if ("out".equals(parser.getName())) {
                        TUserOutInfo cur=new TUserOutInfo();
                        cur.faceid=faceid;
                        cur.toRect = XmlUtils.ReadRect("to", true);
                        cur.suv = XmlUtils.ReadRect("from", true);
                        userOutList.add(cur);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("face".equals(parser.getName())) {

                        faceid=0;
                    }
                    break;
                }
                event= parser.next();
            }
            inputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            //parse error
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return false;
    }

    /** 求 userOutList 的整体 toRect 外框。 */
    TGtRect getUserOutRect(){
        if (userOutList==null || userOutList.size()==0)
            return null;
        TGtRect defrect=new TGtRect();
        for (int i=0;i<userOutList.size();i++){
            TUserOutInfo cur=userOutList.get(i);
            defrect.refreshBounds(cur.toRect);
        }
        return defrect;
    }

    boolean initUserOutRect(McBoxModel forceBase){
        if (userOutList==null || userOutList.size()==0)
            return false;
        if (drawbuf==null || drawbuf.size()==0)
            return false;
        TGtRect defrect=new TGtRect();
        TGtRect defrect2=new TGtRect();
        for (int i=0;i<userOutList.size();i++){
            TUserOutInfo cur=userOutList.get(i);
            cur.df=null;
            cur.df_out=null;
            cur.df_suv=null;
            McBoxModel.FaceInfo face=null;
            //寻找当前的face
            for (int c=0;c< base_model.faces.size();c++){
                if (base_model.faces.get(c).id==cur.faceid){
                    face=base_model.faces.get(c);
                    break;
                }
            }
            if (face==null || face.outQuad==null)
                continue;
            face.outQuad.torect(defrect);
            defrect.normalOrder();
            DrawBuf face2=null;
            for (int c=0;c<drawbuf.size();c++){
                DrawBuf ct=drawbuf.get(c);
                ct.outface.outQuad.torect(defrect2);
                defrect2.normalOrder();
                if (defrect.equals(defrect2,0.1f)){
                    face2=ct;
                    break;
                }
            }
            if (face2==null)
                continue;
            cur.df_suv = face2.suv;
            cur.df_out = face2.out;
            cur.df = face2;
        }

        if (model_user!=null) {
            int onlySwap = checkUserCfgOnlySwap(forceBase);
            sa.ps("UserCfg onlySwap=%d",onlySwap);
            if (onlySwap == 2) {
                // 错误输出
                g.getPlayer().printState(sa.en2("\u9519\u8bef\u8f93\u51fa\u914d\u7f6e:-1","ERROR OutRect Setting:-1"), 8, 8);
            }
        }

        sm.beginGetP();
        TGtPos org_son=sm.getP();
        TGtPos xdiv=sm.getP();
        TGtPos ydiv=sm.getP();
        TGtPos src=sm.getP();
        TGtQuad src3=new TGtQuad();
        TGtQuad src2=new TGtQuad();
        for (int i=0;i<userOutList.size();i++) {
            TUserOutInfo cur = userOutList.get(i);
            if (cur.df_suv==null) {
                DrawBuf df=findDrawBufByOutFace(cur.faceid);
                if (df==null)
                    continue;
                src3.set(df.suv);
            }else {
                src3.set(cur.df_suv);
                // mcboxtype 为 6 且平铺数大于 1 时，纹理按 mTileCount 横向扩大
                if (mcboxtype==BOXTYPE_MCRING && mTileCount>1){
                    mTmpSuv1.set(cur.df.srcface.mcvRect);
                    mTmpSuv1.mul(1.0f/model_mcv.mcvwidth,1.0f/model_mcv.mcvheight);
                    mTmpSuv1.insy1(); // 倒过来
                    mTmpSuv1.mul(mTileCount,1);
                    src3.set(mTmpSuv1);
                }

                // 矫正旋转问题
                int rot1=cur.df_out.getRotAngle90();
                int rot2=src3.getRotAngle90();
                if (rot1!=rot2){
                    int angle=rot2-rot1;
                    if (angle<0)
                        angle+=360;
                    src3.RotCW(angle);
                }
            }

            org_son.set(src3.p[0].x, src3.p[0].y, 0);
            xdiv.set(src3.p[1].x, src3.p[1].y, 0);
            ydiv.set(src3.p[3].x, src3.p[3].y, 0);
            xdiv.sub(org_son);
            ydiv.sub(org_son);

            cur.out2 = new TGtQuad();
            cur.suv2 = new TGtQuad();

            cur.out2.set(cur.toRect);
            cur.suv2.set(cur.suv);

            // 把 suv2 从相对坐标换算到 src3 所在的坐标系
            for (int c=0;c<4;c++){
                src.set(org_son);
                src.add(xdiv, cur.suv2.p[c].x);
                src.add(ydiv, cur.suv2.p[c].y);
                cur.suv2.p[c].x = src.x;cur.suv2.p[c].y = src.y;
            }
        }
        sm.endGetP();
        mIsUserOutRect=true;
        return false;
    }

    int checkUserCfgOnlySwap(McBoxModel forceBase){
        if (forceBase == null)
            return 0;
        TGtRect defrect=new TGtRect();
        TGtRect defrect2=new TGtRect();
        for (int i = 0; i < forceBase.faces.size(); i++)
        {
            McBoxModel.FaceInfo cur = forceBase.faces.get(i);
            defrect2.refreshBounds(cur.outQuad.p);
        }
        for (int i = 0; i < base_model.faces.size(); i++)
        {
            McBoxModel.FaceInfo cur = base_model.faces.get(i);
            defrect.refreshBounds(cur.outQuad.p);
        }

        if (!defrect2.equals(defrect,0.01f))
            return 2;
        return 1;
    }

    /** 按面 id 返回面颜色。 */
    static public int getFaceColor(int faceid){
        switch (faceid){
            case 1:
                return 0xff089747;
            case 2:
                return 0xffeb6400;
            case 3:
                return 0xffc0c000;
            case 4:
                return 0xff01479d;
            case 5:
                return 0xff800000;
            case 6:
                return 0xff808080;
        }
        return 0xff404040;
    }

    static public char getFaceInv(char face){
        switch(face){
            case 'L':return 'R';
            case 'R':return 'L';
            case 'T':return 'D';
            case 'D':return 'T';
            case 'F':return 'B';
            case 'B':return 'F';
        }
        return ' ';
    }

    /** int id inverse 1<->2 3<->4 5<->6 */
    static public int getFaceInv(int id) {
        switch (id) {
            case 1:    return 2;
            case 2:    return 1;
            case 3:    return 4;
            case 4:    return 3;
            case 5:    return 6;
            case 6:    return 5;
        }
        return 0;
    }

    static public String getFaceName(int faceid)
    {
        switch (faceid) {
            case 1:
                return "L";
            case 2:
                return "R";
            case 3:
                return "T";
            case 4:
                return "D";
            case 5:
                return "F";
            case 6:
                return "B";
        }
        return "";
    }

    public char getSideFace(char face0) {
        if (face0=='F')
            return 'B';
        else if (face0 == 'B')
            return 'F';
        else if (face0 == 'L')
            return 'R';
        else if (face0 == 'R')
            return 'L';
        else if (face0 == 'D')
            return 'T';
        else if (face0 == 'T')
            return 'D';
        return 0;
    }

    int getSideFace(int face0) {
        switch (face0) {
        case 5:
            return 6;
        case 6:
            return 5;
        case 1:
            return 2;
        case 2:
            return 1;
        case 3:
            return 4;
        case 4:
            return 3;
        }
        return 0;
    }

    /**
     * 观察视角：视点、注视点与 FOV。
     * <p>
     * 观察方向的单位向量由 {@link #calcLookDir(TGtPos,TGtPos,TGtPos)} 计算，不单独存。
     */
    static public class McBoxLook {
        public String rem="";
        public String face="";
        public float fov;
        public TGtRect boundmcv;
        public TGtPos eye=new TGtPos(0, 0, 1);
        public TGtPos lookat=new TGtPos();
        public int index=-1;

        public void copyFrom(McBoxLook b) {
            if (this==b)
                return;
            if (b==null)
                return;
            eye=new TGtPos(b.eye);
            lookat=new TGtPos(b.lookat);

            rem=b.rem;
            face=b.face;
            fov=b.fov;
            index=b.index;
            if (b.boundmcv!=null)
                boundmcv=new TGtRect(b.boundmcv);
        }

        /** 缩放 eye 到目标 LookLen 长度，lookat 不变。 */
        public void setLookLen(float l) {
            float len0 = sm.getLength(lookat, eye);
            if (len0 == 0) return;
            eye.sub(lookat);
            float ratio = l / len0;
            eye.mul(ratio, ratio, ratio);
            eye.add(lookat);
        }

        /** 将 eye 到 lookat 的距离缩放 ratio 倍，lookat 不变。 */
        public void zoomLookLen(float ratio) {
            float len0 = sm.getLength(lookat, eye);
            if (len0 == 0) return;
            eye.sub(lookat);
            eye.mul(ratio, ratio, ratio);
            eye.add(lookat);
        }

        /**
         * 获取LookLen
         */
        public float getLookLen() {
            return sm.getLength(lookat, eye);
        }

        public String getRem(){
            return String.format("eye=%.2f,%.2f,%.2f lookat=%.2f,%.2f,%.2f",eye.x,eye.y,eye.z,
                    lookat.x,lookat.y,lookat.z);
        }
        @Override
        public boolean equals(Object bb) {
            McBoxLook b2= (McBoxLook) bb;
            if (bb==null)
                return false;
            if (b2.fov!=fov)
                return false;
            if ( b2.eye.equals(eye)
                && b2.lookat.equals(lookat))
                return true;
            return false;
        }

        public void calcLookDir(TGtPos pz,TGtPos px,TGtPos py){

            // 计算OpenGL看向的方向
            sm.beginGetP();
            pz.set(eye);
            pz.sub(lookat);
            pz.normalize();
            TGtPos pzy=sm.getP();
            pzy.set(0,1,0);
            sm.cross3d(px,pzy,pz);
            px.normalize();//水平方向
            sm.cross3d(py,pz,px);
            py.normalize();//竖直方向
            sm.endGetP();
        }

    }

}
