/*
 * Wraps suppliers so the wrapped work runs on the first get and later gets return the stored
 * result. Other variants substitute a default for null or open a file stream lazily.
 */
package com.dorsadex.utils.lang;

import com.google.common.base.Suppliers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Optional;
import java.util.function.Supplier;

public class LazyInvocationUtils {

	private LazyInvocationUtils(){
	}

	/**
	 * Invoke given supplier in lazy mode with memoization
	 * @param supplier Supplier which potentially throws an exception
	 * @param <T> Supplier return type
	 * @return Supplier which invokes the given supplier once and returns the memoized result afterwards
	 */
	public static <T> Supplier<T> invokeLazilyWithMemoization(Supplier<T> supplier) {
		// Guava's memoize stores the result only after a call returns normally, so if the supplier
		// throws, the next get runs it again.
		return Suppliers.memoize(supplier::get)::get;
	}

	/**
	 * Invoke given supplier in lazy mode with memoization returning default value if the supplier's value is null
	 * @param supplier Supplier which potentially throws an exception, and can return null value
	 * @param value Default value
	 * @param <T> Supplier return type
	 * @return Supplier
	 */
	public static <T> Supplier<T> invokeLazilyWithMemoizationAndDefaultValue(Supplier<T> supplier, T value) {

		// A null result is replaced by value before memoization, so the default is what gets
		// stored.
		return invokeLazilyWithMemoization(
				() -> Optional.ofNullable(supplier.get()).orElse(value)
		);
	}

	public static Supplier<InputStream> createFileInputStreamSupplier(String path) {
		return createFileInputStreamSupplier(new File(path));
	}

    public static Supplier<InputStream> createFileInputStreamSupplier(final File file) {
        // Every get after the first returns the same FileInputStream, so bytes already read by one
        // caller are gone for the next.
        return invokeLazilyWithMemoization(() -> {
            try {
                return new FileInputStream(file);
            }
            catch (FileNotFoundException e) {
                throw new IllegalArgumentException("Incorrect path " + file.getAbsolutePath(), e);
            }
        });
    }

}
