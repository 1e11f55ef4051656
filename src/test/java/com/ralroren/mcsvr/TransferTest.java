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
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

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
import org.robolectric.shadows.ShadowStatFs;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * FTP download tasks (I1) against a fake FTP server, cloud object storage (I2) against a fake
 * object store, both on 127.0.0.1, and software update (I3).
 */
public class TransferTest extends McSvrHarness {
	@Rule
	public final TestName test = new TestName();
	private FakeFtpServer ftp;
	private MockWebServer oss;
	/** The objects the fake object store was asked for (GET). */
	private final List<String> mGets = new CopyOnWriteArrayList<>();

	@Override
	protected void prepare() throws Exception {
		// the program folder's disk: 4 GB free (StatFs answers 0 blocks unless told)
		ShadowStatFs.registerStats(MCPATH, 1000000, 1000000, 1000000);
		if (test.getMethodName().equals("unfinishedFtpTaskIsResumedAtStart")) {
			startFtp();
			write("ftp.xml", "<main count=\"1\"><ftp state=\"1\" svrip=\"127.0.0.1\" port=\""
					+ ftp.getServerControlPort() + "\" user=\"led\" pwd=\"" + EnStr.encryptPassword("pw")
					+ "\" charset=\"GBK\" filetype=\"0\" svrpath=\"/prog5\" destpath=\"prog5\" mode=\"0\" para=\"\"/></main>");
		}
	}

	@After
	public void stopServers() throws Exception {
		if (McSvrActivity.mMgrFtp != null)
			McSvrActivity.mMgrFtp.FtpStop();
		if (ftp != null)
			ftp.stop();
		if (oss != null)
			oss.shutdown();
	}

	private FileEntry startFtp() {
		ftp = new FakeFtpServer();
		ftp.setServerControlPort(0);
		ftp.addUserAccount(new UserAccount("led", "pw", "/"));
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/prog5"));
		fs.add(new FileEntry("/prog5/mcv.xml", PROG1));
		FileEntry a = new FileEntry("/prog5/a.txt", "abc");
		a.setLastModified(new Date(System.currentTimeMillis() - 10 * 86400000L));
		fs.add(a);
		ftp.setFileSystem(fs);
		ftp.start();
		return a;
	}

	/** CM 346: tag, ftptype, ip[40], port, user[20], pass[20], charset[10], svrPath[80 u16], destDir[80 u16]. */
	private ByteBuffer ftpTask(String svrPath, String dest) {
		ByteBuffer b = body(430);
		b.putInt(0).putInt(0);
		putBytes(b, "127.0.0.1", 40);
		b.putInt(ftp.getServerControlPort());
		putBytes(b, "led", 20);
		putBytes(b, "pw", 20);
		putBytes(b, "", 10);
		putString(b, svrPath, 80);
		putString(b, dest, 80);
		b.putInt(0).putInt(0);
		return b;
	}

	private static void putBytes(ByteBuffer b, String s, int n) {
		int start = b.position();
		b.put(s.getBytes(StandardCharsets.US_ASCII));
		b.position(start + n);
	}

	/** Asks 347 for the task (no 0) or the cloud download (no 8) until it reports state 2 (done). */
	private Packet waitDone(int no, String path) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			ByteBuffer q = body(4 + 160);
			q.putInt(no);
			putString(q, path, 80);
			pc().send(347, q);
			Packet p = pc().expect(347, 5000);
			assertNotNull(p);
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
		assertEquals(0, r.body.getInt());
		Packet st = waitDone(0, "/prog5");
		assertEquals(100, st.body.getInt());
		assertEquals(PROG1, read("prog5/mcv.xml"));
		assertEquals("abc", read("prog5/a.txt"));
		assertTrue(read("ftp.xml").contains("svrpath=\"/prog5\""));

		// unchanged on the server (same size and time as logged): left as it is
		write("prog5/a.txt", "xyz");
		pc().send(346, ftpTask("/prog5", "prog5"));
		assertNotNull(pc().expect(346, 5000));
		waitDone(0, "/prog5");
		assertEquals("xyz", read("prog5/a.txt"));

		// newer on the server: fetched again
		a.setContents("new");
		a.setLastModified(new Date(System.currentTimeMillis() - 86400000L));
		pc().send(346, ftpTask("/prog5", "prog5"));
		assertNotNull(pc().expect(346, 5000));
		waitDone(0, "/prog5");
		assertEquals("new", read("prog5/a.txt"));
	}

	@Test
	public void unfinishedFtpTaskIsResumedAtStart() throws Exception {
		// prepare() laid the task file with the task still running (state 1)
		assertTrue(waitFor(() -> file("prog5/a.txt").length() == 3, 10000));
	}

	@Test
	public void finishedFtpTaskWithTheMcvFlagPlaysTheProgram() throws Exception {
		startFtp();
		ByteBuffer b = ftpTask("/prog5", "prog5");
		b.putInt(4, pt.FtpMsk_Mcv); // ftptype
		pc().send(346, b);
		assertNotNull(pc().expect(346, 5000));
		waitDone(0, "/prog5");
		assertTrue(waitFor(() -> "prog5".equals(McSvrActivity.m_curMcv), 10000));
		assertEquals("prog5", McSvrActivity.m_defaultMcv);
	}

	/** A fake object store: bucket "bkt", path-style requests as the SDK makes them for an IP endpoint. */
	private void startOss(Map<String, String> objects) throws Exception {
		oss = new MockWebServer();
		oss.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest r) {
				HttpUrl u = r.getRequestUrl();
				String path = u.encodedPath();
				if (path.equals("/bkt") || path.equals("/bkt/"))
					return new MockResponse().setHeader("Content-Type", "application/xml")
							.setBody(list(objects, u.queryParameter("prefix"), u.queryParameter("delimiter")));
				String data = objects.get(String.join("/", u.pathSegments().subList(1, u.pathSize())));
				if (data == null)
					return new MockResponse().setResponseCode(404);
				CRC32 crc = new CRC32();
				crc.update(data.getBytes(StandardCharsets.UTF_8));
				if (r.getMethod().equals("HEAD"))
					return new MockResponse().setHeader("Content-Length", data.length())
							.setHeader("x-oss-meta-crc", Long.toHexString(crc.getValue()));
				mGets.add(path);
				return new MockResponse().setBody(data);
			}
		});
		oss.start(java.net.InetAddress.getLoopbackAddress(), 0);
	}

	private static String list(Map<String, String> objects, String prefix, String delimiter) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult><Name>bkt</Name>");
		sb.append("<Prefix>").append(prefix).append("</Prefix><Marker></Marker><MaxKeys>500</MaxKeys>");
		sb.append("<IsTruncated>false</IsTruncated>");
		java.util.TreeSet<String> dirs = new java.util.TreeSet<>();
		for (Map.Entry<String, String> e : objects.entrySet()) {
			String k = e.getKey();
			if (!k.startsWith(prefix))
				continue;
			int slash = k.indexOf('/', prefix.length());
			if ("/".equals(delimiter) && slash >= 0) {
				dirs.add(k.substring(0, slash + 1));
				continue;
			}
			sb.append("<Contents><Key>").append(k).append("</Key><LastModified>2024-01-01T00:00:00.000Z</LastModified>")
					.append("<ETag>\"0\"</ETag><Type>Normal</Type><Size>").append(e.getValue().length())
					.append("</Size><StorageClass>Standard</StorageClass></Contents>");
		}
		for (String d : dirs)
			sb.append("<CommonPrefixes><Prefix>").append(d).append("</Prefix></CommonPrefixes>");
		return sb.append("</ListBucketResult>").toString();
	}

	/** CM 5030: tag, mode, ftppath[400 u16], destfile[400 u16], paralen, res2. */
	private static ByteBuffer cloudTask(String objPath, String dest) {
		ByteBuffer b = body(8 + 1600 + 8);
		b.putInt(0).putInt(0x10);
		putString(b, objPath, 400);
		putString(b, dest, 400);
		b.putInt(0).putInt(0);
		return b;
	}

	/** Sets the fake object store as the cloud storage of the box, room "room1". */
	private void setSts() throws Exception {
		// CM 5032 FtpSetSts: tag, handle, from[20], FtpType, aid[100], akey[100], token[800], endtime[28],
		// timeoutSec, bucket[100], endpoint[100], room[80], res1[120] (UTF-16 fields)
		ByteBuffer sts = body(2912);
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
		putString(sts, "room1", 80);
		pc().send(5032, sts);
		Packet r = pc().expect(5032, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		assertEquals(77, r.body.getInt());
	}

	@Test
	public void cloudDownloadUsesTheStsCredentialsAndRoom() throws Exception {
		Map<String, String> objects = new TreeMap<>();
		objects.put("room1/media/a.txt", "abc");
		objects.put("room1/media/sub/b.txt", "hello");
		objects.put("other/c.txt", "no");
		startOss(objects);
		setSts();

		pc().send(5030, cloudTask("media/", "dl"));
		Packet r = pc().expect(5030, 5000);
		assertNotNull(r);
		assertEquals(0, r.body.getInt());
		assertEquals(100, waitDone(8, "media/").body.getInt());
		assertEquals("abc", read("dl/media/a.txt"));
		assertEquals("hello", read("dl/media/sub/b.txt"));

		// one object: into the destination folder
		pc().send(5030, cloudTask("media/a.txt", "one"));
		assertNotNull(pc().expect(5030, 5000));
		waitDone(8, "media/a.txt");
		assertEquals("abc", read("one/a.txt"));
	}

	/** A file already there is fetched again only when its size or CRC-32 differs from the object's. */
	@Test
	public void cloudDownloadSkipsAFileWhoseCrcMatches() throws Exception {
		Map<String, String> objects = new TreeMap<>();
		objects.put("room1/media/a.txt", "abc");
		objects.put("room1/media/b.txt", "xyz");
		startOss(objects);
		setSts();
		write("dl/media/a.txt", "abc");
		write("dl/media/b.txt", "xyw");
		pc().send(5030, cloudTask("media/", "dl"));
		assertNotNull(pc().expect(5030, 5000));
		waitDone(8, "media/");
		assertEquals("xyz", read("dl/media/b.txt"));
		assertEquals(Arrays.asList("/bkt/room1/media/b.txt"), mGets);
	}

	@Test
	public void cloudTaskWithAnAbsoluteObjectPathIsRefused() throws Exception {
		pc().send(5030, cloudTask("/media/a.txt", "dl"));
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
		b.putInt(apk.length).putInt(1).putInt(apk.length).put(apk);
		pc().send(301, b);
		assertNotNull(pc().expect(319, 5000));
		assertNotNull(pc().expect(301, 5000));
		idle(300);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(i);
		assertEquals("com.ralroren.mcinstall.McInstall", i.getComponent().getClassName());
		assertEquals("install", i.getStringExtra("cmd"));
		assertEquals(file("update/mc.apk").getPath(), i.getStringExtra("para1"));
	}

	@Test
	public void firmwarePackageUnzipsAsZippedAndStaysInItsFolder() throws Exception {
		File src = file("fw");
		write("fw/lib/a.so", "so");
		write("fw/说明.txt", "readme");
		File zip = file("fw.mcu");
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
		assertTrue(ZipUtils.upZipFile(zip, out.getPath()));
		assertFalse(file("evil.txt").exists());
	}
}
