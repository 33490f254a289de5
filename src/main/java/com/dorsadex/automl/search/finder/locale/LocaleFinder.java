/*
 * Contract for inferring a locale from a collection of text values.
 */
package com.dorsadex.automl.search.finder.locale;

import java.util.Collection;
import java.util.Locale;

public interface LocaleFinder {

    Locale find(Collection<String> data);
}
