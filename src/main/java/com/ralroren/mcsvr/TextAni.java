/*
 * Maps text-animation modes to their Chinese display names and back, picks a random entrance
 * animation, and reports which modes loop, need the text image cut per character, or take an extra
 * parameter. A mode's numeric id is its AniMode ordinal, so aniNameList, getAniModeById and
 * getAniIdByMode all depend on the enum's declaration order. The name list follows its own display
 * order and is searched linearly by both name and id. TTxtCutInfo holds a per-character cut of a
 * rendered text image.
 */
package com.ralroren.mcsvr;

//文字动画
public class TextAni
{
    /**
     * Result of cutting a text image into characters: xlist, wlist and rlist are indexed per
     * character, while y1..y2 is the vertical pixel band shared by all of them.
     */
    public static class TTxtCutInfo {
        public boolean isok;//是否成功
        public int y1,y2;//按照像素位置切割出来的上下2个区间。
        public float[] xlist;//每个字切割出来的相对位置。
        public float[] wlist;//每个字的显示宽度比率。
        public TGtRect[] rlist;//每个字的贴图坐标。
    }
    /**
     * Display names are also the keys getAniModeByNameCN matches exactly, so renaming an entry
     * changes which string resolves to that mode.
     */
    public static final  String aniMoveLeft = "向左走字";
    public static final  String aniStatic = "静止";
    /**
     * Every AniMode value appears here exactly once, but list position is not the id (the left and
     * right spin entries are swapped relative to the enum); entry 0 is the fallback name in
     * getAniNameCN.
     */
    public static AniName[]  aniNameList = new AniName[] {
           new AniName(aniStatic, AniMode.aniTxtNull),
           new AniName(aniMoveLeft, AniMode.aniTxtMoveLeft),
           new AniName("向上滑入", AniMode.aniTxtXiangShangHuaRu),
           new AniName("向右走字", AniMode.aniTxtMoveRight),
           new AniName("向下滑入", AniMode.aniTxtXiangXiaHuaRu),
           new AniName("流光1", AniMode.aniTxtLiuGuang1),
           new AniName("流光2", AniMode.aniTxtLiuGuang2),
           new AniName("流光3", AniMode.aniTxtLiuGuang3),
           new AniName("闪烁", AniMode.aniTxtShanShuo),
           new AniName("间歇闪烁", AniMode.aniTxtJianXieShanShuo),
           new AniName("闪光", AniMode.aniTxtShanGuang),
           new AniName("间歇闪光", AniMode.aniTxtJianXieShanGuang),
           new AniName("间歇闪光2", AniMode.aniTxtJianXieShanGuang2),
           new AniName("绽放", AniMode.aniTxtZhanFang),
           new AniName("浮云", AniMode.aniTxtFuYun),
           new AniName("打字", AniMode.aniTxtDaZi),
           new AniName("落字", AniMode.aniTxtLuoZi),
           new AniName("凝聚", AniMode.aniTxtNingJu),
           new AniName("转轮", AniMode.aniTxtLunPan),
           new AniName("随机", AniMode.aniTxtRand),
           new AniName("向左滑入", AniMode.aniTxtXiangZuoHuaRu),
           new AniName("向右滑入", AniMode.aniTxtXiangYouHuaRu),
           new AniName("逐字显示", AniMode.aniTxtZhuZi),
           new AniName("左旋进入", AniMode.aniTxtZuoXuanJinRu),
           new AniName("右旋进入", AniMode.aniTxtYouXuanJinRu),
           new AniName("四角滑入", AniMode.aniTxtSiJiaoHuaRu),
           new AniName("环形左移", AniMode.aniTxtRingMoveX),
           new AniName("环形右移", AniMode.aniTxtRingMoveXR),
           new AniName("波浪", AniMode.aniTxtBoLang),
           new AniName("欢快", AniMode.aniTxtHuanKuai),
           new AniName("打滚", AniMode.aniTxtDaGun),
           new AniName("二人转", AniMode.aniTxtErRenZhuan),
           new AniName("快乐组合", AniMode.aniTxtKuaiLeZuHe),
           new AniName("向上走字", AniMode.aniTxtMoveUp),
           new AniName("向下走字", AniMode.aniTxtMoveDown),
           new AniName("飞落", AniMode.aniTxtFeiLuo),
           new AniName("隐现", AniMode.aniTxtYinXian),
           new AniName("淡入淡出", AniMode.aniTxtFadeIn),
           new AniName("风铃", AniMode.aniTxtQiuQian),
           new AniName("单字动画", AniMode.aniTxtDanzi),
           new AniName("向右落字", AniMode.aniTxtLuoZi2),
           new AniName("逐字飞起", AniMode.aniTxtZhuZi2),
    };

    /**
     * aniTxtRand is not in this pool, so getRandAni never returns it and a random choice never
     * needs resolving twice.
     */
    static AniMode[] randList = new AniMode[]{AniMode.aniTxtNull,AniMode.aniTxtXiangShangHuaRu,AniMode.aniTxtXiangXiaHuaRu,
                                AniMode.aniTxtShanGuang,AniMode.aniTxtDaZi, AniMode.aniTxtLuoZi,AniMode.aniTxtNingJu,
                                AniMode.aniTxtXiangZuoHuaRu,AniMode.aniTxtXiangYouHuaRu,AniMode.aniTxtYouXuanJinRu,
                                AniMode.aniTxtZuoXuanJinRu, AniMode.aniTxtSiJiaoHuaRu};
    /**
     * Returns one of the randList modes; the branch taken depends on the state reported by g.
     */
    public static AniMode getRandAni(int randSeed)
    {
        int p = 0;
        // In the same-sync case, the index depends only on randSeed and g's seed.
        if(g.isSyncSame())
            p = Rand256.rand(randSeed, randList.length, g.getRandSeed());
        else if(!g.isSyncNull())
            p = Rand256.rand(randSeed, randList.length, g.getRandSeed() + (int)(g.getFrameNo() % 200L));
        else
            p = (int) (Math.random()*randList.length);
        return randList[p];

    }
    public static AniMode getAniModeById(int aid)
    {
        // Negative or too-large ids fall back to aniTxtNull instead of throwing, e.g. aid 42 is
        // past the last ordinal 41.
        if(aid < 0 || aid >= AniMode.values().length)
            return AniMode.aniTxtNull;
        return AniMode.values()[aid];
    }
    public static int getAniIdByMode(AniMode mode)
    {
        // The id is the ordinal, so inserting or reordering AniMode values changes the ids of
        // later modes.
        return mode.ordinal();
    }
    public static  AniMode getAniModeByNameCN(String aname)
    {
        if(aname == null)
            return AniMode.aniTxtNull;
        // Two names outside aniNameList are also accepted and map to the same modes as 向左走字 and
        // 向右走字.
        if(aname.equals("向左移动"))
            return AniMode.aniTxtMoveLeft;
        if(aname.equals("向右移动"))
            return AniMode.aniTxtMoveRight;
        // The first exact match wins; unmatched names fall through to aniTxtNull.
        for (int i = 0; i < aniNameList.length; i++) {
            if (aniNameList[i].name.equals(aname))
                return getAniModeById(aniNameList[i].id);
        }
        return AniMode.aniTxtNull;

    }
    public static  String getAniNameCN(int aid)
    {
        for(int i = 0;i < aniNameList.length;++i)
        {
            if(aniNameList[i].id == aid)
                return aniNameList[i].name;
        }
        // An id missing from the list yields the first entry's name, 静止, e.g. for aid 99.
        return aniNameList[0].name;
    }
    public static  String getAniNameCN(AniMode mode)
    {
        // Null is treated as the static mode, so the result is never null.
        if( mode == null)
            mode = AniMode.aniTxtNull;
        return getAniNameCN(mode.ordinal());
    }
    public static int getAniTypeCount(){ return AniMode.values().length;}

    public static boolean isLooped(AniMode aniMode)
    {
        // True for exactly seven modes; any other mode, or null, gives false.
        return (aniMode == AniMode.aniTxtJianXieShanShuo) || (aniMode == AniMode.aniTxtShanShuo) ||
                (aniMode == AniMode.aniTxtJianXieShanGuang) || (aniMode == AniMode.aniTxtJianXieShanGuang2) ||
                (aniMode == AniMode.aniTxtQiuQian)|| (aniMode == AniMode.aniTxtShanGuang) || (aniMode == AniMode.aniTxtBoLang);
    }
    public static boolean isNeedCutTxtImage(AniMode aniMode)
    {
        // aniTxtRand is included because randList holds cut-needing modes such as aniTxtDaZi,
        // aniTxtLuoZi and aniTxtNingJu.
        return (aniMode == AniMode.aniTxtLuoZi) || (aniMode == AniMode.aniTxtDaZi) || (aniMode == AniMode.aniTxtNingJu) ||
                (aniMode == AniMode.aniTxtRand) || (aniMode == AniMode.aniTxtZhuZi) || (aniMode == AniMode.aniTxtBoLang) ||
                (aniMode == AniMode.aniTxtDaGun) || (aniMode == AniMode.aniTxtHuanKuai) || (aniMode == AniMode.aniTxtErRenZhuan) ||
                (aniMode == AniMode.aniTxtKuaiLeZuHe) || (aniMode == AniMode.aniTxtYinXian) || (aniMode == AniMode.aniTxtDanzi) ||
                (aniMode == AniMode.aniTxtLuoZi2 )|| (aniMode == AniMode.aniTxtZhuZi2)
                ;
    }
    public  static boolean IsNeedAniPara1(AniMode aniMode)
    {
        // Only the three flash modes take the extra parameter.
        return (aniMode == AniMode.aniTxtShanGuang) || (aniMode == AniMode.aniTxtJianXieShanGuang) || (aniMode == AniMode.aniTxtJianXieShanGuang2);
    }
    public enum TxtAniGroup
    {
        emNull,//没有动画组
        emSingleLine,//单行的文字动画
        emMultLine, //多行的文字动画
        emHLine, //水平文字组
    };
    /**
     * Pairs a display name with an id; subtype is set only by the three-argument constructor and
     * is 0 otherwise, and string conversion yields the name.
     */
    public static class AniName
    {
        public String name;
        public int id;
        public int subtype;


        public AniName(String nm,int i)
        {
            name = nm;
            id = i;
        }
        public AniName(String nm,AniMode mode) {
            name = nm;
            id = mode.ordinal();
        }
        public AniName(String nm,int i,int tp)
        {
            name = nm;
            id = i;
            subtype = tp;
        }
        @Override
        public String toString()
        {
            return name;
        }
    };
    /**
     * The ordinal of each value is its id, as the trailing numbers record; adding values at the
     * end keeps existing ids unchanged.
     */
    public enum AniMode {
        aniTxtNull,//0静止
        aniTxtMoveLeft,//1向左移动
        aniTxtXiangShangHuaRu,//2向上滑入
        aniTxtMoveRight,//3向右移动
        aniTxtXiangXiaHuaRu,//4向下滑入
        aniTxtLiuGuang1,//5流光1
        aniTxtLiuGuang2,//6流光2
        aniTxtLiuGuang3,//7流光3
        aniTxtShanShuo,//8整体闪烁
        aniTxtJianXieShanShuo,//9间歇闪烁
        aniTxtShanGuang,//10整体闪光
        aniTxtJianXieShanGuang,//11间歇闪光
        aniTxtJianXieShanGuang2,//12间歇闪光2
        aniTxtZhanFang,//13整体绽放

        aniTxtFuYun,//14浮云
        aniTxtDaZi,//15打字
        aniTxtLuoZi,//16落字
        aniTxtNingJu,//17凝聚
        aniTxtLunPan,//18转轮
        aniTxtRand,//19随机动画
        aniTxtXiangZuoHuaRu,//20向左滑入
        aniTxtXiangYouHuaRu,//21向右滑入
        aniTxtZhuZi,//22逐字显示
        aniTxtYouXuanJinRu,//23右旋进入
        aniTxtZuoXuanJinRu,//24左旋进入
        aniTxtSiJiaoHuaRu,//25四脚滑入
        aniTxtRingMoveX,//26环形左移
        aniTxtRingMoveXR,//27环形右移
        aniTxtBoLang,//28波浪
        aniTxtHuanKuai,//29欢快
        aniTxtDaGun,//30打滚
        aniTxtErRenZhuan, //31二人转
        /**
         * Ordinal 32.
         */
        aniTxtKuaiLeZuHe,
        aniTxtMoveUp,//33向上移动

        aniTxtMoveDown,//34向下移动
        aniTxtFeiLuo,//35飞落
        aniTxtYinXian,//36隐现
        aniTxtFadeIn,//37淡入淡出
        aniTxtQiuQian,//38风铃
        aniTxtDanzi,//39单子动画
        aniTxtLuoZi2,//40向右落字
        aniTxtZhuZi2,//41逐字飞起
    };
}
