package com.ralroren.mcsvr;

import android.graphics.Rect;
import android.graphics.RectF;
import java.util.ArrayList;

public class Mcv extends McvObj {

    // 用于记录当前拾取的对象
    private McvObj m_selectObj = null;

    /**
     * Scratch objects are reused across calls to avoid allocation, so calls on one instance must
     * not overlap.
     */
    TGtRect mTmpRect = new TGtRect();
    Rect tmpRect = new Rect();
    private McBoxMgr.ClickPos mClickPos = new McBoxMgr.ClickPos();

    /**
     * 以(x,y)换算到画布后的位置为中心，得到一个矩形，并可在画布上绘制
     * @param paintMode 绘制模式
     * @param x
     * @param y
     * @param width 矩形宽度
     * @param height 矩形高度
     * @param posFlag 预览模式下换算位置时使用的标志
     * @param keepCenter 是否将矩形限制在画布范围内
     * @param needDraw 是否绘制该矩形
     * @return 得到的矩形RECT，无法换算时返回null
     */
    RectF drawRectAtCanvas(int paintMode, float x, float y, float width, float height,
                   int posFlag, boolean keepCenter, boolean needDraw){
        // 根据绘制模式来进行绘制转换
        float x1, y1;
        // Mcv mode maps by preview scale plus the draw rect offset. For example, x 100, scale 0.5
        // and left 20 give 70.
        if(g.getPlayer().mMcBoxMgr.getDrawMode() == McBoxMgr.McBoxDrawMode.emMcv){
            float prevScale = g.getPlayer().mMcBoxMgr.getPrevScale();
            TGtRect drawRect = g.getPlayer().mMcBoxMgr.getDrawRect();
            x1 = x * prevScale + drawRect.left;
            y1 = y * prevScale + drawRect.top;
        }else if(g.getPlayer().mMcBoxMgr.getDrawMode() == McBoxMgr.McBoxDrawMode.emPrev){
            // Preview mode delegates the mapping, and a failed mapping yields null.
            boolean result = g.getPlayer().mMcBoxMgr.getPrevPosInMcv(x, y,posFlag, mClickPos);
            if(result == false){
                return null;
            }else{
                x1 = mClickPos.x;
                y1 = mClickPos.y;
            }
        }else {
            // Any other draw mode cannot be mapped.
            return null;
        }
        // The rectangle is centered on the converted point. For example, x1 70 and width 40 give
        // left 50 and right 90.
        mTmpRect.setWH(x1-width/2, y1-height/2, width, height);
        // Clamping keeps the size and moves the rectangle inside the canvas. Right and bottom are
        // checked last, so a rectangle larger than the canvas ends up aligned to the right or
        // bottom edge, with a negative left or top.
        if(keepCenter){
            if(mTmpRect.left<0){ mTmpRect.left=0; mTmpRect.right=mTmpRect.left+width; }
            if(mTmpRect.top<0){ mTmpRect.top=0; mTmpRect.bottom=mTmpRect.top+height; }
            float maxHeight = g.getPlayer().getMcvRender().getCanvasHeight();
            float maxWidth = g.getPlayer().getMcvRender().getCanvasWidth();
            if(mTmpRect.bottom> maxHeight){ mTmpRect.bottom= maxHeight; mTmpRect.top=mTmpRect.bottom-height; }
            if(mTmpRect.right> maxWidth){ mTmpRect.right= maxWidth; mTmpRect.left=mTmpRect.right-width; }
        }
        if(needDraw) {
            g.getPlayer().getMcvRender().drawRect(paintMode, mTmpRect, null, 1);
        }
        // The returned rectangle is the shared mTmpRect field, not a new object. The next call
        // overwrites it, and so does saving an animation with SUV frames. Callers must copy it if
        // they keep it.
        return mTmpRect;
    }


    private TGtRect mSelectRect = new TGtRect(); //选中对象时候的矩形
    /**
     * Returns null when nothing is selected; otherwise it returns the shared mSelectRect instance.
     */
    public RectF getSelectRect() {
        if (m_selectObj == null) return null;
        return mSelectRect;
    }

    /**
     * Saves each animation without a layer, so none of them get src or ref. An empty list writes
     * nothing.
     */
    private void SaveFrameAni(ArrayList<FrameAni> list) {
        if (list.size() == 0) return;
        for (int i = 0; i < list.size(); ++i) {
            SaveFrameAni(list.get(i), null);
        }
    }

    // 将帧动画写入xml
    private void SaveFrameAni(FrameAni ani, McvLayer layer) {
        if (ani == null) return;
        XmlUtils.beginTag("frameani");
        if(layer!=null){
            if(layer.obj!=null) XmlUtils.WriteString("src", ((McvObj) layer.obj).Name);
            XmlUtils.WriteInt("ref", layer.isReference ? 1 : 0);
        }
        XmlUtils.WriteInt("id", ani.id);
        XmlUtils.WriteInt("begintick", ani.getBeginTick0());
        XmlUtils.WriteInt("endtick", ani.getEndTick0());
        // repeat and playspeed are saved only for an animation outside a group.
        if(ani.anigroup==null) {
            // Enum ordinals are written for repeat and ctrlmode, so reordering either enum changes
            // the meaning of saved files.
            XmlUtils.WriteInt("repeat", ani.getRepeat().ordinal());
            XmlUtils.WriteFloat("playspeed", ani.playspeed);
        }
        // When isXmlCtrlMode is set, ctrlmode is written with WriteIntMust. Otherwise ctrlmode is
        // skipped only for a grouped animation that is controlled by its group.
        if (ani.isXmlCtrlMode) {
            XmlUtils.WriteIntMust("ctrlmode", ani.getCtrlmode().ordinal());
        } else if (!(ani.anigroup!=null && ani.getCtrlmode() == FrameAni.LifeCtrlMode.ctrlByAniGroup)) {
            XmlUtils.WriteInt("ctrlmode", ani.getCtrlmode().ordinal());
        }
        // The period is saved scaled by playspeed and truncated. For example, period0 1000 at
        // playspeed 2 gives 500, and at playspeed 3 it gives 333.
        if(ani.playspeed==1) {
            XmlUtils.WriteInt("period", ani.period0);       //动画时间
        }else{
            XmlUtils.WriteInt("period", (int)(ani.period0/ani.playspeed));       //动画时间
        }
        XmlUtils.WriteInt("faceid", ani.faceid);   //表情标识
        XmlUtils.WriteInt("frametype", ani.frametype);
        XmlUtils.WriteString("anicmd", FrameAni.getAniCmdName(ani.anicmd));           //动画播放完毕执行的命令
        XmlUtils.WriteRect("cutrect", ani.cutrect, false);
        XmlUtils.WriteString("editmode", ani.editmode);
        XmlUtils.WriteFloat("dx", ani.dx);                    //总采样点偏移
        XmlUtils.WriteFloat("dy", ani.dy);
        XmlUtils.WriteString("tick_obj", ani.tick_obj);	        //关联一个计时器，用它代表时间
        XmlUtils.WriteInt("tickmode", ani.tickmode);		    //时间模式
        XmlUtils.WriteInt("vpass", ani.vpass);		    //是否透视
        // A command tick is saved only when a command is set.
        if (ani.anicmd != FrameAni.AniCmd.acNull) {
            int tick = ani.anicmdtick;
            if(ani.anigroup!=null){
                // 换算回分组之前的时间
                tick = (int) (ani.anicmdtick /ani.anigroup.playspeed/ani.anigroup.tickstep - ani.anigroup.dtick);
            }
            if(ani.playspeed!=1) {
                XmlUtils.WriteInt("tick", (int)(tick/ani.playspeed));
            }else{
                XmlUtils.WriteInt("tick", tick);
            }
        }

        XmlUtils.WriteInt("ani_pos", ani.getAniPos());
        XmlUtils.WriteInt("ani_rot", ani.IsAniRot() ? 1 : 0);             //是否有旋转
        XmlUtils.WriteInt("ani_scale", ani.IsAniScale() ? 1 : 0);           //是否有缩放
        XmlUtils.WriteInt("ani_move3d", ani.getMove3D());           //3D移动属性
        XmlUtils.WriteInt("ani_suv", ani.IsSUV() ? 1 : 0);
        XmlUtils.WriteInt("ani_alpha", ani.IsAlpha() ? 1 : 0);
        XmlUtils.WriteInt("ani_fontcolor", ani.IsAniFontColor() ? 1 : 0);
        XmlUtils.WriteInt("ani_backcolor", ani.IsAniBackColor() ? 1 : 0);
        XmlUtils.WriteInt("ani_fontsize", ani.IsAniFontSize() ? 1 : 0);
        XmlUtils.WriteInt("ani_extcolor", ani.isAniExtColor() ? 1 : 0);
        // Becomes true if any frame has objani with atype other than 0 and aid other than 1. Once
        // it is true, every frame with a non-zero atype writes its objani attributes, including
        // frames whose aid is 1.
        boolean hasObjAni0 = false; //是否有对象扩展动画
        for (int i = 0; i < ani.framelist.size(); i++) {
            McvImageFrame frame = ani.getFrame(i);
            if(frame.objani!=null && frame.objani.atype!=0 && frame.objani.aid!=1) hasObjAni0=true;
        }
        // All frame attributes are written while setSaveDefaultValue(true) is in effect. It is set
        // back to false only after the last frame, so the frameani attributes above are written
        // without it.
        XmlUtils.setSaveDefaultValue(true);
        boolean isNeedDestRange = ani.isNeedDestRange();
        // frametype 3 frames are cast to Mcv3DFrame; a frame of any other class here would throw
        // ClassCastException.
        if (ani.frametype == 3) {//3D
            for (int i = 0; i < ani.getFrameCount(); i++) {
                Mcv3DFrame frame = (Mcv3DFrame)ani.getFrame(i);
                XmlUtils.beginTag("frame");
                int tick = frame.tick0;
                // Only srctype 0 has its tick scaled by playspeed and then mapped back through the
                // group with getOldTick.
                if(ani.srctype==0) {
                    if (ani.playspeed != 1) {
                        // This is a compound assignment on an int, so the result is truncated. For
                        // example, tick0 250 at playspeed 2 gives 125, and at playspeed 0.3 it
                        // gives 833. The 2D branch writes tick0 unchanged.
                        tick /= ani.playspeed;
                    }
                    if(ani.anigroup!=null) tick = ani.anigroup.getOldTick(tick);
                }
                XmlUtils.WriteInt("tick", tick);
                if(frame.vtick>=0) XmlUtils.WriteFloatMust("vtick", frame.vtick);
                // Bit 1 of isRange forces destrange even when the animation does not need a
                // destination range.
                if((frame.isRange & 1)!=0){
                    sa.setRect(tmpRect, frame.left, frame.top, frame.width, frame.height);
                    XmlUtils.WriteRect("destrange", tmpRect, false);
                }else if (isNeedDestRange) {
                    // With aniPos 2, the range is saved as separate pos and size points instead of
                    // a rect.
                    if (ani.getAniPos() == 2) {
                        XmlUtils.WritePoint("pos", frame.left, frame.top);
                        XmlUtils.WritePoint("size", frame.width, frame.height);
                    } else {
                        sa.setRect(tmpRect, frame.left, frame.top, frame.width, frame.height);
                        XmlUtils.WriteRect("destrange", tmpRect, false);
                    }
                } else {
                    // Without any range, a position is written only when aniPos is 1.
                    if (ani.getAniPos() == 1) {
                        XmlUtils.WritePoint("pos", frame.left, frame.top);
                    }
                }
                if (ani.IsAniRot()) {
                    XmlUtils.WriteFloat("angle", frame.angle);              //旋转角度
                    XmlUtils.WriteInt("angledir", frame.angledir,0);        //旋转方向
                }
                if (ani.IsAlpha()) {
                    XmlUtils.WriteFloat("alpha", frame.alpha);               //透明度
                }
                if(ani.isVolume) {
                    XmlUtils.WriteFloat("volume", frame.volume);               //音量
                }
                if(!frame.visible){
                    XmlUtils.WriteInt("visible", 0);
                }
                if(frame.action!=McvImageFrame.DrawAction.daNull) {
                    XmlUtils.WriteString("action", McvImageFrame.getDrawActionName(frame.action));   //绘制动作
                }
                if (!frame.state0.isNull()) {
                    // Flags are listed in the fixed order keep, hide, reset, cmd, and the trailing
                    // comma is cut off. For example, bits 4 and 8 give "keep,cmd". If none of
                    // these four bits is set, no play attribute is written.
                    String str = "";
                    if(frame.state0.is(4)) str+= "keep,";
                    if(frame.state0.is(1)) str+= "hide,";
                    if(frame.state0.is(2)) str+= "reset,";
                    if(frame.state0.is(8)) str+="cmd,";
                    if(str.length()>0) XmlUtils.WriteString("play", str.substring(0, str.length() - 1));
                }
                XmlUtils.WriteInt("vmode", frame.vmode,0);
                if(frame.vr1!=null) {
                    XmlUtils.WriteRect("vr1", frame.vr1, false);
                }
                if(frame.cutrect!=null) {
                    XmlUtils.WriteRect("cutrange", frame.cutrect, true, true);
                }
                if(frame.lookmode!=0){
                    XmlUtils.WriteInt("lookmode", frame.lookmode);
                }
                if (ani.isMove3D()) {
                    // The 3D transform is written when tmpTag bit 4 is set or the state lacks the
                    // cmd bit (8). Scale is written only when it is not 1, and rotation only when
                    // it is not 0.
                    if((frame.tmpTag&4)!=0 || !frame.state0.is(8)) {
                        XmlUtils.WriteGtPos("pos3", frame.pos);
                        if (!frame.scale.is1()) XmlUtils.WriteGtPos("scale3", frame.scale);
                        if (!frame.rot.is0()) XmlUtils.WriteGtPos("rot3", frame.rot);
                        if(frame.lookmode!=0) {
                            XmlUtils.WriteGtPos("eye", frame.eye);
                            XmlUtils.WriteGtPos("lookat", frame.lookat);
                        }
                    }
                }
                if(frame.cpos!=null){
                    XmlUtils.WriteGtPos("cpos", frame.cpos);
                }
                if (ani.IsAniFontColor()) {
                    // fontcolor is written in both cases; the variable name is added only when it
                    // is non-empty.
                    if (frame.fontcolorvar.length() > 0) {
                        XmlUtils.WriteColor("fontcolor", frame.fontcolor.getColor());
                        XmlUtils.WriteString("fontcolorvar", frame.fontcolorvar);
                    } else {
                        XmlUtils.WriteColor("fontcolor", frame.fontcolor.getColor());
                    }
                }
                if (ani.IsAniBackColor()) {
                    if (frame.backcolorvar.length() > 0) {
                        XmlUtils.WriteColor("backcolor", frame.backcolor.getColor());
                        XmlUtils.WriteString("backcolorvar", frame.backcolorvar);
                    } else {
                        XmlUtils.WriteColor("backcolor", frame.backcolor.getColor());
                    }

                }
                if(ani.isAniExtColor()){
                    XmlUtils.WriteColor("strokecolor", frame.strokecolor.getColor());
                    XmlUtils.WriteColor("shadowcolor", frame.shadowcolor.getColor());
                    XmlUtils.WriteColor("lightcolor", frame.lightcolor.getColor());
                }
                if(frame.meshBlendIndex>=0) {
                    // Saved one-based, so index 0 is written as 1. A negative index means none and
                    // is omitted.
                    XmlUtils.WriteInt("meshBlendIndex", frame.meshBlendIndex+1);
                }
                if(frame.meshBlendWeight>0) {
                    XmlUtils.WriteFloat("meshBlendWeight", frame.meshBlendWeight);
                }
                XmlUtils.WriteFloat("lightIntensity", frame.lightIntensity, 0);
                // progress and binddir belong to the path and are written only when a path is set.
                if(frame.path.length()>0){
                    XmlUtils.WriteString("path", frame.path);
                    XmlUtils.WriteFloat("progress", frame.path_progress, 0);
                    XmlUtils.WriteInt("binddir", frame.path_binddir, 0);
                }
                if(ani.isMsize()) {
                    XmlUtils.WriteFloatMust("scalex", frame.scalex);
                }
                XmlUtils.WriteString("spara", frame.spara);
                if(hasObjAni0 && frame.objani!=null && frame.objani.atype!=0){
                    XmlUtils.WriteInt("atype", frame.objani.atype);
                    XmlUtils.WriteInt("aid", frame.objani.aid);
                    XmlUtils.WriteString("aname", frame.objani.aname, "");
                    XmlUtils.WriteString("apara", frame.objani.apara, "");
                    XmlUtils.WriteInt("anitimeMs", frame.objani.anitimeMs, 0);
                    XmlUtils.WriteInt("speedlv", frame.objani.speedlv, 2);
                }
                XmlUtils.endTagInline("frame");
            }
        } else {
            for (int i = 0; i < ani.getFrameCount(); i++) {
                McvImageFrame frame = ani.getFrame(i);
                XmlUtils.beginTag("frame");
                XmlUtils.WriteInt("tick", frame.tick0);
                if(frame.vtick>=0) XmlUtils.WriteFloatMust("vtick", frame.vtick);
                // Keeps the aniPos 2 block below from writing pos a second time.
                boolean hasPos=false;   //指示是否写过pos属性
                if((frame.isRange & 1)!=0){
                    sa.setRect(tmpRect, frame.left, frame.top, frame.width, frame.height);
                    XmlUtils.WriteRect("destrange", tmpRect, false);
                }else if (isNeedDestRange) {
                    if (ani.getAniPos() == 2) {
                        XmlUtils.WritePoint("pos", frame.left, frame.top);
                        XmlUtils.WritePoint("size", frame.width, frame.height);
                        hasPos=true;
                    } else {
                        sa.setRect(tmpRect, frame.left, frame.top, frame.width, frame.height);
                        XmlUtils.WriteRect("destrange", tmpRect, false);
                    }
                } else {
                    if (ani.getAniPos() == 1) {
                        XmlUtils.WritePoint("pos", frame.left, frame.top);
                        hasPos=true;
                    }
                }
                if (ani.IsAniRot()) {
                    XmlUtils.WriteFloat("angle", frame.angle);              //旋转角度
                    XmlUtils.WriteInt("angledir", frame.angledir, 0);        //旋转方向
                }
                if (ani.IsAlpha()) {
                    XmlUtils.WriteFloat("alpha", frame.alpha);               //透明度
                }
                if(!frame.visible){
                    XmlUtils.WriteInt("visible", 0);
                }
                if(ani.isVolume) {
                    XmlUtils.WriteFloat("volume", frame.volume);               //音量
                }
                if (!frame.state0.isNull()){
                    String str = "";
                    if(frame.state0.is(4)) str+= "keep,";
                    if(frame.state0.is(1)) str+= "hide,";
                    if(frame.state0.is(2)) str+= "reset,";
                    if(frame.state0.is(8)) str+="cmd,";
                    if(str.length()>0) XmlUtils.WriteString("play", str.substring(0, str.length() - 1));
                }
                XmlUtils.WriteInt("vmode", frame.vmode,0);
                if(frame.vr1!=null) {
                    XmlUtils.WriteRect("vr1", frame.vr1, false);
                }
                if(frame.cutrect!=null) {
                    XmlUtils.WriteRect("cutrange", frame.cutrect, true, true);
                }
                if(frame.action!=McvImageFrame.DrawAction.daNull) {
                    // The 2D branch saves the action as ordinal+1, while the 3D branch saves its
                    // name. Reordering DrawAction shifts the saved ids.
                    XmlUtils.WriteInt("action_id", frame.action.ordinal() + 1);   //绘制方式
                }
                // When x,y equal left,top, a single pos is enough. Otherwise x and y are written
                // separately so they keep their own values.
                if (ani.getAniPos() == 2) {
                    if(frame.x==frame.left && frame.y==frame.top) {
                        if (!hasPos) XmlUtils.WritePoint("pos", frame.x, frame.y);
                    }else{
                        XmlUtils.WriteFloat("x", frame.x);
                        XmlUtils.WriteFloat("y", frame.y);
                    }
                    XmlUtils.WriteFloat("scalex", frame.scalex,1);
                    XmlUtils.WriteFloat("scaley", frame.scaley,1);
                }else if (ani.IsAniScale()) {
                    XmlUtils.WriteFloat("scalex", frame.scalex);
                    XmlUtils.WriteFloat("scaley", frame.scaley);
                }
                // srcrange is the normalized suv rect scaled by the drawobj's width0 and height0.
                // It is written only when drawobj exists, while suvrange is always written here.
                // This reuses mTmpRect.
                if (ani.IsSUV() && frame.suv != null) {
                    if(ani.drawobj!=null){
                        mTmpRect.set(frame.suv);
                        mTmpRect.mul(ani.drawobj.width0, ani.drawobj.height0);
                        sa.setRect(tmpRect, mTmpRect);
                        XmlUtils.WriteRect("srcrange", tmpRect, true);
                    }
                    XmlUtils.WriteRect("suvrange", frame.suv, true);
                }
                if(frame.para1 != 0) XmlUtils.WriteFloat("para1", frame.para1);
                if(frame.para2 != 0) XmlUtils.WriteFloat("para2", frame.para2);

                XmlUtils.WriteString("spara", frame.spara);
                XmlUtils.WriteInt("ring", frame.ring, -1);
                XmlUtils.WriteInt("ringtag", frame.ringtag); //环形的标识号
                if(frame.isPosUV) {
                    XmlUtils.WriteFloat("rx", frame.rx);
                    XmlUtils.WriteFloat("ry", frame.ry);
                }
                if(ani.IsAniFontSize()) {
                    XmlUtils.WriteFloat("fontsize", frame.fontsize, 0);
                    XmlUtils.WriteFloat("fontstep", frame.fontstep, 0);
                    XmlUtils.WriteFloat("linestep", frame.linestep, 0);
                }
                if (ani.IsAniFontColor()) {
                    if (frame.fontcolorvar.length() > 0) {
                        XmlUtils.WriteColor("fontcolor", frame.fontcolor.getColor());
                        XmlUtils.WriteString("fontcolorvar", frame.fontcolorvar);
                    } else {
                        XmlUtils.WriteColor("fontcolor", frame.fontcolor.getColor());
                    }
                }
                if (ani.IsAniBackColor()) {
                    if (frame.backcolorvar.length() > 0) {
                        XmlUtils.WriteColor("backcolor", frame.backcolor.getColor());
                        XmlUtils.WriteString("backcolorvar", frame.backcolorvar);
                    } else {
                        XmlUtils.WriteColor("backcolor", frame.backcolor.getColor());
                    }

                }
                if(ani.isAniExtColor()){
                    XmlUtils.WriteColor("strokecolor", frame.strokecolor.getColor());
                    XmlUtils.WriteColor("shadowcolor", frame.shadowcolor.getColor());
                    XmlUtils.WriteColor("lightcolor", frame.lightcolor.getColor());
                }
                if(hasObjAni0 && frame.objani!=null && frame.objani.atype!=0){
                    XmlUtils.WriteInt("atype", frame.objani.atype);
                    XmlUtils.WriteInt("aid", frame.objani.aid);
                    XmlUtils.WriteString("aname", frame.objani.aname, "");
                    XmlUtils.WriteString("apara", frame.objani.apara, "");
                    XmlUtils.WriteInt("anitimeMs", frame.objani.anitimeMs, 0);
                    XmlUtils.WriteInt("speedlv", frame.objani.speedlv, 2);
                }
                if(frame.imgfile!=null && frame.imgfile.length()>0){
                    XmlUtils.WriteString("imgfile", frame.imgfile);
                }
                if(frame.colors!=null){
                    int [] colors = new int[frame.colors.length];
                    for(int c=0;c<frame.colors.length;c++) colors[c]=frame.colors[c].getColor();
                    WriteColors(colors, frame.colorsvar);
                }
                XmlUtils.endTagInline("frame");
            }
        }
        XmlUtils.setSaveDefaultValue(false);
        XmlUtils.endTag("frameani");
    }

    /**
     * Shorthand for loading with arguments 0, 1, 1.
     */
    static McvImageFrame loadFrame(FrameAni ani) {
        return loadFrame(ani,0,1,1);
    }
    static Mcv3DFrame loadFrame3(FrameAni ani) {
        return loadFrame3(ani, 0, 1, 1);
    }
}
