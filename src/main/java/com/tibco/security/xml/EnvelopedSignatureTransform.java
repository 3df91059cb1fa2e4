package com.tibco.security.xml;

/**
 * The enveloped signature Transform, which leaves the signature out of the signed data.
 */
public class EnvelopedSignatureTransform extends Transform {
}
