/*
 * Serves a single Identity to JSSE under one fixed alias. The constructor records the issuer
 * principal of each certificate in the identity's signing chain. Every alias-selection method goes
 * through matchAlias: it returns the alias when the peer lists no acceptable issuers or lists one
 * of the recorded issuers, and null otherwise. The chain and private key lookups ignore the alias
 * and read the identity on each call, so signing-chain failures surface there as RuntimeException.
 */
package com.tibco.security.ssl.fips;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

public class FixedKeyManager extends X509ExtendedKeyManager {

    /**
     * The only alias ever handed out; the getters below accept any alias string.
     */
    private static final String ALIAS = "tibcofixed";
    private static final String[] ALIASES = new String[] { ALIAS };

    private final Identity identity;
    /**
     * Holds the issuers of the chain certificates, not their subjects, so a peer naming only the
     * leaf certificate's own subject does not match.
     */
    private final Set<Principal> issuerPrincipals;

    public FixedKeyManager(Identity identity) {
        this.identity = identity;
        try {
            Cert[] signingCertChain = this.identity.getSigningCertChain();
            this.issuerPrincipals = new HashSet<Principal>(signingCertChain.length);
            for(int i=0; i<signingCertChain.length; i++) {
                this.issuerPrincipals.add(signingCertChain[i].getCertificate().getIssuerX500Principal());
            }
        }
        catch (AXSecurityException e) {
            // Constructors cannot throw the checked exception through the JSSE API shape, so it is
            // wrapped unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return matchAlias(issuers);
    }

    private String matchAlias(Principal[] issuers) {
        String ret = null;
        
        // A null or empty issuer list means the peer accepts any issuer, so the identity is
        // offered.
        if(null == issuers || issuers.length == 0) {
            ret = ALIAS;
        }
        else {
            for(Principal issuer : issuers) {
                // A single matching issuer is enough. Example: recorded issuers {CN=CA1}; a peer
                // list of [CN=Other, CN=CA1] selects the alias, while [CN=Other] yields null.
                if(issuerPrincipals.contains(issuer)) {
                    ret = ALIAS;
                    break;
                }
            }
        }
        
        
        return ret;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return matchAlias(issuers);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // The alias argument is ignored: the identity's signing chain is returned for any alias.
        try {
            return CertUtils.convertCertificateList(identity.getSigningCertChain());
        }
        catch (AXSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // When no issuer matches, this returns null rather than an empty array; the server variant
        // does the same.
        return matchAlias(issuers)==null ? null : ALIASES;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        try {
            PK signingKey = identity.getSigningKey();
            // A missing signing key yields null.
            return signingKey==null ? null : signingKey.getPrivateKey();
        }
        catch (AXSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return matchAlias(issuers)==null ? null : ALIASES;
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return matchAlias(issuers);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        return matchAlias(issuers);
    }

}
