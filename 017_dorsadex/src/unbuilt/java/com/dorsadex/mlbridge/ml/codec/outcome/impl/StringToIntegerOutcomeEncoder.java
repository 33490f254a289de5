/*
 * Gives each distinct outcome string a sequential integer starting at 1, and decodes integers back
 * through the inverse view of the same bidirectional map. finalizeOutcomeSet writes the map as it
 * stands at call time, so strings encoded afterwards are missing from the file.
 */
package com.dorsadex.mlbridge.ml.codec.outcome.impl;

import static com.dorsadex.automl.model.constants.ModelConstants.OUTCOME_LOOKUP_FILE_NAME;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class StringToIntegerOutcomeEncoder implements OutcomeEncoder<String, Integer>
{

    private static final long serialVersionUID = -4592095619017878663L;

    private static final String WRITER_FORMAT = "%d %s%n";

    private BiMap<String, Integer> outcomeMap = HashBiMap.create();

    private int nextIndex = 1;

    @Override
    public Integer encode( String str )
    {
        if ( str == null )
        {
            return null;
        }

        // A seen string keeps its number, while a new one takes nextIndex and then increments it,
        // so "a", "b", "a" encode to 1, 2, 1.
        return outcomeMap.computeIfAbsent( str, s -> nextIndex++ );
    }

    @Override
    public String decode( Integer nbr )
    {
        if ( nbr == null )
        {
            return null;
        }

        // A number that was never assigned decodes to null.
        return outcomeMap.inverse().get( nbr );
    }

    @Override
    public void finalizeOutcomeSet( File directory ) throws IOException
    {
        // Writes one "<number> <outcome>" line per entry in ascending number order, such as "1
        // spam", which OutcomeMappingReader's pattern parses back.
        try (PrintWriter writer = new PrintWriter( new File( directory, OUTCOME_LOOKUP_FILE_NAME ) ))
        {
            outcomeMap.values().stream().sorted().forEach(
                    digit -> writer.format( WRITER_FORMAT, digit, outcomeMap.inverse().get( digit ) ) );
        }
    }
}
