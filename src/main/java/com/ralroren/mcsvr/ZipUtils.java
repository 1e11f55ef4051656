/*
 * Packs files or directory trees into zip archives and extracts them again, using Apache Ant's zip
 * classes so entry names can be written and read in a chosen charset (CodeType, "GBK" unless
 * changed). zip() and the zipFiles overloads open a ZipOutputStream and pass each source to the
 * recursive zipFile, which names entries from the file name or from the m_renamelist mapping.
 * unZipFile, upZipFile and upZipSelectedFile open the archive through getZipFile. They write each
 * entry under a target folder only after isInsideFolder confirms the resolved path stays inside
 * it. The charset and rename map are static and shared by every call, so setEncodeType and
 * setZipRename must run before the operations they should affect.
 */
package com.ralroren.mcsvr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class ZipUtils {  
  
    /**
     * Maps a source file's getPath() string to the entry name to use instead of its own file name;
     * it is looked up only for non-directories, and while it is null every entry keeps its file's
     * name.
     */
    static Map<String,String> m_renamelist;
    /** 
     * 默认缓冲区大小，1M 
     */  
    private static final int BUFF_SIZE = 1024*1024;  
    
    /**
     * Charset for entry names, applied by the three-argument zipFiles and by getZipFile; null,
     * empty or exactly "UTF8" makes getZipFile use the ZipFile constructor without an encoding
     * argument.
     */
    private static String CodeType="GBK";
  public static void setEncodeType(String p_type)
  {
	  CodeType=p_type;
  }
    
    /**
     * Returns false when the source path does not exist or zipping throws an IOException (stack
     * trace printed), true otherwise; goes through the commented zipFiles overload, so CodeType
     * applies to the entry names.
     */
    public static boolean zip(String p_srcPath,String p_outzipFile,String p_comment)
    {
		   File pic   =new File(p_srcPath);  
		   
		   //压缩文件不存在跳出
		   if(pic.exists()==false)return false;
		   
		   List<File>  picFileList=new ArrayList<File>();
		   picFileList.add(pic);
		   
		   //如果已经存在删除
		   File zipfile=new File(p_outzipFile);
		   if(zipfile.exists())
		   {
			   zipfile.delete();
		   }
		   boolean ret=false;
		   try {
			   ZipUtils.zipFiles(picFileList, zipfile,p_comment);
			   ret=true;
			} catch (IOException e) {
				e.printStackTrace();
			}   
		   
		   return ret;
    }
    /** 
     * 压缩单个或多个文件 
     * @param srcfiles Collection 需要压缩的文件列表 
     * @param zipfile File 压缩后的文件 
     */  
    public static void zipFiles(Collection<File> srcfiles ,File zipfile) throws IOException{  
        // This overload never calls setEncoding, so CodeType does not affect its entry names. On
        // an IOException the stream is closed and the partial archive deleted before rethrowing,
        // so no half-written zip is left behind.
        ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(  
                new FileOutputStream(zipfile), BUFF_SIZE));  
        try {
        for(File srcfile : srcfiles){  
           // An empty rootpath puts each source at the archive's top level, e.g. directory "pics"
           // holding a.jpg gives the entry "pics/a.jpg".
           zipFile(srcfile, zipout, "");  
        }  
        } catch (IOException e) {
            try { zipout.close(); } catch (IOException ignored) { }
            zipfile.delete();
            throw e;
        }
        zipout.close();  
    } 
    public static void zipFiles(Collection<File> srcfiles ,File zipfile,String p_commenString) throws IOException{  
        ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(  
                new FileOutputStream(zipfile), BUFF_SIZE));  
        // Set before any entry is written so every entry name is encoded in CodeType.
        zipout.setEncoding(CodeType);
        try {
        for(File srcfile : srcfiles){  
           zipFile(srcfile, zipout, "");  
        }  
        // The archive comment is set after all entries because the zip format stores it at the end
        // of the central directory, which is written when the stream is closed.
        zipout.setComment(p_commenString);
        } catch (IOException e) {
            try { zipout.close(); } catch (IOException ignored) { }
            zipfile.delete();
            throw e;
        }
        zipout.close();  
    } 
    /** 
     * 解压缩一个文件 
     * @param p_zipPath String 需要解压缩的文件 
     * @param p_outPath String 解压缩的目标目录 
     */  
    public static boolean unZipFile(String   p_zipPath,String p_outPath)
    {
    	   // False when the archive is missing, when upZipFile reports it could not open it, or
    	   // when any exception is thrown and printed.
    	   boolean ret=false;
    	   File file = new File(p_zipPath);  
    	   if(file.exists()==false)return ret;
    	   
    	   try
    	   {
    		   ret=upZipFile(file,p_outPath);
    	   }catch(Exception ex)
    	   {
    		   ex.printStackTrace();
    	   }
    	   return ret;
    }
    @SuppressWarnings("rawtypes") 
    public static boolean upZipFile(File zipfile, String folder) throws Exception,IOException {  
        // Returns false only when getZipFile yields null; otherwise every entry is processed and
        // the ZipFile is closed in the finally even if copying throws.
        File folderFile = new File(folder);
        if(folderFile.exists()==false)folderFile.mkdirs();
        
        ZipFile zf=getZipFile(zipfile);
        if(zf==null)return false;
        try {
        
        for(Enumeration entries = zf.getEntries(); entries.hasMoreElements();){  
            ZipEntry entry = (ZipEntry)entries.nextElement();  
            InputStream in = zf.getInputStream(entry);
            // encodeStr returns its input unchanged, so name decoding rests entirely on the
            // charset given to ZipFile in getZipFile.
            String str=encodeStr(entry.getName());
            
            
            
            // Example: folder "out" and entry "a/b.txt" give "out/a/b.txt" on a '/' separator
            // system.
            str = folder+File.separator+str;
            File desFile = new File(str);  
            // Entries that resolve outside folder, e.g. "../x.txt", are skipped without error;
            // their stream is closed first so no handle is left open.
            if(!isInsideFolder(folder, desFile)){
                in.close();
                continue;
            }
            if(entry.isDirectory()){
                in.close();
                desFile.mkdirs();
                continue;
            }
            // Parent directories are created here because an archive may list a file before its
            // directory entry, or with no directory entry at all.
            if(!desFile.exists()){  
                File fileParentDir = desFile.getParentFile();  
                if(!fileParentDir.exists()){  
                    fileParentDir.mkdirs();  
                }  
                desFile.createNewFile();  
            }  
            OutputStream out = null;
            try {
            // FileOutputStream truncates an existing file, so extracting again overwrites earlier
            // output.
            out = new FileOutputStream(desFile);  
            byte buffer[] = new byte[BUFF_SIZE];  
            int realLength;  
            while ((realLength = in.read(buffer)) > 0) {  
                out.write(buffer, 0, realLength);  
            }  
            } finally {
                // The nested finally closes out even when closing in throws.
                try { in.close(); } finally { if(out!=null)out.close(); }
            }
        }  
        } finally {
            zf.close();
        }
        return true;  
    }  
    /** 
     * 解压缩一个文件 ,选择关键字进行解压
     * @param zipfile File 需要解压缩的文件 
     * @param folder String 解压缩的目标目录 
     * @param pattern String 文件名中包含的关键字 
     */  
    @SuppressWarnings("rawtypes") 
    public static ArrayList<File> upZipSelectedFile(File zipfile, String folder,String pattern) throws Exception,IOException {  
        // Collects only the files written for entries whose raw name contains pattern, a
        // case-sensitive substring test; an empty pattern matches every entry. Unlike upZipFile,
        // an archive that cannot be opened raises an IOException instead of returning false.
        ArrayList<File> fileList = new ArrayList<File>();  
        
        File folderFile = new File(folder);
        if(folderFile.exists()==false)folderFile.mkdir();
        ZipFile zf=getZipFile(zipfile);
        if(zf==null)throw new IOException("Cannot open zip file: "+zipfile);
        try {
    
        for(Enumeration entries = zf.getEntries(); entries.hasMoreElements();){  
        	ZipEntry entry = (ZipEntry)entries.nextElement();  
            
        	if(entry.getName().contains(pattern))  
        	{  
        		InputStream in = zf.getInputStream(entry);
        		// The folder prefix is joined before encodeStr here, unlike upZipFile; since
        		// encodeStr returns its input, the resulting path is the same.
        		String   str = encodeStr(folder+File.separator+entry.getName());
        		File desFile = new File(str);  
        		if(!isInsideFolder(folder, desFile)){
        			in.close();
        			continue;
        		}
        		if(entry.isDirectory()){
        			in.close();
        			desFile.mkdirs();
        			continue;
        		}
        		if(!desFile.exists()){  
        			File fileParentDir = desFile.getParentFile();  
        			if(!fileParentDir.exists()){  
        				fileParentDir.mkdirs();  
        			}  
        			desFile.createNewFile();  
        		}  
        		OutputStream out = null;
        		try {
        		out = new FileOutputStream(desFile);  
        		byte buffer[] = new byte[BUFF_SIZE];  
        		int realLength;  
        		while ((realLength = in.read(buffer)) > 0) {  
        			out.write(buffer, 0, realLength);  
        		}  
        		} finally {
        			try { in.close(); } finally { if(out!=null)out.close(); }
        		}
        		// Directory entries and entries rejected by isInsideFolder are never added, so the
        		// list holds only written files.
        		fileList.add(desFile);
        	}  
        }//end of for  
        } finally {
            zf.close();
        }
        return fileList;  
    }//end of func 
    
    /** 
     * 返回zip文件中的所有文件的文件名 
     * @param zipfile zip文件 
     */  
    public static ArrayList<String> getEntriesNames(File zipfile) throws Exception,IOException {  
        ArrayList<String> entryNames = new ArrayList<String>();  
        Enumeration<?> entries = getEntriesEnumeration(zipfile);  
        while(entries.hasMoreElements()){  
            ZipEntry entry = ((ZipEntry)entries.nextElement());  
            // getEntryName already passes the name through encodeStr; the second pass here changes
            // nothing because encodeStr is the identity.
            entryNames.add(encodeStr(getEntryName(entry)));  
        }  
        return entryNames;  
    }  
  
    /** 
     * 返回zip文件中的所有文件实体的Enumeration对象 
     */  
    public static Enumeration<?> getEntriesEnumeration(File zipfile) throws Exception,IOException {  
        ZipFile zf = getZipFile(zipfile);  
        if(zf==null)throw new IOException("Cannot open zip file: "+zipfile);
        // The finally closes the ZipFile before the caller gets the enumeration, so callers
        // receive entry objects but no open archive to read entry data from.
        try {
            return zf.getEntries();  
        } finally {
            zf.close();
        }
    }  
  
    /** 
     * 返回zip文件中文件的注释 
     */  
    public static String getEntryComment(ZipEntry entry) throws UnsupportedEncodingException {  
        return new String(encodeStr(entry.getComment()));  
    }  
  
    /** 
     * 返回zip文件中的文件名 
     */  
    public static String getEntryName(ZipEntry entry) throws UnsupportedEncodingException {  
    		String   t_name = encodeStr(entry.getName());
    		return new String(t_name);  
    }  
  
    /** 
     * 递归压缩文件夹 
     * @param srcfile File 将要压缩的文件或文件夹 
     * @param zipout ZipOutputStream 压缩的输出目标 
     * @param rootpath String 相对zip文件的根路径 
     */  
    private static void zipFile(File srcfile,ZipOutputStream zipout,String rootpath)  
            throws FileNotFoundException,IOException{  
    	   // Builds the entry path by appending either the renamed name or the file's name to
    	   // rootpath with a "/" separator, then recurses into directories. Example: rootpath
    	   // "pics" and file "/sd/a.txt" mapped to "b.txt" gives "pics/b.txt"; unmapped it gives
    	   // "pics/a.txt". Directories write no entry of their own, so an empty directory leaves
    	   // nothing in the archive.
    	   boolean foundFlag=false;
    	   if(m_renamelist!=null && srcfile.isDirectory()==false)
    	   {
    		   String t_srcname=srcfile.getPath();
    		   String t_outname=m_renamelist.get(t_srcname);
    		   if(t_outname!=null)
    			   {  
    			    rootpath=rootpath+(rootpath.trim().length() == 0?"":"/")+t_outname;
    			    foundFlag=true;
    			   }
    	   }
    	   if(foundFlag==false)
    	   {
    		   rootpath = rootpath+(rootpath.trim().length() == 0?"":"/")+ (srcfile.getName()) ;
    	   }
    	   rootpath=encodeStr(rootpath);
    	   if(srcfile.isDirectory()){  
            File[] fileList = srcfile.listFiles();  
            for(File file : fileList){  
                zipFile(file,zipout,rootpath);  
            }  
        }else{  
            byte buffer[] = new byte[BUFF_SIZE];  
            BufferedInputStream in = new BufferedInputStream(  
                    new FileInputStream(srcfile), BUFF_SIZE);  
            try {
            // Each regular file gets one entry named by its full relative path; the input stream
            // is closed in the finally even if writing fails.
            zipout.putNextEntry(new ZipEntry(rootpath));  
            int realLength;  
            while((realLength = in.read(buffer)) != -1){  
                zipout.write(buffer,0,realLength);  
            }  
            } finally {
            in.close();  
            }
            zipout.flush();  
            zipout.closeEntry();  
        }  
    }  
    
  
    
    private static boolean isInsideFolder(String folder, File target) throws IOException
    {
    	// Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
    	// stops a sibling such as "/data/out2/x" from matching base "/data/out". Example:
    	// "/data/out/../x" becomes "/data/x" and fails the test.
    	String basePath = new File(folder+File.separator).getCanonicalPath();
    	if(!basePath.endsWith(File.separator))basePath += File.separator;
    	return target.getCanonicalPath().startsWith(basePath);
    }
    
    public static void setZipRename(Map<String,String> rename)
    {  	
    	 m_renamelist=rename;    	
    }
    
  
    
    //通用的功能
  
    public static ZipFile  getZipFile(File zipfile)
    {
    	 // Returns null instead of throwing when the archive cannot be opened (stack trace
    	 // printed), so every caller checks for null.
    	 ZipFile zf=null;
    	 if(CodeType==null || CodeType.equals("UTF8") ||CodeType.length()==0)
    		 {
		         try {
					zf=new ZipFile(zipfile);
					} catch (IOException e) {
						e.printStackTrace();
					}
    		 }
    	 else
    	 {
    		 try {
					zf=new ZipFile(zipfile,CodeType);
				} catch (IOException e) {
					e.printStackTrace();
				}
    	 }
    	 return zf;
    }
    
    /**
     * Returns p_src unchanged; callers still route names through it, but decoding is left to
     * ZipFile's charset.
     */
    public static String  encodeStr(String p_src)
    {
        //jdk 目前已经处理好了 如果遇到 交给zipfile
        return p_src;
    }
}
