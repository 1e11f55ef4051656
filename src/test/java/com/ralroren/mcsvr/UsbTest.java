/*
 * Checks how the box treats a USB stick: each test lays files in a temp folder, then sends mount
 * and eject broadcasts carrying its file: URI, or a UDP command, and waits for m_curMcv to name
 * the program played. Settings on McSvrActivity are statics that survive between tests, so @After
 * puts them back to fresh values and deletes the stick. Play-USB mode and style are set with
 * command 356 and read back with 359, and config.xml is checked for what was saved.
 */
package com.ralroren.mcsvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/**
 * USB stick (H1, H2): the stick is a temp folder the test lays out; the media broadcasts carry its
 * file: path, as the mount service sends them.
 */
public class UsbTest extends McSvrHarness {
	/**
	 * Differs from PROG1 only in its text, so a test can tell which copy landed.
	 */
	static final String PROG2 = PROG1.replace("Hello", "Stick");
	private File stick;

	@Override
	protected void prepare() throws Exception {
		// A fresh temp folder for each test, deleted again in resetSettings.
		stick = Files.createTempDirectory("usb").toFile();
	}

	@After
	public void resetSettings() {
		// settings are statics that outlive the activity; leave them as a fresh box has them
		McSvrActivity.m_pwd = "";
		McSvrActivity.m_LedName = "";
		McSvrActivity.m_usbmode = 0;
		McSvrActivity.m_playUSB = 0;
		McSvrActivity.m_isPlayUSB = 0;
		McSvrActivity.m_usbdir = "";
		deleteTree(stick);
	}

	private File onStick(String rel, String text) throws Exception {
		File f = new File(stick, rel);
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	private void media(String action) throws Exception {
		// After sending, media() idles 100 ms so the receiver can run.
		ac.get().sendBroadcast(new Intent(action, Uri.fromFile(stick)));
		idle(100);
	}

	private static String config() throws Exception {
		return new String(Files.readAllBytes(file("config.xml").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void stickSettingsAndProgramAreAppliedOnce() throws Exception {
		// Paths in mc.xml are relative to the stick; the program is copied and played under its
		// last segment, prog2.
		onStick("mc.xml", "<mc LedName=\"Hall\" config_newmcv=\"mcdata/prog2\"/>");
		onStick("mcdata/prog2/mcv.xml", PROG2);
		media(Intent.ACTION_MEDIA_MOUNTED);
		assertTrue(waitFor(() -> "prog2".equals(McSvrActivity.m_curMcv), 10000));
		assertEquals(PROG2, new String(Files.readAllBytes(file("prog2/mcv.xml").toPath()), StandardCharsets.UTF_8));
		String cfg = config();
		assertTrue(cfg, cfg.contains("LedName=\"Hall\"") && cfg.contains("defaultMcv=\"prog2\""));

		// the same mc.xml again (stick pulled and put back): nothing is copied a second time
		deleteTree(file("prog2"));
		media(Intent.ACTION_MEDIA_EJECT);
		media(Intent.ACTION_MEDIA_MOUNTED);
		idle(2500);
		assertFalse(file("prog2").exists());
	}

	@Test
	public void listStickPlaysItsFirstProgramThenNextStickItsOwn() throws Exception {
		// A program list separated by '|': the first entry is played and both are copied.
		onStick("mc.xml", "<mc config_newmcvlist=\"mcdata/progU|mcdata/progV\"/>");
		onStick("mcdata/progU/mcv.xml", PROG2);
		onStick("mcdata/progV/mcv.xml", PROG1);
		media(Intent.ACTION_MEDIA_MOUNTED);
		assertTrue(waitFor(() -> "progU".equals(McSvrActivity.m_curMcv), 10000));
		// progV is copied too, though it is not the one playing.
		assertEquals(PROG1, new String(Files.readAllBytes(file("progV/mcv.xml").toPath()), StandardCharsets.UTF_8));

		// another stick: a program of its own and no list
		media(Intent.ACTION_MEDIA_EJECT);
		// The same folder gets new content so that it reads as a different stick.
		deleteTree(stick);
		onStick("mc.xml", "<mc config_newmcv=\"mcdata/prog2\"/>");
		onStick("mcdata/prog2/mcv.xml", PROG2);
		media(Intent.ACTION_MEDIA_MOUNTED);
		assertTrue(waitFor(() -> "prog2".equals(McSvrActivity.m_curMcv), 10000));
	}

	@Test
	public void stickIsRefusedWithoutTheOperationPassword() throws Exception {
		// With an operation password set, a stick whose mc.xml has no matching pwd is ignored
		// entirely.
		McSvrActivity.m_pwd = "8866";
		// The name is captured so the check below shows the refused stick changed nothing.
		String name = McSvrActivity.m_LedName;
		onStick("mc.xml", "<mc LedName=\"Hall\" config_newmcv=\"mcdata/prog2\"/>");
		onStick("mcdata/prog2/mcv.xml", PROG2);
		media(Intent.ACTION_MEDIA_MOUNTED);
		idle(2500);
		assertFalse(file("prog2").exists());
		assertEquals(name, McSvrActivity.m_LedName);

		// Now mc.xml carries the password; eject and mount again to have the stick read afresh.
		onStick("mc.xml", "<mc pwd=\"8866\" LedName=\"Hall\" config_newmcv=\"mcdata/prog2\"/>");
		media(Intent.ACTION_MEDIA_EJECT);
		media(Intent.ACTION_MEDIA_MOUNTED);
		assertTrue(waitFor(() -> "prog2".equals(McSvrActivity.m_curMcv), 10000));
		assertEquals("Hall", McSvrActivity.m_LedName);
	}

	@Test
	public void deleteAllKeepsOnlyTheStickProgram() throws Exception {
		// prog2 already holds a stale file that the stick's copy lacks; config_delall should
		// remove it along with other programs such as prog1.
		write("prog2/mcv.xml", PROG1);
		write("prog2/old.png", "stale");
		onStick("mc.xml", "<mc config_newmcv=\"mcdata/prog2\" config_delall=\"1\"/>");
		onStick("mcdata/prog2/mcv.xml", PROG2);
		media(Intent.ACTION_MEDIA_MOUNTED);
		assertTrue(waitFor(() -> "prog2".equals(McSvrActivity.m_curMcv), 10000));
		assertFalse("other programs are deleted", file("prog1").exists());
		assertFalse("files the stick's copy lacks are deleted", file("prog2/old.png").exists());
		assertEquals(PROG2, new String(Files.readAllBytes(file("prog2/mcv.xml").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void playUsbSettingIsSavedAndReported() throws Exception {
		// Mode 2, style 1, check file "flag.txt" and text "Welcome".
		pc().send(356, setPlayUsb(2, 1, "flag.txt", "Welcome"));
		assertNotNull(pc().expect(356, 5000));
		pc().send(359, null);
		Packet p = pc().expect(359, 5000);
		assertNotNull(p);
		// The body must be 452 bytes, the same layout as setPlayUsb: 4 + 4 + 4 + 40 + 400.
		assertEquals(460 - 8, p.body.capacity());
		p.body.getInt();
		assertEquals(2, p.body.getInt());
		assertEquals(1, p.body.getInt());
		assertEquals("flag.txt", getString(p.body, 20));
		assertEquals("Welcome", getString(p.body, 200));
		String cfg = config();
		assertTrue(cfg, cfg.contains("usbmode=\"2\"") && cfg.contains("usbtext=\"Welcome\""));
	}

	@Test
	public void stickWithoutSettingsIsPlayedOnlyInUsbMode() throws Exception {
		// A stick with no mc.xml is not played while the mode is 0.
		onStick("a.jpg", "jpeg");
		media(Intent.ACTION_MEDIA_MOUNTED);
		idle(2500);
		assertEquals(0, McSvrActivity.m_isPlayUSB);
		media(Intent.ACTION_MEDIA_EJECT);

		// Mode 1 turns stick playback on for sticks without settings.
		pc().send(356, setPlayUsb(1, 0, "", ""));
		assertNotNull(pc().expect(356, 5000));
		media(Intent.ACTION_MEDIA_MOUNTED);
		assertTrue(waitFor(() -> McSvrActivity.m_isPlayUSB == 1, 5000));
		media(Intent.ACTION_MEDIA_EJECT);
		// Ejecting clears the flag within media()'s 100 ms idle.
		assertEquals(0, McSvrActivity.m_isPlayUSB);
	}

	@Test
	public void stickWithTwoImagesAndNoProgramIsPlayedWithTheOverlayText() throws Exception {
		pc().send(356, setPlayUsb(1, 1, "", "Welcome"));
		assertNotNull(pc().expect(356, 5000));
		// The PNGs are written b before a, so page order shows that files are sorted by name
		// rather than by creation.
		BufferedImage im = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(im, "png", new File(stick, "b.png"));
		ImageIO.write(im, "png", new File(stick, "a.png"));
		// A non-media file, which must not add a page.
		onStick("notes.txt", "not media");
		udp("cmd=7310;usb=" + stick.getPath() + "/;", 300);
		assertTrue(waitFor(() -> "playusb1".equals(McSvrActivity.m_curMcv), 10000));
		Mcv m = McSvrActivity.getActiveMcv();
		assertEquals(2, m.pagelist.size());
		// Page 0 holds a.png and page 1 holds b.png, each in the object named "media".
		assertEquals(new File(stick, "a.png").getPath(), ((McvImageItem) m.pagelist.get(0).FindObjByName("media").getItem(0)).file);
		assertEquals(new File(stick, "b.png").getPath(), ((McvImageItem) m.pagelist.get(1).FindObjByName("media").getItem(0)).file);
		McvTextBox t = (McvTextBox) m.pagelist.get(1).FindObjByName("usbtext");
		assertEquals("Welcome", t.txtlist.get(0).getTxt());
		// The overlay text box sits below the top edge, at a positive top.
		assertTrue(t.top > 0);
	}

	@Test
	public void programsArePlayedFromTheStickWithoutCopy() throws Exception {
		// playUSB="1" makes the box play prog3 straight from the stick instead of copying it.
		onStick("mc.xml", "<mc playUSB=\"1\" config_newmcv=\"mcdata/prog3\"/>");
		onStick("mcdata/prog3/mcv.xml", PROG2);
		media(Intent.ACTION_MEDIA_MOUNTED);
		assertTrue(waitFor(() -> "prog3".equals(McSvrActivity.m_curMcv), 10000));
		assertFalse(file("prog3").exists());
		// pulled out: its programs are gone, and prog3 is not in the program folder
		media(Intent.ACTION_MEDIA_EJECT);
		idle(1500);
		// After eject nothing is playing.
		assertEquals("", McSvrActivity.m_curMcv);
	}

	private static java.nio.ByteBuffer setPlayUsb(int mode, int style, String checkFile, String text) {
		// 452 bytes: tag, mode and style (12), a 20-char and a 200-char UTF-16 field (40 + 400).
		java.nio.ByteBuffer b = body(12 + 40 + 400);
		b.putInt(0).putInt(mode).putInt(style);
		putString(b, checkFile, 20);
		putString(b, text, 200);
		return b;
	}

	@Test
	public void stickProgramAlreadyHereGetsTheNewFilesOfItsSubfolder() throws Exception {
		// prog2 already exists locally with img/old.txt; the stick brings img/new.txt into that
		// existing subfolder.
		write("prog2/mcv.xml", PROG1);
		write("prog2/img/old.txt", "old");
		onStick("mc.xml", "<mc config_newmcv=\"mcdata/prog2\"/>");
		onStick("mcdata/prog2/mcv.xml", PROG2);
		onStick("mcdata/prog2/img/new.txt", "new");
		media(Intent.ACTION_MEDIA_MOUNTED);
		assertTrue(waitFor(() -> "prog2".equals(McSvrActivity.m_curMcv), 10000));
		assertTrue(file("prog2/img/new.txt").exists());
	}
}
