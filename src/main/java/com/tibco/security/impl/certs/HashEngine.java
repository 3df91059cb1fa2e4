package com.tibco.security.impl.certs;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Hasher;
import com.tibco.security.TIBCOSecurity;
import com.tibco.security.impl.util.Debugger;
import com.tibco.security.impl.util.HashCodeUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton producing salted SHA-1 or MD5 digests. Each digest carries its salt, so verify can
 * recompute it from the plain text.
 */
public class HashEngine
{
  protected static HashEngine instance = null;

  // define the length of the salt
  private static final int DEFAULT_LENGTH = 2;

  // define the character set
  private static final String CHARSET_NAME = "UTF-8";

  // define the algorithm for cryptographic hash function
  private static final String SHA1_ALGORITHM = "SHA-1";

  // define the algorithm for the MD5 based hash
  private static final String MD5_ALGORITHM = "MD5";

  // define the secure random number generator (PRNG)
  private SecureRandom random = null;

  /**
   * References the logger object
   */
  static final Logger logger = LoggerFactory.getLogger(Hasher.class);

  private HashEngine(SecureRandom rand)
  {
    random = rand;
  }

  public synchronized static boolean isInitialized()
  {
    return (instance != null);
  }


  /**
   * Initialize the Hash Engine
   *
   * @exception AXSecurityException if the engine cannot be created
   */

  public static void init() throws AXSecurityException
  {
    if (instance != null) return;



    try
    {
      instance = new HashEngine(TIBCOSecurity.getSecureRandom());
    } catch (Exception ex)
    {
      logger.error(null, ex);
      throw new AXSecurityException("Unable to initialize crypto vendor ", ex);
    }

  }

  /**
   * @return the Hash Engine instance
   *
   * @exception AXSecurityException if the engine cannot be created
   */
  public static HashEngine getInstance() throws AXSecurityException
  {
    init();
	return instance;
  }

/**
 * @param in the input plaintext
 * @param algorithm the algorithm used to generate the digest
 * @param rand the optional secure random number generator
 *
 * @return the digest string
 */
  public String hash(String in, int algorithm, SecureRandom rand)
    throws AXSecurityException
 {
   // Replaces the instance's generator for this call and all later calls. A null argument falls
   // back to the configured vendor's generator.
   if(rand == null)
   {
     random = SecurityConfig.getInstance().getSecureRandom();
   }
   else
   {
     random = rand;  
   }
   return computeHash(in, algorithm);
  }

  /**
   * @param in the input plain text
   * @param algorithm the message digest algorithm
   *
   * @return the digest string
   */
  protected String computeHash(String in, int algorithm)
           throws AXSecurityException
  {
    byte[] salt;
    String result;
    byte[] bytesToDigest;
    if (in == null)
    {
      throw new AXSecurityException("Unable to generate digest from a null input text");
    }

    try
    {
      bytesToDigest = in.getBytes(CHARSET_NAME);
    }
    catch (Exception e)
    {
      throw new AXSecurityException("Cannot get correct encoding ", e);
    }

    // Generate salt for cracker resistance
    salt = generateSalt();
    try
    {
      // perform algorithm
      switch (algorithm)
      {
        // The result is the Base64 of the 20-byte SHA-1 hash followed by the salt.
        // verifyBase64Digest splits at byte 20, so this order must not change.
        case Hasher.SHA1_ALGORITHM: // SHA-1

          // calculate SHA-1 digest from the input
          // (base64msg = truehash + salt)
          return HashCodeUtil.concatenate64(sha1Digest(salt, bytesToDigest), salt);

        // The result has the form salt:hash. verifyMd5 splits on the first colon and decodes the
        // salt as hex.
        case Hasher.MD5_ALGORITHM: // MD5

          // calculate MD5 digest from the input
          // (signatureMsg = salt:truehash)
          result = HashCodeUtil.buildMD5String(salt, md5Digest(salt, bytesToDigest));
          break;

        // An unknown algorithm number reaches the caller as an AXSecurityException wrapping
        // NoSuchAlgorithmException.
        default:
          throw new NoSuchAlgorithmException("Algorithm #"
                                                     + algorithm +
                                                     " is not supported.");

      }
    }
    catch (AXSecurityException se)
    {
      // Rethrown unchanged, so the generic catch below does not wrap it a second time.
      throw se;
    }
    catch (Exception e)
    {
      throw new AXSecurityException("Exception during hash generation.", e);
    }
    return result;
  }


/**
 * Takes plaintext and a digest and verify whether they match
 *
 * @param original the input plain text
 * @param digest the digest string
 * @param algorithm the message digest algorithm
 *
 * @return the verification result
 */
  public boolean verify(String original, String digest, int algorithm)
    throws AXSecurityException
  {
    byte[] bytesToDigest;
    boolean result;
    // Two nulls count as a match. Exactly one null never matches.
    if (original == null && digest == null)
    {
      return true;
    }
    if (original == null || digest == null)
    {
      return false;
    }

    try
    {
      // Fresh bytes on every call, because md5Digest overwrites this array in place.
      bytesToDigest = original.getBytes(CHARSET_NAME);
    }
    catch (Exception e)
    {
      throw new AXSecurityException("Cannot get correct encoding " + e.getMessage());
    }

    try
    {
      // perform algorithm
      switch (algorithm)
      {
        case Hasher.SHA1_ALGORITHM: // SHA-1

          // calculate SHA-1 digest from the input and verify the new digest
          // with the original one.
          result = verifyBase64Digest(bytesToDigest, digest);
          break;

        case Hasher.MD5_ALGORITHM: // MD5

          // calculate MD5 digest from the input and verify the new digest
          // with the original one.
          result = verifyMd5(bytesToDigest, digest);
          break;

        default:
          throw new NoSuchAlgorithmException("Algorithm #" + algorithm
                                             + " is not supported.");
      }
    }
    catch (AXSecurityException se)
    {
      throw se;
    }
    catch (Exception e)
    {
      throw new AXSecurityException("Exception during hash generation.", e);
    }
    return result;
  }

  /**
   * Each random byte selects one of 64 characters by its low six bits. For example, byte 0xFF
   * gives index 63, the comma. All the characters are ASCII, so each encodes to one UTF-8 byte.
   */
  private String randomToken(int length)
  {
    byte[] buf = new byte[length];
    char[] token = new char[length];

    SecureRandom sr = getRandom();

    // Falls back to the vendor generator when the instance holds none.
    if(sr == null)
      sr = SecurityConfig.getInstance().getSecureRandom();

    sr.nextBytes(buf);

    String alphabet
      = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,";

    for (int i = 0; i < token.length; i++)
    {
      token[i] = alphabet.charAt(buf[i] & 0x0000003f);
    }

    return new String(token);
  }

/**
 * @param original the input plain text
 * @param digestWithSalt the digest with embedded salt
 * @return the verification result
 */

  private boolean verifyBase64Digest(byte[] original, String digestWithSalt)
    throws AXSecurityException
  {
    byte[] thehash;
    byte[] thesalt;

    // decompose the digest, where digestWithSalt = thehash + salt
    byte[][] p = HashCodeUtil.splitBase64String(digestWithSalt, 20);
    // Offset 20 is the SHA-1 digest length. Everything after it is the salt.
    thehash = p[0];          //extract hash from message
    thesalt = p[1];          //extract salt from message

    // calculate new SHA-1 digest from the input
    byte[] newhash = sha1Digest(thesalt, original);

    // MessageDigest.isEqual compares the full arrays and also returns false when the lengths
    // differ.
    return digestEquals(thehash, newhash);
  }



/**
 * @param original the input plain text
 * @param signatureMsg the digest string with embedded message
 *                     digest and salt
 * @return the verification result
 */
  private boolean verifyMd5(byte[] original, String signatureMsg)
    throws AXSecurityException
  {

    if(signatureMsg == null)
      throw new AXSecurityException ("Null digest found in the input param");

    // decompose the digest, where signatureMsg = salt:truehash
    int colonIndex = signatureMsg.indexOf(':');
    if (colonIndex == -1)
    {
      throw new AXSecurityException("invalid hash markers in MD5 hashed value");
    }
    String valueOfSalt = signatureMsg.substring(0, colonIndex);
    String originalTruehash = signatureMsg.substring(colonIndex + 1);
    byte[] byteSalt = HashCodeUtil.fromHex(valueOfSalt);

    //we will compute a new hash here from the salt:input
    byte[] newTruehash = md5Digest(byteSalt, original);

    Debugger.debugPrint(" String salt =" + valueOfSalt + " String truehas =" +
                originalTruehash + " byte salt =" + HashCodeUtil.toHex(byteSalt) +
                " new hash= " + HashCodeUtil.toHex(newTruehash));

    String newSignatureMsg
        = HashCodeUtil.buildMD5String(byteSalt, newTruehash);

    // The stored value must match the rebuilt string exactly, including the hex format and case
    // that buildMD5String produces.
    return newSignatureMsg.equals(signatureMsg);
  }


/**
 * @return the random salt
 */
  protected byte[] generateSalt() throws AXSecurityException
  {
    // With DEFAULT_LENGTH 2 the salt is two ASCII bytes. The loop repeats only if encoding
    // produced an empty array.
    byte[] salt = null;

    String tempSalt;
    do
    {
      tempSalt = randomToken(DEFAULT_LENGTH);
      try
      {
        salt = tempSalt.getBytes(CHARSET_NAME);
      }
      catch (Exception e)
      {
        throw new AXSecurityException("Cannot get correct encoding ", e);
      }
    }
    while (salt == null || salt.length <= 0);

    return salt;
  }


  protected SecureRandom getRandom()
  {
    return random;
  }

/**
 * Generate SHA1 digest
 *
 * @param salt the salt used by the message digest algorithm
 * @param original the input plain text to be digested
 *
 * @return the generated digest
 */
  protected byte[] sha1Digest(byte[] salt, byte[] original)
    throws AXSecurityException
  {
    MessageDigest md = null;

    // Build a message digest
    try
    {
      md = MessageDigest.getInstance(SHA1_ALGORITHM);
    }
    catch (Exception e)
    {
      throw new AXSecurityException("Cannot get Message Digest for SHA-1", e);
    }

    md.reset();

    // hash the msg, and then hash the salt
    try
    {
      // The message is hashed first, then the salt. Reversing the order gives a different digest,
      // and stored values would no longer verify.
      md.update(original);
    }
    catch (Exception e)
    {
      throw new AXSecurityException("Unable to get correct encoding ", e);
    }
    md.update(salt);
    // compute the hash value
    return md.digest();
  }

  /**
   *
   * @param salt the salt used by the message digest algorithm
   * @param original the input plain text to be digested
   * @return the generated MD5 digest
   */
  protected byte[] md5Digest(byte[] salt, byte[] original)
    throws AXSecurityException
  {
    MessageDigest md = null;

    // Build a message digest
    try
    {
      md = MessageDigest.getInstance(MD5_ALGORITHM);
    }
    catch (Exception e)
    {
      throw new AXSecurityException("Cannot get Message Digest for MD5", e);
    }


    // mix the salt into the msg in place
    if (salt.length > 0)
    {
      for (int i = 0; i < original.length; i++)
      {
        original[i] ^= salt[i % salt.length];
      }
    }
	

    // compute the hash value
    return (md.digest(original));
  }

  protected boolean digestEquals(byte[] expected, byte[] actual)
  {
    return MessageDigest.isEqual(expected, actual);
  }
}
