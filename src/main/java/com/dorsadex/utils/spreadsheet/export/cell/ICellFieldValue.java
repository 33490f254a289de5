package com.dorsadex.utils.spreadsheet.export.cell;

import java.util.function.Function;

/**
 * @param <T> - result type
 */
@FunctionalInterface
public interface ICellFieldValue<T> extends Function<Object, T> {
}
