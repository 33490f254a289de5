/*
 * Parses an outcome lookup file of "<number> <name>" lines, as written by
 * StringToIntegerOutcomeEncoder, into a map in either direction. Both methods read the whole file
 * as UTF-8, split it on newlines and skip lines the pattern does not match.
 */
package com.dorsadex.mlbridge.ml.codec.outcome;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public final class OutcomeMappingReader
{

    private static final String OUTCOMES_SEPARATOR = "\\n";

    /**
     * Group 1 is an optionally negative integer and group 2 is the rest of the line after
     * whitespace, so "3 ham" gives 3 and "ham". Because find() is used, the match may start after
     * leading text.
     */
    private static final Pattern OUTCOME_PATTERN = Pattern.compile( "(-?\\d+)\\s+(.*)$" );

    private OutcomeMappingReader()
    {
    }

    public static Map<String, Integer> generateClassNameToNumberRelation( File outcomeLookupFile ) throws IOException
    {
        Map<String, Integer> outcomeNameToDigit = new HashMap<>();

        String[] outcomeMappingList = FileUtils.readFileToString( outcomeLookupFile, StandardCharsets.UTF_8 )
                .split( OUTCOMES_SEPARATOR );

        Matcher patternMatcher;
        for ( String line : outcomeMappingList )
        {
            patternMatcher = OUTCOME_PATTERN.matcher( line );
            if ( patternMatcher.find() )
            {
                // A digit run beyond int range makes parseInt throw NumberFormatException.
                Integer outcomeClassDigit = Integer.parseInt( patternMatcher.group( 1 ) );
                // If a name appears twice, the number on its later line wins.
                outcomeNameToDigit.put( patternMatcher.group( 2 ), outcomeClassDigit );
            }
        }

        return outcomeNameToDigit;
    }

    public static Map<Integer, String> generateNumberToClassNameRelation( File outcomeLookupFile ) throws IOException
    {
        Map<Integer, String> outcomeDigitToClassName = new HashMap<>();

        String[] outcomeMappingList = FileUtils.readFileToString( outcomeLookupFile, StandardCharsets.UTF_8 )
                .split( OUTCOMES_SEPARATOR );

        Matcher patternMatcher;
        for ( String line : outcomeMappingList )
        {
            patternMatcher = OUTCOME_PATTERN.matcher( line );
            if ( patternMatcher.find() )
            {
                Integer outcomeClassDigit = Integer.parseInt( patternMatcher.group( 1 ) );
                // If a number appears twice, the name on its later line wins.
                outcomeDigitToClassName.put( outcomeClassDigit, patternMatcher.group( 2 ) );
            }
        }

        return outcomeDigitToClassName;
    }

}
