/*
 * Holds a box's integer width, height, depth and corner with a DP factor, derives float lengths
 * from them, reads and writes size strings, classifies the shape and scales it. The int fields are
 * the source. len_width, len_height, len_depth and len_corner are computed by refreshLengthByDP as
 * value × DP × 0.001, so code that changes the ints or DP must call it before the shape tests that
 * read len_ fields. setsize(String) reads the comma form with prefixed tokens that getSizeXml
 * writes. set(McBoxZoom) takes sizes from the zoomed subclass either converted through its zoom
 * factor or copied as they are.
 */
package com.ralroren.mcsvr;

public class McBoxSize
{
    public int width, height, depth, corner;
    /**
     * Default 4, restored by each string parse unless a P token overrides it; with DP 4 a width of
     * 1000 gives len_width 4.0.
     */
    public float DP=4;
    public float len_floorHeight=0;
    /**
     * len_d0, len_d1 and len_d2 come only from the d, L1= and L2= tokens or from copies;
     * refreshLengthByDP never touches them.
     */
    public float len_d1 = 0, len_d2 = 0, len_depth, len_width, len_height, len_corner, len_d0;
    public String model = "";

    public McBoxSize()
    {
    }

    public McBoxSize(McBoxSize that)
    {
        if (that != null)
            setsize(that);
    }

    /**
     * Returns false without changing anything when the string is null, empty or has fewer than
     * three tokens.
     */
    public boolean setsize(String strsize, String model)
    {
        if (strsize == null || strsize.length() == 0)
            return false;

        // A comma after the first character selects comma splitting, otherwise x, so both
        // "1000x800x600" and "1000,800,600,100,P2.5" are accepted.
        String strs[] = strsize.split(strsize.indexOf(',') > 0 ? "," : "x");
        int len = strs.length;
        if (len < 3)
            return false;
        // Fields change from here on; a later failure returns false but keeps these resets and any
        // values already parsed. len_d0 is not reset, so it keeps its last value unless a d token
        // is present.
        this.model = model;
        corner = 0;
        DP = 4;
        len_floorHeight = 0;
        len_d1 = 0;
        len_d2 = 0;
        try
        {
            width = Integer.parseInt(strs[0]);
            height = Integer.parseInt(strs[1]);
            depth = Integer.parseInt(strs[2]);
            // A fourth token is always read as the integer corner, so optional tokens can only
            // follow an explicit corner: "1000,800,600,P2" fails because "P2" is not an integer.
            if (len >= 4)
            {
                corner = Integer.parseInt(strs[3]);
            }

            // Scans every token, the first four included, and plain numbers match no prefix. An
            // empty token, as in "1,2,3,0,,P4", makes charAt(0) throw, and the parse returns
            // false.
            for (int i = 0; i < strs.length; ++i)
            {
                if (strs[i].startsWith("L1="))
                {
                    len_d1 = Float.parseFloat(strs[i].substring(3));
                } else if (strs[i].startsWith("L2="))
                {
                    len_d2 = Float.parseFloat(strs[i].substring(3));
                } else if (strs[i].charAt(0) == 'd')
                {
                    len_d0 = Float.parseFloat(strs[i].substring(1));
                } else if  (strs[i].charAt(0) == 'P')
                {
                    DP = Float.parseFloat(strs[i].substring(1));
                } else if (strs[i].charAt(0) == 'H')
                {
                    len_floorHeight = Float.parseFloat(strs[i].substring(1));
                }
            }
            // Example: "1000,800,600,100,P2.5,H1.2" gives len_width 2.5, len_height 2.0, len_depth
            // 1.5, len_corner 0.25 and a floor height of 1.2.
            refreshLengthByDP();

        } catch (Exception e)
        {
            // Number-format and index errors are printed and reported as false instead of being
            // thrown.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * setsize(int...), setsize(float...) and McBoxZoom's parse do not call this, so their len_
     * values stay stale until it runs.
     */
    public void refreshLengthByDP()
    {
        len_width = width * DP * 0.001f;
        len_height = height * DP * 0.001f;
        len_corner = corner * DP * 0.001f;
        len_depth = depth * DP * 0.001f;
        return;
    }

    public boolean isRoundCorner()
    {
        // Reads the derived length, so a corner set without refreshLengthByDP is not seen here.
        return len_corner > 0;
    }

    public boolean isLeftMain()
    {
        // True when width is at least 1.1 × depth, e.g. 4.4 against 4.0. isRightMain needs depth
        // of at least 1.5 × width, so ratios between the two make both false.
        return len_width >= len_depth * 1.1f;
    }

    public boolean isRightMain()
    {
        return len_depth >= len_width * 1.5f;
    }

    /**
     * Model "CF" always counts. Otherwise the box is a column when height is at least 3 × both
     * width and depth, or when width/depth lies strictly between 0.8 and 1.3 and height exceeds
     * 2.5 × width. Example: width 1.0, depth 1.1, height 2.6 fails the first test but has a rate
     * of about 0.91 and 2.6 > 2.5, so it is true.
     */
    public boolean isColumn()
    {
        if (model.equals("CF"))
            return true;

        boolean column = false;
        float rate = len_width / len_depth;
        if (len_height / len_width >= 3 && len_height / len_depth >= 3)
            column = true;
        else if ((rate > 0.8f && rate < 1.3f) && (len_height / len_width > 2.5f))
            column = true;
        return column;
    }

    public boolean isOutDoor()
    {
        return len_floorHeight >= 1f;
    }

    public boolean isSquare() {
        return model.equals("CF");
    }

    /**
     * Copies every field as it stands, derived len_ values included, so no refresh follows.
     */
    public void setsize(McBoxSize that)
    {
        if (that == null)
            return;

        this.width = that.width;
        this.height = that.height;
        this.depth = that.depth;
        this.corner = that.corner;
        this.DP = that.DP;
        this.len_floorHeight = that.len_floorHeight;
        this.len_d1 = that.len_d1;
        this.len_d2 = that.len_d2;
        this.len_depth = that.len_depth;
        this.len_width = that.len_width;
        this.len_height = that.len_height;
        this.len_corner = that.len_corner;
        this.len_d0 = that.len_d0;
        this.model = that.model;
    }

    public void set(McBoxZoom that) {
        set(that, true);
    }

    /**
     * With convertToV, the zoomed object writes its zoom2v-scaled sizes into this, and leaves this
     * unchanged when zoom2v is 0 or 1. Otherwise raw sizes, model and len_d0 are copied and the
     * lengths are recomputed. Zoom fields are never copied.
     */
    public void set(McBoxZoom that, boolean convertToV) {
        if (that == null)
            return;
        if (convertToV) {
            that.convertToVS(this);
        } else {
            this.width = that.width;
            this.height = that.height;
            this.depth = that.depth;
            this.corner = that.corner;
            this.DP = that.DP;
            this.len_floorHeight = that.len_floorHeight;
            this.len_d1 = that.len_d1;
            this.len_d2 = that.len_d2;
            this.len_d0 = that.len_d0;
            this.model = that.model;
            refreshLengthByDP();
        }
    }

    public void scale(TGtPos delta) {
        scale(delta.x, delta.y, delta.z);
    }

    public void scale(float xscale, float yscale, float zscale) {
        if (xscale == 1 && yscale == 1 && zscale == 1)
            return;

        // With a corner, only the straight part plus R (corner divided by π/2) is scaled, then R
        // is removed and corner/2 added back. Example: width 200, corner 100, xscale 2 gives w
        // 150, R ≈ 63.66, destw ≈ 427.32, width = 363 + 50 = 413.
        if (corner > 0) {
            int w = width - corner / 2, d = depth - corner / 2;
            float R = corner / 1.5707963f;
            float destd = zscale * (d + R);
            float destw = xscale * (w + R);

            // A scaled extent of R or less collapses the straight part, leaving only corner/2.
            if (destw <= R) {
                width = corner / 2;
            } else {
                width = (int) (destw - R) + corner / 2;
            }

            if (destd <= R) {
                depth = corner / 2;
            } else {
                depth = (int) (destd - R)+ corner / 2;
            }
        } else {
            // Without a corner the scaling is linear and truncated: 333 × 0.5 gives 166.
            width = (int) (width * xscale);
            depth = (int) (depth * zscale);
        }
        // Height always scales linearly, and corner itself is never scaled.
        height = (int) (height * yscale);
        refreshLengthByDP();
    }

    public void setsize(int w, int h, int d)
    {
        width = w;
        height = h;
        depth = d;
    }

    /**
     * Truncates toward zero, so 12.9 becomes 12; like the int overload it leaves corner and the
     * len_ values alone.
     */
    public void setsize(float w, float h, float d)
    {
        width = (int) w;
        height = (int) h;
        depth = (int) d;
    }

    @Override
    public String toString()
    {
        return String.format("%dx%dx%d", width, height, depth);
    }

    public String toString(int OutType)
    {
        if (OutType == McBoxMgr.BOXTYPE_MCCNR)
        {
            if (isRoundCorner())
            {
                // Splits width and depth into straight parts around the corner: width 150, corner
                // 100, depth 250, height 300 give "100+100+200,300,P" followed by DP. setCorner
                // builds the reverse.
                return String.format("%d+%d+%d,%d,P%s",
                        width - corner / 2, corner, depth - corner / 2, height, sa.f2s(DP, 4));
            } else
            {
                return String.format("%d+%d,%d,P%s", width, depth, height, sa.f2s(DP, 4));
            }
        } else if (OutType == McBoxMgr.BOXTYPE_MCBALL)
        {
            return String.format("%dx%d", width, height);
        } else if (OutType == McBoxMgr.BOXTYPE_MCPIE)
        {
            return String.format("%dx%d", width, height);
        }
        return this.toString();
    }

    //传统的format
    public String getSizeXml(int OutType)
    {
        // The corner is always written fourth, so the optional tokens after it never land in the
        // slot that the parse reads as the corner.
        if (OutType == McBoxMgr.BOXTYPE_MCCNR)
        {
            if (len_d1 > 0 || len_d2 > 0)
                return String.format("%d,%d,%d,%d,P%s,H%s,L1=%s,L2=%s",
                    width, height, depth, corner, sa.f2s(DP), sa.f2s(len_floorHeight),
                    sa.f2s(len_d1),sa.f2s(len_d2));
            else
                return String.format("%d,%d,%d,%d,P%s,H%s",
                    width, height, depth, corner, sa.f2s(DP), sa.f2s(len_floorHeight));
        }
        // Ball and pie also write the d token from len_d0.
        if (OutType == McBoxMgr.BOXTYPE_MCBALL || OutType == McBoxMgr.BOXTYPE_MCPIE) {
            if (len_d1 > 0 || len_d2 > 0)
                return String.format("%d,%d,%d,%d,P%s,H%s,L1=%s,L2=%s,d%s",
                    width, height, depth, corner, sa.f2s(DP), sa.f2s(len_floorHeight), sa.f2s(len_d1),sa.f2s(len_d2),sa.f2s(len_d0));
            else
                return String.format("%d,%d,%d,%d,P%s,H%s,d%s",
                    width, height, depth, corner, sa.f2s(DP), sa.f2s(len_floorHeight),sa.f2s(len_d0));
        }

        // Other types fall back to "WxHxD", which the parse also accepts, with corner 0.
        return toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        McBoxSize that = (McBoxSize) (obj);
        if (that == null) return false;
        boolean equ = false;
        // Exact float equality on floor height, derived corner length, DP, L1 and L2; model,
        // len_d0 and the other derived lengths are ignored.
        if (width == that.width && height == that.height && depth == that.depth)
            if ((len_floorHeight == that.len_floorHeight) && (len_corner == that.len_corner) && (DP == that.DP) &&
                    len_d1 == that.len_d1 && len_d2 == that.len_d2)
                equ = true;
        return equ;
    }

    public boolean equalsSize(Object obj)
    {
        McBoxSize that = (McBoxSize) (obj);
        if (that == null) return false;
        if (width == that.width && height == that.height && depth == that.depth)
            return true;
        return false;
    }

    public boolean isSimilar(McBoxSize that)
    {
        // Ratios are compared exactly: 100x200x300 and 200x400x600 both give 0.5 and 0.333…, so
        // they are similar.
        if (that == null || that.width == 0 || this.width == 0) return false;
        if (this.width / (float) this.height == that.width / (float) that.height
                && this.width / (float) this.depth == that.width / (float) that.depth)
            return true;
        return false;
    }

    public int getMinSize()
    {
        int size = width;
        if (size > height) size = height;
        if (size > depth) size = depth;
        return size;
    }

    public int getUnitSize() {
        return sm.getGongYueShu(width, height, depth);
    }

    public boolean isEmpty()
    {
        // Any zero dimension makes the box empty.
        return width == 0 || height == 0 || depth == 0;
    }

    /**
     * Takes the straight parts on each side of the corner: left 100, right 200, corner 100 give
     * width 150 and depth 250. An odd corner of 101 adds 50 through integer division. Model, L1,
     * L2 and len_d0 are untouched.
     */
    public void setCorner(int left, int right, int height, int corner, float DP, float len_floorHeight)
    {
        this.width = left + corner / 2;
        this.depth = right + corner / 2;
        this.height = height;
        this.corner = corner;
        this.DP = DP;
        this.len_floorHeight = len_floorHeight;
        refreshLengthByDP();
    }
}
