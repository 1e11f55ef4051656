package com.ralroren.mcsvr;

import android.graphics.Point;

import java.util.ArrayList;

public class Txt3D {
    static boolean isdebug = false;

    class TLink {
        boolean isdel;
        TLinePoint p1, p2;

        TLink() {
        }

        TLink(TLinePoint _p1, TLinePoint _p2) {
            p1 = _p1;
            p2 = _p2;
        }

        boolean isCross(TLinePoint pp1, TLinePoint pp2) {
            if (isCrossLine(pp1.x, pp1.y, pp2.x, pp2.y, p1.x, p1.y, p2.x, p2.y, false)) {
                return true;
            }
            return false;
        }
    }

    //----------------

    int m_imgw, m_imgh;
    //-1外面,1里面,0无 为填充方式
    byte[] m_fillbuf;
    //填充步长标志(用来找外圈的)
    int m_bufstep = 0;
    TShapeInfo m_sp;

    int calcpass = 0;

    public ArrayList<TShapeInfo> m_shapelist = new ArrayList<TShapeInfo>();

    enum TPointType {
        emPointNull, //null
        emPointOut, //outside
        emPointIn, //inside,此时表示用来求出轮廓的内点(不是内边的点)
        emPointEnd, //最后的点
        emPointLink //boundary point
    }


    //求出step步长图
    void calcHeightMap(int step) {
        clearfilltag();
        int xx, yy, xt = m_imgw, yt = m_imgh;
        // The first ring takes every tagged point that is not an inner point and gives it step 1.
        cline1count = 0;
        for (yy = 0; yy < m_imgh; yy++) {
            for (xx = 0; xx < m_imgw; xx++) {
                // m_fillbuf is row-major and must hold at least m_imgw * m_imgh entries.
                int xy = yy * m_imgw + xx;
                //只填充第一边外轮廓 不要管啥内点不内点
                if (isPointTag(xy, 1) && (getPointType(xy) != TPointType.emPointIn)) {
                    cline1x[cline1count] = xx;
                    cline1y[cline1count] = yy;
                    cline1count++;
                    m_fillbuf[yy * m_imgw + xx] = 1;
                    setPointStep(xx, yy, 1);
                }
            } //end for xx
        } //end yy

        int s = 1;
        if (1 < step) {
            do {
                s++;
                {
                    cline2count = 0;

                    //收集可以填充的点
                    for (int i = 0; i < cline1count; i++) {
                        for (int j = 0; j < 8; j++) {
                            xx = cline1x[i] + cxy[j].x;
                            yt = cline1y[i] + cxy[j].y;
                            //越界
                            if (xx < 0 || yt < 0 || xx >= m_imgw || yt >= m_imgh) {
                                continue;
                            }
                            //已经填充
                            if (m_fillbuf[yt * m_imgw + xx] != 0) {
                                continue;
                            }
                            // Only tagged cells spread further; untagged ones stop the ring.
                            if (isPointTag(xx, yt, 1)) {
                                m_fillbuf[yt * m_imgw + xx] = 1;
                                cline2x[cline2count] = xx;
                                cline2y[cline2count] = yt;
                                setPointStep(xx, yt, s);
                                cline2count++;
                            }
                        }
                    }


                    // No unfilled tagged neighbour is left, so later rings would also be empty.
                    if (cline2count == 0) {
                        break;
                    }

                    cline1count = cline2count;

                    for (int i = 0; i < cline1count; i++) {
                        cline1x[i] = cline2x[i];
                        cline1y[i] = cline2y[i];
                    }
                } //end loop
            } while (s < step); //end line
        }
        // If a ring comes up empty, s is already one past the last filled ring. With step 5 and
        // rings 1..3 filled, m_bufstep is 4. A full run leaves s equal to step, and step <= 1
        // leaves 1.
        m_bufstep = s;
    }



    /**
     * Triangulates every shape in m_shapelist in turn and logs the total triangle count.
     */
    public void calcFace() {
        sa.dbg("----------sp=%d---------", m_shapelist.size());
        int cnt = 0;
        for (int i = 0; i < m_shapelist.size(); i++) {
            if (isdebug) sa.dbg("========sp[%d] begin============================", i);
            calcTrangleShape(m_shapelist.get(i));
            m_shapelist.get(i).removeBadTrangle();
            cnt += m_shapelist.get(i).tlist.size();
            if (isdebug) sa.dbg("========sp[%d] end============================", i);
        }

        sa.dbg("ok t=%d",cnt);
        return;
    }

    /**
     * Tests against every link in m_links, whatever its isdel flag.
     */
    boolean isCrossLinks(TLinePoint pp1, TLinePoint pp2) {
        for (int i = 0; i < m_links.size(); i++) {
            if (m_links.get(i).isCross(pp1, pp2)) {
                return true;
            }
        }
        return false;
    }


    void printspline(TShapeInfo spx) {
        sa.ps("splines = %d", spx.lines.size());
        for (int i = 0; i < spx.lines.size(); i++) {
            sa.dbg("sp line[%d] %s outline=%b", i, spx.lines.get(i).isnew ? "NEW" : "", spx.lines.get(i).isoutline);
            spx.lines.get(i).printline();
        }
    }

    void calcTrangleShape(TShapeInfo spx) {
        m_sp = spx;
        // Clears previous triangles and candidate links so a repeated run starts fresh.
        clearCalcFace(m_sp);
        int i, j;
        m_sp.refreshIndex();

        TShapeLine line;

        // A lone contour of three points is already a triangle. Fewer than three points gives no
        // face.
        if (m_sp.lines.size() == 1 && m_sp.lines.get(0).plist.size() <= 3) {
            //简单的启用
            if (m_sp.lines.get(0).plist.size() == 3) {
                m_sp.addTrangle(m_sp.lines.get(0).plist.get(0), m_sp.lines.get(0).plist.get(1), m_sp.lines.get(0).plist.get(2));
            }
            return;
        }

        if (isdebug) printspline(m_sp);
        //继续

        if (calcpass == 2) sa.dbg();

        // m_links is shared across shapes and must be emptied per shape.
        m_links.clear();

        checkLineCross(m_sp);

        TShapeLine line2;
        TLinePoint p1, p2, p21, p22;
        //形成简单三角
        for (i = m_sp.lines.size() - 1; i >= 0; i--) {
            line2 = m_sp.lines.get(i);
            if (line2.plist.size() == 3 && line2.isoutline) {
                m_sp.addTrangle(line2.plist.get(0), line2.plist.get(1), line2.plist.get(2));
            }
        }

        m_sp.refreshLineIndex();
        m_sp.calcAngleDir(false);

        checkLine(m_sp);

        if (calcpass == 2) sa.dbg();

        TLinePoint p;
        //把所有的点连起来
        for (i = 0; i < m_sp.lines.size(); i++) {
            line = m_sp.lines.get(i);
            for (j = 0; j < line.plist.size(); j++) {
                p = line.plist.get(j);
                if (j == 76 && p.isLink(line, 119)) sa.dbg();
                checkLink(m_sp, p);
                if (j == 76 && p.isLink(line, 119)) sa.dbg();
            }
        }

        //裁剪重复的连线
        doSelectLinks(m_sp);

        if (isdebug) printlinks();


        // One counter per link, parallel to m_links. No links are added after selection, so the
        // indices stay valid. A link counts a triangle only when addTrangle returns true. A link
        // on two triangles is finished and gets isdel.
        int[] linkcount = new int[m_links.size()];
        int index1, index2;

        //用2条边形成三角
        for (index1 = 0; index1 < m_links.size(); index1++) {
            if (m_links.get(index1).isdel) {
                continue;
            }

            TLink link = m_links.get(index1);
            p1 = link.p1.getPrevPoint();
            p2 = link.p1.getNextPoint();
            p21 = link.p2.getPrevPoint();
            p22 = link.p2.getNextPoint();

            //找2个点一样的

            for (index2 = 0; index2 < m_links.size(); index2++) {
                if (index2 == index1) {
                    continue;
                }

                TLink link2 = m_links.get(index2);

                if (link2.isdel) {
                    continue;
                }

                // link2 must share an endpoint with link for the two to form two sides of one
                // triangle.
                if (link2.p1 == link.p1 || link2.p2 == link.p2 || link2.p1 == link.p2 || link2.p2 == link.p1) {
                    // The third corner must be a contour neighbour of one of link's endpoints, so
                    // the closing side lies along the outline.
                    if (link2.p1 == p1 || link2.p1 == p2 || link2.p1 == p21 || link2.p1 == p22) {
                        if (m_sp.addTrangle(link.p1, link.p2, link2.p1)) {
                            if (index1 == 55 || index2 == 55) {
                                sa.dbg();
                            }
                            linkcount[index1]++;
                            linkcount[index2]++;
                        }
                    }
                    if (link2.p2 == p1 || link2.p2 == p2 || link2.p2 == p21 || link2.p2 == p22) {
                        if (m_sp.addTrangle(link.p1, link.p2, link2.p2)) {
                            if (index1 == 55 || index2 == 55) {
                                sa.dbg();
                            }

                            linkcount[index1]++;
                            linkcount[index2]++;
                        }
                    }
                }
                // Counts of 2 retire a link at once, so later searches skip it. Breaking when link
                // itself is full stops it from collecting a third triangle.
                if (linkcount[index2] == 2) {
                    m_links.get(index2).isdel = true;
                }
                if (linkcount[index1] == 2) {
                    m_links.get(index1).isdel = true;
                    break;
                }
            }
        }

        sa.dbg();


        //修复2边的
        for (index1 = 0; index1 < m_links.size(); index1++) {
            if (m_links.get(index1).isdel) {
                continue;
            }
            if (calcpass == 2 && index1 == 45) {
                sa.dbg();
            }
            TLink link = m_links.get(index1);

            p1 = link.p1.getPrevPoint();
            p2 = link.p1.getNextPoint();
            p21 = link.p2.getPrevPoint();
            p22 = link.p2.getNextPoint();
            // Compares positions, not identity, so duplicated points that share a location still
            // close the triangle.
            if (p1.isSamePosition(p21) || p1.isSamePosition(p22)) {
                if (m_sp.addTrangle(link.p1, link.p2, p1)) {
                    linkcount[index1]++;
                    if (linkcount[index1] == 2) {
                        link.isdel = true;
                        continue;
                    }
                }
            }
            // When prev and next sit at the same spot, the triangle from p2 would repeat the one
            // just tried from p1.
            if (p2.isSamePosition(p1)) {
                continue;
            }

            if (p2.isSamePosition(p21) || p2.isSamePosition(p22)) {
                if (m_sp.addTrangle(link.p1, link.p2, p2)) {
                    linkcount[index1]++;
                    if (linkcount[index1] == 2) {
                        link.isdel = true;
                        continue;
                    }
                }
            }

        }


        TLink link2;
        //这时可能剩余几个边,可以继续尝试把三角形补起来
        for (index1 = 0; index1 < m_links.size(); index1++) {
            if (m_links.get(index1).isdel) {
                continue;
            }

            TLink link = m_links.get(index1);

            for (index2 = 0; index2 < m_links.size(); index2++) {
                if (m_links.get(index2).isdel || index2 == index1) {
                    continue;
                }

                link2 = m_links.get(index2);

                int index3;
                if (link2.p1 == link.p2) {
                    // The third side must be an existing unfinished link, so all three counters
                    // are raised together.
                    index3 = findLinks(link2.p2, link.p1, true);
                    if (index3 >= 0 && m_sp.addTrangle(link.p1, link.p2, link2.p2)) {
                        linkcount[index1]++;
                        if (linkcount[index1] == 2) {
                            if (index1 == 55) {
                                sa.dbg();
                            }
                            link.isdel = true;
                        }
                        linkcount[index2]++;
                        if (linkcount[index2] == 2) {
                            if (index2 == 55) {
                                sa.dbg();
                            }
                            link2.isdel = true;
                        }
                        linkcount[index3]++;
                        if (linkcount[index3] == 2) {
                            if (index1 == 55) {
                                sa.dbg();
                            }
                            m_links.get(index3).isdel = true;
                        }
                        continue;
                    }
                }


                if (link2.p1 == link.p1) {
                    index3 = findLinks(link2.p2, link.p2, true);
                    if (index3 >= 0 && m_sp.addTrangle(link.p1, link.p2, link2.p2)) {
                        linkcount[index1]++;
                        if (linkcount[index1] == 2) {
                            if (index1 == 55) {
                                sa.dbg();
                            }
                            link.isdel = true;
                        }
                        linkcount[index2]++;
                        if (linkcount[index2] == 2) {
                            if (index1 == 55) {
                                sa.dbg();
                            }
                            link2.isdel = true;
                        }
                        linkcount[index3]++;
                        if (linkcount[index3] == 2) {
                            if (index1 == 55) {
                                sa.dbg();
                            }
                            m_links.get(index3).isdel = true;
                        }
                    }
                }
            }

        }


        int linkbadcnt = 0;
        for (i = 0; i < m_links.size(); i++) {
            if (!m_links.get(i).isdel) {
                TLink link = m_links.get(i);
                if (isdebug) sa.dbg("[%d]cf:found bad link[%d] %.0f,%.0f -- %.0f,%.0f ", linkbadcnt, i, link.p1.x, link.p1.y, link.p2.x, link.p2.y);
                linkbadcnt++;
            }
        }

        //检查三角的方向

        int kk;
        // Runs backwards so remove(i) does not shift triangles still to be checked.
        for (i = m_sp.tlist.size() - 1; i >= 0; i--) {
            if (m_sp.tlist.get(i).isCollapse()) {
                m_sp.tlist.remove(i);
                continue;
            }
            kk = getTrangleDir(m_sp.tlist.get(i));
            if (kk == 0) {
                sa.dbg("Found bad trangle  delete it!");
                m_sp.tlist.get(i).printTrangle(i);
                m_sp.tlist.remove(i);
            } else if (kk > 0) {
                // Triangles with positive direction are flipped, so every kept triangle ends up
                // with the same winding. Zero direction means degenerate, and it is dropped.
                m_sp.tlist.get(i).invert();
            }
        }


        sa.dbg("ok, tcount=" + spx.tlist.size());
        if (isdebug) {
            m_sp.printTrangle();
        }
        return;
    }

    ArrayList<TLink> m_links = new ArrayList<TLink>();




    int cline1count, cline2count;
    /**
     * Each ring must fit in 60000 points, or the ring-collection loops throw
     * ArrayIndexOutOfBoundsException.
     */
    int[] cline1x = new int[60000], cline1y = new int[60000];
    int[] cline2x = new int[60000], cline2y = new int[60000];
    void printlinks() {
        int i;
        TLink l;
        for (i = 0; i < m_links.size(); i++) {
            l = m_links.get(i);
            sa.ps("link[%d] %.0f,%.0f-%.0f,%.0f  isdel=%b", i, l.p1.x, l.p1.y, l.p2.x, l.p2.y, l.isdel);
        }
    }

    private void doSelectLinks(TShapeInfo spx) {
        doSelectLinks_dmin_a(spx);
        return;
    }


    /**
     * Shortest-link-only variant of the selection. It uses the same crossing and index rules as
     * doSelectLinks_dmin_a.
     */
    private void doSelectLinks_dmin(TShapeInfo spx) {

        int i, j, k;
        boolean isok = false;

        TLink link;
        TLinePoint p1,p2;
        float x,y,x2,y2;
        float dd;
        int jj;
        float mindis;
        do {
            isok = false;

            //以最小距离优先
            for (i = 0; i < spx.lines.size(); i++) {
                for (j = 0; j < spx.lines.get(i).plist.size(); j++) {
                    p1 = spx.lines.get(i).plist.get(j);
                    jj = -1;
                    mindis = -1;

                    for (k = p1.links.size() - 1; k >= 0; k--) {
                        p2 = p1.links.get(k);
                        //如果与已经产生的线相交
                        if (isCrossLinks(p1, p2)) {
                            if (jj > k) {
                                jj--;
                            }
                            p1.removeLink(p2);
                            p2.removeLink(p1);
                            continue;
                        }

                        x = p1.x;
                        y = p1.y;
                        x2 = p2.x;
                        y2 = p2.y;
                        dd = sm.getLength2(x, y, x2, y2);

                        if (mindis == -1 || dd < mindis) {
                            jj = k;
                            mindis = dd;
                        }
                    }

                    if (jj >= 0) {
                        p2 = p1.links.get(jj);
                        link = new TLink(p1, p2);
                        m_links.add(link);

                        p1.removeLink(p2);
                        p2.removeLink(p1);
                        isok = true;
                    }

                }
            }
        } while (isok);
    }

    private void doSelectLinks_dmin_a(TShapeInfo spx) {
        int i, j, k;
        boolean isok = false;

        TLink link;
        TLinePoint p1,p2;
        float x,y,x2,y2;
        float dd;
        int ii,jj;
        float mindis;
        // Repeats until a full sweep adds no link. Each added link is removed from both endpoints'
        // candidates, so every pass shrinks the pool and the loop ends. Links picked earlier block
        // crossing candidates later, so point order affects the result.
        do {
            isok = false;

            //以最小距离优先
            for (i = 0; i < spx.lines.size(); i++) {
                for (j = 0; j < spx.lines.get(i).plist.size(); j++) {
                    p1 = spx.lines.get(i).plist.get(j);
                    jj = ii = -1;
                    mindis = -1;

                    // dotmin holds the highest dot product seen so far, and dotmax holds the
                    // length of that same candidate. -100 marks that none has been scored yet.
                    float dotmax = 0f;
                    float dotmin = -100.0f;

                    // Walks candidates from the end so that removing entry k never shifts an entry
                    // still to be visited. Only the already-picked indices jj and ii, which come
                    // from higher slots, can move.
                    for (k = p1.links.size() - 1; k >= 0; k--) {
                        p2 = p1.links.get(k);
                        //如果与已经产生的线相交
                        if (isCrossLinks(p1, p2)) {
                            // A picked index above k slides down one slot when entry k is removed.
                            // Without this, jj or ii would point at the wrong neighbour or past
                            // the end.
                            if (jj > k) {
                                jj--;
                            }
                            if (ii > k) {
                                ii--;
                            }
                            p1.removeLink(p2);
                            p2.removeLink(p1);
                            continue;
                        }

                        x = p1.x;
                        y = p1.y;
                        x2 = p2.x;
                        y2 = p2.y;
                        dd = sm.getLength2(x, y, x2, y2);


                        if (mindis == -1 || dd < mindis) {
                            mindis = dd;
                            jj = k;
                        }

                        // Coincident points give a length of 0 and no direction. They can still
                        // win as shortest but never as best-facing.
                        if (dd > 0) {
                            float dot = (x2 - x) / dd * p1.jx + (y2 - y) / dd * p1.jy;
                            if (dotmin == -100.0f || dot > dotmin) {
                                ii = k;
                                dotmin = dot;
                                dotmax = dd;
                            }
                        }
                    }

                    // Example: shortest candidate length 4, best-facing candidate length 9. Since
                    // 9 <= 4 * 2.5 = 10, the best-facing one wins. At length 11 the shortest is
                    // kept.
                    if (jj >= 0) {
                        // prefer the best-facing link when it is not much longer than the shortest one
                        if (ii >= 0 && dotmax <= mindis * 2.5f) {
                            jj = ii;
                        }
                        p2 = p1.links.get(jj);
                        if (p1.isPos(68, 51) && p2.isPos(65,39)) sa.dbg();
                        link = new TLink(p1, p2);
                        m_links.add(link);

                        p1.removeLink(p2);
                        p2.removeLink(p1);
                        isok = true;
                    }

                }
            }
        } while (isok);
    }


    /**
     * Picks at most one link per contour on each pass: the best-facing candidate among those
     * shorter than the current minimum.
     */
    private void doSelectLinks_dmin_angle(TShapeInfo spx) {
        //先处理所有可以处理的角度
        int i, j, k;
        boolean isok = false;

        TLink link;
        TLinePoint p1,p2;
        float x,y,x2,y2;
        float dd;
        int ii,jj;
        float mindis;
        do {
            isok = false;

            for (i = 0; i < spx.lines.size(); i++) {
                //以最小距离优先
                ii = jj = -1;
                mindis = -1;
                for (j = 0; j < spx.lines.get(i).plist.size(); j++) {
                    p1 = spx.lines.get(i).plist.get(j);
                    float dotmax = -100.0f;
                    for (k = p1.links.size() - 1; k >= 0; k--) {
                        p2 = p1.links.get(k);
                        x = p1.x;
                        y = p1.y;
                        x2 = p2.x;
                        y2 = p2.y;
                        dd = sm.getLength2(x, y, x2, y2);
                        if (dd == 0) {
                            continue;
                        }
                        if (mindis != -1 && dd >= mindis) {
                            continue;
                        }

                        //如果与已经产生的线相交
                        if (isCrossLinks(p1, p2)) {
                            // Only the entry at or below k on the same point shifts when k is
                            // removed.
                            if (ii == j && jj > k) {
                                jj--;
                            }
                            p1.removeLink(p2);
                            p2.removeLink(p1);
                            continue;
                        }

                        //检查是否在角度内
                        float dot = (x2 - x)/dd * p1.jx + (y2 - y)/dd * p1.jy;
                        if (dotmax == -100.0f || dot > dotmax) {
                            mindis = dd;
                            ii = j;
                            jj = k;
                            dotmax = dot;
                        }
                    }
                }

                //取出找到的最小连线
                if (ii >= 0 && jj >= 0) {
                    p1 = spx.lines.get(i).plist.get(ii);
                    p2 = p1.links.get(jj);
                    link = new TLink(p1, p2);
                    m_links.add(link);
                    p1.removeLink(p2);
                    p2.removeLink(p1);
                    isok = true;
                }
            }
        } while (isok);
    }



    //找出连接的已经存在的
    int findLinks(TLinePoint p1, TLinePoint p2, boolean isnotdel) {
        // Matches in either direction and returns the first index, or -1. With isnotdel, finished
        // links are ignored.
        int i;
        for (i = 0; i < m_links.size(); i++) {
            if (isnotdel && m_links.get(i).isdel) {
                continue;
            }
            if (m_links.get(i).p1 == p1 && m_links.get(i).p2 == p2) {
                return i;
            }
            if (m_links.get(i).p1 == p2 && m_links.get(i).p2 == p1) {
                return i;
            }
        }
        return -1;
    }



    private void clearCalcFace(TShapeInfo spx) {
        spx.tlist.clear();

        int i,j;
        for (i = 1; i < spx.lines.size(); i++) {
            // Clears bit 1 of the tag and leaves other bits unchanged.
            spx.lines.get(i).tag &= ~1;
        }

        //all point link clear;
        for (i = 0; i < spx.lines.size(); i++) {
            for (j = 0; j < spx.lines.get(i).plist.size(); j++) {
                spx.lines.get(i).plist.get(j).links.clear();
            }
        }
    }



    //如果p3有同位置的点
    boolean inAngleAllSamePoint(TLinePoint p1, TLinePoint p2, TShapeLine sline) {
        // Returns true when sline has no other isSame point at p1's position. Otherwise p2 must be
        // inside the angle of each such copy.
        for (int i = 0; i < sline.plist.size(); i++) {
            if (!sline.plist.get(i).isSame) {
                continue;
            }

            TLinePoint point2 = sline.plist.get(i);
            if (point2 == p1) continue;

            if (point2.x == p1.x && point2.y == p1.y ) {
                if (!isInAngle(p2, point2)) {
                    return false;
                }
            }
        } //end all

        return true;
    }


    //检查p1点所有可以连接的点
    private boolean checkLink(TShapeInfo spx, TLinePoint p1) {
        TLinePoint point2, p1p, p1n;
        TShapeLine line;
        boolean isFound = false;
        boolean isok, isoutline;
        int i, j, k;

        //相邻的前后两点不能连接
        p1p = p1.getPrevPoint();
        p1n = p1.getNextPoint();

        if (calcpass == 2 && p1.isPos(65.0f, 39.0f)) sa.dbg();
        if (calcpass == 2 && p1.isPos(68.0f, 51.0f)) sa.dbg();


        for (i = 0; i < spx.lines.size(); i++) {
            line = spx.lines.get(i);
            for (j = 0; j < line.plist.size(); j++) {
                point2 = line.plist.get(j);

                if (p1.isPos(65.0f, 39.0f) && point2.isPos(68.0f, 51.0f)) sa.dbg();

                isoutline = p1.parent.isoutline;
                //在角度内
                if (isInAngle1(point2, p1, p1p, p1n, isoutline)) {
                    // A point with isSame has copies at the same position. The candidate is
                    // dropped unless it is inside the angle of every copy too.
                    if (p1.isSame) {
                        isok = false;
                        for (k = 0; k < spx.lines.size(); k++) {
                            if (!inAngleAllSamePoint(p1, point2, spx.lines.get(k))) {
                                isok = true;
                                break;
                            }
                        }
                        if (isok) continue;
                    }

                    if (!spx.isCrossLines(p1.x, p1.y, point2.x, point2.y) ) {

                        if (p1.isPos(65.0f, 39.0f) && point2.isPos(68.0f, 51.0f)) sa.dbg();
                        if (p1.isPos(68.0f, 51.0f) && point2.isPos(65.0f, 39.0f)) sa.dbg();

                        // Candidates are stored at both ends. A pair accepted from each endpoint's
                        // own call is added twice.
                        p1.links.add(point2);
                        point2.links.add(p1);
                        isFound = true;
                    }

                }
            }
        }
        return isFound;
    }


    //----------------
    Point cxy[] = new Point[] {
            new Point(0, -1),
            new Point(1, -1),
            new Point(1, 0),
            new Point(1, 1),
            new Point(0, 1),
            new Point(-1, 1),
            new Point(-1, 0),
            new Point(-1, -1)
    };
}
