/*
 * Holds the parser settings: gold field names, field infos, pre- and post-processors and a
 * metadata directory. The Builder gathers values, and build() replaces every unset collection with
 * an empty one. The private constructor then copies each collection into a fresh HashSet or
 * ArrayList, so later changes to the lists handed to the builder do not reach a built instance.
 * Only metadataDir can still be null after building. A single shared empty instance is available
 * through emptyConfiguration().
 */
package com.dorsadex.nlp.automl.docparser;

import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DocumentParserConfigurationData {
    /**
     * Built once when the class loads; its getters return its own HashSet and ArrayLists, so
     * anything added through them is seen by every caller of emptyConfiguration().
     */
    private static final DocumentParserConfigurationData emptyConfiguration = new Builder().build();

    private Set<String> goldFields;
    private List<FieldInfo> fieldInfos;
    private List<IPreprocessor> preProcessors;
    private List<AutoMLProcessor> postProcessors;
    private String metadataDir;

    private DocumentParserConfigurationData() {
    }

    private DocumentParserConfigurationData(Builder builder) {
        // Each collection is copied, so the instance never shares a list or set with the builder
        // or the caller; the copies are mutable and the getters return them directly, not copies.
        goldFields = new HashSet<>(builder.goldFields);
        fieldInfos = new ArrayList<>(builder.fieldInfos);
        preProcessors = new ArrayList<>(builder.preProcessors);
        postProcessors = new ArrayList<>(builder.postProcessors);
        // metadataDir is the one setting that build() leaves null when it was never set.
        metadataDir = builder.metadataDir;
    }

    public static DocumentParserConfigurationData emptyConfiguration() {
        return emptyConfiguration;
    }

    public Set<String> getGoldFields() {
        return goldFields;
    }

    public List<FieldInfo> getFieldInfos() {
        return fieldInfos;
    }

    public List<IPreprocessor> getPreProcessors() {
        return preProcessors;
    }

    public List<AutoMLProcessor> getPostProcessors() {
        return postProcessors;
    }

    public String getMetadataDir() {
        return metadataDir;
    }

    /**
     * {@code DocumentParserConfigurationData} builder static inner class.
     */
    public static final class Builder {
        private List<FieldInfo> fieldInfos;
        private Set<String> goldFields;
        private List<IPreprocessor> preProcessors;
        private List<AutoMLProcessor> postProcessors;
        private String metadataDir;

        public Builder() {
        }

        /**
         * Sets the {@code fieldInfos} and returns a reference to this Builder so that the methods can be chained together.
         *
         * @param val the {@code fieldInfos} to set
         * @return a reference to this Builder
         */
        public final Builder fieldInfos(List<FieldInfo> val) {
            // Stores the caller's reference; copying happens only when build() runs, so changes
            // made to val before then are included.
            fieldInfos = val;
            return this;
        }

        /**
         * Sets the {@code goldFields} and returns a reference to this Builder so that the methods can be chained together.
         *
         * @param val the {@code goldFields} to set
         * @return a reference to this Builder
         */
        public final Builder goldFields(Set<String> val) {
            goldFields = val;
            return this;
        }


        /**
         * Sets the {@code preProcessors} and returns a reference to this Builder so that the methods can be chained together.
         *
         * @param val the {@code preProcessors} to set
         * @return a reference to this Builder
         */
        public final Builder preProcessors(List<IPreprocessor> val) {
            preProcessors = val;
            return this;
        }

        /**
         * Sets the {@code postProcessors} and returns a reference to this Builder so that the methods can be chained together.
         *
         * @param val the {@code postProcessors} to set
         * @return a reference to this Builder
         */
        public final Builder postProcessors(List<AutoMLProcessor> val) {
            postProcessors = val;
            return this;
        }

        public final Builder metadataDir(String val) {
            metadataDir = val;
            return this;
        }

        /**
         * Returns a {@code DocumentParserConfigurationData} built from the parameters previously set.
         *
         * @return a {@code DocumentParserConfigurationData} built with parameters of this {@code DocumentParserConfigurationData.Builder}
         */
        public final DocumentParserConfigurationData build() {
            // The empty defaults are written back into the builder itself, so a second build()
            // sees the same empty collections; metadataDir gets no default.
            if (fieldInfos == null) {
                fieldInfos = Collections.emptyList();
            }
            if (goldFields == null) {
                goldFields = Collections.emptySet();
            }
            if (preProcessors == null) {
                preProcessors = Collections.emptyList();
            }
            if (postProcessors == null) {
                postProcessors = Collections.emptyList();
            }
            return new DocumentParserConfigurationData(this);
        }
    }
}
