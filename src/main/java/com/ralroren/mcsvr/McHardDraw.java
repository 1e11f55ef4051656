/*
 * Keeps an off-screen bitmap that receives the drawing for a screen test mode, and shows it either
 * on a surface view or through the player object. checkHard polls McSvrActivity.m_mcvSvr for a
 * command, fills m_msgbuf and picks a mode in m_drawmode; updateDraw then runs that mode once on
 * entry and again on each later call, which lets timed modes advance step by step. HardStart must
 * run before drawing, because it creates the bitmap and canvas and sets m_HardSetState to 1.
 * exitHardDraw undoes this, and afterwards updateDraw and postcanvas return early. The Test*,
 * DotWrite and TestStart methods fill the same buffer directly instead of going through a command.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Date;

public class McHardDraw {
    /**
     * Meaning of each slot depends on the mode: 104 uses [0] background, [1] foreground, [2]
     * method, [3] step, [4] x, [5] y, [6] thickness; 103 uses [0] x, [1] y; 105, 106 and 201 use
     * [0]; 202 uses [1] and [2].
     */
    public int[] m_msgbuf = new int[12]; //屏显模式命令缓存
    public int m_HardSetState = 0;    //屏显状态
    public MySurfaceView m_HardSetView = null; //屏显用view
    public int m_HardDrawPointCount = 0;   //屏显模式写字总点计数
    public int m_HardDrawPointX = -1;  //屏显模式最后点的x坐标
    public int m_HardDrawPointY = -1;  //屏显模式最后点的y坐标
    public int m_drawmode = -1;        //当前绘画模式，-1表示空闲
    public int m_lastdrawmode = -1;    //上一个绘画模式
    /**
     * checkHard copies this into m_lastdrawmode before overwriting it, and mode 103 compares the
     * two to clear the screen only when it is first entered.
     */
    public int m_drawmode0 = -1;       //显示测试时的最近一个测试模式

    //=====画布=====
    public Bitmap m_bmp = null;
    public Canvas m_canvas = null;
    public boolean m_isFirstPoint = false;
    public boolean mIsDrawing = false;    //是否有绘图指令（需要重画屏幕）

    //=========测试用参数===========
    boolean mIsHartStart = false;      //是否处于绘图状态
    public boolean m_isinit = false;   //模式初始化过程是否结束
    public long m_beginTick = 0;       //绘图某模式初始化时的时间戳
    public long m_lastStepTick = 0;    //模式绘制上一步的时间戳
    public int m_curstep = -1;         //当前模式绘制步序
    /**
     * These are only starting values; HardStart re-reads the screen size and clamps it to
     * 1280x1024.
     */
    public int m_sw = McSvrActivity.m_screenwidth;   //绘图屏幕宽度
    public int m_sh = McSvrActivity.m_screenheight;  //绘图屏幕高度

    //========颜色转换处理（低字节为红，高字节为蓝）===============
    public int colorRGB(int h) {
        // Example: h=0x00FF8040 gives red 0x40, green 0x80, blue 0xFF, and the top byte is
        // ignored.
        return Color.rgb(h&0xFF,(h>>8)&0xFF,(h>>16)&0xFF);
    }

    public int getState()
    {
        return m_HardSetState;
    }

    //=========绘图锁定============
    public Canvas lockcanvas() {
        // Returns null when HardStart has not supplied a view, and postcanvas checks for that
        // before unlocking.
        if(m_HardSetView==null) return null;
        return m_HardSetView.lockCanvas();
    }

    //=========绘图解锁============
    public void unlockcanvas(Canvas canvas) {
        if(m_HardSetView==null) return;
        // Copies the whole off-screen bitmap onto the locked surface before posting it, so the
        // surface shows what the modes drew into m_canvas. The canvas argument must be the
        // non-null result of lockcanvas.
        if(m_canvas!=null) canvas.drawBitmap(m_bmp,0,0,null);
        m_HardSetView.getHolder().unlockCanvasAndPost(canvas);
    }

    //=====屏显命令消息处理========
    public void checkHard() {
        //获取命令
        int msgid=McSvrActivity.m_mcvSvr.getCardSetMsg(m_msgbuf);
        // With no new command, an active mode keeps animating; when idle but started, the bitmap
        // is posted again so the surface stays current.
        if(msgid<=0) {  //无新消息
            if(m_drawmode!=-1) updateDraw();
            else if(mIsHartStart) {
                postcanvas();
            }
            return;
        }

        // Reset before the switch, so commands that select no mode (102, 202, unknown ids) leave
        // drawing idle.
        m_drawmode=-1;
        //=========显卡渲染画布处理============
        if(msgid==105
                ||msgid==103
                ||msgid==106)
        {
            // For these three commands, when McSvrActivity.m_rk is non-zero, the player is stopped
            // and given this bitmap, unless it already holds it.
            if(McSvrActivity.m_rk!=0 && McSvrActivity.getPlayer() != null
                    && McSvrActivity.getPlayer().getBmpMcnet()!=m_bmp) {
                if (m_bmp == null) sa.ps("ERR1");
                McSvrActivity.stopMcv();
                McSvrActivity.getPlayer().setDrawMcnet(m_bmp);
            }
        }
        System.out.println("RECV HARD MSG ! "+msgid);
        switch(msgid) {
            case 101:  //开始绘图
                HardEnd();
                HardStart();
                m_isinit = false;
                mIsHartStart = true;
                m_drawmode = msgid;
                m_isFirstPoint = true;
                break;
            case 102:   //停止绘图
                exitHardDraw();
                break;
            case 103:    //部分绘图
                if(m_HardSetState==0) break;
                m_isinit = false;
                m_drawmode = msgid;
                break;
            // When the state is non-zero this case falls through into 106/104 and sets mode 105;
            // in state 0 it is dropped.
            case 105:  //固定颜色清屏
                if(m_HardSetState==0) break;
            case 106:   //固定颜色横线
            case 104:   //点线面测试
                m_isinit = false;
                m_drawmode = msgid;
                break;

            case 201:   //图片显示
                m_isinit = false;
                m_drawmode = 201;
                break;
            case 202:   //设置屏显尺寸
                m_isinit = false;
                // Only the size is passed on; no mode is set, and drawing stays idle.
                McSvrActivity.OnSetScreenSize(m_msgbuf[1],m_msgbuf[2]);
                break;
        }
        if(m_drawmode!=-1) {
            // Moves the previous mode into m_lastdrawmode and records the new one, then draws the
            // first frame at once instead of waiting for the next poll.
            m_lastdrawmode = m_drawmode0;
            m_drawmode0 = m_drawmode;
            updateDraw();
        }
    }

    //=========硬件设置开始==============
    public void HardStart() {
        m_sw = McSvrActivity.m_screenwidth;
        m_sh = McSvrActivity.m_screenheight;
        // Clamps the size, so a 1920x1080 screen gives a 1280x1024 bitmap.
        if(m_sw>1280) m_sw = 1280;
        if(m_sh>1024) m_sh = 1024;
        sa.ps("hard start! sw=%d sh=%d",m_sw,m_sh);
        m_HardSetView = McSvrActivity.m_mcvSvr.HardStart(); //取得surfaceview对象
        // An existing bitmap is kept only if its size matches; otherwise it is recycled and
        // rebuilt together with its canvas.
        if(m_bmp!=null&&(m_bmp.getWidth()!=m_sw||m_bmp.getHeight()!=m_sh)) {
            m_bmp.recycle();
            m_bmp = null;
        }
        if(m_bmp==null) {
            m_bmp = Bitmap.createBitmap(m_sw,m_sh, Bitmap.Config.ARGB_8888);  //创建画布
            m_canvas = new Canvas(m_bmp);
        }
        m_HardDrawPointCount = 0;
        m_HardDrawPointX = -1;
        m_HardDrawPointY = -1;
        // updateDraw and modes 103/105 in checkHard do nothing until this becomes non-zero.
        m_HardSetState = 1; //硬件设置开始
    }
    //========硬件设置结束==================
    public void HardEnd() {
        sa.ps("hard end!");
        // The view is handed back to m_mcvSvr before it is released and cleared here.
        McSvrActivity.m_mcvSvr.HardEnd(m_HardSetView);
        if(m_HardSetView!=null) {
            m_HardSetView.release();
            m_HardSetView = null;
        }
        if(McSvrActivity.m_rk!=0) {
            // Detaches the shared bitmap from the player when McSvrActivity.m_rk is non-zero.
            if(McSvrActivity.getPlayer()!=null)
                McSvrActivity.getPlayer().setDrawMcnet(null);
        }
    }

    //=========测试显卡功能模块，点、线、面=====================
    public void TestStart(int color_background, int color_front,
            int method, int step, int x, int y,
            int thick) {
        m_msgbuf[0]=color_background;
        m_msgbuf[1]=color_front;
        m_msgbuf[2]=method;
        m_msgbuf[3]=step;
        m_msgbuf[4]=x;
        m_msgbuf[5]=y;
        m_msgbuf[6]=thick;
        // Clearing m_isinit makes the next updateDraw call run the mode's entry step. Unlike
        // checkHard, this does not update m_drawmode0 or m_lastdrawmode.
        m_isinit = false;
        m_drawmode = 104; //显示点、线、面
    }

    //=========显示指定点=========
    public void DotWrite(int x, int y) {
        m_msgbuf[0]=x;
        m_msgbuf[1]=y;
        m_isinit = false;
        // Because m_lastdrawmode is not updated here, mode 103 clears the screen on entry only
        // when checkHard recorded a different earlier mode.
        m_drawmode = 103;
    }
    //==========横线==========
    public void TestLine(int cl) {
        m_msgbuf[0]=cl;
        m_isinit = false;
        m_drawmode = 106;
    }

    //=======固定颜色清屏==========
    public void TestPaint(int cl) {
        m_msgbuf[0]=cl;
        m_isinit = false;
        m_drawmode = 105;
    }

    //=======显卡画布立即显示=========
    public void postcanvas() {
        if(m_canvas==null) return;
        // When McSvrActivity.m_rk is non-zero the player shows the bitmap itself, so it is only
        // marked for update and the surface is not touched.
        if(McSvrActivity.m_rk!=0) {
            if(McSvrActivity.getPlayer()!=null)
                McSvrActivity.getPlayer().setBmpMcnetNeedUpdate();
            return;
        }
        Canvas canvas = lockcanvas();
        if(canvas==null) return;
        unlockcanvas(canvas);
    }

    boolean isDrawing() {
        return mIsDrawing;
    }

    /**
     * The first block runs once per mode entry, because it sets m_isinit. The second switch runs
     * on every call and moves timed modes forward, using m_beginTick and m_lastStepTick. Setting
     * m_drawmode to -1 ends a mode, and after that checkHard stops calling this while no command
     * arrives.
     */
    public void updateDraw() {
        if(m_HardSetState==0) return; //非硬件设置状态
        if(m_drawmode==-1) return; //无绘图模式
        if(m_canvas==null) return;

        mIsDrawing = true;  //正在绘图
        if(!m_isinit) {
            m_beginTick = new Date().getTime(); //获取绘图初始时间戳
            // A step of -1 makes the first increment in a stepped test show step 0.
            m_curstep = -1;
            // A zero last-step tick lets the stepped tests draw their first frame during this same
            // call.
            m_lastStepTick = 0;
            m_isinit = true;    //绘图初始化完毕
            switch(m_drawmode) {
                case 101:   //开始绘图
                    clearScreen(m_canvas,0xFF000000);   //先清屏
                    // Mode 101 only clears the screen; after it ends, the second switch falls to
                    // its default case and posts the cleared bitmap.
                    m_drawmode = -1;
                    break;
                case 104:   //点线面测试
                    clearScreen(m_canvas,0xFF000000);   //先清屏
                    drawTest(m_canvas);
                    break;
                case 105:  //固定颜色清屏
                {
                    int color = m_msgbuf[0];
                    color = colorRGB(color);
                    clearScreen(m_canvas,color);
                    m_drawmode = -1;    //画完结束绘制情况
                }
                    break;
                case 106:   //固定颜色像素行测试
                {
                    clearScreen(m_canvas,0xFF000000);   //先清屏
                    int step = m_msgbuf[0];
                    Paint cpic = new Paint();
                    cpic.setColor(Color.rgb(255,255,255));
                    // A step of zero or less draws nothing, which keeps the loop from never
                    // advancing.
                    if(step>0) {
                        for(int i=0;i<m_sh;i+=step) {
                            m_canvas.drawLine(0,i,m_sw,i,cpic);
                        }
                    }
                    m_drawmode = -1;    //画完结束绘制情况
                }
                break;
                case 103:    //部分绘图
                {
                    if(m_lastdrawmode != m_drawmode) {
                        clearScreen(m_canvas,0xFF000000);   //先进入部分绘图状态时清屏
                        m_HardDrawPointCount = 0;
                        m_HardDrawPointX = -1;
                    }
                    // drawPoint sets m_lastStepTick to now, so the second switch below does not
                    // redraw at once; it waits at least 250 ms.
                    drawPoint(m_canvas);
                }
                    break;
                case 201:    //图片显示
                {
                    clearScreen(m_canvas,0xFF000000);   //先清屏
                    drawTestPic(m_canvas);
                }
                    break;
            }
            postcanvas();
        }
        if(!m_isinit) return;   //绘图初始化未完成

        long curr_tick = new Date().getTime();
        switch(m_drawmode) {
            case 104:   //画面测试
                switch(m_msgbuf[2]) {
                    case 1: //灰度逐级渐变
                        // Advances one step every 800 ms or more. Steps 0 to 7 fill gray levels 0,
                        // 32, up to 224; step 8 fills white; step 9 ends the mode.
                        if(m_lastStepTick==0||curr_tick-m_lastStepTick>800) {
                            m_lastStepTick = curr_tick;
                            m_curstep++;
                            if(m_curstep>=9) m_drawmode = -1;   //画完结束绘制情况
                            else {
                                int color;
                                if(m_curstep==8)
                                    color = Color.rgb(255,255,255);
                                else
                                    color = Color.rgb(m_curstep*32,m_curstep*32,m_curstep*32);
                                clearScreen(m_canvas,color);
                                postcanvas();
                            }
                        }
                        break;
                    case 2: //码值色块测试
                        // Every 250 ms or more, shows the next code value from 0 to 255. The four
                        // 256x48 bars are green, red, blue and gray, and the value is printed in
                        // the top bar. Reaching 256 ends the mode.
                        if(m_lastStepTick==0||curr_tick-m_lastStepTick>250) {
                            if(m_canvas==null) return;
                            m_lastStepTick = curr_tick;
                            m_curstep++;
                            if(m_curstep>=256) m_drawmode = -1;   //画完结束绘制情况
                            else {
                                m_curstep = 0xFF&m_curstep;
                                int cv = Color.rgb(0,m_curstep,0);
                                String pt=String.valueOf(m_curstep);
                                Paint cpic = new Paint();
                                Rect rr = new Rect();

                                rr.set(0,0,256,48);
                                cpic.setColor(Color.rgb(0,m_curstep,0));
                                m_canvas.drawRect(rr,cpic);
                                rr.set(0,48,256,96);
                                cpic.setColor(Color.rgb(m_curstep,0,0));
                                m_canvas.drawRect(rr,cpic);
                                rr.set(0,96,256,144);
                                cpic.setColor(Color.rgb(0,0,m_curstep));
                                m_canvas.drawRect(rr,cpic);
                                rr.set(0,144,256,192);
                                cpic.setColor(Color.rgb(m_curstep,m_curstep,m_curstep));
                                m_canvas.drawRect(rr,cpic);
                                cpic.setColor(Color.rgb(128,0,0));
                                cpic.setTextSize(32);
                                m_canvas.drawText(pt,0,48,cpic);    //显示码值到屏幕上
                                postcanvas();
                            }
                        }
                        break;
                    default: //其他画面测试
                        // Other test methods are drawn once on entry and simply stay on screen for
                        // 5 seconds before the mode ends.
                        if(curr_tick-m_beginTick>5000) { //5秒计时
                            m_drawmode = -1;    //画完结束绘制情况
                        }
                        break;
                }
                break;
            case 103:    //部分绘图
                // Redraws the point marker every 250 ms or more, so the current point keeps
                // switching color between calls.
                if(curr_tick-m_lastStepTick>250) {
                    drawPoint(m_canvas);
                    postcanvas();
                }
                break;
            case 201:    //图片显示
                // The entry step already drew the picture; this pass draws it again, posts it and
                // ends the mode.
                clearScreen(m_canvas,0xFF000000);   //先清屏
                drawTestPic(m_canvas);
                postcanvas();
                m_drawmode = -1;   //画完结束绘制情况
                break;
            default:
                // Covers modes that ended during the entry step, such as 101, 105 and 106, so
                // their result still gets posted.
                postcanvas();
                break;
        }
    }
    //===================点线面测试处理==================
    public void drawTest(Canvas canvas) {
        Paint cpic = new Paint(); //画笔
        int cl = m_msgbuf[1];   //前景色（线和点的颜色）
        cl = colorRGB(cl);
        cpic.setColor(cl);  //描画色为点和线的颜色
        int bg = m_msgbuf[0];   //背景色
        bg = colorRGB(bg);
        // Paints the whole canvas with the background color, so each method draws over a fresh
        // frame.
        clearScreen(canvas,bg); //清屏为背景色
        switch(m_msgbuf[2]) {
            case 0: //点的测试
                canvas.drawPoint(m_msgbuf[4],m_msgbuf[5],cpic);
                break;
            case 8: //画斜网格
                // Uses the thickness from m_msgbuf[6], or 1 when it is zero or less.
                cpic.setStrokeWidth(m_msgbuf[6]>0?m_msgbuf[6]:1);    //线的半径
                int step = m_msgbuf[3];
                if(step<=0) break;
                // The first loop draws lines rising to the right. The next two loops draw lines
                // falling to the right, starting from x=0 up to the width and from x=0 back to
                // minus the height, so the falling set also covers the lower-left corner.
                for(int i=0;i<m_sw+m_sh;i+=step)
                    canvas.drawLine(i-m_sh,m_sh,i,0,cpic);
                for(int i=0;i<m_sw;i+=step)
                    canvas.drawLine(i,0,i+m_sh,m_sh,cpic);
                for(int i=0;i>-m_sh;i-=step)
                    canvas.drawLine(i,0,i+m_sh,m_sh,cpic);
                break;
            case 5: //画网格
                cpic.setStrokeWidth(m_msgbuf[6]>0?m_msgbuf[6]:1);    //线的半径
                step = m_msgbuf[3];
                if(step<=0) break;
                for(int i=0;i<m_sh;i+=step)
                    canvas.drawLine(0,i,m_sw,i,cpic);
                for(int i=0;i<m_sw;i+=step)
                    canvas.drawLine(i,0,i,m_sh,cpic);
                break;
            case 3: //水平线
                int px=m_msgbuf[4];
                int py=m_msgbuf[5];
                canvas.drawLine(0, py, m_sw, py, cpic);
                break;
            case 4: //垂直线
                px=m_msgbuf[4];
                py=m_msgbuf[5];
                canvas.drawLine(px, 0, px, m_sh, cpic);
                break;
            case 6: //左上到右下斜线
                px=m_msgbuf[4];
                py=m_msgbuf[5];
                // Extends the line by the screen width in both directions through (px,py), at
                // slope 1, so it crosses the whole screen wherever the point lies.
                canvas.drawLine(px-m_sw,py-m_sw,px+m_sw,py+m_sw,cpic);
                break;
            case 7: //左下到右上斜线
                px=m_msgbuf[4];
                py=m_msgbuf[5];
                canvas.drawLine(px-m_sw,py+m_sw,px+m_sw,py-m_sw,cpic);
                break;
            case 10:    //十字线
                px=m_msgbuf[4];
                py=m_msgbuf[5];
                // The cross has arms of 16 pixels on each side of (px,py).
                canvas.drawLine(px-16, py, px+16, py, cpic);
                canvas.drawLine(px, py-16, px, py+16, cpic);
                break;
        }
    }
    //===============绘制带轨迹的鼠标指针===============
    public void drawPoint(Canvas canvas) {
        m_HardDrawPointCount++;
        // Sets the timestamp that updateDraw uses to pace point redraws at 250 ms.
        m_lastStepTick = new Date().getTime();
        int x = m_msgbuf[0];
        int y = m_msgbuf[1];
        Paint cpic = new Paint();
        // Point (0,0), or the first point after command 101, wipes any earlier trail.
        if((x==0&&y==0)||m_isFirstPoint) {
            m_isFirstPoint = false;
            clearScreen(canvas,0xFF000000);
        }
        //=====画上次位置的颜色块=====
        if(m_HardDrawPointX!=-1&&(m_HardDrawPointX!=x||m_HardDrawPointY!=y)) {
            // Compares the new point with the previous one in row order. A move to a later
            // position leaves a white dot at the old spot, and a move back leaves a black one.
            // Example: from (10,5) to (12,5) it stays on the same row with larger x, so the dot is
            // white.
            boolean isYesy = y<m_HardDrawPointY||(y==m_HardDrawPointY&&x<m_HardDrawPointX);
            if(!isYesy) {   //y值往大的方向走，用白色点
                cpic.setColor(Color.rgb(255,255,255));
                canvas.drawPoint(m_HardDrawPointX,m_HardDrawPointY,cpic);
            } else {//y值往小的方向走，用黑色点
                cpic.setColor(Color.rgb(0,0,0));
                canvas.drawPoint(m_HardDrawPointX,m_HardDrawPointY,cpic);
            }
        }
        //=====画当前鼠标的点=====
        if((m_HardDrawPointCount%2)==0)
            cpic.setColor(Color.rgb(0,0,0));
        else {
            if(x==0&&y==0) cpic.setColor(Color.rgb(255,255,255));
            else cpic.setColor(Color.rgb(255,80,0));
        }
        canvas.drawPoint(x,y,cpic);
        m_HardDrawPointX = x;
        m_HardDrawPointY = y;
    }
    //========清屏========
    public void clearScreen(Canvas canvas, int cl) {
        Paint cpic = new Paint();
        cpic.setColor(cl);
        // Fills only the canvas clip bounds, which cover the whole bitmap unless a clip has been
        // set.
        canvas.drawRect(canvas.getClipBounds(),cpic);
        // When McSvrActivity.m_rk is non-zero, the player is marked so it shows the change.
        if(McSvrActivity.m_rk!=0) {
            if(McSvrActivity.getPlayer()!=null)
                McSvrActivity.getPlayer().setBmpMcnetNeedUpdate();
        }
    }

    //============显示测试图片========
    public void drawTestPic(Canvas canvas) {
        Paint cpic = new Paint(); //画笔
        String fname;

        int ttype = m_msgbuf[0];    //当前测试类型

        //=======背景图片测试======
        if(ttype==1) {
            fname = McSvrActivity.mcpath+"/test_1.png";
            // If the test image is missing or fails to load, the method returns and the canvas
            // keeps the cleared screen.
            if(!McFileUtils.IsExists(fname)) {
                System.out.println("hard test 1 failed!");
                return;
            }
            Bitmap tbmp = BmpUtils.LoadBmp(fname);
            if(tbmp==null) return;
            canvas.drawBitmap(tbmp,0,0,null);
            tbmp.recycle();
        }
        //=======屏幕幅面边界测试
        if(ttype==2) {
            int cellw = m_msgbuf[1];    //方块宽度
            int cellh = m_msgbuf[2];    //方块高度
            int offset = m_msgbuf[3];   //横向偏移量
            cpic.setTextSize(24);
            Rect rr=new Rect();
            int cl;
            // Draws 8 columns of alternating red and blue, numbered from 2 (the first is
            // unlabeled). With a positive offset they go right to left: px = offset - (i+1)*cellw,
            // so offset 768 and cellw 96 place column 0 at 672 and column 7 at 0.
            for(int i=0;i<8;i++) {
                int cv = 40*i;
                cv %= 256;
                if((i%2)==0)
                    cl = Color.rgb(160,0,0);
                else
                    cl = Color.rgb(0,0,200);
                int px = i*cellw;
                if(offset>0) {
                    px = offset - px - cellw;   //从右向左画
                }
                rr.set(px,0,px+cellw,768);
                cpic.setColor(cl);                  //背景
                canvas.drawRect(rr,cpic);
                cpic.setColor(0xFFFFFFFF);  //前景
                if(i>0)
                    canvas.drawText(Integer.toString(i+1),px+cellw/2-16,cellh/2+8,cpic);
            }
            // Draws 32 yellow row lines spaced cellh apart, each labeled 1 to 32. The label column
            // is on the left, or at offset-cellw when drawing right to left.
            for(int i=0;i<32;i++) {
                int px = 0;
                if(offset>0) {  //从右向左画
                    px = offset - cellw;
                }
                int py = i*cellh;
                cpic.setColor(0xFFFFFF00);
                canvas.drawLine(0,py,768,py,cpic);
                cpic.setColor(0xFFFFFF00);
                canvas.drawText(Integer.toString(i+1),px+16,py+cellh/2+8,cpic);
            }
            cpic.setColor(0xFFFFFF00);
            rr.set(0,0,768,4);
            canvas.drawRect(rr,cpic);
            // The vertical border bar goes at the right edge, offset-4 to offset, when drawing
            // right to left, and at the left edge otherwise.
            if(offset>0)
                rr.set(offset-4,0,offset,768);
            else
                rr.set(0,0,4,768);
            canvas.drawRect(rr,cpic);
        }

        //=======整屏图片缩放测试======
        if(ttype==5) {
            fname = McSvrActivity.mcpath+"/test_5.png";
            if(!McFileUtils.IsExists(fname)) {
                System.out.println("hard test 5 failed!");
                return;
            }
            int width = m_msgbuf[1];
            int height = m_msgbuf[2];
            Bitmap tbmp = BmpUtils.LoadBmp(fname);
            if(tbmp==null) return;
            Rect src = null;
            // When the image is at least width x height, that top-left region is copied 1:1.
            // Otherwise src stays null and the whole image is stretched into the target rectangle.
            if(width<=tbmp.getWidth()&&height<=tbmp.getHeight())
                src = new Rect(0,0,width,height);
            Rect dst = new Rect(0,0,width,height);
            canvas.drawBitmap(tbmp,src,dst,null);
            tbmp.recycle();
        }

        //=======彩色网格测试======
        if(ttype==6) {
            int offset = m_msgbuf[3];   //横向偏移量
            int width = m_msgbuf[4];    //绘制范围
            int cellw = m_msgbuf[1];    //方块宽度
            int cellh = m_msgbuf[2];    //方块高度
            // A zero cell size returns before the divisions below.
            if(cellw==0||cellh==0) return;
            // The column count comes from the offset. Example: offset 800 and cellw 100 give 8
            // columns cycling red, green and blue. An offset of zero or less gives no columns.
            int num = offset/cellw;
            cpic.setTextSize(30);
            Rect rr=new Rect();
            int cl;
            for(int i=0;i<num;i++) {
                int t = i%3;
                switch(t) {
                    case 0:
                        cl = Color.rgb(160,0,0);
                        break;
                    case 1:
                        cl = Color.rgb(0,160,0);
                        break;
                    case 2:
                        cl = Color.rgb(0,0,200);
                        break;
                    default:
                        cl = 0;
                        break;
                }
                int px = i*cellw;
                if(offset>0) {
                    px = offset - px - cellw;   //从右向左画
                }
                rr.set(px,0,px+cellw,width);
                cpic.setColor(cl);                  //背景
                canvas.drawRect(rr,cpic);
                cpic.setColor(0xFF000000);  //前景
                if(i>0)
                    canvas.drawText(Integer.toString(i+1),px+cellw/2-16,cellh/2+8,cpic);
            }
            int cv = Color.rgb(220,180,128);
            // The row count is the drawing extent divided by the cell height. Example: width 600
            // and cellh 50 give 12 labeled lines.
            num = width/cellh;
            for(int i=0;i<num;i++) {
                int px = 0;
                if(offset>0) {  //从右向左画
                    px = offset - cellw;
                }
                int py = i*cellh;
                cpic.setColor(cv);
                canvas.drawLine(0,py,width,py,cpic);
                cpic.setColor(0xFF000000);
                canvas.drawText(Integer.toString(i+1),px+16,py+cellh/2+8,cpic);
            }
            cpic.setColor(cv);
            rr.set(0,0,width,4);
            canvas.drawRect(rr,cpic);
            if(offset>0)
                rr.set(offset-4,0,offset,width);
            else
                rr.set(0,0,4,width);
            canvas.drawRect(rr,cpic);
        }
    }

    void exitHardDraw() {
        sa.ps("exit harddraw");
        m_isFirstPoint = false;
        // Setting the state to 0 makes updateDraw return at once, and checkHard ignores 103 and
        // 105 until the next 101.
        m_HardSetState = 0;
        m_drawmode = -1;
        mIsHartStart = false;   //退出硬件设置

        HardEnd();
        // The canvas is cleared before the bitmap is recycled, so postcanvas and updateDraw return
        // early instead of using the freed bitmap.
        m_canvas = null;
        if(m_bmp!=null) {
            m_bmp.recycle();
            m_bmp = null;
        }

        mIsHartStart = false;   //退出硬件设置
        sa.ps("exit harddraw2");
    }
}
