package com.dorsadex.automl.nlp.hpo.mlalgorithm.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class CombinationsGenerator
{

    private CombinationsGenerator()
    {
    }

    /**
     * Generates possible combinations of given multiple sets. <br>
     * Example: [[1, 2], [a, b], [true, false]] results in stream: <br>
     * [1, a, true]<br>
     * [1, a, false]<br>
     * [1, b, true]<br>
     * [1, b, false]<br>
     * [2, a, true]<br>
     * [2, a, false]<br>
     * [2, b, true]<br>
     * [2, b, false]<br>
     *
     * @return Stream of lists containing generated combinations of passed collections.
     * If only one non-empty collection is present, empty stream will be returned.
     * If empty collection is present, it will be excluded from computed combinations.
     */
    public static <T> Stream<List<T>> ofCombinations( Collection<? extends Collection<T>> sets )
    {
        // Empty collections are dropped, so they do not change the combinations produced.
        List<? extends Collection<T>> filteredLists = sets.stream().filter( collection ->
        {
            if ( !collection.isEmpty() )
            {
                return true;
            }
            return false;
        } ).collect( Collectors.toList() );

        // With no non-empty collections, the result is a single empty list, not an empty stream.
        return filteredLists.size() == 1 ? Stream.empty() : buildCombinations( filteredLists, Collections.emptyList() );
    }

    /**
     * The first collection varies slowest; each level fixes one value and recurses on the rest.
     */
    private static <T> Stream<List<T>> buildCombinations( List<? extends Collection<T>> sets, List<T> prefix )
    {
        if ( sets.isEmpty() )
        {
            return Stream.of( prefix );
        }

        return sets.get( 0 ).stream()
                .flatMap( val ->
                {
                    // A fresh copy for each value, so branches never share a prefix list.
                    List<T> newPrefix = new ArrayList<>( prefix );
                    newPrefix.add( val );

                    return buildCombinations( sets.subList( 1, sets.size() ), newPrefix );
                } );
    }

}
