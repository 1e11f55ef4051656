/*
 * Reversible character shifting with a key, plus a randomised encoding that turns each password
 * character into two characters. EncodeStr adds the key's code points in turn to each character,
 * wrapping values above 65535, and DecodeStr undoes it by adding 65535 minus the key code point.
 * EncodePasswd and DecodePasswd share one lookup table made by joining three EncipherConst
 * strings; each password character becomes a random mask character followed by the table character
 * at the position of character XOR mask.
 */
package com.ralroren.mcsvr;

public class StrEncode {
	
	static class EncipherConst{
		public final static String m_strKey1 = "";
		public final static String m_strKey2 = "";
		public final static String m_strKey3 = "";
		public final static String m_strKey4 = "";		
		public final static String m_strKey5 = "";
		public final static String m_strKey6 = "";
		public final static String m_strKeya = "";
		public final static String m_strKeyb = "";
		public final static String m_strKeyc = "";
		public final static String m_strKeyd = "";
		public final static String m_strKeye = "";

	}
	
	public static  String EncodeStr(String strOrg, String strKey)
	  {
	      // An empty key leaves the text unchanged, here and in DecodeStr.
	      if (strKey.length() == 0)
	          return strOrg;
	      int ch2;
	      int i,j;
	      String cOut;
	      
	      if (strOrg.equals(null))
	          return "";

	          cOut = "";
	          i=0;
	          j=0;
	          while(i < strOrg.length())
	          {
	              // The key index wraps, so the key repeats over longer text; a key of length 3
	              // uses positions 0,1,2,0,1 and so on.
	              if (j > strKey.length()-1 )
	                  j %= strKey.length();
	              
	              ch2 = strOrg.codePointAt(i++) + strKey.codePointAt(j++);
	              // Sums above 65535 are reduced modulo 65535 before the cast to char.
	              if (ch2 > 65535)
	                  ch2 %= 65535;
	              cOut += (char) ch2;
	          }

	      return cOut;

	  }

	public static  String DecodeStr(String strEnc, String strKey)
	  {
	      if (strKey.length() == 0)
	          return strEnc;
	      int ch2;
	      int i,j;
	      String cOut;
	      
	      // Text identical to the key decodes to an empty string.
	      if (strEnc.equals(strKey))
	          return "";

	          cOut = "";
	          i=0;
	          j=0;
	          while(i < strEnc.length())
	          {
	              if (j > strKey.length()-1 )
	                  j %= strKey.length();
	              
	              ch2 = strEnc.codePointAt(i++) + 65535 - strKey.codePointAt(j++);
	              if (ch2 > 65535)
	                  ch2 %= 65535;
	              cOut += (char) ch2;
	          }

	      return cOut;
	  }
	  
	 public  static String DecodePasswd(String strEnc)
	  {
	      String cOut;
	      String cOut2;
	      int pos;
	      int ch1, ch2, ch3;
	      int i;
	      
	      cOut = "";
	      cOut2 = EncipherConst.m_strKey1 + EncipherConst.m_strKey4 + EncipherConst.m_strKey5;
	      if (strEnc == null || strEnc.length() == 0)
	          return "";

	      if (strEnc.length() % 2 == 1)
	          strEnc += "";

	      
	      // Input is read in pairs: the first char is the mask, the second is looked up in the
	      // table and its position XOR the mask gives the original char; e.g. 'd' (100) with table
	      // position 37 gives 100^37 = 65, 'A'.
	      for(i=0;i <= strEnc.length() / 2 - 1;i++)
	      {
	          ch1 = strEnc.charAt(2*i);
	          // indexOf returns the first match, so the table chars must be distinct for decoding
	          // to return the original.
	          ch2 = cOut2.indexOf(strEnc.charAt(2*i + 1));
	          ch3 = ch1 ^ ch2;
	          cOut += (char) ch3;
	      }
	      // Chars with code 1 are the padding added by EncodePasswd; the result is cut at the
	      // first one unless it sits at position 0.
	      pos = cOut.indexOf(1);
	      if (pos > 0)
	          cOut = cOut.substring(0, pos);
	      return cOut;
	  }

	  public static  String EncodePasswd(String strOrg)
	  {
	      String cKey;
	      String sKey;
	      String cOut;
	      int   ch2;
	      int   i;
	      char   ch3;
	      
	      cKey = new String("");
	      sKey =  new String();
	      cOut = new String();

	      if (strOrg== null || strOrg.length() == 0)
	          return "";
	      
	      // Passwords shorter than 8 chars are padded with char 1, so the output is at least 16
	      // chars.
	      while(strOrg.length() < 8)
	          strOrg += (char) 1;
	      
	      cKey = EncipherConst.m_strKey1 + EncipherConst.m_strKey4 + EncipherConst.m_strKey5;
	      cOut = "";

	      for (i=0; i <= strOrg.length() -1; i++)
	      {
	          // The mask is a random 0..100 lowered until char XOR mask falls in 0..90, the range
	          // used to index the table, which therefore needs at least 91 chars.
	          ch3 = (char)Math.rint(Math.random() * 100);
	          while ( ((strOrg.charAt(i) ^ ch3) < 0 || (strOrg.charAt(i) ^ ch3) > 90) && ch3 > 0)
	          {
	              ch3 -= 1;
	          }

	          ch2 = strOrg.charAt(i) ^ ch3;
	          if (ch2 > 93)
	              sKey = "";
	          else
	              sKey = cKey.substring(ch2, ch2 + 1);

	          // A new mask is drawn while the mask is outside 36..121, is '|', ''' or ',', or the
	          // table char picked is one of those three; e.g. 'A' (65) with mask 'd' (100) gives
	          // position 37 and passes the mask checks.
	          while (!((ch3 > 35)&(ch3 < 122))|(ch3 == 124)|(ch3 == 39)|(ch3 == 44)|sKey.equals("|")|sKey.equals("'")|sKey.equals(","))
	          {
	              ch3 = (char)Math.rint(Math.random() * 100);
	              while  (( (strOrg.charAt(i) ^ ch3) < 0 || (strOrg.charAt(i) ^ ch3) > 90) && ch3 > 0)
	              {
	                  ch3 -= 1;
	              }

	              ch2 = strOrg.charAt(i) ^ ch3;
	              if (ch2 > 93)
	                  sKey = "";
	              else
	              sKey = cKey.substring(ch2, ch2 + 1);
	          }

	          // Each input char adds the mask char and the table char at position char XOR mask.
	          cOut +=(char) ch3 + cKey.substring(strOrg.charAt(i) ^ ch3, (strOrg.charAt(i) ^ ch3) + 1);
	      }
	      return cOut;
	  }
	
	
}
