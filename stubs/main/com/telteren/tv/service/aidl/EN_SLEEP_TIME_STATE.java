// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.aidl;

public enum EN_SLEEP_TIME_STATE { E_0, STATE_SLEEP_TOTAL }
