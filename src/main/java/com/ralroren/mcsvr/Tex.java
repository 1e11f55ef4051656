/*
 * Manages one image texture through a staged load: loadTexBmp decodes the file into a bitmap, and
 * on the load thread prepareTexture builds textures ahead of time into pre_texid or pre_texlist.
 * On the render thread, createTexture then adopts that prepared data, or builds textures from the
 * pending bitmap itself. Images wider or taller than 4096 pixels are split into tiles of at most
 * 2048 pixels, with one id per tile in texlist and its UV rectangle in suvlist. loadstate,
 * pre_texstate and the pre_ fields are shared between threads, guarded partly by
 * synchronized(this) and by locking on the bitmap. refcount with addRef/delRef/release governs
 * freeing, and checkPitch derives stretch-slice UV rectangles from bracket tags in imgfile.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class Tex {

    //纹理资源的状态
    public static enum TexState{
        emLoadNull,     //空，空数据，什么都没加载
        emLoading,      //正在加载纹理数据
        emLoadBmpOk,    //图片资源加载完毕，但纹理未初始化
        emLoadTexOk,    //纹理加载完毕
        emLoadFail      //纹理加载失败
    };

    /**
     * Tracks the load-thread preparation: setTexBmp and loadTexBmp set preLoadWating,
     * prepareTexture moves it to preLoadOk or preLoadFail, and createTexture sets preLoadUsing
     * once it adopts the prepared data.
     */
    public static enum TPrepareLoadState{
        preLoadNull,    	//没准备数据
        preLoadWating,		//在准备数据，等待加载到GL上
        preLoadOk,			//准备加载的数据OK
        preLoadFail,		//准备加载的数据失败了
        preLoadUsing 		//准备加载的数据用到贴图上了
    }

    /**
     * Set only by checkPitch from a tag in imgfile; emPitchNull means no tag matched.
     */
    public static enum PitchMode{
        emPitchNull,
        emPitchX2L,
        emPitchY2U,
        emPitchX2R,
        emPitchY2D,
        emPitchX3,
        emPitchY3,
        emPitch9
    };

    public TexState loadstate = TexState.emLoadNull;        //纹理状态
    public String imgfile = "";     //图像资源文件名
    public int texid = 0;        //纹理编号
    public int imgw = 0;        //图像实际大小
    public int imgh = 0;

    private Bitmap bmp = null;     //临时使用的bitmap
    public Bitmap bmpIcon = null;

    /**
     * Texture made ahead by prepareTexture; createTexture moves it into texid and clears it so
     * freeLoadTex cannot delete the adopted id.
     */
    int pre_texid = 0;
    int pre_texwidth = 0;
    int pre_texheight = 0;

    public boolean isSharedTex = false; //是否共享纹理，作为共享纹理不要进行资源释放操作，需要共享纹理的宿主释放
    private TPrepareLoadState pre_texstate = TPrepareLoadState.preLoadNull;

    /**
     * Passed unchanged to every createTextureByBmp call in this class.
     */
    public int tileMode = 3;
        //纹理数据分为完整资源和多图资源
    public int[] pre_texlist=null;       //准备纹理列表，用于切分大纹理的准备加载
    public int pre_texliststate=0;        //纹理列表的加载状态，在load_thread中准备加载
    public int[] texlist=null;       //多图资源的各个纹理编号
    public TGtRect[] suvlist=null;   //多图资源的uv列表
    public int texliststate=0;        //0：没有使用纹理列表或没有准备；1：纹理列表加载完成；2：纹理列表正在加载;
    public int imgrow=0;            //多图资源的合成图片的行数
    public int imgcol=0;            //列数
    public int imgcount=0;
    public boolean isLayoutTex = false;     //是否是个布局组件的纹理 某些纹理资源可以多个使用，所以不释放
    public PitchMode pitch=PitchMode.emPitchNull;        //像素切割状态
    /**
     * Host texture whose reference release() drops when isSharedTex is set.
     */
    Tex mShareTex=null;

    /**
     * Raised by createTexture and addRef, lowered by release and delRef; only delRef frees
     * resources when it reaches zero, while release frees regardless of the count.
     */
    int refcount=0; //引用计数
    /**
     * Set by release/delRef and checked twice by loadTexBmp so a decode that finishes after
     * release drops its bitmap; both createTexture overloads clear it again.
     */
    private boolean isReleased = false;  //这个纹理对象是否被删除

    /**
     * True either for a single texture (texid > 0) or for a finished tile list (texliststate 1
     * with texlist set).
     */
    public boolean isTexOk(){//是否纹理对象加载完成
        if (isReleased)
            return false;
        if (loadstate==TexState.emLoadTexOk&&texid>0)
            return true;
        else if (loadstate==TexState.emLoadTexOk&&texliststate==1&&texlist!=null)//分割图像的纹理，OK了就返回
            return true;
        else
            return false;
    }
    public boolean isTexList() {//是否是纹理列表
        if (texlist != null && texliststate == 1)
            return true;
        else
            return false;
    }
    public boolean isLoadFail() {//加载失败了
        if (loadstate==TexState.emLoadFail)
            return true;
        else
            return false;
    }

    public boolean isBmpOk() {//是否已经解析图片资源了
        if (loadstate==TexState.emLoadBmpOk&&bmp!=null)
            return true;
        else
            return false;
    }

    /**
     * 初始化纹理。在渲染线程中，从bmp的图像解析到纹理
     */
    public boolean createTexture() {//创建纹理
        boolean retOk = false;
        // Layout textures may be used by several owners, so their old id is overwritten without
        // being freed.
        if (this.texid!=0&&!isLayoutTex) {//有旧纹理，释放旧纹理。释放后重新创建
            g.getEglHelper().freeTexture(this.texid);
            this.texid=0;
        }
        isReleased = false;
        synchronized (this) {
            // The reference is counted on every call, including calls that end in failure.
            refcount++;
        }
        // Sources are tried in a fixed order: a prepared single id, then a prepared tile list,
        // then the pending bitmap. A prepared id that is not preLoadOk is discarded and the call
        // fails without falling back to the bitmap.
        if (pre_texid!=0) { //已存在 准备好的纹理，供使用了
            if(pre_texstate==TPrepareLoadState.preLoadOk) {
                texid = pre_texid;
                imgw=pre_texwidth;
                imgh=pre_texheight;
                pre_texid=0;
                pre_texstate=TPrepareLoadState.preLoadUsing;
            }else {
                // freeLoadTex frees only on the GL thread; elsewhere the stale id stays in
                // pre_texid.
                freeLoadTex();
                texid=0;
            }
            if (texid>0) {
                sa.ps("load tex ok1 " + texid);
                loadstate=TexState.emLoadTexOk;
                retOk=true;
            }else
                loadstate=TexState.emLoadFail;
            return retOk;
        }

        synchronized (this) {
            // A prepared tile list is adopted only when both the list and the prepare state are
            // OK, otherwise it is discarded. suvlist needs no copy because loadBigBmpPrev already
            // wrote it directly.
            if (pre_texlist!=null&&pre_texlist.length>0) {
                if (pre_texliststate==1&&pre_texstate==TPrepareLoadState.preLoadOk) {
                    sa.ps("use prevtex.");
                    // Frees the currently shown tiles before the prepared ids replace them.
                    releaseidlist();
                    texlist =new int[pre_texlist.length];
                    for(int i = 0; i< texlist.length; i++)
                        texlist[i] =pre_texlist[i];
                    pre_texlist=null;
                    pre_texstate=TPrepareLoadState.preLoadUsing;
                    texliststate=1;
                    imgw=pre_texwidth;
                    imgh=pre_texheight;
                    loadstate=TexState.emLoadTexOk;
                    return true;
                }else
                    freeLoadTex();
            }
        }
        if (isBmpOk()) {//已经加载了Bitmap对象，且等待加载到纹理上了
            // Example: 4096x3000 is uploaded as one texture, while 4097x100 takes the tiled
            // branch.
            if (bmp.getWidth()<=4096 && bmp.getHeight() <=4096) {
                texid = EglHelper.getInstance().createTextureByBmp(bmp, 0, false, tileMode, false);
                imgw=bmp.getWidth();
                imgh=bmp.getHeight();
                recycle(bmp);
                bmp=null;
                if (texid>0) {
                    sa.ps("load tex ok "+texid);
                    loadstate=TexState.emLoadTexOk;
                    retOk=true;
                }else
                    loadstate=TexState.emLoadFail;

                // Tags are looked for only when a '[' appears after the first character, e.g.
                // "btn[X3].png".
                if (imgfile.length()>0&&imgfile.indexOf('[')>0) {
                    checkPitch();
                }
                return retOk;
            }else {
                imgw=bmp.getWidth();
                imgh=bmp.getHeight();
                sa.ps("load big tex 1");
                // Holding the bitmap's lock keeps recycle() from running on it while it is split.
                synchronized (bmp) {
                    retOk = loadBigBmp(bmp);
                    if (retOk) {
                        sa.ps("load big tex ok");
                        loadstate = TexState.emLoadTexOk;
                    } else
                        loadstate = TexState.emLoadFail;
                }
                recycle(bmp);
                bmp=null;
                return retOk;
            }
        }
        return false;
    }

    /**
     * 从图像文件创建纹理
     */
    public boolean createTexture(String imgfile) {//创建纹理
        // Synchronous load straight from a file; unlike the no-argument overload it does not touch
        // refcount or prepared data.
        isReleased = false;
        Bitmap bmp = BmpUtils.LoadBmp(imgfile);
        if (bmp == null)
            return false;
        imgw=bmp.getWidth();
        imgh=bmp.getHeight();

        if(imgw<=4096&&imgh<=4096){
            // An existing id is reused and its contents replaced rather than allocating a new one.
            if (texid==0)
                this.texid= g.getEglHelper().createTextureId();
            g.getEglHelper().updateTexture(texid,bmp);
            recycle(bmp);
        }else {
            if (loadBigBmp(bmp)) {
                recycle(bmp);
                loadstate=TexState.emLoadTexOk;
                return true;
            }
            recycle(bmp);
            return false;
        }
        loadstate=TexState.emLoadTexOk;
        return true;
    }
    /**
     * 在load_thread中提前准备纹理，为渲染线程的createTexture的调用加速
     */
    public boolean prepareTexture() {
        // Runs only with a pending bitmap and state preLoadWating; any other state means prepared
        // data is still unused or nothing was requested, so it is kept.
        if (bmp==null)
            return false;
        if (pre_texstate != TPrepareLoadState.preLoadWating) //准备好的纹理没有用完，或者没有等待预加载
            return false;

        synchronized (this) {
            // Earlier prepared ids are freed before new ones replace them.
            if (pre_texid!=0) {
                g.getEglHelper().freeTexture(pre_texid);
                pre_texid=0;
            }
            if (pre_texlist!=null) {
                synchronized (this) {
                    for (int i = 0; i < pre_texlist.length; i++)
                        g.getEglHelper().freeTexture(pre_texlist[i]);
                    pre_texlist = null;
                }
            }
            pre_texwidth=bmp.getWidth();
            pre_texheight=bmp.getHeight();

            if(bmp.getWidth()<=4096 && bmp.getHeight() <=4096) {
                pre_texid = EglHelper.getInstance().createTextureByBmp(bmp, 0, false, tileMode);
                recycle(bmp);
                bmp=null;
                if (pre_texid <=0 ) {
                    pre_texstate = TPrepareLoadState.preLoadFail;
                    return false;
                }
                // checkPitch reads imgw/imgh, which loadTexBmp set from this same bitmap before
                // calling here.
                checkPitch();
                sa.ps("pre load tex ok");
                pre_texstate = TPrepareLoadState.preLoadOk;
                return true;
            }else {
                // Reset so the check below reflects only this split; loadBigBmpPrev sets 1 only
                // after every tile has been created.
                pre_texliststate=0;
                synchronized (this) {
                    loadBigBmpPrev(bmp);
                }
                recycle(bmp);
                bmp=null;
                if (pre_texliststate!=1) {
                    pre_texstate = TPrepareLoadState.preLoadFail;
                    return false;
                }
                pre_texstate = TPrepareLoadState.preLoadOk;
                return true;
            }
        }
    }

    /**
     * Takes ownership of bmp: a different previous bitmap is recycled, and the state is set so the
     * next prepareTexture or createTexture will use the new one.
     */
    public void setTexBmp(Bitmap bmp) {//设置bmp数据，bmp由该纹理对象释放
        if (this.bmp==bmp) { //同一个bitmap，不处理
            return ;
        }
        if (this.bmp!=null){ //有旧数据，释放旧数据
            this.bmp.recycle();
        }
        this.bmp = bmp;
        this.loadstate = TexState.emLoadBmpOk;
        this.pre_texstate = TPrepareLoadState.preLoadWating;
    }

    /**
     * Frees prepared ids only on the GL thread; the pointer is checked again under the lock
     * because another thread may have cleared it meanwhile.
     */
    private void freeLoadTex() {
        if (pre_texid!=0) {
            synchronized (this) {
                if (pre_texid!=0&&g.isGLThread()) {
                    g.getEglHelper().freeTexture(pre_texid);
                    pre_texid=0;
                    pre_texstate=TPrepareLoadState.preLoadNull;
                }
            }
        }
        if (pre_texlist!=null&&g.isGLThread()) {
            synchronized (this) {
                if (pre_texlist!=null) {
                    for(int i = 0; i< pre_texlist.length; i++)
                        g.getEglHelper().freeTexture(pre_texlist[i]);
                    pre_texlist = null;
                }
            }
        }
    }
    public void freeTexBmp() {
        recycle(bmp);
        bmp=null;
    }

    /**
     * In the editor app the image is decoded with a size limit and an icon copy is made. On the
     * load thread the textures are also prepared at once, so the render thread's createTexture
     * only swaps ids.
     */
    public boolean loadTexBmp() {//加载图像文件
        loadstate=TexState.emLoading;
        sa.ps("load bmp "+imgfile);

        Bitmap tbmp;
        if (g.isInEditApp()) {
            tbmp = BmpUtils.LoadBmpSample(imgfile, g.maxImageWidth, g.maxImageHeight);
        } else {
            tbmp = BmpUtils.LoadBmp(imgfile);
        }

        // release() may have run while the file was being decoded.
        if (isReleased) {
            sa.ps("Found it is released when after load bmp !!!!!! " + imgfile);
            recycle(tbmp);
            return false;
        }

        boolean retOk = true;
        if (tbmp == null){
            loadstate=TexState.emLoadFail;
            retOk = false;
        }else{
            sa.dbg("load bmp ok");
            imgw = tbmp.getWidth();
            imgh = tbmp.getHeight();
            bmp = tbmp;
            //用于编辑器中显示
            if (g.isInEditApp())
                bmpIcon = BmpUtils.zoomBmp(bmp, g.imageIconWidth, g.imageIconHeight, true);

            boolean prepFail = false;
            // Locks the bitmap so it cannot be recycled while prepareTexture splits or uploads it.
            synchronized (bmp) {
                if (g.isLoadThread()) {
                    // Forced so prepareTexture does not skip because of a leftover state.
                    pre_texstate = TPrepareLoadState.preLoadWating;
                    prepFail = !prepareTexture();
                }
            }
            // Off the load thread prepFail stays false and the bitmap waits for createTexture.
            if (prepFail) {
                loadstate=TexState.emLoadFail;
                retOk = false;
            } else
                loadstate=TexState.emLoadBmpOk;
        }

        if (isReleased) {
            sa.ps("Found it is released when after load bmp 2!!!!!! " + imgfile);
            recycle(bmp);
            bmp = null;
            return false;
        }

        return retOk;
    }

    /**
     * 载入大图像，启用一个新的多图纹理组件，并分割纹理
     */
    private boolean loadBigBmp(Bitmap bmp) {
        if (bmp==null)
            return false;
        // Refuses images that fit a single texture; callers reach it only for oversized ones.
        if (bmp.getHeight() <=4096 && bmp.getWidth()<=4096)
            return false;
        int stepx=2048;
        int stepy=2048;
        int colc=bmp.getWidth()/stepx;
            if (bmp.getWidth()%stepx!=0)
                colc++;
        int rowc=bmp.getHeight()/stepy;
            if (bmp.getHeight()%stepy!=0)
                rowc++;
        int cnt=rowc*colc;
        if (texid!=0||texlist!=null) //有旧纹理，释放旧纹理。释放后重新创建
            releaseTex();

        // A bitmap other than the pending one replaces it, so the pending one is recycled.
        if (bmp!=this.bmp) {
            recycle(this.bmp);
            this.bmp=null;
        }

        this.texlist=new int[cnt];
        this.suvlist=new TGtRect[cnt];
        for (int i=0;i<cnt;i++) {
            this.texlist[i]= g.getEglHelper().createTextureId();
            this.suvlist[i]=new TGtRect();
        }
        // 2 marks the tiles as still being filled; isTexOk and isTexList accept only 1.
        this.texliststate=2;

        float srcw=bmp.getWidth();
        float srch=bmp.getHeight();
        Rect rect=new Rect();
        for (int r=0;r<rowc;r++) {
            rect.top=r*stepy;
            rect.bottom=rect.top+stepy;
            if (rect.bottom>bmp.getHeight())
                rect.bottom=bmp.getHeight();
            for (int c=0;c<colc;c++) {
                rect.left = c * stepx;
                rect.right=rect.left+stepx;
                if (rect.right>bmp.getWidth())
                    rect.right=bmp.getWidth();
                // Row-major index r*colc+c keeps each UV rectangle aligned with its id in texlist.
                suvlist[r*colc+c].set(rect.left/srcw, rect.top/srch, rect.right/srcw, rect.bottom/srch);
                Bitmap bmp_tmp = BmpUtils.cutBitmap(bmp, rect);
                if (bmp_tmp == null)
                    return false;
                // Ids were created above and passed in, so the returned value is not needed.
                EglHelper.getInstance().createTextureByBmp(bmp_tmp, texlist[r * colc + c], false, tileMode);
            }
        }

        this.texliststate=1;
        return true;
    }
    /**
     * 载入大图像，分割到准备纹理列表中
     */
    private boolean loadBigBmpPrev(Bitmap bmp) {
        if (bmp==null)
            return false;
        if (bmp.getHeight() <=4096 && bmp.getWidth()<=4096)
            return false;
        int stepx=2048;
        int stepy=2048;
        int colc=bmp.getWidth()/stepx;
        if (bmp.getWidth()%stepx!=0)
            colc++;
        int rowc=bmp.getHeight()/stepy;
        if (bmp.getHeight()%stepy!=0)
            rowc++;
        int cnt=rowc*colc;

        this.pre_texlist=new int[cnt];
        this.suvlist=new TGtRect[cnt];
        for (int i=0;i<cnt;i++) {
            this.pre_texlist[i]= g.getEglHelper().createTextureId();
            this.suvlist[i]=new TGtRect();
        }
        this.pre_texliststate=2;

        float srcw=bmp.getWidth();
        float srch=bmp.getHeight();
        Rect rect=new Rect();
        for (int r=0;r<rowc;r++) {
            rect.top=r*stepy;
            rect.bottom=rect.top+stepy;
            if (rect.bottom>bmp.getHeight())
                rect.bottom=bmp.getHeight();
            for (int c=0;c<colc;c++) {
                rect.left = c * stepx;
                rect.right=rect.left+stepx;
                if (rect.right>bmp.getWidth())
                    rect.right=bmp.getWidth();
                suvlist[r*colc+c].set(rect.left/srcw, rect.top/srch, rect.right/srcw, rect.bottom/srch);
                Bitmap bmp_tmp = BmpUtils.cutBitmap(bmp, rect);
                if (bmp_tmp == null)
                    return false;
                EglHelper.getInstance().createTextureByBmp(bmp_tmp, pre_texlist[r * colc + c], false, tileMode);
            }
        }
        this.pre_texliststate=1;
        return true;
    }

    public void release(){//释放该纹理对象
        // Set first so a concurrent loadTexBmp sees the release and drops its bitmap.
        isReleased=true;
        //共享纹理不要释放
        if (isSharedTex) {
            if (mShareTex!=null) {
                synchronized (mShareTex) {
                    mShareTex.delRef();
                }
            }
            mShareTex = null;
            this.texid = 0;
            this.texlist = null;
            this.loadstate = TexState.emLoadNull;
            return;
        }
        synchronized (this) {
            if (refcount>0)
                refcount--;
        }
        // Runs whatever refcount is left.
        releaseTex();
        if (bmp!=null) {
            sa.ps("d9:free tex bmp  ????????????");
            freeTexBmp();
        }
    }
    /**
     * Layout textures keep their ids; prepared ids are always offered to freeLoadTex, which frees
     * them only on the GL thread.
     */
    void releaseTex(){
        if (!isLayoutTex) {//布局上的tex的纹理被组件管理，不在这里管理
            releaseid();
            releaseidlist();
        }
        if (pre_texid!=0) {
            sa.ps("d9:free load texid=%d ????????????", pre_texid);
        }
        freeLoadTex();
    }

    public void releaseid() {//释放轮廓图像纹理id
        // When the pool holds this object, the pool deletes it and texid is left unchanged.
        if (g.getTexPool()!=null&&g.getTexPool().isExists(this)) { //如果纹理池中有这个纹理，则删除池中纹理
            g.getTexPool().deleteTexture(this);
            return ;
        }
        if (this.texid > 0) {
            g.getEglHelper().freeTexture(this.texid);
        }
        this.texid=0;
    }
    public void releaseidlist() {//释放轮廓图像纹理数组id
        if (this.texlist!=null) {
            g.getEglHelper().freeTexture(texlist.length, texlist);
            for(int i =0;i< texlist.length;i++)
                texlist[i]=0;
            texlist=null;
        }
    }

    /**
     * Switches to single-texture mode by freeing any tile list, then marks the texture as loaded.
     */
    public void setTexid(int texid) {
        if (this.texlist!=null)
            releaseidlist();
        if (this.texid!=texid)
            this.texid = texid;
        loadstate=TexState.emLoadTexOk;
    }

    /**
     * Both success and failure count as finished; emLoadBmpOk still awaits createTexture.
     */
    public boolean isLoadEnd() {
        if (loadstate== TexState.emLoadTexOk||loadstate==TexState.emLoadFail)
            return true;
        else
            return false;
    }

    public boolean isLoading() {
        return loadstate==TexState.emLoading;
    }

    /**
     * Accepts null and already recycled bitmaps; locking shares the bitmap's monitor with
     * createTexture and loadTexBmp.
     */
    private void recycle(Bitmap bmp) {
        if (bmp==null)
            return ;
        synchronized (bmp) {
            if (!bmp.isRecycled())
                bmp.recycle();
        }
    }

    /***
     * 像素切割
     * 用于设置大图像的几个特殊标记时，对像素拉伸的 切分
     */
    //检查贴图名中的附带切割标记
    //[X2L] 左图与切割图，左右图拉伸
    //[Y2U] 上图与下图，上下图拉伸
    //[X2R] 左图与切割图，右图拉伸
    //[Y2D] 上图与切割图，下图拉伸
    //[X3] 3图拉伸，中间拉伸
    //[Y3] 竖向3图
    //[P9] [P9B] 9图拉伸
    void checkPitch() {
        if (imgfile.indexOf("[X2L]")>=0&&imgw>imgh) {//横切1/2
            pitch = PitchMode.emPitchX2L;
            suvlist = new TGtRect[2];
            float left = (float) imgh / (float) imgw;
            suvlist[0] = new TGtRect(0, 0, left, 1);
            suvlist[1] = new TGtRect(left, 0, 1, 1);
        } else if (imgfile.indexOf("[X2R]")>=0&&imgw>imgh) {//横切1/2
            pitch = PitchMode.emPitchX2R;
            suvlist = new TGtRect[2];
            float left = (float) imgh / (float) imgw;
            left = 1 - left;
            suvlist[0] = new TGtRect(0, 0, left, 1);
            suvlist[1] = new TGtRect(left, 0, 1, 1);
        }

        if (imgfile.indexOf("[Y2U]")>=0&&imgh>imgw) {//竖切1/2
            pitch = PitchMode.emPitchY2U;
            suvlist = new TGtRect[2];
            float bot = (float) imgw/ (float) imgh;
            suvlist[0] = new TGtRect(0, 0, 1, bot);
            suvlist[1] = new TGtRect(0, bot, 1, 1);
        } else if (imgfile.indexOf("[Y2D]")>=0&&imgh>imgw) {//竖切1/2
            pitch = PitchMode.emPitchY2D;
            suvlist = new TGtRect[2];
            float bot = (float) imgw / (float) imgh;
            bot = 1 - bot;
            suvlist[0] = new TGtRect(0, 0, 1, bot);
            suvlist[1] = new TGtRect(0, bot, 1, 1);
        } else if (imgfile.indexOf("[X3]")>=0&&imgw>imgh*2) {//横切1/3
            pitch = PitchMode.emPitchX3;
            suvlist = new TGtRect[3];
            suvlist[0] = new TGtRect(0f, 0f, 1f / 3f, 1f);
            suvlist[1] = new TGtRect(1f / 3f, 0f, 0.6666666f, 1f);
            suvlist[2] = new TGtRect(0.6666666f, 0f, 1, 1f);
        } else if (imgfile.indexOf("[Y3]")>=0&&imgh>imgw*2) {//竖切1/3
            pitch = PitchMode.emPitchY3;
            suvlist = new TGtRect[3];
            float bot = (float) imgw / (float) imgh;
            float bot2 = 1 - bot;
            suvlist[0] = new TGtRect(0, 0, 1, bot);
            suvlist[1] = new TGtRect(0, bot, 1, 1-bot);
            suvlist[2] = new TGtRect(0, bot2, 1, 1);
        }else if (imgfile.indexOf("[P9]")>=0) {//9图切割，每格1/3
            pitch = PitchMode.emPitch9;
            suvlist = new TGtRect[9];
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    suvlist[i *3+ j] = new TGtRect(j * 1f / 3f, i * 1f / 3f, (j+1) * 1f / 3f,(i+1)* 1f / 3f);
                }
            }
        }else if (imgfile.indexOf("[P9B]")>=0) {//9图切割 左上角40%,左下角40%，中间宽20%
            pitch = PitchMode.emPitch9;
            suvlist = new TGtRect[9];
            float w[]={0f,0.4f,0.6f,1.0f};
            float h[]={0f,0.4f,0.6f,1.0f};
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    suvlist[i *3+ j] = new TGtRect(w[j], h[i], w[j+1], h[i+1]);
                }
            }
        }
    }

    void addRef() {
        synchronized (this) {
            refcount++;
        }
    }

    /**
     * At zero, marks the texture released and frees its ids and pending bitmap; sharing textures
     * call it from release() while holding this object's lock.
     */
    void delRef() {
        synchronized (this) {
            if (refcount>0)
                refcount--;
            if (refcount==0) {
                isReleased=true;
                releaseTex();
                if (bmp!=null) {
                    sa.ps("d9:free tex bmp  ????????????");
                    freeTexBmp();
                }
            }
        }
    }
}
