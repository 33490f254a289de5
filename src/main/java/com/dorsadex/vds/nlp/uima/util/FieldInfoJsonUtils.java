/*
 * Reads and writes FieldInfo objects and lists as JSON through the shared GsonUtils.GSON instance.
 * It also offers precomputed default JSON built from a field coded "default", and a wrapper that
 * places a root field under an INFO_EXTRACTION parent.
 */
package com.dorsadex.vds.nlp.uima.util;

import com.google.gson.reflect.TypeToken;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public class FieldInfoJsonUtils {

    public static final Type FIELD_TYPE = new TypeToken<FieldInfo>(){}.getType();
    public static final Type FIELD_LIST_TYPE = new TypeToken<List<FieldInfo>>(){}.getType();

    /**
     * Serialized once at class load, so the strings reflect FieldInfo.Builder defaults at that
     * time.
     */
    public static final String DEFAULT_FIELD_INFO_JSON = GsonUtils.GSON.toJson(new FieldInfo.Builder("default").build());
    /**
     * The singleton set is written as a one-element JSON array, the shape that fromJson reads back
     * with FIELD_LIST_TYPE.
     */
    public static final String DEFAULT_FIELD_INFO_LIST_JSON = GsonUtils.GSON.toJson(Collections.singleton(new FieldInfo.Builder("default").build()));

    private FieldInfoJsonUtils(){}

    public static List<FieldInfo> fromJson(String json) {
        return GsonUtils.GSON.fromJson(json, FIELD_LIST_TYPE);
    }

    public static FieldInfo fromJsonToFieldInfo(String json) {
        return GsonUtils.GSON.fromJson(json, FIELD_TYPE);
    }

    public static String toJson(List<FieldInfo> fieldInfoList) {
        return GsonUtils.GSON.toJson(fieldInfoList);
    }

    /**
     * The output is a one-element array string holding the wrapper with the given field as its
     * only child, so fromJson can read it directly.
     */
    public static String wrapFieldInfo(FieldInfo rootFieldInfo) {
        FieldInfo wrapperInfo = new FieldInfo.Builder(FieldType.INFO_EXTRACTION.name())
                .type(FieldType.INFO_EXTRACTION)
                .required(true)
                .multiValue(false)
                .child(rootFieldInfo)
                .build();
        return GsonUtils.GSON.toJson(Collections.singletonList(wrapperInfo));
    }
}
