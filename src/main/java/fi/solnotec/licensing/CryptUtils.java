package fi.solnotec.licensing;

import android.util.Base64;

import fi.solnotec.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Helper class with cryptography related functionality
 * 
 *
 */
public final class CryptUtils {
	/**
	 * Shared by all callers. Base64 and file-cipher operations clear it first; the file digest
	 * method only appends to it.
	 */
	private static List<File> mIntermediateFiles=new LinkedList<File>();	
	/**
	 * Get the temporary output files created by the last executed encryption,
	 * decryption, or encoding operation. 
	 * 
	 * @return the temporary files
	 */
	public static List<File> getIntermediateFiles() {
		// Returns the live list, so a later operation clears or extends what the caller holds.
		return mIntermediateFiles;
	}	
	// ---- Digest ----------------------------------------------------------------------------	
	/**
	 * Generate a digest of the contents of a file
	 * 
	 * @param digestAlgorithm digest algorithm to use. See {@link MessageDigest} 
	 * @param salt salt to use, or null for no salt
	 * @param inputfile file to digest
	 * @param outputfile result file
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws NoSuchAlgorithmException
	 */
	public static final void generateDigest(String digestAlgorithm,
			byte[] salt, File inputfile, File outputfile) throws IOException,
			FileNotFoundException, NoSuchAlgorithmException {
		// Unlike the other file operations, this does not clear the intermediate list first, so
		// its output is appended to earlier entries.
		FileUtils.saveFile(outputfile, generateDigest(digestAlgorithm,
				salt, FileUtils.loadFile(inputfile)), true);
		mIntermediateFiles.add(outputfile);
	}
	
	/**
	 * Generate a digest of the contents of a byte array
	 * 
	 * @param digestAlgorithm digest algorithm to use. See {@link MessageDigest} 
	 * @param salt salt to use, or null for no salt
	 * @param inbytes the binary data to digest
	 * @return the digest
	 * @throws NoSuchAlgorithmException
	 */
	public static final byte[] generateDigest(
			String digestAlgorithm, byte[] salt, byte[] inbytes)
			throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
		// The salt wraps the data: it is fed whole before the data, then rotated by five bytes
		// after it. For salt S = s0..s9 the input is S + data + s5..s9 + s0..s4. The salt must be
		// at least 5 bytes long or the offset update throws.
		if( salt!=null ) digest.update(salt);
		digest.update(inbytes);
		if( salt!=null ) {
			digest.update(salt,5,salt.length-5);
			digest.update(salt,0,5);
		}
		return digest.digest();
	}
	
	/**
	 * Generate a digest of the contents of a byte array
	 * 
	 * @param digestAlgorithm digest algorithm to use. See {@link MessageDigest} 
	 * @param salt salt to use, or null for no salt
	 * @param inbytes the binary data to digest
	 * @param offset offset in the inbytes array
	 * @param length length of data
	 * @return the digest
	 * @throws NoSuchAlgorithmException
	 */
	public static final byte[] generateDigest(
			String digestAlgorithm, byte[] salt, byte[] inbytes, 
			int offset, int length) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
		if( salt!=null ) digest.update(salt);
		// Only inbytes[offset, offset+length) is hashed. The salting is the same as in the
		// whole-array variant, so both give the same digest for the same bytes.
		digest.update(inbytes,offset,length);
		if( salt!=null ) {
			digest.update(salt,5,salt.length-5);
			digest.update(salt,0,5);
		}
		return digest.digest();
	}

	// ---- BASE64 Handling ------------------------------------------------------------------
	
	/**
	 * Encode a file to BASE64 format
	 * @param infile file to encode
	 * @param outfile resulting BASE64 encoded file 
	 * @throws Exception
	 */
	public static final void encodeBase64(File infile, File outfile) throws Exception {
		mIntermediateFiles.clear();
		FileUtils.saveFile(outfile, Base64.encode(FileUtils.loadFile(infile),0), true);
		mIntermediateFiles.add(outfile);		
	}
	
	/**
	 * Decode a file from BASE64 format
	 * @param infile file in BASE64 format
	 * @param outfile resulting binary file
	 * @throws Exception
	 */
	public static final void decodeBase64(File infile, File outfile) throws Exception {
		mIntermediateFiles.clear();
		FileUtils.saveFile(outfile, Base64.decode(FileUtils.loadFile(infile),0), true);
		mIntermediateFiles.add(outfile);
	}

	// ---- RSA Key Handling --------------------------------------------------------------- 

	/**
	 * Decode RSA key from file
	 * 
	 * @param keyAlgorithm name of the key algorithm
	 * @param keyfile file to read the key from
	 * @param keyBitLength single element array to accept the bit length, or null to ignore
	 * @return the decoded key
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	public static Key decodeKey(String keyAlgorithm, File keyfile,int[] keyBitLength) 
	throws FileNotFoundException, IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		return decodeKey(keyAlgorithm,FileUtils.loadFile(keyfile),keyBitLength);
	}	
	
	/**
	 * Decode RSA key from encoded bytes, trying a public key first and
	 * a private key if that fails
	 * 
	 * @param keyAlgorithm name of the key algorithm
	 * @param keybytes the key encoded data
	 * @param keyBitLength single element array to accept the bit length, or null to ignore
	 * @return the decoded key
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	public static Key decodeKey(String keyAlgorithm, byte[] keybytes, 
			int[] keyBitLength) throws NoSuchAlgorithmException, InvalidKeySpecException 
	{
		// Tries an X.509 public key first and falls back to PKCS#8 private only on
		// InvalidKeySpecException. A non-RSA algorithm fails the cast with ClassCastException
		// rather than falling through.
		try {
			RSAPublicKey key=decodePublicKey(keyAlgorithm, keybytes);
			// The bit length is the modulus size, e.g. 2048. Callers use it to size cipher blocks.
			if( keyBitLength!=null ) keyBitLength[0]=key.getModulus().bitLength();
			return key;
		} catch( InvalidKeySpecException e ) {
			RSAPrivateKey key=decodePrivateKey(keyAlgorithm, keybytes);
			if( keyBitLength!=null ) keyBitLength[0]=key.getModulus().bitLength();
			return key;
		}
	}
	/**
	 * Decode RSA public key of a type
	 * @param keyAlgorithm name of the key algorithm
	 * @param bytes X.509 encoded key data
	 * @return decoded key
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 */
	public static final RSAPublicKey decodePublicKey(String keyAlgorithm,
			byte[] bytes) throws InvalidKeySpecException,
			NoSuchAlgorithmException 
	{
		KeyFactory keyFact = KeyFactory.getInstance(keyAlgorithm);
		X509EncodedKeySpec x509keySpec = new X509EncodedKeySpec(bytes);
		Key t = keyFact.generatePublic(x509keySpec);
		return (RSAPublicKey)t;
	}

	/**
	 * Decode RSA private key of a type
	 * @param keyAlgorithm name of the key algorithm
	 * @param bytes PKCS#8 encoded key data
	 * @return the decoded key
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 */
	public static final RSAPrivateKey decodePrivateKey(String keyAlgorithm,
			byte[] bytes) throws InvalidKeySpecException,
			NoSuchAlgorithmException {
		KeyFactory keyFact = KeyFactory.getInstance(keyAlgorithm);
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
		return (RSAPrivateKey) keyFact.generatePrivate(keySpec);
	}	
	
	/**
	 * Run cipher on a file
	 * 
	 * @param encrypt true for encryption, false for decryption
	 * @param keyAlgorithm name of the key algorithm
	 * @param cipherAlgorithm name of the cipher algorithm
	 * @param keyfile file with the key
	 * @param inputfile file to process
	 * @param outputfile result file
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws BadPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static final void runCipher(boolean encrypt,
			String keyAlgorithm, String cipherAlgorithm, 
			File keyfile, File inputfile, File outputfile) 
	throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, 
			BadPaddingException, InvalidKeyException, IllegalBlockSizeException, 
			FileNotFoundException, IOException {
		mIntermediateFiles.clear();		
		// Single-element array used as an out-parameter so decodeKey can report the modulus bit
		// length.
		int[] keyBitLength=new int[1];
		Key key=decodeKey(keyAlgorithm,keyfile,keyBitLength);
		byte[] inbytes = FileUtils.loadFile(inputfile);
		FileUtils.saveFile(outputfile, 
				runCipher(encrypt, key,keyBitLength[0],cipherAlgorithm,inbytes),true);
		mIntermediateFiles.add(outputfile);
	}	
	
	/**
	 * Run cipher on a byte array
	 * 
	 * @param encrypt true for encryption, false for decryption
	 * @param key the key
	 * @param keyBitLength cipher key bit length 
	 * @param cipherAlgorithm name of the cipher algorithm
	 * @param inbytes data to process
	 * @return encrypted or decrypted data
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws BadPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 */
	public static final byte[] runCipher(boolean encrypt, Key key, 
			int keyBitLength, String cipherAlgorithm, byte[] inbytes) throws 
			NoSuchAlgorithmException, NoSuchPaddingException,
			BadPaddingException, InvalidKeyException,IllegalBlockSizeException {
		Cipher cipher = Cipher.getInstance(cipherAlgorithm);
		// For decryption a block is the full modulus, e.g. a 2048-bit key gives 256 bytes.
		// Encryption subtracts the 11-byte overhead of PKCS#1 v1.5 padding, giving 245 plaintext
		// bytes per block, so each block fits one RSA operation.
		int blockbytes = keyBitLength / 8;
		if (encrypt) {
			cipher.init(Cipher.ENCRYPT_MODE, key);
			blockbytes = blockbytes - 11;
		} else {
			cipher.init(Cipher.DECRYPT_MODE, key);
		}
		return runCipher(cipher, inbytes, blockbytes);
	}	
	
	/**
	 * Run an initialized cipher over the data in blocks of at most blockbytes bytes
	 */
	protected static final byte[] runCipher(Cipher cipher, byte[] bytes, int blockbytes) 
	throws IllegalBlockSizeException, BadPaddingException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		int t = 0;
		// Each block goes through its own doFinal, so the output is a concatenation of independent
		// cipher blocks. Decryption must therefore use the same block size the encryption
		// produced. Empty input gives empty output.
		while (t < bytes.length) {
			// Only the last block may be shorter. For 600 bytes at 245 per block the sizes are
			// 245, 245 and 110.
			if (bytes.length - t < blockbytes)
				blockbytes = bytes.length - t;
			byte[] block = cipher.doFinal(bytes, t, blockbytes);
			t += blockbytes;
			stream.write(block, 0, block.length);
		}
		return stream.toByteArray();
	}
}
