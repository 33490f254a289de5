/*
 * Document view for information extraction. On top of UimaDocument it finds Field elements by name
 * and looks up field configuration (FieldInfo) by code in a list that can be nested through
 * children. Instances come from the constructors or the static fromCas methods, and toCas writes
 * changes back through writeToCas.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.Preconditions;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.uima.jcas.JCas;

/**
 * Every shorter constructor and fromCas overload defaults isSynchronizedDocument to true and
 * fieldsInfo to a new empty list.
 */
public class UimaIeDocument extends UimaDocument implements IeDocument {

    /**
     * The constructors replace this initial empty list with the list they are given. That list is
     * kept as is, not copied.
     */
    private List<FieldInfo> fieldsInfo = new ArrayList<>();

    protected UimaIeDocument(JCas cas) throws Exception {
        this(cas, true);
    }

    protected UimaIeDocument(JCas cas, boolean isSynchronizedDocument) throws Exception {
        this(cas, new ArrayList<>(), isSynchronizedDocument);
    }

    protected UimaIeDocument(JCas cas, List<FieldInfo> fieldsInfo) throws Exception {
        this(cas, fieldsInfo, true);
    }

    protected UimaIeDocument(JCas cas, List<FieldInfo> fieldsInfo, boolean isSynchronizedDocument) throws Exception {
        super(cas, isSynchronizedDocument);
        // getFieldsInfo returns this same list, so changes a caller makes to the list it passed in
        // show up here.
        this.fieldsInfo = fieldsInfo;
    }

    /**
     * Returns the first Field, in findAll order, whose name equals the code exactly, or an empty
     * Optional if none does.
     */
    public Optional<Field> findField(String code) {
        return findAll(Field.class).stream().filter(f -> f.getName().equals(code)).findFirst();
    }

    public Collection<Field> findFields() {
        return findAll(Field.class);
    }

    /**
     * Same match as findField but keeps every Field with that name, so duplicates all come back.
     */
    public Collection<Field> findFields(String code) {
        return findAll(Field.class).stream().filter(f -> f.getName().equals(code)).collect(Collectors.toList());
    }

    /**
     * Searches nested children as well as top-level entries. An empty Optional means no entry at
     * any depth has the code.
     */
    public Optional<FieldInfo> getFieldInfo(String code) {
        return Optional.ofNullable(findFieldInfo(fieldsInfo, code));
    }

    @Override
    public Collection<FieldInfo> getFieldsInfo() {
        return fieldsInfo;
    }

    public static UimaIeDocument fromCas(JCas cas) throws Exception {
        return fromCas(cas, true);
    }

    public static UimaIeDocument fromCas(JCas cas, boolean isSynchronizedDocument) throws Exception {
        return fromCas(cas, new ArrayList<>(), isSynchronizedDocument);
    }

    public static UimaIeDocument fromCas(JCas cas, List<FieldInfo> fieldsInfo) throws Exception {
        return fromCas(cas, fieldsInfo, true);
    }

    public static UimaIeDocument fromCas(JCas cas, List<FieldInfo> fieldsInfo, boolean isSynchronizedDocument) throws Exception {
        return new UimaIeDocument(cas, fieldsInfo, isSynchronizedDocument);
    }

    /**
     * Static shortcut that only delegates to the document's writeToCas.
     */
    public static void toCas(UimaIeDocument document) throws Exception {
        document.writeToCas();
    }

    /**
     * Depth-first search in which a parent's own code is checked before its children. For example,
     * with [A(children B), C] and key "B": A does not match, the recursion finds B, and the null
     * guard then skips C, so the result is B.
     */
    private FieldInfo findFieldInfo(Collection<FieldInfo> fieldsList, String key) {
        // A null key throws NullPointerException before any entry is looked at.
        Preconditions.checkNotNull(key);
        FieldInfo fieldInfo = null;
        for (FieldInfo field : fieldsList) {
            // Once a child search has found a match, later siblings are skipped. A failed child
            // search leaves this null, so the loop goes on.
            if (fieldInfo == null) {
                if (key.equals(field.getCode())) {
                    fieldInfo = field;
                    break;
                }
                if (field.getChildren() != null) {
                    fieldInfo = findFieldInfo(field.getChildren(), key);
                }
            }
        }
        return fieldInfo;
    }
}
