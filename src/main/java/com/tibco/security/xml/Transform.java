package com.tibco.security.xml;

/**
 * A Transform applied to the data of a {@link Reference}; its subclass names the kind.
 */
public abstract class Transform {
}
