/*
 * Robolectric tests that drive the running server in three ways: packets from a simulated PC
 * through pc().send and pc().expect, text commands sent as UDP datagrams to the loopback port, and
 * direct reads of McSvrActivity's static fields and of files such as config.xml and mcnet.cfg.
 * They cover card and port setup, LED board mapping, test patterns, the video-out map, OEM
 * capture, HDMI and LAN input, PC-pushed frames and screenshots. prepare chooses each test's files
 * and device from the running test's name, and stopProgram undoes them after the test. The helpers
 * build the fixed-size packet bodies that the tests fill in field by field.
 */
package com.ralroren.mcsvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

/**
 * LED output hardware (jobs D1–D7), inputs and streams (E1–E3) and screenshots (F1). The mcnet
 * service and the frame sender are the native stand-ins of stubs/native.
 */
public class HardwareTest extends McSvrHarness {
	/**
	 * Written only for tests whose names start with hdmiIn. The text is all ASCII, so its char
	 * count equals its UTF-8 byte count, and hdmiInIsRefusedWithoutInputAndItsSettingsAreKept can
	 * compare the returned byte length with TIMER_HDMI.length().
	 */
	static final String TIMER_HDMI = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<mcv name=\"hdmi\" version=\"1\" screenwidth=\"256\" screenheight=\"128\">\n"
			+ "  <page id=\"1\" name=\"p\" playtimeMode=\"3\" playtime=\"10\"/>\n</mcv>\n";
	/** One 64x32 board whose data 5 is two 8-wide ranges moved 3 right (sdx), and one card over it. */
	static final String YX_BOARD = "<main format=\"3\"><board bid=\"1\" width=\"64\" height=\"32\">"
			+ "<data id=\"5\" y=\"1-16\" x=\"1-8,9-16\" sx=\"1-16\" sy=\"1-16\" sdx=\"3\"/></board></main>";
	/**
	 * One 64x32 card filling a 64x32 screen in a 1x1 grid. Its single area of board 1 has source
	 * points sp1..sp4 equal to target points tp1..tp4, so the whole board maps onto the card
	 * unchanged.
	 */
	static final String YX_LED = "<main model=\"T1\"><cardinfo screenwidth=\"64\" screenheight=\"32\" cardwidth=\"64\""
			+ " cardheight=\"32\" cardscan=\"16\" cardgrid=\"1x1\"/><areainfo areawidth=\"64\" areaheight=\"32\""
			+ " putmode=\"0\"><area areatype=\"4\" bid=\"1\" sp1=\"0,0\" sp2=\"64,0\" sp3=\"64,32\" sp4=\"0,32\""
			+ " tp1=\"0,0\" tp2=\"64,0\" tp3=\"64,32\" tp4=\"0,32\"/></areainfo></main>";
	/** Board 1 with data 5 as one range moved 3 right; board 2 right-aligned, its data 6 placed by a list. */
	static final String YX_BOARD2 = "<main format=\"3\"><board bid=\"1\" width=\"64\" height=\"32\">"
			+ "<data id=\"5\" y=\"1-16\" x=\"1-16\" sx=\"1-16\" sy=\"1-16\" sdx=\"3\"/></board>"
			+ "<board bid=\"2\" width=\"64\" height=\"32\" align=\"right\"><data id=\"6\" y=\"1-16\""
			+ " x=\"1-8,9-16\" sx=\"1-8,9-16\" sxalign=\"right\" sy=\"1-16\"/></board></main>";
	/** Two rows of one card each (cardgrid as a per-row list), an area of board 1 on each. */
	static final String YX_LED_ROWS = "<main model=\"T2\"><cardinfo screenwidth=\"64\" screenheight=\"64\""
			+ " cardwidth=\"64\" cardheight=\"32\" cardscan=\"16\" cardgrid=\"1,1\"/><areainfo areawidth=\"64\""
			+ " areaheight=\"32\" putmode=\"0\"><area areatype=\"4\" bid=\"1\" sp1=\"0,0\" sp2=\"64,0\""
			+ " sp3=\"64,32\" sp4=\"0,32\" tp1=\"0,0\" tp2=\"64,0\" tp3=\"64,32\" tp4=\"0,32\"/>"
			+ "<area areatype=\"4\" bid=\"1\" datay=\"32\" sp1=\"0,32\" sp2=\"64,32\" sp3=\"64,64\" sp4=\"0,64\""
			+ " tp1=\"0,32\" tp2=\"64,32\" tp3=\"64,64\" tp4=\"0,64\"/></areainfo></main>";

	/**
	 * Gives prepare the current test method's name, which it uses to decide which files and device
	 * settings to set up.
	 */
	@Rule
	public TestName name = new TestName();
	/**
	 * Created in prepare; stopProgram calls its restore() once the program has stopped.
	 */
	private SettingsTest.Statics mStatics;

	@Override
	protected void prepare() throws Exception {
		mStatics = new SettingsTest.Statics();
		// The field is static, so it would otherwise carry over between tests;
		// screenshotOverUdpNeedsReturnMode2 asserts that it is still 0 after a retmode 0 request.
		McvPlayer.msg_screenshot = 0; // a request left unanswered (e.g. while black) stays set
		// Matching is by prefix, so every hdmiIn test gets the timer program. Only
		// hdmiInStartsWhereTheBoardHasAnInput also gets a config.xml with openhdmi set.
		if (name.getMethodName().startsWith("hdmiIn"))
			write("timer_hdmi.mcv", TIMER_HDMI);
		if (name.getMethodName().equals("hdmiInStartsWhereTheBoardHasAnInput"))
			write("config.xml", "<config defaultMcv=\"prog1\" openhdmi=\"true\"/>");
		// rkBoardPortsReachTheMcnetService asserts that this device name makes McSvrActivity.m_rk
		// equal 2.
		if (name.getMethodName().startsWith("rkBoard"))
			ShadowBuild.setDevice("rk3566");
		if (name.getMethodName().startsWith("oemCapture")) {
			// a cast box: the device's marker, and the output list in the program folder
			OEM_MARK.getParentFile().mkdirs();
			// createNewFile does nothing if the marker already exists. stopProgram removes it
			// again.
			OEM_MARK.createNewFile();
			// Maps the 32x16 source rectangle at (100,50) to the destination at (16,8).
			// oemCaptureCutsEachSourceToItsDestination draws exactly that source rectangle and
			// then checks pixels inside and outside the destination.
			write("cutout.xml", "<cutout><main left=\"0\" top=\"0\" width=\"64\" height=\"32\"/>"
					+ "<out src=\"100,50,32,16\" dest=\"16,8,32,16\"/></cutout>");
		}
		// boardMapping and cardRows tests share YX_BOARD. boardFile tests use YX_BOARD2 with the
		// single-card YX_LED, and cardRows tests use the two-row YX_LED_ROWS.
		if (name.getMethodName().startsWith("boardMapping")) {
			write("yxboard.xml", YX_BOARD);
			write("yxled.xml", YX_LED);
		}
		if (name.getMethodName().startsWith("boardFile")) {
			write("yxboard.xml", YX_BOARD2);
			write("yxled.xml", YX_LED);
		}
		if (name.getMethodName().startsWith("cardRows")) {
			write("yxboard.xml", YX_BOARD);
			write("yxled.xml", YX_LED_ROWS);
		}
	}

	/**
	 * Runs after each test. The superclass stops the program first, and only then are the statics
	 * restored and the capture marker removed.
	 */
	@After
	@Override
	public void stopProgram() throws Exception {
		super.stopProgram();
		mStatics.restore();
		// File.delete returns true only if the marker existed. Deleting a directory that still
		// holds files fails, so a parent directory with other content stays.
		if (OEM_MARK.delete())
			OEM_MARK.getParentFile().delete(); // only when this test made it (empty)
	}

	// ---------------------------------------------------------------------------------------------
	// helpers

	Packet cmd341(int sub, int p1, int p2) throws Exception {
		// Sub-command, p1 and p2 fill the first three ints and the rest of the 428 bytes stays
		// zero. The position is left at the end, as with every full-size body in this class before
		// send.
		ByteBuffer b = body(428);
		b.putInt(sub).putInt(p1).putInt(p2);
		b.position(428);
		pc().send(341, b);
		// Waits up to 5 s for a 341 answer and requires that it echoes the sub-command at offset
		// 0.
		Packet r = pc().expect(341, 5000);
		assertNotNull("341 sub " + sub, r);
		assertEquals(sub, r.body.getInt(0));
		return r;
	}

	/**
	 * Throws if the file is missing. readOr turns that into "" so waitFor conditions can poll a
	 * file that has not been written yet.
	 */
	static String read(String rel) throws Exception {
		return new String(Files.readAllBytes(file(rel).toPath()), StandardCharsets.UTF_8);
	}

	/** The file's text, or "" while it cannot be read. */
	static String readOr(String rel) {
		try {
			return read(rel);
		} catch (Exception e) {
			return "";
		}
	}

	/** Sends a text command to the UDP port without waiting for an answer. */
	void udpSend(String cmd) throws Exception {
		// A fresh socket on an ephemeral port, closed by try-with-resources once the datagram is
		// sent.
		try (DatagramSocket s = new DatagramSocket()) {
			byte[] d = cmd.getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), McSvrActivity.UDP_PORT));
		}
		// Nothing is read back, so this pause gives the server time to act on the command before
		// the caller checks its effects.
		idle(200);
	}

	/** 367 SmData with a whole frame: the 80-byte head after the 8-byte one, then the data. */
	static ByteBuffer smData(int datatype, int w, int h, int x, int y, byte[] data) {
		// Ints from offset 0: 0, datatype, 0, w, h, x, y, a chunk count of 1, 0, 88, then the data
		// length twice at offsets 40 and 44 (the screenshot answer uses the same fields). The data
		// starts at 80. For example, a 4x2 frame of 4-byte pixels is 32 bytes, giving a 112-byte
		// body.
		ByteBuffer b = body(80 + data.length);
		b.putInt(0).putInt(datatype).putInt(0).putInt(w).putInt(h).putInt(x).putInt(y);
		b.putInt(1).putInt(0).putInt(88).putInt(data.length).putInt(data.length);
		b.position(80);
		b.put(data);
		return b;
	}

	// ---------------------------------------------------------------------------------------------
	// D1 receiving cards

	@Test
	public void cardSetIsTakenAndReadBackAndTypeZeroMeansDvi() throws Exception {
		// Ints 0, 11, 12 come back unchanged in the answer. The card type 5 sits at offset 12,
		// followed by 64, 32, 2, 2, and maxfps goes at offset 48. The later b.putInt(12, 0)
		// rewrites only the card type.
		ByteBuffer b = body(12 + 48 + 1024);
		b.putInt(0).putInt(11).putInt(12).putInt(5).putInt(64).putInt(32).putInt(2).putInt(2);
		b.putInt(48, 50); // maxfps
		b.position(b.capacity());
		// Kept so the test can tell when a new player object has replaced it.
		McvPlayer old = McSvrActivity.getPlayer();
		pc().send(323, b);
		Packet r = pc().expect(323, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		assertEquals(11, r.body.getInt());
		assertEquals(12, r.body.getInt());
		assertEquals(5, McSvrActivity.m_mcnetMode);

		// The 324 answer carries the stored card set from offset 12: type 5, 64x32, 2 and 2, as
		// sent with 323.
		pc().send(324, body(12).putInt(0).putInt(0).putInt(9));
		r = pc().expect(324, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		r.body.position(12);
		assertEquals(5, r.body.getInt());
		assertEquals(64, r.body.getInt());
		assertEquals(32, r.body.getInt());
		assertEquals(2, r.body.getInt());
		assertEquals(2, r.body.getInt());

		// D6: the player is made anew for network output at the card's rate, with a send thread
		assertTrue(waitFor(() -> McSvrActivity.getPlayer() != old && "prog1".equals(McSvrActivity.m_curMcv), 8000));
		// The card's maxfps of 50 becomes the player's network frame rate.
		assertEquals(50f, McSvrActivity.getPlayer().getNetFps(), 0f);
		// The send thread is a private field, read by reflection to check that it is running.
		Field f = McvPlayer.class.getDeclaredField("mMcCastSendThread");
		f.setAccessible(true);
		assertTrue(((Thread) f.get(McSvrActivity.getPlayer())).isAlive());

		// card type 0 (DVI) leaves the mcnet mode, with no answer
		b.putInt(12, 0);
		pc().send(323, b);
		assertTrue(waitFor(() -> McSvrActivity.m_mcnetMode == 0 && readOr("mcnet.cfg").contains("cardtype=0\n")
				&& readOr("config.xml").contains("mcnetMode=\"0\""), 3000));
		// Type 0 gets no 323 answer, so expect returns null after waiting 500 ms.
		assertNull(pc().expect(323, 500));
		assertTrue(read("config.xml").contains("mcnetMode=\"0\"")); // and so after a restart
	}

	@Test
	public void udpCardConfigGoesToMcnetCfgAndPlayerTurnsToNetworkOutput() throws Exception {
		McvPlayer old = McSvrActivity.getPlayer();
		// Semicolon-separated key=value pairs. The test expects wlist to come back in mcnet.cfg
		// with a trailing comma, as "64,64,64,64,".
		udpSend("cmd=6003;ledwidth=256;ledheight=128;cardtype=5;cardwidth=64;cardheight=32;xcount=4;ycount=4;"
				+ "maxfps=50;wlist=64,64,64,64;");
		// config.xml already shows the card type before mcnet.cfg has its final content.
		assertTrue(waitFor(() -> readOr("config.xml").contains("mcnetMode=\"5\""), 3000));
		// written three times (card set, size, reset): the last one must still hold the cards; the second
		// reads the same, and the player is made anew only after the last (ResetMcnet asks for it then)
		waitFor(() -> McSvrActivity.getPlayer() != old && readOr("mcnet.cfg").contains("screenwidth=256\n")
				&& readOr("mcnet.cfg").contains("xcount=4\n"), 8000);
		// The waitFor result above is not asserted. A timeout therefore shows up here as a failed
		// content check that prints the whole file.
		String cfg = read("mcnet.cfg");
		assertTrue(cfg, cfg.contains("cardtype=5\n") && cfg.contains("cardwidth=64\n") && cfg.contains("xcount=4\n")
				&& cfg.contains("maxfps=50\n") && cfg.contains("screenwidth=256\n")
				&& cfg.contains("wlist=64,64,64,64,\n"));
		// D6: the player is made anew for network output
		assertTrue(waitFor(() -> McSvrActivity.getPlayer() != old && "prog1".equals(McSvrActivity.m_curMcv), 8000));
		assertTrue(McSvrActivity.getPlayer().isMcNet());
	}

	// ---------------------------------------------------------------------------------------------
	// D2 sending-card ports

	@Test
	public void portSettingsNeedV6kOrV2CardAndV2PortsGoToTheService() throws Exception {
		// Fields after the two leading ints: port 1, x 0, y 0, w 128, h 64. In the harness's
		// default state, 506, 508 and 513 all answer -1 at offset 0.
		pc().send(506, body(28).putInt(0).putInt(0).putInt(1).putInt(0).putInt(0).putInt(128).putInt(64));
		assertEquals(-1, pc().expect(506, 5000).body.getInt(0));
		pc().send(508, body(8).putInt(0).putInt(1));
		assertEquals(-1, pc().expect(508, 5000).body.getInt(0));
		pc().send(513, body(4).putInt(0));
		assertEquals(-1, pc().expect(513, 5000).body.getInt(0));
		pc().send(375, body(4).putInt(0));
		// 375 answers 1 in this setup. 376 is then accepted (0), and its int at offset 12, 64,
		// shows up as m_v2port.w1.
		assertEquals(1, pc().expect(375, 5000).body.getInt(0));
		pc().send(376, body(36).putInt(0).putInt(0).putInt(0).putInt(64).putInt(32));
		assertEquals(0, pc().expect(376, 5000).body.getInt(0));
		assertEquals(64, McSvrActivity.m_v2port.w1);
	}

	/** An RK3566 board is m_rk 2: an LD card is then a V2 one, and an AXS card's ports go to the service. */
	@Test
	public void rkBoardPortsReachTheMcnetService() throws Exception {
		assertEquals(2, McSvrActivity.m_rk);
		// Switches the card type over UDP. The waitFor below confirms the mode change before 375
		// is asked.
		udpSend("cmd=6003;ledwidth=256;ledheight=128;cardtype=" + RecvCardCfg.R_LD + ";");
		assertTrue(waitFor(() -> McSvrActivity.m_mcnetMode == RecvCardCfg.R_LD, 3000));
		pc().send(375, body(4).putInt(0));
		assertEquals(2, pc().expect(375, 5000).body.getInt(0)); // a V2 card, whose /data/mcnet.cfg is not here

		// Binds loopback port 7100 to catch what the server sends to the mcnet service. The 3 s
		// timeout makes receive throw instead of blocking forever if nothing arrives.
		try (DatagramSocket svc = new DatagramSocket(7100, InetAddress.getLoopbackAddress())) {
			svc.setSoTimeout(3000);
			udpSend("cmd=7321;");
			assertTrue(waitFor(() -> McSvrActivity.m_mcnetMode == RecvCardCfg.R_AXS, 3000));
			// Port 1 at x 8, y 4, 128x64. It now answers 0, and the same numbers reappear in the
			// setScreenRect message and in portset.txt.
			pc().send(506, body(28).putInt(0).putInt(0).putInt(1).putInt(8).putInt(4).putInt(128).putInt(64));
			assertEquals(0, pc().expect(506, 5000).body.getInt(0));
			pc().send(508, body(8).putInt(0).putInt(1));
			String got = "";
			byte[] d = new byte[1000];
			// Collects datagrams, each followed by "|", until the getScreenRect request arrives.
			// This way the earlier setScreenRect message is in the string too.
			while (!got.contains("getScreenRect")) {
				DatagramPacket p = new DatagramPacket(d, d.length);
				svc.receive(p);
				got += new String(d, 0, p.getLength(), StandardCharsets.UTF_8) + "|";
			}
			assertTrue(got, got.contains("cmd=130;msg=\"/setScreenRect:d,1,8,4,128,64;\"|"));
			assertTrue(got, got.contains("cmd=132;msg=\"/getScreenRect:d,1;\"|"));
		}
		assertTrue(read("portset.txt").contains("port=1;x=8;y=4;w=128;h=64"));
	}

	@Test
	public void v6kAnswersOfTheServiceAreParsed() throws Exception {
		// a port set names this client as the one waiting for the card's answers
		pc().send(506, body(28).putInt(0).putInt(0).putInt(1));
		assertNotNull(pc().expect(506, 5000));

		// The reply is parsed into a 508 answer for this client: ret 0, then port, x, y, w and h,
		// each matching a field of the message.
		udpSend("cmd=12006;msg=/getScreenRectAck:d,2,10,20,128,64;");
		Packet r = pc().expect(508, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		assertEquals(2, r.body.getInt());
		assertEquals(10, r.body.getInt());
		assertEquals(20, r.body.getInt());
		assertEquals(128, r.body.getInt());
		assertEquals(64, r.body.getInt());
		udpSend("cmd=12006;msg=/getScreenRectAck:fail,5"); // the code reads the code up to the end
		assertEquals(5, pc().expect(508, 5000).body.getInt(0));
		// Three fields where a port and a full rectangle are expected give ret -2.
		udpSend("cmd=12006;msg=/getScreenRectAck:d,1,2;");
		assertEquals(-2, pc().expect(508, 5000).body.getInt(0));

		// A receiving-card type answer goes out as 513: ret 0 and the type 2. It also moves
		// m_mcnetMode to R_AXS and saves that in config.xml.
		udpSend("cmd=12006;msg=/getRcvTypeAck:d,2;");
		r = pc().expect(513, 5000);
		assertEquals(0, r.body.getInt());
		assertEquals(2, r.body.getInt());
		assertEquals(RecvCardCfg.R_AXS, McSvrActivity.m_mcnetMode);
		assertTrue(read("config.xml").contains("mcnetMode=\"" + RecvCardCfg.R_AXS + "\""));
		// A version answer is also sent as 513, but with 1 at offset 0 and the text as a 40-byte
		// string from offset 8.
		udpSend("cmd=12006;msg=/rdctrlArmVerAck:s,V1.2;");
		r = pc().expect(513, 5000);
		assertEquals(1, r.body.getInt(0));
		r.body.position(8);
		assertEquals("V1.2", getString(r.body, 40));
	}

	// ---------------------------------------------------------------------------------------------
	// D3 LED board mapping

	/** 471 get-sdx (tag 3) of board bid, data dataid: {ret, sdx}. */
	int[] getSdx(int bid, int dataid) throws Exception {
		// Ints tag, bid, dataid and a zero value. The answer echoes the tag at 0, carries the
		// return code at 4 and the sdx at 16.
		pc().send(471, body(20).putInt(3).putInt(bid).putInt(dataid).putInt(0));
		Packet r = pc().expect(471, 5000);
		assertNotNull(r);
		assertEquals(3, r.body.getInt(0));
		return new int[] { r.body.getInt(4), r.body.getInt(16) };
	}

	@Test
	public void boardMappingDebugAndSwitches() throws Exception {
		// the board files are loaded at start and handed to the player
		assertArrayEquals(new int[] { 0, 3 }, getSdx(1, 5));
		assertEquals(-2, getSdx(2, 5)[0]); // no such board
		assertEquals(-4, getSdx(1, 6)[0]); // no such data
		// 319 with 2004 answers with the same code and a 100-byte text from offset 4 naming the
		// model, the screen size and the board count from the loaded files.
		pc().send(319, body(204).putInt(2004));
		Packet r = pc().expect(319, 5000);
		assertEquals(2004, r.body.getInt(0));
		r.body.position(4);
		assertEquals("YX T1 64x32 boards=1", getString(r.body, 100));
		// set sdx, then read it back
		pc().send(471, body(20).putInt(2).putInt(1).putInt(5).putInt(7));
		assertEquals(0, pc().expect(471, 5000).body.getInt(4));
		assertArrayEquals(new int[] { 0, 7 }, getSdx(1, 5));
		// Tag 4 is sent with 0xFF00 in the value field. Only its return code of 0 is checked.
		pc().send(471, body(20).putInt(4).putInt(1).putInt(5).putInt(0xFF00));
		assertEquals(0, pc().expect(471, 5000).body.getInt(4));

		// 142 takes the mapping off the new player, 140 puts it back
		McvPlayer old = McSvrActivity.getPlayer();
		// 142 sets m_yxdisable to 1 and the player is rebuilt. Without the mapping, the get-sdx
		// request answers -1.
		cmd341(142, 0, 0);
		assertEquals(1, McSvrActivity.m_yxdisable);
		assertTrue(waitFor(() -> McSvrActivity.getPlayer() != old && McSvrActivity.getPlayer() != null, 8000));
		assertEquals(-1, getSdx(1, 5)[0]);
		McvPlayer old2 = McSvrActivity.getPlayer();
		// 140 clears m_yxdisable and rebuilds the player again, after which get-sdx succeeds.
		cmd341(140, 0, 0);
		assertEquals(0, McSvrActivity.m_yxdisable);
		assertTrue(waitFor(() -> McSvrActivity.getPlayer() != old2 && McSvrActivity.getPlayer() != null, 8000));
		assertEquals(0, getSdx(1, 5)[0]);
		// 141 and 143 are only checked for leaving the draw thread alive 500 ms later.
		cmd341(141, 0, 0);
		cmd341(143, 0, 0);
		idle(500);
		assertFalse(McSvrActivity.getPlayer().isDrawThreadDead(1000));
	}

	@Test
	public void boardFileOneRangeKeepsSdx() throws Exception {
		// YX_BOARD2's data 5 is one range instead of two, and its sdx of 3 reads back the same.
		assertArrayEquals(new int[] { 0, 3 }, getSdx(1, 5));
	}

	@Test
	public void boardFileRightAlignedListMirrors() throws Exception {
		// right-aligned: the list entry 1-8 ends at the board's right edge, 64-8
		YXBoardInfo.YXBoard b = McSvrActivity.m_mcvSvr.m_YXBoardInfo.findBordInfo(2);
		assertEquals(56, b.findData(6).range.get(0).sx1);
	}

	@Test
	public void cardRowsListPutsEachRowOnItsCard() throws Exception {
		// YX_LED_ROWS gives a cardgrid of "1,1", meaning two rows of one card each, and each card
		// receives exactly one of the two areas.
		YXLedSet led = McSvrActivity.m_mcvSvr.m_YXLedSet;
		// The message argument is m_YXMess, so a failed load prints the server's own text.
		assertNotNull(McSvrActivity.m_mcvSvr.m_YXMess, led);
		assertEquals(1, led.mCardInfo.cardlist.get(0).area.size());
		assertEquals(1, led.mCardInfo.cardlist.get(1).area.size());
	}

	// ---------------------------------------------------------------------------------------------
	// D4 hardware test patterns

	@Test
	public void testPatternsDrawOnTheirOwnSurface() throws Exception {
		// msg 101 enters pattern mode (state 1) and adds a MySurfaceView as the last child of the
		// main layout.
		udpSend("cmd=6001;msg=101;");
		assertTrue(waitFor(() -> McSvrActivity.m_mcvSvr.mHardDraw.getState() == 1, 3000));
		ViewGroup root = McSvrActivity.m_mcvSvr.getmainLayout();
		View v = root.getChildAt(root.getChildCount() - 1);
		assertTrue(v instanceof MySurfaceView);

		udpSend("cmd=6001;msg=105;para1=255;"); // solid red (low byte red)
		assertTrue(waitFor(() -> {
			Bitmap b = McSvrActivity.m_mcvSvr.getHardTestCanvas();
			// Checked on the pattern's own bitmap: opaque red is 0xFFFF0000.
			return b != null && b.getPixel(1, 1) == 0xFFFF0000;
		}, 3000));

		// msg 102 returns to state 0, drops the pattern bitmap and detaches the surface from the
		// layout.
		udpSend("cmd=6001;msg=102;");
		assertTrue(waitFor(() -> McSvrActivity.m_mcvSvr.mHardDraw.getState() == 0, 3000));
		assertNull(McSvrActivity.m_mcvSvr.getHardTestCanvas());
		assertFalse(v.getParent() == root);
	}

	/** 341 sub 180 makes this PC the AXS client: a start/stop shot from the AXS buffer reaches it. */
	@Test
	public void axsShotGoesToThePcThatStartedAxs() throws Exception {
		// The program must be running first, or the shot has nothing to pass on.
		assertTrue(waitFor(() -> "prog1".equals(McSvrActivity.m_curMcv), 5000));
		// Registers this PC as the client that receives AXS shots.
		cmd341(180, 0, 0);
		// A 15-byte binary datagram. The last four shorts, 8, 4, 32 and 16, come back in the shot
		// text as left, top, width and height.
		ByteBuffer b = body(15);
		b.put((byte) 0xC1).put((byte) 0x98).putShort((short) 570).putShort((short) 11).put((byte) 14);
		b.putShort((short) 8).putShort((short) 4).putShort((short) 32).putShort((short) 16);
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(b.array(), 15, InetAddress.getLoopbackAddress(), McSvrActivity.UDP_PORT));
		}
		Packet r = pc().expect(319, 8000); // the timer hands the buffer on
		assertNotNull(r);
		// The answer is code 2005 with a 100-byte text. The ip part depends on the host, so only
		// the start and the end are compared.
		assertEquals(2005, r.body.getInt(0));
		r.body.position(4);
		String shot = getString(r.body, 100);
		assertTrue(shot, shot.startsWith("cmd=1;ip=") && shot.endsWith(";left=8;top=4;width=32;height=16;"));

		// 7321: the extension board's service starts its output (AXS cards), kept in config.xml
		udpSend("cmd=7321;");
		assertTrue(waitFor(() -> McSvrActivity.m_mcnetMode == RecvCardCfg.R_AXS
				&& readOr("config.xml").contains("mcnetMode=\"" + RecvCardCfg.R_AXS + "\""), 3000));
		assertTrue(read("config.xml").contains("mcnetMode=\"" + RecvCardCfg.R_AXS + "\""));
	}

	// ---------------------------------------------------------------------------------------------
	// D5 video-out mapping file

	@Test
	public void videoOutFileIsSavedAndReported() throws Exception {
		// Two output rectangles. The second also sets u1, u2 and v2, while the first sets none of
		// them.
		byte[] data = "<vout><outrect x1=\"0\" y1=\"0\" x2=\"128\" y2=\"64\"/><outrect x1=\"128\" y1=\"0\" x2=\"256\" y2=\"64\" u1=\"0.5\" u2=\"1\" v2=\"1\"/></vout>"
				.getBytes(StandardCharsets.UTF_8);
		McvPlayer old = McSvrActivity.getPlayer();
		// Ints tag 1 and 0, a 200-byte name from offset 8, then the data length, a 0 and the file
		// bytes.
		ByteBuffer b = body(416 + data.length);
		b.putInt(1).putInt(0);
		putString(b, "C:\\maps\\vout1.xml", 200);
		b.putInt(data.length).putInt(0).put(data);
		pc().send(501, b);
		assertTrue(waitFor(() -> readOr("config.xml").contains("voutmode=\"1\""), 3000));
		// The full PC path is kept in m_voutfile, while the file is saved under its last
		// component, vout1.xml.
		assertEquals("C:\\maps\\vout1.xml", McSvrActivity.m_voutfile);
		assertEquals(new String(data, StandardCharsets.UTF_8), read("vout1.xml"));
		// the new player's video-out item carries the map's output rectangles to video boxes
		assertTrue(waitFor(() -> McSvrActivity.getPlayer() != old && McSvrActivity.getPlayer() != null, 8000));
		// Worked check: the first rectangle's x2 of 128 becomes out.right. The second's u1 of 0.5
		// becomes suv.left. The first rectangle has no v2, yet its suv.bottom is 1.
		McvVideoItem vout = McSvrActivity.getPlayer().getVoutItem();
		assertEquals(2, vout.outlist.size());
		assertEquals(128f, vout.outlist.get(0).out.right, 0f);
		assertEquals(0.5f, vout.outlist.get(1).suv.left, 0f);
		assertEquals(1f, vout.outlist.get(0).suv.bottom, 0f);

		// Asked with 322, answered as 502: tag 1, one skipped int, then the stored PC path as a
		// 200-byte string.
		pc().send(322, body(12));
		Packet r = pc().expect(502, 5000);
		assertNotNull(r);
		assertEquals(1, r.body.getInt());
		r.body.getInt();
		assertEquals("C:\\maps\\vout1.xml", getString(r.body, 200));

		// a name that is no file name, or tag 0: no file
		b = body(416);
		b.putInt(1).putInt(0);
		putString(b, "..", 200);
		b.putInt(0).putInt(0);
		McvPlayer old2 = McSvrActivity.getPlayer();
		pc().send(501, b);
		assertTrue(waitFor(() -> McSvrActivity.m_voutmode == 0, 3000));
		assertTrue(waitFor(() -> McSvrActivity.getPlayer() != old2 && McSvrActivity.getPlayer() != null, 8000));
		assertNull(McSvrActivity.getPlayer().getVoutItem());
	}

	// ---------------------------------------------------------------------------------------------
	// D7 OEM screen capture

	/** The consent's result as the system gives it: a media projection token (all its calls answer 0/null). */
	static Intent projectionConsent() throws Exception {
		// IMediaProjection is looked up by name. The proxy answers asBinder with the token,
		// boolean methods with TRUE, int methods with 0 and everything else with null.
		Class<?> ip = Class.forName("android.media.projection.IMediaProjection");
		final Binder token = new Binder();
		final Object projection = Proxy.newProxyInstance(ip.getClassLoader(), new Class<?>[] { ip },
				(o, m, a) -> m.getName().equals("asBinder") ? token
						: m.getReturnType() == boolean.class ? Boolean.TRUE
								: m.getReturnType() == int.class ? Integer.valueOf(0) : null);
		// Attaching the proxy lets a lookup of this interface on the token return the proxy within
		// the same process.
		token.attachInterface((IInterface) projection, ip.getName());
		Intent data = new Intent();
		Bundle extras = new Bundle();
		// The projection token travels as a binder extra under the key the system uses for a
		// consent result.
		extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
		data.putExtras(extras);
		return data;
	}

	/** The device's own marker of a cast box. */
	static final File OEM_MARK = new File("/data/MCCAST");

	@Test
	public void oemCaptureCutsEachSourceToItsDestination() throws Exception {
		// at start the cast box read cutout.xml, set its window and asked for the capture consent
		McCastOEM oem = McSvrActivity.m_mcvSvr.mMcCastOEM;
		// The consent request was started during startup. Answering it with RESULT_OK and the
		// token must create the virtual display.
		ShadowActivity.IntentForResult consent = shadowOf(ac.get()).getNextStartedActivityForResult();
		assertNotNull(consent);
		assertEquals(McCastOEM.RequestCode, consent.requestCode);
		shadowOf(ac.get()).receiveResult(consent.intent, Activity.RESULT_OK, projectionConsent());
		assertNotNull(oem.mVirtualDisplay);

		// a mirrored frame, posted as the display would: src rectangle green-grey, the rest dark
		Surface sf = oem.mImageReader.getSurface();
		// Drawing into the ImageReader's surface stands in for what the display would post.
		Canvas c = sf.lockHardwareCanvas();
		c.drawColor(0xFF202020);
		Paint p = new Paint();
		p.setColor(0xFF80C080);
		// Covers exactly the 32x16 source rectangle of cutout.xml, from (100,50) to (132,66).
		c.drawRect(100, 50, 132, 66, p);
		sf.unlockCanvasAndPost(c);
		// The destination is 32x16 at (16,8), so (16,8) and (47,23) are its corner pixels. (8,8)
		// and (50,28) lie outside it and stay 0.
		assertTrue(waitFor(() -> oem.mCutBmp != null, 3000));
		assertEquals(0xFF80C080, oem.mCutBmp.getPixel(16, 8));
		assertEquals(0xFF80C080, oem.mCutBmp.getPixel(47, 23));
		assertEquals(0, oem.mCutBmp.getPixel(8, 8));
		assertEquals(0, oem.mCutBmp.getPixel(50, 28));
	}

	// ---------------------------------------------------------------------------------------------
	// E1 HDMI / AV input

	@Test
	public void hdmiInIsRefusedWithoutInputAndItsSettingsAreKept() throws Exception {
		// 101 with all-zero fields is refused: ret 1 at offset 4 and the message as a 100-byte
		// string from offset 24.
		pc().send(336, body(28).putInt(101).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0));
		Packet r = pc().expect(336, 5000);
		assertNotNull(r);
		assertEquals(101, r.body.getInt());
		assertEquals(1, r.body.getInt());
		r.body.position(24);
		assertEquals("can't start HDMI_IN /AV_IN !", getString(r.body, 100));

		// 105 stores a start mode of 2 in config.xml.
		pc().send(336, body(28).putInt(105).putInt(0).putInt(2));
		assertEquals(0, pc().expect(336, 5000).body.getInt(4));
		assertTrue(read("config.xml").contains("hdmiStartMode=\"2\""));
		pc().send(336, body(28).putInt(104).putInt(0).putInt(7)); // cut level: through mcnet
		assertNotNull(pc().expect(336, 5000));
		assertEquals(7, McSvrActivity.m_hdmiCutLevel);

		// Answered as 337: 0, the start mode 2, 1, three skipped ints, then the length and bytes
		// of timer_hdmi.mcv.
		pc().send(336, body(28).putInt(106));
		r = pc().expect(337, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		assertEquals(2, r.body.getInt());
		assertEquals(1, r.body.getInt()); // the timer's first page pops up
		r.body.getInt();
		r.body.getInt();
		r.body.getInt();
		int len = r.body.getInt();
		assertEquals(TIMER_HDMI.length(), len);
		byte[] d = new byte[len];
		r.body.get(d);
		assertEquals(TIMER_HDMI, new String(d, StandardCharsets.UTF_8));
	}

	@Test
	public void hdmiInStartsWhereTheBoardHasAnInput() throws Exception {
		// The 315 answer must have bit 0x40 set in the int at offset 176 before this test goes on
		// to start the input.
		pc().send(315, body(20).putInt(1).putInt(1).putInt(5).putLong(1));
		Packet led = pc().expect(315, 5000);
		assertNotNull(led);
		assertEquals(0x40, led.body.getInt(176) & 0x40);
		// Fields 3, 10, 20 and 64 after the code. The start answers 0 and m_IsStartHdmiIn turns 1;
		// 102 turns it back to 0.
		pc().send(336, body(28).putInt(101).putInt(0).putInt(3).putInt(10).putInt(20).putInt(64));
		Packet r = pc().expect(336, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt(4));
		assertTrue(waitFor(() -> McSvrActivity.m_IsStartHdmiIn == 1, 3000));
		pc().send(336, body(28).putInt(102));
		assertTrue(waitFor(() -> McSvrActivity.m_IsStartHdmiIn == 0, 3000));
	}

	@Test
	public void hdmiInStateFromTheMcnetService() throws Exception {
		// Counts onHdmiIn in slot 0 and onHdmiOut in slot 1. An array lets the anonymous listener
		// change them.
		final int[] seen = new int[2];
		McSvrActivity.m_mcvSvr.addHdmiInListener(new TVTexture.HdmiInStateListener() {
			public void onHdmiIn() {
				seen[0]++;
			}

			public void onHdmiOut() {
				seen[1]++;
			}
		});
		// fmt 1920x1080p60 is parsed into width 1920, height 1080 and hz 60.
		udpSend("cmd=7309;state=1;fmt=1920x1080p60;");
		assertTrue(waitFor(() -> seen[0] == 1, 3000));
		assertEquals(1, McSvrActivity.mHdmiInState);
		assertEquals(1920, McSvrActivity.m_mcvSvr.getHdmiInFmt().width);
		assertEquals(1080, McSvrActivity.m_mcvSvr.getHdmiInFmt().height);
		assertEquals(60, McSvrActivity.m_mcvSvr.getHdmiInFmt().hz);

		// 7305 starts and 7306 stops the input. After the stop, mHdmiInState reads 2.
		udpSend("cmd=7305;");
		assertTrue(waitFor(() -> McSvrActivity.m_IsStartHdmiIn == 1, 3000));
		udpSend("cmd=7306;");
		assertTrue(waitFor(() -> McSvrActivity.m_IsStartHdmiIn == 0, 3000));
		assertEquals(2, McSvrActivity.mHdmiInState);
		udpSend("cmd=7309;state=0;");
		assertTrue(waitFor(() -> seen[1] == 1, 3000));
	}

	// ---------------------------------------------------------------------------------------------
	// E2 LAN video pass-through

	@Test
	public void videoNetStartsThroughTheServiceAndDataIsForwarded() throws Exception {
		// Binds loopback port 6004 to receive the data the server forwards.
		try (DatagramSocket svc = new DatagramSocket(6004, InetAddress.getLoopbackAddress())) {
			svc.setSoTimeout(3000);
			// Start code 101 answers 0 and stamps m_VideoNetLastTime with the current time.
			pc().send(331, body(24).putInt(101).putInt(1).putInt(720).putInt(0).putInt(0).putInt(0));
			Packet r = pc().expect(331, 5000);
			assertNotNull(r);
			assertEquals(101, r.body.getInt());
			assertEquals(0, r.body.getInt());
			long t = McSvrActivity.m_VideoNetLastTime;
			assertTrue(Math.abs(t - System.currentTimeMillis()) < 5000);

			byte[] chunk = { 0x47, 1, 2, 3, 4 };
			// Two zero ints, the length, then the bytes. They arrive as one datagram of exactly
			// those 5 bytes.
			ByteBuffer b = body(12 + chunk.length);
			b.putInt(0).putInt(0).putInt(chunk.length).put(chunk);
			pc().send(332, b);
			byte[] got = new byte[100];
			DatagramPacket p = new DatagramPacket(got, got.length);
			svc.receive(p);
			assertEquals(chunk.length, p.getLength());
			assertEquals(0x47, got[0]);
			assertEquals(4, got[4]);

			// The pause makes sure the stop's timestamp is strictly later than the start's.
			Thread.sleep(20);
			pc().send(331, body(24).putInt(103));
			r = pc().expect(331, 5000);
			assertEquals(0, r.body.getInt(4));
			assertTrue(McSvrActivity.m_VideoNetLastTime > t);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// E3 PC-pushed RGB frames

	@Test
	public void rgbFramesFromThePcAreShown() throws Exception {
		assertTrue(waitFor(() -> "prog1".equals(McSvrActivity.m_curMcv), 5000));
		// Sub-command 135 with 4 and 2, the frame size that the smData frames below use. The
		// server first asks for a frame with 456 code 5, then answers 341, with the program
		// disabled and m_curMcv empty.
		ByteBuffer b = body(428);
		b.putInt(135).putInt(4).putInt(2);
		b.position(428);
		pc().send(341, b);
		Packet r = pc().expect(456, 5000); // the box asks for the first frame, then answers 341
		assertNotNull(r);
		assertEquals(5, r.body.getInt(0));
		assertNotNull(pc().expect(341, 5000));
		assertTrue(McSvrActivity.m_IsDisableMcv);
		assertEquals("", McSvrActivity.m_curMcv);

		// Eight 4-byte pixels: red i*10, green 0x20, blue 0x30, alpha 0xFF.
		byte[] frame = new byte[4 * 2 * 4];
		for (int i = 0; i < 8; i++) {
			frame[i * 4] = (byte) (i * 10);
			frame[i * 4 + 1] = 0x20;
			frame[i * 4 + 2] = 0x30;
			frame[i * 4 + 3] = (byte) 0xFF;
		}
		// Datatype 6 is a whole frame. Once shown, the server asks for the next one with 456 code
		// 6.
		pc().send(367, smData(6, 4, 2, 0, 0, frame));
		r = pc().expect(456, 5000);
		assertNotNull(r);
		assertEquals(6, r.body.getInt(0));
		Bitmap bmp = McSvrActivity.m_mcvSvr.getRgbShotCanvas();
		assertEquals(4, bmp.getWidth());
		assertEquals(0xFF462030, bmp.getPixel(3, 1)); // pixel 7: red 70

		// a rectangle at (2,1), 1x1
		pc().send(367, smData(7, 1, 1, 2, 1, new byte[] { 1, 2, 3, (byte) 0xFF }));
		assertNotNull(pc().expect(456, 5000));
		assertEquals(0xFF010203, bmp.getPixel(2, 1));
		// a frame of the wrong size is dropped without asking for the next
		pc().send(367, smData(6, 4, 2, 0, 0, new byte[8]));
		assertNull(pc().expect(456, 1000));

		// 136 ends the mode, and the program resumes.
		cmd341(136, 0, 0);
		assertFalse(McSvrActivity.m_IsDisableMcv);
		assertTrue(waitFor(() -> "prog1".equals(McSvrActivity.m_curMcv), 5000));
	}

	// ---------------------------------------------------------------------------------------------
	// F1 screenshot

	static ByteBuffer shotRequest() {
		// 860 bytes with ints 0 and 1 first and the rest zero.
		ByteBuffer b = body(860);
		b.putInt(0).putInt(1);
		b.position(860);
		return b;
	}

	@Test
	public void screenshotIsJpegOrBlackWhenDark() throws Exception {
		assertTrue(waitFor(() -> "prog1".equals(McSvrActivity.m_curMcv), 5000));
		pc().send(366, shotRequest());
		Packet r = pc().expect(367, 8000);
		assertNotNull(r);
		ByteBuffer h = r.body;
		// Answer head: 0 and 1, width at 12, height at 16, chunk count at 28, JPEG length at both
		// 40 and 44. The JPEG follows at offset 80, so the body is 80 plus its length.
		assertEquals(0, h.getInt(0));
		assertEquals(1, h.getInt(4));
		assertEquals(McSvrActivity.getPlayer().getCanvasWidth(), h.getInt(12));
		assertEquals(McSvrActivity.getPlayer().getCanvasHeight(), h.getInt(16));
		assertEquals(1, h.getInt(28)); // one chunk
		int filelen = h.getInt(40);
		assertEquals(filelen, h.getInt(44));
		assertEquals(80 + filelen, h.capacity());
		Bitmap jpeg = BitmapFactory.decodeByteArray(h.array(), 80, filelen);
		assertEquals(h.getInt(12), jpeg.getWidth());
		assertEquals(h.getInt(16), jpeg.getHeight());

		cmd341(101, 0, 0); // brightness 0: black
		assertTrue(waitFor(() -> McSvrActivity.getPlayer().isBlack(), 5000));
		pc().send(366, shotRequest());
		r = pc().expect(367, 5000);
		assertNotNull(r);
		// While the player is black, the answer carries 5 at offset 4 and a data length of 0.
		assertEquals(5, r.body.getInt(4));
		assertEquals(0, r.body.getInt(40));
	}

	@Test
	public void screenshotOverUdpNeedsReturnMode2() throws Exception {
		assertTrue(waitFor(() -> "prog1".equals(McSvrActivity.m_curMcv), 5000));
		try (DatagramSocket s = new DatagramSocket()) {
			// receive waits in 20 ms slices with idle(10) between them, until the answer comes or
			// 8 s have passed.
			s.setSoTimeout(20);
			byte[] d = "cmd=7600;action=GetScreenShot;retmode=0;".getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), McSvrActivity.UDP_PORT));
			idle(500);
			assertEquals(0, McvPlayer.msg_screenshot);
			d = "cmd=7600;action=GetScreenShot;retmode=2;".getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), McSvrActivity.UDP_PORT));
			byte[] buf = new byte[65536];
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			long end = System.currentTimeMillis() + 8000;
			while (true) {
				try {
					s.receive(p);
					break;
				} catch (SocketTimeoutException e) {
					assertTrue(System.currentTimeMillis() < end);
					idle(10);
				}
			}
			// Little-endian head: 0xF1F1 at 0, the head length at 2, the data length at 4, and
			// bytes 1 and 3 at 8 and 9. The width and height shorts at 12 and 14 must fit within
			// 480x300, and the JPEG starts at the head length.
			ByteBuffer h = ByteBuffer.wrap(buf, 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals((short) 0xF1F1, h.getShort(0));
			int headlen = h.getShort(2);
			int len = h.getInt(4);
			assertEquals(p.getLength(), headlen + len);
			assertEquals(1, h.get(8));
			assertEquals(3, h.get(9));
			// made smaller to fit 480x300
			assertTrue(h.getShort(12) <= 480 && h.getShort(14) <= 300);
			assertEquals(h.getShort(12), BitmapFactory.decodeByteArray(buf, headlen, len).getWidth());
		}
	}

	/** In a 616 envelope one shot at a time: a second request while one waits is answered busy. */
	@Test
	public void screenshotInPacketIsOneAtATime() throws Exception {
		assertTrue(waitFor(() -> "prog1".equals(McSvrActivity.m_curMcv), 5000));
		// A 616 envelope around an 868-byte 366 request. The same buffer is sent twice, back to
		// back.
		ByteBuffer b = envelope(new byte[] { 1, 2, 3, 4 }, 868, 366);
		b.putInt(868).putInt(366).putInt(0).putInt(1);
		b.position(b.capacity());
		// the first waits (up to 3 s) for the shot; a second one meanwhile is answered busy
		pc().send(616, b);
		pc().send(616, b);
		Packet busy = null;
		long end = System.currentTimeMillis() + 5000;
		// Reads 618 replies until one carries the inner code 367 at offset 228 and -1 at 232.
		// Other replies, such as the first request's shot, are skipped.
		while (busy == null && System.currentTimeMillis() < end) {
			Packet r = pc().expect(618, 5000);
			assertNotNull(r);
			int inner = 220 + 4;
			if (r.body.capacity() >= inner + 8 && r.body.getInt(inner + 4) == 367 && r.body.getInt(inner + 8) == -1)
				busy = r;
		}
		assertNotNull(busy);
	}
}
