/*
 * Renders one text string into an ARGB bitmap through an Android Canvas and uploads it as a GL
 * texture through EglHelper. Setters store style or layout values and raise mIsNeedRefresh;
 * updateTexture does nothing until that flag is set. It then configures mPaint, measures the text,
 * and picks a layout: wrapped lines, a single line with auto-size or fit sizing, or, when mAniPara
 * is a ready type-2 parameter, an arc in updateTextureSeal. It sizes the canvas through
 * createCanvas, draws through drawText and drawTxtLine, and hands the bitmap to createTex. init
 * must run before the first upload or release, because it supplies mEglHelper. mTxtRect keeps the
 * drawn area in canvas pixels, and getSuvRect turns it into fractions of the texture size.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;

import java.util.ArrayList;

public class TxtTexture {

    /**
     * Read only by updateTextureSeal, which uses it to look up the variable that scales the
     * rotation angle.
     */
    McvObj parent;

    /**
     * Layout box in pixels, set by init. In auto-size and fit modes the canvas can end up larger
     * or smaller than this box.
     */
    int     mWidth = 100;
    int     mHeight = 40;

    /**
     * Backing bitmap and canvas. createCanvas replaces them, release frees them, and createTex
     * drops them after uploading a bitmap of more than 524288 pixels, so either may be null
     * between updates.
     */
    Bitmap  mBitmap = null;
    Canvas  mCanvas = null;

    /**
     * Null until init runs. createTex and release call it without a null check.
     */
    private EglHelper mEglHelper;
    private Typeface mFont  = Typeface.DEFAULT;
    private float mFontsize = 24;
    private String mFontName = "";
    private int mFontColor = 0xffffffff;
    private int mBackColor = 0xff000000;
    private int mAlignX = 0;//0=Left,1=Center,2=Right
    private int mAlignY = 1;//0=Top,1=Middle,2=Bottom
    /**
     * Extra pixels between characters. Measured widths add it (length - 1) times, so "abc" at step
     * 2 gains 4 px.
     */
    private float mFontStep = 0;//文字之间的距离

    private String mTxt = "";
    private Paint mPaint = new Paint();
    /**
     * Dirty flag checked first by updateTexture. It is cleared only after the zero-size check
     * passes, so a zero-sized box keeps the redraw pending.
     */
    private boolean mIsNeedRefresh = false;
    /**
     * Size of the uploaded image. It is the canvas size, or the scaled size when createTex shrinks
     * the bitmap back to mWidth x mHeight.
     */
    private int mTexWidth = 0;
    private int mTexHeight = 0;
    private boolean mBold = false;
    private int mTextureId = 0;
    private boolean mAutoSizeX = false;
    private boolean mAutoSizeY = false;

    /**
     * Reused holder for the StringEx overload, so repeated calls copy into one object instead of
     * allocating.
     */
    private StringEx mStringEx = null;
    /**
     * Forces the wrapped layout to split the text into lines again on the next update; createTex
     * clears it after each upload.
     */
    private boolean mIsResetTxt = false;
    /**
     * Set only when a bitmap wider than 4096 px is folded into stacked rows: row count, original
     * width and row height.
     */
    public int imgrow = 1;
    public int imglen = 0;
    public int imgrowheight = 0;

    //描边,阴影,发光
    public int strokecolor = 0;
    public int shadowcolor = 0;
    public int lightcolor = 0;
    public float strokewidth = 0;

    /**
     * Fit modes used by the single-line layout: width 1 or 2, height 1, 2 or 3. A value of 0
     * leaves that dimension at the box size.
     */
    public int mIsFitHeight = 0;
    public int mIsFitWidth = 0;
    private int mDivTxt = 0;//0=不分格 1=分格 2=分格带外框
    /**
     * Filled only by the wrapped layout. It begins with 0, adds the pixel offset where each later
     * page starts, and ends with the total height.
     */
    public ArrayList<Integer> pagePosList = null;//每页的开始位置
    private int mPadLeft = 0;//左边距
    private int mPadTop = 0;//上边距
    /**
     * Cached line split. It is rebuilt when null, when mIsResetTxt is set, or when the canvas
     * width differs from mWidth.
     */
    private ArrayList<String> txts = null;//自动换行的文字
    /**
     * Persistent wrap mode from setWrap0. setTxt resets wrapping to 0 for text without breaks only
     * while this is 0.
     */
    private int mIsWrap0 = 0;
    private int mIsWrap = 0;//是否自动换行(0=不自动换行,1=自动换行,2=自动换行,且宽度不超过mWidth)
    private boolean mIsAutoWrap = true;
    private float txtLineSpace = 0;//行间距
    /**
     * A nonzero numcolor routes drawText through the DrawUtils number-font path, using numsize.
     */
    private int numcolor = 0;
    private float numsize = 0;

    /**
     * Scratch rectangle for drawText, reused to avoid allocating on every line.
     */
    private RectF tmprect2 = new RectF();

    private RectF mTxtRect = new RectF();//实际渲染的区域
    private RectF mSuvRect = new RectF();
    /**
     * Scratch rectangle shared by updateTexture, which reads the measurement results from it, and
     * drawTxtLine, which copies it into mTxtRect after the fill pass.
     */
    private RectF mTmpRect =  new RectF();
    private Rect mTmpRect2 =  new Rect();
    /**
     * 0 means horizontal text. 1 and 2 select the DrawTxtH and DrawTxtH2 measurements in
     * updateTexture, and the value is also passed to DrawUtils.setFontVertical.
     */
    private int mIsVertical = 0;

    /**
     * When it is a ready parameter with apara_type 2, updateTexture hands all drawing to
     * updateTextureSeal.
     */
    AniPara.TAniPara mAniPara = null;

    public void setParent(McvObj v) {
        parent = v;
    }

    /**
     * @return Returns the mDivTxt.
     */
    public int getDivTxt() {
        return mDivTxt;
    }
    /**
     * @param divTxt The mDivTxt to set.
     */
    public void setDivTxt(int divTxt) {
        // Setting the same value returns without raising either flag. A change marks both a redraw
        // and a pending divided-text refresh.
        if( this.mDivTxt == divTxt ){
            return;
        }
        mIsNeedRefreshDivTxt = true;
        this.mDivTxt = divTxt;
        mIsNeedRefresh = true;
    }

    public int getTextureId(){
        return mTextureId;
    }

    public String getTxt(){
        return mTxt;
    }

    static String getTxtWeek(String txt){
        // Keeps the shared prefix before the first "[w" marker plus the section for week number n,
        // where n is the value returned by sa.getWeekNo17. With n = 2, "Hi[w1]Mon[w2]Tue[w3]Wed"
        // becomes "Hi" + "Tue" = "HiTue".
        int iWeek = sa.getWeekNo17();
        int dcnt = sa.countof(txt, '[');
        // Text with fewer than three '[' (as sa.countof reports) is returned unchanged.
        if( dcnt < 3 ){
            return txt;
        }
        String swf = String.format("[w%d]",iWeek);
        int s0 = txt.indexOf(swf);
        // When the current week has no section, the result is empty, so nothing is shown.
        if( s0 < 0 ){
            return "";
        }
        // The section ends at the next "[w" marker, or at the end of the text for the last
        // section.
        int ef = txt.indexOf("[w",s0+1);
        if( ef < 0 ){
            ef = txt.length();
        }
        int s1 = txt.indexOf("[w");
        return txt.substring(0,s1)+txt.substring(s0+swf.length(),ef);
    }

    public void setTxt(String txt){
        // equals(null) is false, so a null argument passes this check and is stored as "".
        if( this.mTxt.equals(txt) ){
            return;
        }
        if( txt == null ){
            this.mTxt = "";
        }else {
            // Week filtering runs only when the text contains "[w"; the result replaces the stored
            // text.
            if( txt.indexOf('['  )>= 0
                && txt.contains("[w") ) {
                this.mTxt = getTxtWeek(txt);
            }else{
                this.mTxt = txt;
            }
        }
        txts = null;
        mIsResetTxt = true;

        // The break test uses the argument, not the filtered mTxt. Text with '\n', '\r' or '|'
        // always switches to wrapped layout.
        if( isWrapTxt(txt) ){
            setWrap(1);
        }else{
            if( mIsWrap0 == 0 ){
                setWrap(0);
            }
        }

        setNeedRefresh(true);
    }

    /** 使用一个相同的对象，以提高效率 */
    public void setTxt(StringEx txt){
        // The first call copies the argument into a new holder. Later calls return early on equal
        // content; otherwise they copy into the same holder.
        if( mStringEx == null ){
            mStringEx = new StringEx(txt);
        }else{
            if( mStringEx.isEquals(txt) ){
                return;
            }
            mStringEx.copyFrom(txt);
        }
        // Unlike the String overload, no week-section filtering is applied here.
        this.mTxt = mStringEx.value();

        if( isWrapTxt(mTxt) ){
            setWrap(1);
        }else{
            if( mIsWrap0 == 0 ){
                setWrap(0);
            }
        }

        mIsResetTxt = true;
        mIsNeedRefresh = true;
    }

    /**
     * @return Returns the mAlignX.
     */
    public int getAlignX() {
        return mAlignX;
    }
    /**
     * @param alignX The mAlignX to set. 0=左对齐,1=居中,2=右对齐
     */
    public void setAlignX(int alignX) {
        if(  mAlignX == alignX ){
            return;
        }
        this.mAlignX = alignX;
        setNeedRefresh(true);
    }

    public void setPadLeft(int left){
        if( mPadLeft == left ){
            return;
        }
        this.mPadLeft = left;
        setNeedRefresh(true);
    }

    public void setPadTop(int top){
        this.mPadTop = top;
        setNeedRefresh(true);
    }

    /**
     * @return Returns the mAlignY.
     */
    public int getAlignY() {
        return mAlignY;
    }
    /**
     * @param alignY The mAlignY to set. 0=上对齐,1=居中,2=下对齐
     */
    public void setAlignY(int alignY) {
        if( this.mAlignY == alignY ){
            return;
        }

        this.mAlignY = alignY;
        setNeedRefresh(true);
    }

    public int getWidth(){
        return mWidth;
    }

    public int getOutWidth(){
        // Falls back to the remembered size when createTex has dropped a large canvas after
        // upload. Both values are 0 after release.
        if( mCanvas == null ){
            return mLastCanvasWidth;
        }
        return mCanvas.getWidth();
    }

    public int getTexWidth(){
        return mTexWidth;
    }

    /** 显示的字体块的实际大小(像素) 对应的是 自动缩放的尺寸 */
    public RectF getTxtOutRect(){
        return mTxtRect;
    }

    public int getOutHeight(){
        if( mCanvas == null ){
            return mLastCanvasHeight;
        }
        return mCanvas.getHeight();
    }

    public int getHeight(){
        return mHeight;
    }

    public int getTexHeight(){
        return mTexHeight;
    }

    /**
     * @return Returns the mFont.
     */
    public Typeface getFont() {
        return mFont;
    }
    public void setFont(Typeface font, String fontName) {
        this.mFontName = fontName == null ? "" : fontName;
        if( this.mFont == font 	) {
            return;
        }
        this.mFont = font;
        setNeedRefresh(true);
    }
    /**
     * @return Returns the mFontsize.
     */
    public float getFontsize() {
        return mFontsize;
    }
    /**
     * @param fontsize The mFontsize to set.
     */
    public void setFontsize(float fontsize) {
        if( this.mFontsize == fontsize 	) {
            return;
        }
        this.mFontsize = fontsize;
        setNeedRefresh(true);
    }
    /**
     * @return Returns the mFontColor.
     */
    public int getFontColor() {
        return mFontColor;
    }
    /**
     * @param fontColor The mFontColor to set.
     */
    public void setFontColor(int fontColor) {
        if( this.mFontColor == fontColor ) {
            return;
        }
        this.mFontColor = fontColor;
        setNeedRefresh(true);
    }
    /**
     * @return Returns the mBackColor.
     */
    public int getBackColor() {
        return mBackColor;
    }
    /**
     * @param backColor The mBackColor to set.
     */
    public void setBackColor(int backColor) {
        if( this.mBackColor == backColor ) {
            return;
        }
        this.mBackColor = backColor;
        setNeedRefresh(true);
    }

    /**
     * Frees the bitmap and the GL texture. The next createTex then allocates a new texture id, and
     * mEglHelper must already be set if a texture exists.
     */
    public void release(){
        if( mBitmap != null ){
            mBitmap.recycle();
            mBitmap = null;
        }
        mLastCanvasWidth = 0;
        mLastCanvasHeight = 0;
        mCanvas = null;
        if( mTextureId != 0 ){
            mEglHelper.freeTexture(mTextureId);
            mTextureId = 0;
        }
    }

    /** 初始化此对象,记录默认尺寸 */
    public void init(int width, int height){
        mEglHelper = EglHelper.getInstance();
        mWidth = width;
        mHeight = height;
    }

    /**
     * Leaves the current canvas in place when either size is 0, or when the area exceeds 4096 *
     * 4096 pixels (logged through sa.ps). Callers check mCanvas for null afterwards.
     */
    protected void createCanvas(int width, int height){
        if( width == 0 || height == 0){
            return;
        }
        if( width * height > 4096 * 4096 ){
            sa.ps("TXT SIZE TOO BIG!!!!! %dx%d",width,height);
            return;
        }
        // When g.getPlayer().isRK() is true, an odd width is rounded up by one, so 101 becomes
        // 102.
        if( g.getPlayer().isRK() ){
            if( width % 2 != 0 ){
                width++;
            }
        }
        // A bitmap of the same size is kept as is, contents included. A size change goes through
        // release, which also frees the texture id.
        if( mBitmap != null ){
            if(mBitmap.getWidth() == width
                    && mBitmap.getHeight() == height){
                return;
            }
            release();
        }

        try {
            mBitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
        }catch (Exception e){
            e.printStackTrace();
        }
        // The texture size is taken from the new canvas. Scaled uploads in createTex overwrite it
        // later.
        mCanvas = new Canvas(mBitmap);
        mTexWidth = mCanvas.getWidth();
        mTexHeight = mCanvas.getHeight();
    }

    /** 自动分割一段文字 不处理文字中的空格
     * @param width 显示宽度
     * @param txts 返回的每一行的文字信息
     * @return 分割成的行数
     */
    public static int autoSplit(String txt,Paint paint,float width,ArrayList<String> txts)  {
        // Replaces the contents of txts, uses no letter spacing, and returns the resulting line
        // count.
        return autoSplit(txt,paint,width,txts,false,0);
    }
    /**
     * Explicit breaks take priority in a fixed order. If any '\r' exists, the text is split only
     * at '\r', with no width wrapping. Otherwise any '|' splits at '|'. Otherwise '\n' splits and
     * each piece is wrapped to width. The return value is txts.size(), which includes entries kept
     * when isAppend is true.
     */
    public static int autoSplit(String txt,Paint paint,float width,ArrayList<String> txts,boolean isAppend,float fontstep)  {
        if( !isAppend) {
            txts.clear();
        }

        int n0 = txt.indexOf('\n');
        int n1 = txt.indexOf('\r');
        int n2 = txt.indexOf('|');

        if( n0 < 0 && n1 < 0 && n2 < 0 ){
            autoSplit1(txt,paint,width,txts,fontstep);
        }else {
            if (n1 >= 0) {
                // String.split without a limit drops trailing empty pieces, so "a|b|" gives two
                // lines, "a" and "b".
                String[] arr = txt.split("\r");
                for (int i = 0; i < arr.length; i++) {
                    txts.add(arr[i]);
                }
            } else if (n2 >= 0) {
                String[] arr = txt.split("\\|");
                for (int i = 0; i < arr.length; i++) {
                    txts.add(arr[i]);
                }
            } else {
                // The limit of -1 keeps empty pieces, so "a\n\nb" yields an empty middle line, and
                // autoSplit1 adds that line unchanged.
                String[] arr = txt.split("\n", -1);
                for (int i = 0; i < arr.length; i++) {
                    autoSplit1(arr[i], paint, width, txts, fontstep);
                }
            }
        }
        return txts.size();
    }
    private static int autoSplit1(String txt,Paint paint,float width,ArrayList<String> txts,float fontstep)  {
        // Widths of 8 px or less, including the 0 that updateTexture passes for auto width, keep
        // the whole piece as one line.
        if( width <= 8.0f || txt.length() == 0 ){
            txts.add(txt);
            return 1;
        }
        int beginIndex = 0;
        int endIndex = 1;
        int cnt = 0;

        int ntxt = txt.length();
        //区域宽度不足时，先判断整体宽度
        float w12 = paint.measureText(txt) + (txt.length()-1)*fontstep;
        if( w12 <= width ){
            txts.add(txt);
            return 1;
        }
        //先统计一下行数
        cnt = (int)Math.ceil(w12/width);

        for(;;) {
            // The scan grows [beginIndex, endIndex) one character at a time. Once it exceeds
            // width, that span, including the character that crossed the limit, becomes a line.
            // Example: 30 px characters, width 100, "abcdef" gives "abcd" (120 px) and then "ef".
            if( paint.measureText(txt, beginIndex, endIndex) + (endIndex - beginIndex)*fontstep > width ) {
                txts.add((String) txt.subSequence(beginIndex, endIndex));
                beginIndex = endIndex;
            }
            // At the end of the text, any remainder that has not been emitted becomes the last
            // line.
            if (endIndex == ntxt) {
                if (beginIndex < endIndex) {
                    txts.add(txt.subSequence(beginIndex, endIndex).toString());
                }
                break;
            }
            endIndex++;
        }
        return cnt;
    }
    //去掉浮点数的小数点部分,并补成偶数
    private int sz(float v){
        int n = (int)v;
        if( (n % 2) != 0 ){
            n++;
        }
        return n;
    }

    public int isWrap() {
        return mIsWrap;
    }

    /**
     * Records a persistent mode that survives later setTxt calls, then applies it.
     */
    public void setWrap0(int isWrap0){
        mIsWrap0 = isWrap0;
        setWrap(mIsWrap0);
    }

    /**
     * Flags a redraw only when the mode actually changes. 0 is a single line; any other value uses
     * the wrapped layout.
     */
    public void setWrap(int isWrap){
        if( mIsWrap != isWrap ){
            setNeedRefresh(true);
            mIsWrap = isWrap;
        }
    }

    /**
     * Read only during line splitting. When true, it keeps the split width-based and keeps the
     * auto-size canvas at mWidth instead of the widest line.
     */
    public void setAutoWrap(boolean b){
        mIsAutoWrap = b;
    }

    public boolean isAutoSizeX() {
        return mAutoSizeX;
    }

    public boolean isAutoSizeY() {
        return mAutoSizeY;
    }

    public void setAutoSize(boolean x, boolean y){
        if( x != mAutoSizeX ){
            mAutoSizeX = x;
            setNeedRefresh(true);
        }
        if( y != mAutoSizeY ){
            mAutoSizeY = y;
            setNeedRefresh(true);
        }
    }

    /**
     * The y argument is the top of the line box. The plain path converts it to a baseline by
     * adding text height minus base height from DrawUtils.
     */
    protected void drawText(Canvas canvas,String txt,float x,float y,Paint paint, TextAni.TTxtCutInfo cutInfo ) {
        if( txt == null ){
            return;
        }

        // Any effect, or a request for character positions, goes to drawTxtLine. That method draws
        // on mCanvas with mPaint and ignores the canvas and paint passed in here.
        if( numcolor == 0 ) {
            if( strokecolor != 0
                    || shadowcolor != 0
                    || lightcolor != 0
                    || cutInfo != null
                    ) {
                drawTxtLine(txt,x,y, cutInfo,false);
            }else{
                if( mFontStep == 0 ) {
                    /** drawText(y)中y的意思是baseline基线的位置
                     */
                    canvas.drawText(txt, x, y + DrawUtils.getTextHeight(paint) - DrawUtils.getTextBaseHeight(paint), paint);
                }else{
                    // With letter spacing, DrawUtils.DrawTxt lays out characters inside a box of
                    // mWidth x mHeight starting at (x, y).
                    tmprect2.set(x,y,x+mWidth,y+mHeight);
                    DrawUtils.DrawTxt(canvas,paint,txt,tmprect2,false,0,mFontStep);
                }
            }
        }else{
            // The number-font path sets DrawUtils' global offset, font and cut-info state around
            // one DrawTxt call, then resets each of them.
            DrawUtils.setDisableOffset(true);
            DrawUtils.beginNumFont(numcolor,numsize);
            DrawUtils.setTxtCutInfo(cutInfo);
            tmprect2.set(x,y,x+mWidth,y+mHeight);
            DrawUtils.DrawTxt(canvas,paint,txt,tmprect2,false,0,mFontStep);
            DrawUtils.endNumFont();
            DrawUtils.setTxtCutInfo(null);
            DrawUtils.setDisableOffset(false);
        }
    }


    /**
     * Result holder for getTxtSize: width, height and row count of a measured block.
     */
    public static class TxtSizeInfo {
        float width;
        float height;
        int   rowcount;
    }

    /** 获取按指定样式绘制一段文本的需要的空间
     * @param txt   文本
     * @param font  字体
     * @param fontsize 字体大小
     * @param width  区域宽度
     * @param lineStep 行间距
     */
    public static void getTxtSize(TxtSizeInfo sizeInfo,String txt,Typeface font,float fontsize,float width,int lineStep) {
        Paint paint = new Paint();
        paint.setTypeface(font);
        paint.setTextSize(fontsize);
        if( width == 0 ) {
            float w = DrawUtils.getTextWidth(paint,txt);
            float h = DrawUtils.getTextHeight(paint);
            sizeInfo.width = w;
            sizeInfo.height = h;
            sizeInfo.rowcount = 1;
        }else{
            float fh0 = DrawUtils.getTextHeight(paint);
            ArrayList<String> txts = new ArrayList<String>();
            autoSplit(txt,paint,width,txts);
            sizeInfo.rowcount = txts.size();
            sizeInfo.width = width;
            sizeInfo.height =  (fh0 + lineStep)*sizeInfo.rowcount;
        }
    }

    public RectF getTxtRect(){
        return mTxtRect;
    }

    public RectF getSuvRect() {
        // Returns an empty rectangle before any canvas exists, which avoids dividing by zero.
        if(mTexWidth == 0 || mTexHeight == 0) {
            mSuvRect.set(0,0,0,0);
            return mSuvRect;
        }
        // Converts pixel bounds to fractions of the texture: a drawn area (10, 5, 90, 35) on a
        // 100x40 texture gives (0.1, 0.125, 0.9, 0.875).
        mSuvRect.left   = mTxtRect.left / mTexWidth;
        mSuvRect.top = mTxtRect.top / mTexHeight;
        mSuvRect.right  = mTxtRect.right/ mTexWidth;
        mSuvRect.bottom = mTxtRect.bottom / mTexHeight;
        return mSuvRect;
    }

    public void updateTexture(){
        updateTexture(null);
    }

    /**
     * Matches the three break characters that autoSplit handles: '\n', '\r' and '|'.
     */
    boolean isWrapTxt(String txt){
        if( txt == null ){
            return false;
        }
        int i0 = txt.indexOf('\n');
        int i1 = txt.indexOf('\r');
        int i2 = txt.indexOf('|');
        if( i0 >= 0 || i1 >= 0 || i2 >= 0 ){
            return true;
        }
        return false;
    }

    /**
     * Canvas size saved in createTex just before a large bitmap is dropped, so getOutWidth and
     * getOutHeight still report it.
     */
    int mLastCanvasWidth, mLastCanvasHeight;

    /**
     * Needs mCanvas to be non-null. It draws up to three passes, shadow or glow with fill, then
     * outline, then a refill, and leaves DrawUtils' cut-info and vertical state reset to off at
     * the end.
     */
    void drawTxtLine(String txt,float x,float y, TextAni.TTxtCutInfo cutInfo,boolean dodiv){
        RectF rcfs = mTmpRect;
        rcfs.set(x, y, mCanvas.getWidth(), mCanvas.getHeight());
        //同时有描边和发光且文字颜色为0时，只绘制带发光的描边
        if( lightcolor != 0 && strokecolor!= 0 && mFontColor == 0){
            int sw = (int)strokewidth;
            if( sw == 0 ){
                sw = (int)(getFontsize()*0.1f+0.5f);
                if( sw < 1 ){
                    sw = 1;
                }
            }
            float sd = getFontsize()*0.15f;
            mPaint.setShadowLayer(sd,0,0,lightcolor );
            mPaint.setStrokeWidth(sw);
            mPaint.setColor(strokecolor);
            mPaint.setStyle(Paint.Style.STROKE);
            mTmpRect.set(x, y, mCanvas.getWidth(), mCanvas.getHeight());
            DrawUtils.DrawTxt(mCanvas, mPaint, txt, mTmpRect,dodiv,0,mFontStep);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrokeWidth(0);
            mPaint.clearShadowLayer();
            return;
        }
        // The shadow radius defaults to fontsize / 8 (3 for 24 px text) and uses strokewidth when
        // that is set. A shadow is offset by half the radius down and right and takes precedence
        // over glow, which has no offset.
        float shadowRadius = getFontsize()*0.125f;
        if( strokewidth != 0 ){
            shadowRadius = strokewidth;
        }
        if( shadowcolor != 0 ){
            mPaint.setShadowLayer(shadowRadius,shadowRadius*0.5f,shadowRadius*0.5f,shadowcolor );
        }else if( lightcolor != 0 ){
            mPaint.setShadowLayer(shadowRadius,0,0,lightcolor );
        }

        // Font alpha, read before any stroke pass changes the paint color.
        int fntalp = ((mFontColor >> 24)&0xff);

        DrawUtils.setTxtCutInfo(cutInfo);
        DrawUtils.setFontVertical(mIsVertical);

        // A nonzero background color is passed to DrawTxt; 0 draws with no background.
        if( mBackColor == 0 ){
            DrawUtils.DrawTxt(mCanvas,mPaint,txt,mTmpRect,dodiv,0,mFontStep);
        }else{
            DrawUtils.DrawTxt(mCanvas,mPaint,txt,mTmpRect,dodiv,mBackColor,mFontStep);
        }
        // The fill pass leaves its drawn area in mTmpRect. It is saved here before the outline
        // pass resets mTmpRect.
        mTxtRect.set(mTmpRect);
        // The shadow is cleared so the outline and refill passes are not shadowed a second time.
        if( shadowcolor != 0 || lightcolor != 0 ){
            mPaint.clearShadowLayer();
        }

        if( strokecolor != 0 ){
            // The outline width defaults to round(fontsize * 0.05), at least 1 (24 px text gives
            // 1).
            int sw = (int)strokewidth;
            if( sw == 0 ){
                sw = (int)(getFontsize()*0.05f+0.5f);
                if( sw < 1 ){
                    sw = 1;
                }
            }
            mPaint.setStrokeWidth(sw);
            mPaint.setColor(strokecolor);
            mPaint.setStyle(Paint.Style.STROKE);
            mTmpRect.set(x, y, mCanvas.getWidth(), mCanvas.getHeight());
            DrawUtils.DrawTxt(mCanvas, mPaint, txt, mTmpRect,false,0,mFontStep);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrokeWidth(0);
            mPaint.setColor(mFontColor);
            // Only fully opaque text is redrawn over its outline; translucent text keeps the
            // outline visible through it.
            if( fntalp == 255 ) {
                mPaint.setColor(mFontColor);
                DrawUtils.DrawTxt(mCanvas, mPaint, txt, mTmpRect,false,0,mFontStep);
            }
        }

        DrawUtils.setTxtCutInfo(null);
        DrawUtils.setFontVertical(0);
    }

    //对于纯html文字，处理成普通说明文字
    public static String getTxtFromHtml(String s){
        // The first pattern removes all whitespace, spaces included, and the second removes tags.
        // "<font color=red>Hi there</font>" becomes "Hithere".
        String s1 = s.replaceAll("\\s*|\t|\r|\n","");
        s1 = s1.replaceAll("<[^>]*>","");
        return s1;
    }

    /** 根据txt生成纹理 */
    public void updateTexture(TextAni.TTxtCutInfo cutInfo){
        TextAni.TTxtCutInfo cutInfo0 = cutInfo;
        if( !mIsNeedRefresh ){
            return;
        }
        if(mWidth == 0 || mHeight == 0	) {
            return;
        }
        // Divided single-line text gets letter spacing of at least fontsize / 8 and never less
        // than 4. The field is changed permanently: 48 px text raises 0 to 6, and 24 px text
        // raises it to 4.
        if( mDivTxt > 0 && mIsWrap == 0 ) {
            int fs = (int)(mFontsize/8.0f);
            if (mFontStep < fs) {
                mFontStep = fs;
            }
            if( mFontStep < 4 ){
                mFontStep = 4;
            }
            if( cutInfo0 == null ) {
                cutInfo0 = new TextAni.TTxtCutInfo();
            }
        }
        if( cutInfo0 != null ){
            // Stays false unless a draw pass fills in character positions.
            cutInfo0.isok = false;
        }
        mIsNeedRefresh = false;
        // The paint is configured before the seal branch, which relies on these typeface, size,
        // color and bold settings.
        mPaint.setTypeface(mFont);
        mPaint.setTextSize(mFontsize);
        mPaint.setColor(mFontColor);
        mPaint.setFakeBoldText(mBold);
        mPaint.setAntiAlias(DrawUtils.isAntiAlias(mFontsize,mFontName));

        float txtw,txth;
        String sc;
        int wd, ht;
        int offsetX=0,offsetY=0;

        if( mAniPara != null ){
            if( mAniPara.isParaOk() ){
                if( mAniPara.apara_type == 2 ) {
                    // The flag is already cleared, so each seal redraw, including its rotation
                    // step, needs a new refresh request.
                    updateTextureSeal();
                    return;
                }
            }
        }

        sc = mTxt;
        // Text containing "<font " is shown as plain text with its tags and whitespace removed.
        if( mTxt.indexOf("<font ") >= 0 ){
            sc = getTxtFromHtml(mTxt);
        }

        txtw = DrawUtils.getTextWidth(mPaint, sc);
        txth = DrawUtils.getTextHeight(mPaint);

        //竖排的字符串，计算竖排后的矩形信息，用于自动换行处理
        DrawUtils.setFontVertical(mIsVertical);
        // Vertical layouts are measured by calling DrawTxtH or DrawTxtH2 with a null canvas; the
        // width and height are read back from mTmpRect.
        if( mIsVertical != 0 ){
            if( mIsVertical == 1 ) {
                mTmpRect.set(0, 0, mWidth, mHeight);
                DrawUtils.DrawTxtH(null, mPaint, sc, mTmpRect, false, 0, true);
                txtw = mTmpRect.width();
                txth = mTmpRect.height();
            }
            if( mIsVertical == 2 ) {
                mTmpRect.set(0, 0, mWidth, mHeight);
                DrawUtils.DrawTxtH2(null, mPaint, sc, mTmpRect, false, 0, true);
                txtw = mTmpRect.width();
                txth = mTmpRect.height();
            }
        }

        DrawUtils.getTextBaseHeight(mPaint);

        if( sc.length() > 0 ){
            txtw += (sc.length()-1)*mFontStep;
        }

        DrawUtils.setDisableOffset(false);
        //计算字符串显示时的偏移量
        if( mAlignX == 1 ){
            if( mIsWrap == 0 || !(txtw >= mWidth) ) {
                offsetX = (int) (mWidth - txtw) / 2;
            }
        }else if( mAlignX == 2 ){
            if( mWidth > 0 ) {
                if( mIsWrap == 0 || !(txtw >= mWidth) ) {
                    offsetX = (int) (mWidth - txtw);
                }
            }
        }
        // The cast applies before the division: box 40, text 28 gives (int)12.3 / 2 = 6 for middle
        // alignment, and 12 for bottom.
        if( mIsWrap == 0 ) {
            if( mAlignY == 1 && mHeight > 0 ) {
                offsetY = (int) (mHeight - txth + 0.3f) / 2;//不需要减去baseheight
            }else if( mAlignY == 2 && mHeight > 0 ){
                offsetY = (int)(mHeight - txth+0.3f);
            }
        }else{
            // In wrapped mode this starting value is replaced later by the vertical centering or
            // the auto-size reset.
            offsetY = (int)(txtLineSpace);
        }
        offsetX += mPadLeft;
        offsetY += mPadTop;
        boolean isAutoWrap = mIsAutoWrap;
        boolean isBackReces = false;

        if( mIsWrap != 0 ) {
            //自动换行
            int wrapWidth = mWidth;
            // Wrapped left-aligned text gets a fixed 4 px margin plus mPadLeft. Center and right
            // alignment are computed per line later.
            offsetX = (mAlignX == 0?4:0) + mPadLeft;
            boolean isNewTxts = mCanvas == null || mCanvas.getWidth() != mWidth;
            if( txts == null || mIsResetTxt || isNewTxts ){
                isAutoWrap = sc.indexOf('\r') < 0
                        && sc.indexOf('|') < 0;
                // Example with mWidth 300, 30 px lines, left alignment and no padding: the width
                // becomes 300 - 4 - 30 = 266, reserving about one line height on the right.
                if( mIsWrap == 2 || mWidth > txth * 4) {
                    wrapWidth = mWidth - offsetX - (int) txth;
                }
                // Without forced wrapping, auto width passes a split width of 0, so autoSplit
                // keeps each explicit piece whole.
                if (mIsAutoWrap) {
                    isAutoWrap = true;
                } else if (mAutoSizeX) {
                    //自动宽度时不自动换行
                    isAutoWrap = false;
                    wrapWidth = 0;
                }
                txts = new ArrayList<String>();
                autoSplit(sc,mPaint,wrapWidth - mPadLeft,txts,false,mFontStep);
                if( txts.size() == 0 ){
                    return;
                }
            }
            //计算行高和总高度
            int lh = (int) (txth+txtLineSpace);
            float th = lh * txts.size();
            if( txts.size() > 1 ){
                th -= txtLineSpace;
            }
            if( mAlignY == 1 ){
                offsetY = (int)(mHeight-th)/2;
            }
            //创建画布
            if( mAutoSizeX || mAutoSizeY ){
                int w0 = (int)th;
                if( w0 > 4096 ){
                    w0 = 4096;
                }
                int w1 = mWidth;
                if( !isAutoWrap ){
                    float maxw = 0;
                    for(int i = 0; i < txts.size(); i++ ){
                        float fw0 = DrawUtils.getTextWidth(mPaint,txts.get(i));
                        fw0 += mFontStep*(txts.get(i).length()-1);
                        if( fw0 > maxw ){
                            maxw = fw0;
                        }
                    }
                    w1 = (int)(maxw+4);
                }
                createCanvas(w1,w0);
                offsetY = 0;
            }else{
                if( mCanvas == null ){
                    createCanvas(mWidth,mHeight);
                }else if( mWidth != mCanvas.getWidth() || mHeight != mCanvas.getHeight() ){
                    createCanvas(mWidth,mHeight);
                }
            }
            // createCanvas may have declined a zero or oversized request, so there may be no
            // canvas to draw on.
            if( mCanvas == null ){//无法创建画布
                return;
            }
            //绘制
            if( pagePosList == null ){
                pagePosList = new ArrayList<Integer>();
            }else{
                pagePosList.clear();
            }
            // CLEAR wipes the canvas to transparent; SRC replaces every pixel with the background
            // color, alpha included.
            if( mBackColor == 0 ){
                mCanvas.drawColor(mBackColor, PorterDuff.Mode.CLEAR);
            }else {
                mCanvas.drawColor(mBackColor, PorterDuff.Mode.SRC);
            }
            pagePosList.add(0);
            int posH = 0;
            int posL = 0;
            // Sized to the total character count of all lines, so per-line positions can be copied
            // in at the running index rii.
            if( cutInfo0 != null ){
                int nak = 0;
                for(int ti = 0; ti < txts.size(); ti++ ){
                    nak += txts.get(ti).length();
                }
                cutInfo0.rlist = new TGtRect[nak];
            }
            int rii = 0;
            for(int ti = 0; ti < txts.size(); ti++ ){
                String ts = txts.get(ti);
                // An empty line only advances the page height. It draws nothing and is left out of
                // mTxtRect and the page-break check.
                if( ts.length() == 0 ){
                    posH += lh;
                }else {
                    float tw = DrawUtils.getTextWidth(mPaint,txts.get(ti));
                    tw += mFontStep*(txts.get(ti).length()-1);
                    float dstoffsetX = 0;
                    // Each line is aligned against the actual canvas width, which may differ from
                    // mWidth in auto-size mode.
                    if( mAlignX == 1 ){
                        dstoffsetX = (mCanvas.getWidth() - tw)/2.0f;
                    }else if( mAlignX == 2 ){
                        dstoffsetX = (mCanvas.getWidth() - tw)/1.0f;
                    }
                    if( cutInfo0 != null ){
                        //逐行获取每个字的位置,汇总到rlist中
                        TextAni.TTxtCutInfo lineCutInfo = new TextAni.TTxtCutInfo();
                        drawText(mCanvas, txts.get(ti), offsetX+dstoffsetX, offsetY + ti * lh + 0, mPaint, lineCutInfo);
                        if( lineCutInfo.isok ){
                            int nc = lineCutInfo.wlist.length;
                            for(int ci = 0; ci < nc; ci++ ){
                                TGtRect rc = new TGtRect();
                                rc.top = lineCutInfo.y1;
                                rc.bottom = lineCutInfo.y2;
                                rc.left = lineCutInfo.xlist[ci];
                                rc.right = rc.left + lineCutInfo.wlist[ci];
                                cutInfo0.rlist[rii + ci] = rc;
                            }
                            rii += nc;
                            cutInfo0.isok = true;
                        }
                    }else{
                        drawText(mCanvas, txts.get(ti), offsetX+dstoffsetX, offsetY + ti * lh + 0, mPaint,null);
                    }
                    //X轴偏移量是最左边的文字偏移量
                    if( ti == 0 ){
                        mTxtRect.left = dstoffsetX+offsetX;
                        mTxtRect.top = offsetY + ti*lh + 0;
                        mTxtRect.right = dstoffsetX+offsetX+tw;
                        mTxtRect.bottom = offsetY + ti*lh + 0 + lh;
                    }else {
                        if( dstoffsetX+offsetX < mTxtRect.left ){
                            mTxtRect.left = dstoffsetX+offsetX;
                        }
                        if( offsetY + ti*lh + 0 < mTxtRect.top ){
                            mTxtRect.top = offsetY + ti*lh + 0;
                        }
                        if( dstoffsetX+offsetX+tw > mTxtRect.right ){
                            mTxtRect.right = dstoffsetX+offsetX+tw;
                        }
                        if( offsetY + ti*lh + 0 + lh > mTxtRect.bottom ){
                            mTxtRect.bottom = offsetY + ti*lh + 0 + lh;
                        }
                    }
                    // A line, other than the last, that would overflow mHeight starts a new page.
                    // With box 100, pitch 36 and 4 lines, the third line opens a page at 72 and
                    // the list becomes [0, 72, 144].
                    if( ti < txts.size()-1 ){
                        if( posH + lh > mHeight ){
                            posL += posH;
                            pagePosList.add(posL);
                            posH = 0;
                        }
                    }
                    posH += lh;
                }
            }
            pagePosList.add(posL+posH);
        }else{
            //自动宽度, 采用容器的宽度,文字不会截断
            if( mAutoSizeX || mAutoSizeY ){
                int wd0 = mWidth;
                int ht0 = mHeight;
                if( mAutoSizeX ){
                    wd0 = sz(txtw);
                }
                if( mAutoSizeY ){
                    ht0 = sz(txth)+0;
                }

                if( (mBackColor>>24) != 0 ) {
                    if( mAutoSizeX ){
                        if( wd0 < mWidth ){
                            wd0 = mWidth;
                        }else{
                            offsetX = 0;
                        }
                    }
                    if( mAutoSizeY ){
                        if( ht0 < mHeight ){
                            ht0 = mHeight;
                        }else{
                            offsetY = 0;
                        }
                    }
                }else{
                    if( mAutoSizeX ){
                        offsetX = 0;
                    }
                    if( mAutoSizeY ){
                        offsetY = 0;
                    }
                }
                createCanvas(wd0, ht0);
            }else if( mIsFitHeight != 0 || mIsFitWidth != 0 ){
                wd = mWidth;
                ht = mHeight;
                if( mIsFitWidth != 0 ){
                    if( mIsFitWidth == 1 ){//按图片大小
                        ht = mHeight;
                        wd = sz(txtw)+4;
                        isBackReces = true;
                        offsetX = 0;
                    }else if( mIsFitWidth == 2 ){//宽度合适
                        if( txtw > mWidth ){
                            ht = mHeight;
                            wd = sz(txtw)+4;
                            isBackReces = true;
                            offsetX = 0;
                        }
                    }
                }
                if( mIsFitHeight != 0 ){
                    // Mode 3 only enlarges the height when the text is taller, and is not scaled
                    // back down afterwards.
                    if( mIsFitHeight == 3 ){//高度合适
                        ht = mHeight;
                        if( txth > ht ){
                            ht = sz(txth);
                            offsetY = 0;
                        }
                    }else if( mIsFitHeight == 1 ){//按图片大小
                        wd = mWidth;
                        ht = sz(txth)+4;
                        isBackReces = true;
                        offsetY = 0;
                    }else if( mIsFitHeight == 2 ){//高度合适
                        if( txth > mHeight ){
                            wd = mWidth;
                            ht = sz(txth)+4;
                            isBackReces = true;
                            offsetY = 0;
                        }
                    }
                }
                // The canvas is recreated only when its size differs from the chosen size;
                // otherwise the existing bitmap is drawn over.
                if( mCanvas == null || mCanvas.getWidth() != wd || mCanvas.getHeight() != ht ){
                    createCanvas(wd, ht);
                }
            }else {
                if( mCanvas == null ){
                    createCanvas(mWidth,mHeight);
                }else if( mWidth != mCanvas.getWidth() || mHeight != mCanvas.getHeight() ){
                    createCanvas(mWidth,mHeight);
                }
            }
            if( mCanvas == null ){
                return;
            }

            // The divide flag is true so DrawUtils can apply the divided layout to this single
            // line.
            drawTxtLine(sc,offsetX,offsetY,cutInfo0,true);

            //分格数>0时，绘制分格分隔线
            if( mDivTxt > 0 ){
                if( cutInfo0 != null ) {
                    mPaint.setColor(mFontColor);
                    mPaint.setStyle(Paint.Style.STROKE);

                    int sw = (int) (mFontsize * 0.05f);
                    if (sw == 0) {
                        sw = 1;
                    }
                    // Dividers are shortened by one eighth of the cell height at each end: a 0..40
                    // cell gets a line from 5 to 35.
                    float dh = (cutInfo0.y2 - cutInfo0.y1) * 0.125f;
                    mPaint.setStrokeWidth(sw);
                    for (int ci = 0; ci < cutInfo0.wlist.length - 1; ci++) {
                        float dstx = (cutInfo0.xlist[ci] + cutInfo0.wlist[ci] + cutInfo0.xlist[ci + 1]) / 2.0f;
                        mCanvas.drawLine(dstx, cutInfo0.y1 + dh, dstx, cutInfo0.y2 - dh, mPaint);
                    }
                    //分格带外框时, 绘制首尾两条边线
                    if (mDivTxt == 2) {
                        float dstx = (cutInfo0.xlist[0] - mFontStep / 2.0f);
                        mCanvas.drawLine(dstx, cutInfo0.y1 + dh, dstx, cutInfo0.y2 - dh, mPaint);
                        dstx = (cutInfo0.xlist[cutInfo0.wlist.length - 1] + cutInfo0.wlist[cutInfo0.wlist.length - 1] + mFontStep / 2.0f);
                        mCanvas.drawLine(dstx, cutInfo0.y1 + dh, dstx, cutInfo0.y2 - dh, mPaint);
                    }
                }
            }
        }
        createTex(cutInfo0,isBackReces);
    }

    //宽度不能超过4096, 超出时拆分成多行放入一张贴图
    void createTex(TextAni.TTxtCutInfo cutInfo0,boolean isBackReces){
        int wd,ht;
        if( mTextureId == 0 ){
            mTextureId = mEglHelper.createTextureId();
        }
        // Bitmaps wider than 4096 are cut into 4096 px strips stacked downward. With 10000x60: r =
        // 3, strips of 4096, 4096 and 1808 px placed at y 0, 60 and 120, giving imgrow 3, imglen
        // 10000 and imgrowheight 60.
        if( mBitmap.getWidth() > 4096 ){
            ht = mBitmap.getHeight();
            wd = mBitmap.getWidth();
            int r = wd / 4096;
            if( (wd % 4096) != 0 ){
                r++;
            }
            int hw = r * ht;
            // When the stacked height would exceed 4096, the row count is cut to 4096 / ht and the
            // width to r * 4096, so content beyond that width is not uploaded.
            if( hw > 4096 ){
                r = 4096/ht;
                hw = r * ht;
                wd = r * 4096;
            }
            // One reusable pixel buffer of one strip, with a stride of 4096, for every getPixels
            // and setPixels pair.
            int[] p = new int[4096 * ht];
            try {
                Bitmap bmp = Bitmap.createBitmap(4096, hw, Bitmap.Config.ARGB_8888);
                if( bmp == null ){
                    return;
                }
                for (int ti = 0; ti < r; ti++) {
                    int wcc = 4096;
                    if (((ti * 4096) + 4096) > wd) {
                        wcc = wd - (ti * 4096);
                    }
                    mBitmap.getPixels(p, 0, 4096, ti * 4096, 0, wcc, ht);
                    bmp.setPixels(p, 0, 4096, 0, ti * ht, wcc, ht);
                }
                mEglHelper.updateTexture(mTextureId, bmp);
                imgrow = r;
                imglen = wd;
                imgrowheight = ht;
                bmp.recycle();
            }catch (Exception e){
                e.printStackTrace();
                return;
            }
        }else {
            if( isBackReces ) {
                // Fit-mode canvases are scaled to the box before upload. Character positions are
                // scaled by the same factors: a 154 px canvas shrunk to 100 multiplies x by about
                // 0.649, so 77 becomes 50.
                Bitmap bmp = BmpUtils.zoomBmp(mBitmap, mWidth, mHeight, false);
                mEglHelper.updateTexture(mTextureId, bmp);
                mTexWidth = bmp.getWidth();
                mTexHeight = bmp.getHeight();
                bmp.recycle();
                //对应的坐标需要乘以一个系数
                float k1 = (float)mTexWidth / (float)mBitmap.getWidth();
                float k2 = (float)mTexHeight / (float)mBitmap.getHeight();
                if( cutInfo0 != null ){
                    for(int i1 = 0; i1 < cutInfo0.xlist.length; i1++ ){
                        cutInfo0.xlist[i1] *= k1;
                        cutInfo0.wlist[i1] *= k1;
                    }
                    cutInfo0.y1 = (int)(cutInfo0.y1*k2);
                    cutInfo0.y2 = (int)(cutInfo0.y2*k2);
                }
            }else {
                mEglHelper.updateTexture(mTextureId, mBitmap);
            }
        }
        // Bitmaps above 524288 pixels are freed right after upload. Their size is remembered, and
        // the next update creates a new canvas because mCanvas becomes null.
        if( mBitmap.getHeight()*mBitmap.getWidth() > 524288){
            sa.ps("tmp bmp too big ! %dx%d",mBitmap.getWidth(),mBitmap.getHeight());
            mLastCanvasWidth = mCanvas.getWidth();
            mLastCanvasHeight = mCanvas.getHeight();
            if( mBitmap != null ){
                mBitmap.recycle();
                mBitmap = null;
            }
            mCanvas = null;
        }

        // Cleared only after a successful upload, so the wrapped layout reuses its cached lines
        // next time unless the text or width changes.
        mIsResetTxt = false;
    }

    public void setAntiAlias(boolean b) {
        if( mPaint.isAntiAlias() != b ) {
            mPaint.setAntiAlias(b);
            setNeedRefresh(true);
        }
    }

    /**
     * @param needDrawtxt The mIsNeedRefresh to set.
     */
    public void setNeedRefresh(boolean needDrawtxt) {
        mIsNeedRefresh = needDrawtxt;
    }

    /**
     * @return Returns the strokecolor.
     */
    public int getStrokecolor() {
        return strokecolor;
    }
    /**
     * @param strokecolor The strokecolor to set.
     */
    public void setStrokecolor(int strokecolor) {
        if( this.strokecolor == strokecolor ){
            return;
        }
        this.strokecolor = strokecolor;
        mIsNeedRefresh = true;
    }

    /**
     * @param strokewidth The strokewidth to set.
     */
    public void setStrokewidth(float strokewidth) {
        if( this.strokewidth == strokewidth ){
            return;
        }
        this.strokewidth = strokewidth;
        mIsNeedRefresh = true;
    }

    /**
     * @return Returns the shadowcolor.
     */
    public int getShadowcolor() {
        return shadowcolor;
    }
    /**
     * @param shadowcolor The shadowcolor to set.
     */
    public void setShadowcolor(int shadowcolor) {
        if( this.shadowcolor == shadowcolor ){
            return;
        }
        this.shadowcolor = shadowcolor;
        mIsNeedRefresh = true;
    }

    /**
     * @return Returns the lightcolor.
     */
    public int getLightcolor() {
        return lightcolor;
    }
    /**
     * @param lightcolor The lightcolor to set.
     */
    public void setLightcolor(int lightcolor) {
        if( this.lightcolor == lightcolor ){
            return;
        }
        this.lightcolor = lightcolor;
        mIsNeedRefresh = true;
    }

    /**
     * @return Returns the mBold.
     */
    public boolean isBold() {
        return mBold;
    }
    /**
     * @param bold The mBold to set.
     */
    public void setBold(boolean bold) {
        if( bold == mBold ){
            return;
        }
        mBold = bold;
        mIsNeedRefresh = true;
    }

    public float getFontStep() {
        return mFontStep;
    }

    public void setFontStep(float fontStep) {
        if( mFontStep == fontStep ){
            return;
        }
        mFontStep = fontStep;
        mIsNeedRefresh = true;
    }

    public float getLineStep() {
        return txtLineSpace;
    }

    /**
     * Adds to the line pitch and to the starting offset of wrapped text. The single-line layout
     * does not read it.
     */
    public void setLineStep(float lineStep) {
        if( txtLineSpace == lineStep ){
            return;
        }
        txtLineSpace = lineStep;
        mIsNeedRefresh = true;
    }

    public int isFitHeight() {
        return mIsFitHeight;
    }

    public void setFitHeight(int isFitHeight) {
        if( mIsFitHeight == isFitHeight ){
            return;
        }
        this.mIsFitHeight = isFitHeight;
        mIsNeedRefresh = true;
    }

    public int isFitWidth() {
        return mIsFitWidth;
    }

    public void setFitWidth(int isFitWidth) {
        if( mIsFitWidth == isFitWidth ){
            return;
        }
        this.mIsFitWidth = isFitWidth;
        mIsNeedRefresh = true;
    }

    public void setVertical(int v){
        if( mIsVertical == v ){
            return;
        }
        mIsVertical = v;
        mIsNeedRefresh = true;
    }

    /**
     * Does not raise the refresh flag. A seal redraw still needs setNeedRefresh or another setter
     * before updateTexture acts.
     */
    public void setAniPara(AniPara.TAniPara ap){
        mAniPara = ap;
    }

    /**
     * Draws the text along a circular arc centered in the box, using mPaint as updateTexture
     * configured it, then uploads the result through createTex.
     */
    void updateTextureSeal(){
        if( mAniPara == null ){
            return;
        }
        if( mAniPara.apara_type != 2 ){
            return;
        }
        if( mCanvas == null ){
            createCanvas(mWidth,mHeight);
        }
        if( mCanvas == null ){
            return;
        }
        String txt = mTxt;

        float txtw,txth;

        txtw = DrawUtils.getTextWidth(mPaint,txt);
        txth = DrawUtils.getTextHeight(mPaint);
        //章的绘画半径
        float drawr1 = ((AniPara.TParaSeal)mAniPara).r1;
        // When no radius is given, it derives one from half the smaller box side. For a 200x160
        // box with 30 px text, r0 = 80 > 60, so the radius is 80 - 30 = 50; a smaller r0 falls
        // back to the text height.
        if( drawr1 == 0 ){
            float r0 = mHeight/2;
            if( r0 > mWidth/2 ){
                r0 = mWidth/2;
            }
            if( r0 > txth + txth*1.0f ){
                drawr1 = r0 - txth;
            }else{
                drawr1 = txth*1.0f;
            }
        }
        float centerx = mWidth/2;
        float centery = mHeight/2;

        //设置圆心, 绘画半径
        TGtRect rcfs = new TGtRect();
        // A negative arc grows the radius by half a line height; both branches then set the same
        // square around the center.
        if( ((AniPara.TParaSeal)mAniPara).arc < 0 ){
            //内圈, 能包含所有文字
            drawr1 += txth/2.0f;
            rcfs.set(centerx-drawr1,centery-drawr1,centerx+drawr1,centery+drawr1);
        }else{
            rcfs.set(centerx-drawr1,centery-drawr1,centerx+drawr1,centery+drawr1);
        }

        mCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        Path p = new Path();

        //更新旋转角度
        float rotAngle = 0;
        // The angle advances by rotspeed on each redraw and is pulled back into roughly -360..360.
        // A float variable named by speedvar, found through parent's Mcv, multiplies the angle
        // used for this draw, not the stored angle.
        if( ((AniPara.TParaSeal)mAniPara).rotspeed != 0 ){

            ((AniPara.TParaSeal)mAniPara).mRotAngle += ((AniPara.TParaSeal)mAniPara).rotspeed;

            if( ((AniPara.TParaSeal)mAniPara).mRotAngle > 360 ){
                ((AniPara.TParaSeal)mAniPara).mRotAngle -= 360;
            }else if( ((AniPara.TParaSeal)mAniPara).mRotAngle < -360 ){
                ((AniPara.TParaSeal)mAniPara).mRotAngle += 360;
            }

            rotAngle = ((AniPara.TParaSeal)mAniPara).mRotAngle;
            //旋转速度可变
            if(((AniPara.TParaSeal)mAniPara).speedvar != null && ((AniPara.TParaSeal)mAniPara).speedvar.length() > 0 ) {
                if (parent != null) {
                    McvVar v = parent.getMcv().findVar(((AniPara.TParaSeal)mAniPara).speedvar);
                    if( v != null ){
                        if( v.type.equals("float") ) {
                            rotAngle *= sa.s2f(v.value);
                        }
                    }
                }
            }
        }

        // Centered mode turns the text width into a sweep angle, text width / radius in degrees,
        // centered on 270. Text 100 px wide at radius 50 sweeps about 114.6 degrees, starting near
        // 212.7 plus start and rotation. A full circle is capped at 359.
        if( ((AniPara.TParaSeal)mAniPara).centermode == 0 ) {
            float dstAngle = txtw / drawr1;//文字占用的弧度
            dstAngle = dstAngle / 3.1415926f * 180;//改成角度
            if( ((AniPara.TParaSeal)mAniPara).arc < 0 ){
                dstAngle = -dstAngle;
            }
            if( dstAngle >= 360 ){
                dstAngle = 360 - 1;//画不了一整圈
            }
            p.addArc(rcfs, 270 - (dstAngle/2.0f) + ((AniPara.TParaSeal)mAniPara).start+rotAngle, dstAngle);

        }else{
            // Otherwise the arc starts from 180 plus start and rotation and sweeps the configured
            // arc, kept just under 360.
            float dstarc = ((AniPara.TParaSeal)mAniPara).arc;
            if( dstarc >= 360 ){
                dstarc = 360-0.1f;//画不了一整圈
            }
            p.addArc(rcfs,180 + ((AniPara.TParaSeal)mAniPara).start+rotAngle, dstarc);
        }

        //设置曲线画笔
        if(((AniPara.TParaSeal)mAniPara).pathwidth > 0 ) {
            int pathcolor = ((AniPara.TParaSeal)mAniPara).pathcolor;
            if (pathcolor == 0) {
                pathcolor = mFontColor;
            }
            mPaint.setColor(pathcolor);
            mPaint.setStrokeWidth(((AniPara.TParaSeal)mAniPara).pathwidth);
            mPaint.setStyle(Paint.Style.STROKE);
            mCanvas.drawPath(p, mPaint);
        }
        //修改画笔,准备绘制文字曲线
        mPaint.setColor(mFontColor);
        mPaint.setStyle(Paint.Style.FILL);

        // setLetterSpacing exists from API 21 and takes ems, so a step of 6 at 24 px becomes 0.25.
        if (Build.VERSION.SDK_INT >= 21 ) {
            float f = 0;
            f = getFontStep() / getFontsize();
            mPaint.setLetterSpacing(f);
        }

        // The negative vertical offset lifts the text above the path by 4 px plus the path width.
        mCanvas.drawTextOnPath(txt, p, 0, -4-((AniPara.TParaSeal)mAniPara).pathwidth, mPaint);

        createTex(null,false);
    }

    //文字分格情况下，需要进行重新刷新
    boolean mIsNeedRefreshDivTxt = false;
    /**
     * Divided mode 1 inserts '|' between every character when the text has none, so "abc" becomes
     * "a|b|c". Any other mode removes every '|'. Empty text is left as is.
     */
    void refreshDivTxt(){
        int k = 0;
        if( mTxt.length() == 0 ){
            return;
        }
        if( mDivTxt == 1 ){
            k = mTxt.indexOf('|');
            if( k < 0 ){
                StringBuilder sb = new StringBuilder();
                sb.append(mTxt.charAt(0));
                for(int i = 1; i < mTxt.length(); i++ ){
                    sb.append('|');
                    sb.append(mTxt.charAt(i));
                }
                mTxt = sb.toString();
            }
        }else{
            k = mTxt.indexOf('|');
            if( k >= 0 ){
                StringBuilder sb = new StringBuilder();
                for(int i = 0; i < mTxt.length(); i++ ){
                    if( mTxt.charAt(i) != '|' ){
                        sb.append(mTxt.charAt(i));
                    }
                }
                mTxt = sb.toString();
            }
        }
    }

}
