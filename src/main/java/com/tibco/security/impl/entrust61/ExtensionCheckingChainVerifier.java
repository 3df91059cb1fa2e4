package com.tibco.security.impl.entrust61;

import com.entrust.toolkit.exceptions.ExtensionException;
import com.entrust.toolkit.x509.CertVerifier;
import com.entrust.toolkit.x509.certstore.CertificateGraph;
import com.entrust.toolkit.x509.testlets.ExtensionTester;

import iaik.asn1.ObjectID;
import iaik.x509.SimpleChainVerifier;
import iaik.x509.V3Extension;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.IssuerAltName;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.PolicyConstraints;
import iaik.x509.extensions.PolicyMappings;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.netscape.NetscapeBaseUrl;
import iaik.x509.extensions.netscape.NetscapeCaPolicyUrl;
import iaik.x509.extensions.netscape.NetscapeCaRevocationUrl;
import iaik.x509.extensions.netscape.NetscapeCertRenewalUrl;
import iaik.x509.extensions.netscape.NetscapeComment;
import iaik.x509.extensions.netscape.NetscapeRevocationUrl;
import iaik.x509.extensions.netscape.NetscapeSSLServerName;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Simple chain verifier whose extension check enforces basic constraints and key usage on IAIK
 * certificates. Unrecognized critical extensions are handed to the Entrust ExtensionTester.
 */
class ExtensionCheckingChainVerifier extends SimpleChainVerifier
{
    private static final long serialVersionUID = 1L; 

    /**
     * Override of {@see iaik.x509.SimpleChainVerifier#checkExtensions(java.security.cert.X509Certificate[], int)}
     */
    protected void checkExtensions(X509Certificate[] certChain, int index) throws CertificateException
    {
        // Assume index is 0 based:
        boolean hasUnhandledCritical = false;
        // Certificates that are not IAIK objects skip every extension rule here.
        if (!(certChain[index] instanceof iaik.x509.X509Certificate)) return;
        boolean hasBasicConstraints = false;

        // check extensions in certificates
        V3Extension ext = null;
        iaik.x509.X509Certificate cert = (iaik.x509.X509Certificate)certChain[index];
        Enumeration<?> extensions = cert.listExtensions();
        if (extensions != null)
        {
            while (extensions.hasMoreElements())
            {
                ext = (V3Extension)extensions.nextElement();
                ObjectID id = ext.getObjectID();
                if (id.equals(BasicConstraints.oid))
                {
                    hasBasicConstraints = true;
                    // Check BasicConstraints:
                    BasicConstraints bCon = (BasicConstraints)ext;
                    if (!bCon.ca())
                    {
                        // A leaf at index 0 may be non-CA, but any certificate above it must be a
                        // CA.
                        if (index == 0) continue;
                        else throw new CertificateException("Extension error: certificate at index " + index + " is marked as non-CA certificate");
                    } 
                    else if (index == 0)
                    {
                        // The end-entity certificate must not claim to be a CA.
                        throw new CertificateException("Extension error: certificate at index 0 is marked CA certificate");
                    }
                    else
                    {
                        // check path length constraint
                        int pathLen = bCon.getPathLenConstraint();
                        // At index i there are i - 1 intermediates below this CA, and -1 means no
                        // limit. For example, a CA at index 3 with pathLen 1 fails, because 1 < 2.
                        if ((pathLen != -1) && (pathLen < index - 1))
                        {
                            throw new CertificateException("Extension error: pathLenConstraint violated!");
                        }
                    }
                }
                else if (id.equals(KeyUsage.oid))
                {
                    // Only CA positions (index > 0) must allow certificate signing; the leaf's key
                    // usage is not examined here.
                    KeyUsage ku = (KeyUsage)ext;
                    // check if the keyCertSign bit is set
                    if ((index > 0) && (ku.get() & 32) == 0)
                    {
                        throw new CertificateException("Extension error: keyusage does not allow certificate signing");
                    }
                }
                else if (id.equals(AuthorityKeyIdentifier.oid))
                {
                    // not handled at the moment
                }
                else if (id.equals(CRLDistributionPoints.oid))
                {
                    // not handled at the moment
                }
                else if (id.equals(CRLNumber.oid))
                {
                    // not handled at the moment
                }
                else if (id.equals(ExtendedKeyUsage.oid))
                {
                    // not handled at the moment
                }
                else if (id.equals(IssuerAltName.oid))
                {
                    // not handled at the moment
                }
                else if (id.equals(PolicyMappings.oid))
                {
                    // not handled at the moment
                }
                else if (id.equals(ReasonCode.oid))
                {
                    // not handled at the moment
                }
                else if (id.equals(PolicyConstraints.oid))
                {
                    // not handled at the moment
                }
                else if (id.equals(SubjectAltName.oid))
                {
                    // not handled at the moment
                }
                else if (id.equals(SubjectKeyIdentifier.oid))
                {
                    // not handled at the moment
                }
                else if (id.equals(NetscapeBaseUrl.oid))
                {
                    // not handled at the moment
                }
                else if (id.equals(NetscapeCaPolicyUrl.oid))
                {
                    // not handled at the moment
                }
                else if (id.equals(NetscapeCaRevocationUrl.oid))
                {
                    // not handled at the moment
                }
                else if (id.equals(NetscapeCertRenewalUrl.oid))
                {
                    // not handled at the moment
                }
                else if (id.equals(NetscapeComment.oid))
                {
                    // not handled at the moment
                }
                else if (id.equals(NetscapeRevocationUrl.oid))
                {
                    // not handled at the moment
                }
                else if (id.equals(NetscapeSSLServerName.oid))
                {
                    // not handled at the moment
                }
                else // unhandled Extensions
                {
                    // The loop goes on, so basic constraints and key usage listed later are
                    // still checked.
                    if (ext.isCritical())
                    {
                        hasUnhandledCritical = true;
                    }
                }               
            }
        }
        // Any certificate found at an index > 0 MUST be a CA certificate
        // no basic constraints extension then certificate does not have CA attr.
        if ((!hasBasicConstraints) && (index > 0) && (certChain[index].getVersion() >= 3))
        {
            // Version 1 and 2 certificates are exempt. The message counts from 1, so index 2 is
            // reported as certificate 3.
            throw new CertificateException("Extension error: Certificate " + (index + 1) + " does not have a basic constraints extension!");
        }
        if (hasUnhandledCritical) {
            try {
                // The last element is the anchor for the Entrust verifier and must be an IAIK
                // certificate.
                iaik.x509.X509Certificate caCert = (iaik.x509.X509Certificate)certChain[certChain.length - 1];
                ExtensionTester tester = new ExtensionTester(new CertVerifier(caCert, null, null));
                iaik.x509.X509Certificate[] certTree = new iaik.x509.X509Certificate[certChain.length];
                // The whole chain is copied, not just up to index. Every element must be an IAIK
                // certificate or the copy throws ArrayStoreException.
                System.arraycopy(certChain, 0, certTree, 0, certChain.length);
                tester.validate(certTree);
            } catch (ExtensionException e) {
                // Callers only ever see CertificateException from this method.
                throw new CertificateException(e);
            } finally {
                // The shared certificate graph is cleared after every tester run, whether it
                // passed or failed.
                CertificateGraph.Graph().clear();
            }
        }
    }

}
