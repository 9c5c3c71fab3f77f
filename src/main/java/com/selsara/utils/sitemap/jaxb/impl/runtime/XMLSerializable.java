package com.selsara.utils.sitemap.jaxb.impl.runtime;

import com.sun.xml.bind.JAXBObject;

import org.xml.sax.SAXException;

/**
 * Object that allows access to its XML representation.
 *
 * <p>
 * By knowing the exact structure of the generated code,
 * application can use this interface to quickly access to
 * the XML representation of JAXB objects.
 *
 * <p>
 * One could use this to incrementally update the DOM tree.
 *
 */
public interface XMLSerializable extends JAXBObject {

    /**
     * Serialize the body portion of this element to the given XMLSerializer.
     *
     * <p>
     * The caller of this method assumes that the start tag is already written.
     * The callee can add whatever elements and values to the XMLSerializer.
     * Unless the callee wants to terminate the the parent element, it is expected
     * that the callee do NOT write the end tag.
     *
     * For example, a serialized representation will looks like
     * <pre>
     * &lt;parent><!-- written by the caller --&gt;
     *   xxx
     *   &lt;empty-element/>
     *   yyy
     * &lt;/parent><!-- written by the caller --&gt;
     * </pre>
     */
    void serializeBody( XMLSerializer target ) throws SAXException;

    /**
     * Serialize the attributes portion of this element to the given XMLSerializer.
     *
     * <p>
     * The caller of this method assumes that no attributes are given to
     * the starting tag. The callee can add attributes if it wants to.
     * The caller will eventually do <tt>startElement</tt> method call, which
     * means the callee must not start a new element.
     *
     */
    void serializeAttributes( XMLSerializer target ) throws SAXException;
    
    /**
     * Serialize the namespace URIs portion of this element to the given XMLSerializer.
     *
     * <p>
     * The caller of this method assumes that no additional namespace prefixes are given to
     * the starting tag. The callee can add attributes if it wants to. (by using JAXB specific
     * protocol &mdash; see the {@link XMLSerializer#addNamespacePrefix} method for more
     * details.)
     */
    void serializeURIs( XMLSerializer target ) throws SAXException;
}
