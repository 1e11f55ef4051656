/*
 * Keeps tables of option quotes keyed by market code and fills them in the background, either from
 * plain HTTP requests or from pages loaded into a hidden WebView. A lookup through getStockInfo
 * for an unknown table queues that code for searching. getStockHttp then creates the table, adds
 * the code to getlist and starts one worker thread. The worker pops codes in getData and
 * dispatches them. The two ETF codes are handled synchronously through doGetETF1. The three
 * exchange codes go through readWebInThread, which blocks until the JavaScript bridge delivers the
 * page HTML to onGetWeb and doGetETF2. Row contents and the table map are mutated under the
 * instance monitor, while the pending-code queue has its own lock on getlist.
 */
package com.ralroren.mcsvr;

import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class StockOption extends StockInfo
{ 

	/**
	 * Table names, which double as the queue codes that getData dispatches on; any other code is
	 * rejected there.
	 */
	protected final static String OPT_50ETF = "50ETF";
	protected final static String OPT_300ETF = "300ETF";
	protected final static String OPT_SHFE = "SHFE";
	protected final static String OPT_DCE = "DCE";
	protected final static String OPT_CZCE = "CZCE";
	
	/**
	 * One result table; rows are reused by index on each reload and then trimmed to the number of
	 * records actually parsed.
	 */
	class TOptionTable{
		String tablename;
		ArrayList<TStockItem> rows = new ArrayList<>();
		/**
		 * Only ever reset to 0, by doGetETF2.
		 */
		int encode;
		/**
		 * Tick of the last accepted request, used by getStockHttp to ignore repeat requests for
		 * this table within 10000 ticks.
		 */
		long lastSearchTick;  //上次查询时间
		
	}
	String m_code;
	HashMap<String, TOptionTable> tables = new HashMap<>();
	/**
	 * Reused for each batch quote URL built in doGetETF1; it is cleared with setLength(0) before
	 * every batch.
	 */
	StringBuilder sb = new StringBuilder(2000);
	
	public StockOption(String name)
	{
		super(name);
	}
	
	TOptionTable getTable(String tablename)
	{
		return tables.get(tablename);		
	}
	
	/**
	 * Get-or-create under the monitor, so two callers asking for the same name receive the same
	 * table instance.
	 */
	TOptionTable addTable(String tablename)
	{
		synchronized(this)
		{
			TOptionTable table = getTable(tablename);
			if(table == null)
			{
				table = new TOptionTable();
				table.tablename = tablename;
				tables.put(tablename, table);
			}
			return table;
		}
	}

	/**
	 * Empties every table's rows before dropping the map, so any holder of an old TOptionTable
	 * reference also sees it empty.
	 */
	@Override
	void clearData()
	{
		synchronized(this)
		{
			for(String name : tables.keySet())
			{
				TOptionTable table = tables.get(name);
				if(table != null)
				{
					clearTable(table);
				}
			}
			tables.clear();
		}
	}
	
	void clearTable(TOptionTable table)
	{
		synchronized(this)
		{
			table.rows.clear();
		}
	}
	
	/**
	 * Returns null for an out-of-range index, which put50ETF and putSHFE treat as "append a new
	 * row".
	 */
	TStockItem getTableRow(TOptionTable table, int index)
	{
		if(index < 0 || index >= table.rows.size()) return null;
		return table.rows.get(index);
	}

	TStockItem addTableRow(TOptionTable table)
	{
		synchronized(this)
		{
			TStockItem row = new TStockItem();
			table.rows.add(row);
			return row;
		}
	}

	/**
	 * Returns null on any miss: unknown table, negative or too-large row, a row not yet parsed, or
	 * a field whose index from getStockDataIndex is outside the row's slist.
	 */
	@Override
	public String getStockInfo(String tb, String field, int row)
	{
		synchronized (this)
		{
			TOptionTable table = getTable(tb);
			if(table == null)
			{
				// First lookup of an unknown table only queues the code; the table itself is
				// created later, by getStockHttp.
				if(addSearchCode(tb))
				{
					m_needrefresh = true;
					sa.dbg("set need refresh!");
				}
				return null;
			}
			if(row < 0 ) return null;
			
			TStockItem item = getTableRow(table, row);
			if(item == null || item.slist == null) return null;
			
			
			int index = getStockDataIndex(field);
			if(index < 0 || index >= item.slist.length) return null;
			return item.slist[index];
			
		}
	}
	
	/**
	 * Once the timeout has elapsed, or on the first call when m_lastRefreshTick is 0, every known
	 * table name is requeued for search; it always reports true.
	 */
	@Override
	boolean onRefreshSelf() { //超时后重新刷新所有表
		long tick = sa.GetTickCount();
		long timeout = getTimeOutMs();
		if(m_lastRefreshTick == 0 || tick - m_lastRefreshTick > timeout)
		{
			m_lastRefreshTick = tick;
			
			synchronized(this)
			{
				m_searchlist.clear();
				for(String name : tables.keySet())
				{
					sa.dbg("ADD SEARCH SELF! timeout=%d", timeout);
					m_searchlist.add(name);
				}
				sa.dbg("set need refresh!");
				m_needrefresh = true;
			}
		}
		
		return true;
	}
	

	
	/**
	 * Unknown tables count as 0 rows, so callers can loop over an unfetched table safely.
	 */
	@Override
	public int getRowCount(String name) {
		TOptionTable table = getTable(name);
		if(table == null) return 0;
		
		return table.rows.size();
	}
	
	
	/**
	 * Pending codes: getStockHttp appends and the worker removes from the front, both while
	 * holding this list's own monitor.
	 */
	ArrayList<String> getlist = new ArrayList<>();
	/**
	 * Guards against starting a second worker thread; it is cleared again when the worker exits on
	 * mIsStop.
	 */
	boolean m_init_threadoption = false;
	int mWebViewTag = 0;
	/**
	 * 1 from the moment readWebInThread posts a load until showSource, onReceivedError or the wait
	 * timeout sets it back to 0.
	 */
	volatile int mWebViewState = 0; //当前用webview访问期货数据
	long mWebViewBeginTick ;

	
	/**
	 * Registered as "java_obj" in initWebView; the script injected in onPageFinished calls
	 * showSource with the page's html innerHTML.
	 */
	public final class InJavaScriptLocalObj {
	
		@JavascriptInterface
		public void showSource(String html) {
			sa.dbg("get url value !!!! dt= %d", sa.GetTickCount() - mWebViewBeginTick);
			// Parses the page before the state is cleared, so the worker waiting in
			// readWebInThread only resumes after the table has been filled.
			onGetWeb(html, mWebViewTag, true);
			mWebViewState = 0;//当前web访问完成
		}

		@JavascriptInterface
		public void showDescription(String str) {

		}

	}	
	
	
	
    /**
     * Linear search of the pending queue; returns the position or -1.
     */
    int findget(String code)
    {
    	synchronized(getlist)
    	{
	    	for(int i = 0; i < getlist.size(); ++i)
	    	{
	    		if( getlist.get(i).equals(code) ) return i;
	    	}
    	}
    	return -1;
    }
	
	/**
	 * Returns false without queuing when appcode or urlpath is empty, when the code is already
	 * pending, or when its table was searched less than 10000 ticks ago.
	 */
	@Override
	public boolean getStockHttp(String urlpath)
	{
		if(appcode == null || appcode.length() == 0) return false;
		if(urlpath == null || urlpath.length() == 0) return false;

		if(findget(urlpath) >= 0) return false;
		
		long tick = sa.GetTickCount();
		
		m_code = urlpath;
		TOptionTable table = getTable(m_code);
		if(table == null)
		{
			table = addTable(m_code);
		}else{
			if((tick - table.lastSearchTick < 10000) ) return false;  //未超时
		}
		table.lastSearchTick = sa.GetTickCount();
		
			
		sa.dbg("~~~ getstock OPT " + urlpath);
	

		// Fills the 13 column names once; their order defines the slist indexes that put50ETF and
		// putSHFE write, e.g. index 3 is px_change.
		if(stock_names.size() == 0)
		{
			stock_names.add("prod_code");
			stock_names.add("prod_name");
			stock_names.add("last_px");
			stock_names.add("px_change");
			stock_names.add("px_change_rate");
			stock_names.add("turnover_volume");
			stock_names.add("turnover_value");
			stock_names.add("keep_valume");
			stock_names.add("price_xq");
			stock_names.add("date_count");
			stock_names.add("date_add");
			stock_names.add("preclose_px");
			stock_names.add("open_px");
		}
		
		synchronized(getlist)
		{
			getlist.add(urlpath);
		}
		// Lazily starts a single worker that drains getlist every 50 ms until mIsStop is set.
		if(!m_init_threadoption)
		{
			m_init_threadoption = true;
			new Thread(new Runnable(){
	
				@Override
				public void run(){						
					while(!mIsStop)
					{
						getData();
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
	
					m_init_threadoption = false;
				}			
			}).start();
		}

		
		return true;
	}
			
	/**
	 * Takes one code per call, so a burst of queued codes is processed one per worker iteration.
	 */
	void getData()
	{
		String code;
		synchronized(getlist)
		{
			if(getlist.size() == 0)
			{
				// An empty queue means no search is in progress, so the base-class flag is
				// cleared.
				if(mInSearch) mInSearch = false;
				return ;
			}
			code = getlist.get(0);
			getlist.remove(0);
		}
		
		sa.ps("do getdata %s", code);
		
		if(code.equals(OPT_50ETF)){
			doGet50ETF();
		}else if(code.equals(OPT_300ETF)){
			doGet300ETF();
		}else if(code.equals(OPT_SHFE))
		{
			doGetSHFE();
		}else if(code.equals(OPT_DCE))
		{
			doGetDCE();
		}else if(code.equals(OPT_CZCE))
		{
			doGetCZCE();
		}else{
			sa.ps("ERROR code %s", code);
		}
		
	}
	

	/**
	 * Sends a GET with a Referer header and returns the body, or "" on any exception; each call
	 * builds its own client and shuts its connection manager down in finally.
	 */
	public String readHttp(String url)
	{
		String ret = "";
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Referer", "https://finance.sina.com.cn/");
		
		HttpClient client = new DefaultHttpClient();
		try{
			HttpGet get = new HttpGet(url);
			
			for(Map.Entry<String, String> entry : headers.entrySet()) {
				get.addHeader(entry.getKey(), entry.getValue());
		    }
			
		    HttpResponse httpResponse = client.execute(get);
		    HttpEntity he = httpResponse.getEntity();
		    ret = EntityUtils.toString(he);					
			
		}catch(Exception e){
			sa.ps("Get Stock Error!!!!");
			e.printStackTrace();
		}finally{
			client.getConnectionManager().shutdown();
		}
		// Clears the in-search flag after every request, whether it succeeded or failed.
		synchronized(this)
		{
			this.mInSearch = false;
		}
		
		return ret;
		
	}
    
    /**
     * Blocks the calling thread until the page is delivered or getTimeOutMs elapses, so it must
     * run off the main thread; the worker calls it from getData.
     */
    public void readWebInThread(final String url, final int tag)
    {
    	if(url == null || url.length() ==0) return;
    	
    	// Set before posting, so the wait loop below cannot see 0 before the load has even
    	// started.
    	mWebViewState = 1; //准备读web
    	
    	// WebView objects may only be created and used on the main thread, so creation and loadUrl
    	// are posted to its looper.
    	new Handler(g.getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
 		
                if(webView == null) initWebView();

                // The tag is stored before the load, so the callbacks of this page route the HTML
                // to the matching table.
                mWebViewTag = tag;
        		sa.dbg("get url:" + url);
        		
		        //读取html
        		webView.loadUrl(url); 
            }
        });
    	
    	long waitBegin = sa.GetTickCount();
    	// Polls every 30 ms; on timeout it forces the state to 0 so the next WebView fetch is not
    	// blocked.
    	while(mWebViewState != 0)
    	{
    		if(sa.GetTickCount() - waitBegin > getTimeOutMs())
    		{
    			mWebViewState = 0;
    			break;
    		}
    		try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	
    }
		
    /**
     * Runs under the monitor, so the whole table reload, including the final row trim, is atomic
     * for getStockInfo readers; failures only log.
     */
    void onGetWeb(String html, int tag, boolean result)
    {
    	synchronized(this)
    	{
    		if(!result)
    		{
    			sa.dbg("GET OPT FAILED");
    			return;
    		}
    		
	    	switch(tag)
	    	{
	    	case tag_SHFE: doGetETF2(OPT_SHFE, html); break;
	    	case tag_DCE: doGetETF2(OPT_DCE, html); break;
	    	case tag_CZCE: doGetETF2(OPT_CZCE, html); break;
	    	default: break;
	    	}
    	}
    }
    
    
    /**
     * Skips the fetch unless getStockHttp has already created the table.
     */
    boolean doGet50ETF()
    {
    	TOptionTable table = getTable(OPT_50ETF);
    	if(table == null ) return false;
    	
    	String url = "http://stock.finance.sina.com.cn/futures/api/openapi.php/StockOptionService.getStockName?exchange=null&cate=50ETF";
    	return doGetETF1(table, url);
    }
    
    boolean doGet300ETF()
    {
    	TOptionTable table = getTable(OPT_300ETF);
    	if(table == null ) return false;
		
    	String url = "http://stock.finance.sina.com.cn/futures/api/openapi.php/StockOptionService.getStockName?exchange=null&cate=300ETF";
    	return doGetETF1(table, url);
    }
     
    /**
     * Three phases: read the list of contract months, collect the call and then the put contract
     * codes for each month, then request quotes 20 codes at a time into consecutive rows; any
     * exception returns false and leaves the rows as they were.
     */
    boolean doGetETF1(TOptionTable table, String url)
    { 
    	String s = readHttp(url);
    	String s2;
    	// Underlying code: 510300 for the 300ETF table, 510050 for anything else.
    	String ul = OPT_300ETF.equals(table.tablename) ? "510300" : "510050"; //标的代码
    	if(s.length() == 0) return false;

    	try {
	    	JSONObject jobj = new JSONObject(s);
	    	jobj = jobj.getJSONObject("result");
	    	if(jobj == null) return false;
	    	
	       	jobj = jobj.getJSONObject("data");
	    	if(jobj == null) return false;
	    	
	    	JSONArray jarray = jobj.getJSONArray("contractMonth");
	    	if(jarray == null) return false;
	    	
	    	//首先获取所有合约月份，去重
	    	ArrayList<String> months = new ArrayList<>();
	    	// Deduplicates months while keeping first-seen order.
	    	for(int i = 0; i < jarray.length(); ++i)
	    	{
	    		String s1 = jarray.getString(i);
	    		int j = -1;
	    		for(int k = 0; k < months.size(); ++k)
	    		{
	    			if(months.get(k).equals(s1))
	    			{
	    				j = k;
	    				break;
	    			}
	    		}
	    		if(j < 0){
	    			months.add(s1);
	    		}
	    	}
	    	
	    	//每个月份取所有call的code
	    	ArrayList<String> codes = new ArrayList<>();
	    	ArrayList<Integer> codeMonths = new ArrayList<>(); //月份code，每个月有多少个合约
	    	for(int i = 0; i < months.size(); ++i)
	    	{
	    		String s1 = months.get(i);
	    		// Month suffix is characters 2, 3, 5 and 6 of the month string; for "xx12-34" that
	    		// is "1234".
	    		String urlstr = String.format("http://hq.sinajs.cn/list=OP_UP_%s%s", ul, String.format("%c%c%c%c", s1.charAt(2), s1.charAt(3), s1.charAt(5), s1.charAt(6)));
	    		s2 = readHttp(urlstr);
	    		int count = 0;
	    		
	    		if(s2.length() > 0)
	    		{
		    		int j = s2.indexOf('=');
			    	if(j > 0)
			    	{
			    		// Starts two characters after '=', skipping the '=' and the character that
			    		// follows it; each text segment ending in a comma becomes a code, so text
			    		// after the last comma is dropped.
			    		int k1 = j + 2;
			    		int k2 = k1;
			    		int len = s2.length();
			    		for(int k = k2; k < len; ++k)
			    		{
			    			if(s2.charAt(k) == ','){
			    				codes.add( s2.substring(k1, k2));
			    				k1 = k2 + 1;
			    				k2 = k1;
			    				count++;
			    			}else{
			    				k2++;
			    			}
			    		}	    			    		
			    	}

		    		codeMonths.add(count);
	    		}
	    	}
	    	//每个月份取所有putcode

	    	for(int i = 0; i < months.size(); ++i)
	    	{
	    		String s1 = months.get(i);
	    		
	    		String urlstr = String.format("http://hq.sinajs.cn/list=OP_DOWN_%s%s", ul, String.format("%c%c%c%c", s1.charAt(2), s1.charAt(3), s1.charAt(5), s1.charAt(6)));
	    		
	    		s2 = readHttp(urlstr);
	    		int count = 0;
	    		if(s2.length() > 0)
	    		{
		    		int j = s2.indexOf('=');
			    	if(j > 0)
			    	{
			    		int k1 = j + 2;
			    		int k2 = k1;
			    		int len = s2.length();
			    		for(int k = k2; k < len; ++k)
			    		{
			    			if(s2.charAt(k) == ','){
			    				codes.add( s2.substring(k1, k2));
			    				k1 = k2 + 1;
			    				k2 = k1;
			    				count++;
			    			}else{
			    				k2++;
			    			}
			    		}	    			    		
			    	}

		    		codeMonths.add(count);
	    		}
	    	}
	    	
	    	//表格加载
	    	int r = 0;
	    			    	
			// Batches of at most 20 codes; for example 45 codes are requested as 20, 20 and 5.
			for(int k = 0; k < codes.size();)
			{
				
				int len = codes.size() - k;
				if(len > 20) len = 20;
				sb.setLength(0);
				sb.append("http://hq.sinajs.cn/list=");
				
				for(int i = 0; i < len; ++i)
				{
					sb.append(codes.get(i+k));
					if(i < len - 1){
						sb.append(',');
					}
				}
				
				k += len;

				s2 = readHttp(sb.toString());
				if(s2.length() > 0)
				{				
					//解析，每接到一条记录，存到table
					int p1 = 0, p2 = 0;
					int slen = s2.length();
					// Records end with ';' and an optional following newline is skipped; row r
					// advances for every record, including ones put50ETF rejects.
					for(int i = 0; i < slen; ++i)
					{ 
						if(s2.charAt(i) == ';')
						{
							int clen = i - p1;
							
							if(i+1 < slen && s2.charAt(i+1) == '\n'){
								i++;
							}
							
							this.put50ETF(table, r, s2.substring(p1, p1+clen));
							r++;
							p1 = i+1;
						}
					}
				}
				// Pauses between batch requests.
				Thread.sleep(30);
			}
			// Removes rows left over from a longer previous load, so the row count equals the
			// number of records in this load.
			synchronized(this)
			{
				while(table.rows.size() > r) table.rows.remove(table.rows.size() - 1);
			}
			
	    	
	    	
		} catch (Exception e) {
			return false;
		} 
    	
    	
    	return true;
    }
    
    /**
     * Writes one quote record into row r, appending a row when r is past the end and resizing
     * slist to the column count with "" defaults.
     */
    void put50ETF(TOptionTable table, int r, String s)
    {
    	int k = 0;
    	TStockItem si = this.getTableRow(table, r);
    	if(si == null)
    	{
    		si = addTableRow(table);
    		
    	}
    	if(si == null) return;
    	
    	if(si.slist == null || si.slist.length != stock_names.size())
    	{
    		si.slist = new String[stock_names.size()];
    		for(int i = 0; i < stock_names.size(); ++i)
    		{
    			si.slist[i] = "";
    		}
    	}
    	
    	k = s.length();
    	
    	// The fixed prefix is 18 characters long, which is why the code is taken from index 18 up
    	// to '='.
    	if(!s.startsWith("var hq_str_CON_OP_")) return;
    	
    	k = s.indexOf('=');
    	si.code = s.substring(18, k);
    	si.slist[0] = si.code;
 
    	// Skips '=' and the character after it before splitting on commas; records with fewer than
    	// 50 fields leave the row with only its code set.
    	k = k + 2;
    	String[] ss = s.substring(k).split(","); 
    	if(ss.length < 50) return;
    	si.slist[1] = ss[37]; //合约
    	si.slist[2] = ss[2]; //最新
    	double zd = sa.s2d(ss[8]);
    	// Change is ss[2] minus ss[8], formatted to four decimals; for 2.5 and 2.45 this gives
    	// "0.0500", and ss[8] is also stored as the previous close in column 11.
    	zd = sa.s2d(ss[2]) - zd;
    	si.slist[3] = String.format("%.4f", zd); //涨跌
    	si.slist[4] = ss[6];
    	si.slist[5] = ss[41];
    	si.slist[6] = ss[42];

    	si.slist[7] = ss[5];
    	si.slist[8] = ss[7];
    	si.slist[9] = ss[47];
    	si.slist[11] = ss[8];
    	si.slist[12] = ss[9];
		    	
    	// Column 10 is not written here, so it keeps "" or its earlier value.
    	si.datastate = 1;
		si.recvtick = sa.GetTickCount();
    }

    /**
     * Entry point from onGetWeb; it resolves the table by name and returns false if getStockHttp
     * never created it.
     */
    boolean doGetETF2(String tableName, String data)
    {
    	sa.dbg("GetETF %s !! slen=%d", tableName, data.length());
    	
       	TOptionTable table = getTable(tableName);
    	if(table == null ) return false;


		table.encode = 0;
		return doGetETF2(table, data);
    }
    

	
    /**
     * Finds "data:[" and treats every double-quoted string after it as one record, loading them
     * into rows 0, 1, 2 and so on, then trims any extra rows.
     */
    boolean doGetETF2(TOptionTable table, String s)
    {
    	if(s.length() == 0) return false;
    	
    	
    	int j = s.indexOf("data:[");
		if(j < 0) return false;
		
		int i = j+1;
		int r = 0;
		int k1 = -1, k2=-1;
		for(int k = i; k < s.length(); ++k)
		{
			// k1 is -1 while searching for an opening quote; otherwise it holds the first
			// character inside the quotes.
			if(k1 == -1)//未找到
			{
				if(s.charAt(k) == '"'){
					k1 = k+1; //不需要引号
				}
			}else{//已经找到了左边，找右边
				if(s.charAt(k) == '"' ){
					k2=k;
				
					putSHFE(table, r, s.substring(k1, k2));
					
					r++;
					k1 = -1; //寻找下一个
				}			
			}			
		}
		while(table.rows.size() > r) table.rows.remove(table.rows.size() - 1);

		return true;		
    }

    /**
     * Copies fields 1 to 13 of a comma-separated record into columns 0 to 12; field 0 is ignored,
     * and records with fewer than 14 fields leave the row unchanged.
     */
    void putSHFE(TOptionTable table, int r, String s1)
    {
    	TStockItem si = this.getTableRow(table, r);
    	if(si == null)
    	{
    		si = addTableRow(table);
    		
    	}
    	if(si == null) return;
    	
    	if(si.slist == null || si.slist.length != stock_names.size())
    	{
    		si.slist = new String[stock_names.size()];
    		for(int i = 0; i < stock_names.size(); ++i)
    		{
    			si.slist[i] = "";
    		}
    	}

    	String[] ss = s1.split(",");
    	if(ss.length < 14) return;
    	
    	   		
    		si.slist[0] = ss[1];
    		si.slist[1] = ss[2];
    		si.slist[2] = ss[3];
    		si.slist[3] = ss[4];
    		si.slist[4] = ss[5];
    		si.slist[5] = ss[6];
    		si.slist[6] = ss[7];
    		si.slist[7] = ss[8];
    		si.slist[8] = ss[9];
    		si.slist[9] = ss[10];
    		si.slist[10] = ss[11];
    		si.slist[11] = ss[12];
    		si.slist[12] = ss[13];
    }

    /**
     * Percent-encodes parentheses and braces, e.g. "(x)" becomes "%28x%29"; other characters pass
     * through unchanged.
     */
    String makeurl(String s)
    {
    	s = s.replace("(", "%28");
    	s = s.replace(")", "%29");
    	s = s.replace("{", "%7B");
    	s = s.replace("}", "%7D");
    	return s;
    }
    
    /**
     * Tags that onGetWeb maps back to the SHFE, DCE and CZCE tables.
     */
    final int tag_SHFE = 101;
    final int tag_DCE = 102;
    final int tag_CZCE = 103;
    
    /**
     * Returns true as soon as the wait in readWebInThread ends, whether or not data arrived.
     */
    boolean doGetSHFE()
    {
    	String url = makeurl("http://nufm.dfcfw.com/EM_Finance2014NumericApplication/JS.aspx?cb=jQuery112409097934162577812_1558007687045&type=CT&token=YOUR_API_TOKEN&sty=FC2UCO&js=({data:[(x)],recordsFiltered:(tot)})&cmd=C.SHFEOPTION&st=(Code)&sr=-1&p=1&ps=10000&_=1558007687072");
    	readWebInThread(url, tag_SHFE);
		return true;
    }
    
   
    
    boolean doGetDCE()
    {
    	String url = makeurl("http://nufm.dfcfw.com/EM_Finance2014NumericApplication/JS.aspx?cb=jQuery112409097934162577812_1558007687045&type=CT&token=YOUR_API_TOKEN&sty=FC2UCO&js=({data:[(x)],recordsFiltered:(tot)})&cmd=C.DCEOPTION&st=(Code)&sr=-1&p=1&ps=10000&_=1558007687072");
    			
    	readWebInThread(url, tag_DCE);
		return true;
    }
    
    boolean doGetCZCE()
    {
    	String url = makeurl("http://nufm.dfcfw.com/EM_Finance2014NumericApplication/JS.aspx?cb=jQuery112409097934162577812_1558007687045&type=CT&token=YOUR_API_TOKEN&sty=FC2UCO&js=({data:[(x)],recordsFiltered:(tot)})&cmd=C.CZCEOPTION&st=(Code)&sr=-1&p=1&ps=10000&_=1558007687072");
    			
    	readWebInThread(url, tag_CZCE);
		return true;
    }
    
    
    
    /**
     * Always false; this class does not parse single-quote strings.
     */
    @Override
    boolean parseStock(String s)
    {    	
    	return false;
  
    }    
    
    
	// 将字符串中的 \\uXXXX 转义还原为字符
	public static String ustr(String utfString){   
        
	   if(utfString==null) return null;   
	        
	   StringBuffer sb = new StringBuffer();   
	   int i = -1;   
	        
	   int sl = utfString.length();
	   for(i=0;i<sl;i++){
	      if(utfString.charAt(i)=='\\'){    
	    	  if(i<sl-5 && (utfString.charAt(i+1)=='u' || utfString.charAt(i+1)=='U')){
	    		  try{   
	              sb.append((char)Integer.parseInt(utfString.substring(i+2,i+6),16));   
	              i+=5;   
	    		  }catch(NumberFormatException nfe){   
	    			  sb.append(utfString.charAt(i));   
	    		  }   
	    	  }else{   
	    		  sb.append(utfString.charAt(i));   
	    	  }   
	       }else{   
	    	   sb.append(utfString.charAt(i));   
	       }  
	   }   
	        
	   return sb.toString();   
	}  
    
    
    /**
     * Does nothing if a WebView already exists; it is called on the main thread from the runnable
     * posted by readWebInThread.
     */
    public void initWebView()
    {
    	if(webView != null) return;
    	
		 webView = new WebView(g.getContext()); //初始化webview
		 WebSettings settings = webView.getSettings();//获取设置
		 // JavaScript must be on for the injected showSource call to run.
		 settings.setJavaScriptEnabled(true); //设置支持Javascript 
		 settings.setAllowFileAccess(true);
		 webView.setWebChromeClient(new WebChromeClient());  //光有这个还不足以启用js
		 settings.setDomStorageEnabled(true);
		 settings.setLoadWithOverviewMode(true);
		 settings.setDatabaseEnabled(true);
		 settings.setGeolocationEnabled(true);
		 if(g.getContext() != null)
		 { 
			 String path = g.getContext().getDir("database", 0).getPath(); 
			 settings.setDatabasePath(path);
			 settings.setGeolocationDatabasePath(path);
			 
			 path = g.getContext().getDir("cache", 0).getPath();
		 }
		 settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		 settings.setAllowFileAccess(true);
		 settings.setJavaScriptCanOpenWindowsAutomatically(true);
		 // The name "java_obj" must match the window.java_obj reference in the script injected by
		 // onPageFinished.
		 webView.addJavascriptInterface(new StockOption.InJavaScriptLocalObj(), "java_obj");

		 webView.setWebViewClient(new WebViewClient(){
		 @Override 
		 public void onPageFinished(WebView view, String url) {
	 		// Marks the start time that showSource uses for its elapsed-time log.
	 		mWebViewBeginTick = sa.GetTickCount();
			 sa.dbg("on PageFinish!!");
			 view.loadUrl("javascript:window.java_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);");
			 super.onPageFinished(view, url); 
			 }
		

		 @Override
		 public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		 {
			 super.onReceivedError(view, request, error);
			 
			 // Reports failure to onGetWeb and releases the waiting worker without data.
			 onGetWeb(null, mWebViewTag, false);
			 mWebViewState = 0; //web访问完成，失败
		 }
		 });
    }
		
	/**
	 * Created lazily on the main thread by initWebView and reused for every exchange fetch.
	 */
	WebView webView;

}
