/*
 * Wraps an X.509 certificate chain as a principal named by the leaf certificate's subject
 * distinguished name. The chain, the leaf's subject and an optional key store are kept as
 * properties. setSubjectsCredentials and removeSubjectsCredentials copy those properties into or
 * out of a JAAS Subject's credential sets, and are meant to be used as a pair.
 */
package com.tibco.security.principals;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;

public class X500Principal extends LaxPropertyPrincipal {

    private static final long serialVersionUID = 1L;

    public static final String CERT_CHAIN =
        "com.tibco.security.principals.CertChains";
    public static final String X500PRINCIPAL =
        "com.tibco.security.principals.Principal";
    public static final String KEYSTORE =
        "com.tibco.security.principals.KeyStore";

    private static final Set<String> relevantProperties =
        new HashSet<String>(1);

    static {
        relevantProperties.add(CERT_CHAIN);
    }

    public X500Principal(X509Certificate[] chain) {
        this(chain, null);
    }

    public X500Principal(X509Certificate[] chain, KeyStore keyStore) {
        // chain[0] is taken as the leaf, so an empty array throws ArrayIndexOutOfBoundsException
        // before any property is set.
        super(chain[0].getSubjectX500Principal().getName(), relevantProperties);

        setProperty(CERT_CHAIN, chain);
        setProperty(X500PRINCIPAL, chain[0].getSubjectX500Principal());
        if (keyStore != null) {
            setProperty(KEYSTORE, keyStore);
        }
    }

    @Override
    public void setSubjectsCredentials(Subject subject) {
        subject.getPublicCredentials().add(getProperty(CERT_CHAIN));
        Object obj = getProperty(KEYSTORE);
        if (obj != null) {
            subject.getPrivateCredentials().add(obj);
        }
    }

    @Override
    public void removeSubjectsCredentials(Subject subject) {
        // Set removal matches by equals, which for an array is identity, so only the same chain
        // array object that was added is removed.
        subject.getPublicCredentials().remove(getProperty(CERT_CHAIN));
        Object obj = getProperty(KEYSTORE);
        if (obj != null) {
            subject.getPrivateCredentials().remove(obj);
        }
    }
}
