/*
 * Carries bucket, endpoint, access key pair, token, room and timeout in seconds; strings start
 * empty and timeoutSec at zero.
 */
package xlq.mcftp;

public class TStsInfo {
	public TStsInfo()
	{
		bucket = "";
        endpoint = "";
        access_key_id = "";
        access_key_secret = "";
        token = "";
        room = "";
        timeoutSec = 0;
  	}

	// -----------------
    public String bucket;
    public String endpoint;
    public String access_key_id;
    public String access_key_secret;
    public String token;
    public String room;
    public int    timeoutSec;
}
