/*
 * Parses a JSON array of rows into items keyed by row position ("0", "1", ...), creating items as
 * needed. When no column names are set yet, it takes them from the first row's keys.
 */
package com.ralroren.mcsvr;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockCjkx extends StockInfo {
    public StockCjkx(String codes) {
        super(codes);
        // 3600*6*1000 ms is 21,600,000 ms, or six hours.
        m_timeoutMs = 3600*6*1000;
        m_isAutoNewItem=false;
    }

    @Override
    boolean parseStock(String data) {
        if (data == null)
            return false;
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(data);
            // clearData is reached only after the text parses as an array, so a malformed reply
            // never clears the previous rows.
            clearData();
            for (int i = 0; i < jsonArray.length(); i++) {
                String index=""+i;
                TStockItem item = findStockInfo(index);
                if (item == null) {// 如果显示的名称未定位，则放入到显示对象列表中
                    item = newStockInfo(index);
                }
                if (item == null)
                    continue;
                JSONObject jsd = jsonArray.getJSONObject(i);
                if (stock_names.size() == 0) {
                    for (int k = 0; k < jsd.names().length(); k++) {
                        stock_names.add(jsd.names().getString(k));
                    }
                }
                // slist is replaced only when it is shorter than the column list, so an existing
                // longer array is reused.
                if (item.slist == null || item.slist.length < stock_names.size())
                    item.slist = new String[stock_names.size()];
                for (int k = 0; k < stock_names.size(); k++) {
                    String t = jsd.getString(stock_names.get(k));
                    if (t == null) {
                        item.slist[k] = "";
                    } else
                        item.slist[k] = t;
                }
                item.datastate = 1;
                item.recvtick = sa.GetTickCount();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


}
