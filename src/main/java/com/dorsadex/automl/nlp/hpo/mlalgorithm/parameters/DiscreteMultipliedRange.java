package com.dorsadex.automl.nlp.hpo.mlalgorithm.parameters;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines discrete range of values with multiplied step
 */
public class DiscreteMultipliedRange
{

    private int min;

    private int max;

    private int factor;

    /**
     * Requires min < max and factor != 1.
     */
    public DiscreteMultipliedRange(int min, int max, int factor)
    {
        Preconditions.checkArgument( factor != 1, "Factor 1 doesn't make sense in order to create this range" );
        Preconditions.checkArgument( min < max, "Min should be less than max" );
        this.min = min;
        this.max = max;
        this.factor = factor;
    }

    /**
     * Multiplies by factor from min while the value grows and stays at or below max; e.g. (1, 100, 10) gives
     * [1, 10, 100] and (2, 20, 3) gives [2, 6, 18].
     */
    public List<Integer> getRange()
    {
        List<Integer> res = new ArrayList<>();
        for ( long i = min; i <= max; i *= factor )
        {
            res.add( (int) i );
            if ( i * factor <= i ) break;
        }
        return res;
    }
}
