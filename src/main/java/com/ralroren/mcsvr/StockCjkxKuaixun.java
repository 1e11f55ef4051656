/*
 * Fetches the list from the fixed /kuaixun/newest endpoint and stores each entry's datetime and
 * content as a two-column row. Each row is keyed by its position in the reply, reusing the
 * parent's row handling but with fixed columns.
 */
package com.ralroren.mcsvr;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockCjkxKuaixun extends StockCjkx {
    public StockCjkxKuaixun(String codes) {
        super(codes);
    }

    @Override
    public boolean getStockHttp(String stocks) {
        Date d=new Date();

        // The requested codes are ignored and the query map is empty, so every call fetches the
        // same list.
        return doGetHttp("http://api.cj.le61.cn", "/kuaixun/newest", new HashMap<String, String>());
    }




    @Override
    boolean parseStock(String data) {
        if (data == null)
            return false;
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(data);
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
                // Columns are fixed to datetime and content rather than taken from the reply, so
                // other fields in each object are dropped.
                if (stock_names.size() == 0) {
                    stock_names.add("datetime");
                    stock_names.add("content");
                }
                if (item.slist == null || item.slist.length < stock_names.size())
                    item.slist = new String[stock_names.size()];
                for (int k = 0; k < stock_names.size(); k++) {
                    // With org.json, getString throws when a key is missing, which ends the whole
                    // parse with false after clearData has already run.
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
