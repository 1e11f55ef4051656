/*
 * Gives size limits for 3D text textures based on the box type and model, plus fixed camera clip
 * distances.
 */
package com.ralroren.mcsvr;

public class McvDefault {
    
    public static int getTxt3DTextureMaxSize()
    {
        
        int type = McBoxMgr.mcboxtype;        
        if (null == g.getMcBoxMgr()) {
            return 384;
        }
        McBoxModel bm = g.getMcBoxMgr().model_box;
        if (type == McBoxMgr.BOXTYPE_MCBOX) {
            if (bm == null) return 512;
            return bm.face_size * 2;
        }
        else if (type == McBoxMgr.BOXTYPE_MCBAR || type == McBoxMgr.BOXTYPE_MCRING || type == McBoxMgr.BOXTYPE_MCCNR) {
            if (bm == null) return 1024;
            // Example: a face width of 300 gives 512.
            return bm.face_size3.width < 512 ? 512 : bm.face_size3.width;
        }
        else if (type == McBoxMgr.BOXTYPE_MCBALL || type == McBoxMgr.BOXTYPE_MCPIE) {
            if (bm == null || bm.face_size3 == null || bm.face_size3.height <= 0) return 512;
            // Twice the face height, at least 1024: height 400 gives 1024, and 700 gives 1400.
            if (bm.face_size3.height * 2 <= 1024) return 1024;
            return bm.face_size3.height * 2;
        }
        return 384;
    }
    
    public static float getCameraNearLen()
    {
        return 0.02f;
    }
    
    public static float getCameraFarLen()
    {
        return 100.f;
    }
    

}
