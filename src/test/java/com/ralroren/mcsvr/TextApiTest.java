package com.ralroren.mcsvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Discovery and the text-command API (UDP 6900, raw TCP 6900, packet 620), and the serial port:
 * userconfig.xml actions on COM bytes and keys, COM text commands and the pass-through to the
 * local bridge (UDP 127.0.0.1:7100).
 */
public class TextApiTest extends McSvrHarness {
	@Rule
	public TestName name = new TestName();

	private static final String USERCONFIG = "<userconfig>\n"
			+ "  <main user=\"test\" ctrl=\"\" defaultmcv=\"prog2\" retmode=\"0\"/>\n"
			+ "  <com speed=\"9600\" bits=\"8\" parity=\"N\" stop=\"1\"/>\n"
			+ "  <cmd format=\"0\" maxlen=\"16\" datalen=\"2\" timeout=\"100\">\n"
			+ "    <action cmd=\"PlayMcv\" code=\"0xA0,0x01\" mcv=\"prog1\"/>\n"
			+ "    <action cmd=\"PlayMcv\" kb=\"F1\" mcv=\"prog2\"/>\n"
			+ "    <action cmd=\"SetHdmiInOutMode\" kb=\"F2\" mode=\"1\"/>\n"
			+ "  </cmd>\n"
			+ "  <hdmiin default_outmode=\"2\">\n"
			+ "    <outmode outtype=\"full\" mode=\"1\" x1=\"0\" y1=\"0\" w=\"256\" h=\"128\"/>\n"
			+ "    <outmode outtype=\"win\" mode=\"2\" x1=\"10\" y1=\"20\" w=\"100\" h=\"50\"/>\n"
			+ "  </hdmiin>\n</userconfig>\n";

	@Override
	protected void prepare() throws Exception {
		write("prog2/mcv.xml", PROG1.replace("name=\"Hello\"", "name=\"Second\""));
		write("config.xml", "<config defaultMcv=\"prog1\" LedName=\"\u5c4f\u4e00\" config_width=\"256\" config_height=\"128\"/>");
		if (name.getMethodName().startsWith("com"))
			write("userconfig.xml", USERCONFIG);
		if (name.getMethodName().equals("comCodeType3PicksFromTheListByBits"))
			write("userconfig.xml", "<userconfig><main defaultmcv=\"\"/><cmd format=\"0\">"
					+ "<action cmd=\"PlayMcv\" codetype=\"3\" codepos=\"8,9\" mcv=\"prog1|prog2|default\"/>"
					+ "</cmd></userconfig>");
		if (name.getMethodName().equals("comSectionWithoutParityStillLoads"))
			write("userconfig.xml", USERCONFIG.replace(" parity=\"N\"", ""));
		if (name.getMethodName().equals("comCodeType2WithoutProgramKeepsUdpAlive"))
			write("userconfig.xml", "<userconfig><main defaultmcv=\"\"/><cmd format=\"0\">"
					+ "<action cmd=\"SetHdmiInOutMode\" codetype=\"2\" codepos=\"8\" mode=\"1\"/>"
					+ "</cmd></userconfig>");
		if (name.getMethodName().equals("comFirstLoopKeyTakesTheEntryAfterTheLoop"))
			write("userconfig.xml", "<userconfig><main defaultmcv=\"\"/><cmd format=\"0\">"
					+ "<action cmd=\"SetHdmiInOutMode\" kb=\"F2\" mode=\"0\"/></cmd><hdmiin>"
					+ "<outmode outtype=\"loop\" mode=\"0\"/><outmode outtype=\"full\" mode=\"1\" w=\"256\" h=\"128\"/>"
					+ "<outmode outtype=\"win\" mode=\"2\" w=\"100\" h=\"50\"/></hdmiin></userconfig>");
	}

	/** Settings live in statics that outlast the activity: give the next test the defaults again. */
	@After
	public void resetSettings() {
		McSvrActivity.m_LedName = "";
		McSvrActivity.m_config_width = 0;
		McSvrActivity.m_config_height = 0;
		McSvrActivity.mApIP = "";
		McSvrActivity.m_TmpIP77 = "";
		McSvrActivity.m_listenCom = 0;
		McSvrActivity.m_IsStartHdmiIn = 0;
		MgrRecv.mIsNeedCmdRet = 0;
		MgrRecv.userCom = new UserCom();
	}

	// ---- G1 discovery

	/** 1001 is answered with the name and remembers a phone; 4001 from the same subnet gets the box's facts. */
	@Test
	public void discoveryAndScanAnswerTheAsker() throws Exception {
		assertEquals("cmd=1002;name=\u5c4f\u4e00;ap=", udp("cmd=1001;", 5000));
		assertTrue(McSvrActivity.m_mcvSvr.mMgrRecv.isPhoneClient("127.0.0.1"));

		McSvrActivity.mApIP = "127.0.0.1"; // the asker is on the box's own subnet: answer it, not the LAN
		String r = udp("cmd=4001;", 5000);
		assertNotNull(r);
		assertTrue(r, r.startsWith("cmd=4002;name=\u5c4f\u4e00;mcv=prog1;ver=" + McSvrActivity.m_ver
				+ ";width=256;height=128;tag=2;"));
		assertTrue(r, r.contains(";mac=" + McSvrActivity.m_mcid64 + ";"));
	}

	/** 2001 answers only the box's own mcid; from another subnet it first takes a temporary .77 address. */
	@Test
	public void getIpByMcidAnswersOnlyItsOwnMcid() throws Exception {
		assertNull(udp("cmd=2001;mcid=" + (McSvrActivity.m_mcid64 + 1) + ";", 1000));
		assertEquals("cmd=2002;name=\u5c4f\u4e00", udp("cmd=2001;mcid=" + McSvrActivity.m_mcid64 + ";", 8000));
		assertEquals("127.0.0.77", McSvrActivity.m_TmpIP77);
	}

	// ---- G2 text commands

	/** UDP 7600: Get* answer the sender, others act; several commands may share one datagram. */
	@Test
	public void udpCommandsPlayAndAnswer() throws Exception {
		assertEquals("do=GetVer;ver=" + McSvrActivity.m_ver, udp("cmd=7600;do=GetVer;", 5000));

		assertNull(udp("cmd=7600;action=PlayMcv;mcv=prog2;default=1;", 500));
		// the program plays before it is made the default and saved
		assertTrue(waitFor(() -> "prog2".equals(McSvrActivity.m_curMcv)
				&& read("config.xml").contains("defaultMcv=\"prog2\""), 5000));
		assertEquals("prog2", McSvrActivity.m_defaultMcv);
		assertTrue(read("config.xml").contains("defaultMcv=\"prog2\""));

		assertEquals("prog2", udp("cmd=7600;do=SetLedName;name=\"Hall; east\";cmd=7600;do=GetMcv;", 5000));
		assertEquals("Hall; east", McSvrActivity.m_LedName);

		String info = udp("cmd=7600;do=GetBoxInfo;", 5000);
		assertNotNull(info);
		assertTrue(info, info.startsWith("do=GetBoxInfo;name=Hall; east;w=256;h=128;ver=" + McSvrActivity.m_ver + ";"));
	}

	/** GetBoxInfo's disk follows the folder's disk: the start takes its figures again, as StatFs reads them on a device. */
	@Test
	public void boxInfoDiskFollowsTheDisk() throws Exception {
		ShadowStatFs.registerStats(MCPATH, 1, 0, 0); // a figure gone stale
		idle(1100);
		String info = udp("cmd=7600;do=GetBoxInfo;", 5000);
		assertEquals(MCPATH.getUsableSpace() / 1000000, Long.parseLong(info.replaceAll(".*;disk=(\\d+);.*", "$1")), 100);
	}

	/** SetNeedRet makes every other command answer; DelMcv removes the folder and the default; list paging. */
	@Test
	public void udpReturnModeDeleteAndProgramList() throws Exception {
		assertEquals("do=SetNeedRet;ret=0;cmdcount=1;", udp("cmd=7600;do=SetNeedRet;retmode=1;", 5000));
		assertEquals("do=DelMcv;ret=0;cmdcount=1;", udp("cmd=7600;do=DelMcv;mcv=prog1;", 5000));
		assertFalse(file("prog1").exists());
		assertEquals("", McSvrActivity.m_defaultMcv);
		assertNull(udp("cmd=7600;do=SetNeedRet;retmode=0;", 500));

		write("prog3/mcv.xml", PROG1);
		assertEquals("do=GetMcvCount;count=2", udp("cmd=7600;do=GetMcvCount;", 5000));
		String list = udp("cmd=7600;do=GetMcvList;begin=1;count=5;", 5000);
		assertTrue(list, list.equals("do=GetMcvList;begin=1;count=1;end=1;mcvlist=prog2")
				|| list.equals("do=GetMcvList;begin=1;count=1;end=1;mcvlist=prog3"));
	}

	/** Raw TCP 6900 answers in GBK until a command switches it to UTF-8. */
	@Test
	public void tcpTextPortAnswersInItsCharset() throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), McSvrActivity.TCPCTRL_PORT)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write("cmd=7600;do=GetBoxInfo".getBytes(StandardCharsets.US_ASCII));
			assertTrue(readText(s.getInputStream(), Charset.forName("GBK")).startsWith("do=GetBoxInfo;name=\u5c4f\u4e00;"));
			s.getOutputStream().write("cmd=7600;charset=UTF8;cmd=7600;do=GetBoxInfo".getBytes(StandardCharsets.US_ASCII));
			assertTrue(readText(s.getInputStream(), StandardCharsets.UTF_8).startsWith("do=GetBoxInfo;name=\u5c4f\u4e00;"));
		}
	}

	/** 620 carries one text command; 621 answers a command that has a value, tag 0 only. */
	@Test
	public void tcpCmdPacketAnswersWith621() throws Exception {
		pc().send(620, tcpCmd(1, "cmd=7600;do=GetVer"));
		pc().send(620, tcpCmd(0, "cmd=7600;do=StopMcv"));
		pc().send(620, tcpCmd(0, "cmd=7600;do=GetVer"));
		Packet r = pc().expect(621, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		assertEquals("do=GetVer;ver=" + McSvrActivity.m_ver, getString(r.body, 400));
		assertNull(pc().expect(621, 500));
		assertEquals("", McSvrActivity.m_curMcv);
	}

	// ---- K1 serial port

	/**
	 * userconfig.xml: its default program and HDMI-in output mode apply at the start; COM codes and
	 * keys run their actions.
	 */
	@Test
	public void comConfigDefaultCodesAndKeys() throws Exception {
		assertEquals("prog2", McSvrActivity.m_defaultMcv);
		assertEquals(2, McSvrActivity.m_IsStartHdmiIn);
		assertTrue(waitFor(() -> "prog2".equals(McSvrActivity.m_curMcv), 5000));

		try (DatagramSocket bridge = new DatagramSocket()) {
			sendTo(bridge, McSvrActivity.UDP_PORT, 0xC1, 0x98, 0x06, 0x02, 0xA0, 0x02); // no action has this code
			idle(500);
			assertEquals("prog2", McSvrActivity.m_curMcv);
			sendTo(bridge, McSvrActivity.UDP_PORT, 0xC1, 0x98, 0x06, 0x02, 0xA0, 0x01);
			assertTrue(waitFor(() -> "prog1".equals(McSvrActivity.m_curMcv), 5000));
		}
		udp("cmd=7600;do=KeyEvent;key=59;event=0;", 300);
		idle(300);
		assertEquals("prog1", McSvrActivity.m_curMcv);
		udp("cmd=7600;do=KeyEvent;key=59;event=1;", 300);
		assertTrue(waitFor(() -> "prog2".equals(McSvrActivity.m_curMcv), 5000));
		udp("cmd=7600;do=KeyEvent;key=60;event=1;", 300);
		assertTrue(waitFor(() -> McSvrActivity.m_IsStartHdmiIn == 1, 3000));
	}

	/** codetype 3: the listed bits (last = bit 0) index the program list; "default" plays the default. */
	@Test
	public void comCodeType3PicksFromTheListByBits() throws Exception {
		try (DatagramSocket bridge = new DatagramSocket()) {
			sendTo(bridge, McSvrActivity.UDP_PORT, 0xC1, 0x98, 0x06, 0x02, 0x00, 0x02);
			assertTrue(waitFor(() -> "prog2".equals(McSvrActivity.m_curMcv), 5000));
			sendTo(bridge, McSvrActivity.UDP_PORT, 0xC1, 0x98, 0x06, 0x02, 0xFF, 0x03); // index 3: no such entry
			idle(500);
			assertEquals("prog2", McSvrActivity.m_curMcv);
			sendTo(bridge, McSvrActivity.UDP_PORT, 0xC1, 0x98, 0x06, 0x02, 0x00, 0x01);
			assertTrue(waitFor(() -> "prog1".equals(McSvrActivity.m_curMcv), 5000));
		}
	}

	/** A com section without parity: the rest of userconfig.xml still applies. */
	@Test
	public void comSectionWithoutParityStillLoads() throws Exception {
		assertEquals("prog2", McSvrActivity.m_defaultMcv);
		assertTrue(waitFor(() -> "prog2".equals(McSvrActivity.m_curMcv), 5000));
	}

	/** A codetype 2 entry that names no program ignores the packet; UDP 6900 still answers after it. */
	@Test
	public void comCodeType2WithoutProgramKeepsUdpAlive() throws Exception {
		try (DatagramSocket bridge = new DatagramSocket()) {
			sendTo(bridge, McSvrActivity.UDP_PORT, 0xC1, 0x98, 0x06, 0x02, 0x00, 0x01);
		}
		assertEquals("do=GetVer;ver=" + McSvrActivity.m_ver, udp("cmd=7600;do=GetVer;", 5000));
	}

	/** The first loop key, before any mode was set, gives the entry after the loop entry. */
	@Test
	public void comFirstLoopKeyTakesTheEntryAfterTheLoop() throws Exception {
		udp("cmd=7600;do=KeyEvent;key=60;event=1;", 300);
		assertTrue(waitFor(() -> McSvrActivity.m_IsStartHdmiIn != 0, 3000));
		assertEquals(1, McSvrActivity.m_IsStartHdmiIn);
	}

	/** COM text commands answer the bridge; 474 writes bytes to the port and, in listen mode, echoes them to the PC. */
	@Test
	public void comTextPassThroughAndListenMode() throws Exception {
		try (DatagramSocket bridge = new DatagramSocket(new InetSocketAddress("127.0.0.1", 7100))) {
			bridge.setSoTimeout(20);
			byte[] text = "cmd=7600;do=GetVer".getBytes(StandardCharsets.US_ASCII);
			byte[] d = new byte[4 + text.length];
			d[0] = (byte) 0xC1;
			d[1] = (byte) 0x98;
			System.arraycopy(text, 0, d, 4, text.length);
			bridge.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), McSvrActivity.UDP_PORT));
			assertEquals("cmd=120;value=\"do=GetVer;ver=" + McSvrActivity.m_ver + "\"",
					new String(receive(bridge), StandardCharsets.US_ASCII));

			pc().send(474, body(19).putInt(4).putInt(3).putInt(0).putInt(0).put(new byte[] { 1, 2, 3 }));
			assertEquals(Arrays.toString(new byte[] { (byte) 0xC1, (byte) 0x98, 0, 0, 1, 2, 3 }),
					Arrays.toString(receive(bridge)));
			ByteBuffer wrapped = body(74).putInt(0).put(new byte[40]).putInt(26); // 1110 envelope
			wrapped.putInt(26).putInt(474).putInt(4).putInt(2).putInt(0).putInt(0).put(new byte[] { 4, 5 });
			pc().send(1110, wrapped);
			assertEquals(Arrays.toString(new byte[] { (byte) 0xC1, (byte) 0x98, 0, 0, 4, 5 }),
					Arrays.toString(receive(bridge)));

			pc().send(474, body(16).putInt(1).putInt(0).putInt(0).putInt(0));
			assertTrue(waitFor(() -> McSvrActivity.m_listenCom == 1, 3000));
			sendTo(bridge, McSvrActivity.UDP_PORT, 0xC1, 0x98, 0x06, 0x02, 0xA0, 0x01);
			Packet echo = pc().expect(474, 5000);
			assertNotNull(echo);
			assertEquals(0, echo.body.getInt());
			assertEquals(2, echo.body.getInt());
			assertEquals((byte) 0xA0, echo.body.get(16));
			assertEquals(1, echo.body.get(17));
			assertEquals("prog2", McSvrActivity.m_curMcv); // listen mode 1 only echoes
		}
	}

	// ---- helpers

	private static ByteBuffer tcpCmd(int tag, String cmd) {
		ByteBuffer b = body(812).putInt(tag).putInt(0).putInt(0);
		putString(b, cmd, 400);
		return b;
	}

	private static void sendTo(DatagramSocket s, int port, int... bytes) throws IOException {
		byte[] d = new byte[bytes.length];
		for (int i = 0; i < d.length; i++)
			d[i] = (byte) bytes[i];
		s.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), port));
	}

	/** The next datagram on s (whose timeout is short) while the main looper runs; fails after 5 s. */
	private byte[] receive(DatagramSocket s) throws Exception {
		byte[] buf = new byte[2048];
		long end = System.nanoTime() + 5000 * 1000000L;
		while (System.nanoTime() < end) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				s.receive(p);
				return Arrays.copyOf(p.getData(), p.getLength());
			} catch (SocketTimeoutException e) {
				idle(10);
			}
		}
		throw new AssertionError("nothing arrived");
	}

	/** One GetBoxInfo reply of the TCP command port: it ends with its last field, "df='...'". */
	private static String readText(InputStream in, Charset cs) throws IOException {
		byte[] b = new byte[4096];
		int n = 0;
		while (true) {
			int k = in.read(b, n, b.length - n);
			if (k < 0)
				throw new IOException("closed");
			n += k;
			String s = new String(b, 0, n, cs);
			if (s.endsWith("'") && s.contains(";df="))
				return s;
		}
	}

	private static String read(String rel) {
		try {
			return new String(Files.readAllBytes(file(rel).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/** Raw TCP 6900 also reads the commands in its charset once a command switched it to UTF-8. */
	@Test
	public void tcpTextPortReadsInItsCharset() throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), McSvrActivity.TCPCTRL_PORT)) {
			s.getOutputStream().write("cmd=7600;charset=UTF8;".getBytes(StandardCharsets.US_ASCII));
			idle(500);
			s.getOutputStream().write("cmd=7600;do=SetLedName;name=\u5c4f\u4e8c".getBytes(StandardCharsets.UTF_8));
			assertTrue(waitFor(() -> "\u5c4f\u4e8c".equals(McSvrActivity.m_LedName), 5000));
		}
	}

	/** DelMcv without a name deletes the program playing, which then stops. */
	@Test
	public void udpDeleteWithoutNameStopsTheProgramPlaying() throws Exception {
		assertTrue(waitFor(() -> "prog1".equals(McSvrActivity.m_curMcv), 5000));
		udp("cmd=7600;do=DelMcv;", 300);
		assertFalse(file("prog1").exists());
		assertTrue(waitFor(() -> McSvrActivity.m_curMcv.isEmpty(), 5000));
	}
}
