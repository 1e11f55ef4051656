/*
 * Classifies data-source type strings into StockInfoType values and groups those values for
 * callers.
 */
package com.ralroren.mcsvr;

public class StockHelper {
    public static StockInfoType getStockType(String codeType){
        // "StockJJ" must be tested before "Stock", since any "StockJJ" string also starts with
        // "Stock"; it maps to emFund, as does the exact string "fund". Unmatched strings give
        // emStockNull.
        if(codeType.startsWith("StockJJ")){
            return StockInfoType.emFund;
        }else if(codeType.startsWith("Stock")) {
            return StockInfoType.emStock;
        }else if(codeType.equals("FC")) {
            return StockInfoType.emForex;
        }
        else if(codeType.equals("cjkx_event")) {
            return StockInfoType.emCjkxEvent;
        }
        else if(codeType.equals("cjkx_kuaixun")) {
            return StockInfoType.emCjkxKuaixun;
        }
        else if(codeType.equals("cjkx_jingji")) {
            return StockInfoType.emCjkxJingji;
        }
        else if(codeType.equals("cjkx_jiaqi")) {
            return StockInfoType.emCjkxJiaqi;
        }
        else if(codeType.equals("rank")) {
            return StockInfoType.emRank;
        }
        else if(codeType.equals("option")) {
            return StockInfoType.emOption;
        }
        else if(codeType.equals("fund")) {
            return StockInfoType.emFund;
        }
        return StockInfoType.emStockNull;
    }
    public static boolean isKeyRow(StockInfoType codeType){
        // True for the four cjkx types plus emRank and emOption.
        return codeType==StockInfoType.emCjkxEvent ||
                codeType==StockInfoType.emCjkxKuaixun ||
                codeType==StockInfoType.emCjkxJingji ||
                codeType==StockInfoType.emCjkxJiaqi ||
                codeType==StockInfoType.emRank ||
                codeType==StockInfoType.emOption;
    }
    public static boolean isKeyFrom(StockInfoType codeType){
        // A subset of isKeyRow: only emRank and emOption.
        return codeType==StockInfoType.emRank || codeType==StockInfoType.emOption;
    }
    public static String getDataSourceTypeNameLevel1(String sourceType) {
        // Any "Stock" or "stock" prefix gives "stock", "FC" and "frex" both give "frex", and
        // anything else is returned unchanged; e.g. "StockJJ" gives "stock".
        if (sourceType.startsWith("Stock") || sourceType.startsWith("stock")) {
            return "stock";
        } else if (sourceType.equals("FC") || sourceType.equals("frex")) {
            return "frex";

        }
        return sourceType;
    }

}
