// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.aidl;

public class ST_OnTime_TVDes {
    public EN_TIME_ON_TIME_SOURCE enTVSrc;
}
