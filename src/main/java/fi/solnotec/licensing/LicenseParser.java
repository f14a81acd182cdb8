package fi.solnotec.licensing;

import android.util.Base64;

import fi.solnotec.util.ByteArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Utility for parsing license file contents
 *
 */
class LicenseParser 
{
	/**
	 * Parse signature from the license file data.
	 * @param licensebytes binary data of a license file
	 * @return the signature data, or null if not found or did not parse
	 */
	public static byte[] parseLicenseSignature(byte[] licensebytes) {
		int[] signaturepart=findSignaturePart(licensebytes);
		if( signaturepart==null ) return null;
		byte[] signature=null;
		try {
			// A malformed Base64 body gives null, the same as a missing signature.
			signature=Base64.decode(licensebytes,signaturepart[0],signaturepart[1],0);
		} catch( IllegalArgumentException e ) {
		}	
		
		return signature;
	}
	
	/**
	 * Parse message part of a license file
	 * @param licensebytes binary data of a license file
	 * @return parsed license message options or null if parsing failed
	 */
	public static HashMap<String, ArrayList<String>> parseLicenseMessage(final byte[] licensebytes) {
		int[] messagepart=findMessagePart(licensebytes);
		if( messagepart==null ) return null;
		
		HashMap<String, ArrayList<String>> map=new HashMap<String, ArrayList<String>>();
		for( int i=messagepart[0]; i<messagepart[0]+messagepart[1];) {
			int newline=ByteArrayUtils.find(licensebytes, i, messagepart[1],new byte[]{'\n'},0,1);
			if( newline!=-1 ) {
				// Lines end at '\n'. Trimming drops a trailing '\r' and surrounding spaces, but
				// only at the line's ends.
				String line=new String (licensebytes,i,newline-i).trim();
				parseLicenseLine(map, line);
				i=newline+1;
			} else {
				// The last line needs no terminating newline.
				String line=new String (licensebytes,i,messagepart[0]+messagepart[1]-i).trim();
				parseLicenseLine(map, line);
				i=messagepart[0]+messagepart[1];				
			}
		}
		return map;
	}
	
	private static void parseLicenseLine(HashMap<String, ArrayList<String>> map, String line) {
		if( line==null || line.length()==0 ||
				line.startsWith("#") ||
				line.startsWith("//") ||
				line.startsWith("%") ) {
			// Do not parse comments
		} else {
			// Split at the first '=' only, so values may contain '='. Lines without '=' are
			// ignored.
			String[] pair=line.split("=",2);
			if( pair.length==2 ) {
				ArrayList<String> params = map.get(pair[0]);
				if( params==null ) {
					params=new ArrayList<String>();
					map.put(pair[0], params);
				}
				// Values are comma separated, and repeated keys accumulate into one list. Spaces
				// around '=' or ',' stay part of the key or value.
				params.addAll(Arrays.asList(pair[1].split(",")));
			}
		}		
	}
	
	/**
	 * The message is every byte before the BEGIN marker. It is returned as {offset, length}, with
	 * offset always 0.
	 */
	static int[] findMessagePart(byte[] bytes) {
		// The marker must be followed directly by '\n'. A "\r\n" ending does not match.
		byte[] start = "========== BEGIN-SIGNATURE-V1 ==========\n"
				.getBytes();
		int starti = ByteArrayUtils.find(bytes, 0, bytes.length, start, 0, start.length);
		if (starti != -1) {
			return new int[] { 0, starti,};
		}
		return null;
	}	
	
	static int[] findSignaturePart(byte[] bytes) {
		byte[] start = "========== BEGIN-SIGNATURE-V1 ==========\n"
				.getBytes();
		// The signature is the Base64 text between the end of the BEGIN marker line and the start
		// of the END marker. It is returned as {offset, length}.
		int starti = ByteArrayUtils.find(bytes, 0, bytes.length, start, 0, start.length);
		if (starti != -1) {
			starti += start.length;
			byte[] end = "=========== END-SIGNATURE-V1 ==========="
					.getBytes();
			int endi = ByteArrayUtils.find(bytes, starti, bytes.length, end, 0, end.length);
			if (endi != -1) {
				return new int[] { starti, endi-starti};
			}
		}
		return null;
	}
}
