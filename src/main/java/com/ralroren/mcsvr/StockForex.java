/*
 * Handles currency-pair quotes. The request sends the pair list, and the JSON array reply is
 * matched to tracked items by its symbol field. getCodeName turns a six-letter pair into readable
 * names from g_fcname. The five column names are fixed on the first request, and the name column
 * is filled from the item's codename rather than from the reply.
 */
package com.ralroren.mcsvr;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockForex extends StockInfo {
    /**
     * Flat pairs of display name followed by code: each code sits at an odd index with its name
     * just before it.
     */
    static String g_fcname[]={
            "人民币", "CNY"
            , "美元", "USD"
            , "日元", "JPY"
            , "欧元", "EUR"
            , "英镑", "GBP"
            , "港元", "HKD"
            , "德国马克", "DEM"
            , "瑞士法郎", "CHF"
            , "法国法郎", "FRF"
            , "加拿大元", "CAD"
            , "菲律宾比索", "PHP"
            , "卢布", "SUR"
            , "新加坡元", "SGD"
            , "韩国元", "DRW"
            , "泰铢", "THB"
            , "爱尔兰镑", "LEP"
            , "意大利里拉", "IT"
            , "卢森堡法郎", "LUF"
            , "荷兰盾", "NLG"
            , "葡萄牙币", "PTE"
            , "西班牙币", "ESP"
            , "印尼盾", "IDR"
            , "马来吉特", "MYR"
            , "澳元", "AUD"
            , "奥地利先令", "ATS"
            , "芬兰马克", "FIM"
            , "比利时法郎", "BEF"
            , "新西兰元", "NZD"
            , "印度卢比", "INR"
            , "离岸人民币", "CNH"
            , "白银现货", "XAG"
            , "土耳其里拉", "TRY"
            , "墨西哥元", "MXN"
            , "挪威克朗", "NOK"
            , "盎司金子", "XAU"};
    public StockForex(String codes) {
        super(codes);
    }

    @Override
    public boolean getStockHttp(String codes) {
        htmstate=1;
        if(stock_names.size()==0){
            stock_names.add("symbol");
            stock_names.add("price");
            stock_names.add("bid");
            stock_names.add("ask");
            stock_names.add("name");
        }
        Map<String, String> querys = new HashMap<String, String>();
        // With null codes the request goes out without the pairs and token parameters.
        if(codes!=null){
            querys.put("pairs", codes);
            querys.put("token", appcode);

            sa.ps("get stock ：" + codes);
        }
        return doGetHttp("http://data.api51.cn", "/apis/forex/real", querys);
    }

    @Override
    boolean parseStock(String stocks) {
        if (stocks == null)
            return false;
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(stocks);
            // 处理已经获取数据的股票数据内容
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                // Reply entries whose symbol is not already tracked are skipped; no item is
                // created here.
                TStockItem sd3 = findStockInfo(item.getString("symbol"));
                if (sd3 == null)
                    continue;
                // 设置相应的股票值，这里原则上应当列表自动适应
                if (sd3.slist == null || sd3.slist.length != stock_names.size()) {
                    // Reallocated whenever the size differs from the column count; every cell is
                    // rewritten below either way.
                    sd3.slist = new String[stock_names.size()];
                }

                for (int j = 0; j < stock_names.size(); j++) {
                    if(stock_names.get(j).equals("name")){
                        sd3.slist[j]=sd3.codename;
                    }else
                        sd3.slist[j] = item.getString(stock_names.get(j));
                }
                sd3.datastate = 1;
                sd3.recvtick = sa.GetTickCount();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    String getCodeName(String code){
        if(code.length()!=6)
            return code;
        String s1,s2;
        int i;

        // Splits the code into base and quote halves; e.g. "USDCNY" gives "美元/人民币", while an
        // unknown half such as "XXX" stays as the raw code.
        s1=code.substring(0,3);
        s2=code.substring(3,6);
        // Stepping by two visits only the code entries at i+1, and the first match wins.
        for( i=0;i<g_fcname.length-1;i+=2){
            if(g_fcname[i+1].equals(s1)){
                s1=g_fcname[i];
                break;
            }
        }
        for( i=0;i<g_fcname.length-1;i+=2){
            if(g_fcname[i+1].equals(s2)){
                s2=g_fcname[i];
                break;
            }
        }
        return s1+"/"+s2;
    }

}
