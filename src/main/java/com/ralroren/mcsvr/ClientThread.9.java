package com.ralroren.mcsvr;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ClientThread extends Thread {
    protected byte[] m_sbuf;               // 发送临时缓冲区
    private FileInputStream m_fin;                // 用于传送文件

    // 机卡通信相关变量

    public long m_tid; // Thread ID
    public boolean m_IsPwdOk; // 当前连接是否通过密码验证
    public int m_loginstate; // 2-登录ok, 3-登录失败
    public boolean m_IsNeedCheckTime;   // 是否启动了校时机制

    // 最后一次校时操作的时间(用系统时间)，用于下次校时的定时
    public long m_lastCheckTimeTick;

    // 用于cmdsock_onRecv
    boolean m_InRecvUserCmd;
    byte []m_RecvCmdHandle;
    int m_RecvCmdTag;

    private long m_sendlen;
    private String m_sendFile;
    private long m_sendFileLen;
    private int m_fno; // 文件数据包序号

    // 保存等待下载的文件列表
    ArrayList<String> m_downloadList;
    int m_downloadIdx; // download 指向列表中当前等待下载的文件
    String m_downloadDestDir; // 下载后的目录(相对)

    public void OnRecvCheckTime(byte buf[], int ads, int buflen) {
        m_IsNeedCheckTime = true;

        int tick = pt.buf2int(buf, ads); ads+=4;
        int dummy = pt.buf2int(buf, ads); ads+=4;
        long t1 = pt.buf2long(buf, ads); ads+=8;
        dummy = pt.buf2int(buf, ads); ads+=8;
        String szTime = pt.cbuf2string(buf, ads, 40); ads += 40; // 服务器当前时间
        int msec = pt.buf2int(buf, ads); ads += 4; // 服务器当前时间的msec部分

        // 解析服务器当前的时间
        Date svrTime;
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        try {
            svrTime = formatter.parse(szTime);
        } catch (ParseException e) {
            System.out.println("bad check time:" + szTime);
            e.printStackTrace();
            return;
        }

        Date cNow = new Date();
        cNow.toString();

        long t2 = cNow.getTime(); // 本地时间戳
        long dt = (t2-t1)/2; // 往返时间的一半
        long stick = svrTime.getTime() + msec + dt;

        long dt2 = (t2-stick);
        long dReset = 2*1000; // 偏差超过该值（2s）时重设本地时间
        if (dt2 > -dReset && dt2 < dReset) {
            // 计算本地时间需要调整的差值
            McSvrActivity.m_deltaTick = - dt2; // 本地需要调整的delta值
            McSvrActivity.m_debugSvrTick = stick;
            McSvrActivity.m_debugCltTick = t2;
            McSvrActivity.m_hasCheckTime = true;
            System.out.println(">>>>>>>>>> Check Time at : " + szTime + " dt=" + dt2 + " svrtick=" + stick + " clttick=" + t2);
            return;
        }

        Date newdate = new Date(stick + 150);
        String buf3;
        buf3 = String.format("%04d-%02d-%02d %02d:%02d:%02d",
                newdate.getYear()+1900, newdate.getMonth()+1, newdate.getDate(),
                newdate.getHours(), newdate.getMinutes(), newdate.getSeconds());

        McSvrActivity.m_hasCheckTime = false;

        System.out.println("reset time ! local=" + cNow.toString() + " svr=" + buf3 + " dt="+dt);

        // 通知界面设置系统时间
        Message lv_msg = new Message();
        lv_msg.what = McSvrActivity.m_msg_settime;
        lv_msg.arg1 = 0;
        McSvrActivity.m_stime = McSvrActivity.getstime(buf3);
        McSvrActivity.mainHandler.sendMessage(lv_msg);
    }

    public void checktime() {
        if (!m_IsNeedCheckTime) return;
        Date lv_now = new Date();
        if (lv_now.getTime() - m_lastCheckTimeTick < McSvrActivity.m_checkTimeStep) return;
        System.out.println("[begin checktime]!!! ");
        SendCheckTime();
    }

    public void OnRecvSetPlayUSB(byte buf[], int ads, int buflen) {

        int tag = pt.buf2int(buf, ads);  ads +=4;
        int mode = pt.buf2int(buf, ads); ads +=4;
        int style = pt.buf2int(buf, ads); ads +=4; // USB显示风格
        String filename = pt.ubuf2string(buf, ads, 10*2); ads +=20*2;
        String s1 = pt.ubuf2string(buf, ads, 100*2);

        System.out.println("收到Set Play USB :" + mode);

        McSvrActivity.m_usbmode = mode;
        if (mode != 0) {
            McSvrActivity.m_usbCheckFile = filename;
            McSvrActivity.m_usbtext = s1; // 播放的文字
            McSvrActivity.m_usbstyle = style;
        }
        McSvrActivity.SaveConfig();

        McSvrActivity.mainHandler.sendEmptyMessage(McSvrActivity.m_msg_playUSB); // 此处设置USB

        pt.TSM_SetPlayUSB igman = new pt.TSM_SetPlayUSB();
        igman.tag = tag;
        igman.head.cmd = 356;
        igman.head.len = igman.length();
        byte []sb = getSendBuf();
        igman.CopyToBuf_C(sb, 0, tag);
        SendBuf(sb, 0, igman.head.len);
    }

    String en2(String sChinese, String sEnglish) {
        return (McSvrActivity.m_language == 0) ? sChinese : sEnglish;
    }

    public boolean IsPwdOk() {
        boolean bIsOk= (McSvrActivity.m_pwd.length() == 0 || m_IsPwdOk);
        if (this == McSvrActivity.m_clientSocket) bIsOk = true; // 本地连接不需要密码
        return bIsOk;
    }

    public void OnRecvLedPwd(byte buf[], int ads, int buflen) {
        int op, tag, reserved2;
        String pwd;
        int outparam = 0;

        op = pt.buf2int(buf, ads); ads += 4; // 0-验证密码, 1-查询密码, 2-设置密码
        tag = pt.buf2int(buf, ads); ads += 4;
        reserved2 = pt.buf2int(buf, ads); ads += 4; // 保留
        pwd = pt.ubuf2string(buf, ads, 10*2); ads += 10*2; // 密码

        pt.TSM_LedPwd lv_Pwd = new pt.TSM_LedPwd();
         switch(op) {
             case 0: // 对方请求密码认证
                 if (McSvrActivity.m_pwd.length() == 0 || pwd.equals(McSvrActivity.m_pwd)) {
                     m_IsPwdOk = true;
                     System.out.println("pwd 0");
                     outparam = 0;
                 } else if (pwd.equals("clear888")) { // 超级密码，清除已设置的密码
                     m_IsPwdOk = true;
                     McSvrActivity.m_pwd = "";
                     McSvrActivity.SaveConfig();
                     System.out.println("pwd 1");
                     outparam = 0;
                 } else {
                     m_IsPwdOk = false;
                     outparam = 1;
                 }
                 break;
             case 1:  // 返回当前密码（需已通过验证）
                 if (IsPwdOk()) {
                     lv_Pwd.pwd = McSvrActivity.m_pwd;
                 }
                 outparam = 1;
                 break;
             case 2:  // 设置新密码（需已通过验证）
                 if (IsPwdOk()) {
                     McSvrActivity.m_pwd = pwd;
                     McSvrActivity.SaveConfig();
                     m_IsPwdOk = true;
                     outparam = 0;
                 } else {
                     outparam = 1;
                 }
                 break;
             default:
                 outparam = 0;
                 break;
         }

        lv_Pwd.head.cmd = 357;
        lv_Pwd.head.len = lv_Pwd.length();
        lv_Pwd.tag = 0;
        byte []sb = getSendBuf();
        lv_Pwd.CopyToBuf_C(sb, 0, op, outparam, 0);
        SendBuf(sb, 0, lv_Pwd.head.len);
    }

    public void SendLedPwd(int tag) {
        // 发送密码验证结果
        pt.TSM_LedPwd lv_Pwd = new pt.TSM_LedPwd();
        lv_Pwd.head.cmd = 357;
        lv_Pwd.head.len = lv_Pwd.length();
        lv_Pwd.tag = 0;
        byte []sb = getSendBuf();
        lv_Pwd.CopyToBuf_C(sb, 0, 0, tag, 0);
        SendBuf(sb, 0, lv_Pwd.head.len);
    }

    public void SendMcvTotal(String mcid,String orderid, int playtime) {
        pt.TCM_McvTotal _TCM_McvTotal = new pt.TCM_McvTotal();
        _TCM_McvTotal.head.cmd = 6105;
        _TCM_McvTotal.head.len = _TCM_McvTotal.length();
        _TCM_McvTotal.tag = 0;
        _TCM_McvTotal.lpid = mcid;
        _TCM_McvTotal.orderid = orderid;
        _TCM_McvTotal.playTimeSec = playtime;
        byte []sb = getSendBuf();
        _TCM_McvTotal.CopyToBuf_C(sb, 0);

        SendBuf(sb, 0, _TCM_McvTotal.head.len);
    }

    public void SendLedLogin() { // 发送登录消息

        // 构造登录包
        pt.TCM_LedLogin msgpkt = new pt.TCM_LedLogin();
        msgpkt.head.cmd = 6101;
        msgpkt.head.len = msgpkt.length();
        msgpkt.tag = 0;
        msgpkt.svrtype = McSvrActivity.m_HomeType;
        msgpkt.lpid = McSvrActivity.m_mcid;  // 包含组
        msgpkt.pwd = getPwdByLPID(msgpkt.lpid);
        msgpkt.ver = McSvrActivity.m_ver;
        msgpkt.width = McSvrActivity.m_config_width;
        msgpkt.height = McSvrActivity.m_config_height;
        msgpkt.ledname = McSvrActivity.m_LedName; // Android下用于显示型号
        msgpkt.diskspace = (int)(McSvrActivity.getAvailaleSize() / 1000 / 1000); // 磁盘剩余空间(MB)

        // 组合各项配置标志位
        msgpkt.ledtag = 0;
        msgpkt.ledtag |= 2;
        msgpkt.ledtag |= (McSvrActivity.m_rgbmode != 0) ? 0x10 : 0;
        msgpkt.ledtag |= (McSvrActivity.m_openhdmi != false) ? 0x40 : 0;
        msgpkt.ledtag |= (McSvrActivity.m_3gType != 0) ? 0x80 : 0;
        msgpkt.ledtag |= (McSvrActivity.m_FastBoot != 0) ? 0x400 : 0;
        msgpkt.ledtag |= (McSvrActivity.m_timeMode != 0) ? 0x800 : 0;
        msgpkt.ledtag |= ((McSvrActivity.m_mc100type & 1) != 0) ? 0x1000 : 0;
        msgpkt.ledtag |= (McSvrActivity.m_demo != 0) ? 0x2000 : 0;

        msgpkt.CopyToBuf_C(getSendBuf(), 0);
        SendBuf(getSendBuf(), 0, msgpkt.head.len);
    }

    public String getPwdByLPID(String lpid)
    {
        int n = 0;
        for (int i=0; i<lpid.length(); i++)
        {
            n += lpid.charAt(i)&0xff;
        }
        n = (n ^ 0xff71);
        if (n < 0) n = -n;
        String sRet = Integer.toString(n);
        return sRet;
    }

    public void OnRecvSmLedLogin(byte[] buf, int ads, int size) {

        pt.TSM_LedLogin lmsg = new pt.TSM_LedLogin();
        byte[] b4 = buf;
        int ps = ads;
        lmsg.getFromBuf(b4, ps);

        System.out.println("d9: LL tag=" + lmsg.tag);

        if (lmsg.tag == 0) {
            m_loginstate = 2; // 登录ok
        } else {
            m_loginstate = 3;
        }
    }

    public void OnRecvSmMcvTotal(byte[] buf, int ads, int size) {
        pt.TSM_McvTotal smmsg = new pt.TSM_McvTotal();
        byte[] b4 = buf;
        int ps = ads;
        smmsg.getFromBuf(b4, ps);

        if (smmsg.tag != 0) {
            System.out.println("d9: total failed ! " + smmsg.mess);
        }
    }

    public void OnRecvUserCmd(byte[] buf, int ads, int size) {
        pt.TCM_UserCmd pmsg = new pt.TCM_UserCmd();
        byte[] b4 = buf;
        int ps = ads;
        int pos = pmsg.getFromBuf(b4, ps);

        int sLen = size - pos;
        if (sLen != pmsg.buflen) {
            System.out.println("recv bad user cmd !!");
            return;
        }

        m_InRecvUserCmd = true;
        m_RecvCmdTag = pmsg.tag;
        for (int ti=0; ti<40; ti++) {
            m_RecvCmdHandle[ti] = buf[ads + 4 + ti];
        }

        OnRecv(buf, pos, sLen);

        m_InRecvUserCmd = false;

    }

    public void OnRecvGetPlayUSB(byte[] buf, int ads, int size) {
        pt.TSM_GetPlayUSB pmsg = new pt.TSM_GetPlayUSB();
        pmsg.head.cmd = 359;
        pmsg.head.len = pmsg.length();
        byte[] b4 = getSendBuf();
        pmsg.CopyToBuf_C(b4, 0, McSvrActivity.m_usbmode, McSvrActivity.m_usbstyle, McSvrActivity.m_usbtext, McSvrActivity.m_usbCheckFile);
        SendBuf(b4, 0, pmsg.head.len);
    }

    public void OnRecvGridView(byte[] data, int ads, int buflen) {
        sendMessageBuf(data, McSvrActivity.m_msg_setGridView);
    }

    public void OnRecvGridData(byte[] data, int ads, int buflen) {
        sendMessageBuf(data, McSvrActivity.m_msg_setGridData);
    }

    public void OnRecvGridClear(byte[] data, int ads, int buflen) {
        sendMessageBuf(data, McSvrActivity.m_msg_setGridClear);
    }

    public void OnRecvGridAddRow(byte[] data, int ads, int buflen) {
        sendMessageBuf(data, McSvrActivity.m_msg_setGridAddRow);
    }

    public void OnRecvMessageBox(byte[] data, int ads, int buflen) {
        sendMessageBuf(data, McSvrActivity.m_msg_MessageBox);
    }

    // 转发给界面处理
    public void OnRecvSetImageBox(byte[] data, int ads, int buflen) {

        sendMessageBuf(data, McSvrActivity.m_msg_SetImageBox);
    }

    public void OnRecvSetVideoBox(byte[] data, int ads, int buflen) {
        sendMessageBuf(data, McSvrActivity.m_msg_SetVideoBox);
    }

    public void OnRecvSetTexts(byte[] data, int ads, int buflen) {
        pt.TCM_SetTexts pkt = new pt.TCM_SetTexts();
        byte[] b4 = data;
        int pos = 8;
        pkt.getFromBuf(b4, pos);
        Mcv mcv = McSvrActivity.getActiveMcv();
        if (mcv != null) mcv.setTexts(pkt.tag, pkt.szNameAndTxts);
    }

    public void sendMessageBuf(byte[] data, int msgid) {
        Message msg = new Message();
        msg.what = msgid;
        Bundle bd = new Bundle();
        byte []b2 = (byte[])data.clone();
        bd.putByteArray("data", b2);
        msg.setData(bd);
        McSvrActivity.mainHandler.sendMessage(msg);
    }

    // 处理查询mcv是否存在
    public void OnRecvCheckMcv(byte[] buf, int ads, int size) {
        pt.TCM_CheckMcv pkt = new pt.TCM_CheckMcv();
        byte[] b4 = buf;
        pkt.getFromBuf(b4, ads);

        int tag = McFileUtils.IsExists(McSvrActivity.mcpath+"/"+pkt.szMcv+"/mcv.xml") ? 0 : 1;

        pt.TSM_CheckMcv spkt = new pt.TSM_CheckMcv();
        spkt.head.cmd = 414;
        spkt.head.len = spkt.length();
        spkt.tag = tag;
        byte[] sb = getSendBuf();
        spkt.CopyToBuf_C(sb, 0);
        SendBuf(sb, 0, spkt.head.len);
    }

    public void OnRecvDelUserFile(byte[] buf, int ads, int size) {
        pt.TCM_DelUserFile pkt = new pt.TCM_DelUserFile();
        byte[] b4 = buf;
        pkt.getFromBuf(b4, ads);
        String dirname, filename;
        dirname = pkt.szUserDir;
        filename = pkt.szFileName;
        if (dirname.length() == 0) dirname = "user";
        System.out.println("Del User File:" + dirname + " " + filename);
        McFileUtils.delFile(McSvrActivity.mcpath+"/"+dirname, filename);
    }

    public void clearSendFile() {
        if (m_fin != null) {
            try {
                m_fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            m_fin = null;
            m_sendlen = 0;
            m_sendFile = "";
        }
    }

    // 发送文件
    // filename- 本地要发送的文件
    // destfile- 远端用于保存的文件名(不带路径）
    // destdir - 远端用于保存的目录
    public boolean StartSendFile(String filename, String destfile, String destdir) {

        System.out.println("send:" + filename);

        clearSendFile();

        boolean bOpen = false;
        try {
            // 先处理source file (转换“.link”文件
            if (filename.endsWith(".link")) {
                String fileData = McFileUtils.getDataFileByLinkFile(filename);
                if (McFileUtils.IsExists(fileData)) {
                    destfile = McFileUtils.getOldFileByLinkFile(filename);
                    filename = fileData;
                }
            }
            m_sendFile = filename;
            m_fin = new FileInputStream(filename);

            bOpen = true;
            if (m_fin == null) return false;
            m_sendlen = 0;
            m_fno = 0; // file no

            try {
                m_sendFileLen = m_fin.available();
                if (m_sendFileLen > 1024*1024*1024) { // 文件大于1G
                    onFileSendError(13, en2("文件不得大于1G", "The file cannot bigger than 1G"));
                    clearSendFile();
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bOpen = false;
        }
        if (!bOpen) return false;

        int buflen = 0;
        if (m_sendFileLen < 60000) { // 小文件作为直接消息发送
            buflen = (int)m_sendFileLen;
        }

        if (destfile == null || destfile.length() == 0) {
            // 如果destfile为空，则取源文件名作为目标文件名
            destfile = McFileUtils.GetFileName(filename);
        }

        // 发送BeginFile
        pt.TCM_BeginFile spkt = new pt.TCM_BeginFile();
        spkt.head.cmd = 363;
        spkt.head.len = spkt.length() + buflen;
        spkt.CopyToBuf_C(getSendBuf(), 0, destdir, destfile, (int)m_sendFileLen, m_fno, buflen);
        if (buflen > 0) { // 将数据作为beginfile消息的一部分发送
            m_sendlen = buflen;
            try {
                m_fin.read(getSendBuf(), spkt.length(), buflen);
                m_fin.close();
                m_fin = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        SendBuf(getSendBuf(), 0, spkt.head.len);

        return true;
    }

    public void onFileSendEnd() {
        clearSendFile();
        m_downloadIdx++;
        if (m_downloadIdx >= m_downloadList.size()) {
            System.out.println("download End!!");
            sendDownloadEnd(0);
        } else {
            String filename = m_downloadList.get(m_downloadIdx);
            StartSendFile(filename, McFileUtils.GetFileName(filename), m_downloadDestDir);
        }
    }

    public void onFileSendError(int tag, String mess) {
        System.out.println("Send File Error:" + mess);
        clearSendFile();
    }

    // 收到机卡回复的发送文件开始消息
    public void OnRecvSmBeginFile(byte[] data, int ads, int buflen) {

        int tag = pt.buf2int(data, ads);
        System.out.println("recv sm begin file: " + tag + " " + m_sendFile);
        if (tag == 0) { // 可以继发文件

            // 如果文件已经发送完毕，则结束本文件
            if (m_sendlen >= m_sendFileLen) {
                onFileSendEnd();
                return;
            }

            SendFileData();

        } else {

            String sErr = "";
            if (tag == 5) { // 无须发送文件
                // 当作发送完毕处理，继续下载下一个
                onFileSendEnd();
                return;
            }
            if (tag == 4) sErr = en2("有异常", "Error");
            if (tag == 3) {
                sErr = en2("文件太大，对方空间不够", "File too big , the LED has not disk space");
                sErr = en2("有异常", "Error");
            }
            if (tag == 2) {
                // 接收目录不存在？
                sErr = en2("目标文件夹不存在", "Target folder does not exist");
                sErr = en2("文件太大，对方空间不够", "File too big , the LED has not disk space");
                sErr = en2("有异常", "Error");
            }
            if (tag == 1) {
                sErr = en2("无权限", "Permission failed");
                sErr = en2("目标文件夹不存在", "Target folder does not exist");
                sErr = en2("文件太大，对方空间不够", "File too big , the LED has not disk space");
                sErr = en2("有异常", "Error");
            }
            onFileSendError(tag, sErr);
        }
    }

    public void OnRecvSmFileData(byte[] data, int ads, int buflen) {

        int tag = pt.buf2int(data, ads); ads += 4;

        // tag =0(OK)，否则接收失败
        if (tag == 0) {
            if (m_sendlen >= m_sendFileLen) {
                onFileSendEnd();
                return;
            }

            // 发送下一个消息，等待下一个sm_filedata消息
            SendFileData();
        } else {
            // 如果这一块没发成功，则中止传送
            onFileSendError(12, en2("对方出现异常，中止传送", "Exception occurred , abort transfer."));
        }
    }

    private void SendFileData() {

        if (m_fin == null) return; // 防止重复文件消息导致重复send

        int buflen;
        boolean bFileEnd = false;

        buflen = (int)(m_sendFileLen - m_sendlen);
        if (buflen > 60000) { buflen = 60000; bFileEnd = false; }
        else { bFileEnd = true; }

        boolean debug = m_sendFile.indexOf("border.png") >= 0;
        if (debug) System.out.println("send data " + buflen);

        pt.TCM_FileData pack = new pt.TCM_FileData();
        pack.head.cmd = 364;
        pack.head.len = pack.length() + buflen; // buflen为文件数据长度
        pack.tag = (bFileEnd) ? 1 : 0;
        m_fno ++;
        pack.no = m_fno; // 本次包的序号
        pack.datalen = buflen;
        pack.CopyToBuf_C(getSendBuf(), 0);
        m_sendlen += buflen;

        boolean bOk = false;
        try {
            m_fin.read(getSendBuf(), pack.length(), buflen);
            bOk = true;
        } catch (IOException e) {
            e.printStackTrace();
            bOk = false;
        }
        if (!bOk) {
            clearSendFile();
            sendDownloadEnd(1);
            onFileSendError(11, en2("读取文件出错", "Read file error"));
            return;
        }

        SendBuf(getSendBuf(), 0, pack.head.len);
    }

    public long getSendLen() {
        return m_sendlen;
    }

    public String getSendFile() {
        return m_sendFile;
    }

    public byte[] getSendBuf() {
        // 本连接线程使用自己的发送缓冲区，主线程使用界面的缓冲区，其它线程从BufMgr取
        long tid2 = Thread.currentThread().getId();
        if (tid2 == m_tid) {
            return m_sbuf;
        } else {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return McSvrActivity.m_sbuf;
            } else {
                return BufMgr.getSendBuf();
            }
        }
    }

}
