/*
 * Decides whether a component type may be imported by checking it against a list of exclude
 * filters. The list can come from a caller's list, from an Import.Configuration value, or from
 * joining two contexts. A type matches when no filter excludes it, so a context with no filters
 * lets every type through.
 */
package com.dorsadex.vds.nlp.model.configuration.filter;

import com.dorsadex.vds.sdk.api.hypermodel.annotation.Filter;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Import;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class ImportFiltersContext {

    private List<ImportFilter> excludeFilters;

    public ImportFiltersContext() {
        this.excludeFilters = Collections.emptyList();
    }

    public ImportFiltersContext(List<ImportFilter> excludeFilters) {
        if (excludeFilters == null) {
            this.excludeFilters = Collections.emptyList();
        } else {
            // Copied, so later changes to the caller's list do not reach this context.
            this.excludeFilters = new ArrayList<>(excludeFilters);
        }
    }

    public ImportFiltersContext(Import.Configuration anImport) {
        Filter[] filters = anImport.exclude();
        if (filters != null) {
            // Null Filter entries are skipped, and each remaining one becomes an ImportFilter over
            // the types it declares.
            excludeFilters = Arrays.stream(filters)
                    .filter(Objects::nonNull)
                    .map(filter -> new ImportFilter(filter.type()))
                    .collect(Collectors.toList());
        } else {
            excludeFilters = Collections.emptyList();
        }
    }

    /**
     * Joins current context with given {@link ImportFiltersContext} into a new {@link ImportFiltersContext}.
     * Exclude filters of the current context come first, followed by those of the given context.
     */
    public ImportFiltersContext join(ImportFiltersContext context) {
        List<ImportFilter> joinedExcludeFilters = new ArrayList<>(getExcludeFilters());
        joinedExcludeFilters.addAll(context.getExcludeFilters());
        return new ImportFiltersContext(joinedExcludeFilters);
    }

    public boolean isMatch(Class componentType) {
        // Exclusion uses ImportFilter.isPassed. A filter on ArrayList excludes List, since List is
        // assignable from ArrayList, while a filter on List does not exclude ArrayList. A filter
        // with no types excludes nothing.
        return !applyFilter(componentType, excludeFilters, false);
    }

    public List<ImportFilter> getExcludeFilters() {
        return excludeFilters;
    }

    private boolean applyFilter(Class componentType, List<ImportFilter> filters, boolean resultForEmptyFilter) {
        if (CollectionUtils.isEmpty(filters)) {
            return resultForEmptyFilter;
        }

        for (ImportFilter filter : filters) {
            if (filter.isPassed(componentType, resultForEmptyFilter)) {
                return true;
            }
        }
        return false;
    }
}
