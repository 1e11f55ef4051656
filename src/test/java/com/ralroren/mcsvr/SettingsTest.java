/*
 * Drives the running box the way its PC software and text commands would, then checks its effect
 * in McSvrActivity's statics, in config.xml and in the reply packets. Each test sends a packet
 * body built with body(n) through pc().send, or a text command through udp, and waits for the
 * answer with pc().expect, svrMsg or waitFor. The box keeps its settings in statics that outlast
 * an activity, so prepare snapshots them in Statics and stopProgram puts them back after the
 * harness stops the program. The restart tests destroy the activity, restore the snapshot
 * themselves and start a new one, so any value seen afterwards must have been read back from
 * config.xml.
 */
package com.ralroren.mcsvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

/**
 * Device settings and status (jobs C1–C7): screen size and layout, network, clock, brightness /
 * volume / relay, power, identity, diagnostics, and the config.xml round trip across a restart.
 */
public class SettingsTest extends McSvrHarness {
	/**
	 * Snapshot of McSvrActivity's mutable statics and of the default time zone, taken in prepare.
	 * It is restored after each test and also midway through the restart tests, so restore must be
	 * able to run more than once.
	 */
	private Statics mStatics;

	@Override
	protected void prepare() throws Exception {
		mStatics = new Statics();
	}

	/**
	 * The restore runs after the harness has stopped the program, so values the box wrote while it
	 * ran are replaced by the snapshot before the next test starts.
	 */
	@After
	@Override
	public void stopProgram() throws Exception {
		super.stopProgram();
		mStatics.restore();
	}

	/**
	 * The settings live in statics of McSvrActivity that outlast an activity (and the default time
	 * zone in the JVM): kept before a start, put back after the test.
	 */
	static final class Statics {
		/**
		 * Maps each non-final static field to its saved value. Arrays are held as copies, so later
		 * writes into the live arrays do not reach the snapshot.
		 */
		private final HashMap<Field, Object> mValues = new HashMap<>();
		/**
		 * Read when the snapshot is built, because the clock test sets the JVM default zone to
		 * Asia/Tokyo through packet 326.
		 */
		private final TimeZone mZone = TimeZone.getDefault();

		Statics() throws Exception {
			for (Field f : McSvrActivity.class.getDeclaredFields()) {
				int m = f.getModifiers();
				Class<?> t = f.getType();
				// Only static, non-final fields are kept. Instance fields belong to an activity,
				// and static final fields cannot be set through Field.set.
				if (!Modifier.isStatic(m) || Modifier.isFinal(m))
					continue;
				f.setAccessible(true);
				// Boxed primitives and Strings are stored as they are. int[] and String[] are
				// cloned. A field of any other type is neither saved nor restored.
				if (t.isPrimitive() || t == String.class)
					mValues.put(f, f.get(null));
				else if (t == int[].class)
					mValues.put(f, ((int[]) f.get(null)).clone());
				else if (t == String[].class)
					mValues.put(f, ((String[]) f.get(null)).clone());
			}
		}

		void restore() throws Exception {
			for (Field f : mValues.keySet()) {
				Object v = mValues.get(f);
				// An int[] is copied back into the existing live array, so any code holding that
				// array sees the old values. A String[] is replaced by a fresh clone. In both
				// cases the snapshot array itself is never handed out, so a second restore still
				// finds the original values.
				if (v instanceof int[])
					System.arraycopy(v, 0, f.get(null), 0, ((int[]) v).length);
				else if (v instanceof String[])
					f.set(null, ((String[]) v).clone());
				else
					f.set(null, v);
			}
			TimeZone.setDefault(mZone);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// helpers

	/** 341 Cmd: sub-command with p1, p2 and p5 (float); the reply echoes the sub-command. */
	Packet cmd341(int sub, int p1, int p2, float p5) throws Exception {
		// Body of 428 bytes: sub at 0, p1 at 4, p2 at 8, two zero ints, the float p5 at 20 and a
		// zero float. The position is then moved to the end, as the other fixed-size bodies here
		// do, so the whole buffer is written.
		ByteBuffer b = body(428);
		b.putInt(sub).putInt(p1).putInt(p2).putInt(0).putInt(0).putFloat(p5).putFloat(0);
		b.position(428);
		pc().send(341, b);
		Packet r = pc().expect(341, 5000);
		assertNotNull("341 sub " + sub, r);
		// The reply starts with the same sub-command and then 0. Any other value fails the test
		// there, which also makes every caller assert that its setting was accepted.
		assertEquals(sub, r.body.getInt());
		assertEquals(0, r.body.getInt());
		return r;
	}

	/**
	 * For sub-commands that take no float: p5 is sent as 0.
	 */
	Packet cmd341(int sub, int p1, int p2) throws Exception {
		return cmd341(sub, p1, p2, 0);
	}

	/** Body of 321 LedConfig: lastMask 1 (use cfg mask), handle, handle2, then the 1276-byte TLedConfig. */
	static ByteBuffer ledConfig(int mask, int tag1, int w, int h) {
		// A 12-byte head (lastMask, then handles 77 and 88, which the 321 and 322 replies echo),
		// followed by the TLedConfig at offset 12. Only a few fields are filled: a 1.0 float at
		// 200, the PC port at 604, width and height at 820 and 824, mask at 884 and tag1 at 892.
		// For example, ledConfig(1 | 512, 0, 100, 64) writes 513 at 12 + 884.
		ByteBuffer b = body(12 + 1276);
		b.putInt(1).putInt(77).putInt(88);
		b.putFloat(12 + 200, 1.0f);
		b.putInt(12 + 604, McSvrActivity.SVR_PORT);
		b.putInt(12 + 820, w).putInt(12 + 824, h);
		b.putInt(12 + 884, mask).putInt(12 + 892, tag1);
		b.position(b.capacity());
		return b;
	}

	/**
	 * Writes with absolute puts, so the buffer position stays where it was. Callers can fill
	 * fields at fixed offsets and then set the position to the end themselves. Characters outside
	 * ASCII are encoded as '?'.
	 */
	static void putAscii(ByteBuffer b, int pos, String s) {
		byte[] d = s.getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < d.length; i++)
			b.put(pos + i, d[i]);
	}

	/** 319 SvrMsg as the box sends it: code and text. */
	Packet svrMsg(int code) throws Exception {
		// A 319 with another code is skipped, and each wait lasts up to 5 s. Because the deadline
		// is only checked before each wait, the whole search can take close to 10 s. It returns
		// null as soon as one wait ends empty. For example, svrMsg(325) passes over a 319 with
		// code 0 that arrives first.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			Packet p = pc().expect(319, 5000);
			if (p == null)
				return null;
			if (p.body.getInt(0) == code)
				return p;
		}
		return null;
	}

	static String msgText(Packet p) {
		// The position is set absolutely, so this works whatever has already been read from the
		// body: it takes the 100-long text that follows the 4-byte code.
		p.body.position(4);
		return getString(p.body, 100);
	}

	static String config() throws Exception {
		// Reads the whole file as UTF-8 and throws if it cannot be read. configHas turns that case
		// into "not yet".
		return new String(Files.readAllBytes(file("config.xml").toPath()), StandardCharsets.UTF_8);
	}

	/** Runs the program until config.xml holds text (it is saved after the setting changes). */
	boolean configHas(String text) throws Exception {
		// The box saves config.xml some time after it applies a setting, so the file is polled
		// rather than read once. A failed read counts as "not there yet", and the check gives up
		// after 5 s.
		return waitFor(() -> {
			try {
				return config().contains(text);
			} catch (Exception e) {
				return false;
			}
		}, 5000);
	}

	// ---------------------------------------------------------------------------------------------
	// C1 screen geometry and output layout

	@Test
	public void screenSizeIsSetSavedAndReported() throws Exception {
		// 308 carries width and then height. The saved width is the sign that the command has been
		// handled, so the height static can be checked right after.
		pc().send(308, body(8).putInt(320).putInt(160));
		assertTrue(configHas("config_width=\"320\""));
		assertEquals(160, McSvrActivity.m_config_height);
		// the player is made anew with the size after a second; then 307 tells it
		assertTrue(waitFor(() -> McSvrActivity.getPlayer() != null && McSvrActivity.getPlayer().getCanvasWidth() == 320,
				8000));
		// Asked only once the player has been rebuilt. The reply is a 0 tag followed by width and
		// height.
		pc().send(307, null);
		Packet r = pc().expect(307, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		assertEquals(320, r.body.getInt());
		assertEquals(160, r.body.getInt());
	}

	@Test
	public void ledConfigChecksSizeAndStitchesWrapRows() throws Exception {
		// too many pixels: refused (tag 2), handles echoed, size kept
		pc().send(321, ledConfig(1, 0, 5000, 5000));
		// 5000 × 5000 is refused with tag 2, the two handles come back in the reply, and the width
		// static keeps its starting value of 0.
		Packet r = pc().expect(321, 5000);
		assertNotNull(r);
		assertEquals(2, r.body.getInt());
		assertEquals(77, r.body.getInt());
		assertEquals(88, r.body.getInt());
		assertEquals(0, McSvrActivity.m_config_width);

		// three rows of 100, 200 and 150 pixels, 64 high: width of the widest, height 3 x 64
		ByteBuffer b = ledConfig(1 | 512, 0, 100, 64);
		// Row widths are shorts at 896, 898 and 900, the row height is at 904 and the row count at
		// 914, all offsets within TLedConfig. The mask adds 512 to bit 1 for this part.
		b.putShort(12 + 896, (short) 100).putShort(12 + 898, (short) 200).putShort(12 + 900, (short) 150);
		b.putShort(12 + 904, (short) 64).putShort(12 + 914, (short) 3);
		pc().send(321, b);
		r = pc().expect(321, 5000);
		assertEquals(0, r.body.getInt());
		assertEquals(2, McSvrActivity.m_wrapmode);
		assertEquals(200, McSvrActivity.m_config_width);
		assertEquals(192, McSvrActivity.m_config_height);
		assertTrue(config().contains("wrapmode=\"2\""));

		// more than 17 rows: refused, stitching off
		b = ledConfig(1 | 512, 0, 100, 64);
		// The same layout with 18 rows, one above the 17 the box allows. Besides the refusal, wrap
		// mode goes back to 0.
		b.putShort(12 + 914, (short) 18);
		pc().send(321, b);
		r = pc().expect(321, 5000);
		assertEquals(2, r.body.getInt());
		assertEquals(0, McSvrActivity.m_wrapmode);
	}

	@Test
	public void ledConfigReportCarriesSettingsAndStatusBurst() throws Exception {
		// rotation set (453 has no reply), then read back in the 322 burst
		ByteBuffer rot = body(4 + 56);
		// Head int 0, mode 1 at 4 and 1 at 8, the angle 90 at 12, four zero ints, then 64 at 32
		// and 32 at 36. The 454 reply in the burst is read back at these same offsets.
		rot.putInt(0).putInt(1).putInt(1).putFloat(90f).putInt(0).putInt(0).putInt(0).putInt(0).putInt(64)
				.putInt(32);
		rot.position(rot.capacity());
		pc().send(453, rot);
		// 453 sends nothing back, so the rotation mode static is polled instead of waiting for a
		// packet.
		assertTrue(waitFor(() -> McSvrActivity.m_rotmode == 1, 5000));
		cmd341(167, 0, 0, 4.5f); // LED dot pitch
		cmd341(166, 2, 0); // default window mode
		cmd341(128, 1, 0); // auto size

		// The three head ints 0, 5 and 6 come back at 0, 4 and 8 of the reply. The TLedConfig
		// follows at 12, at the offsets ledConfig uses.
		pc().send(322, body(12).putInt(0).putInt(5).putInt(6));
		Packet r = pc().expect(322, 5000);
		assertNotNull(r);
		ByteBuffer c = r.body;
		assertEquals(0, c.getInt(0));
		assertEquals(5, c.getInt(4));
		assertEquals(6, c.getInt(8));
		assertEquals(McSvrActivity.m_config_width, c.getInt(12 + 820));
		assertEquals(McSvrActivity.SVR_PORT, c.getInt(12 + 604));
		// Both bits of 0x600000 in the tag1 word at 12 + 892 must be set after the settings just
		// sent.
		assertEquals(0x200000 | 0x400000, c.getInt(12 + 892) & 0x600000);
		// After the 322 reply the box sends the rest of its report as separate packets. They are
		// expected in this order: bright, relay, volume, on/off, rotation, video-out file.
		assertNotNull(pc().expect(342, 5000)); // bright
		assertNotNull(pc().expect(343, 5000)); // relay
		assertNotNull(pc().expect(349, 5000)); // volume
		assertNotNull(pc().expect(371, 5000)); // on/off
		Packet rp = pc().expect(454, 5000);
		assertNotNull(rp);
		assertEquals(1, rp.body.getInt(4));
		assertEquals(1, rp.body.getInt(8));
		assertEquals(90f, rp.body.getFloat(12), 0f);
		assertEquals(64, rp.body.getInt(32));
		assertNotNull(pc().expect(502, 5000)); // video-out file
		assertEquals(4.5f, McSvrActivity.m_ledDP, 0f);
		assertEquals(2, McSvrActivity.m_defaultWinMode);
		assertEquals(1, McSvrActivity.m_autosize);
	}

	// ---------------------------------------------------------------------------------------------
	// C2 network

	@Test
	public void wifiSetIsCheckedAndSaved() throws Exception {
		// The wifi body is a 40-long SSID, a 40-long password and a 20-long security type. This
		// one is accepted with tag 0 and a text asking for a reboot.
		ByteBuffer b = body(200);
		putString(b, "LedNet", 40);
		putString(b, "secret99", 40);
		putString(b, "WPA", 20);
		pc().send(306, b);
		Packet r = pc().expect(306, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		assertEquals(McSvrActivity.en2("请重启LED", "Please reboot LED"), getString(r.body, 100));
		assertEquals("LedNet", McSvrActivity.m_WifiSSID);
		assertTrue(config().contains("WifiSSID=\"LedNet\""));

		b = body(200);
		putString(b, "Other", 40);
		putString(b, "x", 40);
		putString(b, "TKIP", 20);
		pc().send(306, b);
		r = pc().expect(306, 5000);
		// A short password with TKIP is refused with tag 2, and the SSID saved before is left
		// unchanged.
		assertEquals(2, r.body.getInt());
		assertEquals("LedNet", McSvrActivity.m_WifiSSID);
	}

	@Test
	public void hotspotSetIsSavedAndNetInfoReported() throws Exception {
		// as the box reads it: the name up to byte 40, the password from byte 40
		ByteBuffer b = body(120);
		// The name goes in a 20-long field. That field ends exactly where the box starts reading
		// the password, at byte 40.
		putString(b, "LedAP", 20);
		putString(b, "appass12", 40);
		pc().send(355, b);
		Packet r = pc().expect(355, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		assertEquals("LedAP", McSvrActivity.m_apssid);
		assertEquals("appass12", McSvrActivity.m_appwd);
		assertTrue(config().contains("apssid=\"LedAP\""));

		// The 461 reply is a tag, an int this test skips, and then the 64-bit machine id.
		pc().send(461, body(16).putInt(0));
		r = pc().expect(461, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		r.body.getInt();
		assertEquals(McSvrActivity.m_mcid64, r.body.getLong());

		pc().send(339, body(4).putInt(0));
		r = pc().expect(339, 5000);
		assertNotNull(r);
		int tag = r.body.getInt();
		byte[] mac = new byte[100];
		r.body.get(mac);
		String s = new String(mac, StandardCharsets.US_ASCII).trim();
		// Passes if the box answers tag 1, or if the text begins with six colon-separated pairs of
		// uppercase hex digits.
		assertTrue(tag == 1 || s.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}.*"));
	}

	@Test
	public void staticAddressNeedsValidIpElseFallsBackToDhcp() throws Exception {
		// Mask 2 with IP type 1 at 836, the address at 840, the gateway at 860 and DNS at 1200. No
		// mask is sent, so the box uses 255.255.255.0.
		ByteBuffer b = ledConfig(2, 0, 0, 0);
		b.putInt(12 + 836, 1);
		putAscii(b, 12 + 840, "10.9.8.7");
		putAscii(b, 12 + 860, "10.9.8.1");
		putAscii(b, 12 + 1200, "10.9.8.2");
		pc().send(321, b);
		assertEquals(0, pc().expect(321, 5000).body.getInt());
		assertEquals(1, McSvrActivity.m_IPType);
		assertEquals("10.9.8.7", McSvrActivity.m_StaticIP);
		assertEquals("10.9.8.1", McSvrActivity.m_gateway);
		assertEquals("255.255.255.0", McSvrActivity.m_ipmask);
		assertEquals("10.9.8.2", McSvrActivity.m_dns1);
		assertTrue(config().contains("StaticIP=\"10.9.8.7\""));
		// the timer applies it through the mcnet service and clears the request
		assertTrue(waitFor(() -> McSvrActivity.m_IsNeedSetIP == 0 && McSvrActivity.m_IsNeedSetDNS == 0, 5000));

		// The static is cleared first, so an address that is not accepted shows as an empty value
		// instead of the previous one.
		McSvrActivity.m_StaticIP = "";
		b = ledConfig(2, 0, 0, 0);
		b.putInt(12 + 836, 1);
		// 300 is not a valid octet. The box falls back to DHCP (type 0) and stores no address.
		putAscii(b, 12 + 840, "300.1.2.3");
		pc().send(321, b);
		assertNotNull(pc().expect(321, 5000));
		assertEquals(0, McSvrActivity.m_IPType);
		assertEquals("", McSvrActivity.m_StaticIP);
	}

	// ---------------------------------------------------------------------------------------------
	// C3 clock

	@Test
	public void clockIsReportedAndSetThroughTheMcnetService() throws Exception {
		// The clock comes back as a 319 with code 325 and a yyyyMMdd.HHmmss text. The time-zone id
		// follows as a 319 with code 2003.
		pc().send(325, body(44));
		Packet r = svrMsg(325);
		assertNotNull(r);
		String t = msgText(r);
		Date box = new SimpleDateFormat("yyyyMMdd.HHmmss").parse(t);
		assertTrue(t, Math.abs(box.getTime() - System.currentTimeMillis()) < 5000);
		r = svrMsg(2003);
		assertEquals(TimeZone.getDefault().getID(), msgText(r));

		// the mcnet service sets the clock (a time of 15 characters); time type 2 sets the zone too
		ByteBuffer b = body(84);
		// Time type at 0, the 15-character time at 4 and the zone name at 44.
		b.putInt(2);
		putAscii(b, 4, "20300102.030405");
		putAscii(b, 44, "Asia/Tokyo");
		b.position(84);
		pc().send(326, b);
		r = svrMsg(326);
		assertNotNull(r);
		assertTrue(waitFor(() -> "20300102.030405".equals(McSvrActivity.m_stime), 3000));
		assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
		b = body(44); // not 15 characters: refused
		putAscii(b, 4, "2030-01-02");
		b.position(44);
		pc().send(326, b);
		// A refusal carries 2 in the upper 16 bits above the command number, so the code is (2 <<
		// 16) + 326 = 131398.
		assertNotNull(svrMsg((2 << 16) + 326));
	}

	/** A 352 answer of the PC: tick, x, echoed box tick, 8 bytes, its time, its milliseconds. */
	static ByteBuffer checkTimeAnswer(long echo, long pcTime) {
		// Tick at 0 and x at 4, both 0, the echoed box tick at 8, eight zero bytes at 16, the PC
		// time as yyyy-MM-dd HH:mm:ss at 24, and the milliseconds at 64. For example, a pcTime
		// ending in 123 ms puts 123 at 64.
		ByteBuffer b = body(68);
		b.putInt(0).putInt(0).putLong(echo).putLong(0);
		putAscii(b, 24, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(pcTime)));
		b.putInt(64, (int) (pcTime % 1000));
		b.position(68);
		return b;
	}

	@Test
	public void timeCheckCorrectsSmallOffsetAndSetsClockOnLargeOne() throws Exception {
		// With time mode 1, a TestLed (315) from the PC makes the box send a 352 question carrying
		// its own tick at 8.
		cmd341(116, 1, 0); // time mode: check against the PC
		assertEquals(1, McSvrActivity.m_timeMode);
		assertTrue(config().contains("timeMode=\"1\""));
		pc().send(315, body(4).putInt(0));
		assertNotNull(pc().expect(315, 5000));
		Packet ask = pc().expect(352, 5000);
		assertNotNull(ask);
		long ledTick = ask.body.getLong(8);
		assertTrue(Math.abs(ledTick - System.currentTimeMillis()) < 5000);

		// An answer 500 ms ahead counts as a small offset: it is kept in m_deltaTick, which must
		// lie between 0 and 2000, and the check is marked done.
		pc().send(352, checkTimeAnswer(ledTick, System.currentTimeMillis() + 500));
		assertTrue(waitFor(() -> McSvrActivity.m_hasCheckTime, 5000));
		assertTrue(McSvrActivity.m_deltaTick > 0 && McSvrActivity.m_deltaTick < 2000);

		// One hour ahead is a large offset: the done flag is cleared and the clock is set, which
		// the test compares down to the hour.
		long pcTime = System.currentTimeMillis() + 3600 * 1000L;
		pc().send(352, checkTimeAnswer(System.currentTimeMillis(), pcTime));
		assertTrue(waitFor(() -> !McSvrActivity.m_hasCheckTime, 5000));
		String hour = new SimpleDateFormat("yyyyMMdd.HH").format(new Date(pcTime));
		assertTrue(waitFor(() -> McSvrActivity.m_stime.startsWith(hour), 5000));

		// a time that does not parse changes nothing
		McSvrActivity.m_stime = "";
		ByteBuffer bad = checkTimeAnswer(0, 0);
		putAscii(bad, 24, "garbage            ");
		pc().send(352, bad);
		idle(500);
		assertEquals("", McSvrActivity.m_stime);
	}

	// ---------------------------------------------------------------------------------------------
	// C4 brightness, volume, relay

	@Test
	public void brightAndVolumeAreAppliedByTheTimer() throws Exception {
		// The value is a percentage: 40 becomes a player brightness of 0.4.
		cmd341(101, 40, 0);
		assertTrue(waitFor(() -> Math.abs(McSvrActivity.getPlayer().getBright() - 0.4f) < 0.001f, 5000));
		assertEquals(40, McSvrActivity.getcurBright());
		cmd341(102, 0, 0); // mode 0: the default brightness
		// In mode 0 the player follows the default brightness, which here is set to 70 and
		// therefore shows as 0.7.
		cmd341(129, 70, 0);
		assertTrue(waitFor(() -> Math.abs(McSvrActivity.getPlayer().getBright() - 0.7f) < 0.001f, 5000));
		assertTrue(config().contains("DEFAULT_BRIGHT=\"70\""));

		// Volume is a percentage too: 30 becomes 0.3 on the player.
		cmd341(114, 30, 0);
		assertTrue(waitFor(() -> McSvrActivity.m_curVolume == 30, 5000));
		assertEquals(0.3f, McSvrActivity.getPlayer().getVolume(), 0.001f);

		// the report of 322 tells mode, manual value and current brightness
		pc().send(322, body(12));
		// Mode 0 after a 0 tag, then the manual value 40 and the current value 70. The 349 reply
		// has tag 0, then 1, then 30 twice.
		Packet r = pc().expect(342, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		assertEquals(0, r.body.getInt());
		assertEquals(40, r.body.getInt());
		assertEquals(70, r.body.getInt());
		r = pc().expect(349, 5000);
		assertEquals(0, r.body.getInt());
		assertEquals(1, r.body.getInt());
		assertEquals(30, r.body.getInt());
		assertEquals(30, r.body.getInt());
	}

	/** C4: brightness (341 sub 101) and volume (114) are saved, and applied at the next start. */
	@Test
	public void brightAndVolumeComeBackAfterRestart() throws Exception {
		cmd341(101, 55, 0);
		cmd341(114, 30, 0);
		assertTrue(configHas("brightManual=\"55\"") && configHas("volumeManual=\"30\""));
		// The snapshot is restored before the new start, so the brightness and volume the player
		// shows can only come from config.xml.
		ac.pause().stop().destroy();
		mStatics.restore();
		ac = McSvrStart.startActivity();
		assertTrue(waitFor(() -> Math.abs(McSvrActivity.getPlayer().getBright() - 0.55f) < 0.001f, 5000));
		assertEquals(0.3f, McSvrActivity.getPlayer().getVolume(), 0.001f);
	}

	@Test
	public void brightFromTextCommandsAndKeys() throws Exception {
		// save=1 makes the box write brightManual to config.xml, and the test waits for that.
		udp("cmd=7600;action=SetBright;value=25;save=1;", 300);
		assertTrue(configHas("brightManual=\"25\""));
		// SetBright saves config.xml before it hands the value to the player
		assertTrue(waitFor(() -> Math.abs(McSvrActivity.getPlayer().getBright() - 0.25f) < 0.001f, 3000));
		assertEquals(1, McSvrActivity.m_brightMode);
		assertEquals(0.25f, McSvrActivity.getPlayer().getBright(), 0.001f);
		// a key step: one up, saved a few seconds later
		udp("cmd=7350;action=1;dir=1;", 300);
		assertTrue(waitFor(() -> McSvrActivity.m_brightManual == 26, 3000));
		assertTrue(configHas("brightManual=\"26\""));
		// volume without save: applied, setting kept
		udp("cmd=7600;action=SetVolume;value=55;", 300);
		assertTrue(waitFor(() -> McSvrActivity.m_curVolume == 55, 3000));
		assertFalse(config().contains("volumeManual=\"55\""));
	}

	@Test
	public void relayNamesAndModeAreSaved() throws Exception {
		// Relay body: mode 2 and three zero ints, then two 40-long names. The box answers with a
		// 319, code 0, and a confirmation text.
		ByteBuffer b = body(176);
		b.putInt(2).putInt(0).putInt(0).putInt(0);
		putString(b, "Fan", 40);
		putString(b, "", 40);
		pc().send(343, b);
		Packet r = svrMsg(0);
		assertNotNull(r);
		assertEquals(McSvrActivity.en2("已上传继电器设置", "set relay ok"), msgText(r));
		assertEquals(2, McSvrActivity.m_relayMode);
		assertEquals("Fan", McSvrActivity.m_relayName1);
		assertTrue(config().contains("relayName1=\"Fan\""));
		// mode -1 keeps the mode, an empty name keeps the name
		b = body(176);
		b.putInt(-1).putInt(0).putInt(0).putInt(0);
		putString(b, "", 40);
		putString(b, "Pump", 40);
		pc().send(343, b);
		assertNotNull(svrMsg(0));
		assertEquals(2, McSvrActivity.m_relayMode);
		assertEquals("Fan", McSvrActivity.m_relayName1);
		assertEquals("Pump", McSvrActivity.m_relayName2);

		// 107 sets the relay mode directly. 106 is only expected to be answered, since the
		// switching itself goes to the mcnet service.
		cmd341(107, 1, 0);
		assertEquals(1, McSvrActivity.m_relayMode);
		cmd341(106, 1, 0); // switch: through the mcnet service
	}

	// ---------------------------------------------------------------------------------------------
	// C5 power

	@Test
	public void screenClosesAndOpensByHandAndBySchedule() throws Exception {
		// The program must be playing first, so that closing the screen can be seen emptying
		// m_curMcv and opening it can be seen bringing prog1 back.
		assertTrue(waitFor(() -> "prog1".equals(McSvrActivity.m_curMcv), 5000));
		cmd341(121, 0, 0);
		assertTrue(waitFor(() -> McSvrActivity.m_IsCloseScreen, 5000));
		assertTrue(McSvrActivity.getPlayer().isBlack());
		assertEquals("", McSvrActivity.m_curMcv);
		cmd341(120, 0, 0);
		assertTrue(waitFor(() -> !McSvrActivity.m_IsCloseScreen && "prog1".equals(McSvrActivity.m_curMcv), 5000));
		assertFalse(McSvrActivity.getPlayer().isBlack());

		// on from now+2 to now+3 minutes: now the screen is off
		Date now = new Date();
		// Minutes since midnight, taken modulo 1440 so the window can wrap. For example, at 10:00
		// min is 600: on from 602 to 603 means the screen is off now, while 599 to 602 contains
		// now and turns it on.
		int min = now.getHours() * 60 + now.getMinutes();
		cmd341(126, (min + 2) % 1440, (min + 3) % 1440);
		assertTrue(config().contains("OnTimeMin=\"" + (min + 2) % 1440 + "\""));
		assertTrue(waitFor(() -> McSvrActivity.m_IsCloseScreen, 5000));
		// on from now-1 to now+2: on again
		cmd341(126, (min + 1439) % 1440, (min + 2) % 1440);
		assertTrue(waitFor(() -> !McSvrActivity.m_IsCloseScreen, 5000));

		// Reboot minute 300. The 322 burst then reports it at 4 of the 371 packet, and at 8 of a
		// 345 packet that starts with 101.
		cmd341(109, 300, 0);
		assertTrue(config().contains("rebootTimeMin=\"300\""));
		pc().send(322, body(12));
		Packet r = pc().expect(371, 5000);
		assertNotNull(r);
		assertEquals(300, r.body.getInt(4));
		r = pc().expect(345, 5000);
		assertEquals(101, r.body.getInt(0));
		assertEquals(300, r.body.getInt(8));
	}

	/** The next datagram to the mcnet service's port, while the program runs; null after 4 s. */
	String serviceGets(DatagramSocket svc) throws Exception {
		// The socket has a short timeout, so each timeout just leads to another try until 4 s have
		// passed. A datagram longer than 200 bytes is cut off.
		byte[] buf = new byte[200];
		long end = System.currentTimeMillis() + 4000;
		while (System.currentTimeMillis() < end) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				svc.receive(p);
				return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			} catch (java.net.SocketTimeoutException e) {
				idle(20);
			}
		}
		return null;
	}

	@Test
	public void rebootGoesToTheMcnetService() throws Exception {
		// Binds the mcnet service's port 7100 on loopback, so the box's datagrams for the service
		// arrive here. The test fails at once if the port is already in use.
		try (DatagramSocket svc = new DatagramSocket(7100, InetAddress.getLoopbackAddress())) {
			svc.setSoTimeout(50);
			// 338 answers at once; a command line other than "reboot" goes only to the service
			ByteBuffer b = body(220);
			// Tag 7, which the reply echoes, then four zero ints and the command line at 20.
			b.putInt(7).putInt(0).putInt(0).putInt(0).putInt(0);
			putAscii(b, 20, "ls");
			b.position(220);
			pc().send(338, b);
			Packet r = pc().expect(338, 5000);
			assertNotNull(r);
			assertEquals(7, r.body.getInt());
			assertEquals(0, r.body.getInt());

			cmd341(124, 0, 0); // answered after the reboot request
			assertEquals("cmd=" + McnetManager.McCmd_Reboot, serviceGets(svc));

			// the daily reboot minute, once the box has run two minutes
			Date now = new Date();
			// Waits while fewer than five seconds remain in the current minute, so that the reboot
			// minute sent below is still the current one when the timer checks it. It also waits
			// at 00:00, the only time the sum is 0, because minute 0 means "off".
			while (now.getSeconds() > 55 || now.getHours() + now.getMinutes() == 0) { // 0 is "off"
				Thread.sleep(1000);
				now = new Date();
			}
			// Moves the start tick back 200 s, so the box counts as having run for more than the
			// two minutes a daily reboot needs.
			McSvrActivity.m_AppStartTick2 -= 200 * 1000;
			cmd341(109, now.getHours() * 60 + now.getMinutes(), 0);
			cmd341(126, 0, 0); // on/off times changed: the timer checks the times again
			assertEquals("cmd=" + McnetManager.McCmd_Reboot, serviceGets(svc));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// C6 identity and feature flags

	@Test
	public void nameIdCodeAndVideoModeAreSaved() throws Exception {
		// 316 carries the name in a 40-long field.
		ByteBuffer b = body(80);
		putString(b, "Hall LED", 40);
		pc().send(316, b);
		assertNotNull(pc().expect(316, 5000));
		assertEquals("Hall LED", McSvrActivity.m_LedName);

		b = body(16);
		b.putInt(0);
		// The id is written at 4, after a 4-byte tag.
		putAscii(b, 4, "MC12345678");
		b.position(16);
		pc().send(348, b);
		assertNotNull(pc().expect(348, 5000));
		assertEquals("MC12345678", McSvrActivity.m_mcid);

		// tag bit 2: the long group code wins over the short one
		b = body(94);
		// With tag 2, the 40-long code at 14 wins over the short code at 4.
		b.putInt(2);
		putAscii(b, 4, "ABC");
		b.position(14);
		putString(b, "GROUP-LONG", 40);
		pc().send(373, b);
		Packet r = pc().expect(373, 5000);
		assertEquals(0, r.body.getInt());
		assertEquals("GROUP-LONG", McSvrActivity.m_groupCode);
		// With tag 0 and no long code, the short code "ABC" is the one kept.
		b = body(94);
		b.putInt(0);
		putAscii(b, 4, "ABC");
		b.position(94);
		pc().send(373, b);
		assertNotNull(pc().expect(373, 5000));
		assertEquals("ABC", McSvrActivity.m_groupCode);

		// 314 sets video mode 3, and 313 reads it back after a 0 tag.
		pc().send(314, body(8).putInt(0).putInt(3));
		r = pc().expect(314, 5000);
		assertEquals(0, r.body.getInt());
		pc().send(313, null);
		r = pc().expect(313, 5000);
		assertEquals(0, r.body.getInt());
		assertEquals(3, r.body.getInt());

		String cfg = config();
		assertTrue(cfg, cfg.contains("LedName=\"Hall LED\"") && cfg.contains("mcid=\"MC12345678\"")
				&& cfg.contains("groupCode=\"ABC\"") && cfg.contains("videomode=\"3\""));
	}

	@Test
	public void modeFlagsFromCommandsAndText() throws Exception {
		// 112, 123 and 144 must show in config.xml as FastBoot 1, logmode 2 and AutoVideoPlayMode
		// 2.
		cmd341(127, 1, 0); // "lx" mode forces RGB mode
		assertEquals(1, McSvrActivity.m_lxmode);
		assertEquals(1, McSvrActivity.m_rgbmode);
		cmd341(110, 0, 0);
		assertEquals(0, McSvrActivity.m_rgbmode);
		cmd341(112, 1, 0);
		cmd341(123, 2, 0);
		cmd341(144, 2, 0);
		String cfg = config();
		assertTrue(cfg, cfg.contains("lxmode=\"1\"") && cfg.contains("rgbmode=\"0\"") && cfg.contains("FastBoot=\"1\"")
				&& cfg.contains("logmode=\"2\"") && cfg.contains("AutoVideoPlayMode=\"2\""));

		udp("cmd=7600;action=SetLedName;name=Gate;", 300);
		assertTrue(waitFor(() -> "Gate".equals(McSvrActivity.m_LedName), 3000));
		udp("cmd=7600;action=SetVideoPlayMode;mode=3;save=1;", 300);
		assertTrue(configHas("VideoPlayMode0=\"3\""));
		// Mode 9 is not accepted, so the mode saved before (3) stays.
		udp("cmd=7600;action=SetVideoPlayMode;mode=9;save=1;", 300);
		idle(300);
		assertEquals(3, McSvrActivity.m_VideoPlayMode0);
	}

	// ---------------------------------------------------------------------------------------------
	// C7 status, diagnostics, remote debug

	@Test
	public void runTimeAndDebugTexts() throws Exception {
		// The reply is the start count followed by the run time in milliseconds, which must be
		// under a minute this early in the test.
		pc().send(458, body(8));
		Packet r = pc().expect(458, 5000);
		assertNotNull(r);
		assertEquals(McSvrActivity.m_createCount, r.body.getInt());
		long run = r.body.getLong();
		assertTrue(run >= 0 && run < 60000);

		// The debug command "config" sends config.xml back as a series of 319 texts with code 0.
		// They are joined until the result is as long as the file, and must then equal it.
		ByteBuffer b = body(204);
		b.putInt(0);
		putString(b, "config", 100);
		pc().send(330, b);
		StringBuilder sb = new StringBuilder();
		String want = config();
		while (sb.length() < want.length()) {
			Packet p = svrMsg(0);
			assertNotNull(sb.toString(), p);
			sb.append(msgText(p));
		}
		assertEquals(want, sb.toString());

		b = body(204);
		b.putInt(0);
		// A debug text the box does not know is answered with code 300 and a fixed text.
		putString(b, "sing", 100);
		pc().send(330, b);
		assertEquals("what you say ?", msgText(svrMsg(300)));

		// 319 from the PC: 2004 asks for the board-mapping message, unknown codes answer 0
		McSvrActivity.m_mcvSvr.m_YXMess = "yx ok";
		b = body(204);
		b.putInt(2004);
		b.position(204);
		pc().send(319, b);
		assertEquals("yx ok", msgText(svrMsg(2004)));
	}

	@Test
	public void boxInfoAndVersionOverUdp() throws Exception {
		McSvrActivity.m_LedName = "UdpBox";
		// The answer is a semicolon-separated text that starts with do= and the action name.
		String s = udp("cmd=7600;action=GetBoxInfo;", 3000);
		assertNotNull(s);
		assertTrue(s, s.startsWith("do=GetBoxInfo;name=UdpBox;w=") && s.contains(";bright=" + McSvrActivity.getcurBright()));
		s = udp("cmd=7600;action=GetVer;", 3000);
		assertEquals("do=GetVer;ver=" + McSvrActivity.m_ver, s);
		s = udp("cmd=7600;action=McSvrState;", 3000);
		assertNotNull(s);
		assertTrue(s, s.startsWith("do=McSvrState;state=play="));
	}

	// ---------------------------------------------------------------------------------------------
	// config.xml round trip

	@Test
	public void savedSettingsComeBackAfterRestart() throws Exception {
		ByteBuffer b = body(80);
		putString(b, "Restart Box", 40);
		pc().send(316, b);
		assertNotNull(pc().expect(316, 5000));
		pc().send(308, body(8).putInt(384).putInt(96));
		ByteBuffer rot = body(60);
		rot.putInt(0).putInt(2).putInt(0).putFloat(12.5f);
		rot.position(60);
		pc().send(453, rot);
		cmd341(167, 0, 0, 3.9f);
		cmd341(129, 60, 0);
		cmd341(126, 480, 1320);
		ByteBuffer relay = body(176);
		relay.putInt(1).putInt(0).putInt(0).putInt(0);
		// The non-ASCII name checks that such a text survives the save and load of config.xml.
		putString(relay, "Lamp ä", 40);
		putString(relay, "", 40);
		pc().send(343, relay);
		assertNotNull(svrMsg(0));
		ByteBuffer w = body(200);
		putString(w, "Net 5G", 40);
		putString(w, "pw", 40);
		putString(w, "WEP", 20);
		pc().send(306, w);
		assertNotNull(pc().expect(306, 5000));
		int created = McSvrActivity.m_createCount;

		// a new process: the statics are back to what they were before the start
		ac.pause().stop().destroy();
		mStatics.restore();
		// Shows that the restore cleared the name, so after the start it must come from
		// config.xml.
		assertEquals("", McSvrActivity.m_LedName);
		ac = McSvrStart.startActivity();
		// Gives the new activity time to read config.xml before the statics are checked.
		idle(300);

		assertEquals("Restart Box", McSvrActivity.m_LedName);
		assertEquals(384, McSvrActivity.m_config_width);
		assertEquals(96, McSvrActivity.m_config_height);
		assertEquals(2, McSvrActivity.m_rotmode);
		assertEquals(12.5f, McSvrActivity.m_rotAngle, 0f);
		assertEquals(3.9f, McSvrActivity.m_ledDP, 0f);
		assertEquals(60, McSvrActivity.DEFAULT_BRIGHT);
		assertEquals(480, McSvrActivity.m_OnTimeMin);
		assertEquals(1320, McSvrActivity.m_OffTimeMin);
		assertEquals(1, McSvrActivity.m_relayMode);
		assertEquals("Lamp ä", McSvrActivity.m_relayName1);
		assertEquals("Net 5G", McSvrActivity.m_WifiSSID);
		assertEquals("WEP", McSvrActivity.m_WifiType);
		assertEquals("prog1", McSvrActivity.m_defaultMcv);
		// The start count goes on across the restart: the new start is one more than the first.
		assertEquals(created + 1, McSvrActivity.m_createCount);
	}
}
