/*
 * Tracks a texture sheet whose grid size comes from its file name and computes the texture
 * rectangle of the current frame. setTsfile sets row, col and framecount, which calcAuv needs
 * before it writes auv; release frees the texture through g's helper and clears texid.
 */
package com.ralroren.mcsvr;

//*****************************************************************tex sheet信息
public class TsInfo {
    private String tsfile="";
    int row;//r
    int col;//c
    int texid;
    int framecount;
    TGtRect auv;
    int curframeno;
    public TsInfo() {
        auv = new TGtRect(0.0f,0.0f,1.0f,1.0f);
    }
    String getTsfile(){return tsfile;}
    boolean setTsfile(String filename){
        if(filename==null){
            tsfile="";
            row=col=0;
            release();
            return true;
        }
        // Switching to another file frees the old texture and rewinds to frame 0.
        if(!filename.equals(tsfile)){
            if(texid!=0)
                release();
            curframeno=0;
        }
        row=col=0;
        // Row is the text between "[p" and "x", col the text between "x" and "]"; without "[p",
        // tsfile stays unchanged and false returns.
        int p=filename.indexOf("[p");
        if(p>=0){
            int f=filename.indexOf('x',p);
            int g=filename.indexOf(']',p);
            if((f<0)||(g<0))//文件名规则错误
                return false;
            row=sa.atoi(filename.substring(p+2,f));
            col=sa.atoi(filename.substring(f+1,g));
            tsfile=filename;
        }
        framecount=row*col;
        return row>0;
    }
    void release(){
        if(texid!=0){
            g.getEglHelper().freeTexture(texid);
            texid=0;
        }
    }
    void calcAuv(){
        // Zero rows or columns leave auv as it was, so no division by zero occurs.
        if((col!=0)&&(row!=0)){
            float w=1.0f/col;
            float h=1.0f/row;
            // Frames are row-major: with col 4, row 2 and frame 5, w is 0.25 and h is 0.5, giving
            // left 0.25, top 0.5, right 0.5 and bottom 1.0.
            auv.left=w*(curframeno%col);
            auv.top=h*(curframeno/col);
            auv.right=auv.left+w;
            auv.bottom=auv.top+h;
        }
    }
    void reset(){
        curframeno=0;
    }
}
