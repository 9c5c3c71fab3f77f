package com.selsara.utils.sitemap.jaxb.impl.runtime;

import javax.xml.namespace.NamespaceContext;

/**
 * Context that handles namespaces.
 * 
 * This interface extends {@link NamespaceContext} to provide a way to
 * declare namespaces.
 * 
 */
public interface NamespaceContext2 extends NamespaceContext {
	

    /**
     * Adds the namespace declaration and returns the assigned prefix.
     * When a prefix that has already been assigned is given,
     * this method needs to allocate a new one.
     * 
     * An implementation of this method can, for example,
     * use its own prefix generation algorithm.
     * 
     * @param namespaceUri
     *      The namespace URI is matched by the {@link #getPrefix(String)} method.
     * @param preferedPrefix
     *      Preferred prefix to be assigned when the prefix is not yet assigned.
     *      When it is already assigned, preferred prefix will be ignored and
     *      your prefix generation algorithm should be used.
     *      When this argument is null, it simply means there's no prefereed
     *      prefix.
     * @param requirePrefix
     *      If this parameter is true, the implementation must allocate a prefix.
     *      Otherwise, it can return "" for the default namespace.
     * 
     * @return
     *      the assigned prefix. Can be "" to represent the default namespace.
     */
    String declareNamespace( String namespaceUri, String preferedPrefix, boolean requirePrefix );
}
