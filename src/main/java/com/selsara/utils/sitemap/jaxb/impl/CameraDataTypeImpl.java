/*
 * Holds a camera number and a resolution string, and binds them to XML in both directions through
 * the XJC runtime. Setters or the nested Unmarshaller fill the fields, and serializeBody writes
 * them back as a cameraNumber element followed by a resolution element. An int cannot show
 * absence, so has_CameraNumber records whether a number was ever set, and each serialize method
 * reports a missing-object error while it is false. The Unmarshaller walks a fixed sequence of
 * states, writes straight into the enclosing instance, and then hands every later event to its
 * parent.
 */
package com.selsara.utils.sitemap.jaxb.impl;

import com.sun.tools.xjc.runtime.AbstractUnmarshallingEventHandlerImpl;
import com.sun.tools.xjc.runtime.UnmarshallableObject;
import com.sun.tools.xjc.runtime.UnmarshallingContext;
import com.sun.tools.xjc.runtime.UnmarshallingEventHandler;
import com.sun.tools.xjc.runtime.ValidatableObject;
import com.sun.tools.xjc.runtime.XMLSerializable;
import com.sun.tools.xjc.runtime.XMLSerializer;
import com.sun.xml.bind.JAXBObject;

import javax.xml.bind.DatatypeConverter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CameraDataTypeImpl
    implements com.selsara.utils.sitemap.jaxb.CameraDataType, JAXBObject, UnmarshallableObject, XMLSerializable, ValidatableObject
{

    /**
     * Defaults to 0 until set; has_CameraNumber tells a real 0 apart from a number that was never
     * assigned.
     */
    protected int _CameraNumber;
    /**
     * Set true by setCameraNumber or by a successful parse in eatText1; nothing here resets it to
     * false.
     */
    protected boolean has_CameraNumber;
    protected String _Resolution;
    public final static Class version = (com.selsara.utils.sitemap.jaxb.impl.JAXBVersion.class);
    /**
     * Shared by all instances; filled on the first createRawValidator call.
     */
    private static com.sun.msv.grammar.Grammar schemaFragment;

    private final static Class PRIMARY_INTERFACE_CLASS() {
        return (com.selsara.utils.sitemap.jaxb.CameraDataType.class);
    }

    public int getCameraNumber() {
        return _CameraNumber;
    }

    public void setCameraNumber(int value) {
        _CameraNumber = value;
        // Marks the number as present, so the serialize methods stop reporting it as missing.
        has_CameraNumber = true;
    }

    public String getResolution() {
        return _Resolution;
    }

    public void setResolution(String value) {
        // There is no presence flag for this field: null is stored as given.
        _Resolution = value;
    }

    public UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context) {
        // Each call gets a fresh handler whose parsed values go into this instance.
        return new CameraDataTypeImpl.Unmarshaller(context);
    }

    public void serializeBody(XMLSerializer context)
        throws SAXException
    {
        // If reportError returns, the element is still written, carrying the default 0. For
        // example, number 3 and resolution "720p" give
        // <cameraNumber>3</cameraNumber><resolution>720p</resolution>.
        if (has_CameraNumber == false) {
            context.reportError(com.sun.xml.bind.serializer.Util.createMissingObjectError(this, "CameraNumber"));
        }
        // Each element is opened in the empty namespace, which matches what the Unmarshaller
        // accepts. The calls follow the serializer's sequence: open the element, close the
        // namespace declarations, close the attributes, then write the text and end the element.
        context.startElement("", "cameraNumber");
        context.endNamespaceDecls();
        context.endAttributes();
        try {
            // printInt renders the int in its lexical form; a conversion failure goes to the
            // runtime handler instead of propagating.
            context.text(javax.xml.bind.DatatypeConverter.printInt(_CameraNumber), "CameraNumber");
        } catch (Exception e) {
            com.sun.tools.xjc.runtime.Util.handlePrintConversionException(this, e, context);
        }
        context.endElement();
        context.startElement("", "resolution");
        context.endNamespaceDecls();
        context.endAttributes();
        try {
            // Written exactly as stored, with no whitespace processing.
            context.text(_Resolution, "Resolution");
        } catch (Exception e) {
            com.sun.tools.xjc.runtime.Util.handlePrintConversionException(this, e, context);
        }
        context.endElement();
    }

    public void serializeAttributes(XMLSerializer context)
        throws SAXException
    {
        // No attributes are written; this only repeats the missing-number check.
        if (has_CameraNumber == false) {
            context.reportError(com.sun.xml.bind.serializer.Util.createMissingObjectError(this, "CameraNumber"));
        }
    }

    public void serializeURIs(XMLSerializer context)
        throws SAXException
    {
        // No namespace URIs are declared; only the missing-number check runs.
        if (has_CameraNumber == false) {
            context.reportError(com.sun.xml.bind.serializer.Util.createMissingObjectError(this, "CameraNumber"));
        }
    }

    public Class getPrimaryInterface() {
        return (com.selsara.utils.sitemap.jaxb.CameraDataType.class);
    }

    public com.sun.msv.verifier.DocumentDeclaration createRawValidator() {
        // The first call deserializes and caches the grammar, and later calls reuse it; every call
        // still gets a new declaration object.
        if (schemaFragment == null) {
            schemaFragment = com.sun.xml.bind.validator.SchemaDeserializer.deserialize((""));
        }
        return new com.sun.msv.verifier.regexp.REDocumentDeclaration(schemaFragment);
    }

    /**
     * State machine reading cameraNumber then resolution; state 6 hands
     * further events back to the parent handler.
     */
    public class Unmarshaller
        extends AbstractUnmarshallingEventHandlerImpl
    {


        public Unmarshaller(UnmarshallingContext context) {
            // Keeps the base class's initial state; use the two-argument form to resume partway
            // through the sequence.
            super(context, "-------");
        }

        protected Unmarshaller(UnmarshallingContext context, int startState) {
            this(context);
            // Overrides the state after base setup. For example, startState 3 means the resolution
            // element is expected next.
            state = startState;
        }

        public Object owner() {
            // Parsed values land in this enclosing instance.
            return CameraDataTypeImpl.this;
        }

        public void enterElement(String ___uri, String ___local, String ___qname, Attributes __atts)
            throws SAXException
        {
            // Encodes the element name as 2 for cameraNumber, 1 for resolution and -1 for anything
            // else; a name counts only in the state that expects it.
            int action0 = 0;
            if (("" == ___uri)&&("cameraNumber" == ___local)) {
                action0 = 2;
            } else {
                if (("" == ___uri)&&("resolution" == ___local)) {
                    action0 = 1;
                } else {
                    action0 = -1;
                }
            }
            switch (state) {
                case  0 :
                    if (action0 == 2) {
                        // Attributes are pushed on entry and popped in leaveElement, which keeps
                        // the context's attribute stack balanced.
                        context.pushAttributes(__atts, true);
                        state = 1;
                        return ;
                    }
                    break;
                case  3 :
                    if (action0 == 1) {
                        context.pushAttributes(__atts, true);
                        state = 4;
                        return ;
                    }
                    break;
                case  6 :
                    // Once resolution has closed, this object is complete, and the event belongs
                    // to the enclosing content.
                    revertToParentFromEnterElement(___uri, ___local, ___qname, __atts);
                    return ;
                default:
                    break;
            }
            // An element that does not fit the current state goes to the base handling, for
            // example resolution arriving in state 0.
            super.enterElement(___uri, ___local, ___qname, __atts);
        }

        public void leaveElement(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            int action0 = 0;
            if (("" == ___uri)&&("cameraNumber" == ___local)) {
                action0 = 2;
            } else {
                if (("" == ___uri)&&("resolution" == ___local)) {
                    action0 = 1;
                } else {
                    action0 = -1;
                }
            }
            switch (state) {
                case  2 :
                    if (action0 == 2) {
                        // Matches the push made when cameraNumber was entered; state 3 now waits
                        // for resolution.
                        context.popAttributes();
                        state = 3;
                        return ;
                    }
                    break;
                case  5 :
                    if (action0 == 1) {
                        context.popAttributes();
                        // State 6 is final: every later event is passed back to the parent.
                        state = 6;
                        return ;
                    }
                    break;
                case  6 :
                    revertToParentFromLeaveElement(___uri, ___local, ___qname);
                    return ;
                default:
                    break;
            }
            // A closing tag that does not fit the current state goes to the base handling.
            super.leaveElement(___uri, ___local, ___qname);
        }

        public void enterAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            // Only state 6 diverts attribute events; in every other state the base class decides.
            switch (state) {
                case  6 :
                    revertToParentFromEnterAttribute(___uri, ___local, ___qname);
                    return ;
                default:
                    super.enterAttribute(___uri, ___local, ___qname);
                    break;
            }
        }

        public void leaveAttribute(String ___uri, String ___local, String ___qname)
            throws SAXException
        {
            switch (state) {
                case  6 :
                    revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
                    return ;
                default:
                    super.leaveAttribute(___uri, ___local, ___qname);
                    break;
            }
        }

        public void handleText(String value)
            throws SAXException
        {
            try {
                // Text is consumed once per element: state 1 moves to 2 for the number, and state
                // 4 moves to 5 for the resolution. Text in any other state matches no case and is
                // ignored here.
                switch (state) {
                    case  1 :
                        eatText1(value);
                        state = 2;
                        return ;
                    case  4 :
                        eatText2(value);
                        state = 5;
                        return ;
                    case  6 :
                        revertToParentFromText(value);
                        return ;
                }
            } catch (RuntimeException e) {
                // Runtime failures during text handling go to the runtime's unexpected-text
                // handling.
                handleUnexpectedTextException(value, e);
            }
        }

        private void eatText1(String value)
            throws SAXException
        {
            try {
                // Whitespace is collapsed before parsing, so " 42\n" becomes "42" and yields 42.
                // Input like "abc" throws, so the flag is not set.
                _CameraNumber = DatatypeConverter.parseInt(com.sun.xml.bind.WhiteSpaceProcessor.collapse(value));
                has_CameraNumber = true;
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

        private void eatText2(String value)
            throws SAXException
        {
            try {
                // Kept verbatim, including surrounding whitespace, unlike the number.
                _Resolution = (value);
            } catch (Exception e) {
                handleParseConversionException(e);
            }
        }

    }

}
