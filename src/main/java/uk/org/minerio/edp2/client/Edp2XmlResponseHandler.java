package uk.org.minerio.edp2.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Flattens an EDP2 XML reply into a map from element name to its last text value; nesting and
 * attributes are dropped.
 */
public class Edp2XmlResponseHandler extends DefaultHandler {
	private InputStream _xmlInputStream;
	private HashMap<String, String> _retMap;

	private String _currentTag;
	private String _currentValue;

	/**
	 * The Constructor.
	 * 
	 * @param inputStream
	 *            The XML response from an EDP2 request as a stream.
	 */
	public Edp2XmlResponseHandler(InputStream inputStream) {
		_xmlInputStream = inputStream;
	}

	public InputStream getXmlInputStream() {
		return (_xmlInputStream);
	}

	private String getCurrentTag() {
		return (_currentTag);
	}

	private void setCurrentTag(String tag) {
		_currentTag = tag;
	}

	private String getCurrentValue() {
		return (_currentValue);
	}

	private void setCurrentValue(String value) {
		_currentValue = value;
	}

	private HashMap<String, String> getXmlMap() {
		return (_retMap);
	}

	private void destroyRetMap() {
		_retMap = null;
	}

	/**
	 * This method is the one to call in order to retrieve the response.
	 * 
	 * @return The HashMap containing the values parsed from the XML or null if
	 *         the conversion failed.
	 */
	public HashMap<String, String> parse() {
		// Any I/O, parse or configuration failure makes parse return null instead of throwing.
		try {
			// Use the default (non-validating) parser
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// External entities are turned off so a reply cannot pull in outside files or URLs.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Parse the input
			SAXParser sp = factory.newSAXParser();

			// With a null stream nothing is parsed, and the map stays at its current value, null
			// on a fresh handler.
			if (getXmlInputStream() != null) {
				sp.parse(getXmlInputStream(), this);
			}

		} catch (IOException ex) {
			ex.printStackTrace();
			destroyRetMap();
		} catch (SAXException ex) {
			ex.printStackTrace();
			destroyRetMap();
		} catch (ParserConfigurationException ex) {
			ex.printStackTrace();
			destroyRetMap();
		}

		return getXmlMap();
	}

	@Override
	public void startDocument() throws SAXException {
		_retMap = new HashMap<String, String>();
	}

	@Override
	public void endDocument() throws SAXException {
		// A document without an edp2Response element is treated as not a reply, so parse returns
		// null.
		if (!getXmlMap().containsKey("edp2Response")) {
			destroyRetMap();
		}
	}

	@Override
	public void startElement(String namespaceURI, String lName, // local name
			String qName, // qualified name
			Attributes attrs) throws SAXException {
		String eName = lName; // element name
		if ("".equals(eName)) {
			// Without namespace awareness the local name is empty and the qualified name holds the
			// tag.
			eName = qName; // namespaceAware = false
		}

		setCurrentTag(eName);
		setCurrentValue("");
	}

	@Override
	public void endElement(String namespaceURI, String sName, // simple name
			String qName // qualified name
	) throws SAXException {
		// The root gets a fixed entry edp2Response=edp2Response, which endDocument checks for.
		if (qName.equals("edp2Response")) {
			setCurrentTag("edp2Response");
			setCurrentValue("edp2Response");
		}

		// Only the element opened last is stored, with the text gathered since it opened; a
		// parent closing after its children stores nothing.
		if (getCurrentTag() != null) {
			getXmlMap().put(getCurrentTag(), getCurrentValue());
		}
		setCurrentTag(null);
	}

	@Override
	public void characters(char buf[], int offset, int len) throws SAXException {
		String s = new String(buf, offset, len);

		// SAX may split one text node across calls, so the chunks are joined.
		setCurrentValue(getCurrentValue() + s);
	}
}
