/*
 * Carries one document's content, identifier and sub-model results, filled through the nested
 * Builder, and derives a JSON metadata file name from the identifier at build time. When the
 * builder leaves them unset, content defaults to an empty string, the identifier to "defaultId",
 * and sub-model results stay null. The class has no setters, so the derived name is fixed once
 * built.
 */
package com.dorsadex.vds.nlp.component;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class DocumentDefinition {
    private static final String JSON_TYPE_FORMAT = ".json";

    private String documentContent;
    private String documentId;
    private String metadataFileName;
    private Map<String, String> subModelResults;

    /**
     * Leaves every field null; only the Builder path fills metadataFileName.
     */
    private  DocumentDefinition() {}

    private DocumentDefinition(final Builder builder) {
        this.documentContent = builder.documentContent;
        this.documentId = builder.documentId;
        this.subModelResults = builder.subModelResults;
        // Computed from the builder's id, so a null id passed to Builder.documentId throws here
        // when build() runs.
        this.metadataFileName = metadataFileNameOf(builder.documentId);
    }

    public String getDocumentContent() {
        return documentContent;
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getMetadataFileName() {
        return metadataFileName;
    }

    public Map<String, String> getSubModelResults() {
        return subModelResults;
    }

    /**
     * Removes every literal ".fe" in the id, keeps only the last path segment and appends ".json".
     * Example: "in/report.fe.txt" becomes "in/report.txt", then "report.txt", then
     * "report.txt.json"; the default "defaultId" gives "defaultId.json". The id must form a valid
     * path on the platform, or Paths.get throws InvalidPathException.
     */
    private static String metadataFileNameOf(String id) {
        return Paths.get(id.replace(".fe", "")).getFileName() + JSON_TYPE_FORMAT;
    }

    public static final class Builder {
        private String documentContent = "";
        private String documentId = "defaultId";
        /**
         * No default: stays null unless subModelResults is called.
         */
        private Map<String, String> subModelResults;

        public Builder() {
        }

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
