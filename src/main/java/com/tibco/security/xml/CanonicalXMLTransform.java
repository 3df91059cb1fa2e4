package com.tibco.security.xml;

/**
 * The Canonical XML Transform, without comments.
 */
public class CanonicalXMLTransform extends Transform {
}
