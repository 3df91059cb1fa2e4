package com.tibco.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * Provides access to the private keys and digital certificate chains
 * of a key store, for signing and for encryption.
 * 
 * @see PK
 * @see Cert
 */
public interface Identity
{

    /**
     * Export format value for DER encoded binary X.509 certificate.
     */
    public static final int EXPORT_FORMAT_DER_ENCODED_BINARY_X_509 = 1;
    /**
     * Export format value for Base64 encoded X.509 certificate.
     */
    public static final int EXPORT_FORMAT_BASE64_ENCODED_X_509 = 2;
    /**
     * Export format value for PKCS #7 Format.
     */
    public static final int EXPORT_FORMAT_PKCS_7 = 3;
    /**
     * Export format value for PKCS #7 Format 
     * with all digital certificates in the certificate authority path.
     */
    public static final int EXPORT_FORMAT_PKCS_7_WITH_ALL_CERTS_IN_PATH = 4;
    /**
     * Export format value for PKCS #12 Format.
     */
    public static final int EXPORT_FORMAT_PKCS_12 = 5;
    /**
     * Export format value for PKCS #12 Format
     * with all digital certificates in the certificate authority path.
     */
    public static final int EXPORT_FORMAT_PKCS_12_WITH_ALL_CERTS_IN_PATH = 6;
    /**
     * Export format used for Entrust profiles.
     */
    public static final int EXPORT_FORMAT_ENTRUST_PROFILE = 7;
    /**
     * Export format value for Base64 encoded X.509 certificate with line breaks.
     */
    public static final int EXPORT_FORMAT_BASE64_ENCODED_X_509_WITH_NEWLINE = 8;

    /**
     * Specifies the line length used by Base64-encoded output.
       @see com.tibco.security.CertUtils
     */
    public static final int BASE64_ENCODED_X_509_LINE_LENGTH = 64;

    /**
     * Initializes the state of this object from an input stream.
     *
     * @param is input stream from which to read the data
     * @param format representation of data to be read, 
     * e.g. <code>IdentityFactory#PKCS12</code> or
     * <code>IdentityFactory#ENTRUST</code>
     * @param password password to decrypt the data 
     * @throws IOException cannot read from the input stream
     * @throws AXSecurityException security exception 
     *
     */
    public void init(InputStream is, 
                     String format, 
                     char[] password) 
        throws IOException, AXSecurityException;
    
    /**
     * Initializes the state of this object from an input stream plus an array of certificates.
     *
     * @param is input stream from which to read the data
     * @param format representation of data to be read, 
     * e.g. <code>IdentityFactory#PKCS12</code> or
     * <code>IdentityFactory#ENTRUST</code>
     * @param password password to decrypt the data 
     * @param certificates certificates array
     * @throws IOException cannot read from the input stream
     * @throws AXSecurityException security exception 
     */
    public void init(InputStream is, 
                     String format, 
                     char[] password, 
                     Cert[] certificates) 
        throws IOException, AXSecurityException;

    /**
     * Initializes the state of this object from a KeyStore.
     *
     * @param keyStore KeyStore that contains an identity
     * @param password password to decrypt the data 
     * 
     * @see KeyStore
     * @throws AXSecurityException security exception 
     */
    public void init(KeyStore keyStore, 
                     char[] password) 
        throws AXSecurityException;

    /**
     * Initializes the state of this object from a KeyStore entry.
     *
     * @param keyStore KeyStore that contains an identity
     * @param password password to decrypt the data 
     * @param alias alias for an identity in the KeyStore
     * 
     * @see KeyStore
     * @throws AXSecurityException security exception 
     */
    public void init(KeyStore keyStore, 
                     char[] password, 
                     String alias) 
        throws AXSecurityException;

    /**
     * Initializes the state of this object from a private key and its certificates.
     *
     * @param privateKey private key
     * @param signingKeyPassword password to associate with the signing key  
     * @param certificates array of certificates
     * @param keyStoreType the type of key store to be created, e.g. JKS, JCEKS, PKCS12, or BCFKS
     * @throws AXSecurityException security exception 
     */
    public void init(PK privateKey, 
                     char[] signingKeyPassword, 
                     Cert[] certificates, 
                     String keyStoreType) 
        throws AXSecurityException;
    

    /**
     * Returns the type of this identity.
     *
     * @return the type of keystore format (e.g. PKCS12)
     */
    public String getType();

    /**
     * Exports the data from an <code>Identity</code> object to the designated output stream.
     *
     * @param out the output stream to which the data will be written
     * @param format the format specification for the exported data
     * @param exportKeyPassword password for the encryption key if the PKCS #12 format is required
     * @throws AXSecurityException security exception
     * @see Identity#export(int, char[]) 
     */
    public void export(OutputStream  out, 
                       int           format,
                       char[]        exportKeyPassword) 
        throws AXSecurityException;
    
    /**
     * Exports the data from an <code>Identity</code> object to an array of bytes.
     *
     * @param format the format specification for the exported data
     * @param exportKeyPassword password for the encryption key if the PKCS #12 
     * format is required
     * 
     * @return data contained in the <code>Identity</code>
     * 
     * @throws AXSecurityException security exception
     * 
     * @see Identity#export(OutputStream, int, char[])
     */
    public byte[] export(int           format, 
			             char[]        exportKeyPassword) 
	    throws AXSecurityException;

    
    /**
     * Returns the signing private key from an <code>Identity</code>.
     *
     * @return signing key
     * 
     * @throws AXSecurityException security exception
     * 
     * @see Identity#getEncryptionKey() 
     */
    public PK getSigningKey()
        throws AXSecurityException;

    /**
     * Returns the encryption private key from an <code>Identity</code>.
     *
     * @return encryption key
     * @throws AXSecurityException security exception
     * 
     * @see Identity#getSigningKey() 
     */
    public PK getEncryptionKey() 
        throws AXSecurityException;



    /**
     * Returns the signing digital certificate from an <code>Identity</code>.
     * 
     * @return signing certificate
     * @throws AXSecurityException security exception
     * 
     * @see Identity#getEncryptionCertificate()
     */
    public Cert getSigningCertificate()
        throws AXSecurityException;


    /**
     * Returns the encryption digital certificate from an <code>Identity</code>.
     * 
     * @return encryption certificate
     * @throws AXSecurityException security exception
     * 
     * @see Identity#getSigningCertificate()
     */
    public Cert getEncryptionCertificate() 
        throws AXSecurityException;



    /**
     * Returns the signing digital certificate chain from an <code>Identity</code>.
     * 
     * @return signing certificate chain
     * 
     * @throws AXSecurityException security exception
     * 
     * @see Identity#getEncryptionCertChain()
     */
    public Cert[] getSigningCertChain()
        throws AXSecurityException;

    /**
     * Returns the encryption digital certificate chain from an <code>Identity</code>.
     * 
     * @return encryption certificate chain
     * @throws AXSecurityException security exception
     * 
     * @see Identity#getSigningCertChain()
     */
    public Cert[] getEncryptionCertChain()
        throws AXSecurityException;

    /**
     * Returns the password used to protect the encrypted private key which is stored in
     * this <code>Identity</code>
     *
     * @return the password used to protect the encrypted private key
     */
    public char[] getPassword();

    /**
     * Returns the SSL identity object of this identity, if any.
     *
     * @return an SSL identity object
     */
    public Object getSSLIdentity();


    /**
     * Returns the SSL signing identity object of this identity, if any.
     *
     * @return an SSL signing identity object
     */
    public Object getSSLSigningIdentity();

    /**
     * Frees the memory associated with these certificates and keys.
     */
    public void dispose();


    /**
     * Gets all of the aliases within the KeyStore.
     *
     * @return A list of aliases.
     * @throws AXSecurityException security exception
     */
    Enumeration<String> getAliases() throws AXSecurityException;


    /**
     * Returns a chain of digital certificates that are associated
     * with the the keystore alias.
     *
     * @param alias alias to use for the certificate chain
     * @return Certificate array that corresponds to the digital
     *         certificate chain associated with the alias.
     * @throws AXSecurityException security exception
     */
    Certificate[] getCertChain(String alias) throws AXSecurityException;


    /**
     * Returns a certificate from the KeyStore.
     *
     * @param alias key store alias
     * @return Certificate that corresponds to the digital
     *         certificates for the alias
     * @throws AXSecurityException
     */
    Certificate getCertificate(String alias) throws AXSecurityException;
}
