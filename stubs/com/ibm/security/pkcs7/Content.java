/*
 * Stand-in for the IBM SDK's com.ibm.security.pkcs7.Content, the content of a PKCS#7 ContentInfo
 * as impl/ibm/TrustedCertsImpl sees it: a SignedData, or (this class itself) any other content type.
 */
package com.ibm.security.pkcs7;

public class Content {
}
