/*
 * Plays a keyframe animation for one drawn object: framelist holds keyframes in tick order, and
 * each settime call turns a page tick into a blended frame in curframe. start/init resets playback
 * state, creates the two working frames once and adjusts 3D keyframe positions (outline,
 * toward-eye, bezier control points); onAfterLoaded resolves paths, interpolated frames and the
 * tick-provider object. settime then maps the incoming tick to a local play tick, applies repeat
 * and end rules from the life control mode, fires command frames and publishes isFrameOk,
 * curframe, m_fk and bmp1/bmp2 for the renderer. Frame commands are counted per pass through
 * passCount, and the two resize methods rescale frame geometry when the target box changes.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class FrameAni
{
    /**
     * Maps four commands to lowercase names; acNull, and any value without a case, yields the
     * empty string.
     */
    public	static  String getAniCmdName(AniCmd o)
    {
        String rlt = "";
        switch(o)	{
            case acClear:rlt = "clear";break;
            case acReset:rlt = "reset";break;
            case acStart:rlt = "start";break;
            case acPageEnd:rlt = "pageend";break;
        }
        return rlt;
    }
    /**
     * Eased weight of curframe2 in the last blend, in [0,1] for every nonzero vmode; set to 0
     * whenever a single frame is shown, and returned by getCurFrameBlendWeight.
     */
    float 			m_fk;
    public FrameAni()
    {
        sa.dbg();
    }
    /**
     * Period used by getPeriod when no other source applies, in the same units as frame ticks.
     */
    public static int DEFAULT_PERIOD = 30000;
    /**
     * Rewritten by setDisplayFPS.
     */
    public static int FRAME_STEP_TICK = 25;

    /**
     * Chooses what owns the timing: the animation's own begintick/endtick/period0, its AniGroup
     * (aniT, repeat, keeplast) or the draw object (duration, repeat). setCtrlmode(int) indexes
     * this enum by ordinal, so reordering the constants changes how stored values are read.
     */
    public enum LifeCtrlMode
    {
        ctrlBySelf,
        ctrlByAniGroup,
        ctrlByDrawObj,
    };


    /**
     * With localTick, settime subtracts getBeginTick from the incoming tick; with pageTick the
     * incoming tick is used unchanged.
     */
    public enum FrameTickType
    {
        localTick,
        pageTick,
    };
    /**
     * Only consulted by settime when neither the draw object nor a non-null AniGroup controls the
     * animation, and by getPeriod under draw-object control. RepeatNull behaves like
     * RepeatOnceHide in settime. setRepeat(int) maps ordinals 0 to 3 onto these constants.
     */
    enum AniRepeatMode
    {
        RepeatNull,
        RepeatLoop,
        RepeatOnceHide,
        RepeatOnceKeep,
    }

    /**
     * Any value other than acNull makes settime set isFrameOk to 2 and return before a frame is
     * chosen.
     */
    public enum AniCmd
    {
        acNull,
        acClear,
        acReset,
        acStart,
        acPageEnd,
    };

    public int 			faceid;
    public  int 		id;
    public McvObj 			drawobj;
    public AniGroup 			anigroup;

    public int 			period0;
    /**
     * Result of settime: 0 when no frame applies (before the first frame or outside a segment), 1
     * when curframe holds a frame to draw, 2 for the hide cases (pending command, asHide segment,
     * or end of a non-repeating run whose last frame is not kept).
     */
    public int 			isFrameOk;
    public int 			xmlline;
    public int 			srctype;

    /**
     * Parsed from sanicmd by setAnicmd.
     */
    public AniCmd 			anicmd = AniCmd.acNull;
    public String 			sanicmd = "";
    public int 			anicmdtick;
    int 			anicmdtick0;

    /**
     * The value 3 makes init create Mcv3DFrame working frames and enables the 3D passes; those
     * passes, resize and onAfterLoaded then cast every frame to Mcv3DFrame.
     */
    public int 			frametype;
    /**
     * Factor applied to each frame's tick0 in refreshTickBySpeed and to period0.
     */
    public float 			playspeed = 1.0f;
    public TGtRect 		cutrect;
    public String 			editmode = "";
    public float 	dx;
    public float 	dy;


    /**
     * Name of a page object whose play time drives this animation; onAfterLoaded resolves it into
     * tick_obj1.
     */
    public String 			tick_obj = "";
    /**
     * The value 2 makes checkVtick add the computed offset to each frame's existing tick instead
     * of replacing it.
     */
    public int 			tickmode;
    /**
     * When positive, checkVtick uses it as vtickPass instead of deriving one from the largest
     * vtick.
     */
    public int 			vpass;

    FrameTickType 		ticktype = FrameTickType.localTick;
    LifeCtrlMode 		ctrlmode = LifeCtrlMode.ctrlBySelf;
    boolean			isXmlCtrlMode;

    /**
     * When begintick and endtick are both 0 they count as unset, and getBeginTick and getEndTick
     * fall back to the first and last frame ticks.
     */
    private int 			begintick;
    private int 			endtick;
    /**
     * Local play time from the last settime, after the repeat wrap.
     */
    private int 			playtick;

    boolean 		mIsAniHide;
    boolean 		enable = true;

    float 			dleft;
    float 			dtop;

    /**
     * Default: play once and hide at the end.
     */
    private AniRepeatMode repeat = AniRepeatMode.RepeatOnceHide;

    private boolean isStart;

    private int 			elpasetime;

    /**
     * Frames added with a negative vtick are kept in ascending tick order by addFrame; settime's
     * backward search relies on this order.
     */
    public List<McvImageFrame> 			framelist = new ArrayList<>();
    /**
     * Working copies created once in init; settime overwrites curframe and curframe2 with copies
     * of the two surrounding keyframes, and curframe then holds the blended result.
     */
    private McvImageFrame 			curframe;
    private McvImageFrame 			curframe2;
    private Bitmap 			bmp1;
    private Bitmap 			bmp2;
    /**
     * Ensures onEnd runs once at the end of a non-repeating play; cleared again whenever settime
     * lands inside a middle segment.
     */
    private boolean 			isFinish;


    /**
     * Non-zero means position and size are animated; the first change away from 0 seeds every
     * frame's rectangle.
     */
    private int 			isAniPos;
    boolean 		isAniSize;
    private boolean 		isAniRot;
    /**
     * Bit flags read by isPos3 (1), isRot3 (2), isScale3 (4) and isMsize (8).
     */
    private int 			move3d;
    private float 		width0;
    private float 		height0;

    private boolean 		isNeedStart;

    private boolean  		isAniScale;
    private int 			timeMode;
    private boolean 		isAlpha;
    private boolean 		isSuv;
    private boolean 		isAniFontColor;
    private boolean 		isAniBackColor;
    private boolean 		isAniFontSize;
    private boolean 		isCutRect;
    boolean 		isVolume;

    McvObj 			tick_obj1;
    private boolean 		isAniExtColor;


    /**
     * Index of the keyframe at or before playtick, or -1 before any frame was chosen.
     */
    public int curframeidx = -1;
    int 			lastCheckTime = -1;
    /**
     * Incremented by each onEnd. Command frames record the pass in which they fired, so each
     * command runs at most once per pass.
     */
    private int 			passCount;
    /**
     * Set to 1 to make settime call checkVtick; a successful checkVtick sets it to 2 so the
     * conversion runs only once.
     */
    int 			vtickstate;
    /**
     * Number of tick-provider repeats in one cycle, used as the modulus for the provider's repeat
     * ID in settime; checkVtick never leaves it at 0.
     */
    int 			vtickPass = 1;
    private boolean 			mIsPlayEnd;
    private boolean 			mIsInit;

    /**
     * Previous playtick; a smaller new playtick means the time wrapped or moved backwards.
     */
    private int                             lastPlayTick;

    /**
     * Set in onEnd from sa.GetTickCount().
     */
    long                aniEndTick;



    public boolean IsStart()
    {
        return isStart;
    }

    /**
     * Same as addFrame(o, false), so a frame whose tick is earlier than the last one is refused.
     */
    public boolean addFrame(McvImageFrame o)
    {
        return addFrame(o, false);
    }
    /**
     * Only frames with a negative vtick are checked against the order, because frames with a vtick
     * get their tick later in checkVtick. Without bUseRightTick a frame earlier than the last one
     * is refused with false; with it the frame goes before the first frame with a larger tick, so
     * equal ticks land after existing ones. Example: ticks 0, 500, 1000 and a new frame at 700
     * with the flag is inserted at index 2. The insert path returns before the hide adjustment
     * below.
     */
    public boolean addFrame(McvImageFrame frame, boolean bUseRightTick)
    {
        if (bUseRightTick == false)
        {
            if (framelist.size() > 0 && frame.vtick < 0)
            {
                if (frame.tick < framelist.get(framelist.size() - 1).tick)
                {
                    return false;
                }
            }
        }
        else
        {
            if (framelist.size() > 0 && frame.vtick < 0)
            {
                if (frame.tick < framelist.get(framelist.size() - 1).tick)
                {
                    //search...
                    for (int i = 0;i < framelist.size(); i++)
                    {
                        McvImageFrame existframe = framelist.get(i);
                        if (frame.tick < existframe.tick)
                        {
                            framelist.add(i,frame);
                            return true;
                        }
                    }
                    return false;
                }
            }
        }



        // A hide flag that the last frame carries in state but not in state0 is cleared when
        // another frame is appended after it, so such a hide only stays on the final frame.
        if (framelist.size() > 0)
        {
            McvImageFrame pre_frame = getLastFrame();
            if (pre_frame.state.is(McvImageFrame.PlayState.asHide) &&
                    pre_frame.state0.is(McvImageFrame.PlayState.asHide) == false)
            {
                pre_frame.state.cls(McvImageFrame.PlayState.asHide);
            }
        }
        framelist.add(frame);
        return true;

    }
    /**
     * Matches by reference, not by equal content, and removes only the first occurrence; returns
     * false when the frame is not in the list.
     */
    public boolean delFrame(McvImageFrame frame)
    {
        for (int i = 0;i < framelist.size(); i++)
        {
            McvImageFrame tmpframe = framelist.get(i);
            if (tmpframe == frame)
            {
                framelist.remove(i);
                return true;
            }
        }
        return false;
    }
    public void start()
    {
        init();
    }
    /**
     * Resets playback so the next settime restarts from zero through isNeedStart. The working
     * frames are created only on the first call, so their type follows frametype at that moment.
     * The three 3D passes run in order: outline, toward-eye, then bezier, which reads positions
     * the first two may have changed.
     */
    void init()
    {
        mIsInit = true;
        isNeedStart = true;
        mIsPlayEnd = false;
        enable = true;
        lastCheckTime = -1;
        passCount = 0;
        lastPlayTick = 0;
        if (curframe == null)
        {
            if (frametype == 3)
            {
                curframe = new Mcv3DFrame(this);
                curframe2 = new Mcv3DFrame(this);
            }
            else
            {
                curframe = new McvImageFrame(this);
                curframe2 = new McvImageFrame(this);
            }
        }
        for (int i = 0;i < framelist.size(); i++)
        {
            framelist.get(i).init();
        }
        initOutlinePos();

        initToEyePos();
        initBezier();


    }
    /**
     * For 3D frames after the first whose spara contains "outline=", computes a corrected position
     * on the outline from the previous frame's position. Each frame is handled once
     * (isInitOutline), and only for BOXTYPE_MCCNR boxes drawn by an Mc3DBox.
     */
    void initOutlinePos()	//在播放盒子动画初始化完成后,修正vbox外线上插值点(在正式开始动画之前)
    {
        TGtPos aptemp[];
        aptemp = null;

        for (int i = 0; i < framelist.size(); i++)
        {
            if (i <= 0) continue;
            if (framelist.get(i).spara.contains("outline=") == false)
            {
                continue;
            }

            // Checked before the casts below, which need Mcv3DFrame entries.
            if (frametype != 3) continue;
            Mcv3DFrame	frame = (Mcv3DFrame)framelist.get(i);
            Mcv3DFrame	pre_frame = (Mcv3DFrame)framelist.get(i-1);
            if (frame.isInitOutline) continue;
            frame.isInitOutline = true;
            if (McBoxMgr.mcboxtype != McBoxMgr.BOXTYPE_MCCNR) continue;
            if (this.drawobj == null) continue;
            {
                if (this.drawobj.objtype.equals("Mc3DBox") == false) continue;
                Mcv3DItem	item = (Mcv3DItem)this.drawobj.getItem(0);
                String outline_para = UDPHelper.getValue(frame.spara, "outline");
                float len = sm.getLength(pre_frame.pos, frame.pos);
                // If sm.getLength returns 0 for the previous frame, the frame two places back is
                // used instead.
                if (len == 0 && i >= 2)
                {
                    pre_frame = (Mcv3DFrame)framelist.get(i-2);
                    len = sm.getLength(pre_frame.pos, frame.pos);
                }
                if (len <= 0) continue;

                TGtPos newpos = new TGtPos();
                if (g.getMcBoxMgr().calcOutlinePosOfVBox(item,outline_para,pre_frame.pos,frame.pos,newpos))
                {
                    if (aptemp == null)
                    {
                        aptemp = new TGtPos[framelist.size()];
                    }
                    aptemp[i] = newpos;

                }
            }
        }
        // New positions are applied only after the loop, so each calculation above reads the
        // neighbours' original positions rather than already corrected ones.
        if (aptemp != null)
        {
            for (int i = 0; i < framelist.size(); i++)
            {
                if (aptemp[i] == null) continue;
                Mcv3DFrame frame = (Mcv3DFrame)framelist.get(i);
                frame.pos.set(aptemp[i]);
            }
        }
    }
    /**
     * For 3D frames whose spara contains "toeye=", moves the frame in front of the camera: from
     * camera.eye along the unit direction toward lookat, by a distance taken from "near" or
     * "nearweight". The result is mapped into the layer's box and an optional "offset" is added.
     * With no camera the method returns, leaving the remaining frames untouched.
     */
    void initToEyePos()
    {
        if (frametype != 3) return;
        if (g.getPlayer().isMcBox1() == false) return;

        Mcv3DLayer layer = null;
        if (this.drawobj != null)
        {
            layer = this.drawobj.parent3DLayer;
        }

        for (int i = 0;i < framelist.size(); i++)
        {
            if (framelist.get(i).spara.contains("toeye=") == false)
            {
                continue;
            }

            Mcv3DFrame frame = (Mcv3DFrame)framelist.get(i);
            TGtCamera camera = g.getPlayer().getMcvRender().getCamera();
            if (camera == null) return;
            // beginGetP and endGetP bracket each iteration; the early return on a missing camera
            // comes before beginGetP, so the pair stays matched.
            sm.beginGetP();
            TGtPos eye = sm.getP();
            eye.set(camera.eye);
            TGtPos lookat = sm.getP();
            lookat.set(camera.lookat);
            TGtPos dir = sm.getP();
            dir.setSub(lookat,eye);
            dir.normalize();
            TGtPos newpos = sm.getP();
            TGtPos offset = sm.getP();

            float distance = UDPHelper.getFloat(frame.spara, "near");
            // When "near" is 0, "nearweight" scales sm.getLength(eye, lookat): a value of 10 with
            // weight 0.5 gives distance 5. If both are 0 the distance stays 0 and the frame lands
            // on the eye position.
            if (distance == 0)
            {
                float weight = UDPHelper.getFloat(frame.spara, "nearweight");
                if (weight > 0)
                {
                    //nearweight按比例给出距离
                    distance = sm.getLength(eye, lookat) * weight;
                }
            }
            else	{
                if (layer != null && layer.vsize != null)
                {
                    // An explicit "near" is in box units and is scaled by the layer's vsize with
                    // the "min" rule; a nearweight distance is not scaled.
                    float scale = McBoxMgr.resizeScaleByVSize(1,layer.vsize,"min");
                    distance *= scale;
                }
            }
            newpos.set(eye);
            newpos.add(dir, distance);
            if (layer != null && layer.vsize != null)
            {
                McBoxMgr.getVBoxPos(newpos,newpos,layer.vsize,layer.vpos);
            }

            TGtPos offset_para = UDPHelper.getGtPos(frame.spara, "offset");
            if (offset_para != null)
            {
                offset.set(offset_para);
                if (layer != null && layer.vsize != null)
                {
                    McBoxMgr.resizeScaleByVSize(offset,layer.vsize,"min");
                }
                newpos.add(offset);
            }

            frame.pos.set(newpos);

            sm.endGetP();
        }
    }

    /**
     * For 3D frames from index 1 up to the third-to-last whose spara contains "bezier" and which
     * have no cpos yet, derives a control point from the previous frame. Frames given a cpos here
     * become the previous frame of the next one, so a chain of bezier frames takes the second
     * formula from its second frame on.
     */
    void initBezier()
    {
        if (frametype != 3) return;
        if (g.getPlayer().isMcBox1() == false) return;


        if(drawobj != null)	{
            Mcv3DLayer layer = drawobj.parent3DLayer;
        }
        sm.beginGetP();
        TGtPos a12 = sm.getP();
        TGtPos temp = sm.getP();
        // The loop stops before the last two frames, so next_frame always exists.
        for (int i = 1;i < framelist.size() - 2; i++)
        {
            if (framelist.get(i).spara.contains("bezier") == false)
            {
                continue;
            }

            Mcv3DFrame frame = (Mcv3DFrame)framelist.get(i);
            if(frame.cpos != null)
                continue;

            Mcv3DFrame pre_frame = (Mcv3DFrame)framelist.get(i-1);
            Mcv3DFrame next_frame = (Mcv3DFrame)framelist.get(i+1);
            float len = sm.getLength(frame.pos, next_frame.pos);

            float len_pre = sm.getLength(frame.pos,pre_frame.pos);
            // A previous frame with sm.getLength 0 is replaced by the nearest earlier frame with a
            // non-zero value; if none exists the frame gets no control point.
            if(len_pre == 0)	{
                for(int j=i-2; j>=0; j--)	{
                    pre_frame = (Mcv3DFrame)framelist.get(j);
                    len_pre = sm.getLength(frame.pos,pre_frame.pos);
                    if(len_pre > 0) break;
                }
                if(len_pre == 0)	{
                    sa.ps("BAD FAME1 tick=%d for bezier",frame.tick);
                    continue;
                }
            }

            // Without a previous control point, cpos is pre_frame.pos plus 1.3 times the step from
            // pre_frame to frame: with pre at 0 and frame at 10 on one axis it lands at 13.
            if(pre_frame.cpos == null)	{
                temp.setSub(frame.pos, pre_frame.pos);
                temp.mul(1.3f);
                a12.setAdd(pre_frame.pos, temp);

                frame.cpos = new TGtPos(a12);
            }	else
            {
                // With a previous control point, cpos continues the incoming direction past
                // frame.pos by 0.3 times the sm.getLength value toward the next frame; when that
                // value is 0 no cpos is set.
                if(len != 0)	{
                    temp.setSub( frame.pos, pre_frame.pos );
                    temp.normalize();
                    temp.mul(len*0.3f);
                    a12.setAdd(frame.pos, temp);
                    frame.cpos = new TGtPos(a12);
                }
            }
        }
        sm.endGetP();

    }

    /**
     * Main per-tick step: converts the incoming tick to a local play tick, picks the surrounding
     * keyframes and blends them into curframe, setting isFrameOk, m_fk and the bitmaps.
     */
    public void settime(int nplaytick)	{
        // The first call runs init lazily, but not during shadow-map creation, so that pass does
        // not consume the initialisation.
        if(mIsInit == false)	{
            //生成阴影贴图期间不初始化
            if(g.getPlayer().getMcvRender().isInCreateShadowMap())	{
                return;
            }
            init();
        }

        // Ticks given as fractions of the provider's play time are converted once, on the first
        // call after vtickstate was set to 1.
        if(vtickstate == 1)	{
            checkVtick();
        }

        //有tick_obj时按其播放时间计时
        int objplaytick = nplaytick;
        // The provider's repeat count modulo vtickPass selects which cycle is playing. Example:
        // play time 4000, repeat ID 5, vtickPass 2 and provider tick 1500 give vid 1 and
        // objplaytick 5500. Providers other than a McVideoBox with a texture always give vid 0.
        if(tick_obj1 != null)	{
            int vid = 0;
            if(tick_obj1.objtype.equals("McVideoBox"))	{
                McvVideoBox videoobj = (McvVideoBox)tick_obj1;
                if(videoobj.mVideoTexture != null)	{
                    vid = (int)videoobj.mVideoTexture.getRepeatID() % vtickPass;
                }
            }
            objplaytick = vid*tick_obj1.getPlayTimeMs() + tick_obj1.getPlayTick();
        }


        int nTimedelay = (ticktype == FrameTickType.localTick)?getBeginTick():0;
        int localplaytick = objplaytick - nTimedelay;


        if(g.getPlayer().isDebugAni())
            sa.ps("[%d]ani %s settime, page=%d tick0=%d local=%d", g.getFrameNo(), getName(), nplaytick,getTick0(nplaytick),localplaytick);


        int period_tick = getPeriod();

        // The provider's repeat delay extends the period, so a wrap happens only after that delay.
        if(tick_obj1 != null)	{
            period_tick += tick_obj1.getRepeatDelay();
        }

        // Marks the end once the local tick reaches the duration, or the period when the duration
        // is 0; settime never clears the flag, only init does.
        int vtotaltime = getDuration();
        if(vtotaltime != 0)	{
            if(localplaytick >= vtotaltime)	{
                mIsPlayEnd = true;
            }
        }	else	{
            if(period_tick != 0)	{
                if(localplaytick >= period_tick)	{
                    mIsPlayEnd = true;
                }
            }
        }




        int nTicks = localplaytick;

        // Runs once after each init.
        if (isNeedStart)
        {
            isNeedStart = false;
            elpasetime = 0;
            playtick = 0;
            isFinish = false;
        }


        if(anicmd != AniCmd.acNull)	{
            isFrameOk = 2;
            return;
        }
        if(framelist.size() == 0) { return;}

        if (IsStart() == false)
        {
            isStart = true;
        }

        // A zero period or a single frame shows frame 0 unblended.
        if(period_tick == 0 ||  framelist.size() == 1)	{
            setCurFrame(0);
            m_fk = 0;
            this.curframe.isNeedSetAni = (curframe.objani.atype != McvImageFrame.ATYPE_NULL);
            return;
        }

        // Derives repeat and end behaviour from the control mode; under AniGroup control with a
        // null anigroup the own repeat mode is used instead.
        boolean bNeedCtrlByDrawObj = false;
        boolean bRepeat = false;
        boolean bFrameLastShowOnEnd = false;
        if(ctrlmode == LifeCtrlMode.ctrlByDrawObj)
        {
            bNeedCtrlByDrawObj = true;
            bRepeat = drawobj.isRepeat();
            bFrameLastShowOnEnd = true;
        }	else if(ctrlmode == LifeCtrlMode.ctrlByAniGroup && anigroup != null)	{
            bRepeat = anigroup.repeat != 0;
            bFrameLastShowOnEnd = anigroup.keeplast == 0;
        }else {
            if(repeat == AniRepeatMode.RepeatLoop)	 {
                bRepeat = true;
                bFrameLastShowOnEnd = true;
            }
            else if(repeat == AniRepeatMode.RepeatOnceHide)
            {
                bRepeat = false;
                bFrameLastShowOnEnd = true;
            }
            else if(repeat == AniRepeatMode.RepeatOnceKeep)
            {
                bRepeat = false;
                bFrameLastShowOnEnd = false;
            }
            else if(repeat == AniRepeatMode.RepeatNull)
            {
                bRepeat = false;
                bFrameLastShowOnEnd = true;
            }
        }

        // Repeating animations wrap: period 2000 and local tick 4500 give playtick 500.
        if (bRepeat && period_tick != 0)
        {
            playtick = localplaytick % period_tick;
        }
        else
        {
            playtick = localplaytick;
        }
        // onEnd also fires pending end commands and advances passCount, which re-arms all command
        // frames for the next pass.
        if(playtick < lastPlayTick)	{		//当playtick小于最后一个Tick时 重置状态(等同于原来节点播放结束)
            onEnd();
        }
        lastPlayTick = playtick;

        // Scans backwards for the last non-command frame at or before playtick (prei) and the
        // non-command frame after it (nexti). Example: ticks 0, 1000, 2000 and playtick 1300 give
        // prei 1 and nexti 2.
        int prei = -1;
        int nexti = this.framelist.size() - 1;

        for (int i = this.framelist.size() - 1;i >= 0; i--) {
            McvImageFrame pframe = this.framelist.get(i);
            // A command frame fires once per pass when playtick is within 50 of its tick. Command
            // frames below prei are not visited in this call because the scan stops there.
            if(pframe.state.is(McvImageFrame.PlayState.asCmd))	{
                if(playtick + 50 >= pframe.tick && pframe.lastActionPassCount != passCount)	{
                    pframe.lastActionPassCount = passCount;
                    sa.dbg("do framecmd by lastframe playtick=%d",playtick);
                    onFrameCmd(pframe);
                }
            }else
            {
                if (playtick >= pframe.tick)
                {
                    prei = i;
                    break;
                }
                nexti = i;
            }
        }

        // Before the first keyframe, draw-object control still shows frame 0 once the local tick
        // is non-negative; otherwise nothing is drawn.
        if (prei < 0)	//没到第一帧
        {
            if(bNeedCtrlByDrawObj && localplaytick >= 0)	{
                this.isFrameOk = 1;
                m_fk = 0;
                setCurFrame(0);
            }else	{
                this.isFrameOk = 0;
            }
            return ;
        };




        // At the last keyframe the frame is shown as is. A non-repeating run past getEndTick
        // (compared with the unwrapped local tick) ends once and hides if the mode says so. A
        // repeating run hides only when the last frame is asHide and playtick is past it.
        if (prei == this.framelist.size() - 1)	{//已到最后一帧
            setCurFrame(prei);
            if(bRepeat == false)	{
                if (nTicks > getEndTick()) {
                    if(isFinish == false)	{
                        onEnd();
                    }
                    if(bFrameLastShowOnEnd)	{
                        isFrameOk = 2;
                    }

                }
            }

            else if(this.curframe.state.is(McvImageFrame.PlayState.asHide) && playtick > this.curframe.tick)	{
                isFrameOk = 2;
            }
            return;
        }
        isFinish = false;
        curframeidx = prei;
        McvImageFrame aniframe1 = this.framelist.get(prei);
        McvImageFrame aniframe2 = this.framelist.get(nexti);

        // Both keyframes are copied into the working frames, so blending never changes the frames
        // in framelist.
        aniframe1.copyTo(this.curframe);
        aniframe2.copyTo(this.curframe2);
        isFrameOk = 1;
        // Offsets inside the segment: curframe at 1000, curframe2 at 2000 and playtick 1300 give
        // 300 of 1000, so k = 0.3.
        int playticktemp = playtick  - this.curframe.tick;
        int stepticktemp = this.curframe2.tick - this.curframe.tick;


        // A next frame earlier than the current one, or a playtick past it, leaves nothing to draw
        // for this segment.
        if (stepticktemp >= 0 && playticktemp <= stepticktemp)
        {
            if(stepticktemp > 0)	{
                float k = ((float)playticktemp) / (stepticktemp);
                if(id == 12) sa.brk();
                // asKeep holds the start values for the whole segment, asHide hides it, and
                // asReset on the next frame also holds k at 0; in each case k only reaches 1 at
                // the segment end.
                if(this.curframe.state.is(McvImageFrame.PlayState.asKeep) && k < 1.0f)  { k = 0;}
                if(this.curframe.state.is(McvImageFrame.PlayState.asHide) && k < 1.0f)  { isFrameOk = 2;}

                if(this.curframe2.state.is(McvImageFrame.PlayState.asReset)  && k < 1.0f) { k = 0;}

                // The eased weight then mixes the two copies as curframe*(1-rk) + curframe2*rk: rk
                // 0.3 between left 100 and 200 gives 130.
                float rk = calcVMode(k, this.curframe.vmode, this.curframe.vr1);
                m_fk = rk;
                curframe2.mul(rk);
                this.curframe.mul(1 - rk);
                this.curframe.add(this.curframe2);

                // The clip rectangle is blended only when both keyframes have one; otherwise
                // curframe keeps its own.
                if(this.curframe.cutrect != null && this.curframe2.cutrect != null)	{
                    this.curframe.cutrect.mul(1-rk, 1-rk);
                    this.curframe2.cutrect.mul(rk,rk);
                    this.curframe.cutrect.add(this.curframe2.cutrect);
                }

                if(this.curframe.objani.atype != McvImageFrame.ATYPE_NULL)	{
                    sa.dbg();
                }
                // The two keyframe bitmaps are exposed separately, together with m_fk, for the
                // reader to mix.
                bmp1 = this.curframe.bmp;
                bmp2 = this.curframe2.bmp;

                refreshCurFrameAni();
            }
            else	{
                // Two keyframes at the same tick form a zero-length segment, so the later one is
                // shown directly.
                setCurFrame(prei + 1);
            }
        }
        else
        {
            isFrameOk = 0;
        }
    }
    /**
     * Copies keyframe idx into curframe and uses its bitmap for both slots. A negative index
     * leaves curframe unchanged and clears both bitmaps; isFrameOk becomes 1 in both cases.
     */
    private void setCurFrame(int idx)
    {
        this.curframeidx = idx;
        if(idx >= 0)	{
            framelist.get(idx).copyTo(this.curframe);
            bmp1 = curframe.bmp;
            bmp2 = curframe.bmp;
        }	else	{
            bmp1 = null;
            bmp2 = null;
        }
        isFrameOk = 1;
        refreshCurFrameAni();
    }
    void refreshCurFrameAni()
    {
        // The frame needs its object animation applied when it has an animation type or a positive
        // animation ID.
        curframe.isNeedSetAni = (curframe.objani.atype != McvImageFrame.ATYPE_NULL) || (curframe.objani.aid > 0);
    }
    public McvImageFrame getCurFrame()	{ return this.curframe;};
    /**
     * Returns the following keyframe from framelist (not the blended copy), the current one when
     * it is last, or null when curframeidx is out of range.
     */
    public McvImageFrame getCurFrame2()
    {
        if(curframeidx >= 0 && curframeidx < framelist.size())
        {
            if(curframeidx + 1 >= framelist.size())
            {
                return getFrame(curframeidx);
            }
            else	{
                return getFrame(curframeidx+1);
            }
        }	else	{
            return null;
        }
    }
    public McvImageFrame getCurFrame1()
    {
        if(curframeidx >= 0 && curframeidx < framelist.size())
        {
            return getFrame(curframeidx);
        }	else	{
            return null;
        }
    }
    public float getCurFrameBlendWeight()	{	return m_fk;};
    public Bitmap getBmp1(){return bmp1;}
    public Bitmap getBmp2(){return bmp2;}
    public int getFrameCount() {return this.framelist.size();}
    /**
     * Returns null for any index outside the list.
     */
    public McvImageFrame getFrame(int i){if (this.framelist.size() > i && i >= 0) return this.framelist.get(i); return null;}


    /**
     * When position animation is first turned on from 0 and an object is attached, every frame's
     * rectangle is reset to the object's initial left0/top0/width0/height0. Changing between two
     * non-zero values keeps the frames as they are.
     */
    public void setAniPos(int value)
    {
        if (this.isAniPos == value) return;

        //记录初始位置
        if (isAniPos == 0 && this.drawobj != null)
        {
            for (int i = 0;i < this.framelist.size(); i++)
            {
                this.framelist.get(i).left = (this.drawobj.left0);
                this.framelist.get(i).top = (this.drawobj.top0);
                this.framelist.get(i).width = (this.drawobj.width0);
                this.framelist.get(i).height = (this.drawobj.height0);
            }
        }
        isAniPos = value;
    }
    public int getAniPos() {return isAniPos;}

    public boolean isMove3D() {return move3d != 0;}
    public int getMove3D() {return move3d;}
    public void setMove3D(int value) {move3d = value;}
    public boolean isPos3() {return ((move3d & 1)!=0);}
    public boolean isRot3() {return ((move3d & 2)!=0);}
    public boolean isScale3() {return ((move3d & 4)!=0);}
    public boolean isMsize() {return ((move3d & 8)!=0);}
    /**
     * When the flag is first turned on, every frame's angle is set to the object's initial angle;
     * this path reads drawobj, so the object must be attached before enabling it while frames
     * exist.
     */
    public void setAniRot(boolean value)
    {
        if (this.isAniRot == value) return;

        if (this.isAniRot == false) //记录初始角度
        {
            for (int i = 0;i < this.framelist.size(); i++)
            {
                this.framelist.get(i).angle = (this.drawobj.getAngle0());
            }
        }
        isAniRot = value;
    }
    public boolean IsAniRot() {return isAniRot;}
    public  void setAniScale(boolean value)
    {
        if (this.isAniScale == value) return;
        isAniScale = value;
    }
    public boolean IsAniScale(){ return this.isAniScale;}

    public float getWidth0(){return this.width0;}
    public void setWidth0(float pwidth0){this.width0 = pwidth0;}
    public float getHeight0(){return this.height0;}
    public void setHeight0(float pheight0){this.height0 = pheight0;}

    public void setTimeMode(int value){timeMode = value;}

    /**
     * Only valid when the animation controls itself: endtick becomes begintick plus the value, so
     * begintick 1000 and 3000 give endtick 4000 and getDuration 3000. Other modes leave the ticks
     * unchanged.
     */
    public void setDuration(int value)
    {
        if(this.ctrlmode == LifeCtrlMode.ctrlBySelf)	{
            endtick = begintick + value;
            return;
        }
        sa.ps("ERROR set duration, ani isctrl by "+this.ctrlmode);
    }


    McvImageFrame getFirstFrame() {
        if(framelist == null || framelist.size() == 0)	{
            return null;
        }
        return framelist.get(0);
    }

    McvImageFrame getLastFrame()
    {	if(framelist==null || framelist.size() == 0)	{
        return null;
    }	else	{
        return framelist.get(framelist.size() - 1);
    }
    }

    public boolean IsAlpha()
    {
        return isAlpha;
    }
    public void setIsAlpha(boolean value)
    {
        isAlpha = value;
    }


    public boolean IsSUV()
    {
        return this.isSuv;
    }
    public void setIsSUV(boolean ispicsuv)
    {
        this.isSuv = ispicsuv;
    }





    public int getBeginTick0(){	return begintick;}
    public int getEndTick0() { return endtick;}
    /**
     * Priority: the draw object's begin tick under object control, then the first frame's tick
     * when both own ticks are unset, then begintick.
     */
    public int getBeginTick()	{
        if(drawobj != null && isCtrlByObj()){
            return drawobj.getBegintick();
        }
        if (begintick == 0 && endtick == 0)
        {
            if (this.framelist.size() > 0)
                return this.framelist.get(0).tick;
            else
                return 0;
        }

        return begintick;
    }
    /**
     * Priority differs from getBeginTick: any explicit own tick wins first, then the draw object
     * under object control, then the last frame's tick, then 0.
     */
    public int getEndTick() {
        if (begintick != 0 || endtick != 0)	{
            return endtick;
        }
        if(drawobj != null && isCtrlByObj()){
            return drawobj.getEndtick();
        }
        if (this.framelist.size() > 0)	{
            return this.framelist.get(this.framelist.size() - 1).tick;
        }
        return 0;
    }

    public void setBeginTick(int value){ begintick = value;};
    public void setEndTick(int value){ endtick = value;}


    /**
     * Turns on each animation flag whose property differs between the frame and the object; flags
     * are only ever turned on here. The setters seed frames from the field drawobj, not from the
     * parameter.
     */
    public void refreshAniSetting(McvImageFrame pframe, McvObj drawobj)
    {
        if (pframe.left != drawobj.left ||
                pframe.top != drawobj.top ||
                pframe.width != drawobj.width ||
                pframe.height != drawobj.height)
        {
            setAniPos(1);
        }
        if (pframe.angle != drawobj.angle)
            setAniRot(true);
        if (pframe.alpha != drawobj.alpha)
            isAlpha = true;
        if (pframe.fontcolor.getColor() != drawobj.getFontColorForAni())
        {
            setAniFontColor(true);
        }
        if (pframe.backcolor.getColor() != drawobj.getBackColorForAni())
        {
            setAniBackColor(true);
        }
    }
    /**
     * Turns on the animation flags for every property the attached object marks as edited; does
     * nothing without an object.
     */
    public void refreshAniSetting()
    {
        if (drawobj == null) return;
        if (drawobj.isEditTag(McvObj.edit_pos))
        {
            setAniPos(1);
        }
        if (drawobj.isEditTag(McvObj.edit_angle))
            setAniRot(true);
        if (drawobj.isEditTag(McvObj.edit_alpha))
            isAlpha = true;
        if (drawobj.isEditTag(McvObj.edit_fontcolor))
            setAniFontColor(true);
        if (drawobj.isEditTag(McvObj.edit_fontsize))
            setAniFontSize(true);
        if (drawobj.isEditTag(McvObj.edit_backcolor))
            setAniBackColor(true);
        if (drawobj.isEditTag(McvObj.edit_extcolor))
            setAniExtColor(true);
    }




    /**
     * Converts an absolute tick to one relative to getBeginTick and returns the first frame within
     * danchor of it. Example: begin 1000, tag 1520 and danchor 30 give 520, which matches a frame
     * at 500.
     */
    public McvImageFrame findFrameAt(int tag, int danchor)
    {
        int vtag = 0;
        vtag = tag - getBeginTick();
        for (int i = 0; i < framelist.size(); i++)	{
            McvImageFrame frame = framelist.get(i);
            if (vtag - frame.tick >= -danchor && vtag - frame.tick <= danchor)
                return frame;
        }
        return null;
    }


    /** 是否渐变字体颜色 */
    public void setAniFontColor(boolean value)
    {
        if (this.isAniFontColor == value) return;
        // On the first switch from off, every frame takes the object's current font colour, so
        // frames start from the object's own value.
        if (this.isAniFontColor == false &&  this.drawobj != null)	{
            for(int i=0;i<framelist.size(); i++)	{
                framelist.get(i).fontcolor.set(this.drawobj.getFontColorForAni());
            }
        }
        this.isAniFontColor = value;
    }
    public boolean IsAniFontColor(){return this.isAniFontColor;}

    /** 是否渐变背景颜色 */
    public void setAniBackColor(boolean value)
    {
        if (this.isAniBackColor == value) return;
        // Same first-enable seeding as the font colour, using the object's back colour.
        if (this.isAniBackColor == false &&  this.drawobj != null)	{
            for(int i=0; i<framelist.size(); i++)	{
                framelist.get(i).backcolor.set(this.drawobj.getBackColorForAni());
            }
        }
        isAniBackColor = value;
    }
    public boolean IsAniBackColor(){return this.isAniBackColor;}

    /** 是否渐变字号 */
    public void setAniFontSize(boolean value)
    {
        if (this.isAniFontSize == value) return;

        // Font size, line step and font step are seeded only for McTextBox objects; for other
        // objects only the flag changes.
        if (!this.isAniFontSize&& this.drawobj != null)
        {
            if (this.drawobj.objtype.equals("McTextBox"))
            {
                McvTextBox textbox = (McvTextBox)(this.drawobj);
                for(int i = 0; i< framelist.size(); i++)
                {
                    McvImageFrame pframe = framelist.get(i);
                    pframe.fontsize = textbox.fontsize;
                    pframe.linestep = textbox.linestep;
                    pframe.fontstep = textbox.fontstep;
                }
            }

        }
        this.isAniFontSize = value;
    }
    public boolean IsAniFontSize(){ return this.isAniFontSize;}

    /**
     * Each setter seeds frames from the object only when its own flag goes from off to on.
     */
    public void setAniChangedProp(boolean value)
    {
        setAniBackColor(value);
        setAniFontColor(value);
        setAniFontSize(value);
    }

    public boolean isAniExtColor(){return this.isAniExtColor;}

    /** 是否渐变描边/阴影/立体 */
    public void setAniExtColor(boolean value)
    {
        // Unlike the other colour setters, this seeds stroke, shadow and light colours from the
        // object on any change of the flag, and it reads drawobj whenever frames exist, so an
        // object must be attached.
        if (this.isAniExtColor == value) return;
        for (int i = 0; i < framelist.size(); i++)	{
            McvImageFrame pframe = framelist.get(i);
            pframe.strokecolor.set(drawobj.getStokeColorForAni());
            pframe.shadowcolor.set(drawobj.getShadowColorForAni());
            pframe.lightcolor.set(drawobj.getLightColorForAni());
        }
        this.isAniExtColor = value;
    }

    /**
     * An animation without frames counts as finished.
     */
    public boolean isPlayEnd()
    {
        if(framelist.size() == 0)
        {
            return true;
        }

        return mIsPlayEnd;
    }
    /**
     * Accepts "null", "clear", "reset" and "start"; any other string is stored in sanicmd but
     * leaves anicmd unchanged.
     */
    public AniCmd setAnicmd(String cmd)
    {
        this.sanicmd = cmd;
        if (sanicmd.equals("null")) { anicmd = AniCmd.acNull; }
        else if (sanicmd.equals("clear")) { anicmd = AniCmd.acClear; }
        else if (sanicmd.equals("reset")) { anicmd = AniCmd.acReset; }
        else if (sanicmd.equals("start")) { anicmd = AniCmd.acStart; }
        return anicmd;
    }
    public boolean isAniHide() {return mIsAniHide;}
    public void setPlayEnd(boolean value){mIsPlayEnd = value;}
    /**
     * When the last frame hides, the object is visible only until that frame's tick; otherwise the
     * object's or the own duration applies.
     */
    public int getShowTimeLen()
    {
        if(getLastFrame() != null && getLastFrame().state.is(McvImageFrame.PlayState.asHide))	{
            return getLastFrame().tick;
        }
        return (drawobj != null && isCtrlByObj())? drawobj.getDuration():getDuration();
    }


    public LifeCtrlMode getCtrlmode()
    {
        return ctrlmode;
    }
    public boolean isCtrlByObj(){ return ctrlmode == LifeCtrlMode.ctrlByDrawObj;}
    void setCtrlByObj() {ctrlmode = LifeCtrlMode.ctrlByDrawObj;}



    /**
     * Under self control this is endtick - begintick, which is 0 when neither is set; settime then
     * falls back to the period for the end test.
     */
    public int getDuration()
    {
        if (ctrlmode == LifeCtrlMode.ctrlByAniGroup)
        {
            if(anigroup != null)	{
                return anigroup.aniT;
            }
            return 0;
        }else if(ctrlmode == LifeCtrlMode.ctrlByDrawObj)	{
            if(drawobj != null)
                return drawobj.getDuration();
            else
                return 0;
        }
        else	{
            return endtick - begintick;
        }
    }
    /**
     * Values outside 0 to 2 are ignored; for example 2 selects ctrlByDrawObj.
     */
    public void setCtrlmode(int value){
        if(value >= 0 && value < LifeCtrlMode.values().length)
            ctrlmode = LifeCtrlMode.values()[value];
    }
    public void setCtrlmode(LifeCtrlMode mode) {ctrlmode = mode;}

    /**
     * Group control uses aniT (DEFAULT_PERIOD with no group). Self control uses period0, else the
     * last frame's tick (2400 for a last frame at 2400). Object control uses period0, else the
     * last frame's tick when looping, else the object's duration.
     */
    public int getPeriod()
    {
        int ret = DEFAULT_PERIOD;
        if (ctrlmode == LifeCtrlMode.ctrlByAniGroup)
        {
            if(anigroup != null)	{
                ret = anigroup.aniT;
            }
        }else if(ctrlmode == LifeCtrlMode.ctrlBySelf)	{
            if(period0 != 0)	{
                ret = period0;
            }	else if(this.framelist.size() > 0)	{
                ret = getLastFrame().tick;
            }
        }else 	{
            if(period0 != 0)	{
                ret = period0;
            }
            else if(period0 == 0 && repeat == AniRepeatMode.RepeatLoop && this.framelist.size()>0)	{
                ret = framelist.get(this.framelist.size() - 1).tick;
            }
            else	if(drawobj != null)
                ret = drawobj.getDuration();
        }

        return ret;
    }

    /**
     * Values outside 0 to 3 are ignored.
     */
    public void	setRepeat(int value)
    {
        if(value >= 0 && value < AniRepeatMode.values().length)
            repeat = AniRepeatMode.values()[value];
    }
    public AniRepeatMode getRepeat() {return repeat;}
    public void setRepeat(AniRepeatMode nRepeat){ repeat = nRepeat; }


    /**
     * Without an object, any frame with a non-zero width or height needs a destination rectangle;
     * with an object, only a non-zero size that differs from the object's initial size counts.
     */
    public boolean isNeedDestRange()
    {
        if(framelist.size()==0)	return false;

        if (drawobj == null) 	{
            for(int i=0; i<framelist.size(); i++)	{
                if(framelist.get(i).width != 0 || framelist.get(i).height != 0)	{
                    return true;
                }
            }
            return false;
        }	else
        {
            for (int i = 0;i < framelist.size(); i++)	{
                if(framelist.get(i).width != 0 && framelist.get(i).width != drawobj.width0)	{
                    return true;
                }
                if(framelist.get(i).height != 0 && framelist.get(i).height != drawobj.height0)	{
                    return true;
                }
            }
        }

        return false;
    }



    /**
     * Runs the action of a command frame; every action needs an attached object, and actions
     * without a case are ignored.
     */
    void onFrameCmd(McvImageFrame frame)
    {
        if(frame == null) return;
        switch(frame.action)
        {
            case daSetTex:
                if(drawobj != null && drawobj.objtype.equals("Mc3DBox") )	{
                    ((Mcv3DBox)drawobj).setTex(frame.spara);
                }
                break;
            case daInitDir:
                if(drawobj != null)	{
                    drawobj.mDirAngleState = McvObj.DirAngleState.emNull;
                }
                break;
            // Both actions only mark the object's page as ended by an animation.
            case daPageEnd:
            case daNextPage:
                if (drawobj != null)
                {
                    sa.ps( "Stop Page By Ani 2");
                    drawobj.getPage().mIsEndAni = true;
                }
                break;
            case daPlayNextItem:
                if(drawobj != null)	{
                    drawobj.onFrameCmd(frame);
                }
                break;
            case daVideoAction:
                if(drawobj!=null)	{
                    drawobj.onFrameCmd(frame);
                }
                break;
            case daSetAniPara:
                if(drawobj!=null && drawobj.objtype.equals("Mc3DBox"))	{
                    ((Mcv3DBox)drawobj).setAniPara(frame.spara);
                }
                break;
            case daPause:
                if(drawobj!=null){
                    drawobj.pause();
                }
                break;
            case daResume:
                if(drawobj!=null){
                    drawobj.resume();
                }
                break;
        }
    }




    /**
     * Fires command frames whose tick lies within 50 of the period end and which have not fired in
     * this pass, so tail commands still run when playtick wraps before reaching them. Example:
     * period 2000, a command at 1980 and a last sample at 1900 (1950 is below 1980) fire here.
     * Incrementing passCount afterwards re-arms every command for the next pass.
     */
    void onEnd()
    {
        mIsPlayEnd = true;
        int period_tick = getPeriod();
        for(int i=this.framelist.size()-1; i>=0; i--)	{
            McvImageFrame pframe = framelist.get(i);
            if(pframe.state.is(McvImageFrame.PlayState.asCmd) && pframe.tick > period_tick-50 && pframe.lastActionPassCount != this.passCount)	{
                pframe.lastActionPassCount = this.passCount;
                sa.dbg("do framecmd at aniEnd");
                onFrameCmd(pframe);
            }
        }



        this.passCount += 1;
        this.aniEndTick = sa.GetTickCount();
        this.isFinish = true;
    }
    String getName()
    {
        if (this.drawobj == null)
            return ""+id;
        else
            return this.drawobj.Name;
    };


    /**
     * Maps a linear segment position to an eased one. Mode 0 returns the input unclamped; every
     * other mode clamps input and output to [0,1], and unknown modes are linear.
     */
    public static float calcVMode(float rawk, int mode, TGtRect rect)
    {
        if(mode == 0) return rawk;	//默认是线性插值的
        float tempk;
        if(rawk < 0) rawk = 0;
        if(rawk > 1) rawk = 1;
        // Mode 1 starts slowly (0.5 gives 0.25); mode 2 ends slowly (0.5 gives 0.75).
        if(mode == 1)  {
            tempk = rawk*rawk;
        }  else if(mode == 2)	{
            tempk = 1 - (1 - rawk) * (1 - rawk);
        }	else if(mode == 3)	{
            // Mode 3 uses rect (left, top, right, bottom) as the two knee points (t1x, t1y, t2x,
            // t2y), defaulting to (0.3, 0.2) and (0.45, 0.6). With the defaults, 0.15 gives 0.2 *
            // 0.5 * 0.5 = 0.05, and 0.7 gives about 0.6 + 0.4 * 0.70 = 0.88.
            float t1x = 0.3f, t1y = 0.2f, t2x = 0.45f, t2y = 0.6f;
            if(rect != null)  {
                t1x = rect.left; t1y = rect.top; t2x = rect.right; t2y = rect.bottom;
            }
            if(rawk <= t1x)
            {
                float k = rawk/t1x;
                tempk = t1y * k * k;
            }
            else if(rawk <= t2x)	{
                tempk = sm.lerp(rawk, t1x, t2x, t1y, t2y);
            }
            else    {
                float k = (1 - rawk) / (1 - t2x);
                tempk = t2y + (1 - t2y) * (1 - k * k);
            }
        }	else if(mode == 201) {
            // Slow at both ends, symmetric about 0.5: 0.25 gives 0.125 and 0.75 gives 0.875.
            if(rawk <= 0.5)	{
                float k = rawk*2;
                tempk = 0.5f*k*k;
            }	else	{
                float k = 1 - (rawk - 0.5f)*2;
                tempk = 0.5f + 0.5f*(1 - k*k);
            }
        }	else if(mode == 202) {
            // The first half rises linearly to 0.7 at 0.5, so 0.25 gives 0.35; the rest approaches
            // 1 more slowly in two pieces.
            if(rawk <= 0.5)	{
                tempk = rawk/0.5f*0.7f;
            }	else	{	//从最快到正常(0.7-0.9)
                if(rawk <= 0.8)
                    tempk = sm.lerp(rawk, 0.5f, 0.8f, 0.7f, 0.9f);
                else
                    tempk = sm.lerp(rawk, 0.8f, 1, 0.9f, 1);
            }
        }	else if(mode == 203) {
            // Cosine ease: 0.25 gives about 0.146 and 0.5 gives 0.5.
            tempk = 0.5f - 0.5f*(float)Math.cos(rawk*3.1415926f);
        }	else if(mode == 204) {
            // Folds the input around 0.5 and eases each side: 0.25 gives k = -0.5, then -0.75,
            // then 0.125.
            float k = (rawk - 0.5f) * 2;
            float sign = 1;
            if(k < 0)	{
                sign = -1;
                k = -k;
            }
            float u = (1 - k);
            k = (1 - u*u);
            if(sign < 0)
                k = -k;
            tempk = (1 + k) / 2;
        }	else if(mode == 303) {
            // Piecewise linear: 0.15 at 0.4, 0.85 at 0.6, so most of the change happens in the
            // middle fifth.
            float k = rawk;
            if(k < 0.4f)
                tempk = 0.15f * k / 0.4f;
            else if(k < 0.6f)
                tempk = 0.15f + (0.85f - 0.15f) * (k - 0.4f) / (0.6f - 0.4f);
            else
                tempk = 0.85f + 0.15f * (k - 0.6f) / 0.4f;
        }	else	{
            tempk = rawk;
        }

        if(tempk < 0) tempk = 0;
        if(tempk > 1) tempk = 1;
        return tempk;
    }


    /**
     * Recomputes each frame's tick from tick0, so frame ticks do not accumulate over repeated
     * calls. With a group, tick0 is scaled by the own speed and truncated, then the group's dtick,
     * tickstep and playspeed apply: tick0 400, speeds 1 and 2, dtick 100 and tickstep 1 give 1000.
     */
    public void refreshTickBySpeed()
    {
        if(anigroup != null)
        {
            for(int i=0;i<framelist.size(); i++)
            {
                McvImageFrame frame = framelist.get(i);
                int temptick0 = frame.tick0;
                if(playspeed!=1)
                    temptick0 *= playspeed;
                frame.tick = (int)((temptick0 + anigroup.dtick) * anigroup.tickstep * anigroup.playspeed);
            }
            period0*=playspeed;
        }
        else
        {
            for(int i=0;i<framelist.size(); i++)
            {
                McvImageFrame frame = framelist.get(i);
                frame.tick = (int)(frame.tick0 * playspeed);
            }
            period0 *= playspeed;
        }
        return;

    }
    public boolean isMoved()	{ return this.IsAniRot() || this.getAniPos() != 0 || this.IsAniScale() || this.isMove3D() || this.isRot3() || this.isScale3() || this.isMsize(); }

    /**
     * 60 fps keeps 25; other rates use 1500/fps, so 30 fps gives 50.
     */
    public static void setDisplayFPS(int fps)
    {
        FRAME_STEP_TICK = 25;
        if(fps != 60)	{
            FRAME_STEP_TICK = 1500/fps;
        }
    }

    /**
     * Scales horizontal values by k1 and vertical ones by k2. Font size follows k2 only when it is
     * animated, and spara is rebuilt from tpara so the text form matches the resized values.
     */
    public void resize(float k1, float k2)	{
        if(cutrect != null) cutrect.mul(k1,k2);
        for(int i=0; i<framelist.size(); i++)	{
            McvImageFrame frame = this.getFrame(i);
            frame.left = frame.left * k1;
            frame.top = frame.top * k2;
            frame.width = frame.width * k1;
            frame.height = frame.height * k2;

            frame.x *= k1;
            frame.y *= k2;

            frame.para1 *= k1;
            frame.para2 *= k2;

            if(frame.cutrect != null) frame.cutrect.mul(k1,k2);
            if(this.IsAniFontSize())
            {
                frame.fontsize *= k2;
            }
            if(frame.spara.length() > 0)	{
                if(frame.tpara != null)	{
                    frame.tpara.resize(k1,k2,k2,this.drawobj);
                    frame.spara = frame.tpara.makepara();
                }
            }
        }
    }

    /**
     * Maps frame geometry from box size vold to vnew, either through a target face or through
     * getMcvPos. Ring offsets, points, loop distances and 3D positions are adjusted per frame.
     * Example: widths 1000 to 1500 give k1 = 1.5.
     */
    public void resize(McBoxSize vold, McBoxSize vnew) {
        TGtRect tempcutrect = new TGtRect();
        PointF tempf = new PointF();
        float k1 = (float)vnew.width / vold.width;
        float k2 = (float)vnew.height / vold.height;
        if(this.cutrect != null)
        {
            McBoxMgr.getMcvPos(cutrect,vold,vnew,this.faceid);
        }
        if(framelist.size() == 0)
            return;

        int ring = 0;
        McvImageFrame frame;
        boolean b_modify_width = false, b_modify_height = false;
        // Compares each frame with the next to learn whether width or height actually animate;
        // frames with zero size are not used as the starting side of a comparison.
        for (int i = 0;i < framelist.size() - 1; i++)
        {
            frame = this.getFrame(i);
            if (frame.width == 0 && frame.height == 0) continue;
            if (i < framelist.size() - 1)
            {
                if (frame.width != framelist.get(i + 1).width)
                {
                    b_modify_width = true;
                }
                if (frame.height != framelist.get(i + 1).height)
                {
                    b_modify_height = true;
                }
            }
        }

        dx *= k1;
        dy *= k2;

        int toFaceid = faceid;
        // A positive "face" in editmode overrides the animation's own face as the target.
        int newfaceid = UDPHelper.getInt(this.editmode,"face");	//editmode中可指定新的faceid
        if (newfaceid > 0) toFaceid = newfaceid;



        if(toFaceid > 0)	{
            for(int i=0;i<this.framelist.size();i++)	{
                frame = this.getFrame(i);
                tempcutrect.setWH(frame.left, frame.top, frame.width, frame.height);
                McBoxMgr.getNewRect(tempcutrect, vold, vnew, toFaceid, faceid);

                frame.left = tempcutrect.left;
                frame.top = tempcutrect.top;
                frame.width = tempcutrect.width();
                frame.height = tempcutrect.height();
                if(frame.cutrect != null)	{
                    McBoxMgr.getNewRect(frame.cutrect, vold, vnew, toFaceid, faceid);
                }
            }
        } else {
            for (int i = 0;i < this.framelist.size(); i++)	{
                frame = this.getFrame(i);


                tempcutrect.setWH(frame.left, frame.top, frame.width, frame.height);
                if(McBoxMgr.getMcvPos(tempcutrect, vold, vnew, this.faceid))	{
                    float frame_left = tempcutrect.left;
                    float frame_top = tempcutrect.top;
                    float frame_width = frame.width;
                    float frame_height = frame.height;
                    // Frame 0 always takes the mapped size. Later frames take it only when that
                    // dimension animates; otherwise they copy frame 0's size, which was already
                    // mapped earlier in this loop, so constant-size animations stay one size.
                    if (i == 0 || b_modify_width)
                    {
                        frame_width = tempcutrect.width();
                    }
                    else
                    {
                        if (i > 0)
                            frame_width = framelist.get(0).width;
                    }

                    if (i == 0 || b_modify_height)
                    {
                        frame_height = tempcutrect.height();
                    }
                    else
                    {
                        if (i > 0)
                            frame_height = framelist.get(0).height;
                    }
                    // Loop-move frames scale position along their moving axis directly by the box
                    // ratio instead of using the mapped rectangle.
                    if(frame.action == McvImageFrame.DrawAction.daMoveLeftLoop || frame.action == McvImageFrame.DrawAction.daMoveRightLoop)	{
                        frame_left = frame.left * k1;
                        if(i==0) frame_width = frame.width * k1;
                    }else if(frame.action == McvImageFrame.DrawAction.daMoveTopLoop || frame.action == McvImageFrame.DrawAction.daMoveDownLoop)	{
                        frame_top = frame.top * k2;
                        if(i==0) frame_height = frame.height * k2;
                    }
                    frame.left = frame_left;
                    frame.top = frame_top;
                    frame.width = frame_width;
                    frame.height = frame_height;
                }
                if (frame.cutrect != null)
                {
                    McBoxMgr.getMcvPos(frame.cutrect, vold, vnew, this.faceid);
                }
            }
        }

        // A ring number carries over from earlier frames until a frame with ring 0 resets it. rx
        // and ry are split into whole turns and a remainder; only the remainder is mapped, and the
        // turns are scaled by the new ring length. Example: old length 400, new 600 and rx 900
        // give 2 turns, so rx = 1200 plus the mapped 100.
        ring = 0;
        for(int i=0; i<this.framelist.size(); i++)	{
            frame = getFrame(i);
            if(frame.ring == 0)	{
                ring = frame.ring;
            } else if (frame.rx != 0)
            {
                if(frame.ring > 0)
                    ring = frame.ring;
                int oldlen = McBoxMgr.getRingLength(ring,vold);
                if(oldlen != 0)	{
                    int newlen = McBoxMgr.getRingLength(ring,vnew);
                    if(newlen != 0)	{
                        int rx = (int)frame.rx;
                        int turns = rx / oldlen;
                        tempf.x = rx % oldlen;	//在当前环上的位置
                        tempf.y = 0;
                        McBoxMgr.getMcvPos(tempf, vold,vnew,this.faceid);
                        frame.rx = turns*newlen + (int)tempf.x;
                    }
                }
            }
            if (frame.ry != 0)
            {
                if(frame.ring > 0)
                    ring = frame.ring;
                int oldlen = McBoxMgr.getRingLength(ring,vold);
                if(oldlen != 0)	{
                    int newlen = McBoxMgr.getRingLength(ring,vnew);
                    if(newlen != 0)	{
                        int ry = (int)frame.ry;
                        int turns = ry / oldlen;
                        tempf.x = 0;
                        tempf.y = ry % oldlen;
                        McBoxMgr.getMcvPos(tempf, vold,vnew,this.faceid);
                        frame.ry = turns*newlen + (int)tempf.y;
                    }
                }
            }


            tempf.x = frame.x;
            tempf.y = frame.y;
            if (McBoxMgr.getMcvPos(tempf, vold, vnew, this.faceid))
            {
                frame.x = tempf.x;
                frame.y = tempf.y;
            }


            // For loop moves para1 is a distance along the axis, scaled by that axis's ratio; for
            // other actions para1/para2 are mapped as a point.
            if(frame.action == McvImageFrame.DrawAction.daMoveLeftLoop || frame.action == McvImageFrame.DrawAction.daMoveRightLoop)	{
                frame.para1 *= k1;	//都可以用比例计算
            }	else {
                if(frame.action == McvImageFrame.DrawAction.daMoveTopLoop || frame.action == McvImageFrame.DrawAction.daMoveDownLoop)	{
                    frame.para1 *= k2;	//都可以用比例计算
                }				else	{
                    tempf.x = frame.para1;
                    tempf.y = frame.para2;
                    if(McBoxMgr.getMcvPos(tempf, vold, vnew, this.faceid))	{
                        frame.para1 = tempf.x;
                        frame.para2 = tempf.y;
                    }
                }
            }


            if (this.IsAniFontSize())
            {
                frame.fontsize *= k2;
            }

            // 3D positions are scaled by width, height and depth ratios only when no layer vsize
            // is available.
            if(this.frametype == 3)	{

                if(drawobj==null || drawobj.parent3DLayer==null || drawobj.parent3DLayer.vsize==null)	{
                    ((Mcv3DFrame)frame).pos.mul(k1,k2,(float)vnew.depth / vold.depth);
                }


            }
        }
    }

    int getPassCount()	{ return this.passCount; }
    int getCurFrameIndex(){ return this.curframeidx; }

    int getTick0(int aTick)
    {
        // Without a group the tick is returned unchanged.
        if (this.anigroup == null) return aTick;
        return this.anigroup.getOldTick(aTick);
    }

    public void setCutRect(boolean value)
    {
        isCutRect = value;
    }


    /**
     * Returns the left edge of the face's rectangle for a positive faceid when the box model is
     * loaded; otherwise 0.
     */
    public float getFaceOffsetX()
    {
        if (this.faceid > 0 && g.getPlayer().mMcBoxMgr.model_mcv != null)
        {
            McBoxModel.FaceInfo face = g.getPlayer().mMcBoxMgr.model_mcv.findFace(this.faceid);
            if (face != null)
            {
                return face.mcvRect.left;
            }
        }
        return 0;
    }
    public float getFaceOffsetY()
    {
        if (this.faceid > 0 && g.getPlayer().mMcBoxMgr.model_mcv != null)
        {
            McBoxModel.FaceInfo face = g.getPlayer().mMcBoxMgr.model_mcv.findFace(this.faceid);
            if (face != null)
            {
                return face.mcvRect.top;
            }
        }
        return 0;
    }


    public int getPlaytick() {
        return playtick;
    }

    /**
     * Runs after loading. For 3D frames it resolves path names first for every frame, since the
     * progress pass looks both ways. Frames on a path without tag bit 2 then get path_progress
     * interpolated by tick between the nearest earlier and later bit-2 frames on the same path.
     * Example: anchors at tick 0 with progress 0 and tick 1000 with progress 1 give 0.25 at tick
     * 250.
     */
    public void onAfterLoaded()	{
        if(frametype == 3)	{

            Mcv3DFrame frameStart=null, frameEnd=null;
            int nStartTime = -1;
            int nEndTime = -1;
            for (int i=0;i<framelist.size(); i++)	{
                Mcv3DFrame frame = (Mcv3DFrame)(framelist.get(i));
                //path + progress
                if(frame.path.length() > 0)	{
                    if(drawobj != null){
                        frame.mPath = drawobj.getPage().findPath(frame.path);
                    }
                }
            }
            for (int i=0;i<framelist.size(); i++)	{
                Mcv3DFrame frame = (Mcv3DFrame)(framelist.get(i));
                //path + progress
                if(frame.mPath != null && (frame.tmpTag & 2)==0)	{
                    //计算progress
                    if(frameStart == null || frameEnd == null || i <= nStartTime || i >= nEndTime)	{
                        frameStart = null;
                        for(int j=i-1; j>=0; j--)	{
                            Mcv3DFrame frameT = (Mcv3DFrame)framelist.get(j);
                            if(frameT.mPath == frame.mPath && (frameT.tmpTag & 2)!=0)	{
                                frameStart = frameT;
                                nStartTime = j;
                                break;
                            }
                        }
                        if(frameStart == null) continue;
                        frameEnd = null;
                        for(int j=i+1; j<framelist.size(); j++)	{
                            Mcv3DFrame frameT = (Mcv3DFrame)framelist.get(j);
                            if(frameT.mPath == frame.mPath && (frameT.tmpTag & 2)!=0)	{
                                frameEnd = frameT;
                                nEndTime = j;
                                break;
                            }
                        }
                        if(frameEnd == null) continue;
                    }
                    float u = ((float)(frame.tick - frameStart.tick)) / (frameEnd.tick - frameStart.tick);
                    frame.path_progress = frameStart.path_progress*(1-u) + frameEnd.path_progress*u;
                }

            }
            sa.dbg();
        }


        // Frames with interpolation tags get their values from the nearest untagged frames before
        // and after, weighted by tick position; frames lacking either neighbour are skipped.
        McvImageFrame frameStart=null;
        McvImageFrame frameEnd=null;
        int nStartTime = -1;
        int nEndTime = -1;
        for (int i = 0;i < framelist.size(); i++)
        {
            McvImageFrame frame = framelist.get(i);
            if(frame.mInterTags == null)	continue;
            if(frameStart == null || frameEnd == null || i <= nStartTime || i >= nEndTime)	{
                frameStart = null;
                for(int j=i-1; j>=0; j--)	{
                    McvImageFrame frameT = framelist.get(j);
                    if(frameT.mInterTags == null)	{
                        frameStart = frameT;
                        nStartTime = j;
                        break;
                    }
                }
                if(frameStart == null) continue;
                frameEnd = null;
                for(int j=i+1; j<framelist.size(); j++)	{
                    McvImageFrame frameT = framelist.get(j);
                    if(frameT.mInterTags == null)	{
                        frameEnd = frameT;
                        nEndTime = j;
                        break;
                    }
                }
                if(frameEnd == null) continue;
            }

            float tk = ((float)(frame.tick - frameStart.tick)) / (frameEnd.tick - frameStart.tick);
            if(!frame.doInterCalc(frameStart, frameEnd, tk))	{
                sa.ps("FOUND BAD frame tick=%d of ~",frame.tick);
            }

        }



        // The named object becomes the tick provider that settime and checkVtick read.
        if(tick_obj.length() > 0)	{
            if(drawobj != null)	{
                tick_obj1 = drawobj.getPage().FindObjByName(tick_obj);
                if(tick_obj1!=null)	{
                    tick_obj1.isTickProvider = true;
                }
            }
        }

    }

    /**
     * Collects texture files for upload: for frames whose spara contains "tex", each of tex1 to
     * tex4 may name a variable whose value replaces it, and is then resolved to a media file in
     * the mcv directory. Only existing files are added, without removing duplicates, so the same
     * file can appear once per frame. Returns true if anything was added.
     */
    public boolean onUpload(ArrayList<McvObj.TUploadMcvFileInfo> files) {
        boolean rlt = false;
        for(int i=0;i<this.framelist.size(); i++)	{
            if(framelist.get(i).spara.length() == 0) continue;

            McvImageFrame frame = framelist.get(i);
            if(frame.spara.contains("tex"))	{
                if(drawobj != null)	{
                    String tex_filename = "";
                    for(int texid=1;texid<=4;texid++)	{
                        tex_filename = UDPHelper.getValue(frame.spara,"tex"+texid);
                        if(tex_filename.length() > 0)	{
                            McvVar var = drawobj.getMcv().findVar(tex_filename);
                            if(var != null)	{
                                tex_filename = var.value;
                            }
                            tex_filename = this.drawobj.getMediaFile(tex_filename, this.drawobj.getMcv().getDir());
                            if(McFileUtils.IsExists(tex_filename))	{
                                McvObj.TUploadMcvFileInfo info = new McvObj.TUploadMcvFileInfo();
                                info.sfile = tex_filename;
                                files.add(info);
                                rlt=true;
                            }
                        }
                    }

                }
            }
        }
        return rlt;
    }

    /**
     * Converts relative vtick values into ticks using the provider's play time. Example: 4000 with
     * vtick 1.5 gives tick 6000, or 6000 added to the existing tick when tickmode is 2. Returns
     * false without a provider or with zero play time, leaving vtickstate at 1 so settime tries
     * again next call.
     */
    boolean checkVtick()
    {
        if(tick_obj1 == null) return false;
        if(tick_obj1.getPlayTimeMs() == 0) return false;
        int ttime = tick_obj1.getPlayTimeMs();
        float maxTick = 0;
        for(int i=0; i<framelist.size(); i++)	{
            if(framelist.get(i).vtick < 0) continue;
            McvImageFrame frame = framelist.get(i);
            if(tickmode == 2)	{
                frame.tick += (int)(ttime * frame.vtick);
            }	else	{
                frame.tick = (int)(ttime * frame.vtick);
            }
            if(frame.vtick > maxTick)
                maxTick = frame.vtick;
        }
        // Without vpass, vtickPass is the largest vtick rounded up, with 0.01 of tolerance: 1.5
        // gives 2, 2.0 gives 2 and 1.995 gives 2; 0 becomes 1.
        if(this.vpass>0)	this.vtickPass = vpass;
        else	{
            this.vtickPass = (int)(0.01f + maxTick);
            if(maxTick > this.vtickPass)	{
                this.vtickPass ++;
            }
        }

        if(this.vtickPass == 0) this.vtickPass = 1;
        this.vtickstate = 2;
        return true;
    }


}
