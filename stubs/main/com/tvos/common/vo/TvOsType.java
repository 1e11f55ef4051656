// Stand-in for the TV board's service interfaces (not rebuilt here).
package com.tvos.common.vo;

public class TvOsType {
    public enum Enum3dType { E_0, E_1 }
}
