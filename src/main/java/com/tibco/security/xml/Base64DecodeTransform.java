package com.tibco.security.xml;

/**
 * The base64 decoding Transform.
 */
public class Base64DecodeTransform extends Transform {
}
