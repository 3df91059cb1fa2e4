package com.tibco.security.xml;

import java.util.Iterator;
import java.util.List;

/**
 * The list of References that an XML signature covers.
 */
public class SignedInfo {

    private final List<Reference> references;

    /**
     * @param references the References to sign, in order
     */
    public SignedInfo(List<Reference> references) {
        // The list is kept without copying. A null list makes getReferences throw
        // NullPointerException.
        this.references = references;
    }

    /**
     * @return an Iterator over the References
     */
    public Iterator<Reference> getReferences() {
        return references.iterator();
    }
}
