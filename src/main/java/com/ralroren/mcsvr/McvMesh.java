package com.ralroren.mcsvr;

import android.graphics.PointF;
import android.graphics.RectF;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A triangle mesh kept as a float array of vertices (xyz, uv, normal, rgb; a skin mesh adds bone
 * indices and weights), optional 16-bit indices and one attribute per face (material index or
 * colour group). updatevbuf copies them into the direct buffers the mesh shaders draw from.
 * Files are m3dt.TM3dtHead, vertices, indices, attributes, then materials.
 */
public class McvMesh {
	static final int M3D_TAG = 3901;
	static final int M3D_VER = 102;

	int VERTEXSIZE = m3dt.TM3dVertex.length(); // bytes per vertex, the stride of the vertex buffer
	int VERTEXFLOAT = VERTEXSIZE / 4;

	float[] fbuf = new float[0]; // vertices, VERTEXFLOAT floats each
	short[] ibuf;                // triangle indices, null for a plain triangle list
	int[] attr = new int[0];     // one per face
	int vcount;
	m3dt.TM3dtHead head;
	m3dt.TM3dMtrl[] mtrls;
	int[] textures;
	String meshfile;
	TGtPos bound_p1 = new TGtPos();
	TGtPos bound_p2 = new TGtPos();
	RectF mBounds = new RectF();
	float stdw, stdh;

	private FloatBuffer vbuf, abuf;
	private ShortBuffer ib;
	private boolean mIsSkin;
	private int saveoff;
	private boolean mLoadFlipNormal;
	private int mLoadAlign;

	public McvMesh() {
	}

	void setSkinMesh() {
		mIsSkin = true;
		VERTEXSIZE = m3dt.TM3dSkinVertex.length();
		VERTEXFLOAT = VERTEXSIZE / 4;
	}

	public boolean isSkinMesh() {
		return mIsSkin;
	}

	public Buffer getVBuf() { return vbuf; }
	public Buffer getIBuf() { return ib; }
	public Buffer getABuf() { return abuf; }
	public int getVcount() { return vcount; }
	public int getIndexCount() { return ibuf == null ? 0 : ibuf.length; }
	public int getfacecount() { return ibuf != null ? ibuf.length / 3 : vcount / 3; }
	public float getBoundWidth() { return bound_p2.x - bound_p1.x; }
	public float getBoundHeight() { return bound_p2.y - bound_p1.y; }
	public float getBoundDepth() { return bound_p2.z - bound_p1.z; }

	public void update(int ptickms) {
	}

	// ---------------------------------------------------------------- file

	public boolean load(String fn) {
		try {
			meshfile = fn;
			FileInputStream is = new FileInputStream(fn);
			int flen = is.available();
			byte[] block = new byte[flen];
			is.read(block, 0, flen);
			is.close();
			BufReader buf = new BufReader(block, 0, flen);
			if (buf.readInt() != M3D_TAG) {
				sa.ps("load m3d failed:bad tag");
				return false;
			}
			buf.seek(0);
			return load102(buf);
		} catch (Exception e) {
			sa.ps("load m3d failed " + fn);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads one mesh from the reader's position: the header, then from header start + dataoffset
	 * the vertices, indices (32-bit when bit 0 of format2 is set), face attributes and materials.
	 */
	boolean load102(BufReader buf) {
		int start = buf.getOffset();
		head = new m3dt.TM3dtHead();
		head.load(buf);
		if (head.ver != M3D_VER || head.vertexSize != VERTEXSIZE) {
			sa.ps("load m3d failed:bad ver %d vsize %d", head.ver, head.vertexSize);
			return false;
		}
		buf.seek(start + head.dataoffset);
		vcount = head.vertexCount;
		fbuf = new float[vcount * VERTEXFLOAT];
		buf.readFloatBuf(fbuf, fbuf.length);
		ibuf = null;
		if (head.indexcount > 0) {
			ibuf = new short[head.indexcount];
			for (int i = 0; i < ibuf.length; i++)
				ibuf[i] = head.isFormat2(0) ? (short) buf.readInt() : buf.readShort();
		}
		attr = new int[head.attrcount];
		buf.readIntBuf(attr, attr.length);
		mtrls = null;
		if (head.mtrlcount > 0) {
			mtrls = new m3dt.TM3dMtrl[head.mtrlcount];
			for (int i = 0; i < mtrls.length; i++) {
				mtrls[i] = new m3dt.TM3dMtrl();
				mtrls[i].load(buf);
			}
		}
		bound_p1.set(head.px1, head.py1, head.pz1);
		bound_p2.set(head.px2, head.py2, head.pz2);
		// stdw/stdh travel in the spare header ints res1/res2 as float bits.
		stdw = Float.intBitsToFloat(head.res1);
		stdh = Float.intBitsToFloat(head.res2);
		checkLoadPara();
		updatevbuf();
		return true;
	}

	/** Writes the format load reads, with 16-bit indices. */
	public boolean save(String fn) {
		try {
			m3dt.TM3dtHead h = new m3dt.TM3dtHead();
			h.vertag = M3D_TAG;
			h.ver = M3D_VER;
			h.vertexSize = VERTEXSIZE;
			h.vertexCount = vcount;
			h.dataoffset = h.length_head();
			h.px1 = bound_p1.x; h.py1 = bound_p1.y; h.pz1 = bound_p1.z;
			h.px2 = bound_p2.x; h.py2 = bound_p2.y; h.pz2 = bound_p2.z;
			h.res1 = Float.floatToIntBits(stdw);
			h.res2 = Float.floatToIntBits(stdh);
			h.format2 = head == null ? 0 : head.format2 & ~1;
			h.facecount = getfacecount();
			h.indexcount = getIndexCount();
			h.attrcount = attr.length;
			h.mtrlcount = mtrls == null ? 0 : mtrls.length;

			BufWriter w = new BufWriter(h.getFileLength());
			h.save(w);
			w.writeFloatBuf(fbuf, vcount * VERTEXFLOAT);
			if (ibuf != null) w.writeShortBuf(ibuf, ibuf.length);
			w.writeIntBuf(attr, attr.length);
			for (int i = 0; i < h.mtrlcount; i++) mtrls[i].save(w);

			FileOutputStream os = new FileOutputStream(fn);
			try {
				os.write(w.getBuf(), 0, w.getDatalen());
			} finally {
				os.close();
			}
			return true;
		} catch (Exception e) {
			sa.ps("save m3d failed " + fn);
			e.printStackTrace();
			return false;
		}
	}

	public void setLoadFlipNormal() { mLoadFlipNormal = true; }

	/** 1 centres the mesh on the origin, 2 also puts its lowest y on 0. */
	public void setLoadAlign(int align) { mLoadAlign = align; }

	/** Applies the pending load settings to the vertices once. */
	public void checkLoadPara() {
		if (mLoadFlipNormal) {
			for (int i = 0; i < vcount; i++) {
				int o = i * VERTEXFLOAT + 5;
				fbuf[o] = -fbuf[o]; fbuf[o + 1] = -fbuf[o + 1]; fbuf[o + 2] = -fbuf[o + 2];
			}
			mLoadFlipNormal = false;
		}
		if (mLoadAlign != 0) {
			calcBound();
			float dx = -(bound_p1.x + bound_p2.x) / 2;
			float dy = mLoadAlign == 2 ? -bound_p1.y : -(bound_p1.y + bound_p2.y) / 2;
			float dz = -(bound_p1.z + bound_p2.z) / 2;
			for (int i = 0; i < vcount; i++) move(i, dx, dy, dz);
			calcBound();
			mLoadAlign = 0;
		}
	}

	// ---------------------------------------------------------------- buffers

	public void updatevbuf() {
		int n = vcount * VERTEXFLOAT;
		if (vbuf == null || vbuf.capacity() != n)
			vbuf = ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vbuf.position(0);
		vbuf.put(fbuf, 0, n).position(0);
		updateibuf();
	}

	/** Index buffer, and one float per vertex holding its face attribute when any is not 0. */
	void updateibuf() {
		ib = null;
		if (ibuf != null) {
			ib = ByteBuffer.allocateDirect(ibuf.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
			ib.put(ibuf).position(0);
		}
		abuf = null;
		boolean used = false;
		for (int i = 0; i < attr.length; i++) used |= attr[i] != 0;
		if (!used) return;
		float[] a = new float[vcount];
		int nf = Math.min(getfacecount(), attr.length);
		for (int f = 0; f < nf; f++)
			for (int k = 0; k < 3; k++)
				a[ibuf != null ? ibuf[f * 3 + k] & 0xffff : f * 3 + k] = attr[f];
		abuf = ByteBuffer.allocateDirect(vcount * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		abuf.put(a).position(0);
	}

	public void release() {
		for (int i = 0; textures != null && i < textures.length; i++) releaseTex(i);
		vbuf = null;
		abuf = null;
		ib = null;
	}

	/** Frees texture i unless the mesh texture pool owns it. */
	public void releaseTex(int i) {
		if (textures[i] != 0) {
			if (g.getPlayer().getMeshTexPool().findTex(textures[i]) == null)
				g.getEglHelper().freeTexture(textures[i]);
			textures[i] = 0;
		}
	}

	// ---------------------------------------------------------------- editing

	/** A plain triangle list of n vertices, all zero. */
	public void setVcount(int n) {
		vcount = n;
		fbuf = new float[n * VERTEXFLOAT];
		attr = new int[n / 3];
		ibuf = null;
		saveoff = 0;
	}

	/** Grows or cuts the vertex list, keeping what fits. */
	public void resize(int n) {
		fbuf = Arrays.copyOf(fbuf, n * VERTEXFLOAT);
		attr = Arrays.copyOf(attr, (n + 2) / 3);
		vcount = n;
	}

	public void setvertex(int i, float x, float y, float z, float u, float v) {
		int o = i * VERTEXFLOAT;
		fbuf[o] = x; fbuf[o + 1] = y; fbuf[o + 2] = z;
		fbuf[o + 3] = u; fbuf[o + 4] = v;
	}

	public void setcolor(int i, int color) {
		int o = i * VERTEXFLOAT + 8;
		fbuf[o] = ((color >> 16) & 0xff) / 255f;
		fbuf[o + 1] = ((color >> 8) & 0xff) / 255f;
		fbuf[o + 2] = (color & 0xff) / 255f;
	}

	/** Restarts saveVertex at vertex 0; clear also zeroes what was there. */
	public void initSave(boolean clear) {
		saveoff = 0;
		if (clear) {
			Arrays.fill(fbuf, 0);
			Arrays.fill(attr, 0);
		}
	}

	/** Next vertex of the list; uv spans mBounds. The face takes the group of its first vertex. */
	public void saveVertex(float x, float y, float z, int color, int group) {
		float u = mBounds.width() != 0 ? (x - mBounds.left) / mBounds.width() : 0;
		float v = mBounds.height() != 0 ? (y - mBounds.top) / mBounds.height() : 0;
		putVertex(x, y, z, u, v, color, group);
	}

	/** Two triangles standing on the edge (x1,y1)-(x2,y2) from z1 down to z2. */
	public void saveEdgeFace(float x1, float y1, float x2, float y2, float z1, float z2, int color, int group) {
		saveVertex(x1, y1, z1, color, group);
		saveVertex(x1, y1, z2, color, group);
		saveVertex(x2, y2, z2, color, group);
		saveVertex(x1, y1, z1, color, group);
		saveVertex(x2, y2, z2, color, group);
		saveVertex(x2, y2, z1, color, group);
	}

	/** Quad p0 top-left, p1 top-right, p2 bottom-right, p3 bottom-left, counter-clockwise in front. */
	public void putQuadFace(TGtPos[] p, PointF[] uv, int color, int group) {
		final int[] order = {1, 0, 3, 1, 3, 2};
		for (int k : order) putVertex(p[k].x, p[k].y, p[k].z, uv[k].x, uv[k].y, color, group);
	}

	private void putVertex(float x, float y, float z, float u, float v, int color, int group) {
		if (saveoff >= vcount) resize(Math.max(64, vcount * 2));
		setvertex(saveoff, x, y, z, u, v);
		setcolor(saveoff, color);
		if (saveoff % 3 == 0) attr[saveoff / 3] = group;
		saveoff++;
	}

	/** Ends a saveVertex/putQuadFace build: normals, smoothing, bounds and buffers. */
	public void commit(float smooth) {
		if (saveoff < vcount) resize(saveoff);
		calcNormal();
		smoothNormal(smooth);
		calcBound();
		updatevbuf();
	}

	public void move(int i, float dx, float dy, float dz) {
		int o = i * VERTEXFLOAT;
		fbuf[o] += dx; fbuf[o + 1] += dy; fbuf[o + 2] += dz;
	}

	public void doscale(float s) {
		for (int i = 0; i < vcount * VERTEXFLOAT; i += VERTEXFLOAT) {
			fbuf[i] *= s; fbuf[i + 1] *= s; fbuf[i + 2] *= s;
		}
		mBounds.set(mBounds.left * s, mBounds.top * s, mBounds.right * s, mBounds.bottom * s);
		bound_p1.mul(s);
		bound_p2.mul(s);
	}

	/** Turns the mesh a quarter about z so that +y ends up at -x. */
	public void rotUp2Left() {
		for (int i = 0; i < vcount * VERTEXFLOAT; i += VERTEXFLOAT) {
			for (int o = i; o <= i + 5; o += 5) {
				float x = fbuf[o];
				fbuf[o] = -fbuf[o + 1];
				fbuf[o + 1] = x;
			}
		}
		calcBound();
		updatevbuf();
	}

	public void replaceColorByGroup(int group, int color) {
		for (int f = 0; f < attr.length && f < getfacecount(); f++) {
			if (attr[f] != group) continue;
			for (int k = 0; k < 3; k++) setcolor(ibuf != null ? ibuf[f * 3 + k] & 0xffff : f * 3 + k, color);
		}
	}

	/**
	 * Nine-patch stretch per axis: the bounding box is cut in three bands (fractions pow), each
	 * band is stretched to its length len, and the result starts at off.
	 */
	public void zoomPitch9(float[] powx, float[] powy, float[] powz, float[] lenx, float[] leny, float[] lenz, TGtPos off) {
		for (int i = 0; i < vcount * VERTEXFLOAT; i += VERTEXFLOAT) {
			fbuf[i] = off.x + band(fbuf[i], bound_p1.x, bound_p2.x, powx, lenx);
			fbuf[i + 1] = off.y + band(fbuf[i + 1], bound_p1.y, bound_p2.y, powy, leny);
			fbuf[i + 2] = off.z + band(fbuf[i + 2], bound_p1.z, bound_p2.z, powz, lenz);
		}
		calcBound();
		updatevbuf();
	}

	private static float band(float v, float min, float max, float[] pow, float[] len) {
		float t = max > min ? (v - min) / (max - min) : 0;
		float out = 0;
		for (int k = 0; k < 3; k++) {
			if (k == 2 || t <= pow[k]) return out + (pow[k] > 0 ? t / pow[k] * len[k] : 0);
			t -= pow[k];
			out += len[k];
		}
		return out;
	}

	// ---------------------------------------------------------------- normals and bounds

	private void faceNormal(int a, int b, int c, float[] n) {
		int oa = a * VERTEXFLOAT, ob = b * VERTEXFLOAT, oc = c * VERTEXFLOAT;
		float ux = fbuf[ob] - fbuf[oa], uy = fbuf[ob + 1] - fbuf[oa + 1], uz = fbuf[ob + 2] - fbuf[oa + 2];
		float vx = fbuf[oc] - fbuf[oa], vy = fbuf[oc + 1] - fbuf[oa + 1], vz = fbuf[oc + 2] - fbuf[oa + 2];
		n[0] = uy * vz - uz * vy;
		n[1] = uz * vx - ux * vz;
		n[2] = ux * vy - uy * vx;
		float l = (float) Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
		if (l > 0) { n[0] /= l; n[1] /= l; n[2] /= l; }
	}

	private int vindex(int f, int k) {
		return ibuf != null ? ibuf[f * 3 + k] & 0xffff : f * 3 + k;
	}

	/** Face normals; with indices, shared vertices get the mean of their faces. */
	public void calcNormal() {
		float[] n = new float[3];
		if (ibuf != null) for (int i = 0; i < vcount; i++) Arrays.fill(fbuf, i * VERTEXFLOAT + 5, i * VERTEXFLOAT + 8, 0);
		for (int f = 0; f < getfacecount(); f++) {
			faceNormal(vindex(f, 0), vindex(f, 1), vindex(f, 2), n);
			for (int k = 0; k < 3; k++) {
				int o = vindex(f, k) * VERTEXFLOAT + 5;
				if (ibuf != null) {
					fbuf[o] += n[0]; fbuf[o + 1] += n[1]; fbuf[o + 2] += n[2];
				} else {
					fbuf[o] = n[0]; fbuf[o + 1] = n[1]; fbuf[o + 2] = n[2];
				}
			}
		}
		if (ibuf != null) for (int i = 0; i < vcount; i++) normalize(i * VERTEXFLOAT + 5);
	}

	private void normalize(int o) {
		float l = (float) Math.sqrt(fbuf[o] * fbuf[o] + fbuf[o + 1] * fbuf[o + 1] + fbuf[o + 2] * fbuf[o + 2]);
		if (l > 0) { fbuf[o] /= l; fbuf[o + 1] /= l; fbuf[o + 2] /= l; }
	}

	/**
	 * Triangle lists only: vertices at one position take the mean normal of those of their faces
	 * that lie within the angle smooth (radians) of their own face.
	 */
	public void smoothNormal(float smooth) {
		if (smooth <= 0 || ibuf != null) return;
		final int nf = vcount / 3;
		final float[] fn = new float[nf * 3];
		float[] n = new float[3];
		for (int f = 0; f < nf; f++) {
			faceNormal(f * 3, f * 3 + 1, f * 3 + 2, n);
			System.arraycopy(n, 0, fn, f * 3, 3);
		}
		Integer[] order = new Integer[nf * 3];
		for (int i = 0; i < order.length; i++) order[i] = i;
		Arrays.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				for (int k = 0; k < 3; k++) {
					int c = Float.compare(fbuf[a * VERTEXFLOAT + k], fbuf[b * VERTEXFLOAT + k]);
					if (c != 0) return c;
				}
				return 0;
			}
		});
		float cosmax = (float) Math.cos(smooth);
		for (int s = 0, e; s < order.length; s = e) {
			for (e = s + 1; e < order.length; e++) {
				int a = order[s] * VERTEXFLOAT, b = order[e] * VERTEXFLOAT;
				if (fbuf[a] != fbuf[b] || fbuf[a + 1] != fbuf[b + 1] || fbuf[a + 2] != fbuf[b + 2]) break;
			}
			for (int i = s; i < e; i++) {
				int fa = order[i] / 3 * 3;
				int o = order[i] * VERTEXFLOAT + 5;
				fbuf[o] = fbuf[o + 1] = fbuf[o + 2] = 0;
				for (int j = s; j < e; j++) {
					int fb = order[j] / 3 * 3;
					if (fn[fa] * fn[fb] + fn[fa + 1] * fn[fb + 1] + fn[fa + 2] * fn[fb + 2] < cosmax) continue;
					fbuf[o] += fn[fb]; fbuf[o + 1] += fn[fb + 1]; fbuf[o + 2] += fn[fb + 2];
				}
				normalize(o);
			}
		}
	}

	void calcBound() {
		bound_p1.set(0, 0, 0);
		bound_p2.set(0, 0, 0);
		for (int i = 0; i < vcount; i++) {
			int o = i * VERTEXFLOAT;
			if (i == 0) {
				bound_p1.set(fbuf[o], fbuf[o + 1], fbuf[o + 2]);
				bound_p2.set(bound_p1);
			}
			bound_p1.refreshByMin(fbuf[o], fbuf[o + 1], fbuf[o + 2]);
			bound_p2.refreshByMax(fbuf[o], fbuf[o + 1], fbuf[o + 2]);
		}
	}

	// ---------------------------------------------------------------- shapes

	public static McvMesh createQuad3D(TGt3DQuad q, TGtQuad uv, int color, int group) {
		McvMesh m = new McvMesh();
		m.setVcount(6);
		m.putQuadFace(q.p, uv.p, color, group);
		m.commit(0);
		return m;
	}

	// planar uv over a w x h area centred on the origin, mapped into r (whole texture when null)
	private void putVertexZ(float x, float y, float z, float w, float h, RectF r, int color, int group) {
		float u = (x + w / 2) / w, v = (h / 2 - y) / h;
		if (r != null) {
			u = r.left + u * r.width();
			v = r.top + v * r.height();
		}
		putVertex(x, y, z, u, v, color, group);
	}

	// rectangle in the plane z, facing +z (front) or -z
	private void putRectZ(float x0, float y0, float x1, float y1, float z, boolean front, float w, float h, RectF r, int color, int group) {
		float[] xs = front ? new float[] {x1, x0, x0, x1, x0, x1} : new float[] {x0, x1, x1, x0, x1, x0};
		float[] ys = {y1, y1, y0, y1, y0, y0};
		for (int k = 0; k < 6; k++) putVertexZ(xs[k], ys[k], z, w, h, r, color, group);
	}

	/**
	 * Wall on the edge a-b of a polygon in the xy plane, from z0 (front, top of the uv rect) to
	 * z1; it faces outwards when the polygon runs counter-clockwise seen from +z and z0 > z1.
	 * u0/u1 place the edge along the u range of r.
	 */
	private void putWall(float ax, float ay, float bx, float by, float z0, float z1, float u0, float u1, RectF r, int color, int group) {
		float ul = r == null ? 0 : r.left, uw = r == null ? 1 : r.width();
		float vt = r == null ? 0 : r.top, vb = r == null ? 1 : r.bottom;
		float ua = ul + u0 * uw, ub = ul + u1 * uw;
		putVertex(ax, ay, z0, ua, vt, color, group);
		putVertex(ax, ay, z1, ua, vb, color, group);
		putVertex(bx, by, z1, ub, vb, color, group);
		putVertex(ax, ay, z0, ua, vt, color, group);
		putVertex(bx, by, z1, ub, vb, color, group);
		putVertex(bx, by, z0, ub, vt, color, group);
	}

	// walls round a closed polygon, u running along its perimeter
	private void putWalls(float[] xy, float z0, float z1, RectF r, int color, int group) {
		int n = xy.length / 2;
		float total = 0, done = 0;
		for (int i = 0; i < n; i++) total += edgeLen(xy, i);
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			float l = edgeLen(xy, i);
			putWall(xy[i * 2], xy[i * 2 + 1], xy[j * 2], xy[j * 2 + 1], z0, z1, done / total, (done + l) / total, r, color, group);
			done += l;
		}
	}

	private static float edgeLen(float[] xy, int i) {
		int j = (i + 1) % (xy.length / 2);
		return (float) Math.hypot(xy[j * 2] - xy[i * 2], xy[j * 2 + 1] - xy[i * 2 + 1]);
	}

	// box centred on the origin: front and back (group 1) take uv r00, the four sides (group 2) r11
	private void putBox(float w, float h, float d, int color, RectF r00, RectF r11) {
		putRectZ(-w / 2, -h / 2, w / 2, h / 2, d / 2, true, w, h, r00, color, 1);
		putRectZ(-w / 2, -h / 2, w / 2, h / 2, -d / 2, false, w, h, r00, color, 1);
		putWalls(new float[] {w / 2, -h / 2, w / 2, h / 2, -w / 2, h / 2, -w / 2, -h / 2}, d / 2, -d / 2, r11, color, 2);
	}

	/** Box of w x h x d centred on (tx,ty,tz); a face_flag other than 0 turns its faces inwards. */
	public static McvMesh createCubeMesh(float w, float h, float d, float face_flag, float tx, float ty, float tz) {
		McvMesh m = new McvMesh();
		m.putBox(w, h, d, -1, null, null);
		for (int i = 0; i < m.saveoff; i++) m.move(i, tx, ty, tz);
		if (face_flag != 0) m.flipFaces();
		m.commit(0);
		return m;
	}

	/** Box of the size times scale centred on the origin, in one colour. */
	public static McvMesh createCubeMesh(float w, float h, float d, float scale, int color, float smooth, TGtRect r00, TGtRect r11) {
		McvMesh m = new McvMesh();
		m.putBox(w * scale, h * scale, d * scale, color, r00, r11);
		m.commit(smooth);
		return m;
	}

	private void flipFaces() {
		float[] t = new float[VERTEXFLOAT];
		for (int f = 0; f < saveoff / 3; f++) {
			int o1 = (f * 3 + 1) * VERTEXFLOAT, o2 = (f * 3 + 2) * VERTEXFLOAT;
			System.arraycopy(fbuf, o1, t, 0, VERTEXFLOAT);
			System.arraycopy(fbuf, o2, fbuf, o1, VERTEXFLOAT);
			System.arraycopy(t, 0, fbuf, o2, VERTEXFLOAT);
		}
	}

	/** Five-pointed star (point up) fitting w x h, d deep, all times scale. */
	public static McvMesh createFiveStarMesh(float w, float h, float d, float scale, float smooth) {
		McvMesh m = new McvMesh();
		w *= scale;
		h *= scale;
		d *= scale;
		float[] xy = new float[20];
		for (int i = 0; i < 10; i++) {
			double a = Math.PI / 2 + i * Math.PI / 5;
			float r = i % 2 == 0 ? 0.5f : 0.5f * 0.381966f;
			xy[i * 2] = (float) Math.cos(a) * r * w;
			xy[i * 2 + 1] = (float) Math.sin(a) * r * h;
		}
		for (int i = 0; i < 10; i++) {
			int j = (i + 1) % 10;
			m.putVertexZ(0, 0, d / 2, w, h, null, -1, 1);
			m.putVertexZ(xy[i * 2], xy[i * 2 + 1], d / 2, w, h, null, -1, 1);
			m.putVertexZ(xy[j * 2], xy[j * 2 + 1], d / 2, w, h, null, -1, 1);
			m.putVertexZ(0, 0, -d / 2, w, h, null, -1, 1);
			m.putVertexZ(xy[j * 2], xy[j * 2 + 1], -d / 2, w, h, null, -1, 1);
			m.putVertexZ(xy[i * 2], xy[i * 2 + 1], -d / 2, w, h, null, -1, 1);
		}
		m.putWalls(xy, d / 2, -d / 2, null, -1, 2);
		m.commit(smooth);
		return m;
	}

	/**
	 * w x h plate, d deep, facing z, with a hole of r1 x r2 (r2 0: square) in the middle. Front and
	 * back take forecolor and uv r00, the outer and hole walls bordercolor and uv r11.
	 */
	public static McvMesh createSqureHoleMeshZ(float w, float h, float d, float r1, float r2, int forecolor, int bordercolor, TGtRect r00, TGtRect r11) {
		McvMesh m = new McvMesh();
		float hx = r1 / 2, hy = (r2 > 0 ? r2 : r1) / 2;
		float x = w / 2, y = h / 2;
		for (int s = 0; s < 2; s++) {
			boolean front = s == 0;
			float z = front ? d / 2 : -d / 2;
			m.putRectZ(-x, hy, x, y, z, front, w, h, r00, forecolor, 1);
			m.putRectZ(-x, -y, x, -hy, z, front, w, h, r00, forecolor, 1);
			m.putRectZ(-x, -hy, -hx, hy, z, front, w, h, r00, forecolor, 1);
			m.putRectZ(hx, -hy, x, hy, z, front, w, h, r00, forecolor, 1);
		}
		m.putWalls(new float[] {x, -y, x, y, -x, y, -x, -y}, d / 2, -d / 2, r11, bordercolor, 2);
		m.putWalls(new float[] {-hx, -hy, -hx, hy, hx, hy, hx, -hy}, d / 2, -d / 2, r11, bordercolor, 2);
		m.commit(0);
		return m;
	}

	// quad from angle a0 to a1 (radians about y, 0 = +z), between radii/heights (ra,ya) and (rb,yb)
	private void putArcQuad(double a0, double a1, float ra, float ya, float rb, float yb, float u0, float u1, float va, float vb) {
		TGtPos[] p = {new TGtPos(), new TGtPos(), new TGtPos(), new TGtPos()};
		PointF[] uv = {new PointF(u0, va), new PointF(u1, va), new PointF(u1, vb), new PointF(u0, vb)};
		p[0].set((float) Math.sin(a0) * ra, ya, (float) Math.cos(a0) * ra);
		p[1].set((float) Math.sin(a1) * ra, ya, (float) Math.cos(a1) * ra);
		p[2].set((float) Math.sin(a1) * rb, yb, (float) Math.cos(a1) * rb);
		p[3].set((float) Math.sin(a0) * rb, yb, (float) Math.cos(a0) * rb);
		putQuadFace(p, uv, -1, 0);
	}

	/**
	 * Flat ring from r1 to r2 at height y in n steps, facing up, or down when flag has 0x20000.
	 * u runs round the ring, v from the outer edge to the inner one.
	 */
	public static McvMesh createRingMesh(float r1, float r2, float y, int n, int flag) {
		McvMesh m = new McvMesh();
		boolean down = (flag & 0x20000) != 0;
		for (int i = 0; i < n; i++) {
			double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
			float u0 = (float) i / n, u1 = (float) (i + 1) / n;
			if (down) m.putArcQuad(a0, a1, r2, y, r1, y, u0, u1, 0, 1);
			else m.putArcQuad(a1, a0, r2, y, r1, y, u1, u0, 0, 1);
		}
		m.commit(0);
		return m;
	}

	/**
	 * Open cylinder of radius r and height h centred on y 0, n steps round, facing out or, when
	 * inside, towards its axis. u runs round it (mirrored when flag has 0x20000), v top to bottom.
	 */
	public static McvMesh createColumnMesh(float r, float h, int n, int flag, boolean inside) {
		McvMesh m = new McvMesh();
		boolean mirror = (flag & 0x20000) != 0;
		for (int i = 0; i < n; i++) {
			double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
			float u0 = (float) i / n, u1 = (float) (i + 1) / n;
			if (mirror) {
				u0 = 1 - u0;
				u1 = 1 - u1;
			}
			if (inside) m.putArcQuad(a1, a0, r, h / 2, r, -h / 2, u1, u0, 0, 1);
			else m.putArcQuad(a0, a1, r, h / 2, r, -h / 2, u0, u1, 0, 1);
		}
		m.commit(1.0f);
		return m;
	}

	public static McvMesh createSphereMesh(float r, int n) {
		return createSphereMesh(r, n, 0, 1, false);
	}

	/**
	 * Sphere of radius r, n steps round and n/2 from pole to pole, the seam at angle deg about y
	 * (0 = +z). half keeps 180 degrees round; side 1 faces out, anything else in.
	 */
	public static McvMesh createSphereMesh(float r, int n, int deg, int side, boolean half) {
		McvMesh m = new McvMesh();
		int rows = Math.max(2, n / 2), cols = n;
		double range = half ? Math.PI : Math.PI * 2;
		m.setVcount((cols + 1) * (rows + 1));
		for (int j = 0; j <= rows; j++) {
			double lat = Math.PI / 2 - Math.PI * j / rows;
			for (int i = 0; i <= cols; i++) {
				double a = Math.toRadians(deg) + range * i / cols;
				float nx = (float) (Math.cos(lat) * Math.sin(a)), ny = (float) Math.sin(lat), nz = (float) (Math.cos(lat) * Math.cos(a));
				int v = j * (cols + 1) + i;
				m.setvertex(v, nx * r, ny * r, nz * r, (float) i / cols, (float) j / rows);
				m.setcolor(v, -1);
				int o = v * m.VERTEXFLOAT + 5;
				float s = side == 1 ? 1 : -1;
				m.fbuf[o] = nx * s; m.fbuf[o + 1] = ny * s; m.fbuf[o + 2] = nz * s;
			}
		}
		m.ibuf = new short[rows * cols * 6];
		int k = 0;
		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < cols; i++) {
				int a = j * (cols + 1) + i, b = a + 1, c = a + cols + 1, d = c + 1;
				int[] t = side == 1 ? new int[] {a, c, d, a, d, b} : new int[] {a, d, c, a, b, d};
				for (int x : t) m.ibuf[k++] = (short) x;
			}
		}
		m.attr = new int[rows * cols * 2];
		m.calcBound();
		m.updatevbuf();
		return m;
	}

	// (col+1) x (row+1) vertices, row by row from the bottom; u along the width, v 0 at the top
	private static McvMesh createGrid(float x, float y, float z, float w, float h, int col, int row, boolean zy) {
		McvMesh m = new McvMesh();
		m.setVcount((col + 1) * (row + 1));
		for (int j = 0; j <= row; j++) {
			for (int i = 0; i <= col; i++) {
				int v = j * (col + 1) + i;
				float s = w * i / col, t = h * j / row;
				if (zy) m.setvertex(v, x, y + t, z + s, (float) i / col, 1 - (float) j / row);
				else m.setvertex(v, x + s, y + t, z, (float) i / col, 1 - (float) j / row);
				m.setcolor(v, -1);
			}
		}
		m.ibuf = new short[col * row * 6];
		int k = 0;
		for (int j = 0; j < row; j++) {
			for (int i = 0; i < col; i++) {
				int a = j * (col + 1) + i, b = a + 1, c = a + col + 1, d = c + 1;
				for (int q : new int[] {a, b, d, a, d, c}) m.ibuf[k++] = (short) q;
			}
		}
		m.attr = new int[col * row * 2];
		m.calcNormal();
		m.calcBound();
		m.updatevbuf();
		return m;
	}

	/** Grid in the plane z from (x,y), w along x and h along y, facing +z. */
	public static McvMesh createGridMeshXY(float x, float y, float z, float w, float h, int col, int row) {
		return createGrid(x, y, z, w, h, col, row, false);
	}

	/** Grid in the plane x from (y,z), w along z and h along y, facing -x. */
	public static McvMesh createGridMeshZY(float x, float y, float z, float w, float h, int col, int row) {
		return createGrid(x, y, z, w, h, col, row, true);
	}

	// corners of the box in the order of the 6 faces, each 4 corners counter-clockwise seen from outside
	private static final int[] CUBE_FACES = {4, 5, 6, 7, 1, 0, 3, 2, 0, 4, 7, 3, 5, 1, 2, 6, 7, 6, 2, 3, 0, 1, 5, 4};

	/** The 12 triangles (36 points) of the box p1-p2, two per face, facing out. */
	public static TGtPos[] getCubePos(TGtPos p1, TGtPos p2) {
		TGtPos[] out = new TGtPos[36];
		for (int i = 0; i < out.length; i++) out[i] = new TGtPos();
		getCubePos(p1, p2, out);
		return out;
	}

	public static void getCubePos(TGtPos p1, TGtPos p2, TGtPos[] out) {
		final int[] tri = {0, 1, 2, 0, 2, 3};
		for (int f = 0; f < 6; f++) {
			for (int k = 0; k < 6; k++) {
				int c = CUBE_FACES[f * 4 + tri[k]];
				out[f * 6 + k].set((c & 1) != ((c >> 1) & 1) ? p2.x : p1.x, (c & 2) != 0 ? p2.y : p1.y, (c & 4) != 0 ? p2.z : p1.z);
			}
		}
	}
}
