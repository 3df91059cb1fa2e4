package com.tibco.security.xml;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * One Reference of an XML signature: data named by a URI, or given as raw data when
 * the URI is null, and the Transforms applied to it before digesting.
 */
public class Reference {

    private final String uri;
    private final InputStream data;
    private final List<Transform> transforms;

    /**
     * @param uri the URI of the data ("" for the whole document, "#id" for an element), or null
     * @param data the raw data of a Reference with a null URI, or null
     * @param transforms the Transforms to apply, in order, or null for none
     */
    public Reference(String uri, InputStream data, List<Transform> transforms) {
        this.uri = uri;
        // getData returns this same stream every time, so all readers share its position.
        this.data = data;
        // The list is kept as given, not copied, so later changes to it show up in getTransforms.
        this.transforms = transforms;
    }

    /**
     * @return the URI, or null
     */
    public String getURI() {
        return uri;
    }

    /**
     * @return the raw data, or null
     */
    public InputStream getData() {
        return data;
    }

    /**
     * @return an Iterator over the Transforms, or null when there are none
     */
    public Iterator<Transform> getTransforms() {
        // Each call starts a fresh iterator over the same list.
        return transforms == null ? null : transforms.iterator();
    }
}
