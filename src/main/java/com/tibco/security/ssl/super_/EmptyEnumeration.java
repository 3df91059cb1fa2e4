package com.tibco.security.ssl.super_;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Simple way to return an empty Enumeration
 */
final class EmptyEnumeration<T> implements Enumeration<T> {
    /**
     * This class is a throw-away, so no-one should ever need an instance of it.
     */
    private EmptyEnumeration() { }  // throw-away

    /**
     * Instance used to return an empty Enumeration.
     */
    private static final Enumeration<java.lang.Object> EMPTY = new EmptyEnumeration<java.lang.Object>();

    /**
     * Returns an empty Enumeration.
     */
    @SuppressWarnings("unchecked")
	public static final <T> Enumeration<T> empty() {
        // The unchecked cast holds because no element is ever returned. One shared instance serves
        // every T.
        return (Enumeration<T>)EMPTY;
    }

    public boolean hasMoreElements() {
        return false;
    }

    public T nextElement() {
        // Enumeration requires this exception once hasMoreElements is false.
        throw new NoSuchElementException();
    }
}
