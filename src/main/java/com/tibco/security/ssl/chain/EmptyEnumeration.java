package com.tibco.security.ssl.chain;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Represents an empty enumeration.
 */
final class EmptyEnumeration<T>
    implements Enumeration<T>
{

    /**
     * Private so that the shared EMPTY, reached through empty(), is the only instance.
     */
    private EmptyEnumeration()
    {
        /* Use empty() instead. */
    }

    /**
     * Shared singleton instance of an empty Enumeration.
     */
    private static final Enumeration<Object> EMPTY = new EmptyEnumeration<>();

    /**
     * Returns the shared empty enumeration, typed for the caller.
     *
     * @param <T> Type for binding.
     * @return An empty enumeration.
     */
    public static final <T>Enumeration<T> empty()
    {
        // The unchecked cast cannot fail at runtime because EMPTY never yields an element, so no
        // value of the wrong type ever reaches the caller.
        final @SuppressWarnings( "unchecked" )     // <T> is not checked by compiler.
        Enumeration<T> e = (Enumeration<T>) EMPTY; // Type remapping of EMPTY.

        return e;
    }

    /**
     * Answers whether or not there are more elements in this Enumeration.  In this case, that's always false.
     *
     * @return <code>false</code>
     */
    @Override public boolean hasMoreElements()
    {

        return false;
    }

    /**
     * Always throws, as there are no elements.
     *
     * @return Never.  Always throws.
     */
    @Override public T nextElement()
    {
        throw new NoSuchElementException();
    }

}
