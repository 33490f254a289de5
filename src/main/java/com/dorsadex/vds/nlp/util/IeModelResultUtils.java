/*
 * Converts IeModelResult to and from JSON text through one shared Gson instance. That instance
 * handles values declared as Set with the group serializer and deserializer nested in
 * IeModelResult.
 */
package com.dorsadex.vds.nlp.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorsadex.vds.nlp.component.IeModelResult;

import java.util.Set;

public final class IeModelResultUtils {

    private IeModelResultUtils() {
    }

    /**
     * Gson instances are thread-safe, so this single static instance serves all callers.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Set.class, new IeModelResult.GroupDeserializer())
            .registerTypeAdapter(Set.class, new IeModelResult.GroupSerializer())
            .create();

    public static IeModelResult fromJson(String jsonString) {
        return GSON.fromJson(jsonString, IeModelResult.class);
    }

    public static String toJson(IeModelResult ieModelResult) {
        return GSON.toJson(ieModelResult);
    }
}
