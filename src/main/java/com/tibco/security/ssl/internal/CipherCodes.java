package com.tibco.security.ssl.internal;

import com.tibco.security.ssl.util.JSSEUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Handle cipher information
 */
public class CipherCodes {
	/**
	 * Get the codes of the default context's enabled cipher suites, leaving
	 * out NULL, MD5, EXPORT and too weak suites
	 * 
	 * @param is256BitSSL
	 *            Whether suites with AES 256 are allowed
	 * @param maxCipherStrength
	 *            Cipher strength in bits; above 128 drops AES 128 and RC4
	 *            suites, above 192 also drops 3DES suites
	 * @return integer list of cipher suites
	 */
	public static int[] getEnabledCipherCodes(boolean is256BitSSL,
			int maxCipherStrength)
    {
        // Codes come from the default JSSE context's enabled suites, so the result changes with
        // the platform's security settings.
        try {
            ArrayList<Integer> list = new ArrayList<Integer>();
            SSLContext sslContext = SSLContext.getDefault();
            SSLSocket socket = (SSLSocket) sslContext.getSocketFactory()
                    .createSocket();
            String[] enabledSuites = socket.getEnabledCipherSuites();
            for (String suite : enabledSuites) {
                // Strength limits compare against maxCipherStrength: for example 256 drops AES
                // 128, RC4 and 3DES, leaving only AES 256, which is itself dropped when
                // is256BitSSL is false.
                if (suite.contains("NULL") || suite.contains("MD5")
                        || suite.contains("EXPORT")
                        || (!is256BitSSL && suite.contains("AES_256"))
                        || ((128 < maxCipherStrength) && (suite.contains("AES_128") || suite
                                .contains("RC4")))
                        || ((192 < maxCipherStrength) && (suite.contains("3DES")))) {
                    continue;
                }
                // Suites with no known code convert to 0 and are left out, so the result may be
                // empty.
                int code = JSSEUtil.convertCipher(suite);
                if (code != 0) {
                    list.add(code);
                }
            }
            int[] ret = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                ret[i] = list.get(i);
            }
            return ret;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
