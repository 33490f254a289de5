package com.zallero.mturk.text;

import de.l3s.boilerpipe.BoilerpipeExtractor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.io.IOUtils;
import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.html.BoilerpipeContentHandler;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * <p>
 * Utility class for Apache Tika.
 * </p>
 * <p>
 * Apache Tika is a toolkit for detecting and extracting metadata and structured text content from
 * various documents using existing parser libraries.
 * </p>
 */
public final class TikaUtils {

    /**
     * Max content size
     */
    private static final int MAXIMUM_CONTENT_SIZE = 100 * 1024 * 1024;

    /**
     * <p>
     * Creates a new instance of {@link TikaUtils}.
     * </p>
     */
    private TikaUtils() {
        // Do nothing
    }

    /**
     * <p>
     * Extracts text from the input stream by using the default parser.
     * </p>
     * 
     * @param src Input stream
     * @return Extracted text content
     */
    public static String extractText(InputStream src) throws IOException, TikaException {
        // A new Tika facade is made per call, so the string limit below applies only to this
        // instance.
        Tika tika = new Tika();
        // Text beyond MAXIMUM_CONTENT_SIZE characters (100 * 1024 * 1024 = 104,857,600) is cut off
        // rather than returned.
        tika.setMaxStringLength(MAXIMUM_CONTENT_SIZE);
        return tika.parseToString(src);
    }

    /**
     * <p>
     * Extracts text from the byte array by using specific parser, content handler and boilerpipe
     * extractor. If extractorClazz parameter is not null, then content extracted using the boilerpipe
     * content handler (e.g. {@link BoilerpipeContentHandler}).
     * </p>
     * 
     * @param content Byte array | Mandatory
     * @param parserClazz Tries to use automatically detected parser in case parser class isn't set
     *        properly | Optional
     * @param handlerClazz Content handler class, used only together with the extractor | Optional
     * @param extractorClazz Main content extractor | Optional
     * @return Extracted text
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws InvocationTargetException
     * @throws IOException
     * @throws TikaException
     * @throws SAXException
     */
    public static String extractText(byte[] content, Class<? extends Parser> parserClazz,
            Class<? extends ContentHandler> handlerClazz, Class<? extends BoilerpipeExtractor> extractorClazz)
            throws NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException,
            IOException, TikaException, SAXException {
        // Stays null on the auto-detect branch, and closeQuietly ignores null.
        InputStream bais = null;

        try {
            if (parserClazz != null) {
                bais = new ByteArrayInputStream(content);

                
                // Body text is capped at MAXIMUM_CONTENT_SIZE characters, the same limit as the
                // auto-detect path.
                ContentHandler handler = new BodyContentHandler(MAXIMUM_CONTENT_SIZE);
                
                if (extractorClazz != null) {
                    BoilerpipeExtractor boilerpipeExtractor = extractorClazz.newInstance();
                    // handlerClazz must be non-null whenever extractorClazz is set. Only
                    // BoilerpipeContentHandler or one of its supertypes passes this check; any
                    // other class keeps the plain body handler.
                    if (handlerClazz.isAssignableFrom(BoilerpipeContentHandler.class)) {
                        // The handler class needs a public (ContentHandler, BoilerpipeExtractor)
                        // constructor, otherwise NoSuchMethodException is thrown.
                        handler = (ContentHandler) handlerClazz
                                .getConstructor(ContentHandler.class, BoilerpipeExtractor.class)
                                .newInstance(handler, boilerpipeExtractor);
                    }
                }

                // parserClazz needs an accessible no-argument constructor.
                return extractText(bais, parserClazz.newInstance(), handler);
            } else {
                // Without a parser class, handlerClazz and extractorClazz are ignored and the
                // parser is detected automatically.
                return extractText(content);
            }
        } finally {
            IOUtils.closeQuietly(bais);
        }
    }

    private static String extractText(InputStream src, Parser parser, ContentHandler handler) throws TikaException,
            SAXException, IOException {
        parser.parse(src, handler, new Metadata(), new ParseContext());

        // The boilerpipe handler keeps the main content in its text document, so its toString is
        // not used.
        if (handler instanceof BoilerpipeContentHandler) {
            return ((BoilerpipeContentHandler) handler).getTextDocument().getContent();
        }

        return handler.toString();
    }

    private static String extractText(byte[] content) throws IOException, TikaException {
        InputStream bais = new ByteArrayInputStream(content);
        return extractText(bais);
    }
}
