/*
 * Holds the settings and probed metadata of one video element: its source paths, size, duration,
 * trim ticks, UV window, blend effect and output rectangles. getVideoFile picks the path to play,
 * preferring file2 and falling back to file, and sets the isMp4 and isfile2 flags. checkVideoSize
 * reads those flags straight after calling it, then takes the size from a "[WxH]" tag in the path
 * or by probing the file, and a guard makes it run only once. refreshByItem copies probed
 * duration, size, rotation and icon in and derives playtime from the trim ticks. copyFrom
 * deep-copies the output rectangle list.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class McvVideoItem extends McvItem {
    public static final String FMT_UNKNOWN = "unknown";
    public static final int VE_NORMAL = 0;
    public static final int VE_ADD = 1;
    public static final int VE_GREEN = 2;
    public static final int VE_ALPHA_R = 3;
    public static final int VE_BLACK = 4;
    public static final int VE_GREEN_ADD = 8;

    public int videotype;                           //非0时不检查视频尺寸，为1时不用硬解
    public String file = "";                        //查询文件
    public String filevar = "";
    public float volume = 1.0f;                     //音量
    public TVideoState openstate = TVideoState.videoNull;  //打开状态
    public String file2 = "";                       //查询文件2
    public int videowidth0 = 0; //原始视频宽高
    public int videoheight0 = 0;                        //原始视频高
    public int videowidth = 0;                          //视频宽高
    public int videoheight = 0;                         //视频高
    public int videotime = 0;                           //视频时长
    public float u1 = 0, v1 = 0;                        //贴图位置 UV
    public float u2 = 1, v2 = 1;
    public long lastopentime = 0;                       //打开时间
    public int testfailcount = 0;                       //测试打开失败次数
    public boolean isOpening = false;                   //正在打开标志
    public int portrait = 0;//视频旋转：0 - 正常 1 - 顺时针90度 2 - 逆时针90度
    public int needplaytime = 0;//需要播放时间，以秒计
    public int repeatdelay = 0;//重复播放之间的间隔
    public int delayhide = 0;//延迟隐藏
    public int tilecount = 0;//平铺视频数
    public int addBackColor = 0;

    public ArrayList<TOutRect> outlist = null;

    public boolean isMp4 = false;
    public boolean isfile2 = false; //是否打开第二视频文件
    public String videoFmt = "";    //png / HEVC / unknown 等
    public String audioFmt = "";
    public int scaletype = 1;       //缩放类型
    public Bitmap bmpIcon = null;     //视频图标

    public int videoBeginTick = 0;
    public int videoEndTick = 0;
    public int videoOffsetTick = 0;
    public int cuttime2 = 0;

    public int effect = 0;//不同特效，0 - 无  1 - 加色  2 - 过滤背景色，绿色
    public float alpha = 1;//透明度，0 - 透明，1 - 不透明
    public int drawtag = 0; //渲染序号

    public int keycolor = 0;//指定抠图的颜色
    public float fadein = 0;
    public float fadeout = 0;

    VideoAni mVideoAni;
    float alpha0 = 1.f;

    McvVideoItem(McvObj parent, int type) {
        super(parent, type);
    }

    /**
     * Guard for checkVideoSize: 0 means not yet checked, and 1 or 2 make it return at once; 2 is
     * set before any probing, so an early return still counts as checked and the check is never
     * retried.
     */
    private int isCheckSize = 0;

    /**
     * Counts as started while the isOpening flag is set or while openstate is opened, opening or
     * under open test; videoNull and any other state count as not started.
     */
    public boolean isStarted() {
        return isOpening ||
                openstate == TVideoState.videoOpened ||
                openstate == TVideoState.videoOpening ||
                openstate == TVideoState.videoOpenTest;
    }

    /**
     * needplaytime is in seconds and videotime in milliseconds, so needplaytime 5 gives 5000; zero
     * or negative needplaytime falls back to videotime.
     */
    public int getPlaytimeMs() {
        if (needplaytime > 0) return needplaytime * 1000;
        return videotime;
    }

    /**
     * Besides returning the path, sets isfile2 and isMp4 from the chosen source. URL sources are
     * returned unchanged, local ones are resolved by parent.getMediaFile against the mcv
     * directory, and the result is "" when file2 and file are both empty.
     */
    public String getVideoFile() {
        isfile2 = false;
        String srcfile;
        String decodefile;
        if (file2 != null && file2.length() > 0) {
            srcfile = file2;
            isfile2 = true;
        } else {
            srcfile = file;
        }
        if (srcfile == null || srcfile.length() == 0) return "";

        isMp4 = sa.isMp4(srcfile);
        if (sa.isUrlFile(srcfile)) return srcfile;

        String rootdir = "";
        if (parent != null) {
            rootdir = parent.getMcv().getDir();
        }

        decodefile = parent.getMediaFile(srcfile, rootdir);
        // When file2 resolves to nothing, file is resolved instead, but isMp4 and isfile2 still
        // describe file2.
        if (decodefile.length() == 0 && isfile2)//当使用file2文件且不存在，则使用file
        {
            if (parent != null) {
                rootdir = parent.getMcv().getDir();
            }
            decodefile = parent.getMediaFile(file, rootdir);
        }
        return decodefile;
    }

    public void checkVideoSize() {
        if (isCheckSize != 0) return;

        // A nonzero videotype skips all size checks, as the field comment says.
        if (videotype != 0) {
            isCheckSize = 1;
            return;
        }

        // Set before the format and path checks so that the returns for a non-MP4 or empty path
        // still mark the check as done.
        isCheckSize = 2;
        String srcfile = getVideoFile();
        if (!isMp4) return;

        if (srcfile.length() == 0) return;

        sa.dbg("checkvideosize " + srcfile);

        //检查videowidth, 为0 ，则尝试 获取文件大小
        //检测 file中的 [1920x1080]

        if (!isfile2 && videowidth != 0) {
            // A stored size above 1920x1080 is checked against a probe. Rotation 90 or 270, or a
            // probed height equal to the stored width, only sets portrait and keeps the stored
            // size; otherwise the probed size replaces both the current and the original size.
            if (videowidth > 1920 || videoheight > 1080) {
                McFileUtils.TVideoFileInfo minfo = McFileUtils.getVideoInfo(srcfile);
                if (minfo != null) {
                    int videow = minfo.width;
                    int videoh = minfo.height;
                    if (minfo.rotation == 90) portrait = 1;
                    else if (minfo.rotation == 270) portrait = 2;//逆时针90度
                    else if (videoh == videowidth) portrait = 1;
                    else {
                        videowidth = minfo.width;
                        videoheight = minfo.height;
                        videowidth0 = videowidth;
                        videoheight0 = videoheight;
                    }
                }
            } else if (videoFmt.length() == 0 || videoFmt.equals("png")) {
                // Within range, the format is only filled in when it is empty or "png", and
                // becomes FMT_UNKNOWN's text when the probe gives nothing.
                String vfmt = McFileUtils.getVideoFmt(srcfile);
                if (vfmt == null || vfmt.length() == 0) videoFmt = "unknown";
                else videoFmt = vfmt;
            }
            isCheckSize = 1;
            return;
        }

        // Reads a size tag from the path: for "clip[1280x720].mp4" the brackets and the 'x' give
        // width 1280 and height 720. Non-numeric parts throw, the exception is swallowed and the
        // size stays as it was.
        int e = srcfile.lastIndexOf(']');
        int p = srcfile.lastIndexOf('[');
        int t = srcfile.indexOf('x', p);
        if (e >= 0 && p >= 0 && p < e && t > p && t < e) {
            try {
                videowidth = Integer.parseInt(srcfile.substring(p + 1, t));
                videoheight = Integer.parseInt(srcfile.substring(t + 1, e));
            } catch (Exception e1) {
            }
        } else {
            // With no tag, the probed size is stored whatever the rotation, and portrait is set
            // only for rotation 90 or 270.
            McFileUtils.TVideoFileInfo minfo = McFileUtils.getVideoInfo(srcfile);
            if (minfo != null) {
                int videow = minfo.width;
                int videoh = minfo.height;
                if (minfo.rotation == 90) portrait = 1;
                else if (minfo.rotation == 270) portrait = 2;//逆时针90度
                else if (parent != null) {
                    if (videow > videoh * 1.5) {
                        float ph = parent.height;
                        float pw = parent.width;
                    }
                }
                videowidth = videow;
                videoheight = videoh;
            }
        }
        isCheckSize = 1;
    }

    /**
     * Heights below 64, a 64-high frame at most 64 wide, and exactly 128x256 count as bad; for
     * example 64x64 is bad and 65x64 is not.
     */
    boolean isBadSize() //视频尺寸不正确
    {
        if (videoheight < 64) return true;
        else if (videoheight == 64 && videowidth <= 64) return true;
        else if (videowidth == 128 && videoheight == 256) return true;
        else
            return false;
    }

    @Override
    public String getSrcFile() {
        return file;
    }

    /**
     * The format is probed again only when the path changes; isMp4 is recomputed and openstate
     * goes back to videoNull, so isStarted is false unless isOpening is set.
     */
    @Override
    public void setSrcFile(String f) {
        if (file == null || !file.equals(f)) {
            videoFmt = McFileUtils.getVideoFmt(f);
        }
        file = f;
        isMp4 = sa.isMp4(file);
        openstate = TVideoState.videoNull;
    }

    @Override
    public TSrcType getSrcType() {
        return TSrcType.src_video;
    }

    /**
     * True when any UV coordinate differs from the full 0..1 square.
     */
    public boolean isSuv() {
        return !((u1 == 0) && (v1 == 0) && (u2 == 1) && (v2 == 1));
    }

    public float getVideoTimeSec() {
        return videotime * 0.001f;
    }

    public int getVideoTimeMs() {
        return videotime;
    }

    /**
     * Playtime in seconds comes from the trim ticks. With both ticks zero, cuttime2 is cut from
     * the end. With an end tick, for example begin 2000 and end 7000, it is 5.0. With only a begin
     * tick, for example begin 2000 and duration 10000, it is 8.0.
     */
    public void refreshByItem(McFileUtils.TVideoFileInfo item) {
        if (item != null) {
            //playtime
            if (videoEndTick == 0 && videoBeginTick == 0) {
                if (cuttime2 > 0)
                    this.playtime = (item.duration - cuttime2) * 0.001f;
                else
                    this.playtime = item.duration / 1000 + (item.duration % 1000) * 0.001f;
            } else if (videoEndTick != 0) {
                this.playtime = (videoEndTick - videoBeginTick) * 0.001f;
            } else
                this.playtime = (item.duration - videoBeginTick) * 0.001f;

            //videotime
            this.videotime = (int) item.duration;
            //width,height,portrait
            this.videowidth = item.width;
            this.videoheight = item.height;
            this.videowidth0 = videowidth;
            this.videoheight0 = videoheight;
            // Other rotations leave portrait at its previous value.
            if (item.rotation == 90) this.portrait = 1;
            if (item.rotation == 270) this.portrait = 2;
            this.bmpIcon = item.icon;
        }
    }

    /**
     * Maps an effect code to a blend mode value, for example VE_GREEN_ADD (8) gives 16; any
     * unlisted effect gives 0, like VE_NORMAL.
     */
    public int getBlendMode() {
        switch (effect) {
            case VE_NORMAL:
                return 0;
            case VE_ADD:
                return 2;
            case VE_GREEN:
                return 4;
            case VE_ALPHA_R:
                return 5;
            case VE_BLACK:
                return 8;
            case VE_GREEN_ADD:
                return 16;
        }

        return 0;
    }

    public int getVideoBeginTick() {
        return videoBeginTick;
    }

    public void setVideoBeginTick(int bt) {
        videoBeginTick = bt;
    }

    public int getVideoEndTick() {
        return videoEndTick;
    }

    public void setVideoEndTick(int t) {
        videoEndTick = t;
    }

    /**
     * Only a local MP4 with a known format and a videotype other than 1 qualifies; HEVC also needs
     * g.getPlayer().is70() to be true.
     */
    public boolean isSurpportMediaCodec() {
        if (!isMp4) return false;
        if (videoFmt.indexOf("hevc") >= 0 || videoFmt.indexOf("HEVC") >= 0) {
            if (g.getPlayer().is70() == false) {
                return false;
            }
        }
        if (videoFmt.equals(FMT_UNKNOWN)) return false;
        if (videotype == 1) return false;
        if (sa.isUrlFile(file)) return false;

        return true;
    }

    @Override
    public void copyFrom(McvItem a) {
        super.copyFrom(a);
        // This local named sa hides the sa helper for the rest of the method; the argument must be
        // an McvVideoItem or the cast throws ClassCastException.
        McvVideoItem sa = (McvVideoItem) a;
        file = sa.file;
        filevar = sa.filevar;
        volume = sa.volume;
        openstate = sa.openstate;
        file2 = sa.file2;
        videowidth0 = sa.videowidth0;
        videoheight0 = sa.videoheight0;
        videowidth = sa.videowidth;
        videoheight = sa.videoheight;
        videotime = sa.videotime;
        u1 = sa.u1;
        v1 = sa.v1;
        u2 = sa.u2;
        v2 = sa.v2;
        lastopentime = sa.lastopentime;
        testfailcount = sa.testfailcount;
        isOpening = sa.isOpening;
        portrait = sa.portrait;
        needplaytime = sa.needplaytime;
        repeatdelay = sa.repeatdelay;
        delayhide = sa.delayhide;
        tilecount = sa.tilecount;
        // Each output rectangle gets new rect and quad objects, so editing the copy's geometry
        // leaves the source untouched; mskobj strings are shared.
        outlist = null;
        if (sa.outlist != null) {
            outlist = new ArrayList<>();

            for (int i = 0; i < sa.outlist.size(); i++) {
                McvVideoItem.TOutRect ortm = new McvVideoItem.TOutRect();
                McvVideoItem.TOutRect ortm2 = sa.outlist.get(i);
                ortm.out = new TGtRect(ortm2.out);
                ortm.suv = new TGtRect(ortm2.suv);
                ortm.mskmode = ortm2.mskmode;
                ortm.mskobj = ortm2.mskobj;
                if (ortm2.suvquad != null)
                    ortm.suvquad = new TGtQuad(ortm2.suvquad);
                if (ortm2.outquad != null)
                    ortm.outquad = new TGtQuad(ortm2.outquad);
                outlist.add(ortm);
            }
        }

        videotype = sa.videotype;
        isMp4 = sa.isMp4;
        isfile2 = sa.isfile2;
        videoFmt = sa.videoFmt;
        audioFmt = sa.audioFmt;
        scaletype = sa.scaletype;
        bmpIcon = sa.bmpIcon;
        videoBeginTick = sa.videoBeginTick;
        videoEndTick = sa.videoEndTick;
        cuttime2 = sa.cuttime2;
        effect = sa.effect;
        alpha = sa.alpha;
    }

    @Override
    public void release() {
    }

    public static class TOutRect {
        public String mskobj = "";
        public String suvface = "";
        public int mskmode;
        public TGtRect out;//矩形框
        TGtRect out_uv;
        public TGtRect suv;
        public float angle;//旋转角度
        public TGtQuad outquad;//四点坐标
        TGtQuad outquad_uv;
        public TGtQuad suvquad;
        public TGt3DQuad out3dQuad = null;

        public int mulcolor = 0;
        public McvLayoutPara layoutPara;
        public TGt3DQuad shadowQuad = null;
        public int isbindParent = 0;

        /**
         * Stores the output shape relative to rect: with rect left 100, top 50, width 200 and
         * height 100, an out left of 150 becomes 0.25. The quad is used when present, otherwise
         * the plain rectangle.
         */
        void initOutUV(TGtRect rect) {
            if (rect == null) return;
            if (outquad != null) //使用4点坐标
            {
                if (outquad_uv == null) outquad_uv = new TGtQuad();
                outquad_uv.set(outquad);
                outquad_uv.move(-rect.left, -rect.top);
                outquad_uv.mul(1.0f / rect.width(), 1.0f / rect.height());
            } else {
                if (out_uv == null) out_uv = new TGtRect();
                out_uv.set(out);
                out_uv.move(-rect.left, -rect.top);
                out_uv.mul(1.0f / rect.width(), 1.0f / rect.height());
            }
        }

        /**
         * Reverses initOutUV for a new rect: uv left 0.25 in a rect at left 0, width 400 gives
         * 100. It needs an earlier initOutUV that took the same branch, since it reads outquad_uv
         * or out_uv.
         */
        void refreshOut(TGtRect rect) {
            if (this.outquad != null) //使用4点坐标
            {
                this.outquad.set(this.outquad_uv);
                this.outquad.mul(rect.width(), rect.height());
                this.outquad.move(rect.left, rect.top);
            } else {
                this.out.set(this.out_uv);
                this.out.mul(rect.width(), rect.height());
                this.out.move(rect.left, rect.top);
            }
        }
    }
}
