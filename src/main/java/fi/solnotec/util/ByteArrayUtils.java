package fi.solnotec.util;

import java.io.ByteArrayOutputStream;

/**
 * Byte utilities.
 */
public class ByteArrayUtils {

    /**
     * Array of hexadecimals.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Converts a byte array to hex string.
     *
     * @param bytes the byte array to be converted.
     * @return HEX String value.
     */
    public static final String toHexString( byte[] bytes )
    {
        // Two hex characters per byte, so an empty array gives an empty string.
        char[] hexChars = new char[bytes.length * 2];
        for( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns the signed byte into 0..255, so both nibble indexes stay in
            // 0..15; e.g. byte -1 becomes 255 and gives "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * Converts a part of byte array to hex string.
     *
     * @param bytes the byte array to be converted.
     * @return HEX String value.
     */
    public static final String toHexString( byte[] bytes, int offset, int length )
    {
        // we want to avoid BufferOverflow
        if (offset+length > bytes.length) {
            // Clamps the length to what is left after offset; e.g. 10 bytes, offset 8, length 5
            // gives length 2 and 4 hex characters.
            length = bytes.length - offset;
        }
        char[] hexChars = new char[length * 2];
        for( int j = 0; j < length; j++ ) {
            int v = bytes[offset+j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Checks if two byte arrays are equal (same length, same bytes.)
     *
     * @param b1  first byte array.
     * @param b2  second byte array.
     * @return        's true' if two byte arrays are equal
     */
    public static final boolean equals( byte[] b1, byte[] b2 )
    {
        // Either array null, or two empty arrays, counts as not equal.
        if (b1 != null && b2 != null && b1.length != 0 && b1.length==b2.length) {
            for ( int i = 0; i < b1.length; i++ ) {
                if ( b1[i] != b2[i] ) return false;
            }
        } else {
            return false;
        }
        return true;
    }

    public static final boolean equals( byte[] b1, int off1, byte[] b2, int off2, int len )
    {
        // Returns false rather than throwing when either range would run past its array end.
        if (b1 != null && b2 != null && off1+len<=b1.length && off2+len<=b2.length) {
            for (int i = 0; i < len; i++) {
                if ( b1[off1+i] != b2[off2+i] ) return false;
            }
        } else {
            return false;
        }
        return true;
    }


    /**
     * Finds the index of the first occurrence of the pattern in the byte array using
     * a straightforward linear search.
     *
     * @param inbytes    byte array to search from
     * @param inlength   number of bytes to search from inOffset
     * @param findbytes  byte array to search for
     * @return the index of the pattern, or -1 if it is not found
     */
    public static final int find(byte[] inbytes, int inOffset, int inlength, byte[] findbytes, int findOffset, int findLength)
    {
        // we want to avoid BufferOverflow
        if (inOffset+inlength > inbytes.length) {
            // Clamps the search to the end of inbytes; e.g. 10 bytes, offset 4, length 10 searches
            // 6 positions.
            inlength = inbytes.length - inOffset;
        }

        for (int i=inOffset; i<inOffset+inlength; i++) {
            // A cheap first-byte test before the full range comparison; findbytes must have at
            // least findOffset+1 bytes.
            if (inbytes[i] == findbytes[findOffset]) {
                if (equals(inbytes, i, findbytes, findOffset, findLength)) {
                    return i;
                }
            }
        }

        return -1;
    }


    /**
     * Replace instances.
     */
    public static final byte[] replaceAll(byte[] inbytes, byte[] frombytes, byte[] tobytes )
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(inbytes.length);
        int index = 0;
        int ind = 0;
        while (index < inbytes.length) {
            // Passing the full length is fine because find clamps it to what remains after index.
            ind = find(inbytes, index, inbytes.length, frombytes, 0, frombytes.length);
            if (ind==-1) {
                out.write(inbytes, index, inbytes.length - index);
                break;
            }
            out.write(inbytes, index, ind - index);
            out.write(tobytes, 0, tobytes.length);
            // Scanning resumes after the replaced match, so matches never overlap and inserted
            // bytes are never rescanned; e.g. replacing "aa" in "aaa" gives one replacement plus
            // the trailing "a".
            index = ind + frombytes.length;
        }
        return out.toByteArray();
    }
}
