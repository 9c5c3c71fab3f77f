package com.selsara.utils.sitemap.jaxb.impl.runtime;

import javax.xml.bind.UnmarshallerHandler;
import javax.xml.bind.ValidationEvent;

import org.xml.sax.SAXException;

/**
 * implementation specific hook for SAX handler.
 */
public interface SAXUnmarshallerHandler extends UnmarshallerHandler {
    
    /**
     * This method is used by a validation error handler
     * to record a validation event to the event store of
     * this unmarshaller.
     * 
     * @exception SAXException
     */
    void handleEvent( ValidationEvent event, boolean canContinue ) throws SAXException;
}
