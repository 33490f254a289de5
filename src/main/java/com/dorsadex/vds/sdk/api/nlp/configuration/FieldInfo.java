package com.dorsadex.vds.sdk.api.nlp.configuration;

import com.google.common.base.MoreObjects;
import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes a node of the flow configuration and provide information about the configuration,
 * which is used to validate inputs and to render component view in the flow configuration.
 */
@Api
@Experimental
public class FieldInfo {
    protected String code;
    protected FieldType type;
    protected boolean required;
    protected boolean multiValue;
    protected List<FieldInfo> children;
    protected Map<String, String> properties;

    /**
     * Every field stays null or false here. getProperties copes with null properties, but
     * getChildren passes children on without a null check.
     */
    public FieldInfo() {
        // do nothing.
    }

    protected FieldInfo(Builder builder) {
        this.code = builder.code;
        this.type = builder.type;
        this.required = builder.required;
        this.multiValue = builder.multiValue;
        // The children list and properties map are shared with the builder, not copied, so builder
        // calls after build() still change this FieldInfo.
        this.children = builder.children;
        this.properties = builder.properties;
    }

    /**
     * Gets technical code of the field.
     *
     * @return field code
     */
    public String getCode() {
        return code;
    }

    /**
     * Gets type of the field.
     *
     * @return field type
     * @see FieldType
     */
    public FieldType getType() {
        return type;
    }

    /**
     * Returns if the field is required or not.
     *
     * @return <i>true</i> if the field is required; <i>false</i> otherwise
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * Returns if the field may have multiply values or not.
     *
     * @return <i>true</i> if the field may have multiply values; <i>false</i> otherwise
     */
    public boolean isMultiValue() {
        return multiValue;
    }

    /**
     * Gets children fields.
     *
     * @return unmodifiable list of children fields
     */
    public List<FieldInfo> getChildren() {
        // This is a read-only view of the live list, so children added later through the builder
        // still show up.
        return Collections.unmodifiableList(children);
    }

    /**
     * Gets properties which provides additional information about the field.
     * For instance, count, items, separator for a select list.
     *
     * @return unmodifiable map of properties
     */
    public Map<String, String> getProperties() {
        return properties != null ? Collections.unmodifiableMap(properties) : Collections.emptyMap();
    }

    @Override
    public String toString() {
        // Only the code is printed, so two fields with the same code print alike.
        return MoreObjects.toStringHelper(getClass())
                .add("code", code)
                .toString();
    }

    /**
     * Builder for FieldInfo.
     */
    public static final class Builder {
        private String code;
        /**
         * Defaults are a required, single-valued FREE_TEXT field.
         */
        private FieldType type = FieldType.FREE_TEXT;
        private boolean required = true;
        private boolean multiValue = false;
        private List<FieldInfo> children = new ArrayList<>();
        private Map<String, String> properties = new HashMap<>();

        public Builder(String code) {
            this.code = code;
        }

        /**
         * Sets type of the field.
         */
        public Builder type(FieldType type) {
            this.type = type;
            return this;
        }

        /**
         * Specifies whether the field is required.
         */
        public Builder required(boolean required) {
            this.required = required;
            return this;
        }

        /**
         * Adds a children.
         * Unless the field is of the info extraction type, it becomes a group and the child becomes multi-valued.
         *
         * @param child children field
         * @return itself
         */
        public Builder child(FieldInfo child) {
            // Call order matters: set type(INFO_EXTRACTION) before adding children. Otherwise each
            // child() turns this field into GROUP and marks the child multi-valued. A later type()
            // call replaces GROUP but does not undo the children's multiValue.
            if (!FieldType.INFO_EXTRACTION.equals(this.type)) {
                this.type = FieldType.GROUP;
                // This changes the child that was passed in, even if it was already built or used
                // elsewhere.
                child.multiValue = true;
            }
            children.add(child);
            return this;
        }

        /**
         * Specifies whether the field may have multiply values or not.
         */
        public Builder multiValue(boolean multiValue) {
            this.multiValue = multiValue;
            return this;
        }

        /**
         * Adds properties about the field.
         *
         * @return itself
         */
        public Builder properties(Map<String, String> properties) {
            // Merges into the existing map, so incoming keys overwrite earlier ones. A null map
            // throws NullPointerException.
            this.properties.putAll(properties);
            return this;
        }

        /**
         * Adds a property about the field.
         *
         * @return itself
         */
        public Builder property(String name, String value) {
            properties.put(name, value);
            return this;
        }

        /**
         * Creates field info with populated values.
         *
         * @return built field
         */
        public FieldInfo build() {
            return new FieldInfo(this);
        }
    }
}
