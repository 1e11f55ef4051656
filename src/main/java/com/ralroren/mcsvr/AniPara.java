/*
 * Holds the animation parameter records that travel as "key=value;" text through UDPHelper.
 * createAniPara reads the "atype" key and builds the matching TAniPara subclass, whose parse fills
 * its fields and sets state to emParaOk or emParaError; makepara writes the fields back as text.
 * newPara copies a record through assign, and resize and move adapt stored sizes and positions to
 * a new canvas. add and mul combine records of the same type field by field.
 */
package com.ralroren.mcsvr;

import android.graphics.PointF;

public class AniPara
{
	//动画类型
	public final static int apara_Null = 1;
	public final static int apara_QiuQian = 1;
	public final static int apara_Seal = 2;
	public final static int apara_Shape = 3;
	public final static int apara_Roam = 4;

    /**
     * Dispatches on the parsed "atype" value and lets the chosen subclass parse the same string;
     * any atype without a branch here, including apara_Roam, returns null. The result can still
     * have state emParaError, so callers should check isParaOk.
     */
    static public TAniPara createAniPara(String ss)
    {
        int atype = UDPHelper.getInt(ss, "atype");
        if (atype == apara_Seal) {
            TParaSeal aa = new TParaSeal();
            aa.parse(ss);
            return aa;
        } else if (atype == apara_Shape) {
            TParaShape aa = new TParaShape();
            aa.parse(ss);
            return aa;
        } else if (atype == apara_QiuQian) {
            TParaQiuQian aa = new TParaQiuQian();
            aa.parse(ss);
            return aa;
        }
        return null;
    }

    /**
     * Builds a fresh record of the same subclass and copies the fields into it with assign. Only
     * the Seal and Shape types are handled; any other type returns null.
     */
    static public TAniPara newPara(TAniPara para)
    {
        if (para.apara_type == apara_Seal) {
            TParaSeal ret = new TParaSeal();
            ret.assign(para);
            return ret;
        }
        if (para.apara_type == apara_Shape) {
            TParaShape ret = new TParaShape();
            ret.assign(para);
            return ret;
        }
        return null;
    }

    /**
     * Parse outcome kept in TAniPara.state: emParaNull until parse runs, then emParaOk or
     * emParaError.
     */
    static enum AparaState
    {
        emParaNull,
        emParaOk,
        emParaError
    }

    /**
     * Base record whose methods do nothing or return empty or false, so a caller can invoke any of
     * them on any subclass. Each subclass overrides only the operations its fields support.
     */
    static public class TAniPara
    {
        int apara_type;
        AparaState state;

        public TAniPara() {
            apara_type = apara_Null;
            state = AparaState.emParaNull;
        }

        public boolean isParaOk() {
            return state==AparaState.emParaOk;
        }

        public String makepara() {
            return "";
        }

        public void assign(TAniPara para) {}
        public boolean parse(String para) {
            return false;
        }

        /**
         * add and mul are meant to be called on records of the same subclass; the overrides ignore
         * a null or mismatched argument.
         */
        public void add(TAniPara para){}
        public void mul(float ff){}
        /**
         * ksw and wkh are horizontal and vertical scale factors, applied to positions and speeds;
         * kk is a single factor applied to sizes; mcv, when it has a new size, lets a subclass map
         * a point through McBoxMgr instead of scaling it.
         */
        public void resize(float ksw, float wkh, float kk, McvObj mcv) {
        }
        public void move (float off_x, float off_y) { }
    }

    static public class TParaQiuQian extends TAniPara
    {
        int TF;
        float a;
        float a2;
        int TA;
        float x0;
        float y0;
        float u0;
        float v0;
        float t0;
        float linewidth;
        int linecolor;

        /**
         * Defaults apply until parse runs; x0 and y0 are not set here, so they keep the Java
         * default of 0.
         */
        public TParaQiuQian() {
            super();
            apara_type = apara_QiuQian;
            TF = 60;
            a = 30;
            a2 = 0;
            TA = 0;
            u0 = 0.5f;
            v0 = 0.0f;
            t0 = 0;
            linewidth = 0;
            linecolor = 0xffffff;///线条颜色
        }

        /**
         * A TF of 0 marks the string as invalid: the method returns false before reading any other
         * key, so the remaining fields keep their previous values.
         */
        public boolean parse(String pp) {
            apara_type = apara_QiuQian;
            TF = UDPHelper.getInt(pp,"TF");
            if(TF==0) {
                state = AparaState.emParaError;
                return false;
            }
            a = UDPHelper.getFloat(pp,"a");
            a2 = UDPHelper.getFloat(pp,"a2");
            TA = UDPHelper.getInt(pp,"TA");

            x0 = UDPHelper.getFloat(pp,"x0");
            y0 = UDPHelper.getFloat(pp,"y0");
            u0 = UDPHelper.getFloat(pp,"u0");
            v0 = UDPHelper.getFloat(pp,"v0");
            t0 = UDPHelper.getFloat(pp,"t0");
            linewidth = UDPHelper.getInt(pp,"linewidth");
            linecolor = UDPHelper.getColor(pp,"linecolor");
            state = AparaState.emParaOk;
            return true;
        }

        /**
         * With a canvas that has a new size, the point (x0, y0) is mapped from boxsize3 to
         * mNewSize by McBoxMgr.getMcvPos. Otherwise each coordinate is scaled on its own axis, for
         * example x0 = 100 with ksw = 1.5 becomes 150.
         */
        public void resize(float ksw, float wkh, float kk,McvObj mcv) {
            if(mcv!=null && mcv.getMcv().mNewSize!=null) {
                PointF pp = new PointF(x0,y0);
                McBoxMgr.getMcvPos(pp,mcv.getMcv().boxsize3,mcv.getMcv().mNewSize, 0);
                x0 = pp.x;
                y0 = pp.y;
            }
            else {
                x0 *= ksw;
                y0 *= wkh;
            }
        }

        /**
         * Most floats are written with no decimals, so a value such as x0 = 12.6 is written as
         * "x0=13" and reads back rounded; u0 and v0 keep two decimals. linecolor is written as
         * eight hex digits after '#'.
         */
        public String makepara() {
            return String.format("TF=%d;a=%.0f;a2=%.0f;TA=%d;x0=%.0f;y0=%.0f;u0=%.2f;v0=%.2f;t0=%.0f;linewidth=%.0f;linecolor=#%08X",
                TF,a,a2,TA,x0,y0,u0,v0,t0,linewidth,linecolor);
        }

        /**
         * Copies nothing unless the argument has the same apara_type, which is what makes the cast
         * below succeed.
         */
        public void assign(TAniPara para)
        {
            if (para == null || para.apara_type != apara_type)
                return;
            TParaQiuQian aa = (TParaQiuQian)para;
            TF = aa.TF;
            a = aa.a;
            a2 = aa.a2;
            TA = aa.TA;
            x0 = aa.x0;
            y0 = aa.y0;
            u0 = aa.u0;
            v0 = aa.v0;
            t0 = aa.t0;
            linewidth = aa.linewidth;
            linecolor = aa.linecolor;
        }
    };

	static public class TParaSeal extends TAniPara
	{
		float r1;			//内圆半径
		float start;		//开始角度
		float arc;			//转动角度
		int centermode;		//中心对齐方式, 0表示图章圆心位于曲线中心, 1表示大图圆心位于曲线中心
		int pathcolor;		//轨迹颜色
		float pathwidth;	//轨迹宽度
		float rotspeed;		//旋转速率;旋转频率变化系数
		String speedvar;    ///速度函数..
		
		float mRotAngle;
		
		public TParaSeal() {
			super();
			apara_type = apara_Seal;
		}

		/**
		 * Rejects any string whose atype is not apara_Seal and leaves the fields unchanged in that
		 * case.
		 */
		public boolean parse(String pp) {
            int atype = UDPHelper.getInt(pp,"atype");
            if(atype!=apara_Seal) {
            	state = AparaState.emParaError;
                return false;
            }
            apara_type = atype;
            r1 = UDPHelper.getFloat(pp,"r1");
            start = UDPHelper.getFloat(pp,"start");
            // When the string has no "arc" key, the turn defaults to a full 360 degrees.
            if(UDPHelper.checkKey(pp,"arc"))
                arc = UDPHelper.getFloat(pp,"arc");
            else arc = 360;
            centermode = UDPHelper.getInt(pp,"center");
            pathcolor = UDPHelper.getColor(pp,"pathcolor");
            pathwidth = UDPHelper.getFloat(pp,"pathwidth");
            rotspeed = UDPHelper.getFloat(pp,"rotspeed");
            speedvar = UDPHelper.getValue(pp,"speedvar");
            state = AparaState.emParaOk;
            return true;
        }

        /**
         * r1 is written as a whole number and the two angles with two decimals; the remaining keys
         * are appended through UDPHelper so their format matches what parse reads.
         */
        @Override
        public String makepara() {
            String ss = String.format("atype=%d;r1=%.0f;start=%.2f;arc=%.2f;center=%d;",
                    apara_type,r1,start,arc,centermode);
            ss = UDPHelper.putColor(ss,"pathcolor", pathcolor);
            ss = UDPHelper.putFloat(ss,"pathwidth", pathwidth);
            ss = UDPHelper.putFloat(ss,"rotspeed", rotspeed);
            ss = UDPHelper.putString(ss,"speedvar", speedvar);
            return ss;
        }

        /**
         * Only the sizes scale, by kk; the angles and rotation speed do not depend on canvas size.
         */
        @Override
        public void resize(float ksw, float wkh, float kk,McvObj mcv) {
            r1 *= kk;
            pathwidth *= kk;
        }

        
        @Override
        public void assign(TAniPara para) {
        	if(para==null || para.apara_type!=apara_type) return;
        	TParaSeal p = (TParaSeal)para;
        	state = para.state;
        	r1    = p.r1;
        	start  = p.start;
        	arc   = p.arc;
            centermode = p.centermode;
            pathcolor     = p.pathcolor;
            pathwidth     = p.pathwidth;
            rotspeed = p.rotspeed;
            speedvar   = p.speedvar;
        }

        /**
         * Scales r1, the two angles, rotspeed and pathcolor through DrawUtils.MulColor; pathwidth,
         * centermode and speedvar are left as they are. Together with add this allows a weighted
         * sum of two records, for example a.mul(0.5f) followed by a.add(b).
         */
        public void mul(float k) {
            r1 *= k;
            start *= k;
            arc *= k;
            pathcolor = DrawUtils.MulColor(pathcolor, k, true);
            rotspeed *= k;
        }

        /**
         * Adds the numeric fields of a same-type record and mixes the colors through
         * DrawUtils.AddColor; the other fields are kept.
         */
        public void add(TAniPara para) {
            if(para==null || para.apara_type!= apara_type) return;
            TParaSeal aa = (TParaSeal)para;
            r1 += aa.r1;
            start += aa.start;
            arc += aa.arc;
            rotspeed += aa.rotspeed;
            pathcolor = DrawUtils.AddColor(pathcolor, aa.pathcolor);
        }
	}
	
	static public class TParaShape extends TAniPara
	{
		float f1, f2, f3, f4;
        int bordercolor;
        float borderwidth;

        /**
         * Record whether the border keys were present in the parsed string, so toString writes
         * only those keys back.
         */
        boolean isBorderColor;
        boolean isBorderWidth;
		public TParaShape(){
			apara_type = apara_Shape;
            isBorderColor = false;
            isBorderWidth = false;
		}

		
		public void assign(TAniPara para)
		{
			if(para==null || para.apara_type!=apara_type) return;
			TParaShape aa = (TParaShape)para;
			f1 = aa.f1;
			f2 = aa.f2;
			f3 = aa.f3;
			f4 = aa.f4;

            isBorderWidth = aa.isBorderWidth;
            borderwidth = aa.borderwidth;
            isBorderColor = aa.isBorderColor;
            bordercolor = aa.bordercolor;
		}

		/**
		 * On a wrong atype the method returns false before touching f1..f4. borderwidth is read as
		 * an integer, and a missing border key leaves its flag and value as they were.
		 */
		public boolean parse(String ss)
		{
			int atype = UDPHelper.getInt(ss, "atype");
			if(atype!=apara_Shape) {
				state = AparaState.emParaError;
				return false;
			}
			f1 = UDPHelper.getFloat(ss, "f1");
			f2 = UDPHelper.getFloat(ss, "f2");
			f3 = UDPHelper.getFloat(ss, "f3");
			f4 = UDPHelper.getFloat(ss, "f4");

            if(UDPHelper.checkKey(ss,"bordercolor")) {
                isBorderColor = true;
                bordercolor = UDPHelper.getColor(ss,"bordercolor");
            }
            if(UDPHelper.checkKey(ss,"borderwidth")) {
                isBorderWidth = true;
                borderwidth = UDPHelper.getInt(ss,"borderwidth");
            }

			state = AparaState.emParaOk;
			return true;
		}

        /**
         * Builds the field text with toString and adds the atype key through UDPHelper.putInt, so
         * the output can be passed back to createAniPara.
         */
        @Override
        public String makepara() {
            return UDPHelper.putInt(toString(), "atype", apara_type);
        }

        @Override
        public String toString() {
            // %f writes six decimals, so f1..f4 survive a round trip more closely than the rounded
            // fields of the other records.
            String ss = String.format("f1=%f;f2=%f;f3=%f;f4=%f;",f1,f2,f3,f4);
            if(isBorderColor)
                ss = UDPHelper.putColor(ss, "bordercolor", bordercolor);
            if(isBorderWidth)
                ss = UDPHelper.putFloat(ss,"borderwidth", borderwidth);
            return ss;
        }

        @Override
        public void resize(float ksw, float wkh, float kk,McvObj mcv) {
            f1 *= kk;
            f2 *= kk;
            f3 *= kk;
            f4 *= kk;
        }

        /**
         * Scales the four shape values, the border width and, through DrawUtils.MulColor, the
         * border color; the presence flags are not changed.
         */
        public void mul(float k) {
            f1 *= k;
            f2 *= k;
            f3 *= k;
            f4 *= k;

            bordercolor = DrawUtils.MulColor(bordercolor, k, true);
            borderwidth *= k;
        }

        public void add(TAniPara para)
        {
            if(para==null || para.apara_type!=apara_type) return;
            TParaShape aa = (TParaShape)para;
            f1 += aa.f1;
            f2 += aa.f2;
            f3 += aa.f3;
            f4 += aa.f4;

            bordercolor = DrawUtils.AddColor(bordercolor, aa.bordercolor);
            borderwidth += aa.borderwidth;
        }

	}

    /**
     * Carries a movement speed, a time value dt and an optional target rectangle; range stays null
     * unless the string names one.
     */
    static public class TParaRoma extends TAniPara
    {
        float speed;
        float dt;
        TGtRect range;

        public TParaRoma() {
            super();
            apara_type = apara_Roam;
            speed = 2;
            dt = 5;
            range = null;
        }

        /**
         * Always reports success; a missing speed or dt key gives whatever UDPHelper returns for
         * it rather than the constructor defaults.
         */
        @Override
        public boolean parse(String pp) {
            apara_type = apara_Roam;
            speed = UDPHelper.getFloat(pp,"speed");
            dt = UDPHelper.getFloat(pp,"dt");
            // "destrange" takes precedence over "range"
            if(UDPHelper.checkKey(pp,"destrange"))
                range = UDPHelper.getRect(pp,"destrange",true);
            else if(UDPHelper.checkKey(pp,"range"))
                range = UDPHelper.getRect(pp,"range",true);
            state = AparaState.emParaOk;
            return true;
        }

        /**
         * Speed follows the vertical factor wkh only; the rectangle is scaled on both axes.
         */
        @Override
        public void resize(float ksw, float wkh, float kk,McvObj mcv) {
            speed *= wkh;
            if(range!=null)
                range.mul(ksw, wkh);
        }

        @Override
        public void move(float off_x, float off_y) {
            if(range!=null)
                range.move(off_x, off_y);
        }

        /**
         * The rectangle is written as left, top, width and height with no decimals and no trailing
         * ';'.
         */
        @Override
        public String makepara() {
            String ss = String.format("speed=%.1f;dt=%.1f;", speed, dt);
            if(range!=null)
                ss += String.format("range=%.0f,%.0f,%.0f,%.0f",
                        range.left, range.top, range.width(), range.height());
            return ss;
        }

        /**
         * Copies only speed; dt and range keep their current values.
         */
        @Override
        public void assign(TAniPara para) {
            if(para==null || para.apara_type!=apara_type) return;
            speed = ((TParaRoma)para).speed;
        }
    }

}
