package com.ralroren.mcsvr;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

// Small static helpers: log output, ticks, text/number conversion, rect math and the byte-buffer codec (kept in pt)
public class sa {

	static final String TAG = "mcsvr";

	// 0 = Chinese, else English (as McSvrActivity.m_language)
	static int m_language = 0;

	////////////////////////////////////////////////
	// log

	public static void ps(String str) {
		if (str == null) return;
		Log.i(TAG, str);
	}

	public static void ps(String fmt, Object... args) {
		if (fmt == null) return;
		Log.i(TAG, String.format(fmt, args));
	}

	public static void ps1(String str) {
		Log.i(TAG, str);
	}

	public static void prt(String str) {
		Log.w(TAG, str);
	}

	public static void prt(String fmt, Object... args) {
		Log.w(TAG, String.format(fmt, args));
	}

	// spot for a breakpoint
	public static void dbg() {
	}

	public static void dbg(int n) {
		Log.d(TAG, "dbg " + n);
	}

	public static void dbg(String str) {
		Log.d(TAG, str);
	}

	public static void dbg(String fmt, Object... args) {
		Log.d(TAG, String.format(fmt, args));
	}

	// spot for a breakpoint
	public static void brk() {
	}

	// logs the calling thread under a name
	public static void pid(String name) {
		Log.i(TAG, String.format("%s pid=%d tid=%d", name, android.os.Process.myPid(), android.os.Process.myTid()));
	}

	public static void printStack() {
		Log.d(TAG, Log.getStackTraceString(new Throwable()));
	}

	public static void glerr(String tag) {
		int err = GLES20.glGetError();
		if (err != GLES20.GL_NO_ERROR)
			Log.e(TAG, String.format("glerr %s: 0x%x", tag, err));
	}

	public static void glerr(int tag) {
		glerr(String.valueOf(tag));
	}

	////////////////////////////////////////////////
	// time and threads

	// milliseconds since boot
	public static long GetTickCount() {
		return SystemClock.uptimeMillis();
	}

	public static int getThreadId() {
		return android.os.Process.myTid();
	}

	public static boolean isInMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	// "hh:mm:ss", with "Nd " in front from one day on
	public static String timelen2str(long ms) {
		long s = ms / 1000;
		long d = s / 86400;
		s %= 86400;
		if (d > 0)
			return String.format("%dd %02d:%02d:%02d", d, s / 3600, s / 60 % 60, s % 60);
		return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	public static String date2str(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	public static String datetime2str() {
		return date2str(new Date());
	}

	// null when s is not "yyyy-MM-dd HH:mm:ss"
	public static Date str2date(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
		} catch (Exception e) {
			return null;
		}
	}

	// date for a file name, with the time when withTime
	public static String getDateFile(boolean withTime) {
		return new SimpleDateFormat(withTime ? "yyyyMMdd_HHmmss" : "yyyyMMdd").format(new Date());
	}

	// file name made from the tick
	public static String getTickFile() {
		return String.valueOf(GetTickCount());
	}

	// 1 = Monday ... 7 = Sunday
	public static int getWeekNo17() {
		int w = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		return w == Calendar.SUNDAY ? 7 : w - 1;
	}

	////////////////////////////////////////////////
	// language

	public static void setLanguage(int lang) {
		m_language = lang;
	}

	public static int getLanguage() {
		return m_language;
	}

	public static String en2(String cn, String en) {
		return m_language == 0 ? cn : en;
	}

	////////////////////////////////////////////////
	// numbers and text

	public static String f2s(float f) {
		return f2s(f, 4);
	}

	// at most dec decimals, trailing zeros dropped: 4.5000 gives "4.5"
	public static String f2s(float f, int dec) {
		String s = String.format("%." + dec + "f", f);
		if (s.indexOf('.') >= 0) {
			s = s.replaceAll("0+$", "");
			if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	// nearest int
	public static int f2n(float f) {
		return Math.round(f);
	}

	// nearest multiple of 4
	public static int f2n4(float f) {
		return Math.round(f / 4) * 4;
	}

	public static double s2d(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static float s2f(String s) {
		try {
			return Float.parseFloat(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static int s2n(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static int getInt(String s) {
		return s2n(s);
	}

	// like C atoi: leading blanks, a sign and the digits up to the first other char; 0 if none
	public static int atoi(String s) {
		if (s == null) return 0;
		int i = 0, n = s.length(), r = 0;
		while (i < n && s.charAt(i) == ' ') i++;
		boolean neg = false;
		if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) neg = s.charAt(i++) == '-';
		while (i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9')
			r = r * 10 + (s.charAt(i++) - '0');
		return neg ? -r : r;
	}

	public static boolean isnum(String s) {
		if (s == null || s.length() == 0) return false;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) < '0' || s.charAt(i) > '9') return false;
		return true;
	}

	public static boolean isEmptyString(String s) {
		return s == null || s.length() == 0;
	}

	public static int countof(String s, char c) {
		int n = 0;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == c) n++;
		return n;
	}

	// end is clamped to the length
	public static String substring(String s, int begin, int end) {
		if (end > s.length()) end = s.length();
		if (begin >= end) return "";
		return s.substring(begin, end);
	}

	public static int findStringItem(ArrayList<String> list, String s) {
		return list.indexOf(s);
	}

	public static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equal(int[] a, int[] b) {
		return Arrays.equals(a, b);
	}

	public static boolean isEqual(String a, String b) {
		return equal(a, b);
	}

	public static boolean isEqual(RectF a, RectF b) {
		return a.left == b.left && a.top == b.top && a.right == b.right && a.bottom == b.bottom;
	}

	public static int[] getintlist(String s, char sep) {
		if (s == null || s.length() == 0) return null;
		String[] ss = s.split(String.valueOf(sep));
		int[] r = new int[ss.length];
		for (int i = 0; i < ss.length; i++) r[i] = atoi(ss[i].trim());
		return r;
	}

	public static float[] getfloatlist(String s, char sep) {
		if (s == null || s.length() == 0) return null;
		String[] ss = s.split(String.valueOf(sep));
		float[] r = new float[ss.length];
		for (int i = 0; i < ss.length; i++) r[i] = s2f(ss[i]);
		return r;
	}

	// fills out from the list, at most out.length values
	public static void getnumlist(String s, short[] out, char sep) {
		int[] r = getintlist(s, sep);
		if (r == null) return;
		for (int i = 0; i < r.length && i < out.length; i++) out[i] = (short) r[i];
	}

	public static String getStringArray(short[] v) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length; i++) sb.append(i > 0 ? "," : "").append(v[i]);
		return sb.toString();
	}

	public static String getStringArray(int[] v) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length; i++) sb.append(i > 0 ? "," : "").append(v[i]);
		return sb.toString();
	}

	public static String getStringArray(float[] v) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length; i++) sb.append(i > 0 ? "," : "").append(v[i]);
		return sb.toString();
	}

	// "4x4" gives (4,4); null when s is no such size
	public static Point readSize(String s) {
		if (s == null) return null;
		int k = s.indexOf('x');
		if (k <= 0 || !isnum(s.substring(0, k).trim()) || !isnum(s.substring(k + 1).trim())) return null;
		return new Point(s2n(s.substring(0, k)), s2n(s.substring(k + 1)));
	}

	// "1-64" gives (1,64), a single "5" gives (5,5); null when s is no such range
	public static Point readRange(String s) {
		if (s == null) return null;
		s = s.trim();
		int k = s.indexOf('-', 1);
		String a = k > 0 ? s.substring(0, k).trim() : s;
		String b = k > 0 ? s.substring(k + 1).trim() : s;
		if (!isnum(a) || !isnum(b)) return null;
		return new Point(s2n(a), s2n(b));
	}

	// the pivot in a name like "hour[12,100].png"; null when the name has none
	public static Point readPosByFileName(String name) {
		if (name == null) return null;
		int b = name.lastIndexOf('[');
		int e = name.indexOf(']', b + 1);
		if (b < 0 || e < 0) return null;
		String[] ss = name.substring(b + 1, e).split(",");
		if (ss.length != 2 || !isnum(ss[0].trim()) || !isnum(ss[1].trim())) return null;
		return new Point(s2n(ss[0]), s2n(ss[1]));
	}

	// cases "key=value;key=value": the value whose key is txt, else ""
	public static String getCaseValue(String cases, String txt) {
		String[] ss = cases.split(";");
		for (int i = 0; i < ss.length; i++) {
			int k = ss[i].indexOf('=');
			if (k >= 0 && ss[i].substring(0, k).trim().equals(txt.trim()))
				return ss[i].substring(k + 1).trim();
		}
		return "";
	}

	// "#RRGGBB" or "#AARRGGBB"; 0 when bad
	public static int getColor(String s) {
		try {
			return Color.parseColor(s);
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getColorStr(int color) {
		return String.format("#%08X", color);
	}

	// hex dump "01 02 ff"
	public static String buf2str(byte[] buf, int pos, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) sb.append(String.format(i > 0 ? " %02x" : "%02x", buf[pos + i] & 0xff));
		return sb.toString();
	}

	////////////////////////////////////////////////
	// files and net

	public static boolean isUrlFile(String f) {
		return f != null && f.indexOf("://") > 0;
	}

	public static boolean isMp4(String f) {
		return f != null && f.toLowerCase().endsWith(".mp4");
	}

	// avi and flv, which the Realtek chips cannot play
	public static boolean isInvalidVideoRTK(String f) {
		String s = f.toLowerCase();
		return s.endsWith(".avi") || s.endsWith(".flv");
	}

	// text files that can change without changing length: copied even when the length matches
	public static boolean isDataFile(String f) {
		String s = f.toLowerCase();
		return s.endsWith(".xml") || s.endsWith(".txt") || s.endsWith(".mcv") || s.endsWith(".cfg")
				|| s.endsWith(".dat") || s.endsWith(".ini") || s.endsWith(".json");
	}

	public static boolean isIP(String s) {
		String[] ss = s.split("\\.", -1);
		if (ss.length != 4) return false;
		for (int i = 0; i < 4; i++)
			if (ss[i].length() == 0 || ss[i].length() > 3 || !isnum(ss[i]) || s2n(ss[i]) > 255) return false;
		return true;
	}

	// the first three parts: "192.168.1.5" gives "192.168.1"
	public static String getIPHead(String ip) {
		if (ip == null) return "";
		int k = ip.lastIndexOf('.');
		return k < 0 ? ip : ip.substring(0, k);
	}

	////////////////////////////////////////////////
	// math and rects

	public static float clamp(float v, int min, int max) {
		return v < min ? min : (v > max ? max : v);
	}

	// remainder in 0..b
	public static float mod(float a, float b) {
		float r = a % b;
		return r < 0 ? r + b : r;
	}

	// as C fmod: keeps the sign of a
	public static float fmod(float a, int b) {
		return a % b;
	}

	public static boolean isnear(float a, float b) {
		return Math.abs(a - b) < 0.01f;
	}

	// values within 0.0001 of 0 or 1 become 0 or 1
	public static float round01(float v) {
		if (Math.abs(v) < 0.0001f) return 0;
		if (Math.abs(v - 1) < 0.0001f) return 1;
		return v;
	}

	public static boolean insect(int a1, int a2, int b1, int b2) {
		return insect(a1, a2, b1, b2, false);
	}

	// do a1..a2 and b1..b2 overlap; with inclusive touching ends count
	public static boolean insect(int a1, int a2, int b1, int b2, boolean inclusive) {
		if (inclusive) return a1 <= b2 && b1 <= a2;
		return a1 < b2 && b1 < a2;
	}

	// width of srcw x srch fitted into dstw x dsth
	public static int getFitWidth(int srcw, int srch, int dstw, int dsth) {
		return (long) srcw * dsth > (long) srch * dstw ? dstw : srcw * dsth / srch;
	}

	public static int getFitHeight(int srcw, int srch, int dstw, int dsth) {
		return (long) srcw * dsth > (long) srch * dstw ? srch * dstw / srcw : dsth;
	}

	// r from x,y and size w,h
	public static void setRect(Rect r, float x, float y, float w, float h) {
		r.set(f2n(x), f2n(y), f2n(x + w), f2n(y + h));
	}

	public static void setRect(Rect r, TGtRect rt) {
		r.set(f2n(rt.left), f2n(rt.top), f2n(rt.right), f2n(rt.bottom));
	}

	public static boolean isCrossRect(RectF a, RectF b) {
		return a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom;
	}

	// overlap of more than d on both axes
	public static boolean isCrossRect(RectF a, RectF b, int d) {
		return Math.min(a.right, b.right) - Math.max(a.left, b.left) > d
				&& Math.min(a.bottom, b.bottom) - Math.max(a.top, b.top) > d;
	}

	// the overlap of a and b, null when they do not meet
	public static RectF getCrossRect(RectF a, RectF b) {
		RectF r = new RectF();
		return getCrossRect(a, b, r) ? r : null;
	}

	public static boolean getCrossRect(RectF a, RectF b, RectF out) {
		if (!isCrossRect(a, b)) return false;
		out.set(Math.max(a.left, b.left), Math.max(a.top, b.top), Math.min(a.right, b.right), Math.min(a.bottom, b.bottom));
		return true;
	}

	// clamps suv into 0..1 and cuts rt by the same share
	public static void clampSuv01(RectF suv, RectF rt) {
		float l = suv.left, t = suv.top, r = suv.right, b = suv.bottom;
		float x1 = rt.left, y1 = rt.top, x2 = rt.right, y2 = rt.bottom;
		float cl = Math.max(0, Math.min(1, l)), cr = Math.max(0, Math.min(1, r));
		float ct = Math.max(0, Math.min(1, t)), cb = Math.max(0, Math.min(1, b));
		if (r != l) {
			rt.left = x1 + (cl - l) / (r - l) * (x2 - x1);
			rt.right = x1 + (cr - l) / (r - l) * (x2 - x1);
		}
		if (b != t) {
			rt.top = y1 + (ct - t) / (b - t) * (y2 - y1);
			rt.bottom = y1 + (cb - t) / (b - t) * (y2 - y1);
		}
		suv.set(cl, ct, cr, cb);
	}

	////////////////////////////////////////////////
	// byte buffers, little-endian as pt

	public static int buf2int(byte[] buf, int pos) {
		return pt.buf2int(buf, pos);
	}

	public static short buf2short(byte[] buf, int pos) {
		return pt.buf2short(buf, pos);
	}

	public static float buf2float(byte[] buf, int pos) {
		return pt.buf2float(buf, pos);
	}

	public static long buf2long(byte[] buf, int pos) {
		return pt.buf2long(buf, pos);
	}

	public static String ubuf2string(byte[] buf, int pos, int strlen) {
		return pt.ubuf2string(buf, pos, strlen);
	}

	public static int int2bufc(int d, byte[] buf, int pos) {
		return pt.int2bufc(d, buf, pos);
	}

	public static int short2bufc(short d, byte[] buf, int pos) {
		return pt.short2bufc(d, buf, pos);
	}

	public static int float2bufc(float f, byte[] buf, int pos) {
		return pt.float2bufc(f, buf, pos);
	}

	public static int long2buf(long d, byte[] buf, int pos) {
		return pt.long2buf(d, buf, pos);
	}

	public static int string2buf(String str, byte[] buf, int pos, int len) {
		return pt.string2buf(str, buf, pos, len);
	}
}
