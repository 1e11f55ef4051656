/*
 * Averages the ticks between begin() and end() and prints the mean once every step+1 calls, only
 * when a name was given.
 */
package com.ralroren.mcsvr;

//测速工具类
public class DT {
	
	float dt=0;
	long t1=0;
	int count = 0;
	int step = 10;
	int id = 0;
	String name = null;
	
	DT()
	{
	}
	
	DT(String _name)
	{
		name = _name;
	}
	
	void begin()
	{
		t1= sa.GetTickCount();
	}
	
	void end()
	{
		long delta = sa.GetTickCount() - t1;
		dt += delta;
		count ++;
		// With step 10, the report happens on the 11th end().
		if(count > step)
		{
			dt /= count;
			count = 0;
			if(name != null)
				sa.ps("%s dt=%.0f", name,dt);
		}
	}

}
