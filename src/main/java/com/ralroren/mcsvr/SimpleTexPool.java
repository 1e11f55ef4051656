/*
 * Keeps a two-way index between image file names and texture ids obtained through
 * g.getPlayer().getEglHelper(), so each file is loaded once and its id can be mapped back to its
 * file; release frees every pooled id and empties both maps, but only when g.getPlayer() is
 * non-null.
 */
package com.ralroren.mcsvr;

import java.util.HashMap;
import java.util.Map;

public class SimpleTexPool {
    HashMap <String, Integer> pool = new HashMap<String, Integer>();
    HashMap <Integer, String> files = new HashMap<Integer, String>();
    void release()
    {
        if(g.getPlayer()!=null){
            for(Map.Entry<String, Integer> i:pool.entrySet()) {
                g.getPlayer().getEglHelper().freeTexture(i.getValue());
            }
            pool.clear();
            files.clear();
        }
    }
    int findTex(String file)
    {
        Integer ti=pool.get(file);
        // Zero doubles as the not-found result, so callers treat an id of 0 as absent.
        if(ti==null)
            return 0;
        return ti;

    }
    void addTex(String file, int tex){
        int ti=findTex(file);
        if(ti!=0){
            if(ti==tex)
                return;
            sa.ps("ERROR: repeat tex %s", file);
            g.getPlayer().getEglHelper().freeTexture(ti);
        }
        pool.put(file, tex);
        files.put(tex, file);

    }
    int addTex(String file){
        int ti=findTex(file);
        if(ti>0)
            return ti;
        ti=g.getPlayer().getEglHelper().createTextureByBmp(file);
        addTex(file, ti);
        return ti;
    }
    String findTex(int tex){
        return files.get(tex);
    }
};
