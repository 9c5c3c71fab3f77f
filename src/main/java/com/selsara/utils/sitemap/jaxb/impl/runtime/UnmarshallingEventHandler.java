package com.selsara.utils.sitemap.jaxb.impl.runtime;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Receives unmarshalling events in document order. An element is entered, its attributes are
 * entered and left, text arrives, then the element is left; a parent learns of a finished child
 * through leaveChild.
 */
public interface UnmarshallingEventHandler {

    /**
     * Returns the model group/content set object associated
     * with this unmarshaller. Used by child unmarshallers
     * to pass values back to the parent unmarshaller.
     *
     * @return
     *      can be null, which means there's no model group
     *      associated to this unmarshaller.
     */
    Object owner();
    
    /**
     * Called at the beginning of an element.
     */
    void enterElement( String ns, String local, String qname, Attributes atts ) throws SAXException;
    
    /**
     * Called at the beginning of an attribute.
     *
     * @exception SAXException
     *      if any error
     */
    void enterAttribute( String ns, String local, String qname ) throws SAXException;
    
    /**
     * Called when leaving an attribute.
     * 
     * @exception SAXException
     *      If any SAX error happens.
     */
    void leaveAttribute(String ns,String local,String qname) throws SAXException;
    
    /**
     * Called at the end of an element.
     *
     * @exception SAXException
     *      If any SAX error happens.
     */
    void leaveElement( String ns, String local, String qname ) throws SAXException;

    /** Called when a child unmarshaller has completed. */
    void leaveChild( int nextState ) throws SAXException;
    
    /**
     * Called when a text chunk is seen.
     */
    void text( String data ) throws SAXException;
}
