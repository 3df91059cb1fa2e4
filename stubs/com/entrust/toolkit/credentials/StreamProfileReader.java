// Stand-in for the Entrust toolkit's com.entrust.toolkit.credentials.StreamProfileReader, written
// from its caller (impl/entrust61/EntrustIdentity): a profile read from a stream. The Entrust
// profile format is proprietary; the stand-in User reads the stream as a PKCS#12 structure.
package com.entrust.toolkit.credentials;

import java.io.InputStream;

public class StreamProfileReader implements CredentialReader {
    private final InputStream in;

    public StreamProfileReader(InputStream in) {
        this.in = in;
    }

    public InputStream getInputStream() {
        return in;
    }
}
