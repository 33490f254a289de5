/*
 * Fans one SAX parse out to several handlers, so a single pass over the input feeds all of them.
 * Each callback loops over the list and calls the same method on every handler, in the order given
 * to the constructor. An earlier handler therefore sees each event before a later one. A
 * SAXException thrown by any handler stops the loop and propagates, so the handlers after it miss
 * that event.
 */
package com.dorsadex.nlp.uima.annotator.ie;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Hands every SAX event to each of its handlers, in list order.
 */
public class CompositeDefaultHandler extends DefaultHandler {

    private final List<DefaultHandler> handlers;

    public CompositeDefaultHandler(List<DefaultHandler> handlers) {
        // Copying the list means later changes to the caller's list don't change which handlers
        // get events; a null element fails only when the first event reaches it.
        this.handlers = new ArrayList<>(handlers);
    }

    @Override
    public void startDocument() throws SAXException {
        for (DefaultHandler handler : handlers) {
            handler.startDocument();
        }
    }

    @Override
    public void endDocument() throws SAXException {
        for (DefaultHandler handler : handlers) {
            handler.endDocument();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        for (DefaultHandler handler : handlers) {
            handler.startElement(uri, localName, qName, attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        for (DefaultHandler handler : handlers) {
            handler.endElement(uri, localName, qName);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // The character buffer is shared with every handler, so a handler must copy the characters
        // if it keeps them after this call returns.
        for (DefaultHandler handler : handlers) {
            handler.characters(ch, start, length);
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        for (DefaultHandler handler : handlers) {
            handler.ignorableWhitespace(ch, start, length);
        }
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        for (DefaultHandler handler : handlers) {
            handler.processingInstruction(target, data);
        }
    }

    @Override
    public void warning(SAXParseException e) throws SAXException {
        // Parse problems are forwarded as well, so each handler's own error policy applies.
        for (DefaultHandler handler : handlers) {
            handler.warning(e);
        }
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        for (DefaultHandler handler : handlers) {
            handler.error(e);
        }
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        // A handler that keeps DefaultHandler's fatalError rethrows the exception, which ends
        // dispatch at that handler.
        for (DefaultHandler handler : handlers) {
            handler.fatalError(e);
        }
    }
}
