package com.ralroren.mcsvr;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ClientThread extends Thread {
    ArrayList<String> m_downloadList;
    int m_downloadIdx;
    String m_downloadDestDir;
    Object crWaitPacket;
    private int m_isWaitScreenShot;
    pt.TCM_Packet m_packetHead;
    private boolean m_InPacket;
    byte[] m_packetHandleBuf;
    protected pt.TCM_SendDataBegin m_sdata;

    ProcDataThread mProcDataThread;

    public void OnRecvDownloadMcv(byte[] buf, int ofs, int buflen) {
        pt.TCM_DownloadMcv p = new pt.TCM_DownloadMcv();
        p.getFromBuf(buf, ofs);
        if (p.tag != 0) {
            return;
        }
        String fn = McSvrActivity.mcpath + "/" + p.szMcv + "/mcv.xml";

        boolean r = isPlainSubPath(p.szMcv) && McFileUtils.IsExists(fn);
        long size = 0;
        int tag = 1;
        if (r) {
            startDownloadDir(McSvrActivity.mcpath + "/" + p.szMcv, p.szMcv);
            size = getDownloadListSize();
            sa.ps("start download mcv  %s size=%d", p.szMcv, size);
            tag = 0;
        }

        pt.TSM_DownloadMcv p2 = new pt.TSM_DownloadMcv();
        p2.head.cmd = 362;
        p2.head.len = p2.length();
        p2.tag = tag;
        p2.size = size;

        byte[] sbuf = getSendBuf();
        p2.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p2.head.len);
    }


    private static boolean isPlainSubPath(String name) {
        if (name == null) return false;
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) return false;
        }
        return true;
    }

    boolean startDownloadDir(String dir, String destdir) {
        System.out.println("start download dir:" + dir);
        m_downloadList.clear();
        File f = new File(dir);
        if (f.exists() && f.listFiles() != null) {
            for (int i = 0; i < f.listFiles().length; i++) {
                File k = f.listFiles()[i];
                if (k.isFile()) {
                    m_downloadList.add(k.getPath());
                }
            }
            if (m_downloadList.size() == 0) return false;
            m_downloadIdx = 0;
            m_downloadDestDir = destdir;

            String file = m_downloadList.get(m_downloadIdx);
            String fn1 = McFileUtils.GetFileName(file);
            StartSendFile(file, fn1, m_downloadDestDir);

            return true;
        } else {
            return false;
        }
    }

    long getDownloadListSize() {
        if (m_downloadList == null) return 0;

        long s = 0;
        for (int i = 0; i < m_downloadList.size(); i++) {
            s += McFileUtils.getFileSize(m_downloadList.get(i));
        }

        return s;
    }

    void sendDownloadEnd(int tag) {
        pt.TCM_DownloadEnd p = new pt.TCM_DownloadEnd();
        p.head.cmd = 365;
        p.head.len = p.length();
        p.tag = tag;

        byte[] sbuf = getSendBuf();
        p.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p.head.len);
    }


    public String getMcvPath() {
        String s = McSvrActivity.mcpath;
        if (McSvrActivity.isPlayMcvFromUSB()) {
            String s2 = McSvrActivity.m_usbpath + "mcdata";
            if (McFileUtils.IsExists(s2)) return s2;
        }

        return s;
    }


    void beginWaitScreenShot() {
        synchronized (crWaitPacket) {
            m_isWaitScreenShot = 1;
            m_InPacketOtherThread = m_InPacket;
        }
    }

    void endWaitScreenShot() {
        synchronized (crWaitPacket) {
            m_isWaitScreenShot = 0;
            crWaitPacket.notifyAll();
            m_InPacketOtherThread = false;
        }
    }

    boolean isWaitScreenShot() {
        return m_isWaitScreenShot == 1;
    }

    public void OnRecvData(byte[] buf, int ofs, int buflen) {
        pt.TCM_Data p = new pt.TCM_Data();
        p.getFromBuf(buf, ofs);


        if (p.datatype == 1) {
            if (McSvrActivity.getPlayer() == null ||
                    McSvrActivity.getPlayer().isBlack()) {
                sendSmData(null, 0, 5, 0, 0, getSendBuf(), null);
                return;
            }

            if (m_InPacket) {
                if (m_isWaitScreenShot != 0) //大量截屏，减少负载
                {
                    sendSmData(1, -1);
                    return;
                }
                beginWaitScreenShot();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (crWaitPacket) {
                            McSvrActivity.m_mcvSvr.getScreenShot(ClientThread.this);
                            try {
                                long tick0 = sa.GetTickCount();
                                crWaitPacket.wait(3000);
                                long tick1 = sa.GetTickCount() - tick0;
                                if (tick1 > 1500) sa.ps("GetScreenShot Timeout " + tick1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            endWaitScreenShot();
                        }

                    }
                }).start();

            } else {
                beginWaitScreenShot();
                McSvrActivity.m_mcvSvr.getScreenShot(this);
            }
        }

        if (p.datatype == 4) {
            sa.ps("getmcvicon: " + p.s1);
            if (!isPlainSubPath(p.s1)) {
                sendSmDataFail(p.datatype, 1, p.s1);
                return;
            }
            String mcpath = getMcvPath();
            String fn = mcpath + "/" + p.s1 + "/icon.jpg";
            if (McFileUtils.IsExists(fn)) {
                mProcDataThread.addMsg(fn, p.datatype, p.s1);
            } else {
                fn = mcpath + "/" + p.s1 + "/icon.png";
                if (McFileUtils.IsExists(fn)) {
                    mProcDataThread.addMsg(fn, 9, p.s1);
                } else {
                    sendSmDataFail(p.datatype, 1, p.s1);
                    sa.ps("  send icon.");
                }
            }
        }

    }

    byte buf[];

    public boolean sendFileData(String fn, int datatype, String s1) {
        boolean b = false;
        FileInputStream f;
        try {
            f = new FileInputStream(fn);
            try {
                int filelen = f.available();
                if (filelen < 2048000) {
                    if (buf == null) buf = new byte[2048000];
                    f.read(buf, 0, filelen);
                    sendSmData(buf, filelen, datatype, 0, 0, getSendBuf(), s1);
                    b = true;
                }
                f.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return b;
    }

    public void sendSmData(int datatype, int tag) {
        pt.TSM_Data p = new pt.TSM_Data();
        p.head.cmd = 367;
        p.filelen = 0;
        p.datatype = datatype;
        p.tag = tag;
        p.n1 = 0;
        p.n2 = 0;
        p.handle = 0;
        p.n3 = 0;
        p.n4 = 0;
        p.headlen = p.length();
        byte[] sbuf = getSendBuf();
        p.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p.head.len);
    }

    //如果文件很大，应该分包发送数据
    public void sendSmData(final byte[] buf, int filelen, int datatype, int n1, int n2, byte[] sbuf, String s1) {
        if (filelen == 0 && buf != null) filelen = buf.length;
        pt.TSM_Data p = new pt.TSM_Data();
        p.head.cmd = 367;
        p.filelen = filelen;
        p.datatype = datatype;
        p.tag = 0;
        p.n1 = n1;
        p.n2 = n2;
        p.handle = 0;
        p.n3 = 0;
        p.n4 = 0;
        p.headlen = p.length();
        if (filelen == 0) {
            p.datalen = 0;
            p.head.len = p.length() + p.datalen;
            if (sbuf == null) sbuf = getSendBuf();
            p.CopyToBuf_C(sbuf, 0);
            SendBuf(sbuf, 0, p.head.len);
        } else {
            int curpos = 0;
            p.no = 0;
            while (curpos < filelen) {
                int maxlen = 60000;
                p.datalen = filelen - curpos;
                if (p.datalen > maxlen) p.datalen = maxlen;
                p.endtag = 0;
                if ((p.datalen + curpos) >= filelen) p.endtag = 1;

                p.head.len = p.length() + p.datalen;
                if ((p.no) == 0 && s1 != null) {
                    p.infolen = 200;
                    p.head.len += p.infolen;
                }

                if (sbuf == null) sbuf = getSendBuf();

                p.CopyToBuf_C(sbuf, 0);
                System.arraycopy(buf, curpos, sbuf, p.headlen, p.datalen);
                if ((p.no) == 0 && s1 != null) {
                    pt.string2buf(s1, sbuf, p.headlen + p.datalen, 100);
                }
                SendBuf(sbuf, 0, p.head.len);

                curpos += p.datalen;
                p.no++;
            }
        }
    }


    //-----------------------------------------------------------------------------------------------------------
    //send a fail notify to client
    public void sendSmDataFail(int datatype, int tag, String s) {
        pt.TSM_Data p = new pt.TSM_Data();
        p.head.cmd = 367;
        p.filelen = 0;
        p.datatype = datatype;
        p.tag = tag;
        p.n1 = 0;
        p.n2 = 0;
        p.handle = 0;
        p.n3 = 0;
        p.n4 = 0;
        p.headlen = p.length();
        p.datalen = 0;
        p.head.len = p.length() + p.datalen;
        p.no = 0;

        byte[] sbuf = getSendBuf();
        p.CopyToBuf_C(sbuf, 0);
        if (s != null) {
            p.infolen = 200;
            pt.string2buf(s, sbuf, p.headlen + p.datalen, 100);
        }
        SendBuf(sbuf, 0, p.head.len);
    }

    boolean m_InPacketOtherThread;
    long m_packetThreadId;

    public void OnRecvPacket(byte[] buf, int ofs, int buflen) {
        int len1 = m_packetHead.getFromBuf(buf, ofs);
        if (m_packetHead.handlelen >= 0) {
            if (m_packetHandleBuf == null || m_packetHead.handlelen > m_packetHandleBuf.length) {
                m_packetHandleBuf = new byte[m_packetHead.handlelen];
            }
            System.arraycopy(buf, ofs + m_packetHead.headlen,
                    m_packetHandleBuf, 0, m_packetHead.handlelen);
        }

        m_InPacket = true;
        m_packetThreadId = Thread.currentThread().getId();
        OnRecv(buf, len1, pt.buf2int(buf, len1));
        m_InPacket = false;

    }

    public void sendSmPacket(pt.TCM_Packet p, byte[] sbuf1, int ofs1, int len1, String s) {
        pt.TSM_Packet p2 = new pt.TSM_Packet();
        p2.toObj = p.fromObj;
        p2.fromObj = p.toObj;
        p2.headlen = p2.length();
        p2.handlelen = p.handlelen;
        p2.infolen = 0;
        p2.infotype = 0;
        p2.datalen = 0;
        p2.datatype = 0;
        if (s.length() > 0) {
            p2.infolen = s.length() * 2 + 2;
            p2.infotype = 1;
        }
        p2.head.len = p2.getPacketLen();

        byte[] sbuf = getSendBuf();
        p2.CopyToBuf_C(sbuf, 0);
        if (p2.handlelen > 0) {
            System.arraycopy(sbuf1, ofs1,
                    getSendBuf(), p2.headlen, p2.handlelen);
        }
        if (p2.infolen > 0) {
            pt.string2buf(s, getSendBuf(), p2.headlen + p2.handlelen,
                    s.length() + 1);
        }

        SendBuf(sbuf, 0, p2.head.len);
    }


    public void sendConfigOnOff() {
        pt.TSM_ConfigOnOff p = new pt.TSM_ConfigOnOff();
        p.head.cmd = 371;
        p.head.len = p.length();
        p.tag = 0;
        p.OnTimeMin = McSvrActivity.m_OnTimeMin;
        p.OffTimeMin = McSvrActivity.m_OffTimeMin;
        p.RebootTimeMin = McSvrActivity.m_rebootTimeMin;

        byte[] sbuf = getSendBuf();
        p.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p.head.len);
    }

    public void OnRecvSetCode(byte[] buf, int ofs, int buflen) {
        pt.TSM_SetCode p = new pt.TSM_SetCode();
        p.head.cmd = 373;
        p.head.len = p.length();
        pt.TCM_SetCode cm = new pt.TCM_SetCode();
        cm.getFromBuf(buf, ofs);
        System.out.println("d9: recv SetCode " + cm.code);

        if ((cm.tag & 2) != 0 && cm.code2.length() > 0) {
            McSvrActivity.m_groupCode = cm.code2;
        } else {
            McSvrActivity.m_groupCode = cm.code;
        }
        McSvrActivity.SaveConfig();
        p.tag = 0;
        byte[] sbuf = getSendBuf();
        p.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p.head.len);
    }

    public void OnRecvSendDataBegin(byte[] buf, int ofs, int buflen) {
        pt.TSM_SendData p0 = new pt.TSM_SendData();
        p0.head.cmd = 388;
        p0.head.len = p0.length();

        if (m_sdata == null) m_sdata = new pt.TCM_SendDataBegin();
        m_sdata.getFromBuf(buf, ofs);
        p0.handle = m_sdata.handle;
        p0.tag = 0;

        byte[] sbuf = getSendBuf();
        p0.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p0.head.len);

        if ((m_sdata.filelen > 0 && (m_sdata.endtag & 1) != 0) ||
                m_sdata.datalen >= m_sdata.filelen) {
            OnRecvSendDataEnd();
        }

    }

    public void OnRecvSendData(byte[] buf, int ofs, int buflen) {
        pt.TSM_SendData p0 = new pt.TSM_SendData();
        p0.head.cmd = 388;
        p0.head.len = p0.length();

        pt.TCM_SendData p2 = new pt.TCM_SendData();
        p2.getFromBuf(buf, ofs);
        p0.handle = p2.handle;

        if (m_sdata == null) return;
        if (m_sdata.datalen + p2.datalen > m_sdata.data.length) {
            p0.tag = 1;
        } else {
            p0.tag = 0;
            if (p2.datalen > 0) {
                System.arraycopy(p2.data, 0, m_sdata.data, m_sdata.datalen, p2.datalen);
                (m_sdata.datalen) += p2.datalen;
            }
        }

        byte[] sbuf = getSendBuf();
        p0.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p0.head.len);

        if ((m_sdata.filelen > 0 && (m_sdata.endtag & 1) != 0) ||
                m_sdata.datalen >= m_sdata.filelen) {
            OnRecvSendDataEnd();
        }
    }

    public void OnRecvSendDataEnd() {
        if (m_sdata == null) return;
        if (m_sdata.datatype == 3) {
            pt.TCM_SendDataBegin p = m_sdata;
            if (p != null) {
                final Mcv mcv = McSvrActivity.getActiveMcv();
                if (mcv != null) {
                    mcv.setImageBoxData(p.s1, p.n4 & 0xffff, p.data,
                            0, p.filelen, p.n2, p.n3, p.n1 & 0xff);
                }
            }
        }
    }

    public void OnRecvFtpSetSts(byte[] buf, int ofs, int buflen) {
        pt.TSM_FtpSetSts p0 = new pt.TSM_FtpSetSts();
        p0.head.cmd = 5032;
        p0.head.len = p0.length();

        pt.TCM_FtpSetSts p1 = new pt.TCM_FtpSetSts();
        p1.getFromBuf(buf, ofs);

        p0.handle = p1.handle;
        p0.tag = 0;
        McSvrActivity.m_mcvSvr.onGetFtpSts(p1);

        byte[] sbuf = getSendBuf();
        p0.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p0.head.len);
    }

    public void SendGetSts() {
        pt.TCM_FtpGetSts p = new pt.TCM_FtpGetSts();
        p.head.cmd = 5031;
        p.head.len = p.length();
        p.tag = 0;
        p.CopyToBuf_C(getSendBuf(), 0);
        SendBuf(getSendBuf(), 0, p.head.len);
    }

    public void OnRecvFtpGetSts(byte[] buf, int ofs, int buflen) {
        pt.TSM_FtpGetSts p = new pt.TSM_FtpGetSts();
        p.getFromBuf(buf, ofs);
        if (p.tag == 0) {
            System.out.println("Get FTP Access OK.");
        } else {
            System.out.println("Get FTP Access Failed:" + p.tag);
        }
    }

    public void OnRecvFtpTask(byte[] buf, int ofs, int buflen) {
        pt.TSM_FtpTask res = new pt.TSM_FtpTask();
        res.head.cmd = 5030;
        res.head.len = res.length();
        pt.TCM_FtpTask p = new pt.TCM_FtpTask();
        ofs = p.getFromBuf(buf, ofs);

        String para = "";
        if (p.paralen > 0 && p.paralen < 500) {
            para = pt.ubuf2string(buf, ofs, p.paralen);
        }
        int mode = p.mode;
        res.tag = 0;
        int oss = (((mode) & 0x10) != 0) ? 1 : 0;

        boolean b = McSvrActivity.m_mcvSvr.startFtpOss(p.ftppath, p.destfile, p.mode, para, oss);

        if (b) {
            res.tag = 0;
            res.ftpTimeOut = 60000;
        } else {
            res.tag = 1;
            res.ftpTimeOut = 0;
        }

        byte[] sbuf = getSendBuf();
        res.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, res.head.len);
    }


    public void OnRecvFtpSetRoom(byte[] buf, int ofs, int buflen) {
        pt.TSM_FtpSetRoom p0 = new pt.TSM_FtpSetRoom();
        p0.head.cmd = 5033;
        p0.head.len = p0.length();

        pt.TCM_FtpSetRoom p1 = new pt.TCM_FtpSetRoom();
        p1.getFromBuf(buf, ofs);

        p0.tag = 0;
        McSvrActivity.m_mcvSvr.onGetFtpRoom(p1);

        byte[] sbuf = getSendBuf();
        p0.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p0.head.len);
    }

    public void OnRecvFtpShareMedia(byte[] buf, int ofs, int buflen) {
        pt.TSM_FtpShareMedia p0 = new pt.TSM_FtpShareMedia();
        p0.head.cmd = 5034;
        p0.head.len = p0.length();

        pt.TCM_FtpShareMedia p1 = new pt.TCM_FtpShareMedia();
        p1.getFromBuf(buf, ofs);

        p0.tag = 0;
        McSvrActivity.m_mcvSvr.onGetFtpShareMedia(p1);

        byte[] sbuf = getSendBuf();
        p0.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p0.head.len);
    }


    public void OnRecvSetV2Port(byte[] buf, int ofs, int buflen) {
        pt.TSM_SetV2Port p0 = new pt.TSM_SetV2Port();
        p0.head.cmd = 376;
        p0.head.len = p0.length();

        pt.TCM_SetV2Port p1 = new pt.TCM_SetV2Port();
        p1.getFromBuf(buf, ofs);

        p0.tag = 0;
        if (!McSvrActivity.m_mcnetMgr.IsInitOk() ||
                !McSvrActivity.m_mcnetMgr.IsActive()) {
            p0.tag = 1;
        } else {
            McSvrActivity.setV2Port(p1);
        }

        byte[] sbuf = getSendBuf();
        p0.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p0.head.len);
    }

    public void OnRecvGetV2Port(byte[] buf, int ofs, int buflen) {
        pt.TCM_GetV2Port p0 = new pt.TCM_GetV2Port();
        p0.getFromBuf(buf, ofs);
        sendV2Port();
    }

    void sendV2Port() {
        pt.TSM_GetV2Port p1 = new pt.TSM_GetV2Port();
        p1.head.cmd = 375;
        p1.head.len = p1.length();
        p1.tag = 0;
        if (!McSvrActivity.IsV2()) {
            p1.tag = 1;
        } else {
            File f = new File("/data/mcnet.cfg");
            if (!f.exists()) {
                p1.tag = 2;
            } else {
                try {
                    FileInputStream fis = new FileInputStream(f);
                    int c = fis.available();
                    byte[] buf = new byte[c];
                    fis.read(buf);
                    fis.close();
                    String s = new String(buf, 0, c);

                    p1.x1 = UDPHelper.getInt(s, "v2port_x1", '\n');
                    p1.y1 = UDPHelper.getInt(s, "v2port_y1", '\n');
                    p1.w1 = UDPHelper.getInt(s, "v2port_w1", '\n');
                    p1.h1 = UDPHelper.getInt(s, "v2port_h1", '\n');
                    p1.x2 = UDPHelper.getInt(s, "v2port_x2", '\n');
                    p1.y2 = UDPHelper.getInt(s, "v2port_y2", '\n');
                    p1.w2 = UDPHelper.getInt(s, "v2port_w2", '\n');
                    p1.h2 = UDPHelper.getInt(s, "v2port_h2", '\n');
                    p1.tag = 0;
                } catch (Exception e) {
                    p1.tag = 3;
                    e.printStackTrace();
                }
            }
        }
        byte[] sbuf = getSendBuf();
        p1.CopyToBuf_C(sbuf, 0);
        SendBuf(sbuf, 0, p1.head.len);
    }

}
