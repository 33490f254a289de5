/*
 * An image document with no members of its own. Its Builder follows the same order as the other
 * AutoML documents: validate, construct, then add descriptors.
 */
package com.dorsadex.document;

/**
 * Document of one image: its text is the image content (base64), its elements are the gold
 * bounding boxes and the image results.
 */
public class AutoMLImageDocument extends AutoMLDocument {

    private AutoMLImageDocument(final Builder builder) {
        super(builder);
    }

    public static final class Builder extends AutoMLDocument.Builder<Builder> {
        @Override
        public final AutoMLImageDocument build() {
            validate();

            AutoMLImageDocument document = new AutoMLImageDocument(this);
            addDescriptors(document);

            return document;
        }
    }
}
