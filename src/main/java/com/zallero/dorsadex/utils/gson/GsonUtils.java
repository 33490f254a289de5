/*
 * Holds static Gson instances and generic Type constants for Gson calls; the private constructor
 * prevents instantiation.
 */
package com.zallero.dorsadex.utils.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dorsadex.utils.product.OffsetDateTimeGsonConverter;

import java.lang.reflect.Type;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.MutablePair;

public class GsonUtils {

  /**
   * Compact output with an OffsetDateTime adapter registered; the two pretty instances below do
   * not register it.
   */
  public static final Gson GSON = new GsonBuilder()
      .registerTypeAdapter(OffsetDateTime.class, new OffsetDateTimeGsonConverter())
      .create();
  public static final Gson GSON_PRETTY = new GsonBuilder()
      .setPrettyPrinting()
      .create();
  /**
   * Pretty output that writes characters such as <, >, &, = and ' as they are instead of as
   * unicode escapes.
   */
  public static final Gson GSON_PRETTY_WIHOUT_HTML_ESCAPING = new GsonBuilder()
      .setPrettyPrinting()
      .disableHtmlEscaping()
      .create();
  /**
   * Anonymous TypeToken subclasses keep the full generic type, so Gson can read JSON into, for
   * example, a List<String> with typed elements.
   */
  public static final Type TYPE_LIST_STRING = new TypeToken<List<String>>() {}.getType();
  public static final Type TYPE_LIST_LONG = new TypeToken<List<Long>>() {}.getType();
  public static final Type TYPE_SET_STRING = new TypeToken<Set<String>>() {}.getType();
  public static final Type TYPE_LIST_MAP_STRING_STRING = new TypeToken<List<Map<String, String>>>() {}.getType();
  public static final Type TYPE_MAP_STRING_STRING = new TypeToken<Map<String, String>>() {}.getType();
  public static final Type TYPE_MAP_STRING_OBJECT = new TypeToken<Map<String, Object>>() {}.getType();
  public static final Type TYPE_LINKED_MAP_STRING_STRING = new TypeToken<LinkedHashMap<String, String>>() {}.getType();
  public static final Type TYPE_MAP_STRING_LONG = new TypeToken<Map<String, Long>>() {}.getType();
  public static final Type TYPE_MAP_STRING_MAP_STRING_STRING = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
  /**
   * The innermost list holds Object, so Gson picks each element's type from the JSON, and numbers
   * become Double.
   */
  public static final Type TYPE_MAP_STRING_MAP_STRING_LIST = new TypeToken<Map<String, Map<String, List<Object>>>>() {}.getType();
  public static final Type TYPE_MAP_STRING_LIST_MAP_STRING = new TypeToken<Map<String, List<Map<String, String>>>>() {}.getType();
  public static final Type TYPE_PAIR_STRING_STRING = new TypeToken<MutablePair<String, String>>() {}.getType();

  private GsonUtils() {
  }
}
