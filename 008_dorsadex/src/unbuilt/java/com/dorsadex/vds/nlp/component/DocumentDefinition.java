/*
 * Holds one document's text, its id and a map of sub-model result strings, built only through the
 * nested Builder. There are no setters, so the fields cannot be reassigned after build, though the
 * map is shared with the caller rather than copied.
 */
package com.dorsadex.vds.nlp.component;

import java.util.Map;

public class DocumentDefinition {

    private String documentContent;
    private String documentId;
    private Map<String, String> subModelResults;


    private DocumentDefinition() {
    }


    private DocumentDefinition(Builder builder) {
        this.documentContent = builder.documentContent;
        this.documentId = builder.documentId;
        this.subModelResults = builder.subModelResults;
    }

    public String getDocumentContent() {
        return documentContent;
    }

    public String getDocumentId() {
        return documentId;
    }

    public Map<String, String> getSubModelResults() {
        return subModelResults;
    }


    public static final class Builder {

        /**
         * An unset content becomes the empty string rather than null.
         */
        private String documentContent = "";
        /**
         * Documents built without an id all share this default id.
         */
        private String documentId = "defaultId";
        /**
         * Left null unless subModelResults is called.
         */
        private Map<String, String> subModelResults;

        public final Builder documentContent(String val) {
            documentContent = val;
            return this;
        }

        public final Builder documentId(String val) {
            documentId = val;
            return this;
        }

        public final Builder subModelResults(Map<String, String> val) {
            subModelResults = val;
            return this;
        }

        public final DocumentDefinition build() {
            return new DocumentDefinition(this);
        }
    }
}
