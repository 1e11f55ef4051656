/*
 * Draws a text box onto a Canvas supplied by McvTextBox, not as an Android View; it keeps the box
 * rectangle, colors, a single text or a list of lines, and an optional movement animation. Setters
 * that change layout raise isNeedReset, and the next onDraw, startAni or startLine calls
 * refreshSize to remeasure widths and recompute alignment offsets. onDraw then takes one of three
 * paths: paged text built by refreshPageTxtList, a single line (wrapped or horizontally scrolled),
 * or stacked lines. startAni, startLine and startMove set an entry and exit point, speeds and
 * anitimeMax, and mx/my shift every drawn position.
 */
package com.ralroren.mcsvr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;

import com.ralroren.mcsvr.TextAni.AniMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyTextView
{
	private Paint paint = null;
	private int borderColor = Color.WHITE;
	private int borderWidth = 0;// 边框宽度
	private int backColor = Color.BLACK;
	private String txt = "";// 文本内容
	
	private int textColor = Color.WHITE;
	private float textSize = 20;
	private int align = Gravity.LEFT;
	/**
	 * Raised by setPos, setText, setTextSize, setGravity, addLine and clearLine, and lowered only
	 * at the start of refreshSize.
	 */
	private boolean isNeedReset = true;// 是否需要重设参数
	private int offsetX = 0;
	private int offsetY = 0;

	/**
	 * Current animation displacement added to every text position; startMove sets it to the entry
	 * point, and the horizontal scroll in onDraw advances mx when a line has left the box.
	 */
	private float mx = 0;
	private float my = 0;

	private int padleft = 0;// 左边开始位置偏移(直接偏移X)
	private List<String> txtlist = null;// 多行滚动显示
	private boolean isAniEnd = true;
	private int playcount = 0;

	/**
	 * Box rectangle in canvas coordinates, used for clipping, background, border and text
	 * placement.
	 */
	int left = 0;
	int top = 0;
	int width = 128;
	int height = 128;

	private Object m_tag = null;
	private int m_visible = View.VISIBLE;

	/** 帧动画 */
	public FrameAni ani = null;

	private boolean iswrap = false;

	private String[] txts = null;
	private boolean isMultLine = false;
	/** 翻页播放所需时间(秒) */
	private float playTimeSec = 5;
	
	// 数字字体颜色,大小
	private int numcolor = 0;
	private float numsize = 0;

	public float scaleX = 1;
	
	public boolean isAnti=true;
	
	/** 是否显示成翻页模式 */
	public boolean isTxtPageUp = false;
	
	/** 每页文本居中显示 */
	public boolean isTxtCenter = false;
	
	McvTextBox parent = null;
	
	/** 自动转动 */
	public int autoscroll = 0;
	
	public MyTextView(McvTextBox p)
	{
		parent = p;
		paint = new Paint();
		paint.setAntiAlias(isAnti);
		if (textSize != 0)
			paint.setTextSize(textSize);
		txtlist = new ArrayList<String>();
		isMultLine = false;
	}

	public void setPos(int left2, int top2, int width2, int height2)
	{
		left = left2;
		top = top2;
		width = width2;
		height = height2;
		isNeedReset = true;
	}

	public void setBorderColor(int color)
	{
		borderColor = color;
	}

	public void setBorderWidth(int w)
	{
		borderWidth = w;
	}

	/**
	 * Outside page mode the canvas is clipped to the box because onDraw fills the background with
	 * drawColor, which would otherwise cover the whole canvas; page mode paints a rectangle
	 * instead, so it is drawn unclipped.
	 */
	public synchronized void draw(Canvas canvas)
	{
		if (getVisibility() != View.VISIBLE)
			return;
		if (canvas != null)
		{
			if (!isTxtPageUp)
			{
				canvas.save();
				Rect oldRect = new Rect();

				oldRect.set(left, top, left + width, top + height);

				canvas.clipRect(oldRect);
				onDraw(canvas);
				canvas.restore();
			}
			else
			{
				onDraw(canvas);
			}

		}
	}

	public void setBackgroundColor(int color)
	{
		backColor = color;
	}

	public synchronized void setText(String text)
	{
		// Dropping txts forces the wrapped lines to be split again on the next draw.
		txt = text;
		txts = null;
		isNeedReset = true;
	}

	public synchronized void setText(int pos, String text)
	{
		// Out-of-range positions are ignored; this does not raise isNeedReset, so the stored width
		// in wlist is refreshed only by a later refreshSize.
		if (pos < 0 || pos>=txtlist.size())
			return;
		txtlist.set(pos, text);
	}

	public void setTextColor(int color)
	{
		textColor = color;
	}

	public void setTextSize(float size)
	{
		if (textSize != size)
		{
			textSize = size;
			paint.setTextSize(size);
			isNeedReset = true;
		}
	}

	public void setTypeface(Typeface font)
	{
		paint.setTypeface(font);
		paint.setTextSize(textSize);
	}

	public float getTextSize()
	{
		return textSize;
	}

	public void setGravity(int g)
	{
		if (align != g)
		{
			align = g;
			isNeedReset = true;
		}
	}

	public Paint getPaint()
	{
		return paint;
	}

	public String getText()
	{
		return txt;
	}
	
	/** 取文本高度 */
	public float getTextHeight()
	{
		FontMetrics fm=paint.getFontMetrics();
		// Reduces to -fm.top - 2; for example a top of -20 gives 18.
		return (fm.bottom-fm.top)-(fm.bottom+2);
	}
	
	/** 取文本宽度 */
	public float getTextWidth(String text)
	{
		if (text==null||text.length()==0)
			return 0;
		return paint.measureText(text);
	}

	public void clearLine()
	{
		txtlist.clear();
		wlist.clear();
		pagetxtlist.clear();
		pageCount = 0;
		isNeedReset = true;
	}

	public void addLine(String line)
	{
		txtlist.add(line);
		isNeedReset = true;
	}

	public String getLine(int index)
	{
		if (index < 0 || index >= txtlist.size())
			return null;
		return txtlist.get(index);
	}

	public int getLineCount()
	{
		return txtlist.size();
	}

	private float txtw = 0;// 文本排版后实际宽度
	private float txth = 0;// 文本高度
	private float txtLineSpace = 0;
	
	private ArrayList<Float>wlist=new ArrayList<Float>();//记录每行宽度

	/**
	 * Recomputes text widths, line height and the offsets that onDraw adds to left/top, choosing
	 * the Paint alignment to match; the masks 7 and 0x70 select the horizontal and vertical
	 * Gravity bits.
	 */
	protected void refreshSize()
	{
		isNeedReset = false;
		paint.setTextSize(textSize);
		if (scaleX != 0)
			paint.setTextScaleX(scaleX);

		txtw = getTextWidth(getText());
		wlist.clear();
		for (int i=0;i<txtlist.size();i++)
		{
			wlist.add(getTextWidth(txtlist.get(i)));
		}
		txth = DrawUtils.getTextHeight(paint);
		txtLineSpace = 2;
		
		float h2=DrawUtils.getTextBaseHeight(paint);
		// Page mode always draws left-aligned with the first baseline txth-h2 below the top,
		// ignoring the gravity.
		if (isTxtPageUp)
		{
			offsetX=padleft;
			offsetY=offsetY=(int)(txth-h2);
			paint.setTextAlign(Align.LEFT);
			return;
		}
		
		Align mAlign=Align.LEFT;
		offsetX=offsetY=0;
		if ((align & 7) == Gravity.CENTER_HORIZONTAL)
		{
			// With a number font set, drawing goes through DrawUtils, so centering is done by
			// hand: width 128 and txtw 60 give offsetX 34 with left alignment.
			if (numcolor==0 && numsize==0)
			{
				mAlign=Align.CENTER;
				offsetX=Width()/2;
			}
			else
			{
				mAlign=Align.LEFT;
				offsetX=(int) (Width()-txtw)/2;
			}
		}
		if ((align & 7) == Gravity.RIGHT)
		{
			mAlign=Align.RIGHT;
			offsetX=Width();
		}
		if (!isMultLine && !iswrap)
		{
			// Vertical centering, e.g. height 128, txth 24 and h2 5 gives 19 + 52 = 71.
			if ((align & 0x70) == Gravity.CENTER_VERTICAL )
				offsetY = (int) ( (txth-h2) + (height - txth) / 2.0f);
		}
		else
		{
			offsetY = (int) (txtLineSpace + (txth-h2));
		}
		// TOP and BOTTOM are checked last and so override the wrapped or multi-line offset, which
		// includes the 2-pixel line space.
		if ((align & 0x70) == Gravity.TOP)
			offsetY = (int) (txth-h2);
		if ((align & 0x70) == Gravity.BOTTOM)
			offsetY = (int) (Height() - h2);
		
		offsetX += padleft;

		paint.setTextAlign(mAlign);
	}

	/**
	 * Turns full-width characters into ASCII: the ideographic space 12288 becomes a space, and
	 * 65281..65374 are shifted down by 65248 to 33..126.
	 */
	public static String ToDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i< c.length; i++) {
                if (c[i] == 12288) {
                        c[i] = (char) 32;
                        continue;
                }
                if (c[i]> 65280&& c[i]< 65375)
                   c[i] = (char) (c[i] - 65248);
        }
        return new String(c);
	}
	
	/**
	 * Splits greedily, one character at a time; the array holds ceil(total/width) slots, e.g. 250
	 * over 100 gives 3, and slots not filled stay null, which refreshPageTxtList turns into blank
	 * lines.
	 */
	private String[] autoSplit(String content, Paint p, float width) {
        int length = content.length();
        float textWidth2 = p.measureText(content);

        //如果一行显示的下
        if (textWidth2 <= width) {
            return new String[]{content};
        }

        String[] lines = new String[(int) Math.ceil(textWidth2 / width)];
        int startPos = 0;
        int endPos = 1;
        int index = 0;
        while (startPos < length) {
                 //判断截取的子串的宽度是否超过一行的宽度
            if (p.measureText(content, startPos, endPos)> width) {
                lines[index] = (String) content.subSequence(startPos, endPos);
                startPos = endPos;
                index++;
            }
            if (endPos == length) {
                lines[index] = (String) content.subSequence(startPos, endPos);
                break;
            }
            endPos += 1;
        }
        return lines;

	}
	
	protected void drawText(Canvas canvas2,String txt,float offx,float offy,Paint paint)
	{
		if (txt==null)
			return;

		// The draw time is measured only to decide on cutWrapRect, which runs only when
		// isScreenWrapMode returns true.
		if (numcolor == 0)
		{
			Date d=new Date();
			long t1=d.getTime();
			
			canvas2.drawText(txt, offx, offy, paint);
			Date d2=new Date();
			long t2=d2.getTime();
			
			t2-=t1;
			if (isScreenWrapMode() && t2>100)
			{
				cutWrapRect(canvas2,100);
			}
		}
		else
		{
			// The offset and number-font settings are switched back after the call so later plain
			// draws are unaffected.
			DrawUtils.setDisableOffset(true);
			DrawUtils.beginNumFont(numcolor, numsize);
			DrawUtils.DrawTxt(canvas2, paint, txt, new RectF(offx, offy, width+offx, height+offy),false);
			
			if (isScreenWrapMode())
			{
				cutWrapRect(canvas2,100);
			}
			
			DrawUtils.endNumFont();
			DrawUtils.setDisableOffset(false);
		}
	}
	
	void cutWrapRect(Canvas canvas2,int sec)
	{
	}
	
	Rect getWrapOffsetRect(Rect r,int sec)
	{
		return r;
	}
	
	boolean isScreenWrapMode()
	{
		return false;
	}

	/**
	 * Paints the background first, then refreshes layout if needed before choosing a drawing path,
	 * since every path relies on txth, txtw and the offsets.
	 */
	protected synchronized void onDraw(Canvas canvas2)
	{
		if (Color.alpha(backColor) != 0)
		{
			if (isTxtPageUp)
			{
				paint.setColor(backColor);
				canvas2.drawRect(new Rect(left, top, left + width, top + height), paint);
			}
			else
			{
				canvas2.drawColor(backColor);
			}
		}
		if (isNeedReset)
		{
			refreshSize();
			// Paging needs the txth just computed by refreshSize, so the page list is rebuilt
			// after it.
			if (isTxtPageUp)
				refreshPageTxtList();			
		}
		
		paint.setTextSize(textSize*1.0f);
		paint.setAntiAlias(isAnti);
		float x, y;
		if (isTxtPageUp)
		{
			paint.setColor(textColor);
			// Lines of the current page: with 5 lines per page, page 2 covers indexes 10 to 14,
			// clipped to the list size.
			int endLineNo=pageNo*pageLineCount+pageLineCount;
			int startLineNo=pageNo*pageLineCount;
			if (endLineNo>pagetxtlist.size())
				endLineNo=pagetxtlist.size();
			int dy=(int) (txth+txtLineSpace);
			// Each paged line is indented by a fifth of the line height.
			int indxdx=(int) (txth/5.0f);
			paint.getTextAlign();
			if (isTxtCenter)
			{
				for (int i=startLineNo;i<endLineNo;i++)
				{
					String s=pagetxtlist.get(i);
					float sw=getTextWidth(s);
					// Per-line centering, e.g. box width 128 and line width 68 give 30.
					float indx=(width-sw)/2.0f;
					drawText(canvas2,s,this.mx+this.offsetX + left+indxdx+indx,this.my + this.offsetY + top + (i-startLineNo) * dy,paint);
				}
			}
			else
			{
				for (int i=startLineNo;i<endLineNo;i++)
				{
					drawText(canvas2,pagetxtlist.get(i),this.mx+this.offsetX + left+indxdx,this.my + this.offsetY + top + (i-startLineNo) * dy,paint);
				}
			}
		}
		else if (!isMultLine)
		{//单行文本
			paint.setColor(textColor);
			// Wrapping applies only when the text is wider than the box less 5 pixels; the split
			// is cached in txts until setText clears it.
			if (iswrap&&txtw>width-5)
			{
				if (txts==null)
				{
					paint.setTextSize(textSize);
					txts=autoSplit(getText(),paint,width-txth-borderWidth);
					if (txts==null)
						return;//防出错
				}
				int dy=(int) (txth+txtLineSpace);
				paint.setTextSize(textSize*1.0f);
				for (int i=0;i<txts.length;i++)
				{
					drawText(canvas2,txts[i],this.mx+this.offsetX + left,this.my + this.offsetY + top + i * dy,paint);
				}
			}
			else
			{
				// Horizontal scroll needs one measured width per line, so it falls back to plain
				// drawing until refreshSize has filled wlist.
				if (animode==AniMode.aniTxtMoveLeft && wlist.size()==txtlist.size())
				{//水平滚动
					float ww=txtw;
					x = this.mx + this.offsetX;
					y = this.my + this.offsetY;
					boolean isbig=false;
					// Draws lines cyclically from curLineNo with a 300-pixel gap, stopping once
					// the next line would start past the box width; empty lines are skipped.
					for (int iii=0;iii<txtlist.size()*2;iii++)
					{
						int i=(iii+curLineNo) % txtlist.size();
						String s=txtlist.get(i);
						if (s.length()>0)
						{
							float ww2=wlist.get(i);
							txtw=ww2;
							drawText(canvas2,s,x+this.left,y+this.top, paint);
							if (iii==0)
							{
								// isbig is set when the first visible line has moved entirely left
								// of the box.
								if (x+ww2<=0)
									isbig=true;
							}
							int jarj=300;
							if (x+ww2+jarj>=width)
							{
								break;//只绘制一屏
							}
							else
							{
								x+=ww2+jarj;
							}
						}
					}
					// Advancing mx by that line's width plus the gap makes the next line first
					// without a visible jump, e.g. mx -210 with a 200-wide line becomes 290; after
					// the last line the cycle restarts and isAniEnd is raised.
					if (isbig)
					{
						if (curLineNo>=0)
						{
							this.mx += wlist.get(curLineNo)+300;
							if (curLineNo+1>=txtlist.size())
							{
								this.isAniEnd = true;
								curLineNo = 0;
							}
							else
								curLineNo++;
						}
					}
					// txtw was overwritten with each line width in the loop, so the full text
					// width is restored here.
					txtw=ww;
				}
				else//显示单行文本
					drawText(canvas2,getText(),this.mx+this.offsetX + left,this.my + this.offsetY + top,paint);
			}
		}
		else
		{// 多行文本
			paint.setColor(textColor);
			// Lines stack txth plus the 2-pixel line space apart.
			int dy=(int) (txth+txtLineSpace);
			for (int i=0;i<txtlist.size();i++)
			{
				drawText(canvas2,txtlist.get(i),this.mx + this.offsetX+this.left,this.my+this.offsetY+i * dy + top,paint);
			}
		}

		// 绘制边框
		if (borderWidth != 0)
			drawBorder(canvas2);
	}

	/** 绘制边框 */
	protected void drawBorder(Canvas canvas)
	{
		if (this.borderWidth == 0)
			return;

		Rect rc = new Rect();
		rc.set(left, top, left + width, top + height);
		int lw=borderWidth;
		// Negative widths are drawn as 1 pixel.
		if (lw<1)
			lw=1;
		// A stroke is centered on the rectangle edge, so the rectangle is inset by half the width
		// to keep the border inside the box; odd widths lose one more pixel at bottom and right,
		// e.g. width 3 insets 1 and then 2.
		int d = lw / 2;
		rc.top += d;
		rc.left += d;
		rc.bottom -= d;
		rc.right -= d;
		if (lw % 2 == 1)
		{
			rc.bottom-=1;
			rc.right-=1;
		}
		Paint p = new Paint();
		p.setColor(borderColor);
		p.setStyle(Style.STROKE);
		p.setStrokeWidth(lw);// 画笔宽度
		canvas.drawRect(rc, p);

	}

	public int Width()
	{
		return this.width;
	}

	public int Height()
	{
		return height;
	}

	public void clearAni()
	{
		this.animode = AniMode.aniTxtNull;
		this.isAniEnd = true;
		this.mx = 0;
		this.my = 0;
		this.mx1 = 0;
		this.my1 = 0;
		// Layout is recomputed unconditionally because mx/my went back to zero and the gravity may
		// have been changed by startAni.
		refreshSize();
	}

	/** 开始文本动画: anim:动画类型。sec:总时间，0=无效果 speed:速度(像素/秒) */
	public void startAni(AniMode anim, float sec, float speed)
	{
		// A zero duration turns animation off instead of starting it.
		if (sec == 0)
		{
			this.animode = AniMode.aniTxtNull;
			this.isAniEnd = true;
			this.playcount = 0;
			return;
		}

		if (isNeedReset)
			refreshSize();

		this.anitime = 0;
		this.animode = anim;
		this.speed = speed;

		this.isAniEnd = false;
		this.playcount = 0;
		this.duration = sec;
		// Auto-scroll mode 1 overrides the requested mode: text no wider than the box is left
		// still, otherwise it scrolls left.
		if (autoscroll==1)
		{
			if (txtw<=width)
			{
				this.animode = AniMode.aniTxtNull;//文本太短，取消自动滚动效果
				clearAni();
			}
			else
				this.animode = AniMode.aniTxtMoveLeft;
		}
		if (isTxtPageUp)
		{
			refreshSize();
			refreshPageTxtList();
		}
		else
		{
			switch (this.animode)
			{
			case aniTxtMoveLeft:
				{
					// setGravity raises isNeedReset, so startLine remeasures before computing the
					// travel distance.
					setWrap(false);
					setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);// 自动滚动显示
					startLine(0);
				}
				break;
			case aniTxtXiangXiaHuaRu:
				{
					setGravity((align & 7) | Gravity.TOP);
					float th=(txth + txtLineSpace)*txtlist.size();
					// Slides down from just above the box, a full block of lines plus 20 pixels,
					// to 20 pixels below it.
					startMove(0, 0, 0-th-20, Height()+20, speed);
				}
				break;
			case aniTxtXiangShangHuaRu:
				{
					setGravity((align & 7) | Gravity.TOP);
					this.startMove(0,0, Height()+20,0-(txth + txtLineSpace)*txtlist.size()-20,speed);
				}
				break;
			case aniTxtMoveRight:
				{
					setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);// 自动滚动显示
					startLine(0);
				}
				break;
			default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Expects refreshSize to have run so txth is current; wraps each line to the box width less
	 * twice padleft, the border and one line height, but never narrower than two line heights,
	 * keeping empty source lines as blank lines.
	 */
	public void refreshPageTxtList()
	{
		String sl = "";
		pagetxtlist.clear();
		if (txtlist.size() == 0)
		{
			this.pageLineCount = 1;
			pageCount = 1;
			pageNo = 0;
		}
		else
		{
			for (int i = 0; i < txtlist.size(); i++)
			{
				sl = txtlist.get(i);
				if (sl.length()==0)
				{
					pagetxtlist.add("");
					continue;
				}
				int ww = width - padleft * 2 - borderWidth;
				ww=(int) (ww-txth);
				if (ww<txth*2)
					ww=(int) (txth*2);
				String[] strs = autoSplit(sl, paint,ww);
				for (int j = 0; j < strs.length; j++)
				{
					if (strs[j] == null)
						pagetxtlist.add("");
					else
						pagetxtlist.add(strs[j]);
				}
			}

			int h0 = (int) (txth + txtLineSpace);
			int h1 = this.Height();

			if (h1 <= h0)
				h1 = h0;
			// Lines per page are height over line height, at least 1; e.g. 12 lines at 5 per page
			// give 3 pages.
			this.pageLineCount = h1 / h0;
			if (this.pageLineCount<1)
				this.pageLineCount=1;
			pageCount = pagetxtlist.size() / this.pageLineCount;
			if ((pagetxtlist.size() % this.pageLineCount) != 0)
				pageCount++;

			if (pageCount>1)
			{//删除空行
				// Checks the last page (a partial one or a full one) and drops it when all of its
				// lines are blank; e.g. 12 lines at 5 per page check indexes 10 and 11.
				int maxy=pagetxtlist.size()-1;
				int miny;
				if (pagetxtlist.size() % this.pageLineCount==0)
					miny=maxy-this.pageLineCount;
				else
					miny=maxy-pagetxtlist.size() % this.pageLineCount;
				miny+=1;
				if (miny<0)
					miny=0;
				boolean isbreak=false;
				for (int i=miny;i<=maxy;i++)
				{
					sl=pagetxtlist.get(i);
					if (sl.length()>0)
					{
						isbreak=true;
						break;
					}
				}
				if (!isbreak)
				{
					for (int i=maxy;i>=miny;i--)
					{
						pagetxtlist.remove(i);
					}
					pageCount--;
				}
			}
			
			pageNo = 0;
			curLineNo = 0;
			// In page mode the animation limit is the per-page time set by setPageTimeSec.
			this.anitimeMax = this.playTimeSec;
		}
	}

	/**
	 * -1 until refreshPageTxtList sets the first page.
	 */
	private int pageNo = -1;
	private List<String> pagetxtlist = new ArrayList<String>();
	private int pageLineCount = 0;
	private int pageCount = 0;

	public AniMode getAniMode()
	{
		return this.animode;
	}

	/** 显示指定行并按当前动画方式开始移动 */
	protected void startLine(int line)
	{
		if (txtlist.size()>0)
		{
			if (line < 0 || line >= txtlist.size())
				return;
			this.curLineNo = line;
			this.setText(txtlist.get(line));
		}

		if (animode == AniMode.aniTxtMoveLeft)
		{
			if (isNeedReset)
				refreshSize();
			// Enters from 20 pixels right of the box and ends when the text is fully off the left
			// edge with a 20-pixel margin.
			this.startMove(Width()+20,0-txtw-20,0, 0, speed);
		}
		if (animode == AniMode.aniTxtMoveRight)
		{
			if (isNeedReset)
				refreshSize();
			this.startMove(0-txtw-20,Width()+20, 0, 0, speed);
		}
		if (animode==AniMode.aniTxtXiangShangHuaRu)
		{
			if (isNeedReset)
				refreshSize();
			float th=(txth + txtLineSpace)*txtlist.size();
			this.startMove(0,0, Height()+20,0-th-20,speed);
		}
		if (animode==AniMode.aniTxtXiangXiaHuaRu)
		{
			if (isNeedReset)
				refreshSize();
			float th=(txth + txtLineSpace)*txtlist.size();
			this.startMove(0,0,0-th-20, Height()+20,speed);
		}
	}

	private float mx1 = 0, mx2 = 0;// 入场点到出场点
	private float my1 = 0, my2 = 0;
	private float moveSpeedX = 0, moveSpeedY = 0;

	/**
	 * A non-positive speed leaves the previous motion in place; axis-aligned moves use the speed
	 * directly with a sign, other moves split it along the unit direction.
	 */
	protected void startMove(float x1, float x2, float y1, float y2, float sp)
	{
		if (sp <= 0)
			return;

		this.mx1 = x1;
		this.mx2 = x2;
		this.my1 = y1;
		this.my2 = y2;

		moveSpeedX = moveSpeedY = 0;

		float len = (float) Math.sqrt((mx2-mx1)*(mx2-mx1)+(my2-my1)*(my2-my1));

		if (my1 == my2)
		{// X轴运动
			moveSpeedX = sp;
			if (mx2 < mx1)
				moveSpeedX = -sp;
		}
		else if (mx1 == mx2)
		{
			moveSpeedY = sp;
			if (my2 < my1)
				moveSpeedY = -sp;
		}
		else
		{
			moveSpeedX = (mx2 - mx1) * sp / len;
			moveSpeedY = (my2 - my1) * sp / len;
		}

		this.anitime = 0;
		// Duration is distance over speed, e.g. from 148 to -80 at 60 px/s gives 3.8 s; the small
		// addition keeps it above zero when both points coincide.
		this.anitimeMax = len / sp + 0.001f;
		if (animode == AniMode.aniTxtXiangShangHuaRu || animode == AniMode.aniTxtXiangXiaHuaRu)
			this.anitimeMax = this.playTimeSec;
		mx = mx1;
		my = my1;
	}

	/** 动画结束时间(秒) */
	private float anitimeMax = 0;
	/** 当前播放进度(秒) */
	private float anitime = 0;

	private float speed = 0;// 当前速度
	private float duration = 0.5f;

	/** 动画方式 */
	public AniMode animode = AniMode.aniTxtNull;

	/** 是否重复动画 */
	private boolean isRepeat = false;
	private int curLineNo = 0;

	public void setRepeat(boolean v)
	{
		isRepeat = v;
	}

	public boolean IsAniEnd()
	{
		return this.isAniEnd;
	}

	public int getPlayCount()
	{
		return this.playcount;
	}

	public void setVisibility(int isVisible)
	{
		this.m_visible = isVisible;
	}

	public int getVisibility()
	{
		return m_visible;
	}

	public FrameAni getFrameAni()
	{
		return this.ani;
	}

	public void setFrameAni(FrameAni ani2)
	{
		ani = ani2;
	}

	/** 文本左边开始位置偏移(直接偏移X) */
	public void setPadLeft(int left)
	{
		padleft = left;
	}

	public void setWrap(boolean isWrap)
	{
		iswrap = isWrap;
	}

	public void setMultLine(boolean ismult)
	{
		isMultLine = ismult;
	}

	public void setPageTimeSec(float second)
	{
		playTimeSec = second;
	}

	public int getNumcolor()
	{
		return numcolor;
	}

	public void setNumcolor(int numcolor)
	{
		this.numcolor = numcolor;
	}

	public float getNumsize()
	{
		return numsize;
	}

	public void setNumsize(float numsize)
	{
		this.numsize = numsize;
	}
	
	/** 设置文本抗锯齿,默认为是 */
	public void setAntiAlias(boolean v)
	{
		isAnti=v;
	}
	
	/** 设置自动转动 */
	public void setAutoScroll(int mode)
	{
		// Leaving mode 1 stops a running scroll.
		if (autoscroll==1 && mode!=1)
			clearAni();//停止水平转动
		autoscroll=mode;
	}
	
	public void release()
	{
		
	}
}
