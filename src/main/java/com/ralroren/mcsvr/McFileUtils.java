/*
 * Static helpers for a media player's file handling: path-string splitting, media lookup, copy,
 * delete and unzip, CRC32, text-file I/O and video metadata. A file named "X.link" stands for data
 * kept in MC100_ShareMediaPath under the name X. getDataFileByLinkFile and getMediaFile map a link
 * to that data, and chkDelLinkFile deletes the data once no other link of the same name is left
 * near it. getMediaFile resolves a name through a fixed order of places: listener path,
 * lastchkdir, mcpath, bitmap pool, default path, MCM path, then link files. Its link lookup keeps
 * a per-directory cache in the static fields lastchkLinkDir, linklist1 and linklist2.
 */
package com.ralroren.mcsvr;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class McFileUtils
{
	/**
	 * 20 characters long; makeMediaFile relies on that length when it rewrites this prefix to
	 * "/sdcard/".
	 */
	public static final String SDCARD0="/storage/emulated/0/";

    /**
     * Directory whose ".link" names are held in linklist1/linklist2; getMediaFile rescans only
     * when it is asked about a different directory, so files added later to the same directory are
     * not seen until then.
     */
    public static String lastchkLinkDir = "";

    /**
     * Set only through setDefaultMediaPath, so it always ends with a separator once set; empty
     * means unset, and getMediaFile appends file names to it directly.
     */
    private static String m_DefaultMediaPath = "";
    /**
     * Stored exactly as given, with no separator added, while getMediaFile appends names to it
     * directly, so it needs its own trailing separator.
     */
    private static String m_McmMediaPath = "";
    /**
     * Keys handed to MediaPathListener.getSysPath; getSysPath and getMediaFile cut a name after
     * its first ')' to form such a key, e.g. "$(media)a.png" gives "$(media)".
     */
    public static final String	sys_mbpath		= "$(mbpath)";
    public static final String	sys_sdcard		= "$(sdcard)";
    public static final String	sys_media		= "$(media)";
    public static final String	sys_mbmedia		= "$(mbmedia)";
    public static final String	sys_mcpath		= "$(mcpath)";
    public static final String  sys_stdroom		= "$(stdroom)";
    public static final String	sys_stdmesh		= "$(stdmesh)";

    /**
     * Parallel lists with the same indexes: linklist1 holds the name decoded by
     * getOldFileByLinkFile, and linklist2 holds the ".link" file name it came from.
     */
    public static ArrayList<String> linklist1 = new ArrayList<String>();
    public static ArrayList<String> linklist2 = new ArrayList<String>();

    /**
     * Caches only a positive result: once the share folder has been seen it is never checked
     * again, while false makes every caller check again.
     */
    public static boolean m_IsExistDefaultMediaPath = false;
    /**
     * Ends with '/', so a data name is joined by plain concatenation: link "x.mp4.link" maps to
     * this path plus "x.mp4".
     */
    public static String MC100_ShareMediaPath = "/sdcard/mcdata/sharemedia/";

    /**
     * Cuts after whichever of the last '/' or '\\' comes later, so "a/b\\c.txt" gives "c.txt".
     * With no separator the input comes back unchanged, and a trailing separator gives "".
     */
    public static String GetFileName(String FullName)
    {
        int p1 = FullName.lastIndexOf("/");
        int p2 = FullName.lastIndexOf("\\");

        if(p1>=0||p2>=0){
            if(p2>p1)p1=p2;

            p1++;
            FullName = FullName.substring(p1);
        }
        return FullName;
    }
    /**
     * Returns the text before the later of the last '/' or '\\', without the separator:
     * "a/b/c.txt" gives "a/b", "/x" gives "", and a name with no separator gives "".
     */
    public static String GetFilePath(String FullName)
    {
        int p1 = FullName.lastIndexOf("/");
        int p2 = FullName.lastIndexOf("\\");

        if(p1<0&&p2<0)p1=0;
        else if(p2>p1)p1=p2;
        FullName = FullName.substring(0,p1);
        return FullName;
    }

    /**
     * Cuts at the last '.' anywhere in the string, directory parts included: "c.tar.gz" gives
     * "c.tar", and "dir.v/file" gives "dir".
     */
    public static String GetFileMain(String FullName)
    {
        int p1 = FullName.lastIndexOf(".");

        if(p1>=0){
            FullName = FullName.substring(0,p1);
        }
        return FullName;
    }

    public static String GetFileMainName(String FullName)
    {
        // The path is stripped first, so a dot in a directory name cannot be hit: "/a.b/c.txt"
        // gives "c".
        return GetFileMain( GetFileName(FullName) );
    }


    //检查文件是否存在
    public static boolean IsExists(String file){
        if (file == null) return false;

        // exists() is true for directories as well as files.
        File file2 = new File(file);
        if(!file2.exists())
            return false;

        return true;
    }

    /*
	 * 创建文件夹，如果父项不存在，则递归创建多级目录
	 */
    public static boolean CheckDir(String dir)
    {
        // Returns true for any existing path, file or directory; otherwise mkdirs creates each
        // missing parent and reports whether the whole chain could be made.
        File file = new File(dir);
        if(!file.exists()){
            if(file.mkdirs())
                return true;
            else
                return false;
        }
        return true;
    }


    /** 删除文件夹
     * @param folderPath 文件夹完整绝对路径
     */
    public static boolean delDir(String folderPath)
    {
        // Refuses an empty path and the root, so a blank or "/" setting cannot start a delete of
        // the whole tree.
        if (folderPath.length() == 0) return false;
        if (folderPath.equals("/")) return false;

        File myFilePath = new File(folderPath);
        return delDir(myFilePath);
    }

    public static boolean delDir(File myFilePath)
    {
        // Depth-first: each file is deleted before its directory, because File.delete does not
        // remove a non-empty directory. Returns false only for a null, missing or regular-file
        // argument; for an existing directory it returns true whatever the individual deletes did.
        if (myFilePath == null  ) return false;
        File file = myFilePath;
        try {
            if (!file.exists() || file.isFile()) return false;

            File[] tempList = file.listFiles();
            for (File temp : tempList) {
                if (temp.isFile()) {
                    temp.delete();
                    // The link check runs after the delete, so its search for other links of the
                    // same name no longer finds this file.
                    chkDelLinkFile(temp.getPath());
                }else if (temp.isDirectory()) {
                    delDir(temp);
                }
            }

            // Reached after the contents are gone, so the directory is empty by now.
            file.delete();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    public static boolean delFile(String file)
    {
        // A missing file counts as success, and the result is true whether or not delete() worked.
        File myDelFile = new File(file);
        if (!myDelFile.exists()) return true;

        myDelFile.delete();
        // Runs after the delete, for the same reason as in delDir.
        chkDelLinkFile(file);
        return true;
    }

    /**
     * Deletes a link's shared data when no file with the same link name is left under the link's
     * grandparent directory. For "/m/a/p1/x.mp4.link" the whole tree under "/m/a" is searched for
     * "x.mp4.link"; if none is found, MC100_ShareMediaPath+"x.mp4" is deleted. Returns true only
     * when that delete ran, and false for a name not ending in ".link" or when the share folder is
     * absent.
     */
    public static boolean chkDelLinkFile(String file)
    {
        if (!file.endsWith(".link")) return false;

        if(!m_IsExistDefaultMediaPath){
            m_IsExistDefaultMediaPath = IsExists(MC100_ShareMediaPath);
            if(!m_IsExistDefaultMediaPath) return false;
        }

        String path = GetFilePath(file);
        String fn = GetFileName(file);
        // A second GetFilePath climbs from the link's folder to its parent, so sibling folders
        // count as holders of the same data.
        path = GetFilePath(path);

        List<File> ls = new ArrayList<File>();

        // subdir=true keeps directories out of the list, so only matching files are counted.
        listDirFiles(path,fn,ls,true);  //递归目录

        if (ls.size()==0){
            // Removing 5 characters strips ".link".
            String ds = MC100_ShareMediaPath+fn.substring(0,fn.length()-5);
            delFile(ds);
            return true;
        }
        return false;
    }


    public static void listDirFiles(String dir, String fn, List<File> ls,boolean subdir) {
        listDirFiles(new File(dir),fn, ls,subdir);
    }
    //总是递归子目录; subdir=false时子目录本身也加入列表
    private static void listDirFiles(File dir, String fn, List<File> ls, boolean subdir) {
        // listFiles gives null for a path that is not a readable directory, which ends this branch
        // of the recursion.
        File[] files=dir.listFiles();
        if (files == null || files.length==0) {
            return;
        }
        for(File f1 : files){
            if (f1.isFile()) {
                if(f1.getName().equals(fn)){
                    ls.add(f1);
                }
            } else if (f1.isDirectory()) {
                // With subdir false each directory goes into the list before its contents.
                if (!subdir) ls.add(f1);
                listDirFiles(f1,fn,ls,subdir);
            }
        }
    }

    /**
     * 删除指定目录下符合通配符的文件, "*.*"时删除整个目录
     *
     * @param filePath
     * @param ext
     * @return
     */
    public static boolean delFile(String filePath , String ext)
    {
        // Without a '*' the pattern is a plain name inside filePath; "*.*" removes filePath itself
        // through delDir, not just its contents.
        if (ext.indexOf('*')<0) return delFile(filePath+"/"+ ext);
        if (ext.equals("*.*"))
            return  delDir(filePath);

        File file = new File(filePath);
        // Only the first '*' splits the pattern: "img*.png" gives prefix "img" and suffix ".png",
        // and "*.png" gives an empty prefix. Only the files directly in filePath are checked, with
        // no recursion and no link check.
        int pos = ext.indexOf('*');
        String str1 = ext.substring(0,pos);
        String str2 = ext.substring(pos+1);

        try {
            if (!file.exists() || file.isFile()) return false;

            File[] tempList = file.listFiles();

            for (File temp : tempList) {
                if (temp.isFile()) {
                    // An empty prefix or suffix matches any name, so each half is tested only when
                    // it has text.
                    if ((str1.length()>0 && !temp.getName().startsWith(str1) )
                            || (str2.length()>0 && !temp.getName().endsWith(str2)) ) continue;
                    temp.delete();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }



    //默认媒体库（类似媒体路径参数）
    public static void setDefaultMediaPath(String m_DefaultMediaSourcePath) {
        // pather adds a trailing separator; an empty argument becomes "/", which getMediaFile then
        // treats as a set path.
        m_DefaultMediaPath = pather(m_DefaultMediaSourcePath);
    }

    public static String getDefaultMediaPath(){
        return m_DefaultMediaPath;
    }

    //====设置MCM的媒体路径
    public static void setMcmMediaPath(String s) {
        m_McmMediaPath = s;
    }


    public static String getDataFileByLinkFile(String linkfn)
    {
        // Any name not ending in ".link" gives "". Only '/' triggers the path strip, so
        // "dir/x.mp4.link" gives MC100_ShareMediaPath+"x.mp4".
        if (!linkfn.endsWith(".link")) return "";
        if (linkfn.indexOf('/')>=0) linkfn = GetFileName(linkfn);
        return MC100_ShareMediaPath + linkfn.substring(0,linkfn.length()-5);
    }


    public static String getOldFileByLinkFile(String linkfn) {

        if (!linkfn.endsWith(".link") ) return "";
        if (linkfn.indexOf('/')>=0) linkfn = GetFileName(linkfn);

        // Scanning from the right, ns[0], ns[1] and ns[2] receive the positions of the last,
        // second-last and third-last dots; nt counts how many were recorded.
        int [] ns = new int[4];
        int nt=0;
        for (int i=linkfn.length()-1; i>=0; i--) {
            if (linkfn.charAt(i)=='.') {
                ns[nt] = i;
                if (nt>=2) break;
                nt++;
            }
        }
        // A name with fewer than two dots gives "".
        if (nt<2) return "";

        // Keeps the text before the third-last dot plus the segment from the second-last dot up to
        // ".link". "photo.123.jpg.link" has dots at 5, 9 and 13, giving "photo" + ".jpg" =
        // "photo.jpg".
        linkfn = linkfn.substring(0,ns[2]) + linkfn.substring(ns[1],ns[0]);
        return linkfn;
    }

    /**
     * Null until setMediaPathListener is called; getSysPath then returns "" and getMediaFile skips
     * the "$(...)" lookup.
     */
    private static MediaPathListener s_MediaPathListener=null;

    /**
     * 设置路径监听器
     * @param listener
     */
    public static void setMediaPathListener(MediaPathListener listener)
    {
        s_MediaPathListener = listener;
    }

    /**
     * 获取媒体路径
     * @return
     */
    public static String getMediaPath(){
        // A non-empty listener answer for "$(media)" takes precedence; otherwise the default path,
        // which may be "".
        if (s_MediaPathListener != null) {
            String sysPath = s_MediaPathListener.getSysPath(sys_media);
            if(sysPath.length() > 0) return sysPath;
        }
        return m_DefaultMediaPath;
    }

    /**
     * 路径监听器接口定义
     */
    public interface MediaPathListener{
        public String getSysPath(String sysname);
    }

    public static String getSysPath(String sysname)
    {
        // A name starting with '$' is cut to its "$(...)" key, so "$(media)/a.png" asks for
        // "$(media)"; a bare name such as "media" is wrapped into "$(media)". With no listener, or
        // a '$' name with no ')', the result is "".
        if (sysname.charAt(0) == '$')
        {
            int pos = sysname.indexOf(')');
            if (pos < 0) return "";
            if (s_MediaPathListener != null){
                String sysName2 = sysname.substring(0,pos+1);
                return s_MediaPathListener.getSysPath(sysName2);
            }
        }else{

            if (s_MediaPathListener != null){
                return s_MediaPathListener.getSysPath("$("+sysname+")");
            }

        }
        return "";
    }


    public static String getMediaFile(String mediafn,String lastchkdir)
    {
        // Returns the first existing candidate path, or "" when none is found. The order is:
        // listener path for a "$(...)" prefix, lastchkdir+name, mcpath+name, bitmap pool,
        // lastchkdir+bare name, default path, MCM path, then ".link" files in lastchkdir.
        String filename, allname;
        int pos;

        // check lastchkdir end with / or \
        if (lastchkdir!=null && lastchkdir.length()>0)
        {
            // Adds a trailing separator to lastchkdir so plain concatenation below forms a valid
            // path.
            char ch = lastchkdir.charAt(lastchkdir.length() - 1);
            if (ch != '/' && ch != '\\' )
                lastchkdir = pather(lastchkdir);
        }
        if (mediafn==null || mediafn.length()== 0 ) return "";

        if ( mediafn.charAt(0) == '$' )
        {
            // For "$(media)img/a.png" with the listener giving "/sdcard/m", the candidate is
            // "/sdcard/m/img/a.png"; if it is missing, the later steps still run.
            pos = mediafn.indexOf(')');
            if (pos < 0) return "";
            String filePara="";

            if (s_MediaPathListener != null)
            {
                String sysName2 = mediafn.substring(0,pos+1);
                filePara = s_MediaPathListener.getSysPath(sysName2);
                if (filePara!=null && filePara.length()>0){
                    String getfn =pather(filePara)+mediafn.substring(pos+1);
                    if (IsExists(getfn)) return getfn;
                }
            }
        }

        // Names with a drive colon or backslash after their first character, and any "$" name, are
        // reduced to the bare file name: "C:\\v\\a.png" gives "a.png".
        if (mediafn.indexOf(':')>0 || mediafn.indexOf('\\')>0 || mediafn.charAt(0)=='$'){
            filename = GetFileName(mediafn);
            if (filename==null || filename.length() == 0) return "";
        }else{
            filename = mediafn;
        }

        // An absolute name is used as is; a relative one is joined to lastchkdir.
        if (filename.charAt(0) == '/')  allname = filename;
        else  allname= lastchkdir + filename;

        if (!IsExists(allname))
        {
            // Uses the original mediafn, not the reduced name, under the player's mcpath.
            allname = McvPlayer.getMcpath()+"/"+mediafn;

            if (IsExists(allname)) return allname;
            // A non-null result from the bitmap pool for this path counts as found, with no file
            // check on disk.
            if (McvPlayer.getBmpPool()!=null && McvPlayer.getBmpPool().GetBmp(allname)!=null) return allname;

            // shortname drops any directory part, so "sub/a.png" is also tried directly inside
            // lastchkdir.
            String shortname = GetFileName(mediafn);
            allname= lastchkdir + shortname;
            if (IsExists(allname)) return allname;

            if (m_DefaultMediaPath.length() > 0)
            {
                if (shortname.indexOf('\\') >= 0) filename = shortname.replace('\\', '/');

                // filename here is the name chosen earlier: the bare name for colon, backslash or
                // '$' input, otherwise mediafn as given.
                allname = m_DefaultMediaPath + filename;
                if (IsExists(allname)) return allname;
            }

            if (m_McmMediaPath!=null && m_McmMediaPath.length()>0){
                if (shortname.indexOf('\\') >= 0) filename = shortname.replace('\\', '/');
                allname = m_McmMediaPath+ filename;
                if (IsExists(allname)) return allname;
            }

            // The link lookup needs the share folder; without it the search ends with "".
            if (!m_IsExistDefaultMediaPath) m_IsExistDefaultMediaPath = IsExists(MC100_ShareMediaPath);
            if (!m_IsExistDefaultMediaPath) return "";

            // The cache is rebuilt only when the directory changes; both lists are cleared
            // together so their indexes stay paired.
            if (!lastchkdir.equals(lastchkLinkDir)){
                lastchkLinkDir = lastchkdir;
                linklist1.clear();
                linklist2.clear();

                FilenameFilter fnf = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        if (filename.endsWith(".link")) return true;
                        return false;
                    }
                } ;

                File file = new File(lastchkLinkDir);
                File[] list = file.listFiles(fnf);

                if (list!=null){
                    for(int i=0;i<list.length;i++){
                        String fs = list[i].getName();
                        // Link names with too few dots decode to "" and are left out of the cache.
                        String fb = getOldFileByLinkFile(fs);
                        if (fb.length()>0){
                            linklist1.add(fb);
                            linklist2.add(fs);
                        }
                    }
                }
            }

            String sharefn = "";
            // Linear search; the first link whose decoded name equals shortname wins.
            for(int i=0;i<linklist1.size();i++){
                if (linklist1.get(i).equals(shortname)){
                    sharefn = linklist2.get(i);
                    break;
                }
            }
            if (sharefn.length()>0){
                // Strips ".link" to get the data name in the share folder, returned only if that
                // file exists.
                String datafn = MC100_ShareMediaPath+sharefn.substring(0,sharefn.length()-5);

                if (IsExists(datafn)) return datafn;
            }
            return "";
        }
        // Only reached when the first candidate (absolute name or lastchkdir join) already
        // existed.
        return allname;
    }

    //将fn1转为相对fn2的路径, 或以fn2为目录的文件名

    public static String makeMediaFile(String fn1, String fn2)
    {
        String s2;
        // An empty fn1 gives ""; a null fn2 returns fn1 unchanged, without the SDCARD0 rewrite.
        if (fn1 == null || fn1.length() == 0) return "";
        if (fn2 == null) return fn1;
        // 20 is the length of SDCARD0, so "/storage/emulated/0/a/b" becomes "/sdcard/a/b". Each
        // of fn1 and fn2 is rewritten.
        if(fn1.startsWith(SDCARD0)) fn1="/sdcard/"+fn1.substring(20);
        if(fn2.startsWith(SDCARD0)) fn2="/sdcard/"+fn2.substring(20);

        // Plain prefix test: fn1 "/sdcard/m/a.png" with fn2 "/sdcard/m/" gives "a.png", and after
        // the rewrite "/storage/emulated/0/m/a.png" matches too.
        if(fn1.startsWith(fn2)) return  fn1.substring(fn2.length());



        // A Windows-style path keeps only its file name before the absolute/relative test.
        if (fn1.indexOf(':') > 0 || fn1.indexOf('\\') > 0)
            fn1 = GetFileName(fn1);

        if (fn1.length() == 0) return "";

        if (fn1.charAt(0) == '/')
            s2 = fn1;
        else{
            // fn2 is joined without a separator, so it needs to end with one to form a path.
            s2 = fn2 + fn1;
        }
        return s2;
    }


    //文件路径加/
    public static String pather(String pp){
        // Appends '/' unless the string already ends in '/' or '\\': "" gives "/", "a" gives "a/",
        // and "a\\" stays as is.
        String pp2=pp;
        if (pp2.length()==0){
            pp2+='/';
        }else{
            char ch = pp2.charAt(pp2.length() - 1);
            if ( ch != '/' && ch != '\\') pp2 += '/';
        }
        return pp2;
    }

    public static String unpather(String pp){
        // Removes only one trailing separator: "a//" gives "a/", and "" stays "".
        String pp2=pp;
        if (pp2.length()>0)
        {
            char ch = pp2.charAt(pp2.length() - 1);
            if ( ch == '/' || ch == '\\') pp2 = pp2.substring(0,pp2.length() - 1);;
        }
        return pp2;
    }



    //
    //复制单个文件
    //
    public static boolean copyFile(String srcFile,String toFile) {
        // Same as the three-argument form with isSync false, so the data is not forced to storage
        // before returning.
        return copyFile(srcFile,toFile,false);
    }
    public static boolean copyFile(String srcFile,String toFile ,boolean isSync) {
        InputStream inStream = null;
        FileOutputStream fs = null;
        try {

            File srcFileTest = new File(srcFile);
            File toFileTest = new File(toFile);
            // A target that already has the source's length, is over 8,000,000 bytes and has an
            // extension accepted by isVideoFile counts as copied: a 9,000,000-byte "clip.mp4" of
            // equal size is not copied again.
            if (toFileTest.exists() && toFileTest.length() == srcFileTest.length() && toFileTest.length() > 8000000 && isVideoFile(toFile)) {
                sa.ps("skip copy! newfile.length=old :" + toFileTest);
                return true;
            }
            int byteread = 0;

            inStream = new FileInputStream(srcFile);
            // FileOutputStream truncates or creates the target, so any other existing file is
            // overwritten.
            fs = new FileOutputStream(toFile);
            byte[] buffer = new byte[1600];
            while ( (byteread = inStream.read(buffer)) != -1) {
                fs.write(buffer, 0, byteread);
            }
            inStream.close();
            if (isSync){
                fs.flush();
                // flush() then sync() of the file descriptor make the bytes reach the storage
                // device before close, which matters if power is lost right after the copy.
                fs.getFD().sync();
            }
            fs.close();
        }
        catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
            // On failure both streams are closed here and false is returned.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            closefile(fs);
            return false;
        }
        return true;
    }

    //取文件长度
    public static long getFileSize(String filePath){
        long length = 0;
        File file = new File(filePath);
        // Returns 0 for a missing path or a directory, the same as for an empty file.
        if (file.exists() && !file.isDirectory()) {
            length = file.length();
        }
        return length;
    }

    //取文件列表
    public static int getFileList(ArrayList<String> list ,String filePath, boolean append , String fileExtFilter ,String fileHeadFilter){
        // Adds the absolute paths of regular files directly in filePath; a null filter means no
        // filtering, e.g. ext ".png" with head "img" keeps only "img*.png". Returns how many were
        // added by this call; a missing directory returns 0 before the list is cleared.
        File myFilePath = new File(filePath);
        if(!myFilePath.exists() || !myFilePath.isDirectory()) return 0;
        if (append==false) list.clear();
        int count = 0;
        File[] files = myFilePath.listFiles();
        if (files==null||files.length==0)
            return count;
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {
                String fn = files[i].getName();
                if (fileExtFilter !=null && !fn.endsWith(fileExtFilter)) continue;
                if (fileHeadFilter !=null && !fn.startsWith(fileHeadFilter)) continue;
                list.add( files[i].getAbsolutePath());
                count++;
            }
        }
        return count;
    }

    public static boolean rename(String oldfn,String newfn){
        File tobe = new File(newfn);
        File from = new File(oldfn);
        if(!from.exists()) return false;
        // An existing target is deleted first so renameTo can take its name.
        if (tobe.exists()) tobe.delete();
        return from.renameTo(tobe);
    }

    /**
     * 取得文件夹大小
     * @param folderPath 文件夹路径
     * @return long
     */
    public static long getFolderSize(String folderPath) {
        // Sums the lengths of all regular files below folderPath, recursing into subfolders. Any
        // exception, including the null list of a missing folder, is caught and the sum so far is
        // returned, so a missing folder gives 0.
        long size = 0;
        try {
            File folder = new File(folderPath);
            String[] fileList = folder.list();
            File temp = null;
            for (int i = 0; i < fileList.length; i++) {
                if (folderPath.endsWith(File.separator)) {
                    temp = new File(folderPath + fileList[i]);
                }
                else {
                    temp = new File(folderPath + File.separator + fileList[i]);
                }
                if (temp.isFile()) {
                    size += temp.length();
                }
                if (temp.isDirectory()) {
                    size += getFolderSize(folderPath + "/" + fileList[i]);
                }
            }

        }
        catch (Exception e) {
            System.out.println("copy dir error !");
            e.printStackTrace();
        }
        return size;
    }

    //复制文件夹
    public static boolean copyFolder(String oldPath, String newPath,CopyListener copyListener) {
        // Copies the tree recursively, creating newPath as needed and keeping each file's
        // modification time. Progress goes to copyListener.onWriteSize as byte counts. The first
        // failure, in this folder or any subfolder, returns false; copying already done stays in
        // place.
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            (new File(newPath)).mkdirs();//如果文件夹不存在则创建
            String a[] = (new File(oldPath)).list();
            File temp = null;
            for (int i = 0; i < a.length; i++) {
                if (oldPath.endsWith(File.separator)) {
                    temp = new File(oldPath + a[i]);
                }
                else {
                    temp = new File(oldPath + File.separator + a[i]);
                }

                String fn = newPath+"/"+temp.getName().toString();

                File toFile = new File(fn);
                long fileTime = temp.lastModified();
                // A target file with the same length is skipped unless sa.isDataFile says
                // otherwise. Its size is still reported so listener progress totals match a full
                // copy.
                if (toFile.exists() && temp.isFile() && toFile.length()==temp.length()) {
                    if (!sa.isDataFile(fn)){
                        if (copyListener != null) {
                            copyListener.onWriteSize(temp.length());
                        }
                        continue;
                    }
                }

                if(temp.isFile()){
                    System.out.println("d9:copy "+temp);
                    input = new FileInputStream(temp);
                    output = new FileOutputStream(toFile);

                    byte[] b = new byte[1024 * 4];
                    int len;
                    int s=0;
                    while((len = input.read(b)) != -1){
                        output.write(b, 0, len);
                        s+=len;
                        if (copyListener!=null){
                            // A report goes out once more than 500,000 bytes are pending: with
                            // 4096-byte reads that is after 123 reads, 503,808 bytes.
                            if (s>500000){
                                copyListener.onWriteSize(s);
                                s=0;
                            }
                        }
                    }

                    closefile(output);
                    input.close();

                    // Set after the stream is closed so the write itself does not replace the
                    // copied time.
                    toFile.setLastModified(fileTime);
                    toFile.lastModified();

                    // Reports the rest under the threshold, so the reports for a file add up to
                    // its full length.
                    if(s>0){
                        if(copyListener!=null){copyListener.onWriteSize(s);}
                    }
                }

                if (temp.isDirectory()) {//如果是子文件夹
                    // A failed subfolder stops the whole copy at once.
                    if (!copyFolder(oldPath + "/" + a[i], newPath + "/" + a[i],copyListener)) return false;
                }
            }
        }
        catch (Exception e) {
            System.out.println("copy dir error !");
            e.printStackTrace();
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            closefile(output);
            return false;
        }
        return true;
    }



    /**
     * Within this class only onWriteSize is called, with counts of bytes copied or skipped.
     */
    public static interface CopyListener
    {
        public void senddata(byte[] k ,int bytes);
        public void onWriteSize(long writesize);
        public void onCopyEnd(int state);
    }
    /**
     * Returns false for null or when flush/close throws; the stream is flushed before closing.
     */
    public static boolean closefile(FileOutputStream output){
        if (output==null) return false;
        try {

            output.flush();
            output.close();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Text after the last '.', or "" when there is no dot or the dot is the last character:
     * "a.tar.gz" gives "gz".
     */
    public static String GetFileExt(String fullpath){
        if(fullpath!=null && fullpath.length()>0){
            int n = fullpath.lastIndexOf('.');
            if (n>-1&&n<fullpath.length()-1){
                return fullpath.substring(n + 1);
            }
        }
        return "";
    }

    /**
     * 替换文件扩展名：
     * @param file_name 文件名
     * @param ext_name 扩展名, allow include '.' or not
     * @return
     */
    public static String ReplFileExt( String file_name, String ext_name)
    {
        // A leading dot on the new extension is dropped so exactly one dot separates it: ("a.jpg",
        // ".png") gives "a.png", and "a" gives "a.png".
        if (ext_name.length()>0 && ext_name.charAt(0)=='.')
            ext_name = ext_name.substring(1);

        if (file_name != null && file_name.length()>0){
            int p;
            p = file_name.lastIndexOf('.');
            if(p>-1&&p<file_name.length()-1){
                file_name = file_name.substring(0,p+1);
                file_name += ext_name;
                return file_name;
            }
        }
        return file_name+"."+ext_name;
    }

    /**
     * 根据Uri获取文件绝对路径
     * @param uri
     * @param context
     * @return
     */
    public static String getPathByUri(Uri uri, Context context) {
        // "file" URIs: the decoded path is looked up in the MediaStore images table and the _data
        // of the last matching row is returned, or the decoded path when none match. "content"
        // URIs: _data of the first row. Any other scheme gives null.
        String path = null;
        if ("file".equals(uri.getScheme())) {
            String encodedPath = uri.getEncodedPath();
            if (encodedPath != null) {
                encodedPath = Uri.decode(encodedPath);
                ContentResolver cr = context.getContentResolver();
                StringBuffer buff = new StringBuffer();
                // Builds the selection "(_data=?)" with the path as its bound argument.
                buff.append("(").append("_data").append("=").append("?").append(")");
                Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{"_id", "_data"}, buff.toString(), new String[]{encodedPath}, null);
                int index = 0;
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    index = cur.getInt(cur.getColumnIndex("_id"));
                    encodedPath = cur.getString(cur.getColumnIndex("_data"));
                    cur.moveToNext();
                }
                cur.close();
                if (index != 0) {
                    // The content URI is only built and printed, never returned.
                    Uri uriTemp = Uri.parse("content://media/external/images/media/" + index);
                    System.out.println("temp uri is :" + uriTemp);
                }
            }
            if (encodedPath != null) {
                return encodedPath;
            }
        } else if ("content".equals(uri.getScheme())) {
            String[] proj = {"_data"};
            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
            cursor.close();
        }
        return path;
    }

    public static void printStack(){
        // Prints the current call stack to stderr without throwing.
        RuntimeException newTrace = new RuntimeException("statck is here");
        newTrace.fillInStackTrace();
        newTrace.printStackTrace();
    }

    public static String makeSSID(String ssid){
        // A name starting with a double quote loses its first and last characters: "\"home\""
        // gives "home".
        if (ssid.charAt(0)=='\"'){
            ssid = ssid.substring(1,ssid.length()-1);
        }
        return ssid;
    }

    /**
     * Extracts every entry under outPathString, creating missing folders. With isReplaceAll false,
     * existing files and folders are left untouched. Returns true when the loop ends; I/O errors
     * leave as IOException, and the zip stream is closed in either case.
     */
    public static boolean unZip(String zipFileString, String outPathString,boolean isReplaceAll) throws IOException
    {
        boolean isFirst=true;
        File file = new File(outPathString);
        if(!file.exists()){
            file.mkdirs();
        }
        File destDir = file;
        FileInputStream fis = new FileInputStream(zipFileString);
        ZipInputStream zipIs = new ZipInputStream(fis);
        try {
        ZipEntry zipEntry = zipIs.getNextEntry();
        String szName = "";
        int read;
        int BUFFER = 1024;
        // 1024 × 1024 bytes, so each read takes up to 1 MiB.
        byte data[] = new byte[BUFFER * BUFFER];

        // Removing one trailing separator keeps joins to a single separator and lets GetFileName
        // return the folder's own name.
        outPathString = unpather(outPathString);

        while (zipEntry != null) {
            szName = outPathString+ File.separator +zipEntry.getName();
            if(isFirst){
                String outPathString2 = GetFileName(outPathString);
                //zip包里第一个目录跟解压目录名相同,则避免重复,解压目标路径重新赋值为上一级目录
                if(zipEntry.getName().startsWith(outPathString2+ File.separator)){
                    // Output "/x/pack" with first entry "pack/a.xml" writes "/x/pack/a.xml" rather
                    // than "/x/pack/pack/a.xml"; destDir stays "/x/pack", so later entries outside
                    // "pack/" resolve outside it and are skipped below.
                    outPathString = unpather(GetFilePath(outPathString));
                    szName = outPathString+File.separator+zipEntry.getName();
                }
                isFirst=false;
            }

            // 跳过解压到目标目录之外的条目
            if (!new File(szName).getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                zipEntry = zipIs.getNextEntry();
                continue;
            }

            if (zipEntry.isDirectory()) {
                file = new File(szName);
                if(isReplaceAll || !file.exists()){
                    file.mkdir();
                }
            } else {
                file = new File(szName);
                if(isReplaceAll || !file.exists()){
                    File pfile = file.getParentFile();
                    if(!pfile.exists()){
                        pfile.mkdirs();
                    }
                    file.createNewFile();
                    // 获取文件的输出流
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                    // 读取（字节）字节到缓冲区
                    while ((read = zipIs.read(data)) > 0) {
                        // 从缓冲区（0）位置写入（字节）字节
                        fos.write(data, 0, read);
                    }
                    } finally {
                        fos.close();
                    }
                }
            }
            zipEntry = zipIs.getNextEntry();
        }
        } finally {
            zipIs.close();
        }
        return true;
    }

    /**
     * Reading the stream to its end feeds every byte into the CRC32; the value is the unsigned
     * 32-bit result in a long, and an empty file gives 0.
     */
    public static long checksumCrc32(File theFile) throws FileNotFoundException, IOException {
        long checkSum = 0L;
        CheckedInputStream cis = null;
        try {
            // Computer CRC32 checksum
            cis = new CheckedInputStream(
                    new FileInputStream(theFile), new CRC32());

            byte[] buf = new byte[128];
            while(cis.read(buf) >= 0) {
            }

            checkSum = cis.getChecksum().getValue();
        }
        finally {
            if(cis != null){
                try {
                    cis.close();
                } catch (IOException e) { }
            }
        }

        return checkSum;
    }

    /**
     * A missing file and a read error both give 0, the same value as the checksum of an empty
     * file.
     */
    public static long getCrc32(String fileName){
        File file = new File(fileName);
        if(!file.exists()){
            return  0;
        }
        long result=0;
        try {
            result = checksumCrc32(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only bytes[offset] up to bytes[offset+length-1] enter the checksum.
     */
    public static long checksumCrc32(byte [] bytes,int offset,int length) throws FileNotFoundException, IOException {
        long checkSum = 0L;
        CheckedInputStream cis = null;
        try {
            // Computer CRC32 checksum
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes,offset,length);
            cis = new CheckedInputStream(bais, new CRC32());
            int BUFFER_SIZE=128;
            byte[] buf = new byte[BUFFER_SIZE];
            while(cis.read(buf) >= 0) {
            }

            checkSum = cis.getChecksum().getValue();
        }
        finally {
            if(cis != null){
                try {
                    cis.close();
                } catch (IOException e) { }
            }
        }

        return checkSum;
    }

    public static long getCrc32(byte [] bytes,int offset,int length){
        long result=0;
        try {
            result = checksumCrc32(bytes,offset,length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    //视频文件格式
    // dimensions = width , height , rotation
    //metadata, mime , icon
    public static class TVideoFileInfo//视频文件信息
    {
        /**
         * Fields stay 0 or null when the metadata does not supply them; width and height are read
         * only if a width is reported.
         */
        public String mime ;
        public int width;
        public int height;
        public int rotation;
        public long duration;  //ms

        /**
         * Filled only when getVideoInfo is called with a non-zero getThum128.
         */
        public Bitmap icon;
    }
    public static TVideoFileInfo getVideoInfo(String videoPath){
        return getVideoInfo(videoPath,0);
    }

    public static TVideoFileInfo getVideoInfo(String videoPath,int getThum128){
        // Returns null for a null path or any exception, e.g. missing duration metadata, because
        // Long.parseLong then throws. getThum128 of 0 takes no frame; 1 scales a frame wider than
        // 128 down to 128 wide; other non-zero values keep the frame at full size. The retriever
        // is released in every case.
        if (videoPath == null) return  null;

        TVideoFileInfo tmp = new TVideoFileInfo();
        MediaMetadataRetriever meta = new MediaMetadataRetriever();
        String duration="";
        String mime="";
        String width="";
        String height="";
        String rotation="";
        try{
            meta.setDataSource(videoPath);
            mime   = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            duration   = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            width  = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH );
            height = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            rotation   = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            tmp.mime = mime;
            tmp.duration = Long.parseLong(duration);

            if (width!=null && width.length()>0){
                tmp.width = Integer.parseInt(width);
                tmp.height = Integer.parseInt(height);
            }

            if(rotation!=null && rotation.length()>0)
                tmp.rotation = Integer.parseInt(rotation);

            if (getThum128!=0){ //获取视频缩略图, 为1时缩到128宽

                Bitmap bmp = meta.getFrameAtTime();
                if (bmp!=null){
                    if (bmp.getWidth()>128 && getThum128==1){
                        // The scaled bitmap replaces the original, which is then recycled, only
                        // when scaling returned a non-null bitmap.
                        Bitmap bmp2 = BmpUtils.zoomBmp(bmp,128,0,true);
                        if (bmp2!=null){
                            bmp.recycle();
                            bmp = bmp2;
                        }
                    }
                }
                tmp.icon = bmp;

            }


        }catch(Exception e){
            e.printStackTrace();
            return null;
        }finally{
            try {
                meta.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tmp;
    }

    /**
     * Returns the MIME type of the first track starting with "video", such as "video/avc", or ""
     * when there is none or extraction fails; the extractor is released on both paths.
     */
    public static String getVideoFmt(String path){
        String mime ="";
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String trackMime = format.getString(MediaFormat.KEY_MIME);
                if (trackMime.startsWith("video")) {
                    mime = trackMime;
                    break;
                }
            }
            extractor.release();
        } catch (Exception e) {
            e.printStackTrace();
            if (extractor != null) extractor.release();
        }
        return mime;
    }


    public static long getAvailaleSize(String fn){

        // An empty or missing path falls back to the external storage root, so the answer is for
        // that volume instead.
        if(fn==null || fn.length()==0 || !IsExists(fn)){
            fn = Environment.getExternalStorageDirectory().getPath();
        }
        File path = new File(fn);
        StatFs stat = null;
        long blockSize=0;
        long availableBlocks=0;
        try {
            stat = new StatFs(path.getPath());

            //空间信息
            blockSize = stat.getBlockSize();//每个block所占得空间
            availableBlocks = stat.getAvailableBlocks();//可用的bl数量

            // Free bytes open to the app = block size × available blocks, e.g. 4096 × 1,000,000 =
            // 4,096,000,000; any exception gives 0.
            return blockSize*availableBlocks;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void delAllMcv( String mcpath, String ignore){

        // Entries named "fonts" or "update", and the one equal to ignore, are kept; delDir refuses
        // regular files, so only the other subdirectories are removed.
        String skips = "fonts,update";
        String[] s = skips.split(",");

        // A '/' is appended without checking, so a path already ending in '/' gets a doubled
        // separator.
        mcpath += '/';
        String[] files = new File(mcpath).list();
        if (files==null) return;

        for (int i=0;i<files.length;i++){

            boolean isDel=true;
            if (files[i].equals(s[0])||files[i].equals(s[1])) isDel=false;
            if (ignore!=null && ignore.equals(files[i])) isDel=false;
            if (!isDel) continue;

            String fn = mcpath +files[i];
            delDir(fn);
        }
    }

    //get name from  'Name'.mcv/Name.xml
    public static String getMcvNameByXml(String xml){
        // Returns the name of the XML file's parent folder: "/x/Demo.mcv/Demo.xml" gives
        // "Demo.mcv", extension included.
        if (xml==null || xml.length()==0) return "";
        String p = GetFilePath(xml);
        p = GetFileName(p);
        return p;
    }

    public static boolean isVideoFile(String fn){
        // Case-sensitive: only "mp4" has an upper-case form here, so "AVI" is not counted as
        // video.
        String ty = GetFileExt(fn);
        if (ty.equals("mp4")||ty.equals("MP4")||ty.equals("3gp")||
            ty.equals("rmvb")||ty.equals("flv")||ty.equals("avi")||ty.equals("wmv")||
            ty.equals("vob") ) return true;
        return false;
    }

    public static byte [] loadFileToBuf(String fileName)
    {
        byte[] buffer = null;
        try {
            InputStream istr = new FileInputStream(fileName);
            try {
            // The buffer is sized from available() and filled by a single read call; null is
            // returned on any exception.
            int size = istr.available();
            buffer = new byte[size]; //创建byte数组用于fis内容读取
            istr.read(buffer); //将文件内容放入到数组
            } finally {
                istr.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return buffer;
    }

    public static boolean saveBufToFile(String fileName,byte [] buffer){
        return  saveBufToFile(fileName,buffer,0,buffer.length);
    }

    /**
     * Creates or truncates fileName and writes count bytes from offset; false on any exception.
     */
    public static boolean saveBufToFile(String fileName,byte [] buffer,int offset,int count){
        try {
            OutputStream output =  new FileOutputStream(fileName);
            output.write(buffer,offset,count);
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static String loadTxtFile(String filename) {
        ArrayList<String> lst = new ArrayList<>();
        // Each line is followed by '\n', the last one too; a missing file or read failure gives
        // "".
        if(!loadTxtFile(filename,lst)) return "";
        StringBuilder str =new StringBuilder();
        for (int i=0;i<lst.size();i++){
            str.append(lst.get(i));
            str.append('\n');
        }
        return str.toString();
    }


    /**
     * 读取文本文件内容
     * @return
     */

    public static boolean loadTxtFile(String filename,ArrayList<String> lst) {

        return loadTxtFile(filename,lst,false);
    }
    /**
     * A missing file returns false before the list is touched; a directory returns false after the
     * clear when append is false. Lines are decoded with the platform default charset, without
     * their line terminators.
     */
    public static boolean loadTxtFile(String filename,ArrayList<String> lst,boolean append) {

        String str = "";
        File file = new File(filename);
        if (!file.exists()){
            sa.ps("dt1");
            return false;
        }

        //读取文件前将链表清空
        if(!append) lst.clear();
        if (file.isDirectory()){
            sa.ps("dt2");
            return false;
        }

        try {
            InputStream instream = new FileInputStream(file);

            InputStreamReader inputreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            while ((str = buffreader.readLine()) != null) {
                lst.add(str);
            }
            instream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * Overwrites the file, writing each entry followed by the platform line separator in the
     * default charset; false on any IOException.
     */
    public static boolean saveTxtFile(String filename ,ArrayList<String> lst)
    {
        File file = new File(filename);
        try {
            OutputStream outstream = new  FileOutputStream(file);
            OutputStreamWriter oslist = new OutputStreamWriter(outstream);
            BufferedWriter  bw = new BufferedWriter(oslist);

            for ( int i=0; i<lst.size(); i++ ){
                bw.write( lst.get(i) );
                bw.newLine();
            }
            bw.close();
            oslist.close();
            outstream.close();

        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Reads a UTF-16 little-endian file that starts with the bytes FF FE, splitting it into lines
     * at CR LF; only text followed by CR LF is added as a line. Bytes FF FE 41 00 0D 00 0A 00 give
     * one line, "A". A file without that head returns false and leaves the list as it was.
     */
    public static boolean loadUnicodeTxtFile(String filename,ArrayList<String> lst,boolean append){
        try{
            byte [] instrbuf ;

            // read all file
            FileInputStream instream = new FileInputStream(filename);
            try {
            int size = instream.available();
            if (size<2) return false;

            instrbuf = new byte[size]; //创建byte数组用于fis内容读取
            instream.read(instrbuf, 0, size);

            // read unicode file head
            if ( (( instrbuf[0]&0xff ) != 0xff) ||(( instrbuf[1]&0xff ) != 0xfe)) return false;
            if (!append) lst.clear();

            // 只有文件头
            if (size==2) {
                lst.add("");
                return true;
            }

            // Characters without the 2-byte head: size/2 - 1.
            char [] buf = new char[size/2-1];

            int bufcnt = 0;
            int linestart = 0;
            int c2=2;

            for ( ; c2<size; c2+=2 ){

                char c = 0;

                c |= instrbuf[c2] & 0xff ; // 显示无符号的整数值
                // The first byte of each pair is the low byte, the second the high byte, as
                // little-endian order requires.
                c |= ( instrbuf[c2+1] & 0xff ) << 8;

                buf[bufcnt++] = c;
            }

            for( int i=0; i<bufcnt; i++ ){

                if ( buf[i] == 0x0d && buf[i+1] == 0x0a ){
                    String str = new String(buf,linestart,i - linestart);
                    lst.add(str);
                    // Skips the LF so the next line starts right after it.
                    i++;
                    linestart = i+1;
                }
            }

            } finally {
                instream.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public static int getInt(ArrayList<String> lst,String key){
        // A missing key or a non-numeric value gives 0.
        String v = getValue(lst,key);
        if (v==null) return 0;
        try{
            return  Integer.parseInt(v);
        }catch(Exception ex){
        }
        return 0;
    }
    public static String getValue(ArrayList<String> lst,String key){
        // Matches "key=" at the start of a line, so key "w" finds "w=5" but not "width=5"; the
        // first match wins and its value is returned untrimmed.
        key +="=";
        for (int i = 0; i<lst.size(); i++){
            String line = lst.get(i);
            if (line.startsWith(key)) return line.substring(key.length());
        }
        return null;
    }

    public static int getMaxDirNo(String mcpath,String mcname){
        // With no extension filter, the number is everything after the prefix.
        return getMaxFileNo(mcpath,mcname,null);
    }
    public static int getMaxFileNo(String mcpath,String mcname,String fileExt){
        // Highest number following mcname among entry names in mcpath: "mc3", "mc12" and "mcx"
        // give 12. Missing folders, no match, and errors give 0.
        int a,v=0;
        File f=new File(mcpath);
        if(!f.exists()) return 0;
        try {
            File[] fs=f.listFiles();

            for(a = 0;  a < fs.length; a++){
                String fn=fs[a].getName();
                if(fn.startsWith(mcname))
                {
                    if(fileExt!=null){ //文件扩展名过滤
                        // With ".mcv", "mc7.mcv" yields "7"; an empty extension neither filters
                        // nor trims, the same as null.
                        if(fileExt.length()>0&&!fn.endsWith(fileExt)) continue;
                        fn = fn.substring(mcname.length(),fn.length()-fileExt.length());
                    }else
                        fn = fn.substring(mcname.length());

                    if (sa.isnum(fn)){
                        try {
                            int t = Integer.parseInt(fn);
                            if(t>v) v=t;
                        } catch (Exception e) { }

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return v;
    }


    //创建标记文件, 写入指定内容
    public static boolean createTagFile(String fn,String str){

        // Creates or overwrites fn with str's bytes in the default charset; false on any
        // exception.
        File file = new File(fn);

        try {
            FileOutputStream fos = new FileOutputStream(file);

            fos.write(str.getBytes());
            fos.flush();
            fos.close();

            return true;

        } catch (Exception e) {

            e.printStackTrace();
        }
        return false;
    }


    public static String replFileExt(String fullname, String newExt) {
        // ("a.jpg", ".png") gives "a.png"; a name with no extension gets one added, "a" giving
        // "a.png".
        if (newExt.startsWith(".")) newExt = newExt.substring(1);
        String oldExt = GetFileExt(fullname);
        if (oldExt.length() == 0) return fullname + '.' + newExt;
        return fullname.substring(0, fullname.length() - oldExt.length()) + newExt;
    }

    /**
     * 取得新文件名，如果文件存在，则用日期时间作代替名
     * @param phtName
     * @return
     */
    public static String getNewFileName(String phtName, String defPath, String defPhtPrefix, String defExt)
    {
        // Builds defPath/prefix+name with its extension set to defExt, or to the source's own
        // extension when defExt is null. If the name already starts with the prefix it is not
        // added twice: "/t/cat.jpg", "/p", "img_", "png" gives "/p/img_cat.png". If that file
        // exists, the name becomes "img_" plus a 12-digit yyMMddHHmmss stamp and the extension.
        String fn = McFileUtils.GetFileName(phtName);
        SimpleDateFormat dtf = new SimpleDateFormat("yyMMddHHmmss");
        Date now = new Date();
        if (defExt==null) defExt = McFileUtils.GetFileExt( phtName);
        String extFn = fn;
        if (!fn.endsWith(defExt)) extFn = McFileUtils.replFileExt(fn, defExt);

        phtName  = String.format( "%s/%s", defPath, (defPhtPrefix!=null&&defPhtPrefix.length()>0&&extFn.startsWith(defPhtPrefix))?extFn:(defPhtPrefix+extFn));
        if (!McFileUtils.IsExists(phtName)) return phtName;

        phtName = String.format("%s/%s%s.%s", defPath, defPhtPrefix, dtf.format(now), defExt);
        return phtName;
    }


    public static String delExt(String fn) {
        // Cuts at the last dot anywhere in the string; a name with no dot is returned unchanged.
        int p =fn.lastIndexOf('.');
        if (p<0) return fn;
        return fn.substring(0,p);
    }

    public static String getTmpFileNameHMS(){
        Date now = new Date();
        // Six digits of local hour, minute and second: 9:05:03 gives "090503".
        return String.format("%02d%02d%02d", now.getHours(), now.getMinutes(), now.getSeconds());
    }
    public static String getTmpFileNameByDateTime(String defPhtPrefix) {
        Date now = new Date();
        SimpleDateFormat dtf = new SimpleDateFormat("yyMMddHHmmss");
        // 12 digits in yyMMddHHmmss order, after the prefix when one is given.
        String fn = dtf.format(new Date());
        if (defPhtPrefix != null) fn = defPhtPrefix + fn;
        return fn;
    }


}
