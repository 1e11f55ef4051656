/*
 * Exercises the box's program handling from the PC side: files go up through 301 and 302, programs
 * are listed, checked, deleted, played, paused and stopped, sent back through 363/364/365
 * exchanges, ordered by the 340 play list and opened by timer files. Each test sends requests
 * through pc() or UDP text commands, then waits for effects on disk, in config.xml or in the
 * statics of McSvrActivity and McPlayListMgr. The helpers pack request bodies as fixed-width
 * fields, with names as zero-padded UTF-16 of a set char count. Because play state sits in
 * statics, prepare and an @After method both reset it before prepare adds two short programs.
 */
package com.ralroren.mcsvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Programs (jobs B1-B7): upload, list, delete, play/stop/pause incl. windows, download to the PC,
 * playlist and play mode, timers.
 */
public class ProgramTest extends McSvrHarness {

	/** A program of one page that ends after a second (the play list then moves on). */
	static String prog(String name) {
		// Both replacements need the exact attribute text of PROG1: prog("Two") gives the same
		// program named Two with playtime 1 instead of 10, and without either string the text
		// would come back unchanged.
		return PROG1.replace("name=\"Hello\"", "name=\"" + name + "\"").replace("playtime=\"10\"", "playtime=\"1\"");
	}

	@Override
	protected void prepare() throws Exception {
		// Runs the same reset as the @After method, so static state left by an earlier test in the
		// same JVM cannot steer this one.
		clearPlayState();
		// prog2 and prog3 are one-second programs which, with prog1, make the three programs the
		// list and count tests expect.
		write("prog2/mcv.xml", prog("Two"));
		write("prog3/mcv.xml", prog("Three"));
		// the box's folder for shared media
		file("Media").mkdirs();
	}

	/** Play state lives in statics that outlast one start; each test begins and ends with none. */
	@After
	public void clearPlayState() {
		// Each field below is a static; resetting them all keeps the order of tests from
		// mattering, as a play list, timer or window default set by one test would otherwise
		// remain for the next.
		McPlayListMgr.m_playmcvList = null;
		McPlayListMgr.m_timerMcv = null;
		McPlayListMgr.m_timerMcvHdmi = null;
		McPlayListMgr.m_playMcvMode = 0;
		McPlayListMgr.m_playMcvModeTag = 0;
		McPlayListMgr.m_playMcvMinSec = 0;
		McPlayListMgr.m_IsOpenMcvTimer = false;
		McPlayListMgr.m_playMcvLastMcv = "";
		// The array is filled in place rather than replaced, so each window's default program name
		// becomes empty while the same array object stays in use.
		Arrays.fill(McSvrActivity.m_defaultMcvList, "");
		McSvrActivity.m_activeWinNo = 0;
		McSvrActivity.m_IsStartHdmiIn = 0;
		McSvrActivity.m_brightMode = 0;
		McSvrActivity.mPlayMcvPass = 0;
	}

	// ---------------------------------------------------------------------------------- helpers

	private Packet beginFile(String path, String name, int size, byte[] data) throws Exception {
		// Two 200-char UTF-16 fields take 400 bytes each, then size, a zero int and the data
		// length take 12, then the data: 812 + data.length. An empty data array asks about a file
		// of size bytes without writing any.
		pc().send(301, body(812 + data.length).put(utf16(path, 200)).put(utf16(name, 200)).putInt(size).putInt(0)
				.putInt(data.length).put(data));
		// expect returns null when no 301 comes within five seconds, which makes the callers'
		// getInt fail.
		return pc().expect(301, 5000);
	}

	private Packet fileData(int tag, int no, byte[] data) throws Exception {
		// A part is tag, part number and length (12 bytes) ahead of its bytes; the tests send tag
		// 0 while more parts follow and 1 for the last. The reply gives a result int, then echoes
		// the part number and length.
		pc().send(302, body(12 + data.length).putInt(tag).putInt(no).putInt(data.length).put(data));
		return pc().expect(302, 5000);
	}

	private int upload(String path, String name, String text) throws Exception {
		byte[] d = text.getBytes(StandardCharsets.UTF_8);
		// Sends the whole text inside the 301 with size equal to its length and returns the
		// result: 0 when saved, while other tests meet 2 for a folder that cannot be made, 3 for
		// lack of disk, 4 for bad data and 5 for a probe of an unchanged file.
		return beginFile(path, name, d.length, d).body.getInt();
	}

	private static byte[] utf16(String s, int n) {
		byte[] out = new byte[n * 2];
		byte[] d = s.getBytes(StandardCharsets.UTF_16LE);
		// At most n*2-2 bytes are copied, so the last char stays zero: utf16("prog2", 200) gives
		// 400 bytes holding 10 bytes of name and zeros after, and a longer name is cut to 199
		// chars.
		System.arraycopy(d, 0, out, 0, Math.min(d.length, n * 2 - 2));
		return out;
	}

	private void cmd341(int sub, int p1) throws Exception {
		// Five ints (20 bytes), two floats (8) and an empty 200-char field (400) make 428 bytes;
		// only sub and p1 vary, e.g. sub 125 with p1 1 switches timers on and with 0 leaves a due
		// timer unopened.
		pc().send(341, body(428).putInt(sub).putInt(p1).putInt(0).putInt(0).putInt(0).putFloat(0).putFloat(0)
				.put(utf16("", 200)));
	}

	private void playState(int tag, int mode, String list) throws Exception {
		byte[] d = list.getBytes(StandardCharsets.UTF_8);
		// Body is tag bits, play mode, list length and the UTF-8 names one per line, 12 + list
		// bytes; no reply is awaited, so callers poll for the effect the tag's bits ask for.
		pc().send(340, body(12 + d.length).putInt(tag).putInt(mode).putInt(d.length).put(d));
	}

	/** Sends request req and returns the tag (first int) of the reply replyCmd. */
	private int tagOf(int replyCmd, int req, ByteBuffer b) throws Exception {
		pc().send(req, b);
		// Most commands answer with their own number, but 394 is answered by 395 and 392 by 393,
		// hence the separate replyCmd.
		Packet p = pc().expect(replyCmd, 5000);
		assertNotNull("no reply " + replyCmd, p);
		return p.body.getInt();
	}

	private static String read(String rel) throws Exception {
		// The file is read whole and decoded as UTF-8, with rel taken by file() like every other
		// path here.
		return new String(Files.readAllBytes(file(rel).toPath()), StandardCharsets.UTF_8);
	}

	private static String cur() {
		// Empty when nothing plays; the tests read an empty name as stopped.
		return McSvrActivity.m_curMcv;
	}

	/** The programs played one after another, as seen from the main looper, for ms milliseconds. */
	private List<String> played(long ms) throws Exception {
		// Integer.MAX_VALUE as count means only the time ends the watch.
		return played(ms, Integer.MAX_VALUE);
	}

	/** As played(ms), ending early once count programs were seen. */
	private List<String> played(long ms, int count) throws Exception {
		List<String> seen = new ArrayList<>();
		// The deadline is fixed once, so slow sampling lowers the number of samples, not the time
		// allowed.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end && seen.size() < count) {
			// 20 ms pass between samples, so a program current for less than that can be missed.
			idle(20);
			String c = cur();
			// Empty names are skipped and only a change from the last entry is added: samples
			// prog3, prog3, "", prog2, prog3 give [prog3, prog2, prog3], so a program played again
			// later is listed again.
			if (c.length() > 0 && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(c)))
				seen.add(c);
		}
		return seen;
	}

	/** A timer file whose one popup page opens program mcv from 'from' to 'to'. */
	private static String timerFile(String mcv, Date from, Date to, int tag) {
		// Both formats use the JVM's default time zone, and the date and time of each end go to
		// separate attributes.
		SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd"), t = new SimpleDateFormat("HH:mm:ss");
		// The page has one time entry whose tag can be read back from the loaded timelist; an
		// empty mcv is what the HDMI timer test passes.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<mcv name=\"timer\" version=\"1\">\n"
				+ "  <page id=\"1\" name=\"t1\" playtimeMode=\"3\" timerUsage=\"1\" timemcv=\"" + mcv + "\">\n"
				+ "    <time datetype1=\"12\" begindate=\"" + d.format(from) + "\" begintime=\"" + t.format(from)
				+ "\" enddate=\"" + d.format(to) + "\" endtime=\"" + t.format(to) + "\" tag=\"" + tag + "\"/>\n"
				+ "  </page>\n</mcv>\n";
	}

	private static Date ago(long ms) {
		// ago(60000) is one minute back, so a timer starting there is already under way.
		return new Date(System.currentTimeMillis() - ms);
	}

	// ---------------------------------------------------------------------------------- B1 upload

	@Test
	public void uploadSavesTheFileInTheProgramFolder() throws Exception {
		// Result 0 and a byte-for-byte match show a single-packet upload makes the prog4 folder
		// and writes the text unchanged.
		assertEquals(0, upload("prog4", "mcv.xml", prog("Four")));
		assertEquals(prog("Four"), read("prog4/mcv.xml"));
	}

	@Test
	public void uploadInPartsAppendsAndPartOneStartsTheFileAgain() throws Exception {
		// Size 6 with no data opens the file for parts; the two 3-byte parts below fill it.
		assertEquals(0, beginFile("prog1", "a.bin", 6, new byte[0]).body.getInt());
		Packet p = fileData(0, 1, new byte[] { 1, 2, 3 });
		assertEquals(0, p.body.getInt());
		// Reply 0, 1, 3: result, then the part number and the part's length.
		assertEquals(1, p.body.getInt());
		assertEquals(3, p.body.getInt());
		// Tag 1 marks this second part as the last one.
		assertEquals(0, fileData(1, 2, new byte[] { 4, 5, 6 }).body.getInt());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, Files.readAllBytes(file("prog1/a.bin").toPath()));
		// the file is closed after the last part: a further part has no file to go to
		assertEquals(4, fileData(1, 3, new byte[] { 7 }).body.getInt());
		// a new upload's part 1 truncates what was there
		assertEquals(0, beginFile("prog1", "a.bin", 2, new byte[0]).body.getInt());
		assertEquals(0, fileData(1, 1, new byte[] { 9, 9 }).body.getInt());
		assertArrayEquals(new byte[] { 9, 9 }, Files.readAllBytes(file("prog1/a.bin").toPath()));
	}

	@Test
	public void largeFileGoesUpInPartsOnTheRealDiskAndPlays() throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// A black 250 by 200 BMP; its width is checked below as imgw once the program plays it.
		ImageIO.write(new BufferedImage(250, 200, BufferedImage.TYPE_INT_RGB), "bmp", o);
		byte[] d = o.toByteArray(); // 150 kB
		assertEquals(0, beginFile("prog4", "big.bmp", d.length, new byte[0]).body.getInt());
		// 60000-byte parts: offsets 0, 60000 and 120000 give parts 1, 2 and 3 with tags 0, 0 and
		// 1, the last one shorter because the file is under 180000 bytes.
		for (int off = 0, no = 1; off < d.length; off += 60000, no++)
			assertEquals(0, fileData(off + 60000 < d.length ? 0 : 1, no,
					Arrays.copyOfRange(d, off, Math.min(off + 60000, d.length))).body.getInt());
		assertArrayEquals(d, Files.readAllBytes(file("prog4/big.bmp").toPath()));
		// The McImageBox named pic shows big.bmp, so playing prog4 has to load the image that came
		// up in parts.
		assertEquals(0, upload("prog4", "mcv.xml", PROG1.replace("</page>", "<obj objtype=\"McImageBox\" id=\"2\" name=\"pic\" "
				+ "left=\"0\" top=\"0\" width=\"256\" height=\"128\" playtime=\"10\"><src file=\"big.bmp\"/></obj></page>")));
		assertEquals(0, tagOf(303, 303, body(400).put(utf16("prog4", 200))));
		// Keeps polling while any step is still null: the active program must be prog4, its pic
		// item must hold a ready texture and report the bitmap's width of 250.
		assertTrue(waitFor(() -> {
			Mcv m = cur().equals("prog4") ? McSvrActivity.getActiveMcv() : null;
			McvItem i = m == null || m.FindObj("pic") == null ? null : m.FindObj("pic").getItem(0);
			return i instanceof McvImageItem && ((McvImageItem) i).tex != null && ((McvImageItem) i).tex.isTexOk()
					&& ((McvImageItem) i).imgw == 250;
		}, 10000));
	}

	@Test
	public void probeSkipsASameSizeFileExceptDataAndSmallBitmaps() throws Exception {
		// Four 5-byte files, so each probe below with size 5 meets a file of equal size: a plain
		// image, a .dat, a .bmp and a file in the update folder.
		write("prog1/a.png", new byte[5]);
		write("prog1/t_1.dat", new byte[5]);
		write("prog1/b.bmp", new byte[5]);
		write("update/a.png", new byte[5]);
		// Equal size on a plain file: result 5, the upload is skipped; size 6 differs and gets 0.
		assertEquals(5, beginFile("prog1", "a.png", 5, new byte[0]).body.getInt());
		assertEquals(0, beginFile("prog1", "a.png", 6, new byte[0]).body.getInt());
		// The .dat, the small .bmp and anything in update are taken again although the sizes
		// match.
		assertEquals(0, beginFile("prog1", "t_1.dat", 5, new byte[0]).body.getInt());
		assertEquals(0, beginFile("prog1", "b.bmp", 5, new byte[0]).body.getInt());
		assertEquals(0, beginFile("update", "a.png", 5, new byte[0]).body.getInt());
		// a probe writes nothing
		assertEquals(5, file("prog1/a.png").length());
		// less than the file and a megabyte free: no disk (the start stops taking the real figures again)
		McSvrStart.mDisks.clear();
		// With these StatFs figures for MCPATH, a 1000-byte upload gets 3 whether the name is new
		// or already on disk.
		ShadowStatFs.registerStats(MCPATH, 2000000, 100, 100);
		assertEquals(3, beginFile("prog1", "new.bin", 1000, new byte[0]).body.getInt());
		assertEquals(3, beginFile("prog1", "a.png", 1000, new byte[0]).body.getInt());
	}

	@Test
	public void uploadTakesAbsolutePathsAndMediaNames() throws Exception {
		// A temp folder outside MCPATH: the absolute path is used as given and its missing sub
		// folder is made; finally removes the folder even if an assert fails.
		File abs = Files.createTempDirectory("abs").toFile();
		try {
			assertEquals(0, upload(abs.getPath() + "/sub", "x.txt", "abs"));
			assertEquals("abs", new String(Files.readAllBytes(new File(abs, "sub/x.txt").toPath())));
		} finally {
			deleteTree(abs);
		}
		// A name starting Media/ goes to the shared Media folder made in prepare, not to
		// prog1/Media.
		assertEquals(0, upload("prog1", "Media/pic.txt", "media"));
		assertEquals("media", read("Media/pic.txt"));
		assertFalse(file("prog1/Media").exists());
	}

	@Test
	public void uploadRefusesBadData() throws Exception {
		// a folder that cannot be made (a file stands in its place)
		assertEquals(2, upload("prog1/mcv.xml/sub", "x.txt", "x"));
		// data said to run past the receive buffer
		pc().send(301, body(812).put(utf16("prog1", 200)).put(utf16("x.txt", 200)).putInt(100000).putInt(0)
				.putInt(100000));
		// The body stops after 812 bytes although it claims 100000 data bytes: result 4 and no
		// file is left.
		assertEquals(4, pc().expect(301, 5000).body.getInt());
		assertFalse(file("prog1/x.txt").exists());
	}

	/** C4: an uploaded bright schedule sets the brightness by the time of day, a later entry when it comes. */
	@Test
	public void uploadedBrightScheduleFollowsTheTime() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
		long now = System.currentTimeMillis();
		// t0 is a minute ago and t1 five seconds ahead, so the first entry (35) holds now and the
		// second (60) starts at t1 and runs a minute.
		String t0 = f.format(new Date(now - 60000)), t1 = f.format(new Date(now + 5000));
		assertEquals(0, upload("", "mcv.bright.xml", "<bright><item begin=\"" + t0 + "\" end=\"" + t1
				+ "\" value=\"35\"/><item begin=\"" + t1 + "\" end=\"" + f.format(new Date(now + 60000))
				+ "\" value=\"60\"/></bright>"));
		// Uploading the schedule alone sets brightMode 2 in config.xml.
		assertTrue(read("config.xml").contains("brightMode=\"2\""));
		pc().send(322, body(12));
		// 322 is answered by 342, with mode, current value and entry count at byte offsets 4, 12
		// and 16.
		Packet p = pc().expect(342, 5000);
		assertEquals(2, p.body.getInt(4)); // mode
		assertEquals(35, p.body.getInt(12)); // current
		assertEquals(2, p.body.getInt(16)); // entries
		pc().send(315, body(4).putInt(0));
		// The 315 reply carries the brightness as one byte at offset 216, masked to read it
		// unsigned.
		assertEquals(35, pc().expect(315, 5000).body.getInt(216) & 0xff);
		// The player's bright is the value over 100: 35 gives 0.35 now, and 60 gives 0.6 after t1,
		// about five seconds on, hence the longer wait.
		assertTrue(waitFor(() -> Math.abs(McSvrActivity.getPlayer().getBright() - 0.35f) < 0.001f, 3000));
		assertTrue(waitFor(() -> Math.abs(McSvrActivity.getPlayer().getBright() - 0.6f) < 0.001f, 8000));
	}

	/** C1/B4: a two-window winset.xml: the player starts anew with both windows, each program in its own. */
	@Test
	public void winsetLaysOutTwoWindows() throws Exception {
		McvPlayer player = McSvrActivity.getPlayer();
		// The player starts with no windows; the upload replaces the whole player object, so later
		// checks call getPlayer again.
		assertFalse(player.getLedSet().isWinSet());
		assertEquals(0, upload("", "winset.xml", "<winset><win id=\"1\" left=\"0\" top=\"0\" width=\"128\" height=\"128\""
				+ " fillmode=\"1\"/><win id=\"2\" left=\"128\" top=\"32\" width=\"128\" height=\"64\" fillmode=\"1\"/></winset>"));
		assertTrue(waitFor(() -> McSvrActivity.getPlayer() != player, 5000));
		assertTrue(McSvrActivity.getPlayer().getLedSet().isWinSet());
		// 394 carries tag, window number and program name: 4 + 4 + 400 = 408 bytes; window 1 gets
		// prog2, window 2 prog3.
		assertEquals(0, tagOf(395, 394, body(408).putInt(0).putInt(1).put(utf16("prog2", 200))));
		assertEquals(0, tagOf(395, 394, body(408).putInt(0).putInt(2).put(utf16("prog3", 200))));
		// each window's offsets are complete once its program has started (Mcv.start: InitOffset, then StartOk)
		assertTrue(waitFor(() -> McSvrActivity.getPlayer().getMcv(2) != null
				&& McSvrActivity.getPlayer().getMcv(2).getOffset().dx == 128
				&& McSvrActivity.getPlayer().getMcv(2).isStartOk() && McSvrActivity.getPlayer().getMcv(1) != null
				&& McSvrActivity.getPlayer().getMcv(1).isStartOk(), 5000));
		LedSet.TDrawOffset o1 = McSvrActivity.getPlayer().getMcv(1).getOffset();
		LedSet.TDrawOffset o2 = McSvrActivity.getPlayer().getMcv(2).getOffset();
		assertEquals(0.5f, o1.sx, 0f); // 256 x 128 into 128 x 128
		assertEquals(1f, o1.sy, 0f);
		// Window 2's top of 32 becomes dy, as its left of 128 became dx in the wait above.
		assertEquals(32f, o2.dy, 0f);
		assertEquals(0.5f, o2.sy, 0f); // 128 high into 64
	}

	// ---------------------------------------------------------------------------------- B2 list, inspect

	@Test
	public void programListSkipsSystemFoldersAndListsBareFoldersOnRequest() throws Exception {
		// fonts and Media hold an mcv.xml and bare has none, so the default list still holds only
		// prog1 to prog3.
		write("fonts/mcv.xml", PROG1);
		write("Media/mcv.xml", PROG1);
		write("bare/a.txt", "x");
		// Request 0: the box sends 312, then the list in 310, then 340.
		pc().send(310, body(4).putInt(0));
		assertNotNull(pc().expect(312, 5000));
		Packet list = pc().expect(310, 5000);
		// A list that fits one packet has 3 in its first int, while a long one runs from 0 to 2
		// over several packets; the second int is the entry count.
		assertEquals(3, list.body.getInt());
		assertEquals(3, list.body.getInt());
		String text = text(list);
		assertEquals(3, text.split("\\|").length);
		for (String e : text.split("\\|"))
			assertTrue(e, e.matches("prog[123]\\?\\d+\\?\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// the play state follows the list
		assertNotNull(pc().expect(340, 5000));

		// the first list's sender is free only after its 340 (ClientThread.SendMcvList): a request before is dropped
		list = null;
		// At most 50 tries of 100 ms, about five seconds, before giving up.
		for (int i = 0; i < 50 && list == null; i++) {
			pc().send(310, body(4).putInt(2));
			list = pc().expect(310, 100);
		}
		assertNotNull(list);
		assertEquals(3, list.body.getInt());
		// Asking with 2 lists only the folder without mcv.xml, with count 1.
		assertEquals(1, list.body.getInt());
		assertTrue(text(list).startsWith("bare?1?"));
	}

	@Test
	public void aLongProgramListComesInPartsThatAddUp() throws Exception {
		// 200 folders plus prog1 to prog3 make 203 programs, more than one packet holds.
		for (int i = 0; i < 200; i++)
			write(String.format("p%03d/mcv.xml", i), "<mcv/>");
		pc().send(310, body(4).putInt(0));
		int total = 0, n = 0;
		List<Integer> tags = new ArrayList<>();
		StringBuilder all = new StringBuilder();
		// Reads parts until one carries a tag of 2 or more; the first part must carry 0.
		while (tags.isEmpty() || tags.get(tags.size() - 1) < 2) {
			Packet p = pc().expect(310, 5000);
			assertNotNull(p);
			tags.add(p.body.getInt());
			total += p.body.getInt();
			String t = text(p);
			// No part's text exceeds 4100 chars.
			assertTrue(t.length() <= 4100);
			all.append(t);
			n++;
		}
		assertTrue(tags.toString(), n >= 2 && tags.get(0) == 0 && tags.get(n - 1) == 2);
		// The joined text and the summed counts must both come to 203.
		assertEquals(203, all.toString().split("\\|").length);
		assertEquals(203, total);
	}

	private static String text(Packet p) {
		// A text field is a char count, then that many UTF-16LE chars, cut at the first NUL: count
		// 5 with "ab" and three NULs gives "ab".
		int chars = p.body.getInt();
		byte[] d = new byte[chars * 2];
		p.body.get(d);
		String s = new String(d, StandardCharsets.UTF_16LE);
		return s.indexOf('\0') >= 0 ? s.substring(0, s.indexOf('\0')) : s;
	}

	@Test
	public void checkProgramAndIcon() throws Exception {
		// 414 answers 0 for an existing program and 1 for a missing name.
		assertEquals(0, tagOf(414, 414, body(404).putInt(0).put(utf16("prog2", 200))));
		assertEquals(1, tagOf(414, 414, body(404).putInt(0).put(utf16("nothere", 200))));

		write("prog2/icon.png", new byte[] { 1, 2, 3, 4 });
		// Seven ints (the second 4), program and empty name fields of 200 chars, and 32 zero
		// bytes: 28 + 800 + 32 = 860.
		pc().send(366, body(860).putInt(0).putInt(4).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0)
				.put(utf16("prog2", 200)).put(utf16("", 200)).put(new byte[32]));
		Packet icon = pc().expect(367, 5000);
		// With prog2/icon.png present the reply starts 0, 9, and the file's length, 4, sits at
		// byte 40.
		assertEquals(0, icon.body.getInt());
		assertEquals(9, icon.body.getInt());
		icon.body.position(40);
		assertEquals(4, icon.body.getInt()); // file length
		pc().send(366, body(860).putInt(0).putInt(4).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0)
				.put(utf16("prog3", 200)).put(utf16("", 200)).put(new byte[32]));
		icon = pc().expect(367, 5000);
		// prog3 has no icon: result 1.
		assertEquals(1, icon.body.getInt());
		assertEquals(4, icon.body.getInt());
	}

	@Test
	public void textCommandsNameTheProgramsAndTheOnePlaying() throws Exception {
		// GetMcv answers with the playing name; GetMcvList from index 1 asking 5 returns the 2 of
		// 3 that remain, with end=1.
		assertEquals("prog1", udp("cmd=7600;do=GetMcv;", 5000));
		assertEquals("do=GetMcvCount;count=3", udp("cmd=7600;do=GetMcvCount;", 5000));
		String list = udp("cmd=7600;do=GetMcvList;begin=1;count=5;", 5000);
		assertTrue(list, list.startsWith("do=GetMcvList;begin=1;count=2;end=1;mcvlist="));
		assertEquals(2, list.substring(list.indexOf("mcvlist=") + 8).split("\\|").length);
	}

	// ---------------------------------------------------------------------------------- B3 delete

	@Test
	public void deleteProgramRemovesFolderAndPlaylistEntry() throws Exception {
		write("playlist.txt", "prog2\nprog3\n");
		// Loading the file now lets the delete be seen to take prog2 out of both the loaded list
		// and playlist.txt.
		McPlayListMgr.LoadPlayMcvList();
		assertEquals(0, tagOf(311, 311, body(400).put(utf16("prog2", 200))));
		assertFalse(file("prog2").exists());
		assertEquals("prog3\n", read("playlist.txt"));
		// A second delete returns 1, the program being gone.
		assertEquals(1, tagOf(311, 311, body(400).put(utf16("prog2", 200))));
		for (String bad : new String[] { "", ".", "..", "prog3/mcv.xml" })
			assertEquals(bad, 2, tagOf(311, 311, body(400).put(utf16(bad, 200))));
		assertTrue(file("prog3/mcv.xml").exists());
	}

	@Test
	public void deletingTheProgramPlayingStopsItAndClearsTheDefault() throws Exception {
		// prog1 plays at the start; deleting it empties m_defaultMcv at once, stops play and
		// writes an empty defaultMcv to config.xml.
		assertEquals("prog1", cur());
		assertEquals(0, tagOf(311, 311, body(400).put(utf16("prog1", 200))));
		assertEquals("", McSvrActivity.m_defaultMcv);
		assertTrue(waitFor(() -> cur().isEmpty(), 5000));
		assertTrue(read("config.xml").contains("defaultMcv=\"\""));
	}

	@Test
	public void deleteUserFile() throws Exception {
		write("user/a.txt", "a");
		write("mine/b.txt", "b");
		// 416 is tag, a 200-char name and a 100-char folder (604 bytes); an empty folder sends the
		// name to user, a named one to that folder.
		pc().send(416, body(604).putInt(0).put(utf16("a.txt", 200)).put(utf16("", 100)));
		pc().send(416, body(604).putInt(0).put(utf16("b.txt", 200)).put(utf16("mine", 100)));
		assertTrue(waitFor(() -> !file("user/a.txt").exists() && !file("mine/b.txt").exists(), 5000));
	}

	@Test
	public void deleteProgramByTextCommand() throws Exception {
		// The UDP answer is not checked, only the folder's removal.
		udp("cmd=7600;do=DelMcv;mcv=prog3;", 300);
		assertTrue(waitFor(() -> !file("prog3").exists(), 5000));
	}

	// ---------------------------------------------------------------------------------- B4 play, stop

	@Test
	public void defaultProgramIsPlayedAndSaved() throws Exception {
		pc().send(303, body(400).put(utf16("prog2", 200)));
		// a second change within half a second is ignored (no reply)
		pc().send(303, body(400).put(utf16("prog3", 200)));
		// One reply only, result 0, and none in the next 600 ms; prog2, the first name sent, is
		// what plays.
		assertEquals(0, pc().expect(303, 5000).body.getInt());
		assertNull(pc().expect(303, 600));
		assertTrue(waitFor(() -> cur().equals("prog2"), 5000));
		assertTrue(read("config.xml").contains("defaultMcv=\"prog2\""));
		// A missing program gives 1.
		assertEquals(1, tagOf(303, 303, body(400).put(utf16("nothere", 200))));
		// an empty name stops playing
		assertEquals(0, tagOf(303, 303, body(400).put(utf16("", 200))));
		assertTrue(waitFor(() -> cur().isEmpty(), 5000));
	}

	@Test
	public void windowProgramsAreSetReadAndStopped() throws Exception {
		Packet p;
		// Setting window 2 leaves the main program, prog1, playing.
		assertEquals(0, tagOf(395, 394, body(408).putInt(0).putInt(2).put(utf16("prog2", 200))));
		assertTrue(waitFor(() -> McSvrActivity.getPlayer().getMcv(2) != null, 5000));
		assertEquals("prog1", cur());
		pc().send(392, body(8).putInt(0).putInt(2));
		p = pc().expect(393, 5000);
		// 393 holds the result, an int skipped here, then the window's program in a 200-char
		// field.
		assertEquals(0, p.body.getInt());
		p.body.getInt();
		assertEquals("prog2", getString(p.body, 200));
		// Window 17 gives 1.
		assertEquals(1, tagOf(393, 392, body(8).putInt(0).putInt(17)));
		assertEquals(1, tagOf(395, 394, body(408).putInt(0).putInt(1).put(utf16("nothere", 200))));
		// stop by window
		assertEquals(3, tagOf(460, 460, body(412).putInt(2).putInt(17).putInt(0).put(utf16("", 200))));
		assertEquals(0, tagOf(460, 460, body(412).putInt(2).putInt(2).putInt(0).put(utf16("", 200))));
		// Stopping window 2 also empties its entry in m_defaultMcvList.
		assertEquals("", McSvrActivity.m_defaultMcvList[2]);
		assertTrue(waitFor(() -> McSvrActivity.getPlayer().findMcvWin("prog2") < 0, 5000));
		// stop by name: a window's program stops and is no longer that window's default
		assertEquals(0, tagOf(395, 394, body(408).putInt(0).putInt(2).put(utf16("prog2", 200))));
		assertEquals(0, tagOf(395, 394, body(408).putInt(0).putInt(3).put(utf16("prog3", 200))));
		McvPlayer player = McSvrActivity.getPlayer();
		assertTrue(waitFor(() -> player.findMcvWin("prog2") == 2 && player.findMcvWin("prog3") == 3, 5000));
		// Mode 1 stops prog2 by name; prog3 in window 3 keeps playing and stays that window's
		// default.
		assertEquals(0, tagOf(460, 460, body(412).putInt(1).putInt(0).putInt(0).put(utf16("prog2", 200))));
		assertTrue(waitFor(() -> player.findMcvWin("prog2") < 0, 5000));
		assertEquals("", McSvrActivity.m_defaultMcvList[2]);
		assertEquals("prog3", McSvrActivity.m_defaultMcvList[3]);
		assertEquals(3, player.findMcvWin("prog3"));
		// Stopping prog1, the main program, empties both cur() and m_defaultMcv.
		assertEquals(0, tagOf(460, 460, body(412).putInt(1).putInt(0).putInt(0).put(utf16("prog1", 200))));
		assertTrue(waitFor(() -> cur().isEmpty(), 5000));
		assertEquals("", McSvrActivity.m_defaultMcv);
	}

	/** B4: 460 stop by window 0 clears the defaults and closes what played: 312 tells no program. */
	@Test
	public void stopByWindowZeroClosesThePrograms() throws Exception {
		assertTrue(waitFor(() -> cur().equals("prog1"), 5000));
		assertEquals(0, tagOf(460, 460, body(412).putInt(2).putInt(0).putInt(0).put(utf16("", 200))));
		// 1.5 s pass before the state is asked, giving the stop time to finish.
		idle(1500);
		pc().send(300, body(0));
		// 300 asks the state; the 312 has a 200-char program and a 40-char title, both empty once
		// nothing plays.
		Packet p = pc().expect(312, 5000);
		assertEquals("", getString(p.body, 200));
		assertEquals("", getString(p.body, 40));
		assertEquals("", McSvrActivity.m_defaultMcv);
	}

	/**
	 * B4: 460 stop by window 2, where window 0's play went by its mcv.xml winno: the names go to the
	 * program window 0 still plays, so a delete of that one stops it.
	 */
	@Test
	public void stopByWindowTwoHandsWindowZerosNamesOn() throws Exception {
		// winno="2" makes a plain 303 play prog3 in window 2 while cur() also reports it.
		write("prog3/mcv.xml", prog("Three").replace("<mcv ", "<mcv winno=\"2\" "));
		McvPlayer player = McSvrActivity.getPlayer();
		assertEquals(0, upload("", "winset.xml", "<winset><win id=\"1\" width=\"128\" height=\"128\"/>"
				+ "<win id=\"2\" left=\"128\" width=\"128\" height=\"128\"/></winset>"));
		assertTrue(waitFor(() -> McSvrActivity.getPlayer() != player, 5000));
		assertEquals(0, tagOf(303, 303, body(400).put(utf16("prog3", 200))));
		assertTrue(waitFor(() -> McSvrActivity.getPlayer().findMcvWin("prog3") == 2 && cur().equals("prog3"), 5000));
		// the 312 this play sent from the main thread (through the send thread), before the 312 read below
		assertNotNull(pc().expect(312, 5000));
		assertEquals(0, tagOf(460, 460, body(412).putInt(2).putInt(2).putInt(0).put(utf16("", 200))));
		pc().send(300, body(0));
		Packet p = pc().expect(312, 5000);
		// After window 2 stops, the 312 names prog1 with the title Hello that PROG1 carries, and
		// prog1 is current again.
		assertEquals("prog1", getString(p.body, 200));
		assertEquals("Hello", getString(p.body, 40));
		assertEquals("prog1", cur());
		// Deleting prog1 then stops it in every window and as the current program.
		assertEquals(0, tagOf(311, 311, body(400).put(utf16("prog1", 200))));
		assertTrue(waitFor(() -> McSvrActivity.getPlayer().findMcvWin("prog1") < 0 && !cur().equals("prog1"), 5000));
	}

	@Test
	public void pauseResumeAndReplay() throws Exception {
		// Sub 131 pauses and sub 132 resumes.
		cmd341(131, 0);
		assertTrue(waitFor(() -> McSvrActivity.getPlayer().isPauseMcv(), 5000));
		cmd341(132, 0);
		assertTrue(waitFor(() -> !McSvrActivity.getPlayer().isPauseMcv(), 5000));
		Mcv before = McSvrActivity.mcv;
		// Sub 113 replays: a new Mcv object under the same name.
		cmd341(113, 0);
		assertTrue(waitFor(() -> McSvrActivity.mcv != null && McSvrActivity.mcv != before, 5000));
		assertEquals("prog1", cur());
		// Sub 134 makes p1, here 3, the active window.
		cmd341(134, 3);
		assertTrue(waitFor(() -> McSvrActivity.m_activeWinNo == 3, 5000));
	}

	@Test
	public void playAndStopByTextCommand() throws Exception {
		// default=1 also makes prog2 the saved default.
		udp("cmd=7600;do=PlayMcv;mcv=prog2;default=1;", 300);
		assertTrue(waitFor(() -> cur().equals("prog2") && McSvrActivity.m_defaultMcv.equals("prog2"), 5000));
		assertEquals("prog2", McSvrActivity.m_defaultMcv);
		udp("cmd=7600;do=PauseMcv;", 300);
		assertTrue(waitFor(() -> McSvrActivity.getPlayer().isPauseMcv(), 5000));
		udp("cmd=7600;do=ResumeMcv;", 300);
		// ResumeMcv is not checked alone; after StopMcv nothing plays and the player is not left
		// paused.
		udp("cmd=7600;do=StopMcv;", 300);
		assertTrue(waitFor(() -> cur().isEmpty(), 5000));
		assertFalse(McSvrActivity.getPlayer().isPauseMcv());
	}

	// ---------------------------------------------------------------------------------- B5 download

	/** The next packet with one of these commands, dropping others; null after ms. */
	private Packet next(long ms, int... cmds) throws Exception {
		long end = System.nanoTime() + ms * 1000000;
		// Polls every 10 ms until the deadline; packets of other commands are taken off the queue
		// and lost, so a later expect cannot see them.
		while (System.nanoTime() < end) {
			Packet p = pc().in.poll();
			if (p == null)
				idle(10);
			else
				for (int c : cmds)
					if (p.cmd == c)
						return p;
		}
		return null;
	}

	/**
	 * Set by receiveFiles and read by the caller afterwards: the request's own reply and the
	 * closing 365.
	 */
	private Packet mReply, mEnd;

	/**
	 * Takes the files the box sends as the PC does (363 begin, 364 parts, acknowledged each) until
	 * 365; "skip.bin" is answered with skipTag. Returns "dir/name" and data of each; the request's
	 * own reply, met on the way, is kept in mReply.
	 */
	private List<Object[]> receiveFiles(int reply, int skipTag) throws Exception {
		List<Object[]> files = new ArrayList<>();
		ByteArrayOutputStream data = null;
		while (true) {
			// Each wait allows five seconds; a longer gap fails as a stall.
			Packet p = next(5000, reply, 363, 364, 365);
			assertNotNull("transfer stalled", p);
			if (p.cmd == reply) {
				mReply = p;
			} else if (p.cmd == 365) {
				mEnd = p;
				return files;
			} else if (p.cmd == 363) {
				// A 363 is folder and name (200 chars each), two ints not used here, then the data
				// length and the first data.
				String dir = getString(p.body, 200), name = getString(p.body, 200);
				p.body.getInt();
				p.body.getInt();
				byte[] d = new byte[p.body.getInt()];
				p.body.get(d);
				// A new buffer starts, so 364 parts after this go to this file.
				data = new ByteArrayOutputStream();
				data.write(d);
				files.add(new Object[] { dir + "/" + name, data });
				// skip.bin is answered with skipTag, any other file with 0.
				pc().send(363, body(4).putInt(name.equals("skip.bin") ? skipTag : 0));
			} else {
				// A 364 has two unused ints, then length and data, appended to the file begun last
				// and acknowledged with 0.
				p.body.getInt();
				p.body.getInt();
				byte[] d = new byte[p.body.getInt()];
				p.body.get(d);
				data.write(d);
				pc().send(364, body(4).putInt(0));
			}
		}
	}

	@Test
	public void downloadProgramSendsEachFileThenTheEnd() throws Exception {
		byte[] big = new byte[130000];
		// big.bin holds 0 to 255 repeating over 130000 bytes, so misordered parts show.
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) i;
		write("prog2/big.bin", big);
		write("prog2/skip.bin", new byte[70000]);
		pc().send(362, body(404).putInt(0).put(utf16("prog2", 200)));
		// skip.bin is answered with 5 and its data never follows.
		List<Object[]> files = receiveFiles(362, 5);
		assertEquals(0, mReply.body.getInt());
		// The reply's long is the size of all files, the skipped one included: mcv.xml + 130000 +
		// 70000.
		assertEquals(file("prog2/mcv.xml").length() + 130000 + 70000, mReply.body.getLong());
		assertEquals(0, mEnd.body.getInt());
		// All three files are announced, skip.bin included.
		assertEquals(3, files.size());
		for (Object[] f : files) {
			String n = (String) f[0];
			if (n.endsWith("skip.bin"))
				assertEquals(0, ((ByteArrayOutputStream) f[1]).size());
			assertTrue(n, n.startsWith("prog2/"));
			byte[] got = ((ByteArrayOutputStream) f[1]).toByteArray();
			if (n.endsWith("big.bin"))
				assertArrayEquals(big, got);
			if (n.endsWith("mcv.xml"))
				assertEquals(prog("Two"), new String(got, StandardCharsets.UTF_8));
		}
	}

	@Test
	public void downloadRefusesMissingProgramsAndParentPaths() throws Exception {
		// Result 1 both for a missing program and for a name climbing out through ..
		assertEquals(1, tagOf(362, 362, body(404).putInt(0).put(utf16("nothere", 200))));
		assertEquals(1, tagOf(362, 362, body(404).putInt(0).put(utf16("prog2/../prog1", 200))));
	}

	@Test
	public void downloadLinkFileSendsItsDataUnderTheOriginalName() throws Exception {
		String share = McFileUtils.MC100_ShareMediaPath;
		// The share path is a static, so it is pointed into MCPATH here and restored in finally.
		McFileUtils.MC100_ShareMediaPath = MCPATH + "/sharemedia/";
		try {
			write("sharemedia/photo.1234.jpg", "jpeg");
			write("prog2/photo.1234.jpg.link", "");
			file("prog2/mcv.xml").delete();
			write("prog2/mcv.xml", "<mcv/>");
			pc().send(362, body(404).putInt(0).put(utf16("prog2", 200)));
			List<Object[]> files = receiveFiles(362, 0);
			boolean found = false;
			for (Object[] f : files)
				if (f[0].equals("prog2/photo.jpg")) {
					found = true;
					assertEquals("jpeg", f[1].toString());
				}
			assertTrue(found);
		} finally {
			McFileUtils.MC100_ShareMediaPath = share;
		}
	}

	@Test
	public void downloadFileByPathSendsItAndAnswers() throws Exception {
		String src = file("prog2/mcv.xml").getPath();
		// Tag, source path and destination, both 100-char fields: 404 bytes.
		pc().send(390, body(404).putInt(0).put(utf16(src, 100)).put(utf16("dest/two.xml", 100)));
		Packet f = pc().expect(363, 5000);
		// The file goes as a 363 whose folder and name come from the destination dest/two.xml.
		assertEquals("dest", getString(f.body, 200));
		assertEquals("two.xml", getString(f.body, 200));
		Packet r = pc().expect(391, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		// 391 then gives result 0 and echoes the source path.
		assertEquals(src, getString(r.body, 100));
		pc().send(390, body(404).putInt(0).put(utf16(src + "x", 100)).put(utf16("", 100)));
		// A source that does not exist gives 1.
		assertEquals(1, pc().expect(391, 5000).body.getInt());
		// a file outside the program folder is refused like a missing one
		String out = new File("pom.xml").getAbsolutePath();
		pc().send(390, body(404).putInt(0).put(utf16(out, 100)).put(utf16("", 100)));
		assertEquals(1, pc().expect(391, 5000).body.getInt());

		// Two ints and 200-char source and destination fields, 808 bytes; with no destination the
		// file keeps its own name, mcv.xml.
		pc().send(368, body(808).putInt(0).putInt(0).put(utf16(src, 200)).put(utf16("", 200)));
		f = pc().expect(363, 5000);
		getString(f.body, 200);
		assertEquals("mcv.xml", getString(f.body, 200));
		r = pc().expect(368, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		assertEquals(src, getString(r.body, 200));
		// The 368 reply ends with the file's length as a long.
		assertEquals(file("prog2/mcv.xml").length(), r.body.getLong());
		pc().send(368, body(808).putInt(0).putInt(0).put(utf16(out, 200)).put(utf16("", 200)));
		assertEquals(1, pc().expect(368, 5000).body.getInt());
	}

	// ---------------------------------------------------------------------------------- B6 playlist

	@Test
	public void playlistIsSavedAndPlayedInOrder() throws Exception {
		playState(1, 1, "prog3\nprog2\n");
		// the file is made before its text is written
		assertTrue(waitFor(() -> SessionTest.read("playlist.txt").equals("prog3\nprog2\n"), 5000));
		assertEquals("prog3\nprog2\n", read("playlist.txt"));
		// prog1 may show first from before the list, so the check starts at the first prog3 and
		// needs prog3, prog2, prog3 after it as the list wraps round.
		List<String> seen = played(10000, 4);
		assertTrue(seen.toString(), seen.size() >= 3);
		int k = seen.indexOf("prog3");
		assertTrue(seen.toString(), k >= 0 && k + 2 < seen.size());
		assertEquals(Arrays.asList("prog3", "prog2", "prog3"), seen.subList(k, k + 3));
		// Mode 1 is saved in config.xml.
		assertTrue(read("config.xml").contains("playMcvMode=\"1\""));
	}

	@Test
	public void playlistSkipsMissingProgramsAndEntriesOutOfTheirTime() throws Exception {
		int h = new Date().getHours();
		// Picks an hour range that excludes now: before noon 13:00 to 23:00, from noon 01:00 to
		// 11:00; at 15 h, 100 to 1100 puts prog1 out of time.
		String hours = h < 12 ? "begintime=1300;endtime=2300" : "begintime=100;endtime=1100";
		// gone does not exist, prog2's date range lies long past and prog3's spans now.
		playState(1, 1, "gone\nprog2|begindate=2000-01-01;enddate=2000-01-02\nprog1|" + hours
				+ "\nprog3|begindate=2000-01-01;enddate=2099-12-31\n");
		// Three entries load: the missing program is left out, while out-of-time ones stay and are
		// passed over in play.
		assertTrue(waitFor(() -> McPlayListMgr.m_playmcvList != null && McPlayListMgr.m_playmcvList.size() == 3, 5000));
		List<String> seen = played(3500);
		assertTrue(seen.toString(), seen.contains("prog3"));
		assertFalse(seen.toString(), seen.contains("prog2"));
		// prog1 may only be the first seen, left over from before the list.
		assertTrue(seen.toString(), seen.indexOf("prog1") <= 0);
	}

	@Test
	public void playlistAddsDeletesAndReports() throws Exception {
		// bit 1: resume the last program of the day, kept with the mode
		playState(1 | 2, 1, "prog2\n");
		// the file is made before the list is loaded
		assertTrue(waitFor(() -> file("playlist.txt").exists() && McPlayListMgr.m_playmcvList != null, 5000));
		// bit 2: the names are added to the list
		playState(1 | 2 | 4, 1, "prog2\nprog3\n");
		assertTrue(waitFor(() -> McPlayListMgr.m_playmcvList.size() == 2
				&& SessionTest.read("playlist.txt").equals("prog2\nprog3\n"), 5000));
		assertEquals("prog2\nprog3\n", read("playlist.txt"));
		// the box reports mode and list (341 sub 150)
		cmd341(150, 0);
		Packet p = pc().expect(340, 5000);
		// Of the 7 sent, the report's first int keeps 2; mode 1 and the list follow.
		assertEquals(2, p.body.getInt());
		assertEquals(1, p.body.getInt());
		int n = p.body.getInt();
		byte[] d = new byte[n];
		p.body.get(d);
		assertEquals("prog2\nprog3\n", new String(d, StandardCharsets.UTF_8));
		// mode 0 with bit 3 drops the list
		playState(8, 0, "");
		// The file goes, mode becomes 0, the loaded list empties and playMcvModeTag 2 stays in
		// config.xml.
		assertTrue(waitFor(() -> !file("playlist.txt").exists(), 5000));
		assertEquals(0, McPlayListMgr.m_playMcvMode);
		assertTrue(McPlayListMgr.m_playmcvList.isEmpty());
		assertTrue(read("config.xml").contains("playMcvModeTag=\"2\""));
	}

	@Test
	public void minimumPlayTimeFollowsTheList() throws Exception {
		byte[] d = "prog2\n".getBytes(StandardCharsets.UTF_8);
		// Bit 64 adds a trailing int, 30 seconds, so the body is 16 + list length.
		pc().send(340, body(16 + d.length).putInt(1 | 64).putInt(1).putInt(d.length).put(d).putInt(30));
		assertTrue(waitFor(() -> McPlayListMgr.m_playMcvMinSec == 30, 5000));
		cmd341(150, 0);
		Packet p = pc().expect(340, 5000);
		assertEquals(64, p.body.getInt());
		p.body.getInt();
		// The report keeps 64 as its first int; the seconds follow the list: "prog2\n" is 6 bytes,
		// so they sit at 12 + 6 = 18.
		p.body.position(12 + p.body.getInt());
		assertEquals(30, p.body.getInt());
	}

	@Test
	public void modeThreePlaysEveryProgramFolderInTurn() throws Exception {
		// Mode 3 with no list plays the program folders in turn, so prog2 and prog3 both show
		// within 10 s.
		playState(0, 3, "");
		List<String> seen = played(10000, 3);
		assertTrue(seen.toString(), seen.containsAll(Arrays.asList("prog2", "prog3")));
	}

	// ---------------------------------------------------------------------------------- B7 timers

	@Test
	public void uploadedTimerOpensItsProgramWhenDueAndReturnsToTheDefault() throws Exception {
		cmd341(125, 1);
		assertTrue(waitFor(() -> McPlayListMgr.m_IsOpenMcvTimer, 5000));
		// Began a minute ago and ends 6 s from now; the upload of timer.mcv loads it at once.
		Date to = new Date(System.currentTimeMillis() + 6000);
		assertEquals(0, upload("", "timer.mcv", timerFile("prog2", ago(60000), to, 0)));
		assertTrue(waitFor(() -> McPlayListMgr.m_timerMcv != null, 5000));
		assertTrue(waitFor(() -> cur().equals("prog2"), 5000));
		// After the end the default, prog1, returns within 10 s.
		assertTrue(waitFor(() -> cur().equals("prog1"), 10000));
	}

	@Test
	public void timerSwitchedOffOpensNothing() throws Exception {
		write("timer.mcv", timerFile("prog2", ago(60000), new Date(System.currentTimeMillis() + 60000), 0));
		cmd341(125, 0);
		McSvrActivity.playMgr.LoadTimerMcv();
		// With timers off, a timer due now opens nothing for 2.5 s.
		idle(2500);
		assertEquals("prog1", cur());
		cmd341(125, 1);
		// Switching on opens prog2 and saves IsOpenMcvTimer true.
		assertTrue(waitFor(() -> cur().equals("prog2")
				&& SessionTest.read("config.xml").contains("IsOpenMcvTimer=\"true\""), 5000));
		assertTrue(read("config.xml").contains("IsOpenMcvTimer=\"true\""));
	}

	@Test
	public void dailyTimerPastMidnightIsDueUntilItsEnd() throws Exception {
		// every day from two minutes on to one minute on: now is in the night begun the day before
		long now = System.currentTimeMillis();
		// At 10:00:00 the begin is 10:02:00 and the end 10:01:00; read daily, the span runs from
		// 10:02 one day to 10:01 the next, which holds 10:00.
		write("timer.mcv", timerFile("prog2", new Date(now + 120000), new Date(now + 60000), 0)
				.replace("datetype1=\"12\"", "datetype1=\"1\""));
		McSvrActivity.playMgr.LoadTimerMcv();
		cmd341(125, 1);
		assertTrue(waitFor(() -> cur().equals("prog2"), 5000));
	}

	@Test
	public void timerPagesOfMissingProgramsAreDroppedAndAddTimerMerges() throws Exception {
		// From an hour ago to half an hour ago: past, so these pages open nothing during the test.
		Date from = ago(3600000), to = ago(1800000);
		// The regex keeps only the page element of the gone file, appended as a second page before
		// </mcv>.
		write("timer.mcv", timerFile("prog2", from, to, 0).replace("</mcv>",
				timerFile("gone", from, to, 0).replaceAll("(?s).*?(<page.*</page>).*", "$1") + "</mcv>"));
		McSvrActivity.playMgr.LoadTimerMcv();
		// The page for the missing program is dropped at load.
		assertEquals(1, McPlayListMgr.m_timerMcv.pagelist.size());
		assertEquals(0, upload("", "addtimer.mcv", timerFile("prog3", from, to, 0)));
		assertTrue(waitFor(() -> McPlayListMgr.m_timerMcv.pagelist.size() == 2, 5000));
		// a page for a program already timed replaces it
		assertEquals(0, upload("", "addtimer.mcv", timerFile("prog3", from, to, 7)));
		// findTimerMcv gives prog3's page index; its first time entry now has tag 7.
		assertTrue(waitFor(() -> McPlayListMgr.m_timerMcv.pagelist
				.get(McPlayListMgr.m_timerMcv.findTimerMcv("prog3")).timelist.get(0).tag == 7, 5000));
		assertEquals(2, McPlayListMgr.m_timerMcv.pagelist.size());
		// 340 with bit 4 takes listed programs off the timer
		playState(1 | 16, 1, "prog2\n");
		assertTrue(waitFor(() -> McPlayListMgr.m_timerMcv.findTimerMcv("prog2") < 0, 5000));
		assertEquals(1, McPlayListMgr.m_timerMcv.pagelist.size());
	}

	@Test
	public void playlistSkipsAProgramWhoseTimerIsNotDue() throws Exception {
		// prog2's timer ended half an hour ago, so the list passes it and plays prog3.
		write("timer.mcv", timerFile("prog2", ago(3600000), ago(1800000), 0));
		McSvrActivity.playMgr.LoadTimerMcv();
		playState(1, 1, "prog2\nprog3\n");
		List<String> seen = played(3500);
		assertTrue(seen.toString(), seen.contains("prog3"));
		assertFalse(seen.toString(), seen.contains("prog2"));
	}

	@Test
	public void hdmiTimerStartsHdmiInput() throws Exception {
		// An empty program name, tag 1 and a range holding now.
		write("timer_hdmi.mcv", timerFile("", ago(60000), new Date(System.currentTimeMillis() + 60000), 1));
		cmd341(125, 1);
		assertTrue(waitFor(() -> McSvrActivity.m_IsStartHdmiIn == 2, 5000));
	}

	@Test
	public void programOfOnlyAGlobalPagePlaysIt() throws Exception {
		// The only page gets playtimeMode 2.
		write("prog4/mcv.xml", PROG1.replace("playtime=\"10\">", "playtime=\"10\" playtimeMode=\"2\">"));
		McvPlayer p = McSvrActivity.getPlayer();
		assertEquals(0, tagOf(303, 303, body(400).put(utf16("prog4", 200))));
		assertTrue(waitFor(() -> cur().equals("prog4") && McSvrActivity.getActiveMcv().isStartOk(), 10000));
		idle(500);
		// The same player object and a draw thread alive 2 s on show playing this did not replace
		// or stall the player.
		assertTrue(p == McSvrActivity.getPlayer() && !p.isDrawThreadDead(2000));
	}

	@Test
	public void saveMcvKeepsTheAniGroupTimeAndThePathBeginTick() throws Exception {
		// An ani with T 100 and a path with begintick 500, both of which must survive the save.
		write("prog4/mcv.xml", PROG1.replace("</page>", "<layerlist><ani T=\"100\" dt=\"20\"><frameani layerid=\"1\" "
				+ "src=\"text1\"/></ani></layerlist><pathlist><path name=\"p1\" period=\"1000\" begintick=\"500\"/></pathlist></page>"));
		assertEquals(0, tagOf(303, 303, body(400).put(utf16("prog4", 200))));
		assertTrue(waitFor(() -> cur().equals("prog4") && McSvrActivity.mcv != null, 10000));
		// SaveMcv rewrites the playing program's mcv.xml.
		udp("cmd=7600;action=SaveMcv;", 300);
		assertTrue(waitFor(() -> {
			try {
				// read may throw while the file is rewritten, so a failure counts as not yet
				// saved; version 101 and the closing tag mark the rewrite complete.
				String s = read("prog4/mcv.xml");
				return s.contains("version=\"101\"") && s.contains("</mcv>");
			} catch (Exception e) {
				return false;
			}
		}, 5000));
		String x = read("prog4/mcv.xml");
		assertTrue(x, x.contains(" T=\"100\"") && x.contains("begintick=\"500\""));
	}

	/** A listed program that cannot play (its folder lacks mcv.xml) is passed over for the next. */
	@Test
	public void playlistPassesOverAProgramThatCannotPlay() throws Exception {
		// prog4 is an empty folder listed between prog2 and prog3; prog3 showing proves play moved
		// past it.
		file("prog4").mkdirs();
		playState(1, 1, "prog2\nprog4\nprog3\n");
		List<String> seen = played(10000, 3);
		assertTrue(seen.toString(), seen.contains("prog3"));
	}
}
