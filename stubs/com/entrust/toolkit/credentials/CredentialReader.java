// Stand-in for the Entrust toolkit's com.entrust.toolkit.credentials.CredentialReader, written from
// its callers (the stand-in User; impl/entrust61/EntrustIdentity hands User.login a
// StreamProfileReader): where User.login reads a profile.
package com.entrust.toolkit.credentials;

import java.io.InputStream;

public interface CredentialReader {
    /** @return the profile's bytes (here a PKCS#12 structure) */
    InputStream getInputStream();
}
