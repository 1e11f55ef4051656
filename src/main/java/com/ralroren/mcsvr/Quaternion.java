package com.ralroren.mcsvr;

// Rotation quaternion (x, y, z, w) for the bone animation of M3dAni
public class Quaternion {
	public float x, y, z, w = 1;

	public void set(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	// rotation into m[16], column-major like android.opengl.Matrix; q need not be normalized
	public void toRotationMatrix(float[] m) {
		float n = x * x + y * y + z * z + w * w;
		float s = n > 0 ? 2 / n : 0;
		float xx = x * x * s, yy = y * y * s, zz = z * z * s;
		float xy = x * y * s, xz = x * z * s, yz = y * z * s;
		float wx = w * x * s, wy = w * y * s, wz = w * z * s;
		m[0] = 1 - (yy + zz);
		m[1] = xy + wz;
		m[2] = xz - wy;
		m[3] = 0;
		m[4] = xy - wz;
		m[5] = 1 - (xx + zz);
		m[6] = yz + wx;
		m[7] = 0;
		m[8] = xz + wy;
		m[9] = yz - wx;
		m[10] = 1 - (xx + yy);
		m[11] = 0;
		m[12] = 0;
		m[13] = 0;
		m[14] = 0;
		m[15] = 1;
	}
}
