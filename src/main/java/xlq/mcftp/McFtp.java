/*
 * Central object that holds STS credentials, shared-media settings, the current user, a listener
 * and a caller tag, and creates the upload, download and manager helpers, passing itself to Upload
 * and Download. The constructor stores itself in a static field, so getMcFtp and g_sm refer to the
 * most recently constructed instance. getClient builds an OSS client lazily once SetSTS has
 * supplied credentials, and later SetSTS calls push new credentials into that same client.
 */
package xlq.mcftp;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;

import java.util.Date;

/**
 * 功能描述:McFtp操作类
 */
@SuppressWarnings({"TryFinallyCanBeTryWithResources", "StringConcatenationInLoop", "UnusedReturnValue"})
public class McFtp implements IMcFtp {

	static final String testcrcfile = "/sdcard/tmp/test1.rmvb";
	public static final String LINK_EXT = "link";
	// Length of LINK_EXT.
	public static final int LINK_EXTLEN = 4;
	public static final String TAG_CRC = "x-oss-meta-crc";
	// Set by each constructor call and read by getMcFtp and g_sm.
	static McFtp mMcFtp;
	TStsInfo m_sts = new TStsInfo();
	TShareMediaSet m_sm = new TShareMediaSet();
	Context mContext = null;
	boolean m_IsSTS = false;
	Upload mUpload = null;
	Download mDownload = null;
	McFtpMgr mMcFtpMgr = null;
	public IMcFtp.OnFtpListener m_listener = null;
	Object mUserTag = null;
	String m_user = "";
	OSSClient m_oss = null;

	public McFtp(Context pC, String local_dir) {
		mMcFtp = this;
		mContext = pC;
		m_IsSTS = false;
		mMcFtpMgr = new McFtpMgr();
		mDownload = new Download(this);
		mUpload = new Upload(this, local_dir);

	}

	public static McFtp getMcFtp() {
		return mMcFtp;
	}

	//****注意：sts的地址路径，必须以/为首字符，以/为尾字符
	public void SetSTS(TStsInfo sts) {
		// A null argument switches STS mode off so getClient returns null, though any client built
		// earlier is kept in m_oss.
		if (sts == null) {
			m_IsSTS = false;
			return;
		}
		// Fields are copied into the held object rather than keeping the caller's reference, so
		// later changes to sts have no effect until SetSTS is called again.
		m_sts.access_key_id = sts.access_key_id;
		m_sts.access_key_secret = sts.access_key_secret;
		m_sts.bucket = sts.bucket;
		m_sts.endpoint = sts.endpoint;
		m_sts.token = sts.token;
		m_sts.room = osh.patherObj(sts.room);
		m_IsSTS = true;
		//更新凭证
		if (m_oss != null) {
			OSSStsTokenCredentialProvider credentialProvider1 = new OSSStsTokenCredentialProvider(m_sts.access_key_id, m_sts.access_key_secret, m_sts.token);
			m_oss.updateCredentialProvider(credentialProvider1);
		}
	}

	public IMcFtpUpload GetUploadMgr() {
		return mUpload;
	}

	public IMcFtpDownload GetDownloadMgr() {
		return mDownload;
	}

	public IMcFtpMgr GetFtpMgr() {
		return mMcFtpMgr;
	}

	@Override
	public void Release() {
	}

	public TStsInfo getSTS() {
		return m_sts;
	}

	//共享文件路径，自动规划共享路径斜线
	public void SetShareMediaSet(TShareMediaSet sm) {
		if (sm == null)
			return;
		m_sm.res_mode = sm.res_mode;
		m_sm.res_path = osh.patherObj(sm.res_path);
		m_sm.local_res_mode = sm.local_res_mode;
		m_sm.local_res_path = sm.local_res_path;
		m_sm.res_minsize = sm.res_minsize;
		m_sm.res_fileext1 = sm.res_fileext1;
	}

	//设置当前用户
	public void SetFtpUser(String strUser) {
		m_user = strUser;
	}

	public String GetFtpUser() {
		return m_user;
	}


	public void setFtpListner(OnFtpListener pListener) {
		m_listener = pListener;
	}

	public void setUserTag(Object pTag) {
		mUserTag = pTag;
	}

	public Object getUserTag() {
		return mUserTag;
	}

	// Null until SetSTS has supplied credentials; after the first build the same client is
	// returned each time.
	public OSSClient getClient() {
		if (!m_IsSTS) {
			return null;
		}
		if (m_oss != null)
			return m_oss;
		ClientConfiguration conf = new ClientConfiguration();
		conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
		conf.setSocketTimeout(15 * 1000); // socket超时15秒
		conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
		conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
		OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(m_sts.access_key_id, m_sts.access_key_secret, m_sts.token);
		m_oss = new OSSClient(mContext, m_sts.endpoint, credentialProvider);
		return m_oss;
	}

	public String getBucket() {
		return m_sts.bucket;
	}

	// Reads the settings of the last constructed McFtp and throws NullPointerException when none
	// has been constructed.
	public static TShareMediaSet g_sm() {
		return mMcFtp.m_sm;
	}

	// Times the native CRC in testFast and then the Java CRC on the same file, printing each value
	// and its milliseconds.
	void testcrc() {
		testFast();
		long dt = new Date().getTime();
		long crc2 = McFileUtils.getCrc32(testcrcfile);
		System.out.println(String.format("crc2=%d crc2=%08X", crc2, crc2));
		crc2 = new Date().getTime() - dt;
		System.out.println(String.format("dt2=%d", crc2));
	}

	void testFast() {
		FastCrc fastCrc = new FastCrc();
		if (FastCrc.isInit() == false) {
			System.out.println("load so failed");
			return;
		}
		System.out.println(fastCrc.hello());

		long dt = new Date().getTime();
		long crc1 = fastCrc.getFileCrc(testcrcfile);
		System.out.println(String.format("crc=%d crc=%08X", crc1, crc1));
		crc1 = new Date().getTime() - dt;
		System.out.println(String.format("dt=%d", crc1));
	}

	public boolean isSTS() {
		return m_IsSTS;
	}

}
