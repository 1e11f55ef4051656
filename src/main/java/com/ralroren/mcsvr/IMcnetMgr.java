/*
 * Lists the integer command codes that are passed as cmd to mcnet_cmd, together with four state
 * and control methods. mcnet_cmd takes one code and three int parameters and returns an int. The
 * codes fall between 0x65 and 0x9b, and each one is distinct. They are declared in groups rather
 * than in numeric order.
 */
package com.ralroren.mcsvr;

public interface IMcnetMgr
{
    /**
     * When adding a code, check the whole list for collisions, because the values are not sorted.
     * For example, 0x6b and 0x6f are declared after 0x71, and 0x79 and 0x7a come after 0x8x codes.
     */
    public static final int MCNET_CMD_SETIP = 0x65;
    // 恢复发送
    public static final int MCNET_CMD_RESUME = 0x66;
    // 设置MCNET卡的类型 0x67
    public static final int MCNET_CMD_SETCARDTYPE = 0x67;
    // 设置启动配置的卡
    public static final int MCNET_CMD_SETCARD = 0x68;
    // 获取当前配置的卡。
    public static final int MCNET_CMD_GETCARD = 0x69;
    // 开始一次更新
    public static final int MCNET_CMD_UPDATE = 0x6a;
    // 获取版本
    public static final int MCNET_CMD_VER = 0x6c;
    // 获取更新状态
    public static final int MCNET_CMD_UPDATESTATE = 0x6d;
    // 更新消息
    public static final int MCNET_CMD_UPDATEMESS = 0x6e;

    // 设置boxid
    public static final int MCNET_CMD_SETID = 0x70;
    // 取boxid
    public static final int MCNET_CMD_GETID = 0x71;

    // 设置卡最后一次连接时间
    public static final int MCNET_CMD_LASTMCU = 0x6b;

    // 需要停止播放放网内节目了。
    public static final int MCNET_CMD_NEEDSTOPMCV = 0x7c;

    public static final int MCNET_CMD_SETTIME = 0x6f;


    // 设置播放器cast模式
    public static final int MCNET_CMD_SETCASTMODE = 0x7e;

    // hdmi状态变化
    public static final int MCNET_CMD_HDMIIN = 0x7f;



    /**
     * There is a gap at 0x7d, and 0x80 is declared further down as MCNET_CMD_ADBCMD. Any new code
     * should be checked against both.
     */
    public static final int MCNET_CMD_SETSCREENSIZE = 0x81;

    // 设置DVI输出模式
    public static final int MCNET_CMD_SETDVIMODE = 0x82;

    // 设置背光的亮度
    public static final int MCNET_CMD_SETBRIGHT = 0x83;


    // 发送adb命令
    public static final int MCNET_CMD_ADBCMD = 0x80;

    // 设置DVI的亮度
    public static final int MCNET_CMD_SETBRIGHTDVI = 0x86;

    // 设置继电器状态
    public static final int MCNET_CMD_SETRELAY = 0x84;

    // 设置hdmi的剪切窗口
    public static final int MCNET_CMD_HDMICUTWIN = 0x85;

    // 局域网同步播放：开始播放
    public static final int MCNET_CMD_STARTVIDEONET = 0x79;

    // 局域网同步播放：停止播放
    public static final int MCNET_CMD_STOPVIDEONET = 0x7a;


    // 开启锁屏模式
    public static final int MCNET_CMD_LOCKSCREEN = 0x8D;
    // 解除锁屏模式
    public static final int MCNET_CMD_UNLOCKSCREEN = 0x8E;

    // 启动3G上网
    public static final int MCNET_CMD_SET3G = 0x8a;


    // 重启mcsvr
    public static final int MCNET_CMD_RESTARTMCSVR = 0x8b;


    // 返回mcsvr的状态 0x89
    public static final int MCNET_CMD_MCSVRSTATE = 0x89;

    // 设置dns
    public static final int MCNET_CMD_SETDNS = 0x8c;

    public static final int MCNET_CMD_ROUTE255 = 0x9b;

    public static final int MCNET_CMD_RESETRGBMODE = 0x87;

    public static final int MCNET_CMD_SETGPIO = 0x88;

    /**
     * A single entry point for every code above. How many of the three parameters a command reads
     * depends on its code.
     */
    int mcnet_cmd(int cmd, int param1, int param2, int param3);

    int get_mcnetMode();

    boolean IsActive();

    boolean IsInitOk();

    public void mcnet_stop();

}
