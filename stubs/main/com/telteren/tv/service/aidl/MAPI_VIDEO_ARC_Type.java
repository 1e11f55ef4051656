// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.aidl;

public enum MAPI_VIDEO_ARC_Type { E_0, E_AR_MAX }
