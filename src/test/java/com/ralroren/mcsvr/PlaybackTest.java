/*
 * Plays programs on the player started by the harness and checks what reaches the LED output while
 * they run. prepare picks the program XML by the running test's name, writes the files those
 * programs read (a list of codes, a row layout, two PNGs, a font file), and copies System.err
 * output from threads named "draw" or "load" into a buffer. Each test then sends TCP packets
 * through pc() or text commands through udp(), and polls the active program's objects with waitFor
 * until the expected state shows. Many tests end by asserting that the buffered draw errors are
 * empty. restore undoes what prepare changed outside the folder.
 */
package com.ralroren.mcsvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * Playing a program on the LED output and what feeds it while it plays: live updates, the
 * temporary text, data boxes, fonts, sound, and the lock-play trial.
 */
public class PlaybackTest extends McSvrHarness {
	/**
	 * One page with four text boxes stacked 32 pixels apart by box(), and a 32 x 32 image box at
	 * the top right that shows a.png from prepare. Its weather source lists an empty city between
	 * two others, and the weather test expects the list without that empty entry.
	 */
	static final String PROG = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<mcv name=\"Data\" version=\"1\" screenwidth=\"256\" screenheight=\"128\">\n"
			+ "  <datasource name=\"w\" type=\"Weather\" para1=\"Shanghai,,Beijing\"/>\n"
			+ "  <page id=\"1\" name=\"page1\" backcolor=\"#000000\" playtime=\"10\">\n"
			+ box(1, "text1", 0, "txt=\"Hello LED\" fontname=\"MyFont\"")
			+ box(2, "dgn", 32, "infotype=\"dgn\" infomask=\"T=[wd] H=[sd]\"")
			+ box(3, "ex", 64, "infotype=\"exinfo\" infomask=\"price\" infopara1=\"--\"")
			+ box(4, "clock", 96, "infotype=\"time\" infomask=\"[year] [lunar]\"")
			+ "    <obj objtype=\"McImageBox\" id=\"5\" name=\"pic\" left=\"224\" top=\"0\" width=\"32\" height=\"32\" playtime=\"10\">\n"
			+ "      <src file=\"a.png\"/>\n    </obj>\n"
			+ "  </page>\n</mcv>\n";

	/** Two pages of 2 s: an image box, a shape, a clock and scrolling text, then a page of text. */
	static final String SHOW = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<mcv name=\"Show\" version=\"1\" screenwidth=\"256\" screenheight=\"128\">\n"
			+ "  <page id=\"1\" name=\"page1\" backcolor=\"#102030\" playtime=\"2\" playtimeMode=\"1\">\n"
			+ "    <obj objtype=\"McImageBox\" id=\"1\" name=\"img\" left=\"0\" top=\"0\" width=\"128\" height=\"64\" playtime=\"0.5\">\n"
			+ "      <src file=\"a.png\"/><src file=\"b.png\"/>\n    </obj>\n"
			+ "    <obj objtype=\"McShapeBox\" id=\"2\" name=\"shape\" left=\"128\" top=\"0\" width=\"64\" height=\"64\" backcolor=\"#FF0000\"/>\n"
			+ "    <obj objtype=\"McClockBox\" id=\"3\" name=\"clock\" left=\"192\" top=\"0\" width=\"64\" height=\"64\"/>\n"
			+ "    <obj objtype=\"McTextBox\" id=\"4\" name=\"scroll\" left=\"0\" top=\"64\" width=\"256\" height=\"32\" fontsize=\"16\" "
			+ "fontcolor=\"#FFFFFF\" txt=\"Scrolling over the LED\" animode=\"左移\" speedlevel=\"5\"/>\n"
			+ "  </page>\n"
			+ "  <page id=\"2\" name=\"page2\" backcolor=\"#000000\" playtime=\"2\" playtimeMode=\"1\">\n"
			+ "    <obj objtype=\"McTextBox\" id=\"5\" name=\"t2\" left=\"0\" top=\"0\" width=\"256\" height=\"128\" fontsize=\"24\" "
			+ "fontcolor=\"#00FF00\" txt=\"Page two\"/>\n"
			+ "  </page>\n</mcv>\n";

	/** Live content (B9 video box, B11 weather and quotes): a video box, three weather boxes and a list of quotes. */
	static final String LIVE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<mcv name=\"Live\" version=\"1\" screenwidth=\"256\" screenheight=\"128\">\n"
			+ "  <page id=\"1\" name=\"page1\" backcolor=\"#000000\" playtime=\"10\">\n"
			+ "    <obj objtype=\"McVideoBox\" id=\"1\" name=\"vid\" left=\"0\" top=\"0\" width=\"64\" height=\"32\" playtime=\"10\"/>\n"
			+ box(2, "w1", 32, "infotype=\"weather\" infopara1=\"Shanghai\" infopara3=\"1\" infomask=\"[city] [temp]\" txt=\"No weather\"")
			+ box(3, "w2", 64, "infotype=\"weather\" infopara1=\"Atlantis\" infopara3=\"1\" infomask=\"[city] [temp]\" txt=\"No weather\"")
			+ "    <obj objtype=\"McListBox\" id=\"4\" name=\"quotes\" left=\"0\" top=\"96\" width=\"256\" height=\"32\" rowheight=\"16\" "
			+ "colwidth=\"256\" playtime=\"10\" layout=\"row.xml\">\n"
			+ "      <data dataSourceType=\"Stock\" dataFile=\"codes.txt\" dataTimeOutSec=\"60\" fieldcount=\"2\"><field name=\"prod_name\"/><field name=\"last_px\"/></data>\n"
			+ "    </obj>\n"
			+ "    <obj objtype=\"McListBox\" id=\"5\" name=\"rank\" left=\"0\" top=\"96\" width=\"256\" height=\"32\" rowheight=\"16\" "
			+ "colwidth=\"256\" playtime=\"10\" layout=\"row.xml\">\n"
			+ "      <data dataSourceType=\"rank\" dataFrom=\"sh\" para3=\"5\" dataTimeOutSec=\"60\" fieldcount=\"2\"><field name=\"prod_name\"/><field name=\"last_px\"/></data>\n"
			+ "    </obj>\n"
			+ box(6, "w3", 32, "infotype=\"weather\" infopara1=\"Shanghai\" infopara2=\"三日内\" infopara3=\"1\" infomask=\"[city] [temp]\" txt=\"No weather\"")
			+ "  </page>\n</mcv>\n";

	/** PROG with its first text box in two lines, a translucent fill and a red outline. */
	static final String STROKED = PROG.replace(box(1, "text1", 0, "txt=\"Hello LED\" fontname=\"MyFont\""),
			"    <obj objtype=\"McTextBox\" id=\"1\" name=\"text1\" left=\"0\" top=\"0\" width=\"256\" height=\"64\" fontsize=\"24\" "
			+ "fontcolor=\"#80FFFFFF\" strokecolor=\"#FF0000\" wrap=\"1\" playtime=\"10\" txt=\"HHH|HHH\"/>\n");

	/** SHOW with its shape a translucent rect of four round corners of 8 and a green border. */
	static final String SHAPES = SHOW.replace("name=\"shape\" left=\"128\" top=\"0\" width=\"64\" height=\"64\" backcolor=\"#FF0000\"",
			"name=\"rr4\" left=\"128\" top=\"0\" width=\"64\" height=\"32\" backcolor=\"#80FF0000\" shape=\"8\" "
			+ "spara=\"f1=8;f2=8;f3=8;f4=8;\" borderwidth=\"4\" bordercolor=\"#00FF00\"");

	static {
		// the quote services' host names lead to 127.0.0.1 (read at the JVM's first name lookup)
		System.setProperty("jdk.net.hosts.file", new File("stubs/test/quote.hosts").getAbsolutePath());
	}

	/**
	 * prepare reads the running method's name to choose the program, so renaming a test can change
	 * which program it plays.
	 */
	@Rule
	public TestName name = new TestName();
	/**
	 * Started only for tests whose names begin with "liveWeather"; restore stops it when set.
	 */
	private HttpServer mStandIn;

	/**
	 * The stream in place before prepare's redirect. The redirecting writer forwards every byte to
	 * it, and restore puts it back.
	 */
	private static final PrintStream ERR = System.err;
	/** What the draw and load threads print to System.err: the errors they catch. */
	private final ByteArrayOutputStream mDrawErr = new ByteArrayOutputStream();

	/**
	 * A 256 x 32 text box at left 0, white 16-point text on black for 10 s, with more appended as
	 * raw attribute text. STROKED finds its box by calling this with the same arguments, so the
	 * call must build exactly the string PROG holds.
	 */
	private static String box(int id, String name, int top, String more) {
		return "    <obj objtype=\"McTextBox\" id=\"" + id + "\" name=\"" + name + "\" left=\"0\" top=\"" + top
				+ "\" width=\"256\" height=\"32\" fontsize=\"16\" fontcolor=\"#FFFFFF\" backcolor=\"#000000\" playtime=\"10\" "
				+ more + "/>\n";
	}

	/**
	 * Runs after the harness has written prog1/mcv.xml and config.xml, so the files written here
	 * replace those.
	 */
	@Override
	protected void prepare() throws Exception {
		// Prefixes are tried in order. Any name starting with "live" gets LIVE, which covers the
		// video, weather, quote list and list sync tests. A name matching no prefix gets PROG.
		write("prog1/mcv.xml", name.getMethodName().startsWith("programFromStart") ? SHOW
				: name.getMethodName().startsWith("shape") ? SHAPES
				: name.getMethodName().startsWith("live") ? LIVE : name.getMethodName().startsWith("stroked") ? STROKED : PROG);
		// UTF-16LE with a byte-order mark and CRLF line ends, holding the two codes that LIVE's
		// quote list names as its data file.
		write("prog1/codes.txt", "\uFEFF600000.SH\r\n000001.SZ\r\n".getBytes(StandardCharsets.UTF_16LE));
		// The row layout that both list boxes in LIVE use: PROG1's text box turned into an info
		// box that shows field last_px of its row.
		write("prog1/row.xml", PROG1.replace("McTextBox", "McInfoBox").replace("txt=", "infotype=\"data\" infopara1=\"last_px\" inforow=\"1\" txt="));
		// For this test only, the weather files are served from prog-less folder "weather".
		// config.xml is rewritten with the port the server actually opened, so the player asks
		// this server.
		if (name.getMethodName().startsWith("liveWeather")) {
			write("weather/Shanghai.txt", "city=Shanghai\nwea1=Sunny\ntemp1=25C\nwind1=East 3\n");
			mStandIn = WeatherServer.start(file("weather"), 0);
			write("config.xml", "<config defaultMcv=\"prog1\" weatherUrl=\"http://127.0.0.1:" + mStandIn.getAddress().getPort()
					+ "/weather\"/>");
		}
		// Blank 32 x 16 RGB images. The aspect test below depends on a.png being 32 x 16.
		BufferedImage im = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(im, "png", file("prog1/a.png"));
		ImageIO.write(im, "png", file("prog1/b.png"));
		// Sixteen zero bytes under the font name PROG's first box asks for. The font test only
		// waits until the pool returns an entry for it.
		write("fonts/MyFont.ttf", new byte[16]);
		// Each byte goes on to the saved stream. A byte written by a draw or load thread is also
		// appended to mDrawErr, under its lock, because those threads write while the test thread
		// may read it in drawErrors.
		System.setErr(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				String t = Thread.currentThread().getName();
				if (t.equals("draw") || t.equals("load"))
					synchronized (mDrawErr) {
						mDrawErr.write(b);
					}
				ERR.write(b);
			}
		}, true));
	}

	/**
	 * JUnit runs this before the harness's stopProgram. The weather URL is a static, so it is
	 * cleared here or the next test in the JVM would still point at a stopped server.
	 */
	@After
	public void restore() {
		System.setErr(ERR);
		if (mStandIn != null)
			mStandIn.stop(0);
		McSvrActivity.m_weatherUrl = "";
	}

	/**
	 * Returns null while no program is active. A named object that is not a text box makes the
	 * cast throw.
	 */
	private static McvTextBox textBox(String name) {
		Mcv m = McSvrActivity.getActiveMcv();
		return m == null ? null : (McvTextBox) m.FindObj(name);
	}

	/**
	 * Returns the first item's text, or null when the box is missing or has no items. Callers
	 * therefore compare with "x".equals(text(...)), which is false for null while the box loads.
	 */
	private static String text(String name) {
		McvTextBox b = textBox(name);
		return b == null || b.txtlist.size() == 0 ? null : b.txtlist.get(0).getTxt();
	}

	/**
	 * Takes the same lock the redirecting writer holds, so it never reads a half-written append.
	 */
	private String drawErrors() {
		synchronized (mDrawErr) {
			return mDrawErr.toString();
		}
	}

	/** A 600 SetMcv body: tag, command, n[8], objname, token, bufsize, text. */
	private static ByteBuffer setMcv(int command, int[] n, String objname, String token, String txt) {
		// The body is 444 fixed bytes (tag 4, command 4, eight ints 32, two 100-character fields
		// 400, size 4), then the text and a 2-byte terminator. For "Changed" that gives a size
		// field of 16 and a body of 460 bytes.
		byte[] t = txt.getBytes(StandardCharsets.UTF_16LE);
		ByteBuffer b = body(444 + t.length + 2);
		b.putInt(0).putInt(command);
		// Values missing from n are sent as 0, and any beyond eight are dropped.
		for (int i = 0; i < 8; i++)
			b.putInt(i < n.length ? n[i] : 0);
		putString(b, objname, 100);
		putString(b, token, 100);
		b.putInt(t.length + 2).put(t).putShort((short) 0);
		return b;
	}

	// B8 ----------------------------------------------------------------------------------------

	/** Whether the first item of the box (of a text box: its text) has its texture made. */
	private static boolean texOk(Mcv m, String box) {
		// A text box's texture sits on the item of its sync object, not on its own first item.
		McvObj o = m == null ? null : m.FindObj(box);
		if (o instanceof McvTextBox)
			o = o.getSyncObj();
		McvItem item = o == null ? null : o.getItem(0);
		return item instanceof McvImageItem && ((McvImageItem) item).tex != null && ((McvImageItem) item).tex.isTexOk();
	}

	@Test
	public void programFromStartRunsItsPagesThroughInitGlAndDrawsWithoutError() throws Exception {
		McvPlayer p = McSvrActivity.getPlayer();
		HashSet<String> seen = new HashSet<>();
		// seen collects two facts: the first page's image has a texture, and the second page's
		// text has one 128 pixels high. Having both shows the program moved on from page 1 to page
		// 2. The 15 s limit leaves room for several 2 s pages.
		assertTrue(seen.toString(), waitFor(() -> {
			Mcv m = McSvrActivity.getActiveMcv();
			if (texOk(m, "img"))
				seen.add("image");
			if (texOk(m, "t2") && ((McvImageItem) m.FindObj("t2").getSyncObj().getItem(0)).imgh == 128)
				seen.add("page2 text");
			return seen.size() == 2;
		}, 15000));
		// After both pages were seen, the surface still holds, more than 30 frames were drawn, the
		// draw thread is alive, and the same player still plays prog1.
		assertTrue(p.checkSurface());
		assertTrue(p.getFrameNo() > 30);
		assertFalse(p.isDrawThreadDead(2000));
		assertSame(p, McSvrActivity.getPlayer());
		assertEquals("prog1", McSvrActivity.m_curMcv);
		assertEquals("", drawErrors());
	}

	@Test
	public void shapeOfFourRoundCornersIsDrawnTheSameWhenItsPageComesBack() throws Exception {
		McvPlayer p = McSvrActivity.getPlayer();
		assertTrue(waitFor(() -> McSvrActivity.getActiveMcv() != null, 10000));
		McvShapeBox s = (McvShapeBox) McSvrActivity.getActiveMcv().FindObj("rr4");
		long f = p.getFrameNo();
		// Waits five frames past the first one seen with a bitmap, so the shape has been drawn and
		// not only allocated.
		assertTrue(waitFor(() -> s.bmp != null && p.getFrameNo() > f + 5, 10000));
		// the bottom left corner is round as the bottom right one, the middle half red
		assertEquals(s.bmp.getPixel(63, 31), s.bmp.getPixel(0, 31));
		int middle = s.bmp.getPixel(32, 16);
		assertEquals(0x80, Color.alpha(middle), 2);
		// page 2 releases the texture, page 1 draws it again into the same bitmap
		assertTrue(waitFor(() -> s.mShapeTexId == 0, 10000));
		assertTrue(waitFor(() -> s.mShapeTexId != 0, 10000));
		long f2 = p.getFrameNo();
		assertTrue(waitFor(() -> p.getFrameNo() > f2 + 5, 10000));
		assertEquals(Integer.toHexString(middle), Integer.toHexString(s.bmp.getPixel(32, 16)));
	}

	@Test
	public void textBoxBitmapHoldsItsTextsPixels() throws Exception {
		// Once the texture exists, its bitmap still holds the drawn text.
		assertTrue(waitFor(() -> texOk(McSvrActivity.getActiveMcv(), "text1"), 10000));
		Bitmap b = textBox("text1").txtlist.get(0).tex.mBitmap;
		int lit = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if ((b.getPixel(x, y) & 0xFF) > 0x80) // white text on black
					lit++;
		// The low byte is the blue channel. White text on black sets it, the background does not,
		// so between 50 pixels and half the bitmap being lit means text was drawn without filling
		// the box.
		assertTrue(lit + " of " + b.getWidth() * b.getHeight(), lit > 50 && lit < b.getWidth() * b.getHeight() / 2);
	}

	@Test
	public void strokedTextFillsItsSecondLineInItsFontColor() throws Exception {
		// STROKED splits "HHH|HHH" into two lines of 24-point text with a red outline and a
		// half-transparent white fill.
		assertTrue(waitFor(() -> texOk(McSvrActivity.getActiveMcv(), "text1"), 10000));
		Bitmap b = textBox("text1").txtlist.get(0).tex.mBitmap;
		int[] white = new int[2]; // fill pixels (green set: white, not the red outline) of line 1 and line 2
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (Color.alpha(b.getPixel(x, y)) > 0x40 && Color.green(b.getPixel(x, y)) > 0x80)
					white[y < b.getHeight() / 2 ? 0 : 1]++;
		assertTrue(white[0] + " " + white[1], white[0] > 20 && white[1] > white[0] / 2);
	}

	// B9 ----------------------------------------------------------------------------------------

	@Test
	public void setMcvChangesTextAndPositionOfThePlayingProgram() throws Exception {
		// The box's text is changed four ways in turn: command 600 with 101, a UDP SetMcv command,
		// command 600 with 107 for the position, and command 413 with a list of name:text pairs.
		assertTrue(waitFor(() -> "Hello LED".equals(text("text1")), 10000));
		pc().send(600, setMcv(101, new int[0], "text1", "", "Changed"));
		assertTrue(waitFor(() -> "Changed".equals(text("text1")), 5000));
		udp("cmd=7600;action=SetMcv;type=Txt;objname=text1;s1=From UDP;", 300);
		assertTrue(waitFor(() -> "From UDP".equals(text("text1")), 5000));
		// The second and third values of n, 40 and 20, become the box's left and top.
		pc().send(600, setMcv(107, new int[] {0, 40, 20, 0}, "text1", "", ""));
		McvTextBox b = textBox("text1");
		assertTrue(waitFor(() -> b.left == 40 && b.top == 20, 5000));
		String s = "text1:One|ex:Two|nobox:Three";
		// Tag 0, then the list's length in characters, not bytes, then the UTF-16LE text with no
		// terminator. The pair for "nobox" names no object, and only text1 is checked afterwards.
		ByteBuffer t = body(8 + s.length() * 2).putInt(0).putInt(s.length());
		t.put(s.getBytes(StandardCharsets.UTF_16LE));
		pc().send(413, t);
		assertTrue(waitFor(() -> "One".equals(text("text1")), 5000));
		assertEquals("", drawErrors());
	}

	/** Page edits: one step forward, unit offsets, tiles by height, a face's back colour. */
	@Test
	public void pageEditsMoveOneStepAndKeepEachValueInItsPlace() throws Exception {
		// A second copy of the program is loaded from the file, so these edits never touch the one
		// playing.
		Mcv m = new Mcv();
		assertTrue(m.LoadMcvFromXml(file("prog1/mcv.xml").getPath()));
		McvPage page = m.pagelist.get(0);
		McvObj t = page.objlist.get(0), d = page.objlist.get(1);
		// forward by one step: a layer, then an object with its layer (one for each of the five boxes)
		McvLayer l = page.layerlist.get(0);
		page.goFront(l);
		assertSame(l, page.layerlist.get(1));
		page.goFront(t);
		assertSame(t, page.objlist.get(1));
		assertSame(l, page.layerlist.get(2));
		// a unit's object stands at its place in the unit (0, 32) plus the unit's offset
		d.mUnitId = 7;
		// For dgn that is 0 + 10 across and 32 + 5 down.
		page.mcUnitPos(7, 10, 5);
		assertEquals(10f, d.left, 0);
		assertEquals(37f, d.top, 0);
		// 32 high in tiles of 10: 3 rows, one column
		McvImageBox pic = (McvImageBox) page.FindObjByName("pic");
		pic.editmode = "tileh=10;";
		page.resizeObj(pic, 1, 1, 1);
		assertEquals(1, pic.tilex);
		assertEquals(3, pic.tiley);
		// Setting face 2's colour twice keeps a single entry for that face, holding the later
		// colour.
		page.faceid = 2;
		page.setFaceBackColor(0xFF00FF00);
		page.setFaceBackColor(0xFF0000FF);
		assertEquals(1, page.mFaceProps.size());
		assertEquals(0xFF0000FF, page.getFaceProp(2).backcolor);
	}

	@Test
	public void liveVideoBoxTakesTheFilesOfItsFolderFrom415() throws Exception {
		// The file names carry a size in square brackets, and the box's items are expected to keep
		// these names as given.
		write("user/a[320x240].mp4", new byte[64]);
		write("user/b[320x240].mp4", new byte[64]);
		assertTrue(waitFor(() -> McSvrActivity.getActiveMcv() != null, 10000));
		String files = "a[320x240].mp4|b[320x240].mp4";
		// Tag 0, the list's length in characters, the box name in 40 characters, the folder in 100
		// characters, then the names in UTF-16LE joined by "|". The folder "user" is resolved in
		// the program folder's root, not in prog1.
		ByteBuffer b = body(8 + 80 + 200 + files.length() * 2).putInt(0).putInt(files.length());
		putString(b, "vid", 40);
		putString(b, "user", 100);
		b.put(files.getBytes(StandardCharsets.UTF_16LE));
		pc().send(415, b);
		McvVideoBox v = (McvVideoBox) McSvrActivity.getActiveMcv().FindObj("vid");
		assertTrue(waitFor(() -> v.getItemCount() == 2, 5000));
		// Items follow the list's order, so item 1 is the second file, with its full path.
		assertEquals(file("user/b[320x240].mp4").getPath(), ((McvVideoItem) v.getItem(1)).file);
	}

	@Test
	public void messageBoxShowsOverTheProgramUntilItsTimeout() throws Exception {
		// 644 bytes: nine ints (36), three 100-character text fields (600) and two closing ints
		// (8).
		ByteBuffer b = body(644).putInt(0).putInt(800).putInt(200).putInt(100); // centred, 800 ms
		b.putInt(20).putInt(0xFFFFFF).putInt(16).putInt(0xFFFFFF).putInt(0x0080FF);
		putString(b, "Alert", 100);
		putString(b, "Second line", 100);
		putString(b, "", 100);
		b.putInt(0).putInt(0);
		// The box is held by m, the program active when the packet is sent, so both state checks
		// read that same program's msgbox.
		assertTrue(waitFor(() -> McSvrActivity.getActiveMcv() != null, 10000));
		Mcv m = McSvrActivity.getActiveMcv();
		pc().send(410, b);
		// State 1 marks the box as showing; the test then waits for state 2 with no further
		// packet.
		assertTrue(waitFor(() -> m.msgbox != null && m.msgbox.state == 1, 5000));
		assertEquals("Alert", m.msgbox.title);
		assertEquals("Second line", m.msgbox.title2);
		// the draw thread closes it once its time is up
		assertTrue(waitFor(() -> m.msgbox.state == 2, 5000));
		assertEquals("", drawErrors());
	}

	@Test
	public void sendDataPutsAPictureIntoAnImageBoxAndRefusesMoreThanItsLength() throws Exception {
		assertTrue(waitFor(() -> texOk(McSvrActivity.getActiveMcv(), "pic"), 10000));
		byte[] rgb = {-1, 0, 0, 0, -1, 0, 0, 0, -1, -1, -1, -1}; // 2 x 2 rgb24
		// Ten ints (40), two 200-character names (800), 32 bytes left zero, then the first 6 of
		// the 12 picture bytes.
		ByteBuffer b = body(40 + 800 + 32 + 6);
		b.putInt(0).putInt(3).putInt(7).putInt(12).putInt(6).putInt(0); // image data, handle 7, 12 bytes
		b.putInt(1).putInt(2).putInt(2).putInt(0); // rgb24, 2 x 2, item 0
		putString(b, "pic", 200);
		putString(b, "", 200);
		b.position(b.position() + 32);
		b.put(rgb, 0, 6);
		// Command 386 starts the transfer with the first half of the picture, and command 387
		// below sends the rest under the same handle. Each is answered by 388, whose first int is
		// 0 on success, followed by the handle.
		pc().send(386, b);
		ByteBuffer r = pc().expect(388, 5000).body;
		assertEquals(0, r.getInt());
		assertEquals(7, r.getInt());
		ByteBuffer d = body(20 + 6).putInt(0).putInt(7).putInt(12).putInt(6).putInt(1);
		pc().send(387, d.put(rgb, 6, 6));
		r = pc().expect(388, 5000).body;
		assertEquals(0, r.getInt());
		assertEquals(7, r.getInt());
		McvImageBox pic = (McvImageBox) McSvrActivity.getActiveMcv().FindObj("pic");
		assertTrue(waitFor(() -> pic.m_bmplist != null && pic.m_bmplist.size() > 0 && pic.m_bmplist.get(0) != null, 5000));
		assertEquals(2, pic.m_bmplist.get(0).getWidth());
		// the box's texture is made from it, and recycles it as its owner (its pixels are gone then)
		assertTrue(waitFor(() -> texOk(McSvrActivity.getActiveMcv(), "pic") && pic.imglist.get(0).imgw == 2
				&& pic.m_bmplist.get(0).isRecycled(), 5000));

		// All 12 bytes have already arrived, so a further 6 for the same handle is answered with 1
		// in place of 0.
		pc().send(387, body(20 + 6).putInt(0).putInt(7).putInt(12).putInt(6).putInt(1).put(rgb, 0, 6));
		assertEquals(1, pc().expect(388, 5000).body.getInt());
	}

	/** User data of type 2 (a file, on UDP) is saved in the program folder, not beside it. */
	@Test
	public void userDataFileIsSavedInTheProgramFolderOnly() throws Exception {
		// A file beside the program folder, which the first packet's "../" name would reach from
		// the folder's root.
		File out = new File(MCPATH.getPath() + ".u");
		try (DatagramSocket s = new DatagramSocket()) {
			for (String name : new String[] { "../" + out.getName(), "user/u.txt" }) {
				// A marker short, a short of 96, the data length 4 and type byte 2. The name
				// follows from offset 16, and the data sits at offset 96, so 96 + 4 fills the
				// 100-byte packet.
				ByteBuffer b = body(100).putShort((short) 0xF1F1).putShort((short) 96).putInt(4).put((byte) 2);
				b.position(16);
				b.put(name.getBytes(StandardCharsets.UTF_8)).position(96);
				b.put("data".getBytes(StandardCharsets.UTF_8));
				s.send(new DatagramPacket(b.array(), 100, InetAddress.getLoopbackAddress(), McSvrActivity.UDP_PORT));
			}
		}
		// Waiting for the second packet's file leaves time for the first to be handled. The delete
		// then returning false shows that nothing was written outside the folder.
		assertTrue(waitFor(() -> file("user/u.txt").exists(), 5000));
		assertFalse(out.delete());
	}

	// B10 ---------------------------------------------------------------------------------------

	@Test
	public void tmpTextShowsOverTheProgramAndEndsAfterItsTime() throws Exception {
		McvPlayer p = McSvrActivity.getPlayer();
		// 19 four-byte fields (76), 16 bytes left zero, a 20-character field (40) and the
		// 400-character text (800).
		ByteBuffer b = body(76 + 16 + 40 + 800);
		b.putInt(1).putInt(1).putInt(1); // tag 1: strip at the top; 1 s; once
		b.putInt(0).putInt(0).putInt(0).putInt(0); // left top width height (0: one line)
		b.putInt(0).putInt(0).putFloat(20f).putInt(0x0000FF).putInt(0).putInt(0);
		b.putInt(1).putInt(1).putFloat(1f).putInt(0).putInt(5).putInt(0);
		b.position(b.position() + 16);
		putString(b, "", 20);
		putString(b, "Notice", 400);
		pc().send(350, b);
		// The reply to 350 has 0 as its first int when the text is taken.
		Packet r = pc().expect(350, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		// The temporary text plays as its own program in the TMPMCVNO slot, while the main program
		// stays the active one.
		assertTrue(waitFor(() -> p.getMcv(McvPlayer.TMPMCVNO) != null, 5000));
		Mcv tmp = p.getMcv(McvPlayer.TMPMCVNO);
		McvTextBox t = (McvTextBox) tmp.pagelist.get(0).objlist.get(0);
		assertEquals("Notice", t.txtlist.get(0).getTxt());
		assertEquals(0f, t.top, 0);
		assertEquals(p.getCanvasWidth(), t.width, 0);
		// The colour sent as 0x0000FF is read back as opaque red, 0xFFFF0000, so the packet holds
		// the colour with its bytes in the opposite order.
		assertEquals(0xFFFF0000, t.fontcolor);
		assertSame(McSvrActivity.mcv, McSvrActivity.getActiveMcv());
		assertTrue(waitFor(() -> p.getMcv(McvPlayer.TMPMCVNO) == null, 5000));
		assertEquals("", drawErrors());
	}

	// B11 ---------------------------------------------------------------------------------------

	@Test
	public void infoBoxesShowSensorValuesExtraInfoAndTheClock() throws Exception {
		// "--" is the ex box's infopara1, shown before any value for "price" has arrived.
		assertTrue(waitFor(() -> "--".equals(text("ex")), 10000));
		udp("cmd=7301;ld=80;sd=45;wd=23;zy=50;", 300);
		udp("cmd=7320;price=12.5;", 300);
		// The mask "T=[wd] H=[sd]" takes wd=23 and sd=45 from command 7301, giving "T=23 H=45".
		assertTrue(waitFor(() -> "T=23 H=45".equals(text("dgn")), 5000));
		assertTrue(waitFor(() -> "12.5".equals(text("ex")), 5000));
		Calendar c = Calendar.getInstance();
		// The mask "[year] [lunar]" gives the four-digit year, a space and the lunar date as Lunar
		// prints it.
		String clock = String.format("%04d %s", c.get(Calendar.YEAR), new Lunar(c));
		assertTrue(text("clock"), waitFor(() -> clock.equals(text("clock")), 5000));
	}

	@Test
	public void weatherSourceTakesItsCitiesAndFailsWithoutAWeatherService() throws Exception {
		// No weather URL is configured here (restore clears it after the weather test), so the
		// source ends in dsFail. The city list still drops the empty entry between the two cities,
		// and the first one becomes the current city.
		McvDatasourceWeather w = (McvDatasourceWeather) McSvrActivity.getActiveMcv().getDatasourceMgr().getDataSource("w");
		assertTrue(waitFor(() -> w.mDataState == McvDataSource.TDataState.dsFail, 10000));
		assertEquals(Arrays.asList("Shanghai", "Beijing"), w.m_citylist);
		assertEquals("Shanghai", w.m_city);
	}

	@Test
	public void liveWeatherBoxShowsItsCitysTemperatureAndItsOwnTextForAnUnknownCity() throws Exception {
		assertTrue(waitFor(() -> "Shanghai 25C".equals(text("w1")), 10000));
		// No file exists for Atlantis, so the lookup fails and w2 keeps the text from its txt
		// attribute.
		assertTrue(waitFor(() -> McSvrActivity.m_mcvSvr.IsGetWeatherFailed("Atlantis"), 5000));
		assertEquals("No weather", text("w2"));
		// three days asked for and one day forecast: today's
		assertTrue(waitFor(() -> "Shanghai 25C".equals(text("w3")), 5000));
		// The port written by prepare is still in config.xml after the player has run.
		assertTrue(new String(java.nio.file.Files.readAllBytes(file("config.xml").toPath())).contains("weatherUrl=\"http://127.0.0.1:"));
	}

	@Test
	public void liveQuoteListShowsTheStandInsQuotesForTwoCodes() throws Exception {
		// The served table lists codes with ".SS", while codes.txt asks for "600000.SH". The test
		// expects the ".SH" code to be answered from the ".SS" row.
		write("quotes.csv", "code,prod_name,last_px,px_change_rate,market_type\n600000.SS,Pudong Bank,10.50,5.0,sh\n"
				+ "000001.SZ,Ping An,12.30,-0.8,sz\n600519.SS,Moutai,1500,0.7,sh\n");
		write("stk.dat", "key1");
		HttpServer srv = QuoteServer.start(file("quotes.csv"), 80);
		try {
			// initStockKey reads the key from stk.dat, so it is called after the file is written.
			McSvrActivity.m_mcvSvr.initStockKey();
			// getValue(code, column) takes columns in the order of the list's fields: 0 for
			// prod_name, 1 for last_px.
			McvListData d = ((McvListBox) McSvrActivity.getActiveMcv().FindObj("quotes")).m_data;
			// the list is filled code by code, a code with no quote yet on a later pass
			assertTrue(waitFor(() -> "12.30".equals(d.getValue("000001.SZ", 1))
					&& d.getValue("600000.SH", 1).length() > 0, 15000));
			assertEquals("Pudong Bank", d.getValue("600000.SH", 0));
			assertEquals("10.50", d.getValue("600000.SH", 1));
			// a ranking (its service started when made) lists the market's quotes by change, highest first
			McvListData r = ((McvListBox) McSvrActivity.getActiveMcv().FindObj("rank")).m_data;
			// a row is added before it is filled
			assertTrue(waitFor(() -> r.getRowCount() == 2 && r.getValue(1, 1) != null, 5000));
			assertEquals("Pudong Bank", r.getValue(0, 0));
			assertEquals("1500", r.getValue(1, 1));
			// made once and kept; a new key ends it and the next is made with the new key
			StockInfo s = McSvrActivity.m_mcvSvr.getStockService(StockInfoType.emStock);
			assertSame(s, McSvrActivity.m_mcvSvr.getStockService(StockInfoType.emStock));
			write("stk.dat", "key2");
			McSvrActivity.m_mcvSvr.initStockKey();
			assertTrue(s.mIsStop);
			assertEquals("key2", McSvrActivity.m_mcvSvr.getStockService(StockInfoType.emStock).appcode);
		} finally {
			srv.stop(0);
		}
	}

	@Test
	public void quoteReplyFromTheServiceIsParsedAndHttpsRefused() throws Exception {
		// A local HTTP server answers the path with a two-row JSON list whose second row has no
		// "content" field.
		HttpServer srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		byte[] reply = "[{\"datetime\":\"2024-05-06 09:30\",\"content\":\"Markets open\"},{\"datetime\":\"x\"}]"
				.getBytes(StandardCharsets.UTF_8);
		srv.createContext("/kuaixun/newest", ex -> {
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		srv.start();
		try {
			StockCjkxKuaixun s = new StockCjkxKuaixun("key");
			String host = "http://127.0.0.1:" + srv.getAddress().getPort();
			// the second row lacks "content": the parse fails, the first row stays filled
			assertFalse(s.doGetHttp(host, "/kuaixun/newest", new HashMap<String, String>()));
			assertEquals(5, s.getStockState());
			// Row "0" is the first row of the reply, and its content column is filled from the
			// JSON.
			StockInfo.TStockItem row = s.findStockInfo("0");
			assertEquals("Markets open", row.slist[s.getStockDataIndex("content")]);
			// The https address is refused, so this call returns false.
			assertFalse(s.doGetHttp("https://127.0.0.1/x"));
		} finally {
			srv.stop(0);
		}
	}

	// B12 ---------------------------------------------------------------------------------------

	@Test
	public void checkFontReportsTheProgramsFontAndHelloTheFontScale() throws Exception {
		// Waits until the program's font is in the pool, so the reply below reflects it.
		assertTrue(waitFor(() -> McvFontPool.getFont("MyFont") != null, 10000));
		// Tag 0 and a 200-character field naming the fonts to check, separated by "|".
		ByteBuffer b = body(404).putInt(0);
		putString(b, "MyFont|Missing", 200);
		pc().send(515, b);
		Packet r = pc().expect(515, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		// The reply echoes tag 0 and the names, then holds two ints, asserted as 1 and then 0.
		assertEquals("MyFont|Missing", getString(r.body, 200));
		assertEquals(1, r.body.getInt());
		assertEquals(0, r.body.getInt());

		try {
			// Command 304 sets the font scale to 1.5, and the hello reply (command 300, empty
			// body) carries the scale as the float after its first int.
			pc().send(304, body(4).putFloat(1.5f));
			pc().send(300, null);
			Packet hello = pc().expect(300, 5000);
			assertNotNull(hello);
			hello.body.getInt();
			assertEquals(1.5f, hello.body.getFloat(), 0);
		} finally {
			// The scale is a static and outlives the test, so it is set back to 1.0 even when an
			// assert fails.
			McSvrActivity.m_McvFontScale = 1.0f;
		}
	}

	// B13 ---------------------------------------------------------------------------------------

	@Test
	public void playSoundPlaysAWavFileToItsEndAtTheSetVolume() throws Exception {
		// 16000 bytes of 16-bit mono at 8000 Hz are 8000 samples, one second of silence.
		write("beep.wav", wav(8000, 16000));
		McvPlayer p = McSvrActivity.getPlayer();
		// after the start's own volume check, which would set the config's volume over it
		assertTrue(waitFor(() -> !McSvrActivity.m_IsNeedCheckVolume, 5000));
		// SetVolume with value 50 is read as half volume, 0.5.
		udp("cmd=7600;action=SetVolume;value=50;", 300);
		assertEquals(0.5f, p.getVolume(), 0);
		// Command 115 carries the file name in the token field, with n set to 0 and 1.
		pc().send(600, setMcv(115, new int[] {0, 1}, "", "beep.wav", ""));
		Field f = McvPlayer.class.getDeclaredField("mSoundBox");
		f.setAccessible(true);
		// the wav player's end listener marks the item played to its end (1; 2 = failed)
		assertTrue(waitFor(() -> {
			McvSoundBox box = (McvSoundBox) get(f, p);
			return box != null && box.getItemCount() == 1 && ((McvSoundItem) box.getItem(0)).isPlayEnd == 1;
		}, 5000));
		// Once the sound has ended, the volume set over UDP is still 0.5.
		assertTrue(waitFor(() -> !p.isPlayingSound() && p.getVolume() == 0.5f, 5000));
	}

	/**
	 * Turns the checked exception into an AssertionError, so the field can be read inside a
	 * waitFor lambda.
	 */
	private static Object get(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static byte[] wav(int rate, int dataLen) {
		// A 44-byte RIFF header for uncompressed PCM, mono, 16 bits: byte rate rate * 2 and block
		// size 2. The data after it stays zero.
		ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVEfmt ".getBytes()).putInt(16);
		b.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes()).putInt(dataLen);
		return b.array();
	}

	// B14 ---------------------------------------------------------------------------------------

	private static ByteBuffer lockPlay(int tag, int maxHour, String end, String pwd) {
		// 88 bytes: the tag and hour limit, the end date in ASCII from offset 8 up to 48, and the
		// password from 48 up to 88. Unused bytes of each field stay zero.
		ByteBuffer b = body(88).putInt(tag).putInt(maxHour);
		b.put(end.getBytes(StandardCharsets.US_ASCII)).position(48);
		b.put(pwd.getBytes(StandardCharsets.US_ASCII)).position(88);
		return b;
	}

	@Test
	public void lockPlayRefusesToPlayAfterItsEndDateEvenAfterAnUploadAndARestart() throws Exception {
		try {
			// An end date written with slashes is answered with -1 and sets no lock, while the
			// "yyyy-MM-dd HH:mm:ss" form is taken.
			pc().send(510, lockPlay(0, 0, "2000/01/01", "pw"));
			assertEquals(-1, pc().expect(510, 5000).body.getInt());
			assertFalse(McSvrActivity.m_mcvSvr.isPlayLock());
			pc().send(510, lockPlay(0, 0, "2000-01-01 00:00:00", "pw"));
			assertEquals(0, pc().expect(510, 5000).body.getInt());
			assertTrue(McSvrActivity.m_mcvSvr.isPlayLock());
			// The status reply to 512 holds 0, then 1 while locked, one int skipped here, then the
			// end date as 19 ASCII characters.
			pc().send(512, body(4).putInt(0));
			ByteBuffer r = pc().expect(512, 5000).body;
			assertEquals(0, r.getInt());
			assertEquals(1, r.getInt());
			r.getInt();
			byte[] d = new byte[19];
			r.get(d);
			assertEquals("2000-01-01 00:00:00", new String(d, StandardCharsets.US_ASCII));
			// unlocking needs the password
			pc().send(510, lockPlay(1, 0, "", "bad"));
			assertEquals(-2, pc().expect(510, 5000).body.getInt());
			assertTrue(McSvrActivity.m_mcvSvr.isPlayLock());
			// While locked, playMcv returns null and the current program stays prog1.
			assertNull(McSvrActivity.getPlayer().playMcv(file("prog1/mcv.xml").getPath(), 0));
			assertEquals("prog1", McSvrActivity.getPlayer().getCurMcv());
			// 15 s after the player's start the lock screen takes the place of the program's frames
			McvPlayer p = McSvrActivity.getPlayer();
			// Moving the player's start tick back 15 s passes the point at which the lock screen
			// takes over. After 300 ms to settle, the frame number must not move over the next 500
			// ms.
			p.mStartTick -= 15000;
			idle(300);
			long frame = p.getFrameNo();
			idle(500);
			assertEquals(frame, p.getFrameNo());
			assertSame(p, McSvrActivity.getPlayer());
			assertEquals("", drawErrors());

			// an uploaded lockplay.xml does not reach the lock's record
			byte[] x = "<lockplay lockPlay=\"0\" password=\"\" state=\"0\" playHour=\"0\" maxPlayHour=\"0\" playDay=\"0\"/>"
					.getBytes(StandardCharsets.UTF_8);
			// Two 200-character names (800) and three ints (12), then the file's bytes. The
			// reply's first int is 0 when the upload is taken.
			ByteBuffer u = body(812 + x.length);
			putString(u, "", 200);
			putString(u, "lockplay.xml", 200);
			pc().send(301, u.putInt(x.length).putInt(0).putInt(x.length).put(x));
			assertEquals(0, pc().expect(301, 5000).body.getInt());
			// a new start (its statics cleared as in a new process) reads the lock back and plays nothing
			pc().close();
			// The harness's own connection is closed here and pc() would return it again, so a
			// fresh Pc is opened after the restart.
			ac.pause().stop().destroy();
			// The lock's statics are cleared as a new process would start them, so the lock seen
			// after the restart can only come from what was stored.
			McSvrActivity.m_lockPlay = 0;
			McSvrActivity.mLockPlay = new McSvrActivity.TLockPlay();
			ac = McSvrStart.startActivity();
			idle(1500);
			assertTrue(McSvrActivity.m_mcvSvr.isPlayLock());
			assertEquals("", McSvrActivity.getPlayer().getCurMcv());
			Pc pc = new Pc(McSvrActivity.SVR_PORT);
			pc.send(512, body(4).putInt(0));
			// An absolute read of the reply's second int, the same flag as above, still 1 after
			// the restart.
			assertEquals(1, pc.expect(512, 5000).body.getInt(4));
			// only the password lifts it, and the program the lock refused plays then
			pc.send(510, lockPlay(1, 0, "", "pw"));
			assertEquals(0, pc.expect(510, 5000).body.getInt());
			assertFalse(McSvrActivity.m_mcvSvr.isPlayLock());
			assertTrue(waitFor(() -> McSvrActivity.getPlayer().getCurMcv().equals("prog1"), 5000));
			pc.close();
		} finally {
			// The lock's statics are cleared whatever happens, so later tests in this JVM start
			// unlocked.
			McSvrActivity.m_lockPlay = 0;
			McSvrActivity.mLockPlay = new McSvrActivity.TLockPlay();
			McSvrActivity.m_IsLockRefused = false;
		}
	}

	@Test
	public void amexCodesAreAskedWithTheAmexSuffix() throws Exception {
		// Each comma-separated code gets its suffix widened: ".N" becomes ".NYSE" and ".A" becomes
		// ".AMEX".
		assertEquals("IBM.NYSE,X.AMEX", new Stock("key").getStdCode("IBM.N,X.A"));
	}

	@Test
	public void optionTableOf300EtfListsThe300EtfContracts() throws Exception {
		// Only the second row is a 300ETF contract, so its name, B300, is the first entry of that
		// table.
		write("opt.csv", "code,market_type,month,side,prod_name\nCON_OP_1,50ETF,2024-06,up,A50\nCON_OP_2,300ETF,2024-06,up,B300\n");
		HttpServer srv = QuoteServer.start(file("opt.csv"), 80);
		StockOption s = new StockOption("key");
		try {
			assertTrue(s.getStockHttp("300ETF"));
			assertTrue(waitFor(() -> s.getStockInfo("300ETF", "prod_name", 0) != null, 10000));
			assertEquals("B300", s.getStockInfo("300ETF", "prod_name", 0));
		} finally {
			// The option service is closed before the server stops, whether or not the asserts
			// passed.
			s.closeStock();
			srv.stop(0);
		}
	}

	@Test
	public void clockStyleSavedIsReadBackWithItsCenterColorAndZone() throws Exception {
		McvClockBox c = new McvClockBox(null, 0);
		c.backcolor = 0xFF000010;
		c.centercolor = 0xFF00FF00;
		c.zone = 3;
		// The style is saved to a file and read into a new box, which must come back with the same
		// back colour, centre colour and zone.
		assertTrue(c.saveStyle(file("clock.xml").getPath()));
		McvClockBox r = McvClockBox.create(file("clock.xml").getPath());
		assertEquals(0xFF000010, r.backcolor);
		assertEquals(0xFF00FF00, r.centercolor);
		assertEquals(3, r.zone);
	}

	@Test
	public void liveListSyncSkipsARowTooLongForAPacketAndSendsTheNext() throws Exception {
		McvListData d = ((McvListBox) McSvrActivity.getActiveMcv().FindObj("quotes")).m_data;
		char[] x = new char[800];
		Arrays.fill(x, 'x');
		// An 800-character name for the first code, which the test's name calls too long for one
		// packet, and an ordinary value for the second.
		d.putValue("600000.SH", 0, new String(x));
		d.putValue("000001.SZ", 0, "Ping An");
		assertTrue(d.checkSyncData1());
		// After one sync pass the second code's item has sendstate 0, the state the test's name
		// reads as sent.
		assertEquals(0, d.findItem("000001.SZ").sendstate);
	}

	@Test
	public void imageFittedIntoAWideRectKeepsItsAspect() throws Exception {
		assertTrue(waitFor(() -> texOk(McSvrActivity.getActiveMcv(), "pic"), 10000));
		McvImageItem item = (McvImageItem) McSvrActivity.getActiveMcv().FindObj("pic").getItem(0);
		item.scaletype = TImgScaleType.emScaleFitAuto;
		TGtRect r = new TGtRect(0, 0, 128, 32);
		// a.png is 32 x 16 and the rect 128 x 32. Fitting scales by the smaller of 128 / 32 = 4
		// and 32 / 16 = 2, giving 64 x 32, centred at left (128 - 64) / 2 = 32.
		item.refreshRect(r); // a.png is 32x16: 64x32, centred
		assertEquals(32, r.left, 0.01f);
		assertEquals(64, r.width(), 0.01f);
		assertEquals(32, r.height(), 0.01f);
	}

	@Test
	public void playSoundGoesOnToAQueuedWavAfterALoopedMp3() throws Exception {
		write("a.mp3", new byte[16]);
		write("beep.wav", wav(8000, 16000));
		write("beep2.wav", wav(8000, 16000));
		// The mp3 holds only zeros, so the shadow player is told it lasts 60000 ms and it keeps
		// playing during the test.
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
				file("a.mp3").getPath()), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
		McvPlayer p = McSvrActivity.getPlayer();
		pc().send(600, setMcv(115, new int[] {0, 1}, "", "a.mp3", ""));
		// The mp3 has a second to start before the two wavs are sent, beep2.wav with n of 0 and 0
		// where the others have 0 and 1.
		idle(1000);
		pc().send(600, setMcv(115, new int[] {0, 1}, "", "beep.wav", ""));
		pc().send(600, setMcv(115, new int[] {0, 0}, "", "beep2.wav", ""));
		Field f = McvPlayer.class.getDeclaredField("mSoundBox");
		f.setAccessible(true);
		McvSoundBox box = (McvSoundBox) get(f, p);
		// the second wav is queued behind the first, then plays to its end once the first has left the list
		// (a wav plays at once here, so the list of two is seen in the log, not polled)
		assertTrue(waitFor(() -> box.getItemCount() == 1 && "beep2.wav".equals(((McvSoundItem) box.getItem(0)).file)
				&& ((McvSoundItem) box.getItem(0)).isPlayEnd == 1, 8000));
		// The log line shows that both wavs were in the sound list at once, which polling could
		// miss.
		assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag(sa.TAG).stream()
				.anyMatch(l -> l.msg.equals("d9: soundlist size=2")));
	}
}
