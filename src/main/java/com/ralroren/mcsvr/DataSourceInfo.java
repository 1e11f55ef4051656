/*
 * Plain holder pairing a data source type string with a timeout in seconds.
 */
package com.ralroren.mcsvr;

	public class DataSourceInfo
	{
		public String type = "";
		public float timeoutSec;
	}
