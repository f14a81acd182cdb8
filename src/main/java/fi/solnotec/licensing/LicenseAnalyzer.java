/*
 * Checks a license in two separate steps, each returning a LicenseStatus instead of throwing.
 * verifyLicenseMessageValidity matches a package name against the packagename patterns of a parsed
 * message. verifyLicenseSignatureValidity checks that the signature block, decrypted with the RSA
 * public key, equals the salted SHA-512 digest of the message text. Success is reported with the
 * ACCESS_DENIED_VALID_* codes.
 */
package fi.solnotec.licensing;

import android.util.Base64;

import fi.solnotec.log.Logger;
import fi.solnotec.util.ByteArrayUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Licence file contents analysis helper. Verifies the license data in
 * certain predefined context.
 *
 */
public class LicenseAnalyzer 
{
	/**
	 * Verify a license file data against a given package name
	 * @param licenseMessage license file contents, parsed with {@link LicenseParser#parseLicenseMessage(byte[])}
	 * @param packagename package name to validate against
	 * @return status
	 */
	public final static LicenseStatus verifyLicenseMessageValidity(
			HashMap<String, ArrayList<String>> licenseMessage, String packagename) {
		if( licenseMessage==null ) return LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND;
		ArrayList<String> packagenames=licenseMessage.get("packagename");
		if( packagenames==null ) return LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND;
		
		// Each pattern may hold '*' wildcards; the first matching pattern returns at once, and a
		// failing pattern breaks out to try the next.
		for( String lpackagename : packagenames ) {					
			int i=0;
			boolean wildcard=false;
			String remaining=packagename;
			for(;;) {
				int index = lpackagename.indexOf('*',i);
				// With no '*' left, the tail must equal the rest exactly unless a wildcard came
				// before; then it only has to end the name, so "*.app" matches "com.example.app".
				if( index==-1 ) {
					String end = lpackagename.substring(i);
					if( wildcard ) {
						int index2=remaining.indexOf(end);
						if( index2==-1 ) break;
						if( remaining.substring(index2).equals(end) )
							return LicenseStatus.ACCESS_DENIED_VALID_MESSAGE;
						break;
					}
					if( remaining.equals(end) ) 
						return LicenseStatus.ACCESS_DENIED_VALID_MESSAGE;
					break;
				} 
				
				String piece = lpackagename.substring(i,index);
				// After a '*', jump to where the piece first occurs; before the first '*', the
				// piece must sit at the very start.
				if( wildcard ) {
					int index2=remaining.indexOf(piece);
					if( index2==-1 ) break;
					remaining=remaining.substring(index2);
				}
				if( !remaining.startsWith(piece) ) {
					break;
				}
				i=index+1;
				remaining=remaining.substring(piece.length());
				// A trailing '*' accepts whatever remains, e.g. "com.example.*" against
				// "com.example.app" leaves "app" and matches.
				if( i>=lpackagename.length() )
					return LicenseStatus.ACCESS_DENIED_VALID_MESSAGE;
				wildcard=true;					
			}
		}
		
		return LicenseStatus.ACCESS_DENIED_INVALID_LICENSE;
	}
	
	/**
	 * Verify a license signature matches the data.
	 * @param licensebytes the binary data of the license
	 * @param salt the digest salt
	 * @param pubkey public key to use for verifying the license file
	 * @return status
	 */
	public final static LicenseStatus verifyLicenseSignatureValidity(byte[] licensebytes, byte[] salt, RSAPublicKey pubkey) {
		if( licensebytes==null ) return LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND;
		// The message part is every byte before the begin marker; the signature lies between the
		// begin and end markers.
		int[] messagepart=LicenseParser.findMessagePart(licensebytes);
		if( messagepart==null ) return LicenseStatus.INVALID_MESSAGE_NOT_FOUND;
		int[] signaturepart=LicenseParser.findSignaturePart(licensebytes);
		if( signaturepart==null ) return LicenseStatus.INVALID_SIGNATURE_NOT_FOUND;
		
		byte[] signature=null;
		try {
			// A malformed Base64 signature throws here, leaving signature null.
			signature=Base64.decode(licensebytes,signaturepart[0],signaturepart[1],0);
		} catch( IllegalArgumentException e ) {
		}
		if( signature==null ) {
			return LicenseStatus.INVALID_SIGNATURE;
		}
		
		try {
			// Decrypting with the public key in blocks of modulus size recovers the digest that
			// was encrypted with the private key.
			byte[] decryptedDigest = CryptUtils.runCipher(
					false, pubkey, pubkey.getModulus().bitLength(),
					"RSA/ECB/PKCS1Padding", signature);
			// The digest is recomputed over the message bytes only, so any change to them makes
			// the two differ.
			byte[] calculatedDigest=CryptUtils.generateDigest("SHA-512",salt,licensebytes,
					messagepart[0],messagepart[1]);			
			if( !ByteArrayUtils.equals(calculatedDigest, decryptedDigest) ) {
				return LicenseStatus.INVALID_SIGNATURE_MISMATCH;				
			}			
		} catch( InvalidKeyException e ) {
			return LicenseStatus.ERROR_INTERNAL;
		} catch( NoSuchAlgorithmException e ) {
			return LicenseStatus.ERROR_INTERNAL;			
		} catch( NoSuchPaddingException e ) {
			return LicenseStatus.ERROR_INTERNAL;			
		} catch( IllegalBlockSizeException e ) {
			return LicenseStatus.ERROR_INTERNAL;
		} catch( BadPaddingException e ) {
			// Bad padding means the signature was altered or made with a key that does not match.
			Logger.logW("LicenseAnalyzer", "Invalid cipher");
			return LicenseStatus.INVALID_SIGNATURE;			
		}
		return LicenseStatus.ACCESS_DENIED_VALID_SIGNATURE;
	}
}
