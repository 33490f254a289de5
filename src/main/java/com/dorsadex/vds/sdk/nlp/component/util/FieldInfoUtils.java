/*
 * Static helpers that walk FieldInfo trees through children, which turns a NullPointerException
 * from getChildren into an empty list. wrapIntoIE brings a field list under a single
 * INFO_EXTRACTION root. getAllChildren and getAllFieldCodes flatten the tree to its leaf fields by
 * going down only into containers, while convertToFlatList keeps every node in pre-order. Because
 * isContainer requires a non-empty child list, an empty group or root is reported as a leaf field
 * itself.
 */
package com.dorsadex.vds.sdk.nlp.component.util;

import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Helpers over the tree of {@link FieldInfo}s of an information extraction model: an
 * {@link FieldType#INFO_EXTRACTION} root holds the fields; a {@link FieldType#GROUP} holds the fields
 * of a repeated group.
 */
public final class FieldInfoUtils {

    public static final String CHECKER_MODEL_ENABLED = "checkerModelEnabled";

    private FieldInfoUtils() {
    }

    /**
     * Puts the fields under one {@link FieldType#INFO_EXTRACTION} root, unless they already are a
     * single such root.
     */
    public static List<FieldInfo> wrapIntoIE(List<FieldInfo> fields) {
        // Input that is already wrapped is returned as it is, not copied, so calling wrapIntoIE
        // twice adds no second root.
        if (fields.size() == 1 && FieldType.INFO_EXTRACTION.equals(fields.get(0).getType())) {
            return fields;
        }
        // The root's code is the name of the enum constant.
        FieldInfo.Builder root = new FieldInfo.Builder(FieldType.INFO_EXTRACTION.name())
                .type(FieldType.INFO_EXTRACTION)
                .required(true)
                .multiValue(false);
        // The given fields become the root's children in list order.
        fields.forEach(root::child);
        return Collections.singletonList(root.build());
    }

    /**
     * The extractable fields of the tree: every field that is neither an
     * {@link FieldType#INFO_EXTRACTION} root nor a {@link FieldType#GROUP}, in tree order.
     */
    public static List<FieldInfo> getAllChildren(List<FieldInfo> fields) {
        List<FieldInfo> result = new ArrayList<>();
        if (fields != null) {
            for (FieldInfo field : fields) {
                // For example, root[A, group[B, C]] gives A, B, C; a group with no children would
                // itself be added as a field.
                if (isContainer(field)) {
                    result.addAll(getAllChildren(children(field)));
                } else {
                    result.add(field);
                }
            }
        }
        return result;
    }

    /**
     * Codes of {@link #getAllChildren(List)}.
     */
    public static List<String> getAllFieldCodes(List<FieldInfo> fields) {
        return getAllChildren(fields).stream().map(FieldInfo::getCode).collect(Collectors.toList());
    }

    /**
     * Every node of the tree, roots and groups included, parents before their children.
     */
    public static List<FieldInfo> convertToFlatList(List<FieldInfo> fields) {
        List<FieldInfo> result = new ArrayList<>();
        if (fields != null) {
            for (FieldInfo field : fields) {
                result.add(field);
                // Goes down into the children of every node whatever its type, unlike
                // getAllChildren; e.g. root[A, group[B]] gives root, A, group, B.
                result.addAll(convertToFlatList(children(field)));
            }
        }
        return result;
    }

    /**
     * @return true when the field's {@value #CHECKER_MODEL_ENABLED} property is "true"
     */
    public static boolean isCheckerModelEnabled(FieldInfo field) {
        // parseBoolean ignores case and gives false when the property is absent.
        return Boolean.parseBoolean(field.getProperties().get(CHECKER_MODEL_ENABLED));
    }

    private static boolean isContainer(FieldInfo field) {
        return (FieldType.INFO_EXTRACTION.equals(field.getType()) || FieldType.GROUP.equals(field.getType()))
                && !children(field).isEmpty();
    }

    private static List<FieldInfo> children(FieldInfo field) {
        // a FieldInfo read from JSON without children has a null list
        try {
            return field.getChildren();
        } catch (NullPointerException e) {
            return Collections.emptyList();
        }
    }
}
