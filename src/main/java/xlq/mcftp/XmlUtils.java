/*
 * Reads and writes XML attributes through one shared pull parser and one shared serializer held in
 * static fields, so every call acts on whichever element the caller has positioned them at. Read
 * methods fall back to a default when the parser is unset, the attribute is absent or parsing
 * fails. Write methods skip zero or empty values, so a missing attribute reads back as that
 * default. beginTag and endTag keep a shared tab string that indents nested elements, and
 * getXmlWriter must be called first to create the serializer and reset the indent.
 */
package xlq.mcftp;

import android.graphics.Color;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class XmlUtils {
	static XmlSerializer m_serializer = null;
	public static String m_tabs="";
	
	private static XmlPullParser m_parser = null;
	
	public static XmlPullParser getParser()
	{
		return m_parser;
	}
	public static void setParser(XmlPullParser parser)
	{
		m_parser = parser;
	}
	/**
	 * Nudges the value 0.001 away from zero before truncating, so float error such as 2.9995
	 * becomes 3.0005 and gives 3 rather than 2.
	 */
	public static int f2n(float v)
	{
		if (v >= 0)
			return (int)( v + 0.001f);
		return (int)( v - 0.001f);
	}
	
	public static int ReadInt(String key)
	{
		return ReadInt(key, 0);
	}
	
	public static int ReadInt(String key, int def)
	{
		int result = def;
		try
		{
			if (m_parser!=null)
			{
				String ret = m_parser.getAttributeValue(null, key);
				if (ret!=null)
				{
					// Only a dot after the first character takes the float path; ".5" goes to
					// parseInt, throws, and the default is returned.
					if (ret.indexOf('.')>0)
						result = f2n(Float.parseFloat(ret));
					else
						result = Integer.parseInt(ret);
				}
			}
		}
		catch(Exception ex)
		{
			
		}
		return result;
		
	}
	
	public static boolean CheckKey(String key)
	{
		if (m_parser!=null)
		{
			String ret = m_parser.getAttributeValue(null, key);
			if (ret!=null)
				return true;
		}
		
		return false;
	}
	
	public static float ReadFloat(String key)
	{
		return ReadFloat(key, 0);
	}
	public static float ReadFloat(String key, float def)
	{
		float result = def;
		try
		{
			if (m_parser!=null)
			{
				String ret = m_parser.getAttributeValue(null, key);
				if (ret!=null)
				{
					result = Float.parseFloat(ret);
				}
			}
		}
		catch(Exception ex)
		{
			
		}
		return result;
	}
	public static String ReadString(String key)
	{
		return ReadString(key, "");
	}
	public static String ReadString(String key, String def)
	{
		String result = def;

		try
		{
			if (m_parser!=null)
			{
				String ret = m_parser.getAttributeValue(null, key);
				if (ret!=null)
					result = ret;
			}
		}
		catch(Exception ex)
		{
			
		}
		
		return result;
	}

	public static int ReadColor(String key)
	{
		// red is returned only when the color value cannot be parsed
		int result = Color.RED;
		try
		{
			if (m_parser!=null)
			{
				String ret = m_parser.getAttributeValue(null, key);
				if (ret!=null)
					return Color.parseColor(ret);
			}
			// Reached only when the parser or attribute is missing, so an absent key yields 0
			// (transparent), matching WriteColor skipping 0.
			result = 0;
		}
		catch(Exception ex)
		{
		}
		return result;
	
	}
	
	public static void WriteString(String key, String val)
	{
		if (val==null || val.length()==0)
			return;
		try {
			m_serializer.attribute(null, key, (val==null)?"":val);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}
	
	public static void WriteInt(String key, int v)
	{
		if (v==0) return;
		try {
			m_serializer.attribute(null, key, Integer.toString(v));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static void WriteInt(String key, long v)
	{
		if (v==0) return;
		try {
			m_serializer.attribute(null, key, Long.toString(v));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public static void WriteColor(String key, int v)
	{
		if (v==0) return;
		String va;
		try {
			// Formats as #AARRGGBB with alpha first, e.g. 0xFFFF0000 becomes "#FFFF0000", which
			// Color.parseColor reads back in ReadColor.
			va = "#"+String.format("%08X",v);
			m_serializer.attribute(null, key, va);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void WriteFloat(String key, float v)
	{
		if (v==0) return;
		try {
			m_serializer.attribute(null, key, Float.toString(v));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static void beginTag(String key)
	{
		try {
			// The newline and indent are written before the tab is added, so the tag sits at its
			// parent's depth and its children one tab deeper.
			m_serializer.text("\n"+m_tabs);
			m_tabs +="\t";
			m_serializer.startTag(null, key);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void endTag(String key)
	{
		try {
			// Removing the tab first puts the closing tag at the same depth as its opening tag;
			// the length check keeps unbalanced calls from failing.
			if (m_tabs.length()>0)
				m_tabs = m_tabs.substring(0, m_tabs.length()-1);
			m_serializer.text("\n"+m_tabs);
			m_serializer.endTag(null, key);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static XmlSerializer getXmlWriter()
	{
		m_serializer = null;
		m_serializer = Xml.newSerializer();
		// Resets the indent so a new document starts at column zero even if a previous one was
		// left unbalanced.
		m_tabs = "";
		return m_serializer;
	}
	
}
