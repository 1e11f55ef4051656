/*
 * Defines the catalogue of image animation modes, and uses each mode's enum ordinal as its numeric
 * id. aniNameList pairs each mode with a Chinese display name, in the same order as the enum. The
 * static helpers convert in several directions: id to mode, mode to id, display name to mode, and
 * id or mode to display name. They also translate TextAni modes into image modes, pick a mode from
 * a fixed random-selection subset, and classify modes as looping or moving.
 */
package com.ralroren.mcsvr;

public class ImageAni {
    /**
     * Ids are ordinals, so inserting or reordering a constant shifts the id of every later one.
     * Counting from aniNull at 0, aniTrans is at 33, as its note says, and aniZheDieUp is the 44th
     * and last constant.
     */
    public static enum AniMode {
        aniNull,
        aniRand,
        aniDanRuDanChu,
        aniXiangZuoHuaRu, aniXiangYouHuaRu, aniXiangShangHuaRu, aniXiangXiaHuaRu,
        aniSiJiaoHuaRu,
        aniJianJianFangDa, aniRadar,
        aniSuiHuaRongRu,
        aniLingXingJieKai,
        aniLingXingHeLong,
        aniBaiYe,
        aniJaoCuo,
        aniYouXuanJinRu,
        aniZuoXuanJinRu, aniXiangShangYiDong, aniXiangZuoYiDong, aniXiangXiaYiDong,
        aniXiangYouYiDong,
        aniShanShuo, aniJianXieShanShuo,
        aniShanGuang, aniJianXieShanGuang, aniJianXieShanGuang2,
        aniXiangShangFanYe, aniXiangZuoFanYe, aniRingMoveX, aniLunPan, aniFanYe, aniRingMoveXR,
        aniFeiLuo,
        /**
         * This note records the ordinal that getAniModeById(33) currently returns. Keep it in sync
         * if constants before it change.
         */
        aniTrans, // aniTrans = 33,
        aniQiuQian,
        aniRingMoveY, aniRingMoveYD,
        aniYaoHuang,
        aniMoveUV, aniRot, aniRoma, aniRand2, aniZheDie, aniZheDieUp
    }

    /**
     * A display entry. id caches am.ordinal() at construction, and toString returns name, so
     * converting an entry to a string gives its display name.
     */
    public static class AniName {
        public String name;
        public int id;
        public AniMode am;
        public int subtype;

        public AniName(String name, AniMode am, int subtype) {
            this.name = name;
            this.am = am;
            id = am.ordinal();
            this.subtype = subtype;
        }

        /**
         * subtype is not set here, so entries built with this constructor keep the field default
         * of 0.
         */
        public AniName(String name, AniMode am) {
            this.name = name;
            this.am = am;
            id = am.ordinal();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * There are 44 entries, one per mode and in enum order. This keeps aniNameList[0] as aniNull's
     * name, which getAniNameCN(int) relies on as its fallback.
     */
    public static AniName[] aniNameList =
            {
                    new AniName("静止", AniMode.aniNull), new AniName("随机", AniMode.aniRand),
                    new AniName("淡入淡出", AniMode.aniDanRuDanChu),
                    new AniName("向左滑入", AniMode.aniXiangZuoHuaRu),
                    new AniName("向右滑入", AniMode.aniXiangYouHuaRu),
                    new AniName("向上滑入", AniMode.aniXiangShangHuaRu),
                    new AniName("向下滑入", AniMode.aniXiangXiaHuaRu),
                    new AniName("四角滑入", AniMode.aniSiJiaoHuaRu),
                    new AniName("渐渐放大", AniMode.aniJianJianFangDa), new AniName("雷达", AniMode.aniRadar),
                    new AniName("碎花融入", AniMode.aniSuiHuaRongRu), new AniName("菱形揭开", AniMode.aniLingXingJieKai),
                    new AniName("菱形合拢", AniMode.aniLingXingHeLong), new AniName("百叶", AniMode.aniBaiYe),
                    new AniName("交错", AniMode.aniJaoCuo), new AniName("右旋进入", AniMode.aniYouXuanJinRu),
                    new AniName("左旋进入", AniMode.aniZuoXuanJinRu),
                    new AniName("向上移动", AniMode.aniXiangShangYiDong),
                    new AniName("向左移动", AniMode.aniXiangZuoYiDong),
                    new AniName("向下移动", AniMode.aniXiangXiaYiDong),
                    new AniName("向右移动", AniMode.aniXiangYouYiDong), new AniName("闪烁", AniMode.aniShanShuo),
                    new AniName("间歇闪烁", AniMode.aniJianXieShanShuo), new AniName("闪光", AniMode.aniShanGuang),
                    new AniName("间歇闪光", AniMode.aniJianXieShanGuang), new AniName("间歇闪光2", AniMode.aniJianXieShanGuang2),
                    new AniName("向上翻页", AniMode.aniXiangShangFanYe),
                    new AniName("向左翻页", AniMode.aniXiangZuoFanYe), new AniName("环形左移", AniMode.aniRingMoveX),
                    new AniName("转轮", AniMode.aniLunPan), new AniName("翻页", AniMode.aniFanYe),
                    new AniName("环形右移", AniMode.aniRingMoveXR), new AniName("飞落", AniMode.aniFeiLuo),
                    new AniName("入场动画", AniMode.aniTrans), new AniName("风铃", AniMode.aniQiuQian),
                    new AniName("环形上移", AniMode.aniRingMoveY), new AniName("环形下移", AniMode.aniRingMoveYD),
                    new AniName("摇晃", AniMode.aniYaoHuang), new AniName("纹理移动", AniMode.aniMoveUV),
                    new AniName("旋转", AniMode.aniRot), new AniName("漫游", AniMode.aniRoma),
                    new AniName("随机2", AniMode.aniRand2), new AniName("折叠落下", AniMode.aniZheDie),
                    new AniName("折叠升起", AniMode.aniZheDieUp)
            };

    /**
     * Checks the bounds before indexing. For example, -1 or 44 returns aniNull instead of throwing
     * ArrayIndexOutOfBoundsException.
     */
    public static AniMode getAniModeById(int id) {
        AniMode[] modes = AniMode.values();
        if (id >= 0 && id < modes.length)
            return modes[id];
        else
            return AniMode.aniNull;
    }

    public static int getAniIdByMode(AniMode am) {
        return am.ordinal();
    }

    // / 根据中文名字获得动画模式。
    public static AniMode getAniModeByNameCN(String sName) {
        // Both a null name and a name that matches no entry give aniNull. Matching uses exact
        // String.equals on the display name. For example, aniRadar's entry has id 9, so modes[9]
        // is returned.
        if (sName == null)
            return AniMode.aniNull;
        for (int i = 0; i < aniNameList.length; i++) {
            if (aniNameList[i].name.equals(sName)) {
                return getAniModeById(aniNameList[i].id);
            }
        }
        return AniMode.aniNull;
    }

    /**
     * A linear search on the cached id. An unknown id, such as 99, falls through and returns entry
     * 0's name.
     */
    public static String getAniNameCN(int id) {
        for (int i = 0; i < aniNameList.length; i++) {
            if (aniNameList[i].id == id) {
                return aniNameList[i].name;
            }
        }
        return aniNameList[0].name;
    }

    // 获取动画的中文名
    public static String getAniNameCN(AniMode am) {
        // null is treated as aniNull, so the result is entry 0's name rather than an exception.
        if (am == null) am = AniMode.aniNull;
        return getAniNameCN(am.ordinal());
    }

    /**
     * Any TextAni mode without a case here goes to default and returns aniNull. A null argument
     * throws NullPointerException, because switching on a null enum does that.
     */
    public static AniMode TxtAni2ImageAni(TextAni.AniMode am) {
        switch (am) {
            case aniTxtNull:
                return AniMode.aniNull;
            case aniTxtMoveLeft:
                return AniMode.aniXiangZuoYiDong;
            case aniTxtMoveRight:
                return AniMode.aniXiangYouYiDong;
            case aniTxtMoveUp:
                return AniMode.aniXiangShangYiDong;
            case aniTxtMoveDown:
                return AniMode.aniXiangXiaYiDong;
            case aniTxtXiangShangHuaRu:
                return AniMode.aniXiangShangHuaRu;
            case aniTxtXiangXiaHuaRu:
                return AniMode.aniXiangXiaHuaRu;
            case aniTxtShanShuo:
                return AniMode.aniShanShuo;
            case aniTxtShanGuang:
                return AniMode.aniShanGuang;
            case aniTxtJianXieShanShuo:
                return AniMode.aniJianXieShanShuo;
            case aniTxtJianXieShanGuang:
                return AniMode.aniJianXieShanGuang;
            case aniTxtJianXieShanGuang2:
                return AniMode.aniJianXieShanGuang2;
            case aniTxtLunPan:
                return AniMode.aniLunPan;
            case aniTxtRand:
                return AniMode.aniRand;
            case aniTxtXiangZuoHuaRu:
                return AniMode.aniXiangZuoHuaRu;
            case aniTxtXiangYouHuaRu:
                return AniMode.aniXiangYouHuaRu;
            case aniTxtYouXuanJinRu:
                return AniMode.aniYouXuanJinRu;
            case aniTxtZuoXuanJinRu:
                return AniMode.aniZuoXuanJinRu;
            case aniTxtSiJiaoHuaRu:
                return AniMode.aniSiJiaoHuaRu;
            case aniTxtRingMoveX:
                return AniMode.aniRingMoveX;
            case aniTxtRingMoveXR:
                return AniMode.aniRingMoveXR;
            case aniTxtFeiLuo:
                return AniMode.aniFeiLuo;
            case aniTxtFadeIn:
                return AniMode.aniDanRuDanChu;
            case aniTxtQiuQian:
                return AniMode.aniQiuQian;
            default:
                break;
        }
        return AniMode.aniNull;
    }

    /**
     * Currently 44. Valid ids for getAniModeById are 0 up to one less than this value.
     */
    public static int getAniTypeCount() {
        return AniMode.values().length;
    }


    // 随机动画可选的列表。
    static AniMode[] randAniList =
            {AniMode.aniNull, AniMode.aniDanRuDanChu,
                    AniMode.aniXiangZuoHuaRu, AniMode.aniXiangYouHuaRu, AniMode.aniXiangShangHuaRu,
                    AniMode.aniXiangXiaHuaRu, AniMode.aniSiJiaoHuaRu,
                    AniMode.aniRadar, AniMode.aniSuiHuaRongRu, AniMode.aniLingXingJieKai, AniMode.aniLingXingHeLong,
                    AniMode.aniBaiYe, AniMode.aniJaoCuo,
                    AniMode.aniXiangShangFanYe, AniMode.aniXiangZuoFanYe,
                    AniMode.aniFanYe
            };

    /**
     * Returns 16, the modulus that getRand applies.
     */
    static int getRandMax() {
        return randAniList.length;
    }

    // 根据id从上面的列表中，取出一个动画模式。
    static AniMode getRand(int id) {
        // The modulo wraps large ids. For example, 17 % 16 = 1 gives aniDanRuDanChu. A negative id
        // gives a negative remainder and throws ArrayIndexOutOfBoundsException, so id must be
        // non-negative.
        return randAniList[id % randAniList.length];
    }

    /**
     * True for 13 modes. aniRingMoveX and aniRingMoveXR are also counted by isMovedAni, so a mode
     * can be both looping and moving.
     */
    public static boolean isLoopedItem(AniMode am) {
        return
                am == AniMode.aniJianXieShanShuo || am == AniMode.aniShanShuo || am
                        == AniMode.aniJianXieShanGuang || am == AniMode.aniJianXieShanGuang2 ||
                        am == AniMode.aniShanGuang
                        || am == AniMode.aniQiuQian || am == AniMode.aniRingMoveX || am ==
                        AniMode.aniRingMoveXR ||
                        am == AniMode.aniRingMoveY || am == AniMode.aniRingMoveYD || am ==
                        AniMode.aniMoveUV ||
                        am == AniMode.aniRot || am == AniMode.aniRoma;
    }

    /**
     * True for 7 modes: the four YiDong moves, aniLunPan, aniRingMoveX and aniRingMoveXR.
     */
    public static boolean isMovedAni(AniMode am) {
        return
                am == AniMode.aniXiangYouYiDong || am == AniMode.aniXiangZuoYiDong ||
                        am == AniMode.aniXiangXiaYiDong
                        || am == AniMode.aniXiangShangYiDong || am == AniMode.aniLunPan ||
                        am == AniMode.aniRingMoveXR
                        || am == AniMode.aniRingMoveX;
    }
}
