package com.ralroren.mcsvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowLog;

/**
 * Special hardware features: McBox 3D objects (L1), camera face tracking (M1), a web page inside a
 * program (N1), the motion-sensor driven display (O1) and factory test / reset (P1).
 */
public class SpecialTest extends McSvrHarness {
	@Rule
	public TestName name = new TestName();

	static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<mcv name=\"Special\" version=\"1\" screenwidth=\"256\" screenheight=\"128\">\n"
			+ "  <page id=\"1\" name=\"page1\" backcolor=\"#000000\" playtime=\"10\">\n";
	static final String TAIL = "  </page>\n</mcv>\n";

	@Override
	protected void prepare() throws Exception {
		String n = name.getMethodName();
		if (n.startsWith("face")) {
			write("prog1/mcv.xml", HEAD
					+ "    <obj objtype=\"Mc3DLayer\" id=\"1\" name=\"l1\" left=\"0\" top=\"0\" width=\"256\" height=\"128\"\n"
					+ "         useCameraLook=\"1\" lookat=\"0,0,0\" eye=\"0,0,100\" fov=\"45\"/>\n" + TAIL);
			write("camera.xml", "<main prevmode=\"0\" prevwidth=\"320\" prevheight=\"240\"/>");
		}
		if (n.startsWith("webLocal")) {
			write("prog1/mcv.xml", HEAD
					+ "    <obj objtype=\"McNoticeBox\" id=\"1\" name=\"n1\" left=\"0\" top=\"0\" width=\"256\" height=\"128\">\n"
					+ "      <src file=\"page.html\" srctype=\"6\" type2=\"1\" playtime=\"0\"/>\n"
					+ "    </obj>\n" + TAIL);
			write("prog1/page.html", "<html><body>LED</body></html>");
		} else if (n.startsWith("web"))
			write("prog1/mcv.xml", HEAD
					+ "    <obj objtype=\"McNoticeBox\" id=\"1\" name=\"n1\" left=\"16\" top=\"8\" width=\"200\" height=\"100\">\n"
					+ "      <src file=\"www.example.com/news\" fmt=\"x;scale=50;\" srctype=\"6\" playtime=\"0\"/>\n"
					+ "    </obj>\n" + TAIL);
		if (n.startsWith("motion"))
			write("mt.xml", "<mt mode=\"3\" x0=\"40\" y0=\"50\"/>");
		if (n.startsWith("mcBoxMode")) {
			new File("/system/etc").mkdirs();
			new File("/data").mkdirs();
			Files.write(MARK.toPath(), new byte[0]);
			Files.write(MODELS.toPath(), modelList().getBytes(StandardCharsets.UTF_8));
		}
		if (n.startsWith("reset"))
			write("config.xml", "<config defaultMcv=\"prog1\" LedName=\"Shop\" createCount=\"7\"/>");
	}

	/** The text of the player's message box (private to the player). */
	static String msgBox() {
		try {
			Field f = McvPlayer.class.getDeclaredField("mMsgBoxMess");
			f.setAccessible(true);
			return (String) f.get(McSvrActivity.getPlayer());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// ---------------------------------------------------------------------------------------
	// L1 McBox

	/** The device's own files: the McBox marker and its model list. */
	static final File MARK = new File("/system/etc/mcb"), MODELS = new File("/data/model.xml");

	/** A cube BD6 and a three-face BD3: 64-pixel faces laid as a cross in the program, in a row on the LED. */
	static String modelList() {
		StringBuilder b = new StringBuilder("<main mcboxtype=\"1\">\n");
		for (String m : new String[] { "BD6", "BD3" }) {
			b.append("<model name=\"" + m + "\" face_size=\"64\" mcvwidth=\"256\" mcvheight=\"192\" prevwidth=\"256\" prevheight=\"192\">\n");
			int[] cross = { 0, 64, 128, 64, 64, 0, 64, 128, 64, 64, 192, 64 };
			for (int i = 0; i < 6; i++)
				if (m.equals("BD6") || i == 1 || i == 2 || i == 4)
					b.append("<face id=\"" + (i + 1) + "\" type=\"" + "LRTDFB".charAt(i) + "\"" + quad("sp", cross[i * 2], cross[i * 2 + 1])
							+ quad("pp", cross[i * 2], cross[i * 2 + 1]) + quad("tp", i * 64, 0) + "/>\n");
			b.append("<mesh><look eye=\"2,2,3\" lookat=\"0,0,0\" fov=\"45\" face=\"FRT\" rem=\"front\"/></mesh></model>\n");
		}
		return b.append("</main>\n").toString();
	}

	static String quad(String n, int x, int y) {
		return String.format(" %s1=\"%d,%d\" %s2=\"%d,%d\" %s3=\"%d,%d\" %s4=\"%d,%d\"", n, x, y, n, x + 64, y, n, x + 64, y + 64, n,
				x, y + 64);
	}

	@After
	public void removeDeviceFiles() {
		if (!MARK.exists())
			return;
		MARK.delete();
		MODELS.delete();
		for (String d : new String[] { "/system/etc", "/system", "/data" })
			new File(d).delete(); // only when this test made them (empty)
		McvPlayer.mMcBoxMgr.setUninit();
		McvPlayer.mMcBoxMgr.model_box = null;
		McBoxMgr.clearModelList();
		McSvrActivity.mMcBoxInfo.model = "";
	}

	/** With the device's marker and model list the start enters McBox mode with the list's first model. */
	@Test
	public void mcBoxModeFromTheDeviceFiles() throws Exception {
		pc().send(315, body(4).putInt(0));
		Packet r = pc().expect(315, 5000);
		assertNotNull(r);
		assertEquals(0x80000000, r.body.getInt(176) & 0x80000000);
		r.body.position(196);
		byte[] model = new byte[4];
		r.body.get(model);
		assertEquals("BD6\0", new String(model, StandardCharsets.US_ASCII));
		assertEquals(1, McSvrActivity.m_isMcBox);

		pc().send(490, body(4).putInt(0));
		r = pc().expect(491, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		assertEquals(1, r.body.getInt(4)); // state: sized
		assertEquals(64, r.body.getInt(8));
		assertEquals(1, r.body.getInt(20));
		r.body.position(40);
		assertEquals("BD6", getString(r.body, 20));

		// the program plays on the cube's six faces
		McBoxMgr mgr = McvPlayer.mMcBoxMgr;
		// the start's init (no program) already set isInitOk, and the program's init names the program before it adds
		// the faces: wait for them and for the look, which that init sets last
		assertTrue(waitFor(() -> mgr.isInitOk() && mgr.m_lastmcv != null && mgr.m_lastmcv == McSvrActivity.mcv
				&& mgr.drawbuf.size() == 6 && mgr.getCurLook() != null, 10000));
		assertEquals(6, mgr.drawbuf.size());

		// 484 keeps look 0 as the user's (tag 1), 482 reads it back, 341 sub 154 saves it to the user config
		ByteBuffer b = body(76).putInt(1).putInt(0).putFloat(1).putFloat(2).putFloat(5).putFloat(0).putFloat(0).putFloat(0)
				.putFloat(30);
		putString(b, "mine", 10);
		putString(b, "FR", 10);
		pc().send(484, b);
		r = pc().expect(485, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		pc().send(482, body(8).putInt(0).putInt(0));
		r = pc().expect(483, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		assertEquals(5f, r.body.getFloat(16), 0f);
		assertEquals(1, r.body.getInt(76));
		pc().send(341, body(428).putInt(154).position(428));
		assertTrue(waitFor(() -> SessionTest.read("mbcfg.xml").contains("eye=\"1,2,5\""), 5000));

		// 492 tag 4: a new model, the player restarts as that box
		McvPlayer old = McSvrActivity.getPlayer();
		pc().send(492, setModel(4, "BD3", new byte[0]));
		assertNotNull(pc().expect(493, 5000));
		// isInitOk is still true from BD6: wait for BD3's three faces and the look in the same way
		assertTrue(waitFor(() -> McSvrActivity.getPlayer() != old && mgr.isInitOk() && mgr.m_lastmcv == McSvrActivity.mcv
				&& McSvrActivity.mcv != null && mgr.drawbuf.size() == 3 && mgr.getCurLook() != null, 10000));
		assertEquals(3, mgr.drawbuf.size());
		pc().send(490, body(4).putInt(0));
		r = pc().expect(491, 5000);
		r.body.position(40);
		assertEquals("BD3", getString(r.body, 20));
	}

	/** 492 SetModel: tag, state, width, height, depth, mcboxtype, res x3, format, model[20], info[100], data. */
	static ByteBuffer setModel(int tag, String model, byte[] data) {
		ByteBuffer b = body(40 + 240 + 4 + data.length);
		b.putInt(tag).position(40);
		putString(b, model, 20);
		putString(b, "", 100);
		b.putInt(data.length).put(data);
		return b;
	}

	@Test
	public void mcBoxSetModelKeepsTheUserConfig() throws Exception {
		byte[] cfg = "<main mcboxtype=\"1\" model=\"BD6\" size=\"192\"/>".getBytes(StandardCharsets.UTF_8);
		McvPlayer old = McSvrActivity.getPlayer();
		pc().send(492, setModel(0, "", cfg));
		Packet r = pc().expect(493, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		assertArrayEquals(cfg, Files.readAllBytes(file("mbcfg.xml").toPath()));
		assertTrue(waitFor(() -> McSvrActivity.getPlayer() != old && McSvrActivity.getPlayer() != null, 10000));

		pc().send(492, setModel(1, "", new byte[0]));
		assertNotNull(pc().expect(493, 5000));
		assertFalse(file("mbcfg.xml").exists());

		write("mbcfg.xml", new String(cfg, StandardCharsets.UTF_8));
		pc().send(492, setModel(4, "BD6", new byte[0]));
		assertNotNull(pc().expect(493, 5000));
		assertEquals("BD6", McSvrActivity.mMcBoxInfo.model);
		assertFalse(file("mbcfg.xml").exists());

		pc().send(490, body(4).putInt(0));
		r = pc().expect(491, 5000);
		assertNotNull(r);
		assertEquals(-1, r.body.getInt());
		r.body.position(20);
		assertEquals(0, r.body.getInt());
		r.body.position(40);
		assertEquals("BD6", getString(r.body, 20));
	}

	@Test
	public void mcBoxRequestsOnAPlainPlayerAnswerNotABox() throws Exception {
		for (int cmd = 482; cmd <= 488; cmd += 2) {
			ByteBuffer b = body(76);
			b.putInt(0).putInt(cmd == 484 ? 0 : 5).position(76);
			pc().send(cmd, b);
			Packet r = pc().expect(cmd + 1, 5000);
			assertNotNull("reply to " + cmd, r);
			assertEquals("reply to " + cmd, -1, r.body.getInt());
		}
		ByteBuffer b = body(36);
		b.putInt(1).putInt(5).putInt(16).position(36);
		pc().send(494, b);
		Packet r = pc().expect(495, 5000);
		assertNotNull(r);
		assertEquals(-1, r.body.getInt());
	}

	@Test
	public void boxModelsComeFromTheAssetOfTheirType() throws Exception {
		McBoxModel m = new McBoxModel();
		assertTrue(m.createDefaultModel("BD6"));
		assertEquals(6, m.faces.size());
		assertEquals(192, m.face_size);
		m = new McBoxModel();
		assertTrue(m.createDefaultModel("BD3"));
		assertEquals(3, m.faces.size());
		// a box name the asset lacks; a name of no box type (no asset at all)
		assertFalse(new McBoxModel().createDefaultModel("XBD6"));
		assertFalse(new McBoxModel().createDefaultModel("ZZ"));

		assertEquals(1, McBoxMgr.getBoxTypeByModel("BD6TT5"));
		assertEquals(2, McBoxMgr.getBoxTypeByModel("TT5RT2"));
		assertEquals(6, McBoxMgr.getBoxTypeByModel("RT2"));
		assertEquals(4, McBoxMgr.getBoxTypeByModel("CVD"));
		assertEquals(0, McBoxMgr.getBoxTypeByModel("XCL"));
		assertEquals(9, McBoxMgr.getBoxTypeByModel("B2"));
		assertEquals(0, McBoxMgr.getBoxTypeByModel("B3"));
		assertEquals(8, McBoxMgr.getBoxTypeByModel("Q1"));
	}

	@Test
	public void mcBoxTestOutDrawsTheFaceLayout() throws Exception {
		ByteBuffer b = body(40 + 76);
		b.putInt(0).putInt(1).putInt(64).putInt(32).putInt(0xff000000).putInt(1).putFloat(12f);
		b.putShort((short) 0).putShort((short) 0).putInt(0).putInt(0);
		b.putInt(5).putInt(0).putInt(0).putInt(32).putInt(32).putInt(0xffffffff).putInt(0xff0000ff).putInt(0)
				.putInt(0);
		putString(b, "F", 20);
		pc().send(496, b);
		assertNotNull(pc().expect(497, 5000));
		// 497 goes out once the release is asked for (releaseMcv waits 20 ms); the draw thread frees the program after
		assertTrue(waitFor(() -> McSvrActivity.getPlayer().getMcv(0) == null, 5000));
		Bitmap out = McSvrActivity.getPlayer().getBmpMcnet();
		assertNotNull(out);
		assertEquals(64, out.getWidth());
		assertEquals(32, out.getHeight());
		assertNull(McSvrActivity.getPlayer().getMcv(0));

		pc().send(496, body(4).putInt(2));
		assertNotNull(pc().expect(497, 5000));
		assertNull(McSvrActivity.getPlayer().getBmpMcnet());
	}

	// ---------------------------------------------------------------------------------------
	// M1 camera face tracking

	@Test
	public void faceTrackingSelectsTheFaceSentByThePc() throws Exception {
		assertTrue(waitFor(() -> McSvrActivity.getPlayer().getTestFaceListener() != null, 10000));
		// Without history the tallest face is taken.
		assertEquals("face=100.000000,60.000000,160.000000,140.000000",
				face(71, "width=320;height=240;facecount=2;face1=10,10,40,40;face2=100,60,160,140;"));

		// The 3D layer's start resumed (first: opened) the camera; camera.xml gave its settings.
		CameraMgr cm = ac.get().mMgrCamera;
		assertTrue(cm.isInitCamera());
		assertEquals(320, cm.mCameraSet.prevwidth);
		// No camera on this host: the open is tried on the camera thread and fails.
		assertTrue(waitFor(() -> ShadowLog.getLogsForTag(sa.TAG).stream().anyMatch(l -> l.msg.equals("open camera!")),
				5000));
		assertNull(cm.mCameraFace.mCamera);
		udp("cmd=7600;action=Camera;prevmode=2;", 0);
		assertTrue(waitFor(() -> cm.mCameraSet.prevmode == 2, 5000));
	}

	/** 5001 TestMsg: fmt, tag, msglen, msg (UTF-16, 0-terminated); returns the 5002 reply's msg. */
	String face(int fmt, String msg) throws Exception {
		ByteBuffer b = body(12 + msg.length() * 2 + 2);
		b.putInt(fmt).putInt(0).putInt(msg.length());
		putString(b, msg, msg.length() + 1);
		pc().send(5001, b);
		Packet r = pc().expect(5002, 5000);
		assertNotNull(r);
		assertEquals(fmt, r.body.getInt());
		r.body.getInt();
		int len = r.body.getInt();
		return getString(r.body, len + 1);
	}

	@Test
	public void faceHistoryMovesTheEyeAndSkipsAFarFaceOnce() throws Exception {
		assertTrue(waitFor(() -> McSvrActivity.getPlayer().getTestFaceListener() != null, 10000));
		String a = "face=100.000000,60.000000,160.000000,140.000000";
		for (int i = 0; i < 3; i++)
			assertEquals(a, face(71, "width=320;height=240;facecount=1;face1=100,60,160,140;"));
		Mcv3DLayer layer = (Mcv3DLayer) McSvrActivity.mcv.pagelist.get(0).objlist.get(0);
		// A face 30 px left of and 20 px above the middle of a 320x240 frame, fov 45, look length
		// kept at 100 and gains 0.7: the eye moves by 100*tan(atan(30/289.7))*0.7 = 7.25 and 4.83.
		assertTrue(waitFor(() -> Math.abs(layer.mUserLook.eye.x + 7.25f) < 0.01f, 5000));
		assertEquals(4.83f, layer.mUserLook.eye.y, 0.01f);
		assertEquals(100f, layer.mUserLook.eye.z, 0.01f);
		// A single face farther from the last one than its size is skipped once, then taken.
		String far = "width=320;height=240;facecount=1;face1=10,10,40,40;";
		assertEquals(a, face(71, far));
		assertEquals("face=10.000000,10.000000,40.000000,40.000000", face(71, far));
		// Other message formats are only echoed.
		assertEquals("", face(70, far));
	}

	// ---------------------------------------------------------------------------------------
	// N1 web page

	@Test
	public void webItemLoadsThePageInAViewOnTheRoot() throws Exception {
		final ViewGroup root = ac.get().getmainLayout();
		assertTrue(waitFor(() -> findWeb(root) != null, 10000));
		MyWebView w = findWeb(root);
		assertEquals("http://www.example.com/news", shadowOf(w).getLastLoadedUrl());
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) w.getLayoutParams();
		assertEquals(16, lp.x);
		assertEquals(8, lp.y);
		assertEquals(200, lp.width);
		assertEquals(100, lp.height);
		// 460 StopMcv (tag 0, winno, res, name[200]) releases the program off the main thread.
		ByteBuffer b = body(412);
		b.putInt(0).putInt(0).putInt(0);
		putString(b, "prog1", 200);
		pc().send(460, b);
		assertTrue(waitFor(() -> findWeb(root) == null, 10000));
		assertTrue(shadowOf(w).wasDestroyCalled());
	}

	@Test
	public void webLocalPageOpensFromTheProgramFolder() throws Exception {
		final ViewGroup root = ac.get().getmainLayout();
		assertTrue(waitFor(() -> findWeb(root) != null, 10000));
		assertEquals("file://" + file("prog1/page.html").getPath(), shadowOf(findWeb(root)).getLastLoadedUrl());
	}

	static MyWebView findWeb(ViewGroup g) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (v instanceof MyWebView)
				return (MyWebView) v;
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------
	// O1 motion

	@Test
	public void motionSamplesTurnTheDisplay() throws Exception {
		assertTrue(McSvrActivity.getPlayer().isRotScreen());
		McvPlayer.MotionInfo info = new McvPlayer.MotionInfo();
		assertFalse(ac.get().getMotionInfo(info));
		udp("cmd=11000;datatype=103;tick=100;state=1;", 200);
		udp("cmd=11000;datatype=103;tick=100;state=1;", 200);
		assertTrue(waitFor(() -> ac.get().getMotionInfo(info), 5000));
		assertEquals(13f, info.angle, 0.01f);
		assertEquals(40f, info.x0, 0.01f);
		assertEquals(50f, info.y0, 0.01f);
	}

	@Test
	public void motionTiltFiresOnceAndDisableStopsSamples() throws Exception {
		write("mt.xml", "<mt mode=\"1\" desc=\"1\" angle1=\"10\" angle2=\"-20\" max=\"100\" max_value=\"3600\" x0=\"7\"/>");
		MT mt = McSvrActivity.mt;
		assertTrue(mt.loadMotionSet());
		assertEquals(3600f, mt.mMotionSet.max, 0f);
		assertEquals(7, mt.mMotionSet.x1);
		// Events within a second of the last (at first: of clock 0) are dropped; the test clock
		// starts near 0.
		assertTrue(waitFor(() -> sa.GetTickCount() > 1100, 5000));
		// Below angle1 arms, a value within 10 under angle2 fires, rising above angle1 re-arms.
		tilt(-25, () -> mt.motiondata6.state == 1);
		assertEquals(0, mt.motiondata1.eventCount);
		tilt(-25, () -> mt.motiondata1.eventCount == 1);
		assertEquals(2, mt.motiondata6.state);
		tilt(20, () -> mt.motiondata6.state == 0);
		tilt(-25, () -> mt.motiondata6.state == 1);
		tilt(-25, () -> mt.motiondata6.state == 2);
		// fired again, but within a second of the first event
		assertEquals(1, mt.motiondata1.eventCount);

		write("mt.xml", "<mt mode=\"3\" disable=\"1\"/>");
		assertTrue(mt.loadMotionSet());
		udp("cmd=11000;datatype=103;tick=100;state=1;", 300);
		assertEquals(0, mt.motiondata3.tick);
	}

	void tilt(int ay, java.util.function.BooleanSupplier done) throws Exception {
		udp("cmd=11000;datatype=106;ax=0;ay=" + ay + ";az=0;", 0);
		assertTrue(waitFor(done, 5000));
	}

	// ---------------------------------------------------------------------------------------
	// P1 factory test, box info, reset

	@Test
	public void factoryTestNeedsTheQcPassFile() throws Exception {
		assertFalse(ac.get().isFactoryVer());
		// A stick without QCPASS is read for its settings; factory test stays off.
		File stick = Files.createTempDirectory("stick").toFile();
		try {
			Files.write(new File(stick, "mc.xml").toPath(),
					"<config LedName=\"FromStick\"/>".getBytes(StandardCharsets.UTF_8));
			ac.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(stick)));
			assertTrue(waitFor(() -> "FromStick".equals(McSvrActivity.m_LedName), 10000));
			assertFalse(ac.get().isFactoryVer());
			assertNull(ac.get().mMgrTestInfo);
			assertFalse(file("QCPASS").exists());
		} finally {
			deleteTree(stick);
		}
	}

	@Test
	public void resetCommandsRestoreDefaultSettings() throws Exception {
		assertEquals("Shop", McSvrActivity.m_LedName);
		udp("cmd=6007;tag=1;", 300);
		assertTrue(waitFor(() -> msgBox().startsWith("Shop\n"), 5000));
		udp("cmd=6007;tag=4;", 300);
		// restoreFactory runs on the UDP thread: applyConfig clears the name before the count is put back and
		// config.xml is saved, last
		assertTrue(waitFor(() -> McSvrActivity.m_LedName.length() == 0 && !SessionTest.read("config.xml").contains("Shop"),
				5000));
		assertEquals(8, McSvrActivity.m_createCount);
		String cfg = new String(Files.readAllBytes(file("config.xml").toPath()), StandardCharsets.UTF_8);
		assertFalse(cfg, cfg.contains("Shop"));
		assertTrue(file("prog1/mcv.xml").exists());

		McSvrActivity.m_LedName = "Again";
		McvPlayer p0 = McSvrActivity.getPlayer();
		udp("cmd=6005;", 300);
		assertTrue(waitFor(() -> McSvrActivity.m_LedName.length() == 0, 5000));
		assertTrue(waitFor(() -> McSvrActivity.mNeedResetPlayerTick == 0 && McSvrActivity.getPlayer() != p0, 5000));
		udp("cmd=6007;tag=3;", 300);
		String notice = McSvrActivity.en2("即将恢复出厂设置！", "Will Restore Factory Setting!");
		assertTrue(waitFor(() -> msgBox().equals(notice), 5000));
	}

	@Test
	public void resetWithProgramsKeepsOnlySystemFolders() throws Exception {
		for (String d : new String[] { "b", "r", "prog2", "fonts", "Media", "mb", "user", "update", "media" })
			file(d).mkdirs();
		write("playlist.txt", "prog1");
		ac.get().restoreFactory(3);
		for (String d : new String[] { "prog1", "b", "r", "prog2" })
			assertFalse(d, file(d).exists());
		for (String d : new String[] { "fonts", "Media", "mb", "user", "update", "media" })
			assertTrue(d, file(d).exists());
		assertFalse(file("playlist.txt").exists());
		assertTrue(file("config.xml").exists());
	}

	/** A 3D layer's quad without anchor or scale tag lands at the layer's offset (vpos), scaled into the box. */
	@Test
	public void mcBoxModeQuadGoesToTheLayerOffset() throws Exception {
		McBoxMgr mgr = McvPlayer.mMcBoxMgr;
		assertTrue(waitFor(() -> mgr.isInitOk() && mgr.model_box != null, 10000));
		TGtPos s = new TGtPos(), p = new TGtPos();
		assertTrue(mgr.getCurBoxSize(s, p));
		TGt3DQuad q = new TGt3DQuad();
		assertTrue(McBoxMgr.resizeQuadByVSize(q, new TGtPos(2, 2, 2), new TGtPos(1, 0, 3), null, 0, null));
		assertEquals(p.x + s.x / 2, q.p[0].x, 1e-4f);
		assertEquals(p.y, q.p[0].y, 1e-4f);
		assertEquals(p.z + s.z * 3 / 2, q.p[0].z, 1e-4f);
	}
}
