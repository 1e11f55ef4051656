package com.ralroren.mcsvr;
import android.graphics.PointF;

import java.util.ArrayList;

/**
 * 将文字转换成3D点
 */
public class Txt3D {
    public static class CreateTxt3DPara{
        public String fontname = "黑体";
        public float fontsize = 128;
        public float depth = 20;
        public boolean bold = false;
        public int forecolor = 0xFFFCEACE;
        public int bordercolor = 0xFFFCEACE;
        public float maxstep = 0;
        public int borderwidth = 3; //描边宽度
        public float borderdepth = 1.5f; //描边深度
        public float smooth = 1.0f;
        public int smoothmode = 0;
        public float fontstep = 0;
        public String waterAreaFile;//if with waterMark
        public int waterwidth; //waterMark width
        public int waterheight; //waterMark height
        public String waterSavePath;//waterMark path
        public boolean invs;//反转文字
        public int backmode;
        public Mcv3DItem item;
        public int shapetype;
        public float width;
        public float height;
        public float uborder;
        public int alignx = 1;
        public float r1;
        public float r2;
        public int n1;
        public int n2;
        public int tag = 0;
        public String toStrPara(){
            String res;
            // The fixed keys are always written. The keys after them are added only when they
            // differ from their defaults (alignx 1, the others 0), and set() restores those
            // defaults when they are absent. The formats round values: maxstep 2.6 is written as
            // "3". forecolor 0xFFFCEACE is written as "#FFFCEACE".
            res = String.format("fontname=%s;fontsize=%.1f;depth=%.2f;bold=%d;forecolor=#%08X;bordercolor=#%08X;maxstep=%.0f;borderwidth=%d;borderdepth=%.1f;smooth=%.1f;fontstep=%.0f;tag=%d;",
                    fontname,fontsize,depth,bold?1:0,forecolor,bordercolor,maxstep,borderwidth,borderdepth,smooth,fontstep,tag
                    );
            if (smoothmode!=0)
                res = UDPHelper.putInt(res,"smoothmode",smoothmode);
            if (alignx!=1)
                res = UDPHelper.putInt(res,"alignx",alignx);
            if (invs)
                res = UDPHelper.putInt(res,"invs",1);
            if (backmode!=0)
                res = UDPHelper.putInt(res,"backmode",backmode);
            if (shapetype!=0)
                res = UDPHelper.putInt(res,"shape",shapetype);
            if (width!=0)
                res = UDPHelper.putFloat(res,"width",width);
            if (height!=0)
                res = UDPHelper.putFloat(res,"height",height);
            if (uborder!=0)
                res = UDPHelper.putFloat(res,"uborder",uborder);
            if (r1!=0)
                res = UDPHelper.putFloat(res,"r1",r1);
            if (r2!=0)
                res = UDPHelper.putFloat(res,"r2",r2);
            if (n1!=0)
                res = UDPHelper.putInt(res,"n1",n1);
            if (n2!=0)
                res = UDPHelper.putInt(res,"n2",n2);
            return res;
        }
        public CreateTxt3DPara(){
        }
        public CreateTxt3DPara(String para){
            set(para);
        }
        public void init(){
            fontname = "黑体";
            fontsize = 128;
            depth = 20;
            bold = false;
            forecolor = 0xFFFCEACE;
            bordercolor = 0xFFFCEACE;
            maxstep = 0;
            borderwidth = 3; //描边宽度
            borderdepth = 1.5f; //描边深度
            smooth = 1.0f;
            fontstep = 0;
            tag = 0;
            backmode = 0;
            alignx = 1;
        }
        /**
         * Every call starts from init(), so a key missing from str falls back to its default
         * instead of keeping an earlier value.
         */
        public void set(String str){
            init();
            if (str==null||str.length()==0)
                return;
            if (UDPHelper.checkKey(str, "depth")) {
                this.depth = UDPHelper.getFloat(str, "depth");
            }
            if (UDPHelper.checkKey(str, "bold")) {
                this.bold = UDPHelper.getInt(str, "bold")==1 ;
            }
            String tmpStr;
            tmpStr = UDPHelper.getValue(str, "fontname");
            // For fontname, fontsize, forecolor, bordercolor, maxstep and fontstep, an empty or
            // zero value means "keep the default". So none of these can be set to zero from a
            // string. Keys read behind checkKey, such as borderwidth, can be set to zero.
            if (tmpStr.length()>0)
                this.fontname = tmpStr;
            float ft =UDPHelper.getFloat(str, "fontsize");
            if (ft!=0)
                this.fontsize = ft;

            int cr = UDPHelper.getColor(str, "forecolor");
            if (cr!=0)
                this.forecolor = cr;

            cr = UDPHelper.getColor(str, "bordercolor");
            if (cr!=0)
                this.bordercolor = cr;

            ft = UDPHelper.getFloat(str, "maxstep");
            if (ft != 0)
                this.maxstep = ft;

            if (UDPHelper.checkKey(str, "borderwidth")) {
                this.borderwidth = (int)UDPHelper.getFloat(str, "borderwidth");
            }

            if (UDPHelper.checkKey(str, "borderdepth")) {
                this.borderdepth = UDPHelper.getFloat(str, "borderdepth");
            }

            if (UDPHelper.checkKey(str, "smooth")) {
                this.smooth = UDPHelper.getFloat(str, "smooth");
            }

            ft = UDPHelper.getFloat(str, "fontstep");
            if (ft != 0)
                this.fontstep = ft;

            if (UDPHelper.checkKey(str, "alignx")) {
                this.alignx = UDPHelper.getInt(str, "alignx");
            }


            // init() does not reset smoothmode, invs, shapetype, width, height, uborder, r1, r2,
            // n1 or n2. These unconditional reads are what replace the values from a previous set
            // call.
            this.tag = UDPHelper.getInt(str,"tag");
            this.smoothmode = UDPHelper.getInt(str,"smoothmode");
            this.bold = UDPHelper.getInt(str,"bold")==1;
            this.invs = UDPHelper.getInt(str,"invs")==1;
            this.shapetype = UDPHelper.getInt(str,"shape");
            this.backmode = UDPHelper.getInt(str,"backmode");
            this.width = UDPHelper.getFloat(str,"width");
            this.height = UDPHelper.getFloat(str,"height");
            this.depth = UDPHelper.getFloat(str,"depth");
            this.uborder = UDPHelper.getFloat(str,"uborder");
            this.r1 = UDPHelper.getFloat(str,"r1");
            this.r2 = UDPHelper.getFloat(str,"r2");
            this.n1 = UDPHelper.getInt(str,"n1");
            this.n2 = UDPHelper.getInt(str,"n2");
        }
    }

    public interface CreateTxt3DListener {
        void onCreateFinish(String text, CreateTxt3DPara para, boolean fromcache);
    }

    enum TPointType {
        emPointNull,
        emPointOut,
        emPointIn,
        emPointEnd,
        emPointLink
    }
    static class TCalcPoint{
        int x;
        int y;
        int tag;
    }

    class TLink{
        TLink(){
        }
        TLink(Txt3D.TLinePoint p1,Txt3D.TLinePoint p2){
            this.p1 = p1;
            this.p2 = p2;
        }
        Txt3D.TLinePoint p1,p2;
        boolean isdel;
        boolean isCross(Txt3D.TLinePoint pt1,Txt3D.TLinePoint pt2){
            if ( isCrossLine(pt1.x,pt1.y,pt2.x,pt2.y,p1.x,p1.y,p2.x,p2.y,false) )
                return true;
            return false;
        }
    }

    public static class TShapeTrangle3{
        float x1,y1,z1;
        float x2,y2,z2;
        float x3,y3,z3;
        void set(float xx1,float yy1,float zz1,float xx2,float yy2,float zz2,float xx3,float yy3,float zz3){
            x1 = xx1;
            y1 = yy1;
            z1 = zz1;
            x2 = xx2;
            y2 = yy2;
            z2 = zz2;
            x3 = xx3;
            y3 = yy3;
            z3 = zz3;
        }
        /**
         * Swaps vertex 1 and vertex 3 and keeps vertex 2. This reverses the winding order of the
         * triangle.
         */
        void invert(){
            float t;
            t = x3;
            x3 = x1;
            x1 = t;
            t = y3;
            y3 = y1;
            y1 = t;
            t = z3;
            z3 = z1;
            z1 = t;
        }
        /**
         * The triangle counts as collapsed when sm.getAbsLength of any vertex pair is at most
         * 0.01.
         */
        boolean isCollapse(){
            if (sm.getAbsLength(x1,y1,z1,x2,y2,z2)<=0.01f)
                return true;
            if (sm.getAbsLength(x2,y2,z2,x3,y3,z3)<=0.01f)
                return true;
            if (sm.getAbsLength(x3,y3,z3,x1,y1,z1)<=0.01f)
                return true;
            return false;
        }
    };
    public class TShapeInfo {
        int areano;
        public ArrayList<TShapeLine> lines = new ArrayList<>();
        ArrayList<TShapeTrangle> tlist = new ArrayList<>();
        ArrayList<TShapeTrangle3> zlist = new ArrayList<>();
        ArrayList<TShapeLine> newlines = new ArrayList<>();
        PointF t_calcMaxMove_p = new PointF();
        TGtQuad qd1 = new TGtQuad();
        TGtQuad qd2 = new TGtQuad();
        TGtRect bd1 = new TGtRect();
        public TShapeLine outline = new TShapeLine();
        /**
         * The outline is always lines[0]. Loops that start at index 1 rely on this to treat it
         * separately.
         */
        TShapeInfo(){
            outline.isoutline = true;
            lines.add(outline);
        }
        /**
         * Only lines and tlist are emptied. zlist and newlines keep their contents.
         */
        void clear(){
            lines.clear();
            tlist.clear();
            outline = new TShapeLine();
            outline.isoutline = true;
            lines.add(outline);
        }
        boolean isLine(float x1,float y1,float x2,float y2){
            int i;
            for (i=0;i<lines.size();i++){
                if (lines.get(i).getLineIndex(x1,y1,x2,y2)>=0)
                    return true;
            }
            return false;
        }
        int getHoleCount(){
            int i;
            int count = 0;
            int count2;
            for (i=0;i<tlist.size();i++){
                count2 = tlist.get(i).getEdgeCount();
                // A triangle with n edges adds n-1. For example, edge counts 1, 3 and 2 give 0+2+1
                // = 3.
                if (count2>1)
                    count += (count2 - 1);
            }

            return count;
        }
        TLinePoint findLinePoint(float x,float y){
            int i;
            for (i=0;i<lines.size();i++){
                TLinePoint lp = lines.get(i).findLinePoint(x,y);
                if (lp!=null)
                    return lp;
            }
            return null;
        }

        void zoom(float zm){
            int i;
            for (i=0;i<lines.size();i++){
                lines.get(i).zoom(zm);
            }
        }

        void printTrangle(){
            sa.ps("trangle = %d",tlist.size());
            for (int i=0;i<tlist.size();i++){
                tlist.get(i).printTrangle(i);
            }
        }

        void marginTxy(){
            //边缘化最外侧的线
            outline.removeRepeat(1.5f);
            outline.marginTxy();
            // The loop runs backwards so that removals do not shift the lines still to be visited,
            // and it stops at 1 so the outline is never removed. Lines left with fewer than 3
            // points are dropped.
            for (int i=lines.size()-1;i>=1;i--){
                lines.get(i).marginTxy();
                if (lines.get(i).plist.size()<3)
                    lines.remove(i);
            }
        }
        void removeBadTrangle(){
            // The loop runs backwards so that removing an element does not skip the one after it.
            for (int i=tlist.size()-1;i>=0;i--){
                if (tlist.get(i).isCollapse()){
                    sa.dbg("Remove bad trange:%d",i);
                    tlist.remove(i);
                }
            }
            if (zlist!=null)
                for (int i=zlist.size()-1;i>=0;i--){
                    if (zlist.get(i).isCollapse()){
                        sa.dbg("Remove bad trange:%d",i);
                        zlist.remove(i);
                    }
                }
        }

        void checkSamePointAllLine(){
            int i,i2;
            for (i=0;i<lines.size();i++){
                lines.get(i).checkSamePoint();
            }
            for (i=0;i<lines.size();i++){
                // Starting at i+1 checks each unordered pair of lines exactly once.
                for (i2=i+1;i2<lines.size();i2++){
                    lines.get(i).checkSamePoint(lines.get(i2));
                }
            }
        }

        void calcAngleDir(boolean fix){
            outline.calcAngleDir();
            // Only the outline gets adjustAngleDir. Inner lines only get calcAngleDir.
            if (fix)
                outline.adjustAngleDir();
            for (int i=1;i<lines.size();i++){
                lines.get(i).calcAngleDir();
            }
        }

        void refreshLineBounds(){
            for (int i=0;i<lines.size();i++){
                lines.get(i).refreshBounds();
            }
        }
        boolean getNearCross(float x1,float y1,float x2,float y2,PointF pt){
            int i;
            boolean br=false;
            // A dis of -1 marks that no crossing has been found yet. The crossing kept is the one
            // with the smallest sm.getLength from (x1,y1). pt is written only when the method
            // returns true.
            float dis=-1,dis2;
            PointF newp = new PointF();
            for (i=0;i<lines.size();i++){
                if (!lines.get(i).bounds.in(x1,y1))
                    continue;
                if (lines.get(i).getNearCross(x1,y1,x2,y2,newp)){
                    dis2 = sm.getLength(x1,y1,newp.x,newp.y);
                    if (dis<0||dis2<dis){
                        dis = dis2;
                        pt.x = newp.x;
                        pt.y = newp.y;
                        br =  true;
                    }
                }
            }
            return br;
        }
        void calcmaxmove(float m){
            int i;
            // Bounds are refreshed before anything else, because getNearCross skips every line
            // whose bounds do not contain the start point.
            refreshLineBounds();
            for (i=0;i<lines.size();i++){
                lines.get(i).calcmaxmove(m);
            }
            PointF newpt = new PointF();
            for (i=0;i<lines.size();i++){
                TShapeLine l = lines.get(i);
                int i2;
                for (i2=0;i2<l.plist.size();i2++){
                    if (i2==21)
                        sa.dbg();
                    TLinePoint lp = l.plist.get(i2);
                    if (getNearCross(lp.x,lp.y,lp.tx,lp.ty,newpt)){
                        if (isdebugCross)
                        sa.dbg("Found txy cross edge! %s  %.0f,%.0f->%.0f,%.0f  ",lp.getrem(),lp.tx,lp.ty,newpt.x,newpt.y);
                        // A crossing on the move path pulls the target back to halfway between the
                        // point and that crossing. For example, a point at (0,0) whose path
                        // crosses a line at (10,4) gets the target (5,2).
                        lp.tx = lp.x + (newpt.x - lp.x) / 2;
                        lp.ty = lp.y + (newpt.y - lp.y) / 2;
                        // If that halved move is shorter than 1 by sm.getAbsLength, the point is
                        // pinned where it is and marked isStopMove, so it is not moved at all.
                        if (sm.getAbsLength(lp.tx,lp.ty,lp.x,lp.y)<1){
                            lp.tx = lp.x;
                            lp.ty = lp.y;
                            lp.isStopMove = true;
                        }
                    }
                }
            }
        }
        void clearmaxmoved(){
            for (int i=0;i<lines.size();i++){
                lines.get(i).clearMaxMoved();
            }
        }
        void printmaxmove(){
            for (int i=0;i<lines.size();i++){
                lines.get(i).printmaxmove();
            }
        }
        void refreshIndex(){
            for (int i=0;i<lines.size();i++){
                lines.get(i).refreshIndex();
            }
        }
        /**
         * After lines are removed or reordered, this must run again so that lineindex matches each
         * line's position.
         */
        void refreshLineIndex(){
            for (int i=0;i<lines.size();i++){
                lines.get(i).lineindex = i;
            }
        }

        void marginPoint(){
            for (int i=0;i<lines.size();i++){
                lines.get(i).marginPoint();
            }
        }

        void marginPointAllLine(){
            int i,i2;
            for (i=0;i<lines.size();i++){
                if (lines.get(i).plist.size()>3)
                    lines.get(i).marginPoint();
            }
            for (i=0;i<lines.size();i++)
                for (i2=i+1;i2<lines.size();i2++)
                    lines.get(i).marginPointOfLine(lines.get(i2));
        }

        void checkCrossQuad(float sm) {
            for (int i = 0; i < lines.size(); i++)
                checkCrossQuad(lines.get(i), sm);
        }
        void checkCrossQuad(TShapeLine line, float sampl) {
            int i,i2;
            TLinePoint t_p1,t_p2;
            for (i = 0; i < line.plist.size(); i++) {
                // The last point pairs with point 0, so the closing edge of the line is checked
                // too.
                i2 = i+1;
                if (i2>=line.plist.size())
                    i2 = 0;
                t_p1 = line.plist.get(i);
                t_p2 = line.plist.get(i2);
                if (i==10) {
                    sa.dbg();
                }
                // 四边形：边的两个端点及其移动目标
                qd1.set( t_p1.x, t_p1.y, t_p2.x, t_p2.y, t_p2.tx, t_p2.ty, t_p1.tx, t_p1.ty);
                qd1.getBounds(bd1);
                checkCrossQuad(t_p1, t_p2, qd1, bd1, sampl);
            }
        }

        /**
         * The quad is split along the diagonal from corner 0 to corner 2. The two triangles cover
         * the quad only when the corners run in order around its boundary.
         */
        boolean InQuad(float x, float y, TGtQuad quad) {
            if (InTrangle(x, y, quad.p[0].x,quad.p[0].y , quad.p[1].x,quad.p[1].y, quad.p[2].x,quad.p[2].y))
                return true;
            if (InTrangle(x, y, quad.p[0].x,quad.p[0].y , quad.p[2].x,quad.p[2].y, quad.p[3].x,quad.p[3].y))
                return true;
            return false;
        }

        //check each line
        void checkCrossQuad(TLinePoint t_p1,TLinePoint t_p2,TGtQuad quad,TGtRect bd,float sampl){
            float x,y;
            TLinePoint t_p3;
            PointF pt = new PointF();
            for (int ia = 0; ia < lines.size(); ia++) {
                TShapeLine linea = lines.get(ia);
                for (int i = 0; i < linea.plist.size(); i++) {
                    if (t_p1.idx == 10) {
                        if (i == 19)
                            sa.dbg();
                    }
                    t_p3 = linea.plist.get(i);
                    if (t_p3 == t_p1 || t_p3 == t_p2)
                        continue;
                    // A point within 0.5 of either edge end is treated as the same spot. Both it
                    // and t_p1 keep their current position and stop moving.
                    if (t_p3.isPos(t_p1,0.5f)||t_p3.isPos(t_p2,0.5f)) {
                        t_p3.isStopMove = t_p1.isStopMove = true;
                        t_p3.tx = t_p3.x;
                        t_p3.ty = t_p3.y;
                        t_p1.tx = t_p1.x;
                        t_p1.ty = t_p1.y;
                        continue;
                    }
                    x = t_p3.tx; //check tx ty
                    y = t_p3.ty;
                    // A strict bounding-box test comes first, so the triangle tests in InQuad run
                    // only for targets inside the box.
                    if ((x>bd.left&&x<bd.right) && (y>bd.top&&y<bd.bottom)) {
                        if (InQuad(x, y, quad)) {
                            // When the two move paths cross, both targets meet at the midpoint of
                            // the two targets. For example, targets (4,0) and (0,4) both become
                            // (2,2).
                            if (getCrossLinePoint(pt,t_p3.x, t_p3.y, t_p3.tx, t_p3.ty, t_p1.x, t_p1.y, t_p1.tx, t_p1.ty)){
                                x = (t_p3.tx+t_p1.tx)/2;
                                y = (t_p3.ty+t_p1.ty)/2;
                                t_p3.tx = x;
                                t_p3.ty = y;
                                t_p1.tx =x;
                                t_p1.ty = y;
                                t_p3.isStopMove = t_p1.isStopMove = true;
                                if (isdebugCross)
                                    sa.dbg("found cross quad[%d] p[%d] !  at %.0f,%.0f",t_p1.idx,i,t_p3.x,t_p3.y);
                                continue;
                            }else
                            if (getCrossLinePoint(pt,t_p3.x, t_p3.y, t_p3.tx, t_p3.ty, t_p2.x, t_p2.y, t_p2.tx, t_p2.ty)){
                                x = (t_p3.tx+t_p2.tx)/2;
                                y = (t_p3.ty+t_p2.ty)/2;
                                t_p3.tx = x;
                                t_p3.ty = y;
                                t_p2.tx =x;
                                t_p2.ty = y;
                                t_p3.isStopMove = t_p2.isStopMove = true;
                                if (isdebugCross)
                                    sa.dbg("found cross quad[%d] p[%d] !  at %.0f,%.0f",t_p1.idx,i,t_p3.x,t_p3.y);
                                continue;
                            }
                            if (isdebugCross)
                                sa.ps("Found In Quad[%d]!! [%d]txy=%.0f %.0f  ",t_p1.idx,t_p3.idx,x,y);
                            // A target inside the quad whose path crosses neither end's path is
                            // only recorded on t_p1. Its target is left unchanged.
                            t_p1.addCrossPoint(t_p3);
                            continue;
                        }
                    }
                }
            }
        }

        boolean  isCrossLines(float x1,float y1,float x2,float y2){
            int i;
            for (i=0;i<lines.size();i++){
                if (isCrossLine(x1,y1,x2,y2,lines.get(i).plist))
                    return true;
            }
            return false;
        }
        /**
         * A triangle that findTrangle already finds is rejected, and the method returns false. The
         * coordinates are copied when the triangle is added, so later moves of the points do not
         * change x1..y3.
         */
        boolean addTrangle(TLinePoint p1, TLinePoint p2, TLinePoint p3){
            if (findTrangle(p1,p2,p3)>=0)
                return false;
            if (calcpass == 2&& tlist.size()==47)
                sa.dbg();
            if (p1.x==p2.x&&p1.y==p2.y)
                sa.dbg();
            if (p2.x==p3.x&&p2.y==p3.y)
                sa.dbg();
            if (p1.x==p3.x&&p1.y==p3.y)
                sa.dbg();
            TShapeTrangle p;
            p = new TShapeTrangle();
            p.x1 = p1.x;
            p.y1 = p1.y;
            p.x2 = p2.x;
            p.y2 = p2.y;
            p.x3 = p3.x;
            p.y3 = p3.y;
            tlist.add(p);
            p.p1 = p1;p.p2 = p2;p.p3 = p3;
            return true;
        }
        /**
         * The first pass matches the same three point objects in the same order. The second pass
         * falls back to isTrangle. In both cases the first match's index is returned.
         */
        int findTrangle(TLinePoint p1, TLinePoint p2, TLinePoint p3){
            int i;
            for (i=0;i<tlist.size();i++){
                if (tlist.get(i).p1==p1&&tlist.get(i).p2==p2&&tlist.get(i).p3==p3){
                    return i;
                }
            }
            for (i=0;i<tlist.size();i++){
                if (tlist.get(i).isTrangle(p1,p2,p3))
                    return i;
            }

            return -1;
        }

    };
    /**
     * This is static, so it switches the cross-debug output for every instance at once.
     */
    static boolean isdebugCross = false;
    int calcpass = 0;

}
