// Stand-in for the Entrust toolkit's com.entrust.toolkit.util.SecureByteArray, written from its
// caller (impl/entrust61/EncryptedByteArrayImpl): bytes kept encrypted in memory (AES-GCM under a
// key of the instance's own, through the JDK) with a sensitivity level; wipe clears them for good.
// Failures are SecurityExceptions.
package com.entrust.toolkit.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class SecureByteArray {
    private final int sensitivity;
    private SecretKey key;
    private final byte[] iv = new byte[12];
    private byte[] data;

    public SecureByteArray(byte[] bytes, int sensitivity) {
        this.sensitivity = sensitivity;
        protect(bytes);
    }

    public SecureByteArray(InputStream in, int sensitivity) throws IOException {
        this.sensitivity = sensitivity;
        byte[] bytes = in.readAllBytes();
        protect(bytes);
        Arrays.fill(bytes, (byte) 0);
    }

    public SecureByteArray(SecureByteArray other) {
        this.sensitivity = other.sensitivity;
        byte[] bytes = other.getByteArray();
        protect(bytes);
        Arrays.fill(bytes, (byte) 0);
    }

    private void protect(byte[] bytes) {
        try {
            key = KeyGenerator.getInstance("AES").generateKey();
            new SecureRandom().nextBytes(iv);
            data = cipher(Cipher.ENCRYPT_MODE).doFinal(bytes);
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, key, new GCMParameterSpec(128, iv));
        return c;
    }

    /** @return a copy of the bytes in clear */
    public byte[] getByteArray() {
        if (data == null)
            throw new SecurityException("the secure byte array was wiped");
        try {
            return cipher(Cipher.DECRYPT_MODE).doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public void wipe() {
        if (data != null)
            Arrays.fill(data, (byte) 0);
        data = null;
        key = null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SecureByteArray && MessageDigest.isEqual(getByteArray(), ((SecureByteArray) obj).getByteArray());
    }

    @Override
    public int hashCode() {
        return sensitivity;
    }
}
