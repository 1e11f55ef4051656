/*
 * Carries a message text and its display timeout.
 */
package com.ralroren.mcsvr;

//showmessage消息结构
public class TPrintMsg 
{
	String  mess;
	int   timeout;		
}
