package com.ralroren.mcsvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowLog;

/**
 * Multi-box sync (J1-J3) as one box sees it: the test plays the other boxes (head or member) over
 * UDP 7770 on 127.0.0.1 and, in same-content mode, over the PC connection.
 */
public class SyncTest extends McSvrHarness {
	static final String PROG2 = PROG1.replace("Hello", "Second");

	@Rule
	public final TestName test = new TestName();

	@Override
	protected void prepare() throws Exception {
		write("prog2/mcv.xml", PROG2);
		if (test.getMethodName().startsWith("member"))
			// box 2 of group 5 in bind mode, no head set: a member
			write("config.xml", "<config defaultMcv=\"prog1\" SyncMode0=\"2\" SyncBoxNo=\"2\" SyncGroupId=\"5\"/>");
		if (test.getMethodName().startsWith("memberDraws"))
			write("mt.xml", "<mt mode=\"8\"/>"); // motion on a landscape box with no LED board files
		if (test.getMethodName().startsWith("boxOne")) {
			// box 1 of a bind of two whose file names no head
			write("config.xml", "<config defaultMcv=\"prog1\" SyncMode0=\"2\" SyncBoxNo=\"1\" SyncGroupId=\"5\" SyncBoxCount=\"2\"/>");
			write("PJ-5.bind.xml", "<bind SyncBoxCount=\"2\">\n <box boxno=\"1\" left=\"0\" top=\"0\" width=\"256\" height=\"128\"/>\n"
					+ " <box boxno=\"2\" left=\"256\" top=\"0\" width=\"256\" height=\"128\"/>\n</bind>\n");
		}
	}

	@After
	public void resetSettings() {
		// settings are statics that outlive the activity; leave them as a fresh box has them
		McSvrActivity.m_SyncMode = McSvrActivity.m_SyncMode0 = 0;
		McSvrActivity.m_SyncBoxNo = McSvrActivity.m_SyncBoxCount = McSvrActivity.m_SyncGroupId = 0;
		McSvrActivity.m_syncSameType = McSvrActivity.m_syncSameType0 = 0;
		McSvrActivity.m_syncheadmac = 0;
		McSvrActivity.m_syncclient = null;
		McSvrActivity.m_IsCloseScreen = false;
	}

	private static String read(String rel) throws Exception {
		return new String(Files.readAllBytes(file(rel).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void bindSetWritesTheBindFileAndMakesThisBoxAMember() throws Exception {
		byte[] xml = "<bind/>".getBytes(StandardCharsets.UTF_8);
		// CM 452: tag, SyncMode, SyncGroupId, SyncBoxCount, SyncBoxNo, filelen, 32 reserved, file
		ByteBuffer b = body(24 + 32 + xml.length);
		b.putInt(0).putInt(2).putInt(5).putInt(2).putInt(2).putInt(xml.length).position(56);
		b.put(xml);
		pc().send(452, b);
		Packet r = pc().expect(452, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		assertEquals("<bind/>", read("PJ-5.bind.xml"));
		String cfg = read("config.xml");
		assertTrue(cfg, cfg.contains("SyncMode0=\"2\"") && cfg.contains("SyncGroupId=\"5\"") && cfg.contains("SyncBoxNo=\"2\""));
		assertTrue(waitFor(McSvrActivity::isSyncMember, 5000));
	}

	@Test
	public void boxOneHeadsABindOfTwoAndPlays() throws Exception {
		assertTrue(waitFor(McSvrActivity::isSyncHead, 5000));
		assertEquals(2, McSvrActivity.m_ledset.boxset.size());
		assertEquals(256f, McSvrActivity.m_ledset.boxset.get(1).left, 0);
		pc().send(322, null);
		Packet r = pc().expect(451, 5000);
		assertNotNull(r);
		r.body.position(24);
		assertEquals(1, r.body.getInt() & 1); // bindtag: this box is the head set
		r.body.getInt();
		assertEquals(1, r.body.getInt()); // SyncHeadBoxNo
		assertTrue(waitFor(() -> "prog1".equals(McSvrActivity.getPlayer().getCurMcv()), 5000));
	}

	@Test
	public void boxOneHeadStartsItsProgramAgainAsTheScreenOpens() throws Exception {
		assertTrue(waitFor(() -> McSvrActivity.mcv != null, 5000));
		Mcv first = McSvrActivity.mcv;
		// 384 114 then 116 to the head: it hears its own broadcast of them on the sync channel, which
		// opens with its player, so 116 is sent again until it is heard
		headCmd(5, 114, 0, "");
		for (int i = 0; i < 10 && McSvrActivity.mcv == first; i++) {
			headCmd(5, 116, 0, "");
			waitFor(() -> McSvrActivity.mcv != first, 1000);
		}
		// the members, screens open again, play what the head starts
		assertTrue(waitFor(() -> McSvrActivity.mcv != null && McSvrActivity.mcv != first, 5000));
	}

	private static void send(ByteBuffer b, int port) throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(b.array(), b.position(), InetAddress.getLoopbackAddress(), port));
		}
	}

	/** A packet as a same-mode head's UDP link sends it to port 6900: its length carries the 0x0720 mark. */
	private static void fromUdpHead(int cmd, ByteBuffer b) throws Exception {
		ByteBuffer p = body(8 + b.position());
		p.putInt((8 + b.position()) | (ClientThreadUDP.UDP_BUFTAG << 16)).putInt(cmd).put(b.array(), 0, b.position());
		send(p, McSvrActivity.UDP_PORT);
	}

	/** A sync-channel packet (UDP 7770) of group 0: head(len, cmd, crc = 7777), body. */
	private static void onSyncChannel(int cmd, ByteBuffer b) throws Exception {
		ByteBuffer p = body(8 + b.position());
		p.putInt(8 + b.position()).putShort((short) cmd).putShort((short) 7777).put(b.array(), 0, b.position());
		send(p, 7770);
	}

	@Test
	public void sameModeSetOverUdpFollowsTheHeadUntilTurnedOff() throws Exception {
		long head = McSvrActivity.m_mcid64 + 1;
		udp("cmd=4005;headmac=" + head + ";samemode=2;", 300); // answered by broadcast: not heard on 127.0.0.1
		McvPlayer player = McSvrActivity.getPlayer();
		assertTrue(waitFor(player::isSyncSame, 5000));
		fromUdpHead(382, position(1, head, "prog2"));
		assertTrue(waitFor(() -> "prog2".equals(player.getCurMcv()), 5000));
		// the head's video play mode (same command 10) is applied here, not passed on as a bind command
		fromUdpHead(384, body(444).putInt(2).putInt(pt.SameCmd_VideoPlayMode).putInt(0).putInt(1).position(444));
		assertTrue(waitFor(() -> player.getVideoPlayMode().ordinal() == 1, 5000));

		udp("cmd=4005;headmac=" + head + ";samemode=0;", 300);
		assertTrue(waitFor(() -> !player.isSyncSame(), 5000));
		fromUdpHead(382, position(2, head, "prog1"));
		idle(1000);
		assertEquals("prog2", player.getCurMcv());
	}

	@Test
	public void sameModeMemberOverUdpStoresAProgramCopiedOnTheSyncChannel() throws Exception {
		byte[] data = new byte[150 * 1024];
		new java.util.Random(14).nextBytes(data);
		memberBeginsFileInProg9("data.bin", data.length);
		int no = 0;
		for (int off = 0; off < data.length; off += 32768, no++) {
			int n = Math.min(32768, data.length - off);
			onSyncChannel(7024, body(16 + n).putInt(0).putInt(1).putInt(no).putInt(n).put(data, off, n));
			idle(100);
		}
		onSyncChannel(7024, body(16).putInt(2).putInt(1).putInt(no).putInt(0));
		assertTrue(waitFor(() -> file("prog9/data.bin").lastModified() == 1700000000000L, 5000));
		assertArrayEquals(data, Files.readAllBytes(file("prog9/data.bin").toPath()));
	}

	/** Enters same mode as a member, has the head copy folder prog9, then begins file name (size, time 1700000000000). */
	private void memberBeginsFileInProg9(String name, long size) throws Exception {
		udp("cmd=4005;headmac=" + (McSvrActivity.m_mcid64 + 1) + ";samemode=2;", 300);
		String dir = file("prog9").getPath();
		// the sync socket opens as the member enters the mode
		for (int i = 0; i < 20 && !file("prog9").isDirectory(); i++) {
			onSyncChannel(7020, copyDir(261, dir));
			waitFor(() -> file("prog9").isDirectory(), 250);
		}
		ByteBuffer begin = body(24 + 400);
		begin.putInt(0).putInt(1).putLong(size).putLong(1700000000000L);
		putString(begin, dir + "/" + name, 200);
		onSyncChannel(7022, begin);
		idle(100);
	}

	/** Sync command 7006 from a head of group g: head(len, cmd, crc = g + 7777), cmd, tag, n1, n2, n3, n4, f1, f2, text[200]. */
	private static void headCmd(int group, int cmd, int tag, String text) throws Exception {
		headCmd(group, cmd, tag, 0, text);
	}

	private static void headCmd(int group, int cmd, int tag, float f1, String text) throws Exception {
		ByteBuffer b = body(448);
		b.putInt(448).putShort((short) 7006).putShort((short) (group + 7777));
		b.putInt(cmd).putInt(tag).putInt(0).putInt(0).putLong(0).putLong(0).putFloat(f1).putFloat(0);
		putString(b, text, 200);
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(b.array(), 448, InetAddress.getLoopbackAddress(), 7770));
		}
	}

	@Test
	public void memberFollowsTheHeadOfItsOwnGroupOnly() throws Exception {
		assertTrue(McSvrActivity.isSyncMember());
		// set default program (played when the head starts it); the member's sync socket opens with its
		// player, so the head's command is sent again until it is heard
		for (int i = 0; i < 15 && !"prog2".equals(McSvrActivity.m_defaultMcv); i++) {
			headCmd(5, 118, 1, "prog2");
			waitFor(() -> "prog2".equals(McSvrActivity.m_defaultMcv), 1000);
		}
		assertEquals("prog2", McSvrActivity.m_defaultMcv);

		headCmd(6, 114, 0, ""); // close screen, from another group
		idle(500);
		assertFalse(McSvrActivity.m_IsCloseScreen);
		headCmd(5, 114, 0, "");
		assertTrue(waitFor(() -> McSvrActivity.m_IsCloseScreen, 5000));
	}

	@Test
	public void memberDrawsTheHeadsMotionAngle() throws Exception {
		// the head's motion data (sync command 130, type 108), resent until the member's sync socket is open;
		// the member's whole-canvas pass reads it
		String a = String.format("a=%f ", 30f);
		BooleanSupplier drawn = () -> ShadowLog.getLogsForTag(sa.TAG).stream().anyMatch(l -> l.msg.startsWith(a));
		for (int i = 0; i < 15 && !drawn.getAsBoolean(); i++) {
			headCmd(5, 130, 108, 30, "");
			waitFor(drawn, 1000);
		}
		assertTrue(drawn.getAsBoolean());
	}

	@Test
	public void syncPacketsWithoutTheVersionFlagAreRefused() throws Exception {
		pc().send(384, body(444).putInt(0).putInt(121).position(444)); // pause, tag bit 1 (version 2.6) clear
		Packet r = pc().expect(385, 5000);
		assertNotNull(r);
		assertEquals(1, r.body.getInt());
		pc().send(384, body(444).putInt(2).putInt(121).position(444));
		r = pc().expect(385, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
	}

	/** CM 380 SameMode: tag (bit 1 = version 2.6), synctype (1 head, 2 member), headmac, randseed, 16 reserved. */
	private void sameMode(Pc c, int synctype, long headmac) throws Exception {
		c.send(380, body(36).putInt(2).putInt(synctype).putLong(headmac).putInt(1234).position(36));
		Packet r = c.expect(381, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		assertEquals(synctype, r.body.getInt());
		assertEquals(headmac, r.body.getLong());
	}

	@Test
	public void sameModeHeadSendsThePositionsOfItsProgram() throws Exception {
		// the head sends its one-off shot only for a program already playing when the mode begins
		assertTrue(waitFor(() -> McSvrActivity.getPlayer().getMcvCount() > 0, 5000));
		sameMode(pc(), 1, McSvrActivity.m_mcid64);
		Packet p = pc().expect(382, 5000);
		assertNotNull(p);
		assertTrue((p.body.getInt() & 2) != 0);
		p.body.getInt();
		assertEquals(McSvrActivity.m_mcid64, p.body.getLong());
		// the sync packet inside: head, tag, frame, itemcount, itemsize, mcvcount, usage, tick, res
		p.body.position(16 + 8 + 4 + 8 + 8);
		int mcvcount = p.body.getInt();
		assertTrue((p.body.getInt() & 1) != 0); // a shot: members start from it
		p.body.position(p.body.position() + 12);
		assertEquals(1, mcvcount);
		p.body.getInt();
		assertEquals(0, p.body.getInt());
		assertEquals("prog1", getString(p.body, 100));
		assertTrue(read("config.xml").contains("syncSameType0=\"1\""));
	}

	@Test
	public void sameModeMemberPlaysTheProgramTheHeadNames() throws Exception {
		long head = McSvrActivity.m_mcid64 + 1;
		sameMode(pc(), 2, head);
		McvPlayer player = McSvrActivity.getPlayer();
		assertTrue(waitFor(player::ismemberSame, 5000));
		pc().send(382, position(1, head, "prog2"));
		assertTrue(waitFor(() -> "prog2".equals(player.getCurMcv()), 5000));
	}

	/** CM 382: tag, handle, headmac, then the head's sync packet (7008) with one program, slot 0. */
	private static ByteBuffer position(int handle, long head, String mcv) {
		ByteBuffer b = body(16 + 48 + 208);
		b.putInt(2).putInt(handle).putLong(head);
		b.putInt(48 + 208).putShort((short) 7008).putShort((short) 7777);
		b.putInt(0).putLong(100).putInt(0).putInt(0).putInt(1).putInt(1).putLong(0).putInt(0);
		b.putInt(0).putInt(0);
		putString(b, mcv, 100);
		return b;
	}

	/** A sync-copy packet as the head sends it; over TCP the harness's head carries cmd in its low half. */
	private static ByteBuffer copyDir(int vertag, String path) {
		ByteBuffer b = body(24 + 400);
		b.putInt(0).putInt(1).putInt(vertag).putInt(0).putLong(0);
		putString(b, path, 200);
		return b;
	}

	@Test
	public void sameModeMemberStoresAProgramTheHeadCopies() throws Exception {
		sameMode(pc(), 2, McSvrActivity.m_mcid64 + 1);
		assertTrue(waitFor(McSvrActivity.getPlayer()::ismemberSame, 5000));
		String dir = file("prog9").getPath();

		pc().send(7020, copyDir(260, dir));
		assertEquals(3, reply(7021)); // other copy version
		pc().send(7020, copyDir(261, dir));
		assertEquals(0, reply(7021));
		assertTrue(file("prog9").isDirectory());

		byte[] data = PROG2.getBytes(StandardCharsets.UTF_8);
		ByteBuffer begin = body(24 + 400);
		begin.putInt(0).putInt(1).putLong(data.length).putLong(1700000000000L);
		putString(begin, dir + "/mcv.xml", 200);
		pc().send(7022, begin);
		assertEquals(0, reply(7023));
		pc().send(7024, body(16 + data.length).putInt(0).putInt(1).putInt(0).putInt(data.length).put(data));
		assertEquals(0, reply(7025));
		pc().send(7024, body(16).putInt(2).putInt(1).putInt(1).putInt(0));
		assertEquals(0, reply(7025));
		assertEquals(PROG2, read("prog9/mcv.xml"));
		assertEquals(1700000000000L, file("prog9/mcv.xml").lastModified());
	}

	private int reply(int cmd) throws Exception {
		Packet r = pc().expect(cmd, 5000);
		assertNotNull(r);
		return r.body.getInt();
	}

	@Test
	public void syncCopyNeedsTheProgramAndMembers() throws Exception {
		pc().send(472, syncCopy("nope"));
		assertEquals(1, reply(472));
		pc().send(472, syncCopy("prog1"));
		assertEquals(2, reply(472));
	}

	private static ByteBuffer syncCopy(String mcv) {
		ByteBuffer b = body(404).putInt(0);
		putString(b, mcv, 200);
		return b;
	}

	@Test
	public void headCopiesAProgramToItsMembers() throws Exception {
		sameMode(pc(), 1, McSvrActivity.m_mcid64);
		assertTrue(waitFor(McSvrActivity::isSyncHeadSame, 5000));
		Pc other = new Pc(McSvrActivity.SVR_PORT);
		try {
			other.send(472, syncCopy("prog1"));
			// answer as the one member, on the connection that set the same mode
			java.util.HashMap<String, ByteArrayOutputStream> got = new java.util.HashMap<>();
			ByteArrayOutputStream cur = null;
			Packet done = null;
			long end = System.currentTimeMillis() + 15000;
			while (done == null && System.currentTimeMillis() < end) {
				Packet p = pc().in.poll();
				if (p != null && p.cmd >= 7020 && p.cmd <= 7024) {
					if (p.cmd == 7022) {
						p.body.position(24);
						got.put(getString(p.body, 200), cur = new ByteArrayOutputStream());
					} else if (p.cmd == 7024) {
						p.body.position(12);
						cur.write(p.body.array(), 16, p.body.getInt());
					}
					pc().send(p.cmd + 1, body(8).putInt(0).putInt(2));
				}
				for (Packet q; (q = other.in.poll()) != null;)
					if (q.cmd == 472)
						done = q;
				idle(5);
			}
			assertNotNull(done);
			assertEquals(0, done.body.getInt());
			assertArrayEquals(PROG1.getBytes(StandardCharsets.UTF_8), got.get(file("prog1/mcv.xml").getPath()).toByteArray());
		} finally {
			other.close();
		}
	}

	@Test
	public void memberRankingListCountsEveryRowTheHeadSent() throws Exception {
		assertTrue(waitFor(g::ismember, 5000));
		McvListData d = new McvListData(null);
		d.setDataSourceType("rank");
		d.setDataFromType("sh");
		McvListData.TDataField f = new McvListData.TDataField();
		f.name = "prod_name";
		d.setDataField(new McvListData.TDataField[] { f }, 1);
		d.putValue("sh0", 0, "A");
		d.putValue("sh1", 0, "B");
		assertEquals(2, d.getRowCount());
	}

	/** A head sends a chunk again when a reply is lost: the member writes chunk 0 once. */
	@Test
	public void sameModeMemberWritesAChunkSentAgainOnce() throws Exception {
		memberBeginsFileInProg9("d.txt", 6);
		for (String[] c : new String[][] { { "0", "abc" }, { "0", "abc" }, { "1", "def" } }) {
			onSyncChannel(7024, body(19).putInt(0).putInt(1).putInt(Integer.parseInt(c[0])).putInt(3)
					.put(c[1].getBytes(StandardCharsets.US_ASCII)));
			idle(100);
		}
		onSyncChannel(7024, body(16).putInt(2).putInt(1).putInt(2).putInt(0));
		assertTrue(waitFor(() -> file("prog9/d.txt").lastModified() == 1700000000000L, 5000));
		assertEquals("abcdef", read("prog9/d.txt"));
	}
}
