/*
 * Holds the shared GSON that writes and reads unified instance JSON lines. Fields declared by
 * Feature, or by any class Feature extends, are shortened from name to "n" and from value to "v".
 * Fields of other classes keep their names unless a SerializedName annotation sets one. Boxed
 * Double values are written as 0 when NaN, as FeatureFileUtils' truncated value when it reports
 * that truncation is needed, and unchanged otherwise.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

import org.cleartk.ml.Feature;

public class UnifiedFeatureGsonFieldNamePolicy implements FieldNamingStrategy {

    public static final Gson GSON = new GsonBuilder()
            .setFieldNamingStrategy(new UnifiedFeatureGsonFieldNamePolicy())
            .registerTypeAdapter(Double.class, new DoubleValueSerizalizer()).create();

    @Override
    public String translateName(Field field) {
        String name = field.getName();
        // isAssignableFrom is true for Feature itself and its superclasses, not for subclasses
        // such as UnifiedFeature.
        if (field.getDeclaringClass().isAssignableFrom(Feature.class)) {
            if ("name".equals(name)) {
                name = "n";
            } else if ("value".equals(name)) {
                name = "v";
            }
        }
        return name;
    }

    private static class DoubleValueSerizalizer implements JsonSerializer<Double> {

        @Override
        public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
            if (src.isNaN()) {
                return new JsonPrimitive(0);
            }
            if (FeatureFileUtils.isTruncateRequired(src)) {
                return new JsonPrimitive(FeatureFileUtils.getTruncatedValue(src));
            }
            return new JsonPrimitive(src);
        }
    }
}
