/*
 * Tokenizer base for documents: process takes every element of the container type and asks the
 * subclass's findTokens for {begin, end} spans within that element's text. It then adds one
 * element of the result type per span, shifting the offsets by the container's begin. Each new
 * element is built from the result type's static descriptor() method, found by reflection, so any
 * result type must declare one. addTrimmed is a helper for subclasses that narrows a raw span to
 * its non-whitespace part and drops blank spans.
 */
package com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * Base tokenizer: cuts the text of every container element into spans and adds an element of the
 * result type (by default a {@link Token} in the {@link Content}) for each span.
 */
public abstract class TokenAnnotator implements Annotator<Document> {

    /**
     * Element type created for each span; any class used here needs a public static descriptor()
     * method.
     */
    protected Class<? extends Element> resultType = Token.class;
    /**
     * Elements whose text is cut into tokens.
     */
    protected Class<? extends Element> containerType = Content.class;

    protected TokenAnnotator() {
    }

    /**
     * Lets subclasses produce and read other element types.
     */
    protected TokenAnnotator(Class<? extends Element> resultType, Class<? extends Element> containerType) {
        this.resultType = resultType;
        this.containerType = containerType;
    }

    @Override
    public void process(Document document) {
        // copied first: adding elements while iterating the document's own collection is not safe
        List<Element> containers = new ArrayList<>(document.findAll(containerType));
        for (Element container : containers) {
            String text = container.getText();
            // A container without text adds no elements.
            if (text == null) {
                continue;
            }
            for (int[] span : findTokens(text)) {
                // Span offsets are relative to the container text, so a container starting at 100
                // with span {3, 8} gives an element over [103, 108).
                document.add(descriptor()
                        .setBegin(container.getBegin() + span[0])
                        .setEnd(container.getBegin() + span[1]));
            }
        }
    }

    /**
     * Finds the token spans of a text.
     *
     * @param text container text
     * @return {begin, end} pairs, end exclusive, relative to the text
     */
    protected abstract List<int[]> findTokens(String text);

    /**
     * The descriptor of the result type, given by its static {@code descriptor()} method.
     */
    protected Element.ElementDescriptor descriptor() {
        try {
            // The static method is called with a null receiver, and a new descriptor is fetched
            // for every span.
            return (Element.ElementDescriptor) resultType.getMethod("descriptor").invoke(null);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible descriptor() method, or one that throws, ends the whole
            // process call.
            throw new SdkException(String.format("Element type %s has no descriptor.", resultType.getName()), e);
        }
    }

    /**
     * Adds the non-blank part of {@code text[begin, end)}, trimmed of whitespace, to the spans.
     */
    protected static void addTrimmed(List<int[]> spans, String text, int begin, int end) {
        // Example: text "  ab  " with begin 0 and end 6 ends up as begin 2 and end 4, giving the
        // span {2, 4}.
        while (begin < end && Character.isWhitespace(text.charAt(begin))) {
            begin++;
        }
        while (end > begin && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        // A range that is empty or only whitespace makes begin meet end and adds nothing.
        if (begin < end) {
            spans.add(new int[]{begin, end});
        }
    }
}
