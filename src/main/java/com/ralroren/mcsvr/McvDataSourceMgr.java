/*
 * Keeps data sources by unique name, creates the subclass that matches a type string, and drives
 * them all through update().
 */
package com.ralroren.mcsvr;

import java.util.HashMap;
import java.util.Map;

public class McvDataSourceMgr
{
	private Map<String, McvDataSource> mSourceList = new HashMap<String, McvDataSource>();

	public McvDataSource getDataSource(String name) {
		return mSourceList.get(name);
	}
	
	public McvDataSource newDataSource(String name, String type) {
		McvDataSource p = getDataSource(name);  
		// A duplicate name returns null and keeps the existing source.
		if (p != null) return null;
		
		if (type.equals("Weather")) {
			p = new McvDatasourceWeather(name);  
		}
		else {
			// UNKNOWN TYPE
			p = new McvDataSource(name);
		}
		mSourceList.put(name, p);
		return p;
	}
	
	public void update() {

		for (McvDataSource p : mSourceList.values()) {
			p.update();
		}
		
	}
	
}
