package com.tibco.security.xml;

/**
 * The XSLT Transform.
 */
public class XSLTTransform extends Transform {
}
