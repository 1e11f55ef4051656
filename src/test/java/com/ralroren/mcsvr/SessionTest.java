package com.ralroren.mcsvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * Control sessions: the PC software connects, says hello and lists the programs; the operation
 * password; the box dialling a host (work mode 1) and logging in to a home server; the 616 and 1110
 * envelopes.
 */
public class SessionTest extends McSvrHarness {
	@Rule
	public TestName name = new TestName();
	/** The host of hostLinkFromConfigNeedsNoPasswordAndTimesOut, listening before the start. */
	private Peer mHost;

	@Override
	protected void prepare() throws Exception {
		String extra = "";
		switch (name.getMethodName()) {
		case "operationPasswordGatesEachSession":
			extra = " pwd=\"1234\"";
			break;
		case "hostLinkFromConfigNeedsNoPasswordAndTimesOut":
			mHost = new Peer();
			extra = " pwd=\"1234\" WorkMode=\"1\" HostAddr=\"127.0.0.1\" HostPort=\"" + mHost.port() + "\"";
			break;
		case "leavingWorkModeOneClosesTheHostLink":
			mHost = new Peer();
			extra = " WorkMode=\"1\" HostAddr=\"127.0.0.1\" HostPort=\"" + mHost.port() + "\"";
			break;
		case "peerToPeerModeStartsTheLinkButFindsNoPeer":
			extra = " WorkMode=\"2\" ppsvr=\"127.0.0.1\" ppid=\"box1\"";
			break;
		case "homeServerLoginFromDebugCommand":
			extra = " HomeType=\"1\" mcid=\"ABC123\"";
			break;
		case "homeServerHearsThePlayTimeOfOrderPrograms":
			mHost = new Peer();
			extra = " HomeType=\"1\" mcid=\"ABC123\" HomeAddr=\"127.0.0.1\" HomePort=\"" + mHost.port()
					+ "\" playMcvMode=\"1\"";
			write("prog2/mcv.xml", PROG1.replace("playtime=\"10\"", "playtime=\"1\""));
			write("prog3/mcv.xml", PROG1.replace("playtime=\"10\"", "playtime=\"4\""));
			write("playlist.txt", "prog2|orderid=A123\nprog3\n");
			break;
		}
		write("config.xml", "<config defaultMcv=\"prog1\" LedName=\"Box1\" config_width=\"256\" config_height=\"128\""
				+ extra + "/>");
	}

	/** Settings live in statics that outlast the activity: give the next test the defaults again. */
	@After
	public void resetSettings() throws IOException {
		if (mHost != null)
			mHost.close();
		McSvrActivity.m_LedName = "";
		McSvrActivity.m_config_width = 0;
		McSvrActivity.m_config_height = 0;
		McSvrActivity.m_pwd = "";
		McSvrActivity.m_mcid = "";
		McSvrActivity.m_WorkMode = 0;
		McSvrActivity.m_HostAddr = "";
		McSvrActivity.m_HostPort = McSvrActivity.SVR_PORT;
		McSvrActivity.m_InTestWordkMode = 0;
		McSvrActivity.m_ppsvr = "";
		McSvrActivity.m_ppid = "";
		McSvrActivity.m_HomeAddr = "";
		McSvrActivity.m_HomePort = 0;
		McSvrActivity.m_HomeType = 0;
		McSvrActivity.m_ConnectHomeState = 0;
		McPlayListMgr.m_playMcvMode = 0;
		McPlayListMgr.m_playmcvList = null;
	}

	@Test
	public void helloIsAnsweredWithVersionAndCurrentProgram() throws Exception {
		pc().send(300, null);
		Packet hello = pc().expect(300, 5000);
		assertNotNull(hello);
		assertEquals(88, hello.body.capacity());
		Packet cur = pc().expect(312, 5000);
		assertNotNull(cur);
		assertEquals("prog1", getString(cur.body, 200));
		assertEquals("Hello", getString(cur.body, 40));
	}

	@Test
	public void programListNamesEachProgramFolder() throws Exception {
		pc().send(310, body(4).putInt(1));
		Packet list = pc().expect(310, 5000);
		assertNotNull(list);
		assertEquals(3, list.body.getInt());
		assertEquals(1, list.body.getInt());
		int chars = list.body.getInt();
		byte[] d = new byte[chars * 2];
		list.body.get(d);
		String text = new String(d, StandardCharsets.UTF_16LE);
		assertTrue(text, text.startsWith("prog1?373?") && text.endsWith("?Hello|"));
	}

	/** A1: TestLed describes the screen and records the client; TestNet answers at most once in 4 s. */
	@Test
	public void testLedDescribesTheScreenAndTestNetIsRateLimited() throws Exception {
		pc().send(315, body(20).putInt(1).putInt(1).putInt(5).putLong(0x112233445566L));
		Packet led = pc().expect(315, 5000);
		assertNotNull(led);
		assertEquals(792, led.body.capacity());
		assertEquals(McSvrActivity.m_ver, led.body.getInt());
		assertEquals(256, led.body.getInt());
		assertEquals(128, led.body.getInt());
		assertEquals("Box1", getString(led.body, 40));
		assertEquals("prog1", getString(led.body, 40));
		assertEquals(30322, led.body.getInt());
		assertEquals(0x02, led.body.getInt() & 0x03); // no password set
		ClientThread c = serverClient();
		assertEquals(1, c.clienttype);
		assertEquals(5, c.clientver);
		assertEquals(0x112233445566L, c.clientmac);

		pc().send(320, null);
		pc().send(320, null);
		assertNotNull(pc().expect(320, 5000));
		assertNull(pc().expect(320, 1000));
	}

	/** A1: a packet may be 8 to 81920 bytes long; a length outside ends the connection. */
	@Test
	public void packetLengthOutsideBoundsEndsTheConnection() throws Exception {
		pc().send(320, body(81912));
		assertNotNull(pc().expect(320, 5000));
		for (int len : new int[] { 7, 81921 }) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), McSvrActivity.SVR_PORT)) {
				s.setSoTimeout(5000);
				s.getOutputStream().write(new byte[] { (byte) len, (byte) (len >> 8), (byte) (len >> 16), 0, 64, 1, 0, 0 });
				assertEquals(-1, s.getInputStream().read());
			}
		}
	}

	/** A2: with a password set only a few commands pass until the session gives it; set is saved. */
	@Test
	public void operationPasswordGatesEachSession() throws Exception {
		pc().send(310, body(4).putInt(1));
		Packet refused = pc().expect(357, 5000);
		assertNotNull(refused);
		assertEquals(0, refused.body.getInt());
		assertEquals(2, refused.body.getInt());
		assertNotNull(pc().expect(319, 5000));
		assertNull(pc().expect(310, 500));

		assertEquals(1, pwd(0, "4321").body.getInt(4)); // wrong
		assertEquals(1, pwd(2, "9999").body.getInt(4)); // set needs a verified session
		assertEquals(0, pwd(0, "1234").body.getInt(4));
		pc().send(310, body(4).putInt(1));
		assertNotNull(pc().expect(310, 5000));
		Packet query = pwd(1, "");
		query.body.position(12);
		assertEquals("1234", getString(query.body, 20));
		assertEquals(0, pwd(2, "5678").body.getInt(4));
		assertTrue(read("config.xml").contains("pwd=\"5678\""));

		// another session starts unverified; TestLed tells it a password is set
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), McSvrActivity.SVR_PORT)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(new byte[] { 8, 0, 0, 0, 59, 1, 0, 0 }); // 315
			ByteBuffer h = ByteBuffer.wrap(readN(s.getInputStream(), 8)).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals(800, h.getInt());
			assertEquals(315, h.getInt());
			ByteBuffer led = ByteBuffer.wrap(readN(s.getInputStream(), 792)).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals(1, led.getInt(176) & 1);
		}
	}

	/** A3: packet 318 sets work mode 1; the box dials the host and serves it the PC protocol. */
	@Test
	public void setSvrAddrMakesTheBoxDialTheHost() throws Exception {
		try (Peer host = new Peer()) {
			ByteBuffer b = body(212).putInt(1);
			putString(b, "127.0.0.1", 100);
			b.putInt(host.port()).putInt(1); // test only: not saved
			pc().send(318, b);
			Packet r = pc().expect(318, 5000);
			assertNotNull(r);
			assertEquals(0, r.body.getInt());
			assertEquals(1, McSvrActivity.m_InTestWordkMode);
			assertTrue(read("config.xml").contains("WorkMode=\"0\""));

			b.putInt(208, 0);
			pc().send(318, b);
			assertNotNull(pc().expect(318, 5000));
			assertTrue(read("config.xml").contains("WorkMode=\"1\""));
			assertTrue(read("config.xml").contains("HostPort=\"" + host.port() + "\""));

			assertTrue("the box did not dial the host", host.accept(15000));
			// the dialled link announces the box (480): a player box, its MAC
			Packet info = host.expect(5000, 480);
			assertNotNull(info);
			assertEquals(pt.CLIENT_PlayerBox, info.body.getInt(4));
			assertEquals(McSvrActivity.m_mcid64, info.body.getLong(12));
			host.send(300, body(0));
			assertNotNull(host.expect(5000, 300));
			assertTrue(McSvrActivity.m_clientSocket.m_IsHostConnect);
		}
	}

	/**
	 * A3: a host link set in config.xml is dialled at the start and needs no operation password;
	 * A1: the box drops a host link that stays silent past its keep-alive time (20 s + 5 s).
	 */
	@Test
	public void hostLinkFromConfigNeedsNoPasswordAndTimesOut() throws Exception {
		assertTrue("the box did not dial the host", mHost.accept(15000));
		mHost.send(310, body(4).putInt(1));
		Packet p = mHost.expect(5000, 310, 357);
		assertNotNull(p);
		assertEquals(310, p.cmd);

		ClientThread link = McSvrActivity.m_clientSocket;
		link.m_dwLastRecvTick = System.currentTimeMillis() - 26000;
		assertTrue(waitFor(() -> mHost.closed, 5000));
		assertTrue(McSvrActivity.m_clientSocket != link);
	}

	/** A3: 318 back to work mode 0 ends the host link: the host sees it closed. */
	@Test
	public void leavingWorkModeOneClosesTheHostLink() throws Exception {
		assertTrue("the box did not dial the host", mHost.accept(15000));
		pc().send(318, body(212).putInt(0).position(212));
		assertNotNull(pc().expect(318, 5000));
		assertTrue(waitFor(() -> mHost.closed, 5000));
		assertNull(McSvrActivity.m_clientSocket);
	}

	/** A3: work mode 2 starts the peer-to-peer link; with no peer to open the attempt ends unlinked. */
	@Test
	public void peerToPeerModeStartsTheLinkButFindsNoPeer() throws Exception {
		Field f = McSvrActivity.class.getDeclaredField("mConnectHost");
		f.setAccessible(true);
		assertTrue(waitFor(() -> {
			try {
				ConnectThread t = (ConnectThread) f.get(McSvrActivity.m_mcvSvr);
				return t != null && t.IsEnd();
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}, 5000));
		idle(300);
		assertNull(McSvrActivity.m_clientSocket);
		assertNotNull(ClientThread.m_Cnnt);
	}

	/** A4: "home addr= port=" (Debug 330) links the box to a home server, which it logs in to (6101). */
	@Test
	public void homeServerLoginFromDebugCommand() throws Exception {
		try (Peer home = new Peer()) {
			ByteBuffer b = body(204).putInt(0);
			putString(b, "home addr=127.0.0.1 port=" + home.port(), 100);
			pc().send(330, b);
			assertNotNull(pc().expect(319, 5000));
			assertTrue(read("config.xml").contains("HomePort=\"" + home.port() + "\""));

			assertTrue("the box did not dial the home server", home.accept(15000));
			Packet login = home.expect(5000, 6101);
			assertNotNull(login);
			assertEquals(148, login.body.capacity());
			assertEquals(0, login.body.getInt());
			assertEquals(1, login.body.getInt());
			assertEquals("ABC123", getString(login.body, 20));
			assertEquals("65069", getString(login.body, 20)); // |(sum of the id's chars) ^ 0xff71|
			assertEquals(McSvrActivity.m_ver, login.body.getInt());
			assertEquals(256, login.body.getInt());
			assertEquals(128, login.body.getInt());
			assertEquals(2, McSvrActivity.m_ConnectHomeState);

			home.send(6101, body(4).putInt(1));
			assertTrue(waitFor(() -> homeClient().m_loginstate == 3, 3000));
			home.send(6101, body(4).putInt(0));
			assertTrue(waitFor(() -> homeClient().m_loginstate == 2, 3000));
		}
	}

	/**
	 * A4: an order program (play list entry with orderid) that stops playing tells the home server its play time
	 * (6105: tag, mcid, orderid, seconds); the program without an order (4 s) tells nothing, nor does a later
	 * play of the order's program by hand.
	 */
	@Test
	public void homeServerHearsThePlayTimeOfOrderPrograms() throws Exception {
		assertTrue("the box did not dial the home server", mHost.accept(15000));
		for (int i = 0; i < 2; i++) {
			Packet total = mHost.expect(15000, 6105);
			assertNotNull(total);
			assertEquals(0, total.body.getInt());
			assertEquals("ABC123", getString(total.body, 11));
			assertEquals("A123", getString(total.body, 13));
			int sec = total.body.getInt();
			assertTrue("seconds played: " + sec, sec >= 1 && sec <= 3);
		}
		// the list deleted, a hand play of the order's program is no order: its stop tells nothing
		pc().send(340, body(12).putInt(8).putInt(0).putInt(0));
		ByteBuffer b = body(400);
		putString(b, "prog2", 200);
		pc().send(303, b);
		idle(1000);
		pc().send(303, body(400).position(400));
		assertNull(mHost.expect(3000, 6105));
	}

	/** A5: 1110 carries a packet; the reply comes back inside a 1110 head with tag and handle. */
	@Test
	public void userCmdEnvelopeWrapsTheReply() throws Exception {
		ByteBuffer b = body(56).putInt(77);
		for (int i = 0; i < 40; i++)
			b.put((byte) (i + 1));
		b.putInt(9).putInt(8).putInt(320); // buflen does not match the inner packet: dropped
		pc().send(1110, b);
		assertNull(pc().expect(1110, 1000));

		b.putInt(44, 8);
		pc().send(1110, b);
		Packet r = pc().expect(1110, 5000);
		assertNotNull(r);
		assertEquals(77, r.body.getInt());
		for (int i = 0; i < 40; i++)
			assertEquals(i + 1, r.body.get());
		assertEquals(12, r.body.getInt());
		assertEquals(12, r.body.getInt());
		assertEquals(320, r.body.getInt());
	}

	/** A5: 616 routes a packet; the reply is headed by 618 with the ends swapped and the handle echoed. */
	@Test
	public void packetEnvelopeSwapsEndsAndEchoesHandle() throws Exception {
		ByteBuffer b = envelope(new byte[] { 9, 8, 7, 6, 5, 4 }, 8, 320);
		b.putInt(8).putInt(320);
		pc().send(616, b);
		Packet r = pc().expect(618, 5000);
		assertNotNull(r);
		assertEquals(1, r.body.getInt());
		assertEquals("pc7", getString(r.body, 40));
		assertEquals(2, r.body.getInt());
		r.body.getInt();
		assertEquals(3, r.body.getInt());
		assertEquals("box", getString(r.body, 40));
		r.body.position(184);
		assertEquals(228, r.body.getInt());
		assertEquals(6, r.body.getInt());
		r.body.position(220);
		for (int i = 9; i >= 4; i--)
			assertEquals(i, r.body.get());
		assertEquals(12, r.body.getInt());
		assertEquals(320, r.body.getInt());
	}

	// ---- helpers

	private Packet pwd(int op, String pwd) throws Exception {
		ByteBuffer b = body(52).putInt(op).putInt(0).putInt(0);
		putString(b, pwd, 20);
		pc().send(357, b);
		Packet p = pc().expect(357, 5000);
		assertNotNull(p);
		assertEquals(op, p.body.getInt(0));
		return p;
	}

	static String read(String rel) {
		try {
			return new String(Files.readAllBytes(file(rel).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/** The box's side of the PC connection (the only client of the PC port). */
	private static ClientThread serverClient() throws Exception {
		Field f = McSvrActivity.class.getDeclaredField("mServer");
		f.setAccessible(true);
		return ((ServerThread) f.get(McSvrActivity.m_mcvSvr)).clients.get(0);
	}

	private static ClientThread homeClient() {
		try {
			Field f = McSvrActivity.class.getDeclaredField("mHomeClient");
			f.setAccessible(true);
			return (ClientThread) f.get(McSvrActivity.m_mcvSvr);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A host or home server: accepts the box's call while the main looper runs, then queues its packets. */
	class Peer implements AutoCloseable {
		final ServerSocket server;
		final LinkedBlockingQueue<Packet> in = new LinkedBlockingQueue<>();
		volatile Socket socket;
		volatile boolean closed;

		Peer() throws IOException {
			server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		}

		int port() {
			return server.getLocalPort();
		}

		boolean accept(long ms) throws Exception {
			Thread t = new Thread(() -> {
				try {
					socket = server.accept();
					InputStream is = socket.getInputStream();
					while (true) {
						ByteBuffer h = ByteBuffer.wrap(readN(is, 8)).order(ByteOrder.LITTLE_ENDIAN);
						int len = h.getInt(), cmd = h.getInt();
						in.add(new Packet(cmd & 0xFFFF, readN(is, len - 8)));
					}
				} catch (IOException e) {
					closed = true;
				}
			});
			t.setDaemon(true);
			t.start();
			return waitFor(() -> socket != null, ms);
		}

		void send(int cmd, ByteBuffer b) throws IOException {
			int n = b.position();
			ByteBuffer p = ByteBuffer.allocate(8 + n).order(ByteOrder.LITTLE_ENDIAN);
			p.putInt(8 + n).putInt(cmd).put(b.array(), 0, n);
			OutputStream os = socket.getOutputStream();
			os.write(p.array());
			os.flush();
		}

		/** The next packet that is one of cmds, skipping others; null after ms. */
		Packet expect(long ms, int... cmds) throws Exception {
			AtomicReference<Packet> got = new AtomicReference<>();
			waitFor(() -> {
				for (Packet p; got.get() == null && (p = in.poll()) != null;)
					for (int c : cmds)
						if (p.cmd == c)
							got.set(p);
				return got.get() != null;
			}, ms);
			return got.get();
		}

		@Override
		public void close() throws IOException {
			if (socket != null)
				socket.close();
			server.close();
		}
	}

	private static byte[] readN(InputStream is, int n) throws IOException {
		byte[] b = new byte[n];
		int off = 0;
		while (off < n) {
			int k = is.read(b, off, n - off);
			if (k < 0)
				throw new IOException("closed");
			off += k;
		}
		return b;
	}

	/** A5: a packet inside a 1110 envelope is read where it starts: 413 sets the texts, 410 shows a message box. */
	@Test
	public void textsAndMessageBoxInAnEnvelopeAreReadWhereTheyStart() throws Exception {
		assertTrue(waitFor(() -> McSvrActivity.getActiveMcv() != null, 10000));
		Mcv m = McSvrActivity.getActiveMcv();
		String s = "text1:One";
		ByteBuffer b = body(64 + s.length() * 2).putInt(0).put(new byte[40]).putInt(16 + s.length() * 2);
		b.putInt(16 + s.length() * 2).putInt(413).putInt(0).putInt(s.length()).put(s.getBytes(StandardCharsets.UTF_16LE));
		pc().send(1110, b);
		McvTextBox t = (McvTextBox) m.FindObj("text1");
		assertTrue(waitFor(() -> "One".equals(t.txtlist.get(0).getTxt()), 5000));
		b = body(700).putInt(0).put(new byte[40]).putInt(652).putInt(652).putInt(410);
		b.putInt(0).putInt(800).putInt(200).putInt(100).putInt(20).putInt(0xFFFFFF).putInt(16).putInt(0xFFFFFF).putInt(0);
		putString(b, "Alert", 100);
		b.position(700);
		pc().send(1110, b);
		assertTrue(waitFor(() -> m.msgbox != null && "Alert".equals(m.msgbox.title), 5000));
	}
}
