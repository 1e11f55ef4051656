package com.ralroren.mcsvr;

import android.os.Bundle;
import android.os.Message;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ClientThread extends Thread {
	
	protected byte[] m_sbuf;
	TRecvSmData m_ledsmdata;
	
	//接收设备控制信息
	class TRecvSmData{
		int cmd;
		int tag;
		byte[] data=null;
		int datalen;
		int datapos;
		int datatype;
		int n1,n2,n3,n4;
		int infolen; 
		int err;
		String s1;
		int fmt;
		int itemsize;
	}	
	
	//强制设置绑定
	public void OnRecvBindSet(byte[] recvbuffer, int datapos,int datalen) 
	{	
		pt.TCM_BindSet bindset=new pt.TCM_BindSet();
		int pos=bindset.getFromBuf(recvbuffer, datapos);
		int tag=1;
		System.out.println("recv bind setting !!! ");
		if( bindset.filelen>0)
		{
			String path=String.format("%s/PJ-%d.bind.xml", McSvrActivity.mcpath,bindset.SyncGroupId);
			try {
				FileOutputStream fout=new FileOutputStream(path);
				fout.write(recvbuffer, pos, bindset.filelen);
				fout.close();
				tag=0;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			tag=0;
		}
		if( tag==0)
		{
			McSvrActivity.m_SyncBoxNo=bindset.SyncBoxNo;
			McSvrActivity.m_SyncBoxCount=bindset.SyncBoxCount;
			McSvrActivity.m_SyncGroupId=bindset.SyncGroupId;
			McSvrActivity.m_SyncMode=bindset.SyncMode;
			McSvrActivity.m_SyncMode0=McSvrActivity.m_SyncMode;
			McSvrActivity.m_IsSyncGroup=0;
			McSvrActivity.SaveConfig();
			McSvrActivity.setNeedResetPlayer();
		}
		
		pt.TSM_BindSet bindret=new pt.TSM_BindSet();
		bindret.head.cmd=452;
		bindret.head.len=bindret.length();

		bindret.tag=tag;
		byte[] sbuf=getSendBuf();
		bindret.CopyToBuf_C(sbuf,0);
		SendBuf(sbuf,0,bindret.head.len);	
	}
	
	//发送绑定信息
	public void SendSmBindSet(){
		pt.TSM_GetBindSet getbind=new pt.TSM_GetBindSet();		
		getbind.head.cmd=451;
		String path=null;
		getbind.filelen=0;
		if( McSvrActivity.m_SyncGroupId != 0) {
			path=McSvrActivity.mcpath+String.format("/PJ-%d.bind.xml", McSvrActivity.m_SyncGroupId);
			if( McFileUtils.IsExists(path) ) {
				getbind.filelen=(int) McFileUtils.getFileSize(path);
			}
		};
		getbind.head.len=getbind.length();
		getbind.SyncBoxCount=McSvrActivity.m_SyncBoxCount;
		getbind.SyncBoxNo=McSvrActivity.m_SyncBoxNo;
		getbind.SyncGroupId=McSvrActivity.m_SyncGroupId;
		getbind.SyncMode=McSvrActivity.m_SyncMode;		

		getbind.SyncHeadBoxNo=McSvrActivity.m_ledset==null? 0 :  McSvrActivity.m_ledset.SyncHeadBoxNo;
		
		getbind.bindtag=0;
		if( McSvrActivity.isSyncHeadSetOk() )
			getbind.bindtag |= 1;
		getbind.SyncMode0=McSvrActivity.m_SyncMode0;

		getbind.tag=0;
		byte[] sbuf=getSendBuf();
		int pos=getbind.CopyToBuf_C(sbuf, 0);
		if( getbind.filelen>0)
		{
			FileInputStream fin;
			try {
				fin = new FileInputStream(path);
				fin.read(sbuf, pos, getbind.filelen);
				fin.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		SendBuf(sbuf,0, getbind.head.len);			
	}
	

	
	//强制旋转
	public void OnRecvRotSet(byte[] recvbuffer, int datapos,int datalen) 
	{
		pt.TCM_RotSet rotset=new pt.TCM_RotSet();
		rotset.getFromBuf(recvbuffer, datapos);
		if( rotset.tag==0 ) {
			sa.prt("recv rot set");
			
			McSvrActivity.m_rotmode=rotset.set.rotmode;
			McSvrActivity.m_portrait=rotset.set.portrait;
			McSvrActivity.m_rotAngle=rotset.set.rotAngle;
			McSvrActivity.m_rotLedX=rotset.set.rotLedX;
			McSvrActivity.m_rotLedY=rotset.set.rotLedY;
			McSvrActivity.m_rotViewX=rotset.set.rotViewX;
			McSvrActivity.m_rotViewY=rotset.set.rotViewY;
			McSvrActivity.m_allViewWidth=rotset.set.allViewWidth;
			McSvrActivity.m_allViewHeight=rotset.set.allViewHeight;
			McSvrActivity.m_rotCenterType=rotset.set.rotCenterType;
			McSvrActivity.m_rotTag=rotset.set.rotTag;						
	
			McSvrActivity.SaveConfig();
			McSvrActivity.setNeedResetPlayer();
		}
	}
	public void SendSmRotSet() {
		pt.TSM_GetRotSet rotset=new pt.TSM_GetRotSet();
		rotset.head.cmd=454;
		rotset.head.len=rotset.length();
		rotset.set.rotmode=McSvrActivity.m_rotmode;
		rotset.set.portrait=McSvrActivity.m_portrait;		
		rotset.set.rotAngle=McSvrActivity.m_rotAngle;
		rotset.set.rotLedX=McSvrActivity.m_rotLedX;
		rotset.set.rotLedY=McSvrActivity.m_rotLedY;
		rotset.set.rotViewX=McSvrActivity.m_rotViewX;
		rotset.set.rotViewY=McSvrActivity.m_rotViewY;
		rotset.set.allViewWidth=McSvrActivity.m_allViewWidth;
		rotset.set.allViewHeight=McSvrActivity.m_allViewHeight;
		rotset.set.rotCenterType=McSvrActivity.m_rotCenterType;
		rotset.set.rotTag=McSvrActivity.m_rotTag;	
		
		rotset.tag=0;
		rotset.CopyToBuf_C(getSendBuf(),0);
		SendBuf(getSendBuf(),0, rotset.head.len);
	}
	
	//通报版本和类型
	void SendClientInfo(int clienttype,int clientver,long clientmac)
	{
		pt.TCM_ClientInfo clientinfo=new pt.TCM_ClientInfo();
		clientinfo.head.cmd=480;
		clientinfo.head.len=clientinfo.length();
		clientinfo.clienttype=clienttype;
		clientinfo.clientver=clientver;
		clientinfo.clientmac=clientmac;
		clientinfo.CopyToBuf_C(m_sbuf,0);
		SendBuf(m_sbuf,0, clientinfo.head.len);
	}
	
	//强制同步
	public void OnRecvSameMode(byte[] recvbuffer, int datapos,int datalen) 
	{
		pt.TCM_SameMode samemode=new pt.TCM_SameMode();
		samemode.getFromBuf(recvbuffer, datapos);
		sa.ps("d9: recv SameMode %d  head=%d (%X)",
				samemode.synctype,samemode.headmac,samemode.headmac);		
		
		int tag=0;
		if( samemode.isVer260()) {
			if( samemode.synctype==0 )
			{			
				if( McSvrActivity.isSyncHead() || McSvrActivity.isSyncMember() )
				{
					sendSmSameMode(0, samemode.synctype, samemode.headmac);					
					return ;
				}
			
				if( McSvrActivity.m_syncSameAuto!=0) {
					sendSmSameMode(0, samemode.synctype, samemode.headmac);	
					McSvrActivity.m_syncSameAuto=0;
				}
			}
			
			McSvrActivity.m_syncSameType0=samemode.synctype;
			McSvrActivity.m_syncSameSeed=samemode.randseed;
			McSvrActivity.m_syncheadmac=samemode.headmac;
			if( samemode.synctype==2 ) {
				McSvrActivity.SaveConfig();
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}			
			}
			
			Message msg = new Message();
			msg.what = McSvrActivity.m_msg_SetSameMode;
			msg.obj = this;	
			Bundle bundle = new Bundle();
			
			bundle.putLong("headmac", samemode.headmac);
			bundle.putInt("synctype", samemode.synctype);
			bundle.putInt("randseed", samemode.randseed);
			msg.setData(bundle);		
			McSvrActivity.mainHandler.sendMessage(msg);		
			
			if( samemode.synctype==1 || 
				samemode.synctype==0 ) {
				McSvrActivity.SaveConfig();
			}
		} else {
			//旧版本协议，不处理
			tag=1;
		}
			
		sendSmSameMode(tag,samemode.synctype, samemode.headmac);
	}

	public void sendSameCmd(int cmd){ sendSameCmd(cmd,0,0); }
	public void sendSameCmd(int cmd,int n1,int n2)
	{
		pt.TCM_SyncCmd syncsmd=new pt.TCM_SyncCmd();
		syncsmd.head.cmd=384;
		syncsmd.head.len=syncsmd.length();
		syncsmd.setVer260();		
    	syncsmd.cmd=cmd;  

    	byte[] sbuf=getSendBuf();
		syncsmd.CopyToBuf_C(sbuf, 0);
		SendBuf(sbuf,0, syncsmd.head.len);
	}
	
	//同步融合
	public void sendSameData(byte[] packet,int len){		
		SendBuf(packet,0,len);
	}

	//返回当前同步模式
	public void sendSmSameMode() {
		int synctype=0;
		if( g.getPlayer()!=null && g.isSyncSame() ) {
			if (g.isheadSame()) {
				synctype=1;
			} else if( g.ismemberSame() ){
				synctype=2;
			}
		}
		
		sendSmSameMode(0,synctype, McSvrActivity.m_syncheadmac);
		if( McSvrActivity.m_syncSameType0==1  && 
			McSvrActivity.m_syncSameGroupMac==McSvrActivity.m_syncheadmac ) {
				final String path = getMcvPath()+"/samegroup.xml";
				if (McFileUtils.IsExists(path)) {
					sendSameGroup(path, McSvrActivity.m_syncSameGroupMac,McSvrActivity.m_syncSameGroupCrc);
				}
		}
	}
	public void sendSmSameMode(int tag,int synctype,long headmac) {
		pt.TSM_SameMode smmode=new pt.TSM_SameMode();
		smmode.head.cmd=381;
		smmode.head.len=smmode.length();
		smmode.tag=tag;
		smmode.synctype=synctype;
		smmode.headmac=headmac;
		smmode.sametag=0;
		if(  McSvrActivity.m_syncSameAuto==1) smmode.sametag |= 0x01;
		if( McSvrActivity.isSameHeadSetOk() ) smmode.sametag |= 0x02;
		if( McSvrActivity.m_syncSameUseBindArea==1) smmode.sametag |= 0x04;
		byte[] sbuf=getSendBuf();
		smmode.CopyToBuf_C(sbuf, 0);
		SendBuf(sbuf,0, smmode.head.len);
	}
	
	//2.6.0同步融合
	//同步头发
	public boolean sendSyncPos(sync.TCM_SyncPos syncpos) {
		pt.TCM_SyncPos newpos=new pt.TCM_SyncPos();
		newpos.head.cmd=382;
		syncpos.svrtick=System.currentTimeMillis();
		newpos.setVer260();
		newpos.headmac=McSvrActivity.m_mcid64;
		int pos=newpos.length();		
		byte[] sbuf=getSendBuf();
		pos=syncpos.CopyToBuf_C(sbuf, pos);	
		newpos.head.len=pos;
		newpos.CopyToBuf_C(sbuf, 0);
		SendBuf(sbuf,0,newpos.head.len);
		return true;
	}	
	
	//同步成员收
	static private int lastsyncpos_sendno=0;
	public void OnRecvSyncPos(byte[] recvbuffer,int datapos,int datalen) {
		if( McSvrActivity.m_syncclient!=this && 
			McSvrActivity.m_syncclient == McSvrActivity.m_mcvSvr.m_udpClient )
			return;
		if( McSvrActivity.m_syncclient!=this &&
			McSvrActivity.m_syncclient == McSvrActivity.m_mcvSvr.m_sameClient )
			return;
		
		pt.TCM_SyncPos tmp=new pt.TCM_SyncPos();
		datapos=tmp.getFromBuf(recvbuffer, datapos);

		if( tmp.isVer260()==false) {
				sendSmSyncPos(2,tmp.handle);
				return;
		}

		//非同步成员
		if( tmp.headmac!=0 && McSvrActivity.m_syncheadmac!=0 && tmp.headmac!=McSvrActivity.m_syncheadmac)			
			return;

		if( McSvrActivity.m_syncclient==McSvrActivity.m_mcvSvr.m_udpClient &&
			tmp.handle == lastsyncpos_sendno  )	return;
		lastsyncpos_sendno=tmp.handle;

		McSvrActivity.m_syncclient=this;
		McSvrActivity.m_mcvSvr.OnRecvSyncPos(this, recvbuffer, datapos);
	}	
	public void sendSmSyncPos(int tag,int handle) {
		pt.TSM_SyncPos smpos=new pt.TSM_SyncPos();
		smpos.head.cmd=383;
		smpos.head.len=smpos.length();
		smpos.tag=tag;
		smpos.handle=handle;
		byte[] sbuf=getSendBuf();
		smpos.CopyToBuf_C(sbuf, 0);
		SendBuf(sbuf,0, smpos.head.len);
	}
	
	//强制消息命令接口
	public void OnRecvSyncCmd(byte[] recvbuffer,int datapos,int datalen) {
		pt.TSM_SyncCmd smcmd=new pt.TSM_SyncCmd();
		smcmd.head.cmd=385;
		smcmd.head.len=smcmd.length();
		pt.TCM_SyncCmd cmd=new pt.TCM_SyncCmd();;
		cmd.getFromBuf(recvbuffer, datapos);
		System.out.println("d9: recv SyncCmd "+cmd.cmd);

		if( cmd.isVer260() ) {
			Message msg = new Message();
			msg.what = McSvrActivity.m_msg_SetSyncCmd;
			msg.obj = this;	
			Bundle bundle = new Bundle();			
			
			bundle.putInt("cmd", cmd.cmd);
			bundle.putInt("n1", cmd.n1);
			bundle.putInt("n2", cmd.n2);
			bundle.putLong("m1", cmd.m1);
			msg.setData(bundle);		
			McSvrActivity.mainHandler.sendMessage(msg);
			smcmd.tag=0;
		} else {
			smcmd.tag=1;
		}
		byte[] sbuf=getSendBuf();
		smcmd.CopyToBuf_C(sbuf, 0);
		SendBuf(sbuf,0, smcmd.head.len);
	}
	
	//远程文件传输
	public void OnRecvDownFile(byte[] recvbuffer,int datapos,int datalen) 
	{
		pt.TCM_DownFile downfile=new pt.TCM_DownFile();
		datapos=downfile.getFromBuf(recvbuffer, datapos);
		sa.ps("RECV download :"+downfile.srcfile+"->"+downfile.destfile);
		boolean fail=false;
		if( !McFileUtils.IsExists(downfile.srcfile) ) 
			fail=true;
		if( !fail)
		{
			sa.ps("start sendfile");
			String filename=McFileUtils.GetFileName(downfile.srcfile);
			String destfilename=downfile.destfile.length()>0? McFileUtils.GetFileName(downfile.destfile) : filename;
			String destpath=McFileUtils.GetFilePath(downfile.destfile);
			StartSendFile(downfile.srcfile,destfilename,destpath);
		}		
		pt.TSM_DownFile sfile=new pt.TSM_DownFile();
		sfile.tag=(fail)? 1:0 ;
		sfile.srcfile=downfile.srcfile;
		sfile.destfile=downfile.destfile;
		byte[] sbuf=getSendBuf();
		sfile.CopyToBuf_C(sbuf,0);
		SendBuf(sbuf,0,sfile.head.len);	
	}
	
	ArrayList<String> m_downloadList;
	public void OnRecvDownloadFile(byte[] recvbuffer,int datapos,int datalen) 
	{
		pt.TCM_DownloadFile downfile=new pt.TCM_DownloadFile();
		downfile.getFromBuf(recvbuffer, datapos);
		pt.TSM_DownloadFile sfile=new pt.TSM_DownloadFile();
		sfile.tag=0;
		sfile.szFile=downfile.szFile;
		sa.ps("RECV download :"+downfile.szFile+" > "+downfile.destfile);
		String srcfile=downfile.szFile;
		if( !McFileUtils.IsExists(srcfile) ) {
			sfile.tag=1;
		}
		if( sfile.tag==0) {	
			sfile.size=McFileUtils.getFileSize(sfile.szFile);
			sa.ps("start sendfile");
			String filename=McFileUtils.GetFileName(srcfile);
			String destfilename=downfile.destfile.length()>0? McFileUtils.GetFileName(downfile.destfile) : filename;
			String destpath=McFileUtils.GetFilePath(downfile.destfile);
			m_downloadList.clear();
			m_downloadList.add(srcfile);
			StartSendFile(srcfile,destfilename,destpath);
		}		
		byte[] sbuf=getSendBuf();
		sfile.CopyToBuf_C(sbuf,0);
		SendBuf(sbuf,0,sfile.head.len);	
	}
	
	public void OnRecvGetMcvWin(byte[] recvbuffer,int datapos,int datalen) 
	{
		pt.TCM_GetMcvWin getmcv=new pt.TCM_GetMcvWin();
		datapos=getmcv.getFromBuf(recvbuffer, datapos);
		pt.TSM_GetMcvWin mcvwin=new pt.TSM_GetMcvWin();
		mcvwin.head.cmd=393;
		mcvwin.head.len=mcvwin.length();
		if( getmcv.winno >= McSvrActivity.m_defaultMcvList.length )
		{
			mcvwin.tag=1;
		} else{
			mcvwin.tag=0;
			mcvwin.szMcv=McSvrActivity.m_defaultMcvList[getmcv.winno];
		}
		byte[] sbuf=getSendBuf();
		mcvwin.CopyToBuf_C(sbuf, 0);
		SendBuf(sbuf,0, mcvwin.head.len);
	}
	public void OnRecvSetMcvWin(byte[] recvbuffer,int datapos,int datalen) 
	{
		pt.TCM_SetMcvWin setmcv=new pt.TCM_SetMcvWin();
		datapos=setmcv.getFromBuf(recvbuffer, datapos);
		sa.ps("recv setmcv[%d] = %s",setmcv.winno,setmcv.szMcv);
		pt.TSM_SetMcvWin setwin=new pt.TSM_SetMcvWin();
		setwin.head.cmd=395;
		setwin.head.len=setwin.length();
		int setok=0;
		
		if( setmcv.winno > McSvrActivity.m_defaultMcvList.length )
		{
			setwin.tag=1;
			byte[] sbuf=getSendBuf();
			setwin.CopyToBuf_C(sbuf, 0);
			SendBuf(sbuf,0, setwin.head.len);
		}else {
			final String szMcv=setmcv.szMcv;
			int index=-1;
			final String path=McSvrActivity.mcpath+"/"+szMcv+"/mcv.xml";
			if( szMcv.length()!=0 && !McFileUtils.IsExists(path))
			{
				setok=1;
			}else {
				if( szMcv.length()>0) McSvrActivity.m_IsStopMcvByHand=false;
				index=McSvrActivity.SetDefaultMcv(szMcv,setmcv.winno);
				if( index >=0) {
					setok=0;
				} else {
					setok=2;
				}
			}
			
			setwin.tag=setok;
			byte[] sbuf=getSendBuf();
			setwin.CopyToBuf_C(sbuf, 0);
			SendBuf(sbuf,0, setwin.head.len);			
			if( setok==0)
			{
				Message msg = new Message();
				msg.what = 103;
				msg.arg1=index;
				sa.ps("msg_cm_DefalutMcv!");
				McSvrActivity.mainHandler.sendMessage(msg);			
			} 
		}
	}	
	
	public void OnRecvSmData(byte[] recvbuffer,int datapos,int datalen){
		pt.TSM_Data smdata=new pt.TSM_Data();
		datapos=smdata.getFromBuf(recvbuffer, datapos);
		int dataret=onRecvSmData(smdata,recvbuffer);
		if( dataret==1 )
			onRecvSmData(m_ledsmdata);
	}
	//分包接收数据：返回1表示接收完成，0表示未完成，2表示出错
	int onRecvSmData(pt.TSM_Data smdata,byte[] recvdata){
		
		if( m_ledsmdata.data==null ||
			smdata.filelen!=m_ledsmdata.datalen) {
			byte[] tmpbuf=m_ledsmdata.data;
			m_ledsmdata.datalen=smdata.filelen;
			if( m_ledsmdata.data==null || 
				m_ledsmdata.datalen>m_ledsmdata.data.length) m_ledsmdata.data=new byte[m_ledsmdata.datalen];
			m_ledsmdata.datapos=0;
		}
		
		m_ledsmdata.n1=smdata.n1;m_ledsmdata.n2=smdata.n2;
		m_ledsmdata.n3=smdata.n3;m_ledsmdata.n4=smdata.n4;
		m_ledsmdata.fmt=smdata.fmt;
		if( smdata.no==0)
		{	
			m_ledsmdata.datapos=0;
			m_ledsmdata.datatype=smdata.datatype;
			m_ledsmdata.err=0;
			m_ledsmdata.tag=smdata.tag;
			m_ledsmdata.cmd=smdata.cmd; 
			m_ledsmdata.infolen=smdata.infolen;
			m_ledsmdata.s1=null;
			if( smdata.infolen>0 && smdata.infolen<=200) 
				m_ledsmdata.s1=new String(recvdata, smdata.headlen+smdata.datalen,smdata.infolen);
			m_ledsmdata.itemsize=smdata.itemsize;
		}
		if( smdata.filelen==0) {
			return 1;
		} else if( m_ledsmdata.datapos+smdata.datalen > m_ledsmdata.datalen) {
			m_ledsmdata.err=1;
			return 2;
		}
		
		if( m_ledsmdata.data==null) return 2;
		System.arraycopy(recvdata,smdata.headlen,m_ledsmdata.data,m_ledsmdata.datapos,smdata.datalen);
		m_ledsmdata.datapos+=smdata.datalen;
		if( (smdata.endtag & 1)!=0) { 
			if( m_ledsmdata.datapos!=m_ledsmdata.datalen) {
				m_ledsmdata.err=1;
				return 2;
			}
			return 1;
		}
		return 0;		
	}	
	
}
