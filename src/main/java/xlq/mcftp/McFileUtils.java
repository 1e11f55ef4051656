/*
 * Static helpers for local files and paths: splitting names on either '/' or '\\', deleting,
 * copying and sizing files and folders, extracting zip archives, CRC32 checksums, and turning
 * Android file or content Uris into paths. The zip extractor uses the pather helpers to normalize
 * its destination, then checks each resolved entry against the destination's canonical path. Most
 * operations report failure through a boolean or zero return and print the stack trace instead of
 * throwing; unZip and checksumCrc32 declare IOException.
 */
package xlq.mcftp;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressWarnings("ALL") public class McFileUtils {

	/**
	 * Keeps the text after the last separator of either kind, so "c:\\dir/a.txt" gives "a.txt";
	 * with no separator the input comes back unchanged.
	 */
	public static String GetFileName(String pFile) {
		int p = pFile.lastIndexOf("/");
		int p2 = pFile.lastIndexOf("\\");
		if (p >= 0 | p2 >= 0) {
			if (p2 > p)
				p = p2;
			pFile = pFile.substring(p + 1);
		}
		return pFile;
	}

	/**
	 * Returns everything before the last separator, without the separator, e.g. "/a/b/c.txt" gives
	 * "/a/b"; a bare name gives "".
	 */
	public static String GetFilePath(String pFile) {
		int p = pFile.lastIndexOf("/");
		int p2 = pFile.lastIndexOf("\\");
		if (p < 0 && p2 < 0) return "";
		if (p2 > p) p = p2;
		return pFile.substring(0, p);
	}

	// 不含扩展名
	public static String GetFileMain(String pFile) {
		// Cuts at the last dot anywhere in the string, so a dot in a directory counts when the
		// file name has none, e.g. "dir.v1/readme" gives "dir".
		int p = pFile.lastIndexOf(".");
		if (p < 0)
			return pFile;
		return pFile.substring(0, p);
	}

	// 不含路径名的扩展 c:\input.txt 转完为 input
	public static String GetFileMainName(String pFile) {
		return GetFileMain(GetFileName(pFile));
	}

	public static boolean IsExists(String file) {
		File file1 = new File(file);
		if (file1.exists())
			return true;
		else
			return false;
	}

	/**
	 * True when the path already exists, even as a regular file, or when mkdirs creates it along
	 * with any missing parents.
	 */
	public static boolean CheckDir(String dir) {
		File f = new File(dir);
		if (!f.exists()) {
			if (f.mkdirs())
				return true;
			else
				return false;
		}
		return true;
	}

	public static boolean isDir(String path) {
		File f = new File(path);
		if (!f.exists())
			return false;
		return f.isDirectory();
	}

	public static boolean isFile(String path) {
		File f = new File(path);
		if (!f.exists())
			return false;
		return !f.isDirectory();
	}

	/**
	 * 递归删除目录下的所有文件及子目录下所有文件
	 *
	 * @param dir 将要删除的文件目录
	 * @return true
	 */
	public static boolean delDir(String dir) {
		// An empty string and the root "/" are refused before the recursive delete runs.
		if (dir.length() == 0 || dir.equals("/"))
			return false;
		return delDir(new File(dir));
	}

	/**
	 * 递归删除目录下的所有文件及子目录下所有文件
	 *
	 * @param dir 将要删除的文件目录
	 * @return true
	 */
	public static boolean delDir(File dir) {
		// Children are deleted depth first so each directory is empty when its own delete runs;
		// the result is true for any existing directory, whatever each individual delete returned.
		if (dir == null || !dir.exists() || dir.isFile()) {
			return false;
		}
		try {
			for (File file : dir.listFiles()) {
				if (file.isFile()) {
					file.delete();
				} else if (file.isDirectory()) {
					delDir(file); // 递规的方式删除文件夹
				}
			}
			dir.delete();// 删除目录本身
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * True both when the file was absent and after a delete attempt; delete's own result is not
	 * checked.
	 */
	public static boolean delFile(String pFile) {
		File f = new File(pFile);
		if (!f.exists()) {
			return true;
		}
		f.delete();
		return true;
	}

	public static boolean delFile(String pDir, String fil) {

		// A name without '*' deletes that one file under pDir, and "*.*" removes the whole tree
		// including pDir itself.
		if (fil.indexOf('*') < 0) {
			return delFile(pDir + "/" + fil);
		}
		if (fil.equals("*.*"))
			return delDir(pDir);

		File f2 = new File(pDir);
		// Splits at the first '*' into a prefix and a suffix, so "log*.txt" deletes regular files
		// directly in pDir that start with "log" and end with ".txt"; subdirectories are not
		// entered.
		int p = fil.indexOf('*');
		String n0 = fil.substring(0, p);
		String n1 = fil.substring(p + 1);

		try {
			if (!f2.exists()) {
				return false;
			}
			if (f2.isFile()) {
				return false;
			}
			for (File f1 : f2.listFiles()) {
				if (!f1.isFile()) {
					continue;
				}
				if (n0.length() > 0 && !f1.getName().startsWith(n0))
					continue;
				if (n1.length() > 0 && !f1.getName().endsWith(n1))
					continue;
				f1.delete();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	public static String makeMediaFile(String media, String local_dir) {
		if (media == null) {
			return "";
		}
		// A name containing ':' or '\\' after its first character is reduced to its bare file
		// name, and any name not starting with '/' is appended to local_dir as is, e.g.
		// "c:\\pics\\a.jpg" with "/sdcard/m/" gives "/sdcard/m/a.jpg".
		if (media.indexOf(':') > 0 || media.indexOf('\\') > 0) {
			media = McFileUtils.GetFileName(media);
		}
		if (media.charAt(0) != '/') {
			media = local_dir + media;
		}
		return media;
	}

	/**
	 * Appends '/' unless the path already ends in '/' or '\\'; an empty path becomes "/".
	 */
	public static String pather(String path) {
		if (path.length() == 0) {
			path += "/";
			return path;
		}
		char c = path.charAt(path.length() - 1);
		if (c == '/' || c == '\\') {
			return path;
		}
		path += "/";
		return path;
	}

	/**
	 * Removes only one trailing separator, so "a//" becomes "a/".
	 */
	public static String unpather(String path) {
		if (path.length() > 0) {
			char c = path.charAt(path.length() - 1);
			if (c == '/' || c == '\\') {
				return path.substring(0, path.length() - 1);
			}
		}
		return path;
	}

	/**
	 * 复制单个文件
	 *
	 * @param oldPath String 原文件路径 如：c:/fqf.txt
	 * @param newPath String 复制后路径 如：f:/fqf.txt
	 * @return boolean
	 */
	public static boolean copyFile(String oldPath, String newPath) {
		return copyFile(oldPath, newPath, false);
	}

	/**
	 * 复制单个文件
	 *
	 * @param oldPath  String 原文件路径 如：c:/fqf.txt
	 * @param newPath  String 复制后路径 如：f:/fqf.txt
	 * @param abslutle 是否立即写入磁盘
	 * @return boolean
	 */
	public static boolean copyFile(String oldPath, String newPath, boolean abslutle) {
		boolean seid = true;
		try {
			int byteread = 0;
			File oldfile = new File(oldPath);
			File newfile = new File(newPath);
			// An existing target with the same length as the source counts as already copied; the
			// contents are not compared.
			if (newfile.exists()) { // 文件存在时
				if (newfile.length() == oldfile.length()) {
					return true;
				}
			}
			InputStream inStream = new FileInputStream(oldPath); // 读入原文件
			FileOutputStream fs = null;
			try {
				fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1600];
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				// With abslutle set, data is flushed and synced to the device before close, so it
				// is on storage when the method returns.
				if (abslutle) {
					fs.flush();
					fs.getFD().sync();
				}
				fs.close();
			} finally {
				// Runs after success and after a failed read or write, so both streams are
				// released; closefile does nothing when the output was never opened.
				closefile(fs);
				inStream.close();
			}
		} catch (Exception e) {
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();
			seid = false;
		}
		return seid;
	}

	public static long getFileSize(String pFile) {
		File f = new File(pFile);
		long dt = 0;
		if (f.exists() && !f.isDirectory())
			dt = f.length();
		return dt;
	}

	/**
	 * Any file already at the new name is deleted first so it cannot block renameTo; false when
	 * the old file does not exist.
	 */
	public static boolean rename(String pFileold, String pFilenew) {
		File f1 = new File(pFilenew);
		File f2 = new File(pFileold);
		if (!f2.exists()) {
			return false;
		}
		if (f1.exists()) {
			f1.delete();
		}
		return f2.renameTo(f1);
	}

	/**
	 * 计算整个文件夹内容的总大小
	 *
	 * @param src src
	 * @return 总字节数
	 */
	public static long getFolderSize(String src) {
		// Adds up regular file lengths and recurses into subdirectories; on an exception the sum
		// gathered so far is returned.
		long dt = 0;
		try {
			File srcPath = new File(src);
			String[] files;
			files = srcPath.list();
			for (int i = 0; i < files.length; i++) {
				File file;
				if (new String(src).endsWith(File.separator)) {
					file = new File(src + files[i]);
				} else {
					file = new File(src + File.separator + files[i]);
				}
				if (file.isFile()) {
					dt += file.length();
				}
				if (file.isDirectory()) {
					String sour_dir;
					sour_dir = src + "/" + files[i];
					dt += getFolderSize(sour_dir);
				}
			}

		} catch (Exception e) {
			System.out.println("copy dir error !");
			e.printStackTrace();
		}
		return dt;
	}

	/**
	 * 复制整个文件夹内容
	 *
	 * @param src src
	 * @param des des
	 * @return boolean
	 */
	public static boolean copyFolder(String src, String des, CopyListener pListener) {
		// Mirrors src into des incrementally: a file whose copy already exists with the same
		// length and modification time is skipped, and each new copy gets the source's
		// modification time so a later run skips it too.
		FileInputStream input = null;
		FileOutputStream output = null;
		try {
			new File(des).mkdirs(); // 如果文件夹不存在 则建立新文件夹
			File srcPath = new File(src);
			String[] files;
			files = srcPath.list();
			for (int i = 0; i < files.length; i++) {
				File file;
				if (new String(src).endsWith(File.separator)) {
					file = new File(src + files[i]);
				} else {
					file = new File(src + File.separator + files[i]);
				}
				String dest = des + "/" + file.getName().toString();
				File file2 = new File(dest);
				{
					if (file2.exists() && file2.length() == file.length()
							&& file2.lastModified() == file.lastModified()) {
						continue;   //同名，时间和文件大小，相同，不处理
					}
				}
				long modify = file.lastModified();
				if (!file.isFile()) {
					// Subdirectories are copied recursively, and a failure inside one ends the
					// whole copy with false.
					if (file.isDirectory()) {
						String sour_dir;
						sour_dir = src + "/" + files[i];
						/////递归子文件夹复制
						if (!copyFolder(sour_dir, des + "/" + files[i], pListener))
							return false;
					}
					continue;
				}
				System.out.println("d9:copy " + file);
				input = new FileInputStream(file);
				output = new FileOutputStream(dest);
				byte[] b = new byte[4096];
				int len;
				int cur_pos = 0;
				while (true) {
					len = input.read(b);
					if (len != -1) {
						output.write(b, 0, len);
						cur_pos += len;
						// Progress goes to the listener in batches once more than 500,000 bytes
						// have built up; with 4096-byte reads a 1,200,000-byte file reports
						// 503,808 twice and the remaining 192,384 after the loop.
						if (pListener != null && cur_pos > 500 * 1000) {
							pListener.onWriteSize(cur_pos);
							cur_pos = 0;
						}
					} else
						break;
				}
				closefile(output);
				input.close();
				file2.setLastModified(modify);
				modify = file2.lastModified();
				if (cur_pos > 0 && pListener != null) {
					pListener.onWriteSize(cur_pos);
					cur_pos = 0;
				}
			}
		} catch (Exception e) {
			System.out.println("copy dir error !");
			e.printStackTrace();
			return false;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			closefile(output);
		}
		return true;
	}

	/**
	 * Flushes, then closes; false for null or on IOException.
	 */
	public static boolean closefile(FileOutputStream f) {
		if (f == null)
			return false;
		try {
			f.flush();
			f.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Text after the last dot, e.g. "a.tar.gz" gives "gz"; no dot or a trailing dot gives "".
	 */
	public static String GetFileExt(String aFileName) {
		if (aFileName == null || aFileName.length() <= 0) {
			return "";
		}
		int pos = aFileName.lastIndexOf('.');
		if (pos <= -1 || pos >= aFileName.length() - 1) {
			return "";
		}
		return aFileName.substring(pos + 1);
	}

	/**
	 * A leading dot on sExt is dropped and the text after the last dot is replaced, so "a.txt"
	 * with ".png" gives "a.png", while "a" gets ".png" appended.
	 */
	public static String ReplFileExt(String aFileName, String sExt) {
		if (sExt.length() > 0 && sExt.charAt(0) == '.')
			sExt = sExt.substring(1);

		if (aFileName == null || aFileName.length() <= 0) {
			return aFileName + "." + sExt;
		}
		int pos = aFileName.lastIndexOf('.');
		if (pos <= -1 || pos >= aFileName.length() - 1) {
			return aFileName + "." + sExt;
		}
		return aFileName.substring(0, pos + 1) + sExt;
	}

	/**
	 * For file Uris the decoded path is looked up in the MediaStore image table by its DATA column
	 * and kept when no row matches; for content Uris the DATA column of the first row is returned;
	 * any other scheme gives null.
	 */
	public static String getPathByUri(Uri uri, Context context) {
		String result = null;

		//判断uri的scheme是不是file
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			result = uri.getEncodedPath();
			if (result != null) {
				result = Uri.decode(result);
				ContentResolver cr = context.getContentResolver();
				StringBuffer buff = new StringBuffer();
				buff.append("(")
						.append(MediaStore.Images.ImageColumns.DATA)
						.append("=")
						.append("?")
						.append(")");

				Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[]{"_id", MediaStore.Images.ImageColumns.DATA},
						buff.toString(),
						new String[]{result}, null);
				int index = 0;
				// With several matching rows, the last row's id and path are the ones kept.
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
					// 获取图片在数据库的ID
					index = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media._ID));
					// 获取文件目录
					result = cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
				}
				cur.close();
				if (index == 0) {
				} else {
					Uri uri_temp = Uri.parse("content://media/external/images/media/" + index);
					System.out.println("temp uri is :" + uri_temp);
				}
			}
			//如果是file类型的Uri，直接获取图片对应的路径
			if (result != null) {
				return result;
			}
		} else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			// 如果是content类型的Uri
			String[] proj = {MediaStore.Images.Media.DATA};
			Cursor cursor = context.getContentResolver().query(uri, proj,
					null, null, null);
			if (cursor.moveToFirst()) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				result = cursor.getString(column_index);
			}
			cursor.close();
		}
		return result;
	}

	public static void printStack() {
		RuntimeException exception = new RuntimeException("statck is here");
		exception.fillInStackTrace();
		exception.printStackTrace();
	}

	/**
	 * A name starting with a double quote loses its first and last characters, e.g. "\"home\""
	 * becomes "home"; other names pass through.
	 */
	public static String makeSSID(String apName) {
		if (apName.charAt(0) == '"') {
			apName = apName.substring(1, apName.length() - 1);
		}
		return apName;
	}

	/**
	 * With needUpData set, existing files and folders are overwritten; otherwise entries that
	 * already exist on disk are skipped. Returns true once every entry has been processed.
	 */
	public static boolean unZip(String zipFilePath, String destPath, boolean needUpData) throws IOException {
		File destDir = new File(destPath);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		FileInputStream in = new FileInputStream(zipFilePath);
		ZipInputStream zin = new ZipInputStream(in);
		try {
			ZipEntry entry = zin.getNextEntry();
			byte[] cache = new byte[1024 * 1024];
			String zip_path = unpather(destPath);
			boolean rw = true;

			while (entry != null) {
				String file_pn;
				file_pn = zip_path;
				file_pn += File.separator + entry.getName();
				// Only for the first entry: if its name begins with the destination folder's own
				// name, e.g. destPath "/sdcard/app/" and entry "app/a.txt", the base moves up to
				// "/sdcard" so the file lands at "/sdcard/app/a.txt" and not
				// "/sdcard/app/app/a.txt"; that changed base then holds for every later entry.
				if (rw) {
					rw = false;
					String zip_name = GetFileName(zip_path) + File.separator;
					if (entry.getName().startsWith(zip_name)) {
						zip_path = unpather(GetFilePath(zip_path));
						file_pn = zip_path + File.separator + entry.getName();
					}
				}
				// An entry whose canonical path falls outside the destination folder aborts the whole
				// extraction with IOException. Files already written stay on disk.
				if (!isInsideDir(destDir, new File(file_pn))) {
					zin.close();
					throw new IOException("Entry is outside of the target dir: " + entry.getName());
				}
				if (entry.isDirectory()) {
					File f = new File(file_pn);
					if (needUpData || !f.exists()) {// 判断文件是否存在
						f.mkdir();// 创建文件夹
					}
				} else {
					File f = new File(file_pn);
					if (needUpData || !f.exists()) {
						File filedir = f.getParentFile();
						if (!filedir.exists()) {
							filedir.mkdirs();
						}
						f.createNewFile(); // 创建文件
						int num;
						FileOutputStream out = new FileOutputStream(f);
						try {
							while ((num = zin.read(cache)) > 0) {
								out.write(cache, 0, num);
							}
						} finally {
							out.close();
						}
					}
				}
				entry = zin.getNextEntry();
			}
		} finally {
			zin.close();
		}
		return true;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links; adding a separator to the base keeps
	 * "/data/app" from accepting "/data/appx/f", and the second test lets the base folder itself
	 * pass.
	 */
	private static boolean isInsideDir(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		String path = f.getCanonicalPath();
		return path.startsWith(basePath) || (path + File.separator).equals(basePath);
	}

	/**
	 * The file is read to its end only so the CheckedInputStream feeds every byte into the CRC;
	 * the buffer contents are thrown away.
	 */
	public static long checksumCrc32(File file) throws FileNotFoundException, IOException {
		CRC32 checksum = new CRC32();
		CheckedInputStream cis = null;
		try {
			cis = new CheckedInputStream(new FileInputStream(file), checksum);
			byte[] buf = new byte[128];
			while (cis.read(buf) >= 0) {
			}
			return checksum.getValue();
		} finally {
			if (cis != null) {
				try {
					cis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns 0 for a missing file and when reading fails, after printing the stack trace.
	 */
	public static long getCrc32(String pFile) {
		long crc = 0;
		File f1 = new File(pFile);
		if (!f1.exists())
			return 0;
		try {
			crc = checksumCrc32(f1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return crc;
	}

	/**
	 * Called by copyFolder with the number of bytes written since its previous call.
	 */
	public interface CopyListener {
		void onWriteSize(long asize);
	}
}
