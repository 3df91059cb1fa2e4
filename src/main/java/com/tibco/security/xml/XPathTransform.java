package com.tibco.security.xml;

/**
 * The XPath filtering Transform.
 */
public class XPathTransform extends Transform {

    private final String xpath;

    /**
     * @param xpath the XPath expression that selects the nodes to keep
     */
    public XPathTransform(String xpath) {
        // The expression is stored as given; null is not rejected here.
        this.xpath = xpath;
    }

    /**
     * @return the XPath expression
     */
    public String getXPath() {
        return xpath;
    }
}
