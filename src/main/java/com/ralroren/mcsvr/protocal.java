/*
 * Holds two package-private integer message codes, 101 and 102, as constants.
 */
package com.ralroren.mcsvr;

public class protocal {
	static final int msg_ShowMess 			= 	101;	/*自己加的*/
	static final int msg_cm_changeMcp 		=	102;	/* 换跳 */
}
