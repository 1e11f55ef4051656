/*
 * Reads a bucket on the object storage service through the client and bucket name held by
 * McFtp.getMcFtp(): it lists one folder's entries, totals stored sizes and reads one object's
 * length and optional CRC. getObjectList and getDirectorySize page through results with a marker,
 * 500 keys per request, until a page is not truncated. getDirectorySize sizes each non-folder key
 * with getObjectSize, which sends a head request and, for a folder key, calls back into
 * getDirectorySize with sub-folders included. A missing client or a client or service error gives
 * null or 0 instead of an exception.
 */
package xlq.mcftp;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSObjectSummary;

public class McFtpMgr implements IMcFtpMgr {
	
	// 获取目录文件清单 !
	public IMcFtpObjList getObjectList(String room) {
		// A null or empty room falls back to osh.getRoomPath(); a given room that osh.checkRoom
		// rejects returns null before any request is sent.
		if( room != null && room.length() != 0)
		{
			// 检查 根
			if( !osh.checkRoom(room) )
				return null;
		}
		else room = osh.getRoomPath();

		ListObjectsRequest glistReq = new ListObjectsRequest(McFtp.getMcFtp().getBucket());
		glistReq.setPrefix(osh.patherObj(room));
		// With "/" as delimiter, keys below the next slash are folded into common prefixes, so
		// only direct children come back and each sub-folder appears once.
		glistReq.setDelimiter("/"); // 这样，用来过滤 目录下的文件夹。
		glistReq.setMaxKeys(500);

		OSSClient tc = McFtp.getMcFtp().getClient();
		if( tc == null )
			return null;

		 // An empty marker asks for the first page; each later request starts after the previous
		 // page's next marker.
		 String marker = "";

		 McFtpObjList retlist = new McFtpObjList();
		
		 // on a client or service error the listing stops and null is returned
		 while(true)
		 {
	     try {
	         while(true)
	         {
	             glistReq.setMarker(marker);
	        	
		         ListObjectsResult bv = tc.listObjects(glistReq);
				 
		         // A null result ends the listing with the entries gathered so far.
		         if(bv == null)
			         return retlist;
		         
		         // The marker is stored before the entries are read, so the next page
		         // starts after the last page that came back.
		         marker = bv.getNextMarker();
		         
		         // Common prefixes are sub-folders and summaries are objects, but in both loops
		         // isfile is decided by osh.isDir on the key.
		         for(int n=0;n<bv.getCommonPrefixes().size();n++)
		         {
		        	 TMcFtpObjInfo oinfo = new TMcFtpObjInfo();
		        	 oinfo.objid = bv.getCommonPrefixes().get(n);
		        	 oinfo.isfile = osh.isDir(oinfo.objid) ? false : true;
		        	 retlist.Add(oinfo);
		         }
		         
		         for(int n=0;n<bv.getObjectSummaries().size();n++)
		         {
		        	 TMcFtpObjInfo oinfo = new TMcFtpObjInfo();
		        	 oinfo.objid = bv.getObjectSummaries().get(n).getKey();
		        	 oinfo.isfile = osh.isDir(oinfo.objid) ? false : true;
		        	 retlist.Add(oinfo);
		         }
		         
		         // Truncated means keys remain after the marker, so another request is sent.
		         if( !bv.isTruncated())
		        	 return retlist; 
	         }

		 } catch (ClientException e) {
			e.printStackTrace();
			return null;
		 } catch (ServiceException e) {
			e.printStackTrace();
			return null;
		 }
		 }
	}
	
	//// 获取目录文件存储总大小 !
	// savedir :是否包含子目录。
	public long getDirectorySize(String room,boolean savedir)
	{
		if( room != null && room.length() != 0)
		{
			// 检查 根
			if( !osh.checkRoom(room) )
				return 0;
		}
		else room = osh.getRoomPath();

		ListObjectsRequest glistReq = new ListObjectsRequest(McFtp.getMcFtp().getBucket());
		glistReq.setPrefix(room);
		
		// 这样，用来过滤 目录下的文件夹。
		String marker = "";
		
		// An empty delimiter lists keys at every depth under the prefix, so sub-folder contents
		// are summed too; "/" limits the sum to direct children.
		if(savedir)
			glistReq.setDelimiter("");
		else
			glistReq.setDelimiter("/");
		
		glistReq.setMaxKeys(500);

		OSSClient tc = McFtp.getMcFtp().getClient();
		if( tc == null )
			return 0;

		 long allsize = 0;
		 
		 McFtpObjList retlist = new McFtpObjList();
		
		 // on a client or service error the listing stops and 0 is returned
		 while(true)
		 {
	     try {
	         while(true)
	         {
	             glistReq.setMarker(marker);
	        	
		         ListObjectsResult bv = tc.listObjects(glistReq);
		         
		         if(bv == null)
			         return allsize;
		         
		         marker = bv.getNextMarker();
		         
		         for(int n=0;n<bv.getCommonPrefixes().size();n++)
		         {
		        	 TMcFtpObjInfo oinfo = new TMcFtpObjInfo();
		        	 String szdir = bv.getCommonPrefixes().get(n);
		        	 
		        	 if( !osh.isDir(szdir) )
		        		 allsize += getObjectSize(szdir);
		         }

		         for(int n=0;n<bv.getObjectSummaries().size();n++)
		         {
		        	 TMcFtpObjInfo oinfo = new TMcFtpObjInfo();
		        	 String szfile = bv.getObjectSummaries().get(n).getKey();
		        	 // Each file costs one head request in getObjectSize; e.g. files of 100 and
		        	 // 250 bytes give 350.
		        	 if( osh.isDir(szfile) )
		        		 continue;
		        	 
		        	 allsize += getObjectSize(szfile);
		         }
		         
		         if( !bv.isTruncated())
		        	 return allsize; 
	         }

		 } catch (ClientException e) {
			e.printStackTrace();
			return 0;
		 } catch (ServiceException e) {
			e.printStackTrace();
			return 0;
		 }
		 }

	}
		
	//// 获取文件大小 !
	public long getObjectSize(String objid)
	{
		// A folder key is sized by listing everything below it through getDirectorySize with
		// savedir true, which calls back here for each file.
		if( osh.isDir(objid) )
		{
			return getDirectorySize(objid,true);
		}

		long xmlsize = 0;
		// For a ".link" key the target from osh.get_dataid_by_linkid is sized too and added; e.g.
		// a 300-byte link to 5,000 bytes of data gives 5,300.
		if( objid.endsWith(".link") )
		{
			xmlsize = getObjectSize(osh.get_dataid_by_linkid(objid));
		}
		
		HeadObjectRequest headreq = new HeadObjectRequest(McFtp.getMcFtp().getBucket(),objid);
		
		OSSClient tc = McFtp.getMcFtp().getClient();
		if( tc == null )
			return 0;
		
		long objsize = 0;
		
		try {
			// Any exception here returns 0, dropping xmlsize as well.
			objsize = tc.headObject(headreq).getMetadata().getContentLength();
			
		} catch (ClientException e) {
			e.printStackTrace();
			return 0;
			
		} catch (ServiceException e) {
			e.printStackTrace();
			return 0;
		
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		
		return objsize+xmlsize;
	}
	
	
	//// 获得单个Obj的信息.
	public TMcFtpObjInfo getObjectInfo(String objid)
	{
		HeadObjectRequest headreq = new HeadObjectRequest(McFtp.getMcFtp().getBucket(),objid);
		
		// client OK?
		OSSClient tc = McFtp.getMcFtp().getClient();
		if( tc == null )
			return null;
		
		try {
			HeadObjectResult headObjectResult = tc.headObject(headreq);
			
			TMcFtpObjInfo info = new TMcFtpObjInfo();
			info.objid = objid;
			info.size = headObjectResult.getMetadata().getContentLength();
			info.isfile = osh.isDir(objid) ? false : true;

			if( headObjectResult.getMetadata().getUserMetadata() != null )
			{
				// The crc user metadata is hex text, e.g. "1A2B" parses to 6699; when it is absent
				// crc stays 0, which isexists_upload_file treats as no checksum.
				String ret = headObjectResult.getMetadata().getUserMetadata().get("x-oss-meta-crc");
				if( ret != null )
				{
					// A value that is not hex throws NumberFormatException, caught below, so the
					// whole call returns null.
					info.crc = Long.parseLong(ret,16);
				}
			}
			
			return info;
			
		} catch (ClientException e) {
			e.printStackTrace();
			
		} catch (ServiceException e) {
			e.printStackTrace();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
}
