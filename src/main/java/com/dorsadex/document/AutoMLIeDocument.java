/*
 * Adds field lookup and field descriptions to the AutoML document. Fields are read afresh from the
 * document's Field elements on each call, while the descriptions are a list the Builder collects
 * and the document then owns. Builder.build validates, creates the document and only then adds the
 * descriptor elements.
 */
package com.dorsadex.document;

import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Information extraction document: the fields found in its text and the description of the
 * fields the model extracts.
 */
public class AutoMLIeDocument extends AutoMLDocument implements IeDocument {

    private final List<FieldInfo> fieldsInfo;

    private AutoMLIeDocument(final Builder builder) {
        super(builder);
        // Copied from the builder, so later calls on that builder do not reach this document.
        this.fieldsInfo = new ArrayList<>(builder.fieldsInfo);
    }

    @Override
    public Optional<Field> findField(String name) {
        // The first match in findAll order, or empty when no field has that name.
        return findFields(name).stream().findFirst();
    }

    @Override
    public Collection<Field> findFields() {
        return findAll(Field.class);
    }

    @Override
    public Collection<Field> findFields(String name) {
        // Objects.equals lets a null name match fields whose name is null.
        return findAll(Field.class).stream()
                .filter(field -> Objects.equals(field.getName(), name))
                .collect(Collectors.toList());
    }

    @Override
    public Optional<FieldInfo> getFieldInfo(String field) {
        // Matches on the info's code; when codes repeat, the first match wins.
        return fieldsInfo.stream().filter(info -> Objects.equals(info.getCode(), field)).findFirst();
    }

    /**
     * The returned collection is the document's own: callers add the field info of sub-models to it.
     */
    @Override
    public Collection<FieldInfo> getFieldsInfo() {
        return fieldsInfo;
    }

    public static final class Builder extends AutoMLDocument.Builder<Builder> {

        private List<FieldInfo> fieldsInfo = new ArrayList<>();

        /**
         * Repeated calls add up, and a null collection is ignored rather than clearing earlier
         * entries.
         */
        public Builder fieldsInfo(Collection<FieldInfo> fieldsInfo) {
            if (fieldsInfo != null) {
                this.fieldsInfo.addAll(fieldsInfo);
            }
            return this;
        }

        @Override
        public final AutoMLIeDocument build() {
            validate();

            AutoMLIeDocument document = new AutoMLIeDocument(this);
            // Descriptors become elements only after the document exists, because element
            // constructors take the document.
            addDescriptors(document);

            return document;
        }
    }
}
