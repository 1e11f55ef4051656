// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.aidl;

public enum EN_SPDIF_OUT_MODE { E_0, E_1 }
