package com.dorsadex.automl.nlp.hpo.mlalgorithm.parameters;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.math3.util.IntegerSequence;

/**
 * This class defines discrete range of values with specified step.
 */
public class DiscreteRange
{

    private IntegerSequence.Range range;

    /**
     * Requires step > 0 and min < max; max is included only when min plus a whole number of steps
     * reaches it.
     */
    public DiscreteRange(int min, int max, int step)
    {
        Preconditions.checkArgument( step > 0, "Step should be greater than 0" );
        Preconditions.checkArgument( min < max, "Min should be less than max" );
        this.range = new IntegerSequence.Range( min, max, step );
    }

    public DiscreteRange(int min, int max)
    {
        this( min, max, 1 );
    }

    /**
     * @return provides list of all values which are included in given range
     */
    public List<Integer> getRange()
    {
        // A new list on each call; e.g. (1, 10, 3) gives [1, 4, 7, 10] and (0, 10, 3) gives [0, 3,
        // 6, 9].
        return StreamSupport.stream( range.spliterator(), false )
                .collect( Collectors.toList() );
    }
}
