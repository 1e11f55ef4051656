// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.aidl;

public enum EN_TIME_ON_TIME_SOURCE { E_0, EN_Time_OnTimer_Source_NUM }
