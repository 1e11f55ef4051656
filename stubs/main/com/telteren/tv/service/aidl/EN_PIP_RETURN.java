// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.aidl;

public enum EN_PIP_RETURN { E_PIP_NOT_SUPPORT }
