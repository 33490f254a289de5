/*
 * Supplies the Gson shared by the writer and the converter. It shortens Feature's name and value
 * fields to "n" and "v", and routes each boxed Double through a serializer that replaces NaN and
 * may truncate the value.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

public class UnifiedFeatureGsonFieldNamePolicy implements FieldNamingStrategy {

    public static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(new UnifiedFeatureGsonFieldNamePolicy())
            .registerTypeAdapter(Double.class, new DoubleValueSerizalizer())
            .create();

    @Override
    public String translateName(Field field) {
        // isAssignableFrom matches only fields declared in Feature or a supertype of it, so a
        // subclass field such as extractorCode keeps its own name; Gson also prefers an explicit
        // @SerializedName over this strategy.
        if (field.getDeclaringClass().isAssignableFrom(Feature.class)) {
            if ("name".equals(field.getName())) {
                return "n";
            } else if ("value".equals(field.getName())) {
                return "v";
            }
        }
        return field.getName();
    }


    private static class DoubleValueSerizalizer implements JsonSerializer<Double> {

        public JsonElement serialize(Double value, Type theType, JsonSerializationContext context) {
            JsonElement element;
            // NaN becomes 0 because JSON has no NaN literal; otherwise FeatureFileUtils decides
            // whether a truncated value is stored instead.
            if (value.isNaN()) {
                element = new JsonPrimitive(0);
            } else if (FeatureFileUtils.isTruncateRequired(value)) {
                element = new JsonPrimitive(FeatureFileUtils.getTruncatedValue(value));
            } else {
                element = new JsonPrimitive(value);
            }
            return element;
        }
    }
}
