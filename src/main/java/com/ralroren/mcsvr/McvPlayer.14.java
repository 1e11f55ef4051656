package com.ralroren.mcsvr;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Queue;

import javax.microedition.khronos.opengles.GL10;

public class McvPlayer implements UDPHelper.IUDPRecvFunc {
    //定义播控窗口大小
    private int mCanvasWidth;
    private int mCanvasHeight;

    private int mConfigWidth;
    private int mConfigHeight;

    protected UDPHelper m_udp;
    private boolean mIsSyncSingle;

    static private String mcpath = "/sdcard/mcdata";       //主节目文件目录
    private ArrayList<Mcv> m_mcvlist;      //多个播控文档

    sync.TSyncPlayMode m_syncPlayMode; //同步播放模式

    TTmpText m_tmpText;

    Mcv m_tmpMcv;
    public static int TMPMCVNO=18;
    static private IMcSvrActivity mcsvr;

    private int mMsgTop;

    private static ViewGroup mRootView;

    private EglHelper mEglHelper;
    private EglRender mMcvRender;
    private DrawThread mDrawThread;
    private TxtTexture mStateTxt;
    private boolean m_isInEdit;
    private long mFrameNo;

    /**
     * The editor app never keeps the last surface. The start tick is recorded on every enabling
     * call, and the change is logged only when the value actually changes.
     */
    private static void setKeepSurface(boolean b) {
        if(g.isInEditApp()) {
            mIsKeepLastSurface = false;
            return;
        }

        if(mIsKeepLastSurface!=b)
            sa.ps("d9: set keepsurface :"+b);
        mIsKeepLastSurface = b;
        if(mIsKeepLastSurface)
            mKeepSurfaceBeginTick = sa.GetTickCount();
    }


    /**
     * Runs on each frame. A message with timeout 0 stays until another one is queued, and any
     * other message is replaced once its timeout has passed. The last surface is kept only while a
     * timed message is showing.
     */
    private void DrawMess() {
        //显示消息
        boolean showNextMess=false;
        boolean isTmpBlack = false;

        if(mIsClearCurMess) {
            mIsClearCurMess = false;
            mCurMess = null;
            setKeepSurface(false);
        }

        if(mCurMess!=null) {
            long nowTick = sa.GetTickCount();
            int timeout = mCurMess.timeout; //播放时间

            if(mCurMess.timeout==0) {
                if(mMessage.size()>0)
                    showNextMess = true;
            } else if(nowTick-mBeginShowMessTick>timeout) {
                setKeepSurface(false);
                showNextMess=true;
            }
        } else {
            if(mMessage.size()==0)
                return;
            showNextMess = true;
        }

        if(showNextMess) {
            if(mMessage.size()==0) {
                setKeepSurface(false);
                mCurMess = null;
                return;
            }
            // The queue is filled from other threads, so the poll is locked. The size check above
            // is unlocked, so it is only a hint.
            synchronized(mMessage) {
                mCurMess = mMessage.poll();
            }

            sa.ps("d9:::======================= Next Mess:" + mCurMess.msg);
            mBeginShowMessTick = sa.GetTickCount();
        }

        mStateTxt.setBackColor(Color.argb(40, 0, 0, 80));
        float old_bright=mBright;

        // When entering black, the flag is dropped and brightness raised to 0.5 just while the
        // message text is drawn, so the text stays visible. Both are restored after drawing.
        if(mIsEnterBlack) {
            mIsEnterBlack = false;
            isTmpBlack = true;
            mBright = 0.5f;
        }


        if(mCurMess.msg.length()>0) {
            if(isDebug()&&ishead()&&m_syncPlayMode== sync.TSyncPlayMode.emSyncPlayBind)
                printState(mCurMess.msg, 8, mMsgTop);
            else
                printState(mCurMess.msg, 8, mMsgTop);
        }
        if(isTmpBlack) {
            mIsEnterBlack = true;
            mBright=old_bright;
        }
    }


    public static String getMcpath() {
        return mcpath;
    }

    private TRotParams mRotParams = new TRotParams();
    static class TRotParams {
        int rotmode=0;
        float angle0=0.0f;
        float angle=0;
        float x0=0.0f, y0=0.0f;
        float ledx0=0.0f, ledy0=0.0f;
    }

    private boolean mIsDrawAll;
    private int mIsPortrait;
    private float mBright;
    private boolean mIsEnterBlack;
    private boolean mIsClearCurMess;
    private float m_fkVolume = 1;

    /**
     * Splits the wide canvas into wrapMode+1 strips. The count is capped at 16 because wrapBeginX
     * also stores the end position at index wrapCount, and the arrays have 17 entries. Example:
     * wrapMode 2 with wraplen {100,200,300,0} gives begins 0,100,300 and end 600.
     */
    public void setScreenWrapMode(int wrapMode,int wraplen[],int wrapHeight,int mOutWidth,int mOutHeight) {
        this.wrapMode = wrapMode;
        int splitCount = wrapCount = wrapMode+1;
        if(wrapCount>wraplen.length)
            wrapCount = wraplen.length - 1;
        if(wrapCount>16)
            wrapCount = 16;

        int endx=0;
        for(int i=0;i<wrapCount;i++)
            wrapWidth[i] = 0;
        if(wraplen!=null) {
            int beginx=0;
            for(int i=0;i<wrapCount;i++) {
                wrapBeginX[i] = beginx;
                wrapWidth[i] = wraplen[i];
                beginx += wraplen[i];
            }
            endx = beginx;
        }
        wrapBeginX[wrapCount]=endx;
        // A height of 0 means equal strips taken from the uncapped split count. Example: config
        // height 384 with wrapMode 2 gives 128.
        if(wrapHeight==0)
            wrapHeight = mConfigHeight/splitCount;
        this.wrapHeight = wrapHeight;

        this.wrapOutWidth = mOutWidth;
        this.wrapOutHeight = mOutHeight;
    }

    public boolean mIsDisableWrapMode;
    public int wrapMode, wrapCount; //wrapMode: 1:分一次 两次0,n 2:两次 0,np,n 3:三次 0,np1,np2,n
    private long mDrawThreadLastTick;
    public int wrapWidth[]=new int[17];
    public int wrapBeginX[]=new int[17];
    public int wrapHeight;
    public int wrapOutWidth, wrapOutHeight;
    /**
     * Wrap mode applies only when it is not disabled, a mode is set, the player is not editing and
     * the configured width is over 200.
     */
    public boolean isScreenWrapMode() {
        if(mIsDisableWrapMode)
            return false;
        if(wrapMode == 0|| m_isInEdit)
            return false;

        if(mConfigWidth>200)
            return true;

        return false;
    }

    /**
     * With no draw thread, this always reports alive. t is measured in the same tick units as
     * GetTickCount.
     */
    public boolean isDrawThreadDead(int t) {
        if(mDrawThread==null) return false;
        long dt = sa.GetTickCount() - mDrawThreadLastTick;
        if(dt>t) return true;
        return false;
    }

    public boolean isBlack() {
        return mBright==0||mIsEnterBlack;
    }

    public static IMcSvrActivity getMcsvr() {
        return mcsvr;
    }

    /**
     * Skips the work when the volume is unchanged. Otherwise each loaded program re-reads the
     * volume.
     */
    public void setVolume(float v) {
        if(m_fkVolume==v)
            return;
        m_fkVolume = v;
        for(int i=0;i<m_mcvlist.size();i++) {
            Mcv mcv = m_mcvlist.get(i);
            if(mcv!=null) mcv.refreshVolume();
        }
    }

    /**
     * While a sound is playing, programs are muted. The sound box itself still gets the set
     * volume.
     */
    public float getVolume() {
        if(isPlayingSound())
            return 0;
        return m_fkVolume;
    }
    public float getVolume(Object player) {
        if(mSoundBox!=null&&player == mSoundBox)
            return m_fkVolume;
        else
            return getVolume();
    }

    public TRotParams getRotParams() {
        return mRotParams;
    }

    public void setRotParams(int rotmode, float angle, float x0, float y0, float ledx0, float ledy0) {
        TRotParams rp = mRotParams;
        rp.rotmode = rotmode;
        rp.angle = angle;
        rp.x0 = x0;
        rp.y0 = y0;
        rp.ledx0 = ledx0;
        rp.ledy0 = ledy0;
    }


    public boolean isDrawAll() {
        return mIsDrawAll;
    }

    public int isPortrait() {
        return mIsPortrait;
    }

    private int m_randseed;
    public int getRandSeed() {
        return m_randseed;
    }
    public void setRandSeed(int seed){
        m_randseed = seed;
    }


    /**
     * Handed to the draw thread as message 3003 rather than applied here. Does nothing when there
     * is no draw thread.
     */
    public void setSyncPlaySame(sync.TSyncRole m) {
        if(mDrawThread==null)
            return;

        McvPlayer.TPlayerMsg msg = new McvPlayer.TPlayerMsg();
        msg.msg = 3003;
        msg.n1 = sync.TSyncPlayMode.emSyncPlaySame.ordinal();
        msg.n2 = m.ordinal();
        addMsg(msg);
    }

    public int getMcvCount() {
        int count=0;
        for(int i=0;i<m_mcvlist.size();i++) {
            Mcv mcv = m_mcvlist.get(i);
            if(mcv!=null)
                count++;
        }
        return count;
    }

    public void sendSameShot() {
        if(getMcvCount()==0) return;
        sync.TCM_SyncPos pos = new sync.TCM_SyncPos();
        pos.head.cmd = 7008;
        pos.curframeno = mFrameNo;
        pos.itemlist = new ArrayList<sync.TSyncPosItem>();
        // Assumes the program list has at least 16 slots. Only started programs contribute
        // positions.
        for(int i=0;i<16;i++) {
            Mcv mcv = m_mcvlist.get(i);
            if(mcv!=null&&mcv.isStartOk())
                mcv.getSyncPos(pos.itemlist);
        }
        // Bit 0x01 marks the packet as a shot. The length is computed before the names are added.
        pos.usage |= 0x01;
        pos.svrtick = sa.GetTickCount();
        pos.itemcount = pos.itemlist.size();
        pos.itemsize = sync.TSyncPosItem.length();
        pos.head.len = pos.length();

        //节目名称
        for(int i=0;i<m_mcvlist.size();i++) {
            Mcv mcv = m_mcvlist.get(i);
            if( mcv!=null)
                pos.setMcvName(mcv.m_mcvno,mcv.getMcvName());
        }

        sa.ps("send same shot: type=shot mcvcount=%d itemcount=%d ",pos.mcvcount,pos.itemcount);
        if(mcsvr!=null)
            mcsvr.sendSyncPos(pos);
    }

    public void sendSameCmd(int nextshot) {
        if(mcsvr!=null)
            mcsvr.sendSameCmd(nextshot);
    }

    //发送pos数据
    public void sendSyncShot(String ip) {
        if(getMcvCount()==0) return;
        sync.TCM_SyncPos pos = new sync.TCM_SyncPos();
        pos.head.cmd = 7008;
        pos.curframeno = mFrameNo;
        pos.itemlist = new ArrayList<sync.TSyncPosItem>();
        for(int i=0;i<16;i++) {
            Mcv mcv = m_mcvlist.get(i);
            if(mcv!=null&&mcv.isStartOk())
                mcv.getSyncPos(pos.itemlist);
        }
        pos.usage |= 0x01;
        pos.svrtick = sa.GetTickCount();
        pos.itemcount = pos.itemlist.size();
        pos.itemsize = sync.TSyncPosItem.length();
        pos.head.len = pos.length();

        //节目名称
        for(int i=0;i<m_mcvlist.size();i++) {
            Mcv mcv = m_mcvlist.get(i);
            if( mcv!=null)
                pos.setMcvName(mcv.m_mcvno,mcv.getMcvName());
        }

        sa.ps("send sync shot: type=shot mcvcount=%d itemcount=%d ",pos.mcvcount,pos.itemcount);
        byte[] buf = BufMgr.getSendBuf();
        pos.CopyToBuf_C(buf, 0);
        // With no ip, the packet is broadcast on port 7770; otherwise it goes to that host only.
        if(ip==null)
            m_udp.broad(7770, buf, pos.head.len);
        else
            m_udp.send(ip, 7770, buf, pos.head.len);
    }




    /**
     * Accepts a position packet only in emSyncPlaySame mode. Each listed program slot below 16 is
     * reopened when the slot is empty, the name differs or crc is 1. The program then gets the
     * position via SamePlay. Returns false when the mode is wrong or the packet lists no programs.
     */
    boolean procSamePos(sync.TCM_SyncPos pos) {
        if(m_syncPlayMode!=sync.TSyncPlayMode.emSyncPlaySame)  //本地播放和绑定播放 不接收同步命令
            return false;

        sa.ps("d9: recv syncpos[%d] shot=%d mcvcount=%d itemcount=%d",
                pos.curframeno,
                pos.usage,pos.mcvcount,pos.itemcount);
        if(pos.mcvcount==0) return false;

        for(int i=0;i<pos.mcvcount;i++) {
            if(pos.mcvlist1.get(i)==null) continue;

            sync.TSyncPosMcv mcv = pos.mcvlist1.get(i);
            if(mcv.mcvno>=16)
                continue;

            Mcv mcv2 = m_mcvlist.get(mcv.mcvno);
            //mcvno不同或mcvname不同 重新打开
            if(mcv2==null||!mcv2.getMcvName().equals(mcv.mcvname)||mcv.crc ==1) {
                if(mcv.crc==1)
                    sa.ps("replay mcv !");
                // The name comes from the network, so the built path must stay inside the program
                // directory and the file must exist before playMcv is called. Otherwise the slot
                // is skipped.
                String mcvname = getMcpath()+"/"+mcv.mcvname+"/mcv.xml";
                if(!isInMcpath(mcvname)) {
                    sa.ps("invalid mcv name:"+mcv.mcvname);
                    continue;
                }
                if(!McFileUtils.IsExists(mcvname)) {
                    sa.ps("not found mcv:"+mcvname);
                    continue;
                }
                playMcv(mcvname,mcv.mcvno);
                mcsvr.sendEmptyMessage(3007);
            }

            // Read the slot again because playMcv may have put a new Mcv into it.
            mcv2 = m_mcvlist.get(mcv.mcvno);
            if(mcv2!=null)
                mcv2.SamePlay(pos);
        }

        return true;
    }

    /**
     * Canonicalizing both paths resolves ".." and symlinks before comparing. The appended
     * separator stops a sibling such as "/sdcard/mcdata2" from matching, and also rejects the base
     * directory itself. Any IOException counts as outside.
     */
    private static boolean isInMcpath(String path) {
        try {
            String base = new File(getMcpath()).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void setSameCmd(int shot) {
        if(shot==1)
            sendSameShot();
    }

    boolean mIsPauseMcv;

    /**
     * True only when called on the draw thread's own thread id.
     */
    public boolean isInDrawThread() {
        if(mDrawThread==null) return false;
        int tid=android.os.Process.myTid();
        if(tid==mDrawThread.mTid)
            return true;
        return false;
    }

    /**
     * Joins the live program names with '|'. When the names together reach 200 characters, each
     * one is cut to 200/count. Example: 4 programs totalling 260 characters are cut to 50
     * characters each. With one or no program, returns that name or "".
     */
    public  String getCurMcv() {
        String ret= "";
        int j=0,n=0;

        // 有效节目的个数及名称总长度
        for(int i=0;i<m_mcvlist.size();i++) {
            Mcv mcv = m_mcvlist.get(i);
            if(mcv==null||mcv.isNeedRelease())
                continue;
            j++;
            n += mcv.getMcvName().length();
            if(j==1)
                ret = mcv.getMcvName();
        }
        if(j<=1)
            return ret;
        int maxlen00 = 200/j;
        StringBuilder sb = new StringBuilder(220);
        j=0;
        for(int i=0;i<m_mcvlist.size();i++) {
            Mcv mcv = m_mcvlist.get(i);
            if(mcv==null||mcv.isNeedRelease())
                continue;
            j++;
            if(j>1)
                sb.append('|');
            if(n<200)
                sb.append(mcv.getMcvName());
            else
                sb.append(mcv.getMcvName().substring(0,Math.min(maxlen00, mcv.getMcvName().length())));
        }
        return sb.toString();
    }


    public void showTmpText(TTmpText txt) {
        m_tmpText = txt;
        McvPlayer.TPlayerMsg msg = new McvPlayer.TPlayerMsg();
        msg.msg = 3008;
        addMsg(msg);
    }

    int m_tmpTxtPlayTime;
    long m_tmpTextBeginTick;
    private Mcv createTmpMcvByTmpText(TTmpText txt) {
        m_tmpTxtPlayTime = txt.playtimeAll;
        m_tmpTextBeginTick = sa.GetTickCount();
        System.out.println("add tmp text :"+txt.txt);
        Mcv _Mcv = new Mcv();
        _Mcv.setMcvNo(TMPMCVNO);
        _Mcv.setMcvXml(getMcPath() + "/mc100_tmptxt/mcv.xml");
        _Mcv.m_mcvwidth = mCanvasWidth;
        _Mcv.m_mcvheight = mCanvasHeight;

        McvPage page = _Mcv.addpage();
        McvTextBox mcboxObj = new McvTextBox(page, 0);
        page.objlist.add(mcboxObj);
        mcboxObj.objtype = "McTextBox";
        mcboxObj.left = txt.left;
        mcboxObj.top = txt.top;
        mcboxObj.width = txt.width;
        mcboxObj.height = txt.height;
        mcboxObj.fontsize = txt.fontsize;

        // Without a height, fit one line of text. Example: fontsize 24 gives 24*1.33*1.4 = 44
        // pixels.
        if(mcboxObj.height==0)  //高度为0
            mcboxObj.height = (int) (mcboxObj.fontsize*1.33f*1.4f);

        // Only the low three bits select placement. 1 is a full-width strip at the top and 2 is
        // one at the bottom. Any other value keeps the given rectangle.
        switch(txt.tag & 0x07) {
            case 1: { //top
                mcboxObj.top = 0;
                mcboxObj.left = 0;
                mcboxObj.width = mCanvasWidth;
                break;
            }
            case 2: { //bottom
                mcboxObj.top = mCanvasHeight-mcboxObj.height-0;
                mcboxObj.left = 0;
                mcboxObj.width = mCanvasWidth;
                break;
            }
        }
        //边框
        {
            // Incoming colors hold red in the low byte and blue in the third byte. They are
            // reordered for Color.rgb, which makes them opaque. Example: 0x0000FF becomes pure
            // red.
            int clr = txt.bordercolor;
            int r = clr & 0xFF;
            int g = (clr >> 8) & 0xFF;
            int b = (clr >> 16) & 0xFF;
            mcboxObj.borderColor = Color.rgb(r, g, b);
            mcboxObj.borderWidth = txt.borderwidth;
        }

        {
            int clr = txt.fontcolor;
            int r = clr & 0xFF;
            int g = (clr >> 8) & 0xFF;
            int b = (clr >> 16) & 0xFF;
            mcboxObj.fontcolor = Color.rgb(r, g, b);
        }

        mcboxObj.backmode = txt.backmode;

        {
            int clr = txt.backcolor;
            int r = clr & 0xFF;
            int g = (clr >> 8) & 0xFF;
            int b = (clr >> 16) & 0xFF;
            mcboxObj.backcolor = Color.rgb(r, g, b);
        }
        mcboxObj.alignx = txt.alignx;
        mcboxObj.aligny = txt.aligny;
        mcboxObj.playtime = txt.playtime;
        mcboxObj.wrap = txt.wrap;
        mcboxObj.speedLevel = txt.speedLevel;
        mcboxObj.drawmode = 0;

        mcboxObj.animode = TextAni.getAniModeByNameCN(txt.aniMode);

        mcboxObj.resetTxtList(txt.txt);
        m_tmpMcv = _Mcv;
        return _Mcv;
    }
    void checkTmpMcv() {
        if(m_tmpMcv==null) return;
        long nowtick = sa.GetTickCount();
        long dt = nowtick-m_tmpTextBeginTick;
        // playtimeAll is in seconds while ticks are compared in thousandths. The temporary program
        // is released under the list lock, then forgotten.
        if(dt>m_tmpTxtPlayTime*1000) {
            synchronized(m_mcvlist) {
                for(int i=0;i<m_mcvlist.size();i++) {
                    if(m_mcvlist.get(i)==m_tmpMcv) {
                        m_mcvlist.get(i).release();
                        setMcvNull(i);
                        break;
                    }
                }
            }
            m_tmpMcv = null;
        }
    }

    public void onRunInMainThread() {
        if(m_mcvlist==null) return;
        // Locked because the draw thread may clear slots at the same time.
        synchronized(m_mcvlist) {
            for(int i=0;i< m_mcvlist.size();i++)
                if(m_mcvlist.get(i)!=null)
                    m_mcvlist.get(i).onRunInMainThread();
        }
    }

    public ViewGroup getRootView()
    {
        return mRootView;
    }

    /**
     * The head forwards pause to the group on every call. The local pause runs only once until
     * resumeMcv.
     */
    public void pauseMcv() {
        if(ishead())
            sendSyncCmd(121,0);

        if(mIsPauseMcv)
            return;
        mIsPauseMcv = true;

        if(m_mcvlist==null) return;

        for(int i=0;i<m_mcvlist.size();i++)
            if(m_mcvlist.get(i)!=null)
                m_mcvlist.get(i).pause();
    }
    public boolean isPauseMcv() {
        return mIsPauseMcv;
    }

    /**
     * The head forwards resume on every call. Local programs resume only if they were paused.
     */
    public void resumeMcv() {
        if(ishead())
            sendSyncCmd(122, 0);

        if(!mIsPauseMcv)
            return;
        mIsPauseMcv = false;

        if(m_mcvlist==null) return;

        for(int i=0;i<m_mcvlist.size();i++)
            if(m_mcvlist.get(i)!=null)
                m_mcvlist.get(i).resume();
    }

    public boolean isSyncSingle() {
        return mIsSyncSingle;
    }

    public void setSyncSingle(boolean syncSingle) {
        mIsSyncSingle = syncSingle;
        if(mIsSyncSingle)
            sa.ps("OPEN SYNC SINGLE");
    }

    public short mSyncGroupId;

    public void setSyncGroupId(int groupid) {
        // The group id is truncated to 16 bits.
        mSyncGroupId = (short)groupid;
    }
    public int getSyncGroupId() {return mSyncGroupId;}


    //获取播控 no:播控的index
    public Mcv getMcv(int no) {
        // Indexes outside the list return null, just as empty slots do.
        if(no>=0&&no<m_mcvlist.size())
            ;
        else
            return null;
        return m_mcvlist.get(no);
    }

    sync.TSyncDataHead head = new sync.TSyncDataHead();

    /**
     * Carries a command from other threads to the draw thread. The msg code picks the command and
     * the other fields hold its arguments.
     */
    static class TPlayerMsg {
        //数据
        Object obj;
        String s1,s2;
        int n1,n2,n3,n4;
        int msg;
        long beginframeno; //播放时起始位
    }


    static private boolean mIsKeepLastSurface=false;        //是否保持最后一帧
    static private long mKeepSurfaceBeginTick;              //保持最后一帧的开始Tick

    // 待显示的消息
    public Queue<TShowMessage> mMessage;

    private TShowMessage mCurMess;
    private long mBeginShowMessTick;


    private boolean mIsHardTest;
    public void setHardTest(boolean b) {
        this.mIsHardTest = b;
    }
    private Tex mTexHardTest;
    private TGtRect mRectHardTest;

    /**
     * A pending mcnet bitmap takes priority over the test canvas. The texture is recreated
     * whenever the bitmap size changes.
     */
    public void DrawFrame_HardTest(GL10 gl) {
        if(mBmpMcnet!=null) {
            drawBmpCanvasMcnet();
            return;
        }
        Bitmap bmp = mcsvr.getHardTestCanvas();
        if(bmp==null)
            return;

        mFrameNo++;
        setKeepSurface(false);

        if(mTexHardTest!=null) {
            if(mTexHardTest.imgw!=bmp.getWidth() || mTexHardTest.imgh!=bmp.getHeight()) {
                mTexHardTest.release();
                mTexHardTest = null;
            }
        }
        if(mTexHardTest==null) {
            mTexHardTest = new Tex();
            int texid = mEglHelper.createTextureId();
            mTexHardTest.setTexid(texid);
            mTexHardTest.imgw = bmp.getWidth();
            mTexHardTest.imgh = bmp.getHeight();
        }
        // A texture id of 0 means no texture was created, so nothing is drawn.
        if(mTexHardTest.texid==0)
            return;

        mEglHelper.updateTexture(mTexHardTest.texid,bmp);

        mRectHardTest.setWH(0,0,bmp.getWidth(),bmp.getHeight());
        mMcvRender.drawRect(mTexHardTest.texid, mRectHardTest, null, 0);
    }

    public void setMotion(boolean motion) {
        this.mIsMotion = motion;
    }

    boolean mIsMotion;

    private McvSoundBox mSoundBox;


    Bitmap mBmpMcnet;


}
