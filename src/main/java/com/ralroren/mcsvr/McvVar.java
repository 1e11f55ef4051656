/*
 * Holds one named variable with its type, value and editor data; equasvalue compares the value
 * with a string, and isPlaySpeed detects float variables whose names start with speed.
 */
package com.ralroren.mcsvr;

public class McvVar {
	public String name;
	public String type;
	public String value;
	public String para_type;
	public String spara;
	public String rem;
	public String rem_en;
	public int editorder;
	public boolean isExpr;
	
	public int colorvalue;
	public int oldcolorvalue;
	
	public boolean equasvalue(String sval) {
		return value != null && value.equals(sval);
	}
	public boolean isPlaySpeed() {
		return name.startsWith("speed") && type.equals("float");
	}
}
