package com.ralroren.mcsvr;

/**
 * The numbers in the comments equal the ordinals. Inserting or reordering constants shifts every
 * later value.
 */
public enum McvDateType
{
    dtNull, // 0
    dtEveryday, // 1 每天
    dtWeek15, // 2 周一至周五
    dtWeek6, // 3 周六
    dtWeek7, // 4 周日
    dtWeek1, // 5
    dtWeek2, // 6
    dtWeek3, // 7
    dtWeek4, // 8
    dtWeek5, // 9 周五
    dtDate, // 10 指定日期
    dtDateRange, // 11
    dtTimeRange // 12
}
