// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.telteren.tv.service.aidl;

public class DvbcScanParam {
}
