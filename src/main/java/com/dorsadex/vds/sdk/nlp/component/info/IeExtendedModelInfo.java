/*
 * Adds the extracted fields to the common model info, using the self-typed builder so inherited
 * setters chain into fields(...).
 */
package com.dorsadex.vds.sdk.nlp.component.info;

import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.util.List;

/**
 * {@link ExtendedModelInfo} of an information extraction model, with the fields it extracts.
 */
public class IeExtendedModelInfo extends ExtendedModelInfo {

    private final List<FieldInfo> fields;

    private IeExtendedModelInfo(IeBuilder builder) {
        super(builder);
        this.fields = builder.fields;
    }

    public List<FieldInfo> getFields() {
        return fields;
    }

    /**
     * Extending Builder<IeBuilder> makes modelType(...) and the other inherited setters return
     * IeBuilder, so fields(...) can follow them.
     */
    public static class IeBuilder extends ExtendedModelInfo.Builder<IeBuilder> {
        private List<FieldInfo> fields;

        public IeBuilder fields(List<FieldInfo> fields) {
            // Unlike the parent's maps, the list is stored as given, not copied.
            this.fields = fields;
            return this;
        }

        /**
         * Overridden so build on this builder returns the IE subtype rather than a plain
         * ExtendedModelInfo.
         */
        @Override
        public IeExtendedModelInfo build() {
            return new IeExtendedModelInfo(this);
        }
    }
}
