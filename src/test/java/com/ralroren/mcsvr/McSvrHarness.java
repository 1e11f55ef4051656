package com.ralroren.mcsvr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as McSvrStart does, on a program folder holding one text program ("prog1", the
 * default), and talks to it as the PC software does: TCP packets on 8302, text commands on UDP 6900.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class McSvrHarness {
	/** One program folder for the JVM: McSvrActivity copies the path once, when its class loads. */
	static final File MCPATH = makeFolder();
	static final String PROG1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<mcv name=\"Hello\" version=\"1\" screenwidth=\"256\" screenheight=\"128\">\n"
			+ "  <page id=\"1\" name=\"page1\" backcolor=\"#000000\" playtime=\"10\">\n"
			+ "    <obj objtype=\"McTextBox\" id=\"1\" name=\"text1\" left=\"0\" top=\"0\" width=\"256\" height=\"128\"\n"
			+ "         fontsize=\"32\" fontcolor=\"#FFFFFF\" backcolor=\"#000000\" txt=\"Hello LED\" playtime=\"10\"/>\n"
			+ "  </page>\n</mcv>\n";

	protected ActivityController<McSvrActivity> ac;
	private long mLast;
	private Pc mPc;

	private static File makeFolder() {
		try {
			File f = Files.createTempDirectory("mcdata").toFile();
			McSvrStart.setProgramFolder(f.getAbsolutePath());
			return f;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Lays the folder anew before each test; a test may add files in {@link #prepare()}. */
	@Before
	public void startProgram() throws Exception {
		McSvrStart.setProgramFolder(MCPATH.getAbsolutePath());
		deleteTree(MCPATH);
		MCPATH.mkdirs();
		write("prog1/mcv.xml", PROG1);
		write("config.xml", "<config defaultMcv=\"prog1\"/>");
		prepare();
		ac = McSvrStart.startActivity();
		mLast = System.nanoTime();
		idle(300);
	}

	protected void prepare() throws Exception {
	}

	@After
	public void stopProgram() throws Exception {
		if (mPc != null)
			mPc.close();
		ac.pause().stop().destroy();
		idle(100);
	}

	/** Runs the main looper for about ms milliseconds of real time, while the other threads work. */
	protected void idle(long ms) throws InterruptedException {
		long end = System.nanoTime() + ms * 1000000;
		while (System.nanoTime() < end)
			mLast = McSvrStart.step(ac, mLast);
	}

	/** Runs the main looper until cond holds; false after timeoutMs. */
	protected boolean waitFor(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
		long end = System.nanoTime() + timeoutMs * 1000000;
		while (!cond.getAsBoolean()) {
			if (System.nanoTime() > end)
				return false;
			mLast = McSvrStart.step(ac, mLast);
		}
		return true;
	}

	protected static File file(String rel) {
		return new File(MCPATH, rel);
	}

	protected static File write(String rel, String text) throws IOException {
		return write(rel, text.getBytes(StandardCharsets.UTF_8));
	}

	protected static File write(String rel, byte[] data) throws IOException {
		File f = file(rel);
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(data);
		}
		return f;
	}

	static void deleteTree(File f) {
		File[] l = f.listFiles();
		if (l != null)
			for (File c : l)
				deleteTree(c);
		f.delete();
	}

	/** The PC software's connection, opened on first use and closed after the test. */
	protected Pc pc() throws IOException {
		if (mPc == null)
			mPc = new Pc(McSvrActivity.SVR_PORT);
		return mPc;
	}

	/** A packet body in the protocol's little-endian layout. */
	protected static ByteBuffer body(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** A fixed field of n UTF-16 characters, 0-terminated, as pt.string2buf writes it. */
	protected static void putString(ByteBuffer b, String s, int n) {
		byte[] d = s.getBytes(StandardCharsets.UTF_16LE);
		int start = b.position();
		b.put(d, 0, Math.min(d.length, n * 2 - 2));
		b.position(start + n * 2);
	}

	/** Reads a fixed field of n UTF-16 characters up to its 0. */
	protected static String getString(ByteBuffer b, int n) {
		byte[] d = new byte[n * 2];
		b.get(d);
		String s = new String(d, StandardCharsets.UTF_16LE);
		int z = s.indexOf('\0');
		return z < 0 ? s : s.substring(0, z);
	}

	/**
	 * A 616 envelope from "pc7" (type 1) to "box" (type 3): its head, then the handle; the caller writes
	 * the inner packet of innerLen bytes (command innerCmd) after it.
	 */
	protected static ByteBuffer envelope(byte[] handle, int innerLen, int innerCmd) {
		ByteBuffer b = body(220 + handle.length + innerLen);
		b.putInt(3);
		putString(b, "box", 40);
		b.putInt(0).putInt(0);
		b.putInt(1);
		putString(b, "pc7", 40);
		b.putInt(2).putInt(0);
		b.putInt(228).putInt(handle.length).putInt(0).putInt(0).putInt(1).putInt(innerLen).putInt(0).putInt(0)
				.putInt(innerCmd);
		b.put(handle);
		return b;
	}

	/** Sends a text command to the UDP command port and returns the first reply, or null. */
	protected String udp(String cmd, long timeoutMs) throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			byte[] d = cmd.getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), McSvrActivity.UDP_PORT));
			s.setSoTimeout(20);
			byte[] buf = new byte[65536];
			long end = System.nanoTime() + timeoutMs * 1000000;
			while (System.nanoTime() < end) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
					return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				} catch (SocketTimeoutException e) {
					mLast = McSvrStart.step(ac, mLast);
				}
			}
			return null;
		}
	}

	/** One received packet: its command (low 16 bits) and its body after the 8-byte head. */
	protected static class Packet {
		final int cmd;
		final ByteBuffer body;

		Packet(int cmd, byte[] body) {
			this.cmd = cmd;
			this.body = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
		}
	}

	/** A TCP client of the PC protocol; a reader thread queues what arrives. */
	protected class Pc {
		final Socket socket;
		final LinkedBlockingQueue<Packet> in = new LinkedBlockingQueue<>();

		Pc(int port) throws IOException {
			socket = new Socket(InetAddress.getLoopbackAddress(), port);
			final InputStream is = socket.getInputStream();
			Thread t = new Thread(() -> {
				try {
					byte[] head = new byte[8];
					while (readFully(is, head)) {
						ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
						int len = h.getInt(), cmd = h.getInt();
						byte[] b = new byte[len - 8];
						if (!readFully(is, b))
							break;
						in.add(new Packet(cmd & 0xFFFF, b));
					}
				} catch (IOException e) {
					// closed
				}
			});
			t.setDaemon(true);
			t.start();
		}

		/** Sends cmd with the body written so far (position) or the whole buffer when null. */
		void send(int cmd, ByteBuffer b) throws IOException {
			int n = b == null ? 0 : b.position();
			ByteBuffer p = ByteBuffer.allocate(8 + n).order(ByteOrder.LITTLE_ENDIAN);
			p.putInt(8 + n).putInt(cmd);
			if (n > 0)
				p.put(b.array(), 0, n);
			OutputStream os = socket.getOutputStream();
			os.write(p.array());
			os.flush();
		}

		/** The next packet with this command, skipping others; null after timeoutMs. */
		Packet expect(int cmd, long timeoutMs) throws InterruptedException {
			long end = System.nanoTime() + timeoutMs * 1000000;
			while (System.nanoTime() < end) {
				Packet p = in.poll();
				if (p == null)
					mLast = McSvrStart.step(ac, mLast);
				else if (p.cmd == cmd)
					return p;
			}
			return null;
		}

		void close() throws IOException {
			socket.close();
		}
	}

	private static boolean readFully(InputStream is, byte[] b) throws IOException {
		int off = 0;
		while (off < b.length) {
			int n = is.read(b, off, b.length - off);
			if (n < 0)
				return false;
			off += n;
		}
		return true;
	}
}
