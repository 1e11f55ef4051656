/*
 * Names the kinds of market information as enum constants, starting with emStockNull.
 */
package com.ralroren.mcsvr;

public enum StockInfoType {
	emStockNull,
	emStock,
	emForex,
	emCjkxEvent,
	emCjkxKuaixun,
	emCjkxJingji,
	emCjkxJiaqi,
	emRank,
	emOption,
    emFund,
}
