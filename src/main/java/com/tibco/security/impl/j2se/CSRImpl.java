/*
 * Generates a key pair and turns it either into a DER-encoded PKCS#10 certification request or
 * into a self-signed X.509 certificate, building the ASN.1 structures with the Harmony classes and
 * signing them through the JCA Signature API. Both generators go through createKeyPair, which
 * stores the shrouded private key and the public key in fields. getPrivateKey and getPublicKey
 * therefore return null until a generator has run, and afterwards return the keys from the latest
 * call. The signature algorithm follows the key algorithm: RSA is signed with SHA-256 with RSA,
 * DSA with SHA-1 with DSA, and other names are rejected.
 */
package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.CSR;
import com.tibco.security.Cert;
import com.tibco.security.DN;
import com.tibco.security.PKFactory;
import com.tibco.security.ShroudedPK;
import com.tibco.security.impl.certs.SecurityConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.harmony.security.pkcs10.CertificationRequest;
import org.apache.harmony.security.pkcs10.CertificationRequestInfo;
import org.apache.harmony.security.x501.Name;
import org.apache.harmony.security.x509.AlgorithmIdentifier;
import org.apache.harmony.security.x509.AlternativeName;
import org.apache.harmony.security.x509.BasicConstraints;
import org.apache.harmony.security.x509.Certificate;
import org.apache.harmony.security.x509.Extension;
import org.apache.harmony.security.x509.Extensions;
import org.apache.harmony.security.x509.GeneralName;
import org.apache.harmony.security.x509.GeneralNames;
import org.apache.harmony.security.x509.KeyUsage;
import org.apache.harmony.security.x509.SubjectKeyIdentifier;
import org.apache.harmony.security.x509.SubjectPublicKeyInfo;
import org.apache.harmony.security.x509.TBSCertificate;
import org.apache.harmony.security.x509.Validity;

public class CSRImpl extends CSR {
	/**
	 * Algorithm identifiers given by OID with DER NULL parameters; one is picked per key algorithm
	 * by both generators.
	 */
	private static final AlgorithmIdentifier SHA1withDSA = new AlgorithmIdentifier("1.2.840.10040.4.3",new byte[]{5, 0});
	private static final AlgorithmIdentifier SHA2withRSA = new AlgorithmIdentifier("1.2.840.113549.1.1.11",new byte[]{5, 0});
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set by createKeyPair; shrouded with the caller's password.
	 */
	private	ShroudedPK	privateKey = null;
	private PublicKey m_publicKey;
    public CSRImpl()
    {
    }
    
    /**
     * keySize is passed to KeyPairGenerator.initialize as the key size. The private key is kept in
     * shrouded form for getPrivateKey.
     */
    public byte[] generateCSR(char password[], int keySize, java.lang.String keyAlg, DN dname) throws AXSecurityException {
    	// Runs before the keyAlg check below, so the fields are already updated when that check
    	// throws.
    	KeyPair kp = createKeyPair(password, keySize, keyAlg);
        
        try {
            // Re-parses the provider's X.509 encoding of the public key into Harmony's
            // SubjectPublicKeyInfo so it can be embedded in the request.
            SubjectPublicKeyInfo si = (SubjectPublicKeyInfo) SubjectPublicKeyInfo.ASN1.decode(kp.getPublic().getEncoded());
                        
        	// The DN's string form is parsed back into an X.501 Name, so it must print in a syntax
        	// Name accepts.
        	Name subject = new Name(dname.toString());
            
        	// Version 0 is the PKCS#10 version; the null attributes argument leaves the request
        	// without attributes.
        	CertificationRequestInfo certRequestInfo = new CertificationRequestInfo(0, subject, si,null);
        	
        	AlgorithmIdentifier algID;
        	// Case-insensitive, so "rsa" also selects SHA2withRSA.
        	if(keyAlg.equalsIgnoreCase("RSA")){
        		algID = SHA2withRSA;
        	}else if(keyAlg.equalsIgnoreCase("DSA")){
        		algID = SHA1withDSA;
        	}else{
        		throw new AXSecurityException("unrecognized key algorithm: "+keyAlg);
        	}

        	Signature sig = Signature.getInstance(algID.getAlgorithmName());
        	sig.initSign(kp.getPrivate());
        	// The signature covers the DER encoding of the request info, which is what gets
        	// verified against the embedded public key.
        	sig.update(certRequestInfo.getEncoded());
        	
        	CertificationRequest cr = new CertificationRequest(certRequestInfo,algID,sig.sign());
        	
        	return cr.getEncoded();
        } catch (NoSuchAlgorithmException e) {
        	throw new AXSecurityException(e);
        } catch (IOException e) {
        	throw new AXSecurityException(e);
        } catch (InvalidKeyException e) {
        	throw new AXSecurityException(e);
        } catch (SignatureException e) {
        	throw new AXSecurityException(e);
        }
    }
    
    KeyPair createKeyPair(char password[], int keySize, java.lang.String keyAlg) throws AXSecurityException{
        try
        {
            // Prefers the JCE provider configured for key management and falls back to the default
            // lookup only when that provider lacks keyAlg; any other failure ends in the outer
            // catch.
            java.lang.String jceProviderName = SecurityConfig.getInstance().getJCEProvider(SecurityConfig.KEY_MANAGEMENT);
            
        	KeyPairGenerator kpg;
        	try
            {
        		kpg = KeyPairGenerator.getInstance(keyAlg, jceProviderName);
            }catch (NoSuchAlgorithmException e)
            {
                logger.debug(jceProviderName+"doesn't have "+keyAlg);            	
                kpg = KeyPairGenerator.getInstance(keyAlg);
            }
            
            // For example 2048 for RSA; a size the generator rejects throws and is wrapped as
            // AXSecurityException below.
            kpg.initialize(keySize);
            
            KeyPair kp = kpg.generateKeyPair();
            // Wraps the private key as a PK and shrouds it with the password; the raw key stays in
            // kp so the caller can sign with it at once.
            privateKey = PKFactory.createShroudedPK(PKFactory.createPK(kp.getPrivate()), password, 2);
            m_publicKey = kp.getPublic();

            return kp;
        } catch (Exception e) {
        	throw new AXSecurityException(e);
        }
    }
    
    public Cert generateSelfSignedCert(char password[], int keySize, java.lang.String keyAlg, DN dname, Date start, Date end, BigInteger serialNumber) throws AXSecurityException {
    	AlgorithmIdentifier algID;
    	// Unlike generateCSR, the algorithm is checked before any key is generated, so a rejected
    	// name leaves the fields unchanged.
    	if(keyAlg.equalsIgnoreCase("RSA")){
    		algID = SHA2withRSA;
    	}else if(keyAlg.equalsIgnoreCase("DSA")){
    		algID = SHA1withDSA;
    	}else{
    		throw new AXSecurityException("unrecognized key algorithm: "+keyAlg);
    	}

        KeyPair kp = createKeyPair(password, keySize, keyAlg);

        try
        {
            SubjectPublicKeyInfo si = (SubjectPublicKeyInfo) SubjectPublicKeyInfo.ASN1.decode(kp.getPublic().getEncoded());
            
        	Name name = new Name(dname.toString());
        	Validity validity = new Validity(start, end);
        	
        	List extensions = new ArrayList();
        	
        	// digitalSignature, nonRepudiation, keyEncipherment, dataEncipherment, keyCertSign, cRLSign
        	boolean[] usageBits = {true,true,true,true,false,true,true,false,false};
        	extensions.add(new Extension("2.5.29.15",true,new KeyUsage(usageBits)));
        	
        	byte[] basicConstraintVal = {0x30, 0x00};
        	extensions.add(new Extension("2.5.29.19",false,new BasicConstraints(basicConstraintVal)));
        	java.lang.String emailAddress = dname.getAttributeValue(DN.EMAIL);
        	if(emailAddress!=null){
        		GeneralNames altNames = new GeneralNames();
        		altNames.addName(new GeneralName(GeneralName.RFC822_NAME,emailAddress));
        		AlternativeName altName = new AlternativeName(true,altNames);
        		extensions.add(new Extension("2.5.29.17",false,altName));
        	}
            MessageDigest sha1Digest = MessageDigest.getInstance("SHA");
            sha1Digest.reset();
            byte[] identifier = sha1Digest.digest(si.getSubjectPublicKey());
        	SubjectKeyIdentifier subjId = new SubjectKeyIdentifier(identifier);
        	extensions.add(new Extension("2.5.29.14",false,subjId));
        	
        	Extensions exts = new Extensions(extensions);
        	
        	// Version value 2 means X.509 v3, which extensions require; the same name as issuer
        	// and subject makes the certificate self-signed, and the two nulls leave out the
        	// unique IDs.
        	TBSCertificate tbsCert = new TBSCertificate(
        			2,
        			serialNumber,
        			algID,
        			name,
        			validity,
        			name,
        			si,
        			null,
        			null,
        			exts);

        	Signature sig = Signature.getInstance(algID.getAlgorithm());
            sig.initSign(kp.getPrivate());
            // Signs the DER encoding of the TBS part with the private key of the same pair, so the
            // certificate verifies with its own public key.
            sig.update(tbsCert.getEncoded());
            byte[] signature = sig.sign();
            
            Certificate cert = new Certificate(tbsCert, algID, signature);
            
	    	CertificateFactory cf = CertificateFactory.getInstance("X509");
	    			
	    	// Re-parses the DER bytes through the platform CertificateFactory to get a standard
	    	// X509Certificate for CertImpl.
	    	X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));

	    	return new CertImpl(x509Cert);
        }
        catch (Exception e)
        {
        	// Any exception from building, signing or parsing is wrapped here.
        	throw new AXSecurityException(e);
        }
    }
    
    public ShroudedPK getPrivateKey()
    {
    	// Holds the key from the latest createKeyPair call.
    	return privateKey;
    }     
        
    public PublicKey getPublicKey()
    {
    	return m_publicKey;
    }
}
