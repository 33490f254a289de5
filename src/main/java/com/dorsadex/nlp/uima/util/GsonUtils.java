/*
 * Shared Gson setup: TypeToken constants for deserializing generic collections, several Gson
 * instances that differ only in null, pretty-print or HTML-escaping settings, and CUSTOM_GSON,
 * which can round-trip Guava Multimaps and instantiate Multiset and SortedSet fields. Callers pass
 * one of the Type constants to fromJson so that element types survive erasure. Without it, Gson
 * would fall back to its default types, such as LinkedTreeMap and Double for numbers.
 */
package com.dorsadex.nlp.uima.util;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Ordering;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public final class GsonUtils {
    public static final String EMPTY_MAP_JSON = "{}";

    private GsonUtils() {
    }

    /**
     * The anonymous subclass captures the full generic type, which the getType call exposes.
     */
    public static final Type TYPE_LIST_STRING = new TypeToken<List<String>>() {}.getType();
    public static final Type TYPE_LIST_LONG = new TypeToken<List<Long>>() {}.getType();
    public static final Type TYPE_SET_STRING = new TypeToken<Set<String>>() {}.getType();
    public static final Type TYPE_LIST_MAP_STRING_STRING = new TypeToken<List<Map<String, String>>>() {}.getType();
    public static final Type TYPE_MAP_STRING_STRING = new TypeToken<Map<String, String>>() {}.getType();
    /**
     * Use this or TYPE_LINKED_MAP_STRING_STRING when the result must be a TreeMap or LinkedHashMap
     * rather than whatever Gson picks for Map.
     */
    public static final Type TYPE_TREE_MAP_STRING_STRING = new TypeToken<TreeMap<String, String>>() {}.getType();
    public static final Type TYPE_MAP_STRING_LONG = new TypeToken<Map<String, Long>>() {}.getType();
    public static final Type TYPE_MAP_STRING_OBJECT = new TypeToken<Map<String, Object>>() {}.getType();
    public static final Type TYPE_LINKED_MAP_STRING_STRING = new TypeToken<LinkedHashMap<String, String>>() {}.getType();
    public static final Type TYPE_MAP_OF_MAPS = new TypeToken<Map<String, Map<String, String>>>() {}.getType();

    public static final Gson GSON = new Gson();
    /**
     * Unlike GSON, this writes fields whose value is null as explicit JSON nulls instead of
     * omitting them.
     */
    public static final Gson GSON_WITH_NULLS = new GsonBuilder().serializeNulls().create();
    public static final Gson PRETTY_GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();
    public static final Gson GSON_WITHOUT_HTML_ESCAPING = new GsonBuilder().disableHtmlEscaping().create();

    private static class SortedSetInstanceCreator implements InstanceCreator<SortedSet<?>> {
        @Override
        public SortedSet<?> createInstance(Type type) {
            // Gson cannot construct the SortedSet interface on its own. This gives it a TreeSet
            // whose ordering puts null first instead of throwing when comparing null.
            return new TreeSet<>(Ordering.natural().nullsFirst());
        }
    }

    private static class MultisetInstanceCreator implements InstanceCreator<Multiset<?>> {
        @Override
        public Multiset<?> createInstance(Type type) {
            // Supplies a concrete HashMultiset whenever a Multiset is deserialized through
            // CUSTOM_GSON.
            return HashMultiset.create();
        }
    }

    private static JsonElement serializeMultimap(Multimap multimap, Type type, JsonSerializationContext context) {
        // Writes the multimap as its map view, giving a JSON object of key to array of values.
        return context.serialize(multimap.asMap());
    }

    public static final Gson CUSTOM_GSON = new GsonBuilder()
            .registerTypeAdapter(Multimap.class,
                                 (JsonSerializer<Multimap>) (src, type, context) -> serializeMultimap(src, type, context))
            .registerTypeAdapter(Multimap.class, (JsonDeserializer<Multimap>) (json, typeOfT, context) -> {
                // Rebuilds a set-valued multimap, so repeated values under a key collapse:
                // {"a":["x","x","y"]} becomes a -> {x, y}.
                SetMultimap multimap = Multimaps.newSetMultimap(new HashMap<>(), Sets::newHashSet);
                // Expects a JSON object whose values are arrays. Any other shape fails with a
                // ClassCastException.
                for (Map.Entry<String, JsonElement> entry : ((JsonObject) json).entrySet()) {
                    for (JsonElement value : (JsonArray) entry.getValue()) {
                        // Every value is read as a string, so numbers come back as their string
                        // form.
                        multimap.get(entry.getKey()).add(value.getAsString());
                    }
                }
                return multimap;
            })
            .registerTypeAdapter(Multiset.class, new MultisetInstanceCreator())
            .registerTypeAdapter(SortedSet.class, new SortedSetInstanceCreator())
            .setPrettyPrinting()
            .create();
}
