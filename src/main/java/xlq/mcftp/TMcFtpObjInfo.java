package xlq.mcftp;

/**
 * A new entry is an empty file: isfile true, size 0, crc 0, where crc 0 counts as unknown.
 */
class TMcFtpObjInfo
{
	String objid;      // utf8
	long   size;

	long   crc;
	int    objid_len;
	boolean isfile;    // otherwise (objid end with "/")
	
	// sample: "a.png" // ftp objid: "/room/dir/a.png"
	
	TMcFtpObjInfo()
	{
		objid = "";
		size  = 0;
		objid_len = 0;
		isfile    = true;
		crc   = 0;
	}
}
