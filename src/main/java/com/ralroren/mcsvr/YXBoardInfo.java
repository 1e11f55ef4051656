/*
 * Loads a board layout from an XML file into boardinfo. Each YXBoard holds rows (TData), and each
 * row holds rectangles (OutRange) that map source texture columns to output positions. LoadConfig
 * walks the pull-parser events: a main tag with format 3 enables board tags, a board tag reads its
 * sizes and optional perspective file and, when rowcount is positive, its rows through loadBoard,
 * and a tag whose name starts with "data" inside an open board adds one row through loadBoardData.
 * After a successful parse, checkBoardData shifts rows of boards that have an icdir. The only
 * state shared across calls is boardinfo and mess, which holds the last text printed by ps.
 */
package com.ralroren.mcsvr;

import android.graphics.Point;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Keeps every board parsed so far; findBordInfo looks boards up by bid and getMess returns the
 * last message formatted by ps.
 */
public class YXBoardInfo {

    /**
     * LoadConfig appends to this list without clearing it, so a second load adds to the boards
     * already present.
     */
    ArrayList<YXBoard> boardinfo = new ArrayList<YXBoard>();
    int debug;
    private String mess = "";

    //加载配置 xml
	public boolean LoadConfig(String ccxml){
		if (!McFileUtils.IsExists(ccxml)) {
			return false;
        }
        try {
            FileInputStream instream;

            instream = new FileInputStream(ccxml);

            // Board tags are only read after a main tag with format 3 has been seen.
            boolean mainok = false;
            YXBoard board = null;
            XmlPullParser xmlParser = Xml.newPullParser();
            // The XmlUtils Read calls below take no parser argument, so they depend on the parser
            // handed over here and read the tag the parser currently stands on.
            XmlUtils.setParser(xmlParser);
            try {
                xmlParser.setInput(instream, "UTF-8");
                int evtType = xmlParser.getEventType();
                while (evtType != XmlPullParser.END_DOCUMENT) {
                    // Set on the closing main tag so the loop stops before calling next() again;
                    // anything after it is ignored.
                    boolean root = false;
                    switch (evtType) {
                    case XmlPullParser.START_DOCUMENT:// 文档开始事件,可以进行数据初始化处理
                        break;
                    case XmlPullParser.START_TAG:// 开始元素事件
                        if ("main".equals(xmlParser.getName())) {
                            // 检查format
                            if (3 != XmlUtils.ReadInt("format")) {
                                ps("err:bad format!");
                                return false;
                            }
                            mainok = true;
                        }
                        // The data branch is the else of this test, so a data tag is handled only
                        // when the tag is not a readable board and a board is still open.
                        if ("board".equals(xmlParser.getName()) && mainok) {
                            board = new YXBoard();
                            boardinfo.add(board);
                            board.bid = XmlUtils.ReadInt("bid");
                            // 对齐方式
                            String align = XmlUtils.ReadString("align");
                            // Only "right" sets align 2, which mirrors x positions in loadBoard
                            // and loadBoardData; any other value keeps the default 0.
                            if (align.equals("right")) {
                                board.align = 2;
                            }

                            board.model = XmlUtils.ReadString("model");
                            board.rowcount = XmlUtils.ReadInt("rowcount");
                            board.board_row = XmlUtils.ReadInt("board_row");
                            // A board_row of 0 falls back to rowcount.
                            if (board.board_row == 0) {
                                board.board_row = board.rowcount;
                            }
                            // The Point's x and y become topWidth and bottomWidth. A null result
                            // leaves both at 0, and both feed calcRowWidth and the -7 and -8
                            // alignments.
                            Point rg = sa.readRange(XmlUtils
                                    .ReadString("bw"));
                            if (rg != null) {
                                board.topWidth = rg.x;
                                board.bottomWidth = rg.y;
                            }

                            board.width = XmlUtils.ReadInt("width");
                            board.height = XmlUtils.ReadInt("height");

                            board.data.clear();

                            board.datawidth = XmlUtils.ReadInt("datawidth");
                            board.dataheight = XmlUtils.ReadInt("dataheight");

                            board.icheight = XmlUtils.ReadInt("icheight");
                            board.s_icdir = XmlUtils.ReadString("icdir");

                            // datawidth and dataheight fall back to the board size. datawidth is
                            // used to mirror texture x when align is 2.
                            if (board.datawidth == 0) {
                                board.datawidth = board.width;
                            }

                            if (board.dataheight == 0) {
                                board.dataheight = board.height;
                            }
                            // 是否使用pp透视
                            board.pptexFile = XmlUtils.ReadString("ppfile");
                            // A non-empty ppfile is made absolute under McvPlayer.getMcpath(). It
                            // also forces align 0 before the rows are read, so perspective boards
                            // are laid out left to right.
                            if (board.pptexFile.length() > 0) {
                                // 转为绝对路径
                                if (board.pptexFile.charAt(0) != '/') {
                                    board.pptexFile = McvPlayer.getMcpath()
                                            + "/" + board.pptexFile;
                                }
                                board.align = 0;
                                board.ppwidth = 0;
                                board.ppheight = 0;
                                // The text between "[S" and the next ']' in the file name is
                                // passed to sa.readSize. A null result leaves ppwidth and ppheight
                                // at 0.
                                int sbeg = board.pptexFile.indexOf("[S");
                                if (sbeg >= 0) {
                                    int send = board.pptexFile.indexOf(']',
                                            sbeg);
                                    if (send >= 0) {
                                        Point fw = sa
                                                .readSize(board.pptexFile
                                                        .substring(sbeg + 2,
                                                                send));
                                        if (fw != null) {
                                            board.ppwidth = fw.x;
                                            board.ppheight = fw.y;
                                        }
                                    }
                                }
                                // 加亮还是变暗
                                int lbeg = board.pptexFile.indexOf("[L");
                                if (lbeg >= 0) {
                                    int lend = board.pptexFile.indexOf(']',
                                            lbeg);
                                    if (lend >= 0) {
                                        int light = Integer.parseInt(board.pptexFile.substring(lbeg+2, lend));
                                        board.ppwidth *= light;
                                        board.ppheight *= light;
                                    }
                                }
                                // Perspective mode is switched on only if the resolved file
                                // exists.
                                if(McFileUtils.IsExists(board.pptexFile)){
                                	board.ppmode = 1;
                                }
                            }

                            // 读各行
                            if (board.rowcount > 0) {
                                if (!loadBoard(board)) {
                                    return false;
                                }
                            }
                        } else if (xmlParser.getName().startsWith("data")
                                && board != null) {
                            if (!loadBoardData(board)) {
                                return false;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:// 结束元素事件
                        if (xmlParser.getName().equals("main")) {
                            root = true;
                        } else if (xmlParser.getName().startsWith("board")) {
                            board = null;
                        }
                        break;
                    }
                    if (root) {
                        break;
                    }
                    // An IOException here ends the loop, but the method still runs checkBoardData
                    // and returns true.
                    try {
                        evtType = xmlParser.next();
                    } catch (IOException e) {
                        // 如果文本结束了，也怕这里会抛异常
                        e.printStackTrace();
                        break;
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    instream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs over every board in boardinfo, including boards from earlier loads.
            checkBoardData();
            return true;
        } catch (Exception e2) {
            e2.printStackTrace();
            ps("YXSET: xml error");
            return false;
        }
    }

    /**
     * Builds one TData per row from the attributes row1..rowN of the current board tag. Each row
     * is a comma list of 1-based inclusive "a-b" source column ranges. An entry can carry a ":r"
     * suffix that relocates its output. Output x packs ranges one after another from
     * rowbegin[row], and source y stacks the row heights.
     */
    boolean loadBoard(YXBoard bd) {
        // 读入ic行高
        String sicheight = XmlUtils.ReadString("icheight");
        int iheight = 0;
        int[] imgrh = null;
        // When icheight is empty, each row takes an equal share of the height. The caller ensures
        // rowcount is positive; for example, height 96 with rowcount 3 gives 32.
        if (sicheight.length() == 0) {
            // 使用实际文件高度，不需要这个字段了
            iheight = bd.height / bd.rowcount;
        }
        // A comma list gives per-row heights and must have exactly rowcount entries. In that case
        // icheight ends up 0, so any ":r" entry on this board fails at the icheight check.
        if (sicheight.indexOf(',') >= 0) {
            // yes divide into rowheight
            String[] icrow = sicheight.split(",");
            imgrh = new int[bd.rowcount];
            if (icrow.length != bd.rowcount) {
                ps("error! icheight/rowcount:" + sicheight);
                return false;
            }
            for (int i = 0; i < icrow.length; i++) {
                imgrh[i] = Integer.parseInt(icrow[i]);
            }
        } else if (sicheight.length() > 0) {
            iheight = Integer.parseInt(sicheight);
        }

        bd.icheight = iheight;
        int srcX1 = 0, srcY1 = 0;
        // Optional per-row starting output x; rows past the array's end start at 0.
        int[] soft = XmlUtils.ReadIntArray("rowbegin");

        for (int row = 0; row < bd.rowcount; row++) {
            TData dt = new TData();
            bd.data.add(dt);
            // 取 rowheight
            dt.rowheight = (imgrh != null ? imgrh[row] : iheight);
            String rd = XmlUtils.ReadString("row" + (row + 1));
            if ((rd == null) || (rd.length() == 0)) {
                ps("err:bad bid=[%d] row=%s ", bd.bid, ("row" + (row + 1)));
                return false;
            }
            String[] rowdata = rd.split(",");
            // A value made only of commas splits to an empty array.
            if (rowdata.length == 0) {
                // 必须有数据哦
                ps("err:bad bid=[%d] row=%s ", bd.bid, ("row" + (row + 1)));
                return false;
            }
            int fixX1 = (soft != null) && (row < soft.length) ? fixX1 = soft[row]
                    : 0;
            srcX1 = fixX1;
            // 输出的 y 坐标，可被 :r 重新设置
            int outY1 = srcY1;

            for (int i = 0; i < rowdata.length; i++) {
                // 重新设置偏移
                int cmd_pos = rowdata[i].indexOf(":r");
                int ce = rowdata[i].length();
                if (cmd_pos >= 0) {
                    // 用起始IC来重设x偏移量
                    int sstart = rowdata[i].indexOf('(', cmd_pos);
                    int ssplit = rowdata[i].indexOf('-', sstart);
                    if (ssplit < 0) {
                        ssplit = rowdata[i].indexOf(')', sstart);
                    }
                    if ((sstart < 0) || (ssplit < 0)) {
                        ps("err:bad bid=[%d] row=%s ", bd.bid, rowdata[i]);
                        return false;
                    }
                    srcX1 = Integer.parseInt(rowdata[i]
                            .substring(sstart + 1, ssplit)) - 1;
                    outY1 = (Integer.parseInt(rowdata[i].substring(cmd_pos + 2,
                            sstart)) - 1)
                            * bd.icheight;
                    if (bd.icheight == 0) {

                        ps("err:need icheight! bid=[%d] row=%s ", bd.bid,
                                rowdata[i]);
                        return false;
                    }
                    ce = cmd_pos;
                }
                // The first '-' splits the range. An entry without one fails the whole load.
                int e = rowdata[i].indexOf('-');
                if (e < 0) {
                    ps("err:bad bid=[%d] row=%s ", bd.bid, ("row" + (row + 1)));
                    return false;
                }
                OutRange ur = new OutRange();
                dt.range.add(ur);
                int x1, x2;
                // "3-10" gives width 8. The reversed "10-3" sets invx and stores the bounds
                // sorted, so its width is also 8.
                x1 = Integer.parseInt(rowdata[i].substring(0, e));
                x2 = Integer.parseInt(rowdata[i].substring(e + 1, ce));
                if (x2 < x1) {
                    // 反正范围
                    ur.invx = true;
                    ur.x2 = x1;
                    ur.x1 = x2;
                } else {
                    ur.x1 = x1;
                    ur.x2 = x2;
                }
                ur.w = ur.x2 - ur.x1 + 1;
                ur.h = dt.rowheight;
                // 填写纹理坐标
                // 使用datawidth
                ur.tx1 = (bd.align != 2) ? ur.x1 - 1 : bd.datawidth - ur.x2;
                // Texture y follows the stacked row heights and is not affected by ":r".
                ur.ty1 = srcY1;
                // 填写顶点坐标
                // 相同的方式吧
                ur.sx1 = srcX1;
                if (bd.align == 2)
                    ur.sx1 = bd.width - ur.w - srcX1;
                ur.sy1 = outY1;
                srcX1 += ur.w;
            }
            // Source y accumulates row heights; with rows of 32, the second row starts at 32.
            srcY1 += dt.rowheight;
        }
        return true;
    }

	/**
	 * Reads one data element into a new TData. The vertical source span comes from cy or y, the
	 * source x ranges from x, the IC number from ic, the horizontal placement from sx, the
	 * vertical placement from sy, and a final shift from sdx. The TData is added to bd.data before
	 * any check. On false, LoadConfig also returns false.
	 */
	boolean loadBoardData(YXBoard bd) {
        int i, x1, x2;

        TData dt = new TData();
        bd.data.add(dt);
        dt.dataid = XmlUtils.ReadInt("id");
        // cy takes precedence over y. x1 and x2 hold the vertical bounds here and are reused as
        // horizontal bounds in the range loop.
        Point y = sa.readRange(XmlUtils.ReadString("cy"));
        if (y != null) {
            x1 = y.x;
            x2 = y.y;
        } else {
            y = sa.readRange(XmlUtils.ReadString("y"));
            if (y == null) {
                ps("bad cy/y:" + bd.bid);
                return false;
            }
            x1 = y.x;
            x2 = y.y;
        }
        // The inclusive span; a span from 10 to 41 gives 32.
        int dest_y = dt.rowheight = x2 - x1 + 1;
        // b  取所有矩形
        String xstr = XmlUtils.ReadString("x");
        String[] allx = xstr.split(",");
    	//取得IC位置
        String icstr = XmlUtils.ReadString("ic");
        int dst_ty;
        int ic_num;
        // Without ic, both ic and row are 0 and texture y is 0. Otherwise the number before any
        // '-' gives ic, row is ic-1, and texture y is x1 + icheight*row - 1; for example, x1 1,
        // icheight 32 and ic 3 give 64.
        if (icstr.length() == 0) {
            dst_ty = 0;
            ic_num = 0;
            dt.ic = 0;
            dt.row = 0;
        } else {
                // -1--1 或者-1
            int msplit = icstr.indexOf('-');
            if (msplit >= 0) {
                ic_num = Integer.parseInt(icstr.substring(0, msplit));
            } else {
                ic_num = Integer.parseInt(icstr);
            }
            dt.ic = ic_num;
            dt.row = ic_num - 1;
            dst_ty = x1 + bd.icheight * dt.row - 1;
        }

        //取得sx位置
        String xsoffset = XmlUtils.ReadString("sx"); //先自己支持一下left:右对齐，有问题可再改
        int dst_tx = 0;
        int dst_tx_end = 0;
        String[] xsoft = null; //每个矩形各自的 sx 范围
        int alignStyle = -1;
        boolean fixedRange = false; //sx 为一个范围
        int xLeftAlign = 0;
        int xAlignOffset = 0;
        // The mode is chosen in this order: "right:", "left:", an align keyword, a comma list, and
        // otherwise a range.
        int x_overflow = 0; //0 范围或列表，1 对齐符号，2 left:，3 right:

        //扩展左、右、上居中符号
        if (xsoffset.indexOf("right:") >= 0) {
            // The number is read after the first 6 characters; "right:120" gives 120, which is
            // later reduced by datawidth so the row ends at 120.
            xAlignOffset = Integer.parseInt(xsoffset.substring(6)); //@
            x_overflow = 3;
        }
        else if (xsoffset.indexOf("left:") >= 0) {
            xAlignOffset = Integer.parseInt(xsoffset.substring(5)); //@
            x_overflow = 2;
        }
        else if (XmlUtils.isAlign(xsoffset)) {
            xLeftAlign = dt.alignx = XmlUtils.ReadAlign("sx", false);
            x_overflow = 1;
        }
        
        else if (xsoffset.indexOf(',') > 0) {
            String[] rxoffset = xsoffset.split(",");
            if (rxoffset.length < allx.length) {
                ps("ERR: bad sx count" + bd.bid);
                return false;
            }
            xsoft = rxoffset;
            alignStyle = XmlUtils.ReadAlign("sxalign");
            if (alignStyle == -1) {
                alignStyle = -3; //居中处理
            }
        } else {
            Point xsft = sa.readRange(xsoffset);
            if (xsft == null) {
                ps("ERR: board data " + bd.bid);
                return false;
            }
            // The range is stored 0-based; its length becomes rowwidth, and the ranges are packed
            // from its start.
            dst_tx = xsft.x - 1;
            dst_tx_end = xsft.y - 1;
            fixedRange = true;
        }

        int sdx = XmlUtils.ReadInt("sdx");

        //取得sy位置
        int sy1 = 0;
        int sy2 = 0;
        int yAlign = XmlUtils.ReadAlign("sy", false);
        // In mode -5, data elements stack under one another through bd.syoff; for example, two
        // spans of 32 get sy1 0 and 32. Any align value other than -5 and -1 leaves sy1 and sy2 at
        // 0.
        if (yAlign == -5) { //加在上方的一种模式，依次往下排
            sy1 = bd.syoff;
            bd.syoff += dest_y;
        }
        else if (yAlign == -1) { //sy 为一个范围
            Point sybd = sa.readRange(XmlUtils.ReadString("sy"));
            if (sybd == null) {
                ps("bad sy " + bd.bid);
                return false;
            }
            sy1 = sybd.x-1;
            sy2 = sybd.y-1;
        }
        
        // xsoffset 的起点
        int x_offset_start = 0;
        for (i = 0; i < allx.length; i++) {
            Point pt = sa.readRange(allx[i]);
            if (pt == null) {
                ps("bad range:" + bd.bid + " " + allx[i]);
                return false;
            }
            OutRange ou = new OutRange();
            dt.range.add(ou);
            x1 = pt.x;
            x2 = pt.y;
            if (x2 < x1) {
                // 反序
                ou.invx = true;
                ou.x2 = x1;
                ou.x1 = x2;
            } else {
                ou.x1 = x1;
                ou.x2 = x2;
            }
            ou.w = ou.x2 - ou.x1 + 1;
            ou.h = dt.rowheight;
            // Texture x is computed as in loadBoard, mirrored against datawidth when align is 2.
            ou.tx1 = (bd.align != 2) ? ou.x1 - 1 : bd.datawidth - ou.x2;
            ou.ty1 = dst_ty;
            //先做成连续的
            if (!fixedRange) {
                if (bd.align == 2) {
                    dst_tx = bd.width - ou.w - x_offset_start;
                } else {
                    dst_tx = x_offset_start;
                }
            }
            // A list entry overrides the position. With align 2 it is mirrored on its end,
            // width-end.
            if (xsoft != null) {
                Point xsle = sa.readRange(xsoft[i]);
                if (bd.align == 2) {
                    dst_tx = bd.width - xsle.y;
                } else {
                    dst_tx = xsle.x - 1;
                }
            }
            ou.sx1 = dst_tx;
            ou.sy1 = sy1;
            ou.sy2 = sy2;
            x_offset_start += ou.w;
        }

        // 计算object的宽度
        dt.datawidth = 0;
        for (i = 0; i < dt.range.size(); i++) {
            OutRange ou = dt.range.get(i);
            dt.datawidth += ou.w;
        }
        if (fixedRange) {
            dt.rowwidth = dst_tx_end - dst_tx + 1;
        } else {
            dt.rowwidth = dt.datawidth;
        }

        // sx 为范围时，从范围起点连续排列
        if (fixedRange) {
            // Mirrored packing walks right to left from the range start; for example, width 100,
            // dst_tx 9 and widths 8 and 5 give 83 and 78.
            if (bd.align == 2 && dt.range.size() > 0) {
                int pos = bd.width - dst_tx - dt.range.get(0).w;
                i = 0;
                while (i < dt.range.size()) {
                    dt.range.get(i).sx1 = pos;
                    i++;
                    if (i < dt.range.size()) {
                        pos -= dt.range.get(i).w;
                    }
                }
            } else {
                for (i = 0; i < dt.range.size(); i++) {
                    OutRange ou = dt.range.get(i);
                    ou.sx1 = dst_tx;
                    dst_tx += ou.w;
                }
            }
        }

        // This check runs before the -7 and -8 alignments change rowwidth.
        if (dt.rowwidth > bd.width) {
            ps("bad[%d] %s rw=%d bw=%d tw=%d", bd.bid, xstr, dt.rowwidth, bd.width, bd.topWidth);
            return false;
        }

        // sx 为列表时，按 sxalign 整体平移
        if (xsoft != null) {
            // sxalign -2 with align 2 shifts the row left by the unused width. Centering (-3)
            // shifts by half of it; for example, width 100 and rowwidth 40 give 30, negated under
            // align 2.
            int off_x = (alignStyle == -2 && bd.align == 2) ? -(bd.width - dt.rowwidth) : 0;
            if (alignStyle == -3) {
                int half = (bd.width - dt.rowwidth) / 2;
                off_x = (bd.align == 2) ? -half : half;
            }
            for (i = 0; i < dt.range.size(); i++) {
                dt.range.get(i).sx1 += off_x;
            }
            int leftPos = 0;
            if (bd.align == 2) {
                for (i = dt.range.size() - 1; i >= 0; i--) {
                    OutRange ou = dt.range.get(i);
                    ou.sleft = leftPos;
                    leftPos += ou.w;
                }
            } else {
                for (i = 0; i < dt.range.size(); i++) {
                    OutRange ou = dt.range.get(i);
                    ou.sleft = leftPos;
                    leftPos += ou.w;
                }
            }
        }

        //计算对齐
        if (x_overflow != 0) {
            if (x_overflow == 1) {
                // 0.3是因为引擎在求交点的时候，有些误差
                if (xLeftAlign == -8) {
                    if (!dt.range.isEmpty()) {
                        // 找到本层的 y值
                        float rat = (float) dt.range.get(0).sy1 / bd.height;
                        float rw = bd.topWidth + rat * (bd.bottomWidth - bd.topWidth);
                        dt.rowwidth = (int) (rw + 0.3f);
                        xAlignOffset = (int) (bd.width - (bd.width - rw) / 2.0f - dt.datawidth + 0.3f);
                    }
                } else if (xLeftAlign == -7) {
                    if (!dt.range.isEmpty()) {
                        // 找到本层的 y值
                        float rat = (float) dt.range.get(0).sy1 / bd.height;
                        float rw = bd.topWidth + rat * (bd.bottomWidth - bd.topWidth);
                        float center = (bd.width - rw) / 2.0f;
                        dt.rowwidth = (int) (rw + 0.3f);
                        xAlignOffset = (int) (center + 0.3f);
                    }
                } else if (xLeftAlign == -3) {
                    // Centering rounds up; width 100 and rowwidth 41 give 30.
                    xAlignOffset = (bd.width - dt.rowwidth + 1) / 2;
                } else {
                    xAlignOffset = (int) (XmlUtils.getAlignValue(xLeftAlign, bd.width, dt.rowwidth) + 0.5f);
                }
            } else if (x_overflow == 3) {
                xAlignOffset -= dt.datawidth;
            }
            //对整行进行平移处理
            if (bd.align == 2) {
                // With align 2 the packing starts from the last range, so the list reads right to
                // left on screen.
                for (i = dt.range.size() - 1; i >= 0; i--) {
                    OutRange ou = dt.range.get(i);
                    ou.sx1 = xAlignOffset;
                    xAlignOffset += ou.w;
                }
            } else {
                for (i = 0; i < dt.range.size(); i++) {
                    OutRange ou = dt.range.get(i);
                    ou.sx1 = xAlignOffset;
                    xAlignOffset += ou.w;
                }
            }
        }

        // 计算每个范围的相对左边
        int leftPos = 0;
        if (bd.align == 2) {
            for (i = dt.range.size() - 1; i >= 0; i--) {
                OutRange ou = dt.range.get(i);
                ou.sleft = leftPos;
                leftPos += ou.w;
            }
        } else {
            for (i = 0; i < dt.range.size(); i++) {
                OutRange ou = dt.range.get(i);
                ou.sleft = leftPos;
                leftPos += ou.w;
            }
        }
        
        //记录sdx
        for (i = 0; i < dt.range.size(); i++) {
			OutRange ou = dt.range.get(i);
			ou.sx1 += sdx;
			ou.sleft += (bd.align == 2 ? -sdx : sdx);
			ou.sdx = sdx;
		}
        
        return true;
    }

    /**
     * Formats with String.format, so a literal '%' in str must be doubled. The text is kept for
     * getMess and printed.
     */
    public void ps(String str, Object... aThings) {
        mess = String.format(str, aThings);
        System.out.println(mess);
    }
    String getMess() {
		return mess;
	}
    
    /**
     * Returns the first board with this bid, or null.
     */
    YXBoard findBordInfo(int bid){
    	for (int i = 0; i < boardinfo.size(); i++) {
    		if(boardinfo.get(i).bid == bid){
    			return boardinfo.get(i);
    		}
		}
    	return null;
    }
    
    
    //检查移位之后的数据
    void checkBoardData(){
    	for (int i = 0; i < boardinfo.size(); i++) {
    		YXBoard bd = boardinfo.get(i);
    		//没有平移方向的不处理
    		if(bd.s_icdir.length() == 0){
    			continue;
    		}
    		if(bd.data.size() < 2){
    			continue;//至少两层才需要移动
    		}
    		//取 ic 的最小和最大值
    		int i_bound_min = bd.data.get(0).ic;
    		int i_bound_max = i_bound_min;
    		for (int j = 0; j < bd.data.size(); j++) {
    			if(bd.data.get(j).ic < i_bound_min){
    				i_bound_min = bd.data.get(j).ic;
    			}
    			if(bd.data.get(j).ic > i_bound_max){
    				i_bound_max = bd.data.get(j).ic;
    			}
			}
    		for (int j = 0; j < bd.data.size(); j++) {
    			TData dt = bd.data.get(j);
    			if(dt.range.size() == 0){
    				continue;
    			}
    			dt.rowwidth = bd.calcRowWidth(dt.range.get(0).sy1);
    		}
    		
    		if(bd.s_icdir.equals("left")){
    			//从大的ic开始向小的ic走
    			for(int row = i_bound_max -1; row >= i_bound_min - 0;row--){
    				int ic = row + 0;
    				int diff = 0;
    				//得到 整行占据的宽度
    				for (int j = 0; j < bd.data.size(); j++) {
            			if(bd.data.get(j).ic == ic){
            				TData dt = bd.data.get(j);
            				if(dt.range.size() == 0){
            					continue;
            				}
            				for (int k = 0; k < dt.range.size(); k++) {
            					OutRange ou = dt.range.get(k);
            					//取下一行占据的x范围
            					int rnext = getICRight(bd, row + 1, ou.sy1, ou.sy1 + ou.h);
            					//修改当前列
            					diff = rnext;
            					
            					ou.sleft += diff;
            					if(ou.sleft < 0 || ou.sleft >= bd.width){
                					ps("err[%d] data[%d] range[%d]", bd.bid,j,k);
                				}
							}
            			}
					}
    				//按行修改
    				//sx1需要重新计算,基于相对位置，进行平移
    				for (int j = 0; j < bd.data.size(); j++) {
            			if(bd.data.get(j).ic == ic){
            				TData dt = bd.data.get(j);
            				if(dt.range.size() == 0){
            					continue;
            				}
            				for (int k = 0; k < dt.range.size(); k++) {
            					int off_x = 0;
            					OutRange ou = dt.range.get(k);
            					// alignx -4 puts the row against the right edge and -3 centers it;
            					// any other value uses sleft as is.
            					if(dt.alignx == -4){
            						off_x = bd.width - dt.rowwidth;
            					}
            					if(dt.alignx == -3){
            						off_x = (bd.width - dt.rowwidth)/2;
            					}
            					ou.sx1 = ou.sleft + off_x;
            					if(ou.sx1 < 0 || ou.sx1 >= bd.width){
                					ps("err[%d] data[%d] range[%d]", bd.bid,j,k);
                				}
							}
            			}
					}
    			}
    			sa.ps("hello");
    		}
		}
    }
    
    //得到整个层当中rect最右边还要向外多伸的长度
    int getICRight(YXBoard bd, int ic, int y1, int y2){
		for (int j = 0; j < bd.data.size(); j++) {
			if(bd.data.get(j).ic == ic){
				TData dt = bd.data.get(j);
				if(dt.range.size() == 0){
					continue;
				}
				int rBegin;
				int w;
				if(bd.align == 2){
					if(!sa.insect(dt.range.get(0).sy1, dt.range.get(0).sy1+dt.range.get(0).h/*下端*/, y1, y2)){
						continue;
					}
					rBegin = dt.range.get(0).sleft; //求出最右边的点
					w = dt.range.get(0).w;
				}else {
					int last = dt.range.size() - 1;
					if(!sa.insect(dt.range.get(last).sy1, dt.range.get(last).sy1+dt.range.get(last).h/*下端*/, y1, y2)){
						continue;
					}
					rBegin = dt.range.get(last).sleft; //求出最右边的点
					w = dt.range.get(last).w;
				}
				return rBegin + w;
			}
		}
		return 0;
	}

    //一个图
    //对应输出的一个区域
    class OutRange {
        // 对应原始图的范围 x1, x2
        int x1, x2;
        //如果是反序的，交换x1和 x2
        boolean invx;
        // 实际矩形
        int w, h;
        //左上角纹理坐标
        int tx1, ty1;
        // 实际的输出坐标，用左上角坐标
        int sx1, sy1, sy2;
        //反向计算的左
        int sleft;
        //当前单个元素的 sdx
        int sdx;
    }
    //一个data区域
    //单行层数据
    class TData{
    	int dataid; //IC对应的id号
    	int row; // 0,1,2
    	/**
    	 * Set from the ic attribute, 0 when absent; checkBoardData groups and orders rows by this
    	 * value.
    	 */
    	int ic;
    	/**
    	 * The sum of all range widths, set by loadBoardData.
    	 */
    	int datawidth;
    	int rowheight; //一个区域的高度
    	int rowwidth; //一层的实际宽度 没有sx时 = datawidth
    	int alignx = -1; //sx 的对齐方式，-1 为没有
    	ArrayList<OutRange> range = new ArrayList<OutRange>();
    	//设置sdx
    	void setSdx(int intValue, int mode) {
    		// Removes the old sdx before adding the new one; for example, sx1 50 with sdx 4 and a
    		// new value of 10 becomes 56. Mode 2 moves sleft the opposite way, as loadBoardData
    		// does for align 2.
    		for(int i = 0; i < this.range.size(); i++){
    			OutRange ou = this.range.get(i);
    			ou.sx1 = ou.sx1 - ou.sdx + intValue;
    			ou.sleft = (mode == 2) ? ou.sleft + ou.sdx - intValue : ou.sleft - ou.sdx + intValue;//设置sdx时，必须先减去原sdx在加新的sdx
    			ou.sdx = intValue;
    		}
		}
    	int getSdx(){
    		// The value is read from the first range only; a row without ranges reports 0.
    		return this.range != null && this.range.size() > 0 ? this.range.get(0).sdx : 0;
    	}
    	//计算当前行所占的宽度
    	int calcRowWidth(){
    		// Returns the span from the smallest sx1 to the largest right edge; for example,
    		// ranges at 10 with w 20 and at 40 with w 5 give 35.
    		if(range.size() == 0){
    			return 0;
    		}
    		int left = range.get(0).sx1;
    		int right = left + range.get(0).w;
    		//找到最大的x
    		for(int k = 1; k < range.size(); k++){
        		if(range.get(k).sx1 < left){
        			left = range.get(k).sx1;
        		}
        		if(range.get(k).sx1 + range.get(k).w > right){
        			right = range.get(k).sx1 + range.get(k).w;
        		}
        	}
			return right - left;
    	}
    }

    //一个对象
    //一组层的定义
    class YXBoard {
        int bid;
        /**
         * 2 mirrors x positions and texture columns; 0 lays them out left to right.
         */
        int align; //对齐方案
        int rowcount;
        int pptexid; //如果用透视
        /**
         * Filled by loadBoard for the row attributes and by loadBoardData for each data tag, in
         * document order.
         */
        ArrayList<TData> data = new ArrayList<TData>();
        //board_row 是展开行，为0时取 rowcount
        int board_row; 
        String s_icdir; //平移的方向
        /**
         * Starts at 0 for each board and grows by each stacked span.
         */
        int syoff; //sy 为 -5 时累加的 y 偏移
        String model;
        // 顶部宽度
        int topWidth;
        // 底部宽度
        int bottomWidth;
        //在高度范围内按topWidth和bottomWidth变化
        //单色贴图，透视相关
        int ppmode; //0不用
        int ppTrangleCount;
        String pptexFile;
        int ppwidth; //透视贴图宽度
        int ppheight; //透视贴图高度
        Buffer ppbuf;
        ArrayList<TGtRect> ppdest;
        ArrayList<TGtRect> ppsuv;
        /**
         * Read from the tag, then overwritten by loadBoard when the board has rows.
         */
        int icheight;
        int datawidth;
        int dataheight;
        int width,height; //这边 左上角0，0

        /**
         * Clamps y outside 0..height to the top or bottom width, and otherwise interpolates
         * linearly with +0.3 before truncation. For example, top 80, bottom 120, height 100 and y
         * 25 give 90.
         */
        int calcRowWidth(int y) {
            if (y < 0) {
                return topWidth;
            }
            if (y > height) {
                return bottomWidth;
            }
            float rat = (float) y / height;
            return (int) (topWidth + (bottomWidth - topWidth) * rat + 0.3f);
        }

        /**
         * Returns the first row with this dataid, or null. Rows from loadBoard keep dataid 0.
         */
        TData findData(int id){
        	for (int i = 0; i < data.size(); i++) {
        		if (data.get(i).dataid == id) {
        			return data.get(i);
				}
			}
        	return null;
        }
    }
}
