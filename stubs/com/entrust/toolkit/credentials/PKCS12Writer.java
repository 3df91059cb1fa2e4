// Stand-in for the Entrust toolkit's com.entrust.toolkit.credentials.PKCS12Writer, written from its
// caller (impl/entrust61/EntrustIdentity): where User.write and User.changePassword write the
// profile, as a PKCS#12 structure (the stand-in for iaik.pkcs.pkcs12.PKCS12). The stream is flushed
// after each write, since the caller hands in a buffered stream it never flushes.
package com.entrust.toolkit.credentials;

import com.entrust.toolkit.exceptions.UserFatalException;

import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;

import java.io.IOException;
import java.io.OutputStream;

public class PKCS12Writer {
    private final OutputStream out;
    private final int iterations;

    /**
     * @param out where the profile goes
     * @param type not used (the caller passes 2)
     * @param iterations the iteration count of the key encryption
     */
    public PKCS12Writer(OutputStream out, int type, int iterations) {
        this.out = out;
        this.iterations = iterations;
    }

    /** Writes these keys and certificates protected by the password. */
    public void write(KeyBag[] keys, CertificateBag[] certs, char[] password) throws UserFatalException {
        try {
            PKCS12 pfx = new PKCS12(keys, certs, iterations);
            pfx.encrypt(password);
            pfx.writeTo(out);
            out.flush();
        } catch (IOException | PKCSException e) {
            throw new UserFatalException("cannot write the profile: " + e.getMessage(), e);
        }
    }
}
