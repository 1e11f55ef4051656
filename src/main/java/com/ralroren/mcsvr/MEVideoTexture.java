/*
 * Plays a live H.264 stream from an RTSP server into an external texture and keeps several boxes
 * on the same frame. start() runs a supervisor thread that creates the decoder, a decode thread
 * and, for a head or unsynchronised box, an RTSP thread that rebuilds Annex-B NAL units from RTP
 * into streambuf. Decoder output goes to a Surface over the SurfaceTexture, and updateTexture
 * latches it once per draw frame. A head also forwards each frame in 1400-byte chunks to members,
 * and both sides exchange positions so members render and latch the same frames. Call
 * setDataSource before start, then stop and release.
 */
package com.ralroren.mcsvr;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

// RTSP H.264 stream decoded into a texture, with head/member synchronisation
public class MEVideoTexture extends McvVideoTexture implements SurfaceTexture.OnFrameAvailableListener, UDPHelper.IUDPRecvFunc {

    //~1图形显示
    private int mTextureId = 0;
    /**
     * Wraps the GL texture mTextureId; the decoder renders into surface, which feeds this object,
     * and updateTexture moves the newest frame into the texture.
     */
    private SurfaceTexture surfaceTexture;
    private Surface surface = null;
    /**
     * Incremented by onFrameAvailable for each frame the decoder renders, while mGetCount counts
     * updateTexImage calls, so mPutCount > mGetCount means a frame is waiting to be latched. Both
     * are guarded by crFrame.
     */
    private long mPutCount = 0;
    private long mGetCount = 0;

    //~1通用
    private static boolean m_InUse;
    private Context mContext = null;
    McvVideoBox mParent = null;
    String mName = "";
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mVideoTime = 0;//视频播放总时长
    private boolean m_isPlaying = false;
    /**
     * True from dostart until the decode thread leaves its loop; stop polls it and isPlaying
     * reports it.
     */
    boolean m_isPlayingVideo = false;
    /**
     * True while the RTSP thread is inside its receive loop; the supervisor thread sends
     * GET_PARAMETER keep-alives only while it is set.
     */
    private boolean mIsRecving = false;
    private McvVideoTexture.McvVideoListender mMcvVideoListender = null;

    //~1私有
    private static final String MIME_TYPE = "video/avc";    // H.264 avc
    private int mNetMode = 1;//1:tcp , 2:udp
    /**
     * Size of framebuf, which the RTSP thread allocates each time it starts receiving.
     */
    private final int FRAME_MAX_LEN = 4000 * 1024;
    private final int RTSP_TIMEOUT = 19 * 1000 * 1;

    static final String TAG = "MEVideoTexture";
    /**
     * Number of samples the position-check windows hold; the checkpos arrays have ten slots, so
     * index MAX_CHECKPOS is still writable.
     */
    static final int MAX_CHECKPOS = 8;
    /**
     * Size of the THeadPos pool built by newHeadPos.
     */
    static final int MaxHeadPosCount = 64;
    private static final int RESET_TIMESTEP = 1000;

    public static final int SLICE_NORMAL = 0;
    public static final int SLICE_START = 1;
    public static final int SLICE_MID = 2;
    public static final int SLICE_END = 3;

    /**
     * Values a member puts in mTSM_syncVideoData.tag to report the current forwarded frame: ok
     * means complete and queued, errall means the whole frame must be resent, errdata means only
     * the chunks listed in packno are missing, doing means chunks are still arriving, fatal means
     * the buffer overflowed and a reset is needed, null is the state right after a reset.
     */
    static final int recvtag_ok = 0;
    static final int recvtag_errall = 1;
    static final int recvtag_errdata = 2;
    static final int recvtag_doing = 3;
    static final int recvtag_fatal = 4;
    static final int recvtag_null = 5;

    /**
     * Bits in the tag of forwarded video packets: end marks the last chunk of a frame, check asks
     * members for their state, pack marks one resent chunk and all marks a full-frame resend. A
     * first send uses 0.
     */
    static final int sendtag_begin = 0;
    static final int sendtag_end = 1;
    static final int sendtag_check = 2;
    static final int sendtag_pack = 4;
    static final int sendtag_all = 8;

    int frameRateIn = 75;//I,P帧的帧率
    int frameRateOut = 60;//实际的解码帧率，=frameRateIn 或　frameRateOut

    /**
     * Holds the length of each unit appended to streambuf when decodemode is 1, so takeFrameBuf
     * can hand the decoder exactly one unit at a time.
     */
    BlockingQueue<Integer> video_data_Queue = new ArrayBlockingQueue<Integer>(1000);

    //解码的方式
    // =1  每帧长度放入video_data_Queue
    // =2  积压4帧以上时清空streambuf
    int decodemode = 0;

    /**
     * Tolerance for matching presentation times between head and member. Both sides queue frames
     * with the head's frame counter as PTS, so the same frame has the same PTS everywhere and a
     * difference of 5 or more counts as a mismatch.
     */
    private final long MinFrameDeltaUS = 5;

    /**
     * Set by stop and checked by every worker loop; isbreak also returns true while it is set.
     */
    boolean mIsStop = false;
    private Object crStop = new Object();

    /**
     * Compared with mLastRenderPos in renderBuffer: while it is smaller, the last rendered frame
     * has not been latched by updateTexture yet.
     */
    long mUpdateTexPosition = 0;//更新纹理内的位置
    Object crTexture = new Object();
    long mLastUpdateFrameNo = 0;//最后更新纹理的逻辑帧

    /**
     * Monitor for mPutCount and mGetCount; onFrameAvailable notifies it so a member waiting in
     * updateTexture wakes as soon as a frame arrives.
     */
    private Object crFrame = new Object();

    /**
     * Rendered frames per second since the decode thread started, refreshed every 25 rendered
     * frames.
     */
    int fps = 0;

    /**
     * Count of decoder outputs, used as this box's frame position. On a member it is matched
     * against head positions and can be shifted by checkpos_deltaPos to realign.
     */
    private long mVideoFramePos = 0;
    /**
     * Consecutive member outputs whose PTS did not match the head's record; reaching 20 sends a
     * reset request.
     */
    private int mBadPtsCount = 0;
    /**
     * 1 while a member collects recent head and member samples to find a position offset, 0
     * otherwise; guarded by crCheckPos.
     */
    private int checkpos_state = 0;
    /**
     * Sliding windows of member and head positions and PTS, filled by checkPos_mbr and
     * checkPos_head and searched by checkPos.
     */
    private long[] checkpos_mbrpos = new long[10];
    private long[] checkpos_mbrpts = new long[10];
    private long[] checkpos_headpos = new long[10];
    private long[] checkpos_headpts = new long[10];
    private int checkpos_mbridx = 0;
    private int checkpos_headidx = 0;
    private int checkpos_deltaPos = 0;//=0无效 我比主慢=1
    private Object crCheckPos = new Object();

    /**
     * Created by dostart and used from the decode thread; release frees it while holding the lock
     * on this instance.
     */
    MediaCodec mediaCodec;

    //~1接收
    long lastSq = 0;
    long currSq = 0;

    /**
     * Assembly buffer for one NAL unit: a start code and NAL header followed by payload from one
     * or more RTP packets; rtp_pack_offset is the number of bytes written so far.
     */
    int rtp_pack_offset = 0;
    byte[] rtp_pack_buf = new byte[2 * 1024 * 1024 + 1024];
    /**
     * Reconstructed NAL header byte of the fragmented unit being assembled.
     */
    int rtp_pack_type = 0;
    int frameLen = 0;
    byte[] framebuf = null;
    /**
     * When set, parseRTP discards the partly assembled unit before handling the next packet.
     */
    boolean hasFull = false;
    static final int MAX_STREAM = 4 * 1024 * 1024;
    public static final int MAX_RTP_BUFFER = 2 * 1024 * 1024;
    /**
     * Annex-B data waiting for the decoder, appended by putFrameBuf and drained from the front by
     * takeFrameBuf. The array itself is the lock for streambuf, streamLen and streamcount.
     */
    byte[] streambuf = new byte[MAX_STREAM];
    int streamLen = 0;
    /**
     * Units appended since the last take; in decodemode 2 a backlog of four makes putFrameBuf drop
     * the buffered data.
     */
    int streamcount = 0;
    int streamcount2 = 0;

    private int videoPort;//本地RTP端口，从portlist分配
    private int audioPort;//本地RTCP端口，videoPort+1
    /**
     * Taken from the Session header of the last response; if non-empty when openRTSP runs, the old
     * session is torn down first.
     */
    private String sessionId = "";
    /**
     * Control URL of the video media from the DESCRIBE response, used to build SETUP.
     */
    private String video_track = "";
    /**
     * CSeq of the last request; addHeaders pre-increments it and openRTSP resets it to 0 so
     * OPTIONS goes out with 1.
     */
    private int mCSeq = 0;

    Socket socket;
    private String playUrl;
    private String playUrlIp;
    private int playUrlPort;
    private BufferedReader reader;
    private BufferedWriter writer;

    boolean isappend = false;
    /**
     * Frames the decode thread has rendered, used to compute fps.
     */
    int framecount = 0;
    int type1count = 0;
    int type2count = 0;

    //~1同步通讯
    TSyncMode mSyncMode = TSyncMode.SyncNull;
    private SyncListener mSyncListener = null;
    private int mVid = -1;
    /**
     * Reused by onRecv for every incoming sync packet, so each received record overwrites the
     * previous one.
     */
    sync.TCM_SyncVideoME mRecvSyncVideo = new sync.TCM_SyncVideoME();
    sync.TSyncDataHead head = new sync.TSyncDataHead();
    sync.TCM_SyncVideoData mRecvVideoData = new sync.TCM_SyncVideoData();
    /**
     * Highest packindex; after it the counter wraps to 1, and the member's continuity check wraps
     * the same way.
     */
    private static final int MAXPACKINDEX = 10000;
    /**
     * Control actions carried in the low 16 bits of the sync tag. Of those used here, HeadPos and
     * HeadUpdate go from head to members, MemberPos and needresetvideo from members to head, and
     * resetvideoBegin and resetvideoEnd run the two-sided decoder reset.
     */
    private static final int action_Start = 1001;
    private static final int action_Repeat = 1004;
    private static final int action_done = 1005;
    private static final int action_First = 1006;
    private static final int action_videodataError = 1007;
    private static final int action_videodataOk = 1008;
    private static final int action_needresetvideo = 1009;
    private static final int action_resetvideoBegin = 1010;
    private static final int action_resetvideoEnd = 1011;
    private static final int action_HeadUpdate = 1012;
    private static final int action_HeadPos = 1013;
    private static final int action_MemberPos = 1014;

    /**
     * Pool of MaxHeadPosCount reusable THeadPos records, created on first use in newHeadPos.
     */
    private THeadPos[] pool1 = null;

    private long mLastRenderPos = 0;//最后渲染的位置
    long mLastoutpos = 0;//最后解码输出的位置
    private long mLastoutPTS = 0;//最后解码输出的时间
    /**
     * mLastRender records whether the head's last output was rendered; mLastUpdateTex is set when
     * updateTexture latches a frame on the head and cleared whenever a new frame is rendered.
     */
    private boolean mLastRender = false;
    private boolean mLastUpdateTex = false;

    long mLastRenderPTS = 0;//最后渲染的时间
    /**
     * One HeadPos message as a member keeps it: head output position and PTS, whether the head
     * rendered it, the frame number it was sent in, and whether the record is taken from the pool.
     */
    static class THeadPos {
        long pos;
        long pts;
        boolean isrender;
        boolean isused;
        long updateframeno;
    }

    /**
     * Head positions a member has received but not yet passed, appended by sync_playNext and
     * pruned by clearHeadPos; the list is its own lock.
     */
    private ArrayList<THeadPos> headpos = new ArrayList<THeadPos>();
    /**
     * Last HeadUpdate from the head: the frame number it was sent in, the position latched, and
     * the draw state (1 latched a frame, 2 latched nothing but the texture already held the last
     * rendered frame, 0 otherwise). A member's updateTexture waits for and follows these.
     */
    private long mHeadUpdateFrameNo = 0;
    private long mHeadUpdatePos = 0;
    private int mHeadUpdateTex = 0;
    private Object crWaitUpdate = new Object();

    /**
     * On the head, the position members have reached as reported by MemberPos; renderBuffer holds
     * the head until its own position is no greater.
     */
    private long mMemberPosition = 0;
    /**
     * MemberPos reports counted for the head's current output; reset each time the head outputs a
     * frame.
     */
    private int mMemberPositionCount = 0;
    private boolean isPause = false;
    private Object crWaitMember = new Object();
    private boolean mIsWait = false;

    private Object crAction = new Object();
    private Object crMbrCount = new Object();
    private Object crWaitHead = new Object();
    Object crSleep = new Object();

    /**
     * Shared outgoing buffer for every sync packet; each sender fills and sends it while holding
     * its lock.
     */
    private byte[] m_sbuf = new byte[2000];
    /**
     * Reusable outgoing records: mTCM_syncVideo carries control actions, mTCM_syncVideoData
     * carries forwarded video chunks and is created on first send.
     */
    private sync.TCM_SyncVideoME mTCM_syncVideo = null;
    private sync.TCM_SyncVideoData mTCM_syncVideoData = null;

    /**
     * Member replies the head gathers after each check request.
     */
    private TCheckMbrVideo ck = new TCheckMbrVideo();
    private Object crCheckVideo = new Object();

    /**
     * Index of the last frame the head forwarded, from 1 to MAXPACKINDEX.
     */
    private short mVideoPackIndex = 0;
    /**
     * Capacity of a member's m_videodata.
     */
    private int maxvideodata = 1024 * 1024 * 8;

    //当前包接收位置
    int m_videodatapos = 0;
    //当前包的接受的长度
    private int m_videorecvlen = 0;
    /**
     * Chunk number last accepted for the current forwarded frame, -1 before any.
     */
    private int m_lastdatano = -1;
    /**
     * Total length announced by the first chunk of the current frame.
     */
    private int m_lastalllen = 0;
    /**
     * packindex of the frame whose first chunk was last accepted.
     */
    private int m_lastpackidx = -1;
    private long m_videorecvtick1 = 0;

    /**
     * A member's receive buffer: complete frames sit back to back from offset 0 and the decode
     * thread removes them from the front; allocated on the first data packet.
     */
    byte[] m_videodata = null;
    /**
     * Offset where the frame being received starts; on loss the write position rolls back here so
     * the frame is rebuilt in place.
     */
    private int last_videodatapos = 0;
    Object crVideoData = new Object();

    /**
     * Length and head position of each complete frame in m_videodata, in order; the decode thread
     * pops one of each per input buffer.
     */
    BlockingQueue<Integer> video_data_size = new ArrayBlockingQueue<Integer>(1000);
    BlockingQueue<Long> video_data_pos = new ArrayBlockingQueue<Long>(1000);

    /**
     * Head-side record of replies to one check: mbrcount counts all replies, okcount those
     * reporting ok, and smlist holds the states of the smcount members that were not ok, keyed by
     * their address in mbrlist. Slots are reused between checks and only added when more members
     * report.
     */
    static class TCheckMbrVideo {
        int mbrcount;
        int okcount;
        int smcount;
        ArrayList<sync.TSM_SyncVideoData> smlist = new ArrayList<sync.TSM_SyncVideoData>();
        ArrayList<String> mbrlist = new ArrayList<String>();

        /**
         * Reports whether any of the first sz stored states (all smcount when sz is negative)
         * lists chunk dataNo as missing. sendHeadVideoData passes the current member index, so a
         * chunk already resent for an earlier member, which every member receives, is not sent
         * twice.
         */
        boolean findDataNo(int dataNo, int sz) {
            int count = sz;
            if (count < 0) {
                count = smcount;
            }
            for (int i = 0; i < count; i++) {
                sync.TSM_SyncVideoData memsync = smlist.get(i);
                for (int n = 0; n < memsync.packcount; n++) {
                    if (memsync.packno[n] == dataNo) {
                        return true;
                    }
                }
            }
            return false;
        }

    }

    /**
     * On a member, its own status for the current forwarded frame, sent by sendMemberVideoState;
     * on the head, the scratch record each member status is parsed into.
     */
    sync.TSM_SyncVideoData mTSM_syncVideoData = null;
    /**
     * Set when a member's buffer overflows; until a reset clears it, data packets are ignored and
     * every check is answered with fatal.
     */
    private boolean m_isFatalError = false;
    /**
     * Reset state: a member enters meDoReset on resetvideoBegin, the head enters meNeedReset after
     * broadcasting it, and the decode thread performs the reset in doResetVideoData and returns to
     * meResetNull. While not null, isbreak ends every wait in renderBuffer.
     */
    TResetState mIsNeedResetVideoData = TResetState.meResetNull;
    /**
     * Value of sa.GetTickCount() at the last reset; resets and reset broadcasts are held back
     * until 1000 ticks have passed since it.
     */
    private long mResetVideoDataTick = 0;
    /**
     * Count of resets done; the decode thread compares it before and after doResetVideoData to see
     * whether the decoder was flushed.
     */
    int mResetVideoCount = 0;
    /**
     * resetvideoEnd replies counted since the head sent resetvideoBegin.
     */
    private int mMbrResetCount = 0;
    private Object crResetVideo = new Object();
    /**
     * Head reset progress: 0 none, 1 requested by sendHeadResetVideo and waiting for the decode
     * thread, 2 begin broadcast; doResetVideoData sets it back to 0.
     */
    int mHasSendReset = 0;
    long mNeedSendResetTick = 0;


    enum TResetState {
        meResetNull,
        meNeedReset,
        meDoReset,
    }

    /**
     * Packet kinds by NAL type in the first payload byte: 1 to 23 a single NAL unit, 24 to 27
     * aggregation, 28 and 29 fragmentation units.
     */
    enum NALU_E {
        NALU_SIGNEL,
        NALU_MUTIL,
        NALU_SLICE,
    }

    /**
     * Local RTP ports held by instances in this process; each entry is one instance's videoPort,
     * and start refuses to run when more than two are held.
     */
    static ArrayList<Integer> portlist = new ArrayList<>();
    /**
     * Static lock that serialises decoder creation across instances; stop notifies it to cut the
     * wait after creation short.
     */
    private static Object crStartVideo = new Object();

    /**
     * Reserves an RTP port pair, fills the fixed header fields of the two outgoing templates, sets
     * up the external texture, wraps it in a SurfaceTexture and Surface and registers this
     * instance with g.getPlayer(). The Surface exists from here on, so initMediaCodec can
     * configure the decoder against it.
     */
    public MEVideoTexture(Context context, int textureId, McvVideoBox parent) {
        super(context, textureId, parent);
        initRtspPort();
        m_InUse = true;
        mContext = context;
        mTextureId = textureId;
        mParent = parent;
        mTCM_syncVideo = new sync.TCM_SyncVideoME();
        mTCM_syncVideo.head.cmd = sync.CM_SyncVideoME;
        mTCM_syncVideo.head.len = mTCM_syncVideo.length();
        mTSM_syncVideoData = new sync.TSM_SyncVideoData();
        mTSM_syncVideoData.head.cmd = sync.SM_SyncVideoData;
        mTSM_syncVideoData.head.len = mTSM_syncVideoData.length();
        // GL_TEXTURE_EXTERNAL_OES, min/mag filter GL_LINEAR
        GlWrapper.glBindTexture(36197, textureId);
        GlWrapper.glTexParameterf(36197, 10241, 9729.0f);
        GlWrapper.glTexParameterf(36197, 10240, 9729.0f);
        surfaceTexture = new SurfaceTexture(mTextureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        g.getPlayer().registerME(this);
    }

    @Override
    public int getTextureId() {
        return mTextureId;
    }

    /**
     * Splits an rtsp URL into playUrlIp and playUrlPort and keeps the whole string as playUrl for
     * requests. After the scheme the host part runs to the next '/', and a ':' in it separates the
     * port, else 554 is used. Example: with 'cam:8554' between '//' and the next '/', the host is
     * 'cam' and the port 8554. It returns false only when the port is not a number; a string not
     * starting with rtsp: is only logged.
     */
    @Override
    boolean setDataSource(String path) {
        mVideoTime = 0;
        if (path.length() < 0 || !path.startsWith("rtsp:")) {
            sa.ps("BAD Url " + path);
        }
        int nStart = 0;
        // charAt(5) is the character after 'rtsp:'; a '/' means the '//' form, so the host starts
        // at index 7.
        char ch = path.charAt(5);
        if (ch == '/') {
            nStart = 7;
        } else {
            nStart = 5;
        }
        String ip;
        int nEnd = path.indexOf('/', nStart);
        if (nEnd > 0) {
            ip = path.substring(nStart, nEnd);
        } else {
            ip = path.substring(nStart);
        }

        int nEnd1 = ip.indexOf(':');
        playUrl = path;
        try {
            if (nEnd1 > 0) {
                playUrlIp = ip.substring(0, nEnd1);
                playUrlPort = Integer.parseInt(ip.substring(nEnd1 + 1));
            } else {
                playUrlIp = ip;
                playUrlPort = 554;
            }
        } catch (Exception e) {
            sa.ps("BAD url:" + path);
            return false;
        }
        return true;
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * Frees the RTP port, stops any running threads, then releases the decoder, Surface and
     * SurfaceTexture and unregisters from the player. The decoder is rechecked and released under
     * the lock on this instance, so two callers cannot release it twice.
     */
    @Override
    public void release() {
        sa.ps("ME[%s] release", mName);
        freeRtspPort();
        if (m_isPlaying || m_isPlayingVideo) {
            stop();
        }
        if( mediaCodec!=null){
            synchronized (MEVideoTexture.this)
            {
                if (mediaCodec != null) {
                    mediaCodec.release();
                    mediaCodec = null;
                }
            }
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        g.getPlayer().unregisterME(this);
    }

    /**
     * Sets mIsStop, wakes every monitor a worker may be waiting on, then gives the RTSP and decode
     * threads up to about 100 ms each to clear their flags. It does not join them; m_isPlaying is
     * forced false at the end whatever happened.
     */
    @Override
    public void stop() {
        sa.ps("close me begin " + mName);
        mIsStop = true;
        synchronized (crStop) {
            crStop.notify();
        }
        synchronized (crFrame) {
            crFrame.notify();
        }
        synchronized (crAction) {
            crAction.notify();
        }
        synchronized (crStartVideo) {
            crStartVideo.notify();

        }
        // clearWait wakes waits on the remaining monitors so renderBuffer, updateTexture and the
        // forwarding loop see mIsStop.
        clearWait();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (m_isPlaying) {
            for (int i = 0; i < 10; i++) {
                try {
                    Thread.sleep(10);
                    if (!m_isPlaying) {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        if(m_isPlayingVideo)
        {
            for (int i = 0; i < 10; i++) {
                try {
                    Thread.sleep(10);
                    if (!m_isPlayingVideo) {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        sa.ps("close me end! " + mName);
        m_isPlaying=false;
    }

    /**
     * Refuses when more than two ports are held, this instance's own included. Otherwise it
     * returns at once and runs a supervisor thread: dostart, then for a head or unsynchronised box
     * a loop that wakes at most every 10 seconds, or when the RTSP thread ends, to send
     * keep-alives and reconnect whenever the RTSP thread is no longer running.
     */
    @Override
    public boolean start() {
        if(portlist.size()>2){
            sa.ps("[%s] ME > 2 !!!! not support! size=%d",mName,portlist.size());
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(m_isPlaying){
                    sa.ps("start play failed.player is playing.");
                    return;
                }
                mIsStop = false;
                dostart();
                // A member needs only the decoder and decode thread, so its supervisor ends here;
                // the keep-alive and reconnect loop is for boxes that own the RTSP connection.
                if (!isSyncNull() && !isSyncHead()) {
                    return;
                }
                int i=0;
                long lastRecvTick=0;
                while (true) {
                    if (mIsStop) {
                        return;
                    }
                    sa.GetTickCount();
                    synchronized (crStop) {
                        try {
                            // The RTSP thread notifies crStop when it ends, so a dropped
                            // connection leads to a reconnect without waiting out the full 10
                            // seconds.
                            crStop.wait(10 * 1000);
                            if(mIsStop){
                                return;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // keep the RTSP session alive
                    if(mIsRecving){
                        // lastRecvTick starts at 0, so the first wake-up while receiving sends
                        // GET_PARAMETER; after that one goes out whenever more than 18000 ticks
                        // have passed.
                        long ticks2 = sa.GetTickCount();
                        if( ticks2-lastRecvTick> 18000){
                            sendParam();
                            lastRecvTick = ticks2;
                        }
                    }
                    // m_isPlaying is cleared by the RTSP thread's finally block, so this branch
                    // runs after every disconnect and failed open; i only counts attempts for the
                    // log.
                    if (!m_isPlaying) {
                        if(mediaCodec!=null){
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            MediaCodec med=mediaCodec;
                        }
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        sa.ps("d9:ME reconnect "+i);
                        dostart();
                        i++;
                    }
                }
            }

            // Creates the decoder if there is none, starts the decode thread once, and starts an
            // RTSP thread when none is running and this box is not a member. The 100 ms wait after
            // creation lets stop interrupt startup through crStartVideo; if stop happened, nothing
            // else is started.
            public void dostart(){
                if( mediaCodec==null){
                    synchronized (crStartVideo)
                    {
                        initMediaCodec();
                        try {
                            crStartVideo.wait(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if(mIsStop){
                        sa.ps("found is stop when starting, exit.");
                        return;
                    }
                }
                if(!m_isPlayingVideo){
                    m_isPlayingVideo = true;
                    startDecodecThread();
                }
                if (!m_isPlaying && (isSyncNull() || isSyncHead())) {
                    m_isPlaying = true;
                    startRtspThread();
                }
            }
        }).start();
        return true;
    }

    @Override
    public boolean isPlaying() {
        return m_isPlaying||m_isPlayingVideo;
    }

    /**
     * Speed, seeking, pausing, audio and repeat have no effect on this live source; these
     * overrides do nothing or return fixed values.
     */
    @Override
    public void setMarchCount(int count) {
    }

    @Override
    public void setPlayAudio(boolean enabled) {
    }

    @Override
    public void setVolume(float volume) {
    }

    @Override
    public void setListener(McvVideoListender listender) {
        mMcvVideoListender = listender;
    }

    @Override
    public void setRepeat(boolean repeat) {
    }

    @Override
    public boolean isRepeat() {
        return false;
    }

    @Override
    public void seekto(int time) {
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public float getFps() {
        return fps;
    }
    @Override
    public int getPlayTimeMs() {
        return 0;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public boolean setSpeed(float speed) {
        return false;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }


    @Override
    public String getName() {
        return mName;
    }

    @Override
    public boolean startExec() {
        return start();
    }

    @Override
    public void stopExec() {
        stop();
    }

    @Override
    public boolean isDead() {
        return false;
    }

    @Override
    public boolean isStopping() {
        return false;
    }

    @Override
    public boolean isStarting() {
        return false;
    }

    @Override
    public long getLastUpdatePos() {
        return 0;
    }

    @Override
    public long getCurDrawPos() {
        return 0;
    }


    @Override
    public boolean isStreamMedia() {
        return true;
    }

    @Override
    public boolean isInvalid(int msgid) {
        return false;
    }

    /**
     * Runs once per draw frame and calls updateTexImage at most once; a second call with the same
     * g.getFrameNo() returns at once. A head latches whenever a frame is pending and then tells
     * members through HeadUpdate what it did. A member first waits up to 100 ms for the head's
     * HeadUpdate for this frame number and follows it, so all boxes change picture on the same
     * draw frame.
     */
    @Override
    public void updateTexture() {
        if (mLastUpdateFrameNo != 0 && g.getFrameNo()==mLastUpdateFrameNo) {
            sa.ps("[%d]Found repeat update!!!", g.getFrameNo());
            return;
        }
        mLastUpdateFrameNo = g.getFrameNo();
        boolean hasUpdate = false;
        if (isSyncMember()) {
            synchronized (crWaitUpdate) {
                // The head's message for this draw frame has not arrived yet; onRecvSyncCmd
                // notifies crWaitUpdate when it does.
                if (g.getFrameNo() > mHeadUpdateFrameNo) {
                    try {
                        long s1 = sa.GetTickCount();
                        crWaitUpdate.wait( 100);
                        long e1 = sa.GetTickCount();

                        if (g.getFrameNo() > mHeadUpdateFrameNo || e1 - s1 > 80) {
                            sa.ps("[%d]wait head timeout=%d!!! update pos=%d update=%d", g.getFrameNo(), e1 - s1, mHeadUpdatePos, mHeadUpdateTex);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (mHeadUpdateFrameNo == g.getFrameNo()) {
                // Head latched a frame: skip if this member already shows that position or a later
                // one, else wait up to 80 ms for its own decoder to deliver a frame so there is
                // something to latch.
                if (mHeadUpdateTex == 1) {
                    //快更新
                    if (mUpdateTexPosition != 0 && mHeadUpdatePos <= mUpdateTexPosition) {
                        sa.ps("mbr found fast updatepos=%d headpos=%d fno=%d", mUpdateTexPosition, mHeadUpdatePos, mHeadUpdateFrameNo);
                        return;
                    }
                    synchronized (crFrame) {
                        if (mGetCount >= mPutCount) {
                            long s1 = sa.GetTickCount();
                            try {
                                crFrame.wait( 80);
                                long e1 = sa.GetTickCount();
                                if (mGetCount >= mPutCount || e1 - s1 > 50) {
                                    sa.ps("[%d]mbr wait updattex timeout =%d!! pos=%d get=%d put=%d", g.getFrameNo(), e1 - s1, mHeadUpdatePos, mGetCount, mPutCount);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (mHeadUpdateTex == 2) {

                } else {
                    // Head neither latched nor had a current texture (state 0), so the member
                    // keeps its current picture; state 2 above falls through and latches only if a
                    // frame is already pending.
                    sa.ps("[%d]no update", g.getFrameNo());
                    return;
                }
            }
        }
        // Rechecked under crFrame and then crTexture because onFrameAvailable and renderBuffer
        // change these counts and positions from other threads.
        if (mPutCount > mGetCount) {
            synchronized (crFrame) {
                if (mPutCount > mGetCount) {
                    if (mUpdateTexPosition == 0) {
                        sa.ps("[%d]FIRST UPDATE", g.getFrameNo());
                    }
                    synchronized (crTexture) {
                        if (mPutCount > mGetCount) {
                            // The head announces the latch with its last rendered position before
                            // doing it, so members waiting in their own updateTexture can proceed
                            // in the same draw frame.
                            if (isSyncHead()) {
                                mLastUpdateTex = true;
                                sendHeadUpdateInDrawThread(mLastRenderPos, g.getFrameNo(), mLastRenderPTS, 1);
                            }
                            mGetCount++;
                            sa.GetTickCount();
                            // The position is recorded and crTexture notified inside the same
                            // lock, so renderBuffer, waiting for the latch, resumes only after
                            // updateTexImage below has run and this block exits.
                            mUpdateTexPosition = mLastRenderPos;
                            crTexture.notify();
                            try {
                                surfaceTexture.updateTexImage();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            sa.GetTickCount();
                            hasUpdate = true;

                        }
                    }
                }
            }
        }
        // A head with nothing new still sends HeadUpdate so members do not wait out the 100 ms
        // timeout: state 2 if its texture already holds the last rendered frame, else 0.
        if (!hasUpdate) {
            if (isSyncHead()) {
                sendHeadUpdateInDrawThread(mLastRenderPos, g.getFrameNo(), mLastRenderPTS, mLastUpdateTex ? 2 : 0);
            }
        }
    }

    /**
     * Called by the SurfaceTexture each time the decoder renders a frame; counts it and wakes a
     * member waiting in updateTexture. Callbacks from any other SurfaceTexture are only logged.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (surfaceTexture == this.surfaceTexture) {
            synchronized (crFrame) {
                mPutCount++;
                crFrame.notify();
            }
        } else {
            sa.ps("Found Empty Frame");
        }
    }

    /**
     * Creates and starts an H.264 decoder that renders into surface. The 640x360 size and 60 fps
     * are nominal; the real size is read by the decode thread when the output format changes.
     * Returns false if the codec cannot be created.
     */
    private boolean initMediaCodec() {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, 640, 360);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 60);  //设置帧率
            mediaCodec = MediaCodec.createDecoderByType(MIME_TYPE); //创建解码器
            mediaCodec.configure(format, surface, null, 0); //配置解码器
            mediaCodec.start(); //开始解码
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    static class TFrameBuf{
        int len;
        int sq;
    }
    /**
     * Payload size of one forwarded chunk; chunk n of a frame starts at byte n * 1400 of that
     * frame.
     */
    private final static int VIDEO_PACKET = 1400;

    /**
     * True when no reset has happened yet or more than 1000 ticks have passed since the last one.
     */
    boolean isCanResetTime(){
        if( mResetVideoDataTick==0 ||  sa.GetTickCount()-mResetVideoDataTick>1000) {
            return true;
        }
        return false;
    }

    // 解码线程：把帧送入解码器，并把解码输出交给renderBuffer
    private void startDecodecThread() {
        // The decode thread. Each pass handles a pending reset, gets an input buffer, fills it
        // with one frame (from m_videodata on a member, from streambuf otherwise), queues it, then
        // drains every ready output through renderBuffer. The PTS given to the decoder is the
        // head's frame counter, dataPos on the head and the forwarded pos on a member, so equal
        // PTS identify the same frame on every box. Exceptions are caught per pass so decoding
        // goes on until mIsStop.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sa.ps("DecodeThread running.");
                MediaCodec.BufferInfo bufferInfo1 = new MediaCodec.BufferInfo();
                long startTick = System.currentTimeMillis();
                long dataPos = 0;
                int inIndex = -1;
                while (!mIsStop) {
                    try {
                        // Head only: a reset requested by sendHeadResetVideo is broadcast from
                        // this thread, and no sooner than 1000 ticks after the previous reset.
                        if (mHasSendReset == 1 && isCanResetTime()) {
                            sendHeadResetVideo1();
                        }
                        if (mediaCodec == null) {
                            Thread.sleep(20);
                            continue;
                        }
                        int resetCount = mResetVideoCount;
                        doResetVideoData();
                        if (resetCount != mResetVideoCount) {
                            // flush() invalidates the dequeued input buffer
                            inIndex = -1;
                        }
                        // An input buffer is kept across passes until data is queued into it, so
                        // waiting for data does not dequeue further buffers.
                        if (inIndex < 0) {
                            inIndex = mediaCodec.dequeueInputBuffer(100);
                        }
                        if (inIndex >= 0) {
                            ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inIndex);
                            int buflen = 0;
                            long decpts = 0;
                            if (isSyncMember()) {
                                //从主机发来的视频数据取
                                synchronized (crVideoData) {
                                    Integer size = video_data_size.poll();
                                    Long pos = video_data_pos.poll();
                                    // Both queues must yield an entry; the frame is the first size
                                    // bytes of m_videodata and the rest is shifted down, e.g. 5000
                                    // buffered and a 3000-byte frame leave 2000 at offset 0.
                                    // last_videodatapos moves down by the same amount so a frame
                                    // still being received keeps its rollback point.
                                    if (size != null && pos != null && m_videodata != null) {
                                        buflen = size;
                                        decpts = pos;
                                        inputBuffer.put(m_videodata, 0, buflen);
                                        if (m_videodatapos - buflen > 0) {
                                            System.arraycopy(m_videodata, buflen, m_videodata, 0, m_videodatapos - buflen);
                                        }
                                        m_videodatapos -= buflen;
                                        last_videodatapos = Math.max(0, last_videodatapos - buflen);
                                    }
                                }
                            } else {
                                //streambuf取
                                buflen = takeFrameBuf(inputBuffer);
                                if (buflen > 0) {
                                    dataPos++;
                                    decpts = dataPos;
                                    // With members present the head forwards the exact bytes
                                    // before queuing them, and sendHeadVideoData blocks until
                                    // members confirm or retries run out, which keeps members in
                                    // step with the head's input. duplicate().flip() reads the
                                    // bytes just written, position 0 to buflen, without moving the
                                    // input buffer's own position.
                                    if (isSyncHead() && g.getSyncCount() > 1) {
                                        byte[] frame = new byte[buflen];
                                        ByteBuffer copy = inputBuffer.duplicate();
                                        copy.flip();
                                        copy.get(frame);
                                        sendHeadVideoData(dataPos, frame, 0, buflen);
                                    }
                                }
                            }
                            // Without data the held buffer is kept and the thread sleeps up to 10
                            // ms on crSleep, which clearWait can cut short.
                            if (buflen > 0) {
                                mediaCodec.queueInputBuffer(inIndex, 0, buflen, decpts, 0);    //解码
                                inIndex = -1;
                            } else {
                                synchronized (crSleep) {
                                    crSleep.wait(10);
                                }
                            }
                        }

                        // Outputs are drained with 5 microsecond timeouts until none is ready; an
                        // empty buffer is released without rendering. fps is refreshed every 25
                        // rendered frames as frames divided by whole seconds since start, e.g. 250
                        // frames after 10 s gives 25.
                        int outputBufIndex = mediaCodec.dequeueOutputBuffer(bufferInfo1, 5);
                        while (outputBufIndex >= 0 && !mIsStop) {
                            boolean doRender = (bufferInfo1.size != 0);
                            if (renderBuffer(outputBufIndex, bufferInfo1, doRender)) {
                                framecount++;
                                long tm = (System.currentTimeMillis() - startTick) / 1000;
                                if (framecount % 25 == 0 && tm > 0) {
                                    fps = (int) (framecount / tm);
                                }
                            }
                            outputBufIndex = mediaCodec.dequeueOutputBuffer(bufferInfo1, 5);
                        }
                        // The drain ends on a negative status; when that status is a format change
                        // the real video size is stored for getVideoWidth and getVideoHeight.
                        if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat format = mediaCodec.getOutputFormat();
                            mVideoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                            mVideoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Cleared only after the loop exits, which stop waits for.
                m_isPlayingVideo = false;
                sa.ps("DecodeThread end.");
            }
        }).start();
    }

    /**
     * Empties streambuf and the unit-length queue and forgets any partly assembled NAL unit and
     * RTP sequence numbers.
     */
    void clearBuf(){
        streamLen = 0;
        streamcount = 0;
        rtp_pack_offset = 0;
        frameLen = 0;
        lastSq=0;
        currSq=0;
        if(video_data_Queue!=null){
            video_data_Queue.clear();
        }
    }

    /**
     * Appends one Annex-B unit to streambuf under its lock and returns true. In decodemode 2 a
     * backlog of four or more units discards everything first, e.g. with four waiting the fifth is
     * left alone in the buffer. Otherwise, if the unit would pass MAX_STREAM, the buffer is
     * cleared before appending. In decodemode 1 the length is also queued so takeFrameBuf can
     * split units again.
     */
    boolean putFrameBuf( byte[] buf,int pos,int len){
        synchronized (streambuf) {
            if (decodemode == 2 && streamcount >= 4) {
                clearBuf();
            }else{
                streamcount++;
                streamcount2++;
                if(streamcount2 > 200000){
                    streamcount2 = 0;
                }
                if( streamLen+len>MAX_STREAM){
                    sa.ps(String.format("[%s]found over buf len=%d streamlen=%d stremcount=%d!!!clear buf !!!! !!!!!!!!!!",mName,len,streamLen,streamcount));
                    clearBuf();
                }
            }
            System.arraycopy(buf, pos, streambuf, streamLen, len);
            streamLen += len;
            if( decodemode==1){
                video_data_Queue.add(len);
            }
        }
        return true;
    }

    /**
     * Moves data from the front of streambuf into the decoder input buffer and returns the byte
     * count, 0 when empty or on an exception. In decodemode 1 it takes exactly one queued unit;
     * otherwise as much as fits, which can be several units or part of one, e.g. 30000 buffered
     * and 20000 free moves 20000 and shifts 10000 to the front.
     */
    int takeFrameBuf( ByteBuffer buf){
        int buflen=0;
        synchronized ( streambuf ){
            if(streamLen==0){
                return 0;
            }
            try {
                if(decodemode==1){
                    buflen= video_data_Queue.take();
                }else{
                    buflen= Math.min(streamLen, buf.remaining());
                }
                if(decodemode==1){
                    streamcount--;
                }else{
                    streamcount=0;
                }
                //解码压栈
                buf.put(streambuf, 0, buflen);
                if( (streamLen-buflen)>0){
                    System.arraycopy(streambuf, buflen, streambuf, 0, streamLen-buflen );
                }
                streamLen-=buflen;
                return buflen;
            }catch (Exception e){
                e.printStackTrace();
                buflen = 0;
            }

        }
        return buflen;
    }

    /**
     * Takes the first free port from 50001 upward in steps of two under the portlist lock, so
     * videoPort is odd and audioPort is the even port above it; only videoPort is recorded. If
     * every candidate is taken the ports keep their previous values.
     */
    private void initRtspPort(){
        synchronized (portlist){
            for (int i = 50001; i < 52000; i += 2) {
                boolean uset = false;
                for (int n = 0; n < portlist.size(); n++) {
                    if (portlist.get(n) == i) {
                        uset = true;
                        break;
                    }
                }
                if (!uset) {
                    videoPort = i;
                    audioPort = i + 1;
                    portlist.add(videoPort);
                    sa.ps("[%s]use port:%d size=[%d]",mName, videoPort,portlist.size());
                    break;
                }
            }
        }
    }

    /**
     * Removes this instance's videoPort from portlist, one entry at most.
     */
    private void freeRtspPort(){
        synchronized (portlist) {
            for (int i = 0; i < portlist.size(); i++) {
                if (portlist.get(i) == videoPort) {
                    sa.ps("free port b.");
                    portlist.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Writes one complete request and flushes; false when there is no connection or writing fails.
     */
    private boolean sendRTSP(String request) {
        if (writer == null) {
            return false;
        }
        try {
            writer.write(request);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * GET_PARAMETER on the current session, sent by the supervisor thread as a keep-alive.
     */
    private boolean sendParam() {
        String request = "GET_PARAMETER " + playUrl + " RTSP/1.0\r\n"
                + ((sessionId != null) ? "Session: " + sessionId + "\r\n" : "")
                + addHeaders();
        sa.ps(request);
        return sendRTSP(request);
    }

    private boolean sendOptions() {
        String request = "OPTIONS " + playUrl + " RTSP/1.0\r\n" + addHeaders();
        sa.ps(request);
        return sendRTSP(request);
    }

    private boolean sendDescribe() {
        String request = "DESCRIBE " + playUrl + " RTSP/1.0\r\n"
                + "Accept: application/sdp\r\n" + addHeaders();
        sa.ps(request);
        return sendRTSP(request);
    }

    /**
     * Builds the SETUP URL from the DESCRIBE control value: empty becomes playUrl + '/track0', and
     * a relative value such as 'trackID=1' is appended to playUrl after a '/'. UDP mode asks for
     * delivery to videoPort and audioPort; TCP mode asks for interleaving on channels 0 and 1,
     * matching the receive loop, which keeps channel 0 and skips the rest.
     */
    private boolean sendSetup() {
        if( video_track.length()==0){
            video_track = playUrl+"/track0";
        }
        if(!video_track.contains("rtsp://")){
            video_track = playUrl + "/" + video_track;
        }
        String request ="";
        if(mNetMode==2) {
            request = "SETUP " + video_track + " RTSP/1.0\r\n"
                    + "Transport: RTP/AVP;unicast;client_port=" + videoPort + "-" + audioPort + "\r\n"
                    + addHeaders();
        }else
        {
            request = "SETUP " + video_track + " RTSP/1.0\r\n"
                    + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1" + "\r\n"
                    + addHeaders();
        }
        sa.ps(request);
        return sendRTSP(request);
    }

    private boolean sendPlay() {
        String request = "PLAY " + playUrl + " RTSP/1.0\r\n"
                + ((sessionId != null) ? "Session: " + sessionId + "\r\n" : "")
                + addHeaders();
        sa.ps(request);
        return sendRTSP(request);
    }

    private String sendTearDown() {
        String request = "TEARDOWN " + playUrl + " RTSP/1.0\r\n"
                + ((sessionId != null) ? "Session: " + sessionId + "\r\n" : "")
                + addHeaders();
        sa.ps(request);
        sendRTSP(request);
        return request;
    }

    /**
     * Appends CSeq, User-Agent and the blank line that ends the request, so it must come last in
     * every request.
     */
    private String addHeaders() {
        return "CSeq: " + (++mCSeq) + "\r\n" +
                "User-Agent: SampleClient/Android MediaCodec\r\n" +
                "\r\n";
    }

    /**
     * Closes reader, writer and socket and nulls them, which makes later sendRTSP calls return
     * false.
     */
    private void closeRTSP() {
        try {
            if (reader != null) {
                reader.close();
                reader = null;
            }
            if (writer != null) {
                writer.close();
                writer = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects with a 3 s connect timeout and a 2.5 s read timeout, tears down any session left
     * from a previous connection, then runs OPTIONS, DESCRIBE, SETUP and PLAY, each followed by
     * getResponse. The order matters: DESCRIBE yields video_track for SETUP, and SETUP yields the
     * sessionId PLAY sends. Only a failed connect or OPTIONS write returns false; response
     * contents are not checked.
     */
    private boolean openRTSP() {
        socket = new Socket();
        InetSocketAddress remoteAddr = new InetSocketAddress(playUrlIp, playUrlPort);
        try {
            socket.connect(remoteAddr, 3000);
            socket.setSoTimeout(2500);
            OutputStream outputStream = socket.getOutputStream();
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            writer = new BufferedWriter(new OutputStreamWriter(outputStream));
        } catch (IOException e) {
            e.printStackTrace();
            closeRTSP();
            return false;
        }

        // A session id from the previous connection is torn down on the new socket before starting
        // a fresh one.
        if( sessionId.length()>0) {
            sendTearDown();
            getResponse();
            sessionId="";
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        //send Options
        mCSeq = 0;
        System.out.println("----send1");
        if ( ! sendOptions()) {
            m_isPlaying = false;
            closeRTSP();
            return false;
        }
        System.out.println("----recv1");
        getResponse();

        //send Describe
        System.out.println("----send2");
        sendDescribe();
        System.out.println("----recv2");
        getResponse();


        //send Setup
        System.out.println("----send3");
        sendSetup();
        System.out.println("----recv3");
        getResponse();

        //send Play
        System.out.println("----send4");
        sendPlay();
        getResponse();
        System.out.println("----recv4");
        return true;
    }
    private boolean getResponse() {
        return getResponse(0);
    }

    /**
     * Reads one response line by line, logging each and picking out Session, Content-Length and
     * the video control URL from the SDP. It stops when the counted characters reach the content
     * length, on a line shorter than two characters unless a line containing 'sdp' came within the
     * previous eight lines, at end of stream, or when a read fails or times out. Returns true if
     * at least one line was read.
     */
    private boolean getResponse(int len) {
        int i = 0;
        String s = "";
        int lastsdp = 0;
        int media_state = 0;
        int content_len = len;
        int content_recv = 0;
        int recvlen = 0;
        try {
            while (true) {
                s = reader.readLine();
                if (s == null) {
                    break;
                }
                i++;
                sa.ps(s);
                // The session id is the part before any ';', e.g. 'Session: 12AB;timeout=60' gives
                // '12AB'.
                if (s.contains("Session:")) {
                    String[] parse = s.split(";");
                    sessionId = parse[0].split(":")[1].trim();
                }
                // A line mentioning sdp, such as the Content-Type, protects the next eight lines
                // from ending the read, so the blank line after the headers does not cut off the
                // SDP body that follows.
                if (s.contains("sdp")) {
                    lastsdp = 10;
                }
                if( content_len==0){
                    if( s.contains("Content-Length:")){
                        int nPos=s.indexOf(':');
                        if( nPos>=0){
                            content_len=Integer.parseInt(s.substring(nPos+1).trim());
                        }
                    }
                }
                if( s.contains( "m=video")){
                    media_state=2;
                }
                if( s.contains( "m=audio")){
                    media_state=1;
                }
                // media_state tracks which m= section the lines belong to, so only the video
                // section's control attribute is kept; the text after the first ':' is taken, e.g.
                // 'a=control:trackID=1' gives 'trackID=1'.
                if( s.contains( "control:") && media_state==2){
                    video_track = s.substring( s.indexOf(":")+1);
                    System.out.println( "found videotrack:"+video_track);
                }
                lastsdp--;
                recvlen += s.length();
                // Once a length is known, the characters of every following line count toward it,
                // headers included and line ends excluded.
                if( content_len>0){
                    content_recv+=s.length();
                }
                System.out.println( String.format("line[%d] len=%d recved=%d content=%d/%d",i,s.length(),recvlen,content_recv,content_len));

                if( content_len>0 && content_recv>=content_len){
                    System.out.println( "found content end.");
                    break;
                }
                if( s.length()<2 && lastsdp<=0){
                    System.out.println("recv break");
                    break;
                }
            }
            System.out.println("recv end!");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (i > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes a four-byte start code and the given NAL header byte at the start of buf and returns
     * 5, the offset where payload goes.
     */
    int AddH264Head(byte[] buf, int payload) {
        byte[] pHead = {0, 0, 0, 1, 0x65};
        pHead[4] = (byte) (payload & 0xFF);
        buf[0] = pHead[0];
        buf[1] = pHead[1];
        buf[2] = pHead[2];
        buf[3] = pHead[3];
        buf[4] = pHead[4];
        return 5;
    }

    /**
     * Pushes the assembled unit to streambuf and resets the assembly buffer. A unit of 8 bytes or
     * fewer, start code and header included, is not pushed and yields -1, which parseRTP returns
     * and the receive loop treats as a reason to end the connection.
     */
    int Append_frame(int payload) {
        if (rtp_pack_offset <= 8) {
            return -1;
        }
        putFrameBuf(rtp_pack_buf,0,rtp_pack_offset);
        rtp_pack_offset = 0;
        frameLen = 0;
        return 0;
    }

    //解析RTP包，把H.264 NALU拼成完整帧放入streambuf
    int parseRTP(byte[] msg, int recvlen) {
        // Turns one RTP packet into Annex-B data, taking the payload from byte 12 on. A single NAL
        // unit is pushed at once; fragmentation units are collected in rtp_pack_buf from the start
        // fragment to the end fragment and pushed then. Returns 0 when the packet was handled or
        // is still being collected and a negative value otherwise; aggregation packets are only
        // logged.
        int type;
        int mark;
        NALU_E nal_type;
        mark = 0;
        if (recvlen < 12) {
            System.out.println("Package too small!");
            return -1;
        }
        if (hasFull) {
            hasFull = false;
            frameLen = 0;
            rtp_pack_offset = 0;
        }
        // Marker bit of the RTP header; it decides whether a fragment with neither start nor end
        // bit counts as a middle fragment.
        mark = msg[1] & 0x80;
        nal_type = NALU_E.NALU_SIGNEL;
        type = (msg[12] & 0x1F);
        if (type <= 23) {
            nal_type = NALU_E.NALU_SIGNEL;//单个NALU单元封装方式
        } else if (24 <= type && type <= 27) {
            nal_type = NALU_E.NALU_MUTIL; //24<=type<=27的时候，即单个RTP包含多个NALU的组合封装情况
        } else if (28 == type || type == 29) {//FU-A或FU-B封装的节片NALU
            nal_type = NALU_E.NALU_SLICE;
        } else {
            System.out.println("Unkow NALU packge!");
            return -3;
        }

        // FU header in byte 13: 0x80 is the start bit and 0x40 the end bit; with neither set a
        // fragment counts as middle only when the marker bit is clear.
        if (nal_type == NALU_E.NALU_SLICE) {
            int type1 = 0;
            if ((msg[13] & 0x80) != 0) {
                type1 = 1;
            } else if ((msg[13] & 0x40) != 0) {
                type1 = 3;
            } else if (mark == 0) {
                type1 = 2;
            }
            if (type1 == 1) {//首部分片
                // The NAL header is rebuilt from the indicator's F and NRI bits and the FU
                // header's type, e.g. indicator 0x7C and header 0x85 give 0x60 | 0x05 = 0x65.
                // Fragment payload starts at byte 14.
                rtp_pack_type = (msg[12] & 0xE0) | (msg[13] & 0x1F);
                rtp_pack_offset = 0;

                rtp_pack_offset = AddH264Head(rtp_pack_buf, rtp_pack_type);
                System.arraycopy(msg, 14, rtp_pack_buf, rtp_pack_offset, recvlen - 14);
                rtp_pack_offset = rtp_pack_offset + recvlen - 14;
            } else if (type1 == 2) {//中间分片
                System.arraycopy(msg, 14, rtp_pack_buf, rtp_pack_offset, recvlen - 14);
                rtp_pack_offset = rtp_pack_offset + recvlen - 14;
            } else if (type1 == 3) {//尾部分片
                System.arraycopy(msg, 14, rtp_pack_buf, rtp_pack_offset, recvlen - 14);
                rtp_pack_offset = rtp_pack_offset + recvlen - 14;
                return Append_frame(rtp_pack_type);
            } else {
                System.out.println("UnKnow package!");
            }

        } else if (nal_type == NALU_E.NALU_MUTIL) {

            System.out.println("聚合包，暂不支持！");
        } else if (nal_type == NALU_E.NALU_SIGNEL) {
            // A single unit's header is byte 12 itself and its payload follows from byte 13.
            type = msg[12];
            rtp_pack_offset = 0;
            rtp_pack_offset += AddH264Head(rtp_pack_buf, type);
            System.arraycopy(msg, 13, rtp_pack_buf, rtp_pack_offset, recvlen - 13);
            rtp_pack_offset += recvlen - 13;
            return Append_frame(type);

        } else {
            System.out.println("unknow package !");
            return -4;
        }
        return 0;
    }

    @Override
    public void setOutFps(int frameRate) {
        frameRateOut=frameRate;
    }
    @Override
    public void setInFps(int frameRate) {
        frameRateIn=frameRate;
    }
    @Override
    public void setDecodemode(int mode){decodemode =mode;}

    public static void releaseStatic(){
        // Clears the process-wide port list.
        synchronized (portlist){
            portlist.clear();
        }
    }

    public static void initGlobal(){
        synchronized (portlist){
            portlist.clear();
        }
    }

    /**
     * The mode is read when SETUP is built and when the receive thread starts, so a change made
     * while playing applies from the next connection.
     */
    @Override
    public void setNetMode(int mode){
        if( m_isPlaying) {
            sa.ps("Found set net mode at playing!!!!");
        }
        mNetMode=mode;
    }

    @Override
    public void setVid(int vid) {
        mVid=vid;
    }

    @Override
    public int getVid() {
        return mVid;
    }

    @Override
    public void setSyncMode(TSyncMode mode) {
        mSyncMode = mode;
    }

    @Override
    public void setSyncListener(SyncListener listener) {
        mSyncListener=listener;
    }

    /**
     * Role checks used throughout to pick head, member or standalone behaviour.
     */
    public boolean isSyncHead(){
        return mSyncMode == TSyncMode.SyncHead;
    }
    public boolean isSyncMember(){
        return mSyncMode == TSyncMode.SyncMember;
    }
    public boolean isSyncNull(){
        return mSyncMode == TSyncMode.SyncNull;
    }

    /**
     * Handles one sync packet from the UDP helper. Packets are dropped when stopping, when shorter
     * than 8 bytes, in SyncNull, or when the header's crc field does not equal g.getSyncGroupId()
     * plus sync.SYNC_CRC. Control actions go to both roles, forwarded video only to members and
     * member status only to the head.
     */
    @Override
    public void onRecv(UDPHelper ih, String remoteip, int remoteport, byte[] msg, int recvlen) {
        if( mIsStop){
            return;
        }
        if( recvlen<8){
            return;
        }
        if( mSyncMode==TSyncMode.SyncNull){
            return;
        }
        int nPos=0;
        nPos=head.getFromBuf(msg,nPos);
        if (head.crc!=g.getSyncGroupId()+sync.SYNC_CRC){
            return;
        }
        switch (head.cmd){
            case sync.CM_SyncVideoME:{
                nPos=mRecvSyncVideo.getFromBuf(msg,nPos);
                onRecvSyncCmd(mRecvSyncVideo,remoteip);
                break;
            }
            case sync.CM_SyncVideoData:{
                if( !isSyncMember()){
                    break;
                }
                nPos=mRecvVideoData.getFromBuf(msg,nPos);
                // The chunk payload follows the fixed record, so the offset passed on is the
                // record length.
                onRecvVideoData(mRecvVideoData, remoteip, msg, mRecvVideoData.length());
                break;
            }
            case sync.SM_SyncVideoData:{
                if( !isSyncHead()){
                    break;
                }
                nPos = mTSM_syncVideoData.getFromBuf(msg, nPos);
                onRecvMbrVideoState(mTSM_syncVideoData, remoteip);
                break;
            }
        }
    }

    /**
     * Head side: stores one member's reply to a check request. An ok reply only counts and, once
     * ok replies cover g.getSyncCount()-1 members, wakes sendHeadVideoData. Any other reply is
     * copied into the slot for the sender's address, and the waiter is woken once replies from
     * g.getSyncCount()-1 members are in.
     */
    void onRecvMbrVideoState(sync.TSM_SyncVideoData smd,String remoteip){
        int idx=-1;
        synchronized ( crCheckVideo ){
            ck.mbrcount++;
            if( smd.tag==recvtag_ok){
                ck.okcount++;
                if(ck.okcount >= g.getSyncCount()-1){
                    crCheckVideo.notify();
                }
                return;
            }
        for( int i=0;i<ck.smcount;i++){
            if(ck.mbrlist.get(i).equals(remoteip)){
                idx=i;
                break;
            }
        }
        // New sender: take the next slot, growing the lists only when they are shorter than the
        // number of slots now in use.
        if( idx<0){
            ck.smcount++;
            if( ck.mbrlist.size()<ck.smcount){
                sync.TSM_SyncVideoData smdNew=new sync.TSM_SyncVideoData();
                ck.smlist.add(smdNew);
                ck.mbrlist.add(remoteip);
            }
            idx = ck.smcount-1;
        }
        ck.mbrlist.set(idx,remoteip);
        ck.smlist.get(idx).copyFrom(smd);
        if( ck.mbrcount>=g.getSyncCount()-1){
            sa.ps("recv all mbr %d/%d",ck.okcount,ck.mbrcount);
            synchronized ( crCheckVideo ){
                crCheckVideo.notify();
            }
        }
        }
    }


    /**
     * Hands out a free THeadPos from the pool under the headpos lock. If all 64 are taken, every
     * flag is cleared and the first slot returned, so later calls may hand out records still in
     * headpos.
     */
    private THeadPos newHeadPos(){
        synchronized (headpos){
            if(pool1==null){
                pool1=new THeadPos[MaxHeadPosCount];
                for(int i=0;i<pool1.length;i++){
                    pool1[i]=new THeadPos();
                }
            }
            for(int i=0;i<pool1.length;i++){
                if(!pool1[i].isused){
                    pool1[i].isused=true;
                    return pool1[i];
                }
            }
            sa.ps("ERROR! NO HEADPOS !!!!!!!!!!");
            for(int i=0;i<pool1.length;i++){
               pool1[i].isused=false;
            }
            pool1[0].isused=true;
            return pool1[0];
        }
    }
    //锁定headpos
    public void sync_playNext(long newpos,long updateframeno,long pts,boolean isrender){
        // Member side of HeadPos: stores the head's position, PTS and render flag for
        // renderBuffer, feeds the check window while a realignment runs, and wakes a renderBuffer
        // waiting on crWaitHead. If the head is more than two outputs ahead, e.g. head at 13 and
        // this member's last output at 10, it asks the head for a reset; the head ignores further
        // requests while one is pending.
        synchronized (crWaitHead){
            THeadPos hp=newHeadPos();
            hp.pos=newpos;
            hp.updateframeno=updateframeno;
            hp.pts=pts;
            hp.isrender=isrender;
            if(checkpos_state == 1) {
                checkPos_head(hp.pos, hp.pts);
            }
            synchronized (headpos) {
                headpos.add(hp);
            }
            crWaitHead.notify();
        }
        if( !isPlaying() ){
            System.out.println("Found Need Start!");
        }
        if( newpos> mLastoutpos +2 ){
            sa.ps("mbr found too delay , send need reset ! mbr=%d head=%d", mLastoutpos,newpos );
            sendAction(action_needresetvideo,g.getFrameNo());
        }
    }

    /**
     * Dispatches control actions by role. The low 16 bits are the action and the high bits carry
     * extra data: for HeadPos 0 means the head rendered that frame, for HeadUpdate it is the draw
     * state. A tag whose low 16 bits are 0 is ignored.
     */
    @Override
    public void onRecvSyncCmd(sync.TCM_SyncVideoME smd,String remoteip){
        int tag=smd.tag&0x0000FFFF;
        if( tag==0){
            return;
        }
        int tag1=smd.tag>>16;

        sa.GetTickCount();
        switch (tag){
            case action_needresetvideo:{
                if( isSyncHead()) {
                    sa.ps("recv mbr need resetvideo: " + remoteip);
                    // A reset is started only when none is requested or running, so repeated
                    // requests from one or several members cause a single reset.
                    if( mHasSendReset==0 && mIsNeedResetVideoData==TResetState.meResetNull) {
                        sa.ps("do mbr need resetvideo ");
                        sendHeadResetVideo();
                    }
                }
                break;
            }
            case action_resetvideoBegin:{
                if( isSyncMember()) {
                    sa.ps("recv head resetvideo!!!!!!!");
                    // The member's decode thread performs the reset; clearWait releases its waits
                    // so it reaches doResetVideoData quickly.
                    mIsNeedResetVideoData = TResetState.meDoReset;
                    clearWait();
                }
                break;
            }
            case action_resetvideoEnd:{
                if( isSyncHead()) {
                    sa.ps("recv mbr resetvideo end");
                    synchronized (crResetVideo){
                        mMbrResetCount++;
                        // Once every member has replied, sendHeadResetVideo1 stops waiting early.
                        if( mMbrResetCount >=g.getSyncCount()-1 ) {
                            sa.ps("all mbr reset end");
                            crResetVideo.notify();
                        }
                    }
                }
                break;
            }
            case action_HeadPos:{
                if( isSyncMember()) {
                    sync_playNext(smd.pos,smd.frameno,smd.pts,tag1==0);
                }
                break;
            }
            case action_MemberPos:{
                if( isSyncHead()) {
                    sync_memberPlayEnd(smd.pos,remoteip);
                }
                break;
            }
            case action_HeadUpdate:{
                if( isSyncMember()) {
                    synchronized (crWaitUpdate){
                        mHeadUpdatePos=smd.pos;
                        mHeadUpdateFrameNo=smd.frameno;
                        mHeadUpdateTex = tag1;
                        crWaitUpdate.notify();
                    }
                }
                break;
            }
        }
        sa.GetTickCount();
    }

    /**
     * Head side of MemberPos. Reports behind the head's last output are ignored, and logged when
     * more than 55000 behind. If the head rendered its last frame and g.isWaitAllMember() is true,
     * the head is released only after g.getSyncCount()-1 reports for this frame, e.g. two when it
     * is 3; otherwise the first report releases it.
     */
    public void sync_memberPlayEnd(long pos,String remoteip){
        if( pos >= mLastoutpos ) {
            synchronized (crWaitMember) {
                if(mLastRender && g.isWaitAllMember() ){
                    synchronized (crMbrCount) {
                        mMemberPositionCount++;
                        if( mMemberPositionCount>=g.getSyncCount()-1){
                            mMemberPosition=pos;
                            crWaitMember.notify();
                        }
                    }
                }else{
                    mMemberPosition=pos;
                    crWaitMember.notify();
                }
            }
        }else {
            long delta1 = mLastoutpos - pos ;
            if(delta1 > 55*1000){
                sa.ps("[%d]Found mbr later pos=%d ,last=%d",g.getFrameNo(),pos,mLastoutpos);
            }
        }

    }



    /**
     * Adds one member sample to the check window while a check runs. Once the index reaches
     * MAX_CHECKPOS, earlier entries shift down one place before each write and the index stays at
     * that value.
     */
    private void checkPos_mbr( long mbrpos,long mbrpts ){
        synchronized (crCheckPos) {
            if( checkpos_state==0){
                return;
            }
            if (checkpos_mbridx >= MAX_CHECKPOS) {
                for (int i = 0; i < MAX_CHECKPOS - 1; i++) {
                    checkpos_mbrpos[i] = checkpos_mbrpos[i + 1];
                    checkpos_mbrpts[i] = checkpos_mbrpts[i + 1];
                }
                checkpos_mbridx = MAX_CHECKPOS;
            }
            checkpos_mbrpos[checkpos_mbridx] = mbrpos;
            checkpos_mbrpts[checkpos_mbridx] = mbrpts;
            if (checkpos_mbridx < MAX_CHECKPOS) {
                checkpos_mbridx++;
            }
        }
    }
    /**
     * Same window for head samples, fed by sync_playNext.
     */
    private void checkPos_head( long headpos,long headpts ){
        synchronized (crCheckPos) {
            if (checkpos_state == 0) {
                return;
            }
            if (checkpos_headidx >= MAX_CHECKPOS) {
                for (int i = 0; i < MAX_CHECKPOS - 1; i++) {
                    checkpos_headpos[i] = checkpos_headpos[i + 1];
                    checkpos_headpts[i] = checkpos_headpts[i + 1];
                }
                checkpos_headidx = MAX_CHECKPOS;
            }
            checkpos_headpos[checkpos_headidx] = headpos;
            checkpos_headpts[checkpos_headidx] = headpts;
            if (checkpos_headidx < MAX_CHECKPOS) {
                checkpos_headidx++;
            }
        }
    }
    /**
     * Looks for three consecutive member samples ending at the given PTS whose PTS match three
     * consecutive head samples within MinFrameDeltaUS. If the head position of the last match is
     * within one of the member's, the difference goes into checkpos_deltaPos and true is returned.
     * Example: member positions 20 to 22 and head positions 21 to 23 with the same PTS give a
     * delta of 1. Needs at least two samples on each side.
     */
    private boolean checkPos( long mbrpts ){
        synchronized (crCheckPos) {
            if( checkpos_state==0){
                return false;
            }
            if( checkpos_mbridx<2){
                return false;
            }
            if( checkpos_headidx<2){
                return false;
            }
            for (int i = 0; i < checkpos_mbridx - 1; i++) {
                if( checkpos_mbrpts[i + 2] == mbrpts ){
                    for (int n = 0; n < checkpos_headidx -1; n++) {
                        if( Math.abs(checkpos_mbrpts[i] - checkpos_headpts[n]) < MinFrameDeltaUS &&
                                Math.abs(checkpos_mbrpts[i + 1] - checkpos_headpts[n + 1]) < MinFrameDeltaUS &&
                                Math.abs(checkpos_mbrpts[i + 2] - checkpos_headpts[n + 2]) < MinFrameDeltaUS
                                ){
                            if( checkpos_headpos[n+2]-checkpos_mbrpos[i+2] == 1 || checkpos_headpos[n+2]-checkpos_mbrpos[i+2] == -1 || checkpos_headpos[n+2]-checkpos_mbrpos[i+2] == 0){
                                sa.ps("need reset pos, dp=%d",checkpos_headpos[n+2]-checkpos_mbrpos[i+2]);
                                checkpos_deltaPos=(int)(checkpos_headpos[n+2]-checkpos_mbrpos[i+2]);
                                return true;
                            }else{
                                sa.ps("bad check pos, dp=%d",checkpos_headpos[n+2]-checkpos_mbrpos[i+2]);
                            }
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Releases one decoder output and, in sync modes, decides whether and when to render it; each
     * call advances mVideoFramePos. A head waits until its previous frame is latched, broadcasts
     * HeadPos and afterwards waits briefly for members to reach the same position. A member waits
     * for the head's record of this position, renders only what the head rendered, checks that the
     * PTS match and reports its position back. Returns whether it rendered; isbreak makes it
     * return early.
     */
    public boolean renderBuffer( int outputBufIndex,MediaCodec.BufferInfo bufferInfo,boolean doRender ){
        mVideoFramePos++;
        mLastoutpos =mVideoFramePos;
        mLastoutPTS =bufferInfo.presentationTimeUs;
        THeadPos head;
        long fno = g.getFrameNo();

        long ts1, ts2;
        if( mSyncMode==TSyncMode.SyncNull){
            if(doRender){
                mLastRenderPos =mLastoutpos;
                mLastRenderPTS = bufferInfo.presentationTimeUs;
                mLastUpdateTex = false;
            }
            mediaCodec.releaseOutputBuffer(outputBufIndex, doRender);
            return doRender;

        }else if( mSyncMode==TSyncMode.SyncHead){
            // Keeps at most one rendered frame waiting for the draw thread: wait up to 100 ms for
            // updateTexture to latch the previous one.
            if( doRender ){
                synchronized (crTexture) {
                    if( isbreak()){
                        return false;
                    }
                    if( mUpdateTexPosition < mLastRenderPos ){
                        try {
                            ts1 = sa.GetTickCount();
                            crTexture.wait(100);
                            ts2 = sa.GetTickCount() - ts1;
                            if(ts2  > 80) {
                                sa.ps("[%d]wait update timeout ",g.getFrameNo(),ts2);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if( mUpdateTexPosition < mLastRenderPos ){
                            sa.ps("wait update tex failed !!!! " );
                        }
                    }
                }
            }
            // A fresh count of member reports starts with every head output.
            mMemberPositionCount=0;
            mLastRender = doRender;
            fno = g.getFrameNo();
            // The PTS sent is the head's frame counter given to the decoder, which members compare
            // with their own output PTS.
            sendHeadPosition(mLastoutpos,fno,bufferInfo.presentationTimeUs,doRender );
        }else if( mSyncMode==TSyncMode.SyncMember){

            // The head's HeadPos for this position may arrive after this output, so wait up to 300
            // ms on crWaitHead; with no head records at all the frame is not rendered.
            head=findHeadPos(mVideoFramePos);
            if( head==null)
            {
                synchronized (crWaitHead) {
                    if( isbreak()){
                        return false;
                    }
                    head=findHeadPos(mVideoFramePos);
                    if(head == null ){
                        try {
                            ts1 = sa.GetTickCount();
                            crWaitHead.wait(300);
                            ts2 = sa.GetTickCount() - ts1;
                            if(ts2  >  100) {
                                sa.ps("WAIT HEAD TIMEOUT!! %d",ts2);
                            }
                            if( isbreak()) {
                                return false;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if(headpos.size() == 0 ){
                            sa.ps("mbr wait time out !! mypos=%d pts=%d " ,mVideoFramePos,bufferInfo.presentationTimeUs );
                            doRender = false;
                        }else{
                            head=findHeadPos(mVideoFramePos);
                        }
                    }
                }
            }

            // A completed realignment shifts this member's position by the found delta so its
            // later positions line up with the head's.
            if(checkpos_state == 1 && checkPos( bufferInfo.presentationTimeUs  )){
                mVideoFramePos+=checkpos_deltaPos;
                mLastoutpos =mVideoFramePos;
                mLastoutPTS =bufferInfo.presentationTimeUs;
                sa.ps("DO RESET POS dp=%d reset pos=%d pts=%d",checkpos_deltaPos,mVideoFramePos,bufferInfo.presentationTimeUs );
                head=findHeadPos(mVideoFramePos);
                if(head==null){
                    sa.ps("not found newpos");
                }
                checkpos_deltaPos=0;
                checkpos_state = 0;
            }
            // Without a head record the frame is not rendered. When the head's newest record is
            // already past this position the frame is dropped too; on an exact match the head's
            // render flag decides.
            if( head==null){
                doRender = false;
            }else{
                //超过HEAD最新一个，就说明快了，不渲染
                if( headpos.size()>0 && headpos.get(headpos.size()-1).pos > mVideoFramePos){
                    sa.ps("mbr found later ,do not render! headpos=%d headpts=%d mypos=%d",head.pos,head.pts,mVideoFramePos);
                    doRender=false;
                }else{
                    if( head.pos==mVideoFramePos){
                        doRender = head.isrender;
                    }
                }
                if( head!=null){
                    // Matching PTS ends any realignment; a mismatch starts one if none runs,
                    // clearing both windows and recording this sample, and 20 mismatches in a row
                    // ask the head for a reset.
                    if( Math.abs(head.pts-bufferInfo.presentationTimeUs) < MinFrameDeltaUS){
                        mBadPtsCount = 0;
                        if(checkpos_state != 0){
                            synchronized (crCheckPos){
                                sa.ps("found pts ok, stop check pos.");
                                checkpos_state = 0;
                                checkpos_deltaPos = 0;
                            }
                        }
                    }else
                    {
                        long ppts=head.pts;
                        if(checkpos_state == 0){
                            synchronized (crCheckPos){
                                checkpos_state=1;
                                checkpos_mbridx = 0;
                                checkpos_headidx = 0;
                                sa.ps("check pts begin!!!");
                            }
                            checkPos_mbr( mVideoFramePos ,bufferInfo.presentationTimeUs  );
                        }
                        mBadPtsCount++;
                        sa.ps("Found BAD PTS[%d] pos=%d mbrpts=%d headpts=%d =======================================================",mBadPtsCount,mVideoFramePos,bufferInfo.presentationTimeUs,ppts);
                        g.getPlayer().setDebugValue2(mBadPtsCount);
                        if(  mBadPtsCount >= 20 ){
                            sa.ps("found many bad pts, reset video!");
                            sendAction( action_needresetvideo,g.getFrameNo() );
                        }
                    }
                }
            }
            // Records at or before this position are no longer needed and go back to the pool.
            clearHeadPos(mVideoFramePos);
            if( doRender ){
                synchronized ( crTexture )
                {
                    if (isbreak()) {
                        return false;
                    }
                    if (mUpdateTexPosition < mLastRenderPos) {
                        sa.ps("mbr wait update tex delay !!! frameno=%d update=%d  texpos=%d renderpos=%d",
                                g.getFrameNo(),fno, mUpdateTexPosition,mLastRenderPos);
                        ts1=sa.GetTickCount();
                        try {
                            crTexture.wait(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ts2=sa.GetTickCount()-ts1;
                        if(ts2> 80 ){
                            sa.ps("wait update timeout "+ts2);
                        }

                        if( mUpdateTexPosition < mLastRenderPos ){
                            sa.ps("wait update tex failed !!!! " );
                        }
                    }
                }
            }
        }

        if( isbreak()){
            return false;
        }

        // Releasing with render true sends the frame to the SurfaceTexture, which calls
        // onFrameAvailable. In sync modes the thread then waits up to 150 ms for updateTexture to
        // latch it, so decoding runs no faster than drawing.
        try {
            if( doRender ){
                mLastRenderPos =mLastoutpos;
                mLastRenderPTS = bufferInfo.presentationTimeUs;
                mLastUpdateTex = false;
            }
            mediaCodec.releaseOutputBuffer(outputBufIndex, doRender);
            if( doRender ){
                if(isSyncHead() || isSyncMember()){
                    synchronized ( crTexture )
                    {
                        if (isbreak()) {
                            return false;
                        }
                        if (mUpdateTexPosition < mLastRenderPos) {
                            try {
                                ts1=sa.GetTickCount();
                                crTexture.wait(150);
                                ts2=sa.GetTickCount()-ts1;
                                if( ts2>100){
                                    sa.ps("wait updatetex timeout "+ts2);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if( mUpdateTexPosition < mLastRenderPos ){
                                sa.ps("wait updatetex failed !!!! " );
                            }
                        }
                    }

                }
            }

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        // After release the head waits for members to reach its position in 50 ms steps, leaving
        // after three steps, when g.getCurSyncCount() is 1 or less, or on isbreak; if waiting has
        // lasted over 1000 ms since the last send, HeadPos is sent again. A member stores its own
        // position and sends MemberPos.
        switch (mSyncMode){
            case SyncHead:
                int c1=0;
                long tk1 = System.currentTimeMillis();
                long tk2 = tk1;
                synchronized ( crWaitMember )
                {
                    // 等待成员追上主机的位置
                    while (mVideoFramePos > mMemberPosition )
                    {
                        if( g.getCurSyncCount()<=1){
                            break;
                        }
                        c1++;
                        if( isbreak()){
                            return true;
                        }
                        try {
                            crWaitMember.wait(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            if(mIsStop){
                                sendHeadPosition(mVideoFramePos,fno,bufferInfo.presentationTimeUs,doRender );
                                return true;
                            }
                        }
                        tk2 = System.currentTimeMillis();
                        if( tk2 - tk1 > 1000 ){
                            sendHeadPosition(mVideoFramePos,fno,bufferInfo.presentationTimeUs,doRender );
                            tk1=tk2;
                        }
                        if( c1>2){
                            sa.ps("head wait timeout="+(tk2-tk1)+"ms pos="+mVideoFramePos+", mbrpos="+mMemberPosition);
                            break;
                        }
                    }

                }
                break;
            case SyncMember:
                mMemberPosition = mVideoFramePos;
                sendMemberPosition(mVideoFramePos, bufferInfo.presentationTimeUs);
                break;
            case SyncNull:
                break;
        }
        return doRender;
    }

    /**
     * The RTSP receive thread. After opening the session it reads RTP packets from a UDP socket on
     * videoPort or from interleaved frames on the RTSP socket and hands each to parseRTP until
     * stop, a read error or timeout, or a parse error. The finally block clears m_isPlaying, tears
     * down and closes everything, and notifies crStop so the supervisor reconnects.
     */
    private void startRtspThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Data left from a previous connection is dropped so the decoder does not get a
                // unit split across connections.
                clearBuf();
                if( !  openRTSP()){
                    sa.ps("Open RTSP Failed");
                    m_isPlaying=false;
                    return;
                }
                sa.ps("MediaCodecThread running.");
                DataInputStream oin = null;
                DatagramSocket dataSocket = null;
                try {
                    int corr_len = 0;
                    long curRecvLen = 0;
                    long curTicks = 0;
                    byte[] bf = new byte[1024 * 16];
                    DatagramPacket packet = null;
                    byte[] buf2 = new byte[1024 * 80];

                    sa.ps("start DatagramSocket.");
                    if(mNetMode==2)
                    {
                        dataSocket = new DatagramSocket(videoPort);
                        dataSocket.setSoTimeout(2 * 1000);
                        packet = new DatagramPacket(bf, bf.length);
                    }else{
                        oin=new DataInputStream(socket.getInputStream());
                    }
                    frameLen=0;
                    framebuf = new byte[FRAME_MAX_LEN];
                    sa.ps("start receive data from socket.");
                    long tm1 = System.currentTimeMillis();
                    mIsRecving=true;
                    long startTick = sa.GetTickCount();
                    int curIndex = 0;
                    while ( true ) {
                        if( mIsStop){
                            break;
                        }
                        if( !m_isPlaying){
                            break;
                        }
                        if (mNetMode == 2) {
                            dataSocket.receive(packet);
                            corr_len = packet.getLength();
                        }else{
                            // RTP over RTSP: '$' + channel + 2 byte length
                            int dataRead=0;
                            // Interleaved frame: '$', a channel byte, a 16-bit big-endian length,
                            // then the packet; bytes 24 00 05 DC mean channel 0 and length 1500.
                            // Once the whole packet is buffered, channel 0 is copied to bf for
                            // parsing and other channels are discarded, and the rest is shifted to
                            // the front. A buffer that does not start with '$' is thrown away.
                            if( curIndex>4){
                                if( buf2[0]!='$'){
                                    curIndex=0;
                                }else{
                                    int len2 = (((int)buf2[2]&0xFF)<<8)+((int)buf2[3]&0xFF);
                                    if( curIndex>=len2+4){
                                        if( buf2[1]==0){
                                            System.arraycopy(buf2,4, bf, 0, len2 );
                                            System.arraycopy(buf2, len2 + 4, buf2, 0, curIndex - len2-4);
                                            curIndex=curIndex-4-len2;
                                            corr_len=len2;
                                            dataRead=1;
                                        }else{//skip
                                            System.arraycopy(buf2, len2 + 4, buf2, 0, curIndex - len2-4);
                                            curIndex=curIndex-4-len2;
                                            continue;
                                        }
                                    }
                                }
                            }
                            // Too little buffered for a packet: read more at the end of buf2; -1
                            // means end of stream.
                            if( dataRead==0){
                                int vv=buf2.length-curIndex;
                                int vv2;
                                vv2 = oin.read(buf2, curIndex, vv);
                                if (vv2<0){
                                    sa.ps("tcp recv error  1 dt=%d -------------------------------------------",sa.GetTickCount()-startTick);
                                    break;
                                }
                                curIndex+=vv2;
                                continue;
                            }
                        }
                        if( corr_len>=0) {
                            curRecvLen+=corr_len;
                            curTicks = System.currentTimeMillis();
                            long deltaTime = curTicks - tm1;
                            if (deltaTime >= 1000) {
                                long netRate = (curRecvLen/deltaTime);
                                tm1 = curTicks;
                                curRecvLen = 0;
                            }
                            lastSq = currSq;
                            // RTP sequence number from bytes 2 and 3 of the header; any non-zero
                            // result from parseRTP ends the receive loop.
                            currSq = ((bf[2] & 0xFF) << 8) + (bf[3] & 0xFF);
                            int parseResult = parseRTP(bf, corr_len);
                            if (parseResult!=0) {
                                System.out.println("parse ERROR !  "+parseResult);
                                break;
                            }
                        } else {
                            Thread.sleep(30);
                        }
                    }
                    sa.ps("ME End.");

                } catch (Exception e) {
                    e.printStackTrace();
                    if(e instanceof SocketTimeoutException ){
                        sa.ps("ME:Found Timeout!!!");
                    }
                } finally {
                    mIsRecving = false;
                    m_isPlaying = false;
                    sendTearDown();
                    if (dataSocket != null) {
                        try {
                            dataSocket.close();
                            sa.ps("dataSocket close ok.");
                        } catch (Exception e) {
                            sa.ps("dataSocket close failed." ,e );
                        }
                    }
                    if( oin!=null){
                        try {
                            oin.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    closeRTSP();
                    synchronized ( crStop ){
                        crStop.notify();
                    }

                    sa.ps("ME[%s] play end. portsize=[%d]",mName,portlist.size());
                }
            }
        }).start();
    }

    /**
     * Puts head and member sync state, receive buffer positions, queues and reset state back to
     * their starting values.
     */
    public void initRender() {
        mHeadUpdateFrameNo = 0;
        mHeadUpdatePos = 0;
        mLastoutpos = 0;
        mLastoutPTS = 0;
        mLastRenderPos = 0;
        mLastRender= false;
        mLastUpdateTex = false;
        synchronized (headpos )
        {
            headpos.clear();
        }
        mMemberPosition = 0;
        mMemberPositionCount=0;
        mIsWait=false;
        m_videodatapos = 0;
        m_videorecvlen = 0;
        m_lastdatano = -1;
        m_lastpackidx = -1;
        mVideoFramePos = 0;
        m_isFatalError = false;
        mResetVideoCount = 0;
        mResetVideoDataTick = 0;
        mIsNeedResetVideoData = TResetState.meResetNull;
        video_data_size.clear();
        video_data_pos.clear();
        video_data_Queue.clear();
        synchronized (crCheckPos) {
            checkpos_deltaPos = 0;
            checkpos_state = 0;
        }
    }

    /**
     * All sync packets go out through g.getPlayer().senddata.
     */
    void senddata( byte[] msg,int msglen ){
        g.getPlayer().senddata( msg,msglen );
    }

    /**
     * Broadcasts HeadPos for one head output; bit 16 of the tag is set when the frame was not
     * rendered, which members read as do not render.
     */
    void sendHeadPosition( long pos,long updateframeno,long pts,boolean isrender )
    {
        synchronized (m_sbuf)
        {
            mTCM_syncVideo.pos=pos;
            mTCM_syncVideo.tag=action_HeadPos;
            if( !isrender ){
                mTCM_syncVideo.tag |= 0x00010000;
            }
            mTCM_syncVideo.frameno=updateframeno;
            mTCM_syncVideo.pts=pts;
            mTCM_syncVideo.vid=getVid();
            mTCM_syncVideo.CopyToBuf_C(m_sbuf, 0);
            senddata(m_sbuf, mTCM_syncVideo.length());
        }
    }
    /**
     * Broadcasts HeadUpdate from the draw thread with the draw state in the high 16 bits of the
     * tag and the latched position in pos.
     */
    void sendHeadUpdateInDrawThread( long pos,long updateframeno,long pts,int drawState ){
        synchronized (m_sbuf)
        {
            mTCM_syncVideo.pos=pos;
            mTCM_syncVideo.tag=action_HeadUpdate;
            mTCM_syncVideo.tag |= ((drawState)<<16);
            mTCM_syncVideo.frameno=updateframeno;
            mTCM_syncVideo.pts=pts;
            mTCM_syncVideo.vid=getVid();
            mTCM_syncVideo.CopyToBuf_C(m_sbuf, 0);
            senddata(m_sbuf, mTCM_syncVideo.length());
        }
    }
    /**
     * Member reports the position it has just output, with its PTS.
     */
    void sendMemberPosition( long pos ,long pts ){
        synchronized (m_sbuf)
        {
            mTCM_syncVideo.vid=getVid();
            mTCM_syncVideo.pos=pos;
            mTCM_syncVideo.pts=pts;
            mTCM_syncVideo.tag=action_MemberPos;
            mTCM_syncVideo.CopyToBuf_C(m_sbuf, 0);
            senddata( m_sbuf,mTCM_syncVideo.length());
        }
    }

    /**
     * Sends a bare control action with pos 0 and the given frame number.
     */
    void sendAction( int action,long frameno ){
        synchronized (m_sbuf)
        {
            mTCM_syncVideo.vid=getVid();
            mTCM_syncVideo.pos = 0;
            mTCM_syncVideo.tag = action;
            mTCM_syncVideo.frameno=frameno;
            mTCM_syncVideo.CopyToBuf_C(m_sbuf, 0);
            senddata(m_sbuf, mTCM_syncVideo.length());
        }
    }

    /**
     * Member answers a check request with its current state for the forwarded frame; a fatal error
     * overrides whatever state was being built.
     */
    void sendMemberVideoState(){
        if( m_isFatalError ){
            mTSM_syncVideoData.tag = recvtag_fatal;
        }
        synchronized ( m_sbuf ){
            mTSM_syncVideoData.boxno=(short)g.getBoxNo();
            mTSM_syncVideoData.vid = getVid();
            mTSM_syncVideoData.CopyToBuf_C(m_sbuf, 0);
            senddata(m_sbuf, mTSM_syncVideoData.length());
        }
    }

    /**
     * Forwards one frame to members and blocks until they hold it; returns false at once when
     * g.getSyncCount() is 1 or less. After the first send it runs up to three rounds, each sending
     * up to three check requests with a 50 ms wait after each, until g.getSyncCount()-1 members
     * answered. All ok returns true. A fatal reply requests a reset and returns false; an errall
     * reply resends the whole frame; otherwise each missing chunk is resent once. After the third
     * round it returns false; isbreak during a check returns true.
     */
    boolean sendHeadVideoData(long pos,byte[] buf,int datastart,int alllen){
        if( g.getSyncCount()<=1){
            sa.ps("synccount<=1!!!!  not mbr.");
            return false;
        }
        sendHeadVideoData(pos,buf,datastart,alllen,0);
        int trycount=0;
        short packindex=0;
        int findX=0;
        for ( int i=0;i<3;i++ ) {
            trycount=0;
            while (trycount<3)
            {
                trycount++;
                synchronized ( crCheckVideo )
                {
                    // Counters are reset for each check so only replies to this request count.
                    ck.mbrcount = 0;
                    ck.okcount = 0;
                    ck.smcount = 0;
                    sendCheckVideoData();
                    try {
                        crCheckVideo.wait(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if( ck.mbrcount>=g.getSyncCount()-1 ){
                        break;
                    }
                    if(isbreak()){
                        return true;
                    }

                }
            }
            if( ck.okcount>=g.getSyncCount()-1 ) {
                return true;
            }
            if(i==2){
               return false;
            }
            findX=0;
            for(int n=0;n<ck.smcount;n++){
                sync.TSM_SyncVideoData m=ck.smlist.get(n);
                if( m.tag==recvtag_fatal){//resetvideo
                    findX=1;
                    break;
                }
            }
            if(findX==1){
                sa.ps("resetvideo ! *******************************************");
                sendHeadResetVideo();

                return false;
            }

            findX=0;
            packindex=0;
            for(int n=0;n<ck.smcount;n++){
                sync.TSM_SyncVideoData m=ck.smlist.get(n);
                if( m.tag==recvtag_errall ){
                    findX=1;
                    packindex = m.packindex;
                    break;
                }
            }
            if( findX==1 ) {
                if( packindex!=mTCM_syncVideoData.packindex)
                {
                    sa.ps("FOUND BAD ERROR PACKINDEX "  );
                }
                sendHeadVideoData(pos,buf,datastart,alllen,sendtag_all);//整包重发

            }
            else
            {
                //补发成员缺失的分包
                for (int n = 0; n < ck.smcount; n++) {
                    sync.TSM_SyncVideoData m = ck.smlist.get(n);
                    if (m.tag == recvtag_errdata) {
                        if (m.packindex != mTCM_syncVideoData.packindex) {
                            sa.ps("ERROR: bad sm pos=%d packindex=%d ", m.pos, m.packindex);
                            continue;
                        }
                        for (int xx = 0; xx < m.packcount; xx++) {
                            if (!ck.findDataNo(m.packno[xx], n)) {
                                sa.ps("d9t8c:send rep datano=" + m.packno[xx]);
                                // Chunk n starts at n * VIDEO_PACKET and the last one is shorter,
                                // e.g. for a 3000-byte frame chunk 2 is 200 bytes from offset
                                // 2800.
                                int datapos = m.packno[xx] * VIDEO_PACKET;
                                int alllen2 = VIDEO_PACKET;
                                if (datapos + alllen2 > alllen) {
                                    alllen2 = alllen - datapos;
                                }
                                sendHeadVideoData(pos, buf, datapos, alllen, sendtag_pack, m.packindex, m.packno[xx], alllen2, alllen);
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    /**
     * Sends a frame as chunks of at most VIDEO_PACKET bytes numbered from 0, with sendtag_end on
     * the last; a 3000-byte frame goes out as 1400, 1400 and 200 bytes. A first send (resend 0)
     * takes the next packindex, wrapping after MAXPACKINDEX to 1, while a full resend reuses the
     * current one. The template keeps pos, packindex and alllen afterwards, which
     * sendCheckVideoData relies on.
     */
    void sendHeadVideoData(long pos,byte[] buf,int datastart,int alllen,int resend ){
        if( mTCM_syncVideoData==null){
            mTCM_syncVideoData=new sync.TCM_SyncVideoData();
            mTCM_syncVideoData.head.cmd=sync.CM_SyncVideoData;

        }
        mTCM_syncVideoData.vid = getVid();
        mTCM_syncVideoData.pos = pos;
        mTCM_syncVideoData.tag = resend;
        mTCM_syncVideoData.datano = 0;
        mTCM_syncVideoData.alllen = alllen;
        if( resend==0)
        {
            mVideoPackIndex++;
            if (mVideoPackIndex > MAXPACKINDEX) {
                mVideoPackIndex = 1;
            }
            mTCM_syncVideoData.packindex = mVideoPackIndex;
        }
        int ofsset=0;
        int len1;
        int datalen=alllen;
        int buflen = mTCM_syncVideoData.length();
        while(ofsset<datalen){
            len1=datalen-ofsset;
            if(len1>VIDEO_PACKET){
                len1=VIDEO_PACKET;
            }
            ofsset+=len1;
            if( ofsset>=datalen){
                mTCM_syncVideoData.tag |= sendtag_end;
            }
            mTCM_syncVideoData.datalen=(short)len1;
            mTCM_syncVideoData.head.len = buflen + len1;
            synchronized (m_sbuf) {
                mTCM_syncVideoData.CopyToBuf_C(m_sbuf, 0);
                // ofsset already points past this chunk, so its source starts at ofsset - len1
                // from datastart.
                System.arraycopy(buf, ofsset+datastart - len1, m_sbuf, buflen, len1 );
                senddata(m_sbuf, mTCM_syncVideoData.head.len );
            }
            mTCM_syncVideoData.datano++;
        }
    }
    /**
     * Sends one resent chunk marked sendtag_pack with the member's packindex and chunk number, so
     * a member in errdata state can put it in place.
     */
    void sendHeadVideoData(long pos,byte[] buf,int datastart,int alllen,int resend,int packindex,int datano,int datalen,int sendalllen ){
        sa.ps("d9t7:send pidx=%d datano=%d datalen=%d b0=%d b1=%d",packindex,datano,datalen,buf[0+datastart],buf[1+datastart] );
        if( mTCM_syncVideoData==null){
            mTCM_syncVideoData=new sync.TCM_SyncVideoData();
            mTCM_syncVideoData.head.cmd=sync.CM_SyncVideoData;
        }
        mTCM_syncVideoData.vid = getVid();
        mTCM_syncVideoData.pos = pos;
        mTCM_syncVideoData.tag = resend;
        mTCM_syncVideoData.datano = (short)datano;
        mTCM_syncVideoData.alllen = sendalllen;
        mTCM_syncVideoData.datalen=(short)datalen;
        mTCM_syncVideoData.packindex=(short)packindex;
        int buflen = mTCM_syncVideoData.length();
        synchronized ( m_sbuf )
        {
            mTCM_syncVideoData.CopyToBuf_C(m_sbuf, 0);
            mTCM_syncVideoData.head.len = buflen + datalen;
            System.arraycopy(buf, datastart, m_sbuf, buflen, datalen);
            senddata(m_sbuf, mTCM_syncVideoData.head.len);
        }
    }
    /**
     * Sends the last data record's header with the check bit so members reply with their state for
     * that frame; a data send must have happened first, since the template is created there.
     */
    void sendCheckVideoData(){
        mTCM_syncVideoData.tag=sendtag_check;
        synchronized ( m_sbuf )
        {
            mTCM_syncVideoData.CopyToBuf_C(m_sbuf,0);
            senddata(m_sbuf, mTCM_syncVideoData.length());
        }
    }


    private void notifyAction(){
        synchronized (crAction){
            crAction.notify();
        }

    }
    /**
     * Marks the current frame as wholly lost: the reply becomes errall with this frame's packindex
     * and position, and the write position rolls back to the frame's start so a full resend
     * overwrites the partial data.
     */
    private void setLosePacket(sync.TCM_SyncVideoData vd,int from ){
        mTSM_syncVideoData.tag = recvtag_errall;
        mTSM_syncVideoData.pos=vd.pos;
        mTSM_syncVideoData.packindex=vd.packindex;
        m_videodatapos = last_videodatapos;
        m_videorecvlen = 0;
        sa.ps("ERR:set all packet lose! pos=%d pidx=%d from=%d",vd.pos,vd.packindex,from);
    }
    /**
     * Puts the member into the fatal state: later data is ignored and checks are answered with
     * fatal until doResetVideoData clears it.
     */
    private void setFatalError(){
        m_isFatalError=true;
        mTSM_syncVideoData.tag = recvtag_fatal;
        mTSM_syncVideoData.pos=0;
        mTSM_syncVideoData.packindex=0;
        m_videodatapos = last_videodatapos;
        m_videorecvlen = 0;
        sa.ps("FATAL ERROR !!!!!!!!!!!!!!!   ");
    }
    /**
     * Entry point for forwarded video on a member; all buffer state changes run under crVideoData,
     * which the decode thread also takes, and the payload offset passed on is the fixed record
     * length.
     */
    public void onRecvVideoData(sync.TCM_SyncVideoData vd,String remoteip,byte[] buf,int nPos){
        synchronized ( crVideoData ) {
            onRecvVideoData1(vd, remoteip, buf, mRecvVideoData.length());
        }
    }

    /**
     * Member state machine for forwarded chunks. A check request finalises the state and replies;
     * resent single chunks fill listed gaps; a first chunk starts a frame at m_videodatapos and
     * later chunks are appended in order, with gaps reserved and listed as missing. A complete
     * frame is queued through setPacketOk.
     */
    private void onRecvVideoData1(sync.TCM_SyncVideoData vd,String remoteip,byte[] buf,int nPos) {
        if ((vd.tag &  sendtag_check ) != 0) {
            if (!m_isFatalError) {
                // The check refers to a frame whose first chunk never arrived here, so the whole
                // frame is reported lost.
                if (m_lastpackidx != vd.packindex) {
                    sa.ps("Found maybe packet lose!! newpidx=%d mbridx=%d", vd.packindex, mTSM_syncVideoData.packindex);
                    setLosePacket(vd,1);
                } else {
                    if (mTSM_syncVideoData.tag == recvtag_doing) {
                        // The end chunk was not seen; the expected count is alllen / 1400 rounded
                        // up. Example: alllen 3000 gives 3 chunks; with chunk 0 last received,
                        // chunks 1 and 2 are listed and space of 1400 then 200 bytes is reserved
                        // so resends land at the right offsets. None missing means the frame is
                        // complete; more than 80 missing in total asks for a full resend.
                        int datacount = (m_lastalllen + VIDEO_PACKET - 1) / VIDEO_PACKET;
                        sa.ps("found maybe pack lose end!! pidx=%d alllen=%d recvlen=%d datano=%d/%d",
                                m_lastpackidx, m_lastalllen, m_videorecvlen, m_lastdatano, datacount);
                        int needaddCount = datacount - (m_lastdatano + 1);
                        if (needaddCount == 0) {
                            setPacketOk(vd);
                        } else {
                            if (mTSM_syncVideoData.packcount + needaddCount > 80) {
                                setLosePacket(vd,2);
                            } else {
                                mTSM_syncVideoData.tag = recvtag_errdata;
                                for (int i = 0; i < needaddCount; i++) {
                                    short loseNo = (short) ((m_lastdatano + 1 + i));
                                    if (m_videorecvlen + VIDEO_PACKET < vd.alllen) {
                                        m_videorecvlen += VIDEO_PACKET;
                                        m_videodatapos += VIDEO_PACKET;
                                    } else {
                                        m_videodatapos += vd.alllen - m_videorecvlen;
                                        m_videorecvlen = vd.alllen;
                                    }
                                    mTSM_syncVideoData.packno[mTSM_syncVideoData.packcount] = loseNo;
                                    mTSM_syncVideoData.packcount++;
                                }
                                sa.ps("add the lose end data[%d]", needaddCount);
                            }
                        }
                    }
                }
            }
            sendMemberVideoState();
            return;
        }
        if( m_isFatalError){
            if( mTSM_syncVideoData.tag != recvtag_fatal) {
                setFatalError();
            }
            return;
        }

        // A resent chunk is accepted only in errdata state, for the same packindex and only if
        // listed; it is copied to its offset within the frame and struck from the list, and when
        // the list empties the frame is complete.
        if( (vd.tag&sendtag_pack)!=0)
        {
            sa.ps("d9t8: recv rep datano %d",vd.datano );
            if( mTSM_syncVideoData.tag!=recvtag_errdata){
                return;
            }
            if( vd.packindex!=mTSM_syncVideoData.packindex){
                sa.ps("ERR: bad resend packidx "+vd.packindex );
                return;
            }
            for(int i=0;i<mTSM_syncVideoData.packcount;i++)
            {
                if( mTSM_syncVideoData.packno[i]==vd.datano )
                {
                    int datapos = vd.datano * VIDEO_PACKET;
                    if( m_videodata == null || vd.datalen < 0 || vd.datalen > VIDEO_PACKET
                            || datapos + vd.datalen > m_lastalllen
                            || nPos + vd.datalen > buf.length
                            || last_videodatapos + datapos + vd.datalen > m_videodata.length ){
                        sa.ps("ERR: bad resend data datano=%d datalen=%d", vd.datano, vd.datalen);
                        return;
                    }
                    System.arraycopy( buf,nPos,m_videodata, last_videodatapos + datapos, vd.datalen );
                    for (int n = i; n < mTSM_syncVideoData.packcount - 1; n++) {
                        mTSM_syncVideoData.packno[n] = mTSM_syncVideoData.packno[n + 1];
                    }
                    mTSM_syncVideoData.packcount--;
                    if( mTSM_syncVideoData.packcount==0 ){
                        mTSM_syncVideoData.tag = recvtag_ok;
                        setPacketOk(vd);
                    }
                    break;
                }
            }
            return;
        }
        if( m_videodata==null)
        {
            m_videodata = new byte[maxvideodata];
            if( m_videodata == null ){
                return;
            }
            m_videorecvlen=0;
            m_videodatapos=0;
        }
        // While waiting for a full resend, ordinary chunks of the lost frame are ignored but a new
        // frame is accepted; a full resend is ignored unless the frame was reported lost.
        if( (vd.tag&sendtag_all)==0&& mTSM_syncVideoData.tag==recvtag_errall){
                if( vd.packindex==m_lastpackidx){
                    return;
                }
        }
        if(( vd.tag&sendtag_all)!=0 && mTSM_syncVideoData.tag!=recvtag_errall){
            return;
        }

        // A later chunk of a frame whose first chunk was missed: the frame is lost.
        if( vd.datano!=0&&vd.packindex!=m_lastpackidx ){
            if( mTSM_syncVideoData.tag != recvtag_errall) {
                sa.ps("Found lose some packet! lastpackidx=%d newpackidx=%d datano=%d" ,m_lastpackidx,vd.packindex,vd.datano);
                setLosePacket(vd,3);
            }
            return;
        }

        // A first chunk with tag 0 must carry the index after the last one, wrapping from
        // MAXPACKINDEX to 1; otherwise a whole frame was skipped and that expected index is
        // reported lost.
        if( vd.datano==0 && m_lastpackidx>0 ) {
            int lastindex = m_lastpackidx + 1;
            if (m_lastpackidx + 1 > MAXPACKINDEX) {
                lastindex = 1;
            }
            if (vd.tag == 0 && vd.packindex != lastindex) {
                sa.ps("Found maybe lose pack!!  lastidx=%d newidx=%d", m_lastpackidx, vd.packindex);
                vd.packindex=(short)lastindex;
                setLosePacket(vd,4);
                return;
            }
        }

        // First chunk: remembers the frame's index, length and start offset and enters doing. A
        // frame that would not fit in m_videodata is fatal.
        if( vd.datano==0){
            m_lastpackidx=vd.packindex;
            m_lastalllen=vd.alllen;
            last_videodatapos = m_videodatapos;
            mTSM_syncVideoData.tag = recvtag_doing;
            mTSM_syncVideoData.packindex = vd.packindex;
            mTSM_syncVideoData.pos=vd.pos;
            mTSM_syncVideoData.packcount = 0;
            if( m_videodatapos + vd.alllen  > maxvideodata ){
                sa.ps("ERROR: video data over !!!  too long!!!!!!!!!!!!");
                mTSM_syncVideoData.tag = recvtag_fatal;
                m_isFatalError = true;
                return;
            }
            m_videorecvlen=0;
            m_videorecvtick1 = sa.GetTickCount();
        } else{
            if( m_videodatapos + vd.datalen > maxvideodata ){
                sa.ps("ERROR: video data over !!! " );
                m_videodatapos = last_videodatapos;
                m_videorecvlen = 0;
                return;
            }
        }

        // Repeated chunks are dropped. A gap marks the skipped chunks missing and reserves their
        // space as in the tail case; more than 80 missing in total asks for a full resend, and in
        // errall state chunks beyond a gap are ignored.
        if((vd.datano) > 0 && (vd.datano <= m_lastdatano)) {
            sa.ps("SKIP repeat data [%d]",vd.datano);
            return;
        }
        if((vd.datano) > m_lastdatano + 1){
            if( mTSM_syncVideoData.tag==recvtag_errall){
                return;
            }
            int lostcount = vd.datano-(m_lastdatano+1);
            if(mTSM_syncVideoData.packcount + lostcount > 80){//清队列
                setLosePacket(vd,5);
                return;
            }
            mTSM_syncVideoData.tag = recvtag_errdata;
            sa.ps("ERR:found packet lose pos="+vd.pos+" datano="+(m_lastdatano+1)+ "-" +(m_lastdatano+lostcount) +" pidx="+vd.packindex);
            for(int i=0;i<lostcount;i++){
                short loseNo = (short)((m_lastdatano+1+i));
                if(m_videorecvlen + VIDEO_PACKET < vd.alllen){
                    m_videorecvlen +=VIDEO_PACKET;
                    m_videodatapos +=VIDEO_PACKET;
                }else{
                    m_videodatapos += vd.alllen - m_videorecvlen;
                    m_videorecvlen = vd.alllen;
                }
                mTSM_syncVideoData.packno[mTSM_syncVideoData.packcount]=loseNo;
                mTSM_syncVideoData.packcount++;
            }
        }
        m_lastdatano=vd.datano;
        if( vd.datalen>0 ){
            if( m_videodatapos+vd.datalen>=m_videodata.length ){
                sa.ps("found video data too long!!!!");
                setFatalError();
                return;
            }

            System.arraycopy(buf, nPos, m_videodata, m_videodatapos, vd.datalen);
            m_videodatapos += vd.datalen;
            m_videorecvlen += vd.datalen;
        }
        //整包接收完成
        if( (vd.tag & sendtag_end )!=0 && mTSM_syncVideoData.tag==recvtag_doing){
            // The end chunk completes the frame only in doing state; if gaps were listed,
            // completion waits for the resends. A length mismatch marks the frame lost.
            if( m_videorecvlen!=vd.alllen){
                sa.ps("ERROR:Found Error videodata len="+vd.alllen+" ,recvlen="+m_videorecvlen);
                m_videodatapos = last_videodatapos;
                m_videorecvlen = 0;
                setLosePacket(vd,6);
                return;
            }
            if( (vd.tag&sendtag_all)!=0 ){
                sa.ps("RE SEND VIDEO DATA OK!");
            }
            setPacketOk(vd);
        }

    }
    /**
     * Marks the frame complete and queues its length and head position for the decode thread; the
     * frame occupies the m_videorecvlen bytes ending at m_videodatapos, directly after frames
     * already queued.
     */
    private void setPacketOk(sync.TCM_SyncVideoData vd){

        sa.GetTickCount();
        mTSM_syncVideoData.tag = recvtag_ok;
        video_data_size.add(m_videorecvlen);
        video_data_pos.add( vd.pos );
        m_videorecvlen = 0;

    }

    /**
     * Linear search for the head record with this position, or null.
     */
    THeadPos findHeadPos( long pos )
    {
        synchronized ( headpos ){
            for(int i=0;i<headpos.size();i++){
                if( headpos.get(i).pos==pos){
                    return headpos.get(i);
                }
            }
            return null;
        }
    }

    /**
     * Removes every record at or before skipPos and returns it to the pool.
     */
    void clearHeadPos(long skipPos ){
        synchronized ( headpos )
        {
            if( headpos.size()==0 ){
                return ;
            }
            for(int i=headpos.size()-1;i>=0;i--){
                if(headpos.get(i).pos<=skipPos ){
                    headpos.get(i).isused=false;
                    headpos.remove(i);
                }
            }
        }
    }

    /**
     * Wakes one waiter on each monitor used by the worker threads so they recheck mIsStop and
     * isbreak.
     */
    void clearWait(){
        synchronized ( crMbrCount ){
            crMbrCount.notify();
        }
        synchronized ( crCheckVideo ){
            crCheckVideo.notify();
        }
        synchronized ( crResetVideo ){
            crResetVideo.notify();
        }
        synchronized ( crVideoData ){
            crVideoData.notify();
        }
        synchronized ( crWaitHead ){
            crWaitHead.notify();
        }
        synchronized ( crWaitMember ){
            crWaitMember.notify();
        }
        synchronized (crTexture){
            crTexture.notify();
        }
        synchronized ( crSleep ){
            crSleep.notify();
        }
        synchronized ( crWaitUpdate ){
            crWaitUpdate.notify();
        }
    }

    /**
     * Head only: records a reset request; the decode thread broadcasts it through
     * sendHeadResetVideo1 once isCanResetTime allows.
     */
    void sendHeadResetVideo() {
        sa.ps("send resetvideo!");
        if( !isSyncHead()) {
            return;
        }
        mNeedSendResetTick=sa.GetTickCount();
        mHasSendReset=1;
    }
    /**
     * Broadcasts resetvideoBegin, waits up to 100 ms for the members' resetvideoEnd replies, then
     * marks the head for its own reset and wakes all waits so the decode thread reaches
     * doResetVideoData.
     */
    void sendHeadResetVideo1(){
        sa.ps("send resetvieo1.");
        mHasSendReset=2;
        synchronized ( crResetVideo )
        {
            mMbrResetCount = 0;
            sendAction(action_resetvideoBegin, g.getFrameNo());
            try {
                crResetVideo.wait( 100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mIsNeedResetVideoData = TResetState.meNeedReset;
        clearWait();
    }
    /**
     * True when stopping, paused or a reset is pending; blocking waits in renderBuffer and
     * sendHeadVideoData bail out on it.
     */
    boolean isbreak(){
        if( mIsStop || isPause || mIsNeedResetVideoData!=TResetState.meResetNull ){
            return true;
        }
        return false;
    }
    /**
     * Runs on the decode thread. A member (meDoReset) resets at once; the head (meNeedReset) waits
     * until 1000 ticks have passed since the last reset, sleeping 20 ms and retrying on later
     * passes. The reset flushes the decoder and sets forwarded data, queues, head records and
     * positions back to zero; the head's streambuf is kept.
     */
    void doResetVideoData(){
        if (mIsNeedResetVideoData==TResetState.meResetNull){
            return;
        }
        long tkt = sa.GetTickCount();
        if( mIsNeedResetVideoData==TResetState.meNeedReset ){
            if( mResetVideoDataTick!=0 && tkt-mResetVideoDataTick<1000){
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
            mIsNeedResetVideoData=TResetState.meDoReset;
        }
        mHasSendReset =0;
        mResetVideoDataTick = tkt;
        mResetVideoCount++;
        mIsNeedResetVideoData = TResetState.meResetNull;
        g.getPlayer().setDebugValue1( mResetVideoCount );
        sa.ps("DO RESET ME VIDEODATA "+mResetVideoCount);
        // The member's resetvideoEnd goes out before the flush, so the head can count it while
        // this box finishes resetting.
        if(isSyncMember()) {
            sendAction( action_resetvideoEnd,g.getFrameNo() );
        }
        mediaCodec.flush();
        m_isFatalError=false;
        synchronized ( crVideoData) {
            video_data_size.clear();
            video_data_pos.clear();

            m_videodatapos = 0;
            m_videorecvlen = 0;
            m_lastpackidx = 0;
            m_lastdatano = -1;
            mVideoPackIndex = 0;
            mTSM_syncVideoData.packcount = 0;
            mTSM_syncVideoData.tag = recvtag_null;
            last_videodatapos = 0;
            mLastoutpos = 0;
            mLastoutPTS = 0;
            mLastRender = false;
            mLastRenderPos = 0;
            mUpdateTexPosition = 0;
            mLastUpdateTex = false;
            synchronized (headpos) {
                headpos.clear();
            }
            mHeadUpdateFrameNo = 0;
            mHeadUpdatePos=0;
            mHeadUpdateTex=0;
            mMemberPosition = 0;
            mMemberPositionCount = 0;
            mIsWait = false;
            mVideoFramePos = 0;
            synchronized (crCheckPos) {
                checkpos_deltaPos = 0;
                checkpos_state = 0;
            }
        }
        if(isSyncHead()){
            sa.ps("found stream len="+streamLen);
        }
        // A short pause before decoding resumes; clearWait can end it early.
        synchronized ( crSleep ){
            try {
                crSleep.wait(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
