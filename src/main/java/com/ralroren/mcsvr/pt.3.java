package com.ralroren.mcsvr;

import java.util.ArrayList;

// Nested message classes of pt with their encode (CopyToBuf_C) and decode (getFromBuf) logic.
// The buffer helpers they call (int2bufc, short2bufc, float2bufc, string2buf, buf2int,
// buf2short, buf2float, ubuf2string) are declared elsewhere in this class.
public class pt {

	static class TDataHead
	{
	  int   cmd;
	  int   len;
	
		void set(int c, int l)
		{
		 cmd=c;
		 len=l;
		}
		
		public int CopyToBuf(byte[] buf,int offset)
		{
				int2bufc(len,buf,offset);
				int2bufc(cmd,buf,offset+4);
				return offset+8;
		}	
		
		public static int length()
		{
			return 8;
		}	
	};
		

	static class TCM_McBoxTestOut
	{
    TDataHead	head;
    int tag;
    int mcboxtype;
    int outwidth;
    int outheight;
    int backcolor;
    int facecount;
    float fontsize;
    short cellw;
    short cellh;
    int   res3;
    int   res4;

    ArrayList<TestOutFace> facelist;

		TCM_McBoxTestOut()
		{
			head=new TDataHead();
			
			facecount=0;
		}
    
         public int CopyToBuf_C(byte[] buf,int offset)
                {
        			offset=head.CopyToBuf(buf,offset);
              offset=int2bufc(tag,buf,offset);
              offset=int2bufc(mcboxtype,buf,offset);
              offset=int2bufc(outwidth,buf,offset);
              offset=int2bufc(outheight,buf,offset);
              offset=int2bufc(backcolor,buf,offset);
              offset=int2bufc(facecount,buf,offset);
              offset=float2bufc(fontsize,buf,offset);
              offset=short2bufc(cellw,buf,offset);
              // res3 and res4 are not written, only their 8 bytes are skipped
              offset=short2bufc(cellh,buf,offset)+8;
			  for(int i=0;i<facecount;i++)
			  {
				  offset=facelist.get(i).CopyToBuf_C(buf,offset);
			  }
			  return offset;
                }
	public int length()
	{
		return TDataHead.length()+4+4+12+4+16+facecount*TestOutFace.length();
	}
         public int getFromBuf(byte[] buf,int offset)
                {
              tag=buf2int(buf,offset); offset+=4;
              mcboxtype=buf2int(buf,offset); offset+=4;
              outwidth=buf2int(buf,offset); offset+=4;
              outheight=buf2int(buf,offset); offset+=4;
              backcolor=buf2int(buf,offset); offset+=4;
              facecount=buf2int(buf,offset); offset+=4;
              fontsize=buf2float(buf,offset); offset+=4;
              cellw=buf2short(buf,offset); offset+=2;
              cellh=buf2short(buf,offset); offset+=2;
              res3=buf2int(buf,offset); offset+=4;
              res4=buf2int(buf,offset); offset+=4;
              facelist=new ArrayList<TestOutFace>();
			  for(int i=0;i<facecount;i++)
			  {
					TestOutFace face=new TestOutFace();
					offset=face.getFromBuf(buf,offset);
					facelist.add(face);
			  } 
			  return offset;
                }
	}

	static class TestOutFace
	{
      int faceid;
		int x;
		int y;
		int w;
		int h;
		int color1;
		int color2;
		int angle;
		int tag;
		String txt;

		public static int length()
		{
			return 76;
		}

         public int CopyToBuf_C(byte[] buf,int offset)
                {
              offset=int2bufc(faceid,buf,offset);
              offset=int2bufc(x,buf,offset);
              offset=int2bufc(y,buf,offset);
              offset=int2bufc(w,buf,offset);
              offset=int2bufc(h,buf,offset);
              offset=int2bufc(color1,buf,offset);
              offset=int2bufc(color2,buf,offset);
              offset=int2bufc(angle,buf,offset);
              offset=int2bufc(tag,buf,offset);
              offset=string2buf(txt,buf,offset,20);
			  return offset;
                }
         public int getFromBuf(byte[] buf,int offset)
                {
              faceid=buf2int(buf,offset); offset+=4;
              x=buf2int(buf,offset); offset+=4;
              y=buf2int(buf,offset); offset+=4;
              w=buf2int(buf,offset); offset+=4;
              h=buf2int(buf,offset); offset+=4;
              color1=buf2int(buf,offset); offset+=4;
              color2=buf2int(buf,offset); offset+=4;
              angle=buf2int(buf,offset); offset+=4;
              tag=buf2int(buf,offset); offset+=4;
              txt=ubuf2string(buf,offset,20); offset+=40;
			  return offset;
                }
	}


static class TCM_McBoxSetModel
     {
     TDataHead head;
     
     int tag;
     int state;
     int width;
     int height;
     int depth;
     int mcboxtype;
     int res2;
     int res3;
     int res4;
     int format;
     String model; //最长20
     String info; //最长100
     int datalen;
     byte[] data;
     TCM_McBoxSetModel()
     {
       head=new TDataHead();
     }
         public int CopyToBuf_C(byte[] buf,int offset)
                {
                offset=head.CopyToBuf(buf,offset);
				offset=int2bufc(tag,buf,offset);
				offset=int2bufc(state,buf,offset);
				offset=int2bufc(width,buf,offset);
				offset=int2bufc(height,buf,offset);
				offset=int2bufc(depth,buf,offset);
				offset=int2bufc(mcboxtype,buf,offset);
				offset=int2bufc(res2,buf,offset);
				offset=int2bufc(res3,buf,offset);
				offset=int2bufc(res4,buf,offset);
				offset=int2bufc(format,buf,offset);
				offset=string2buf(model,buf,offset,20);
				offset=string2buf(info,buf,offset,100);
				offset=int2bufc(datalen,buf,offset);
				if(datalen>0)
				{
					System.arraycopy(data,0,buf,offset,datalen);
					offset+=datalen;
				}
				return offset;
                }
	public int length()
	{
		return TDataHead.length()+4+4+4+4+4+4+4+4+4+4+40+200+4+datalen;
	}
         public int getFromBuf(byte[] buf,int offset)
                {
			  tag=buf2int(buf,offset); offset+=4;
              state=buf2int(buf,offset); offset+=4;
              width=buf2int(buf,offset); offset+=4;
              height=buf2int(buf,offset); offset+=4;
              depth=buf2int(buf,offset); offset+=4;
              mcboxtype=buf2int(buf,offset); offset+=4;
              res2=buf2int(buf,offset); offset+=4;
              res3=buf2int(buf,offset); offset+=4;
              res4=buf2int(buf,offset); offset+=4;
              format=buf2int(buf,offset); offset+=4;
              model=ubuf2string(buf,offset,20); offset+=40;
              info=ubuf2string(buf,offset,100); offset+=200;
              datalen=buf2int(buf,offset); offset+=4;
			  if(datalen>0)
			  {
			   data=new byte[datalen];
				System.arraycopy(buf,offset,data,0,datalen);
				offset+=datalen;
			  }
			  return offset;
                }
     };

static class TSM_McBoxSetModel
     {
     
     TDataHead	head;
     int tag;
     TSM_McBoxSetModel()
     {
       head=new TDataHead();
     }
         public int CopyToBuf_C(byte[] buf,int offset)
                {
                offset=head.CopyToBuf(buf,offset);
				offset=int2bufc(tag,buf,offset);
				return offset;
                }
	public int length()
	{
		return TDataHead.length()+4;
	}
         public int getFromBuf(byte[] buf,int offset)
                {
			  tag=buf2int(buf,offset); offset+=4;
			  return offset;
                }
};

static class TSM_McBoxGetModel
{

     TDataHead head;

     int tag;
     int state;
     int width;
     int height;
     int depth;
     int mcboxtype;
     int res2;
     int res3;
     int res4;
     int format;
     String model; //最长20
     String info; //最长100
     int datalen;
     byte[] data;
     TSM_McBoxGetModel()
     {
       head=new TDataHead();
     }
         public int CopyToBuf_C(byte[] buf,int offset)
                {
                offset=head.CopyToBuf(buf,offset);
				offset=int2bufc(tag,buf,offset);
				offset=int2bufc(state,buf,offset);
				offset=int2bufc(width,buf,offset);
				offset=int2bufc(height,buf,offset);
				offset=int2bufc(depth,buf,offset);
				offset=int2bufc(mcboxtype,buf,offset);
				offset=int2bufc(res2,buf,offset);
				offset=int2bufc(res3,buf,offset);
				offset=int2bufc(res4,buf,offset);
				offset=int2bufc(format,buf,offset);
				offset=string2buf(model,buf,offset,20);
				offset=string2buf(info,buf,offset,100);
				offset=int2bufc(datalen,buf,offset);
				if(datalen>0)
				{
					System.arraycopy(data,0,buf,offset,datalen);
					offset+=datalen;
				}
				return offset;
                }
	public int length()
	{
		return TDataHead.length()+4+4+4+4+4+4+4+4+4+4+40+200+4+datalen;
	}
         public int getFromBuf(byte[] buf,int offset)
                {
			  tag=buf2int(buf,offset); offset+=4;
              state=buf2int(buf,offset); offset+=4;
              width=buf2int(buf,offset); offset+=4;
              height=buf2int(buf,offset); offset+=4;
              depth=buf2int(buf,offset); offset+=4;
              mcboxtype=buf2int(buf,offset); offset+=4;
              res2=buf2int(buf,offset); offset+=4;
              res3=buf2int(buf,offset); offset+=4;
              res4=buf2int(buf,offset); offset+=4;
              format=buf2int(buf,offset); offset+=4;
              model=ubuf2string(buf,offset,20); offset+=40;
              info=ubuf2string(buf,offset,100); offset+=200;
              datalen=buf2int(buf,offset); offset+=4;
			  if(datalen>0)
			  {
			   data=new byte[datalen];
				System.arraycopy(buf,offset,data,0,datalen);
				offset+=datalen;
			  }
			  return offset;
                }
};

static class TCM_McBoxGetModel
     {
     
     TDataHead	head;
     int tag;
     TCM_McBoxGetModel()
     {
       head=new TDataHead();
     }
         public int CopyToBuf_C(byte[] buf,int offset)
                {
                offset=head.CopyToBuf(buf,offset);
				offset=int2bufc(tag,buf,offset);
				return offset;
                }
	public int length()
	{
		return TDataHead.length()+4;
	}
         public int getFromBuf(byte[] buf,int offset)
                {
			  tag=buf2int(buf,offset); offset+=4;
			  return offset;
                }
};


static class TCM_McBoxGetColor
         {
         
         TDataHead	  head;
         int tag;
         int faceid;
		 TCM_McBoxGetColor()
		 {
		   head=new TDataHead();
		 }
             public int CopyToBuf_C(byte[] buf,int offset)
                    {
                    offset=head.CopyToBuf(buf,offset);
					offset=int2bufc(tag,buf,offset);
					offset=int2bufc(faceid,buf,offset);
					return offset;
                    }
		public int length()
		{
			return TDataHead.length()+4+4;
		}
	           public int getFromBuf(byte[] buf,int offset)
		          {
			        tag=buf2int(buf,offset); offset+=4;
                    faceid=buf2int(buf,offset); offset+=4;
			        return offset;
		          }
         };

 static  class TSM_McBoxGetColor
     {
     TDataHead	head;
     int  tag;
     int faceid;
     float r;
     float g;
     float b;
	TSM_McBoxGetColor()
		{
		head=new TDataHead();
		}
            public int CopyToBuf_C(byte[] buf,int offset)
                {
                offset=head.CopyToBuf(buf,offset);
				offset=int2bufc(tag,buf,offset);
				offset=int2bufc(faceid,buf,offset);
				offset=float2bufc(r,buf,offset);
				offset=float2bufc(g,buf,offset);
				offset=float2bufc(b,buf,offset);
				return offset;
                }
		public int length()
		{
			return TDataHead.length()+4+4+4+4+4;
		}
	           public int getFromBuf(byte[] buf,int offset)
		          {
			        tag=buf2int(buf,offset); offset+=4;
                    faceid=buf2int(buf,offset); offset+=4;
                    r=buf2float(buf,offset); offset+=4;
                    g=buf2float(buf,offset); offset+=4;
                    b=buf2float(buf,offset); offset+=4;
			        return offset;
		          }
        };



 static  class TSM_McBoxSetColor
     {
     TDataHead	head;
     int tag;
     int faceid;
	TSM_McBoxSetColor()
		{
		head=new TDataHead();
		}
            public int CopyToBuf_C(byte[] buf,int offset)
                {
                offset=head.CopyToBuf(buf,offset);
				offset=int2bufc(tag,buf,offset);
				offset=int2bufc(faceid,buf,offset);
				return offset;
                }
	public int length()
	{
		return TDataHead.length()+4+4;
	}
           public int getFromBuf(byte[] buf,int offset)
               {
			     tag=buf2int(buf,offset); offset+=4;
			     faceid=buf2int(buf,offset); offset+=4;
			     return offset;
               }
  };


static class TCM_McBoxSetColor
     {
     TDataHead	head;
     int tag;
     int faceid;
     float r;
     float g;
     float b;
	TCM_McBoxSetColor()
		{
		head=new TDataHead();
		}
             public int CopyToBuf_C(byte[] buf,int offset)
                {
                offset=head.CopyToBuf(buf,offset);
				offset=int2bufc(tag,buf,offset);
				offset=int2bufc(faceid,buf,offset);
				offset=float2bufc(r,buf,offset);
				offset=float2bufc(g,buf,offset);
				offset=float2bufc(b,buf,offset);
				return offset;
                }
		public int length()
		{
			return TDataHead.length()+4+4+4+4+4;
		}
           public int getFromBuf(byte[] buf,int offset)
               {
				 tag=buf2int(buf,offset); offset+=4;
			     faceid=buf2int(buf,offset); offset+=4;
				 r=buf2float(buf,offset); offset+=4;
				 g=buf2float(buf,offset); offset+=4;
			     b=buf2float(buf,offset); offset+=4;
			     return offset;
               }
  };

  static class TCM_McBoxSetLook
      {
      TDataHead	head;
      int tag;
      int lookindex;
      public float ex;
      public float ey;
      public float ez;
      public float ax;
      public float ay;
      public float az;
      public float fov;
      public String rem;
      public String face;
	  TCM_McBoxSetLook()
		{
		head=new TDataHead();
        fov=0;
        rem="";
        face="";
		}
             public int CopyToBuf_C(byte[] buf,int offset)
                {
                offset=head.CopyToBuf(buf,offset);
				offset=int2bufc(tag,buf,offset);
				offset=int2bufc(lookindex,buf,offset);
				offset=float2bufc(ex,buf,offset);
				offset=float2bufc(ey,buf,offset);
				offset=float2bufc(ez,buf,offset);
				offset=float2bufc(ax,buf,offset);
				offset=float2bufc(ay,buf,offset);
				offset=float2bufc(az,buf,offset);
				offset=float2bufc(fov,buf,offset);
				offset=string2buf(rem,buf,offset,10);
				offset=string2buf(face,buf,offset,10);
				return offset;
                }
		public int length()
		{
			return TDataHead.length()+4+4+4+4+4+4+4+4+4+20+20;
		}
           public int getFromBuf(byte[] buf,int offset)
               {
                 tag=buf2int(buf,offset); offset+=4;
                 lookindex=buf2int(buf,offset); offset+=4;
			     ex=buf2float(buf,offset); offset+=4;
			     ey=buf2float(buf,offset); offset+=4;
			     ez=buf2float(buf,offset); offset+=4;
			     ax=buf2float(buf,offset); offset+=4;
			     ay=buf2float(buf,offset); offset+=4;
			     az=buf2float(buf,offset); offset+=4;
			     fov=buf2float(buf,offset); offset+=4;
			     rem=ubuf2string(buf,offset,9); offset+=20;
			     face=ubuf2string(buf,offset,9); offset+=20;
			     return offset;
               }
  };


  static class TSM_McBoxSetLook
       {
       TDataHead	head;

       int tag;
       int lookindex;

       TSM_McBoxSetLook()
       {
         head=new TDataHead();
       }
       public int CopyToBuf_C(byte[] buf,int offset)
        {
               offset=head.CopyToBuf(buf,offset);
		offset=int2bufc(tag,buf,offset);
		offset=int2bufc(lookindex,buf,offset);
		return offset;
        }
	public int length()
	{
		return TDataHead.length()+8;
	}
     public int getFromBuf(byte[] buf,int offset)
         {
           tag=buf2int(buf,offset); offset+=4;
	   lookindex=buf2int(buf,offset); offset+=4;
	   return offset;
        }
};
};
