/*
 * Caches loaded McvMesh objects by file name and keeps a reverse map from mesh to file, so either
 * one can be looked up from the other. Adding a different mesh under a name already in use
 * releases the old mesh first.
 */
package com.ralroren.mcsvr;

import java.util.HashMap;
import java.util.Map;

public class SimpleMeshPool {
	HashMap<String, McvMesh> pool = new HashMap<String, McvMesh>();
	HashMap<McvMesh, String> files = new HashMap<McvMesh, String>();
	
	/**
	 * Releases and clears the maps only when g.getPlayer() is non-null; otherwise the pool is left
	 * as it is.
	 */
	void release() {
		if (g.getPlayer() != null) {
			for (Map.Entry<String, McvMesh> me : pool.entrySet()) {
				McvMesh mesh = me.getValue();
				if (mesh != null)
					mesh.release();
			}
			pool.clear();
			files.clear();			
		}
	}
	
	McvMesh findmesh(String file) {
		return pool.get(file);
	}
	
	void addMesh(String mfile, McvMesh nm) {
		McvMesh mesh = findmesh(mfile);
		if (mesh != null) {
			if (mesh == nm)
				return;
			sa.ps("ERROR: repeat mesh %s", mfile);
			mesh.release();
			files.remove(mesh);
		}		
		pool.put(mfile, nm);
		files.put(nm, mfile);
	}
	
	/**
	 * Loads a new mesh from the file and registers it; returns null if loading fails, leaving the
	 * pool unchanged.
	 */
	McvMesh addMesh(String mfile) {
		McvMesh nm = new McvMesh();
		if (!nm.load(mfile))
			return null;
		addMesh(mfile, nm);
		return nm;
	}
	
	String findmesh(McvMesh mesh) {
		return files.get(mesh);
	}
}
