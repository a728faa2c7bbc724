/*
 * Provides static helpers used across the program: byte-array scanning and endian conversion,
 * literal splitting and replacing, escaping for XML, quoted fields, SWT ampersands and Windows
 * arguments, file-name cleanup and numbered unique files, stream reading, hashing, HTTP download,
 * and finding the program directory. The only shared state is a few static fields. Two static
 * initialisers fill the file-name tables and the Java version numbers. The version numbers feed
 * the two javaVersion flags, which normalize, defaultCharset and newIOException read.
 * currentDirectory stays null until saveCurrentDir runs. Several helpers build on others, for
 * example decode and parseIntArray on the char split, and download and copyWithReplace on
 * readComplete.
 */
package jp.selnolio.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obbebex.swt.SWTMainWindow;

/**
 * Tool Class.
 *
 */
public class Tool {

	/**
	 * start から 0 のバイトまでの長さを返す。
	 *
	 */
	public static int lengthToZero(byte[] sequence, int start, int max){
		// A start at or past the end of the array yields 0 instead of indexing out of range.
		if( sequence.length <= start )
			return 0;

		int result = 0;
		// The empty-body loop advances result while it is at most max, the index is inside the
		// array and the byte is non-zero. For {65,66,0,67} from start 0 with a large max, it stops
		// at the zero byte and returns 2.
		for( ; result <= max && sequence.length > start+result && sequence[start+result] != 0; result++ );
		return result;
	}

	/**
	 *	byte列の中から、charを探す。
	 */
	public static int indexOf(byte[] sequence, int start, char c){
		// The byte is widened to int and compared with the char's code. Bytes from 0x80 up are
		// negative, so only chars below 0x80 can ever match.
		for( int i=start; i<sequence.length; i++ )
			if( sequence[i] == c )
				return i;
		// When the char is not found, this returns sequence.length rather than -1, so the result
		// can serve directly as an exclusive end index.
		return sequence.length;
	}

	/**
	 * Searches only the first length elements, so a partly filled array can be searched. Returns
	 * -1 when the value is absent.
	 */
	public static int indexOf( int[] array, int search, int length ){
		for( int i=0; i<length; i++ )
			if( array[i] == search )
				return i;
		return -1;
	}

	/**
	 *	文字列の分割。
	 *	文末が区切子の場合は、配列の最後に空文字列が入る。
	 */
	public static String[] split( String str, String pattern ){
		// Splits on the literal pattern, not a regex. For example, split("a,,b,", ",") gives
		// {"a","","b",""}, and an empty str gives {""}.
		ArrayList result = new ArrayList();
		int beginIndex = 0;
		int endIndex = 0;
		// The <= allows one more pass when the last delimiter ends exactly at the end of str, and
		// that pass adds the trailing empty element.
		while( beginIndex <= str.length() ){
			endIndex = str.indexOf( pattern, beginIndex );
			if( endIndex == -1 )
				endIndex = str.length();
			String tmp;
			if( beginIndex != endIndex )
				tmp = str.substring( beginIndex, endIndex );
			else
				tmp = "";
			result.add( tmp );
			// Steps over the delimiter. Once no delimiter remains, endIndex equals str.length(),
			// so this pushes beginIndex past the end and ends the loop.
			beginIndex = endIndex + pattern.length();
		}
		return (String[])result.toArray( new String[ result.size() ] );
	}

	/**
	 * 分割数指定できるsplit.
	 * @param pattern 分割子
	 * @param max 分割数、0以下の場合は無制限。
	 */
	public static String[] split( String str, String pattern, int max ){
		ArrayList result = new ArrayList();
		int beginIndex = 0;
		int endIndex = 0;
		while( beginIndex <= str.length() ){
			endIndex = str.indexOf( pattern, beginIndex );
			// Once result already holds max-1 pieces, the rest of str becomes the last piece
			// unsplit. For example, split("a:b:c", ":", 2) gives {"a","b:c"}.
			if( endIndex == -1 || max>0 && result.size()+1 >= max )
				endIndex = str.length();
			String tmp;
			if( beginIndex != endIndex )
				tmp = str.substring( beginIndex, endIndex );
			else
				tmp = "";
			result.add( tmp );
			beginIndex = endIndex + pattern.length();
		}
		return (String[])result.toArray( new String[ result.size() ] );
	}

	/**
	 * Sizes the array up front as one more than the number of occurrences of c, capped at max when
	 * max is positive.
	 */
	public static String[] split( String str, char c, int max ){
		int len = str.length();

		int size = 1;
		for( int i=0; i<len; i++ )
			if( str.charAt(i) == c )
				size++;
		if( max > 0 )
			size = Math.min( max, size );
		String[] result = new String[size];

		int beginIndex = 0;
		int endIndex;
		// The last slot always takes the remainder, which applies the max cap and also avoids a -1
		// from indexOf. For example, split("a,b,c", ',', 2) counts size 3, caps it to 2 and yields
		// {"a","b,c"}.
		for( int i=0; i<size; i++ ){
			if( i == size-1 )
				endIndex = len;
			else
				endIndex = str.indexOf( c, beginIndex );

			String tmp;
			if( beginIndex != endIndex )
				tmp = str.substring( beginIndex, endIndex );
			else
				tmp = "";
			result[i] = tmp;
			// The +1 skips the single-character delimiter.
			beginIndex = endIndex+1;
		}
		return result;
	}

	/**
	 * 文字列を改行コードで分割・配列化
	 * 仕様
	 * ・改行コードは取り除かない
	 * ・最後が改行コードで終わってる場合は、配列の最後に空文字列を入れる。
	 */
	public static String[] splitLines( String str ){
		// Each line keeps its own terminator, and "\r\n", a lone "\r" and a lone "\n" each end a
		// line. For example, "a\r\nb\n" gives {"a\r\n","b\n",""}.
		ArrayList result = new ArrayList();
		int start = 0;
		int end = 0;
		for( int i=0; i< str.length(); i++ ){
			char c = str.charAt(i);
			switch( c ){
			case '\n':
				end = i+1;
				result.add( str.substring( start, end ) );
				start = end;
				break;
			case '\r':
				// Consumes a following '\n' so that a CRLF pair yields one line rather than a line
				// plus an empty one.
				if( i+1 < str.length() )
					if( str.charAt(i+1) == '\n' )
						i++;
				end = i+1;
				result.add( str.substring( start, end ) );
				start = end;
				break;
			}
		}
		// Always adds the remainder. It is an empty string when str is empty or ends with a
		// terminator, so the result never has zero elements.
		result.add( str.substring( start ) );
		return (String[])result.toArray( new String[ result.size() ] );
	}

	/**
	 * %区切りの10進数の文字コード列を文字列に戻す。
	 */
	public static String decode( String encoded ){
		StringBuffer sb = new StringBuffer();
		// Each %-separated piece is parsed as a decimal number and cast to char. Empty pieces,
		// such as the one before a leading '%', are skipped. For example, "%65%66" gives "AB", and
		// a non-numeric piece throws NumberFormatException.
		String[] chars = Tool.split( encoded, '%', 0 );
	    for( int i=0; i<chars.length; i++ ){
	    	if( chars[i] == null || chars[i].length() == 0 )
	    		continue;
	    	sb.append( valueToChar( chars[i] ) );
	    }
		return sb.toString();
	}

	private static char valueToChar( String charValue ){
		// The cast to char keeps only the low 16 bits of the parsed value.
		return (char)Integer.parseInt( charValue );
	}

	/**
	 * 文字列を全て置換する replaceAll
	 */
	public static void replaceAll( StringBuffer str, String from, String to ){
		// Replaces literal occurrences in place, scanning left to right.
		int pos = 0;
		while( pos != -1 ){
			pos = str.indexOf( from, pos );
			if( pos == -1 )
				return;
			str.replace( pos, pos+from.length(), to );
			// Resuming after the inserted text stops a replacement that contains from from being
			// matched again. For example, "&" to "&&" turns "a&b" into "a&&b" and then ends.
			pos += to.length();
		}
	}

	/**
	 * 文字列を全て置換する replaceAll
	 */
	public static String replaceAll( String str, String from, String to ){
		StringBuffer sb = new StringBuffer( str );
		replaceAll( sb, from, to );
		return sb.toString();
	}

	/**
	 * Java5以降じゃないと動かない。
	 */
	public static String replaceAll( String str, Pattern ptn, int group, Map context ){

		// Each match's chosen group is looked up in context, and a missing key is replaced with an
		// empty string.
		Matcher m = ptn.matcher( str );
		StringBuffer sb = new StringBuffer( str.length() + 128 );
		while( m.find() ){
			String key = m.group( group );
			String val = (String)context.get( key );
			val = (val == null) ? "" : val;
			// quoteReplacement stops '$' and '\\' in the value from being read as group references
			// or escapes by appendReplacement.
			val = Matcher.quoteReplacement( val );
			m.appendReplacement( sb, val );
		}
		// appendTail copies the text after the last match. Without it, that text would be lost.
		m.appendTail( sb );
		return sb.toString();
	}

	/**
	 *	9a のような2桁の16進文字列に変換する
	 */
	public static String byteToHexString( byte b ){
		// Adds 256 to a negative byte to get 0..255, then pads to two digits. For example,
		// (byte)0x9A is -102, becomes 154 and gives "9a", while 5 gives "05".
		int num = b;
		if( num < 0 )
			num += 256;
		String str;
		if( num < 16 )
			str = "0" + Integer.toHexString( num );
		else
			str = Integer.toHexString( num );
		return str;
	}

	public static void intToHexString( StringBuffer sb, int i ){
		String hex = Integer.toHexString(i);
		// Only a single-digit result is padded. Values above 0xFF give more than two digits, and
		// negative values give eight.
		if( hex.length() == 1 ) //1桁なら
			sb.append( '0' );
		sb.append( hex );
	}

	/**
	 * byte配列の4バイトのデータを int (Java仕様に沿ってBigEndain) に
	 */
	public static int byteToIntBigEndian( byte[] integer, int start ){
		// Builds the value most significant byte first: each step shifts left by 8 and adds the
		// next unsigned byte. For example, {0,0,1,2} gives 0x0102, which is 258. Reads
		// integer[start] through integer[start+3].
		int result = 0;
		for( int i=start; i<start+4; i++ ){
			result <<= 8;
			result += unsignedByteToInt( integer[i] );
		}
		return result;
	}

	/**
	 * byte配列の4バイトのデータを int (byte-orderが LittleEndian) に
	 */
	public static int byteToInt( byte[] integer, int start ){
		// Walks from the highest-address byte down to start+1, shifting after each add, then adds
		// integer[start] last so it lands in the low byte. For example, {2,1,0,0} gives 0x0102,
		// which is 258.
		int result = 0;
		for( int i=start+3; i>start; i-- ){
			result += unsignedByteToInt( integer[i] );
			result <<= 8;
		}
		result += unsignedByteToInt( integer[start] );
		return result;
	}

	/**
	 * 2byteをshort (整数値) に. LittleEndian.
	 */
	public static int bytesToShort( byte[] bytes, int start ){
		// Same scheme as byteToInt but over two bytes. For example, {2,1} gives 258.
		int result = 0;
		for( int i=start+1; i>start; i-- ){
			result += unsignedByteToInt( bytes[i] );
			result <<= 8;
		}
		result += unsignedByteToInt( bytes[start] );
		return result;
	}

	/**
	 * signed byte を int で符号無しに直す
	 */
	public static int unsignedByteToInt( byte b ){
		// Example: (byte)0xFF is -1 and becomes 255.
		int result = b;
		if( result < 0 ) //符号ビットを外す
			result += 256;
		return result;
	}

	public static int exchangeEndian( int value ){
		assert value >= 0 && value < 0x10000;
		// Swaps the two bytes of a 16-bit value, so 0x1234 becomes 0x3412. When assertions are
		// enabled, the assert rejects values outside 0..0xFFFF.
		return ((value & 0xFF) * 0x100) | (value >>> 8);
	}

	/**
	 * 文字列の中の:を;にエスケープする。
	 */
	public static String escapeColon( String str ){
		if( str == null )
			return null;
		// When there is no colon, the same instance is returned without copying.
		if( str.indexOf(':') == -1 )
			return str;
		StringBuffer sb = new StringBuffer( str );
		replaceAll( sb, ":", ";" );
		return sb.toString();
	}

	/**
	 * Wraps value in double quotes and doubles any embedded quote, so a"b becomes "a""b". Null and
	 * empty both produce two quote characters.
	 */
	public static void escapeDoubleQuotation( StringBuffer out, String value ){
		if( value == null || value.length() == 0 ){
			out.append( "\"\"" );
			return;
		}
		out.append( '\"' );
		for( int i=0; i<value.length(); i++ ){
			char c = value.charAt(i);
			switch( c ){
			case '"':
				out.append( "\"\"" ); //二重引用符自体を二重引用符でエスケープ
				break;
			default:
				out.append( c );
				break;
			}
		}
		out.append( '\"' );
	}

	/**
	 * Uses backslash escaping instead of doubling quotes, so a"b\ becomes "a\"b\\".
	 */
	public static void escapeDoubleQuotation2( StringBuffer out, String value ){
		if( value == null || value.length() == 0 ){
			out.append( "\"\"" );
			return;
		}
		out.append( '\"' );
		for( int i=0; i<value.length(); i++ ){
			char c = value.charAt(i);
			switch( c ){
			case '\\':
				out.append( "\\\\" ); //バックスラッシュ自体をエスケープ
				break;
			case '\"':
				out.append( "\\\"" ); //二重引用符自体をバックスラッシュでエスケープ
				break;
			default:
				out.append( c );
				break;
			}
		}
		out.append( '\"' );
	}

	/**
	 * escape Bytes
	 */
	public static String escapeControl( byte[] buf ){

		// Bytes 0x20..0x7F are copied as characters, a backslash is doubled, and every other byte
		// becomes \x plus two hex digits. For example, 0x0A gives \x0A and 0xC3 gives \xc3; only
		// the zero-padded case is upper-cased. The 10% extra capacity is only a starting size.
		StringBuffer sb = new StringBuffer( (int)(buf.length*1.1) );
		for( int i=0; i<buf.length; i++ ){
			int v = buf[i] & 0xFF;
			// This test comes first because '\\' lies inside 0x20..0x7F and would otherwise pass
			// through undoubled, making its output indistinguishable from an escape.
			if( v == (int)'\\' ){
				sb.append( "\\\\" );
			}else if( 0x20<=v && v<=0x7F ){
				sb.append( (char)buf[i] );
			}else if( v <= 0x0F ){
				sb.append( "\\x0" ).append( Integer.toHexString( v ).toUpperCase() );
			}else{
				sb.append( "\\x" ).append( Integer.toHexString( v ) );
			}
		}
		return sb.toString();
	}

	/**
	 * escape for xml
	 */
	public static void escape( StringBuffer str ){

		// Escapes in place. str.length() is re-read on each pass because every replacement makes
		// the buffer longer.
		for( int i=0; i<str.length(); i++ ){
			char c = str.charAt( i );

			switch( c ){
			case '&':
				str.replace( i, i+1, "&amp;" );
				// Skips past the entity just inserted so its own '&' is not escaped again. "&amp;"
				// is 5 chars, so i += 4 plus the loop's i++ lands just after it.
				i += 4;
				break;
			// "&quot;" and "&apos;" are 6 characters, hence i += 5. "&lt;" and "&gt;" are 4, hence
			// i += 3. Each skip lands after the inserted entity so it is not rescanned.
			case '"':
				str.replace( i, i+1, "&quot;" );
				i += 5;
				break;
			case '\'':
				str.replace( i, i+1, "&apos;" );
				i += 5;
				break;
			case '<':
				str.replace( i, i+1, "&lt;" );
				i += 3;
				break;
			case '>':
				str.replace( i, i+1, "&gt;" );
				i += 3;
				break;
			}
		}
	}

	public static String escape( String str ){
		// Builds into a fresh buffer through the appending variant, so no index skipping is
		// needed.
		StringBuffer sb = new StringBuffer();
		escape( sb, str );
		return sb.toString();
	}

	/**
	 * Appends the escaped form of str and leaves sb's existing contents as they are.
	 */
	public static void escape( StringBuffer sb, String str ){
		for( int i=0; i<str.length(); i++ ){
			char c = str.charAt( i );

			switch( c ){
			case '&':
				sb.append( "&amp;" );
				break;
			case '"':
				sb.append( "&quot;" );
				break;
			case '\'':
				sb.append( "&apos;" );
				break;
			case '<':
				sb.append( "&lt;" );
				break;
			case '>':
				sb.append( "&gt;" );
				break;
			default:
				sb.append( c );
			}
		}
	}

// ここからXML書き出し

	/**
	 * escape for xml
	 */
	public static void escapeXml( java.io.Writer w, String str ) throws IOException{

		// A null string writes nothing, so writeElement with null content produces an empty
		// element.
		if( str == null )
			return;

		for( int i=0; i<str.length(); i++ ){
			char c = str.charAt( i );

			switch( c ){
			case '&':
				w.write( "&amp;" );
				break;
			case '"':
				w.write( "&quot;" );
				break;
			case '\'':
				w.write( "&apos;" );
				break;
			case '<':
				w.write( "&lt;" );
				break;
			case '>':
				w.write( "&gt;" );
				break;
			default:
				w.write( c );
				break;
			}
		}
	}

	/**
	 * Writes the tag name exactly as given, with no escaping and no attributes.
	 */
	public static void writeStartElement( java.io.Writer w, String name) throws IOException{
		w.write( '<' );
		w.write( name );
		w.write( '>' );
	}

	public static void writeEndElement( java.io.Writer w, String name ) throws IOException{
		w.write( '<' );
		w.write( '/' );
		w.write( name );
		w.write( '>' );
	}

	/**
	 * Markup a string.
	 */
	public static void writeElement( java.io.Writer w, String element, String content ) throws IOException{

		// Example: element "name" with content "a<b" writes <name>a&lt;b</name>.
		writeStartElement( w, element );
		Tool.escapeXml( w, content );
		writeEndElement( w, element );
	}

	/**
	 * Markup a string.
	 */
	public static void writeElement( java.io.Writer w, String element, boolean content ) throws IOException{

		writeStartElement( w, element );
		// A boolean is written as the character 1 or 0.
		if( content )
			w.write( '1' );
		else
			w.write( '0' );
		writeEndElement( w, element );
	}

	public static void writeColor( java.io.Writer w, String element, int[] values ) throws IOException{
		// Writes the first three entries as comma-separated decimals, so {255,0,16} gives 255,0,16
		// between the tags. The array needs at least three entries.
		writeStartElement( w, element );
		w.write( Integer.toString( values[0] ) );
		w.write( ',' );
		w.write( Integer.toString( values[1] ) );
		w.write( ',' );
		w.write( Integer.toString( values[2] ) );
		writeEndElement( w, element );
	}

	/**
	 * 末尾から見て最初の、ピリオド・空白・制御文字以外の文字のインデックス番号を返す。
	 */
	private static int lastIndexOfNonePeriodSpace( String str ){
		// Skips every char up to and including ' ', which already covers the C0 controls.
		// isISOControl adds 0x7F..0x9F.
		for( int i=str.length()-1; i>=0; i-- ){
			char c = str.charAt( i );
			if( c <= ' ' || c == '.' || Character.isISOControl( c ) )
				continue;
			return i;
		}
		return -1;
	}

	/**
	 * 使えないファイル名のパターン
	 */
	private static Pattern tabooNamePattern;

	/**
	 * 使えないファイル名
	 */
	private static String[] tabooName;

	/**
	 * 使えない文字
	 */
	private static char[] tabooChars;

	/**
	 * ファイル名に使えるようにする。
	 */
	private static String validateFileNameWin32( String filename ){

		// Trims trailing spaces, periods and control characters, appends '_' to a reserved base
		// name, then replaces forbidden characters. For example, "con.txt. " is trimmed to
		// "con.txt", and since its base "con" is reserved, the result is "con_.txt". A name with
		// no usable character becomes "_".
		String trimed;

		int pos = lastIndexOfNonePeriodSpace( filename );
		if( pos == -1 ) //' ' とか '..' とか有効な文字がないもの
			return "_";

		if( pos == filename.length() - 1 )
			trimed = filename; //末尾に空白・ピリオドがない
		else
			trimed = filename.substring( 0, pos+1 ); //末尾の空白・ピリオドを取り除く

		// The base name runs up to the first dot, so for "aux.tar.gz" the name checked against the
		// pattern is "aux".
		int dot = trimed.indexOf('.');
		String name,ext;
		if( dot == -1 ){
			name = trimed;
			ext = null;
		}else{
			name = trimed.substring( 0, dot );
			ext = trimed.substring( dot+1 );
		}

		// Relies on the pattern set by the Windows branch of the static block; the other branches
		// leave it null.
		Matcher m = tabooNamePattern.matcher( name );
		boolean reserved = m.find();
		if( reserved ){
			name = name + "_";
		}

		if( ext != null){
			name = name + "." + ext;
		}

		// Character replacement runs last, so it also covers the extension.
		name = escapeTabooChars( name );
		return name;
	}

	private static String validateFileNameOther( String file ){
		// Trims surrounding whitespace. "." and ".." get '_' appended and return at once; other
		// names go through character replacement.
		file = file.trim();
		for( int i=0; i<tabooName.length; i++ ){
			if( file.equals( tabooName[i] ) )
				return file + "_";
		}
		return escapeTabooChars( file );
	}

	private static String escapeTabooChars( String name ){
		StringBuffer sb = new StringBuffer();
		for( int i=0; i<name.length(); i++ ){
			char c = name.charAt( i );
			// Control characters are always replaced, whatever the platform table holds.
			if( Character.isISOControl(c) ){
				sb.append('_');
				continue;
			}

			int n;
			// If n reaches tabooChars.length after this loop, no forbidden character matched.
			for( n=0; n<tabooChars.length; n++ )
				if( c == tabooChars[ n ] )
					break;

			if( n == tabooChars.length )
				sb.append( c );
			else
				sb.append( '_' );
		}
		return sb.toString();
	}

	public static String validateFileName( String file ){
		String result;
		// Os.WINDOWS selects the Win32 rules, and any other id uses validateFileNameOther.
		switch( Os.getId() ){
		case Os.WINDOWS:
			result = validateFileNameWin32( file );
			break;
		default:
			result = validateFileNameOther( file );
			break;
		}
		return result;
	}

	static{
		// Fills the three tables once when the class loads. The Windows branch sets the pattern
		// read by validateFileNameWin32. The other branches set tabooName, which is read by
		// validateFileNameOther. The pattern is anchored at both ends and ignores case, so "COM1"
		// matches but "com10" and "console" do not.
		if( Os.isWindows() ){
			//予約デバイス名 (大文字小文字を区別しない)
			tabooNamePattern = Pattern.compile( "(^(aux|con|nul|prn)$)|(^(com|lpt)[1-9]$)", Pattern.CASE_INSENSITIVE );
			tabooName = null;
			//\ / : * ? " < > |
			tabooChars = new char[]{ '\\', '/', ':', '*', '?', '\"', '<', '>', '|' };
		}else if( Os.isMacOSX() ){ //:もtaboo文字
			tabooNamePattern = null;
			tabooName = new String[]{ ".", ".." };
			tabooChars = new char[]{ '/', ':' };
		}else{
			tabooNamePattern = null;
			tabooName = new String[]{ ".", ".." };
			tabooChars = new char[]{ '/' };
		}
	}

	/**
	 * ファイル名からその拡張子を呼び出す
	 * 返り値は必ずStringで帰る。拡張子がないときは空文字列
	 */
	public static String getExtention( String path ){
		// Uses File.getName so that dots in directory parts are ignored. The extension keeps its
		// dot, so "dir.d/file.tar.gz" gives ".gz" and ".bashrc" gives ".bashrc".
		File f = new File( path );
		String name = f.getName();
		int index = name.lastIndexOf( '.' );
		if( index != -1 )
			return name.substring( index );
		else
			return "";
	}

	/**
	 *	重複しない名前でファイルを作成する。
	 */
	public static File createUniqueFile( File parentDir, String filename, int retry ){
		// Splits the name at the last dot and tries name, name(2), name(3) and so on, up to retry
		// candidates. For example, "a.txt" with retry 3 tries a.txt, a(2).txt and a(3).txt.
		// Returns null on a bad argument, when all tries are used, or on an IOException.
		if( !parentDir.isDirectory() )
			return null;
		if( filename == null || filename.length() == 0 )
			return null;

		String name,ext;
		int index = filename.lastIndexOf('.');
		if( index != -1 ){
			name = filename.substring( 0, index );
			ext = filename.substring( index );
		}else{
			name = filename;
			ext = "";
		}

		for( int i=0; i<retry; i++ ){
			File f = new File( parentDir, makeFilename( name, ext, i+1 ) );
			try{
				// createNewFile returns false when the name already exists, which moves on to the
				// next number. Its existence check and creation are one atomic step.
				if( f.createNewFile() )
					return f;
			}catch( IOException e ){
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public static File createUniqueDierectory( File parentDir, String dirname, int retry ){
		if( !parentDir.isDirectory() )
			return null;
		if( dirname == null || dirname.length() == 0 )
			return null;

		// Uses the same numbering as createUniqueFile without an extension. A false from mkdir,
		// for any reason, moves on to the next number.
		for( int i=0; i<retry; i++ ){
			File f = new File( parentDir, makeFilename( dirname, "", i+1 ) );
			if( f.mkdir() )
				return f;
		}
		return null;
	}

	public static File move( File from, File destDir, int retry ){
		if( !from.exists() )
			return null;
		if( !destDir.exists() || !destDir.isDirectory() )
			return null;

		String name,ext;
		String fullname = from.getName();
		int index = fullname.lastIndexOf('.');
		// Directories and names whose only dot is at index 0, such as ".profile", keep the whole
		// name, so the number goes after it, as in ".profile(2)".
		if( from.isDirectory() || index <= 0 ){
			name = fullname;
			ext = "";
		}else{
			name = fullname.substring( 0, index );
			ext = fullname.substring( index );
		}

		for( int i=0; i<retry; i++ ){
			File renamed = new File( destDir, makeFilename( name, ext, i+1 ) );
			// An existing name (renameTo would replace it on Unix) or any false result from
			// renameTo moves on to the next candidate name.
			if( !renamed.exists() && from.renameTo( renamed ) )
				return renamed;
		}
		return null;
	}

	/**
	 * A count of 1 leaves the name unchanged. From 2 on, "(count)" goes between name and
	 * extension, so ("a", ".txt", 2) gives "a(2).txt".
	 */
	private static String makeFilename( String name, String ext, int count ){
		StringBuffer sb = new StringBuffer( name );
		if( count >= 2 ){
			sb.append( "(" ).append( count ).append( ")" );
		}
		sb.append( ext );
		return sb.toString();
	}

	/**
	 * Throwableのスタックトレースを文字列で返す。
	 * @param th nullの場合は空文字列を返す。
	 */
	public static String getStackTraceString(  Throwable th ){
		if( th == null )
			return "";
		StringWriter writer = new StringWriter();
		th.printStackTrace( new PrintWriter( writer ) );
		return writer.toString();
	}

	public static String bytesToHexString( byte[] b ){
		StringBuffer strbuf = new StringBuffer();
        int unsignedByte;

        // Emits two upper-case digits per byte, high nibble first. For example, {0x0A,(byte)0xFF}
        // gives "0AFF".
        for( int i=0; i<b.length; i++ ){
        	if( b[i] < 0 )
        		unsignedByte = b[i] + 256;
        	else
        		unsignedByte = b[i];
        	strbuf.append( Integer.toString( unsignedByte / 16, 16 ).toUpperCase() );
        	strbuf.append( Integer.toString( unsignedByte % 16, 16 ).toUpperCase() );
        }

        return strbuf.toString();
	}

	public static byte[] hexStringToBytes( String src ){
		// Each pair of hex digits becomes one byte, so "0AFF" gives {10,-1}. Either letter case is
		// accepted, and a non-hex pair throws NumberFormatException.
		if( src.length() % 2 != 0 ){
			throw new IllegalArgumentException( "Length of the argument src must be even." );
		}

		int b;
		byte[] buf = new byte[ src.length() / 2 ];

		int i;
		for( i=0; i<src.length(); i+=2 ){
			// Values above 0x7F are moved into the signed byte range before storing.
			b = Integer.parseInt( src.substring( i, ((i+2) > src.length()) ? src.length() : (i+2) ), 16 );
			if( b > 0x7F )
				b -= 256;
			buf[ i/2 ] = (byte)b;
		}

		return buf;
	}

	/**
	 * 引用符付。ReplyとかForwardとかする時に。
	 * insertNewLineToHead が true なら先頭に改行コードを2つ挿入する。
	 */
	public static String getQuotedText( String text, String quoteString, boolean insertNewLineToHead ){
		// Puts quoteString before the first line and after every '\n', then adds the platform line
		// separator unless the text already ends in '\r' or '\n'. For example, "a\nb" with "> "
		// gives "> a\n> b" plus the separator. Only '\n' starts a new quoted line.
		if( text == null || text.length() == 0 )
			return "";
		if( quoteString == null )
			quoteString ="";
		StringBuffer sb = new StringBuffer();

		if( insertNewLineToHead ){
			sb.append( System.getProperty("line.separator") );
			sb.append( System.getProperty("line.separator") );
		}

		sb.append(quoteString);
		// '\0' marks the start. A text whose last char is itself '\0' therefore also gets no
		// trailing separator.
		char prev = '\0';
		for( int i=0; i<text.length(); i++ ){
			if(prev == '\n'){
				sb.append(quoteString);
			}
			char c = text.charAt(i);
			sb.append(c);
			prev = c;
		}
		if( prev != '\n' && prev != '\r' && prev != '\0' ){
			sb.append( System.getProperty("line.separator") );
		}

		return sb.toString();
	}

	/**
	 * テキストから1行目の文字列を取り出す。引数maxは最大出力文字数
	 */
	public static String getFirstLine( String text, int max ){
		//先頭改行文字分は飛ばす。
		int from = 0;
		// Skips a leading run of CR and LF; empty or all-newline text returns "". The line then
		// ends at the first CR or LF and is cut to max characters. For example,
		// "\n\nhello\r\nworld" with max 3 gives "hel".
		while( from < text.length() ){
			if( text.charAt( from ) != '\n' && text.charAt( from ) != '\r' )
				break;
			from++;
		}
		if( from == text.length() )
			return "";

		int posN = text.indexOf("\n", from);
		int posR = text.indexOf("\r", from);
		int end;
		// indexOf returns -1 for a missing terminator, so the smaller index is taken only when
		// both terminators exist.
		if( posN == -1 ){
			end = posR;
		}else if( posR == -1 ){
			end = posN;
		}else{
			end = (posR < posN) ? posR : posN;
		}
		if( end == -1 ){
			end = text.length();
		}
		if( end - from > max )
			end = from + max;
		return text.substring( from, end );
	}

	/**
	 * 文字列のヘッダ部分の抜き取り。制御文字と空白の連続は空白1つにまとめる。
	 */
	public static String head( String text, int max ){
		// Trims the text, then collapses each run of spaces and control characters into a single
		// space. For example, "a\t\n b" gives "a b".
		if( text == null )
			return "";
		StringBuffer sb = new StringBuffer(max);
		boolean space = false;
		text = text.trim();
		for(int i=0; i<text.length(); i++){
			char c = text.charAt(i);
			if( Character.isISOControl(c) || c == ' ' ){
				if(!space){
					sb.append(' ');
					space = true;
				}
			}else{
				space = false;
				sb.append(c);
			}
			// Checked after each append, so for max of at least 1 the result never exceeds max
			// characters.
			if( sb.length() >= max )
				break;
		}
		return sb.toString();
	}

	/*
		SWTのウィンドウテキストやトゥールチップではアンパサンドが二つあるとアンパサンドとして見て、
		一つのアンパサンドはアクセスニーモニックとして見てしまう。
		そのエスケープ。
	*/
	public static String escapeSWTToolTipText( String plain ){
		if( plain == null || plain.length() == 0 )
			return "";
		if( plain.indexOf( '&' ) == -1 )
			return plain;
		// A run of n ampersands becomes 2n+1 ampersands. For example, "A&B" gives "A&&&B" and
		// "A&&B" gives "A&&&&&B".
		return plain.replaceAll( "(&+)", "&$1$1" );
	}

	public static String escapeSWTLabelText( String plain ){
		if( plain == null || plain.length() == 0 )
			return "";
		if( plain.indexOf( '&' ) == -1 )
			return plain;
		// Doubles each ampersand, so "A&B" becomes "A&&B".
		return Tool.replaceAll( plain, "&", "&&" );
	}

	/**
	 * InputStream#read を length バイト読むか終端に達するまで繰り返す。
	 */
	public static int readComplete( InputStream r, byte[] buf, int length ) throws IOException {
		// Loops because one read may return fewer bytes than asked. Stops at length bytes or at
		// end of stream, so the returned count is below length only at end of stream.
		if( buf.length < length ){
			throw new IllegalArgumentException("buf is too short.");
		}
		int readSize = 0;
		while( true ){
			int added = r.read( buf, readSize, length - readSize );
			if( added == -1 )
				break;
			readSize += added;
			if( readSize >= length )
				break;
		}
		return readSize;
	}

	public static int readComplete( InputStream r, byte[] buf ) throws IOException {
		return readComplete( r, buf, buf.length );
	}

	/**
	 * Streamからすべて読み取る。
	 */
	public static String readComplete( InputStream in, int bufSize, Charset cs ) throws IOException{
		// Reads chunks of bufSize until one comes back short, which only happens at end of stream,
		// then decodes everything with cs. A stream whose length is an exact multiple of bufSize
		// takes one extra read that returns 0 bytes.
		ByteList list = new ByteList( bufSize );
		byte[] buf = new byte[ bufSize ];
		int size;
		do{
			size = readComplete( in, buf );
			list.add( buf, size );
		}while( size >= buf.length );
		return list.toString( cs );
	}

// String Object の nullはequalsメソッドが動かないので。

	public static boolean equals( String str1, String str2 ){
		// Two nulls are equal, and null never equals a non-null string.
		return ( str1 == null ) ? (str2 == null) : str1.equals( str2 );
	}

	public static boolean equalsIgnoreCase( String str1, String str2 ){
		return ( str1 == null ) ? (str2 == null) : str1.equalsIgnoreCase( str2 );
	}

	/**
	 * compareToであんましnullとか使いたくないので
	 */
	public static int compareTo( Comparable obj1, Comparable obj2 ){
		// Identical references, including two nulls, give 0 without calling compareTo, and null
		// sorts before any non-null.
		if( obj1 == obj2 ){ //Object同士もそうだけど nullもこれでいいはず
			return 0;
		}else if( obj1 == null ){
			return -1;
		}else if( obj2 == null ){
			return 1;
		}else{
			return obj1.compareTo( obj2 );
		}
	}

	/**
	 * 大文字・小文字を区別しない比較メソッド。nullも扱える。
	 */
	public static int compareToIgnoreCase( String str1, String str2 ){
		if( str1 == null && str2 == null ){
			return 0;
		}else if( str1 == null ){
			return -1;
		}else if( str2 == null ){
			return 1;
		}else{
			return str1.compareToIgnoreCase( str2 );
		}
	}

	public static boolean hasFlag( long value, long flag ){
		// True when any bit of flag is set in value, not necessarily all of them. For example,
		// hasFlag(5, 6) is true because bit 2 is shared.
		if( ( value & flag ) != 0 )
			return true;
		else
			return false;
	}

	public static boolean hasFlag( int value, int flag ){
		if( ( value & flag ) != 0 )
			return true;
		else
			return false;
	}

	private static int javaMajor = 0;
	private static int javaMinor = 0;

	private static boolean minJavaVersion( int major, int minor ){
		// Passes with a higher major, or with the same major and a minor at least as high. For
		// (1,5), "1.6" passes through its minor and "11.0.2" through its major.
		if( javaMajor > major || javaMajor >= major && javaMinor >= minor )
			return true;
		return false;
	}

	static{
		// Parses the first one or two dot-separated parts of java.version, so "1.8.0_292" gives 1
		// and 8. If a part is not numeric, the values parsed before it are kept, otherwise 0, and
		// the stack trace is printed.
		int major=0,minor=0;
		try{
			String javaVersion = System.getProperty( "java.version" );
			String[] splited = javaVersion.split("\\.");
			major = Integer.parseInt( splited[0] );
			if( splited.length >= 2 ){
				minor = Integer.parseInt( splited[1] );
			}
		}catch( NumberFormatException ex ){
			ex.printStackTrace();
		}
		javaMajor = major;
		javaMinor = minor;
	}

	/**
	 * These initialisers run after the static block above, because static initialisation follows
	 * source order. Before that block, javaMajor is still 0 and both flags would be false.
	 */
	public static final boolean javaVersion1_5_orHigher = minJavaVersion( 1, 5 );
	public static final boolean javaVersion1_6_orHigher = minJavaVersion( 1, 6 );

// ここまでメソッド。
// -----------------------------------
// ここからclone固有
	/**
	 * 行区切り変換
	 * nullがくると nullかえすけど
	 */
	public static String convertLineDelimiter( String src, String delimiter ){
		// Turns CRLF and a lone CR into LF first, then LF into the delimiter. Replacing '\r' first
		// would turn CRLF into two breaks. For example, "a\r\nb\rc" with "\r\n" gives
		// "a\r\nb\r\nc". A null delimiter or a null or empty src is returned as it is.
		if( delimiter == null ){
			return src;
		}
		if( src == null || src.length() == 0 ){
			return src;
		}
		StringBuffer sb = new StringBuffer( src );
		Tool.replaceAll( sb, "\r\n", "\n" );
		Tool.replaceAll( sb, "\r", "\n" );
		Tool.replaceAll( sb, "\n", delimiter );
		return sb.toString();
	}

	/**
	 * 改行コードを含むような文字列では、Selection情報を保存をするためにDatabaseとかに保存するには、その改行コードの変わり様によっては
	 * 選択位置が変わっちゃうので、index変換をする必要がる。その変換した値を返す。
	 *
	 * @param platformIndex プラットフォーム依存のIndex
	 * @param textBoxText テキストボックスのテキスト
	 * @param delim 改行デリミタ
	 */
	public static int getStorableIndex( int platformIndex, String textBoxText, String delim ){
		// Subtracts one for each delimiter that starts before platformIndex, so each delimiter
		// counts as a single char; a single-char delimiter needs no change. For example,
		// "ab\r\ncd" with "\r\n" and index 5 finds one delimiter at 2 and gives 4.
		if( delim.length() == 1 || platformIndex == 0 )
			return platformIndex;

		int count = 0;
		int pos = 0;
		while (true) {
			pos = textBoxText.indexOf(delim, pos);
			if (pos == -1 || pos >= platformIndex)
				break;
			pos += delim.length();
			count++;
		}
		return platformIndex - count;
	}

	/**
	 * Reverses getStorableIndex by adding one per delimiter found before the growing index. For
	 * example, "ab\r\ncd" with storable index 4 finds the delimiter at 2 and moves to 5; the next
	 * search from 4 finds nothing, so the result is 5.
	 */
	public static int getPlatformIndex( int storableIndex, String textBoxText, String delim ){
		if( delim.length() == 1 || storableIndex == 0 )
			return storableIndex;

		int pos = 0;
		while( true ){
			pos = textBoxText.indexOf( delim, pos );
			if( pos == -1 || pos >= storableIndex )
				break;
			pos += delim.length();
			storableIndex ++;
		}
		return storableIndex;
	}

	/**
	 * bytes に value を int形式 BigEndian 書き込む。
	 */
	public static void writeInt32BigEndian( byte[] bytes, int start, int value ){
		// Writes the most significant byte at start, so 0x01020304 becomes {1,2,3,4}.
		bytes[ start     ] = (byte)( ( value >> 0x18) & 0xFF );
		bytes[ start + 1 ] = (byte)( ( value >> 0x10) & 0xFF );
		bytes[ start + 2 ] = (byte)( ( value >> 8   ) & 0xFF );
		bytes[ start + 3 ] = (byte)( value & 0xFF );
	}

	/**
	 * Writes the low byte at start, so 0x1234 becomes {0x34,0x12}; bits above 16 are dropped.
	 */
	public static void writeInt16LittleEndian( byte[] bytes, int start, int value ){
		bytes[ start + 1 ] = (byte)( ( value >> 8   ) & 0xFF );
		bytes[ start     ] = (byte)( value & 0xFF );
	}

	/**
	 * Writes the low byte at start, so 0x01020304 becomes {4,3,2,1}.
	 */
	public static void writeInt32LittleEndian( byte[] bytes, int start, int value ){
		bytes[ start + 3 ] = (byte)( ( value >> 0x18) & 0xFF );
		bytes[ start + 2 ] = (byte)( ( value >> 0x10) & 0xFF );
		bytes[ start + 1 ] = (byte)( ( value >> 8   ) & 0xFF );
		bytes[ start     ] = (byte)( value & 0xFF );
	}

	/**
	 * 文字列を NFC に正規化する。
	 * Java6未満では jp.selnolio.tools.Normalizer を使う。
	 */
	public static String normalize( CharSequence str ){
		// On Java 1.6 or later this uses java.text.Normalizer with NFC; otherwise it delegates to
		// jp.selnolio.tools.Normalizer.
		if( javaVersion1_6_orHigher ){
			return java.text.Normalizer.normalize( str, java.text.Normalizer.Form.NFC );
		}else{
			return jp.selnolio.tools.Normalizer.normalize( str );
		}
	}

	public static int[] parseIntArray( String str ){
		// Parses comma-separated decimals, so "1,2,3" gives {1,2,3}. Any piece that is not an int,
		// including the empty piece from ",," or one with spaces, makes the whole result null.
		if( str == null || str.length() == 0 )
			return null;
		String[] numstr = Tool.split( str, ',', 0 );
		if( numstr.length == 0 )
			return null;
		try{
			int[] result = new int[ numstr.length ];
			for( int i=0; i<numstr.length; i++ ){
				result[i] = Integer.parseInt( numstr[i] );
			}
			return result;
		}catch( NumberFormatException ex ){
			return null;
		}
	}

	/**
	 * @return {r, g, b};
	 */
	public static int[] parseInt24( String ffffff ) throws NumberFormatException {
		// Parses hex and splits it into three 8-bit channels, so "ff8000" gives {255,128,0}. Bits
		// above the low 24 are dropped, and invalid hex throws NumberFormatException.
		int num = Integer.parseInt( ffffff, 16 );
		return new int[]{ num >> 16 & 0xFF, num >> 8 & 0xFF, num & 0xFF };
	}

	/**
	 * @param rgb {r, g, b}
	 */
	public static String formatInt24( int[] rgb, String defaultString ){
		// Writes each channel through intToHexString, so {255,128,0} gives "ff8000". A null array
		// or one shorter than three entries returns defaultString.
		if( rgb == null || rgb.length < 3 )
			return defaultString;
		StringBuffer sb = new StringBuffer( 6 );
		for( int i=0; i<3; i++ )
			intToHexString( sb, rgb[i] );
		return sb.toString();
	}

	/**
	 * 文字コードを表示する。
	 */
	public static void dumpCharCode( StringBuffer out, String str ){
		// For each char writes its hex code, then the char itself unless it is a control
		// character, so "A\n" gives "41 A a ".
		if( str == null ){
			out.append( "null" );
			return;
		}
		int len = str.length();
		for( int i=0; i<len; i++ ){
			char c = str.charAt( i );
			out.append( Integer.toHexString( (int)c ) ).append( ' ' );
			if( !Character.isISOControl(c) )
				out.append( c ).append( ' ' );
		}
	}

	/**
	 * A resourcePath without a leading '/' resolves against this class's package. Copies one byte
	 * at a time and leaves out open for the caller.
	 */
	public static void copyFromResource( OutputStream out, String resourcePath ) throws IOException {
		InputStream is = null;
		try{
			is = Tool.class.getResourceAsStream( resourcePath );
			if( is == null )
				throw new IOException( "No resource found:" + resourcePath );
			int b;
			while( ( b = is.read() ) != -1 )
				out.write( b );
		}finally{
			if( is != null )
				is.close();
		}
	}

	public static boolean makeDirectory( File f ){
		// mkdirs returns false when the directory already exists, so the isDirectory check counts
		// an existing directory as success.
		if( f.mkdirs() )
			return true;
		return f.isDirectory();
	}

	public static boolean isImageFile( String path ){
		if( path == null )
			return false;
		// Checks only the extension, ignoring case; the file's contents are never read.
		String lower = path.toLowerCase();
		if( !lower.endsWith( ".png" ) && !lower.endsWith( ".jpg" ) && !lower.endsWith( ".jpeg" )
		 && !lower.endsWith( ".gif" ) && !lower.endsWith( ".bmp" ) && !lower.endsWith( ".ico" ) ){
			return false;
		}
		return true;
	}

	/**
	 * Removes the longest run of spaces and tabs shared by all non-blank lines, but only when
	 * every such line is indented; any other first character returns str unchanged. For example, "
	 * a\n    b\n" gives "a\n  b\n".
	 */
	public static String unindent( String str ){
		String[] lines = splitLines( str );
		String leading = null;
		for( int i=0; i<lines.length; i++ ){
			if( lines[i].length() == 0 )
				continue;
			switch( lines[i].charAt(0) ){
			case '\r': case '\n':
				continue;
			case ' ': case '\t':
				if( leading == null ){
					// The first indented line sets the candidate prefix to its whole leading run
					// of spaces and tabs.
					Pattern pat = Pattern.compile( "^[\\t\\x20]+" );
					Matcher m = pat.matcher( lines[i] );
					if( m.find() ){
						leading = m.group();
					}
				}else{
					// Later lines shorten the prefix one char at a time until it matches. It can
					// shrink to "", which every line starts with.
					while( lines[i].startsWith( leading ) == false ){
						leading = chop( leading );
					}
				}
				break;
			default:
				return str; // no indent. return original.
			}
		}
		if( leading != null ){
			for( int i=0; i<lines.length; i++ ){
				if( lines[i].length() == 0 ) continue;
				// Lines that are empty or start with a terminator were not used to find the
				// prefix, so they are left alone here too.
				switch( lines[i].charAt(0) ){
				case '\r': case '\n':
					continue;
				}
				lines[i] = lines[i].substring( leading.length() );
			}
		}else{
			return str;
		}
		// Rejoining needs no separator because splitLines leaves each terminator on its line.
		str = "";
		for( int i=0; i<lines.length-1; i++ )
			str = str + lines[i];
		str = str + lines[lines.length-1];
		return str;
	}

	public static String chop( String str ){
		if( str == null || str.length() == 0 )
			return str;
		return str.substring( 0, str.length() - 1 );
	}

	public static int pixelToLogicalUnit( int px ){
		// Treats 96 pixels as an inch, so 96 px gives 2540 and 48 px gives 1270; integer division
		// truncates.
		return (2540 * px) / 96;
	}

	public static int pixelToTwip( int px ){
		// At 1440 twips per inch and 96 px per inch, each pixel is 15 twips, so 10 px gives 150.
		return (1440 * px) / 96;
	}

	public static Set newSetFromArray( Object[] array ){
		// Duplicates collapse through HashSet equality.
		Set result = new HashSet( array.length );
		for( int i=0; i<array.length; i++ )
			result.add( array[i] );
		return result;
	}

	public static Charset defaultCharset(){
		if( javaVersion1_5_orHigher ){
			return Charset.defaultCharset();
		}else{
			return Charset.forName( System.getProperty("file.encoding") );
		}
	}

	public static IOException newIOException( String message, Throwable cause ){
		// Older runtimes get the cause's stack trace folded into the message text in place of the
		// two-argument constructor.
		if( javaVersion1_6_orHigher ){
			return new IOException( message, cause );
		}else{
			return new IOException( message + "\n" + getStackTraceString( cause ) );
		}
	}

	public static File getExewrapExecutable(){
		// Returns null when java.application.path is unset; otherwise joins it with
		// java.application.name.
		String exewrapPath = System.getProperty( "java.application.path" );
		if( exewrapPath != null ){
			String exewrapName = System.getProperty("java.application.name");
			return new File( exewrapPath, exewrapName );
		}
		return null;
	}

	/**
	 * Null until saveCurrentDir is called; later changes to user.dir are not picked up.
	 */
	private static String currentDirectory;

	public static String getCurrentDirectory(){
		return currentDirectory;
	}

	/**
	 * 起動時のカレントディレクトリ (user.dir) を保存する。
	 */
	public static void saveCurrentDir(){
		// Must be called before anything changes user.dir for the saved value to be the start-up
		// directory.
		currentDirectory = System.getProperty("user.dir");
	}

	/**
	 * Get the location (URL) of the class file.
	 */
	public static String getClassLocation( Class clazz ){
		// Asks the class loader for the class's own .class resource and strips the relative path,
		// leaving the root the class was loaded from. Inside a jar this looks like
		// "jar:file:/x/app.jar!/"; in a class folder it looks like "file:/x/classes/". Returns
		// null when the resource is missing.
		String fqcn = clazz.getName();
		String relativePath = fqcn.replace( '.', '/' ) + ".class";
		URL classUrl = clazz.getClassLoader().getResource( relativePath );
		if( classUrl == null )
			return null;
		String absolutePath = classUrl.toExternalForm();
		return absolutePath.substring( 0, absolutePath.length() - relativePath.length() );
	}

	public static File getJarPath( String classLocation ){
		// Accepts only jar: URLs that end in "!/". Strips the "!/" and, for a file-based jar, the
		// "jar:" prefix, then turns the remaining file: URI into a File. For example,
		// "jar:file:/x/app.jar!/" gives /x/app.jar.
		if( !classLocation.startsWith("jar:") || !classLocation.endsWith("!/") )
			return null;
		classLocation = classLocation.substring( 0, classLocation.length() - 2 );
		if( classLocation.startsWith("jar:file:") ){
			classLocation = classLocation.substring( 4 ); //先頭の "jar:" を取り除く

			try{
				URI uri = new URI( classLocation );
				return new File( uri );
			}catch( URISyntaxException e ){
				e.printStackTrace();
				return null;
			}
		}else{
			return null;
		}
	}

	public static File getProgramDirectory( Class clazz ){
		// Tries three sources in order: the executable path properties, the folder that holds the
		// jar, and last the class root folder itself when running from loose class files.
		File exewrapPath = getExewrapExecutable();
		if( exewrapPath != null )
			return exewrapPath.getParentFile();

		String classLocation = getClassLocation( clazz );

		File jarPath = getJarPath( classLocation );
		if( jarPath != null )
			return jarPath.getParentFile();

		try{
			URI uri = new URI(classLocation);
			return new File( uri );
		}catch( URISyntaxException e ){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 指定のファイルの内容で、mdsの各Digestを更新する。
	 * mdsには以下のようなDigestを計算するオブジェクトを渡す
	 * <ul>
	 * <li>java.security.MessageDigest#getInstance( "SHA" );
	 * <li>java.security.MessageDigest#getInstance( "SHA-256" );
	 * <li>java.security.MessageDigest#getInstance( "SHA-512" );
	 * </ul>
	 */
	public static void getDigest( File file, MessageDigest[] mds ) throws IOException{
		// Feeds each chunk to every digest, so one pass over the file updates them all; the caller
		// creates the digests and reads their results afterwards.
		FileInputStream fin = null;
		BufferedInputStream in = null;
		try{
			fin = new FileInputStream( file );
			in = new BufferedInputStream( fin );
			byte[] buf = new byte[8192];
			int size = 0;
			while( ( size = in.read( buf ) ) != -1 ){
				for( int i=0; i<mds.length; i++ )
					mds[i].update( buf, 0, size );
			}
		}finally{
			// Closing the buffered stream also closes the file stream under it, so the file stream
			// is closed directly only when wrapping it failed.
			if( in != null )
				in.close();
			else if( fin != null )
				fin.close();
		}
	}

	/**
	 * 指定のパスからファイルをダウンロードする。
	 * @return レスポンスのコード
	 */
	public static int download( URL url, OutputStream out ) throws IOException{
		HttpURLConnection conn = null;
		try{
			// Redirects are not followed, so a 3xx response returns its code. Any status other
			// than 200 returns early without writing to out.
			conn = (HttpURLConnection)url.openConnection();
			conn.setAllowUserInteraction(false);
			conn.setInstanceFollowRedirects(false);
	        conn.setRequestMethod("GET");
	        conn.connect();
	        int res = conn.getResponseCode();
	        if( res != HttpURLConnection.HTTP_OK )
	        	return res;

	        InputStream is = null;
	        BufferedInputStream bi = null;
	        try{
		        is = conn.getInputStream();
		        bi = new BufferedInputStream( is );
		        byte[] buf = new byte[8192];
		        int size;
		        // Reads until a short chunk, which readComplete returns only at end of stream, and
		        // writes only the bytes actually read; out is not closed.
		        do{
		        	size = Tool.readComplete( bi, buf );
		        	out.write( buf, 0, size );
		        }while( size >= buf.length );
	        }finally{
	        	if( bi != null )
	        		bi.close();
	        	else if( is != null )
	        		is.close();
	        }
		}finally{
			// disconnect runs on every exit, including the early return for a non-200 code.
			if( conn != null)
			conn.disconnect();
		}
		return HttpURLConnection.HTTP_OK;
	}


	/**
	 *	実行ファイルに空白文字が含まれてたら引用符でくくる。
	 */
	public static void quoteExecPath( StringBuffer sb, String execPath ){
		// Only a space triggers quoting, and a path already wrapped in quotes is appended as it
		// is; null or empty appends nothing. For example, C:\Program Files\a.exe is appended
		// inside quotes.
		if( execPath == null || execPath.length() == 0 )
			return;

		if( execPath.indexOf( ' ' ) == -1 ){
			sb.append( execPath ); //空白なし
		}else{
			if( execPath.charAt( 0 ) == '"' && execPath.charAt( execPath.length()-1 ) == '"' ){ //既に引用符でくくられてるのなら
				sb.append( execPath );
			}else{ //まだ引用符で囲まれていない
				sb.append( '"' ).append( execPath ).append( '"' );
			}
		}
	}

	/**
		Windows のコマンドライン引数として渡せるように、引用符でくくってエスケープする。
		引用符の直前と末尾のバックスラッシュは二重にする。
	*/
	public static String escapeArgumentWindows( String plainArg ){
		// Wraps the argument in quotes and puts a backslash before each '"'. Each backslash in a
		// run that ends at a '"' or at the end of the string is doubled, so the quote that follows
		// is not escaped. For example, a\"b gives "a\\\"b", dir\ gives "dir\\", and a\b stays a\b.
		StringBuffer sb = new StringBuffer( plainArg.length() * 2 + 2 );
		sb.append( '"' );
		for( int i=0; i<plainArg.length(); i++ ){
			char c = plainArg.charAt( i );
			switch( c ){
			case '\\':
				// Looks ahead over the rest of the run. Every backslash in the run sees the same
				// end, so the whole run is doubled.
				int next = i+1;
				while( next < plainArg.length() && plainArg.charAt( next ) == '\\' )
					next++;
				if( plainArg.length() == next || plainArg.charAt( next ) == '"' ){
					sb.append( "\\" );
				}
				break;
			case '"':
				sb.append( '\\' );
				break;
			}
			sb.append( c );
		}
		sb.append( '"' );
		return sb.toString();
	}

	/**
	 * リソースの ${key} を context の値で置換して、一時ファイルに書き出す。
	 */
	public static File copyWithReplace( String resourcePath, String prefix, String postfix, Map context, File dir ) throws IOException{
		// Creates a temp file in dir, or in the default temp folder when dir is null. Reads the
		// resource, found relative to SWTMainWindow's package, as default-charset text. Replaces
		// each ${key} from context, with missing keys becoming empty, and writes the result with
		// the writer's default encoding.
		File f = null;
		FileOutputStream out = null;
		OutputStreamWriter osw = null;
		try{
			InputStream in = null;
			f = File.createTempFile( prefix, postfix, dir );
			out = new FileOutputStream( f );
			osw = new OutputStreamWriter( out );
			in = SWTMainWindow.class.getResourceAsStream( resourcePath );
			if( in == null )
				throw new IOException( "No resource found:" + resourcePath );
			String contents;
			try{
				contents = Tool.readComplete( in, 4096, Tool.defaultCharset() );
			}finally{
				in.close();
			}
			// \w+ limits keys to letters, digits and underscore, and group 1 is the bare key. For
			// example, "Hi ${name}" with name=Bob gives "Hi Bob".
			Pattern ptn = Pattern.compile("\\$\\{(\\w+)}");
			String outStr = Tool.replaceAll( contents, ptn, 1, context );
			osw.write( outStr );
		}finally{
			// Closing the writer flushes it and closes the file stream under it.
			if( osw != null )
				osw.close();
		}
		return f;
	}

	/**
	 * substring() メソッドに同じだけど、文字列の長さを超えて指定しても例外を投げない。
	 */
	public static String substring( String str, int start, int end ){
		// Clamps end to the string length and turns a start at or past the end into "". For
		// example, ("abc",1,10) gives "bc" and ("abc",5,6) gives "". A negative start is not
		// clamped.
		if( str == null || str.length() <= start )
			return "";
		if( str.length() < end )
			return str.substring( start );
		else
			return str.substring( start, end );
	}
}
