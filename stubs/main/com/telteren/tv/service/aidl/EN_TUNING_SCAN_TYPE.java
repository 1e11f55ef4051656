// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.aidl;

public enum EN_TUNING_SCAN_TYPE { E_SCAN_ATV }
