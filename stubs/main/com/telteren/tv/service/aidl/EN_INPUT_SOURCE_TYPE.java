// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.aidl;

public enum EN_INPUT_SOURCE_TYPE { E_INPUT_SOURCE_ATV, E_INPUT_SOURCE_NUM }
