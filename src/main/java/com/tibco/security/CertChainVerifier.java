package com.tibco.security;

import com.tibco.security.ocsp.OCSPProvider;

import java.io.PrintStream;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks certificate chains, ordered leaf first, with the JDK's PKIX validator.
 */
public final class CertChainVerifier
{
    private static final Logger logger = LoggerFactory.getLogger(CertChainVerifier.class);

    /**
     * Verifies a chain. Without trusted certificates the chain must hold together on its
     * own: each certificate valid now and signed by the next one, the last one taken as
     * the anchor. With trusted certificates it must also lead to one of them.
     *
     * @param trace where to write the outcome, or null
     * @param chain the chain, leaf first
     * @param trustedCerts the trusted certificates, or null
     * @return the chain verified
     * @throws AXSecurityException if the chain does not verify
     */
    public static Cert[] verify(PrintStream trace, Cert[] chain, TrustedCerts trustedCerts)
        throws AXSecurityException
    {
        // With trusted certificates the chain is completed and validated against them, with no
        // CRLs, no JDK revocation check and no OCSP.
        if (trustedCerts != null)
            return validateAndCompleteChain(trace, chain, trustedCerts, null, false, null);

        // Without them, the chain's own last certificate is the only anchor, so the chain is
        // trusted as given once it holds together.
        trace(trace, chain, "verifying chain of ");
        chain_validate_jdk(CertUtils.convertCertificateList(chain), null, false);
        trace(trace, chain, "verified chain of ");
        return chain;
    }

    /**
     * Completes a peer's chain from the trusted certificates, then verifies that it leads
     * to one of them and, given a provider, checks its certificates with OCSP.
     *
     * @param trace where to write the outcome, or null
     * @param chain the peer's chain, leaf first
     * @param trustedCerts the trusted certificates
     * @param crls certificate revocation lists to check against, or null
     * @param revocationEnabled whether the JDK checks revocation too
     * @param ocspProvider the OCSP checker, or null
     * @return the completed chain, leaf first
     * @throws AXSecurityException if the chain does not verify
     */
    public static Cert[] validateAndCompleteChain(PrintStream trace, Cert[] chain, TrustedCerts trustedCerts,
        X509CRL[] crls, boolean revocationEnabled, OCSPProvider ocspProvider) throws AXSecurityException
    {
        // Checked first because the last element is read below and trace reads chain[0].
        if (chain == null || chain.length == 0)
            throw new AXSecurityException("empty certificate chain");
        if (trustedCerts == null)
            throw new AXSecurityException("no trusted certificates");

        trace(trace, chain, "validating chain of ");
        List<Cert> completed = new ArrayList<Cert>(Arrays.asList(chain));
        // Only a chain whose last certificate is not self-issued is extended; a self-issued one is
        // taken as its end.
        Cert last = completed.get(completed.size() - 1);
        if (!last.getIssuerDN().equals(last.getSubjectDN()))
        {
            // The tail starts with last itself, so its first element is skipped to avoid a
            // duplicate.
            Cert[] tail = CertUtils.completeChain(last, trustedCerts, true);
            completed.addAll(Arrays.asList(tail).subList(1, tail.length));
        }
        Cert[] result = completed.toArray(new Cert[completed.size()]);

        try
        {
            // Validates the completed chain, not the peer's original one; CRLs, if given, join as
            // an extra cert store.
            validate(CertUtils.convertCertificateList(result), trustedCerts.getTrustAnchors(), revocationEnabled, crls);
        }
        catch (AXSecurityException ex)
        {
            // Traces the peer's original chain, then rethrows the same exception.
            trace(trace, chain, "validation failed for chain of ");
            throw ex;
        }

        // OCSP runs only after PKIX has passed, and sees the completed chain.
        if (ocspProvider != null)
            ocspProvider.doOCSPValidation(trace, result);
        trace(trace, result, "validated chain of ");
        return result;
    }

    /**
     * Verifies a chain with the JDK's PKIX validator.
     *
     * @param chain the chain, leaf first
     * @param trustedCerts the trusted certificates, or null to take the chain's last
     *        certificate, which must be valid now, as the anchor
     * @param revocationEnabled whether the JDK checks revocation too
     * @throws AXSecurityException if the chain does not verify
     */
    public static void chain_validate_jdk(X509Certificate[] chain, TrustedCerts trustedCerts,
        boolean revocationEnabled) throws AXSecurityException
    {
        if (chain == null || chain.length == 0)
            throw new AXSecurityException("empty certificate chain");
        // PKIX never checks a trust anchor's dates, so without this an expired last certificate
        // would pass as the anchor.
        if (trustedCerts == null)
        {
            try
            {
                chain[chain.length - 1].checkValidity();
            }
            catch (CertificateException ex)
            {
                throw new AXSecurityException("certificate chain validation failed: " + ex.getMessage(), ex);
            }
        }
        // The anchor carries no name constraints.
        Set<TrustAnchor> anchors = (trustedCerts != null) ? trustedCerts.getTrustAnchors()
            : Collections.singleton(new TrustAnchor(chain[chain.length - 1], null));
        validate(chain, anchors, revocationEnabled, null);
    }

    /*
     * Validates the chain with PKIX up to, not including, its first certificate that is an anchor.
     */
    private static void validate(X509Certificate[] chain, Set<TrustAnchor> anchors, boolean revocationEnabled,
        X509CRL[] crls) throws AXSecurityException
    {
        try
        {
            // An empty anchor set makes this constructor throw, which the generic catch wraps.
            PKIXParameters params = new PKIXParameters(anchors);
            // When false, the default checker ignores the CRLs added below.
            params.setRevocationEnabled(revocationEnabled);
            if (crls != null)
                params.addCertStore(CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(Arrays.asList(crls))));
            // PKIX validates up to but not including the anchor, so the path stops at the first
            // anchor and later certificates are never checked. If the leaf itself is an anchor,
            // the path is empty.
            List<X509Certificate> path = new ArrayList<X509Certificate>();
            for (X509Certificate cert : chain)
            {
                if (isAnchor(cert, anchors))
                    break;
                path.add(cert);
            }
            CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(path);
            CertPathValidator.getInstance("PKIX").validate(certPath, params);
        }
        catch (CertPathValidatorException ex)
        {
            // Path failures are logged at debug and keep the validator's message; other exceptions
            // are wrapped as they are.
            logger.debug("chain validation failed", ex);
            throw new AXSecurityException("certificate chain validation failed: " + ex.getMessage(), ex);
        }
        catch (Exception ex)
        {
            throw new AXSecurityException(ex);
        }
    }

    private static boolean isAnchor(X509Certificate cert, Set<TrustAnchor> anchors)
    {
        for (TrustAnchor anchor : anchors)
        {
            // Compares whole encoded certificates; an anchor given only by name and key has no
            // certificate and never matches.
            if (cert.equals(anchor.getTrustedCert()))
                return true;
        }
        return false;
    }

    private static void trace(PrintStream trace, Cert[] chain, String what)
    {
        // Reads chain[0], so the chain must be non-empty.
        if (trace != null)
            trace.println(what + chain.length + " certificate(s), leaf " + chain[0].getSubjectDN());
    }
}
