/*
 * Sits in front of a SAXUnmarshallerHandler. SAX events pass through the InterningXMLReader base,
 * which forwards them to the core set as its content handler. Validation events and the result go
 * straight to the core.
 */
package com.selsara.utils.sitemap.jaxb.impl.runtime;

import com.sun.xml.bind.unmarshaller.InterningXMLReader;

import javax.xml.bind.JAXBException;
import javax.xml.bind.ValidationEvent;

import org.xml.sax.SAXException;

/**
 * {@link UnmarshallerHandler} wrapper which performs string interning.
 */
final class InterningUnmarshallerHandler
    extends InterningXMLReader
    implements SAXUnmarshallerHandler
{
    InterningUnmarshallerHandler( SAXUnmarshallerHandler core ) {
        setContentHandler(core);
        this.core = core;
    }

    /** The core UnmarshallerHandler implementation to which methods are forwarded. */
    private final SAXUnmarshallerHandler core;

    public void handleEvent(ValidationEvent event, boolean canRecover) throws SAXException {
        core.handleEvent(event, canRecover);
    }

    /**
     * The result comes from the core, which received every forwarded event.
     */
    public Object getResult() throws JAXBException, IllegalStateException {
        return core.getResult();
    }
}
