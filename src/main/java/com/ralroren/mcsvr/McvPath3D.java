/*
 * Builds a 3D motion path from a list of segments (a start point, straight lines, quadratic Bézier
 * curves and circular arcs) and maps a progress value in 0..1, or a clock time, to a position on
 * that path. Segments are appended by moveTo, lineTo, bezierTo, circle and archTo, or parsed from
 * parameter strings by add, and each append marks the path changed. prepare runs lazily from
 * getLength, getProgressByLength and getPosByProgress: it relinks every segment's from point,
 * splits chained Béziers and recomputes cumulative lengths and, for timed paths, the period.
 * setTime converts elapsed ticks into mProgress according to repeatMode, and getPosByProgress
 * finds the segment that covers a progress value and delegates to its getPosByLen. The checkeye
 * variants move the points toward the camera and then set mIsResizeEye so that later calls return
 * early.
 */
package com.ralroren.mcsvr;

import java.util.ArrayList;

public class McvPath3D {
    String name = ""; //动作的名称
    boolean isCW = false; //是否逆流
    /**
     * When zero, checkeye1 and checkeye2 use the absolute distance near instead, with a 0.5 floor.
     * Otherwise checkeye1 puts the base point at the farthest distance times (1 - near_weight)
     * from the eye, and checkeye2 moves near_weight of the way from the far point to the eye.
     */
    float near_weight = 0.0f;  //近点到实际视点的距离，相对于(视点到外圆)距离*该权重
    float near = 0;  //摄像头至少离开多远，近点到眼睛的最小距离

    long beginTick = 0; //设置的时间
    /**
     * In timed mode calcLength overwrites this with the sum of every segment's movetime, delay1
     * and delay2. A value of 0 makes setTime pin progress to 0.
     */
    long period = 1000; //整个动画的时长(毫秒)
    /**
     * Mode 1 makes setTime leave mProgress unchanged outside 0..period and makes getPosByProgress
     * reject values outside 0..1. Any mode other than 0 or 2 gets no wrapping or clamping.
     */
    int repeatMode = 0; //重复模式：0正常重复,1只播放一次,2夹在极端时刻
    protected float mProgress = 0; //当前进度: 0-1
    protected long mCurTick = 0; //当前时间点: 毫秒
    protected boolean mIsClosed = false; //是否闭环的
    protected int mItemIndex = -1; //当前动画所在的段落.

    /**
     * add sets this to true as soon as any segment carries a nonzero movetime, delay1 or delay2.
     * calcProgress then walks the per-segment timings instead of dividing time linearly.
     */
    protected boolean isTick = false; //是否用指定时间来实现
    /**
     * When non-empty, element 0 is the start point, because moveTo clears the list and the other
     * builders refuse to append to an empty list.
     */
    ArrayList<PathInfo> pathlist = new ArrayList<PathInfo>(); //路径轨迹列表,数据全部用PathInfo,各种轨迹放到一个链表里.
    float length = 0; //全部长度

    /**
     * checkeye dispatches on this value: 1, 2 and 3 select checkeye1, checkeye2 and checkeye3, and
     * any other value does nothing.
     */
    int toeye = 0;//1,2,3: 将轨迹调到眼前的方式, 0不调整
    /**
     * Dirty flag: set by every successful append and by the checkeye variants, cleared by prepare
     * before it recomputes.
     */
    private boolean mIsChanged = false;

    /**
     * mLastAction and mLastIndex hold the action and segment index of the most recent successful
     * getPosByProgress lookup, including the probes made by getDirT.
     */
    String mLastAction = "";
    int mLastIndex = -1;
    boolean mIsResizeEye = false; //是否已调到眼前

    /**
     * Leaves length, period and isTick as they are; they are only recomputed after a later append
     * marks the path changed.
     */
    public void clear(){
        pathlist.clear();
        mLastIndex = -1;
        mLastAction = "";
    }
    /**
     * Always starts a new path by clearing the list first, so a path holds at most one start
     * point, at index 0.
     */
    public PathInfo moveTo(TGtPos p) {
        clear();
        McvPathMoveTo s = new McvPathMoveTo(this,pathlist.size());
        s.type = PathType.emStartPoint;
        // A copy is needed because trans, checkBezier and checkeye3 modify p in place, which would
        // otherwise alter the caller's object.
        s.p = new TGtPos(p);  //必须这样, 不能 s.p = p;
        pathlist.add(s);
        checkClosed();
        mIsChanged = true;
        return s;

    }
    public PathInfo lineTo(TGtPos p){
        // Without a start point there is nothing to draw from, so null is returned and the list is
        // left unchanged.
        if(pathlist.size()==0) return null;
        McvPathLine s = new McvPathLine(this,pathlist.size());
        s.type = PathType.emLineTo;
        s.p = new TGtPos(p);  //必须这样, 不能 s.p = p;
        // p0 keeps the as-built endpoint so that restorePos0 can undo the camera adjustments.
        s.p0 = new TGtPos(p);  //必须这样, 不能 s.p = p;
        pathlist.add(s);
        checkClosed();
        mIsChanged = true;
        return s;

    }
    /**
     * Quadratic curve from the previous endpoint through the control point cp to p; getPosByRatio
     * evaluates it.
     */
    public PathInfo bezierTo(TGtPos p,TGtPos cp) {
        if (pathlist.size() == 0) return null;
        McvPathBezier s = new McvPathBezier(this,pathlist.size());
        s.type = PathType.emBezierTo;
        s.p = new TGtPos(p);  //必须这样, 不能 s.p = p;
        s.cp = new TGtPos(cp);
        pathlist.add(s);
        checkClosed();
        mIsChanged = true;
        return s;
    }
    /**
     * Leaves cp null. If another segment follows, checkBezier later turns p into the control point
     * and ends the curve at the midpoint to the next endpoint; a trailing curve without cp is
     * drawn as a straight line.
     */
    public PathInfo bezierTo(TGtPos p){
        if(pathlist.size()==0) return null;
        McvPathBezier s = new McvPathBezier(this,pathlist.size());
        s.type = PathType.emBezierTo;
        s.p = new TGtPos(p);  //必须这样, 不能 s.p = p;
        s.p0 = new TGtPos(p);  //必须这样, 不能 s.p0 = p;
        s.cp = null;
        s.index = pathlist.size();

        pathlist.add(s);
        checkClosed();
        mIsChanged = true;
        return s;
    }
    /**
     * Derives a control point from a bend angle in degrees and delegates to bezierTo(p, cp). The
     * control point lies at the chord midpoint, pushed along vs (from cross3d of the unit chord
     * direction and up_normal), scaled by half the chord over tan(angle/2).
     */
    public PathInfo bezierTo(TGtPos p,float angle){    //角度, 单位是度
        if(pathlist.size()==0) return null;
        PathInfo s0 = pathlist.get(pathlist.size()-1);
        TGtPos beginp = s0.p;
        sm.beginGetP();
        TGtPos cntp = sm.getP();
        TGtPos vt = sm.getP();
        vt.set(p);
        vt.sub(beginp);
        float len = vt.length();
        // A zero-length chord gives no direction, so null is returned; endGetP still runs so that
        // every beginGetP stays matched.
        if(len<=0){ sm.endGetP(); return null; }
        vt.mul(1/len);

        float angle2 = sm.a2r(angle);
        TGtPos up_normal = sm.getP();
        up_normal.set(0,1,0);
        // A negative angle uses its magnitude but flips up_normal to -Y, which puts the control
        // point on the opposite side of the chord.
        if(angle2<0) {
            angle2 = -angle2;
            up_normal.set(0,-1,0);
        }

        TGtPos vs = sm.getP();
        sm.cross3d(vs,vt,up_normal);

        TGtPos mid = sm.getP();
        sm.lerp(beginp,p,0.5f,mid);
        float ds = len/2;

        // Example: chord 4 at 90 degrees gives ds = 2/tan(45°) = 2, and at 60 degrees gives
        // 2/tan(30°) ≈ 3.46, so smaller angles push the control point farther out. At 180 degrees
        // ds is near 0 and the curve is almost straight.
        ds /= (float)Math.tan(angle2/2);
        vs.mul(ds);
        cntp.set(mid);
        cntp.add(vs);

        sm.endGetP();
        return bezierTo(p,cntp);
    }
    /**
     * Full 360-degree loop about axis direction that starts and ends at the previous endpoint. The
     * radius is the distance from center to that endpoint, so after a lone moveTo the path counts
     * as closed.
     */
    public PathInfo circle(TGtPos center,TGtPos direction){
        if(pathlist.size()==0) return null;
        PathInfo s0 = pathlist.get(pathlist.size()-1);
        McvPathArchTo s = new McvPathArchTo(this,pathlist.size());
        s.from = s0.p;
        s.type = PathType.emArchTo;
        s.p = new TGtPos(s.from);  //必须这样, 不能 s.p = p;
        s.p0 = new TGtPos(s.p);
        // PathInfo also declares an axis field, but s is typed McvPathArchTo, so this writes the
        // subclass field that trans and sm.rot read.
        s.axis = new TGtPos(direction);
        s.axis.normalize();
        float rr = sm.getLength(center,s.p);
        s.angle = 360;
        s.center = new TGtPos(center);
        s.r = rr;

        pathlist.add(s);
        checkClosed();
        mIsChanged = true;
        return s;
    }
    /**
     * Arc to p with a given radius. The center sits on the perpendicular through the chord
     * midpoint at distance sqrt(rr² - l²), where l is half the chord, and the sweep is
     * 2·asin(l/rr). isLong moves the center to the other side and uses 360 minus that sweep.
     */
    public PathInfo archTo(TGtPos p,float rr,TGtPos direction,boolean isLong){
        if(pathlist.size()==0) return null;
        PathInfo s0 = pathlist.get(pathlist.size()-1);
        McvPathArchTo s = new McvPathArchTo(this,pathlist.size());
        s.from = s0.p;
        s.type = PathType.emArchTo;
        s.p = new TGtPos(p);  //必须这样, 不能 s.p = p;
        s.p0 = new TGtPos(p);  //必须这样, 不能 s.p = p;
        s.axis = new TGtPos(direction);
        s.axis.normalize();
        float p1p2 = sm.getLength(s.from,s.p);
        // Coincident endpoints produce a zero-radius arc centred on p; calcLength gives it length
        // 0.
        if(p1p2==0){
            s.r = 0; //半径0 等效于 move
            s.center = new TGtPos(s.p);
            pathlist.add(s);
            return s;
        }
        float l = p1p2/2;
        // The clamp keeps sqrt(rr*rr - l*l) real and asin(l/rr) within its domain. A radius
        // smaller than half the chord becomes exactly a half-circle.
        if(rr<l){
            rr = l;  //修正半径至少要大于一半的
        }
        sm.beginGetP();
        TGtPos rot = sm.getP();
        TGtPos chord = sm.getP();
        chord.set(s.p);
        chord.sub(s.from);
        sm.lerp(s.from,s.p,0.5f,rot); //中点坐标
        TGtPos dr = sm.getP();
        sm.cross3d(dr,s.axis,chord);
        dr.normalize();
        if(isLong){ //是否取长边
            dr.mul(-1); //取反
        }

        dr.mul( (float)Math.sqrt(rr*rr-l*l) );
        TGtPos cntp = sm.getP();
        cntp.set(rot);
        cntp.add(dr);

        // Example: chord 2 (l = 1) with rr = 2 gives a center offset of sqrt(3) ≈ 1.732 and a =
        // 2·asin(0.5) = 60 degrees, or 300 degrees with isLong. rr = 1 gives offset 0 and 180
        // degrees.
        float a = (float) Math.asin(l / rr) * 2;
        a = sm.r2a(a);
        if(isLong){
            a = 360-a;
        }
        s.center = new TGtPos(cntp);
        s.angle = a;
        sm.endGetP();

        s.index = pathlist.size();
        pathlist.add(s);
        checkClosed();
        mIsChanged = true;
        return s;
    }

    /**
     * The radius comes from half the chord over the sine of half the angle. Angles above 180
     * use 360 minus the angle. Example: chord 2 at 90 degrees gives r = 1/sin(45), about 1.414. The
     * requested angle is stored as the sweep.
     */
    public PathInfo archTo(TGtPos p,float angle,TGtPos direction){    //角度, 单位是度
        if(pathlist.size()==0) return null;
        PathInfo s0 = pathlist.get(pathlist.size()-1);
        float angle2 = sm.a2r(angle);
        McvPathArchTo s = new McvPathArchTo(this,pathlist.size());
        s.from = s0.p;
        s.type = PathType.emArchTo;
        s.p = new TGtPos(p);  //必须这样, 不能 s.p = p;
        s.p0 = new TGtPos(p);  //必须这样, 不能 s.p = p;
        s.axis = new TGtPos(direction);
        s.axis.normalize();
        float p1p2 = sm.getLength(s.from,s.p);
        if(p1p2==0){
            s.r = 0; //半径0 等效于 move
            s.center = new TGtPos(s.p);
            pathlist.add(s);
            return s;
        }
        // Unlike the radius variant, the sweep stored below is the requested angle itself; the
        // radius is derived from it.
        float l = p1p2/2; //半径至少要大于的一半
        float r;
        if(angle<=180)
            r = (float)(l/Math.sin(angle2/2) ); //计算半径,正弦对应的
        else
            r = (float)(l/Math.sin((2* (float)Math.PI-angle2)/2) ); //计算半径,正弦对应的  2*PI-angle2
        // For angles strictly between 0 and 360 the sine is at most 1, so r is already at least l.
        // The clamp matters only when the sine turns negative, for example at 400 degrees, where r
        // would come out negative.
        if(r<l) r=l; //修正半径至少要大于一半的

        sm.beginGetP();
        TGtPos rot = sm.getP();
        TGtPos chord = sm.getP();
        chord.set(s.p);
        chord.sub(s.from);
        sm.lerp(s.from,s.p,0.5f,rot); //中点坐标

        TGtPos dr = sm.getP();
        sm.cross3d(dr,s.axis,chord);
        dr.normalize();
        // Above 180 degrees the arc covers the long side, so the center is flipped across the
        // chord, matching isLong in the radius variant.
        if(angle>180) dr.mul(-1); //长边, 圆心在另一侧
        dr.mul((float) Math.sqrt(r*r-l*l));
        TGtPos cntp = sm.getP();
        cntp.set(rot);
        cntp.add(dr);

        s.center = new TGtPos(cntp);
        s.angle = angle;
        sm.endGetP();
        s.index = pathlist.size();
        pathlist.add(s);
        checkClosed();
        mIsChanged = true;
        return s;
    }
    /**
     * Calls prepare first, so the result reflects any appends or eye adjustments made since the
     * last computation.
     */
    public float getLength(){
        prepare();
        return length;
    }
    /**
     * Accumulates each segment's startLength and the total. Example: a start point plus lines of 3
     * and 5 give start offsets 0, 0 and 3 and a total length of 8.
     */
    protected void calcLength(){
        float listLength=0;
        for(int i=0;i<pathlist.size();i++){
            pathlist.get(i).startLength=listLength;
            listLength +=  pathlist.get(i).calcLength(); //累积每段的长度
        }
        length = listLength;

        if(isTick){ //生成一份精确的动画时间.
            int t=0;
            double v;  //每毫秒的速度
            if(period==0){
                v = length/10000; //10秒慢速.
            }else{
                v = length/period;
            }
            for(int i=0;i<pathlist.size();i++){
                PathInfo s = pathlist.get(i);
                // An explicit movetime from add is kept, and zero-length segments such as the
                // start point stay at 0. Durations assigned here stay in the segments, so later
                // recalculations reuse them.
                if(s.movetime==0&&s.length>0){
                    s.movetime = (int)(s.length/v +0.5);
                }
                t += s.movetime + s.delay1 + s.delay2;
            }
            // The period becomes the summed durations including delays, which is what calcProgress
            // walks through.
            period = t;
        }

    }
    /**
     * Example: 2 on a path of total length 8 gives 0.25; a path of length 0 always gives 0.
     */
    public float getProgressByLength(float len){
        prepare();
        if(length>0){
            return len / length;
        }
        return 0;
    }
    public String getAction(){
        return mLastAction;
    }
    public int getItemIndex(){
        return mLastIndex;
    }

    //根据百分比,获得位置
    public boolean getPosByProgress(float len,TGtPos pos) {
        mLastAction = "";
        prepare();
        if (repeatMode == 0) {
            if (len >= 0) len -= (int) len; //所有都是一个圈，根据百分比。小于0的自动+1. 如负1 变成0 , 负1.5变成0.5
            else len = len -(int)len + 1; //负1.3  变成 -0.3 +1 =  0.7
        } else if(repeatMode==2) {
            if (len < 0) len = 0;
            if (len > 1.0f) len = 1.0f;
        }
        if (len < 0 || len > 1) return false; //超出 0-1 无值
        if(pathlist.size()==0) return false;
        if(len==0) {
            pos.set(pathlist.get(0).p);
            mLastIndex = 0;
            mLastAction = pathlist.get(0).action;
            return true;
        }
        if(len==1) {
            pos.set(pathlist.get(pathlist.size()-1).p);
            mLastIndex = pathlist.size()-1;
            mLastAction = pathlist.get(pathlist.size()-1).action;
            return true;
        }
        // A path whose segments all have length 0 has no position between its ends.
        if (length==0) return false;  // 0的长度
        float xlen = len*length; //这个百分比对应的长度
        float listLength=0;
        // Finds the first segment whose cumulative end reaches xlen and passes it the offset
        // inside that segment. Example: segment lengths 0, 3 and 5 at progress 0.5 give xlen 4,
        // which falls in the third segment at local length 1.
        for (int i=0;i<pathlist.size();i++){
            PathInfo s = pathlist.get(i);
            if(s.length + listLength >= xlen){
                boolean rr = s.getPosByLen(xlen -s.startLength ,pos);
                mLastIndex = i;
                mLastAction = s.action;
                return rr;
            }
            listLength +=  s.length; //累积每段的长度
        }
        return false;
    }
    /**
     * Stores the absolute tick, then works with the time elapsed since beginTick. Example in mode
     * 0: period 5000 and 12000 elapsed give t = 2000 and calcProgress(2000).
     */
    public void setTime(long t){

        mCurTick = t;
        t -= beginTick; //前进的时间即逝去的时间
        if(period==0){
            mProgress = 0;
            return;
        }
        if(repeatMode==0){
            t = t % period;
            if(t<0) t += period; //等于负1,负2 , 负就加上间隔. 如 负1，加上5 ,得到 4.
            mProgress = calcProgress(t);
        }else if(repeatMode==2){
            if(t<0) mProgress = 0;
            else if(t>period) mProgress = 1;
            else mProgress = calcProgress(t);
        }else if(repeatMode==1){  //只一次型
            // Mode 1 returns outside the playing window without touching mProgress, so the last
            // computed progress stays in place.
            if(t<0) return;
            if(t>period) return;
            mProgress = calcProgress(t);
        }
    }

    //根据时间来计算进度
    private float calcProgress(long time){

        if(length==0)return 0; //长度为0这里也为0
        if(time==19000){
            sa.dbg();
        }
        int t = (int)time;
        // Clamping keeps t inside 0..period before the int cast is used in comparisons.
        if(t<0) t = 0;
        if(t>period) t=(int) period;
        if(!isTick){  //如果不是时间型的, 则用时间来实现进度(不论什么时间)
            return(float)t/period;
        }
        int pretime=0;
        int movetime=0;
        PathInfo s = null;
        int i=0;
        for(i=0;i<pathlist.size();i++){
            s = pathlist.get(i);
            movetime = s.delay1+s.delay2+s.movetime+pretime;
            if(movetime>=t) break;
            pretime = movetime;
        }
        // Reached only when t lies beyond every segment's accumulated time.
        if(i>=pathlist.size()) return 0; //没有找到所在的段
        t -= pretime;
        float progress = 0;
        // Example: pretime 1000, delay1 200, movetime 600 and t = 1500 give a local t of 500 and
        // progress (500 - 200)/600 = 0.5. Before delay1 ends the progress stays 0. A segment with
        // movetime 0 jumps straight to 1 once delay1 has passed.
        if(t>s.delay1&&t<=s.delay1+s.movetime){
            progress = (float)(t-s.delay1)/s.movetime;
        }else if(t>s.delay1+s.movetime){
            progress = 1;
        }
        // Maps the segment-local fraction to a fraction of the whole length, so the progress stays
        // consistent with getPosByProgress.
        return (progress*s.length + s.startLength)/length;
    }

    public long getTime(){
        return  mCurTick;
    }
    public float getProgress(){
        return mProgress;
    }

    /**
     * The path counts as closed only when getlen between the last and first endpoints returns
     * exactly 0; no tolerance is applied.
     */
    public boolean checkClosed(){
        if(pathlist.size()==0) {
            mIsClosed = false;
        }else {
            if (pathlist.size() == 1) { //只一个点
                mIsClosed = false;
            } else if (pathlist.get(pathlist.size() - 1).p.getlen(pathlist.get(0).p) == 0) {
                mIsClosed = true;
            } else {
                mIsClosed = false;
            }
        }
        return  mIsClosed;
    }

    /**
     * Builds one segment from a key/value parameter string read through UDPHelper. "type" picks
     * the builder, and missing required keys or an unknown type return false. Note that "moveto"
     * clears the whole path. The timing, eye and action settings are applied only when a segment
     * was actually created.
     */
    public boolean add(String spara,String action ){
        String type = UDPHelper.getValue(spara,"type");
        if(type.length()==0)  return false;
        TGtPos p = UDPHelper.getGtPos(spara,"pos");
        PathInfo path = null;
        if(type.equals("moveto")){
            if(p==null) return false;
            path = moveTo(p);
        }else if(type.equals("lineto")){
            if(p==null) return false;
            path = lineTo(p);
        }else if(type.equals("bezier")){
            if(p==null) return false;
            TGtPos cp = UDPHelper.getGtPos(spara,"ctrl");
            if(cp==null) {
                float rr = UDPHelper.getFloat(spara, "angle");
                if(rr!=0) {
                    path = bezierTo(p,rr);
                }else {
                    path = bezierTo(p);
                }
            }
            else {
                path = bezierTo(p, cp);
            }
        }else if(type.startsWith("circle")){
            TGtPos center = UDPHelper.getGtPos(spara,"center");
            if(center==null) return false;
            TGtPos axis = UDPHelper.getGtPos(spara,"axis");
            if(axis==null) {
                axis = new TGtPos(0,1,0);
            }
            path = circle(center,axis);
        }else if(type.equals("archto")){
            if(p==null) return false;
            TGtPos axis = UDPHelper.getGtPos(spara,"axis");
            if(axis==null) {
                axis = new TGtPos(0,1,0);
            }
            float ar = UDPHelper.getFloat(spara,"r"); //半径
            float aa = UDPHelper.getFloat(spara,"angle"); //角度
            // Either a radius or an angle is required. A nonzero radius takes precedence and uses
            // "big" to pick the long arc.
            if(ar==0&&aa==0) return false;
            int i = UDPHelper.getInt(spara,"big"); //是否长边
            boolean isBig = (i!=0);
            if(ar!=0)
                path =  archTo(p,ar,axis,isBig);
            else
                path =  archTo(p,aa,axis);
        }else{
            sa.ps("ERROR path line: "+spara );
        }
        if(path!=null){
            path.pos_var = UDPHelper.getValue(spara,"pos_var");  //哪个变量.
            path.spara = spara;
            path.movetime = UDPHelper.getInt(spara,"movetime");
            // "delay" is an alias for delay2 and wins when both keys are present.
            if(UDPHelper.checkKey(spara,"delay")){
                path.delay2 = UDPHelper.getInt(spara,"delay");
            }else {
                path.delay2 = UDPHelper.getInt(spara, "delay2");
            }
            path.delay1 = UDPHelper.getInt(spara,"delay1");
            // A single timed segment switches the whole path to timed progress.
            if(path.movetime!=0 || path.delay1 !=0  || path.delay2 !=0) {
                isTick = true;
            }
            // Only segments carrying an "eye" key are repositioned by checkeye3, at that distance
            // plus the optional offset.
            if(UDPHelper.checkKey(spara,"eye")){
                path.is_eye = true;
                path.near_eye = UDPHelper.getFloat(spara,"eye");
                if(UDPHelper.checkKey(spara,"offset")){
                    path.near_offset = UDPHelper.getGtPos(spara,"offset");
                }
            }
            // A null action keeps the default empty string.
            if(action!=null) {
                path.action = action;
            }

            return true;
        }


        return false;
    }

    //根据百分比,得到方向
    public boolean getDirT(float len,TGtPos dir){
        float xx=0.001f;
        boolean rr;
        sm.beginGetP();
        try{
            TGtPos p1 = sm.getP();
            TGtPos p2 = sm.getP();
            rr = getPosByProgress(len - xx, p1);
            if(!rr) return false;
            rr = getPosByProgress(len + xx, p2);
            if(!rr) return false;
            TGtPos t = sm.getP();
            t.set(p2);
            t.sub(p1);
            float l = t.length();
            if(l==0) return false;
            t.mul((1)/l);
            dir.set(t);
        }finally{
            sm.endGetP();
        }
        return true;
    }

    //获得某个百分比在哪个分段里.
    public int getSectionIndex(float len){
        if(pathlist.size()==0) return -1;
        if(len<0) return -1;
        if(len>1) return -1;
        float xtlen = len*length;
        for(int i=0;i<pathlist.size();i++){
            PathInfo s = pathlist.get(i);
            if(s.startLength < xtlen && s.startLength+s.length>=xtlen){
                return i;
            }
        }
        return -1;
    }


    /**
     * The order matters: checkfrom links each from to the previous endpoint before checkBezier
     * moves split points through those links, and calcLength runs last because lengths depend on
     * the final endpoints and from links.
     */
    void prepare(){
        if(mIsChanged) {
            mIsChanged = false;
            checkvar();
            checkClosed();
            checkfrom();
            checkBezier();
            calcLength();
        }
    }

    //-------------------------------------------


    //暂时没用到
    void checkvar(){
    }

    /**
     * Copies each saved p0 back into p, skipping segments where either is null.
     */
    void restorePos0(){ //恢复到 p0
        for(int i=0;i<pathlist.size();i++){
            if(pathlist.get(i).p==null||pathlist.get(i).p0==null) continue;
            pathlist.get(i).p.set( pathlist.get(i).p0 );
        }
    }

    void checkeye(Mcv3DLayer parent){
        if(toeye==1){
            checkeye1(parent);
        }
        if(toeye==2){
            checkeye2(parent);
        }
        if(toeye==3){
            checkeye3(parent);

        }
    }
    //将轨迹调到眼前 1
    void checkeye1(Mcv3DLayer layer){
        if(toeye==0 ) return;
        if(mIsResizeEye) return;
        // The camera comes from the player's render object, so nothing happens until that setup
        // exists, and a single-point path has nothing to fit.
        if(g.getPlayer().mMcBoxMgr.isInitMcv()==false) return; //这里必须有mMcvBox，没有不准动
        if(pathlist.size()<=1) return;
        TGtCamera camera = g.getPlayer().getMcvRender().getCamera();
        if(camera==null) return;

        // Restoring first makes the adjustment start from the as-built points rather than from an
        // earlier adjusted state.
        restorePos0(); //要求 先保存pos0 才能这句话
        try {

            checkfrom();
            sm.beginGetP();
            TGtPos eye = sm.getP();
            eye.set(camera.eye);
            TGtPos lookat = sm.getP();
            lookat.set(camera.lookat);
            // With a layer vsize, the eye and lookat are converted through getVBoxPos into the
            // layer's vsize/vpos space before distances are compared.
            if(layer!=null && layer.vsize !=null) {
                //eye缩小后的坐标
                McBoxMgr.getVBoxPos(camera.eye, eye, layer.vsize, layer.vpos);
                McBoxMgr.getVBoxPos(camera.lookat, lookat, layer.vsize, layer.vpos);
            }

            TGtPos near_pos = sm.getP();
            TGtPos far_pos = sm.getP();
            float near_len=0, far_len=0;
            boolean is_first = true;  //是否第一次

            for (int i = 0; i < pathlist.size(); i++) {
                TGtPos p = pathlist.get(i).p;
                float l = sm.getLength(eye,p);
                if(is_first){
                    is_first = false;
                    near_pos.set(p);
                    far_pos.set(p);
                    near_len = l;
                    far_len = near_len;
                }else{
                    if(l < near_len){
                        near_pos.set(p);
                        near_len = l;
                    }
                    if(l > far_len){
                        far_pos.set(p);
                        far_len = l;
                    }
                }
            }

            //计算原点位置，
            TGtPos camera_dir = sm.getP(); //视图方向
            camera_dir.set( lookat );
            camera_dir.sub(eye);
            camera_dir.normalize(); //视图方向
            float len2 = sm.getLength(eye,far_pos);
            float len1 = sm.getLength(eye,near_pos);
            float near_eye = 0; //视点与实际点的距离
            if(near_weight==0){
                near_eye = near; //取绝对值
                if(near_eye<0.5f) near_eye = 0.5f; //最小0.5m
            }else{
                // Example: near_weight 0.8 with the farthest point 10 away gives near_eye = 2.
                // With near_weight 0 and near 0.3, the floor raises near_eye to 0.5.
                near_eye = len2 * (1-near_weight);
            }

            TGtPos base_pos0 = sm.getP(); //基准
            base_pos0.set( camera_dir );
            base_pos0.mul(near_eye );
            base_pos0.add( eye );

            TGtPos vt1 = sm.getP();
            vt1.set(base_pos0);
            vt1.sub(near_pos);  //变换前的偏移

            //按到眼睛的距离插值偏移: 最近点移到基准点, 最远点不动
            float [] m0 = sm.getm1();
            for(int i=0;i<pathlist.size();i++){
                float dist_n = sm.getLength(eye,pathlist.get(i).p);
                float dst = sm.lerp(dist_n,len1,len2,1,0);
                TGtPos m = sm.getP();
                m.set(vt1,dst);  //偏移, 站立的点不变
                sm.matTransInit(m0,m.x,m.y,m.z);

                pathlist.get(i).trans(m0);
            }

            // Marks the path changed so the next prepare relinks from points and recomputes
            // lengths for the moved points.
            mIsChanged = true;
            mIsResizeEye = true;  //只设置一次

        }finally {
            sm.endGetP();
        }
    }
    //将轨迹调到眼前 2
    void checkeye2(Mcv3DLayer layer){
        if(toeye==0) return;
        if(mIsResizeEye) return;
        if(g.getPlayer().mMcBoxMgr.isInitMcv()==false) return; //这里必须有mMcvBox，没有不准动
        if(pathlist.size()<=1) return;
        TGtCamera camera = g.getPlayer().getMcvRender().getCamera();
        if(camera==null) return;

        try {

            checkfrom();
            sm.beginGetP();
            TGtPos eye = sm.getP();
            eye.set(camera.eye);
            TGtPos lookat = sm.getP();
            lookat.set(camera.lookat);
            if(layer!=null && layer.vsize !=null) {
                //eye缩小后的坐标
                McBoxMgr.getVBoxPos(camera.eye, eye, layer.vsize, layer.vpos);
                McBoxMgr.getVBoxPos(camera.lookat, lookat, layer.vsize, layer.vpos);
            }

            TGtPos near_pos = sm.getP();
            TGtPos far_pos = sm.getP();
            float near_len=0, far_len=0;
            boolean is_first = true;  //是否第一次

            for (int i = 0; i < pathlist.size(); i++) {
                TGtPos p = pathlist.get(i).p;
                float l = sm.getLength(eye,p);
                if(is_first){
                    is_first = false;
                    near_pos.set(p);
                    far_pos.set(p);
                    near_len = l;
                    far_len = near_len;
                }else{
                    if(l < near_len){
                        near_pos.set(p);
                        near_len = l;
                    }
                    if(l > far_len){
                        far_pos.set(p);
                        far_len = l;
                    }
                }
            }

            //计算原点位置，
            TGtPos camera_dir = sm.getP(); //远点到近点的方向
            camera_dir.set( near_pos );
            camera_dir.sub(far_pos);
            float len0 = camera_dir.length();
            // Coincident near and far points give no direction to scale along, so nothing is
            // transformed; the finally block still runs.
            if(len0<=0) return;
            camera_dir.mul( 1/len0 );

            TGtPos view_dir = sm.getP(); //远点到眼睛的方向
            view_dir.set( eye );
            view_dir.sub(far_pos); // eye - far_pos
            float len1 = view_dir.length(); //到远处点的距离.
            view_dir.mul(1/len1);
            float len_t = 0;
            if(near_weight==0){
                len_t = len1 - near;
                if(len_t < 0.5f) len_t = 0.5f; //最小0.5m
            }else{
                // Example: with the eye 10 from the far point, near_weight 0.5 gives len_t = 5,
                // and near_weight 0 with near 3 gives len_t = 7. A far-to-near distance of 2 then
                // makes the scale ratio len_t/len0 = 2.5.
                len_t = len1 * near_weight;
            }
            TGtPos vt1 = sm.getP();
            vt1.set( view_dir );
            vt1.mul( len_t );
            vt1.add( far_pos ); //点摄像位置.

            TGtPos aa = sm.getP();
            aa.set(near_pos);  //近处点的位置
            aa.sub(far_pos);
            aa.normalize();

            TGtPos bb = sm.getP();
            bb.set( vt1 );
            bb.sub(far_pos);
            bb.normalize();

            TGtPos axis = sm.getP();
            sm.cross3d(axis,aa,bb);
            // The rotation angle comes from asin of the length of axis; a length of 0 skips the
            // rotation.
            float sintheta = axis.length();

            float[] m0 = sm.getm1();
            sm.matTransInit(m0, -far_pos.x, -far_pos.y, -far_pos.z); //中心为0
            float ratio = len_t/len0;
            sm.matScale(m0,ratio,ratio,ratio);  //缩放
            if(sintheta!=0) {
                float angle = sm.r2a( (float)Math.asin(sintheta) );
                sm.matRotate(m0, angle, axis.x, axis.y, axis.z); //旋转
            }
            sm.matTranslate(m0, far_pos.x ,far_pos.y, far_pos.z); //移动.

            //变换所有的点
            for(int i=0;i<pathlist.size();i++){
                pathlist.get(i).trans(m0);
            }

            mIsChanged = true;
            mIsResizeEye = true;  //只设置一次

        }finally {
            sm.endGetP();
        }
    }
    //将轨迹调到眼前 3
    void checkeye3(Mcv3DLayer layer){
        if(toeye==0) return;
        if(mIsResizeEye) return;
        if(g.getPlayer().mMcBoxMgr.isInitMcv()==false) return; //这里必须有mMcvBox，没有不准动
        if(pathlist.size()<=1) return;
        TGtCamera camera = g.getPlayer().getMcvRender().getCamera();
        if(camera==null) return;

        try {

            checkfrom();
            sm.beginGetP();
            TGtPos eye = sm.getP();
            eye.set(camera.eye);
            TGtPos lookat = sm.getP();
            lookat.set(camera.lookat);
            if(layer!=null && layer.vsize !=null) {
                //eye缩小后的坐标
                McBoxMgr.getVBoxPos(camera.eye, eye, layer.vsize, layer.vpos);
                McBoxMgr.getVBoxPos(camera.lookat, lookat, layer.vsize, layer.vpos);
            }

            TGtPos viewdir = sm.getP();
            viewdir.setSub(lookat,eye);  //观察方向
            viewdir.normalize();

            float h = 0;
            TGtPos toeye_pos = sm.getP();
            TGtPos toeye_offset = sm.getP();
            //先恢复位置至 pos0
            restorePos0();

            for (int i = 0; i < pathlist.size(); i++) {
                if(pathlist.get(i).is_eye==false) continue;
                h = pathlist.get(i).near_eye;
                if(layer!=null && layer.vsize !=null) {
                    float zoom = McBoxMgr.resizeScaleByVSize(1.0f,layer.vsize,"min");
                    h *= zoom;
                }

                toeye_pos.set(eye);
                toeye_pos.add(viewdir,h); //观察方向摄入长度
                if(pathlist.get(i).near_offset!=null) {
                    toeye_offset.set(pathlist.get(i).near_offset); //以 min vsize 为基准.
                    if(layer!=null && layer.vsize !=null) {
                        McBoxMgr.resizeScaleByVSize(toeye_offset,layer.vsize,"min");
                    }
                    toeye_pos.add(toeye_offset);
                }
                pathlist.get(i).p.set(toeye_pos);   //新坐标
            }


            // Clearing every control point lets checkBezier rebuild the curves around the moved
            // endpoints on the next prepare; a curve in the last slot keeps cp null and is drawn
            // straight.
            for (int i = 0; i < pathlist.size(); i++) { //切线也要变化
                if(pathlist.get(i).type==PathType.emBezierTo ){
                    McvPathBezier s = (McvPathBezier)pathlist.get(i);
                    s.cp = null;
                }
            }


            mIsChanged = true;
            mIsResizeEye = true;  //只设置一次

        }finally{
            sm.endGetP();
        }
    }
    /**
     * Each from refers to the previous segment's p object itself, not a copy, so moving an
     * endpoint also moves the next segment's start. The first segment's from is its own p.
     */
    void checkfrom(){
        for(int i=0;i<pathlist.size();i++){
            pathlist.get(i).index = i;
            if(i==0){
                pathlist.get(i).from = pathlist.get(i).p;
            }else if(i>0){
                pathlist.get(i).from = pathlist.get(i-1).p ;
            }
        }
    }

    //检查是否 bezier 接 bezier, 现在允许 一个贝塞尔连接另一个贝塞尔的端点,此函数转成两个端点+1个中间控制.
    void checkBezier(){
        McvPathBezier s;
        PathInfo pb2;
        for(int i=1;i<pathlist.size()-1;i++){
            if(pathlist.get(i).type==PathType.emBezierTo ){
                s = (McvPathBezier)pathlist.get(i);
                pb2 = pathlist.get(i+1);
                if(s.cp==null){
                    sm.beginGetP();
                    TGtPos p = sm.getP();
                    sm.lerp(s.p,pb2.p,0.5f,p);
                    // Once cp is set, later prepares skip this segment; p0 still holds the unsplit
                    // endpoint for restorePos0.
                    s.cp = new TGtPos(s.p);
                    s.p.set(p);
                    pb2.from.set(p);

                    sm.endGetP();
                }
            }
        }



    }

    //打印所有调试信息
    void printDebug(){
        sa.ps("---------------------------");
        sa.ps("d9:path  %s",this.name);
        for(int i=0;i<pathlist.size();i++) {
            PathInfo item = pathlist.get(i);
            sa.ps("[%d] p=%s startlen=%f  len=%f",i,item.p.getRem(),
                    item.startLength,item.length);
        }
        sa.ps("---------------------------");
    }




    //--------------------------------------- PathInfo---------------------------------
    static class PathInfo{ //每一段的点,都放在这里.
        McvPath3D parent;
        PathType type;       //是moveto还是lineto
        TGtPos p;
        TGtPos p0;      //点的原始备分.
        int index;    //在pathlist中的index,方便查找.
        float startLength;  //整个path里开始点的位置, 在pathlist中, 所占的长度
        float length; // 这段曲线的长度  ,各个子类,的计算长度的方法不同

        boolean is_eye = false;
        float near_eye=0;  //这个点离眼睛的距离
        TGtPos near_offset; //这个三维的偏移.
        String pos_var="";  //位置变量名,即从哪个变量获得 位置
        String action="";  //设置这个起点路径所对应的动作.

        int movetime = 0;  //这一段的移动时间 , 0的话按长度和总时长计算.
        int delay1 = 0;  //移动前的暂停
        int delay2 = 0;  //移动后的暂停

        String spara;  //这一段路径的参数字符串

        TGtPos from;  //从哪里过来,相当于列表的前一个点
        /**
         * McvPathArchTo declares its own axis, which hides this field wherever an arc is accessed
         * through an McvPathArchTo reference.
         */
        TGtPos axis; //旋转轴

        public PathInfo(McvPath3D parent,int index){
            this.parent = parent;
            this.index = index;
        }

        void trans(float m[]){ //平移变换
            sm.transform(m ,p );
        }
        /**
         * Reuses an existing p0 object when there is one, and clears p0 when p is null.
         */
        void savepos0(){
            if(p==null){
                p0 = null;
                return;
            }
            if(p0==null){
                p0 = new TGtPos(p);
            }else {
                p0.set(p);
            }

        }
        float calcLength(){ return 0; }
        boolean getPosByLen(float len,TGtPos pos){ return false; }
    }
    static class McvPathMoveTo extends PathInfo{    //起点,  只用到P
        public McvPathMoveTo(McvPath3D parent,int index) {
            super(parent,index);
        }
        /**
         * After checkfrom, a start point's from is its own p, so this keeps the two consistent
         * after the transform.
         */
        @Override
        void trans(float[] m) {
            sm.transform(m ,p );
            from.set(p);
        }
        @Override
        float calcLength(){
            return 0;
        }
        @Override
        boolean getPosByLen(float len,TGtPos pos){
            pos.set(p);  //因为只有一点.
            return true;
        }
    }
    static class McvPathLine extends PathInfo{  //线型
        public McvPathLine(McvPath3D parent,int index) {
            super(parent,index);
        }
        /**
         * Straight-line distance from from to p; a segment not yet linked by checkfrom has length
         * 0.
         */
        @Override
        float calcLength(){
            if(from==null){
                length=0;
                return length;
            }
            sm.beginGetP();
            TGtPos vt=sm.getP();
            vt.set(p);
            vt.sub(from);
            length = vt.length();
            sm.endGetP();
            return length;
        }

        @Override
        boolean getPosByLen(float len,TGtPos pos){
            if(length==0||from==null) return false;  //长度为0时返回false.
            float ra = len/length;
            if(ra<0) ra=0;
            if(ra>1.0f) ra=1;

            pos.set(from); //起点.

            sm.lerp(from, p, ra, pos);
            return true;
        }
        @Override
        void trans(float[] m) {
            sm.transform(m ,p );
        }


    }
    static class McvPathArchTo extends PathInfo{   // 相切 ,弧形
        float angle;//旋转的角度(度)
        TGtPos axis; //旋转轴
        TGtPos center; //圆心
        float r; //半径>=m/2

        public McvPathArchTo(McvPath3D parent,int index) {
            super(parent,index);
        }

        /**
         * Arc length is 2πr scaled by the sweep. Example: r = 1 and 90 degrees give about 1.571; a
         * full circle gives 2πr.
         */
        @Override
        float calcLength(){
            length = r * 6.283185F;
            length = length * angle / 360;
            return length;
        }
        @Override
        boolean getPosByLen(float len,TGtPos pos){
            if(from==null||center==null) return false;
            if(length==0) {
                pos.set(p); return false;
            }
            float len2 = len/length*angle;
            sm.rot(center,from,axis,len2,pos);
            return true;
        }
        /**
         * The axis is a direction, so it goes through transformVec rather than transform.
         */
        @Override
        void trans(float[] m) {
            sm.transform(m ,p );
            sm.transform(m ,center );
            sm.transformVec(m ,axis );
        }
    }
    static class McvPathBezier extends PathInfo{  //贝塞尔曲线,
        TGtPos cp; //控制点

        public McvPathBezier(McvPath3D parent,int index) {
            super(parent,index);
        }

        /**
         * Approximates the curve length by summing 128 straight chords between sampled points,
         * from from through the samples to p.
         */
        @Override
        float calcLength(){
            if(from==null){
                length = 0;
                return length;
            }
            float sum = 0;
            sm.beginGetP();
            TGtPos lastpos = sm.getP();
            TGtPos pos = sm.getP();
            int n=128;
            float dx = 1.0f/n;
            float ra = dx;
            lastpos.set(from);
            for(int i=1;i<n;i++){
                getPosByRatio(ra,pos);
                sum += sm.getLength(lastpos,pos);
                lastpos.set(pos);
                ra += dx;
            }
            sum += sm.getLength(lastpos,p);
            sm.endGetP();
            length = sum;
            return length;
        }
        /**
         * Evaluates the quadratic curve by repeated blending: from toward cp, cp toward p, then
         * between those two points. Without a control point it falls back to a straight blend from
         * from to p.
         */
        boolean getPosByRatio(float ra,TGtPos pos){ //贝塞尔曲线的只能用比例取得
            if(p==null||from==null) return false;
            if(ra<=0) {
                pos.set(from);
                return true;
            }
            if(ra>=1.0f) {
                pos.set(p);
                return true;
            }
            if(cp==null){
                pos.set(from); //起点.
                pos.blend(p, ra);
                return  true;
            }
            sm.beginGetP();
            TGtPos m1 = sm.getP();
            TGtPos m2 = sm.getP();

            m1.set(from); m1.blend(cp, ra);
            m2.set(cp); m2.blend(p, ra);
            pos.set(m1);
            pos.blend(m2, ra);
            sm.endGetP();
            return true;
        }
        @Override
        boolean getPosByLen(float len,TGtPos pos){
            // The length fraction is used directly as the curve parameter, so movement along a
            // curved Bézier is not at constant speed.
            if(length==0||from==null) return false;
            return getPosByRatio(len/length,pos);
        }
        @Override
        void trans(float[] m) {
            sm.transform(m ,p );
            if(cp!=null) sm.transform(m ,cp );
        }
    }
    enum PathType{
        emStartPoint,   //move
        emLineTo,       //线段
        emArchTo,       //圆弧
        emBezierTo,     //贝塞尔
        emBezier3,      //三次贝塞尔 ,4个点

    };
}
