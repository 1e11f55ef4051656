/*
 * Holds the layout options of one area, parsed from a single parameter string. The constructor
 * gives empty or zero defaults, and set replaces every field with what UDPHelper reads for its
 * key.
 */
package com.ralroren.mcsvr;

public class McvLayoutPara {
    public String spara;
    public float max_aspeh;	//最大的长宽比例。
    public float max_aspe;	//最大的长宽比例。
    public String gravity;    //比例限制下的填充位置。
    public String border;    //这块区域的边框。
    public float borderwidth;//边框宽度。
    public String scaletag;
    public float tilew, tileh;    //平铺的宽度和高度。
    public String tileface;

    public int autosize;	//改变了媒体尺寸后，是否应该改变shape的摆放尺寸。
    public float padx;
    public float pady;

    public McvLayoutPara() {
        this.spara = "";
        this.max_aspeh = 0;
        this.max_aspe = 0;
        this.gravity = "";
        this.border = "";
        this.borderwidth = 0;
        this.scaletag = "";
        this.tilew = 0;
        this.tileh = 0;
        this.tileface = "";
        this.autosize = 0;
        this.padx = 0;
        this.pady = 0;
    }

    /**
     * Keeps the raw string and reads each field by key. The border width is read from the key
     * "bw", not "borderwidth". The method returns true in every case.
     */
    boolean set(String spara) {
        this.spara = spara;
        max_aspeh = UDPHelper.getFloat(spara, "max_aspeh");
        max_aspe = UDPHelper.getFloat(spara, "max_aspe");

        gravity = UDPHelper.getValue(spara, "gravity");
        border = UDPHelper.getValue(spara, "border");
        scaletag = UDPHelper.getValue(spara, "scaletag");
        borderwidth = UDPHelper.getFloat(spara, "bw");

        tilew = UDPHelper.getFloat(spara, "tilew");
        tileh = UDPHelper.getFloat(spara, "tileh");
        tileface = UDPHelper.getValue(spara, "tileface");

        // autosize is read as an int, while the padding values are read as floats.
        autosize = UDPHelper.getInt(spara, "autosize");
        padx = UDPHelper.getFloat(spara, "padx");
        pady = UDPHelper.getFloat(spara, "pady");
        return true;
    }

}
