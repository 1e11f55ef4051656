/*
 * Keeps a table of rows, each a string key with one string value per column, and moves it between
 * a data service and other nodes. Columns come from setDataField, and mColCount bounds every
 * column index. On the head or an unsynced node, values are fetched from a StockInfo service, or
 * read straight from it for key-from and key-row types. Members fill rows only from sync packets.
 * Rows sit in both datalist (order) and maplist (lookup). The needrefresh and sendstate flags tie
 * together reading, fetching and sending, while update throttles the fetch and send passes to one
 * per 500 ms.
 */
package com.ralroren.mcsvr;

import java.util.ArrayList;
import java.util.HashMap;

public class McvListData {
	/**
	 * Caps a whole sync packet, header plus row data, in bytes; it sizes mSendBuf and also serves
	 * as the character limit when decoding.
	 */
	private static final int MAXLEN_SENDBUF = 1400;

	/**
	 * One column definition; setDataField overwrites col with the column's position, and name is
	 * the key used with the stock service and mColIndex.
	 */
	public static class TDataField {
		String name; // 原始字段名
		String rem; // 显示字段名
		String fmt; // 数据格式名
		short type;
		int maxlen;
		int col; //列号
		String demo; // 样例
	}

	/**
	 * One row; values[i] belongs to column i, and putValue pads the list with "" up to mColCount
	 * on the first write.
	 */
	public static class TListItem {
		String key;
		ArrayList<String> values = new ArrayList<>();
		byte datastate; // 是否拿到过数据 0-无 1-有
		long datatick; // 数据时间

		/**
		 * getValue sets 1 for stale or missing data and refresh sets 2; checkRefreshData fetches
		 * any nonzero row, and putValue resets it to 0.
		 */
		byte needrefresh; // 0-no 1-need 2-refresh
		/**
		 * putValue sets 1; checkSyncData1 sets 0 once the row is packed, or 2 when it will not
		 * send it.
		 */
		byte sendstate; // 0-no 1-needsend 2-nosend

		/**
		 * Counts the key length, each value length plus one, then one more plus one per value
		 * again: key "AB" with values "1","22" gives 2+2+3+1+2 = 10; copyToBuf compares this
		 * against the room left.
		 */
		int getRowStrLength() {
			if (key == null)
				return 0;
			int len = key.length();
			for (int i = 0; i < values.size(); i++) {
				len += values.get(i).length() + 1;
			}
			len += 1;
			len += values.size();
			return len;
		}
	}

	McvListBox parent = null;
	String name = "";
	ArrayList<TDataField> fieldlist = new ArrayList<>();
	ArrayList<String> mColNames = new ArrayList<>(); // 所有列名
	/**
	 * Maps a column name to its position; setColNames and setDataField rebuild it together with
	 * mColNames.
	 */
	HashMap<String, Integer> mColIndex = new HashMap<>();
	/**
	 * Set only by setDataField, so setColNames alone does not change it.
	 */
	int mColCount;
	long mLastUpdateTick;

	HashMap<String, TListItem> maplist = new HashMap<>(); // 所有行
	/**
	 * Holds the same TListItem objects as maplist, in insertion order; clear, addKey and putValue
	 * change both together.
	 */
	ArrayList<TListItem> datalist = new ArrayList<>();
	ArrayList<String> imagelist = new ArrayList<>(); // image
	HashMap<String, String> imagemap = new HashMap<>(); // image

	/**
	 * At 0 or below, getValue stops marking rows stale; the value is also passed to the service as
	 * its timeout and spaces key-from refreshes.
	 */
	int m_dataTimeoutMs = 600000; // 数据每条多长时间过期
	int m_para1;
	int m_para2;
	int m_getKeyMaxCount = 50; // 每次获取的key-count
	String m_para3;
	String m_dataType;
	String m_dataFrom;

	StockInfoType m_stocktype;

	/**
	 * Builder reused by every composite-key lookup, so its contents only last until the next call
	 * that uses it.
	 */
	StringBuilder tkey = new StringBuilder(100);
	/**
	 * Filled on members only, from keys seen in putValue, and read by getRowCount.
	 */
	HashMap<String, Integer> mFromRows = new HashMap<>(); // from -> rowcount
	/**
	 * 0 means no fetch yet, so the first key-from check fetches at once.
	 */
	long mLastGetFromTick = 0;

	public McvListData(McvListBox parent) {
		this.parent = parent;
	}

	void release() {
	}

	void clear() {
		datalist.clear();
		maplist.clear();
	}

	/**
	 * The column is checked before the lookup; an unknown key gives a null item and so "".
	 */
	String getValue(String key, int col) {
		if (col < 0 || col >= mColCount)
			return "";
		return getValue(findItem(key), col);
	}

	/**
	 * A column whose field name is "row" returns the 1-based row number. The head and unsynced
	 * nodes read key-from and key-row data straight from the service, and the head also stores
	 * each read so that it is queued for sync. Members rebuild the same key and read that stored
	 * copy.
	 */
	String getValue(int row, int col) {
		if (fieldlist.get(col).name.equals("row"))
			return String.valueOf(row + 1);
		if (g.isSyncNull() || g.ishead()) {
			if (isKeyFrom()) {
				StockInfo stock = g.getMcsvr().getStockService(m_stocktype);
				if (stock == null)
					return "";
				String ret = stock.getStockInfo(m_dataFrom, fieldlist.get(col).name, row);
				// Storing on the head sets sendstate 1, so checkSyncData sends the value to
				// members.
				if (g.ishead()) {
					tkey.setLength(0);
					tkey.append(m_dataFrom);
					tkey.append(row);
					putValue(tkey.toString(), col, ret);
				}
				return ret;
			} else if (isKeyRow()) {
				tkey.setLength(0);
				tkey.append(row);
				StockInfo stock = g.getMcsvr().getStockService(m_stocktype);
				if (stock == null)
					return "";
				String ret = stock.getStockInfo(tkey.toString(), fieldlist.get(col).name);
				if (g.ishead()) {
					putValue(tkey.toString(), col, ret);
				}
				return ret;
			}
		} else { // member
			// Source F and row 3 give key "F3", the same key the head stored it under.
			if (g.ismember() && isKeyFrom()) {
				tkey.setLength(0);
				tkey.append(m_dataFrom);
				tkey.append(row);
				return getValue(tkey.toString(), col);
			} else if (g.ismember() && isKeyRow()) {
				tkey.setLength(0);
				tkey.append(row);
				return getValue(tkey.toString(), col);
			}
		}

		// Other types index datalist by position.
		if (row < 0 || row >= datalist.size())
			return "";
		return getValue(datalist.get(row), col);
	}

	/**
	 * A column not yet filled marks the row for refresh. With a timeout set, rows never filled,
	 * rows flagged 2, or rows older than the timeout are marked too: with 600000 and a datatick
	 * 700000 ms back, needrefresh becomes 1. The possibly stale value is still returned.
	 */
	String getValue(TListItem item, int col) {
		if (item == null)
			return "";
		if (col >= item.values.size()) {
			item.needrefresh = 1;
			return "";
		}
		if (m_dataTimeoutMs > 0) {
			if (item.datastate == 0 || item.needrefresh == 2) {
				item.needrefresh = 1;
			} else if (sa.GetTickCount() - item.datatick > m_dataTimeoutMs) {
				item.needrefresh = 1;
			}
		}
		return item.values.get(col);
	}

	TListItem findItem(String key) {
		return maplist.get(key);
	}

	/**
	 * Members with key-row fall through to datalist.size, while key-from members use the count
	 * derived in putValue.
	 */
	int getRowCount() {
		if (g.isSyncNull() || g.ishead()) {
			if (isKeyFrom()) {
				StockInfo stock = g.getMcsvr().getStockService(m_stocktype);
				if (stock == null)
					return 0;
				return stock.getRowCount(m_dataFrom);
			} else if (isKeyRow()) {
				StockInfo stock = g.getMcsvr().getStockService(m_stocktype);
				if (stock == null)
					return 0;
				return stock.getRowCount();
			}
		}
		if (g.ismember() && isKeyFrom()) {
			Integer v = mFromRows.get(m_dataFrom);
			if (v == null)
				return 0;
			return v.intValue();
		}
		return datalist.size();
	}

	int getColCount() {
		return mColCount;
	}

	boolean isKeyRow() {
		return StockHelper.isKeyRow(m_stocktype);
	}

	boolean isKeyFrom() {
		return StockHelper.isKeyFrom(m_stocktype);
	}

	/**
	 * On members, column 0 of a key-from key is m_dataFrom followed by a row number. The largest
	 * number seen plus one becomes the row count. A suffix that is not a number is ignored.
	 */
	boolean putValue(String key, int col, String val) {
		if (col >= mColCount)
			return false;
		// With source F, key "F7" parses to 7, so the row count becomes 8 unless a larger one is
		// already stored.
		if (g.ismember() && isKeyFrom() && col == 0 && key.length() > m_dataFrom.length()) {
			try {
				int row = Integer.parseInt(key.substring(m_dataFrom.length())) + 1;
				Integer i = mFromRows.get(m_dataFrom);
				if (i == null) {
					mFromRows.put(m_dataFrom, row);
				} else {
					if (row > i)
						mFromRows.put(m_dataFrom, row);
				}
			} catch (Exception e) {
			}
		}
		// Locks datalist, the same lock checkSyncData1 holds, so rows are not changed while being
		// packed; other methods lock on this instead.
		synchronized (datalist) {
			TListItem oldrc = findItem(key);
			if (oldrc == null) {
				oldrc = new TListItem();
				oldrc.key = key;
				datalist.add(oldrc);
				maplist.put(key, oldrc);
			}
			if (oldrc.values.size() <= col) {
				for (int i = oldrc.values.size(); i < mColCount; i++)
					oldrc.values.add("");
			}
			oldrc.values.set(col, val);
			oldrc.datastate = 1;
			oldrc.datatick = sa.GetTickCount();
			oldrc.needrefresh = 0;
			oldrc.sendstate = 1;
		}
		return true;
	}

	/**
	 * Unknown column names return false without touching any row.
	 */
	boolean putValue(String key, String col, String val) {
		int i = getColIndex(col);
		if (i < 0)
			return false;
		return putValue(key, i, val);
	}

	String getColName(int col) {
		if (col >= 0 && col < mColNames.size())
			return mColNames.get(col);
		return null;
	}

	/**
	 * Replaces only the names and their index; fieldlist and mColCount keep their values.
	 */
	void setColNames(ArrayList<String> lst) {
		mColNames.clear();
		mColIndex.clear();
		for (int i = 0; i < lst.size(); i++) {
			mColNames.add(lst.get(i));
			mColIndex.put(lst.get(i), i);
		}
	}

	int getColIndex(String colname) {
		if (colname == null)
			return -1;
		Integer i = mColIndex.get(colname);
		if (i == null)
			return -1;
		return i.intValue();
	}

	/**
	 * Uses only the first field_count entries. Rows already stored keep their old values lists.
	 */
	void setDataField(TDataField[] dataField, int field_count) {
		synchronized (this) {
			fieldlist.clear();
			mColNames.clear();
			mColIndex.clear();
			for (int i = 0; i < field_count; i++) {
				dataField[i].col = i;
				fieldlist.add(dataField[i]);
				mColNames.add(dataField[i].name);
				mColIndex.put(dataField[i].name, i);
			}
			mColCount = fieldlist.size();
		}
	}

	/**
	 * A key already present is left as it is; the result is true either way.
	 */
	boolean addKey(String key) {
		TListItem item = findItem(key);
		if (item != null)
			return true;
		item = new TListItem();
		item.key = key;
		datalist.add(item);
		maplist.put(key, item);
		return true;
	}

	/**
	 * Duplicate keys collapse into the first occurrence's row.
	 */
	void initKeyList(ArrayList<String> keys) {
		synchronized (this) {
			clear();
			for (int i = 0; i < keys.size(); i++)
				addKey(keys.get(i));
		}
	}

	/**
	 * Fetching runs before syncing, so values stored during this pass are queued for the head's
	 * send in the same call.
	 */
	void update() { // 启动的get数据，
		long tnow = sa.GetTickCount();
		if (tnow - mLastUpdateTick < 500)
			return; // 500ms内update不处理数据了。
		mLastUpdateTick = tnow;
		if (!g.ismember()) // 成员如果为到数据，他应该不能去获取新数据，这里要小心
			checkRefreshData();
		if (g.ishead()) {
			checkSyncData();
		}
	}

	void onRefreshKey(ArrayList<String> lst) {
		if (lst.size() == 0)
			return;
		if (g.ismember())
			return; // 成员如果为到数据，他应该不能去获取新数据，这里要小心
		// For every key and every field, the service is asked for a value, and non-null results
		// are stored at the field's col; timeout and parameters are pushed to the service first.
		if ((g.isSyncNull() || g.ishead()) && this.m_stocktype != StockInfoType.emStockNull) {
			StockInfo stock = g.getMcsvr().getStockService(m_stocktype);
			if (stock == null)
				return;
			stock.setStockTimeout(m_dataTimeoutMs);
			stock.setDataPara(m_para1, m_para2, m_para3);
			String s;
			for (int i = 0; i < lst.size(); i++) {
				for (int j = 0; j < fieldlist.size(); j++) {
					s = stock.getStockInfo(lst.get(i), fieldlist.get(j).name);
					if (s != null)
						putValue(lst.get(i), fieldlist.get(j).col, s);
				}
			}
		}
	}

	void setDataMaxGetCount(int count) {
		m_getKeyMaxCount = count;
	}

	void setDataTimeoutMs(int timeoutms) {
		m_dataTimeoutMs = timeoutms;
	}

	void setDataPara(int iPara1, int iPara2, String strPara3) {
		m_para1 = iPara1;
		m_para2 = iPara2;
		m_para3 = strPara3;
	}

	/**
	 * The stock type is derived from this string and selects the key-from, key-row or per-key path
	 * everywhere else.
	 */
	void setDataSourceType(String srctype) { // 股票、
		m_dataType = srctype;
		m_stocktype = StockHelper.getStockType(m_dataType);
	}

	String getKey(int rowid) {
		if (rowid >= 0 && rowid < datalist.size()) {
			return datalist.get(rowid).key;
		}
		return "";
	}

	/**
	 * Reading column 0 through getValue is enough to mark the row stale.
	 */
	void refreshRow(int rowid) { // 刷新制定行
		if (rowid >= 0 && rowid < datalist.size()) {
			getValue(rowid, 0);
		}
	}

	/**
	 * Flag 2 is nonzero, so checkRefreshData picks these rows up; members only set the flags.
	 */
	void refresh() {
		for (int i = 0; i < datalist.size(); i++) {
			datalist.get(i).needrefresh = 2;
		}
		if (g.ismember())
			return;
		StockInfo stock = g.getMcsvr().getStockService(m_stocktype);
		if (stock != null) // 尝试刷新
			stock.refreshStock();
	}

	void setDataFromType(String from) {
		m_dataFrom = from;
	}

	/**
	 * Key-from refreshes its source at most once per timeout interval, and key-row refreshes on
	 * every call. Otherwise up to m_getKeyMaxCount flagged keys are fetched in list order: with
	 * 120 flagged and a limit of 50, the first 50 go now, and since fetched rows reset to 0 the
	 * rest come on later passes.
	 */
	void checkRefreshData() {
		if (isKeyFrom()) {
			long tnow = sa.GetTickCount();
			if (mLastGetFromTick != 0 && tnow - mLastGetFromTick < m_dataTimeoutMs)
				return;
			mLastGetFromTick = tnow;
			StockInfo stock = g.getMcsvr().getStockService(m_stocktype);
			if (stock != null) {
				stock.setStockTimeout(m_dataTimeoutMs);
				stock.setDataPara(m_para1, m_para2, m_para3);
				stock.refreshData(m_dataFrom);
			}
			return;
		} else if (isKeyRow()) {
			StockInfo stock = g.getMcsvr().getStockService(m_stocktype);
			if (stock != null) {
				stock.setStockTimeout(m_dataTimeoutMs);
				stock.setDataPara(m_para1, m_para2, m_para3);
				stock.refreshData();
			}
			return;
		}

		if (datalist != null) {
			ArrayList<String> lst = new ArrayList<>();
			synchronized (this) {
				int count = 0;
				for (int i = 0; i < datalist.size(); i++) {
					if (datalist.get(i).needrefresh != 0) {
						count++;
						lst.add(datalist.get(i).key);
						if (count >= m_getKeyMaxCount)
							break;
					}
				}
				onRefreshKey(lst);
			}
		}
	}

	// //////////////// w2listdata-syncdata
	private byte[] sbuf = new byte[1600];
	/**
	 * Created on the first pack and reused; its length() is the header size, which is kept out of
	 * the row data room.
	 */
	sync.TCM_SyncData mTCM_SyncData = null;
	byte[] mSendBuf = null;

	/**
	 * Writes each UTF-16 unit low byte first, cut to maxchar, then two zero bytes. "AB" at pos 0
	 * fills bytes 0 to 3, zeros at 4 and 5, and returns 6. Null or empty writes only the
	 * terminator and returns pos+2.
	 */
	int string2buf(String val, byte[] str, int pos, int maxchar) {
		int len = ((val != null) ? val.length() : 0);
		if (len > maxchar)
			len = maxchar;
		if (len <= 0) {
			str[pos + 0] = 0;
			str[pos + 1] = 0;
			pos = pos + len * 2;
		} else {
			for (int i = 0; i < len; i++) {
				char c = val.charAt(i);
				str[i * 2 + pos + 0] = (byte) ((c) & 0xff);
				str[i * 2 + pos + 1] = (byte) ((c >> 8) & 0xff);
			}
			pos += len * 2;
			str[pos + 0] = 0;
			str[pos + 1] = 0;
		}
		pos += 2;
		return pos;
	}

	/**
	 * The room is (maxpos-pos)/2-1 characters, so pos 0 and maxpos 1360 give 679. Returns -1
	 * before writing anything if the row estimate exceeds it, so no partial row is packed.
	 */
	int copyToBuf(TListItem pitem, byte[] buf, int pos, int maxpos) {
		if (pitem == null)
			return pos;
		int maxchar = (maxpos - pos) / 2 - 1;
		if (pitem.getRowStrLength() > maxchar)
			return -1;
		int npos = pos;
		npos = string2buf(pitem.key, buf, npos, maxchar);
		if (pitem.values.size() > 0) {
			for (int i = 0; i < pitem.values.size(); i++) {
				try {
					npos = string2buf(pitem.values.get(i), buf, npos, maxchar);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return npos;
	}

	// 把待发送的行同步出去，每次最多发送3包
	void checkSyncData() {
		// Sends up to three packets per update, stopping early once a pass packs nothing.
		for (int t = 0; t < 3; t++) {
			boolean b = checkSyncData1();
			if (!b)
				return;
		}
	}

	/**
	 * Rows whose value count is not mColCount are marked 2 and never sent. The first row that does
	 * not fit ends the packet and keeps sendstate 1, unless it cannot fit even an empty packet,
	 * which marks it 2. Returns false when nothing was packed, which
	 * stops checkSyncData.
	 */
	boolean checkSyncData1() {
		if (datalist == null)
			return false;
		if (mTCM_SyncData == null) {
			mTCM_SyncData = new sync.TCM_SyncData();
			parent.getSyncItem(mTCM_SyncData.syncitem);
		}
		mTCM_SyncData.length();
		int pos = 0, tlen = 0; // 消息头在sendSyncData里另行拼接
		synchronized (this.datalist) {
			for (int i = 0; i < this.datalist.size(); i++) {
				if (this.datalist.get(i).sendstate != 1)
					continue;
				// 该选项需要发送
				TListItem item = this.datalist.get(i);
				if ((item.values == null) || (item.values.size() != mColCount)) {
					item.sendstate = 2; // 错误的数据
					continue;
				}
				// The limit is reduced by the header size so that header and data together fit in
				// mSendBuf.
				int npos = copyToBuf(this.datalist.get(i), sbuf, pos, MAXLEN_SENDBUF - mTCM_SyncData.length());
				if (npos < 0) {
					if (pos == 0) {
						item.sendstate = 2;
						continue;
					}
					break; // 装不下了
				}
				// Packed rows drop to 0, so the next call continues with the rows still at 1.
				item.sendstate = 0; // 已装入发送缓冲
				pos = npos;
				tlen = npos;
			}
		}
		if (tlen <= 0)
			return false;
		this.sendSyncData(sbuf, tlen);
		return true;
	}

	/**
	 * The header is written at offset 0 and the payload right after it; head.len is the total, and
	 * n1 carries the low byte of the field count, which the receiver checks.
	 */
	void sendSyncData(byte[] buf, int len) {
		if (mSendBuf == null)
			mSendBuf = new byte[MAXLEN_SENDBUF];
		mTCM_SyncData.head.cmd = sync.CM_SyncData;
		mTCM_SyncData.datatype = 2;
		mTCM_SyncData.n1 = (byte) (this.fieldlist.size() & 0xff);
		int off = mTCM_SyncData.length();
		mTCM_SyncData.head.len = off + len;
		mTCM_SyncData.datalen = (short) len;
		mTCM_SyncData.no = 0;
		mTCM_SyncData.CopyToBuf_C(mSendBuf, 0);
		System.arraycopy(buf, 0, mSendBuf, off, len); // 拷贝数据
		sa.ps("d9:send syncdata no=%d datalen=%d", 0, len);
		g.getPlayer().senddata(mSendBuf, mTCM_SyncData.head.len);
	}

	/**
	 * Reads little-endian units until a zero unit, maxchar units, or the end of buf, and returns
	 * what was read; a value containing a zero unit therefore ends there, as string2buf's
	 * terminator does.
	 */
	public String ubuf2string(byte[] buf, int bufpos, int maxchar) { // unicode-buf
		if (maxchar <= 0)
			return "";
		char[] valbuf = new char[maxchar];
		int i, p_pos, c; // 占用内存是2*n+2
		for (i = 0; i < maxchar; i++) {
			p_pos = i * 2 + bufpos;
			if (p_pos < 0 || p_pos + 1 >= buf.length) {
				maxchar = i;
				break;
			}
			c = (buf[p_pos + 0] & 0xff);
			c = c + ((buf[p_pos + 1] & 0xff) << 8);
			valbuf[i] = (char) c;
			if (c == 0) {
				maxchar = i;
				break;
			}
		}
		return String.valueOf(valbuf, 0, maxchar);
	}

	/**
	 * Packets whose field-count byte differs from the local one are dropped. Data starts after the
	 * header and ends at datalen, bufsize or buf.length, whichever is first. Each row is a key
	 * then fcount values, and every string advances 2+2*length bytes, the inverse of string2buf.
	 */
	void onRecvSyncData(sync.TCM_SyncData syncdataclass, byte[] buf, int bufsize) {
		if (syncdataclass.n1 != (byte) (this.fieldlist.size() & 0xff))
			return;
		int fcount = syncdataclass.n1;
		int pos = syncdataclass.length();
		int ePos = Math.min(pos + syncdataclass.datalen, Math.min(bufsize, buf.length));
		String key, val;
		for (; pos < ePos;) {
			key = ubuf2string(buf, pos, MAXLEN_SENDBUF);
			pos += (2 + key.length() * 2);
			for (int i = 0; i < fcount; i++) {
				val = ubuf2string(buf, pos, MAXLEN_SENDBUF);
				pos += (2 + val.length() * 2);
				// On members this also updates mFromRows; the sendstate 1 it sets is only acted on
				// by the head, since update calls checkSyncData only there.
				putValue(key, i, val); // 更新所有列的数据
			}
		}
	}

	String findImage(String img) {
		return imagemap.get(img);
	}

	/**
	 * Returns the index of the first field whose rem matches, found through its name, or -1 when
	 * none matches.
	 */
	int getColIndexByRem(String rem) { // 查显示列名
		if (rem == null)
			return -1;
		for (int i = 0; i < fieldlist.size(); i++) {
			if (fieldlist.get(i).rem.equals(rem)) {
				return getColIndex(fieldlist.get(i).name);
			}
		}
		return -1;
	}

}
