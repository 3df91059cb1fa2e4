/*
 * Wraps a vendor S/MIME encrypted body for both directions. Either init adopts an existing vendor
 * object or a setContent call creates a fresh one; this must happen before encrypt or decrypt,
 * since the field starts null. encrypt adds one recipient per certificate, picks the content
 * cipher, and returns the vendor object. The decrypt overloads choose a recipient-info index and a
 * private key, decrypt the symmetric key at that index, and return the decrypted content.
 */
package com.tibco.security.smime.cms;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.smime.EncryptedContent;
import com.tibco.security.smime.SMIMEConstants;
import com.tibco.security.smime.SignedContent;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.RecipientInfo;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;

import javax.activation.DataHandler;
import javax.mail.Multipart;

public class EncryptedContentImpl
    implements EncryptedContent,
               SMIMEConstants
{
  /**
   * Every setContent overload replaces this with a new object, dropping any recipients or cipher
   * set earlier.
   */
  iaik.smime.EncryptedContent smimeContent = null;

  public EncryptedContentImpl ()
  {
  }

  public void init (Object vendorObj)
    throws AXSecurityException
  {
    // Only an existing vendor encrypted object is accepted here, for example one parsed from a
    // received message.
    if (!(vendorObj instanceof iaik.smime.EncryptedContent))
      throw new AXSecurityException ("invalid object type");

    smimeContent = (iaik.smime.EncryptedContent)vendorObj;
  }

  public Object encrypt (Cert cert, int algorithm)
    throws AXSecurityException
  {
    return encrypt (new Cert[] { cert },
                    algorithm);
  }

  public Object encrypt (Cert[] certs, int algorithm)
    throws AXSecurityException
  {
    // The S/MIME type is set before any recipients are added.
    smimeContent.setSMimeType ();
    AlgorithmID keyWrapAlgorithm = SmimeCrypto.
      keyWrapAlgorithm (algorithm);
    // The algorithm code carries both the key-wrap choice and the content cipher; masking with
    // MASK_CLEAR keeps only the cipher part for the switch below.
    int contentAlgorithm = algorithm & MASK_CLEAR;
    
    for (int i = 0;
         i < certs.length;
         i++)
    {
      // Recipients are added in the same order as the certs array, and that order defines the
      // recipient-info indexes used by decrypt.
      smimeContent.addRecipient ((X509Certificate)certs[i].getContents(), keyWrapAlgorithm);
    }

    switch (contentAlgorithm)
    {
      case RC2_128:
        // RC2 takes an effective key size, so both RC2 choices share one AlgorithmID and differ
        // only in 128 versus 40 bits.
        smimeContent.setEncryptionAlgorithm (AlgorithmID.rc2_CBC, 128);
        break;
      case RC2_40:
        smimeContent.setEncryptionAlgorithm (AlgorithmID.rc2_CBC, 40);
        break;
      case AES_128_CBC:
        smimeContent.setEncryptionAlgorithm (AlgorithmID.aes_128_CBC, 128);
        break;
      case AES_192_CBC:
        smimeContent.setEncryptionAlgorithm (AlgorithmID.aes_192_CBC, 192);
        break;
      case AES_256_CBC:
        smimeContent.setEncryptionAlgorithm (AlgorithmID.aes_256_CBC, 256);
        break;
      case DES3_EDE_CBC:
        // The DES variants pass 0 instead of a key size.
        smimeContent.setEncryptionAlgorithm (AlgorithmID.des_EDE3_CBC, 0);
        break;
      case DES_CBC:
        smimeContent.setEncryptionAlgorithm (AlgorithmID.des_CBC, 0);
        break;
      default:
        // An unknown cipher is only rejected after all recipients have been added to the vendor
        // object.
        throw new AXSecurityException ("unsupported algorithm: " +
                                       contentAlgorithm);
    }

    try
    {
      // A DataHandler built from an object hands that same object back, so this returns the vendor
      // encrypted object; an IOException is wrapped.
      return getDataHandler ().getContent ();
    }
    catch (IOException e)
    {
      throw new AXSecurityException (e);
    }
  }

  public void setContent (Object obj, String type)
    throws AXSecurityException
  {
    smimeContent = new iaik.smime.EncryptedContent ();
    smimeContent.setContent (obj, type);
  }

  public void setContent (Multipart content)
    throws AXSecurityException
  {
    smimeContent = new iaik.smime.EncryptedContent ();
    smimeContent.setContent (content);
  }

  public void setContent (SignedContent vendorObj)
    throws AXSecurityException
  {
    smimeContent = new iaik.smime.EncryptedContent ();

    iaik.smime.SignedContent vendorSignedContent =
      (iaik.smime.SignedContent)vendorObj.getVendorSignedObject ();

    // Any content type containing "multipart" goes through the one-argument setContent; all other
    // types are passed along with their type string.
    if (vendorSignedContent.getContentType ().indexOf ("multipart") != -1)
    {
      smimeContent.setContent (vendorSignedContent);
    }
    else
    {
      smimeContent.setContent (vendorSignedContent,
                               vendorSignedContent.getContentType ());
    }
  }

  public DataHandler getDataHandler ()
    throws AXSecurityException
  {
    return new DataHandler (getContent (),
                            getContentType ());
  }

  public void output (OutputStream out,
                      String encoding)
    throws AXSecurityException,
      java.io.IOException
  {
    try
    {
      // Writes the vendor object to the stream; a MessagingException is wrapped, while an
      // IOException propagates unchanged.
      smimeContent.writeTo (out);
    }
    catch (javax.mail.MessagingException e)
    {
      throw new AXSecurityException (e);
    }
  }

  public Object decrypt (Identity rcpt)
    throws AXSecurityException
  {
    try
    {
      if (rcpt == null ||
          rcpt.getEncryptionKey () == null)
      {
        throw new AXSecurityException ("No decryption keys presented");
      }

      boolean hasCertChain = false;

      // Used only as a probe: if the chain lookup throws, the identity has just a key and
      // decryption falls back to recipient index 0.
      try
      {
        rcpt.getEncryptionCertChain();
        hasCertChain = true;
      }
      catch (AXSecurityException ex)
      {
        // no certificate chain: decrypt with the key alone
      }

      if (hasCertChain)
      {
        Identity[] rcpts = new Identity[] { rcpt };
        // With a certificate chain, the matching recipient is found by issuer and serial number
        // rather than assumed to be the first.
        return decrypt (rcpts);
      }

      smimeContent.decryptSymmetricKey ((PrivateKey)rcpt.getEncryptionKey ().getContents (), 0);
      return smimeContent.getContent ();
    }
    catch (Exception e)
    {
      // Wraps everything, including the AXSecurityException thrown for a missing key.
      throw new AXSecurityException (e);
    }
  }

  public Object decrypt (Identity[] rcpts)
    throws AXSecurityException
  {
    if (rcpts == null ||
        rcpts.length == 0)
    {
      throw new AXSecurityException ("No decryption keys presented");
    }

    RecipientInfo[] rcptInfos = smimeContent.getRecipientInfos ();
    int offset = 0;
    Identity decryptKey = null;

    // Now run through the "passed in" decryption keys, looking for a
    // recipient that matches one of them.  When a match is found, record
    // the matching key and the recipient info offset number, and escape
    // from the double loop.
    IssuerAndSerialNumber decryptID = null;

    // Keys are tried in the caller's order, and the first key with any matching recipient wins.
    // Example: keys [A, B] against infos [B, A] select A at offset 1, and B is never tried.
    for (int key = 0;
         key < rcpts.length;
         key++)
    {
      decryptID = new IssuerAndSerialNumber
        ((X509Certificate)rcpts[key].getEncryptionCertificate ().getContents ());

      for (int rcpt = 0; rcpt < rcptInfos.length; rcpt++)
      {
        if (rcptInfos[rcpt].isRecipientInfoFor (decryptID))
        {
          decryptKey = rcpts[key];
          offset = rcpt;
          break;
        }
      }

      if (decryptKey != null)
      {
        break;
      }
    }

    // Now we must have a matching decryption key
    if (decryptKey == null)
    {
      throw new AXSecurityException ("Error decrypting content -- no supplied decryption keys match");
    }

    try
    {
      // Decrypts the symmetric key held in the recipient info at the matched offset, then returns
      // the decrypted content.
      smimeContent.decryptSymmetricKey (decryptKey.getEncryptionKey ().getPrivateKey (),
          offset);
      return smimeContent.getContent ();
    }
    catch (Exception e)
    {
      throw new AXSecurityException (e);
    }
  }

  public Object decrypt (PK key)
    throws AXSecurityException
  {
    try
    {
      // Always uses recipient-info index 0, so this only works when the key belongs to the first
      // recipient.
      smimeContent.decryptSymmetricKey (key.getPrivateKey (), 0);
      return smimeContent.getContent ();
    }
    catch (Exception e)
    {
      throw new AXSecurityException (e);
    }
  }

  public String getContentType ()
  {
    return smimeContent.getContentType ();
  }

  public Object getContent ()
  {
    // Returns the vendor object itself, not the decrypted body.
    return smimeContent;
  }
}
