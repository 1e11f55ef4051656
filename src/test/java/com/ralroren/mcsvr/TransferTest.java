/*
 * Exercises the box's transfer commands end to end: a fake FTP server and an object-store server
 * run on loopback with port 0, so each takes a free port that the packets then carry. Helpers
 * build the command bodies byte for byte, the PC side sends them, and waitDone polls command 347
 * until the task reports state 2; the test then checks the files on disk. prepare() writes a
 * still-running FTP task into ftp.xml only for the resume test, and it must start the fake server
 * first so the file can name its port. Teardown stops the box's FTP manager before the fake
 * server, and it deletes the store folder only if the object store was started. The update and
 * firmware tests use neither server.
 */
package com.ralroren.mcsvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RuntimeEnvironment;

import oss.OssServer;

/**
 * FTP download tasks (I1) against a fake FTP server, cloud object storage (I2) against the object
 * store stand-in (stubs/test/oss), both on 127.0.0.1, and software update (I3).
 */
public class TransferTest extends McSvrHarness {
	/**
	 * prepare() reads the running test's name from this rule, because only one test needs a task
	 * file laid before it runs.
	 */
	@Rule
	public final TestName test = new TestName();
	/**
	 * Stays null unless a test calls startFtp, so teardown checks it before stopping the server.
	 */
	private FakeFtpServer ftp;
	private OssServer oss;
	/**
	 * Temp folder that backs the object store; it is set and deleted only together with oss.
	 */
	private File store;

	@Override
	protected void prepare() throws Exception {
		// The fake server has to be running before the file is written, because its port is only
		// known after start.
		if (test.getMethodName().equals("unfinishedFtpTaskIsResumedAtStart")) {
			startFtp();
			// The password is stored encrypted with EnStr, the same form the box keeps in this
			// file; state 1 marks the task as unfinished.
			write("ftp.xml", "<main count=\"1\"><ftp state=\"1\" svrip=\"127.0.0.1\" port=\""
					+ ftp.getServerControlPort() + "\" user=\"led\" pwd=\"" + EnStr.encryptPassword("pw")
					+ "\" charset=\"GBK\" filetype=\"0\" svrpath=\"/prog5\" destpath=\"prog5\" mode=\"" + pt.FtpMsk_Mcv
					+ "\" para=\"\"/></main>");
		}
	}

	@After
	public void stopServers() throws Exception {
		// The box's FTP manager is stopped before the fake server it may still be connected to.
		if (McSvrActivity.mMgrFtp != null)
			McSvrActivity.mMgrFtp.FtpStop();
		if (ftp != null)
			ftp.stop();
		if (oss != null) {
			oss.close();
			deleteTree(store);
		}
	}

	/**
	 * The fake server has user led/pw rooted at "/", with /prog5 holding mcv.xml and a.txt. The
	 * a.txt entry is returned so tests can change its contents and date and force a refetch.
	 */
	private FileEntry startFtp() {
		ftp = new FakeFtpServer();
		// Port 0 lets a free port be picked at start; getServerControlPort then gives the real
		// one.
		ftp.setServerControlPort(0);
		ftp.addUserAccount(new UserAccount("led", "pw", "/"));
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/prog5"));
		fs.add(new FileEntry("/prog5/mcv.xml", PROG1));
		FileEntry a = new FileEntry("/prog5/a.txt", "abc");
		// 86400000 ms is one day, so a.txt dates from ten days back; later tests set newer dates
		// against this.
		a.setLastModified(new Date(System.currentTimeMillis() - 10 * 86400000L));
		fs.add(a);
		ftp.setFileSystem(fs);
		ftp.start();
		return a;
	}

	/** CM 346: tag, ftptype, ip[40], port, user[20], pass[20], charset[10], svrPath[80 u16], destDir[80 u16]. */
	private ByteBuffer ftpTask(String svrPath, String dest) {
		// 430 bytes: two ints (8) + ip 40 + port 4 + user 20 + pass 20 + charset 10 = 102, plus
		// two 80-char UTF-16 paths (320), plus the two trailing ints (8). ftptype at offset 4 is
		// written as 0 here.
		ByteBuffer b = body(430);
		b.putInt(0).putInt(0);
		putBytes(b, "127.0.0.1", 40);
		b.putInt(ftp.getServerControlPort());
		putBytes(b, "led", 20);
		putBytes(b, "pw", 20);
		// An empty string writes nothing, so this only moves the position on by 10.
		putBytes(b, "", 10);
		putString(b, svrPath, 80);
		putString(b, dest, 80);
		b.putInt(0).putInt(0);
		return b;
	}

	/**
	 * Always advances exactly n bytes, whatever the text length. s must fit in n ASCII bytes,
	 * otherwise the next field overwrites its tail.
	 */
	private static void putBytes(ByteBuffer b, String s, int n) {
		int start = b.position();
		b.put(s.getBytes(StandardCharsets.US_ASCII));
		b.position(start + n);
	}

	/** Asks 347 for the task (no 0) or the cloud download (no 8) until it reports state 2 (done). */
	private Packet waitDone(int no, String path) throws Exception {
		// Overall deadline of 15 s. Each round waits up to 5 s for the reply and then 200 ms
		// before asking again.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// 4 bytes for the task number plus 80 UTF-16 chars (160 bytes) for the path.
			ByteBuffer q = body(4 + 160);
			q.putInt(no);
			putString(q, path, 80);
			pc().send(347, q);
			Packet p = pc().expect(347, 5000);
			assertNotNull(p);
			// The first int is skipped and the second is the state. The returned body is left
			// positioned at the next int, which callers read as the progress, 100 when finished.
			p.body.getInt();
			if (p.body.getInt() == 2)
				return p;
			idle(200);
		}
		throw new AssertionError("not done: " + path);
	}

	private static String read(String rel) throws Exception {
		return new String(Files.readAllBytes(file(rel).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void ftpTaskDownloadsFolderAndFetchesOnlyChangedFiles() throws Exception {
		FileEntry a = startFtp();
		pc().send(346, ftpTask("/prog5", "prog5"));
		Packet r = pc().expect(346, 5000);
		assertNotNull(r);
		// A first int of 0 means the task was accepted.
		assertEquals(0, r.body.getInt());
		Packet st = waitDone(0, "/prog5");
		assertEquals(100, st.body.getInt());
		assertEquals(PROG1, read("prog5/mcv.xml"));
		assertEquals("abc", read("prog5/a.txt"));
		// The task is also recorded in ftp.xml with its server path.
		assertTrue(read("ftp.xml").contains("svrpath=\"/prog5\""));

		// unchanged on the server (same size and time as logged): left as it is
		write("prog5/a.txt", "xyz");
		pc().send(346, ftpTask("/prog5", "prog5"));
		assertNotNull(pc().expect(346, 5000));
		waitDone(0, "/prog5");
		assertEquals("xyz", read("prog5/a.txt"));

		// newer on the server: fetched again
		a.setContents("new");
		// One day ago is newer than the logged ten days, so this run fetches a.txt again.
		a.setLastModified(new Date(System.currentTimeMillis() - 86400000L));
		pc().send(346, ftpTask("/prog5", "prog5"));
		assertNotNull(pc().expect(346, 5000));
		waitDone(0, "/prog5");
		assertEquals("new", read("prog5/a.txt"));
	}

	@Test
	public void unfinishedFtpTaskIsResumedAtStart() throws Exception {
		// prepare() laid the task file with the task still running (state 1) and the mcv flag
		assertTrue(waitFor(() -> "prog5".equals(McSvrActivity.m_curMcv), 15000));
		assertEquals("abc", read("prog5/a.txt"));
		// Once the resumed task finishes, its state in ftp.xml is rewritten to 2.
		assertTrue(read("ftp.xml").contains("state=\"2\""));
	}

	@Test
	public void finishedFtpTaskWithTheMcvFlagPlaysTheProgram() throws Exception {
		startFtp();
		ByteBuffer b = ftpTask("/prog5", "prog5");
		// The absolute putInt overwrites ftptype (offset 4, after the tag) without moving the
		// buffer's position.
		b.putInt(4, pt.FtpMsk_Mcv); // ftptype
		pc().send(346, b);
		assertNotNull(pc().expect(346, 5000));
		waitDone(0, "/prog5");
		assertTrue(waitFor(() -> "prog5".equals(McSvrActivity.m_curMcv), 10000));
		assertEquals("prog5", McSvrActivity.m_defaultMcv);
	}

	@Test
	public void ftpFileTaskMakesItsNewFolder() throws Exception {
		startFtp();
		// A single-file task whose destination folders prog6/sub do not exist yet.
		ByteBuffer b = ftpTask("/prog5/a.txt", "prog6/sub/a.txt");
		b.putInt(4, pt.FtpMsk_File); // ftptype
		pc().send(346, b);
		assertNotNull(pc().expect(346, 5000));
		waitDone(0, "/prog5/a.txt");
		assertEquals("abc", read("prog6/sub/a.txt"));
	}

	/** The object store stand-in on a folder of its own, bucket "bkt", and the PC's STS credentials for it (CM 5032). */
	private void startOss() throws Exception {
		// Bucket "bkt" is a plain folder under the store, which putObject and the upload checks
		// read directly.
		store = Files.createTempDirectory("oss").toFile();
		new File(store, "bkt").mkdirs();
		oss = new OssServer(store, 0);
		// CM 5032 FtpSetSts: tag, handle, from[20], FtpType, aid[100], akey[100], token[800], endtime[28],
		// timeoutSec, bucket[100], endpoint[100], room[80], res1[120] (UTF-16 fields)
		ByteBuffer sts = body(2912);
		// Handle 77 must come back as the reply's second int.
		sts.putInt(0).putInt(77);
		putString(sts, "pc", 20);
		sts.putInt(0);
		putString(sts, "ak", 100);
		putString(sts, "sk", 100);
		putString(sts, "token", 800);
		putString(sts, "", 28);
		sts.putInt(3600);
		putString(sts, "bkt", 100);
		putString(sts, "http://127.0.0.1:" + oss.getPort(), 100);
		// room1 becomes the key prefix: later task paths such as "prog7/" resolve to objects under
		// room1/.
		putString(sts, "room1", 80);
		pc().send(5032, sts);
		Packet r = pc().expect(5032, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		assertEquals(77, r.body.getInt());
	}

	private void putObject(String key, String data) throws Exception {
		// Writes the object file straight into the bucket folder, bypassing HTTP, so it carries no
		// CRC metadata.
		File f = new File(store, "bkt/" + key);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data.getBytes(StandardCharsets.UTF_8));
	}

	/** An object put as the PC software does, with its CRC-32 as user metadata. */
	private void putObjectWithCrc(String key, String data) throws Exception {
		// The CRC-32 goes out in hex as x-oss-meta-crc; the skip test compares it against the
		// local file.
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(data.getBytes(StandardCharsets.UTF_8));
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				"http://127.0.0.1:" + oss.getPort() + "/bkt/" + key).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.setRequestProperty("x-oss-meta-crc", Long.toHexString(crc.getValue()));
		c.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
		// getResponseCode is what sends the PUT and waits for the reply.
		assertEquals(200, c.getResponseCode());
	}

	/** CM 5030: tag, mode, ftppath[400 u16], destfile[400 u16], paralen, res2. */
	private static ByteBuffer cloudTask(String objPath, String dest, int mode) {
		// 8 header bytes, two 400-char UTF-16 fields (1600 bytes), then the two trailing ints.
		ByteBuffer b = body(8 + 1600 + 8);
		// The task flags are ORed with 0x10, so mode 0 is sent as 0x10 and FtpMsk_Mcv as 0x10 |
		// FtpMsk_Mcv.
		b.putInt(0).putInt(0x10 | mode);
		putString(b, objPath, 400);
		putString(b, dest, 400);
		b.putInt(0).putInt(0);
		return b;
	}

	@Test
	public void cloudDownloadOfAProgramPlaysIt() throws Exception {
		startOss();
		putObject("room1/prog7/mcv.xml", PROG1);
		putObject("room1/prog7/sub/b.txt", "hello");

		// a program folder under the room, with the mcv flag, into the program folder
		pc().send(5030, cloudTask("prog7/", "", pt.FtpMsk_Mcv));
		Packet r = pc().expect(5030, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		// Number 8 asks 347 for the cloud download named by the object path.
		assertEquals(100, waitDone(8, "prog7/").body.getInt());
		assertEquals(PROG1, read("prog7/mcv.xml"));
		assertEquals("hello", read("prog7/sub/b.txt"));
		assertTrue(waitFor(() -> "prog7".equals(McSvrActivity.m_curMcv), 10000));

		// one object: into the destination folder
		pc().send(5030, cloudTask("prog7/sub/b.txt", "one", 0));
		assertNotNull(pc().expect(5030, 5000));
		waitDone(8, "prog7/sub/b.txt");
		assertEquals("hello", read("one/b.txt"));
	}

	@Test
	public void cloudUploadLandsInTheStoreByteForByte() throws Exception {
		startOss();
		// i/256 shifts the pattern on each 256-byte run: byte 0 is 0, while byte 256 is (1792+1) &
		// 0xFF = 1. A misplaced block would therefore not match.
		byte[] box = new byte[300000];
		for (int i = 0; i < box.length; i++)
			box[i] = (byte) (i * 7 + i / 256);
		write("box/b1.mcb", box);
		// For an upload the object path is the store prefix and dest is the local file, so it
		// lands at room1/up/b1.mcb.
		pc().send(5030, cloudTask("up/", "box/b1.mcb", pt.FtpMsk_Upload));
		Packet r = pc().expect(5030, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		File up = new File(store, "bkt/room1/up/b1.mcb");
		// The reply comes back before the upload ends, so the file length is polled.
		assertTrue(waitFor(() -> up.length() == box.length, 15000));
		assertTrue(java.util.Arrays.equals(box, Files.readAllBytes(up.toPath())));
	}

	@Test
	public void cloudUploadOfAFolderKeepsItsSubFolders() throws Exception {
		startOss();
		write("box/b1.txt", "one");
		write("box/sub/b2.txt", "two");
		// A folder keeps its own name under the prefix, so box/sub/b2.txt becomes
		// up/box/sub/b2.txt.
		pc().send(5030, cloudTask("up/", "box", pt.FtpMsk_Upload));
		assertNotNull(pc().expect(5030, 5000));
		File up = new File(store, "bkt/room1/up/box/sub/b2.txt");
		assertTrue(waitFor(() -> up.exists(), 15000));
		assertEquals("two", new String(Files.readAllBytes(up.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void cloudDownloadOfAZipWithFolderEntriesUnzipsIt() throws Exception {
		startOss();
		File zip = new File(store, "bkt/room1/pack.zip");
		zip.getParentFile().mkdirs();
		// The archive holds an explicit folder entry "prog8/" before the file inside it.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("prog8/"));
			z.closeEntry();
			z.putNextEntry(new ZipEntry("prog8/mcv.xml"));
			z.write(PROG1.getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		pc().send(5030, cloudTask("pack.zip", "", pt.FtpMsk_zip));
		assertNotNull(pc().expect(5030, 5000));
		waitDone(8, "pack.zip");
		// The unzipped file is polled rather than read as soon as waitDone returns.
		assertTrue(waitFor(() -> file("prog8/mcv.xml").isFile(), 10000));
		assertEquals(PROG1, read("prog8/mcv.xml"));
	}

	/** A file already there is fetched again only when its size or CRC-32 differs from the object's. */
	@Test
	public void cloudDownloadSkipsAFileWhoseCrcMatches() throws Exception {
		startOss();
		putObjectWithCrc("room1/media/a.txt", "abc");
		putObjectWithCrc("room1/media/b.txt", "xyz");
		// a.txt matches the object in size and CRC. b.txt has the same size but a different CRC,
		// so only b.txt must be fetched.
		write("dl/media/a.txt", "abc");
		write("dl/media/b.txt", "xyw");
		File a = new File(MCPATH, "dl/media/a.txt");
		// An old timestamp on a.txt: if a.txt were rewritten, its time would change, so an
		// unchanged time shows it was skipped.
		a.setLastModified(1000000000L);
		pc().send(5030, cloudTask("media/", "dl", 0));
		assertNotNull(pc().expect(5030, 5000));
		waitDone(8, "media/");
		assertEquals("xyz", read("dl/media/b.txt"));
		assertEquals(1000000000L, a.lastModified());
	}

	@Test
	public void cloudTaskWithAnAbsoluteObjectPathIsRefused() throws Exception {
		// No store is started; the leading slash alone makes the reply's first int 1.
		pc().send(5030, cloudTask("/media/a.txt", "dl", 0));
		Packet r = pc().expect(5030, 5000);
		assertNotNull(r);
		assertEquals(1, r.body.getInt());
	}

	@Test
	public void uploadIntoUpdateStartsTheInstaller() throws Exception {
		byte[] apk = "PK-not-really".getBytes(StandardCharsets.US_ASCII);
		// CM 301 BeginFile: path[200 u16], name[200 u16], size, no, datalen, data
		ByteBuffer b = body(800 + 12 + apk.length);
		putString(b, "update", 200);
		putString(b, "mc.apk", 200);
		// datalen equals size, so the whole file is sent in one block.
		b.putInt(apk.length).putInt(1).putInt(apk.length).put(apk);
		pc().send(301, b);
		assertNotNull(pc().expect(319, 5000));
		assertNotNull(pc().expect(301, 5000));
		// Gives the main looper time to start the installer service, which the shadow then
		// records.
		idle(300);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(i);
		assertEquals("com.ralroren.mcinstall.McInstall", i.getComponent().getClassName());
		assertEquals("install", i.getStringExtra("cmd"));
		// para1 is the path the apk was saved to.
		assertEquals(file("update/mc.apk").getPath(), i.getStringExtra("para1"));
	}

	@Test
	public void firmwarePackageUnzipsAsZippedAndStaysInItsFolder() throws Exception {
		File src = file("fw");
		write("fw/lib/a.so", "so");
		write("fw/说明.txt", "readme");
		File zip = file("fw.mcu");
		// The archive's root name is "fw", so unzipping into out gives out/fw/…; the Chinese file
		// name checks that non-ASCII names survive the round trip.
		assertTrue(ZipUtils.zip(src.getPath(), zip.getPath(), "fw"));
		File out = file("out");
		assertTrue(ZipUtils.upZipFile(zip, out.getPath()));
		assertEquals("so", read("out/fw/lib/a.so"));
		assertEquals("readme", read("out/fw/说明.txt"));

		// an entry that climbs out of the target folder is not written
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.setEncoding("GBK");
			z.putNextEntry(new ZipEntry("../evil.txt"));
			z.write('x');
			z.closeEntry();
		}
		// upZipFile still reports success while skipping the entry. out is a child of the file
		// root, so out/../evil.txt would land at file("evil.txt").
		assertTrue(ZipUtils.upZipFile(zip, out.getPath()));
		assertFalse(file("evil.txt").exists());
	}

	/** The fetch log's line of a.txt is told from that of ba.txt: each newer a.txt is fetched. */
	@Test
	public void ftpTaskTellsAFileFromOneWhoseNameEndsLikeIt() throws Exception {
		FileEntry a = startFtp();
		// ba.txt's name ends with "a.txt"; it dates from two days ago and is not changed
		// afterwards.
		FileEntry ba = new FileEntry("/prog5/ba.txt", "xyz");
		ba.setLastModified(new Date(System.currentTimeMillis() - 2 * 86400000L));
		ftp.getFileSystem().add(ba);
		String[] contents = { "abc", "new", "nw2" };
		for (int i = 0; i < 3; i++) {
			a.setContents(contents[i]);
			// For i = 0, 1, 2, a.txt is 10, 7 and 4 days old, each newer than the last. All three
			// are older than ba.txt, so reading ba.txt's log line for a.txt would make the newer
			// a.txt look unchanged, and the test would fail.
			a.setLastModified(new Date(System.currentTimeMillis() - (10 - 3 * i) * 86400000L));
			pc().send(346, ftpTask("/prog5", "prog5"));
			assertNotNull(pc().expect(346, 5000));
			waitDone(0, "/prog5");
			assertEquals(contents[i], read("prog5/a.txt"));
		}
	}
}
