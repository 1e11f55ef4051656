// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.aidl;

public enum EN_ThreeD_Video_LRVIEWSWITCH { E_0, E_1 }
