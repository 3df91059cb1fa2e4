/*
 * Supplies the key material for this package: a global and a per-thread SecretKey, sealing of raw
 * key bytes under a key built from the host name plus an optional TIBCO_HOME seed, and a
 * passphrase secret built from a callback password and credentials. protectBytes writes a leading
 * version byte that unprotectBytes reads to rebuild the same host key, so both need the same host
 * and seed file. At class load the global key is restored from a system property in the form
 * LocalEncryptor.getKeyForLocal writes.
 */
package com.tibco.security.dyn.impl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedByteArrayFactory;
import com.tibco.security.Hasher;
import com.tibco.security.dyn.Constants;
import com.tibco.security.dyn.LegacySupport;
import com.tibco.security.impl.certs.CryptoVendor;
import com.tibco.security.impl.util.HashCodeUtil;
import com.tibco.security.util.TibcryptUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

/**
 * Derives a symmetric key from some environmental secrets.
 * Key material is read from the users' TIBCO_HOME
 * The location of the follow formation is used:
 * 1. The System property named TIBCO_HOME
 * 2. The local environment named TIBCO_HOME
 */
public class KeyDerivation {	
    static final int AES_KEY_BYTES = 16;

    private static ThreadLocal<SecretKey> threadKey = new ThreadLocal<SecretKey>();
    private static SecretKey globalKey = null;
    
    static {
        // Runs once at class load; any decode or unprotect failure aborts class initialization, so
        // every later use of KeyDerivation fails too.
        String skStr = System.getProperty(Constants.PROPERTY);
        if (skStr != null) {
            try {
                int pos = 0;
                if (skStr.startsWith("#!#")) pos = 3;
                byte[] skBytes = unprotectBytes(com.tibco.security.impl.certs.Base64.decode(skStr.substring(pos)));

                setGlobalKey(new SecretKeySpec(skBytes, "AES"));
            }
            catch (Exception exc) {
                throw new RuntimeException(exc);
            }
        }
    }
    
    public static void setThreadKey(SecretKey key) {
        threadKey.set(key);
    }
    
    public static SecretKey getThreadKey() {
        return threadKey.get();
    }
    
    public static void setGlobalKey(SecretKey key) {
        globalKey = key;
    }
    
    public static SecretKey getGlobalKey() {
        return globalKey;
    }
    
    /**
     * Encrypts the given key bytes with a host-derived key and prepends the version byte.
     */
	public static byte[] protectBytes(byte[] skBytes) {
		// The 16-byte salt is the host key and is zeroed in finally even on failure; the result is
		// one version byte followed by the encrypted bytes.
		byte[] salt = new byte[AES_KEY_BYTES];
		try {
			byte version = deriveSalt(salt);
            byte[] encrypted = CryptoVendor.getInstance().rename(CryptoVendor.b2c(skBytes), 0, salt);

    		// prepend version to encrypted
            return HashCodeUtil.concatenateBlock(new byte[] { version }, encrypted);
		}
		catch (Exception exc) {
			throw new RuntimeException(exc);
		}
        finally {
        	TibcryptUtil.wipe(salt);
        }
    }
	
    static byte deriveSalt(byte[] salt) {
        byte[] seed = readSeed(false);
        byte[] hash;
        try {
            hash = Hasher.generateHash(31, seed, Hasher.SHA1, InetAddress.getLocalHost().getHostName().toCharArray());
        }
        catch (Exception exc) {
            throw new RuntimeException(exc);
        }
        assert salt.length == AES_KEY_BYTES;
        System.arraycopy(hash, 0, salt, 0, salt.length);
        // Example: without a readable seed file readSeed returns its 2-byte default, giving -128
        // (0x80), whose clear 0x40 bit makes deriveKeyMaterial use the fixed seed later. Any other
        // seed length gives -64 (0xC0), whose 0x40 bit makes it demand the seed file.
        return seed.length == CERT_12_2_SEED ? (byte) -128 : (byte) -64;
    }
    
	/**
	 * Looks up TIBCO_HOME as a system property, then as an environment variable, and reads the
	 * Base64 "seed" entry of .seed.bin there. With mandatory false each failure falls back to the
	 * default seed; with true each failure throws.
	 */
	private static byte[] readSeed(boolean mandatory) {
		byte[] seed = null;
		
        String tibco_home = System.getProperty("TIBCO_HOME");
        if (tibco_home == null) {
            tibco_home = System.getenv("TIBCO_HOME");
        }
        
        if (tibco_home != null) {
        	File seedFile = new File(tibco_home, ".seed.bin");
        	Properties props = new Properties();
        	try {
                props.load(new FileInputStream(seedFile));
                String encoded = props.getProperty("seed");
                if (encoded == null) {
                    if (mandatory) throw new RuntimeException("Corrupted seed.bin");
                }
                else {
                    try {
                        seed = com.tibco.security.impl.certs.Base64.decode(encoded);
                    }
                    catch (RuntimeException exc) {
                        if (mandatory) throw new RuntimeException("Corrupted seed.bin", exc);
                    }
                }
            } catch (FileNotFoundException e) {
                if (mandatory) throw new RuntimeException("Expected " + seedFile.getAbsolutePath() + " not found");
            } catch (IOException e) {
            	if (mandatory) throw new RuntimeException(e);
            }
        }
        else {
        	if (mandatory) throw new RuntimeException("TIBCO_HOME not found");
        }

		if (seed == null) seed = new byte[] { 20, 8 }; //default weak
		return seed;
	}

	private static final int CERT_12_2_SEED = 2;
	/**
	 * Rebuilds the host key from the version byte alone: bit 0x40 requires the seed file,
	 * otherwise the fixed seed is used, and the hash matches deriveSalt's only for the same host
	 * name.
	 */
	private static byte[] deriveKeyMaterial(byte typeSelector) {
		byte seed[];
		if ((typeSelector & 0x40) != 0) {
			seed = readSeed(true);
		}
		else {
			seed = new byte[] { 20, 8 }; //default weak
		}

        byte[] passwordHash;
        try {
        	passwordHash = Hasher.generateHash(31, seed, Hasher.SHA1, InetAddress.getLocalHost().getHostName().toCharArray());
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    
        byte[] keyMaterial = new byte[AES_KEY_BYTES];
        System.arraycopy(passwordHash, 0, keyMaterial, 0, keyMaterial.length);
        return keyMaterial;
	}

    /**
     * Reverses protectBytes: a first byte with bit 0x40 or 0x80 set is stripped and used to
     * rebuild the host key; otherwise the whole array goes to undo with no derived key. An empty
     * array throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] unprotectBytes(byte[] protectedEncoded) {
		// resolve encoding sensible to TIBCO_HOME
    	byte[] dke = null;
		char[] pw = null;
		try {
			if ((protectedEncoded[0] & 0xC0) != 0) {
				dke = deriveKeyMaterial(protectedEncoded[0]);
				byte[] unversioned = new byte[protectedEncoded.length - 1];
				System.arraycopy(protectedEncoded, 1, unversioned, 0, unversioned.length);
				protectedEncoded = unversioned;
			}
			pw = CryptoVendor.getInstance().undo(protectedEncoded, 0, dke);
			return charsToBytes(pw);
		} catch (AXSecurityException e) {
			throw new RuntimeException(e);
		}
		finally {
			TibcryptUtil.wipe(dke);
			TibcryptUtil.wipe(pw);
		}
	}

	/**
	 * Each char becomes its high byte then its low byte, so n chars give 2n bytes; e.g. 0x0141
	 * gives 0x01, 0x41.
	 */
	private static byte[] charsToBytes(char[] chars) {
		byte[] bytes = new byte[2 * chars.length];
		int pos = 0;
		for (char c : chars) {
			bytes[pos++] = (byte) ((c >> 8) & 0xFF);
			bytes[pos++] = (byte) (c & 0xFF);
		}
		return bytes;
	}


	/**
	 * Concatenates LegacySupport.serialVersionUID, the handler's password and each option's text,
	 * then hashes it. With asUTF16 the secret is the hash's Base64 text encoded as UTF-16 bytes;
	 * otherwise it is the first 16 hash bytes. Any exception, even from the handler, becomes a
	 * RuntimeException.
	 */
	public static EncryptedByteArray buildSecret(CallbackHandler handler, Object[] options, boolean asUTF16) {
		char[] chars = null;
		StringBuilder builder = new StringBuilder();
		try {
			builder.append(LegacySupport.serialVersionUID);

			if (handler != null) {
				PasswordCallback pwcb = new PasswordCallback("prompt", false);
				handler.handle(new Callback[] { pwcb });
				builder.append(pwcb.getPassword());
				pwcb.clearPassword();
			}
			if (options != null) {
				for (Object option : options) {
					appendValue(builder, option);
				}
			}

			// calculate passphrase
			chars = new char[builder.length()];
			builder.getChars(0, chars.length, chars, 0);

			if (asUTF16) {
				String b64Mid = com.tibco.security.impl.certs.Base64.encode(Hasher.generateHash(33, new byte[] { 20, 1 }, Hasher.SHA1, chars));
				byte[] bytes = b64Mid.getBytes("UTF16");
	            return EncryptedByteArrayFactory.getInstace(bytes);
			}
			
			byte[] key = new byte[AES_KEY_BYTES];
			System.arraycopy(Hasher.generateHash(33, new byte[] { 20, 1 }, Hasher.SHA1, chars), 0, key, 0, key.length);
            EncryptedByteArray secret = EncryptedByteArrayFactory.getInstace(key);
            TibcryptUtil.wipe(key);
            return secret;
		}
		catch (Exception exc) {
			throw new RuntimeException(exc);
		}
		finally {
			TibcryptUtil.wipe(chars);
	        TibcryptUtil.wipe(builder);
		}
	}

	/**
	 * Non-arrays append their string form and char arrays their characters. Primitive arrays
	 * append each element as decimal text with no separator, so byte[]{1, -2} gives "1-2", and
	 * object arrays recurse. A null option or element throws at getClass.
	 */
	private static void appendValue(StringBuilder builder, Object thing) {
		if (!thing.getClass().isArray()) {
			builder.append(thing);
		}
		else {
			Class<?> component = thing.getClass().getComponentType();
			if (component == char.class) {
				builder.append((char[]) thing);
				return;
			}
						
			if (component == byte.class) {
				for (byte temp : (byte[]) thing) {
					builder.append(temp); //implicit cast
				}
			}
			else if (component == int.class) {
				for (int temp : (int[]) thing) {
					builder.append(temp);
				}
			}
			else if (component == long.class) {
				for (long temp : (long[]) thing) {
					builder.append(temp);
				}
			}
			else if (component == short.class) {
				for (short temp : (short[]) thing) {
					builder.append(temp);
				}
			}
			else if (component == double.class) {
				for (double temp : (double[]) thing) {
					builder.append(temp);
				}
			}
			else if (component == float.class) {
				for (float temp : (float[]) thing) {
					builder.append(temp);
				}
			}
			else if (component == boolean.class) {
				for (boolean temp : (boolean[]) thing) {
					builder.append(temp);
				}
			}
			else {
				for (Object temp : (Object[]) thing) {
					appendValue(builder, temp);
				}
			}
		}
	}
}
