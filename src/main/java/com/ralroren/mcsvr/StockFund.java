/*
 * Fetches quotes for .SH and .SZ codes from the hq.sinajs.cn list endpoint with its own HTTP GET.
 * Codes are first rewritten to prefixed form, e.g. "600516.SH" becomes "sh600516". The reply's
 * "var hq_str_<code>=" statements are split out, and putrow copies each statement's
 * comma-separated fields into slist, computing change and change rate locally. doGetHttp records
 * progress in htmstate and clears mInSearch under the object's lock on each exit.
 */
package com.ralroren.mcsvr;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class StockFund extends Stock {

    public StockFund(String codes){
        super(codes);
    }

    @Override
    public String getStdCode(String scode) {
        // Input without any '.' passes through unchanged, so already-prefixed codes such as
        // "sh600516" are not rewritten.
        int if2 = scode.indexOf('.');
        if (if2 < 0)
            return scode;
        int if1 = scode.indexOf(',');
        if (if1 < 0)
            return getStdCode1(scode);
        sb.setLength(0);
        String t;
        int i1 = 0;
        for (int i = 0; i <= scode.length(); i++) {
            if (i == scode.length() || scode.charAt(i) == ',') {
                t = scode.substring(i1, i);
                t = getStdCode1(t);
                // One code with an unsupported suffix makes the whole list null, which
                // getStockHttp treats as failure.
                if(t==null)
                    return null;
                sb.append(t);
                if (i != scode.length())
                    sb.append(',');
                i1 = i + 1;
            }
        }
        return sb.toString();
    }

    @Override
    public String getStdCode1(String codes) {
        String s;
        // Keeps the first six characters, so "600516.SH" gives "sh600516"; any other suffix gives
        // null.
        if(codes.endsWith(".SH"))
            s="sh"+codes.substring(0,6);
        else if(codes.endsWith(".SZ"))
            s="sz"+codes.substring(0,6);
        else
            return null;
        return s;
    }

    @Override
    public boolean getStockHttp(String stocks) {
        htmstate=1;
        stocks = getStdCode(stocks);
        if(stocks==null)
            return false;
        Map<String, String> querys = new HashMap<String, String>();
        querys.put("fields", "prod_code,prod_name,open_px,preclose_px,last_px,high_px,low_px,px_change,px_change_rate,turnover_volume,turnover_value,");
        // String.split drops the trailing empty entry after the final comma, leaving eleven column
        // names that putrow fills by index 0 to 10.
        if (stock_names.size() == 0) {
            String[] names = querys.get("fields").split(",");
            for (int i = 0; i < names.length; i++) {
                stock_names.add(names[i]);
            }
        }

        // http://hq.sinajs.cn/list=sh600516,sh600582
        return doGetHttp("http://hq.sinajs.cn/list" + "=" + stocks);
    }

    String getOldCode(String codes){
        String s;
        if(codes.startsWith("sh"))
            s=codes.substring(2)+".SH";
        else if(codes.startsWith("sz"))
            s=codes.substring(2)+".SZ";
        else
            return null;
        return s ;
    }

    @Override
    boolean parseStock(String stocks) {
        if (stocks == null)
            return false;
        // Each ';'-separated statement holds one code; statements without the "var hq_str_" marker
        // are skipped.
        String[] sa=stocks.split(";");
        for(int it=0;it<sa.length;it++){
            String st=sa[it];
            int i=st.indexOf("var hq_str_");
            if(i<0)
                continue;
            // 11 is the length of "var hq_str_", so the code runs from there up to '='. The value
            // starts two characters after '=', skipping it and the opening quote.
            int start=i+11;
            i=st.indexOf('=');
            String scode=null;
            if(i>=0) {
                scode=st.substring(start,i);
                if(scode!=null)
                    putrow(scode,st.substring(i+2,st.length()));
            }

        }

        return true;
    }

    void putrow(String sco, String dt){
        TStockItem sd3 = findStockInfo(sco);
        if (sd3 == null)
            sd3=newStockInfo(sco);
        if(sd3==null)
            return;
        // 设置相应的股票值，这里原则上应当列表自动适应
        if (sd3.slist == null || sd3.slist.length != stock_names.size()) {
            // A fresh row is pre-filled with empty strings so that cells not set below are never
            // null.
            sd3.slist = new String[stock_names.size()];
            for(int j=0;j<sd3.slist.length;j++)
                sd3.slist[j]="";
        }

        String[] sa=dt.split(",");
        if(sa==null || sa.length<9)
            return;

        // An eight-character code such as "sh600516" is stored without its prefix, as "600516".
        if(sco.length()==8){
            sd3.slist[0] = sco.substring(2);
        }else
            sd3.slist[0] = sco;
        sd3.slist[1] = sa[0];
        sd3.slist[2] = sa[1];
        sd3.slist[3] = sa[2];
        sd3.slist[4] = sa[3];
        sd3.slist[5] = sa[4];
        sd3.slist[6] = sa[5];
        // Under the column order, slist[3] is preclose_px and slist[4] is last_px; e.g. 10.00 and
        // 10.50 give change "0.50" and rate "0.0500". The sa class is named in full because the
        // local array sa hides it.
        double d0=com.ralroren.mcsvr.sa.s2d(sd3.slist[3]);
        double d = com.ralroren.mcsvr.sa.s2d(sd3.slist[4])-d0;
        sd3.slist[7] = String.format("%.2f",d);
        sd3.slist[8] = String.format("%.4f", d / d0);
        sd3.slist[9] = sa[8];
        sd3.slist[10] = sa[9];
        sd3.recvtick = com.ralroren.mcsvr.sa.GetTickCount();
        sd3.datastate = 1;
    }

    @Override
    public boolean doGetHttp(String url) {
        boolean ret = true;

        htmstate=1;
        // https URLs are rejected.
        if(url.startsWith("https")) {
            sa.dbg("not https !!!");
            htmstate = 4;
            synchronized(this){
                mInSearch = false;
            }
            return false;
        }
        Map<String, String> httpHead= new HashMap<>();
        httpHead.put("Referer","https://finance.sina.com.cn/");
        // 创建HttpClient
        HttpClient httpClient = new DefaultHttpClient();
        try {

            HttpGet request = new HttpGet(url);

            for (Map.Entry<String, String> e : httpHead.entrySet()) {
                request.addHeader(e.getKey(), e.getValue());
            }
            HttpResponse response = httpClient.execute(request);

            // response.getEntity()包含响应中的实体分类
            HttpEntity entity = response.getEntity();
            // htmstate ends as 2 when parsing succeeds, 5 when it fails, and 4 on an exception or
            // a rejected URL; only 2 makes the method return true.
            if (parseStock(EntityUtils.toString(entity))) {
                sa.ps("GET Stock OK !!!!");
                htmstate = 2;
            } else {
                sa.ps("GET Stock Fail 3!!!!");
                htmstate = 5;
            }
        } catch (Exception e) {
            sa.ps("Get Stock Error!!!!");
            e.printStackTrace();
            htmstate = 4;

        } finally {
            // A new client is built per call, so its connection manager is shut down whether or
            // not the request threw.
            httpClient.getConnectionManager().shutdown();
        }
        synchronized(this){
            mInSearch = false;
        }
        return (htmstate==2) && ret;
    }

    StringBuilder sb=new StringBuilder(2000);
}
