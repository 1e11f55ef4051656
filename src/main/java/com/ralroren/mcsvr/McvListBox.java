/*
 * Shows the rows of a keyed data table by copying a layout template (a group box built from the
 * first page of an XML file) once per visible cell. start() resets the scroll and page timers,
 * loads the key list into m_data and builds the template through setLayout. update() refreshes the
 * data, and draw() paints the background, cells, grid lines and border in that order. drawCell()
 * works out the visible range, moves the scroll offset by elapsed frames or jumps a page, and asks
 * prepareGroupBox for a pooled template copy bound to each data row. updateGroupBoxInfo then fills
 * the copy's info and image boxes from m_data through the shared field m_row.
 */
package com.ralroren.mcsvr;

import android.graphics.Color;
import android.graphics.PointF;

import java.util.ArrayList;

public class McvListBox  extends McvObj {

    /**
     * Holds the key list, row values and the image lookup; it is created with this list box as its
     * owner.
     */
    public McvListData m_data;

    public McvListBox(McvPage page, int no) {
        super(page, no);
        objtype = "McListBox";
        m_data=new McvListData(this);
    }

    /**
     * isPlayEnd compares the milliseconds since start() against playtime * 1000.
     */
    float playtime = 600; // 秒，600秒=10分钟
    int backcolor = Color.BLACK;
    int linewidth = 1;
    int linecolor = 0xff808080;
    int rowheight = 80;
    int colwidth = 320;
    int animode = 0; // 0 静态 1滚动 2翻页
    /**
     * Index into getMoveStep; level 2 moves 1 pixel per frame.
     */
    int speedLevel=2;

    boolean linehide;

    String keylistFile;
    String layout = "";
    /**
     * 0 places cells side by side at colwidth steps along x, and 1 stacks them at rowheight steps
     * along y; draw() zeroes the offset on the axis that does not move.
     */
    int dir = 1;

    /**
     * Seconds each page stays shown when animode is 2; isNeedPageUp reads it.
     */
    float pagetimeSec;


    private long begintick = 0;
    /**
     * Pool of template copies; each copy is tagged with the data row it shows, and -1 marks a free
     * copy.
     */
    private ArrayList<McvGroupBox> groupboxList = new ArrayList<McvGroupBox>();
    /**
     * Template built by setLayout; it is only copied into the pool and never drawn itself.
     */
    private McvGroupBox m_groupbox;

    /**
     * Scroll offset within one cell, kept in (-cell size, 0]; it shrinks each frame and is wrapped
     * back by one cell in drawCell.
     */
    float begin_dx;
    float begin_dy;

    /**
     * Index of the first visible group, not a data row; getDataRow turns it into a data row.
     */
    int begincol;
    int beginrow;
    /**
     * Number of data rows one group box uses, taken from the template's getMaxInfoRow.
     */
    int cellRows = 1;

    TGtRect rt = new TGtRect();

    /**
     * Frame count at the last scroll step; 0 means no step yet, so the first frame does not move
     * the offset.
     */
    public long mLastFrameCount = 0;

    public long getPlayFrameCount1() {
        return g.getFrameNo() - beginFrameNo;
    }

    private long m_pageBeginTick;
    private long m_pageBeginFrameNo;

    /**
     * Page change test for animode 2. Without sync it uses wall-clock ticks; otherwise the frame
     * check below assumes 60 frames per second, so pagetimeSec 5 means 300 frames.
     */
    boolean isNeedPageUp() {
        if (animode != 2)
            return false;

        //无同步时
        if(g.isSyncNull()) {
            long tick = sa.GetTickCount();
            if(tick-m_pageBeginTick>pagetimeSec*1000) {
                // Resetting the mark on a page change makes the next page wait a full period, e.g.
                // pagetimeSec 5 gives 5000 ms between changes.
                m_pageBeginTick=tick;
                return true;
            }
            return false;
        }

        long frames=(long)(pagetimeSec*60);
        if (g.getFrameNo() - m_pageBeginFrameNo > frames) {
            m_pageBeginFrameNo = g.getFrameNo();
            return true;
        }
        return false;
    }

    @Override
    public boolean start() {
        return start(0,0,0);
    }

    @Override
    public boolean start(int x,int y,long timeout) {
        // Every timer and scroll value restarts here, so play time, paging and scrolling all count
        // from this call.
        begintick = sa.GetTickCount();
        m_pageBeginTick=sa.GetTickCount();
        beginFrameNo=g.getFrameNo();
        m_pageBeginFrameNo=beginFrameNo;
        begin_dx=0;
        begin_dy=0;
        begincol=0;
        beginrow=0;
        mLastFrameCount=0;

        // On the head player the start frame number is sent as a SetFrameNo sync command.
        if(g.ishead()) {
            g.getPlayer().sendSyncCmd(sync.SyncCmd_SetFrameNo,
                    1,0,0,beginFrameNo,0,null);
        }

        // A key list that fails to load is only logged, and start still returns true.
        if (keylistFile != null && keylistFile.length() > 0) {
            if (setDataKeyListFile(keylistFile) == 0) {
                sa.ps("ERROR keyfile " + keylistFile);
            }
        }
        // An empty layout name also ends up here, because setLayout returns false for it.
        if (!setLayout(layout)) {
            sa.ps("ERROR layout! "+ layout);
        }
        return true;
    }

    @Override
    public void update() {
        m_data.update();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void release() {
        // The template and every pooled copy are released before the data.
        if (m_groupbox != null)
            m_groupbox.release();
        m_groupbox = null;
        for (int i = 0; i < groupboxList.size(); ++i)
            groupboxList.get(i).release();
        groupboxList.clear();
        m_data.release();
    }

    @Override
    public boolean isPlayEnd() {
        // Example: with playtime 600 this turns true once more than 600000 ms have passed since
        // start().
        return sa.GetTickCount() - begintick > playtime * 1000;
    }

    public boolean setLayout(String layoutfile) {
        // The old template is released first, so repeated calls do not keep an earlier one.
        if (m_groupbox != null) {
            m_groupbox.release();
            m_groupbox = null;
        }
        if (layoutfile == null || layoutfile.length() == 0) {
            layout = "";
            return false;
        }
        // An empty result means the file was not found relative to the document's directory.
        String file = getMediaFile(layoutfile, getMcv().getDir());
        if (file.length() == 0) {
            sa.ps("ERROR layoutfile " + layoutfile);
            return false;
        }
        Mcv layoutCv = new Mcv();
        if (!layoutCv.LoadMcvFromXml(file))
            return false;
        if (layoutCv.GetPageCount() == 0)
            return false;
        McvPage page = layoutCv.pagelist.get(0);
        this.m_groupbox = new McvGroupBox(parentPage, objno);
        this.m_groupbox.width = layoutCv.m_mcvwidth;
        this.m_groupbox.height = layoutCv.m_mcvheight;
        this.m_groupbox.parentObj = this;
        // Objects are moved from the loaded page into the template and given this list box's page.
        for (int i = 0; i < page.objlist.size(); ++i) {
            McvObj obj = page.objlist.get(i);

            obj.parentObj = m_groupbox;
            obj.parentGroupBox = m_groupbox;
            obj.parentPage = this.parentPage;
            m_groupbox.objlist.add(obj);
        }
        // Clearing the list leaves the template as the only holder of the moved objects.
        page.objlist.clear();
        this.cellRows = m_groupbox.getMaxInfoRow();
        m_groupbox.start();
        return true;
    }

    @Override
    public void draw() {
        if (dir == 0) // 竖直
            begin_dy = 0;
        if (dir == 1) // 水平
            begin_dx = 0;
        drawBackColor();
        drawCell();
        drawGridLine();
        if (borderWidth > 0)
            drawBorder();
    }

    /**
     * A backcolor of 0 means no fill.
     */
    void drawBackColor() {
        if (backcolor == 0)
            return;
        rt.setWH(left, top, width, height);
        getCanvas().drawColor(rt, backcolor);
    }

    /**
     * Clipping to the list box bounds cuts off cells that are partly scrolled out; the clip is
     * cleared again afterwards.
     */
    void drawCell(McvGroupBox groupBox, float x, float y) {
        if (groupBox == null)
            return;
        groupBox.left = x;
        groupBox.top = y;
        groupBox.onMove();
        rt.setWH(left, top, width, height);
        getCanvas().setClipRect(rt);
        getCanvas().setClipBorder(rt);
        groupBox.draw();
        getCanvas().setClipBorder(null);
        getCanvas().setClipRect(null);
    }

    void drawCell() {
        if (m_groupbox == null)
            return;
        if (m_data.getRowCount() == 0)
            return;


        sa.GetTickCount();

        // 数据中 begincol为groupbox的行，非股票的行

        int rowCap = (int) (height / rowheight) + 1;
        int dispcol = (int) (width / colwidth) + 1;
        int pagecount = (int) (height / rowheight);
        int pagecol = (int) (width / colwidth);

        float step = getMoveStep(speedLevel);
        if (dir == 0) { // 竖直
            if (animode == 0) {
                begincol = 0;
                begin_dx = 0;
            }
            // The extra cell covers the one scrolling in from the edge.
            int endcol = begincol + dispcol + 1;

            if (animode == 1) {
                long tt = getPlayFrameCount1();
                long dt = tt - mLastFrameCount;
                // A gap of 10 frames or more skips the step, so the list does not jump after a
                // stall; e.g. step 1 and dt 2 move the offset by 2 pixels.
                if (mLastFrameCount != 0 && dt < 10) {
                    begin_dx = begin_dx - dt * step;
                }
                mLastFrameCount = tt;
            }

            for (int i = begincol; i < endcol; ++i) {
                float x = left + (i - begincol) * colwidth + begin_dx;
                float y = top + begin_dy;
                McvGroupBox groupBox = prepareGroupBox(i, begincol, endcol - begincol);
                drawCell(groupBox, x, y);
            }

            // 提前读下一屏数据
            for (int i = endcol; i < endcol + dispcol; ++i) {
                m_data.refreshRow(getDataRow(i));
            }


            // Example: colwidth 320 and begin_dx -321 give begin_dx -1 and the next group in
            // front.
            if ( begin_dx < -colwidth ) {
                begin_dx = begin_dx + colwidth;
                begincol = begincol + 1;

                //超过一定【页】后（页的概念），循环到0
                if( begincol > m_data.getRowCount()*2 ) {
                    begincol %= ((m_data.getRowCount() + cellRows - 1) / cellRows);
                }

            }
            if( animode == 2) { //每页停

                // Paging only happens when the data fills more than one page; otherwise the view
                // is held at the start.
                if(m_data.getRowCount()>cellRows*pagecol) {

                    if(isNeedPageUp()) {
                        // 窗口比整页列宽窄且余数小于窗口宽度的90%时，按可见列数减一翻页
                        if (width < colwidth * pagecol && ((int) width % colwidth) < width * 0.9f && dispcol > 1) {
                            pagecol = dispcol - 1;
                        }
                        // When the next page would start at or past the last row it goes back to
                        // 0; e.g. 10 rows, cellRows 1, pagecol 3: begincol 6 goes to 9, then 12 *
                        // 1 >= 10 sends it to 0.
                        if ((begincol + pagecol) * cellRows >= m_data.getRowCount()) {
                            //无法滚动了，直接跳0；
                            begincol = 0;
                        } else begincol += (pagecol);
                    }
                }
                else {
                    begincol=0;
                    begin_dx=0;
                }
            }

        } else { // 水平
            if (animode == 0) {
                beginrow = 0;
                begin_dy = 0;
            }
            // As with endcol, one more row than rowCap is drawn to cover the row entering at the
            // edge.
            int endrow = beginrow + rowCap + 1;

            if (animode == 1) {
                long tt = getPlayFrameCount1();
                long dt = tt - mLastFrameCount;
                if (mLastFrameCount != 0 && dt < 10) {
                    begin_dy = begin_dy - dt * step;
                }
                mLastFrameCount = tt;
            }

            for (int i = beginrow; i < endrow; ++i) {
                float x = left + begin_dx;
                float y = top + (i - beginrow) * rowheight + begin_dy;
                McvGroupBox groupBox = prepareGroupBox(i, beginrow, endrow - beginrow);
                drawCell(groupBox, x, y);
            }

            // 提前读下一屏数据
            for (int i = endrow; i < endrow + rowCap; ++i)
                m_data.refreshRow(getDataRow(i));

            if ( begin_dy < -rowheight ) {//已经滚动了一行了
                begin_dy = begin_dy + rowheight;
                beginrow = beginrow + 1;
                //超过一定【页】后（页的概念），循环到0
                if( beginrow > m_data.getRowCount()*2 ) {
                    beginrow %= ((m_data.getRowCount() + cellRows - 1) / cellRows);
                }
            }

            //翻页滚动
            if( animode == 2) {
                // Same paging rule as the other direction, counted in whole visible rows.
                if(m_data.getRowCount()>cellRows*pagecount) {
                    if(isNeedPageUp()) {
                        // 窗口比整页行高矮且余数小于窗口高度的90%时，按可见行数减一翻页
                        if (height < rowheight * pagecount && ((int) height % rowheight) < height * 0.9f && rowCap > 1) {
                            pagecount = rowCap - 1;
                        }

                        if ((beginrow + pagecount) * cellRows >= m_data.getRowCount()) {
                            beginrow = 0;
                        } else beginrow += (pagecount);
                    }
                }
                else {
                    beginrow=0;
                    begin_dy=0;
                }
            }
        }
    }

    PointF[] linex = null;
    PointF[] liney = null;

    /**
     * Lines follow the scroll offset so they move with the cells, and lines outside the box are
     * skipped.
     */
    void drawGridLine() {
        if (colwidth == 0 || rowheight == 0)
            return;
        if (linehide)
            return;

        if (dir == 1) { // 水平
            int rows = (int) height / rowheight + 1;
            if (dir == 0)
                rows = 1;
            float x1 = left;
            float x2 = left + width;
            // The point array is kept between frames and only reallocated when too short.
            if (linex == null || linex.length < (rows + 1) * 2) {
                linex = new PointF[rows * 2];
                for (int i = 0; i < linex.length; ++i)
                    linex[i] = new PointF();
            }
            float y = top + begin_dy;
            if (y < 0)
                y += rowheight;

            int n = 0;
            int k = 0;
            // Each visible line adds two points (its ends at k), and n counts the lines handed to
            // drawline.
            for (int i = 0; i < rows + 1; ++i) {
                if (y < top || y > top + height) {

                } else {
                    linex[k].y = y;
                    linex[k].x = x1;
                    k++;

                    linex[k].y = y;
                    linex[k].x = x2;
                    k++;
                    n++;
                }
                y += rowheight;
            }
            getCanvas().drawline(linex, n, linecolor, linewidth);
        }

        if (dir == 0) {
            float y1 = top;
            float y2 = top + height;
            int cols = (int) width / colwidth + 1;
            if (dir == 1)
                cols = 1;
            if (liney == null || liney.length < (cols + 1) * 2) {
                liney = new PointF[cols * 2];
                for (int i = 0; i < liney.length; ++i)
                    liney[i] = new PointF();
            }
            float x = left + begin_dx;
            if (x < 0)
                x += colwidth;

            int n = 0;
            int k = 0;
            for (int i = 0; i < cols + 1; ++i) {
                if (x < left || x > left + width) {

                } else {
                    liney[k].y = y1;
                    liney[k].x = x;
                    k++;

                    liney[k].y = y2;
                    liney[k].x = x;
                    k++;
                    n++;
                }
                x += colwidth;
            }
            getCanvas().drawline(liney, n, linecolor, linewidth);
        }

        // Without its own border the box is outlined with the grid line width and color.
        if (borderWidth == 0)
            drawBorder(linewidth, linecolor, 0);
    }

    /**
     * Data row currently being filled; updateGroupBoxInfo sets it, and both refreshInfo overloads
     * read it.
     */
    int m_row;
    /**
     * -2 means not looked up yet; after the first lookup it holds the px_change column index, or a
     * negative value when there is none.
     */
    int col_px_change = -2;

    /**
     * Children are matched by objtype string, and McInfoBox children are handled as McvTextBox.
     */
    void updateGroupBoxInfo(McvGroupBox groupBox, int datarow) {
        if (groupBox == null)
            return;
        this.m_row = datarow;

        for (int i = 0; i < groupBox.objlist.size(); ++i) {
            McvObj obj = groupBox.objlist.get(i);
            if (obj.objtype.equals("McInfoBox"))
                refreshInfo((McvTextBox) obj);
            if (obj.objtype.equals("McImageBox"))
                refreshInfo((McvImageBox) obj);
        }
    }

    void refreshInfo(McvTextBox infobox) {
        if(m_row==7)
            sa.dbg();
        if (infobox == null)
            return;
        if (infobox.infotype.length() == 0)
            return;
        // Rows outside the data, such as groups past the end when not wrapping, show empty text.
        if (m_row < 0 || m_row >= m_data.getRowCount()) {
            infobox.setInfoTxt("");
            return;
        }
        // The column index is found once by the name in infopara1 and then kept in fieldIndex.
        int n = infobox.fieldIndex;
        if (n < 0)
            n = m_data.getColIndex(infobox.infopara1);
        if (n < 0) {
            infobox.setInfoTxt("");
            return;
        }
        if (infobox.fieldIndex < 0) infobox.fieldIndex = n;
        int row = m_row;
        // inforow picks a row inside the group: for data row 6, inforow 3 reads row 8.
        if(infobox.inforow>0)
            row += (infobox.inforow-1);

        String value = m_data.getValue (row, n);
        String key = m_data.getKey(row);
        // Stays 0 when the px_change column is missing or its value is empty.
        double px_change = 0;
        if (col_px_change == -2)
            col_px_change = m_data.getColIndex("px_change");
        if (col_px_change >= 0) {
            String px = m_data.getValue (row, col_px_change);
            if (px != null && px.length() > 0) {
                px_change = sa.s2d(px);
            }
        }
        infobox.setInfoTxt(infobox.refreshInfoValue(value, key, px_change));
    }

    void refreshInfo(McvImageBox imagebox) {
        if (imagebox == null)
            return;
        int n = imagebox.fieldIndex;

        // The image column is looked up by Name, first as a column name and then by its remark.
        if (n < 0) {
            n =	m_data.getColIndex(imagebox.Name);
            if ( n < 0 ) n =	m_data.getColIndexByRem(imagebox.Name);
        }

        String value="";
        if (n >= 0) {
            value = m_data.getValue ( m_row, n );
            if (imagebox.fieldIndex < 0) imagebox.fieldIndex = n;
        }
        // Text from the first dot on is dropped, e.g. "abc.def" becomes "abc"; a leading dot keeps
        // the whole value.
        int nDot=value.indexOf('.');
        if(nDot>0)
            value=value.substring(0,nDot);

        McvImageItem item=null;
        // Any item count other than one is reset to a single fresh item.
        if( imagebox.imglist.size()!= 1 ) {
            //第一次显示，复用imagebox的item
            imagebox.release();
            item=(McvImageItem)imagebox.newItem();
        }
        else item=imagebox.imglist.get(0);

        if( value.length() == 0) {
            imagebox.visible=0;
            return;
        }
        imagebox.visible=1;

        //查找图片文件名是否存在
        String file=m_data.findImage(value);
        if( file==null ) {
            imagebox.visible=0;
            return;
        }

        //已经是图片了，就不再刷了
        if(item.file.equals(file))
            return;

        // The load-prepare flag is set only while the texture loads and is then put back to its
        // earlier value.
        boolean b=g.isLoadPrepare();
        g.setLoadPrepare(true);
        item.setImgFile(file);
        item.setNeedRefreshTex();
        item.updateTex();
        g.setLoadPrepare(b);

        imagebox.showitem(0, 0);
        return;
    }

    /**
     * Turns a group index into its first data row (group * cellRows). In animode 1 the index first
     * wraps modulo the group count, e.g. 10 rows and cellRows 3 give 4 groups, so group 5 maps to
     * row 3.
     */
    int getDataRow(int datarow) {

        if (animode == 1) {
            if (m_data.getRowCount() == 0) return cellRows * datarow;
            int mgd = m_data.getRowCount() / cellRows;
            if (m_data.getRowCount() % cellRows != 0) {
                mgd++;
            }
            if (mgd == 0) mgd = 1;
            datarow = datarow % mgd;
        }
        return cellRows * datarow;
    }

    /**
     * Separator candidates, tried in this order.
     */
    static final String CUTCHAR = "\t|,; ";

    /**
     * Returns the first character of sep that occurs in line, or 0 when none does.
     */
    char getSplitChar(String line, String sep) {
        for (int i = 0; i < sep.length(); ++i) {
            if (line.indexOf(sep.charAt(i)) >= 0) {
                return sep.charAt(i);
            }
        }
        return 0;
    }

    /**
     * Returns the number of keys passed to m_data, or 0 when nothing could be loaded.
     */
    int setDataKeyListFile(String listfile) {
        if (listfile == null || listfile.length() == 0)
            return 0;
        String file = getMediaFile(keylistFile, this.getMcv().getDir());

        if (file.length() == 0)
            return 0;
        McFileUtils.getFileSize(file);

        ArrayList<String> buff = new ArrayList<String>();
        if (!McFileUtils.loadUnicodeTxtFile(file, buff, false))
            return 0;

        if (buff.size() == 0)
            return 0;

        // 切割逗号分隔
        ArrayList<String> list = new ArrayList<String>();
        list.clear();

        int n = buff.size();
        // The separator is chosen from the first line only and used for every line; e.g. "A01,xyz"
        // gives key "A01".
        char sep=getSplitChar(buff.get(0), CUTCHAR);
        for (int i = 0; i < n; ++i) {
            if (buff.get(i).length() == 0 || buff.get(i).charAt(0) == '#')
                continue;
            int pos=-1;
            if(sep!=0) {
                pos=buff.get(i).indexOf(sep);
            }
            // With no separator, or one at position 0, the whole line is kept as the key.
            if (pos <= 0) {
                list.add(buff.get(i));
            } else {
                list.add(buff.get(i).substring(0, pos));
            }
        }
        n = list.size();

        m_data.initKeyList(list);

        return n;
    }

    void clearImages() {
        m_data.imagemap.clear();
        m_data.imagelist.clear();
    }

    /**
     * The key is the file name without directory or extension; a key already present is rejected
     * with false.
     */
    boolean addImage(String imgfile) {
        if (imgfile == null || imgfile.length() == 0)
            return false;
        String key = McFileUtils.GetFileName(imgfile);
        key = McFileUtils.GetFileMain(key);
        String file = m_data.findImage(key);
        if (file != null)
            return false;

        file = getMediaFile(imgfile, this.getMcv().getDir());
        m_data.imagelist.add(file);
        m_data.imagemap.put(key, file);
        return true;
    }

    String getImage(int n) {
        if (n < 0 || n >= m_data.imagelist.size())
            return "";
        return m_data.imagelist.get(n);
    }

    int getImageCount() {
        return m_data.imagelist.size();
    }

    //相对于实际数据来说datarow，只是个组号，真实的行号要按照cellRows递进
    McvGroupBox prepareGroupBox(int datarow,int mindatarow, int rowCap) {
        datarow = getDataRow(datarow);
        McvGroupBox groupBox = null;
        for (int i = 0; i < groupboxList.size(); ++i) {
            if (groupboxList.get(i).datarow == datarow) {
                groupBox = groupboxList.get(i);
                break;
            }
        }
        //还有必要再生成groupbox,groupBox可能的值，复制/空闲/找不到，如果是找不到
        if (groupBox == null && groupboxList.size() < rowCap) {
            McvGroupBox newBox = new McvGroupBox(getPage(), 0);
            newBox.copyFrom(m_groupbox);
            // Marking the new copy free lets the search below pick it right away.
            newBox.datarow = -1;
            newBox.parentObj = this;
            groupboxList.add(newBox);
            newBox.start();
        }

        //看有没有空闲的，找到再
        if (groupBox == null) {
            for (int i = 0; i < groupboxList.size(); ++i) {
                if (groupboxList.get(i).datarow == -1) {
                    groupBox = groupboxList.get(i);
                    break;
                }
            }
        }
        if (groupBox == null) {
            int begin=mindatarow;
            int end=mindatarow+rowCap;
            // Taking over a copy is only tried when the data holds more rows than the visible
            // cells. The window check also covers a wrapped range where begin is greater than end.
            if(rowCap*cellRows<m_data.getRowCount()){
                begin=getDataRow(begin);
                end=getDataRow(end);
                //data_row在这个区间内别人占了，该区间内的row不能抢
                int i = 0;
                for (i=0; i < groupboxList.size(); ++i) {
                    int dr=groupboxList.get(i).datarow;
                    if((begin<end&&(dr>=begin&&dr<=end)) ||
                    (begin>end&&(dr<=end||dr>=begin)) ||
                    (begin==end&&(dr<=begin||dr>=end)) )
                        continue;
                    break;
                }
                if(i>=groupboxList.size())
                    i=-1;
                if(i>=0)
                    groupBox = groupboxList.get(i);
            }
        }
        if(groupBox==null)
            return null;

        // The copy is refilled on every call, so shown values follow data updates each frame.
        updateGroupBoxInfo(groupBox, datarow);
        groupBox.datarow = datarow;

        return groupBox;
    }

    @Override
    void onIPChanged() {
        if(m_data!=null) {
            sa.ps("Refresh StockData!");
            m_data.refresh();
        }
    }
    /**
     * Pixels moved per frame: levels 0 to 5 double from 0.25 to 8, and any other level gives 1.
     */
    float getMoveStep(int level) {
        float step=1.0f;
        switch (level)
        {
            case 0:{step=0.25f;break;}
            case 1:{step = 0.5f;break;}
            case 2:{step = 1.0f;break;}
            case 3:{step = 2.0f; break;}
            case 4:{step = 4.0f; break;}
            case 5:{step = 8.0f; break;}
        }
        return step;
    }
}
