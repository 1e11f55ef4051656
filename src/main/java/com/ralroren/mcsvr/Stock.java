/*
 * Adapts the shared quote fetcher to a service that wants exchange-suffixed codes. Requested codes
 * are rewritten to that service's suffixes, and the request asks for a fixed field list. The JSON
 * reply is then unpacked into each tracked item's slist in field order. getStdCode uses the
 * instance StringBuilder sb as scratch, so its result must be taken before the next call.
 */
package com.ralroren.mcsvr;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Stock extends StockInfo {
    /**
     * Parallel tables: the suffix at index i in scode1 is replaced by the one at the same index in
     * scode2, so both arrays must keep the same length and order.
     */
    static String[] scode1 = {".HK", ".SH", ".SZ", ".N", ".O", ".A"};
    static String[] scode2 = {".HKEX", ".SS", ".SZ", ".NYSE", ".NASD", ".AMEX"};

    public Stock(String codes) {
        super(codes);
    }


    @Override
    public boolean getStockHttp(String stocks) {
        htmstate = 1;
        stocks = getStdCode(stocks);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "APPCODE " + appcode);
        Map<String, String> querys = new HashMap<String, String>();
        querys.put("fields", "prod_code,prod_name,open_px,preclose_px,last_px,high_px,low_px,px_change,px_change_rate,turnover_volume,turnover_value");
        querys.put("token", appcode);
        // Only the first request fills the column names from the field list, so slist column k
        // lines up with the k-th field; later calls keep the existing list.
        if (stock_names.size() == 0) {
            String[] names = querys.get("fields").split(",");
            for (int i = 0; i < names.length; i++) {
                stock_names.add(names[i]);
            }
        }

        querys.put("prod_code", stocks);
        sa.ps("get stock ：" + stocks);
        return doGetHttp("http://data.api51.cn", "/apis/integration/real/", querys);
    }

    @Override
    public String getStockInfo(String code, String codename, int op) {
        code = getStdCode(code);
        return super.getStockInfo(code, codename, op);
    }


    public String getStdCode(String scode) {
        int if1 = scode.indexOf(',');
        if (if1 < 0)
            return getStdCode1(scode);
        sb.setLength(0);
        String t;
        int i1 = 0;
        // The loop runs one past the end so the last segment is flushed; e.g. "00700.HK,600000.SH"
        // yields "00700.HKEX,600000.SS".
        for (int i = 0; i <= scode.length(); i++) {
            if (i == scode.length() || scode.charAt(i) == ',') {
                t = scode.substring(i1, i);
                t = getStdCode1(t);
                sb.append(t);
                if (i != scode.length())
                    sb.append(',');
                i1 = i + 1;
            }
        }
        return sb.toString();
    }

    public String getStdCode1(String scode) {
        // The first matching suffix wins, and a code with no known suffix is returned unchanged.
        for (int i = 0; i < scode1.length; i++) {
            if (scode.endsWith(scode1[i])) {
                return scode.substring(0, scode.length() - scode1[i].length()) + scode2[i];
            }
        }
        return scode;
    }


    @Override
    boolean parseStock(String stocks) {
        if (stocks == null)
            return false;
        if (stocks.equals("null") || stocks.equals("(null")) {
            sa.ps("ERR RECV SROCK NULL");
            return false;
        }

        try {
            JSONObject js1 = new JSONObject(stocks);
            js1 = js1.getJSONObject("data");
            if (js1 == null) {
                return false;
            }
            // Each key under snapshot is a code, and its value is an array copied cell by cell
            // into that item's slist; codes not already tracked are skipped.
            js1 = js1.getJSONObject("snapshot");

            for(int i=0;i<js1.names().length();i++){
                String key=js1.names().getString(i);
                TStockItem item = findStockInfo(key);
                if (item == null)
                    continue;
                JSONArray arr=js1.getJSONArray(key);
                if(arr==null){
                    continue;
                }
                // slist is reallocated only when its length differs from the array, so a
                // same-sized array is overwritten in place.
                if (item.slist == null || item.slist.length != arr.length()) {
                    item.slist = new String[arr.length()];
                }
                for(int j=0;j<arr.length();j++){
                    item.slist[j]=arr.getString(j);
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


    StringBuilder sb = new StringBuilder(2000);


}
