/*
 * Holds a message code, a byte buffer and twelve int slots.
 */
package com.ralroren.mcsvr;

public class TMsgCardSet
{
	int msg = 0;
	byte[] buf;
	int[] data;
	public TMsgCardSet(){
		data = new int[12];
	}
}
