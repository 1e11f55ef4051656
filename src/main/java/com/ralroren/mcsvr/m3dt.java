/*
 * Describes the fixed binary records of a mesh file format and reads them field by field from a
 * BufReader; some types also write back through a BufWriter or copy to and from raw byte arrays.
 * Values carry no tags, so each type's load, save and buffer methods must walk its fields in
 * exactly the same order. Small records such as vertices and materials sit inside mesh records,
 * whose header counts size the vertex, index, attribute and material sections. Each record reports
 * its byte size through a length() method, and the mesh and multi-mesh types add these sizes up to
 * predict a file's length.
 */
package com.ralroren.mcsvr;

import android.graphics.Color;

public class m3dt {
	
	/**
	 * One 44-byte vertex record of eleven floats: position, texture coordinate, normal and diffuse
	 * colour.
	 */
	static public class TM3dVertex {
		float x,y,z;
		float u,v;
		float nx,ny,nz;
		float r,g,b;// 漫反射色
		
		/**
		 * Reads the eleven floats in declaration order; length() must stay in step with this
		 * count.
		 */
		public void load(BufReader r){
			x=r.readFloat();
			y=r.readFloat();
			z=r.readFloat();
			u=r.readFloat();
			v=r.readFloat();
			nx=r.readFloat();
			ny=r.readFloat();
			nz=r.readFloat();
			// The parameter is also named r, so this. is needed to reach the red field.
			this.r=r.readFloat();
			g=r.readFloat();
			b=r.readFloat();
		}
		public static int length(){
			return 11*4;
		}
		
	}
	
	/**
	 * A 72-byte skinned-vertex record: the eleven TM3dVertex floats, then four bone indices and
	 * three weights, all stored as floats.
	 */
	static public class TM3dSkinVertex {
		float x,y,z;
		float u,v;
		float nx,ny,nz;
		float r,g,b;// 漫反射色
		float b0,b1,b2,b3;// 影响顶点的骨头，从第0块开始
		float w0,w1,w2; // 4个骨头的权重
		
		/**
		 * The 18 reads follow declaration order and match the 18*4 bytes of length().
		 */
		public void load(BufReader f){
			x=f.readFloat();
			y=f.readFloat();
			z=f.readFloat();
			u=f.readFloat();
			v=f.readFloat();
			nx=f.readFloat();
			ny=f.readFloat();
			nz=f.readFloat();
			r=f.readFloat();
			g=f.readFloat();
			b=f.readFloat();
			b0=f.readFloat();
			b1=f.readFloat();
			b2=f.readFloat();
			b3=f.readFloat();
			w0=f.readFloat();
			w1=f.readFloat();
			w2=f.readFloat();
		}
		public static int length(){
			return 18*4;
		}
	
	}
	/**
	 * 颜色值
	 *
	 */
	static public class M3DCOLORVALUE {
		/**
		 * Components live in 0..1; getColor scales them up by 255 and set(int) divides by 255.
		 */
		float r,g,b,a;
		public void load(BufReader f){
			r=f.readFloat();
			g=f.readFloat();
			b=f.readFloat();
			a=f.readFloat();
		}
		public void save(BufWriter f){
			f.writeFloat(r);
			f.writeFloat(g);
			f.writeFloat(b);
			f.writeFloat(a);
		}
		
		public int getColor(){
			
			// Each component is multiplied by 255 and truncated, so 0.5 becomes 127 and 1.0
			// becomes 255.
			return Color.argb((int)(a*255), (int)(r*255), (int)(g*255), (int)(b*255));
		}
		public void set(M3DCOLORVALUE v){
			r=v.r;
			g=v.g;
			b=v.b;
			a=v.a;
		}
		public void set(int color){
			// Unpacks an ARGB int byte by byte, e.g. 0x80FF0000 gives a=128/255≈0.50, r=1, g=0,
			// b=0.
			a=((color>>24)&0xff)/(float)255.0;
			r=((color>>16)&0xff)/(float)255.0;
			g=((color>>8)&0xff)/(float)255.0;
			b=((color>>0)&0xff)/(float)255.0;
		}
		/**
		 * Arguments come alpha first, unlike the r,g,b,a order that load and save use.
		 */
		void set(float aa,float rr,float gg,float bb){
			a=aa;
			r=rr;
			g=gg;
			b=bb;
		}
	}
	
	/**
	 * A 68-byte material: four colours of four floats each, then the specular power.
	 */
	static public class M3DMATERIAL9 {
		public M3DCOLORVALUE diffuse=new M3DCOLORVALUE();// 漫反射
		public M3DCOLORVALUE ambient=new M3DCOLORVALUE();// 环境色
		public M3DCOLORVALUE specular=new M3DCOLORVALUE();// 镜面反射 
		public M3DCOLORVALUE emissive=new M3DCOLORVALUE();// 自发光
		public float power;

		/**
		 * load and save walk the same five-part order; changing one means changing the other and
		 * length().
		 */
		public void load(BufReader f) {
			diffuse.load(f);
			ambient.load(f);
			specular.load(f);
			emissive.load(f);
			power=f.readFloat();
		}
		
		public void save(BufWriter f){
			diffuse.save(f);;
			ambient.save(f);
			specular.save(f);
			emissive.save(f);
			f.writeFloat(power);
		}
		public void copyFrom(M3DMATERIAL9 m){
			diffuse.set(m.diffuse);
			ambient.set(m.ambient);
			specular.set(m.specular);
			emissive.set(m.emissive);
			power=m.power;
		}
		/**
		 * Gives opaque white diffuse and specular, opaque 0.7 grey ambient and power 1; emissive
		 * is left as it was, all zeros on a new instance.
		 */
		public void init(){
			diffuse.set(1,1,1,1);// 漫反射
			specular.set(1,1,1,1);// 镜面反射 
			ambient.set(1,0.7f,0.7f,0.7f);// 环境色
			
			power=1;
		}
		public static int length(){
			return (4*4*4)+4;
		}
	
	}
	
	/**
	 * A 668-byte record: the 68-byte M3DMATERIAL9 followed by a fixed 600-byte texture name field.
	 */
	static public class TM3dMtrl {
		public M3DMATERIAL9 material=new M3DMATERIAL9();
		/**
		 * 贴图的文件名 
		 */
		public String texfile;
		
		/**
		 * 从文件中读取
		 * @param f
		 */
		public void load(BufReader f){
			material.load(f);
			f.getOffset();
			// The name is read as 300 characters, which length() counts as 600 bytes, two per
			// character.
			texfile=f.readStringW(100*3);
		}
		public void save(BufWriter f){
			material.save(f);
			f.getOffset();
			f.writeStringW(texfile, 100*3);
		}
		/**
		 * 
		 * @param m  拷贝
		 */
		public void copyFrom(TM3dMtrl m){
			// The name is shared by reference while the colours are copied value by value, so
			// later edits to m's colours do not reach this one.
			texfile=m.texfile;
			material.copyFrom(m.material);
		}
		
		public static int length(){
			return 600+M3DMATERIAL9.length();
		}
	}
	
	@SuppressWarnings("unused")
	static public class TM3dtHead {
		int vertag,ver;
		int format;
		/**
		 * Bit 2 of format2; setFormat2(2) sets it.
		 */
		public static final int  DAT_USEDIFFUSE			 =0x00000004; //是否用漫反射顶点色
		public void setFormat2(int idx){
			// Only sets bits, never clears them; idx should be in 0..31 because Java masks the
			// shift count to five bits, so 1<<32 equals 1.
			format2=format2|(1<<idx);
		}
		public boolean isFormat2(int idx){
			return (format2&(1<<idx))!=0;
		}
		public boolean isUseDiffuse(){
			return (format2&DAT_USEDIFFUSE)!=0;
		}
		int vertexSize;
		int vertexCount;
		int vertexdecl;// 顶点格式
		int dataoffset;
		
		// 放缩参数，用来把顶点按范围 压缩到短整数范围
		float	px1,py1,pz1;
		float	px2,py2,pz2;
		int res1, res2, res3; // 对齐 // 可以用来做别的了
		/**
		 * Flag bits: bit 0 switches indices from 2 to 4 bytes, bit 2 is DAT_USEDIFFUSE.
		 */
		int format2;
		int facecount, indexcount, attrcount;
		int mtrlcount;
		
		public void load(BufReader f){
			// Reads the 21 four-byte fields in the order shared with save, CopyToBuf_C and
			// getFromBuf; length_head() counts them as 84 bytes.
			vertag = f.readInt();
			ver=  f.readInt();
			format = f.readInt();
			vertexSize = f.readInt();
			vertexCount = f.readInt();
			
			vertexdecl =f.readInt();  
			dataoffset = f.readInt();
			
			px1=f.readFloat();
			py1=f.readFloat();
			pz1=f.readFloat();
			px2=f.readFloat();
			py2=f.readFloat();
			pz2=f.readFloat();
			
			res1=f.readInt();
			res2=f.readInt();
			res3=f.readInt();
			format2=f.readInt();
			
			facecount=f.readInt();
			indexcount=f.readInt();
			attrcount=f.readInt();
			mtrlcount=f.readInt();
		}


		public void save(BufWriter f) {
			f.writeInt(vertag);
			f.writeInt(ver);
			f.writeInt(format);
			f.writeInt(vertexSize);
			f.writeInt(vertexCount);
			
			f.writeInt(vertexdecl);
			f.writeInt(dataoffset);
			f.writeFloat(px1);
			f.writeFloat(py1);
			f.writeFloat(pz1);
			f.writeFloat(px2);
			f.writeFloat(py2);
			f.writeFloat(pz2);
			
			f.writeInt(res1);
			f.writeInt(res2);
			f.writeInt(res3);
			f.writeInt(format2);
			f.writeInt(facecount);
			f.writeInt(indexcount);
			f.writeInt(attrcount);
			f.writeInt(mtrlcount);
		}
		
		/**
		 * Example: dataoffset 84, 10 vertices of 44 bytes, 30 16-bit indices, 10 attributes and 1
		 * material of 668 bytes give 84+440+60+40+668 = 1292.
		 */
		public int getFileLength(){
			// Counts everything before the vertex data as dataoffset bytes, header included.
			int len=dataoffset;
			len+=vertexCount*vertexSize;
			len+=indexcount*(isFormat2(0)?4:2);
			len+=attrcount*4;
			len+=mtrlcount*TM3dMtrl.length();
			return len;
		}
		public int length_head(){
			return 21*4;
		}
		public int CopyToBuf_C(byte[] buf,int offset){
			// Each call's return becomes the next offset, so the method returns offset+84.
			offset=sa.int2bufc(vertag,buf,offset);
			offset=sa.int2bufc(ver,buf,offset);
			offset=sa.int2bufc(format,buf,offset);
			
			offset=sa.int2bufc(vertexSize,buf,offset);
			offset=sa.int2bufc(vertexCount,buf,offset);
			
			offset=sa.int2bufc(vertexdecl,buf,offset);
			offset=sa.int2bufc(dataoffset,buf,offset);
			
			offset=sa.float2bufc(px1,buf,offset);
			offset=sa.float2bufc(py1,buf,offset);
			offset=sa.float2bufc(pz1,buf,offset);
			offset=sa.float2bufc(px2,buf,offset);
			offset=sa.float2bufc(py2,buf,offset);
			offset=sa.float2bufc(pz2,buf,offset);
			
			offset=sa.int2bufc(res1,buf,offset);
			offset=sa.int2bufc(res2,buf,offset);
			offset=sa.int2bufc(res3,buf,offset);
			offset=sa.int2bufc(format2,buf,offset);
			
			offset=sa.int2bufc(facecount,buf,offset);
			offset=sa.int2bufc(indexcount,buf,offset);
			offset=sa.int2bufc(attrcount,buf,offset);
			offset=sa.int2bufc(mtrlcount,buf,offset);
			return offset;
		}
		public int getFromBuf(byte[] buf,int offset){
			
			// Advances offset by 4 after each field and returns offset+84; buf needs 84 bytes from
			// offset.
			vertag=sa.buf2int(buf,offset);offset+=4;
			ver=sa.buf2int(buf,offset);offset+=4;
			
			format=sa.buf2int(buf,offset);offset+=4;
			vertexSize=sa.buf2int(buf,offset);offset+=4;
			vertexCount=sa.buf2int(buf,offset);offset+=4;
			
			vertexdecl=sa.buf2int(buf,offset);offset+=4;
			dataoffset=sa.buf2int(buf,offset);offset+=4;
			
			px1=sa.buf2float(buf,offset);offset+=4;
			py1=sa.buf2float(buf,offset);offset+=4;
			pz1=sa.buf2float(buf,offset);offset+=4;
			
			px2=sa.buf2float(buf,offset);offset+=4;
			py2=sa.buf2float(buf,offset);offset+=4;
			pz2=sa.buf2float(buf,offset);offset+=4;
			
			res1=sa.buf2int(buf,offset);offset+=4;
			res2=sa.buf2int(buf,offset);offset+=4;
			res3=sa.buf2int(buf,offset);offset+=4;
			
			format2=sa.buf2int(buf,offset);offset+=4;
			facecount=sa.buf2int(buf,offset);offset+=4;
			indexcount=sa.buf2int(buf,offset);offset+=4;
			
			attrcount=sa.buf2int(buf,offset);offset+=4;
			mtrlcount=sa.buf2int(buf,offset);offset+=4;
			
			return offset;
		}
		
	}
	
	
	/**
	 * A 336-byte frame record: name, 4x4 transform, parent frame index, tag and 64 reserved bytes.
	 */
	static class TFrameInfo{
		String name;
		TGtMatrix  transform=new TGtMatrix();
		int parentFrameIndex;
		int tag;// 一些标识，程序中并不使用，可以让编辑器使用
		@SuppressWarnings("unused")
		int res[]=new int[16];// 16

		public void load(BufReader s){
			// 100 characters, counted as 200 bytes by length(), then the 16 transform floats.
			name=s.readStringW(100);
			s.readFloatBuf(transform.m, 16);
			parentFrameIndex=s.readInt();
			tag=s.readInt();
			// The 64 reserved bytes are skipped, so res keeps its zeroed contents.
			s.step(16*4);
		}
		int length(){
			// 200 name + 64 matrix + 64 reserved + 8 for the two ints = 336 bytes.
			return 200+16*4+4*16+2*4;
		}
	};
	

	
	/**
	 * A variable-length bone container record; its size depends on boneCount, so length() gives
	 * the stored size only after load.
	 */
	static class TContainerInfo{
		String name;
		int	boneNumVtx;		// 骨头影响的顶点个数
		int		boneCount;
		int parentFrameIndex;
		int res1;//16 
		int[] boneFrameIndexs;
		TGtMatrix[] boneOffsets;
		
		int length(){
			// Example: boneCount 2 gives 200+16+8+128 = 352 bytes; before load boneCount is 0 and
			// the result is 216.
			return 200+4*4+boneCount*4+16*4*boneCount;
		}
		public void load(BufReader s) {
			name=s.readStringW(100);
			boneNumVtx=s.readInt();
			boneCount=s.readInt();
		
			parentFrameIndex=s.readInt();
			res1=s.readInt();
			// Arrays are sized from the boneCount just read; a negative count throws
			// NegativeArraySizeException.
			boneFrameIndexs=new int[boneCount];
			boneOffsets=new TGtMatrix[boneCount];
			// All bone frame indices come first, then all offset matrices, one 16-float block per
			// bone.
			s.readIntBuf(boneFrameIndexs, boneCount);
			for(int i=0;i<boneCount;i++){
				TGtMatrix mat=new TGtMatrix();
				boneOffsets[i]=mat;
				s.readFloatBuf(mat.m, 16);
			}
		
		
		}
	};
	
	
	
	/**
	 * Header of a file made of frame, container and mesh records, with their counts, scaling
	 * bounds and radius.
	 */
	static public class TM3dx {
		int vertag,ver;
		int format;
		int vertexSize;
		int vertexCount;
		int vertexdecl;// 顶点格式
		int dataoffset;
		
		// 放缩参数，用来把顶点按范围 压缩到短整数范围
		float	px1,py1,pz1;
		float	px2,py2,pz2;
		float radius;
		
		int res2, res3; 
		int frameCount,meshCount;
		int format2; 
		int facecount;
		int rootFrameIndex;
		int[] res=new int[32];
		public void loadHead(BufReader r){
			// Reads the 21 fixed fields only; unlike getFromBuf it does not move past the 32
			// reserved ints that saveHead writes after them.
			vertag=r.readInt();
			ver = r.readInt();
			format=r.readInt();
			vertexSize = r.readInt();
			vertexCount = r.readInt();
			vertexdecl =r.readInt(); 
			dataoffset = r.readInt();
			
			px1=r.readFloat();py1=r.readFloat();pz1=r.readFloat();
			px2=r.readFloat();py2=r.readFloat();pz2=r.readFloat();
			
			radius=r.readFloat();
			res2=r.readInt();
			res3=r.readInt();
			
			
			format2=r.readInt();
			
			facecount=r.readInt();
			frameCount=r.readInt();
			meshCount=r.readInt();
			
			rootFrameIndex=r.readInt();
		}
		
		TContainerInfo[] contianers;
		TFrameInfo[] frameInfos;
		TM3dt[] meshs;
		
		public void saveHead(BufWriter f){
			f.writeInt(vertag);
			f.writeInt(ver);
			f.writeInt(format);
			f.writeInt(vertexSize);
			f.writeInt(vertexCount);
			f.writeInt(vertexdecl);
			f.writeInt(dataoffset);
			f.writeFloat(px1);f.writeFloat(py1);f.writeFloat(pz1);
			f.writeFloat(px2);f.writeFloat(py2);f.writeFloat(pz2);
			
			f.writeFloat(radius);
			f.writeInt(res2);
			f.writeInt(res3);
			
			f.writeInt(format2);
			f.writeInt(facecount);
			f.writeInt(frameCount);
			f.writeInt(meshCount);
			f.writeInt(rootFrameIndex);
			// The 32 reserved ints bring the header to 53 ints, the 212 bytes of length_head().
			for(int i=0;i<res.length;i++){
				f.writeInt(res[i]);
			}
		}
		public int getFileLength(){
			// Equals length() when dataoffset is 212, the header size.
			return dataoffset+length_data();
		}
		public int length_data(){
			// Sums the record sizes of whichever arrays are set; a null array adds nothing, so an
			// unfilled object reports 0.
			int len=0;
			if(frameInfos!=null){
				for(int i=0;i<frameInfos.length;i++)
				len+=frameInfos[i].length();
			}
			
			if(contianers!=null){
				for(int i=0;i<contianers.length;i++)
				len+=contianers[i].length();

			}
			if(meshs!=null){
				for(int i=0;i<meshs.length;i++)
					len+=meshs[i].length();
			}
		return len;
	}
		public int length(){
			return length_head()+length_data();
		}
		public int length_head(){
			return 53*4; 
		}
		public int getFromBuf(byte[] buf,int offset){
			
			vertag=sa.buf2int(buf,offset);offset+=4;
			ver=sa.buf2int(buf,offset);offset+=4;
			
			format=sa.buf2int(buf,offset);offset+=4;
			vertexSize=sa.buf2int(buf,offset);offset+=4;
			vertexCount=sa.buf2int(buf,offset);offset+=4;
			
			vertexdecl=sa.buf2int(buf,offset);offset+=4;
			dataoffset=sa.buf2int(buf,offset);offset+=4;
			
			px1=sa.buf2float(buf,offset);offset+=4;
			py1=sa.buf2float(buf,offset);offset+=4;
			pz1=sa.buf2float(buf,offset);offset+=4;
			
			px2=sa.buf2float(buf,offset);offset+=4;
			py2=sa.buf2float(buf,offset);offset+=4;
			pz2=sa.buf2float(buf,offset);offset+=4;
			
			radius=sa.buf2float(buf,offset);offset+=4;
			res2=sa.buf2int(buf,offset);offset+=4;
			res3=sa.buf2int(buf,offset);offset+=4;
			
			format2=sa.buf2int(buf,offset);offset+=4;
			facecount=sa.buf2int(buf,offset);offset+=4;
			frameCount=sa.buf2int(buf,offset);offset+=4;
			meshCount=sa.buf2int(buf,offset);offset+=4;
			
			rootFrameIndex=sa.buf2int(buf,offset);offset+=4;
			// Skips the 128 bytes of reserved ints without reading them.
			offset+=res.length*4;
			
			return offset;
		}
		
	}
	
	
	/**
	 * Skinned mesh whose byte size is computed from header counts alone, not from the arrays.
	 */
	static public class TM3dSkinMesh {
		TM3dtHead head=new TM3dtHead();
		TM3dSkinVertex[] vbuf;//[maxVertexCount];
		int[] ibuf;//[fiBuf_c];
		int[] attr;//[numattr];
		TM3dMtrl[] mtrls;//[nummtrl];
		
		int length(){
			// Example: 10 skin vertices, 30 2-byte indices, 10 attributes and 1 material give
			// 84+720+60+40+668 = 1572; the doubled plus is a unary plus and changes nothing.
			return head.length_head()+head.vertexCount*TM3dSkinVertex.length()
					+head.indexcount*indexSize()+
					+head.attrcount*4+head.mtrlcount*TM3dMtrl.length();
		}
		int indexSize(){
			// Bit 0 of the header's format2 selects 4-byte indices, otherwise 2-byte.
			return head.isFormat2(0)?4:2;
		}
		public TM3dSkinMesh(){}
	}
	
	
	/**
	 * Same layout as TM3dSkinMesh but with 44-byte TM3dVertex records.
	 */
	static public class TM3dt {
		TM3dtHead head=new TM3dtHead();
		TM3dVertex[] vbuf;//[maxVertexCount];
		int[] ibuf;//[fiBuf_c];
		int[] attr;//[numattr];
		TM3dMtrl[] mtrls;//[nummtrl];
		
		int length(){
			// Uses the 84-byte header size rather than dataoffset, so it matches
			// head.getFileLength() only when dataoffset is 84.
			return head.length_head()+head.vertexCount*TM3dVertex.length()
					+head.indexcount*indexSize()+
					+head.attrcount*4+head.mtrlcount*TM3dMtrl.length();
		}
		int indexSize(){
			return head.isFormat2(0)?4:2;
		}
		public TM3dt(){}
	}

}
