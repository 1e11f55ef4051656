// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.aidl;

public enum EN_ATV_SYSTEM_STANDARD { E_0, E_1 }
