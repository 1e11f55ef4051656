/*
 * Reads and writes XML attributes through one shared static XmlPullParser and one shared static
 * XmlSerializer, converting ints, longs, floats, colors, points, rectangles, quads and alignment
 * keywords to and from text. Read helpers look up a named attribute on the parser's current
 * element, parse it, and fall back to zero, a given default or null when the parser, the attribute
 * or its text is missing or bad, swallowing the exception. Write helpers format a value and add it
 * as an attribute to the serializer, and most skip zero or empty values unless save-default mode
 * is on. The parser must be set with setParser before reads, and getXmlWriter must be called
 * before beginTag, the Write helpers and endTag. A collecting mode records the names of attributes
 * whose value is "~" instead of parsing them.
 */
package com.ralroren.mcsvr;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class XmlUtils 
{

	/**
	 * Alignment codes are negative so they cannot clash with the non-negative pixel offsets that
	 * ReadAlign also accepts and getAlignValue returns unchanged.
	 */
	static final int ALIGN_UNKOWN		=-1;
	static final int ALIGN_LEFT			=-2;
	static final int ALIGN_CENTER		=-3;
	static final int ALIGN_RIGHT		=-4;
	static final int ALIGN_LIST			=-5;
	static final int ALIGN_FLIP			=-6;
	static final int ALIGN_CLEFT		=-7;
	static final int ALIGN_CRIGHT		=-8;
	

	
	/**
	 * A single shared instance handed out by getLockObj; the methods shown here never synchronize
	 * on it.
	 */
	static private Object mLockObj = new Object();
	static public Object getLockObj() { return mLockObj; }
	
	/**
	 * Every Read helper and CheckKey query this parser's current element, so the caller must
	 * position it on the element whose attributes are wanted.
	 */
	static private XmlPullParser m_parser;
	static public XmlPullParser getParser() { return m_parser; };
	static public void setParser ( XmlPullParser parser )
	{
		m_parser = parser;
	}
	
	/**
	 * Returns 0 for a missing attribute, a null parser or text that Integer.parseInt rejects;
	 * unlike the two-argument form it does not check for the "~" marker.
	 */
	public static int ReadInt ( String filed )
	{
		int ret = 0;
		try
		{
			if ( m_parser != null )
			{
				String value = m_parser.getAttributeValue ( null,  filed );
				if ( value != null )
					ret = Integer.parseInt ( value );
			}
		}
		catch ( Exception ex )
		{
		}
		
		return ret;
	}
	
	/**
	 * Both empty text and, while collecting, the "~" marker leave the default in place; for
	 * example "" or "abc" with a default of 5 both yield 5.
	 */
	public static int ReadInt ( String filed, int _default )
	{
		int ret = _default;
		try
		{
			if ( m_parser != null )
			{
				String value = m_parser.getAttributeValue ( null,  filed );
				if ( value != null && value.length() > 0 )
				{
					if ( checkInterCalc ( filed, value) ) return ret;
					ret = Integer.parseInt ( value );
				}
			}
		}
		catch ( Exception ex )
		{
		}
		return ret;
	}
	
	/**
	 * The result is assigned only after every piece parses, so "1,2,x" yields null rather than a
	 * partial array, and so does a missing attribute.
	 */
	public static int[] ReadIntArray ( String filed )
	{
		int[] ret = null;
		try
		{
			if ( m_parser != null )
			{
				String value = m_parser.getAttributeValue ( null,  filed );
				if ( value != null )
				{
					// An empty attribute splits into one empty piece whose parse throws, so ""
					// also yields null.
					String [] ss = value.split ( "," );
					int[] values = new int[ ss.length ];
					for ( int i = 0; i < values.length; i++ )
					{
						values[i] = Integer.parseInt ( ss[i] );
					}
					ret = values;
				}
			}
		}
		catch ( Exception ex )
		{
		}
		return ret;		
	}
	
	/**
	 * Same parsing as ReadIntArray but on a given string: "4,5" gives {4,5}, while null or any bad
	 * piece gives null.
	 */
	public static int[] getIntArray ( String str )
	{
		int[] ret = null;
		try
		{
			if ( str != null )
			{
				String [] ss = str.split ( "," );
				int[] values = new int[ ss.length ];
				for ( int i = 0; i < values.length; i++ )
				{
					values[i] = Integer.parseInt ( ss[i] );
				}
				ret = values;
			}
		}
		catch ( Exception ex )
		{
		}
		return ret;		
	}
	
	/**
	 * No "~" check here; a missing or unparsable attribute gives 0.
	 */
	public static long ReadLong( String filed )
	{
		long ret = 0;
		try
		{
			if ( m_parser != null )
			{
				String value = m_parser.getAttributeValue ( null,  filed );
				if ( value != null )
					ret = Long.parseLong ( value );
			}
		}
		catch ( Exception ex )
		{
		}
		
		return ret;
	}
	
	/**
	 * Parses the text as base 16 to match WriteLongX, so "00000000000000FF" gives 255; empty or
	 * missing text gives 0.
	 */
	public static long ReadLongX( String filed )
	{
		long ret = 0;
		try
		{
			if ( m_parser != null )
			{
				String value = m_parser.getAttributeValue ( null,  filed );
				if ( value != null && value.length() > 0 )
					ret = Long.parseLong ( value, 16 );
			}
		}
		catch ( Exception ex )
		{
		}
		
		return ret;
	}
	
	/**
	 * Unlike the int form, empty text is handed to parseLong, which throws, so the default is kept
	 * through the catch.
	 */
	public static long ReadLong( String filed, long _default )
	{
		long ret = _default;
		try
		{
			if ( m_parser != null )
			{
				String value = m_parser.getAttributeValue ( null,  filed );
				if ( value != null )
					ret = Long.parseLong ( value );
			}
		}
		catch ( Exception ex )
		{
		}		
		return ret;
	}	
	
	/**
	 * Reports presence only: an attribute with empty text still counts as present.
	 */
	public static boolean CheckKey ( String filed )
	{
		if ( m_parser == null ) return false;
		String value = m_parser.getAttributeValue ( null,  filed );
		if ( value == null ) return false;
		return true;
	}
	
	public static float ReadFloat ( String filed )
	{
		return ReadFloat( filed, 0.f );
	}
	
	/**
	 * While collecting, "~" returns the default and the name is recorded; otherwise "2.5" gives
	 * 2.5f and bad text keeps the default.
	 */
	public static float ReadFloat ( String filed, float value_default )
	{
		float ret = value_default;
		try
		{
			if ( m_parser != null )
			{
				String value = m_parser.getAttributeValue ( null,  filed );
				if ( value != null ){
					if ( checkInterCalc ( filed, value) ) return ret;
					ret = Float.parseFloat ( value ); 
			    }	
			}
		}
		catch ( Exception ex )
		{
		}
		return ret;
	}
	
	/**
	 * Splits at the first comma, so "3.5,7" gives (3.5, 7); text without a comma leaves (0, 0). If
	 * the part after the comma fails to parse, x keeps the value already parsed.
	 */
	public static PointF ReadPointF ( String filed )
	{
		PointF ret = new PointF ( 0, 0 );
		try
		{
			if ( m_parser != null )
			{
				String value = m_parser.getAttributeValue ( null,  filed );
				if ( value != null )
				{
					if ( checkInterCalc ( filed, value) ) return ret;
					int i1 = value.indexOf ( ',' );
					if ( i1 >= 0 )
					{
						ret.x = Float.parseFloat ( value.substring( 0, i1 ) );
						ret.y = Float.parseFloat ( value.substring( i1 + 1 ) );
					}
				}
			}
		}
		catch ( Exception ex )
		{
		}
		return ret;		
	}
	
	/**
	 * Collecting state is static and shared by every reader; beginInterCalc must come before the
	 * reads whose "~" names are wanted, since it clears names from the previous round.
	 */
	private static boolean mInterCalc = false;
	private static ArrayList<String> mInterTags = new ArrayList<String>();
	public static void beginInterCalc ()
	{
		mInterTags.clear();
		mInterCalc = true;
	}
	public static void endInterCalc ()
	{
		mInterCalc = false;
	}
	// While collecting, a value of "~" is not parsed; its attribute name is recorded instead
	public static boolean checkInterCalc ( String tag, String value )
	{
		// Only a value that is exactly the single character "~" matches; "~1" or an empty value is
		// parsed normally by the caller.
		if ( !mInterCalc || value == null || value.length() != 1 ) return false;
		if ( value.charAt(0) != '~' ) return false;
		if ( mInterCalc ) mInterTags.add ( tag );
		return true;
	}
	
	public static int getInterTagCount ()
	{
		return mInterTags.size ();
	}
	/**
	 * An index outside the recorded names gives null instead of throwing.
	 */
	public static String getInterTag ( int idx )
	{
		if ( idx < 0 || idx >= mInterTags.size() ) return null;
		return mInterTags.get( idx );
	}
	
	/**
	 * Needs at least two commas: "1,2,3" gives x=1, y=2, z=3, and the third part runs to the end
	 * of the text. With fewer commas the zero position from the constructor is returned.
	 */
	public static TGtPos ReadGtPos ( String filed )
	{
		TGtPos ret = new TGtPos ();
		try
		{
			if ( m_parser != null )
			{
				String value = m_parser.getAttributeValue ( null,  filed );
				if ( value != null )
				{
					if ( checkInterCalc ( filed, value) ) return ret;
					int i1 = value.indexOf ( ',' );
					int i2 = value.indexOf ( ',', i1 + 1 );
					int i3 = value.indexOf ( ' ' );
					if ( i1 >= 0 && i2 >= 0 )
					{
						// When the text holds a space anywhere, each part is trimmed before
						// parsing, so "1, 2, 3" reads the same as "1,2,3".
						if ( i3 >= 0 ){
							ret.x = Float.parseFloat ( value.substring( 0, i1 ).trim() );
							ret.y = Float.parseFloat ( value.substring( i1 + 1, i2 ).trim() );
							ret.z = Float.parseFloat ( value.substring( i2 + 1 ).trim() );
						}
						else{
					        ret.x = Float.parseFloat ( value.substring( 0, i1 ) );
					        ret.y = Float.parseFloat ( value.substring( i1 + 1, i2 ) );
					        ret.z = Float.parseFloat ( value.substring( i2 + 1 ) );
						}
					}
				}
			}
		}
		catch ( Exception ex )
		{
		}
		return ret;			
	}
	
	/**
	 * Reads four points from attributes named by appending "1" to "4" to the prefix, the same
	 * names WriteQuad and WriteQuadInt produce.
	 */
	public static TGtQuad ReadQuad ( String filed )
	{
		TGtQuad ret = new TGtQuad ();
		ret.p[0] = ReadPointF ( filed + "1" );
		ret.p[1] = ReadPointF ( filed + "2" );
		ret.p[2] = ReadPointF ( filed + "3" );
		ret.p[3] = ReadPointF ( filed + "4" );
		return ret;
	}
	
	public static void WriteQuad ( String  filed, TGtQuad quad )
	{
		WritePoint ( filed + "1", quad.p[0] );
		WritePoint ( filed + "2", quad.p[1] );
		WritePoint ( filed + "3", quad.p[2] );
		WritePoint ( filed + "4", quad.p[3] );
	}
	
	
	/**
	 * Casts each coordinate to int before formatting, so 2.9 is written as 2 and fractions are
	 * lost.
	 */
	public static void WriteQuadInt ( String  filed, TGtQuad quad )
	{
		WritePointInt ( filed + "1", quad.p[0] );
		WritePointInt ( filed + "2", quad.p[1] );
		WritePointInt ( filed + "3", quad.p[2] );
		WritePointInt ( filed + "4", quad.p[3] );
	}
	
	
	
	
	/**
	 * Corner attributes use the same "1" to "4" suffixes as WriteQuad3D, each holding an "x,y,z"
	 * triple.
	 */
	public static TGt3DQuad ReadQuad3D ( String filed )
	{
		TGt3DQuad ret = new TGt3DQuad ();
		ret.p[0] = ReadGtPos ( filed + "1" );
		ret.p[1] = ReadGtPos ( filed + "2" );
		ret.p[2] = ReadGtPos ( filed + "3" );
		ret.p[3] = ReadGtPos ( filed + "4" );
		return ret;
	}
	
	public static void WriteQuad3D ( String  filed, TGt3DQuad quad )
	{
		WriteGtPos ( filed + "1", quad.p[0] );
		WriteGtPos ( filed + "2", quad.p[1] );
		WriteGtPos ( filed + "3", quad.p[2] );
		WriteGtPos ( filed + "4", quad.p[3] );
	}	
	
	
	public static void WriteGtPos ( String  attr, TGtPos pos )
	{
		if ( pos == null ) return;
		// Example: (1.5, 2, 0.25) formats as "1.500000,2.000000,0.250000" and sfloat shortens it
		// to "1.50,2,0.25".
		WriteString( attr, sfloat( String.format ( "%f,%f,%f", pos.x, pos.y, pos.z ) ) );
	}
	
	/**
	 * Java's float text such as "1.5" or "1000.0" seldom holds "000" in a removable place, so it
	 * usually comes back unchanged.
	 */
	public static String sfloat ( float f )
	{
		String ret = "" + f;
		return sfloat ( ret );
	}
	
	// Trims trailing zeros from formatted float text
	public static String sfloat ( String s )
	{
		// Text without "000" is returned as is. Otherwise ".000000" is removed, a run of three to
		// five trailing zeros is cut once, and five- or four-zero runs before a comma are cut. For
		// "1.500000,2,0.250000" the tail "0000" goes, giving "1.500000,2,0.25", then "00000,"
		// becomes ",", giving "1.50,2,0.25".
		if ( s.indexOf ( "000" ) < 0 ) return s;
		String ret = s.replace( ".000000", "" );
		if ( ret.endsWith ( "00000" ) ) ret = ret.substring( 0, ret.length() - 5 );	
		else if ( ret.endsWith ( "0000" ) ) ret = ret.substring( 0, ret.length() - 4 );
		else if ( ret.endsWith ( "000" ) )  ret = ret.substring( 0, ret.length() - 3 );
		
		ret = ret.replace ( "00000,", "," );
		ret = ret.replace ( "0000,", "," );
		return ret;
	}
	
	public static float[] ReadFloatList ( String filed )
	{
		float[] ret = null;
		try
		{
			if ( m_parser != null )
			{
				// The attribute text is shortened by sfloat before splitting; a missing attribute
				// makes the call throw, and the catch leaves the result null.
				String value = sfloat ( m_parser.getAttributeValue ( null,  filed ) );
				if ( value != null )
				{
					String[] ss = value.split ( "," );
					if ( ss != null && ss.length != 0 )
					{
						float[] values = new float[ss.length];
						for ( int i = 0; i < ss.length; i++ )
						{
							values[i] = Float.parseFloat( ss[i] );
						}
						ret = values;
					}
				}
			}
		}
		catch ( Exception ex )
		{
		}		
		return ret;
	}
	
	
	public static void WriteRect ( String filed, RectF rect, boolean isSize )
	{
		WriteRect( filed, rect, isSize, false  );
	}
	
	/**
	 * The unit rectangle gets a fixed string; any other rectangle is formatted without the sfloat
	 * shortening, as left,top plus either width,height or right,bottom.
	 */
	public static String rect2str ( RectF rect, boolean isSize )
	{
		if ( rect.left == 0 && rect.top == 0 && rect.right == 1 && rect.bottom == 1 ) return "0.0,0.0,1.0,1.0";
		
		return isSize ?
				String.format( "%f,%f,%f,%f", rect.left, rect.top, rect.width(), rect.height() ):
		        String.format( "%f,%f,%f,%f", rect.left, rect.top, rect.right, rect.bottom );				
	
	}
	
	public static void WriteRect ( String filed, RectF rect, boolean isSize, boolean forceWrite )
	{
		if ( rect == null ) return;
		// An all-zero rectangle is skipped unless forceWrite is set, so reading it back without
		// the attribute gives the same zero TGtRect.
		if ( !forceWrite && rect.left == 0 && rect.top == 0 && rect.right == 0 && rect.bottom == 0 ) return;
		WriteString ( filed,  sfloat (  isSize ? 
				String.format( "%f,%f,%f,%f", rect.left, rect.top, rect.width(), rect.height() ):
		        String.format( "%f,%f,%f,%f", rect.left, rect.top, rect.right, rect.bottom ) ) );				
	}

	
	/**
	 * The integer text holds no decimals, but it still passes through sfloat, which can cut a
	 * trailing run of zeros from the last number.
	 */
	public static void WriteRect ( String filed, Rect rect, boolean isSize )
	{
		WriteString ( filed,  sfloat (  isSize ? 
				String.format( "%d,%d,%d,%d", rect.left, rect.top, rect.width(), rect.height() ):
		        String.format( "%d,%d,%d,%d", rect.left, rect.top, rect.right, rect.bottom ) ) );				
	}
	
	public static void WritePoint ( String filed, PointF point )
	{
		WriteString ( filed, String.format( "%f,%f", point.x, point.y ) );		
	}
	
	public static void WritePointInt ( String filed, PointF point )
	{
		WriteString ( filed, String.format( "%d,%d", (int)point.x, (int)point.y ) );				
	}
	
	public static void WritePointInt ( String filed, Point point )
	{
		WriteString ( filed, String.format( "%d,%d", point.x, point.y ) );				
	}
	
	public static void WritePointF ( String filed, float x, float y )
	{
		WriteString ( filed, String.format( "%f,%f", x,y ) );		
	}
	
	public static void WritePoint ( String filed, float x, float y )
	{
		WriteString ( filed, String.format( "%d,%d", sa.f2n( x ), sa.f2n ( y ) ) );		
	}

	
	/**
	 * Takes four comma-separated floats; with isSize the last two are width and height, so
	 * "10,20,30,40" gives right 40 and bottom 60. A count other than four returns null, so callers
	 * must handle null as well as the zero rectangle a missing attribute gives.
	 */
	public static TGtRect ReadRect ( String filed, boolean isSize )
	{
		TGtRect ret = new TGtRect ();
		try
		{
			if ( m_parser != null )
			{
				String value = m_parser.getAttributeValue ( null,  filed );
				if ( value != null )
				{
					if ( checkInterCalc ( filed, value) ) return ret;				
					String [] strs = value.split(",");
					if ( strs.length != 4 ) return null;
					
					ret.left   = Float.parseFloat ( strs[0] );
					ret.top    = Float.parseFloat ( strs[1] );
					ret.right  = Float.parseFloat ( strs[2] );
					ret.bottom = Float.parseFloat ( strs[3] );
					if ( isSize )
					{
						ret.right  += ret.left;
						ret.bottom += ret.top;
					}
				}
			}
		}
		catch ( Exception ex )
		{
		}
		return ret;
	}
	
	/**
	 * A missing attribute or null parser gives the empty string, never null, which ReadIntList and
	 * ReadAlign depend on.
	 */
	public static String ReadString ( String filed )
	{
		if ( !CheckKey (  filed ) ) return "";
		String ret = "";
		try
		{
			if ( m_parser != null )
			{
				String value = m_parser.getAttributeValue ( null,  filed );
				if ( value != null )
				{
					ret = value;
				}
			}
		}
		catch ( Exception ex )
		{
		}
		return ret;		
	}
	
	/**
	 * The default is used only when the parser exists and the attribute is missing; with a null
	 * parser the result is the empty string.
	 */
	public static String ReadString ( String filed, String _default )
	{
		String ret = "";
		try
		{
			if ( m_parser != null )
			{
				String value = m_parser.getAttributeValue ( null,  filed );
				if ( value != null )
				    ret = value;
				else
					ret = _default;
			}
		}
		catch ( Exception ex )
		{
		}
		return ret;
	}
	
	public static int ReadColor ( String filed )
	{
		// This starting value survives only when parseColor throws on the text; a missing
		// attribute or null parser gives 0.
		int ret = 0xffff0000;
		try
		{
			if ( m_parser != null )
			{
				String value = m_parser.getAttributeValue ( null,  filed );
				if ( value != null )
				{
					ret = Color.parseColor ( value );
				}
				else
					ret = 0;
			}
			else
			{
				ret = 0;
			}
		}
		catch ( Exception ex )
		{
		}
		return ret;
	}
	
	
	public static void WriteString ( String filed, String value, String _default )
	{
		// Value must not be null here, since equals is called on it.
		if ( value.equals ( _default ) ) return;
		WriteString(filed,value);
	}
	
	/**
	 * When false, the one-argument writers and WriteInt, WriteLong, WriteColor and WriteFloat skip
	 * empty strings and zero values; the variants with an explicit default or the Must suffix
	 * ignore it.
	 */
	private static boolean mSaveDefaultValue = false;
	public static boolean isSaveDefaultValue() { return mSaveDefaultValue; }
	/**
	 * Returns the previous setting so a caller can switch modes for one section and restore it
	 * afterwards.
	 */
	public static boolean setSaveDefaultValue ( boolean v )
	{
		boolean old = mSaveDefaultValue;
		mSaveDefaultValue = v;
		
		return old;
	}
	
	public static void WriteString ( String filed, String value )
	{
		// With save-default mode on, a null value is written as an empty attribute instead of
		// being skipped.
		if ( !mSaveDefaultValue ) if ( value == null || value.length() == 0 ) return; 
		try
		{
			// The serializer accepts attributes only between a start tag and its first text or
			// child, so Write helpers must follow beginTag and come before the next beginTag or
			// endTag.
			m_serializer.attribute( null, filed, value != null ? value : "" );
		}
		catch ( IllegalArgumentException e )
		{
             e.printStackTrace();
		}
		catch ( IllegalStateException e )
		{
             e.printStackTrace();
		}
		catch ( IOException e )
		{
             e.printStackTrace();
		}					
	}
	
	public static void WriteInt ( String filed, int value )
	{
		if ( !mSaveDefaultValue ) if ( value == 0 ) return;		
		try
		{
			m_serializer.attribute( null, filed, Integer.toString( value ) );
		}
		catch ( IllegalArgumentException e )
		{
             e.printStackTrace();
		}
		catch ( IllegalStateException e )
		{
             e.printStackTrace();
		}
		catch ( IOException e )
		{
             e.printStackTrace();
		}					
	}
	
	/**
	 * Writes even when the value is 0, whatever the save-default mode.
	 */
	public static void WriteIntMust ( String filed, int value )
	{
		try
		{
			m_serializer.attribute( null, filed, Integer.toString( value ) );
		}
		catch ( IllegalArgumentException e )
		{
             e.printStackTrace();
		}
		catch ( IllegalStateException e )
		{
             e.printStackTrace();
		}
		catch ( IOException e )
		{
             e.printStackTrace();
		}					
	}
	
	/**
	 * Skips only when the value equals the given default; 0 is written if the default differs.
	 */
	public static void WriteInt ( String filed, int value, int _default )
	{
		if ( value == _default ) return;

		try
		{
			m_serializer.attribute( null, filed, Integer.toString( value ) );
		}
		catch ( IllegalArgumentException e )
		{
             e.printStackTrace();
		}
		catch ( IllegalStateException e )
		{
             e.printStackTrace();
		}
		catch ( IOException e )
		{
             e.printStackTrace();
		}					
	}
	
	public static void WriteIntList ( String filed, int [] values )
	{
		if ( values == null ) return;
		WriteString ( filed, sa.getStringArray ( values ) );
	}
	
	public static void WriteShortList ( String filed, short [] values )
	{
		if ( values == null ) return;
		WriteString ( filed, sa.getStringArray ( values ) );
	}
	
	public static void WriteFloatList ( String filed, float [] values )
	{
		if ( values == null ) return;
		WriteString ( filed, sa.getStringArray ( values ) );
	}


	
	
	public static int[] ReadIntList ( String filed )
	{
		String seq  = ReadString ( filed );
		if ( seq.length() == 0 ) return null;
	    // The text goes to sa.getintlist with ',' as separator; an empty or missing attribute
	    // returns null before that call.
	    int []ret   = sa.getintlist ( seq, ',' );
		return ret;
	}
	
	public static boolean ReadIntList ( String filed, int [] values )
	{
		String seq  = ReadString ( filed );
		if ( seq.length() == 0 ) return false;
	    int []inttb = sa.getintlist ( seq, ',' );
		if ( inttb == null ) return false;
		
		// Copies at most values.length entries and leaves the rest untouched: "1,2,3" into an
		// array of two gives {1,2}.
		int length = inttb.length > values.length ? values.length : inttb.length;
	
		for ( int i = 0; i < length; i ++ )
		{
			values [i] = inttb [i];
		}
		return true;
	}
	
	
	/**
	 * An empty attribute, or a null from sa.getintlist, gives null.
	 */
	public static int[] ReadShortList ( String filed )
	{
		String seq  = ReadString ( filed );
		if ( seq.length() == 0 ) return null;		
		int []inttb = sa.getintlist ( seq, ',' );
        if ( inttb == null ) return null;
		short []ret = new short[ inttb.length ];
		for ( int i = 0; i < ret.length; i ++ )
		{
			ret[i] = (short)inttb[i];
		}
	    return inttb;
	}
	
	public static boolean ReadShortList ( String filed, short [] values )
	{
		String seq  = ReadString ( filed );
		if ( seq.length() == 0 ) return false;
	    int []inttb = sa.getintlist ( seq, ',' );
		if ( inttb == null ) return false;
		// Same bounded copy as the int form, narrowing each int to short, so 70000 becomes 4464.
		int length = inttb.length > values.length ? values.length : inttb.length;
	
		for ( int i = 0; i < length; i ++ )
		{
			values [i] = (short)inttb[i];
		}
		return true;
	}
	
	public static void WriteLong ( String filed, long value )
	{
		if ( !mSaveDefaultValue ) if ( value == 0 ) return;		
		try
		{
			m_serializer.attribute( null, filed, Long.toString( value ) );
		}
		catch ( IllegalArgumentException e )
		{
             e.printStackTrace();
		}
		catch ( IllegalStateException e )
		{
             e.printStackTrace();
		}
		catch ( IOException e )
		{
             e.printStackTrace();
		}					
	}
	
	public static void WriteLongX ( String filed, long value )
	{
		if ( !mSaveDefaultValue ) if ( value == 0 ) return;		
		try
		{
			// Pads to 16 upper-case hex digits, which ReadLongX parses back in base 16: 255
			// becomes "00000000000000FF".
			m_serializer.attribute( null, filed, String.format("%016X", value ) );
		}
		catch ( IllegalArgumentException e )
		{
             e.printStackTrace();
		}
		catch ( IllegalStateException e )
		{
             e.printStackTrace();
		}
		catch ( IOException e )
		{
             e.printStackTrace();
		}					
	}
	
	public static void WriteLongX12 ( String filed, long value )
	{
		if ( !mSaveDefaultValue ) if ( value == 0 ) return;		
		try
		{
			// Same as WriteLongX but padded only to 12 digits; longer values still print all their
			// digits.
			m_serializer.attribute( null, filed, String.format("%012X", value ) );
		}
		catch ( IllegalArgumentException e )
		{
             e.printStackTrace();
		}
		catch ( IllegalStateException e )
		{
             e.printStackTrace();
		}
		catch ( IOException e )
		{
             e.printStackTrace();
		}					
	}
	
	public static void WriteInt ( String filed, long value )
	{
		if ( !mSaveDefaultValue ) if ( value == 0 ) return;		
		try
		{
			m_serializer.attribute( null, filed, Long.toString( value ) );
		}
		catch ( IllegalArgumentException e )
		{
             e.printStackTrace();
		}
		catch ( IllegalStateException e )
		{
             e.printStackTrace();
		}
		catch ( IOException e )
		{
             e.printStackTrace();
		}					
	}	
	
	public static void WriteColor ( String filed, int color )
	{
		if ( !mSaveDefaultValue ) if ( color == 0 ) return;	
		try
		{
			// Writes the int as "#AARRGGBB" in hex, the form Color.parseColor in ReadColor
			// accepts, so 0xFF00FF00 becomes "#FF00FF00".
			String ss= String.format ( "#%08X", color );
			m_serializer.attribute( null, filed, ss );
		}
		catch ( IllegalArgumentException e )
		{
             e.printStackTrace();
		}
		catch ( IllegalStateException e )
		{
             e.printStackTrace();
		}
		catch ( IOException e )
		{
             e.printStackTrace();
		}					
	}	
	
	public static void WriteFloat ( String filed, float value )
	{
		// Zero is skipped only outside save-default mode; WriteFloatMust always writes.
		if ( !mSaveDefaultValue )
		{
			if ( value == 0 ) return;
		}
		WriteFloatMust ( filed, value );
	}

	public static void WriteFloatMust ( String filed, float value )
	{
		try
		{
			String ss = Float.toString ( value );
			ss = sfloat ( ss );
			m_serializer.attribute( null, filed, ss );
		}
		catch ( IllegalArgumentException e )
		{
             e.printStackTrace();
		}
		catch ( IllegalStateException e )
		{
             e.printStackTrace();
		}
		catch ( IOException e )
		{
             e.printStackTrace();
		}					
	}	
	
	public static void WriteFloat ( String filed, float value, float _default )
	{
		if ( value == _default ) return;
		try
		{
			// Written with Float.toString and no sfloat shortening, unlike WriteFloatMust.
			m_serializer.attribute( null, filed, Float.toString ( value ) );
		}
		catch ( IllegalArgumentException e )
		{
             e.printStackTrace();
		}
		catch ( IllegalStateException e )
		{
             e.printStackTrace();
		}
		catch ( IOException e )
		{
             e.printStackTrace();
		}					
	}

	public static void beginTag( String tag )
	{
		try 
		{
			// The newline and current indent are emitted before the tag, then one tab is added so
			// its children sit one level deeper.
			m_serializer.text ( "\n" + m_tabs );
			m_tabs += "\t";
			m_serializer.startTag(null, tag);
		} 
		catch ( IllegalArgumentException e )
		{
             e.printStackTrace();
		}
		catch ( IllegalStateException e )
		{
             e.printStackTrace();
		}
		catch ( IOException e )
		{
             e.printStackTrace();
		}					
	}
	
	public static void endTag ( String tag )
	{
		try 
		{
			// Drops one tab before writing, so the closing tag lines up with its opening tag; the
			// length check keeps unbalanced calls from failing on an empty indent.
			if ( m_tabs.length() > 0 ) m_tabs = m_tabs.substring ( 0, m_tabs.length () - 1 );
			m_serializer.text ( "\n" + m_tabs );
			m_serializer.endTag( null, tag );
		} 
		catch ( IllegalArgumentException e )
		{
             e.printStackTrace();
		}
		catch ( IllegalStateException e )
		{
             e.printStackTrace();
		}
		catch ( IOException e )
		{
             e.printStackTrace();
		}					
	}
	
	public static void endTagInline ( String tag )
	{
		try 
		{
			// Pops the indent like endTag but writes no newline, so the closing tag follows the
			// element's content on the same line.
			if ( m_tabs.length() > 0 ) m_tabs = m_tabs.substring ( 0, m_tabs.length () - 1 );
			m_serializer.endTag( null, tag );
		} 
		catch ( IllegalArgumentException e )
		{
             e.printStackTrace();
		}
		catch ( IllegalStateException e )
		{
             e.printStackTrace();
		}
		catch ( IOException e )
		{
             e.printStackTrace();
		}					
	}

	
	/**
	 * Shared by every Write helper and tag method; getXmlWriter replaces it, so a second writer
	 * started on another thread also redirects the first one's writes.
	 */
	static XmlSerializer m_serializer = null;
	public static String m_tabs = "";
	/**
	 * The time and thread id of the last getXmlWriter call, used to detect a request from a
	 * different thread soon after.
	 */
	public static long lastGetXmlTick = 0;
	public static int  lastGetXmlTid = 0;
	
	// Waits briefly when another thread requested a writer shortly before, since the serializer is shared
	public static XmlSerializer getXmlWriter ()
	{
		// A request from a different thread within 200 ms of the previous one sleeps 200 ms before
		// the serializer is replaced.
		int tid = android.os.Process.myTid ();
		long tick = SystemClock.uptimeMillis ();
		
		if ( tid != lastGetXmlTid ) 
		{
			if ( tick - lastGetXmlTick < 200 )
			{
				sa.ps ( "FOUND XML THREAD !!!!!!!!!!!!!" );
				try {
					Thread.sleep( 200 );
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			lastGetXmlTid = tid;
		}
		lastGetXmlTick = tick;
		
		m_serializer = null;
		// Each call creates a fresh serializer and clears the indent; the caller must give it an
		// output before beginTag or any Write call.
		m_serializer = Xml.newSerializer ();
		m_tabs = "";
		
		return m_serializer;
	}

	static int ReadAlign( String filed )
	{
		return ReadAlign ( filed, true ); 
	}

	
	/**
	 * Keywords map to the negative ALIGN codes, with top and left sharing one code and bottom and
	 * right sharing another. Any other text, when def is true, is read as an int with -1 as
	 * default, so "12" gives 12 and "" gives -1.
	 */
	static int ReadAlign( String filed, boolean def )
	{
		String text = XmlUtils.ReadString(filed);
		if(text.equals("center"))return ALIGN_CENTER;
		if(text.equals("left")||text.equals("top"))return ALIGN_LEFT;
		if(text.equals("right")||text.equals("bottom"))return ALIGN_RIGHT;
		if(text.equals("list"))return ALIGN_LIST;
		if(text.equals("flip"))return ALIGN_FLIP;
		if(text.equals("cright"))return ALIGN_CRIGHT;
		if(text.equals("cleft"))return ALIGN_CLEFT;
		if ( def ) return XmlUtils.ReadInt ( filed, -1 );
		return -1;
	}
	
	static boolean isAlign ( String s )
	{
		// Matches by substring search in the comma-terminated keyword list, so any piece of that
		// text counts, not only whole keywords.
		return "center,left,top,right,bottom,list,flip,cleft,cright,".indexOf(s) >= 0;
	}
	
	static float getAlignValue( int align, float frmsize, float conSize )
	{
		// Non-negative values are offsets used as is. Center gives half the free space: a frame of
		// 100 and content of 40 gives 30, while right or bottom gives 60. Every other negative
		// code gives 0.
		if(align>=0)return align;
		if(align==-1)return 0.0f;
		if(align==-2)return 0.0f;
		if(align==-3)return (frmsize-conSize)/2.0f;
		if(align==-4)return frmsize-conSize;
		return 0;
	}
	
}
