/*
 * Loads an LED screen layout from an XML file and turns it into concrete areas, board groups and
 * cards. LoadConfig clears the area and grid lists, then walks the pull-parser events. The main
 * and cardinfo tags fill global fields, and the other tags fill board groups with their boards,
 * area-mode templates, explicit areas and grid descriptions, with nesting tracked by
 * current-group, current-mode and current-areainfo pointers that end tags reset. After parsing it
 * runs initboardgroup, then initarealist (grid expansion or bounding box, then board binding),
 * then initcardlist, which buckets areas into cards by data position. Errors go through ps, which
 * keeps the last message for getMess.
 */
package com.ralroren.mcsvr;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class YXLedSet {

	/**
	 * One board inside a board group, from a tag starting with "board" nested in a boardgroup tag;
	 * board is resolved by bid while parsing, and a missing bid aborts the load, so initDataPos
	 * can rely on board being set.
	 */
	class TBoardItem
	{
		String			name;
		int				bid;		// 板卡ID

		float			datax,datay;		// 相对板组的位置
		float			sx,sy;				// 实际板卡的位置

		YXBoardInfo.YXBoard	board = null;

		int				alignx = -1;
		int				aligny = -1;
	}
	/**
	 * One quad of an area-mode template, read from a "map" tag: sp holds source corners and tp
	 * output corners. initareagrid clones it into a TAreaItem for every grid cell.
	 */
	class TAreaModeItem
	{
		int			areatype;
		int			ant;
		PointF[]	sp = new PointF[4];
		PointF[]	tp = new PointF[4];

		float		stepx1,stepx2;		// 收发区域的步进
	}

	/**
	 * A concrete area: source quad sp, output quad tp, data position and an optional board or
	 * board-group binding. It is either read directly from an area tag or cloned from a mode item
	 * by initareagrid.
	 */
	class TAreaItem
	{
		/**
		 * copyFrom(TAreaModeItem) sets this to 1, and initcardlist treats any nonzero state as
		 * enough to place the area on a card.
		 */
		int			state;
		int			areatype;
		int			ant;
		PointF[]	sp = new PointF[4];
		PointF[]	tp = new PointF[4];

		float		stepx1, stepx2;		// 收发区域的步进
	
		boolean		issrc = true;		// 是否定义了输入空间坐标 sp1
		float		putx,puty;			// 输出空间坐标
				
		float		datax,datay;		// 对应发送区域的数据位置
		float		datawidth,dataheight;

		TBoardGroup	boardgroup = null;		/* 板组（如果有）*/
		YXBoardInfo.YXBoard	board = null;	/* 板卡，若定义了bid */

		String		s_boardgroup = "";
		String		s_bid = "";

		/**
		 * Filled by TAreaInfo.getPutSizeByAreaList from get_tpx and get_tpy.
		 */
		float		board_tpx, board_tpy;	// tp 的最小X与Y坐标

		/**
		 * Reports the bound board group's source size, not the quad's own size; 0 without a group.
		 */
		float getSrcWidth()
		{
			if (boardgroup == null)
				return 0;
			else
				return boardgroup.srcwidth;
		}
		float getSrcHeight()
		{
			if (boardgroup == null)
				return 0;
			else
				return boardgroup.srcheight;
		}

		/**
		 * Width of the bounding box of the four tp corners, for example x values 10, 50, 50, 10
		 * give 40. tp[0] being null means the item was never filled and yields 0; otherwise all
		 * four corners must be set.
		 */
		float getPutWidth()
		{
			if (tp[0] == null)
				return 0;
			float tl=tp[0].x;
			float tr=tp[0].x;
			for (int i=1; i<4; ++i)
			{
				if (tp[i].x < tl)
					tl = tp[i].x;
				if (tp[i].x > tr)
					tr = tp[i].x;
			}
			return tr-tl;
		}
		float getPutHeight()
		{
			if (tp[0] == null)
				return 0;
			float tl=tp[0].y;
			float tr=tp[0].y;
			for (int i=1; i<4; ++i)
			{
				if (tp[i].y < tl)
					tl = tp[i].y;
				if (tp[i].y > tr)
					tr = tp[i].y;
			}
			return tr-tl;
		}

		// tp 的最小X坐标
		float get_tpx()
		{
			if (tp[0] == null)
				return 0;
			float f = tp[0].x;
			for (int i=1; i<4; ++i)
			{
				if (tp[i].x < f)
					f = tp[i].x;
			}
			return f;
		}
		/**
		 * Smallest tp y over all four corners, or 0 when tp[0] is unset.
		 */
		float get_tpy()
		{
			if (tp[0] == null)
				return 0;
			float f = tp[0].y;
			for (int i=1; i<4; ++i)
			{
				if (tp[i].y < f)
					f = tp[i].y;
			}
			return f;
		}

		/**
		 * Copies corner values into this item's own PointF objects, so the offsets initareagrid
		 * adds later never alter the shared template. Data position, put position and bindings are
		 * not touched, so they stay 0 or null and initareagrid's += yields absolute values. A null
		 * source is ignored.
		 */
		void copyFrom(TAreaModeItem t)
		{
			if (t == null)
				return;
			state = 1;

			areatype	= t.areatype;
			ant			= t.ant;

			for (int i=0; i<4; ++i)
			{
				if (sp[i] == null)
					sp[i] = new PointF();

				sp[i].x = t.sp[i].x;
				sp[i].y = t.sp[i].y;
			}
			for (int i=0; i<4; ++i)
			{
				if (tp[i] == null)
					tp[i] = new PointF();

				tp[i].x = t.tp[i].x;
				tp[i].y = t.tp[i].y;
			}

			stepx1 = t.stepx1;
			stepx2 = t.stepx2;
		}

		/**
		 * Copies geometry, put and data position and the group binding; state, ant, stepx1/stepx2,
		 * issrc, board and s_bid keep their current values.
		 */
		void copyFrom(TAreaItem t)
		{
			if (t == null)
				return;

			areatype	= t.areatype;
			
			for (int i=0; i<4; ++i)
			{
				if (sp[i] == null)
					sp[i] = new PointF();

				sp[i].x = t.sp[i].x;
				sp[i].y = t.sp[i].y;
			}
			for (int i=0; i<4; ++i)
			{
				if (tp[i] == null)
					tp[i] = new PointF();

				tp[i].x = t.tp[i].x;
				tp[i].y = t.tp[i].y;
			}
			putx = t.putx;
			puty = t.puty;

			datax	= t.datax;
			datay	= t.datay;

			datawidth	= t.datawidth;
			dataheight	= t.dataheight;

			boardgroup = t.boardgroup;
			s_boardgroup = t.s_boardgroup;
		}
	}

	/**
	 * A named template from a tag starting with "areamode": its nested map tags fill amlist, and
	 * initareagrid resolves s_boardgroup and copies that group's data size into
	 * datawidth/dataheight.
	 */
	class TAreaMode
	{
		String					name;
		String					s_boardgroup;
		ArrayList<TAreaModeItem>amlist = new ArrayList<TAreaModeItem>();

		float					datawidth;
		float					dataheight;

		TBoardGroup				boardgroup;

		/**
		 * Horizontal extent of every sp corner over all items: 3 corners for areatype 3, 4 for
		 * areatype 4. Any other type makes the whole result 0. Two type-4 items spanning x 0..32
		 * and 32..64 give 64, which initareagrid uses as the source step between grid columns.
		 */
		float getSrcWidth()
		{
			if (amlist.size() == 0)
				return 0;

			float l = amlist.get(0).sp[0].x;
			float r = l;

			for (int i=0; i<amlist.size(); ++i)
			{
				int n = 0;
				if (amlist.get(i).areatype == 3)
					n = 3;
				if (amlist.get(i).areatype == 4)
					n = 4;

				if (n == 0)
					return 0;

				for (int j=0; j<n; ++j)
				{
					if (amlist.get(i).sp[j].x < l)
						l = amlist.get(i).sp[j].x;

					if (amlist.get(i).sp[j].x > r)
						r = amlist.get(i).sp[j].x;
				}
			}

			return r-l;
		}
		/**
		 * Same as getSrcWidth on y; used as the source step between grid rows.
		 */
		float getSrcHeight()
		{
			if (amlist.size() == 0)
				return 0;

			float l = amlist.get(0).sp[0].y;
			float r = l;

			for (int i=0; i<amlist.size(); ++i)
			{
				int n = 0;
				if (amlist.get(i).areatype == 3)
					n = 3;
				if (amlist.get(i).areatype == 4)
					n = 4;

				if (n == 0)
					return 0;

				for (int j=0; j<n; ++j)
				{
					if (amlist.get(i).sp[j].y < l)
						l = amlist.get(i).sp[j].y;

					if (amlist.get(i).sp[j].y > r)
						r = amlist.get(i).sp[j].y;
				}
			}

			return r-l;
		}

		/**
		 * Returns the largest tp x, not a width, so any offset of the template from the output
		 * origin is included. initareagrid uses it as the step between put columns, for example tp
		 * x from 0 to 128 gives a step of 128.
		 */
		float getPutRight()
		{
			if (amlist.size() == 0)
				return 0;

			float l = amlist.get(0).tp[0].x;
			float r = l;

			for (int i=0; i<amlist.size(); ++i)
			{
				int n = 0;
				if (amlist.get(i).areatype == 3)
					n = 3;
				if (amlist.get(i).areatype == 4)
					n = 4;

				if (n == 0)
					return 0;

				for (int j=0; j<n; ++j)
				{
					if (amlist.get(i).tp[j].x < l)
						l = amlist.get(i).tp[j].x;

					if (amlist.get(i).tp[j].x > r)
						r = amlist.get(i).tp[j].x;
				}
			}

			return r;
		}
		/**
		 * Largest tp y over the template, used as the step between put rows.
		 */
		float getPutBott()
		{
			if (amlist.size() == 0)
				return 0;

			float l = amlist.get(0).tp[0].y;
			float r = l;

			for (int i=0; i<amlist.size(); ++i)
			{
				int n = 0;
				if (amlist.get(i).areatype == 3)
					n = 3;
				if (amlist.get(i).areatype == 4)
					n = 4;

				if (n == 0)
					return 0;

				for (int j=0; j<n; ++j)
				{
					if (amlist.get(i).tp[j].y < l)
						l = amlist.get(i).tp[j].y;

					if (amlist.get(i).tp[j].y > r)
						r = amlist.get(i).tp[j].y;
				}
			}

			return r;
		}
	}

	/**
	 * Holds the grids and explicit areas of all areainfo tags, the defaults from the first of
	 * them, and the output bounds computed after parsing.
	 */
	class TAreaInfo
	{
		ArrayList<TAreaGrid>gridlist = new ArrayList<TAreaGrid>();
		ArrayList<TAreaItem>arealist = new ArrayList<TAreaItem>();

		int		areawidth,areaheight;		// 默认地址空间的模块大小
		float	border;						// 边框大小

		int		putmode;	// 输出模式，1 时 grid 需要 putgrid
		boolean	isUsePutBuffer;			// putmode != 0

		int		putleft, puttop, putright, putbottom;	// 输出区域的范围，由tp映射推出

		/**
		 * Used when no grid exists: caches each area's minimum tp corner, then takes the bounding
		 * box of all tp corners, truncated to int (x 0..63.5 gives putright 63). On an empty list
		 * it returns false and leaves the bounds at 0, which initarealist rejects. Areas whose
		 * type is neither 3 nor 4 add no corners, though the first area's tp[0] always seeds the
		 * box.
		 */
		boolean getPutSizeByAreaList()
		{
			if (arealist.size() == 0)
				return false;

			for (int i=0; i<arealist.size(); ++i)
			{
				TAreaItem ari = arealist.get(i);
				ari.board_tpx = ari.get_tpx();
				ari.board_tpy = ari.get_tpy();
			}

			float fl=arealist.get(0).tp[0].x;
			float ft=arealist.get(0).tp[0].y;
			float fr=fl;
			float fb=ft;
			for (int i=0; i<arealist.size(); ++i)
			{
				TAreaItem ari = arealist.get(i);
				int n=0;
				if (ari.areatype == 4)
					n=4;
				if (ari.areatype == 3)
					n=3;
				for (int j=0; j<n; ++j)
				{
					if (ari.tp[j].x < fl)
						fl = ari.tp[j].x;
					if (ari.tp[j].x > fr)
						fr = ari.tp[j].x;
					if (ari.tp[j].y < ft)
						ft = ari.tp[j].y;
					if (ari.tp[j].y > fb)
						fb = ari.tp[j].y;
				}
			}

			putright  = (int)(fr);
			putbottom = (int)(fb);
			putleft = (int)(fl);
			puttop = (int)(ft);

			return true;
		}

	}


	/**
	 * One card: w and h come from the global card size, and area collects the areas initcardlist
	 * assigns to it.
	 */
	class TCardItem
	{
		int		x,y;
		int		w,h;				// 卡大小

		ArrayList<TAreaItem>
				area = new ArrayList<TAreaItem>();
				
		int		datawidth;
	}

	/**
	 * A group from a tag starting with "boardgroup"; its name is the full tag name, and areas and
	 * area modes refer to it by that name.
	 */
	class TBoardGroup
	{
		String				name;

		float				srcwidth, srcheight;
		float				datawidth, dataheight;

		int					datax, datay;		// 板组的位置，（-5=依次排列）
		int					sx, sy;

		ArrayList<TBoardItem>	boardlist = new ArrayList<TBoardItem>();

		/**
		 * Places each board inside the group's data space. It fails without a data size or when
		 * either align code is -1. With code -5, boards are stacked: each sits at the running sum
		 * of earlier boards' sizes, so datax -5 with widths 64, 64, 32 gives 0, 64, 128. Other
		 * codes go through XmlUtils.getAlignValue. Both running sums advance every time, whichever
		 * mode each axis uses.
		 */
		boolean initDataPos()
		{
			if (datawidth == 0 || dataheight == 0)
				return false;

			if (datax == -1 || datay == -1)
				return false;

			float cury = 0;
			float curx = 0;
			for (int i=0; i<boardlist.size(); ++i)
			{
				TBoardItem bi = boardlist.get(i);

				float bdx = 0, bdy = 0;
				if (datay == -5)
				{
					bdy = cury;
				}
				else
				{
					bdy = XmlUtils.getAlignValue(datay, dataheight, bi.board.dataheight);
				}

				if (datax == -5)
				{
					bdx = curx;
				}
				else
				{
					bdx = XmlUtils.getAlignValue(datax, datawidth, bi.board.datawidth);
				}

				cury += bi.board.dataheight;
				curx += bi.board.datawidth;

				bi.datax = bdx;
				bi.datay = bdy;
			}

			return true;
		}

	}

	/**
	 * Card settings read from the cardinfo tag plus the card list built by initcardlist.
	 */
	class TCardInfo
	{
		ArrayList<TCardItem>
				cardlist = new ArrayList<TCardItem>();

		int		cardwidth,cardheight,cardcount;
		int		cardscan;

		String	s_cardgrid;
	}

	/**
	 * One grid description from a "grid" tag inside areainfo; initareagrid expands it into tx*ty
	 * cells of the named area mode.
	 */
	class TAreaGrid
	{
		String	s_areagrid;			// "4x4"
		String	s_areamode;			// areamode 名称
		String	s_areastep;			// "tx/rx"

		String	s_putgrid;			// putx,puty 部分的阵列
		String	s_cardgrid;			// cardx,cardy 部分的阵列

		String	s_carddata;

		int		areax,areay;		// 地址坐标
		int		putx, puty, putx2, puty2;

		/**
		 * putx2 and puty2 are set by initareagrid, so these are 0 before expansion.
		 */
		int		putwidth()
		{
			return putx2-putx;
		}
		int		putheight()
		{
			return puty2-puty;
		}

		int		cardx,cardy;		// 数据坐标
		int		cardwidth,cardheight;

		int		data_dx,data_dy;	// 对应发送区域的数据偏移

	}

	int				allwidth,allheight;	// 全部地址尺寸，相对于0，0

	int				arealeft,areatop;	// 默认区域偏移
	int				areawidth,areaheight;	// 默认地址
	/**
	 * Set true only when cardinfo carries bind_arealeft; bind_arealeft and bind_areatop are read
	 * only then.
	 */
	boolean			isBindPos;			// 是否对齐拼接，还是相对坐标
	int				bind_arealeft,bind_areatop;		// 拼接时候的默认坐标（isBindPos==1时有效）

	int				screenwidth,screenheight,screenflip;
	int				mcvwidth,mcvheight;

	int				ant;			// 全局天线类型
	float			rot;			// 旋转角度

	/**
	 * Defaults to 1.5 in the constructor and changes only when the main tag has an anx attribute.
	 */
	float			anx;

	String			model;	// 屏体型号

	int				mMaxTmpCanvasWidth;
	int				mMaxTmpCanvasHeight;

	boolean			black0;
	int				zmode;

	TAreaInfo		mAreaInfo;
	TCardInfo		mCardInfo;

	ArrayList<TBoardGroup>	mBoardGroups;
	ArrayList<TAreaMode>	mAreaModes;
	YXBoardInfo				mBoardInfo;

	private String	mess;

	/**
	 * Formats the message with String.format, keeps it as the last message for getMess and prints
	 * it.
	 */
	public void ps(String fmt, Object...args)
	{
		mess = String.format(fmt, args);
		System.out.println(mess);
	}
	String getMess()
	{
		return mess;
	}

	/**
	 * Linear search by exact name; the first match wins and null means none. Names are full tag
	 * names such as "boardgroup1".
	 */
	TBoardGroup	findBoardGroup(String name)
	{
		for (int i=0; i<mBoardGroups.size(); ++i)
			if (mBoardGroups.get(i).name.equals(name))
				return mBoardGroups.get(i);
		return null;
	}


	/**
	 * Builds one TCardItem per card and assigns areas by data position. When sa.readSize returns a
	 * point, every row has x cards and there are y rows. Otherwise the string must contain a comma
	 * and XmlUtils.getIntArray gives per-row counts, for example "3,2,3" means 8 cards in ragged
	 * rows. A positive configured cardcount replaces the computed total; otherwise the total is
	 * written back.
	 */
	boolean initcardlist()
	{
		if (mCardInfo.s_cardgrid == null || mCardInfo.s_cardgrid.length() == 0
			|| mCardInfo.cardwidth == 0 || mCardInfo.cardheight == 0)
		{
			ps("err:invalid cardinfo");
			return false;
		}

		if (mAreaInfo.arealist.size() == 0)
		{
			ps("err:def arealist at first");
			return false;
		}

		Point pp = sa.readSize(mCardInfo.s_cardgrid);
		int cardtx = 0;
		int cardty = 0;
		int cardcount = 0;

		int[] cardtxs = null;

		if (pp != null)
		{
			cardtx = pp.x;
			cardty = pp.y;

			cardcount = cardtx*cardty;
			cardtxs = new int[cardty];

			for (int i=0; i<cardty; ++i)
				cardtxs[i] = cardtx;
		}
		else
		{
			if (mCardInfo.s_cardgrid.indexOf(',') < 0)
			{
				ps("err:cardlist");
				return false;
			}

			cardtxs = XmlUtils.getIntArray(mCardInfo.s_cardgrid);

			if (cardtxs == null)
			{
				ps("err:cardlist");
				return false;
			}

			cardcount = 0;
			for (int i=0; i<cardtxs.length; ++i)
				cardcount += cardtxs[i];
		}

		// 在显式指定 cardcount 的时候，以外的区域都屏蔽

		if (mCardInfo.cardcount > 0)
		{
			cardcount = mCardInfo.cardcount;
		}
		else
			mCardInfo.cardcount = cardcount;

		// 初始化 cardlist

		for (int i=0; i<cardcount; ++i)
		{
			// Every card starts at 0,0 with the global card size and no data width.
			mCardInfo.cardlist.add(new TCardItem());
			TCardItem ci = mCardInfo.cardlist.get(mCardInfo.cardlist.size()-1);

			ci.x = 0;
			ci.y = 0;
			ci.w = mCardInfo.cardwidth;
			ci.h = mCardInfo.cardheight;
			ci.datawidth = 0;
		}

		// 遍历 arealist，按数据位置把区域分配到对应的卡

		int cardwidth = mCardInfo.cardwidth;
		int cardheight = mCardInfo.cardheight;

		for (int i=0; i<mAreaInfo.arealist.size(); ++i)
		{
			TAreaItem ai = mAreaInfo.arealist.get(i);

			// Only areas cloned from a grid (nonzero state) or naming a bid or board group are
			// placed; all others are skipped.
			if (ai.state != 0 || ai.s_bid.length() != 0 || ai.s_boardgroup.length() != 0)
			{

			}
			else
			{
				continue;
			}

			int addr = 0;
			int x = 0;
			int y = 0;

			// The cast binds to the coordinate before the division. datax 300 with cardwidth 256
			// gives column 1, and datay 40 with cardheight 32 gives row 1; in a uniform 3-wide
			// grid that is address 1+1*3 = 4.
			x = (int)ai.datax / cardwidth;
			y = (int)ai.datay / cardheight;

			if (pp != null)
				addr = x + y*cardtx;
			else
			{
				// In ragged rows the address is the column plus the lengths of earlier rows: rows
				// 3,2,3 with column 1, row 2 give 1+3+2 = 6. The column is not checked against its
				// own row length.
				addr = x;
				for (int r=0; r<y && r<cardtxs.length; ++r)
					addr += cardtxs[r];
			}

			// An address outside the card count is reported and the area is dropped, but the
			// method still succeeds.
			if (addr >= 0 && addr < cardcount)
			{

			}
			else
			{
				ps("bad area[%d], data=%.0f,%.0f", i, ai.datax, ai.datay);
				continue;
			}

			mCardInfo.cardlist.get(addr).area.add(ai);
		}

		return true;
	}


	/**
	 * Lays out every board group in turn; initDataPos's result is ignored, so this always returns
	 * true.
	 */
	boolean initboardgroup()
	{
		for (int i=0; i<mBoardGroups.size(); ++i)
		{
			mBoardGroups.get(i).initDataPos();
		}
		return true;
	}


	/**
	 * Produces the final area list and output bounds: grids are expanded when present, otherwise
	 * bounds come from explicit areas. A zero right or bottom edge fails the load. Afterwards
	 * every area without any binding is bound by its bid and board-group name.
	 */
	boolean initarealist()
	{
		if (mAreaInfo.gridlist.size() > 0)
		{
			if (initareagrid() == false)
			{
				return false;
			}
		}
		else
			mAreaInfo.getPutSizeByAreaList();

		if (mAreaInfo.putright == 0 || mAreaInfo.putbottom == 0)
		{
			ps("bad putwidth area=%d", mAreaInfo.arealist.size());
			return false;
		}

		for (int i=0; i<mAreaInfo.arealist.size(); ++i)
		{
			TAreaItem ai = mAreaInfo.arealist.get(i);

			// Cloned grid areas whose first item already carries the group are skipped. Areas with
			// both names get both bindings, and Integer.parseInt throws NumberFormatException for
			// a non-numeric bid, which leaves LoadConfig because this runs after its try blocks.
			if (ai.boardgroup == null && ai.board == null)
			{
				if (ai.s_bid != null && ai.s_bid.length() > 0)
				{
					int bid = Integer.parseInt(ai.s_bid);
					YXBoardInfo.YXBoard bi = mBoardInfo.findBordInfo(bid);
					if (bi == null)
					{
						ps("Not found:" + bid);
						return false;
					}
					ai.board = bi;
				}

				if (ai.s_boardgroup != null && ai.s_boardgroup.length() > 0)
				{
					TBoardGroup bi = findBoardGroup(ai.s_boardgroup);
					if (bi == null)
					{
						ps("Not found:" + ai.s_boardgroup);
						return false;
					}
					ai.boardgroup = bi;
				}
			}
		}

		return true;
	}


	/**
	 * Expands one grid: it finds the area mode by name, resolves the mode's board group, reads the
	 * grid, put and card layouts, and appends tx*ty cells of the mode's items after the existing
	 * areas. Each clone gets its source, output and data coordinates offset for its cell.
	 */
	boolean initareagrid(TAreaGrid ag)
	{
		if (ag == null)
			return false;
		if (ag.s_areagrid == null || ag.s_areagrid.length() == 0)
		{
			ps("err:areagrid");
			return false;
		}

		if (ag.s_areamode.length() == 0)
		{
			ps("err:areamode");
			return false;
		}

		TAreaMode am = null;

		for (int i=0; i<mAreaModes.size(); ++i)
			if (mAreaModes.get(i).name.equals(ag.s_areamode))
			{
				am = mAreaModes.get(i);
				break;
			}

		if (am == null)
		{
			ps("not find " + ag.s_areamode);
			return false;
		}

		// Cleared first so a failed lookup never leaves a stale group on the mode.
		am.boardgroup = null;

		int bi=0;
		for (bi=0; bi<mBoardGroups.size(); ++bi)
			if (mBoardGroups.get(bi).name.equals(am.s_boardgroup))
				break;

		if (bi < mBoardGroups.size())
			am.boardgroup = mBoardGroups.get(bi);
		else
		{
			ps("bad bg: " + am.s_boardgroup);
			return false;
		}

		// The mode takes its data size from its board group, which later sets the data step
		// between cells within a card.
		am.datawidth = am.boardgroup.datawidth;
		am.dataheight = am.boardgroup.dataheight;

		// ok, 已经得到模块的数据空间尺寸

		int tx,ty;
		int all;

		Point pp = sa.readSize(ag.s_areagrid);

		if (pp != null)
		{
			tx = pp.x;
			ty = pp.y;

			all = tx*ty;
		}
		else
		{
			sa.ps("err:arealist");
			return false;
		}

		int putx, puty;

		// With putmode 1 the put grid's x is the number of cells per output row (the divisor for
		// areapos and putpos), and its y only scales the grid's output extent.
		if (mAreaInfo.putmode == 1)
		{
			if (ag.s_putgrid.length() == 0)
			{
				ps("err:need putgrid");
				return false;
			}

			Point p = sa.readSize(ag.s_putgrid);
			if (p != null)
			{
				putx = p.x;
				puty = p.y;
			}
			else
			{
				ps("err:bad putgrid size");
				return false;
			}
		}
		else
		{
			// In any other put mode every cell sits at the grid's putleft/puttop and the grid's
			// output extent is zero.
			putx = 0;
			puty = 0;
		}

		int cardx, cardy;
		if (ag.s_cardgrid.length() == 0)
		{
			ps("err:need cardgrid");
			return false;
		}

		Point p = sa.readSize(ag.s_cardgrid);
		if (p != null)
		{
			cardx = p.x;
			cardy = p.y;
		}
		else
		{
			ps("err:bad cardgrid size");
			return false;
		}

		int cardwidth, cardheight;

		// Steps between put cells are the template's rightmost and bottom output coordinates.
		int putw = (int)am.getPutRight();
		int puth = (int)am.getPutBott();

		// For example putleft 0 with 4 put columns and a step of 128 gives putx2 512.
		ag.putx2 = ag.putx + putx*putw;
		ag.puty2 = ag.puty + puty*puth;

		// 根据 am 模板产生多个 area 出来，并且修正 datax,datay 和 putx,puty

		int asw = (int)(am.getSrcWidth());
		int ash = (int)(am.getSrcHeight());

		// Index where this grid's new areas begin; the TX stepping below uses it to find each
		// cell's clones.
		int srcitems = mAreaInfo.arealist.size();

		int txstep = 0;
		if (ag.s_areastep.equals("TX") || ag.s_areastep.equals("tx"))
		{
			txstep = 1;
		}

		// Cells per card: a 4x4 area grid over a 2x2 card grid gives 16/2/2 = 4. A result of 0,
		// with more cards than cells, becomes 1.
		int allcards = (all/cardx/cardy);
		if (allcards == 0) allcards = 1;

		// Cards holding several cells need carddata, whose y is the number of cells stacked
		// vertically per card column.
		if (allcards > 1)
		{
			if (ag.s_carddata == null || ag.s_carddata.length() == 0)
			{
				ps("err:need carddata");
				return false;
			}

			p = sa.readSize(ag.s_carddata);
			if (p == null)
			{
				ps("err:bad carddata size");
				return false;
			}
		}
		else
		{
			p = new Point(1,1);
		}

		int card_y=p.y, card_x = p.x;
		// Columns of cells per card, rounded up: 4 cells with 3 per column need 2 columns.
		int card_rows = allcards/card_y;
		if (allcards%card_y != 0)
			card_rows++;


		// 地址空间的卡大小
		cardwidth = ag.cardwidth == 0 ? mCardInfo.cardwidth : ag.cardwidth;
		cardheight = ag.cardheight == 0 ? mCardInfo.cardheight : ag.cardheight;

		// When the cells' total data width is less than the card width, the remainder shifts every
		// area right. Card width 256 with group width 64 and 2 columns leaves an offset of 128.
		int data_fill_dx = (int)(am.boardgroup.datawidth * card_rows);
		int data_fill_dx_at_x = 0;
		if (cardwidth > data_fill_dx) 
			data_fill_dx_at_x = cardwidth - data_fill_dx;
 
		int carditem = 0;
		for (int y=0; y<ty; ++y)
		{
			for (int x=0; x<tx; ++x)
			{
				// carditem is the row-major cell index. Example with 4 cells per card, 2 per
				// column and 2 card columns: cell 6 gives card 1, index 2 within it, row 0, column
				// 1, card column 1 and card row 0.
				int areapos = putx == 0 ? 0 : carditem / putx;
				int putpos = putx == 0 ? 0 : carditem % putx;
				int cardpos = carditem/allcards;
				int dpos = carditem % allcards;
				int dyas = dpos%card_y;
				int dyat = dpos/card_y;
				int cardposy = cardpos/cardx;
				int cardposx = cardpos%cardx;

				for (int i=0; i<am.amlist.size(); ++i)
				{
					TAreaItem anew = new TAreaItem();
					anew.copyFrom(am.amlist.get(i));

					// Only the first clone of each cell carries the board group; the others keep
					// no group and no group name.
					if (i == 0)
					{
						anew.boardgroup = am.boardgroup;
					}
					anew.board = null;

					// Without TX stepping, source corners shift by whole cells on both axes. With
					// it only y shifts here, and x is set after the whole row is built.
					for (int ij=0; ij<4; ++ij)
					{
						if (txstep == 0)
							anew.sp[ij].x += ag.areax + x*asw;
						anew.sp[ij].y += ag.areay + y*ash;
					}

					anew.putx = ag.putx + putpos*putw;
					anew.puty = ag.puty + areapos*puth;

					// Card position times card size, plus the cell's slot inside the card times
					// the group's data size, plus grid offsets. In the cell-6 example with
					// cardwidth 256 and group width 64 this adds 256+64 = 320 before data_dx and
					// the fill offset.
					anew.datax += (cardposx+ag.cardx)*cardwidth + dyat*am.boardgroup.datawidth + ag.data_dx + data_fill_dx_at_x;
					anew.datay += (cardposy+ag.cardy)*cardheight + dyas*am.boardgroup.dataheight + ag.data_dy;

					mAreaInfo.arealist.add(anew);
				}

				carditem++;
			}

			if (txstep != 0)
			{
				// 在这里，需要为这里一整行的区域数据排布步进

				// grid(x+y*tx)
				for (int i=0; i<tx; ++i)
				{
					// 修正这一格的 am.amlist.size() 个区域，从 srcitems 开始

					int basepos = srcitems + (y*tx+i)*am.amlist.size();

					// Left corners 0 and 3 advance by stepx1 and stepx2, and the row of tx steps
					// is centred in the full width asw*tx. With asw 32, tx 4 and stepx1 28 the
					// margin is (128-112)/2 = 8, so cell i starts at areax+8+28i. Widths bw and bk
					// are measured before shifting and reapplied to corners 1 and 2.
					for (int ai=0; ai<am.amlist.size(); ++ai)
					{
						TAreaItem tai = mAreaInfo.arealist.get(basepos+ai);

						float bw = tai.sp[1].x - tai.sp[0].x;		// 宽度不变
						float bk = tai.sp[2].x - tai.sp[3].x;

						// 更新左边的 03

						tai.sp[0].x += ag.areax + i*(tai.stepx1) + ((float)asw*tx - tai.stepx1*tx)/2;
						tai.sp[1].x = tai.sp[0].x + bw;

						// 还有右边

						tai.sp[3].x += ag.areax + i*(tai.stepx2) + ((float)asw*tx - tai.stepx2*tx)/2;
						tai.sp[2].x = tai.sp[3].x + bk;
					}
				}
			}


		}

		return true;
	}

	/**
	 * Expands every grid in order and stops at the first failure. The output bounds are then the
	 * union of all grid put rectangles, seeded by the first grid. An empty grid list returns
	 * false.
	 */
	boolean initareagrid()
	{
		if (mAreaInfo.gridlist.size() == 0)
			return false;

		for (int i=0; i<mAreaInfo.gridlist.size(); ++i)
		{
			if (initareagrid(mAreaInfo.gridlist.get(i)) == false)
			{
				return false;
			}
		}

		// 计算主要的尺寸

		int putleft=0,puttop=0,putright=0,putbottom=0;
		for (int i=0; i<mAreaInfo.gridlist.size(); ++i)
		{
			TAreaGrid ag = mAreaInfo.gridlist.get(i);
			if (i==0)
			{
				putleft = ag.putx;
				puttop = ag.puty;
				putright = ag.putx2;
				putbottom = ag.puty2;
			}
			else
			{
				if (ag.putx < putleft) putleft = ag.putx;
				if (ag.puty < puttop) puttop = ag.puty;
				if (ag.putx2 > putright) putright= ag.putx2;
				if (ag.puty2> putbottom)putbottom= ag.puty2;
			}
		}

		mAreaInfo.putleft = putleft;
		mAreaInfo.puttop = puttop;
		mAreaInfo.putright = putright;
		mAreaInfo.putbottom = putbottom;

		return true;
	}

	/**
	 * Returns false if the file is missing, on any parse error, and on any failed post-processing
	 * step; error text goes through ps.
	 */
	public boolean LoadConfig(String xmlfile)
	{
		if (McFileUtils.IsExists(xmlfile) == false)
			return false;

		mAreaInfo.arealist.clear();
		mAreaInfo.gridlist.clear();

		try
		{
			// The stream is closed in the inner finally; exceptions other than parser or I/O
			// errors, such as a failed Read call, reach the outer catch.
			FileInputStream fis = new FileInputStream(xmlfile);
			XmlPullParser parser = Xml.newPullParser();
			// The XmlUtils Read calls below take only attribute names and are made after the
			// parser is registered here.
			XmlUtils.setParser(parser);

			String curtag = "";

			try
			{
				parser.setInput(fis, "UTF-8");

				int eventType = parser.getEventType();

				// Only the first areainfo tag sets area size, border and put mode; later areainfo
				// tags only change the offsets applied to their own areas.
				boolean firstitem = true;

				TAreaMode				pnow_am = null;
				TBoardGroup				pnow_boardgroup = null;
				TAreaInfo				pnow_area = null;	// 在 areainfo 标签内时非空

				// Offsets from the current areainfo tag, added to every area tag nested inside it.
				float fsx=0, fsy=0, ftx=0, fty=0, fdx=0, fdy=0;

				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					switch(eventType)
					{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Kept for the error messages in the catch blocks.
						curtag = parser.getName();

						if ("main".equals(parser.getName()))
						{
							ant	= XmlUtils.ReadInt("ant");
							
							if (XmlUtils.CheckKey("anx"))
								anx = XmlUtils.ReadFloat("anx");

							screenflip	= XmlUtils.ReadInt("screenflip");
							if (XmlUtils.CheckKey("zmode"))
							{
								zmode = XmlUtils.ReadInt("zmode");
							}
							black0 = XmlUtils.ReadInt("black0") != 0;

							model = XmlUtils.ReadString("model");
							
							mcvwidth = XmlUtils.ReadInt("mcvwidth");
							mcvheight = XmlUtils.ReadInt("mcvheight");

							rot = XmlUtils.ReadFloat("rot");
						}
						else if ("cardinfo".equals(parser.getName()))
						{
							screenwidth	= XmlUtils.ReadInt("screenwidth");
							screenheight= XmlUtils.ReadInt("screenheight");

							// Unlike main, which always writes screenflip, cardinfo changes it
							// only when the attribute is present, so tag order decides the final
							// value.
							if (XmlUtils.CheckKey("screenflip"))
							{
								screenflip	= XmlUtils.ReadInt("screenflip");
							}

							if (screenwidth == 0 || screenheight == 0)
							{
								ps("err: need screenwidth!");
								return false;
							}
							// Rounds the width up to a multiple of 8, for example 100 becomes 104.
							if ((screenwidth % 8) != 0)
								screenwidth = screenwidth - (screenwidth%8) + 8;

							allwidth	= XmlUtils.ReadInt("allwidth");
							allheight	= XmlUtils.ReadInt("allheight");

							arealeft	= XmlUtils.ReadAlign("arealeft");
							areatop		= XmlUtils.ReadAlign("areatop");

							if (XmlUtils.CheckKey("bind_arealeft"))
							{
								isBindPos = true;
								bind_arealeft	= XmlUtils.ReadAlign("bind_arealeft");
								bind_areatop	= XmlUtils.ReadAlign("bind_areatop");
							}

							mCardInfo.cardcount = XmlUtils.ReadInt("cardcount");
							mCardInfo.cardwidth = XmlUtils.ReadInt("cardwidth");
							mCardInfo.cardheight = XmlUtils.ReadInt("cardheight");
							mCardInfo.cardscan = XmlUtils.ReadInt("cardscan");
							mCardInfo.s_cardgrid = XmlUtils.ReadString("cardgrid");

							if (mCardInfo.cardwidth == 0 || mCardInfo.cardscan == 0)
							{
								ps("err:cardwidth or scan");
								return false;
							}
						}
						else if (parser.getName().startsWith("areainfo"))
						{
							if (firstitem)
							{
								firstitem = false;
								mAreaInfo.areaheight = XmlUtils.ReadInt("areaheight");
								mAreaInfo.areawidth = XmlUtils.ReadInt("areawidth");
								mAreaInfo.border = XmlUtils.ReadFloat("border");
								if (mAreaInfo.areawidth == 0 || mAreaInfo.areaheight == 0)
								{
									ps("YX SET ERR: areawidth ,areaheight!");
									return false;
								}

								mAreaInfo.putmode = XmlUtils.ReadInt("putmode", 1);
								// Any nonzero put mode turns the put buffer on.
								mAreaInfo.isUsePutBuffer = (mAreaInfo.putmode != 0);
							}	

							fsx = XmlUtils.ReadFloat("spx");
							fsy = XmlUtils.ReadFloat("spy");

							ftx = XmlUtils.ReadFloat("tpx");
							fty = XmlUtils.ReadFloat("tpy");

							fdx = XmlUtils.ReadFloat("dpx");
							fdy = XmlUtils.ReadFloat("dpy");

							// Marks that parsing is inside areainfo, which enables area and grid
							// tags until the matching end tag.
							pnow_area = mAreaInfo;
						}
						else if (parser.getName().startsWith("areamode"))
						{
							pnow_am = new TAreaMode();
							// The full tag name becomes the mode name that grid tags refer to.
							pnow_am.name = parser.getName();
							pnow_am.s_boardgroup = XmlUtils.ReadString("boardgroup");

							mAreaModes.add(pnow_am);
						}
						else if (parser.getName().equals("map"))
						{
							// Map tags outside an areamode tag are ignored.
							if (pnow_am != null)
							{
								pnow_am.amlist.add(new TAreaModeItem());

								TAreaModeItem ai = pnow_am.amlist.get(pnow_am.amlist.size()-1);

								// "4u" is a four-corner area with ant 1; any other value is read
								// as a number with ant 0.
								if (XmlUtils.ReadString("areatype").equals("4u"))
								{
									ai.areatype = 4;
									ai.ant = 1;
								}
								else
								{
									ai.areatype = XmlUtils.ReadInt("areatype");
									ai.ant = 0;
								}

								ai.sp[0] = XmlUtils.ReadPointF("sp1");
								ai.sp[1] = XmlUtils.ReadPointF("sp2");
								ai.sp[2] = XmlUtils.ReadPointF("sp3");
								ai.sp[3] = XmlUtils.ReadPointF("sp4");

								ai.tp[0] = XmlUtils.ReadPointF("tp1");
								ai.tp[1] = XmlUtils.ReadPointF("tp2");
								ai.tp[2] = XmlUtils.ReadPointF("tp3");
								ai.tp[3] = XmlUtils.ReadPointF("tp4");

								ai.stepx1 = XmlUtils.ReadFloat("stepx1");
								ai.stepx2 = XmlUtils.ReadFloat("stepx2");
							}
						}
						else if (parser.getName().startsWith("area") && pnow_area != null)
						{
							mAreaInfo.arealist.add(new TAreaItem());

							TAreaItem ai = mAreaInfo.arealist.get(mAreaInfo.arealist.size()-1);
							
							ai.areatype = XmlUtils.ReadInt("areatype");

							if (XmlUtils.ReadString("areatype").equals("4u"))
							{
								ai.areatype = 4;
								ai.ant = 1;
							}
							else
							{
								ai.areatype = XmlUtils.ReadInt("areatype");
								ai.ant = 0;
							}

							// Records whether sp1 was given before the corners are read.
							ai.issrc = XmlUtils.CheckKey("sp1");

							ai.sp[0] = XmlUtils.ReadPointF("sp1");
							ai.sp[1] = XmlUtils.ReadPointF("sp2");
							ai.sp[2] = XmlUtils.ReadPointF("sp3");
							ai.sp[3] = XmlUtils.ReadPointF("sp4");

							ai.tp[0] = XmlUtils.ReadPointF("tp1");
							ai.tp[1] = XmlUtils.ReadPointF("tp2");
							ai.tp[2] = XmlUtils.ReadPointF("tp3");
							ai.tp[3] = XmlUtils.ReadPointF("tp4");

							ai.s_boardgroup = XmlUtils.ReadString("boardgroup");
							ai.s_bid = XmlUtils.ReadString("bid");

							ai.datax = XmlUtils.ReadFloat("datax");
							ai.datay = XmlUtils.ReadFloat("datay");

							float x=0,y=0;

							// Every corner must come back as an object, since the areainfo offsets
							// are added to it directly.
							x = fsx;
							y = fsy;
							for (int i=0; i<4; ++i)
							{
								ai.sp[i].x += x;
								ai.sp[i].y += y;
							}

							x = ftx;
							y = fty;
							for (int i=0; i<4; ++i)
							{
								ai.tp[i].x += x;
								ai.tp[i].y += y;
							}

							ai.datax += fdx;
							ai.datay += fdy;
						}
						else if (parser.getName().startsWith("boardgroup"))
						{
							mBoardGroups.add(new TBoardGroup());
							TBoardGroup bgnew = mBoardGroups.get(mBoardGroups.size()-1);

							bgnew.name = parser.getName();
							bgnew.srcwidth = XmlUtils.ReadInt("srcwidth");
							bgnew.srcheight = XmlUtils.ReadInt("srcheight");

							bgnew.datawidth = XmlUtils.ReadInt("datawidth");
							bgnew.dataheight = XmlUtils.ReadInt("dataheight");
							// srcheight may be zero, but source width and both data sizes may not.
							if (bgnew.srcwidth == 0 || bgnew.datawidth == 0 || bgnew.dataheight == 0)
							{
								ps("err:bad boardgroup datasize" + parser.getName());
								return false;
							}

							bgnew.datax = XmlUtils.ReadAlign("datax");
							bgnew.datay = XmlUtils.ReadAlign("datay");

							pnow_boardgroup = bgnew;
						}
						else if (parser.getName().startsWith("board"))
						{
							// Board tags outside a board group are ignored.
							if (pnow_boardgroup != null)
							{
								pnow_boardgroup.boardlist.add(new TBoardItem());
								TBoardItem bi = pnow_boardgroup.boardlist.get(pnow_boardgroup.boardlist.size()-1);

								bi.name = parser.getName();
								bi.bid = XmlUtils.ReadInt("bid");

								// Each bid must already exist in the board info passed to the
								// constructor.
								bi.board = mBoardInfo.findBordInfo(bi.bid);
								if (bi.board == null)
								{
									ps("bad bid=" + bi.bid);
									return false;
								}

								bi.sx = XmlUtils.ReadFloat("sx");
								bi.sy = XmlUtils.ReadFloat("sy");

								bi.datax = XmlUtils.ReadFloat("datax");
								bi.datay = XmlUtils.ReadFloat("datay");

								bi.alignx = XmlUtils.ReadAlign("alignx");
								bi.aligny = XmlUtils.ReadAlign("aligny");
							}
						}
						else if (parser.getName().equals("grid"))
						{
							// Grid tags outside areainfo are ignored.
							if (pnow_area != null)
							{
								TAreaGrid gnew = new TAreaGrid();

								gnew.s_areagrid = XmlUtils.ReadString("areagrid");
								gnew.s_areamode = XmlUtils.ReadString("areamode");
								gnew.s_areastep = XmlUtils.ReadString("areastep");

								gnew.s_putgrid = XmlUtils.ReadString("putgrid");
								gnew.s_cardgrid = XmlUtils.ReadString("cardgrid");

								gnew.s_carddata = XmlUtils.ReadString("carddata");

								gnew.areax = XmlUtils.ReadInt("arealeft");
								gnew.areay = XmlUtils.ReadInt("areatop");

								gnew.putx = XmlUtils.ReadInt("putleft");
								gnew.puty = XmlUtils.ReadInt("puttop");
								gnew.cardx = XmlUtils.ReadInt("cardx");
								gnew.cardy = XmlUtils.ReadInt("cardy");
								gnew.cardwidth = XmlUtils.ReadInt("cardwidth");
								gnew.cardheight = XmlUtils.ReadInt("cardheight");
								gnew.data_dx = XmlUtils.ReadInt("data_dx");
								gnew.data_dy = XmlUtils.ReadInt("data_dy");

								mAreaInfo.gridlist.add(gnew);
							}
						}

						break;
					case XmlPullParser.END_TAG:
						{	
							// Closing a tag ends its scope, so later child tags no longer attach
							// to it.
							if (parser.getName().startsWith("boardgroup"))
								pnow_boardgroup = null;

							if (parser.getName().startsWith("areamode"))
								pnow_am = null;

							if (parser.getName().startsWith("areainfo"))
								pnow_area = null;
						}
						break;
					}

					eventType = parser.next();
				}

			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
				ps("xml[%d] error:%s", parser.getLineNumber(), curtag);
				return false;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				ps("xml read error:%s", curtag);
				return false;
			}
			
			finally
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			ps("xml error 2");
			return false;
		}

		// Post-processing order matters: boards get data positions, then areas are expanded and
		// bound, then areas are bucketed into cards.
		if (initboardgroup() == false)
			return false;

		if (initarealist() == false)
			return false;

		// The card list is built only when a card grid is given; without one it stays empty and
		// the check below fails.
		if (mCardInfo.s_cardgrid != null && mCardInfo.s_cardgrid.length() > 0 && false == initcardlist())
			return false;

		if (mCardInfo.cardlist.size() == 0)
		{
			ps("YX SET: need card set");
			return false;
		}
		else if (mAreaInfo.arealist.size() == 0)
		{
			ps("YX SET: need area set");
			return false;
		}
		else
		{
			// Class-level area size takes the first areainfo's values only when still zero.
			if (areawidth == 0)
				areawidth = mAreaInfo.areawidth;
			if (areaheight == 0)
				areaheight = mAreaInfo.areaheight;
		}

		return true;
	}

	/**
	 * pinfo is the board table used to resolve every bid, both while parsing and in initarealist.
	 */
	public YXLedSet(YXBoardInfo pinfo)
	{
		mCardInfo = new TCardInfo();
		mAreaInfo = new TAreaInfo();
		mAreaModes = new ArrayList<TAreaMode>();
		mBoardGroups = new ArrayList<TBoardGroup>();
		mBoardInfo = null;

		mess = "";

		isBindPos = false;

		mAreaInfo.gridlist.clear();
		mAreaInfo.arealist.clear();

		rot = 0;
		model = "";
		zmode = 0;
		mMaxTmpCanvasWidth = 0;
		mMaxTmpCanvasHeight = 0;
		anx = 1.5f;

		black0 = false;
		mBoardInfo = pinfo;
	}
	
};
