/*
 * Wraps a native CRC library loaded once when the class initializes, and isInit reports whether
 * loading worked. getFileCrc returns 0 for a null or empty name. Otherwise it passes the name
 * string's bytes in the default charset to getFastCrc.
 */
package xlq.mcftp;

public class FastCrc {
    
    static {
        try {
            System.loadLibrary("FastCrc");
            s_initok = true;
        } catch (UnsatisfiedLinkError e) {
            System.err.println("WARNING: Could not load FastCrc!");
        }
    }
    
    public static boolean isInit() {
        return s_initok;
    }
    
    public native String hello();
    
    public native long getFastCrc(byte[] localstr);
    
    public long getFileCrc(String fname)
    {
    	if(fname==null || fname.length()==0)
    		return 0;
    	byte[] sb;
    	try {
    		sb = fname.getBytes();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
    	
    	return getFastCrc(sb);
    }
    
    static boolean s_initok;

}
