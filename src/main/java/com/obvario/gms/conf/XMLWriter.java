/*
 * Streams an XML file through a SAX TransformerHandler, so each element is written as it is opened
 * and closed instead of being built as a tree first. Calls must go: constructor, init, start, then
 * startElement and endEmptyElement in matching pairs, then end. handler and out stay null until
 * init, so calling any other method before it throws NullPointerException. The transformer indents
 * its output and writes the encoding given to init.
 */
package com.obvario.gms.conf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes an XML file through SAX events: start opens the root element, endEmptyElement closes
 * the element named, end closes the root and the file.
 */
public class XMLWriter {
	private final String file;
	private final String rootName;
	private OutputStream out;
	private TransformerHandler handler;

	public XMLWriter(String file, String rootName) {
		this.file = file;
		this.rootName = rootName;
	}

	public void init(String encoding) throws SAXException {
		// Any failure here, such as a missing folder for file, comes back wrapped in a
		// SAXException; the file is created or truncated at this point, before any element is
		// written.
		try {
			handler = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
			handler.getTransformer().setOutputProperty(OutputKeys.ENCODING, encoding);
			handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
			out = new FileOutputStream(file);
			handler.setResult(new StreamResult(out));
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}

	public void start(Attributes attributes) throws SAXException {
		handler.startDocument();
		startElement(rootName, attributes);
	}

	/**
	 * Attributes whose value is null are left out, so they read back as absent.
	 */
	public void startElement(String name, Attributes attributes) throws SAXException {
		AttributesImpl attrs = new AttributesImpl();
		// A null attributes is treated as an empty list, so the element is written with no
		// attributes.
		for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
			if (attributes.getValue(i) != null) {
				attrs.addAttribute(attributes.getURI(i), attributes.getLocalName(i), attributes.getQName(i),
						attributes.getType(i), attributes.getValue(i));
			}
		}
		// The namespace URI and local name are empty, so the element is written under the plain
		// qualified name.
		handler.startElement("", "", name, attrs);
	}

	/**
	 * Closes whichever element name it is given, empty or not; the caller keeps the nesting,
	 * closing names in the reverse order they were opened.
	 */
	public void endEmptyElement(String name) throws SAXException {
		handler.endElement("", "", name);
	}

	public void end() throws SAXException {
		endEmptyElement(rootName);
		// endDocument finishes the output, so out is closed only after everything has been written
		// to it.
		handler.endDocument();
		try {
			out.close();
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}
}
