package com.dorsadex.nlp.uima.liblinear;

import com.dorsadex.nlp.uima.util.GsonUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.cleartk.ml.encoder.CleartkEncoderException;
import org.cleartk.ml.encoder.outcome.OutcomeEncoder;

/**
 * Maps string outcomes to integer labels starting at 1. Outcomes named in the preferred-order JSON
 * get their 1-based position within their group if it is still free; all others take the lowest free index.
 */
public class StringToIntergerPreferredOrderOutcomeEncoder implements OutcomeEncoder<String, Integer>
{
    private static final long serialVersionUID = -4592095619017878663L;
    
    public static final String LOOKUP_FILE_NAME = "outcome-lookup.txt";
    
    private Map<String, Integer> map = new TreeMap<>();
    
    private Map<Integer, String> reverseMap = new TreeMap<>();
    
    private int nextIndex;
    
    private Map<String, Integer> preferredOrderMap = new HashMap<>();
    
    public StringToIntergerPreferredOrderOutcomeEncoder( String preferredOutcomesOrderJSON )
    {
        super();
        // The JSON must hold a list of string lists, for example [["A","B"],["C"]], where each
        // inner list is one group.
        List<List<String>> preferredOutcomesOrder = GsonUtils.GSON.fromJson( preferredOutcomesOrderJSON, List.class );
        populatePreferredOrderMap( preferredOutcomesOrder );
        this.nextIndex = 1;
    }
    
    private void populatePreferredOrderMap( List<List<String>> preferredOutcomesOrder )
    {
        for ( List<String> groupOfEqualOutcomes : preferredOutcomesOrder )
        {
            for ( int i = 0; i < groupOfEqualOutcomes.size(); i++ )
            {
                // Positions restart in each group. With [["A","B"],["C"]], A and C both map to 1
                // and B maps to 2. If an outcome appears twice, its later position wins.
                preferredOrderMap.put( groupOfEqualOutcomes.get( i ), i + 1 );
            }
        }
    }
    
    @Override
    public Integer encode( String outcome ) throws CleartkEncoderException
    {
        if ( outcome == null )
        {
            return null;
        }
        if ( !map.containsKey( outcome ) && preferredOrderMap.containsKey( outcome ) )
        {
            int preferredIndex = preferredOrderMap.get( outcome );
            // The preferred slot is held by another outcome, so this outcome takes nextIndex instead.
            // That index is always free, because the loops below keep it past every used key.
            if ( reverseMap.containsKey( preferredIndex ) )
            {
                preferredIndex = nextIndex;
            }
            map.put( outcome, preferredIndex );
            reverseMap.put( preferredIndex, outcome );
            // Advance nextIndex to the first index not yet in reverseMap.
            while ( reverseMap.containsKey( nextIndex ) )
            {
                nextIndex++;
            }
            return preferredIndex;
        }
        else if ( !map.containsKey( outcome ) )
        {
            map.put( outcome, nextIndex );
            reverseMap.put( nextIndex, outcome );
            while ( reverseMap.containsKey( nextIndex ) )
            {
                nextIndex++;
            }
        }
        // Returns the stored index, which is always the first one handed out for this outcome.
        return map.get( outcome );
    }
    
    @Override
    public String decode( Integer index ) throws CleartkEncoderException
    {
        if ( index == null )
        {
            return null;
        }
        return reverseMap.get( index );
    }
    
    /**
     * Writes one "index outcome" line per encoded outcome, in ascending index order.
     */
    public void finalizeOutcomeSet( File outputDirectory ) throws IOException
    {
        File lookupFile = new File( outputDirectory, StringToIntergerPreferredOrderOutcomeEncoder.LOOKUP_FILE_NAME );
        PrintWriter writer = new PrintWriter( lookupFile );
        List<Integer> values = new ArrayList<Integer>( map.values() );
        Collections.sort( values );
        for ( int intValue : values )
        {
            writer.format( "%d %s\n", intValue, reverseMap.get( intValue ) );
        }
        writer.close();
    }
}
