/*
 * Keeps an in-memory quote cache keyed by code and fills it from a background polling thread.
 * getStockInfo reads cached values by key name, creates items for unseen codes and marks stale
 * ones for refresh, then sets m_needrefresh. The listener thread calls refreshStock at most once a
 * second and only while no request is running (htmstate not 1). refreshStock serves queued search
 * codes one at a time, or otherwise joins codes needing refresh with commas and passes them to
 * getStockHttp. The doGetHttp variants fetch a URL, hand the body to parseStock and record the
 * outcome in htmstate, while the shared lists and flags are guarded by synchronized(this).
 */
package com.ralroren.mcsvr;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StockInfo {

	private IMcSvrActivity mcsvr = null;
	/**
	 * 0 means not started, 1 means the listener thread is running and 4 means closed; getStockInfo
	 * returns null at 4 and calls start at 0.
	 */
	int m_init = 0;
	boolean m_needrefresh = false;
	int m_timeoutMs = 30000;
	String appcode = "";
	/**
	 * 1 while a request runs, 2 when parseStock accepted the body, 4 on an exception or a refused
	 * https URL, and 5 when parseStock rejected the body.
	 */
	int htmstate = 0;
	/**
	 * Upper bound on the comma-joined code string that refreshStock builds for one request.
	 */
	final static int MAX_CODELEN = 800;
	protected boolean m_isAutoNewItem = true;  //查询不存在的代码时是否自动新增行情项
	int m_para1;  //扩展行情查询参数1，子类自行使用
	int m_para2;  //扩展行情查询参数2，子类自行使用
	String m_para3;  //扩展行情查询参数3，子类自行使用

	//返回值名称，按名称在slist中取下标
	ArrayList<String> stock_names = new ArrayList<String>();

	public StockInfo(String code) {
		appcode = code;
	}

	//子类需实现的方法

	//初始化代码名称
	String getCodeName(String code) {
		return "";
	}

	//初始扩展数据
	public boolean InitPlugIn(Context context,ClassLoader cld) {
		return true;
	}
	
	//创建获取行情的http对象，定时后台获取
	public boolean getStockHttp(String code) {
		return false;
	}

	//解析行情，转成指定格式放到内存
	boolean parseStock(String df) {
		return false;
	}

	//是否刷新自身对象（子类重写)
	boolean onRefreshSelf()	{
		return false;
	}

	//获取最小刷新行情的时间（子类重写)
	int getMinTimeOutMs() {
		return 10000;
	}


	//股票保存，股票数对像
	class TStockItem {
		String code = "";
		int state;
		int datastate;		//0:没有行情数据, 1:有行情数据，2:正在获取行情数据
		String[] slist = null;
		String codename = "";

	    long gettick;  //查询数据请求的时间（会过滤时间）
		long recvtick; //收到服务器返回的时间
		boolean needrefresh;//有新的代码加入要刷新，也可以手动设为true刷新
	}

	//可须扩展行情可保存参数
	void setDataPara(int _Para1,int _Para2,String _Para3) {
		m_para1 = _Para1;
		m_para2 = _Para2;
		m_para3 = _Para3;
	}


	TStockItem findStockInfo(String code) {
		synchronized(this) {
			return m_stockmap.get(code);
		}
	}

	/**
	 * Linear search; the position must match the order of values in each item's slist, and -1 for
	 * an unknown name makes getStockInfo return null.
	 */
	int getStockDataIndex(String name) {
		for (int i = 0; i<stock_names.size(); i++) {
			if (stock_names.get(i).equals(name)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns null when the object is null, the key is missing or JSON null, or getString throws.
	 */
	String getNodeString(JSONObject result, String key) {
		String df = null;

		if (result != null && result.isNull(key) == false) {
			try {
				df = result.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return df;
	}

	public String getStockInfo(String code, String keyname) {
		return getStockInfo(code,keyname,-1);
	}

	// keyname 查询的结果的关键词, 如最新价,涨幅
	public String getStockInfo(String code, String keyname,int dotype) {
		if (m_init == 4)
			return null;
		if ((appcode == null) || (appcode.length() == 0))
			return null;
		if ((code == null) || (code.length() == 0))
			return null;
		if ((code.indexOf(',') >= 0) || (code.length() > 30))
			return null;

		if (m_init == 0)
			this.start();

		String df = null;
		TStockItem item = this.findStockInfo(code);
		if (item == null)
		{
			if (m_isAutoNewItem)
			  item = this.newStockInfo(code);
		}
		else
		{
			if (item.datastate == 1) {
				int index = this.getStockDataIndex(keyname);
				if (item.slist != null) {
					if ((index >= 0) && (index < item.slist.length))
						df = item.slist[index];
				}
			}

			long tk = sa.GetTickCount();
			if ((item.gettick == 0) || (tk - item.gettick) > getTimeOutMs()) {
				item.gettick = tk;
				item.needrefresh = true;
			}
	   }
		
		m_needrefresh = true;

		return df;
	}

	public int getRowCount(String keyname) {
		return 0;
	}

	// 先处理搜索队列，否则把需要刷新的代码用逗号拼接后请求
	void refreshStock()	{
		if (m_init == 0) 
			return;

		synchronized(this)	{
			// Search codes take priority, one per call, with none while a search is in flight and
			// none within 500 ms of m_lastRefreshTick.
			if (m_searchlist.size() > 0) {
				if (mInSearch)
					return;
			    long tk = sa.GetTickCount();
				if ((m_lastRefreshTick != 0) && (tk - m_lastRefreshTick) <= 500) {	
					return;
				}
				mInSearch = true;
				getStockHttp(m_searchlist.get(0));
				m_searchlist.remove(0);
				return;
			}
		    
			m_needrefresh = false;
			sa.dbg("set needrefresh false");

			if (onRefreshSelf())
				return;

			// Without automatic items, one request with a null code is sent per timeout period.
			if (!m_isAutoNewItem)
			{
				long tk = sa.GetTickCount();
				if ((m_lastRefreshTick == 0) || (tk - m_lastRefreshTick) > getTimeOutMs())
				{
					m_lastRefreshTick = tk;
					getStockHttp(null);
				}
				return;
			}
			
			StringBuilder sbrequest = new StringBuilder(MAX_CODELEN);
		    
			int caplen = 0;
			for (int i = 0; i < m_stock.size(); i++) {
				TStockItem item = m_stock.get(i);

				if (item.needrefresh) {
					// caplen counts the codes plus their trailing commas. For "600000" then
					// "000001" the first gives newsz 6 and caplen 7, the second newsz 13 and
					// caplen 14. The loop stops at the first code that would reach 800, and later
					// items keep needrefresh for the next round.
					int newsz = item.code.length() + caplen;
					if (newsz >= MAX_CODELEN) {
						break;
					}
					
					item.needrefresh = false;
					// Only items without data become 2, so an item that already has data keeps
					// serving cached values during the refresh.
					if (item.datastate == 0)
					  item.datastate = 2;
					item.gettick = sa.GetTickCount();
					
					sbrequest.append(item.code);
					sbrequest.append(',');
					
					caplen = newsz + 1;
				}
			}
			
			if (caplen > 1) {
				// Drops the trailing comma, so the example string becomes 13 chars.
				sbrequest.setLength(caplen - 1);
				getStockHttp(sbrequest.toString());
			} else {
				m_needrefresh = false;
			}
		}
	}

	/**
	 * Get请求，返回内容交给parseStock解析
	 *
	 * @param urlStr
	 * @param callSymbol
	 * @param paramsMap
	 */
	public boolean doGetHttp(String urlStr, String callSymbol, Map<String, String> paramsMap) {
		htmstate = 1;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "APPCODE " + appcode);
		HttpResponse response = null;
		try {
			response = HttpUtils.doGet(urlStr, callSymbol, "GET", headers, paramsMap);

			HttpEntity entity = response.getEntity();
			String result = EntityUtils.toString(entity);


			if (parseStock(result)) {
				htmstate = 2;
				sa.ps("GET Stock OK !!!!");
			} else {
				htmstate = 5;
				sa.ps("GET Stock Fail 3!!!!");
			}

		} catch (Exception e) {
			htmstate = 4;
			sa.ps("Get Stock Error!!!!");
			e.printStackTrace();
		}
		
		synchronized(this)	{
		  mInSearch = false;
		}

		return htmstate == 2 ? true : false;
	}
	
	public boolean doGetHttp(String urlStr) {
		htmstate = 1;
		// URLs starting with "https" are refused before any connection is made.
		if (urlStr.startsWith("https")) {
			sa.dbg("not https !!!");
			htmstate = 4;
			synchronized(this)	{
			  mInSearch = false;
			}
			return false;
		}
		HttpClient httpClient = null;
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "APPCODE " + appcode);
		try
		{

		// A new client is built for each call, and its connection manager is shut down after the
		// request.
		httpClient = new DefaultHttpClient();

		HttpUriRequest request  = new HttpGet(urlStr);

		HttpResponse response = httpClient.execute(request);

			HttpEntity entity = response.getEntity();
			String result = EntityUtils.toString(entity);


			if (parseStock(result)) {
				htmstate = 2;
				sa.ps("GET Stock OK !!!!");
			} else {
				htmstate = 5;
				sa.ps("GET Stock Fail 3!!!!");
			}

		} catch (Exception e) {
			htmstate = 4;
			sa.ps("Get Stock Error!!!!");
			e.printStackTrace();
		}
		


		if (httpClient != null)
			httpClient.getConnectionManager().shutdown();

		synchronized(this)	{
		  mInSearch = false;
		}

		return htmstate == 2 ? true : false;
	}

	public void setStockTimeout(int timeoutms) {
		// Clamps to the minimum; for example, 5000 with the default minimum of 10000 becomes
		// 10000.
		if (timeoutms < getMinTimeOutMs())
			m_timeoutMs = getMinTimeOutMs();
		else
		  m_timeoutMs = timeoutms;
	}

	public int getStockState() {
		return htmstate;
	}

	/**
	 * The thread loop ends at its next check, within about 30 ms, and getStockInfo then returns
	 * null.
	 */
	public void closeStock() {
		mIsStop = true;
		m_init = 4;
	}

	void clearData() {
		synchronized(this)	{
		   m_stock.clear();
		   m_stockmap.clear();
		}
	}

	TStockItem newStockInfo(String code) {
		TStockItem item = new TStockItem();
		item.code = code;
		// Setting gettick to now stops getStockInfo from re-marking the item before the timeout,
		// and needrefresh puts it in the next batch.
		item.gettick = sa.GetTickCount();
		item.needrefresh = true;
		item.codename = getCodeName(item.code);

		synchronized (this) {
			m_stockmap.put(item.code, item);
			m_stock.add(item);
		}
		
		return item;
	}

	public int getRowCount() {
		return m_stock.size();
	}

	public void refreshData() {
		refreshData(null);
	}

	/**
	 * A non-empty symbol is queued as a search, and a refresh is flagged in either case.
	 */
	public void refreshData(String symbol) {
		if (symbol != null) {
			if (symbol.length() > 0) {
				addSearchCode(symbol);
			}
		}

		synchronized (this) {
			m_needrefresh = true;
		}
	}

	boolean mIsStop = false;
	long lastRefreshTick = 0;
	class StockListenThread extends Thread {
		@Override
		public void run() {
			// Polls every 30 ms and resets m_init to 0 when stopped.
			while (!mIsStop) {
				if (htmstate != 1) {
					if (m_needrefresh)	{
						long tk = sa.GetTickCount();
						if ((tk - lastRefreshTick) > 1000) {
							lastRefreshTick = tk;
							refreshStock();
						}
					}
				}
				
				try {
					Thread.sleep(30);//30毫秒检测一次
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			m_init = 0;
		}
	}

	StockListenThread mStockListenThread = null;

	public boolean start() {
		// Calls after the first do nothing while the thread is running.
		if (m_init == 0) {
			m_init = 1;
			mIsStop = false;
			mStockListenThread = new StockListenThread();
			mStockListenThread.start();
		}
		return true;
	}

	long m_lastRefreshTick = 0;
	int getTimeOutMs() {
		if (m_timeoutMs >= getMinTimeOutMs())
			return m_timeoutMs;
		return getMinTimeOutMs();
	}

	ArrayList<String> m_searchlist = new ArrayList<String>();
	boolean mInSearch = false;
	/**
	 * A code already queued is rejected with false, so repeated searches for one symbol queue it
	 * once.
	 */
	boolean addSearchCode(String code) {
		if ((code == null) || code.length() == 0)
			return false;

		synchronized(this)	{
		for (int i=0; i<m_searchlist.size(); i++)
		{
			if (m_searchlist.get(i).equals(code))
				return false;
		}
        sa.ps("add search:"+code);
		m_searchlist.add(code);
		}
		return true;
	}
	
	/**
	 * The same items are held in a map for lookup and in a list for ordered batching, and
	 * clearData empties both.
	 */
	HashMap<String, TStockItem> m_stockmap = new HashMap<String, TStockItem>();
	ArrayList<TStockItem> m_stock = new ArrayList<TStockItem>();
}
