package com.tibco.security;

import com.tibco.security.impl.certs.Base64;
import com.tibco.security.impl.certs.HashEngine;
import com.tibco.security.impl.certs.KeyDerivation;
import com.tibco.security.impl.certs.SecurityConfig;
import com.tibco.security.impl.util.HashCodeUtil;
import com.tibco.security.util.TibcryptUtil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Generates and compares hash digests.
 * 
 */
public final class Hasher
{
    /**
     * SHA hash algorithm identifier.
     */
    public final static int SHA1_ALGORITHM = 11;

    /**
     * MD5 hash algorithm identifier.
     */
    public final static int MD5_ALGORITHM = 12;

    /**
     * SHA is the JCA name for SHA-1.
     */
    public static final String SHA1 = "SHA";

    public static final String SHA256 = "SHA-256";

    public static final String SHA384 = "SHA-384";

    public static final String SHA512 = "SHA-512";

    public static final String MD5 = "MD5";

    public static final String PBKDF2WithHmacSHA1 = "PBKDF2WithHmacSHA1";
    public static final String PBKDF2WithHmacSHA256 = "PBKDF2WithHmacSHA256";
    public static final String PBKDF2WithHmacSHA384 = "PBKDF2WithHmacSHA384";
    public static final String PBKDF2WithHmacSHA512 = "PBKDF2WithHmacSHA512";

    public static final String TIB_HASH_PREFIX = "<TibHash1>";
    private static final String TIB_HASH_SUFFIX = "</TibHash1>";
    
    /**
     * This is the required length of a digest without a colon, and also part of the minimum length
     * in isXMLHashString.
     */
    private static final int DIGEST_HEX_LENGTH = 32;
    /**
     * This is the required total length of a DIGEST:SALT string, colon included.
     */
    private static final int COLON_DIGEST_LENGTH = 37;

    /**
     * Generates a hash digest of the given plain text using the SHA algorithm identifier.
     * 
     * @param plainText
     *            A string to be hashed
     * @return A hash string, wrapped with <code>TIB_HASH_PREFIX</code> and the matching suffix
     * 
     * @throws AXSecurityException Security exception
     *  
     * @see Hasher#compareHash(String, String)
     */
	public static String getHashDigest(String plainText) throws AXSecurityException {
		return getHashDigest(plainText, SHA1_ALGORITHM);
	}


    /**
     * Generate hash-digest of the given plain text, using the given algorithm identifier.
	 *
     * @param plainText
     * @param hashAlgorithm SHA1/MD5 hash
     * @return A hash string, wrapped with <code>TIB_HASH_PREFIX</code> and the matching suffix
     * @throws AXSecurityException Security exception
     *  
     * @see Hasher#compareHash(String, String)
     */
    public static String getHashDigest(String plainText, int hashAlgorithm) throws AXSecurityException {
        // A null random is passed to the engine, and a null result is returned without tags.
        String digest = HashEngine.getInstance().hash(plainText, hashAlgorithm, null);
        if (digest != null) {
            digest = new StringBuilder(TIB_HASH_PREFIX).append(digest).append(TIB_HASH_SUFFIX).toString();
        }
        return digest;
    }


    /**
     * Generate hash-digest of the given plain text, using the SHA algorithm identifier.
	 * @param plainText
     * @return A hash string, wrapped with <code>TIB_HASH_PREFIX</code> and the matching suffix
     * @throws AXSecurityException Security exception
     *  
     * @see Hasher#compareHash(String, String)
     */
    public static String getHashDigest(char[] plainText) throws AXSecurityException {
        // The caller's char array is not wiped here.
        return getHashDigest(new String(plainText));
    }


    /**
     * Checks if the input string starts with <code>TIB_HASH_PREFIX</code>.
     * @param inStr input string which may or may not start with hash prefix
     * @return true if <code>inStr</code> has the prefix and is longer than it; false otherwise.
     */
    public static boolean hasHashPrefix(String inStr){
    	if (inStr == null) {
    		return false;
    	}
    	// A string equal to the prefix alone returns false.
    	if(inStr.length() <= TIB_HASH_PREFIX.length()){
    		return false;
    	}
    	if (inStr.startsWith(TIB_HASH_PREFIX))
    		return true;
    	return false;
    }


    /**
     * Removes the hash prefix and suffix tags from an encoded string.
     * @param encoded encoded string.
     * @return the string with the tags removed.
     */
    public static String extractDigest(String encoded) {
    	if (!hasHashPrefix(encoded))
    		return encoded;
    	// The suffix is optional. For example, <TibHash1>abc gives abc.
    	String ret = encoded.substring(TIB_HASH_PREFIX.length());
    	if (ret.endsWith(TIB_HASH_SUFFIX)) {
    		ret = ret.substring(0, ret.length() - TIB_HASH_SUFFIX.length());
    	}
    	return ret;
    }


    /**
     * Indicate whether or not the given hash string may be wrapped in the hash tags.
     * @param hashStr A string which may or may not be wrapped with <code>TIB_HASH_PREFIX</code>.
     * @return <code>false</code> if <code>hashStr</code> is null, too short, or ends with the
     *         suffix without starting with the prefix; <code>true</code> otherwise.<br>
     */
    public static boolean isXMLHashString(String hashStr) {
        // allow a hash as short as 32 bytes.
        final int MIN_LEN = TIB_HASH_PREFIX.length() + TIB_HASH_SUFFIX.length() + DIGEST_HEX_LENGTH;

        // Input must be at least prefix + postfix + 32bytes long.
        if (hashStr == null || hashStr.length() < MIN_LEN)
            return false;

        // If it doesn't start with the prefix but ends with the suffix, then it is not
        // an XML hash
        if (!hasHashPrefix(hashStr) && hashStr.endsWith(TIB_HASH_SUFFIX))
            return false;

        // Strings with neither tag also return true, so true means only that the string may be
        // wrapped. The minimum length is 10 + 11 + 32 = 53 characters.
        return true;
    }

    /**
     * Verify the formatting of the input hash string, with or without the XML 
     * hash tags wrapping around it.
     * 
     * @param hashStr   A hash string to be verified.
     * @return <code>true</code> if <code>hashStr</code> is in the correct format. <br>
     *         <code>false</code> if <code>hashStr</code> is null or has invalid format.<br> 
     */
    public static boolean isValidHashString(String hashStr) {
    	
    	if (hashStr == null)
    		return false;
    	
    	String digest = hashStr;
    	
    	// Bare strings pass isXMLHashString too, and extractDigest returns them unchanged.
    	if (isXMLHashString(digest))
    		digest = extractDigest(digest);
    	
    	// The presence of a colon selects between the two digest formats.
    	int index = digest.indexOf(":");
    	
        if (index == -1) {
        	//BASE64 encoded digest
        	if (digest.length() != DIGEST_HEX_LENGTH)
        		return false;
        	if (!Base64.isBase64(digest)) 
        		return false;
        }
        else {
        	//DIGEST:SALT encoded digest
        	if (digest.length() != COLON_DIGEST_LENGTH)
        		return false;
 
    		//DIGEST
    		if (!HashCodeUtil.isHex(digest.substring(0, index)))
    			return false;
    		//SALT
    		if (!HashCodeUtil.isHex(digest.substring(index + 1)))
				return false;
        }
        return true;
    }

    /**
     * Generates a hash digest of the given string without the hash tags.
     * 
     * @param hashStr The string to be hashed.                    
     * @param hashAlgorithm hash algorithm identifier passed to the digest engine
     * @param random source of randomness for the digest engine
     * 
     * @return The hashed string.
     * 
     * @throws AXSecurityException security exception
     * 
     * @deprecated Use <code>getHashDigest()</code> instead.
     */
	@Deprecated
	public static String generateHash(String hashStr, int hashAlgorithm, SecureRandom random)
	throws AXSecurityException
	{
		return HashEngine.getInstance().hash(hashStr, hashAlgorithm, random);
	}

    
    /**
     * Compares <code>inStr</code> to the hash value held in <code>digest</code>.
     * 
     * @param inStr The string to be hashed and compared 
     *            against digest string.
     * @param digest The digest containing the hash string 
     *            being compared to.
     * @param hashAlgorithm hash algorithm identifier
     * 
     * @return A boolean indicating whether the digest string
     *         matches that of the hash generated from the hash
     *         string.
     */
    public static boolean compareHash(String inStr, String digest, int hashAlgorithm)
    throws AXSecurityException
    {
    	return HashEngine.getInstance().verify(inStr, digest, hashAlgorithm);
    }


    /**
     * Compares the input string with a hash string, i.e., a string in pattern of:<br>
     * <code>TIB_HASH_PREFIX digest_data suffix</code>, or the bare digest.
     * 
     * @param inStr The input string to be compared. 
     *            If the input has the encryption prefix, it is decrypted first.
     * @param digest The digest containing the hash.
     * 
     * @return <code>true</code> if they match; <code>false</code> if they do not match or <code>inStr</code> is <code>null</code>.<br>
     * @throws AXSecurityException if <code>digest</code> is null or has invalid syntax
     */
    public static boolean compareHash(String inStr, String digest) throws AXSecurityException {
        
        // The digest is checked before inStr, so a bad digest throws even when inStr is null.
        if(digest == null){
        	throw new AXSecurityException("Invalid input digest string. The digest must not equal to null.");
        }
        if (!isValidHashString(digest)){
        	throw new AXSecurityException("Invalid input digest string, wrong digest syntax.");
        }
        if (inStr == null){
        	return false;
        }
        if (ObfuscationEngine.hasEncryptionPrefix(inStr)) {
        	char[] in = ObfuscationEngine.decrypt(inStr);
        	inStr = new String(in);
        }
        if (hasHashPrefix(digest))
        	digest = extractDigest(digest);
        
        // The colon format is checked with MD5_ALGORITHM and the bare format with SHA1_ALGORITHM,
        // matching the two forms accepted by isValidHashString.
        if (digest.indexOf(":") != -1) {
        	return compareHash(inStr, digest, MD5_ALGORITHM);
        }
        else{
        	return compareHash(inStr, digest, SHA1_ALGORITHM);
        }
    }


    /**
     * Computes a hash of the given password. The password is either an encrypted
     * string or a Base64 encoding of its characters.
     * 
     * @param iterations the hash interation count
     * @param salt the hash salt
     * @param algorithm a PBKDF2 MAC algorithm or a digest algorithm
     * @param password password to be hashed
     * @return a hash of the input password, computed with the input variables
     * @throws AXSecurityException Security exception
     * @throws IllegalArgumentException If the inputs are illegal or unsupported
     */
    public static byte[] generateHash(int iterations, byte[] salt, String algorithm, String password)
    throws AXSecurityException {
    	char[] passwordChars;
    	
    	// Without the encryption prefix, the Base64 bytes are read as big-endian UTF-16 chars, two
    	// bytes per char. For example, bytes 00 41 00 42 give AB, and an odd trailing byte is
    	// dropped.
    	if (ObfuscationEngine.hasEncryptionPrefix(password)) {
        	passwordChars = ObfuscationEngine.decrypt(password);
    	}
        else {
        	byte[] alternateEncoding = Base64.decode(password);
        	CharBuffer alternateChars = ByteBuffer.wrap(alternateEncoding).asCharBuffer();
        	passwordChars = new char[alternateChars.remaining()];
        	alternateChars.get(passwordChars);
        	// The decoded bytes are wiped once copied. The chars are wiped by the overload only on
        	// the digest path.
        	TibcryptUtil.wipe(alternateEncoding);
        }
    	return generateHash(iterations, salt, algorithm, passwordChars);
    }


    /**
     * Computes a hash of the given password characters.
     * For a digest algorithm the password array is wiped on return.
     * 
     * @param iterations the hash interation count
     * @param salt the hash salt
     * @param algorithm a PBKDF2 MAC algorithm (e.g. PBKDF2WithHmacSHA512) or a registered
     *     digest algorithm (e.g. SHA-512)
     * @param password characters to be hashed
     * @return a hash of the input password, computed with the input variables
     * @throws IllegalArgumentException iff the inputs are illegal or unsupported
     * @throws NullPointerException on missing inputs
     */
    public static byte[] generateHash(int iterations, byte[] salt, String algorithm, char[] password)
    throws IllegalArgumentException, NullPointerException {
        // The name is split twice, so PBKDF2WithHmacSHA256 gives HmacSHA256 for the MAC and SHA256
        // for the cache key. That cache key only resolves because of the unhyphenated aliases. The
        // digest is used only for its length, so PBKDF2WithHmacSHA512 derives 64 bytes. This
        // branch returns before the try, so the password is not wiped, and an unknown HMAC name
        // has no cache entry and gets a NullPointerException.
        if (algorithm.startsWith("PBKDF2With")) {
            String hmac = algorithm.substring("PBKDF2With".length());
            ThreadLocal<MessageDigest> digestTlm = DIGEST_CACHE.get(hmac.substring("Hmac".length()));
            MessageDigest digest = digestTlm.get();
            return KeyDerivation.deriveKey(password, salt, iterations, digest.getDigestLength(), hmac);
        }
        try {
            // The exception message carries only the iteration count.
            if (iterations < 1 || salt == null || password == null) {
                throw new IllegalArgumentException(Integer.toString(iterations));
            }
    
            ThreadLocal<MessageDigest> digestTlm = DIGEST_CACHE.get(algorithm);
            if (digestTlm == null) {
                throw new IllegalArgumentException(algorithm);
            }        
            MessageDigest digest = digestTlm.get();
            
            // ASCII passwords are copied byte by byte, others are UTF-8 encoded.
            byte[] passwordBytes;
            // For ASCII, copying each char as a byte gives the same bytes as UTF-8 without needing
            // an encode buffer.
            if (!hasNonAscii(password)) {
                // simple case
                passwordBytes = new byte[password.length];
                for (int i=0;i<password.length;i++)
                    passwordBytes[i] = (byte)password[i];
            } else {
                // non-ASCII case
                ByteBuffer encoded = Charset.forName("UTF8").encode(CharBuffer.wrap(password));
                // The encoder's backing array can be longer than the encoded content, and the
                // limit trims it to the real bytes.
                passwordBytes = Arrays.copyOf(encoded.array(), encoded.limit());
            }
            
            // first round, then one more round per remaining iteration.
            digest.update(passwordBytes);
            // The first round is the hash of the password bytes followed by the salt.
            byte[] out = digest.digest(salt);
            // Each further round sets out to the hash of password, salt and the previous out. With
            // iterations 3, three digests are chained, and with 1 only the first round runs.
            while (--iterations > 0) {
                digest.digest(out);
                digest.update(passwordBytes);
                digest.update(salt);
                out = digest.digest(out);
            }
            digest.reset();
            return out;
        } finally {
            // The wipe runs even when an exception is thrown, so callers must not reuse the array
            // afterwards.
            TibcryptUtil.wipe(password);
        }
    }


    /**
     * Returns true if any character of the password is outside the ASCII range.
     */
    private static boolean hasNonAscii(char[] password) {
        // Any char above 127 is outside ASCII. The scan stops at the first one found.
        for (int i=password.length-1;i>=0;i--) {
            if (password[i]>127)
                return true;
        }
        return false;
    }


    /**
     * Per-thread MessageDigest, taken from the configured provider when it supports the
     * algorithm and from the default providers otherwise.
     */
    static class MessageDigestThreadLocal extends ThreadLocal<MessageDigest> {
        private final String algorithm;
        public MessageDigestThreadLocal(String algorithm) { this.algorithm = algorithm; }
        @Override
        protected MessageDigest initialValue() {
            // The configured provider is tried first, then the default providers. If neither has
            // the algorithm, the first exception is wrapped. A ThreadLocal is used because a
            // MessageDigest instance holds state between calls.
            try { return MessageDigest.getInstance(algorithm, SecurityConfig.getInstance().getProvider()); }
            catch (NoSuchAlgorithmException ex) {
                try { return MessageDigest.getInstance(algorithm); }
                catch (NoSuchAlgorithmException ex1) { throw new RuntimeException(ex); }
            }
        }
    }

    /**
     * Map of known message digests, with cached versions of them.
     */
    private static final Map<String, ThreadLocal<MessageDigest>> DIGEST_CACHE = new HashMap<String, ThreadLocal<MessageDigest>>(5);   static {
        // The unhyphenated aliases share the same ThreadLocal and exist for the PBKDF2 lookup. MD5
        // has no alias. The map is filled only here and only read afterwards.
        registerDigest(SHA1);
        DIGEST_CACHE.put("SHA1", DIGEST_CACHE.get(SHA1));
        registerDigest(SHA256);
        DIGEST_CACHE.put("SHA256", DIGEST_CACHE.get(SHA256));
        registerDigest(SHA384);
        DIGEST_CACHE.put("SHA384", DIGEST_CACHE.get(SHA384));
        registerDigest(SHA512);
        DIGEST_CACHE.put("SHA512", DIGEST_CACHE.get(SHA512));
        registerDigest(MD5);
    }

    /**
     * Registers a per-thread digest for the given algorithm name.
     * 
     * @param algorithm digest algorithm name
     */
    private static void registerDigest(String algorithm) {
        DIGEST_CACHE.put(algorithm, new MessageDigestThreadLocal(algorithm));
    }
}
