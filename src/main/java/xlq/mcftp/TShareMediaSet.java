package xlq.mcftp;

public class TShareMediaSet {
	// string --> file or dir
	public String res_path;

	public int  res_mode;
	public int  res_minsize;

	// local res
	public String local_res_path;  // /root/dir ...
	public int  local_res_mode;

	/**
	 * Matched by substring; an extension found anywhere here skips the link upload.
	 */
	public String res_fileext1;      // *.jpg;*.png;*.mp4; ...
	
	public TShareMediaSet()
	{
		res_path = "";
		local_res_path = "";
		res_fileext1 = "";
	}
}
