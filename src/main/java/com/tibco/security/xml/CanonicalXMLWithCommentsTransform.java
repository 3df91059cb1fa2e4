package com.tibco.security.xml;

/**
 * The Canonical XML Transform, with comments.
 */
public class CanonicalXMLWithCommentsTransform extends Transform {
}
