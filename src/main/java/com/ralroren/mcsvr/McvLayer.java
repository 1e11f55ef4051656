/*
 * Holds one layer of a page: an optional object, an optional animation and a show flag. isObj
 * decides whether the layer counts as a plain object. isCoveredByOther uses that test and the
 * page's layer list, where later entries sit above earlier ones, to find an upper object that
 * encloses this one. start begins either the object or the animation, depending on whether an
 * animation is attached.
 */
package com.ralroren.mcsvr;

public class McvLayer {
    public int indexofLayer;//layer在page里的索引
    private int layerid;//图层id，传入0时使用hashCode
    public String src;
    public boolean isShow;
    public McvObj obj;//图层上显示的对象
    public FrameAni ani;		//图层动画
    public boolean isReference;  //是否是引用其他页面的图层
    public McvPage parentPage;

    //包含一个父对象
    public McvLayer(McvPage page) {
        this.parentPage = page;
        // The hash code serves as the id when no explicit one is given; an id of 0 in the other
        // constructor does the same.
        this.layerid = this.hashCode();
    }

    public McvLayer(McvPage page, int id) {
        this.parentPage = page;
        if (id == 0) {
            this.layerid = this.hashCode();
        } else {
            this.layerid = id;
        }
    }

    public int getId() {
        return layerid;
    }

    //有obj，且没有ani或ani由obj控制
    public boolean isObj() {
        return this.obj != null && (this.ani == null || this.ani.isCtrlByObj());
    }

    //如果其上层有obj完全覆盖此层的obj（留margin余量），则返回true。
    public boolean isCoveredByOther(int margin) {
        if (!isObj()) {
            // A layer without a plain object is reported as covered.
            return true;
        }

        int index = -1;
        // Finds this layer by identity; a layer missing from its page's list is never reported as
        // covered.
        for(int i = 0; i < this.parentPage.layerlist.size(); i++) {
            McvLayer layer = this.parentPage.layerlist.get(i);
            if (this == layer) {
                index = i;
                break;
            }
        }

        if (index < 0) {
            return false;
        }

        for(int i = index + 1; i < this.parentPage.layerlist.size(); i++) {
            McvLayer layer = this.parentPage.layerlist.get(i);
            if (!layer.isObj()) {
                continue;
            }

            McvObj obj = layer.obj;
            if (sa.isCrossRect(this.obj.clientRect, obj.clientRect)) {
                //上层的obj包含此层的obj，多余margin大小
                if (this.obj.clientRect.left + margin >= obj.clientRect.left &&
                        this.obj.clientRect.top + margin >= obj.clientRect.top &&
                        this.obj.clientRect.right - margin <= obj.clientRect.right &&
                        this.obj.clientRect.bottom - margin <= obj.clientRect.bottom) {
                    return true;
                }
            }
        }
        return false;
    }

    //图层对象启动ani 或者 图层动画开始。
    public boolean start() {
        if (this.ani == null) {
            if (this.obj != null) {
                //如果是结束状态，重新start时结束标志重置
                if (this.obj.visible == 2) {
                    this.obj.setPlayEnd(false);
                } else {
                    this.obj.start();
                    this.obj.startani();
                }
            }
        } else {
            // The animation's draw object is started only once, and the animation itself is
            // started on every call.
            if ((this.ani.drawobj != null) && (!this.ani.drawobj.isStarted())) {
                this.ani.drawobj.start();
                this.ani.drawobj.startani();
            }
            this.ani.start(); //ani启动 之后可以对图层进行动态控制和显示。
        }
        return true;
    }
}
