/*
 * Parses setting-style strings into typed values and hands each result to a caller's consumer,
 * trying alternative parsers in turn until one succeeds. Every combinator goes through
 * parseAndApply, which turns any exception into a false result, so the short-circuiting || moves
 * on to the next parser. The literal "null" gives the consumer a null, but only on nullable
 * branches.
 */
package com.dorsadex.automl.util;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ParseUtils {

    private ParseUtils() {
    }

    public static boolean parseStrictBoolean(String value) {
        Preconditions.checkNotNull(value, "Value is null");

        // Lowercasing with Locale.ROOT accepts "TRUE" or "False" whatever the default locale;
        // anything else, such as "1" or "yes", falls through to the exception.
        switch (value.toLowerCase(Locale.ROOT)) {
            case "true":
                return true;
            case "false":
                return false;
        }

        throw new RuntimeException(String.format("Failed to parse strict boolean: %s", value));
    }

    public static <P> boolean parseNullableAndApply(String value, Function<String, P> parser, Consumer<P> consumer) {
        return parseAndApply(value, parser, consumer, true);
    }

    public static <P> boolean parseNotNullableAndApply(String value, Function<String, P> parser, Consumer<P> consumer) {
        return parseAndApply(value, parser, consumer, false);
    }

    public static boolean parseIntOrDoubleAndApply(
            String value,
            Consumer<Integer> intConsumer,
            Consumer<Double> doubleConsumer
    ) {
        // Integer is tried first, so "3" reaches intConsumer while "3.5" fails Integer.parseInt
        // and goes to doubleConsumer. Neither branch is nullable, so "null" makes both throw and
        // the result is false.
        return parseNotNullableAndApply(value, Integer::parseInt, intConsumer)
                || parseNotNullableAndApply(value, Double::parseDouble, doubleConsumer);
    }

    public static <E extends Enum<E>> boolean parseIntOrDoubleOrEnumAndApply(
            String value,
            Consumer<Integer> intConsumer,
            Consumer<Double> doubleConsumer,
            Consumer<E> enumConsumer,
            Class<E> enumClass
    ) {
        return parseNotNullableAndApply(value, Integer::parseInt, intConsumer)
                || parseNotNullableAndApply(value, Double::parseDouble, doubleConsumer)
                || parseNullableAndApply(value, s -> Enum.valueOf(enumClass, s), enumConsumer);
    }

    public static <E extends Enum<E>> boolean parseEnumOrBooleanAndApply(
            String value,
            Consumer<Boolean> booleanConsumer,
            Consumer<E> enumConsumer,
            Class<E> enumClass
    ) {
        // Because the enum branch is nullable and comes first, "null" is consumed as a null enum
        // and never reaches the boolean parser.
        return parseNullableAndApply(value, s -> Enum.valueOf(enumClass, s), enumConsumer)
                || parseNotNullableAndApply(value, ParseUtils::parseStrictBoolean, booleanConsumer);
    }

    public static <E extends Enum<E>, P> boolean parseEnumOrListAndApply(
            String value,
            Function<String, P> parser,
            Consumer<List<P>> listConsumer,
            Consumer<E> enumConsumer,
            Class<E> enumClass
    ) {
        return parseNullableAndApply(value, s -> Enum.valueOf(enumClass, s), enumConsumer)
                || parseNotNullableAndApply(
                value,
                s -> Stream.of(s.replaceAll("[\\[\\]\\s]", "")
                        .split(","))
                        .map(parser)
                        .collect(Collectors.toList()),
                listConsumer
        );
    }

    public static <E extends Enum<E>> boolean parseIntOrBooleanAndApply(
            String value,
            Consumer<Boolean> booleanConsumer,
            Consumer<Integer> integerConsumer
    ) {
        // The integer branch is nullable here, so "null" gives integerConsumer a null instead of
        // reaching the boolean branch.
        return parseNullableAndApply(value, Integer::parseInt, integerConsumer)
                || parseNotNullableAndApply(value, ParseUtils::parseStrictBoolean, booleanConsumer);
    }

    private static <P> boolean parseAndApply(
            String value,
            Function<String, P> parser,
            Consumer<P> consumer,
            boolean isNullable
    ) {
        // The consumer runs inside the try, so an exception thrown by the consumer itself also
        // returns false and lets the caller try the next alternative.
        try {
            // Calling equals on the literal avoids a NullPointerException for a null value. On a
            // not-nullable branch a Java null goes to the parser, and if that throws, the result
            // is false.
            if (isNullable && "null".equals(value)) {
                    consumer.accept(null);
            } else {
                consumer.accept(parser.apply(value));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
