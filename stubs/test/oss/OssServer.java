/*
 * Stand-in for the cloud object storage service (OSS) that xlq.mcftp reaches through the OSS SDK:
 * path-style requests as the SDK makes them for an IP endpoint, on 127.0.0.1. Object "key" of
 * bucket "bkt" is the file FOLDER/bkt/key. It answers the calls the project makes: put (PUT), get
 * (GET, with a byte range), head (HEAD) and list (GET on the bucket: prefix, delimiter, marker,
 * max-keys). User metadata (x-oss-meta-* headers) given with a put is kept in memory and sent back
 * with the object. Credentials and signatures are not checked. Plain HTTP/1.1 on a socket, JDK only
 * (the SDK looks up "Content-Length" by its exact case, which com.sun.net.httpserver rewrites).
 *
 *   java stubs/test/oss/OssServer.java FOLDER [PORT]     (port 8090 unless given)
 */
package oss;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

public class OssServer implements Closeable {
	public static void main(String[] args) throws IOException {
		OssServer s = new OssServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8090);
		System.out.println("OSS stand-in on 127.0.0.1:" + s.getPort() + ", objects in " + args[0]);
	}

	private final Path root;
	private final ServerSocket ss;
	/** The x-oss-meta-* headers of each object, as its last put gave them. */
	private final Map<Path, Map<String, String>> meta = new java.util.concurrent.ConcurrentHashMap<>();

	/** Serves the folder on 127.0.0.1 (port 0: any free one) until closed. */
	public OssServer(File root, int port) throws IOException {
		this.root = root.toPath().toAbsolutePath().normalize();
		ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!ss.isClosed())
				try {
					Socket c = ss.accept();
					Thread t = new Thread(() -> serve(c), "oss-conn");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// closed
				}
		}, "oss-accept").start();
	}

	public int getPort() {
		return ss.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		ss.close();
	}

	/** Requests of one kept-alive connection, one after another. */
	private void serve(Socket c) {
		try (Socket s = c; InputStream in = new BufferedInputStream(c.getInputStream());
				OutputStream out = new BufferedOutputStream(c.getOutputStream())) {
			for (String line; (line = readLine(in)) != null && !line.isEmpty();) {
				String[] rl = line.split(" ");
				Map<String, String> h = new HashMap<>();
				for (String l; (l = readLine(in)) != null && !l.isEmpty();) {
					int i = l.indexOf(':');
					h.put(l.substring(0, i).trim().toLowerCase(Locale.ROOT), l.substring(i + 1).trim());
				}
				long len = Long.parseLong(h.getOrDefault("content-length", "0"));
				try {
					handle(rl[0], URI.create(rl[1]), h, in, len, out);
				} catch (Exception e) {
					e.printStackTrace();
					send(out, 500, null, error("InternalError", String.valueOf(e)));
				}
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private void handle(String m, URI uri, Map<String, String> h, InputStream in, long len, OutputStream out)
			throws IOException {
		String path = uri.getPath();
		int slash = path.indexOf('/', 1);
		String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
		String key = slash < 0 ? "" : path.substring(slash + 1);
		Path dir = root.resolve(bucket).normalize();
		Path f = dir.resolve(key).normalize();
		Path tmp = null;
		// A put into a bucket that has no folder yet creates the folder, unlike OSS, which answers
		// NoSuchBucket for a bucket that does not exist.
		if (m.equals("PUT") && !bucket.isEmpty() && f.startsWith(dir) && !f.equals(dir)) {
			Files.createDirectories(f.getParent());
			tmp = Files.createTempFile(f.getParent(), ".put", null);
		}
		try (OutputStream t = tmp == null ? OutputStream.nullOutputStream() : Files.newOutputStream(tmp)) {
			byte[] b = new byte[65536];
			for (long left = len; left > 0;) {
				int n = in.read(b, 0, (int) Math.min(b.length, left));
				if (n < 0)
					throw new IOException("body cut short");
				t.write(b, 0, n);
				left -= n;
			}
		}
		Map<String, String> rh = new LinkedHashMap<>();
		// Any single path segment is taken as a bucket name here, while OSS also enforces its
		// naming rules (3 to 63 characters of lowercase letters, digits and hyphens) and rejects
		// other names.
		if (bucket.isEmpty() || !dir.getParent().equals(root) || !f.startsWith(dir)) {
			send(out, 400, rh, error("InvalidArgument", path));
		} else if (key.isEmpty() && m.equals("GET")) {
			if (!Files.isDirectory(dir))
				send(out, 404, rh, error("NoSuchBucket", bucket));
			else
				send(out, 200, rh, list(dir, query(uri.getRawQuery())).getBytes(StandardCharsets.UTF_8));
		} else if (tmp != null) {
			Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
			Map<String, String> um = new TreeMap<>();
			h.forEach((k, v) -> {
				if (k.startsWith("x-oss-meta-"))
					um.put(k, v);
			});
			meta.put(f, um);
			rh.put("ETag", etag(f));
			send(out, 200, rh, null);
		} else if (!Files.isRegularFile(f)) {
			send(out, 404, rh, m.equals("HEAD") ? null : error("NoSuchKey", key));
		} else if (m.equals("HEAD") || m.equals("GET")) {
			long size = Files.size(f), from = 0, to = size - 1;
			String range = h.get("range");
			// Only a range with a start is read: a suffix range such as bytes=-500 leaves r[0]
			// empty, so parsing throws and serve answers 500, whereas OSS returns the last 500
			// bytes.
			if (range != null && range.startsWith("bytes=")) {
				String[] r = range.substring(6).split("-", -1);
				from = Long.parseLong(r[0]);
				if (!r[1].isEmpty())
					to = Math.min(to, Long.parseLong(r[1]));
				rh.put("Content-Range", "bytes " + from + "-" + to + "/" + size);
			}
			rh.putAll(meta.getOrDefault(f, Map.of()));
			rh.put("ETag", etag(f));
			rh.put("Last-Modified", httpDate(Files.getLastModifiedTime(f).toMillis()));
			// Every object is served as application/octet-stream, unlike OSS, which returns the
			// Content-Type that was given when the object was put.
			rh.put("Content-Type", "application/octet-stream");
			rh.put("Content-Length", Long.toString(Math.max(0, to - from + 1)));
			head(out, range != null ? 206 : 200, rh);
			if (m.equals("GET"))
				try (RandomAccessFile r = new RandomAccessFile(f.toFile(), "r")) {
					r.seek(from);
					byte[] b = new byte[65536];
					for (long left = to - from + 1; left > 0;) {
						int n = r.read(b, 0, (int) Math.min(b.length, left));
						if (n < 0)
							break;
						out.write(b, 0, n);
						left -= n;
					}
				}
		} else {
			// DELETE and every other method not handled above get 405 here, while OSS supports
			// deleting objects.
			send(out, 405, rh, error("MethodNotAllowed", m));
		}
	}

	/** ListBucketResult of the keys under the prefix after the marker, folded at the delimiter. */
	static String list(Path dir, Map<String, String> q) throws IOException {
		String prefix = q.getOrDefault("prefix", ""), delim = q.getOrDefault("delimiter", "");
		String marker = q.getOrDefault("marker", "");
		int max = Integer.parseInt(q.getOrDefault("max-keys", "100"));
		TreeMap<String, Path> keys = new TreeMap<>();
		try (Stream<Path> w = Files.walk(dir)) {
			w.filter(p -> Files.isRegularFile(p) && !p.getFileName().toString().startsWith(".put"))
					.forEach(p -> keys.put(dir.relativize(p).toString().replace(File.separatorChar, '/'), p));
		}
		StringBuilder c = new StringBuilder();
		TreeSet<String> dirs = new TreeSet<>();
		int n = 0;
		String last = null;
		boolean truncated = false;
		for (Map.Entry<String, Path> e : keys.tailMap(marker, false).entrySet()) {
			String k = e.getKey();
			if (!k.startsWith(prefix))
				continue;
			int d = delim.isEmpty() ? -1 : k.indexOf(delim, prefix.length());
			String common = d < 0 ? null : k.substring(0, d + delim.length());
			if (common != null && (dirs.contains(common) || common.compareTo(marker) <= 0))
				continue;
			if (n == max) {
				truncated = true;
				break;
			}
			n++;
			last = common != null ? common : k;
			if (common != null) {
				dirs.add(common);
				continue;
			}
			c.append("<Contents><Key>").append(esc(k)).append("</Key><LastModified>")
					.append(isoDate(Files.getLastModifiedTime(e.getValue()).toMillis())).append("</LastModified><ETag>")
					.append(esc(etag(e.getValue()))).append("</ETag><Type>Normal</Type><Size>")
					.append(Files.size(e.getValue())).append("</Size><StorageClass>Standard</StorageClass></Contents>");
		}
		for (String d : dirs)
			c.append("<CommonPrefixes><Prefix>").append(esc(d)).append("</Prefix></CommonPrefixes>");
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult><Name>" + esc(dir.getFileName().toString())
				+ "</Name><Prefix>" + esc(prefix) + "</Prefix><Marker>" + esc(marker) + "</Marker><MaxKeys>" + max
				+ "</MaxKeys><Delimiter>" + esc(delim) + "</Delimiter><IsTruncated>" + truncated + "</IsTruncated>"
				+ (truncated ? "<NextMarker>" + esc(last) + "</NextMarker>" : "") + c + "</ListBucketResult>";
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	static String etag(Path f) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		StringBuilder sb = new StringBuilder("\"");
		for (byte b : md.digest(Files.readAllBytes(f)))
			sb.append(String.format("%02X", b));
		return sb.append('"').toString();
	}

	static byte[] error(String code, String msg) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + esc(msg)
				+ "</Message><RequestId>0</RequestId><HostId>127.0.0.1</HostId></Error>").getBytes(StandardCharsets.UTF_8);
	}

	static void send(OutputStream out, int code, Map<String, String> rh, byte[] body) throws IOException {
		if (rh == null)
			rh = new LinkedHashMap<>();
		if (body != null)
			rh.put("Content-Type", "application/xml");
		rh.put("Content-Length", Integer.toString(body == null ? 0 : body.length));
		head(out, code, rh);
		if (body != null)
			out.write(body);
	}

	static void head(OutputStream out, int code, Map<String, String> rh) throws IOException {
		StringBuilder sb = new StringBuilder("HTTP/1.1 " + code + (code < 300 ? " OK" : " Error") + "\r\n");
		sb.append("Date: ").append(httpDate(System.currentTimeMillis())).append("\r\n");
		sb.append("x-oss-request-id: ").append(Long.toHexString(System.nanoTime())).append("\r\n");
		for (Map.Entry<String, String> e : rh.entrySet())
			sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** One header line in ISO-8859-1 without its CRLF; null at the end of the stream. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0)
				return b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
			if (c != '\r')
				b.write(c);
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String httpDate(long t) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(t));
	}

	static String isoDate(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(t));
	}
}
