/*
 * Splits character input into records of string fields, separated by tabs unless another separator
 * is given. readAllRecords checks isEof before each readRecord, which gathers readToken results
 * until one returns null. readToken sets endOfLine when a field ends its line, so the next call
 * yields that null. A single pushed-back character in unget lets isEof and the CR handling look
 * ahead.
 */
package jp.selnolio.tools;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class SeparatedValueReader extends Reader
{
    private char separator;
    private Reader r;
    /**
     * -2 marks the slot empty, so that -1 (end of input) can itself be pushed back.
     */
    private int unget = -2;
    
    public SeparatedValueReader(Reader r, char separator)
    {
        this.r = r;
        this.separator = separator;
    }
    
    public SeparatedValueReader(Reader r)
    {
        this(r, '\t');
    }
    
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        return -1; // not implemented.
    }
        
    public List readAllRecords() throws IOException
    {
        ArrayList list = new ArrayList();
        
        // An empty stream gives an empty list, and a final line break adds no extra record, but an
        // empty line in the middle yields a record holding one empty string.
        while(!isEof())
        {
            String[] record = readRecord();
            list.add(record);
        }
        return list;
    }
    
    public String[] readRecord() throws IOException
    {
        ArrayList list = new ArrayList();
        for(;;)
        {
            String col = readToken();
            if(col == null) break;
            
            list.add(col);
        }
        return (String[])list.toArray(new String[ list.size() ]);
    }
    
    /**
     * Set when the last field ended a line or the input; the next readToken clears it and returns
     * null to close the record.
     */
    private boolean endOfLine = false;
    
    public String readToken() throws IOException
    {
        StringBuffer sb = new StringBuffer();
        
        if(endOfLine)
        {
            endOfLine = false;
            return null;
        }
        
        /*
         * In this state, this function return the following states - 1.
         * xxx'\t' or Line feed ==> value: xxx 2. xxx'\r','\n' ==> value: xxx
         * 3. EOF ==> value: xxx
         */
        int c;
        boolean quote = false;
        
        c = getc();
        // A separator as the first character means an empty field without ending the line.
        if(c == separator) return "";
        switch(c)
        {
            case -1: // EOF
                endOfLine = true;
                return "";
            case 10: // Line Feed
                endOfLine = true;
                return "";
            case 13: // Carriage Return
            {
                int next = getc();
                if(next == 10) // Line Feed
                {
                    // skip
                    endOfLine = true;
                    return "";
                }
                else
                {
                    ungetc(next);
                    endOfLine = true;
                    return ""; // empty!
                }
            }
            case 34: // '"'
            {
                // Only a quote as the field's first character opens a quoted field; a quote later
                // in an unquoted field is kept as text.
                quote = true;
                break;
            }
            default:
                sb.append((char)c);
        }

        // Inside quotes, separators and line breaks are appended as field text, so one quoted
        // field may span lines.
        for(;;)
        {
            c = getc();
            if(quote && c == -1) // unterminated quote at EOF
            {
                endOfLine = true;
                return sb.toString();
            }
            // With ',' as separator, the input a,"b""c" followed by CR LF yields the record a and
            // b"c: the doubled quote falls through to append one quote, and the closing quote
            // followed by CR LF ends the line.
            if(quote && c == 34) // 34:'"'
            {
                int next = getc();
                if(next == 34)
                {
                    // doubled quote: keep one
                }
                else
                {
                    if(next == separator)
                    {
                        // normal close
                    }
                    else
                    {
                        switch(next)
                        {
                            case -1:
                                endOfLine = true;
                                break;
                            case 10: // Line feed
                                endOfLine = true;
                                break;
                            case 13: // Carriage return
                            {
                                // A CR not followed by LF has that next character pushed back, so
                                // it starts the next record.
                                next = getc();
                                if(next != 10) ungetc(next);
                                // skip next Line feed
                                endOfLine = true;
                            }
                            default:
                                break;
                        }
                    }
                    return sb.toString();
                }
            }
            else if(!quote)
            {
                if(c == separator)
                {
                    return sb.toString();
                }
                if(c == 13) // \r
                {
                    int next = getc();
                    if(next != 10) ungetc(next);
                    // skip next Line feed
                    endOfLine = true;
                    return sb.toString();
                }
                if(c == 10)
                {
                    endOfLine = true;
                    return sb.toString();
                }
                if(c == -1)
                {
                    endOfLine = true;
                    return sb.toString();
                }
            }
            sb.append((char)c);
        }
    }
    
    private int getc() throws IOException
    {
        // Any value below -1 means nothing is pushed back, so the next character comes from the
        // wrapped reader.
        if(unget < -1)
        {
            return r.read();
        }
        else
        {
            int c = unget;
            unget = -2;
            return c;
        }
    }
    
    public boolean isEof() throws IOException
    {
        // Reads one character and pushes it back, so calling this consumes no input.
        int c = getc();
        ungetc(c);
        if(c == -1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    private void ungetc(int c)
    {
        unget = c;
    }
    
    public void close() throws IOException
    {
        if(r != null)
        {
            r.close();
            r = null;
        }
    }
    
    /**
     * Reuse this reader.
     * @param r
     * @throws IOException
     */
    public void reuse(Reader r) throws IOException
    {
        close();
        this.r = r;
        // The pushed-back character is cleared so it does not carry over from the old reader into
        // the new one.
        unget = -2;
    }
}
