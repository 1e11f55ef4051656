package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class ClientThread extends Thread {
	public static boolean mInTestOut;
	Bitmap mTestOutBmp;
	Canvas mTestOutCanvas;
	
	public void sendMcBoxGetModel() {
		pt.TSM_McBoxGetModel msg =  new pt.TSM_McBoxGetModel();
		msg.head.cmd=491;
		msg.mcboxtype = McSvrActivity.m_isMcBox;
		msg.model = McSvrActivity.mMcBoxInfo.model;
		
		boolean errormodel = false;
		if(McSvrActivity.m_isMcBox!=0&&g.getPlayer()!=null){
			if(g.getPlayer().mMcBoxMgr.model_box!=null){
				McBoxMgr mgr = g.getPlayer().mMcBoxMgr;
				if(McSvrActivity.m_isMcBox==1){
					msg.width = mgr.model_box.face_size;
					msg.height = msg.width;
					msg.depth = msg.width;
				}else if(McSvrActivity.m_isMcBox==4){
					msg.width = mgr.model_box.face_size3.width;
					msg.height = mgr.model_box.face_size3.height;
					msg.depth = mgr.model_box.face_size3.depth;
				}else if(McSvrActivity.m_isMcBox==2||McSvrActivity.m_isMcBox==6){
					msg.width = mgr.model_box.face_size3.width;
					msg.height = mgr.model_box.face_size3.height;
					msg.depth = mgr.model_box.face_size3.depth;
				}
				if(msg.width!=0){
					msg.state|=1;
				}
				msg.info="";
				if(mgr.userCfg!=null){
					msg.info+=String.format("usermodel=%s;", mgr.userCfg.model);
				}
				if(mgr.model_user!=null){
					msg.info+=String.format("custom_model=%s;", mgr.model_user.model);
				}
				
				if(McSvrActivity.m_isMcBox==4){
					if(mgr.model_user!=null&&mgr.model_user.face_size3!=null&&!mgr.model_user.face_size3.isEmpty()){
						msg.info+=String.format("size3=%s;", mgr.model_user.face_size3.getSizeXml(4));
					}else{
						msg.info+=String.format("size3=%s;", mgr.model_box.face_size3.getSizeXml(4));
					}
				}
				
				String file=McBoxMgr.getUserModelFile();
				if(McFileUtils.IsExists(file)){
					msg.data=McFileUtils.loadFileToBuf(file);
					if(msg.data!=null){
						msg.datalen=msg.data.length;
					}
				}
			}else{
				errormodel = true;
			}
		}else{
			errormodel = true;
		}
		
		if(errormodel){
			sa.ps("d9:bad boxmodel!!");
			if(McSvrActivity.m_isMcBox==0)sa.ps("k0");
			if(g.getPlayer()==null)sa.ps("k1");
			if(g.getPlayer().mMcBoxMgr.model_box==null)sa.ps("k3");
			msg.tag=-1;
		}
		msg.head.len = msg.length();

		sa.dbg("send SM_McBoxGetModel !!");
		byte[] sendbuf = getSendBuf();
		msg.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf, 0, msg.head.len);
	};
	

	public void OnRecvSetModel(byte[] recvbuf, int offset, int count){
		pt.TCM_McBoxSetModel msg = new pt.TCM_McBoxSetModel();
		msg.getFromBuf(recvbuf, offset);
		
		sa.ps("d9e:RECV MCBOX SetModel");
		boolean needreset=true;
		pt.TSM_McBoxSetModel resp =  new pt.TSM_McBoxSetModel();
		resp.head.cmd=493;
		resp.head.len = resp.length();
		if((msg.tag&4)!=0){
			needreset=false;
			if(g.getPlayer()!=null){
				g.getPlayer().mMcBoxMgr.testDelSet();
			}
			McSvrActivity.resetMcBoxModel(msg.model);
		}else{
			String file=McBoxMgr.getUserModelFile();
			if(msg.datalen>0){
				McFileUtils.saveBufToFile(file,msg.data,0,msg.datalen);
				if(g.getPlayer() != null){
					g.getPlayer().mMcBoxMgr.onSaveUserCfg(file);
				}
			}else if((msg.tag&1)!=0){
				McFileUtils.delFile(file);
			}else
				needreset=false;
		}
		
		if(needreset){
			McSvrActivity.setNeedResetPlayer();
		}

		byte[] sendbuf = getSendBuf();
		resp.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf, 0, resp.head.len);
	}
	
	void drawTestOut_QuadColor(Canvas canvas, Paint paint, float x,float y,float w,float h,int angle, int color){
		TGtRect rt = m_rt;
		if(angle%180==0){
			rt.setWH(x, y, w, h);
		}else{
			rt.setWH(x, y, h, w);
		}
		paint.setColor(color);
		canvas.drawRect(rt, paint);
	}

	void drawTestOut_Txt(Canvas canvas, Paint paint, float x, float y,String s,int angle,int color){
		float tw = DrawUtils.getTextWidth(paint, s);
		float th = DrawUtils.getTextHeight(paint);
		TGtRect rt = m_rt;
		if(angle!=0)canvas.rotate(angle, x, y);
		rt.set(x-tw/2f, y-th/2f, rt.width(), rt.height());
		if(s!=null&&s.length()>0){
			paint.setColor(color);
			DrawUtils.DrawTxt(canvas, paint, s, rt, false);
		}
		if(angle!=0)canvas.rotate(-angle, x, y);
	}
	void drawTestOut_FaceCellTxt(Canvas canvas, Paint paint,float x,float y,float w,float h,int angle, int color,int cellw, int cellh){
		float tw = 16;
		float th = DrawUtils.getTextHeight(paint);
		TGtRect rt = m_rt;
		int angle180 = angle%180;
		paint.setColor(color);
		if(angle180==0){
			int n = (int)(w/cellw+0.01f);
			if(n<=1)return;
			float x0 = x+cellw/2f-tw/2f;
			float y0 = y+cellh/2f-th/2f;
			for(int i=0;i<n;i++){
				// the middle cell of an odd count is left unnumbered
				if(!(n%2==1&&i==n/2)){
					rt.set(x0, y0, tw, th);
					String s = ""+(i+1);
					if(angle!=0)canvas.rotate(angle, x0, y0);
					DrawUtils.DrawTxt(canvas, paint, s, rt, false);
					if(angle!=0)canvas.rotate(-angle, x0, y0);
				}
				x0+=cellw;
			}
		}else{
			int n = (int)(w/cellh+0.01f);
			if(n<=1)return;
			float x0 = x+cellw/2f-tw/2f;
			float y0 = y+cellh/2f-th/2f;
			for(int i=0;i<n;i++){
				if(!(n%2==1&&i==n/2)){
					rt.set(x0, y0, tw, th);
					String s = ""+(i+1);
					if(angle!=0)canvas.rotate(angle, x0, y0);
					DrawUtils.DrawTxt(canvas, paint, s, rt, false);
					if(angle!=0)canvas.rotate(-angle, x0, y0);
				}
				y0+=cellh;
			}
		}
	}
	private void drawTestOut(Canvas canvas, pt.TCM_McBoxTestOut msg) {
		  Paint paint = new Paint();
		  paint.setAntiAlias( true );
		 TGtRect rt = new TGtRect();
		 new TGtRect();
		
		canvas.drawColor(0xff000000);
		rt.setWH(0, 0, msg.outwidth,msg.outheight);
		paint.setColor(msg.backcolor);
		canvas.drawRect(rt, paint);
		
		float fontsize = msg.fontsize;
		float fontsize2 = fontsize*0.7f;
		DrawUtils.getTextHeight(paint);
		for(int i=0;i<msg.facelist.size();i++){
			pt.TestOutFace face = msg.facelist.get(i);
			if((face.tag & 1)!=0){
				continue;
			}
			drawTestOut_QuadColor(canvas, paint, face.x,face.y,face.w,face.h, face.angle,face.color2);
			paint.setTextSize(fontsize2);
			if(msg.cellw>0){
				drawTestOut_FaceCellTxt(canvas, paint, face.x, face.y, face.w, face.h, face.angle, 0xffc0c0c0, msg.cellw, msg.cellh);
			}
			float xt = face.x+face.w/2;
			float yt = face.y+face.h/2;
			if(face.angle%180!=0){
				xt = face.x+face.h/2;
				yt = face.y+face.w/2;
			}
			paint.setTextSize(fontsize);
			drawTestOut_Txt(canvas, paint, xt, yt, face.txt, face.angle,face.color1);
		}
	}
	
	public void OnRecvTestOut(byte[] recvbuf, int offset, int count){
		pt.TCM_McBoxTestOut msg = new pt.TCM_McBoxTestOut();
		msg.getFromBuf(recvbuf, offset);
		sa.ps("Recv TestOut ");
		pt.TSM_McBoxTestOut resp =  new pt.TSM_McBoxTestOut();
		resp.head.cmd=497;
		resp.head.len = resp.length();

		if(g.getPlayer()==null){
			resp.tag=-1;
			return;
		}

		try{
		if(msg.tag==2){
			mInTestOut=false;
			if(mTestOutBmp!=null){
				synchronized(g.getPlayer().getDrawLock()){
					g.getPlayer().setDrawMcnet(null);
					mTestOutBmp.recycle();
					mTestOutBmp=null;
				}
			}
		}else{
			boolean update_bmp = true;
			mInTestOut=true;
			if(g.getPlayer().getMcv(0)!=null){
				g.getPlayer().releaseMcv();
			}
			if(mTestOutBmp!=null&&mTestOutBmp.getWidth()==msg.outwidth&&mTestOutBmp.getHeight()==msg.outheight){
				update_bmp = false;
			}else{
				synchronized(g.getPlayer().getDrawLock()){
					if(mTestOutBmp!=null){
						g.getPlayer().setDrawMcnet(null);
						mTestOutBmp.recycle();
						mTestOutBmp=null;
					}
					mTestOutBmp = Bitmap.createBitmap(msg.outwidth,msg.outheight, Bitmap.Config.ARGB_8888);
					mTestOutCanvas = new Canvas(mTestOutBmp); 
				}
			}
			if(g.getPlayer().getBmpMcnet()!=mTestOutBmp||update_bmp){
				g.getPlayer().setDrawMcnet(mTestOutBmp);
			}
			if(mTestOutBmp!=null){
				drawTestOut(mTestOutCanvas,msg);
				g.getPlayer().setBmpMcnetNeedUpdate();
			}
		}
		}catch(Exception e){
			sa.ps("ERROR draw test");
			e.printStackTrace();
		}

		byte[] sendbuf = getSendBuf();
		resp.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf, 0, resp.head.len);
	}
	
	TGtRect m_rt;
	TGtRect mSelectFace;


	public void OnRecvSetVout(byte[] recvbuf, int offset, int count){
		pt.TCM_SetVout msg = new pt.TCM_SetVout();
		offset=msg.getFromBuf(recvbuf, offset);
		
		String fname=(msg.tag&0xff)==1?McFileUtils.GetFileName(msg.sfile):null;
		if((msg.tag&0xff)==1&&isPlainFileName(fname)
				&&offset>=0&&msg.datalen>=0&&msg.datalen<=recvbuf.length-offset){
			McSvrActivity.m_voutfile = msg.sfile;
			McSvrActivity.m_voutmode = 1;
			McFileUtils.saveBufToFile(McSvrActivity.mcpath+fname, recvbuf, offset, msg.datalen);
		}else
			McSvrActivity.m_voutmode = 0;
		McSvrActivity.SaveConfig();
		McSvrActivity.m_mcvSvr.checkVout();
	}
	private static boolean isPlainFileName(String name){
		return name!=null&&name.length()>0&&!name.equals(".")&&!name.equals("..")
				&&name.indexOf('/')<0&&name.indexOf('\\')<0;
	}
	public void sendVout(){
		pt.TSM_SetVout msg = new pt.TSM_SetVout();
		msg.head.cmd=502;
		msg.head.len = msg.length();
		msg.tag = McSvrActivity.m_voutmode;
		msg.sfile = McSvrActivity.m_voutfile;
		
		byte[] sendbuf = getSendBuf();
		msg.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf, 0, msg.head.len);
	}
	
	public void OnRecvTestMsg(byte[] recvbuf, int offset, int count){
		pt.TCM_TestMsg msg = new pt.TCM_TestMsg();
		msg.getFromBuf(recvbuf, offset);
		
		pt.TSM_TestMsg resp =  new pt.TSM_TestMsg();
		resp.head.cmd=5002;
		resp.tag=0;
		resp.fmt=msg.fmt;
		if(msg.fmt==71 && McSvrActivity.getPlayer()!=null && McSvrActivity.getPlayer().getTestFaceListener() != null){
			McSvrActivity.getPlayer().getTestFaceListener().onRecvTestFaceMsg(msg.msg);
			if( McSvrActivity.getPlayer().getTestFaceListener().getSelectFaceRect(mSelectFace))
				resp.msg=String.format("face=%f,%f,%f,%f", mSelectFace.left,mSelectFace.top,mSelectFace.right,mSelectFace.bottom);
		}
		resp.msglen=resp.msg.length();
		resp.head.len=resp.length()+resp.msglen*2+2;
		
		byte[] sendbuf = getSendBuf();
		resp.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf, 0, resp.head.len);
	}

	public void OnRecvPortSet(byte[] recvbuf, int offset, int count){
		pt.TCM_PortSet msg = new pt.TCM_PortSet();
		offset=msg.getFromBuf(recvbuf, offset);
		
		McSvrActivity.m_clientWaitV6k = this;
		pt.TSM_PortSet resp =  new pt.TSM_PortSet();
		resp.head.cmd=506;
		resp.tag=0;
		
		sa.ps("Recv port set[%d] %d,%d %dx%d",msg.info.port, msg.info.x, msg.info.y, msg.info.w,msg.info.h);
		
		if(!McSvrActivity.isV6k()||msg.info.port>=McSvrActivity.m_portset.length){
			resp.tag=-1;
		}else if(!McSvrActivity.m_mcnetMgr.IsInitOk()){
			resp.tag=-2;
		}else{
			McSvrActivity.m_portset[msg.info.port]=msg.info;
			if(McSvrActivity.sendPortSet(msg.info)){
				McSvrActivity.savePortSet();
			}else{
				resp.tag=-2;
			}
		}
		resp.head.cmd=506;
		resp.head.len = resp.length();
		
		byte[] sendbuf = getSendBuf();
		resp.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf, 0, resp.head.len);
	}
	public void OnRecvGetPortSet(byte[] recvbuf, int offset, int count){
		pt.TCM_GetPortSet msg = new pt.TCM_GetPortSet();
		offset=msg.getFromBuf(recvbuf, offset);
		
		sa.ps("recv get portset "+msg.port);
		if(!McSvrActivity.isV6k()){
			sendSmRecvPortSet(-1);
		}else if(!McSvrActivity.m_mcnetMgr.IsInitOk()){
			sendSmRecvPortSet(-1);
		}else{
			if(msg.tag==3){
				StringBuilder cmd = new StringBuilder(2000);
				cmd.append("/sendPack:d,");
				cmd.append(64);cmd.append(',');
				for(int i=0;i<64;i++){
					cmd.append(i+1);
					cmd.append(i==63?';':',');
				}
				McSvrActivity.sendV6kSet(cmd.toString());
			}else if(msg.tag==4){
				McSvrActivity.sendV6kSet("/rcvPack:d,200;");
			}else{
				McSvrActivity.m_clientWaitV6k = this;
				McSvrActivity.sendV6kGet(String.format("/getScreenRect:d,%d;", msg.port));
			}
		}
	}
	public void sendSmRecvPortSet(int tag){
		pt.TSM_GetPortSet msg = new pt.TSM_GetPortSet();
		msg.info = new pt.TPortInfo();
		msg.tag=tag;
		msg.head.cmd=508;
		msg.head.len = msg.length();
		
		byte[] sendbuf = getSendBuf();
		msg.CopyToBuf_C(sendbuf, 0);
		SendBuf(sendbuf, 0, msg.head.len);
	}
	
	public void onRecvV6k(String s){
		sa.ps("RECV v6k:"+s);
		int tag=0;
		String cmd="";
		String msg=null;
		int pos=s.indexOf(':');
		if(pos>0){
			cmd=s.substring(0,pos+1);
			String body=s.substring(cmd.length());
			if(body.startsWith("fail,")){
				tag=sa.s2n(body.substring(5));
			}else if(body.startsWith("d,")){
				tag=0;
				if(body.charAt(body.length()-1)==';'){
					msg=body.substring(2,body.length()-1);
				}else{
					msg=body.substring(2);
				}
			}else{
				tag=-4;
			}
		}
		if(cmd.equals("/getScreenRectAck:")){
			sa.ps("getPortset:"+msg);
			pt.TSM_GetPortSet resp = new pt.TSM_GetPortSet();
			resp.info = new pt.TPortInfo();
			resp.tag = 0;
			if(tag!=0){
				resp.tag=tag;
			}else{
				String[] ss = msg.split(",");
				if(ss.length!=5){
					resp.tag=-2;
				}else{
					resp.info.port=sa.s2n(ss[0]);
					resp.info.x=sa.s2n(ss[1]);
					resp.info.y=sa.s2n(ss[2]);
					resp.info.w=sa.s2n(ss[3]);
					resp.info.h=sa.s2n(ss[4]);
				}
			}
			resp.head.cmd=508;
			resp.head.len = resp.length();
			byte[] sendbuf = getSendBuf();
			resp.CopyToBuf_C(sendbuf, 0);
			SendBuf(sendbuf, 0, resp.head.len);
		}else if(cmd.equals("/loadLinkMapAck:")){
			
		}else if(cmd.equals("/getRcvTypeAck:")){
			if(tag!=0){
				sendSmRecvCardTypeV6k(tag, 0);
			}else{
				String[] ss = msg.split(",");
				if(ss.length!=1){
					sendSmRecvCardTypeV6k(-2, 0);
				}else{
					int rcvtype = sa.s2n(ss[0]);
					int m_mcnetMode = RecvCardCfg.getMcnetModeV6k(rcvtype);
					sa.ps("recv cardtype=%d mcnetmode=%d",rcvtype,m_mcnetMode);
					if(McSvrActivity.m_mcnetMode!=m_mcnetMode){
						McSvrActivity.m_mcnetMode=m_mcnetMode;
						McSvrActivity.SaveConfig();
					}
					
					sendSmRecvCardTypeV6k(0, rcvtype);
				}
			}
		}

		if(cmd.equals("/rdctrlArmVerAck:")){
			sa.ps("d9:11");
			String found2 = s.substring(cmd.length());
			if(found2.startsWith("s,"))found2= found2.substring(2);
			if(found2.endsWith(";"))found2= found2.substring(0,found2.length()-1);
			sendSmRecvCardTypeV6k(1, found2);
		}
	}
}
