/*
 * Wraps a CyberNeko HTML SAX parser that turns HTML into plain text plus a list of Tag objects.
 * The constructor fixes parser features and properties and installs a TagDepthFilter; newInstance
 * adds an ExtraWhitespaceFilter on top, while newIdentityInstance does not. parse(String) runs the
 * registered handlers, adding a TagHandler when none implements ParseResult, then gives each
 * returned tag the extracted text. Before any parse, self-closing iframe and script tags are
 * rewritten as explicit open and close pairs. One parser and one growing filter and handler list
 * are kept per instance and reused across calls.
 */
package com.dorsadex.nlp.uima.annotator.ie;

import com.dorsadex.nlp.uima.util.Tag;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xerces.xni.parser.XMLDocumentFilter;
import org.cyberneko.html.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

public class IeParser {

    /**
     * Group 1 is the opening tag up to the slash and group 2 the tag name. For example, "<script
     * src=a.js/>" gives group 1 "<script src=a.js" and group 2 "script", and is rewritten to
     * "<script src=a.js></script>".
     */
    private static final String REGEX_SELF_CLOSING_TAG_TEMPLATE = "(<\\s*(%s)[^>]*)\\/\\s*>";

    private final SAXParser parser = new SAXParser();
    private final List<XMLDocumentFilter> filters = new ArrayList<>();
    private final List<DefaultHandler> handlers = new ArrayList<>();

    /**
     * Filters reach the parser in the order they were added, so TagDepthFilter precedes any filter
     * added later.
     */
    private IeParser() {
        this
                .enableAttributeNormalization()
                .enableDocumentFragment()
                .configureNameMatching()
                .setDefaultEncoding("UTF-8")
                .addTagDepthFilter();
    }

    public IeParser addFilters(final Iterable<XMLDocumentFilter> filters) {
        for (XMLDocumentFilter filter : filters) {
            this.addFilter(filter);
        }
        return this;
    }

    private IeParser addExtraWhitespaceFilter() {
        return this.addFilter(new ExtraWhitespaceFilter());
    }

    private IeParser addTagDepthFilter() {
        return this.addFilter(new TagDepthFilter());
    }

    private IeParser setDefaultEncoding(final String encoding) {
        return this.setProperty("http://cyberneko.org/html/properties/default-encoding", encoding);
    }

    /**
     * Element names keep the case written in the source, and attribute names are left unchanged.
     */
    private IeParser configureNameMatching() {
        return this
                .setProperty("http://cyberneko.org/html/properties/names/elems", "match")
                .setProperty("http://cyberneko.org/html/properties/names/attrs", "no-change");
    }

    /**
     * Input is balanced as a fragment, so no html or body wrapper elements are added around it.
     */
    private IeParser enableDocumentFragment() {
        return this.enableFeature("http://cyberneko.org/html/features/balance-tags/document-fragment");
    }

    private IeParser enableAttributeNormalization() {
        return this.enableFeature("http://cyberneko.org/html/features/scanner/normalize-attrs");
    }

    /**
     * The feature and property names are fixed, so a rejection means a misconfigured parser
     * library; it is raised unchecked rather than declared.
     */
    private IeParser enableFeature(final String feature) {
        try {
            parser.setFeature(feature, true);
        } catch (SAXNotRecognizedException | SAXNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
        return this;
    }

    private IeParser setProperty(final String property, final Object value) {
        try {
            parser.setProperty(property, value);
        } catch (SAXNotRecognizedException | SAXNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
        return this;
    }

    public IeParser addFilter(final XMLDocumentFilter filter) {
        filters.add(filter);
        return this;
    }

    public IeParser addHandler(final DefaultHandler handler) {
        handlers.add(handler);
        return this;
    }

    public interface TextResult {
        String getText();
    }

    public interface ParseResult extends TextResult {
        List<Tag> getTags();
    }

    private void parseWithHandler(final String html, final DefaultHandler handler) {
        // The filter array is rebuilt from the current list on every parse, so filters added
        // between parses take effect on the next one.
        if (!filters.isEmpty()) {
            final XMLDocumentFilter[] filtersArray = filters.toArray(new XMLDocumentFilter[filters.size()]);
            this.setProperty("http://cyberneko.org/html/properties/filters", filtersArray);
        }

        // The same handler receives all four callback roles.
        parser.setEntityResolver(handler);
        parser.setDTDHandler(handler);
        parser.setContentHandler(handler);
        parser.setErrorHandler(handler);

        try {
            parser.parse(new InputSource(new StringReader(this.fixSelfClosingScriptTags(html))));
        } catch (SAXException ex) {
            // Malformed input surfaces to callers as IllegalArgumentException. A StringReader
            // source cannot raise a real IOException.
            throw new IllegalArgumentException(ex);
        } catch (IOException ex) {
            throw new IllegalStateException("IO exception should never occur on String source");
        }
    }

    private String fixSelfClosingScriptTags(final String html) {
        return replaceSelfClosingTags(html, "iframe|script");
    }

    public ParseResult parse(final String html) {
        // If several registered handlers implement ParseResult, the last one in the list supplies
        // the result.
        ParseResult resultHandler = null;
        for (final DefaultHandler handler : handlers) {
            if (handler instanceof ParseResult) {
                resultHandler = (ParseResult) handler;
            }
        }

        // The default TagHandler is added only to this local copy, so each call gets a fresh one
        // and the registered list is not changed.
        final List<DefaultHandler> handlers = new ArrayList<>();
        handlers.addAll(this.handlers);
        if (resultHandler == null) {
            final TagHandler tagHandler = new TagHandler();
            resultHandler = tagHandler;
            handlers.add(tagHandler);
        }

        // The list is never empty here, because a TagHandler is added when no result handler was
        // found; a single handler is used directly, and several are fanned out through
        // CompositeDefaultHandler.
        final DefaultHandler handler = (handlers.size() > 1) ? new CompositeDefaultHandler(handlers) : handlers.get(0);
        this.parseWithHandler(html, handler);

        final String text = resultHandler.getText();
        // The text is only known after the whole parse, so it is attached to the tags afterwards.
        for (final Tag tag : resultHandler.getTags()) {
            tag.setDocumentText(text);
        }
        return resultHandler;
    }

    /**
     * Parses with the given handler alone; the caller reads the result from it.
     */
    public void parse(final String html, final DefaultHandler handler) {
        // Registered handlers and the default TagHandler are not used; only the given handler
        // receives events.
        this.parseWithHandler(html, handler);
    }

    private static String replaceSelfClosingTags(final String html, final String tagNames) {
        String result = html;
        final String regex = String.format(REGEX_SELF_CLOSING_TAG_TEMPLATE, tagNames);
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(html);
        // Without a match, the input string is returned as is.
        if (matcher.find()) {
            result = matcher.replaceAll("$1></$2>");
        }
        return result;
    }

    public static IeParser newInstance() {
        // ExtraWhitespaceFilter comes after TagDepthFilter in the filter list.
        return new IeParser().addFilter(new ExtraWhitespaceFilter());
    }

    public static IeParser newIdentityInstance() {
        return new IeParser();
    }

    /**
     * Each call builds a new parser and parses the whole input, so calling getTags and getText on
     * the same HTML parses it twice.
     */
    public static List<Tag> getTags(final String html) {
        return newInstance().parse(html).getTags();
    }

    public static String getText(final String html) {
        return newInstance().parse(html).getText();
    }
}
