/*
 * Fetches ranking lists over HTTP and keeps each response as a table of string rows keyed by the
 * market code it was requested with, then serves single cells by table name, row index and field
 * name. getStockHttp stores the code in m_code and makes sure its table exists, and parseStock
 * fills the table for whatever m_code holds, so a parse belongs to the most recent request. Field
 * names are taken from the first response that has them and are shared by all tables.
 * onRefreshSelf periodically queues every known table name in m_searchlist and raises
 * m_needrefresh.
 */
package com.ralroren.mcsvr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockRank extends StockInfo  
{
	
	/**
	 * Code of the latest request; parseStock writes into the table of this code.
	 */
	String m_code;
	/**
	 * Tables by market code; each holds the rows of the last parsed response for that code.
	 */
	HashMap<String, TRankTable> tables;
	class TRankTable
	{
		String tablename;
		ArrayList<TStockItem> rows;
		TRankTable(){
			rows = new ArrayList<TStockItem>();
		}
	}
	
    
    public StockRank(String strname)
    {
    	super(strname);
    	tables = new HashMap<String, TRankTable>();
    }
    
     //如果没有设置好排序码，请不要调这个函数。
    @Override
    public boolean getStockHttp(String code)
    {
    	// No request is made without a code and a token; false tells the caller nothing was sent.
    	if (code == null || code.length() == 0 || appcode == null || appcode.length() ==0){
			return false;
		}
    	m_code = code;
    	// Creating the table before the request means getStockInfo no longer treats this code as
    	// unknown.
    	if (getTable(m_code) == null){
    		addTable(m_code);
    	}
    	
		Map<String, String> querys = new HashMap<String, String>();
    	if (m_code !=null){
	        querys.put("market_type", m_code);
	        // limit comes from m_para3 when it is non-empty, otherwise 10 rows; m_para1 equal to 1
	        // sends an empty order_by, any other value sends desc.
	        querys.put("limit", m_para3.length()>0?m_para3:"10");
	        if (m_para1==1){
	        	querys.put("order_by", "");
	        }else{
	        	querys.put("order_by", "desc");
	        }
	        querys.put("token", appcode);

	        sa.ps("get stock ："+m_code);
    	}
        return doGetHttp("http://data.api51.cn", "/apis/integration/rank/", querys);
        
    }
    
    TRankTable getTable(String tablename)
    {
    	return tables.get(tablename);
    }
    
    /**
     * Check and insert happen under one lock, so two threads adding the same name end with one
     * table and both get it back.
     */
    TRankTable addTable(String tablename)
    {
    	synchronized(this){
    		TRankTable table = getTable(tablename);
    		if (table == null){
    			table = new TRankTable();
    			table.tablename = tablename;
    			tables.put(tablename, table);
    		}
			return table;
    	}
    }

    
	@Override
	boolean parseStock(String s)
    {
		if (s == null) return false;
		
		try{
			JSONObject dataObj = new JSONObject(s);
			
			TRankTable table = getTable(m_code);
			if (table == null){
				table =addTable(m_code);
			}
			  
			// One tick is taken per parse, so every row of a response carries the same recvtick.
			long tick = sa.GetTickCount();
			  
			JSONObject data_data = dataObj.getJSONObject("data");
			if (data_data == null) return false;
			{
				JSONArray stock_fields = data_data.getJSONArray("fields");
				if (stock_fields == null) return false;
				// Field names load only while stock_names is empty, so later responses with other
				// field lists keep the first list.
				if (stock_names.size()==0){
					for (int i=0; i<stock_fields.length(); i++){
						stock_names.add(stock_fields.getString(i));
					}
				}
			}
			
			JSONArray stock_candles = data_data.getJSONArray("candle");  //一维，N条股票，每个里面有很多个数据
			if (stock_candles == null) return false;
			
				// Rows are cleared before refilling, so a shorter response leaves no rows from an
				// earlier, longer one; if parsing throws midway, the table keeps only the rows
				// added so far.
				clearTable(table);
				for (int j=0; j<stock_candles.length(); j++){
					JSONArray stock_candle = stock_candles.getJSONArray(j);
					TStockItem item = getTableRow(table, j);
					if (item == null){
						item = addTableRow(table);
					}
					if (item != null)
					{
			         // The cell array is reused only when its length matches this row's value
			         // count.
			         if (item.slist == null || item.slist.length != stock_candle.length()){
						item.slist = new String[stock_candle.length()];
			         }
					  for (int k=0; k<stock_candle.length(); k++){
						  item.slist[k] = stock_candle.getString(k);
			          }
			          item.datastate=1;
		  			  item.recvtick = tick;
					}
				  
				}
			
		 }catch(Exception e){
			 // Any JSON error is printed and reported as false.
			 e.printStackTrace();
    	 return false;
         }
		
		return true;
    }
    
    @Override
    void clearData()
    {
    	synchronized(this){
    		// Every table's rows are emptied and then all tables are removed, so the next
    		// getStockInfo for any code sees it as unknown.
    		for(String key : tables.keySet()){
    			TRankTable table = tables.get(key);
    			if (table != null){
    				clearTable(table);
    			}
    		}
    		tables.clear();
    	}
    }
    
    void clearTable(TRankTable table)
    {
    	synchronized(this){
    		table.rows.clear();
    	}
    }
    
    TStockItem getTableRow(TRankTable table, int index)
    {
    	// Out-of-range indexes, including any index on an empty table, give null instead of
    	// throwing.
    	if (index < 0 || index >= table.rows.size()) return null;
    	return table.rows.get(index);
    }
    
    TStockItem addTableRow(TRankTable table)
    {
    	synchronized(this){
    		TStockItem item = new TStockItem();
    		table.rows.add(item);
    		return item;
    	}
    }
    
	@Override
	public String getStockInfo(String tablename, String dataname, int dataindex)
    {
		// An unknown table name is handed to addSearchCode and, when that returns true,
		// m_needrefresh is set; the caller gets null on this first lookup.
		TRankTable table = getTable(tablename);
		if (table == null) {
			if (addSearchCode(tablename)){
				m_needrefresh = true;
			}
			return null;
		}
		if (dataindex < 0) return null;
		
		TStockItem item = getTableRow(table, dataindex);
		if (item == null || item.slist == null) return null;
		
		// The cell position comes from getStockDataIndex; a negative or too-large position yields
		// null rather than an exception.
		int fieldindex = getStockDataIndex(dataname);
    	
		String sret = null;
    	if (fieldindex>=0 && fieldindex<item.slist.length)  sret = item.slist[fieldindex];
		return sret;
    }
  

    @Override
    boolean onRefreshSelf()
    {
		long tick = sa.GetTickCount();
		// Refresh runs on the first call (m_lastRefreshTick 0) or once more than getTimeOutMs()
		// has passed; e.g. timeout 5000, last refresh at 1000, tick 7000 gives 6000 > 5000, so
		// every table name is queued again. The method always returns true.
		if(m_lastRefreshTick == 0 || tick - m_lastRefreshTick > this.getTimeOutMs()) {
			m_lastRefreshTick = tick;
			synchronized(this){
				m_searchlist.clear();
				for(String key : tables.keySet()){
					m_searchlist.add(key);
				}
				m_needrefresh = true;
			}
		}
		return true;
    }
    
    @Override
    public int getRowCount(String tablename){
    	TRankTable table = getTable(tablename);
		if (table == null) return 0;
    	return table.rows.size();
    }

}
