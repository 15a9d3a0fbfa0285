package com.ellelix.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringConverter
{

    private static final byte[] hex = new byte[]
    {
            0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66
    };

    /**
     * Maps a binary value to a printable ASCII string in hexadecimal presentation
     * @param bytes the binary value
     * @param offset The start position within the binary value
     * @param length The length of the binary string
     * @return the ascii string
     */
    public static String hex2ASCII(byte[] bytes, int offset, int length)
    {
        int i, x;
        // Each input byte yields three output bytes: two digits and a trailing separator. For
        // example, length 4 gives a 12-character string. offset + length must not exceed
        // bytes.length.
        byte[] rs = new byte[length * 3];
        for (i = x = 0; i < length; i++,x+=3)
        {
            // Masking removes sign extension, so bytes 0x80..0xFF index the table with nibbles
            // 8..15 rather than with negative values.
            int b = (int) bytes[i + offset] & 0x0FF;
            rs[x]     = hex[(b >> 4) & 0x0F];
            rs[x + 1] = hex[b & 0x0F];
            rs[x + 2] = 0x20;
        }
        return new String(rs);
    }

    public static String hex2ASCII(byte[] bytes, int length)
    {
        return hex2ASCII(bytes, 0, length);
    }

    public static String hex2ASCII(byte[] bytes)
    {
        return hex2ASCII(bytes, 0, bytes.length);
    }


    public static String toBitString(int val, int bits)
    {
        // Left-padded with zeros to at least bits digits.
        StringBuilder sb = new StringBuilder(Integer.toBinaryString(val));
        while (sb.length() < bits)
            sb.insert(0, '0');
        return sb.toString();
    }

    public static Integer ascii2Int(String sVal, int defaultValue)
    {
        Integer rc = defaultValue;
        try
        {
            // The prefix makes an empty string parse as 0 instead of returning defaultValue. A
            // leading sign such as "-5" becomes "0-5" and yields defaultValue.
            rc = Integer.parseInt("0"+sVal);
        }
        catch (Exception e)
        {
            // do nothing, input was no valid integer
        }
        return rc;
    }

    /*
     * To convert the InputStream to String we use the
     * BufferedReader.readLine() method. We iterate until the BufferedReader
     * return null which means there's no more data to read. Each line will
     * appended to a StringBuilder and returned as String.
     */
    public static String convertStreamToString(InputStream is)
        throws Exception
    {
        // Uses the default charset and closes is through the reader. Every line, including the
        // last, ends in "\n".
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder  sb     = new StringBuilder();
        String         line   = null;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line)
                  .append("\n");
            }
        }
        finally
        {
            reader.close();
        }
        return sb.toString();
    }

    public static String fileExtension(String filename)
    {
        // Without a dot the whole string is returned.
        return filename.substring(filename.lastIndexOf('.') + 1);
    }

    public static String fileFilename(String filename)
    {
        int dotPos;
        int nDirStart;
        String rc = null;
        // Needs a '.' after the last '/', otherwise substring throws. For example, "a/b.txt" gives
        // "b".
        dotPos   = filename.lastIndexOf('.');
        nDirStart = filename.lastIndexOf('/') + 1;
        rc = filename.substring(nDirStart, dotPos);
        return rc;
    }

    public static String fileFilePath(String filename)
    {
        int slashPos;
        String rc;
        // Needs at least one '/'. For example, "a/b.txt" gives "a", without the slash.
        slashPos = filename.lastIndexOf('/');
        rc = filename.substring(0, slashPos);
        return rc;
    }
}
