/*
 * Reads a named field reflectively as a cell value; a null object yields null.
 */
package com.dorsadex.utils.spreadsheet.export.cell;

import java.lang.reflect.Field;

public final class GetFieldValue<T> implements ICellFieldValue<T> {
	private String fieldName;

	public GetFieldValue(String fieldName) {
		this.fieldName = fieldName;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T apply(Object obj) {
		if (obj == null) {
			return null;
		}
		try {
			// Finds only fields declared on the runtime class itself, not inherited ones.
			Field field = obj.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);

			return (T) field.get(obj);
		} catch (IllegalAccessException | NoSuchFieldException ex) {
			throw new IllegalArgumentException("Invalid configuration during using GetFieldValue", ex);
		}
	}
}
