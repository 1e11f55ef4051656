/*
 * Loads a skinned model from a binary file into a tree of frames and a list of mesh containers,
 * then animates it. load reads the whole file, checks the tag and version, and hands the buffer to
 * load103. load103 rebuilds the header, creates the frames and links each one to its parent. It
 * then builds containers whose bone arrays point at those frames, and each container reads its own
 * submesh from the same buffer in turn. setAni binds an animation's bones to frames by name, and
 * update advances the animation before walking the frame tree from rootFrame to rebuild world
 * matrices.
 */
package com.ralroren.mcsvr;

import java.io.FileInputStream;
import java.util.ArrayList;

public class McvSkinMesh extends McvMesh {
	/**
	 * Header plus the per-frame and per-container records from the last load103, which replaces it
	 * on every load.
	 */
	m3dt.TM3dx head = new m3dt.TM3dx();
	/**
	 * Frames in file order; parentFrameIndex, rootFrameIndex and boneFrameIndexs all index into
	 * this array.
	 */
	MeshFrame[] mFrameList;
	ArrayList<Container> mContainers;
	MeshFrame rootFrame;
	public McvSkinMesh() {
		setSkinMesh();
	}
	
	//load mesh from file
	@Override
	public boolean load(String fn) {
		FileInputStream is = null;
		try {
			this.meshfile = fn;
			is = new FileInputStream(fn);
			// The whole file is read into one block sized by available(), and BufReader parses
			// from that block.
			int flen = is.available();
			byte[] block = new byte[flen];
			is.read(block, 0, flen);
			
			BufReader buf = new BufReader(block, 0, flen);
			// The first int must be 3901 and the second the version; only version 103 is parsed,
			// and any other version makes load return false.
			if (buf.readInt() != 3901) {
				sa.ps("load m3d failed:bad tag");
				return false;
			}
			long t1 = sa.GetTickCount();
			boolean isOk = false;
			int ver = buf.readInt();
			if (ver == 103) {
				isOk = load103(buf);
			}
			else {
				sa.ps("load m3d failed:bad ver"+ver);
			}
			is.close();
			
			long t2 = sa.GetTickCount();
			sa.ps("d9:load %s at %dms fcount=%d", McFileUtils.GetFileName(fn), t2-t1, this.getfacecount());
			
			return isOk;
		} catch (Exception e) {
			sa.ps("load m3d failed -3 "+fn);
			e.printStackTrace();
			return false;
		} finally {
			if (is != null) {
				try { is.close(); } catch (Exception e) {}
			}
		}
	}
	
	public boolean load103(BufReader buf) {
		// Rewinds to offset 0 because loadHead parses the header from the start, including the tag
		// and version that load already consumed.
		buf.seek(0);
		head = new m3dt.TM3dx();
		head.loadHead(buf);
		// Rejects a vertex layout size that differs from VERTEXSIZE, a version other than 103, or
		// zero frames or zero meshes.
		if (head.vertexSize != VERTEXSIZE) return false;
		if (head.ver != 103) return false;
		if ((head.frameCount==0) || (head.meshCount==0)) return false;
		
		setSkinMesh();
		bound_p1.x = head.px1;
		bound_p1.y = head.py1;
		bound_p1.z = head.pz1;
		bound_p2.x = head.px2;
		bound_p2.y = head.py2;
		bound_p2.z = head.pz2;
		stdw = stdh = 0;
		
		//read data
		buf.seek(head.dataoffset);
		
		head.frameInfos = new m3dt.TFrameInfo[head.frameCount];
		head.contianers = new m3dt.TContainerInfo[head.meshCount];
		head.meshs = new m3dt.TM3dt[head.meshCount];
		
		int i;
		//读取所有frame
		for (i=0; i<head.frameCount; i++) {
			m3dt.TFrameInfo finfo = new m3dt.TFrameInfo();
			finfo.load(buf);
			head.frameInfos[i] = finfo;
		}
		//读取所有mesh容器
		for (i=0; i<head.contianers.length; i++) {
			m3dt.TContainerInfo cinfo = new m3dt.TContainerInfo();
			cinfo.load(buf);
			head.contianers[i] = cinfo;
		}
		//创建帧
		mFrameList = new MeshFrame[head.frameCount];
		for (i=0; i<mFrameList.length; i++) {
			MeshFrame fm = new MeshFrame();
			fm.name = head.frameInfos[i].name;
			// Reference assignment, so the frame and its record in head share one transform matrix
			// object.
			fm.transform = head.frameInfos[i].transform;
			mFrameList[i] = fm;
		}
		
		//生成树状结构
		rootFrame = mFrameList[head.rootFrameIndex];
		for (i=0; i<mFrameList.length; i++) {
			final MeshFrame fm = mFrameList[i];
			// A negative parentFrameIndex marks a frame with no parent; otherwise the frame is
			// appended to its parent's childs list, which is created lazily, so leaf frames keep
			// childs null. For example, parents [-1,0,0] give frame 0 the two children 1 and 2.
			int pi = head.frameInfos[i].parentFrameIndex;
			if (pi >= 0) {
				fm.parent = mFrameList[pi];
				MeshFrame parent = fm.parent;
				if (parent.childs == null) {
					parent.childs = new ArrayList<MeshFrame>();
				}
				parent.childs.add(fm);
			}
		}
		
		//生成容器
		mContainers = new ArrayList<Container>();
		int cid;
		for (cid=0; cid<head.contianers.length; cid++) {
			m3dt.TContainerInfo cinf = head.contianers[cid];
			Container mc = new Container();
			mc.name = cinf.name;
			mc.vtxBoneNum = cinf.boneNumVtx;
			// getMeshFrame returns null for an out-of-range index, so parentFrame can be null.
			mc.parentFrame = getMeshFrame(cinf.parentFrameIndex);
			mc.boneFrame = new MeshFrame[cinf.boneCount];
			mc.boneOffsetMatrixs = new TGtMatrix[cinf.boneCount];
			for (i=0; i<mc.boneFrame.length; i++) {
				// One bad bone index aborts the whole load with false. boneFrame[i] and
				// boneOffsetMatrixs[i] stay paired by index.
				int bfi = cinf.boneFrameIndexs[i]; 
				if (bfi < 0 || bfi >= mFrameList.length) {
					sa.ps("ERROR: skinmesh bad boneFrameIndex %d", bfi);
					return false;
				}
				mc.boneFrame[i] = mFrameList[bfi];
				mc.boneOffsetMatrixs[i] = cinf.boneOffsets[i];
			}
			mContainers.add(mc);
		}
		//读取所有子网格
		for (cid=0; cid<mContainers.size(); cid++) {
			Container mc = mContainers.get(cid);
			McvMesh m2 = new McvMesh();
			m2.setSkinMesh();
			mc.mesh = m2;
			if (!m2.load102(buf)) {
				sa.ps("ERROR: skinmesh bad submesh[%d] %s", cid, mc.name);
				return false;
			}
		}
		
		sa.ps("load skinmesh: vcount=%d fcount=%d", head.vertexCount, head.facecount);

		return true;
	}
	
	/**
	 * Linear search by exact name; a null or empty name returns null, and with duplicate names the
	 * first frame in file order wins.
	 */
	MeshFrame findFrame(String findName) {
		if (findName == null || findName.length() == 0) return null;
		for (int i=0; i<mFrameList.length; i++) {
			if (mFrameList[i].name.equals(findName)) return mFrameList[i];
		}
		return null; //not found
	}
	@Override
	public void update(int ptickms) {
		updateAni(ptickms);
		updateTransformMatrix(rootFrame, null);
	}
	/**
	 * The root call passes tm as null, so the root copies its own transform; every other frame
	 * derives worldTransMatrix from its parent's world matrix and its own transform. The recursion
	 * is depth-first, so each child is visited only after its parent's matrix has been set.
	 */
	void updateTransformMatrix(MeshFrame fm, TGtMatrix tm) {
		if (tm == null) {
			fm.worldTransMatrix.set(fm.transform);
		}
		else {
			sm.matMulMM(fm.worldTransMatrix.m, tm.m, fm.transform.m); 
		}
		if (fm.childs != null) {
			for (int i=0; i<fm.childs.size(); i++) updateTransformMatrix(fm.childs.get(i), fm.worldTransMatrix);
		}
	}
	
	@Override
	void updateibuf() {
		// Forwards to each container's submesh; this does nothing until a load has created
		// mContainers.
		if (mContainers == null) return;
		int i;
		for (i=0; i<mContainers.size(); i++) {
			mContainers.get(i).mesh.updateibuf();
		}
	}
	@Override
	public void updatevbuf() {
		int i;
		for (i=0; i<mContainers.size(); i++) {
			mContainers.get(i).mesh.updatevbuf();
		}
	}
	
	/**
	 * Returns null before any load and for any index outside the frame list.
	 */
	MeshFrame getMeshFrame(int index) {
		if (mFrameList == null) return null;
		if (index < 0 || index >= mFrameList.length) return null;
		return mFrameList[index];
	}
	
	private M3dAni mCurAni;
	/**
	 * Binding array this mesh assigned to mCurAni, used to tell whether the animation has since
	 * been bound to another array.
	 */
	private MeshFrame[] mCurAniBind;
	public boolean setAni(M3dAni ani) {
		if (ani == null) {
			mCurAni = null;
			return false;
		}
		// Passing the same animation again keeps its bindings and its play time while they still belong to this mesh.
		if (mCurAni == ani && ani.boneFrameList == mCurAniBind) return true;
		
		// Fails without changing mCurAni when no frames are loaded.
		if (mFrameList == null) return false;
		mCurAni = ani;
		// A fresh array replaces any earlier binding. An unmatched bone name gets a detached frame
		// with an identity transform. That frame is not in the tree walked from rootFrame, so it
		// never affects world matrices.
		mCurAni.boneFrameList = new MeshFrame[mCurAni.boneCount];
		mCurAniBind = mCurAni.boneFrameList;
		int i;
		for (i=0; i<mCurAni.boneCount; i++) {
			String bname = mCurAni.boneAniList[i].boneName;
			MeshFrame f1 = findFrame(bname);
			if (f1 == null) {
				sa.ps("BAD BIND BONE:"+bname);
				f1 = new MeshFrame();
				f1.transform = new TGtMatrix();
				sm.matIdentiy(f1.transform.m);
				f1.parent = null;
			}
			mCurAni.boneFrameList[i] = f1;
		}
		
		// A new binding restarts play time at zero.
		mPlayTickMs = 0;
		return true;
	}
	private long mPlayTickMs;
	void updateAni(int ptickms) {
		if (mCurAni == null) return;
		
		// Play time accumulates the tick deltas; for example, three calls with 16 pass 48 ms to
		// updateTransform.
		mPlayTickMs += ptickms;
		mCurAni.updateTransform(mPlayTickMs);
	}
	void resetAni() {
		if (mCurAni == null) return;
		mPlayTickMs = 0;
		mCurAni.updateTransform(mPlayTickMs);
	}
	M3dAni getCurAni() {return mCurAni;}
	
	/**
	 * transform is the local matrix, and worldTransMatrix is recomputed from it on every update.
	 */
	static class MeshFrame {
		String name;
		TGtMatrix transform;
		TGtMatrix worldTransMatrix = new TGtMatrix();
		MeshFrame parent;
		ArrayList<MeshFrame> childs;
		Container meshContainer;
	}
	//Container 类似于一个组, 每一个容器对应一个父Frame
	static class Container {
		String name;
		MeshFrame parentFrame;
		MeshFrame[] boneFrame;
		TGtMatrix[] boneOffsetMatrixs; //每个骨头的偏移矩阵
		int vtxBoneNum; //the vertex bone with number
		McvMesh mesh;
	}
}
