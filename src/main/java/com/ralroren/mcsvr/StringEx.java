/*
 * Fixed-capacity character buffer for building strings without allocating on each append. On
 * Android SDK 23 and lower, init uses reflection to take the internal char array of a String it
 * created, so writes into sbuf show up in str and value() can substring it; when that field is
 * unavailable, static isselfbuf switches every later instance to a plain array and value() copies
 * it. Appends that would pass maxlen are cut or dropped, never grown. replace copies the content
 * into a backup buffer and rebuilds the main one from it, and format fills the buffer from a
 * pattern with %d and %0Nd slots.
 */
package com.ralroren.mcsvr;

import android.os.Build;

import java.lang.reflect.Field;

public class StringEx {
	/**
	 * Static, so once reflection fails for one instance all later ones use their own arrays.
	 */
	private static boolean isselfbuf = false; //用自己新建一个buffer。
	private char[] smem = null;
	private String str = null;
	private char[] sbuf = null;
	private int maxlen=0;
	/**
	 * Number of valid chars in sbuf; chars past it are stale.
	 */
	private int length=0;

	private char[] smem2 = null;
	private String str2 = null;
	private char[] sbuf2 = null;
	/**
	 * Length of the copy held in sbuf2 by bak.
	 */
	private int baklen=0;
	
	static final char[] cnum = {'0','1','2','3','4','5','6','7','8','9'};
	
	public StringEx()
	{
		init(200*10);
	}

	public StringEx(int initlen)
	{
		if (initlen == 0) initlen = 200;
		init(initlen);
	}
	public StringEx(StringEx ex){
		copyFrom(ex);
	}
	public void copyFrom(StringEx ex){
		// The capacity is replaced by ex's capacity only when the current one cannot hold ex's
		// content; existing content is overwritten.
		if (this.maxlen < ex.length){
			init(ex.maxlen);
		}
		// The copy constructor reaches here with no buffer when ex is empty, since maxlen 0 is not
		// less than length 0; a 200-char buffer is made then.
		if (sbuf == null){
			sa.ps("");
			init(200);
		}
		if (sbuf == null) return;
		int len = ex.length;
		if (len>0){
			System.arraycopy(ex.sbuf, 0, sbuf, 0, len);
		}
		length = ex.length;
	}

	public void init(int initlen)
	{
		maxlen = initlen;
		smem = new char[initlen];
		str = new String(smem);

		
		if (!isselfbuf){
			Field fValue = null;
			// The String value field is read only for SDK 23 and lower; otherwise fValue stays
			// null and the instance falls back to its own array.
			if (Build.VERSION.SDK_INT<=23){
				try {
					fValue = String.class.getDeclaredField("value");
				} catch (NoSuchFieldException e) {
					e.printStackTrace();  
				}
			}
			if (fValue == null){
				isselfbuf = true;
			}else{

				fValue.setAccessible(true);
				try {sbuf = (char[])fValue.get(str);
				} catch (IllegalAccessException e) {e.printStackTrace();}
			}
		}
		if (isselfbuf){
			sbuf = new char[initlen];
		}
	}
	//用于replace，必然有一个取出的字符串str2，和初始字符串str。这个是新的str2。
	private void init2(int initlen)
	{
		smem2 = new char[initlen];
		str2 = new String(smem2);

		// Follows the mode already chosen by init, so the backup buffer is built the same way as
		// the main one.
		if (isselfbuf){
			sbuf2 = new char[initlen];
		}else{
			Field fValue = null;
			try {
				fValue = String.class.getDeclaredField("value");
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			fValue.setAccessible(true);
			try {sbuf2 = (char[])fValue.get(str2);
			} catch (IllegalAccessException e) {e.printStackTrace();}
		}
	}

	private void bak(){
		if (smem2 == null){
			// The backup is created at the current capacity on first use and reused afterwards.
			init2(maxlen);
		}
		System.arraycopy(sbuf, 0, sbuf2, 0, length);
		baklen = length;
	}

	public int getMaxLength()
	{
		return maxlen;
	}
	public char[] getSbuf()
	{
		return  sbuf;
	}
	public int getLength()
	{
		return length;
	}
	
	public void set(String s){
		clear();
		append(s);
	}

	public final String value()
	{
		if (isselfbuf){
			// Own-array mode copies the chars into a new String; reflection mode substrings str,
			// whose chars are sbuf.
			return new String(sbuf, 0, length);
		}
		return str.substring(0, length);
	}
	/**
	 * The parameter shadows the field, so the caller chooses how many chars to take.
	 */
	public String getStr(int length) {
		if (isselfbuf){
			return new String(sbuf, 0, length);
		}
		return str.substring(0, length);
	}

	public void clear()
	{
		length=0;
	}

	public void append(String s)
	{
		int datalen = s.length();
		// Text past the capacity is cut; e.g. maxlen 10, length 8, appending "abcd" adds only
		// "ab".
		if (length+datalen > maxlen) {
			datalen = maxlen-length;
			if (datalen < 0) return;
		}
		for(int i=0; i<datalen;i++){
			sbuf[length+i] = s.charAt(i);
		}
		length += datalen;
	}

	//append字符串中的部分字符。start是开始序号，end是结束序号+1。也就是一共拷贝了end-start个。
	public void append(String s, int start, int end)
	{
		int datalen = end-start;
		// Unlike append(String), a range that does not fit is dropped whole.
		if (length+datalen > maxlen) return;
		for(int i=0; i<datalen;i++){
			sbuf[length+i] = s.charAt(start+i);
		}
		length += datalen;
	}

	//append字符串中的部分字符。start是开始序号，end是结束序号+1。也就是一共拷贝了end-start个。
	public void append(char[] chars, int start, int end)
	{
		int datalen = end-start;
		if (length+datalen > maxlen) return;
		for(int i=0; i<datalen;i++){
			sbuf[length+i] = chars[start+i];
		}
		length += datalen;
	}

	public void append(long v)
	{
		int count = 0;
		int i;
		long kk;
		
		if (v==0L){
			sbuf[length]='0';
			length++;
			return;
		}
		
		if (v>0){
			kk=v;  //复制一份。为了不改变v本身
		}else{
			kk=-v;
		}
		// Digits are counted first so the number can be written right to left; e.g. -305 gives 3
		// digits plus the sign, count 4, written as '5','0','3' from the end and '-' at the start.
		while(kk>0){
			kk/=10L;
			count++;
		}
		if (v<0){
			count++;
		}

		// If the number does not fit, nothing is appended.
		if (length+count > maxlen) return;
		if (v>0){
			kk=v;  //复制一份。为了不改变v本身
		}else{
			kk=-v;
		}
		i = 0;
		while(kk>0){
			sbuf[length + count-1-i] = cnum[(int)(kk%10L)];
			kk /= 10L;
			i++;
		}
		if (v<0){
			sbuf[length] = '-';
		}
		length += count;
	}
	public void append(long v, int bitcount)
	{
		int count = 0;  //有效数字的个数
		int i;
		long kk;
		
		if (v==0L){
			if (bitcount == 0) bitcount = 1;
			for(i=0; i<bitcount; i++){
				sbuf[length + i] = '0';
			}
			length+=bitcount;
			return;
		}
		
		if (v>0){
			kk=v;  //复制一份。为了不改变v本身
		}else{
			kk=-v;
		}
		while(kk>0){
			kk/=10L;
			count++;
		}
		// Short numbers are zero-padded to bitcount digits, the sign not counted; e.g. v -7 with
		// bitcount 3 gives count 4 and "-007".
		if (count < bitcount) count = bitcount;
		if (v<0){
			count++;  //显示一个负号
		}

		if (length+count > maxlen) return;
		if (v>0){
			kk=v;  //复制一份。为了不改变v本身
		}else{
			kk=-v;
		}
		i = 0;
		while(kk>0){
			sbuf[length + count-1-i] = cnum[(int)(kk%10L)];
			kk /= 10L;
			i++;
		}
		for(; i<count; i++){
			sbuf[length + count-1-i] = '0';
		}
		if (v<0){
			sbuf[length] = '-';
		}
		length += count;
	}
	
	public void replace(String regex, String replacement)
	{
		int start = 0;
		int idx;
		int len;

		// Matching is literal, not a regular expression; nothing changes when there is no match.
		if (value().indexOf(regex)<0) return;
		
		// The content is copied to sbuf2 because the rebuild writes into sbuf from position 0
		// while the old text is still being read; e.g. "a-b-c" with "-" to "+" becomes "a+b+c".
		bak();

		if (true){
			len = length;
			idx = indexOfbak(regex, start);
			clear();
			while(idx>=0){
				append(sbuf2, start, idx);
				append(replacement);
				start = idx+regex.length();
				idx = indexOfbak(regex, start);
			}
			// The tail after the last match goes in last; the usual append limits apply, so a
			// result longer than the capacity is cut or loses pieces.
			append(sbuf2, start, baklen);
		}

	}
	
	public void replace(String regex, StringEx replacement)
	{
		int start = 0;
		int idx;
		int len;

		if (value().indexOf(regex)<0) return;
		
		bak();

		if (true){
			len = length;
			idx = indexOfbak(regex, start);
			clear();
			while(idx>=0){
				append(sbuf2, start, idx);
				// Only the replacement's first getLength() chars are used.
				append(replacement.getSbuf(), 0, replacement.getLength());
				start = idx+regex.length();
				idx = indexOfbak(regex, start);
			}
			append(sbuf2, start, baklen);
		}
	}

	
	public int indexOf(String s, int start){
		int sublen = s.length();
		int i,j;
		boolean isBak;
		char key;
		int loop = length-sublen;

		if (s == null || sublen == 0) return -1;
		key = s.charAt(0);
		// Each position whose char equals the first char of s is checked in full; the scan stops
		// at length minus the length of s.
		for(i=start; i<=loop; i++){
			if (sbuf[i] != key) continue;
			isBak = true;
			for(j=1; j<sublen; j++){
				if (s.charAt(j) != sbuf[i+j]){
					isBak = false;
					break;
				}
			}
			if (isBak){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same scan as indexOf, run over the backup copy that replace reads from.
	 */
	public int indexOfbak(String s, int start){
		int sublen = s.length();
		int i,j;
		boolean isBak;
		char key;
		int loop = baklen-sublen;

		if (s == null || sublen == 0) return -1;
		key = s.charAt(0);
		for(i=start; i<=loop; i++){
			if (sbuf2[i] != key) continue;
			isBak = true;
			for(j=1; j<sublen; j++){
				if (s.charAt(j) != sbuf2[i+j]){
					isBak = false;
					break;
				}
			}
			if (isBak){
				return i;
			}
		}
		return -1;
	}
	
	//s='HTTP/1.1 %03d None data.' int arg1
	public StringEx format(String s, long arg1)
	{
		return format(s,arg1,0,0,0,0,0,0,0,0,0);
	}
	public StringEx format(String s, long arg1,long arg2)
	{
		return format(s,arg1,arg2,0,0,0,0,0,0,0,0);
	}
	public StringEx format(String s, long arg1,long arg2,long arg3)
	{
		return format(s,arg1,arg2,arg3,0,0,0,0,0,0,0);
	}
	public StringEx format(String s, long arg1,long arg2,long arg3,long arg4)
	{
		return format(s,arg1,arg2,arg3,arg4,0,0,0,0,0,0);
	}
	public StringEx format(String s, long arg1,long arg2,long arg3,long arg4,long arg5)
	{
		return format(s,arg1,arg2,arg3,arg4,arg5,0,0,0,0,0);
	}
	/**
	 * The overloads above pass 0 for missing arguments; arguments are used in slot order and slots
	 * after the tenth print nothing.
	 */
	public StringEx format(String s, long a1,long a2,long a3,long a4,long a5,long a6,long a7,long a8,long a9,long a10)
	{
		int i = s.indexOf('%');
		int idx=0;
		int argno=0;
		int step;
		boolean b=false;
		int w = 0;
		// The buffer is cleared first, so format replaces the content and returns this for
		// chaining.
		clear();
		while(i>=0){
			b = false;
			if (s.charAt(i+1)=='d'){
				b = true;
				w=0;
				step = 2;
			}else if (s.charAt(i+1)=='0' && s.charAt(i+3)=='d'){
				b = true;
				w=s.charAt(i+2)-'0'; //宽度是个字符，要减'0'才能得到数字。
				step = 4;
			}else{
				// A '%' that starts no slot is copied with the text before it, and scanning moves
				// on by one char.
				append(s, idx, i+1); //刚才要match的地方没有match上，接着拷贝
				step = 1;
			}
			if (b){
				append(s, idx, i); //前面的串要接上，刚才要match的地方都match上了，一起拷贝
				argno++;
				switch(argno){
				case 1:	append(a1,w); break;
				case 2:	append(a2,w); break;
				case 3:	append(a3,w); break;
				case 4:	append(a4,w); break;
				case 5:	append(a5,w); break;
				case 6:	append(a6,w); break;
				case 7:	append(a7,w); break;
				case 8:	append(a8,w); break;
				case 9:	append(a9,w); break;
				case 10:append(a10,w); break;
				}
			}
			idx = i+step;
			i = s.indexOf('%', idx);
		}
		append(s, idx, s.length());
		return this;
	}
	
	
	public boolean isEquals(StringEx o){
		// Equal only when the lengths match and each char in the valid range matches.
		if (length!=o.length) return false;
		for(int i=0; i<length; i++){
			if(sbuf[i]!=o.sbuf[i]){
				return false;
			}
		}
		return true;
	}

	public boolean isEquals(String s){
		if (length!=s.length()) return false;
		for(int i=0; i<length; i++){
			if(sbuf[i]!=s.charAt(i)){
				return false;
			}
		}
		return true;
	}

	
}
