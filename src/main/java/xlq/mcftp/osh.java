/*
 * Resolves and splits object paths that use '/' separators, where a trailing slash marks a
 * directory and paths are kept under a shared "room" prefix taken from the running McFtp instance.
 * Also decodes names from ".link" objects, computes file CRCs, and supplies small logging,
 * date-formatting and uptime helpers.
 */
package xlq.mcftp;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;

public class osh
{
	public static String patherObj(String obj)
	{
		// An empty path is returned unchanged rather than turned into "/".
		if (obj.length() == 0)
			return obj;
		if (obj.charAt(obj.length() - 1) != '/')
			return obj + "/";
		return obj;
	}

	static String toutf8(String ss)
	{
		return ss;

	};
	public static String getRoomPath()
	{
		return McFtp.getMcFtp().getSTS().room;
	}
	public static boolean checkRoom(String s)
	{
		String r = getRoomPath();
		// With no room configured, every path counts as inside it.
		if (r == null || r.length() == 0)
			return true;
		if (s == null)
			return false;

		if (r.length() == 0 && s.length() == 0)
			return true;

		if (r.length() == 0)
			return false;

		return s.startsWith(r);
		
	}

	public static boolean isDir(String s)
	{
		// Null or empty is treated as the root, hence a directory.
		if (s==null || s.length()==0) return true;
		if (s.charAt(s.length() - 1) != '/')
			return false;
		return true;
	}
	
	public static String getObjectName(String s)
	{
		return McFileUtils.GetFileName(s);
	}
	
	public static String getObjPathName(String s)
	{
		if (s.endsWith("/"))
		{
			return getObjectName(s.substring(0, s.length()-1));
		}
		return getObjectName(s);
	}

	public static String getObjectExt(String s)
	{
		return McFileUtils.GetFileExt(s);
	}

	public static String getObjectMain(String s)
	{
		return McFileUtils.GetFileMain(McFileUtils.GetFileName(s));
	}
	
	public static String get_dataid_by_linkid(String linkid)
	{
		String key = osh.getObjectMain(linkid);
		// Room prefix, then resource path, then the link name without directory or extension.
		return String.format("%s%s%s", osh.getRoomPath(), McFtp.g_sm().res_path, key);
	}

	public static String getObjectPath(String obj)
	{
		if (obj == null || obj.length() == 0)
			return "";

		int len = obj.length();
		// For "a/b/c" this gives "a/b"; for "/x" it gives "" because the slash is at index 0.
		int i = obj.lastIndexOf('/'); // 找到个/，不然，就是根目录了
		if (i < 0)
			return obj;
		return obj.substring(0,i);
	};

	public static String getFileNameByObjLink(String links)
	{
		String link = getObjectName(links);
		if (!getObjectExt(link).equals("link"))
			return null;
		int p1 = -1, p2 = -1;
		int i;
		int ws = link.length() - 1;
		// Scans backwards: p1 is the last dot, p2 the one before, and the loop stops at a third
		// dot with i on it. Fewer than three dots or a '/' leaves i at -1. For "a.txt.abc.link",
		// i=1, p2=5, p1=9, so the result is "a." plus "abc", i.e. "a.abc".
		for (i = ws; i >= 0; i--)
		{
			char c = link.charAt(i);
			if (c == '/')
			{
				p1 = p2 = i = -1;
				break;
			}

			if (c == '.')
			{
				if (p1 < 0)
				{
					p1 = i;
				} else if (p2 < 0)
				{
					p2 = i;
				} else
				{

					break;
				}
			}
		}

		if (i < 0)
			return null;
		
//		需要注意 null 内容符号
		String nstr = link.substring(p2 + 1, p1);
		if (nstr.equals("null"))
		{
			return "";
		}
		else
		{
			return link.substring(0, i+1)+nstr;
		}

	}

	public static long getCRC(String srcpath)
	{
        if (!McFileUtils.IsExists(srcpath))
            return 0;
        
        long flen = McFileUtils.getFileSize(srcpath);
        // Files over 100,000,000 bytes skip hashing and return their length, since (-1) & flen
        // equals flen.
        if (flen > 100000000L)
        {
            return (-1) & flen;
        }
        
        if (FastCrc.isInit())
        {
            return new FastCrc().getFileCrc(srcpath);
        }
        else
        {
            System.out.println("Abort CRC !!!!");
            return 0;
        }
	}

	static String roomer(String p)
	{
		if (p == null || p.length() == 0)
			return getRoomPath();
		if (checkRoom(p))
			return p;
		// A leading slash is dropped before prefixing, so room "r/" and "/a" give "r/a".
		if (p.charAt(0) == '/')
			return getRoomPath() + p.substring(1);

		return getRoomPath() + p;

	};
	
	public static void ps(String str)
	{
		if (str==null) return;
		System.out.println(str);
	};
			
	public static void ps(String fmt, Object... args)
	{
		if (fmt==null) return;
		System.out.println(String.format(fmt, args));
	}
			
	public static String Date2Str(Date d)
	{
		if (d==null)
			d = new Date();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		return fmt.format(d);
	}
		
	public static String DateTime2Str(Date d)
	{
		if (d==null)
			d = new Date();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return fmt.format(d);
	}
		
	public static long GetTickCount()
	{
		// Milliseconds since boot, not counting deep sleep, so it suits intervals but not
		// wall-clock time.
		return SystemClock.uptimeMillis();
	}
	
}
