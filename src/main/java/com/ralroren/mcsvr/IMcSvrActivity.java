/*
 * Declares the callbacks and queries that a host Android activity exposes to the player and
 * rendering code: context, layout, camera, stock and weather services, HDMI-in state, sync and
 * "same" messaging, logging, error handling and device info. The int fields are named command
 * codes (the 9000 range) and message codes (the 8000 range). Callers also use the interface to
 * report events back to the activity, such as screenshot results, MCV end and errors, and received
 * sync commands. HdmiFmt carries the HDMI input width, height and refresh rate that getHdmiInFmt
 * returns.
 */
package com.ralroren.mcsvr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.widget.AbsoluteLayout;

import java.io.ByteArrayOutputStream;

public interface IMcSvrActivity
{
    /**
     * Fields in an interface are implicitly public static final. These are compile-time constants,
     * and every implementing class sees the same values.
     */
    public int m_cmd_setMcnetSize = 9001;
    public int m_cmd_setDviSize = 9002;

    public int m_cmd_PauseCamera = 9011;
    public int m_cmd_ResumeCamera = 9012;
    public int m_msg_weather = 8001;
    public int m_msg_OnDrawThreadError = 8003;
    public int m_msg_needRestart = 8004;

    Context getmainContext();

    CameraSet getCameraSet();

    public Activity getActivity();

    long getCurTick();

    int getDefaultWinMode();

    public int getSameBoxCount();

    public AbsoluteLayout getmainLayout();

    int getMcnetMaxFps();

    float getDP();

    int getMcnetCardType();

    Mcv.TDgnInfo getDgnInfo();

    public void doReboot();

    void closeStockService();

    //停止当前mcv播放
    public void doCloseScreen();

    //恢复mcv播放
    public void doOpenScreen();

    /**
     * The abstract modifier is implicit for interface methods, so this declares the same kind of
     * method as the others.
     */
    public abstract StockInfo getStockService(StockInfoType infoType);

    //获取hdmi输入的分辨率
    HdmiFmt getHdmiInFmt();

    int getTimeColor();

    // onMcvError
    // 返回true表示，mcsvr停止处理此mcv
    boolean onMcvError(Object ex, int mcv_errcode, Exception mcv_ex);

    int getVirtualWidth();

    int getVirtualHeight();

    Bitmap getRgbShotCanvas();

    Bitmap getHardTestCanvas();

    boolean onSetBackColor(int _backcolor);

    public String getBoxModel();

    public boolean is4GModel();

    String getDebugMess1();

    String getExInfo(String stypekey, String sdefval);

    void startGetWeather(String city);

    boolean IsGetWeatherFailed(String city);

    boolean IsGetWeather(String city);

    // 获取城市的天气。
    Weather.CityWeather getWeaterInfo(String city);

    /**
     * The argument is an int message code. Both this and sendMessage are left to the implementing
     * activity.
     */
    void sendEmptyMessage(int _msgEnd);

    void docmd(int type, int x, int y, String data);

    void onScreenShotEnd(ByteArrayOutputStream shotdata, int w, int h);

    // 通知hdmi输入变化。
    void addHdmiInListener(TVTexture.HdmiInStateListener l);

    /**
     * Carries a received sync command: the code, a tag, two ints, two tick values and two strings.
     */
    void onRecvSyncCmd(int cmd, int tag, int n1, int n2, long tick1, long tick2, String sInfo, String sInfo2);

    void onRecvHeadMotionData(sync.TCM_SyncCmd pSyncCmd);

    void removeHdmiInListener(TVTexture.HdmiInStateListener l);

    void restartPlayer();

    boolean isPlayDefaultMcv();

    boolean doPlayMcv();

    int getHdmiInState();

    boolean isMcsvrBase();

    boolean isRgbMode();

    void sendMessage(Message msg);

    int getPlayMcvMinSec();

    void set_lastDrawTick(long off);

    int getLockWidth();

    int getLockHeight();

    boolean isPlayLock();

    long get_deltaTick();

    boolean is70();

    boolean isSameConnectOK();

    public void onMcvUnitError(int mcvScrType, String Context);

    public void savelog(String info);

    public void saveError(Exception e, String context);

    /**
     * The mcv parameter is final, but in an interface that only affects implementations that copy
     * the signature.
     */
    void onMcvEnd(final Object mcv);

    void RestartMcSvr();

    void drawFactoryVerMess();

    public long getMac();

    public boolean isFactoryVer();

    public boolean getMotionInfo(McvPlayer.MotionInfo motionInfo);

    public float getDisplayFPS();

    public boolean sendSyncPos(sync.TCM_SyncPos sPos);

    /**
     * Only the first sendlen bytes of data are meant to be sent. The buffer may be longer than
     * that.
     */
    public boolean sendSameData(byte[] data, int sendlen);

    public boolean sendSameCmd(int cmd, int v2, int v3);

    /**
     * An overload that takes only the command code. The three-argument version also takes v2 and
     * v3.
     */
    public boolean sendSameCmd(int cmd);

    // hdmi输入的分辨率和刷新率
    class HdmiFmt
    {
        /**
         * These fields are package-private, so only classes in com.ralroren.mcsvr can fill or read
         * them. A field that is never set reads as 0.
         */
        int height;
        int hz;
        int width;
    }
}
