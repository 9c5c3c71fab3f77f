package com.selsara.utils.sitemap.jaxb.impl.runtime;

import org.xml.sax.SAXException;

/**
 * Receives each prefix-to-URI mapping as it is found; throwing SAXException aborts the parse.
 */
public interface PrefixCallback {
    /**
     * This method is called when a new prefix mapping is found.
     * 
     * @exception SAXException
     *      abort the parsing.
     */
    public void onPrefixMapping( String prefix, String uri ) throws SAXException;
}
