/*
 * Wraps a mutable string with a changed flag: set marks it changed, while both init methods reset
 * it, and the constructor leaves it false.
 */
package com.ralroren.mcsvr;

public class TString{
	public String s;
	boolean isChanged;
	public TString(String str){
			s = str;
	}
	TString init(){
			s = null;
			isChanged = false;
			return this;
	}
	TString init(String str){
			s = str;
			isChanged = false;
			return this;
	}
	void set(String str){
			s = str;
			isChanged = true;
	}
	String getValue(){
		return s;
	}
	public String toString(){
		return s;
	}
}
